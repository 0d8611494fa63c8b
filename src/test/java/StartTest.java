import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start: MainCanvas runs splash, title and the main menu, with its music and soft keys, reads
 * its progress record (the defaults when it is cut short), and exit ends it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    static File home = new File("target/home-start");

    @BeforeClass
    public static void start() {
        Phone.start(home);
    }

    /** A progress record cut short is read as none: the default progress is saved in its place. */
    @Test(timeout = 10000)
    public void aCutProgressRecordIsReplacedByTheDefaultProgress() throws Exception {
        GameCanvas.saveRecordStore("gamedata", new byte[] {1, 0});
        Method load = GameController.class.getDeclaredMethod("loadGame");
        load.setAccessible(true);
        load.invoke(Phone.game().controller);
        assertEquals(6, GameCanvas.readRecord("gamedata").length);
        assertEquals(1, GameController.getMaxLevel());
    }

    @Test
    public void theMainMenuShowsItsLabelsSoftKeysAndMusicAndExitEndsTheMidlet() {
        assertEquals(0, GameState.state);
        assertEquals("锦标赛", Phone.game().controller.getMenuText(0, 202, 3));
        int[] link = MainCanvas.item(0, 106); // shown only with the distributor's link
        assertEquals("访问网站", Phone.game().controller.getMenuText(0, link[3], link[1]));
        assertTrue(GameCanvas.isLeftSoftKey(MainCanvas.SK_SELECT));
        assertTrue(GameCanvas.musicActive);
        Phone.choose(14);
        Emulator.pause(500);
        assertTrue(Phone.game().quitting);
    }
}
