/*
 * Runs one race of a side-scrolling bounce game. The player is launched along the ground and
 * bounces on at each landing, and holding fire while airborne builds a charge that sets how hard
 * the next landing bounces. Items spawn in patterns ahead of the player and are collected by box
 * overlap; passing finishX ends play, and three seconds later the time and score go into the
 * CellState record and a results screen follows. update runs fixed 33 ms steps through tick, a
 * state machine (99 reset, 100 title, 1 countdown, 2 play, 3 finish, 101 results) that calls
 * updatePlayerState, updateItems and updateCamera during play. A main instance owns a second
 * MenuScreen as its ghost: the main records its keys into the record's saved list each play step,
 * and the ghost replays the rival's keys from the current list, stepped right after the main.
 * paintView shows only a loading message until loadStep(1) has built the level.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class  MenuScreen extends BaseCanvas implements GameView {


    /**
     * Animation ids indexed [side][row][character]: side 0 for the main instance and 1 for the
     * ghost. Row 0 is the landing animation, row 3 the perfect-landing one, row 1 the charge
     * frames (its frame 0 is also the idle pose) and row 2 the decaying-charge frames. The
     * character index comes from the record's second value.
     */
    int[][][] playerAnimIds = {
            {{131256, 131303, 131314, 131309}, {131356, 131272, 131323, 131339},
                    {131340, 131305, 131368, 131333}, {131395, 131397, 131392, 131394}},
            {{131307, 131292, 131329, 131294}, {131284, 131255, 131370, 131330},
                    {131344, 131259, 131287, 131281}, {131398, 131396, 131400, 131393}}
    };
    /**
     * Fixed-point 48, handed to ViewHelper.init in setup alongside a tile size of 48.
     */
    private static final int PARTICLE_SCALE = MathUtil.toFixed(48);


    /**
     * Builds a new 1×5×3 table of int rows of differing lengths on every call, so each caller gets
     * its own copy to change.
     */
    public static int[][][][] getLevelData() {
        return new int[][][][]{{{{37, 30261, 1, 3, 30, 0, 3344, 6656, 14608, 18688, 32528, 35584, 42768, 46592, 54800,
                59392, 70928, 76544, 86544, 91392, 106000, 108032, 123408, 126976, 142096, 146176, 167952, 172288,
                174096, 178688, 184848, 190464, 199696, 200448, 214800, 219136, 230672},
                {34, 26565, 3, 4, 21, 0, 3856, 6400, 13840, 18688, 28688, 33792, 44048, 49408, 59664, 64256, 73744,
                77824, 90128, 91136, 101136, 102400, 106000, 109824, 126224, 127232, 138256, 143104, 171280, 174336,
                183312, 186880, 197392, 201984},
                {30, 22308, 1, 2, 11, 0, 3856, 6912, 14864, 19200, 28688, 33792, 44304, 49152, 58128, 62720, 73232,
                76800, 87568, 88832, 100368, 101632, 121872, 123648, 136976, 142080, 152592, 158720, 165648, 171264}},
                {{39, 30195, 1, 2, 47, 0, 4368, 5120, 14096, 14336, 27920, 28416, 46352, 47360, 56336, 57856, 75792,
                76800, 79120, 80640, 86288, 91136, 101648, 102912, 118032, 121856, 132112, 135680, 146704, 151296,
                167184, 172544, 182544, 187904, 196880, 201728, 212240, 217856, 232976},
                {35, 25575, 2, 2, 48, 0, 2832, 6912, 14608, 18688, 28688, 33536, 44816, 50688, 61712, 65536, 74000,
                78336, 88080, 91136, 94992, 99072, 107792, 112128, 119056, 123904, 135184, 140288, 150288, 155648,
                163344, 169472, 178704, 185344, 193040},
                {29, 20856, 0, 1, 42, 0, 2064, 6400, 16912, 21760, 33296, 37632, 44560, 49408, 58640, 63488, 73744,
                79104, 88080, 93952, 102672, 108288, 115472, 119808, 133392, 137216, 141584, 146432, 157200}},
                {{45, 32439, 0, 4, 43, 0, 3088, 6912, 14096, 19200, 30736, 31488, 51984, 54272, 71952, 73216, 79632,
                80896, 85264, 89600, 103440, 107520, 119312, 120320, 124944, 127232, 134928, 138752, 151056, 156416,
                157456, 158464, 161808, 166144, 176912, 183040, 195600, 199168, 205072, 209152, 214800, 223232, 230416,
                236032, 250640},
                {41, 31647, 0, 3, 32, 0, 3344, 6144, 14352, 19712, 30480, 34048, 49168, 50176, 56080, 57600, 65040,
                66304, 81424, 86272, 96016, 101376, 111120, 119808, 129296, 130816, 140304, 145408, 156176, 162560,
                171792, 176896, 185360, 191488, 199952, 208384, 214544, 223488, 230160, 238848, 244496},
                {33, 24717, 3, 1, 28, 0, 2576, 6400, 14864, 19712, 30224, 35584, 44816, 50432, 58896, 64768, 73744,
                78848, 89616, 95232, 105744, 110592, 117776, 123648, 132112, 137984, 146448, 152064, 162064, 168192,
                178192, 183296, 190224}},
                {{39, 30492, 2, 1, 53, 0, 6416, 6912, 12816, 13824, 23056, 24320, 36624, 40448, 53008, 58880, 66832,
                67584, 79120, 80384, 94224, 100352, 108304, 113920, 123152, 123392, 142864, 143872, 149776, 152064,
                172048, 175872, 185104, 190464, 198928, 204032, 214032, 222464, 228624},
                {44, 28545, 3, 4, 48, 0, 2832, 6912, 15120, 19968, 29968, 35584, 44048, 49920, 59152, 64256, 73744,
                79360, 89872, 90624, 100624, 101120, 104464, 105216, 114704, 116992, 118800, 119808, 128016, 129280,
                130576, 131328, 131856, 132864, 149264, 151808, 157968, 162816, 179216, 183296, 194576, 199168, 208400,
                213760},
                {36, 25509, 2, 3, 60, 0, 3344, 7168, 14352, 18432, 29968, 35584, 43280, 49152, 59152, 64768, 74000,
                80640, 88592, 93952, 103440, 108288, 117520, 123136, 133136, 138240, 148240, 148736, 156432, 156928,
                160272, 161024, 176656, 182272, 191760, 197632}},
                {{42, 32142, 1, 2, 62, 0, 1808, 6144, 13328, 16128, 26896, 31744, 41744, 45824, 56848, 62464, 70160,
                70656, 83728, 87808, 96784, 100608, 113936, 118528, 124432, 129536, 138768, 143872, 153616, 159232,
                168976, 176384, 183824, 189696, 202256, 203264, 209168, 210688, 223504, 229632, 238352, 242688},
                {41, 31152, 3, 1, 42, 0, 3856, 4608, 11280, 12032, 27408, 32256, 41488, 47104, 57616, 61952, 69904,
                74496, 84240, 89088, 99088, 104704, 113680, 119552, 128272, 133632, 142864, 147968, 157968, 162560,
                171792, 177920, 186640, 190976, 207632, 208384, 213520, 215808, 225552, 230656, 234512},
                {36, 27258, 2, 4, 38, 0, 4112, 6912, 14352, 19456, 28432, 34304, 42256, 47616, 58384, 64000, 73232,
                78848, 87568, 92928, 101904, 107264, 115984, 122368, 131344, 136960, 146192, 152064, 160784, 166144,
                174864, 180224, 190224, 195584, 204560, 210432}}}};
    }



    /**
     * World Y of the ground surface: the height of the ground sprite's first frame, converted to
     * world units. Any step where the player is below it while moving down counts as a landing.
     */
    private int groundY;
    /**
     * World X of the finish, toFixed(300 + level × 100); level 2 gives toFixed(500). Passing it
     * ends play, and items placed beyond it are never drawn.
     */
    private int finishX;
    private Font2 font;
    private Font2 titleFont;
    /**
     * Milliseconds of play, 33 added per play step; it becomes the run's time.
     */
    private int playTime;
    /**
     * The player's position, velocity, state (0 launch, 1 charging, 2 full charge, 3 charge
     * decaying, 4 coasting) and the time that state began.
     */
    private BallState ball;
    /**
     * The sprite painted for the player, chosen again by updatePlayerAnim on every physics step.
     */
    private Sprite playerAnim;
    /**
     * True while the player may start a new charge: set at launch and when a landing animation
     * ends, cleared when fire starts a charge.
     */
    private boolean airborne;
    /**
     * Charge from 0 to 100, moving 5 per step; it picks the bounce strength at the next landing.
     */
    private int charge;

    /**
     * currentTime of the last landing while its animation plays, -1 otherwise.
     */
    private int hitTime;

    /**
     * Whether that landing came at charge 98 or more, which picks animation row 3 over row 0.
     */
    private boolean perfectHit;
    /**
     * Frame 0 box of the player sprite, as offsets from its draw point, used to test item pickups.
     */
    private int boundX;
    private int boundY;
    private int boundW;
    private int boundH;
    /**
     * True while the intro banner plays; updateTimer clears it once the banner has finished.
     */
    private boolean showIntro;
    /**
     * currentTime when the countdown began; the countdown sprite's time counts from it.
     */
    private int startTime;
    /**
     * currentTime on entering results, the clock for the results animation.
     */
    private int gameOverTime;

    /**
     * currentTime when the intro banner began, the same moment as startTime.
     */
    private int introTime;
    /**
     * World position of the last spawned pattern. A new pattern spawns once the player is
     * SPAWN_DISTANCE past spawnX.
     */
    private int spawnX;
    private int spawnY;
    /**
     * A pool of 100 item slots with states 0 waiting, 1 being collected, 2 spent and 3 unused.
     * Only spawnItems and clearSelection set slots to unused, and both reset every slot, so used
     * slots stay at the front.
     */
    private BallState[] items;
    /**
     * Items collected this run.
     */
    private int score;
    /**
     * Frame 0 box of the current item sprite, used to cull items and to test pickups.
     */
    private int itemX;
    private int itemY;
    private int itemW;
    private int itemH;
    private int popupX;

    private int popupStart;



    private Sprite popup;


    /**
     * iFont becomes the title font and sFont the text font. setup builds the ghost with all nulls,
     * which is why drawLoading checks font first.
     */
    public MenuScreen (Font2 f, Font2 iFont, Font2 sFont) {
        titleFont = iFont;
        font = sFont;
        initialized = false;
    }

    private void drawTitle(Graphics g) {
        drawTitleCard(g, 0, 0, screenWidth, screenHeight, currentTime, GameCanvas.getText(0x7e), GameCanvas.getText(0x85), 131160, 131445, font);

    }

    /**
     * Paints back to front, so later layers sit on top: background, finish markers, ghost and
     * player, items, particles, popup, then the overlay. In the title state (100) only the title
     * card is drawn.
     */
    public void paintView(Graphics g) {
        if (gameState == 0x64) {
            drawTitle(g);
            return;
        }

        g.setColor(0x3676bb);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // The loading screen shows until loadStep(1) has built the level.
        if (!initialized) {
            drawLoading(g);
            return;
        }

        drawBackground(g);
        Sprite marker = getSprite(131243);
        // Draws a column of finish markers at finishX, from world height 15 down to half a marker
        // past the screen bottom, one marker height apart.
        for (int m = Camera2.toScreenY(MathUtil.toFixed(15)); m <= screenHeight + (marker.getHeight() >> 1); m +=  marker.getHeight()) {
            marker.setTime(currentTime);
            marker.paint(g, Camera2.toScreenX(finishX), m);
        }

        drawPlayer(g);
        drawItems(g);

        ViewHelper.paint(g, 0, -1, -Camera.getX() + (screenWidth >> 1), -Camera.getY() - (screenHeight >> 1));

        drawPopup(g);

        drawOverlay(g);

    }

    private void drawPopup(Graphics g){
        if(popup == null) return;
        popup.paint(g, Camera2.toScreenX(popupX), Camera2.toScreenY(groundY));
    }

    private void drawItems(Graphics g) {
        for (int i = 0; i < items.length; i++) {
            // Spent (2) and unused (3) slots are skipped; items being collected still draw their
            // collect animation.
            if(items[i].getState() == 2 || items[i].getState() == 3) continue;

            int x = Camera2.toScreenX(items[i].getX());
            int y = Camera2.toScreenY(items[i].getY());
            // Culled by testing the item sprite's frame 0 box against the screen rectangle.
            if (Collision.intersects(x + itemX, y + itemY, itemW, itemH, 0, 0, screenWidth, this.screenHeight)) {
                if (items[i].getX() < finishX) {
                    // Each item animates from its own time stamp, so a spawn delay holds it at
                    // elapsed 0.
                    drawSprite(g, items[i].getSpriteId(), x, y, getElapsed(items[i]));
                }
            }
        }

    }

    /**
     * Tiles four layers across the screen. Three of them shift by a share of the camera position:
     * X by 5/6, 3/5 and 2/5 and Y by 4/10, 2/10 and 1/10, while the ground layer moves fully with
     * the world. Each row starts one screen width left of where world X 0 falls on screen and
     * repeats at the sprite's width until it passes the right edge.
     */
    public void drawBackground(Graphics g)
    {
        Sprite backImg = GameManager.getInstance().getSprite(65688, true);
        for(int j = (Camera2.toScreenX(0)-screenWidth) + MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(Camera.getX()), MathUtil.ratio(5, 6))); j < screenWidth; j += backImg.getWidth()) {
            backImg.setTime(currentTime);
            backImg.paint(g, j, Camera2.toScreenY(0) + MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(Camera.getY()), MathUtil.ratio(4, 10))));
        }
        Sprite cloud = GameManager.getInstance().getSprite(131233, false);
        for(int j = (Camera2.toScreenX(0)-screenWidth) + MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(Camera.getX()), MathUtil.ratio(3, 5))); j < screenWidth; j += cloud.getWidth()) {
            cloud.paint(g, j, Camera2.toScreenY(0) + MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(Camera.getY()), MathUtil.ratio(2, 10))));
        }
        Sprite wFore = GameManager.getInstance().getSprite(65687, false);
        for(int j = (Camera2.toScreenX(0)-screenWidth) + MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(Camera.getX()), MathUtil.ratio(2, 5))); j < screenWidth; j += wFore.getWidth()) {
            wFore.paint(g, j, Camera2.toScreenY(0) + MathUtil.toInt(MathUtil.mul(MathUtil.toFixed(Camera.getY()), MathUtil.ratio(1, 10))));
        }
        Sprite ground = GameManager.getInstance().getSprite(65689, false);
        for(int j = (Camera2.toScreenX(0)-screenWidth); j < screenWidth; j += ground.getWidth()) {
            ground.paint(g, j, Camera2.toScreenY(0));
        }
    }

    private void drawPlayer(Graphics g)
    {
        // The ghost is drawn first, under the player. It is drawn only when the rival has a time
        // (curValue1 not -1), the same test update uses before stepping it.
        if(opponent != null && profile.getCurValue1() != -1)
        {
            opponent.paintGhost(g);
        }
        // A sprite with no frames is skipped.
        if(playerAnim.getFrameCount() > 0) playerAnim.paint(g, Camera2.toScreenX(ball.getX()), Camera2.toScreenY(ball.getY()));
    }

    /**
     * Called by the main instance on its ghost; paints only the player.
     */
    public void paintGhost(Graphics g)
    {
        if(playerAnim.getFrameCount() > 0) playerAnim.paint(g, Camera2.toScreenX(ball.getX()), Camera2.toScreenY(ball.getY()));
    }

    private void drawOverlay(Graphics g)
    {
        Sprite overlay = getSprite(65742);

        for(int x = 0; x < screenWidth; x += overlay.getWidth()) overlay.drawAt(x, 0);

        Camera2.drawTime(g, playTime);
        // The score is hidden on the results screen, which shows its own totals.
        if(gameState != 0x65) Camera2.drawScore(g, score);

        if(showIntro) {

            Sprite banner = GameManager.getInstance().getSprite(65744, false);
            banner.setTime(currentTime - introTime);
            // The text is placed from the banner's first frame box, relative to the banner's
            // anchor at the bottom edge.
            font.drawString(g, GameCanvas.getText(0x24), screenWidth >> 1, this.screenHeight + banner.getFrame(0).getY() + banner.getFrame(0).getHeight() + banner.getBaseline(), Graphics.BASELINE | Graphics.HCENTER);
            banner.drawAt(screenWidth >> 1, this.screenHeight);
        }
        // The countdown's sprite time is set only here, while painting; tick's end-of-countdown
        // test reads that time.
        if(getGameState() == 1)
        {
            Sprite countdown = GameManager.getInstance().getSprite(65739, false);
            countdown.setTime(currentTime - startTime);
            countdown.drawAt(screenWidth >> 1, this.screenHeight >> 1);
        }

        if(gameState == 0x65)
        {
            switch(gameMode)
            {
                case 1:
                    // In mode 1, tick took score × 100 off the saved time, so adding it back shows
                    // the raw time: 30000 ms with 12 items is saved as 28800 and shown as 30000.
                    Camera2.drawScoreResult(g, font, profile.getSavedValue1() + score * 100,
                            profile.getCurValue1(), profile.getSavedValue2(), profile.getCurValue2(), currentTime - gameOverTime, true, true);
                    break;
                default:
                    // Other modes show this run against the rival, and the comparison is drawn
                    // only when the rival has a time.
                    Camera2.drawScoreVersusResult(g, font, profile.getSavedValue1(), profile.getCurValue1(),
                            profile.getSavedValue2(), profile.getCurValue2(), profile.getCurValue1(),  profile.getCurValue4(), currentTime - gameOverTime, profile.getCurValue1() != -1,false);
            }
        }
    }

    /**
     * level is set before the ghost is made because setOpponent copies it. Only a main instance
     * (isRemote false) makes a ghost, so a ghost never makes another.
     */
    public void setup(int levelNumber, int exit) {
        super.setup(levelNumber, exit);
        level = levelNumber;

        Camera2.setTileSize(48, true);
        ViewHelper.init(PARTICLE_SCALE, 12);
        if(!isRemote) {
            setOpponent(new MenuScreen(null, null, null));
        }
    }


    /**
     * Builds the per-run objects; loadStep(1) calls it on both instances. The random stream is
     * seeded with the level, so a given level spawns the same item sequence each time it is built.
     */
    private void initLevel() {
        recorder = new Timer();
        random = new Random(level);

        groundY = Camera2.toWorld(GameManager.getInstance().getSprite(65689, false).getFrame(0).getHeight());

        finishX = MathUtil.toFixed(300 + (level * 100));
        setupText(font, 133);
        items = new BallState[100];
        for (int index = 0; index < items.length; index++) {
            items[index] = new BallState();
        }

        // Mode 1 uses a different item sprite, and spawnItems must pick the same one. Its frame 0
        // box is cached here for culling and pickups.
        Sprite item = getSprite(gameMode == 1 ? 131487 : 65591);
        itemX = item.getFrame(0).getX();
        itemY = item.getFrame(0).getY();
        itemW = item.getFrame(0).getWidth();
        itemH = item.getFrame(0).getHeight();

        ball = new BallState();

        // A ghost whose rival has no character (curValue2 is -1) falls back to this run's
        // character.
        if (isRemote && getProfile().getCurValue2() == -1) {
            playerAnim = getSprite(playerAnimIds[isRemote ? 1 : 0][1][getProfile().getSavedValue2()]);
        } else {
            playerAnim = getSprite(playerAnimIds[isRemote ? 1 : 0][1][isRemote ? getProfile().getCurValue2() : getProfile().getSavedValue2()]);
        }
        playerAnim.setFrame(0);

        boundX = playerAnim.getFrame(0).getX();
        boundY = playerAnim.getFrame(0).getY();
        boundW = playerAnim.getFrame(0).getWidth();
        boundH = playerAnim.getFrame(0).getHeight();
    }

    /**
     * Resets a run. This run's time is zeroed, the player goes back to X 0 at ground level in the
     * launch state, every item slot becomes unused, the score is 0, and state 99 makes the next
     * tick show the title.
     */
    public void clearSelection(){
        int recordTime = profile.getCurValue1();
        profile.setSavedValue1(0);

        if (recordTime != 0) {
            profile.setCurValue1(recordTime);
        }

        ball.setX(0);
        ball.setY(groundY);
        setSpriteState(ball, 0);
        airborne = false;
        charge = 0;
        hitTime = -1;
        perfectHit = false;
        for (int i = 0; i < items.length; i++) {
            items[i].setState(3);
        }
        score = 0;
        setGameState(99);
        // A ghost replays the rival's key list. A main instance places the camera and, if it has a
        // ghost, resets the ghost before recording its own keys into a freshly allocated saved
        // list.
        if (isRemote) {
            recorder.startPlayback(profile.getCurrentList());
        } else {
            Camera.setFollow(MathUtil.ratio(1, 3), Camera.DEFAULT_MODE);

            // put camera at the ball...
            int cameraY = Math.min(-Camera2.toPixels(ball.getY()) - (playerAnim.getHeight() >> 2),
                    -GameCanvas.getScreenHeight() * 2 / 5);
            // cameraY is the negated player height minus a quarter of the sprite height, and
            // Math.min keeps it no higher than -2/5 of the screen. On a 320 px screen the cap is
            // -128. A player 50 px up with a 40 px sprite gives -60, so -128 is used until the
            // player climbs past about 118 px.
            Camera.setPosition(Camera2.toPixels(ball.getX()) + (screenWidth >> 2), cameraY);

            softKeysDirty = true;
            showIntro = true;
            if (opponent != null) {
                opponent.clearSelection();
                profile.allocateSavedList();
                recorder.startRecording(profile.getSavedList());
            }
        }
    }

    /**
     * Rewinds the countdown, the banner and one more shared sprite, so a new run plays them from
     * the start.
     */
    private void resetIntroSprites()
    {
        GameManager.getInstance().getSprite(65739, false).setFrame(0);
        GameManager.getInstance().getSprite(65744, false).setFrame(0);
        GameManager.getInstance().getSprite(131184, false).setFrame(0);
    }

    /**
     * Runs once per step. During play a ghost takes its next recorded keys and a main with a ghost
     * records its keys, so one key set is stored and replayed per play step. lastKeyState keeps
     * the step's keys for update's pulse clearing.
     */
    public void syncState() {
        switch (gameState) {
            case 0x02:
                if (isRemote) {
                    keyState = recorder.nextInput();
                } else {
                    if (opponent != null) {
                        recorder.record(keyState);
                    }
                }
                break;

            default:
                break;
        }

        lastKeyState = keyState;
    }

    /**
     * Runs as many fixed 33 ms steps as beginFrame and hasPending allow, stopping at the first
     * step that returns a result; -1 means continue.
     */
    public int update(int dt)
    {
        int result = -1;

        // The soft-key pulse bit lasts one frame: if the last step saw it, it is dropped now.
        if ((lastKeyState & 0x20) != 0) {
            keyState &= ~0x20;
        }

        if (this.pendingKey != -1) {
            int key = this.pendingKey;
            clearPendingKey();

            // Soft key 9, which updateSoftKeys offers outside the title and results, returns 1 at
            // once without stepping. Keys 50 and 53, the results and title keys, become the pulse
            // bit.
            if (key == 9) {
                return 1;
            } else if (key == 50 || key == 53) {
                keyState |= 0x20;
            }
        }

        if (Camera2.touchInput != null) {
            Camera2.touchInput.update(dt);
        }
        beginFrame(dt);

        while (hasPending()) {
            result = tick();

            if (result != -1) {
                break;
            }
            // The ghost steps right after the main in the same loop, and only when the rival has a
            // time; its result is ignored.
            if (opponent != null && profile.getCurValue1() != -1) {
                ((MenuScreen)opponent).tick();
            }
        }

        // Soft keys are redone once after all steps, using the final state.
        if (softKeysDirty) {
            updateSoftKeys();
            softKeysDirty = false;
        }

        return result;
    }

    public void handleKey(int key, int type) {
        super.handleKey(key, type);
        if (Camera2.touchInput != null) {
            Camera2.touchInput.handlePointer(key, type);
        }
    }

    /**
     * Starts play with state 2 and the player back at X 0 on the ground. The ball state is left as
     * clearSelection set it.
     */
    public void restart() {
        setGameState(2);
        ball.setX(0);
        ball.setY(groundY);
    }

    /**
     * One fixed 33 ms step: the clocks advance, then the current state does its work. Returns
     * exitCode when the results screen is left, else -1.
     */
    public int tick()
    {
        currentTime += 33;
        // stateTime advances before the switch, so getStateTime already counts this step.
        updateTimer(33);
        updatePopup();
        switch (getGameState()) {
            case 0x01:
                if (!isRemote) {
                    updateCamera(33);
                }
                // The countdown ends when its sprite has finished, and both instances then start
                // play together.
                if (Camera2.isFinished(GameManager.getInstance().getSprite(65739, false)))
                {
                    restart();
                    if (opponent != null) {
                        ((MenuScreen) opponent).restart();
                    }
                }
                break;
            case 0x02:
                playTime += 33;
                syncState();
                updateInput();

                updatePlayerState(33);

                if (!isRemote) {
                    updateItems(33);
                    updateCamera(33);
                    ViewHelper.update(33);
                }

                // Crossing the finish moves to state 3, where the player keeps moving but the
                // camera stops at the finish.
                if (ball.getX() > finishX) {
                    setGameState(3);
                }
                break;
            case 0x03:
                if (!isRemote) {
                    updateCamera(33);
                    ViewHelper.update(33);
                }

                updatePlayerState(33);

                // stateTime restarts at 0 on entering state 3, so this fires on the 91st step: 91
                // × 33 = 3003.
                if (getStateTime() >= 3000) {
                    int time = playTime;
                    if (time < 0) {
                        time = 0;
                    }

                    // Only a main instance writes the record and submits the score.
                    if (!isRemote) {
                        profile.setSavedValue1(time);
                        profile.setSavedValue4(score);

                        Camera2.submitScore(score, 100);

                        if (gameMode == 1 && !isRemote) {
                            // Mode 1 takes 100 ms per item off the saved time: 30000 with 12 items
                            // becomes 28800.
                            profile.setSavedValue1(profile.getSavedValue1() - (score * 100));
                        }
                    }

                    setGameState(101);
                    softKeysDirty = true;

                    if (!isRemote) {
                        GameCanvas.playMusic(0x10005, 0x01);
                    }

                    gameOverTime = currentTime;
                }
                break;
            case 0x63:
                // The reset state lasts one step. It rewinds the intro sprites, moves to the title
                // and falls through, so the title's input is read in this same step.
                resetIntroSprites();
                setGameState(100);
                softKeysDirty = true;
                // falls through
            case 0x64:
                // On the title, fire or the pulse starts the countdown and the intro banner at the
                // same moment.
                syncState();
                updateInput();
                if (firePressed || pulsePressed) {
                    startTime = introTime = currentTime;
                    setGameState(1);
                    softKeysDirty = true;
                }
                break;
            case 0x65:
                syncState();
                updateInput();
                // Only a main instance leaves the results; a ghost stays in this state.
                if (!isRemote && (firePressed || pulsePressed)) {
                    return exitCode;
                }
                break;
        }

        return -1;
    }


    private void updateTimer(int dt)
    {
        // The banner's time is set only while painting, in drawOverlay.
        if (Camera2.isFinished(GameManager.getInstance().getSprite(65744, false)))
        {
            showIntro = false;
        }
        advanceTime(dt);
    }

    /**
     * The popup plays from its start time popupStart and is dropped once it has finished.
     */
    private void updatePopup(){
        if(popup == null) return;
        popup.setTime(currentTime - popupStart);
        if(Camera2.isFinished(popup)) popup = null;
    }

    /**
     * Steps the player's physics for dt ms in fixed point. The ball state picks the new velocity
     * (ndx, ndy) and what a landing does, then the position moves by the dragged velocity and the
     * animation is updated. World Y grows upward: gravity is subtracted from the vertical
     * velocity, and a landing is a step below groundY while moving down.
     */
    private void updatePlayerState(int dt)
    {
        // Update ball position and speed
        int dtDiv1000 = MathUtil.ratio(dt, 1000);

        int ndx = 0;
        int ndy = 0;


        switch (ball.getState()) {
            case 0x00:
                // Launch sets the initial velocity directly and switches to coasting. ndx and ndy
                // stay 0, so the velocity is not overwritten below.
                ball.setVelX(Config.INITIAL_VX);
                ball.setVelY(Config.INITIAL_VY);
                setSpriteState(ball, 4);
                airborne = true;
                charge = 0;
                break;
            case 0x01:
                ndx = ball.getVelX();
                // Rising and falling use separate gravity values.
                if (ball.getVelY() > 0)
                    ndy = ball.getVelY() - MathUtil.mul(Config.GRAVITY_UP, dtDiv1000);
                else
                    ndy = ball.getVelY() - MathUtil.mul(Config.GRAVITY_DOWN, dtDiv1000);
                // At 5 per 33 ms step, a charge from 0 reaches 100 in 20 steps, about 660 ms, and
                // then holds in state 2.
                charge += 5;
                if (charge >= 100) {
                    charge = 100;
                    setSpriteState(ball, 2);
                }
                boolean hit = ball.getY() < groundY && ball.getVelY() < 0;
                if (hit) {
                    // The charge sets the landing bounce through mapRange, between the MIN and MAX
                    // bounce values. The horizontal part adds to the current speed and the
                    // vertical part replaces it.
                    ndx += MathUtil2.mapRange(Config.MIN_BOUNCE_VX, Config.MAX_BOUNCE_VX, MathUtil.toFixed(charge), 0, MathUtil.toFixed(100), true);
                    ndy = MathUtil2.mapRange(Config.MIN_BOUNCE_VY, Config.MAX_BOUNCE_VY, MathUtil.toFixed(charge), 0, MathUtil.toFixed(100), true);
                    hitTime = currentTime;
                    int kind = 0;
                    // Charge rises here in steps of 5 from 0, so only a full 100 counts as
                    // perfect.
                    if (charge >= 98) {
                        kind = 0x03;
                        perfectHit = true;
                    }

                    // Rewinds this character's landing animation so updatePlayerAnim plays it from
                    // hitTime.
                    GameManager.getInstance().getSprite(playerAnimIds[isRemote ? 1 : 0][kind][isRemote ? getProfile().getCurValue2() : getProfile().getSavedValue2()], false).setFrame(0);
                    // After a landing the player coasts with no charge and cannot charge again
                    // until the landing animation ends.
                    setSpriteState(ball, 4);charge = 0;
                }
                break;
            case 0x02:
                ndx = ball.getVelX();
                if (ball.getVelY() > 0)
                    ndy = ball.getVelY() - MathUtil.mul(Config.GRAVITY_UP, dtDiv1000);
                else
                    ndy = ball.getVelY() - MathUtil.mul(Config.GRAVITY_DOWN, dtDiv1000);

                // After 250 ms at full charge, the charge starts to decay.
                if (getElapsed(ball) >= 250)
                    setSpriteState(ball, 3);

                boolean hit_ = ball.getY() < groundY && ball.getVelY() < 0;
                if (hit_) {
                    {
                        // A landing at full charge gets the top vertical bounce and a boosted top
                        // horizontal push. Charge is still 100 here, so it counts as perfect.
                        ndx += MathUtil.mul(Config.MAX_BOUNCE_VX, Config.FULL_POWER_BOOST);
                        ndy = Config.MAX_BOUNCE_VY;
                        hitTime = currentTime;
                        int kind = 0;
                        if (charge >= 98) {
                            kind = 0x03;
                            perfectHit = true;
                        }
                        GameManager.getInstance().getSprite(playerAnimIds[isRemote ? 1 : 0][kind][isRemote ? getProfile().getCurValue2() : getProfile().getSavedValue2()], false).setFrame(0);
                        setSpriteState(ball, 4);charge = 0;
                    }
                }
                break;
                case 0x03:
                    ndx = ball.getVelX();
                    if (ball.getVelY() > 0) ndy = ball.getVelY() - MathUtil.mul(Config.GRAVITY_UP, dtDiv1000);
                    else ndy = ball.getVelY() - MathUtil.mul(Config.GRAVITY_DOWN, dtDiv1000);
                    // Decay runs before the landing test, so charge is at most 95 here and a
                    // landing in this state is never perfect.
                    charge -= 5;
                    if (charge <= 0)
                    {
                        charge = 0;
                        setSpriteState(ball, 4);
                    }
                    boolean hit2 = ball.getY() < groundY && ball.getVelY() < 0;
                    if (hit2) {

                        ndx += MathUtil2.mapRange(Config.MIN_BOUNCE_VX, Config.MAX_BOUNCE_VX, MathUtil.toFixed(charge), 0, MathUtil.toFixed(100), true);
                        ndy = MathUtil2.mapRange(Config.MIN_BOUNCE_VY, Config.MAX_BOUNCE_VY, MathUtil.toFixed(charge), 0, MathUtil.toFixed(100), true);
                        hitTime = currentTime;
                        int kind = 0;
                        if (charge >= 98) {
                            kind = 0x03;
                            perfectHit = true;
                        }

                        GameManager.getInstance().getSprite(playerAnimIds[isRemote ? 1 : 0][kind][isRemote ? getProfile().getCurValue2() : getProfile().getSavedValue2()], false).setFrame(0);
                        setSpriteState(ball, 4);charge = 0;

                    }


                    break;
                case 0x04:
                    ndx = ball.getVelX();
                    if (ball.getVelY() > 0) ndy = ball.getVelY() - MathUtil.mul(Config.GRAVITY_UP, dtDiv1000);
                    else ndy = ball.getVelY() - MathUtil.mul(Config.GRAVITY_DOWN, dtDiv1000);
                    boolean hit1 = ball.getY() < groundY && ball.getVelY() < 0;
                    if (hit1) {
                        // A coasting landing loses velX / GROUND_FRICTION of speed but never drops
                        // below MIN_BOUNCE_VX, and it gets the smallest bounce. The state stays 4.
                        ndx -= MathUtil.div(ball.getVelX(), Config.GROUND_FRICTION);
                        ndy = Config.MIN_BOUNCE_VY;
                        if (ndx < Config.MIN_BOUNCE_VX) ndx = Config.MIN_BOUNCE_VX;

                        hitTime = currentTime;
                        int kind = 0;
                        if (charge >= 98) {
                            kind = 0x03;
                            perfectHit = true;
                        }
                        GameManager.getInstance().getSprite(playerAnimIds[isRemote ? 1 : 0][kind][isRemote ? getProfile().getCurValue2() : getProfile().getSavedValue2()], false).setFrame(0);
                    }


                    // airborne is set back to true only in updatePlayerAnim, once the landing
                    // animation has finished. A new charge therefore cannot begin during a
                    // landing.
                    if (airborne) {
                        if (firePressed) {
                            setSpriteState(ball, 1);airborne = false;

                        }
                    }

                    break;

            default:
                break;
        }


        // The stored velocity changes only when both new parts are nonzero; state 0 leaves both at
        // 0 and so keeps the launch velocity.
        if (ndx != 0 && ndy != 0) {
            ball.setVelX(ndx);
            ball.setVelY(ndy);
        }




        // horizontal speed after drag, never below 3
        int stepVelX = ndx - MathUtil.mul(MathUtil.div(ndx, MathUtil.toFixed(10)), Config.AIR_DRAG);
        if (stepVelX < MathUtil.toFixed(3)) {
            stepVelX = MathUtil.toFixed(3);
        }

        // Drag only shortens this step's move, and the stored velocity keeps ndx. In state 0, ndx
        // of 0 is raised to 3, so the launch step moves 3 × 0.033 sideways and nothing vertically.
        int dx = MathUtil.mul(stepVelX, dtDiv1000);
        int dy = MathUtil.mul(ndy, dtDiv1000);

        ball.setX(ball.getX() + dx);
        ball.setY(ball.getY() + dy);

        updatePlayerAnim();

    }



    /**
     * Updates camera position.
     */
    private void updateCamera(int dt)
    {
        // During the finish the camera takes only the finish X as its target; otherwise it follows
        // the player as in clearSelection.
        switch(getGameState()){
            case 0x03:
                Camera.setTargetX(Camera2.toPixels(finishX));
                break;
            default:
                int cameraY = Math.min(-Camera2.toPixels(ball.getY()) - (playerAnim.getHeight() >> 2),
                        -GameCanvas.getScreenHeight() * 2 / 5);
                Camera.setTarget(Camera2.toPixels(ball.getX()) + (screenWidth >> 2), cameraY);
                break;
        }

        Camera.update(dt);
    }

    /**
     * Spawns a new pattern when due, then walks the used slots. A waiting item that touches the
     * player is collected, and a collected item becomes spent once its collect animation has
     * finished.
     */
    private void updateItems(int dt) {
        // dt becomes fixed-point seconds for the particle speeds.
        dt = MathUtil.ratio(dt, 1000);


        // spawnX starts at 0, so the first pattern appears once the player has travelled
        // SPAWN_DISTANCE.
        if (ball.getX() - spawnX >= Config.SPAWN_DISTANCE) {
            spawnItems();
        }

        if (items == null ) {
            return;
        }
        for(int i = 0; i < items.length; i++) {
             BallState item = items[i];
            int mX = Camera2.toScreenX(item.getX()) + itemX;
            int mY = Camera2.toScreenY(item.getY()) + itemY;

            // items are filled from the front, so the first unused slot ends the list
            if(item.getState() == 3) return;
            // Both boxes are compared in screen space: the player's frame 0 box at its draw point
            // against the item's box.
            if(item.getState() == 0 && Collision.intersects(Camera2.toScreenX(ball.getX()) + boundX, Camera2.toScreenY(ball.getY()) + boundY, boundW, boundH, mX, mY, itemW, itemH))
            {
                // The item switches to the collect sprite and restarts its clock, so drawItems now
                // shows the collect animation.
                item.setSpriteId(65706);
                setSpriteState(item, 1);
                score++;
                playCollectEffect();
                if(!isRemote) {
                    // Particles appear only on a main instance. They start at the item and cover
                    // its size, move at twice the player's horizontal speed, and their speed range
                    // runs from 0 to the length of the player's velocity over dt.
                    int effectId = ViewHelper.spawn(0x4, item.getX(), Camera2.toWorld(this.screenHeight) - item.getY(), Camera2.toWorld(itemW), Camera2.toWorld(itemH));
                    ViewHelper.setSpeedRange(0x4, 0, MathUtil2.magnitude(MathUtil.mul(ball.getVelX(), dt), MathUtil.mul(ball.getVelY(), dt)));
                    ViewHelper.setVelocity(effectId, MathUtil.mul(ball.getVelX(), MathUtil.toFixed(2)), ball.getVelY(), 50);
                }
            }
            else if(item.getState() == 1)
            {
                // One shared collect sprite is set to each item's elapsed time in turn, to test
                // whether that item's animation is done.
                Sprite copy = GameManager.getInstance().getSprite(65706, false);
                copy.setTime(getElapsed(item));
                if (Camera2.isFinished(copy)){
                    item.setState(2);
                }
            }

        }
    }

    /**
     * Picks a random pattern and places it ahead of the player, reusing the pool from slot 0.
     */
    private void spawnItems() {
        // nextRandom(n) returns 0..n, so passing length - 1 reaches every valid index: 5 patterns
        // give 0..4.
        int pattern[][] = Config.ITEM_PATTERNS[nextRandom(Config.ITEM_PATTERNS.length - 0x01)];



        // randomRange returns min up to but not including max, so the pattern lands from
        // SPAWN_MIN_DX to just under SPAWN_MAX_DX ahead of the player.
        spawnX = randomRange(Config.SPAWN_MIN_DX, Config.SPAWN_MAX_DX) + ball.getX();
        spawnY = randomRange(Config.SPAWN_MIN_Y, Config.SPAWN_MAX_Y);
        // All slots are marked unused first, and the pattern fills from index 0. updateItems
        // relies on this when it stops at the first unused slot. A pattern must not have more than
        // 100 entries.
        for(int i = 0; i < items.length; i++) items[i].setState(3);


        int itemSpriteId = gameMode == 1 ? 131487 : 65591;
        Sprite item = getSprite(itemSpriteId);
        item.setTime(0);
        // The item animation's duration bounds the random start delay below.
        int itemDuration = item.getDuration();


        for(int i = 0; i < pattern.length; i++)
        {
            items[i].setSpriteId(itemSpriteId);
            setSpriteState(items[i], 0);
            // setSpriteState stamped currentTime, and adding 0..itemDuration ms pushes the stamp
            // into the future. getElapsed reads 0 until then, so items start their animations out
            // of step: a 200 ms delay keeps elapsed at 0 for 200 ms.
            items[i].setTime(items[i].getTime() + nextRandom(itemDuration));
            // Pattern offsets are scaled by PATTERN_SCALE from the spawn point.
            items[i].setX(spawnX + MathUtil.mul(pattern[i][0], Config.PATTERN_SCALE));
            items[i].setY(spawnY + MathUtil.mul(pattern[i][1], Config.PATTERN_SCALE));

        }

    }

    /**
     * Chooses the player sprite and frame for this step. A running landing animation takes over
     * until it finishes; after that the player may charge again and the ball state picks the
     * sprite.
     */
    private void updatePlayerAnim(){
        int character;
        int side;
        if(isRemote)
        {
            character = getProfile().getCurValue2();
            side = 0x01;
        } else {
            character = getProfile().getSavedValue2();
            side = 0x00;
        }

        if(hitTime != -1){
            int kind = 0x00;
            if(perfectHit) kind = 0x03;
            playerAnim = GameManager.getInstance().getSprite(playerAnimIds[side][kind][character], false);
            // The landing animation is timed from hitTime. When it is done it is rewound, and
            // airborne lets the next charge begin.
            if (!Camera2.isFinished(playerAnim)) {
                playerAnim.setTime(currentTime - hitTime);
                return;
            } else {
                airborne = true;
                hitTime = -1;
                perfectHit = false;
                GameManager.getInstance().getSprite(playerAnimIds[side][kind][character], false).setFrame(0);
            }
        }

        switch (ball.getState()) {
            case 0x00:
            playerAnim = GameManager.getInstance().getSprite(playerAnimIds[side][1][character], false);
            playerAnim.setFrame(0);
            break;
            case 0x01:
                // Charge frames span all but the last frame, which state 2 shows. With 5 frames
                // the step is 25: charge 0 gives frame 0, 30 gives frame 1, and 100 gives frame 3.
                playerAnim = GameManager.getInstance().getSprite(playerAnimIds[side][1][character], false);
                int chargeStep = playerAnim.getFrameCount() -1;
                chargeStep = 100 / chargeStep;
                int frame = 0;
                for (int i = chargeStep; i <= 100; i += chargeStep) {
                    if (charge <= i) playerAnim.setFrame(frame);
                    else frame++;
                }
                break;
            case 0x02:
                playerAnim = GameManager.getInstance().getSprite(playerAnimIds[side][1][character], false);
                playerAnim.setFrame(playerAnim.getFrameCount() - 1);
                break;
            case 0x03:
                playerAnim = GameManager.getInstance().getSprite(playerAnimIds[side][2][character], false);
                // Decay frames span the whole row. With 4 frames the step is 25 and i runs 75, 50,
                // 25, 0, so charge 95 gives frame 0, 40 gives frame 2 and 0 gives frame 3.
                int decayStep = playerAnim.getFrameCount();
                decayStep = 100 / decayStep;
                int frame1 = 0;
                for (int i = 100 - decayStep; i >= 0; i -= decayStep) {
                    if (charge >= i) playerAnim.setFrame(frame1);
                    else frame1++;
                }
                break;
            case 0x04:
                playerAnim = GameManager.getInstance().getSprite(playerAnimIds[side][1][character], false);
                playerAnim.setFrame(0);
                break;
            default:
                break;
        }
    }

    /**
     * Reports 100 while the level is not built, then 0.
     */
    public int getLoadStatus() 
    {
        if (!initialized) {
            return 0x64;
        }
        return 0;
    }
    /**
     * Step 1 builds the level once for both instances, step 2 preloads the sprites this screen
     * uses, and any other step goes to the GameManager.
     */
    public void loadStep(int id) {
        switch (id) {
            case 1:
                if (!initialized) {
                    // The ghost's level must exist before clearSelection, which resets the ghost
                    // too.
                    initLevel();
                    if(opponent != null) {
                        ((MenuScreen) opponent).initLevel();
                    }

                    clearSelection();
                    // Set last, so paint keeps showing the loading screen until the reset is done.
                    initialized = true;
                }
                break;
            case 2:
                int [] spriteIds = {131384, 131383, 131105, 131099, 131122, 131103, 131110, 131096, 131178, 131188,
                        131197, 131185, 131173, 131198, 65625, 65624, 65626, 65628, 131256, 131303, 131314, 131309,
                        131356, 131272, 131323, 131339, 131340, 131305, 131368, 131333, 131395, 131397, 131392, 131394,
                        131307, 131292, 131329, 131294, 131284, 131255, 131370, 131330, 131344, 131259, 131287, 131281,
                        131398, 131396, 131400, 131393, 131181, 131200, 131160, 131445, 65744, 65739, 65591, 65689,
                        131184, 65706, -1, 131487, 65643, 131243, 65687, 131233, 65688, 65742};

                GameManager.getInstance().preload(spriteIds);
                GameManager.getInstance().reset();
                break;
            default:
                GameManager.getInstance().loadStep(id);
                break;
        }
    }

    public void setPlayerX(int x)
    {
        ball.setX(x);
    }

    public void setPlayerY(int y)
    {
        ball.setY(y);
    }

    /**
     * Returns 0..range inclusive, or 0 when range is negative: nextRandom(4) gives one of 0 to 4.
     */
    private int nextRandom(int range) {
        range++;

        if (range <= 0) return 0;

        return Math.abs(random.nextInt()) % range;

    }

    /**
     * Returns min up to max - 1. max must exceed min, because Random.nextInt throws for a bound of
     * 0 or less.
     */
    public int randomRange(int min, int max) {
        int range = max - min;

        return random.nextInt(range) + min;
    }



    /**
     * Sets a state and stamps currentTime, the start that getElapsed measures from.
     */
    private void setSpriteState(BallState spr, int state)
    {
        spr.setState(state);
        spr.setTime(currentTime);
    }
    /**
     * Time since the stamp, never negative, so a stamp in the future reads as 0.
     */
    private int getElapsed(BallState spr)
    {
        int diff = currentTime - spr.getTime();
        if (diff < 0) diff = 0;
        return diff;
    }

    /**
     * Offers soft key 53 on the title and 50 on the results, both at place 1. Every other state
     * gets key 9 at place 0, which update turns into a return of 1.
     */
    private void updateSoftKeys() {
        GameCanvas.clearSoftKeys();

        int softKey = 0x09;
        int place = 0x00;

        switch (gameState) {
            case 100:
                softKey = 0x35;
                place = 1;

                break;

            case 101:
                softKey = 0x32;
                place = 1;
                break;
        }

        GameCanvas.setSoftKey(softKey, place);
    }

    /**
     * Releases everything and clears initialized, so the next loadStep(1) rebuilds the level.
     */
    public void unload() {
        // The ghost is dropped as well; setup must run again to make a new one.
        initialized = false;
        random = null;
        ball = null;
        items = null;
        recorder = null;
        spriteCache = null;
        playerAnim = null;
        opponent = null;
        GameManager.getInstance().unload();
    }

    // The members below: setup from the host, state and clocks, keys, the run record, the ghost
    // opponent, and the loading screen and title card. gameMode and exitCode are BaseCanvas's
    // (setZoom and setup set them).

    /** The level: it seeds the item patterns and places the finish. */
    private int level;

    /** The run record: the CellState the host hands in (saved = this run, current = the rival). */
    private CellState profile;

    /** The ghost opponent of a main instance, and whether this instance is such an opponent. */
    private MenuScreen opponent;
    private boolean isRemote;

    /** Records this run's keys, or replays the rival's in an opponent (made in initLevel). */
    private Timer recorder;

    /** Set once loadStep(1) has built the level. */
    private boolean initialized;

    private Random random;

    private Object spriteCache;

    /** The state (99 reset, 100 title, 1 countdown, 2 play, 3 finish, 101 results) and its time. */
    private int gameState;
    private int stateTime;

    /** The step clock in ms. */
    private int currentTime;

    /** A soft-key id waiting for the next frame, -1 for none. */
    private int pendingKey = -1;

    /** Key bits (0x1 left, 0x2 right, 0x10 fire, 0x20 soft-key pulse) and the step's copy. */
    private int keyState;
    private int lastKeyState;

    /** Fire held and the soft-key pulse, decoded by updateInput. */
    private boolean firePressed;
    private boolean pulsePressed;

    /** Set when the soft keys must be redone after the frame. */
    private boolean softKeysDirty;

    private int screenWidth;
    private int screenHeight;

    /**
     * The size is kept locally for all layout.
     */
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * profile is the same CellState that the base class receives.
     */
    public void setCellState(CellState state) {
        super.setCellState(state);
        profile = state;
    }

    private CellState getProfile() {
        return profile;
    }

    /** Makes o this instance's ghost opponent: the same record, level, mode and view. */
    public void setOpponent(MenuScreen o) {
        opponent = o;
        setGhost(o);
        o.isRemote = true;
        o.level = level;
    }

    /** The state, which BaseCanvas.getState() reports. */
    public int getState() {
        return gameState;
    }

    /**
     * Every state change restarts stateTime, which is what state 3's 3000 ms wait counts from.
     */
    private void setGameState(int state) {
        gameState = state;
        stateTime = 0;
    }

    private int getGameState() {
        return gameState;
    }

    public int getStateTime() {
        return stateTime;
    }

    private void advanceTime(int dt) {
        stateTime += dt;
    }

    private void clearPendingKey() {
        pendingKey = -1;
    }

    /** A soft key's id waits for the next frame (BaseCanvas.handleKey passes it on). */
    protected void softKeyPressed(int id) {
        pendingKey = id;
    }

    /** A held key's bit (BaseCanvas.handleKey passes it on). */
    protected void keyChanged(int bit, boolean down) {
        // A held key's bit stays set until release, unlike the pulse bit, which update clears
        // after one frame.
        if (down) {
            keyState |= bit;
        } else {
            keyState &= ~bit;
        }
    }

    /**
     * Called after syncState, so a ghost acts on the replayed keys.
     */
    private void updateInput() {
        firePressed = (keyState & 0x10) != 0;
        pulsePressed = (keyState & 0x20) != 0;
    }

    /** The pickup sound: no sound effect resource exists, so a pickup plays nothing. */
    private void playCollectEffect() {
    }

    /** The loading screen. */
    private void drawLoading(Graphics g) {
        if (font != null) {
            font.drawString(g, GameCanvas.getText(53), screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    /** Sets up the title card's text; it is wrapped, in the card's font, on the next paint. */
    private void setupText(Font2 f, int textId) {
        cardLines = null;
    }

    /** Back from the pause menu, whose soft keys replaced this screen's: offer them again. */
    public void resume() {
        softKeysDirty = true;
    }
}
