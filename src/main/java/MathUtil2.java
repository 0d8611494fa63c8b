/**
 * Vector and angle helpers over MathUtil's fixed point: clamping, linear range mapping, lengths,
 * and angles in fixed-point degrees (toFixed(90) is a quarter turn) or, where asked, in fractions
 * of a turn (ONE is a full turn).
 */
public class MathUtil2 {

    private static final int FULL_DEGREES = 360 << MathUtil.SHIFT;

    public static int clamp(int v, int lo, int hi) {
        if (v < lo) {
            return lo;
        }
        if (v > hi) {
            return hi;
        }
        return v;
    }

    /**
     * Maps v from inLo..inHi linearly onto outLo..outHi, clamped to the output range when clamp is
     * set. Works on plain ints and fixed point alike. An empty input range gives outLo.
     */
    public static int mapRange(int outLo, int outHi, int v, int inLo, int inHi, boolean clamp) {
        if (inHi == inLo) {
            return outLo;
        }
        int r = (int) (outLo + (long) (v - inLo) * (outHi - outLo) / (inHi - inLo));
        if (clamp) {
            r = outLo < outHi ? clamp(r, outLo, outHi) : clamp(r, outHi, outLo);
        }
        return r;
    }

    /** Length of (x, y), in the units of x and y. */
    public static int magnitude(int x, int y) {
        return (int) isqrt((long) x * x + (long) y * y);
    }

    /** Wraps fixed-point degrees into 0 (inclusive) to 360 (exclusive). */
    public static int normalizeAngle(int deg) {
        deg %= FULL_DEGREES;
        if (deg < 0) {
            deg += FULL_DEGREES;
        }
        return deg;
    }

    /** x of (x, y) turned by deg fixed-point degrees, counter-clockwise with y up. */
    public static int rotateX(int x, int y, int deg) {
        int a = toBinary(deg);
        return (int) (((long) x * Trig.cos(a) - (long) y * Trig.sin(a) + 0x8000) >> 16);
    }

    /** y of (x, y) turned by deg fixed-point degrees, counter-clockwise with y up. */
    public static int rotateY(int x, int y, int deg) {
        int a = toBinary(deg);
        return (int) (((long) x * Trig.sin(a) + (long) y * Trig.cos(a) + 0x8000) >> 16);
    }

    /**
     * Direction of (x, y) from the +x axis toward +y. positive: 0 to a full turn, else from minus
     * to plus half a turn. degrees: fixed-point degrees, else a fixed-point fraction of a turn.
     * The zero vector gives 0.
     */
    public static int angle(int x, int y, boolean positive, boolean degrees) {
        if (x == 0 && y == 0) {
            return 0;
        }
        double turn = atan2(y, x) / (2 * Math.PI);
        if (positive && turn < 0) {
            turn += 1;
        }
        double full = degrees ? FULL_DEGREES : MathUtil.ONE;
        int r = (int) Math.floor(turn * full + 0.5);
        if (positive && r >= full) {
            r -= (int) full;
        }
        return r;
    }

    private static int toBinary(int deg) {
        return (int) (((long) deg * 65536 * 2 + FULL_DEGREES) / (2L * FULL_DEGREES));
    }

    /** atan2 for CLDC 1.1, which has no Math.atan: octant reduction and a series. */
    private static double atan2(double y, double x) {
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        double a = ay <= ax ? atan(ay / ax) : Math.PI / 2 - atan(ax / ay);
        if (x < 0) {
            a = Math.PI - a;
        }
        return y < 0 ? -a : a;
    }

    /** atan(z) for 0 <= z <= 1: two half-angle steps, then the Taylor series. */
    private static double atan(double z) {
        z = z / (1 + Math.sqrt(1 + z * z));
        z = z / (1 + Math.sqrt(1 + z * z));
        double z2 = z * z;
        double term = z;
        double sum = 0;
        for (int n = 1; n < 20; n += 2) {
            sum += term / n;
            term = -term * z2;
        }
        return 4 * sum;
    }

    static long isqrt(long v) {
        if (v <= 0) {
            return 0;
        }
        long r = (long) Math.sqrt(v);
        while (r * r > v) {
            r--;
        }
        while ((r + 1) * (r + 1) <= v) {
            r++;
        }
        return r;
    }

}
