import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The screens' shared view helpers: world/screen transforms around Camera's view centre, the score
 * bonus that a finished run submits, the HUD (time, coins, pickups), the result screens, and the
 * board's boxes (dialog box, win node, badges). World values are MathUtil fixed point with world y
 * pointing up; setTileSize sets how many pixels one world unit is. The touch popup stays null: the
 * phone has no touch screen.
 */
public class Camera2 {

    /** The touch controls overlay; none on this phone (stays null). */
    public static TouchPopup popup;

    public static TouchPopup touchInput;

    public static TouchPopup overlay;

    public static TouchPopup listener;

    /** Pixels per world unit. */
    private static int unitPixels = 1;

    /** The pickups of the last finished run and what each is worth (shown on the results). */
    public static int bonusCount;

    public static int bonusValue;

    /** The bonus points submitted since the game started. */
    public static int totalBonus;

    /** The path of the current level (GameLevelScene's collectables follow it). */
    public static int[] pathData;

    /** The player colours 0..3 (slot sprite colours), for the result screens' markers. */
    private static final int[] PLAYER_COLORS = {0xC04040, 0x40C040, 0x4040C0, 0xC0C040};

    private static Font2 hudFont;

    // ---- transforms ----

    public static void setTileSize(int pixels, boolean unused) {
        unitPixels = pixels;
    }

    /** World length to pixels, rounded to the nearest pixel. */
    public static int toPixels(int w) {
        return (int) floorDiv((long) w * unitPixels + (MathUtil.ONE >> 1), MathUtil.ONE);
    }

    /** Pixels to world length, rounded to the nearest world step. */
    public static int toWorld(int px) {
        return (int) floorDiv(((long) px << (MathUtil.SHIFT + 1)) + unitPixels, (long) unitPixels << 1);
    }

    public static int toScreenX(int w) {
        return toPixels(w) - Camera.getX() + (GameCanvas.getScreenWidth() >> 1);
    }

    /** Camera.getY() is the view centre's y negated, so world y up becomes screen y down. */
    public static int toScreenY(int w) {
        return (GameCanvas.getScreenHeight() >> 1) - Camera.getY() - toPixels(w);
    }

    private static long floorDiv(long a, long b) {
        long q = a / b;
        if ((a % b != 0) && ((a < 0) != (b < 0))) {
            q--;
        }
        return q;
    }

    // ---- animations, scores, level data ----

    public static boolean isFinished(Sprite sprite) {
        return sprite.isComplete();
    }

    /** A finished run's pickups: count of them, each worth value points. */
    public static void submitScore(int count, int value) {
        bonusCount = count;
        bonusValue = value;
        totalBonus += count * value;
    }

    public static void setPathData(int[] path) {
        pathData = path;
    }

    /** The array without its entry i. */
    public static int[] removeIndex(int[] values, int i) {
        int[] out = new int[values.length - 1];
        System.arraycopy(values, 0, out, 0, i);
        System.arraycopy(values, i + 1, out, i, values.length - i - 1);
        return out;
    }

    // ---- HUD ----

    private static Font2 font() {
        if (hudFont == null) {
            try {
                hudFont = new Font2(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0,
                        0xFFFFFF);
            } catch (IOException e) {
            }
        }
        return hudFont;
    }

    /** A time in ms as seconds.hundredths; -1 (none) as --.--. */
    static String formatTime(int ms) {
        if (ms < 0) {
            return "--.--";
        }
        int hundredths = ms / 10 % 100;
        return ms / 1000 + (hundredths < 10 ? ".0" : ".") + hundredths;
    }

    /** The run's time, top right. */
    public static void drawTime(Graphics g, int ms) {
        String s = formatTime(ms);
        Font2 f = font();
        int w = f.stringWidth(s) + 6;
        int x = GameCanvas.getScreenWidth() - w - 2;
        g.setColor(0);
        g.fillRect(x, 2, w, f.getHeight() + 2);
        f.drawString(g, s, x + 3, 3, Graphics.TOP | Graphics.LEFT);
    }

    /** The coins (a yellow coin and the count), top left. */
    public static void drawCoins(Graphics g, int count) {
        drawCount(g, count, 0xFFD000);
    }

    /** The pickups (a white marker and the count), top left. */
    public static void drawScore(Graphics g, int count) {
        drawCount(g, count, 0xFFFFFF);
    }

    private static void drawCount(Graphics g, int count, int color) {
        Font2 f = font();
        String s = "x" + count;
        int h = f.getHeight();
        g.setColor(0);
        g.fillRect(2, 2, h + f.stringWidth(s) + 8, h + 2);
        g.setColor(color);
        g.fillArc(4, 4, h - 2, h - 2, 0, 360);
        f.drawString(g, s, h + 6, 3, Graphics.TOP | Graphics.LEFT);
    }

    /** The height value on its placard sprite, centred on (x, y). */
    public static void drawPlacard(Graphics g, int value, Sprite placard, int x, int y, boolean show) {
        if (!show) {
            return;
        }
        placard.paint(g, x, y);
        font().drawString(g, Integer.toString(value), x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    // ---- result screens ----

    /** Failed run, summary: the record's time only. */
    public static void drawResult(Graphics g, Font2 f, int recordTime, int playerChar, int recordChar,
            int elapsed, boolean showRecord, boolean showBonus) {
        drawResults(g, f, true, -1, recordTime, playerChar, recordChar, -1, elapsed, showRecord, showBonus);
    }

    /** Failed run against a ghost: the record's time and pickups. */
    public static void drawVersusResult(Graphics g, Font2 f, int recordTime, int playerChar, int recordChar,
            int ghostTime, int ghostCoins, int elapsed, boolean showRecord, boolean showBonus) {
        drawResults(g, f, true, -1, ghostTime, playerChar, recordChar, ghostCoins, elapsed, showRecord, showBonus);
    }

    /** Finished run, summary: the player's score (time with the bonus) and the record. */
    public static void drawScoreResult(Graphics g, Font2 f, int score, int recordTime, int playerChar,
            int recordChar, int elapsed, boolean showRecord, boolean showBonus) {
        drawResults(g, f, false, score, recordTime, playerChar, recordChar, -1, elapsed, showRecord, showBonus);
    }

    /** Finished run against a ghost: both times and the ghost's pickups. */
    public static void drawScoreVersusResult(Graphics g, Font2 f, int time, int recordTime, int playerChar,
            int recordChar, int ghostTime, int ghostCoins, int elapsed, boolean showRecord, boolean showBonus) {
        drawResults(g, f, false, time, ghostTime, playerChar, recordChar, ghostCoins, elapsed, showRecord, showBonus);
    }

    /**
     * A centred box whose lines appear one by one (a line each 300 ms of elapsed): the outcome,
     * the player's time, the submitted pickups (showBonus), the record's time with its pickups
     * (showRecord, when there is a record); coloured marks show the two characters.
     */
    private static void drawResults(Graphics g, Font2 f, boolean failed, int time, int recordTime,
            int playerChar, int recordChar, int recordCoins, int elapsed, boolean showRecord, boolean showBonus) {
        String[] lines = new String[4];
        int[] marks = {-1, playerChar, -1, -1};
        int n = 0;
        lines[n++] = failed ? "失败!" : "完成!";
        lines[n++] = "时间 " + (failed ? formatTime(-1) : formatTime(time));
        if (showBonus) {
            lines[n++] = "金币 " + bonusCount + " x " + bonusValue;
        }
        if (showRecord && recordTime != -1) {
            marks[n] = recordChar;
            lines[n++] = "纪录 " + formatTime(recordTime) + (recordCoins >= 0 ? "  金币 " + recordCoins : "");
        }
        int sw = GameCanvas.getScreenWidth();
        int lineHeight = f.getHeight() + 4;
        int h = lineHeight * n + 12;
        int y = (GameCanvas.getScreenHeight() - h) >> 1;
        g.setColor(0x202040);
        g.fillRect(10, y, sw - 20, h);
        g.setColor(0xFFFFFF);
        g.drawRect(10, y, sw - 21, h - 1);
        for (int i = 0; i < n && elapsed >= i * 300; i++) {
            int ly = y + 6 + i * lineHeight;
            int mark = marks[i];
            if (mark >= 0 && mark < PLAYER_COLORS.length) {
                g.setColor(PLAYER_COLORS[mark]);
                g.fillRect(16, ly + 2, lineHeight - 8, lineHeight - 8);
            }
            f.drawString(g, lines[i], sw >> 1, ly, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // ---- the board (LevelScreen) ----

    /** Dims the board under a box or menu drawn over it. */
    public static void beginScene(Graphics g) {
        int w = GameCanvas.getScreenWidth();
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = 0x80000000;
        }
        for (int y = 0; y < GameCanvas.getScreenHeight(); y++) {
            g.drawRGB(row, 0, w, 0, y, w, 1, true);
        }
    }

    /** Nothing stays up after a scene (the touch controls it would close do not exist here). */
    public static void endScene() {
    }

    /** After a run the board shows the new state itself; no touch controls to reset here. */
    public static void refresh(LevelScreen screen) {
    }

    /**
     * A box of size (w, h) centred on (cx, cy): filled with rgb, its border drawn with the eight
     * sprites (corners top-left, top, top-right, left, right, bottom-left, bottom, bottom-right,
     * in that order; the edges repeated along the sides) and the text on its top line.
     */
    public static void drawDialogBox(Graphics g, Font2 f, String text, int cx, int cy, int w, int h,
            Sprite topLeft, Sprite top, Sprite topRight, Sprite left, Sprite right, Sprite bottomLeft,
            Sprite bottom, Sprite bottomRight, int rgb) {
        int x = cx - (w >> 1);
        int y = cy - (h >> 1);
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
        drawEdge(top, x, y, w, true);
        drawEdge(bottom, x, y + h, w, true);
        drawEdge(left, x, y, h, false);
        drawEdge(right, x + w, y, h, false);
        paintCorner(g, topLeft, x, y);
        paintCorner(g, topRight, x + w, y);
        paintCorner(g, bottomLeft, x, y + h);
        paintCorner(g, bottomRight, x + w, y + h);
        if (text != null) {
            f.drawString(g, text, cx, y + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void paintCorner(Graphics g, Sprite s, int x, int y) {
        s.paint(g, x + s.getOffsetX() - (s.getWidth() >> 1), y + s.getOffsetY() - (s.getHeight() >> 1));
    }

    private static void drawEdge(Sprite s, int x, int y, int length, boolean horizontal) {
        int step = horizontal ? s.getWidth() : s.getHeight();
        if (step <= 0) {
            return;
        }
        for (int d = 0; d < length; d += step) {
            if (horizontal) {
                s.drawAt(x + d + s.getOffsetX(), y + s.getOffsetY() - (s.getHeight() >> 1));
            } else {
                s.drawAt(x + s.getOffsetX() - (s.getWidth() >> 1), y + d + s.getOffsetY());
            }
        }
    }

    /**
     * The board's win box: player (1..4) wins; locked says the next level needs the full
     * version, last that it was the last level.
     */
    public static void drawNode(Graphics g, int player, int color, Font2 f, boolean completed, boolean locked,
            boolean last) {
        int sw = GameCanvas.getScreenWidth();
        int lineHeight = f.getHeight() + 4;
        int h = lineHeight * 3 + 12;
        int y = (GameCanvas.getScreenHeight() - h) >> 1;
        g.setColor(completed ? 0xA5BDE0 : 0xFFBA00);
        g.fillRect(20, y, sw - 40, h);
        if (color >= 0 && color < PLAYER_COLORS.length) {
            g.setColor(PLAYER_COLORS[color]);
            g.fillRect(26, y + 6, lineHeight - 4, lineHeight - 4);
        }
        String name = player >= 1 && player <= 4 ? GameCanvas.getText(88 + player) : "";
        f.drawString(g, name, sw >> 1, y + 6, Graphics.TOP | Graphics.HCENTER);
        f.drawString(g, "胜利!", sw >> 1, y + 6 + lineHeight, Graphics.TOP | Graphics.HCENTER);
        if (locked) {
            f.drawString(g, "（锁定）", sw >> 1, y + 6 + lineHeight * 2, Graphics.TOP | Graphics.HCENTER);
        } else if (last) {
            f.drawString(g, "全部完成!", sw >> 1, y + 6 + lineHeight * 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** A cell's coin value in a small badge centred on (x, y). */
    public static void drawBadge(Graphics g, int value, int x, int y, boolean show, boolean outline) {
        if (!show) {
            return;
        }
        Font2 f = font();
        String s = Integer.toString(value);
        int w = f.stringWidth(s) + 6;
        int h = f.getHeight() + 2;
        g.setColor(0xFFD000);
        g.fillRoundRect(x - (w >> 1), y - (h >> 1), w, h, 6, 6);
        if (outline) {
            g.setColor(0);
            g.drawRoundRect(x - (w >> 1), y - (h >> 1), w - 1, h - 1, 6, 6);
        }
        f.drawString(g, s, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * The touch controls overlay that the screens feed when one exists. This phone has no touch
     * screen, so none is ever made and the calls do nothing.
     */
    public static class TouchPopup {

        /** A frame's time or key tick. */
        public void update(int value) {
        }

        /** A pointer or tile event at (a, b). */
        public void handlePointer(int a, int b) {
        }

        public void resize(int w, int h) {
        }
    }
}
