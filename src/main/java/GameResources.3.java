/*
 * Runs the per-frame update, painting and key handling for several timed mini-games, sharing one
 * sprite pool, one effect pool and an int array stats whose slots mean different things in each
 * mode. resetGame2 seeds the values that updateGame2, paintBattle and handleAction read. initLevel
 * seeds the values used by hitEnemies and spawnWave. updateFrame, paintScene3 and the two key
 * handlers drive another mode, whose timer is stats[3]. Update methods spawn sprites through
 * spawnBubble, advance them with updateAll and moveSprites, and end a round by storing lastScore,
 * reporting through game.addScore when demoMode is 0, and setting state to 42.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameResources {
    GameCanvas game;
    protected int state;
    /**
     * Starts at 5, or 3 in demo, and only steps down, one at a time in updateLevelProgress, never
     * below 1 in this code. Smaller values give more points and change spawn intervals. It must
     * stay non-zero, because updateFrame takes tickCounter modulo level2*4.
     */
    public int level2 = 5;
    public Image digits;
    public Image barImage;
    public Image digitImageA;
    public Image tileImage;

    public Image bannerImage;
    public byte lastState = 0;
    /**
     * Static, so it outlives a round. When non-zero, addScore is skipped at game end. resetGame2
     * sets it to 200, and updateLevelProgress adds that offset to the score before comparing with
     * SCORE_TABLE.
     */
    public static int demoMode = 0;
    public byte[][] mapData;
    /**
     * Fixed pool in which state 0 marks a free or hidden entry. Slot 0 is the key-controlled
     * sprite. Painting loops stop at spriteCount, while several update loops walk the whole array.
     */
    public Sprite[] sprites;
    public Popup[] effects;
    byte effectCount = 0;
    byte spriteCount = 0;
    public Image[] images;
    /**
     * Meaning depends on the mode. For updateGame2: [0] is the drained gauge (0..1000), [1] the
     * combo, [2] the score, [3] the banner slide countdown, [4] the miss flash countdown, [5] and
     * [7] bonus timers, and [6] and [8] y limits.
     */
    public int[] stats;
    /**
     * Each row is x, y, width, height, passed straight to fillRect and setClip by paintBattle.
     */
    public int[][] barRects;
    /**
     * Row 0 and row 1 list the sprite types that updateFrame's two spawn streams pick from at
     * random.
     */
    public int[][] gridCells;
    public static final byte KEY_ESCAPE = 27;

    boolean paused = false;
    int lastScore = 0;
    int animTimer = 0;
    byte[] buffer2;
    int[] buffer;

    /**
     * Awards (6-level2)*10+10 points (20 at level2 5, 60 at level2 1) and pops that number 40 px
     * above sprites[0]. Lowers level2 by at most one step when score plus demoMode passes
     * SCORE_TABLE[1][level2-2], so level2 5 tests column 3. Finally adds 100 to the stats[3]
     * timer, capped at 1000.
     */
    private void updateLevelProgress() {
        if (this.sprites[0].animId == 2) this.sprites[0].setAnim(8);
        this.stats[2] += (6 - this.level2) * 10 + 10;
        this.spawnEffectAt((6 - this.level2) * 10 + 10, this.sprites[0].offsetX, this.sprites[0].offsetY - 40, 2, 9);
        boolean flag = false;
        // lower the level once the score passes the threshold of the current one
        switch (this.level2) {
            case 2:
                if (stats[2] + demoMode > GameConstants.SCORE_TABLE[1][0]) {
                    this.level2 = 1;
                    flag = true;
                }
                break;

            case 3:
                if (stats[2] + demoMode > GameConstants.SCORE_TABLE[1][1]) {
                    this.level2 = 2;
                    flag = true;
                }
                break;

            case 4:
                if (stats[2] + demoMode > GameConstants.SCORE_TABLE[1][2]) {
                    this.level2 = 3;
                    flag = true;
                }
                break;

            case 5:
                if (stats[2] + demoMode > GameConstants.SCORE_TABLE[1][3]) {
                    this.level2 = 4;
                    flag = true;
                }
                break;

            default:
                break;
        }
        // The second effect marks that level2 just changed.
        if (flag)
            this.spawnEffectAt(0, this.sprites[0].offsetX, this.sprites[0].offsetY - 10, 1, 16);
        this.stats[3] += 100;
        if (this.stats[3] > 1000) stats[3] = 1000;
    }

    /**
     * The 150 penalty can take stats[3] to zero or below, which the next updateFrame call treats
     * as the end of the round.
     */
    private void stopMoving() {
        this.stats[1] = 0;
        this.sprites[0].setAnim(9);
        this.stats[3] -= 150;
    }

    private void updateFrame() {
        // Interval is 8+(6-level2)*3 ticks: 11 at level2 5 and 23 at level2 1. x is
        // randomInt(144)+16 shifted left by 30*stats[0], and y is 20 to 119 px above the top edge.
        if (GameCanvas.tickCounter % (8 + (6 - this.level2) * 3) == 0) {
            for (int i = 0; i < 5; i++) {
                int j = this.spawnBubble(-1, (short) this.gridCells[0][DrawUtil.randomInt(this.gridCells[0].length)],
                        2, 2, DrawUtil.randomInt(144) - 30 * this.stats[0] + 16, -DrawUtil.randomInt(100) - 20, 10, 4, 0, 0, 0);
                if (j <= -1) break;
                // A findNeighbor result of -1 or less keeps the new sprite and stops. Otherwise
                // state 0 discards it and another spawn is tried, at most five attempts in all.
                if (findNeighbor(j, this.sprites, null) <= -1) break;
                this.sprites[j].state = 0;
            }
        }
        // Interval is level2*4 ticks: 20 at level2 5 and 4 at level2 1. This stream speeds up as
        // level2 drops, while the first one slows down.
        if (GameCanvas.tickCounter % (0 + this.level2 * 4) == 0) {
            for (int k = 0; k < 5; k++) {
                int l = this.spawnBubble(-1, (short) this.gridCells[1][DrawUtil.randomInt(this.gridCells[1].length)],
                        2, 2, DrawUtil.randomInt(144) - 30 * this.stats[0] + 16, -DrawUtil.randomInt(100) - 20, 10, 4, 0, 0, 10);
                if (l <= -1) break;
                if (findNeighbor(l, this.sprites, null) <= -1) break;
                this.sprites[l].state = 0;
            }
        }
        // Every 45 ticks, when randomInt(100) is under 25, one sprite of type 58 (randomInt under
        // 65) or type 57 is spawned with the same retry rule.
        if (GameCanvas.tickCounter % 45 == 0 && DrawUtil.randomInt(100) < 25) {
            for (int l = 0; l < 5; l++) {
                int i1 = 0;
                if (DrawUtil.randomInt(100) < 65) i1 = 58;
                else i1 = 57;
                int slot = this.spawnBubble(-1, i1, 2, 2, DrawUtil.randomInt(144) - 30 * this.stats[0] + 16,
                        -DrawUtil.randomInt(100) - 20, 10, 4, 0, 0, 0);
                if (slot <= -1) break;
                if (findNeighbor(slot, this.sprites, null) <= -1) break;
                this.sprites[slot].state = 0;
            }
        }
        updateAll();
        moveSprites(true);
        // Once a sprite is active past state 1 and below the top edge, its chainFlag grows by one
        // per frame up to 6+(5-level2)*3: 6 at level2 5 and 18 at level2 1.
        for (int j1 = 1; j1 < spriteCount; j1++)
            if (this.sprites[j1].state > 1 && this.sprites[j1].offsetY > 0 && this.sprites[j1].chainFlag < 6 + (5 - this.level2) * 3)
                this.sprites[j1].chainFlag++;
        if (this.stats[1] != 0) {
            // sprites[0] moves chainFlag pixels times stats[1] (-1, 0 or 1), then is clamped to x
            // 10..166.
            this.sprites[0].offsetX += this.sprites[0].chainFlag * this.stats[1];
            if (this.sprites[0].offsetX < 10) this.sprites[0].offsetX = 10;
            else if (this.sprites[0].offsetX > 166) this.sprites[0].offsetX = 166;
        }
        handleHits(0);
        if (this.stats[4] > 0) this.stats[4]--;
        // The timer drains 4 per frame, so a full 1000 lasts 250 frames without catches. At zero
        // or below the round ends with mode 1 passed to addScore.
        if (this.stats[3] <= 0) {
            this.lastScore = this.stats[2];
            if (demoMode == 0) game.addScore(1, this.stats[2]);
            this.state = 42;
        } else this.stats[3] -= 4;
    }

    private void paintScene3(Graphics g) {
        // Anchor 36 is BOTTOM|LEFT, so the image's bottom edge sits on y 208.
        g.drawImage(this.images[0], 0, 208, 36);
        // The overlay shows on ticks 0-2 of every six.
        if (GameCanvas.tickCounter % 6 / 3 == 0) g.drawImage(this.images[2], 0, 208, 36);
        for (int i = 0; i < this.spriteCount; i++)
            if (this.sprites[i].state != 0) this.sprites[i].paint(g, 0, 0);
        // stats[3]/40 is drawn as one digit only while stats[3] is under 400, so 399 shows 9.
        if (this.stats[3] / 40 < 10)
            drawDigits(g, this.digits, this.sprites[0].offsetX + 5, this.sprites[0].offsetY - 50, this.stats[3] / 40, 10, 12, false);
        // images[1] is a strip of 40 px frames clipped to a 40x39 window above sprites[0]. Above
        // 20 it cycles the first three frames each tick. From 3 to 20 it blinks every two ticks.
        // At 2 and 1 it shows frame 5-stats[4], that is frames 3 and then 4.
        if (this.stats[4] > 20) {
            g.setClip(this.sprites[0].offsetX - 20, this.sprites[0].offsetY - 38, 40, 39);
            g.drawImage(this.images[1], this.sprites[0].offsetX - GameCanvas.tickCounter % 3 * 40 - 20, this.sprites[0].offsetY - 38, 0);
        } else if (this.stats[4] > 2) {
            if (GameCanvas.tickCounter % 4 / 2 == 0) {
                g.setClip(this.sprites[0].offsetX - 20, this.sprites[0].offsetY - 38, 40, 39);
                g.drawImage(this.images[1], this.sprites[0].offsetX - GameCanvas.tickCounter % 12 / 4 * 40 - 20, this.sprites[0].offsetY - 38, 0);
            }
        } else if (this.stats[4] > 0) {
            g.setClip(this.sprites[0].offsetX - 20, this.sprites[0].offsetY - 38, 40, 39);
            g.drawImage(this.images[1], this.sprites[0].offsetX - (5 - this.stats[4]) * 40 - 20, this.sprites[0].offsetY - 38, 0);
        }
        for (int i = 0; i < this.effectCount; i++)
            if (this.effects[i].state != 0) this.effects[i].render(g, 0, 0);
        // Gauge value is stats[3]/10 (0..100). The last flag alternates every tick.
        if (GameCanvas.tickCounter % 2 == 0) drawGauge(g, 0, 0, 176, this.stats[3] / 10, this.stats[2], true);
        else drawGauge(g, 0, 0, 176, this.stats[3] / 10, this.stats[2], false);
        if (GameCanvas.gameState == -5 && this.state == 48) DrawUtil.drawIcon(g, this.game.icon1Image, 3);
    }

    /**
     * Codes 52 and 54 are the characters '4' and '6' and act like 4 and 6. Animation 9, set by
     * stopMoving, blocks steering. Key 10 opens the menu via gameState -4 with cursor 1.
     */
    private void handleKeyPress2(int key) {
        switch (key) {
            case 4:
            case 52:
                if (this.sprites[0].animId != 9) {
                    this.stats[1] = -1;
                    if (this.sprites[0].animId != 7) this.sprites[0].setAnim(7);
                }
                break;

            case 6:
            case 54:
                if (this.sprites[0].animId != 9) {
                    this.stats[1] = 1;
                    if (this.sprites[0].animId != 6) this.sprites[0].setAnim(6);
                }
                break;

            case 10:
                this.game.menuCursor = 1;
                GameCanvas.gameState = -4;
                break;
            default:
                break;
        }
    }

    /**
     * Releasing either direction stops movement, even if the other key is still held. Animation 9
     * is left in place.
     */
    void handleKeyRelease(int key) {
        switch (key) {
            case 4:
            case 6:
            case 52:
            case 54:
                if (this.sprites[0].animId != 9) {
                    this.stats[1] = 0;
                    if (this.sprites[0].animId != 2) this.sprites[0].setAnim(2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears every sprite, restores full level and gauge, and places sprites[0] at (114,203).
     * stats[6]=84 is the collection line and stats[8]=150 the band row used by updateGame2.
     */
    private void resetGame2() {
        for (int i = 0; i < this.sprites.length; i++) this.sprites[i].state = 0;
        enableBonus();
        // Demo mode starts at level2 3 and sets demoMode to 200, which counts as score in
        // updateLevelProgress.
        if (demoMode == 0) this.level2 = 5;
        else {
            this.level2 = 3;
            demoMode = 200;
        }
        this.stats[0] = 1000;
        this.stats[1] = 0;
        this.stats[2] = 0;
        this.stats[4] = 0;
        this.stats[5] = 0;
        this.stats[6] = 84;
        this.stats[7] = 0;
        this.stats[8] = 150;
        // First argument 0 here, where other spawns pass -1 and use the returned slot.
        spawnBubble(0, 0, 2, 2, 114, 203, 0, 1, 0, 0, 60);
    }

    private void updateGame2() {
        // Interval is 7+(level2-1)*3 ticks: 19 at level2 5 and 7 at level2 1. Sprites start at x
        // 32..79, below the 208 px screen, and use the same retry rule as updateFrame.
        if (GameCanvas.tickCounter % (7 + (this.level2 - 1) * 3) == 0) {
            for (int i = 0; i < 5; i++) {
                short type = (short) (DrawUtil.randomInt(2) + 1);
                int slot;
                // The special values 4 (when randomInt is under 60) or 6 are offered only while
                // neither bonus timer stats[5] nor stats[7] runs. They match the pendingFrame
                // cases handled below and in paintBattle.
                if (DrawUtil.randomInt(100) <= 7 && this.stats[5] <= 0 && this.stats[7] <= 0) {
                    int bonus;
                    if (DrawUtil.randomInt(100) < 60) bonus = 4;
                    else bonus = 6;
                    slot = this.spawnBubble(-1, type, 2, 2, DrawUtil.randomInt(48) + 32, 218 + DrawUtil.randomInt(40), 6,
                            7 - this.level2 / 2, 0, 30, bonus);
                } else slot = this.spawnBubble(-1, type, 2, 2, DrawUtil.randomInt(48) + 32, 218 + DrawUtil.randomInt(40), 6,
                        7 - this.level2 / 2, 0, 30, DrawUtil.randomInt(3) + 1);
                if (slot <= -1) break;
                if (findNeighbor(slot, this.sprites, null) <= -1) break;
                this.sprites[slot].state = 0;
            }
        }
        // Extra batches number (6-level2)/2: none at level2 5 or 4, one at 3 or 2, two at 1. The
        // break leaves only the inner retry loop.
        if (GameCanvas.tickCounter % 90 == 0 && DrawUtil.randomInt(100) > 50)
            for (int l = 0; l < (6 - this.level2) / 2; l++)
                for (int i1 = 0; i1 < 5; i1++) {
                    int slot = this.spawnBubble(-1, 1, 2, 2, DrawUtil.randomInt(48) + 32, 218 + DrawUtil.randomInt(40),
                            6, 7 - this.level2 / 2, 0, 30, DrawUtil.randomInt(3) + 1);
                    if (slot <= -1) break;
                    if (findNeighbor(slot, this.sprites, null) <= -1) break;
                    this.sprites[slot].state = 0;
                }

        updateAll();
        // A positive result from moveSprites resets the combo and costs 200 of the gauge.
        if (moveSprites(true) > 0) {
            this.stats[1] = 0;
            this.stats[0] -= 200;
        }
        // While stats[5] runs, every sprite above y stats[6] is collected: set to state 1 and
        // animation 1, with an effect. Case 4 refills the timer to 100, case 5 gives (6-level2)*50
        // points, and case 6 starts the band timer stats[7].
        if (this.stats[5] > 0) {
            this.stats[5]--;
            for (int l = 0; l < this.sprites.length; l++)
                if (this.sprites[l].state > 1 && this.sprites[l].offsetY < this.stats[6]) {
                    this.sprites[l].state = 1;
                    this.sprites[l].setAnim(1);
                    spawnEffectFrame((short) 3, 2, this.sprites[l].offsetX, this.sprites[l].offsetY);
                    switch (this.sprites[l].pendingFrame) {
                        case 4:
                            this.stats[5] = 100;
                            break;
                        case 5:
                            this.stats[2] += (6 - this.level2) * 50;
                            spawnEffectAt((6 - this.level2) * 50, this.sprites[l].offsetX, this.sprites[l].offsetY, 2, 6);
                            break;
                        case 6:
                            this.stats[7] = 200;
                            break;
                        default:
                            // Default points: combo 12 at level2 5 gives 12/6+2+0 = 4.
                            this.stats[2] += this.stats[1] / 6 + 2 + (5 - this.level2) * 9;
                            spawnEffectAt(this.stats[1] / 6 + 2 + (5 - this.level2) * 9, this.sprites[l].offsetX,
                                    this.sprites[l].offsetY, 2, 6);
                            break;
                    }
                    // Each collection raises the combo and refills level2*20+20 (120 at level2 5)
                    // capped at 1000. stats[3]=4 restarts the combo banner slide.
                    this.stats[1]++;
                    this.stats[0] += this.level2 * 20 + 20;
                    this.stats[3] = 4;
                    if (this.stats[0] > 1000) this.stats[0] = 1000;
                    this.sprites[0].setAnim(8);
                }
        }
        if (this.stats[7] > 0) {
            this.stats[7]--;
            for (int j = 0; j < this.sprites.length; j++) {
                if (this.sprites[j].state <= 1) continue;
                // Band rectangle is x 19, width 80, at y stats[8], 3 px high, matching the flicker
                // drawn in paintBattle. pendingFrame 1 marks a sprite already struck, so each
                // sprite switches to animation 21 only once.
                int[] p = {
                        19, this.stats[8], 80, 3
                };
                if (this.sprites[j].pendingFrame == 1 || DrawUtil.checkCollision(this.sprites[j].buildBounds(50), p) <= 0) continue;
                this.sprites[j].setAnim(21);
                this.sprites[j].pendingFrame = 1;
            }
        }
        if (this.stats[3] > 0) this.stats[3]--;
        // Drains 3 per frame, so 1000 lasts about 334 frames without gains. At zero the round ends
        // with mode 2 passed to addScore.
        if (this.stats[0] <= 0) {
            this.lastScore = this.stats[2];
            if (demoMode == 0) game.addScore(2, this.stats[2]);
            this.state = 42;
        } else this.stats[0] -= 3;
        // sprites[0] patrols. At chainFlag 1 it walks right 4 px per frame until x passes 160,
        // then chainFlag becomes -21. Values beyond ±1 count one step per frame toward ±1, so
        // after 20 frames at -1 it walks left until x is under 116, then waits again from 21.
        // Walking proceeds only while animation is 2 or a walk animation.
        if (this.sprites[0].chainFlag == 1) {
            if (this.sprites[0].animId == 2 || this.sprites[0].animId == 6) {
                this.sprites[0].offsetX += 4;
                if (this.sprites[0].animId != 6) this.sprites[0].setAnim(6);
                if (this.sprites[0].offsetX > 160) {
                    this.sprites[0].chainFlag = -21;
                    this.sprites[0].setAnim(2);
                }
            }
        } else if (this.sprites[0].chainFlag == -1) {
            if (this.sprites[0].animId == 2 || this.sprites[0].animId == 7) {
                this.sprites[0].offsetX -= 4;
                if (this.sprites[0].animId != 7) this.sprites[0].setAnim(7);
                if (this.sprites[0].offsetX < 116) {
                    this.sprites[0].chainFlag = 21;
                    this.sprites[0].setAnim(2);
                }
            }
        } else if (this.sprites[0].chainFlag > 1) this.sprites[0].chainFlag--;
        else if (this.sprites[0].chainFlag < -1) this.sprites[0].chainFlag++;
    }

    private void paintBattle(Graphics g) {
        g.drawImage(this.images[0], 0, 208, 36);
        if (GameCanvas.tickCounter % 2 == 0) g.drawImage(this.images[2], 0, 208, 36);
        // Three-tick flash cycle for both bars. Tick 0 fills a shrunken rectangle, tick 1 fills an
        // enlarged rectangle and then the shrunken one in a second colour, and tick 2 fills the
        // enlarged rectangle white.
        switch (GameCanvas.tickCounter % 3) {
            case 0:
                g.setColor(16733880);
                g.fillRect(this.barRects[0][0], this.barRects[0][1] + 1, this.barRects[0][2], this.barRects[0][3] - 3);
                g.setColor(189530);
                g.fillRect(this.barRects[1][0], this.barRects[1][1] + 1, this.barRects[1][2], this.barRects[1][3] - 3);
                break;
            case 1:
                g.setColor(16733880);
                g.fillRect(this.barRects[0][0], this.barRects[0][1] - 1, this.barRects[0][2], this.barRects[0][3] + 1);
                g.setColor(15280025);
                g.fillRect(this.barRects[0][0], this.barRects[0][1] + 1, this.barRects[0][2], this.barRects[0][3] - 3);
                g.setColor(189530);
                g.fillRect(this.barRects[1][0], this.barRects[1][1] - 1, this.barRects[1][2], this.barRects[1][3] + 1);
                g.setColor(7536553);
                g.fillRect(this.barRects[1][0], this.barRects[1][1] + 1, this.barRects[1][2], this.barRects[1][3] - 3);
                break;
            case 2:
                g.setColor(16777215);
                g.fillRect(this.barRects[0][0], this.barRects[0][1] - 1, this.barRects[0][2], this.barRects[0][3] + 1);
                g.fillRect(this.barRects[1][0], this.barRects[1][1] - 1, this.barRects[1][2], this.barRects[1][3] + 1);
                break;
            default:
                break;
        }
        if (this.stats[7] > 0) {
            g.setColor(16777215);
            g.fillRect(19, this.stats[8], 80, GameCanvas.tickCounter % 4);
        }
        // images[7] is clipped to 76x17 over each bar and alternates between two 17 px rows each
        // tick. In the timer's last 19 frames it is drawn only on odd ticks.
        if (this.stats[5] > 0 && (this.stats[5] >= 20 || GameCanvas.tickCounter % 2 != 0)) {
            g.setClip(this.barRects[0][0], this.barRects[0][1] - 5, 76, 17);
            g.drawImage(this.images[7], this.barRects[0][0], this.barRects[0][1] - 5 - GameCanvas.tickCounter % 2 * 17, 0);
            g.setClip(this.barRects[1][0], this.barRects[1][1] - 5, 76, 17);
            g.drawImage(this.images[7], this.barRects[1][0], this.barRects[1][1] - 5 - GameCanvas.tickCounter % 2 * 17, 0);
        }
        // Separate bounds are set before sprites[0] (full 176x208) and before the other sprites
        // (80x144 at 19,38), so this order must be kept.
        AnimationLoader.setTypeKeys(0, 0, 176, 208);
        this.sprites[0].paint(g, 0, 0);
        AnimationLoader.setTypeKeys(19, 38, 80, 144);
        for (int i = 1; i < this.spriteCount; i++)
            if (this.sprites[i].state != 0) {
                this.sprites[i].paint(g, 0, 0);
                // Sprites struck by the band (animation 21) carry no number.
                if (this.sprites[i].animId != 21)
                    drawDigits(g, this.digitImageA, this.sprites[i].offsetX + 4, this.sprites[i].offsetY - 5, this.sprites[i].pendingFrame, 8, 11, true);
                // images[6] is a strip of 24 px icons. pendingFrame 4 and 5 offset by 24 and 48,
                // and 6 uses the fixed offset 96.
                switch (this.sprites[i].pendingFrame) {
                    case 4:
                    case 5:
                        AnimationLoader.clipToViewport(g, this.sprites[i].offsetX - 10, this.sprites[i].offsetY + 8, 24, 20);
                        g.drawImage(this.images[6], this.sprites[i].offsetX - 10 - (this.sprites[i].pendingFrame - 3) * 24, this.sprites[i].offsetY + 10, 0);
                        break;
                    case 6:
                        AnimationLoader.clipToViewport(g, this.sprites[i].offsetX - 10, this.sprites[i].offsetY + 8, 24, 20);
                        g.drawImage(this.images[6], this.sprites[i].offsetX - 10 - 96, this.sprites[i].offsetY + 10, 0);
                        break;
                    default:
                        break;
                }
            }
        for (int i = 0; i < this.effectCount; i++)
            if (this.effects[i].state != 0) this.effects[i].render(g, 0, 0);
        // combo counter
        if (this.stats[1] > 1) {
            // The banner slides in from the lower right by 3 px per stats[3] step, so at 4 it is
            // clipped at (122,52). At 0 it rests at (110,64), flicking between two 18 px rows.
            // Digits shift 6 px per digit, so combo 12 draws at x 148.
            if (this.stats[3] > 0) {
                g.setClip(110 + this.stats[3] * 3, 64 - this.stats[3] * 3, 59, 18);
                g.drawImage(this.images[4], 110 + this.stats[3] * 3, 46 - this.stats[3] * 3, 0);
                drawDigits(g, this.images[3], 136 + ("" + this.stats[1]).length() * 6 + this.stats[3] * 3, 82 - this.stats[3] * 3, this.stats[1], 12, 15, false);
            } else {
                g.setClip(110, 64, 59, 18);
                if (GameCanvas.tickCounter % 2 == 0) g.drawImage(this.images[4], 110, 64, 0);
                else g.drawImage(this.images[4], 110, 46, 0);
                drawDigits(g, this.images[3], 136 + ("" + this.stats[1]).length() * 6, 82, this.stats[1], 12, 15, false);
            }
        }
        // Progress Bar
        if (GameCanvas.tickCounter % 2 == 0) drawGauge(g, 0, 0, 176, this.stats[0] / 10, this.stats[2], true);
        else drawGauge(g, 0, 0, 176, this.stats[0] / 10, this.stats[2], false);
        // Counted down here during painting, so the 3 set by a miss lasts three paints. The clip
        // is reset because earlier drawing narrowed it.
        if (this.stats[4] > 0) {
            this.stats[4]--;
            g.setClip(0, 0, 176, 208);
            g.drawImage(this.images[5], 52, 44, 0);
        }
        if (GameCanvas.gameState == -5 && this.state == 49) DrawUtil.drawIcon(g, this.game.icon1Image, 3);
    }

    private void handleAction(int key) {
        switch (key) {
            // These codes are ignored in this mode.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
                break;

            case 10:
                this.game.menuCursor = 1;
                GameCanvas.gameState = -4;
                break;

            default:
                // Other codes minus 48 (the character '0') go to checkHit, so digit keys give
                // 0..9. A miss is penalized only when the stats[5] timer is not running.
                if (checkHit(key - 48)) {
                    this.stats[0] += this.level2 * 20 + 20;
                    this.stats[3] = 4;
                    if (this.stats[0] > 1000) this.stats[0] = 1000;
                    this.sprites[0].setAnim(8);
                } else {
                    if (this.stats[5] < 1) {
                        this.stats[4] = 3;
                        this.stats[1] = 0;
                        this.stats[0] -= 50;
                        this.sprites[0].setAnim(9);
                    }
                }
                break;
        }
    }

    private void onSoftKey(int key) {
    }


    /**
     * Seeds another mode. It places type 42 at (88,168) and eight type-43 sprites at x 0..168 in
     * 24 px steps on y 188. Demo mode uses level2 3 and different stats[7], [9] and [11], but
     * leaves demoMode unchanged.
     */
    private void initLevel() {
        for (int i = 0; i < this.sprites.length; i++) this.sprites[i].state = 0;
        enableBonus();
        this.stats[0] = 0;
        this.stats[1] = 0;
        this.stats[2] = 0;
        this.stats[3] = 0;
        this.stats[4] = 0;
        this.stats[5] = 2;
        this.stats[6] = 192;
        this.stats[7] = 1;
        this.stats[8] = 1;
        this.stats[9] = 30;
        this.stats[10] = 0;
        this.stats[11] = 2;
        this.stats[12] = 352;
        this.stats[13] = 160;
        if (demoMode == 0) this.level2 = 5;
        else {
            this.level2 = 3;
            this.stats[7] = 2;
            this.stats[9] = 10;
            this.stats[11] = 1;
        }
        spawnBubble(0, 42, 2, 2, 88, 168, 0, 0, 0, 0, 60);
        for (int i = 0; i < 8; i++) spawnBubble(-1, 43, 2, 2, i * 24, 188, 9, 2, 0, 0, 0);

    }

    /**
     * k holds the previous stats[8], where 1 means the last call found no landing. A j of 0 or
     * less returns at once and leaves stats[8] at 1.
     */
    public void hitEnemies(int i, int[] p, int j) {
        int k = this.stats[8];
        this.stats[8] = 1;
        if (j <= 0) return;
        if (this.sprites[0].animId != 16) if (k == 1) this.sprites[0].setAnim(16);
        for (int l = 0; l < this.sprites.length; l++) {
            if (l == i) continue;
            for (int i1 = 0; i1 < p.length; i1++)
                if (this.sprites[l].typeId == p[i1] && this.sprites[l].state > 0) {
                    int[] p1 = this.sprites[i].buildBounds(50);
                    int[] p2 = this.sprites[l].buildBounds(50);
                    // snap onto the other sprite if the overlap comes only from this step
                    if (DrawUtil.checkCollision(p1, p2) > 0) {
                        p1[1] -= j;
                        if (DrawUtil.checkCollision(p1, p2) <= 0) {
                            this.sprites[i].offsetY = p2[1] - 1;
                            this.sprites[i].chainState = this.sprites[l].chainState;
                            if (this.sprites[l].typeId == 36) this.sprites[i].chainFlag = this.sprites[l].chainFlag = 1;
                            else this.sprites[i].chainFlag = this.sprites[l].chainFlag;
                            this.stats[0] = 0;
                            this.stats[8] = 0;
                            if (k == 1) this.sprites[0].setAnim(2);
                        }
                    }
                }
        }
    }

    /**
     * Lays a row of type-43 sprites in 24 px columns from x i. Columns 0 and 9 (i+216) are always
     * filled. Columns 1..8 stay empty while randomInt(100) exceeds l and fewer than j gaps are in
     * a row. Otherwise a block of k sprites is placed, cut off after column 8, and the loop skips
     * past it. With j 2 and k 3, two empty columns at most are followed by a block of three.
     */
    private void spawnWave(int i, int j, int k, int l) {
        int i1 = 0;
        spawnBubble(-1, 43, 2, 2, i, 188, 9, this.stats[5], 0, 0, 60);
        for (int j1 = 1; j1 < 9; j1++)
            if (DrawUtil.randomInt(100) > l && i1 < j) i1++;
            else {
                i1 = 0;
                for (int l1 = 0; l1 < k; l1++)
                    if (l1 + j1 < 9) spawnBubble(-1, 43, 2, 2, i + 24 * j1 + l1 * 24, 188, 9, this.stats[5], 0, 0, 60);

                j1 += k - 1;
            }

        spawnBubble(-1, 43, 2, 2, i + 216, 188, 9, this.stats[5], 0, 0, 60);
    }

}
