import java.io.EOFException;

/**
 * The big-endian byte reader Curve.readKeys takes: unsigned bytes, ints, and the compact
 * (16-bit) and wide (24-bit) signed values of keyframe tracks. Running past the end throws
 * EOFException and nothing else.
 */
public class KeyReader {

    private final byte[] data;

    private int pos;

    private final int end;

    public KeyReader(byte[] data, int offset, int length) {
        this.data = data;
        this.pos = offset;
        this.end = offset + length;
    }

    public KeyReader(byte[] data) {
        this(data, 0, data.length);
    }

    public int readUnsignedByte() throws EOFException {
        if (pos >= end) {
            throw new EOFException();
        }
        return data[pos++] & 0xFF;
    }

    public int readInt() throws EOFException {
        return readSigned(4);
    }

    /** Compact value: a signed 16-bit big-endian number. */
    public int readValue() throws EOFException {
        return readSigned(2);
    }

    /** Wide value: a signed 24-bit big-endian number. */
    public int readWideValue() throws EOFException {
        return readSigned(3);
    }

    private int readSigned(int bytes) throws EOFException {
        int v = 0;
        for (int i = 0; i < bytes; i++) {
            v = (v << 8) | readUnsignedByte();
        }
        int shift = 32 - 8 * bytes;
        return (v << shift) >> shift;
    }

}
