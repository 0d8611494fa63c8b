import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The purchase context: helper (the Helper whose title is text 57) and inputHandler, the
 * purchase overlay. While GameCanvas.overlayActive is set, GameCanvas paints the overlay and
 * hands it every key. It offers the full version (feature 0): its title, what it opens, the
 * price, yes on the left soft key or FIRE, no on the right soft key. Yes asks the billing
 * service (BillingService, a stand-in that always answers unpaid); either answer closes the
 * overlay. Only a paid answer would let the real flow save the licence ("isactive"); an unpaid
 * one leaves MenuPanel.isLicensed as it is.
 */
public class GameContext {

    public static Helper helper = GameCanvas.getHelper();

    public static GameContext inputHandler = new GameContext();

    /** The feature on offer; 0 is the full version. */
    private int feature = 0;

    /** Whether the overlay can offer feature: the only thing on offer is feature 0. */
    public boolean canOffer(int feature) {
        return feature == 0;
    }

    public void handleKey(int keyCode) {
        if (keyCode == -7) {
            close();
        } else if (keyCode == -6 || GameCanvas.translateKey(keyCode) == 53) {
            // A paid answer activates the full version and keeps it activated ("isactive").
            if (BillingService.purchase(feature)) {
                MenuPanel.saveFlag("isactive", true);
                MenuPanel.isLicensed = true;
            }
            close();
        }
    }

    private void close() {
        GameCanvas.instance.overlayActive = false;
    }

    public void paint(Graphics g) {
        int w = GameCanvas.getScreenWidth();
        int h = GameCanvas.getScreenHeight();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        g.setClip(0, 0, w, h);
        g.setColor(0x1030a0);
        g.fillRect(0, 0, w, h);
        g.setFont(font);
        g.setColor(0xffffff);
        String[] lines = {helper.getTitle(), "开启所有关卡和剧情？", BillingService.getPriceText(feature)};
        int y = h / 3;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null) {
                g.drawString(lines[i], w >> 1, y, Graphics.TOP | Graphics.HCENTER);
            }
            y += font.getHeight() + 4;
        }
        g.drawString("是", 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("否", w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
