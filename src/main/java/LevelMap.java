import java.io.DataInputStream;
import java.io.IOException;

/**
 * A level map block, the container every screen reads its layers from (GameCanvas2 levelData,
 * GameLevelScene map, MazeScreen scene, LevelScreen layers). Layout: int finishX (columns), int
 * start column, int start row (from the map top), int ground row (0 where a game has none), a
 * TileRegistry, int layer count, then the LayerEntries.
 */
public class LevelMap {

    private int finishX;

    private int[] startPosition;

    private int groundRow;

    private LayerEntry[] layers;

    public LevelMap(final int id, final ResourceFile resources) throws IOException {
        final DataInputStream in = resources.open(id);
        finishX = in.readInt();
        startPosition = new int[]{in.readInt(), in.readInt()};
        groundRow = in.readInt();
        final TileRegistry tileSet = new TileRegistry(in);
        layers = new LayerEntry[in.readInt()];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new LayerEntry(in, resources, tileSet);
        }
    }

    /**
     * Reads map block id; null when it cannot be read (the screens skip a null map).
     */
    public static LevelMap load(int id) {
        try {
            return new LevelMap(id, new ResourceFile());
        } catch (IOException e) {
            return null;
        }
    }

    public LayerEntry[] getLayers() {
        return layers;
    }

    public int getFinishX() {
        return finishX;
    }

    public int[] getStartPosition() {
        return startPosition;
    }

    public int getGroundRow() {
        return groundRow;
    }

}
