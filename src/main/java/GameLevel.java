/*
 * Runs one level of a side-scrolling flight game in 8.8 fixed-point world units (256 per pixel, y
 * growing downward). The player rides floating blocks, holds the fire bit 0x10 to boost while fuel
 * lasts, refuels while landed, collects recycled coins, and either reaches levelWidth or crashes
 * by dropping below y 0. update drives a state machine in fixed 33 ms ticks, each tick running
 * updateCamera, updateBlocks and updatePlayer in that order, and paintView draws the result. The
 * ghost made in setup is a second GameLevel sharing the run record: while flying or landed, this
 * screen logs its keys each tick and the ghost replays the record's log, so both advance tick for
 * tick. loadStep(1) must build the level, through initPlayerAndLevel and clearSelection, before
 * update or paintView touch the player, blocks or coins.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameLevel extends BaseCanvas implements GameView {

    /**
     * Named states of the machine in update; it also uses bare 99 (placing the player on the first
     * block), 100 (title panel waiting for a press) and 101 (results waiting for a press).
     */
    private final int STATE_READY = 1;
    private final int STATE_FLYING = 2;
    private final int STATE_LANDED = 3;
    private final int STATE_GAMEOVER = 5;
    /**
     * Index of the block the player stands on: reset and state 99 place the player on it, and
     * while landed updateBlocks carries the player along with its wobble and updatePlayer sinks
     * it.
     */
    private int activeIndex;
    private BallState player;
    /**
     * Player y saved at the start of updatePlayer; updateBlocks runs before updatePlayer in the
     * next tick, so it sees the y from before the last move and uses it to tell a hit on a block's
     * side from a landing on top.
     */
    private int lastPlayerY;
    private int coinCount;
    private int baseY;		// Player's starting y, base for the coin heights
    /**
     * Set when the player's box drops below world y 0; it picks the crash branch of the game-over
     * state, pins the crash sprite in updatePlayerFrame and stops movement and the booster in
     * updatePlayer.
     */
    private boolean crashed;
    private int hudY = 0;	
    private int initialScrollY = 0;
    /**
     * Animation time for the flying sprite: it grows by the step while boosting and shrinks while
     * not, clamped from 0 to the sprite's duration minus 1, so the sprite plays forward and back
     * with the fire key.
     */
    private int jumpTimer;
    /**
     * While landed, the active block drops 640 * 33 >> 8 = 82 units (about a third of a pixel) per
     * tick and the player is kept on its top; in flight, blocks below their resting height rise
     * back at the same rate.
     */
    public boolean sinkWhenLanded = true;
    /**
     * Boost fuel from 0 to 10000: each boosting tick burns 2 * 33 = 66 and each landed tick
     * refills 66, so a full tank gives about 150 ticks, roughly five seconds, of boost.
     */
    public int fuel;
    /**
     * Set to minus a quarter of the width in setBounds; since scrollX is the player's pixel x plus
     * this, the player is drawn a quarter screen from the left edge.
     */
    private int cameraBias;
    /**
     * A quarter of the player's pixel y, negative above the ground; scenery is drawn at y minus
     * this, so as the player climbs the scene slides down by a quarter of the climb, e.g. at y
     * -200 px it is -50 and everything is drawn 50 px lower.
     */
    private int horizonOffset;
    /**
     * Extra horizontal speed on top of the base 5888: +100 per boosting tick up to 10000, -200 per
     * other flying tick down to 0, and cleared on landing.
     */
    private int thrust;
    public final int POSE_STAND = 0;
    public final int POSE_WALK = 1;
    public final int POSE_JUMP = 2;
    public final int POSE_FALL = 3;
    public final int POSE_LAND = 4;
    public final int POSE_HIT = 5;
    public final int POSE_DUCK = 6;
    public final int POSE_SPIN = 7;
    public final int ANIM_IDLE = 0;
    public final int ANIM_RUN = 1;
    public final int ANIM_AIR = 2;
    public final int ANIM_DEAD = 3;
    public final int MAX_ALTITUDE = 100;
    
    // 7 ints per block: type, index, x, y, width, height, base x
    public int[] blockData;
    /**
     * x of the last generated block, read from slot 695 = 99 * 7 + 2.
     */
    public int lastBlockX;
    /**
     * Running block number, stored in each block's slot 1 and used by updateBlocks to give blocks
     * different wobble speeds.
     */
    public int blockCount;
	/**
	 * Run time in ms: clearSelection sets -1, each flying or landed tick adds 33, and the HUD
	 * shows negatives as 0; on finishing it becomes the lap time.
	 */
	private int elapsedTime;
	/**
	 * Ten coins in 8.8 world units, each in state 0 (waiting), 1 (pickup sprite playing) or 2
	 * (gone, neither drawn nor hit).
	 */
	private BallState[] coins;
	/**
	 * Coin hit box in pixels, relative to a coin's pixel position, taken from frame 0 of the coin
	 * sprite by initCoins and shared by all coins.
	 */
	private int hitOffsetX;
	private int hitOffsetY;
	private int hitWidth;
	private int hitHeight;
	private boolean showHint;
	/**
	 * Tick time when the countdown began; drawHud plays the countdown sprite from this moment.
	 */
	private int countdownTick;
	/**
	 * Tick time when the results state began; the result drawers get time - endTick.
	 */
	private int endTick;
	/**
	 * Tick time the hint sprite is played from, set together with countdownTick.
	 */
	private int hintTick;
	/**
	 * ViewHelper handle of the booster effect, -1 for none; updatePhysics drops a handle that is
	 * no longer valid so the next boost spawns a new effect.
	 */
	private int boostEmitterId;
	/**
	 * Seeded with levelIndex in initPlayerAndLevel, so coin positions and timing repeat for the
	 * same level.
	 */
	private Random random;
    private Font2 titleFont;
    private Font2 hudFont;
    /**
     * Finish line x in 8.8 units: 512000 + 128000 * levelIndex, e.g. level 1 gives 640000, which
     * is 2500 px.
     */
    private int levelWidth;

	/**
	 * Fonts may be null, as for the ghost built in setup; prepareFont then skips the title text.
	 * The first font is not kept.
	 */
	public GameLevel (Font2 font, Font2 titleBigFont, Font2 hudFont) {
        this.titleFont = titleBigFont;
        this.hudFont = hudFont;
		initialized = false;
	}
    
    /**
     * Block type codes held in blockData slot 0; getTileId gives types two and three their own
     * tiles and any other type the default tile.
     */
    final int TILE_NONE = 0;
    final int TILE_ONE = 1;
    final int TILE_TWO = 2;
    final int TILE_THREE = 3;
	// Rows: own player, then ghost; per character the columns are standing, landing, flying, crashed
	public int[][][] frameTable = {
			{
				{65611, 65607, 65609, 65601},
				{131081, 65752, 131079, 65751},
				{65755, 131078, 65753, 131073},
				{65754, 65756, 131080, 131076}
			},
            {
                {131123, 131104, 131112, 131121},
                {131113, 131117, 131118, 131108},
                {131115, 131097, 131124, 131119},
                {131098, 131116, 131111, 131109}
            }
    };
	
	/**
	 * Lays out the ten coins ahead of the player from the seeded random: each is 150 to 300 px
	 * (0x9600 to 0x12C00 units) further right than the last and 50 to 200 px above baseY. The
	 * array is filled from the last index down, so the highest index is nearest. player, baseY and
	 * random must be set first.
	 */
	public final void initCoins() {
        final int minOffsetY = -51200;
        final int maxOffsetY = -12800;
		int randomMinX = 0x9600;
		int randomMaxX = 0x12C00;
		int posX = this.player.getX();
		int posY;
		int duration;
		int coinSprite = gameMode == 1 ? 131487 : 65591;
        Sprite spr = getSprite(coinSprite);
		spr.setTime(0);
        duration = spr.getDuration();
		// The hit box is read from frame 0 once and reused for every coin, also when drawCoins
		// culls coins showing the pickup sprite.
		hitOffsetX = spr.getFrame(0).getX();
		hitOffsetY = spr.getFrame(0).getY();
		hitWidth = spr.getFrame(0).getWidth();
		hitHeight = spr.getFrame(0).getHeight();
		
		coins = new BallState[10];
		for ( int i = coins.length - 1; i >= 0; --i ) {
			this.coins[i] = new BallState();
			posX += randomRange(randomMinX, randomMaxX);
			posY = this.baseY + randomRange(minOffsetY, maxOffsetY);
			this.coins[i].setX(posX);
			this.coins[i].setY(posY);
			this.coins[i].setSpriteId(coinSprite);
			setSpriteState(this.coins[i], 0);
			// Pushes the coin's stamp up to one sprite duration past now; getSpriteAge clamps the
			// negative age to 0, so each coin holds its first frame for a random while before
			// animating.
			this.coins[i].setTime(this.coins[i].getTime() + randomBelow(duration));
		}
	}

	/**
	 * Recycles the leftmost coin once it is a screen behind, then tests waiting coins against the
	 * player's box 0 and advances the pickup animation of collected ones. Does nothing after game
	 * over; it reads the scroll set by this tick's updateCamera.
	 */
	public final void updateCoins(int step) {
        if (state == STATE_GAMEOVER) {
			return;
		}
		
		// Index length-1 holds the leftmost coin and index 0 the rightmost, because initCoins
		// fills the array backwards while x grows. Once the leftmost coin is a full screen width
		// behind the player, it is recycled to the front.
		if (coins[coins.length - 1].getX() >> 8 < (player.getX() >> 8) - width) {
			BallState leftmostCoin = coins[coins.length - 1];
			for (int i = coins.length - 1; i > 0; --i ) {
				this.coins[i] = this.coins[i - 1];
			}
			this.coins[0] = leftmostCoin;
			// After the shift, coins[1] is the old rightmost coin, so the new one lands 150 to
			// 300 px past it (0x9600..0x12C00 in 8.8 fixed point) and 50 to 200 px above baseY.
			this.coins[0].setX(this.coins[1].getX() + randomRange(0x9600, 0x12C00));
			this.coins[0].setY(this.baseY + randomRange(-51200, -12800));
			setSpriteState(this.coins[0], 0);
			int coinSprite = gameMode == 1 ? 131487 : 65591;
			this.coins[0].setSpriteId(coinSprite);
		}
		// Player box position on screen, with the same +2 pixel shift drawPlayer uses, so hits
		// match what is drawn.
		int playerX = (player.getX() >> 8) + 2 - scrollX;
		int playerY = (player.getY() >> 8) + 2 - scrollY;
		
		for (int i = 0; i < this.coins.length; ++i ) {
			int coinX = (coins[i].getX() >> 8) - scrollX;
			int coinY = (coins[i].getY() >> 8) - scrollY;
			// Only state-0 coins can be hit, so a coin counts once; it then switches to the pickup
			// sprite and state 1.
			if (coins[i].getState() == 0 && Collision.intersects(coinX + this.hitOffsetX, coinY + this.hitOffsetY, this.hitWidth, this.hitHeight, playerX + boxX(0), playerY + boxY(0), boxWidth(0), boxHeight(0))) {
				int effectId;
				if (!isGhost) {
					// The effect is spawned at the coin in 8.8 units with the coin's hit-box size,
					// and is given the player's vertical speed when the player is moving up or
					// down.
					effectId = ViewHelper.spawn(4, coins[i].getX(), coins[i].getY(), this.hitWidth << 8, this.hitHeight << 8);
					if (player.getVelY() != 0) {
						ViewHelper.setVelocity(effectId, MathUtil.degrees(10), player.getVelY(), 50);
					}
				}
				this.coins[i].setSpriteId(65706);
				setSpriteState(this.coins[i], 1);
				++coinCount;
				onCollect();
				
			} else if (coins[i].getState() == 1) {
				// When the pickup animation, timed by the coin's age, has finished, the coin goes
				// to state 2.
				Sprite spr = GameManager.getInstance().getSprite(65706, false);
				spr.setTime(getSpriteAge(coins[i]));
				if (Camera2.isFinished(spr)) {
					this.coins[i].setState(2);
				}
			}
		}
	}

	/**
	 * Draws coins that are not yet gone and overlap the screen, lifted by horizonOffset like the
	 * rest of the scene.
	 */
	public final void drawCoins(Graphics g) {
		for (int i = 0; i < this.coins.length; ++i) {
			if (coins[i].getState() != 2) {
				int worldX = coins[i].getX() >> 8;
				int worldY = coins[i].getY() >> 8;
				int screenX = worldX - scrollX;
				int screenY = worldY - scrollY;
				if (Collision.intersects(screenX + this.hitOffsetX, screenY + this.hitOffsetY, this.hitWidth, this.hitHeight, 0, 0, width, this.height)) {
					// (levelWidth >> 8) - scrollX is the finish line's screen x; coins at or past
					// it stay hidden.
					if ((levelWidth >> 8) - scrollX > screenX) {
						drawSprite(g, coins[i].getSpriteId(), screenX, screenY - this.horizonOffset, getSpriteAge(coins[i]));
					}
				}
			}
		}
	}

	/**
	 * Reports 100 until loadStep(1) has built the level, and 0 after.
	 */
	public int getLoadStatus() {
		if (!initialized)
			return 100;
		return 0;
	}
	
	/**
	 * Step 1 builds this screen and the ghost and starts the run; step 2 preloads a fixed list of
	 * sprite ids, the -1 entries included, and resets GameManager; every other step goes to
	 * GameManager.loadStep.
	 */
	public void loadStep(int index) {
		switch (index) {
			case 1: {
				// The initialized guard makes step 1 run once until unload clears the flag.
				if (!initialized) {
					initPlayerAndLevel();
					// The ghost needs its own player, blocks and coins before clearSelection
					// starts its playback.
					if (ghost != null) ((GameLevel)ghost).initPlayerAndLevel();
					clearSelection();
					initialized = true;
				}} break;
			case 2: {
				GameManager.getInstance().preload(new int[] { 131384, 131383, 131105, 131099, 131122, 131103, 131110, 131096, 131178, 131188,
						131197, 131185, 131173, 131198, 65625, 65624, 65626, 65628, 65611, 65607, 65609, 65601, 131081,
						65752, 131079, 65751, 65755, 131078, 65753, 131073, 65754, 65756, 131080, 131076, 131123,
						131104, 131112, 131121, 131113, 131117, 131118, 131108, 131115, 131097, 131124, 131119, 131098,
						131116, 131111, 131109, 131487, 65591, 65706, 65739, 65610, -1, 65612, 65598, 65606, 131243,
						65599, 65604, 65602, 65605, 65608, 65600, 65746, 65747, 65742, 65744, 131181, 131200, -1, -1,
						131184, -1, 65748, 65740, -1 });
				GameManager.getInstance().reset();
				}break;
			default: {
				GameManager.getInstance().loadStep(index);
				}break;
		}
	}
	
	/**
	 * The key log moves only in flight or landed, one entry per tick: the ghost takes the next
	 * recorded keys as its own, and this screen records its keys when a ghost exists. heldKeys is
	 * the tick's snapshot that updatePlayer and pollInput read.
	 */
	public void syncInput() {
		switch (state) {
			case STATE_FLYING: 
			case STATE_LANDED: {
				if (isGhost) {
					keys = inputLog.nextInput();
				} else {
					if (ghost != null) inputLog.record(keys);
				}
				}break;
		}
		heldKeys = keys;
	}
	
	/**
	 * The camera goes first, so it follows the player's position from the previous tick; blocks go
	 * before the player, so landing and the landed ride use this tick's block positions. The ghost
	 * runs only these three, leaving coins, effects and the booster handle to this screen.
	 */
	private void updatePhysics() {
		updateCamera(33);
		updateBlocks(33);
		updatePlayer(33);
		if (!isGhost) {
			updateCoins(33);
			ViewHelper.update(33);
			updateCommon(33);
			if (!ViewHelper.isValid(boostEmitterId)) {
				boostEmitterId = -1;
			}
		}
	}
	
	/**
	 * Returns -1 to stay on this screen, 1 when soft key 9 was pressed, or exitCode when the
	 * results are dismissed. This screen steps the ghost from here with the same dt.
	 */
	public int update(int dt) {
		int result = -1;
		if (!isGhost) {
			// Makes the 0x20 confirm bit last one tick: if last tick's snapshot held it, it is
			// dropped from keys.
			if ((heldKeys & 0x20) != 0) keys = keys & (0xFFFFFFFF & (~0x20));
			if (command != -1) {
				int softKey = command;
				clearCommand();
				// Commands are the soft keys set in updateSoftKeys. 9 returns 1 to the caller,
				// while 50 and 53 (results and title) act as a press of key bit 0x20.
				if (softKey == 9) return 1;
				else if (softKey == 50 || softKey == 53) {
					keys = keys | 0x20;
				} 
			}
			// The ghost runs only while a record exists; a current value1 of -1 means none.
			if (ghost != null) {
				if (record.getCurValue1() != -1) {
					ghost.update(dt);
				}
			}
		}
		if (Camera2.popup != null) Camera2.popup.update(dt);
		beginFrame(dt);
		// Each pass is one fixed 33 ms tick, and all state timing here counts in those ticks.
		while (hasPending()) {
			time += 33;
			switch (state) {
				case STATE_READY: {
					updatePhysics();
					
					// The ready state lasts one play of the countdown sprite, then this screen and
					// the ghost start flying together, keeping their key logs aligned.
					if (stateTime() > GameManager.getInstance().getSprite(65739, false).getDuration()) {
						startFlight();
						if (ghost != null) {
							((GameLevel)ghost).startFlight();
						}
					}
					}break;
				case STATE_FLYING:
				case STATE_LANDED: {
					elapsedTime += 33;
					syncInput();
					updatePhysics();
						
					// Crash: the box bottom went past world y 0. The player is set back to rest on
					// y 0, game over begins and a music track plays. Only this screen can crash;
					// the ghost skips this test.
					if (player.getY() + (boxHeight(0) << 8) > 0 && !isGhost) {
						player.setY(-boxHeight(0) << 8);
						crashed = true;
						setState(STATE_GAMEOVER);
						if (!isGhost) GameCanvas.playMusic(65542, 1);
					}
					
					// Finish: x passed levelWidth, unless a crash in this same tick already ended
					// the run.
					if (player.getX() > levelWidth && state != STATE_GAMEOVER) {
						setState(STATE_GAMEOVER);
						if (!isGhost) GameCanvas.playMusic(65541, 1);
					}
					}break;
				case STATE_GAMEOVER: {
					// After a crash, the run ends once the crash sprite has played; the saved time
					// is -1, the coins are kept and the score submitted is 0.
					if (crashed) {
						updatePhysics();
						
						if (stateTime() >= getSprite(player.getSpriteId()).getDuration()) {
							setState(101);
							softKeysDirty = true;
							endTick = time;
							if (!isGhost) {
								record.setSavedValue4(coinCount);
								record.setSavedValue1(-1);
								Camera2.submitScore(0, 100);
							}
						}
					} else {
					updatePhysics();
					
					// After finishing, the player keeps flying for 500 ms before the results. In
					// gameMode 1 each coin takes 100 ms off the saved time, e.g. 40000 ms with 12
					// coins saves 38800.
					if (stateTime() >= 500) {
						int lapTime = elapsedTime < 0 ? 0 : elapsedTime; 
						if (!isGhost) {
							record.setSavedValue4(coinCount);
							record.setSavedValue1(lapTime);
							if (gameMode == 1) record.setSavedValue1(record.getSavedValue1() - coinCount * 100);
							Camera2.submitScore(coinCount, 100);
						}
						setState(101);
						softKeysDirty = true;
						endTick = time;
					}}
					}break;
				case 99: {
					player.setVelX(0);
					player.setVelY(0);
					resetCounter();
					// Block centre in 8.8 units: its x plus half its collision width, which is
					// kept in pixels and so shifted first; e.g. x 0x10000 and width 80 give
					// 0x10000 + 0x2800.
					int blockCentreX = blockData[activeIndex * 7 + 2] + ((blockData[activeIndex * 7 + 4] << 8) / 2);
					player.setX(blockCentreX);
					// One physics pass lets the camera, blocks and sprite catch up before the
					// title shows.
					updatePhysics();
					setState(100);
					softKeysDirty = true;
					}break;
				case 100: {
					syncInput();
					pollInput();
					// A new press of fire, or the confirm bit from soft key 53, leaves the title
					// for the countdown.
					if (keyPressed || pointerPressed) {
						countdownTick = time;
						hintTick = time;
						setState(STATE_READY);
						softKeysDirty = true;
					}} break;
				case 101: {
					syncInput();
					pollInput();
					if (!isGhost && (keyPressed || pointerPressed)) {
						// Unlicensed play with feature 0 sets MenuPanel.trialFlagA and the canvas
						// overlay flag before leaving.
						if (!MenuPanel.isLicensed && checkFeature(0)) {
							MenuPanel.trialFlagA = true;;
							GameCanvas.instance.overlayActive = true;
						}
						return exitCode;
					}}break;
			}
		}
		// Soft keys are set once after the ticks, and only by this screen, so the ghost's state
		// changes do not touch them.
		if (!isGhost && softKeysDirty) {
			updateSoftKeys();
			softKeysDirty = false;
		}
		return result;
	}
	
	/**
	 * Keys are also passed to any open popup.
	 */
	public void handleKey(int key, int type) {
		super.handleKey(key, type);
		if (Camera2.popup != null) Camera2.popup.handlePointer(key, type);
	}
	
	public void startFlight() {
		setState(STATE_FLYING);
	}
	
	/**
	 * Draws the title panel from texts 122 and 129, the latter as the lines wrapped by
	 * prepareFont.
	 */
	private void drawTitle(Graphics g) {
		drawMessage(
			g, GameCanvas.getText(122), GameCanvas.getText(129),
			131201, 131451, hudFont
		);
	}

	/**
	 * Paints three ground layers tiled across the width, anchored at height - horizonOffset. Only
	 * the first scrolls, at an eighth of the player's pixel x, since scrollX - cameraBias is that
	 * x; the other two stay still.
	 */
	void drawBackground(Graphics g) {
		Sprite bg1 = getSprite(65610);
		bg1.setTime(time);
		// Starts one to two tiles left of the screen so the row has no gap: e.g. tile width 128 at
		// player x 1000 gives 125 % 128 = 125 and x = -253.
		int x = -((bg1.getWidth() + ((scrollX - cameraBias >> 3) % bg1.getWidth())));
		while (x < this.width) {
			bg1.paint(g, x, this.height - this.horizonOffset);
			x += bg1.getWidth();
		}
		Sprite bg2 = getSprite(65612);
		bg2.setTime(time);
		int x2 = 0;
		while (x2 < this.width) {
			bg2.paint(g, x2, this.height - this.horizonOffset);
			x2 += bg2.getWidth();
		}
		Sprite bg3 = getSprite(65598);
		bg3.setTime(time);
		int x3 = 0;
		while (x3 < this.width) {
			bg3.paint(g, x3, this.height - this.horizonOffset);
			x3 += bg3.getWidth();
		}
	}

	/**
	 * Height of the band that the second block pass is clipped to.
	 */
	private int getGroundHeight() {
		return getSprite(65612).getHeight() + this.horizonOffset;
	}

	void drawForeground(Graphics g) {
		Sprite front = getSprite(65606);
		int x = 0;
		while (x < this.width) {
			drawSprite(g, 65606, x, this.height - this.horizonOffset, time);
			x += front.getWidth();
		}
	}

	/**
	 * Paints back to front: background, blocks, effects layer 1 with the booster, ghost and
	 * player, coins, effects layer 2, then the blocks again with the reverse tiles clipped to the
	 * ground band so they cover what lies in it, the foreground, the finish stripe and the HUD.
	 * The title state paints only its panel.
	 */
	public void paintView(Graphics g) {
		if (state == 100) {
			this.drawTitle( g );
			return;
		}
		g.setColor(0xFFFFFF);
		g.fillRect(left, top, this.width, this.height);
		if (!initialized) {
			drawLoading(g);
			return;
		}
		this.drawBackground( g );
		this.drawBlocks( g, false );
		ViewHelper.paint( g, 1, this.boostEmitterId, -scrollX, -scrollY - this.horizonOffset );
		this.drawPlayer( g );
		this.drawCoins( g );
		ViewHelper.paint( g, 2, -1, -scrollX, -scrollY -this.horizonOffset );
		g.setClip( 0, this.height - this.getGroundHeight(), this.width, this.getGroundHeight() );
		this.drawBlocks( g, true );
		g.setClip( 0, 0, this.width, this.height );
		this.drawForeground( g );
		Sprite finishSpr = getSprite( 131243 );
		int y = -scrollY;
		// Finish stripe at the finish line's screen x, stacked upward from two sprite heights
		// below -scrollY until above the top; e.g. height 320 gives scrollY -240, so with a 32 px
		// sprite y runs from 304 down to -16.
		for (y += finishSpr.getHeight() * 2; y > -finishSpr.getHeight(); y -= finishSpr.getHeight()) {
			finishSpr.setTime(time);
			finishSpr.paint(g, (levelWidth >> 8) - scrollX, y);
		}
		this.drawHud( g );
	}
	
	/**
	 * Starts a run: the record's current time is read and written back after this run's saved time
	 * is cleared (skipped when it is 0); the flight animation, booster handle, crash flag and
	 * countdown sprite are reset, the hint shown and time set to -1. The ghost replays the
	 * record's key log; this screen, when it has a ghost, restarts the ghost and then records into
	 * a newly allocated saved list.
	 */
	public void clearSelection() {
		int lastRecord = record.getCurValue1();
		record.setSavedValue1(0);
		if (lastRecord != 0) {
			record.setCurValue1(lastRecord);
		}
		jumpTimer = 0;
		boostEmitterId = -1;
		softKeysDirty = true;
		showHint = true;
		elapsedTime = -1;
		crashed = false;
		GameManager.getInstance().getSprite(65739, false).setFrame(0);
		if (isGhost) {
			inputLog.startPlayback(record.getCurrentList());
		} else {
			if (ghost != null) {
				ghost.clearSelection();
				record.allocateSavedList();
				inputLog.startRecording(record.getSavedList());
			}
		}
	}
	
	// Creates new blocks
	public final void generateLevel() {
        // Fills all 100 blocks from a Random seeded with levelIndex, so a level's layout repeats
        // for the ghost and for every retry. Levels 1 to 4 weight the three block types their own
        // way; other levels use the default weights.
        int blockIndex = 0;
        int blockDefIndex = 0;
        int maxBlockCount = 100;
        int blockStripeSize = 7;
		blockCount = 0;
		blockData = new int[blockStripeSize * maxBlockCount];
		Random random = new Random(levelIndex);
		
		while (blockIndex < maxBlockCount) {
            int rndMax = 30;
            int normalBlockChance = rndMax;
            int longBlockChance = rndMax;
            int coinBlockChance = rndMax;
			switch (levelIndex) {
                case 1:
                    coinBlockChance = 20;
                    longBlockChance = 30;
                    normalBlockChance = 40;
                    break;
                case 2:
                    coinBlockChance = 30;
                    longBlockChance = 30;
                    normalBlockChance = 30;
                    break;
                case 3:
                    coinBlockChance = 30;
                    longBlockChance = 30;
                    normalBlockChance = 20;
                    break;
                case 4:
                    coinBlockChance = 60;
                    longBlockChance = 30;
                    normalBlockChance = 10;
                    break;
                default:
                    coinBlockChance = 10;
                    longBlockChance = 30;
                    normalBlockChance = 50;
                    break;
			}
			// rnd falls from 0 up to the weight total: below the first weight gives type 1, below
			// the first two type 2, otherwise type 3; e.g. level 1 weights 20, 30, 40 and rnd 25
			// give type 2.
			int rnd = random.nextInt((coinBlockChance + longBlockChance + normalBlockChance));
			int blockType = 0;
			if (rnd < coinBlockChance)
				blockType = 1;
			else if (rnd < coinBlockChance + longBlockChance)
				blockType = 2;
			else
				blockType = 3;

			int tileId = getTileId(blockType, false);
            Frame frame = getSprite( tileId ).getFrame(0);
			blockData[blockDefIndex + 0] = blockType;
			// x in pixels is i * 130 + i * i plus the tile's frame x, so each gap grows to 2i +
			// 131 px; e.g. block 10 starts 1400 px on. Slot 6 keeps this as the base x that
			// updateBlocks wobbles around.
			blockData[blockDefIndex + 2] = (blockIndex * 130 + blockIndex * blockIndex + frame.getX()) << 8;
			blockData[blockDefIndex + 3] = frame.getY() << 8;
			// Collision width is four fifths of the tile frame width; width and height are in
			// pixels while x and y are 8.8.
			blockData[blockDefIndex + 4] = frame.getWidth() * 4 / 5;
			blockData[blockDefIndex + 5] = frame.getHeight();
			blockData[blockDefIndex + 6] = blockData[blockDefIndex + 2];
			blockData[blockDefIndex + 1] = blockCount++;
			++blockIndex;
			blockDefIndex += 7;
		}
		lastBlockX = blockData[695];
	}
	
	/**
	 * reverse picks the second tile set, used for the pass over the ground band. When run as the
	 * ghost it draws red outlines of the collision sizes instead of tiles. Each block's animation
	 * time is offset by its base x, so blocks animate out of step.
	 */
	public final void drawBlocks (Graphics g, boolean reverse) {
		int offset = 0;
		for (int i = 0; i < 100; ++i) {
			int tileId = getTileId( blockData[offset + 0], reverse );
			Sprite blockSpr;
			blockSpr = getSprite( tileId );
			int blockX = blockData[offset + 2] >> 8;
			if (blockData[offset + 0] != 0) {
				if (!(blockX + blockSpr.getWidth() <= 0 && blockX - blockSpr.getWidth() >= this.width)) {
					int blockY = (blockData[offset + 3] >> 8) + blockSpr.getOffsetY();
					int blockW = blockData[offset + 4];
					int blockH = blockData[offset + 5];
					int screenX = blockX - scrollX;
					int screenY = blockY - (scrollY + this.horizonOffset);
					if (isGhost) {
						g.setColor(0xFF0000);
						g.drawRect(screenX, screenY - blockH, blockW, blockH);
					} else {
						drawSprite(g, tileId, screenX + 0, screenY + 0, time + blockData[offset + 6]);
					}
				}
			}
			offset += 7;
		}
	}

    /**
     * Maps a block type to its tile sprite; reverse selects the set for the ground-band pass, and
     * types other than two and three, type one included, get the default tile.
     */
    private int getTileId(int blockType, boolean reverse) {
        int tileId = -1;
        if (reverse) {
            switch (blockType) {
                case TILE_TWO:
                    tileId = 65604;
                    break;
                case TILE_THREE:
                    tileId = 65602;
                    break;
                default:
                    tileId = 65599;
                    break;
            }
        }
        else {
            switch (blockType) {
                case TILE_TWO:
                    tileId = 65608;
                    break;
                case TILE_THREE:
                    tileId = 65600;
                    break;
                default:
                    tileId = 65605;
                    break;
            }
        }
        return tileId;
    }
	
    /**
     * Moves each non-empty block every tick: slot 2 becomes the base x plus a sine wobble, blocks
     * below their resting height rise while the player flies, and a flying player whose box meets
     * a block is stopped and either pushed to its left edge or landed on it. The step scales only
     * the rise.
     */
    public final void updateBlocks(int step) {
        final int decorativeMovementStrength = 6;
        final int decorativeMovementAmplitude = 20;
		int pbx = player.getX() >> 8;
		int pby = player.getY() >> 8;
		
		int offset = 0;
		for (int i = 0; i < 100; ++i) {
			if (blockData[offset + 0] == 0) {
				offset += 7;
				continue;
			}
			int playerOffset = 0;
			// The player's offset on the active block is taken before the block moves and
			// reapplied after, so a landed player rides the wobble.
			if (((state == STATE_LANDED) || ( state == STATE_READY)) && (i == activeIndex)) playerOffset = player.getX() - blockData[offset + 2];
			int blockNumber = blockData[offset + 1];
			// Block number * 13 & 7 gives 0 to 7, so wobble speed runs 6 to 13; e.g. block 3 gives
			// 39 & 7 = 7 and speed 13. The sine is scaled by 20 >> 7 and added in 8.8 units.
			int randomFactor = blockNumber * 13 & 7;
			int wobble = SineTable.sin(time * (decorativeMovementStrength + randomFactor)) * decorativeMovementAmplitude >> 7;
			blockData[offset + 2] = blockData[offset + 6] + wobble;
			if ((state == STATE_LANDED) && (i == activeIndex)) {
				player.setX(blockData[offset + 2] + playerOffset);
			}
			int blockX = blockData[offset + 2] >> 8;
			int blockY = blockData[offset + 3] >> 8;
			int blockW = blockData[offset + 4];
			int blockH = blockData[offset + 5];
			int tileId = getTileId(blockData[offset + 0], false);
			Frame fr = getSprite( tileId ).getFrame(0);
            final int riseSpeed = -640;
			if (state == STATE_FLYING) {
				// A sunk block climbs 82 units a tick back to its frame y; if its top comes up
				// past the player's box bottom while they overlap in x, the player is lifted onto
				// it.
				if (blockY > fr.getY()) {
					blockData[offset + 3] += (riseSpeed * step >> 8);
					if (blockData[offset + 3] < (fr.getY() << 8)) blockData[offset + 3] = fr.getY() << 8;
					blockY = blockData[offset + 3] >> 8;
					if (player.getY() + (boxHeight(0) << 8) > blockData[offset + 3]
							&& pbx + boxX(0) < blockX + blockW && blockX < pbx + boxX(0) + boxWidth(0)) {
						player.setY((blockData[offset + 3] - (boxHeight(0) << 8)));
						pby = player.getY() >> 8;
					}
				}
				// The overlap test uses pixel boxes, with pby refreshed if the player was just
				// lifted.
				if (Collision.intersects(blockX, blockY, blockW, blockH, pbx + boxX(0), pby + boxY(0), boxWidth(0), boxHeight(0))) {
					player.setVelX(0);
					// If the box bottom one move ago was already below the block's top and the
					// block sits above its rest height, the player is pushed to the block's left
					// edge; otherwise the player lands on top, the state becomes landed, this
					// block becomes active and an effect as wide as the box and a sixteenth of
					// that high is spawned.
					if ((lastPlayerY >> 8) + boxHeight(0) > blockY && blockY < fr.getY()) {
						player.setX(blockX << 8);
					} else {
						player.setY((blockY - boxHeight(0) << 8));
						setState(STATE_LANDED);
						activeIndex = i;
						if (!isGhost) {
							ViewHelper.spawn(1, player.getX(), player.getY() + (boxHeight(0) << 8), boxWidth(0) << 8, (boxWidth(0) << 8) >> 4);
						}
					}
				}
			}
			offset += 7;
		}
	}

	private void resetCounter() {
		GameManager.getInstance().getSprite(131184, false).setFrame(0);
	}
	
	/**
	 * Moves the player for one tick. Flying, or game over after a finish, applies boost, gravity,
	 * speed and damping; after a crash it only empties the fuel. Landed stops the player, sinks
	 * the block, refuels and takes off when fire is held. The booster effect then follows the
	 * player and the sprite is chosen.
	 */
	public final void updatePlayer(int step) {
        final int thrustStep = 100;
        final int boostCost = 2;
        final int gravity = 3328;
        final int baseSpeedX = 5888;
        final int dampingPercent = 97;
        final int ceilingY = -80000;
		lastPlayerY = player.getY();
		switch( state ) {
        case STATE_FLYING:
        case STATE_GAMEOVER:
            if (!crashed) {
                // Boosting lifts by 6912 * 33 >> 8 = 891 units of speed a tick against gravity's
                // 429, a net 462 upward before damping.
                boolean boosting = fuel > 0 && (heldKeys & 0x10) != 0;
                if (boosting) {
                    thrust += thrustStep;
                    player.setVelY((player.getVelY() - (6912 * step >> 8)));
                    // Fuel is not burned during the run-out after finishing.
                    if (state != STATE_GAMEOVER) fuel -= boostCost * step;	// Burn boost fuel
                    // A booster effect is spawned at the centre of frame 1's box only when none is
                    // live, and its handle is reused while it lasts.
                    if (!isGhost && !ViewHelper.isValid(boostEmitterId)) {
                        boostEmitterId = ViewHelper.spawn(0, player.getX() + (((boxX(1) + (boxWidth(1) >> 1)) << 8)), player.getY() + (((boxY(1) + (boxHeight(1) >> 1)) << 8)), (boxWidth(1) << 8), (boxHeight(1) << 8));
                        ViewHelper.setVelocity(boostEmitterId, -MathUtil.HALF_TURN, MathUtil.HALF_TURN << 1, 60);
                    }
                    jumpTimer += step;
                    thrust = Math.min(thrust, 10000);
                } else {
                    if (!isGhost) ViewHelper.stop(boostEmitterId);
                    jumpTimer -= step;
                    thrust -= thrustStep * boostCost;
                    thrust = Math.max(0, thrust);
                }
                // Clamped to the current sprite's last millisecond.
                jumpTimer = MathUtil2.clamp(jumpTimer, 0, getSprite(player.getSpriteId()).getDuration() - 1);
                player.setVelY((player.getVelY() + ((step * gravity) >> 8)));
                // Horizontal speed is set afresh each tick, so the damping below does not carry
                // over; at thrust 0 the player moves 5888 * 33 >> 8 = 759 units, about 3 px, a
                // tick.
                player.setVelX(baseSpeedX + thrust);
                player.setX((player.getX() + ((player.getVelX() * step) >> 8)));
                int newY = player.getY() + ((step * player.getVelY()) >> 8);
                // y may not go above -80000, about 312 px over the ground.
                newY = Math.max(newY, ceilingY);
                player.setY(newY);
                player.setVelX(player.getVelX() * dampingPercent / 100);
                // Damping vertical speed to 97% caps the fall: speed settles where v = 0.97 * (v +
                // 429), near 13870, about 7 px a tick.
                player.setVelY(player.getVelY() * dampingPercent / 100);
            } else {
                fuel = 0;
            }
            break;

        case STATE_LANDED:
            player.setVelX(0);
            player.setVelY(0);
            thrust = 0;
            if (sinkWhenLanded) {
                blockData[ activeIndex * 7 + 3 ] += 640 * step >> 8;
                player.setY((blockData[activeIndex * 7 + 3] - (boxHeight(0) << 8)));
            }
            fuel += boostCost * step;
            fuel = MathUtil2.clamp( fuel, 0, 10000 );
            // Landing sets the landed state in updateBlocks before this runs, so holding fire
            // through a landing refuels for one tick and takes straight off.
            if ((heldKeys & 0x10) != 0 && elapsedTime >= 0) {
                setState(STATE_FLYING);
                player.setY( player.getY() + 0x100 );
            }
            break;
    }
		
		// The booster effect is kept at the centre of frame 1's box.
		if ( !isGhost && !crashed ) {
			ViewHelper.moveTo(boostEmitterId, player.getX() + ((boxX(1) + (boxWidth(1) >> 1)) << 8), player.getY() + ((boxY(1) + (boxHeight(1) >> 1)) << 8));
		}
		updatePlayerFrame();
	}
	
	/**
	 * Horizontal scroll follows the player; vertical scroll is fixed at height / 4 - height, e.g.
	 * -240 for a 320 px screen, and the player's height shows through horizonOffset instead.
	 */
	public final void updateCamera(int step) {
		scrollX = (player.getX() >> 8) + this.cameraBias;
		scrollY = this.height / 4 - this.height;
		this.horizonOffset = (player.getY() >> 8) >> 2;
	}
	
	/**
	 * Draws the fuel gauge beside the player, the top bar, the coin and time counters, the hint,
	 * the countdown while ready, and the result panel in state 101.
	 */
	public final void drawHud(Graphics g) {
        final int maxFuel = 10000;
		int scoreX = 0;
		int scoreY = 0;
		// Gauge centre: the player's screen y plus half the height of frame 0 of sprite 65609.
		int barY = (player.getY() >> 8) + 2 - scrollY - this.horizonOffset;
		
		barY += getSprite(65609).getFrame(0).getHeight() >> 1;
		
		drawSprite(g, 65746, scoreX + 0, barY, time);
		
		Sprite fuelBar = getSprite(65747);
		int barLevel = MathUtil2.mapRange(0, fuelBar.getHeight(), this.fuel, 0, maxFuel, false);
		// Only the bottom barLevel rows of the bar, centred on barY, pass the clip, so the bar
		// empties from the top as fuel drops; barLevel is taken from fuel on the 0 to 10000 scale
		// and the bar's height.
		g.setClip(0, barY + 0 - (fuelBar.getHeight() >> 1) + fuelBar.getHeight() - barLevel, this.width, barLevel);
		fuelBar.drawAt( scoreX + 0, barY + 0 );
		
		g.setClip(0, 0, this.width, this.height);
		Sprite topBarSpr = getSprite(65742);
		int barX = 0;
		// The top bar sprite is tiled across the width.
		while (barX < this.width) {
			topBarSpr.drawAt( barX + 0, 0 );
			barX += topBarSpr.getWidth();
		}

		// The coin counter is hidden on the results.
		if (state != 101) Camera2.drawCoins(g, coinCount);
		int shownTime = elapsedTime;
		if (elapsedTime < 0) shownTime = 0;
		Camera2.drawTime(g, shownTime);
		
		if (showHint) {
			Sprite spr = GameManager.getInstance().getSprite(65744, false);
			spr.setTime(time - hintTick);
			hudFont.drawString(
				g, GameCanvas.getText(36), scoreX + (this.width >> 1), scoreY + this.height + spr.getFrame(0).getY() + spr.getFrame(0).getHeight() + spr.getBaseline(), Graphics.BASELINE | Graphics.HCENTER
			);
			spr.drawAt( scoreX + (this.width >> 1), scoreY + this.height );
		}
		
		// getState returns the state, so the countdown sprite is drawn only while ready.
		if (getState() == STATE_READY) {
			Sprite spr = GameManager.getInstance().getSprite(65739, false);
			spr.setTime(time - countdownTick);
			spr.drawAt( scoreX + (this.width >> 1), scoreY + (this.height >> 1) );
		}
		
		// The result call depends on crash or finish and on gameMode 1. For a gameMode 1 finish
		// the coin bonus is added back to the saved time to show the raw lap time: 38800 + 12 *
		// 100 = 40000.
		if (state == 101) {
			if (crashed) {
				switch (gameMode) {
					case 1:
						Camera2.drawResult(g, hudFont, record.getCurValue1(), record.getSavedValue2(), record.getCurValue2(), time - endTick, true, true);
					break;
					default:
						Camera2.drawVersusResult(g, hudFont, record.getCurValue1(), record.getSavedValue2(), record.getCurValue2(), record.getCurValue1(), record.getCurValue4(), time - endTick, record.getCurValue1() != -1, false);
					break;
				}
			} else {
				switch (gameMode) {
					case 1:
						Camera2.drawScoreResult(g, hudFont, record.getSavedValue1() + (coinCount * 100), record.getCurValue1(), record.getSavedValue2(), record.getCurValue2(), time - endTick, true, true);
					break;
					default:
						Camera2.drawScoreVersusResult(g, hudFont, record.getSavedValue1(), record.getCurValue1(), record.getSavedValue2(), record.getCurValue2(), record.getCurValue1(), record.getCurValue4(), time - endTick, record.getCurValue1() != -1, false);
					break;
				}
			}
		}
	}
	
	
	/**
	 * Box part 0 is the player's stored box, from frame 0 of sprite 65609; other parts come from
	 * the frame of that index in the current sprite, part 1 being where the booster sits.
	 */
	private int boxX(int part) {
		if (part == 0) return player.getOffsetX();
		return getSprite(player.getSpriteId()).getFrame(part).getX();
	}
	
	private int boxY(int part) {
		if (part == 0) return player.getOffsetY();
		return getSprite(player.getSpriteId()).getFrame(part).getY();
	}
	
	private int boxWidth(int part) {
		if (part == 0) return player.getWidth();
		return getSprite(player.getSpriteId()).getFrame(part).getWidth();
	}
	
	private int boxHeight(int part) {
		if (part == 0) return player.getHeight();
		return getSprite(player.getSpriteId()).getFrame(part).getHeight();
	}
	
	/**
	 * The ghost is drawn first so the player covers it, and is given this screen's scroll with
	 * horizonOffset folded in, because paintGhost does not subtract it.
	 */
	public final void drawPlayer(Graphics g) {
		if (ghost != null) {
			if (record.getCurValue1() != -1) {
				ghost.scrollTo(scrollX, scrollY + this.horizonOffset);
				ghost.paintGhost(g);
			}
		}
		int screenX = (player.getX() >> 8) + 2 - scrollX;
		int screenY = (player.getY() >> 8) + 2 - scrollY;
		int animTime;
		if (state == STATE_FLYING) {
			animTime = this.jumpTimer;
		} else if (crashed && state == 101) {
			// On the results after a crash, the crash sprite is shown at a fixed time of 5000 ms.
			animTime = 0x1388;
		} else {
			animTime = stateTime();
		}
		hudY = screenY - this.horizonOffset + 0; 
		drawSprite(g, player.getSpriteId(), screenX + 0, screenY - this.horizonOffset + 0, animTime);
	}
	
	/**
	 * Draws the ghost's player with the scroll handed in through scrollTo.
	 */
	public final void paintGhost(Graphics g) {
		int screenX = (player.getX() >> 8) + 2 - scrollX;
		int screenY = (player.getY() >> 8) + 2 - scrollY;
		int animTime;
		if (state == STATE_FLYING) {
			animTime = this.jumpTimer;
		} else {
			animTime = stateTime();
		}
		drawSprite(g, player.getSpriteId(), screenX + 0, screenY + 0, animTime);
	}
	
	/**
	 * Picks the player's sprite from frameTable by state: set 0 with the saved character for this
	 * screen, set 1 with the record's character for the ghost. No character (-1) leaves the sprite
	 * as it is.
	 */
	private void updatePlayerFrame() {
        final int standCol = 0;
        final int landCol = 1;
        final int flyCol = 2;
        final int crashCol = 3;
		int currentSprite = player.getSpriteId();
		int set = -1;
        int character = -1;
		if (isGhost) {
			set = 1;
			character = record.getCurValue2();
		} else {
			set = 0;
			character = record.getSavedValue2();
		}
        if (character == -1) return;
		// Once the crash sprite is set it stays.
		if (currentSprite == frameTable[set][character][crashCol]) return;
		int nextSprite = 0;
		if (state == STATE_LANDED) {
			// Just after landing, the landing sprite plays for its duration unless the player is
			// already standing; after that the standing sprite is used.
			if (currentSprite != frameTable[set][character][standCol] && stateTime() < getSprite(frameTable[set][character][landCol]).getDuration()) {
				nextSprite = frameTable[set][character][landCol];
			} else {
				nextSprite = frameTable[set][character][standCol];
			}
		} else if (state == STATE_FLYING) {
			nextSprite = frameTable[set][character][flyCol];
		} else if (state == STATE_GAMEOVER && crashed) {
			nextSprite = frameTable[set][character][crashCol];
		} else if (state == 99) {
			nextSprite = frameTable[set][character][standCol];
		} else {
			nextSprite = currentSprite;
		}
		// After a crash, any change of sprite becomes the crash sprite.
		if (crashed) {
			if (nextSprite == currentSprite) return;
			nextSprite = frameTable[set][character][crashCol];
		}
		player.setSpriteId(nextSprite);
	}
	
	/**
	 * Only the main screen makes a ghost, so the ghost has none of its own.
	 */
	public void setup(int level, int exit) {
		super.setup(level, exit);
		ViewHelper.init(0x100, 8);
		if (!isGhost) {
			setGhost(new GameLevel(null, null, null));
		}
	}
	
	/**
	 * Builds the player and level in this order: seeded random and levelWidth, a new player and
	 * its sprite, the collision box from frame 0 of sprite 65609, baseY for the coins, the title
	 * text, the coins, then reset to make the blocks and place the player.
	 */
	private void initPlayerAndLevel() {
        final int baseLevelLength = 512000;
        final int levelLengthBonusPerLevel = 128000;
		random = new Random(levelIndex);
		levelWidth = baseLevelLength + (levelLengthBonusPerLevel * levelIndex);
		player = new BallState();
		
		updatePlayerFrame();
		
		int playerSprite = 65609;
        Frame frame = getSprite( playerSprite ).getFrame( 0 );
		player.setOffsetX(frame.getX());
		player.setOffsetY(frame.getY());
		player.setWidth(frame.getWidth());
		player.setHeight(frame.getHeight());
		baseY = player.getY();
		prepareFont(hudFont, 129);
		initCoins();
		reset();
	}

	
	public int getState() {
		return state;
	}
	
	/**
	 * Drops the level's objects and the ghost and unloads GameManager; clearing initialized makes
	 * getLoadStatus and loadStep(1) build the level again.
	 */
	public void unload() {
		initialized = false;
		random = null;
		player = null;
        spriteCache = null;
		coins = null;
		blockData = null;
		ghost = null;
		GameManager.getInstance().unload();
	}
	
	/**
	 * generateLevel must come first, since the player is placed on block 0's top from blockData;
	 * state 99 then centres the player on that block on the next tick. Coins are zeroed and fuel
	 * filled.
	 */
	public final void reset() {
		generateLevel();
		sinkWhenLanded = true;
		activeIndex = 0;
		setState(99);
		updatePlayerFrame();
		player.setX(0);
		player.setY((blockData[activeIndex * 7 + 3] - (boxHeight(0) << 8)));
		lastPlayerY = player.getY();
		initialScrollY = ((player.getY() >> 8) + 2 - (height / 4 - height) - (player.getY() >> 8 >> 2) + 0);
		this.horizonOffset = (player.getY() >> 8) >> 2;
		player.setVelX(0);
		player.setVelY(0);
		coinCount = 0;
		fuel = 10000;
	}

	/**
	 * cameraBias uses this.width after the base class has taken the new bounds; e.g. width 240
	 * gives -60, so the player's sprite is drawn at screen x 60 + 2.
	 */
	public void setBounds( int left, int top, int width, int height ) {
		super.setBounds( left, top, width, height );
		this.left = left;
		this.top = top;
		this.cameraBias = -this.width / 4;
	}
	
	public void setPlayerX(int x) {
		player.setX(x);
	}
	
	public void setPlayerY(int y) {
		player.setY(y);
	}

	/**
	 * Returns 0 to max inclusive, e.g. 0 to 500 for 500; a max below 0 gives 0.
	 */
	private int randomBelow(int max) {
		++max;
		if (max <= 0) return 0;
		return Math.abs(this.random.nextInt()) % max;
	}
	
	/**
	 * Returns min up to max - 1; max must be above min, as Random.nextInt needs a positive bound.
	 */
	public int randomRange( int min, int max ) {
		int span = max - min;
		int offset = random.nextInt(span);
		return min + offset;
	}
	
	/**
	 * Stamps the state change with the tick time, the base for getSpriteAge.
	 */
	private void setSpriteState(final BallState spr, final int spriteState) {
		spr.setState(spriteState);
		spr.setTime(time);
	}

	private int getSpriteAge(BallState spr) {
		int age = time - spr.getTime();
		if (age < 0) age = 0;
		return age;
	}

	/**
	 * Soft keys set here come back as commands in update.
	 */
	protected void updateSoftKeys() {
        // The title offers 53 and the results 50 on side 1; any other state offers 9 on side 0.
        final int leftSide = 1;
		GameCanvas.clearSoftKeys();
		switch (state) {
			case 100: {
				GameCanvas.setSoftKey(53, leftSide);
				}break;
			case 101: {
				GameCanvas.setSoftKey(50, leftSide);
				}break;
			default: {
				GameCanvas.setSoftKey(9, 0);
				}break;
		}
	}
	
	// What follows joins this screen to BaseCanvas and the host: the built flag, run record,
	// recorder, keys, scroll, loading and intro.

	/** Set once loadStep(1) has built the level. */
	private boolean initialized;

	/**
	 * The run record, the CellState the host hands in: saved = this run (value1 time, value2
	 * character, value4 coins, list the key log being recorded), current = the record (value1
	 * time, -1 none; value2 its character; value4 its coins; list the ghost's key log).
	 */
	private CellState record;

	/** Records this run's keys, or (in the ghost) replays the record's. */
	private Timer inputLog = new Timer();

	/** Held key bits (0x10 fire, 0x20 soft-key confirm for one tick); heldKeys is this tick's. */
	private int keys;

	private int heldKeys;

	/**
	 * Last polled snapshot, for spotting a new fire press.
	 */
	private int lastKeys;

	/**
	 * Set by pollInput and read only in states 100 and 101.
	 */
	private boolean keyPressed;

	private boolean pointerPressed;

	/** The soft key pressed since the last frame (-1 none). */
	private int command = -1;

	/** Set when the soft keys must be set again. */
	private boolean softKeysDirty;

	/** The region origin. */
	private int left;

	private int top;

	/** The top-left world pixel shown (the ghost gets the player's through scrollTo). */
	private int scrollX;

	private int scrollY;

	/** The title panel's text 129, wrapped by prepareFont. */
	private String[] messageLines;

	/** Released with the level; nothing here fills it (GameManager holds the sprites). */
	private Object spriteCache;

	/**
	 * Keeps the host's record under its own type as well.
	 */
	public void setCellState(CellState state) {
		super.setCellState(state);
		record = state;
	}

	/**
	 * Lets the main screen make the ghost draw with its view.
	 */
	public void scrollTo(int x, int y) {
		scrollX = x;
		scrollY = y;
	}

	/**
	 * Bits stay down until released; update and syncInput take them into heldKeys once per tick.
	 */
	protected void keyChanged(int bit, boolean down) {
		if (down) {
			keys |= bit;
		} else {
			keys &= ~bit;
		}
	}

	/**
	 * Only the latest press is kept until update reads it.
	 */
	protected void softKeyPressed(int id) {
		command = id;
	}

	private void clearCommand() {
		command = -1;
	}

	/** Fire counts on the tick it goes down; the 0x20 soft-key bit on the tick it is set. */
	private void pollInput() {
		keyPressed = (heldKeys & 0x10) != 0 && (lastKeys & 0x10) == 0;
		pointerPressed = (heldKeys & 0x20) != 0;
		lastKeys = heldKeys;
	}

	/** Back from the pause menu, whose soft keys replaced this screen's: offer them again. */
	public void resume() {
		softKeysDirty = true;
	}

	/** A coin was collected. */
	private void onCollect() {
	}

	/** The per-tick hook of the shared HUD; this screen has nothing more to count. */
	private void updateCommon(int step) {
	}

	private void drawLoading(Graphics g) {
		paintBlank(g);
	}

	/** Wraps text textId for the title panel (the ghost, made without fonts, skips it). */
	private void prepareFont(Font2 font, int textId) {
		if (font != null) {
			messageLines = wrapIntro(textId);
		}
	}

	private void drawMessage(Graphics g, String title, String text, int backId, int pictureId, Font2 font) {
		paintIntro(g, title, messageLines, backId, pictureId, font);
	}

	/**
	 * Builds a new nested table on each call: one entry holding five groups of three integer rows.
	 */
	public static int[][][][] getLevelData() {
		return new int[][][][] {{{{25, 24551, 1, 1, 8, 16, 4352, 10000, 18432, 29712, 39424, 47632, 51456, 68880, 72192,
                82192, 87808, 96528, 106496, 136976, 145152, 153104, 158720, 181008, 186112},
                {27, 22373, 2, 3, 5, 16, 7168, 21520, 26880, 33808, 51200, 63248, 69632, 80144, 84736, 103184, 107520,
                111376, 112640, 120592, 127232, 134416, 136704, 153616, 158976, 165648, 172800},
                {17, 17753, 2, 2, 2, 16, 29952, 43792, 46080, 51728, 52480, 74256, 94464, 109584, 111872, 131344,
                136192}},
                {{63, 31976, 3, 3, 8, 16, 2560, 6416, 7168, 11024, 15104, 21264, 25856, 29968, 31232, 32272, 33024,
                37392, 43264, 49936, 52224, 55568, 56320, 63504, 68352, 74512, 77312, 80144, 81152, 88848, 92928, 98576,
                99840, 106256, 113152, 120336, 123392, 135440, 139008, 141840, 143104, 144656, 145408, 154896, 158208,
                162320, 163328, 171280, 175104, 180752, 181248, 186384, 190720, 194320, 195840, 207888, 213504, 226576,
                229632, 233232, 233984, 235536, 243456},
                {29, 25838, 2, 4, 3, 16, 29696, 44560, 47104, 49168, 50688, 77584, 84224, 91408, 93184, 95248, 101376,
                113936, 122880, 136208, 137472, 146704, 154368, 159760, 161280, 178448, 183040, 188432, 197120},
                {19, 23165, 0, 4, 1, 16, 33280, 47632, 53248, 85264, 99328, 110608, 112896, 117520, 118784, 140304,
                153856, 164880, 175360}},
                {{53, 37982, 1, 1, 8, 16, 6400, 15120, 16128, 17680, 23040, 28944, 37888, 48656, 49408, 69136, 75776,
                81936, 87296, 94480, 97280, 99344, 102912, 106768, 107776, 120592, 126208, 127504, 129792, 135696,
                137984, 150288, 157440, 167440, 168448, 180240, 188160, 194576, 196864, 200464, 204544, 209936, 211200,
                212752, 213248, 228112, 236032, 241168, 244480, 268304, 272128, 283408, 289280},
                {41, 34451, 0, 1, 6, 16, 17920, 30992, 33024, 36368, 38144, 51728, 58112, 62480, 64000, 67344, 74496,
                79888, 83200, 103184, 112384, 120848, 125184, 131344, 133632, 162064, 170752, 175376, 177920, 183312,
                186368, 190480, 191744, 209168, 226304, 238096, 240384, 243216, 245248, 258832, 265984},
                {27, 28214, 2, 3, 2, 16, 30720, 47632, 48640, 80656, 112384, 125712, 126976, 128784, 133632, 138000,
                139520, 152848, 157184, 160528, 161280, 163088, 164096, 184592, 189696, 199440, 212480}},
                {{59, 44318, 2, 3, 11, 16, 7168, 12816, 26624, 53008, 57344, 62736, 67328, 72720, 75008, 76048, 82176,
                89360, 91136, 95504, 96512, 111376, 116224, 122384, 123136, 132368, 139008, 146960, 149760, 157456,
                161280, 170512, 176640, 182032, 184832, 188944, 190208, 202512, 206848, 212752, 213504, 222480, 227328,
                238096, 244736, 250640, 255744, 257808, 264704, 289808, 296192, 300560, 305920, 315152, 320000, 323600,
                326400, 334864, 341760},
                {41, 38906, 0, 1, 8, 16, 21248, 33296, 36608, 41488, 41984, 59152, 75776, 108048, 122880, 133648,
                135168, 137744, 138496, 157968, 165120, 172304, 174592, 178704, 184064, 189712, 190208, 212496, 224256,
                235024, 238848, 245264, 246016, 264976, 271616, 278544, 282624, 288016, 288768, 292624, 299520},
                {22, 33560, 0, 1, 5, 16, 31744, 45584, 49408, 54288, 57088, 92176, 113920, 129552, 130560, 151312,
                169216, 179728, 182016, 216592, 238592, 253200}},
                {{81, 51842, 0, 3, 14, 16, 5376, 10512, 11520, 14352, 15360, 16912, 17152, 19216, 25344, 31248, 36352,
                43024, 46848, 50448, 51200, 58640, 62976, 73744, 77056, 79888, 84480, 90896, 94464, 98064, 99072,
                100624, 101888, 111376, 116736, 130320, 134912, 143120, 147712, 153872, 159744, 187152, 194048, 212240,
                216064, 219664, 220672, 221968, 222464, 227600, 231424, 237840, 238848, 242704, 247040, 251664, 252160,
                258832, 262912, 272400, 276480, 281872, 282368, 286736, 292096, 298256, 299264, 310288, 314112, 324368,
                329984, 341264, 345344, 352272, 353280, 359440, 365056, 377360, 382208, 393744, 399872},
                {35, 43031, 1, 4, 4, 16, 27392, 41232, 42752, 65296, 82432, 93968, 96256, 123152, 139520, 152080,
                155648, 177168, 187136, 193552, 196608, 201744, 203008, 204816, 205312, 206096, 206848, 237328, 255744,
                271376, 272640, 293648, 311040, 323088, 332032},
                {28, 39731, 0, 1, 4, 16, 33024, 45584, 49664, 90384, 116736, 129808, 135424, 143120, 144896, 146192,
                148224, 165904, 178944, 194576, 194816, 213008, 225024, 234256, 238080, 263696, 278784, 299792}}}};
	}

}
