import javax.microedition.lcdui.Graphics;

/**
 * The empty game view that GameCanvas.createNewScreen makes: it draws nothing, has no cells,
 * and its frame returns -1 (still running).
 */
public class DefaultGameView extends BaseCanvas {

    public int getState() {
        return 0;
    }

    public int getLoadStatus() {
        return -1;
    }

    public void loadStep(int index) {
    }

    public void paintView(Graphics g) {
    }

    public int update(int dt) {
        return -1;
    }
}
