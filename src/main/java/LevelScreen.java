/*
 * Runs a turn-based tile board for the players held in nodes: it draws the board each frame and
 * steps a mode machine in fixed 33 ms ticks. loadStep(2) loads the sprites and the level's map.
 * startLevel or loadState then supplies the nodes and sets mode 99, whose first tick builds the
 * per-cell grids (tiles, markers, heights, flags, cellStates) from the map layers. On each tick a
 * human node moves the cursor by keys while a CPU node plans a target and walks to it; the chosen
 * cell's result is taken over in mode 7, moving the ownership bits in nodes[i][3] and the coins in
 * nodes[i][4]. In mode 6, tick returns a tile code 10..15 through update to the host, and a node
 * holding four of the six tile types ends the board in mode 9. saveState and loadState keep a
 * running board under "BGD" between sessions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelScreen extends BaseCanvas implements GameView{
	
	// level info
	private GameController controller;
	/**
	 * False while the board is being built; paintView draws nothing past the black clear until
	 * buildBoard has finished without an exception.
	 */
	private boolean ready;
	
	/**
	 * Picks the map in loadStep(2): levels 1..9 have their own map, any other value the default
	 * one. saveState writes it first.
	 */
	private int level;
	
	/**
	 * Per cell, indexed [row][column]: the sprite id of one of the six tile types, or 0 where the
	 * tile layer holds none. A value above 0 is what lets the cursor stop on a cell and what makes
	 * it a candidate target.
	 */
	private int[][] tiles;
	/**
	 * Per-cell progress (value, colour, owner, coins), kept across buildBoard when the board was
	 * restored, so the loaded states survive the rebuild.
	 */
	private CellState[][] cellStates;
	/**
	 * Per cell: the marker sprite id where a marker stands, else 0. moveMarkers moves them at each
	 * turn start, and taking over a marked cell adds 20 coins.
	 */
	private int[][] markers;
	
	/**
	 * Top-left corner of the view in map pixels, eased toward the cursor by updateScroll.
	 */
	private int scrollX, scrollY;
	/**
	 * tileWidth and tileHeight start at 1 and take the size of sprite 65589 in loadStep(2);
	 * columns and rows are the tile layer's size in cells.
	 */
	private int tileWidth = 1, tileHeight = 1, columns, rows, cursorX, cursorY;
	/**
	 * Destination of a CPU node's cursor in mode 4; planNextTarget resets both to -1 before it
	 * searches.
	 */
	private int targetX, targetY;
	/**
	 * Static like dialog: set once, on the first showDialog call, from 15% and 70% of the screen
	 * size at that moment.
	 */
	private static int dialogX, dialogY, dialogWidth, dialogHeight;
	
	/**
	 * One flag per tile type index (tileToIndex). It is set when a cell of that type is first
	 * played, and decides whether that cell's coordB becomes 0 or a random value.
	 */
	private boolean[] unlocked;
	
	/**
	 * Vertical offset per cell, taken from frame 0 of the height sprites in buildBoard. It is
	 * added to the y of the cursor, the markers and the raised tiles.
	 */
	private int[][] heights;
	/**
	 * 1 where upgradeTile found the CPU's result no better than the cell's own, so
	 * findTargetOfType passes over that cell; buildBoard resets every entry to 0.
	 */
	private int[][] flags;
	
	/**
	 * Set by loadState. buildBoard then keeps cellStates, and mode 99 passes the turn on unless
	 * the node can pay 75 coins.
	 */
	private boolean restored;

	private static MenuPanel dialog;
	/**
	 * Scratch lists sized columns*rows. They are filled from index 0 and ended by the first -1,
	 * which pickCandidate relies on, so clearCandidates must run before each fill.
	 */
	private int[] candidateX, candidateY;
	/**
	 * gameTime when the markers last moved; the marker drop animation in drawTiles runs from it.
	 */
	private int lastPlaceTick;
	/**
	 * gameTime when the chosen cell's tile animation started; it is drawn in modes 13, 6, 7, 5 and
	 * 999.
	 */
	private int lastTick;
	
	/**
	 * The array passed to startLevel is kept as is, so coin and upgrade changes show in the
	 * caller's array; loadState replaces it with a new one.
	 */
	int[][] nodes;
	//index 0 - player number (1..4)
	//index 1 - colour (0..3)
	//index 2 -  0 - human player, 1 - CPU player
	//index 3 - completed upgrades
	//index 4 - coins
	//index 5 - change index
	int currentNode;
	
	/**
	 * Static, and overwritten by every constructor call; the shared dialog and renderCompletion
	 * draw with it.
	 */
	private static Font2 dialogFont;
	private Font2 font;
	private Font2 renderer;
	
	/**
	 * Parallel to typeMarkerIds: entry j of one pairs with entry j of the other. The order also
	 * matches tileToIndex, so position j equals the unlocked[] index.
	 */
	private int[] tileIds={65585,65583,65587,65584,65588,65586};
	
	private int[] typeMarkerIds={65632,65635,65633,65630,65631,131470};
	
	/**
	 * True while buildBoard runs; loadStep does nothing then.
	 */
	boolean loading=false;
	
	/**
	 * False in mode 99, while the board is built, and in the four modes whose overlay covers the
	 * board: 2, 9, 14 and 15.
	 */
	public boolean isPlayable(){
		return (mode!=99 && mode!=2 
				&& mode!=9 && mode!=14 
				&& mode!=15);
	}
	
	/**
	 * The title font draws menu titles, node names and the status banner (through setFont). The
	 * text font becomes the static dialog font. init clears the key state before the first step.
	 */
	public LevelScreen(Font2 menuFont,Font2 textFont,Font2 titleFont,GameController controller) {
		font=textFont;
		renderer=titleFont;
		dialogFont=textFont;
		
		setFont(renderer);
	
		init();
		
		this.controller=controller;
		
	}
	
	/**
	 * Paints one frame: the map layers, the cursor, cell levels and markers, node info, and last
	 * the overlay for the current mode. Nothing past the black clear is drawn until a map is
	 * loaded and buildBoard has set ready.
	 */
	public void paintView(Graphics g) {
		
		// clear pixmap
		g.setColor(0x000000);
		g.fillRect(0,0,screenWidth,screenHeight);
		
		if(mode==7 && nodes[currentNode][2]==0){
			paintFallback(g);
			return;
		}
		
		if(layers == null || !ready)
			return;
		
		LayerEntry[] layerList = layers.getLayers();
				
		// draw background
		g.setColor(0x0082d8);
		g.fillRect(0, 0, screenWidth,screenHeight);
					
		// Layers are walked from last to first, so the first entry of the list is painted on top.
		// Tile layers (types 0 and 1) are drawn in this pass and sprite layers (type 2) in the
		// next, so every sprite layer lies above every tile layer.
		for(int i=layerList.length - 1; i>= 0; i--) {
			LayerEntry layer = layerList[i];
			if(layer != null) {
				// paint layer
				switch(layer.getType()) {
					case 0: {
						TileData tmp = layer.getTileData();
						Tile[] tiles = tmp.getTiles();
						
						// Sizes of -1 tell drawTileGrid to place background cells by their own
						// sprite size instead of the board grid.
						drawTileGrid(g,tiles,0,0,tmp.getWidth(),tmp.getHeight(),-1,-1,layer.getType());
					} break;
						
					case 1: {
						TileLayer tmp = layer.getTileLayer();
						drawTileGrid(g,tmp.getTiles(),0,0,tmp.getWidth(),tmp.getHeight(),tileWidth,tileHeight,layer.getType());
					} break;
									
					}
			}
		}
		
		for(int i=layerList.length - 1; i>= 0; i--) {
			LayerEntry layer = layerList[i];
			if(layer != null) {
				// paint layer
				switch(layer.getType()) {
					case 2: {
					
						SpriteLayer l = layer.getSpriteLayer();
						
						drawTileGrid(g,l.getTiles(),0,0,l.getWidth(),l.getHeight(),tileWidth,tileHeight,layer.getType());
						
					} break;
								
					}
			}
		}		
		
		drawCursor(g);
				
		// While a cell is being chosen or its result is applied, the current cell's tile sprite
		// plays from lastTick, at the cell's position plus its height offset.
		if(getMode()==13
				||getMode()==6
				||getMode()==7
				||getMode()==5
				||getMode()==999
				){
			drawSprite(g, currentTileType(), -scrollX+(cursorX*tileWidth), -scrollY+(cursorY*tileHeight)+heights[cursorY][cursorX], gameTime-lastTick);
		}
				
		// drawTiles runs after the layers, so cell levels, markers and the value badge lie on top
		// of them.
		drawTiles(g);
						
		renderNodeInfo(g);
		
		// paint overlay information (menu, touch controls...)	
		switch(getMode()) {
			case 2:
				Camera2.beginScene(g);
				drawStatus(g);
				renderMenu(g);
				
				break;
			case 9:
				Camera2.beginScene(g);
				drawStatus(g);
									
				// The last flag is true only on level 9. The one before it is true only on the
				// last level while GameController reports no full version.
				Camera2.drawNode(g, nodes[currentNode][0], nodes[currentNode][1], renderer,nodes[currentNode][2]==1,level==GameController.getLevelCount()-1&&!GameController.isFullVersion(),level==9);
			
			break;
			case 14:
				Camera2.beginScene(g);
				drawStatus(g);
				if(nodes[currentNode][2]==0){
					renderCompletion(g);
				}	
				break;
			case 15:
				Camera2.beginScene(g);
				drawStatus(g);
				
				renderDialog(g);
					
				break;
			
			// Every other mode shows only the status banner over the board.
			default :
				drawStatus(g);
				
			break;	
				
		}
	
	}
	
	/**
	 * Draws the shared dialog's frame with dialogText, centred in the rectangle set by showDialog,
	 * and then the dialog's own items on top.
	 */
	public void renderDialog(Graphics g){
		
		Camera2.drawDialogBox(g,renderer,dialogText,dialogX+(dialogWidth>>1),dialogY+(dialogHeight>>1), dialogWidth + 0, dialogHeight + 0,
				getSprite(131105),
				getSprite(131122),
				getSprite(131383),getSprite(131103),	getSprite(131099),
				getSprite(131110),getSprite(131384),
				getSprite(131096),0xffba00);

		dialog.paint(g);
		
	}
	
	/**
	 * Turn-start card for the current node: a framed box titled for a CPU or a human turn, the
	 * ground sprite, the node's colour icon and the text naming its player number.
	 */
	public void renderMenu(Graphics g){
		
		int menuWidth,menuHeight;
		// Half the screen on each axis, then capped by the ground sprite: the width to its width,
		// the height to its height plus 40.
		menuWidth=GameCanvas.getScreenWidth()*50/100;
		menuHeight=GameCanvas.getScreenHeight()*50/100;
		
		int x=GameCanvas.getScreenWidth()/2;
		int y=GameCanvas.getScreenHeight()/2;
		
		Sprite ground=getSprite(131175);
		
		if(menuWidth>ground.getWidth()) menuWidth=ground.getWidth();
		if(menuHeight>ground.getHeight()) menuHeight=ground.getHeight()+40;
		
		boolean cpu=(nodes[currentNode][2]==1);
		
		String title;
		if(cpu){
			title=GameCanvas.getText(114);
		}else{
			title=GameCanvas.getText(102);
		}
		
		// A title as wide as the box or wider widens it to the title plus 12 pixels, leaving 6 on
		// each side.
		if(menuWidth<=renderer.stringWidth(title)){
			menuWidth=renderer.stringWidth(title)+12;
		}
		
		// green frame for CPU players, white otherwise
		Camera2.drawDialogBox(g,renderer,title,x,y, menuWidth,menuHeight,
				getSprite((cpu)?131486:131105),
				getSprite((cpu)?131483:131122),
				getSprite((cpu)?131488:131383),
				getSprite((cpu)?131484:131103),
				getSprite((cpu)?131481:131099),
				getSprite((cpu)?131489:131110),
				getSprite((cpu)?131482:131384),
				getSprite((cpu)?131485:131096),(cpu)?0xA5BDE0:0xffba00);
		
		ground.paint(g, x, y);
	
		int iconId=-1;
		int textId=-1;
		// Colours 0..3 only; any other value leaves iconId -1.
		switch(nodes[currentNode][1]){
			case 0:
				
				iconId=(nodes[currentNode][2]==0)?65625:131141;
			break;
			case 1:
				
				iconId=(nodes[currentNode][2]==0)?65624:131136;
			break;
			case 2:
				
				iconId=(nodes[currentNode][2]==0)?65626:131131;
			break;
			
			case 3:
				
				iconId=(nodes[currentNode][2]==0)?65628:131130;
			break;
			
			}	
		
		// Player numbers 1..4 pick texts 89..92; any other number leaves textId at -1.
		switch(nodes[currentNode][0]){
		case 1:
			
			textId=89;
		break;
		case 2:
			
			textId=90;
		break;
		case 3:
			
			textId=91;
		break;
		case 4:
			
			textId=92;
		break;
		
		}
		
		getSprite(iconId).paint(g,x,y);
		
		// Frame 1 of the ground sprite marks the name area. The text is centred on it
		// horizontally, and its top sits at the frame's vertical middle.
		Frame textFrame=ground.getFrame(1);
		
		renderer.drawString(g, GameCanvas.getText(textId),x+textFrame.getX()+textFrame.getWidth()/2,y+0+textFrame.getY()+textFrame.getHeight()/2, Graphics.HCENTER | Graphics.TOP);
		
	}
	
	/**
	 * Extra-turn card shown to a human node in mode 14: a box titled with text 139 holding the
	 * 75-coin price, with the animated rainbow sprite inside.
	 */
	public void renderCompletion(Graphics g){
		
		int menuWidth,menuHeight;
		menuWidth=GameCanvas.getScreenWidth()*50/100;
		menuHeight=GameCanvas.getScreenHeight()*50/100;
		
		int x=GameCanvas.getScreenWidth()/2;
		int y=GameCanvas.getScreenHeight()/2;
		
		Sprite rainbow=getSprite(131478);
		
		// At most half the screen, capped by the rainbow sprite's size, and then widened for the
		// title as renderMenu does.
		if(menuWidth>rainbow.getWidth()) menuWidth=rainbow.getWidth();
		if(menuHeight>rainbow.getHeight()) menuHeight=rainbow.getHeight();
		
		String title=GameCanvas.replaceParams(GameCanvas.getText(139),new String[]{Integer.toString(75)});
		
		if(menuWidth<=dialogFont.stringWidth(title)){
			menuWidth=dialogFont.stringWidth(title)+12;
		}
		
		Camera2.drawDialogBox(g,dialogFont,title,x,y, menuWidth,menuHeight,
				getSprite(131105),
				getSprite(131122),
				getSprite(131383),getSprite(131103),	getSprite(131099),
				getSprite(131110),getSprite(131384),
				getSprite(131096),0xffba00);
		
		rainbow.setTime(gameTime);
		rainbow.paint(g,x,y);
		
	}
	
	/**
	 * The coin count is shown only while a human node plays; the progress bars for all nodes are
	 * always drawn.
	 */
	private void renderNodeInfo(Graphics g){
		
		if(nodes[currentNode][2]==0){
			
			// current node
			Camera2.drawCoins(g,nodes[currentNode][4]);
		}
		
		renderProgressBars(g);
		
	}
	
	/**
	 * For each node: its icon, then four slots. The slots show one marker per tile type the node
	 * holds, in tileIds order and at most four, and an empty-slot sprite in the rest.
	 */
	private void renderProgressBars(Graphics g){
		
		int spriteIndex=-1;
		
		// The bar sprite depends on the node count: one for 3, one for 4, and a third for any
		// other count.
		switch(nodes.length){
		case 3:
			spriteIndex=65629;
			break;
		case 4:
			spriteIndex=65627;
			break;
		default:
			spriteIndex=65634;
			break;	
		}
		Sprite progress=getSprite(spriteIndex);
		
		// The bar is painted at the right screen edge, and its frames i+1 give node i's slot
		// relative to that point.
		progress.paint(g,screenWidth,0);
		
		
		for(int i=0;i<nodes.length;i++){
	 		
			// px, py is the centre of node i's frame; frames 1..4 of the node's icon sprite are
			// the four slot positions around it.
			Frame p=progress.getFrame(i+1);
			
			int px,py;
			px=screenWidth+p.getX()+p.getWidth()/2;
			py=p.getY()+p.getHeight()/2;
			
			int count=0;
			
			Sprite dot=getSprite(nodeIconId(i));
			dot.setTime(gameTime);
			dot.paint(g, px, py);
			
			for(int j=0;j<tileIds.length;j++){
				int spriteId=tileIds[j];
				int markerId=typeMarkerIds[j];
				
				if(hasFlag(spriteId,i)){
				
					Frame f=dot.getFrame(count+1);
			
					Sprite complete=GameManager.getInstance().getSprite(markerId, false);
					// The marker animates from the mode's start only in mode 10, in the current
					// node's row, for the current cell's type, and while the node holds exactly
					// one cell of that type. That is the case when this takeover gave the node its
					// first cell of the type. Otherwise the marker shows its last frame.
					if(getMode()==10 && 
							currentTileType()==spriteId && i==currentNode && countTilesOfType(spriteId)==1){
					
						complete.setTime(getStateTime());
					}else{
						complete.setFrame(complete.getFrameCount()-1);
					}
					
					complete.paint(g,px+f.getX()+f.getWidth()/2,py+f.getY()+f.getHeight()/2);
					count++;
				}
				
				// Only four slots exist, so any further held type is not drawn.
				if(count>=4){
					break;
				}
						
			}
			
			// fill the remaining slots (falls through on purpose)
			switch(count){
				// Example: count 1 enters at case 1 and falls through to case 3, filling slots 2,
				// 3 and 4. A count of 4 matches no case and fills nothing.
				case 0:
					Frame first=dot.getFrame(1);
					drawSprite(g, 131465, px+first.getX()+first.getWidth()/2,py+first.getY()+first.getHeight()/2, gameTime);
					
				case 1:
					Frame second=dot.getFrame(2);
					drawSprite(g, 131465, px+second.getX()+second.getWidth()/2,py+second.getY()+second.getHeight()/2, gameTime);
					
				case 2:
					Frame third=dot.getFrame(3);
					drawSprite(g, 131465, px+third.getX()+third.getWidth()/2,py+third.getY()+third.getHeight()/2, gameTime);
					
				case 3:
					Frame fourth=dot.getFrame(4);
					drawSprite(g, 131465, px+fourth.getX()+fourth.getWidth()/2,py+fourth.getY()+fourth.getHeight()/2, gameTime);
					break;
					
			}
		
		}
		
	}
	
	
	/**
	 * The cursor sprite differs for human and CPU nodes and is lifted by the cell's height.
	 */
	private void drawCursor(Graphics g){
		int sx=(cursorX*tileWidth)-scrollX;
		int sy=(cursorY*tileHeight)-scrollY;
	
		drawSprite(g, (nodes[currentNode][2]==0)?65592:131480, sx, sy+heights[cursorY][cursorX], gameTime);
		
	}
	
	/**
	 * Draws over the layers, for each cell: a level sprite chosen by curValue2 where the value is
	 * above 0, the marker if one stands there, and the value badge on the cursor cell.
	 */
	private void drawTiles(Graphics g){
	
		for(int ty=0;ty<rows;ty++){
			for(int tx=0;tx<columns;tx++){
				int sx=(tx*tileWidth)-scrollX;
				int sy=(ty*tileHeight)-scrollY;
				
				int value=stateValueAt(tx, ty);
				
				if(value>0){
						
						// In mode 10 the cursor cell uses the state-timed variants, so their
						// animation starts with the mode.
						if(getMode()==10 && ty==cursorY && cursorX==tx){
							
							int spriteId;
							// curValue2 values 1..3 pick their own sprite; 0 and any other value
							// use the default.
							switch(cellStates[ty][tx].getCurValue2()){
								case 1:
									spriteId=131245;
									break;
								case 2:
									spriteId=131246;
									break;
								case 3:
									spriteId=131244;
									break;
								default:
									spriteId=131248;
									break;
							}
							
							drawSprite(g, spriteId, sx, sy, getStateTime());
							
						}else{
							int spriteId;
							switch(cellStates[ty][tx].getCurValue2()){
							
								case 1:
									spriteId=65593;
									break;
								case 2:
									spriteId=65596;
									break;
								case 3:
									spriteId=65594;
									break;
								default:
									spriteId=65595;
									break;
							}
							
						
							drawSprite(g, spriteId, sx, sy, gameTime);
						}
				}
				
				if(markerAt(tx, ty)!=0){
					
					// The marker drop plays from lastPlaceTick. Once Camera2 reports it finished,
					// the idle sprite runs with the cell's hash offset, so the markers do not
					// animate in step.
					Sprite marker=GameManager.getInstance().getSprite(65645, false);
					marker.setTime(gameTime-lastPlaceTick);
					
					if(!Camera2.isFinished(marker)){
					
						marker.paint(g, sx,sy+heights[ty][tx]);
					}else{
				
						drawSprite(g, 65597, sx, sy+heights[ty][tx], gameTime+hashOffset(tx, ty));
					}
				}
				
				if(value>0){
				
					if(ty==cursorY && cursorX==tx){
						
						Sprite stone=GameManager.getInstance().getSprite(65595);
						
						// The badge is placed by frame 0 of sprite 65595, taken relative to the
						// cell.
						Camera2.drawBadge(g, value, sx+stone.getFrame(0).getX(), sy+stone.getFrame(0).getY(), true, true);
					}
					
				}
				
			}
			
		}
		
	}
	
	/**
	 * Draws one layer's cells, stored row by row in tileset at index ty*w+tx. A tileW and tileH of
	 * -1 place each cell by its own sprite size; other values place it on the board grid. heights
	 * and cellStates are indexed by the same tx and ty, so a layer holding cells of a kind other
	 * than -1 must not exceed the board size.
	 */
	private void drawTileGrid(Graphics g, Tile[] tileset, int x, int y, int w, int h, int tileW,int tileH, int type) {
		int yp = y;
		boolean tileDraw=(tileW!=-1&&tileH!=-1);
		// draw tiles vertical
		for(int ty = 0; ty < h; ty++) {		
			int xp = x;
			// draw tiles horizontal
			for(int tx = 0; tx < w; tx++) {		
				Tile t = tileset[ty * w + tx];
				
				if(t != null) {
					int spriteId = t.getId();
				
					// The position restarts from the origin for each drawn cell, so no offset
					// carries over from the previous one.
					xp = x;
					yp = y;
					if(tileDraw){
						xp += tx * tileW;
						yp += ty * tileH;
					}
				
					if(spriteId != -1) {
						if(t.getKind()!=-1){
						
							yp+=heights[ty][tx];
						}
						// Marker sprites in a layer are skipped here; drawTiles draws the markers
						// from the markers grid.
						if(spriteId!=65597){
							// A cell of a kind other than -1 whose board value is 0 or -1 is drawn
							// with sprite 65749 instead of its own.
							if(t.getKind()!=-1 && (stateValueAt(tx, ty)==0 || stateValueAt(tx, ty)==-1)){
								spriteId=65749;
							}
					
							// Background cells are placed by sprite size, which overwrites the
							// height offset added above.
							if(!tileDraw){
								Sprite s=getSprite(spriteId);
								xp=tx*s.getWidth();
								yp=ty*s.getHeight();
							}
							// offset the animation per cell for non-background layers
							int time=(type==0)?gameTime:(gameTime+hashOffset(tx,ty));
							drawSprite(g,spriteId,xp-scrollX,yp-scrollY, time);	
						}
					}
				
				}
			}
						
		}
	}
	
	
	/**
	 * Starts a new board. Node 0 plays first, every type is locked, and mode 99 builds the board
	 * on the next step from the layers that loadStep(2) loaded.
	 */
	public void startLevel(int level,int[][] nodes,int mode){
		
		super.setup(level, mode);
		
		random=new Random();
		
		this.level=level;
		ready=false;
		
		this.nodes=nodes;
		currentNode=0;
				
		restored=false;
		
		unlocked=new boolean[6];
		
		for(int i=0;i<unlocked.length;i++){
			
			unlocked[i]=false;
		}
		
		changeMode(99);
		
	}
	
	/**
	 * Rebuilds the grids from the map layers. A background layer sets the map size; the tile layer
	 * sets columns and rows and sorts each cell into one of the six tile types, a marker or a
	 * height cell. An exception is printed and leaves ready false.
	 */
	private void buildBoard(){
		// The flag is set for the whole build; loadStep also refuses to run while it is set.
		if(loading)return;
		loading=true;
		
		try {
			// load level
			ready=false;
			LayerEntry[] layerList = layers.getLayers();
			
			// The grids are dropped so that the first tile layer allocates them at its own size; a
			// later tile layer reuses them.
			tiles=null;
			markers=null;
			heights=null;
			flags=null;
			
			
			// traverse layers
			for(int i=layerList.length - 1; i>= 0; i--) {
				LayerEntry layer = layerList[i];
				if(layer != null) {
					switch(layer.getType()) {
						case 0: {
							TileData tmp = layer.getTileData();
							
							int w = tmp.getWidth();
							int h = tmp.getHeight();
							mapWidth=w*tileWidth;
							mapHeight=h*tileHeight;
							
						} break;
						
						case 1: {
							TileLayer tmp = layer.getTileLayer();
							Tile[] tileset = tmp.getTiles();
									
							int w = tmp.getWidth();
							int h = tmp.getHeight();
									
							mapWidth=w*tileWidth;
							mapHeight=h*tileHeight;
									
							columns=w;
							rows=h;
									
							// Sized to hold every cell, so any candidate scan fits.
							candidateX=new int[columns*rows];
							candidateY=new int[columns*rows];			
									
							for(int n=0;n<candidateX.length;n++){
								candidateX[n]=-1;
								candidateY[n]=-1;
							}
			
									
							if(tiles==null){
							
								// A restored board keeps the cellStates read by loadState; their
								// saved size must match this layer's width and height.
								if(!restored){	
									cellStates=new CellState[h][w];
								}
									
								tiles=new int[h][w];
								markers=new int[h][w];
								heights=new int[h][w];
								flags=new int[h][w];
									
							}
									
							int index=0;
							for(int ty=0;ty<h;ty++){
								for(int tx=0;tx<w;tx++){
									// New states start with both their backup and their current
									// data cleared.
									if(!restored && cellStates[ty][tx]==null){
										cellStates[ty][tx]=new CellState();
										cellStates[ty][tx].clearBackup();
										cellStates[ty][tx].clearCurrent();
									}
									
									flags[ty][tx]=0;
																	
									if(tileset[index]!=null){
										int spriteType=tileset[index].getId();
										// The six type ids are those in tileIds; the cell stores
										// its type index, which unlocked and loadCell use.
										if(spriteType==65584 || spriteType==65585 ||
												spriteType==65586 || spriteType==65587 
												|| spriteType==65588 || spriteType==65583){
											tiles[ty][tx]=spriteType;
											
											cellStates[ty][tx].setCoordA(tileToIndex(spriteType));
										}else if(spriteType==65597){
											markers[ty][tx]=spriteType;
										}else if(spriteType==65646 || spriteType==65649){
											// A height cell's offset is the y of frame 0 of its
											// sprite.
											getSprite(tileset[index].getId()).setFrame(0);
											Frame f=getSprite(tileset[index].getId()).getFrame(0);
											if(f!=null){
												heights[ty][tx]=f.getY();
											}
										
										}
									}
									
									index++;
								}
							}
						} break;
		
				}
			}
		}
		
		ready=true;
		
	}catch(Exception ex) {
		ex.printStackTrace();
	}
		// loading is cleared whether or not the build succeeded, so a failed build does not block
		// later loadStep calls.
		loading=false;
	}
	
	public int getLoadStatus(){
			return 100;
	}
	
	/**
	 * Step 2 preloads the board sprites, sizes the grid from sprite 65589, sets up the start
	 * dialog and loads the level's map. Any other step id is passed on to GameManager.
	 */
	public void loadStep(int id){
		if(loading) return;
		switch(id) {
			case 2:
				// load resources
				GameManager.getInstance().preload(new int[]{
						65592,65595,65593,65596,65594,65597,65584,65585,65586,65587,65588,
						65583,65646,65649,65589,-1,131105,131122,131383,131103,131099,131110,131384,
						131096,65738,65634,65629,65627,-1,65651,65625,65653,65624,65655,65626,65652,
						65628,65630,65632,-1,65633,65631,65635,131175,65749
				});			
			
				GameManager.getInstance().reset();
				
				Sprite cursor=getSprite(65589);
				tileWidth=cursor.getWidth();
				tileHeight=cursor.getHeight();
				
				// The start dialog shows text 62, with a button labelled by text 117 that holds
				// the 75-coin price.
				showDialog(GameCanvas.getText(62),GameCanvas.replaceParams(GameCanvas.getText(117),new String[]{Integer.toString(75)}),renderer);
			
				int mapId=-1;
				
				switch(level){
					case 1:
						mapId=983065;
						break;
					case 2:
						mapId=983070;
						break;
					case 3:
						mapId=983076;
						break;
					case 4:
						mapId=983120;
						break;
					case 5:
						mapId=983126;
						break;
					case 6:
						mapId=983132;
						break;
					case 7:
						mapId=983138;
						break;
					case 8:
						mapId=983144;
						break;
					case 9:
						mapId=983150;
						break;
					// Level 0 and levels above 9 share the default map.
					default:
						mapId=983060;
				}
				
				if(!loading)
					loadMap(mapId);
						
			break;
	
			default :
				GameManager.getInstance().loadStep(id);
				
		}
		
	}
	
	/**
	 * Only asks for the soft keys to be set again on the next update.
	 */
	public void clearSelection(){
		
		settingsDirty=true;
	}
	
	/**
	 * Called at the start of each tick, so prevInputFlags is the input as that step saw it;
	 * actionFired and the cheat test in mode 3 read it.
	 */
	public void saveFlags(){
		prevInputFlags = inputFlags;
	}
	
	/**
	 * Runs one host frame. It refreshes the soft keys when asked, handles a pending soft-key
	 * command, updates the dialog and the Camera2 listener, then runs steps while hasMoreEvents
	 * allows. It returns 1 when command 9 closes the game, else the first tick result other than
	 * -1 (a tile code, 19 or 20), else -1.
	 */
	public int update(int delta)
	{
		
		int result = -1;
		
		if(settingsDirty){
			applyInputSettings();
			settingsDirty=false;
		}
		
		// reset event data
		if((prevInputFlags & 0x20) != 0)
			inputFlags &= ~0x20;
		
		// Commands 50 and 52 set the action bit, which one step reads as actionFired. The next
		// update clears the bit again, because tick has by then copied it into prevInputFlags.
		if(pendingCommand!=-1){
			int command=pendingCommand;
			// The command is copied first because applyPending resets pendingCommand to -1.
			applyPending();
			// game closed
			if(command==9){
				
				return 1;
			}else if(command==50 || command==52){
				inputFlags |= 0x20;
				
			}
		}
		
		if(dialog!=null){
				dialog.update(delta);
			}
			
		if(Camera2.listener != null) {
					Camera2.listener.update(delta);
			}

		// The loop stops at the first result other than -1, so no further step runs in this update
		// and the result reaches the caller.
		beginFrame(delta);
		while(hasMoreEvents()) {
			result = tick();
			
			if(result != -1)
				break;
		}
					
		return result;
	}
	
	/**
	 * One 33 ms step: it advances the clocks, then acts on the mode, mostly switching to another
	 * mode after a state-time delay or an action. It returns -1, except in mode 6 (tile code
	 * 10..15) and mode 9 (19 for a human node, 20 for a CPU node).
	 */
	public int tick()
	{
		gameTime += 33;
		
		saveFlags();
		
		updateAnimations();
		updateTimers(33);
		
	
		switch(getMode()){
		
			// A human node leaves on an action: to the dialog (mode 15) while its change index is
			// still 0, otherwise straight to mode 11. A CPU node leaves after 1.3 s.
			case 2:
			case 14:
				if(nodes[currentNode][2]==0 && (actionPressed||actionFired)){
					changeMode((nodes[currentNode][5]==0)?15:11);
					settingsDirty=true;
				}else if(nodes[currentNode][2]==1 && getStateTime()>1300){
					changeMode(11);
					settingsDirty=true;
				}
		
			break;
			case 3:
				
				// Without an action the human moves the cursor; with one, the cell under the
				// cursor is chosen.
				if(!actionPressed && !actionFired){
				
					// The cheat key held while cheat mode is on skips the mini-game: mode 999
					// records a fixed result of 10 for this cell.
					if(cheatFlag&& (prevInputFlags & 0x100)!=0){
						showMessage("CHEATER!",false);
						changeMode(999);
						settingsDirty=true;
						lastTick=gameTime;
						break;
					}
						
					// After a move, a banner tells whether the cell is held by another player or
					// carries a marker worth 20 coins.
					if(moveToNeighbor()){
						CellState state=currentState();
						if(state.getCurValue1()>0 && state.getCurValue3()!=nodes[currentNode][0]){
							showMessage(GameCanvas.getText(138),nodes[currentNode][2]==1);
						}else if(currentMarkers()>0){
							showMessage(GameCanvas.replaceParams(GameCanvas.getText(140),new String[]{Integer.toString(20)}),nodes[currentNode][2]==1);
						}
							
					}
				
				}else{
				
					// An empty cell (curValue1 -1) gets banner 142 first. Either way, mode 13
					// plays the tile animation from lastTick.
					CellState state=currentState();
					
					if(state.getCurValue1()==-1){
						showMessage(GameCanvas.getText(142),false);
					}
					
					changeMode(13);
					settingsDirty=true;
					lastTick=gameTime;
				}
			break;
			case 4:
					// Every 500 ms the CPU cursor makes one move; changeMode(4) restarts the state
					// time for the next.
					if(getStateTime()>500){
						if(cursorX==targetX && cursorY==targetY ){
						
							changeMode(13);
							lastTick=gameTime;
							
						}else{
							changeMode(4);
							// On a shared column or row, the cursor scans straight toward the
							// target to the next tile cell.
							if(cursorX==targetX){
								if(cursorY<targetY){
									moveDown(false);
								}
								if(cursorY>targetY){
									moveUp(false);
								}
							}else	if(cursorY==targetY){
								if(cursorX<targetX){
									moveRight(false);
								}
								if(cursorX>targetX){
									moveLeft(false);
								}
							}else if(cursorX>targetX && cursorY>targetY){
								if(tryMoveLeft()|| tryMoveUp()||moveLeft(false)){
									
								}else{
									moveUp(false);
								}
							}else if(cursorX<targetX && cursorY>targetY){
								if(tryMoveRight()|| tryMoveUp()||moveRight(false)){
							
								}else{
									moveUp(false);
								}
							}else if(cursorX>targetX && cursorY<targetY){
								if(tryMoveLeft()|| tryMoveDown()||moveLeft(false)){
							
								}else{
									moveDown(false);
								}
							}else if(cursorX<targetX && cursorY<targetY){
								if(tryMoveRight()|| tryMoveDown()||moveRight(false)){
						
								}else{
									moveDown(false);
								}
							}
						
						}
					
					}
				
			break;
			case 5:
				if(getStateTime()>4000){
					changeMode(7);
				}
			break;
			case 6: {
				// Human choice: the node becomes the cell's pending owner, with its colour and 0
				// coins, the type is unlocked and the cell gets its coordB.
				CellState cell=currentState();
										
				cell.clearBackup();
				cell.setSavedValue3(nodes[currentNode][0]);
				cell.setSavedValue2(nodes[currentNode][1]);
				cell.setSavedValue4(0);
				boolean unlockedBefore=true;
				// unlockedBefore is false only on the first unlock of this type, which gives coordB 0.
				// Later unlocks draw 1..3. coordB is set only while it is still -1.
				if(!unlocked[cell.getCoordA()]){
														
					unlockedBefore=false;
				}
				unlocked[cell.getCoordA()]=true;		
										
				if(cell.getCoordB()==-1){
					if(unlockedBefore){
						cell.setCoordB(randomRange(1, 4));
					}else{
						
						cell.setCoordB(0);
					}
											
				}
				
				// update returns the tile code to the host. Mode 7 is set first, so the result is
				// taken over when steps resume, and init drops any keys held into the mini-game.
				int code=tileToCode(currentTileType());
				
				changeMode(7);
				
				init();
				
				return code;
			}
			case 7: {
				// Takes over the result held in the saved values. A savedValue1 lower than the
				// current value, or a cell that has no value yet (curValue1 -1), moves the cell to
				// the saved owner. A savedValue1 of -1 means there is no result and pays nothing.
				settingsDirty=true;
				
				boolean upgraded=false;
				int coins=0;
				
				CellState state=currentState();
				boolean empty=(state.getSavedValue1()==-1);
				
				if(!empty){
					if(state.getSavedValue1()<state.getCurValue1()){
						upgraded=true;
						
						// the last tile of the previous owner loses its flag
						if(countMatching(currentTileType(), state.getCurValue3()-1)==1){
							clearFlag(currentTileType(), state.getCurValue3()-1);
						}
						// The new owner gains the type's bit. The coins are the saved coins, plus
						// 20 when the cell holds a marker: saved coins of 15 on a marker give 35.
						setFlag(currentTileType(), state.getSavedValue3()-1);
						
						coins=state.getSavedValue4();
						if(currentMarkers()>0){
							coins+=20;
						}
						state.applySaved(true);
					}else if(state.getCurValue1()==-1){
						upgraded=true;
						
						setFlag(currentTileType(), state.getSavedValue3()-1);
						
						coins=state.getSavedValue4();
						if(currentMarkers()>0){
							coins+=20;
						}
						state.applySaved(true);
					}else{
						coins=state.getSavedValue4();
					}
				}
				
				if(!empty){
					nodes[currentNode][4]+=coins;
				}
				
				Camera2.refresh(this);
				
				// A takeover plays the upgrade animation (mode 10) and shows a banner unless the
				// node now holds four types; otherwise mode 12 ends the turn.
				if(upgraded){
					changeMode(10);
					if(nodes[currentNode][2]==0 && countUpgrades(currentNode)<4){
						showMessage(GameCanvas.getText(141),false);
					}
					if(nodes[currentNode][2]==1 && countUpgrades(currentNode)<4){
						showMessage(GameCanvas.getText(144),true);
					}
				}else{
					changeMode(12);
					if(nodes[currentNode][2]==1){
						showMessage(GameCanvas.getText(145),true);
					}
				}
				
				// Only nodes with index 2 equal to 0 raise the global musicChanged flag.
				if(nodes[currentNode][2]==0){
					BaseCanvas.musicChanged=true;
				}
			}
			break;
			case 9:
				// Waits for an action from a key or the soft key, whichever type of node is
				// current.
				if(!actionPressed && !actionFired) break;
				Camera2.endScene();
				
				if(nodes[currentNode][2]==0){
					 return 19;
				 }else{
					 return 20;
				 }
				 
			case 10:
				
				if(getStateTime()>2500){
					changeMode(12);
				}
				
			break;
			case 11:
				// Markers move at the start of each turn. A human node gets cursor control (mode
				// 3) and a banner: it names the first other node holding three types, or else
				// shows a hint chosen by change index 0..2.
				if(nodes[currentNode][2]==0){
					moveMarkers();
					
					changeMode(3);
					
					int completed=-1;
				
					for(int i=0;i<nodes.length;i++){
						
						if(countUpgrades(i)>=3 && i!=currentNode){
							completed=i;
							break;
						}
					}
					
					if(completed!=-1 && completed!=currentNode){
						showMessage(GameCanvas.replaceParams(GameCanvas.getText(134),new String[]{Integer.toString(nodes[completed][0])}),false);
					
					}else{
						if(nodes[currentNode][2]==0){
						
							switch(nodes[currentNode][5]){
							case 0:
								showMessage(GameCanvas.getText(136),false);
								break;
							case 1:
								showMessage(GameCanvas.getText(137),false);
								break;
							case 2:
								showMessage(GameCanvas.getText(135),false);
								break;
							
							}
						
						}
					}
							
				}else{
					// A CPU node moves the markers, plans its target and starts walking toward it
					// (mode 4).
					moveMarkers();
					planNextTarget();
					changeMode(4);
				}
			
			break;
			case 12: {
				// completed ends as the highest node index holding four or more types.
				int completed=-1;
			
				for(int i=0;i<nodes.length;i++){
					
					if(countUpgrades(i)>=4){
						completed=i;
					}
				}
				
				if(completed!=-1){
					// A won board is over: drop its save, so it cannot be continued.
					GameCanvas.saveRecordStoreIfAllowed("BGD", null, 0);
					changeMode(9);
					settingsDirty=true;
				}else{
					// Not won: the board is saved, and then a node with 75 coins pays for an extra
					// turn (mode 14); otherwise the next node starts (mode 2). Example: 80 coins
					// leave 5, and the same node plays again.
					storeState();
	
					if(nodes[currentNode][4]>=75){
						nodes[currentNode][4]-=75;
						settingsDirty=true;
						changeMode(14);
						if(nodes[currentNode][2]==1){
							showMessage(GameCanvas.replaceParams(GameCanvas.getText(139),new String[]{Integer.toString(75)}),true);
						}
					}else{
						advanceNode();
						settingsDirty=true;
						changeMode(2);
					}
					
				}
			}
			break;
			case 13:
				// After 2 s a human node goes on to the mini-game hand-off (mode 6); a CPU node
				// gets a computed result from upgradeTile and then waits 4 s in mode 5.
				if(getStateTime()>2000){
					if(nodes[currentNode][2]==0){
						changeMode(6);
					}else{
						upgradeTile();
						showMessage(GameCanvas.getText(143),true);
						changeMode(5);
					}
				}
			break;
			case 15:
				if(nodes[currentNode][2]==0 && (actionPressed||actionFired)){
					changeMode(11);
					settingsDirty=true;
				}else if(nodes[currentNode][2]==1 && getStateTime()>1300){
					changeMode(11);
					settingsDirty=true;
				}
			break;
			case 99: {
				
				// Builds the board and ends it at once if a node already holds four types;
				// otherwise it takes the 75-coin charge from a node that can pay it.
				buildBoard();
				
				int completed1=-1;
				
				for(int i=0;i<nodes.length;i++){
					
					if(countUpgrades(i)>=4){
						completed1=i;
					}
				}
				
				if(completed1!=-1){
					changeMode(9);
					break;
				}
				
				boolean paid=nodes[currentNode][4]>=75;
				if(paid){
					nodes[currentNode][4]-=75;
				}
				
				if(restored && !paid){
					advanceNode();
				}
				
				// A random tile cell becomes the cursor's starting position.
				findAnyTarget(true);
				changeMode(2);
			}
			break;
			case 999:
				if(getStateTime()>2000){
								
				CellState cell=currentState();
										
				cell.clearBackup();
				cell.setSavedValue3(nodes[currentNode][0]);
				cell.setSavedValue2(nodes[currentNode][1]);
				cell.setSavedValue4(0);
				boolean unlockedBefore=true;
				if(!unlocked[cell.getCoordA()]){
														
					unlockedBefore=false;
				}
				unlocked[cell.getCoordA()]=true;		
										
				if(cell.getCoordB()==-1){
					if(unlockedBefore){
						cell.setCoordB(randomRange(1, 4));
					}else{
						
						cell.setCoordB(0);
					}
											
				}
				
				// The fixed result 10 becomes the node's saved value for mode 7 to take over.
				cell.setSavedValue1(10);
				
				changeMode(7);
				
				init();
									
				}
				
			break;
			default:
				break;
			
		}
		
		updateScroll();
		
		return -1;
		
	}
		
	/**
	 * Computes a CPU result. It sets the cell up as mode 6 does, then lets a fresh CellState load
	 * the cell's type and coordB. Its values become the saved result when the cell is empty or
	 * when the loaded value is lower than the current one.
	 */
	private void upgradeTile(){
	
		CellState cell=currentState();
						
		cell.clearBackup();
		cell.setSavedValue3(nodes[currentNode][0]);
		cell.setSavedValue2(nodes[currentNode][1]);
		cell.setSavedValue4(0);
		boolean unlockedBefore=true;
		if(!unlocked[cell.getCoordA()]){
												
			unlockedBefore=false;
		}
		unlocked[cell.getCoordA()]=true;		
								
		if(cell.getCoordB()==-1){
			if(unlockedBefore){
				cell.setCoordB(randomRange(1, 4));
			}else{
				
				cell.setCoordB(0);
			}
									
		}
		
		CellState temp=new CellState();
		
		// set backup data - state to be animated
		if(cell.getCurValue1()==-1){
			// empty tile
			
			temp.loadCell(cell.getCoordA(),cell.getCoordB(),0);
		
			cell.setSavedValue1(temp.getCurValue1());
			cell.setSavedValue2(nodes[currentNode][1]);
			cell.setSavedValue4(temp.getCurValue4());
			cell.setSavedValue3(nodes[currentNode][0]);
			
			cell.setSavedList(temp.getCurrentList());
											
		}else{
			
			// randomRange(0, 1) always returns 0, so the third argument here is 1; an empty cell
			// uses 0.
			temp.loadCell(cell.getCoordA(),cell.getCoordB(),1+randomRange(0, 1));
														
			if(temp.getCurValue1()<cell.getCurValue1()){
				cell.setSavedValue1(temp.getCurValue1());
				cell.setSavedValue2(nodes[currentNode][1]);
				cell.setSavedValue4(temp.getCurValue4());
				cell.setSavedValue3(nodes[currentNode][0]);
				cell.setSavedList(temp.getCurrentList());
			}else{
								
				// update flag 
				flags[cursorY][cursorX]=1;
			}
							
		}
		
		temp=null;
		
	}
	
	/**
	 * Counts the finished turn in the leaving node's change index, then passes play to the next
	 * node, wrapping from the last node to 0.
	 */
	private void advanceNode(){
		
		nodes[currentNode][5]++;
	
		if(++currentNode==nodes.length){
			currentNode=0;
		}
		
	}


	/**
	 * Returns 0..range inclusive, and 0 when range is below 0. Example: a range of 4 takes nextInt
	 * modulo 5.
	 */
	private int randomIndex(int range){
		range++;
		if(range<=0){ return 0; };
		return Math.abs(random.nextInt())%range;
	}
	
	/**
	 * Returns min..max-1. max must exceed min, since Random.nextInt needs a positive bound;
	 * randomRange(1, 4) gives 1, 2 or 3.
	 */
	public int randomRange(int min,int max){
		return min+random.nextInt(max-min);
	}

	// pseudo-random animation offset per cell
	private int hashOffset(int tx,int ty){
		// Multiplication binds before ^, so z is ((ty*tx+1)*69069)^ty. Three more multiply-add
		// rounds spread the bits, and bits 10..25 give an offset of 0..65535. Cells with the same
		// product, such as (1,2) and (2,1), still differ through the xor with ty.
		int z,w,v,u;
	
		z=(ty*tx+1)*69069^ty;
		w=(z+1)*69069;
		v=(w+1)*69069;
		u=(v+1)*69069;
	
		return ((u>>10)&0xffff);
	}
	
	/**
	 * Position of the id in tileIds, or -1 for any other id.
	 */
	private int tileToIndex(int spriteId){
		int index=-1;
		if(spriteId==65585){
			index=0;
		}else if(spriteId==65583){
			index=1;
		}else if(spriteId==65587){
			index=2;
		}else if(spriteId==65584){
			index=3;
		}else if(spriteId==65588){
			index=4;
		}else if(spriteId==65586){
			index=5;
		}
		
		return index;
	}
	
	/**
	 * 10..15 in tileIds order, returned from tick to the host; -1 for any other id.
	 */
	private int tileToCode(int spriteId){
	
		int code=-1;
		if(spriteId==65585){
			code=10;
		}else if(spriteId==65583){
			code=11;
		}else if(spriteId==65587){
			code=12;
		}else if(spriteId==65584){
			code=13;
		}else if(spriteId==65588){
			code=14;
		}else if(spriteId==65586){
			code=15;
		}
		
		return code;
		
	}
	
	/**
	 * The same icon pairs as renderMenu; colour 0 and any value outside 1..3 use the first pair.
	 */
	private int nodeIconId(int nodeId){
		
		int id=-1;
		
		switch(nodes[nodeId][1]){
			case 1:
				
				id=(nodes[nodeId][2]==1)?131136:65624;
			break;
			case 2:
				
				id=(nodes[nodeId][2]==1)?131131:65626;
			break;
			case 3:
				
				id=(nodes[nodeId][2]==1)?131130:65628;
			break;
			default:
				
				id=(nodes[nodeId][2]==1)?131141:65625;
			break;
			
		}
	
		return id;
	}
	
	/**
	 * Counts how many of the six type bits (1 to 32) are set, ignoring any other bit. Example:
	 * 0x0B has bits 8, 2 and 1 set, giving 3.
	 */
	private int countUpgrades(int id){
		
		int count=0;
		
		if((nodes[id][3]&8)!=0) count++;
		if((nodes[id][3]&2)!=0) count++;
		if((nodes[id][3]&0x20)!=0) count++;
		if((nodes[id][3]&1)!=0) count++;
		if((nodes[id][3]&0x10)!=0) count++;
		if((nodes[id][3]&4)!=0) count++;
		
		return count;
	}
	
	/**
	 * True while the current node lacks that type's bit, using the same bit per type as hasFlag;
	 * an id not in tileIds tests bit 0x10.
	 */
	private boolean isTileAvailable(int type){
		
		if(type==65585){
			return (nodes[currentNode][3]&1)==0;
		}else if(type==65583){
			return (nodes[currentNode][3]&4)==0;
		}else if(type==65587){
			return (nodes[currentNode][3]&0x20)==0;
		}else if(type==65584){
			return (nodes[currentNode][3]&8)==0;
		}else if(type==65588){
			return (nodes[currentNode][3]&2)==0;
		}else if(type==65586){
			return (nodes[currentNode][3]&0x10)==0;
		}
		
		return (nodes[currentNode][3]&0x10)==0;
	}
	

	/**
	 * Moves every marker to a random tile cell that has none. The scan goes on after each move, so
	 * a marker moved to a later cell is met again and moved once more.
	 */
	private void moveMarkers(){
		
		for(int ty=0;ty<rows;ty++){
			for(int tx=0;tx<columns;tx++){
				if(markerAt(tx, ty)>0){
							
					int len=0;
					
					clearCandidates();
					
					// find new random position for current marker
					for(int j=0;j<rows;j++){
						for(int i=0;i<columns;i++){
							// Cells that hold a marker, the one being moved included, are left
							// out, so a marker lands on a different cell.
							if(tiles[j][i]>0 &&(markerAt(i, j)==0) ){
								candidateX[len]=i;
								candidateY[len++]=j;
							}
							
						}
					}
					
					int index=pickCandidate();
					
					setMarker(candidateX[index],candidateY[index],markerAt(tx, ty));
					setMarker(tx,ty,0);
						
				}
				
			}
						
		}
	
		lastPlaceTick=gameTime;
	
	}
	
	private void clearCandidates(){

		for(int i=0;i<candidateX.length;i++){
			
			candidateX[i]=-1;
			candidateY[i]=-1;
		
		}
		
	}

	/**
	 * maxSpace is the number of filled entries before the first -1, and randomIndex(maxSpace-1)
	 * then gives 0..maxSpace-1. Example: 5 entries give an index from 0 to 4.
	 */
	private int pickCandidate(){
		
		int maxSpace=candidateX.length;
		// compute available space
		for(int i=0;i<candidateX.length;i++){
			
			if(candidateX[i]==-1){
				maxSpace=i;
				break;
			}
			
		}
		
		return randomIndex(maxSpace-1);
	}

	
	/**
	 * Chooses the CPU's target. With three types held, it goes for another node's cell of a type
	 * it lacks, or else an empty cell. Otherwise, when a node holding three types plays right
	 * after it, it goes for that node's cells, preferring types it lacks; in every other case
	 * planWithinBudget decides. If nothing was set, findAvailableTarget is tried.
	 */
	private void planNextTarget(){
		
		targetX=-1;
		targetY=-1;
		
		if(countUpgrades(currentNode)==3){
			
			for(int i=0;i<tileIds.length;i++){
				if(isTileAvailable(tileIds[i])){
					if(findTargetOfType(-1, tileIds[i])){
						return ;
					}
				}
			}
			
			findEmptyTarget(true);
			
		}else{
			
			int rival=-1;
			
			for(int i=0;i<nodes.length;i++){
				if(countUpgrades(i)==3 && i!=currentNode){
					rival=i;
					break;
				}
						
			}
			
			// The rival plays next when it is currentNode+1, or node 0 while the current node is
			// the last. Example: with 3 nodes, current node 2 and rival 0, the rival plays next.
			if(rival==-1){
				
				planWithinBudget();
				
			}else if(rival!=currentNode+1 && !(rival==0 && currentNode==nodes.length-1)){
				
				planWithinBudget();
				
			}else{
				
					for(int i=0;i<tileIds.length;i++){
						if(isTileAvailable(tileIds[i])){
							if(findTargetOfType(nodes[rival][0],tileIds[i])){
								return ;
							}
						}
					}
					
					findTargetOfType(nodes[rival][0],-1);
				
			}
		}
	
		// Reached when a branch left no target, such as a findMarkedTarget that found no marker.
		if(targetX==-1 || targetY==-1){
			
			findAvailableTarget();
			
		}
		
	}
	
	/**
	 * When 20 marker coins would reach the 75 for an extra turn, a marked cell is targeted;
	 * otherwise an empty cell, marked if possible. Example: 55 coins plus 20 make 75, so a marker
	 * is chosen.
	 */
	private void planWithinBudget(){
		
		if(nodes[currentNode][4]+20>=75){
			findMarkedTarget();
		}else{
			findEmptyTarget(true);
		}
		
	}
	
	/**
	 * Picks a random empty tile cell (curValue1 -1). In strict mode the cell must also hold a
	 * marker; finding none retries once without that rule.
	 */
	private void findEmptyTarget(boolean strict){
		int len=0;
		boolean available=false;
		
		clearCandidates();
		
		for(int ty=0;ty<rows;ty++){
			for(int tx=0;tx<columns;tx++){
				CellState current=stateAt(tx,ty);
				
				if(tiles[ty][tx]>0 && (current.getCurValue1()==-1) && ((strict && markerAt(tx, ty)>0)||(!strict))){
						candidateX[len]=tx;
						candidateY[len++]=ty;
						available=true;
						
				}
			}
		}
		
		if(available){
			// pick randomly one of the targets
			int index=pickCandidate();
			
			targetY=candidateY[index];
			targetX=candidateX[index];
		}
			
		if(strict&&!available){
			
			findEmptyTarget(false);
		}
	}
	
	/**
	 * Picks a random tile cell holding a marker, leaving the target unchanged when there is none.
	 */
	private void findMarkedTarget(){
		int len=0;
		boolean available=false;
		
		clearCandidates();
		
		for(int ty=0;ty<rows;ty++){
			for(int tx=0;tx<columns;tx++){
				if(tiles[ty][tx]>0 && markerAt(tx, ty)>0){
						candidateX[len]=tx;
						candidateY[len++]=ty;
						available=true;
				}
			}
		}
		
		if(available){
			// pick randomly one of the targets
			int index=pickCandidate();
			
			targetY=candidateY[index];
			targetX=candidateX[index];
		}
		
	}
	
	/**
	 * Picks a random tile cell for the cursor (true) or for the target (false).
	 */
	private void findAnyTarget(boolean cursor){
		int len=0;
		boolean available=false;
		
		clearCandidates();
		
		for(int ty=0;ty<rows;ty++){
			for(int tx=0;tx<columns;tx++){
				if(tiles[ty][tx]>0){
					
						candidateX[len]=tx;
						candidateY[len++]=ty;
						available=true;
						
				}
			}
		}
		
		if(available){
			// pick randomly one of the targets
			int index=pickCandidate();
			
			if(cursor){
				cursorY=candidateY[index];
				cursorX=candidateX[index];
			}else{
				targetY=candidateY[index];
				targetX=candidateX[index];
			}
			
		}
		
	}
	
	/**
	 * Picks a random tile cell whose type the current node does not hold yet.
	 */
	private void findAvailableTarget(){
		int len=0;
		boolean available=false;
		
		clearCandidates();
		
		for(int ty=0;ty<rows;ty++){
			for(int tx=0;tx<columns;tx++){
				if(tiles[ty][tx]>0 && isTileAvailable(tiles[ty][tx])){
					
						candidateX[len]=tx;
						candidateY[len++]=ty;
						available=true;
						
				}
			}
		}
		
		if(available){
			// pick randomly one of the targets
			int index=pickCandidate();
			
			targetY=candidateY[index];
			targetX=candidateX[index];
		}
		
	}
	
	
	/**
	 * owner -1 means any other node's cell; otherwise the cell's value3 must equal owner. Cells
	 * flagged by upgradeTile are always skipped.
	 */
	private boolean findTargetOfType(int owner,int type){
		
		int len=0;
		boolean available=false;
		
		clearCandidates();
		
		for(int ty=0;ty<rows;ty++){
			for(int tx=0;tx<columns;tx++){
				CellState current=stateAt(tx,ty);
				if(owner==-1){
					if(current.getCurValue3()!=-1 && (current.getCurValue3()!=nodes[currentNode][0]) &&
						type==tileTypeAt(tx,ty) && flags[ty][tx]==0){
						candidateX[len]=tx;
						candidateY[len++]=ty;
						available=true;
					}
				}else{
					if(current.getCurValue3()==owner && type==tileTypeAt(tx,ty) && flags[ty][tx]==0){
						candidateX[len]=tx;
						candidateY[len++]=ty;
						available=true;
					}
				}
			}
		}
		
		if(available){
			// pick randomly one of the targets
			int index=pickCandidate();
			
			targetY=candidateY[index];
			targetX=candidateX[index];
		}
		
		return available;
	}
	
	/**
	 * Counts the cells of the given type whose curValue3 equals the current node's player number.
	 */
	private int countTilesOfType(int type){
		
		int count=0;
		
		for(int ty=0;ty<rows;ty++){
			for(int tx=0;tx<columns;tx++){
				CellState c=stateAt(tx, ty);
				if(c.getCurValue3()==nodes[currentNode][0] && type==tileTypeAt(tx,ty)){
					count++;
				}
			}
		}
		
		return count;
	}
		/**
		 * Each pressed direction moves in turn, in the order left, right, up, down, with wrapping,
		 * and the result is that of the last one tried. A key is ignored at its own edge, so
		 * wrapping happens only when no tile cell lies between the cursor and the edge.
		 */
		private boolean moveToNeighbor(){
		
		boolean moved=false;
		
		if(leftKey&&cursorX>0){
			moved=moveLeft(true);
		}
	
		if(rightKey&&cursorX<columns-1){
			moved=moveRight(true);
		}

		
		if(upKey&&cursorY>0){
			moved=moveUp(true);
		}
		if(downKey&& cursorY<rows-1){
			moved=moveDown(true);
		}
		
		
		return moved;
	}
	
	/**
	 * player is compared after adding one, so passing getCurValue3()-1 compares against
	 * getCurValue3() itself.
	 */
	private int countMatching(int tileType,int player){
		int items=0;
		for(int ty=0;ty<rows;ty++){
			for(int tx=0;tx<columns;tx++){
				CellState current=stateAt(tx,ty);
				if(tiles[ty][tx]==tileType && current.getCurValue3()==player+1){
					items++;
				}
			}
		}
		
		return items;
	}
	
	/**
	 * Scans toward the edge for the next tile cell. With wrap it wraps to the far side and scans
	 * again.
	 */
	private boolean moveUp(boolean wrap){
		int tmpX=cursorX;
		int tmpY=cursorY;
	
		while(tmpY>0){
			tmpY--;
			if(isTileSet(tmpX, tmpY)){
				cursorY=tmpY;
				return true;
			}
		}
		
		// The scan has reached row 0, so wrapping restarts below the last row and tests every row
		// upward. When the cursor's own cell is the only tile cell in its column, it ends there
		// and returns true.
		if(wrap && tmpY<=0){
			tmpY=rows;
			while(tmpY>0){
				tmpY--;
				if(isTileSet(tmpX, tmpY)){
					cursorY=tmpY;
					return true;
				}
			}
			
		}
		
		
		return false;
	}
	
	/**
	 * One step only. The caller must keep cursorY above 0, since isTileSet indexes the grid
	 * directly.
	 */
	private boolean tryMoveUp(){
		int tmpX=cursorX;
		int tmpY=cursorY;
	
		tmpY--;
		if(isTileSet(tmpX, tmpY)){
			cursorY=tmpY;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Mirror of moveUp toward the bottom; wrapping restarts from -1.
	 */
	private boolean moveDown(boolean wrap){
		int tmpX=cursorX;
		int tmpY=cursorY;
			
		while(tmpY<rows-1){
			tmpY++;
			if(isTileSet(tmpX, tmpY)){
				cursorY=tmpY;
				return true;
			}
		}
		
		if(wrap && tmpY>=rows-1){
			tmpY=-1;
			while(tmpY<rows-1){
				tmpY++;
				if(isTileSet(tmpX, tmpY)){
					cursorY=tmpY;
					return true;
				}
			}
		}
		
		
		return false;
	}
	
	private boolean tryMoveDown(){
		int tmpX=cursorX;
		int tmpY=cursorY;
			
		tmpY++;
		if(isTileSet(tmpX, tmpY)){
			cursorY=tmpY;
			return true;
	
		}
		
		return false;
	}
	
	/**
	 * Mirror of moveUp along the row toward column 0; wrapping restarts from columns.
	 */
	private boolean moveLeft(boolean wrap){
		int tmpX=cursorX;
		int tmpY=cursorY;
	
		while(tmpX>0){
			tmpX--;
			if(isTileSet(tmpX, tmpY)){
				cursorX=tmpX;
				return true;
	
			}
		}
		
		if(wrap && tmpX<=0){
			tmpX=columns;
			while(tmpX>0){
				tmpX--;
				if(isTileSet(tmpX, tmpY)){
					cursorX=tmpX;
					return true;
		
				}
			}
			
		}
		
		
		return false;
	}

	/**
	 * One step only; the caller must keep cursorX above 0.
	 */
	private boolean tryMoveLeft(){
		int tmpX=cursorX;
		int tmpY=cursorY;
	
		tmpX--;
		if(isTileSet(tmpX, tmpY)){
			cursorX=tmpX;
			return true;
		}
		
		return false;		
	}
	
	/**
	 * Mirror of moveLeft toward the last column; wrapping restarts from -1.
	 */
	private boolean moveRight(boolean wrap){
		int tmpX=cursorX;
		int tmpY=cursorY;
	
	
		while(tmpX<columns-1){
			tmpX++;
			if(isTileSet(tmpX, tmpY)){
				cursorX=tmpX;
				return true;
	
			}
		}
		
		if(wrap && tmpX>=columns-1){
			tmpX=-1;
			while(tmpX< columns-1){
				tmpX++;
				if(isTileSet(tmpX, tmpY)){
					cursorX=tmpX;
					return true;
		
				}
			}
			
		}
		
		
		return false;
	}
	
	/**
	 * One step only; the caller must keep cursorX below columns-1.
	 */
	private boolean tryMoveRight(){
		int tmpX=cursorX;
		int tmpY=cursorY;
	
	
		tmpX++;
		if(isTileSet(tmpX, tmpY)){
			cursorX=tmpX;
			return true;
		}
			
		return false;
	}
	
	/**
	 * Eases the view a tenth of the way per step toward centring the cursor cell, then clamps it
	 * to the map. Example: tile width 32, cursor column 5, screen width 240 and scrollX 0 give
	 * (160-120-0)/10 = 4. Integer division stops the easing within 9 pixels of the goal.
	 */
	private void updateScroll(){
				
		int w=screenWidth/2;
		int h=screenHeight/2;
		
		scrollX+=((cursorX*tileWidth)-w-scrollX)/10;
		scrollY+=((cursorY*tileHeight)-h-scrollY)/10;
				
		if(scrollX < 0)
			scrollX = 0;
		// When the map is narrower than the screen, this clamp runs last and leaves a negative
		// scroll.
		if(scrollX > mapWidth - screenWidth)
			scrollX = mapWidth - screenWidth;
		if(scrollY < 0)
			scrollY = 0;
		if(scrollY > mapHeight - screenHeight)
			scrollY = mapHeight - screenHeight;
	
	}
	
	/**
	 * Title drawn by renderDialog; set by showDialog.
	 */
	private static String dialogText;
	
	/**
	 * The dialog is created once and shared by every instance, sized from the screen at that first
	 * call. Each call sets the title and adds button 0 labelled with option, drawn in the static
	 * dialogFont.
	 */
	public static void showDialog(String title,String option,Font2 f){
		
		if(dialog==null){
			dialog=new MenuPanel();
			dialog.setup(1,1,3);
			dialog.applyFonts(f,f,f);
			dialog.setShortcut(1, 0);
			dialog.setStyle(2);
			dialogX=GameCanvas.getScreenWidth()*15/100;
			dialogY=GameCanvas.getScreenHeight()*15/100;
			dialogWidth=GameCanvas.getScreenWidth()*70/100;
			dialogHeight=GameCanvas.getScreenHeight()*70/100;
		}
		dialogText=title;
		dialog.addButton(0,1,option,(Image[])null,-1);
		dialog.setItemFont(0,dialogFont);
		dialog.setOrigin(dialogX,dialogY,dialogWidth,dialogHeight);
		
	}

	/**
	 * Bit per type: 65585 is 1, 65588 is 2, 65583 is 4, 65584 is 8, 65586 is 16 and 65587 is 32.
	 * An id not in tileIds tests no bit and gives false.
	 */
	private boolean hasFlag(int typeId,int nodeIndex){
		
		int value=0;
		
		if(typeId==65585){
			value=1;
		}else if(typeId==65583){
			value=4;
		}else if(typeId==65587){
			value=32;
		}else if(typeId==65584){
			value=8;
		}else if(typeId==65588){
			value=2;
		}else if(typeId==65586){
			value=16;
		}
		
		return (nodes[nodeIndex][3]&value)!=0;
	}
	
	/**
	 * player is zero based: it is a node's index-0 value minus one. Callers pass
	 * getCurValue3()-1 or getSavedValue3()-1.
	 */
	private void setFlag(int typeId,int player){
		
		int value=0;
		
		if(typeId==65585){
			value=1;
		}else if(typeId==65583){
			value=4;
		}else if(typeId==65587){
			value=32;
		}else if(typeId==65584){
			value=8;
		}else if(typeId==65588){
			value=2;
		}else if(typeId==65586){
			value=16;
		}
		
		nodes[indexOfPlayer(player)][3]|=value;
		
	}
	
	/**
	 * Uses the same bits as setFlag; an id not in tileIds clears nothing.
	 */
	private void clearFlag(int typeId,int player){
		
		int value=0;
		
		if(typeId==65585){
			value=1;
		}else if(typeId==65583){
			value=4;
		}else if(typeId==65587){
			value=32;
		}else if(typeId==65584){
			value=8;
		}else if(typeId==65588){
			value=2;
		}else if(typeId==65586){
			value=16;
		}
		
		nodes[indexOfPlayer(player)][3]&=~value;
		
	}
	
	/**
	 * Finds the node whose index-0 value equals player+1. It returns -1 when none matches, and
	 * setFlag and clearFlag would then index nodes with -1 and throw.
	 */
	private int indexOfPlayer(int player){
		for(int i = 0; i< nodes.length; i++) {
		
			if(nodes[i][0]==(player+1)){
				
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Marker at the cursor cell. The grids are indexed [row][column], while these helpers take x
	 * first.
	 */
	private int currentMarkers(){
		return markers[cursorY][cursorX];
	}
	
	private int markerAt(int tx,int ty){
		return markers[ty][tx];
	}
	
	private void setMarker(int x,int y,int value){
		markers[y][x]=value;
				
	}
	
	public CellState currentState(){
		return cellStates[cursorY][cursorX];
	}
	
	public CellState stateAt(int x,int y){
		return cellStates[y][x];
	}
	
	private int currentTileType(){
		return tiles[cursorY][cursorX];
	}
	
	private int stateValueAt(int x,int y){
		return cellStates[y][x].getCurValue1();
	}
	
	private int tileTypeAt(int x,int y){
		return tiles[y][x];
	}
	
	public void setPlayerX(int speed){
		
	}
	
	public void setPlayerY(int mode){
		
	}
	
	boolean isTileSet(int x,int y){
		return tiles[y][x]>0;
	}
	
	public void paintGhost(Graphics g) {	
	}
	
	/**
	 * Layout: level, six unlocked booleans, the node count, six ints per node, currentNode,
	 * columns, rows, and then each cell's state row by row; loadState reads the same order. Errors
	 * are only logged, which leaves a partial stream.
	 */
	public void saveState(DataOutputStream os) {
		try {
				os.writeInt(level);
				
				for(int i=0;i<6;i++){
					os.writeBoolean(unlocked[i]);
				}
				
				os.writeInt(nodes.length);
				for(int i=0;i<nodes.length;i++){
					
					for(int j=0;j<6;j++){
						os.writeInt(nodes[i][j]);
					}
				}
			
				os.writeInt(currentNode);
				
				os.writeInt(columns);
				os.writeInt(rows);
				
				for(int ty=0;ty<rows;ty++){
				
					for(int tx=0;tx<columns;tx++){
					
						cellStates[ty][tx].writeState(os);
					
					}
				
				}		
				
			}
			catch(Exception ex) {
				DebugLog.log(ex.getMessage());
			}
		
	}

	/**
	 * Resumes from "BGD". It reads the saveState layout, then sets mode 99 and restored, so the
	 * next step rebuilds tiles and markers from the map around the loaded cell states; the markers
	 * thus return to the map's positions. Without a record nothing changes.
	 */
	public void loadState() {
		byte[] buffer = GameCanvas.readRecord("BGD");
				
		// continue game
		if(buffer != null) {
		
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
				DataInputStream is = new DataInputStream(bis);
				
					level = is.readInt();
					
					// The base setup gets the level and 16 here, where startLevel passes its own
					// mode argument.
					super.setup(level,16);
					
					unlocked=new boolean[6];
					for(int i=0;i<6;i++){
						
						unlocked[i]=is.readBoolean();
					}
				
					// A new array replaces nodes, so an array passed earlier to startLevel no
					// longer sees changes.
					nodes=new int [is.readInt()][6];
					for(int i=0;i<nodes.length;i++){
						
						for(int j=0;j<6;j++){
							nodes[i][j]=is.readInt();
						}
					}
					currentNode=is.readInt();
					
					columns=is.readInt();
					rows=is.readInt();
					
					// Sized from the saved columns and rows, which buildBoard expects to match the
					// map's tile layer.
					cellStates=new CellState[rows][columns];
					for(int ty=0;ty<rows;ty++){
						
						for(int tx=0;tx<columns;tx++){
							cellStates[ty][tx]=new CellState();
							cellStates[ty][tx].readBackup(is);
						}
						
					}

					is.close();
					bis.close();
					
					random = new Random();
					
					changeMode(99);

					// restored is set only after the whole read has succeeded; a failure is logged
					// and leaves it unchanged.
					restored=true;
				
				} catch(Exception ex) {
					DebugLog.log(ex.getMessage());
				}
			}

	}
	
	/**
	 * Sets the soft keys for each mode. Ids 50 and 52 come back as commands that update turns into
	 * the action bit, and 9 makes update return 1. A CPU node's turn start offers only 9.
	 */
	private void applyInputSettings(){
		
		GameCanvas.clearSoftKeys();
		
		switch(mode){
			case 2:
			case 14:
			case 15:
				if(nodes[currentNode][2]==0){
					GameCanvas.setSoftKey(50, 1);
				}else{
					GameCanvas.setSoftKey(9, 0);
				}
				
				break;
			case 3:
				
				GameCanvas.setSoftKey(52, 1);
				GameCanvas.setSoftKey(9, 0);
			
			break;
			case 9:
				GameCanvas.setSoftKey(50, 1);
				
				break;
			default:
				GameCanvas.setSoftKey(9, 0);
				
				break;	 
		}			
	}
	
	public int getLevel(){
		return level;
	}
	
	
	/**
	 * Stores the new size for painting and for the scroll clamp; in mode 15 the size is also
	 * handed to the dialog's keyPressed.
	 */
	public void onResize(int w,int h){
		
		super.onResize(w, h);
		screenWidth=w;
		screenHeight=h;
		
		if(dialog!=null && getMode()==15){
			dialog.keyPressed(w, h);
		}
		
		if(Camera2.listener != null) {
			Camera2.listener.resize(w,h);
		}
		
	}

	// ---- the board's own frame, input, state and status members ----
	
	private int screenWidth, screenHeight;
	/**
	 * Board size in pixels, from the layer size times the tile size; it bounds the scroll.
	 */
	private int mapWidth, mapHeight;
	private Random random;
	
	/** The board map; loadStep(2) loads it (loadMap) for the level. */
	private LevelMap layers;
	
	/**
	 * -1 until startLevel or loadState sets mode 99.
	 */
	private int mode=-1;
	/**
	 * Milliseconds since the last changeMode, in 33 ms steps; the timed branches of tick read it.
	 */
	private int stateTime;
	/**
	 * Step clock in milliseconds, raised by 33 each tick; sprite animations are timed from it.
	 */
	private int gameTime;
	
	/**
	 * Makes the next update call applyInputSettings.
	 */
	private boolean settingsDirty;
	/**
	 * A soft-key id stored by handleKey for type 3, or -1 when there is none; update consumes it.
	 */
	private int pendingCommand=-1;
	
	// key bits: 0x1 left, 0x2 right, 0x4 up, 0x8 down, 0x10 fire, 0x20 soft-key action, 0x100 cheat
	private int inputFlags, prevInputFlags;
	// keys pressed (or repeated) since the last step; each press is taken by one step
	private int keyEvents;
	private boolean actionPressed, actionFired, leftKey, rightKey, upKey, downKey;
	private boolean cheatFlag;
	
	private Font2 statusFont;
	private String statusText;
	private boolean statusCpu;
	private int statusTime;
	
	/**
	 * Every mode change restarts stateTime; changing to the same mode, as mode 4 does, only
	 * restarts the timer.
	 */
	public void changeMode(int mode){
		this.mode=mode;
		stateTime=0;
	}
	
	public int getMode(){
		return mode;
	}
	
	public int getStateTime(){
		return stateTime;
	}
	
	/**
	 * statusTime ages the banner, which drawStatus hides once it passes 2500.
	 */
	public void updateTimers(int dt){
		stateTime+=dt;
		statusTime+=dt;
	}
	
	/** Sprites on the board are timed from gameTime when painted, so a step has nothing to move. */
	public void updateAnimations(){
	}
	
	/** Clears the keys, so that no press carries over into the next turn or mini-game. */
	public void init(){
		inputFlags=0;
		prevInputFlags=0;
		keyEvents=0;
		pendingCommand=-1;
		frameTime=0;
		actionPressed=actionFired=leftKey=rightKey=upKey=downKey=false;
	}
	
	public void setFont(Font2 f){
		statusFont=f;
	}
	
	public void applyPending(){
		pendingCommand=-1;
	}
	
	/**
	 * True while a 33 ms step is due. It hands that step the keys pressed since the previous one
	 * and the soft-key action raised since then.
	 */
	public boolean hasMoreEvents(){
		if(!hasPending()){
			return false;
		}
		leftKey=(keyEvents&0x1)!=0;
		rightKey=(keyEvents&0x2)!=0;
		upKey=(keyEvents&0x4)!=0;
		downKey=(keyEvents&0x8)!=0;
		actionPressed=(keyEvents&0x10)!=0;
		// True only on the first step after the action bit was set, because tick has copied the
		// bit into prevInputFlags by the next step.
		actionFired=(inputFlags&0x20)!=0 && (prevInputFlags&0x20)==0;
		keyEvents=0;
		return true;
	}
	
	/** Keys from the host: type 0 press, 1 release, 2 repeat, 3 soft key (key = its id). */
	public void handleKey(int key,int type){
		// A release clears the held bit but not keyEvents, so a press and release between two
		// steps is still seen once. An unmapped key gives bit 0 and changes nothing.
		super.handleKey(key, type);
		if(type==3){
			pendingCommand=key;
			return;
		}
		int bit=0;
		switch(GameCanvas.translateKey(key)){
			case 52: bit=0x1; break;
			case 54: bit=0x2; break;
			case 50: bit=0x4; break;
			case 56: bit=0x8; break;
			case 53: bit=0x10; break;
			case 35: bit=0x100; break;
		}
		if(type==1){
			inputFlags&=~bit;
		}else{
			inputFlags|=bit;
			keyEvents|=bit;
		}
	}
	
	public void setCheatMode(boolean enabled){
		cheatFlag=enabled;
	}
	
	/** True while the board runs a timed step of its own (CPU moves, banners, the tile animation). */
	public boolean isAnimating(){
		switch(mode){
			case 4: case 5: case 10: case 13: case 999:
				return true;
			case 2: case 14: case 15:
				return nodes[currentNode][2]==1;
		}
		return false;
	}
	
	public void resume(){
		settingsDirty=true;
	}
	
	/**
	 * Keeps the size used for painting and the scroll limits in step with the base class.
	 */
	public void setBounds(int x,int y,int w,int h){
		super.setBounds(x, y, w, h);
		screenWidth=w;
		screenHeight=h;
	}
	
	/** The board mode. */
	public int getState(){
		return mode;
	}
	
	/**
	 * The host plays the board's music while the status is neither 99 nor 100 (getLoadStatus
	 * stays 100): the mode, 99 while the board is built.
	 */
	public int getStatus(){
		return mode;
	}
	
	/** Loads the board map with the given resource id. */
	public void loadMap(int mapId){
		layers=LevelMap.load(mapId);
	}
	
	/** A message over the board for 2.5 s; cpu marks one about a CPU player's move. */
	public void showMessage(String text,boolean cpu){
		statusText=text;
		statusCpu=cpu;
		statusTime=0;
	}
	
	/**
	 * The banner sits one line height above the bottom edge, with grey behind CPU messages and
	 * blue behind the rest, and its text is centred.
	 */
	public void drawStatus(Graphics g){
		if(statusText==null || statusTime>2500){
			return;
		}
		int h=statusFont.getHeight()+8;
		int y=screenHeight-h-GameCanvas.getLineHeight();
		g.setColor(statusCpu?0x404040:0x003c78);
		g.fillRect(0,y,screenWidth,h);
		statusFont.drawString(g,statusText,screenWidth/2,y+4,Graphics.HCENTER|Graphics.TOP);
	}
	
	/**
	 * Writes the board to "BGD" at the end of each turn that is not won (mode 12, before the extra
	 * turn is paid), the point loadState resumes from: mode 99 pays again or passes to the next node.
	 */
	public void storeState(){
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		saveState(new DataOutputStream(bytes));
		GameCanvas.saveRecordStoreIfAllowed("BGD", bytes.toByteArray(), 0);
	}
	
	/** Mode 7 of a human turn: the board is not shown while the mini-game result is taken over. */
	public void paintFallback(Graphics g){
		g.setColor(0x000000);
		g.fillRect(0,0,screenWidth,screenHeight);
	}
	
	
}
