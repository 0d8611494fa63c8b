/*
 * Drives the level board and its records with JUnit on a headless device that device() starts
 * once. The CellLookup tables are checked row by row. A new best is saved through Levels and read
 * back after the cache is dropped, and CellState's writeState/readBackup layout is round-tripped.
 * A LevelScreen is stepped through a human turn, a CPU turn and a restore, with 33 ms updates and
 * key presses fed by the helpers and private fields read through Emulator.field. All tests share
 * the static font and Sprite.target, so device() must run before any of them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The board (LevelScreen), the level records (CellLookup, Levels) and CellState's save layout. */
public class BoardTest {

    /** Type bit of codes 10..15 (65585, 65583, 65587, 65584, 65588, 65586). */
    private static final int[] BIT = {1, 4, 32, 8, 2, 16};

    /**
     * Used as all three fonts of every LevelScreen the tests build, the restored board included;
     * set once in device().
     */
    private static Font2 font;

    /**
     * The order matters: the device first, then the Host that GameCanvas.init needs to read the
     * packs, then the soft keys, font, paint target and menu sprites the board screens use.
     */
    @BeforeClass
    public static void device() throws Exception {
        Emulator.start();
        new Emulator.Host(); // a bare MIDlet, so that GameCanvas reads the packs
        GameCanvas.init();
        int[] softKeys = {9, 50, 52};
        for (int i = 0; i < softKeys.length; i++) {
            GameCanvas.registerSoftKey(softKeys[i], 199, null, 1);
        }
        font = new Font2(null, null, Font.getDefaultFont(), 0, 0);
        Sprite.target = Image.createImage(240, 320).getGraphics();
        // 131435 is 2 << 16 | 363 and 131444 is 2 << 16 | 372, two pack-2 sprites handed to
        // MenuPanel before any board is built.
        MenuPanel.initSprites(new Sprite(AnimationData.load(131435)), new Sprite(AnimationData.load(131444)));
    }

    @Test
    public void everyLevelHasItsDefaultRecordAndGhost() {
        // Walks all 6 x 5 x 3 = 90 keys (a, b, stage); each row starts with its own length, and
        // fields 1..4 must match the single-value lookups.
        for (int a = 0; a < 6; a++) {
            for (int b = 0; b < 5; b++) {
                for (int c = 0; c < 3; c++) {
                    int[] row = CellLookup.lookupList(a, b, c);
                    assertEquals(row.length, row[0]);
                    // Field 1 is positive, field 2 lies in 0..3 and field 3 in 1..4 for every
                    // shipped row.
                    assertTrue(row[1] > 0 && row[2] >= 0 && row[2] <= 3 && row[3] >= 1 && row[3] <= 4);
                    assertEquals(row[1], CellLookup.lookupValue1(a, b, c));
                    assertEquals(row[2], CellLookup.lookupValue2(a, b, c));
                    assertEquals(row[3], CellLookup.lookupValue3(a, b, c));
                    assertEquals(row[4], CellLookup.lookupValue4(a, b, c));
                }
            }
        }
        // a CellState writes its values into the list it got; the table keeps its own
        CellLookup.lookupList(0, 0, 0)[1] = 7;
        // After index 1 of a returned row is set to 7, lookupValue1 and a fresh lookupList still
        // agree, so callers get rows they may write into.
        assertEquals(CellLookup.lookupValue1(0, 0, 0), CellLookup.lookupList(0, 0, 0)[1]);
        // Keys out of range: a = 6 gives -1 from a value lookup, b = 5 gives null from the list
        // lookup.
        assertEquals(-1, CellLookup.lookupValue1(6, 0, 0));
        assertNull(CellLookup.lookupList(0, 5, 0));
    }

    @Test
    public void aNewBestIsTheRecordAndGhostOfTheNextRunAfterARestart() {
        // The stage Levels serves now for level (2, 1); the same stage must come back after the
        // cache is dropped.
        int stage = Levels.getCurrentStage(2, 1);
        CellState run = Levels.getLevel(2, 1, stage);
        int record = run.getBest();
        run.allocateSavedList();
        // The read-back at the end fixes the list layout: index 0 is the length 6, 1 the time, 2
        // the character, 3 the player, 4 value 4 and 5 a packed word (3 << 8 | 0x10 = 784).
        run.getSavedList()[0] = 6;
        run.getSavedList()[5] = 3 << 8 | 0x10;
        // 500 below the stored record, so this run is a new best.
        run.setSavedValue1(record - 500);
        run.setCharacter(3);
        run.setPlayer(1);
        run.setSavedValue4(2);
        // the host's case 18
        assertTrue(Levels.getLevel(2, 1, stage).getBest() > run.getRunTime());
        Levels.saveLevel(run);
        // After saveLevel the run reports the saved time as its run time.
        assertEquals(record - 500, run.getRunTime());

        Levels.cache = null; // dropped, as after a restart: read back from the store
        assertEquals(stage, Levels.getCurrentStage(2, 1));
        CellState next = Levels.getLevel(2, 1, stage);
        assertEquals(record - 500, next.getBest());
        assertEquals(3, next.getCurValue2());
        assertEquals(2, next.getCurValue4());
        // The whole saved list comes back as the next run's current list, in the order it was
        // written.
        assertArrayEquals(new int[] {6, record - 500, 3, 1, 2, 3 << 8 | 0x10}, next.getCurrentList());
        // Only the saved stage changes: the next stage, (stage + 1) % 3, still serves the table's
        // default best.
        assertEquals(CellLookup.lookupValue1(2, 1, (stage + 1) % 3),
                Levels.getLevel(2, 1, (stage + 1) % 3).getBest());
    }

    @Test
    public void writeStateIsReadBackByReadBackup() throws Exception {
        // Three records back to back, the middle one from a CellState that never loaded a cell,
        // show that each readBackup stops exactly where its writeState ended.
        CellState a = new CellState();
        a.loadCell(4, 2, 1);
        a.setSavedValue1(1234);
        a.setSavedList(new int[] {6, 0, 0, 0, 0, 99});
        CellState b = new CellState();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        a.writeState(out);
        b.writeState(out);
        a.writeState(out);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        CellState a2 = new CellState();
        CellState b2 = new CellState();
        CellState a3 = new CellState();
        a2.readBackup(in);
        b2.readBackup(in);
        a3.readBackup(in);
        // Nothing left over: the three reads took exactly what the three writes produced.
        assertEquals(0, in.available());
        assertEquals(1234, a3.getSavedValue1());
        assertEquals(a.getCurValue1(), a3.getCurValue1());
        // loadCell's third argument is kept as coordinate C.
        assertEquals(1, a3.getCoordC());
        assertArrayEquals(a.getSavedList(), a3.getSavedList());
        assertArrayEquals(a.getCurrentList(), a3.getCurrentList());
        // A state with no cell writes a record that reads back with no list and a best of -1.
        assertNull(b2.getCurrentList());
        assertEquals(-1, b2.getBest());
    }

    @Test
    public void aHumanTurnLaunchesAMiniGameAndACpuTurnTakesACell() throws Exception {
        // Two nodes, the first playing the human turn and the second the CPU turn; fields 3 and 4
        // start at 0 and gather type bits and coins as the test runs.
        int[][] nodes = {{1, 0, 0, 0, 0, 0}, {2, 1, 1, 0, 0, 0}};
        LevelScreen board = toFirstPick(nodes);
        fire(board);
        // Firing on the cell moves the board to mode 13, from which an update returns the
        // mini-game's code.
        assertEquals(13, board.getMode());
        // Up to 100 frames until update returns anything but -1; the code is 10 plus the cell's
        // coordinate A, so code - 10 indexes BIT.
        int code = step(board, 100);
        assertEquals(10 + board.currentState().getCoordA(), code);
        assertTrue(code >= 10 && code <= 15);
        // the host drops the board's sprites for the mini-game; back on the board, they load again
        GameManager.getInstance().unload();
        board.loadStep(2);
        assertTrue(Preloader.remaining > 0);

        // the mini-game's run on an empty cell takes it; coins come with it
        CellState cell = board.currentState();
        // Value 3 holds the taking player: 1 for node 0 here, 2 for node 1 in the CPU step.
        assertEquals(1, cell.getSavedValue3());
        // The mini-game's result as the board will read it: a time of 999999 and 10 coins.
        cell.setSavedValue1(999999);
        cell.setSavedValue4(10);
        int marker = marker(board);
        stepUntil(board, 10);
        assertEquals(999999, cell.getCurValue1());
        assertEquals(1, cell.getCurValue3());
        // nodes[0][4] gets the 10 coins plus 20 when the cell carried a marker, so 10 or 30.
        assertEquals(10 + (marker > 0 ? 20 : 0), nodes[0][4]);
        // The cell's type bit joins the player's owned-type mask; code 12, say, sets BIT[2] = 32.
        assertEquals(BIT[code - 10], nodes[0][3]);

        // CPU: walks to a cell and copies a stored run from the level tables
        stepUntil(board, 2);
        // Mode 2 with currentNode 1 means the CPU's turn has begun.
        assertEquals(1, board.currentNode);
        stepUntil(board, 5);
        // The marker of the CPU's cell, read in mode 5 before the take, decides the 20-coin bonus
        // checked below.
        int cpuMarker = marker(board);
        stepUntil(board, 10);
        CellState taken = board.currentState();
        assertEquals(2, taken.getCurValue3());
        if (taken != cell) { // an empty cell: stage 0 of its level
            int[] row = CellLookup.lookupList(taken.getCoordA(), taken.getCoordB(), 0);
            assertEquals(row[1], taken.getCurValue1());
            assertEquals(row[0], taken.getCurrentList()[0]);
            // CPU coins are the row's field 4 plus the same 20 when there was a marker.
            assertEquals(row[4] + (cpuMarker > 0 ? 20 : 0), nodes[1][4]);
        } else { // the human's cell: a faster run of stage 1 or 2
            assertTrue(taken.getCurValue1() < 999999);
        }
        // Only the taken type's bit is checked, masked out, since node 1 may hold other bits.
        assertEquals(BIT[taken.getCoordA()], nodes[1][3] & BIT[taken.getCoordA()]);

        // the end of the turn writes "BGD"; continuing restores the board
        stepUntil(board, 2);
        // A fresh board built from what the turn's end saved; loadState, loadStep and one update
        // bring it to that turn.
        LevelScreen again = new LevelScreen(font, font, font, null);
        again.setBounds(0, 0, 240, 320);
        again.loadState();
        again.loadStep(2);
        step(again, 1);
        assertEquals(0, again.getLevel());
        assertEquals(nodes[1][4], again.nodes[1][4]);
        // The CPU's cell, at the old board's cursor, is still owned by player 2 after the restore.
        assertEquals(2, again.stateAt(field(board, "cursorX"), field(board, "cursorY")).getCurValue3());
        assertEquals(0, again.currentNode);
        assertEquals(2, again.getMode());
    }

    /** Player 2 holds three types: the first human turn warns that it needs one more to win. */
    @Test
    public void aHumanTurnWarnsOfARivalOneTypeFromWinning() throws Exception {
        // Node 1's mask 1 | 2 | 8 = 11 holds three of BIT's six bits, so the warning is shown as
        // soon as the human turn starts.
        LevelScreen board = toFirstPick(new int[][] {{1, 0, 0, 0, 0, 0}, {2, 1, 1, 1 | 2 | 8, 0, 0}});
        assertEquals("玩家 2 只差一种地块即可获胜！", Emulator.field(board, "statusText"));
    }

    /** A new board of these nodes, through the human's banner and first-turn dialog to its cursor. */
    private static LevelScreen toFirstPick(int[][] nodes) {
        LevelScreen board = new LevelScreen(font, font, font, null);
        board.setBounds(0, 0, 240, 320);
        board.startLevel(0, nodes, 16);
        board.clearSelection();
        board.loadStep(2);
        board.loadStep(1);
        // One frame must not end the screen and leaves mode 2; the two fires that follow pass both
        // screens, and mode 3 is the pick.
        assertEquals(-1, step(board, 1));
        assertEquals(2, board.getMode());
        fire(board);
        fire(board);
        assertEquals(-1, step(board, 1));
        assertEquals(3, board.getMode());
        return board;
    }

    /**
     * Stops at the first result that isn't -1 and returns it, or -1 after steps frames of 33 ms.
     */
    private static int step(LevelScreen board, int steps) {
        int result = -1;
        for (int i = 0; i < steps && result == -1; i++) {
            result = board.update(33);
        }
        return result;
    }

    /**
     * Each frame is also painted, as the host does; after 3000 frames (99000 ms of play) the final
     * assert fails instead of looping forever.
     */
    private static void stepUntil(LevelScreen board, int mode) {
        for (int i = 0; i < 3000 && board.getMode() != mode; i++) {
            assertEquals(-1, board.update(33));
            board.paintView(Sprite.target);
        }
        assertEquals(mode, board.getMode());
    }

    /**
     * A press (state 0) and release (state 1) of key 53, then one frame so the board acts on it;
     * that frame must not end the screen.
     */
    private static void fire(LevelScreen board) {
        board.handleKey(53, 0);
        board.handleKey(53, 1);
        assertEquals(-1, board.update(33));
    }

    private static int field(LevelScreen board, String name) throws Exception {
        return ((Integer) Emulator.field(board, name)).intValue();
    }

    private static int marker(LevelScreen board) throws Exception {
        // markers is indexed row first: [cursorY][cursorX].
        return ((int[][]) Emulator.field(board, "markers"))[field(board, "cursorY")][field(board, "cursorX")];
    }
}
