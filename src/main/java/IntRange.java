import java.io.DataInputStream;
import java.io.IOException;

public class IntRange {

    private int tag;

    private int[] position;

    /**
     * Three ints in stream order: a tag, then x and y.
     */
    public IntRange(final DataInputStream in) throws IOException {
        this.tag = in.readInt();
        this.position = new int[]{in.readInt(), in.readInt()};
    }

    public int[] getPosition() {
        return position;
    }

}
