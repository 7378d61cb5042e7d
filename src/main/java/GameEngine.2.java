/*
 * Runs the frame logic for several play modes over one shared pool of Charac sprites and a
 * Particle pool, and a coin-catching board whose whole state lives in the int array stats. Slot
 * rmode values mark the state of each sprite: 0 is free, 1 is retiring (paired with setKind(1)),
 * and above 1 is live and can collide. The board is driven by resetBoard2 or updateFrame2 each
 * frame, paintBoard2 for drawing, and handleKeyAction and handleKeyRelease for input. In stats,
 * [0] and [1] are the column and row pitch, [2] the column count, [3] the selected column, [4] the
 * indicator top, [5..11] the seven-slot queue, [13] the score and [18] the remaining time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

    /**
     * Supplies sound state, score insertion, the menu value and the badge icon used by the board.
     */
    Game game;
    protected int screen;
    protected int phase;
    public int level = 5;

    public int hudOffset = 0;
    public int playerX = 0;

    public Image barIcon;
    public Image playerImage;
    public Image bgImage;
    public Image barFrame;
    public Image sysIcons;
    public Image iconImage;

    public int playerWeapon = 0;

    /**
     * World state - sprites on the level.
     */
    public byte particleArrayPosition = 0;
    /**
     * Selects which branch of handleCollisions applies; modes without a case ignore hits.
     */
    public static int gameMode = 0;
    /**
     * Zero means a finished board records its score through insertScore; a nonzero value starts a
     * board at level 3 and is added to the score when thresholds are compared.
     */
    public static int bonusScore = 0;
    /**
     * On the board, slots 0..23 hold falling coins, and the queue is drawn through enemySprites[20
     * + coin type], so coin type 4 uses slot 24.
     */
    public Charac[] enemySprites;
    public Particle[] particles;
    /**
     * Upper bound for the particle update and draw loops, independent of particles.length.
     */
    byte particleCount = 0;
    /**
     * Upper bound for the sprite loops in handleCollisions, updateSprites and moveSprites.
     */
    byte enemyCount = 0;
    public Image[] imgCoins;
    public String[] bdata;
    public int[] stats;
    public int[][] fields;
    /** Top edge of the board. */
    public static final byte BOARD_TOP = 30;

    boolean observed = false;
    /**
     * Board score copied here when a board ends by a full queue or by time.
     */
    int lastScore = 0;
    int tier2 = 0;
    int ngp = 1;
    String statusText = "";

    /**
     * Handles a collision between chars and misiles on the level.
     */
    public void handleCollisions(int cIndex) {

        // Tests sprite cIndex against every other live sprite; cIndex itself need not be live.
        for (int i = 0; i < enemyCount; i++) {
            if (i != cIndex && enemySprites[i].rmode > 1) {

                // skip pairs that are far apart before
                // computing a collision
                if (((Math.abs(enemySprites[i].rx - enemySprites[cIndex].rx) < 64)) &&
                        ((Math.abs(enemySprites[i].ry - enemySprites[cIndex].ry) < 64))) {

                    // Any positive result from collides counts as a hit, on bounds taken with
                    // argument 50 from both sprites.
                    int dr = GfxUtil.collides(enemySprites[i].getBounds(50),
                            enemySprites[cIndex].getBounds(50));
                    if (dr > 0) {
                        // After a hit, the mode decides the effect, and slot 0 is treated as the
                        // player in every branch.
                        switch (gameMode) {
                            case 2:
                                // In mode 2, rs above 0 marks a harmful sprite: it hurts the
                                // player only while stats[4] is below 1, and otherwise it just
                                // splashes.
                                if (enemySprites[i].rs > 0) {
                                    if (stats[4] < 1) {
                                        hurtPlayer();
                                    } else {
                                        splashInit((short) (enemySprites[i].ctype + 2), 2, enemySprites[i].rx, enemySprites[i].ry - 8);
                                    }
                                } else {
                                    splashInit((short) (3), 2, enemySprites[i].rx, enemySprites[i].ry);
                                    if (enemySprites[i].ctype == 57) {
                                        // Pickups switch slot 0 from kind 2 to kind 8, only when
                                        // it is currently kind 2.
                                        if (enemySprites[0].kind == 2) {
                                            enemySprites[0].setKind(8);
                                        }
                                        stats[3] = 1000;
                                        splashInit((short) (60), 2, enemySprites[i].rx, enemySprites[i].ry - 10);
                                    } else if (enemySprites[i].ctype == 58) {
                                        if (enemySprites[0].kind == 2) {
                                            enemySprites[0].setKind(8);
                                        }
                                        stats[4] = 130;
                                    } else if (enemySprites[i].ctype == 59) {
                                        if (enemySprites[0].kind == 2) {
                                            enemySprites[0].setKind(8);
                                        }
                                        // Pickup 59 is worth more on lower levels, e.g. level 5
                                        // gives 100 and level 1 gives 500.
                                        stats[2] += (6 - level) * 100;
                                        showScore((6 - level) * 100, enemySprites[0].rx, enemySprites[0].ry - 40, 2, 9);
                                    } else {
                                        collectItem();
                                    }
                                }
                                // Harmful or not, the hit sprite is retired, so it cannot hit
                                // again next frame.
                                enemySprites[i].rmode = 1;
                                enemySprites[i].setKind(1);
                                break;
                            case 5:
                                // In mode 5, rs above 2 advances the level only when stats[4] and
                                // stats[5] are both below 1, and that sprite stays live.
                                if (enemySprites[i].rs > 2) {
                                    if (stats[4] < 1 && stats[5] < 1) {
                                        advanceLevel();
                                    }
                                    break;
                                }
                                splashInit((short) (3), 2, enemySprites[i].rx + 10, enemySprites[i].ry);
                                if (enemySprites[i].rs == 1) {
                                    stats[3] = 1000;
                                    splashInit((short) (60), 2, enemySprites[i].rx, enemySprites[i].ry - 8);
                                } else if (enemySprites[i].rs == 2) {
                                    stats[5] = 100;
                                }
                                collectBonus();
                                enemySprites[i].rmode = 1;
                                enemySprites[i].setKind(1);
                                break;
                            case 7:
                                // In mode 7, a harmful hit costs 350 from stats[12] and sets
                                // stats[4] to 20, and it does nothing while stats[10] or stats[4]
                                // is positive.
                                if (enemySprites[i].rs > 0) {
                                    // hit while not protected
                                    if (stats[10] < 1 && stats[4] < 1) {
                                        stats[12] -= 350;
                                        stats[4] = 20;
                                        enemySprites[0].setKind(12);
                                    }
                                    break;
                                }
                                // A harmless sprite in mode 7 is picked up: stats[10] becomes 100
                                // and stats[11] drops by one.
                                enemySprites[i].rmode = 1;
                                enemySprites[i].setKind(1);
                                splashInit((short) (3), 2, enemySprites[i].rx + 10, enemySprites[i].ry);
                                stats[10] = 100;
                                stats[11]--;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the index of a char colliding with the given one, optionally
     * only one whose type is in the given list; -1 if there is none.
     */
    public int findCollision(int cIndex, Charac[] chars, int[] types) {
        // Scans chars.length rather than enemyCount, so every slot of chars must be non-null.
        for (int i = 0; i < chars.length; i++) {
            if (i != cIndex && (chars[i].rmode > 1)) {

                // skip pairs that are far apart before
                // computing a collision
                if (((Math.abs(chars[i].rx - chars[cIndex].rx) < 80)) &&
                        ((Math.abs(chars[i].ry - chars[cIndex].ry) < 80))) {

                    int dr = GfxUtil.collides(chars[i].getBounds(50), chars[cIndex].getBounds(50));
                    if (dr > 0) {
                        // A null types list accepts any type, while an empty list accepts none;
                        // the lowest matching index wins.
                        if (types == null) {
                            return i;
                        }
                        for (int j = 0; j < types.length; j++) {
                            if (chars[i].ctype == types[j]) {
                                return i;
                            }
                        }
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Returns 1 to 4 for the first of the four ENEMY_STATS thresholds in row type - 1 that hp
     * meets or exceeds, else 5; type must be at least 1, e.g. hp meeting only column 2 gives 3.
     */
    public int getTierIndex(int type, int hp) {
        int i = 0;
        for (i = 0; i < 4; i++) {
            if (GameConstants.ENEMY_STATS[type - 1][i] <= hp) return i + 1;
        }
        return 5;
    }

    public void updateSprites() {
        // Retiring sprites (rmode 1) are still updated here, unlike in the collision and movement
        // loops, which need rmode above 1.
        for (int i = 0; i < enemyCount; i++) {
            if (enemySprites[i].rmode > 0) {
                enemySprites[i].update();
            }
        }
        for (int i = 0; i < particleCount; i++) {
            if (particles[i].active != 0) {
                particles[i].update();
            }
        }
    }

    /**
     * Moves the active chars by their movement type and returns how many
     * of them were taken off.
     */
    public int moveSprites(boolean expire) {
        int removed = 0;
        for (int i = 0; i < enemyCount; i++) {
            if (enemySprites[i].rmode > 1) {
                // Types 1 to 5 head for their target, and when moveToward returns false with
                // expire set they are retired through setKind(1) and counted.
                switch (enemySprites[i].moveType) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if (!moveToward(enemySprites[i], enemySprites[i].targetX, enemySprites[i].targetY, enemySprites[i].speed) && expire) {
                            enemySprites[i].rmode = 1;
                            enemySprites[i].setKind(1);
                            removed++;
                        }
                        break;
                    // Types 6 to 9 move straight up, right, down or left, and with expire set they
                    // are freed outright (rmode 0, no setKind) once past their edge.
                    case 6:
                        enemySprites[i].ry -= enemySprites[i].speed;
                        if (expire && enemySprites[i].ry < -30) {
                            enemySprites[i].rmode = 0;
                            removed++;
                        }
                        break;
                    case 7:
                        enemySprites[i].rx += enemySprites[i].speed;
                        if (expire && enemySprites[i].rx > 238) {
                            enemySprites[i].rmode = 0;
                            removed++;
                        }
                        break;
                    case 8:
                        enemySprites[i].ry += enemySprites[i].speed;
                        if (expire && enemySprites[i].ry > 238) {
                            enemySprites[i].rmode = 0;
                            removed++;
                        }
                        break;
                    case 9:
                        enemySprites[i].rx -= enemySprites[i].speed;
                        if (expire && enemySprites[i].rx < -50) {
                            enemySprites[i].rmode = 0;
                            removed++;
                        }
                        break;
                    case 10:
                        // falling: low types land, the others drop off the bottom
                        enemySprites[i].ry += enemySprites[i].speed;
                        // Types below 50 stop at y 196, become free and leave a splash of type
                        // ctype + 2; other types retire past 208 and are placed at 198.
                        if (enemySprites[i].ctype < 50) {
                            if (expire && enemySprites[i].ry > 196) {
                                enemySprites[i].ry = 196;
                                enemySprites[i].rmode = 0;
                                splashInit((short) (enemySprites[i].ctype + 2), 2, enemySprites[i].rx, enemySprites[i].ry);
                                removed++;
                            }
                            break;
                        }
                        if (expire && enemySprites[i].ry > 208) {
                            enemySprites[i].rmode = 1;
                            enemySprites[i].setKind(1);
                            enemySprites[i].ry = 198;
                            removed++;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return removed;
    }

    /**
     * Renders a horizontally stretched panel from its left, middle and right parts.
     */
    private void drawPanel(Graphics g, Image img, int ax, int ay, int dwdt) {
        // Draws the left 48 pixels of the 23-pixel-high image, then fills dwdt - 96 pixels with
        // 32-pixel slices of image columns 16 to 48, then the right cap from image columns 16 to
        // 64. E.g. dwdt 208 leaves 112, drawn as slices of 32, 32, 32 and 16, with the cap at 160
        // to 208.
        g.setClip(ax, ay, 48, 23);
        g.drawImage(img, ax, ay, 0);
        int rest = dwdt - 96;
        int i = 0;
        while (rest > 0) {
            if (rest > 32) {
                g.setClip(ax + 48 + i * 32, ay, 32, 23);
                g.drawImage(img, ax + 48 + i * 32 - 16, ay, 0);
                rest -= 32;
            } else {
                g.setClip(ax + 48 + i * 32, ay, rest, 23);
                g.drawImage(img, ax + 48 + i * 32 - 16, ay, 0);
                rest = 0;
            }
            i++;
        }
        // If dwdt is under 96, no middle is drawn and the two caps overlap.
        g.setClip(ax + dwdt - 48, ay, 48, 23);
        g.drawImage(img, ax + dwdt - 48 - 16, ay, 0);
    }

    /**
     * Shows a window of bgImage centred on x with its top 19 pixels above y: 38 wide from image
     * column 0, or when right is set 30 wide from image column 38. E.g. x 100 with right set clips
     * 85 to 115 and draws the image at 47.
     */
    private void drawCursor(Graphics g, int x, int y, boolean right) {
        int xs, xc, ys, ych, wdt;
        xs = 0;
        ys = y - 19;
        ych = 0;
        xc = 0;
        if (right) {
            wdt = 30;
            xc = 38;
            xs = x - ((wdt) / 2);
        } else {
            xs = x - 19;
            wdt = 38;
        }
        g.setClip(xs, ys, wdt, 38);
        g.drawImage(bgImage, xs - xc, ys, 0);
    }

    private void drawGauge(Graphics g, int xp, int yp, int wdt, int idx, int sx, boolean right) {
        // draw the backing
        drawPanel(g, playerImage, xp, yp, wdt);
        // The frame is drawn 5 and 4 pixels inside the backing and 60 pixels narrower.
        drawPanel(g, barFrame, xp + 5, yp + 4, wdt - 60);
        // drawPanel leaves a small clip behind, so the full 208 by 208 area is restored before
        // filling.
        g.setClip(0, 0, 208, 208);

        // inner colour
        g.setColor(0xffe5);
        // idx is a percentage: with wdt 208 and idx 50, the fill is (142 * 50) / 100 = 71 pixels;
        // the next two narrower rects shade the same length.
        g.fillRect(xp + 8, yp + 8, ((wdt - 66) * idx) / 100, 7);
        g.setColor(0xc7ff);
        g.fillRect(xp + 8, yp + 9, ((wdt - 66) * idx) / 100, 3);
        g.setColor(0x9ad4);
        g.fillRect(xp + 8, yp + 10, ((wdt - 66) * idx) / 100, 1);

        drawTiledImage(g, barIcon, xp + wdt - 8, yp + 5, sx, 10, 12, false);
        // The cursor travels over wdt - 74 rather than wdt - 66, e.g. idx 50 at wdt 208 puts it at
        // x 8 + 67 = 75.
        drawCursor(g, xp + 8 + (((wdt - 74) * idx) / 100), yp + 11, right);
    }

    /**
     * Restarts the looping music if sound is on and it is not playing yet.
     */
    void checkGameOver() {
        // Acts only with sound on and the flag clear, and it sets the flag, so repeated calls do
        // nothing until musicPlaying is cleared.
        if (game.soundLevel > 0) {
            if (!game.musicPlaying) {
                game.restartMusic();
                game.musicPlaying = true;
                Game.sound.play(1);
                Game.sound.setLoops(-1);
            }
        }
    }

    /**
     * Frees the coin slots 0..23, starts music, and fills the starting board; stats[0] to stats[2]
     * must already hold the pitch and column count, because the positions use them.
     */
    private void resetBoard2() {
        for (int i = 0; i < 24; i++)
            enemySprites[i].rmode = 0;
        checkGameOver();

        // A normal board starts at level 5; with bonusScore set, it starts at level 3 with
        // bonusScore set to 1000.
        if (bonusScore == 0) {
            level = 5;
        } else {
            level = 3;
            bonusScore = 1000;
        }

        // Places six coins on the grid at column i % stats[2] and row i / stats[2], e.g. with 4
        // columns coin 5 sits at x stats[0] + 43 and y stats[1] + 30; the type is 4 plus
        // randomBelow(7 - level), so lower levels allow more types.
        for (int i = 0; i < 6; i++)
            init(i, (short) (4 + GfxUtil.randomBelow(7 - level)), 2, 2, ((i % stats[2]) * stats[0]) + 43,
                    ((i / stats[2]) * stats[1]) + 30, 0, 0, 0, 0, 0);
        // Sets up the queue template sprites of types 4 to 9 in the last six slots; they stay at
        // rmode 0 and are only drawn by the queue loop in paintBoard2.
        for (int i = 0; i < 6; i++)
            init(enemySprites.length - 6 + i, (short) (4 + i), 0, 2, 0, 0, 0, 0, 0, 0, 0);
        // Clears stats[5] to stats[17], which covers the queue, raise speed, score and progress.
        for (int i = 0; i < 13; i++)
            stats[5 + i] = 0;
        // Full time is 1000, the special-coin cooldown is 50 frames, and 138 is the indicator's
        // resting position.
        stats[18] = 1000;
        stats[19] = 50;
        stats[4] = 138;
    }

    /**
     * Shifts stats[5..4+queue] down one slot and puts idx at the front, e.g. queue 2 gives
     * stats[7] = stats[6], stats[6] = stats[5], stats[5] = idx. The caller passes the first empty
     * slot, so only that empty slot is overwritten.
     */
    private void pushQueue(int idx, int queue) {
        for (int i = queue; i > 0; i--)
            stats[5 + i] = stats[4 + i];
        stats[5] = idx;
    }

    /**
     * Clears runs of three or more equal coins from the queue, scores them and
     * compacts the queue; returns true if the queue is still full.
     */
    private boolean resolveMatches() {
        // Scans the queue stats[5..11] for runs of equal values, and a run is only closed when the
        // value changes.
        int line = 1;
        int lastType = -1;
        for (int i = 0; i < 7; i++) {
            if (stats[5 + i] == lastType) {
                line++;
            } else {
                // A closed run of three or more nonzero coins is cleared, and each coin in it adds
                // 120 to the time, capped at 1000, e.g. a run of three adds 360.
                if ((line > 2) && (lastType > 0)) {
                    stats[18] += 120 * line;
                    if (stats[18] > 1000) stats[18] = 1000;

                    // j runs from line down to 1, covering slots i - line to i - 1. The first
                    // three coins score (6 - level) * 5 each, and each further one scores (j - 3)
                    // * 2 * (6 - level) * 5, so at level 5 a run of four scores 5, 5, 5 and 10.
                    for (int j = line; j > 0; j--) {
                        if (j > 3) {
                            stats[13] += (j - 3) * 2 * (6 - level) * 5;
                            showScore((j - 3) * 2 * (6 - level) * 5, stats[3] * stats[0] + 43 + 10 + GfxUtil.randomBelow(10), stats[4] + 20 + (i - j) * stats[1] + GfxUtil.randomBelow(10), 2, 7 + GfxUtil.randomBelow(4));
                        } else {
                            stats[13] += (6 - level) * 5;
                            showScore((6 - level) * 5, stats[3] * stats[0] + 43 + 10 + GfxUtil.randomBelow(10), stats[4] + 20 + (i - j) * stats[1] + GfxUtil.randomBelow(10), 2, 7 + GfxUtil.randomBelow(4));
                        }
                        // Level and stats[17] are recomputed from score plus bonusScore against
                        // the four thresholds in ENEMY_STATS[0]; stats[17] is the percentage
                        // through the current band, e.g. halfway between [0][1] and [0][0] gives
                        // level 2 and 50.
                        if ((stats[13] + bonusScore) > GameConstants.ENEMY_STATS[0][0]) {
                            level = 1;
                            stats[17] = 0;
                        } else if ((stats[13] + bonusScore) > GameConstants.ENEMY_STATS[0][1]) {
                            level = 2;
                            stats[17] = ((stats[13] + bonusScore - GameConstants.ENEMY_STATS[0][1]) * 100) / (GameConstants.ENEMY_STATS[0][0] - GameConstants.ENEMY_STATS[0][1]);
                        } else if ((stats[13] + bonusScore) > GameConstants.ENEMY_STATS[0][2]) {
                            level = 3;
                            stats[17] = ((stats[13] + bonusScore - GameConstants.ENEMY_STATS[0][2]) * 100) / (GameConstants.ENEMY_STATS[0][1] - GameConstants.ENEMY_STATS[0][2]);
                        } else if ((stats[13] + bonusScore) > GameConstants.ENEMY_STATS[0][3]) {
                            level = 4;
                            stats[17] = ((stats[13] + bonusScore - GameConstants.ENEMY_STATS[0][3]) * 100) / (GameConstants.ENEMY_STATS[0][2] - GameConstants.ENEMY_STATS[0][3]);
                        } else {
                            stats[17] = ((stats[13] + bonusScore) * 100) / GameConstants.ENEMY_STATS[0][3];
                        }
                        stats[5 + i - j] = 0;
                        splashInit((short) (3), 2,
                                stats[3] * stats[0] + 43,
                                stats[4] + 20 + (i - j) * stats[1]);
                    }
                    // Tracking restarts at the coin that broke the run.
                    line = 1;
                    lastType = stats[5 + i];
                    stats[15] = 0;
                } else {
                    line = 1;
                    lastType = stats[5 + i];
                }
            }
        }
        // clear a run that reaches the end of the queue
        if ((line > 2) && (lastType > 0)) {
            for (int j = 0; j < (line); j++) {
                if (j > 2) {
                    stats[13] += (j - 2) * 2 * (6 - level) * 5;
                    showScore((j - 2) * 2 * (6 - level) * 5, stats[3] * stats[0] + 43 + 10 + GfxUtil.randomBelow(10), stats[4] + 20 + (6 - j) * stats[1] + GfxUtil.randomBelow(10), 2, 7 + GfxUtil.randomBelow(4));
                } else {
                    stats[13] += (6 - level) * 5;
                    showScore((6 - level) * 5, stats[3] * stats[0] + 43 + 10 + GfxUtil.randomBelow(10), stats[4] + 20 + (6 - j) * stats[1] + GfxUtil.randomBelow(10), 2, 7 + GfxUtil.randomBelow(4));
                }
                splashInit((short) (3), 2,
                        stats[3] * stats[0] + 43,
                        stats[4] + 20 + (6 - j) * stats[1]);
                stats[11 - j] = 0;

            }
            stats[15] = 0;
        }
        // collapse behaviour
        int[] queue = new int[]{0, 0, 0, 0, 0, 0, 0};
        int counter = 0;
        for (int i = 0; i < 7; i++) {
            if (stats[5 + i] > 0) {
                queue[counter] = stats[5 + i];
                counter++;
            }
        }
        for (int i = 0; i < 7; i++) {
            stats[5 + i] = queue[i];
        }

        // True means all seven slots are still filled after matching.
        if (stats[11] > 0) return true;
        return false;
    }

    private void updateFrame2() {
        // A new row spawns only if no live coin is still above the top (y under 30) or has reached
        // y 3 * stats[1] + 28, e.g. 88 with a pitch of 20.
        boolean create = true;
        for (int i = 0; i < 24; i++)
            if (enemySprites[i].rmode != 0 && (enemySprites[i].ry >= 3 * stats[1] + 30 - 2 || enemySprites[i].ry < 30)) { // deduct gap
                create = false;
                break;
            }
        if (create) {
            // Fills up to stats[2] free slots with one coin per column, from column stats[2] - 1
            // down to 0, each one row above the top at y 30 - stats[1].
            int cEnt = stats[2];
            for (int k = 0; k < 24 && cEnt >= 1; k++) {
                if (enemySprites[k].rmode == 0) {
                    cEnt--;

                    int secchance = GfxUtil.randomBelow(100);
                    // Once the cooldown is over, a roll of 4 or less makes a type 57 or 61 coin;
                    // the cooldown is reset to 50, so a row holds at most one such coin.
                    if ((stats[19] <= 0) && (secchance <= 4)) {
                        stats[19] = 50;
                        int vstate;
                        if (GfxUtil.randomBelow(2) == 0) {
                            vstate = 6 + 51;
                        } else {
                            vstate = 6 + 55;
                        }
                        init(k, (short) (vstate), 2, 2, cEnt % stats[2] * stats[0] + 43,
                                30 - stats[1],
                                0, 0, 0, 0, 0);
                    } else {
                        init(k, (short) (4 + GfxUtil.randomBelow(7 - level)), 2, 2, cEnt % stats[2] * stats[0] + 43,
                                30 - stats[1],
                                0, 0, 0, 0, 0);
                    }
                }
            }
        }
        // The cooldown counts down once per frame, whether or not a row spawned.
        if (stats[19] > 0) stats[19]--;
        // scroll new rows onto the board
        boolean tickTime = false;
        // While any coin is above the top, every live coin moves down 5 together, e.g. a row at y
        // 10 takes 4 frames to reach 30.
        for (int i = 0; i < 24; i++)
            if (enemySprites[i].rmode != 0 && enemySprites[i].ry < 30) {
                tickTime = true;
                break;
            }
        if (tickTime) {
            for (int i = 0; i < 24; i++) {
                if (enemySprites[i].rmode != 0) enemySprites[i].ry += 5;
            }
        }

        // raise the indicator while the key is held, else drop it back
        if (stats[12] > 0) {
            if ((stats[4] - stats[12]) > 30) {
                stats[4] -= stats[12];
            } else {
                stats[4] = 30;
            }
        } else if ((stats[4] + 20) < 138) {
            stats[4] += 20;
        } else {
            stats[4] = 138;
        }

        // collect coins hit by the indicator
        for (int i = 0; i < 24; i++) {
            // Only coins whose column, (rx - 43) / stats[0], equals the selected one are tested.
            if ((enemySprites[i].rmode != 0) && (((enemySprites[i].rx - 43) / stats[0]) == stats[3])) {
                // column checking
                int[] chr = new int[]{(stats[3] * stats[0]) + 43 - 2, stats[4], 4, 208 - stats[4]};
                if (GfxUtil.collides(enemySprites[i].getBounds(50), chr) == 1) {
                    enemySprites[i].rmode = 0;

                    // Type 57 refills the time, types 58 and 61 empty the whole queue with a
                    // splash per slot, and type 59 adds (6 - level) * 150, e.g. 150 at level 5.
                    if (enemySprites[i].ctype == 6 + 51) {
                        stats[18] = 1000;
                        splashInit((short) (60), 2, enemySprites[i].rx, enemySprites[i].ry);
                        splashInit((short) (3), 2, enemySprites[i].rx, enemySprites[i].ry);
                    } else if (enemySprites[i].ctype == 6 + 52 || enemySprites[i].ctype == 6 + 55) {
                        splashInit((short) (3), 2, enemySprites[i].rx, enemySprites[i].ry);
                        for (int j = 0; j < 7; j++) {
                            if (stats[5 + j] > 0) {
                                splashInit((short) (3), 2,
                                        stats[3] * stats[0] + 43,
                                        stats[4] + 20 + j * stats[1]);
                                stats[5 + j] = 0;
                            }
                        }
                    } else if (enemySprites[i].ctype == 6 + 53) {
                        splashInit((short) (3), 2, enemySprites[i].rx, enemySprites[i].ry);
                        stats[13] += (6 - level) * 150;
                        showScore((6 - level) * 150, enemySprites[i].rx, enemySprites[i].ry, 2, 9);
                    } else {

                        // stick it in the bucket and perform matching
                        for (int k = 0; k < 7; k++) {
                            if (stats[5 + k] == 0) {
                                pushQueue(enemySprites[i].ctype, k);
                                stats[14] = enemySprites[i].ctype - 4;
                                stats[15] = 3;
                                break;
                            }
                        }

                        // if the queue is full, game over!
                        boolean qF = false;
                        // check if any matches need to be paged off
                        if (stats[11] == 0) {

                        } else {
                            qF = resolveMatches();
                            if (qF) {
                                lastScore = stats[13];
                                if (bonusScore == 0) game.insertScore(0, stats[13]);
                                screen = 42;
                            }
                            resolveMatches();
                        }
                    }
                }
            }
        }
        // update coin states
        if (stats[15] > 0) stats[15]--;

        // animate random coins
        if ((Game.frameCounter % 20) == 0) {
            for (int y = GfxUtil.randomBelow(3) + 1; y > 0; y--) {
                byte rChar = (byte) GfxUtil.randomBelow(24);
                if (enemySprites[rChar].rmode != 0)
                    enemySprites[rChar].setKind(3);
            }
        }

        // step the shown progress towards the level progress
        if (stats[16] != stats[17]) {
            stats[16]++;
            if (stats[16] > 100) {
                stats[16] = 0;
                showScore(0, 104, 104, 1, 20);
            }
        }

        // animate the sprites and particles
        updateSprites();

        // check on player time
        if (stats[18] < 0) {
            // time ran out
            lastScore = stats[13];
            if (bonusScore == 0) game.insertScore(0, stats[13]);
            screen = 42;
        } else stats[18] -= 4;
    }

    private void paintBoard2(Graphics g) {
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the background's bottom edge sits at y
        // 208.
        g.drawImage(imgCoins[0], 0, 208, 36);
        ClipHelper.resetClip(0, 0, 208, 208);
        for (int i = 0; i < 24; i++) {
            if (enemySprites[i].rmode != 0) enemySprites[i].draw(g, 0, 0);
        }
        g.setClip(0, 0, 208, 208);
        // draw indicator position
        g.setColor(0x885000);
        // The indicator is a dark rounded bar from stats[4] down past the screen edge, with a
        // lighter 2-pixel core drawn inside it.
        g.fillRoundRect(stats[3] * stats[0] + 43 - 2, stats[4], 4,
                (208 - stats[4]) + 20, 10, 10);
        g.setColor(0xf8c818);
        g.fillRect(stats[3] * stats[0] + 43 - 2 + 1, stats[4] + 1, 2,
                (208 - stats[4]));

        // draw player queue
        for (int i = 0; i < 6; i++) {
            if (stats[5 + i] > 0) {
                ClipHelper.resetClip(0, 0, 208, 208);
                // The template sprite for each queued type is moved under the indicator at row i
                // and drawn at once, so one template can serve several slots of the same type.
                enemySprites[20 + stats[5 + i]].rx = stats[3] * stats[0] + 43;
                enemySprites[20 + stats[5 + i]].ry = stats[4] + 20 + i * stats[1];
                enemySprites[20 + stats[5 + i]].draw(g, 0, 0);
            }
        }

        // draw particles
        for (int i = 0; i < particleCount; i++) {
            if (particles[i].active != 0) particles[i].draw(g, 0, 0);
        }

        // Alternating the flag each frame switches the gauge cursor between its two image windows;
        // the gauge shows the time as a percentage (stats[18] / 10).
        if (Game.frameCounter % 2 == 0) {
            drawGauge(g, 0, 0, 208, stats[18] / 10, stats[13], true);
        } else {
            drawGauge(g, 0, 0, 208, stats[18] / 10, stats[13], false);
        }
        // draw the player on top
        g.setClip(stats[3] * stats[0] + 43 - 2, 168, 25, 40);
        g.drawImage(imgCoins[1], stats[3] * stats[0] + 43 - 2, 168, 0);

        if ((Game.state == -5) && (screen == 47)) {
            GfxUtil.drawSideIcon(g, game.badgeIcon, 3);
        }
    }

    /**
     * Each action accepts both the small codes 2, 4, 5 and 6 and the Canvas number keys.
     */
    private void handleKeyAction(int k) {
        switch (k) {
            case 2:
            case 5:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM5:
                stats[12] = 10;
                break;
            case 4:
            case Canvas.KEY_NUM4:
                // The column changes only while the indicator rests at 138, and it stays within 0
                // to stats[2] - 1.
                if (stats[3] > 0) {
                    if (stats[4] == 138) {
                        stats[3]--;
                    }
                }
                break;
            case 6:
            case Canvas.KEY_NUM6:
                if (stats[3] < stats[2] - 1) {
                    if (stats[4] == 138) {
                        stats[3]++;
                    }
                }
                break;
            // Code 10 sets menuValue to 1 and Game.state to -4.
            case 10:
                game.menuValue = 1;
                Game.state = -4;
                break;
            default:
                break;
        }
    }

    /**
     * Releasing the raise key stops the climb and runs the same double matching pass as
     * updateFrame2, ending the board if the queue stays full.
     */
    public void handleKeyRelease(int k) {
        switch (k) {
            case 2:
            case 5:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM5: {
                stats[12] = 0;
                // check if any matches need to be paged off
                boolean qF = resolveMatches();
                if (qF) {
                    if (bonusScore == 0) game.insertScore(0, stats[13]);
                    screen = 42;
                }
                resolveMatches();
            }
            break;
            default:
                break;
        }
    }

    private void initLevel2() {
        // Frees every slot, not only the first 24, then sets stats[0] to stats[4] and the level;
        // with bonusScore set, this path uses 600 instead of 1000.
        for (int i = 0; i < enemySprites.length; i++)
            enemySprites[i].rmode = 0;
        checkGameOver();

        stats[0] = 0;
        stats[1] = 0;
        stats[2] = 0;
        stats[3] = 1000;
        stats[4] = 0;

        if (bonusScore == 0) {
            level = 5;
        } else {
            level = 3;
            bonusScore = 600;
        }

        // Slot 0 is created at x 104, y 208 with kind 2, the kind that pickups in handleCollisions
        // switch to 8.
        init(0, (short) (0), 2, 2, 104, 208, 0, 8, 0, 0, 0);
        enemySprites[0].setKind(2);
    }

}
