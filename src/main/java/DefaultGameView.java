import javax.microedition.lcdui.Graphics;

/**
 * The empty game view that GameCanvas.createNewScreen makes: it draws nothing, has no cells,
 * and its frame returns -1 (still running).
 */
public class DefaultGameView extends BaseCanvas {

    public int getCellCount() {
        return 0;
    }

    public int getSelectedIndex() {
        return -1;
    }

    public void selectIndex(int index) {
    }

    public void paintView(Graphics g) {
    }

    public int getTileAt(int dt) {
        return -1;
    }
}
