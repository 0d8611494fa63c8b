import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mini-game 2 (PlayScreen, the pin hopper) driven through the host protocol on level 1: setup,
 * loading, title, countdown, play with scripted steering, results and the exit code.
 */
public class PlayScreenTest {

    private static Font2 font;

    @BeforeClass
    public static void startDevice() throws Exception {
        font = Emulator.startEngine();
        GameCanvas.registerSoftKey(51, 199, null, 1);
    }

    /** Setup as the host does it, then the title's soft key and the countdown. */
    static PlayScreen start(CellState cs, int zoom, int exit) {
        PlayScreen s = new PlayScreen(font, font, font);
        Emulator.setUp(s, cs, zoom, 1, exit);
        s.loadStep(2);
        assertEquals(100, s.getStatus());
        s.loadStep(1);
        Emulator.frame(s);
        assertEquals(100, s.getStatus());
        s.handleKey(53, 3);
        for (int i = 0; i < 200 && s.getState() != 1; i++) {
            assertEquals(-1, Emulator.frame(s));
        }
        assertEquals(1, s.getState());
        return s;
    }

    /**
     * The way to steer toward the highest unbounced pin below the ball's apex: 1 right, -1 left,
     * 0 neither.
     */
    static int steer(PlayScreen s) throws Exception {
        int one = MathUtil.ONE;
        BallState ball = (BallState) Emulator.field(s, "ball");
        BallState[] pins = (BallState[]) Emulator.field(s, "pinBodies");
        int vy = ball.getVelY();
        int apex = ball.getY() + (vy > 0 ? MathUtil.div(MathUtil.mul(vy, vy), 40 * one) : 0);
        BallState target = null;
        for (int p = 0; p < pins.length; p++) {
            if (pins[p].getState() == 0 && pins[p].getY() < apex - one / 2
                    && (target == null || pins[p].getY() > target.getY())) {
                target = pins[p];
            }
        }
        int want = target == null ? 0
                : Math.max(-6 * one, Math.min(6 * one, 4 * (target.getX() - ball.getX())));
        int vx = ball.getVelX();
        return vx < want - one / 2 ? 1 : vx > want + one / 2 ? -1 : 0;
    }

    /** Steers (steer) through the play; returns the play steps. */
    static int playSteering(PlayScreen s) throws Exception {
        int steps = 0;
        for (int i = 0; i < 3000 && s.getStatus() != 101; i++) {
            if (s.getState() == 1) {
                steps++;
                int way = steer(s);
                s.handleKey(54, way == 1 ? 0 : 1);
                s.handleKey(52, way == -1 ? 0 : 1);
            }
            assertEquals(-1, Emulator.frame(s));
        }
        return steps;
    }

    @Test
    public void steeredRunReachesTheGoalAndItsTimeIsStoredAndReplayed() throws Exception {
        CellState cs = new CellState();
        cs.setSavedValue2(1);
        PlayScreen s = start(cs, 2, 16);
        int steps = playSteering(s);
        assertEquals(101, s.getStatus());
        // A run that reached the goal stores its play time (board: no pickup deduction).
        assertEquals(steps * 33, cs.getSavedValue1());
        assertEquals(((Integer) Emulator.field(s, "collectedCount")).intValue(), cs.getSavedValue4());
        s.handleKey(53, 0);
        assertEquals(16, Emulator.frame(s));

        // The run becomes the record; the next instance's twin replays it to the same time.
        cs.restoreBackup(true);
        cs.setSavedValue2(1);
        PlayScreen again = start(cs, 2, 16);
        PlayScreen twin = (PlayScreen) Emulator.field(again, "twin");
        for (int i = 0; i < 4000 && twin.getState() != 3; i++) {
            assertEquals(-1, Emulator.frame(again));
        }
        assertEquals(3, twin.getState());
        assertEquals(steps * 33, ((Integer) Emulator.field(twin, "runTime")).intValue());
        assertEquals(Boolean.FALSE, Emulator.field(twin, "landed"));
    }

    @Test
    public void fallStoresMinusOneEvenWithPickupsAndPauseReturnsOne() throws Exception {
        CellState cs = new CellState();
        cs.setSavedValue2(0);
        PlayScreen s = start(cs, 1, 18);
        s.handleKey(9, 3);
        assertEquals(1, Emulator.frame(s));
        for (int i = 0; i < 3000 && s.getStatus() != 101; i++) {
            if (s.getState() == 3) {
                Field f = PlayScreen.class.getDeclaredField("collectedCount");
                f.setAccessible(true);
                f.setInt(s, 2);
            }
            assertEquals(-1, Emulator.frame(s));
        }
        assertEquals(101, s.getStatus());
        assertEquals(Boolean.TRUE, Emulator.field(s, "landed"));
        assertEquals(-1, cs.getSavedValue1());
        assertEquals(2, cs.getSavedValue4());
        s.handleKey(50, 3);
        assertEquals(18, Emulator.frame(s));
    }
}
