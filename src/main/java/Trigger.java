import java.io.IOException;

/**
 * The trigger grid of a GameLevelScene map (layer type 7): cells that are not empty slow
 * the ball. Same layout as TileLayer.
 */
public class Trigger extends TileLayer {

    public Trigger(final int layerId, final ResourceFile resources, final TileRegistry tileSet) throws IOException {
        super(layerId, resources, tileSet);
    }

}
