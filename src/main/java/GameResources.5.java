/*
 * Runs three mini-games on a 176x208 screen that share one stats array, whose slots mean different
 * things in each game. In the dodge game (reset, update, onKeyPressed/onKeyReleased, paintPlay)
 * the player in sprites[0] steers with held direction keys. In the colour-grid game (startLevel,
 * loadLevel, buildGrid, fillGrid, paintBoard) cells cycle through colours and one cell differs. In
 * the typing game (handleKeyPressed, handleDigit, paintNumbers) digits are typed to clear numbered
 * sprites. Each game's reset or start method must run before its update and paint methods, because
 * those read the slots it sets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameResources {

	GameCanvas game;
	protected int state;
	
	/**
	 * Level step used by all three games; the dodge and typing games lower it from 5 toward 1, the
	 * grid game raises it from 1, and many rewards and penalties scale with 6 - level2.
	 */
	public int level2 = 5;
	public Image hudImg;
	public Image bigScoreImg;
	public Image tileImage;
	/**
	 * Nonzero skips the addScore calls when a game ends.
	 */
	public static int demoMode = 0;
	public Sprite[] sprites;
	public Popup[] effects;
	/**
	 * Only the first effectCount effects and spriteCount sprites are visited by the paint loops;
	 * inactive entries have state 0.
	 */
	byte effectCount = 0;
	byte spriteCount = 0;
	public Image[] images;
	/**
	 * Scratch slots reused with different meanings by each game, so a slot's meaning depends on
	 * which game set it up.
	 */
	public int[] stats;
	public int[][] barRects;
	public int[][] gridCells;
	public static final byte KEY_ESCAPE = 27;
	int lastScore = 0;
	byte subState = 0;
	byte[] byteData;
	int[] intData;
	byte selection = 0;
	Image overlayImage;

	/**
	 * Paints the typing game: tiled background, two drifting decorations, numbered sprites,
	 * effects, the timer gauge from stats[3] and a mistake mark.
	 */
	private void paintNumbers(Graphics g) {
		// Six 32-pixel tiles give 192 pixels, covering the 176-pixel width.
		for (int i = 0; i < 6; i++) {
			g.drawImage(images[0], i * 32, 0, 0);
		}

		// two decorations scrolling in opposite directions
		stats[4] += 2;
		// Past the right edge the first decoration restarts 50 to 129 pixels off the left at a new
		// height of 30 to 139; the second one restarts at 176 to 255.
		if (stats[4] > 176) {
			stats[4] = -DrawUtil.randomInt(80) - 50;
			stats[5] = DrawUtil.randomInt(110) + 30;
		}
		stats[6] -= 2;
		if (stats[6] < -50) {
			stats[6] = DrawUtil.randomInt(80) + 176;
			stats[7] = DrawUtil.randomInt(110) + 30;
		}
		g.drawImage(images[2], stats[4], stats[5], 0);
		g.drawImage(images[2], stats[6], stats[7], 0);

		// sprites with their numbers
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i].state != 0) {
				sprites[i].paint(g, 0, 4);
				// handleDigit sets animation 13 on a finished number, so cleared sprites show no
				// number.
				if (sprites[i].animId != 13) {
					// The divisor is 10 raised to the digit count of stats[0], so the last
					// argument is the typed prefix: pendingFrame 472 with 72 left gives 472 / 100
					// = 4.
					if (i == stats[8]) {
						// selected sprite: remaining digits and the part already typed
						drawNumber(g, sprites[i].offsetX, sprites[i].offsetY - 6,
								(new StringBuffer().append("").append(sprites[i].pendingFrame).toString().length() - 1) / 2,
								(sprites[i].chainState - 7) / 2, stats[0],
								sprites[stats[8]].pendingFrame / Integer.parseInt("1000000000000000000"
										.substring(0, new StringBuffer().append("").append(stats[0]).toString().length() + 1)));
					} else {
						drawNumber(g, sprites[i].offsetX, sprites[i].offsetY - 6,
								(new StringBuffer().append("").append(sprites[i].pendingFrame).toString().length() - 1) / 2,
								(sprites[i].chainState - 7) / 2, sprites[i].pendingFrame, -1);
					}
				}
			}
		}

		// effects
		for (int i = 0; i < effectCount; i++) {
			if (effects[i].state != 0) {
				effects[i].render(g, 0, 0);
			}
		}

		// GAUGE
		if (game.tickCounter % 2 == 0) {
			// The last flag alternates every tick, so drawGauge gets a blinking state.
			drawGauge(g, 0, 0, 176, stats[3] / 10, stats[2], true);
		} else {
			drawGauge(g, 0, 0, 176, stats[3] / 10, stats[2], false);
		}

		// mark shown after a wrong digit
		if (stats[9] > 0) {
			// stats[9] is the lockout set by handleDigit after a wrong digit; the mark stays for
			// that many frames, and the clip is reset to the whole screen first.
			stats[9]--;
			g.setClip(0, 0, 176, 208);
			g.drawImage(images[3], 80, 112, 0);
		}

		if (game.gameState == -5 && state == 52) {
			DrawUtil.drawIcon(g, game.icon1Image, 3);
		}
	}

	/**
	 * Advances one frame of the dodge game: spawns waves and bonus items, moves sprites, steers
	 * the player, ticks score and level, and ends the game when stats[12] drops below 1.
	 */
	private void update() {
		if (game.tickCounter % 30 == 0) {
			// Every 30 ticks a wave starts, longer as level2 falls: 7 frames at level2 5, 23 at
			// level2 1.
			stats[9] = 7 + (5 - level2) * 4;
		}
		if (stats[9] > 0) {
			// Every third wave frame, up to five tries spawn one bubble of a random gridCells[1]
			// type just off the left (x -30) or right (x 206) edge.
			if (stats[9] % 3 == 0) {
				short myType = (short) gridCells[1][DrawUtil.randomInt(gridCells[1].length)];
				int ef;
				for (int i = 0; i < 5; i++) {
					int rx2 = DrawUtil.randomInt(2);
					ef = spawnBubble(-1, myType, 2, 6 + rx2, rx2 * 236 - 30,
							DrawUtil.randomInt(268) - 30, 4, 5, 0, 30, 1);
					if (ef > -1) {
						// A spawn for which findNeighbor returns -1 or less is kept and ends the
						// tries; otherwise it is cleared and another spot is tried. A -1 from
						// spawnBubble stops at once.
						if (findNeighbor(ef, sprites, null) <= -1) {
							break;
						}
						sprites[ef].state = 0;
					} else {
						break;
					}
				}
			}
			stats[9]--;
		}
		// Every 130 ticks, with a 25% chance and while stats[11] is below 2, a type-58 item
		// appears, only if it is more than 40 pixels from the player on at least one axis.
		if (game.tickCounter % (26*5) == 0 && DrawUtil.randomInt(100) < 25 && stats[11]<2) {
			int _spx = DrawUtil.randomInt(176);
			int _spy = DrawUtil.randomInt(186+2) + 20;
			if (Math.abs(sprites[0].offsetX - _spx) > 40
					|| Math.abs(sprites[0].offsetY - _spy) > 40) {
				spawnBubble(-1, 58, 2, 2, _spx, _spy, 0, 0, 0, 0, 0);
				stats[11]++;
			}
		}

		updateAll();
		moveSprites(true);

		// stats[4] is the player's blink timer read by paintPlay.
		if (stats[4] > 0) {
			stats[4]--;
		}

		// HOLD KEY
		boolean[] hold = new boolean[4];
		// Slots 5 to 8 are up, right, down, left; only value 1 counts as held, and onKeyPressed
		// demotes a still-held opposite key to 2, so the newer of two opposite keys wins.
		if (stats[5] == 1) {
			hold[0] = true;
		}
		if (stats[6] == 1) {
			hold[1] = true;
		}
		if (stats[7] == 1) {
			hold[2] = true;
		}
		if (stats[8] == 1) {
			hold[3] = true;
		}

		// hold key
		if (hold[0]) {
			// A held key sets speed 5 on its axis (stats[1] vertical, stats[0] horizontal); a
			// release stops the axis only if the opposite key is not held.
			if (stats[1] > -5)
				stats[1] = -5;
		} else if (!hold[2] && stats[1] < 0) {
			stats[1] = 0;
		}
		if (hold[1]) {
			if (stats[0] < 5)
				stats[0] = 5;
		} else if (!hold[3] && stats[0] > 0) {
			stats[0] = 0;
		}
		if (hold[2]) {
			if (stats[1] < 5)
				stats[1] = 5;
		} else if (!hold[0] && stats[1] > 0) {
			stats[1] = 0;
		}
		if (hold[3]) {
			if (stats[0] > -5)
				stats[0] = -5;
		} else if (!hold[1] && stats[0] < 0) {
			stats[0] = 0;
		}

		// set anim
		if (stats[0] < 0) {
			// Horizontal movement takes priority over vertical for the animation; 2 is the idle
			// one.
			if (sprites[0].animId != 7)
				sprites[0].setAnim(7);
		} else if (stats[0] > 0) {
			if (sprites[0].animId != 6)
				sprites[0].setAnim(6);
		} else if (stats[1] < 0) {
			if (sprites[0].animId != 4)
				sprites[0].setAnim(4);
		} else if (stats[1] > 0) {
			if (sprites[0].animId != 5)
				sprites[0].setAnim(5);
		} else {
			if (sprites[0].animId != 2)
				sprites[0].setAnim(2);
		}

		// move
		if (stats[1] != 0) {
			moveTowards(sprites[0], sprites[0].offsetX, sprites[0].offsetY
					+ stats[1], Math.abs(stats[1]));
		}
		if (stats[0] != 0) {
			moveTowards(sprites[0], sprites[0].offsetX + stats[0],
					sprites[0].offsetY, Math.abs(stats[0]));
		}
		// The player is kept within x 10..166 and y 32..198.
		if (sprites[0].offsetX < 10)
			sprites[0].offsetX = 10;
		else if (sprites[0].offsetX > 166)
			sprites[0].offsetX = 166;
		if (sprites[0].offsetY < 32)
			sprites[0].offsetY = 32;
		else if (sprites[0].offsetY > 198)
			sprites[0].offsetY = 198;
		handleHits(0);

		if (stats[10] > 0) {
			stats[10]--;
		}
		// tick
		stats[3]+=(level2+1)/2;
		// The timer rises by (level2+1)/2 per frame, 3 at level2 5, so it passes 1000 after about
		// 334 frames, lowering level2 and restarting; at level2 1 it holds at 1000.
		stats[2] += 2;
		if (stats[3] > 1000) {
			if(level2>1){
				level2--;
				stats[3] = 0;
				// The effect value is (6 - level2) * 10, e.g. 20 when level2 goes from 5 to 4.
				spawnEffectAt( (6-level2)*10 , sprites[0].offsetX, sprites[0].offsetY-40, 1, 9);
			}else{
				stats[3] = 1000;
			}
		}

		// stats[12] is the life gauge started at 1000 by reset; state 42 ends the game and the
		// score is filed under 6.
		if (stats[12] < 1) {
			lastScore = stats[2];
			if (demoMode == 0) {
				this.game.addScore(6, stats[2]);
			}
			state = 42;
		}
	}

	private void paintPlay(Graphics g) {
		// tickCounter % 4 / 2 switches the background every two frames; anchor 36 is BOTTOM |
		// LEFT, so it hangs from y 208.
		if (game.tickCounter % 4 / 2 == 0) {
			g.drawImage(images[2], 0, 208, 36);
		} else {
			g.drawImage(images[0], 0, 208, 36);
		}
		
		for (int i = 1; i < spriteCount; i++) {
			if (sprites[i].state != 0) {
				sprites[i].paint(g, 0, 0);
			}
		}

		// player blinks while stats[4] counts down
		if (stats[4] > 0 && game.tickCounter % 2 == 0) {
			
		} else {
			// The player is painted after the other sprites so it stays on top.
			sprites[0].paint(g, 0, 0);
		}

		// effects
		for (int i = 0; i < effectCount; i++) {
			if (effects[i].state != 0) {
				effects[i].render(g, 0, 0);
			}
		}

		// stats[10] picks a 40x39 overlay from images[3]: above 30 it cycles three frames each
		// tick, from 3 to 30 it shows half the time with frames changing every four ticks, and at
		// 1 or 2 the frame comes from stats[4].
		if (stats[10] > 30) {
			g.setClip(sprites[0].offsetX - 20, sprites[0].offsetY - 24, 40, 39);
			g.drawImage(images[3], sprites[0].offsetX - (game.tickCounter % 3)
					* 40 - 20, sprites[0].offsetY - 24, 0);
		} else if (stats[10] > 2) {
			if (game.tickCounter % 4 / 2 == 0) {
				g
						.setClip(sprites[0].offsetX - 20,
								sprites[0].offsetY - 24, 40, 39);
				g.drawImage(images[3], sprites[0].offsetX - 
						(game.tickCounter % 12 / 4) * 40 - 20,
						sprites[0].offsetY - 24, 0);
			}
		} else if (stats[10] > 0) {
			g.setClip(sprites[0].offsetX - 20, sprites[0].offsetY - 24, 40, 39);
			g.drawImage(images[3], sprites[0].offsetX - 
					(5-stats[4]) * 40 - 20,
					sprites[0].offsetY - 24, 0);
		}

		// GAUGE
		if (game.tickCounter % 2 == 0) {
			drawGauge(g, 0, 0, 176, stats[12] / 10, stats[2], true);
		} else {
			drawGauge(g, 0, 0, 176, stats[12] / 10, stats[2], false);
		}
		
		if(this.game.gameState == -5){
			if(state == 53 ){
				DrawUtil.drawIcon(g, game.icon1Image, 3);
			}
		}
	}

	/**
	 * Starts the grid game at level 1 with score 0 and a full timer of 1000.
	 */
	private void startLevel() {
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].state = 0;
		}
		enableBonus();

		stats[2] = 0;
		stats[3] = 1000;
		if (demoMode == 0) {
			level2 = 1;
		} else {
			level2 = 1;
		}

		loadLevel(level2);
	}

	private void loadLevel(int _i) {
		// Maps a level to columns, rows and colour count; past 25 it stays at 4 x 4 with 7
		// colours.
		switch (_i) {

		case 1:
			buildGrid(2, 2, 1);
			break;
		case 2:
			buildGrid(3, 3, 1);
			break;
		case 3:
			buildGrid(4, 3, 1);
			break;
		case 4:
			buildGrid(2, 2, 2);
			break;
		case 5:
			buildGrid(2, 2, 3);
			break;

		case 6:
			buildGrid(3, 2, 2);
			break;
		case 7:
			buildGrid(3, 2, 3);
			break;
		case 8:
			buildGrid(3, 3, 2);
			break;
		case 9:
			buildGrid(3, 3, 3);
			break;

		case 10:
			buildGrid(2, 2, 5);
			break;
		case 11:
			buildGrid(2, 2, 7);
			break;

		case 12:
			buildGrid(3, 2, 5);
			break;
		case 13:
			buildGrid(3, 2, 6);
			break;
		case 14:
			buildGrid(3, 3, 5);
			break;
		case 15:
			buildGrid(3, 3, 6);
			break;

		case 16:
			buildGrid(4, 3, 3);
			break;
		case 17:
			buildGrid(4, 3, 4);
			break;
		case 18:
			buildGrid(4, 3, 5);
			break;
		case 19:
			buildGrid(4, 3, 6);
			break;
		case 20:
			buildGrid(4, 3, 7);
			break;

		case 21:
			buildGrid(4, 4, 2);
			break;
		case 22:
			buildGrid(4, 4, 3);
			break;
		case 23:
			buildGrid(4, 4, 4);
			break;
		case 24:
			buildGrid(4, 4, 5);
			break;
		case 25:
			buildGrid(4, 4, 6);
			break;

		default:
			buildGrid(4, 4, 7);
			break;

		}
	}

	private void buildGrid(int xNum, int yNum, int _color) {
		if (_color > 7)
			_color = 7;

		// Slots set here: 0 and 1 columns and rows, 7 colour count, 8 onward colour frames, 4 the
		// odd cell, 5 the phase where it differs, 6 its frame, 15 the phase (-1 until first
		// shown), 16 and 17 the cursor.
		stats[0] = xNum;
		stats[1] = yNum;
		stats[7] = _color;

		// Frames are 0 to 11, each different from the one before; only neighbours are compared, so
		// a frame can repeat further on.
		stats[8] = DrawUtil.randomInt(12);
		for (int k = 1; k < _color; k++) {
			stats[8 + k] = DrawUtil.randomInt(12);
			while (stats[8 + k] == stats[8 + k - 1]) {
				stats[8 + k] = DrawUtil.randomInt(12);
			}
		}

		stats[4] = DrawUtil.randomInt(xNum * yNum);
		stats[5] = DrawUtil.randomInt(_color);
		stats[6] = DrawUtil.randomInt(12);
		// The odd cell's frame differs from the colour it replaces in its phase.
		while (stats[6] == stats[stats[5] + 8]) {
			stats[6] = DrawUtil.randomInt(12);
		}

		stats[15] = -1;

		// INIT
		stats[16] = 0;
		stats[17] = 0;

		// ADD SPRITE
		int bkW = 40;
		int bkH = 40;
		// For 2 x 2: startX = (176 - 80) / 2 + 25 = 73 and startY = 105 / 2 + 44 = 96.
		int startX = (176 - xNum * bkW) / 2 + 25;
		int startY = (208 - 23 - yNum * bkH) / 2 + 23 + 21;
		// move is +176 on odd levels and -176 on even ones, so bubbles start a screen to the right
		// or left; minX and minY keep the on-screen spot.
		int move = (level2 % 2) * 176 * 2 - 176;
		
		for (int y = 0; y < yNum; y++) {
			for (int x = 0; x < xNum; x++) {
				int id = spawnBubble(-1, 36, 2, 6 + (level2%2),
						startX + x * bkW + move, startY + y * bkH, 1, 6, 0, 0, 0);
				sprites[id].minX = sprites[id].offsetX - move;
				sprites[id].minY = sprites[id].offsetY;
			}
		}
	}

	private void fillGrid() {
		// ADD SPRITE
		int xNum = stats[0];
		int yNum = stats[1];
		int bkW = 40;
		int bkH = 40;
		int startX = (176 - xNum * bkW) / 2 + 25;
		int startY = (208 - 23 - yNum * bkH) / 2 + 23 + 21;
		for (int y = 0; y < yNum; y++) {
			for (int x = 0; x < xNum; x++) {
				if (y * xNum + x != stats[4]) {
					spawnBubble(-1, 36, 2, 6+(level2%2), startX + x
							* bkW, startY + y * bkH, 7+(level2%2)*2, 6, 0, 0, 0);
				}
			}
		}
	}

	private void tick() {
		updateAll();
		moveSprites(true);
	}

	private void paintBoard(Graphics g) {
		if (game.tickCounter % 4 / 2 == 0) {
			g.drawImage(images[2], 0, 208, 36);
		} else {
			g.drawImage(images[0], 0, 208, 36);
		}
				
		// zz stays true while no sprite is active
		boolean zz = true;
		// chainState 8 grows chainFlag by 2 up to 30; chainState 6 shrinks it to 0 and then
		// switches to 8.
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i].state != 0) {
				zz = false;
				if (sprites[i].chainState == 8) {
					if (sprites[i].chainFlag < 30) {
						sprites[i].chainFlag += 2;
					}
				} else if (sprites[i].chainState == 6) {
					if (sprites[i].chainFlag > 0) {
						sprites[i].chainFlag -= 2;
					} else {
						sprites[i].chainState = 8;
					}
				}
			}
		}

		// In phase -2 the grid refills once the board is empty and moves to phase -3; while
		// sprites remain, zz is forced true so the board is still drawn.
		if (stats[15] == -2) {
			if (zz) {
				stats[15] = -3;
				fillGrid();
				zz = false;
			} else {
				zz = true;
			}
		}

		// In phase -3 the next level loads once those sprites are gone.
		if (stats[15] == -3) {
			if (zz) {
				level2++;
				loadLevel(level2);
			}
		}
		else {
			if (zz) {
				// The first empty-board frame starts the colour cycle at phase 0.
				if (stats[15] == -1)
					stats[15] = 0;
				int bkW = 40;
				int bkH = 40;
				// Cells sit 16 pixels left of and 25 above buildGrid's bubble spots; each is a
				// 25x40 clip into the images[1] strip, frame n at offset n * 25.
				int startX = (176 - stats[0] * bkW) / 2 + 9;
				int startY = (208 - 23 - stats[1] * bkH) / 2 + 19;

				for (int y = 0; y < stats[1]; y++) {
					for (int x = 0; x < stats[0]; x++) {
						// In phase stats[5] the odd cell shows stats[6]; other cells show stats[8
						// + phase], and with a negative phase they flicker through all 12 frames
						// while the odd cell's slot stays empty.
						if (y * stats[0] + x == stats[4]
								&& (stats[5] == stats[15] || stats[15] < 0)) {
						
							if (stats[15] >= 0) {
									g.setClip(startX + x * bkW, startY + y * bkH, 25, 40);			
									g.drawImage(images[1],startX + x * bkW - stats[6] * 25,startY + y * bkH, 0);
							} else {
								if (y * stats[0] + x != stats[4]) {
									g.setClip(startX + x * bkW, startY + y
											* bkH, 25, 40);
									g.drawImage(
											images[1],
											startX + x
													* bkW
													- (game.tickCounter % 12)
													* 25, startY + y * bkH, 0);
								}
							}
						} else {
							if (stats[15] >= 0) {				
									g.setClip(startX + x * bkW, startY + y * bkH, 25, 40);

									g.drawImage(
											images[1],
											startX + x
													* bkW
													- stats[8 + stats[15]]
													* 25, startY + y * bkH, 0);

							} else {
								g
										.setClip(startX + x * bkW, startY + y
												* bkH, 25, 40);
								g.drawImage(images[1], startX + x
										* bkW - (game.tickCounter % 12) * 25,
										startY + y * bkH, 0);
							}
						}
					}
				}
				// 色分けズレる
				if (game.tickCounter % 10 == 0 && stats[15] >= 0) {
					// Every 10 ticks the phase advances and wraps at the colour count, e.g. 0, 1,
					// 2, 0 with 3 colours.
					stats[15]++;
					if (stats[15] >= stats[7]) {
						stats[15] = 0;
					}
				}

				// CURSOR
				drawFrameCorners(g, images[3], startX + stats[16] * bkW - 8,
						startY + stats[17] * bkH - 1, 40, 43, 0xFEFA00,
						0xFE00FE, 12);

				if (stats[18] > 0) {
					g.setClip(startX + stats[16] * bkW + 2, startY + stats[17]
							* bkH + 12, 16, 16);
					g.drawImage(images[4],
							startX + stats[16] * bkW + 2, startY + stats[17]
									* bkH + 12, 0);
					stats[18]--;
				}

				// While playing the timer loses 4 per frame, so 1000 lasts 250 frames; at zero the
				// score is filed under 7 and the method returns before sprites are drawn.
				if (stats[15] >= 0 && this.game.gameState == -5) {
					stats[3] -= 4;
					// If Time out
					if (stats[3] < 0) {
						lastScore = stats[2];
						if (demoMode == 0) {
							this.game.addScore(7, stats[2]);
						}
						state = 42;
						stats[3] = 0;
						drawGauge(g, 0, 0, 176, stats[3] / 10, stats[2], true);
						return;
					}
				}
			}
		}

		// Paint Sprites
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i].state != 0) {
				sprites[i].paint(g, 3, 2);
			}
		}

		// effects
		for (int i = 0; i < effectCount; i++) {
			if (effects[i].state != 0) {
				effects[i].render(g, 3, 2);
			}
		}

		// GAUGE
		if (game.tickCounter % 2 == 0) {
			drawGauge(g, 0, 0, 176, stats[3] / 10, stats[2], true);
		} else {
			drawGauge(g, 0, 0, 176, stats[3] / 10, stats[2], false);
		}

		if(this.game.gameState == -5){
			if(state == 54 ){
				DrawUtil.drawIcon(g, game.icon1Image, 3);
			}
		}
	}

	private void onKeyPressed(int keyCode) {
		// Accepts keys 2/8/4/6 and their character codes 50/56/52/54; the new key gets 1 and a
		// held opposite key is demoted to 2; key 10 opens the menu.
		switch (keyCode) {
		// up
		case 2:
		case 50:
			stats[5] = 1;
			if (stats[7] != 0) {
				stats[7] = 2;
			}

			break;
		// down
		case 8:
		case 56:
			stats[7] = 1;
			if (stats[5] != 0) {
				stats[5] = 2;
			}

			break;
		// left
		case 4:
		case 52:
			stats[8] = 1;
			if (stats[6] != 0) {
				stats[6] = 2;
			}
			break;
		// right
		case 6:
		case 54:
			stats[6] = 1;
			if (stats[8] != 0) {
				stats[8] = 2;
			}

			break;

		case 10:
			game.menuCursor = 1;
			game.gameState = -4;
			break;
		default:
			break;
		}
	}

	private void onKeyReleased(int keyCode) {
		// Promotes a demoted opposite key back to 1 so the still-held key takes over.
		switch (keyCode) {
		case 2:
		case 50:
			stats[5] = 0;
			if (stats[7] == 2) {
				stats[7] = 1;
			}
			break;
		case 8:
		case 56:
			stats[7] = 0;
			if (stats[5] == 2) {
				stats[5] = 1;
			}

			break;
		case 4:
		case 52:
			stats[8] = 0;
			if (stats[6] == 2) {
				stats[6] = 1;
			}

			break;
		case 6:
		case 54:
			stats[6] = 0;
			if (stats[8] == 2) {
				stats[8] = 1;
			}

			break;

		default:
			break;
		}
	}

	private void onKeyEvent(int keyCode) {
	}

	private void handleDigit(int _digit) {
		// stats[8] is the selected sprite (-1 none), stats[0] the digits left, stats[9] a mistake
		// lockout, stats[1] the numbers left.
		if (stats[9] > 0) {
			return;
		}

		if (stats[8] == -1) {
			// pick the sprite whose number starts with the digit
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i].state != 2) {
					continue;
				}
				if (_digit == Integer.parseInt((new StringBuffer()).append(
						sprites[i].pendingFrame).toString().substring(0, 1))) {
					// found
					stats[8] = i;
					stats[0] = Integer.parseInt((new StringBuffer()).append(
							sprites[i].pendingFrame).toString().substring(1));

					break;
				}
			}
			// No match costs (6 - level2) * 70 of time, 70 at level2 5, and locks input for 5
			// frames.
			if (stats[8] == -1) {
				stats[3]-=(6-level2)*70;
				
				stats[9] = 5;
			}
		} else {
			if (sprites[stats[8]].state == 2) {
				if (_digit == Integer
						.parseInt((new StringBuffer()).append(stats[0])
								.toString().substring(0, 1))) {
					// With 72 left, typing 7 leaves 2, and typing 2 then finishes the number.
					if (stats[0] > 9) {
						stats[0] = Integer.parseInt((new StringBuffer())
								.append(stats[0]).toString().substring(1));
					} else {
						// last digit typed
						if (sprites[stats[8]].offsetX < 10) {
							sprites[stats[8]].offsetX = 10;
						}
						if (sprites[stats[8]].offsetX > 166) {
							sprites[stats[8]].offsetX = 166;
						}
						
						sprites[stats[8]].chainState = 8;
						sprites[stats[8]].chainFlag = -8;
						sprites[stats[8]].setAnim(13);
						
						stats[0] = 0;

						stats[1]--;

						stats[2] += 10 + (6-level2)*20;

						// effect here
						spawnEffectFrame((short) 3, 2,
								sprites[stats[8]].offsetX,
								sprites[stats[8]].offsetY);

						// While stats[11] is at most 2, clearing the last number lowers level2,
						// sets stats[11] to 4 and adds 200 time; after that each clear adds 100;
						// the timer caps at 1000.
						if (stats[11]<=2) {
							if (stats[1] <= 0) {
								level2--;
								stats[11] = 4;
								stats[10] = 30 - level2 * 4;
								spawnEffectAt(0,
										sprites[stats[8]].offsetX,
										sprites[stats[8]].offsetY, 1, 12);
								stats[3] += 200;
							}
						} else {
							stats[3] += 100;
							spawnEffectAt(10+(6-level2)*20,
									sprites[stats[8]].offsetX,
									sprites[stats[8]].offsetY, 2, 12);
						}
						if (stats[3] > 1000) {
							stats[3] = 1000;
						}
						// reset
						stats[8] = -1;
					}
				} else {
					// A wrong digit drops the selection and costs 100 + (6 - level2) * 30, 130 at
					// level2 5, with a 10-frame lockout.
					stats[0] = 0;
					stats[8] = -1;
					// TIME
					stats[3] -= 100+(6-level2) * 30;
					stats[9] = 10;
				}
			} else {
				// selected sprite is gone, choose again
				stats[8] = -1;
				// The retry runs with stats[8] at -1, so it recurses only once.
				handleDigit(_digit);
			}
		}
	}

	private void handleKeyPressed(int keyCode) {
		// Codes 48 to 57 are the characters 0 to 9 and reach handleDigit as 0 to 9.
		if (keyCode > 47 && keyCode < 58) {
			handleDigit(keyCode - 48);
		}

		switch (keyCode) {
		case 10:
			game.menuCursor = 1;
			game.gameState = -4;
			break;

		default:
			break;
		}
	}

	private void reset() {
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].state = 0;
		}
		enableBonus();
		stats[0] = 0;
		stats[1] = 0;
		stats[2] = 0;
		stats[3] = 0;
		stats[4] = 0;
		stats[5] = 0;
		stats[6] = 0;
		stats[7] = 0;
		stats[8] = 0;
		// Starting at 5 runs a short bubble wave right away in update.
		stats[9] = 5;
		stats[10] = 0;

		stats[11] = 0;

		stats[12] = 1000;

		if (demoMode == 0) {
			level2 = 5;
		} else {
			level2 = 5;
		}

		// Spawns the player at (94, 114); update and paintPlay read sprites[0] as the player.
		spawnBubble(0, 29, 2, 6, 10 + 84, 114, 0, 8, 0, 0, 0);
		
	}
}
