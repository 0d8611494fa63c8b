/**
 * Fixed-point arithmetic shared by the mini-games: 20.12 ints (12 fraction bits, ONE = 4096),
 * plus the binary angle helpers (65536 per turn, as Trig and SineTable take them). Products and
 * quotients go through long, so only the operands and results have to stay in int range
 * (about +-524287 in fixed point).
 */
public class MathUtil {

    /** Fraction bits of the fixed-point format. */
    public static final int SHIFT = 12;

    /** 1.0 in fixed point. */
    public static final int ONE = 1 << SHIFT;

    /** Half a turn in binary angle units (65536 per turn). */
    public static final int HALF_TURN = 32768;

    /**
     * The particle scale MazeScreen passes to ViewHelper.init: its effects are placed in fixed-point
     * pixels, so one world unit is one pixel, that is ONE.
     */
    public static int particleScale = ONE;

    /** Builds the shared sine table; called once at startup. */
    public static void init() {
        Trig.sin(0);
        particleScale = ONE;
    }

    public static int toFixed(int n) {
        return n << SHIFT;
    }

    /** Whole part, rounded toward minus infinity. */
    public static int toInt(int f) {
        return f >> SHIFT;
    }

    /** Nearest whole number, halves rounded up. */
    public static int round(int f) {
        return (f + (ONE >> 1)) >> SHIFT;
    }

    public static int mul(int a, int b) {
        return (int) (((long) a * b) >> SHIFT);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << SHIFT) / b);
    }

    /** n / d as fixed point, e.g. ratio(33, 1000) is 33 ms in seconds. */
    public static int ratio(int n, int d) {
        return (int) (((long) n << SHIFT) / d);
    }

    /** Whole degrees as a binary angle (65536 per turn). */
    public static int degrees(int deg) {
        return (int) ((long) deg * 65536 / 360);
    }

    /** Maps v from inLo..inHi onto outLo..outHi; see MathUtil2.mapRange. */
    public static int interpolate(int outLo, int outHi, int v, int inLo, int inHi, boolean clamp) {
        return MathUtil2.mapRange(outLo, outHi, v, inLo, inHi, clamp);
    }

}
