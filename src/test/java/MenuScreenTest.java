/*
 * Drives MenuScreen through the Emulator host protocol on level index 1, with one device started
 * for both tests. start sets the screen up, loads it, passes the title with a fire press and
 * release, and frames on until state 2, the run. run then taps fire at a fixed period and counts
 * the frames spent in state 2, and that count is what the tests check the stored time, the shorter
 * charged run and the opponent's replay against.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mini-game 5 (MenuScreen, the bounce runner) driven through the host protocol on level 1:
 * setup, loading, title, countdown, the run with charged bounces, finish, results and exit.
 */
public class MenuScreenTest {

    private static Font2 font;

    @BeforeClass
    public static void startDevice() throws Exception {
        font = Emulator.startEngine();
    }

    /**
     * Each frame spent waiting must return -1, and the countdown gets at most 200 frames to reach
     * state 2 before the assertion below fails.
     */
    static MenuScreen start(CellState cs, int zoom, int exit) {
        MenuScreen s = new MenuScreen(font, font, font);
        Emulator.setUp(s, cs, zoom, 1, exit);
        s.loadStep(2);
        assertEquals(100, s.getStatus());
        s.loadStep(1);
        Emulator.frame(s);
        assertEquals(100, s.getStatus());
        // Fire pressed (state 0) and released (state 1) one frame apart passes the title screen.
        s.handleKey(53, 0);
        Emulator.frame(s);
        s.handleKey(53, 1);
        for (int i = 0; i < 200 && s.getState() != 2; i++) {
            assertEquals(-1, Emulator.frame(s));
        }
        assertEquals(2, s.getState());
        return s;
    }

    /** Taps fire every period frames during the run; returns the run's steps. */
    static int run(MenuScreen s, int period) {
        int steps = 0;
        for (int i = 0; i < 6000 && s.getState() == 2; i++) {
            if (period > 0) {
                // With period 30, fire goes down on frames 0, 30, 60 and so on and up on every
                // other frame; period 0 sends no key at all.
                s.handleKey(53, i % period == 0 ? 0 : 1);
            }
            steps++;
            assertEquals(-1, Emulator.frame(s));
        }
        return steps;
    }

    @Test
    public void runReachesTheFinishAndStoresItsTimeLessPickups() throws Exception {
        CellState cs = new CellState();
        cs.setSavedValue2(3);
        MenuScreen s = start(cs, 1, 18);
        int steps = run(s, 30);
        assertEquals(3, s.getState());
        for (int i = 0; i < 200 && s.getStatus() != 101; i++) {
            assertEquals(-1, Emulator.frame(s));
        }
        assertEquals(101, s.getStatus());
        int score = ((Integer) Emulator.field(s, "score")).intValue();
        assertEquals(score, cs.getSavedValue4());
        // Each step is 33 ms and each point of score takes 100 ms off: 900 steps with a score of 4
        // store 29700 - 400 = 29300.
        assertEquals(steps * 33 - score * 100, cs.getSavedValue1());
        s.handleKey(50, 3);
        assertEquals(18, Emulator.frame(s));
    }

    @Test
    public void chargedBouncesFinishSoonerAndTheOpponentReplaysTheRun() throws Exception {
        CellState cs = new CellState();
        cs.setSavedValue2(0);
        int idle = run(start(cs, 2, 16), 0);
        // The same CellState is reused, so its backup is cleared before the charged run starts.
        cs.clearBackup();
        cs.setSavedValue2(0);
        MenuScreen s = start(cs, 2, 16);
        int charged = run(s, 30);
        assertTrue(charged < idle);

        // The run becomes the record; the next opponent replays it to the finish in the same time.
        for (int i = 0; i < 200 && s.getStatus() != 101; i++) {
            Emulator.frame(s);
        }
        // The charged run's backup is restored as the record, and the third start's opponent must
        // finish in charged * 33 ms; 800 steps, for example, give 26400.
        cs.restoreBackup(true);
        cs.setSavedValue2(1);
        MenuScreen again = start(cs, 2, 16);
        MenuScreen opponent = (MenuScreen) Emulator.field(again, "opponent");
        for (int i = 0; i < 6000 && opponent.getState() == 2; i++) {
            Emulator.frame(again);
        }
        assertEquals(3, opponent.getState());
        assertEquals(charged * 33, ((Integer) Emulator.field(opponent, "playTime")).intValue());
    }
}
