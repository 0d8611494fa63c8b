import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tournament played through MainCanvas as a player would: main menu item 3, the
 * level select, the player slots, the board's human and CPU turns with a real mini-game (the
 * sky-drop, tile 65585), leaving and continuing the saved board, and a won level unlocking the
 * next one, also after a restart. The licence is set here only, after the trial message.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TournamentTest {

    static File home = new File("target/home-tournament");

    /** The sky-drop's tile: code 10, type bit 1. */
    static final int SKY_DROP = 65585;

    @BeforeClass
    public static void start() {
        Phone.start(home);
    }

    @Test
    public void a_playsHumanAndCpuTurnsThenContinuesTheSavedBoard() throws Exception {
        Phone.choose(3);
        assertTrue("unlicensed item 3 shows the trial message", MenuPanel.trialShown);
        assertEquals(0, Phone.state());
        Phone.press(Phone.FIRE);
        assertFalse(MenuPanel.trialShown);
        MenuPanel.isLicensed = true;

        Phone.choose(3);
        assertTrue(Phone.waitFor(21, 2000));
        Phone.choose(0);
        assertTrue(Phone.waitFor(20, 2000));
        assertEquals(0, Phone.game().menu.getFocusedIndex());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(16, 2000));
        // the default slots: player 1 human, player 2 a CPU
        assertEquals(1, Phone.game().menu.getItemValue(0));
        assertTrue(Phone.game().menu.getItemValue(1) >= 5);
        Phone.choose(4);
        LevelScreen board = board();
        assertEquals(0, board.getLevel());
        assertEquals(2, board.nodes.length);
        assertEquals(1, board.nodes[1][2]);

        // human: the cursor moves with the keys onto a sky-drop tile, fire picks it
        untilCursor(board);
        int y = get(board, "cursorY");
        Phone.press(y < 4 ? Phone.DOWN : Phone.UP); // the cursor stops at the board's edges
        assertTrue(get(board, "cursorY") != y);
        int[] row = ((int[][]) Emulator.field(board, "tiles"))[get(board, "cursorY")];
        for (int i = 0; i < 8 && row[get(board, "cursorX")] != SKY_DROP; i++) {
            Phone.press(indexOf(row, SKY_DROP) < get(board, "cursorX") ? Phone.LEFT : Phone.RIGHT);
        }
        assertEquals(SKY_DROP, row[get(board, "cursorX")]);
        CellState cell = board.currentState();
        assertEquals(-1, cell.getCurValue1());
        Phone.press(Phone.FIRE);
        int time = playSkyDrop(board);
        // the board resumes with the run: the empty cell and its type go to player 1
        until(board, 12, 0, 10000);
        assertEquals(time, cell.getCurValue1());
        assertEquals(1, cell.getCurValue3());
        assertEquals(1, board.nodes[0][3]);

        // CPU: walks to a cell and takes it with a stored run
        until(board, 4, 1, 10000);
        until(board, 2, 0, 30000);
        assertTrue(board.nodes[1][3] != 0);
        int[][] owners = owners(board);
        int[] coins = {board.nodes[0][4], board.nodes[1][4]};

        // leave from the pause menu, continue from the tournament menu: the same cells and coins
        leave(board);
        Phone.choose(3);
        assertTrue(Phone.waitFor(21, 2000));
        assertTrue(Phone.game().controller.hasFeature(54));
        Phone.choose(1);
        LevelScreen again = board();
        assertNotSame(board, again);
        until(again, 2, 0, 5000);
        assertEquals(1, again.nodes[0][3]);
        assertEquals(board.nodes[1][3], again.nodes[1][3]);
        assertEquals(coins[0], again.nodes[0][4]);
        assertEquals(coins[1], again.nodes[1][4]);
        int[][] restored = owners(again);
        for (int i = 0; i < owners.length; i++) {
            assertEquals("cell " + i, owners[i][0], restored[i][0]);
            assertEquals("cell " + i, owners[i][1], restored[i][1]);
        }
        leave(again);
    }

    @Test
    public void b_aWonLevelUnlocksTheNextOneAlsoAfterARestart() throws Exception {
        // a board where player 1 holds three tile types, saved through the board's own turns
        LevelScreen setUp = new LevelScreen(null, null, new Font2(null, null, Font.getDefaultFont(), 0, 0), null);
        setUp.setBounds(0, 0, 240, 320);
        setUp.startLevel(0, new int[][] {{1, 0, 0, 0, 0, 0}, {2, 1, 1, 0, 0, 0}}, 16);
        setUp.clearSelection();
        setUp.loadStep(2);
        int[] types = {65583, 65584, 65586};
        int[] codes = {11, 13, 15};
        for (int t = 0; t < types.length; t++) {
            step(setUp, 3, true);
            moveTo(setUp, types[t], false);
            key(setUp, 53);
            assertEquals(codes[t], step(setUp, -1, false)); // the tile's mini-game
            setUp.currentState().setSavedValue1(33); // the run: one step, no coins
            step(setUp, 12, false);
        }
        step(setUp, 2, false);
        assertEquals(4 | 8 | 16, setUp.nodes[0][3]);

        // continue it from the menu; player 1 takes a sky-drop tile and with it the fourth type
        assertTrue(Phone.game().controller.hasFeature(54));
        Phone.choose(3);
        assertTrue(Phone.waitFor(21, 2000));
        Phone.choose(1);
        LevelScreen board = board();
        untilCursor(board);
        assertEquals(4 | 8 | 16, board.nodes[0][3]);
        moveTo(board, SKY_DROP, true);
        Phone.press(Phone.FIRE);
        playSkyDrop(board);
        until(board, 9, 0, 10000);
        assertFalse("a won board cannot be continued", Phone.game().controller.hasFeature(54));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(MainCanvas.LEVELS, 3000));
        assertEquals(2, GameController.getMaxLevel());
        assertEquals(1, Phone.game().menu.getFocusedIndex());
        assertEquals("2", Phone.restart(home, "maxLevel"));
        Phone.press(Phone.FIRE);
        assertTrue("level 2 opens the player slots", Phone.waitFor(16, 2000));
    }

    /** Steps the set-up board until mode (player 1's turn), firing in the banners; the result. */
    static int step(LevelScreen board, int mode, boolean fire) {
        for (int i = 0; i < 5000; i++) {
            if (board.getMode() == mode && board.currentNode == 0) {
                return -1;
            }
            if (fire && board.currentNode == 0 && board.getMode() != 3 && board.getMode() != 99) {
                board.handleKey(53, 0);
                board.handleKey(53, 1);
            }
            int result = board.update(33);
            if (result != -1) {
                return result;
            }
        }
        throw new AssertionError("mode " + board.getMode());
    }

    /**
     * Moves player 1's cursor with the keys to an empty cell of type (rows 1-6 have no gaps; the
     * cursor stops at the board's edges).
     */
    static void moveTo(LevelScreen board, int type, boolean live) throws Exception {
        int[][] tiles = (int[][]) Emulator.field(board, "tiles");
        int tx = 0;
        int ty = 1;
        while (tiles[ty][tx] != type || board.stateAt(tx, ty).getCurValue1() != -1) {
            tx = (tx + 1) % 8;
            ty += tx == 0 ? 1 : 0;
        }
        for (int i = 0; i < 20 && get(board, "cursorY") != ty; i++) {
            boolean down = get(board, "cursorY") < ty;
            key(board, down ? live ? Phone.DOWN : 56 : live ? Phone.UP : 50);
        }
        for (int i = 0; i < 20 && get(board, "cursorX") != tx; i++) {
            key(board, get(board, "cursorX") < tx ? live ? Phone.RIGHT : 54 : live ? Phone.LEFT : 52);
        }
        assertEquals(type, tiles[get(board, "cursorY")][get(board, "cursorX")]);
    }

    /** A key pressed on the phone (negative codes) or handed to the set-up board directly. */
    static void key(LevelScreen board, int key) {
        if (key < 0) {
            Phone.press(key);
            return;
        }
        board.handleKey(key, 0);
        board.handleKey(key, 1);
        assertEquals(-1, board.update(33));
    }

    /** Player 1 leaves the board through the pause menu to the main menu. */
    static void leave(LevelScreen board) {
        untilCursor(board);
        Phone.pauseGame();
        Phone.choose(5);
        assertTrue(Phone.waitFor(0, 2000));
    }

    /** Waits for the board after the loading bar. */
    static LevelScreen board() {
        assertTrue(Phone.waitFor(MainCanvas.LOADING, 3000));
        assertTrue(Phone.waitFor(MainCanvas.IN_GAME, 20000));
        assertTrue(GameController.currentScreen instanceof LevelScreen);
        return (LevelScreen) GameController.currentScreen;
    }

    /** Fires through the turn banner and dialog until player 1's cursor is up (mode 3). */
    static void untilCursor(LevelScreen board) {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && !(board.getMode() == 3 && board.currentNode == 0); ) {
            int mode = board.getMode();
            if (board.currentNode == 0 && (mode == 2 || mode == 14 || mode == 15)) {
                Phone.press(Phone.FIRE);
            } else {
                Emulator.pause(100);
            }
        }
        assertEquals(3, board.getMode());
    }

    /** Waits until node plays mode on the board. */
    static void until(LevelScreen board, int mode, int node, int ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end
                && !(board.getMode() == mode && board.currentNode == node); ) {
            Emulator.pause(20);
        }
        assertEquals(mode, board.getMode());
        assertEquals(node, board.currentNode);
    }

    /**
     * The picked tile's mini-game, the sky-drop: loading, intro (fire), the fall to its results,
     * fire back to the board. Returns the time it stored.
     */
    static int playSkyDrop(LevelScreen board) {
        assertTrue(Phone.waitFor(MainCanvas.LOADING, 5000));
        assertTrue(GameController.currentScreen instanceof GameCanvas2);
        // the loading screen names the tile's game, as it is loaded from the board
        assertEquals(MainCanvas.IN_GAME, GameController.lastMode);
        GameCanvas2 game = (GameCanvas2) GameController.currentScreen;
        assertTrue(Phone.waitFor(MainCanvas.IN_GAME, 20000));
        Emulator.pause(300);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 600 && game.getStatus() != 101; i++) {
            Emulator.pause(50);
        }
        assertEquals(101, game.getStatus());
        int time = game.getCellState().getSavedValue1();
        assertTrue(time > 0);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(MainCanvas.LOADING, 3000));
        assertTrue(Phone.waitFor(MainCanvas.IN_GAME, 20000));
        assertTrue(GameController.currentScreen == board);
        return time;
    }

    /** Each cell's owner and time, row by row. */
    static int[][] owners(LevelScreen board) throws Exception {
        int[][] tiles = (int[][]) Emulator.field(board, "tiles");
        int[][] r = new int[tiles.length * tiles[0].length][];
        for (int i = 0; i < r.length; i++) {
            CellState c = board.stateAt(i % tiles[0].length, i / tiles[0].length);
            r[i] = new int[] {c.getCurValue3(), c.getCurValue1()};
        }
        return r;
    }

    static int indexOf(int[] row, int value) {
        for (int i = 0; i < row.length; i++) {
            if (row[i] == value) {
                return i;
            }
        }
        return -1;
    }

    static int get(LevelScreen board, String name) throws Exception {
        return ((Integer) Emulator.field(board, name)).intValue();
    }
}
