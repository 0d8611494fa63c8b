/**
 * A collectable spawn point of a GameLevelScene map (held by CallbackHolder): getCoordinates() is
 * {x, y} at 50 units per tile, y down from the map top.
 */
public class Callback {

    private final int[] coords;

    public Callback(int x, int y) {
        coords = new int[] {x, y};
    }

    public int[] getCoordinates() {
        return coords;
    }

}
