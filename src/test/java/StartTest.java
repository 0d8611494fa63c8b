import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: MainCanvas runs splash, title and the main menu, with its music and soft keys, and exit ends it. */
public class StartTest {

    static File home = new File("target/home-start");

    @BeforeClass
    public static void start() {
        Phone.start(home);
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
