import java.io.DataInputStream;
import java.io.IOException;

/**
 * The frames of one sprite, read from a resource block. The id is (pack << 16) | block, read
 * through GameCanvas.openDataStream(id) from pack file "r<pack>". Layout of a sprite block
 * (big-endian, DataInputStream):
 *
 *     u1 frameCount (>= 1)
 *     frameCount x { short x, short y, short w, short h, short durationMs, int argb }
 *
 * x,y = top-left of the frame rectangle relative to the sprite's anchor (drawing position);
 * w,h its size; durationMs its display time (0 = static); argb its flat colour (alpha 0 draws
 * nothing). A loop or sequence is the frames in order. Id -1 (no sprite) gives no frames.
 * Sprites share one AnimationData; it is never changed after loading.
 */
public class AnimationData {

    private static final Frame[] NO_FRAMES = new Frame[0];

    Frame[] frames;

    /** Sum of the frame durations (ms); 0 for a static sprite. */
    int duration;

    AnimationData(Frame[] frames) {
        this.frames = frames;
        for (int i = 0; i < frames.length; i++) {
            duration += frames[i].duration;
        }
    }

    public static AnimationData load(int id) {
        DataInputStream in = GameCanvas.openDataStream(id);
        if (in == null) {
            return new AnimationData(NO_FRAMES);
        }
        try {
            Frame[] frames = new Frame[in.readUnsignedByte()];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = new Frame(in.readShort(), in.readShort(), in.readShort(), in.readShort(),
                        in.readShort(), in.readInt());
            }
            in.close();
            return new AnimationData(frames);
        } catch (IOException e) {
            DebugLog.log("sprite " + id + ": " + e);
            return new AnimationData(NO_FRAMES);
        }
    }

    /** There is one language, so the localized sprite is the same block. */
    public static AnimationData loadLocalized(int id, boolean trial) {
        return load(id);
    }

    /** A sprite whose frame i is frame 0 of ids[i] (one state per id, as the menu buttons). */
    public static AnimationData loadSequence(int[] ids) {
        Frame[] frames = new Frame[ids.length];
        for (int i = 0; i < ids.length; i++) {
            AnimationData data = load(ids[i]);
            frames[i] = data.frames.length > 0 ? data.frames[0] : new Frame(0, 0, 0, 0, 0, 0);
        }
        return new AnimationData(frames);
    }

    public int getFrameCount() {
        return frames.length;
    }

    /** The size of frame 0 (the tile or cell size that screens read). */
    public int getWidth() {
        return frames.length > 0 ? frames[0].width : 0;
    }

    public int getHeight() {
        return frames.length > 0 ? frames[0].height : 0;
    }
}
