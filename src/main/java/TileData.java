/**
 * Getters return the held fields themselves, not copies of the array.
 */
public class TileData {

    private int width;

    private int height;

    private Tile[] tiles;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Tile[] getTiles() {
        return tiles;
    }

}
