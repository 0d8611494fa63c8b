import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's text drawer: draws and measures text in one colour over a MIDP Font (public field
 * font, which GameCanvas.wrapText measures with). The constructor also takes a bitmap font (an
 * image and its glyph table); the game passes none, so text always goes through the MIDP Font.
 * The int before the colour is the padding: extra pixels between characters, which MenuPanel
 * reserves once per wrapped line.
 */
public class Font2 {

    public Font font;

    private int padding;

    private int color;

    public Font2(Image image, DataInputStream glyphs, Font font, int padding, int color) throws IOException {
        this.font = font != null ? font : Font.getDefaultFont();
        this.padding = padding;
        this.color = color & 0xFFFFFF;
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int getPadding() {
        return padding;
    }

    public int charWidth(char c) {
        return font.charWidth(c) + padding;
    }

    public int stringWidth(String s) {
        return font.stringWidth(s) + padding * s.length();
    }

    /**
     * Draws s in this font's colour. anchor is a Graphics anchor; VCENTER, which MIDP text does
     * not take, centres the line's height on y.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() >> 1;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        g.setFont(font);
        g.setColor(color);
        if (padding == 0) {
            g.drawString(s, x, y, anchor);
            return;
        }
        int w = stringWidth(s);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        anchor = (anchor & ~(Graphics.HCENTER | Graphics.RIGHT)) | Graphics.LEFT;
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        for (int i = 0; i < s.length(); i++) {
            g.drawChar(s.charAt(i), x, y, anchor);
            x += charWidth(s.charAt(i));
        }
    }
}
