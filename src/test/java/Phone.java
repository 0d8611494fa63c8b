import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Plays the game as a player would: starts MainCanvas in MicroEmulator's headless device, presses
 * the phone's keys on the game's canvas and waits for GameController's states. The record stores
 * are files under a home folder, so restart(home) can start the game again in a new JVM and read
 * what the first run saved.
 */
public class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the game with its record stores under a new, empty home, and waits for the main menu. */
    static MainCanvas start(File home) {
        delete(home);
        return open(home);
    }

    static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /** Starts the game with the record stores already under home. */
    static MainCanvas open(File home) {
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "MainCanvas"});
        waitFor(0, 20000);
        return (MainCanvas) GameMidlet.getInstance();
    }

    static MainCanvas game() {
        return (MainCanvas) GameMidlet.getInstance();
    }

    static int state() {
        return game().state;
    }

    static boolean waitFor(int state, int ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            if (GameMidlet.getInstance() instanceof MainCanvas && game().state == state) {
                return true;
            }
            Emulator.pause(20);
        }
        return false;
    }

    static void press(int key) {
        hold(key, 90);
    }

    static void hold(int key, int ms) {
        GameCanvas.instance.keyPressed(key);
        Emulator.pause(ms);
        GameCanvas.instance.keyReleased(key);
        Emulator.pause(90);
    }

    /** Presses the game's pause soft key and waits for the pause menu. */
    static void pauseGame() {
        press(GameCanvas.isLeftSoftKey(MainCanvas.SK_PAUSE) ? SOFT_LEFT : SOFT_RIGHT);
        org.junit.Assert.assertTrue(waitFor(MainCanvas.PAUSE, 2000));
    }

    /** Presses key again every half second while the running game screen shows status. */
    static void pressWhile(int key, int status) {
        for (int i = 0; i < 20 && GameController.currentScreen != null && GameController.currentScreen.getStatus() == status; i++) {
            press(key);
            Emulator.pause(300);
        }
    }

    /** Waits up to ms for the running game screen to reach status. */
    static boolean waitStatus(int status, int ms) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Emulator.pause(20)) {
            if (GameController.currentScreen != null && GameController.currentScreen.getStatus() == status) {
                return true;
            }
        }
        return false;
    }

    /** Moves the current menu's focus to item and fires it. */
    static void choose(int item) {
        MenuPanel menu = game().menu;
        for (int i = 0; i < 20 && menu.getFocusedIndex() != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Sets the option of the focused item to value with the right key. */
    static void setOption(int item, int value) {
        MenuPanel menu = game().menu;
        for (int i = 0; i < 20 && menu.getFocusedIndex() != item; i++) {
            press(DOWN);
        }
        for (int i = 0; i < 20 && menu.getItemValue(item) != value; i++) {
            press(RIGHT);
        }
    }

    /** Starts the game anew in another JVM on the same home and returns what it prints. */
    static String restart(File home, String what) throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "Phone", home.getAbsolutePath(), what)
                .redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        String result = null;
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("=")) {
                result = line.substring(1);
            }
        }
        p.waitFor();
        return result;
    }

    /** The restarted game: reaches the main menu, then prints the saved value asked for. */
    public static void main(String[] args) {
        open(new File(args[0]));
        // GameController reads "gamedata" a few frames after the menu's sprites are ready.
        Emulator.pause(1500);
        String what = args[1];
        String value;
        if (what.equals("music")) {
            value = "" + GameCanvas.getMusicMode();
        } else if (what.equals("maxLevel")) {
            value = "" + GameController.getMaxLevel();
        } else if (what.equals("board")) {
            value = "" + Phone.game().controller.hasFeature(54);
        } else {
            value = "" + Levels.getLevel(what.charAt(0) - '0', 0, Levels.getCurrentStage(what.charAt(0) - '0', 0)).getBest();
        }
        System.out.println("=" + value);
        System.exit(0);
    }
}
