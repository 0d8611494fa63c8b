/*
 * Runs one level as a fixed 33 ms tick loop: process drains the host's pending ticks through
 * update, whose state machine goes from the wait screen through the camera intro, countdown, play
 * and finish to the result screen, and paintView redraws the current state in layers. During play
 * the player's key bits are recorded into the shared Session, and a second instance, linked as the
 * ghost, replays them in the same loop right after each player tick. loadStep(1) must run before
 * ticks or full painting, because it builds the map, ball and collectables. Camera and ViewHelper
 * are static, so the ghost skips every call that moves them.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Level scene: runs and draws the ball, the tile map, the collectables,
 * the chasing goal and the result screen. A second instance of this class
 * can run as a ghost that replays recorded input.
 */
public class GameLevelScene extends BaseCanvas implements GameView {
    /**
     * Spawn coordinates are divided by this to get tile units: a spawn x of 250 gives
     * div(toFixed(250), toFixed(50)), which is 5 tiles.
     */
    private static final int SPAWN_UNITS_PER_TILE_X = MathUtil.toFixed(50);
    /**
     * Same divisor for the spawn y, which is then flipped against mapHeight in loadLevel because
     * spawn rows count downward and world y counts upward.
     */
    private static final int SPAWN_UNITS_PER_TILE_Y = MathUtil.toFixed(50);
    /**
     * World y of the lower ground strip: paintBackground draws its second row from here, and
     * updateCamera keeps the camera from scrolling below it.
     */
    private static final int GROUND_OFFSET = MathUtil.toFixed(0);
    /**
     * The ball, in fixed-point tile units with y growing upward, as gravity subtracting from velY
     * and onGround testing y <= groundY show; its state is 0 or 2 with fire up and 1 or 3 with
     * fire down.
     */
    private BallState player;
    /**
     * Chosen by updateSprite from spriteIds. It is drawn, and it is also the shape every
     * Collision.hitsSprite test checks against tiles, triggers, collectables and the goal.
     */
    private Sprite playerSprite;
    /**
     * True when the ball is at or below the ground line; together with wasOnGround it marks a
     * landing (false then true) or a takeoff (true then false) within one tick.
     */
    private boolean onGround;
    private boolean wasOnGround;
    /**
     * Degrees covered by each frame of the rolling animation, 360 divided by its frame count; with
     * 36 frames each frame spans 10 degrees.
     */
    private int angleStep;
    /**
     * Position before this tick's move, handed to Collision.resolveHit as the previous point.
     */
    private int prevX;
    private int prevY;
    /**
     * Speed factor applied to velocity: capped at MAX_SPEED, and at least ONE outside a trigger
     * zone.
     */
    private int speedFactor;
    /**
     * Set when the goal's box touches the ball in state 2. It hides the ball, stops physics in
     * state 3, changes the face sprite, and stores the run as -1.
     */
    private boolean caught;
    /**
     * Milliseconds since the last press boost; updatePhysics adds the tick length and resets it to
     * 0 only when a boost is given.
     */
    private int boostTimer;
    /** Player animations, indexed by [player or ghost][direction][skin]. */
    int[][][] spriteIds = {
        {{65648, 131319, 131359, 131374}, {65647, 131364, 131326, 131297}},
        {{131156, 131363, 131302, 131347}, {131159, 131271, 131346, 131351}}
    };
    /**
     * World y of the ground line, mapHeight minus the map's ground row; goalY never goes above it.
     */
    private int groundY;
    /**
     * Start point taken from the map's start position, with the row flipped against mapHeight like
     * every other y.
     */
    private int startX;
    private int startY;
    /**
     * originX is the map's left edge (0) and originY its top (mapHeight); tile row r has its top
     * edge at originY - r * tileH.
     */
    private int originX;
    private int originY;
    /**
     * Every empty cell of the tile layer as column and row pairs, rebuilt by loadLevel for each
     * tile layer it meets.
     */
    private int[] gapCols;
    private int[] gapRows;
    /**
     * The subset of empty cells at or below the ground row; the 30 coins are placed in distinct
     * cells drawn from it.
     */
    private int[] bonusCols;
    private int[] bonusRows;
    /**
     * Thirty decorations whose x and y hold a column and row, not world coordinates; paintTiles
     * scales them by the cell size when drawing.
     */
    private BallState[] coins;
    /**
     * World x of the finish: passing it in state 2 ends the run, and the gate is drawn there.
     */
    private int finishX;
    /**
     * World width of one tile, derived in setup from the pixel width of sprite 65664 and copied
     * into the twin by linkTwin.
     */
    private int tileW;
    private int tileH;
    /**
     * Pixel width of a tile, handed to Camera2.setTileSize and ViewHelper.init.
     */
    private int tilePixels;
    /**
     * Eight regions of x, y, width and height in fixed-point map units, y measured down from the
     * top; loadLevel fills them as a 4x2 grid, and resolveCollision tests only the tiles of the
     * region that holds the ball.
     */
    int[][] collisionRects = { {0,0,0,0}, {0,0,0,0}, {0,0,0,0}, {0,0,0,0},
                           {0,0,0,0}, {0,0,0,0}, {0,0,0,0}, {0,0,0,0} };
    /**
     * Result of Collision.resolveHit: [0] is 1 on a hit, [1] a code from 1 to 4 that moves
     * hitCenter by one tile, and [2] the side, 0 to 3, that picks the bounce in updatePhysics.
     */
    int[] hitInfo;
    /**
     * World centre of the tile last hit, after the hitInfo[1] shift; the bounce places the ball
     * one tile away from it.
     */
    int hitCenterX;
    int hitCenterY;
    /**
     * Centre of the last bounce applied, -1 when nothing was hit this tick; a bounce is applied
     * only when both coordinates differ from it, which keeps an overlapping tile from flipping the
     * ball on every tick.
     */
    int lastHitX;
    int lastHitY;
    /**
     * Written only by resolveCollision; while it is set, updatePhysics drags speedFactor toward
     * ZONE_MIN_SPEED instead of holding it at or above ONE.
     */
    boolean inTriggerZone;
    /**
     * The hint animation is shown from the start of each run until updateHint sees that sprite
     * 65744 has finished.
     */
    private boolean showHint;
    /**
     * Times at which the countdown, the hint and the result screen began; each animation is drawn
     * at time minus its start, so it plays from its first frame.
     */
    private int overlayStart;
    private int hintStart;
    private int resultStart;
    /**
     * ViewHelper effect ids, -1 for none; update resets an id to -1 once ViewHelper no longer
     * reports it valid, so the next use spawns a fresh effect.
     */
    private int trailId;
    private int cloudIdA;
    private int cloudIdB;
    private int sparkId;
    /**
     * The collectables of the spawn layer; see updateCoins.
     */
    private BallState[] collectables;
    /**
     * Collectables picked up in this run; stored into the session at the end, and in mode 1 worth
     * 100 each in the shown score.
     */
    private int coinCount;
    /**
     * Hit box of frame 0 of the collectable animation: a pixel offset from the collectable's
     * screen point plus width and height, used for culling and pickup.
     */
    private int hitOffsetX;
    private int hitOffsetY;
    private int hitW;
    private int hitH;
    /**
     * World x where the landing or takeoff puff was spawned; it is always drawn on the ground
     * line.
     */
    private int bubbleX;
    private int bubbleTime;
    private int bubbleId;
    private Sprite bubble;
    /**
     * The chaser. updateScroll moves goalX forward by SCROLL_SPEED each tick and makes goalY
     * follow the ball, capped at groundY. The ball is never allowed left of goalX, and touching
     * its box ends the run as caught.
     */
    private int goalX;
    private int goalY;
    /**
     * Milliseconds spent in state 2 only, so the intro and countdown are not counted; this becomes
     * the run time.
     */
    private int elapsedTime;
    /**
     * Seeded with levelIndex, so the coin cells and collectable animation offsets repeat for a
     * level from one load to the next.
     */
    private Random rng;
    /**
     * Unseeded; it only drives the sideways drift of the cloud effects, which never feeds back
     * into play.
     */
    private Random jitterRng;
    /**
     * Set once state 0 has lasted over 2000 ms; from then on updateCamera pans at PAN_SPEED
     * instead of sitting on the goal.
     */
    private boolean pannedOut;
    private Font2 altFont;
    private Font2 hudFont;
    /**
     * Counts updatePhysics calls, one per tick in states 2 and 3 while the ball is not caught.
     */
    int physicsTicks;

    /** Top-left corner of the screen region the host gave in setBounds. */
    protected int viewX;
    protected int viewY;
    /** Map size in tiles, fixed point. */
    protected int mapWidth;
    protected int mapHeight;
    /** Set once loadStep(1) has built the level. */
    protected boolean loaded;
    /** The run record the host hands in through setCellState. */
    protected Session session;
    /** Per-tick key recorder (player) or replayer (ghost). */
    protected Timer recorder;
    /** Key bits held now (0x01 left, 0x02 right, 0x10 fire, 0x20 confirm) and this tick's copy. */
    protected int keyState;
    /**
     * Copied from keyState once per tick by syncInput. readKeys works from this copy, so the ghost
     * reads its replayed keys and never the live keyboard.
     */
    protected int frameKeys;
    /**
     * frameKeys from the previous readKeys call, used to tell a press or a release from a held
     * key.
     */
    private int lastKeys;
    /**
     * Edge flags for this tick only, set by readKeys: primaryPressed is fire going down and
     * secondaryPressed fire coming up.
     */
    protected boolean primaryPressed;
    protected boolean secondaryPressed;
    protected boolean selectPressed;
    /** Soft-key command id waiting for the next frame, -1 for none. */
    protected int pendingCommand = -1;
    /**
     * Set when the state changes in a way that needs other soft keys; process calls updateSoftKeys
     * once after its tick loop and clears it.
     */
    protected boolean commandsDirty;
    protected LevelMap map;
    protected Object spriteCache;
    /** Wrapped lines of the intro text. */
    private String[] introLines;

    /**
     * The ghost is built with null fonts, so prepareText skips text wrapping for it.
     */
    public GameLevelScene(Font2 font, Font2 altFont, Font2 hudFont) {
        this.altFont = altFont;
        this.hudFont = hudFont;
        loaded = false;
    }

    /**
     * Drawn back to front: sky, background, tiles, gate, flag, ball, triggers, effects, then the
     * HUD on top.
     */
    public void paintView(Graphics ctx) {
        // State 100 waits for a press and shows only the intro panel, before even the sky fill.
        if (state == 100) {
            paintLoading(ctx);
            return;
        }
        // Sky colour over the whole view region set in setBounds.
        ctx.setColor(0x47C8EC);
        ctx.fillRect(viewX, viewY, width, height);

        // Until loadStep(1) has run, only the sky and load progress are drawn.
        if (!loaded) {
            // Only the sky and paintProgress are drawn until loadStep(1) sets loaded.
            paintProgress(ctx);
            return;
        }

        paintBackground(ctx);

        paintTiles(ctx);

        // Finish gate, stacked from the top of the map to below the screen edge
        Sprite gate = getSprite(131243);
        // The gate is stacked from the screen y of the map top and repeated one gate height apart
        // until it passes the bottom of the screen by half a gate.
        for (int gy = Camera2.toScreenY(originY); gy <= height + (gate.getHeight() >> 1); gy += gate.getHeight()) {
            gate.setTime(time);
            gate.paint(ctx, Camera2.toScreenX(finishX), gy);
        }

        // The flag goes under the ball so the ball is seen in front of the chaser.
        paintFlag(ctx);

        paintPlayer(ctx);

        // Trigger layers are painted after the ball so trigger tiles cover it.
        paintTriggers(ctx);

        // Clip to the band from the map top down to the ground line, so cloud effects never show
        // over the ground.
        ctx.setClip(0, Camera2.toScreenY(originY), width, Camera2.toPixels(originY - groundY));
        // Each ViewHelper pass shifts by minus the camera position plus half the screen, the same
        // mapping for every effect.
        ViewHelper.paint(ctx, 1, cloudIdA, -Camera.getX() + (width >> 1), -Camera.getY() - (height >> 1));
        ViewHelper.paint(ctx, 1, cloudIdB, -Camera.getX() + (width >> 1), -Camera.getY() - (height >> 1));

        // Clip to everything below the ground line for the trail and spark effects.
        ctx.setClip(0, Camera2.toScreenY(groundY), width, height - Camera2.toScreenY(groundY));
        ViewHelper.paint(ctx, 1, trailId, -Camera.getX() + (width >> 1), -Camera.getY() - (height >> 1));
        ViewHelper.paint(ctx, 1, sparkId, -Camera.getX() + (width >> 1), -Camera.getY() - (height >> 1));

        // The full-screen clip is restored before the last effect pass and before the HUD.
        ctx.setClip(0, 0, width, height);
        ViewHelper.paint(ctx, 2, -1, -Camera.getX() + (width >> 1), -Camera.getY() - (height >> 1));

        paintBubble(ctx);

        paintOverlay(ctx);

        // Collectables are drawn after the effects and overlay, so they stay visible above them.
        paintCollectables(ctx);

        paintFace(ctx);

        // The HUD is last so the bar, time, countdown and result panels cover the scene.
        paintHud(ctx);
    }

    private void paintLoading(Graphics ctx) {
        // Shows text 124 as the title with text 131, which initLevel wrapped through prepareText,
        // so this needs initLevel to have run for the wrapped lines to exist.
        drawTitleScreen(ctx, GameCanvas.getText(124), GameCanvas.getText(131), 131189, 131447, hudFont);
    }

    private void paintBubble(Graphics ctx) {
        // No puff is active; updateBubble sets bubble to null once its animation ends.
        if (bubble == null) return;
        if (bubble.getFrameCount() > 0) {
            // The puff is drawn at the ground line whatever the ball's height, so a takeoff puff
            // stays where the ball left the ground.
            bubble.paint(ctx, Camera2.toScreenX(bubbleX), Camera2.toScreenY(groundY));
        }
    }

    private void paintCollectables(Graphics ctx) {
        // Still null before loadLevel has met a spawn layer, or after unload.
        if (collectables == null) return;

        int x, y;
        for (int idx = 0; idx < collectables.length; idx++) {
            // Status 2 means the collect animation has finished; the collectable is never drawn
            // again in this run.
            if (collectables[idx].getState() == 2) continue;
            x = Camera2.toScreenX(collectables[idx].getX());
            y = Camera2.toScreenY(collectables[idx].getY());
            // Culls by the frame-0 hit box against the screen: a collectable whose box lies fully
            // outside 0,0,width,height is skipped.
            if (Collision.intersects(x + hitOffsetX, y + hitOffsetY, hitW, hitH, 0, 0, width, height)) {
                // The animation time is the age since the last status change, so after a pickup
                // the collect animation starts at its first frame.
                drawSprite(ctx, collectables[idx].getSpriteId(), x, y, elapsedSince(collectables[idx]));
            }
        }
    }

    /**
     * Draws one grid of tiles, stored row by row from the top, at a cell size of tileW by tileH;
     * used by both tile and trigger layers.
     */
    private void paintTileLayer(Graphics ctx, Tile[] tiles, int cols, int rows) {
        int row, col, tid, tileX, tileY;

        for (row = 0; row < rows; row++) {
            for (col = 0; col < cols; col++) {
                // Index is row * cols + col, so the array holds at least rows * cols entries.
                Tile tile = tiles[row * cols + col];
                // Null cells are empty; loadLevel treats them as gaps and resolveCollision as
                // passable.
                if (tile == null) continue;
                tid = tile.getImageId();

                // Column 3 with tileW of one unit gives x = originX + 3.
                tileX = originX + MathUtil.mul(MathUtil.toFixed(col), tileW);
                // This is the bottom edge of the tile: with a tileH of one unit, row 19 of a
                // 20-row map gives 20 - 20 = 0.
                tileY = originY - MathUtil.mul(MathUtil.toFixed(row + 1), tileH);

                // The screen top of the tile is the screen y of its bottom minus one tile in
                // pixels; tiles fully off screen and tiles whose image id is -1 are skipped.
                if (!Collision.intersects(Camera2.toScreenX(tileX),
                        Camera2.toScreenY(tileY) - Camera2.toPixels(tileH),
                        Camera2.toPixels(tileW), Camera2.toPixels(tileH), 0, 0, width, height)
                        || tid == -1) continue;
                // The sprite is placed at the tile's bottom-left in screen space and shares the
                // global time, so all tiles animate in step.
                drawSprite(ctx, tid, Camera2.toScreenX(tileX), Camera2.toScreenY(tileY), time);
            }
        }
    }

    private void paintTriggers(Graphics ctx) {
        // map is null until loadMap has run.
        if (map == null) return;

        LayerEntry[] layers = map.getLayers();

        // Layers are walked from last to first, so the first layer in the map ends up drawn on
        // top.
        for (int idx = layers.length - 1; idx >= 0; idx--) {
            LayerEntry layer = layers[idx];
            // Type 7 layers are triggers; only they are drawn here, and their cell size is still
            // tileW by tileH, as paintTileLayer uses.
            switch (layer.getType()) {
                case 7:
                    Trigger trig = layer.getTrigger();
                    paintTileLayer(ctx, trig.getTiles(), trig.getColumns(), trig.getRows());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Paints the solid tile layers, then the coin decorations over them.
     */
    private void paintTiles(Graphics ctx) {
        if (map == null) return;

        LayerEntry[] layers = map.getLayers();
        int idx;
        int cellW;
        int cellH;
        int cols = 0, rows = 0;

        // Reverse order again, so layer 0 is painted last; cols and rows therefore hold the size
        // of the last tile layer painted, which is the first one in the map.
        for (idx = layers.length - 1; idx >= 0; idx--) {
            LayerEntry layer = layers[idx];
            switch (layer.getType()) {
                case 6:
                    TileLayer2 tilelayer = layer.getTileLayer();
                    Tile[] tiles = tilelayer.getTiles();

                    cols = tilelayer.getColumns();
                    rows = tilelayer.getRows();

                    paintTileLayer(ctx, tiles, cols, rows);
                    break;
                default:
                    break;
            }
        }

        int coinX, coinY;

        // A coin's cell size is the map size over that layer's column and row count, so with
        // mapWidth 40 and 40 columns a cell is one unit wide.
        for (idx = 0; idx < coins.length; idx++) {
            cellW = MathUtil.div(mapWidth, MathUtil.toFixed(cols));
            cellH = MathUtil.div(mapHeight, MathUtil.toFixed(rows));

            // Coins store a column and row, converted here to world x and to the bottom edge y, in
            // the same way as tiles.
            coinX = originX + MathUtil.mul(MathUtil.toFixed(coins[idx].getX()), cellW);
            coinY = originY - MathUtil.mul(MathUtil.toFixed(coins[idx].getY() + 1), cellH);

            // The coin is drawn half a cell to the right of its cell's left edge and culled with a
            // cell-sized box at that spot; a sprite id of -1 is not drawn.
            if (Collision.intersects(Camera2.toScreenX(coinX) + (Camera2.toPixels(cellW) >> 1),
                    Camera2.toScreenY(coinY) - Camera2.toPixels(cellH),
                    Camera2.toPixels(cellW), Camera2.toPixels(cellH), 0, 0, width, height)
                    && coins[idx].getSpriteId() != -1) {
                // Each coin adds 16 times its own x plus y to the time, so coins in different
                // cells are at different animation phases.
                drawSprite(ctx, coins[idx].getSpriteId(),
                        Camera2.toScreenX(coinX) + (Camera2.toPixels(cellW) >> 1),
                        Camera2.toScreenY(coinY),
                        time + ((coinX << 4) + (coinY << 4)));
            }
        }
    }

    private void paintHud(Graphics ctx) {
        // The top bar is repeated one sprite width apart across the whole screen width.
        Sprite bar = getSprite(65742);
        for (int x = 0; x < width; x += bar.getWidth()) {
            bar.drawAt(x, 0);
        }
        Camera2.drawTime(ctx, elapsedTime);
        // The coin counter is left off the result screen, which shows its own figures.
        if (state != 101) {
            Camera2.drawCoins(ctx, coinCount);
        }
        if (showHint) {
            // The hint text sits above the hint animation, its baseline put at the bottom of the
            // screen plus the offset and height of frame 0 plus the sprite baseline, then the
            // animation is drawn at bottom centre.
            Sprite hintAnim = GameManager.getInstance().getSprite(65744, false);
            hintAnim.setTime(time - hintStart);
            hudFont.drawString(ctx, GameCanvas.getText(36), width >> 1,
                    height + hintAnim.getFrame(0).getY() + hintAnim.getFrame(0).getHeight() + hintAnim.getBaseline(),
                    Graphics.HCENTER | Graphics.BASELINE);
            hintAnim.drawAt(width >> 1, height);
        }
        // State 1 is the countdown; it plays from overlayStart, and update moves on to play once
        // it has finished.
        if (getState() == 1) {
            Sprite countdown = GameManager.getInstance().getSprite(65739, false);
            countdown.setTime(time - overlayStart);
            countdown.drawAt(width >> 1, height >> 1);
        }
        if (state == 101) {
            // Caught runs show a plain result and reached runs a score.
            // Mode 1 gets the single-player screens; other modes get versus screens with the
            // record.
            if (caught) {
                switch (gameMode) {
                    case 1:
                        Camera2.drawResult(ctx, hudFont, session.getResult(), session.getPlayerSkin(),
                                session.getGhostSkin(), time - resultStart, true, true);
                        break;
                    default:
                        Camera2.drawVersusResult(ctx, hudFont, session.getResult(), session.getPlayerSkin(),
                                session.getGhostSkin(), session.getRecordResult(), session.getRecordCoins(),
                                time - resultStart, session.getResult() != -1, false);
                        break;
                }
            } else {
                switch (gameMode) {
                    case 1:
                        // In mode 1 the end of state 3 stored the run time minus 100 per pickup,
                        // so adding them back here shows the run time itself: 30000 ms with 5
                        // pickups is stored as 29500 and drawn as 30000.
                        Camera2.drawScoreResult(ctx, hudFont, session.getScore() + coinCount * 100,
                                session.getResult(), session.getPlayerSkin(), session.getGhostSkin(),
                                time - resultStart, true, true);
                        break;
                    default:
                        // The versus screen gets the stored value as it is, together with the
                        // record's time and pickups; the record panel is shown only when the
                        // record is not -1.
                        Camera2.drawScoreVersusResult(ctx, hudFont, session.getScore(), session.getResult(),
                                session.getPlayerSkin(), session.getGhostSkin(), session.getRecordResult(),
                                session.getRecordCoins(), time - resultStart, session.getResult() != -1, false);
                        break;
                }
            }
        }
    }

    private void paintBackground(Graphics ctx) {
        // The cloud row starts one screen width left of the map's screen x and is shifted by half
        // the camera x, rounded, so it scrolls at a different rate from the map.
        Sprite cloud = getSprite(65677);
        for (int x = Camera2.toScreenX(0) - width
                + MathUtil.round(MathUtil.mul(MathUtil.toFixed(Camera.getX()), MathUtil.ratio(5, 10)));
                x < width; x += cloud.getWidth()) {
            cloud.paint(ctx, x, Camera2.toScreenY(groundY));
        }
        // A second, animated strip is repeated across the screen at two thirds of a unit above the
        // ground offset.
        Sprite ball = getSprite(65681);
        ball.setTime(time);
        for (int x = 0; x < width; x += ball.getWidth()) {
            ball.paint(ctx, x, Camera2.toScreenY(GROUND_OFFSET + MathUtil.ratio(2, 3)));
        }
    }

    /**
     * Empty hook called in paintView between the puff and the collectables.
     */
    void paintOverlay(Graphics ctx) {}

    private void paintPlayer(Graphics ctx) {
        // The ghost is drawn first so the player stays on top. It is hidden while the record is
        // -1.
        if (ghost != null && session.getResult() != -1)
            ghost.paintGhost(ctx);
        // A caught ball is hidden; the face sprite in paintFace changes instead.
        if (!caught) {
            int x = Camera2.toScreenX(player.getX());
            int y = Camera2.toScreenY(player.getY());
            // A sprite without frames is not drawn; updateSprite leaves the sprite unchanged when
            // the skin is -1.
            if (playerSprite.getFrameCount() > 0) {
                playerSprite.paint(ctx, x, y);
            }
        }
    }

    public void paintGhost(Graphics ctx) {
        // The ghost is drawn even when caught, since caught is only ever set in the player
        // instance.
        int x = Camera2.toScreenX(player.getX());
        int y = Camera2.toScreenY(player.getY());
        if (playerSprite.getFrameCount() > 0) {
            playerSprite.paint(ctx, x, y);
        }
    }

    public void paintFlag(Graphics ctx) {
        // Flag and face are both drawn at the goal point, in screen coordinates from goalX and
        // goalY.
        drawSprite(ctx, 131437, Camera2.toScreenX(goalX), Camera2.toScreenY(goalY), time);
    }

    public void paintFace(Graphics ctx) {
        // The face changes to its caught animation once the goal has reached the ball.
        int faceAnim = 131414;
        if (caught)
            faceAnim = 131413;
        drawSprite(ctx, faceAnim, Camera2.toScreenX(goalX), Camera2.toScreenY(goalY), time);
    }

    /**
     * Tile size is taken again from sprite 65664 on every call. Only the non-ghost instance
     * creates a ghost.
     */
    public void setup(int level, int exit) {
        // The base setup runs first; the tile size read next depends only on sprite 65664.
        super.setup(level, exit);

        // Width and height come from the same sprite; tilePixels keeps the width for Camera2 and
        // ViewHelper.
        int w = GameManager.getInstance().getSpriteData(65664).getWidth();
        int h = GameManager.getInstance().getSpriteData(65664).getHeight();
        tilePixels = GameManager.getInstance().getSpriteData(65664).getWidth();

        // Camera2 must know the tile size before toWorld is used for tileW and tileH just below.
        Camera2.setTileSize(tilePixels, true);
        ViewHelper.init(MathUtil.toFixed(tilePixels), 12);
        tileW = Camera2.toWorld(w);
        tileH = Camera2.toWorld(h);

        // Only the non-ghost builds a twin, so the chain stops at one ghost; setGhost reads
        // session, so setCellState must have run before setup.
        if (!isGhost) {
            setGhost(new GameLevelScene(null, null, null));
        }
    }

    private void initLevel() {
        // The recorder and both generators are made before loadLevel, because loadLevel draws from
        // rng through randomIndex.
        recorder = new Timer();
        rng = new Random(levelIndex);
        jitterRng = new Random();
        // Wraps the intro text for the title screen; the ghost has no font and skips it.
        prepareText(hudFont, 131);
        loadLevel();

        // The ball is built after the map, since clearSelection later places it at the start point
        // the map gives.
        player = new BallState();
        hitInfo = new int[3];
        // Taken from the frame count of sprite 65648; updateFacing assumes the ball sprites have
        // the same count.
        angleStep = 360 / GameManager.getInstance().getSprite(65648, false).getFrameCount();
        hitInfo = new int[3];
    }

    public void clearSelection() {
        // The run's own time is zeroed; the record value read first is written back when it is not
        // 0.
        int last = session.getResult();
        session.setResult(0);
        if (last != 0) {
            session.setPreviousResult(last);
        }
        // Every collectable goes back to status 0 and is stamped with the current time, so all can
        // be picked up again.
        coinCount = 0;

        for (int idx = 0; idx < collectables.length; idx++) {
            setStatus(collectables[idx], 0);
        }

        // Both flags start true so the first tick on the ground counts as neither a landing nor a
        // takeoff.
        onGround = true;
        wasOnGround = true;

        player.setX(startX);
        player.setY(startY);
        // The ball starts with a horizontal speed only; ground rotation and gravity shape it
        // later.
        player.setVelX(Config.START_SPEED_X);
        player.setVelY(0);

        // Status 2 is the released-fire state, the same one startJump sets.
        setStatus(player, 2);
        // speedFactor starts at ONE, the floor kept outside trigger zones.
        speedFactor = MathUtil.ONE;
        caught = false;
        boostTimer = 0;
        updateSprite();

        // -1 marks no remembered hit, so the first real hit always bounces.
        hitCenterX = -1;
        hitCenterY = -1;
        lastHitX = -1;
        lastHitY = -1;
        inTriggerZone = false;

        // The goal starts at the left map edge at the ball's height.
        goalX = originX;
        goalY = player.getY();

        // State 99 hides the puff sprite and moves on to 100 on the next tick.
        setState(99);
        // The ghost only restarts its replay from the record's key log; camera, effects and soft
        // keys belong to the player instance.
        if (isGhost) {
            recorder.startPlayback(session.getGhostRecording());
            return;
        } else {
            // Effect ids are forgotten, so the next uses spawn new effects.
            trailId = -1;
            cloudIdA = -1;
            cloudIdB = -1;
            // The camera starts on the goal and follows with smoothing at one seventh.
            Camera.setPosition(Camera2.toPixels(goalX), Camera2.toPixels(goalY));
            Camera.setFollow(MathUtil.ratio(1, 7), Camera.SMOOTH);
            // The countdown and hint animations are set back to frame 0 for the new run.
            GameManager.getInstance().getSprite(65739, false).setFrame(0);
            GameManager.getInstance().getSprite(65744, false).setFrame(0);

            commandsDirty = true;
            showHint = true;
            pannedOut = false;
            // The ghost is reset first and a fresh key log is made before recording starts, so
            // this run's keys never overwrite the log being replayed.
            if (ghost != null) {
                ghost.clearSelection();
                session.newRecording();
                recorder.startRecording(session.getRecording());
            }
        }
    }

    private void loadLevel() {
        // Level index 0 to 4 picks the map resource; other values leave map as it was.
        switch (levelIndex) {
            case 0:
                loadMap(983085);
                break;
            case 1:
                loadMap(983089);
                break;
            case 2:
                loadMap(983093);
                break;
            case 3:
                loadMap(983097);
                break;
            case 4:
                loadMap(983104);
                break;
            default:
                break;
        }

        // The finish column is turned into a fixed-point world x.
        finishX = MathUtil.toFixed(map.getFinishX());

        LayerEntry[] layers = map.getLayers();
        int layerIdx;
        int row, col;
        int x, y;
        TileLayer2 tilelayer;

        // The first tile layer defines the map size, start and ground line
        for (layerIdx = 0; layerIdx < layers.length; layerIdx++) {
            // Only the first type 6 layer sets map size, start, ground and origin, thanks to the
            // break at the end.
            LayerEntry layer = layers[layerIdx];
            if (layer.getType() != 6) continue;
            tilelayer = layer.getTileLayer();
            tilelayer.getTiles();

            mapWidth = MathUtil.toFixed(tilelayer.getColumns());
            mapHeight = MathUtil.toFixed(tilelayer.getRows());
            startX = MathUtil.toFixed(map.getStartPosition()[0]);
            // Start and ground rows are counted downward, so they are flipped: a 20-row map with
            // start row 5 gives startY 15.
            startY = mapHeight - MathUtil.toFixed(map.getStartPosition()[1]);
            groundY = mapHeight - MathUtil.toFixed(map.getGroundRow());
            originX = 0;
            originY = mapHeight;
            break;
        }

        for (layerIdx = 0; layerIdx < layers.length; layerIdx++) {
            LayerEntry layer = layers[layerIdx];
            switch (layer.getType()) {
                // Each tile layer rebuilds the gap arrays and the coins, so with several tile
                // layers the last one met is kept.
                case 6: {
                    tilelayer = layer.getTileLayer();
                    Tile[] tiles = tilelayer.getTiles();
                    // First pass counts empty cells to size the arrays; the second pass fills them
                    // in the same row-major order.
                    int emptyCount = 0;
                    int bonusCount = 0;
                    for (row = 0; row < tilelayer.getRows(); row++) {
                        for (col = 0; col < tilelayer.getColumns(); col++) {
                            if (tiles[row * tilelayer.getColumns() + col] == null) {
                                emptyCount++;
                                if (row >= map.getGroundRow()) {
                                    bonusCount++;
                                }
                            }
                        }
                    }
                    gapCols = new int[emptyCount];
                    gapRows = new int[emptyCount];
                    bonusCols = new int[bonusCount];
                    bonusRows = new int[bonusCount];
                    int emptyIdx = 0;
                    int bonusIdx = 0;
                    for (row = 0; row < tilelayer.getRows(); row++) {
                        for (col = 0; col < tilelayer.getColumns(); col++) {
                            if (tiles[row * tilelayer.getColumns() + col] == null) {
                                gapCols[emptyIdx] = col;
                                gapRows[emptyIdx++] = row;
                                if (row >= map.getGroundRow()) {
                                    bonusCols[bonusIdx] = col;
                                    bonusRows[bonusIdx++] = row;
                                }
                            }
                        }
                    }
                    // Working copies from which picked cells are removed, so no two coins share a
                    // cell.
                    int[] shuffledCols = new int[bonusCols.length];
                    int[] shuffledRows = new int[bonusRows.length];
                    for (int i = 0; i < bonusCols.length; i++) {
                        shuffledCols[i] = bonusCols[i];
                        shuffledRows[i] = bonusRows[i];
                    }
                    coins = new BallState[30];
                    for (int i = 0; i < 30; i++) {
                        // randomIndex includes its bound, so passing length - 1 gives a valid
                        // index from 0 to length - 1.
                        int pick = randomIndex(shuffledCols.length - 1);
                        coins[i] = new BallState();
                        coins[i].setX(shuffledCols[pick]);
                        coins[i].setY(shuffledRows[pick]);
                        coins[i].setSpriteId(65686);
                        // Removing the picked entry from both arrays keeps columns and rows paired
                        // and shrinks the choice by one each round.
                        shuffledCols = Camera2.removeIndex(shuffledCols, pick);
                        shuffledRows = Camera2.removeIndex(shuffledRows, pick);
                    }
                    break;
                }
                // Type 8 layers hold the collectable spawns and the path data passed to Camera2.
                case 8: {
                    Level level = layer.getLevel();

                    int count = level.getSpawns().length;
                    Camera2.setPathData(level.getPathData());
                    collectables = new BallState[count];
                    // Mode 1 uses a different collectable animation from the other modes.
                    int loopAnim = gameMode == 1 ? 131487 : 65591;
                    for (int idx = 0; idx < count; idx++) {
                        Sprite coinAnim = getSprite(loopAnim);
                        coinAnim.setTime(0);
                        // The animation length bounds the random start offset given to each
                        // collectable.
                        int jitter = coinAnim.getDuration();
                        // The hit box is read from frame 0 of the same animation on every pass, so
                        // the values kept are those of the last spawn.
                        hitOffsetX = coinAnim.getFrame(0).getX();
                        hitOffsetY = coinAnim.getFrame(0).getY();
                        hitW = coinAnim.getFrame(0).getWidth();
                        hitH = coinAnim.getFrame(0).getHeight();
                        Callback spawn = level.getSpawns()[idx].getCallback();
                        collectables[idx] = new BallState();
                        collectables[idx].setSpriteId(loopAnim);
                        // Status 0 first stamps the current time, and the next line moves it up to
                        // one full animation later, so collectables do not animate in step.
                        setStatus(collectables[idx], 0);
                        collectables[idx].setTime(collectables[idx].getTime() + randomIndex(jitter));
                        // A spawn at (250, 100) on a 20-row map lands at x 5 and y 20 - 2 = 18.
                        x = MathUtil.div(MathUtil.toFixed(spawn.getCoordinates()[0]), SPAWN_UNITS_PER_TILE_X);
                        y = mapHeight - MathUtil.div(MathUtil.toFixed(spawn.getCoordinates()[1]), SPAWN_UNITS_PER_TILE_Y);
                        collectables[idx].setX(x);
                        collectables[idx].setY(y);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // Split the map into a 4x2 grid of collision regions
        int quarterW = mapWidth >> 2;
        // quarterW and halfH are plain shifts of fixed-point values: mapWidth 40 and mapHeight 20
        // give regions 10 wide and 10 high.
        int halfH = mapHeight >> 1;

        // Regions 0 to 3 cover the top half from left to right and regions 4 to 7 the bottom half,
        // each given as x, y, width and height.
        collisionRects[0][0] = 0;
        collisionRects[0][1] = 0;
        collisionRects[0][2] = quarterW;
        collisionRects[0][3] = halfH;

        collisionRects[1][0] = quarterW;
        collisionRects[1][1] = 0;
        collisionRects[1][2] = quarterW;
        collisionRects[1][3] = halfH;

        collisionRects[2][0] = quarterW * 2;
        collisionRects[2][1] = 0;
        collisionRects[2][2] = quarterW;
        collisionRects[2][3] = halfH;

        collisionRects[3][0] = quarterW * 3;
        collisionRects[3][1] = 0;
        collisionRects[3][2] = quarterW;
        collisionRects[3][3] = halfH;

        collisionRects[4][0] = 0;
        collisionRects[4][1] = halfH;
        collisionRects[4][2] = quarterW;
        collisionRects[4][3] = halfH;

        collisionRects[5][0] = quarterW;
        collisionRects[5][1] = halfH;
        collisionRects[5][2] = quarterW;
        collisionRects[5][3] = halfH;

        collisionRects[6][0] = quarterW * 2;
        collisionRects[6][1] = halfH;
        collisionRects[6][2] = quarterW;
        collisionRects[6][3] = halfH;

        collisionRects[7][0] = quarterW * 3;
        collisionRects[7][1] = halfH;
        collisionRects[7][2] = quarterW;
        collisionRects[7][3] = halfH;
    }

    public int process(int dt) {
        // -1 means stay on this screen; any other value goes back to the host.
        int action = -1;
        // A confirm bit that a soft key set was seen by the last tick, so it is cleared here and
        // lasts a single tick.
        if ((frameKeys & 0x20) != 0) {
            keyState &= ~0x20;
        }
        // A soft-key command is taken once and cleared before it is acted on.
        if (this.pendingCommand != -1) {
            int command = this.pendingCommand;
            clearCommand();
            // Command 9 leaves at once with 1, without running any tick.
            if (command == 9) {
                return 1;
            }
            // Commands 50, 53 and 14 are the ones updateSoftKeys offers in states 101, 100 and 0.
            // Each acts as a press of key bit 0x20.
            if (command == 50 || command == 53 || command == 14) {
                // The confirm bit is set on keyState, so the next syncInput copies it and readKeys
                // sees it as a press.
                keyState |= 0x20;
            }
        }

        // A popup, if one is open, is advanced once per frame with the real frame time.
        if (Camera2.popup != null) {
            Camera2.popup.update(dt);
        }
        // beginFrame and hasPending come from BaseCanvas and set how many 33 ms ticks this frame
        // runs.
        beginFrame(dt);
        while (hasPending()) {
            // The first tick that returns an action ends the loop, and the ghost does not run for
            // that tick.
            action = update();
            if (action != -1) {
                break;
            }

            // The ghost ticks right after the player in the same loop, so both stay on the same
            // tick count. It is frozen while the record is -1.
            if (ghost != null && session.getResult() != -1) {
                ((GameLevelScene) ghost).update();
            }
        }

        // Soft keys are rebuilt at most once per frame, after every tick has run.
        if (commandsDirty) {
            updateSoftKeys();
            commandsDirty = false;
        }
        return action;
    }

    public void handleKey(int key, int type) {
        super.handleKey(key, type);
        if (Camera2.popup != null) {
            Camera2.popup.resize(key, type);
        }
    }

    /**
     * Advances one fixed 33 ms tick. Because the step never depends on frame time, the ghost can
     * replay its recorded keys tick for tick. States run 99 to 100 (wait for a press), then 0
     * (camera intro), 1 (start overlay), 2 (play), 3 (three-second finish) and 101 (result
     * screen). Returns exitCode only from the result screen and -1 otherwise.
     */
    public int update() {
        // The clock moves by a fixed 33 ms whatever the frame took, which keeps the replay
        // deterministic.
        time += 33;

        if (!isGhost) {
            // updateHint also calls the updateCommon hook, so both run for the player instance
            // only.
            updateHint(33);
        }
        if (!isGhost) {
            // Ids of effects ViewHelper no longer holds are dropped, so the next use spawns a new
            // one.
            if (!ViewHelper.isValid(trailId)) {
                trailId = -1;
            }
            if (!ViewHelper.isValid(sparkId)) {
                sparkId = -1;
            }

            // ViewHelper is shared, so only the player advances it and it moves once per tick.
            ViewHelper.update(33);
        }

        switch (getState()) {
            // Camera intro: the goal already advances, and the camera moves toward the ball.
            case 0:
                syncInput();
                readKeys();

                updateScroll(33);

                // After two seconds updateCamera switches to panning at PAN_SPEED.
                if (getStateTime() > 2000) {
                    pannedOut = true;
                }
                // The intro ends when the camera reaches the ball's pixel x or when fire or
                // confirm is pressed.
                if (Camera.getX() >= Camera2.toPixels(player.getX()) || primaryPressed || selectPressed) {
                    overlayStart = time;
                    setState(1);
                    // The goal is set START_SCROLL_OFFSET behind the ball when the countdown
                    // begins.
                    goalX = player.getX() - Config.START_SCROLL_OFFSET;
                    // The ghost takes the player's position, so both start side by side.
                    if (!isGhost && ghost != null) {
                        // The ghost starts from the player's position. setPlayerX sets its x and
                        // setPlayerY sets its y.
                        ghost.setPlayerX(player.getX());
                        ghost.setPlayerY(player.getY());
                    }
                }

                if (!isGhost) {
                    updateCamera(33);
                }
                break;
            case 1:
                // startJump runs once the countdown animation has finished, for the player and for
                // the ghost it owns.
                if (Camera2.isFinished(GameManager.getInstance().getSprite(65739, false))) {
                    startJump();
                    if (ghost != null) {
                        ((GameLevelScene) ghost).startJump();
                    }
                }

                if (!isGhost) {
                    updateCamera(33);
                }
                break;
            case 2:
                // Only time in play counts toward the run time.
                elapsedTime += 33;

                // Keys must be read before the goal and physics move, so each tick acts on this
                // tick's input.
                syncInput();
                readKeys();

                // The goal moves before physics, so the ball is clamped against the goal's new x.
                updateScroll(33);

                updatePhysics(33);

                if (!isGhost) {
                    // Pickups, camera, clouds and the puff are player-only; the ghost neither
                    // collects nor moves shared views.
                    updateCoins(33);

                    updateCamera(33);

                    updateClouds();
                    updateBubble();
                }

                // Passing finishX ends a run as reached. Being caught by the goal ends it earlier,
                // with caught set.
                if (player.getX() > finishX) {
                    // State 3 runs for three seconds before the result.
                    setState(3);
                    if (!isGhost) {
                        GameCanvas.playMusic(65541, 1);
                    }
                    if (!isGhost && ViewHelper.isValid(sparkId)) {
                        ViewHelper.stop(sparkId);
                    }
                    if (!isGhost && ViewHelper.isValid(trailId)) {
                        ViewHelper.stop(trailId);
                    }
                }
                break;
            case 3:
                // A caught ball stops moving; a ball that passed the finish keeps rolling.
                if (!caught) {
                    updatePhysics(33);
                }

                if (!isGhost) {
                    updateCamera(33);

                    updateClouds();
                    updateBubble();
                }

                if (getStateTime() >= 3000) {
                    // Negative times are clamped to 0 before they are stored.
                    int runTime = elapsedTime;
                    if (runTime < 0) {
                        runTime = 0;
                    }
                    // Only the player writes pickups and time; the ghost's run is never stored.
                    if (!isGhost) {
                        session.setCoins(coinCount);
                        // A caught run stores -1 as its time.
                        if (caught) {
                            session.setResult(-1);
                            // A caught run submits 0 pickups; a finished run submits its count.
                            Camera2.submitScore(0, 100);
                        } else {
                            session.setResult(runTime);
                            Camera2.submitScore(coinCount, 100);
                        }
                    }
                    // In mode 1 the stored value becomes the run time minus 100 per pickup.
                    if (gameMode == 1 && !isGhost && !caught) {
                        session.setResult(session.getScore() - coinCount * 100);
                    }
                    // The result screen starts; resultStart times its animation.
                    setState(101);
                    commandsDirty = true;
                    resultStart = time;
                }
                break;
            // State 99 lasts one tick: it resets the puff sprite to frame 0 and asks for the soft
            // keys of state 100.
            case 99:
                hideBubble();
                setState(100);
                commandsDirty = true;
                break;
            case 100:
                syncInput();
                readKeys();
                // The wait screen stays until fire or confirm goes down.
                if (!primaryPressed && !selectPressed) {
                    break;
                }
                // hintStart is set here, so the hint starts playing when the intro begins.
                hintStart = time;
                setState(0);
                commandsDirty = true;
                break;
            case 101:
                syncInput();
                readKeys();
                // Only the player leaves the result screen, returning exitCode on fire or confirm.
                if (!isGhost && (primaryPressed || selectPressed)) {
                    return exitCode;
                }
                break;
            default:
                break;
        }

        return -1;
    }

    public void startJump() {
        // Play begins with the released-fire status, stamped with the current time.
        setState(2);
        setStatus(player, 2);
    }

    public void syncInput() {
        switch (state) {
            case 2:
                // The ghost takes its keys for each play tick from the replay in place of the
                // keyboard.
                if (isGhost) {
                    keyState = recorder.nextInput();
                    break;
                }
                // The player records its keys only when a ghost exists, one entry per play tick,
                // matching the one entry the ghost reads per tick.
                if (ghost != null) {
                    recorder.record(keyState);
                }
                break;
            default:
                break;
        }
        // Every state copies keyState, so readKeys in any state works on this tick's copy.
        frameKeys = keyState;
    }

    private void updateScroll(int dt) {
        // The tick length in seconds, 33 over 1000, used to scale speeds.
        int tickSeconds = MathUtil.ratio(dt, 1000);

        // The goal moves by SCROLL_SPEED times the tick length every tick.
        goalX += MathUtil.mul(Config.SCROLL_SPEED, tickSeconds);
        goalY = player.getY();
        // The goal follows the ball's height but never goes above the ground line.
        if (goalY > groundY) goalY = groundY;
    }

    private void updatePhysics(int dt) {
        // Each velocity is scaled by this 0.033 s tick to get this tick's movement.
        int tickSeconds = MathUtil.ratio(dt, 1000);

        physicsTicks++;

        // The ground line is a plane at groundY: at or below it the ball counts as on the ground,
        // whatever tiles lie there.
        onGround = (player.getY() <= groundY);

        boostTimer += dt;

        // Releasing fire moves status 3 to 0 and any other status to 2.
        if (secondaryPressed) {
            if (player.getState() == 3) {
                setStatus(player, 0);
            } else {
                setStatus(player, 2);
            }
        } else if (primaryPressed) {
            // Pressing fire moves status 0 to 3 and any other status to 1.
            if (player.getState() == 0) {
                setStatus(player, 3);
            } else {
                setStatus(player, 1);
            }
        }

        int velX, velY;

        // On the ground the velocity turns 3 degrees per tick, one way with fire held and the
        // other way without.
        if (onGround) {
            // A landing spawns a puff, for the player instance only.
            if (!wasOnGround && !isGhost) {
                spawnBubble(false);
            }

            // A press adds PRESS_BOOST at most once per 200 ms of boostTimer, however long it is
            // held.
            if ((primaryPressed || secondaryPressed) && boostTimer > 200) {
                // Only a press or release edge can boost, and not within 200 ms of the last boost.
                boostTimer = 0;
                speedFactor += Config.PRESS_BOOST;
            }
            // Ground drag comes off every tick on the ground, before the cap and the floor below.
            speedFactor -= Config.GROUND_DRAG;

            int delta;
            // Statuses 1 and 3 (fire down) turn by +3 degrees and all others by -3.
            if (player.getState() != 1 && player.getState() != 3) {
                delta = MathUtil.toFixed(-3);
            } else {
                delta = MathUtil.toFixed(3);
            }

            // Both rotated parts are taken from the old velocity, so the second call does not see
            // the first's result.
            velX = MathUtil2.rotateX(player.getVelX(), player.getVelY(), delta);
            velY = MathUtil2.rotateY(player.getVelX(), player.getVelY(), delta);

            if (!isGhost) {
                // The trail follows the ball; effect y is flipped as the screen height in world
                // units minus the ball's y.
                if (!ViewHelper.isValid(trailId)) {
                    trailId = ViewHelper.spawn(2, player.getX(), Camera2.toWorld(height) - player.getY(), 0, 0);
                }
                ViewHelper.moveTo(trailId, player.getX(), Camera2.toWorld(height) - player.getY());
            }
            // The spark shows only while speedFactor is above SPARK_SPEED and is stopped once it
            // drops back.
            if (!isGhost && speedFactor > Config.SPARK_SPEED) {
                if (!ViewHelper.isValid(sparkId)) {
                    sparkId = ViewHelper.spawn(11, player.getX(), Camera2.toWorld(height) - player.getY(),
                            MathUtil.ratio(1, 2), MathUtil.ratio(1, 2));
                }
                ViewHelper.setVelocity(sparkId, player.getVelX(), player.getVelY(), 80);
                ViewHelper.moveTo(sparkId, player.getX(), Camera2.toWorld(height) - player.getY());
            } else if (!isGhost && speedFactor <= Config.SPARK_SPEED && ViewHelper.isValid(sparkId)) {
                ViewHelper.stop(sparkId);
            }
        } else {
            // On takeoff the ball gets a puff and TAKEOFF_BOOST once.
            if (wasOnGround) {
                if (!isGhost) {
                    spawnBubble(true);
                }
                speedFactor += Config.TAKEOFF_BOOST;
            }
            // In the air x speed is kept and gravity times the tick length comes off y speed.
            velX = player.getVelX();
            velY = player.getVelY() - MathUtil.mul(Config.GRAVITY, tickSeconds);
            // Trail and spark stop while the ball is in the air.
            if (!isGhost && ViewHelper.isValid(trailId)) {
                ViewHelper.stop(trailId);
            }
            if (!isGhost && ViewHelper.isValid(sparkId)) {
                ViewHelper.stop(sparkId);
            }
        }

        player.setVelX(velX);
        player.setVelY(velY);

        // The cap applies first. Inside a trigger zone, speed is then dragged down to no less
        // than ZONE_MIN_SPEED; outside a zone it never drops below ONE.
        if (speedFactor > Config.MAX_SPEED) {
            // The cap comes first, so a boost can never carry speedFactor above MAX_SPEED.
            speedFactor = Config.MAX_SPEED;
        }

        // In a zone speedFactor loses ZONE_DRAG each tick down to ZONE_MIN_SPEED.
        if (inTriggerZone) {
            speedFactor -= Config.ZONE_DRAG;
            if (speedFactor < Config.ZONE_MIN_SPEED) {
                speedFactor = Config.ZONE_MIN_SPEED;
            }
        } else if (speedFactor < MathUtil.ONE) {
            speedFactor = MathUtil.ONE;
        }

        // Movement is velocity times speedFactor times tick length: velX 3 at speedFactor 1 moves
        // about 0.1 units in one tick.
        int dx = MathUtil.mul(velX, speedFactor);
        int dy = MathUtil.mul(velY, speedFactor);

        dx = MathUtil.mul(dx, tickSeconds);
        dy = MathUtil.mul(dy, tickSeconds);

        // The pre-move position is kept for resolveCollision to tell which side was crossed.
        prevX = player.getX();
        prevY = player.getY();
        player.setX(player.getX() + dx);
        player.setY(player.getY() + dy);

        // Collision runs after the move, so hitInfo describes the new position.
        resolveCollision();

        // The ball can never fall behind the goal; it is pushed to goalX and its x speed made
        // positive.
        if (player.getX() < goalX) {
            player.setX(goalX);
            player.setVelX(Math.abs(player.getVelX()));
        }

        // The goal's box is GOAL_WIDTH wide and GOAL_HEIGHT high, with its vertical centre on
        // goalY, in screen pixels.
        int goalScreenX = Camera2.toScreenX(goalX);
        int goalScreenY = Camera2.toScreenY(goalY) - Camera2.toPixels(Config.GOAL_HEIGHT >> 1);

        // Only the player can be caught, and only during play.
        if (!isGhost && state == 2
                && Collision.hitsSprite(goalScreenX, goalScreenY, Camera2.toPixels(Config.GOAL_WIDTH),
                        Camera2.toPixels(Config.GOAL_HEIGHT), playerSprite,
                        Camera2.toScreenX(player.getX()), Camera2.toScreenY(player.getY()))) {
            caught = true;
            // caught is set before state 3, so state 3 already skips physics on the next tick.
            if (state != 3) {
                setState(3);
            }
            if (!isGhost) {
                GameCanvas.playMusic(65542, 1);
            }
            if (!isGhost && ViewHelper.isValid(sparkId)) {
                ViewHelper.stop(sparkId);
            }
            if (!isGhost && ViewHelper.isValid(trailId)) {
                ViewHelper.stop(trailId);
            }
        }

        // A hit kept by resolveCollision bounces the ball; a tick with no hit clears the
        // remembered tile.
        if (hitInfo[0] == 1) {
            // Both coordinates must differ from the last bounce's tile for a new bounce.
            if ((lastHitX != hitCenterX) && (lastHitY != hitCenterY)) {
                switch (hitInfo[2]) {
                    // Side 0 flips y speed and puts the ball one tile above the hit centre; side 3
                    // puts it one tile below.
                    case 0:
                        player.setVelY(-player.getVelY());
                        player.setY(hitCenterY + tileH);
                        break;
                    // Sides 1 and 2 flip x speed and put the ball one tile left or right of the
                    // hit centre.
                    case 1:
                        player.setVelX(-player.getVelX());
                        player.setX(hitCenterX - tileW);
                        break;
                    case 2:
                        player.setVelX(-player.getVelX());
                        player.setX(hitCenterX + tileW);
                        break;
                    case 3:
                        player.setVelY(-player.getVelY());
                        player.setY(hitCenterY - tileH);
                        break;
                    default:
                        break;
                }
                // The tile just used is remembered, so further overlap with it gives no more
                // bounces.
                lastHitX = hitCenterX;
                lastHitY = hitCenterY;
            }
        } else {
            lastHitX = -1;
            lastHitY = -1;
        }
        // Saved last, so the next tick can spot a landing or takeoff.
        wasOnGround = onGround;
        // The sprite is picked again after the status and velocity changes, which also updates its
        // facing frame.
        updateSprite();
    }

    /**
     * Tests only the tiles of the collisionRects region that holds the ball, and stops after the
     * first region found. If the ball lies in no region, nothing is tested and hitInfo[0] stays 0.
     */
    private void resolveCollision() {
        // Cleared first; it stays 0 unless a solid tile is hit and kept.
        hitInfo[0] = 0;

        LayerEntry layer;
        LayerEntry[] layers = map.getLayers();
        int cell, layerW, layerH;
        int x;
        int y;
        int rectW, rectH;
        Tile[] tiles;

        for (int rect = 0; rect < collisionRects.length; rect++) {
            // Region corners are turned into screen pixels, the same space the ball is tested in.
            x = Camera2.toScreenX(originX + collisionRects[rect][0]);
            y = Camera2.toScreenY(originY - collisionRects[rect][1]);
            rectW = Camera2.toPixels(collisionRects[rect][2]);
            rectH = Camera2.toPixels(collisionRects[rect][3]);

            // Only the first region containing the ball's screen point is used.
            if (Collision.pointInRect(Camera2.toScreenX(player.getX()), Camera2.toScreenY(player.getY()),
                    x, y, rectW, rectH) == 1) {
                // Region bounds in whole cells: region 5 of a 40 by 20 map covers columns 10 to 19
                // and rows 10 to 19.
                int firstCol = MathUtil.toInt(collisionRects[rect][0]);
                int firstRow = MathUtil.toInt(collisionRects[rect][1]);
                int lastCol = firstCol + MathUtil.toInt(collisionRects[rect][2]);
                int lastRow = firstRow + MathUtil.toInt(collisionRects[rect][3]);

                // Layers are scanned in order, and the first solid tile hit returns at once.
                // Trigger layers after it keep the previous inTriggerZone for this tick.
                for (int layerIdx = 0; layerIdx < layers.length; layerIdx++) {
                    // Layers are scanned in map order, so a solid layer before a trigger layer can
                    // return before the trigger is checked.
                    layer = layers[layerIdx];
                    switch (layer.getType()) {
                        case 6: {
                            TileLayer2 tilelayer = layer.getTileLayer();
                            layerW = tilelayer.getColumns();
                            layerH = tilelayer.getRows();
                            tiles = tilelayer.getTiles();

                            // Only cells of the region are tested, not the whole layer.
                            for (int row = firstRow; row < lastRow; row++) {
                                for (int col = firstCol; col < lastCol; col++) {
                                    cell = row * layerW + col;
                                    if (tiles[cell] != null) {
                                        // In this loop y is the tile's top edge, so its screen y
                                        // is the same top the painter gets by subtracting one tile
                                        // from the bottom.
                                        x = originX + MathUtil.mul(MathUtil.toFixed(col), tileW);
                                        y = originY - MathUtil.mul(MathUtil.toFixed(row), tileH);
                                        // The tile box is tested against the ball's sprite at the
                                        // ball's screen point.
                                        if (Collision.hitsSprite(Camera2.toScreenX(x), Camera2.toScreenY(y),
                                                Camera2.toPixels(tileW), Camera2.toPixels(tileH),
                                                playerSprite, Camera2.toScreenX(player.getX()),
                                                Camera2.toScreenY(player.getY()))) {
                                            // resolveHit gets the tile, the ball's current and
                                            // previous screen points and the neighbour cells, and
                                            // refills hitInfo.
                                            hitInfo = Collision.resolveHit(Camera2.toScreenX(x),
                                                    Camera2.toScreenY(y),
                                                    Camera2.toPixels(tileW),
                                                    Camera2.toPixels(tileH),
                                                    Camera2.toScreenX(player.getX()),
                                                    Camera2.toScreenY(player.getY()),
                                                    Camera2.toScreenX(prevX),
                                                    Camera2.toScreenY(prevY),
                                                    tiles, col, row, layerW, layerH, hitInfo);
                                            // Ignore hits when already moving away from the tile side
                                            switch (hitInfo[2]) {
                                                // A hit on a side the ball is already moving away
                                                // from is cleared, so it leaves the tile without
                                                // bouncing back in.
                                                case 0:
                                                    if (player.getVelY() > 0) {
                                                        hitInfo[0] = 0;
                                                    }
                                                    break;
                                                case 1:
                                                    if (player.getVelX() < 0) {
                                                        hitInfo[0] = 0;
                                                    }
                                                    break;
                                                case 2:
                                                    if (player.getVelX() > 0) {
                                                        hitInfo[0] = 0;
                                                    }
                                                    break;
                                                case 3:
                                                    if (player.getVelY() < 0) {
                                                        hitInfo[0] = 0;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // The hit centre is the middle of the tile in world
                                            // units.
                                            hitCenterX = x + (tileW >> 1);
                                            hitCenterY = y - (tileH >> 1);
                                            // A non-zero neighbour code moves the centre one tile
                                            // up, left, right or down.
                                            if (hitInfo[1] != 0) {
                                                switch (hitInfo[1]) {
                                                    case 1:
                                                        hitCenterY += tileH;
                                                        break;
                                                    case 2:
                                                        hitCenterX -= tileW;
                                                        break;
                                                    case 3:
                                                        hitCenterX += tileW;
                                                        break;
                                                    case 4:
                                                        hitCenterY -= tileH;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }

                                            // The first solid hit ends the search for this tick.
                                            return;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // Trigger layers have their own grid, which may have a different cell size
                        // from the tile grid.
                        case 7: {
                            Trigger trig = layer.getTrigger();
                            layerW = trig.getColumns();
                            layerH = trig.getRows();
                            // Trigger cell size is map size over trigger grid size: 40 columns
                            // over 20 gives cells 2 units wide.
                            int triggerW = MathUtil.div(mapWidth, MathUtil.toFixed(layerW));
                            int triggerH = MathUtil.div(mapHeight, MathUtil.toFixed(layerH));
                            tiles = trig.getTiles();
                            // Each trigger layer clears the zone flag, then sets it if any of its
                            // tiles in the region touches the ball. The region's map rows and
                            // columns are taken in trigger cells.
                            inTriggerZone = false;
                            // Region bounds are divided by the trigger cell size: columns 10 to 20
                            // become trigger columns 5 to 10.
                            int firstTriggerRow = MathUtil.toInt(MathUtil.div(MathUtil.toFixed(firstRow), triggerH));
                            int lastTriggerRow = MathUtil.toInt(MathUtil.div(MathUtil.toFixed(lastRow), triggerH));
                            int firstTriggerCol = MathUtil.toInt(MathUtil.div(MathUtil.toFixed(firstCol), triggerW));
                            int lastTriggerCol = MathUtil.toInt(MathUtil.div(MathUtil.toFixed(lastCol), triggerW));
                            for (int row = firstTriggerRow; row < lastTriggerRow; row++) {
                                for (int col = firstTriggerCol; col < lastTriggerCol; col++) {
                                    // Trigger cells are stored row by row like tiles.
                                    cell = row * layerW + col;

                                    if (tiles[cell] != null) {
                                        // Trigger cells use the same top-edge y as solid tiles.
                                        x = originX + MathUtil.mul(MathUtil.toFixed(col), triggerW);
                                        y = originY - MathUtil.mul(MathUtil.toFixed(row), triggerH);
                                        if (Collision.hitsSprite(Camera2.toScreenX(x), Camera2.toScreenY(y),
                                                Camera2.toPixels(triggerW), Camera2.toPixels(triggerH),
                                                playerSprite, Camera2.toScreenX(player.getX()),
                                                Camera2.toScreenY(player.getY()))) {
                                            // Any one touching trigger cell is enough; the flag
                                            // stays set for the rest of the layer.
                                            inTriggerZone = true;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                // A region was found, so no other region is tested, even when no tile hit.
                return;
            }
        }
    }

    /**
     * Status 0 collectables wait, 1 play the collect animation, and
     * 2 are gone and no longer drawn.
     */
    private void updateCoins(int dt) {
        int tickDistance;
        // Tick length in seconds, used for the effect speed below.
        int tickSeconds = MathUtil.ratio(dt, 1000);

        // Levels without a spawn layer have no collectables.
        if (collectables == null) return;

        for (int idx = 0; idx < collectables.length; idx++) {
            BallState b = collectables[idx];

            // The hit box is placed at the collectable's screen point plus the frame-0 offset.
            int enemyX = Camera2.toScreenX(b.getX()) + hitOffsetX;
            int enemyY = Camera2.toScreenY(b.getY()) + hitOffsetY;

            // Only waiting collectables can be picked up, so each gives one point once.
            if (b.getState() == 0
                    && Collision.hitsSprite(enemyX, enemyY, hitW, hitH, playerSprite,
                            Camera2.toScreenX(player.getX()), Camera2.toScreenY(player.getY()))) {
                // The collectable switches to the collect animation, which paintCollectables draws
                // from status 1.
                b.setSpriteId(65706);
                setStatus(b, 1);
                // Each pickup counts once and calls the notifyCollect hook.
                coinCount++;
                notifyCollect();
                // Only the player spawns a burst at the collectable, sized to its hit box.
                if (!isGhost) {
                    int effectId = ViewHelper.spawn(4, b.getX(), Camera2.toWorld(this.height) - b.getY(),
                            Camera2.toWorld(hitW), Camera2.toWorld(hitH));
                    // The burst speed range goes up to the distance the ball covers in one tick.
                    tickDistance = MathUtil2.magnitude(MathUtil.mul(player.getVelX(), tickSeconds),
                            MathUtil.mul(player.getVelY(), tickSeconds));
                    ViewHelper.setSpeedRange(4, 0, tickDistance);
                    // The burst follows the ball's velocity, with y negated for the effect's
                    // downward axis.
                    ViewHelper.setVelocity(effectId, player.getVelX(), -player.getVelY(), 25);
                }
            } else if (b.getState() == 1) {
                // The shared collect sprite is set to this collectable's age to test whether its
                // animation has ended.
                Sprite collectAnim = GameManager.getInstance().getSprite(65706, false);
                collectAnim.setTime(elapsedSince(b));
                if (Camera2.isFinished(collectAnim)) {
                    // setState, not setStatus, so the time stamp is left as it was.
                    b.setState(2);
                }
            }
        }
    }

    private void updateHint(int dt) {
        // The hint goes away once its animation has finished.
        if (Camera2.isFinished(GameManager.getInstance().getSprite(65744, false))) {
            showHint = false;
        }

        updateCommon(dt);
    }

    private void updateBubble() {
        if (bubble == null) return;

        // The puff's time runs from bubbleTime, so it plays from frame 0.
        bubble.setTime(time - bubbleTime);
        // A finished puff is dropped, so paintBubble stops drawing it.
        if (Camera2.isFinished(bubble)) {
            bubbleId = -1;
            bubble = null;
        }
    }

    private void updateCamera(int dt) {
        // Tick length in seconds, used for the pan.
        int tickSeconds = MathUtil.ratio(dt, 1000);

        // Camera.update runs first and the clamps below correct its result.
        Camera.update(dt);

        if (state == 0) {
            // In the intro the camera pans after two seconds and before that is held on the goal.
            if (pannedOut) {
                Camera.setX(Camera.getX() + MathUtil.mul(Config.PAN_SPEED, tickSeconds));
            } else {
                // Camera y is negated, since world y grows upward and screen y downward.
                Camera.setX(Camera2.toPixels(goalX) + (width >> 1));
                Camera.setY(-Camera2.toPixels(goalY));
            }
        } else if (state == 3 && !caught) {
            // After passing the finish the camera aims at the finish line.
            Camera.setTargetX(Camera2.toPixels(finishX));
        } else {
            // Otherwise it aims ahead of the ball by three quarters of its velocity: velX 4 moves
            // the target 3 units ahead.
            Camera.setTarget(
                    Camera2.toPixels(player.getX() + MathUtil.mul(player.getVelX(), MathUtil.ratio(6, 8))),
                    -Camera2.toPixels(player.getY() + MathUtil.mul(player.getVelY(), MathUtil.ratio(6, 8))));
        }

        // The camera is kept between the map top and the ground offset, with half a screen of
        // margin.
        if (Camera.getY() < -(Camera2.toPixels(mapHeight) - (height >> 1))) {
            Camera.setY(-(Camera2.toPixels(mapHeight) - (height >> 1)));
        }
        if (Camera.getY() > Camera2.toPixels(GROUND_OFFSET) - (height >> 1)) {
            Camera.setY(Camera2.toPixels(GROUND_OFFSET) - (height >> 1));
        }
        // The camera x is kept inside the map width, with half a screen of margin.
        if (Camera.getX() < (Camera2.toPixels(0) + (width >> 1))) {
            Camera.setX(Camera2.toPixels(0) + (width >> 1));
        }
        if (Camera.getX() > (Camera2.toPixels(mapWidth) - (width >> 1))) {
            Camera.setX(Camera2.toPixels(mapWidth) - (width >> 1));
        }
        // This check comes last, so the goal stays on screen even over the map clamp, and the
        // target is set again to lead the ball.
        if (Camera.getX() < (Camera2.toPixels(goalX) + (width >> 1))) {
            Camera.setX(Camera2.toPixels(goalX) + (width >> 1));
            Camera.setTarget(
                    Camera2.toPixels(player.getX() + MathUtil.mul(player.getVelX(), MathUtil.ratio(6, 8))),
                    -Camera2.toPixels(player.getY() + MathUtil.mul(player.getVelY(), MathUtil.ratio(6, 8))));
        }
    }

    private void updateClouds() {
        if (!ViewHelper.isValid(cloudIdA)) {
            // Cloud effect A is made again whenever it has gone, with a random x drift from -5 to
            // 5 and a fixed upward speed of 6.
            cloudIdA = ViewHelper.spawn(8, player.getX(),
                    Camera2.toWorld(height) - (player.getY() + Camera2.toWorld(height)),
                    Camera2.toWorld(width << 1), Camera2.toWorld(height));
            int jitter = randomIndex2(10) - 5;
            ViewHelper.setVelocity(cloudIdA, MathUtil.toFixed(jitter),
                    MathUtil.mul(-MathUtil.ONE, MathUtil.toFixed(-6)), 100);
        }
        // Each tick both clouds move to the ball's x at the map top, in the effect's flipped y.
        ViewHelper.moveTo(cloudIdA, player.getX(), Camera2.toWorld(height) - originY);

        if (!ViewHelper.isValid(cloudIdB)) {
            cloudIdB = ViewHelper.spawn(9, player.getX(),
                    Camera2.toWorld(height) - (player.getY() + Camera2.toWorld(height)),
                    Camera2.toWorld(width << 1), Camera2.toWorld(height));
            int jitter = randomIndex2(10) - 5;
            ViewHelper.setVelocity(cloudIdB, MathUtil.toFixed(jitter),
                    MathUtil.mul(-MathUtil.ONE, MathUtil.toFixed(-6)), 100);
        }
        ViewHelper.moveTo(cloudIdB, player.getX(), Camera2.toWorld(height) - originY);

        // While the ball falls faster than DIVE_SPEED_Y, both clouds move to one screen below the
        // ball.
        if (player.getVelY() < Config.DIVE_SPEED_Y) {
            ViewHelper.moveTo(cloudIdA, player.getX(),
                    Camera2.toWorld(height) - (player.getY() - Camera2.toWorld(height)));
            ViewHelper.moveTo(cloudIdB, player.getX(),
                    Camera2.toWorld(height) - (player.getY() - Camera2.toWorld(height)));
        }
    }

    private void updateSprite() {
        int set;
        int skin;
        // The ghost uses the second sprite set and the record's skin; the player uses its own
        // skin.
        if (isGhost) {
            set = 1;
            skin = getSession().getGhostSkin();
        } else {
            set = 0;
            skin = getSession().getPlayerSkin();
        }
        // A skin of -1 leaves the sprite as it was; a twin without a log has no skin.
        if (skin == -1) return;
        // Statuses 0, 2 and 4 take the first animation, 1 and 3 the second.
        switch (player.getState()) {
            case 0:
            case 2:
            case 4:
                playerSprite = getSprite(spriteIds[set][0][skin]);
                break;
            case 1:
            case 3:
                playerSprite = getSprite(spriteIds[set][1][skin]);
                break;
            default:
                break;
        }
        // The facing frame is picked again each time the sprite is.
        updateFacing();
    }

    /** Picks the animation frame that matches the direction of travel. */
    private void updateFacing() {
        // The angle is 90 degrees minus the velocity's angle, made to fall in one turn.
        int angle = MathUtil2.normalizeAngle(MathUtil.toFixed(90)
                - MathUtil2.angle(player.getVelX(), player.getVelY(), true, true));

        // With fire down the angle is turned a half turn.
        if (player.getState() == 1 || player.getState() == 3) {
            angle = MathUtil2.normalizeAngle(angle + MathUtil.toFixed(180));
        }

        // Frames are counted down as the angle grows: with 10-degree steps and 36 frames, 25
        // degrees passes limits 10 and 20 and gets frame 33.
        int frame = playerSprite.getFrameCount() - 1;
        for (int limit = angleStep; limit <= 360; limit += angleStep) {
            if (MathUtil.round(angle) <= limit) {
                playerSprite.setFrame(frame);
                return;
            }
            frame--;
        }
    }

    private void spawnBubble(boolean takeoff) {
        // The puff stays at the x of the landing or takeoff.
        bubbleX = player.getX();
        // A takeoff and a landing use different puff animations.
        if (takeoff) {
            bubbleId = 65716;
        } else {
            bubbleId = 65715;
        }
        bubble = GameManager.getInstance().getSprite(bubbleId, false);
        // The shared sprite starts again from 0 and bubbleTime marks when.
        bubble.setTime(0);
        bubbleTime = time;
    }

    public int getLoadStatus() {
        // The loader reads 100 until the level is built, then 0.
        if (!loaded) return 100;
        return 0;
    }

    public void loadStep(int index) {
        switch (index) {
            case 1:
                // Building happens once; loaded guards repeats until unload clears it.
                if (!loaded) {
                    initLevel();

                    // The ghost builds its own map and ball from the same levelIndex.
                    if (ghost != null) {
                        ((GameLevelScene) ghost).initLevel();
                    }

                    // clearSelection runs after both are built, since it also resets the ghost.
                    clearSelection();
                    loaded = true;
                }
                break;
            case 2:
                // Loads every sprite this screen draws, then resets the manager.
                GameManager.getInstance().preload(new int[] {65648, 131319, 131359, 131374, 65647, 131364,
                        131326, 131297, 131156, 131363, 131302, 131347, 131159, 131271, 131346, 131351, 131243,
                        131181, 131200, 131189, 131447, 65742, 65744, 65739, 65677, 65681, -1, -1, -1, -1, 131437,
                        131414, 131413, 65664, 65686, 65591, 131487, 65706, 65716, 65715, 131184, 131384, 131383,
                        131105, 131099, 131122, 131103, 131110, 131096, 131178, 131188, 131197, 131185, 131173,
                        131198, 65625, 65624, 65626, 65628, 65748, 65740, 65738, 65659, 65676, 65660, 65658, 65663,
                        65666, 65657, 65667, 131247, 131386, -1, -1, -1, -1, 65674, 65675, 65671, 65672, 65670,
                        65662, 65665, 65673, 65661, 65669, 131479});
                GameManager.getInstance().reset();
                break;
            default:
                // Other steps go to the manager's own loadStep.
                GameManager.getInstance().loadStep(index);
                break;
        }
    }

    public void setPlayerX(int x) {
        // Used by the intro so the ghost starts at the player's point.
        player.setX(x);
    }

    public void setPlayerY(int y) {
        player.setY(y);
    }

    /** Returns a value from 0 to bound, both included. */
    private int randomIndex(int bound) {
        // The bound is raised by one so it is included: bound 4 gives a value from 0 to 4, and a
        // bound of -1 or less gives 0.
        if (++bound <= 0) return 0;
        return Math.abs(rng.nextInt()) % bound;
    }

    private void hideBubble() {
        // Resets the puff sprite to frame 0, which state 99 does before the wait screen.
        GameManager.getInstance().getSprite(131184, false).setFrame(0);
    }

    /** Returns a value from 0 to bound, both included. */
    private int randomIndex2(int bound) {
        // Same rule as randomIndex, from the unseeded generator; bound 10 minus 5 gives a drift
        // from -5 to 5.
        if (++bound <= 0) return 0;
        return Math.abs(jitterRng.nextInt()) % bound;
    }

    private void setStatus(BallState b, int status) {
        // Every status change also stamps the time, which elapsedSince measures from.
        b.setState(status);
        b.setTime(time);
    }

    private int elapsedSince(BallState b) {
        // A stamp set later than now, as the random start offsets of collectables are, gives a
        // negative age, which is clamped to 0 until time catches up.
        int age = time - b.getTime();
        if (age < 0) age = 0;
        return age;
    }

    protected void updateSoftKeys() {
        // Each state gets its own soft keys; 9, 50, 53 and 14 are those process acts on.
        GameCanvas.clearSoftKeys();
        switch (state) {
            case 0:
                GameCanvas.setSoftKey(14, 1);
                GameCanvas.setSoftKey(9, 0);
                break;
            case 100:
                GameCanvas.setSoftKey(53, 1);
                break;
            case 101:
                GameCanvas.setSoftKey(50, 1);
                break;
            default:
                GameCanvas.setSoftKey(9, 0);
                break;
        }
    }

    /**
     * Drops the level data and releases resources. With loaded false, the next loadStep(1)
     * builds the level again.
     */
    public void unload() {
        // Clearing loaded lets loadStep(1) build again, and releases the generators, ball, map
        // data and ghost.
        loaded = false;
        rng = null;
        player = null;
        collectables = null;
        recorder = null;
        jitterRng = null;
        spriteCache = null;
        coins = null;
        gapCols = null;
        gapRows = null;
        bonusCols = null;
        bonusRows = null;
        ghost = null;
        GameManager.getInstance().unload();
    }

    public static int[][][][] getLevelData() {
        // A new nested array is built on every call, so callers get their own copy to change.
        return new int[][][][]{{{{60, 23562, 1, 1, 14, 0, 2576, 4864, 7184, 13056, 19472, 20992, 22544, 27648, 30224,
                36608, 38160, 40960, 49168, 49664, 53520, 57600, 60944, 63232, 64272, 72192, 81680, 85504, 86800, 91648,
                92944, 93952, 94736, 95488, 97552, 99072, 100624, 102400, 108816, 110336, 112656, 119808, 125712,
                126464, 129552, 131328, 132880, 140544, 141840, 143360, 145424, 148992, 151056, 152320, 157456, 162560,
                170512, 177408, 179216, 182016},
                {98, 21054, 0, 1, 15, 0, 1552, 3072, 4624, 5888, 7440, 8960, 11024, 12800, 13840, 17664, 18960, 25856,
                35088, 36096, 37136, 38656, 39696, 40960, 42512, 45568, 46608, 47360, 48656, 49664, 54288, 55296, 56080,
                57344, 58128, 61440, 63504, 64000, 66832, 68608, 71184, 72192, 73488, 75008, 77072, 80640, 81424, 82432,
                83216, 83968, 84752, 87040, 88080, 88832, 89872, 91392, 92432, 93184, 93968, 94976, 95760, 96512, 98064,
                99584, 100368, 101632, 102416, 103168, 104208, 105216, 106256, 107264, 108048, 109312, 110864, 112640,
                113680, 118784, 120848, 121344, 127760, 128512, 130064, 131072, 132112, 132864, 133904, 137216, 138256,
                141312, 146192, 150784, 151312, 155904, 159760, 160512, 161552, 162304},
                {135, 18480, 0, 2, 11, 0, 784, 1536, 2320, 3328, 4880, 5120, 6160, 6912, 7440, 9728, 10768, 12800,
                13584, 14336, 15376, 16640, 17680, 18432, 19216, 22528, 23312, 24320, 25104, 25856, 26896, 27392, 28176,
                28928, 33296, 34048, 35344, 36352, 36880, 39168, 40720, 42240, 44816, 45568, 46608, 47616, 48912, 49664,
                50704, 51456, 52496, 52992, 54032, 57088, 58128, 58624, 59920, 60672, 61200, 62208, 62992, 65536, 66576,
                67328, 68112, 69120, 70416, 70912, 74000, 74752, 75280, 77056, 77840, 80640, 81680, 82176, 82960, 84224,
                85008, 85760, 90896, 91648, 92432, 94208, 94992, 95744, 96272, 97536, 98064, 99328, 100112, 100608,
                101648, 102400, 102928, 103936, 104720, 105472, 106256, 107264, 107792, 108544, 109584, 110080, 111888,
                112640, 113424, 115456, 116240, 116992, 117776, 118528, 119312, 120064, 120848, 121600, 122384, 123136,
                123920, 124672, 125456, 126208, 127504, 128512, 129552, 130816, 131856, 133376, 134416, 135424, 137232,
                138752, 140048, 142080, 143120}},
                {{75, 25938, 2, 2, 15, 0, 3088, 6912, 10000, 15360, 20496, 22528, 23568, 26368, 29712, 35840, 38928,
                41984, 46352, 50176, 63504, 65024, 68112, 75776, 77840, 82176, 90128, 91136, 92688, 95488, 97040, 99072,
                100880, 104960, 106000, 107008, 118800, 120320, 121872, 128256, 129808, 131072, 134160, 139008, 140560,
                141312, 147728, 148992, 150544, 151552, 152592, 157184, 157968, 160256, 162576, 165376, 166672, 169728,
                172560, 173824, 175120, 176128, 177424, 178176, 180240, 181248, 182032, 183040, 184080, 185344, 186640,
                187392, 192528, 192768, 195088},
                {128, 28050, 1, 3, 12, 0, 2832, 4864, 5648, 8704, 11280, 13312, 14096, 15104, 16912, 17920, 19216,
                20736, 23312, 25600, 26640, 28416, 30736, 31488, 34832, 35328, 36112, 39168, 39952, 40704, 41744, 42240,
                43024, 45056, 45840, 46848, 47376, 51200, 52240, 52736, 53776, 54272, 56336, 57088, 60432, 62464, 63248,
                64256, 65040, 71680, 76304, 78080, 78864, 79872, 86032, 86528, 87568, 92672, 93712, 97024, 97808, 99072,
                99856, 100864, 118288, 119040, 119824, 120832, 121616, 122880, 123920, 124672, 125456, 131072, 131856,
                143872, 148496, 149248, 154640, 158976, 165904, 166912, 170000, 175616, 176656, 177408, 178192, 180480,
                181520, 182016, 182544, 183552, 184080, 185088, 185872, 186624, 187664, 188416, 189456, 190208, 190992,
                192000, 192784, 193792, 194320, 195328, 196112, 196864, 197904, 198912, 199696, 200704, 202000, 203008,
                204048, 204800, 206096, 207104, 208400, 209152, 209936, 210944, 211984, 212736, 213520, 214784, 215824,
                216832},
                {65, 18942, 3, 4, 11, 0, 528, 2048, 3344, 4864, 6160, 6912, 7696, 8704, 9488, 10240, 11024, 11520,
                14608, 15872, 18192, 22784, 23568, 24832, 25360, 27648, 29200, 31488, 32016, 33024, 33808, 34816, 35344,
                36608, 47376, 49408, 50192, 56832, 57360, 58112, 58640, 60928, 61712, 62464, 63504, 64768, 65296, 66304,
                79888, 89088, 89616, 90624, 101904, 107776, 109840, 110848, 111888, 112896, 113424, 116736, 117776,
                120832, 138256, 141312, 142096}},
                {{68, 25014, 1, 3, 19, 0, 1040, 3072, 4112, 6912, 7952, 8704, 13072, 17408, 18704, 19456, 20496, 23040,
                37392, 43776, 50704, 52480, 53776, 56832, 63248, 63744, 67344, 68096, 69136, 69888, 70672, 71680, 72208,
                85760, 88080, 89088, 98064, 101120, 102416, 108544, 110864, 112384, 114192, 118016, 123408, 124160,
                125456, 127744, 129808, 131072, 135440, 138240, 140304, 146432, 146960, 147712, 148496, 152064, 157712,
                161024, 166928, 167424, 169232, 171264, 173072, 179968, 181264, 186624},
                {98, 19866, 1, 2, 12, 0, 784, 2304, 3600, 4864, 6416, 7424, 8720, 14336, 15376, 16384, 25104, 28672,
                30736, 31744, 32528, 33280, 34576, 35072, 36112, 36864, 37648, 38400, 39184, 40192, 41232, 41984, 43024,
                43776, 44560, 45312, 46096, 47616, 53520, 58880, 60176, 63232, 64784, 69888, 70928, 71424, 75024, 76544,
                78096, 79872, 81168, 82176, 85008, 87040, 88080, 89344, 90128, 90880, 93712, 94464, 95248, 96000, 97040,
                97792, 98576, 100352, 101904, 104704, 105488, 106496, 107280, 107776, 108048, 111104, 112656, 113152,
                118288, 119808, 120848, 125440, 127504, 128256, 129040, 129536, 130320, 130816, 131344, 132096, 132624,
                135936, 138512, 140544, 144656, 146432, 147728, 149248, 151056, 153344},
                {70, 16764, 1, 2, 15, 16, 3328, 4368, 12032, 13072, 14080, 14864, 17664, 21264, 22272, 23312, 24064,
                25104, 25856, 29456, 36608, 37392, 38912, 49680, 55808, 56336, 58624, 74000, 75776, 76560, 78592, 79376,
                80128, 83728, 83968, 86544, 88576, 89616, 90368, 90896, 93952, 94736, 95488, 96272, 100608, 101648,
                104704, 108048, 108544, 109840, 110592, 111120, 113408, 114192, 114688, 115472, 116224, 117008, 117504,
                118544, 119296, 120080, 120832, 121872, 122624, 123664, 124928, 125712, 126720, 127760}},
                {{109, 42273, 3, 4, 21, 16, 2816, 3344, 10496, 12560, 14592, 15632, 18432, 23568, 25088, 25872, 27648,
                33552, 35072, 35856, 43264, 47376, 48384, 56080, 59392, 60176, 67328, 69392, 79104, 81680, 84992, 87056,
                90624, 92176, 93440, 109840, 124160, 126736, 134656, 136720, 139008, 149264, 151552, 152848, 165376,
                167696, 169984, 175376, 176896, 178192, 181248, 188688, 192256, 194576, 197120, 199184, 202496, 205072,
                206848, 209168, 211456, 213264, 215808, 218896, 222976, 224784, 225792, 229648, 231168, 232208, 234240,
                235536, 239104, 242448, 243200, 244496, 246272, 247312, 248064, 249104, 250880, 252176, 253184, 256272,
                256768, 258064, 260352, 261392, 263936, 264976, 265984, 266768, 267520, 268560, 269568, 271120, 272640,
                274192, 277504, 279056, 281088, 285712, 311296, 312592, 314880, 317456, 319744, 320528, 321536},
                {62, 33528, 1, 4, 19, 0, 1296, 6400, 7440, 10240, 14352, 19456, 22544, 24576, 27920, 29696, 41232,
                57088, 61456, 65536, 66576, 69376, 71184, 71424, 71696, 73984, 98832, 105216, 109584, 119552, 122896,
                124928, 126480, 133376, 135952, 137472, 150800, 153856, 156432, 170240, 172816, 173312, 174352, 179968,
                194576, 198400, 210192, 215040, 216336, 220672, 221456, 222976, 223504, 226560, 228112, 230656, 231696,
                233984, 245008, 250368, 257808, 259840},
                {121, 32802, 1, 3, 13, 0, 1296, 4352, 5136, 8704, 10512, 14336, 15632, 16640, 17680, 18176, 22800,
                25088, 25872, 26880, 27664, 28672, 29200, 31488, 35600, 38656, 43024, 54272, 55056, 57856, 58640, 59648,
                60176, 61184, 61712, 62720, 63248, 64256, 64784, 68096, 68880, 69632, 70672, 71168, 71952, 72704, 73232,
                74240, 76048, 77312, 78096, 79360, 92176, 93184, 94224, 96000, 97808, 105728, 106256, 107520, 108304,
                108800, 109584, 110336, 110864, 113920, 114704, 133120, 133904, 134656, 135184, 135680, 136464, 136960,
                139792, 140544, 141328, 142592, 143376, 145664, 146448, 147200, 148240, 150784, 151824, 154368, 157456,
                158208, 158992, 162560, 163600, 164352, 170512, 178176, 179984, 182528, 183312, 183808, 184848, 185088,
                185872, 189952, 190736, 191488, 192016, 194560, 203024, 212224, 217872, 240384, 241424, 242176, 242704,
                243200, 243984, 244736, 245264, 246784, 252176, 252928, 253968}},
                {{50, 17523, 1, 1, 8, 0, 3344, 12288, 14864, 17408, 18704, 19456, 21008, 22784, 42768, 58624, 59920,
                60416, 66320, 71424, 72976, 78080, 80144, 81408, 86288, 87552, 88336, 89088, 89872, 90368, 91408, 92160,
                96528, 102144, 103184, 104960, 107536, 110080, 111376, 113152, 115728, 118016, 119824, 121856, 126480,
                128768, 129808, 132096, 133136, 134656},
                {124, 15048, 0, 1, 5, 0, 272, 768, 1296, 2048, 2832, 3584, 4112, 4864, 5648, 6144, 6928, 7424, 8208,
                8960, 9488, 15360, 18448, 18944, 19728, 20224, 21264, 21760, 22288, 24832, 25616, 26368, 27408, 28672,
                34832, 48896, 49424, 50176, 50960, 51456, 51984, 52736, 53520, 54016, 54800, 55552, 56336, 56832, 57616,
                58368, 58896, 59648, 60176, 60928, 61712, 62208, 62992, 66048, 66832, 67584, 68112, 68608, 69392, 69888,
                70672, 71168, 72208, 72448, 73232, 73984, 74512, 75008, 77072, 77824, 78608, 79104, 79632, 80384, 80912,
                81664, 82192, 82944, 83728, 84224, 84752, 85504, 86032, 86784, 87568, 88064, 88848, 89600, 90128, 91136,
                91920, 94720, 95504, 96256, 97040, 97536, 98320, 98816, 99600, 100096, 102416, 102912, 104208, 104704,
                105744, 106240, 107024, 107520, 108304, 109568, 110352, 111104, 111632, 112384, 112912, 113408, 114192,
                114688, 115472, 116224},
                {76, 14223, 3, 4, 6, 0, 272, 1280, 2064, 4096, 5392, 7680, 8720, 9728, 10512, 11520, 14608, 15360,
                16144, 16640, 17680, 18176, 18960, 19712, 20240, 21248, 22032, 23552, 25104, 27392, 28432, 29184, 29712,
                32256, 32784, 35328, 40720, 44288, 45328, 51456, 52496, 53248, 57872, 61184, 61968, 64768, 65552, 68608,
                69392, 70400, 70928, 71680, 72464, 72704, 73744, 74496, 75024, 76032, 76816, 80384, 82192, 84224, 89360,
                102400, 102928, 103680, 104208, 104704, 105488, 105984, 106768, 107264, 107792, 108288, 109072, 109568}}}};
    }

    /** The host's frame call; see process. */
    public int update(int dt) {
        // Frame entry from the host; all the work is in process.
        return process(dt);
    }

    /** The state (99, 100, 0 to 3, 101); getState returns it. */
    public int getState() {
        // Returns the base class state field.
        return state;
    }

    /** Back from the pause menu, whose soft keys replaced this screen's: offer them again. */
    public void resume() {
        // Marks the soft keys dirty so the next process puts them back.
        commandsDirty = true;
    }

    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        // The region's corner is kept for the sky fill in paintView.
        viewX = x;
        viewY = y;
    }

    public void setCellState(CellState state) {
        super.setCellState(state);
        // A new Session wraps each CellState handed in; linkTwin later gives the ghost the same
        // Session.
        session = new Session(state);
    }

    public Session getSession() {
        return session;
    }

    /**
     * A twin is made only when the record has a key log to replay: a practice run's record has
     * none, and a twin without one has no skin (-1) and so no sprite to move or draw.
     */
    public void setGhost(BaseCanvas twin) {
        // No key log means no twin, so paintPlayer and process do nothing for a ghost.
        if (session.getGhostRecording() != null) {
            super.setGhost(twin);
        }
    }

    /**
     * The twin also takes the tile size that setup read (its own setup never runs) and shares
     * this screen's run record; it replays the record's key log with its own recorder.
     */
    protected void linkTwin(BaseCanvas twin) {
        super.linkTwin(twin);
        // The twin's setup never runs, so it gets this instance's tile size and Session here.
        GameLevelScene child = (GameLevelScene) twin;
        child.tileW = tileW;
        child.tileH = tileH;
        child.tilePixels = tilePixels;
        child.session = session;
    }

    protected void keyChanged(int bit, boolean down) {
        // keyState holds keys held down; press and release edges come from readKeys.
        if (down) {
            keyState |= bit;
        } else {
            keyState &= ~bit;
        }
    }

    protected void softKeyPressed(int id) {
        // The command waits for the next process call, which clears it and acts.
        pendingCommand = id;
    }

    /**
     * Derives this tick's presses from frameKeys: primary is fire going down, secondary fire
     * coming up, select the confirm bit going down.
     */
    protected void readKeys() {
        // lastKeys 0 and frameKeys 0x10 give primary; the next tick with 0x10 again gives nothing;
        // a tick with 0 gives secondary.
        primaryPressed = (frameKeys & 0x10) != 0 && (lastKeys & 0x10) == 0;
        secondaryPressed = (frameKeys & 0x10) == 0 && (lastKeys & 0x10) != 0;
        selectPressed = (frameKeys & 0x20) != 0 && (lastKeys & 0x20) == 0;
        // This tick's keys become the base for the next.
        lastKeys = frameKeys;
    }

    protected void clearCommand() {
        pendingCommand = -1;
    }

    protected void loadMap(int id) {
        // The map is loaded from the given resource id.
        map = LevelMap.load(id);
    }

    /** The intro panel (BaseCanvas.paintIntro) with the text prepareText wrapped. */
    protected void drawTitleScreen(Graphics g, String title, String text, int backId, int pictureId, Font2 font) {
        // The text argument is not drawn here; the lines come from introLines.
        paintIntro(g, title, introLines, backId, pictureId, font);
    }

    /** Wraps text textId for drawTitleScreen (the ghost, made without fonts, skips it). */
    protected void prepareText(Font2 font, int textId) {
        // Nothing is wrapped without a font, which leaves introLines as before.
        if (font != null) {
            introLines = wrapIntro(textId);
        }
    }

    /** The screen shown until the level is built. */
    protected void paintProgress(Graphics g) {
        // The plain screen shown until the level is built.
        paintBlank(g);
    }

    /** Hook for a collectable picked up; nothing else reacts to it. */
    protected void notifyCollect() {
    }

    /** Per-tick hook of the player instance. */
    protected void updateCommon(int dt) {
    }

    /**
     * The run record over the host's CellState: saved values are this
     * run (1 time, 2 character, 4 pickups, list its key log), current ones the record and its
     * ghost. getResult is the record, as the other screens read current value 1; setResult and
     * getScore are the run's own time.
     */
    public static class Session {
        /**
         * Every value is read from and written to this CellState.
         */
        private final CellState cell;

        Session(CellState cell) {
            this.cell = cell;
        }

        /**
         * Returns current value 1, the same value getRecordResult reads.
         */
        public int getResult() {
            return cell.getCurValue1();
        }

        /**
         * Returns saved value 1, the one setResult writes.
         */
        public int getScore() {
            return cell.getSavedValue1();
        }

        public void setResult(int result) {
            cell.setSavedValue1(result);
        }

        /**
         * Writes current value 1.
         */
        public void setPreviousResult(int result) {
            cell.setCurValue1(result);
        }

        /**
         * Pickups of this run go to saved value 4.
         */
        public void setCoins(int coins) {
            cell.setSavedValue4(coins);
        }

        /**
         * The player's skin comes from saved value 2 and the ghost's from current value 2.
         */
        public int getPlayerSkin() {
            return cell.getSavedValue2();
        }

        public int getGhostSkin() {
            return cell.getCurValue2();
        }

        /**
         * The same value as getResult.
         */
        public int getRecordResult() {
            return cell.getCurValue1();
        }

        public int getRecordCoins() {
            return cell.getCurValue4();
        }

        /**
         * The key log the ghost replays.
         */
        public int[] getGhostRecording() {
            return cell.getCurrentList();
        }

        /**
         * Makes a fresh log before recording starts.
         */
        public void newRecording() {
            cell.allocateSavedList();
        }

        /**
         * The log this run records into.
         */
        public int[] getRecording() {
            return cell.getSavedList();
        }
    }
}
