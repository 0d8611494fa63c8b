/**
 * One tile of a tile set: the sprite id drawn for it (getId, getImageId) and its kind (-1 = none;
 * the board's type tiles carry one). Tiles are shared by every cell that shows them.
 */
public class Tile {

    private final int id;

    private final int kind;

    public Tile(int id, int kind) {
        this.id = id;
        this.kind = kind;
    }

    /**
     * The tile's sprite is served by GameManager, so nothing more is read here.
     */
    public void load(ResourceFile resources) {
    }

    public int getId() {
        return id;
    }

    public int getImageId() {
        return id;
    }

    public int getKind() {
        return kind;
    }

}
