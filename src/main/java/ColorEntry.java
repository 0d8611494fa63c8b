import java.io.DataInputStream;
import java.io.IOException;

/**
 * The payload of a GameCanvas2 map's pickup layer (type 3): int count,
 * then count times (int x, int y) in map pixels.
 */
public class ColorEntry {

    private final SpawnPoint[] points;

    public ColorEntry(DataInputStream in) throws IOException {
        points = new SpawnPoint[in.readInt()];
        for (int i = 0; i < points.length; i++) {
            int x = in.readInt();
            points[i] = new SpawnPoint(x, in.readInt());
        }
    }

    public SpawnPoint[] getPoints() {
        return points;
    }

}
