/**
 * One frame of a sprite: a flat-coloured rectangle placed relative to the sprite's drawing
 * position (its anchor), with the time it stays on screen. A sprite block lists its frames in
 * order (see AnimationData); a frame may also serve as a box of the sprite (a hit box, a text
 * slot, a marker place), which callers read through getFrame(i).
 */
public class Frame {

    /** Left and top of the rectangle, relative to the anchor. */
    int x;

    int y;

    int width;

    int height;

    /** Display time in ms; 0 = static. */
    int duration;

    /** Flat colour; alpha 0 draws nothing. */
    int argb;

    public Frame(int x, int y, int width, int height, int duration, int argb) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.argb = argb;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDuration() {
        return duration;
    }
}
