/*
 * Runs three minigames that share one stats array and one pool of sprites and effects: a
 * cursor-and-select tile game, a block-stacking game, and a falling-digit game, plus setup for a
 * bubble grid. Each start method clears every sprite, calls enableBonus and gives the stats slots
 * meanings of its own, so it must run before that game's update, paint and key methods. Update
 * methods advance one tick each. When a game ends they store lastScore, submit the score only when
 * demoMode is 0, and set state to 42. Paint methods draw an alternating background, live sprites,
 * effects, weather particles and the gauge, in that order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameResources
{
	/**
	 * Canvas that supplies the menu cursor, the weather particles, the pause icon and score
	 * submission used here.
	 */
	GameCanvas game;
	/**
	 * Set to 42 when a game ends; the paint methods check it against 55 or 56 to decide whether to
	 * draw the icon while gameState is -5.
	 */
	protected int state;

	//for images
	public Image digitImageA, bombImg, tileImage, //digitImageA is the digit font
			 gameOverImage;

	public int lastKey = -1;

	/**
	 * Besides disabling score submission, startFallingLevel sets it to 300, and hitFaller adds it
	 * to the score when testing level thresholds, so demo play speeds up sooner.
	 */
	public static int demoMode = 0;//0 is disabled, otherwise active

	public Sprite[] sprites;//for animations in minigames
	public Popup[] effects;//for in-minigame effects
	/**
	 * The paint loops draw only entries below these counts, while updateRoad walks the whole
	 * sprites array.
	 */
	byte effectCount = 0, spriteCount = 0;
	public Image[] images;//background and other minigame images
	public int[] stats;
	public static final byte MAX_SPEED = 30;

	/**
	 * Difficulty step whose direction depends on the game: stacking counts it up from 1 per bonus
	 * round, and the falling game counts it down from 5 as score thresholds pass.
	 */
	public int level2 = 5;
	public int pieceX = 0;

	/**
	 * In the falling game, one row per faller: [0] 0 free, 1 falling, 2–3 exploding; [1] x; [2] y;
	 * [3] sway offset; [4] sway direction; [5] hits and image frame; [6] digit; [7] sway speed;
	 * [8] bonus flag.
	 */
	short[][] grid;

	int[] buffer;

	int lastScore = 0;


	/**
	 * Cursor cell is (stats[16], stats[17]) on a stats[0] by stats[1] board, wrapping at every
	 * edge, and keys act only while stats[15] >= 0 and stats[18] <= 0. Both keypad codes and their
	 * ASCII digits ('2' is 50) are accepted.
	 */
	private void handleTileKey( int key )
	{
		if ( stats[15] >= 0 && stats[18] <= 0 )
			switch ( key )
			{
// cursor keys
				case 2:
				case 50:
					stats[17] -= 1;
					if ( stats[17] < 0 )
					{
						// Moving up from row 0 wraps to the last row, e.g. row 3 when stats[1] is
						// 4.
						stats[17] = stats[1] - 1;
					}
					break;

				case 4:
				case 52:
					stats[16] -= 1;
					if ( stats[16] < 0 )
					{
						stats[16] = stats[0] - 1;
					}
					break;

				case 5:
				case 53:
					// The target is a row-major cell index: with stats[0] = 4, column 2 of row 1
					// gives 2 + 1*4 = 6, which must equal stats[4].
					if ( ( stats[16] + ( ( stats[17] ) * stats[0] ) ) == stats[4] )
					{

						// A hit adds 400 energy, capped at 1000, and 50 + 30*level2 points, e.g.
						// 200 at level2 5.
						stats[3] += 400;
						stats[2] += ( 50 + ( level2 * 30 ) );
						if ( stats[3] > 1000 )
						{
							stats[3] = 1000;
						}
						// A negative stats[15] fails the guard above, so no further moves or picks
						// are taken after a hit.
						stats[15] = -2;
						int tileWidth = 40, tileHeight = 45;
						// Centres the board with fixed offsets: 3 columns give startX = (176 -
						// 120)/2 + 25 = 53, and 3 rows give startY = (185 - 135)/2 + 23 + 21 = 69.
						int startX = ( ( ( 176 - ( stats[0] * tileWidth ) ) / 2 ) + 25 ), startY = ( ( ( 185 - ( stats[1] * tileHeight ) ) / 2 ) + 23 ) + 21;
						spawnBubble( -1, 36, 2, 13, startX + ( stats[16] * tileWidth ), startY + ( stats[17] * tileHeight ), 6, 12, 0, 0, 0 );
						spawnEffectAt( 50 + ( level2 * 30 ), startX + ( stats[16] * tileWidth ), startY + ( stats[17] * tileHeight ), 2, 10 );
					}
					else
					{
						// A miss costs 70 energy and sets stats[18] to 5, which blocks these keys
						// until stats[18] is back at zero or below.
						stats[18] = 5;
						stats[3] -= 70;
					}
					break;

				case 6:
				case 54:
					stats[16] += 1;
					if ( stats[16] >= stats[0] )
					{
						stats[16] = 0; 
					}
					break;

				case 8:
				case 56:
					stats[17] += 1;
					if ( stats[17] >= stats[1] )
					{
						stats[17] = 0;
					}
					break;
			}

		//general stuff
		if ( key == 10 )
		{

			// Key 10 bypasses the guard above, so the menu opens even while picks are locked.
			game.menuCursor = 1;
			GameCanvas.gameState = -4;
		}
	}

	private void onKeyUp( int key )
	{
	}

	/**
	 * Sprite 0 is the dropper at the top and sprite 1 is the base at y 198 (type 45). Sprite 2 is
	 * the first block hanging below the dropper. stats[4] holds the index of the top of the stack
	 * and stats[5] the index of the block being dropped.
	 */
	private void startLevelOne()
	{

		for ( int i = 0; i < sprites.length; i++ )
		{

			sprites[i].state = 0;

		}

		enableBonus();

		//accumulated stacking offset
		stats[0] = 0;
		//current mode
		stats[1] = 1;
		//pts
		stats[2] = 0;
		//energy
		stats[3] = 1000;
		//top stacked sprite
		stats[4] = 1;

		//dropping sprite
		stats[5] = 2;
		//direction, speed, max speed
		stats[6] = 1;
		stats[7] = 4;
		stats[8] = 4;
		//fall speed
		stats[9] = 3;
		//drop cooldown
		stats[10] = 0;

		//direction, speed, max speed of the stack
		stats[11] = 1;
		stats[12] = 0;
		stats[13] = 0;//0 disables

		spawnBubble( 0, 46, 2, 2, 88, 40, 0, 0, 0, 0, 0 );
		spawnBubble( 2, 47 + DrawUtil.randomInt( 3 ), 2, 2, 88, 48, 0, 4, 0, 0, 0 );
		spawnBubble( 1, 45, 2, 2, 88, 198, 0, 0, 0, 0, 0 );

		// Both branches start at level 1; the level then rises by one with each bonus round in
		// updateRoad.
		if ( demoMode == 0 )
		{
			level2 = 1;
		}
		else
		{
			level2 = 1;
		}

	}


	/**
	 * A state machine on stats[1]: 1 sway, 2 drop, 3 stack slides out, 4 topple, 5 missed block
	 * falls, 6 finish, 7 new base slides in. The stack sway at the end applies only in states 1
	 * and 2.
	 */
	private void updateRoad()
	{
		updateAll();

		// Cooldown set to 10 after each landing; handleRoadKey refuses to drop while it is
		// positive.
		if ( stats[10] > 0 )
		{
			stats[10]--;
		}


		if ( stats[1] == 1 )
		{

			if ( sprites[0].animId != 2 )
			{
				sprites[0].setAnim( 2 );
			}

			// The edge margin is the triangular number of the maximum speed plus 10, which is
			// exactly the distance covered while slowing by 1 per tick. With stats[8] = 4 that is
			// 10 + 10 = 20, so slowing starts past x 156 or below x 20, and the direction flips
			// only once the speed reaches 0.
			if ( stats[6] > 0 && sprites[0].offsetX > ( 176 - ( ( ( stats[8] + 1 ) * stats[8] ) / 2 ) - 10 ) )
			{
				if ( stats[7] > 0 )
				{
					stats[7]--;
				}
				else
				{
					stats[6] *= -1;
				}
			}
			else if ( stats[6] < 0 && sprites[0].offsetX < ( ( ( stats[8] + 1 ) * stats[8] ) / 2 ) + 10 )
			{
				if ( stats[7] > 0 )
				{
					stats[7]--;
				}
				else
				{
					stats[6] *= -1;
				}
			}
			else
			{
				if ( stats[7] < stats[8] )
				{
					stats[7]++;
				}
			}
			sprites[0].offsetX += ( stats[7] * stats[6] );
			// The hanging block moves by the same step, so it stays under the dropper until it is
			// released.
			sprites[stats[5]].offsetX += ( stats[7] * stats[6] );
		}
		else if ( stats[1] == 2 )
		{
			if ( sprites[0].animId != 5 )
			{
				sprites[0].setAnim( 5 );
			}

			// Gravity: the fall speed grows by 1 per tick up to 12 px.
			if ( stats[9] < 12 )
			{
				stats[9]++;
			}
			sprites[stats[5]].offsetY += stats[9];

			// -1 means the falling block touches nothing yet.
			int col = findNeighbor( stats[5], sprites, null );
			if ( col != -1 )
			{
				// Only contact with the current top of the stack can count as a landing; touching
				// any other sprite topples the stack.
				if ( col == stats[4] )
				{
					// Type 45 is the base, so the first block always sticks for 50*level2 points
					// and adds nothing to the drift.
					if ( sprites[stats[4]].typeId == 45 )
					{

						stats[2] += ( level2 * 50 );

						spawnEffectAt( level2 * 50, sprites[stats[5]].offsetX, sprites[stats[5]].offsetY - 16, 2, 10 );

						// Snaps the block onto the previous top, using the height from its bounds,
						// so stacking errors never pile up vertically.
						sprites[stats[5]].offsetY = ( sprites[stats[4]].offsetY - ( sprites[stats[4]].buildBounds( 50 )[3] ) );
						stats[4] = stats[5];

						stats[5] = spawnBubble( -1, 47 + ( DrawUtil.randomInt( 3 ) ), 2, 2, sprites[0].offsetX, 48, 0, 4, 0, 0, 0 );
						stats[1] = 1;
						stats[10] = 10;

					}
					else if ( Math.abs( sprites[stats[5]].offsetX - sprites[stats[4]].offsetX ) > 8 )
					{
						stats[0] += ( sprites[stats[5]].offsetX - sprites[stats[4]].offsetX );
						stats[1] = 4;
					}
					else
					{
						// Small offsets add up in stats[0]: +6, +7 and +4 total 17, which topples
						// the stack even though each one was within 8.
						int speedChange = ( sprites[stats[5]].offsetX - sprites[stats[4]].offsetX );
						stats[0] += speedChange;
						if ( Math.abs( stats[0] ) > 15 )
						{
							stats[1] = 4;
						}
						else
						{

							// Points fall by 6 per pixel of offset: an offset of 3 at level 1
							// gives 60 - 18 + 15 = 57.
							stats[2] += ( 60 - ( Math.abs( speedChange ) * 6 ) + ( level2 * 15 ) );

							spawnEffectAt( 60 - ( Math.abs( speedChange ) * 6 ) + ( level2 * 15 ), sprites[stats[5]].offsetX, sprites[stats[5]].offsetY - 16, 2, 10 );

							sprites[stats[5]].offsetY = ( sprites[stats[4]].offsetY - ( sprites[stats[4]].buildBounds( 50 )[3] ) );
							stats[4] = stats[5];

							stats[10] = 10;

							// While the new top is still below y 70, another block is spawned;
							// otherwise the stack is tall enough and the bonus exit (state 3)
							// begins.
							if ( sprites[stats[4]].offsetY > 70 )
							{
								stats[5] = spawnBubble( -1, 47 + ( DrawUtil.randomInt( 3 ) ), 2, 2, sprites[0].offsetX, 48, 0, 4, 0, 0, 0 );
								stats[1] = 1;
							}
							else
							{
								stats[1] = 3;
							}
						}
					}

				}
				else
				{
					stats[1] = 4;
				}

				// All blocks tilt by the sign of the drift; a zero drift, as when a non-top sprite
				// is hit with no earlier offset, picks animation 7.
				if ( stats[1] == 4 )
				{
					for ( int i = 2; i < sprites.length; i++ )
					{
						if ( sprites[i].typeId >= 47 && sprites[i].typeId <= 49 )
						{
							if ( stats[0] > 0 )
							{
								sprites[i].setAnim( 6 );
							}
							else
							{
								sprites[i].setAnim( 7 );
							}
						}
					}
				}
			}
			else
			{
				// The block passed everything and left the bottom of the screen.
				if ( sprites[stats[5]].offsetY > 193 )
				{
					stats[1] = 5;
				}
			}

		}
		else
			if ( stats[1] == 3 )//rocks leaving after bonus
			{

				boolean countDone = true;
				// Slides the base and every block left 8 px per tick until all are at x -10 or
				// less. Then it clears the blocks and parks the base at x 176, ready for state 7.
				for ( int i = 1; i < sprites.length; i++ )
				{
					if ( sprites[i].offsetX > -10 )
					{
						sprites[i].offsetX -= 8;
						countDone = false;
					}
				}

				if ( countDone )
				{
					stats[1] = 7;
					spawnEffectAt( 0, 88, 104, 1, 15 );

					for ( int i = 2; i < sprites.length; i++ )
					{
						sprites[i].state = 0;
					}

					sprites[1].offsetX = 176;
				}

			}
			else if ( stats[1] == 4 )//rocks falling 
			{
				boolean countDone = true;
				// Each falling block speeds up by 1 px per tick up to 18 px and drifts 3 px per
				// tick toward the side of the drift. Once it passes y 193 it gets animation 17.
				// This loop never clears a sprite's state, so state 6 waits until every block's
				// state has become 0 elsewhere.
				for ( int i = 2; i < sprites.length; i++ )
				{
					if ( sprites[i].state != 0 && ( sprites[i].typeId >= 47 && sprites[i].typeId <= 49 ) )
					{
						countDone = false;
						if ( sprites[i].animId != 17 )
						{
							if ( sprites[i].chainFlag < 18 )
							{
								sprites[i].chainFlag++;
							}

							if ( stats[0] > 0 )
							{
								sprites[i].offsetX += 3;
							}
							else
							{
								sprites[i].offsetX -= 3;
							}
							sprites[i].offsetY += sprites[i].chainFlag;

							if ( sprites[i].offsetY > 193 )
							{
								sprites[i].setAnim( 17 );
							}
						}
					}
				}
				if ( countDone )
				{
					stats[1] = 6;
				}

			}
			else if ( stats[1] == 5 )//rock falling at bottom 
			{
				// As in state 4, the move to state 6 waits for the block's state to become 0; this
				// code only starts animation 17.
				if ( sprites[stats[5]].state != 0 )
				{
					if ( sprites[stats[5]].animId != 17 )
					{
						sprites[stats[5]].setAnim( 17 );
					}
				}
				else
				{
					stats[1] = 6;
				}

			}
			else if ( stats[1] == 6 )//done
			{
				// This runs on every tick while stats[1] is 6, so the score is written again each
				// time until state changes away from this game.
				lastScore = stats[2];
				if ( demoMode == 0 )
				{
					game.addScore( 8, stats[2] );
				}
				state = 42;
			}
			else if ( stats[1] == 7 )//bonus level coming in
			{
				// The base slides in 8 px per tick from x 176 to 88. Then a new block is spawned,
				// the drift is reset and the level rises.
				if ( sprites[1].offsetX > 88 )
				{
					sprites[1].offsetX -= 8;
				}
				else
				{
					stats[1] = 1;
					stats[5] = spawnBubble( -1, 47 + ( DrawUtil.randomInt( 3 ) ), 2, 2, sprites[0].offsetX, 48, 0, 4, 0, 0, 0 );
					stats[4] = 1;

					//reset stacking offset
					stats[0] = 0;

					// For example, level 3 gives the dropper a maximum speed of 8 with a still
					// stack. From level 4 the stack sways at maximum speed 1, and from level 6 at
					// 2.
					level2 += 1;

					//max speed of the dropper and of the stack
					switch ( level2 )
					{
						case 2:
							stats[8] = 6;
							stats[13] = 0;
							break;

						case 3:
							stats[8] = 8;
							stats[13] = 0;
							break;

						case 4:
							stats[8] = 4;
							stats[13] = 1;
							break;

						case 5:
							stats[8] = 6;
							stats[13] = 1;
							break;

						default:
							stats[8] = 6;
							stats[13] = 2;
							break;
					}

				}
			}

		// Applies the same easing as the dropper, using stats[11]–[13], to every placed sprite
		// (state 2) except sprite 0 and the falling block, so the base and the stack move as one.
		if ( stats[13] != 0 && ( stats[1] == 1 || stats[1] == 2 ) )
		{

			if ( stats[11] > 0 && sprites[1].offsetX > ( 176 - ( ( ( stats[13] + 1 ) * stats[13] ) / 2 ) - 10 ) )
			{
				if ( stats[12] > 0 )
				{
					stats[12]--;
				}
				else
				{
					stats[11] *= -1;
				}
			}
			else if ( stats[11] < 0 && sprites[1].offsetX < ( ( ( stats[13] + 1 ) * stats[13] ) / 2 ) + 10 )
			{
				if ( stats[12] > 0 )
				{
					stats[12]--;
				}
				else
				{
					stats[11] *= -1;
				}
			}
			else
			{
				if ( stats[12] < stats[13] )
				{
					stats[12]++;
				}
			}
			for ( int i = 1; i < sprites.length; i++ )
			{
				if ( sprites[i].state == 2 && i != stats[5] )
				{
					sprites[i].offsetX += ( stats[12] * stats[11] );
				}
			}
		}

	}

	/**
	 * The background flips between images[0] and images[2] every two ticks. Energy is divided by
	 * 10 for the gauge, so 1000 shows as 100, and the last argument alternates every tick.
	 */
	private void paintRoad( Graphics g )
	{

		if ( ( ( GameCanvas.tickCounter % 4 ) / 2 ) == 0 )
		{
			g.drawImage( images[0], 0, 208, Graphics.BOTTOM | Graphics.LEFT );
		}
		else
		{
			g.drawImage( images[2], 0, 208, Graphics.BOTTOM | Graphics.LEFT );
		}

		for ( int i = 0; i < spriteCount; i++ )
		{
			if ( sprites[i].state != 0 )
			{
				sprites[i].paint( g, 0, 0 );
			}
		}


		//effects
		for ( int i = 0; i < effectCount; i++ )
		{
			if ( effects[i].state != 0 )
			{
				effects[i].render( g, 0, 0 );
			}
		}

		paintWeather( g );

		if ( GameCanvas.tickCounter % 2 == 0 )
		{
			drawGauge( g, 0, 0, 176, stats[3] / 10, stats[2], true );
		}
		else
		{
			drawGauge( g, 0, 0, 176, stats[3] / 10, stats[2], false );
		}

		// Drawn last so the icon sits over the gauge; it appears only while gameState is -5 and
		// this game's state is 55.
		if ( GameCanvas.gameState == -5 && state == 55 )
		{
			DrawUtil.drawIcon( g, game.icon1Image, 3 );
		}

	}

	private void handleRoadKey( int key )
	{
		switch ( key )
		{
// fire keys
			case 5:
			case 53:
				// A drop starts only while the dropper is swaying and the landing cooldown has run
				// out.
				if ( stats[1] == 1 && stats[10] <= 0 )
				{

					stats[1] = 2;

				}
				break;
			case 10:
				game.menuCursor = 1;
				GameCanvas.gameState = -4;
				break;
		}
	}

	private void onKeyDown( int key )
	{
	}

	/**
	 * stats[0] counts misses, stats[1] is a banner timer that blocks digit keys, stats[4] is the
	 * selected digit and stats[5] counts down to the next hit. stats[6] is the fall speed in
	 * tenths of a pixel per tick.
	 */
	private void startFallingLevel()
	{

		for ( int i = 0; i < sprites.length; i++ )
		{

			sprites[i].state = 0;

		}

		enableBonus();

		//num missed
		stats[0] = 0;
		//level display timer
		stats[1] = 0;
		//pts
		stats[2] = 0;
		//energy
		stats[3] = 1000;
		//selected number
		stats[4] = 0;
		stats[5] = 0;
		//fall speed
		stats[6] = 10;

		stats[7] = 0;
		stats[8] = 0;
		stats[9] = 0;
		stats[10] = 0;
		stats[11] = 0;
		stats[12] = 0;
		stats[13] = 0;

		spawnBubble( 0, 56, 2, 2, 88, 198, 0, 1, 0, 0, 0 );

		// Up to 25 fallers can be live at once; each row is laid out as described on the field.
		grid = new short[25][9];

		// Demo play starts at level 3 with faster falling, and demoMode becomes a 300-point bonus
		// toward level thresholds.
		if ( demoMode == 0 )
		{
			level2 = 5;
		}
		else
		{
			level2 = 3;
			stats[6] = 16;
			demoMode = 300;
		}

		spawnFaller( -1 );

	}

	/**
	 * Returns the slot used or -1. With -1 it scans for the first slot whose state is not
	 * positive. When all 25 are busy, the scan runs off the array and the exception is turned into
	 * -1.
	 */
	private int spawnFaller( int location )
	{

		if ( location == -1 )
		{
			//find first open one
			try
			{
				location = 0;
				while ( grid[location][0] > 0 )
				{
					location++;
				}
			}
			catch ( Exception e )
			{
				return -1;
			}
		}
		else
			if ( location >= grid.length )
			{
				return -1;
			}

		grid[location][0] = 1;
		// x starts at 10 plus a random amount, and y starts above the top edge so the faller
		// scrolls in.
		grid[location][1] = ( short ) ( 10 + DrawUtil.randomInt( 126 ) );
		grid[location][2] = ( short ) ( -10 - DrawUtil.randomInt( 10 ) );
		grid[location][3] = 0;
		grid[location][4] = 1;
		grid[location][5] = 0;
		// The digit the player must press; handleDigitKey maps keys '1'–'9' to these same values.
		grid[location][6] = ( short ) ( DrawUtil.randomInt( 9 ) + 1 );
		grid[location][3] = ( short ) ( DrawUtil.randomInt( 9 ) + 1 );

		//bonus (red)?
		if ( DrawUtil.randomInt( 100 ) < 4 )
		{
			grid[location][8] = 1;
		}
		else
		{
			grid[location][8] = 0;
		}

		return location;
	}

	private void updateFallers()
	{

		// The spawn interval shrinks as level2 drops: every 23 ticks at level 5 and every 7 at
		// level 1.
		if ( GameCanvas.tickCounter % ( 7 + ( level2 - 1 ) * 4 ) == 0 )
		{
			spawnFaller( -1 );
		}
		updateAll();
		moveSprites( false );

		for ( int i = 0; i < grid.length; i++ )
		{
			if ( grid[i][0] == 1 )
			{
				int fallSpeed = 0;

				if ( grid[i][6] == stats[4] )
				{
					fallSpeed = ( stats[6] ) / 3;
				}
				else
				{
					fallSpeed = ( stats[6] );
				}

				// Whole pixels from the tenths speed, plus one extra pixel on some ticks. At
				// stats[6] = 16 an unselected faller moves 1 px, plus 1 every 5th tick (11 - 6).
				// The selected digit uses a third: 16/3 = 5 gives 0 px, plus 1 every 6th tick. At
				// stats[6] = 10 the selected speed is 3 and no extra pixel is added, so it holds
				// still.
				grid[i][2] += ( fallSpeed ) / 10;
				if ( ( ( stats[6] ) % 10 != 0 ) && GameCanvas.tickCounter % ( 11 - ( fallSpeed % 10 ) ) == 0 )
				{
					grid[i][2]++;
				}

				// Falling past y 178 frees the slot and counts a miss; the fourth miss ends the
				// game.
				if ( grid[i][2] > 178 )
				{
					grid[i][0] = 0;//missed, slot free again
					stats[0]++;
					if ( stats[0] > 3 )//loss
					{
						lastScore = stats[2];

						if ( demoMode == 0 )
						{
							game.addScore( 9, stats[2] );
						}
						state = 42;
					}
				}

				// Sway speed [7] grows to at most 3. Once the offset passes ±6 it slows by 1 per
				// tick down to 1 and then reverses, so the swing overshoots a little.
				if ( grid[i][4] == 1 )
				{
					grid[i][3] += grid[i][7];
					if ( grid[i][3] > 6 )
					{
						if ( grid[i][7] > 1 )
						{
							grid[i][7]--;
						}
						else
						{
							grid[i][4] = -1;
						}
					}
					else
					{
						if ( grid[i][7] < 3 )
						{
							grid[i][7]++;
						}
					}
				}
				else
					if ( grid[i][4] == -1 )
					{
						grid[i][3] -= grid[i][7];
						if ( grid[i][3] < -6 )
						{
							if ( grid[i][7] > 1 )
							{
								grid[i][7]--;
							}
							else
							{
								grid[i][4] = 1;
							}
						}
						else
						{
							if ( grid[i][7] < 3 )
							{
								grid[i][7]++;
							}
						}
					}

			}
			else if ( grid[i][0] > 1 )
				{
					// States 2 and 3 each last one tick as the explosion; then the slot is freed.
					grid[i][0]++;
					if ( grid[i][0] > 3 )
					{
						grid[i][0] = 0;//explosion over
					}
				}
		}

		// While a digit is held, a hit lands every 2 ticks. The first one comes after the initial
		// stats[5] delay.
		if ( stats[4] > 0 )
		{
			stats[5] -= 1;

			if ( stats[5] <= 0 )
			{
				hitFaller( stats[4] );
				stats[5] = 2;
			}
		}

		// Sprite 0 patrols: at 1 it walks right 3 px per tick until past x 160, then waits 20
		// ticks (-21 counting up to -1). It then walks left until below x 35 and waits 20 ticks
		// again (21 counting down to 1).
		if ( sprites[0].chainFlag == 1 )
		{

			if ( sprites[0].animId == 2 || sprites[0].animId == 6 )
			{

				sprites[0].offsetX += 3;

				if ( sprites[0].animId != 6 )
				{
					sprites[0].setAnim( 6 );
				}

				if ( sprites[0].offsetX > 160 )
				{
					sprites[0].chainFlag = -21;

					sprites[0].setAnim( 2 );
				}
			}

		}
		else
			if ( sprites[0].chainFlag == -1 )
			{
				if ( sprites[0].animId == 2 || sprites[0].animId == 7 )
				{

					sprites[0].offsetX -= 3;

					if ( sprites[0].animId != 7 )
					{
						sprites[0].setAnim( 7 );
					}

					if ( sprites[0].offsetX < 35 )
					{
						sprites[0].chainFlag = 21;

						sprites[0].setAnim( 2 );
					}
				}

			}
			else
				if ( sprites[0].chainFlag > 1 )
				{
					sprites[0].chainFlag -= 1;
				}
				else
					if ( sprites[0].chainFlag < -1 )
					{
						sprites[0].chainFlag += 1;
					}

	}

	private void paintFallers( Graphics g )
	{
		if ( ( GameCanvas.tickCounter % 2 ) == 0 )
		{
			g.drawImage( images[0], 0, 208, Graphics.BOTTOM | Graphics.LEFT );
		}
		else
		{
			g.drawImage( images[2], 0, 208, Graphics.BOTTOM | Graphics.LEFT );
		}

		for ( int i = 0; i < spriteCount; i++ )
		{
			if ( sprites[i].state != 0 )
			{
				sprites[i].paint( g, 0, 0 );
			}
		}

		for ( int i = 0; i < grid.length; i++ )
		{
			if ( grid[i][0] == 1 )
			{
				// Each faller is a 35 px frame cut from a strip, and the hit count picks the
				// frame, so each hit shows the next image.
				g.setClip( grid[i][1] + grid[i][3], grid[i][2], 35, 35 );
				g.drawImage( images[3], ( grid[i][1] - ( grid[i][5] * 35 ) ) + grid[i][3], grid[i][2], Graphics.LEFT | Graphics.TOP );

				if ( grid[i][8] == 1 )//bonus?
				{

					g.setClip( grid[i][1] + grid[i][3] + 8, grid[i][2] + 25, 24, 20 );
					g.drawImage( images[6], ( grid[i][1] + grid[i][3] + 8 ) - 24, grid[i][2] + 25, Graphics.LEFT | Graphics.TOP );
				}

				drawDigits( g, digitImageA, grid[i][1] + 22 + grid[i][3], grid[i][2] + 12 + 13, grid[i][6], 8, 11, false );

			}
			else
				if ( grid[i][0] > 1 )
				{
					g.setClip( grid[i][1] + grid[i][3], grid[i][2], 35, 35 );
					// Exploding fallers use frame 8 (8 * 35 = 280) of the same strip.
					g.drawImage( images[3], ( grid[i][1] - 280 ) + grid[i][3], grid[i][2], Graphics.LEFT | Graphics.TOP );
				}
		}

		//effects
		for ( int i = 0; i < effectCount; i++ )
		{
			if ( effects[i].state != 0 )
			{
				effects[i].render( g, 0, 0 );
			}
		}

		// Restores the full screen clip narrowed by the faller drawing, before the banner and HUD.
		g.setClip( 0, 0, 176, 208 );

		// The banner timer is decremented here, so it counts painted frames, not update ticks.
		if ( stats[1] > 0 )
		{
			stats[1]--;
			g.drawImage( images[5], 88, 104, Graphics.TOP | Graphics.HCENTER );
		}

		// One pair of markers per miss, placed 14 px apart upward from the bottom edge at x 0 and
		// x 94.
		if ( stats[0] > 0 )
		{

			for ( int i = 1; i < stats[0] + 1; i++ )
			{
				for ( int j = 0; j < 2; j++ )
				{
					{
						g.drawImage( images[4], j * 94, 208 - ( 14 * i ), Graphics.LEFT | Graphics.TOP );
					}
				}
			}

		}

		paintWeather( g );

		if ( GameCanvas.tickCounter % 2 == 0 )
		{
			drawGauge( g, 0, 0, 176, stats[3] / 10, stats[2], true );
		}
		else
		{
			drawGauge( g, 0, 0, 176, stats[3] / 10, stats[2], false );
		}

		if ( GameCanvas.gameState == -5 && state == 56 )
		{
			DrawUtil.drawIcon( g, game.icon1Image, 3 );
		}



	}

	/**
	 * Hits every falling faller that shows the digit. Its eighth hit (count above 7) explodes it
	 * for 25 points. The code -10000 hits every falling faller and sets its count so it explodes
	 * at once.
	 */
	private boolean hitFaller( int fallColour )
	{
		boolean didHit = false;
		for ( int i = 0; i < grid.length; i++ )
		{
			if ( grid[i][0] == 1 && ( grid[i][6] == fallColour || fallColour == -10000 ) )
			{
				if ( fallColour == -10000 )
				{
					grid[i][5] = 7;
				}

				grid[i][5]++;
				didHit = true;
				if ( grid[i][5] > 7 )
				{
					grid[i][0] = 2;
					stats[2] += 25;
					spawnEffectFrame( ( short ) 3, 2, grid[i][1] + 15, grid[i][2] + 20 );

					spawnEffectAt( 25, grid[i][1] + 10, grid[i][2], 2, 10 );

					// At most one level step per explosion, because each test needs the current
					// level. Every step lowers level2, which shortens the spawn interval and
					// raises the fall speed.
					if ( level2 == 2 && ( stats[2] + demoMode ) > GameConstants.SCORE_TABLE[9][0] )
					{
						level2 = 1;
						stats[6] = 22;

						spawnEffectAt( 0, 78, 104, 1, 15 );
					}
					else
						if ( level2 == 3 && ( stats[2] + demoMode ) > GameConstants.SCORE_TABLE[9][1] )
						{
							level2 = 2;
							stats[6] = 20;

							spawnEffectAt( 0, 78, 104, 1, 15 );
						}
						else
							if ( level2 == 4 && ( stats[2] + demoMode ) > GameConstants.SCORE_TABLE[9][2] )
							{
								level2 = 3;
								stats[6] = 18;

								spawnEffectAt( 0, 78, 104, 1, 15 );
							}
							else
								if ( level2 == 5 && ( stats[2] + demoMode ) > GameConstants.SCORE_TABLE[9][3] )
								{
									level2 = 4;
									stats[6] = 15;

									spawnEffectAt( 0, 78, 104, 1, 15 );
								}

					// A bonus faller destroyed by a normal hit clears the whole screen. The inner
					// call passes -10000, which skips this branch, so the recursion is only one
					// level deep.
					if ( fallColour != -10000 && grid[i][8] != 0 )
					{
						hitFaller( -10000 );
					}
				}
			}
		}

		return didHit;
	}

	//49-57 for digits
	private void handleDigitKey( int keyCode )
	{
		// Digits are accepted only when the banner timer has run out. Setting stats[5] to 1 makes
		// the next update hit at once.
		if ( keyCode > 48 && keyCode < 58 )
		{
			if ( stats[1] < 1 )
			{
				stats[4] = ( keyCode - 48 );
				stats[5] = 1;
			}
		}
		else
			switch ( keyCode )
			{
				case 10:
					game.menuCursor = 1;
					GameCanvas.gameState = -4;
					break;
			}
	}

	/**
	 * A zero selection matches no faller's digit and stops the repeated hits in updateFallers.
	 */
	void resetSelection( int keyCode )
	{
		stats[4] = 0;
		stats[5] = 5;
	}

	/**
	 * Particles are advanced and removed inside paint, so weather speed follows the frame rate.
	 */
	private void paintWeather( Graphics g )
	{
		g.setClip( 0, 0, 176, 208 );

		for ( int a = 0; a < game.particles.length; a++ )
		{
			if ( game.particles[a] != null )
			{
				if ( game.updateParticles( game.particles[a] ) )
				{
					game.particles[a] = null;//delete particle when it is done
				}
			}
		}

		// On every 7th tick, a 60 in 100 chance adds a burst at a random x above the screen.
		if ( GameCanvas.tickCounter % 7 == 0 )
		{
			if ( DrawUtil.randomInt( 100 ) < 60 )
			{
				game.spawnParticles( -1, 20, DrawUtil.randomInt( 176 ), -80, 18, 18, 100 );
			}
		}

		for ( int a = 0; a < game.particles.length; a++ )
		{
			if ( game.particles[a] != null )
			{
				game.drawParticles( g, game.particles[a], 0x00FFFFFF, 0x00A3DCFF, 2, false );
			}
		}


	}

	/**
	 * stats[5] and stats[6] are the grid origin, and stats[7] and stats[8] the cell spacing.
	 * Sprite 0 starts at the bottom, and sprites 1–5 are parked outside the 176 by 208 screen.
	 */
	private void startGridLevel()
	{

		for ( int i = 0; i < sprites.length; i++ )
		{

			sprites[i].state = 0;

		}

		enableBonus();

		stats[0] = 70;
		stats[1] = 70;
		//pts
		stats[2] = 0;
		stats[3] = 0;
		stats[4] = 0;

		//grid origin x, y
		stats[5] = 28;
		stats[6] = 35;
		//grid spacing x, y
		stats[7] = 20;
		stats[8] = 16;
		stats[9] = 0;
		stats[10] = 0;

		stats[11] = 0;
		//number of bubble types
		stats[12] = 3;
		stats[13] = 0;

		stats[14] = 0;
		stats[15] = 0;
		//selected column
		stats[16] = -1;
		stats[17] = 0;
		stats[18] = 0;
		stats[19] = 0;

		spawnBubble( 0, 50, 2, 2, stats[5], 198, 0, 0, 0, 0, -1 );


		//next,held
		spawnBubble( 1, 51, 2, 2, 196, 228, 0, 0, 0, 0, -1 );
		spawnBubble( 2, 52, 2, 2, 196, 228, 0, 0, 0, 0, -1 );
		spawnBubble( 3, 53, 2, 2, 196, 228, 0, 0, 0, 0, -1 );
		spawnBubble( 4, 54, 2, 2, 196, 228, 0, 0, 0, 0, -1 );
		spawnBubble( 5, 55, 2, 2, 196, 228, 0, 0, 0, 0, -1 );
		grid = new short[7][16];

		for ( int x = 0; x < 7; x++ )
		{
			// Fills 7 columns by 5 rows and stores each bubble's sprite index; cell (2,3) sits at
			// x 28 + 40 = 68, y 35 + 48 = 83.
			for ( int y = 0; y < 5; y++ )
			{
				//sprite index of the bubble in this cell
				grid[x][y] = ( byte ) spawnBubble( -1, 51 + DrawUtil.randomInt( stats[12] ), 2, 2, stats[5] + ( x * stats[7] ), stats[6] + ( y * stats[8] ), 0, 0, 0, 0, -1 );
			}
		}

		// The level is 5 either way, and demo play sets demoMode to 1.
		if ( demoMode == 0 )
		{
			level2 = 5;
		}
		else
		{
			level2 = 5;
			demoMode = 1;
		}

	}

};
