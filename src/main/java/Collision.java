import javax.microedition.lcdui.Graphics;

/**
 * Rectangle tests in screen pixels: box overlap, box against a sprite's first frame, point in
 * box, the side a moving point entered a map tile from, and a vertical colour band.
 */
public class Collision {

    /** Whether two boxes share area; boxes that only touch at an edge do not. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** The box against frame 0 of sprite drawn at (sx, sy). */
    public static boolean hitsSprite(int x, int y, int w, int h, Sprite sprite, int sx, int sy) {
        Frame f = sprite.getFrame(0);
        return intersects(x, y, w, h, sx + f.getX(), sy + f.getY(), f.getWidth(), f.getHeight());
    }

    /** 1 when (px, py) lies in the box (left and top edges included), else 0. */
    public static int pointInRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h ? 1 : 0;
    }

    /**
     * The tile at (col, row) of a layerW by layerH grid, drawn at (x, y, w, h), was hit by a point
     * now at (px, py) that was at (prevX, prevY): fills and returns hit as {1, neighbour, side}.
     * side is where the point came from, judged from its previous place against the tile's centre
     * (0 top, 1 left, 2 right, 3 bottom, screen y down). neighbour is 1 up, 2 left, 3 right or
     * 4 down when the tile on that side is solid too, so the surface is that tile's, else 0.
     */
    public static int[] resolveHit(int x, int y, int w, int h, int px, int py, int prevX, int prevY,
            Tile[] tiles, int col, int row, int layerW, int layerH, int[] hit) {
        if (hit == null) {
            hit = new int[3];
        }
        long dx = (prevX - (x + (w >> 1)));
        long dy = (prevY - (y + (h >> 1)));
        int side;
        if (Math.abs(dx) * h > Math.abs(dy) * w) {
            side = dx < 0 ? 1 : 2;
        } else {
            side = dy < 0 ? 0 : 3;
        }
        int ncol = col;
        int nrow = row;
        switch (side) {
            case 0:
                nrow--;
                break;
            case 1:
                ncol--;
                break;
            case 2:
                ncol++;
                break;
            default:
                nrow++;
                break;
        }
        int neighbour = 0;
        if (ncol >= 0 && nrow >= 0 && ncol < layerW && nrow < layerH && tiles[nrow * layerW + ncol] != null) {
            neighbour = side == 0 ? 1 : side == 1 ? 2 : side == 2 ? 3 : 4;
        }
        hit[0] = 1;
        hit[1] = neighbour;
        hit[2] = side;
        return hit;
    }

    /**
     * Fills the box with a gradient from rgbA to rgbB in steps bands; mode 0 runs top to bottom,
     * any other mode left to right.
     */
    public static void drawBand(Graphics g, int rgbA, int rgbB, int x, int y, int w, int h, int mode, int steps) {
        if (steps < 1) {
            steps = 1;
        }
        int size = mode == 0 ? h : w;
        for (int i = 0; i < steps; i++) {
            int from = size * i / steps;
            int to = size * (i + 1) / steps;
            int c = 0;
            for (int s = 0; s <= 16; s += 8) {
                int a = rgbA >> s & 0xFF;
                int b = rgbB >> s & 0xFF;
                c |= (steps == 1 ? a : a + (b - a) * i / (steps - 1)) << s;
            }
            g.setColor(c);
            if (mode == 0) {
                g.fillRect(x, y + from, w, to - from);
            } else {
                g.fillRect(x + from, y, to - from, h);
            }
        }
    }

}
