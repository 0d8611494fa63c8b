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
}
