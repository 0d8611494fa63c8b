import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stands in for the platform's score-board module (main-menu item 4; GameCanvas.getShopMenu):
 * it keeps the bests submitted to it (submit: level index, scores, name) and, once shown, lists
 * them by level index, scrolled with up/down, until FIRE or a soft key closes it. It has no
 * server and no purchases.
 */
public class ShopMenu {

    /** Integer level index to its last submitted int[] scores. */
    private final Hashtable bests = new Hashtable();

    private int maxIndex = -1;

    private boolean shown;

    private int top;

    /** Option 2: the module can be opened from the menu; the stand-in offers no other. */
    public boolean checkOption(int option) {
        return option == 2;
    }

    public void show() {
        shown = true;
        top = 0;
    }

    /** 0 while shown, 1 once closed. */
    public int update(int dt) {
        return shown ? 0 : 1;
    }

    public void keyPressed(int key, int type) {
        if (type == 3 || type == 0 && (key == -5 || key == 53)) {
            shown = false;
        } else if ((type == 0 || type == 2) && (key == -1 || key == 50)) {
            top = Math.max(0, top - 1);
        } else if ((type == 0 || type == 2) && (key == -2 || key == 56)) {
            top++;
        }
    }

    public void paint(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(getTitle(), w >> 1, 4, Graphics.TOP | Graphics.HCENTER);
        int y = 8 + font.getHeight();
        int row = 0;
        for (int i = 0; i <= maxIndex && y < h - font.getHeight(); i++) {
            int[] scores = (int[]) bests.get(new Integer(i));
            if (scores != null && row++ >= top) {
                g.drawString((i + 1) + ": " + (scores.length > 0 ? scores[0] : 0), 8, y, Graphics.TOP | Graphics.LEFT);
                y += font.getHeight();
            }
        }
    }

    public String getTitle() {
        return "排行榜";
    }

    public void submit(int index, int[] scores, String name) {
        bests.put(new Integer(index), scores);
        maxIndex = Math.max(maxIndex, index);
    }
}
