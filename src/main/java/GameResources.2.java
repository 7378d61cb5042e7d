/*
 * Runs one stage of a MIDP game: it keeps pools of sprites and popup effects, plus a shared int
 * array `stats` whose slots mean different things in each stage. In the column stage, `resetLevel`
 * seeds the grid and the seven-slot queue (stats[5..11]). Each tick, `updateFrame3` drops new
 * rows, raises or lowers the catching strip at stats[4], and moves caught types into the queue.
 * `resolveMatches` then clears runs of three and scores them, and `renderScene` draws the frame.
 * The key handlers change the strip's rise speed and column, so `resetLevel` must have set the
 * layout slots stats[0..2] before any of these run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameResources {
    GameCanvas game;
    protected int state;
    protected int level;
    /**
     * Difficulty from 1 to 5: new bubbles draw from 7 - level2 kinds, and most points scale by 6 -
     * level2, so level2 = 5 gives x1 and level2 = 1 gives x5.
     */
    public int level2 = 5;
    public int flashCount = 0;
    public Image digits;
    public Image hudImg;
    public Image bubbleImage;
    public Image barImage;
    public Image bombImg;
    public Image tileImage;
    public Image extraImage;
    /**
     * Selects which branch of handleHits applies.
     */
    public static int currentStage = 0;
    /**
     * Zero in normal play. Any other value is added to the score when the level is worked out, and
     * it stops results from reaching game.addScore.
     */
    public static int demoMode = 0;
    public byte[][] byteGrid;
    public Sprite[] sprites;
    public Popup[] effects;
    byte effectCount = 0;
    byte spriteCount = 0;
    public Image[] images;
    /**
     * Slot meanings depend on the stage. In the column stage: 0/1 are cell pitch x/y, 2 is the
     * column count, 3 the selected column, 4 the strip top, 5..11 the queue, 12 the rise speed, 13
     * the score, 14/15 the flash frame and timer, 16/17 shown and target progress, 18 the gauge
     * (0..1000), 19 the cooldown for special drops.
     */
    public int[] stats;
    public int[][] gridCells;
    /**
     * Score copied when the round ends on a full queue or an empty gauge.
     */
    int lastScore = 0;
    int multiplier = 1;
    byte[] buffer2;
    int[] buffer;

    /**
     * Returns the index of the first other sprite that is active (state > 1), lies within 80 px on
     * both axes, and whose 50-based bounds collide with sprite idx. If kinds is null any type
     * matches; otherwise its typeId must appear in kinds. Returns -1 when none does. It scans the
     * whole array, not just spriteCount.
     */
    public int findNeighbor(int idx, Sprite[] sprites, int[] kinds) {
        for (int i = 0; i < sprites.length; i++) {
            if (idx != i && sprites[i].state > 1 && Math.abs(sprites[i].offsetX - sprites[idx].offsetX) < 80 && Math.abs(sprites[i].offsetY - sprites[idx].offsetY) < 80 && DrawUtil.checkCollision(sprites[i].buildBounds(50), sprites[idx].buildBounds(50)) > 0) {
                if (kinds == null) {
                    return i;
                }
                for (int k = 0; k < kinds.length; k++) {
                    if (sprites[i].typeId == kinds[k]) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Walks the four thresholds in row mode - 1 and returns i + 1 for the first one the score
     * reaches, or 5 if it reaches none. With a descending row such as 4000, 3000, 2000, 1000, a
     * score of 2500 returns 3. mode must be at least 1.
     */
    public int lookupBand(int mode, int score) {
        for (int i = 0; i < 4; i++) {
            if (GameConstants.SCORE_TABLE[mode - 1][i] <= score) {
                return i + 1;
            }
        }
        return 5;
    }

    /**
     * Checks sprite idx against every other active sprite within 64 px whose bounds collide, then
     * applies the current stage's rule. A sprite that is consumed is set to state 1, so the state
     * > 1 test skips it from then on.
     */
    public void handleHits(int idx) {
        int i = 0;
        while (i < spriteCount) {
            if (idx != i && sprites[i].state > 1 && Math.abs(sprites[i].offsetX - sprites[idx].offsetX) < 64 && Math.abs(sprites[i].offsetY - sprites[idx].offsetY) < 64 && DrawUtil.checkCollision(sprites[i].buildBounds(50), sprites[idx].buildBounds(50)) > 0) {
                switch (currentStage) {
                    case 2:
                        // Here pendingFrame > 0 marks something harmful: it stops the player
                        // unless the stats[4] timer is running, in which case it only shows a
                        // popup.
                        if (sprites[i].pendingFrame > 0) {
                            if (stats[4] < 1) {
                                stopMoving();
                            } else {
                                spawnEffectFrame((short) (sprites[i].typeId + 2), 2, sprites[i].offsetX, sprites[i].offsetY - 8);
                            }
                        } else {
                            spawnEffectFrame((short) 3, 2, sprites[i].offsetX, sprites[i].offsetY);
                            if (sprites[i].typeId == 57) {
                                // Each pickup switches sprite 0 from animation 2 to 8 before its
                                // effect is applied.
                                if (sprites[0].animId == 2) {
                                    sprites[0].setAnim(8);
                                }
                                stats[3] = 1000;
                                spawnEffectFrame((short) 60, 2, sprites[i].offsetX, sprites[i].offsetY - 10);
                            } else if (sprites[i].typeId == 58) {
                                if (sprites[0].animId == 2) {
                                    sprites[0].setAnim(8);
                                }
                                stats[4] = 130;
                            } else if (sprites[i].typeId == 59) {
                                if (sprites[0].animId == 2) {
                                    sprites[0].setAnim(8);
                                }
                                // The bonus is (6 - level2) * 100, so 100 at level2 = 5 and 500 at
                                // level2 = 1.
                                stats[2] += (6 - level2) * 100;
                                spawnEffectAt((6 - level2) * 100, sprites[0].offsetX, sprites[0].offsetY - 40, 2, 9);
                            } else {
                                updateLevelProgress();
                            }
                        }
                        sprites[i].state = 1;
                        sprites[i].setAnim(1);
                        break;
                    case 5:
                        // Frames above 2 are harmful: they cost the penalty only when both timers
                        // stats[4] and stats[5] have run out. The sprite is left active.
                        if (sprites[i].pendingFrame > 2) {
                            if (stats[4] < 1 && stats[5] < 1) {
                                applyPenalty();
                            }
                            break;
                        }
                        spawnEffectFrame((short) 3, 2, sprites[i].offsetX + 10, sprites[i].offsetY);
                        if (sprites[i].pendingFrame == 1) {
                            stats[3] = 1000;
                            spawnEffectFrame((short) 60, 2, sprites[i].offsetX, sprites[i].offsetY - 8);
                        } else if (sprites[i].pendingFrame == 2) {
                            stats[5] = 100;
                        }
                        checkLevelUp();
                        sprites[i].state = 1;
                        sprites[i].setAnim(1);
                        break;
                    case 7:
                        // A harmful hit takes 350 from stats[12] and starts a 20-tick stats[4]
                        // guard, unless a guard is already running. A pickup instead starts the
                        // stats[10] timer and counts stats[11] down.
                        if (sprites[i].pendingFrame > 0) {
                            if (stats[10] < 1 && stats[4] < 1) {
                                stats[12] -= 350;
                                stats[4] = 20;
                                sprites[0].setAnim(12);
                            }
                            break;
                        }
                        sprites[i].state = 1;
                        sprites[i].setAnim(1);
                        spawnEffectFrame((short) 3, 2, sprites[i].offsetX + 10, sprites[i].offsetY);
                        stats[10] = 100;
                        stats[11]--;
                        break;
                    default:
                        break;
                }
            }
            i++;
        }
    }

    public void updateAll() {
        // Only the first spriteCount sprites and effectCount effects are advanced; slots past
        // those counts are ignored even if active.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].state > 0) {
                sprites[i].tick();
            }
        }
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].state != 0) {
                effects[i].update();
            }
        }
    }

    /**
     * Moves every sprite with state > 1 by its chainState and returns how many reached their end
     * this call. When arrivalRemove is false, movement still happens but nothing is parked,
     * removed or counted.
     */
    public int moveSprites(boolean arrivalRemove) {
        int arrivals = 0;
        for (int j = 0; j < spriteCount; j++) {
            if (sprites[j].state > 1) {
                switch (sprites[j].chainState) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // Modes 1 to 5 head for (minX, minY) at speed chainFlag. When moveTowards
                        // returns false the sprite is parked in state 1, which is treated as
                        // arrival.
                        if (!moveTowards(sprites[j], sprites[j].minX, sprites[j].minY, sprites[j].chainFlag) && arrivalRemove) {
                            sprites[j].state = 1;
                            sprites[j].setAnim(1);
                            arrivals++;
                        }
                        break;
                    case 6:
                        // Modes 6 to 9 drift up, right, down or left. Each is freed (state 0) once
                        // past its off-screen limit: y < -30, x > 206, y > 238 or x < -50.
                        sprites[j].offsetY -= sprites[j].chainFlag;
                        if (arrivalRemove && sprites[j].offsetY < -30) {
                            sprites[j].state = 0;
                            arrivals++;
                        }
                        break;
                    case 7:
                        sprites[j].offsetX += sprites[j].chainFlag;
                        if (arrivalRemove && sprites[j].offsetX > 206) {
                            sprites[j].state = 0;
                            arrivals++;
                        }
                        break;
                    case 8:
                        sprites[j].offsetY += sprites[j].chainFlag;
                        if (arrivalRemove && sprites[j].offsetY > 238) {
                            sprites[j].state = 0;
                            arrivals++;
                        }
                        break;
                    case 9:
                        sprites[j].offsetX -= sprites[j].chainFlag;
                        if (arrivalRemove && sprites[j].offsetX < -50) {
                            sprites[j].state = 0;
                            arrivals++;
                        }
                        break;
                    case 10:
                        sprites[j].offsetY += sprites[j].chainFlag;
                        // A falling sprite with typeId below 50 is clamped to y 196, freed, and
                        // shows popup typeId + 2. Other types are parked at y 198 once they pass
                        // 208.
                        if (sprites[j].typeId < 50) {
                            if (arrivalRemove && sprites[j].offsetY > 196) {
                                sprites[j].offsetY = 196;
                                sprites[j].state = 0;
                                spawnEffectFrame((short) (sprites[j].typeId + 2), 2, sprites[j].offsetX, sprites[j].offsetY);
                                arrivals++;
                                break;
                            }
                        } else if (arrivalRemove && sprites[j].offsetY > 208) {
                            sprites[j].state = 1;
                            sprites[j].setAnim(1);
                            sprites[j].offsetY = 198;
                            arrivals++;
                            break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return arrivals;
    }

    /**
     * Draws a bar of any width from one image. The left cap is image columns 0..47. The middle is
     * filled with 32-px slices of image columns 16..47, the last slice cut short. The right cap is
     * image columns 16..63. For width 176: 80 px remain, giving slices of 32, 32 and 16, then the
     * right cap at x + 128. The clip is left set afterwards.
     */
    private void drawTiledBar(Graphics g, Image img, int x, int y, int width) {
        g.setClip(x, y, 48, 23);
        g.drawImage(img, x, y, 0);
        int remaining = width - 96;
        int i = 0;
        while (remaining > 0) {
            if (remaining > 32) {
                g.setClip((x + 48) + (i * 32), y, 32, 23);
                g.drawImage(img, (x + 48) + (i * 32) - 16, y, 0);
                remaining -= 32;
            } else {
                g.setClip((x + 48) + (i * 32), y, remaining, 23);
                g.drawImage(img, (x + 48) + (i * 32) - 16, y, 0);
                remaining = 0;
            }
            i++;
        }
        g.setClip(x + width - 48, y, 48, 23);
        g.drawImage(img, x + width - 48 - 16, y, 0);
    }

    /**
     * bubbleImage holds a 38-px open frame at x 0 and a 30-px solid frame at x 38. The chosen
     * frame is centred on cursorX, and its 38-px height is centred on cursorY.
     */
    private void drawCursor(Graphics g, int cursorX, int cursorY, boolean solid) {
        int y = cursorY - 19;
        int imgOff = 0;
        int x;
        int w;
        if (solid) {
            x = cursorX - 15;
            w = 30;
            imgOff = 38;
        } else {
            x = cursorX - 19;
            w = 38;
        }
        g.setClip(x, y, w, 38);
        g.drawImage(bubbleImage, x - imgOff, y, 0);
    }

    /**
     * value is a percentage. The fill is (width - 66) * value / 100 px wide, so width 176 and
     * value 50 give 55 px. The cursor travels (width - 74) * value / 100 from x + 8. The
     * full-screen clip must be reset before fillRect, because drawTiledBar leaves a narrow clip.
     */
    private void drawGauge(Graphics g, int x, int y, int width, int value, int score, boolean gaugeFir) {
        drawTiledBar(g, hudImg, x, y, width);
        drawTiledBar(g, barImage, x + 5, y + 4, width - 60);
        g.setClip(0, 0, 176, 208);
        g.setColor(65509);
        g.fillRect(x + 8, y + 8, (width - 66) * value / 100, 7);
        g.setColor(51199);
        g.fillRect(x + 8, y + 9, (width - 66) * value / 100, 3);
        g.setColor(39636);
        g.fillRect(x + 8, y + 10, (width - 66) * value / 100, 1);
        drawDigits(g, digits, x + width - 8, y + 5, score, 10, 12, false);
        drawCursor(g, (x + 8) + ((width - 74) * value / 100), y + 11, gaugeFir);
    }

    void enableBonus() {
        // soundOn makes this fire once: sound 1 starts for 200 only when credit is saved and sound
        // is not already on.
        if (game.savedCredit > 0 && !game.soundOn) {
            game.soundOn = true;
            GameCanvas.soundPlayer.play(1);
            GameCanvas.soundPlayer.setDuration(200);
        }
    }

    /**
     * Uses stats[0..2] as already set. stats[2] is a divisor, so it must not be zero.
     */
    private void resetLevel() {
        for (int i = 0; i < 24; i++) {
            sprites[i].state = 0;
        }
        enableBonus();
        // In demo play the difficulty starts at 3 and the score gets a 1000 head start.
        if (demoMode == 0) {
            level2 = 5;
        } else {
            level2 = 3;
            demoMode = 1000;
        }
        for (int i2 = 0; i2 < 6; i2++) {
            // The six opening bubbles fill grid cells column-first: cell i2 sits at column i2 %
            // stats[2], row i2 / stats[2].
            spawnBubble(i2, (short) (DrawUtil.randomInt(7 - level2) + 4), 2, 2, (i2 % stats[2]) * stats[0] + 27, (i2 / stats[2]) * stats[1] + 30, 0, 0, 0, 0, 0);
        }
        for (int i3 = 0; i3 < 6; i3++) {
            // The last six slots hold one display bubble per queue type, 4..9. renderScene draws
            // type t with sprites[20 + t], which lands on these slots when the pool holds 30
            // sprites.
            spawnBubble(sprites.length - 6 + i3, (short) (4 + i3), 0, 2, 0, 0, 0, 0, 0, 0, 0);
        }
        // Clears the queue, score, flash and progress slots (stats[5..17]), then fills the gauge,
        // starts the special-drop cooldown and puts the strip at rest (y 138).
        for (int i4 = 0; i4 < 13; i4++) {
            stats[5 + i4] = 0;
        }
        stats[18] = 1000;
        stats[19] = 50;
        stats[4] = 138;
    }

    /**
     * Inserts type at the head of the queue by shifting slots 0..slot-1 down one. slot is the
     * first empty slot, so nothing is lost: [4, 6, 0, ...] with slot 2 becomes [type, 4, 6, ...].
     */
    private void pushQueue(int type, int slot) {
        for (int i = slot; i > 0; i--) {
            stats[5 + i] = stats[5 + (i - 1)];
        }
        stats[5 + 0] = type;
    }

    // Clears runs of three or more equal entries in the column queue and scores them;
    // returns true when the last queue slot is still filled afterwards.
    private boolean resolveMatches() {
        int run = 1;
        int lastType = -1;
        int i = 0;
        // A run is scored only when the next value differs, so a run that ends at the last slot is
        // handled after the loop.
        while (i < 7) {
            if (stats[5 + i] == lastType) {
                run++;
            } else {
                // Empty slots (0) never score. Each clear refills the gauge by run * 120, capped
                // at 1000.
                if (run > 2 && lastType > 0) {
                    stats[18] += run * 120;
                    if (stats[18] > 1000) {
                        stats[18] = 1000;
                    }
                    for (int j = run; j > 0; j--) {
                        // Entries past the third earn an extra bonus. With level2 = 5, a run of
                        // four gives 10 + 5 + 5 + 5 = 25.
                        if (j > 3) {
                            stats[13] += (((j - 3) * 2) * (6 - level2)) * 5;
                            spawnEffectAt((((j - 3) * 2) * (6 - level2)) * 5, ((stats[3] * stats[0]) + 27) + 10 + DrawUtil.randomInt(10), stats[4] + 20 + ((i - j) * stats[1]) + DrawUtil.randomInt(10), 2, 7 + DrawUtil.randomInt(4));
                        } else {
                            stats[13] += (6 - level2) * 5;
                            spawnEffectAt((6 - level2) * 5, ((stats[3] * stats[0]) + 27) + 10 + DrawUtil.randomInt(10), stats[4] + 20 + ((i - j) * stats[1]) + DrawUtil.randomInt(10), 2, 7 + DrawUtil.randomInt(4));
                        }
                        // Recomputes the difficulty from score + demoMode against the descending
                        // row SCORE_TABLE[0]. stats[17] becomes the percent of the way through the
                        // current band, and is pinned at 0 at the top level.
                        if (stats[13] + demoMode > GameConstants.SCORE_TABLE[0][0]) {
                            level2 = 1;
                            stats[17] = 0;
                        } else if (stats[13] + demoMode > GameConstants.SCORE_TABLE[0][1]) {
                            level2 = 2;
                            stats[17] = ((stats[13] + demoMode) - GameConstants.SCORE_TABLE[0][1]) * 100 / (GameConstants.SCORE_TABLE[0][0] - GameConstants.SCORE_TABLE[0][1]);
                        } else if (stats[13] + demoMode > GameConstants.SCORE_TABLE[0][2]) {
                            level2 = 3;
                            stats[17] = ((stats[13] + demoMode) - GameConstants.SCORE_TABLE[0][2]) * 100 / (GameConstants.SCORE_TABLE[0][1] - GameConstants.SCORE_TABLE[0][2]);
                        } else if (stats[13] + demoMode > GameConstants.SCORE_TABLE[0][3]) {
                            level2 = 4;
                            stats[17] = ((stats[13] + demoMode) - GameConstants.SCORE_TABLE[0][3]) * 100 / (GameConstants.SCORE_TABLE[0][2] - GameConstants.SCORE_TABLE[0][3]);
                        } else {
                            stats[17] = ((stats[13] + demoMode) * 100) / GameConstants.SCORE_TABLE[0][3];
                        }
                        // The run ended at slot i - 1, so j = run..1 clears slots i - run through
                        // i - 1.
                        stats[5 + (i - j)] = 0;
                        spawnEffectFrame((short) 3, 2, stats[3] * stats[0] + 27, stats[4] + 20 + ((i - j) * stats[1]));
                    }
                    run = 1;
                    lastType = stats[5 + i];
                    stats[15] = 0;
                } else {
                    run = 1;
                    lastType = stats[5 + i];
                }
            }
            i++;
        }
        if (run > 2 && lastType > 0) {
            for (int i2 = 0; i2 < run; i2++) {
                if (i2 > 2) {
                    stats[13] += (((i2 - 2) * 2) * (6 - level2)) * 5;
                    spawnEffectAt((((i2 - 2) * 2) * (6 - level2)) * 5, ((stats[3] * stats[0]) + 27) + 10 + DrawUtil.randomInt(10), stats[4] + 20 + ((6 - i2) * stats[1]) + DrawUtil.randomInt(10), 2, 7 + DrawUtil.randomInt(4));
                } else {
                    stats[13] += (6 - level2) * 5;
                    spawnEffectAt((6 - level2) * 5, ((stats[3] * stats[0]) + 27) + 10 + DrawUtil.randomInt(10), stats[4] + 20 + ((6 - i2) * stats[1]) + DrawUtil.randomInt(10), 2, 7 + DrawUtil.randomInt(4));
                }
                spawnEffectFrame((short) 3, 2, stats[3] * stats[0] + 27, stats[4] + 20 + ((6 - i2) * stats[1]));
                // Clears the trailing run from the last slot (stats[11]) backwards.
                stats[11 - i2] = 0;
            }
            stats[15] = 0;
        }
        // Moves the remaining entries to the front in order and zero-fills the rest, so the queue
        // never has gaps.
        int[] tmp = {0, 0, 0, 0, 0, 0, 0};
        int j2 = 0;
        for (int m = 0; m < 7; m++) {
            if (stats[5 + m] > 0) {
                tmp[j2] = stats[5 + m];
                j2++;
            }
        }
        for (int m2 = 0; m2 < 7; m2++) {
            stats[5 + m2] = tmp[m2];
        }
        // The last slot still filled after compaction means the queue is full.
        if (stats[11] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Advances the column stage by one tick. The order matters: spawn, slide rows, move the strip,
     * catch, animate, then drain the gauge, which can end the round.
     */
    private void updateFrame3() {
        boolean b = true;
        int i = 0;
        while (true) {
            if (i >= 24) {
                break;
            } else if (sprites[i].state != 0 && (sprites[i].offsetY >= ((3 * stats[1]) + 30) - 2 || sprites[i].offsetY < 30)) {
                b = false;
                break;
            } else {
                i++;
            }
        }
        if (b) {
            int i2 = stats[2];
            int i3 = 0;
            // Fills up to stats[2] free slots, one per column counting down from the last, placed
            // one row pitch above y 30.
            while (i3 < 24 && i2 >= 1) {
                if (sprites[i3].state == 0) {
                    i2--;
                    int dice = DrawUtil.randomInt(100);
                    // Once the cooldown has expired, a dice roll of 4 or below swaps the bubble
                    // for special type 57 or 61, chosen at random, and restarts the 50-tick
                    // cooldown.
                    if (stats[19] <= 0 && dice <= 4) {
                        stats[19] = 50;
                        int kind;
                        if (DrawUtil.randomInt(2) == 0) {
                            kind = 57;
                        } else {
                            kind = 61;
                        }
                        spawnBubble(i3, (short) kind, 2, 2, (i2 % stats[2]) * stats[0] + 27, 30 - stats[1], 0, 0, 0, 0, 0);
                    } else {
                        spawnBubble(i3, (short) (DrawUtil.randomInt(7 - level2) + 4), 2, 2, (i2 % stats[2]) * stats[0] + 27, 30 - stats[1], 0, 0, 0, 0, 0);
                    }
                }
                i3++;
            }
        }
        if (stats[19] > 0) {
            stats[19] = stats[19] - 1;
        }
        boolean dsdir = false;
        int j2 = 0;
        while (true) {
            if (j2 >= 24) {
                break;
            } else if (sprites[j2].state != 0 && sprites[j2].offsetY < 30) {
                dsdir = true;
                break;
            } else {
                j2++;
            }
        }
        // While any sprite is still above y 30, the whole grid slides down 5 px per tick, so a new
        // row needs stats[1] / 5 ticks to settle.
        if (dsdir) {
            for (int j3 = 0; j3 < 24; j3++) {
                if (sprites[j3].state != 0) {
                    Sprite sprite = sprites[j3];
                    sprite.offsetY += 5;
                }
            }
        }
        // While a rise key is held, the strip climbs by stats[12] per tick down to a floor of 30;
        // otherwise it drops 20 per tick back to 138. At speed 10 it goes from 138 to 30 in 11
        // ticks, and returns in 6.
        if (stats[12] > 0) {
            if (stats[4] - stats[12] > 30) {
                stats[4] = stats[4] - stats[12];
            } else {
                stats[4] = 30;
            }
        } else if (stats[4] + 20 < 138) {
            stats[4] = stats[4] + 20;
        } else {
            stats[4] = 138;
        }
        for (int j4 = 0; j4 < 24; j4++) {
            // Only sprites in the selected column are tested, against a 4-px strip from the strip
            // top to the screen bottom.
            if (sprites[j4].state != 0 && (sprites[j4].offsetX - 27) / stats[0] == stats[3]) {
                int[] mdlRc = {((stats[3] * stats[0]) + 27) - 2, stats[4], 4, 208 - stats[4]};
                if (DrawUtil.checkCollision(sprites[j4].buildBounds(50), mdlRc) == 1) {
                    sprites[j4].state = 0;
                    // Type 57 refills the gauge, 58 and 61 empty the whole queue, and 59 scores (6
                    // - level2) * 150. Any other type is queued.
                    if (sprites[j4].typeId == 57) {
                        stats[18] = 1000;
                        spawnEffectFrame((short) 60, 2, sprites[j4].offsetX, sprites[j4].offsetY);
                        spawnEffectFrame((short) 3, 2, sprites[j4].offsetX, sprites[j4].offsetY);
                    } else if (sprites[j4].typeId == 58 || sprites[j4].typeId == 61) {
                        spawnEffectFrame((short) 3, 2, sprites[j4].offsetX, sprites[j4].offsetY);
                        for (int j5 = 0; j5 < 7; j5++) {
                            if (stats[5 + j5] > 0) {
                                spawnEffectFrame((short) 3, 2, stats[3] * stats[0] + 27, stats[4] + 20 + (j5 * stats[1]));
                                stats[5 + j5] = 0;
                            }
                        }
                    } else if (sprites[j4].typeId != 59) {
                        // When all seven slots are full, no free slot is found and the caught type
                        // is not queued.
                        int j6 = 0;
                        while (true) {
                            if (j6 >= 7) {
                                break;
                            } else if (stats[5 + j6] == 0) {
                                pushQueue(sprites[j4].typeId, j6);
                                // stats[14] picks the 32-px flash frame for this type in
                                // images[2], and stats[15] shows it for 3 ticks.
                                stats[14] = sprites[j4].typeId - 4;
                                stats[15] = 3;
                                break;
                            } else {
                                j6++;
                            }
                        }
                        // A full queue is resolved at once. If it stays full, the score is
                        // recorded and state becomes 42, the same end state used when the gauge
                        // runs out.
                        if (stats[11] != 0) {
                            if (resolveMatches()) {
                                lastScore = stats[13];
                                if (demoMode == 0) {
                                    game.addScore(0, stats[13]);
                                }
                                state = 42;
                            }
                            resolveMatches();
                        }
                    } else {
                        spawnEffectFrame((short) 3, 2, sprites[j4].offsetX, sprites[j4].offsetY);
                        stats[13] += (6 - level2) * 150;
                        spawnEffectAt((6 - level2) * 150, sprites[j4].offsetX, sprites[j4].offsetY, 2, 9);
                    }
                }
            }
        }
        if (stats[15] > 0) {
            stats[15] = stats[15] - 1;
        }
        if (GameCanvas.tickCounter % 20 == 0) {
            // Every 20 ticks, 1 to 3 randomly chosen slots play animation 3 if they are active.
            for (int j7 = DrawUtil.randomInt(3); j7 + 1 > 0; j7--) {
                byte idx = (byte) DrawUtil.randomInt(24);
                if (sprites[idx].state != 0) {
                    sprites[idx].setAnim(3);
                }
            }
        }
        // The shown progress stats[16] moves one step per tick toward stats[17]. Past 100 it wraps
        // to 0 and shows a popup at screen centre (88, 104).
        if (stats[16] != stats[17]) {
            stats[16] = stats[16] + 1;
            if (stats[16] > 100) {
                stats[16] = 0;
                spawnEffectAt(0, 88, 104, 1, 20);
            }
        }
        updateAll();
        // The gauge drains 4 per tick, so a full 1000 lasts about 250 ticks before the round ends.
        if (stats[18] < 0) {
            lastScore = stats[13];
            if (demoMode == 0) {
                game.addScore(0, stats[13]);
            }
            state = 42;
        } else {
            stats[18] = stats[18] - 4;
        }
    }

    private void renderScene(Graphics g) {
        // The background alternates between images[0] and images[4] every two ticks. Anchor 36 is
        // Graphics.BOTTOM | Graphics.LEFT, pinning it to y 208.
        if (GameCanvas.tickCounter % 4 / 2 == 0) {
            g.drawImage(images[0], 0, 208, 36);
        } else {
            g.drawImage(images[4], 0, 208, 36);
        }
        AnimationLoader.setTypeKeys(12, 19, 152, 189);
        for (int i = 0; i < 24; i++) {
            if (sprites[i].state != 0) {
                sprites[i].paint(g, 0, 0);
            }
        }
        g.setClip(0, 0, 176, 208);
        // The strip is a 48-px head at stats[4], followed by enough 40-px pieces (from image row
        // 8) to reach y 208. At stats[4] = 138, one piece is drawn at y 186.
        g.drawImage(images[1], (stats[3] * stats[0]) + 27 - 2, stats[4], 0);
        int i2 = 0;
        while (i2 < (((208 - stats[4]) - 48) / 40) + 1) {
            g.setClip((stats[3] * stats[0]) + 27 - 2, stats[4] + 48 + (i2 * 40), 4, 40);
            g.drawImage(images[1], (stats[3] * stats[0]) + 27 - 2, ((stats[4] + 48) + (i2 * 40)) - 8, 0);
            i2++;
        }
        // Each queued type is drawn by moving that type's shared display sprite to its slot,
        // stacked stats[1] apart below the strip top.
        for (int i3 = 0; i3 < 6; i3++) {
            if (stats[5 + i3] > 0) {
                AnimationLoader.setTypeKeys(0, 0, 176, 208);
                sprites[20 + stats[5 + i3]].offsetX = stats[3] * stats[0] + 27;
                sprites[20 + stats[5 + i3]].offsetY = stats[4] + 20 + (i3 * stats[1]);
                sprites[20 + stats[5 + i3]].paint(g, 0, 0);
            }
        }
        for (int i4 = 0; i4 < effectCount; i4++) {
            if (effects[i4].state != 0) {
                effects[i4].render(g, 0, 0);
            }
        }
        if (stats[15] > 0) {
            g.setClip((stats[3] * stats[0]) + 27 - 16, stats[4], 32, 32);
            g.drawImage(images[2], ((stats[3] * stats[0]) + 27) - 16 - stats[14] * 32, stats[4], 0);
        }
        // Alternating the cursor frame every tick makes it flicker. stats[18] / 10 turns the
        // 0..1000 gauge into a percentage.
        if (GameCanvas.tickCounter % 2 == 0) {
            drawGauge(g, 0, 0, 176, stats[18] / 10, stats[13], true);
        } else {
            drawGauge(g, 0, 0, 176, stats[18] / 10, stats[13], false);
        }
        g.setClip((stats[3] * stats[0]) + 27 - 2, 168, 25, 40);
        g.drawImage(images[3], (stats[3] * stats[0]) + 27 - 2, 168, 0);
        if (GameCanvas.gameState == -5 && state == 47) {
            DrawUtil.drawIcon(g, game.icon1Image, 3);
        }
    }

    /**
     * 50, 52, 53 and 54 equal Canvas.KEY_NUM2, KEY_NUM4, KEY_NUM5 and KEY_NUM6. The column can
     * change only while the strip is at rest at 138, and the right move stops at stats[2] - 1.
     */
    private void handleKeyPress4(int key) {
        switch (key) {
            case 2:
            case 5:
            case 50:
            case 53:
                stats[12] = 10;
                break;
            case 4:
            case 52:
                if (stats[3] > 0 && stats[4] == 138) {
                    stats[3] = stats[3] - 1;
                }
                break;
            case 6:
            case 54:
                if (stats[3] < stats[2] - 1 && stats[4] == 138) {
                    stats[3] = stats[3] + 1;
                }
                break;
            // Key 10 opens the menu with the cursor on entry 1.
            case 10:
                game.menuCursor = 1;
                GameCanvas.gameState = -4;
                break;
            default:
                break;
        }
    }

    /**
     * Releasing a rise key stops the climb, then resolves the queue. A queue that stays full sends
     * the score unless in demo play, and sets state 42.
     */
    public void handleKeyRelease2(int key) {
        switch (key) {
            case 2:
            case 5:
            case 50:
            case 53:
                stats[12] = 0;
                if (resolveMatches()) {
                    if (demoMode == 0) {
                        game.addScore(0, stats[13]);
                    }
                    state = 42;
                }
                resolveMatches();
                break;
            default:
                break;
        }
    }

    /**
     * Clears every sprite slot, resets stats[0..4] with stats[3] set to 1000, and places sprite 0
     * at the bottom centre (88, 208) in animation 2, the state that handleHits pickups switch to
     * 8. In demo play the head start is 600.
     */
    private void initGame2() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].state = 0;
        }
        enableBonus();
        stats[0] = 0;
        stats[1] = 0;
        stats[2] = 0;
        stats[3] = 1000;
        stats[4] = 0;
        if (demoMode == 0) {
            level2 = 5;
        } else {
            level2 = 3;
            demoMode = 600;
        }
        spawnBubble(0, 0, 2, 2, 88, 208, 0, 8, 0, 0, 0);
        sprites[0].setAnim(2);
    }
}
