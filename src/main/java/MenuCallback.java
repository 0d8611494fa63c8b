import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What the menu engine (the host MIDlet, MainCanvas) calls on the game: the per-state update,
 * paint and key calls, the scene changes and cleanups, the menu commands, and the callbacks
 * through which it builds each MenuPanel (dimension, title, items, style, layout, texts).
 * GameController implements it.
 */
public interface MenuCallback {

    public void resetState();

    public void onStart();

    public void createIntroText();

    public void requestRedraw();

    public int update(int state, int millis);

    public void paintState(int state, Graphics g);

    public void onSceneChange(int screenId, int mode, MenuPanel menu);

    public void onKeyPressed(int state, int keyEvent, int keyState);

    public boolean hasFeature(int feature);

    public void paintFrame(int state, Graphics g, MenuPanel menu);

    public void onCommand(int id, int command);

    public String getMenuText(int id, int cmd, int itemIndex);

    public void setupMenuItems(int id, MenuPanel menu, int event);

    public boolean isCommandVisible(int cmd);

    public boolean isActive(int first, int second);

    public int getItemCost(int item);

    public void handleAction(int action, int arg);

    public void onCleanup(int state, int arg);

    public int getDelay(int state);

    public int getPriority(int state);

    public void onPause(int mode, boolean start);

    public void onEvent(int state, int id);

    public void onSlotChanged(int event, int module);

    public void requestSkip();

    public void setDimension(int nid, MenuPanel menu, int w, int h, int flags);

    public void drawTitle(int id, MenuPanel menu, String text, Sprite image, int index);

    public void drawImageText(int id, MenuPanel menu, String text, Image image, int index);

    public void setPosition(int id, MenuPanel menu, int x, int y);

    public void drawLabel(int id, MenuPanel menu, int itemIndex, int indent, String text, Sprite actor,
            Image[] atlas, int index);

    public void drawOptions(int id, MenuPanel menu, int itemIndex, String label, Sprite actor, Image[] atlas,
            String[] options, Sprite actor2, Image[] atlas2, int index);

    public void drawProgress(int id, MenuPanel menu, int itemIndex, String label, Sprite actor, Image[] atlas,
            int p, int p2, int index);

    public void setItemState(int id, MenuPanel menu, int state);

    public void layoutPanel(int id, MenuPanel menu);

    public boolean isSelectable(int itemID);

    public void drawHud(Graphics g, int progress);

    public int getMenuWidth(int state, int itemEncoded, int itemState);

    public int getMenuHeight(int state, int itemEncoded, int itemState);

    public void paintCell(int flags, int x, int y, int width, Graphics g, MenuPanel caller);

    public void paintRow(int flags, int x, int y, int height, Graphics g);

    public void onLayout(int oldWidth, int oldHeight, int newWidth, int newHeight, MenuPanel caller);

    public void onResize(int oldWidth, int oldHeight, int newWidth, int newHeight);

    public void onSelect(int flags, boolean up);

    public void onDeselect(int flags, boolean up);
}
