/*
 * Runs two minigames, plus a grid-selection key handler, on one shared counters array, sprite pool
 * and static bonus, and the meaning of each counters slot depends on which game last reset it. In
 * the stacking game, initLevelAnimation resets state, updateLevelAnimation steps a phase machine
 * kept in counters[1], and handleKeyEvent triggers drops. In the falling-items game, initFishing
 * resets state, updateItems moves rows of grid, and handleDigitKey chooses which digit hitItems
 * wears down. Either game ends by copying the score to savedScore, recording it only when bonus is
 * zero, and setting nextState to 42. Both paint methods share paintEffects, and key 10 always sets
 * screenState to -4.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHud
{

	public Sprite[]			sprites;

	public PopupEffect[]	effects;

	byte					effectCount		= 0;

	byte					spriteCount		= 0;

	public Image[]			images;

	/**
	 * Slot meanings are per game: the stacking game uses 0-13 and the falling-items game uses 0-6,
	 * while handleGridKey uses 0-4 and 15-18.
	 */
	public int[]			counters;

	/**
	 * One row per item: [0] state (0 free, 1 falling, 2-3 burst frames), [1] x, [2] y, [3] sway
	 * offset, [4] sway direction, [5] hit count, [6] digit, [7] sway step, [8] special flag.
	 */
	short[][]				grid;

	int						savedScore		= 0;

	int						lives			= 1;

	public int				level			= 5;

	int						idleTicks		= 0;

	int						bonus2			= 0;

	/**
	 * Static, so it outlives instances; nonzero suppresses score recording and is added to the
	 * score in hitItems threshold checks.
	 */
	public static int		bonus			= 0;

	protected int nextState;
	GameCanvas game;
	public Image background;
	public Image digitImage;
	public Image barIcon;
	public Image iconImage;
	public Image panelImage;

	private void handleGridKey( int keyCode )
	{
		// Input is ignored while counters[15] is negative (it becomes -2 after a correct pick) or
		// counters[18] is positive (it becomes 5 after a wrong pick).
		if( this.counters[15] >= 0 && this.counters[18] <= 0 )
		{
			switch( keyCode )
			{
				// Raw codes and the '2'..'8' characters are both accepted; 2/8 move the row in
				// counters[17] and 4/6 move the column in counters[16], each wrapping around.
				case 2:
				case '2':
					this.counters[17]--;
					if( this.counters[17] < 0 )
						this.counters[17] = this.counters[1] - 1;
					break;
				case 4:
				case '4':
					this.counters[16]--;
					if( this.counters[16] < 0 )
						this.counters[16] = this.counters[0] - 1;
					break;
				case 5:
				case '5':
					// the selected cell (column + row * columns) is the target
					if( this.counters[16] + this.counters[17] * this.counters[0] == this.counters[4] )
					{
						// A correct pick adds 400 to the bar, capped at 1000, and scores 50 +
						// level*30, e.g. 200 at level 5.
						this.counters[3] += 400;
						this.counters[2] += 50 + this.level * 30;
						if( this.counters[3] > 1000 )
							this.counters[3] = 1000;
						this.counters[15] = -2;
						int cellWidth = 50;
						int cellHeight = 55;
						// Centres the grid on screen, e.g. 4 columns give (240-200)/2+25 = 45, and
						// 3 rows give (297-165)/2+44 = 110.
						int left = ( 240 - this.counters[0] * cellWidth ) / 2 + 25;
						int top = ( 297 - this.counters[1] * cellHeight ) / 2 + 23 + 21;
						initSprite( -1 , 36 , 2 , 13 , left + this.counters[16] * cellWidth , top + this.counters[17] * cellHeight , 6 , 12 , 0 , 0 , 0 );
						spawn( 50 + this.level * 30 , left + this.counters[16] * cellWidth , top + this.counters[17] * cellHeight , 2 , 10 );
						break;
					}
					// A wrong pick costs 70 from the bar and sets the counters[18] lock.
					this.counters[18] = 5;
					this.counters[3] -= 70;
					break;
				case 6:
				case '6':
					this.counters[16]++;
					if( this.counters[16] >= this.counters[0] )
						this.counters[16] = 0;
					break;
				case 8:
				case '8':
					this.counters[17]++;
					if( this.counters[17] >= this.counters[1] )
						this.counters[17] = 0;
					break;
			}
		}
		// Checked outside the lock, so key 10 works even while the grid ignores input.
		if( keyCode == 10 )
		{
			this.game.menuCursor = 1;
			GameCanvas.screenState = -4;
		}
	}

	private void initLevelAnimation()
	{
		for( int i = 0 ; i < this.sprites.length ; i++ )
			this.sprites[i].active = 0;
		endGame();
		// Stacking state: [0] summed landing offset, [1] phase, [2] score, [3] bar, [4] top piece
		// index, [5] held piece index, [6]-[9] carrier direction, speed, max speed and fall speed,
		// [10] drop cooldown, [11]-[13] base direction, speed and max speed.
		this.counters[0] = 0;
		this.counters[1] = 1;
		this.counters[2] = 0;
		this.counters[3] = 1000;
		this.counters[4] = 1;
		this.counters[5] = 2;
		this.counters[6] = 1;
		this.counters[7] = 4;
		this.counters[8] = 6;
		this.counters[9] = 3;
		this.counters[10] = 0;
		this.counters[11] = 1;
		this.counters[12] = 0;
		this.counters[13] = 0;
		// Sprite 0 is the carrier, sprite 2 the first held piece (type 47-49) and sprite 1 the
		// type-45 base, matching counters[5]=2 and counters[4]=1.
		this.initSprite( 0 , 46 , 2 , 2 , 120 , 60 , 0 , 0 , 0 , 0 , 0 );
		this.initSprite( 2 , 47 + GameUtil.nextInt( 3 ) , 2 , 2 , 120 , 70 , 0 , 4 , 0 , 0 , 0 );
		this.initSprite( 1 , 45 , 2 , 2 , 120 , 302 , 0 , 0 , 0 , 0 , 0 );
		// Both branches set level 1.
		if( bonus == 0 )
			this.level = 1;
		else
			this.level = 1;
	}

	private void updateLevelAnimation()
	{
		updateAll2();
		if( this.counters[10] > 0 )
			this.counters[10]--;
		if( this.counters[1] == 1 )
		{
			if( this.sprites[0].animation != 2 )
				this.sprites[0].setAnimation( 2 );
			// (max+1)*max/2 is the distance covered while slowing by 1 per frame from max, so with
			// max 6 slowing starts past x 240-21-10 = 209.
			if( this.counters[6] > 0 && this.sprites[0].posX > 240 - ( this.counters[8] + 1 ) * this.counters[8] / 2 - 10 )
			{
				// Speed is shed one step per frame and the direction flips only when it reaches
				// zero.
				if( this.counters[7] > 0 )
					this.counters[7]--;
				else
					this.counters[6] *= -1;
			}
			else if( this.counters[6] < 0 && this.sprites[0].posX < ( this.counters[8] + 1 ) * this.counters[8] / 2 + 10 )
			{
				if( this.counters[7] > 0 )
					this.counters[7]--;
				else
					this.counters[6] *= -1;
			}
			else if( this.counters[7] < this.counters[8] )
				this.counters[7]++;
			this.sprites[0].posX += this.counters[7] * this.counters[6];
			// The held piece moves with the carrier until a drop switches the phase to 2.
			this.sprites[this.counters[5]].posX += this.counters[7] * this.counters[6];
		}
		else if( this.counters[1] == 2 )
		{
			if( this.sprites[0].animation != 5 )
				this.sprites[0].setAnimation( 5 );
			// Fall speed grows by one per frame up to 16.
			if( this.counters[9] < 16 )
				this.counters[9]++;
			this.sprites[this.counters[5]].posY += this.counters[9];
			int collidable = findCollision( this.counters[5] , this.sprites , null );
			if( collidable != -1 )
			{
				if( collidable == this.counters[4] )
				{
					// The first piece on the base always lands and scores level*50, with no offset
					// check.
					if( this.sprites[this.counters[4]].spriteType == 45 )
					{
						this.counters[2] += this.level * 50;
						spawn( this.level * 50 , this.sprites[this.counters[5]].posX , this.sprites[this.counters[5]].posY - 16 , 2 , 10 );
						// The height from getFrame(50)[3] seats the piece exactly on top, and the
						// landed piece becomes the new top.
						this.sprites[this.counters[5]].posY = this.sprites[this.counters[4]].posY - this.sprites[this.counters[4]].getFrame( 50 )[3];
						this.counters[4] = this.counters[5];
						this.counters[5] = initSprite( -1 , 47 + GameUtil.nextInt( 3 ) , 2 , 2 , this.sprites[0].posX , 70 , 0 , 4 , 0 , 0 , 0 );
						this.counters[1] = 1;
						this.counters[10] = 10;
					}
					else
					{
						// An offset over 8 pixels topples the tower at once; smaller offsets add
						// up in counters[0] and topple once the total passes 15.
						if( Math.abs( this.sprites[this.counters[5]].posX - this.sprites[this.counters[4]].posX ) > 8 )
						{
							this.counters[0] += this.sprites[this.counters[5]].posX - this.sprites[this.counters[4]].posX;
							this.counters[1] = 4;
						}
						else
						{
							int dis = this.sprites[this.counters[5]].posX - this.sprites[this.counters[4]].posX;
							this.counters[0] += dis;
							if( Math.abs( this.counters[0] ) > 15 )
								this.counters[1] = 4;
							else
							{
								// Points drop with misalignment, e.g. dis 3 at level 2 gives
								// 60-18+30 = 72.
								this.counters[2] += 60 - Math.abs( dis ) * 6 + this.level * 15;
								spawn( 60 - Math.abs( dis ) * 6 + this.level * 15 , this.sprites[this.counters[5]].posX , this.sprites[this.counters[5]].posY - 16 , 2 , 10 );
								this.sprites[this.counters[5]].posY = this.sprites[this.counters[4]].posY - this.sprites[this.counters[4]].getFrame( 50 )[3];
								this.counters[4] = this.counters[5];
								this.counters[10] = 10;
								// A new piece spawns while the top is still below y 100; otherwise
								// phase 3 scrolls the finished tower away.
								if( this.sprites[this.counters[4]].posY > 100 )
								{
									this.counters[5] = initSprite( -1 , 47 + GameUtil.nextInt( 3 ) , 2 , 2 , this.sprites[0].posX , 70 , 0 , 4 , 0 , 0 , 0 );
									this.counters[1] = 1;
								}
								else
									this.counters[1] = 3;
							}
						}
					}
				}
				else
					this.counters[1] = 4;
				// Each piece plays animation 6 or 7 depending on the sign of the summed offset,
				// which is also the direction it drifts in phase 4.
				if( this.counters[1] == 4 )
				{
					for( int idx = 2 ; idx < this.sprites.length ; idx++ )
					{
						if( this.sprites[idx].spriteType >= 47 && this.sprites[idx].spriteType <= 49 )
						{
							if( this.counters[0] > 0 )
								this.sprites[idx].setAnimation( 6 );
							else
								this.sprites[idx].setAnimation( 7 );
						}
					}
				}
			}
			else if( this.sprites[this.counters[5]].posY > 305 )
				this.counters[1] = 5;
		}
		else if( this.counters[1] == 3 )
		{
			boolean done = true;
			// Slides every sprite except the carrier left 8 pixels per frame until all are at x
			// -10 or less.
			for( int idx = 1 ; idx < this.sprites.length ; idx++ )
			{
				if( this.sprites[idx].posX > -10 )
				{
					this.sprites[idx].posX -= 8;
					done = false;
				}
			}
			if( done )
			{
				this.counters[1] = 7;
				spawn( 0 , 120 , 160 , 1 , 15 );
				for( int idx = 2 ; idx < this.sprites.length ; idx++ )
					this.sprites[idx].active = 0;
				// Parks the base off the right edge so phase 7 can slide it back to x 120.
				this.sprites[1].posX = 240;
			}
		}
		else if( this.counters[1] == 4 )
		{
			boolean done = true;
			// Phase 4 lets each piece fall and drift 3 pixels per frame toward the tilt, and ends
			// once no active type 47-49 piece remains.
			for( int idx = 2 ; idx < this.sprites.length ; idx++ )
			{
				if( this.sprites[idx].active == 0 )
					continue;
				if( this.sprites[idx].spriteType < 47 || this.sprites[idx].spriteType > 49 )
					continue;
				done = false;
				if( this.sprites[idx].animation == 17 )
					continue;
				// Pieces already on animation 17 are skipped, so a piece past y 305 stops moving.
				if( this.sprites[idx].velocity < 18 )
					this.sprites[idx].velocity++;
				if( this.counters[0] > 0 )
					this.sprites[idx].posX += 3;
				else
					this.sprites[idx].posX -= 3;
				this.sprites[idx].posY += this.sprites[idx].velocity;
				if( this.sprites[idx].posY > 305 )
					this.sprites[idx].setAnimation( 17 );
			}
			if( done )
				this.counters[1] = 6;
		}
		else if( this.counters[1] == 5 )
		{
			if( this.sprites[this.counters[5]].active != 0 )
			{
				if( this.sprites[this.counters[5]].animation != 17 )
					this.sprites[this.counters[5]].setAnimation( 17 );
			}
			else
				this.counters[1] = 6;
		}
		else if( this.counters[1] == 6 )
		{
			// Phase 6 ends the game; nextState is set on every frame while the phase stays 6.
			this.savedScore = this.counters[2];
			if( bonus == 0 )
				this.game.recordScore( 8 , this.counters[2] );
			this.nextState = 42;
		}
		else if( this.counters[1] == 7 )
		{
			if( this.sprites[1].posX > 120 )
				this.sprites[1].posX -= 8;
			else
			{
				// Phase 7 starts a new tower on the base: offset cleared, level raised and the new
				// level's speeds set.
				this.counters[1] = 1;
				this.counters[5] = initSprite( -1 , 47 + GameUtil.nextInt( 3 ) , 2 , 2 , this.sprites[0].posX , 70 , 0 , 4 , 0 , 0 , 0 );
				this.counters[4] = 1;
				this.counters[0] = 0;
				this.level++;
				switch( this.level )
				{
					// Levels 4 and up also make the base sway, and from level 6 on the base sway
					// max is 2.
					case 2:
						this.counters[8] = 8;
						this.counters[13] = 0;
						break;
					case 3:
						this.counters[8] = 10;
						this.counters[13] = 0;
						break;
					case 4:
						this.counters[8] = 6;
						this.counters[13] = 1;
						break;
					case 5:
						this.counters[8] = 8;
						this.counters[13] = 1;
						break;
					default:
						this.counters[8] = 8;
						this.counters[13] = 2;
				}
			}
		}
		// The base sways with the same slow-then-flip rule, using counters[11]-[13].
		if( this.counters[13] != 0 )
			if( this.counters[1] == 1 || this.counters[1] == 2 )
			{
				if( this.counters[11] > 0 && this.sprites[1].posX > 240 - ( this.counters[13] + 1 ) * this.counters[13] / 2 - 10 )
				{
					if( this.counters[12] > 0 )
						this.counters[12]--;
					else
						this.counters[11] *= -1;
				}
				else if( this.counters[11] < 0 && this.sprites[1].posX < ( this.counters[13] + 1 ) * this.counters[13] / 2 + 10 )
				{
					if( this.counters[12] > 0 )
						this.counters[12]--;
					else
						this.counters[11] *= -1;
				}
				else if( this.counters[12] < this.counters[13] )
					this.counters[12]++;
				// Every sprite with active == 2 except the held piece moves with the base, so the
				// whole tower sways together.
				for( int idx = 1 ; idx < this.sprites.length ; idx++ )
				{
					if( this.sprites[idx].active != 2 )
						continue;
					if( idx == this.counters[5] )
						continue;
					this.sprites[idx].posX += this.counters[12] * this.counters[11];
				}
			}
	}

	private void paintLevelAnimation( Graphics g )
	{
		// Anchor 36 is BOTTOM|LEFT, so the background sits on the bottom-left corner at y 320.
		g.drawImage( this.images[0] , 0 , 320 , 36 );
		for( int i = 0 ; i < this.spriteCount ; i++ )
			if( this.sprites[i].active != 0 )
				this.sprites[i].draw( g , 0 , 0 );
		for( int i = 0 ; i < this.effectCount ; i++ )
			if( this.effects[i].state != 0 )
				this.effects[i].draw( g , 0 , 0 );
		paintEffects( g );
		// The final argument flips on alternate frames; counters[3]/10 maps 0..1000 to 0..100.
		if( GameCanvas.frameCounter % 2 == 0 )
			drawProgressBar( g , 0 , 0 , 240 , this.counters[3] / 10 , this.counters[2] , true );
		else
			drawProgressBar( g , 0 , 0 , 240 , this.counters[3] / 10 , this.counters[2] , false );
		if( GameCanvas.screenState == -5 && this.nextState == 55 )
			GameUtil.drawOverlay( g , this.game.overlayImage , 3 );
	}

	private void onLongPress( int keyCode )
	{

	}

	private void handleKeyEvent( int type )
	{
		switch( type )
		{
			case 5:
			case '5':
				// Drops only while swinging and after the 10-frame cooldown set at each landing.
				if( this.counters[1] == 1 && this.counters[10] <= 0 )
					this.counters[1] = 2;
				break;
			case 10:
				this.game.menuCursor = 1;
				GameCanvas.screenState = -4;
				break;
		}
	}

	private void onIdle( int tickCount )
	{

	}

	private void initFishing()
	{
		for( int i = 0 ; i < this.sprites.length ; i++ )
			this.sprites[i].active = 0;
		endGame();
		// Item state: [0] missed items, [1] banner frames, [2] score, [3] bar, [4] selected digit,
		// [5] frames until next hit, [6] fall speed in tenths of a pixel per frame.
		this.counters[0] = 0;
		this.counters[1] = 0;
		this.counters[2] = 0;
		this.counters[3] = 1000;
		this.counters[4] = 0;
		this.counters[5] = 0;
		this.counters[6] = 10;
		this.counters[7] = 0;
		this.counters[8] = 0;
		this.counters[9] = 0;
		this.counters[10] = 0;
		this.counters[11] = 0;
		this.counters[12] = 0;
		this.counters[13] = 0;
		this.initSprite( 0 , 56 , 2 , 2 , 120 , 310 , 0 , 1 , 0 , 0 , 0 );
		this.grid = new short[25][9];
		// Level counts down from 5 to 1 as the score passes thresholds; bonus play starts at level
		// 3 with a faster fall.
		if( bonus == 0 )
			this.level = 5;
		else
		{
			this.level = 3;
			this.counters[6] = 16;
			bonus = 300;
		}
		spawnItem2( -1 );
	}

	private int spawnItem2( int idx )
	{
		if( idx == -1 )
		{
			idx = 0;
			try
			{
				// Finds the first free row; when all 25 are busy the index runs past the end, and
				// the caught exception returns -1.
				while( this.grid[idx][0] > 0 )
					idx++;
			}
			catch( Exception e )
			{
				return -1;
			}
		}
		else if( idx >= this.grid.length )
			return -1;
		this.grid[idx][0] = 1;
		// Spawns just above the screen at x 10-199, with digit 1-9 and a 4% chance of the special
		// flag.
		this.grid[idx][1] = (short)( 10 + GameUtil.nextInt( 190 ) );
		this.grid[idx][2] = (short)( -10 - GameUtil.nextInt( 10 ) );
		this.grid[idx][3] = 0;
		this.grid[idx][4] = 1;
		this.grid[idx][5] = 0;
		this.grid[idx][6] = (short)( GameUtil.nextInt( 9 ) + 1 );
		this.grid[idx][3] = (short)( GameUtil.nextInt( 9 ) + 1 );
		if( GameUtil.nextInt( 100 ) < 4 )
			this.grid[idx][8] = 1;
		else
			this.grid[idx][8] = 0;
		return idx;
	}

	private void updateItems()
	{
		// Spawn interval is 7 + (level-1)*4 frames, e.g. 23 at level 5 and 7 at level 1.
		if( GameCanvas.frameCounter % ( 7 + ( this.level - 1 ) * 4 ) == 0 )
			spawnItem2( -1 );
		updateAll2();
		moveSprites( false );
		for( int i = 0 ; i < this.grid.length ; i++ )
		{
			if( this.grid[i][0] == 1 )
			{
				int acc = 0;
				int dx = 0;
				// Items with the selected digit fall at a third of the normal speed.
				if( this.grid[i][6] == this.counters[4] )
					dx = this.counters[6] / 3;
				else
					dx = this.counters[6];
				// Whole pixels come from dx/10; the remainder adds one pixel every (11 - dx%10)
				// frames, e.g. 15 gives 1 pixel plus 1 every 6th frame.
				this.grid[i][2] += dx / 10;
				if( this.counters[6] % 10 != 0 && GameCanvas.frameCounter % ( 11 - dx % 10 ) == 0 )
					this.grid[i][2]++;
				if( this.grid[i][2] > 290 )
				{
					this.grid[i][0] = 0;
					this.counters[0]++;
					// The fourth miss ends the game.
					if( this.counters[0] > 3 )
					{
						this.savedScore = this.counters[2];
						if( bonus == 0 )
							this.game.recordScore( 9 , this.counters[2] );
						this.nextState = 42;
					}
				}
				if( this.grid[i][4] == 1 )
				{
					// Sway swings between about ±6 pixels, with the step easing between 1 and 3.
					this.grid[i][3] += this.grid[i][7];
					if( this.grid[i][3] > 6 )
					{
						if( this.grid[i][7] > 1 )
							this.grid[i][7]--;
						else
							this.grid[i][4] = -1;
					}
					else if( this.grid[i][7] < 3 )
						this.grid[i][7]++;
				}
				else if( this.grid[i][4] == -1 )
				{
					this.grid[i][3] -= this.grid[i][7];
					if( this.grid[i][3] < -6 )
					{
						if( this.grid[i][7] > 1 )
							this.grid[i][7]--;
						else
							this.grid[i][4] = 1;
					}
					else if( this.grid[i][7] < 3 )
						this.grid[i][7]++;
				}
			}
			else if( this.grid[i][0] > 1 )
			{
				// Finished rows stay for two burst frames (states 2 and 3), then free up.
				this.grid[i][0]++;
				if( this.grid[i][0] > 3 )
					this.grid[i][0] = 0;
			}
		}
		// While a digit is selected, hitItems runs on the first frame and every 2 frames after, so
		// an item needs 8 hits to finish.
		if( this.counters[4] > 0 )
		{
			this.counters[5]--;
			if( this.counters[5] <= 0 )
			{
				hitItems( this.counters[4] );
				this.counters[5] = 2;
			}
		}
		// Sprite 0's velocity is its walk state: 1 walks right and -1 walks left; at an edge it
		// becomes ±21 and counts back toward ∓1 over 20 frames before walking the other way.
		if( this.sprites[0].velocity == 1 )
		{
			if( this.sprites[0].animation == 2 || this.sprites[0].animation == 6 )
			{
				this.sprites[0].posX += 3;
				if( this.sprites[0].animation != 6 )
					this.sprites[0].setAnimation( 6 );
				if( this.sprites[0].posX > 224 )
				{
					this.sprites[0].velocity = -21;
					this.sprites[0].setAnimation( 2 );
				}
			}
		}
		else if( this.sprites[0].velocity == -1 )
		{
			if( this.sprites[0].animation == 2 || this.sprites[0].animation == 7 )
			{
				this.sprites[0].posX -= 3;
				if( this.sprites[0].animation != 7 )
					this.sprites[0].setAnimation( 7 );
				if( this.sprites[0].posX < 35 )
				{
					this.sprites[0].velocity = 21;
					this.sprites[0].setAnimation( 2 );
				}
			}
		}
		else if( this.sprites[0].velocity > 1 )
			this.sprites[0].velocity--;
		else if( this.sprites[0].velocity < -1 )
			this.sprites[0].velocity++;
	}

	private void paintItems( Graphics g )
	{
		g.drawImage( this.images[0] , 0 , 320 , 36 );
		for( int i = 0 ; i < this.spriteCount ; i++ )
			if( this.sprites[i].active != 0 )
				this.sprites[i].draw( g , 0 , 0 );
		for( int i = 0 ; i < this.grid.length ; i++ )
		{
			if( this.grid[i][0] == 1 )
			{
				// Each item is drawn through a 45x45 clip, and grid[5]*45 picks its frame in the
				// images[3] strip.
				g.setClip( this.grid[i][1] + this.grid[i][3] , this.grid[i][2] , 45 , 45 );
				g.drawImage( this.images[3] , this.grid[i][1] - this.grid[i][5] * 45 + this.grid[i][3] , this.grid[i][2] , 0 );
				if( this.grid[i][8] == 1 )
				{
					g.setClip( this.grid[i][1] + this.grid[i][3] + 5 , this.grid[i][2] + 38 , 32 , 24 );
					g.drawImage( this.images[6] , this.grid[i][1] + this.grid[i][3] + 5 - 32 , this.grid[i][2] + 38 , 0 );
				}
				drawNumberImage( g , this.digitImage , this.grid[i][1] + 26 + this.grid[i][3] , this.grid[i][2] + 36 , this.grid[i][6] , 8 , 11 , false );
			}
			else if( this.grid[i][0] > 1 )
			{
				g.setClip( this.grid[i][1] + this.grid[i][3] , this.grid[i][2] , 45 , 45 );
				// Burst rows use the strip frame at offset 360.
				g.drawImage( this.images[3] , this.grid[i][1] - 360 + this.grid[i][3] , this.grid[i][2] , 0 );
			}
		}
		for( int i = 0 ; i < this.effectCount ; i++ )
			if( this.effects[i].state != 0 )
				this.effects[i].draw( g , 0 , 0 );
		g.setClip( 0 , 0 , 240 , 320 );
		if( this.counters[1] > 0 )
		{
			// The banner counts down here in paint, and handleDigitKey ignores digits while it
			// shows.
			this.counters[1]--;
			g.drawImage( this.images[5] , 120 , 160 , 17 );
		}
		// Each miss adds two markers at x 0 and 127, stacked upward 19 pixels apart.
		if( this.counters[0] > 0 )
			for( int i = 1 ; i < this.counters[0] + 1 ; i++ )
				for( int j = 0 ; j < 2 ; j++ )
					g.drawImage( this.images[4] , j * 127 , 320 - 19 * i , 0 );
		paintEffects( g );
		if( GameCanvas.frameCounter % 2 == 0 )
			drawProgressBar( g , 0 , 0 , 240 , this.counters[3] / 10 , this.counters[2] , true );
		else
			drawProgressBar( g , 0 , 0 , 240 , this.counters[3] / 10 , this.counters[2] , false );
		if( GameCanvas.screenState == -5 && this.nextState == 56 )
			GameUtil.drawOverlay( g , this.game.overlayImage , 3 );
	}

	// type -10000 finishes every active item at once
	private boolean hitItems( int type )
	{
		boolean found = false;
		for( int i = 0 ; i < this.grid.length ; i++ )
		{
			if( this.grid[i][0] != 1 )
				continue;
			if( this.grid[i][6] != type && type != -10000 )
				continue;
			// Setting 7 lets the increment below reach 8, so the item finishes on this pass.
			if( type == -10000 )
				this.grid[i][5] = 7;
			this.grid[i][5]++;
			found = true;
			if( this.grid[i][5] > 7 )
			{
				this.grid[i][0] = 2;
				// Each finished item scores 25; passing a threshold drops one level and raises the
				// fall speed.
				this.counters[2] += 25;
				spawnEffect( (short)3 , 2 , this.grid[i][1] + 22 , this.grid[i][2] + 24 );
				spawn( 25 , this.grid[i][1] + 14 , this.grid[i][2] , 2 , 10 );
				if( this.level == 2 && this.counters[2] + bonus > GameData.thresholds[9][0] )
				{
					this.level = 1;
					this.counters[6] = 22;
					spawn( 0 , 110 , 160 , 1 , 15 );
				}
				else if( this.level == 3 && this.counters[2] + bonus > GameData.thresholds[9][1] )
				{
					this.level = 2;
					this.counters[6] = 20;
					spawn( 0 , 110 , 160 , 1 , 15 );
				}
				else if( this.level == 4 && this.counters[2] + bonus > GameData.thresholds[9][2] )
				{
					this.level = 3;
					this.counters[6] = 18;
					spawn( 0 , 110 , 160 , 1 , 15 );
				}
				else if( this.level == 5 && this.counters[2] + bonus > GameData.thresholds[9][3] )
				{
					this.level = 4;
					this.counters[6] = 15;
					spawn( 0 , 110 , 160 , 1 , 15 );
				}
				// Hitting a special item clears all items, and the -10000 guard keeps this
				// recursion one level deep.
				if( type != -10000 && this.grid[i][8] != 0 )
					hitItems( -10000 );
			}
		}
		return found;
	}

	private void handleDigitKey( int type )
	{
		// Only '1' to '9' select a digit; '0' and other keys fall into the switch, where only key
		// 10 acts.
		if( type <= '0' || type > '9' )
			switch( type )
			{
				case 10:
					this.game.menuCursor = 1;
					GameCanvas.screenState = -4;
					break;
			}
		else if( this.counters[1] < 1 )
		{
			this.counters[4] = type - '0';
			this.counters[5] = 1;
		}
	}

	void selectLane( int row )
	{
		// Clears the selection and stops the hit countdown in updateItems.
		this.counters[4] = 0;
		this.counters[5] = 5;
	}

	private void paintEffects( Graphics g )
	{
		g.setClip( 0 , 0 , 240 , 320 );
		// Drops each particle for which updateParticles returns true.
		for( int i = 0 ; i < this.game.particles.length ; i++ )
			if( this.game.particles[i] != null && this.game.updateParticles( this.game.particles[i] ) )
				this.game.particles[i] = null;
		// Every 7th frame there is a 60% chance of a new particle group at a random x above the
		// screen.
		if( GameCanvas.frameCounter % 7 == 0 && GameUtil.nextInt( 100 ) < 60 )
			this.game.spawnParticles( -1 , 20 , GameUtil.nextInt( 240 ) , -80 , 18 , 18 , 100 );
		for( int i = 0 ; i < this.game.particles.length ; i++ )
		{
			if( this.game.particles[i] == null )
				continue;
			this.game.drawParticles( g , this.game.particles[i] , 16777215 , 10738943 , 2 , false );
		}
	}
}
