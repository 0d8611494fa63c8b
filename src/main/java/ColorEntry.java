import java.io.DataInputStream;
import java.io.IOException;

/**
 * The payload of a GameCanvas2 map's pickup layer (type 3), as the screen names it: int count,
 * then count times (int x, int y) in map pixels.
 */
public class ColorEntry {

    private final SpawnPoint[] value;

    public ColorEntry(DataInputStream in) throws IOException {
        value = new SpawnPoint[in.readInt()];
        for (int i = 0; i < value.length; i++) {
            int x = in.readInt();
            value[i] = new SpawnPoint(x, in.readInt());
        }
    }

    public SpawnPoint[] getValue() {
        return value;
    }

}
