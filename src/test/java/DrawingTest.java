/*
 * Exercises the engine's drawing helpers with small hand-made inputs. A three-frame AnimationData
 * timed at 100, 200 and 300 ms drives Sprite's frame, loop, hold and completion rules. Other tests
 * round-trip Camera2's pixel/world scale, run ViewHelper particles to expiry, count Preloader's
 * queue, measure and wrap text with Font2, and resize an OffscreenBuffer's pixel array. One test
 * compares the pixels of a style-8 MenuPanel option with and without text; it alone builds the
 * full engine through Emulator.startEngine.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The drawing rules: sprite frame timing and its end, the font measure that text wrapping uses,
 * the world/pixel transforms, particle life, the staged loader's count, an option's clip between
 * its arrows and an off-screen buffer's pixels.
 */
public class DrawingTest {

    /** Frames of 100, 200 and 300 ms (600 in all). */
    private static AnimationData timed() {
        // The fifth argument is each frame's duration in ms; the second frame's -2 offsets come
        // back as getOffsetX() == 2.
        return new AnimationData(new Frame[] {new Frame(0, 0, 4, 4, 100, 0xFFFF0000),
                new Frame(-2, -2, 8, 8, 200, 0xFF00FF00), new Frame(0, 0, 2, 2, 300, 0)});
    }

    @Test
    public void spriteFramesFollowTheDurationsAndEnd() {
        Sprite once = new Sprite(timed(), false);
        // Expected frame every 99 ms: 0 and 99 fall in frame 0, 198 and 297 in frame 1, 396 to 693
        // in frame 2.
        int[] frameAt = {0, 0, 1, 1, 2, 2, 2, 2};
        for (int step = 0; step < frameAt.length; step++) {
            assertEquals("frame at " + step * 99 + " ms", frameAt[step], once.getFrame());
            // Complete from 600 ms on: false at 594, true at 693.
            assertEquals(step * 99 >= 600, once.isComplete());
            once.update(99);
        }
        // Past the end a non-looping sprite holds its last frame; a looping one starts over.
        assertEquals(2, once.getFrame());
        Sprite loop = new Sprite(timed());
        // 650 in a 600 ms loop wraps to 50, inside frame 0, while the sprite still reports
        // complete.
        loop.setTime(650);
        assertEquals(0, loop.getFrame());
        assertTrue(loop.isComplete());
        // A negative time shows frame 0.
        loop.setTime(-40);
        assertEquals(0, loop.getFrame());

        // setFrame(i) starts at frame i; setFrame(i, -2, ..) holds it; a play-once ends after the rest.
        loop.setFrame(1);
        // Frame 1 lasts 200 ms: 199 keeps it, one more moves to frame 2.
        loop.update(199);
        assertEquals(1, loop.getFrame());
        loop.update(1);
        assertEquals(2, loop.getFrame());
        // -2 holds frame 1 however long the update.
        loop.setFrame(1, -2, true);
        loop.update(5000);
        assertEquals(1, loop.getFrame());
        // Play-once from frame 1: its 200 ms plus frame 2's 300 give 500, so 499 isn't complete
        // and 500 is.
        loop.setFrame(1, 1, true);
        loop.update(499);
        assertFalse(loop.isComplete());
        loop.update(1);
        assertTrue(loop.isComplete());

        // A static sprite counts as finished and keeps the frame it is set to.
        Sprite still = new Sprite(new AnimationData(new Frame[] {new Frame(0, 0, 1, 1, 0, -1),
                new Frame(0, 0, 3, 5, 0, -1)}));
        // All durations 0: complete from the start, and an update leaves the set frame alone.
        assertTrue(still.isComplete());
        still.setFrame(1);
        still.update(1000);
        assertEquals(1, still.getFrame());
        assertEquals(3, still.getWidth());
        // The offset turns a top-left corner into the drawing position.
        Sprite moved = new Sprite(timed(), false);
        moved.setFrame(1);
        // Frame 1's -2 x offset gives getOffsetX 2.
        assertEquals(2, moved.getOffsetX());
        // Asking for frame 7 of three gives frame 2's width.
        assertEquals(moved.getFrame(2).getWidth(), moved.getFrame(7).getWidth());
    }

    @Test
    public void worldAndPixelsRoundTrip() {
        // Tile sizes including the odd 37 and 1; one tile is MathUtil.ONE world units, and every
        // pixel in -500..500 survives the round trip.
        int[] units = {24, 48, 37, 1};
        for (int u = 0; u < units.length; u++) {
            Camera2.setTileSize(units[u], true);
            assertEquals(MathUtil.ONE, Camera2.toWorld(units[u]));
            for (int px = -500; px <= 500; px += 7) {
                assertEquals(px, Camera2.toPixels(Camera2.toWorld(px)));
            }
        }
        Camera2.setTileSize(48, true);
        // At 48 pixels a tile, half a unit is 24 pixels and minus one unit is -48.
        assertEquals(24, Camera2.toPixels(MathUtil.ONE >> 1));
        assertEquals(-48, Camera2.toPixels(-MathUtil.ONE));
    }

    @Test
    public void particlesLiveTheirLifeAndTrailsUntilStopped() {
        // Right after init, id 0 is not valid; a type-4 spawn lives 500 ms, valid at 499 and gone
        // at 500.
        ViewHelper.init(MathUtil.ONE, 12);
        assertFalse(ViewHelper.isValid(0));
        int burst = ViewHelper.spawn(4, 0, 0, MathUtil.ONE, MathUtil.ONE);
        assertTrue(ViewHelper.isValid(burst));
        ViewHelper.update(499);
        assertTrue(ViewHelper.isValid(burst));
        ViewHelper.update(1);
        assertFalse(ViewHelper.isValid(burst));

        int trail = ViewHelper.spawn(2, 0, 0, 0, 0);
        // A trail stays alive as long as it keeps being moved, here for about 3 s of 33 ms frames.
        for (int t = 0; t < 3000; t += 33) {
            ViewHelper.update(33);
            ViewHelper.moveTo(trail, t, t);
        }
        assertTrue(ViewHelper.isValid(trail));
        // After stop, the trail stays valid until its dots fade: still valid 33 ms later, gone
        // after 400 more.
        ViewHelper.stop(trail);
        ViewHelper.update(33);
        assertTrue("its dots still live", ViewHelper.isValid(trail));
        ViewHelper.update(400);
        assertFalse(ViewHelper.isValid(trail));
        // A stale id stays invalid when its slot is reused.
        int next = ViewHelper.spawn(4, 0, 0, 0, 0);
        assertFalse(ViewHelper.isValid(trail));
        assertTrue(ViewHelper.isValid(next));
    }

    @Test
    public void preloadCountsQueuedIdsSkippingEmptySlots() {
        GameManager manager = GameManager.getInstance();
        // Slots of -1 are skipped and the repeated 65591 counts once, so 2 ids are queued; unload
        // empties the queue.
        manager.preload(new int[] {-1, 65591, -1, 65706, 65591});
        assertEquals(2, Preloader.remaining);
        manager.unload();
        assertEquals(0, Preloader.remaining);
    }

    @Test
    public void fontMeasuresAndWrapsWithinTheWidth() throws Exception {
        Emulator.start();
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Padding 2 widens each character by 2 pixels: "abc" is 6 wider, 'W' 2 wider.
        Font2 padded = new Font2(null, null, f, 2, 0xFFFFFF);
        assertEquals(f.stringWidth("abc") + 6, padded.stringWidth("abc"));
        assertEquals(f.charWidth('W') + 2, padded.charWidth('W'));
        // The lines are measured below with MenuPanel.fontItem, set here before wrapText runs.
        MenuPanel.fontItem = new Font2(null, null, f, 0, -1);
        String text = "The quick brown fox jumps over the lazy dog again and again";
        String[] lines = GameCanvas.wrapText(text, 60);
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Each line is narrower than 60 unless it is one character too wide to split, and the
            // lines joined give back the text, spaces included.
            assertTrue(lines[i], MenuPanel.fontItem.stringWidth(lines[i]) < 60 || lines[i].length() == 1);
            all.append(lines[i]);
        }
        assertEquals(text, all.toString());
        assertTrue(lines.length > 3);
    }

    /** The mini-games menu's style: a long option scrolls inside the room between its arrows. */
    @Test
    public void aStyle8OptionIsClippedBetweenItsArrows() throws Exception {
        Font2 font = Emulator.startEngine();
        MenuPanel.initSprites(new Sprite(AnimationData.load(131435)), new Sprite(AnimationData.load(131444)));
        // Arrow width, from which the clip's expected ends are derived.
        int arrow = GameManager.getInstance().getSprite(131435).getWidth();
        int[] with = optionPixels(font, "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW");
        int[] without = optionPixels(font, "");
        int first = -1;
        int last = -1;
        for (int i = 0; i < with.length; i++) {
            // Columns where the long text changes a pixel, with i % 240 as the x; first and last
            // mark the drawn span.
            if (with[i] != without[i]) {
                first = first == -1 ? i % 240 : Math.min(first, i % 240);
                last = Math.max(last, i % 240);
            }
        }
        // the item is at x 20, 200 wide; the arrows, centred on the clip's ends, cover half an
        // arrow of it on each side
        assertEquals(20 + arrow + arrow / 2, first);
        // For a 10-wide arrow: first is 20 + 10 + 5 = 35 and last is 220 - 10 - 5 - 1 = 204, the
        // clip's last column.
        assertEquals(220 - arrow - arrow / 2 - 1, last);
    }

    private static int[] optionPixels(Font2 font, String text) throws Exception {
        // A one-item panel in style 8; paintOptionText is private, so it is reached through
        // reflection.
        MenuPanel panel = new MenuPanel();
        panel.setup(0, 1, 3);
        panel.applyFonts(font, font, font);
        panel.setStyle(8);
        panel.setListItem(0, "", (Image[]) null, new String[] {text}, (Image[]) null, 1);
        panel.setOrigin(0, 0, 240, 20);
        Image image = Image.createImage(240, 20);
        Graphics g = image.getGraphics();
        // A white background, so any painted text pixel differs between the two images.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 240, 20);
        Method paint = MenuPanel.class.getDeclaredMethod("paintOptionText", Graphics.class, int.class, int.class, int.class, int.class, int.class);
        paint.setAccessible(true);
        paint.invoke(panel, g, 0, 20, 0, 200, 20);
        int[] pixels = new int[240 * 20];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 20);
        return pixels;
    }

    @Test
    public void anOffscreenBufferTakesPixelArraysOfAnyLength() {
        Emulator.start();
        OffscreenBuffer buffer = new OffscreenBuffer(2, 2);
        // setPixels takes the array whatever its length, shorter or longer than the buffer's 2x2 =
        // 4 pixels, and getPixels gives it back as set.
        buffer.setPixels(new int[] {1, 2});
        buffer.setPixels(new int[] {3, 4, 5});
        assertArrayEquals(new int[] {3, 4, 5}, buffer.getPixels());
        buffer.setPixels(new int[] {6});
        assertArrayEquals(new int[] {6}, buffer.getPixels());
    }
}
