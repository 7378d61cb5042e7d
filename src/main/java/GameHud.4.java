/*
 * Runs the per-frame update, paint and key handling for three game modes that share one set of
 * fields. In every mode sprites[0] is the player, and the counters array holds that mode's clocks,
 * speeds and score, so each counter index means something different per mode. Key handlers only
 * set counters or player modes; the next update reads them, and the paint method then draws from
 * the same values. When the player fails, the score in counters[2] is copied to savedScore, passed
 * to game.recordScore only while bonus is 0, and nextState becomes 42.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHud
{
    GameCanvas game;
    protected int nextState;
    protected int currentState;
    /**
     * Counts down from 5 toward 1 as play advances; many amounts scale with (6-level), e.g. 10 at
     * level 5 and 50 at level 1.
     */
    public int level = 5;
    public Image barIcon;
    public Image background;
    public Image digitImage;
    public Image altDigits;
    public Image gameoverImage;
    public Image hudImage;
    public Image backImage;
    public Image iconImage;
    /**
     * Static, so shared by every instance; while nonzero, no score is recorded, and it is added to
     * the score in the threshold checks of updateDifficulty.
     */
    public static int bonus = 0;
    public byte[][] byteGrid;
    /**
     * Slot 0 is always the player; other slots are filled by initSprite, whose index is -1 or
     * lower when it cannot place a sprite.
     */
    public Sprite[] sprites;
    public PopupEffect[] effects;
    /**
     * effectCount and spriteCount bound the paint loops, while the update loops walk the full
     * sprites.length.
     */
    byte effectCount = 0;
    byte spriteCount = 0;
    public Image[] images;
    public String[] labels;
    /**
     * Each mode gives these slots its own meaning, and resetLevel4 and startGame reinitialise
     * them.
     */
    public int[] counters;
    public int[][] spawnTable;
    public static final byte DIGIT_BASE = 48;
    int idleTicks = 0;
    int savedScore = 0;
    int scratch = 0;
    byte cursorPos;
    Image backBuffer;

    /**
     * Advances the falling-player mode by one frame: game-over check, timed enemy spawns, block
     * rows, player movement and clamping, then progress toward the next level.
     */
    private void updateGameView()
    {
        // If the player sprite is inactive, end the game
        if (sprites[0].active == 0) {
            // The score is saved before recordScore is called, so savedScore holds it even in
            // bonus play, when nothing is recorded.
            savedScore = counters[2];
            if (bonus == 0) game.recordScore(3, counters[2]);
            nextState = 42;
        }

        // Levels 1 and 2 spawn an enemy every 65 frames and levels 3 and 4 every 90, while level 5
        // spawns none here.
        if (level <= 2) {
            if ((GameCanvas.frameCounter % 65) == 0 ) {
                initSprite(-1, 36, 2, 6, -20, 210, 7, 2, 0, 0, 60);
            }
        } else if (level <= 4 && (GameCanvas.frameCounter % 90) == 0) {
            initSprite(-1, 36, 2, 6, -20, 210, 7, 2, 0, 0, 60);
        }

        final int[] gameSprites = {36, 43};
        // Create a new row of blocks when the spacing runs out
        counters[6] = counters[6] - counters[5];

        // Rows are 280 apart: with counters[5] at 4 and counters[6] at 270, the next frame gives
        // 266, a row is spawned at 266, and counters[6] becomes 546.
        if (counters[6] < 268 ) {
            spawnBlockRow( counters[6], counters[7],
                    counters[11], counters[9]);
            counters[6] = counters[6] + 14*20;
        }

        updateAll2();

        // Apply horizontal movement from the keys
        if ((counters[8] == 0) &&  (counters[10] != 0)) {
            sprites[0].x = sprites[0].x + counters[10];
            sprites[0].mode = 0;
        }

        // Move the sprites
        moveSprites(true);

        if (sprites[0].mode == 0) { // free fall mode

            // Speed up enemies that are still slow
            for(int i=1;i<sprites.length;i++) {
                if ((sprites[i].active != 0) &&
                    (sprites[i].kind==36) &&
                    sprites[i].speed==1) sprites[i].speed = 8;
            }

            // The fall speed in counters[0] grows by 5 per frame while below 20, so from 0 it goes
            // 5, 10, 15, 20 and then holds.
            sprites[0].y = sprites[0].y + counters[0];
            checkCollisions(0,gameSprites, counters[0]);

            // Increase fall speed even more
            if (counters[0] < 20)
                counters[0] = counters[0] + 5;

            if(counters[8] != 0) {
                sprites[0].x = sprites[0].x + counters[1];
            }

            // Stop the player at the bottom
            if (sprites[0].y > 310) {
                sprites[0].mode = 100;
                sprites[0].setMode(17);
                sprites[0].y = 310;
            }
        }

        // Cycle the bar above the player
        counters[4] = counters[4] + 4;
        if (counters[4] > 72)
            counters[4] = 0;

        // Make enemies come faster
        for (int i=1;i<sprites.length;i++) {
            // Mode 8 sprites gain 3 per frame until their speed reaches 20 or more, so 19 becomes
            // 22 and then stops growing.
            if (sprites[i].mode == 8) {
                if (sprites[i].speed < 20)
                    sprites[i].speed = sprites[i].speed + 3;
            }
        }

        // Keep the player inside the screen
        if ( sprites[0].action != 17 ) {
            if (sprites[0].x < 10 ) {
                sprites[0].x = 10;
                sprites[0].mode = 0;
            } else if (sprites[0].x > 240-10) {
                sprites[0].x = 240-10;
                sprites[0].mode = 0;
                counters[1] = 0;
            }
        }

        // Check for level ups
        counters[3] = counters[3] + ((level + 1)*1);
        counters[2] = counters[2] + 2;

        // Passing 1000 lowers the level by one and loads that level's row settings into
        // counters[7], [9] and [11]. Level 5 needs no case here, because the level only moves
        // downward.
        if (counters[3] > 1000) {
            if (level > 1) {
                level--;
                switch( level ) {
                   case 1:
                       counters[7] = 4;
                       counters[9] = 10;
                       counters[11] = 1;
                       break;
                   case 2:
                       counters[7] = 3;
                       counters[9] = 25;
                       counters[11] = 2;
                       break;
                   case 3:
                       counters[7] = 2;
                       counters[9] = 10;
                       counters[11] = 1;
                       break;
                   case 4:
                       counters[7] = 2;
                       counters[9] = 30;
                       counters[11] = 2;
                       break;
                }
                counters[3] = 0;
                // The spawned amount is for the new level, e.g. 20 after dropping to level 4.
                spawn( (6-level)*10,sprites[0].x, sprites[0].y-40, 1, 9);
            } else counters[3] = 1000;
        }
    }

    /**
     * Draws the falling-player mode from the values updateGameView left, with background, sprites,
     * bar, effects and progress in that order.
     */
    private void paintGameView(Graphics graph)
    {
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the image sits with its bottom edge on
        // the screen bottom at y 320.
        graph.drawImage(images[0], 0, 320, 36);
        // counters[12] moves the passing figure left by 8 per frame. Once it is past -30 it
        // restarts between 480 and 719, off screen to the right, at a fixed height of 253.
        if (counters[12] > -30)
            counters[12] = counters[12] - 8;
        else{
            counters[12] = 480 + RandomUtil.nextInt(240);
            counters[13] = 320-67;
        }

        // The 28-wide clip shows one frame of the strip in images[1]; frameCounter % 9 picks the
        // frame, e.g. frame 3 shifts the strip left by 84.
        if (counters[12] < 240+30) {
            graph.setClip(counters[12], counters[13] - images[1].getHeight(),
                          28, images[1].getHeight());
            graph.drawImage(images[1],
                            counters[12] - 28 * ((GameCanvas.frameCounter%9) / 1),
                            counters[13], 36);
        }

        // Paint the sprites of kind 43 first
        for(int i=1;i<spriteCount;i++) {
            if ((sprites[i].active != 0) && (sprites[i].kind == 43)){
                sprites[i].draw(graph,0,0);
            }
        }

        // Paint all other sprites
        for(int i=0;i<spriteCount;i++) {
            if ((sprites[i].active != 0) && (sprites[i].kind != 43)){
                sprites[i].draw(graph,0,0);
            }
        }
        // Resets the clip to the full 240×320 screen after the narrower clips set above.
        graph.setClip(0,0,240,320);

        // Display the bar above the player
        if ( counters[8] == 0) {
            int x = sprites[0].x - 18;
            int y = sprites[0].y - 56;
            // Keeps the 36-wide bar fully on the 240-wide screen.
            if (x < 0) x = 0;
            if (x > 240-36) x = 240-36;
            int w = counters[4];
            graph.setColor(0);
            graph.drawRect(x,y,36,6);
            // Folds counters[4] into a triangle: values below 36 stay, others give 72-w, so 48
            // becomes 24 and 72 becomes 0.
            w = (w < (36/3)*3) ? w : 36 - (w - 36);
            graph.setColor(16766208);
            // The bar fills in three 12-pixel segments, each in its own colour; w=30 gives 12, 12
            // and 6 pixels.
            graph.fillRect(x+1,y+1,(w< 12)?w:12,4);
            if (w > 12) {
                graph.setColor(16750848);
                graph.fillRect(x+1+12,y+1,(w- 12< 12)?w-12:12,4);
            }
            if (w > 24) {
                graph.setColor(16733440);
                graph.fillRect(x+1+24,y+1,(w- 24< 12)?w-24:12,4);
            }
        }

        // Paint PopupEffects last
        for(int i=0;i<effectCount;i++) {
            if ( effects[i].state != 0 ) {
                effects[i].draw( graph, 0, 0);
            }
        }

        // A fancy progress indicator
        if ((GameCanvas.frameCounter % 2) == 0) {
            // The last flag alternates every frame.
            drawProgressBar(graph, 0, 0, 240, counters[3] / 10, counters[2],true );
        } else {
            drawProgressBar(graph, 0, 0, 240, counters[3] / 10, counters[2],false );
        }
        // The score is drawn only when command is -5 and nextState is 50.
        if( (GameCanvas.command == -5) && (nextState == 50))
            RandomUtil.drawNumber( graph, game.score, 3);
    }

    /**
     * Only records intent: direction keys set the speed in counters[10] and a player mode, which
     * updateGameView applies on the next frame.
     */
    private void handleKeyPressed(int action)
    {
        switch(action) {
        case 2:
        case 5:
        case 50:
        case 53:
            // Ignored unless counters[8] is 0, the same condition that gates key movement and the
            // bar.
            if (counters[8] == 0) sprites[0].setMode(14);
            break;

        case 6:
        case 54:     /* move user to the right */
            if (counters[8] == 0) {
                counters[10] = 4;
                // setMode is only called when the player is not already in this action, so a
                // repeated press does not call it again.
                if (sprites[0].action != 6) {
                    sprites[0].setMode(6);         // animation of user moving right
                }
            }
            break;

        case 4:     /* move user to the left */
        case 52:
            if (counters[8] == 0) {
                counters[10] = -4;     // movement speed
                if (sprites[0].action != 7)
                    sprites[0].setMode(7);      // animation of user moving left
            }
            break;

        // Sets menuCursor to 1 and command to -4.
        case 10:
            game.menuCursor = 1;
            GameCanvas.command = -4;
            break;
        }
    }

    /**
     * Releasing any direction key stops movement, and returns the player to mode 2 only if it was
     * still in walking action 6 or 7.
     */
    void handleKeyReleased(int action)
    {
        switch(action) {
        case 6:
        case 54:         /* stop moving right */
        case 52:
        case 4:         /* stop moving left */
            counters[10] = 0;
            if (sprites[0].action == 7 || sprites[0].action == 6)
                sprites[0].setMode(2);
            break;
        }
    }

    /**
     * Clears all sprites and counters for the falling-player mode, then places the player in slot
     * 0.
     */
    private void resetLevel4() {
        for(int i=0;i< sprites.length;i++) sprites[i].active = 0;
        endGame();
        counters[0] = 0;
        // This -8 is the sideways drift added in free fall while counters[8] is nonzero.
        counters[1] = -8;
        counters[2] = 0;        // game points
        counters[3] = 1000;
        counters[4] = 0;
        counters[5] = 0;
        counters[6] = 0;        // the spacing between blocks
        if (bonus == 0) {
            level = 5;          // level
        } else {
            level = 5;
            bonus = 1;
        }
        initSprite( 0, 29, 2, 6, 25, 170, 0, 10, 0, 0, 0);
    }

    /**
     * Awards (6-level)*10 points, e.g. 10 at level 5, and lowers the level by at most one step per
     * call once score plus bonus passes that level's entry in GameData.thresholds[4].
     */
    private void updateDifficulty()
    {
        counters[2] = counters[2] + (6-level) * 10;   // increase score by difficulty
        spawn( (6-level)*10,sprites[0].x, sprites[0].y-40, 2, 9);
        sprites[0].setMode(20);

        boolean changeLevel = false;

        // Check for level up
        switch(level) {
        case 2:
            if (counters[2]+bonus > GameData.thresholds[4][0]) {
                level = 1;
                changeLevel = true;
            }
            break;
        case 3:
            if (counters[2]+bonus > GameData.thresholds[4][1]) {
                level = 2;
                changeLevel = true;
            }
            break;
        case 4:
            if (counters[2]+bonus > GameData.thresholds[4][2]) {
                level = 3;
                changeLevel = true;
            }
            break;
        case 5:
            if (counters[2]+bonus > GameData.thresholds[4][3]) {
                level = 4;
                changeLevel = true;
            }
            break;
        default:
            break;
        }

        // A level change adds a second spawn, 10 above the player.
        if( changeLevel)
            spawn( 0 ,sprites[0].x, sprites[0].y - 10, 1, 16);

        // Refills the clock by 65, capped at 1000.
        counters[3] = counters[3] + 65;
        if( counters[3] > 1000) counters[3] = 1000;
    }

    /**
     * Takes 150+(5-level)*40 from counters[3], e.g. 150 at level 5 and 310 at level 1. It sets
     * counters[4] to 20, which updateWorld counts down and paintWorld uses to flash the player.
     */
    private void applyHit()
    {
        counters[4] = 20;
        counters[3] = counters[3] - (150+(5-level)*40);
    }

    /**
     * Advances the scrolling mode by one frame: timed spawns, vertical thrust physics, clamping,
     * collisions, the clock and the scroll position.
     */
    private void updateWorld()
    {
        // counters[6] is a cooldown that blocks a valued sprite until it runs out.
        if (counters[6] > 0 ) counters[6]--;

        // Spawn new sprites periodically
        if ( (GameCanvas.frameCounter % 7) == 0 ){
            for(int j=0; j<5; j++) {
                short value = 0;
                short sprite = (short)spawnTable[0][RandomUtil.nextInt(spawnTable[0].length)];
                int attr = 0;
                int k = 0;
                // Once the cooldown is over, about 4 in 100 spawns carry value 1 (60%) or 2 (40%),
                // and the 200-frame cooldown restarts.
                if ((counters[6] <= 0 ) && (RandomUtil.nextInt(100)
                    <= 3)) {
                    int message = 0;
                    if (RandomUtil.nextInt(100) < 60) value = 1;
                    else value = 2;
                    counters[6] = 200;
                    // New sprites appear off the right edge, at x 260 to 359 and y 50 to 319.
                    k = initSprite(-1, sprite, 2,
                        6, 240+RandomUtil.nextInt(100)+20,
                        RandomUtil.nextInt(270)+50, 9, 10, 0, 0, value);

                } else {
                    k = initSprite(-1, sprite, 2,
                        6, 240+RandomUtil.nextInt(100)+20,
                        RandomUtil.nextInt(270)+50, 9, 10, 0, 0, 0);

                }

                if (k <= -1) break;
                int[] checks = {sprite};
                // A sprite that overlaps one of the same kind is removed and another try is made;
                // a clean placement ends the loop.
                if (findCollision(k, sprites,checks) > -1) sprites[k].active = 0;

                else break;

            }
        }

        // Spawn extra sprites unless the level is 5
        if (level != 5) {
            // The period grows with level, 45 frames at level 4 and 15 at level 1. The first kind
            // is chosen 60+level*10 percent of the time, so always at level 4.
            if ( (GameCanvas.frameCounter % (5+(level*10))) == 0 ) {
                for(int j=0; j<5; j++) {
                    int value = 0;
                    int kind = 0;
                    if (RandomUtil.nextInt(100) < (60+(level*10))) {
                        kind  = (short)spawnTable[1][0];
                        value = 6;
                    } else {
                        kind  = (short)spawnTable[1][1];
                        value = 13;
                    }
                    // y is a multiple of 30 from 50 to 320.
                    int k = initSprite(-1, kind, 2,
                            6, 240+RandomUtil.nextInt(100)+40,
                            RandomUtil.nextInt(10)*30+50, 9, value, 0, 0, 9);

                    if (k <= -1) break;
                    int[] checks = {kind};
                    if (findCollision(k, sprites,checks) > -1) sprites[k].active = 0;
                    else break;
                }
            }

            if ( (GameCanvas.frameCounter % (20+(level*10))) == 0 ) {
                for(int j=0; j<3; j++) {
                    int value = 0;
                    int kind = 0;
                    if (RandomUtil.nextInt(100) < (60+(level*10))) {
                        kind  = (short)spawnTable[1][0];
                        value = 6;
                    } else {
                        kind  = (short)spawnTable[1][1];
                        value = 13;
                    }
                    // These spawns sit only at y 48 or 328.
                    int k = initSprite(-1, kind, 2,
                            6, 240+RandomUtil.nextInt(100)+40,
                            48+RandomUtil.nextInt(2)*280, 9, value, 0, 0, 9);

                    if (k <= -1) break;
                    int[] checks = {kind};
                    if (findCollision(k, sprites,checks) > -1) sprites[k].active = 0;
                    else break;
                }
            }
        }
        updateAll2();
        moveSprites(true);

        // With thrust off (counters[0] 0), the vertical speed in counters[1] grows by 1 per frame
        // toward +speed; with thrust held it falls toward -speed.
        if (counters[0] == 0) {
            if (counters[1] < sprites[0].speed)
                counters[1]++;
        } else {
            if (counters[1] > -sprites[0].speed)
                counters[1]--;
        }
        if (counters[4] > 0) counters[4]--;
        if (counters[5] > 0) counters[5]--;

        sprites[0].y = sprites[0].y + counters[1];

        // Hitting the top at 40 or the bottom at 312 clamps y and stops the vertical speed.
        if (sprites[0].y < 40) {
            sprites[0].y = 40;
            counters[1] = 0;
        } else if (sprites[0].y > 312) {
            sprites[0].y = 312;
            counters[1] = 0;
        }
        collide(0);

        // The clock loses 4 per frame, so a full 1000 lasts 250 frames without refills.
        if (counters[3] <= 0 ) {
            savedScore = counters[2];
            if (bonus == 0) game.recordScore(4, counters[2]);
            sprites[0].setMode(12);
            nextState = 42;
        } else counters[3] -= 4;

        // The scroll distance wraps back to 1 after 252000.
        if (counters[7] < 252000) counters[7]++;
        else counters[7] = 1;
    }

    /**
     * Draws the scrolling mode using counters[7] as the scroll distance, with the player, effects
     * and clock drawn over the sprites.
     */
    private void paintWorld(Graphics graph) {
        // Draw the tiled background, scrolled by counters[7]
        for(int i = 0; i < (240/images[0].getWidth())+2; i++)
        {
            // Draws 240/width+2 tiles offset by counters[7] % width, e.g. 9 tiles for a 32-wide
            // image, so the screen stays covered while scrolling.
            graph.drawImage(images[0], 0 +
                            (i*images[0].getWidth()) -
                            (counters[7]%images[0].getWidth()),
                            0, 0);
        }

        // This layer moves three times as fast. With a width of 240 and counters[7] of 85, 85 % 80
        // = 5 gives an offset of 15. A second copy one width to the right fills the gap.
        graph.drawImage(images[2], -((counters[7]%(images[2].getWidth()/3))*3), 320, 36);
        graph.drawImage(images[2], -((counters[7]%(images[2].getWidth()/3))*3) + images[2].getWidth(), 320, 36);

        // Draw all sprites
        for(int i=1;i<spriteCount;i++) {
            if (sprites[i].active != 0){
                sprites[i].draw(graph,0,0);
                // A nonzero value shows a 32-wide frame of images[3] next to the sprite, with
                // value 1 using the first frame and value 2 the second.
                if (sprites[i].value != 0) {
                    ClipUtil.clipRect(graph, sprites[i].x+8, sprites[i].y-12, 32, 24);
                    graph.drawImage(images[3], sprites[i].x+8-
                             (32 *(sprites[i].value-1)), sprites[i].y - 12, 0);
                }
            }
        }

        // Flash user
        if ((counters[4] > 0) && (GameCanvas.frameCounter % 2 == 0) &&
            (nextState != 42)) {
        } else {
            sprites[0].draw(graph,0,0);
        }

        // Draw the effect around the player
        if (counters[5] > 30) {
            graph.setClip(sprites[0].x-31, sprites[0].y-30, 62, 60);
            graph.drawImage(images[4], sprites[0].x
                            - ((GameCanvas.frameCounter%3) * 62) - 31,
                            sprites[0].y- 30, 0);
        } else if(counters[5] > 2) {
            if ((GameCanvas.frameCounter%4)/2 == 0) {
                graph.setClip(sprites[0].x-31, sprites[0].y-30, 62, 60);
                graph.drawImage(images[4], sprites[0].x -
                            (((GameCanvas.frameCounter%12) / 4) * 62)
                            -31, sprites[0].y - 30, 0);
            }
        } else if(counters[5] > 0) {
            graph.setClip(sprites[0].x-31, sprites[0].y-30, 62, 60);
            graph.drawImage(images[4], sprites[0].x -
                            ((5 - counters[4])* 62) - 31,
                            sprites[0].y - 30, 0);

        }

        // Show the remaining time above the player once it gets low
        if(counters[3]/40 < 10)
            drawNumberImage(graph, barIcon, sprites[0].x+5,
                            sprites[0].y-40, counters[3]/40,  10, 12, false);

        // Paint PopupEffects last
        for(int i = 0;i<effectCount;i++)
        {
            if (effects[i].state != 0)
            {
                effects[i].draw(graph, 0, 0);
            }
        }

        if ((GameCanvas.frameCounter % 2) == 0) {
            drawProgressBar(graph, 0, 0, 240, counters[3] / 10, counters[2],true );
        } else {
            drawProgressBar(graph, 0, 0, 240, counters[3] / 10, counters[2],false );
        }

        if((GameCanvas.command == -5) && (nextState == 51))
            RandomUtil.drawNumber( graph, game.score, 3);
    }

    /**
     * Holding a thrust key sets counters[0], which updateWorld turns into upward acceleration;
     * handleKeyUp2 clears it.
     */
    private void handleKeyDown2(int action)
    {
        switch(action) {
        case 2:
        case 5:
        case 50:
        case 53:
            counters[0] = 1;
            break;

        case 10:
            game.menuCursor = 1;
            GameCanvas.command = -4;
        }
    }

    void handleKeyUp2(int action)
    {
        switch(action) {
        case 2:
        case 5:
        case 50:
        case 53:
            counters[0] = 0;
            break;
        }
    }

    // Initialize sprites and counters for a new game
    private void startGame() {
        for(int i=0;i<sprites.length;i++) sprites[i].active = 0;
        endGame();
        // In this mode counters[1] counts live number sprites, counters[10] how many remain to
        // appear, and counters[11] how many may be live at once.
        counters[0] = -1;
        counters[1] = 0;
        counters[2] = 0;        // game points
        counters[3] = 1000;     // timeout clock
        counters[4] = 240;
        counters[5] = 0;
        counters[6] = -50;
        counters[7] = 0;
        counters[8] = -1;
        counters[9] = 0;
        counters[10] = 10;      // remaining number of digits to appear
        counters[11] = 4;       // max number of digits buffered

        if( bonus == 0) {
            level = 5;
        } else { // bonus
            // Bonus play starts at level 3 with 30-3*4 = 18 numbers to appear.
            level = 3;
            counters[11] = 4; // max number of digits buffered
            counters[10] = 30 - (level*4);
                                // remaining number of digits to appear
        }

    }


    //--------------------------------------------------------------------------
    // return a random number generated from a specific number of digits
    private int randomNumber(int digits)
    {
        String temp = "";
        // Every digit is 1 to 9, so the number has no zero digits and exactly the requested
        // length, e.g. 111 to 999 for 3 digits.
        for (int i =0; i<digits; i++) {
            temp = temp.concat("" + (1+RandomUtil.nextInt(9)));
        }
        return Integer.parseInt(temp);
    }

    //--------------------------------------------------------------------------
    // try up to five times to spawn one sprite
    private void spawnWave( int digits)
    {
        int k = -1;
        int value = 0;
        // At most 9 digits keeps the value below 2,147,483,647, so parseInt cannot overflow.
        if (digits > 9) digits = 9;
        for (int i=0; i<5; i++) {

            int side = RandomUtil.nextInt(2);
            // Side 0 starts at x -30 with mode 7, which updateSprites moves right; side 1 starts
            // at x 270 with mode 9, which moves left.
            int x = side*300-30;
            int start = 0;
            value = randomNumber( digits);

            k = initSprite(-1, 36, 2,
                           6+side, x, RandomUtil.nextInt(250)+50,
                           7+(side*2), 3, 0, 30,
                           value);

            if (k <= -1) break;

// Here we check for collision
            for (int j=0; j < sprites.length; j++) {
                // Sprites with active at 1 or below are not compared, and neither is the new one
                // itself.
                if ((sprites[j].active <= 1) || (j==k)) continue;

                // The new sprite is rejected if it is within 30 pixels vertically of a live one,
                // or if its leading digit matches that sprite's.
                if (Math.abs(sprites[j].y - sprites[k].y) < 30) {
                    sprites[k].active = 0;
                    break;
                }

                int value1 = Integer.parseInt(("" + sprites[k].value).substring(0,1));
                int value2 = Integer.parseInt(("" + sprites[j].value).substring(0,1));
                if (value1 == value2) {
                    sprites[k].active = 0;
                    break;
                }
            }

            // Only a kept sprite counts as live and is taken off the remaining total, which ends
            // the retries.
            if (sprites[k].active != 0) {
                counters[1]++;
                counters[10]--;
                break;
            }
        }
    }


    /**
     * Runs one frame of the number mode: spawns numbers, moves and wraps them, and ticks the
     * clock.
     */
    private void updateSprites()
    {
        // Numbers of 8-level digits keep spawning while fewer than counters[11] are live, e.g. 3
        // digits at level 5.
        if ((counters[1] < counters[11]) && (counters[10] > 0)) {
            spawnWave( (8-level));
        } else if ((counters[1] <=0) && (counters[10] <=0)) {
            counters[11] = 1;
            if (((8-level)*2) < 11)
                spawnWave( (8-level)*2);
            else {
                spawnWave( 9);
                spawnWave( 9);
            }
        }

        updateAll2();

        // Move all other sprites
        for (int i=0; i < sprites.length; i++) {
            if (sprites[i].active <= 1) continue;

            if (sprites[i].mode == 7) {
                sprites[i].x = sprites[i].x + sprites[i].speed;
                // The wrap point moves out 16 pixels for every two extra digits, e.g. 12345 gives
                // 288+32 = 320, and the sprite then re-enters at -16.
                if (sprites[i].x > (240+48+(
                    (((""+sprites[i].value).length()-1)/2)*16))) 
                        sprites[i].x = -16;
            } else if (sprites[i].mode == 9) {
                sprites[i].x = sprites[i].x - sprites[i].speed;
                if (sprites[i].x < -48-(
                    (((""+sprites[i].value).length()-1)/2)*16))
                        sprites[i].x = 240+16;
            } else if (sprites[i].mode == 8) {
                // Mode 8 sprites fall faster by 2 per frame until their speed reaches 30, and are
                // removed below y 350.
                if (sprites[i].speed < 30)
                    sprites[i].speed = sprites[i].speed + 2;
                sprites[i].y += sprites[i].speed;
                if (sprites[i].y > 350)
                    sprites[i].active = 0;
            }
        }

        // The clock drops 2 per frame at level 1 and 1 per frame otherwise.
        if (level < 2) counters[3] -= 2;
        else if (level < 1) counters[3] -= 3;
        else counters[3] -= 1;

        // On timeout the clock is pinned at 0 so it never shows a negative value.
        if ( counters[3] < 0) {
            savedScore = counters[2];
            if (bonus == 0) game.recordScore(5, counters[2]);
            nextState = 42;
            counters[3] = 0;
        }
    }


    /**
     * Builds a badge 32+16*numDots wide from 16-pixel clips of images[1]: left cap, right cap and
     * numDots middle pieces. side 1 starts it 22 right of x; any other side ends it 22 left of x.
     * side also picks the image row, and frameCounter % 2 picks a column group 48 pixels apart.
     */
    private void drawBadge(Graphics graph, int x, int y, int numDots, int side, int value1, int value2)
    {
        int width = 0;
        int startX = 0;
        // Find out where the badge should start
        if (side == 1) startX = x+44/2;
        else startX = x-44/2-32-16*numDots;

        // Draw both ends and the middle pieces of the badge
        graph.setClip( startX, y, 16, 24);
        graph.drawImage(images[1], startX - (GameCanvas.frameCounter%2)*48, y - side*24, 0);
        graph.setClip( startX+16+numDots*16, y, 16, 24);
        // The image sits 32 left of this clip, so the right cap shows the strip's third 16-pixel
        // column.
        graph.drawImage(images[1], startX +numDots*16 - 16 - (GameCanvas.frameCounter%2)*48,
                       y - side*24, 0);
        for (int i=0; i<numDots; i++) {
            graph.setClip( startX+16+i*16, y, 16, 24);
            graph.drawImage(images[1], startX + i*16 - (GameCanvas.frameCounter%2)*48, y - side*24,
                            0);
        }
        width = 16*2 + numDots*16;

        // Now display the score in small font
        int len = 0;
        if (value2 > -1) {
            len = (""+value1).length() + (""+value2).length();
        } else {
            len = (""+value1).length();
        }
        // Centres len digits of 8 pixels, then moves pos to the right end of the text. value2 is
        // drawn further left by value1's width. With numDots 2, value1 42 and value2 7: width 64,
        // len 3, pos startX+44, and value2 at startX+28.
        int pos = startX + ((width - len*8)/2);
        pos += len*8;
        drawNumberImage(graph, digitImage, pos, y+6,
                        value1, 8, 11, false);
        // Display second part if we have one
        if (value2 > -1) {
            drawNumberImage(graph, altDigits, pos - (""+value1).length()*8, y+6,
                            value2, 8, 11, false);
        }
    }

} // EOF class GameHud
