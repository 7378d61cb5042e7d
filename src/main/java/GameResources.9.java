/*
 * Runs a set of numbered game phases (42 to 64) from one object. updateFrame2 runs a phase's entry
 * routine once when state changes and copies state into lastIndex. updateCurrentPhase,
 * drawCurrentPhase, handleCurrentKey and handleCurrentEvent then send each tick, paint, key press
 * and key release to that phase's routines. Phase 62 is a number-bubble round in which resetStage,
 * updateTick, handleKey4 and drawScene share the stats array and the sprites. When the round's
 * gauge empties it switches to phase 42, whose enterGameOver, updateAnimation and
 * drawMenuBackground slide in a results panel, count the score up and show a rank badge.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameResources {
	AppletMain game;
	/**
	 * Requested phase; any code may set it, but it takes effect only when updateFrame2 next runs.
	 */
	protected int state;
	/**
	 * Phase whose routines actually run; it trails state by up to one updateFrame2 call, so a
	 * phase keeps updating and drawing until then.
	 */
	protected int lastIndex;
	protected int level;
	public int combo = 0;
	public int selectedIndex = -1;
	public int level2 = 5;
	public int lives = 0;
	public int pieceX = 0;
	public int comboCount = 0;

	public Image digits;
	public Image hudImg;
	public Image bubbleImage;
	public Image barImage;
	public Image digitImageA;
	public Image digitImageB;
	public Image imgNumber4;
	public Image bombImg;
	public Image bigScoreImg;
	public Image cloudImg;
	public Image gameOverImage;
	public Image tileImage;
	public Image bannerImage;
	public Image buttonImg;
	public Image imgSmallBadge;

	public int stepCount = 0;
	public byte mode = 0;
	public byte lastState = 0;
	/**
	 * Read by phase 42 as the row offset into AppletMain.scoreTable (row currentStage + 15) when
	 * ranking the score.
	 */
	public static int currentStage = 0;
	/**
	 * Nonzero marks the alternate mode: the score is not submitted, and alternate badge images are
	 * loaded.
	 */
	public static int demoMode = 0;

	public Sprite[] sprites;
	public Popup[] effects;
	byte effectCount = 0;
	byte spriteCount = 0;
	short[] shortTable;
	public Image[] images;
	public String[] labels;
	/**
	 * Phase 62 counters: [0] gauge 0..1000, [1] score, [2] spawn countdown, [3] miss-flash frames,
	 * [4] combo shown when above 1, [5] hit-bump frames, [6] burst countdown.
	 */
	public int[] stats;
	/**
	 * Single rectangle {x, y, width, height} framed by drawScene; with level2 = 5 it is 85x85 at
	 * (46, 74).
	 */
	public int[][] barRects;
	public int[][] areaRects;
	public static final byte TABLE_SIZE = 27;
	short[][] shortTables;
	boolean enabled = true;
	boolean paused = false;
	int cursorPos = 0;
	int lastScore = 0;
	int cursor = 0;
	int animTimer = 0;
	int multiplier = 1;
	int letterIdx = 0;
	int fadeLimit = 0;
	byte hitCooldown = 0;
	byte caretPos;
	/**
	 * Sparkle timers for the results badge; columnScores and buffer hold each sparkle's x and y,
	 * five slots each.
	 */
	byte[] buffer2;
	int[] columnScores;
	int[] buffer;
	byte blinkOffset = 0;
	boolean bubbleFlag = false;
	String label = "";
	Image headerImage;
	Image footerImage;
	Image effectImg;

	// Draws the four 12x12 corners of a frame image around the given rectangle;
	// the two colours and the last size argument are not used.
	void drawFrameCorners(Graphics graphics, Image image, int x, int y, int width, int height, int color1,
			int color2, int cornerSize) {
		// The image holds four 12x12 quadrants; each corner's clip shows the matching quadrant,
		// e.g. the top-right clip starts at x + width - 12 and the image at x + width - 24,
		// exposing image columns 12..23. The clip is left set afterwards.
		graphics.setClip(x, y, 12, 12);
		graphics.drawImage(image, x, y, 0);
		graphics.setClip(x + width - 12, y, 12, 12);
		graphics.drawImage(image, x + width - 24, y, 0);
		graphics.setClip(x + width - 12, y + height - 12, 12, 12);
		graphics.drawImage(image, x + width - 24, y + height - 24, 0);
		graphics.setClip(x, y + height - 12, 12, 12);
		graphics.drawImage(image, x, y + height - 24, 0);
	}

	private void resetStage() {
		// Every element of sprites must be non-null here; each is switched off before the player
		// figure is spawned again.
		for (int i = 0; i < this.sprites.length; ++i) {
			this.sprites[i].state = 0;
		}

		this.enableBonus();
		if (demoMode == 0) {
			this.level2 = 5;
		} else {
			this.level2 = 5;
			demoMode = 1;
		}

		// Centres a square of side 35 + level2 * 10 on (88, 116); with level2 = 5, side 85 and 85
		// / 2 = 42 give (46, 74).
		this.barRects = new int[][]{{88 - (35 + this.level2 * 10) / 2, 116 - (35 + this.level2 * 10) / 2,
				35 + this.level2 * 10, 35 + this.level2 * 10}};
		// A full gauge of 1000 drains 3 per tick in updateTick, so with no hits or penalties the
		// round lasts 334 ticks.
		this.stats[0] = 1000;
		this.stats[1] = 0;
		// Starting at 5 rather than 4 puts the first spawn wave one tick after the start, when the
		// countdown reaches 4.
		this.stats[2] = 5;
		this.stats[3] = 0;
		this.stats[4] = 0;
		this.stats[5] = 0;
		// Slot 0 at (88, 208) becomes the player figure: updateTick and drawScene loop from index
		// 1, and sprites[0].chainFlag drives its patrol.
		this.spawnBubble(0, 0, 2, 2, 88, 208, 0, 8, 0, 0, 0);
		this.sprites[0].setAnim(2);
	}

	private void updateTick() {
		// Number for normal bubbles this tick, from 1 to 6 when randomInt(n) yields 0..n-1;
		// bubbles 7 and 8 are rarer specials.
		int bubbleNumber = Misc.randomInt(6) + 1;
		if (this.stats[6] > 0) {
			--this.stats[6];
			if (this.stats[6] > 30 && this.stats[6] % 2 == 0) {
				// While the burst timer is above 30, every even tick spawns number-1 bubbles; from
				// 30 down it only counts out.
				short bubbleType = (short) (14 + Misc.randomInt(4) * 2);

				for (int i = 0; i < 5; ++i) {
					// x is -30 or 206, just off the left or right of the 176-wide screen, and y
					// falls between -30 and 237.
					int index = this.spawnBubble(-1, bubbleType, 2, 2, Misc.randomInt(2) * 236 - 30,
							Misc.randomInt(268) - 30, 3, 2, 0, 30, 1);
					// Up to five tries: a bubble for which findNeighbor finds another is switched
					// off and the loop tries again, the first one without a neighbour is kept, and
					// a failed spawn (index -1) stops the loop.
					if (index <= -1 || this.findNeighbor(index, this.sprites, null) <= -1) {
						break;
					}

					this.sprites[index].state = 0;
				}
			}
		} else {
			if (AppletMain.tickCounter % 43 == 0) {
				// Every 43 ticks the countdown restarts at 4 + (5 - level2) * 4, which is 4 at
				// level2 = 5, so a wave spawns at 4 and the next three ticks only count down.
				this.stats[2] = 4 + (5 - this.level2) * 4;
			}

			if (this.stats[2] > 0) {
				if (this.stats[2] % 4 == 0) {
					short bubbleType = (short) (14 + Misc.randomInt(4) * 2);

					for (int i = 0; i < 5; ++i) {
						int index;
						// About a 3% chance per try of a special bubble numbered 7 or 8, which
						// drawScene overlays with images[7].
						if (Misc.randomInt(100) < 3) {
							index = this.spawnBubble(-1, bubbleType, 2, 2, Misc.randomInt(2) * 236 - 30,
									Misc.randomInt(268) - 30, 3, 2, 0, 30, 7 + Misc.randomInt(2));
						} else {
							index = this.spawnBubble(-1, bubbleType, 2, 2, Misc.randomInt(2) * 236 - 30,
									Misc.randomInt(268) - 30, 3, 2, 0, 30, bubbleNumber);
						}

						if (index <= -1 || this.findNeighbor(index, this.sprites, null) <= -1) {
							break;
						}

						this.sprites[index].state = 0;
					}
				}

				--this.stats[2];
			}
		}

		this.updateAll();
		if (this.moveSprites(true) > 0) {
			// Each tick in which moveSprites reports a positive count costs 100 + (5 - level2) *
			// 25 gauge points, 100 at level2 = 5, and clears the combo.
			this.stats[0] -= 100 + (5 - this.level2) * 25;
			this.stats[4] = 0;
		}

		for (int i = 1; i < this.spriteCount; ++i) {
			// Bubbles within 80 px of x = 88 raise chainFlag by one per tick, up to 4 + (12 -
			// level2), which is 11 at level2 = 5.
			if (this.sprites[i].state != 0 && Math.abs(this.sprites[i].offsetX - 88) < 80
					&& this.sprites[i].chainFlag < 4 + (12 - this.level2)) {
				++this.sprites[i].chainFlag;
			}
		}

		// A miss or a penalty can push the gauge below zero; any value of 0 or less ends the round
		// here, and the score goes to table 3 except in demo mode.
		if (this.stats[0] <= 0) {
			this.lastScore = this.stats[1];
			if (demoMode == 0) {
				this.game.addScore(3, this.stats[1]);
			}

			// Only requests the results phase; enterGameOver runs on the next updateFrame2 call.
			this.state = 42;
		} else {
			this.stats[0] -= 3;
		}

		// The figure patrols: at chainFlag 1 it walks right 4 px per tick until x passes 160, then
		// waits 20 ticks as chainFlag rises from -21 to -1, walks left until x drops below 26, and
		// waits again as 21 falls to 1. It moves only while its animation is idle (2) or walking
		// (6 or 7), so the hit and miss animations from handleKey4 pause it.
		if (this.sprites[0].chainFlag == 1) {
			if (this.sprites[0].animId == 2 || this.sprites[0].animId == 6) {
				this.sprites[0].offsetX += 4;
				if (this.sprites[0].animId != 6) {
					this.sprites[0].setAnim(6);
				}

				if (this.sprites[0].offsetX > 160) {
					this.sprites[0].chainFlag = -21;
					this.sprites[0].setAnim(2);
				}
			}
		} else if (this.sprites[0].chainFlag == -1) {
			if (this.sprites[0].animId == 2 || this.sprites[0].animId == 7) {
				this.sprites[0].offsetX -= 4;
				if (this.sprites[0].animId != 7) {
					this.sprites[0].setAnim(7);
				}

				if (this.sprites[0].offsetX < 26) {
					this.sprites[0].chainFlag = 21;
					this.sprites[0].setAnim(2);
				}
			}
		} else if (this.sprites[0].chainFlag > 1) {
			--this.sprites[0].chainFlag;
		} else if (this.sprites[0].chainFlag < -1) {
			++this.sprites[0].chainFlag;
		}

	}

	private void drawScene(Graphics graphics) {
		// tickCounter % 4 / 2 swaps the two background frames every two ticks; anchor 36 is
		// BOTTOM|LEFT, so the image ends at y = 208.
		if (AppletMain.tickCounter % 4 / 2 == 0) {
			graphics.drawImage(this.images[0], 0, 208, 36);
		} else {
			graphics.drawImage(this.images[1], 0, 208, 36);
		}

		// Records the full 176x208 area in DrawUtil.typeKeys, which intersectClip reads when the
		// results badge is drawn.
		DrawUtil.setTypeKeys(0, 0, 176, 208);
		if (this.stats[4] > 1) {
			// Centres the label (59 px) plus 12 px per combo digit, e.g. a combo of 12 gives (176
			// - 83) / 2 = 46.
			int x = (176 - (59 + ("" + this.stats[4]).length() * 12)) / 2;
			if (this.stats[5] > 0) {
				DrawUtil.clipToViewport(graphics, x, 30, 59, 18);
				// The clip shows 18 rows of images[4]: drawn at y = 12 it shows the lower frame,
				// at y = 30 the upper one. For four frames after a hit the lower frame and digits
				// shifted by 2 px are held; otherwise the frames alternate each tick.
				graphics.drawImage(this.images[4], x, 12, 0);
				this.drawDigits(graphics, this.images[3],
						x + 59 + ("" + this.stats[4]).length() * 12 + 2, 32, this.stats[4], 12, 15, true);
				// stats[5] and stats[3] count down per painted frame, not per update tick.
				--this.stats[5];
			} else {
				DrawUtil.clipToViewport(graphics, x, 30, 59, 18);
				if (AppletMain.tickCounter % 2 == 0) {
					graphics.drawImage(this.images[4], x, 30, 0);
				} else {
					graphics.drawImage(this.images[4], x, 12, 0);
				}

				this.drawDigits(graphics, this.images[3],
						x + 59 + ("" + this.stats[4]).length() * 12, 30, this.stats[4], 12, 15, true);
			}
		}

		// The two colour values and the last size argument do not affect drawFrameCorners.
		this.drawFrameCorners(graphics, this.images[5], this.barRects[0][0], this.barRects[0][1],
				this.barRects[0][2], this.barRects[0][3], 16710144, 16646398, 12);

		for (int i = 1; i < this.spriteCount; ++i) {
			if (this.sprites[i].state != 0) {
				this.sprites[i].paint(graphics, 0, 0);
				if (this.sprites[i].pendingFrame == 7) {
					DrawUtil.clipToViewport(graphics, this.sprites[i].offsetX - 10, this.sprites[i].offsetY + 4, 24,
							20);
					graphics.drawImage(this.images[7], this.sprites[i].offsetX - 10,
							this.sprites[i].offsetY + 4, 0);
				} else if (this.sprites[i].pendingFrame == 8) {
					DrawUtil.clipToViewport(graphics, this.sprites[i].offsetX - 10, this.sprites[i].offsetY + 4, 24,
							20);
					// Bubble 8 shows the part of images[7] that starts 96 px in, while bubble 7
					// shows its start; both use a 24x20 window just below the bubble.
					graphics.drawImage(this.images[7], this.sprites[i].offsetX - 10 - 96,
							this.sprites[i].offsetY + 4, 0);
				}

				// Every live bubble shows its number (pendingFrame) with 8x11 digits above its
				// position.
				this.drawDigits(graphics, this.digitImageA, this.sprites[i].offsetX + 4,
						this.sprites[i].offsetY - 7, this.sprites[i].pendingFrame, 8, 11, true);
			}
		}

		for (int i = 0; i < this.effectCount; ++i) {
			if (this.effects[i].state != 0) {
				this.effects[i].render(graphics, 0, 0);
			}
		}

		if (AppletMain.tickCounter % 2 == 0) {
			// The gauge gets stats[0] / 10, from 0 to 100, and a flag that alternates every tick.
			this.drawGauge(graphics, 0, 0, 176, this.stats[0] / 10, this.stats[1], true);
		} else {
			this.drawGauge(graphics, 0, 0, 176, this.stats[0] / 10, this.stats[1], false);
		}

		if (this.stats[3] > 0) {
			--this.stats[3];
			// The clip is widened to the whole screen first, because the drawing above leaves it
			// narrowed.
			graphics.setClip(0, 0, 176, 208);
			graphics.drawImage(this.images[2], 80, 112, 0);
		}

		// The icon is drawn only while AppletMain.gameState is -5 during this phase.
		if (AppletMain.gameState == -5 && this.state == 62) {
			Misc.drawIcon(graphics, this.game.icon1Image, 3);
		}

	}

	private void handleKey4(int key) {
		// Codes 2 to 6 and 8 are ignored, and 10 leaves for the menu with menuCursor 1 and
		// gameState -4.
		switch (key) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
				break;
			case 10:
				this.game.menuCursor = 1;
				AppletMain.gameState = -4;
				break;
			default:
				// key - 48 turns a character key code into its digit, e.g. '3' (51) gives 3,
				// matching the numbers drawn on the bubbles.
				if (this.checkHit(key - 48)) {
					// A hit adds 60 + level2 * 20 gauge points, 160 at level2 = 5, capped at 1000.
					this.stats[0] += 60 + this.level2 * 20;
					this.stats[5] = 4;
					if (this.stats[0] > 1000) {
						this.stats[0] = 1000;
					}

					this.sprites[0].setAnim(8);
				} else {
					// A miss clears the combo, flashes images[2] for three frames and costs 50
					// gauge points, which can end the round on the next tick.
					this.stats[4] = 0;
					this.stats[3] = 3;
					this.stats[0] -= 50;
					this.sprites[0].setAnim(9);
				}
		}

	}

	/**
	 * These handlers have empty bodies, so phases 63 and 64 and key releases in phase 62 do
	 * nothing.
	 */
	private void noopInt(int key) {
	}

	private void noop() {
	}

	private void pauseEffects() {
	}

	private void drawOverlay(Graphics graphics) {
	}

	private void onSlot(int key) {
	}

	private void onSlotAlt(int key) {
	}

	private void onIdle() {
	}

	private void onTickEnd() {
	}

	private void drawEmpty(Graphics graphics) {
	}

	private void onKeyCode(int key) {
	}

	private void onAlt(int key) {
	}

	public void updateFrame2() {
		// Entry routines run once per change of state; 43, 44 and other numbers without a case run
		// nothing but still become lastIndex, so no phase routine runs for them.
		if (this.state != this.lastIndex) {
			switch (this.state) {
				case 42:
					this.enterGameOver();
					break;

				case 45:
					this.onEnter();
					break;

				case 46:
					this.releaseStage();
					this.enterStage();
					break;

				case 47:
					this.resetLevel();
					break;

				case 48:
					this.initGame2();
					break;

				case 49:
					this.resetGame2();
					break;

				case 50:
					this.initLevel();
					break;

				case 51:
					this.initLevel2();
					break;

				case 52:
					this.initGame();
					break;

				case 53:
					this.reset();
					break;

				case 54:
					this.startLevel();
					break;

				case 55:
					this.startLevelOne();
					break;

				case 56:
					this.startFallingLevel();
					break;

				case 57:
					// An exception while starting phase 57 is printed and ignored; lastIndex is
					// still set, so that phase's update and draw routines run anyway.
					try {
						this.startGridLevel();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;

				case 58:
					this.startGame();
					break;

				case 59:
					this.resetRound();
					break;

				case 60:
					this.resetGame();
					break;

				case 61:
					this.startLevel2();
					break;

				case 62:
					this.resetStage();
					break;

				case 63:
					this.noop();
					break;

				case 64:
					this.onIdle();
					break;

				default:
					break;
			}

			this.lastIndex = this.state;
		}

	}

	public void updateCurrentPhase() {
		// Keyed on lastIndex rather than state, so a state just set by an update keeps the old
		// phase running until updateFrame2 switches it.
		switch (this.lastIndex) {
			case 42:
				this.updateAnimation();
				break;

			case 45:
				this.exitToMenu();
				break;

			case 46:
				this.resetPlayfield();
				break;

			case 47:
				this.updateFrame3();
				break;

			case 48:
				this.updateFrame();
				break;

			case 49:
				this.updateGame2();
				break;

			case 50:
				this.updateLogic();
				break;

			case 51:
				this.updateGame3();
				break;

			case 52:
				this.updateSprites();
				break;

			case 53:
				this.update();
				break;

			case 54:
				this.tick();
				break;

			case 55:
				this.updateRoad();
				break;

			case 56:
				this.updateFallers();
				break;

			case 57:
				this.update2();
				break;

			case 58:
				this.advanceState();
				break;

			case 59:
				this.updatePhase();
				break;

			case 60:
				this.updateGame();
				break;

			case 61:
				this.updateBoard();
				break;

			case 62:
				this.updateTick();
				break;

			case 63:
				this.pauseEffects();
				break;

			case 64:
				this.onTickEnd();
				break;

			default:
				break;
		}

	}

	public void drawCurrentPhase(Graphics graphics) {
		switch (this.lastIndex) {
			case 42:
				this.drawSlideIn(graphics);
				break;

			case 45:
				this.drawQuitScreen(graphics);
				break;

			case 46:
				this.paint(graphics);
				break;

			case 47:
				this.renderScene(graphics);
				break;

			case 48:
				this.paintScene3(graphics);
				break;

			case 49:
				this.paintBattle(graphics);
				break;

			case 50:
				this.renderWorld(graphics);
				break;

			case 51:
				this.renderGame(graphics);
				break;

			case 52:
				this.paintScene2(graphics);
				break;

			case 53:
				this.paintPlay(graphics);
				break;

			case 54:
				this.paintBoard(graphics);
				break;

			case 55:
				this.paintRoad(graphics);
				break;

			case 56:
				this.paintFallers(graphics);
				break;

			case 57:
				this.paintScene(graphics);
				break;

			case 58:
				this.paintHud(graphics);
				break;

			case 59:
				this.drawPanel(graphics);
				break;

			case 60:
				this.drawPlaying(graphics);
				break;

			case 61:
				this.drawGrid(graphics);
				break;

			case 62:
				this.drawScene(graphics);
				break;

			case 63:
				this.drawOverlay(graphics);
				break;

			case 64:
				this.drawEmpty(graphics);
				break;

			default:
				break;
		}

	}

	public void handleCurrentKey(int key) {
		switch (this.lastIndex) {
			case 42:
				this.handleKey2(key);
				break;

			case 45:
				this.handleQuitKey(key);
				break;

			case 46:
				this.finishStage(key);
				break;

			case 47:
				this.handleKeyPress4(key);
				break;

			case 48:
				this.handleKeyPress2(key);
				break;

			case 49:
				this.handleAction(key);
				break;

			case 50:
				this.handleKeyPress(key);
				break;

			case 51:
				this.startMoving(key);
				break;

			case 52:
				this.handleKeyPressed(key);
				break;

			case 53:
				this.onKeyPressed(key);
				break;

			case 54:
				this.handleKeyPress5(key);
				break;

			case 55:
				this.handleAction2(key);
				break;

			case 56:
				this.handleDigitKey(key);
				break;

			case 57:
				this.handleKey(key);
				break;

			case 58:
				this.handleAction3(key);
				break;

			case 59:
				this.handleKey3(key);
				break;

			case 60:
				this.moveCursor(key);
				break;

			case 61:
				this.handleKeyPress3(key);
				break;

			case 62:
				this.handleKey4(key);
				break;

			case 63:
				this.onSlot(key);
				break;

			case 64:
				this.onKeyCode(key);
				break;

			default:
				break;
		}

	}

	public void handleCurrentEvent(int key) {
		// Phase 46 has no release handler, so releases in that phase are ignored.
		switch (this.lastIndex) {
			case 42:
				this.onGameOverKeyRelease(key);
				break;

			case 45:
				this.onSelect(key);
				break;

			case 47:
				this.handleKeyRelease2(key);
				break;

			case 48:
				this.handleKeyRelease(key);
				break;

			case 49:
				this.onSoftKey(key);
				break;

			case 50:
				this.handleKeyRelease3(key);
				break;

			case 51:
				this.stopMoving(key);
				break;

			case 52:
				this.onKeyEvent(key);
				break;

			case 53:
				this.onKeyReleased(key);
				break;

			case 54:
				this.onKeyUp(key);
				break;

			case 55:
				this.onKeyDown(key);
				break;

			case 56:
				this.resetSelection(key);
				break;

			case 57:
				this.onKeyRelease(key);
				break;

			case 58:
				this.onKeyRepeat(key);
				break;

			case 59:
				this.onKeyHeld(key);
				break;

			case 60:
				this.onKeyIdle(key);
				break;

			case 61:
				this.onKeyCancel(key);
				break;

			case 62:
				this.noopInt(key);
				break;

			case 63:
				this.onSlotAlt(key);
				break;

			case 64:
				this.onAlt(key);
				break;

			default:
				break;
		}

	}

	private void enterGameOver() {
		// The sparkle loop in drawMenuBackground uses getRank(...) + 3 slots, so these five-entry
		// arrays cover ranks up to 2.
		this.buffer2 = new byte[5];
		this.columnScores = new int[5];
		this.buffer = new int[5];
		this.paused = false;
		if (this.game.soundOn) {
			this.game.soundOn = false;
			AppletMain.soundPlayer.stop2();
			AppletMain.soundPlayer.stopAndRewind();
		}

		// The block above always leaves soundOn false, so this restarts sound 2 from the beginning
		// whenever savedCredit is positive.
		if (this.game.savedCredit > 0 && !this.game.soundOn) {
			this.game.soundOn = true;
			AppletMain.soundPlayer.selectSound(2);
			AppletMain.soundPlayer.seekTo(0L);
			AppletMain.soundPlayer.play(200);
		}

		this.fadeLimit = 50;
		// cursorPos starts at -80 and grows in updateAnimation; cursor is the score shown so far
		// and is counted up from lastScore.
		this.cursorPos = -80;
		this.cursor = 0;
		this.multiplier = Misc.randomInt(3) + 1;
		this.animTimer = 0;
		this.gameOverImage = AppletMain.imageLoader
				.loadImage(Config.stageNames[AppletMain.currentLevel] + "_gameover");
		if (demoMode == 0) {
			this.bigScoreImg = AppletMain.imageLoader.loadImage("defen_bigxing");
			this.imgSmallBadge = AppletMain.imageLoader.loadImage("defen_smallxing");
		} else {
			this.bigScoreImg = AppletMain.imageLoader.loadImage("defen_bigxing2");
			this.imgSmallBadge = AppletMain.imageLoader.loadImage("defen_smallxing2");
		}

		this.headerImage = AppletMain.imageLoader.loadImage("menubg9");
		this.footerImage = AppletMain.imageLoader.loadImage("menubg8");
		this.effectImg = AppletMain.imageLoader.loadImage("texiao10");
		// Splits playerName into all but its last character and the last letter, e.g. "ABC" gives
		// label "AB", caretPos 3 and letterIdx 2 ('C' - 'A'). An empty name leaves letterIdx
		// unchanged.
		this.label = AppletMain.playerName.length() > 1
				? AppletMain.playerName.substring(0, AppletMain.playerName.length() - 1) : "";
		this.caretPos = (byte) (1 + this.label.length());
		if (AppletMain.playerName.length() > 0) {
			this.letterIdx = AppletMain.playerName.charAt(AppletMain.playerName.length() - 1) - 65;
		}

	}

	private void updateAnimation() {
		// The timer counts from 0 to 30, then the next tick jumps it to 44.
		if (this.animTimer < 30) {
			++this.animTimer;
		} else if (this.animTimer > 39 && this.animTimer < 180) {
			++this.animTimer;
			this.cursorPos += 8;
			if (this.animTimer > 54) {
				if (demoMode != 0) {
					this.getRank(currentStage, this.cursor);
				}

				// count the final score up into the displayed value
				if (this.lastScore > 1000) {
					this.cursor += 231;
					this.lastScore -= 231;
				} else if (this.lastScore >= 31) {
					this.cursor += 31;
					this.lastScore -= 31;
				} else {
					this.cursor += this.lastScore;
					this.lastScore = 0;
				}
			}
		} else if (this.animTimer == 200 || this.animTimer == 300 || this.animTimer == 400) {
			this.cursorPos += 8;
		} else if (this.animTimer < 38) {
			this.animTimer = 44;
		} else if (this.animTimer > 190) {
			this.cursorPos += 8;
			++this.animTimer;
		} else if (this.animTimer > 179) {
			this.cursorPos += 8;
		}

		if (this.hitCooldown > 0) {
			--this.hitCooldown;
		}

		// Keeps the growing offset from running on forever: past 20000 it drops back to 688.
		if (this.cursorPos > 20000) {
			this.cursorPos = 688;
		}

		// Swings blinkOffset between -3 and 3, one step per tick, for a full cycle of 12 ticks.
		if (this.bubbleFlag) {
			++this.blinkOffset;
			if (this.blinkOffset > 2) {
				this.bubbleFlag = false;
			}
		} else {
			--this.blinkOffset;
			if (this.blinkOffset < -2) {
				this.bubbleFlag = true;
			}
		}

	}

	private void drawMenuBackground(Graphics graphics, int offsetX, int phase) {
		int top = 44;
		graphics.setColor(10476030);
		// Every shape is drawn at -offsetX, so the whole panel slides sideways as one. Its bands
		// sit at y 39-44 and 164-169 around a 120-px body starting at y 44.
		graphics.fillRect(-offsetX, 0, 176, 208);
		graphics.drawImage(this.headerImage, -offsetX, 0, 20);
		graphics.drawImage(this.footerImage, -offsetX, 173, 20);
		graphics.setColor(16777215);
		graphics.fillRect(-offsetX, top - 5, 176, 5);
		graphics.fillRect(-offsetX, top + 120, 176, 5);
		graphics.setColor(1554941);
		graphics.fillRect(-offsetX, top, 176, 120);
		graphics.setColor(16777215);
		graphics.fillRoundRect(48 - offsetX, top - 15, 80, 24, 20, 20);
		graphics.setColor(14085366);
		graphics.fillRoundRect(50 - offsetX, top - 13, 76, 20, 20, 20);
		graphics.setColor(16773686);
		graphics.fillRect(-offsetX, top + 30, 176, 70);
		graphics.setClip(-offsetX, top + 30, 176, 70);
		this.game.drawPie(graphics, -30 - offsetX, top, 236, 130, 16758326, 20, 8, phase * 17);
		graphics.fillArc(70 - offsetX, top + 47, 36, 36, 0, 360);
		graphics.setColor(16773686);
		graphics.fillArc(73 - offsetX, top + 50, 30, 30, 0, 360);
		graphics.setColor(16777215);
		graphics.fillArc(76 - offsetX, top + 53, 24, 24, 0, 360);
		int[] columns = new int[]{6, 67, 128};

		for (int i = 0; i < 3; ++i) {
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(16758326);
			graphics.fillArc(columns[i] - offsetX, top + 103, 42, 42, 0, 360);
			graphics.setColor(16773686);
			graphics.fillArc(columns[i] + 3 - offsetX, top + 106, 36, 36, 0, 360);
			// A 16x16 window over imgSmallBadge shifted 16 * (2 - i), so the left column shows the
			// third 16-px frame and the right column the first.
			graphics.setClip(columns[i] - offsetX + 13, top + 105, 16, 16);
			graphics.drawImage(this.imgSmallBadge, columns[i] - offsetX + 13 - 16 * (2 - i), top + 105, 0);
			// The threshold is centred under its 42-px circle by adding half its width (4 px per
			// 8-px digit) to the centre at columns[i] + 21.
			int textWidth = ("" + AppletMain.scoreTable[currentStage + 15][i]).length() * 4;
			this.drawDigits(graphics, this.digitImageA, columns[i] - offsetX + 21 + textWidth, top + 124,
					AppletMain.scoreTable[currentStage + 15][i], 8, 11, false);
		}

		// Centres the counted score on x = 88 using half of each 12-px digit.
		int scoreX = 88 + ("" + this.cursor).length() * 6 - offsetX;
		this.drawDigits(graphics, this.imgNumber4, scoreX, top - 10, this.cursor, 12, 15, false);
		int[] badge = new int[]{79, top + 52};
		// The badge window is 18x25 at (79, 96), cut down to the area stored in DrawUtil.typeKeys.
		DrawUtil.intersectClip(graphics, badge[0] - offsetX, badge[1], 18, 25, DrawUtil.typeKeys[0],
				DrawUtil.typeKeys[1], DrawUtil.typeKeys[2], DrawUtil.typeKeys[3]);
		if (this.hitCooldown <= 0) {
			if (this.getRank(currentStage, this.cursor) == -1) {
				// Rank -1 shows the frame 216 px in, twelve 18-px frames along.
				graphics.drawImage(this.bigScoreImg, badge[0] - 216 - offsetX, badge[1], 0);
			} else {
				graphics.drawImage(this.bigScoreImg,
						badge[0] - (this.getRank(currentStage, this.cursor) * 4 + AppletMain.tickCounter % 8 / 2) * 18,
						badge[1], 0);

				// sparkles around the rank badge
				for (int i = 0; i < this.getRank(currentStage, this.cursor) + 3; ++i) {
					// A free slot (timer below 1) starts with a 30% chance at a random point near
					// the badge. Timers 10, 9 and 8 draw a 16x16 flash (9 uses the frame 16 px to
					// the right), then 7 to 1 count down unseen before the slot is free again.
					if (this.buffer2[i] < 1) {
						if (Misc.randomInt(100) < 30) {
							this.buffer2[i] = 10;
							this.columnScores[i] = badge[0] - 5 + Misc.randomInt(20);
							this.buffer[i] = badge[1] - 5 + Misc.randomInt(25);
						}
					} else if (this.buffer2[i] == 9) {
						DrawUtil.clipToViewport(graphics, this.columnScores[i], this.buffer[i], 16, 16);
						graphics.drawImage(this.effectImg, this.columnScores[i] - 16, this.buffer[i], 0);
						--this.buffer2[i];
					} else if (this.buffer2[i] == 10 || this.buffer2[i] == 8) {
						DrawUtil.clipToViewport(graphics, this.columnScores[i], this.buffer[i], 16, 16);
						graphics.drawImage(this.effectImg, this.columnScores[i], this.buffer[i], 0);
						--this.buffer2[i];
					} else {
						--this.buffer2[i];
					}
				}

				if (this.getRank(currentStage, this.cursor) == 2) {
					graphics.setClip(0, 0, 176, 208);

					for (int i = 0; i < this.game.particles.length; ++i) {
						// A particle group for which updateParticles returns true is dropped,
						// freeing its slot.
						if (this.game.particles[i] != null && this.game.updateParticles(this.game.particles[i])) {
							this.game.particles[i] = (int[][]) null;
						}
					}

					// On every seventh tick, with a 60% chance, a new group starts at a random x
					// above the top edge (y = -50).
					if (AppletMain.tickCounter % 7 == 0 && Misc.randomInt(100) < 60) {
						this.game.spawnParticles(-1, 20, Misc.randomInt(176), -50, 18, 18, 60);
					}

					for (int i = 0; i < this.game.particles.length; ++i) {
						int[] colors = new int[]{16721046, 681673, 1684480};
						if (this.game.particles[i] != null) {
							this.game.drawParticles(graphics, this.game.particles[i],
									colors[Misc.randomInt(3)], -1, 5, false);
						}
					}
				}
			}
		}

	}

}
