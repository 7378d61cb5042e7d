/*
 * Runs two mini-games that share the sprite, effect and stats pools. The first is a column puzzle:
 * a grabber below the grid takes a run of same-kind pieces from one column and drops them onto
 * another, and groups of more than four connected pieces are removed. The second is a three-reel
 * game in which the player follows one reel through random swaps and then picks it. Each game has
 * a start routine that fills stats, a per-update step, a paint routine and a key handler, and the
 * key handlers only change stats for the next update to act on. Board cells hold sprite indices,
 * and matching marks a piece by negating its sprite index and using lastFrameIndex as a removal
 * countdown. Both games end by storing the score through game and setting phase to 42.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Board grid logic: piece matching, column shifting and dropping, and the drawing and key handling
// for the puzzle and reel screens.
public final class GameEngine {
    /**
     * Owning canvas; used here to store scores, set the menu selection and supply the badge icon.
     */
    GameCanvas game;
    /**
     * Game phase; set to 42 when a round is over.
     */
    protected int phase;
    public int selectedIndex = -1;
    /**
     * Current level of the running mini-game.
     */
    public int level = 5;
    public int baseX = 0;
    public int bonus = 0;
    public Image bgImage;
    public Image iconImage;
    /**
     * Play mode; scores are only recorded when it is 0.
     */
    public static int mode = 0;
    public byte[][] byteTable;
    /**
     * Pool of animated game sprites.
     */
    public Sprite[] sprites;
    /**
     * Pool of visual effects.
     */
    public Effect[] effects;
    /**
     * Number of active effects in the effects array.
     */
    byte effectCount = 0;
    /**
     * Number of active sprites in the sprites array.
     */
    byte spriteCount = 0;
    short[] scratch;
    /**
     * Image assets of the current mini-game.
     */
    public Image[] images;
    public String[] labels;
    /**
     * Game state variables -- meaning varies by mini-game.
     */
    public int[] stats;
    /**
     * Puzzle board of sprite indices, by column and row.
     */
    short[][] grid;
    boolean running = true;
    boolean ended = false;
    /**
     * Score of the last finished round.
     */
    int lastScore = 0;
    String text = "";

    /**
     * Initialise a new puzzle board session.
     */
    private void resetBoard() {
        // Clearing every state first means leftover pieces are neither drawn nor kept, since
        // gravity empties any cell whose sprite has state 0.
        for (int i = 0; i < sprites.length; i++)
            sprites[i].state = 0;
        checkGameOver();
        // game vars
        stats[0] = 70; // countdown to the next row
        stats[1] = 70; // countdown restart value
        stats[2] = 0; // score
        stats[3] = 0;
        stats[4] = 0; // selected column
        // Cell (c, r) sits at x = 35 + 23c, y = 35 + 16r, e.g. column 6 row 4 at (173, 99).
        stats[5] = 35; // grid left
        stats[6] = 35; // grid top
        stats[7] = 23; // cell width
        stats[8] = 16; // cell height
        stats[9] = 0; // held piece type
        stats[10] = 0; // held piece count
        stats[11] = 0; // pieces in the current chain
        // Piece kinds are 51 to 50 + stats[12]; the level checks in updateGame2 raise this to 4 or
        // 5.
        stats[12] = 3; // number of piece kinds
        stats[13] = 0; // row scroll offset
        stats[14] = 0; // held piece target y
        stats[15] = 0; // held piece animated y
        stats[16] = -1; // game over countdown
        stats[17] = 0; // shown progress
        stats[18] = 0; // target progress
        stats[19] = 0; // pending action

        // set sprites
        spawnSprite(0, 50, 2, 2, stats[5], 198, 0, 0, 0, 0, -1); // grabber
        spawnSprite(1, 51, 2, 2, 228, 228, 0, 0, 0, 0, -1); // pieces
        spawnSprite(2, 52, 2, 2, 228, 228, 0, 0, 0, 0, -1);
        spawnSprite(3, 53, 2, 2, 228, 228, 0, 0, 0, 0, -1);
        spawnSprite(4, 54, 2, 2, 228, 228, 0, 0, 0, 0, -1);
        spawnSprite(5, 55, 2, 2, 228, 228, 0, 0, 0, 0, -1);

        // generate squares
        grid = new short[7][16];
        for (int i = 0; i < grid.length; i++)
            for (int j = 0; j < 5; j++)
                grid[i][j] = (short) (byte) spawnSprite(-1, 51 + GfxUtil.randomBelow(stats[12]), 2, 2, stats[5] + i * stats[7],
                        stats[6] + j * stats[8], 0, 0, 0, 0, -1);
        // Both branches leave level at 5; any nonzero mode becomes 1, which updateGame2 adds to
        // the score in its level checks.
        if (mode == 0) {
            level = 5;
        } else {
            level = 5;
            mode = 1;
        }
    }

    /**
     * Turns negative sprite indices positive again, from slot 6 on, undoing floodMatch's marks.
     * With negativeOnly true the depth in lastFrameIndex stays, so updateGame2 still counts those
     * pieces down and removes them. With false it becomes -1, which cancels removal and lets
     * grabPiece take them again.
     */
    void resetPieces(boolean negativeOnly) {
        // restore marked pieces
        for (int i = 6; i < spriteCount; i++) {
            if (sprites[i].index < 0) {
                sprites[i].index *= -1;
                if (!negativeOnly)
                    sprites[i].lastFrameIndex = -1;
            }
        }
    }

    /**
     * Recursively marks the connected pieces of kind type at and around (col, row). Each marked
     * piece has its index negated, gets depth as its removal delay and adds one to stats[11].
     * Negation also serves as the visited mark: a marked piece no longer equals the positive type,
     * so it is never counted twice and the recursion ends. A cell and its matching neighbours get
     * the same depth and each neighbour then expands at depth + 1, so a straight run of three
     * started at one end gets 1, 1, 2.
     */
    void floodMatch(int col, int row, int type, int depth) {
        // Which neighbours this call marked: previous column, next column, next row, previous row.
        boolean[] dirs = {false, false, false, false};
        // shuffle the order in which the directions are followed
        byte[] dd = {2, 1, 4, 3};
        for (int i = 0; i < 3; i++) {
            byte d1 = (byte) GfxUtil.randomBelow(4);
            byte d2 = (byte) GfxUtil.randomBelow(4);
            byte temp = dd[d1];
            dd[d1] = dd[d2];
            dd[d2] = temp;
        }

        // scan all directions
        if (sprites[grid[col][row]].index > 0) {
            sprites[grid[col][row]].index *= -1;
            sprites[grid[col][row]].lastFrameIndex = depth;
            stats[11]++;
        }
        if (col > 0) {
            if (sprites[grid[col - 1][row]].index == type) {
                sprites[grid[col - 1][row]].index *= -1;
                sprites[grid[col - 1][row]].lastFrameIndex = depth;
                stats[11]++;
                dirs[0] = true;
            }
        }
        if (col < grid.length - 1) {
            if (sprites[grid[col + 1][row]].index == type) {
                sprites[grid[col + 1][row]].index *= -1;
                sprites[grid[col + 1][row]].lastFrameIndex = depth;
                stats[11]++;
                dirs[1] = true;
            }
        }
        if (row < grid[0].length - 1) {
            if (sprites[grid[col][row + 1]].index == type) {
                sprites[grid[col][row + 1]].index *= -1;
                sprites[grid[col][row + 1]].lastFrameIndex = depth;
                stats[11]++;
                dirs[2] = true;
            }
        }
        if (row > 0) {
            if (sprites[grid[col][row - 1]].index == type) {
                sprites[grid[col][row - 1]].index *= -1;
                sprites[grid[col][row - 1]].lastFrameIndex = depth;
                stats[11]++;
                dirs[3] = true;
            }
        }
        // follow branches if needed
        for (int i = 0; i < 4; i++) {
            switch (dd[i]) {
                case 1:
                if (dirs[0])
                    floodMatch(col - 1, row, type, depth + 1);
                break;
                case 2:
                if (dirs[1])
                    floodMatch(col + 1, row, type, depth + 1);
                break;
                case 3:
                if (dirs[2])
                    floodMatch(col, row + 1, type, depth + 1);
                break;
                case 4:
                if (dirs[3])
                    floodMatch(col, row - 1, type, depth + 1);
                break;
            }
        }
    }

    /**
     * Pushes each column one row toward row 15 and fills row 0 with new random pieces. Copying
     * from row 13 down to 0 reads each cell before it is overwritten, and the old row 15 entry is
     * dropped. Each moved sprite's y grows by one cell height, and stats[13] becomes that height
     * so the board is drawn offset, eased back by 2 per update (16 to 0 in 8 updates).
     */
    private void shiftColumns() {
        // move down
        for (int i = 0; i < 7; i++)
            for (int j = 13; j >= 0; j--) {
                grid[i][j + 1] = grid[i][j];
                if (grid[i][j] > 0) {
                    sprites[grid[i][j]].y += stats[8];
                }
            }
        // add new row
        for (int i = 0; i < 7; i++)
            grid[i][0] = (short) (byte) spawnSprite(-1, 51 + GfxUtil.randomBelow(stats[12]), 2, 2, stats[5] + i * stats[7], stats[6], 0, 0,
                    0, 0, -1);

        stats[13] = stats[8];
    }

    /**
     * Starts a 3-update game-over countdown if any settled piece (state above 1, not waiting for
     * removal) sits in rows 10 to 15. Only resetBoard sets stats[16] back, so once it starts the
     * round ends.
     */
    private void checkDanger() {
        for (int i = 0; i < 7; i++) {
            for (int j = 15; j >= 10; j--) {
                if (grid[i][j] > 0) {
                    if (sprites[grid[i][j]].state > 1) {
                        if (sprites[grid[i][j]].lastFrameIndex < 0)
                            stats[16] = 3;
                    }
                }
            }
        }
    }

    private void updateGame2() {
        // pending action
        if (stats[19] == 1) {
            grabPiece();
            stats[19] = 0;
        } else if (stats[19] == 2) {
            dropPiece();
            stats[19] = 0;
        }
        // sprites
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].state > 0) {
                sprites[i].advanceFrame();
                // A positive lastFrameIndex is the delay floodMatch gave a matched piece; when it
                // reaches 0 the sprite gets kind 1 and 10 points are added, so a five-piece group
                // scores 50, spread over its depths.
                if (sprites[i].lastFrameIndex > 0) {
                    sprites[i].lastFrameIndex--;
                    if (sprites[i].lastFrameIndex == 0) {
                        sprites[i].setKind(1);
                        // add score
                        stats[2] += 10;
                    }
                }
            }
        }

        // effects
        for (int i = 0; i < effectCount; i++)
            if (effects[i].active != 0)
                effects[i].update();

        // gravity
        for (int i = 0; i < 7; i++)
            for (int j = 15; j > 0; j--)
                if (grid[i][j] > 0) {
                    // A settled piece moves one row toward row 0 when the cell before it is empty
                    // or holds an unsettled piece. Rows are scanned from 15 downward, so the same
                    // piece is checked again at the next j and rises through a whole gap in one
                    // update, e.g. from row 8 to row 3 when rows 3 to 7 are empty; a piece right
                    // behind it waits for the next update.
                    if (sprites[grid[i][j]].state > 1) {
                        if (grid[i][j - 1] < 1 || sprites[grid[i][j - 1]].state < 2) {
                            sprites[grid[i][j]].y -= stats[8];
                            grid[i][j - 1] = grid[i][j];
                            grid[i][j] = 0;
                        }
                    } else if (sprites[grid[i][j]].state == 0)
                        grid[i][j] = 0;
                }
        // top row
        for (int i = 0; i < 7; i++)
            if (sprites[grid[i][0]].state == 0)
                grid[i][0] = 0;

        // row scroll
        if (stats[13] > 0)
            stats[13] -= 2;
        // move row
        stats[0]--;
        if (stats[0] < 0) {
            stats[0] = stats[1];

            // Danger is checked right after a shift because shifting is what pushes pieces into
            // rows 10 to 15.
            shiftColumns();
            checkDanger();
        }
        // game over countdown
        if (stats[16] > 0) {
            stats[16]--;
            if (stats[16] == 0) {
                // Score table 10 gets the score only in mode 0; phase 42 ends the round either
                // way.
                lastScore = stats[2];
                if (mode == 0)
                    game.insertScore(10, stats[2]);
                phase = 42;
            }
        }

        // level
        if (stats[2] + mode > GameConstants.ENEMY_STATS[10][0]) {
            // The bounds ENEMY_STATS[10][0] to [3] are tried in order and the first one that score
            // plus mode exceeds decides the level, row timer and kind count; level 1 has the
            // fastest timer, 40. stats[18] is the percent covered of the current band, e.g. a
            // score three quarters of the way from [10][2] to [10][1] gives 75. Below [10][3] the
            // start values stay, and a new stats[1] applies at the next reload.
            level = 1;
            stats[1] = 40;
            stats[12] = 5;
            stats[18] = 0;
        } else if (stats[2] + mode > GameConstants.ENEMY_STATS[10][1]) {
            level = 2;
            stats[1] = 50;
            stats[12] = 5;
            stats[18] = (stats[2] + mode - GameConstants.ENEMY_STATS[10][1]) * 100 / (GameConstants.ENEMY_STATS[10][0] - GameConstants.ENEMY_STATS[10][1]);
        } else if (stats[2] + mode > GameConstants.ENEMY_STATS[10][2]) {
            level = 3;
            stats[1] = 50;
            stats[12] = 4;
            stats[18] = (stats[2] + mode - GameConstants.ENEMY_STATS[10][2]) * 100 / (GameConstants.ENEMY_STATS[10][1] - GameConstants.ENEMY_STATS[10][2]);
        } else if (stats[2] + mode > GameConstants.ENEMY_STATS[10][3]) {
            level = 4;
            stats[1] = 60;
            stats[12] = 4;
            stats[18] = (stats[2] + mode - GameConstants.ENEMY_STATS[10][3]) * 100 / (GameConstants.ENEMY_STATS[10][2] - GameConstants.ENEMY_STATS[10][3]);
        } else { // just starting
            stats[18] = (stats[2] + mode) * 100 / GameConstants.ENEMY_STATS[10][3];
        }
        // progress
        if (stats[17] != stats[18]) {
            // The shown value only counts up; when the target drops it runs past 100, wraps to 0
            // and calls activateSprite, e.g. shown 90 with target 10 goes 91 to 100, wraps, then 1
            // to 10.
            stats[17]++;
            if (stats[17] > 100) {
                stats[17] = 0;
                activateSprite(0, 104, 104, 1, 20);
            }
        }
    }

    /**
     * Draws the puzzle: background, grabber and board pieces, the held piece on the grabber or in
     * flight, effects, gauge and badge. It also advances the flight in stats[15], so that motion
     * runs once per paint.
     */
    private void paintBoard(Graphics graphics) {
        graphics.drawImage(images[0], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        for (int i = 0; i < spriteCount; i++) {
            // Slots 1 to 5 are drawn only for the held kind and only while something is held;
            // other sprites with nonzero state are drawn, with board pieces offset by the row
            // scroll in stats[13].
            if (i > 0 && i < 6) {
                // held piece
                if (stats[9] - 50 == i && stats[10] > 0) {
                    // The held piece sits 4 pixels above the grabber unless a single piece is
                    // still in flight; with more than one held, it stays on the grabber while the
                    // last one flies.
                    if (stats[15] <= 0 || stats[15] == stats[14] || stats[10] != 1) {
                        sprites[stats[9] - 50].x = sprites[0].x;
                        sprites[stats[9] - 50].y = sprites[0].y - 4;
                        sprites[stats[9] - 50].draw(graphics, 0, 0);
                    }
                }
            } else {
                if (sprites[i].state != 0)
                    sprites[i].draw(graphics, 0, i < 6 ? 0 : stats[13]);
            }
        }
        // passing piece
        if (stats[15] > 0 && stats[15] != stats[14]) {
            // animate to position
            if (stats[15] > stats[14] + 40)
                stats[15] -= 40;
            else if (stats[15] < stats[14] - 40)
                stats[15] += 40;
            else
                stats[15] = stats[14];
            // stats[15] moves 40 pixels per paint toward stats[14] and snaps once within 40, e.g.
            // from 99 to 194 it goes 139, 179, 194; the piece is drawn at the grabber's x.
            sprites[stats[9] - 50].x = sprites[0].x;
            sprites[stats[9] - 50].y = stats[15];
            sprites[stats[9] - 50].draw(graphics, 0, 0);
        }

        // effects
        for (int i = 0; i < effectCount; i++)
            if (effects[i].active != 0)
                effects[i].draw(graphics, 0, 0);

        // fx
        paintEffects(graphics);

        // flash
        if (GameCanvas.frameCounter % 2 == 0)
            drawGauge(graphics, 0, 0, 208, stats[17], stats[2], true);
        else
            drawGauge(graphics, 0, 0, 208, stats[17], stats[2], false);

        // badge
        if (GameCanvas.state == -5 && phase == 57)
            GfxUtil.drawSideIcon(graphics, game.badgeIcon, 3);
    }

    /**
     * Takes the run of same-kind pieces nearest the grabber in column stats[4]. Scanning from row
     * 15 toward row 0, every occupied cell must be settled and not pending removal, and must match
     * the held kind if one is held. The loop does not stop after a take, so it keeps taking until
     * it hits a piece it must refuse or passes row 0.
     */
    private void grabPiece() {
        // grab column
        for (int i = 15; i >= 0; i--)
            if (grid[stats[4]][i] > 0) {
                // State below 2 means still moving and lastFrameIndex of 0 or more means marked by
                // floodMatch; either ends the grab.
                if (sprites[grid[stats[4]][i]].state < 2 || sprites[grid[stats[4]][i]].lastFrameIndex > -1)
                    return; // cant grab
                // stats[9] of 0 means nothing is held; the kind is read from the sprite's index.
                if (stats[9] == 0) {
                    // new grab
                    stats[9] = sprites[grid[stats[4]][i]].index;
                    stats[10] = 1;
                    // With state 0 and an empty cell the piece is gone from the board; it is shown
                    // again only through its slot 1 to 5.
                    sprites[grid[stats[4]][i]].state = 0; // remove from grid
                    grid[stats[4]][i] = 0;
                    sprites[0].setKind(18);
                } else if (stats[9] == sprites[grid[stats[4]][i]].index) {
                    // grab
                    stats[10]++;
                    sprites[grid[stats[4]][i]].state = 0; // remove from grid
                    grid[stats[4]][i] = 0;
                    sprites[0].setKind(18);
                } else
                    return; // cant grab
                // grabbed: animate the held piece from the board to the grabber
                stats[14] = sprites[0].y - 4;
                stats[15] = stats[6] + stats[8] * i;
            }
    }

    /**
     * Places every held piece in the selected column just past its last occupied row, or from row
     * 0 if the column is empty, and floods from the last one placed. A group of more than four
     * keeps its removal marks; smaller groups are unmarked. The held kind and count are cleared
     * whether or not anything was placed.
     */
    private void dropPiece() {
        // has grabbed piece?
        if (stats[9] < 1)
            return;
        // drop column
        int dropX = -1, dropY = -1;
        // Writing past row 15 throws and the catch ends placement there; the pieces already placed
        // stay and dropX/dropY keep the last one that fit, so with row 15 occupied nothing is
        // placed.
        try {
            for (int i = 15; i >= 0; i--)
                if (grid[stats[4]][i] > 0) {
                    // add to col
                    for (int j = 0; j < stats[10]; j++) {
                        grid[stats[4]][i + j + 1] = (short) (byte) spawnSprite(-1, stats[9], 2, 2, stats[5] + stats[4] * stats[7], stats[6]
                                + (i + j + 1) * stats[8], 0, 0, 0, 0, -1);
                        dropX = stats[4];
                        dropY = i + j + 1;
                    }
                    break;
                } else if (i == 0 && grid[stats[4]][i] == 0) {
                    for (int j = 0; j < stats[10]; j++) {
                        grid[stats[4]][i + j] = (short) (byte) spawnSprite(-1, stats[9], 2, 2, stats[5] + stats[4] * stats[7], stats[6] + (i + j)
                                * stats[8], 0, 0, 0, 0, -1);
                        dropX = stats[4];
                        dropY = i + j;
                    }
                    break;
                }
        } catch (Exception e) {
        }

        // flood nodes
        if (dropX > -1) {
            // The count restarts so stats[11] holds only this group, e.g. two dropped pieces
            // touching three connected ones of their kind give 5 and stay marked for removal.
            stats[11] = 0; // start new chain
            floodMatch(dropX, dropY, stats[9], 1);

            if (stats[11] > 4) {
                resetPieces(true); // keep pending destructions
            } else {
                resetPieces(false); // reset negative pieces
            }
            sprites[0].setKind(19);
        }
        stats[9] = 0;
        stats[10] = 0;
        // check whether the board is full
        checkDanger();
    }

    /**
     * Puzzle keys; 50, 52, 54 and 56 are the key codes of the digits 2, 4, 6 and 8 and share cases
     * with 2, 4, 6 and 8. Drop and grab are only requested here and are refused while a held piece
     * is still in flight.
     */
    private void handleAction(int key) {
        // interface
        switch (key) {
            case 2:
            case 50:
                if (stats[15] > 0 && stats[15] != stats[14]) { // passing held piece
                    break;
                }
                stats[19] = 2; // drop
                break;
            case 4:
            case 52:
                // The column stays within 0 to 6 and the grabber follows it, e.g. column 3 puts it
                // at x = 35 + 3 * 23 = 104.
                stats[4]--;
                if (stats[4] < 0)
                    stats[4] = 0;
                sprites[0].x = stats[5] + stats[4] * stats[7];
                break;
            case 6:
            case 54:
                stats[4]++;
                if (stats[4] > 6)
                    stats[4] = 6;
                sprites[0].x = stats[5] + stats[4] * stats[7];
                break;
            case 8:
            case 56:
                // move on screen then grab
                if (stats[15] > 0 && stats[15] != stats[14]) { // passing held piece
                    break;
                }
                stats[19] = 1; // grab
                break;
            case 10:
                // show menu
                game.menuSelection = 1;
                GameCanvas.state = -4;
                break;
        }
    }

    /**
     * Takes no action for any key.
     */
    private void onKeyAction(int key) {
    }

    /**
     * Prepares the reel game: all three reels at frame value 2 in state 1, waiting for the start
     * key, with one random reel as the tracked one. mode 0 starts at level 1, any other mode at
     * level 8, which gives shorter swaps from the first round.
     */
    private void startLevel2() {
        checkGameOver();
        // game vars
        stats[0] = 3; // number of swaps
        stats[1] = 0; // swaps done
        stats[2] = 0; // score
        // The gauge shows stats[3] / 10, and nothing here changes it, so it reads 100.
        stats[3] = 1000;

        stats[4] = 2; // wheel1
        stats[5] = 2; // wheel2
        stats[6] = 2; // wheel3
        stats[7] = 1; // state

        // swapped wheels
        stats[8] = 0;
        stats[9] = 0;
        stats[10] = 0; // swap timer
        stats[11] = 11; // swap duration

        stats[12] = GfxUtil.randomBelow(3); // tracked wheel
        stats[13] = 0; // selected wheel

        if (mode == 0) {
            level = 1;
        } else {
            level = 8;
        }

    }

    /**
     * Left x of reel i: 29, 81 and 133 for reels 0 to 2, 52 pixels apart, each 47 wide.
     */
    private int columnX(int i) {
        return 26 + i * 52 + 3;
    }

    /**
     * Draws one swap frame: the reel leaving x1 slides toward x2, the one leaving x2 slides toward
     * x1, and the third stays at (x0, xt). w is the time/maxTime share of x2 - x1, and jump rises
     * linearly to y1 at the midpoint and back to 0, moving one reel down and the other up, e.g. y1
     * 20 and dist 104: w 26 gives 10, 52 gives 20, 78 gives 10. Each image sits 47 pixels left of
     * its 47 by 57 clip, so moving reels show the second frame of images[1] and the still reel
     * shows the first.
     */
    private void drawReel(Graphics g, int x1, int y0, int x2, int y2, int y1, int time, int maxTime, int x0, int xt) {
        int dist = x2 - x1;
        int w = dist * time / maxTime;
        int jump;
        jump = 2 * y1 * w / dist;
        if (jump > y1)
            jump = y1 - (jump - y1);
        g.setClip(x1 + w, y0 + jump, 47, 57);
        g.drawImage(images[1], x1 + w - 47, y0 + jump, 0);
        g.setClip(x0, xt, 47, 57);
        g.drawImage(images[1], x0, xt, 0);
        g.setClip(x2 - w, y2 - jump, 47, 57);
        g.drawImage(images[1], x2 - w - 47, y2 - jump, 0);
    }

    /**
     * Steps the reel game by its state in stats[7]: 2 spins and swaps, 4 reveals the picked reel,
     * 5 settles all reels and judges the pick, while states 1 and 3 wait for handleKey4.
     */
    private void advanceState() {
        if (stats[7] == 2) {
            // spin wheels
            if (stats[4] > 0) {
                if (stats[10] % 2 == 0) {
                    stats[4]--;
                    stats[5]--;
                    stats[6]--;
                    if (stats[4] <= 0) {
                        stats[10] = -10; // slow down
                    }
                }
                stats[10]++;
            } else if (stats[10] < 0) { // slowing down
                stats[10]++;
                // The end of the pause starts the first swap: it is counted in stats[1], a pair of
                // distinct reels is chosen, and stats[10] then counts from 0 up to stats[11].
                if (stats[10] == 0) {
                    stats[1]++; // 1 tick
                    stats[10] = 0;

                    // new destinations
                    do {
                        stats[8] = GfxUtil.randomBelow(3);
                        stats[9] = GfxUtil.randomBelow(3);
                    } while (stats[9] == stats[8]);
                    // The tracked reel follows the swap: if it is one of the pair it takes the
                    // other's place, e.g. tracked 0 with pair (2, 0) becomes 2.
                    if (stats[9] == stats[12])
                        stats[12] = stats[8];
                    else if (stats[8] == stats[12])
                        stats[12] = stats[9];
                }
            } else if (stats[10] < stats[11]) // swap in progress
                stats[10]++;
            else if (stats[1] < stats[0]) { // next swap
                // Swaps run back to back, each lasting stats[11] updates, until stats[1] reaches
                // stats[0]; then state 3 lets the player pick.
                stats[1]++;
                stats[10] = 1;

                // new destinations
                do {
                    stats[8] = GfxUtil.randomBelow(3);
                    stats[9] = GfxUtil.randomBelow(3);
                } while (stats[9] == stats[8]);
                if (stats[9] == stats[12])
                    stats[12] = stats[8];
                else if (stats[8] == stats[12])
                    stats[12] = stats[9];
            } else // end swaps
                stats[7] = 3;
        } else if (stats[7] == 4) { // reveal the selected wheel
            // The picked reel (stats[13]) first rises back to frame value 2, then the -10 set by
            // the select key counts to 0, then state 5 begins another 10-update wait.
            if (stats[4 + stats[13]] < 2)
                stats[4 + stats[13]]++;
            else if (stats[10] < 0)
                stats[10]++;
            else {
                stats[7] = 5;
                stats[10] = -10; // to straighten up
            }
        } else if (stats[7] == 5) { // selected, stopping
            // ct counts reels already at frame value 2; the others rise by one per update, and
            // only when all three are at 2 does the wait run down and the pick get judged.
            byte ct = 0;
            if (stats[4] < 2)
                stats[4]++;
            else
                ct++;
            if (stats[5] < 2)
                stats[5]++;
            else
                ct++;
            if (stats[6] < 2)
                stats[6]++;
            else
                ct++;
            if (ct == 3)
                if (stats[10] < 0)
                    stats[10]++;
                else {
                    // A correct pick adds level * 40, e.g. 120 at level 3, raises the level and
                    // returns to state 1; a wrong one stores the score in table 11 when mode is 0
                    // and ends with phase 42.
                    if (stats[12] == stats[13]) { // good
                        stats[7] = 1;
                        stats[2] += level * 40;
                        level++;
                    } else { // lost!
                        lastScore = stats[2];
                        if (mode == 0)
                            game.insertScore(11, stats[2]);
                        phase = 42;
                    }
                }
        }
    }

    /**
     * Draws the reel game; the switch relies on fall-through. State 2 draws the swap animation and
     * stops only while a swap is in progress. Otherwise, and in states 1, 3, 4 and 5, control
     * falls into the reel drawing, with the pick frame added in state 3 and the two-frame
     * animation in state 1.
     */
    private void drawHud(Graphics graphics) {
        // All reels and the swap animation share this top y.
        int yt = 120; // ui row

        // ground
        graphics.drawImage(images[0], 0, 208, Graphics.BOTTOM | Graphics.LEFT);

        // stats
        switch (stats[7]) {
            case 2:
                if (stats[4] <= 0 && stats[10] >= 0) {
                    // 3 - a - b is the reel not in the pair, since 0 + 1 + 2 = 3, e.g. swapping 0
                    // and 2 leaves reel 1 still.
                    drawReel(graphics, columnX(stats[8]), yt, columnX(stats[9]), yt, 20, stats[10], stats[11], columnX(3 - stats[9] - stats[8]),
                            yt);
                    break;
                }
            case 3:
                if (stats[7] == 3) {
                    // wheel probe
                    drawPanel(graphics, images[4], columnX(stats[13]) - 10, yt - 10, 58, 77, 0, 0, 0);
                }
            case 1:
                if (stats[7] == 1) {
                    // win
                    graphics.setClip(89, yt - 45, 31, 40);
                    // images[5] holds two 31-pixel frames, alternated by frameCounter % 2.
                    graphics.drawImage(images[5], 89 - 31 * (GameCanvas.frameCounter % 2), yt - 45, 0);
                }
            case 4:
            case 5:
                // wheels
                for (int i = 0; i < 3; i++) {
                    // Frame value 0 shows the first 47-pixel frame for every reel; values 1 and 2
                    // show frames 2 and 3 for an ordinary reel and 4 and 5 for the tracked one, so
                    // the tracked reel can be told apart only while its value is above 0.
                    int xt = 0;
                    if (stats[4 + i] == 1) {
                        if (stats[12] == i)
                            xt = 94 * 2;
                        else
                            xt = 47 * 2;
                    } else if (stats[4 + i] == 2) {
                        if (stats[12] == i)
                            xt = 47 * 5;
                        else
                            xt = 47 * 3;
                    }
                    graphics.setClip(columnX(i), yt, 47, 57);
                    graphics.drawImage(images[1], columnX(i) - xt, yt, 0);
                }
                break;
        }

        // highlight the selected wheel when it is the tracked one
        if (stats[7] == 4) {
            // frameCounter % 4 / 2 is 0 for two frames and 1 for two, so the highlight blinks, and
            // it appears only when the pick is the tracked reel.
            if (GameCanvas.frameCounter % 4 / 2 == 0)
                if (stats[13] == stats[12]) {
                    graphics.setClip(columnX(stats[13]) - 4, yt, 51, 56);
                    graphics.drawImage(images[3], columnX(stats[13]) - 4, yt, 0);
                }
        }

        // swap count
        drawCount(graphics, images[6], 193, 30, stats[1], 12, 15, false);

        // effects
        paintEffects(graphics);

        // flash
        if (GameCanvas.frameCounter % 2 == 0)
            drawGauge(graphics, 0, 0, 208, stats[3] / 10, stats[2], true);
        else
            drawGauge(graphics, 0, 0, 208, stats[3] / 10, stats[2], false);

        // badge
        if (GameCanvas.state == -5 && phase == 58)
            GfxUtil.drawSideIcon(graphics, game.badgeIcon, 3);
    }

    /**
     * Reel-game keys: in state 3, the left and right keys move the pick, wrapping between 0 and 2;
     * select confirms the pick in state 3 or starts a round in state 1.
     */
    private void handleKey4(int key) {
        // interface
        switch (key) {
            case 4:
            case 52:
                if (stats[7] == 3) {
                    stats[13]--;
                    if (stats[13] < 0)
                        stats[13] = 2;
                }
                break;
            case 5:
            case 53: // select / start
                if (stats[7] == 3) {
                    stats[7] = 4;
                    stats[10] = -10; // startup
                } else if (stats[7] == 1) {
                    // Swaps per round are level * 3 - 21 but at least 3, e.g. 3 up to level 8 and
                    // 9 at level 10; each lasts 10 - level / 2 updates but at least 3, e.g. 10 at
                    // level 1 and 3 from level 14.
                    stats[0] = level * 3 - 21 > 3 ? level * 3 - 21 : 3;
                    stats[1] = 0;
                    stats[7] = 2;
                    // stats[10] of 1 starts the spin phase in advanceState.
                    stats[10] = 1;
                    stats[11] = (10 - level / 2 > 3) ? 10 - level / 2 : 3;
                }
                break;
            case 6:
            case 54:
                if (stats[7] == 3) {
                    stats[13]++;
                    if (stats[13] > 2)
                        stats[13] = 0;
                }
                break;
            case 10:
                // show menu
                game.menuSelection = 1;
                GameCanvas.state = -4;
                break;
        }
    }

    private void onIdle2(int key) {
    }

}
