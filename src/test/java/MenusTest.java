/*
 * Runs the whole program on an emulated phone whose files live under target/home-menus, steering
 * it with Phone's menu choices, key presses and waits on screen numbers. Phone.start runs once, so
 * all the tests share one running game, and each ends with waitFor(0) so the next starts from the
 * same screen. The tests run in name order, which puts the game-channel test last, since answering
 * yes there sets quitting. The sky-drop helpers are reused by three tests to enter and leave a
 * run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus' jobs as a player runs them, unlicensed, from the main menu: the sound setting, pause
 * and interruption in a mini-game, the trial message, the purchase overlay and the score board
 * after a run, and the game channel's prompt (last, since yes quits).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    static File home = new File("target/home-menus");

    @BeforeClass
    public static void start() {
        Phone.start(home);
    }

    /** Plays level 1 of the sky-drop, the free one, up to its first frames of play. */
    static GameCanvas2 startSkyDrop() {
        Phone.choose(2);
        assertTrue(Phone.waitFor(15, 3000));
        Phone.choose(2);
        assertTrue(Phone.waitFor(34, 10000));
        GameCanvas2 game = (GameCanvas2) GameController.currentScreen;
        assertTrue(Phone.waitStatus(100, 5000));
        Phone.pressWhile(Phone.SOFT_LEFT, 100);
        // Polls at most 200 times, 20 ms apart, for the game clock to pass 500, so play has begun;
        // a timeout here does not fail the test.
        for (int i = 0; i < 200 && game.getClock() < 500; i++) {
            Emulator.pause(20);
        }
        return game;
    }

    /** Leaves the game from the pause menu, back to the mini-game menu, then to the main menu. */
    static void leaveFromPause() {
        Phone.choose(5);
        assertTrue(Phone.waitFor(15, 3000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(0, 3000));
    }

    @Test
    public void pauseStopsTheGameClockAndResumeGoesOnFromTheSameMoment() {
        GameCanvas2 game = startSkyDrop();
        Phone.pauseGame();
        // After a paused second the clock must not move, and after resuming for 300 ms it must
        // have advanced by less than 1000, so the paused time was not counted.
        int paused = game.getClock();
        Emulator.pause(1000);
        assertEquals(paused, game.getClock());
        Phone.choose(0);
        assertTrue(Phone.waitFor(34, 2000));
        Emulator.pause(300);
        assertTrue(game.getClock() > paused && game.getClock() < paused + 1000);
        Phone.pauseGame();
        leaveFromPause();
    }

    @Test
    public void anInterruptionReturnsToThePauseMenu() {
        startSkyDrop();
        // Hiding and then showing the canvas is expected to bring up screen 10 within 2 s.
        GameCanvas.instance.hideNotify();
        Emulator.pause(300);
        GameCanvas.instance.showNotify();
        assertTrue(Phone.waitFor(10, 2000));
        leaveFromPause();
    }

    @Test
    public void runEndsInThePurchaseOverlayThatLeavesTheLicenceUnsetAndTheBestReachesTheScoreBoard() throws Exception {
        GameCanvas2 game = startSkyDrop();
        assertTrue(Phone.waitStatus(101, 30000));
        CellState run = game.getCellState();
        int time = run.getRunTime();
        // Soft left is held while the status stays 101, so the results are left before the overlay
        // is checked.
        Phone.pressWhile(Phone.SOFT_LEFT, 101);
        assertTrue(Phone.waitFor(15, 3000));
        Emulator.pause(200);
        assertTrue(GameCanvas.instance.overlayActive);
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(GameCanvas.instance.overlayActive);
        assertFalse(MenuPanel.isLicensed);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(0, 3000));
        Phone.choose(4);
        assertTrue(Phone.waitFor(28, 2000));
        // The score board keeps its bests in a table keyed by the index Levels.getIndex gives for
        // the run's coordinate C; the first value must equal the run time read before the results
        // were left.
        int[] shown = (int[]) ((Hashtable) Emulator.field(GameCanvas.getShopMenu(), "bests")).get(new Integer(Levels.getIndex(0, 0, run.getCoordC())));
        assertEquals(time, shown[0]);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(0, 2000));
    }

    @Test
    public void soundTurnedOffInTheSettingsStaysOffAfterARestart() throws Exception {
        Phone.choose(7);
        assertTrue(Phone.waitFor(4, 2000));
        Phone.setOption(0, 0);
        Emulator.pause(200);
        assertEquals(0, GameCanvas.getMusicMode());
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(0, 2000));
        // Phone.restart starts the game again on the same home and returns the stored music value,
        // so "0" shows the setting survived the restart.
        assertEquals("0", Phone.restart(home, "music"));
    }

    @Test
    public void theTournamentShowsTheTrialMessageUntilItIsClosed() {
        Phone.choose(3);
        Emulator.pause(200);
        assertTrue(MenuPanel.trialShown);
        // Choosing the tournament raises the trial message while Phone.state() stays 0; soft left
        // then clears it.
        assertEquals(0, Phone.state());
        Phone.press(Phone.SOFT_LEFT);
        assertFalse(MenuPanel.trialShown);
    }

    @Test
    public void yesToTheGameChannelPromptQuitsAndNoReturnsToTheMenu() {
        Phone.choose(6);
        assertTrue(Phone.waitFor(30, 2000));
        // Soft right answers no and returns to screen 0 without setting quitting; soft left below
        // answers yes.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(0, 2000));
        assertFalse(Phone.game().quitting);
        Phone.choose(6);
        assertTrue(Phone.waitFor(30, 2000));
        Phone.press(Phone.SOFT_LEFT);
        Emulator.pause(300);
        assertTrue(Phone.game().quitting);
    }
}
