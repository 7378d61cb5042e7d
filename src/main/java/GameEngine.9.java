/*
 * Runs a set of game screens as a state machine keyed by the numbers 42 to 62. phase names the
 * wanted screen, and tick runs that screen's set-up once when phase differs from frame, then
 * copies phase into frame. exitState, renderFrame, onKeyDown and onKeyUp all switch on frame, so a
 * new phase only reaches updates, drawing and input after the next tick. The screens share the
 * stats array, the sprites and effects pools, images and grid, and the meaning of each depends on
 * the active screen. Screen 61 is a grid with a wrapping cursor, screen 62 is a draining-timer
 * game played with digit keys, and screen 42 tallies the last score into a total.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

    GameCanvas game;
    /**
     * Screen requested for the next tick; setting it, as updatePlay does with 42 when time runs
     * out, triggers that screen's set-up on the following tick.
     */
    protected int phase;
    /**
     * Screen whose set-up last ran; every per-frame dispatcher switches on this rather than on
     * phase.
     */
    protected int frame;
    protected int lastKey;
    public int selectedIndex = -1;
    public int level = 5;
    public int bonus = 0;
    public Image barIcon;
    public Image panelImage;
    public Image bgImage;
    public Image bubbleImage;
    public Image frameImage;
    public Image digitImage;
    public Image gameOverImage;
    public Image iconImage;
    public int progress = 0;
    public int frameCounter = 0;
    public byte animPhase = 0;
    public static int counter = 0;
    public static int mode = 0;
    public byte[][] byteTable;
    public ClipHelper loader;
    public Sprite[] sprites;
    public Effect[] effects;
    byte effectCount = 0;
    byte spriteCount = 0;
    short[] scratch;
    public Image[] images;
    public String[] labels;
    /**
     * Shared counters whose slots change meaning per screen: in screen 62 slot 0 is time left
     * (capped at 1000), 1 the score, 2 and 6 spawn countdowns, 3 the miss-flash frames, 4 the
     * banner number and 5 its raised frames; in screen 61 slots 4 and 5 are the cursor column and
     * row, 8 and 9 the grid width and height, and 1 the pick count limited by slot 7.
     */
    public int[] stats;
    /**
     * Rectangle rows as x, y, width, height; initStage fills row 0 with the square that
     * drawPlayfield frames.
     */
    public int[][] cells;
    public static final byte EMPTY_CELL = 43;
    public static final byte FRAME_LIMIT = 30;
    /**
     * Cell codes for screen 61, indexed [row][column]: the tens digit picks the tile and, for tens
     * 3 to 12, the units digit picks an icon.
     */
    short[][] grid;
    boolean running = true;
    boolean ended = false;
    int elapsed = 0;
    /**
     * Score copied from stats[1] when screen 62 ends; updateTimers drains it into recovery.
     */
    int lastScore = 0;
    int recovery = 0;
    /**
     * Frame counter that drives the tally timeline in updateTimers.
     */
    int bonus2 = 0;
    int multiplier = 1;
    int charIndex = 0;
    int cursorMode = 0;
    byte animFrame = 0;
    byte cursorPos;
    byte[] particleType;
    int[] particleX;
    int[] cellIds;
    /**
     * Swings between -3 and 3 in updateTimers, with hit giving the direction of travel.
     */
    byte dir = 0;
    boolean hit = false;

    String text = "";         // player name buffer
    Image backImage;

    /**
     * Screen 61 drawing: the grid is centred on the 208-pixel screen with cells 40 wide and 45
     * tall, each drawn from a 36x40 tile of images[1]. With stats[8]=4 and stats[9]=3,
     * startx=(208-160)/2=24 and starty=(185-135)/2+25=50.
     */
    private void drawGrid(Graphics g) {
        g.setColor(0x5293);
        g.fillRect(0, 0, 208, 208);
        int cw = 40;
        int ch = 45;
        int startx = (208 - stats[8] * cw) / 2;
        int starty = (185 - stats[9] * ch) / 2 + 25;
        for (int i = 0; i < stats[9]; i++) {
            for (int j = 0; j < stats[8]; j++) {
                // The clip is one 36-pixel tile wide, so shifting images[1] left by 0, 36 or 72
                // shows the first, second or third tile of the strip. Codes of 150 and above match
                // no case and draw nothing.
                switch (grid[i][j] / 10) {
                    case 0:
                        g.setClip(startx + j * cw, starty + i * ch, 36, 40);
                        g.drawImage(images[1], startx + j * cw, starty + i * ch, 0);
                        break;
                    case 1:
                    case 2:
                    case 13:
                    case 14:
                        g.setClip(startx + j * cw, starty + i * ch, 36, 40);
                        g.drawImage(images[1], startx + j * cw - 36, starty + i * ch, 0);
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        g.setClip(startx + j * cw, starty + i * ch, 36, 40);
                        g.drawImage(images[1], startx + j * cw - 72, starty + i * ch, 0);
                        g.setClip(startx + j * cw + 6, starty + i * ch + 8, 24, 24);
                        // The units digit picks a 24-pixel icon from images[2]: a code of 35 gives
                        // the third tile and an icon offset of (5-1)*24=96.
                        g.drawImage(images[2], startx + j * cw + 6 - (grid[i][j] % 10 - 1) * 24, starty + i * ch + 8, 0);
                        break;
                }
            }
        }
        // cursor frame around the selected cell
        drawCorners(g, images[3], startx + cw * stats[4] - 4, starty + ch * stats[5] - 4, 44, 49, 0, 0, 0);
        // Effects with timer 0 are idle pool slots and are skipped; only the first effectCount
        // slots are scanned.
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].timer != 0) {
                effects[i].draw(g, 0, 0);
            }
        }
        // Restores the full-screen clip, since the tile and corner draws left it narrowed.
        g.setClip(0, 0, 208, 208);
        // Alternating the last argument on even and odd frames makes the gauge blink; here it
        // shows stats[3]/10 and stats[2].
        if (GameCanvas.frameCounter % 2 == 0) {
            drawGauge(g, 0, 0, 208, stats[3] / 10, stats[2], true);
        } else {
            drawGauge(g, 0, 0, 208, stats[3] / 10, stats[2], false);
        }

        // The badge icon appears only while the canvas is in state -5 and this screen is active.
        if (GameCanvas.state == -5 && phase == 61) {
            GfxUtil.drawSideIcon(g, game.badgeIcon, 3);
        }
    }

    /**
     * Screen 61 input: 2 and 8, or the characters '2' and '8' (codes 50 and 56), move the cursor
     * row, and 4 and 6 (or 52 and 54) move the column, each wrapping at the grid edges; moving up
     * from row 0 on a 3-row grid lands on row 2. Code 10 opens the menu by setting menuSelection 1
     * and canvas state -4.
     */
    private void handleMove(int keyCode) {
        switch (keyCode) {
            case 2:
            case 50:
                stats[5]--;
                if (stats[5] <= -1)
                {
                    stats[5] = stats[9] - 1;
                }
                break;
            case 8:
            case 56:
                stats[5]++;
                if (stats[5] >= stats[9]) {
                    stats[5] = 0;
                }
                break;
            case 5:  // select cell
            case 53:
                // A cell is picked only while the pick count stats[1] is below stats[7], stats[0]
                // is not 2 and the cell is still in tier 0; adding 10 moves it to the second tile
                // and keeps its units digit.
                if (stats[1] < stats[7]) {
                    if (stats[0] != 2) {
                        if (grid[stats[5]][stats[4]] / 10 == 0)
                        {
                            grid[stats[5]][stats[4]] += 10;
                            stats[1]++;
                        }
                    }
                }
                break;
            case 4:
            case 52:
                stats[4]--;
                if (stats[4] <= -1) {
                    stats[4] = stats[8] - 1;
                }
                break;
            case 6:
            case 54:
                stats[4]++;
                if (stats[4] >= stats[8]) {
                    stats[4] = 0;
                }
                break;
            case 10:
                game.menuSelection = 1;
                GameCanvas.state = -4;
                break;
        }
    }

    private void ignoreKey(int i) {
    }

    // Draws the four 12x12 corners of a frame from the corner image
    void drawCorners(Graphics g, Image cornerImg, int x, int y, int w, int h, int c0, int c1, int c2) {
        // Each clip selects one 12x12 quadrant of the corner image: drawing the image at x+w-24
        // puts its right half, pixels 12 to 23, inside the clip starting at x+w-12, and the y+h-24
        // offsets do the same for the lower half.
        g.setClip(x, y, 12, 12);
        g.drawImage(cornerImg, x, y, 0);
        g.setClip(x + w - 12, y, 12, 12);
        g.drawImage(cornerImg, x + w - 24, y, 0);
        g.setClip(x + w - 12, y + h - 12, 12, 12);
        g.drawImage(cornerImg, x + w - 24, y + h - 24, 0);
        g.setClip(x, y + h - 12, 12, 12);
        g.drawImage(cornerImg, x, y + h - 24, 0);
    }

    /**
     * Screen 62 set-up: clears every sprite slot, sets level 5 in both branches (forcing mode to 1
     * when it was nonzero) and builds the frame square with side 35+5*10=85, so cells[0] is {62,
     * 74, 85, 85}, centred on (104, 116) with integer halving. Time starts full at 1000 and sprite
     * slot 0 becomes the player at (104, 208).
     */
    private void initStage() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].state = 0;
        }
        checkGameOver();
        if (mode == 0) {
            level = 5;
        } else {
            level = 5;
            mode = 1;
        }
        cells = new int[][]{
            {104 - (35 + level * 10) / 2, 116 - (35 + level * 10) / 2, 35 + level * 10, 35 + level * 10}
        };
        stats[0] = 1000;
        stats[1] = 0;
        stats[2] = 5;
        stats[3] = 0;
        stats[4] = 0;  // x
        stats[5] = 0;  // y
        spawnSprite(0, 0, 2, 2, 104, 208, 0, 8, 0, 0, 0);
        sprites[0].setKind(2);
    }

    /**
     * Screen 62 per-frame logic: spawns numbered sprites, applies penalties, drains the timer and
     * walks the player sprite back and forth.
     */
    private void updatePlay() {
        int k;
        k = GfxUtil.randomBelow(6) + 1;       // 1..6
        // While stats[6] counts down above 30, a spawn is tried every other frame; from 30 down to
        // 1 nothing spawns, and the regular schedule resumes only once it reaches 0.
        if (stats[6] > 0) {
            stats[6]--;
            if (stats[6] > 30) {
                if (stats[6] % 2 == 0) {
                    short s = (short) (GfxUtil.randomBelow(4) * 2 + 14);  // 14-20
                    int obj;
                    // Up to five spawn attempts: spawnSprite returns a slot index or -1, a new
                    // sprite that findCollision finds overlapping another is cleared and retried,
                    // and success or -1 ends the loop. With randomBelow(2) giving 0 or 1, the x
                    // start is -30 or 238, just outside either side of the 208-pixel screen.
                    for (int i = 0; i < 5; i++) {
                        obj = spawnSprite(-1, s, 2, 2, GfxUtil.randomBelow(2) * 268 - 30, GfxUtil.randomBelow(268) - 30, 3, 2, 0, 30, 1);
                        if (obj > -1) {
                            // overlapping spawn is discarded and retried
                            if (findCollision(obj, sprites, null) > -1) {
                                sprites[obj].state = 0;
                                continue;
                            }
                            break;
                        }
                        break;
                    }
                }
            }
        } else {
            // Every 43 frames the counter is reloaded to 4+(5-level)*4, which is 4 at level 5; a
            // spawn happens only when it is a multiple of 4 and it drops by one per frame, so
            // level 5 gives one spawn per 43 frames.
            if (GameCanvas.frameCounter % 43 == 0) {
                stats[2] = 4 + (5 - level) * 4;
            }
            if (stats[2] > 0) {
                if (stats[2] % 4 == 0) {
                    short s = (short) (GfxUtil.randomBelow(4) * 2 + 14);  // 14-20
                    int obj;
                    for (int i = 0; i < 5; i++) {
                        // About 3 in 100 spawns pass 7 or 8 as the last argument instead of the
                        // shared random value k.
                        if (GfxUtil.randomBelow(100) < 3) {
                            obj = spawnSprite(-1, s, 2, 2, GfxUtil.randomBelow(2) * 268 - 30, GfxUtil.randomBelow(268) - 30, 3, 2, 0, 30, 7 + GfxUtil.randomBelow(2));
                        } else {
                            obj = spawnSprite(-1, s, 2, 2, GfxUtil.randomBelow(2) * 268 - 30, GfxUtil.randomBelow(268) - 30, 3, 2, 0, 30, k);
                        }
                        if (obj > -1) {
                            if (findCollision(obj, sprites, null) > -1) {
                                sprites[obj].state = 0;
                                continue;
                            }
                            break;
                        }
                        break;
                    }
                }
                stats[2]--;
            }
        }
        update3();
        // When movePieces returns a positive count, time drops by 100+(5-level)*25, which is 100
        // at level 5, and the banner number stats[4] resets.
        if (movePieces(true) > 0) {
            stats[0] -= 100 + (5 - level) * 25;
            stats[4] = 0;
        }
        // Slot 0 is the player, so the scan starts at 1; sprites within 80 pixels of the centre x
        // 104 gain one layer per frame up to 4+(12-level), 11 at level 5.
        for (int i = 1; i < spriteCount; i++) {
            if (sprites[i].state != 0 && Math.abs(sprites[i].drawOffsetX - 104) < 80) {
                if (sprites[i].layer < 4 + (12 - level)) {
                    sprites[i].layer++;
                }
            }
        }
        // Running out of time stores the score, records it through insertScore only when mode is
        // 0, and requests screen 42; otherwise 3 is drained per frame, so a full 1000 lasts about
        // 334 frames without hits.
        if (stats[0] <= 0) {
            lastScore = stats[1];
            if (mode == 0) {
                game.insertScore(3, stats[1]);
            }
            phase = 42;
        } else
        {
            stats[0] -= 3;
        }

        // The player's layer doubles as a walk state: 1 walks right 4 pixels per frame with kind 6
        // until x passes 192, then -21 counts up 20 frames to -1, which walks left with kind 7
        // until x drops below 26, then 21 counts down to 1. While kind is another value, such as 8
        // or 9 from handlePlayKey, layer 1 or -1 holds and the player stands still.
        if (sprites[0].layer == 1) {
            if (sprites[0].kind == 2 || sprites[0].kind == 6) {
                sprites[0].drawOffsetX += 4;
                if (sprites[0].kind != 6) {
                    sprites[0].setKind(6);
                }
                if (sprites[0].drawOffsetX > 192) {
                    sprites[0].layer = -21;
                    sprites[0].setKind(2);
                }
            }
        } else if (sprites[0].layer == -1) {
            if (sprites[0].kind == 2 || sprites[0].kind == 7) {
                sprites[0].drawOffsetX -= 4;
                if (sprites[0].kind != 7) {
                    sprites[0].setKind(7);
                }
                if (sprites[0].drawOffsetX < 26) {
                    sprites[0].layer = 21;
                    sprites[0].setKind(2);
                }
            }
        } else if (sprites[0].layer > 1) {
            sprites[0].layer--;
        } else if (sprites[0].layer < -1) {
            sprites[0].layer++;
        }
    }

    /**
     * Screen 62 drawing; anchor 36 is Graphics.BOTTOM|LEFT, so images[0] sits with its lower edge
     * on y 208.
     */
    private void drawPlayfield(Graphics g) {
        g.drawImage(images[0], 0, 208, 36);
        ClipHelper.setClip(0, 0, 208, 208);
        // The banner shows stats[4] only above 1 and is centred by its digit count: for 12 the
        // width 59+2*12=83 gives x=(208-83)/2=62.
        if (stats[4] > 1) {
            int x;
            String s0 = "";
            s0 += stats[4];
            x = (208 - (59 + s0.length() * 12)) / 2;
            // While stats[5] is above 0 after a hit, the label is drawn raised at y 12; afterwards
            // it alternates between y 30 and 12 on even and odd frames.
            if (stats[5] > 0)
            {
                ClipHelper.fillBox(g, x, 30, 59, 18);
                g.drawImage(images[4], x, 12, 0);
                drawTiledImage(g, images[3], x + 59 + s0.length() * 12 + 2, 32, stats[4], 12, 15, true);
                stats[5]--;
            } else {
                ClipHelper.fillBox(g, x, 30, 59, 18);
                if (GameCanvas.frameCounter % 2 == 0) {
                    g.drawImage(images[4], x, 30, 0);
                } else {
                    g.drawImage(images[4], x, 12, 0);
                }
                drawTiledImage(g, images[3], x + 59 + s0.length() * 12, 30, stats[4], 12, 15, true);
            }
        }
        drawCorners(g, images[5], cells[0][0], cells[0][1], cells[0][2], cells[0][3], 0xFEFA00, 0xFE00FE, 12);
        for (int i = 1; i < spriteCount; i++) {
            if (sprites[i].state != 0) {
                sprites[i].draw(g, 0, 0);
                // Sprites whose lastFrameIndex is 7 or 8 get an extra 24x20 mark from images[7],
                // the second one taken 96 pixels along the strip; every active sprite then has its
                // lastFrameIndex drawn through drawTiledImage from bubbleImage.
                if (sprites[i].lastFrameIndex == 7) {
                    ClipHelper.fillBox(g, sprites[i].drawOffsetX - 10, sprites[i].drawOffsetY + 4, 24, 20);
                    g.drawImage(images[7], sprites[i].drawOffsetX - 10, sprites[i].drawOffsetY + 4, 0);
                } else if (sprites[i].lastFrameIndex == 8) {
                    ClipHelper.fillBox(g, sprites[i].drawOffsetX - 10, sprites[i].drawOffsetY + 4, 24, 20);
                    g.drawImage(images[7], sprites[i].drawOffsetX - 10 - 96, sprites[i].drawOffsetY + 4, 0);
                }
                drawTiledImage(g, bubbleImage, sprites[i].drawOffsetX + 4, sprites[i].drawOffsetY - 7, sprites[i].lastFrameIndex, 8, 11, true);
            }
        }
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].timer != 0) {
                effects[i].draw(g, 0, 0);
            }
        }
        // The gauge blinks as in drawGrid, showing time left as stats[0]/10, from 0 to 100, and
        // the score.
        if (GameCanvas.frameCounter % 2 == 0) {
            drawGauge(g, 0, 0, 208, stats[0] / 10, stats[1], true);
        } else {
            drawGauge(g, 0, 0, 208, stats[0] / 10, stats[1], false);
        }
        // After a miss stats[3] is 3, so images[2] is shown at (96, 112) for three frames.
        if (stats[3] > 0)
        {
            stats[3]--;
            g.setClip(0, 0, 208, 208);
            g.drawImage(images[2], 96, 112, 0);
        }

        if (GameCanvas.state == -5 && phase == 62) {
            GfxUtil.drawSideIcon(g, game.badgeIcon, 3);
        }
    }

    /**
     * Screen 62 input: codes 2 to 6 and 8 do nothing, 10 opens the menu, and every other code is
     * turned into a digit by subtracting 48, so '7' (55) checks 7.
     */
    private void handlePlayKey(int keyCode) {
        switch (keyCode) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
                break;
            case 10:
                game.menuSelection = 1;
                GameCanvas.state = -4;
                break;
            default:
                // digit keys: '0' is key code 48
                if (checkHits(keyCode - 48)) {
                    // A hit adds 60+level*20 time, 160 at level 5, capped at 1000, and starts the
                    // four-frame raised banner.
                    stats[0] += 60 + level * 20;
                    stats[5] = 4;
                    if (stats[0] > 1000) {
                        stats[0] = 1000;
                    }
                    sprites[0].setKind(8);
                } else {
                    // A miss clears stats[4], starts the three-frame flash and costs 50 time; time
                    // may go negative here and is caught by the stats[0] <= 0 check in updatePlay.
                    stats[4] = 0;
                    stats[3] = 3;
                    stats[0] -= 50;
                    sprites[0].setKind(9);
                }
                break;
        }
    }

    private void skipKey(int i) {
    }

    /**
     * Runs the set-up for phase once: the early return makes repeated calls do nothing until phase
     * changes, and frame is set afterwards so the dispatchers switch screens only after set-up has
     * run. A phase with no case, such as 43 to 45, still becomes frame and then gets no update,
     * drawing or input.
     */
    public void tick() {
        if (phase == frame) {
            return;
        }
        switch (phase) {
            case 42:
                initStart();
                break;
            case 46:
                // Screen 46 releases held resources before loading the level.
                releaseResources();
                initLevel();
                break;
            case 47:
                resetBoard2();
                break;
            case 48:
                initLevel2();
                break;
            case 49:
                updateCells();
                break;
            case 50:
                updateSprites();
                break;
            case 51:
                init();
                break;
            case 52:
                restart();
                break;
            case 53:
                resetGame();
                break;
            case 54:
                startLevel();
                break;
            case 55:
                initPlayState();
                break;
            case 56:
                startBubbleLevel();
                break;
            case 57:
                // An exception from resetBoard is printed and swallowed, and frame still becomes
                // 57.
                try {
                    resetBoard();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 58:
                startLevel2();
                break;
            case 59:
                resetAll();
                break;
            case 60:
                initPresetLevel();
                break;
            case 61:
                startNewLevel();
                break;
            case 62:
                initStage();
                break;
        }
        frame = phase;
    }

    /**
     * Dispatches the per-frame update of the screen whose set-up last ran; a phase changed inside
     * an update, as updatePlay does, is not seen here until tick runs.
     */
    public void exitState() {
        switch (frame) {
            case 42:
                updateTimers();
                break;
            case 46:
                advanceLoad();
                break;
            case 47:
                updateFrame2();
                break;
            case 48:
                updateWait();
                break;
            case 49:
                updateTimer();
                break;
            case 50:
                update2();
                break;
            case 51:
                updateLogic2();
                break;
            case 52:
                updateEntities();
                break;
            case 53:
                update();
                break;
            case 54:
                updateLogic();
                break;
            case 55:
                updateGame();
                break;
            case 56:
                updateBubbles();
                break;
            case 57:
                updateGame2();
                break;
            case 58:
                advanceState();
                break;
            case 59:
                updateState();
                break;
            case 60:
                updateFrame();
                break;
            case 61:
                processBoard();
                break;
            case 62:
                updatePlay();
                break;
        }
    }

    public void renderFrame(Graphics g) {
        // Resets the clip to the full 208x208 screen so each screen starts drawing unclipped,
        // since the drawers narrow the clip per tile.
        ClipHelper.setClip(0, 0, 208, 208);
        switch (frame) {
            case 42:
                drawStage(g);
                break;
            case 46:
                paintLoading(g);
                break;
            case 47:
                paintBoard2(g);
                break;
            case 48:
                drawStageInfo(g);
                break;
            case 49:
                drawMessage(g);
                break;
            case 50:
                paint(g);
                break;
            case 51:
                paintScrolling(g);
                break;
            case 52:
                drawScenery(g);
                break;
            case 53:
                render(g);
                break;
            case 54:
                paintGame(g);
                break;
            case 55:
                paintGame2(g);
                break;
            case 56:
                paintBubbles(g);
                break;
            case 57:
                paintBoard(g);
                break;
            case 58:
                drawHud(g);
                break;
            case 59:
                paintPlay(g);
                break;
            case 60:
                paintAlt(g);
                break;
            case 61:
                drawGrid(g);
                break;
            case 62:
                drawPlayfield(g);
                break;
        }
    }

    /**
     * Key presses go to the handler of the current frame; handlers may change canvas state or
     * phase, which take effect through later ticks.
     */
    public void onKeyDown(int keyCode) {
        switch (frame) {
            case 42:
                handleKey(keyCode);
                break;
            case 46:
                finish(keyCode);
                break;
            case 47:
                handleKeyAction(keyCode);
                break;
            case 48:
                handleAltKey(keyCode);
                break;
            case 49:
                handleKeyRun(keyCode);
                break;
            case 50:
                onKeyPressed2(keyCode);
                break;
            case 51:
                onStartKeyPressed(keyCode);
                break;
            case 52:
                onKeyPressed(keyCode);
                break;
            case 53:
                handleKeyPressed(keyCode);
                break;
            case 54:
                handleKeyPress(keyCode);
                break;
            case 55:
                handleKey2(keyCode);
                break;
            case 56:
                onKeyTyped(keyCode);
                break;
            case 57:
                handleAction(keyCode);
                break;
            case 58:
                handleKey4(keyCode);
                break;
            case 59:
                handleKey3(keyCode);
                break;
            case 60:
                handleSelectKey(keyCode);
                break;
            case 61:
                handleMove(keyCode);
                break;
            case 62:
                handlePlayKey(keyCode);
                break;
        }
    }

    /**
     * Key releases dispatch the same way; screen 46 has no release case, and screens 61 and 62
     * route releases to empty methods.
     */
    public void onKeyUp(int keyCode) {
        switch (frame) {
            case 42:
                onIdle(keyCode);
                break;
            case 47:
                handleKeyRelease(keyCode);
                break;
            case 48:
                handleDirRelease(keyCode);
                break;
            case 49:
                handleLift(keyCode);
                break;
            case 50:
                onKeyReleased2(keyCode);
                break;
            case 51:
                onStartKeyReleased(keyCode);
                break;
            case 52:
                onKeyHeld(keyCode);
                break;
            case 53:
                handleKeyReleased(keyCode);
                break;
            case 54:
                onKeyReleased(keyCode);
                break;
            case 55:
                onKeyRepeat(keyCode);
                break;
            case 56:
                resetTarget(keyCode);
                break;
            case 57:
                onKeyAction(keyCode);
                break;
            case 58:
                onIdle2(keyCode);
                break;
            case 59:
                idle(keyCode);
                break;
            case 60:
                ignore(keyCode);
                break;
            case 61:
                ignoreKey(keyCode);
                break;
            case 62:
                skipKey(keyCode);
                break;
        }
    }

    /**
     * Screen 42 set-up, requested by updatePlay when time runs out: allocates the five-entry
     * particle and id arrays, resets the tally counters, picks a multiplier of 1 to 3 and loads
     * the result images.
     */
    private void initStart() {
        this.particleType = new byte[5];
        this.particleX = new int[5];
        this.cellIds = new int[5];
        ended = false;
        // If music is playing it is stopped and the flag cleared, so the next block restarts track
        // 2 whenever soundLevel is above 0.
        if (game.musicPlaying) {
            game.musicPlaying = false;
            GameCanvas.sound.stop();
            GameCanvas.sound.play();
        }
        if (game.soundLevel > 0 && !game.musicPlaying) {
            game.restartMusic();
            game.musicPlaying = true;
            GameCanvas.sound.playTrack(2);
            GameCanvas.sound.setLoops(-1);
        }
        cursorMode = 50;
        // elapsed starts at -80 and grows by 8 on each active tally frame in updateTimers.
        elapsed = -80;
        recovery = 0;
        multiplier = GfxUtil.randomBelow(3) + 1;
        bonus2 = 0;
        gameOverImage = GameCanvas.imageLoader.loadImage(TextTable.levelNames[GameCanvas.menuIndex] + "_gameover");
        if (mode != 0) {
            digitImage = GameCanvas.imageLoader.loadImage("defen_bigxing2");
            iconImage = GameCanvas.imageLoader.loadImage("defen_smallxing2");
        }
        backImage = GameCanvas.imageLoader.loadImage("texiao10");
        // The name buffer is the stored name minus its last character, which instead becomes
        // charIndex counted from 'A' (65): for BOB, text is BO, cursorPos 3 and charIndex 1. A
        // one-letter name leaves text empty and cursorPos 1, and an empty name leaves charIndex
        // unchanged.
        text = GameCanvas.playerName.length() > 1 ? GameCanvas.playerName.substring(0, GameCanvas.playerName.length() - 1) : "";
        cursorPos = (byte) (1 + text.length());
        if (GameCanvas.playerName.length() > 0) {
            charIndex = GameCanvas.playerName.charAt(GameCanvas.playerName.length() - 1) - 65;
        }
    }

    /**
     * Screen 42 timeline driven by bonus2: it counts from 0 to 30, jumps to 44, then counts to 180
     * while elapsed grows by 8 per frame, and from 55 onward part of lastScore moves into recovery
     * each frame.
     */
    private void updateTimers() {
        if (bonus2 < 30) {
            bonus2++;
        } else if (bonus2 > 39 && bonus2 < 180) {
            bonus2++;
            elapsed += 8;
            if (bonus2 > 54) {
                // Transfer steps are 231 while lastScore exceeds 1000, then 31, then the
                // remainder: 1100 becomes 869 after one step, then 28 steps of 31 leave 1, which
                // the next step moves.
                if (lastScore > 1000) {
                    recovery += 231;
                    lastScore -= 231;
                } else if (lastScore >= 31) {
                    recovery += 31;
                    lastScore -= 31;
                } else {
                    recovery += lastScore;
                    lastScore = 0;
                }
            }
        } else if (bonus2 == 200 || bonus2 == 300 || bonus2 == 400) {
            elapsed += 8;
        } else if (bonus2 < 38) {
            bonus2 = 44;
        } else if (bonus2 > 190) {
            elapsed += 8;
            bonus2++;
        } else if (bonus2 > 179) {
            elapsed += 8;
        }
        if (animFrame > 0) {
            animFrame--;
        }
        // Once elapsed passes 20000 it is wrapped back to 808.
        if (elapsed > 20000) {
            elapsed = 808;
        }
        // dir moves as a triangle wave: it falls to -3, which turns hit on, then rises to 3, which
        // turns it off, a 12-frame cycle.
        if (hit) {
            dir++;
            if (dir > 2) {
                hit = false;
            }
        } else {
            dir--;
            if (dir < -2) {
                hit = true;
            }
        }
    }

}
