/**
 * GameController's debug counters of finished mini-game runs: per mode the runs, the completed
 * runs (result not -1) and the best result, printed by dump().
 */
public class Stats {

    /**
     * Size of every per-mode array; record ignores any mode outside 0 to MODES - 1, so a new mode
     * needs this raised.
     */
    private static final int MODES = 6;

    private static int[] runs = new int[MODES];

    private static int[] completed = new int[MODES];

    /**
     * Lowest completed result per mode, with -1 meaning none yet, so record takes the first
     * completed result whatever its value.
     */
    private static int[] best = new int[MODES];

    private static int[] lastWorld = new int[MODES];

    private static int[] lastStage = new int[MODES];

    static {
        // Runs at class load so best and the last world and stage start at -1 rather than Java's
        // default 0.
        reset();
    }

    public static void record(int mode, int world, int stage, int result) {
        if (mode < 0 || mode >= MODES) {
            return;
        }
        runs[mode]++;
        lastWorld[mode] = world;
        lastStage[mode] = stage;
        // A result of -1 counts only as a run: results 40, then -1, then 25 give runs 3, completed
        // 2, best 25.
        if (result != -1) {
            completed[mode]++;
            if (best[mode] == -1 || result < best[mode]) {
                best[mode] = result;
            }
        }
    }

    public static void reset() {
        for (int i = 0; i < MODES; i++) {
            runs[i] = 0;
            completed[i] = 0;
            best[i] = -1;
            lastWorld[i] = -1;
            lastStage[i] = -1;
        }
    }

    /**
     * One line per mode, such as "mode 0: runs 3, completed 2, best 25, last 1/4".
     */
    public static String dump() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < MODES; i++) {
            sb.append("mode ").append(i).append(": runs ").append(runs[i]).append(", completed ")
                    .append(completed[i]).append(", best ").append(best[i]).append(", last ")
                    .append(lastWorld[i]).append('/').append(lastStage[i]).append('\n');
        }
        return sb.toString();
    }

}
