/*
 * Runs the game's front end as a callback object: a host calls update, paintState and paintFrame
 * with an integer state code, and each method switches on that code to drive the splash and intro
 * sequence, the shop, options and channel screens, the menus and the in-game view. Menu commands
 * arrive through onCommand, which picks a game mode and world, edits the four board slots and
 * builds the board (playField) or a minigame, publishing whichever one runs in the static
 * currentScreen. onSceneChange records each transition in lastMode and previousState and picks the
 * music from it. paintState advances the splash counter that update reads, and it loads the saved
 * progress record only after Preloader reports nothing left to load. Settings and progress are
 * written to two named records as small byte arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every MenuCallback method here gets only integer ids for states, menus, items and commands, so
 * behaviour is keyed to those numbers and not to object types.
 */
public class GameController implements MenuCallback {

	/**
	 * Name of the record that saveSettings writes and loadSettings reads back.
	 */
	static final String IDPREF_SETTINGS = "settings";

	public static boolean soundOn = false;
	/**
	 * Filled from byte 0 of the settings record in loadSettings and then passed to setMusicOn;
	 * true when no record exists yet.
	 */
	public static boolean musicOn = true;
	/**
	 * Set to true on any key pressed in states 29 and 30.
	 */
	public static boolean debugMode = false;

	/**
	 * Loaded from "/last.png" the first time state 29 or 30 is painted, and kept for later paints.
	 */
	public static Image memLogo;

	/**
	 * update takes the gap between this and lastTime as the frame step, held to the range 1 to 200
	 * ms.
	 */
	public static long time;
	public static long lastTime;

	private Sprite backgroundSprite;
	private int animationY;
	/**
	 * Fixed when the object is built; resetState copies it into animationY.
	 */
	private final int halfHeight = GameCanvas.getScreenHeight() >> 1;
	private int animationFrame;

	private MainCanvas host;

	public static GameView currentScreen;

	private Sprite introSprite;
	private Sprite languageSprite;

	private int displayTimeout = 5000;

	private boolean skipIntro;

	private MenuPanel currentMenu;

	public static int lastMode;

	private boolean resetFlag;
	private boolean redrawFlag;

	/**
	 * -1 means no track has been recorded, so the next updateMusic call starts whatever track it
	 * picks.
	 */
	private int lastMusic = -1; // last played music

	/**
	 * Set when the channel prompt returns 1; while set, updateMusic leaves the music alone on
	 * entering or leaving state 30.
	 */
	private boolean channelVisited;
	private boolean settingsFlag;
	private int previousState;
	private int selectedIndex = -1;

	// Key sequence that unlocks all levels
	private static final int[] CHEAT_CODE = { 55, 51, 54, 52, 56, 52, 54 };
	/**
	 * Once set, it stays set in the shown code; LevelScreen gets it through setCheatMode, and
	 * saveGame writes nothing while it is true.
	 */
	private boolean cheatEnabled;
	/**
	 * Ring buffer of the last CHEAT_CODE.length translated key codes; created on the first key
	 * press in state 0.
	 */
	private int[] keyHistory;
	/**
	 * Counts key presses; taken modulo the code length, it is the slot that receives the newest
	 * key.
	 */
	private int keyPointer;

	private MenuPanel cheatPanel;
	/**
	 * Countdown in milliseconds, set to 2000 by showCheatPanel; update disposes the panel when it
	 * reaches zero.
	 */
	private int cheatPanelTimer;

	private boolean started;
	private boolean linkEnabled;
	private boolean channelEnabled;
	/**
	 * True when the options menu reports state 4; getMenuText then swaps the label of item 0 in
	 * menu 3.
	 */
	private boolean lockedMode = false;

	private ShopMenu shopMenu;
	private OptionsMenu optionsMenu;

	private boolean inGame;
	private boolean backEnabled;
	private boolean shopEnabled;
	private boolean skipRequested;

	private Font2 smallFont;
	private Font2 normalFont;
	private Font2 highlightFont;
	private Font2 titleFont;
	private static Font2 introFont;

	private boolean menuSpritesLoaded;

	private int[] overlayBuffer;
	private int tileWidth;
	private int tileHeight;

	private LevelScreen playField;

	/**
	 * Mode chosen in the menus, 0 to 5; createMiniGame and getLevelNames switch on it, and mode 4
	 * marks a bonus run.
	 */
	private int gameMode;
	private int stage;
	private int worldIndex;
	/**
	 * Index of the board level played next, 0 to 9; onCommand 19 moves it forward when a level is
	 * completed.
	 */
	private int maxReached;

	/**
	 * Board track picked at random the first time the board plays music, then reused.
	 */
	private int randomMusic = -1;

	/**
	 * When true, updateMusic gives minigames outside the board the same track as the random board
	 * choice 65540.
	 */
	private static boolean isBonus = false;
	/**
	 * True after a minigame is started from the menus with activateScreenWithSetup, false after
	 * one is started from the board.
	 */
	private static boolean executable = false;
	private static int miniGameIndex = 0;
	private static boolean allUnlocked = false;

	/**
	 * Board slot choices, 0 to 8; 0 means the seat is empty and -1 on all four means nothing has
	 * been chosen yet.
	 */
	private int slotA;
	private int slotB;
	private int slotC;
	private int slotD;

	/**
	 * Value each slot item showed at the last arrow press, which slotDirection compares with the
	 * new value to tell which way the user moved.
	 */
	private int prevSlotA;
	private int prevSlotB;
	private int prevSlotC;
	private int prevSlotD;

	private boolean dataSaved;

	Sprite titleSprite;

	MenuPanel[] menus = new MenuPanel[6];

	private boolean firstRun = false;

	/**
	 * Number of board levels the player may open, 1 to 10; the cheat sets it to 10 directly.
	 */
	private static int maxLevel;

	private int listSize;

	private int elapsedTime;

	/**
	 * Paint count in state 26, driving the two logo phases before the intro animation.
	 */
	int splash = 0;

	public static Image splogo = null;
	public static Image splogo2 = null;
	public static Image authors = null;

	boolean gameLoaded = false;
	/**
	 * Counts paints after Preloader.remaining reaches zero, so loadGame runs a little after
	 * resources finish loading.
	 */
	int loadGameDelay = 0;

	public static int getMaxLevel() {
		return maxLevel;
	}

	/** The number of board levels open, the same as getMaxLevel. */
	public static int getLevelCount() {
		return maxLevel;
	}

	/** The licence flag: true only once the full version is bought. */
	public static boolean isFullVersion() {
		return MenuPanel.isLicensed;
	}

	/**
	 * channelEnabled and linkEnabled are true when strings 5 and 23 exist. If the small font
	 * cannot be built, the IOException is swallowed and smallFont stays null.
	 */
	public GameController(MainCanvas host, Font2 normalFont, Font2 altFont, Font2 titleFont) {
		this.host = host;
		maxLevel = 1;
		this.titleFont = titleFont;
		this.normalFont = normalFont;
		started = false;
		channelEnabled = GameCanvas.getString(5) != null;
		linkEnabled = GameCanvas.getString(23) != null;

		shopMenu = GameCanvas.getShopMenu();
		shopEnabled = shopMenu.checkOption(2);
		optionsMenu = GameCanvas.getOptionsMenu();
		lockedMode = optionsMenu.getState() == 4;
		backEnabled = optionsMenu.checkOption(2);

		try {
			smallFont = new Font2(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
		} catch (IOException ex) {
		}
	}

	/**
	 * Called once from the splash sequence in paintState, after the second logo has loaded.
	 */
	public void resetState() {
		MenuPanel.setFonts(normalFont, titleFont, titleFont);
		lastMusic = -1;

		slotA = -1;
		slotB = -1;
		slotC = -1;
		slotD = -1;

		animationY = halfHeight;
		animationFrame = elapsedTime;
	}

	/**
	 * paintState calls this when the splash moves to its second logo, so the settings record is
	 * read before any menu appears.
	 */
	public void onStart() {
		loadSettings();
		MathUtil.init();
	}

	public void createIntroFont() {
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		try {
			introFont = new Font2(null, null, font, 0, -1);
		} catch (Exception e) {
			introFont = null;
		}
	}

	/**
	 * Releases the panel's items before dropping it; calling it with no panel does nothing.
	 */
	private void disposeCheatPanel() {
		if (cheatPanel != null) {
			cheatPanel.releaseItems();
			cheatPanel = null;
		}
	}

	/**
	 * The panel is a quarter smaller than the screen each way, with one more line height taken off
	 * the height, and centred. On a 240x320 screen with 20-pixel lines: w = 240 - 60 = 180, h =
	 * 320 - 80 - 20 = 220, so x = 30 and y = 50.
	 */
	private void showCheatPanel() {

		int w = GameCanvas.getScreenWidth();
		int h = GameCanvas.getScreenHeight();

		w = w - (w >> 2);
		h = h - (h >> 2) - GameCanvas.getLineHeight();

		int x = (GameCanvas.getScreenWidth() - w) >> 1;
		int y = (GameCanvas.getScreenHeight() - h) >> 1;

		cheatPanelTimer = 2000;

		cheatPanel = new MenuPanel();
		cheatPanel.setup(1, 1, 3);
		cheatPanel.addButton(0, 1, GameCanvas.getText(21), (Image[]) null, -1);
		cheatPanel.setShortcut(1, 0);
		cheatPanel.setStyle(4);

		cheatPanel.setOrigin(x, y, w, h);

	}

	/**
	 * resetFlag makes the next update in state 34 return 8 before doing anything else; clearing
	 * lastMusic makes the next updateMusic start its track again.
	 */
	public void requestRedraw() {
		resetFlag = true;
		redrawFlag = true;
		lastMusic = -1;
	}

	/**
	 * Advances the given state by one frame and returns -1 to stay, or a code telling the host
	 * what to do next (-2 and -3 from the intro, shop, channel and options screens, 8 or the
	 * view's own result in state 34, 2 in state 43).
	 */
	public int update(int state, int millis) {

		elapsedTime += millis;

		if (!inGame) {
			Ticker.sync();
		}

		// A pending skip returns 0 before time is read, so lastTime keeps its old value and the
		// next frame's step is held at 200.
		if (skipRequested) {
			skipRequested = false;
			return 0;
		}

		time = System.currentTimeMillis();
		int dt = (int) (time - lastTime);
		// Example: a 500 ms pause gives dt = 200; two calls in the same millisecond give dt = 1,
		// never 0.
		if (dt >= 200) {
			dt = 200;
		}
		if (dt < 1) {
			dt = 1;
		}
		lastTime = time;

		if (resetFlag) {
			resetFlag = false;
			if (state == 34) {
				return 8;
			}
		}

		switch (state) {
		case 0:
			Ticker.sync();
			break;

		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 9:
		case 10:
		case 11:
		case 12:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			Ticker.sync();
			break;

		case 26:
			// The intro animation waits until splash reaches 140, the point where paintState stops
			// showing logos and starts painting the intro; a skip or a finished animation ends the
			// state.
			if (!skipIntro && !introSprite.isComplete()) {
				if (splash >= 140) {
					introSprite.update(dt);
				}
				break;
			}
			skipIntro = false;
			return -2;

		case 27:
			// The language dialog ends on a skip or once its animation is complete.
			if (skipIntro) {
				return -2;
			}
			if (languageSprite.isComplete()) {
				return -2;
			}
			languageSprite.update(dt);
			Ticker.sync();
			break;

		case 28:
			if (shopMenu.update(dt) != 0) {
				return -3;
			}
			break;

		case 29:
		case 30: {
			int result = ChannelPrompt.update(dt);
			if (result != 0) {
				// Result 1 marks the channel as visited, which stops updateMusic from touching
				// music around state 30.
				channelVisited = result == 1;
				return -3;
			}
			break;
		}

		case 31:
		case 32:
		case 33:
		case 36:
		case 37: {
			int result = optionsMenu.update(dt);
			if (result != 0) {
				// Result 4 is the same value the constructor treats as locked; state 33 exits with
				// -3, the other options states with -2.
				lockedMode = result == 4;
				if (state == 33) {
					return -3;
				}
				return -2;
			}
			break;
		}

		case 34: {
			// Music chosen for state 34 depends on the running view, so a change flagged elsewhere
			// forces a restart here.
			if (BaseCanvas.musicChanged) {
				updateMusic(34, true);
				BaseCanvas.musicChanged = false;
			}
			int result = currentScreen.update(dt);
			// In state 34, currentScreen must be a BaseCanvas, or this cast throws.
			if (((BaseCanvas) currentScreen).getState() != 1 && currentScreen == playField) {
				if (playField != null && !playField.isAnimating()) {
					Ticker.sync();
				}
			} else {
				int status = ((BaseCanvas) currentScreen).getStatus();
				if (status == 99 || status == 100 || status == 101) {
					Ticker.sync();
				}
			}
			// Result 1 also sets redrawFlag, which stops onSlotChanged from unloading the view.
			if (result == 1) {
				redrawFlag = true;
				return 8;
			}
			return result;
		}

		case 35:
		case 38:
			if (shopMenu.update(dt) != 0) {
				return -2;
			}
			break;

		case 43:
			return 2;

		default:
			break;
		}

		// Only states that break out of the switch reach this; at the 200 ms cap the 2000 ms panel
		// lasts 10 frames.
		if (cheatPanelTimer > 0) {

			cheatPanelTimer -= dt;
			if (cheatPanelTimer <= 0) {
				disposeCheatPanel();
			}
		}

		return -1;
	}

	/**
	 * Clears to white and centres the language animation; authors is drawn over it by the caller.
	 */
	private void drawDialog(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

		languageSprite.paint(g, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1);
	}

	/**
	 * Draws one frame of the given state. Each splash step is guarded so it runs once: a null
	 * check or a field that the step itself clears.
	 */
	public void paintState(int state, Graphics g) {

		switch (state) {

		case 26:
			g.setColor(16777215);
			g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

			// lastMode is set by onSceneChange; any other value resets the counter, so re-entering
			// state 26 replays the splash from the start.
			if (lastMode == 26) {
				splash++;
				if (splash < 70) {
					// Shift binds looser than minus, so this is (screen - image) >> 1, which
					// centres the logo.
					g.drawImage(splogo, GameCanvas.getScreenWidth() - splogo.getWidth() >> 1,
							GameCanvas.getScreenHeight() - splogo.getHeight() >> 1, 0);
					// From paint 41 the second logo is loaded and resetState runs; the null check
					// makes both happen once.
					if (splash > 40 && splogo2 == null) {
						try {
							splogo2 = Image.createImage("/splogo.png");
						} catch (IOException ex) {
							ex.printStackTrace();
						}
						resetState();
					}
					return;
				}
				if (splash >= 70 && splash < 140) {
					g.drawImage(splogo2, GameCanvas.getScreenWidth() - splogo2.getWidth() >> 1,
							GameCanvas.getScreenHeight() - splogo2.getHeight() >> 1, 0);
					// Dropping the first logo on the first paint of this phase also makes onStart
					// run once.
					if (splogo != null) {
						splogo = null;
						onStart();
					}
					return;
				}
				// From paint 140 on: the intro font is built once, then the title image and shared
				// resources are loaded once, before the intro animation is drawn.
				if (splogo2 != null) {
					splogo2 = null;
					createIntroFont();
				}
				if (authors == null) {
					authors = MenuPanel.loadImage("/title.png");
					BaseCanvas.loadResources();
				}
				introSprite.paint(g, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1);
				break;
			}
			splash = 0;
			break;

		case 27:
			drawDialog(g);
			// The image is bottom-aligned in a 240-pixel band centred vertically: on a 320-pixel
			// screen y = 40 + 240 - image height.
			g.drawImage(authors, GameCanvas.getScreenWidth() - authors.getWidth() >> 1,
					(GameCanvas.getScreenHeight() - 240 >> 1) + 240 - authors.getHeight(), 0);
			break;

		case 28:
		case 35:
		case 38:
			drawBackground(g, state);
			shopMenu.paint(g);
			break;

		case 29:
		case 30:
			if (memLogo == null) {
				try {
					memLogo = Image.createImage("/last.png");
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			// Black screen with the logo centred and two fixed lines of text, 30 pixels above and
			// 20 pixels below the middle.
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
			g.drawImage(memLogo, (GameCanvas.getScreenWidth() - memLogo.getWidth()) / 2,
					(GameCanvas.getScreenHeight() - memLogo.getHeight()) / 2, 0);
			g.setColor(16777215);
			g.drawString("\u4f60\u786e\u5b9a\u8bbf\u95ee\u6e38\u620f\u9891\u9053", GameCanvas.getScreenWidth() / 2,
					GameCanvas.getScreenHeight() / 2 - 30, Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f", GameCanvas.getScreenWidth() / 2,
					GameCanvas.getScreenHeight() / 2 + 20, Graphics.TOP | Graphics.HCENTER);
			break;

		case 31:
		case 32:
		case 33:
		case 36:
		case 37:
			drawBackground(g, state);
			optionsMenu.paint(g);
			break;

		case 34:
			if (currentScreen != null) {
				currentScreen.paintView(g);
			}
			break;

		case 39:
		case 40:
		case 41:
		case 42:
			// These states only blank the screen.
			g.setColor(0); // black
			g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
			break;

		case 43:
			paintLoading(g, 100);
			break;

		default:
			break;
		}

		// Load the saved game a few frames after all resources are ready
		if (!gameLoaded && Preloader.remaining == 0) {
			// The counter runs only while Preloader.remaining is 0. loadGame therefore fires on
			// the 17th such paint, and gameLoaded keeps it to one call.
			if (loadGameDelay > 15) {
				gameLoaded = true;
				loadGame();
				loadGameDelay = 0;
			}
			loadGameDelay++;
		}

	}

	/**
	 * Runs on each state change: updates inGame, saves settings when leaving state 4, then chooses
	 * music for the new state and remembers the menu and state.
	 */
	public void onSceneChange(int oldState, int newState, MenuPanel menu) {

		switch (newState) {

		case 0:
			inGame = false;
			// Coming back from the channel prompt moves focus to item 6 of the main menu.
			if (oldState == 30) {
				menu.focusItem(6);
			}
			break;

		case 4:
		case 10:
			inGame = false;
			break;

		case 15:
			if (oldState == 34) {
				// Leaving the game view for menu 15 frees the sprites the game loaded.
				GameManager.getInstance().unload();
			}
			break;

		case 34:
			inGame = true;
			break;

		default:
			break;
		}

		if (oldState == 4) {
			saveSettings();
		}

		// This is set before updateMusic so the channel check there sees the state just left.
		this.previousState = oldState;

		if (!channelVisited || oldState != 30) {
			// Leaving the game restarts music even when the track id is the same, except when
			// going to state 10.
			if (oldState == 34 && newState != 10) {
				updateMusic(newState, true);
			} else {
				updateMusic(newState, false);
			}
		}

		// currentMenu is the menu most onCommand and hasFeature branches read from.
		currentMenu = menu;
		lastMode = newState;

	}

	/**
	 * Step 0 builds the red bold highlight font (titleFont stays if that throws), queues the fixed
	 * sprite list and loads it; later steps hand loading over to GameManager step by step.
	 */
	private void loadMenuSprites(int step) {
		if (step == 0) {
			highlightFont = titleFont;

			Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

			try {
				highlightFont = new Font2(null, null, font, 0, 0xff0000);
			} catch (IOException ex) {
			}

			GameManager.getInstance().preload(new int[] { -1, -1, -1, -1, -1, -1, 131441, 131436, 131439, 131435,
					131444, 131431, 131432, 131443, 65651, 65655, 65653, 65652, 131146, 131148, 131151, 131129,
					65625, 65624, 65626, 65628, 131141, 131136, 131131, 131130 });
			GameManager.getInstance().loadPending();
			menuSpritesLoaded = true;
		} else {
			GameManager.getInstance().loadStep(step);
		}
	}

	/**
	 * Undoes loadMenuSprites: drops the highlight font and all GameManager sprites.
	 */
	private void unloadMenuSprites() {
		highlightFont = null;
		GameManager.getInstance().unload();
		menuSpritesLoaded = false;
	}

	/**
	 * Routes a key to the component owning the state; in state 0 it also watches for the unlock
	 * sequence.
	 */
	public void onKeyPressed(int state, int key, int type) {

		int keyCode = GameCanvas.translateKey(key);
		boolean clearShortcut = type == 0 && keyCode == 53
				|| type == 3 && GameCanvas.instance.getGameAction(key) == 0;

		switch (state) {

		case 0:
			// Only a type 0 press counts, and only when string 16 exists.
			if (type == 0 && GameCanvas.getString(16) != null) {
				if (keyHistory == null) {
					keyHistory = new int[CHEAT_CODE.length];
				}
				// The newest key goes in slot keyPointer % 7, so slot (keyPointer + 1) % 7 holds
				// the oldest of the last seven and the loop compares them oldest first. Until
				// seven keys have come in, the unwritten slots hold 0, which matches no code
				// entry, so there is no early match.
				keyHistory[keyPointer % CHEAT_CODE.length] = keyCode;

				// Compare the last keys pressed with the cheat code
				boolean mismatch = false;
				for (int i = 0; i < CHEAT_CODE.length && !mismatch; i++) {
					if (keyHistory[(keyPointer + i + 1) % CHEAT_CODE.length] != CHEAT_CODE[i]) {
						mismatch = true;
					}
				}

				if (!mismatch) {
					cheatEnabled = true;
					// Opens all ten board levels and shows the notice panel for two seconds.
					maxLevel = 10;
					showCheatPanel();
				}
				keyPointer++;
			}
			break;

		case 8:
		case 31:
		case 32:
		case 33:
		case 36:
		case 37:
			optionsMenu.keyPressed(key, type);
			break;

		case 28:
		case 35:
		case 38:
			shopMenu.keyPressed(key, type);
			break;

		case 29:
		case 30:
			debugMode = true;
			ChannelPrompt.keyPressed(key, type);
			break;

		case 34:
		case 39:
		case 40:
		case 41:
			if (currentScreen == playField) {
			}
			if (currentScreen != null) {
				currentScreen.handleKey(key, type);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Answers yes/no questions the menu host asks by feature id; unknown ids answer false.
	 */
	public boolean hasFeature(int feature) {
		switch (feature) {
		case 44:
			return false;
		case 45:
			return backEnabled;
		case 46:
			return true;
		case 47:
			return shopEnabled;
		case 48:
			return optionsMenu.checkOption(3);
		case 49:
			return optionsMenu.checkOption(5);
		case 50:
			return false;
		case 51:
			return false;
		case 52:
			return true;
		case 53:
			return isCompletable();
		case 54:
			// True when a record named "BGD" can be read.
			if (GameCanvas.readRecord("BGD") != null) {
				return true;
			}
			return false;
		case 55:
			// Whether the focused level button is within the unlocked range: with maxLevel 3,
			// indices 0 to 2 pass.
			return currentMenu.getFocusedIndex() < maxLevel;
		case 56:
			return currentScreen == playField;
		default:
			return false;
		}
	}

	/**
	 * Styles 4 and 5 sit on a plain white screen, other menus on the blue background; the cheat
	 * notice is drawn over the main menu only.
	 */
	public void paintFrame(int state, Graphics g, MenuPanel menu) {

		if (isLargeMenu(menu)) {
			g.setColor(16777215);
			g.fillRect(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		} else {
			drawBackground(g, state);
		}

		menu.paint(g);

		if (state == 0 && cheatPanel != null) {
			cheatPanel.paint(g);
		}

	}

	/**
	 * What shows after this call is the whole screen filled with RGB (0, 130, 216).
	 */
	private void drawBackground(Graphics g, int state) {
		int w = GameCanvas.getScreenWidth();
		int h = GameCanvas.getScreenHeight();

		g.setColor(478840);
		g.fillRect(0, 0, w, h);

		if (backgroundSprite != null) {
		}
		g.setColor(0, 130, 216);
		g.fillRect(0, 0, w, h);
	}

	public void onCommand(int state, int command) {

		switch (command) {

		// Fixed two-seat board: row 0 is seat 1 with index 0 and flag 0, row 1 is seat 2 with
		// index 3 and flag 1, in the row format built by command 39.
		case -258: {
			int count = 0;
			int slot = 0;
			if (slotA != 0) {
				count++;
			}
			if (slotB != 0) {
				count++;
			}
			int[][] active = new int[2][6];
			active[slot++][0] = 1;
			active[slot][0] = 2;
			active[slot][1] = 3;
			active[slot++][2] = 1;
			startGame(active);
			break;
		}

		// Focused item picks the mode; mode 4 is the bonus one.
		case -257:
			gameMode = currentMenu.getFocusedIndex();
			isBonus = gameMode == 4;
			break;

		// Focused item picks the world; the stage comes from Levels, and the minigame starts with
		// zoom 1.
		case -256:
			worldIndex = currentMenu.getFocusedIndex();
			stage = Levels.getCurrentStage(gameMode, worldIndex);
			activateScreenWithSetup(currentScreen = createMiniGame(gameMode));
			break;

		case 3:
			settingsFlag = true;
			break;

		// Changing mode refills list item 1 with that mode's five level names.
		case 5:
			gameMode = currentMenu.getItemValue(0);
			isBonus = (gameMode == 4);
			currentMenu.setListItem(1, "", (Image[]) null, getLevelNames(gameMode), (Image[]) null, 6);
			break;

		case 7:
			worldIndex = currentMenu.getItemValue(1);
			stage = Levels.getCurrentStage(gameMode, worldIndex);
			activateScreenWithSetup(currentScreen = createMiniGame(gameMode));
			break;

		// Commands 10 to 15 each start minigame 0 to 5 from the current board square; they need
		// playField set, because activateScreen reads its current state.
		case 10:
			isBonus = false;
			GameManager.getInstance().unload();
			activateScreen(new GameCanvas2(normalFont, normalFont, titleFont));
			miniGameIndex = 0;
			break;

		case 11:
			isBonus = false;
			GameManager.getInstance().unload();
			activateScreen(new GameLevel(normalFont, normalFont, titleFont));
			miniGameIndex = 1;
			break;

		case 12:
			isBonus = false;
			GameManager.getInstance().unload();
			activateScreen(new PlayScreen(normalFont, normalFont, titleFont));
			miniGameIndex = 2;
			break;

		case 13:
			isBonus = false;
			GameManager.getInstance().unload();
			activateScreen(new GameLevelScene(normalFont, normalFont, titleFont));
			miniGameIndex = 3;
			break;

		case 14:
			isBonus = true;
			GameManager.getInstance().unload();
			activateScreen(new MazeScreen(normalFont, normalFont, titleFont));
			miniGameIndex = 4;
			break;

		case 15:
			isBonus = false;
			GameManager.getInstance().unload();
			activateScreen(new MenuScreen(normalFont, normalFont, titleFont));
			miniGameIndex = 5;
			break;

		case 16:
			currentScreen = playField;
			break;

		case 17:
			// Records the finished run under mode, world and stage.
			Stats.record(gameMode, worldIndex, stage, currentScreen.getCellState().getResult());
			break;

		case 18: {
			CellState cellState = currentScreen.getCellState();
			// A run is kept only if it took more than 0 and less than the stored best; it is then
			// saved and sent to the shop menu's score table at the level's index.
			if (Levels.getLevel(cellState.getCoordA(), cellState.getCoordB(), cellState.getCoordC())
					.getBest() > cellState.getRunTime() && cellState.getRunTime() > 0) {

				Levels.saveLevel(cellState);
				int index = Levels.getIndex(cellState.getCoordA(), cellState.getCoordB(), cellState.getCoordC());
				shopMenu.submit(index, new int[] { cellState.getRunTime() }, "");
			}

			// The view is dropped and a collection requested before the next screen is built.
			currentScreen = null;
			Runtime.getRuntime().gc();
			break;
		}

		case 19:
			// Progress moves only when the level just played is the highest one open. Example:
			// maxLevel 3 and maxReached 2 give maxLevel 4 and maxReached 3. From maxReached 9,
			// maxLevel would be 11, so it is held at 10 and allUnlocked set.
			if (maxReached == maxLevel - 1) {
				maxLevel = maxReached + 2;
				maxReached++;
				if (maxReached > 9) {
					maxReached = 9;
				}
				if (maxLevel > 10) {
					allUnlocked = true;
					maxLevel = 10;
				}
				saveGame();
			}
			// Level data is stored and the board dropped whether or not progress moved.
			Levels.store();
			playField = null;
			break;

		case 20:
			slotA = -1;
			slotB = -1;
			slotC = -1;
			slotD = -1;
			break;

		case 21: // Resume
			redrawFlag = false;
			currentScreen.resume();
			break;

		case 22:
		case 42: {
			// Command 42 reads item 0 and command 22 item 1, the same items setupMenuItems fills
			// for menus 4 and 10.
			int index = (command == 42) ? 0 : 1;
			setMusicOn(currentMenu.getItemValue(index) != 0);
			GameCanvas.playMusic(65538, 1);
			saveSettings();
			break;
		}

		case 26: {
			stage = currentMenu.getFocusedIndex();
			currentScreen = createMiniGame(gameMode);
			currentScreen.setBounds(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
			CellState cellState = new CellState();
			// A test run with a random character 0 to 3 and player 1 to 4 on a new state.
			cellState.setCharacter(new Random().nextInt(4));
			cellState.setPlayer(new Random().nextInt(4) + 1);
			currentScreen.setCellState(cellState);
			currentScreen.setup(worldIndex, 17);
			break;
		}

		case 27:
			worldIndex = currentMenu.getFocusedIndex();
			break;

		case 28:
			gameMode = currentMenu.getFocusedIndex();
			break;

		case 29:
			Stats.reset();
			break;

		case 30:
			System.out.println(Stats.dump());
			break;

		case 31:
			// Choosing a different board level clears the slot choices so menu 16 falls back to
			// its defaults.
			if (maxReached != currentMenu.getFocusedIndex()) {
				slotA = -1;
				slotB = -1;
				slotC = -1;
				slotD = -1;
			}

			maxReached = currentMenu.getFocusedIndex();
			if (Levels.cache != null) {
				Levels.cache = null;
			}
			break;

		// Commands 32 to 35 handle arrows on slot items 0 to 3: find the direction, then move on
		// to a value no other slot holds.
		case 32: {
			int direction = slotDirection(0);
			currentMenu.setItemValue(0, nextFreeSlot(0, direction));
			break;
		}

		case 33: {
			int direction = slotDirection(1);
			currentMenu.setItemValue(1, nextFreeSlot(1, direction));
			break;
		}

		case 34: {
			int direction = slotDirection(2);
			currentMenu.setItemValue(2, nextFreeSlot(2, direction));
			break;
		}

		case 35: {
			int direction = slotDirection(3);
			currentMenu.setItemValue(3, nextFreeSlot(3, direction));
			break;
		}

		// Commits the four slot items to the fields that command 39 reads.
		case 36:
			slotA = currentMenu.getItemValue(0);
			slotB = currentMenu.getItemValue(1);
			slotC = currentMenu.getItemValue(2);
			slotD = currentMenu.getItemValue(3);
			break;

		// Each non-empty slot becomes one row: seat number 1 to 4, index value-1 for values 1 to 4
		// or value-5 for 5 to 8, and flag 1 for values above 4. Example: slotA = 6 gives {1, 1,
		// 1}, slotB = 3 gives {2, 2, 0}.
		case 39: {
			// Generate board
			int numActiveSlots = 0;
			int slot = 0;

			if (slotA != 0) {
				numActiveSlots++;
			}
			if (slotB != 0) {
				numActiveSlots++;
			}
			if (slotC != 0) {
				numActiveSlots++;
			}
			if (slotD != 0) {
				numActiveSlots++;
			}

			int[][] active = new int[numActiveSlots][6];

			if (slotA != 0) {
				active[slot][0] = 1;
				active[slot][1] = (slotA > 4) ? (slotA - 4 - 1) : slotA - 1;
				active[slot++][2] = (slotA > 4) ? 1 : 0;
			}

			if (slotB != 0) {
				active[slot][0] = 2;
				active[slot][1] = (slotB > 4) ? (slotB - 4 - 1) : slotB - 1;
				active[slot++][2] = (slotB > 4) ? 1 : 0;
			}

			if (slotC != 0) {
				active[slot][0] = 3;
				active[slot][1] = (slotC > 4) ? (slotC - 4 - 1) : slotC - 1;
				active[slot++][2] = (slotC > 4) ? 1 : 0;
			}

			if (slotD != 0) {
				active[slot][0] = 4;
				active[slot][1] = (slotD > 4) ? (slotD - 4 - 1) : slotD - 1;
				active[slot++][2] = (slotD > 4) ? 1 : 0;
			}

			startGame(active);
			break;
		}

		case 40:
			startBonusGame();
			break;

		case 41:
			Levels.store();
			break;

		case 46:
		case 47:
		case 49:
			setMusicOn(true);
			break;

		case 48:
			setMusicOn(false);
			break;

		default:
			break;
		}
	}

	public static boolean isAllUnlocked() {
		return allUnlocked;
	}

	/**
	 * Returns five localized names for the mode; the switch reads the field gameMode, not the
	 * argument, and gives null outside 0 to 5.
	 */
	private String[] getLevelNames(int arg) {
		switch (gameMode) {
		case 0:
			return new String[] { GameCanvas.getText(147), GameCanvas.getText(148),
					GameCanvas.getText(149), GameCanvas.getText(150), GameCanvas.getText(151) };
		case 1:
			return new String[] { GameCanvas.getText(152), GameCanvas.getText(153),
					GameCanvas.getText(154), GameCanvas.getText(155), GameCanvas.getText(156) };
		case 2:
			return new String[] { GameCanvas.getText(157), GameCanvas.getText(158),
					GameCanvas.getText(159), GameCanvas.getText(160), GameCanvas.getText(161) };
		case 3:
			return new String[] { GameCanvas.getText(162), GameCanvas.getText(163),
					GameCanvas.getText(164), GameCanvas.getText(165), GameCanvas.getText(166) };
		case 4:
			return new String[] { GameCanvas.getText(167), GameCanvas.getText(168),
					GameCanvas.getText(169), GameCanvas.getText(170), GameCanvas.getText(171) };
		case 5:
			return new String[] { GameCanvas.getText(172), GameCanvas.getText(173),
					GameCanvas.getText(174), GameCanvas.getText(175), GameCanvas.getText(176) };
		default:
			return null;
		}
	}

	// Returns +1 or -1 depending on the direction the slot value was changed in
	private int slotDirection(int itemIndex) {

		int value = -1;
		int prev = -1;

		int direction = 0;

		switch (itemIndex) {
		case 0:
			value = currentMenu.getItemValue(0);
			prev = prevSlotA;
			break;
		case 1:
			value = currentMenu.getItemValue(1);
			prev = prevSlotB;
			break;
		case 2:
			value = currentMenu.getItemValue(2);
			prev = prevSlotC;
			break;
		case 3:
			value = currentMenu.getItemValue(3);
			prev = prevSlotD;
			break;
		default:
			break;
		}

		// Values wrap around between 0 and 8
		if (value == 0 && prev == 8) {
			direction++;
		} else if (value == 8 && prev == 0) {
			direction--;
		} else if (value > prev) {
			direction++;
		} else {
			direction--;
		}

		// Storing the shown value here is what nextFreeSlot then advances.
		switch (itemIndex) {
		case 0:
			prevSlotA = value;
			break;
		case 1:
			prevSlotB = value;
			break;
		case 2:
			prevSlotC = value;
			break;
		case 3:
			prevSlotD = value;
			break;
		default:
			break;
		}

		return direction;

	}

	// Advances the slot value in the given direction until it does not collide with the other slots
	int nextFreeSlot(int itemIndex, int direction) {

		int val = currentMenu.getItemValue(itemIndex);

		int test1 = -1;
		int test2 = -1;
		int test3 = -1;

		int prev = -1;

		switch (itemIndex) {

		case 0:
			test1 = currentMenu.getItemValue(1);
			test2 = currentMenu.getItemValue(2);
			test3 = currentMenu.getItemValue(3);
			prev = prevSlotA;
			break;
		case 1:
			test1 = currentMenu.getItemValue(0);
			test2 = currentMenu.getItemValue(2);
			test3 = currentMenu.getItemValue(3);
			prev = prevSlotB;
			break;
		case 2:
			test1 = currentMenu.getItemValue(0);
			test2 = currentMenu.getItemValue(1);
			test3 = currentMenu.getItemValue(3);
			prev = prevSlotC;
			break;
		case 3:
			test1 = currentMenu.getItemValue(0);
			test2 = currentMenu.getItemValue(1);
			test3 = currentMenu.getItemValue(2);
			prev = prevSlotD;
			break;
		default:
			break;
		}

		boolean again = true;

		while (again) {

			// An empty value, or no other slot in use, ends the search at once.
			if (val == 0 || test1 == 0 && test2 == 0 && test3 == 0) {
				again = false;
			}

			if (val > 4) {
				if (test1 != val && test2 != val && test3 != val
						&& test1 != val - 4 && test2 != val - 4
						&& test3 != val - 4) {
					again = false;
				}
			} else if (test1 != val && test2 != val && test3 != val
					&& test1 != val + 4 && test2 != val + 4
					&& test3 != val + 4) {
				again = false;
			}

			if (again) {
				if (direction == 1) {
					val++;
					if (val == 9) {
						val = 0;
					}
					// prev starts as the value slotDirection just stored and moves in step with
					// val, so it ends equal to the returned value.
					prev++;
					if (prev == 9) {
						prev = 0;
					}
				} else {
					val--;
					if (val == -1) {
						val = 8;
					}
					prev--;
					if (prev == -1) {
						prev = 8;
					}
				}
			}

		}

		switch (itemIndex) {
		case 0:
			prevSlotA = prev;
			break;
		case 1:
			prevSlotB = prev;
			break;
		case 2:
			prevSlotC = prev;
			break;
		case 3:
			prevSlotD = prev;
			break;
		default:
			break;
		}

		return val;

	}

	/**
	 * Needs at least two non-empty slots, with menu values 0 to 8, and at least one value in 1 to
	 * 4. Example: {6, 7, 0, 0} fails, {2, 7, 0, 0} passes.
	 */
	private boolean isCompletable() {
		if (currentMenu == null)
			return false;

		int i1 = currentMenu.getItemValue(0);
		int i2 = currentMenu.getItemValue(1);
		int i3 = currentMenu.getItemValue(2);
		int i4 = currentMenu.getItemValue(3);

		if (i1 + i2 + i3 + i4 == 0)
			return false;

		if (i1 + i2 + i3 == 0 || i1 + i2 + i4 == 0 || i1 + i3 + i4 == 0
				|| i2 + i3 + i4 == 0)
			return false;

		if ((i1 <= 4 && i1 != 0) || (i2 <= 4 && i2 != 0)
				|| (i3 <= 4 && i3 != 0) || (i4 <= 4 && i4 != 0)) {
			return true;
		}

		return false;

	}

	/**
	 * Maps modes 0 to 5 to their minigame classes; any other mode yields null.
	 */
	private GameView createMiniGame(int mode) {
		GameView screen = null;
		switch (mode) {
		case 0:
			screen = new GameCanvas2(normalFont, normalFont, titleFont);
			break;
		case 1:
			screen = new GameLevel(normalFont, normalFont, titleFont);
			break;
		case 2:
			screen = new PlayScreen(normalFont, normalFont, titleFont);
			break;
		case 3:
			screen = new GameLevelScene(normalFont, normalFont, titleFont);
			break;
		case 4:
			screen = new MazeScreen(normalFont, normalFont, titleFont);
			break;
		case 5:
			screen = new MenuScreen(normalFont, normalFont, titleFont);
			break;
		default:
			break;
		}

		return screen;

	}

	/**
	 * Builds a new board for level maxReached with the given seat rows and makes it the running
	 * view.
	 */
	private void startGame(int[][] active) {
		playField = new LevelScreen(normalFont, normalFont, titleFont, this);
		playField.setBounds(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		playField.startLevel(maxReached, active, 16);
		playField.clearSelection();
		playField.setCheatMode(cheatEnabled);
		currentScreen = playField;
	}

	/**
	 * Restores a saved board and takes maxReached from the level it was saved on.
	 */
	private void startBonusGame() {
		playField = new LevelScreen(normalFont, normalFont, titleFont, this);
		playField.setBounds(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		playField.loadState();

		maxReached = playField.getLevel();

		playField.clearSelection();
		playField.setCheatMode(cheatEnabled);
		currentScreen = playField;
	}

	/**
	 * Starts a minigame from the board: zoom 2, the board's current square as state and its coordB
	 * as the world, and executable cleared.
	 */
	private void activateScreen(GameView screen) {
		DebugLog.log("Creating new minigame class" + screen.getClass().getName());

		currentScreen = screen;
		currentScreen.setBounds(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		currentScreen.setZoom(2);
		currentScreen.setCellState(playField.currentState());
		currentScreen.setup(playField.currentState().getCoordB(), 16);

		executable = false;
	}

	/**
	 * Starts a minigame from the menus: clears the board, takes the stored level for mode, world
	 * and stage, gives it a random character 0 to 3, and sets executable.
	 */
	private void activateScreenWithSetup(GameView screen) {

		playField = null;

		DebugLog.log("Creating new minigame class" + screen.getClass().getName());

		if (screen != null) {
			currentScreen = screen;

			currentScreen.setBounds(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
			currentScreen.setZoom(1);

			CellState st = Levels.getLevel(gameMode, worldIndex, stage);

			st.setCharacter(new Random().nextInt(4));
			currentScreen.setCellState(st);
			currentScreen.setup(worldIndex, 18);

			executable = true;
		}

	}

	/**
	 * Picks the text id for a menu item, with some items swapped out; a text that comes back empty
	 * is returned as null.
	 */
	public String getMenuText(int id, int cmd, int itemIndex) {

		if (id == 3) {
			if (itemIndex == 0 && lockedMode) {
				cmd = 20;
			}
		} else if (id == 0) {
			if (itemIndex == 0) {
				return optionsMenu.getTitle();
			}
			if (itemIndex != 12 && itemIndex == 4) {
				return shopMenu.getTitle();
			}
		} else if (id != 15) {
			if (id == 2) {
				if (itemIndex == 1) {
					cmd = 36;
				}
			} else if ((cmd != -2 || (id != 4 || itemIndex != 3) && (id != 10 || itemIndex != 3)) && cmd == 61
					&& linkEnabled) {
				return GameCanvas.replaceParams(GameCanvas.getText(cmd), new String[] { GameCanvas.getString(23) });
			}
		}

		String t = GameCanvas.getText(cmd);
		if (t != null && t.length() == 0) {
			return null;
		}
		return t;
	}

	/**
	 * Event 1 sets fonts for menus 7 and 8; event 2 fills item values once the menu is built.
	 */
	public void setupMenuItems(int id, MenuPanel menu, int event) {

		if (event != 0) {

			if (event == 1) {

				switch (id) {
				case 7:
				case 8:
					menu.applyFonts(null, smallFont, smallFont);
					break;
				default:
					break;
				}

			} else if (event == 2) {

				final int musicToggle;

				// Any non-zero music mode shows as on in the toggle.
				if (GameCanvas.getMusicMode() == 0) {
					musicToggle = 0;
				} else {
					musicToggle = 1;
				}

				switch (id) {
				case 0:
					if (titleSprite != null) {
						if (titleSprite.getFrameCount() == 0) {
							// A title sprite with no frames is fetched again and set back on the
							// menu.
							titleSprite = getLocalizedTitle();
							menu.setTitle(null, titleSprite, 1);
						}
						titleSprite.setFrame(0);
					}
					break;

				case 1:
					menu.addButton(2, 1, GameCanvas.replaceParams(GameCanvas.getText(180), new String[] { Integer.toString(20) }),
							(Sprite) null, -1);
					menu.setOrigin(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
					break;

				case 4:
					menu.setItemValue(0, musicToggle);
					break;

				case 10:
					menu.setItemValue(1, musicToggle);
					break;

				case 15:
					isBonus = (gameMode == 4);
					menu.setListItem(1, "", (Image[]) null, getLevelNames(gameMode), (Image[]) null, 6);
					menu.setItemValue(0, gameMode);
					menu.setItemValue(1, worldIndex);
					break;

				case 16:
					// With nothing chosen yet, slot 1 gets 1, slot 2 a random 6 to 8, slots 3 and
					// 4 stay empty, and the prev values match so the first arrow press reads its
					// direction correctly.
					if (slotA == -1 && slotB == -1 && slotC == -1 && slotD == -1) {

						int c = new Random().nextInt(3) + 6;

						prevSlotA = 1;
						prevSlotB = c;
						prevSlotC = 0;
						prevSlotD = 0;

						menu.setItemValue(0, 1);
						menu.setItemValue(1, c);
						menu.setItemValue(2, 0);
						menu.setItemValue(3, 0);

						menu.focusItem(0);
						break;
					}

					prevSlotA = slotA;
					prevSlotB = slotB;
					prevSlotC = slotC;
					prevSlotD = slotD;

					menu.setItemValue(0, slotA);
					menu.setItemValue(1, slotB);
					menu.setItemValue(2, slotC);
					menu.setItemValue(3, slotD);

					menu.focusItem(0);
					break;

				case 20: {
					int[] animationIds = new int[] { 65575, 65575, 65569 };

					// Ten level buttons, state 0 when open: with maxLevel 3, items 0 to 2 are open
					// and focus goes to item 2.
					for (int i = 0; i < 10; i++) {
						menu.addButton(i, 0, getLevelLabel(i), new Sprite(AnimationData.loadSequence(animationIds)), 31);
						menu.setItemState(i, (maxLevel >= i + 1) ? 0 : 1);
					}

					// Focus the last unlocked level
					menu.focusItem(maxLevel - 1);
					menu.setOrigin(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
					break;
				}

				default:
					break;
				}
			}
		}
	}

	private String getLevelLabel(int i) {
		switch (i) {
		case 0:
			return GameCanvas.getText(79);
		case 1:
			return GameCanvas.getText(80);
		case 2:
			return GameCanvas.getText(81);
		case 3:
			return GameCanvas.getText(82);
		case 4:
			return GameCanvas.getText(83);
		case 5:
			return GameCanvas.getText(84);
		case 6:
			return GameCanvas.getText(85);
		case 7:
			return GameCanvas.getText(86);
		case 8:
			return GameCanvas.getText(87);
		case 9:
			return GameCanvas.getText(88);
		default:
			return null;
		}
	}

	/**
	 * Hides command 9 and shows every other command.
	 */
	public boolean isCommandVisible(int cmd) {
		if (cmd == 9) {
			return false;
		}
		return true;
	}

	/**
	 * True when either argument equals 1.
	 */
	public boolean isActive(int first, int second) {
		if (second != 1 && first != 1)
			return false;

		return true;
	}

	/**
	 * Fixed costs for items 0, 2, 3 and 4; any other item costs 0.
	 */
	public int getItemCost(int item) {

		switch (item) {
		case 0:
			return 100;
		case 2:
			return 1;
		case 3:
			return 3;
		case 4:
			return 20;
		default:
			return 0;
		}
	}

	/**
	 * Action 0 loads menu sprites step by step, action 3 opens the options or shop screen when
	 * enabled, action 4 prepares the intro pieces by argument.
	 */
	public void handleAction(int action, int arg) {
		switch (action) {
		case 0:
			firstRun = true;
			loadMenuSprites(arg);
			break;

		case 3:
			if (arg == 0 && backEnabled) {
				optionsMenu.show();
			}
			if (arg == 1 && shopEnabled) {
				shopMenu.show();
			}
			break;

		case 4:
			if (arg == 0) {
				introSprite = new Sprite(AnimationData.load(65550), false);
			} else if (arg == 1) {
				loadLanguageDialog(false);
			} else if (arg == 2) {
				onIdle();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Frees what each state loaded: menu sprites for 0, game sprites and the view for 2, the intro
	 * animations for 4.
	 */
	public void onCleanup(int state, int arg) {
		switch (state) {
		case 0:
			unloadMenuSprites();
			break;
		case 2:
			GameManager.getInstance().unload();

			if (currentScreen != null) {
				currentScreen.unload();
			}
			break;
		case 4:
			introSprite.dispose();
			introSprite = null;

			if (languageSprite != null) {
				languageSprite.dispose();
				languageSprite = null;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Frame delay per state: 100 ms for the prompt and loading states, the view's own delay in the
	 * game, 0 otherwise.
	 */
	public int getDelay(int state) {
		switch (state) {
		case 28:
		case 29:
		case 30:
		case 33:
		case 41:
		case 43:
			return 100;
		case 34:
			return currentScreen.getFrameDelay();
		default:
			return 0;
		}
	}

	public int getPriority(int state) {
		return 75;
	}

	/**
	 * On pause the music stops and lastMusic is cleared so it restarts on return; on resume the
	 * ticker forgets the paused time.
	 */
	public void onPause(int state, boolean start) {

		if (start) {
			GameCanvas.resetMusic();
			lastMusic = -1;
		} else {
			Ticker.getInstance().resetTiming();
		}

	}

	public void onEvent(int state, int id) {
		switch (state) {
		case 28:
			if (id == 1) {
				shopMenu.checkOption(0);
				shopMenu.show();
			}
			break;

		case 30:
			if (id == 1) {
				ChannelPrompt.open();
			} else if (id == 2) {
				saveSettings();
			}
			break;

		case 33:
			if (id == 1) {
				optionsMenu.checkOption(4);
				optionsMenu.show();
			}
			break;

		case 34:
			try {
				// A failing load step is printed and skipped so the remaining steps still run.
				currentScreen.loadStep(id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 43:
			runDataAction(id);
			break;

		default:
			break;
		}
	}

	private void onIdle() {
	}

	/**
	 * Picks the dialog animation by language code, with one default for other codes.
	 */
	private void loadLanguageDialog(boolean trial) {
		String language = GameCanvas.getLanguageCode();
		if (language.equals("de")) {
			languageSprite = new Sprite(AnimationData.loadLocalized(131493, trial), false);
		} else if (language.equals("el")) {
			languageSprite = new Sprite(AnimationData.loadLocalized(131503, trial), false);
		} else if (language.equals("es")) {
			languageSprite = new Sprite(AnimationData.loadLocalized(131495, trial), false);
		} else if (language.equals("fr")) {
			languageSprite = new Sprite(AnimationData.loadLocalized(131496, trial), false);
		} else if (language.equals("it")) {
			languageSprite = new Sprite(AnimationData.loadLocalized(131502, trial), false);
		} else if (language.equals("pt")) {
			languageSprite = new Sprite(AnimationData.loadLocalized(131501, trial), false);
		} else {
			languageSprite = new Sprite(AnimationData.loadLocalized(65551, trial), false);
		}
		resetLayout();
	}

	/**
	 * The view is unloaded unless a redraw was pending from state 34 result 1.
	 */
	public void onSlotChanged(int event, int module) {
		switch (event) {
		case 34:
			if (!redrawFlag && currentScreen != null) {
				currentScreen.unload();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * On maps to music mode 3, off to 0.
	 */
	public static void setMusicOn(boolean on) {
		GameCanvas.getMusicMode();

		int setting;
		if (on) {
			setting = 3;
		} else {
			setting = 0;
		}

		GameCanvas.setMusicMode(setting);
	}

	private void updateMusic(int state, boolean force) {

		// While the channel has been visited, music is left alone entering or leaving state 30.
		if (channelVisited && (state == 30 || previousState == 30)) {
			return;
		}

		int music = -1;

		switch (state) {

		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
		case 15:
		case 16:
		case 20:
		case 21:
		case 23:
		case 24:
		case 28:
		case 65536:
		case 65537:
			music = 65537;
			break;

		case 34: {
			int id = currentScreen.getStatus();

			// Statuses 99 and 100 stop music. On the board, nextInt(100) > 50 holds for 51 to 99,
			// 49 of 100 draws.
			if (id != 100 && id != 99) {
				if (currentScreen == playField) {
					if (randomMusic == -1) {
						if (new Random().nextInt(100) > 50) {
							music = 65540;
						} else {
							music = 65539;
						}
						randomMusic = music;
					} else {
						music = randomMusic;
					}
				} else if (isBonus) {
					music = 65540;
				} else {
					music = 65539;
				}
			} else {
				music = -1;
			}
			break;
		}

		default:
			break;
		}

		// Nothing is played for -1; a forced call restarts even the same track; otherwise a track
		// only starts when it differs from lastMusic.
		if (music == -1) {
			GameCanvas.resetMusic();
		} else if (music != lastMusic || force) {
			if (force) {
				GameCanvas.resetMusic();
			}

			GameCanvas.playMusic(music, -1);
		}

		lastMusic = music;

	}

	private void saveSettings() {

		// The settings record is 4 bytes: byte 0 carries the sound setting and byte 3 settingsFlag.
		byte[] data = new byte[4];
		// Bytes 1 and 2 stay 0; loadSettings reads back only bytes 0 and 3. Example: mode 3 is
		// stored as 3, reads back as musicOn true and becomes mode 3 again.
		data[0] = (byte) GameCanvas.getMusicMode();
		data[3] = (byte) (settingsFlag ? 1 : 0);
		GameCanvas.saveRecordStoreIfAllowed(IDPREF_SETTINGS, data, 1);
	}

	private void loadSettings() {

		byte[] data = GameCanvas.readRecord(IDPREF_SETTINGS);
		if (data != null) {
			settingsFlag = (data[3] == 1);
			musicOn = data[0] != 0;
		}
		setMusicOn(musicOn);
	}

	/**
	 * Record actions numbered in tens; other ids do nothing, which loadGame relies on when it runs
	 * 0 to 70.
	 */
	private void runDataAction(int id) {

		switch (id) {

		case 10:
			GameCanvas.saveRecordStoreIfAllowed("gamedata", null, 1);
			break;

		case 20:
			Levels.store();
			break;

		case 30:
			Levels.restore();
			break;

		case 40:
			initDefaultProgress();
			break;

		case 50:
			maxLevel = 1;
			gameMode = 0;
			stage = 0;
			worldIndex = 0;
			maxReached = 0;
			allUnlocked = false;
			break;

		case 60:
			slotA = -1;
			slotB = -1;
			slotC = -1;
			slotD = -1;
			break;

		case 70:
			saveGame();
			break;

		default:
			break;
		}

	}

	private void saveGame() {

		// No progress is saved while the options menu is in state 4 or the cheat is on, so cheat
		// unlocks are not kept.
		if (GameCanvas.getOptionsMenu().getState() == 4) {
			return;
		}

		if (cheatEnabled) {
			return;
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(stream);

		try {
			// Six bytes in this order: dataSaved, maxLevel as a four-byte int, allUnlocked;
			// loadGame reads the same order.
			out.writeBoolean(dataSaved);
			out.writeInt(maxLevel);
			out.writeBoolean(allUnlocked);
			out.close();

			GameCanvas.saveRecordStoreIfAllowed("gamedata", stream.toByteArray(), 0);

		} catch (IOException e) {
		}

	}

	private void loadGame() {

		byte[] data = GameCanvas.readRecord("gamedata");
		if (data != null) {
			try {
				ByteArrayInputStream stream = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(stream);

				dataSaved = in.readBoolean();
				maxLevel = in.readInt();
				allUnlocked = in.readBoolean();

				in.close();

			} catch (Exception e) {
				// Any read error runs actions 10 to 70 in order: clear the record, store and
				// restore levels, rebuild best times, reset progress, clear slots, then save.
				int action = 0;
				while (action <= 70) {
					runDataAction(action);
					action++;
				}
			}
		} else {
			// With no record yet, defaults are built and written at once.
			initDefaultProgress();
			saveGame();
		}
	}

	/**
	 * Tries 6 modes x 5 worlds x 3 levels, 90 loads, and sends each best time that loads to the
	 * shop menu's score table.
	 */
	private void initDefaultProgress() {
		for (int mode = 0; mode < 6; mode++) {
			for (int world = 0; world < 5; world++) {
				for (int level = 0; level < 3; level++) {
					CellState state = new CellState();
					if (state.load(mode, world, level)) {
						int best = state.getBest();
						int index = Levels.getIndex(mode, world, level);
						shopMenu.submit(index, new int[] { best }, "");
					}
				}
			}
		}
		dataSaved = true;
	}

	public void requestSkip() {
		skipRequested = true;
	}

	/**
	 * Styles 4 and 5 get a white backdrop and a centred, measured layout.
	 */
	private boolean isLargeMenu(MenuPanel menu) {
		return menu.getStyle() == 4 || menu.getStyle() == 5;
	}

	/**
	 * Decides per menu and item whether an item is added; any pair not listed is shown.
	 */
	private boolean isVisible(final int id, final int index) {
		switch (id) {
		case 0:
			if (index == 8) {
				return false;
			}
			if (index == 1) {
				return false;
			}
			if (index == 6) {
				return true;
			}
			if (index == 4) {
				return shopMenu.getTitle() != null;
			}
			if (index == 0) {
				return optionsMenu.getTitle() != null;
			}
			if (index == 12) {
				return true;
			}
			if (index == 5) {
				return false;
			}
			if (index == 10) {
				return linkEnabled;
			}
			if (index == 3) {
				return true;
			}
			if (index == 13) {
				return false;
			}
			break;
		case 2:
			if (index == 2) {
				return true;
			}
			break;
		case 4:
			if (index == 0) {
				return true;
			}
			if (index == 1) {
				return false;
			}
			if (index == 2) {
				return false;
			}
			if (index == 4) {
				return false;
			}
			if (index == 3) {
				return false;
			}
			if (index == 5) {
				return true;
			}
			break;
		case 10:
			if (index == 1) {
				return true;
			}
			if (index == 2) {
				return false;
			}
			if (index == 4) {
				return false;
			}
			if (index == 3) {
				return false;
			}
			break;
		case 16:
			return true;
		case 21:
			if (index == 0) {
				return true;
			}
			break;
		case 65536:
			if (index == 0) {
				return true;
			}
			if (index == 1) {
				return true;
			}
			if (index == 2) {
				return true;
			}
			if (index == 3) {
				return true;
			}
			if (index == 4) {
				return true;
			}
			if (index == 5) {
				return true;
			}
			break;
		default:
			break;
		}
		return true;
	}

	public void setupMenu(int id, MenuPanel menu, int layoutType, int itemCount, int align) {
		menu.setup(layoutType, itemCount, align);
	}

	/**
	 * Picks the title sprite by language code and loads it if it has no frames yet; a code outside
	 * the list leaves the id at -1.
	 */
	private Sprite getLocalizedTitle() {
		GameManager manager = GameManager.getInstance();
		Sprite title = null;

		int titleId = -1;
		String lang = GameCanvas.getLanguageCode();

		if (lang.equals("de")) {
			titleId = 131499;
		} else if (lang.equals("el")) {
			titleId = 131497;
		} else if (lang.equals("es")) {
			titleId = 131494;
		} else if (lang.equals("fr")) {
			titleId = 131492;
		} else if (lang.equals("it")) {
			titleId = 131498;
		} else if (lang.equals("pt")) {
			titleId = 131500;
		} else if (lang.equals("en")) {
			titleId = 65552;
		}

		title = manager.getSprite(titleId);

		if (title.getFrameCount() == 0) {
			manager.loadSprite(titleId);
			title = manager.getSprite(titleId);
		}

		return title;
	}

	public void setMenuTitle(int id, MenuPanel menu, String text, Sprite sprite, int align) {

		if (id == 0) // Localized title
		{
			titleSprite = getLocalizedTitle();
			titleSprite.setFrame(0, -2, false);

			// The text is passed only when there is no sprite.
			menu.setTitle((titleSprite == null) ? text : null, titleSprite, align);

		} else {
			menu.setTitle((sprite == null) ? text : null, sprite, align);
		}
	}

	public void setMenuImageTitle(int id, MenuPanel menu, String text, Image image, int align) {
		menu.setTitle((image == null) ? text : null, image, align);
	}

	public void setMenuShortcut(int id, MenuPanel menu, int key, int slot) {
		menu.setShortcut(key, slot);
	}

	public void addMenuButton(int id, MenuPanel menu, int itemIndex, int type, String text, Sprite sprite, Image[] images,
			int action) {
		// A sprite is used when given, otherwise the image array.
		if (isVisible(id, itemIndex)) {
			if (sprite != null) {
				menu.addButton(itemIndex, type, text, sprite, action);
			} else {
				menu.addButton(itemIndex, type, text, images, action);
			}

			if (id == 0) {
				int cond = 0;
				if (itemIndex == 0 && lockedMode) {
					cond = 1;
				}
			}
		}

	}

	public void addMenuOptions(int id, MenuPanel menu, int itemIndex, String label, Sprite sprite, Image[] images,
			String[] options, Sprite optionSprite, Image[] optionImages, int action) {
		if (isVisible(id, itemIndex)) {

			// Item 0 of menu 15 keeps only the first six options, so options must hold at least
			// six entries there.
			if (id == 15 && 0 == itemIndex) {
				listSize = 6;
				String[] levels = new String[listSize];

				for (int i = 0; i < levels.length; i++) {
					levels[i] = options[i];
				}

				if (sprite == null && optionSprite == null) {
					menu.setListItem(itemIndex, label, images, levels, optionImages, action);
				} else {
					menu.setListItem(itemIndex, label, sprite, levels, optionSprite, action);
				}
				return;
			}

			if (sprite == null && optionSprite == null) {
				menu.setListItem(itemIndex, label, images, options, optionImages, action);
			} else {
				menu.setListItem(itemIndex, label, sprite, options, optionSprite, action);
			}

		}
	}

	public void addMenuRange(int id, MenuPanel menu, int itemIndex, String label, Sprite sprite, Image[] images, int value,
			int maxValue, int action) {
		if (isVisible(id, itemIndex)) {
			if (sprite != null) {
				menu.addRangeItem(itemIndex, label, sprite, value, maxValue, action);
			} else {
				menu.addRangeItem(itemIndex, label, images, value, maxValue, action);
			}
		}
	}

	public void setMenuStyle(int id, MenuPanel menu, int style) {

		// Menus 15 and 16 always get styles 8 and 9, whatever style is passed.
		if (id == 15) {
			style = 8;
		}
		if (id == 16) {
			style = 9;
		}
		menu.setStyle(style);
	}

	/**
	 * Other menus fill the screen. Example for large ones: 240x320 screen, 20-pixel line,
	 * preferred 200x150 gives x = 20 and y = (300 - 150) / 2 = 75.
	 */
	public void layoutPanel(int id, MenuPanel menu) {
		int x, y;
		x = y = 0;

		int w = GameCanvas.getScreenWidth();
		int h = GameCanvas.getScreenHeight();

		if (isLargeMenu(menu)) {

			h = (GameCanvas.getScreenHeight() - GameCanvas.getLineHeight());

			w = GameCanvas.getScreenWidth();
			w = menu.getPreferredWidth(w);

			h = menu.getPreferredHeight(w, h);
			x = (GameCanvas.getScreenWidth() - w) >> 1;
			y = ((GameCanvas.getScreenHeight() - GameCanvas.getLineHeight()) - h) >> 1;

		}

		menu.setOrigin(x, y, w, h);
	}

	/**
	 * Items 7, 8, 26 and 27 cannot be selected.
	 */
	public boolean isSelectable(int itemID) {

		switch (itemID) {

		case 7:
		case 8:
		case 26:
		case 27:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Draws the loading screen: mode name near the top, the first logo above the middle, and the
	 * second logo over it clipped by progress on a 0 to 100 scale.
	 */
	public void paintLoading(Graphics g, int progress) {

		int w = GameCanvas.getScreenWidth();
		int h = GameCanvas.getScreenHeight();

		String levelText = "";
		g.setColor(0, 130, 216);
		g.fillRect(0, 0, w, h);

		// Level text
		if (lastMode == 15 || lastMode == 34) {

			int mode = -1;

			// On menu 15 the chosen mode is named; in the game only a minigame started from the
			// board is named, by its square's coordA.
			if (lastMode == 15) {
				mode = gameMode;
			} else if (currentScreen != playField && playField != null) {
				mode = currentScreen.getCellState().getCoordA();
			}

			switch (mode) {
			case 0:
				levelText = GameCanvas.getText(121);
				break;
			case 1:
				levelText = GameCanvas.getText(122);
				break;
			case 2:
				levelText = GameCanvas.getText(123);
				break;
			case 3:
				levelText = GameCanvas.getText(124);
				break;
			case 4:
				levelText = GameCanvas.getText(125);
				break;
			case 5:
				levelText = GameCanvas.getText(126);
				break;
			default:
				break;
			}

		}

		// Bottom-anchored at a tenth of the height, 32 on a 320-pixel screen.
		titleFont.drawString(g, levelText, (w >> 1), (h * 10 / 100 + 0), Graphics.BOTTOM | Graphics.HCENTER);

		// draw progress
		Sprite logo1 = GameManager.getInstance().getSprite(131200);
		Sprite logo2 = GameManager.getInstance().getSprite(131176);

		int y = (h >> 1) - logo1.getFrame(0).getY() - logo1.getFrame(0).getHeight();
		logo1.paint(g, w >> 1, y);

		// The clip's right edge is computed from the second logo's left and right edges centred on
		// the screen, so more of it shows as progress grows.
		g.setClip(0, 0, MathUtil.interpolate((w >> 1) - (logo2.getWidth() >> 1), (w >> 1) + (logo2.getWidth() >> 1),
				progress, 0, 100, false), h);

		logo2.paint(g, w >> 1, y);
		g.setClip(0, 0, w, h);

		titleFont.drawString(g, GameCanvas.getText(53), w >> 1, (h >> 1) - 10, Graphics.BASELINE | Graphics.HCENTER);

	}

	public static Font2 getIntroFont() {
		return introFont;
	}

	void resetLayout() {
	}

	// Fills the screen with a translucent color; alpha is duration / max
	private void drawOverlay(int rgb, int duration, int max, Graphics g) {
		// The tile buffer is sized on the first call. Width 240 gives 60 + 240 % 60 = 60; width
		// 250 gives 62 + 250 % 62 = 64. Later calls keep that size.
		int w = GameCanvas.getScreenWidth();
		int h = GameCanvas.getScreenHeight();
		if (overlayBuffer == null) {
			tileWidth = w >> 2;
			tileWidth += w % tileWidth;
			tileHeight = h >> 2;
			tileHeight += h % tileHeight;
			overlayBuffer = new int[tileWidth * tileHeight];
		}
		// Alpha is 255 * duration / max: duration 50 of 400 gives 31.
		int color = (255 * duration / max);
		color = (rgb & 0xffffff) | (color << 24); // ARGB8888

		for (int i = overlayBuffer.length; --i >= 0; overlayBuffer[i] = color) {

		}

		g.setClip(0, 0, w, h);
		// The tile is drawn in a grid until the screen is covered.
		for (int y = 0; y < h; y += tileHeight) {
			for (int x = 0; x < w; x += tileWidth) {
				g.drawRGB(overlayBuffer, 0, tileWidth, x, y, tileWidth, tileHeight, true);
			}
		}
	}

	/**
	 * Returns 0 once handleAction 0 has set firstRun, 400 before that; paintCell uses it as the
	 * overlay's max.
	 */
	public int getMenuWidth(int state, int itemEncoded, int itemState) {

		if (firstRun) {
			return 0;
		}
		return 400;
	}

	public int getMenuHeight(int state, int itemEncoded, int itemState) {

		if (firstRun) {
			return 0;
		}
		return 400;

	}

	/**
	 * Bit 0 of flags makes the overlay fade the other way (max - width); y = 42 switches the
	 * colour to black.
	 */
	public void paintCell(int flags, int x, int y, int width, Graphics g, MenuPanel caller) {

		boolean isTop = (flags & 1) != 0;
		boolean isActive = (flags & 2) != 0;

		int h = getMenuWidth(flags, x, y);

		int color = 0xFFFFFF;

		if (isActive) {
			if (x == -1) {
				color = 0xFFFFFF;
			} else {
				color = 0xFFFFFF;
			}
		}

		if (y == 42) {
			color = 0x000000;
		}

		if (isTop) {
			drawOverlay(color, h - width, h, g);
			return;
		}

		drawOverlay(color, width, h, g);

	}

	/**
	 * Same scheme as paintCell with rows, in white: bit 0 inverts the alpha.
	 */
	public void paintRow(int flags, int x, int y, int height, Graphics g) {
		boolean isBottom = (flags & 1) != 0;

		int h = getMenuHeight(flags, x, y);

		if (isBottom) {
			drawOverlay(16777215, h - height, h, g);
			return;
		}
		if (x == -1) {
			drawOverlay(16777215, height, h, g);
			return;
		}
		drawOverlay(16777215, height, h, g);

	}

	public void onLayout(int oldWidth, int oldHeight, int newWidth, int newHeight, MenuPanel caller) {
	}

	public void onResize(int oldWidth, int oldHeight, int newWidth, int newHeight) {
	}

	public void onSelect(int flags, boolean up) {
	}

	public void onDeselect(int flags, boolean up) {
	}
}
