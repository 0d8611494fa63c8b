/*
 * Decodes a tile grid resource: two ints for width and height, a count byte of spec ids resolved
 * through the registry, then one byte per cell. 255 leaves a cell empty; any other value picks a
 * tile from the specs' tiles taken end to end, which is then loaded from the same resources.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class TileMap {

    private int width;

    private int height;

    private Tile[] tiles;

    private final int tileW;

    private final int tileH;

    public TileMap(final int layerId, final ResourceFile resources, final TileRegistry tileSet) throws IOException {
        final DataInputStream in = resources.open(layerId);
        this.width = in.readInt();
        this.height = in.readInt();

        final int specCount = in.readUnsignedByte();
        final TileSpec[] specs = new TileSpec[specCount];

        for (int i = 0; i < specCount; i++) {
            specs[i] = tileSet.getSpec(in.readUnsignedByte());
        }

        // The tile size comes from spec 0 alone.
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
                    // Subtracts each spec's count until the byte goes negative; adding that count
                    // back gives the index inside the spec. With counts 2 and 6, byte 3 gives 3 -
                    // 2 = 1, then 1 - 6 = -5, which picks tile 1 of spec 1.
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

}
