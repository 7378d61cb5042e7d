/*
 * Runs three arcade modes that share one sprite pool, one popup pool and a `stats` array whose
 * slots mean different things in each mode. Each mode has three parts. Its init method frees every
 * sprite and seeds `stats` and `level2`. Its tick method spawns sprites through `spawnBubble`,
 * advances them with `updateAll` and `moveSprites`, and ends the round by copying the score into
 * `lastScore`, reporting it through `game.addScore` and setting `state` to 42. Its render method
 * draws the background, sprites, popups and the gauge. Key press and release handlers only write
 * `stats` slots, which the next tick reads. So a mode's init, tick, render and input methods must
 * be used together, because they agree on the slot layout.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameResources {
    /**
     * Owning canvas; used to report scores, to set `menuCursor` when the menu opens and to fetch
     * `icon1Image`.
     */
    GameCanvas game;

    // ── Sub-game state / position fields ─────────────────────────────────────
    protected int  state;
    /**
     * Counts down from 5 toward 1 as a round progresses; lower values give larger rewards, such as
     * (6 - level2) * 10, and denser spawns.
     */
    public    int  level2      = 5;  // current stage level
    public    int  flashCount  = 0;
    public    int  lives       = 0;

    // ── Shared sprite sheets / images ────────────────────────────────────────
    public  Image digits;
    public  Image numImgA;
    public  Image numImgB;
    public  Image bigNumImg;
    public  Image bgTileImg;
    /**
     * Static, so it outlives a round; a nonzero value skips score reporting, is added to the score
     * in level-threshold tests and changes starting values in the init methods.
     */
    public static int demoMode = 0;

    /**
     * Slot 0 is always the player; state 0 marks a free slot, which the spawn and rejection code
     * reuses.
     */
    public  Sprite[] sprites;
    public  Popup[]  effects;
    /**
     * Render loops stop at these counts, while update loops walk the whole `sprites` array.
     */
    byte effectCount  = 0;
    byte spriteCount = 0;

    public  Image[] images;

    /** General gameplay counters – meaning is sub-game specific. */
    public  int[]   stats;

    public  int[][] barRects;
    /**
     * Row 0 lists the sprite types for random spawns in `updateGame3`; row 1 holds the two enemy
     * types used there.
     */
    public  int[][] gridCells;

    // ── Game-logic fields ──────────────────────────────────────────────────────
    int  lastScore = 0;
    byte[] buffer2;
    int[]  buffer;
    String label        = "";

    /**
     * Per-tick logic for a mode where slot 0 stands for the player. `stats[0]` is the fall speed,
     * `stats[2]` the score, `stats[3]` a progress meter, `stats[4]` the bar phase and `stats[10]`
     * the steering input.
     */
    private void updateLogic() {
        // Once the player slot is freed, the round ends: the score is saved, reported under table
        // 3 unless in demo, and state 42 is set. The rest of the tick still runs.
        if (sprites[0].state == 0) {
            lastScore = stats[2];
            if (demoMode == 0) {
                game.addScore(3, stats[2]);
            }
            state = 42;
        }
        int i;

        // Extra type-36 sprites appear every 55 ticks at levels 1–2 and every 80 ticks at levels
        // 3–4; level 5 gets none.
        if (level2 <= 2) {
            if (GameCanvas.tickCounter % 55 == 0) {
                spawnBubble(-1, 36, 2, 6, -20, 108, 7, 2, 0, 0, 60);
            }
        } else if (level2 <= 4) {
            if (GameCanvas.tickCounter % 80 == 0) {
                spawnBubble(-1, 36, 2, 6, -20, 108, 7, 2, 0, 0, 60);
            }
        }

        int[] collidables = new int[] { 36, 43 };
        // `stats[6]` drops by `stats[5]` each tick, and each new wave pushes it back up by 240.
        // With `stats[5]` at 4, that is one wave every 60 ticks. When `stats[5]` is 0, only the
        // first wave is spawned.
        stats[6] -= stats[5];

        if (stats[6] < 200) {
            spawnWave(stats[6], stats[7], stats[11], stats[9]);
            stats[6] += 240;
        }

        updateAll();

        // Steering applies only while `stats[8]` is 0. Any steering move resets `chainState` to 0,
        // which re-enables the fall branch below.
        if (stats[8] == 0) {
            if (stats[10] != 0) {
                sprites[0].offsetX += stats[10];
                sprites[0].chainState = 0;
            }
        }

        moveSprites(true);
        // Before the player falls, type-36 sprites whose `chainFlag` is 1 switch to 8.
        if (sprites[0].chainState == 0) {
            for (i = 1; i < sprites.length; ++i) {
                if (sprites[i].state != 0) {
                    if (sprites[i].typeId == 36) {
                        if (sprites[i].chainFlag == 1) {
                            sprites[i].chainFlag = 8;
                        }
                    }
                }
            }

            // `hitEnemies` gets the current fall speed. The speed then grows by 5 per tick until
            // it reaches 20, going 0, 5, 10, 15, 20.
            sprites[0].offsetY += stats[0];
            hitEnemies(0, collidables, stats[0]);

            if (stats[0] < 20) {
                stats[0] += 5;
            }

            if (stats[8] != 0) {
                sprites[0].offsetX += stats[1];
            }

            // At y 198 the player lands. `chainState` 100 stops the fall branch, and animation 17
            // also turns off the x clamp below.
            if (sprites[0].offsetY > 198) {
                sprites[0].chainState = 100;
                sprites[0].setAnim(17);
                sprites[0].offsetY = 198;
            }
        }

        // The phase runs 0, 4, …, 72 and then wraps to 0, a 19-tick cycle that `renderWorld` turns
        // into a bar that grows and shrinks.
        stats[4] += 4;
        if (stats[4] > 72) {
            stats[4] = 0;
        }

        // Sprites in `chainState` 8 speed up by 3 per tick until their `chainFlag` reaches 20 or
        // more.
        for (i = 1; i < sprites.length; ++i) {
            if (sprites[i].chainState == 8
                    && sprites[i].chainFlag < 20) {
                sprites[i].chainFlag += 3;
            }
        }

        // Keeps x within 10..166. Hitting the right edge also cancels the horizontal push in
        // `stats[1]`.
        if (sprites[0].animId != 17) {
            if (sprites[0].offsetX < 10) {
                sprites[0].offsetX  = 10;
                sprites[0].chainState = 0;
            } else if (sprites[0].offsetX > 166) {
                sprites[0].offsetX  = 166;
                sprites[0].chainState = 0;
                stats[1]  = 0;
            }
        }

        // The meter gains level2 + 1 per tick, and the score gains 2.
        stats[3] += level2 + 1;
        stats[2] += 2;

        // When the meter passes 1000, level2 drops by one and the new level reloads the wave
        // parameters in `stats[7]`, `stats[9]` and `stats[11]`. The meter restarts at 0, and a
        // popup shows (6 - level2) * 10; going from 5 to 4 shows 20. At level 1 the meter is held
        // at 1000 instead.
        if (stats[3] > 1000) {
            if (level2 > 1) {
                level2--;
                switch (level2) {
                    case 1:
                        stats[7]  = 4;
                        stats[9] = 10;
                        stats[11] = 1;
                        break;
                    case 2:
                        stats[7]  = 3;
                        stats[9] = 25;
                        stats[11] = 2;
                        break;
                    case 3:
                        stats[7]  = 2;
                        stats[9] = 10;
                        stats[11] = 1;
                        break;
                    case 4:
                        stats[7]  = 2;
                        stats[9] = 30;
                        stats[11] = 2;
                        break;
                }
                stats[3] = 0;
                spawnEffectAt((6 - level2) * 10, sprites[0].offsetX, sprites[0].offsetY - 40, 1, 9);
            } else {
                stats[3] = 1000;
            }
        }
    }

    private void renderWorld(Graphics g) {
        // Anchor 36 is BOTTOM|LEFT in MIDP `Graphics`, so y 208 rests these images on the bottom
        // edge of the 176×208 area. The overlay `images[2]` shows on two ticks out of every four.
        g.drawImage(images[0], 0, 208, 36);
        if (GameCanvas.tickCounter % 4 / 2 == 0) {
            g.drawImage(images[2], 0, 208, 36);
        }

        // `stats[12]` and `stats[13]` hold the position of an object that moves left 6 px per
        // tick. After passing -30, it restarts off-screen at x 352 plus a random offset, at y 160.
        if (stats[12] > -30) {
            stats[12] -= 6;
        } else {
            stats[12]  = 352 + DrawUtil.randomInt(176);
            stats[13] = 160 + 0;
        }

        if (stats[12] < 206) {
            // A 20-px clip shows one frame of a 9-frame strip in `images[1]`, chosen by
            // `tickCounter` % 9.
            g.setClip(stats[12], stats[13] - images[1].getHeight(), 20, images[1].getHeight());
            g.drawImage(images[1], stats[12] - 20 * (GameCanvas.tickCounter % 9 / 1), stats[13], 36);
        }

        int i;
        // Type-43 sprites are painted first, from index 1, so every other sprite, including the
        // player at index 0, ends up on top of them.
        for (i = 1; i < spriteCount; ++i) {
            if (sprites[i].state != 0) {
                if (sprites[i].typeId == 43) {
                    sprites[i].paint(g, 0, 0);
                }
            }
        }

        for (i = 0; i < spriteCount; ++i) {
            if (sprites[i].state != 0) {
                if (sprites[i].typeId != 43) {
                    sprites[i].paint(g, 0, 0);
                }
            }
        }

        // Restores the full-screen clip that the frame clipping above narrowed.
        g.setClip(0, 0, 176, 208);

        // The bar hangs 50 px above the player, with x clamped to 0..140. Its length rises and
        // falls as 72 - phase past the midpoint; phase 48 gives 24. That length is painted as up
        // to three 12-px segments in yellow, orange and red-orange, so 24 fills the first two.
        if (stats[8] == 0) {
            int barX = sprites[0].offsetX - 18;
            int barY = sprites[0].offsetY - 50;
            if (barX < 0) {
                barX = 0;
            }
            if (barX > 140) {
                barX = 0x8c;
            }
            g.setColor(0);
            g.drawRect(barX, barY, 36, 6);
            int len = (stats[4] < 36) ? stats[4] : (36 - (stats[4] - 36));
            g.setColor(0xffd500);
            g.fillRect(barX + 1, barY + 1, (len < 12) ? len : 12, 4);
            if (len > 12) {
                g.setColor(0xff9900);
                g.fillRect(barX + 1 + 12, barY + 1, (len - 12 < 12) ? (len - 12) : 12, 4);
            }
            if (len > 24) {
                g.setColor(0xff5500);
                g.fillRect(barX + 1 + 24, barY + 1, (len - 24 < 12) ? (len - 24) : 12, 4);
            }
        }

        for (i = 0; i < effectCount; ++i) {
            if (effects[i].state != 0) {
                effects[i].render(g, 0, 0);
            }
        }

        // The final argument alternates each tick, and `stats[3]` / 10 maps the 0..1000 meter to
        // 0..100.
        if (GameCanvas.tickCounter % 2 == 0) {
            drawGauge(g, 0, 0, 0xB0, stats[3] / 10, stats[2], true);
        } else {
            drawGauge(g, 0, 0, 0xB0, stats[3] / 10, stats[2], false);
        }

        // The icon is drawn only when `GameCanvas.gameState` is -5 while this mode's state is 50.
        if (GameCanvas.gameState == -5 && state == 50) {
            DrawUtil.drawIcon(g, game.icon1Image, 3);
        }
    }

    // =========================================================================
    // Input handlers
    // =========================================================================

    private void handleKeyPress(int keyCode) {
        // Codes 50, 52, 53 and 54 are the MIDP keypad codes for 2, 4, 5 and 6, and they act the
        // same as the small codes beside them. Steering and action are ignored while `stats[8]` is
        // nonzero. Key 10 opens the menu by setting `gameState` to -4.
        switch (keyCode) {
            case 2:
            case 5:
            case 50:
            case 53:
                if (stats[8] == 0) {
                    sprites[0].setAnim(14);
                }
                break;
            case 4:
            case 52:
                if (stats[8] == 0) {
                    stats[10] = -4;
                    if (sprites[0].animId != 7) {
                        sprites[0].setAnim(7);
                    }
                }
                break;
            case 6:
            case 54:
                if (stats[8] == 0) {
                    stats[10] = 4;
                    if (sprites[0].animId != 6) {
                        sprites[0].setAnim(6);
                    }
                }
                break;
            case 10:
                game.menuCursor = 1;
                GameCanvas.gameState = -4;
                break;
        }
    }

    /**
     * Releasing a steering key clears the input. The animation falls back to 2 only if a walking
     * animation (6 or 7) is showing, so an action animation such as 14 plays on.
     */
    void handleKeyRelease3(int keyCode) {
        switch (keyCode) {
            case 4:
            case 6:
            case 52:
            case 54:
                stats[10] = 0;
                if (sprites[0].animId == 7 || sprites[0].animId == 6) {
                    sprites[0].setAnim(2);
                }
                break;
        }
    }

    /**
     * Frees every sprite, resets the counters and fills the meter to 1000. In demo, `demoMode` is
     * also forced to 1, so the threshold offset in `checkLevelUp` is one point. The sprite spawned
     * here is type 29 at (25, 114).
     */
    private void initLevel2() {
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i].state = 0;
        }

        enableBonus();

        stats[0]  = 0;
        stats[1]  = -8;
        stats[2]  = 0;
        stats[3] = 1000;
        stats[4]  = 0;
        stats[5]  = 0;
        stats[6]  = 0;

        if (demoMode == 0) {
            level2 = 5;
        } else {
            level2 = 5;
            demoMode = 1;
        }

        spawnBubble(0, 29, 2, 6, 25, 114, 0, 8, 0, 0, 0);
    }

    /**
     * Rewards a catch with (6 - level2) * 10 points: 10 at level 5 and 50 at level 1. The new
     * score, plus `demoMode`, is compared against `SCORE_TABLE[4][level2 - 2]`. Passing it lowers
     * level2 by one and shows an extra popup; level 1 has no further threshold.
     */
    private void checkLevelUp() {
        stats[2] += (6 - level2) * 10;
        spawnEffectAt((6 - level2) * 10, sprites[0].offsetX, sprites[0].offsetY - 40, 2, 9);
        sprites[0].setAnim(20);
        boolean flag = false;
        switch (level2) {
            case 2:
                if (stats[2] + demoMode > GameConstants.SCORE_TABLE[4][0]) {
                    level2 = 1;
                    flag = true;
                }
                break;
            case 3:
                if (stats[2] + demoMode > GameConstants.SCORE_TABLE[4][1]) {
                    level2 = 2;
                    flag = true;
                }
                break;
            case 4:
                if (stats[2] + demoMode > GameConstants.SCORE_TABLE[4][2]) {
                    level2 = 3;
                    flag = true;
                }
                break;
            case 5:
                if (stats[2] + demoMode > GameConstants.SCORE_TABLE[4][3]) {
                    level2 = 4;
                    flag = true;
                }
                break;
        }

        if (flag) {
            spawnEffectAt(0, sprites[0].offsetX, sprites[0].offsetY - 10, 1, 16);
        }

        // Each catch also refills the meter by 65, capped at 1000.
        stats[3] += 65;
        if (stats[3] > 1000) {
            stats[3] = 1000;
        }
    }

    /**
     * Starts a 20-tick blink in `renderGame`. The meter loses 150 at level 5, up to 310 at level
     * 1.
     */
    private void applyPenalty() {
        stats[4] = 20;
        stats[3] -= 150 + (5 - level2) * 40;
    }

    /**
     * Per-tick logic for the scrolling mode. Here `stats[0]` is thrust, `stats[1]` vertical
     * velocity, `stats[3]` the energy meter, `stats[4]` and `stats[5]` are effect timers,
     * `stats[6]` is the bonus cooldown and `stats[7]` the scroll counter.
     */
    private void updateGame3() {
        if (stats[6] > 0) {
            stats[6]--;
        }

        int i;
        // Every 7 ticks, up to five attempts are made to place one sprite past the right edge. A
        // placement that overlaps a sprite of the same type is freed and retried. A success, or a
        // failed spawn, ends the loop by setting i to 6.
        if (GameCanvas.tickCounter % 7 == 0) {
            for (i = 0; i < 5; ++i) {
                short s0 = (short) gridCells[0][DrawUtil.randomInt(gridCells[0].length)];
                int newIndex;
                // A tinted bonus sprite is allowed only after the 200-tick cooldown and on a roll
                // of 3 or less. Tint 1 is chosen on rolls below 60, otherwise tint 2.
                if (stats[6] <= 0
                        && DrawUtil.randomInt(100) <= 3) {
                    int tint;
                    if (DrawUtil.randomInt(100) < 60) {
                        tint = 1;
                    } else {
                        tint = 2;
                    }
                    stats[6] = 200;
                    newIndex = spawnBubble(-1, s0, 2, 0 + 6, 0 + 176 + DrawUtil.randomInt(100) + 20, 50 + DrawUtil.randomInt(158), 9, 8, 0, 0, tint);
                } else {
                    newIndex = spawnBubble(-1, s0, 2, 0 + 6, 0 + 176 + DrawUtil.randomInt(100) + 20, 50 + DrawUtil.randomInt(158), 9, 8, 0, 0, 0);
                }
                if (newIndex > -1) {
                    int[] typeFilter = new int[] { s0 };
                    // an overlapping spawn is discarded and retried
                    if (findNeighbor(newIndex, sprites, typeFilter) > -1) {
                        sprites[newIndex].state = 0;
                    } else {
                        i = 6;
                    }
                } else {
                    i = 6;
                }
            }
        }

        // At levels below 5, enemies arrive every 5 + level2 * 10 ticks, so 45 ticks at level 4
        // and 15 at level 1. They use six lanes at y 50, 80, …, 200. The first enemy type is
        // picked when the roll is below 60 + level2 * 10.
        if (level2 != 5) {
            if (GameCanvas.tickCounter % (5 + level2 * 10) == 0) {
                for (i = 0; i < 5; ++i) {
                    int animId;
                    short s0;
                    if (DrawUtil.randomInt(100) < 60 + level2 * 10) {
                        s0 = (short) gridCells[1][0];
                        animId = 4;
                    } else {
                        s0 = (short) gridCells[1][1];
                        animId = 10;
                    }
                    int newIndex = spawnBubble(-1, s0, 2, 0 + 6, 0 + 176 + DrawUtil.randomInt(100) + 40, 50 + (DrawUtil.randomInt(6) * 30), 9, animId, 0, 0, 9);
                    if (newIndex > -1) {
                        int[] typeFilter = new int[] { s0 };
                        if (findNeighbor(newIndex, sprites, typeFilter) > -1) {
                            sprites[newIndex].state = 0;
                        } else {
                            i = 6;
                        }
                    } else {
                        i = 6;
                    }
                }
            }

            // A second stream comes every 20 + level2 * 10 ticks and uses only the edge rows, y 40
            // or 208.
            if (GameCanvas.tickCounter % (20 + level2 * 10) == 0) {
                for (i = 0; i < 3; ++i) {
                    int animId;
                    short s0;
                    if (DrawUtil.randomInt(100) < 60 + level2 * 10) {
                        s0 = (short) gridCells[1][0];
                        animId = 4;
                    } else {
                        s0 = (short) gridCells[1][1];
                        animId = 10;
                    }
                    int newIndex = spawnBubble(-1, s0, 2, 0 + 6, 0 + 176 + DrawUtil.randomInt(100) + 40, 40 + (168 * DrawUtil.randomInt(2)), 9, animId, 0, 0, 9);
                    if (newIndex > -1) {
                        int[] typeFilter = new int[] { s0 };
                        if (findNeighbor(newIndex, sprites, typeFilter) > -1) {
                            sprites[newIndex].state = 0;
                        } else {
                            i = 6;
                        }
                    } else {
                        i = 6;
                    }
                }
            }
        }

        updateAll();

        moveSprites(true);

        // While thrust is held, velocity steps by 1 toward minus the player's `chainFlag`; once
        // released, it steps toward plus `chainFlag`. `chainFlag` therefore caps the speed.
        if (stats[0] != 0) {
            if (stats[1] > -sprites[0].chainFlag) {
                stats[1]--;
            }
        } else if (stats[1] < sprites[0].chainFlag) {
            stats[1]++;
        }

        if (stats[4] > 0) {
            stats[4]--;
        }
        if (stats[5] > 0) {
            stats[5]--;
        }

        sprites[0].offsetY += stats[1];

        // Stops the player at the 30..200 band and zeroes the velocity so it does not build up
        // against the edge.
        if (sprites[0].offsetY < 30) {
            sprites[0].offsetY = 30;
            stats[1] = 0;
        } else if (sprites[0].offsetY > 200) {
            sprites[0].offsetY = 200;
            stats[1] = 0;
        }

        handleHits(0);

        // The meter drains 4 per tick, so a full 1000 lasts 250 ticks without refills. At 0 the
        // round is reported under table 4.
        if (stats[3] <= 0) {
            lastScore = stats[2];
            if (demoMode == 0) {
                game.addScore(4, stats[2]);
            }

            sprites[0].setAnim(12);
            state = 42;
        } else {
            stats[3] -= 4;
        }

        // The scroll counter wraps back to 1 so it stays bounded; the render uses it only through
        // modulo.
        if (stats[7] < 252000) {
            stats[7]++;
        } else {
            stats[7] = 1;
        }
    }

    private void renderGame(Graphics g) {
        // Tiles `images[0]` across the 176-px width. Using 176/w + 2 copies leaves no gap when the
        // row is shifted left by up to one tile width.
        for (int i = 0; i < 176 / images[0].getWidth() + 2; ++i) {
            g.drawImage(images[0],
                    0 + i * images[0].getWidth() - stats[7] % images[0].getWidth(),
                    0, 0);
        }

        // The ground moves 3 px per tick through offsets 0..w-3, and a second copy placed one
        // width to the right fills the gap behind it.
        g.drawImage(images[2], -(stats[7] % (images[2].getWidth() / 3)) * 3, 208, 36);
        g.drawImage(images[2],
                -(stats[7] % (images[2].getWidth() / 3)) * 3 + images[2].getWidth(),
                208, 36);

        for (int j = 1; j < spriteCount; ++j) {
            if (sprites[j].state != 0) {
                sprites[j].paint(g, 0, 0);
                // A nonzero `pendingFrame` draws frame `pendingFrame` - 1 from the 24-px strip in
                // `images[3]` beside the sprite.
                if (sprites[j].pendingFrame != 0) {
                    AnimationLoader.clipToViewport(g, sprites[j].offsetX + 8, sprites[j].offsetY - 10, 24, 20);
                    g.drawImage(images[3],
                            (sprites[j].offsetX + 8) - 24 * (sprites[j].pendingFrame - 1),
                            sprites[j].offsetY - 10, 0);
                }
            }
        }

        // While the blink timer runs, the player is skipped on even ticks. After game over it is
        // always drawn.
        if (stats[4] <= 0 || GameCanvas.tickCounter % 2 != 0 || state == 42) {
            sprites[0].paint(g, 0, 0);
        }

        // Above 30, the `stats[5]` overlay cycles three 40-px frames every tick. From 3 to 30 it
        // shows only on two ticks of every four.
        if (stats[5] > 30) {
            g.setClip(sprites[0].offsetX - 18, sprites[0].offsetY - 24, 40, 39);
            g.drawImage(images[4],
                    (sprites[0].offsetX - GameCanvas.tickCounter % 3 * 40) - 18,
                    sprites[0].offsetY - 24, 0);
        } else if (stats[5] > 2) {
            if (GameCanvas.tickCounter % 4 / 2 == 0) {
                g.setClip(sprites[0].offsetX - 18, sprites[0].offsetY - 24, 40, 39);
                g.drawImage(images[4],
                        (sprites[0].offsetX - GameCanvas.tickCounter % 12 / 4 * 40) - 18,
                        sprites[0].offsetY - 24, 0);
            }
        } else if (stats[5] > 0) {
            g.setClip(sprites[0].offsetX - 21, sprites[0].offsetY - 24, 40, 39);
            g.drawImage(images[4],
                    (sprites[0].offsetX - (5 - stats[4]) * 40) - 21,
                    sprites[0].offsetY - 24, 0);
        }

        // Once the meter is below 400, a countdown digit, meter / 40, shows above the player; a
        // meter of 399 shows 9.
        if (stats[3] / 40 < 10) {
            drawDigits(g, digits, sprites[0].offsetX + 5, sprites[0].offsetY - 40, stats[3] / 40, 10, 12, false);
        }

        for (int i = 0; i < effectCount; ++i) {
            if (effects[i].state != 0) {
                effects[i].render(g, 0, 0);
            }
        }

        if (GameCanvas.tickCounter % 2 == 0) {
            drawGauge(g, 0, 0, 0xB0, stats[3] / 10, stats[2], true);
        } else {
            drawGauge(g, 0, 0, 0xB0, stats[3] / 10, stats[2], false);
        }

        if (GameCanvas.gameState == -5 && state == 51) {
            DrawUtil.drawIcon(g, game.icon1Image, 3);
        }
    }

    /**
     * Sets the thrust flag that `updateGame3` reads on the next tick; key 10 opens the menu.
     */
    private void startMoving(int keyCode) {
        switch (keyCode) {
            case 2:
            case 5:
            case 50:
            case 53:
                stats[0] = 1;
                break;
            case 10:
                game.menuCursor = 1;
                GameCanvas.gameState = -4;
                break;
        }
    }

    void stopMoving(int keyCode) {
        switch (keyCode) {
            case 2:
            case 5:
            case 50:
            case 53:
                stats[0] = 0;
                break;
        }
    }

    /**
     * Seeds the numbered-sprite mode: `stats[10]` is the spawn budget, `stats[11]` the most
     * sprites on screen at once, `stats[1]` the live count and `stats[3]` a 1000-point timer. Demo
     * starts at level 3 with a budget of 30 - 3 * 4 = 18.
     */
    private void initGame() {
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i].state = 0;
        }

        enableBonus();

        stats[0]  = -1;
        stats[1]  =  0;
        stats[2]  =  0;
        stats[3] = 1000;
        stats[4]  = 0x00B0;
        stats[5]  = 0;
        stats[6]  = -50;
        stats[7]  = 0;
        stats[8]  = -1;
        stats[9]  = 0;
        stats[10] = 0x000A;
        stats[11] = 0x0004;

        if (demoMode == 0) {
            level2 = 5;
        } else {
            level2 = 3;
            stats[11] = 4;
            stats[10] = 30 - level2 * 4;
        }
    }

    /** Builds a random number of the given length from the digits 1 to 9. */
    private int buildNumber(int digits) {
        // `updateSprites` calls this with at least 3 digits, and `spawnNumberedSprite` caps it at
        // 9, so `parseInt` always fits in an int.
        String s = "";
        for (int i = 0; i < digits; ++i) {
            s += DrawUtil.randomInt('\t') + 1;
        }
        return Integer.parseInt(s);
    }

    /**
     * Makes up to five attempts to launch a numbered sprite from a random side. Side 0 starts at x
     * -30 in `chainState` 7; side 1 starts at x 206 in `chainState` 9. The number comes from
     * `buildNumber`, and the checks below read it back as `pendingFrame`.
     */
    private void spawnNumberedSprite(int difficulty) {
        if (difficulty > 9) {
            difficulty = 9;
        }
        for (int i = 0; i < 5; ++i) {
            int side = DrawUtil.randomInt(2);
            int degType = 0;
            degType = buildNumber(difficulty);
            int idx = spawnBubble(-1, 36, 2, 6 + side, side * 0xEC - 30, 40 + DrawUtil.randomInt(0x94), 7 + side * 2, 3, 0, 30, degType);
            if (idx <= -1) {
                break;
            }
            // discard the new sprite if it shares a row or a leading digit with another one
            for (int j = 0; j < sprites.length; ++j) {
                if (sprites[j].state > 1
                        && j != idx) {
                    if (Math.abs(sprites[j].offsetY - sprites[idx].offsetY) < 30) {
                        sprites[idx].state = 0;
                        break;
                    }
                    if (Integer.parseInt((sprites[idx].pendingFrame + "").substring(0, 1)) == Integer.parseInt((sprites[j].pendingFrame + "").substring(0, 1))) {
                        sprites[idx].state = 0;
                        break;
                    }
                }
            }
            // A kept sprite raises the live count, spends one unit of budget and ends the
            // attempts.
            if (sprites[idx].state != 0) {
                stats[1]++;
                stats[10] -= 1;
                return;
            }
        }
    }

    private void updateSprites() {
        // Spawns one sprite while fewer than `stats[11]` are live and budget remains. Once both
        // the live count and the budget reach 0, the cap drops to 1 and a longer number follows:
        // (8 - level2) * 2 digits, so 6 at level 5. Higher levels get two 9-digit sprites instead.
        if (stats[1] < stats[11]
                && stats[10] > 0) {
            spawnNumberedSprite(8 - level2);
        } else if (stats[1] <= 0 && stats[10] <= 0) {
            stats[11] = 1;
            if ((8 - level2) * 2 < 11) {
                spawnNumberedSprite((8 - level2) * 2);
            } else {
                spawnNumberedSprite(9);
                spawnNumberedSprite(9);
            }
        }
        updateAll();
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i].state > 1) {
                // State 7 moves right and wraps to -16 past 224 plus 16 px per two extra digits; a
                // 5-digit number wraps past 256. State 9 mirrors this leftward. State 8 falls with
                // speed growing by 2 up to 30 and is freed below 238.
                if (sprites[i].chainState == 7) {
                    sprites[i].offsetX += sprites[i].chainFlag;
                    if (sprites[i].offsetX > 224 + (new StringBuffer().append("").append(sprites[i].pendingFrame).toString().length() - 1) / 2 * 16) {
                        sprites[i].offsetX = -16;
                    }
                } else if (sprites[i].chainState == 9) {
                    sprites[i].offsetX -= sprites[i].chainFlag;
                    if (sprites[i].offsetX < -48 - (new StringBuffer().append("").append(sprites[i].pendingFrame).toString().length() - 1) / 2 * 16) {
                        sprites[i].offsetX = 192;
                    }
                } else if (sprites[i].chainState == 8) {
                    if (sprites[i].chainFlag < 30) {
                        sprites[i].chainFlag += 2;
                    }
                    sprites[i].offsetY += sprites[i].chainFlag;
                    if (sprites[i].offsetY > 238) {
                        sprites[i].state = 0;
                    }
                }
            }
        }

        // The timer drains 2 per tick at level 1 and 1 per tick at the other levels.
        if (level2 < 2) {
            stats[3] -= 2;
        } else if (level2 < 1) {
            stats[3] -= 3;
        } else {
            stats[3] -= 1;
        }

        // When the timer runs out, the round is reported under table 5, and the timer is clamped
        // to 0 for display.
        if (stats[3] < 0) {
            lastScore = stats[2];
            if (demoMode == 0) {
                game.addScore(5, stats[2]);
            }
            state = 42;
            stats[3] = 0;
        }
    }

    /**
     * Draws a box of 16-px tiles from `images[1]`: two end caps with `extraWidth` middle tiles
     * between them, 32 + 16 * extraWidth wide. With `yOffset` 1 the box starts 16 px right of x;
     * otherwise it ends 16 px left of x. `yOffset` also picks the sheet row, and the tick picks
     * one of two 48-px-apart frames.
     */
    private void drawCounter(Graphics g, int x, int y, int extraWidth, int yOffset, int leftVal, int rightVal) {
        int cx;
        if (yOffset == 1) {
            cx = x + 16;
        } else {
            cx = x - 16 - 32 - 16 * extraWidth;
        }
        g.setClip(cx, y, 16, 16);
        g.drawImage(images[1], cx - GameCanvas.tickCounter % 2 * 48, y - yOffset * 16, 0);
        g.setClip(cx + 16 + extraWidth * 16, y, 16, 16);
        g.drawImage(images[1], (cx + extraWidth * 16 - 16) - GameCanvas.tickCounter % 2 * 48, y - yOffset * 16, 0);
        for (int k = 0; k < extraWidth; ++k) {
            g.setClip(cx + 16 + k * 16, y, 16, 16);
            g.drawImage(images[1], (cx + k * 16) - GameCanvas.tickCounter % 2 * 48, y - yOffset * 16, 0);
        }
        // Each digit is 8 px wide. `tx` is the right end of the digit span centered in the box,
        // and `rightVal` is drawn just left of `leftVal`. With `extraWidth` 1, `leftVal` 12 and
        // `rightVal` 5: the box is 48 px, the digits 24 px, and `tx` = cx + 36. A `rightVal` of -1
        // draws `leftVal` alone.
        int totalW = 32 + 16 * extraWidth;
        int digitsW;
        if (rightVal > -1) {
            digitsW = ((new StringBuffer().append("").append(leftVal).toString()).length() + (new StringBuffer().append("").append(rightVal).toString()).length()) * 8;
        } else {
            digitsW = (new StringBuffer().append("").append(leftVal).toString()).length() * 8;
        }
        int tx = cx + (totalW - digitsW) / 2 + digitsW;
        drawDigits(g, numImgA, tx, y + 2, leftVal, 8, 11, false);
        if (rightVal > -1) {
            drawDigits(g, numImgB, tx - (new StringBuffer().append("").append(leftVal).toString()).length() * 8, y + 2, rightVal, 8, 11, false);
        }
    }

}
