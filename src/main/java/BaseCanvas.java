import javax.microedition.lcdui.Graphics;

/**
 * The base of the board and the six mini-game screens (the host calls it MiniGame). It keeps
 * what the host hands every screen (bounds, zoom, the run record) and the defaults of the
 * GameView calls that a screen does not take over. The super hooks (init, moveBy, beginLevel,
 * setTile, drawRegion, resize, onResize, setBounds) are where a screen's own setup chains up.
 */
public abstract class BaseCanvas implements GameView {

    /** Set when a screen changes what music should play; the host restarts it and clears this. */
    public static boolean stateChanged;

    /** The game channel link that the main menu's channel entry opens. */
    public static ChannelPrompt helpUrl = new ChannelPrompt();

    protected int width;

    protected int height;

    protected int zoom;

    protected CellState cellState;

    public void setBounds(int x, int y, int width, int height) {
        drawRegion(x, y, width, height);
    }

    public void drawRegion(int x, int y, int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setCellState(CellState state) {
        cellState = state;
    }

    public CellState getCellState() {
        return cellState;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    /** Whether the purchase overlay can offer feature id (0 = the full version). */
    public static boolean checkFeature(int id) {
        return GameContext.inputHandler.canOffer(id);
    }

    /** Loads what every mini-game draws (countdown, HUD, results), once, at the splash. */
    public static void loadResources() {
    }

    protected Sprite getSprite(int id) {
        return GameManager.getInstance().getSprite(id);
    }

    /** The frame: -1 while running, else the exit code for the host. */
    public int update(int dt) {
        return getTileAt(dt);
    }

    /** MiniGame.getState: the screen's state. */
    public int getState() {
        return getCellCount();
    }

    /** 99/100/101 while the intro, the countdown or the results show. */
    public int getStatus() {
        return getSelectedIndex();
    }

    public int getFrameDelay() {
        return 0;
    }

    public void resume() {
    }

    public void init(int level, int exit) {
    }

    public void moveBy(int level, int exit) {
    }

    public void beginLevel(int level, int exit) {
    }

    public void setBounds(int level, int exit) {
    }

    public void setTile(int key, int type) {
    }

    public void resize(int width, int height) {
    }

    public void onResize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void scrollTo(int x, int y) {
    }

    public void refresh() {
    }

    public void clearSelection() {
    }

    public void updateAnimation() {
    }

    public void setActive(boolean active) {
    }

    public void setSpeed(int speed) {
    }

    public void setMode(int mode) {
    }

    public void paintOverlayView(Graphics g) {
    }
}
