import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The more-games dialog that MenuPanel opens (main-menu item 12): a full screen of its own on
 * the Display, showing the entry's image, its text and the footers set through the static
 * setters. The left soft key or FIRE chooses the entry (its listener opens the URL); the right
 * soft key closes it and shows the game canvas again. While it shows, the game canvas is kept
 * from pausing the MIDlet (GameCanvas.setActive).
 */
public class DialogPanel extends Canvas {

    private static String[] bodies;

    private static String[] footers;

    private static Image[] images;

    private final int width;

    private final int height;

    private final DialogListener listener;

    /** The entry shown. */
    private int index;

    public static void setBodies(String[] texts) {
        bodies = texts;
    }

    public static void setFooters(String[] texts) {
        footers = texts;
    }

    public static void setImages(Image[] pictures) {
        images = pictures;
    }

    /**
     * count, wrap and keep are the platform dialog's entry count and flags; this dialog shows the
     * first entry and closes after any answer.
     */
    public DialogPanel(Display display, GameCanvas canvas, int width, int height, int count, boolean wrap,
            boolean keep, DialogListener listener) {
        this.width = width;
        this.height = height;
        this.listener = listener;
        setFullScreenMode(true);
        GameCanvas.setActive(false);
        display.setCurrent(this);
    }

    protected void paint(Graphics g) {
        // The font GameCanvas.wrapText measures with.
        Font font = MenuPanel.fontItem.font;
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        g.setFont(font);
        int y = 4;
        if (images != null && images[index] != null) {
            g.drawImage(images[index], width >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += images[index].getHeight() + 4;
        }
        if (bodies != null && bodies[index] != null) {
            String[] lines = GameCanvas.wrapText(bodies[index], width - 8);
            for (int i = 0; i < lines.length; i++, y += font.getHeight()) {
                g.drawString(lines[i], 4, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; footers != null && i < footers.length; i++) {
            if (footers[i] != null) {
                g.drawString(footers[i], width >> 1, y, Graphics.TOP | Graphics.HCENTER);
                y += font.getHeight();
            }
        }
        g.drawString("确定", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -7) {
            close();
        } else if (keyCode == -6 || getGameAction(keyCode) == FIRE) {
            close();
            listener.onSelect(index);
        }
    }

    private void close() {
        GameCanvas.setActive(true);
        listener.onClose();
    }
}
