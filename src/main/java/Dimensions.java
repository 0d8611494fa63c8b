import java.io.DataInputStream;
import java.io.IOException;

/**
 * The size layer of a GameCanvas2 map (type 5): int width, int height (pixels), int count, then
 * count Obstacles (the coins).
 */
public class Dimensions {

    private final int width;

    private final int height;

    private final Obstacle[] coins;

    public Dimensions(DataInputStream in) throws IOException {
        width = in.readInt();
        height = in.readInt();
        coins = new Obstacle[in.readInt()];
        for (int i = 0; i < coins.length; i++) {
            coins[i] = new Obstacle(in);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Obstacle[] getCoins() {
        return coins;
    }

}
