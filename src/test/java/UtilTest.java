import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rules of the shared utility classes: the 20.12 fixed point, angle wrapping and units, the sine
 * table's symmetry, rectangle overlap at its edges, the ghost recorder's round trip and a keyed
 * curve's ends.
 */
public class UtilTest {

    @Test
    public void fixedPointRoundTripsAndRange() {
        assertEquals(4096, MathUtil.ONE);
        for (int n = -524288; n <= 524287; n += 4099) {
            assertEquals(n, MathUtil.toInt(MathUtil.toFixed(n)));
        }
        // toInt floors, round takes halves up
        assertEquals(-1, MathUtil.toInt(-1));
        assertEquals(2, MathUtil.round(MathUtil.ratio(3, 2)));
        assertEquals(1, MathUtil.round(MathUtil.ratio(5, 4)));
        assertEquals(1, MathUtil.toInt(MathUtil.ratio(7, 4)));
        // products and quotients go through long: 500 * 1000 px/s, and 2,000,000 * 33 ms
        assertEquals(MathUtil.toFixed(500000), MathUtil.mul(MathUtil.toFixed(500), MathUtil.toFixed(1000)));
        int step = MathUtil.div(MathUtil.mul(2000000, 33), 1000);
        assertEquals(2000000 * 33 / 1000, step, 200);
        assertEquals(MathUtil.ratio(1, 3), MathUtil.div(MathUtil.ONE, MathUtil.toFixed(3)));
        assertEquals(MathUtil.toFixed(-6), MathUtil.mul(-MathUtil.ONE, MathUtil.toFixed(6)));
        // mapRange: linear, clamped only when asked, empty input range gives outLo
        assertEquals(50, MathUtil.interpolate(0, 100, 5, 0, 10, false));
        assertEquals(150, MathUtil2.mapRange(0, 100, 15, 0, 10, false));
        assertEquals(100, MathUtil2.mapRange(0, 100, 15, 0, 10, true));
        assertEquals(7, MathUtil2.mapRange(7, 9, 3, 4, 4, false));
    }

    @Test
    public void anglesWrapAndKeepTheirUnits() {
        int full = MathUtil.toFixed(360);
        assertEquals(0, MathUtil2.normalizeAngle(full));
        assertEquals(MathUtil.toFixed(270), MathUtil2.normalizeAngle(MathUtil.toFixed(-90)));
        assertEquals(MathUtil.toFixed(10), MathUtil2.normalizeAngle(MathUtil.toFixed(730)));
        // angle: degrees or a fraction of a turn, from +x toward +y
        assertEquals(MathUtil.toFixed(90), MathUtil2.angle(0, 5, true, true));
        assertEquals(MathUtil.toFixed(270), MathUtil2.angle(0, -5, true, true));
        assertEquals(MathUtil.toFixed(-90), MathUtil2.angle(0, -5, false, true));
        assertEquals(MathUtil.ratio(3, 8), MathUtil2.angle(-7, 7, true, false));
        assertEquals(MathUtil.toFixed(30), MathUtil2.angle(173205, 100000, true, true), 2);
        // a full turn of 120 steps of 3 degrees comes back to the start, length kept
        int x = MathUtil.toFixed(8);
        int y = 0;
        for (int i = 0; i < 120; i++) {
            int nx = MathUtil2.rotateX(x, y, MathUtil.toFixed(3));
            y = MathUtil2.rotateY(x, y, MathUtil.toFixed(3));
            x = nx;
        }
        assertEquals(MathUtil.toFixed(8), x, 200);
        assertEquals(0, y, 200);
        assertEquals(MathUtil.toFixed(5), MathUtil2.magnitude(MathUtil.toFixed(3), MathUtil.toFixed(-4)));
        // binary angles: 65536 per turn
        assertEquals(MathUtil.HALF_TURN, MathUtil.degrees(180));
        assertEquals(16384, MathUtil.degrees(90));
    }

    @Test
    public void sineTableIsSymmetricInItsQuadrants() {
        assertEquals(0, Trig.sin(0));
        assertEquals(65536, Trig.sin(16384));
        assertEquals(65536, Trig.cos(0));
        assertEquals(-65536, Trig.cos(32768));
        for (int a = 0; a <= 16384; a += 97) {
            int s = Trig.sin(a);
            assertEquals(s, Trig.sin(32768 - a));
            assertEquals(-s, Trig.sin(32768 + a));
            assertEquals(-s, Trig.sin(-a));
            assertEquals(s, Trig.cos(16384 - a));
            assertEquals(s, Trig.sin(a + 65536));
            assertEquals(s >> 1, SineTable.sin(a));
        }
        assertEquals(Math.sin(Math.PI / 6) * 65536, Trig.sin(65536 / 12), 20);
    }

    @Test
    public void rectanglesOverlapOnlyPastTheirEdges() {
        assertTrue(Collision.intersects(0, 0, 10, 10, 9, 9, 10, 10));
        assertFalse(Collision.intersects(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse(Collision.intersects(0, 0, 10, 10, 0, -10, 10, 10));
        assertEquals(1, Collision.pointInRect(0, 0, 0, 0, 10, 10));
        assertEquals(0, Collision.pointInRect(10, 5, 0, 0, 10, 10));
        assertEquals(0, Collision.pointInRect(5, 10, 0, 0, 10, 10));
        // a ball coming from the left of tile (1, 1) in a 3x3 grid whose left neighbour is solid
        Tile[] tiles = new Tile[9];
        tiles[4] = new Tile(1, -1);
        tiles[3] = new Tile(1, -1);
        int[] hit = Collision.resolveHit(20, 20, 20, 20, 22, 30, 15, 31, tiles, 1, 1, 3, 3, null);
        assertArrayEquals(new int[] {1, 2, 1}, hit);
        // from above, nothing above: top side, no neighbour
        assertArrayEquals(new int[] {1, 0, 0}, Collision.resolveHit(20, 20, 20, 20, 30, 21, 31, 12, tiles, 1, 1, 3, 3, hit));
    }

    @Test
    public void recorderReplaysTheSameKeysAtTheSameTicks() {
        int[] keys = {0, 0, 1, 1, 1, 0, 0x10, 0x10, 2, 0, 0, 0};
        int[] list = new int[500];
        Timer rec = new Timer();
        rec.startRecording(list);
        for (int i = 0; i < keys.length; i++) {
            rec.record(keys[i]);
        }
        // [len, v1..v4, events]: only changes are stored, the first at tick 0
        assertEquals(5 + 6, list[0]);
        assertEquals(0 << 8 | 0, list[5]);
        assertEquals(2 << 8 | 1, list[6]);
        assertEquals(8 << 8 | 2, list[9]);

        Timer play = new Timer();
        play.startPlayback(list);
        for (int i = 0; i < keys.length; i++) {
            assertEquals("tick " + i, keys[i], play.nextInput());
        }
        // a stored ghost row from a level table replays the same way
        int[] row = {8, 23331, 2, 3, 7, 0 << 8 | 0, 3 << 8 | 1, 5 << 8 | 0};
        Timer ghost = new Timer();
        ghost.startPlayback(row);
        int[] expect = {0, 0, 0, 1, 1, 0, 0};
        for (int i = 0; i < expect.length; i++) {
            assertEquals(expect[i], ghost.nextInput());
        }
        // no list: nothing recorded, no keys replayed
        Timer none = new Timer();
        none.startPlayback(null);
        assertEquals(0, none.nextInput());
        none.startRecording(null);
        none.record(3);
    }

    @Test
    public void recorderStopsAtTheEndOfItsList() {
        int[] list = new int[7];
        Timer rec = new Timer();
        rec.startRecording(list);
        for (int i = 0; i < 10; i++) {
            rec.record(i & 1);
        }
        assertEquals(7, list[0]);
        assertEquals(1 << 8 | 1, list[6]);
    }

    @Test
    public void aCurveHoldsItsFirstValueBeforeItsFirstKeyAndItsLastAfterItsLast() throws Exception {
        // mode 3: keys at 10 (eased, 100) and 20 (hold, 200), each as time, kind and int value
        byte[] keys = {2, 0, 0, 0, 10, 0, 0, 0, 0, 100, 0, 0, 0, 20, 1, 0, 0, 0, (byte) 200};
        Curve curve = new Curve(3, 30);
        curve.readKeys(new KeyReader(keys), false);
        assertEquals(100, curve.evaluate(4, false));
        assertEquals(175, curve.evaluate(15, false));
        assertEquals(200, curve.evaluate(25, false));
    }

    @Test
    public void cameraEasesTowardItsTargetAndReachesIt() {
        Camera.setPosition(0, 0);
        Camera.setFollow(MathUtil.ratio(1, 2), Camera.DEFAULT_MODE);
        Camera.setTarget(100, -40);
        Camera.update(33);
        assertEquals(50, Camera.getX());
        assertEquals(-20, Camera.getY());
        for (int i = 0; i < 20; i++) {
            Camera.update(33);
        }
        assertEquals(100, Camera.getX());
        assertEquals(-40, Camera.getY());
        // a timed follow falls back to the follow set before
        Camera.setFollowFor(MathUtil.ONE, Camera.DEFAULT_MODE, 66);
        Camera.setTargetX(300);
        Camera.update(33);
        assertEquals(300, Camera.getX());
        Camera.update(33);
        Camera.setTargetX(400);
        Camera.update(33);
        assertEquals(350, Camera.getX());
    }

}
