import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Starts MicroEmulator's headless device once per test JVM (surefire forks one JVM per test
 * class), so that lcdui images and fonts, the record stores (in memory) and the class-path
 * resources work as on the phone. start() runs this empty MIDlet.
 */
public class Emulator extends MIDlet {

    private static MIDlet running;

    public Emulator() {
        running = this;
    }

    public static synchronized void start() {
        if (running == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Emulator"});
            for (int i = 0; i < 500 && running == null; i++) {
                pause(10);
            }
        }
    }

    /** A bare GameMidlet, so that GameCanvas can be set up and read the packs. */
    public static class Host extends GameMidlet {
        public void paintGame(Graphics g) {
        }

        public void onUpdate(int dt) {
        }

        public void onInput(int keyCode, int state) {
        }

        public void onStateChange(int state) {
        }

        public String[][] getResourceTable() {
            return null;
        }

        public String getText(int table, int index, int param) {
            return null;
        }

        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /**
     * The device, a bare Host so that GameCanvas reads the packs, the soft keys the screens
     * offer, the fonts and the Graphics painted on (Sprite.target). Returns the font.
     */
    static Font2 startEngine() throws Exception {
        start();
        new Host();
        GameCanvas.init();
        int[] softKeys = {9, 14, 50, 53};
        for (int i = 0; i < softKeys.length; i++) {
            GameCanvas.registerSoftKey(softKeys[i], 199, null, 1);
        }
        Font2 font = new Font2(null, null, Font.getDefaultFont(), 0, 0);
        MenuPanel.fontItem = font;
        Sprite.target = Image.createImage(240, 320).getGraphics();
        return font;
    }

    /**
     * The host's setup of a game screen, as GameController makes it: the whole screen, zoom, run
     * record, level and exit code.
     */
    static void setUp(GameView screen, CellState cs, int zoom, int level, int exit) {
        screen.setBounds(0, 0, 240, 320);
        screen.setZoom(zoom);
        screen.setCellState(cs);
        screen.setup(level, exit);
    }

    public static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** One frame of a game screen as the host runs it: a 33 ms update, then a paint on Sprite.target. */
    static int frame(BaseCanvas screen) {
        int result = screen.update(33);
        screen.paintView(Sprite.target);
        return result;
    }

    /** A private field of a game object, read as a player reads the screen. */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
