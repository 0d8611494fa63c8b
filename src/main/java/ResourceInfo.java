/**
 * One resource block as GameCanvas.loadResource hands it out: a copy of len bytes taken from a
 * pack at off.
 */
public class ResourceInfo {

    private final byte[] bytes;

    private ResourceInfo(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ResourceInfo create(byte[] data, int off, int len) {
        byte[] copy = new byte[len];
        System.arraycopy(data, off, copy, 0, len);
        return new ResourceInfo(copy);
    }

    public byte[] getBytes() {
        return bytes;
    }

}
