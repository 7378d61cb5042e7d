/*
 * Runs three minigames over one shared int array, stats, and one short grid. Each game has an
 * initialiser, a per-frame update, a paint method and a key handler: repeating a sequence on four
 * lamps, hitting rising targets in nine cells, and matching flipped tiles by type. Each
 * initialiser rewrites stats, so an index means whatever the last initialised game gave it. In
 * every game stats[2] is the score. When a game ends, the update copies the score to lastScore,
 * passes it to game.insertScore when mode is 0, and sets phase to 42.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Core game logic class: manages all minigame state, updates, rendering, and input handling.
 */
public final class GameEngine {

	// ── Fields ──────────────────────────────────────────────
	GameCanvas        game;
	protected int           phase;
	public  int             selectedIndex = -1;
	public  int             level         = 5;
	public  int             bonus         = 0;
	public  Image           bgImage;
	public  int             progress      = 0;
	/**
	 * Static, so shared by all instances. The games only test it against 0, but initPresetLevel
	 * sets it to 900, which hitCell then adds to the score in its level checks.
	 */
	public  static int      mode          = 0;
	public  Effect[]        effects;
	        /**
	         * The update, reset and paint loops visit only the first effectCount entries of
	         * effects.
	         */
	        byte            effectCount   = 0;
	public  Image[]         images;
	public  String[]        labels;
	/**
	 * Index 0 is the phase in the sequence and pairs games, but a rise-and-sink time in the
	 * nine-cell game.
	 */
	public  int[]           stats;

	/**
	 * One row per sequence step {lamp, frames left, unused}, one row per cell {image, x, y}, or
	 * rows x cols tile codes whose tens digit is the state and whose units digit is the type.
	 */
	short[][] grid;           // 2D game grid
	int       lastScore  = 0; // final score for this minigame
	int       bonus2     = 0;
	int       charIndex  = 0;
	int[]     values;
	String    text       = "";

	/**
	 * Prepares the sequence game: phase 1 (waiting), miss countdown 4 in stats[11], sequence
	 * length 2 (4 when mode is nonzero) in stats[12] and 15 frames per step in stats[13]. Every
	 * effect is switched off so nothing from an earlier game keeps drawing.
	 */
	private void resetAll() {

		checkGameOver();

		for (int i = 0; i < this.effectCount; ++i) {
			if (this.effects[i].state != 0) {
				this.effects[i].state = 0;
			}
		}

		this.stats[ 0] = 1;
		this.stats[ 1] = 0;
		this.stats[ 2] = 0;
		this.stats[ 3] = 1000;
		this.stats[ 4] = 0;
		this.stats[ 5] = 0;
		this.stats[ 6] = 0;
		this.stats[ 7] = 0;
		this.stats[ 8] = 0;
		this.stats[ 9] = 0;
		this.stats[10] = 0;
		this.stats[11] = 4;
		this.stats[12] = 2;
		this.stats[13] = 15;

		this.level = 5;

		if (mode != 0) {
			this.stats[12] = 4;
		}
	}

	/**
	 * count = number of items to spawn, lifetime = lifetime of each item in frames
	 */
	private void spawnItems(int count, int lifetime) {
		// Each row gets a random lamp 0–3 and its display frames. stats[1], the player's position
		// in the sequence, goes back to the first step.
		this.grid = new short[count][3];
		for (int i = 0; i < count; ++i) {
			this.grid[i][0] = (short)GfxUtil.randomBelow(4);
			this.grid[i][1] = (short)lifetime;
		}
		this.stats[1] = 0;
	}

	/**
	 * Main per-frame state machine update for minigames.
	 */
	private void updateState() {
		this.updateEffects();

		// stats[0] is 1 while waiting for key 5, 2 while playing, 3 while taking input, 4 while
		// the last flash shows, and 5 while counting down after a miss.
		switch (this.stats[0]) {
			case 2:
				// Lamp frames in stats[4..7] are cleared and rebuilt each frame, so a lamp stays
				// lit only while a step keeps setting it.
				for (int i = 0; i < 4; ++i) {
					this.stats[4 + i] = 0;
				}

				boolean allDead = true;
				for (int i = 0; i < this.grid.length; ++i) {
					if (this.grid[i][1] > 0) {
						--this.grid[i][1];

						// With stats[13] = 15 the timer runs 14 down to 0. It stays dark from 14
						// to 10, shows frame 2 at 9 and 8, and frame 3 from 7 to 0, so each step
						// begins with a five-frame gap.
						if (this.grid[i][1] < this.stats[13] - 5) {
							if (this.grid[i][1] > this.stats[13] - 5 - 3) {
								this.stats[4 + this.grid[i][0]] = 2;
							}
							else {
								this.stats[4 + this.grid[i][0]] = 3;
							}
						}

						allDead = false;
						// Only the first step with time left ticks, so the steps play one after
						// another.
						break;
					}

				}

				if (allDead) {
					this.stats[0] = 3;
				}
				break;

			case 3:
				for (int i = 0; i < 4; ++i) {
					this.stats[4 + i] = 0;
				}

				// Steps answered correctly were given 4 frames by the key handler, and they light
				// frame 1 until those frames run out.
				for (int i = 0; i < this.grid.length; ++i) {
					if (this.grid[i][1] > 0) {
						--this.grid[i][1];
						this.stats[4 + this.grid[i][0]] = 1;
					}
				}
				break;

			case 4:
				for (int i = 0; i < 4; ++i) {
					this.stats[4 + i] = 0;
				}

				boolean remaining = true;

				for (int i = 0; i < this.grid.length; ++i) {
					if (this.grid[i][1] > 0) {
						--this.grid[i][1];
						remaining = false;
						this.stats[4 + this.grid[i][0]] = 1;
					}
				}

				// No flash is left, so the sequence grows by one and the game waits for key 5
				// again.
				if (remaining) {
					++this.stats[12];
					this.stats[0] = 1;
					this.activateSprite(0, 104, 104, 1, 13);
				}
				break;

			case 5:
				// Starting at 4, a miss gives five frames (4 down to -1) before the sixth frame
				// ends the game.
				if (this.stats[11] < 0) {
					this.lastScore = this.stats[2];
					if (mode == 0) {
						this.game.insertScore(12, this.stats[2]);
					}

					this.phase = 42;
				}
				else {
					--this.stats[11];
				}
		}

	}

	/**
	 * Render the active minigame.
	 */
	private void paintPlay(Graphics g) {
		// Anchor 36 is Graphics.BOTTOM | LEFT, so the background's lower-left corner sits at y =
		// 208.
		g.drawImage(this.images[0], 0, 208, 36);
		// Top, right, bottom and left lamps, matching keyToIndex's 0–3, then the spot for the
		// waiting animation.
		int[][] pos = {
			{81, 62},
			{120, 93},
			{81, 125},
			{44, 93},
			{88, 78}
		};

		for (int i = 0; i < 4; ++i) {
			// images[2] is a strip of 45-pixel frames; shifting it left by the lamp's frame number
			// inside a one-cell clip shows that frame.
			g.setClip(pos[i][0], pos[i][1], 45, 45);
			g.drawImage(this.images[2], pos[i][0] - this.stats[4 + i] * 45, pos[i][1], 0);
		}

		g.setClip(0, 0, 208, 208);
		if (this.stats[0] == 1) {
			g.setClip(pos[4][0], pos[4][1], 31, 40);
			g.drawImage(this.images[6], pos[4][0] - GameCanvas.frameCounter % 2 * 31, pos[4][1], 0);
		}
		else if (this.stats[0] == 2 && GameCanvas.frameCounter % 12 > 4) {
			// frameCounter % 12 > 4 shows the prompt on 7 of every 12 frames.
			g.drawImage(this.images[3], (208 - this.images[3].getWidth()) / 2, pos[1][1] + 10, 0);
		}
		else if (this.stats[0] == 3 && GameCanvas.frameCounter % 12 > 4) {
			g.drawImage(this.images[4], (208 - this.images[4].getWidth()) / 2, pos[1][1], 0);
		}

		// The marker's countdown is spent here in paint, so it lasts five painted frames at the
		// position the key handler stored.
		if (this.stats[8] > 0) {
			--this.stats[8];
			g.setClip(0, 0, 208, 208);
			g.drawImage(this.images[5], this.stats[9], this.stats[10], 0);
		}

		for (int i = 0; i < this.effectCount; ++i) {
			if (this.effects[i].state != 0) {
				this.effects[i].draw(g, 0, 0);
			}
		}

		if (GameCanvas.frameCounter % 2 == 0) {
			// stats[3] / 10 scales the 0–1000 gauge to 0–100; the last argument alternates every
			// frame.
			this.drawGauge(g, 0, 0, 208, this.stats[3] / 10, this.stats[2], true);
		}
		else {
			this.drawGauge(g, 0, 0, 208, this.stats[3] / 10, this.stats[2], false);
		}

		if (GameCanvas.state == -5 && this.phase == 59) {
			GfxUtil.drawSideIcon(g, this.game.badgeIcon, 3);
		}

	}

	/**
	 * Codes 2/50, 6/54, 8/56 and 4/52 give lamps 0, 1, 2 and 3; any other code gives -1.
	 */
	int keyToIndex(int keyCode) {
		switch (keyCode) {
			case 2:
			case 50:
				return 0;
			case 4:
			case 52:
				return 3;
			case 6:
			case 54:
				return 1;
			case 8:
			case 56:
				return 2;
			default:
				return -1;
		}
	}

	private void handleSequenceKey(int keyCode) {
		this.stats[9] = -1;
		// deliberate fall-through: the first matching case sets the marker position
		switch (keyCode) {
			case 2:
			case 50:
				if (this.stats[9] == -1) {
					this.stats[9] = 96;
					this.stats[10] = 93;
				}
			case 8:
			case 56:
				if (this.stats[9] == -1) {
					this.stats[9] = 96;
					this.stats[10] = 156;
				}
			case 4:
			case 52:
				if (this.stats[9] == -1) {
					this.stats[9] = 59;
					this.stats[10] = 124;
				}
			case 6:
			case 54:
				if (this.stats[9] == -1) {
					this.stats[9] = 135;
					this.stats[10] = 124;
				}

				// All four direction keys end up here. Input counts only in phase 3, comparing the
				// key's lamp with the step at stats[1].
				if (this.stats[0] == 3) {
					if (this.grid[this.stats[1]][0] == this.keyToIndex(keyCode)) {
						// The last step switches to phase 4 instead of advancing, so stats[1]
						// never passes the last row.
						if (this.grid.length > this.stats[1] + 1) {
							this.grid[this.stats[1]][1] = 4;
							++this.stats[1];
						}
						else {
							this.grid[this.stats[1]][1] = 4;
							this.stats[0] = 4;
						}

						this.stats[2] += 50;
						this.activateSprite(50, this.stats[9], this.stats[10], 2, 10);
					}
					else {
						// A wrong key shows the marker for five painted frames and starts the end
						// countdown.
						this.stats[8] = 5;
						this.stats[0] = 5;
					}
				}
				break;

			case 5:
			case 53:
				// Key 5 acts only while waiting, dealing a fresh sequence of stats[12] steps of
				// stats[13] frames each.
				if (this.stats[0] == 1) {
					this.stats[0] = 2;
					this.spawnItems(this.stats[12], this.stats[13]);
				}
				break;

			case 10:
				this.game.menuSelection = 1;
				GameCanvas.state = -4;
		}

	}

	private void idle(int keyCode) {
	}

	/**
	 * Prepares the nine-cell game. Cell states live in stats[4..12] as class * 100 + timer.
	 * stats[0] is the rise and sink time and stats[1] the hold time. stats[13] and stats[14] hold
	 * the miss marker's cell and frames. stats[15]/[16] give the period and maximum size of normal
	 * spawns, and stats[17]/[18] do the same for class-3 spawns.
	 */
	private void initPresetLevel() {

		checkGameOver();

		for (int i = 0; i < this.effectCount; ++i) {
			if (this.effects[i].state != 0) {
				this.effects[i].state = 0;
			}
		}

		this.stats[0] = 2;
		this.stats[1] = 30;
		this.stats[2] = 0;
		this.stats[3] = 1000;
		this.stats[4] = 0;
		this.stats[5] = 0;
		this.stats[6] = 0;
		this.stats[7] = 0;
		this.stats[8] = 0;
		this.stats[9] = 0;
		this.stats[10] = 0;
		this.stats[11] = 0;
		this.stats[12] = 0;
		this.stats[13] = 0;
		this.stats[14] = 0;
		this.stats[15] = 20;
		this.stats[16] = 2;
		this.stats[17] = 120;
		this.stats[18] = 0;
		// Every cell uses images[3], laid out 3 x 3 at 43-pixel columns and 30-pixel rows.
		this.grid = new short[][]{
			{3, 40, 60},
			{3, 83, 60},
			{3, 126, 60},
			{3, 40, 90},
			{3, 83, 90},
			{3, 126, 90},
			{3, 40, 120},
			{3, 83, 120},
			{3, 126, 120}
		};

		if (mode == 0) {
			this.level = 5;
		}
		else {
			// Nonzero mode starts with level 3's settings.
			this.level = 3;
			mode = 900;
			this.stats[1] = 20;
			this.stats[15] = 20;
			this.stats[16] = 3;
			this.stats[17] = 80;
			this.stats[18] = 2;
		}

	}

	/**
	 * Kind 1 gives 100, kind 2 gives 300, kind 3 gives 600 and anything else gives 700. Only cells
	 * at exactly 0 are free, so a cell still cooling down is skipped, and after six random misses
	 * nothing spawns.
	 */
	private void addSpawn(int kind) {
		// up to six tries to find a free cell
		for (int i = 0; i < 6; ++i) {
			int index = GfxUtil.randomBelow(9);
			if (this.stats[index + 4] == 0) {
				if (kind == 1) {
					this.stats[index + 4] = 100;
				}
				else if (kind == 2) {
					this.stats[index + 4] = 300;
				}
				else if (kind == 3) {
					this.stats[index + 4] = 600;
				}
				else {
					this.stats[index + 4] = 700;
				}

				break;
			}
		}
	}

	private void updateFrame() {

		// Each normal spawn tries 1 to stats[16] targets and has a 5% chance of also trying a
		// bonus, kind 3 or 4, that is, class 6 or 7.
		if (GameCanvas.frameCounter % this.stats[15] == 0) {
			int amount = GfxUtil.randomBelow(this.stats[16]) + 1;
			for (int i = 0; i < amount; ++i) {
				this.addSpawn(1);
			}

			if (GfxUtil.randomBelow(100) < 5) {
				this.addSpawn(3 + GfxUtil.randomBelow(2));
			}
		}

		if (GameCanvas.frameCounter % this.stats[17] == 0) {
			int batch = GfxUtil.randomBelow(this.stats[18]) + 1;
			for (int i = 0; i < batch; ++i) {
				this.addSpawn(2);
			}
		}

		this.updateEffects();

		// update the nine cell states (indices 4-12)
		for (int i = 4; i < 13; ++i) {
			// Class 0 is cooling down, 1 and 3 are rising or sinking, 2 and 4 are raised, 5 is
			// just hit, and 6 and 7 are bonuses.
			switch (this.stats[i] / 100) {

				case 0: {
					if (this.stats[i] % 100 > 0) {
						--this.stats[i];
					}
				}
				break;

				// With stats[0] = 2 and stats[1] = 30, a target goes 100, 101, 102 → 200, holds
				// until 230 → 150, then 151, 152 → 10, and the gauge loses 50. The > 40 test
				// separates the sinking leg, which starts at 150, from the rising one.
				case 1: {
					++this.stats[i];
					if (this.stats[i] % 100 > 40) {
						if (this.stats[i] % 100 >= 50 + this.stats[0]) {
							this.stats[i] = 10;
							this.stats[3] -= 50;
						}
					}
					else if (this.stats[i] % 100 >= this.stats[0]) {
						this.stats[i] = 200;
					}
					break;
				}

				case 2: {
					++this.stats[i];
					if (this.stats[i] % 100 >= this.stats[1]) {
						this.stats[i] = 150;
					}
					break;
				}

				// Same timing as class 1, through 400 and 350, but sinking costs nothing.
				case 3: {
					++this.stats[i];
					if (this.stats[i] % 100 > 40) {
						if (this.stats[i] % 100 >= 50 + this.stats[0]) {
							this.stats[i] = 10;
						}
					}
					else if (this.stats[i] % 100 >= this.stats[0]) {
						this.stats[i] = 400;
					}
					break;
				}

				case 4: {
					++this.stats[i];
					if (this.stats[i] % 100 >= this.stats[1]) {
						this.stats[i] = 350;
					}
					break;
				}

				// A hit sets 503, so 502, 501 and 500 are shown before the cell drops to 10.
				case 5: {
					--this.stats[i];
					if (this.stats[i] < 500) {
						this.stats[i] = 10;
					}
					break;
				}

				case 6:
				case 7: {
					++this.stats[i];
					if (this.stats[i] % 100 >= this.stats[1]) {
						this.stats[i] = 10;
					}
					break;
				}
			}
		}

		// The gauge drains 4 per frame, 250 frames from full. hitCell sets it to -1 so the game
		// ends on the next update.
		if (this.stats[3] < 0) {
			this.lastScore = this.stats[2];
			if (mode == 0) {
				this.game.insertScore(13, this.stats[2]);
			}

			this.phase = 42;
			this.stats[3] = 0;
		}
		else {
			this.stats[3] -= 4;
		}

	}

	private void paintAlt(Graphics g) {
		g.drawImage(this.images[0], 0, 208, 36);

		for (int i = 0; i < this.grid.length; ++i) {
			// The offset picks the frame of the 38-pixel strip that matches the cell's class.
			g.setClip(this.grid[i][1], this.grid[i][2], 38, 38);
			g.drawImage(this.images[this.grid[i][0]], this.grid[i][1] - this.stats[4 + i] / 100 * 38, this.grid[i][2], 0);
		}

		try {
			// The marker stays on cell stats[13] for stats[14] painted frames, then -1 turns it
			// off.
			if (this.stats[13] > -1) {
				--this.stats[14];
				if (this.stats[14] < 0) {
					this.stats[13] = -1;
				}

				g.setClip(this.grid[this.stats[13]][1] + 11, this.grid[this.stats[13]][2] + 12, 16, 16);
				g.drawImage(this.images[5], this.grid[this.stats[13]][1] + 11, this.grid[this.stats[13]][2] + 12, 0);
			}
		}
		catch (Exception e) {
			;
		}

		for (int i = 0; i < this.effectCount; ++i) {
			if (this.effects[i].state != 0) {
				this.effects[i].draw(g, 0, 0);
			}
		}

		g.setClip(0, 0, 208, 208);
		if (GameCanvas.frameCounter % 2 == 0) {
			this.drawGauge(g, 0, 0, 208, this.stats[3] / 10, this.stats[2], true);
		}
		else {
			this.drawGauge(g, 0, 0, 208, this.stats[3] / 10, this.stats[2], false);
		}

		if (GameCanvas.state == -5 && this.phase == 60) {
			GfxUtil.drawSideIcon(g, this.game.badgeIcon, 3);
		}

	}

	/**
	 * Classes 1 and 2 score; 3 and 4 end the game; 6 refills the gauge to 1000; 7 clears every
	 * active cell at 25 points and 30 gauge each; 0 and 5 do nothing.
	 */
	private void hitCell(int index) {
		int cls = this.stats[4 + index] / 100;

		if (cls <= 0 || cls >= 5) {
			if (cls == 6) {
				this.activateSpriteAt((short)3, 2, this.grid[index][1] + 16, this.grid[index][2] + 18);
				this.activateSpriteAt((short)60, 2, this.grid[index][1] + 16, this.grid[index][2] + 18);
				this.stats[3] = 1000;
				this.stats[index + 4] = 10;
			}
			else if (cls == 7) {
				// Classes 3 and 4, and this bonus cell itself, are cleared here without ending the
				// game.
				for (int i = 4; i < 13; ++i) {
					switch (this.stats[i] / 100) {
						case 1:
						case 2:
						case 3:
						case 4:
						case 6:
						case 7: {
							this.activateSpriteAt((short)3, 2, this.grid[i - 4][1] + 16, this.grid[i - 4][2] + 18);
							this.stats[2] += 25;
							this.activateSprite(25, this.grid[i - 4][1] + 18, this.grid[i - 4][2] + 18, 2, 10);
							this.stats[i] = 10;
							this.stats[3] += 30;
							if (this.stats[3] > 1000) {
								this.stats[3] = 1000;
							}
						}
					}
				}
			}
		}
		else if (cls < 3) {
			this.activateSpriteAt((short)3, 2, this.grid[index][1] + 16, this.grid[index][2] + 18);
			this.stats[2] += 25;
			this.activateSprite(25, this.grid[index][1] + 18, this.grid[index][2] + 18, 2, 10);
			this.stats[4 + index] = 503;

			// Level counts down from 5 to 1 as stats[2] + mode passes each
			// GameConstants.ENEMY_STATS[13] threshold. The else-if chain moves at most one level
			// per hit, and each step shortens the hold time and spawn periods.
			if (this.level == 2 && this.stats[2] + mode > GameConstants.ENEMY_STATS[13][0]) {
				this.level = 1;
				this.stats[1] = 8;
				this.stats[15] = 10;
				this.stats[16] = 5;
				this.stats[17] = 20;
				this.stats[18] = 4;
				this.activateSprite(0, 94, 104, 1, 15);
			}
			else if (this.level == 3 && this.stats[2] + mode > GameConstants.ENEMY_STATS[13][1]) {
				this.level = 2;
				this.stats[1] = 15;
				this.stats[15] = 15;
				this.stats[16] = 4;
				this.stats[17] = 50;
				this.stats[18] = 3;
				this.activateSprite(0, 94, 104, 1, 15);
			}
			else if (this.level == 4 && this.stats[2] + mode > GameConstants.ENEMY_STATS[13][2]) {
				this.level = 3;
				this.stats[1] = 20;
				this.stats[15] = 20;
				this.stats[16] = 3;
				this.stats[17] = 80;
				this.stats[18] = 2;
				this.activateSprite(0, 94, 104, 1, 15);
			}
			else if (this.level == 5 && this.stats[2] + mode > GameConstants.ENEMY_STATS[13][3]) {
				this.level = 4;
				this.stats[1] = 25;
				this.stats[15] = 25;
				this.stats[16] = 2;
				this.stats[17] = 100;
				this.stats[18] = 2;
				this.activateSprite(0, 94, 104, 1, 15);
			}

			// The refill per hit falls from 100 at level 5 to 25 at level 1.
			switch (this.level) {
				case 1: {
					this.stats[3] += 25;
					break;
				}
				case 2: {
					this.stats[3] += 40;
					break;
				}
				case 3: {
					this.stats[3] += 60;
					break;
				}
				case 4: {
					this.stats[3] += 80;
					break;
				}
				case 5: {
					this.stats[3] += 100;
					break;
				}
			}

			if (this.stats[3] > 1000) {
				this.stats[3] = 1000;
			}
		}
		else {
			// The cell is marked for 5 frames, and the gauge goes below zero so updateFrame ends
			// the game.
			this.stats[13] = index;
			this.stats[14] = 5;
			this.stats[3] = -1;
		}

	}

	private void handleSelectKey(int keyCode) {
		if (keyCode > 48 && keyCode < 58) {
			// Keys 49–57 become cells 0–8, counted row by row.
			this.hitCell(keyCode - '1');
		}
		else {
			switch (keyCode) {
				case 10:
					this.game.menuSelection = 1;
					GameCanvas.state = -4;
					break;

				default:
					break;
			}
		}

	}

	private void ignore(int keyCode) {
	}

	/**
	 * Prepares the pairs game on a board of stats[8] columns by stats[9] rows, with stats[6] types
	 * in groups of stats[7] and a drain of stats[10] tenths per frame. Nonzero mode starts at
	 * level 3 with three types and a drain of 25.
	 */
	private void startNewLevel() {
		checkGameOver();
		for (int i = 0; i < this.effectCount; ++i) {
			if (this.effects[i].state != 0) {
				this.effects[i].state = 0;
			}
		}

		this.stats[0] = 1;
		this.stats[1] = 0;
		this.stats[2] = 0;
		this.stats[3] = 1000;
		this.stats[4] = 0;
		this.stats[5] = 0;
		this.stats[6] = 2;
		this.stats[7] = 2;
		this.stats[8] = 4;
		this.stats[9] = 4;
		this.stats[10] = 30;
		this.stats[11] = 0;
		this.stats[12] = 0;
		this.stats[13] = 0;

		if (mode == 0) {
			this.level = 1;
		}
		else {
			this.level = 3;
			this.stats[6] = 3;
			this.stats[7] = 2;
			this.stats[10] = 25;
		}

		this.buildGrid(this.stats[8], this.stats[9], this.stats[6]);
	}

	/**
	 * Fills the board with groups of stats[7] equal types, cycling through types 1..typeCount, at
	 * random cells.
	 */
	private void buildGrid(int cols, int rows, int typeCount) {
		short[][] g = new short[rows][cols];

		// ensure total cells divisible by pair group size
		while (cols * rows % this.stats[7] != 0) {
			--this.stats[7];
		}

		short type = 0;
		// A 4 x 4 board with groups of 2 and 3 types gets eight groups typed 1, 2, 3, 1, 2, 3, 1,
		// 2.
		for (int i = 0; i < cols * rows / this.stats[7]; ++i) {
			++type;
			if (type > typeCount) {
				type = 1;
			}

			for (int j = 0; j < this.stats[7]; ++j) {
				int x = GfxUtil.randomBelow(cols);
				int y = GfxUtil.randomBelow(rows);

				// A taken cell is replaced by scanning forward row by row, wrapping at the end.
				// Because the groups exactly fill the board, a free cell turns up before k reaches
				// the cell count.
				if (g[y][x] != 0) {
					int k = 0;
					while (k < cols * rows) {
						if (++x >= cols) {
							x = 0;
							if (++y >= rows) {
								y = 0;
							}
						}

						if (g[y][x] == 0) {
							g[y][x] = type;
							break;
						}
						++k;
					}
				}
				else {
					g[y][x] = type;
				}
			}
		}

		this.grid = g;
	}

	/**
	 * Tens digit 0 is face down, 1–2 turning, 3 face up, 4 matched, and 5–14 turning back; 14
	 * returns the tile to rest.
	 */
	private void processBoard() {
		this.updateEffects();

		int emptyCells   = 0;
		int filledCells  = 0;
		int matchedCells = 0;
		int matchedType  = 0;

		for (int row = 0; row < this.stats[9]; ++row) {
			for (int col = 0; col < this.stats[8]; ++col) {

				switch (this.grid[row][col] / 10) {
					case 0: {
						++emptyCells;
						break;
					}

					// A turning tile advances one step per frame, so 10 is face up two frames
					// later.
					case 1:
					case 2: {
						this.grid[row][col] += 10;
						break;
					}

					case 3: {
						if (matchedType == 0) {
							matchedType = this.grid[row][col] % 10;
						}
						else if (matchedType != this.grid[row][col] % 10) {
							matchedType = -1;
						}

						++matchedCells;
						break;
					}

					case 4: {
						++filledCells;
						break;
					}

					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13: {
						this.grid[row][col] += 10;
						break;
					}

					case 14: {
						this.grid[row][col] -= 140;
						--this.stats[1];
					}
				}
			}
		}

		int cellW  = 40;
		int cellH  = 45;
		// For 4 x 4 this centres the board at x 24 and y 27, below a 25-pixel band.
		int gridX  = (208 - this.stats[8] * cellW) / 2;
		int gridY  = (185 - this.stats[9] * cellH) / 2 + 25;

		// A match needs every face-up tile to share one type and to number exactly stats[7]. Each
		// matched tile is worth 15 points and 75 gauge.
		if (matchedType > 0 && matchedCells == this.stats[7]) {
			for (int row = 0; row < this.stats[9]; ++row) {
				for (int col = 0; col < this.stats[8]; ++col) {
					if (this.grid[row][col] / 10 == 3) {
						this.grid[row][col] += 10;
						this.stats[2] += 15;
						this.stats[3] += 75;
						if (this.stats[3] > 1000) {
							this.stats[3] = 1000;
						}

						this.activateSpriteAt((short)3, 2, gridX + cellW * col + 17, gridY + cellH * row + 20);
						this.activateSprite(15, gridX + cellW * col + 17, gridY + cellH * row + 20, 2, 10);

						--this.stats[1];
					}
				}
			}
		}
		else if (matchedType == -1) {
			for (int row = 0; row < this.stats[9]; ++row) {
				for (int col = 0; col < this.stats[8]; ++col) {
					if (this.grid[row][col] / 10 == 3) {
						// Mixed types jump to 50, then count up to 140 and return face down.
						this.grid[row][col] += 20;
					}
				}
			}
		}

		// When every tile is matched, each restarts at 60, reaches 140 after eight frames and
		// rests on the next, all together.
		if (filledCells >= this.stats[9] * this.stats[8]) {
			this.activateSprite(0, 104, 104, 1, 15);
			this.stats[3] += 200;
			if (this.stats[3] > 1000) {
				this.stats[3] = 1000;
			}

			this.stats[0] = 2;

			for (int row = 0; row < this.stats[9]; ++row) {
				for (int col = 0; col < this.stats[8]; ++col) {
					this.grid[row][col] = (short)(60 + this.grid[row][col] % 10);
				}
			}
		}

		// The level rises only once the cleared board has settled. stats[1] is zeroed because the
		// settling ran it down once per tile.
		if (emptyCells >= this.stats[9] * this.stats[8] && this.stats[0] == 2) {
			++this.level;
			switch (this.level) {

				case 2: {
					this.stats[10] = 20;
					break;
				}

				case 3:
				case 4: {
					this.stats[6]  = 3;
					this.stats[7]  = 2;
					this.stats[10] = 25;
					break;
				}

				case 5:
				case 6: {
					this.stats[6]  = 4;
					this.stats[7]  = 2;
					this.stats[10] = 30;
					break;
				}

				default: {
					this.stats[6]  = 5;
					this.stats[7]  = 2;
					this.stats[10] += 5;
				}
			}

			this.buildGrid(this.stats[8], this.stats[9], this.stats[6]);
			this.stats[0] = 1;
			this.stats[1] = 0;
		}

		if (this.stats[3] < 0) {
			this.lastScore = this.stats[2];
			if (mode == 0) {
				this.game.insertScore(14, this.stats[2]);
			}

			this.phase = 42;
			this.stats[3] = 0;
		}
		else {

			// With stats[10] = 25 the gauge loses 2 per frame, plus 1 more every 6th frame (11 -
			// 5).
			this.stats[3] -= this.stats[10] / 10;
			if (this.stats[10] % 10 != 0 && GameCanvas.frameCounter % (11 - this.stats[10] % 10) == 0) {
				--this.stats[3];
			}
		}

	}
}
