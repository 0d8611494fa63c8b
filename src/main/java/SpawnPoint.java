/**
 * A pickup's place in a GameCanvas2 map (layer type 3): x, y in map pixels.
 */
public class SpawnPoint {

    private final Vec2 position;

    public SpawnPoint(int x, int y) {
        position = new Vec2(x, y);
    }

    public Vec2 getPosition() {
        return position;
    }

}
