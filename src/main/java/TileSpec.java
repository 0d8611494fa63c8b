import java.io.DataInputStream;
import java.io.IOException;

/**
 * A tile set: tile width and height in pixels and its tiles in order. Read as short width, short
 * height, u1 count, then count times (int sprite id, int kind).
 */
public class TileSpec {

    private final int width;

    private final int height;

    private final Tile[] tiles;

    public TileSpec(DataInputStream in) throws IOException {
        width = in.readShort();
        height = in.readShort();
        tiles = new Tile[in.readUnsignedByte()];
        for (int i = 0; i < tiles.length; i++) {
            int id = in.readInt();
            tiles[i] = new Tile(id, in.readInt());
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getCount() {
        return tiles.length;
    }

    public Tile getTile(int i) {
        return tiles[i];
    }

}
