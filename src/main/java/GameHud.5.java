/*
 * Runs the per-frame update, drawing and key handling for three play modes that share one sprite
 * pool, one effect pool and the counters array, with each mode giving the counter slots its own
 * meaning. In the digit mode, handleKeyPress2 feeds handleDigit, which picks a moving sprite by
 * the first digit of its value and clears it digit by digit, while drawBackdrop draws the progress
 * so far. In the steering mode, resetState places sprite 0, handleKeyDown and handleKeyUp latch
 * direction keys, updateGame turns them into velocity and spawns sprites in bursts, and drawGame2
 * draws the result. In the grid mode, resetToLevelOne, loadLevel and buildLevel lay out cells, one
 * of which shows a different frame, and drawLevel runs the reveal and the timer. updateGame and
 * drawLevel end a round by copying counters[2] into savedScore and setting nextState to 42.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHud {      

	GameCanvas game; 
	/**
	 * The three draw methods compare this with 52, 53 and 54 to decide whether to overlay
	 * game.icon while screenState is -5.
	 */
	protected int nextState = 0;
	protected int currentState = 0;
/******************************* GAME INFORMATION *******************************/
	// properties to define game status
	public int level = 5;											
	public int keyCode = 0;
/*******************************  LEVEL OBJECTS *********************************/
	public Image background;
	public Image arrowImage;	
	public Image hudImage;
	public Image backImage;	
	/**
	 * When this is 0, the end-of-round score is passed to game.recordScore. resetState and
	 * resetToLevelOne pick the same level either way.
	 */
	public static int bonus = 0;
/******************************** ENGINE OBJECTS ************************************/
	public Sprite[] sprites;
	public PopupEffect[] effects;
	/** Status variable containing the number of active effects. */	
	byte effectCount = 0;
    /** Status variable containing the number of active sprites. */
	byte spriteCount = 0;	
	short[] levelCodes;	
	/** Array of images. The size of the array determines the number of available images.*/
	public Image[] images;
	/** Primary array of variables related to gameplay.*/
	public int[] counters;
	public int[][] laneRects;
	/** Array of sprite types created at level loading and assigned to individual sprites at runtime.*/
	public int[][] spawnTable;
	boolean running = true;
	boolean paused = false;
	int idleTicks = 0;
	/**
	 * Holds counters[2] at the moment updateGame or drawLevel ends a round.
	 */
	int savedScore = 0;
	int bonus2 = 0;
	
	/**
	 * Draws the digit mode: a tiled top strip, every live sprite with a badge of its number, the
	 * effects, the blinking bar, and the penalty image while the lockout runs.
	 */
	private void drawBackdrop(Graphics graphics) {
        // Eight tiles 32 pixels apart cover 256 pixels, enough for the 240-pixel-wide screen used
        // elsewhere.
        for (int xPosition = 0; xPosition < 8; xPosition++) {
            graphics.drawImage(this.images[0], xPosition * 0x20, 0, 0);
        }
		
		// counters[4] walks right 2 per frame. Past 240 it restarts at -50 to -129 with a new
		// counters[5] in 40..259.
		this.counters[4] = this.counters[4] + 2;
		if (this.counters[4] > 240) {
			this.counters[4] = -RandomUtil.nextInt(80) - 50;
			this.counters[5] = RandomUtil.nextInt(220) + 40;
		}
		
		
		// counters[6] walks left 2 per frame. Below -50 it restarts at 240..319 with a new
		// counters[7] in 40..259.
		this.counters[6] = this.counters[6] - 2;
		if (this.counters[6] < -50) {
			this.counters[6] = RandomUtil.nextInt(80) + 240;
			this.counters[7] = RandomUtil.nextInt(220) + 40;
		}

		for (int xPosition = 0; xPosition < this.spriteCount; xPosition++) {
            if (this.sprites[xPosition].alive == 0) continue;
			this.sprites[xPosition].draw(graphics, 0, 4);
            // Frame 13 is set by handleDigit on a cleared sprite, so a cleared sprite still draws
            // but loses its badge.
            if (this.sprites[xPosition].frame == 0x0D) continue;           
            // For the selected sprite, the last argument is the typed prefix: value 4527 with 527
            // left gives the divisor "1000", the first 3+1 characters of the string, and 4527/1000
            // = 4. The third argument is (digit count - 1)/2, which is 1 for four digits.
            if (xPosition == this.counters[8]) drawBadge(graphics, this.sprites[xPosition].x, this.sprites[xPosition].y - 9, (new StringBuffer().append("").append(this.sprites[xPosition].value).toString().length() - 1) / 2, (this.sprites[xPosition].motion - 7) / 2, this.counters[0], this.sprites[this.counters[8]].value / Integer.parseInt("1000000000000000000".substring(0, new StringBuffer().append("").append(this.counters[0]).toString().length() + 1)));
            else drawBadge(graphics, this.sprites[xPosition].x, this.sprites[xPosition].y - 9, (new StringBuffer().append("").append(this.sprites[xPosition].value).toString().length() - 1) / 2, (this.sprites[xPosition].motion - 7) / 2, this.sprites[xPosition].value, -1);
        }
        for (int i = 0; i < this.effectCount; i++) {
            if (this.effects[i].state == 0) continue;
			this.effects[i].draw(graphics, 0, 0);
        }
        // The boolean flips each frame, so the bar alternates between two looks. counters[3] is
        // capped at 1000, so counters[3]/10 stays within 0..100.
        if (GameCanvas.frameCounter % 2 == 0) this.drawProgressBar(graphics, 0, 0, 240, this.counters[3] / 10, this.counters[2], true);
		else this.drawProgressBar(graphics, 0, 0, 240, this.counters[3] / 10, this.counters[2], false);
		// counters[9] is the lockout set by handleDigit (5 on a miss, 10 on a wrong digit). The
		// image shows once per frame until it reaches 0, and the full-screen clip undoes any clip
		// left by earlier draws.
		if (this.counters[9] > 0){
			this.counters[9]--;
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(this.images[3], 112, 168, 0);		
		}
		
		if (GameCanvas.screenState == -5 && this.nextState == 52){
				RandomUtil.drawIcon(graphics, this.game.icon, 3);
		}
	}
	
    /**
     * With no target (counters[8] == -1), the digit selects the first sprite with alive 2 whose
     * value starts with it. With a target, the digit must match the first remaining digit in
     * counters[0]. Matching the last digit clears the sprite and rewards the player. A mismatch
     * drops the target and applies a penalty.
     */
    private void handleDigit(int number) {      	   	
    	// Input is ignored while the lockout counter runs.
    	if (this.counters[9] > 0) return;
    	if (this.counters[8] == -1) {    		
    		// pick the active sprite whose value starts with the typed digit
    		for (int i = 0; i < this.sprites.length; i++) {
    			if (this.sprites[i].alive != 2) continue;
    			if (number != Integer.parseInt(new StringBuffer().append("").append(this.sprites[i].value).toString().substring(0, 1))) continue;
				this.counters[8] = i;
				// counters[0] keeps the digits still to type, e.g. value 4527 leaves 527.
				this.counters[0] = Integer.parseInt(new StringBuffer().append("").append(this.sprites[i].value).toString().substring(1));
				break;
			}
    		
    		if (this.counters[8] == -1) {    			
	    		// The penalty grows as level falls: 70 at level 5, 350 at level 1.
	    		this.counters[3] -= (6 - this.level) * 70;     		    			
    			this.counters[9] = 5;
    		}
    		return;
		} else {    		
			if (this.sprites[this.counters[8]].alive == 2) {
				if (number == Integer.parseInt(new StringBuffer().append("").append(this.counters[0]).toString().substring(0, 1))) {
	    			// Typing 5 against 527 leaves 27. A single remaining digit means this key
	    			// finishes the sprite.
	    			if (this.counters[0] > 9) this.counters[0] = Integer.parseInt(new StringBuffer().append("").append(this.counters[0]).toString().substring(1));
	    			else {
	    				// The cleared sprite is pulled back inside x 10..230 so its clear
	    				// animation is on screen.
	    				if (this.sprites[this.counters[8]].x < 10) this.sprites[this.counters[8]].x = 10;
	    				if (this.sprites[this.counters[8]].x > 230) this.sprites[this.counters[8]].x = 230;
	    				this.sprites[this.counters[8]].motion = 8;
		    			this.sprites[this.counters[8]].offset = -8;
						this.sprites[this.counters[8]].setFrame(13);
		    			this.counters[0] = 0;
		    			this.counters[1]--;
		    			// The score reward is 30 at level 5 and 110 at level 1.
		    			this.counters[2] += (6 - this.level) * 20 + 10;
		    			spawnEffect((short)3, 2, this.sprites[this.counters[8]].x, this.sprites[this.counters[8]].y);		    			
		    			// counters[1] counts the sprites left to clear. While counters[11] is at
		    			// most 2, reaching zero drops level, sets counters[11] to 4 and refills
		    			// the bar by 200. After that, each clear adds 100 and spawns a reward
		    			// instead.
		    			if (this.counters[11] <= 2){
		    				if (this.counters[1] <= 0){
		    					this.level--;
		    					this.counters[11] = 4;
		    					// This uses the level after the decrement, e.g. level 4 gives 14.
		    					this.counters[10] = 30 - this.level * 4;
		    		    		spawn(0, this.sprites[this.counters[8]].x, this.sprites[this.counters[8]].y, 1, 12);		    					    		    				    		    		
			    				this.counters[3] += 200;
		    				}
		    			}else{
		    				this.counters[3] += 100;	    			
		    				spawn((6 - this.level) * 20 + 10, this.sprites[this.counters[8]].x, this.sprites[this.counters[8]].y, 2, 12);		    					    		    	
		    			}	    			
		    			// counters[3] never goes above 1000, which keeps the bar width at most
		    			// 100.
		    			if (this.counters[3] > 1000) this.counters[3] = 1000;		    		
		    			this.counters[8] = -1;
	    			}
				} else {
					this.counters[0] = 0;
					this.counters[8] = -1;				
					// A wrong digit costs 130 at level 5 and 250 at level 1, and locks input for
					// 10 frames.
					this.counters[3] -= 100 + (6 - this.level) * 30;   
					this.counters[9] = 10;
				}
			} else {
				this.counters[8] = -1;
				// The target is gone, so the same digit is retried as a new selection. This
				// recurses only once, because counters[8] is now -1.
				this.handleDigit(number);
			}
		}
    }
        
    private void handleKeyPress2(int keyCode) {
        // Key codes 48..57 are the ASCII digits '0'..'9'.
        if (keyCode > 47 && keyCode < 58) this.handleDigit(keyCode - 48);
		switch (keyCode) {
            // Key 10 sets menuCursor to 1 and screenState to -4.
            case 10: {
                this.game.menuCursor = 1;
                GameCanvas.screenState = -4;
                break;
            }
        }
    }
    
    private void onKeyRepeat2(int keyCode) {
    }

	/**
	 * Prepares the steering mode: clears every sprite, zeroes counters 0..11, starts the spawn
	 * countdown at 5 and fills counters[12], the bar that drawGame2 shows, to 1000.
	 */
	private void resetState() {
		for (int i = 0; i < this.sprites.length; i++) this.sprites[i].alive = 0;
		this.endGame();		
		this.counters[0] = 0;
		this.counters[1] = 0;
		this.counters[2] = 0;
		this.counters[3] = 0;
		this.counters[4] = 0;
		this.counters[5] = 0;
		this.counters[6] = 0;
		this.counters[7] = 0;
		this.counters[8] = 0;
		this.counters[9] = 5;
		this.counters[10] = 0;
		this.counters[11] = 0;
		this.counters[12] = 1000;
		if (GameHud.bonus == 0) this.level = 5;
		else this.level = 5; 		
		// Slot 0 becomes the player sprite that updateGame steers and clamps.
		this.initSprite(0, 29, 2, 6, 150, 170, 0, 8, 0, 0, 0);
	}
	
	/**
	 * Runs one tick of the steering mode: spawns sprites, moves every sprite, applies the held
	 * keys to sprite 0, then advances the score and the level meter and ends the round when
	 * counters[12] drops below 1.
	 */
	private void updateGame() {
		// Every 30 frames a burst begins: 7 at level 5, 23 at level 1.
		if (GameCanvas.frameCounter % 30 == 0) this.counters[9] = 7 + (5 - this.level) * 4;
		if (this.counters[9] > 0) {			
			// Spawns happen only on multiples of 3 while the count falls. A burst of 7 spawns at 6
			// and 3; a burst of 23 spawns seven times.
			if (this.counters[9] % 3 == 0) {
				/** Sprite type picked at random from the spawn table. */	
				short temp1;
				// This local level is a random index into spawnTable[1], not the level field.
				int level = RandomUtil.nextInt(this.spawnTable[1].length);
				temp1 = (short) this.spawnTable[1][level];
				for (int i = 0; i < 5; i++) {
					int t = RandomUtil.nextInt(2);
					// t picks the left (x -30) or right (x 270) edge and the matching frame 6 or
					// 7. The y value is -30..349.
					int temp2 = this.initSprite(-1, temp1, 2, 6 + t, t * 300 - 30, RandomUtil.nextInt(380) - 30, 4, 5, 0, 30, 1);
					// A new sprite that overlaps another is removed and retried, up to 5 times.
					// The loop stops on the first free spot, or when initSprite returns -1.
					if (temp2 > -1 && (this.findCollision(temp2, this.sprites, null) > -1)) {			
						this.sprites[temp2].alive = 0;
					} else break;
				}				
			}
			this.counters[9]--;
		}
		// About one check in four every 130 frames adds a type-58 sprite. counters[11] allows at
		// most two, and none lands within a 40-pixel box of the player.
		if (GameCanvas.frameCounter % 130 == 0 && RandomUtil.nextInt(100) < 25 && this.counters[11] < 2){			
			int tempX = RandomUtil.nextInt(240);
			int tempY = RandomUtil.nextInt(300) + 20;			
			if (Math.abs(this.sprites[0].x - tempX) > 40 || Math.abs(this.sprites[0].y - tempY) > 40) {
				this.initSprite(-1, 58, 2, 2, tempX, tempY, 0, 0, 0, 0, 0);
				this.counters[11]++;
			}
		}
		this.updateAll2();
		this.moveSprites(true);
		if (this.counters[4] > 0) this.counters[4]--;
		// counters[5..8] hold the up, right, down and left key states. Only 1 counts as held; 2
		// means held but overridden by the opposite key.
		boolean[] keys = new boolean[4];;
		if (this.counters[5] == 1) keys[0] = true;
		if (this.counters[6] == 1) keys[1] = true;
		if (this.counters[7] == 1) keys[2] = true;
		if (this.counters[8] == 1) keys[3] = true;
		// A held key pushes the speed to at least 5 in its direction. A released key zeroes the
		// speed only if it points that way and the opposite key is not held.
		if (keys[0]) {
			if (this.counters[1] > -5) this.counters[1] = -5;
		} else {
			if (!keys[2] && this.counters[1] < 0) this.counters[1] = 0; 
		}
		if (keys[1]) {
			if (this.counters[0] < 5) this.counters[0] = 5;
		} else {			
			if (!keys[3] && this.counters[0] > 0) this.counters[0] = 0; 
		}
		if (keys[2]) {
			if (this.counters[1] < 5) this.counters[1] = 5;
		} else {
			if (!keys[0] && this.counters[1] > 0) this.counters[1] = 0; 
		}
		if (keys[3]) {
			if (this.counters[0] > -5) this.counters[0] = -5;
		} else {
			if (!keys[1] && this.counters[0] < 0) this.counters[0] = 0; 
		}
		// Horizontal motion chooses the frame before vertical: frame 7 left, 6 right, 4 up, 5
		// down, 2 still.
		if (this.counters[0] < 0) {
			if (this.sprites[0].frame != 7) this.sprites[0].setFrame(7);
		} else if (this.counters[0] > 0) {
			if (this.sprites[0].frame != 6) this.sprites[0].setFrame(6);
		} else if (this.counters[1] < 0) {
			if (this.sprites[0].frame != 4) this.sprites[0].setFrame(4);
		} else if (this.counters[1] > 0) {
			if (this.sprites[0].frame != 5) this.sprites[0].setFrame(5);
		} else {
			if (this.sprites[0].frame != 2) this.sprites[0].setFrame(2);
		}
		if (this.counters[1] != 0) {
			this.moveToward(this.sprites[0], this.sprites[0].x, this.sprites[0].y + this.counters[1], Math.abs(this.counters[1]));
		}
		if (this.counters[0] != 0) {
			this.moveToward(this.sprites[0], this.sprites[0].x + this.counters[0], this.sprites[0].y, Math.abs(this.counters[0]));
		}
		// The player is kept within x 10..230 and y 48..305.
		if (this.sprites[0].x < 10) this.sprites[0].x = 10;
		else if (this.sprites[0].x > 230) this.sprites[0].x = 230;
		if (this.sprites[0].y < 48) this.sprites[0].y = 48;
		else if (this.sprites[0].y > 305) this.sprites[0].y = 305;
		this.collide(0);
		if (this.counters[10] > 0) this.counters[10]--;		
		// The meter gains 3 per tick at level 5 and 1 at level 1. When it passes 1000 it drops
		// level and restarts at 0, except at level 1, where it holds at 1000.
		this.counters[3] += (this.level + 1) / 2;
		this.counters[2] += 2;
		if (this.counters[3] > 1000) {
			if (this.level > 1){
				this.level--;
				this.counters[3] = 0;
				this.spawn((6 - this.level) * 10, this.sprites[0].x, this.sprites[0].y - 40, 1, 9);
			}else this.counters[3] = 1000;
		}
		
		// Only when bonus is 0 is the score recorded, under id 6.
		if (this.counters[12] < 1){
			savedScore = this.counters[2];
			if (GameHud.bonus == 0) this.game.recordScore(6, this.counters[2]);
			this.nextState = 42;	
		}
			
	}

	/**
	 * Draws the steering mode: the background anchored at the bottom left (36 is BOTTOM|LEFT), the
	 * other sprites, then sprite 0 on top, the effects, the counters[10] overlay and the
	 * counters[12] bar.
	 */
	private void drawGame2(Graphics graphics) {		
		graphics.drawImage(this.images[0], 0, 320, 36);
		for (int i = 1; i < this.spriteCount; i++) {	
			if (this.sprites[i].alive == 0) continue;
			this.sprites[i].draw(graphics, 0, 0);
		}
		
		// While counters[4] runs, sprite 0 is skipped on even frames, so it blinks.
		if (this.counters[4] > 0 && GameCanvas.frameCounter % 2 == 0) {			
			;
		} else this.sprites[0].draw(graphics, 0, 0);
		
		for (int i = 0; i < this.effectCount; i++) {
			if (this.effects[i].state == 0) continue;
			this.effects[i].draw(graphics, 0, 0);
		}

		// images[3] is a strip of 62-pixel frames clipped around the player. Above 30 it cycles
		// three frames each frame; from 3 to 30 it shows only two frames in every four; at 1 or 2
		// it picks frame 5 - counters[4].
		if (this.counters[10] > 30){
			graphics.setClip(this.sprites[0].x - 31, this.sprites[0].y - 30, 62, 60);
			graphics.drawImage(this.images[3], this.sprites[0].x - ((GameCanvas.frameCounter % 3) * 62) - 31, this.sprites[0].y - 30, 0);
		}else if (this.counters[10] > 2){			
			if ((GameCanvas.frameCounter % 4) / 2 == 0){
				graphics.setClip(this.sprites[0].x - 31, this.sprites[0].y - 30, 62, 60);
				graphics.drawImage(this.images[3], this.sprites[0].x - (((GameCanvas.frameCounter % 12) / 4) * 62) - 31, this.sprites[0].y - 30, 0);
			}
		} else if (this.counters[10] > 0){
			graphics.setClip(this.sprites[0].x - 31, this.sprites[0].y - 30, 62, 60);
			graphics.drawImage(this.images[3], this.sprites[0].x - ((5 - this.counters[4]) * 62) - 31, this.sprites[0].y - 30, 0);	
		}

		if (GameCanvas.frameCounter % 2 == 0) this.drawProgressBar(graphics, 0, 0, 240, this.counters[12] / 10, this.counters[2], true);
		else this.drawProgressBar(graphics, 0, 0, 240, this.counters[12] / 10, this.counters[2], false);		
		
		if (GameCanvas.screenState == -5 && this.nextState == 53){			
			RandomUtil.drawIcon(graphics, this.game.icon, 3);		
		}
	}
	
    /**
     * Opposite keys latch against each other. Pressing up (2 or '2') sets counters[5] to 1 and, if
     * down is held, demotes it to 2. handleKeyUp later restores it.
     */
    private void handleKeyDown(int keyCode) {
        switch (keyCode) {
            case 1: 
            case 55:{
                break;
            }
            case 2: 
            case 50:{
            	this.counters[5] = 1; 
            	if (this.counters[7] != 0) this.counters[7] = 2;            	
                break;
            }
            case 3: 
            case 51:{
                break;
            }
            case 4: 
            case 52:{
            	this.counters[8] = 1; 
            	if (this.counters[6] != 0) this.counters[6] = 2;
                break;
            }
            case 5: 
            case 53:{
                break;
            }
            case 6: 
            case 54:{
            	this.counters[6] = 1;
            	if (this.counters[8] != 0) this.counters[8] = 2;           	
                break;
            }
            case 7: 
            case 57:{
                break;
            }
            case 8: 
            case 56:{
            	this.counters[7] = 1;
            	if (this.counters[5] != 0) this.counters[5] = 2;            	
                break;
            }
            case 10: {
            	this.game.menuCursor = 1;
                GameCanvas.screenState = -4;
                break;
            }
        }
    }

	/**
	 * Releasing a key zeroes its state and promotes an overridden opposite key from 2 back to 1,
	 * so that key resumes steering.
	 */
	private void handleKeyUp(int keyCode) {
        switch (keyCode) {
            case 1: 
            case 55:{
                break;
            }
            case 2: 
            case 50:{
            	this.counters[5] = 0;
            	if (this.counters[7] == 2) this.counters[7] = 1;                   
                break;
            }
            case 3: 
            case 51:{
                break;
            }
            case 4: 
            case 52:{
            	this.counters[8] = 0;
            	if (this.counters[6] == 2) this.counters[6] = 1; 
                break;
            }
            case 5: 
            case 53:{
                break;
            }
            case 6: 
            case 54:{
            	this.counters[6] = 0;
            	if (this.counters[8] == 2) this.counters[8] = 1;
                break;
            }
            case 7: 
            case 57:{
                break;
            }
            case 8: 
            case 56:{
            	this.counters[7] = 0;
            	if (this.counters[5] == 2) this.counters[5] = 1;
                break;
            }
            case 10: {
                break;
            }
        }
    }
			
	/**
	 * Starts the grid mode at level 1 with score 0 and the timer counters[3] full at 1000.
	 */
	private void resetToLevelOne() {
		for (int i = 0; i < this.sprites.length; i++) this.sprites[i].alive = 0;
		this.endGame();
		this.counters[2] = 0;
		this.counters[3] = 1000;
		if (GameHud.bonus == 0) this.level = 1;
		else this.level = 1; 	
		this.loadLevel(this.level);
	}
	
	/**
	 * Maps a level to columns, rows and colour steps. Levels above 25, or below 1, fall to the 4x4
	 * grid with 7 steps.
	 */
	private void loadLevel(int level) {
		switch (level) {
	        case 1: {
	            this.buildLevel(2, 2, 1);
	            return;
	        }
	        case 2: {
	            this.buildLevel(3, 3, 1);
	            return;
	        }
	        case 3: {
	            this.buildLevel(4, 3, 1);
	            return;
	        }	       
	        case 4: {
	            this.buildLevel(2, 2, 2);
	            return;
	        }
	        case 5: {
	            this.buildLevel(2, 2, 3);
	            return;
	        }
	        case 6: {
	            this.buildLevel(3, 2, 2);
	            return;
	        }
	        case 7: {
	            this.buildLevel(3, 2, 3);
	            return;
	        }
	        case 8: {
	            this.buildLevel(3, 3, 2);
	            return;
	        }
	        case 9: {
	            this.buildLevel(3, 3, 3);
	            return;
	        }
	        case 10: {
	            this.buildLevel(2, 2, 5);
	            return;
	        }
	        case 11: {
	            this.buildLevel(2, 2, 7);
	            return;
	        }
	        case 12: {
	            this.buildLevel(3, 2, 5);
	            return;
	        }
	        case 13: {
	            this.buildLevel(3, 2, 6);
	            return;
	        }
	        case 14: {
	            this.buildLevel(3, 3, 5);
	            return;
	        }
	        case 15: {
	            this.buildLevel(3, 3, 6);
	            return;
	        }
	        case 16: {
	            this.buildLevel(4, 3, 3);
	            return;
	        }
	        case 17: {
	            this.buildLevel(4, 3, 4);
	            return;
	        }
	        case 18: {
	            this.buildLevel(4, 3, 5);
	            return;
	        }
	        case 19: {
	            this.buildLevel(4, 3, 6);
	            return;
	        }
	        case 20: {
	            this.buildLevel(4, 3, 7);
	            return;
	        }
	        case 21: {
	            this.buildLevel(4, 4, 2);
	            return;
	        }
	        case 22: {
	            this.buildLevel(4, 4, 3);
	            return;
	        }
	        case 23: {
	            this.buildLevel(4, 4, 4);
	            return;
	        }
	        case 24: {
	            this.buildLevel(4, 4, 5);
	            return;
	        }
	        case 25: {
	            this.buildLevel(4, 4, 6);
	            return;
	        }
	        default: {
	            this.buildLevel(4, 4, 7);
	        }
		}
	}
	
	/**
	 * Fills the grid slots: counters[0]/[1] hold the columns and rows, counters[7] the number of
	 * steps, counters[8..14] a frame per step, counters[4] the odd cell, counters[5] the step at
	 * which it differs, and counters[6] its frame. counters[15..17] hold the phase and the cursor
	 * column and row, so counters must hold at least 19 entries.
	 */
	private void buildLevel(int cols, int rows, int colors) {
		if (colors > 7) colors = 7;
		this.counters[0] = cols;
		this.counters[1] = rows;
		this.counters[7] = colors;
		this.counters[8] = RandomUtil.nextInt(12);
		// Only neighbouring steps are forced to differ, so steps further apart may repeat a frame.
		for (int i = 1; i < colors; i++) {
			this.counters[8 + i] = RandomUtil.nextInt(12);
			while (this.counters[8 + i] == this.counters[8 + (i - 1)]) {
				this.counters[8 + i] = RandomUtil.nextInt(12);				
			}
		}
		this.counters[4] = RandomUtil.nextInt(cols * rows);
		this.counters[5] = RandomUtil.nextInt(colors);
		this.counters[6] = RandomUtil.nextInt(12);
		// The odd frame always differs from the normal frame of its own step.
		while (this.counters[6] == this.counters[this.counters[5] + 8]) {
			this.counters[6] = RandomUtil.nextInt(12);				
		}
		this.counters[15] = -1;
		this.counters[16] = 0;
		this.counters[17] = 0;	
		int cellWidth = 50;
		int cellHeight = 55;
		// Centred cells 50x55 apart: 4 columns give x 45, and 4 rows give y (297-220)/2+44 = 82.
		int xOffset = (240 - (cellWidth * cols)) / 2 + 25;
		int yOffset = (297 - cellHeight * rows) / 2 + 23 + 21;
		// Odd levels start 240 pixels to the right and even levels 240 to the left. baseX keeps
		// the on-screen spot.
		int temp = ((level % 2) * 2) * 240 - 240;
		
		
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				int temp2 = this.initSprite(-1, 36, 2, 6 + level % 2, xOffset + j * cellWidth + temp, yOffset + i * cellHeight, 1, 6, 0, 0, 0);
				this.sprites[temp2].baseX = this.sprites[temp2].x - temp;
				this.sprites[temp2].baseY = this.sprites[temp2].y;
			}
		}		
	}
	
	/**
	 * Rebuilds the grid at its on-screen spots, without the odd cell, using motion 7 or 9 by level
	 * parity. Called from drawLevel on entering phase -3.
	 */
	private void placeBlocks(){
		int xOffset;
		int yOffset;
		
		int cols = this.counters[0];
		int rows = this.counters[1];
				
		int cellWidth = 50;
		int cellHeight = 55;
		xOffset = (240 - (cellWidth * cols)) / 2 + 25;
		yOffset = (297 - cellHeight * rows) / 2 + 23 + 21;		
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				if (i * cols + j != this.counters[4]) {
					this.initSprite(-1, 36, 2, 6 + level % 2, xOffset + j * cellWidth, yOffset + i * cellHeight, 7 + ((level % 2) * 2), 6, 0, 0, 0);
				}
			}
		}
	}

	/**
	 * Moves sprites without any input or spawning, for screens that only animate.
	 */
	private void update() {
		this.updateAll2();
		this.moveSprites(true);
	}
	
	/**
	 * Runs the grid mode each frame and uses counters[15] as its phase. While it is negative the
	 * cells shuffle; 0 and up selects a colour step. -2 and -3 wait for sprites to leave before
	 * placing blocks or loading the next level.
	 */
	private void drawLevel(Graphics graphics) {
		graphics.drawImage(this.images[0], 0, 320, 36);	

		int mode = 1;	//finished moving		
		for (int i = 0; i < this.spriteCount; i++) {
			if (this.sprites[i].alive == 0) continue;
			mode = 0; //still moving
			// Motion 8 raises the offset to 30. Motion 6 lowers it to 0 and then switches to 8.
			if (this.sprites[i].motion == 8) {
				if (this.sprites[i].offset < 30) this.sprites[i].offset += 2;
			} else if (this.sprites[i].motion == 6) {
				if (this.sprites[i].offset > 0) this.sprites[i].offset -= 2;
				else this.sprites[i].motion = 8;
			}
		}
		
		// In phase -2 the grid still draws while sprites live. Once none remain, the blocks are
		// placed and phase -3 begins.
		if (this.counters[15] == -2) {
			if (mode == 1) {
				this.counters[15] = -3;
				this.placeBlocks();				
				mode = 0;
			} else mode = 1;
		}
		// In phase -3 the level is advanced only after all sprites have gone.
		if (this.counters[15] == -3) {
			if (mode == 1) {
				this.level++;
				this.loadLevel(this.level);
			}
		} else {				
			if (mode == 1) {
				if (this.counters[15] == -1) this.counters[15] = 0; 
				int width = 50;
				int height = 55;			
				// These offsets place the 34x51 cell frames: 4 columns give x 26.
				int xOffset = (240 - (width * this.counters[0])) / 2 + 6;
				int yOffset = (297 - height * this.counters[1]) / 2 + 10;
				for (int i = 0; i < this.counters[1]; i++) {
					for (int j = 0; j < this.counters[0]; j++) {
						// The odd cell shows counters[6] only on its own step. All other cells
						// show the current step's frame, or cycle all 12 frames while the phase is
						// negative.
						if (i * this.counters[0] + j == this.counters[4] && ((this.counters[5] == this.counters[15]) || this.counters[15] < 0)) {
							if (this.counters[15] >= 0) {
								graphics.setClip(xOffset + j * width, yOffset + i * height, 34, 51);
								graphics.drawImage(this.images[1], xOffset + j * width - 34 * this.counters[6], yOffset + i * height, 0);
							} else if (i * this.counters[0] + j != this.counters[4]) {								
								graphics.setClip(xOffset + j * width, yOffset + i * height, 34, 51);
								graphics.drawImage(this.images[1], xOffset + j * width - 34 * (GameCanvas.frameCounter % 12), yOffset + i * height, 0);								
							}
						} else {
							if (this.counters[15] >= 0) {
								graphics.setClip(xOffset + j * width, yOffset + i * height, 34, 51);
								graphics.drawImage(this.images[1], xOffset + j * width - 34 * this.counters[8 + this.counters[15]], yOffset + i * height, 0);						
							} else {								
								graphics.setClip(xOffset + j * width, yOffset + i * height, 34, 51);
								graphics.drawImage(this.images[1], xOffset + j * width - 34 * (GameCanvas.frameCounter % 12), yOffset + i * height, 0);								
							}
						}
					}
				}
				// The step advances every 10 frames and wraps at counters[7].
				if (GameCanvas.frameCounter % 10 == 0 && this.counters[15] >= 0) {
					this.counters[15]++;
					if (this.counters[15] >= this.counters[7]) this.counters[15] = 0;
				}
				this.drawFrame(graphics, this.images[3], xOffset + (this.counters[16] * width) - 8, yOffset + (this.counters[17] * height) - 1, 48, 55, 0xFEFA00, 0xFE00FE, 12);				
			
				// counters[18] shows images[4] in the cursor cell for that many frames.
				if (this.counters[18] > 0){
					graphics.setClip(xOffset + (this.counters[16] * width) + 7, yOffset + (this.counters[17] * height) + 16, 16, 16);
					graphics.drawImage(this.images[4], xOffset + (this.counters[16] * width) + 7, yOffset + (this.counters[17] * height) + 16, 0);
					this.counters[18]--;					
				}

				// The timer falls 4 per frame, so a full 1000 lasts 250 frames. On running out,
				// the score is recorded under id 7 when bonus is 0, and drawing stops after an
				// empty bar.
				if (this.counters[15] >= 0 && GameCanvas.screenState == -5) {
					this.counters[3] -= 4;
					if (this.counters[3] < 0) {
						savedScore = this.counters[2];
						if (GameHud.bonus == 0) this.game.recordScore(7, this.counters[2]);
						this.nextState = 42;	
						this.counters[3] = 0;
						this.drawProgressBar(graphics, 0, 0, 240, this.counters[3] / 10, this.counters[2], true);
						return;
					}
				}
			}
		}
		for (int i = 0; i < this.spriteCount; i++) {	
			if (this.sprites[i].alive == 0) continue;
			this.sprites[i].draw(graphics, 3, 2);
		}
		for (int i = 0; i < this.effectCount; i++) {
			if (this.effects[i].state == 0) continue;
			this.effects[i].draw(graphics, 3, 2);
		}
		if (GameCanvas.frameCounter % 2 == 0) this.drawProgressBar(graphics, 0, 0, 240, this.counters[3] / 10, this.counters[2], true);
		else this.drawProgressBar(graphics, 0, 0, 240, this.counters[3] / 10, this.counters[2], false);	
		if (GameCanvas.screenState == -5 && this.nextState == 54){			
			RandomUtil.drawIcon(graphics, this.game.icon, 3);		
		}
	}	
}
