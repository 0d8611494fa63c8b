import java.io.DataInputStream;
import java.io.IOException;

/**
 * The spawn layer of a GameLevelScene map (type 8): int count, count times (int x, int y) at 50
 * units per tile with y from the map top, then int n and n path ints.
 */
public class Level {

    private final CallbackHolder[] spawns;

    private final int[] pathData;

    public Level(DataInputStream in) throws IOException {
        spawns = new CallbackHolder[in.readInt()];
        for (int i = 0; i < spawns.length; i++) {
            int x = in.readInt();
            spawns[i] = new CallbackHolder(new Callback(x, in.readInt()));
        }
        pathData = new int[in.readInt()];
        for (int i = 0; i < pathData.length; i++) {
            pathData[i] = in.readInt();
        }
    }

    public CallbackHolder[] getSpawns() {
        return spawns;
    }

    public int[] getPathData() {
        return pathData;
    }

}
