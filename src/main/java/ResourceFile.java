import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game's resource packs as the level readers see them: open(id) gives block id (pack << 16 |
 * block, file "r<pack>") as a stream, read through GameCanvas.openDataStream.
 */
public class ResourceFile {

    public DataInputStream open(final int id) throws IOException {
        return GameCanvas.openDataStream(id);
    }

}
