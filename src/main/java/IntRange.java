import java.io.DataInputStream;
import java.io.IOException;

public class IntRange {

    private int tag;

    private int[] bounds;

    /**
     * Three ints in stream order: a tag, then two bounds.
     */
    public IntRange(final DataInputStream in) throws IOException {
        this.tag = in.readInt();
        this.bounds = new int[]{in.readInt(), in.readInt()};
    }

    public int[] getBounds() {
        return bounds;
    }

}
