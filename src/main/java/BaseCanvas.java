import javax.microedition.lcdui.Graphics;

/**
 * The base of the board and the six mini-game screens. It keeps what the host hands every
 * screen (bounds, zoom, the run record) and the defaults of the GameView calls that a screen
 * does not take over. The super hooks (setup, handleKey, setBounds, resize, onResize) are where
 * a screen's own setup chains up.
 * It also holds what the screens share: the state and its time on the step
 * clock, level, exit code and mode, the twin (ghost) link, the key decode into key bits and
 * soft-key ids (handed to keyChanged/softKeyPressed), and the intro panel and blank loading view.
 */
public abstract class BaseCanvas implements GameView {

    /** Set when a screen changes what music should play; the host restarts it and clears this. */
    public static boolean musicChanged;

    /** The game channel link that the main menu's channel entry opens. */
    public static ChannelPrompt channelLink = new ChannelPrompt();

    protected int width;

    protected int height;

    protected int zoom;

    protected CellState cellState;

    /** The screen's state: 99 reset, 100 intro, 101 results; the others are each game's own. */
    protected int state;

    /** The 33 ms step clock (ms); stateTime counts on it. */
    protected int time;

    /** The step clock's reading when the state was last set. */
    protected int stateStart;

    /** Frame time (ms) not yet run as 33 ms steps: beginFrame adds to it, hasPending takes. */
    protected int frameTime;

    /** The level (world) that the host hands the setup hook. */
    protected int levelIndex;

    /** What the results screen returns to the host: the setup hook's second value (16-18). */
    protected int exitCode;

    /** The mode set through setZoom: 1 standalone, 2 board. */
    protected int gameMode;

    /** The twin that replays the record (null if none); isGhost marks the twin itself. */
    protected BaseCanvas ghost;

    protected boolean isGhost;

    public void setBounds(int x, int y, int width, int height) {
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
        gameMode = zoom;
    }

    public void setState(int state) {
        this.state = state;
        stateStart = getClock();
    }

    /** Milliseconds of the step clock since the state was last set. */
    public int stateTime() {
        return getClock() - stateStart;
    }

    public int getStateTime() {
        return stateTime();
    }

    /** Adds a frame's time (ms) to the time not yet run as 33 ms steps. */
    protected void beginFrame(int dt) {
        frameTime += dt;
    }

    /** True while a 33 ms step is due; takes that step's time off. */
    protected boolean hasPending() {
        if (frameTime >= 33) {
            frameTime -= 33;
            return true;
        }
        return false;
    }

    /** The step clock that stateTime counts on; a screen with its own clock returns that. */
    protected int getClock() {
        return time;
    }

    /** Makes twin this screen's ghost (see linkTwin). */
    public void setGhost(BaseCanvas twin) {
        ghost = twin;
        linkTwin(twin);
    }

    /**
     * Marks twin as a twin and hands it this screen's bounds, level, exit code, mode and run
     * record. The twin's own setup hook never runs.
     */
    protected void linkTwin(BaseCanvas twin) {
        twin.isGhost = true;
        twin.setBounds(0, 0, width, height);
        twin.levelIndex = levelIndex;
        twin.exitCode = exitCode;
        twin.setZoom(zoom);
        twin.setCellState(cellState);
    }

    /**
     * The key bit of a host key code: 0x01 left, 0x02 right, 0x04 up, 0x08 down, 0x10 fire
     * (keys 4, 6, 2, 8, 5 or the matching game actions); 0 for any other key.
     */
    public static int keyBit(int key) {
        switch (GameCanvas.translateKey(key)) {
            case 52:
                return 0x01;
            case 54:
                return 0x02;
            case 50:
                return 0x04;
            case 56:
                return 0x08;
            case 53:
                return 0x10;
            default:
                return 0;
        }
    }

    /** A soft key (its resource id) was pressed; handleKey passes it on. */
    protected void softKeyPressed(int id) {
    }

    /** A key with bit went down or up; handleKey passes it on. */
    protected void keyChanged(int bit, boolean down) {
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

    /** Draws sprite id at x, y as it stands at time t. */
    protected void drawSprite(Graphics g, int id, int x, int y, int t) {
        Sprite sprite = getSprite(id);
        sprite.setTime(t);
        sprite.paint(g, x, y);
    }

    /** Text textId wrapped to four fifths of the width, for an intro panel. */
    protected String[] wrapIntro(int textId) {
        return GameCanvas.wrapText(GameCanvas.getText(textId), width * 4 / 5);
    }

    /** An intro panel: backdrop sprite, title, picture sprite, then the wrapped text. */
    protected void paintIntro(Graphics g, String title, String[] lines, int backId, int pictureId,
            Font2 font) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        Sprite back = getSprite(backId);
        back.setTime(getClock());
        back.paint(g, width >> 1, height >> 1);
        int y = height / 8;
        font.drawString(g, title, width >> 1, y, Graphics.TOP | Graphics.HCENTER);
        y += font.getHeight() * 2;
        Sprite picture = getSprite(pictureId);
        picture.setTime(getClock());
        picture.paint(g, width >> 1, y);
        y += picture.getHeight();
        for (int i = 0; lines != null && i < lines.length; i++) {
            font.drawString(g, lines[i], width >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight();
        }
    }

    /** The title card's text lines, wrapped on its first paint; null to wrap again. */
    protected String[] cardLines;

    /**
     * A title card on x, y, w, h: title, picture, the text wrapped to w - 16 and the start
     * prompt, the sprites at time.
     */
    protected void drawTitleCard(Graphics g, int x, int y, int w, int h, int time, String title,
            String text, int pictureId, int promptId, Font2 font) {
        g.setColor(0);
        g.fillRect(x, y, w, h);

        int top = h >> 3;
        font.drawString(g, title, w >> 1, top, Graphics.TOP | Graphics.HCENTER);
        top += font.getHeight() << 1;

        Sprite picture = getSprite(pictureId);
        picture.setTime(time);
        picture.paint(g, w >> 1, top);
        top += picture.getHeight();

        if (cardLines == null) {
            cardLines = GameCanvas.wrapText(text, w - 16);
        }
        for (int i = 0; i < cardLines.length; i++) {
            font.drawString(g, cardLines[i], w >> 1, top, Graphics.TOP | Graphics.HCENTER);
            top += font.getHeight();
        }

        Sprite prompt = getSprite(promptId);
        prompt.setTime(time);
        prompt.paint(g, w >> 1, h - font.getHeight());
    }

    /** The screen shown until the level is built: blank. */
    protected void paintBlank(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
    }

    /**
     * 100 until the level is built, then the state (99/100/101 while the intro, the countdown or
     * the results show).
     */
    public int getStatus() {
        if (getLoadStatus() == 100) {
            return 100;
        }
        return getState();
    }

    public int getFrameDelay() {
        return 0;
    }

    public void resume() {
    }

    public void setup(int level, int exit) {
        levelIndex = level;
        exitCode = exit;
    }

    /** Key input: type 0 press, 1 release, 2 repeat (ignored), 3 soft key (key = its id). */
    public void handleKey(int key, int type) {
        if (type == 3) {
            softKeyPressed(key);
        } else if (type != 2 && keyBit(key) != 0) {
            keyChanged(keyBit(key), type == 0);
        }
    }

    public void resize(int width, int height) {
    }

    public void onResize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void scrollTo(int x, int y) {
    }

    public void unload() {
    }

    public void clearSelection() {
    }

    public void updateAnimation() {
    }

    public void setActive(boolean active) {
    }

    public void setPlayerX(int x) {
    }

    public void setPlayerY(int y) {
    }

    public void paintGhost(Graphics g) {
    }
}
