import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The six mini-games played as a player would, through MainCanvas, GameController and the
 * mini-game menu (menu 15): level 1 of each, from the intro to the results with scripted keys in
 * real time, the run's time in its CellState and, when it beat the record, as the level's new best
 * in Levels (also after a restart). The licence is set here, in the test; unlicensed, a locked
 * level shows the trial message.
 */
public class MiniGamesTest {

    static File home = new File("target/home-minigames");

    @BeforeClass
    public static void start() {
        Phone.start(home);
        MenuPanel.isLicensed = true;
    }

    /** The level's stage (its fastest record) and that record, before the run. */
    int stage, record;

    /** Main menu -> mini-games -> mode, level -> Play; waits for the game and starts it from its intro. */
    BaseCanvas play(int mode, int level) {
        assertEquals(0, Phone.state());
        Phone.choose(2);
        assertTrue(Phone.waitFor(MainCanvas.MINI_GAMES, 3000));
        Phone.setOption(0, mode);
        Phone.setOption(1, level);
        stage = Levels.getCurrentStage(mode, level);
        record = Levels.getLevel(mode, level, stage).getBest();
        Phone.choose(2);
        assertTrue(Phone.waitFor(MainCanvas.LOADING, 3000));
        // the loading screen names the game by the scene it was chosen in
        assertEquals(MainCanvas.MINI_GAMES, GameController.lastMode);
        assertTrue(Phone.waitFor(MainCanvas.IN_GAME, 20000));
        BaseCanvas s = (BaseCanvas) GameController.currentScreen;
        Emulator.pause(500);
        Phone.press(Phone.SOFT_LEFT);
        return s;
    }

    static boolean results(BaseCanvas s) {
        return s.getStatus() == 101;
    }

    static void waitWhile(BaseCanvas s, int state, int ms) {
        for (long end = System.currentTimeMillis() + ms; s.getState() == state && System.currentTimeMillis() < end; ) {
            Emulator.pause(5);
        }
    }

    static void waitUntil(BaseCanvas s, int state, int ms) {
        for (long end = System.currentTimeMillis() + ms; s.getState() != state && System.currentTimeMillis() < end; ) {
            Emulator.pause(5);
        }
    }

    /** Holds fire down while the game stays in state (at most ms). */
    static void holdFireWhile(BaseCanvas s, int state, int ms) {
        GameCanvas.instance.keyPressed(Phone.FIRE);
        waitWhile(s, state, ms);
        GameCanvas.instance.keyReleased(Phone.FIRE);
    }

    static void waitForResults(BaseCanvas s, int ms) {
        for (long end = System.currentTimeMillis() + ms; !results(s) && System.currentTimeMillis() < end; ) {
            Emulator.pause(20);
        }
        assertTrue("no results", results(s));
    }

    /**
     * Replays the key log of the level's record ([len, v1..v4, (tick << 8 | keys)...]) from now on,
     * tick by tick on the wall clock (33 ms ticks), until the results.
     */
    static void replay(BaseCanvas s, int[] log) {
        int[] keys = {Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.DOWN, Phone.FIRE};
        long start = System.currentTimeMillis();
        int held = 0;
        for (int i = 5; i < log[0] && !results(s); i++) {
            while ((System.currentTimeMillis() - start) / 33 < log[i] >> 8 && !results(s)) {
                Emulator.pause(2);
            }
            for (int k = 0; k < keys.length; k++) {
                int bit = 1 << (k == 4 ? 4 : k);
                if ((log[i] & bit) != 0 && (held & bit) == 0) {
                    GameCanvas.instance.keyPressed(keys[k]);
                } else if ((log[i] & bit) == 0 && (held & bit) != 0) {
                    GameCanvas.instance.keyReleased(keys[k]);
                }
            }
            held = log[i] & 0x1F;
        }
    }

    /**
     * The results: the run's time stored in its CellState; the left soft key returns to the
     * mini-game menu, the right one to the main menu; the level's best is then the faster of the
     * record and the run. Returns the run's time.
     */
    int finish(BaseCanvas s, int mode) {
        waitForResults(s, 40000);
        CellState run = s.getCellState();
        int time = run.getSavedValue1();
        Emulator.pause(300);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(MainCanvas.MINI_GAMES, 5000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(0, 3000));
        assertTrue("mode " + mode + " time " + time, time > 0);
        assertTrue(run.getSavedValue4() >= 0);
        assertEquals(stage, run.getCoordC());
        assertEquals(Math.min(time, record), Levels.getLevel(mode, 0, stage).getBest());
        return time;
    }

    @Test
    public void skyDropLandsWithoutKeysAndItsNewBestSurvivesARestart() throws Exception {
        BaseCanvas s = play(0, 0);
        int time = finish(s, 0);
        assertTrue(time < record);
        assertEquals("" + time, Phone.restart(home, "0"));
    }

    @Test
    public void jetHopFlownWithTheRecordsKeysReachesTheFinish() {
        BaseCanvas s = play(1, 0);
        int[] log = Levels.getLevel(1, 0, stage).getCurrentList();
        waitWhile(s, 100, 3000);
        waitWhile(s, 1, 6000);
        replay(s, log);
        finish(s, 1);
    }

    @Test
    public void pinHopperSteeredOntoTheNextPinReachesTheGoal() throws Exception {
        PlayScreen s = (PlayScreen) play(2, 0);
        waitWhile(s, 100, 3000);
        waitWhile(s, 0, 6000);
        int held = 0;
        while (s.getState() == 1) {
            int way = PlayScreenTest.steer(s);
            int key = way == 1 ? Phone.RIGHT : way == -1 ? Phone.LEFT : 0;
            if (key != held) {
                if (held != 0) {
                    GameCanvas.instance.keyReleased(held);
                }
                if (key != 0) {
                    GameCanvas.instance.keyPressed(key);
                }
                held = key;
            }
            Emulator.pause(10);
        }
        if (held != 0) {
            GameCanvas.instance.keyReleased(held);
        }
        finish(s, 2);
    }

    @Test
    public void swimRaceWithStrokesEveryEightTicksBeatsTheChaser() {
        BaseCanvas s = play(3, 0);
        waitUntil(s, 2, 10000);
        for (int i = 0; s.getState() == 2 && i < 300; i++) {
            Phone.hold(Phone.FIRE, 264 - 90);
            Emulator.pause(264 - 90);
        }
        assertTrue(finish(s, 3) < record);
    }

    @Test
    public void mazePausedAndResumedKeepsBallAndGhostAndClimbedWithFireHeldBeatsTheRecord() throws Exception {
        BaseCanvas s = play(4, 0);
        waitUntil(s, 3, 10000);
        Phone.pauseGame();
        Phone.choose(0);
        assertTrue(Phone.waitFor(MainCanvas.IN_GAME, 2000));
        Object ghost = Emulator.field(s, "partner");
        assertTrue(((Sprite) Emulator.field(s, "ballSpriteActive")).getFrameCount() > 0);
        assertTrue(((Sprite) Emulator.field(ghost, "ballSpriteActive")).getFrameCount() > 0);
        Emulator.pause(300);
        holdFireWhile(s, 3, 30000);
        assertTrue(finish(s, 4) < record);
    }

    @Test
    public void bounceRunWithFireHeldBeatsTheRecord() {
        BaseCanvas s = play(5, 0);
        waitUntil(s, 2, 10000);
        holdFireWhile(s, 2, 40000);
        assertTrue(finish(s, 5) < record);
    }

    @Test
    public void unlicensedALockedLevelShowsTheTrialMessageAndLevelOnePlays() {
        MenuPanel.isLicensed = false;
        try {
            Phone.choose(2);
            assertTrue(Phone.waitFor(MainCanvas.MINI_GAMES, 3000));
            Phone.setOption(0, 0);
            Phone.setOption(1, 1);
            Phone.choose(2);
            assertTrue(MenuPanel.trialShown);
            assertEquals(MainCanvas.MINI_GAMES, Phone.state());
            Phone.press(Phone.SOFT_LEFT);
            assertFalse(MenuPanel.trialShown);
            Phone.setOption(1, 0);
            assertEquals("难度 1: 神风队!", GameCanvas.getText(147));
            Phone.choose(2);
            assertFalse(MenuPanel.trialShown);
            assertTrue(Phone.waitFor(MainCanvas.IN_GAME, 20000));
            // Past the intro, the pause soft key (right) opens the pause menu; its last item
            // leaves the game for the menu it came from.
            BaseCanvas game = (BaseCanvas) GameController.currentScreen;
            Emulator.pause(500);
            Phone.press(Phone.SOFT_LEFT);
            waitUntil(game, 1, 5000);
            assertEquals(1, game.getState());
            Phone.press(Phone.SOFT_RIGHT);
            assertTrue(Phone.waitFor(MainCanvas.PAUSE, 3000));
            Phone.choose(5);
            assertTrue(Phone.waitFor(MainCanvas.MINI_GAMES, 5000));
            Phone.press(Phone.SOFT_RIGHT);
            assertTrue(Phone.waitFor(0, 3000));
        } finally {
            MenuPanel.isLicensed = true;
        }
    }
}
