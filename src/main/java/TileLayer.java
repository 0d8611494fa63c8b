/*
 * Reads a tile grid from a resource: width and height ints, a count byte, that many spec ids
 * looked up in the registry, then one byte per cell. Each cell byte indexes the specs' tiles laid
 * end to end, and the tile it picks is loaded from the same resources and stored in the grid.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class TileLayer {

    private int width;

    private int height;

    private Tile[] tiles;

    private final int tileW;

    private final int tileH;

    public TileLayer(final int layerId, final ResourceFile resources, final TileRegistry tileSet) throws IOException {
        final DataInputStream in = resources.open(layerId);
        this.width = in.readInt();
        this.height = in.readInt();

        final int specCount = in.readUnsignedByte();
        final TileSpec[] specs = new TileSpec[specCount];
        for (int i = 0; i < specCount; i++) {
            specs[i] = tileSet.getSpec(in.readUnsignedByte());
        }

        // The tile size comes from the first spec, so at least one spec is needed.
        tileW = specs[0].getWidth();
        tileH = specs[0].getHeight();
        this.tiles = new Tile[width * height];
        for (int i = 0, len = tiles.length; i < len; ++i) {
            int v = in.readUnsignedByte();

            // Byte 0xFF (255) leaves the cell null.
            if (v != 255) {
                int j = -1;
                TileSpec spec;

                // the byte indexes across all specs in order
                while (true) {
                    // With spec counts 4 and 3, byte 5 gives 5 - 4 = 1, then 1 - 3 = -2 in the
                    // second spec, and -2 + 3 picks tile 1 there. A byte beyond the total runs
                    // past the specs array and throws.
                    spec = specs[++j];
                    final int numTiles = spec.getCount();
                    v -= numTiles;

                    if (v < 0) {
                        final Tile tile = spec.getTile(v + numTiles);
                        tile.load(resources);
                        tiles[i] = tile;
                        break;
                    }
                }
            }
        }

    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Tile[] getTiles() {
        return tiles;
    }

    public int getColumns() {
        return width;
    }

    public int getRows() {
        return height;
    }

}
