import javax.microedition.lcdui.Graphics;

/**
 * A view over a CellState. Painting draws only through the Graphics handed to paintView and
 * paintOverlayView.
 */
public interface GameView {

    public void setCellState(CellState state);

    public CellState getCellState();

    public void scrollTo(int scrollX, int scrollY);

    public void setZoom(int zoom);

    public void refresh();

    public int getCellCount();

    public int getSelectedIndex();

    public void selectIndex(int id);

    public void moveBy(int level, int exit);

    public void clearSelection();

    public void drawRegion(int x, int y, int width, int height);

    public void paintView(Graphics g);

    public int getTileAt(int dt);

    public void setTile(int key, int type);

    public void updateAnimation();

    public void setActive(boolean active);

    public void setSpeed(int x);

    public void setMode(int y);

    public void paintOverlayView(Graphics g);

    public int update(int dt);

    public void resume();

    public int getFrameDelay();

    public int getStatus();

    public void setBounds(int x, int y, int width, int height);

}
