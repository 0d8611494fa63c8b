/**
 * A mutable 2D vector in MathUtil fixed point (MazeScreen's ball position, velocity and probes):
 * public x and y, changed in place.
 */
public class Vector2 {

    public int x;

    public int y;

    public Vector2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Vector2(Vector2 v) {
        this(v.x, v.y);
    }

    public void set(Vector2 v) {
        x = v.x;
        y = v.y;
    }

    public void add(Vector2 v) {
        x += v.x;
        y += v.y;
    }

    public void subtract(Vector2 v) {
        x -= v.x;
        y -= v.y;
    }

    public void minus(int dx, int dy) {
        x -= dx;
        y -= dy;
    }

    /** Multiplies by a fixed-point factor. */
    public void scale(int f) {
        x = MathUtil.mul(x, f);
        y = MathUtil.mul(y, f);
    }

    /** Divides by a fixed-point divisor. */
    public void divide(int f) {
        x = MathUtil.div(x, f);
        y = MathUtil.div(y, f);
    }

    /** Makes the length ONE; the zero vector stays zero. */
    public void normalize() {
        int len = length();
        if (len != 0) {
            x = MathUtil.div(x, len);
            y = MathUtil.div(y, len);
        }
    }

    public int length() {
        return MathUtil2.magnitude(x, y);
    }

}
