/*
 * Runs the per-frame logic, input handling and drawing for three separate minigames. All of them
 * keep their state in the shared stats array, whose slots mean something different in each game,
 * and in the sprites and effects pools counted by spriteCount and effectCount. In the digit game,
 * paintTypingGame draws the scene and scrolls it, while onDigitPressed matches typed digits
 * against the numbers shown on active sprites. In the movement game, resetGame sets up the slots,
 * handleKeyPressed and handleKeyReleased record direction keys, update advances play and scoring,
 * and render draws the result. In the board game, startLevel and loadLevel call buildBoard, and
 * paintGame both animates the board and drives its sequence and level changes; setting phase to 42
 * ends a round.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles the main gameplay.
 */
public final class GameEngine {

    /**
     * Owning canvas: writing its menuSelection opens the menu, its badgeIcon is drawn as the side
     * badge, and insertScore records finished rounds.
     */
    GameCanvas game;
    /**
     * Compared with 52, 53 and 54 to decide when each game draws the side badge; set to 42 when a
     * round ends.
     */
    protected int phase;
    protected int lastKey;

    // Various stuff
    public int selectedIndex = -1;
    /**
     * The current level.
     */
    public int level = 5;
    public int baseX = 0;
    public int cursor = 0;

    // Images
    public Image barIcon;
    public Image panelImage;
    public Image bgImage;
    public Image frameImage;
    public Image digitImage;

    // Switches & states
    public byte animPhase = 0;
    public byte active = 0;
    /**
     * Only mode 0 submits a finished round's score through insertScore.
     */
    public static int mode = 0;
    public byte[][] byteTable;

    // Lists
    /**
     * The sprites.
     */
    public Sprite[] sprites;
    /**
     * The effects.
     */
    public Effect[] effects;
    /**
     * Number of used effect slots.
     */
    byte effectCount = 0;
    /**
     * Number of used sprite slots.
     */
    byte spriteCount = 0;
    /**
     * images[1] is used as a strip of 25-pixel-wide frames and images[3] as a strip of
     * 40-pixel-wide frames; a single frame is picked by setting a clip and shifting the image
     * left.
     */
    public Image[] images;
    public String[] texts;

    // Game values
    public int[] stats;
    /**
     * Row 1 lists the sprite ids that update picks from at random when spawning.
     */
    public int[][] hitIds;

    boolean running = true;
    // Score
    int lastScore = 0,
    bonus2 = 0;
    int charIndex = 0;
    byte animFrame = 0;
    String text = "";
    Image backImage;

    /**
     * Advances the two drifting images as well as drawing them, so it must run exactly once per
     * frame. images[0] is tiled seven times at 32-pixel steps, which covers the 208-pixel width.
     */
    private void paintTypingGame(Graphics g) {
        for (int i = 0; i < 7; i++) {
            g.drawImage(images[0], i * 32, 0, 0);

        }
        // stats[4] and stats[5] hold the x and y of an image moving right 2 pixels per frame. Once
        // it passes x 208 it restarts at a random x left of the screen (-50 or less) with a new
        // random y.
        stats[4] = stats[4] + 2;
        if (stats[4] > 208) {
            stats[4] = -GfxUtil.randomBelow(80) - 50;
            stats[5] = GfxUtil.randomBelow(110) + 30;
        }
        // stats[6] and stats[7] hold a second image moving left, which re-enters at a random x of
        // 208 or more once it falls below -50.
        stats[6] = stats[6] - 2;
        if (stats[6] < -50) {
            stats[6] = GfxUtil.randomBelow(80) + 208;
            stats[7] = GfxUtil.randomBelow(110) + 30;

        }
        g.drawImage(images[2], stats[4], stats[5], 0);
        g.drawImage(images[2], stats[6], stats[7], 0);
        // Sprites of kind 13 are solved targets and get no number box.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].state != 0) {
                sprites[i].draw(g, 0, 4);
                if (sprites[i].kind != 13) {
                    if (i == stats[8]) {
                        // Passes the digits still to type (stats[0]) and the digits already typed.
                        // The divisor is "1" followed by as many zeros as stats[0] has digits:
                        // with lastFrameIndex 472 and stats[0] = 72 it is 100, giving 4. The width
                        // argument is (digit count - 1) / 2, so 1 for a three-digit number.
                        drawScoreBox(g, sprites[i].drawOffsetX, sprites[i].drawOffsetY - 6, (new StringBuffer().append("").append(sprites[i].lastFrameIndex).toString().length() - 1) / 2, (sprites[i].depth - 7) / 2, stats[0], sprites[stats[8]].lastFrameIndex / Integer.parseInt("1000000000000000000".substring(0, new StringBuffer().append("").append(stats[0]).toString().length() + 1)));
                    } else {
                        // A sprite that isn't the current target shows its whole number, with -1
                        // as the typed part.
                        drawScoreBox(g, sprites[i].drawOffsetX, sprites[i].drawOffsetY - 6, (new StringBuffer().append("").append(sprites[i].lastFrameIndex).toString().length() - 1) / 2, (sprites[i].depth - 7) / 2, sprites[i].lastFrameIndex, -1);
                    }
                }
            }
        }

        for (int i = 0; i < effectCount; i++) {
            if (effects[i].active != 0) {
                effects[i].draw(g, 0, 0);
            }
        }

        // The last argument alternates each frame. stats[3] / 10 turns the 0 to 1000 gauge into 0
        // to 100, and stats[2] is the score.
        if (GameCanvas.frameCounter % 2 == 0) {
            drawGauge(g, 0, 0, 208, stats[3] / 10, stats[2], true);
        } else {
            drawGauge(g, 0, 0, 208, stats[3] / 10, stats[2], false);
        }

        // stats[9] is a penalty countdown. While it is positive, images[3] is drawn at 96, 112 and
        // onDigitPressed ignores keys.
        if (stats[9] > 0) {
            stats[9]--;
            // Resets the clip to the full 208 by 208 screen so the image isn't cut off by a clip
            // left from earlier draws.
            g.setClip(0, 0, 208, 208);
            g.drawImage(images[3], 96, 112, 0);
        }
        if (GameCanvas.state == -5 && phase == 52) {
            GfxUtil.drawSideIcon(g, game.badgeIcon, 3);
        }
    }

    /**
     * Takes a digit from 0 to 9. With no target (stats[8] = -1), a sprite in state 2 whose number
     * starts with the digit becomes the target, and stats[0] gets the remaining digits. For
     * example, 472 and key 4 leave stats[0] = 72. After that, each key must equal the leading
     * digit of stats[0]: 72 becomes 2, and a matching last digit solves the sprite.
     */
    private void onDigitPressed(int key) {
        if (stats[9] <= 0) {
            if (stats[8] == -1) {
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i].state == 2) {
                        if (key == Integer.parseInt(new StringBuffer().append("").append(sprites[i].lastFrameIndex).toString().substring(0, 1))) {
                            stats[8] = i;
                            stats[0] = Integer.parseInt(new StringBuffer().append("").append(sprites[i].lastFrameIndex).toString().substring(1));
                            break;

                        }
                    }
                }
                // No sprite matched. The gauge loses (6 - level) * 70, which is 70 at level 5, and
                // keys are locked for 5 frames.
                if (stats[8] == -1) {
                    stats[3] = stats[3] - (6 - level) * 70;
                    stats[9] = 5;

                }
            } else if (sprites[stats[8]].state == 2) {
                if (key == Integer.parseInt(new StringBuffer().append("").append(stats[0]).toString().substring(0, 1))) {
                    if (stats[0] > 9) {
                        stats[0] = Integer.parseInt(new StringBuffer().append("").append(stats[0]).toString().substring(1));
                    } else {
                        // Clamps x into 10 to 198 so the solved marker stays on screen.
                        if (sprites[stats[8]].drawOffsetX < 10) {
                            sprites[stats[8]].drawOffsetX = 10;
                        }
                        if (sprites[stats[8]].drawOffsetX > 198) {
                            sprites[stats[8]].drawOffsetX = 198;
                        }

                        // Depth 8, layer -8 and kind 13 turn the sprite into a solved marker,
                        // which paintTypingGame no longer labels.
                        sprites[stats[8]].depth = 8;
                        sprites[stats[8]].layer = -8;
                        sprites[stats[8]].setKind(13);
                        stats[0] = 0;
                        // stats[1] counts the targets left. The score gains (6 - level) * 20 + 10,
                        // which is 30 at level 5 and 50 at level 4, because a lower level raises
                        // every reward and penalty.
                        stats[1]--;
                        stats[2] = stats[2] + (6 - level) * 20 + 10;
                        activateSpriteAt((short) 3, 2, sprites[stats[8]].drawOffsetX, sprites[stats[8]].drawOffsetY);
                        // While stats[11] is 2 or less, clearing the last target lowers the level,
                        // sets stats[11] to 4, sets stats[10] to 30 - level * 4, and adds 200 to
                        // the gauge. Otherwise each solve adds 100, and activateSprite is given
                        // the same amount that was just added to the score.
                        if (stats[11] <= 2) {
                            if (stats[1] <= 0) {
                                level--;
                                stats[11] = 4;
                                stats[10] = 30 - level * 4;
                                activateSprite(0, sprites[stats[8]].drawOffsetX, sprites[stats[8]].drawOffsetY, 1, 12);
                                stats[3] += 200;
                            }
                        } else {
                            stats[3] += 100;
                            activateSprite((6 - level) * 20 + 10, sprites[stats[8]].drawOffsetX, sprites[stats[8]].drawOffsetY, 2, 12);
                        }

                        // The gauge is capped at 1000.
                        if (stats[3] > 1000) {
                            stats[3] = 1000;
                        }
                        // Clears the target so the next digit starts a new pick.
                        stats[8] = -1;
                    }
                } else {
                    // Wrong digit: the partial entry is dropped, the gauge loses 100 + (6 - level)
                    // * 30 (130 at level 5), and keys are locked for 10 frames.
                    stats[0] = 0;
                    stats[8] = -1;
                    stats[3] = stats[3] - (100 + (6 - level) * 30);
                    stats[9] = 10;

                }
            } else {
                // The target has left state 2, so it is dropped and the same key is tried again as
                // a first digit. This recursion goes only one level deep, because stats[8] is -1
                // on the second call.
                stats[8] = -1;
                onDigitPressed(key);

            }
        }
    }

    private void onKeyPressed(int key) {
        // Codes 48 to 57 are the characters '0' to '9', so subtracting '0' gives the digit.
        if (key > 47 && key < 58) {
            onDigitPressed(key - '0');
        }

        switch (key) {
            // Key 10 opens the menu by setting menuSelection to 1 and GameCanvas.state to -4.
            case 10:
                game.menuSelection = 1;
                GameCanvas.state = -4;
                break;
        }
    }

    private void onKeyHeld(int key) {
    }

    /**
     * Prepare game state to start a new round.
     */
    private void resetGame() {
        // Deactivates every sprite before spawning. Slot index 0 is passed here, unlike the -1
        // used elsewhere, and update treats sprites[0] as the player.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].state = 0;
        }
        checkGameOver();
        stats[0] = 0;
        stats[1] = 0;
        stats[2] = 0;
        stats[3] = 0;
        stats[4] = 0;
        stats[5] = 0;
        stats[6] = 0;
        stats[7] = 0;
        stats[8] = 0;
        // A 5-frame spawn burst starts at once. stats[12] is the 1000-point health gauge, and the
        // round ends when it drops below 1.
        stats[9] = 5;
        stats[10] = 0;
        stats[11] = 0;
        stats[12] = 1000;
        // Both branches start at level 5.
        if (mode == 0) {
            level = 5;
        } else {
            level = 5;
        }
        spawnSprite(0, 29, 2, 6, 94, 114, 0, 8, 0, 0, 0);
    }

    /**
     * Update game state.
     */
    private void update() {
        // Every 30 frames a spawn burst starts, lasting 7 + (5 - level) * 4 frames: 7 at level 5
        // and 23 at level 1.
        if (GameCanvas.frameCounter % 30 == 0) {
            stats[9] = 7 + (5 - level) * 4;
        }
        if (stats[9] > 0) {
            // On every third frame of a burst, a random id from hitIds[1] is spawned at x -30
            // (side 0) or x 238 (side 1) with a random y. The sprite is kept as soon as spawning
            // fails or it touches nothing. One that overlaps another sprite is deactivated and
            // retried, up to 5 tries.
            if (stats[9] % 3 == 0) {
                short spawnIndex = (short) hitIds[1][GfxUtil.randomBelow(hitIds[1].length)];
                for (int i = 0; i < 5; i++) {
                    int side = GfxUtil.randomBelow(2);
                    int newId = spawnSprite(-1, spawnIndex, 2, 6 + side, side * 268 - 30, GfxUtil.randomBelow(268) - 30, 4, 5, 0, 30, 1);
                    if (newId <= -1 || (findCollision(newId, sprites, null) <= -1)) {
                        break;
                    }
                    sprites[newId].state = 0;
                }
            }
            stats[9]--;
        }
        // Every 130 frames there is a 25% chance of spawning id 58 at a random point, at most
        // twice (stats[11]). The point is skipped unless it lies more than 40 pixels from the
        // player on at least one axis.
        if (GameCanvas.frameCounter % 130 == 0 && GfxUtil.randomBelow(100) < 25 && stats[11] < 2) {
            int x = GfxUtil.randomBelow(208);
            int y = GfxUtil.randomBelow(188) + 20;
            if (Math.abs(sprites[0].drawOffsetX - x) > 40 || Math.abs(sprites[0].drawOffsetY - y) > 40) {
                spawnSprite(-1, 58, 2, 2, x, y, 0, 0, 0, 0, 0);
                stats[11]++;
            }
        }
        updateSprites();
        movePieces(true);

        // stats[4] is a blink countdown; render hides the player on odd frames while it is
        // positive.
        if (stats[4] > 0) {
            stats[4]--;
        }

        // Use some array for all needed directional keys
        boolean[] pressed = new boolean[4];
        // stats[5] to stats[8] hold up, right, down and left: 0 is released, 1 is active, and 2 is
        // held but overridden by a newer opposite key. Only the value 1 counts as pressed, so the
        // latest of two opposite keys wins.
        if (stats[5] == 1) {
            pressed[0] = true;
        }
        if (stats[6] == 1) {
            pressed[1] = true;
        }
        if (stats[7] == 1) {
            pressed[2] = true;
        }
        if (stats[8] == 1) {
            pressed[3] = true;
        }
        // Perform movement as specified by keys
        if (pressed[0]) {
            // stats[1] is vertical speed and stats[0] horizontal speed. A held key forces a speed
            // of at least 5 its way. Letting go zeroes that speed only when the opposite key isn't
            // active, so it can't cancel a move the other way.
            if (stats[1] > -5) {
                stats[1] = -5;
            }
        } else if (!pressed[2]) {
            if (stats[1] < 0) {
                stats[1] = 0;
            }
        }
        if (pressed[1]) {
            if (stats[0] < 5) {
                stats[0] = 5;
            }
        } else if (!pressed[3]) {
            if (stats[0] > 0) {
                stats[0] = 0;
            }
        }
        if (pressed[2]) {
            if (stats[1] < 5) {
                stats[1] = 5;
            }
        } else if (!pressed[0]) {
            if (stats[1] > 0) {
                stats[1] = 0;
            }
        }
        if (pressed[3]) {
            if (stats[0] > -5) {
                stats[0] = -5;
            }
        } else if (!pressed[1]) {
            if (stats[0] < 0) {
                stats[0] = 0;
            }
        }
        // Picks the player's kind with horizontal movement taking priority: 7 left, 6 right, 4 up,
        // 5 down, otherwise 2. setKind is called only when the kind changes.
        if (stats[0] < 0) {
            if (sprites[0].kind != 7) {
                sprites[0].setKind(7);
            }
        } else if (stats[0] > 0) {
            if (sprites[0].kind != 6) {
                sprites[0].setKind(6);
            }
        } else if (stats[1] < 0) {
            if (sprites[0].kind != 4) {
                sprites[0].setKind(4);
            }
        } else if (stats[1] > 0) {
            if (sprites[0].kind != 5) {
                sprites[0].setKind(5);
            }
        } else if (sprites[0].kind != 2) {
            sprites[0].setKind(2);
        }
        // Vertical and horizontal steps are applied separately, each by its speed's magnitude.
        if (stats[1] != 0) {
            moveToward(sprites[0], sprites[0].drawOffsetX, sprites[0].drawOffsetY + stats[1], Math.abs(stats[1]));
        }
        if (stats[0] != 0) {
            moveToward(sprites[0], sprites[0].drawOffsetX + stats[0], sprites[0].drawOffsetY, Math.abs(stats[0]));
        }
        // Keeps the player within x 10 to 198 and y 32 to 198.
        if (sprites[0].drawOffsetX < 10) {
            sprites[0].drawOffsetX = 10;
        } else if (sprites[0].drawOffsetX > 198) {
            sprites[0].drawOffsetX = 198;
        }

        if (sprites[0].drawOffsetY < (2 + 30)) {
            sprites[0].drawOffsetY = 2 + 30;
        } else if (sprites[0].drawOffsetY > 198) {
            sprites[0].drawOffsetY = 198;
        }

        handleCollisions(0);
        // stats[10] is the countdown that drives the effect animation in render.
        if (stats[10] > 0) {
            stats[10]--;
        }
        // The gauge fills by (level + 1) / 2 per frame (3 at level 5, 1 at level 1) while the
        // score rises 2 per frame. Passing 1000 lowers the level and empties the gauge, except at
        // level 1, where it is held at 1000.
        stats[3] += (level + 1) / 2;
        stats[2] += 2;
        if (stats[3] > 1000) {
            if (level > 1) {
                level--;
                stats[3] = 0;
                activateSprite((6 - level) * 10, sprites[0].drawOffsetX, sprites[0].drawOffsetY - 40, 1, 9);
            } else {
                stats[3] = 1000;
            }
        }
        // Health below 1 ends the round. In mode 0 the score is filed under table 6.
        if (stats[12] < 1) {
            lastScore = stats[2];
            if (mode == 0)
            {
                game.insertScore(6,
                        stats[2]);
            }
            phase = 42;
        }
    }

    /**
     * Draw game state.
     *
     * @param g
     */
    private void render(Graphics g) {
        // Anchor 36 is BOTTOM | LEFT, so the background's bottom-left corner sits at (0, 208).
        g.drawImage(images[0], 0, 208, 36);
        // Starts at index 1 so the player, sprites[0], is drawn later and ends up on top.
        for (int i = 1; i < spriteCount; i++) {
            if (sprites[i].state != 0) {
                sprites[i].draw(g, 0, 0);
            }
        }

        // While the blink countdown runs, the player is drawn only on odd frames.
        if (stats[4] <= 0 || GameCanvas.frameCounter % 2 != 0) {
            sprites[0].draw(g, 0, 0);
        }
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].active != 0) {
                effects[i].draw(g, 0, 0);
            }

        }

        // Shows a 40-pixel frame of images[3] in a 40 by 39 box around the player. Above 30 it
        // cycles frames 0 to 2 every frame; frameCounter 7 gives 7 % 3 = 1, a 40-pixel shift. From
        // 3 to 30 it changes frame every 4 frames and is visible only two frames in four. At 1 or
        // 2 the frame is 5 - stats[4].
        if (stats[10] > 30) {
            g.setClip(sprites[0].drawOffsetX - 20, sprites[0].drawOffsetY - 24, 40, 39);
            g.drawImage(images[3], sprites[0].drawOffsetX - GameCanvas.frameCounter % 3 * 40 - 20, sprites[0].drawOffsetY - 24, 0);
        } else if (stats[10] > 2) {
            if (GameCanvas.frameCounter % 4 / 2 == 0) {
                g.setClip(sprites[0].drawOffsetX - 20, sprites[0].drawOffsetY - 24, 40, 39);
                g.drawImage(images[3], sprites[0].drawOffsetX - (GameCanvas.frameCounter % 12 / 4) * 40 - 20, sprites[0].drawOffsetY - 24, 0);
            }
        } else if (stats[10] > 0) {
            g.setClip(sprites[0].drawOffsetX - 20, sprites[0].drawOffsetY - 24, 40, 39);
            g.drawImage(images[3], sprites[0].drawOffsetX - (5 - stats[4]) * 40 - 20, sprites[0].drawOffsetY - 24, 0);
        }
        // Here the gauge shows health, stats[12].
        if (GameCanvas.frameCounter % 2 == 0) {
            drawGauge(g, 0, 0, 208, stats[12] / 10, stats[2], true);
        } else {
            drawGauge(g, 0, 0, 208, stats[12] / 10, stats[2], false);
        }
        if (GameCanvas.state == -5 && phase == 53) {
            GfxUtil.drawSideIcon(g, game.badgeIcon, 3);
        }
    }

    private void handleKeyPressed(int key) {
        // The codes 2, 4, 6 and 8 are handled the same as the matching numeric keys. Pressing a
        // direction makes it active (1) and demotes a held opposite direction to 2: up and down
        // use slots 5 and 7, right and left use slots 6 and 8.
        switch (key) {
            case 2:
            case Canvas.KEY_NUM2:
                stats[5] = 1;
                if (stats[7] != 0) {
                    stats[7] = 2;
                }
                break;
            case 6:
            case Canvas.KEY_NUM6:
                stats[6] = 1;
                if (stats[8] != 0) {
                    stats[8] = 2;
                }
                break;
            case 4:
            case Canvas.KEY_NUM4:
                stats[8] = 1;
                if (stats[6] != 0) {
                    stats[6] = 2;
                }
                break;
            case 8:
            case Canvas.KEY_NUM8:
                stats[7] = 1;
                if (stats[5] != 0) {
                    stats[5] = 2;
                }
                break;
            // Same menu escape as in the digit game.
            case 10:
                game.menuSelection = 1;
                GameCanvas.state = -4;
                break;
        }
    }

    private void handleKeyReleased(int key) {
        // Releasing a direction clears its slot and gives a demoted opposite key its active state
        // back, so holding both and releasing one moves the other way.
        switch (key) {
            case 2:
            case Canvas.KEY_NUM2:
                stats[5] = 0;
                if (stats[7] == 2) {
                    stats[7] = 1;
                }
                break;
            case 6:
            case Canvas.KEY_NUM6:
                stats[6] = 0;
                if (stats[8] == 2) {
                    stats[8] = 1;
                }
                break;
            case 4:
            case Canvas.KEY_NUM4:
                stats[8] = 0;
                if (stats[6] == 2) {
                    stats[6] = 1;
                }
                break;
            case 8:
            case Canvas.KEY_NUM8:
                stats[7] = 0;
                if (stats[5] == 2) {
                    stats[5] = 1;
                }
                break;
        }
    }

    /**
     * Prepare game state to start a new round or board.
     */
    private void startLevel() {
        // Clears all sprites, the score (stats[2]) and refills the timer (stats[3]) to 1000 before
        // building the level 1 board.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].state = 0;
        }
        checkGameOver();
        stats[2] = 0;
        stats[3] = 1000;
        if (mode == 0) {
            level = 1;
        } else {
            level = 1;
        }
        loadLevel(level);
    }

    private void loadLevel(int level) {
        // Maps a level to columns, rows and sequence length. Every level above 25 uses a 4 by 4
        // board with length 7.
        switch (level) {
            case 1:
                buildBoard(2, 2, 1);
                break;
            case 2:
                buildBoard(3, 3, 1);
                break;
            case 3:
                buildBoard(4, 3, 1);
                break;
            case 4:
                buildBoard(2, 2, 2);
                break;
            case 5:
                buildBoard(2, 2, 3);
                break;
            case 6:
                buildBoard(3, 2, 2);
                break;
            case 7:
                buildBoard(3, 2, 3);
                break;
            case 8:
                buildBoard(3, 3, 2);
                break;
            case 9:
                buildBoard(3, 3, 3);
                break;
            case 10:
                buildBoard(2, 2, 5);
                break;
            case 11:
                buildBoard(2, 2, 7);
                break;
            case 12:
                buildBoard(3, 2, 5);
                break;
            case 13:
                buildBoard(3, 2, 6);
                break;
            case 14:
                buildBoard(3, 3, 5);
                break;
            case 15:
                buildBoard(3, 3, 6);
                break;
            case 16:
                buildBoard(4, 3, 3);
                break;
            case 17:
                buildBoard(4, 3, 4);
                break;
            case 18:
                buildBoard(4, 3, 5);
                break;
            case 19:
                buildBoard(4, 3, 6);
                break;
            case 20:
                buildBoard(4, 3, 7);
                break;
            case 21:
                buildBoard(4, 4, 2);
                break;
            case 22:
                buildBoard(4, 4, 3);
                break;
            case 23:
                buildBoard(4, 4, 4);
                break;
            case 24:
                buildBoard(4, 4, 5);
                break;
            case 25:
                buildBoard(4, 4, 6);
                break;
            default:
                buildBoard(4, 4, 7);
        }
    }

    private void buildBoard(int columns, int rows, int range) {
        // Length is capped at 7 because the sequence lives in stats[8] to stats[14], and stats[15]
        // comes next.
        if (range > 7) {
            range = 7;
        }

        stats[0] = columns;
        stats[1] = rows;
        stats[7] = range;
        // Draws a sequence of symbols 0 to 11 in which neighbouring entries always differ; entries
        // further apart may repeat.
        stats[8] = GfxUtil.randomBelow(12);
        for (int i = 1; i < range; i++) {
            stats[8 + i] = GfxUtil.randomBelow(12);
            while (stats[8 + i] == stats[8 + i - 1]) {
                stats[8 + i] = GfxUtil.randomBelow(12);
            }
        }
        // stats[4] is the odd cell and stats[5] the step where it differs. stats[6] is the symbol
        // it shows there, re-drawn until it differs from the sequence's symbol at that step.
        stats[4] = GfxUtil.randomBelow(columns * rows);
        stats[5] = GfxUtil.randomBelow(range);
        stats[6] = GfxUtil.randomBelow(12);
        while (stats[6] == stats[stats[5] + 8]) {
            stats[6] = GfxUtil.randomBelow(12);
        }
        // stats[15] is the playback step, with negative values as setup states; stats[16] and
        // stats[17] are the cursor's column and row.
        stats[15] = -1;
        stats[16] = 0;
        stats[17] = 0;
        int stepX = 40;
        int stepY = 40;
        // Centres 40-pixel cells. With 3 columns, startX = (208 - 120) / 2 + 25 = 69; with 2 rows,
        // startY = (185 - 80) / 2 + 44 = 96.
        int startX = (208 - columns * stepX) / 2 + 25;
        int startY = (185 - rows * stepY) / 2 + 23 + 21;
        // Odd levels shift by +208 and even levels by -208 (level 1 gives 1 * 416 - 208 = 208),
        // placing the tiles off screen on one side. lastX and lastY keep the unshifted board
        // position.
        int boardShift = (level % 2) * 208 * 2 - 208;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                int id = spawnSprite(-1, 36, 2, 6 + level % 2, startX + x * stepX + boardShift, startY + y * stepY, 1, 6, 0, 0, 0);
                sprites[id].lastX = sprites[id].drawOffsetX - boardShift;
                sprites[id].lastY = sprites[id].drawOffsetY;
            }
        }
    }

    private void fillBoard() {
        // Current board
        int cols = stats[0], rows = stats[1],
                cellW = 40,
                cellH = 40,
                offX = (208 - cols * cellW) / 2 + 25,
                offY = (185 - rows * cellH) / 2 + 23 + 21;
        // Respawns a tile at its board position for every cell except the odd one, stats[4], using
        // parameter 7 or 9 depending on level parity.
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                if (y * cols + x != stats[4]) {
                    spawnSprite(-1, 36, 2, 6 + level % 2, offX + x * cellW,
                            offY + y * cellH, 7 + (level % 2) * 2, 6, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Advances sprites and pieces without reading input; paintGame does the rest of the board
     * game's work.
     */
    private void updateLogic() {
        updateSprites();
        movePieces(true);
    }

    private void paintGame(Graphics g) {
        g.drawImage(images[0], 0, 208, 36);
        // check stays true only if no sprite is active.
        boolean check = true;

        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].state != 0) {
                check = false;
                // Depth 8 sprites raise their layer by 2 per frame up to 30. Depth 6 sprites lower
                // it to 0 and then switch to depth 8.
                if (sprites[i].depth == 8) {
                    if (sprites[i].layer < 30) {
                        sprites[i].layer += 2;
                    }
                } else if (sprites[i].depth == 6) {
                    if (sprites[i].layer > 0) {
                        sprites[i].layer -= 2;
                    } else {
                        sprites[i].depth = 8;
                    }
                }
            }
        }
        // State -2 waits until no sprite is active, then fills the board and moves to -3. check is
        // forced false so the next level isn't loaded in the same frame. While sprites remain,
        // check becomes true, so the board below is still drawn.
        if (stats[15] == -2) {
            if (check) // No sprite active any more?
            {
                stats[15] = -3;
                fillBoard();
                check = false;
            } else {
                check = true;
            }

        }
        // State -3 waits again for all sprites to finish, then loads the next level.
        if (stats[15] == -3) {
            if (check) {
                level++;
                loadLevel(level);
            }
        } else if (check) {
            // The first frame with no active sprites starts playback at step 0.
            if (stats[15] == -1) {
                stats[15] = 0;
            }
            // Sprite size: 25 x 40
            int cellW = 40;
            int cellH = 40;
            // The board origin is 16 pixels left of and 25 pixels above the tile sprites'
            // positions.
            int boardX = (208 - stats[0] * cellW) / 2 + 9;
            int boardY = (185 - stats[1] * cellH) / 2 + 19;
            for (int y = 0; y < stats[1]; y++) {
                for (int x = 0; x < stats[0]; x++) {
                    // During playback the odd cell shows stats[6] at step stats[5], and the other
                    // cells show the sequence symbol stats[8 + stats[15]]; a symbol of 5 shifts
                    // the strip 125 pixels. While stats[15] is negative, the other cells cycle
                    // through all 12 frames, and the odd cell draws nothing because its inner test
                    // can't pass.
                    if (y * stats[0] + x == stats[4] && (stats[5] == stats[15] || stats[15] < 0)) {
                        if (stats[15] >= 0) {
                            g.setClip(boardX + x * cellW, boardY + y * cellH, 25, 40);
                            g.drawImage(images[1], boardX + x * cellW - stats[6] * 25, boardY + y * cellH, 0);
                        } else if (y * stats[0] + x != stats[4]) {
                            g.setClip(boardX + x * cellW, boardY + y * cellH, 25, 40);
                            g.drawImage(images[1], boardX + x * cellW - GameCanvas.frameCounter % 12 * 25, boardY + y * cellH, 0);
                        }
                    } else {
                        if (stats[15] >= 0) {
                            g.setClip(boardX + x * cellW, boardY + y * cellH, 25, 40);
                            g.drawImage(images[1], boardX + x * cellW - stats[8 + stats[15]] * 25, boardY + y * cellH, 0);
                        } else {
                            g.setClip(boardX + x * cellW, boardY + y * cellH, 25, 40);
                            g.drawImage(images[1], boardX + x * cellW - GameCanvas.frameCounter % 12 * 25, boardY + y * cellH, 0);
                        }
                    }
                }
            }
            // Every 10 frames playback moves one step and wraps to 0 after stats[7] steps, so the
            // sequence loops.
            if (GameCanvas.frameCounter % 10 == 0 && stats[15] >= 0) {
                stats[15]++;
                if (stats[15] >= stats[7]) {
                    stats[15] = 0;
                }

            }
            drawProgressBar(g, images[3], boardX + stats[16] * cellW - 8, boardY + stats[17] * cellH - 1, 40, 43, 0xFEFA00, 0xFE00FE, 12);
            // stats[18] counts down the frames during which the 16 by 16 images[4] is shown in the
            // cursor cell.
            if (stats[18] > 0) {
                g.setClip(boardX + stats[16] * cellW + 2,
                        boardY + stats[17] * cellH + 12, 16, 16);
                g.drawImage(images[4], boardX + stats[16] * cellW + 2,
                        boardY + stats[17] * cellH + 12, 0);
                stats[18]--;
            }
            // During playback in state -5 the timer drains 4 per frame, so a full 1000 lasts 250
            // frames. When it runs out, the score goes to table 7 in mode 0, the empty gauge is
            // drawn, and the method returns without drawing sprites.
            if (stats[15] >= 0 && GameCanvas.state == -5) {
                stats[3] -= 4;
                if (stats[3] < 0) {
                    lastScore = stats[2];
                    if (mode == 0)
                    {
                        game.insertScore(7, stats[2]);
                    }
                    phase = 42;
                    stats[3] = 0;
                    drawGauge(g, 0, 0, 208, stats[3] / 10, stats[2], true);
                    return;
                }
            }
        }
        // Sprites and effects are drawn shifted by 3, 2.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].state != 0) {
                sprites[i].draw(g, 3, 2);
            }
        }
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].active != 0) {
                effects[i].draw(g, 3, 2);
            }
        }
        if (GameCanvas.frameCounter % 2 == 0) {
            drawGauge(g, 0, 0, 208, stats[3] / 10, stats[2], true);
        } else {
            drawGauge(g, 0, 0, 208, stats[3] / 10, stats[2], false);
        }
        // The side badge appears for this game at phase 54.
        if (GameCanvas.state == -5 && phase == 54) {
            GfxUtil.drawSideIcon(g, game.badgeIcon, 3);
        }
    }
}
