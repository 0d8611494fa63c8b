import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The particle effects: emitters of small coloured dots with a position, a velocity and a life,
 * in a fixed pool. spawn(type, x, y, w, h) starts an emitter
 * over a world rectangle and gives its id; a burst type throws its dots once, a trail type keeps
 * throwing them as moveTo moves it, until stop stops it. An id is valid while its emitter
 * runs or any of its dots lives. Positions are world fixed point; init(scale, bits) sets
 * how they become pixels: px = pos * scale >> (2 * bits). Velocities are world units a second,
 * time is in ms. Layer 1 holds the trail types, layer 2 the bursts, layer 0 draws them all.
 */
public class ViewHelper {

    /**
     * A static final field, so MathUtil.toFixed(32) runs once when the class loads and the result
     * stays fixed.
     */
    protected static final int DEFAULT_TILE_SIZE = MathUtil.toFixed(32);

    private static final int MAX_PARTICLES = 96;

    private static final int MAX_EMITTERS = 16;

    /** Per type 0..11: colour, life (ms), dots per burst, ms between dots of a trail (0 = burst). */
    private static final int[] TYPE_COLOR = {0xFF8000, 0xA0A0A0, 0xFFFFFF, 0xFFFFFF, 0xFFE040, 0xFFFFFF,
            0xFF4040, 0xFFFFFF, 0xE0E0E0, 0xC0C0C0, 0x40FF40, 0xFFFF80};

    private static final int[] TYPE_LIFE = {300, 500, 400, 500, 500, 500, 400, 400, 900, 900, 300, 300};

    private static final int[] TYPE_COUNT = {1, 6, 1, 6, 8, 6, 6, 6, 1, 1, 1, 1};

    private static final int[] TYPE_INTERVAL = {40, 0, 60, 0, 0, 0, 0, 0, 200, 200, 80, 50};

    private static final Random random = new Random();

    private static int scale = DEFAULT_TILE_SIZE;

    private static int bits = 12;

    /** Random speed range of each type's dots (world units a second), from setSpeedRange. */
    private static int[] speedMin = new int[TYPE_COLOR.length];

    private static int[] speedMax = new int[TYPE_COLOR.length];

    // The dots: owning emitter id (-1 = free), position, velocity, age and life (ms).
    private static int[] owner = newFilled(MAX_PARTICLES);
    private static int[] px = new int[MAX_PARTICLES];
    private static int[] py = new int[MAX_PARTICLES];
    private static int[] vx = new int[MAX_PARTICLES];
    private static int[] vy = new int[MAX_PARTICLES];
    private static int[] age = new int[MAX_PARTICLES];
    private static int[] life = new int[MAX_PARTICLES];

    // The emitters: id (-1 = free), type, rectangle, velocity, share of it (%), running, clock.
    private static int[] emitterId = newFilled(MAX_EMITTERS);
    private static int[] emitterType = new int[MAX_EMITTERS];
    private static int[] ex = new int[MAX_EMITTERS];
    private static int[] ey = new int[MAX_EMITTERS];
    private static int[] ew = new int[MAX_EMITTERS];
    private static int[] eh = new int[MAX_EMITTERS];
    private static int[] evx = new int[MAX_EMITTERS];
    private static int[] evy = new int[MAX_EMITTERS];
    private static int[] share = new int[MAX_EMITTERS];
    private static boolean[] running = new boolean[MAX_EMITTERS];
    private static int[] clock = new int[MAX_EMITTERS];

    /** Ids are slot + MAX_EMITTERS * generation, from generation 1, so 0 and stale ids are invalid. */
    private static int generation = 1;

    /** unitScale: the scale of a world unit; fractionBits: the fixed-point bits. Clears all effects. */
    public static void init(int unitScale, int fractionBits) {

        scale = unitScale;
        bits = fractionBits;
        for (int i = 0; i < MAX_PARTICLES; i++) {
            owner[i] = -1;
        }
        for (int i = 0; i < MAX_EMITTERS; i++) {
            emitterId[i] = -1;
        }
        for (int i = 0; i < speedMax.length; i++) {
            speedMin[i] = 0;
            speedMax[i] = 0;
        }
    }

    /** Moves every effect on by dt ms. */
    public static void update(int dt) {

        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (owner[i] != -1) {
                age[i] += dt;
                if (age[i] >= life[i]) {
                    owner[i] = -1;
                } else {
                    px[i] += (int) ((long) vx[i] * dt / 1000);
                    py[i] += (int) ((long) vy[i] * dt / 1000);
                }
            }
        }
        for (int e = 0; e < MAX_EMITTERS; e++) {
            if (emitterId[e] == -1) {
                continue;
            }
            int interval = TYPE_INTERVAL[emitterType[e]];
            if (running[e] && interval > 0) {
                clock[e] += dt;
                while (clock[e] >= interval) {
                    clock[e] -= interval;
                    emit(e);
                }
            }
            if (!running[e] && countDots(emitterId[e]) == 0) {
                emitterId[e] = -1;
            }
        }
    }

    /** layer: 0 = all; id: an emitter id or -1 for all; dx, dy: the pixel offset. */
    public static void paint(Graphics g, int layer, int id, int dx, int dy) {

        for (int i = 0; i < MAX_PARTICLES; i++) {
            int dotOwner = owner[i];
            if (dotOwner == -1 || (id != -1 && dotOwner != id)) {
                continue;
            }
            int type = emitterType[dotOwner % MAX_EMITTERS];
            int dotLayer = TYPE_INTERVAL[type] > 0 ? 1 : 2;
            if (layer == 0 || layer == dotLayer) {
                g.setColor(TYPE_COLOR[type]);
                g.fillRect(toPixels(px[i]) + dx - 1, toPixels(py[i]) + dy - 1, 2, 2);
            }
        }
    }

    /**
     * Starts an emitter of type type over the world rectangle centred on (x, y), w wide and h
     * high, and gives its id (-1 when all emitters are busy).
     */
    public static int spawn(int type, int x, int y, int w, int h) {

        for (int e = 0; e < MAX_EMITTERS; e++) {
            if (emitterId[e] == -1) {
                emitterId[e] = e + MAX_EMITTERS * generation++;
                if (generation > 100000) {
                    generation = 1;
                }
                emitterType[e] = type;
                ex[e] = x;
                ey[e] = y;
                ew[e] = w;
                eh[e] = h;
                evx[e] = 0;
                evy[e] = 0;
                share[e] = 100;
                clock[e] = 0;
                // A burst throws its dots now and runs no longer.
                running[e] = TYPE_INTERVAL[type] > 0;
                for (int n = 0; n < TYPE_COUNT[type]; n++) {
                    emit(e);
                }
                return emitterId[e];
            }
        }
        return -1;
    }

    public static boolean isValid(int index) {
        if (index >= 0 && emitterId[index % MAX_EMITTERS] == index) {
            return true;
        }
        return false;
    }

    /**
     * Gives emitter id the velocity (velX, velY); its dots take percent percent of it. Dots
     * already thrown take it too (a burst is thrown before this call).
     */
    public static void setVelocity(int id, int velX, int velY, int percent) {

        if (!isValid(id)) {
            return;
        }
        int e = id % MAX_EMITTERS;
        evx[e] = velX;
        evy[e] = velY;
        share[e] = percent;
        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (owner[i] == id) {
                vx[i] += velX * percent / 100;
                vy[i] += velY * percent / 100;
            }
        }
    }

    /** Moves emitter id to the world point (x, y). */
    public static void moveTo(int id, int x, int y) {

        if (isValid(id)) {
            ex[id % MAX_EMITTERS] = x;
            ey[id % MAX_EMITTERS] = y;
        }
    }

    /** Stops emitter id; the id stays valid until its last dot dies. */
    public static void stop(int id) {

        if (isValid(id)) {
            running[id % MAX_EMITTERS] = false;
        }
    }

    /** Sets the random speed of type type's dots to between min and max. */
    public static void setSpeedRange(int type, int min, int max) {

        speedMin[type] = min;
        speedMax[type] = max;
    }

    /** Throws one dot from emitter slot e: a random point of its rectangle, its velocity share. */
    private static void emit(int e) {
        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (owner[i] == -1) {
                int type = emitterType[e];
                owner[i] = emitterId[e];
                px[i] = ex[e] + randomIn(ew[e]);
                py[i] = ey[e] + randomIn(eh[e]);
                int speed = speedMin[type] + randomIn(speedMax[type] - speedMin[type] + 1) / 2
                        + (speedMax[type] - speedMin[type] + 1) / 4;
                vx[i] = evx[e] * share[e] / 100 + randomIn(speed << 1);
                vy[i] = evy[e] * share[e] / 100 + randomIn(speed << 1);
                age[i] = 0;
                life[i] = TYPE_LIFE[type];
                return;
            }
        }
    }

    /** A random value in [-range/2, range/2). */
    private static int randomIn(int range) {
        if (range <= 0) {
            return 0;
        }
        return (random.nextInt() & 0x7FFFFFFF) % range - (range >> 1);
    }

    private static int countDots(int id) {
        int n = 0;
        for (int i = 0; i < MAX_PARTICLES; i++) {
            if (owner[i] == id) {
                n++;
            }
        }
        return n;
    }

    private static int toPixels(int pos) {
        return (int) (((long) pos * scale) >> (bits << 1));
    }

    private static int[] newFilled(int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = -1;
        }
        return a;
    }

}
