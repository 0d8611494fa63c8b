import java.io.DataInputStream;
import java.io.IOException;

/**
 * The tile sets a level map's grids index by number: u1 count, then count TileSpecs.
 */
public class TileRegistry {

    private final TileSpec[] specs;

    public TileRegistry(DataInputStream in) throws IOException {
        specs = new TileSpec[in.readUnsignedByte()];
        for (int i = 0; i < specs.length; i++) {
            specs[i] = new TileSpec(in);
        }
    }

    public TileSpec getSpec(int id) {
        return specs[id];
    }

}
