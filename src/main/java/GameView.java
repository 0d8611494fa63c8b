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

    public void selectIndex(int index);

    public void moveBy(int cursorX, int cursorY);

    public void clearSelection();

    public void drawRegion(int startX, int startY, int endX, int endY);

    public void paintView(Graphics g);

    public int getTileAt(int index);

    public void setTile(int index, int tile);

    public void updateAnimation();

    public void setActive(boolean active);

    public void setSpeed(int speed);

    public void setMode(int mode);

    public void paintOverlayView(Graphics g);

    public int update(int dt);

    public void resume();

    public int getFrameDelay();

    public int getStatus();

    public void setBounds(int x, int y, int width, int height);

}
