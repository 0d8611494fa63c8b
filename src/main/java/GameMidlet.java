/*
 * Runs the game on one thread. Each pass does lazy start-up, finishes a pending resume and then
 * runs one frame: average frame time, music volume from the last frame time, key flush, onUpdate,
 * key release and repaint, followed by a 1 ms sleep. The MIDlet lifecycle callbacks only set
 * volatile flags and report states through onStateChange (0 pause, 1 resume, 2 start, 3 quit), and
 * the loop acts on those flags. Subclasses supply painting, update, input, resources and text.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {

    /**
     * Set by destroyApp; the loop finishes its current pass, then shuts down and returns.
     */
    protected volatile boolean quitting;

    private long lastTime;

    private int[] frameTimes;

    private int frameIndex;

    private int frameSum;

    private boolean started;

    private boolean initialized;

    /**
     * These flags are written by the lifecycle callbacks and read by the loop thread, hence
     * volatile.
     */
    private volatile boolean paused;

    private volatile boolean resumeRequested;

    private volatile boolean idle;

    private volatile boolean destroyUnconditionally;

    private static boolean skipTiming;

    private static boolean hold;

    private static Thread thread;

    public Display display;

    public static GameMidlet instance;

    /**
     * Registers itself as the static instance and with GameCanvas before fetching its Display; the
     * last instance constructed wins.
     */
    protected GameMidlet() {
        this.idle = false;
        this.instance = this;
        GameCanvas.setMidlet(this);
        this.display = Display.getDisplay(this);
    }

    public static GameMidlet getInstance() {
        return instance;
    }

    public void run() {
        while (true) {
            try {
                if (idle) {
                    GameCanvas.stopSound();
                    GameCanvas.resetMusic();
                } else {
                    // First active pass: the eight frame slots must exist before resetTiming
                    // writes into them, then GameCanvas is initialised and state 2 reported.
                    if (!initialized) {
                        frameTimes = new int[8];
                        resetTiming();
                        GameCanvas.init();
                        onStateChange(2);
                        initialized = true;
                    }
                    // A resume requested by startApp is finished here on the loop thread: state 1,
                    // key release mode 1, then unpause and repaint.
                    if (resumeRequested) {
                        onStateChange(1);
                        GameCanvas.releasePressedKeys(1);
                        paused = false;
                        resumeRequested = false;
                        GameCanvas.repaintNow();
                    }
                    if (hold) {
                    }
                    if (!paused && !quitting) {
                        int dt = averageFrameTime();
                        // skipNextTiming suppresses exactly one volume update, after which the
                        // flag clears.
                        if (!skipTiming) {
                            GameCanvas.getScreen().setMusicVolume(getLastFrameTime());
                        }
                        skipTiming = false;
                        GameCanvas.flushKeyEvents();
                        onUpdate(dt);
                        GameCanvas.releasePressedKeys(2);
                        GameCanvas.repaintNow();
                    }
                    Thread.sleep(1L);
                }
            } catch (Exception e) {
                // Any exception in a pass is printed and the loop carries on.
                e.printStackTrace();
            }

            // Without an unconditional destroy the loop does the shutdown itself: it stops audio,
            // reports state 3 and calls notifyDestroyed. After an unconditional destroy,
            // destroyApp has already reported 3 and is waiting on this thread, so the loop just
            // returns.
            if (quitting) {
                if (quitting && !destroyUnconditionally) {
                    GameCanvas.stopSound();
                    GameCanvas.resetMusic();
                    onStateChange(3);
                    notifyDestroyed();
                }

                return;
            }
        }
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.stopSound();
        GameCanvas.resetMusic();
        destroyUnconditionally = unconditional;
        quitting = true;

        // Joining the loop thread makes the unconditional path block until run returns.
        if (unconditional) {
            onStateChange(3);

            try {
                if (thread != null) {
                    thread.join();
                    thread = null;
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Guarded by paused, so repeated calls stop audio and report state 0 only once.
     */
    protected void pauseApp() {
        if (!paused) {
            GameCanvas.stopPlayer();
            GameCanvas.stopSound();
            onStateChange(0);
            GameCanvas.releasePressedKeys(0);
            paused = true;
        }
    }

    /**
     * The first call starts the loop thread. A later call while paused only stamps lastTime, so
     * the pause gap is not counted as a frame, and leaves the rest to the loop.
     */
    protected void startApp() {
        if (started && paused) {
            lastTime = System.currentTimeMillis();
            resumeRequested = true;
        } else if (!started) {
            GameCanvas.setActive(true);

            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }

            started = true;
        }

    }

    public abstract void paintGame(Graphics g);

    public abstract void onUpdate(int dt);

    public abstract void onInput(int keyCode, int state);

    public abstract void onStateChange(int state);

    public abstract String[][] getResourceTable();

    public abstract String getText(int table, int index, int param);

    public Scene createStage() {
        return new MenuPanel();
    }

    /**
     * Relies on frameTimes being allocated; run does this before its first call.
     */
    public void resetTiming() {
        lastTime = System.currentTimeMillis();
        frameIndex = 0;

        for (int i = 0; i < 8; ++i) {
            frameTimes[i] = 0;
        }

        frameSum = 0;
    }

    // rolling sum over the last eight frame times, each clamped to 500 ms
    protected int averageFrameTime() {
        long now = System.currentTimeMillis();
        int delta = (int)(now - lastTime);
        lastTime = now;
        // A slot keeps the raw delta but is clamped both when added and when removed, so the sum
        // stays consistent. Eight 16 ms frames give 128 >> 3 = 16, and a 2000 ms stall counts as
        // 500.
        frameSum -= Math.min(frameTimes[frameIndex], 500);
        frameSum += Math.min(delta, 500);
        frameTimes[frameIndex] = delta;
        frameIndex = frameIndex + 1 & 7;
        return frameSum >> 3;
    }

    /**
     * The unclamped delta of the newest frame, read from the slot just before frameIndex, with 0
     * wrapping to 7.
     */
    public int getLastFrameTime() {
        int idx = frameIndex - 1;

        if (idx < 0) {
            idx = 7;
        }

        return frameTimes[idx];
    }

    public void paintOverlay(Graphics g) {
    }

    public static void showDisplayable(Displayable screen) {
        Display.getDisplay(instance).setCurrent(screen);
    }

    /**
     * Returns false only when platformRequest throws; when the platform needs the app to exit
     * first, it calls destroyApp(false) so the loop shuts down.
     */
    public static boolean requestUrl(String url) {
        boolean success = true;

        try {
            if (instance.platformRequest(url)) {
                instance.destroyApp(false);
            }
        } catch (Exception e) {
            success = false;
        }

        return success;
    }

    public static void skipNextTiming() {
        skipTiming = true;
    }

}
