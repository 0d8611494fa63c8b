import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The MIDlet. It is the menu engine whose callbacks GameController implements: it builds each
 * menu from MENUS and ITEMS through those callbacks, runs the state machine over
 * GameController's states (26 splash, 27 title, 0-25 menus, 28-33 modules and prompts, 43
 * loading, 34 in game) and hands each frame's update, paint and keys to the current menu or to
 * GameController.
 */
public class MainCanvas extends GameMidlet {

    /** Soft-key resource ids: pause, ok, continue, back, select, start, exit. */
    static final int SK_PAUSE = 9, SK_OK = 14, SK_CONTINUE = 50, SK_BACK = 51, SK_SELECT = 52, SK_START = 53, SK_EXIT = 55;

    /** Targets beyond the states: leave the MIDlet, return to where the game came from. */
    static final int EXIT = -10, ORIGIN = -11;

    static final int LOADING = 43, IN_GAME = 34, PAUSE = 10, MINI_GAMES = 15, LEVELS = 20;

    /** A menu: id, layout (0 list, 1 text), style, title text, item count, back key target (-1 none). */
    static final int[][] MENUS = {
        {0, 0, 2, -1, 15, EXIT},
        {4, 0, 3, 204, 6, 0},
        {7, 1, 4, 205, 2, 0},
        {8, 1, 4, 206, 1, 0},
        {PAUSE, 0, 3, 231, 6, IN_GAME},
        {MINI_GAMES, 0, 8, 201, 3, 0},
        {16, 0, 9, 219, 5, LEVELS},
        {LEVELS, 0, 2, 218, 10, 21},
        {21, 0, 3, 202, 2, 0},
    };

    /**
     * A menu item: menu, index, kind (0 button, 1 text, 5 options), text, action, the state the
     * action leads to (-1 stays), the feature that must hold for it (-1 none), a second command
     * sent after the action (-1 none), first option text, option count.
     */
    static final int[][] ITEMS = {
        {0, 0, 0, -1, 100, 33, -1, -1},
        {0, 2, 0, 201, 101, MINI_GAMES, -1, -1},
        {0, 3, 0, 202, 55, 21, -1, -1},
        {0, 4, 0, -1, 102, 28, -1, -1},
        {0, 6, 0, 203, 103, 30, -1, -1},
        {0, 7, 0, 204, 104, 4, -1, -1},
        {0, 9, 0, 205, 105, 7, -1, -1},
        {0, 10, 0, 233, 106, -1, -1, -1},
        {0, 11, 0, 206, 107, 8, -1, -1},
        {0, 12, 0, 207, 54, -1, -1, -1},
        {0, 14, 0, 55, 108, EXIT, -1, -1},
        {4, 0, 5, 211, 42, -1, -1, -1, 212, 2},
        {4, 5, 0, 230, 109, 0, -1, -1},
        {7, 0, 1, 232, -1, -1, -1, -1},
        {7, 1, 1, 192, -1, -1, -1, -1},
        {8, 0, 1, 19, -1, -1, -1, -1},
        {PAUSE, 0, 0, 214, 21, IN_GAME, -1, -1},
        {PAUSE, 1, 5, 211, 22, -1, -1, -1, 212, 2},
        {PAUSE, 5, 0, 215, 110, ORIGIN, -1, -1},
        {MINI_GAMES, 0, 5, 208, 5, -1, -1, -1, 121, 6},
        {MINI_GAMES, 1, 5, 209, -1, -1, -1, -1, 147, 5},
        {MINI_GAMES, 2, 0, 210, 7, LOADING, -1, -1},
        {16, 0, 5, 220, 32, -1, -1, -1, 221, 9},
        {16, 1, 5, 220, 33, -1, -1, -1, 221, 9},
        {16, 2, 5, 220, 34, -1, -1, -1, 221, 9},
        {16, 3, 5, 220, 35, -1, -1, -1, 221, 9},
        {16, 4, 0, 210, 36, LOADING, 53, 39},
        {LEVELS, -1, 0, -1, 31, 16, 55, -1},
        {21, 0, 0, 216, 111, LEVELS, -1, -1},
        {21, 1, 0, 217, 40, LOADING, 54, -1},
    };

    GameController controller;

    MenuPanel menu;

    MenuPanel[] menus = new MenuPanel[22];

    int state = -1;

    /** The menu a game was started from, where leaving it returns. */
    int origin = 0;

    /** Loading: the next loadStep step, and how many loads were queued. */
    int loadStep;

    int loadTotal;

    public MainCanvas() {
    }

    public void onStateChange(int change) {
        switch (change) {
        case 2:
            init();
            break;
        case 1:
            controller.onPause(state, false);
            if (state == IN_GAME) {
                controller.requestRedraw();
            }
            break;
        case 0:
            controller.onPause(state, true);
            break;
        default:
            break;
        }
    }

    private void init() {
        Font2 normal = null;
        Font2 title = null;
        try {
            normal = new Font2(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0, 0xffffff);
            title = new Font2(null, null, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0, 0xffff00);
        } catch (IOException e) {
        }
        MenuPanel.setFonts(normal, title, title);
        MenuPanel.initSprites(new Sprite(AnimationData.load(131435)), new Sprite(AnimationData.load(131444)));
        MenuPanel.logoImage = MenuPanel.loadImage("/title.png");
        MenuPanel.bannerImage = Image.createImage(12, 12);
        GameController.splogo = MenuPanel.loadImage("/splogo.png");
        controller = new GameController(this, normal, normal, title);
        int[] keys = {SK_PAUSE, 9, 2, SK_OK, 14, 0, SK_CONTINUE, 50, 0, SK_BACK, 51, 2, SK_SELECT, 52, 0, SK_START, 199, 0, SK_EXIT, 55, 2};
        for (int i = 0; i < keys.length; i += 3) {
            GameCanvas.registerSoftKey(keys[i], keys[i + 1], null, keys[i + 2]);
        }
        controller.handleAction(0, 0);
        controller.handleAction(4, 0);
        setState(26);
    }

    /** Leaves the current state for next, with the cleanups GameController expects. */
    void setState(int next) {
        if (next == EXIT) {
            quitting = true;
            return;
        }
        if (next == ORIGIN) {
            next = origin;
        }
        if (state == 27) {
            controller.onCleanup(4, 0);
        }
        if ((state == IN_GAME || state == PAUSE) && next <= 25 && next != PAUSE) {
            controller.onCleanup(2, 0);
            controller.handleAction(0, 0);
        }
        if (menu != null && next == LOADING) {
            controller.onCleanup(0, 0);
        }
        menu = next <= 25 ? getMenu(next) : null;
        GameCanvas.clearSoftKeys();
        if (menu != null) {
            controller.setupMenuItems(next, menu, 2);
            int[] item = item(next, 40);
            if (item != null) {
                menu.setItemState(item[1], controller.hasFeature(54) ? 0 : 1);
            }
            controller.layoutPanel(next, menu);
            GameCanvas.setSoftKey(SK_SELECT, 1);
            GameCanvas.setSoftKey(next == 0 ? SK_EXIT : SK_BACK, 2);
        }
        if (next == LOADING) {
            // Loading is no scene of its own: GameController names the game by the scene before.
            loadStep = 0;
        } else {
            controller.onSceneChange(state, next, menu);
        }
        state = next;
        GameState.state = next;
        if (next == 28 || next == 30 || next == 33) {
            // The score board, the channel prompt and the options module answer OK or back.
            GameCanvas.setSoftKey(SK_OK, 1);
            GameCanvas.setSoftKey(SK_BACK, 2);
            controller.onEvent(next, 1);
        }
    }

    /** Builds menu id once, through GameController's callbacks. */
    MenuPanel getMenu(int id) {
        if (menus[id] != null) {
            return menus[id];
        }
        int[] def = row(MENUS, id);
        MenuPanel m = new MenuPanel();
        controller.setupMenu(id, m, def[1], def[4], 0);
        controller.setMenuTitle(id, m, controller.getMenuText(id, def[3], -1), null, 0);
        for (int i = 0; i < ITEMS.length; i++) {
            int[] item = ITEMS[i];
            if (item[0] != id || item[1] < 0) {
                continue;
            }
            String text = controller.getMenuText(id, item[3], item[1]);
            if (item[2] == 5) {
                String[] options = new String[item[9]];
                for (int k = 0; k < options.length; k++) {
                    options[k] = GameCanvas.getText(item[8] + k);
                }
                controller.addMenuOptions(id, m, item[1], text, null, null, options, null, null, item[4]);
            } else {
                controller.addMenuButton(id, m, item[1], item[2], text, null, null, item[4]);
            }
        }
        controller.setMenuShortcut(id, m, SK_SELECT, 0);
        controller.setMenuShortcut(id, m, id == 0 ? SK_EXIT : SK_BACK, 1);
        controller.setMenuStyle(id, m, def[2]);
        controller.setupMenuItems(id, m, 1);
        menus[id] = m;
        return m;
    }

    static int[] row(int[][] table, int id) {
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == id) {
                return table[i];
            }
        }
        return null;
    }

    /** The item of menu id with action: its own row, or the menu's row for every item (-1). */
    static int[] item(int id, int action) {
        for (int i = 0; i < ITEMS.length; i++) {
            if (ITEMS[i][0] == id && ITEMS[i][4] == action) {
                return ITEMS[i];
            }
        }
        return null;
    }

    public void onUpdate(int dt) {
        if (menu != null) {
            int[] result = menu.update(dt);
            controller.update(state, dt);
            if (result != null) {
                onMenuResult(result[0], result[1]);
            }
        } else if (state == LOADING) {
            load();
        } else if (state >= 0) {
            onResult(controller.update(state, dt));
        }
        try {
            Thread.sleep(Math.max(20, controller.getDelay(state)));
        } catch (InterruptedException e) {
        }
    }

    /** An item action (kind 1) or a key command (kind 0) of the current menu. */
    void onMenuResult(int kind, int id) {
        int[] def = row(MENUS, state);
        if (kind == 0) {
            if (id == SK_BACK || id == SK_EXIT || def[1] == 1) {
                if (def[5] == IN_GAME) {
                    controller.onCommand(PAUSE, 21);
                }
                setState(def[5]);
            }
            return;
        }
        int[] item = item(state, id);
        if (id == -100 || item == null || item[6] != -1 && !controller.hasFeature(item[6])) {
            return;
        }
        int from = state;
        controller.onCommand(from, id);
        if (item[7] != -1) {
            controller.onCommand(from, item[7]);
        }
        if (id == 106) {
            MenuPanel.openUrl(GameCanvas.getString(23));
        }
        if (item[5] != -1) {
            if (item[5] == LOADING) {
                origin = from == 16 || from == 21 ? 0 : from;
            }
            setState(item[5]);
        }
    }

    /** A state's update result: -2/-3 done, 8 pause, or a game screen's exit code. */
    void onResult(int result) {
        switch (state) {
        case 26:
            if (result == -2) {
                controller.handleAction(4, 1);
                setState(27);
            }
            return;
        case 27:
        case 28:
        case 30:
        case 33:
            if (result == -2 || result == -3) {
                setState(0);
            }
            return;
        case IN_GAME:
            break;
        default:
            return;
        }
        if (result == 8) {
            setState(PAUSE);
        } else if (result >= 10 && result <= 16) {
            // A board tile's mini-game (10-15), or back to the board (16): both load first.
            controller.onCommand(IN_GAME, result);
            setState(LOADING);
        } else if (result >= 17 && result <= 20) {
            controller.onCommand(IN_GAME, result);
            setState(result == 19 ? LEVELS : result == 20 ? 0 : origin);
        }
    }

    /** The loading bar: queue the screen's sprites, load them one step a frame, then build it. */
    void load() {
        controller.update(LOADING, 33);
        if (loadStep == 0) {
            controller.onEvent(IN_GAME, 2);
            loadTotal = Math.max(1, Preloader.remaining);
            loadStep = 3;
        } else if (Preloader.remaining > 0) {
            controller.onEvent(IN_GAME, loadStep++);
        } else {
            controller.onEvent(IN_GAME, 1);
            setState(IN_GAME);
        }
    }

    public void paintGame(Graphics g) {
        if (menu != null) {
            controller.paintFrame(state, g, menu);
        } else if (state == LOADING) {
            controller.paintLoading(g, 100 - Preloader.remaining * 100 / Math.max(1, loadTotal));
        } else if (state >= 0) {
            controller.paintState(state, g);
        }
    }

    public void onInput(int key, int type) {
        if (menu != null) {
            menu.keyPressed(key, type);
        }
        if (state >= 0 && state != LOADING) {
            controller.onKeyPressed(state, key, type);
        }
    }

    public String[][] getResourceTable() {
        return null;
    }

    public String getText(int table, int index, int param) {
        return GameCanvas.getText(index);
    }
}
