/**
 * The default record and ghost run of every level, read from the mini-game screens' static
 * tables. The mode picks the table (0 GameCanvas2, 1 GameLevel, 2 PlayScreen, 3 GameLevelScene,
 * 4 MazeScreen, 5 MenuScreen), each shaped [1][5][3][]; the world and stage pick the row
 * [length, time ms, character, player, pickups, (tick<<8|keys)...]. lookupValueN gives row[N]
 * and lookupList a copy of the row; both give -1 / null for a cell outside the tables.
 */
public class CellLookup {

    private static int[][][][][] tables;

    private static int[] row(int mode, int world, int stage) {
        if (tables == null) {
            tables = new int[][][][][] {
                    GameCanvas2.levelTable(),
                    GameLevel.getLevelData(),
                    PlayScreen.buildLevelData(),
                    GameLevelScene.getLevelData(),
                    MazeScreen.buildLevelData(),
                    MenuScreen.getLevelData()
            };
        }
        if (mode < 0 || mode >= tables.length || world < 0 || world >= tables[mode][0].length || stage < 0
                || stage >= tables[mode][0][world].length) {
            return null;
        }
        return tables[mode][0][world][stage];
    }

    private static int value(int mode, int world, int stage, int n) {
        int[] r = row(mode, world, stage);
        return (r == null) ? -1 : r[n];
    }

    public static int lookupValue1(int mode, int world, int stage) {
        return value(mode, world, stage, 1);
    }

    public static int lookupValue2(int mode, int world, int stage) {
        return value(mode, world, stage, 2);
    }

    public static int lookupValue3(int mode, int world, int stage) {
        return value(mode, world, stage, 3);
    }

    public static int lookupValue4(int mode, int world, int stage) {
        return value(mode, world, stage, 4);
    }

    /** A copy, so that a CellState may write its values into slots 1 to 4. */
    public static int[] lookupList(int mode, int world, int stage) {
        int[] r = row(mode, world, stage);
        if (r == null) {
            return null;
        }
        int[] copy = new int[r.length];
        System.arraycopy(r, 0, copy, 0, r.length);
        return copy;
    }
}
