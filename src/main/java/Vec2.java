/**
 * A map position read from level data (SpawnPoint.getPosition): the point {x, y} in map pixels.
 * Not Vector2, which is MazeScreen's fixed-point vector arithmetic.
 */
public class Vec2 {

    private final int[] coords;

    public Vec2(int x, int y) {
        coords = new int[] {x, y};
    }

    public int[] getCoords() {
        return coords;
    }

}
