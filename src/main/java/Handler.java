/**
 * An item spawn point of a MazeScreen map (held by HandlerHolder): getCoords() is {x, y} at 50
 * units per tile.
 */
public class Handler {

    private final int[] coords;

    public Handler(int x, int y) {
        coords = new int[] {x, y};
    }

    public int[] getCoords() {
        return coords;
    }

}
