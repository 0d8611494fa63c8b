import java.io.IOException;

/**
 * The board's top grid (LevelScreen layer type 2), painted after every tile layer. Same
 * layout as TileLayer.
 */
public class SpriteLayer extends TileLayer {

    public SpriteLayer(final int layerId, final ResourceFile resources, final TileRegistry tileSet) throws IOException {
        super(layerId, resources, tileSet);
    }

}
