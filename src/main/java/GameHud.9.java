/*
 * Runs a set of numbered game screens (states 42 to 62), each with its own entry, per-frame
 * update, draw and key routines that the public dispatchers pick by state code. Setting nextState
 * requests a screen; enterState runs that screen's entry routine once and records it in
 * currentState, and the other dispatchers then route updates, painting and keys by currentState.
 * The counters array is shared and changes meaning per screen: state 61 is a grid where a cursor
 * moves and marks cells, state 62 is a lane where spawned numbered sprites are hit with digit keys
 * against a draining energy bar, and state 42 counts the last score into a total.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHud {
	GameCanvas game;
	
    /**
     * enterState compares these two; a new nextState (such as 42 from updateGame2) takes effect on
     * the next enterState call.
     */
    protected int nextState,currentState;
    protected int levelId;
	/**
	 * Scales state 62: at 5 a spawn burst is 4, the lane side is 52+5*15=127, a hit restores 160
	 * and a penalty costs 100.
	 */
	public int level = 5;
    public int keyCode = 0;
    
	public Image background;
	public Image wallImage;
	public Image digitImage;
	public Image iconImage2;
	public Image iconImage;
	public Image gameoverImage;
	public Image panelImage;
	public Image titleImage;
	public Image arrowImage;
	public Image markImage;
	public Image frameImage;
	public Image buttonImage;
	
	public static int bestScore = 0;
	/**
	 * While nonzero, state 62 does not record its score and the game-over screen loads the
	 * alternate star images.
	 */
	public static int bonus = 0;
	
	public byte[][] byteGrid;
    public ClipUtil drawer;
	public Sprite[] sprites;
	public PopupEffect[] effects;
	byte effectCount = 0;
	byte spriteCount = 0;
	short[] spawnOrder;
	public Image[] images;
	
	public String[] labels;	
	/**
	 * In state 61: [1] marked cells, [4]/[5] cursor column/row, [7] mark limit, [8]/[9] grid
	 * width/height. In state 62: [0] energy (max 1000), [1] score, [2] spawn countdown, [3] miss
	 * marker frames, [4] combo, [5] hit flash frames, [6] burst countdown.
	 */
	public int[] counters;	
	public int[][] laneRects;
	public int[][] spawnTable;
		
	public static final byte CELL_SIZE = 35;
	public static final byte DIGIT_BASE = (byte)'0';
	
	short[][] grid;
	boolean paused = false;
	int idleTicks = 0;
	int savedScore = 0;
	int bonus2 = 0;
	int animFrame = 0;
	int lives = 1;
	int letterIndex = 0;
	int lastKey = 0;
	byte cooldown = 0;
	byte nameLength;
	byte[] flags;
	int[] levelData;
	int[] slotValues;
	byte frameFlags = 0;
	boolean swayUp = false;
	String enteredName = "";
	Image backImage;
	Image hudImage;
	Image backBuffer;
    
	private void drawBoard(Graphics g) {
		int i;
		g.setColor(0x4893);
		g.fillRect(0, 0, 240, 320);
		int w,h;
		w = 55;h=65;
		// Centres the 55x65 cell pitch; with 4 columns, (240-220)/2=10, and with 4 rows,
		// (297-260)/2+25=43, leaving 25 px at the top for the bar.
		int offx = (240-counters[8]*w)/2;
		int offy = (297-counters[9]*h)/2+25;
		
		for(int y=0;y<counters[9];y++){
			for(int x=0;x<counters[8];x++){
				// The tens digit picks the 50-px tile frame from images[1]: 0 shows the first, 1,
				// 2, 13 and 14 the second, 3 to 12 the third plus a symbol.
				switch(grid[y][x]/10){
				case 0:					
					g.setClip(offx + w*x, offy+h*y, 50, 60);
					g.drawImage(images[1], offx + w*x, offy+h*y, 0);
					break;
				
				case 1:
				case 2:
				case 13:
				case 14:					
					g.setClip(offx + w*x, offy+h*y, 50, 60);
					g.drawImage(images[1], offx + w*x-50, offy+h*y, 0);
					break;
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					g.setClip(offx + w*x, offy+h*y, 50, 60);
					g.drawImage(images[1], offx + w*x-100, offy+h*y, 0);
					
					// cell symbol from a strip of 32-pixel icons
					g.setClip(offx + w*x+25-16, offy+h*y+30-16, 32, 32);
					// The ones digit picks the icon: a value of 53 shifts the strip left by
					// (3-1)*32=64 so the third icon shows through the clip.
					g.drawImage(images[2], offx + w*x+25-16-(grid[y][x]%10-1)*32, offy+h*y+30-16, 0);
                    break;
				}
				
			}
		}
		// Highlights the cursor cell with corner pieces 4 px outside the 50x60 tile.
		drawFrame(g, images[3], offx + w*counters[4]-4, offy + h*counters[5]-4, 59, 69, 0, 0, 0);
		
		for(i=0;i<effectCount;i++){
			if(effects[i].state!=0){
				effects[i].draw(g, 0, 0);
			}
		}
		// Clears the last cell or icon clip so the bar and dialog can draw anywhere.
		g.setClip(0, 0, 240, 320);
		// Only the last argument changes, flipping between true and false on even and odd frames.
		if(game.frameCounter%2==0){
			drawProgressBar(g, 0, 0, 240, counters[3]/10, counters[2], true);
		}else{
			drawProgressBar(g, 0, 0, 240, counters[3]/10, counters[2], false);
		}
		
		if(game.screenState==-5&&nextState==61){
			GameUtil.drawDialog(g, game.dialogMain, 3);
		}		
	}
	
	/**
	 * Accepts both raw key numbers and ASCII digits; 10 opens the menu through menuCursor and
	 * screenState -4.
	 */
	private void moveCursor(int keyCode) {
		switch(keyCode){
		default:
			break;
		case 10: {
			game.menuCursor = 1;
			game.screenState = -4;
		}break;
		
		case 5:
		case '5':{
			// Marks only while under the limit and counters[0] is not 2, and only empty cells
			// (tens 0); adding 10 keeps the ones digit, so 3 becomes 13.
			if(counters[1]<counters[7]&&counters[0]!=2){
				if(grid[counters[5]][counters[4]]/10==0){				
					grid[counters[5]][counters[4]] += 10 ;
					counters[1]++;
				}
			}
		}break;
		
		case 4:
		case '4':{
			// Column wraps: left from 0 goes to counters[8]-1, and right past the end goes back to
			// 0; rows wrap the same way.
			counters[4]--;
			if(counters[4]<=-1){
				counters[4] = counters[8]-1;
			}
		}break;
		case 6:
		case '6':{
			counters[4]++;
			if(counters[4]>=counters[8]){
				counters[4] = 0;
			}
		}break;
		
		case 2:
		case '2':{
			counters[5]--;
			if(counters[5]<=-1){
				counters[5] = counters[9]-1;
			}
		}break;
		case 8:
		case '8':{
			counters[5]++;
			if(counters[5]>=counters[9]){
				counters[5] = 0;
			}
		}break;
		
		}
		
	}
	private void onKeyNoop(int keyCode) {
	}
	// draws only the four 12x12 corners of a frame image around the given rectangle
	 void drawFrame(Graphics g, Image img, int x, int y, int w, int h,int rgb,int colour, int offx) {
		 // The image holds 12x12 corners as a 2x2 block; each clip shows one quarter, so right
		 // corners come from image column 12 by drawing at x+w-24.
		 g.setClip(x, y, 12, 12);
		 g.drawImage(img, x, y, 0);
		 g.setClip(x + w - 12, y, 12, 12);
		 g.drawImage(img, x + w - 12 - 12, y, 0);
		 g.setClip(x + w - 12, y + h - 12, 12, 12);
		 g.drawImage(img, x + w - 12 - 12, y + h - 12 - 12, 0);
		 g.setClip(x, y + h - 12, 12, 12);
		 g.drawImage(img, x, y + h - 12 - 12, 0);
	     
	 }
	
	/**
	 * Recomputes the lane square around (120,172): at level 5, side 127 and top-left (57,109).
	 */
	private void initStage2() {
		resetState();	
		if(bonus==0){
			level = 5;
		}else{
			level = 5;
			bonus = 1;
		}
				
		laneRects = new int[][] 
		{
				{ 120 - (52+level*15)/ 2, 172 - (52+level*15) / 2, 52+level*15, 52+level*15 }, };
		

		// Full energy, matching the cap a hit can restore.
		counters[0] = 1000;
		counters[1] = 0;
		counters[2] = 5;
		counters[3] = 0;
		
		
		counters[4] = 0;
		counters[5] = 0;
		
		// Player is sprite 0 at (120,320); anim 2 is the resting anim that the walk code in
		// updateGame2 waits for.
		initSprite(0, 0, 2, 2, 120, 320, 0,  8, 0, 0, 0);
		sprites[0].setAnim(2);
	}
	
	/**
	 * Per frame: spawns sprites, moves them, charges penalties, drains energy and walks the
	 * player.
	 */
	private void updateGame2() {
		// One tier of 1 to 6 is rolled per frame and given to all normal spawns made in that
		// frame.
		int tier = GameUtil.randomInt(6)+1;
		// While counters[6] runs, spawning happens only on even values above 30, so the final 30
		// ticks spawn nothing.
		if(counters[6]>0){
			counters[6]--;
			if(counters[6]>30&&counters[6]%2==0){
				// Gives 14, 16, 18 or 20.
				short type = (short)(GameUtil.randomInt(4)*2+14);
				for(int i=0;i<5;i++){	
					// x is -30 or 270, just off the left or right edge; up to five placements are
					// tried, a clashing one is deactivated and retried, and a negative index (no
					// slot) stops.
					int l = initSprite(-1, type, 2, 2, GameUtil.randomInt(2)*300-30, GameUtil.randomInt(380)-30, 3,   2, 0, 30, 1);
					if(l>-1){
						if(findCollision(l, sprites, null)>-1){
							sprites[l].active = 0;
						}else{
							break;
						}
					}else{
						break;
					}
				}
			}
		}else{
			// Every 43 frames the countdown restarts at 4+(5-level)*4; it spawns when divisible by
			// 4, so level 5 gives one wave (at 4) and level 3 gives three (12, 8, 4).
			if(game.frameCounter%43==0){
				counters[2] = 4+(5-level)*4;
			}
			if(counters[2]>0){
				if(counters[2]%4==0){
					short type = (short)(GameUtil.randomInt(4)*2+14);
					for(int i=0;i<5;i++){	
						int l = -1,rn = 0;
						// rare special sprites (type 7 or 8)
						if(GameUtil.randomInt(100)<3){
							l = initSprite(-1, type, 2, 2, GameUtil.randomInt(2)*300-30, GameUtil.randomInt(380)-30, 3 ,  2, 0, 30, 7+GameUtil.randomInt(2));
						}else{
							l = initSprite(-1, type, 2, 2, GameUtil.randomInt(2)*300-30, GameUtil.randomInt(380)-30, 3, 2, 0, 30, tier);
						}
						if(l>-1){
							if(findCollision(l, sprites, null)>-1){
								sprites[l].active = 0;
							}else{
								break;
							}
						}else{
							break;
						}
					}					
				}
				counters[2]--;
			}				
		}
			
		
		updateAll2();
		// A positive index from moveSprites costs 100+(5-level)*25 energy and breaks the combo.
		int index = moveSprites(true);
		if(index>0){
			counters[0] -= 100+(5-level)*(25);
			counters[4] = 0;
		}
		// Sprites within 80 px of the centre count their timer up to 6+24-2*level, 20 at level 5.
		for(int i=1;i<spriteCount;i++){
			if((sprites[i].active!=0)&&Math.abs(sprites[i].x-120)<80&&sprites[i].timer<6+(24-level*2)){
				sprites[i].timer++;
			}
		}
		
		// At zero energy the score is kept for the game-over count, recorded under 3 unless bonus
		// is set, all sprites are cleared and state 42 is requested; otherwise 3 drains per frame,
		// about 334 frames from full.
		if(counters[0]<=0){
			savedScore = counters[1];	
			if(bonus==0){
				game.recordScore(3, counters[1]);
			}
			for(int i=0;i<sprites.length;i++){
				sprites[i].active = 0;
			}
			nextState = 42;
		}else{
			counters[0] -= 3;
		}
		
		// the player sprite walks between both sides of the lane
		if(sprites[0].timer==1){
			if(sprites[0].anim ==2||sprites[0].anim ==6){
				sprites[0].x += 4;
				if(sprites[0].anim !=6){
					sprites[0].setAnim(6);
				}
				if(sprites[0].x>120+104){
					sprites[0].timer = -21;
					sprites[0].setAnim(2);
				}
				
			}
		}else if(sprites[0].timer==-1){
			if(sprites[0].anim ==2||sprites[0].anim ==7){
				sprites[0].x -= 4;
				if(sprites[0].anim !=7){
					sprites[0].setAnim(7);
				}
				if(sprites[0].x<120-94){
					sprites[0].timer = 21;
					sprites[0].setAnim(2);
				}
			}
		}else if(sprites[0].timer>1){
			sprites[0].timer--;
		}else if(sprites[0].timer<-1){
			sprites[0].timer++;
		}
	
	}
	private void drawGame(Graphics g) {
		
		g.drawImage(images[0], 0, 0, 0);
		
		ClipUtil.resetClip(0, 0, 240, 320);	
		int textx;
		if(counters[4]>1){
			// Centres an 89-px label plus 12 px per digit; a combo of 12 gives (240-113)/2=63.
			textx = (240 - (89+Integer.toString(counters[4]).length()*12))/2;
			if(counters[5]>0){
				ClipUtil.drawPanel(g, textx, 45, 59, 18);
				g.drawImage(images[4], textx, 45-18, 0);	
				drawNumberImage(g, images[3], textx+75+Integer.toString(counters[4]).length()*12+6, 45, counters[4], 12, 15, true);
				// The hit flash is counted down here while painting, so it lasts the 4 frames set
				// by onGameKey.
				counters[5]--;
			}else{			
				ClipUtil.drawPanel(g, textx, 45, 59, 18);
				if(game.frameCounter%2==0){
					g.drawImage(images[4], textx, 45, 0);
				}else{
					g.drawImage(images[4], textx, 45-18, 0);
				}
				drawNumberImage(g, images[3], textx+75+Integer.toString(counters[4]).length()*12+2, 45, counters[4], 12, 15, true);
			}			
		}
		drawFrame(g, images[5], laneRects[0][0], laneRects[0][1], laneRects[0][2], laneRects[0][3], 0xfefa00, 0xfe00fe, 12);
		for(int i=1;i<spriteCount;i++){ 
			if(sprites[i].active!=0){
				sprites[i].draw(g, 0, 0);
				// Types 7 and 8 get a 32x24 overlay from images[7]; type 8 uses the frame 128 px
				// in.
				if(sprites[i].type==7){
					ClipUtil.drawPanel(g, sprites[i].x - 16, sprites[i].y + 4, 32, 24);
					g.drawImage(images[7], sprites[i].x - 16, sprites[i].y + 4, 0);
				}else if(sprites[i].type==8){
					ClipUtil.drawPanel(g, sprites[i].x - 16, sprites[i].y + 4, 32, 24);
					g.drawImage(images[7], sprites[i].x - 16 - 32*4, sprites[i].y + 4, 0);
				}
				drawNumberImage(g, digitImage, sprites[i].x + 4, sprites[i].y - 7, sprites[i].type, 8, 11, true);
			}
		}
		
		
		for(int i=0;i<effectCount;i++){
			if(effects[i].state!=0){
				effects[i].draw(g, 0, 0);
			}
		}
		
		
		if(game.frameCounter%2==0){
			drawProgressBar(g, 0, 0, 240, counters[0]/10, counters[1], true);
		}else{
			drawProgressBar(g, 0, 0, 240, counters[0]/10, counters[1], false);
		}
		
		// Miss marker set by onGameKey, shown for 3 painted frames.
		if(counters[3]>0){
			counters[3]--;
			g.setClip(0, 0, 240, 320);
			g.drawImage(images[2], 112, 168, 0);
		}
		if(game.screenState==-5&&nextState==62){
			GameUtil.drawDialog(g, game.dialogMain, 3);
		}
	}
	

	
	private void onGameKey(int keyCode) {
		int digit = 0;
		switch(keyCode){
		default:
				// Any key not listed below is read as a digit by subtracting '0'; after it is
				// handled, control falls into the shared break.
				digit = (keyCode-DIGIT_BASE);
				if(checkHit(digit)!=false){
					// A hit adds 60+level*20 (160 at level 5), capped at 1000; a miss clears the
					// combo, shows the marker and costs 50.
					counters[0] += 60 + level * 20;
					counters[5] = 4;
					if(counters[0]>1000){
						counters[0] = 1000;
					}
					sprites[0].setAnim(8);	
				}else{
					counters[4] = 0;
					counters[3] = 3;
					counters[0]-=50;
					sprites[0].setAnim(9);							
				}
		// Raw 2, 4, 5, 6 and 8 are ignored here, but their ASCII digits reach the default.
		case 5:
		case 8:
		case 2:
		case 4:
		case 6:
			
			break;
		case 10:{
			game.menuCursor = 1;
			game.screenState = -4;
		}break;
		}
		
	}
	private void onKeyNoopAlt(int keyCode) {
		
	}

	// runs the entry routine of a newly requested state
	public void enterState() {
		// Keeps entry routines to one run per change; currentState is updated only afterwards, and
		// is still set even if initBoard throws.
		if (nextState == currentState) {
			return;
		}
		switch (nextState) {
		case 42:
			enterGameOver();
			break;
		case 46:
			release();
			enter();
			break;
		case 47:
			resetBoard();
			break;
		case 48:
			resetLevel2();
			break;
		case 49:
			resetBonusLevel();
			break;
		case 50:
			initStage();
			break;
		case 51:
			resetLevel4();
			break;
		case 52:
			startGame();
			break;
		case 53:
			initGame2();
			break;
		case 54:
			resetToLevelOne();
			break;
		case 55:
			resetLevel3();
			break;
		case 56:
			initGame();
			break;
		case 57:
			try {
				initBoard();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 58:
			resetGame();
			break;
		case 59:
			resetState2();
			break;
		case 60:
			resetLevel();
			break;
		case 61:
			startLevel();
			break;
		case 62:
			initStage2();
			break;
		default:
			break;
		}
		currentState = nextState;
	}
	
	/**
	 * Runs the per-frame update of the state now in currentState.
	 */
	public void leaveState(){
		switch(currentState){
		case 42:
			updateScroll();
			break;
		case 46:
			stepLoad();
			break;
		case 47:
			tick();
			break;
		case 48:
			updateAndSpawn();
			break;
		case 49:
			updateWaves();
			break;
		case 50:
			updateScene();
			break;
		case 51:
			updateWorld();
			break;
		case 52:
			updateSprites();
			break;
		case 53:
			updateGame();
			break;
		case 54:
			update();
			break;
		case 55:
			updateGame3();
			break;
		case 56:
			updateItems();
			break;
		case 57:
			updateGame4();
			break;
		case 58:
			updateState2();
			break;
		case 59:
			updateState3();
			break;
		case 60:
			updateAll();
			break;
		case 61:
			updateBoard();
			break;
		case 62:
			updateGame2();
			break;
		default:
			break;
		}
	}
	
	public void renderState(Graphics graphics){
		switch(currentState){
		case 42:
			drawNameEntry(graphics);
			break;
		case 46:
			paint(graphics);
			break;
		case 47:
			render(graphics);
			break;
		case 48:
			paintScene2(graphics);
			break;
		case 49:
			paintLevel(graphics);
			break;
		case 50:
			paintScene3(graphics);
			break;
		case 51:
			paintWorld(graphics);
			break;
		case 52:
			drawBackdrop(graphics);
			break;
		case 53:
			drawGame2(graphics);
			break;
		case 54:
			drawLevel(graphics);
			break;
		case 55:
			paintFrame(graphics);
			break;
		case 56:
			paintItems(graphics);
			break;
		case 57:
			paintGame(graphics);
			break;
		case 58:
			paintState(graphics);
			break;
		case 59:
			paintScene(graphics);
			break;
		case 60:
			paintPlay(graphics);
			break;
		case 61:
			drawBoard(graphics);
			break;
		case 62:
			drawGame(graphics);
			break;
		default:
			break;
		}
	}

	public void handleKeyPress(int keyCode){
		switch(currentState){
		case 42:
			handleKey(keyCode);
			break;
		case 46:
			finish(keyCode);
			break;
		case 47:
			handleKeyDown(keyCode);
			break;
		case 48:
			handleKeyRelease(keyCode);
			break;
		case 49:
			handleKey2(keyCode);
			break;
		case 50:
			handleKeyPressed(keyCode);
			break;
		case 51:
			handleKeyDown2(keyCode);
			break;
		case 52:
			handleKeyPress2(keyCode);
			break;
		case 53:
			handleKeyUp2(keyCode);
			break;
		case 54:
			handleKey4(keyCode);
			break;
		case 55:
			handleKeyEvent(keyCode);
			break;
		case 56:
			handleDigitKey(keyCode);
			break;
		case 57:
			handleKeyAction(keyCode);
			break;
		case 58:
			handleKeyPress5(keyCode);
			break;
		case 59:
			handleKey3(keyCode);
			break;
		case 60:
			handleKeyPress3(keyCode);
			break;
		case 61:
			moveCursor(keyCode);
			break;
		case 62:
			onGameKey(keyCode);
			break;
		default:
			break;
		}
	}

	public void handleKeyRelease2(int keyCode){
		switch(currentState){
		case 42:
			onTick(keyCode);
			break;
		case 47:
			releaseKey(keyCode);
			break;
		case 48:
			onKeyReleased(keyCode);
			break;
		case 49:
			ignoreKey(keyCode);
			break;
		case 50:
			handleKeyReleased(keyCode);
			break;
		case 51:
			onKeyUp(keyCode);
			break;
		case 52:
			onKeyRepeat2(keyCode);
			break;
		case 53:
			handleKeyUp(keyCode);
			break;
		case 54:
			onKeyRepeat(keyCode);
			break;
		case 55:
			onLongPress(keyCode);
			break;
		case 56:
			selectLane(keyCode);
			break;
		case 57:
			onKeyHold(keyCode);
			break;
		case 58:
			onKeyRepeat3(keyCode);
			break;
		case 59:
			noopKey(keyCode);
			break;
		case 60:
			noopIf(keyCode);
			break;
		case 61:
			onKeyNoop(keyCode);
			break;
		case 62:
			onKeyNoopAlt(keyCode);
			break;
		default:
			break;
		}
	}
	
	private void enterGameOver() {
		flags = new byte[5];
		levelData = new int[5];
		slotValues = new int[5];
	
		paused = false;
		// Stops any playing track, then restarts track 2 on a loop at volume 0 when gameState is
		// positive.
		if(game.soundOn){
			game.soundOn = false;
			GameCanvas.sound.stop();
			GameCanvas.sound.resetLoop();			
		}
		if(game.gameState>0){
			if(!game.soundOn){
				game.soundOn = true;
				GameCanvas.sound.play(2);
				GameCanvas.sound.setVolume(0L);
				GameCanvas.sound.loop(-1);
			}
		}
		lastKey = 50;
		// Starts the scroll offset negative so updateScroll's steps of 8 bring it up from -80.
		idleTicks = -80;
		bonus2 = 0;
		lives = GameUtil.randomInt(3)+1;
		
		animFrame = 0;
			gameoverImage = GameCanvas.resources.load(TextData.levelNames[GameCanvas.langIndex]+"_gameover");
		if(bonus==0){
			iconImage = GameCanvas.resources.load("defen_bigxing");
			buttonImage = GameCanvas.resources.load("defen_smallxing");
		}else{
			iconImage = GameCanvas.resources.load("defen_bigxing2");
			buttonImage = GameCanvas.resources.load("defen_smallxing2");
		}
		backImage = GameCanvas.resources.load("menubg9");
		
		hudImage = GameCanvas.resources.load("menubg7");	
		backBuffer = GameCanvas.resources.load("texiao10");
		enteredName = "";
		// The last saved character is the chosen letter and the rest is the name, so "ABC" gives
		// name "AB", nameLength 3, letterIndex 2.
		if(GameCanvas.saveText.length()>1){
			enteredName = GameCanvas.saveText.substring(0, GameCanvas.saveText.length()-1);
		}
		nameLength = (byte)(1+enteredName.length());
		// the last saved character is the selected letter
		if(GameCanvas.saveText.length()>0){
			letterIndex = (int)(GameCanvas.saveText.charAt(GameCanvas.saveText.length()-1))-(int)'A';
		}
		
	}


	private void updateScroll() {
		// Frames 0 to 29 count up, then the branch for 30 to 37 jumps to 44; frames 44 to 179
		// scroll by 8 each, and animFrame then stays at 180 while only idleTicks rises.
		if(animFrame<30){
			animFrame++;
		}else if(animFrame>39&&animFrame<180){
			animFrame++;
			idleTicks+=8;
			// count the saved score into the displayed total
			if(animFrame>54){
				// Large scores move over 231 per frame until at or below 1000, then 31 per frame,
				// then the remainder; 1100 takes 1 step, 28 steps and a final 1.
				if(savedScore>1000){
					bonus2+=231;
					savedScore-=231;
				}else{
					if(savedScore>=31){
						bonus2+=31;
						savedScore-=31;
					}else{
						bonus2+=savedScore;
						savedScore=0;
					}
				}
			}
		}else if(animFrame==200||animFrame==300||animFrame==400){
			idleTicks+=8;
		}else if(animFrame<38){
			animFrame=44;
		}else if(animFrame>190){
			idleTicks+=8;
			animFrame++;
		}else if(animFrame>179){
			idleTicks+=8;
		}
		if(cooldown>0){
			cooldown--;
		}
		// Wraps the offset back to 1040 so it never grows without bound.
		if(idleTicks>20000){
			idleTicks = 1040;
		}		
		// frameFlags swings between 3 and -3, reversing each time it passes 2 or -2.
		if(swayUp){
			frameFlags++;
			if(frameFlags>2){
				swayUp = false;
			}
		}else{
			frameFlags--;
			if(frameFlags<-2){
				swayUp = true;
			}
		}
	}

	
}
