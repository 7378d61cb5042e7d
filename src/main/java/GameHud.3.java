/*
 * Runs the per-frame logic, drawing and key handling for three mini-game modes that share one
 * sprite pool, one popup-effect pool and one counters array whose slots mean different things in
 * each mode. The first mode has a player who moves sideways while items fall from the top, with a
 * draining bar in counters[3]. The second mode has numbered targets that rise up two lanes and are
 * hit with digit keys, with a draining time bar in counters[0]. The third mode has a player
 * landing on rows of blocks. Each mode's reset method must run before its update, paint and key
 * methods, because those methods read the counter slots that the reset sets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHud {

    GameCanvas game;

    /**
     * Set to 42 when a mode's bar empties; the paint methods also compare it with 48 and 49 before
     * drawing the overlay.
     */
    protected int nextState;

    protected int levelId;

    /**
     * Difficulty step, counting down from 5 (or 3 in bonus play) to 1; lower values give more
     * points per hit and faster movement in the formulas below.
     */
    public int level = 5;

    public Image barIcon;

    public Image panelImage;
    public Image background;

    public Image digitImage;

    public Image backImage;

    public Image buttonImage;

    /**
     * Shared by all modes: when it is non-zero, a mode starts at level 3, it is added to the score
     * in the stage checks, and the score is not passed to recordScore.
     */
    public static int bonus = 0;

    /** Every sprite in the game. */
    public Sprite[] sprites;

    /** Effects shown at various times to enhance the game play */
    public PopupEffect[] effects;

    /** Number of effects allocated */
    byte effectCount = 0;

    /** Number of sprites allocated. */
    byte spriteCount = 0;

    /** Bitmaps used by this game */
    public Image[] images;

    /** General counters, use varies by game level */
    public int[] counters;
    /** Lane rectangles as {x, y, width, height}. */
    public int laneRects[][];

    /**
     * Row 0 and row 1 are the pools of sprite types that updateAndSpawn picks from at random.
     */
    public int spawnTable[][];

    public static final byte CELL_SIZE = 35;

    short[][] grid;

    boolean running = true;

    boolean paused = false;
    int idleTicks = 0;
    /** Score saved at game over. */
    int savedScore = 0;
    int bonus2 = 0;

    int letterIndex = 0;

    int[] levelData;
    Image bonusImage;

    /**
     * Sets up the falling-items mode. Slot 3 is the bar, which starts full at 1000. Slot 2 is the
     * score and slot 1 the move direction. Slot 4 counts down the animation drawn above the
     * player.
     */
    private void resetLevel2() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].active = 0;
        }
        endGame();
        counters[0] = 0;
        counters[1] = 0;
        counters[2] = 0;
        counters[3] = 1000;
        counters[4] = 0;
        // In bonus play this overwrites the static bonus with 600, and advanceStage then adds that
        // to the score.
        if (bonus == 0) {
            level = 5;
        } else {
            level = 3;
            bonus = 600;
        }

        initSprite(0, 0, 2, 2, 120, 320, 0, 8, 0, 0, 0);
        sprites[0].setState(2);
    }

    /**
     * Rewards a catch. At level 5 it adds (6-5)*10+10 = 20 points, and at level 1 it adds 60. It
     * spawns a popup showing that value 40 px above the player.
     */
    private void advanceStage() {
        boolean shouldAdvance;
        if (sprites[0].state == 2) {
            sprites[0].setState(8);
        }
        counters[2] += (6 - level) * 10 + 10;
        spawn((6 - level) * 10 + 10, sprites[0].x,

                sprites[0].y - 40, 2, 9);
        shouldAdvance = false;
        // Only one step is taken per call, and each level compares against its own column of
        // GameData.stageThresholds[1]. For example, level 5 uses column 3 and drops to level 4
        // once the score plus bonus passes it. Level 1 has no case, so it never changes.
        switch (level) {
            case 2:
                if (counters[2] + bonus > GameData.stageThresholds[1][0]) {
                    level = 1;
                    shouldAdvance = true;
                }
                break;
            case 3:
                if (counters[2] + bonus > GameData.stageThresholds[1][1]) {
                    level = 2;
                    shouldAdvance = true;
                }
                break;
            case 4:
                if (counters[2] + bonus > GameData.stageThresholds[1][2]) {
                    level = 3;
                    shouldAdvance = true;
                }
                break;
            case 5:
                if (counters[2] + bonus > GameData.stageThresholds[1][3]) {
                    level = 4;
                    shouldAdvance = true;
                }
                break;
        }
        if (shouldAdvance) {
            spawn(0, sprites[0].x, sprites[0].y - 10, 1, 16);
        }

        // The bar gains 100 per catch but is clamped to its starting maximum of 1000.
        counters[3] += 100;
        if (counters[3] > 1000) {
            counters[3] = 1000;
        }
    }

    /**
     * Stops sideways movement, puts the player in state 9 (which the key handlers refuse to
     * leave), and takes 150 from the bar.
     */
    private void penalize() {
        counters[1] = 0;

        sprites[0].setState(9);
        counters[3] -= 150;
    }

    /**
     * Runs one tick of the falling-items mode: it spawns items on frame intervals, speeds them up,
     * moves the player, resolves collisions and drains the bar.
     */
    private void updateAndSpawn() {
        // Interval is 8+(6-level)*3 frames, for example 11 at level 5 and 23 at level 1. The loop
        // makes up to five attempts to place an item. An attempt that overlaps an existing sprite
        // is freed and retried. The loop stops when an item is placed or when initSprite returns
        // -1.
        if (GameCanvas.frameCounter % (8 + (6 - level) * 3) == 0) {
        for (int i = 0; i < 5; i++) {
        // counters[0] is 0 in this mode, so the x term reduces to a random offset plus 16. The y
        // value is negative, so items start above the screen.
        int index = initSprite(-1, (short) spawnTable[0][RandomUtil.nextInt(spawnTable[0].length)], 2, 2,
        RandomUtil.nextInt(208) - 30 * counters[0] + 16, 0 - RandomUtil.nextInt(100) - 20, 10, 4, 0,
        0, 0);
        if (index > -1) {
        if (findCollision(index, sprites, null) > -1) {
        sprites[index].active = 0;
        } else {
        break;
        }
        } else {
        break;
        }
        }
        }

        // Items from row 1 come every level*4 frames, which is every 20 frames at level 5 and
        // every 4 frames at level 1.
        if (GameCanvas.frameCounter % (0 + level * 4) == 0) {
        for (int i = 0; i < 5; i++) {
        int index = initSprite(-1, (short) spawnTable[1][RandomUtil.nextInt(spawnTable[1].length)], 2, 2,
        RandomUtil.nextInt(208) - 30 * counters[0] + 16, 0 - RandomUtil.nextInt(100) - 20, 10, 4, 0,
        0, 10);
        if (index > -1) {
        if (findCollision(index, sprites, null) > -1) {
        sprites[index].active = 0;
        } else {
        break;
        }
        } else {
        break;
        }
        }
        }

        // Every 45 frames there is a 25% roll for an extra item, which is type 58 about 65% of the
        // time and otherwise type 57.
        if (GameCanvas.frameCounter % 45 == 0) {
        if (RandomUtil.nextInt(100) < 25) {
        for (int i = 0; i < 5; i++) {
        int spriteType = 0;
        if (RandomUtil.nextInt(100) < 65) {
        spriteType = 58;
        } else {
        spriteType = 57;
        }

        int index = initSprite(-1, spriteType, 2, 2,
        RandomUtil.nextInt(208) - 30 * counters[0] + 16, 0 - RandomUtil.nextInt(100) - 20, 10, 4,
        0, 0, 0);
        if (index > -1) {
        if (findCollision(index, sprites, null) > -1) {
        sprites[index].active = 0;
        } else {
        break;
        }
        } else {
        break;
        }
        }
        }
        }
        updateAll2();
        moveSprites(true);

        // Starts at 1 to skip the player. Once an item is on screen, its direction grows by one
        // per tick up to 8+(5-level)*3, which is 8 at level 5 and 20 at level 1.
        for (int i = 1; i < spriteCount; i++) {
        if (sprites[i].active > 1) {
        if (sprites[i].y > 0) {
        if (sprites[i].direction < 8 + (5 - level) * 3) {
            sprites[i].direction++;
        }
        }
        }
        }

        if (counters[1] != 0) {
        // counters[1] is -1, 0 or 1, so sprite 0's direction field serves as its step size here.
        // The result is clamped to x 10..230.
        sprites[0].x += sprites[0].direction * counters[1];
        if (sprites[0].x < 10) {
        sprites[0].x = 10;
        } else {
        if (sprites[0].x > 230) {
            sprites[0].x = 230;
        }
        }
        }
        collide(0);

        if (counters[4] > 0) {
            counters[4]--;
        }

        // When the bar is empty, the score is kept in savedScore and recorded under id 1 unless in
        // bonus play. Otherwise the bar loses 4 per tick.
        if (counters[3] <= 0) {
            savedScore = counters[2];
            if (bonus == 0) {
                game.recordScore(1, counters[2]);
            }
            nextState = 42;
        } else {
            counters[3] -= 4;
        }
    }

    /**
     * Draws the falling-items mode: background, active sprites, the effect under the player,
     * popups, and the bar.
     */
    private void paintScene2(Graphics graphics) {
        graphics.drawImage(images[0], 0, 320, 36);

        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].active != 0) {
                sprites[i].draw(graphics, 0, 0);
            }
        }

        // Shows a single digit only while the bar is below 400; for example, 399/40 gives 9.
        if (counters[3] / 40 < 10) {
            drawNumberImage(graphics, barIcon, sprites[0].x + 5, sprites[0].y - 60, counters[3] / 40, 10,
                            12, false);
        }
        // images[1] is a strip of 62-px frames seen through a 62x60 clip above the player, and
        // shifting the image left by n*62 shows frame n. Above 20 it cycles frames 0-2. From 3 to
        // 20 it blinks every two frames. At 2 and 1 it shows frames 3 and 4.
        if (counters[4] > 20) {
            graphics.setClip(sprites[0].x - 31, sprites[0].y - 60, 62, 60);
            graphics.drawImage(images[1], sprites[0].x - (GameCanvas.frameCounter % 3) * 62 - 31,
                               sprites[0].y - 60, 0);
        } else if (counters[4] > 2) {
            if (GameCanvas.frameCounter % 4 / 2 == 0) {
                graphics.setClip(sprites[0].x - 31, sprites[0].y - 60, 62, 60);
                graphics.drawImage(images[1], sprites[0].x - GameCanvas.frameCounter % 12 / 4 * 62 - 31,
                                   sprites[0].y - 60, 0);
            }
        } else if (counters[4] > 0) {
            graphics.setClip(sprites[0].x - 31, sprites[0].y - 60, 62, 60);
            graphics.drawImage(images[1], sprites[0].x - (5 - counters[4]) * 62 - 31,
                               sprites[0].y - 60, 0);
        }
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].state != 0) {
                effects[i].draw(graphics, 0, 0);
            }
        }
        // The last argument toggles every frame, so the bar alternates between its two looks.
        if (GameCanvas.frameCounter % 2 == 0) {
            drawProgressBar(graphics, 0, 0, 240, counters[3] / 10, counters[2], true);
        } else {
            drawProgressBar(graphics, 0, 0, 240, counters[3] / 10, counters[2], false);
        }
        if (GameCanvas.pendingKey == -5 && nextState == 48) {
            RandomUtil.drawCentered(graphics, game.overlay, 3);
        }
    }

    /**
     * 52 and 54 are the character codes of '4' and '6', so those digits act like keys 4 and 6.
     * Movement is ignored while the player is in penalty state 9.
     */
    private void onKeyPressed(int key) {
        switch (key) {
        case 4:
        case 52:
            if (sprites[0].state != 9) {
        counters[1] = -1;
        if (sprites[0].state != 7) {
        sprites[0].setState(7);
        }
        }
            break;
        case 6:
        case 54:
            if (sprites[0].state != 9) {
        counters[1] = 1;
        if (sprites[0].state != 6) {
        sprites[0].setState(6);
        }
        }
            break;
        // Key 10 opens the menu by setting the cursor and queuing pending key -4.
        case 10:
            game.menuCursor = 1;
            GameCanvas.pendingKey = -4;
            break;
        }
    }

    /**
     * Releasing any direction key stops movement and returns to state 2, except during penalty
     * state 9, which only other code can end.
     */
    void onKeyReleased(int key) {
        switch (key) {
        case 4:
        case 6:
        case 52:
        case 54:
            if (sprites[0].state != 9) {
        counters[1] = 0;
        if (sprites[0].state != 2) {
        sprites[0].setState(2);
        }
        }
            break;
        }
    }

    /**
     * Sets up the lane mode. Slot 0 is the time bar starting at 1000, slot 1 the combo, slot 2 the
     * score, slot 3 the combo popup slide, and slot 4 the miss marker. Slot 5 is the auto-hit
     * timer with slot 6 its y line of 125, and slot 7 is the beam timer with slot 8 its y position
     * of 230.
     */
    private void resetBonusLevel() {
        for (int i = 0; i < sprites.length; i++) {
        sprites[i].active = 0;
        }
        endGame();
        if (bonus == 0) {
        level = 5;
        } else {
        level = 3;
        bonus = 200;
        }
        counters[0] = 1000;
        counters[1] = 0;
        counters[2] = 0;
        counters[4] = 0;
        counters[5] = 0;
        counters[6] = 125;
        counters[7] = 0;
        counters[8] = 230;

        initSprite(0, 0, 2, 2, 170, 315, 0, 1, 0, 0, 60);
    }

    /**
     * Runs one tick of the lane mode: it spawns numbered targets from below, applies the auto-hit
     * and beam powers, drains time and moves the patrolling sprite 0.
     */
    private void updateWaves() {
        // Interval is 7+(level-1)*3 frames, which is 19 at level 5 and 7 at level 1. Targets start
        // at y 330..369, below the 320-high screen.
        if (GameCanvas.frameCounter % (7 + (level - 1) * 3) == 0) {
        for (int i = 0; i < 5; i++) {
        short spriteType = (short) (RandomUtil.nextInt(2) + 1);
        int index = 0;

        // A special kind (4 at about 60%, otherwise 6) is rolled only when neither power timer is
        // running, so powers never stack. Normal targets get kind 1..3, which is the digit drawn
        // on them.
        if (RandomUtil.nextInt(100) <= 7 && counters[5] <= 0 && counters[7] <= 0) {
            int specialKind;
            if (RandomUtil.nextInt(100) < 60) {
                specialKind = 4;
            } else {
                specialKind = 6;
            }
            index = initSprite(-1, spriteType, 2, 2, RandomUtil.nextInt(70) + 40,
                               330 + RandomUtil.nextInt(40), 6, 9 - level / 2, 0, 30,
                               specialKind);
        } else {
            index = initSprite(-1, spriteType, 2, 2, RandomUtil.nextInt(70) + 40,
                               330 + RandomUtil.nextInt(40), 6, 9 - level / 2, 0, 30,
                               RandomUtil.nextInt(3) + 1);
        }
        if (index > -1) {
        if (findCollision(index, sprites, null) > -1) {
        sprites[index].active = 0;
        } else {
        break;
        }
        } else {
        break;
        }
        }
        }

        if (GameCanvas.frameCounter % 90 == 0) {
        if (RandomUtil.nextInt(100) > 50) {
        // Every 90 frames a coin flip adds (6-level)/2 extra targets. Integer division gives 0 at
        // level 5, 1 at levels 3 and 4, and 2 at levels 1 and 2.
        for (int i = 0; i < (6 - level) / 2; i++) {
        for (int j = 0; j < 5; j++) {
        int index = initSprite(-1, 1, 2, 2, RandomUtil.nextInt(70) + 40,
                               330 + RandomUtil.nextInt(40), 6, 9 - level / 2, 0, 30,
                               RandomUtil.nextInt(3) + 1);
        if (index > -1) {
        if (findCollision(index, sprites, null) > -1) {
        sprites[index].active = 0;
        } else {
        break;
        }
        } else {
        break;
        }
        }
        }
        }
        }

        updateAll2();
        // A positive result from moveSprites costs the combo and 200 time.
        if (moveSprites(true) > 0) {
        counters[1] = 0;
        counters[0] -= 200;
        }

        // While the auto-hit timer runs, every live sprite above y 125 is scored as if hit. It is
        // set to active 1 so it is not counted again.
        if (counters[5] > 0) {
        counters[5]--;

        for (int i = 0; i < sprites.length; i++) {
        if (sprites[i].active > 1) {
        if (sprites[i].y < counters[6]) {
        sprites[i].active = 1;
        sprites[i].setState(1);

        spawnEffect((short) 3, 2, sprites[i].x, sprites[i].y);
        switch (sprites[i].kind) {
            // Hitting another kind-4 target during auto-hit restarts the timer at 100.
            case 4:
                counters[5] = 100;
                break;
            case 5:
                counters[2] += (6 - level) * 50;

                spawn((6 - level) * 50, sprites[i].x, sprites[i].y, 2, 6);
                break;
            case 6:
                counters[7] = 200;
                break;
            default:
                // Points grow with combo and difficulty. For example, a combo of 12 at level 3
                // gives 12/6+2+(5-3)*9 = 22.
                counters[2] += counters[1] / 6 + 2 + (5 - level) * 9;

                spawn(counters[1] / 6 + 2 + (5 - level) * 9, sprites[i].x,
                      sprites[i].y, 2, 6);
                break;
        }
        counters[1]++;
        counters[0] += level * 20 + 20;
        // Setting 4 starts the combo popup slide, which counts down once per tick further below.
        counters[3] = 4;
        if (counters[0] > 1000) {
            counters[0] = 1000;
        }
        sprites[0].setState(8);
        }
        }
        }
        }

        if (counters[7] > 0) {
        counters[7]--;

        for (int i = 0; i < sprites.length; i++) {
        if (sprites[i].active > 1) {
        // Sprites touching this 3-px strip at y counters[8] are turned into kind 1 with state 21.
        // The kind != 1 check stops them from being converted again each tick.
        int[] beam = new int[] { 19, counters[8], 80, 3 };
        if (sprites[i].kind != 1 &&
            RandomUtil.intersects(sprites[i].getBox(50), beam) > 0) {
        sprites[i].setState(21);
        sprites[i].kind = 1;
        }
        }
        }
        }
        if (counters[3] > 0) {
        counters[3]--;
        }

        // When time is used up, the score is saved and recorded under id 2 unless in bonus play,
        // and nextState moves to 42.
        if (counters[0] <= 0) {
            savedScore = counters[2];
            if (bonus == 0) {
                game.recordScore(2, counters[2]);
            }
            nextState = 42;
        } else {
            counters[0] -= 3;
        }

        // Sprite 0 walks 4 px per tick between x 170 and 224. At each end its direction becomes
        // ±21 and counts toward ±1, so it waits 20 ticks before walking back.
        if (sprites[0].direction == 1) {
        if (sprites[0].state == 2 || sprites[0].state == 6) {
        sprites[0].x += 4;
        if (sprites[0].state != 6) {
        sprites[0].setState(6);
        }
        if (sprites[0].x > 224) {
        sprites[0].direction = -21;
        sprites[0].setState(2);
        }
        }
        } else {
        if (sprites[0].direction == -1) {
        if (sprites[0].state == 2 || sprites[0].state == 7) {
        sprites[0].x -= 4;
        if (sprites[0].state != 7) {
        sprites[0].setState(7);
        }
        if (sprites[0].x < 170) {
        sprites[0].direction = 21;
        sprites[0].setState(2);
        }
        }
        } else {
        if (sprites[0].direction > 1) {
        sprites[0].direction--;
        } else {
        if (sprites[0].direction < -1) {
            sprites[0].direction++;
        }
        }
        }
        }
    }

    /**
     * Draws the lane mode. It also decrements the miss marker counter, so the marker lasts a fixed
     * number of painted frames rather than update ticks.
     */
    private void paintLevel(Graphics graphics) {
        graphics.drawImage(images[0], 0, 320, 36);
        // Cycles the two lane rectangles through three frames of fill colours to make them flash.
        switch (GameCanvas.frameCounter % 3) {
            case 0:
                graphics.setColor(16733880);
                graphics.fillRect(laneRects[0][0], laneRects[0][1] + 1, laneRects[0][2],
                                  laneRects[0][3] - 3);
                graphics.setColor(189530);
                graphics.fillRect(laneRects[1][0], laneRects[1][1] + 1, laneRects[1][2],
                                  laneRects[1][3] - 3);
                break;
            case 1:
                graphics.setColor(16733880);
                graphics.fillRect(laneRects[0][0], laneRects[0][1] - 1, laneRects[0][2],
                                  laneRects[0][3] + 1);
                graphics.setColor(15280025);
                graphics.fillRect(laneRects[0][0], laneRects[0][1] + 1, laneRects[0][2],
                                  laneRects[0][3] - 3);
                graphics.setColor(189530);
                graphics.fillRect(laneRects[1][0], laneRects[1][1] - 1, laneRects[1][2],
                                  laneRects[1][3] + 1);
                graphics.setColor(7536553);
                graphics.fillRect(laneRects[1][0], laneRects[1][1] + 1, laneRects[1][2],
                                  laneRects[1][3] - 3);
                break;
            case 2:
                graphics.setColor(16777215);
                graphics.fillRect(laneRects[0][0], laneRects[0][1] - 1, laneRects[0][2],
                                  laneRects[0][3] + 1);
                graphics.fillRect(laneRects[1][0], laneRects[1][1] - 1, laneRects[1][2],
                                  laneRects[1][3] + 1);
                break;
        }
        if (counters[7] > 0) {
            graphics.setColor(16777215);
            // The beam's drawn height is frameCounter%4, so it flickers between 0 and 3 px.
            graphics.fillRect(26, counters[8], 109, (GameCanvas.frameCounter % 4));
        }
        if (counters[5] > 0) {
        // The power overlay is steady until the last 20 ticks, then shows only on odd frames. A
        // 25-px clip picks one of two frames from images[7].
        if (counters[5] >= 20 || GameCanvas.frameCounter % 2 != 0) {
            graphics.setClip(laneRects[0][0], laneRects[0][1] - 8, 114, 25);
            graphics.drawImage(images[7], laneRects[0][0],
                laneRects[0][1] - 8 - (GameCanvas.frameCounter % 2) * 25, 0);
            graphics.setClip(laneRects[1][0], laneRects[1][1] - 8, 114, 25);
            graphics.drawImage(images[7], laneRects[1][0],
                laneRects[1][1] - 8 - (GameCanvas.frameCounter % 2) * 25, 0);
        }
        }

        // The player is drawn with the full screen rectangle, then the rectangle is narrowed to
        // the playfield before the targets are drawn.
        ClipUtil.setRect(0, 0, 240, 320);
        sprites[0].draw(graphics, 0, 0);
        ClipUtil.setRect(26, 58, 110, 223);

        for (int i = 1; i < spriteCount; i++) {
        if (sprites[i].active != 0) {
        sprites[i].draw(graphics, 0, 0);
        // The digit is hidden on beamed targets (state 21), whose kind has been forced to 1.
        if (sprites[i].state != 21) {
            drawNumberImage(graphics, digitImage, sprites[i].x + 4,
                            sprites[i].y - 8, sprites[i].kind, 8, 11, true);
        }
        // images[6] is a strip of 32-px icons. Kinds 4 and 5 use offsets 32 and 64 from
        // (kind-3)*32, and kind 6 uses offset 128.
        switch (sprites[i].kind) {
            case 4:
            case 5:
                ClipUtil.clearArea(graphics, sprites[i].x - 16, sprites[i].y + 8, 32, 24);
                graphics.drawImage(images[6],
                                   sprites[i].x - 16 - (sprites[i].kind - 3) * 32,
                                   sprites[i].y + 10, 0);
                break;
            case 6:
                ClipUtil.clearArea(graphics, sprites[i].x - 16, sprites[i].y + 8, 32, 24);
                graphics.drawImage(images[6], sprites[i].x - 16 - 128, sprites[i].y + 10, 0);
        }
        }
        }

        for (int i = 0; i < effectCount; i++) {
            if (effects[i].state != 0) {
                effects[i].draw(graphics, 0, 0);
            }
        }
        // The combo counter is shown only from 2 hits upward. While counters[3] counts from 4 to
        // 1, it slides in from 3 px per step right and up. After that the images[4] frame
        // alternates every other frame.
        if (counters[1] > 1) {
        if (counters[3] > 0) {
            graphics.setClip(170 + counters[3] * 3, 64 - counters[3] * 3, 59, 18);
            graphics.drawImage(images[4], 170 + counters[3] * 3, 46 - counters[3] * 3, 0);
            // The digit x grows by 6 px per digit of the combo, so 15 is drawn at 196+2*6 = 208.
            drawNumberImage(graphics, images[3],
                            (196 + ("" + counters[1]).length() * 6 + counters[3] * 3),
                                     82 - counters[3] * 3, counters[1], 12, 15, false);
        } else {
            graphics.setClip(170, 64, 59, 18);
            if (GameCanvas.frameCounter % 2 == 0) {
                graphics.drawImage(images[4], 170, 64, 0);
            } else {
                graphics.drawImage(images[4], 170, 46, 0);
            }
            drawNumberImage(graphics, images[3], (196 + ("" + counters[1]).length() * 6), 82,
                                     counters[1], 12, 15, false);
        }
        }
        if (GameCanvas.frameCounter % 2 == 0) {
            drawProgressBar(graphics, 0, 0, 240, (counters[0] / 10), counters[2], true);
        } else {
            drawProgressBar(graphics, 0, 0, 240, (counters[0] / 10), counters[2], false);
        }
        if (counters[4] > 0) {
        counters[4]--;
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(images[5], 74, 85, 0);
        }
        if (GameCanvas.pendingKey == -5 && nextState == 49) {
            RandomUtil.drawCentered(graphics, game.overlay, 3);
        }
    }

    /**
     * Keys 2-6 and 8 are ignored in this mode, and key 10 opens the menu. Any other key is turned
     * into a digit, with '0' as 0, and passed to checkHit.
     */
    private void handleKey2(int key) {
        switch (key) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 8:
            break;
        case 10:
            game.menuCursor = 1;
            GameCanvas.pendingKey = -4;
            break;
        default:
        // digit keys: '0' is 48
        if (checkHit(key - 48)) {
            // A correct key gives the same time bonus, capped at 1000, and the same popup as an
            // auto-hit, but this branch does not add score or combo itself.
            counters[0] += level * 20 + 20;
            counters[3] = 4;
            if (counters[0] > 1000) {
                counters[0] = 1000;
            }
            sprites[0].setState(8);
        } else if (counters[5] < 1) {
        counters[4] = 3;
        counters[1] = 0;
        counters[0] -= 50;
        sprites[0].setState(9);
        }
        }
    }

    private void ignoreKey(int key) {
    }

    /**
     * Sets up the block mode with its own counter layout; bonus play starts at level 3 and changes
     * slots 7, 9 and 11. It places the player (type 42) above a first row of nine type-43 blocks
     * 28 px apart, covering x 0 to 224 at y 300.
     */
    private void initStage() {
        for (int i = 0; i < sprites.length; i++) {
        sprites[i].active = 0;
        }
        endGame();
        counters[0] = 0;
        counters[1] = 0;
        counters[2] = 0;
        counters[3] = 0;
        counters[4] = 0;
        counters[5] = 2;
        counters[6] = 256;
        counters[7] = 1;
        counters[8] = 1;
        counters[9] = 30;
        counters[10] = 0;
        counters[11] = 2;
        counters[12] = 480;
        counters[13] = 253;
        if (bonus == 0) {
        level = 5;
        } else {
        level = 3;
        counters[7] = 2;
        counters[9] = 10;
        counters[11] = 1;
        }

        initSprite(0, 42, 2, 2, 120, 280, 0, 0, 0, 0, 60);

        for (int i = 0; i < 9; i++) {

        initSprite(-1, 43, 2, 2, i * 28, 300, 9, 2, 0, 0, 0);
        }
    }

    /**
     * Lands sprite spriteIndex on an active sprite of one of the given types. counters[8] is the
     * not-landed flag: it is set to 1 at the start and cleared only on a landing. State changes
     * always go to sprite 0, whatever spriteIndex is.
     */
    public void checkCollisions(int spriteIndex, int[] types, int distance) {
        int previous = counters[8];
        counters[8] = 1;
        // With no downward distance this tick, nothing is checked and the flag stays set.
        if (distance <= 0) {
        return;
        }

        if (sprites[0].state != 16 && previous == 1) {
        sprites[0].setState(16);
        }

        for (int other = 0; other < sprites.length; other++) {
        if (other != spriteIndex) {
        for (int t = 0; t < types.length; t++) {
        if (sprites[other].type == types[t] &&
            sprites[other].active > 0) {
        int[] box = sprites[spriteIndex].getBox(50);
        int[] otherBox = sprites[other].getBox(50);
        // A landing counts only if the boxes overlap now but would not with box[1] raised by
        // distance, so the contact was made during this tick's fall.
        if (RandomUtil.intersects(box, otherBox) > 0) {
        box[1] -= distance;
        if (RandomUtil.intersects(box, otherBox) <= 0) {
        // Snaps the sprite to one pixel above the support's box[1] and copies its timer, so the
        // sprite moves with it. Type 36 forces both sprites' direction to 1; any other type passes
        // its own direction on.
        sprites[spriteIndex].y = otherBox[1] - 1;
        sprites[spriteIndex].timer = sprites[other].timer;
        if (sprites[other].type == 36) {
        sprites[spriteIndex].direction = 1;

        sprites[other].direction = 1;
        } else {
        sprites[spriteIndex].direction = sprites[other].direction;
        }
        counters[0] = 0;
        counters[8] = 0;
        // The landing state 2 is set only on the tick the sprite goes from not landed to landed.
        if (previous == 1) {
        sprites[0].setState(2);
        }
        }
        }
        }
        }
        }
        }
    }

    /**
     * Adds one row of type-43 blocks at y 300. Blocks are always placed at startX and at
     * startX+252, with columns 1-8 in between. It passes counters[5] in the argument slot where
     * initStage passes 2.
     */
    private void spawnBlockRow(int startX, int maxSkip, int runLength, int skipChance) {
        int skipped = 0;
        initSprite(-1, 43, 2, 2, startX, 300, 9, counters[5], 0, 0, 60);

        for (int col = 1; col < 9; col++) {
        // A run is placed on a skipChance-percent roll, or when maxSkip columns have been left
        // empty in a row, so gaps never grow longer than maxSkip.
        if (RandomUtil.nextInt(100) <= skipChance || skipped >= maxSkip) {
        skipped = 0;

        for (int k = 0; k < runLength && k + col < 9; k++) {
        initSprite(-1, 43, 2, 2, startX + 28 * col + k * 28, 300, 9,
                   counters[5], 0, 0, 60);
        }

        // Jumps past the run. For example, a run of 3 starting at column 2 fills columns 2-4, and
        // the loop then resumes at column 5.
        col += runLength - 1;
        } else {
        skipped++;
        }
        }

        initSprite(-1, 43, 2, 2, startX + 252, 300, 9, counters[5], 0, 0, 60);
    }
}
