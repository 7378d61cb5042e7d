/*
 * Runs the per-tick update, drawing and key handling for two timed mini-games, plus setup and
 * helpers for a third that builds rows of tiles and lands a sprite on them. All of them share the
 * sprites and effects pools, the level and the stats array, and the stats slots mean different
 * things in each game. Each tick the update method spawns sprites with a few placement retries,
 * moves them, and applies scoring. The paint method draws from the same state, and the key
 * handlers change stats and the player's kind. A game ends when its draining gauge reaches zero:
 * phase becomes 42, and the score is recorded only when mode is 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

	public Image barIcon;
	public Image panelImage;
	public Image bgImage;
	public Image bubbleImage;
	public int   progress = 0;

	/**
	 * Static, so the value outlives any one engine; resetLevel turns any nonzero mode into 200,
	 * and updateScore adds it to the score before comparing with thresholds.
	 */
	public byte  active = 0;
	public static int  mode = 0;
	public Sprite[] sprites;
	public Effect[] effects;
	byte effectCount = 0;
	byte spriteCount = 0;

	public Image[]  images;
	public String[] labels;
	/**
	 * Shared counters whose slot meanings depend on which game's setup ran last; see resetLevel
	 * and initBattle.
	 */
	public int[]    stats;
	public int[][]  cells;
	/**
	 * Two pools of kinds; updateGame picks spawn kinds at random from row 0 on one timer and from
	 * row 1 on another.
	 */
	public int[][]  hitIds;

	GameCanvas game;
	public int selectedIndex = -1;
	/**
	 * Difficulty step running from 5 down to 1, where lower is harder; the shown code never takes
	 * it below 1, so the level*4 modulus in updateGame is never zero.
	 */
	public int level = 5;
	protected int phase;
	int elapsed = 0;
	int lastScore = 0;
	int bonus2 = 0;
	public int baseX = 0;
	public int cursor = 0;

	byte animFrame = 0;
	byte dir = 0;

	String text = "";

	private void updateScore() {
		if (sprites[0].kind == 2) sprites[0].setKind(8);
		// Reward grows as level drops: level 5 gives 10 + 1*10 = 20, level 2 gives 50.
		stats[2] += 10 + (6 - level) * 10;
		activateSprite(10 + (6 - level) * 10, sprites[0].drawOffsetX , sprites[0].drawOffsetY - 40,2,9);
		// Lower the level once the score passes the threshold for the current one
		boolean upgrade = false;
		switch (level) {
		case 5:
			// Each case compares against a lower column of thresholds[1], so level 5 uses [1][3]
			// and level 2 uses [1][0]; there is no case 1, so 1 is the floor.
			if (stats[2] + mode > ScoreTable.thresholds[1][3]) {
				level--;
				upgrade = true;
			}
			break;
		case 4:
			if (stats[2] + mode > ScoreTable.thresholds[1][2]) {
				level--;
				upgrade = true;
			}
			break;
		case 3:
			if (stats[2] + mode > ScoreTable.thresholds[1][1]) {
				level--;
				upgrade = true;
			}
			break;
		case 2:
			if (stats[2] + mode > ScoreTable.thresholds[1][0]) {
				level--;
				upgrade = true;
			}
			break;
		}
		if (upgrade) {
			activateSprite(0, sprites[0].drawOffsetX, sprites[0].drawOffsetY - 10,1,16);
		}
		stats[3] += 100;
		// Each scoring refill adds 100 to the gauge, capped at 1000.
		if (stats[3] > 1000) stats[3] = 1000;
	}


	private void onCrash() {
		stats[1] = 0;
		sprites[0].setKind(9);
		stats[3] -= 150;
	}

	private void updateGame() {
		// The spawn period lengthens as level drops: 11 frames at level 5, 20 at level 2.
		if (GameCanvas.frameCounter % (8 + (6 - level) * 3) == 0) {
			for (int i = 0; i < 5; i++) {
				int j = hitIds[0][GfxUtil.randomBelow(hitIds[0].length)];
				// Up to five tries per wave: a new sprite that findCollision reports overlapping
				// is switched off and another is tried; a successful placement or a failed spawn
				// (-1) ends the loop.
				int index = spawnSprite(-1, (short)j ,2,2,GfxUtil.randomBelow(176) - 30 * stats[0] + 16,
						-GfxUtil.randomBelow(100) - 20 , 10, 4,0,0,0);
				if (index > -1) {
					if (findCollision(index , sprites, null) > -1) sprites[index].state = 0;
					else break;
				} else break;
			}
		}

		// The opposite rate for the second pool: 20 frames at level 5, 8 at level 2.
		if (GameCanvas.frameCounter % (level * 4) == 0) {
			for (int i = 0; i < 5; i++) {
				int j = hitIds[1][GfxUtil.randomBelow(hitIds[1].length)];
				int index = spawnSprite(-1, (short)j ,2,2,GfxUtil.randomBelow(176) - 30 * stats[0] + 16,
						-GfxUtil.randomBelow(100) - 20 , 10, 4,0,0,10);
				if (index > -1) {
					if (findCollision(index , sprites, null) > -1) sprites[index].state = 0;
					else break;
				} else break;
			}
		}
		if (GameCanvas.frameCounter % 45 == 0 && GfxUtil.randomBelow(100) < 25) {
			for (int i = 0; i < 5; i++) {
				int index,j=0;
				// A 25% roll every 45 frames spawns kind 58 65% of the time, else 57.
				if (GfxUtil.randomBelow(100)<65) j = 58;
				else j = 57;
				index = spawnSprite(-1, j ,2,2,GfxUtil.randomBelow(176) - 30 * stats[0] + 16,
						-GfxUtil.randomBelow(100) - 20 , 10, 4,0,0,0);
				if (index > -1) {
					if (findCollision(index , sprites, null) > -1) sprites[index].state = 0;
					else break;
				} else break;
			}
		}

		updateSprites();
		movePieces(true);

		// Falling sprites speed up until they reach the level's limit
		for (int i = 1; i < spriteCount ; i++) {
			if (sprites[i].state > 1) {
				// The limit is 6 at level 5 and 15 at level 2; only sprites already below y 0
				// speed up.
				if (sprites[i].drawOffsetY > 0 && sprites[i].layer < 6 +(5 - level) * 3) sprites[i].layer++;
			}
		}

		// Move the player sideways and keep it on screen
		if (stats[1] != 0) {
			// The player's layer value is its step size, so with stats[1] = -1 and layer 3 it
			// moves 3 pixels left, then is clamped to x 10..198.
			sprites[0].drawOffsetX += stats[1] * sprites[0].layer;
			if (sprites[0].drawOffsetX < 10) sprites[0].drawOffsetX = 10;
			else if (sprites[0].drawOffsetX > 198) sprites[0].drawOffsetX = 198;
		}
		handleCollisions(0);
		if (stats[4] > 0) stats[4]--;
		// The gauge drains 4 per tick, so from the 1000 cap it lasts 250 ticks without refills.
		if (stats[3] <= 0) {
			lastScore = stats[2];
			if (mode == 0) game.insertScore(1, stats[2]);
			phase = 42;
		} else stats[3] -= 4;
	}

	private void paintScene(Graphics g) {
		g.drawImage(images[0], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
		// Drawing the Main Sprites
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i].state != 0) sprites[i].draw(g, 0, 0);
		}

		// The bar appears only once stats[3] is under 400; for 250 the value passed is 250/40 = 6.
		if (stats[3] / 40 < 10) drawTiledImage(g,barIcon,sprites[0].drawOffsetX + 5, sprites[0].drawOffsetY - 50, stats[3]/40, 10,12,false);


		// Above 20 the strip frame changes every frame; from 3 to 20 it shows every other pair of
		// frames with a frame change every four; at 1 or 2 it shows fixed frames 3 and 4 (offset
		// 120 or 160).
		if (stats[4] > 20) {
			// The clip is one 40x39 frame of the horizontal strip in images[1]; shifting the image
			// left by 40 per frame selects which one shows.
			g.setClip(sprites[0].drawOffsetX - 20, sprites[0].drawOffsetY - 38, 40, 39);
			g.drawImage(images[1], sprites[0].drawOffsetX - GameCanvas.frameCounter % 3 * 40 - 20, sprites[0].drawOffsetY - 38,0);
		} else if (stats[4] > 2) {
			if ((GameCanvas.frameCounter % 4) / 2 == 0) {
				g.setClip(sprites[0].drawOffsetX - 20, sprites[0].drawOffsetY - 38, 40, 39);
				g.drawImage(images[1], sprites[0].drawOffsetX - (GameCanvas.frameCounter % 12) / 4 * 40 - 20, sprites[0].drawOffsetY - 38,0);
			}
		} else if (stats[4] > 0) {
			g.setClip(sprites[0].drawOffsetX - 20, sprites[0].drawOffsetY - 38, 40, 39);
			g.drawImage(images[1], sprites[0].drawOffsetX - (5 - stats[4]) * 40 - 20, sprites[0].drawOffsetY - 38,0);
		}

		for (int i = 0; i < effectCount; i++) {
			if (effects[i].visible != 0) {
				effects[i].draw(g, 0, 0);
			}
		}

		// The gauge value is stats[3]/10, so 0..100; only the boolean alternates between frames.
		if (GameCanvas.frameCounter % 2 == 0) drawGauge(g,0, 0, 208, stats[3]/10, stats[2] , true);
		else drawGauge(g,0, 0, 208, stats[3]/10, stats[2] , false);

		if (GameCanvas.state == -5 && phase == 48)  GfxUtil.drawSideIcon(g, game.badgeIcon,3);

	}

	private void handleMove(int keyCode) {
		switch (keyCode) {
		// Accepts both a game code and the ASCII digit ('4' is 52, '6' is 54); input is ignored
		// while the player shows kind 9, the crash pose set by onCrash.
		case 4: case 52:  // move left
			if (sprites[0].kind != 9) {
				stats[1] = -1;
				if (sprites[0].kind != 7) sprites[0].setKind(7);
			}
			break;
		case 6: case 54: // move right
			if (sprites[0].kind != 9) {
				stats[1] = 1;
				if (sprites[0].kind != 6) sprites[0].setKind(6);
			}
			break;
		case 10:
			// Leaves the game for the menu by switching the canvas state to -4.
			game.menuSelection = 1;
			GameCanvas.state = -4;
			break;

		}
	}

	void handleKeyRelease(int keyCode) {
		switch (keyCode) {
		// Releasing either direction stops movement, even if the other direction is still held.
		case 54:
		case 6:
			if (sprites[0].kind != 9) {
				stats[1] = 0;
				if (sprites[0].kind != 2) sprites[0].setKind(2);
			}
			break;
		case 52: case 4:
			if (sprites[0].kind != 9) {
				stats[1] = 0;
				if (sprites[0].kind != 2) sprites[0].setKind(2);
			}
			break;
		}
	}


	/**
	 * Prepares the game that updateBattle runs: stats[0] is the draining gauge, stats[6] and
	 * stats[8] are the y of the clear line and the change line, and stats[5] and stats[7] are
	 * their timers.
	 */
	private void resetLevel() {
		for (int i = 0; i < sprites.length; i++) sprites[i].state = 0;
		checkGameOver();
		if (mode == 0) level = 5;
		else { mode = 200; level = 3; }

		stats[0] =1000;
		stats[1] = 0;
		stats[2] = 0;
		stats[4] = 0;
		stats[5] = 0;
		stats[6] = 100;
		stats[7] = 0;
		stats[8] = 166;


		// The player is slot 0 and starts with layer 1, which starts the automatic sweep to the
		// right in updateBattle.
		spawnSprite(0 , 0 , 2 , 2 , 114 , 203 , 0 ,1 ,0,0, 60);
	}

	private void updateBattle() {

		// Spawn period: 19 frames at level 5, 13 at level 3, 7 at level 1.
		if (GameCanvas.frameCounter % (     7 + (level - 1) * 3   ) == 0) {
			for (int i = 0; i < 5; i++) {
				short j = (short)((GfxUtil.randomBelow(2) + 1));
				int index;
				// A 7% roll, allowed only while neither timer stats[5] nor stats[7] runs, passes 4
				// (60%) or 6 as the last argument instead of the usual 1..3.
				if (GfxUtil.randomBelow(100)<=7 && stats[5] <= 0 && stats[7] <= 0) {
					int a = GfxUtil.randomBelow(100);
					// New sprites start below the bottom edge, y 218..257, and at x 32..79.
					if (a<60) index = spawnSprite(-1, j,2,2,GfxUtil.randomBelow(48) + 32,
							218 + GfxUtil.randomBelow(40), 6, 7 - level / 2, 0, 30, 4);
					else index = spawnSprite(-1, j,2,2,GfxUtil.randomBelow(48) + 32,
							218 + GfxUtil.randomBelow(40), 6 , 7 - level / 2 ,0,30,6);
				} else index = spawnSprite(-1, j,2,2,GfxUtil.randomBelow(48) + 32,
						218 + GfxUtil.randomBelow(40), 6, 7 - level / 2, 0, 30, GfxUtil.randomBelow(3) + 1);
				if (index > -1) {
					if (findCollision(index , sprites, null) > -1) sprites[index].state = 0;
					else break;
				} else break;
			}
		}
		if (GameCanvas.frameCounter % 90 == 0) {
			if (GfxUtil.randomBelow(100) > 50) {
				// Extra attempts per burst are (6 - level)/2 with integer division: none at level
				// 5, one at level 3, two at level 1.
				for (int i = 0; i < (6 - level) / 2; i++) {
					for (int j = 0; j < 5; j++) {
						int index = spawnSprite(-1, 1 ,2,2,GfxUtil.randomBelow(48) + 32,218 + GfxUtil.randomBelow(40), 6,7 - level / 2,0,30,GfxUtil.randomBelow(3) + 1);
						if (index > -1) {
							if (findCollision(index , sprites, null) > -1) sprites[index].state = 0;
							else break;
						} else break;
					}
				}
			}
		}
		updateSprites();
		// A nonzero result from movePieces costs 200 gauge and breaks the combo.
		if (movePieces(true) > 0) {
			stats[1] = 0;
			stats[0] -= 200;
		}

		// While stats[5] runs, every sprite above the line at stats[6] is cleared
		if (stats[5] > 0) {
			stats[5]--;
			for (int i = 0; i < sprites.length; i++) {
				// Cleared sprites drop to state 1 and kind 1, so the state > 1 test keeps them
				// from scoring again.
				if (sprites[i].state > 1 && sprites[i].drawOffsetY < stats[6]) {
					sprites[i].state = 1;
					sprites[i].setKind(1);
					activateSpriteAt((short)3, 2, sprites[i].drawOffsetX, sprites[i].drawOffsetY);
					switch (sprites[i].lastFrameIndex) {
					case 4:
						// Clearing a 4 restarts the clear timer at 100, so clears can chain.
						stats[5] = 100;
						break;
					case 6:
						stats[7] = 200;
						break;
					case 5:
						stats[2] += 50 * (6 - level);
						activateSprite(50 * (6 - level), sprites[i].drawOffsetX , sprites[i].drawOffsetY,2,6);
						break;
					default:
						// At level 5 with combo 12 this adds 2 + 0 + 12/6 = 4.
						stats[2] += 2 + 9 * (5 - level) + stats[1] / 6;
						activateSprite(stats[1] / 6 + 2 + 9 * (5 -level), sprites[i].drawOffsetX , sprites[i].drawOffsetY,2,6);
					}
					stats[1]++;
					// Each clear refills the gauge by 20*level + 20 (120 at level 5), capped at
					// 1000, and sets stats[3] to 4 for the combo popup slide.
					stats[0] += 20 * level + 20;
					stats[3] = 4;

					if (stats[0] > 1000) stats[0] = 1000;
					sprites[0].setKind(8);
				}
			}
		}


		// While stats[7] runs, sprites crossing the line at stats[8] are changed
		if (stats[7] > 0) {
			stats[7]--;
			for (int i = 0 ; i < sprites.length ; i++) {
				if (sprites[i].state > 1) {
					// The same 80x3 strip at y stats[8] that paintBattle draws as the white line.
					int [] tmp = new int[] { 19 , stats[8] , 80 , 3 };
					// A lastFrameIndex of 1 marks a sprite as already changed, so each sprite
					// changes only once.
					if (sprites[i].lastFrameIndex != 1 && GfxUtil.collides(sprites[i].getBounds(50),tmp) > 0) {
						sprites[i].setKind(21);
						sprites[i].lastFrameIndex = 1;
					}
				}
			}
		}
		if (stats[3] > 0) stats[3]--;

		if (stats[0] <= 0) {
			lastScore = stats[2];
			if (mode == 0) game.insertScore(2, stats[2]);
			phase = 42;
		} else stats[0] -= 3;

		// Automatic sweep of the player between x 116 and 192
		if (sprites[0].layer == 1) {
			// Movement happens only in the idle or walking kind, so hit (8) and miss (9) poses
			// pause the sweep.
			if (sprites[0].kind == 2 || sprites[0].kind == 6) {
				sprites[0].drawOffsetX += 4;
				if (sprites[0].kind != 6) sprites[0].setKind(6);
				if (sprites[0].drawOffsetX > 192) {
					// -21 counts up by one per tick to -1, a 20-tick pause before the leftward
					// run; 21 counts down to 1 in the same way.
					sprites[0].layer = -21;
					sprites[0].setKind(2);
				}
			}
		} else if (sprites[0].layer == -1) {
			if (sprites[0].kind == 2 || sprites[0].kind == 7) {
				sprites[0].drawOffsetX -= 4;
				if (sprites[0].kind != 7) sprites[0].setKind(7);
				if (sprites[0].drawOffsetX < 116) {
					sprites[0].layer = 21;
					sprites[0].setKind(2);
				}
			}
		} else if (sprites[0].layer > 1) sprites[0].layer--;
		else if (sprites[0].layer < -1) sprites[0].layer++;
	}

	private void paintBattle(Graphics g) {
		g.drawImage(images[0], 0, 208, Graphics.BOTTOM | Graphics.LEFT);

		// A three-frame flash cycle over the two cells rectangles ({x, y, w, h}): shifted color
		// fills, then two-tone fills, then plain white.
		switch (GameCanvas.frameCounter % 3) {
		case 0:
			g.setColor(0xFF56B8);
			g.fillRect(cells[0][0] , cells[0][1] + 1 , cells[0][2] , cells[0][3] - 3);
			g.setColor(0x02E45A);
			g.fillRect(cells[1][0] , cells[1][1] + 1 , cells[1][2] , cells[1][3] - 3);
			break;
		case 1:
			g.setColor(0xFF56B8);
			g.fillRect(cells[0][0] , cells[0][1] - 1 , cells[0][2] , cells[0][3] + 1);
			g.setColor(0xE92799);
			g.fillRect(cells[0][0] , cells[0][1] + 1 , cells[0][2] , cells[0][3] - 3);

			g.setColor(0x02E45A);
			g.fillRect(cells[1][0] , cells[1][1] - 1 , cells[1][2] , cells[1][3] + 1);
			g.setColor(0x72FFA9);
			g.fillRect(cells[1][0] , cells[1][1] + 1 , cells[1][2] , cells[1][3] - 3);
			break;
		case 2:
			g.setColor(0xffffff);

			g.fillRect(cells[0][0] , cells[0][1] - 1 , cells[0][2] , cells[0][3] + 1);
			g.fillRect(cells[1][0] , cells[1][1] - 1 , cells[1][2] , cells[1][3] + 1);

			break;
		}

		if (stats[7] > 0) {
			g.setColor(0xffffff);
			g.fillRect(19,stats[8],80,GameCanvas.frameCounter % 4);
		}

		// Blinks during the last 20 ticks
		if (stats[5] > 0 && (stats[5] >= 20 || GameCanvas.frameCounter % 2 != 0)) {
			g.setClip(cells[0][0] , cells[0][1] - 5 , 76,17);
			// Alternating frames shift the image up by 17 pixels inside the 17-high clip, picking
			// the other frame of the strip.
			g.drawImage(images[7], cells[0][0] ,cells[0][1]-5 - GameCanvas.frameCounter % 2 * 17, 0);
			g.setClip(cells[1][0] , cells[1][1] - 5 , 76,17);
			g.drawImage(images[7], cells[1][0] ,cells[1][1]-5 - GameCanvas.frameCounter % 2 * 17, 0);
		}

		ClipHelper.setClip(0 , 0 , 208 , 208);
		sprites[0].draw(g, 0, 0);

		// Other sprites are confined to the 80x144 playfield starting at 19,40; the player was
		// drawn before this under a full-screen clip.
		ClipHelper.setClip(19 , 40 , 80 , 144);

		// Drawing the Main Sprites
		for (int i = 1; i < spriteCount; i++) {
			if (sprites[i].state != 0) {
				sprites[i].draw(g, 0, 0);

	    		if (sprites[i].kind != 21) drawTiledImage(g,bubbleImage,sprites[i].drawOffsetX + 4, sprites[i].drawOffsetY - 5,sprites[i].lastFrameIndex,8,11,true);

				switch (sprites[i].lastFrameIndex) {

				case 5:
				case 4:
					ClipHelper.drawPanel(g,sprites[i].drawOffsetX - 10 , sprites[i].drawOffsetY + 8 , 24 , 20);
					// images[6] is a strip of 24-wide icons: value 4 uses offset 24, 5 uses 48 and
					// 6 uses 96.
					g.drawImage(images[6], sprites[i].drawOffsetX - 10 - (sprites[i].lastFrameIndex - 3) * 24  , sprites[i].drawOffsetY + 10,0);
					break;
				case 6:
					ClipHelper.drawPanel(g,sprites[i].drawOffsetX - 10 , sprites[i].drawOffsetY + 8 , 24 , 20);
					g.drawImage(images[6], sprites[i].drawOffsetX - 10 - 2 * 48  , sprites[i].drawOffsetY + 10,0);
					break;
				}
			}
		}

		for (int i = 0; i < effectCount; i++) {
			if (effects[i].visible != 0) effects[i].draw(g, 0, 0);
		}

		// Combo counter
		if (stats[1] > 1) {
			if (stats[3] > 0) {
				// While stats[3] counts 4 down to 0 the popup slides in from 12 pixels right and
				// up; afterward it flips between two 18-high frames.
				g.setClip(110 + stats[3] * 3 , 64 - stats[3] * 3 , 59 , 18);
				g.drawImage(images[4], 110 + stats[3] * 3 , 46 - stats[3] * 3,0);
				// The number's x moves right 6 pixels per digit, so a combo of 12 starts at 136 +
				// 12.
				drawTiledImage(g,images[3], 136 + (stats[1] + "").length() * 6 + stats[3]*3 , 82 - stats[3] * 3,stats[1],12,15,false);
		    } else {
		    	g.setClip(110 ,64 , 59 , 18);
		    	if (GameCanvas.frameCounter % 2 == 0) g.drawImage(images[4] , 110,64, 0);
		    	else g.drawImage(images[4], 110 ,46, 0);
		    	drawTiledImage(g,images[3], 136 + (stats[1] + "").length() * 6, 82,stats[1],12,15,false);
		    }
		}
		if (GameCanvas.frameCounter % 2 == 0) drawGauge(g,0, 0, 208, stats[0]/10, stats[2] , true);
		else drawGauge(g,0, 0, 208, stats[0]/10, stats[2] , false);

		if (stats[4] > 0) {
			// Counted down here, once per paint, so the miss image shows for the 3 paints set by
			// handleAction.
			stats[4]--;
			g.setClip(0,0,208,208);
			g.drawImage(images[5],52,44,0);
		}

		if (GameCanvas.state == -5 && phase == 49)  GfxUtil.drawSideIcon(g, game.badgeIcon,3);

	}

	private void handleAction(int keyCode) {
		switch (keyCode) {
		// These codes are ignored; 10 opens the menu, and every other code goes to checkHits after
		// subtracting 48, which maps '0'..'9' to 0..9.
		case 2:case 3:case 4:case 5:
		case 6:case 8:
			break;
		case 10:
			game.menuSelection = 1;
			GameCanvas.state = -4;
			break;

		default:
			if (checkHits(keyCode - 48)) {
				stats[0] += 20 * level + 20;
				stats[3] = 4;

				if (stats[0] > 1000) stats[0] = 1000;
				sprites[0].setKind(8);
			} else {
				// A miss is free while the clear timer runs; otherwise it shows the miss image,
				// breaks the combo and costs 50 gauge.
				if (stats[5] < 1) {
					stats[4] = 3;
					stats[1] = 0;
					stats[0] -= 50;
					sprites[0].setKind(9);
				}
			}
			break;
		}
	}
	private void handleNone(int keyCode) {
	}


	/**
	 * Prepares the tile game that damageSprite and spawnRow serve; nonzero mode starts at level 3
	 * and changes stats[7], stats[9] and stats[11].
	 */
	private void initBattle() {
		for (int i = 0; i < sprites.length; i++) sprites[i].state = 0;
		checkGameOver();
		stats[0] = 0;
		stats[1] = 0 ;
		stats[2] = 0 ;
		stats[3] = 0 ;
		stats[4] = 0 ;
		stats[5] = 2 ;
		stats[6] = 224;
		stats[7] = 1 ;
		stats[8] =  1 ;
		stats[9] =  30;
		stats[10] = 0 ;
		stats[11] = 2 ;
		stats[12] = 416;
		stats[13] = 160;

		if (mode == 0) level = 5;
		else {
			level = 3;
			stats[7] = 2;
			stats[9] = 10 ;
			stats[11]= 1;
		}

		spawnSprite(0, 42 , 2 , 2 , 104 , 168 , 0,0 , 0 , 0, 60);        // Main Sprite

		// Initial row of nine tiles
		for (int i = 0 ; i < 9 ; i++) {
			// Nine tiles of kind 43 on y 188 at x 0, 24, ..., 192 form the starting floor.
			spawnSprite(-1, 43 , 2 , 2 , i * 24, 188 , 9,2,0, 0, 0);
		}

	}

	// Lands sprites[index] on top of a sprite of one of the given types when moving it up by val ends the overlap
	public void damageSprite(int index , int [] indexes ,int val) {
		// stats[8] is 1 until a landing clears it; the old value decides whether the kind switches
		// to 16 while airborne and back to 2 on landing.
		int isdaamma = stats[8];
		stats[8] = 1;
		// The flag is already reset to 1 before this early return.
		if (val<=0) return;
		if (sprites[0].kind != 16) {
			if (isdaamma == 1) sprites[0].setKind(16);
		}
		for (int i = 0; i < sprites.length; i++) {
			if (i != index) {
				for (int j = 0 ; j < indexes.length;j++) {
					if (sprites[i].index == indexes[j] && sprites[i].state > 0) {
						int [] indexb = sprites[index].getBounds(50);
						int [] indexe = sprites[i].getBounds(50);
						if (GfxUtil.collides(indexb , indexe) > 0) {
							indexb[1] -= val;
							// A landing counts only if moving up by val ends the overlap; e.g.
							// with val 6 and a 4-pixel overlap the sprite snaps to one pixel above
							// the other sprite's top.
							if (GfxUtil.collides(indexb,indexe) <= 0) {
								sprites[index].drawOffsetY = indexe[1] - 1;
								sprites[index].depth = sprites[i].depth;
								// Landing on a sprite of index 36 sets both layers to 1; otherwise
								// the lander copies the other's layer.
								if (sprites[i].index == 36) {
									sprites[index].layer = 1;
									sprites[i].layer = 1;
								} else sprites[index].layer = sprites[i].layer;
								stats[0] = 0;
								stats[8] = 0;
								if (isdaamma == 1) sprites[0].setKind(2);
							}
						}
					}
				}
			}
		}
		return;
	}

	// Spawns a row of tiles starting at x; up to y slots in a row may be left empty, filled runs are z tiles long
	private void spawnRow(int x , int y,int z,int chance) {
		int count = 0;
		// The first and last of the ten slots, x and x + 216, are always filled.
		spawnSprite(-1, 43 , 2 , 2 , x, 188,9,stats[5], 0, 0, 60);
		for (int i = 1 ; i < 9 ; i++) {
			// A roll above chance leaves the slot empty until y empties in a row are used; then a
			// run is forced, e.g. y 1 and z 2 give at most one gap between runs.
			if (GfxUtil.randomBelow(100) > chance) {
				if (count < y) {
					count++;
					continue;
				}
			}
			count = 0;
			for (int j = 0 ; j < z ; j ++) {
				// Runs are cut off at slot 8 so they never reach the fixed last tile.
				if (i + j < 9) spawnSprite(-1 ,43 , 2 , 2 , x + 24 * i + j * 24 , 188,9, stats[5], 0, 0, 60);
			}
			// Skips the rest of the run so that, with the loop's own step, i moves to the slot
			// after it.
			i += z - 1;
		}
		spawnSprite(-1 ,43 , 2 , 2 , x + 24 * 9, 188,9, stats[5], 0, 0, 60);
	}
	
}
