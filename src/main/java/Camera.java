/**
 * The static follow camera of the mini-games: the view centre (x, y) in pixels (the callers pass
 * y negated, so it grows downward) eases toward a target by a fixed-point follow fraction on each
 * update. DEFAULT_MODE closes that fraction of the gap per update call; SMOOTH scales it by the
 * elapsed time against a 33 ms step.
 */
public class Camera {

    public static final int DEFAULT_MODE = 0;

    public static final int SMOOTH = 1;

    private static int x;

    private static int y;

    private static int targetX;

    private static int targetY;

    private static int follow = MathUtil.ONE;

    private static int mode = DEFAULT_MODE;

    /** Follow and mode to return to when a setFollowFor period ends. */
    private static int savedFollow;

    private static int savedMode;

    /** Milliseconds left of a setFollowFor period; 0 when none runs. */
    private static int followTime;

    public static int getX() {
        return x;
    }

    public static int getY() {
        return y;
    }

    /** Places the view at once; the target moves with it, so smoothing does not pull it back. */
    public static void setX(int nx) {
        x = nx;
        targetX = nx;
    }

    public static void setY(int ny) {
        y = ny;
        targetY = ny;
    }

    public static void setPosition(int nx, int ny) {
        setX(nx);
        setY(ny);
    }

    public static void setTarget(int tx, int ty) {
        targetX = tx;
        targetY = ty;
    }

    public static void setTargetX(int tx) {
        targetX = tx;
    }

    public static void setTargetY(int ty) {
        targetY = ty;
    }

    /** The fixed-point fraction of the gap closed per update (ONE snaps to the target). */
    public static void setFollow(int fraction, int followMode) {
        follow = fraction;
        mode = followMode;
        followTime = 0;
    }

    /** Follows with fraction for ms milliseconds of updates, then with the follow set before. */
    public static void setFollowFor(int fraction, int followMode, int ms) {
        if (followTime <= 0) {
            savedFollow = follow;
            savedMode = mode;
        }
        follow = fraction;
        mode = followMode;
        followTime = ms;
    }

    public static void update(int dt) {
        int f = follow;
        if (mode == SMOOTH) {
            f = (int) ((long) f * dt / 33);
            if (f > MathUtil.ONE) {
                f = MathUtil.ONE;
            }
        }
        x += step(targetX - x, f);
        y += step(targetY - y, f);
        if (followTime > 0) {
            followTime -= dt;
            if (followTime <= 0) {
                followTime = 0;
                follow = savedFollow;
                mode = savedMode;
            }
        }
    }

    /** f of the gap d, at least one pixel while a gap remains. */
    private static int step(int d, int f) {
        int s = (int) (((long) d * f) >> MathUtil.SHIFT);
        if (s == 0 && d != 0 && f > 0) {
            s = d > 0 ? 1 : -1;
        }
        return s;
    }

}
