import java.io.DataInputStream;
import java.io.IOException;

/**
 * The pickup layer of a maze map (type 10): int count, then count times (int x, int y) at 50
 * units per tile.
 */
public class ItemList {

    private final HandlerHolder[] items;

    public ItemList(DataInputStream in) throws IOException {
        items = new HandlerHolder[in.readInt()];
        for (int i = 0; i < items.length; i++) {
            int x = in.readInt();
            items[i] = new HandlerHolder(new Handler(x, in.readInt()));
        }
    }

    public HandlerHolder[] getItems() {
        return items;
    }

}
