import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mini-game 1 (GameLevel, the jet-hop) driven through the host protocol on level 1 (index 0),
 * from setup to its results and the exit code: a win flown with the keys of the level's stored
 * run, and a crash.
 */
public class GameLevelTest {

    private static Font2 font;

    private static Graphics g;

    @BeforeClass
    public static void startDevice() throws Exception {
        font = Emulator.startEngine();
        g = Sprite.target;
    }

    private static GameLevel setUp(CellState cs, int zoom, int exit) {
        GameLevel game = new GameLevel(font, font, font);
        Emulator.setUp(game, cs, zoom, 0, exit);
        assertEquals(100, game.getStatus());
        game.loadStep(2);
        game.loadStep(3);
        game.loadStep(1);
        return game;
    }

    /**
     * Plays 33 ms frames until the results show: fire on the title, then from the first flying
     * tick the key events (tick << 8 | keys) of row, if any. Then fire returns the exit code.
     */
    private static void play(GameLevel game, int[] row, int exit) {
        int frame = 0;
        int start = -1;
        int next = 5;
        while (game.getStatus() != 101) {
            assertTrue("no results after " + frame + " frames", frame < 3000);
            if (frame == 3 || frame == 4) {
                game.handleKey(53, frame - 3);
            }
            if (start < 0 && game.getStatus() == 2) {
                start = frame;
            }
            for (; row != null && start >= 0 && next < row[0] && row[next] >> 8 <= frame - start; next++) {
                game.handleKey(53, (row[next] & 0x10) != 0 ? 0 : 1);
            }
            assertEquals(-1, game.update(33));
            game.paintView(g);
            frame++;
        }
        game.handleKey(53, 1);
        game.update(33);
        game.handleKey(53, 0);
        assertEquals(exit, game.update(33));
    }

    @Test
    public void storedRunWinsAndIsRecordedAgain() throws Exception {
        CellState cs = new CellState();
        cs.loadCell(1, 0, 0);
        cs.setCharacter(1);
        cs.setPlayer(1);
        int[] row = GameLevel.getLevelData()[0][0][0];
        GameLevel game = setUp(cs, 1, 18);
        play(game, row, 18);

        int time = cs.getSavedValue1();
        int coins = cs.getSavedValue4();
        // Mode 1 stores the flying time less 100 ms per coin; the flying clock counts 33 ms
        // ticks from -1 (as the stored runs' times do).
        assertTrue(coins > 0);
        assertTrue(time > 0);
        assertEquals(0, (time + coins * 100 + 1) % 33);
        assertEquals(row[1], cs.getCurValue1());
        // The keys went into this run's log tick for tick as the stored run has them.
        int[] log = cs.getSavedList();
        assertEquals(row[0], log[0]);
        for (int i = 5; i < row[0]; i++) {
            assertEquals("event " + i, row[i], log[i]);
        }
        // The ghost replayed the same run past the finish (2000 px at level index 0).
        Field ghost = BaseCanvas.class.getDeclaredField("ghost");
        ghost.setAccessible(true);
        Field player = GameLevel.class.getDeclaredField("player");
        player.setAccessible(true);
        BallState twin = (BallState) player.get(ghost.get(game));
        assertTrue(twin.getX() >> 8 > 2000);
    }

    /** Level 1 after the countdown: the player has just taken off, the blocks are at rest. */
    private static GameLevel flying() {
        CellState cs = new CellState();
        cs.setCharacter(2);
        GameLevel game = setUp(cs, 2, 16);
        for (int frame = 0; frame < 400 && game.getStatus() != 2; frame++) {
            if (frame == 3 || frame == 4) {
                game.handleKey(53, frame - 3);
            }
            game.update(33);
        }
        assertEquals(2, game.getStatus());
        return game;
    }

    @Test
    public void aRisingBlockLiftsOnlyAPlayerOverIt() throws Exception {
        GameLevel game = flying();
        int block = 0;
        int rest = game.blockData[block + 3];
        // Block 0 was stood on and sunk 20 px; the player flies low between blocks 1 and 2.
        game.blockData[block + 3] = rest + (20 << 8);
        BallState player = (BallState) Emulator.field(game, "player");
        player.setX(230 << 8);
        player.setY((rest >> 8) + 10 << 8);
        game.updateBlocks(33);
        assertEquals((rest >> 8) + 10 << 8, player.getY());
        assertTrue(game.blockData[block + 3] < rest + (20 << 8));

        // Over the block, with its bottom below the block's top, the player is put on the top.
        player.setX(game.blockData[block + 2] + (40 << 8));
        player.setY((rest >> 8) + 10 << 8);
        game.updateBlocks(33);
        assertEquals(game.blockData[block + 3] - (20 << 8), player.getY());
    }

    @Test
    public void groundContactFailsTheRun() {
        CellState cs = new CellState();
        cs.setCharacter(2);
        GameLevel game = setUp(cs, 2, 16);
        play(game, null, 16);
        assertEquals(-1, cs.getSavedValue1());
        assertEquals(0, cs.getSavedValue4());
    }
}
