/*
 * Runs a maze-ball level: a ball drifts over a tile map, bounces off wall and diagonal tiles,
 * collects pickups and finishes once it rises above the finish row. The host calls setup,
 * setCellState and setZoom, then loadStep stages, then update(dms) each frame, which runs fixed 33
 * ms steps through updateFrame, and paintView. updateFrame moves the state from title (100) to
 * countdown (2), play (3), finish (4) and results (101). A main instance records its keys into the
 * board's saved list and owns a partner instance that replays the current list and is painted as a
 * ghost in the same camera. Positions and velocities are MathUtil fixed point, and the camera is
 * the view centre in map pixels.
 */
import javax.microedition.lcdui.Graphics;

public class MazeScreen extends BaseCanvas implements GameView
{
	private Font2 titleFont;

	
	/**
	 * Set by enter and cleared in update once sprite 65744 reports finished; paintView times that
	 * animation as cycle minus bannerOffset.
	 */
	private boolean showingBanner;
	private int bannerOffset;
	/**
	 * Step clock value when the ball crossed the finish row; the results drawing gets cycle -
	 * finishTime as its elapsed time.
	 */
	private int finishTime;
	
	/**
	 * Which one is drawn depends on boostTimer: active while a boost runs, idle otherwise.
	 * loadStep(2) loads them, or paintGhost does on its first paint.
	 */
	private Sprite ballSpriteActive;
	private Sprite ballSpriteIdle;
	
	/**
	 * All fixed point and all created by initBall. smoothPos trails the ball and drives the
	 * camera, targetPos and smoothStep are scratch for updateSmoothPos, and probe is scratch for
	 * the look-ahead in updatePhysics.
	 */
	Vector2 ballPos;
	Vector2 ballVel;
	Vector2 smoothPos;
	Vector2 targetPos;
	Vector2 smoothStep;
	Vector2 probe;
	
	/**
	 * Tile row and column where initBall places the ball. Once the ball's y is above the top of
	 * finishRow, the run ends.
	 */
	int startRow;
	int startColumn;
	int finishRow;
	/**
	 * Fraction of velocity lost per second, fixed point. updatePhysics resets it to 0.9 every step
	 * and raises it to 2.5 only while the look-ahead lands on tile 131296.
	 */
	int friction;
	
	private int mapId;

	/**
	 * Pixel size of one map tile, read from sprite 65695 in loadLevel; every tile-to-pixel
	 * conversion here uses it.
	 */
	private int tileWidth;
	private int tileHeight;
	/**
	 * Milliseconds left of the current boost, counted down by 33 per step. While it is positive
	 * the aim stops spinning and bounces reorient the aim.
	 */
	private int boostTimer;
	/**
	 * Direction of the aim spin. Each boost flips it, and so does each side or diagonal bounce
	 * during a boost.
	 */
	private boolean clockwise;
	/**
	 * Aim angle on a 0..65536 turn. It drives the ball sprite frame and the direction of the next
	 * boost.
	 */
	private int spinAngle;
	private boolean ballLaunched;
	/**
	 * Milliseconds spent in play state 3; drawn as the run time and saved as the result.
	 */
	private int runTime;
	
	/**
	 * One entry per item in the map's item layer. State 0 waits to be hit, 1 plays the collect
	 * animation, and 2 is hidden for good.
	 */
	private BallState[] pickups;
	private int collectedCount;
	
	/**
	 * Hit box of the pickup sprite's first frame, shared by every pickup. In loadLevel the last
	 * item's sprite sets it.
	 */
	private int pickupOffsetX;
	private int pickupOffsetY;
	private int pickupWidth;
	private int pickupHeight;
	
	private int gridWidth;
	
	/**
	 * Always 0 and 1; used only as indexes into frameTable.
	 */
	private final int firstIndex;
	private final int secondIndex;
	
	/**
	 * Ball sprite ids, indexed [owner][active][preset]. Owner 0 is the main instance (preset from
	 * the saved value 2), owner 1 is the partner (preset from the current value 2), and active 1
	 * is the boosting sprite.
	 */
	public int[][][] frameTable = new int[][][]
		{
			{	
				{131249,131345,131258,131286},/*0*/
				{131250,131279,131357,131310}
			},
			{
				{131266,131335,131371,131263},/*1*/
				{131280,131277,131257,131369}
			}
		};
	
	/**
	 * Only titleFont is kept. setup builds partners with all nulls, which is why drawBackground
	 * checks the font. levelStarted starts false, so paintView shows the loading screen until
	 * loadStep(1).
	 */
	public MazeScreen(Font2 textFont, Font2 menuFont, Font2 titleFont)
	{
		firstIndex=0;
		secondIndex=1;
		
		this.titleFont=titleFont;
		levelStarted=false;
	}
	
	private void drawBall(Graphics g)
	{
		// The partner's ball is drawn first, beneath the local one, after its camera is set to
		// ours. This happens only while board.getCurValue1() is not -1.
		if (!isPartner && partner != null && board.getCurValue1() != -1)
		{
			partner.setCamera(camX, camY);
			partner.paintGhost(g);
		}
		
		// spinAngle >> 8 gives 0..256 and >> 4 gives one of 16 directions; adding 8 turns it half
		// a turn and the checks wrap it into 0..15. Example: 40960 gives 160, then 10, then 18,
		// then frame 2.
		int angle=spinAngle >> 8;
		int frameIndex=angle>>4;
		
		frameIndex+=8;
		if (frameIndex>15)
			frameIndex-=16;
		if (frameIndex<0)
			frameIndex+=16;
		
		// The camera point sits at screen centre, so a map point p is drawn at centre + (p - cam).
		int sx=width>>1;
		int sy=height>>1;
		
		int ballX = sx + (MathUtil.toInt(ballPos.x) - camX);
		int ballY = sy + (MathUtil.toInt(ballPos.y) - camY);
		
		if (boostTimer > 0)
		{
			if (ballSpriteActive.getFrameCount()>0)
			{
				ballSpriteActive.setFrame(frameIndex);
				ballSpriteActive.paint(g, ballX, ballY);
			}
		}	
		else
		{
			if (ballSpriteIdle.getFrameCount()>0)
			{
				ballSpriteIdle.setFrame(frameIndex);
				ballSpriteIdle.paint(g, ballX, ballY);
			}
		}
	}
	
	private void drawTiles(Graphics g, Tile[] tiles, int cols, int rows)
	{		
		// The column loop finds the first column whose right edge reaches the screen (pos >=
		// -tileWidth) and the first column that starts at or past the right edge. Example: width
		// 240, tile 32, camX 400 gives pos = col*32 - 280, so left is 8 (pos -24), right is 17
		// (pos 264), and columns 8..16 are drawn. Rows work the same way.
		int left = -1;
		int right = -1;
		int top = -1;
		int bottom = -1;
		int pos;
		int W = width >> 1;
		int H = height >> 1;
		
		for (int col = 0; col < cols; col++)
		{
			pos = col * tileWidth - camX + W;
			if (left < 0 && pos >= -tileWidth)
				left = col;
			if (right < 0 && pos >= width)
			{
				right = col;
				break;
			}
		}
		if (right == -1)
			right = cols;

		for (int row = 0; row < rows; row++)
		{
			pos = row * tileHeight - camY + H;
			if (top < 0 && pos >= -tileHeight)
				top = row;
			if (bottom < 0 && pos >= height)
			{
				bottom = row;
				break;
			}
		}
		if (bottom == -1)
			bottom = rows;

		top = Math.max(0, top);
		// Adds one extra row below the last found one, capped at rows; columns get no such margin.
		bottom = Math.min(bottom + 1, rows);
		left = Math.max(0, left);
		right = Math.min(right, cols);

		int px, py = top * tileHeight - camY + H;
		for (int y = top; y < bottom; y++)
		{
			px = left * tileWidth - camX + W;
			// Tiles are stored row-major, so each row starts reading at y * cols + left and moves
			// one tile per column.
			for (int xIdx = left, eIdx = (y * cols) + left; xIdx < right; xIdx++)
			{
				drawSprite(g, tiles[eIdx++].getId(), px, py, cycle);
				px += tileWidth;
			}
			py += tileHeight;
		}
	}
	private int pickupAge(BallState state)
	{
		// Clamped at 0 because updateFrame resets cycle to 0 when the countdown starts, so pickup
		// times stamped during loading can be ahead of it.
		int delta = cycle - state.getTime();
		if(delta<0)
			delta=0;
		return delta;
	}
	private void drawPickups(Graphics g)
	{
		if (pickups == null)
			return;

		for (int i = 0; i < pickups.length; i++)
		{
			// Pickups in state 2 have finished their collect animation and are never drawn again.
			if (pickups[i].getState() == 2)
				continue;

			int x = pickups[i].getX() - camX + (width >> 1);
			int y = pickups[i].getY() - camY + (height >> 1);
			// Pickup x and y are centres; half the frame size is subtracted to get the top-left
			// corner.
			x = x - (pickupWidth >> 1);
			y = y - (pickupHeight >> 1);
			drawSprite(g, pickups[i].getSpriteId(), x, y, pickupAge(pickups[i]));
		}
	}
	private void drawMessage(Graphics g)
	{
		drawTitleCard(g,originX,originY,width,height,cycle,GameCanvas.getText(125),GameCanvas.getText(132),131190,131449,titleFont);
	}
	public void paintView(Graphics g)
	{
		// The title state paints only the title card, with no map.
		if(screenState==100)
		{
			drawMessage(g);	
			return;
		}
		
		g.setColor(0xDBEBF9);
		g.fillRect(originX, originY, width, height);
		if (!levelStarted)
		{
			drawBackground(g);
			return;
		}
		if (scene == null)
			return;

		LayerEntry[] layers = scene.getLayers();

		LayerEntry layer;
		TileLayer tileLayer;
		// Layers are walked from last to first, and only type 9 tile layers are drawn. The
		// pickups, the ball and the overlays follow, in that order.
		for (int i = (layers.length - 1); i >= 0; i--)
		{
			layer = layers[i];

			switch(layer.getType())
			{
				case 9:
					{
					tileLayer = layer.getTileLayer();
					drawTiles(g, tileLayer.getTiles(), tileLayer.getColumns(), tileLayer.getRows());
					}
				break;
			}
		}

		drawPickups(g);
		drawBall(g);
		
		Sprite sprite = loadSprite(131242);
		
		// The strip at row finishRow repeats across the width plus half a frame, so the right edge
		// stays covered.
		for (int x = 0; x <= width + (sprite.getWidth() >> 1); x += sprite.getWidth())
		{
			sprite.setTime(cycle);
			sprite.paint(g, x, ((finishRow) * tileHeight) - camY + (height >> 1));
		}

		// The offset maps particle coordinates, which are in map pixels, onto the screen the same
		// way the tiles are mapped.
		ViewHelper.paint(g, 0, -1, -camX + (width >> 1), -camY + (height >> 1));
		
		sprite = loadSprite(65742);

		// A strip of sprite 65742 is tiled along the top edge, in frames from x 0 until past the
		// width.
		for (int x = 0; x < width; x += sprite.getWidth())
		{
			sprite.drawAt(x, 0);
		}

		if (showingBanner)
		{
			sprite = GameManager.getInstance().getSprite(65744, false);
			// The banner hangs from the bottom edge, with the text placed from its first frame's y
			// and height.
			sprite.setTime(cycle - bannerOffset);
			titleFont.drawString(g, GameCanvas.getText(36), (width >> 1), height + sprite.getFrame(0).getY() + sprite.getFrame(0).getHeight() + sprite.getHeight() - 50
					, Graphics.BASELINE | Graphics.HCENTER);
			sprite.drawAt((width >> 1), height);
		}

		// In countdown state 2, the countdown sprite plays at screen centre; updateFrame waits for
		// it to finish.
		if (screenState == 2)
		{
			sprite = GameManager.getInstance().getSprite(65739, false);
			sprite.setTime(cycle);
			sprite.drawAt((width >> 1), (height >> 1));
		}
		Camera2.drawTime(g, runTime);
		
		switch (screenState)
		{
			case 101: 
				{
					switch (playMode)
					{
						case 1:
							// Mode 1 shows the saved value 1 plus 100 per pickup, paired with the
							// rival's current values.
							Camera2.drawScoreResult(g, titleFont, board.getSavedValue1() + collectedCount * 100, board.getCurValue1(), board.getSavedValue2(), board.getCurValue2(), cycle - finishTime, true, true);
							break;
	
						default:
							// Any mode other than 1 draws the versus result and passes
							// board.getCurValue1() != -1 as its flag, the same test that enables
							// the ghost.
							Camera2.drawScoreVersusResult(g, titleFont, board.getSavedValue1(), board.getCurValue1(), board.getSavedValue2(), board.getCurValue2(), board.getCurValue1(), board.getCurValue4(), cycle - finishTime, board.getCurValue1() != -1, false);
							break;
					}
				}
			break;
		}
		// The pickup count is drawn in every state except results.
		if (screenState != 101)
			Camera2.drawScore(g, collectedCount);
	}
	
	public void paintGhost(Graphics g)
	{
		// Same frame choice as drawBall: 16 directions, offset half a turn. Example: spinAngle 0
		// gives frame 8.
		int angle=spinAngle >> 8;
		int frameIndex=angle>>4;
		
		frameIndex+=8;
		if (frameIndex>15)
			frameIndex-=16;
		if (frameIndex<0)
			frameIndex+=16;
		
		int sx=width>>1;
		int sy=height>>1;
		
		int ballX = sx + (MathUtil.toInt(ballPos.x) - camX);
		int ballY = sy + (MathUtil.toInt(ballPos.y) - camY);
		
		if (boostTimer > 0)
		{
			// Until the partner sprites exist, a 20x20 square is painted (red when boosting, black
			// when idle) and both sprites are loaded from owner row 1 with the preset from the
			// current value 2. The sprite is drawn from the next paint on.
			if (ballSpriteActive==null)
			{
				g.setColor(0xff0000);
				g.fillRect(ballX-10, ballY-10,20,20);
				
				int playerPresetIndex=getPlayerState().getCurValue2();
				ballSpriteActive=loadSprite(frameTable[secondIndex][secondIndex][playerPresetIndex]);
				ballSpriteIdle=loadSprite(frameTable[secondIndex][firstIndex][playerPresetIndex]);
			}
			else
				if (ballSpriteActive.getFrameCount()>0)
				{
					ballSpriteActive.setFrame(frameIndex);
					ballSpriteActive.paint(g, ballX, ballY);
				}
		}	
		else if (ballSpriteIdle==null)
		{
			g.setColor(0x000000);
			g.fillRect(ballX-10, ballY-10,20,20);
			int playerPresetIndex=getPlayerState().getCurValue2();
			ballSpriteActive=loadSprite(frameTable[secondIndex][secondIndex][playerPresetIndex]);
			ballSpriteIdle=loadSprite(frameTable[secondIndex][firstIndex][playerPresetIndex]);
		}
		else
			if (ballSpriteIdle.getFrameCount()>0)
			{
				ballSpriteIdle.setFrame(frameIndex);
				ballSpriteIdle.paint(g, ballX, ballY);
			}
	}
	
	public void setPlayerX(int speed) 
	{
	}
	
	public void setPlayerY(int mode) 
	{
	}
	
	public void setup(int level, int exit)
	{
		// levelId and exitScreen must be stored before setPartner, which copies them into the new
		// partner.
		super.setup(level,exit);
		levelId=level;
		exitScreen=exit;
		// Unless this is a partner, every call builds a fresh partner screen.
		ViewHelper.init(MathUtil.particleScale, 12);
		if(!isPartner)
			setPartner(new MazeScreen(null,null,null));
	}
	
	private void resetLevel()
	{
		// Clears the title card text, the pickups and the banner frame, loads the map, places the
		// ball and returns to the title state. Clearing pickups first means a map with no item
		// layer has none.
		setupMessage(titleFont, 132);
		collectedCount = 0;
		pickups=null;
		// Rewinds the shared banner sprite so its animation plays from the start for the new
		// level.
		GameManager.getInstance().getSprite(65744,false).setFrame(0);
		// Must come before initBall, which places the ball using tileWidth, startColumn and
		// startRow, all set by loadLevel.
		loadLevel(levelId);
		initBall();
		runTime=0;
		changeState(100);
	}

	// maps a level index to its map id
	private int selectMap(int level)
	{
		// Level indexes 0 to 4 map to fixed map ids; any other value is used as the map id as it
		// is.
		mapId = level;
		
		if (mapId==0)
			mapId = 983101;
		else if (mapId==1)
			mapId = 1048578;
		else if (mapId==2)
			mapId = 983156;
		else if (mapId==3)
			mapId = 983159;
		else if (mapId==4)
			mapId = 983162;
		return mapId;
	}
	
	private void loadLevel(int id)
	{
		// Tile size comes from sprite 65695, not from the map, so every map must use tiles of that
		// size.
		tileWidth = GameManager.getInstance().getSprite(65695).getWidth();
		tileHeight = GameManager.getInstance().getSprite(65695).getHeight();
		gridWidth = GameManager.getInstance().getSprite(65695).getWidth();
		
		loadMap(selectMap(id));
		
		LayerEntry[] layers = scene.getLayers();
		LayerEntry layerEntry;

		for (int i = 0; i < layers.length; i++)
		{
			layerEntry = layers[i];

			switch (layerEntry.getType())
			{
				case 9:
					{
						TileLayer tiledLayer = layerEntry.getTileLayer();

						Tile[] tiles = tiledLayer.getTiles();

						// Stored in fixed point; clampCamera turns them back to ints to get the
						// map's pixel size.
						layerColumns = MathUtil.toFixed(tiledLayer.getColumns());
						layerRows = MathUtil.toFixed(tiledLayer.getRows());

						// finishRow and startRow become the first and last rows that hold tile 65703.
						// The lowest such row is then scanned for its leftmost and rightmost 65703
						// column. With no such tile, finishRow stays 999 and startRow stays 0.
						startRow = 0;
						finishRow = 999;

						int start = 1000;
						int end = 0;

						int columns = tiledLayer.getColumns();

						for (int t = 0; t < tiles.length; t++)
							if (tiles[t].getId() == 65703)
							{
								if (finishRow > t / columns)
									finishRow = t / columns;
								if (startRow < t / columns)
									startRow = t / columns;
							}

						// Only the row held in startRow is scanned, offset by startRow * columns
						// into the row-major array.
						for (int t = startRow * columns; t < startRow * columns + columns; t++)
							if (tiles[t].getId() == 65703)
							{
								if (t-startRow*columns < start)
									start = t-startRow*columns;
								if (t-startRow*columns > end)
									end = t-startRow*columns;
							}
		
						// Example: 65703 tiles in columns 4 to 9 give 4 + 5/2 + 1 = 7, and
						// initBall starts the ball in that column on row startRow.
						startColumn = start + ((end - start) / 2) + 1;
					}
					break;

				case 10:
					{
						ItemList itemList = layerEntry.getItemList();
		
						int count = itemList.getItems().length;
						// Sized to the item count; each entry is a BallState holding position,
						// sprite id, state and time.
						pickups = new BallState[count];
		
						// Standalone mode 1 uses pickup sprite 131487; every other mode uses
						// 65591.
						int frameId=(playMode==1) ? 131487 : 65591 ;
						
						for (int i1 = 0; i1 < count; i1++)
						{
							// Each item loads its sprite and reads frame 0 after setTime(0) and
							// update(), which refreshes the shared hit box.
							Sprite item = loadSprite(frameId);
							item.setTime(0);
							item.update();
							pickupOffsetX = item.getFrame(0).getX();
							pickupOffsetY = item.getFrame(0).getY();
							pickupWidth = item.getFrame(0).getWidth();
							pickupHeight = item.getFrame(0).getHeight();

							Handler handler = itemList.getItems()[i1].getHandler();
		
							pickups[i1] = new BallState();
							pickups[i1].setSpriteId(frameId);

							setPickupState(pickups[i1], 0);
							pickups[i1].setTime(pickups[i1].getTime());
		
							// Item coordinates are in units of 1/50 tile, and y is shifted up 40
							// units first. Example: coords (100, 140) with 32-pixel tiles give x
							// 64 and y 100 * 32 / 50 = 64.
							pickups[i1].setX(handler.getCoords()[0] * tileWidth / 50);
							pickups[i1].setY((handler.getCoords()[1] - 40) * tileHeight / 50);
						}
					}
				break;
			}
		}
	}
	private void initBall()
	{
		// The ball starts at the top-left corner of the start tile, in pixels, at rest. smoothPos
		// and targetPos start on it.
		ballPos = new Vector2(MathUtil.toFixed(tileWidth* startColumn), MathUtil.toFixed(tileHeight * startRow));
		ballVel = new Vector2(MathUtil.toFixed(0), MathUtil.toFixed(0));
		smoothPos = new Vector2(ballPos);
		targetPos = new Vector2(ballPos);
		smoothStep = new Vector2(MathUtil.toFixed(0), MathUtil.toFixed(0));
		probe = new Vector2(MathUtil.toFixed(0), MathUtil.toFixed(0));
		// Snaps the camera to the ball so the view does not pan over from its old position after a
		// restart.
		setCamera(MathUtil.toInt(smoothPos.x), MathUtil.toInt(smoothPos.y));
		friction = MathUtil.ratio(900, 1000);
		ballLaunched = false;
		spinAngle = 0;
	}
	/**
	 * Stamps the current cycle so that pickupAge measures time since this state change.
	 */
	private void setPickupState(BallState state, int value)
	{
		state.setState(value);
		state.setTime(cycle);
	}
	private void collectPickups(int dms)
	{
		int ms = MathUtil.ratio(dms, 1000);

		if (pickups == null)
			return;

		int x, y;
		BallState st;
		for (int i = 0; i < pickups.length; i++)
		{
			st = pickups[i];

			// The pickup box (position plus frame offset) is tested against the active ball sprite
			// at the ball position, whether or not a boost is running.
			x = st.getX() + pickupOffsetX;
			y = st.getY() + pickupOffsetY;

			if (st.getState() == 0 && Collision.hitsSprite(x, y, pickupWidth, pickupHeight, 
					ballSpriteActive, MathUtil.toInt(ballPos.x), MathUtil.toInt(ballPos.y)))
			{
				// Switches the sprite to the collect animation and stamps the time; the count
				// rises once, since state 0 is left at once.
				st.setSpriteId(65706);
				setPickupState(st, 1);
				collectedCount++;
				playEffect();
				if(!isPartner)
				{
					// Only the main instance spawns particles. They start from the pickup's box,
					// with a speed range of ballVel.length() >> 5 and the ball's velocity.
					int id=ViewHelper.spawn(4,MathUtil.toFixed(x),MathUtil.toFixed(y),MathUtil.toFixed(tileWidth),MathUtil.toFixed(tileHeight));
					ViewHelper.setSpeedRange(4,0, ballVel.length() >> 5);
					ViewHelper.setVelocity(id,MathUtil.toInt(ballVel.x),MathUtil.toInt(ballVel.y),100);
				}
			} 
			else if (st.getState() == 1)
			{
				// The collect animation is aged by time since collection. Once its last frame is
				// reached, the pickup moves to state 2 and stops being drawn.
				Sprite sprite=loadSprite(65706);
				sprite.setTime(pickupAge(st));
				if(sprite.getFrame()==sprite.getFrameCount()-1)
					st.setState(2);
			}
		} 
	}

	public int getLoadStatus()
	{
		// Returns 100 until the level is built, then 0.
		if(!levelStarted)
			return 100;
		return 0;
	}

	public void loadStep(int i)
	{
		switch (i)
		{
			// Stage 1 builds the level for this instance and the partner, then enters. The
			// levelStarted guard makes repeat calls do nothing.
			case 1:
				if (!levelStarted)
				{
					resetLevel();
					if (partner != null)
						partner.resetLevel();
					enter();
					levelStarted = true;
				}
				break;
			
			case 2:
				
				// Stage 2 picks the ball sprites (partner: owner row 1 with the current value 2
				// preset; main: row 0 with the saved value 2 preset), preloads the listed sprites,
				// then resets the GameManager.
				if(isPartner)
				{
					int playerPresetIndex=getPlayerState().getCurValue2();
					ballSpriteActive=loadSprite(frameTable[secondIndex][secondIndex][playerPresetIndex]);
					ballSpriteIdle=loadSprite(frameTable[secondIndex][firstIndex][playerPresetIndex]);
				}
				else
				{					
					int playerPresetIndex=getPlayerState().getSavedValue2();
					ballSpriteActive=loadSprite(frameTable[firstIndex][secondIndex][playerPresetIndex]);
					ballSpriteIdle=loadSprite(frameTable[firstIndex][firstIndex][playerPresetIndex]);
				}
				
				GameManager.getInstance().preload(new int[] {
131384,131383,131105,131099,131122,
131103,131110,131096,131178,131188,
131197,131185,131173,131198,65625,
65624,65626,65628,
131249,131345,131258,131286,
131250,131279,131357,131310,
131266,131335,131371,131263,
131280,131277,131257,131369,
131181,131200,131190,131449,131242,65742,65744,65739,65695,131487,65591,
65706,65702,65690,65691,65696,
65697,65692,65693,65701,-1,
-1,-1,-1,65703,
65698,65699,65700,65694,
131296,-1,-1,-1,-1,
131427,131426,
65748,65740,65738,-1,
131479,131184});
GameManager.getInstance().reset();
						break;
			// Any other stage is passed on to GameManager.loadStep.
			default :
				GameManager.getInstance().loadStep(i);
			break;
		}

	}
	private int currentAngle()
	{
		// MathUtil2.angle is compared elsewhere against eighths of a turn, so here it is scaled by
		// 256 and shifted by 8 onto the 0..65536 scale of spinAngle. y is negated because screen y
		// grows downward.
		return MathUtil.toInt(MathUtil.mul(MathUtil2.angle(ballVel.x, -ballVel.y, true, false), MathUtil.toFixed(256))) << 8;
	}
	private void bounceOff(int nx, int ny)
	{
		// Reflects the velocity about a unit normal: v - 2(v·n)n. Example: v = (10, 0) and n =
		// (0.7071, 0.7071) give dot 7.071, a subtraction of (10, 10) and a new v of (0, -10).
		int dot = MathUtil.mul(ballVel.x, nx) + MathUtil.mul(ballVel.y, ny);
		int reflectX = MathUtil.mul(nx, dot) << 1;
		int reflectY = MathUtil.mul(ny, dot) << 1;
		ballVel.x -= reflectX;
		ballVel.y -= reflectY;

	}
//0.707 =  7071, 10000
	private boolean hitsSurface(int x, int y, int id)
	{
		// x and y are the probe point inside the tile, in pixels. A point of (0, 0) never hits.
		// Solid ids hit anywhere, while the four diagonal ids hit only on one side of a diagonal.
		if(x == 0 && y == 0) return false;
		
		switch(id)
		{
			case 65690:
				return (true);
			case 65696:
				return (true);
			case 65691:
				return (true);
			case 65697:
				return (true);
			case 65693:
				return (true);		
			case 65692:
				return (true);		
			case 65701:
				return (true);		
			case 131427:
				return (true);	
			
			// The diagonals split the tile by x + y = tileWidth or by y = x. Example: with
			// 32-pixel tiles, point (10, 5) hits 65699 (15 < 32) and 65694 (5 < 10) but not 65698
			// or 65700.
			case 65699:
				if (x + y < tileWidth)
					return true;
				else
					return false;
				
			case 65698:
				if ((tileWidth-x) + y > tileWidth)
					return true;
				else
					return false;	
				
			case 65694:
				if ((tileWidth-x) + y < tileWidth)
					return true;
				else
					return false;

			case 65700:
				if (x + y > tileWidth)
					return true;
				else
					return false;		
		}
		return false;
	}
	public void updatePhysics(int dms)
	{
		if (scene==null)
			return;
		
		// Reset every step, so the slow tile only affects steps whose look-ahead lands on it.
		friction=MathUtil.ratio(900,1000);
        
		LayerEntry[] layers = scene.getLayers();
		LayerEntry layer;

		for (int i = (layers.length - 1); i >= 0; i--)
		{
			layer = layers[i];
			switch(layer.getType())
			{
			case 9:
				{
				TileLayer tiledLayer = layer.getTileLayer();
				
				Tile[] tiles = tiledLayer.getTiles();
				int columns = tiledLayer.getColumns();
				int rows = tiledLayer.getRows();
				
				// The look-ahead point is 25 pixels ahead of the ball along its velocity; its tile
				// decides which bounce rule applies.
				probe.set(ballVel);
				probe.normalize();
				probe.scale(MathUtil.toFixed(25));
		
				int nextTileX = MathUtil.toInt(ballPos.x + probe.x) / tileWidth;
				int nextTileY = MathUtil.toInt(ballPos.y + probe.y) / tileHeight;
		
				// If the look-ahead leaves the map, the whole method returns, so this step has no
				// movement, no finish check and no camera update.
				if (!(nextTileY < 0 || nextTileX < 0 || nextTileX >= columns || nextTileY >= rows))
				{
					Tile tile = tiles[nextTileY * columns + nextTileX];
					
					// Turns the probe into a position relative to the tile's top-left corner, the
					// form hitsSurface expects.
					probe.add(ballPos);
					probe.minus(MathUtil.toFixed(nextTileX * tileWidth), MathUtil.toFixed(nextTileY * tileHeight));
					
					if (tile != null)
					{
						int value = tile.getId();
						if (value == 65690 /* west */)
						{
							if (ballVel.x < 0 && hitsSurface(MathUtil.toInt(probe.x),MathUtil.toInt(probe.y),value))
							{
								ballVel.x = -ballVel.x;
								if (boostTimer>0)
								{
									spinAngle = currentAngle();
									clockwise=!clockwise;
								}
							}
						}
						else if (value == 65699 || value==65696)
						{
							// Angles are fractions of a turn, counterclockwise with up positive.
							// This diagonal is ignored for headings between 1/8 and 5/8 of a turn
							// (45 to 225 degrees). The continue moves on to the next layer.
							int angle = MathUtil2.angle(ballVel.x, -ballVel.y, true, false);

							if (angle > MathUtil.ratio(1, 8) && angle < MathUtil.ratio(5, 8))
								continue;
							
							if (hitsSurface(MathUtil.toInt(probe.x),MathUtil.toInt(probe.y),value))
							{
								// Each diagonal reflects about a normal of ±0.7071 on both axes;
								// the other three cases below differ only in signs and in their
								// angle windows.
								bounceOff(MathUtil.ratio(7071, 10000), MathUtil.ratio(7071, 10000));
								if (boostTimer>0)
								{
									spinAngle = currentAngle();
									clockwise=!clockwise;
								}
							}
						}
						else if (value == 65698 || value==65691)
						{
							int angle = MathUtil2.angle(ballVel.x, -ballVel.y, true, false);

							if (angle > MathUtil.ratio(3, 8) && angle < MathUtil.ratio(7, 8)
									&& hitsSurface(MathUtil.toInt(probe.x),MathUtil.toInt(probe.y),value))
							{
								bounceOff(MathUtil.ratio(7071, 10000), MathUtil.ratio(-7071, 10000));
								if (boostTimer>0)
								{
									spinAngle = currentAngle();
									clockwise=!clockwise;
								}
							}
						}
						else if (value == 65697 /* east */)
						{
							if (ballVel.x > 0 && hitsSurface(MathUtil.toInt(probe.x),MathUtil.toInt(probe.y),value))
							{
								ballVel.x = -ballVel.x;
								if (boostTimer>0)
								{
									spinAngle = currentAngle();
									clockwise=!clockwise;
								}
							}
						}
						else if (value == 65694 || value==65693)
						{
							int angle = MathUtil2.angle(ballVel.x, -ballVel.y, true, false);

							if (angle > MathUtil.ratio(3, 8) && angle < MathUtil.ratio(7, 8))
								continue;

							if (hitsSurface(MathUtil.toInt(probe.x),MathUtil.toInt(probe.y),value))
							{
								bounceOff(MathUtil.ratio(-7071, 10000), MathUtil.ratio(7071, 10000));
								if (boostTimer>0)
								{
									spinAngle = currentAngle();
									clockwise=!clockwise;
								}
							}
						}
						else if (value == 65700 || value==65692)
						{
							int angle = MathUtil2.angle(ballVel.x, -ballVel.y, true, false);
							if (angle > MathUtil.ratio(1, 8) && angle < MathUtil.ratio(5, 8)
									&& hitsSurface(MathUtil.toInt(probe.x),MathUtil.toInt(probe.y),value))
							{
								bounceOff(MathUtil.ratio(-7071, 10000), MathUtil.ratio(-7071, 10000));
								if (boostTimer>0)
								{
									spinAngle = currentAngle();
									clockwise=!clockwise;
								}
							}
						}
						else if (value == 65701)
						{
							// Top and bottom walls only reflect when the ball moves into them.
							// They always realign the aim to the new heading and never flip the
							// spin direction.
							if (ballVel.y < 0 && hitsSurface(MathUtil.toInt(probe.x),MathUtil.toInt(probe.y),value))
							{
								ballVel.y = -ballVel.y;
								spinAngle = currentAngle();
							}
						}
						else if (value == 131427)
						{
							if (ballVel.y > 0 && hitsSurface(MathUtil.toInt(probe.x),MathUtil.toInt(probe.y),value))
							{
								ballVel.y = -ballVel.y;
								spinAngle = currentAngle();
							}
						}
						else if (value == 131296)
						{
							friction=MathUtil.ratio(2500,1000);
						}
					}
				}
				else
					return;
				}
			break;
		}
		}
		
		if (ballVel.x != 0 || ballVel.y != 0)
		{
			// Euler step in fixed point: position += velocity * dms / 1000. Example: friction 0.9
			// and dms 33 give a decay near 0.0297, so each step removes about 3% of the velocity.
			ballPos.x = ballPos.x + MathUtil.div(MathUtil.mul(ballVel.x,dms),1000);
			ballPos.y = ballPos.y + MathUtil.div(MathUtil.mul(ballVel.y,dms),1000);
			
			int decay=MathUtil.div(MathUtil.mul(friction,dms),1000);
			
			ballVel.x -= MathUtil.mul(ballVel.x,decay);
			ballVel.y -= MathUtil.mul(ballVel.y,decay);

			// When both axes fall under 1 pixel per second, the ball is stopped outright, so it
			// does not creep forever.
			if (ballVel.x < MathUtil.toFixed(1) && ballVel.x > MathUtil.toFixed(-1) 
					&& ballVel.y < MathUtil.toFixed(1) && ballVel.y > MathUtil.toFixed(-1))
			{
				ballVel.x=0;
				ballVel.y=0;
			}
		}
		
		// Runs on every step while the ball is above the finish row and results are not showing.
		// The state 3 guard stores runTime only on the first such step, and the pickup count is
		// rewritten each time.
		if (ballPos.y < MathUtil.toFixed(finishRow* tileHeight) && screenState!=101)
		{					
			finishTime=cycle;
			
			if (!isPartner)
			{
				if (screenState==3)
					board.setSavedValue1(runTime);
			}
			
			board.setSavedValue4(collectedCount);
			
			if (screenState!=4 && !isPartner)
				changeState(4);
		}
		
		if (!isPartner)
		{	
			// The camera follows the smoothed position, not the ball, and is clamped to the map.
			// The partner gets the same camera so the ghost is drawn in this view.
			setCamera(MathUtil.toInt(smoothPos.x),MathUtil.toInt(smoothPos.y));
			clampCamera(dms);
			
			if (partner!=null)
				partner.setCamera(camX, camY);
		}
	}
	private void syncInput()
	{
		// In states 3 and 99, input is shared: in a partner, keys come from the recorder; otherwise,
		// with a partner present, local keys are sent.
		switch (screenState)
		{
			case 3:
			case 99:
				if (isPartner)
					pressed = recorder.nextInput();
				else
				{
					if (partner!=null)
						recorder.record(pressed);
				}
			break;
		}
	
		// All step logic reads keys; pressed can keep changing from key events between steps.
		keys = pressed;
	}
	private void applyBoost()
	{
		// A boost is refused while one is running, without a fire request, and in states 100, 4
		// and 101.
		if (!fireRequested || boostTimer > 0 ||
				screenState==100 ||
				screenState==4 ||
				screenState==101 
				)
			return;
		
		if (screenState!=3)
			changeState(3);
		
		// Integer pixels, so small tiles give little push. Example: tileHeight 32 gives 32 * 60 /
		// 1000 = 1.
		int power = (tileHeight * 60 / 1000);
		
		// 700 ms lasts 22 steps of 33 ms; after 21 steps 7 ms remain, and the 22nd step takes it
		// below zero.
		boostTimer = 700;
		clockwise=!clockwise; 
		ballVel.x += MathUtil.toFixed(Trig.cos(spinAngle) * power >> 8);
		ballVel.y += MathUtil.toFixed(-Trig.sin(spinAngle) * power >> 8);
		
		// Each axis is clamped separately to ±2000000 in fixed-point units, so a diagonal speed
		// can be larger than this.
		int maxVelocity = 2000000;

		ballVel.x = Math.max(ballVel.x, -maxVelocity);
		ballVel.x = Math.min(ballVel.x, maxVelocity);

		ballVel.y = Math.max(ballVel.y, -maxVelocity);
		ballVel.y = Math.min(ballVel.y, maxVelocity);
	}
	private void updateSmoothPos(int dms)
	{
		// At entry smoothStep holds the last step's move. The velocity is added, scaled by 1.25,
		// and added to the ball position to get a lead target. smoothStep then becomes (target -
		// smoothPos) * dms / 1000, so smoothPos closes 33/1000 of the gap per step.
		targetPos.set(ballPos);
		
		smoothStep.add(ballVel);
		// add inertia
		smoothStep.x += smoothStep.x >> 2;
		smoothStep.y += smoothStep.y >> 2;
		targetPos.add(smoothStep);
		smoothStep.set(targetPos);
		smoothStep.subtract(smoothPos);
		smoothStep.scale(MathUtil.toFixed(dms));
		smoothStep.divide(MathUtil.toFixed(1000));
		
		smoothPos.add(smoothStep);
	}
	public void startPlay()
	{
		changeState(3);
	}
	public int updateFrame()
	{
		// Each call is one fixed 33 ms step; cycle, runTime, stateTime and the boost timer all
		// advance by this amount.
		cycle+=33;
		
		syncInput();
	
		if(screenState==100)
		{
			// Fire or the soft-key pulse leaves the title. The clock restarts at 0 so the
			// countdown sprite plays from its start.
			if((keys&0x10)!=0||(keys&0x20)!=0)
			{
				cycle=0;
				bannerOffset=cycle;
				changeState(2);
				dirty=true;
			}
		}
		else if(screenState==2)
		{		
			Sprite sprite=GameManager.getInstance().getSprite(65739,false);
			if(Camera2.isFinished(sprite))
			{
				keys&=~0x10;
				// Moves to state 3, the only state in which runTime advances.
				startPlay();
				if (partner != null)
					partner.startPlay();	
			}
		}
		else
		{	
			if (screenState == 3)
			{		
				runTime+=33;
				if (!isPartner)
					ViewHelper.update(33);
			}
			
			// Order matters: smoothing uses the velocity from before this step's bounce. tick
			// decodes the keys before the pickups and the boost read them.
			updateSmoothPos(33);
			updatePhysics(33);
			
			tick();
			
			if (!isPartner)	
				collectPickups(33);
			
			applyBoost();
			
			if (boostTimer<=0)
			{
				// At 1730 per step, a full turn of 65536 takes about 38 steps, roughly 1.25 s. The
				// angle wraps to 0 or 65536 at the ends.
				if (clockwise)
				{
					spinAngle+=1730;
					if (spinAngle>65536)
						spinAngle=0;
				}
				else
				{
					spinAngle-=1730;
					if (spinAngle<0)
						spinAngle=65536;
				}
			}
			else
				boostTimer-=33;
			
			// Results appear after more than 1000 ms in finish state 4, and only on the main
			// instance.
			if (screenState == 4 && !isPartner && timeInState()>1000)
			{
				
				changeState(101);
				dirty=true;
				Camera2.submitScore(collectedCount,100);
			
				// In mode 1, the bonus of 100 per pickup is taken from the stored cell state
				// here. paintView adds collectedCount * 100 back, so the results screen shows the
				// value from before this subtraction.
				if (playMode==1 && !isPartner)
				{
					board.setSavedValue1(board.getSavedValue1()-collectedCount*100);
				}
			}
			
			// In results, fire or the soft-key pulse returns exitScreen to the host.
			if(screenState==101 && !isPartner)
			{
				if(fireRequested||exitRequested)
					return exitScreen;
			}
		}
		
		return -1;
	}
	public int update(int dms)
	{	
		int exit=-1;
		
		// The 0x20 pulse lasts a single frame: once a step has copied it into keys, it is cleared
		// from pressed.
		if ((keys & 0x20) != 0)
			pressed &= ~0x20;
			
		if (pendingKey != -1)		
		{
			int key=pendingKey;
			flushKeyEvents();
			// Soft key 23 restarts the ball, 9 returns 1 to the host at once, and 50 or 53 (the
			// results and title soft keys) become the 0x20 pulse.
			if(key==23)
			{
				initBall();
				dirty=true;
			}
			if (key==9)
				return 1;
	
			if (key==50)
			{
				pressed |= 0x20;
			}
			else if (key==53)
			{
				pressed |= 0x20;
			}	
		}
		
		if (Camera2.popup!=null)
			Camera2.popup.update(dms);
		
		beginFrame(dms);
		
		// Runs fixed 33 ms steps until elapsed time is used up. While board.getCurValue1() is not -1,
		// the partner takes one step per local step, so both stay in lockstep.
		while(hasPending())
		{
			exit=updateFrame();
			
			if(exit!=-1)
				break;		
			
			if (partner!=null && board.getCurValue1()!=-1 && !isPartner && screenState!=101)
				partner.updateFrame();
		}
		
		// The banner is hidden once its animation finishes, checked once per update after all
		// steps.
		if(Camera2.isFinished(GameManager.getInstance().getSprite(65744,false)))
			showingBanner=false;
		
		// The soft keys change at most once per update, after all steps, through the dirty flag.
		if(dirty)
		{
			updateSoftKeys();
			dirty=false;
		}
		
		return exit;
	}
	
	public void resize(int w, int h)
	{
		super.resize(w,h);

		if (Camera2.popup!=null)
			Camera2.popup.resize(w,h);	
	}
	public void enter()
	{
		// Saved value 1 is zeroed for the new run; the current value 1 is read before that.
		int t=board.getCurValue1();

		board.setSavedValue1(0);	
		
		// A current value of 0 is never written back.
		if(t!=0)
			board.setCurValue1(t);
		showingBanner=true;
		
		if(isPartner)
		{
			// A partner replays the current list as its input. The main allocates a fresh saved
			// list and records into it, after the partner has entered.
			recorder.startPlayback(board.getCurrentList());
		}
		else
		{
			dirty=true;
			if (partner!=null)
			{
				partner.enter();
				board.allocateSavedList();
				recorder.startRecording(board.getSavedList());
			}
		}
	}
	private void updateSoftKeys()
	{
		// Title offers soft key 53, results offers 50 and every other state offers 9; their ids
		// come back through softKeyPressed into update.
		GameCanvas.clearSoftKeys();
		switch(screenState)
		{
		case 100:
			GameCanvas.setSoftKey(53,1);
			break;
		case 101:
			GameCanvas.setSoftKey(50,1);
			break;
		default:
			GameCanvas.setSoftKey(9,0);
		}
	}
	/**
	 * After this, paintView shows only the background until loadStep(1) starts a new level.
	 */
	public void unloadLevel()
	{
		levelStarted=false;
		cursorTarget=null;
		
		pickups=null;
		
		tiles=null;
		scene=null;
		layers=null;
		
		ballPos=null;
		ballVel=null;
		smoothPos=null;
		
		targetPos=null;
		smoothStep=null;
		probe=null;
		partner=null;
		
		GameManager.getInstance().unload();
	}
	/**
	 * Builds and returns a new five-by-three nested int table on each call; nothing else here
	 * reads it.
	 */
	public static int[][][][] buildLevelData()
	{
		return new int[][][][] 
		{
	  	{ 
	   		{          
        	{30,22242,3,3,15,0,8976,9728,24848,25856,38672,39936,51984,52992,66832,67840,81936,82944,93968,95232,108048,109312,124176,125440,140048,141056,154640,155392,168208,168960},
	    	{39,20559,2,3,15,16,1024,13072,14336,25616,26880,39696,40448,53520,54528,60944,61952,68880,69632,75536,76288,81936,83200,89104,90112,97808,98560,112912,114176,119824,121088,128528,129536,140304,141568,147472,148480,155152,156160},
	    	{38,19932,2,3,15,0,1040,2048,8720,9728,16912,17664,24592,25344,38160,39168,45072,45824,52240,53248,63248,64256,70672,71680,80912,81664,94992,95744,101904,102912,109840,110848,124944,125952,138768,139520,145168,146176}
    	},
    	{ 
			{46,33726,1,2,7,0,784,2048,13072,13824,28432,29184,40720,41728,56080,57088,71440,72448,80912,81664,91152,91904,110864,111872,119824,120832,133648,134656,153104,153856,165392,166144,173584,174336,179216,180224,196624,197632,210448,211456,223248,224512,239632,240384,257296,258304},
    		{40,28347,1,1,8,0,9488,10240,21520,22272,30224,31232,37136,37632,46352,47616,57872,59136,74768,75776,93200,93952,106512,107520,121616,122368,140816,141568,156176,156928,168464,169728,176144,176896,184336,185088,195600,196608,212496,213248},
			{40,24486,2,1,9,0,8976,9728,18192,19456,29456,30464,36880,37888,54288,55040,63248,63744,77072,78080,85008,85760,91408,92416,104464,105728,112400,113408,123152,123904,135952,136704,143888,144640,161040,161792,172304,173312,186640,187392}
       	},
       	{   
       		{34,21153,2,3,15,0,528,1792,7952,8960,15888,16896,29200,30464,40464,41728,48400,50176,58128,59136,64528,65792,83472,84480,100880,101888,110352,111616,125456,126720,141840,142848,155152,156160},
       		{36,20955,3,4,14,0,272,1280,14608,15360,31760,33024,42512,43776,52752,53504,60944,61696,67856,68864,74000,75008,87312,88064,93200,93952,99600,100608,117520,118272,131088,131840,146448,147712,155664,156928},
       		{41,17457,1,4,15,16,256,1296,1792,6928,7936,15120,16128,22800,23552,28432,30208,35600,36608,43280,44544,50960,51968,58896,59904,71696,72448,78864,79872,86544,87296,96784,97792,99344,100096,105232,107520,118288,119296,132624,133632}
		},
		{   
			{38,17424,3,2,15,0,528,1024,7952,8704,12816,13312,17680,18176,27920,29184,41488,42240,55056,56320,70928,71936,79376,79872,87824,88832,96272,97024,104720,105472,112912,113664,121104,122112,128272,129536,133648,134144},
			{28,17589,1,2,15,0,9488,10496,16144,17152,33552,34816,45840,47104,59920,60928,75536,76544,91920,93440,106512,107520,113936,115200,121872,122880,129808,130560},
			{38,20196,0,3,15,0,1296,2304,10256,11264,24848,26112,37904,39168,45584,46848,58896,59904,66320,67328,74256,75264,81424,82176,89872,90880,99344,100352,107280,108288,120080,121344,126736,128000,134928,136192,149264,150272}
		},
		{   
			{42,28413,1,2,15,0,272,768,7440,8448,23824,24576,40720,41472,49168,50176,58896,59904,72976,73984,87568,88832,104464,105472,120592,121600,129296,130048,143120,144128,155920,156928,168720,169728,185616,186624,196112,196864,203536,204288,212496,213248},
			{26,18414,1,2,15,0,784,1792,7440,8448,24080,25344,40720,41984,58384,59392,76304,76800,91664,92672,104976,105728,115472,116480,129808,131072},
			{23,16599,1,3,5,16,256,14352,15360,28432,29184,42512,43520,56336,57344,69392,70400,83216,83968,98576,99072,115728,116736}
		}
		}
		};
	}

	// The members below: setup from the host, state and clocks, keys, the run record, the ghost
	// partner, the camera, the map, and the loading screen and title card.

	/** The level (map) and the code returned when the results are left. */
	private int levelId;
	private int exitScreen;

	/** The setZoom value: 1 standalone (short results, 131487 pickups), 2 on the board. */
	private int playMode;

	/** The run record: the CellState the host hands in (saved = this run, current = the rival). */
	private CellState board;

	/** The ghost partner of a main instance, and whether this instance is such a partner. */
	private MazeScreen partner;
	private boolean isPartner;

	/** Records this run's keys, or replays the rival's in a partner. */
	private Timer recorder = new Timer();

	/** Set once loadStep(1) has built the level. */
	private boolean levelStarted;

	/** The state (100 title, 2 countdown, 3 play, 4 finish, 101 results) and its time in ms. */
	private int screenState;
	private int stateTime;

	/** The step clock in ms. */
	private int cycle;

	/** A soft-key id waiting for the next frame, -1 for none. */
	private int pendingKey = -1;

	/** Held key bits (0x1 left, 0x2 right, 0x10 fire, 0x20 soft-key pulse) and the step's copy. */
	private int pressed;
	private int keys;

	/** Fire held and the soft-key pulse, decoded from the step's keys. */
	private boolean fireRequested;
	private boolean exitRequested;

	/** Set when the soft keys must be redone after the frame. */
	private boolean dirty;

	/**
	 * Top-left of the screen area from setBounds; the background fill and the title card start
	 * here.
	 */
	private int originX;
	private int originY;

	/** The view centre in map pixels. */
	private int camX;
	private int camY;

	/** The map's size in tiles, fixed point. */
	private int layerColumns;
	private int layerRows;

	/** The loaded map (loadMap(mapId)). */
	private LevelMap scene;
	private Tile[] tiles;
	private LayerEntry[] layers;
	private Object cursorTarget;

	public void setBounds(int x, int y, int w, int h)
	{
		super.setBounds(x, y, w, h);
		originX = x;
		originY = y;
	}

	public void setZoom(int zoom)
	{
		super.setZoom(zoom);
		playMode = zoom;
	}

	public void setCellState(CellState state)
	{
		super.setCellState(state);
		board = state;
	}

	private CellState getPlayerState()
	{
		return board;
	}

	/** Makes p this instance's ghost partner: the same record, level, mode and view. */
	public void setPartner(MazeScreen p)
	{
		// Copies levelId and exitScreen at call time, so later changes to them on this instance do
		// not reach the partner.
		partner = p;
		setGhost(p);
		p.isPartner = true;
		p.levelId = levelId;
		p.exitScreen = exitScreen;
	}

	/** The state, for the host. */
	public int getState()
	{
		return screenState;
	}

	public int timeInState()
	{
		return stateTime;
	}

	private void changeState(int s)
	{
		// Every state change restarts stateTime, so timeInState measures time in the current state
		// only.
		screenState = s;
		stateTime = 0;
	}

	/** Advances the state time and decodes the step's keys. */
	public int tick()
	{
		// Called only in updateFrame's play branch, so stateTime does not grow during the title or
		// the countdown.
		stateTime += 33;
		fireRequested = (keys & 0x10) != 0;
		exitRequested = (keys & 0x20) != 0;
		return stateTime;
	}

	private void flushKeyEvents()
	{
		// Called as soon as update reads a pending key, so each soft key acts once.
		pendingKey = -1;
	}

	/** A soft key's id waits for the next frame (BaseCanvas.handleKey passes it on). */
	protected void softKeyPressed(int id)
	{
		pendingKey = id;
	}

	/** A held key's bit (BaseCanvas.handleKey passes it on). */
	protected void keyChanged(int bit, boolean down)
	{
		// Bits stay set until release, so a held key shows in every step's keys.
		if (down)
			pressed |= bit;
		else
			pressed &= ~bit;
	}

	/** The host's cleanup. */
	public void unload()
	{
		unloadLevel();
	}

	/** Centres the view on (x, y), in map pixels. */
	public void setCamera(int x, int y)
	{
		camX = x;
		camY = y;
	}

	/** Keeps the view inside the map where the map is larger than the screen. */
	private void clampCamera(int dms)
	{
		// Clamps the centre to [half screen, map size - half screen] on each axis larger than the
		// screen. Example: width 240 and a 640-pixel map keep camX within 120..520.
		int mapW = MathUtil.toInt(layerColumns) * tileWidth;
		int mapH = MathUtil.toInt(layerRows) * tileHeight;

		if (mapW > width)
			camX = Math.max(width >> 1, Math.min(camX, mapW - (width >> 1)));
		if (mapH > height)
			camY = Math.max(height >> 1, Math.min(camY, mapH - (height >> 1)));
	}

	/** Loads map mapId as the scene. */
	public void loadMap(int mapId)
	{
		scene = LevelMap.load(mapId);
	}

	private Sprite loadSprite(int id)
	{
		return getSprite(id);
	}

	/** The pickup sound: no sound effect resource exists, so a pickup plays nothing. */
	private void playEffect()
	{
	}

	/** The loading screen. */
	private void drawBackground(Graphics g)
	{
		if (titleFont != null)
			titleFont.drawString(g, GameCanvas.getText(53), width >> 1, height >> 1, Graphics.BASELINE | Graphics.HCENTER);
	}

	/** Sets up the title card's text; it is wrapped, in the card's font, on the next paint. */
	private void setupMessage(Font2 font, int textId)
	{
		cardLines = null;
	}

	/** Back from the pause menu, whose soft keys replaced this screen's: offer them again. */
	public void resume()
	{
		dirty = true;
	}
}
