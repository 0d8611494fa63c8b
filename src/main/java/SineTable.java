/**
 * The one sine table: a quarter wave of 4097 entries scaled to 65536, for angles of 65536 per
 * turn. Trig reads it at that scale; sin here gives the same wave scaled to 32768 (one bit less),
 * so GameLevel's sin(a) * amplitude >> 7 is amplitude pixels in its 8.8 positions.
 */
public class SineTable {

    /** Quarter-wave size; the angle's top 2 bits pick the quadrant. */
    static final int QUARTER = 16384;

    private static final int STEPS = 4096;

    private static int[] table;

    private static int[] table() {
        if (table == null) {
            int[] t = new int[STEPS + 1];
            for (int i = 0; i <= STEPS; i++) {
                t[i] = (int) (Math.sin(i * Math.PI / 2 / STEPS) * 65536 + 0.5);
            }
            table = t;
        }
        return table;
    }

    /** Sine scaled to 65536, angle 65536 per turn (any int, wrapped). */
    static int sin16(int angle) {
        int a = angle & 0xFFFF;
        int quadrant = a >> 14;
        int r = a & (QUARTER - 1);
        // The falling quadrants index from their far end, so sin(HALF - a) is exactly sin(a).
        int q = (quadrant & 1) == 0 ? r : QUARTER - r;
        // Linear between the table's entries, 4 angle units apart.
        int[] t = table();
        int i = q >> 2;
        int v = i == STEPS ? t[STEPS] : t[i] + ((t[i + 1] - t[i]) * (q & 3) >> 2);
        return quadrant < 2 ? v : -v;
    }

    /** Sine scaled to 32768, angle 65536 per turn. */
    public static int sin(int angle) {
        return sin16(angle) >> 1;
    }

}
