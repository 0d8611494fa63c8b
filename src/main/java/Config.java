/**
 * Tuning constants of the mini-games, in MathUtil fixed point (ONE = 1.0) unless noted. World
 * units: GameLevelScene's are map tiles (y up), MenuScreen's 48 px (y up), PlayScreen's 24 px
 * (y up); speeds are units per second, accelerations units per second squared, and "per tick"
 * values apply each 33 ms step. Gravity is a positive magnitude that the callers subtract.
 */
public class Config {

    private static final int U = MathUtil.ONE;

    // ---- GameLevelScene (swim race): tiles, y up ----

    /** Swim speed at the start; underwater turning keeps this length. */
    public static final int START_SPEED_X = MathUtil.toFixed(8);

    /** The chaser's speed: below what a swimmer at the base speed makes good on average. */
    public static final int SCROLL_SPEED = MathUtil.toFixed(5);

    /** How far behind the swimmer the chaser starts. */
    public static final int START_SCROLL_OFFSET = MathUtil.toFixed(8);

    /** Speed factor added by a press underwater (at most one per 200 ms). */
    public static final int PRESS_BOOST = MathUtil.ratio(1, 5);

    /** Speed factor lost per tick underwater (about 0.3 per second). */
    public static final int GROUND_DRAG = MathUtil.ratio(1, 100);

    /** Speed factor added when leaving the water. */
    public static final int TAKEOFF_BOOST = MathUtil.ratio(1, 4);

    /** Cap of the speed factor. */
    public static final int MAX_SPEED = MathUtil.toFixed(2);

    /** Speed factor lost per tick inside a trigger zone, down to ZONE_MIN_SPEED. */
    public static final int ZONE_DRAG = MathUtil.ratio(1, 20);

    public static final int ZONE_MIN_SPEED = MathUtil.ratio(1, 2);

    /** Speed factor above which sparks trail the swimmer. */
    public static final int SPARK_SPEED = MathUtil.ratio(3, 2);

    /** The chaser's hit box, tiles. */
    public static final int GOAL_WIDTH = MathUtil.toFixed(2);

    public static final int GOAL_HEIGHT = MathUtil.toFixed(3);

    /** Intro camera pan: plain pixels per second (GameLevelScene adds MathUtil.mul(PAN_SPEED, dt s) to a pixel x). */
    public static final int PAN_SPEED = 240;

    /** Falling faster than this (tiles per second, negative) moves the clouds with the view. */
    public static final int DIVE_SPEED_Y = MathUtil.toFixed(-10);

    /** Pull out of the water (GameLevelScene) and on the hopper ball (PlayScreen). */
    public static final int GRAVITY = MathUtil.toFixed(20);

    // ---- MenuScreen (bounce runner): 48 px units, y up ----

    public static final int INITIAL_VX = MathUtil.toFixed(6);

    public static final int INITIAL_VY = MathUtil.toFixed(6);

    /** Gravity while rising and while falling. */
    public static final int GRAVITY_UP = MathUtil.toFixed(10);

    public static final int GRAVITY_DOWN = MathUtil.toFixed(14);

    /**
     * A charged landing adds lerp(MIN_BOUNCE_VX, MAX_BOUNCE_VX, charge) to the run speed and
     * bounces at lerp(MIN_BOUNCE_VY, MAX_BOUNCE_VY, charge); a perfect one adds
     * MAX_BOUNCE_VX * FULL_POWER_BOOST. MIN_BOUNCE_VX is also the floor of an uncharged landing.
     */
    public static final int MIN_BOUNCE_VX = MathUtil.toFixed(1);

    public static final int MAX_BOUNCE_VX = MathUtil.toFixed(2);

    public static final int MIN_BOUNCE_VY = MathUtil.toFixed(6);

    public static final int MAX_BOUNCE_VY = MathUtil.toFixed(10);

    public static final int FULL_POWER_BOOST = MathUtil.ratio(3, 2);

    /**
     * MenuScreen: an uncharged landing loses vx / GROUND_FRICTION. PlayScreen: the waiting ball's
     * friction rate per second.
     */
    public static final int GROUND_FRICTION = MathUtil.toFixed(4);

    /** Each step moves by vx less vx / 10 * AIR_DRAG (5 %). */
    public static final int AIR_DRAG = MathUtil.ratio(1, 2);

    /** A new item pattern is placed SPAWN_MIN_DX..SPAWN_MAX_DX ahead, at height SPAWN_MIN_Y..SPAWN_MAX_Y. */
    public static final int SPAWN_MIN_DX = MathUtil.toFixed(8);

    public static final int SPAWN_MAX_DX = MathUtil.toFixed(14);

    public static final int SPAWN_MIN_Y = MathUtil.toFixed(1);

    public static final int SPAWN_MAX_Y = MathUtil.toFixed(4);

    /** The next pattern is placed once the ball is this far past the last one's x. */
    public static final int SPAWN_DISTANCE = MathUtil.toFixed(20);

    /** Pattern offsets are multiplied by this. */
    public static final int PATTERN_SCALE = MathUtil.ratio(3, 4);

    /** Item patterns: each {x, y} in fixed point, scaled by PATTERN_SCALE. */
    public static final int[][][] ITEM_PATTERNS = {
        {{0, 0}, {U, 0}, {2 * U, 0}, {3 * U, 0}, {4 * U, 0}},
        {{0, 0}, {U, U}, {2 * U, 2 * U}, {3 * U, U}, {4 * U, 0}},
        {{0, 2 * U}, {U, U}, {2 * U, 0}, {3 * U, U}, {4 * U, 2 * U}},
        {{0, 0}, {0, U}, {0, 2 * U}, {2 * U, 0}, {2 * U, U}, {2 * U, 2 * U}},
        {{U, 0}, {0, U}, {2 * U, U}, {U, 2 * U}},
        {{0, 0}, {U, 0}, {2 * U, 0}, {0, U}, {U, U}, {2 * U, U}},
    };

    // ---- PlayScreen (pin hopper): 24 px units, y up ----

    /** Pin spacing grows to its full random spread over this height. */
    public static final int RAMP_DISTANCE = MathUtil.toFixed(60);

    /** Sideways step between pins: PIN_MIN_DX, plus up to PIN_MAX_DX - PIN_MIN_DX at full ramp. */
    public static final int PIN_MIN_DX = MathUtil.toFixed(1);

    public static final int PIN_MAX_DX = MathUtil.toFixed(3);

    /** Height step between pins: PIN_MIN_DY, plus up to PIN_DY_RANGE at full ramp. */
    public static final int PIN_MIN_DY = MathUtil.toFixed(3);

    public static final int PIN_DY_RANGE = MathUtil.ratio(3, 2);

    /** A pickup sits this far above its pin. */
    public static final int PICKUP_OFFSET_Y = MathUtil.toFixed(1);

    /** Bounce speed off a pin: apex JUMP_SPEED^2 / (2 GRAVITY) = 4.9 units. */
    public static final int JUMP_SPEED = MathUtil.toFixed(14);

    /** Bounce speed off a spring pin (kind 2): apex 10 units. */
    public static final int SPRING_SPEED = MathUtil.toFixed(20);

    /** Steering acceleration and its speed cap. */
    public static final int STEER_ACCEL = MathUtil.toFixed(14);

    public static final int MAX_SPEED_X = MathUtil.toFixed(6);

    /** Sideways slowdown rate per second without steering. */
    public static final int AIR_FRICTION = MathUtil.toFixed(2);

    /** Boost with a full gauge: BOOST/2 when falling, +BOOST/3 when rising. */
    public static final int BOOST = MathUtil.toFixed(36);

    /**
     * Falling faster than this ends the bounces. Equal to -JUMP_SPEED, so every pin between the
     * last one and the apex can still be landed on.
     */
    public static final int FALL_LIMIT = MathUtil.toFixed(-14);

    /** Camera lead, capped velocity in units. */
    public static final int LOOK_AHEAD = MathUtil.toFixed(3);

}
