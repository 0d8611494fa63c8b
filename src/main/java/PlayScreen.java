/*
 * Runs one vertical jump round: a ball launched from the ground bounces up a chain of 16 pins laid
 * out from a seeded Random, steered by held key bits, with a power gauge that allows a boost when
 * full, pickups to collect and a goal height set by the level. update turns pending keys into flag
 * bits, then runs fixed 33 ms steps through stepTick, whose screenState machine goes from title
 * (100) to countdown (0), play (1), a landed pass (2), finish (3) and results (101). A non-preview
 * instance owns a preview twin that shares the scoreboard, replays the rival's recorded flags and
 * is drawn as a ghost. loadStep(1) must run before the game is stepped or painted, since it builds
 * the level for both instances and enters the title state.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class PlayScreen extends BaseCanvas implements GameView {

  /**
   * Particle scale of 24 in fixed point, given to ViewHelper.init in both init and initGame with
   * the same 12, matching the tile size of 24 that initGame gives Camera2.
   */
  private static final int PARTICLE_SCALE = MathUtil.toFixed(24);

  private final int STATE_IDLE = 0;
  /**
   * screenState 1 is the play state, referred to by this name in syncInput, stepTick and
   * launchBall; the other states are compared as plain numbers.
   */
  private final int STATE_PLAY = 1;
  private final int STATE_AIM = 2;
  private final int STATE_SHOT = 3;

  private final int STATE_OVER = 4;

  /**
   * X offset of the pickup hit box from the pickup's anchor, read from frame 0 of the pickup
   * sprite in initGame; with pickupOffsetY, pickupWidth and pickupHeight it forms the box that
   * checkPickupHits tests, and the width and height also size the pickup and boost effects.
   */
  private int pickupOffsetX;

  /**
   * Pin chain: index 15 is placed from the origin and each lower index from the one after it, so
   * sortPins keeps that order by rotating the array.
   */
  private BallState[] pinBodies;
  /**
   * pickups[i] always belongs to pinBodies[i]; both arrays are filled and rotated together.
   */
  private BallState[] pickups;

  /**
   * True only when the run ended by falling to the ground; in state 3 a false value means the ball
   * reached goalY.
   */
  private boolean landed;
  private Font2 textFont;
  private Font2 titleFont;
  /**
   * Finish height in fixed-point world units, toFixed(90 + 20 * seed), so level 2 puts the goal at
   * toFixed(130).
   */
  private int goalY;
  /**
   * Milliseconds spent in the play state, 33 per step; it becomes the saved finish time.
   */
  private int runTime;
  /**
   * True while the boost flash plays at boostX and boostY, the world spot where the boost fired;
   * updatePhysics clears it when boostSprite finishes.
   */
  private boolean showingBoost;
  private BallState ball;
  private int boostX;
  private int boostY;
  private Sprite boostSprite;
  /**
   * ViewHelper id of the effect spawned on a boost, or -1; updateCamera sets it back to -1 once
   * ViewHelper no longer knows the id.
   */
  private int arrowId;

  /**
   * elapsed values at which the results panel, countdown and hint began; drawHud subtracts them
   * from elapsed to time those sprites.
   */
  private int resultStart;
  private int countdownStart;
  private int hintStart;

  private int pickupOffsetY;
  private int pickupWidth;
  private int pickupHeight;

  /**
   * Highest ball Y reached this run, raised in updatePhysics and reset to 0 in initGame.
   */
  private int maxHeight;

  private int collectedCount;

  /**
   * Power gauge from 0 to 10000; a boost needs exactly 10000 and sets it back to 0, and a fall
   * past FALL_LIMIT also empties it.
   */
  private int power;
  /**
   * Boosts used this run and the elapsed time of the last one; clearSelection sets lastBoostTime
   * to -1 for none yet.
   */
  private int boostCount;
  private int lastBoostTime;

  private boolean showHint;

  /**
   * ViewHelper ids of the two trail effects updateSmoke keeps on the ball, -1 before the first
   * spawn.
   */
  private int smokeId;
  private int dustId;

  /**
   * Seeded from seed in initGame and drawn from only through randomTableIndex in placePin, so the
   * same level always gives the same pin layout, and the twin, copying seed, gets the same layout
   * too.
   */
  private Random randomSeeded;

  // Ball sprite ids: [preview ? 1 : 0][ball status row][character index]
  public int[][][] frameTable;

  public PlayScreen(Font2 font, Font2 textFont, Font2 titleFont) {
    // Second index by ball status as updateBallSprite uses it: 0 on the ground, 1 rising, 2
    // falling, 3 after passing the fall limit, 4 landed; the last row holds one id for every
    // character.
    this.frameTable = new int[][][] { { { 65685, 131138, 131145, 131154 }, { 65683, 131139, 131135, 131137 },
        { 65684, 131149, 131144, 131133 }, { 131127, 131132, 131128, 131152 }, { 131134, 131134, 131134, 131134 } },
        { { 131180, 131169, 131192, 131168 }, { 131196, 131187, 131204, 131182 }, { 131171, 131195, 131162, 131174 },
            { 131163, 131205, 131199, 131183 }, { 131191, 131191, 131191, 131191 } } };
    this.textFont = textFont;
    this.titleFont = titleFont;
    // getLoadStatus reports 100 until loadStep(1) sets this.
    started = false;
  }

  private void drawTitle(Graphics g) {

    // Title card for state 100, timed by elapsed and drawn across the whole view rectangle in the
    // title font.
    drawTitleCard(g, viewX, viewY, viewWidth, viewHeight, elapsed, GameCanvas.getText(123), GameCanvas.getText(130), 131186, 131446, titleFont);

  }

  public void paintView(Graphics g) {
    // In state 100 the title card replaces the rest of the frame.
    if (screenState == 100) {
      drawTitle(g);
      return;
    }

    g.setColor(16777215);
    g.fillRect(viewX, viewY, viewWidth, viewHeight);

    // Until loadStep(1) has built the level there are no pins or ball to draw, so only the intro
    // text shows.
    if (!started) {
      drawIntro(g);
      return;
    }

    drawBackground(g);
    drawLane(g);

    Sprite goalSprite = getSprite(131242);
    // Goal line tiles start at the screen X of world 0 and step right until half a tile past the
    // view's right edge.
    for (int x = Camera2.toScreenX(0); x <= viewWidth + (goalSprite.getWidth() >> 1); x += goalSprite
        .getWidth()) {
      goalSprite.setTime(elapsed);
      goalSprite.paint(g, x, Camera2.toScreenY(goalY));
    }

    // The second run starts one tile left of world 0 and steps left until half a tile past the
    // left edge, so the line covers the view wherever the camera sits.
    for (int x = Camera2.toScreenX(0 - goalSprite.getWidth()); x >= 0 - (goalSprite.getWidth() >>
        1); x -= goalSprite.getWidth()) {
      goalSprite.setTime(elapsed);
      goalSprite.paint(g, x, Camera2.toScreenY(goalY));
    }

    // ViewHelper layer 1 holds the boost arrow and is drawn under the ball; the offset turns the
    // camera position, centred on the view, into the effects' coordinates.
    ViewHelper.paint(g, 1, arrowId, -Camera.getX() + (viewWidth >> 1), -Camera
        .getY() - (viewHeight >> 1));

    drawBall(g);
    drawPickups(g);

    // Layer 2 effects are drawn over the ball and pickups but under the HUD.
    ViewHelper.paint(g, 2, -1, -Camera.getX() + (viewWidth >> 1), -Camera
        .getY() - (viewHeight >> 1));

    drawHud(g);

  }

  /**
   * Status 0 pickups draw their live sprite and status 1 the collected animation; statuses 2 and 3
   * draw nothing. Each is timed by stateAge so its animation starts at its last status change.
   */
  private void drawPickups(Graphics g) {

    for (int i = 0; i < pickups.length; i++) {
      Sprite pickupSprite = null;

      switch (pickups[i].getState()) {
        case 0:
          pickupSprite = GameManager.getInstance().getSprite(pickups[i].getSpriteId(), true);

          break;
        case 1:
          pickupSprite = GameManager.getInstance().getSprite(pickups[i].getSpriteId(), false);

          break;
        default:
          break;
      }

      // Pickups at or above the goal line are not drawn.
      if (pickupSprite != null && pickups[i].getY() < goalY) {
        pickupSprite.setTime(stateAge(pickups[i]));
        pickupSprite.paint(g, Camera2.toScreenX(pickups[i].getX()), Camera2.toScreenY(pickups[i].getY()));
      }
    }
  }

  private void drawBackground(Graphics g) {
    drawSprite(g, 65745, 0, viewHeight, elapsed);
  }

  private void drawHud(Graphics g) {

    // The top bar sprite is tiled from x 0 across the full view width.
    Sprite topBar = getSprite(65742);
    for (int x = 0; x < viewWidth; x += topBar.getWidth()) {
      topBar.drawAt(x, 0);
    }

    // In the results state the result panel shows the count, so the running score is hidden.
    if (screenState != 101) {
      Camera2.drawScore(g, collectedCount);
    }

    Camera2.drawTime(g, runTime);

    if (showHint) {
      Sprite hintSprite = GameManager.getInstance().getSprite(65743, false);

      hintSprite.setTime(elapsed - hintStart);
      // The hint text sits at the bottom edge of the hint sprite's first frame plus its baseline,
      // measured from the bottom of the view where the sprite is anchored.
      titleFont
          .drawString(g, GameCanvas.getText(36),
              viewWidth >> 1, viewHeight + hintSprite.getFrame(0)
              .getY() + hintSprite.getFrame(0)
              .getHeight() + hintSprite.getBaseline(), Graphics.BASELINE | Graphics.HCENTER);
      hintSprite.drawAt(viewWidth >> 1, viewHeight);
    }

    // The countdown sprite is both drawn and timed here; stepTick launches the ball once Camera2
    // reports it finished.
    if (getState() == 0) {
      Sprite countdown = GameManager.getInstance().getSprite(65739, false);

      countdown.setTime(elapsed - countdownStart);
      countdown.drawAt(viewWidth >> 1, viewHeight >> 1);
    }

    Sprite powerGauge = GameManager.getInstance().getSprite(131125, false);
    int frameCount = powerGauge.getFrameCount();

    // Below full, power is scaled onto frames 0 to frameCount - 2. The last frame is kept for a
    // full gauge, which then advances with lastDelta.
    if (power < 10000) {
      // With 10 gauge frames, power 5000 maps halfway through 0 to 8, to frame 4.
      powerGauge
          .setFrame(MathUtil2.mapRange(0, frameCount - 2, power, 0, 10000, false));
    } else {
      // Setting the last frame only on arrival lets update(lastDelta) animate the full gauge
      // instead of being pulled back every paint.
      if (powerGauge.getFrame() != frameCount - 1) {
        powerGauge.setFrame(frameCount - 1);
      }
      powerGauge.update(lastDelta);
    }

    powerGauge.paint(g, 0, viewHeight);

    if (screenState == 101) {

      // A landed run stored -1 as its time, so it uses the panels without a finish time; a goal
      // run shows the time with the pickup bonus.
      if (landed) {
        // Variant 1 shows a single result; any other variant draws the versus panel, marking the
        // rival as present only when getCurValue1 is not -1.
        switch (variant) {
          case 1:
            Camera2.drawResult(g, titleFont, scoreboard.getCurValue1(),
                scoreboard.getSavedValue2(), scoreboard.getCurValue2(), elapsed - resultStart, true,
                true);
            break;
          default:
            Camera2.drawVersusResult(g, titleFont, scoreboard.getCurValue1(),
                scoreboard.getSavedValue2(), scoreboard.getCurValue2(), scoreboard.getCurValue1(),
                scoreboard.getCurValue4(), elapsed - resultStart,
                scoreboard.getCurValue1() != -1, false);

        }
      } else {
        switch (variant) {
          case 1:
            Camera2.drawScoreResult(g, titleFont, scoreboard.getSavedValue1() + (collectedCount *
                  100), scoreboard.getCurValue1(), scoreboard.getSavedValue2(), scoreboard
                .getCurValue2(), elapsed - resultStart, true, true);

            break;
          default:
            Camera2.drawScoreVersusResult(g, titleFont, scoreboard.getSavedValue1(), scoreboard
                .getCurValue1(), scoreboard.getSavedValue2(), scoreboard.getCurValue2(), scoreboard
                .getCurValue1(), scoreboard.getCurValue4(), elapsed - resultStart, scoreboard
                .getCurValue1() != -1, false);
        }

      }
    }
  }

  /**
   * Draws the lane strip at world Y 0 and every pin still standing, all moved by the shake
   * offsets.
   */
  public void drawLane(Graphics g) {

    Sprite laneSprite = getSprite(65737);
    int laneStart = Camera2.toScreenX(0);
    // Steps back one tile width at a time until the first tile starts at or left of the screen's
    // left edge, so tiling from there covers the view.
    while (laneStart > 0) {
      laneStart -= laneSprite.getWidth();
    }

    for (int x = laneStart; x < viewWidth; x += laneSprite.getWidth()) {
      laneSprite
          .drawAt(x + offsetX, Camera2
              .toScreenY(0) +
              offsetY);
    }

    for (int i = 0; i < 16; i++) {
      BallState pin = pinBodies[i];
      int pinY = Camera2.toScreenY(pin.getY());

      // Status 2 pins are gone; a pin whose anchor plus sprite height is at or above the top edge
      // is off screen and skipped.
      if (pin.getState() != 2 &&
          pinY + getSprite(pin.getSpriteId()).getHeight() > 0) {
        drawSprite(g, pin.getSpriteId(), Camera2
            .toScreenX(pin.getX()) + offsetX, pinY + offsetY, stateAge(pin));
      }
    }
  }

  private void drawBall(Graphics g) {

    // The ghost is drawn first so the player's ball covers it, and only when the rival record has
    // a value.
    if (twin != null && scoreboard.getCurValue1() != -1) {

      twin.paintGhost(g);
    }

    // The ball takes the shake offsets; the boost flash below does not.
    int ballX = Camera2.toScreenX(ball.getX()) + offsetX;
    int ballY = Camera2.toScreenY(ball.getY()) + offsetY;
    drawSprite(g, ball.getSpriteId(), ballX, ballY, stateAge(ball));

    if (showingBoost) {

      boostSprite.paint(g, Camera2.toScreenX(boostX), Camera2.toScreenY(boostY));
    }
  }

  /**
   * Stores the level and exit code, resets the effect pool and, for a main instance, creates the
   * ghost twin.
   */
  public void init(int level, int exit) {
    super.setup(level, exit);
    // seed and resultCode must be set before setTwin, which copies both into the twin.
    seed = level;
    resultCode = exit;
    ViewHelper.init(PARTICLE_SCALE, 12);
    // Only a non-preview instance creates another PlayScreen as its twin.
    if (!preview) {
      setTwin(new PlayScreen(null, null, null));
    }
  }

  /**
   * Builds a fresh run; loadStep(1) calls it on both instances before clearSelection.
   */
  private void initGame() {

    // Both generators restart from the level seed, so the layout and the effect randomness repeat
    // for a level.
    random = new Random(seed);
    randomSeeded = new Random(seed);

    goalY = MathUtil.toFixed(90 + (20 * seed));

    Camera2
        .setTileSize(24, true);
    ViewHelper.init(PARTICLE_SCALE, 12);
    ball = new BallState();

    ball.setX(0);
    ball.setY(0);
    setBallState(ball, 0);

    ball.setVelX(0);
    ball.setVelY(0);

    maxHeight = 0;
    showingBoost = false;

    setupMessage(titleFont, 130);

    Camera.setPosition(0, 0);
    // The camera follows at one seventh per update until a hard fall switches it to one half.
    Camera.setFollow(MathUtil.ratio(1, 7), Camera.DEFAULT_MODE);

    // The arrays survive between runs once allocated, but every entry is replaced below.
    if (pinBodies == null) {
      pinBodies = new BallState[16];
    }

    if (pickups == null) {
      pickups = new BallState[16];
    }

    // Placement runs from 15 down to 0 because placePin(i) reads pinBodies[i + 1].
    for (int i = 15; i >= 0; i--) {
      pinBodies[i] = new BallState();
      pickups[i] = new BallState();
      placePin(i);
    }

    // The ball starts straight below the first pin, which placePin(15) put at a random X.
    ball.setX(pinBodies[15].getX());

    int pickupId = variant == 1 ? 131487 : 65591;
    Sprite pickupSprite = GameManager.getInstance().getSprite(pickupId, false);
    pickupSprite.setFrame(0);
    // The first frame of the pickup sprite gives the hit box that checkPickupHits tests against and
    // the size of the spawned effects.
    pickupOffsetX = pickupSprite.getFrame(0).getX();
    pickupOffsetY = pickupSprite.getFrame(0).getY();
    pickupWidth = pickupSprite.getFrame(0).getWidth();
    pickupHeight = pickupSprite.getFrame(0).getHeight();
    collectedCount = 0;

  }

  /**
   * Positions body i from body i + 1, or from the origin for 15, and puts its paired pickup in
   * pickups[i] at the same X, offset by PICKUP_OFFSET_Y. For i < 15, pinBodies[i + 1] must
   * already be placed.
   */
  private void placePin(int i) {

    BallState pin = pinBodies[i];
    BallState pickup = pickups[i];
    int prevY;
    int prevX;

    if (i < 15) {
      prevY = pinBodies[i + 1].getY();
      prevX = pinBodies[i + 1].getX();
    } else {
      prevY = 0;
      prevX = 0;

    }

    int difficulty;

    // Difficulty rises linearly with the previous pin's height up to RAMP_DISTANCE, then stays at
    // ONE; halfway up, (100 * prevY) / RAMP_DISTANCE is 50 and difficulty is ratio(50, 100), one
    // half.
    if (prevY < Config.RAMP_DISTANCE) {

      difficulty = MathUtil.ratio((100 * prevY)
          / Config.RAMP_DISTANCE, 100);
    } else {

      difficulty = MathUtil.ONE;
    }

    // At difficulty 0 both spreads are 0 and randomTableIndex(0) always returns 0, so the first
    // pins sit exactly PIN_MIN_DX across and PIN_MIN_DY up from the one before.
    int spreadX = MathUtil.mul(Config.PIN_MAX_DX - Config.PIN_MIN_DX, difficulty);
    int spreadY = MathUtil.mul(Config.PIN_DY_RANGE, difficulty);

    int kind = 0;

    // randomTableIndex(5) returns 0 to 5, so kind 2, which bounces the ball at SPRING_SPEED, has a
    // 1 in 6 chance; of the rest, a third are kind 0 and two thirds kind 1.
    if (randomTableIndex(5) == 0) {
      kind = 2;
    } else if (randomTableIndex(2) == 0) {
      kind = 0;
    } else {
      kind = 1;
    }

    pin.setKind(kind);
    setBallState(pin, 0);
    int dx = Config.PIN_MIN_DX + randomTableIndex(spreadX);

    // randomTableIndex(2) is 0 one time in three, so a pin steps left of the previous one a third
    // of the time and right otherwise.
    if (randomTableIndex(2) == 0) {
      dx = -dx;
    }

    pin.setX(prevX + dx);
    pin.setY(prevY + Config.PIN_MIN_DY + randomTableIndex(spreadY));

    updatePinFrame(pin);

    int pickupId = variant == 1 ? 131487 : 65591;
    Sprite pickupSprite = getSprite(pickupId);
    // The timer is reset before getDuration, which gives the length of one pass of the pickup
    // animation.
    pickupSprite.setTime(0);
    int duration = pickupSprite.getDuration();

    int pickupStatus;

    // One pin in five gets a live pickup (status 0). Status 3 pickups are neither drawn by
    // drawPickups nor collected by checkPickupHits.
    if (randomTableIndex(4) == 0) {
      pickupStatus = 0;
    } else {
      pickupStatus = 3;
    }

    setBallState(pickup, pickupStatus);
    // Pushing the state time forward by up to one animation length staggers the pickup animations.
    // stateAge clamps the resulting negative age to 0.
    pickup.setTime(pickup.getTime() + randomTableIndex(duration));
    pickup.setSpriteId(pickupId);
    pickup.setX(pin.getX());
    pickup.setY(pin.getY() + Config.PICKUP_OFFSET_Y);
  }

  /**
   * 100 before the level has been built by loadStep(1), 0 after.
   */
  public int getLoadStatus() {

    if (!started) {
      return 100;
    }
    return 0;
  }

  public void loadStep(int index) {
    switch (index) {

      case 1:
        // The started guard builds the level only once per load; the twin's initGame must run
        // before clearSelection, which resets the twin through its own ball and scoreboard.
        if (!started) {
          initGame();

          if (twin != null) {
            twin.initGame();
          }

          clearSelection();
          started = true;
        }
        break;
      case 2:

        // Preloads the sprites this screen draws, then resets the manager; any other index is
        // handed to GameManager.loadStep.
        GameManager
            .getInstance()
            .preload(
                new int[] {
                    131384, 131383, 131105, 131099, 131122, 131103,
                    131110, 131096, 131178, 131188,
                    131197, 131185, 131173, 131198, 65625, 65624,
                    65626, 65628, 65685,
                    131138, 131145, 131154, 65683, 131139, 131135,
                    131137, 65684, 131149,
                    131144, 131133, 131127, 131132, 131128, 131152,
                    131134,
                    131180, 131169, 131192, 131168, 131196, 131187,
                    131204, 131182, 131171,
                    131195, 131162, 131174, 131163, 131205, 131199,
                    131183, 131191, 131181,
                    131200, -1, -1, 131242, 65745, -1, 65742, 65743,
                    65739, 131125,
                    65737, 65591, 131487, -1, -1, 131101,
                    65706, 65641,
                    65640, 65639, 65642, 65636, 65638, 131184,
                    131446, 131487,
                    65591, 65738, 65740, 65748, -1, -1, 131479, -1,
                    -1
                } );

        GameManager.getInstance().reset();
        break;

      default:
        GameManager.getInstance().loadStep(index);

    }

  }

  /**
   * In state 1 the preview replays recorded input, while the main instance records its flags when a
   * twin exists. lastFlags is set afterwards, so both instances steer from the same flag value.
   */
  public void syncInput() {

    // Only state 1 records or replays, and update runs one twin step per main step, so each
    // recorded flag value is replayed at the same step in the twin.
    switch (screenState) {

      case STATE_PLAY:
        if (preview) {

          // The twin's live flags are replaced by the rival's recorded value for this step.
          flags = recorder.nextInput();
        } else {

          if (twin != null) {
            recorder.record(flags);
          }
        }

        break;

      default:
        break;
    }

    lastFlags = flags;
  }

  private void updateCamera() {

    // Camera and effects advance by the fixed 33 ms step, matching stepTick.
    Camera.update(33);

    // In state 3 with landed false the ball has reached the goal, so the camera holds on the goal
    // line. Otherwise it leads the ball by its velocity, capped at LOOK_AHEAD.
    if (screenState == 3 && !landed) {

      // Camera Y points the opposite way to world Y, so world heights are negated when set as
      // targets.
      Camera.setTargetY(-Camera2.toPixels(goalY));
    } else {

      Camera
          .setTarget(Camera2.toPixels(ball.getX() + MathUtil2.clamp(ball
                  .getVelX(), -Config.LOOK_AHEAD, Config.LOOK_AHEAD)),
              -Camera2.toPixels(ball.getY() + MathUtil2.clamp(ball.getVelY(), -Config.LOOK_AHEAD, Config.LOOK_AHEAD)));
    }

    // Forgetting an expired arrow lets the next boost spawn a new one.
    if (!ViewHelper.isValid(arrowId)) {
      arrowId = -1;
    }

    ViewHelper.update(33);
  }

  /**
   * Runs only for a non-preview instance; advanceTimers here is where stateTime and the landing
   * shake move forward.
   */
  private void updateHint(int delta) {

    if (Camera2.isFinished(GameManager.getInstance().getSprite(65743, false))) {
      showHint = false;
    }

    advanceTimers(delta);
  }

  /**
   * Per-step simulation: ball movement, pin recycling, pickup hits, the boost flash, the highest
   * point, and the landing and goal transitions, then camera and trails for a non-preview
   * instance.
   */
  private void updatePhysics() {

    moveBall(33);
    sortPins(33);

    // The twin never collects pickups, so its collectedCount stays 0.
    if (!preview) {
      checkPickupHits(33);
    }

    if (showingBoost) {

      boostSprite.update(33);

      if (Camera2.isFinished(boostSprite)) {
        showingBoost = false;
      }
    }

    if (ball.getY() > maxHeight) {
      maxHeight = ball.getY();
    }

    // Landing in state 1 moves to state 2, which sets landed and ends the run. Reaching goalY
    // instead goes straight to state 3 and leaves landed false.
    if (ball.getState() == 3 && screenState == STATE_PLAY) {

      // The landing shake lasts 1500 ms and starts at 9 pixels.
      changeState(2);
      startShake(1500, 9);

      if (!preview) {

        GameCanvas.playMusic(65542, 1);

      }
    }

    // The screenState != 3 test keeps this from re-entering state 3 on every step while the ball
    // stays above the goal.
    if (ball.getY() >= goalY && screenState != 3) {

      changeState(3);

      if (!preview) {

        GameCanvas.playMusic(65541,
            1);
      }

    }

    if (!preview) {

      updateCamera();
      updateSmoke();
    }

  }

  /**
   * Returns -1 while the screen continues, 1 when soft key 9 leaves, or resultCode once results
   * are confirmed.
   */
  public int update(int dt) {
    int result = -1;

    // Bit 0x20 lasts one frame. A soft key sets it, and it is cleared on the next frame once
    // syncInput has copied it into lastFlags.
    if ((lastFlags & 0x20) != 0) {
      flags &= ~0x20;
    }

    // A soft key taken in handleKey is used once, at the start of the next frame.
    if (pendingKey != -1) {
      int savedKey = pendingKey;
      resetKey();

      // Soft key 9 leaves at once with result 1, while keys 50, 51 and 53 set the action bit.
      // These are the keys updateSoftKeys assigns.
      if (savedKey == 9) {

        return 1;
      }

      if (savedKey == 50 || savedKey == 51 || savedKey == 53) {

        flags |= 0x20;
      }
    }

    if (Camera2.overlay != null) {
      Camera2.overlay.update(dt);
    }

    lastDelta = dt;

    // beginFrame and hasPending run as many 33 ms steps as the frame time allows; a step that
    // returns a result ends the loop early.
    beginFrame(dt);

    while (hasPending()) {

      result = stepTick();

      if (result != -1) {

        break;
      }

      // The twin steps right after each main step so the replay stays in lockstep, and only when
      // there is a rival record to replay.
      if (twin != null && scoreboard.getCurValue1() != -1) {

        twin.stepTick();
      }
    }

    endFrame(dt);

    // softKeysDirty refreshes the soft keys after the frame, not in the middle of the step loop.
    if (softKeysDirty) {
      updateSoftKeys();
      softKeysDirty = false;
    }

    return result;
  }

  public void handleKey(int key, int type) {

    // The base class turns the key into flag bits or a pending soft key; the overlay also gets the
    // event when one is open.
    super.handleKey(key, type);

    if (Camera2.overlay != null) {
      Camera2.overlay.handlePointer(key, type);
    }
  }

  /**
   * Advances one fixed 33 ms step of the state machine and returns -1, or resultCode when a main
   * instance leaves the results.
   */
  public int stepTick() {

    elapsed += 33;

    if (!preview) {
      updateHint(33);
    }

    switch (getState()) {
      case 0:
        // During the countdown physics still runs, with the ball on the ground where gravity does
        // not apply.
        updatePhysics();

        if (Camera2.isFinished(GameManager.getInstance().getSprite(65739, false))) {

          // The twin launches on the same step so both runs start together.
          launchBall();

          if (twin != null) {

            twin.launchBall();
          }

        }
        break;
      case STATE_PLAY:
        runTime += 33;
        syncInput();
        decodeKeys();
        updatePhysics();
        break;
      case 2:
        // Reached only after landing, so landed means the run ended on the ground rather than at
        // the goal.
        landed = true;
        changeState(3);
        break;
      case 3:
        updatePhysics();
        // The finish state lasts 3000 ms of stateTime while physics keeps the ball moving, then
        // the results are saved.
        if (timeInState() >= 3000) {
          int time = runTime;
          // Clamped at 0 so a negative time is never saved.
          if (time < 0) {
            time = 0;
          }

          if (!preview) {

            scoreboard.setSavedValue4(collectedCount);

            if (landed) {

              // -1 marks a run with no finish time, and such a run submits a score of 0.
              scoreboard.setSavedValue1(-1);
              Camera2.submitScore(0, 100);
            } else {

              scoreboard.setSavedValue1(time);
              Camera2.submitScore(collectedCount, 100);
            }

            // Variant 1 takes 100 off the time per pickup, so 12000 ms with 3 pickups is stored as
            // 11700. drawHud adds collectedCount * 100 back when showing it.
            if (variant == 1 && !landed) {
              if (!preview) {
                scoreboard.setSavedValue1(scoreboard.getSavedValue1()
                    - (collectedCount * 100));
              }
            }

            // resultStart times the results panel; the soft keys are redone after the frame ends.
            changeState(101);
            softKeysDirty = true;
            resultStart = elapsed;
          }
        }
        break;
      case 99:

        // Rewinds the title, countdown and hint sprites, then goes to the title state.
        resetEffects();
        updateBallSprite();
        changeState(100);
        softKeysDirty = true;
        break;
      case 100:
        syncInput();
        decodeKeys();
        // Fire or the soft-key pulse starts the countdown; countdownStart and hintStart let those
        // sprites play from their start.
        if (firePressed || softKeyPulse) {

          countdownStart = elapsed;
          hintStart = elapsed;
          changeState(0);
          softKeysDirty = true;
        }
        break;
      case 101:
        syncInput();
        decodeKeys();
        // Only the main instance leaves the results; the twin stays there.
        if (!preview && (firePressed || softKeyPulse)) {

          return resultCode;
        }
        break;
    }

    return -1;
  }

  /**
   * Switches to play and sends the ball up at JUMP_SPEED in airborne status 1.
   */
  public void launchBall() {

    changeState(STATE_PLAY);
    ball.setVelY(Config.JUMP_SPEED);

    setBallState(ball, 1);
  }

  /**
   * Keeps the two trail effects, kinds 8 and 9, on the ball, spawning each again once ViewHelper
   * drops it. They draw from random rather than randomSeeded, so the pin layout is not disturbed.
   */
  private void updateSmoke() {

    if (!ViewHelper.isValid(smokeId)) {

      // toWorld(viewHeight) - (ball Y + toWorld(viewHeight)) works out to minus the ball Y, the
      // effects' downward Y axis.
      smokeId = ViewHelper.spawn(8, ball
          .getX(), Camera2
          .toWorld(viewHeight) - (ball.getY() + Camera2.toWorld(viewHeight)),
          Camera2.toWorld(viewWidth << 1),
          Camera2.toWorld(viewHeight));
      // randomInt(10) returns 0 to 10, so the drift is -5 to 5 whole units sideways; the vertical
      // speed mul(-ONE, toFixed(-6)) is toFixed(6).
      int drift = randomInt(10) - 5;
      ViewHelper.setVelocity(smokeId, MathUtil
          .toFixed(drift),
          MathUtil.mul(-MathUtil.ONE, MathUtil.toFixed(-6)), 100);
    }

    ViewHelper.moveTo(smokeId, ball.getX(), Camera2
        .toWorld(viewHeight) - (ball.getY() + Camera2.toWorld(viewHeight)));

    if (!ViewHelper.isValid(dustId)) {

      dustId = ViewHelper.spawn(9, ball
          .getX(), Camera2
          .toWorld(viewHeight) - (ball.getY() + Camera2.toWorld(viewHeight)),
          Camera2.toWorld(viewWidth << 1),
          Camera2.toWorld(viewHeight));
      int drift = randomInt(10) - 5;
      ViewHelper.setVelocity(dustId, MathUtil.toFixed(drift),
          MathUtil.mul(-MathUtil.ONE,
              MathUtil.toFixed(-6)), 100);
    }

    ViewHelper.moveTo(dustId, ball.getX(), Camera2
        .toWorld(viewHeight) - (ball.getY() + Camera2.toWorld(viewHeight)));

    // Past the fall limit both effects are placed at 2 * toWorld(viewHeight) - ball Y, twice the
    // view height away from their usual spot.
    if (ball.getVelY() < Config.FALL_LIMIT) {

      ViewHelper.moveTo(smokeId, ball
          .getX(), Camera2.toWorld(viewHeight) -
          (ball.getY() - Camera2.toWorld(viewHeight)));
      ViewHelper.moveTo(dustId, ball.getX(), Camera2
          .toWorld(viewHeight) - (ball.getY() - Camera2.toWorld(viewHeight)));
    }
  }

  /**
   * Integrates the ball for one step and applies steering, friction, gravity, the boost, pin
   * bounces and the ground; statuses are 0 on the ground before launch, 1 airborne, 2 falling past
   * the limit, 3 landed.
   */
  private void moveBall(int delta) {

    // Fixed-point seconds: a 33 ms step gives ratio(33, 1000), 0.033 of ONE.
    int deltaSeconds = MathUtil.ratio(delta, 1000);

    int steerStep = MathUtil.mul(Config.STEER_ACCEL, deltaSeconds);

    int previousVelocityY = ball.getVelY();

    // A landed ball keeps its position.
    if (ball.getState() != 3) {

      ball.setX(ball.getX() + MathUtil.mul(ball
              .getVelX(), deltaSeconds));

      ball.setY(ball.getY() + MathUtil.mul(ball
              .getVelY(), deltaSeconds));
    }

    if (ball.getState() == 0 || ball.getState() == 1) {

      // Steering needs status 1; on the ground, or with no direction bit held, friction slows the
      // ball instead.
      if ((lastFlags & 0x1) != 0 && ball.getState() == 1) {
        ball.setVelX(ball.getVelX() - steerStep);

      } else if ((lastFlags & 0x2) != 0 && ball.getState() == 1) {
        ball.setVelX(ball.getVelX() + steerStep);
      } else {
        applyFriction(deltaSeconds);
      }

      ball.setVelX(MathUtil2.clamp(ball.getVelX(), -Config.MAX_SPEED_X, Config.MAX_SPEED_X));

      // Power fills by 40 per call, so from 0 it reaches the 10000 cap after 250 steps, about 8.25
      // s at 33 ms per step. It does not fill in states 0 and 3.
      if (screenState != 0 && screenState != 3) {

        power += 40;

        if (power > 10000) {
          power = 10000;
        }
      }
    }

    if (ball.getState() == 1 || ball.getState() == 2) {

      // Gravity acts in statuses 1 and 2, never on the ground or after landing.
      int gravityStep = MathUtil.mul(Config.GRAVITY,
          deltaSeconds);
      ball.setVelY(ball.getVelY() - gravityStep);
    }

    if (ball.getState() == 1) {

      // Fire counts while held, but the gauge drops to 0, so each boost needs a full refill.
      if ((firePressed || softKeyPulse) && power == 10000) {
        power = 0;
        boostCount++;
        lastBoostTime = elapsed;

        showingBoost = true;
        boostSprite = GameManager.getInstance().getSprite(131101, false);
        boostSprite.setFrame(0);

        boostX = ball.getX();
        boostY = ball.getY();

        // A boost while falling replaces the downward speed with half of BOOST, cancelling the
        // fall; while rising it adds a third of BOOST.
        if (ball.getVelY() < 0) {
          ball.setVelY(MathUtil.div(Config.BOOST, MathUtil
              .toFixed(2)));
        } else {
          ball.setVelY(ball.getVelY() + MathUtil.div(Config.BOOST, MathUtil.toFixed(3)));
        }

        // Only one arrow effect exists at a time, and only for a non-preview instance.
        if (!ViewHelper.isValid(arrowId) &&
            !this.preview) {

          arrowId = ViewHelper.spawn(10, ball
              .getX(), Camera2.toWorld(viewHeight) -
              ball.getY(), Camera2.toWorld(pickupWidth),
              Camera2.toWorld(pickupHeight));
        }

      }

      if (ball.getVelY() <= 0) {
        // Pins catch the ball only while it falls no faster than FALL_LIMIT; anything faster goes
        // to status 2 below.
        if (ball.getVelY() > Config.FALL_LIMIT) {

          Sprite ballSprite = getSprite(ball.getSpriteId());
          Frame ballFrame = ballSprite.getFrame(0);

          for (int i = 0; i < 16; i++) {

            BallState pin = pinBodies[i];
            Sprite pinSprite = getSprite(pin.getSpriteId());
            Frame pinFrame = pinSprite.getFrame(0);

            // The test uses the frame 0 boxes of both sprites in screen pixels, and only standing
            // pins (status 0) take part.
            if (pin.getState() == 0 &&
                Collision.intersects(
                    Camera2.toScreenX(ball.getX()) +
                      ballFrame.getX(),
                    Camera2.toScreenY(ball.getY()) +
                      ballFrame.getY(),
                    ballFrame.getWidth(),
                    ballFrame.getHeight(),
                    Camera2.toScreenX(pin.getX()) +
                      pinFrame.getX(),
                    Camera2.toScreenY(pin.getY()) +
                      pinFrame.getY(),
                    pinFrame.getWidth(),
                    pinFrame.getHeight())) {

              // The pin starts its break animation; sortPins makes it status 2, no longer drawn or
              // hit, once that animation has run.
              setBallState(pin, 1);

              if (pin.getKind() == 2) {
                ball.setVelY(Config.SPRING_SPEED);
              } else {
                ball.setVelY(Config.JUMP_SPEED);
              }

              // Restarting the ball's clock plays its bounce animation from the start.
              ball.setTime(elapsed);

              // At most one pin bounces the ball per step.
              break;
            }
          }
        } else {

          // From status 2 the ball can no longer catch pins and only falls to the ground.
          setBallState(ball, 2);
          power = 0;

          if (!preview) {

            // For 10000 ms the camera follows at one half per update so it keeps up with the fall.
            Camera.setFollowFor(MathUtil.ratio(1, 2), Camera.DEFAULT_MODE, 10000);
          }
        }
      }

      // At the top of a jump the ball's clock restarts so the falling sprite plays from its first
      // frame.
      if (previousVelocityY > 0 && ball.getVelY() <= 0) {
        ball.setTime(elapsed);
      }

      // Reaching the ground lands the ball; updatePhysics then moves a playing run to state 2.
      if (ball.getY() <= 0) {

        ball.setY(0);
        ball.setVelX(0);
        ball.setVelY(0);
        setBallState(ball, 3);
      }
    } else if (ball.getState() == 2) {

      applyFriction(deltaSeconds);

      if (ball.getY() <= 0) {
        ball.setY(0);
        ball.setVelX(0);
        ball.setVelY(0);
        setBallState(ball, 3);
      }
    }

    // The ball's sprite id follows its status and vertical direction, so it is refreshed after
    // every status change above.
    updateBallSprite();

    // The arrow tracks the ball while it rises and is stopped once it starts to fall.
    if (ViewHelper.isValid(arrowId)) {

      ViewHelper.moveTo(arrowId, ball
          .getX(), Camera2.toWorld(viewHeight) - ball.getY());

      if (ball.getVelY() < 0) {

        ViewHelper.stop(arrowId);
      }
    }
  }

  /**
   * Ground friction is used in status 0 and air friction otherwise. With velX 100, friction 2 and
   * delta 0.033 the change is -6.6, leaving 93.4; were friction times delta above 1, the clamp
   * would stop velX at 0.
   */
  private void applyFriction(int delta) {

    int friction;

    if (ball.getState() == 0) {
      friction = Config.GROUND_FRICTION;
    } else {
      friction = Config.AIR_FRICTION;
    }

    // never slows past zero, so the direction does not flip
    int clamped = MathUtil2.clamp(MathUtil.mul(-MathUtil
          .mul(ball.getVelX(), friction), delta),
        -Math.abs(ball.getVelX()),
        Math.abs(ball
            .getVelX()));

    ball.setVelX(ball.getVelX() + clamped);

  }

  /**
   * Milliseconds since the object's last status change, clamped at 0 for times set ahead, as
   * staggered pickups have.
   */
  private int stateAge(BallState state) {

    int age = elapsed - state.getTime();

    if (age < 0) {
      age = 0;
    }

    return age;
  }

  /**
   * Every status change restarts the object's animation clock, and sprites are timed from it
   * through stateAge.
   */
  private void setBallState(BallState state, int status) {

    state.setState(status);
    state.setTime(elapsed);

  }

  private void checkPickupHits(int delta) {

    // Fixed-point seconds for this step; the ball's velocity times it is how far the ball moves in
    // one step.
    int step = MathUtil.ratio(delta, 1000);

    // No pickups exist before initGame or after release, so there is nothing to test.
    if (pickups == null) {
      return;
    }

    Sprite ballSprite = getSprite(ball.getSpriteId());
    Frame ballFrame = ballSprite.getFrame(0);

    if (ballFrame == null) {
      return;
    }

    // Pickups are tested with the bounds cached in initGame. A collected pickup switches to sprite
    // 65706 and counts toward collectedCount, then becomes status 2 once that animation has
    // finished.
    for (int i = 0; i < pickups.length; i++) {

      BallState pickup = pickups[i];

      int pickupX = Camera2.toScreenX(pickup.getX()) + pickupOffsetX;
      int pickupY = Camera2.toScreenY(pickup.getY()) + pickupOffsetY;

      if (pickup.getState() == 0 &&
          Collision.intersects(
              Camera2.toScreenX(ball.getX()) + ballFrame.getX(),
              Camera2.toScreenY(ball.getY()) + ballFrame.getY(),
              ballFrame.getWidth(),
              ballFrame.getHeight(), pickupX, pickupY, pickupWidth, pickupHeight)) {

        pickup.setSpriteId(65706);
        setBallState(pickup, 1);

        collectedCount++;
        playEffect();

        if (!preview) {

          int effectId = ViewHelper.spawn(4, pickup
              .getX(), Camera2.toWorld(viewHeight) -
              pickup.getY(), Camera2.toWorld(pickupWidth),
              Camera2.toWorld(pickupHeight));

          // Pickup effects may move up to the ball's per-step distance, and the burst follows the
          // ball's velocity with Y negated for the effects' downward axis.
          ViewHelper.setSpeedRange(4, 0, MathUtil2
              .magnitude(MathUtil.mul(ball.getVelX(), step),
                  MathUtil.mul(ball.getVelY(), step)));
          ViewHelper.setVelocity(effectId, ball.getVelX(),
              -ball.getVelY(), 25);
        }
      } else if (pickup.getState() == 1) {

        Sprite pickupSprite = GameManager.getInstance().getSprite(65706, false);

        pickupSprite.setTime(stateAge(pickup));

        if (Camera2.isFinished(pickupSprite)) {

          // Status 2 pickups are neither drawn nor tested again.
          pickup.setState(2);
        }
      }
    }
  }

  /**
   * Recycles pinBodies[15] once its screen Y is more than a view height below the ball's, then
   * moves broken pins on and refreshes every pin's sprite.
   */
  private void sortPins(int delta) {
    // recycle the topmost pin once it leaves the view below the ball
    if (Camera2.toScreenY(pinBodies[15].getY()) > Camera2
        .toScreenY(ball.getY()) + viewHeight) {

      // Rotating both arrays one place moves each pin up an index and puts the old 15 at 0, so
      // placePin(0) places it from pinBodies[1] and the chain order holds; pickups rotate with
      // their pins.
      BallState lastBody = pinBodies[15];
      BallState lastPickup = pickups[15];

      for (int i = 15; i > 0; i--) {
        pinBodies[i] = pinBodies[i - 1];
        pickups[i] = pickups[i - 1];
      }

      pinBodies[0] = lastBody;
      pickups[0] = lastPickup;
      placePin(0);
    }

    // A breaking pin becomes status 2 once its break animation has played through.
    for (int i = 0; i < 16; i++) {
      BallState pin = pinBodies[i];

      if (pin.getState() == 1 &&
          stateAge(pin) >= getSprite(pin.getSpriteId()).getDuration()) {

        setBallState(pin, 2);
      }

      updatePinFrame(pinBodies[i]);
    }
  }

  /**
   * Picks the ball sprite from frameTable by instance row, ball status and velocity; a -1
   * character leaves the id unchanged.
   */
  private void updateBallSprite() {

    int spriteId = -1, character;
    int rowIndex;

    // The twin uses the rival's character from the current values, the main instance the player's
    // from the saved ones.
    if (preview) {
      rowIndex = 1;
      character = getScoreboard().getCurValue2();
    } else {
      rowIndex = 0;
      character = getScoreboard().getSavedValue2();
    }

    if (character == -1) {
      return;
    }

    if (ball.getState() == 0) {
      spriteId = frameTable[rowIndex][0][character];
    } else if (ball.getState() == 1) {

      if (ball.getVelY() > 0) {
        spriteId = frameTable[rowIndex][1][character];
      } else {
        spriteId = frameTable[rowIndex][2][character];
      }
    } else if (ball.getState() == 2) {
      spriteId = frameTable[rowIndex][3][character];
    } else if (ball.getState() == 3) {
      spriteId = frameTable[rowIndex][4][character];
    }

    ball.setSpriteId(spriteId);
  }

  /**
   * Each pin kind has a standing sprite for status 0 and a broken one for any other status; kinds
   * other than 0 and 1 use the kind 2 pair.
   */
  private void updatePinFrame(BallState pin) {

    int spriteId = -1;

    if (pin.getKind() == 0) {

      if (pin.getState() == 0) {
        spriteId = 65641;
      } else {
        spriteId = 65640;
      }
    } else if (pin.getKind() == 1) {

      if (pin.getState() == 0) {
        spriteId = 65639;
      } else {
        spriteId = 65642;
      }
    } else if (pin.getState() == 0) {
      spriteId = 65636;
    } else {
      spriteId = 65638;
    }

    pin.setSpriteId(spriteId);
  }

  /**
   * Drops the run's objects and the twin and unloads sprites; started is cleared so loadStep(1)
   * builds the level again.
   */
  public void release() {
    started = false;
    random = null;
    randomSeeded = null;
    ball = null;
    pinBodies = null;
    pickups = null;
    twin = null;

    GameManager.getInstance().unload();
  }

  public void setPaused(boolean paused) {
  }

  /**
   * Puts the screen on the title with counters, effect ids and the hint reset, and starts input
   * playback or recording.
   */
  public void clearSelection() {

    int rivalScore = scoreboard.getCurValue1();
    // Zeroes the player's saved time for the new run.
    scoreboard.setSavedValue1(0);

    if (rivalScore != 0) {
      scoreboard.setCurValue1(rivalScore);
    }

    softKeysDirty = true;
    changeState(100);

    landed = false;
    elapsed = 0;
    runTime = 0;
    power = 0;
    boostCount = 0;

    lastBoostTime = -1;
    showHint = true;

    smokeId = -1;
    dustId = -1;
    arrowId = -1;

    updateBallSprite();

    // The twin replays the rival's current list; a main instance resets its twin first, then
    // records into a newly allocated saved list.
    if (preview) {

      recorder.startPlayback(scoreboard.getCurrentList());
    } else if (twin != null) {

      twin.clearSelection();

      scoreboard.allocateSavedList();

      recorder.startRecording(scoreboard.getSavedList());

    }

  }

  /**
   * Assigns soft keys per state: 53 on the start screen, 50 on results, and 51 and 9 otherwise.
   * update maps them back.
   */
  protected void updateSoftKeys() {
    GameCanvas.clearSoftKeys();

    switch (screenState) {

      case 100:
        GameCanvas.setSoftKey(53, 1);
        break;
      case 101:
        GameCanvas.setSoftKey(50, 1);
        break;
      default:
        GameCanvas.setSoftKey(51, 1);
        GameCanvas.setSoftKey(9, 0);
    }
  }

  /**
   * Returns a value from 0 to i inclusive from random; randomInt(10) gives 0 to 10, and any i
   * below 0 gives 0.
   */
  private int randomInt(int i) {
    i++;

    if (i <= 0) {
      return 0;
    }

    return Math.abs(random.nextInt()) % i;
  }

  /**
   * Sets the title, countdown and hint sprites back to frame 0 before the title is shown again.
   */
  private void resetEffects() {
    GameManager.getInstance().getSprite(131184, false).setFrame(0);
    GameManager.getInstance().getSprite(65739, false).setFrame(0);
    GameManager.getInstance().getSprite(65743, false).setFrame(0);
  }

  /**
   * Same range rule as randomInt, 0 to r inclusive, but drawn from randomSeeded so pin layout
   * draws stay separate from effect randomness.
   */
  private int randomTableIndex(int r) {
    r++;
    int ra;
    if (r <= 0) {
      return 0;
    }

    ra = Math.abs(randomSeeded.nextInt()) % r;

    if (preview) {
    }

    return ra;
  }

  public void setPlayerX(int speed) {
  }

  public void setPlayerY(int mode) {
  }

  /**
   * Draws this twin's ball without the shake offsets; Camera2 is shared and only a non-preview
   * instance moves the camera, so the ghost lands in the main view's coordinates.
   */
  public void paintGhost(Graphics g) {

    int x = Camera2.toScreenX(ball.getX());
    int y = Camera2.toScreenY(ball.getY());
    drawSprite(g, ball.getSpriteId(), x, y, stateAge(ball));
  }

  /**
   * Builds a new nested table on every call: one entry holding five groups of three int rows.
   */
  public static int[][][][] buildLevelData() {
    return new int[][][][] { { { { 56, 25443, 0, 2, 3, 0, 7938, 10240, 18690, 20992, 29954, 32256, 39426, 44032,
        51458, 52736, 56578, 59392, 66320, 67584, 75009, 77568, 78594, 82688, 85249, 87296, 90113, 92160, 92674,
        96000, 99842, 105984, 107777, 108544, 112385, 115968, 126210, 127744, 131330, 135424, 138754, 146688,
        154625, 157440, 161537, 163089, 164112, 164352, 169986, 173568, 178946, 181504, 188162, 189440, 189953,
        193280 },
        { 45, 21879, 1, 2, 3, 0, 7170, 18432, 21761, 22272, 23042, 30720, 35842, 38656, 41217, 41728, 47873,
            49152, 58881, 60416, 60674, 63744, 71440, 78592, 84482, 88576, 95745, 99328, 106498, 108288, 114178,
            117504, 122882, 129792, 134672, 135936, 139777, 141328, 142080, 146434, 147200, 152066, 154624, 162561,
            166400 },
        { 49, 19734, 2, 2, 4, 0, 6146, 18688, 23298, 29952, 31489, 32512, 36866, 39424, 47105, 49920, 59650,
            63232, 64769, 66048, 68098, 68608, 71440, 82944, 84482, 87552, 94721, 97536, 106242, 107008, 110082,
            111360, 113922, 116992, 120066, 121600, 124162, 129024, 130305, 131072, 135937, 137728, 140033, 141568,
            142594, 143872, 146192, 151570, 152848 } },
        { { 68, 31977, 1, 4, 6, 0, 6658, 16896, 18946, 19712, 24066, 28928, 33282, 38144, 41218, 45824, 47617,
            48896, 50946, 54528, 62466, 65024, 72976, 74514, 80386, 91136, 96258, 97024, 99073, 103168, 107778,
            111872, 118786, 122880, 130049, 134656, 141826, 145152, 151042, 156160, 156929, 158464, 165377, 167424,
            169744, 170752, 172546, 189696, 192257, 193280, 198146, 200704, 208385, 210944, 213761, 215040, 216834,
            221952, 223746, 226048, 228354, 230912, 233985, 237056, 240129, 242176, 243458, 244736 },
            { 62, 28446, 0, 2, 2, 0, 6914, 14080, 16130, 18176, 23298, 28416, 30722, 34304, 38146, 43520, 50946,
                55296, 62466, 66304, 67841, 68864, 74754, 76544, 78338, 79104, 82177, 83200, 85762, 89088, 90881,
                91392, 92418, 93184, 96528, 103442, 114434, 126208, 126465, 134915, 135170, 139520, 144130, 152577,
                153600, 156674, 160256, 166658, 171008, 177665, 181776, 182528, 185346, 187136, 191746, 193792,
                199938, 205568, 206849, 210944, 214017, 215042 },
            { 54, 22407, 0, 4, 3, 0, 7170, 17664, 23554, 34304, 39426, 56064, 56322, 62465, 64512, 69890, 72448,
                77314, 79378, 87554, 91904, 92417, 93184, 93954, 99585, 104448, 106498, 108800, 111362, 112640,
                117250, 119040, 119298, 122880, 123906, 124416, 124929, 125440, 129538, 133120, 134401, 135424,
                140290, 145920, 149505, 150272, 151568, 155154, 156688, 157457, 159760, 160512, 167937, 171520 } },
        { { 74, 32175, 2, 2, 7, 0, 5377, 7936, 16898, 20736, 22785, 23808, 25346, 27648, 32002, 33024, 38913,
            40960, 41730, 43520, 46593, 49408, 52993, 55808, 59394, 70913, 72977, 73985, 74496, 76290, 80384, 89858,
            91648, 94978, 96512, 98306, 102656, 110338, 111616, 117762, 122624, 128257, 129024, 135938, 139008,
            146178, 148480, 156673, 159488, 163841, 165120, 166401, 169472, 172289, 174080, 176130, 178688, 181506,
            182528, 184834, 187904, 192770, 199424, 223760, 228626, 229122, 229888, 230657, 233472, 234242, 242433,
            246784, 248321, 249344 },
            { 56, 29601, 1, 1, 3, 0, 7937, 10240, 18690, 20736, 21505, 23040, 24578, 30208, 37377, 39424, 49922,
                52224, 59905, 64256, 68353, 69632, 75522, 77568, 81666, 84498, 95234, 109568, 114178, 117248, 125698,
                126976, 139522, 143616, 150017, 155904, 160016, 161280, 164610, 167680, 172289, 173568, 174082,
                179200, 184065, 184576, 185602, 193280, 197121, 203008, 208641, 211456, 213250, 221953, 227328,
                228880 },
            { 118, 24387, 0, 2, 15, 0, 7425, 9728, 13840, 14848, 25090, 28928, 31233, 32256, 32770, 35600, 36608,
                37136, 37888, 38416, 39168, 39952, 40704, 41232, 41984, 42512, 43264, 43792, 44544, 44801, 45073,
                45584, 45824, 46608, 47360, 47889, 48897, 50432, 51202, 68353, 69888, 70914, 75264, 75777, 77312,
                78850, 84736, 84993, 87808, 88322, 89600, 91138, 92672, 96258, 97280, 98064, 98560, 99088, 99601,
                99841, 100624, 101120, 101648, 102400, 102928, 103680, 103952, 104704, 105232, 105984, 106256,
                107008, 107536, 108288, 108560, 109312, 110096, 110848, 111120, 111872, 112400, 113153, 113425,
                114689, 116992, 117250, 123649, 130048, 131586, 135424, 141570, 145152, 151810, 153088, 153858,
                158208, 160257, 165632, 166146, 169728, 174850, 175872, 180496, 180992, 181520, 182016, 182544,
                183296, 183568, 184064, 184592, 185344, 185872, 186368, 186896, 187904, 188176, 188928 } },
        { { 74, 35211, 1, 2, 4, 0, 8194, 14592, 20225, 25600, 25858, 27904, 31490, 32256, 34064, 34816, 35600,
            36608, 37122, 41216, 42753, 49152, 49666, 72722, 73986, 76800, 78081, 79872, 95234, 97792, 103170,
            104704, 112130, 115968, 122370, 128000, 130818, 136704, 139522, 140544, 143873, 146688, 148481, 151808,
            152066, 154624, 155138, 158976, 161793, 165888, 169217, 170240, 178946, 180992, 182273, 183808, 194050,
            194322, 195074, 198400, 201218, 205056, 206849, 208384, 212738, 220416, 220929, 224512, 227073, 234752,
            238338, 257024, 260610, 270080 },
            { 58, 30426, 3, 2, 3, 0, 7682, 11520, 15362, 16384, 25345, 26624, 28930, 30208, 30977, 34306, 36864,
                38402, 41216, 42497, 46848, 48898, 49664, 60418, 62976, 70914, 73234, 75024, 77074, 81154, 83968,
                84994, 87808, 94722, 99072, 108034, 110848, 118786, 122624, 128258, 134144, 141584, 145152, 160514,
                163328, 166658, 166912, 171266, 173824, 177410, 186881, 199680, 201730, 221440, 225538, 233728,
                234768, 235520 },
            { 59, 30063, 1, 2, 2, 0, 7682, 16128, 20225, 27136, 29442, 30976, 32514, 37632, 41217, 41984, 43009,
                45312, 46594, 48640, 55042, 73984, 76802, 78592, 81665, 88320, 91650, 97280, 99073, 100096, 101890,
                103680, 105504, 105728, 111106, 119296, 123138, 123904, 127490, 140544, 144385, 151296, 155650,
                162048, 164353, 170496, 172290, 173312, 178434, 180000, 180224, 187394, 191232, 193281, 195584,
                197378, 219392, 223234, 229376 } },
        { { 94, 41514, 3, 1, 15, 0, 8705, 13312, 14593, 16896, 17410, 19968, 22529, 29954, 34304, 38401, 39936,
            40961, 43264, 43778, 48128, 48641, 50176, 52482, 55296, 63234, 69377, 72448, 73474, 77568, 82177, 87296,
            93698, 99584, 99841, 103680, 105217, 108288, 109314, 111104, 114178, 119552, 123905, 129808, 131072,
            136449, 138752, 139009, 141058, 147713, 153088, 158466, 160256, 166914, 172032, 177154, 181760, 185090,
            190976, 195842, 199936, 204802, 210944, 212737, 220675, 220930, 225024, 228866, 235008, 238082, 246016,
            250625, 252928, 254209, 256273, 256528, 257536, 262657, 269568, 270593, 275456, 276994, 278272, 278529,
            282624, 286977, 288256, 290562, 297984, 302594, 303616, 305154, 313600, 314881 },
            { 62, 36696, 2, 3, 15, 0, 15105, 28674, 32256, 38401, 40192, 41730, 42752, 47874, 50688, 60930, 65024,
                72450, 75776, 78593, 79616, 81153, 83200, 88080, 88832, 97025, 98304, 100866, 104960, 109057,
                112640, 119553, 123392, 125697, 126976, 133122, 138752, 144385, 147968, 155650, 156690, 160258,
                171776, 174082, 178176, 189698, 200704, 200961, 209154, 214528, 218114, 220928, 228610, 228882,
                229392, 229632, 235009, 252930, 261120, 266754, 277248, 277505 },
            { 63, 30426, 2, 3, 8, 0, 6913, 11520, 14593, 15360, 23553, 25344, 25601, 28930, 31744, 36865, 39168,
                40194, 44032, 47106, 60160, 66049, 67072, 67856, 74257, 75009, 78080, 86273, 89600, 99586, 106496,
                108033, 113664, 115969, 117248, 118530, 120832, 122882, 125184, 126210, 127744, 130050, 133120,
                138242, 142848, 146946, 151552, 158466, 161536, 167170, 171776, 173569, 181248, 182018, 193280,
                196609, 197376, 199952, 207889, 208385, 216066, 227841, 233218 } } } };
  }

  // The members below: setup from the host, state and clocks, keys, the run record, the ghost
  // twin, and the loading screen and title card.

  /** Drives the effect drift and the landing shake; the pin layout uses randomSeeded. */
  private Random random;

  /** The level (goal height) and the code returned when the results are left. */
  private int seed;
  private int resultCode;

  /** The setZoom value: 1 standalone (short results, 131487 pickups), 2 on the board. */
  private int variant;

  /** The run record: the CellState the host hands in (saved = this run, current = the rival). */
  private CellState scoreboard;

  /** The ghost twin of a main instance, and whether this instance is such a twin. */
  private PlayScreen twin;
  private boolean preview;

  /** Records this run's keys, or replays the rival's in a twin. */
  private Timer recorder = new Timer();

  /** Set once loadStep(1) has built the level. */
  private boolean started;

  /** The state (100 title, 0 countdown, 1 play, 2 landed, 3 finish, 101 results). */
  private int screenState;

  /** The step clock and the time in the current state, in ms. */
  private int elapsed;
  /**
   * Set to 0 by changeState and moved forward only by advanceTimers.
   */
  private int stateTime;

  /** The last frame's dt, which advances the full power gauge. */
  private int lastDelta;

  /** A soft-key id waiting for the next frame, -1 for none. */
  private int pendingKey = -1;

  /** Key bits (0x1 left, 0x2 right, 0x10 fire, 0x20 soft-key pulse) and the step's copy. */
  private int flags;
  /**
   * The step's copy of flags, set by syncInput; moveBall steers from it and update clears the
   * soft-key pulse from flags once it appears here.
   */
  private int lastFlags;

  /** Fire held and the soft-key pulse, decoded from the step's key bits. */
  private boolean firePressed;
  private boolean softKeyPulse;

  /** Set when the soft keys must be redone after the frame. */
  private boolean softKeysDirty;

  /**
   * View rectangle from setBounds; viewX and viewY are used only by the white fill and the title
   * card, the rest of the drawing starts at 0.
   */
  private int viewX;
  private int viewY;
  private int viewWidth;
  private int viewHeight;

  /** The shake offsets after a landing, and the shake's time left, length and size in pixels. */
  private int offsetX;
  private int offsetY;
  private int shakeTime;
  private int shakeLength;
  private int shakeSize;

  /** Host setup: the level and the exit code, as init(level, exit). */
  public void setup(int level, int exit) {
    super.setup(level, exit);
    init(level, exit);
  }

  public void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    viewX = x;
    viewY = y;
    viewWidth = width;
    viewHeight = height;
  }

  public void setZoom(int zoom) {
    super.setZoom(zoom);
    variant = zoom;
  }

  public void setCellState(CellState state) {
    super.setCellState(state);
    scoreboard = state;
  }

  private CellState getScoreboard() {
    return scoreboard;
  }

  /** Makes p this instance's ghost twin: the same record, level, variant and view. */
  public void setTwin(PlayScreen p) {
    // Marking p as preview makes it replay instead of record; copying seed gives it the same pin
    // layout once initGame runs.
    twin = p;
    setGhost(p);
    p.preview = true;
    p.seed = seed;
    p.resultCode = resultCode;
  }

  /** The state, which BaseCanvas.getState() reports. */
  public int getState() {
    return screenState;
  }

  /**
   * Resetting stateTime makes timeInState count from this change, as the 3000 ms wait in state 3
   * needs.
   */
  private void changeState(int state) {
    screenState = state;
    stateTime = 0;
  }

  private int timeInState() {
    return stateTime;
  }

  private void advanceTimers(int delta) {
    stateTime += delta;

    // Shake size fades linearly with the time left: startShake(1500, 9) after 500 ms gives 9 *
    // 1000 / 1500 = 6 pixels, offsets -6 to 6. Once the time runs out size is 0 and randomInt(0)
    // returns 0, so both offsets go back to 0.
    if (shakeTime > 0) {
      shakeTime -= delta;
      int size = shakeTime > 0 ? shakeSize * shakeTime / shakeLength : 0;
      offsetX = randomInt(size << 1) - size;
      offsetY = randomInt(size << 1) - size;
    }
  }

  /** Shakes the view for time ms, size pixels at first and fading out. */
  private void startShake(int time, int size) {
    shakeTime = time;
    shakeLength = time;
    shakeSize = size;
  }

  /** A frame that ended on a result drops the steps it did not run. */
  private void endFrame(int delta) {
    if (frameTime >= 33) {
      frameTime = 0;
    }
  }

  private void resetKey() {
    pendingKey = -1;
  }

  /** A soft key's id waits for the next frame (BaseCanvas.handleKey passes it on). */
  protected void softKeyPressed(int id) {
    pendingKey = id;
  }

  /** A held key's bit (BaseCanvas.handleKey passes it on). */
  protected void keyChanged(int bit, boolean down) {
    // Bits stay set while the key is held and are cleared on release.
    if (down) {
      flags |= bit;
    } else {
      flags &= ~bit;
    }
  }

  private void decodeKeys() {
    // Read from flags after syncInput, so in state 1 the twin decodes the replayed value.
    firePressed = (flags & 0x10) != 0;
    softKeyPulse = (flags & 0x20) != 0;
  }

  /** The host's cleanup. */
  public void unload() {
    release();
  }

  /** The pickup sound: no sound effect resource exists, so a pickup plays nothing. */
  private void playEffect() {
  }

  private void drawIntro(Graphics g) {
    // The twin is built with null fonts, so it skips the text.
    if (titleFont != null) {
      titleFont.drawString(g, GameCanvas.getText(53), viewWidth >> 1, viewHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
    }
  }

  /** Sets up the title card's text; it is wrapped, in the card's font, on the next paint. */
  private void setupMessage(Font2 font, int textId) {
    cardLines = null;
  }

  /** Back from the pause menu, whose soft keys replaced this screen's: offer them again. */
  public void resume() {
    // The soft keys are assigned again after the next frame, through update.
    softKeysDirty = true;
  }
}
