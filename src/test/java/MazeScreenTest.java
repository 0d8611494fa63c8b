import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mini-game 4 (MazeScreen, the spinning-ball maze) driven through the host protocol on level 1:
 * setup, loading, title, countdown, boosts timed on the spinning aim, finish, results and exit.
 */
public class MazeScreenTest {

    private static Font2 font;

    @BeforeClass
    public static void startDevice() throws Exception {
        font = Emulator.startEngine();
    }

    static int get(Object o, String name) throws Exception {
        return ((Integer) Emulator.field(o, name)).intValue();
    }

    /** Level 1 set up as the host does, past its title and countdown: the clock runs (state 3). */
    private static MazeScreen start(CellState cs) {
        MazeScreen s = new MazeScreen(font, font, font);
        Emulator.setUp(s, cs, 1, 1, 18);
        s.loadStep(2);
        assertEquals(100, s.getStatus());
        s.loadStep(1);
        Emulator.frame(s);
        assertEquals(100, s.getStatus());
        s.handleKey(53, 3);
        for (int i = 0; i < 200 && s.getState() != 3; i++) {
            assertEquals(-1, Emulator.frame(s));
        }
        assertEquals(3, s.getState());
        return s;
    }

    /**
     * Plays at most frames frames while the clock runs, with fire whenever the aim points up (a
     * quarter turn) and no boost runs.
     */
    private static void boostUp(MazeScreen s, int frames) throws Exception {
        boolean down = false;
        for (int i = 0; i < frames && s.getState() == 3; i++) {
            int angle = get(s, "spinAngle");
            boolean aimUp = Math.abs(angle - 16384) <= 1730 && get(s, "boostTimer") <= 0;
            if (aimUp != down) {
                s.handleKey(53, aimUp ? 0 : 1);
                down = aimUp;
            }
            assertEquals(-1, Emulator.frame(s));
        }
    }

    @Test
    public void boostsUpTheMazeStoreTheTimeLessPickupsAndFireAfterTheFinishChangesNothing()
            throws Exception {
        CellState cs = new CellState();
        cs.setSavedValue2(2);
        MazeScreen s = start(cs);
        boostUp(s, 3000);
        assertEquals(4, s.getState());
        int time = get(s, "runTime");
        assertTrue(time > 0 && time % 33 == 0);

        // Fire held through the finish wait neither restarts the clock nor delays the results:
        // the results take it at once and hand back the exit code.
        s.handleKey(53, 0);
        int result = -1;
        for (int i = 0; i < 100 && result == -1; i++) {
            result = Emulator.frame(s);
        }
        assertEquals(18, result);
        assertEquals(101, s.getStatus());
        int pickups = get(s, "collectedCount");
        assertEquals(pickups, cs.getSavedValue4());
        // Standalone: 100 ms off per pickup.
        assertEquals(time - pickups * 100, cs.getSavedValue1());

        // The host's cleanup releases the level.
        s.unload();
        assertEquals(100, s.getStatus());
    }

    @Test
    public void theResetKeyPutsTheBallBackAtTheStart() throws Exception {
        CellState cs = new CellState();
        cs.setSavedValue2(2);
        MazeScreen s = start(cs);
        Vector2 ball = (Vector2) Emulator.field(s, "ballPos");
        int startY = ball.y;
        boostUp(s, 60);
        assertEquals(3, s.getState());
        int tile = MathUtil.toFixed(get(s, "tileHeight"));
        assertTrue(startY - ((Vector2) Emulator.field(s, "ballPos")).y > 2 * tile);

        s.handleKey(23, 3);
        assertEquals(-1, Emulator.frame(s));
        ball = (Vector2) Emulator.field(s, "ballPos");
        assertTrue(Math.abs(startY - ball.y) < tile);
    }
}
