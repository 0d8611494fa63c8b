/*
 * Declares the calls that pass between the menu engine and the game, typed on the
 * javax.microedition.lcdui Graphics and Image so the game does its own drawing of states, frames,
 * cells, rows and loading progress. Many calls carry a state int or a menu id, so one
 * implementation can branch per state and per menu. The interface holds no state; any order among
 * the calls is left to the engine that makes them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What the menu engine (the host MIDlet, MainCanvas) calls on the game: the per-state update,
 * paint and key calls, the scene changes and cleanups, the menu commands, and the callbacks
 * through which it builds each MenuPanel (setup, title, items, style, layout, texts).
 * GameController implements it.
 */
public interface MenuCallback {

    public void resetState();

    public void onStart();

    public void createIntroFont();

    public void requestRedraw();

    public int update(int state, int millis);

    public void paintState(int state, Graphics g);

    /**
     * Both the leaving and the entering state come with the MenuPanel, so the game can tell which
     * transition is happening.
     */
    public void onSceneChange(int oldState, int newState, MenuPanel menu);

    public void onKeyPressed(int state, int key, int type);

    public boolean hasFeature(int feature);

    public void paintFrame(int state, Graphics g, MenuPanel menu);

    public void onCommand(int state, int command);

    public String getMenuText(int id, int cmd, int itemIndex);

    public void setupMenuItems(int id, MenuPanel menu, int event);

    public boolean isCommandVisible(int cmd);

    public boolean isActive(int first, int second);

    public int getItemCost(int item);

    public void handleAction(int action, int arg);

    public void onCleanup(int state, int arg);

    public int getDelay(int state);

    public int getPriority(int state);

    public void onPause(int state, boolean start);

    public void onEvent(int state, int id);

    public void onSlotChanged(int event, int module);

    public void requestSkip();

    /**
     * Every panel-building call from here through layoutPanel takes the menu id and the MenuPanel
     * being built as its first two arguments.
     */
    public void setupMenu(int id, MenuPanel menu, int layoutType, int itemCount, int align);

    /**
     * There are two title forms: with a Sprite here, or with an Image in setMenuImageTitle; both
     * also take a text and an align.
     */
    public void setMenuTitle(int id, MenuPanel menu, String text, Sprite sprite, int align);

    public void setMenuImageTitle(int id, MenuPanel menu, String text, Image image, int align);

    public void setMenuShortcut(int id, MenuPanel menu, int key, int slot);

    public void addMenuButton(int id, MenuPanel menu, int itemIndex, int type, String text, Sprite sprite,
            Image[] images, int action);

    public void addMenuOptions(int id, MenuPanel menu, int itemIndex, String label, Sprite sprite, Image[] images,
            String[] options, Sprite optionSprite, Image[] optionImages, int action);

    public void addMenuRange(int id, MenuPanel menu, int itemIndex, String label, Sprite sprite, Image[] images,
            int value, int maxValue, int action);

    public void setMenuStyle(int id, MenuPanel menu, int style);

    public void layoutPanel(int id, MenuPanel menu);

    public boolean isSelectable(int itemID);

    public void paintLoading(Graphics g, int progress);

    public int getMenuWidth(int state, int itemEncoded, int itemState);

    public int getMenuHeight(int state, int itemEncoded, int itemState);

    public void paintCell(int flags, int x, int y, int width, Graphics g, MenuPanel caller);

    public void paintRow(int flags, int x, int y, int height, Graphics g);

    /**
     * onLayout gets the old and new sizes together with the panel that changed, while onResize
     * gets the same sizes without a panel.
     */
    public void onLayout(int oldWidth, int oldHeight, int newWidth, int newHeight, MenuPanel caller);

    public void onResize(int oldWidth, int oldHeight, int newWidth, int newHeight);

    /**
     * onSelect and onDeselect take the same parameters: the item flags and a direction flag named
     * up.
     */
    public void onSelect(int flags, boolean up);

    public void onDeselect(int flags, boolean up);
}
