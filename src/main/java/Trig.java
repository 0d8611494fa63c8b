/**
 * Sine and cosine over SineTable's table: angle 65536 per turn, result scaled to 65536
 * (MazeScreen's boost takes Trig.cos(a) * power >> 8).
 */
public class Trig {

    public static int sin(int angle) {
        return SineTable.sin16(angle);
    }

    public static int cos(int angle) {
        return SineTable.sin16(angle + SineTable.QUARTER);
    }

}
