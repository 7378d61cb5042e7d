/*
 * Runs and draws two separate minigames that share one counters array and one sprite table, with
 * each game giving the counter slots its own meaning. In the stacking game, initBoard lays out a
 * grid of sprite indices, handleKeyAction only records a grab or drop request in counters[19], and
 * updateGame4 carries out that request on the next tick through tryGrab or dropSelected before it
 * advances sprites, compacts columns, pushes in a new row on a timer and picks a level band from
 * the score. In the column-shuffle game, resetGame sets the counters, handleKeyPress5 starts a
 * round or confirms a choice, updateState2 steps a phase machine held in counters[7], and
 * paintState draws the current phase. The matching init must run before a game's update and paint,
 * because the other game leaves different meanings in the same counter slots.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHud {
    GameCanvas game;
    protected int nextState;
    public int level = 5;
    public Image background;
    public Image backImage;
    public Image iconImage;
    public static int score = 0;
    public static int bonus = 0;
    /**
     * Sprite table for the stacking game: slot 0 is the player, slots 1 to 5 are the held-pile
     * previews for values 51 to 55 (slot = value - 50), and slots from 6 up are grid pieces.
     */
    public Sprite[] sprites;
    /**
     * Popup effects; only entries below effectCount with a nonzero state are updated and drawn.
     */
    public PopupEffect[] effects;
    byte effectCount = 0;
    byte spriteCount = 0;
    short[] levelCodes;
    public Image[] images;
    /**
     * Scratch registers whose meaning depends on the active game. In the stacking game: 0 is the
     * row timer, 1 its reload value, 2 the score, 4 the cursor column, 5 to 8 the grid origin and
     * cell spacing, 9 and 10 the held value and count, 11 the chain size, 12 the number of piece
     * kinds, 13 the row-slide offset, 14 and 15 the pile fly target and current Y, 16 the
     * game-over countdown, 17 and 18 the shown and target progress, and 19 the pending action.
     */
    public int[] counters;
    /**
     * Indexed [column][row], holding sprite indices; 0 means empty because sprite 0 is the player
     * and never sits in the grid.
     */
    short[][] grid;
    int idleTicks = 0;
    /**
     * Score captured at game over, before the next state takes over.
     */
    int savedScore = 0;
    int letterIndex = 0;
    Image boardImage;
    Image backBuffer;

    /**
     * Clears all sprites, calls endGame, then seeds the stacking-game counters and builds sprites
     * 0 to 5 and the first five grid rows.
     */
    private void initBoard() {
        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i].mode = 0;
        }
        this.endGame();
        // A row timer of 70 with reload 70 means a new row is pushed after 71 ticks, because
        // updateGame4 only reloads once the timer goes below zero.
        this.counters[0] = 70;
        this.counters[1] = 70;
        this.counters[2] = 0;
        this.counters[3] = 0;
        this.counters[4] = 0;
        this.counters[5] = 35;
        this.counters[6] = 44;
        this.counters[7] = 28;
        this.counters[8] = 26;
        this.counters[9] = 0;
        this.counters[10] = 0;
        this.counters[11] = 0;
        this.counters[12] = 3;
        this.counters[13] = 0;
        this.counters[14] = 0;
        this.counters[15] = 0;
        this.counters[16] = -1;
        this.counters[17] = 0;
        this.counters[18] = 0;
        this.counters[19] = 0;
        // Sprite 0 is built with the grid origin X; sprites 1 to 5 carry values 51 to 55 and serve
        // only as templates for the held-pile preview in paintGame.
        this.initSprite(0, 50, 2, 2, this.counters[5], 310, 0, 0, 0, 0, -1);
        this.initSprite(1, 51, 2, 2, 260, 340, 0, 0, 0, 0, -1);
        this.initSprite(2, 52, 2, 2, 260, 340, 0, 0, 0, 0, -1);
        this.initSprite(3, 53, 2, 2, 260, 340, 0, 0, 0, 0, -1);
        this.initSprite(4, 54, 2, 2, 260, 340, 0, 0, 0, 0, -1);
        this.initSprite(5, 55, 2, 2, 260, 340, 0, 0, 0, 0, -1);
        // Sixteen rows leave room below the five starting rows; checkOverflow treats anything
        // settled in rows 10 to 15 as overflow.
        this.grid = new short[7][16];
        for (int col = 0; col < 7; ++col) {
            for (int row = 0; row < 5; ++row) {
                // Each cell takes a random kind from 51 to 50 + counters[12]; for example column
                // 2, row 3 gets the position arguments 35 + 2*28 = 91 and 44 + 3*26 = 122.
                this.grid[col][row] = (short)(byte)this.initSprite(-1, 51 + RandomUtil.nextInt(this.counters[12]), 2, 2, this.counters[5] + col * this.counters[7], this.counters[6] + row * this.counters[8], 0, 0, 0, 0, -1);
            }
        }
        // Level starts at 5 either way; a nonzero bonus is also set to 1.
        if (GameHud.bonus == 0) {
            this.level = 5;
        }
        else {
            this.level = 5;
            GameHud.bonus = 1;
        }
    }

    /**
     * Turns negated values from chainMatch back to positive for grid sprites. When the chain is
     * too small, delay is set to -1 so updateGame4 never counts those pieces down and clears them.
     */
    void restoreFalling(boolean animate) {
        for (int i = 6; i < this.spriteCount; ++i) {
            if (this.sprites[i].value < 0) {
                this.sprites[i].value *= -1;
                if (!animate) {
                    this.sprites[i].delay = -1;
                }
            }
        }
    }

    /**
     * Recursive flood fill from (col, row) over 4-connected cells of the same value. A visited
     * piece is marked by negating its value, which also stops the fill from visiting it again, and
     * it gets delay = depth so a piece farther along the path clears later. counters[11] counts
     * every piece marked.
     */
    void chainMatch(int col, int row, int value, int depth) {
        final boolean[] adjacent = { false, false, false, false };
        final byte[] order = { 2, 1, 4, 3 };
        // shuffle the order in which neighbours are followed
        for (int i = 0; i < 3; ++i) {
            final byte a = (byte)RandomUtil.nextInt(4);
            final byte b = (byte)RandomUtil.nextInt(4);
            final byte temp = order[a];
            order[a] = order[b];
            order[b] = temp;
        }
        // The start cell is marked only if it is not already negative, so a piece reached twice is
        // not counted twice.
        if (this.sprites[this.grid[col][row]].value > 0) {
            this.sprites[this.grid[col][row]].value *= -1;
            this.sprites[this.grid[col][row]].delay = depth;
            final int[] counters = this.counters;
            final int n = 11;
            ++counters[n];
        }
        // Each neighbour equal to the positive value is marked before any recursion, so a
        // neighbour of a depth-1 cell also gets delay 1 and its own neighbours get 2.
        if (col > 0 && this.sprites[this.grid[col - 1][row]].value == value) {
            this.sprites[this.grid[col - 1][row]].value *= -1;
            this.sprites[this.grid[col - 1][row]].delay = depth;
            final int[] counters2 = this.counters;
            final int n2 = 11;
            ++counters2[n2];
            adjacent[0] = true;
        }
        if (col < this.grid.length - 1 && this.sprites[this.grid[col + 1][row]].value == value) {
            this.sprites[this.grid[col + 1][row]].value *= -1;
            this.sprites[this.grid[col + 1][row]].delay = depth;
            final int[] counters3 = this.counters;
            final int n3 = 11;
            ++counters3[n3];
            adjacent[1] = true;
        }
        if (row < this.grid[0].length - 1 && this.sprites[this.grid[col][row + 1]].value == value) {
            this.sprites[this.grid[col][row + 1]].value *= -1;
            this.sprites[this.grid[col][row + 1]].delay = depth;
            final int[] counters4 = this.counters;
            final int n4 = 11;
            ++counters4[n4];
            adjacent[2] = true;
        }
        if (row > 0 && this.sprites[this.grid[col][row - 1]].value == value) {
            this.sprites[this.grid[col][row - 1]].value *= -1;
            this.sprites[this.grid[col][row - 1]].delay = depth;
            final int[] counters5 = this.counters;
            final int n5 = 11;
            ++counters5[n5];
            adjacent[3] = true;
        }
        // Recursion only follows neighbours this call marked, in the shuffled order, so which path
        // reaches a cell first, and therefore its delay, varies between drops.
        for (int j = 0; j < 4; ++j) {
            switch (order[j]) {
                case 1: {
                    if (adjacent[0]) {
                        this.chainMatch(col - 1, row, value, depth + 1);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (adjacent[1]) {
                        this.chainMatch(col + 1, row, value, depth + 1);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (adjacent[2]) {
                        this.chainMatch(col, row + 1, value, depth + 1);
                        break;
                    }
                    break;
                }
                case 4: {
                    if (adjacent[3]) {
                        this.chainMatch(col, row - 1, value, depth + 1);
                        break;
                    }
                    break;
                }
                default: {}
            }
        }
    }

    /**
     * Pushes every column one row toward higher indices and inserts a fresh random row at row 0,
     * so the stack moves toward the player.
     */
    private void shiftGridRight() {
        for (int col = 0; col < 7; ++col) {
            // Starting at row 13 copies 14 into 15 first; the old row-15 entry is overwritten, and
            // each moved sprite's posY grows by one row height.
            for (int row = 13; row >= 0; --row) {
                this.grid[col][row + 1] = this.grid[col][row];
                if (this.grid[col][row] > 0) {
                    final Sprite sprite = this.sprites[this.grid[col][row]];
                    sprite.posY += this.counters[8];
                }
            }
        }
        // Until this loop runs, row 0 still holds the same index as row 1, so it must always run
        // after the shift.
        for (int col = 0; col < 7; ++col) {
            this.grid[col][0] = (short)(byte)this.initSprite(-1, 51 + RandomUtil.nextInt(this.counters[12]), 2, 2, this.counters[5] + col * this.counters[7], this.counters[6], 0, 0, 0, 0, -1);
        }
        // Setting the slide offset to one row height makes paintGame draw grid sprites offset by
        // that amount, and updateGame4 reduces it by 2 per tick (26 gives 13 ticks).
        this.counters[13] = this.counters[8];
    }

    /**
     * Starts a three-tick game-over countdown when any settled piece (mode above 1, delay -1) sits
     * in rows 10 to 15. Pieces still clearing do not count.
     */
    private void checkOverflow() {
        for (int col = 0; col < 7; ++col) {
            for (int row = 15; row >= 10; --row) {
                if (this.grid[col][row] > 0 && this.sprites[this.grid[col][row]].mode > 1 && this.sprites[this.grid[col][row]].delay < 0) {
                    this.counters[16] = 3;
                }
            }
        }
    }

    /**
     * One tick of the stacking game. The order matters: the pending grab or drop runs first, then
     * sprites advance, clear delays count down, gravity compacts columns, the row timer fires, and
     * the level band and progress bar are updated from the new score.
     */
    private void updateGame4() {
        // Input only sets counters[19], so grabs and drops happen at a fixed point in the tick,
        // and a second key press within one tick replaces the first.
        if (this.counters[19] == 1) {
            this.tryGrab();
            this.counters[19] = 0;
        }
        else if (this.counters[19] == 2) {
            this.dropSelected();
            this.counters[19] = 0;
        }
        for (int i = 0; i < this.spriteCount; ++i) {
            if (this.sprites[i].mode > 0) {
                final Sprite sprite = this.sprites[i];
                sprite.advance();
                // A positive delay is a piece waiting to clear; when it reaches 0 the piece
                // switches to animation 1 and adds 10 points. Delay 0 then marks it as cleared for
                // tryGrab and checkOverflow.
                if (this.sprites[i].delay > 0) {
                    final Sprite sprite2 = this.sprites[i];
                    --sprite2.delay;
                    if (this.sprites[i].delay == 0) {
                        this.sprites[i].setAnim(1);
                        final int[] counters = this.counters;
                        final int n = 2;
                        counters[n] += 10;
                    }
                }
            }
        }
        for (int i = 0; i < this.effectCount; ++i) {
            if (this.effects[i].state != 0) {
                this.effects[i].update();
            }
        }
        // Gravity pulls pieces toward row 0. Rows run downward, so a piece moved to row-1 is
        // checked again on the next pass and can fall several cells in one tick. It also moves
        // over a cell whose sprite has mode below 2, and cells whose sprite reached mode 0 are
        // emptied.
        for (int col = 0; col < 7; ++col) {
            for (int row = 15; row > 0; --row) {
                if (this.grid[col][row] > 0) {
                    if (this.sprites[this.grid[col][row]].mode > 1) {
                        if (this.grid[col][row - 1] < 1 || this.sprites[this.grid[col][row - 1]].mode < 2) {
                            final Sprite sprite3 = this.sprites[this.grid[col][row]];
                            sprite3.posY -= this.counters[8];
                            this.grid[col][row - 1] = this.grid[col][row];
                            this.grid[col][row] = 0;
                        }
                    }
                    else if (this.sprites[this.grid[col][row]].mode == 0) {
                        this.grid[col][row] = 0;
                    }
                }
            }
        }
        // Row 0 is skipped by the loop above, so finished sprites there are removed here.
        for (int col = 0; col < 7; ++col) {
            if (this.sprites[this.grid[col][0]].mode == 0) {
                this.grid[col][0] = 0;
            }
        }
        // Steps the slide offset down by 2 until it reaches 0.
        if (this.counters[13] > 0) {
            final int[] counters2 = this.counters;
            final int n2 = 13;
            counters2[n2] -= 2;
        }
        final int[] counters3 = this.counters;
        final int n3 = 0;
        // When the row timer goes below zero it reloads from counters[1], a new row is pushed, and
        // overflow is checked.
        --counters3[n3];
        if (this.counters[0] < 0) {
            this.counters[0] = this.counters[1];
            this.shiftGridRight();
            this.checkOverflow();
        }
        // The countdown is -1 when idle. Once it hits 0 the score is saved and submitted (only
        // when bonus is 0), and nextState is set to 42.
        if (this.counters[16] > 0) {
            final int[] counters4 = this.counters;
            final int n4 = 16;
            --counters4[n4];
            if (this.counters[16] == 0) {
                this.savedScore = this.counters[2];
                if (GameHud.bonus == 0) {
                    this.game.submitScore(10, this.counters[2]);
                }
                this.nextState = 42;
            }
        }
        // The score plus bonus is checked against levelScores[10][0] first, then [1], [2] and [3].
        // A higher band gives a shorter row period in counters[1] and more piece kinds in
        // counters[12], and counters[18] becomes the percentage reached within the band.
        if (this.counters[2] + GameHud.bonus > ScoreTable.levelScores[10][0]) {
            this.level = 1;
            this.counters[1] = 40;
            this.counters[12] = 5;
            this.counters[18] = 0;
        }
        else if (this.counters[2] + GameHud.bonus > ScoreTable.levelScores[10][1]) {
            this.level = 2;
            this.counters[1] = 50;
            this.counters[12] = 5;
            // For example, if [1] were 600 and [0] 900, a total of 750 gives (750 - 600) * 100 /
            // 300 = 50.
            this.counters[18] = (this.counters[2] + GameHud.bonus - ScoreTable.levelScores[10][1]) * 100 / (ScoreTable.levelScores[10][0] - ScoreTable.levelScores[10][1]);
        }
        else if (this.counters[2] + GameHud.bonus > ScoreTable.levelScores[10][2]) {
            this.level = 3;
            this.counters[1] = 50;
            this.counters[12] = 4;
            this.counters[18] = (this.counters[2] + GameHud.bonus - ScoreTable.levelScores[10][2]) * 100 / (ScoreTable.levelScores[10][1] - ScoreTable.levelScores[10][2]);
        }
        else if (this.counters[2] + GameHud.bonus > ScoreTable.levelScores[10][3]) {
            this.level = 4;
            this.counters[1] = 60;
            this.counters[12] = 4;
            this.counters[18] = (this.counters[2] + GameHud.bonus - ScoreTable.levelScores[10][3]) * 100 / (ScoreTable.levelScores[10][2] - ScoreTable.levelScores[10][3]);
        }
        else {
            this.counters[18] = (this.counters[2] + GameHud.bonus) * 100 / ScoreTable.levelScores[10][3];
        }
        // The shown progress moves one step per tick toward the target, only upward. When a new
        // band makes the target drop, the shown value runs past 100, wraps to 0 and calls spawn
        // once.
        if (this.counters[17] != this.counters[18]) {
            final int[] counters5 = this.counters;
            final int n5 = 17;
            ++counters5[n5];
            if (this.counters[17] > 100) {
                this.counters[17] = 0;
                this.spawn(0, 120, 160, 1, 20);
            }
        }
    }

    /**
     * Draws the stacking game: the background, the player and grid sprites, the held-pile preview,
     * the pile flying toward the player, effects, the blinking progress bar, and the message in
     * the matching screen state.
     */
    private void paintGame(final Graphics g) {
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the background's bottom-left corner
        // sits at y 320.
        g.drawImage(this.images[0], 0, 320, 36);
        for (int i = 0; i < this.spriteCount; ++i) {
            if (i > 0 && i < 6) {
                // Only the preview sprite for the held value is drawn, placed 4 pixels above the
                // player. It is hidden while a single-piece fly animation is still in progress.
                if (this.counters[9] - 50 == i && this.counters[10] > 0 && (this.counters[15] <= 0 || this.counters[15] == this.counters[14] || this.counters[10] != 1)) {
                    this.sprites[this.counters[9] - 50].imageId = this.sprites[0].imageId;
                    this.sprites[this.counters[9] - 50].posY = this.sprites[0].posY - 4;
                    this.sprites[this.counters[9] - 50].draw(g, 0, 0);
                }
            }
            else if (this.sprites[i].mode != 0) {
                // Grid sprites (index 6 and up) get the row-slide offset so a newly pushed row
                // slides in; sprites 0 to 5 do not.
                this.sprites[i].draw(g, 0, (i < 6) ? 0 : this.counters[13]);
            }
        }
        // The flying pile moves 52 pixels per frame and snaps to the target once within 52. For
        // example, with Y 122 and target 306 it goes 174, 226, 278, then snaps to 306.
        if (this.counters[15] > 0 && this.counters[15] != this.counters[14]) {
            if (this.counters[15] > this.counters[14] + 52) {
                final int[] counters = this.counters;
                final int n = 15;
                counters[n] -= 52;
            }
            else if (this.counters[15] < this.counters[14] - 52) {
                final int[] counters2 = this.counters;
                final int n2 = 15;
                counters2[n2] += 52;
            }
            else {
                this.counters[15] = this.counters[14];
            }
            this.sprites[this.counters[9] - 50].imageId = this.sprites[0].imageId;
            this.sprites[this.counters[9] - 50].posY = this.counters[15];
            this.sprites[this.counters[9] - 50].draw(g, 0, 0);
        }
        for (int i = 0; i < this.effectCount; ++i) {
            if (this.effects[i].state != 0) {
                this.effects[i].draw(g, 0, 0);
            }
        }
        this.paintEffects(g);
        // Alternating the last argument on frame parity makes the progress bar blink.
        if (GameCanvas.frameCounter % 2 == 0) {
            this.drawProgressBar(g, 0, 0, 240, this.counters[17], this.counters[2], true);
        }
        else {
            this.drawProgressBar(g, 0, 0, 240, this.counters[17], this.counters[2], false);
        }
        if (GameCanvas.screenMode == -5 && this.nextState == 57) {
            RandomUtil.drawMessage(g, this.game.message, 3);
        }
    }

    /**
     * Scans the cursor column from row 15 toward row 0 and picks up the run of same-valued,
     * settled pieces nearest the player. It stops at the first piece that differs, is still moving
     * (mode below 2) or is clearing (delay not -1). For example, rows 4 and 3 holding 52 and row 2
     * holding 51 leave value 52 held with count 2.
     */
    private void tryGrab() {
        for (int row = 15; row >= 0; --row) {
            if (this.grid[this.counters[4]][row] > 0) {
                // Returning here also keeps anything already taken in this call.
                if (this.sprites[this.grid[this.counters[4]][row]].mode < 2 || this.sprites[this.grid[this.counters[4]][row]].delay > -1) {
                    return;
                }
                // The first piece sets the held value; later pieces must match it, and each one
                // grabbed is removed from the grid and set to mode 0.
                if (this.counters[9] == 0) {
                    this.counters[9] = this.sprites[this.grid[this.counters[4]][row]].value;
                    this.counters[10] = 1;
                    this.sprites[this.grid[this.counters[4]][row]].mode = 0;
                    this.grid[this.counters[4]][row] = 0;
                    this.sprites[0].setAnim(18);
                }
                else {
                    if (this.counters[9] != this.sprites[this.grid[this.counters[4]][row]].value) {
                        return;
                    }
                    final int[] counters = this.counters;
                    final int n = 10;
                    ++counters[n];
                    this.sprites[this.grid[this.counters[4]][row]].mode = 0;
                    this.grid[this.counters[4]][row] = 0;
                    this.sprites[0].setAnim(18);
                }
                // Starts the fly animation from the grabbed cell's Y toward 4 pixels above the
                // player.
                this.counters[14] = this.sprites[0].posY - 4;
                this.counters[15] = this.counters[6] + this.counters[8] * row;
            }
        }
    }

    /**
     * Places the held pile into the cursor column just past its last occupied row, then
     * flood-fills from the last placed piece. The pile only clears when the chain reaches at least
     * 5 pieces.
     */
    private void dropSelected() {
        if (this.counters[9] < 1) {
            return;
        }
        int pileTop = -1;
        int startRow = -1;
        // Placing past row 15 throws an array index exception that is swallowed; pieces already
        // placed stay, and pileTop and startRow keep the last one that fit.
        try {
            for (int row = 15; row >= 0; --row) {
                if (this.grid[this.counters[4]][row] > 0) {
                    for (int i = 0; i < this.counters[10]; ++i) {
                        this.grid[this.counters[4]][row + i + 1] = (short)(byte)this.initSprite(-1, this.counters[9], 2, 2, this.counters[5] + this.counters[4] * this.counters[7], this.counters[6] + (row + i + 1) * this.counters[8], 0, 0, 0, 0, -1);
                        pileTop = this.counters[4];
                        startRow = row + i + 1;
                    }
                    break;
                }
                // An empty column is only detected at row 0, so the pile then fills rows 0 up to
                // count - 1.
                if (row == 0 && this.grid[this.counters[4]][row] == 0) {
                    for (int i = 0; i < this.counters[10]; ++i) {
                        this.grid[this.counters[4]][row + i] = (short)(byte)this.initSprite(-1, this.counters[9], 2, 2, this.counters[5] + this.counters[4] * this.counters[7], this.counters[6] + (row + i) * this.counters[8], 0, 0, 0, 0, -1);
                        pileTop = this.counters[4];
                        startRow = row + i;
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {}
        // The chain counter is reset first because chainMatch only adds to it.
        if (pileTop > -1) {
            this.counters[11] = 0;
            this.chainMatch(pileTop, startRow, this.counters[9], 1);
            // A chain of more than 4 keeps its delays so the pieces clear one by one; otherwise
            // restoreFalling cancels the marks.
            if (this.counters[11] > 4) {
                this.restoreFalling(true);
            }
            else {
                this.restoreFalling(false);
            }
            this.sprites[0].setAnim(19);
        }
        this.counters[9] = 0;
        this.counters[10] = 0;
        this.checkOverflow();
    }

    /**
     * Keypad codes 50, 52, 54 and 56 are the '2', '4', '6' and '8' keys. Drop and grab are only
     * queued for updateGame4, and the cursor moves left or right clamped to columns 0 to 6.
     */
    private void handleKeyAction(final int key) {
        switch (key) {
            case 2:
            case 50: {
                // Grab and drop are ignored while a pile is still flying toward the player.
                if (this.counters[15] > 0 && this.counters[15] != this.counters[14]) {
                    break;
                }
                this.counters[19] = 2;
                break;
            }
            case 4:
            case 52: {
                final int[] counters = this.counters;
                final int n = 4;
                --counters[n];
                if (this.counters[4] < 0) {
                    this.counters[4] = 0;
                }
                // Sprite 0's imageId is set from the same formula as a grid column's X.
                this.sprites[0].imageId = this.counters[5] + this.counters[4] * this.counters[7];
                break;
            }
            case 6:
            case 54: {
                final int[] counters2 = this.counters;
                final int n2 = 4;
                ++counters2[n2];
                if (this.counters[4] > 6) {
                    this.counters[4] = 6;
                }
                this.sprites[0].imageId = this.counters[5] + this.counters[4] * this.counters[7];
                break;
            }
            case 8:
            case 56: {
                if (this.counters[15] > 0 && this.counters[15] != this.counters[14]) {
                    break;
                }
                this.counters[19] = 1;
                break;
            }
            // Key 10 pauses: it sets the pause flag and switches the canvas to screen mode -4.
            case 10: {
                this.game.pauseFlag = 1;
                GameCanvas.screenMode = -4;
                break;
            }
            default: {}
        }
    }

    private void onKeyHold(final int key) {
    }

    /**
     * Sets up the column-shuffle game: 3 swaps, three columns at lift state 2, phase 1 (waiting to
     * start), 11 frames per swap, and a random target column. Level starts at 8 when a bonus is
     * present, otherwise at 1.
     */
    private void resetGame() {
        this.endGame();
        this.counters[0] = 3;
        this.counters[1] = 0;
        this.counters[2] = 0;
        this.counters[3] = 1000;
        this.counters[4] = 2;
        this.counters[5] = 2;
        this.counters[6] = 2;
        this.counters[7] = 1;
        this.counters[8] = 0;
        this.counters[9] = 0;
        this.counters[10] = 0;
        this.counters[11] = 11;
        this.counters[12] = RandomUtil.nextInt(3);
        this.counters[13] = 0;
        if (GameHud.bonus == 0) {
            this.level = 1;
        }
        else {
            this.level = 8;
        }
    }

    /**
     * Left edge of a shuffle column: 21 + 68 * idx, giving 21, 89 and 157.
     */
    private int columnX(final int idx) {
        return 18 + idx * 68 + 3;
    }

    /**
     * Draws one swap frame. The two swapped columns trade horizontal places along opposite arcs
     * while the third stays still, with all three clipped to one 62x75 frame of images[1].
     */
    private void drawSlidingPair(final Graphics g, final int startLeft, final int startY, final int endLeft, final int endY, final int lift, final int progress, final int total, final int extraX, final int extraY) {
        final int xNorm = (endLeft - startLeft) * progress / total;
        // Because xNorm and the span share a sign, yNorm runs from 0 to 2 * lift either way, and
        // curY forms a triangle that peaks at lift halfway. For example, a span from 21 to 157
        // with lift 20 at 5 of 10 gives xNorm 68 and curY 20; at 8 of 10 it gives xNorm 108, yNorm
        // 31 and curY 9.
        final int yNorm = 2 * lift * xNorm / (endLeft - startLeft);
        int curY = (yNorm > lift) ? (lift - (yNorm - lift)) : yNorm;
        g.setClip(startLeft + xNorm, startY + curY, 62, 75);
        // Offsetting the image by -62 inside the clip shows its second frame. The first column
        // drops by curY while the other rises by the same amount.
        g.drawImage(this.images[1], startLeft + xNorm - 62, startY + curY, 0);
        g.setClip(extraX, extraY, 62, 75);
        g.drawImage(this.images[1], extraX, extraY, 0);
        g.setClip(endLeft - xNorm, endY - curY, 62, 75);
        g.drawImage(this.images[1], endLeft - xNorm - 62, endY - curY, 0);
    }

    /**
     * One tick of the shuffle phase machine in counters[7]: 2 lowers the columns and runs the
     * swaps, 3 waits for a choice, 4 raises the chosen column, and 5 raises all columns and
     * decides the round.
     */
    private void updateState2() {
        if (this.counters[7] == 2) {
            // Lowering steps all three lift states down on every other tick. When they reach 0,
            // counters[10] is set to -10 and the increment below makes it -9, so a short pause
            // follows.
            if (this.counters[4] > 0) {
                if (this.counters[10] % 2 == 0) {
                    final int[] counters = this.counters;
                    final int n = 4;
                    --counters[n];
                    final int[] counters2 = this.counters;
                    final int n2 = 5;
                    --counters2[n2];
                    final int[] counters3 = this.counters;
                    final int n3 = 6;
                    --counters3[n3];
                    if (this.counters[4] <= 0) {
                        this.counters[10] = -10;
                    }
                }
                final int[] counters4 = this.counters;
                final int n4 = 10;
                ++counters4[n4];
            }
            else if (this.counters[10] < 0) {
                ++this.counters[10];
                if (this.counters[10] == 0) {
                    final int[] counters5 = this.counters;
                    final int n5 = 1;
                    ++counters5[n5];
                    this.counters[10] = 0;
                    // The pair must differ so that drawSlidingPair never divides by a zero span.
                    do {
                        this.counters[8] = RandomUtil.nextInt(3);
                        this.counters[9] = RandomUtil.nextInt(3);
                    } while (this.counters[9] == this.counters[8]);
                    // The target moves with whichever swapped column held it. For example, target
                    // 0 with pair (0, 2) becomes 2.
                    if (this.counters[9] == this.counters[12]) {
                        this.counters[12] = this.counters[8];
                    }
                    else if (this.counters[8] == this.counters[12]) {
                        this.counters[12] = this.counters[9];
                    }
                }
            }
            else if (this.counters[10] < this.counters[11]) {
                final int[] counters6 = this.counters;
                final int n6 = 10;
                ++counters6[n6];
            }
            else if (this.counters[1] < this.counters[0]) {
                final int[] counters7 = this.counters;
                final int n7 = 1;
                ++counters7[n7];
                this.counters[10] = 1;
                do {
                    this.counters[8] = RandomUtil.nextInt(3);
                    this.counters[9] = RandomUtil.nextInt(3);
                } while (this.counters[9] == this.counters[8]);
                if (this.counters[9] == this.counters[12]) {
                    this.counters[12] = this.counters[8];
                }
                else if (this.counters[8] == this.counters[12]) {
                    this.counters[12] = this.counters[9];
                }
            }
            else {
                this.counters[7] = 3;
            }
        }
        else if (this.counters[7] == 4) {
            if (this.counters[4 + this.counters[13]] < 2) {
                final int[] counters8 = this.counters;
                final int n8 = 4 + this.counters[13];
                ++counters8[n8];
            }
            else if (this.counters[10] < 0) {
                final int[] counters9 = this.counters;
                final int n9 = 10;
                ++counters9[n9];
            }
            else {
                this.counters[7] = 5;
                this.counters[10] = -10;
            }
        }
        else if (this.counters[7] == 5) {
            byte emptyCols = 0;
            if (this.counters[4] < 2) {
                final int[] counters10 = this.counters;
                final int n10 = 4;
                ++counters10[n10];
            }
            else {
                ++emptyCols;
            }
            if (this.counters[5] < 2) {
                final int[] counters11 = this.counters;
                final int n11 = 5;
                ++counters11[n11];
            }
            else {
                ++emptyCols;
            }
            if (this.counters[6] < 2) {
                final int[] counters12 = this.counters;
                final int n12 = 6;
                ++counters12[n12];
            }
            else {
                ++emptyCols;
            }
            if (emptyCols == 3) {
                if (this.counters[10] < 0) {
                    ++this.counters[10];
                }
                else if (this.counters[12] == this.counters[13]) {
                    this.counters[7] = 1;
                    final int[] counters13 = this.counters;
                    final int n13 = 2;
                    counters13[n13] += this.level * 40;
                    ++this.level;
                }
                else {
                    this.savedScore = this.counters[2];
                    if (GameHud.bonus == 0) {
                        this.game.submitScore(11, this.counters[2]);
                    }
                    this.nextState = 42;
                }
            }
        }
    }

    /**
     * Draws the shuffle game. The switch falls through so every phase ends by drawing the three
     * static columns, except during an active swap.
     */
    private void paintState(final Graphics g) {
        final int baseY = 170;
        final int liftH = 20;
        g.drawImage(this.images[0], 0, 320, 36);
        // cases fall through on purpose so the columns are drawn in every state
        switch (this.counters[7]) {
            case 2: {
                // Only once the columns are fully lowered and the pause has ended does the sliding
                // pair replace the static columns.
                if (this.counters[4] <= 0 && this.counters[10] >= 0) {
                    this.drawSlidingPair(g, this.columnX(this.counters[8]), baseY, this.columnX(this.counters[9]), baseY, liftH, this.counters[10], this.counters[11], this.columnX(3 - this.counters[9] - this.counters[8]), baseY);
                    break;
                }
            }
            case 3: {
                // The case checks its own phase because earlier cases fall into it.
                if (this.counters[7] == 3) {
                    this.drawFrame(g, this.images[4], this.columnX(this.counters[13]) - 10, baseY - 10, 68, 86, 0, 0, 0);
                }
            }
            case 1: {
                // Two 31x40 frames of images[5] alternate on frame parity.
                if (this.counters[7] == 1) {
                    g.setClip(105, baseY - 65, 31, 40);
                    g.drawImage(this.images[5], 105 - GameCanvas.frameCounter % 2 * 31, baseY - 65, 0);
                }
            }
            case 4:
            case 5: {
                // Each column's frame comes from its lift state: 0 uses frame 0, 1 uses frame 2 or
                // 4, and 2 uses frame 3 or 5, with the higher frames used for the target column.
                for (int i = 0; i < 3; ++i) {
                    int step = 0;
                    if (this.counters[4 + i] == 1) {
                        step = ((this.counters[12] == i) ? 248 : 124);
                    }
                    else if (this.counters[4 + i] == 2) {
                        step = ((this.counters[12] == i) ? 310 : 186);
                    }
                    g.setClip(this.columnX(i), baseY, 62, 75);
                    g.drawImage(this.images[1], this.columnX(i) - step, baseY, 0);
                }
                break;
            }
            default: {}
        }
        // In phase 4, when the pick is correct, the highlight shows for two frames and hides for
        // two.
        if (this.counters[7] == 4 && GameCanvas.frameCounter % 4 / 2 == 0 && this.counters[13] == this.counters[12]) {
            g.setClip(this.columnX(this.counters[13]) - 10, baseY - 15, 77, 84);
            g.drawImage(this.images[3], this.columnX(this.counters[13]) - 10, baseY - 15, 0);
        }
        // Shows the swap count from counters[1].
        this.drawNumberImage(g, this.images[6], 225, 45, this.counters[1], 12, 15, false);
        this.paintEffects(g);
        if (GameCanvas.frameCounter % 2 == 0) {
            this.drawProgressBar(g, 0, 0, 240, this.counters[3] / 10, this.counters[2], true);
        }
        else {
            this.drawProgressBar(g, 0, 0, 240, this.counters[3] / 10, this.counters[2], false);
        }
        if (GameCanvas.screenMode == -5 && this.nextState == 58) {
            RandomUtil.drawMessage(g, this.game.message, 3);
        }
    }

    /**
     * Input for the shuffle game. Left and right wrap the selection through 0 to 2 only in phase
     * 3. The '5' key confirms in phase 3 or starts a round in phase 1, and key 10 pauses.
     */
    private void handleKeyPress5(final int key) {
        switch (key) {
            case 4:
            case 52: {
                if (this.counters[7] == 3) {
                    final int[] counters = this.counters;
                    final int n = 13;
                    --counters[n];
                    if (this.counters[13] < 0) {
                        this.counters[13] = 2;
                    }
                    break;
                }
                break;
            }
            case 6:
            case 54: {
                if (this.counters[7] == 3) {
                    final int[] counters2 = this.counters;
                    final int n2 = 13;
                    ++counters2[n2];
                    if (this.counters[13] > 2) {
                        this.counters[13] = 0;
                        break;
                    }
                    break;
                }
                break;
            }
            case 5:
            case 53: {
                if (this.counters[7] == 3) {
                    this.counters[7] = 4;
                    this.counters[10] = -10;
                    break;
                }
                if (this.counters[7] == 1) {
                    // The swap count is level * 3 - 21 when that is above 3, otherwise 3; level 9
                    // gives 6 and level 8 gives 3.
                    this.counters[0] = ((this.level * 3 - 21 > 3) ? (this.level * 3 - 21) : 3);
                    this.counters[1] = 0;
                    this.counters[7] = 2;
                    this.counters[10] = 1;
                    // Frames per swap are 10 - level / 2 with a floor of 3; level 4 gives 8 and
                    // level 14 gives 3.
                    this.counters[11] = ((10 - this.level / 2 > 3) ? (10 - this.level / 2) : 3);
                    break;
                }
                break;
            }
            case 10: {
                this.game.pauseFlag = 1;
                GameCanvas.screenMode = -4;
                break;
            }
        }
    }

    private void onKeyRepeat(final int key) {
    }

}
