import java.io.DataInputStream;
import java.io.IOException;

/**
 * One layer of a level map: int type, then its payload. Grid layers (0, 1, 2, 6, 7, 9) give the
 * id of a block laid out as TileLayer reads it; the others hold their payload in place: 3
 * ColorEntry, 5 Dimensions, 8 Level, 10 ItemList. Type codes: 0 board background, 1 board tiles,
 * 2 board top layer, 3/5 GameCanvas2 pickups/size and coins, 6/7/8 GameLevelScene tiles/triggers/
 * spawns, 9/10 maze tiles/items.
 */
public class LayerEntry {

    private final int type;

    private final Object data;

    public LayerEntry(DataInputStream in, ResourceFile resources, TileRegistry tileSet) throws IOException {
        type = in.readInt();
        switch (type) {
            case 0:
                data = new TileData(new TileLayer(in.readInt(), resources, tileSet));
                break;
            case 2:
                data = new SpriteLayer(in.readInt(), resources, tileSet);
                break;
            case 3:
                data = new ColorEntry(in);
                break;
            case 5:
                data = new Dimensions(in);
                break;
            case 7:
                data = new Trigger(in.readInt(), resources, tileSet);
                break;
            case 8:
                data = new Level(in);
                break;
            case 10:
                data = new ItemList(in);
                break;
            default:
                data = new TileLayer2(in.readInt(), resources, tileSet);
                break;
        }
    }

    public int getType() {
        return type;
    }

    public TileLayer2 getTileLayer() {
        return (TileLayer2) data;
    }

    public TileData getTileData() {
        return (TileData) data;
    }

    public SpriteLayer getSpriteLayer() {
        return (SpriteLayer) data;
    }

    public Trigger getTrigger() {
        return (Trigger) data;
    }

    public ColorEntry getColorEntry() {
        return (ColorEntry) data;
    }

    public Dimensions getDimensions() {
        return (Dimensions) data;
    }

    public Level getLevel() {
        return (Level) data;
    }

    public ItemList getItemList() {
        return (ItemList) data;
    }

}
