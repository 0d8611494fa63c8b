import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives mini-game 3 (the swim race) through the host's protocol on level 1: setup, loading,
 * intro, countdown, play with scripted fire presses, results and the exit code, and checks
 * the run record the screen leaves in the CellState.
 */
public class GameLevelSceneTest {

    private static Font2 font;

    /** What the screen wrote in its last frames. */
    private static StringBuffer drawn = new StringBuffer();

    @BeforeClass
    public static void startDevice() throws Exception {
        // The device, GameCanvas with the soft keys registered, and a font that notes its text.
        Emulator.startEngine();
        font = new Font2(null, null, Font.getDefaultFont(), 0, 0) {
            public void drawString(Graphics g, String s, int x, int y, int anchor) {
                drawn.append(s).append('\n');
                super.drawString(g, s, x, y, anchor);
            }
        };
    }

    /** The result panel once all its lines are up: it shows the level's record, whatever the run. */
    private static void assertPanelShowsTheRecord(GameLevelScene s, CellState cs) {
        for (int i = 0; i < 50; i++) {
            drawn.setLength(0);
            assertEquals(-1, Emulator.frame(s));
        }
        assertTrue(drawn.toString(), drawn.toString().indexOf("纪录 " + Camera2.formatTime(CellLookup.lookupValue1(3, 1, 0))) >= 0);
    }

    /**
     * Sets up level 1 as the host does (zoom 1 from the mini-game menu, 2 from the board; exit
     * code 18) and plays to the countdown's end.
     */
    private static GameLevelScene startLevel(CellState cs, int zoom) {
        GameLevelScene s = new GameLevelScene(font, font, font);
        Emulator.setUp(s, cs, zoom, 1, 18);
        s.loadStep(2);
        assertEquals(100, s.getStatus());
        s.loadStep(1);
        assertTrue(s.getStatus() != 100);
        Emulator.frame(s);
        assertEquals(100, s.getState());
        s.handleKey(53, 3); // the intro's soft key
        Emulator.frame(s);
        assertTrue(s.getState() != 100);
        if (s.getState() == 0) {
            s.handleKey(53, 0); // fire skips the camera intro
            Emulator.frame(s);
            s.handleKey(53, 1);
        }
        for (int i = 0; i < 300 && s.getState() != 2; i++) {
            Emulator.frame(s);
        }
        assertEquals(2, s.getState());
        return s;
    }

    /**
     * Plays until the results; fire is tapped every period ticks (0 = never). Returns the play
     * time in ms (33 per tick in state 2).
     */
    private static int play(GameLevelScene s, int period) {
        int ticks = 0;
        for (int i = 0; i < 3000 && s.getState() != 101; i++) {
            if (s.getState() == 2) {
                if (period > 0 && ticks % period == period / 2) {
                    s.handleKey(53, ((ticks / period) % 2 == 0) ? 0 : 1);
                }
                ticks++;
            }
            assertEquals(-1, Emulator.frame(s));
        }
        assertEquals(101, s.getState());
        return ticks * 33;
    }

    private static CellState record() {
        CellState cs = new CellState();
        assertTrue(cs.load(3, 1, 0)); // level 1's default record and ghost run
        cs.setCharacter(2);
        cs.setPlayer(1);
        return cs;
    }

    @Test
    public void winStoresTheTimeAndRecordsTheRun() {
        CellState cs = record();
        GameLevelScene s = startLevel(cs, 1);
        int time = play(s, 16);
        // from the menu, 100 ms off a pickup
        assertEquals(time - cs.getSavedValue4() * 100, cs.getSavedValue1());
        assertTrue(cs.getSavedValue4() >= 0);
        assertNotNull(cs.getSavedList());
        assertTrue(cs.getSavedList()[0] > 5); // the key log of this run
        // The record stays: the ghost replayed it, nothing overwrote it.
        assertEquals(CellLookup.lookupValue1(3, 1, 0), cs.getCurValue1());
        assertPanelShowsTheRecord(s, cs);
        s.handleKey(50, 3); // the results' soft key returns the exit code
        assertEquals(18, Emulator.frame(s));
    }

    @Test
    public void caughtByTheChaserStoresMinusOne() {
        CellState cs = record();
        GameLevelScene s = startLevel(cs, 2);
        play(s, 0);
        assertEquals(-1, cs.getSavedValue1());
        assertPanelShowsTheRecord(s, cs);
        s.handleKey(53, 0);
        assertEquals(18, Emulator.frame(s));
    }

    /** Sets a private field of TileLayer, the grid a Trigger is. */
    private static void setGrid(Trigger t, String name, Object value) throws Exception {
        Field f = TileLayer.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(t, value);
    }

    @Test
    public void aCoarseTriggerGridIsReadInItsOwnCells() throws Exception {
        GameLevelScene s = startLevel(record(), 1);
        LevelMap map = (LevelMap) Emulator.field(s, "map");
        Trigger trig = null;
        for (int i = 0; i < map.getLayers().length; i++) {
            if (map.getLayers()[i].getType() == 7) {
                trig = map.getLayers()[i].getTrigger();
            }
        }
        // Level 1's 80 x 16 map with a trigger grid of 40 x 8 cells, 2 map units each: one slow
        // zone in cell (row 6, column 30), that is map rows 12-13, columns 60-61.
        Tile zone = null;
        for (int i = 0; zone == null; i++) {
            zone = trig.getTiles()[i];
        }
        Tile[] coarse = new Tile[40 * 8];
        coarse[6 * 40 + 30] = zone;
        setGrid(trig, "width", 40);
        setGrid(trig, "height", 8);
        setGrid(trig, "tiles", coarse);

        // The ball in the zone, in the lower right region (world y counts up from the map's
        // bottom row).
        BallState ball = (BallState) Emulator.field(s, "player");
        ball.setX(MathUtil.toFixed(61));
        ball.setY(MathUtil.toFixed(16 - 13));
        Method resolve = GameLevelScene.class.getDeclaredMethod("resolveCollision", new Class[0]);
        resolve.setAccessible(true);
        resolve.invoke(s, new Object[0]);
        assertTrue(((Boolean) Emulator.field(s, "inTriggerZone")).booleanValue());

        // Two cells to the left the ball is out of it.
        ball.setX(MathUtil.toFixed(57));
        resolve.invoke(s, new Object[0]);
        assertFalse(((Boolean) Emulator.field(s, "inTriggerZone")).booleanValue());
    }
}
