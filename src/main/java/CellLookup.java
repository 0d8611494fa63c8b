/**
 * The default record and ghost run of every level, read from the mini-game screens' static
 * tables. Mode a picks the table (0 GameCanvas2, 1 GameLevel, 2 PlayScreen, 3 GameLevelScene,
 * 4 MazeScreen, 5 MenuScreen), each shaped [1][5][3][]; world b and stage c pick the row
 * [length, time ms, character, player, pickups, (tick<<8|keys)...]. lookupValueN gives row[N]
 * and lookupList a copy of the row; both give -1 / null for a cell outside the tables.
 */
public class CellLookup {

    private static int[][][][][] tables;

    private static int[] row(int a, int b, int c) {
        if (tables == null) {
            tables = new int[][][][][] {
                    GameCanvas2.levelTable(),
                    GameLevel.getLevelData(),
                    PlayScreen.buildFrameTable(),
                    GameLevelScene.getLevelData(),
                    MazeScreen.buildLevelData(),
                    MenuScreen.getLevelData()
            };
        }
        if (a < 0 || a >= tables.length || b < 0 || b >= tables[a][0].length || c < 0
                || c >= tables[a][0][b].length) {
            return null;
        }
        return tables[a][0][b][c];
    }

    private static int value(int a, int b, int c, int n) {
        int[] r = row(a, b, c);
        return (r == null) ? -1 : r[n];
    }

    public static int lookupValue1(int a, int b, int c) {
        return value(a, b, c, 1);
    }

    public static int lookupValue2(int a, int b, int c) {
        return value(a, b, c, 2);
    }

    public static int lookupValue3(int a, int b, int c) {
        return value(a, b, c, 3);
    }

    public static int lookupValue4(int a, int b, int c) {
        return value(a, b, c, 4);
    }

    /** A copy, so that a CellState may write its values into slots 1 to 4. */
    public static int[] lookupList(int a, int b, int c) {
        int[] r = row(a, b, c);
        if (r == null) {
            return null;
        }
        int[] copy = new int[r.length];
        System.arraycopy(r, 0, copy, 0, r.length);
        return copy;
    }
}
