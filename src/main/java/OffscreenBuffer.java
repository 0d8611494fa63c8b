/*
 * Wraps an Image with its Graphics when the image is mutable, plus an optional clip rectangle, a
 * pixel array and an int grid. A clip with zero width or height counts as none: setClip then
 * resets the Graphics clip to the whole image, and readPixels and the target sizes fall back to
 * the image's origin and size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OffscreenBuffer {

    private Image image;

    /**
     * Null when the image is immutable; setClip only touches it for a mutable image.
     */
    private Graphics graphics;

    private int[] pixels;

    private int[][] grid;

    private int clipX;

    private int clipY;

    private int clipW;

    private int clipH;

    public OffscreenBuffer(final int imageId) {
        this(GameCanvas.loadImage(imageId));
    }

    public OffscreenBuffer(final int width, final int height) {
        this.image = Image.createImage(width, height);
        this.graphics = this.image.getGraphics();
    }

    public OffscreenBuffer(final Image image) {
        this.image = image;

        if (image.isMutable()) {
            this.graphics = image.getGraphics();
        }

    }

    public void setGrid(final int[][] grid) {
        this.grid = grid;
    }

    public int[][] getGrid() {
        return this.grid;
    }

    public int[] getPixels() {
        return this.pixels;
    }

    public void setPixels(final int[] src) {
        if (src != null) {
            final int pixelCount = src.length;

            // An existing array is reused only when it has src's length. Copying runs from the
            // last index down.
            if (this.pixels == null || this.pixels.length != pixelCount) {
                this.pixels = new int[pixelCount];
            }

            for (int i = pixelCount; --i >= 0; this.pixels[i] = src[i]) {
            }
        } else {
            this.pixels = null;
        }

    }

    /**
     * The clip is stored even for an immutable image, so readPixels and the target sizes still use
     * it.
     */
    public void setClip(final int x, final int y, final int clipWidth, final int clipHeight) {
        this.clipX = x;
        this.clipY = y;
        this.clipW = clipWidth;
        this.clipH = clipHeight;

        if (this.isMutableImage()) {
            if (this.hasClip()) {
                this.graphics.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
            } else {
                this.graphics.setClip(0, 0, this.image.getWidth(), this.image.getHeight());
            }
        }

    }

    public void resetClip() {
        this.setClip(0, 0, 0, 0);
    }

    public boolean hasClip() {
        return this.clipW != 0 && this.clipH != 0;
    }

    public int getClipX() {
        return this.clipX;
    }

    public int getClipY() {
        return this.clipY;
    }

    public int getClipW() {
        return this.clipW;
    }

    public int getClipH() {
        return this.clipH;
    }

    public Image getImage() {
        return this.image;
    }

    public Graphics getGraphics() {
        return this.graphics;
    }

    /**
     * Checks clipH alone, not hasClip: a clip of width 0 and height 20 counts as no clip elsewhere
     * but still gives 20 here.
     */
    public int getTargetHeight() {
        return this.clipH != 0 ? this.clipH : this.image.getHeight();
    }

    /**
     * Coordinates are relative to the clip origin when a clip is set: with a clip at (10, 20), x 5
     * and y 5 read from (15, 25). getRGB throws if the area leaves the image.
     */
    public void readPixels(final int[] rgbData, final int offset, final int scanlength, int x, int y, final int width, final int height) {
        if (this.hasClip()) {
            x += this.clipX;
            y += this.clipY;
        }

        this.image.getRGB(rgbData, offset, scanlength, x, y, width, height);
    }

    public int getTargetWidth() {
        return this.clipW != 0 ? this.clipW : this.image.getWidth();
    }

    public boolean isMutableImage() {
        return this.image.isMutable();
    }

}
