/**
 * Integer blends between two key values over a duration, as Curve uses them: linear, and the
 * decelerating ease of Curve's own easeOut.
 */
public class Interpolator {

    /** From start to end over duration; duration must be non-zero. */
    public static int linear(int start, int end, int progress, int duration) {
        return start + (end - start) * progress / duration;
    }

    /** Decelerating: 0 to 100 over 10 gives 75 at progress 5, as Curve.easeOut. */
    public static int easeOut(int start, int end, int progress, int duration) {
        return start + -(end - start) * progress / duration * (progress - (duration << 1)) / duration;
    }

}
