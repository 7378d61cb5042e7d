/*
 * Runs three mini-games that share one sprite pool, one effect pool and the stats array, whose
 * slots mean something different in each game. A grid-pick game moves a wrapping cursor and scores
 * a cell match. A stacking game carries a piece on a swinging carrier, drops it and scores how
 * closely it lands on the piece below. A bubble game drops numbered bubbles that digit keys target
 * and shoot until they pop. Each game has an init method that resets sprites and stats and must
 * run before its update or paint method, plus key handlers. The stacking and bubble games end by
 * storing lastScore and setting phase to 42.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    GameCanvas game;
    /**
     * Set to 42 when the stacking or bubble game ends; the paint methods draw the badge icon only
     * while it is 55 (stacking) or 56 (bubbles) and the canvas state is -5.
     */
    protected int phase;
    /**
     * Difficulty step. Stacking counts up from 1 after each finished tower; the bubble game counts
     * down from 5 or 3 as the score passes thresholds, and a lower value spawns bubbles faster.
     */
    public int level = 5;
    public Image title;
    public Image bubbleImage;
    public int release = 0;
    public static int total = 0;
    /**
     * Scores are submitted through insertScore only when this is 0; the bubble game in a non-zero
     * mode overwrites it with 300, which popBubble adds to the score before comparing it with
     * level thresholds.
     */
    public static int mode = 0;
    public ClipHelper loader;
    public Sprite[] sprites;
    public Effect[] effects;
    /**
     * The paint methods draw only the first effectCount effects and the first spriteCount sprites,
     * though the update loops walk the full arrays.
     */
    byte effectCount = 0;
    byte spriteCount = 0;
    public Image[] images;
    public String[] labels;
    /**
     * Shared scratch state: each game's init method gives the slots their meaning, so a slot read
     * in one game means nothing in another.
     */
    public int[] stats;
    /**
     * Bubble slots, allocated 25 by 9 in startBubbleLevel: column 0 holds the slot state, 1 and 2
     * the position, 3 the sway offset, 4 the sway direction, 5 the hits taken, 6 the number 1 to
     * 9, 7 the sway speed and 8 the special flag.
     */
    short[][] grid;

    /**
     * Score copied when a game ends.
     */
    int lastScore = 0;
    int bonus2 = 0;
    String text = "";

    // event hook: key pressed event
    private void handleKeyPress(int keyCode) {
        if (this.stats[15] >= 0 && this.stats[18] <= 0) {
            switch (keyCode) {

                // Digit '2' (code 50) or code 2 moves up, wrapping from row 0 to the last row,
                // stats[1] - 1.
                case 2:
                case 50:
                    stats[17]--;
                    if (stats[17] < 0)
                        stats[17] = stats[1] - 1;
                    break;

                // Down wraps past the last row back to 0; left and right below work the same way
                // on the column within stats[0].
                case 8:
                case 56:
                    stats[17]++;
                    if (stats[17] >= stats[1])
                        stats[17] = 0;
                    break;

                case 4:
                case 52:
                    stats[16]--;
                    if (stats[16] < 0)
                        stats[16] = stats[0] - 1;
                    break;

                case 6:
                case 54:
                    stats[16]++;
                    if (stats[16] >= stats[0])
                        stats[16] = 0;
                    break;

                case 5:
                case 53:
                    // The cursor's row-major cell index is compared with the target stats[4]: with
                    // 4 columns, column 2 row 1 gives 2 + 1 * 4 = 6.
                    if (stats[16] + stats[17] * stats[0] == stats[4]) {
                        // A hit refills the gauge stats[3] by 400, capped at 1000, and scores 50 +
                        // level * 30, which is 110 at level 2.
                        stats[3] += 400;
                        stats[2] += 50 + level * 30;
                        if (stats[3] > 1000) {
                            stats[3] = 1000;
                        }
                        // -2 fails the stats[15] >= 0 check, so no more cursor keys are taken
                        // after a correct pick.
                        stats[15] = -2;
                        // Position of the selected cell
                        int cellWidth = 40;
                        int cellHeight = 45;
                        int col = stats[16];
                        int row = stats[17];
                        // The board is centred in a 208-wide area. With 4 columns, (208 - 160) / 2
                        // + 25 = 49, so column 2 lands at 49 + 80 = 129. Vertically, 3 rows give
                        // (185 - 135) / 2 + 44 = 69.
                        int baseX = (208 - stats[0] * cellWidth) / 2 + 25;
                        int baseY = (185 - stats[1] * cellHeight) / 2 + 23 + 21;
                        int explosionX = baseX + col * cellWidth;
                        int explosionY = baseY + row * cellHeight;
                        spawnSprite(-1, 36, 2, 13, explosionX,
                                explosionY, 6, 12, 0, 0, 0);
                        // The same award amount is passed to activateSprite at the cell position.
                        activateSprite((50 + level * 30), explosionX,
                                explosionY, 2, 10);
                    } else {
                        // A wrong pick sets stats[18] to 5, which blocks input until it drops to 0
                        // or below, and costs 70 gauge points with no lower bound here.
                        stats[18] = 5;
                        stats[3] = stats[3] - 70;
                    }
                    break;

                default:
                    break;
            }
        }
        // Code 10 sets menuSelection to 1 and the canvas state to -4, even while grid input is
        // blocked.
        if (keyCode == 10) {
            this.game.menuSelection = 1;
            GameCanvas.state = -4;
        }
    }

    private void onKeyReleased(int keyCode) {
    }

    /**
     * Resets the stacking game. It clears every sprite, then spawns the carrier (slot 0) near the
     * top, the first piece (slot 2, image 47 to 49) just under it and the base (slot 1, image 45)
     * at the bottom. stats[4] = 1 and stats[5] = 2 make the base the landing target and slot 2 the
     * carried piece.
     */
    private void initPlayState() {
        for (int i = 0; i < this.sprites.length; i++) {
            this.sprites[i].state = 0;
        }
        checkGameOver();
        this.stats[0] = 0; // accumulated horizontal deviation
        this.stats[1] = 1; // stack state
        this.stats[2] = 0; // score
        // The gauge is shown as stats[3] / 10.
        this.stats[3] = 1000;
        this.stats[4] = 1; // sprite the next piece lands on
        this.stats[5] = 2; // falling piece
        this.stats[6] = 1; // carrier direction
        this.stats[7] = 4; // carrier speed
        this.stats[8] = 4; // carrier maximum speed
        this.stats[9] = 3; // fall speed
        this.stats[10] = 0; // drop cooldown
        // Slots 11 to 13 drive the base sway: direction, current speed and top speed. A top speed
        // of 0 keeps the base still until level 4.
        this.stats[11] = 1;
        this.stats[12] = 0;
        this.stats[13] = 0;
        spawnSprite(0, 46, 2, 2, 104, 40, 0, 0, 0, 0, 0);
        spawnSprite(2, 47 + GfxUtil.randomBelow(3), 2, 2, 104, 48, 0, 4, 0, 0,
                0);

        spawnSprite(1, 45, 2, 2, 104, 198, 0, 0, 0, 0, 0);
        // Both branches start at level 1.
        if (mode == 0) {
            level = 1;
        }
        else {
            level = 1;
        }
    }

    /**
     * Advances the stacking game by one frame. A state machine on stats[1] covers 1 carry, 2 fall,
     * 3 tower done, 4 topple, 5 missed, 6 game over and 7 base sliding back in; the base sway
     * follows. Landing is detected with findCollision against the whole sprite array.
     */
    private void updateGame() {
        update3();

        // The cooldown is set to 10 after each landing; handleDropKey refuses a drop until it
        // reaches 0.
        if (stats[10] > 0)
            stats[10]--; // Decrement cooldown

        if (stats[1] == 1) { // carrying
            if (sprites[0].kind != 2) {
                sprites[0].setKind(2);
            }
            // Check collision with walls
            if ((stats[6] > 0)
                    && (sprites[0].drawOffsetX > (208
                            - (stats[8] + 1) * stats[8] / 2 - 10)))
            {
                if (stats[7] > 0) {
                    stats[7]--; // decrement by 1
                } else {
                    stats[6] = stats[6] * -1;
                }
            } else if ((stats[6] < 0)
                    && (sprites[0].drawOffsetX < ((stats[8] + 1) * stats[8] / 2
                            + 10)))
            {
                if (stats[7] > 0) {
                    stats[7]--; // decrement by 1
                } else {
                    stats[6] = stats[6] * -1;
                }
            } else {
                if (stats[7] < stats[8]) {
                    stats[7]++; // increment by 1
                }
            }

            // Update sprite position
            sprites[0].drawOffsetX += stats[7] * stats[6];
            // The carried piece moves by the same amount, so it stays under the carrier.
            sprites[stats[5]].drawOffsetX += stats[7] * stats[6];

        } else if (stats[1] == 2) { // falling
            if (sprites[0].kind != 5) {
                sprites[0].setKind(5);
            }

            // Fall speed grows by 1 per frame up to 12; only initPlayState sets it to 3.
            if (stats[9] < 12) {
                stats[9]++;
            } // accelerate fall

            sprites[stats[5]].drawOffsetY += stats[9];

            int n3 = findCollision(stats[5], this.sprites, null);
            if (n3 != -1) {
                // Only touching the current landing target counts; hitting any other sprite goes
                // to the topple state.
                if (n3 == stats[4]) {
                    // Image 45 is the base: landing on it needs no alignment and scores level *
                    // 50.
                    if (sprites[stats[4]].index == 45) {
                        stats[2] += level * 50;

                        activateSprite((level * 50),
                                sprites[stats[5]].drawOffsetX,
                                sprites[stats[5]].drawOffsetY - 16, 2, 10);

                        // Snaps the piece on top, using the fourth value of the target's
                        // getBounds(50) as its height. The piece then becomes the new target, and
                        // a new piece spawns at the carrier's x.
                        sprites[stats[5]].drawOffsetY = sprites[stats[4]].drawOffsetY
                                - sprites[stats[4]].getBounds(50)[3];
                        stats[4] = stats[5];
                        stats[5] = spawnSprite(-1, 47 + GfxUtil.randomBelow(3), 2, 2,
                                sprites[0].drawOffsetX, 48, 0, 4, 0, 0, 0);
                        stats[1] = 1;
                        stats[10] = 10;
                    } else {
                        // Landing more than 8 pixels off the piece below topples the tower at
                        // once. The offset still goes into stats[0], so the topple leans the right
                        // way.
                        if ((Math
                                .abs(sprites[stats[5]].drawOffsetX
                                        - sprites[stats[4]].drawOffsetX)) > 8) {
                            stats[0] += sprites[stats[5]].drawOffsetX
                                    - sprites[stats[4]].drawOffsetX;
                            stats[1] = 4; // fail
                        } else {
                            // Good hit
                            int deviation = sprites[stats[5]].drawOffsetX
                                    - sprites[stats[4]].drawOffsetX;
                            // stats[0] sums the offsets of the whole tower; beyond 15 either way
                            // the tower topples even if each drop was within 8.
                            stats[0] += deviation;
                            if (Math.abs(stats[0]) > 15) {
                                stats[1] = 4; // fail
                            } else {
                                // Points fall by 6 per pixel of offset: offset 3 at level 2 gives
                                // 60 - 18 + 30 = 72, and offset 8 at level 1 gives 27.
                                int points = 60 - Math.abs(deviation) * 6
                                        + level * 15;
                                stats[2] += points;

                                activateSprite(points,
                                        sprites[stats[5]].drawOffsetX,
                                        sprites[stats[5]].drawOffsetY - 16, 2,
                                        10);

                                // Lock in position

                                sprites[stats[5]].drawOffsetY = sprites[stats[4]].drawOffsetY
                                        - sprites[stats[4]].getBounds(50)[3];
                                stats[4] = stats[5];
                                stats[10] = 10;
                                // A placed piece still below y 70 leaves room for another;
                                // otherwise the tower is complete and state 3 slides it away.
                                if (sprites[stats[4]].drawOffsetY > 70) {
                                    // room left, spawn the next piece
                                    stats[5] = spawnSprite(-1, 47 + GfxUtil.randomBelow(3), 2, 2,
                                            sprites[0].drawOffsetX, 48, 0, 4, 0,
                                            0, 0);
                                    stats[1] = 1;
                                } else {
                                    stats[1] = 3; // success slide
                                }

                            }
                        }
                    }
                } else {
                    stats[1] = 4; // fail
                }

                if (stats[1] == 4) { // fail
                    // Every piece sprite (image 47 to 49) from slot 2 on gets kind 6 or 7,
                    // depending on the sign of the summed offset.
                    for (int i = 2; i < this.sprites.length; i++) {
                        if (this.sprites[i].index >= 47
                                && this.sprites[i].index <= 49) {
                            if (stats[0] > 0) {
                                sprites[i].setKind(6);
                            } else {
                                sprites[i].setKind(7);
                            }
                        }
                    }
                }

            } else {
                // A piece that hits nothing and passes y 193 is a miss.
                if (sprites[stats[5]].drawOffsetY > 193) {
                    stats[1] = 5; // missed, fell to the bottom
                }
            }
        } else if (stats[1] == 3) { // success
            // Slide everything to the left
            boolean all6 = true;
            // Moves the base and pieces 8 pixels left per frame until all are at or left of -10;
            // all6 stays true only on a frame where nothing moved. The carrier in slot 0 is not
            // moved.
            for (int i = 1; i < this.sprites.length; i++) {
                if (this.sprites[i].drawOffsetX > -10) {
                    this.sprites[i].drawOffsetX -= 8;
                    all6 = false;
                }
            }
            if (all6) {
                stats[1] = 7; // slide in
                activateSprite(0, 104, 104, 1, 15);
                for (int i = 2; i < this.sprites.length; i++) {
                    this.sprites[i].state = 0;
                }
                // Clears the pieces and parks the base at x 208, so state 7 slides it back to 104
                // in 13 steps of 8.
                this.sprites[1].drawOffsetX = 208;

            }
        } else if (stats[1] == 4) { // fail
            // Animate all pieces falling
            boolean allOffScreen = true;
            // Each toppling piece uses layer as its own fall speed, growing to 18, drifts 3 pixels
            // toward the lean and gets kind 17 past y 193. The state moves to 6 only once no piece
            // sprite from slot 2 on has a non-zero state, which this loop never sets itself.
            for (int i = 2; i < this.sprites.length; i++) {
                if (this.sprites[i].state != 0
                        && this.sprites[i].index >= 47
                        && this.sprites[i].index <= 49) {
                    allOffScreen = false;
                    if (this.sprites[i].kind != 17) {
                        if (sprites[i].layer < 18) {
                            sprites[i].layer++;
                        }

                        if (stats[0] > 0) {
                            sprites[i].drawOffsetX += 3;
                        } else {
                            sprites[i].drawOffsetX -= 3;
                        }
                        sprites[i].drawOffsetY += sprites[i].layer;
                        if (this.sprites[i].drawOffsetY > 193) {
                            this.sprites[i].setKind(17);
                        }
                    }
                }
            }
            if (allOffScreen) {
                stats[1] = 6; // game over
            }
        } else if (stats[1] == 5) { // last miss
            // Waits for the missed piece's state to reach 0 after kind 17 is set.
            if (sprites[stats[5]].state != 0) {
                if (this.sprites[stats[5]].kind != 17) {
                    this.sprites[stats[5]].setKind(17);
                }
            } else {
                stats[1] = 6; // game over
            }
        } else if (stats[1] == 6) { // game over
            // Runs on every frame while stats[1] stays 6; the score goes to insertScore slot 8
            // only in mode 0.
            this.lastScore = stats[2];
            if (mode == 0) {
                this.game.insertScore(8, stats[2]);
            }
            this.phase = 42;
        } else if (stats[1] == 7) {
            // Slide back in
            if (sprites[1].drawOffsetX > 104) {
                sprites[1].drawOffsetX -= 8;
            } else {
                // Once the base is back at 104, a new tower starts: a piece is spawned, the base
                // becomes the target again and the summed offset is cleared.
                stats[1] = 1;
                // Spawn next piece
                stats[5] = spawnSprite(-1, 47 + GfxUtil.randomBelow(3), 2, 2,
                        sprites[0].drawOffsetX, 48, 0, 4, 0, 0, 0);
                stats[4] = 1;
                stats[0] = 0;

                // Increase difficulty
                level++;
                // Each level sets the carrier's top speed stats[8] and the base's top sway speed
                // stats[13]; from level 6 on they stay at 6 and 2.
                switch (level) {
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

        // Move the stack base and placed pieces if active (stats[13] > 0)
        if ((stats[13] != 0) && (stats[1] == 1 || stats[1] == 2)) {
            // Base sway runs only while carrying or falling. It uses the carrier's
            // brake-and-reverse rule with slots 11 to 13, judged on the base's x; with max 2 the
            // margin is 3 + 10 = 13.
            if (stats[11] > 0 && sprites[1].drawOffsetX > (208 - (stats[13] + 1)
                    * stats[13] / 2 - 10)) {
                if (stats[12] > 0) {
                    stats[12]--;
                } else {
                    stats[11] = stats[11] * -1;
                }
            } else if (stats[11] < 0 && sprites[1].drawOffsetX < (
                    (stats[13] + 1) * stats[13] / 2 + 10))
            // Check collision with walls
            {
                if (stats[12] > 0) {
                    stats[12]--;
                } else {
                    stats[11] = stats[11] * -1;
                }
            } else {
                if (stats[12] < stats[13]) {
                    stats[12]++;
                }
            }
            // Update sprite position
            for (int i = 1; i < this.sprites.length; i++) {
                // Everything in state 2 from slot 1 on moves with the base, except the carried or
                // falling piece, so the placed tower sways as one.
                if (this.sprites[i].state == 2 && i != stats[5]) {
                    sprites[i].drawOffsetX += stats[12] * stats[11];
                }
            }
        }
    }

    /**
     * Draws the stacking game. The background is anchored at y 208 with anchor 36, which is BOTTOM
     * | LEFT. Live sprites and effects come next, then falling particles, then the gauge with a
     * flag that alternates each frame.
     */
    private void paintGame2(Graphics g) {
        // Draw background bottom
        g.drawImage(this.images[0], 0, 208, 36);

        // Draw sprites
        for (int i = 0; i < this.spriteCount; i++) {
            if (sprites[i].state != 0) {
                sprites[i].draw(g, 0, 0);
            }
        }

        // Draw effects
        for (int i = 0; i < this.effectCount; i++) {
            if (effects[i].active != 0) {
                effects[i].draw(g, 0, 0);
            }
        }

        paintEffects(g);

        // Draw gauge at bottom (animates)
        if (GameCanvas.frameCounter%2==0) drawGauge(g, 0, 0, 208, stats[3]/10, stats[2], true);
        else drawGauge(g, 0, 0, 208, stats[3]/10, stats[2], false);
        
        
        if (GameCanvas.state == -5 && this.phase == 55) {
            GfxUtil.drawSideIcon(g, this.game.badgeIcon, 3);
        }
    }

    // Drops the carried piece
    private void handleDropKey(int keyCode) {
        switch (keyCode) {
            case 5:
            case 53:
                // A drop is taken only while carrying and after the 10-frame landing cooldown, so
                // a press right after a landing is ignored.
                if (stats[1] == 1 && stats[10] <= 0) {
                    stats[1] = 2;
                }
                break;
            case 10:
                this.game.menuSelection = 1;
                GameCanvas.state = -4;
                break;
            default:
                break;
        }
    }

    private void onKeyRepeat(int keyCode) {
    }

    /**
     * Resets the bubble game: clears the sprites, spawns the player in slot 0, allocates a fresh
     * 25-slot grid and drops the first bubble.
     */
    private void startBubbleLevel() {
        // Clear sprites
        for (int i = 0; i < this.sprites.length; i++) {
            this.sprites[i].state = 0;
        }
        checkGameOver();
        this.stats[0] = 0; // bubbles that reached the bottom
        // A positive stats[1] shows the images[5] overlay and blocks aiming; paintBubbles counts
        // it down.
        this.stats[1] = 0;
        this.stats[2] = 0; // score
        this.stats[3] = 1000;
        this.stats[4] = 0; // targeted bubble number
        this.stats[5] = 0; // shot interval counter
        this.stats[6] = 10; // fall speed
        this.stats[7] = 0;
        this.stats[8] = 0;
        this.stats[9] = 0;
        this.stats[10] = 0;
        this.stats[11] = 0;
        this.stats[12] = 0;
        this.stats[13] = 0;

        // Player
        spawnSprite(0, 56, 2, 2, 104, 198, 0, 1, 0, 0, 0);

        // 25 bubble slots: [i][0]: 0=empty, 1=active, >1=popping, [i][1]: x, [i][2]: y,
        // [i][3]: offset x, [i][8]: special
        this.grid = new short[25][9];

        // Mode 0 starts at level 5 at normal speed. Other modes start at level 3 with fall speed
        // 16 and set mode to 300, so the level thresholds in popBubble come 300 points sooner.
        if (mode == 0) {
            level = 5;
        }
        else {
            level = 3;
            stats[6] = 16;// fall speed x1.6
            mode = 300;
        }
        spawnBubble(-1);
    }

    /**
     * Fills slot c, or with -1 the first slot whose state is not positive. Returns that slot, or
     * -1 when none is free.
     */
    private int spawnBubble(int c) {
        if (c == -1) {
            int i = 0;
            try {
                // With all 25 slots in use, the scan runs off the end of the grid, and the array
                // exception is turned into -1.
                while (this.grid[i][0] > 0) {
                    i++;
                } // Find empty slot
            } catch (Exception e) {
                return -1;
            }
            c = i; // index of the empty slot
        } else {
            if (c >= grid.length) {
                return -1; // Out of space check
            }
        }

        this.grid[c][0] = 1; // Mark as active
        this.grid[c][1] = (short) (10 + GfxUtil.randomBelow(158)); // Random x position
        this.grid[c][2] = (short) (-10 - GfxUtil.randomBelow(10)); // Start just
                                                                   // above
                                                                   // screen
        this.grid[c][3] = 0;
        // Direction 1 makes the bubble sway right first.
        this.grid[c][4] = 1;
        // grid [x][5] = hits taken
        this.grid[c][5] = 0;
        // grid [x][6] = bubble number 1 to 9
        this.grid[c][6] = (short) (GfxUtil.randomBelow(9) + 1);
        // grid [x][3] = initial sway offset
        this.grid[c][3] = (short) (GfxUtil.randomBelow(9) + 1);
        // grid[bal][8] = special bubble
        if ((GfxUtil.randomBelow(100) < 4))
            this.grid[c][8] = 1;
        else
            this.grid[c][8] = 0;

        return c;
    }

    /**
     * Advances the bubble game by one frame: spawns bubbles on a timer, moves and sways each
     * active bubble, advances pops, fires at the target and walks the player back and forth.
     */
    private void updateBubbles() {
        // Spawn logic
        int spawnRate = 7 + (level - 1) * 4;
        if (GameCanvas.frameCounter % spawnRate == 0) {
            spawnBubble(-1);
        }

        update3();
        movePieces(false);

        int i;
        for (i = 0; i < this.grid.length; i++) {
            if (this.grid[i][0] == 1) {
                 
                int y;
                // Move bubble
                 
                int extend = 0;// extra sway speed
                // targeted bubbles fall slower
                if (grid[i][6] == stats[4]) {
                    y = stats[6] / 3;
                } else {
                    y = stats[6];
                }
                // Whole pixels are added each frame, and the tenths become an extra pixel every 11
                // - tenths frames: with 16, a bubble moves 1 pixel per frame plus 1 more every 5th
                // frame. The test reads stats[6] % 10, so with 10 a targeted bubble gets 3, adds 0
                // and never gets the extra pixel.
                this.grid[i][2] += y / 10;
                if (stats[6] % 10 != 0 && ((GameCanvas.frameCounter % (11 - (y % 10))) == 0)) {
                    this.grid[i][2] += 1;
                }

                // Past y 178 the bubble is lost and counted in stats[0]; the fourth loss ends the
                // game, with insertScore slot 9 used in mode 0.
                if (this.grid[i][2] > 178) {
                    this.grid[i][0] = 0;

                    this.stats[0]++;

                    if (this.stats[0] > 3) {
                        this.lastScore = this.stats[2];
                        if (mode == 0) {
                            this.game.insertScore(9, this.stats[2]);
                        }
                        this.phase = 42;
                    }

                }
                // Sway: offset column 3 moves by speed column 7 in direction column 4, speeding up
                // to 3. Past 6 either way it slows by 1 per frame and reverses once the speed is
                // down to 1.
                if (this.grid[i][4] == 1) {
                    this.grid[i][3] += this.grid[i][7];
                    if (this.grid[i][3] > 6) {
                        if (this.grid[i][7] > 1) {
                            this.grid[i][7]--;// decrement by 1
                        } else {
                            this.grid[i][4] = -1;
                        }
                    } else if (this.grid[i][7] < (3 + extend)) {
                        this.grid[i][7]++;// increment by 1
                    }
                } else if (this.grid[i][4] == -1) {
                    this.grid[i][3] -= this.grid[i][7];
                    if (this.grid[i][3] < -6) {
                        if (this.grid[i][7] > 1) {
                            this.grid[i][7]--;// decrement by 1
                        } else {
                            this.grid[i][4] = 1;
                        }
                    } else if (this.grid[i][7] < (3 + extend)) {
                        this.grid[i][7]++;// increment by 1
                    }
                }

            } else if (this.grid[i][0] > 1) {
                // A popped bubble counts from 2 to 3 and is freed on the next frame, so its burst
                // frame is drawn twice.
                this.grid[i][0]++;
                if (this.grid[i][0] > 3) {
                    this.grid[i][0] = 0;
                }
            }
        }

        // Shooting: stats[4]=targeted bubble, stats[5]=interval counter
        if (stats[4] > 0) {
            // While a number is targeted, stats[5] counts down. Each time it reaches 0, every
            // active bubble with that number takes a hit and the count restarts at 2, giving a
            // shot every other frame.
            stats[5]--;
            if (stats[5] <= 0) {
                popBubble(stats[4]);
                stats[5] = 2; // Interval between shots (in frames) for rapid
                              // firing
            }
        }

        // Player movement
        if (this.sprites[0].layer == 1) {
            // The player's layer is its walk state: 1 walks right, -1 walks left, and values
            // beyond ±1 are a pause that steps 1 toward ±1 per frame. Reaching x 192 sets -21, so
            // the player waits 20 frames, walks left to 35, then waits at 21 the same way.
            if (this.sprites[0].kind == 2 || this.sprites[0].kind == 6) {
                this.sprites[0].drawOffsetX += 3;
                if (this.sprites[0].kind != 6) {
                    this.sprites[0].setKind(6); // Right Anim
                }
                if (this.sprites[0].drawOffsetX > 192) {
                    this.sprites[0].layer = -21;
                    this.sprites[0].setKind(2);
                }
            }
        } else if (this.sprites[0].layer == -1) {
            if (this.sprites[0].kind == 2 || this.sprites[0].kind == 7) {
                this.sprites[0].drawOffsetX -= 3;
                if (this.sprites[0].kind != 7) {
                    this.sprites[0].setKind(7); // Left Anim
                }
                if (this.sprites[0].drawOffsetX < 35) {
                    this.sprites[0].layer = 21;
                    this.sprites[0].setKind(2);
                }
            }
        } else if (this.sprites[0].layer > 1) {
            this.sprites[0].layer--;
        } else if (this.sprites[0].layer < -1) {
            this.sprites[0].layer++;
        }
    }

    private void paintBubbles(Graphics g) {
        // Draw background bottom
        g.drawImage(this.images[0], 0, 208, 36);

        // Draw sprites
        for (int i = 0; i < this.spriteCount; i++) {
            if (sprites[i].state != 0) {
                sprites[i].draw(g, 0, 0);
            }
        }

        // Draw grid
        for (int i = 0; i < this.grid.length; i++) {
            if (this.grid[i][0] == 1) {
                // images[3] is a strip of 35-pixel frames. Clipping a 35 by 35 window and shifting
                // the strip left by hits * 35 shows the frame for the hits taken, from 0 to 7.
                g.setClip(grid[i][1] + grid[i][3], grid[i][2], 35, 35);
                g.drawImage(this.images[3], grid[i][1] - grid[i][5] * 35 + this.grid[i][3], grid[i][2], 0);
                
                // A special bubble also shows the second 24-pixel frame of images[6] in a 24 by 20
                // window near the bubble's bottom.
                if (grid[i][8] == 1) {
                    g.setClip(grid[i][1] + grid[i][3]+8, grid[i][2] + 25, 24, 20);
                    g.drawImage(this.images[6], grid[i][1] + grid[i][3]+8 - 24, grid[i][2] + 25, 0);
                }
                drawNumber(g, bubbleImage, grid[i][1] + 22 + grid[i][3], grid[i][2] + 12 + 13, grid[i][6], 8,
                        11, false);
            } else if (this.grid[i][0] > 1) {
                g.setClip(grid[i][1] + grid[i][3], grid[i][2], 35, 35);
                // A popping bubble shows frame 8 of the strip, since 280 is 8 * 35.
                g.drawImage(this.images[3], grid[i][1] - 280 + this.grid[i][3], grid[i][2], 0);
            }
        }

        // Draw effects
        for (int i = 0; i < this.effectCount; i++) {
            if (effects[i].active != 0) {
                effects[i].draw(g, 0, 0);
            }
        }

        // Resets the clip to the full 208 by 208 area after the per-bubble clips.
        g.setClip(0, 0, 208, 208);
        if (stats[1] > 0) {
            // The overlay counter is decremented here in paint, so it lasts as many painted frames
            // as its starting value; anchor 17 is TOP | HCENTER.
            stats[1]--;
            g.drawImage(this.images[5], 104, 104, 17);
        }
        // Draw one row of markers per bubble that reached the bottom
        if (stats[0] > 0) {
            // Draws one row of three images[4] per lost bubble, at x 0, 94 and 188, with rows 14
            // pixels apart: row 1 at y 194, row 3 at 166.
            for (int i2 = 1; i2 < stats[0] + 1; i2++) {
                for (int ii = 0; ii < 3; ii++) {
                    g.drawImage(this.images[4], ii * 94, 208 - 14 * i2, 0);
                }
            }
        }

        paintEffects(g);

        // Draw gauge at bottom
        if (GameCanvas.frameCounter%2==0) drawGauge(g, 0, 0, 208, stats[3]/10, stats[2], true);
        else drawGauge(g, 0, 0, 208, stats[3]/10, stats[2], false);
        
        
        if (GameCanvas.state == -5 && this.phase == 56) {
            GfxUtil.drawSideIcon(g, this.game.badgeIcon, 3);
        }
    }

    /**
     * Hits every active bubble numbered c1, or with -10000 every active bubble, and returns
     * whether any matched. A normal bubble pops on its eighth hit; -10000 sets hits to 7 first, so
     * the increment pops it at once.
     */
    private boolean popBubble(int c1) {
        boolean hasTarget = false;
        for (int i = 0; i < this.grid.length; i++) {
            if (this.grid[i][0] == 1 && (grid[i][6] == c1 || c1 == -10000)) {
                hasTarget = true;
                
                if (c1 == -10000)
                        this.grid[i][5] = 7;// pop at once
                this.grid[i][5]++; // count the hit

                if (this.grid[i][5] > 7) {
                    this.grid[i][0] = 2;// poof
                    // Each pop scores 25. It may lower the level by one step when the score plus
                    // mode passes the matching GameConstants.ENEMY_STATS[9] entry, setting fall
                    // speed to 15, 18, 20 or 22 for levels 4 to 1.
                    this.stats[2] += 25;// score += 25
                    activateSpriteAt((short) 3, 2, grid[i][1] + 15, grid[i][2] + 20);
                    activateSprite(25, grid[i][1] + 10, grid[i][2], 2, 10);

                    // The else-if chain moves at most one level per pop.
                    if (level == 2 && stats[2] + mode > GameConstants.ENEMY_STATS[9][0]) {
                        level = 1;
                        stats[6] = 22;
                        activateSprite(0, 94, 104, 1, 15);
                    } else if (level == 3 && stats[2] + mode > GameConstants.ENEMY_STATS[9][1]) {
                        level = 2;
                        stats[6] = 20;
                        activateSprite(0, 94, 104, 1, 15);
                    } else if (level == 4 && stats[2] + mode > GameConstants.ENEMY_STATS[9][2]) {
                        level = 3;
                        stats[6] = 18;
                        activateSprite(0, 94, 104, 1, 15);
                    } else if (level == 5 && stats[2] + mode > GameConstants.ENEMY_STATS[9][3]) {
                        level = 4;
                        stats[6] = 15;
                        activateSprite(0, 94, 104, 1, 15);
                    }

                    // Special bubble pops all active bubbles
                    if (c1 != -10000) {
                        if (grid[i][8] != 0) {
                            // Destroy all
                            popBubble(-10000);
                        }
                    }
                }
            }
        }
        return hasTarget;
    }

    /**
     * Codes 49 to 57 are the digit keys 1 to 9 and pick the target number; they are ignored while
     * the stats[1] overlay counts down. stats[5] = 1 fires on the next update, and code 48 does
     * nothing.
     */
    private void onKeyTyped(int keyCode) {
        if (keyCode > 48 && keyCode < 58) {
            if (stats[1] < 1) {
                stats[4] = keyCode - 48;// targeted bubble number
                stats[5] = 1;// shot interval counter
            }
        } else {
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

    /**
     * Clears the target so updateBubbles stops firing; the counter value 5 is replaced by 1 when a
     * new digit is typed.
     */
    void resetTarget(int m) {
        stats[4] = 0;
        stats[5] = 5;
    }
    /**
     * Shared by both paint methods. It updates each particle group in game.particles, freeing a
     * slot when updateParticles returns true, may spawn a new group above the screen and draws the
     * rest with two colour values.
     */
    private void paintEffects(Graphics g) {
        g.setClip(0, 0, 208, 208);
        for (int i = 0; i < this.game.particles.length; i++) {
            if (this.game.particles[i] != null
                    && game.updateParticles(game.particles[i])) {
                this.game.particles[i] = (int[][]) null;
            }
        }

        // On every 7th frame, a roll under 60 of randomBelow(100) spawns a group at a random x and
        // y -80.
        if (GameCanvas.frameCounter % 7 == 0
                && GfxUtil.randomBelow(100) < 60) {
            game.spawnParticles(-1, 20,
                    GfxUtil.randomBelow(208), -80, 18, 18, 100);
        }

        for (int i = 0; i < this.game.particles.length; i++) {
            if (this.game.particles[i] != null) {
                this.game.drawParticles(g,
                        this.game.particles[i], 0xFFFFFF,
                        0xA3DCFF, 2, false);
            }
        }
    }

}
