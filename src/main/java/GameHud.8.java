/*
 * Runs three mini-games: a pad-sequence memory game, a nine-hole whack game and a card-matching
 * game. Each game has an init, update, draw and key-press method, and they all share the gameVars
 * array, the grid table, level and the sprite list, with different meanings in each game. The
 * owner must call the matching init before the update and draw loop, because init rebuilds
 * gameVars and grid for that game. All three games end the same way: when the time value in
 * gameVars[3] goes negative they store lastScore, record the score unless bonus is set, and set
 * nextState to 42.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHud
{

    GameCanvas game;
    protected int nextState;
    /**
     * Memory init always sets level to 5. The whack game counts level down from 5 toward 1 as the
     * score rises. The match game counts it up from 1 each time a board is cleared.
     */
    public int level = 5;
    public Image badImage;
    public Image boatImage;
    public Image finalImage;
    public static int bestScore = 0;
    /**
     * Shared across instances. A nonzero value skips score recording and gives each game a harder
     * start; the whack game also sets it to 900 and adds it to the score when checking level
     * thresholds.
     */
    public static int bonus = 0;
    public ClipUtil clipped_im;
    public Sprite[] sprites;
    byte spriteCount = 0;
    public Image[] images;
    /**
     * Per-game state. Index 2 is always the score and index 3 is always the time or energy value,
     * capped at 1000 and drawn as gameVars[3] / 10 in the status bar; the other slots differ by
     * game.
     */
    public int[] gameVars;
    /**
     * Memory game: one row per sequence step, holding {pad, frames left}. Whack game: {image
     * index, x, y} for each hole. Match game: rows by columns of cards, where the tens digit is
     * the card state and the units digit is the symbol.
     */
    short[][] grid;
    int counter = 0;
    int lastScore = 0;
    int offset = 0;

	/**
	 * Resets the memory game. Index 0 is the phase, 1 is the next sequence step the player must
	 * press, 4..7 are the pad frames, 8..10 are the touch marker, 11 is the fail countdown, 12 is
	 * the sequence length and 13 is the frames per step.
	 */
	private void initMemoryGame()
    {
        writeScore();
        int i;
        for (i = 0; i < spriteCount; i++)
            if (sprites[i].type != 0)
                sprites[i].type = 0;
            
        
        // Phase 1 waits for the start key; index 3 is set to a full bar so the status bar shows it
        // full.
        gameVars[0] = 1;
        for (i = 1; i < 11; i++)
            gameVars[i] = 0;
        
        gameVars[3] = 1000;
        gameVars[11] = 4;
        gameVars[12] = 2;
        gameVars[13] = 15;
        level = 5;
        // A bonus run starts with a four-step sequence instead of two.
        if (bonus != 0)
        {
            gameVars[12] = 4;
        }
    }

	/**
	 * Builds max steps, each with a random pad and a countdown of delay frames. Resetting index 1
	 * makes input start again from the first step.
	 */
	private void createSequence(int max, int delay)
    {
        grid = new short[max][3];
        for (int i = 0; i < max; i++)
        {
            grid[i][0] = (short)Utils.random(4);
            grid[i][1] = (short)delay;
        }
        gameVars[1] = 0;
    }

	/**
	 * Advances the phase machine by one frame. Every phase first clears the four pad frames, so a
	 * pad stays lit only while some step keeps relighting it.
	 */
	private void updateMemoryGame()
    {
        updateSprites();
        int i;
        switch (gameVars[0])
        {
            // Plays back the sequence one step at a time. Only the first step whose countdown is
            // above zero is ticked, so the steps play in order.
            case 2: 
                int s = 1;
                for (i = 0; i < 4; i++)
                    gameVars[4 + i] = 0;
                
                // only the first pad of the sequence that is still shown counts down
                for (i = 0; i < grid.length; i++)
                {
                    if (grid[i][1] > 0)
                    {
                        grid[i][1]--;
                        // With delay 15, the countdown runs 14..10 with the pad dark as a gap,
                        // 9..8 with frame 2, then 7..0 with frame 3. The else belongs to the inner
                        // if.
                        if (grid[i][1] < gameVars[13] - 5)
                            if (grid[i][1] > gameVars[13] - 5 - 3)
                                gameVars[4 + grid[i][0]] = 2;
                            else
                                gameVars[4 + grid[i][0]] = 3;
                        
                        s = 0;
                        break;
                    }
                }
            
                // Once no step has frames left, playback is over and phase 3 waits for the
                // player's input.
                if (s != 0)
                    gameVars[0] = 3;
                
                break;

            // Steps the player has already hit were given 4 frames, so their pads stay lit in
            // frame 1 until those frames run out.
            case 3: 
                for (i = 0; i < 4; i++)
                    gameVars[4 + i] = 0;
                
                for (i = 0; i < grid.length; i++)
                    if (grid[i][1] > 0)
                    {
                        grid[i][1]--;
                        gameVars[4 + grid[i][0]] = 1;
                    }
                
                break;

            // The last correct press is lighting its pad. When every countdown reaches zero, the
            // sequence grows by one step and the game returns to the start-waiting phase.
            case 4: 
                s = 1;
                for (i = 0; i < 4; i++)
                    gameVars[4 + i] = 0;
                
                for (i = 0; i < grid.length; i++)
                    if (grid[i][1] > 0)
                    {
                        grid[i][1]--;
                        s = 0;
                        gameVars[4 + grid[i][0]] = 1;
                    }
                
                if (s != 0)
                {
                    gameVars[12]++;
                    gameVars[0] = 1;
                    spawn(0, 120, 160, 1, 13);
                }
                break;

            // Phase 5 is entered after a wrong press. The countdown starts at 4, so the game ends
            // after five frames.
            case 5: 
                if (gameVars[11] < 0)
                {
                    lastScore = gameVars[2];
                    if (bonus == 0)
                        game.recordScore(12, gameVars[2]);
                    nextState = 42;
                }
                else
                {
                    gameVars[11]--;
                }
                break;
        }
    }
    /**
     * Draws the background, the four pads cut from images[2], a phase banner or the start
     * animation, the touch marker, the sprites and the status bar.
     */
    private void drawMemoryGame(Graphics graphics)
    {
        // An anchor of 36 is Graphics.BOTTOM | Graphics.LEFT, so the background sits on the bottom
        // edge at y 320.
        graphics.drawImage(images[0], 0, 320, 36);
        // Top-left corners of pads 0 top, 1 right, 2 bottom and 3 left, plus entry 4, the spot for
        // the start animation.
        int[][] sg = {{
                93, 100
            }, {
                150, 145
            }, {
                93, 185
            }, {
                36, 145
            }, {
                108, 134
            }
        };
        for (int i = 0; i < 4; i++)
        {
            graphics.setClip(sg[i][0], sg[i][1], 60, 60);
            // images[2] is a strip of 60-pixel frames. The clip shows one frame, and the frame is
            // chosen by shifting the image left by frame × 60.
            graphics.drawImage(images[2], sg[i][0] - gameVars[4 + i] * 60, sg[i][1], 0);
        }
        
        graphics.setClip(0, 0, 240, 320);
        if (gameVars[0] == 1)
        {
            graphics.setClip(sg[4][0], sg[4][1], 31, 40);
            // Alternates between two 31-pixel frames each tick while waiting for the start key.
            graphics.drawImage(images[6], sg[4][0] - GameCanvas.frameCounter % 2 * 31, sg[4][1], 0);
        }
        else if (gameVars[0] == 2 && GameCanvas.frameCounter % 12 > 4)
        {
            graphics.drawImage(images[3], (240 - images[3].getWidth()) / 2, sg[1][1] + 10, 0);
        }
        else if (gameVars[0] == 3 && GameCanvas.frameCounter % 12 > 4)
        {
            graphics.drawImage(images[4], (240 - images[4].getWidth()) / 2, sg[1][1], 0);
        }
        // Drawing also uses up the touch marker: each draw removes one of its frames.
        if (gameVars[8] > 0)
        {
            gameVars[8]--;
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(images[5], gameVars[9] - 8, gameVars[10] - 8, 0);
        }
        for (int i = 0; i < spriteCount; i++)
            if (sprites[i].type != 0)
            {
                sprites[i].draw(graphics, 0, 0);
            }
        
        // The last argument alternates every frame, which gives the status bar a blink flag.
        if (GameCanvas.frameCounter % 2 == 0)
            drawStatusBar(graphics, 0, 0, 240, gameVars[3] / 10, gameVars[2], true);
        else
            drawStatusBar(graphics, 0, 0, 240, gameVars[3] / 10, gameVars[2], false);
        if (GameCanvas.screenMode == -5 && nextState == 59)
        {
            Utils.drawMessage(graphics, game.message, 3);
        }
    }

	/**
	 * Maps key codes to pads. 50, 52, 54 and 56 are KEY_NUM2/4/6/8, and 2, 4, 6 and 8 are mapped
	 * the same way. Any other key returns -1, which never matches a sequence step.
	 */
	int keyToPad(int key)
    {
        switch (key)
        {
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
        }
        return -1;
    }
    /**
     * Handles input for the memory game. A pad key always places a touch point, but it is checked
     * against the sequence only in phase 3.
     */
    private void memoryGameKeyPressed(int key)
    {
        int[][] si = {{
                93, 100
            }, {
                150, 145
            }, {
                93, 185
            }, {
                36, 145
            }, {
                108, 134
            }
        };
        // -1 marks "touch point not set yet". The pad cases fall through, and this guard keeps
        // each later case from overwriting the point set by the first one.
        gameVars[9] = -1;
        // the pad cases fall through; only the first one sets the touch point
        switch (key)
        {
            case 2: 
            case 50: 
                if (gameVars[9] == -1)
                {
                    // Adding 28 places the point near the middle of the 60-pixel pad; the marker
                    // is later drawn 8 pixels up and to the left of it.
                    gameVars[9] = si[0][0] + 28;
                    gameVars[10] = si[0][1] + 28;
                }

            case 8: 
            case 56: 
                if (gameVars[9] == -1)
                {
                    gameVars[9] = si[2][0] + 28;
                    gameVars[10] = si[2][1] + 28;
                }

            case 4: 
            case 52: 
                if (gameVars[9] == -1)
                {
                    gameVars[9] = si[3][0] + 28;
                    gameVars[10] = si[3][1] + 28;
                }

            case 6: 
            case 54: 
                if (gameVars[9] == -1)
                {
                    gameVars[9] = si[1][0] + 28;
                    gameVars[10] = si[1][1] + 28;
                }
                // Key 2/50, for example, sets the point at (121, 128) and falls through to here,
                // where it is checked against step gameVars[1].
                if (gameVars[0] == 3)
                {
                    if (grid[gameVars[1]][0] == keyToPad(key))
                    {
                        if (grid.length > gameVars[1] + 1)
                        {
                            // A correct step gets 4 frames of lit pad. Index 1 moves forward, or
                            // on the last step the game moves to phase 4, which finishes the
                            // round.
                            grid[gameVars[1]][1] = 4;
                            gameVars[1]++;
                        }
                        else
                        {
                            grid[gameVars[1]][1] = 4;
                            gameVars[0] = 4;
                        }
                        gameVars[2] += 50;
                        spawn(50, gameVars[9], gameVars[10], 2, 10);
                    }
                    else
                    {
                        // A wrong pad shows the touch marker for 5 frames and starts the fail
                        // countdown.
                        gameVars[8] = 5;
                        gameVars[0] = 5;
                    }
                }
                break;

            case 5: 
            case 53: 
                // The start key works only in phase 1. It builds a new sequence of the current
                // length with 15 frames per step.
                if (gameVars[0] == 1)
                {
                    gameVars[0] = 2;
                    createSequence(gameVars[12], gameVars[13]);
                }
                break;

            // Key 10 sets the canvas to screen mode -4 with the menu cursor at 1.
            case 10: 
                game.menuCursor = 1;
                GameCanvas.screenMode = -4;
                break;
        }
    }

	private void memoryGameKeyReleased(int key)
    {
    }

	/**
	 * Resets the whack game. Index 0 is the rise time, 1 is how long a target stays up, 4..12 are
	 * the hole states, 13 and 14 are the miss marker hole and its frames, and 15..18 set the spawn
	 * periods and counts.
	 */
	private void initWhackGame()
    {
        writeScore();
        for (int i = 0; i < spriteCount; i++)
            if (sprites[i].type != 0)
            {
                sprites[i].type = 0;
            }
        
        gameVars[0] = 2;
        gameVars[1] = 30;
        gameVars[2] = 0;
        gameVars[3] = 1000;
        gameVars[4] = 0;
        gameVars[5] = 0;
        gameVars[6] = 0;
        gameVars[7] = 0;
        gameVars[8] = 0;
        gameVars[9] = 0;
        gameVars[10] = 0;
        gameVars[11] = 0;
        gameVars[12] = 0;
        gameVars[13] = 0;
        gameVars[14] = 0;
        gameVars[15] = 20;
        gameVars[16] = 2;
        gameVars[17] = 120;
        gameVars[18] = 0;
        // Nine holes in a 3×3 layout with columns at x 41, 92 and 143 and rows at y 100, 140 and
        // 180. Each hole draws from images[3].
        grid = new short[][] {
            {
                3, 41, 100
            }, 
            {
                3, 92, 100
            }, 
            {
                3, 143, 100
            }, 
            {
                3, 41, 140
            }, 
            {
                3, 92, 140
            }, 
            {
                3, 143, 140
            }, 
            {
                3, 41, 180
            }, 
            {
                3, 92, 180
            }, 
            {
                3, 143, 180
            }
        };
        // A bonus run starts at level 3 with that level's settings. Setting bonus to 900 lifts the
        // effective score used for later level thresholds.
        if (bonus == 0)
        {
            level = 5;
        }
        else
        {
            level = 3;
            bonus = 900;
            gameVars[1] = 20;
            gameVars[15] = 20;
            gameVars[16] = 3;
            gameVars[17] = 80;
            gameVars[18] = 2;
        }
    }

	/**
	 * Picks a random empty hole, one whose value is 0, and puts a target in it. If six picks land
	 * on occupied holes, nothing spawns that call. Kind 1 gives 100, kind 2 gives 300, kind 3
	 * gives 600 and any other kind gives 700.
	 */
	private void spawnMole(int kind)
    {
        // up to six tries to find a free hole
        int tries = 0;
        while (tries < 6)
        {
            int raw = Utils.random(9);
            if (gameVars[raw + 4] != 0)
            {
                tries++;
                continue;
            }
            if (kind == 1)
                gameVars[raw + 4] = 100;
            else if (kind == 2)
                gameVars[raw + 4] = 300;
            else if (kind == 3)
                gameVars[raw + 4] = 600;
            else
                gameVars[raw + 4] = 700;
            break;
        }
    }

	/**
	 * Spawns targets on fixed frame periods and then ticks every hole. Each hole value is state ×
	 * 100 + counter, so the hundreds digit chooses the image frame and the remainder times that
	 * state.
	 */
	private void updateWhackGame()
    {
        // Every gameVars[15] frames, one to gameVars[16] normal targets appear. A 5% roll also
        // adds a special target of kind 3 or 4.
        if (GameCanvas.frameCounter % gameVars[15] == 0)
        {
            int numItems = Utils.random(gameVars[16]) + 1;
            for (int i = 0; i < numItems; i++)
                spawnMole(1);
            
            if (Utils.random(100) < 5)
            {
                spawnMole(3 + Utils.random(2));
            }
        }
        if (GameCanvas.frameCounter % gameVars[17] == 0)
        {
            int numItems = Utils.random(gameVars[18]) + 1;
            for (int i = 0; i < numItems; i++)
                spawnMole(2);
            
        }
        updateSprites();
        // State 0 counts its cooldown down to 0, and only then can spawnMole use the hole again.
        for (int j = 4; j < 13; j++)
        {
            switch (gameVars[j] / 100)
            {
                case 0: 
                    if (gameVars[j] % 100 > 0)
                        gameVars[j]--;
                    break;

                // With a rise time of 2, a target goes 100 → 102, then jumps to 200 and stays up.
                // Counts above 40 mean it is sinking: 150 → 152 clears the hole with a cooldown of
                // 10 and takes 50 off the time because the target was missed.
                case 1: 
                    gameVars[j]++;
                    if (gameVars[j] % 100 > 40)
                    {
                        if (gameVars[j] % 100 >= 50 + gameVars[0])
                        {
                            gameVars[j] = 10;
                            gameVars[3] -= 50;
                        }
                    }
                    else if (gameVars[j] % 100 >= gameVars[0])
                        gameVars[j] = 200;
                    break;

                // The target stays up until its counter reaches gameVars[1], which is 30 at the
                // start, then starts sinking at 150.
                case 2: 
                    gameVars[j]++;
                    if (gameVars[j] % 100 >= gameVars[1])
                        gameVars[j] = 150;
                    break;

                // Same cycle as state 1 but for kind-2 targets, which leave without any time
                // penalty.
                case 3: 
                    gameVars[j]++;
                    if (gameVars[j] % 100 > 40)
                    {
                        if (gameVars[j] % 100 >= 50 + gameVars[0])
                            gameVars[j] = 10;
                    }
                    else if (gameVars[j] % 100 >= gameVars[0])
                        gameVars[j] = 400;
                    break;

                case 4: 
                    gameVars[j]++;
                    if (gameVars[j] % 100 >= gameVars[1])
                        gameVars[j] = 350;
                    break;

                // Set to 503 by a hit. It counts 503 → 500 and drops below 500 on the fourth
                // frame, which clears the hole.
                case 5: 
                    gameVars[j]--;
                    if (gameVars[j] < 500)
                        gameVars[j] = 10;
                    break;

                // Special targets stay for gameVars[1] frames and then leave, with no rising or
                // sinking phase.
                case 6: 
                case 7: 
                    gameVars[j]++;
                    if (gameVars[j] % 100 >= gameVars[1])
                        gameVars[j] = 10;
                    break;
            }
        }
    
        // Running out of time ends the game. gameVars[3] is clamped to 0 so the bar does not draw
        // negative.
        if (gameVars[3] < 0)
        {
            lastScore = gameVars[2];
            if (bonus == 0)
                game.recordScore(13, gameVars[2]);
            nextState = 42;
            gameVars[3] = 0;
        }
        else
        {
            // With a full bar of 1000, the constant drain of 4 per frame empties it in 250 frames
            // unless hits add time.
            gameVars[3] -= 4;
        }
    }

	/**
	 * Draws the holes, the miss marker, the sprites and the status bar.
	 */
	private void drawWhackGame(Graphics graphics)
    {
        graphics.drawImage(images[0], 0, 320, 36);
        for (int i = 0; i < grid.length; i++)
        {
            graphics.setClip(grid[i][1], grid[i][2], 57, 57);
            // Each hole shows the 57-pixel frame chosen by its state digit, so state 5 shows the
            // fifth frame after the idle one.
            graphics.drawImage(images[grid[i][0]], grid[i][1] - gameVars[4 + i] / 100 * 57, grid[i][2], 0);
        }
        try
        {
            // The marker lasts for gameVars[14] draws. On the draw where it runs out, gameVars[13]
            // is already -1, so grid[-1] throws, the catch handles it and nothing is drawn.
            if (gameVars[13] > -1)
            {
                gameVars[14]--;
                if (gameVars[14] < 0)
                    gameVars[13] = -1;
                graphics.setClip(grid[gameVars[13]][1] + 20, grid[gameVars[13]][2] + 20, 16, 16);
                graphics.drawImage(images[5], grid[gameVars[13]][1] + 20, grid[gameVars[13]][2] + 20, 0);
            }
        }
        catch (Exception ignored)
        {
        }
        for (int i = 0; i < spriteCount; i++)
            if (sprites[i].type != 0)
            {
                sprites[i].draw(graphics, 0, 0);
            }
        
        graphics.setClip(0, 0, 240, 320);
        if (GameCanvas.frameCounter % 2 == 0)
            drawStatusBar(graphics, 0, 0, 240, gameVars[3] / 10, gameVars[2], true);
        else
            drawStatusBar(graphics, 0, 0, 240, gameVars[3] / 10, gameVars[2], false);
        if (GameCanvas.screenMode == -5 && nextState == 60)
        {
            Utils.drawMessage(graphics, game.message, 3);
        }
    }

	/**
	 * Applies a key press to one hole, using the state digit of its value.
	 */
	private void hitHole(int cell)
    {
        int t = gameVars[4 + cell] / 100;
        if (t > 0 && t < 5)
        {
            // States 1 and 2 are a normal target. A hit gives 25 points, starts the hit animation
            // at 503, may lower level by one step, then adds time based on the level.
            if (t < 3)
            {
                spawnEffect((short)3, 2, grid[cell][1] + 26, grid[cell][2] + 28);
                gameVars[2] += 25;
                spawn(25, grid[cell][1] + 26, grid[cell][2] + 26, 2, 10);
                gameVars[cell + 4] = 503;
                // The chain lowers level by at most one step per hit. For example, at level 5 only
                // the last branch can match, so it compares score + bonus with
                // scoreThresholds[13][3]. Each lower level shortens up time and spawn periods and
                // raises spawn counts.
                if (level == 2 && gameVars[2] + bonus > GameData.scoreThresholds[13][0])
                {
                    level = 1;
                    gameVars[1] = 8;
                    gameVars[15] = 10;
                    gameVars[16] = 5;
                    gameVars[17] = 20;
                    gameVars[18] = 4;
                    spawn(0, 110, 160, 1, 15);
                }
                else if (level == 3 && gameVars[2] + bonus > GameData.scoreThresholds[13][1])
                {
                    level = 2;
                    gameVars[1] = 15;
                    gameVars[15] = 15;
                    gameVars[16] = 4;
                    gameVars[17] = 50;
                    gameVars[18] = 3;
                    spawn(0, 110, 160, 1, 15);
                }
                else if (level == 4 && gameVars[2] + bonus > GameData.scoreThresholds[13][2])
                {
                    level = 3;
                    gameVars[1] = 20;
                    gameVars[15] = 20;
                    gameVars[16] = 3;
                    gameVars[17] = 80;
                    gameVars[18] = 2;
                    spawn(0, 110, 160, 1, 15);
                }
                else if (level == 5 && gameVars[2] + bonus > GameData.scoreThresholds[13][3])
                {
                    level = 4;
                    gameVars[1] = 25;
                    gameVars[15] = 25;
                    gameVars[16] = 2;
                    gameVars[17] = 100;
                    gameVars[18] = 2;
                    spawn(0, 110, 160, 1, 15);
                }
                // Lower levels give less time per hit: 100 at level 5, down to 25 at level 1.
                switch (level)
                {
                    case 1: 
                        gameVars[3] += 25;
                        break;

                    case 2: 
                        gameVars[3] += 40;
                        break;

                    case 3: 
                        gameVars[3] += 60;
                        break;

                    case 4: 
                        gameVars[3] += 80;
                        break;

                    case 5: 
                        gameVars[3] += 100;
                        break;
                }
                if (gameVars[3] > 1000)
                    gameVars[3] = 1000;
            }
            else
            {
                // Hitting a kind-2 target, state 3 or 4, marks that hole for 5 frames and sets
                // time to -1, so the next update ends the game.
                gameVars[13] = cell;
                gameVars[14] = 5;
                gameVars[3] = -1;
            }
        }
        else if (t == 6)
        {
            // A state-6 special refills the time bar completely.
            spawnEffect((short)3, 2, grid[cell][1] + 16, grid[cell][2] + 18);
            spawnEffect((short)60, 2, grid[cell][1] + 16, grid[cell][2] + 18);
            gameVars[3] = 1000;
            gameVars[cell + 4] = 10;
        }
        else if (t == 7)
        {
            // A state-7 special clears every occupied hole, including kind-2 targets, without
            // penalty. Each one scores 25 and adds 30 time.
            for (int i = 4; i < 13; i++)
            {
                int tt = gameVars[i] / 100;
                switch (tt)
                {
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: 
                    case 6: 
                    case 7: 
                        spawnEffect((short)3, 2, grid[i - 4][1] + 16, grid[i - 4][2] + 18);
                        gameVars[2] += 25;
                        spawn(25, grid[i - 4][1] + 18, grid[i - 4][2] + 18, 2, 10);
                        gameVars[i] = 10;
                        gameVars[3] += 30;
                        if (gameVars[3] > 1000)
                            gameVars[3] = 1000;
                        break;
                }
            }
        
        }
    }
    /**
     * Keys 49..57 are KEY_NUM1..9, so '1' hits hole 0 at the top left and '9' hits hole 8 at the
     * bottom right.
     */
    private void whackGameKeyPressed(int key)
    {
        if (key > 48 && key < 58)
        {
            hitHole(key - 49);
        }
        else
        {
            switch (key)
            {
                case 10: 
                    game.menuCursor = 1;
                    GameCanvas.screenMode = -4;
                    break;
            }
        }
    }

	private void whackGameKeyReleased(int key)
    {
    }

	/**
	 * Resets the match game. Index 0 is the phase, 1 is updated as cards match or flip back, 6 is
	 * the number of symbols, 7 is the cards per group, 8 and 9 are columns and rows, and 10 is the
	 * time drain in tenths per frame.
	 */
	private void initMatchGame()
    {
        writeScore();
        int i;
        for (i = 0; i < spriteCount; i++)
            if (sprites[i].type != 0)
                sprites[i].type = 0;
            
        
        gameVars[0] = 1;
        gameVars[1] = 0;
        gameVars[2] = 0;
        gameVars[3] = 1000;
        gameVars[4] = 0;
        gameVars[5] = 0;
        gameVars[6] = 2;
        gameVars[7] = 2;
        gameVars[8] = 4;
        gameVars[9] = 4;
        gameVars[10] = 30;
        gameVars[11] = 0;
        gameVars[12] = 0;
        gameVars[13] = 0;
        // A bonus run starts at level 3 with three symbols and a drain of 25.
        if (bonus == 0)
        {
            level = 1;
        }
        else
        {
            level = 3;
            gameVars[6] = 3;
            gameVars[7] = 2;
            gameVars[10] = 25;
        }
        fillGrid(gameVars[8], gameVars[9], gameVars[6]);
    }

	/**
	 * Deals n1 columns by n2 rows with n3 symbols. Example: 4×4 with groups of 2 and 3 symbols
	 * deals eight groups with symbols 1,2,3,1,2,3,1,2, each placed twice.
	 */
	private void fillGrid(int n1, int n2, int n3)
    {
        short[][] ga = new short[n2][n1];
        // Shrinks the group size until it divides the cell count, so every cell gets a card.
        while (n1 * n2 % gameVars[7] != 0)
            gameVars[7]--;
        short ii = 0;
        // Symbols cycle from 1 to n3. Symbols must fit in the units digit, because the tens digit
        // stores the card state.
        for (int i = 0; i < n1 * n2 / gameVars[7]; i++)
        {
            ii++;
            if (ii > n3)
                ii = 1;
            for (int j = 0; j < gameVars[7]; j++)
            {
                int x = Utils.random(n1);
                int y = Utils.random(n2);
                if (ga[y][x] != 0)
                {
                    // cell taken: walk forward to the next free cell
                    for (int k = 0; k < n1 * n2; k++)
                    {
                        // Scans forward in row order and wraps at the end. The deal places exactly
                        // one card per cell, so a free cell always exists while placing.
                        x++;
                        if (x >= n1)
                        {
                            x = 0;
                            y++;
                            if (y >= n2)
                                y = 0;
                        }
                        if (ga[y][x] == 0)
                        {
                            ga[y][x] = ii;
                            break;
                        }
                    }
                
                }
                else
                {
                    ga[y][x] = ii;
                }
            }
        
        }
        // The new grid is rows × columns, and updateMatchGame indexes it as grid[row][column].
        grid = ga;
    }
    /**
     * Counts face-down, selected and matched cards and moves animations forward by one tens step
     * per frame. It then resolves the current selection, checks whether the board is cleared or a
     * new level should start, and drains time.
     */
    private void updateMatchGame()
    {
        updateSprites();
        int g = 0;
        int m = 0;
        int fl = 0;
        int mm = 0;
        for (int x = 0; x < gameVars[9]; x++)
        {
            for (int y = 0; y < gameVars[8]; y++)
            {
                // States: 0 face down, 1..2 turning up, 3 face up and selected, 4 matched, 5..13
                // turning back, and 14 wraps back to 0.
                int t = grid[x][y] / 10;
                switch (t)
                {
                    case 0: 
                        g++;
                        break;

                    // mm stays 0 until a selected card is seen. It then holds that card's symbol,
                    // or becomes -1 once two selected symbols differ.
                    case 3: 
                        if (mm == 0)
                            mm = grid[x][y] % 10;
                        else if (mm != grid[x][y] % 10)
                            mm = -1;
                        fl++;
                        break;

                    case 1: 
                    case 2: 
                        grid[x][y] += 10;
                        break;

                    case 4: 
                        m++;
                        break;

                    case 5: 
                    case 6: 
                    case 7: 
                    case 8: 
                    case 9: 
                    case 10: 
                    case 11: 
                    case 12: 
                    case 13: 
                        grid[x][y] += 10;
                        break;

                    // Subtracting 140 keeps the symbol and returns the card to face down.
                    case 14: 
                        grid[x][y] -= 140;
                        gameVars[1]--;
                        break;
                }
            }
        
        }
    
        // Centres the board. With 4 columns the x offset is (240 − 220) / 2 = 10; with 4 rows the
        // y offset is (297 − 260) / 2 + 25 = 43.
        int ofx = (240 - gameVars[8] * 55) / 2;
        int ofy = (297 - gameVars[9] * 65) / 2 + 25;
        if (mm > 0)
        {
            // A match needs a full group: all gameVars[7] selected cards share one symbol. Each
            // matched card gives 15 points and 75 time.
            if (fl == gameVars[7])
            {
                for (int x = 0; x < gameVars[9]; x++)
                {
                    for (int y = 0; y < gameVars[8]; y++)
                    {
                        if (grid[x][y] / 10 == 3)
                        {
                            grid[x][y] += 10;
                            gameVars[2] += 15;
                            gameVars[3] += 75;
                            if (gameVars[3] > 1000)
                                gameVars[3] = 1000;
                            spawnEffect((short)3, 2, ofx + 55 * y + 25, ofy + 65 * x + 30);
                            spawn(15, ofx + 55 * y + 25, ofy + 65 * x + 30, 2, 10);
                            gameVars[1]--;
                        }
                    }
                
                }
            
            }
        }
        else if (mm == -1)
        {
            // A mismatch is found as soon as two symbols differ. Adding 20 moves those cards to
            // state 5, and they turn back over the next nine frames.
            for (int x = 0; x < gameVars[9]; x++)
            {
                for (int y = 0; y < gameVars[8]; y++)
                {
                    if (grid[x][y] / 10 == 3)
                    {
                        grid[x][y] += 20;
                    }
                }
            
            }
        
        }
        // A cleared board gives 200 time, enters phase 2, and sets every card to state 6 so the
        // whole board turns face down.
        if (m >= gameVars[9] * gameVars[8])
        {
            spawn(0, 120, 160, 1, 15);
            gameVars[3] += 200;
            if (gameVars[3] > 1000)
                gameVars[3] = 1000;
            gameVars[0] = 2;
            for (int x = 0; x < gameVars[9]; x++)
            {
                for (int y = 0; y < gameVars[8]; y++)
                {
                    grid[x][y] = (short)(60 + grid[x][y] % 10);
                }
            
            }
        
        }
        // Once every card is back to 0 in phase 2, a new level is dealt. While the board is only
        // partly turned, this does not happen.
        if (g >= gameVars[9] * gameVars[8])
        {
            if (gameVars[0] == 2)
            {
                // Level 2 only lowers the drain. Levels 3–4 use 3 symbols, 5–6 use 4, and later
                // levels use 5 with the drain rising by 5 each level.
                level++;
                switch (level)
                {
                    case 2: 
                        gameVars[10] = 20;
                        break;

                    case 3: 
                    case 4: 
                        gameVars[6] = 3;
                        gameVars[7] = 2;
                        gameVars[10] = 25;
                        break;

                    case 5: 
                    case 6: 
                        gameVars[6] = 4;
                        gameVars[7] = 2;
                        gameVars[10] = 30;
                        break;

                    default: 
                        gameVars[6] = 5;
                        gameVars[7] = 2;
                        gameVars[10] += 5;
                        break;
                }
                fillGrid(gameVars[8], gameVars[9], gameVars[6]);
                gameVars[0] = 1;
                gameVars[1] = 0;
            }
        }
        // Ends the game as the other games do, but records the score under id 14.
        if (gameVars[3] < 0)
        {
            lastScore = gameVars[2];
            if (bonus == 0)
                game.recordScore(14, gameVars[2]);
            nextState = 42;
            gameVars[3] = 0;
        }
        else
        {
            // The tens digit of gameVars[10] is drained every frame, and the units digit u adds
            // one more point every 11 − u frames. For 25 that means 2 per frame plus 1 every 6
            // frames.
            gameVars[3] -= gameVars[10] / 10;
            if (gameVars[10] % 10 != 0)
                if (GameCanvas.frameCounter % (11 - gameVars[10] % 10) == 0)
                    gameVars[3]--;
        }
    }
}
