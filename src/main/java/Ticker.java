/**
 * The game thread's frame clock as GameController sees it: resetTiming restarts GameMidlet's
 * frame-time average (after a pause), and sync keeps the next frame out of the frame-time
 * sampling (GameMidlet.skipNextTiming), for frames that only wait on menus or loading.
 */
public class Ticker {

    private static Ticker instance;

    public static Ticker getInstance() {
        if (instance == null) {
            instance = new Ticker();
        }
        return instance;
    }

    public void resetTiming() {
        GameMidlet.getInstance().resetTiming();
    }

    public static void sync() {
        GameMidlet.skipNextTiming();
    }
}
