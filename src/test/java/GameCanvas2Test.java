import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mini-game 0 (GameCanvas2, the sky-drop) driven through the host protocol on level 1 (index 0),
 * from setup to its results and the exit code, with scripted keys.
 */
public class GameCanvas2Test {

    private static Font2 font;

    private static Graphics g;

    @BeforeClass
    public static void startDevice() throws Exception {
        font = Emulator.startEngine();
        g = Sprite.target;
    }

    /** Setup and loading as GameController does them; the screen is built afterwards. */
    static GameCanvas2 setUp(CellState cs, int zoom, int exit) {
        GameCanvas2 game = new GameCanvas2(font, font, font);
        Emulator.setUp(game, cs, zoom, 0, exit);
        assertEquals(100, game.getStatus());
        game.loadStep(2);
        game.loadStep(3);
        game.loadStep(1);
        return game;
    }

    /**
     * Plays 33 ms frames until the results show: fire on the intro, right held from frame
     * rightFrom for rightFrames frames (0 = none). Returns the frames played.
     */
    static int playToResults(GameCanvas2 game, int rightFrom, int rightFrames, int[] twinMaxX)
            throws Exception {
        int frame = 0;
        while (game.getStatus() != 101) {
            assertTrue("no results after " + frame + " frames", frame < 3000);
            if (frame == 3) {
                game.handleKey(53, 0);
            } else if (frame == 4) {
                game.handleKey(53, 1);
            } else if (rightFrames > 0 && frame == rightFrom) {
                game.handleKey(54, 0);
            } else if (rightFrames > 0 && frame == rightFrom + rightFrames) {
                game.handleKey(54, 1);
            }
            assertEquals(-1, game.update(33));
            game.paintView(g);
            if (twinMaxX != null) {
                Object twin = Emulator.field(game, "twin");
                twinMaxX[0] = Math.max(twinMaxX[0], ((Integer) Emulator.field(twin, "playerX")) >> 8);
            }
            frame++;
        }
        return frame;
    }

    /** Fire on the results hands the setup's exit code back to the host. */
    static void leave(GameCanvas2 game, int exit) {
        game.handleKey(53, 0);
        int result = -1;
        for (int i = 0; i < 5 && result == -1; i++) {
            result = game.update(33);
        }
        assertEquals(exit, result);
    }

    @Test
    public void standaloneRunStoresTimeLessCoinsAndRecordsKeys() throws Exception {
        CellState cs = new CellState();
        cs.loadCell(0, 0, 0);
        cs.setCharacter(1);
        cs.setPlayer(2);
        GameCanvas2 game = setUp(cs, 1, 18);
        playToResults(game, 200, 20, null);

        int time = cs.getSavedValue1();
        int coins = cs.getSavedValue4();
        // The time counts 33 ms steps (the fall lasts longer than state 1's 1.9 s); mode 1 stores
        // it less 100 ms per coin.
        assertTrue(time + coins * 100 > 1900);
        assertEquals(0, (time + coins * 100) % 33);
        // The record stays, and the right key went into this run's key log.
        assertEquals(23331, cs.getCurValue1());
        int[] log = cs.getSavedList();
        boolean right = false;
        for (int i = 5; i < log[0]; i++) {
            right |= (log[i] & 0xFF) == 2;
        }
        assertTrue(right);
        leave(game, 18);
    }

    @Test
    public void twinReplaysTheRecordedRun() throws Exception {
        // First run, on the board: right held until the wall, no record so no twin.
        CellState first = new CellState();
        first.setCharacter(0);
        GameCanvas2 game = setUp(first, 2, 16);
        playToResults(game, 150, 90, null);
        assertEquals(0, first.getSavedValue1() % 33);
        leave(game, 16);

        // Second run with that run as the record: the player keeps still, the twin drifts right.
        CellState second = new CellState();
        second.loadCell(0, 0, 0);
        second.setCurrentList(first.getSavedList());
        second.setCurValue1(first.getSavedValue1());
        second.setCharacter(2);
        game = setUp(second, 2, 16);
        int[] twinMaxX = new int[1];
        playToResults(game, 0, 0, twinMaxX);
        assertTrue("twin max x " + twinMaxX[0], twinMaxX[0] >= 200);
    }
}
