import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Stands in for the platform's options/account module (main-menu item 0;
 * GameCanvas.getOptionsMenu). Shown, it shows its title and that no account service is here,
 * until FIRE or a soft key closes it. Its state is 0 (closed) or 1 (shown); the real module's
 * state 4, which locks saving, never occurs here.
 */
public class OptionsMenu {

    private int state;

    /** Option 2: the module can be opened from the menu; the stand-in offers no other. */
    public boolean checkOption(int option) {
        return option == 2;
    }

    public void show() {
        state = 1;
    }

    /** 0 while shown, 1 once closed. */
    public int update(int dt) {
        return state == 1 ? 0 : 1;
    }

    public void keyPressed(int key, int type) {
        if (type == 3 || type == 0 && (key == -5 || key == 53)) {
            state = 0;
        }
    }

    public void paint(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int w = g.getClipWidth();
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(getTitle(), w >> 1, 4, Graphics.TOP | Graphics.HCENTER);
        g.drawString("（账户服务不可用）", w >> 1, 8 + font.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }

    public int getState() {
        return state;
    }

    public String getTitle() {
        return "账户";
    }
}
