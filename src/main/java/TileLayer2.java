import java.io.IOException;

/**
 * The tile grid of a level map: GameLevelScene's type 6, and what every
 * LayerEntry.getTileLayer() returns (the maze's type 9, the board's type 1).
 */
public class TileLayer2 extends TileLayer {

    public TileLayer2(final int layerId, final ResourceFile resources, final TileRegistry tileSet) throws IOException {
        super(layerId, resources, tileSet);
    }

}
