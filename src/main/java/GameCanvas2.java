/*
 * Runs one level of a descent game in which the player falls under gravity and drag, steers left
 * and right (gaining some lift while steering), bounces off drifting hazards, is knocked downward
 * by pickups, collects coins and should land near the bottom centre of the map. A fixed 33 ms step
 * drives everything: tick runs stepState, which calls advanceTimer, syncKeys, updateInput and
 * updateFrame (view, physics, hazards, pickups, coins, shake) and then handles the end-of-run
 * states, while paintView draws the result. Outside preview a second GameCanvas2 is made as a twin
 * in preview mode. The twin replays the stored record's keys through recorder in step with the
 * live run and is drawn behind the player through paintGhost, while the live canvas records its
 * own keys into the saved list. A run moves through states 99, 100 (intro), 9 (scroll-in), 0, 1,
 * then 2 or 3 in flight, then 6, 5 and 7 on landing, then 8 and 101 (results).
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameCanvas2 extends BaseCanvas implements GameView {

    /**
     * Seeded per level in loadLevel, so the order of draws (pickups, coins, then hazards) fixes
     * the whole layout.
     */
    private Random random;

    /**
     * Player position in 8.8 fixed point (value >> 8 gives pixels); it is the top-left of the 20 x
     * 20 box used in every collision test.
     */
    private int playerX;
    private int playerY;

    /**
     * Position at the start of the current step, saved by updatePhysics; collectCoins and
     * collectPickups halve the difference to give effects the player's motion.
     */
    private int prevX;

    private int prevY;

    /**
     * Velocities are applied as velocity * delta >> 8 to the 8.8 position, so 2560 over a 33 ms
     * step moves 330 units, about 1.3 px; positive velocityY moves down.
     */
    private int velocityX;

    private int velocityY;

    /**
     * Upward push taken from velocityY on each flight step while left or right is held: 42, then
     * 84, then capped at 85; a step without steering resets it to 0.
     */
    private int thrust;

    /**
     * Eleven colours for ten background bands: band i blends entry i into entry i + 1, and the
     * last entry also fills the whole screen before anything else is drawn.
     */
    private final int[] bandColors = {
            29128, 43469, 2016938, 6934408,
            13228127, 16768329, 16630352, 15442824,
            13086912, 10602220, 10013940
    };

    /**
     * One sprite per background band, drawn at the bottom edge of each of the ten rows.
     */
    private final int[] labelSprites = {65721, 65726, 65717, 65718, 65725, 65720, 65723, 65724, 65719, 65722};

    /**
     * Height of one background band: 90% of mapHeight split ten ways.
     */
    private int rowHeight;

    /**
     * Background offsets that drawBackground recomputes from the view on every paint.
     */
    private int scrollX;

    private int scrollY;

    /**
     * Static, so it is shared by this canvas and its twin; set only outside preview on a centre
     * landing, cleared by clearSelection, and it picks the target sprite.
     */
    private static boolean onTarget;

    private final int stateIdle = 0;

    private final int stateRun = 1;

    private final int stateJump = 2;

    private final int stateFall = 3;

    private final int stateBrake = 5;

    private final int stateSlide = 6;

    private final int stateCrash = 7;

    private final int stateHit = 8;

    private final int stateDone = 9;

    /**
     * Milliseconds of flight used as the run's time and score; see advanceTimer.
     */
    private int runTime;

    /**
     * Per-coin state: 0 waiting, 1 collected and playing the collect animation, 2 gone and no
     * longer drawn or tested.
     */
    private BallState[] coins;

    private int coinCount;

    /**
     * Frame 0 size and offset of the coin sprite; the size forms the centred box in collectCoins,
     * while the offset is used only for the on-screen test in drawCoins.
     */
    private int coinWidth;

    private int coinHeight;

    private int coinOffsetX;

    private int coinOffsetY;

    /**
     * Per-pickup state, with the same meaning as for coins: 0 waiting, 1 animating after a hit, 2
     * gone.
     */
    private BallState[] pickups;

    /**
     * Number of pickups touched this level; loadLevel resets it to 0.
     */
    protected int hitCount;

    /**
     * Set by clearSelection outside preview and cleared by updateHint once the hint sprite has
     * finished.
     */
    private boolean showHint;

    /**
     * Step-clock stamps: startTime times the start sprite, endTime the results display, and
     * hintTime the hint sprite.
     */
    private int startTime;

    private int endTime;

    private int hintTime;

    private Font2 altFont;

    private Font2 textFont;

    /**
     * Twenty drifting hazards; state 0 is active, and state 1 is hit and hidden while it keeps
     * moving.
     */
    private BallState[] hazards;

    /**
     * Frame 0 offset and size of sprite 65730, used for the hit box of both the right-moving and
     * the left-moving hazard sprites.
     */
    private int hazardOffsetX;

    private int hazardOffsetY;

    private int hazardWidth;

    private int hazardHeight;

    /**
     * Indexed [alt][pose][character]: alt 0 for the live run and 1 for the twin, ten poses, four
     * characters, so the character index read from the score board must be 0 to 3.
     */
    public int[][][] avatarSprites = {
            {{65613, 131237, 131231, 131241}, {65618, 131218, 131220, 131236},
                    {131295, 131317, 131278, 131316}, {65619, 131228, 131232, 131234},
                    {65616, 131239, 131227, 131224}, {65621, 131252, 131380, 131378},
                    {65615, 131230, 131226, 131217}, {65622, 131229, 131222, 131238},
                    {131120, 131219, 131225, 131223}, {131102, 131251, 131381, 131376}},
            {{131358, 131355, 131360, 131282}, {131362, 131350, 131304, 131260},
                    {131320, 131285, 131353, 131306}, {131373, 131265, 131275, 131289},
                    {131365, 131372, 131349, 131324}, {131325, 131283, 131382, 131377},
                    {131318, 131268, 131321, 131300}, {131366, 131315, 131313, 131336},
                    {131270, 131298, 131308, 131299}, {131274, 131322, 131375, 131379}}
    };

    /**
     * Only altFont and titleFont are kept; the twin is built with nulls, which makes wrapIntroText
     * skip the intro text for it.
     */
    public GameCanvas2(Font2 normalFont, Font2 altFont, Font2 titleFont) {
        this.altFont = altFont;
        textFont = titleFont;
        running = false;
    }

    /**
     * Returns 100 until a level has been started through loadStep(1).
     */
    public int getLoadStatus() {
        if (!running) {
            return 100;
        }
        return 0;
    }

    /**
     * Kind 1 builds the level once, for this canvas and then its twin, and resets the run; kind 2
     * preloads a fixed list of resource ids (with -1 entries) and resets GameManager; any other
     * kind is passed on to GameManager.loadStep.
     */
    public void loadStep(int kind) {
        switch (kind) {
            case 1:
                if (!running) {
                    startLevel();
                    if (twin != null) {
                        ((GameCanvas2) twin).startLevel();
                    }
                    clearSelection();
                    // Set last, so getLoadStatus keeps reporting 100 until the level and the run
                    // reset are complete.
                    running = true;
                }
                break;
            case 2:
                GameManager.getInstance().preload(new int[]{
                        131384, 131383, 131105, 131099, 131122, 131103, 131110, 131096, 131178, 131188,
                        131197, 131185, 131173, 131198, 65625, 65624, 65626, 65628,
                        65721, 65726, 65717, 65718, 65725, 65720, 65723, 65724,
                        65719, 65722, 65613, 131237, 131231, 131241, 65618, 131218, 131220, 131236,
                        131295, 131317, 131278, 131316, 65619, 131228, 131232, 131234, 65616, 131239, 131227, 131224,
                        65621, 131252, 131380, 131378, 65615, 131230, 131226, 131217, 65622, 131229, 131222, 131238, 131120, 131219, 131225, 131223,
                        131102, 131251, 131381, 131376, 131358, 131355, 131360, 131282, 131362, 131350, 131304, 131260,
                        131320, 131285, 131353, 131306, 131373, 131265, 131275, 131289, 131365, 131372, 131349, 131324,
                        131325, 131283, 131382, 131377, 131318, 131268, 131321, 131300, 131366, 131315, 131313, 131336,
                        131270, 131298, 131308, 131299, 131274, 131322, 131375, 131379,
                        -1, 65748, 65740, 65738, -1, 65730, 65728, 65742, 65741, 65739, -1,
                        131091, 65591, -1, 65617, 65620, 131448, 65706, -1, 131090, -1, -1, -1, -1, -1, 65743, 131216, 131261, 131487, 131253, 131184, 131181, 131200, -1, -1
                });
                GameManager.getInstance().reset();
                break;
            default:
                GameManager.getInstance().loadStep(kind);
                break;
        }

    }

    /**
     * Physics, hazards and pickups run only in states 0 to 3 and 5 to 7, so states 8, 9, 99, 100
     * and 101 freeze them. The twin in preview skips the view, coins and shake, so it keeps
     * coinCount at 0 and borrows the live view when drawn.
     */
    public final void updateFrame(int delta) {
        if (!preview) {
            updateView(delta);
        }

        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
                // The player moves first so that the hazard, pickup and coin tests below use the
                // new position.
                updatePhysics(delta);
                bounceOffHazards(delta);
                collectPickups(delta);

                if (!preview) {
                    collectCoins(delta);
                    updateShake(delta);
                }
                break;
            default:
                break;
        }

        if (!preview) {
            // The hint and effects always advance by 33 ms, matching the fixed step, whatever
            // delta is.
            updateHint(33);
            ViewHelper.update(33);
        }
    }

    /**
     * Moves each hazard by its velX on every call outside phases 0, 9 and 100; velX is in 1/256 px
     * per step and not scaled by delta, so 512 moves 2 px. Then it tests the player box against
     * each active hazard's frame box, and a hit reflects the vertical speed, adds a sideways kick,
     * sets state 2 and hides that hazard.
     */
    public final void bounceOffHazards(int delta) {
        if (getPhase() != 0 && getPhase() != 9 && getPhase() != 100) {
            for (int i = 0; i < hazards.length; i++) {
                hazards[i].setX(hazards[i].getX() + hazards[i].getVelX());
            }
        }

        int px = playerX >> 8;
        int py = playerY >> 8;
        int pw = 20;
        int ph = 20;
        int tw = hazardWidth;
        int th = hazardHeight;

        for (int i = 0; i < hazards.length; i++) {
            int x = hazards[i].getX() >> 8;
            int y = hazards[i].getY() >> 8;
            x += hazardOffsetX;
            y += hazardOffsetY;
            // Only state 0 hazards are tested, and markBody below sets state 1, so each hazard
            // bounces the player at most once.
            if (hazards[i].getState() == 0 && Collision.intersects(px, py, pw, ph, x, y, tw, th)) {
                // The horizontal kick must be computed from velocityY before its sign is flipped
                // below. It is half the current vertical speed, negated when the hazard's centre
                // lies right of the player's centre (px + 10).
                if (x + (tw >> 1) > px + 10) {
                    velocityX = -velocityY >> 1;
                } else {
                    velocityX = velocityY >> 1;
                }

                // With velocityY 4000 and the hazard centre to the right, velocityX becomes -2000
                // and velocityY becomes -4000, so the player rises and moves left.
                velocityY = -velocityY;
                if (!preview) {
                    // Both effects are centred on the hazard box, with position and size given in
                    // 8.8.
                    ViewHelper.spawn(7, x + (tw >> 1) << 8, y + (th >> 1) << 8, tw << 8, th << 8);
                    ViewHelper.spawn(6, x + (tw >> 1) << 8, y + (th >> 1) << 8, tw << 8, th << 8);
                }

                // Setting state 2 here also ends a state 3 knock from a pickup early.
                setState(2);
                markBody(hazards[i], 1);
            }
        }
    }

    /**
     * runTime counts milliseconds spent in states 1, 2, 3 and 5. It is reset in state 0 and
     * paused in the other states, and it becomes the score at state 8.
     */
    private void advanceTimer(int delta) {
        switch (state) {
            case 0:
                runTime = 0;
                break;
            case 1:
            case 2:
            case 3:
            case 5:
                runTime += delta;
                break;
            default:
                break;
        }
    }

    /**
     * In states 1 to 3 the preview canvas reads its key flags from recorder, while a canvas with
     * a twin writes its own flags there. stepFlags then holds the flags physics will use
     * this step.
     */
    public void syncKeys() {
        switch (state) {
            case 1:
            case 2:
            case 3:
                if (preview) {
                    keyFlags = recorder.nextInput();
                    break;
                }
                if (twin != null) {
                    recorder.record(keyFlags);
                }
                break;
            default:
                break;
        }

        // Copied in every state, so updateInput sees the key flags outside the flight states too.
        stepFlags = keyFlags;
    }

    /**
     * Runs one fixed step. elapsed advances first so that stateTime and sprite ages see the new
     * time, and syncKeys must come before updateInput so fire is detected on this step's flags.
     * Only state 101 with fire or confirm returns something other than -1, namely nextResult.
     */
    public int stepState() {
        // Fixed 33 ms simulation step
        elapsed += 33;
        advanceTimer(33);
        syncKeys();
        updateInput();
        updateFrame(33);

        if (state == 100) {
            if (firePressed || confirmPressed) {
                // Starts the hint sprite's clock at the moment the intro panel is closed.
                hintTime = elapsed;
                setState(9);
                needsUpdate = true;
                firePressed = false;
                confirmPressed = false;
            }
        } else if (state == 8) {
            // Only the live canvas writes this run's time and coins, so the twin's replay leaves
            // the saved values alone.
            if (!preview) {
                scoreBoard.setSavedValue1(runTime);
                scoreBoard.setSavedValue4(coinCount);
            }
            // In variant 1 outside preview the stored score is lowered by 100 per coin. drawHud
            // adds the same amount back, so with runTime 5000 and 3 coins it stores 4700 and
            // shows 5000.
            Camera2.submitScore(coinCount, 100);
            if (variant == 1 && !preview) {
                scoreBoard.setSavedValue1(scoreBoard.getSavedValue1() - coinCount * 100);
            }
            // Moving to 101 at once makes this scoring block run a single time; endTime then times
            // the results animation.
            setState(101);
            needsUpdate = true;
            endTime = elapsed;
        } else if (state == 101
                && (firePressed || confirmPressed)) {
            // Only when unlicensed with feature 0 on are the trial flag and the main canvas
            // overlay set before the result is returned.
            if (!MenuPanel.isLicensed && checkFeature(0)) {
                MenuPanel.trialFlagA = true;
                GameCanvas.instance.overlayActive = true;
            }

            return nextResult;
        }

        return -1;
    }

    /**
     * Called through update once per frame. It handles a pending soft key, then runs fixed steps
     * while hasPending allows, stopping at the first result other than -1, and refreshes the soft
     * keys if a step asked for it. It returns -1 while the screen should stay.
     */
    public int tick(int delta) {
        int result = -1;
        // Bit 32 is set for a single tick. It is cleared on the tick after stepFlags has seen
        // it.
        if ((stepFlags & 32) != 0) {
            keyFlags &= -33;
        }

        if (this.pendingKey != -1) {
            int pending = this.pendingKey;
            clearPendingKey();
            // Pending key 9 matches the soft key 9 set in updateSoftKeys, and makes tick return 1
            // before any stepping.
            if (pending == 9) {
                return 1;
            }

            // These ids match the soft keys set in updateSoftKeys (50, 53, 14).
            if (pending == 50 || pending == 53 || pending == 14) {
                keyFlags |= 32;
            }
        }

        if (Camera2.listener != null) {
            Camera2.listener.update(delta);
        }

        beginFrame(delta);
        // State 99 comes from clearSelection; this restarts the shared sprites, recentres the
        // player and shows the intro panel before the first step of the new run.
        if (state == 99) {
            resetSprites();
            playerX = mapWidth / 2 << 8;
            setState(100);
            needsUpdate = true;
        }

        // Several 33 ms steps can run in one tick when hasPending reports a backlog.
        while (hasPending()) {
            result = stepState();
            if (result != -1) {
                break;
            }

            // The twin steps right after the live canvas, and only when a record exists (curValue1
            // is not -1), so playback keeps the same step count as the live run; its result is
            // ignored.
            if (twin != null && scoreBoard.getCurValue1() != -1) {
                ((GameCanvas2) twin).stepState();
            }

            // During the state 9 scroll-in, reaching the player's view height or pressing fire
            // starts the run. The second canvas gets the same position through setPlayerX and
            // setPlayerY.
            if (state == 9) {
                // With height 320 the target is playerY's 160 px minus 80, which is viewY 80;
                // scrolling 30 px per step down from 1680 takes 54 steps, about 1.8 s.
                if (viewY <= (playerY >> 8) - height / 4 || firePressed || confirmPressed) {
                    beginSegment();
                    if (twin != null) {
                        ((GameCanvas2) twin).beginSegment();
                        twin.setPlayerX(playerX);
                        twin.setPlayerY(playerY);
                    }
                }
            }

        }

        if (needsUpdate) {
            updateSoftKeys();
            needsUpdate = false;
        }

        return result;
    }

    public void setup(int level, int exit) {
        super.setup(level, exit);
        // The host sets the screen up through setup(level, exit code); init is this class's setup.
        init(level, exit);
        if (Camera2.listener != null) {
            Camera2.listener.handlePointer(level, exit);
        }
    }

    /**
     * Puts these shared GameManager sprites back to frame 0, including the start sprite 65739 and
     * the hint sprite 65741 that drawHud drives, so their animations replay on every new run.
     */
    private void resetSprites() {
        GameManager.getInstance().getSprite(65739, false).setFrame(0);
        GameManager.getInstance().getSprite(65741, false).setFrame(0);
        GameManager.getInstance().getSprite(131216, false).setFrame(0);
        GameManager.getInstance().getSprite(65619, false).setFrame(0);
        GameManager.getInstance().getSprite(131228, false).setFrame(0);
        GameManager.getInstance().getSprite(131232, false).setFrame(0);
        GameManager.getInstance().getSprite(131234, false).setFrame(0);
        GameManager.getInstance().getSprite(131261, false).setFrame(0);
        GameManager.getInstance().getSprite(131373, false).setFrame(0);
        GameManager.getInstance().getSprite(131265, false).setFrame(0);
        GameManager.getInstance().getSprite(131275, false).setFrame(0);
        GameManager.getInstance().getSprite(131289, false).setFrame(0);
        GameManager.getInstance().getSprite(131184, false).setFrame(0);
    }

    /**
     * Stores the value that fire on the results screen returns. A twin is made only when this
     * canvas is not in preview, so the twin never makes one of its own.
     */
    public void init(int level, int exit) {
        super.setup(level, exit);
        nextResult = exit;
        ViewHelper.init(256, 8);
        if (!preview) {
            // Outside preview a second canvas is created as twin. It is stepped, reset and drawn
            // alongside this one.
            setTwin(new GameCanvas2(null, null, null));
        }
    }

    /**
     * Wraps the intro text before the map is built; for the font-less twin only the map is built.
     */
    private void startLevel() {
        wrapIntroText(textFont, 128);
        loadLevel();
    }

    /**
     * Resets the run for a new attempt and sets state 99. The view starts centred horizontally and
     * clamped to the map bottom: with mapHeight 2000 and height 320, viewY 1840 is clamped to
     * 1680, and state 9 then scrolls it up.
     */
    public void clearSelection() {
        int slot = scoreBoard.getCurValue1();
        scoreBoard.setSavedValue1(0);
        if (slot != 0) {
            scoreBoard.setCurValue1(slot);
        }

        onTarget = false;
        viewX = (mapWidth >> 1) - (width >> 1);
        viewY = mapHeight - (height >> 1);
        viewX = MathUtil2.clamp(viewX, 0, mapWidth - width);
        viewY = MathUtil2.clamp(viewY, 0, mapHeight - height);
        coinCount = 0;
        setState(99);
        if (preview) {
            // The twin replays the record's key list from its first step.
            recorder.startPlayback(scoreBoard.getCurrentList());
        } else {
            needsUpdate = true;
            showHint = true;
            if (twin != null) {
                // The twin is reset before recording starts, so both canvases begin counting steps
                // together.
                twin.clearSelection();
                scoreBoard.allocateSavedList();
                recorder.startRecording(scoreBoard.getSavedList());
            }
        }
    }

    /**
     * Builds the level: seeds random, loads the map for levelIndex, reads the pickup and size
     * layers, and places twenty hazards. The order of random draws fixes where everything appears.
     */
    public final void loadLevel() {
        setState(0);
        // The seed depends only on levelIndex (level 2 gives 1113), so every load of a level draws
        // the same sequence.
        random = new Random(levelIndex + 1111 & 0xFFFF);
        // mapWidth << 7 is half of mapWidth in 8.8; tick's state 99 step sets playerX to the
        // centre again.
        playerX = mapWidth << 7;
        playerY = height / 2 << 8;
        hitCount = 0;
        int mapId;
        // Levels 1 to 4 have their own map ids; any other index uses the default map.
        switch (levelIndex) {
            case 1:
                mapId = 983108;
                break;
            case 2:
                mapId = 983111;
                break;
            case 3:
                mapId = 983114;
                break;
            case 4:
                mapId = 983117;
                break;
            default:
                mapId = 983082;
                break;
        }
        loadMap(mapId);
        LayerEntry[] layers = levelData.getLayers();

        // Layers are walked from last to first, and the random draws in createPickups and
        // createCoins follow this order.
        for (int i = layers.length - 1; i >= 0; i--) {
            LayerEntry layer = layers[i];
            if (layer != null) {
                switch (layer.getType()) {
                    case 3:
                        ColorEntry spawns = layer.getColorEntry();
                        createPickups(spawns.getPoints());
                        break;
                    case 5:
                        Dimensions dims = layer.getDimensions();
                        mapWidth = dims.getWidth();
                        mapHeight = dims.getHeight();
                        // For example, mapHeight 2000 gives 200, then 1800, then 180, so the ten
                        // bands cover 1800 px.
                        rowHeight = mapHeight / 10;
                        rowHeight *= 9;
                        rowHeight /= 10;
                        createCoins(dims.getCoins());
                        break;
                    default:
                        break;
                }
            }
        }

        // Pickups and coins draw from random before the hazards do, so reordering these steps
        // changes where the hazards appear.
        hazards = new BallState[20];

        Sprite spriteHaz = getSprite(65730);
        spriteHaz.setFrame(0);
        int cycle = spriteHaz.getDuration();

        hazardOffsetX = spriteHaz.getFrame(0).getX();
        hazardOffsetY = spriteHaz.getFrame(0).getY();
        hazardWidth = spriteHaz.getFrame(0).getWidth();
        hazardHeight = spriteHaz.getFrame(0).getHeight();

        // Hazards drift horizontally, entering from either side
        for (int i = 0; i < hazards.length; i++) {
            hazards[i] = new BallState();
            int x = 0;
            // randomRange needs mapHeight above 600 here; with mapHeight 2000, y falls between 500
            // and 1899.
            int y = randomRange(500, mapHeight - 100);

            // randomBelow(1) is 0 or 1, so each side is picked about half the time. Left-side
            // hazards start between -y/2 and the centre and move right. Right-side ones start
            // between the centre and mapWidth + y/2 and move left.
            if (randomBelow(1) == 0) {
                hazards[i].setSpriteId(65730);
                // With y 1000 this picks x from -500 up to mapWidth / 2 - 1, and the speed is 300
                // to 999 per step.
                x = randomRange(-y >> 1, mapWidth >> 1);
                hazards[i].setVelX(randomRange(300, 1000));
            } else {
                hazards[i].setSpriteId(65728);
                x = randomRange(mapWidth >> 1, mapWidth + (y >> 1));
                hazards[i].setVelX(-randomRange(300, 1000));
            }

            markBody(hazards[i], 0);
            // Adds up to cycle ms to the stamp; getAge clamps negative ages to 0, so each hazard's
            // animation starts up to one cycle late and the hazards do not animate in unison.
            hazards[i].setTime(hazards[i].getTime() + randomBelow(cycle));
            hazards[i].setX(x << 8);
            hazards[i].setY(y << 8);
        }

    }

    /**
     * Places a pickup at each spawn point and staggers its animation start by a random 0 to cycle
     * ms, in the same way as the hazards.
     */
    private final void createPickups(SpawnPoint[] entries) {
        pickups = new BallState[entries.length];
        for (int i = 0; i < pickups.length; i++) {
            Sprite spritePk = getSprite(131091);
            spritePk.setTime(0);
            int cycle = spritePk.getDuration();
            Vec2 pos = entries[i].getPosition();
            pickups[i] = new BallState();
            // Spawn coordinates are in pixels and are shifted into 8.8.
            pickups[i].setX(pos.getCoords()[0] << 8);
            pickups[i].setY(pos.getCoords()[1] << 8);
            pickups[i].setSpriteId(131091);
            markBody(pickups[i], 0);
            pickups[i].setTime(pickups[i].getTime() + randomBelow(cycle));
        }

    }

    /**
     * Places one coin per obstacle entry, using the variant's coin sprite, with a random delay on
     * the start of its animation.
     */
    private final void createCoins(Obstacle[] entries) {
        coins = new BallState[entries.length];
        // Coin hit boxes come from frame 0 of this sprite. Every iteration uses the same
        // sprite, so the last values read apply to all coins.
        int spriteId = variant == 1 ? 131487 : 65591;
        for (int i = 0; i < coins.length; i++) {
            Sprite spriteCoin = getSprite(spriteId);
            spriteCoin.setTime(0);
            int cycle = spriteCoin.getDuration();
            coinWidth = spriteCoin.getFrame(0).getWidth();
            coinHeight = spriteCoin.getFrame(0).getHeight();
            coinOffsetX = spriteCoin.getFrame(0).getX();
            coinOffsetY = spriteCoin.getFrame(0).getY();
            IntRange range = entries[i].getRange();

            coins[i] = new BallState();
            coins[i].setSpriteId(spriteId);
            markBody(coins[i], 0);
            coins[i].setTime(coins[i].getTime() + randomBelow(cycle));
            // The obstacle range's position gives the coin's centre in pixels; collectCoins builds
            // the box around it.
            coins[i].setX(range.getPosition()[0] << 8);
            coins[i].setY(range.getPosition()[1] << 8);
        }

    }

    /**
     * Advances the player one step: the current velocities move it first, then the state rules
     * run. State 0 pins x to the centre until the start sprite finishes, and state 1 lasts 1900
     * ms. States 1 to 3 steer under gravity and drag until the box reaches the bottom. State 6
     * holds 1000 ms, state 5 walks to within 20 px of the centre, and state 7 holds 2000 ms before
     * state 8.
     */
    public final void updatePhysics(int delta) {
        // The state 3 knock from a pickup lasts one second before normal flight resumes.
        if (state == 3 && stateTime() > 1000) {
            setState(2);
        }

        prevX = playerX;
        prevY = playerY;

        playerX += velocityX * delta >> 8;
        playerY += velocityY * delta >> 8;

        if (state == 0) {
            playerX = mapWidth / 2 << 8;
            if (Camera2.isFinished(GameManager.getInstance().getSprite(65739, false))) {
                stepFlags &= ~0x10;
                setState(1);
            }
        } else if (state == 1) {
            if (stateTime() >= 1900) {
                setState(2);
            }
        }

        if (state == 2 || state == 3 || state ==1) {
            // Left is checked first, so holding both directions steers left.
            if ((stepFlags & 1) != 0) {
                velocityX -= 1280;
                thrust = Math.min(thrust + 42, 85);
            } else if ((stepFlags & 2) != 0) {
                velocityX += 1280;
                thrust = Math.min(thrust + 42, 85);
            } else {
                thrust = 0;
            }

            velocityY -= thrust;
            int drag = 280;
            // Gravity adds 2560 * 33 >> 8 = 330 per 33 ms step.
            velocityY += (2560 * delta >> 8);
            // Drag takes about 2.8% per 100 ms of each speed: velocityX 10000 over 33 ms loses
            // 10000 * 280 / 10 * 33 / 100 >> 8 = 360.
            velocityX -= velocityX * drag / 10 * delta / 100 >> 8;
            velocityY -= velocityY * drag / 10 * delta / 100 >> 8;
            // An extra downward term from MathUtil2.mapRange, given the player's pixel height, the
            // bounds 0 and mapHeight and the range 0 to 850, added on every flight step.
            int ground = MathUtil2.mapRange(0, 850, playerY >> 8, 0, mapHeight, false);
            velocityY += ground;
            // At either wall the matching direction bit in keyFlags is cleared. syncKeys copies
            // keyFlags into stepFlags, so the next step stops pushing into the wall.
            if (playerX < 0) {
                velocityX = 0;
                playerX = 0;
                keyFlags &= ~1;
            }

            if ((playerX >> 8) + 20 > mapWidth) {
                velocityX = 0;
                playerX = mapWidth - 20 << 8;
                keyFlags &= ~2;
            }

            if (!preview) {
            }

            // The landing test fires once the bottom of the 20 px box passes mapHeight.
            if ((playerY >> 8) + 20 > mapHeight && state != 7) {
                if (!preview) {
                    // A landing within 30 px either side of the map centre sets onTarget and goes
                    // straight to state 7. The return skips the rest of this step. Any other
                    // landing goes to state 6.
                    if (playerX < mapWidth / 2 + 30 << 8 && playerX > mapWidth / 2 - 30 << 8) {
                        onTarget = true;
                        setState(7);
                        if (!preview) {
                            GameCanvas.playMusic(65541, 1);
                        }
                        return;
                    }

                    setState(6);
                    // The off-target landing shakes the view for 1500 ms by up to 9 px.
                    startShake(1500, 9);
                    if (!preview) {
                        GameCanvas.playMusic(65542, 1);
                    }
                } else {
                    // The twin always takes the state 6 path, so its figure walks to the centre
                    // afterwards.
                    setState(6);
                }
            }
        }

        // After an off-target landing the player holds still for one second, then walks in state
        // 5.
        if (state == 6) {
            if (stateTime() > 1000) {
                setState(5);
            }

            velocityY = 0;
            velocityX = 0;
            thrust = 0;
        }

        // Walks toward the centre at 2560, about 1.3 px per step, and switches to state 7 once
        // within 20 px on either side.
        if (state == 5) {
            thrust = 0;
            velocityY = 0;
            if (playerX > mapWidth / 2 + 20 << 8) {
                velocityX = -2560;
            } else if (playerX < mapWidth / 2 - 20 << 8) {
                velocityX = 2560;
            } else {
                velocityX = 0;
                setState(7);
            }

            // This move comes on top of the general one at the start of the method, which uses the
            // velocityX set in the step before.
            playerX += velocityX * delta >> 8;
        }

        // The live canvas snaps to 10 px left of the centre and 10 px above the bottom and reaches
        // state 8 after 2000 ms; the twin stays in state 7.
        if (state == 7) {
            velocityY = 0;
            thrust = 0;
            if (!preview) {
                playerX = (mapWidth >> 1) - 10 << 8;
                playerY = mapHeight - 10 << 8;
                if (stateTime() > 2000) {
                    setState(8);
                }
            }
        }

    }

    /**
     * Starts the countdown (state 0) with the view a quarter screen above the player; startTime
     * restarts the start sprite's clock.
     */
    public void beginSegment() {
        needsUpdate = true;
        setState(0);
        viewY = (playerY >> 8) - height / 4;
        startTime = elapsed;
    }

    /**
     * State 9 scrolls the view up 30 px per step without clamping, state 100 leaves it still, and
     * every other state follows the player.
     */
    private void updateView(int delta) {
        switch (state) {
            case 9:
                viewY -= 30;
                break;
            case 100:
                break;
            default:
                // The player sits at the horizontal middle and a quarter of the way down the
                // screen: with width 240 and the player at 600 px, viewX is 480 before clamping.
                viewX = (playerX >> 8) - (width >> 1);
                viewY = ((playerY >> 8) - height / 4);
                viewX = MathUtil2.clamp(viewX, 0, mapWidth - width);
                viewY = MathUtil2.clamp(viewY, 0, mapHeight - height);
        }

    }

    /**
     * Title text 121 and the text 128 wrapped in startLevel, drawn with the title font.
     */
    private void drawIntroPanel(Graphics g) {
        drawPanel(g, GameCanvas.getText(121), GameCanvas.getText(128), 131203, 131452, textFont);
    }

    /**
     * Draws back to front: bands, pickups, hazards, effects, target, player (hidden on the results
     * screen), coins and HUD, then the finished label and the meter. State 100 shows only the
     * intro panel, and an unloaded level shows only the loading screen.
     */
    public void paintView(Graphics g) {
        if (state == 100) {
            drawIntroPanel(g);
            return;
        }

        g.setColor(bandColors[bandColors.length - 1]);
        g.fillRect(0, 0, width, height);
        if (!running) {
            drawLoading(g);
            return;
        }

        drawBackground(g);
        drawPickups(g);
        drawHazards(g);
        // Effects are in map coordinates, so the negated view moves them onto the screen.
        ViewHelper.paint(g, 0, -1, -viewX, -viewY);
        drawTarget(g);
        if (state != 101) {
            drawPlayer(g);
        }

        drawCoins(g);
        g.setColor(0);
        drawHud(g);
        if (state == 8) {
            g.setColor(0xFFFFFF);
            g.drawString("Finished", width >> 1, height >> 1, 65);
        }

        if (state == 3 || state == 2) {
            drawMeter(g);
        }

    }

    /**
     * Tiles the band sprite across the top, then draws the time, coins, hint, start animation and
     * results.
     */
    public void drawHud(Graphics g) {
        Sprite spriteBand = getSprite(65742);
        for (int x = 0; x < width; x += spriteBand.getWidth()) {
            spriteBand.drawAt(x, 0);
        }

        Camera2.drawTime(g, runTime);
        if (state != 101) {
            Camera2.drawCoins(g, coinCount);
        }

        if (showHint) {
            // The hint sits one ninth of the screen height above the bottom, with its text placed
            // from frame 0 of the hint sprite.
            int hintY = height * 1 / 9;
            Sprite spriteHint = GameManager.getInstance().getSprite(65741, false);
            spriteHint.setTime(elapsed - hintTime);
            textFont.drawString(g, GameCanvas.getText(36), width >> 1, height + spriteHint.getFrame(0).getY() + spriteHint.getFrame(0).getHeight() + spriteHint.getBaseline() - hintY, 65);
            spriteHint.drawAt(width >> 1, height - hintY);
        }

        // Plays the start sprite from startTime; updatePhysics waits for the same sprite id to
        // finish before leaving state 0.
        if (getPhase() == 0) {
            Sprite spriteStart = GameManager.getInstance().getSprite(65739, false);
            spriteStart.setTime(elapsed - startTime);
            spriteStart.drawAt(width >> 1, height >> 1);
        }

        if (state == 101) {
            switch (variant) {
                case 1:

                    // The coins are added back to the stored value here, so the results show the
                    // raw run time.
                    Camera2.drawScoreResult(g, textFont,
                            scoreBoard.getSavedValue1() + coinCount * 100,
                            scoreBoard.getCurValue1(),
                            scoreBoard.getSavedValue2(),
                            scoreBoard.getCurValue2(),
                            elapsed - endTime,
                            true, true);

                    break;
                default:
                    // The last flag tells the results whether a record exists to compare against.
                    Camera2.drawScoreVersusResult(g, textFont, scoreBoard.getSavedValue1(),
                            scoreBoard.getCurValue1(),
                            scoreBoard.getSavedValue2(),
                            scoreBoard.getCurValue2(),
                            scoreBoard.getCurValue1(),
                            scoreBoard.getCurValue4(),
                            elapsed - endTime,
                            scoreBoard.getCurValue1() != -1, false);
            }
        }

    }

    /**
     * Hit hazards (state 1) are skipped; this draw does no screen test, unlike drawCoins.
     */
    public final void drawHazards(Graphics g) {
        for (int i = 0; i < hazards.length; i++) {
            if (hazards[i].getState() != 1) {
                int x = hazards[i].getX() >> 8;
                int y = hazards[i].getY() >> 8;
                int dx = x - viewX;
                int dy = y - viewY;
                drawSprite(g, hazards[i].getSpriteId(), dx, dy, getAge(hazards[i]));
            }
        }

    }

    /**
     * The twin is drawn first, using this canvas's view, so the live player appears over it.
     */
    public final void drawPlayer(Graphics g) {
        if (twin != null && scoreBoard.getCurValue1() != -1) {
            ((GameCanvas2) twin).setViewOrigin(viewX, viewY);
            twin.paintGhost(g);
        }

        if (state == 9) {
            return;
        }

        // Adding 10 moves to the centre of the 20 x 20 box, where the sprite is anchored.
        int x = (playerX >> 8) + offsetX;
        int y = (playerY >> 8) + offsetY;
        x += 10;
        y += 10;

        // The live canvas uses its saved character and the twin uses the record's character.
        int alt, idx;
        if (preview) {
            alt = 1;
            idx = scoreBoard.getCurValue2();
        } else {
            alt = 0;
            idx = scoreBoard.getSavedValue2();
        }

        // Pose 0 when falling and pose 1 when rising; the state checks below override that choice:
        // state 3 uses pose 2, state 0 pose 3, state 1 pose 7, state 6 pose 8 or 9 by side, state
        // 5 pose 4 or 5 by direction, and states 7 and 8 pose 6.
        int spriteNum = avatarSprites[alt][0][idx];
        if (velocityY < 0) {
            spriteNum = avatarSprites[alt][1][idx];
        }

        if (state == 3) {
            spriteNum = avatarSprites[alt][2][idx];
        } else if (state == 0) {
            spriteNum = avatarSprites[alt][3][idx];
        } else if (state == 1) {
            spriteNum = avatarSprites[alt][7][idx];
        } else if (state == 6) {
            if (playerX > mapWidth / 2 << 8) {
                spriteNum = avatarSprites[alt][9][idx];
            } else {
                spriteNum = avatarSprites[alt][8][idx];
            }
        } else if (state == 8) {
            spriteNum = avatarSprites[alt][6][idx];
        } else if (state == 5) {
            if (velocityX > 0) {
                spriteNum = avatarSprites[alt][4][idx];
            } else if (velocityX < 0) {
                spriteNum = avatarSprites[alt][5][idx];
            } else {
                spriteNum = avatarSprites[alt][6][idx];
            }
        } else if (state == 7) {
            spriteNum = avatarSprites[alt][6][idx];
        }

        // The sprite time comes from stateTime, so each pose animation restarts on every state
        // change.
        Sprite spritePl = getSprite(spriteNum);
        spritePl.setTime(stateTime());
        spritePl.paint(g, x - viewX, y - viewY);
    }

    /**
     * Draws a distance meter at the bottom that mirrors the player's offset from the centre. With
     * width 240, mapWidth 960 and the player at 600 px, the offset 120 scales to 30, giving x =
     * 90.
     */
    public final void drawMeter(Graphics g) {
        int x = width / 2 - ((playerX >> 8) - mapWidth / 2) * width / mapWidth;
        int y = height;
        int distance = Math.abs((playerX >> 8) - mapWidth / 2);
        int frameIndex = 0;

        // Frame 0 within 50 px of the centre, frame 1 within 150 px, frame 2 farther out.
        if (distance < 50) {
            frameIndex = 0;
        } else if (distance < 150) {
            frameIndex = 1;
        } else {
            frameIndex = 2;
        }

        Sprite spriteMeter = getSprite(65617);
        spriteMeter.setTime(elapsed);
        spriteMeter.setFrame(frameIndex);
        int halfWidth = (spriteMeter.getWidth() / 2);
        // These two checks move x so the meter's half width stays on screen: x becomes halfWidth at
        // the left edge and width - halfWidth at the right.
        if (x - halfWidth < 0) {
            x += (halfWidth - x);
        }

        if (x + halfWidth > width) {
            x -= (halfWidth - (width - x));
        }

        spriteMeter.paint(g, x, y);
        Frame frame = spriteMeter.getFrame(0);
        // The placard shows the player's height above the map bottom: with mapHeight 2000 and the
        // player at 1500 px it shows 500.
        Camera2.drawPlacard(g, mapHeight - (playerY >> 8), getSprite(131253), x, y - spriteMeter.getHeight() + frame.getHeight() * 1 / 3, true);
        g.setColor(0xff0000);
        g.fillRect(x, y, 5, 5);
    }

    /**
     * The landing target is drawn at the bottom centre of the map, in its landed form once
     * onTarget is set.
     */
    public final void drawTarget(Graphics g) {
        int x = mapWidth / 2;
        int y = mapHeight;
        int dx = x - viewX;
        int dy = y - viewY;
        Sprite spriteTg;

        if (onTarget) {
            spriteTg = getSprite(131448);
        } else {
            spriteTg = getSprite(65620);
        }

        spriteTg.setTime(elapsed);
        spriteTg.paint(g, dx + offsetX, dy + offsetY);
    }

    /**
     * Draws each coin not yet gone, but only when its frame box overlaps the screen.
     */
    public final void drawCoins(Graphics g) {
        for (int i = 0; i < coins.length; i++) {
            if (coins[i].getState() != 2) {
                int x = coins[i].getX() >> 8;
                int y = coins[i].getY() >> 8;
                int dx = x - viewX;
                int dy = y - viewY;

                if (Collision.intersects(0, 0, width, height, dx + coinOffsetX, dy + coinOffsetY, coinWidth, coinHeight)) {
                    drawSprite(g, coins[i].getSpriteId(), dx, dy, getAge(coins[i]));
                }
            }
        }

    }

    /**
     * Draws the ten gradient bands scrolled with the view, then one label sprite under each band.
     */
    public final void drawBackground(Graphics g) {
        scrollX = MathUtil2.mapRange(0, width - 280, viewX, 0, mapWidth - width, false);
        scrollY = MathUtil2.mapRange(0, height - 10 * rowHeight, viewY, 0, mapHeight - height, false);

        for (int i = 0; i < 10; i++) {
            int y = i * rowHeight + scrollY;

            // Bands that lie fully off screen are not drawn.
            if (Collision.intersects(0, y, width, rowHeight, 0, 0, width, height)) {
                Collision.drawBand(g, bandColors[i], bandColors[i + 1], offsetX, y + offsetY, width, rowHeight, 0, 10);
            }
        }

        for (int i = 0; i < 10; i++) {
            int y = i * rowHeight + scrollY;
            int x = scrollX;
            drawSprite(g, labelSprites[i], x + offsetX, y + rowHeight + offsetY, elapsed);
        }

    }

    /**
     * Draws every pickup not yet gone, with the region offset included in the view shift and no
     * screen test.
     */
    public final void drawPickups(Graphics g) {
        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i].getState() != 2) {
                int x = pickups[i].getX() >> 8;
                int y = pickups[i].getY() >> 8;
                int dx = x - (viewX - offsetX);
                int dy = y - (viewY - offsetY);
                drawSprite(g, pickups[i].getSpriteId(), dx, dy, getAge(pickups[i]));
                dx -= 30;
                dy -= 20;
            }
        }

    }

    /**
     * Counts coins whose centred box meets the player box and swaps each one to its collect
     * animation, which ends in state 2.
     */
    public final void collectCoins(int delta) {
        int px = playerX >> 8;
        int py = playerY >> 8;
        int pw = 20;
        int ph = 20;
        int ow = coinWidth;
        int oh = coinHeight;

        for (int i = 0; i < coins.length; i++) {
            if (coins[i].getState() == 0) {
                int ox = coins[i].getX() >> 8;
                int oy = coins[i].getY() >> 8;

                // Coins are tested as boxes centred on their position, unlike hazards, which
                // use the sprite frame offset.
                ox = ox - (coinWidth >> 1);
                oy = oy - (coinHeight >> 1);

                if (Collision.intersects(px, py, pw, ph, ox, oy, ow, oh)) {
                    coinCount++;
                    coins[i].setSpriteId(65706);
                    markBody(coins[i], 1);
                    onCoin();
                    if (!preview) {
                        // The effect starts at the coin centre, moving with half of the player's
                        // last step of motion.
                        int effectId = ViewHelper.spawn(4, ox + (ow >> 1) << 8, oy + (oh >> 1) << 8, ow << 8, oh << 8);
                        ViewHelper.setVelocity(effectId, playerX - prevX >> 1, playerY - prevY >> 1, 100);
                    }
                }
            } else if (coins[i].getState() == 1) {
                Sprite sprite = GameManager.getInstance().getSprite(65706, false);
                sprite.setTime(getAge(coins[i]));
                if (Camera2.isFinished(sprite)) {
                    coins[i].setState(2);
                }
            }
        }

    }

    /**
     * Hides the hint once its sprite finishes, then runs the per-step score hook.
     */
    private void updateHint(int delta) {
        if (Camera2.isFinished(GameManager.getInstance().getSprite(65741, false))) {
            showHint = false;
        }

        tickScore(delta);
    }

    /**
     * Tests the player box against a 60 x 40 box centred on each active pickup; this runs in
     * preview too, so the twin gets the same knocks as the recorded run.
     */
    public final void collectPickups(int delta) {
        int px = playerX >> 8;
        int py = playerY >> 8;
        int pw = 20;
        int ph = 20;
        int ow = 60;
        int oh = 40;

        for (int i = 0; i < pickups.length; i++) {
            if (pickups[i].getState() == 0) {
                int ox = pickups[i].getX() >> 8;
                int oy = pickups[i].getY() >> 8;
                ox -= 30;
                oy -= 20;

                if (Collision.intersects(px, py, pw, ph, ox, oy, ow, oh)) {
                    hitCount++;
                    // Positive velocityY moves the player down, so a pickup throws the player
                    // sharply downward.
                    velocityY += 10000;
                    // A rising player at velocityY -3000 ends at 7000; state 3 then returns to
                    // state 2 after 1000 ms.
                    setState(3);
                    pickups[i].setSpriteId(131090);
                    markBody(pickups[i], 1);
                    if (!preview) {
                        int effectId = ViewHelper.spawn(4, ox + (ow >> 1) << 8, oy + (oh >> 1) << 8, ow << 8, oh << 8);
                        ViewHelper.setVelocity(effectId, playerX - prevX >> 1, 256, 100);
                    }
                }
            } else if (pickups[i].getState() == 1) {
                Sprite sprite = GameManager.getInstance().getSprite(131090, false);
                sprite.setTime(getAge(pickups[i]));
                if (Camera2.isFinished(sprite)) {
                    pickups[i].setState(2);
                }
            }
        }

    }

    /**
     * Sets the state and stamps the current step time, which getAge measures from.
     */
    private void markBody(BallState body, int state) {
        body.setState(state);
        body.setTime(elapsed);
    }

    /**
     * Time since the stamp, clamped at 0 so that stamps pushed into the future hold the animation
     * at its start.
     */
    private int getAge(BallState body) {
        int age = elapsed - body.getTime();
        if (age < 0) {
            age = 0;
        }

        return age;
    }

    /**
     * Returns 0 to bound inclusive: randomBelow(600) gives 0..600, and a bound of -1 or less gives
     * 0.
     */
    private int randomBelow(int bound) {
        if (++bound <= 0) {
            return 0;
        } else {
            return Math.abs(random.nextInt()) % bound;
        }
    }

    /**
     * Returns min up to limit - 1, so limit is an exclusive upper limit. limit must
     * exceed min or Random.nextInt throws IllegalArgumentException.
     */
    public int randomRange(int min, int limit) {
        return min + random.nextInt(limit - min);
    }

    /**
     * Soft key 9 is offered in most states and makes tick return 1. Keys 14 (state 9), 53 (state
     * 100) and 50 (state 101) set the confirm bit that the next step reads.
     */
    protected void updateSoftKeys() {
        GameCanvas.clearSoftKeys();
        switch (state) {
            case 9:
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
        }

    }

    /**
     * Sets the horizontal position in 8.8 fixed point.
     */
    public void setPlayerX(int x) {
        playerX = x;
    }

    /**
     * Sets the vertical position in 8.8 fixed point.
     */
    public void setPlayerY(int y) {
        playerY = y;
    }

    /**
     * Draws the twin's figure for the live canvas, skipping states 0, 1 and 9. Poses follow the
     * rules of drawPlayer, except that states 5 and 7 choose by direction.
     */
    public void paintGhost(Graphics g) {
        if (state == 0 || state == 1 || state == 9) {
            return;
        }

        // Adding 10 anchors the sprite at the centre of the 20 x 20 box, as in drawPlayer.
        int x = playerX >> 8;
        int y = playerY >> 8;
        x += 10;
        y += 10;

        int alt, idx;
        if (preview) {
            alt = 1;
            idx = scoreBoard.getCurValue2();
        } else {
            alt = 0;
            idx = scoreBoard.getSavedValue2();
        }

        int spriteNum = avatarSprites[alt][0][idx];
        if (velocityY < 0) {
            spriteNum = avatarSprites[alt][1][idx];
        }

        if (state == 3) {
            spriteNum = avatarSprites[alt][2][idx];
        } else if (state == 0) {
            spriteNum = avatarSprites[alt][3][idx];
        } else if (state == 1) {
            spriteNum = avatarSprites[alt][7][idx];
        } else if (state == 6) {
            if (playerX > mapWidth / 2 << 8) {
                spriteNum = avatarSprites[alt][9][idx];
            } else {
                spriteNum = avatarSprites[alt][8][idx];
            }
        } else if (state == 5 || state == 7) {
            if (velocityX > 0) {
                spriteNum = avatarSprites[alt][4][idx];
            } else if (velocityX < 0) {
                spriteNum = avatarSprites[alt][5][idx];
            } else {
                spriteNum = avatarSprites[alt][6][idx];
            }
        } else if (state == 8) {
            spriteNum = avatarSprites[alt][6][idx];
        } else if (state == 5) {
            if (velocityX > 0) {
                spriteNum = avatarSprites[alt][4][idx];
            } else if (velocityX < 0) {
                spriteNum = avatarSprites[alt][5][idx];
            } else {
                spriteNum = avatarSprites[alt][6][idx];
            }
        }

        Sprite spriteOv = getSprite(spriteNum);
        spriteOv.setTime(stateTime());
        spriteOv.paint(g, x - viewX, y - viewY);
        x -= 10;
        y -= 10;
    }

    /**
     * Releases the level's objects and the twin, and clears running so the next loadStep(1) builds
     * the level again.
     */
    public void unload() {
        running = false;
        resources = null;
        random = null;
        levelData = null;
        audioState = null;
        pickups = null;
        coins = null;
        hazards = null;
        twin = null;
        GameManager.getInstance().unload();
    }

    // What follows joins this screen to BaseCanvas and the host: the state getter, twin, run
    // record, recorder, keys, step clock, loading and intro.

    /** Set once loadStep(1) has built the level. */
    private boolean running;

    /** The twin that replays the record, or null; preview marks the twin. */
    private BaseCanvas twin;

    /**
     * True for the twin; it replays keys, skips view, coins, shake and score saving, and never
     * ends its run.
     */
    private boolean preview;

    /** The 33 ms step clock in ms. */
    private int elapsed;

    /** Held key bits (0x01 left, 0x02 right, 0x10 fire, 0x20 soft-key confirm for one tick). */
    private int keyFlags;

    /** The key bits this step works with, and those of the step before. */
    private int stepFlags;

    /**
     * Key bits of the step before, which updateInput uses to see fire go down.
     */
    private int lastFlags;

    /**
     * True only on the step fire goes down, and confirmPressed on any step with the 0x20 bit.
     */
    private boolean firePressed;

    private boolean confirmPressed;

    /** The soft key pressed since the last frame (-1 none). */
    private int pendingKey = -1;

    /** Set when the soft keys must be set again. */
    private boolean needsUpdate;

    /** What fire on the results screen returns to the host. */
    private int nextResult;

    /** The mode set through setZoom: 1 standalone (short results), 2 board. */
    private int variant;

    /**
     * The run record, the CellState the host hands in: saved = this run (value1 time, value2
     * character, value4 coins, list the key log being recorded), current = the record (value1
     * time, -1 none; value2 its character; value4 its coins; list the ghost's key log).
     */
    private CellState scoreBoard;

    /** Records this run's keys, or (in the twin) replays the record's. */
    private Timer recorder = new Timer();

    /**
     * The map loaded for the current level; its layers give the size, coins and pickups.
     */
    private LevelMap levelData;

    /** Map size in pixels, from the level's type 5 layer. */
    private int mapWidth;

    private int mapHeight;

    /** The top-left map pixel shown. */
    private int viewX;

    private int viewY;

    /** The region origin, plus the shake that startShake starts. */
    private int offsetX;

    private int offsetY;

    /**
     * The region position from setBounds; updateShake adds its swing to it.
     */
    private int originX;

    private int originY;

    /**
     * Shake state: milliseconds left, total length, and largest offset in pixels.
     */
    private int shakeTime;

    private int shakeLength;

    private int shakeSize;

    /** Released with the level; nothing here fills them (GameManager holds the sprites). */
    private Object resources;

    private Object audioState;

    /** The intro panel's text 128, wrapped by wrapIntroText. */
    private String[] panelLines;

    /**
     * Keeps the run record for scoring, results and key logs.
     */
    public void setCellState(CellState state) {
        super.setCellState(state);
        scoreBoard = state;
    }

    /**
     * Variant 1 lowers the stored score by the coins and uses the short results screen.
     */
    public void setZoom(int zoom) {
        super.setZoom(zoom);
        variant = zoom;
    }

    /**
     * Drawing offsets start at the region origin; the shake moves them away from it and back.
     */
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        originX = x;
        originY = y;
        offsetX = x;
        offsetY = y;
    }

    /** Makes twin this canvas's twin (see BaseCanvas.linkTwin); it gets its own recorder. */
    public void setTwin(BaseCanvas twin) {
        this.twin = twin;
        linkTwin(twin);
        ((GameCanvas2) twin).preview = true;
    }

    /** The twin draws relative to the player's view. */
    public void setViewOrigin(int x, int y) {
        viewX = x;
        viewY = y;
    }

    /**
     * The listener, if set, sees every key after the base class has handled it.
     */
    public void handleKey(int key, int type) {
        super.handleKey(key, type);
        if (Camera2.listener != null) {
            Camera2.listener.handlePointer(key, type);
        }
    }

    /**
     * Sets or clears the given key bit in keyFlags; syncKeys copies these bits into stepFlags at
     * the next step.
     */
    protected void keyChanged(int bit, boolean down) {
        if (down) {
            keyFlags |= bit;
        } else {
            keyFlags &= ~bit;
        }
    }

    /**
     * Only the latest soft key is kept until tick consumes it.
     */
    protected void softKeyPressed(int id) {
        pendingKey = id;
    }

    private void clearPendingKey() {
        pendingKey = -1;
    }

    /** Fire counts on the step it goes down; the 0x20 soft-key bit on the step it is set. */
    private void updateInput() {
        // Holding fire across steps counts once: the first step sees 0x10 with lastFlags clear,
        // and later steps see it set in both.
        firePressed = (stepFlags & 0x10) != 0 && (lastFlags & 0x10) == 0;
        confirmPressed = (stepFlags & 0x20) != 0;
        lastFlags = stepFlags;
    }

    protected int getClock() {
        return elapsed;
    }

    /**
     * Returns the run state that the other methods check.
     */
    public int getPhase() {
        return state;
    }

    public int getState() {
        return getPhase();
    }

    /**
     * The host's per-frame entry, which hands over to tick.
     */
    public int update(int delta) {
        return tick(delta);
    }

    /** Back from the pause menu, whose soft keys replaced this screen's: offer them again. */
    public void resume() {
        needsUpdate = true;
    }

    /**
     * Replaces levelData with the map for the given id.
     */
    private void loadMap(int id) {
        levelData = LevelMap.load(id);
    }

    /** Shakes the view for duration ms by up to size px (the off-target landing). */
    private void startShake(int duration, int size) {
        // Both the time left and the total are set, so the size fades from full to zero.
        shakeTime = duration;
        shakeLength = duration;
        shakeSize = size;
    }

    /** Runs the shake: the offset swings each step and fades with the time left. */
    private void updateShake(int delta) {
        // With startShake(1500, 9), after one 33 ms step the size is 9 * 1467 / 1500 = 8, and its
        // sign flips on alternate steps.
        int size = 0;
        if (shakeTime > 0) {
            shakeTime -= delta;
            size = shakeSize * Math.max(shakeTime, 0) / shakeLength;
            if ((elapsed / 33 & 1) != 0) {
                size = -size;
            }
        }
        offsetX = originX + size;
        // The vertical swing is half the horizontal one, and with no shake both offsets return to
        // the origin.
        offsetY = originY + size / 2;
    }

    /** A coin was collected. */
    private void onCoin() {
    }

    /** The per-step hook of the shared HUD; this screen has nothing more to count. */
    private void tickScore(int delta) {
    }

    /**
     * Shown while the level is not yet built.
     */
    private void drawLoading(Graphics g) {
        paintBlank(g);
    }

    /** Wraps text textId for the intro panel (the twin, made without fonts, skips it). */
    private void wrapIntroText(Font2 font, int textId) {
        // Only a canvas made with a title font wraps the text.
        if (font != null) {
            panelLines = wrapIntro(textId);
        }
    }

    private void drawPanel(Graphics g, String title, String text, int backId, int pictureId, Font2 font) {
        paintIntro(g, title, panelLines, backId, pictureId, font);
    }

    /**
     * Builds a new nested array on every call: one outer entry holding five groups of three
     * integer arrays, so callers may change the result without affecting later calls.
     */
    public static int[][][][] levelTable() {
        return new int[][][][]{
                {
                        {{46, 23331, 2, 3, 7, 0, 12545, 15616, 21250, 24320, 29185, 29952, 33025, 35072, 37890, 41472, 43010, 44032, 45569, 46592, 50945, 52480, 58625, 59392, 60418, 61440, 65538, 68352, 77825, 81664, 88577, 90112, 99074, 99840, 103170, 108032, 118274, 119552, 125697, 129024, 142081, 143872, 148481, 149504, 168450, 172032}, {49, 18051, 3, 1, 24, 0, 13569, 17408, 19714, 24576, 26369, 29184, 36098, 37120, 40961, 42240, 45569, 46336, 54274, 55040, 56578, 57856, 63234, 65280, 69122, 69888, 73218, 74752, 78081, 80384, 81409, 82432, 84993, 87040, 90626, 91392, 94210, 96512, 99329, 101120, 105730, 106240, 117249, 117760, 119810, 120064, 128769, 130304, 135426}, {30, 17061, 1, 2, 20, 0, 13057, 16384, 24834, 29440, 37378, 37888, 43266, 44288, 52481, 53248, 53505, 57600, 65281, 65792, 72194, 74496, 81154, 81664, 85250, 86016, 101633, 102144, 106241, 107008}},
                        {{41, 22671, 0, 4, 14, 0, 9729, 11008, 23041, 24320, 28417, 28928, 32770, 37376, 40962, 41984, 49410, 52224, 57089, 62720, 68097, 69376, 75265, 79616, 98306, 100352, 102658, 103680, 111874, 112640, 123137, 125952, 126465, 127744, 131073, 132096, 136194, 143616, 154625, 160512, 168194}, {46, 20295, 3, 4, 26, 0, 9729, 10496, 15617, 16640, 33026, 37376, 42242, 43008, 49921, 50688, 53505, 58112, 61441, 61952, 64769, 67584, 70402, 73216, 74754, 79616, 91650, 94720, 96513, 100352, 103938, 106496, 109825, 113408, 114690, 115712, 120577, 122368, 124673, 128000, 128514, 136704, 140801, 145152, 151042, 154112}, {46, 18909, 0, 2, 12, 0, 9473, 11264, 14850, 15616, 22530, 25600, 33793, 34304, 40961, 41984, 44802, 45312, 56066, 57088, 75521, 78848, 95233, 96768, 98818, 99584, 102657, 103936, 106497, 107264, 108290, 113664, 113921, 115968, 118018, 121088, 126209, 131328, 134146, 134656, 135682, 139520, 140289, 142848, 144386, 145152}},
                        {{64, 22407, 1, 3, 12, 0, 8705, 9984, 15106, 15872, 21249, 21760, 25601, 26368, 27649, 28416, 52993, 53248, 55554, 55808, 64002, 64768, 81409, 83456, 88578, 92928, 96513, 102656, 107009, 109312, 111618, 112640, 112898, 116224, 116737, 118784, 120834, 123648, 125698, 126208, 127745, 128768, 129537, 130560, 133890, 136704, 137473, 139520, 142081, 143104, 145921, 146432, 148226, 148992, 151810, 153856, 155393, 156672, 160001, 162304, 163330, 167168, 169217, 171008}, {58, 18216, 0, 1, 22, 0, 4354, 6656, 15618, 16640, 22529, 23296, 25857, 28928, 32770, 34304, 39170, 41472, 43777, 44800, 45825, 48640, 56066, 59136, 62978, 63744, 66561, 67584, 71937, 75008, 76545, 77568, 79105, 80640, 82689, 84480, 85506, 87552, 90626, 92416, 96770, 98560, 100610, 101120, 102401, 103680, 113665, 114176, 119553, 123136, 126210, 131328, 133121, 133632, 134402, 136448, 137729, 140032}, {60, 16665, 3, 1, 35, 0, 11522, 12800, 16130, 18176, 19457, 20992, 26369, 28416, 30722, 31488, 35330, 36096, 41474, 44032, 46849, 48128, 48897, 50176, 51458, 53248, 56065, 62464, 63234, 63488, 66305, 68864, 69378, 72448, 73729, 74752, 75266, 78848, 79105, 80128, 81154, 83968, 84225, 86528, 89346, 89856, 91649, 92672, 94466, 95232, 99585, 104960, 105218, 112896, 113153, 117760, 118018, 122624, 123905, 126464}},
                        {{55, 26994, 2, 4, 38, 0, 13313, 15616, 25346, 28928, 30977, 35072, 38658, 40960, 45826, 47360, 50434, 51712, 55298, 55808, 60929, 67072, 78594, 85248, 86273, 97024, 98306, 103424, 104449, 105984, 106498, 112896, 114946, 115968, 118530, 121088, 122625, 125696, 129538, 130048, 133377, 133888, 136193, 137472, 140289, 143104, 154114, 156160, 156929, 160768, 162050, 175872, 176385, 187648, 187906}, {70, 20427, 0, 2, 35, 0, 9217, 9984, 11266, 12288, 13825, 16640, 18434, 19712, 23042, 23808, 27906, 28672, 30465, 33280, 34050, 37632, 42242, 44800, 50177, 52736, 53762, 55040, 56833, 58368, 64001, 66816, 69633, 71680, 73217, 74496, 76034, 79104, 80641, 81920, 83202, 84736, 86530, 92416, 93441, 94208, 96770, 98816, 100097, 105216, 107777, 114688, 114946, 119552, 121090, 129792, 130817, 131840, 139009, 140032, 142338, 144640, 147970, 148480, 149249, 151552, 151810, 155648, 155905, 157696}, {56, 18612, 3, 1, 36, 0, 14338, 16896, 17665, 18944, 21761, 23296, 24066, 25088, 27649, 33792, 34050, 40704, 43265, 44032, 44802, 46848, 56577, 57600, 58369, 59648, 68097, 72192, 74497, 75520, 76802, 77824, 80386, 87552, 95746, 96256, 98305, 99840, 102146, 103424, 104449, 109824, 110082, 114688, 115713, 116992, 122369, 123392, 123906, 126464, 129025, 131840, 139777, 140800, 141825, 143104}},
                        {{49, 19734, 3, 4, 23, 0, 6657, 9728, 18690, 19456, 30978, 32256, 33025, 36864, 37378, 45568, 46849, 47872, 50946, 52736, 53249, 57600, 60418, 61440, 62209, 65792, 67841, 68352, 72705, 72960, 73730, 75008, 80898, 81920, 82945, 84224, 86274, 90880, 102402, 102656, 109569, 113920, 115202, 116224, 118018, 119296, 137730, 138496, 141058}, {41, 19173, 3, 2, 10, 0, 4610, 8192, 20225, 20992, 35073, 41472, 46850, 52992, 61441, 62208, 65025, 65280, 66049, 68352, 77569, 78848, 83201, 83968, 91905, 94464, 97538, 104192, 108546, 109824, 114945, 120576, 126209, 127488, 128514, 133376, 137473, 139264, 139778, 141056, 141569}, {53, 18447, 0, 2, 12, 0, 8961, 9728, 20226, 21248, 23809, 24832, 27906, 28928, 34306, 35584, 37121, 38144, 39426, 39936, 44802, 46336, 48129, 49408, 50690, 51712, 55041, 56576, 57857, 58880, 63745, 66560, 67074, 70912, 71425, 76032, 76802, 82688, 84737, 88832, 92930, 96256, 108033, 112640, 117506, 121857, 127234, 129024, 130050, 132608, 135425, 136448, 137218}}
                }
        };
    }
}
