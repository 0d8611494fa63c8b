import javax.microedition.lcdui.Graphics;

/**
 * A playing copy of an AnimationData: the frame shown now and the time into the animation.
 * update(dt)/setTime move the time, and the frame follows from the frame durations (looping or
 * holding the last frame); a static sprite (all durations 0) keeps the frame set by setFrame.
 * Drawing fills the current frame's rectangle with its colour at (x + frame.x, y + frame.y).
 * The calls without a Graphics draw on target, the Graphics being painted (GameCanvas.paint
 * sets it). Not related to javax.microedition.lcdui.game.Sprite.
 */
public class Sprite {

    /** The Graphics of the paint in progress, for drawAt(x, y). */
    public static Graphics target;

    private static final Frame NO_FRAME = new Frame(0, 0, 0, 0, 0, 0);

    private static final AnimationData EMPTY = new AnimationData(new Frame[0]);

    private AnimationData data;

    /** Past the end of the frames the animation starts over (true) or holds the last frame. */
    private boolean loop;

    /** How many times a non-looping animation plays before it is finished. */
    private int plays = 1;

    /** The frame is fixed by setFrame(i, -2, ...) and time does not move it. */
    private boolean hold;

    private int time;

    private int frame;

    public Sprite(AnimationData data) {
        this(data, true);
    }

    public Sprite(AnimationData data, boolean loop) {
        this.data = data != null ? data : EMPTY;
        this.loop = loop;
    }

    void setLooping(boolean loop) {
        this.loop = loop;
    }

    // ---- time and frames ----

    public void update(int dt) {
        setTime(time + dt);
    }

    public void setTime(int t) {
        time = t;
        if (!hold && data.duration > 0) {
            frame = frameAtTime(t);
        }
    }

    /** The frame shown t ms into the animation. */
    private int frameAtTime(int t) {
        Frame[] frames = data.frames;
        int total = data.duration;
        if (t < 0) {
            t = 0;
        }
        if (!loop && t >= total * plays) {
            return frames.length - 1;
        }
        t %= total;
        for (int i = 0; i < frames.length; i++) {
            if (t < frames[i].duration) {
                return i;
            }
            t -= frames[i].duration;
        }
        return frames.length - 1;
    }

    /** The time at which frame i starts. */
    private int startOf(int i) {
        int t = 0;
        for (int j = 0; j < i; j++) {
            t += data.frames[j].duration;
        }
        return t;
    }

    /** Shows frame i (clamped to the frames there are) from its start time. */
    public void setFrame(int i) {
        if (i >= data.frames.length) {
            i = data.frames.length - 1;
        }
        if (i < 0) {
            i = 0;
        }
        frame = i;
        time = startOf(i);
    }

    /**
     * Shows frame i and how it goes on: mode -2 holds it, -1 loops from it, n > 0 plays on n
     * times and then is finished. restart false keeps the time of a looping or playing sprite.
     */
    public void setFrame(int i, int mode, boolean restart) {
        int t = time;
        hold = mode == -2;
        loop = mode == -1;
        plays = mode > 0 ? mode : 1;
        setFrame(i);
        if (!restart && !hold) {
            setTime(t);
        }
    }

    /** Finished once the whole duration has played; a static sprite is always finished. */
    public boolean isComplete() {
        return hold || data.duration == 0 || time >= data.duration * plays;
    }

    public int getFrame() {
        return frame;
    }

    public Frame getFrame(int i) {
        Frame[] frames = data.frames;
        if (frames.length == 0) {
            return NO_FRAME;
        }
        return frames[i < 0 ? 0 : i >= frames.length ? frames.length - 1 : i];
    }

    public int getFrameCount() {
        return data.frames.length;
    }

    /** Sum of the frame durations (ms). */
    public int getDuration() {
        return data.duration;
    }

    public Sprite copy() {
        Sprite s = new Sprite(data, loop);
        s.plays = plays;
        s.hold = hold;
        s.time = time;
        s.frame = frame;
        return s;
    }

    /** Drops the frames: the sprite then has none and draws nothing. */
    public void dispose() {
        data = EMPTY;
        frame = 0;
        time = 0;
    }

    // ---- size of the current frame ----

    public int getWidth() {
        return getFrame(frame).width;
    }

    public int getHeight() {
        return getFrame(frame).height;
    }

    /** Added to a top-left corner, gives the position to draw at so the frame's corner is there. */
    public int getOffsetX() {
        return -getFrame(frame).x;
    }

    public int getOffsetY() {
        return -getFrame(frame).y;
    }

    /** How far the current frame's bottom lies below frame 0's (a text line follows it). */
    public int getBaseline() {
        Frame f = getFrame(frame);
        Frame first = getFrame(0);
        return f.y + f.height - (first.y + first.height);
    }

    // ---- drawing ----

    public void paint(Graphics g, int x, int y) {
        Frame f = getFrame(frame);
        if ((f.argb >>> 24) != 0 && g != null) {
            g.setColor(f.argb & 0xFFFFFF);
            g.fillRect(x + f.x, y + f.y, f.width, f.height);
        }
    }

    /** Draws on target, the Graphics being painted. */
    public void drawAt(int x, int y) {
        paint(target, x, y);
    }

    /** Sets the frame again for the current time (an update by 0 ms). */
    public void update() {
        update(0);
    }
}
