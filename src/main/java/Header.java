/*
 * Reads one int from the start of a resource stream and keeps it, closing the stream even when the
 * read fails.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Header {

    private int headerValue;

    public Header(final int headerResourceId, final ResourceFile resources) throws IOException {
        final DataInputStream in = resources.open(headerResourceId);
        try {
            this.headerValue = in.readInt();
        } finally {
            in.close();
        }
    }

}
