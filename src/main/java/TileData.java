/**
 * Getters return the held fields themselves, not copies of the array.
 */
public class TileData {

    private int width;

    private int height;

    private Tile[] tiles;

    /**
     * The board's background grid (LevelScreen layer type 0), taken from a grid read as a
     * TileLayer.
     */
    public TileData(TileLayer layer) {
        this.width = layer.getWidth();
        this.height = layer.getHeight();
        this.tiles = layer.getTiles();
    }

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
