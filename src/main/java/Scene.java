import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameMidlet.createStage returns a MenuPanel as the default Scene; subclasses may return another.
 */
public interface Scene {

    public void addItem(int categoryId, int packProgress, int item);

    public void moveItem(int pageCount, int selectedIndex);

    public void clear();

    public void resize(int maxProgress, int categoryId);

    public void addLabel(String text, Image image, int maxProgress);

    public void addButton(int price, int maxProgress, String title, Image[] images, int maxEnergy);

    public void paintAt(Graphics g, int offsetX, int offsetY);

    public void paint(Graphics g);

    public int[] getRow(int folderIndex);

    public void setCell(int packProgress, int item);

}
