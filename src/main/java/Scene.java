/*
 * Declares a screen built from a title and buttons, each button with images and an action, plus
 * key shortcuts, layout for a given size, painting in place or at an offset, and a per-tick update
 * that returns an int array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface Scene {

    public void setup(int layoutType, int itemCount, int align);

    public void setShortcut(int key, int slot);

    public void clear();

    public void updateLayout(int width, int height);

    public void setTitle(String text, Image image, int align);

    public void addButton(int index, int type, String label, Image[] images, int action);

    public void paintAt(Graphics g, int x, int y);

    public void paint(Graphics g);

    public int[] update(int tick);

    public void keyPressed(int keyCode, int keyEvent);

}
