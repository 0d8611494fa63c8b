/*
 * Declares what a game view offers: attaching a CellState, scrolling and zoom, step-wise loading
 * with status queries, bounds, key handling, activation, player position, and a per-frame update
 * with its main and ghost paint passes.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A view over a CellState. Painting draws only through the Graphics handed to paintView and
 * paintGhost.
 */
public interface GameView {

    public void setCellState(CellState state);

    public CellState getCellState();

    public void scrollTo(int scrollX, int scrollY);

    public void setZoom(int zoom);

    public void unload();

    public int getState();

    public int getLoadStatus();

    public void loadStep(int id);

    public void setup(int level, int exit);

    public void clearSelection();

    public void setBounds(int x, int y, int width, int height);

    public void paintView(Graphics g);

    public int update(int dt);

    public void handleKey(int key, int type);

    public void updateAnimation();

    public void setActive(boolean active);

    public void setPlayerX(int x);

    public void setPlayerY(int y);

    public void paintGhost(Graphics g);

    public void resume();

    public int getFrameDelay();

    public int getStatus();

}
