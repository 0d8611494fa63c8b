import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameMidlet.createStage returns a MenuPanel as the default Scene; subclasses may return another.
 */
public interface Scene {

    public void addItem(int layoutType, int itemCount, int align);

    public void moveItem(int key, int slot);

    public void clear();

    public void resize(int width, int height);

    public void addLabel(String text, Image image, int align);

    public void addButton(int index, int type, String label, Image[] images, int action);

    public void paintAt(Graphics g, int x, int y);

    public void paint(Graphics g);

    public int[] update(int tick);

    public void keyPressed(int keyCode, int keyEvent);

}
