import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The record (best time and ghost run) of every mini-game level: mode 0..5, world 0..4, stage
 * 0..2, index (mode*5+world)*3+stage. A level starts from its default row in CellLookup; a new
 * best saved with saveLevel becomes its record, and so the ghost of the next run. The bests are
 * kept in their own record store, "levels" (a count, then per best its index and
 * CellState.writeState), apart from the host's "gamedata"; cache holds the levels in use and is
 * read back from the store when the host drops it.
 */
public class Levels {

    public static CellState[] cache;

    /** Per index, whether cache holds a saved best (written by store) rather than a default. */
    private static boolean[] saved;

    private static final String STORE = "levels";

    private static final int COUNT = 6 * 5 * 3;

    public static int getIndex(int mode, int world, int stage) {
        return (mode * 5 + world) * 3 + stage;
    }

    public static CellState getLevel(int mode, int world, int stage) {
        if (cache == null) {
            restore();
        }
        int index = getIndex(mode, world, stage);
        if (cache[index] == null) {
            CellState state = new CellState();
            state.load(mode, world, stage);
            cache[index] = state;
        }
        return cache[index];
    }

    /** The stage whose record is the fastest of the level's three; a new best keeps it so. */
    public static int getCurrentStage(int mode, int world) {
        int stage = 0;
        int best = -1;
        for (int i = 0; i < 3; i++) {
            int time = getLevel(mode, world, i).getBest();
            if (time != -1 && (best == -1 || time < best)) {
                best = time;
                stage = i;
            }
        }
        return stage;
    }

    /**
     * The run just played in state (its saved values and list) becomes the record of its level
     * and is written at once. The run stays in state, so its time can still be read.
     */
    public static void saveLevel(CellState state) {
        if (cache == null) {
            restore();
        }
        CellState best = new CellState();
        best.load(state.getCoordA(), state.getCoordB(), state.getCoordC());
        best.setSavedValue1(state.getSavedValue1());
        best.setSavedValue2(state.getSavedValue2());
        best.setSavedValue3(state.getSavedValue3());
        best.setSavedValue4(state.getSavedValue4());
        best.setSavedList(state.getSavedList());
        best.applySaved(true);

        int index = getIndex(state.getCoordA(), state.getCoordB(), state.getCoordC());
        cache[index] = best;
        saved[index] = true;
        store();
    }

    /** Writes the saved bests. */
    public static void store() {
        if (cache == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int n = 0;
            for (int i = 0; i < COUNT; i++) {
                if (saved[i]) {
                    n++;
                }
            }
            out.writeInt(n);
            for (int i = 0; i < COUNT; i++) {
                if (saved[i]) {
                    out.writeInt(i);
                    cache[i].writeState(out);
                }
            }
            out.close();
            GameCanvas.saveRecordStoreIfAllowed(STORE, bytes.toByteArray(), 0);
        } catch (Exception ex) {
            DebugLog.log(ex.getMessage());
        }
    }

    /** Starts the cache afresh with the saved bests; every other level loads its default. */
    public static void restore() {
        cache = new CellState[COUNT];
        saved = new boolean[COUNT];
        byte[] data = GameCanvas.readRecord(STORE);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int n = in.readInt();
            for (int k = 0; k < n; k++) {
                int index = in.readInt();
                CellState state = new CellState();
                state.readBackup(in);
                cache[index] = state;
                saved[index] = true;
            }
            in.close();
        } catch (Exception ex) {
            DebugLog.log(ex.getMessage());
        }
    }
}
