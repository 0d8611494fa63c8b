import javax.microedition.lcdui.Graphics;

public class ViewHelper {

    /**
     * A static final field, so MathUtil.scale(32) runs once when the class loads and the result
     * stays fixed.
     */
    protected static final int DEFAULT_TILE_SIZE = MathUtil.scale(32);

    public static void setOrigin(int originX, int originY) {

    }

    public static void setPhase(int phaseCount) {

    }

    public static void paintRegion(Graphics g, int startX, int startY, int endX, int endY) {

    }

    public static int findIndex(int startX, int startY, int endX, int endY, int width) {
        return -1;
    }

    public static boolean isValid(int index) {
        return false;
    }

    public static void setBounds(int pageIndex, int buttonCount, int rowCount, int columnCount) {

    }

    public static void applyStep(int values, int layoutCount, int layoutIndex) {

    }

    public static void setFlag(int flag) {

    }

    public static void fill(int min, int offset, int pageIndex) {

    }

}
