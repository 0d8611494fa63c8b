import java.io.DataInputStream;
import java.io.IOException;

/**
 * A coin's place in a GameCanvas2 map (layer type 5): an IntRange of tag, x, y (map pixels).
 */
public class Obstacle {

    private final IntRange range;

    public Obstacle(DataInputStream in) throws IOException {
        range = new IntRange(in);
    }

    public IntRange getRange() {
        return range;
    }

}
