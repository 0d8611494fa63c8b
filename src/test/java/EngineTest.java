import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the engine joins carry: soft-key placement and the keys GameCanvas hands the host,
 * text parameters, record save and load, and the licence staying unset after a purchase
 * attempt through the overlay.
 */
public class EngineTest {

    /** A host that only records what GameCanvas hands it. */
    public static class Host extends Emulator.Host {
        final Vector inputs = new Vector();

        public void onInput(int keyCode, int state) {
            inputs.addElement(keyCode + "/" + state);
        }
    }

    static Host host;

    @BeforeClass
    public static void setUp() {
        Emulator.start();
        host = new Host();
        GameCanvas.init();
    }

    private static String inputs() {
        String s = host.inputs.toString();
        host.inputs.removeAllElements();
        return s;
    }

    @Test
    public void softKeysTakeTheirSideAndReachTheHostAsCommands() {
        GameCanvas.registerSoftKey(52, 199, null, 0);
        GameCanvas.registerSoftKey(51, 199, null, 2);
        GameCanvas.registerSoftKey(14, 199, null, 3);
        GameCanvas.clearSoftKeys();
        GameCanvas.setSoftKey(52, 0);
        GameCanvas.setSoftKey(51, 0);
        assertTrue(GameCanvas.isLeftSoftKey(52));
        GameCanvas.instance.keyPressed(-6);
        GameCanvas.instance.keyPressed(-7);
        GameCanvas.flushKeyEvents();
        assertEquals("[52/3, 51/3]", inputs());
        // A higher priority takes the right side and moves the key it displaces to the left.
        GameCanvas.setSoftKey(14, 0);
        assertTrue(GameCanvas.isLeftSoftKey(51));
        GameCanvas.instance.keyPressed(-7);
        GameCanvas.flushKeyEvents();
        assertEquals("[14/3]", inputs());
        GameCanvas.clearSoftKeys();
        GameCanvas.instance.keyPressed(-6);
        GameCanvas.flushKeyEvents();
        assertEquals("[]", inputs());
    }

    @Test
    public void releasingAKeyDropsEveryCopyOfItFromTheHeldKeys() {
        GameCanvas.releasePressedKeys(0);
        GameCanvas.instance.keyPressed(53);
        GameCanvas.instance.keyPressed(53);
        GameCanvas.instance.keyPressed(50);
        GameCanvas.instance.keyReleased(53);
        GameCanvas.flushKeyEvents();
        inputs();
        // Only 50 is still held, so only 50 is released.
        GameCanvas.releasePressedKeys(0);
        assertEquals("[50/1]", inputs());
    }

    @Test
    public void replaceParamsFillsTheFirstOccurrenceOfEachParameter() {
        assertEquals("go 20 %U", GameCanvas.replaceParams("go %U %U", new String[] {"20"}));
        assertEquals("a-b-%2U", GameCanvas.replaceParams("%0U-%1U-%2U", new String[] {"a", "b"}));
        assertEquals("keep", GameCanvas.replaceParams("keep", null));
        assertEquals("确定", GameCanvas.getText(199));
    }

    @Test
    public void recordsKeepTheLastSaveAndMutingBlocksAllButMode1() {
        GameCanvas.saveRecordStoreIfAllowed("t", new byte[] {1, 2}, 0);
        GameCanvas.saveRecordStoreIfAllowed("t", new byte[] {3}, 0);
        assertArrayEquals(new byte[] {3}, GameCanvas.readRecord("t"));
        GameCanvas.setSavingEnabled(false);
        GameCanvas.saveRecordStoreIfAllowed("t", new byte[] {4}, 0);
        assertArrayEquals(new byte[] {3}, GameCanvas.readRecord("t"));
        GameCanvas.saveRecordStoreIfAllowed("t", new byte[] {5}, 1);
        assertArrayEquals(new byte[] {5}, GameCanvas.readRecord("t"));
        GameCanvas.setSavingEnabled(true);
        GameCanvas.saveRecordStoreIfAllowed("t", null, 0);
        assertNull(GameCanvas.readRecord("t"));
        // Flags: the newest record wins; an empty store reads false and is left closed.
        assertFalse(MenuPanel.loadFlag("flag"));
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("flag");
        } catch (Exception e) {
            throw new AssertionError("loadFlag left the store open: " + e);
        }
        MenuPanel.saveFlag("flag", true);
        MenuPanel.saveFlag("flag", false);
        assertFalse(MenuPanel.loadFlag("flag"));
        MenuPanel.saveFlag("flag", true);
        assertTrue(MenuPanel.loadFlag("flag"));
    }

    @Test
    public void aPurchaseThroughTheOverlayClosesItAndLeavesTheLicenceUnset() {
        assertTrue(GameContext.inputHandler.canOffer(0));
        GameCanvas.instance.overlayActive = true;
        GameCanvas.instance.keyPressed(52);
        assertTrue(GameCanvas.instance.overlayActive);
        // The left soft key buys; the billing stand-in answers unpaid.
        GameCanvas.instance.keyPressed(-6);
        assertFalse(GameCanvas.instance.overlayActive);
        assertFalse(MenuPanel.isLicensed);
        assertFalse(GameController.isFullVersion());
        assertFalse(MenuPanel.loadFlag("isactive"));
        GameCanvas.instance.overlayActive = true;
        GameCanvas.instance.keyPressed(-7);
        assertFalse(GameCanvas.instance.overlayActive);
        assertFalse(MenuPanel.isLicensed);
        GameCanvas.flushKeyEvents();
        assertEquals("[]", inputs());
        // Only a paid answer, which a test alone can give, activates and keeps the licence.
        BillingService.paid = true;
        GameCanvas.instance.overlayActive = true;
        GameCanvas.instance.keyPressed(-6);
        BillingService.paid = false;
        assertTrue(MenuPanel.isLicensed);
        assertTrue(MenuPanel.loadFlag("isactive"));
        MenuPanel.isLicensed = false;
    }
}
