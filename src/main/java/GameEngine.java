/*
 * Runs level loading as a step-by-step state machine. initLevel sets up the loading screen.
 * advanceLoad is then called once per frame and does one step each time: it picks the level tables
 * by the static counter, loads images in two halves, loads clip models over several steps and then
 * builds the sprite and effect pools, until loadStep reaches 20. paintLoading draws a progress bar
 * from that same loadStep. After loading, sprites come from the fixed spr pool through spawnSprite
 * and effects from the eff pool through the activate methods; a slot is free when its state or
 * active flag is zero. checkHits tests live sprites against the rectangles in time, retires the
 * ones that match, starts feedback effects and updates the per-level stat array and the level
 * value. releaseResources drops the per-level data so it can be collected.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Level setup and asset loading, the loading screen, effect and sprite spawning and hit checks.
public final class GameEngine {


    /**
     * The owning canvas; its frameGame and showLoadingPanel flags, help panel and menu backgrounds
     * are read or cleared here.
     */
    GameCanvas game;

    /**
     * gameState takes the value of nextLevel once loading has finished; reset sets it to 46 and
     * currentLevel to -1.
     */
    protected int gameState, currentLevel, nextLevel;

    /**
     * level starts at 5, and in the code shown only checkHits lowers it, one step per hit, as
     * scores pass thresholds. The (5 - level) and (6 - level) terms make lower values award more
     * points, while in level 16 a lower value shrinks the hit square.
     */
    public int flag = 0, selectedIndex = -1, level = 5, startX = 0, cursor = 0, bonus = 0;

    public Image healthNumberImg;

    public Image healthBarImg1;

    public Image healthBarImg2;

    public Image healthBarImg6;

    public Image numberImg1;

    public Image numberImg4;

    public Image levelUpImg;

    public Image explosionImg;

    public Image extraImg;

    public Image starImg;

    public int progress = 0;

    public int frameCounter = 0;

    public int score = 0;

    public boolean paused = false;

    /**
     * loadStep runs from 0 to 20. advanceLoad raises it by one per call, paintLoading scales the
     * bar by it, and finish acts only when it reaches 20.
     */
    public byte tick = 0;

    public byte loadStep = 0;

    /**
     * Static selector for the level: advanceLoad picks its table by it, checkHits picks its
     * scoring branch by it, and paintLoading reads GameCanvas.scores at counter + 15.
     */
    public static int counter = 0;

    /**
     * When 0, the loading screen shows the getLevelValue figures; otherwise it shows stored
     * scores. checkHits adds it to the score before comparing with the thresholds.
     */
    public static int mode = 0;

    public byte byteMapID[][];

    public ClipHelper clip;

    /**
     * Sprite pool built at load step 18. State 0 means the slot is free, 1 means the sprite was
     * hit, and any value above 1 means it is live and can be hit.
     */
    public Sprite spr[];

    /**
     * Effect pool built at load step 19; a slot whose active field is 0 is free for reuse.
     */
    public Effect eff[];

    /**
     * Both are set per level at step 0 and bound the pool loops, so each must equal the length of
     * the array it sizes.
     */
    byte effectMax = 0, sprMax = 0;

    /**
     * The first entry is the model every pool sprite is created with at step 18.
     */
    short modelID[];

    /**
     * images[i] is loaded from imgName[i]. Empty names still keep their position, so later indices
     * stay fixed.
     */
    public Image images[];

    public String imgName[];

    /**
     * Per-level counters whose length and start values differ by level; checkHits reads and writes
     * fixed indices for levels 3 and 16.
     */
    public int stat[];

    /**
     * One four-int row per hit area, passed to GfxUtil.collides; row k pairs with newEnemy[k].
     */
    public int time[][];

    /**
     * For each time row, the sprite index values that count as a hit in that area.
     */
    public int newEnemy[][];

    public static final byte LEVEL = 43;

    public static final byte FRAME_LIMIT = 30;

    short idMap[][];

    boolean aiFlag = true;

    boolean upFlag = false;

    int skillCount = 0;

    int looper = 0;

    int SkillsUse = 0;

    int scrollFlag2 = 0;

    int testCount = 1;

    int helpX = 0;

    int back = 0;

    byte back1 = 0, sx;

    byte tmpBytes[];

    int past[];

    int idList[];

    byte kMove = 0;

    boolean play = false;

    String message = "";

    Image selectImg;



    /**
     * Calling reset leaves the engine with no current level until a level is loaded.
     */
    public GameEngine(GameCanvas main) {
        game = main;
        reset();
    }



    /**
     * Only resets the two state values; the loaded assets stay until releaseResources runs.
     */
    public void reset() {
        currentLevel = -1;
        gameState = 46;
    }



    // Starts the first free effect slot.
    public void activateEffect(int value, int x, int y, int type, int duration) {
        // Takes the lowest free slot. If every slot is active, the request is dropped with no
        // error. Call this only after step 19 has built eff.
        for (int i = 0; i < effectMax; i++) {
            if (eff[i].active == 0) {
                eff[i].activate(value, x, y, type, duration);
                break;
            }
        }
    }



    // Starts the first free effect slot with the given model at a position.
    public void activateEffectAt(short model, int type, int x, int y) {
        // Same slot rule as activateEffect, and likewise usable only once the pool exists.
        for (int i = 0; i < effectMax; i++) {
            if (eff[i].active == 0) {
                eff[i].activateAt(model, type, x, y);
                break;
            }
        }
    }



    /**
     * Prepares a new loading run; the level data itself is loaded later by repeated advanceLoad
     * calls.
     */
    public void initLevel() {
        if (game.frameGame) {
            game.frameGame = false;
            // The sound is stopped before it is released, and only when the canvas flag is set;
            // the flag is then cleared so this runs once.
            GameCanvas.sound.stop();
            GameCanvas.sound.release();
        }
        // Restarting at 0 makes the next advanceLoad pick up the table for the current counter.
        loadStep = 0;

        game.showLoadingPanel = true;
        // A fresh ClipHelper per level, because steps 3 to 16 load this level's models into it.
        clip = new ClipHelper();

        game.helpPanel.setSize(188, 208);
        game.helpPanel.setText(TextTable.introText);
        // Loaded only when missing, because finish clears starImg; it is therefore reloaded for
        // the next loading screen.
        if (starImg == null) {
            starImg = GameCanvas.imageLoader.load("defen_smallxing2");
        }
        healthBarImg2 = GameCanvas.imageLoader.load("xuecao_2");
    }


    // Performs one step of level loading per call; step 20 means loading is done.
    public void advanceLoad() {

        // Step 0 loads the HUD images, then fills the tables for the level chosen by counter.
        if (loadStep == 0) {

            healthNumberImg = GameCanvas.imageLoader.load("xuecao_number");
            healthBarImg1 = GameCanvas.imageLoader.load("xuecao_1");
            healthBarImg6 = GameCanvas.imageLoader.load("xuecao_6");
            // The image name is built from the stage name of the current menu entry.
            levelUpImg = GameCanvas.imageLoader.load(TextTable.stageNames[GameCanvas.menuIndex] + "_levelup");
            numberImg1 = GameCanvas.imageLoader.load("number1");
            numberImg4 = GameCanvas.imageLoader.load("number4");
            // Each case sets the model list, image names, pool sizes, the state to enter
            // afterwards and the starting stats. Only levels 3 and 16 set time, which checkHits
            // needs together with newEnemy.
            switch (counter) {
                case 1:
                {
                    modelID = new short[]{3, 4, 5, 6, 7, 8, 9, 57, 58, 59, 60, 61};
                    imgName = new String[]{"bg1", "houzi2"};
                    sprMax = 30;
                    effectMax = 15;
                    nextLevel = 47;
                    // Levels that never call setRegion keep the last region set; paintLoading
                    // resets it to the full 208 by 208 screen on every frame.
                    ClipHelper.setRegion(28, 19, 152, 189);
                    stat = new int[]{25, 22, 6, 3, 138, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    break;
                }

                case 2:
                {
                    modelID = new short[]{0, 3, 10, 11, 12, 13, 57, 58, 59, 60};
                    imgName = new String[]{"bg1", "qipao"};
                    sprMax = 15;
                    effectMax = 5;
                    nextLevel = 48;
                    ClipHelper.setRegion(0, 0, 208, 208);
                    newEnemy = new int[][]{{10}, {11}};
                    stat = new int[]{0, 0, 0, 1000, 0};
                    break;
                }

                case 3:
                {
                    modelID = new short[]{0, 1, 2, 3};
                    // Positions matter here: entry 4 is built from the stage name, and the empty
                    // entries keep the indices after them in place.
                    imgName = new String[]{"bg3", "", "", "number4", TextTable.stageNames[GameCanvas.menuIndex] + "_combo", "x", "liwu", "jiguang"};
                    sprMax = 15;
                    effectMax = 5;
                    nextLevel = 49;
                    newEnemy = new int[][]{{1}, {2}};
                    // Two rows that share their first, third and fourth values and differ only in
                    // the second: 59 versus 82.
                    time = new int[][]{{21, 59, 76, 5}, {21, 82, 76, 5}};
                    stat = new int[]{1000, 0, 0, 0, 0, 0, 0, 0, 0};
                    break;
                }
                case 4:
                {
                    modelID = new short[]{0, 3, 42, 43, 36};
                    imgName = new String[]{"bg4"};
                    sprMax = 30;
                    effectMax = 5;
                    nextLevel = 50;
                    ClipHelper.setRegion(0, 0, 208, 208);
                    stat = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    break;
                }

                case 5:
                {
                    modelID = new short[]{33, 3, 29, 30, 31, 32, 60, 62};
                    imgName = new String[]{"bg5", "", "bg5_2", "liwu", "qipao"};
                    sprMax = 25;
                    effectMax = 10;
                    nextLevel = 51;
                    ClipHelper.setRegion(0, 0, 208, 208);
                    newEnemy = new int[][]{{30, 31, 32}, {33, 62}};
                    stat = new int[]{0, 0, 0, 1000, 0, 0, 0, 0};
                    break;
                }
                case 6:
                {
                    modelID = new short[]{36, 3};
                    imgName = new String[]{"bg6", "yazi_qi", "bg6_2", "x", "number2"};
                    sprMax = 5;
                    effectMax = 3;
                    nextLevel = 52;
                    ClipHelper.setRegion(0, 0, 208, 208);
                    stat = new int[]{-1, 0, 0, 1000, -50, 0, 208, 0, -1, 0, 10, 3};
                    break;
                }
                case 7:
                {
                    modelID = new short[]{3, 29, 34, 35, 3, 58, 60};
                    imgName = new String[]{"bg7", "", "", "qipao"};
                    sprMax = 25;
                    effectMax = 5;
                    nextLevel = 53;
                    ClipHelper.setRegion(0, 0, 208, 208);
                    newEnemy = new int[][]{new int[0], {34, 35}};
                    stat = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 1000};
                    break;
                }
                case 8:
                {
                    modelID = new short[]{3, 36};
                    imgName = new String[]{"bg8", "yazi", "", "kuang", "x"};
                    sprMax = 16;
                    effectMax = 6;
                    ClipHelper.setRegion(0, 0, 208, 208);
                    nextLevel = 54;
                    stat = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    break;
                }
                case 9:
                {
                    modelID = new short[]{44, 45, 46, 47, 48, 49};
                    imgName = new String[]{"bg9", "number2"};
                    sprMax = 25;
                    effectMax = 6;
                    ClipHelper.setRegion(0, 0, 208, 208);
                    nextLevel = 55;
                    stat = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    break;
                }
                case 10:
                {

                    modelID = new short[]{56, 3};
                    imgName = new String[]{"bg10", "", "", "xuehua", "qiang", "x", "liwu"};
                    sprMax = 1;
                    effectMax = 40;
                    nextLevel = 56;
                    stat = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    break;
                }

                case 11:
                {
                    modelID = new short[]{50, 51, 52, 53, 54, 55};
                    imgName = new String[]{"bg10"};
                    sprMax = 80;
                    effectMax = 1;
                    nextLevel = 57;
                    ClipHelper.setRegion(0, 19, 208, 189);
                    stat = new int[]{100, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    break;
                }
                case 12:
                {
                    modelID = new short[]{3};
                    imgName = new String[]{"bg10", "bingxiang", "", "texiao5", "kuang", "texiao7", "number4"};
                    sprMax = 1;
                    effectMax = 1;
                    nextLevel = 58;
                    ClipHelper.setRegion(0, 0, 208, 208);
                    stat = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    break;
                }
                case 13:
                {
                    modelID = new short[]{3,};
                    imgName = new String[]{"bg13", "", "gu", TextTable.stageNames[GameCanvas.menuIndex] + "_texiao9", "texiao8", "x", "texiao7"};
                    sprMax = 1;
                    effectMax = 10;
                    nextLevel = 59;
                    stat = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    break;
                }
                case 14:
                {
                    modelID = new short[]{3, 60,};
                    imgName = new String[]{"bg13", "", "", "dishu2", "", "x"};
                    sprMax = 1;
                    effectMax = 20;
                    nextLevel = 60;
                    stat = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    break;
                }

                case 15:
                {
                    modelID = new short[]{3};
                    imgName = new String[]{"", "pai", "sprite_xingxing", "kuang"};
                    sprMax = 1;
                    effectMax = 10;
                    nextLevel = 61;
                    stat = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                    break;
                }

                case 16:
                {
                    modelID = new short[]{0, 14, 15, 16, 17, 18, 19, 20, 21, 60};
                    imgName = new String[]{"bg16", "", "x", "number4", TextTable.stageNames[GameCanvas.menuIndex] + "_combo", "kuang", "", "liwu"};
                    sprMax = 20;
                    effectMax = 10;
                    nextLevel = 62;
                    ClipHelper.setRegion(0, 0, 208, 208);
                    newEnemy = new int[][]{{14, 16, 18, 20}};
                    // The hit square depends on level. At level 5 its side is 30 + 50 = 80, so the
                    // row is {104 - 40, 116 - 40, 80, 80} = {64, 76, 80, 80}.
                    time = new int[][]{{104 - (30 + level * 10) / 2, 104 + 12 - (30 + level * 10) / 2, 30 + level * 10, 30 + level * 10}};
                    stat = new int[]{1000, 0, 5, 0, 0, 0, 0};
                    break;
                }
            }
            // Sized after the switch so that it matches the imgName just chosen.
            images = new Image[imgName.length];
        } else if (loadStep < 3) {
            int i = 0, end = 0;
            // Split at the midpoint. With 7 names, step 1 loads 0 to 2 and step 2 loads 3 to 6;
            // with a single name, step 1 loads nothing.
            if (loadStep == 1) {
                i = 0;
                end = imgName.length / 2;
            } else if (loadStep == 2) {
                i = imgName.length / 2;
                end = imgName.length;
            }
            // each of the two steps loads half of the level images
            for (; i < end; i++) {
                images[i] = GameCanvas.imageLoader.load(imgName[i]);
            }
        } else if (loadStep < 17) {

            // Steps 3 to 16 each pass their step number to clip.load, fourteen calls in all. Step
            // 17 matches no branch and only advances the counter.
            clip.load(modelID.length, modelID, loadStep);
        } else if (loadStep == 18) {

            // Every sprite starts with modelID[0] and is attached to the same clip.
            spr = new Sprite[sprMax];
            for (int k = 0; k < spr.length; k++) {
                spr[k] = new Sprite(modelID[0], this);
                spr[k].attach(clip);
            }
        }
        else if (loadStep == 19) {
            eff = new Effect[effectMax];

            for (int i = 0; i < effectMax; i++) {
                eff[i] = new Effect(clip, this);
            }
        }
        else if (loadStep == 20) {
            // Because the increment below stops at 20, later calls repeat only this branch.
            game.showLoadingPanel = false;
        }

        if (loadStep < 20) {
            loadStep++;
        }
    }


    /**
     * Draws the loading screen each frame from loadStep and the current counter.
     */
    public void paintLoading(Graphics g) {

        game.drawBackground(g, false);

        for (int i = 0; i < 3; i++) {

            // The 16-pixel clip at x 75 with the image shifted left by 16 * (2 - i) shows a
            // different 16-pixel frame per row. For example, row 0 draws at 43, so the frame at
            // image offset 32 is visible.
            g.setClip(75, 50 + i * 23, 16, 16);

            g.drawImage(starImg, 75 - 16 * (2 - i), 50 + (i * 23), 0);
            if (mode == 0) {
                // The x passed grows by 8 per digit: a value of 150 is passed x 100 + 3 * 8 = 124.
                drawNumber(g, numberImg1, (100) + ("" + getLevelValue(counter, 2 - i)).length() * 8, 50 + i * 23 + 2, getLevelValue(counter, 2 - i), 8, 11, false);
            } else {
                drawNumber(g, numberImg1, (100) + ("" + GameCanvas.scores[counter + 15][i]).length() * 8, 50 + i * 23 + 2, GameCanvas.scores[counter + 15][i], 8, 11, false);
            }
        }
        g.setClip(0, 10, 208, 40);

        g.setClip(0, 0, 208, 208);
        if (loadStep != 20) {
            GameCanvas.largeFont.drawText(g, TextTable.loadingText, 104, 146, Graphics.HCENTER | Graphics.TOP);
        }
        // The panel spans x 4 to 204 and the bar below fills from x 8, so a full bar of 192 ends
        // at 200 inside it.
        GfxUtil.drawPanel(g, 4, 175, 200, 9);
        g.setClip(0, 0, 208, 208);

        // progress bar
        g.setColor(0xffe5);
        // Three fills, each narrower in height, are layered over one another. The width is
        // multiplied before dividing, so step 10 gives 192 * 10 / 20 = 96 rather than zero.
        g.fillRect(8, 176, 192 * loadStep / 20, 7);
        g.setColor(0xc7ff);
        g.fillRect(8, 177, 192 * loadStep / 20, 3);
        g.setColor(0x9ad4);
        g.fillRect(8, 178, 192 * loadStep / 20, 1);

        if (loadStep == 20) {
            // (frameCounter % 8) / 4 is 0 for frames 0 to 3 of every 8, so the help panel blinks
            // four frames on and four off.
            if ((GameCanvas.frameCounter % 8) / 4 == 0) {
                game.helpPanel.draw(g, 10, 77, 0, 0);
            }
        }

        // Restores the full-screen region so that later drawing is not limited by a level's
        // region.
        ClipHelper.setRegion(0, 0, 208, 208);

    }


    /**
     * Clears clip along with the pools, so initLevel must run again before advanceLoad is used.
     */
    public void releaseResources() {
        byteMapID = null;
        clip = null;
        spr = null;
        eff = null;
        modelID = null;
        imgName = null;
        images = null;
        newEnemy = null;
        time = null;
        stat = null;
        idMap = null;
        healthNumberImg = null;
        healthBarImg1 = null;
        healthBarImg6 = null;
        levelUpImg = null;
        numberImg1 = null;
        numberImg4 = null;
        System.gc();
    }


    /**
     * Leaves the loading screen once loading has finished.
     *
     * @param key
     */
    private void finish(int key) {

        // Until loading reaches step 20, the key is ignored and the loading screen stays.
        if (loadStep == 20) {
            gameState = nextLevel;

            game.showLoadingPanel = false;

            // Drops loading-screen images; initLevel reloads starImg when it is needed again.
            explosionImg = null;
            starImg = null;
            game.menuBackgrounds = null;
        }
    }



    /**
     * Parameter names don't match where the values go: speed is stored as kind, startDirection as
     * layer, typeID as depth and currentScore as lastFrameIndex, which checkHits matches against
     * its frameIndex.
     */
    private int spawnSprite(int index, int num, int tag, int speed, int x, int y, int startDirection, int typeID, int targetX, int maxFrames, int currentScore) {
        // An index of -1 asks for the first free slot. If the scan runs past the end of a full
        // pool, the exception is caught and -1 is returned.
        if (index == -1) {
            index = 0;
            try {
                for (; spr[index].state > 0; index++) {
                }
            } catch (Exception ex) {

                return -1;
            }
        } else if (index >= spr.length) {
            return -1;
        }

        spr[index].setIndex((short) num);

        spr[index].state = (byte) tag;

        spr[index].kind = speed;
        spr[index].drawOffsetX = x;
        spr[index].drawOffsetY = y;

        spr[index].layer = (byte) startDirection;

        spr[index].depth = (byte) typeID;

        spr[index].lastFrameIndex = currentScore;

        int i = 0;
        // layer picks how the end point lastX, lastY is set before restart.
        switch (startDirection) {
            case 1:
                // Mode 1 always aims at the fixed point (104, 116).
                spr[index].lastX = 104;
                spr[index].lastY = 116;
                break;
            case 2:
                // random offset of -20..20, then continues as case 3
                i = GfxUtil.randomBelow(41) - 20;
            case 3:
                // The end point is mirrored across the 208-pixel screen, just past the opposite
                // edge. A start at x < 0 with y 50 and i 0 ends at (238, 158); an on-screen start
                // ends at (-30, -30).
                if (x < 0) {
                    spr[index].lastX = 238;
                    spr[index].lastY = 208 - y - i;
                } else if (x > 208) {
                    spr[index].lastX = -30;
                    spr[index].lastY = 208 - y - i;
                } else if (y < 0) {
                    spr[index].lastX = 208 - x - i;
                    spr[index].lastY = 238;
                } else if (y > 208) {
                    spr[index].lastX = 208 - x - i;
                    spr[index].lastY = -30;
                } else {

                    spr[index].lastX = -30;
                    spr[index].lastY = -30;
                }
                break;
            case 4:
                // The direction from this sprite to spr[0] is scaled by |208 / k| + 1 so that the
                // end point lies beyond the screen. For example, k = 40 gives a factor of 6, so
                // lastX moves 240 past the start. The start x must differ from spr[0]'s, since k
                // is the divisor.
                int k = spr[0].drawOffsetX - spr[index].drawOffsetX;
                int l = spr[0].drawOffsetY - spr[index].drawOffsetY;
                int i1 = Math.abs(208 / k) + 1;
                spr[index].lastX = spr[index].drawOffsetX + k * i1;
                spr[index].lastY = spr[index].drawOffsetY + l * i1;
                // An end x between -32 and 50 is pushed to -32, and one between 158 and 240 is
                // pushed to 240.
                if (spr[index].lastX < 50 && spr[index].lastX > -32) {
                    spr[index].lastX = -32;
                } else if (spr[index].lastX > 158 && spr[index].lastX < 240)
                {
                    spr[index].lastX = 240;
                }
                break;
            default:
                break;
        }

        // Called last, so restart sees all the fields set above.
        spr[index].restart();

        return index;
    }


    /**
     * For every time row and every live sprite, a hit needs lastFrameIndex to equal frameIndex,
     * the bounds to collide with the row, and the sprite's index to be listed in the matching
     * newEnemy row. A hit sets the sprite to state 1 and kind 1 and starts an effect. The method
     * returns true if any sprite was hit.
     */
    public boolean checkHits(int frameIndex) {
        boolean check = false;
        int i, j, k, l;
        for (k = 0; k < time.length; k++) {
            for (l = 0; l < sprMax; l++) {
                if ((spr[l].state > 1)) {
                    if (frameIndex == spr[l].lastFrameIndex && GfxUtil.collides(spr[l].getBounds(50), time[k]) > 0) {
                        for (j = 0; j < newEnemy[k].length; j++) {
                            if (newEnemy[k][j] == spr[l].index) {
                                spr[l].state = 1;
                                spr[l].setKind(1);
                                // Level 16 uses the sprite's index + 1 as the effect model; every
                                // other level uses model 3.
                                if (counter == 16) {
                                    activateEffectAt((short) (spr[l].index + 1), 2,
                                            spr[l].drawOffsetX, spr[l].drawOffsetY);
                                } else {
                                    activateEffectAt((short) 3, 2, spr[l].drawOffsetX,
                                            spr[l].drawOffsetY);
                                }
                                check = true;
                                switch (counter) {
                                    case 3:
                                        // In level 3 the sprite's lastFrameIndex picks the reward.
                                        // For the default case, with stat[1] = 12 at level 3, the
                                        // award is 12 / 6 + 2 + 2 * 9 = 22.
                                        switch (spr[l].lastFrameIndex) {
                                            case 4:
                                                stat[5] = 100;
                                                break;
                                            case 5:
                                                // Fixed award from level: 50 at level 5, rising to
                                                // 250 at level 1.
                                                stat[2] += ((6 - level) * 50);
                                                activateEffect(((6 - level) * 50), spr[l].drawOffsetX, spr[l].drawOffsetY, 2, 6);
                                                break;
                                            case 6:
                                                stat[7] = 200;
                                                break;
                                            default:
                                                stat[2] += ((stat[1] / 6) + 2 + (5 - level) * 9);
                                                activateEffect(((stat[1] / 6) + 2 + (5 - level) * 9), spr[l].drawOffsetX,
                                                        spr[l].drawOffsetY, 2, 6);
                                                break;
                                        }
                                        // stat[1] counts hits, which raises later default awards
                                        // by one point per six hits.
                                        stat[1]++;
                                        // Only the branch for the current level can fire, so level
                                        // drops by at most one per hit, and each drop starts a
                                        // type-1 effect lasting 15. The threshold is taken from
                                        // row 2 of ENEMY_STATS.
                                        if (level == 2 && stat[2] + mode > GameConstants.ENEMY_STATS[2][0]) {
                                            level = 1;
                                            activateEffect(0, spr[l].drawOffsetX, spr[l].drawOffsetY, 1, 15);
                                        } else if (level == 3 && stat[2] + mode > GameConstants.ENEMY_STATS[2][1]) {
                                            level = 2;
                                            activateEffect(0, spr[l].drawOffsetX, spr[l].drawOffsetY, 1, 15);
                                        } else if (level == 4 && stat[2] + mode > GameConstants.ENEMY_STATS[2][2]) {
                                            level = 3;
                                            activateEffect(0, spr[l].drawOffsetX, spr[l].drawOffsetY, 1, 15);
                                        } else if (level == 5 && stat[2] + mode > GameConstants.ENEMY_STATS[2][3]) {
                                            level = 4;
                                            activateEffect(0, spr[l].drawOffsetX, spr[l].drawOffsetY, 1, 15);
                                        }
                                        break;
                                    case 16:
                                        // Frame 7 starts model 60 and sets stat[0] to 1000.
                                        if (spr[l].lastFrameIndex == 7) {
                                            activateEffectAt((short) 60, 2, spr[l].drawOffsetX,
                                                    spr[l].drawOffsetY);
                                            stat[0] = 1000;
                                        } else if (spr[l].lastFrameIndex == 8) {
                                            // clears every other active sprite and scores each one
                                            stat[6] = 80;
                                            // Starts at 1, so spr[0] is never cleared, and it
                                            // skips the sprite just hit. Cleared sprites go
                                            // straight to state 0 instead of state 1.
                                            for (i = 1; i < sprMax; i++) {
                                                if (spr[i].state > 1 && i != l) {
                                                    activateEffectAt((short) (spr[i].index + 1), 2,
                                                            spr[i].drawOffsetX, spr[i].drawOffsetY);
                                                    stat[1] += (10 + (stat[4] / 4) + (5 - level) * 3);
                                                    activateEffect((10 + (stat[4] / 4) + (5 - level)
                                                            * 3), spr[i].drawOffsetX, spr[i].drawOffsetY, 2, 6);
                                                    stat[4]++;
                                                    spr[i].state = 0;
                                                }
                                            }
                                        }
                                        // While stat[6] is at least 1, every hit scores a flat 10.
                                        // Otherwise the award is 10 + stat[4] / 4 + (5 - level) *
                                        // 3, for example 10 + 2 + 0 = 12 with stat[4] = 8 at level
                                        // 5.
                                        if (stat[6] < 1) {
                                            stat[1] += (10 + (stat[4] / 4) + (5 - level) * 3);
                                            activateEffect((10 + (stat[4] / 4) + (5 - level) * 3),
                                                    spr[l].drawOffsetX, spr[l].drawOffsetY, 2, 6);
                                        } else {
                                            stat[1] += 10;
                                            activateEffect(10, spr[l].drawOffsetX, spr[l].drawOffsetY, 2, 6);
                                        }
                                        stat[4]++;

                                        // Same one-step drop as level 3, but the score compared is
                                        // stat[1] against row 15 of ENEMY_STATS.
                                        if (level == 2 && stat[1] + mode > GameConstants.ENEMY_STATS[15][0]) {
                                            level = 1;
                                            activateEffect(0, spr[l].drawOffsetX, spr[l].drawOffsetY, 1, 15);
                                        } else if (level == 3 && stat[1] + mode > GameConstants.ENEMY_STATS[15][1]) {
                                            level = 2;
                                            activateEffect(0, spr[l].drawOffsetX, spr[l].drawOffsetY, 1, 15);
                                        } else if (level == 4 && stat[1] + mode > GameConstants.ENEMY_STATS[15][2]) {
                                            level = 3;
                                            activateEffect(0, spr[l].drawOffsetX, spr[l].drawOffsetY, 1, 15);
                                        } else if (level == 5 && stat[1] + mode > GameConstants.ENEMY_STATS[15][3]) {
                                            level = 4;
                                            activateEffect(0, spr[l].drawOffsetX, spr[l].drawOffsetY, 1, 15);
                                        }
                                        // The hit square is rebuilt after every hit, using side 35
                                        // + level * 10 instead of the 30 set at load. At level 4
                                        // the side is 75, giving {67, 79, 75, 75}.
                                        time = new int[][]{{104 - (35 + level * 10) / 2, 116 - (35 + level * 10) / 2, 35 + level * 10, 35 + level * 10}};
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }

        }
        // Hits in different rows and sprites accumulate into one flag.
        return check;
    }

  /*
  * Runs the frame logic for several play modes over one shared pool of Charac sprites and a
  * Particle pool, and a coin-catching board whose whole state lives in the int array stats. Slot
  * rmode values mark the state of each sprite: 0 is free, 1 is retiring (paired with setKind(1)),
  * and above 1 is live and can collide. The board is driven by resetBoard2 or updateFrame2 each
  * frame, paintBoard2 for drawing, and handleKeyAction and handleKeyRelease for input. In stats,
  * [0] and [1] are the column and row pitch, [2] the column count, [3] the selected column, [4] the
  * indicator top, [5..11] the seven-slot queue, [13] the score and [18] the remaining time.
  */

    protected int screen;

    protected int phase;


    public int hudOffset = 0;

    public int playerX = 0;


    public Image barIcon;

    public Image playerImage;

    public Image bgImage;

    public Image barFrame;

    public Image sysIcons;

    public Image iconImage;


    public int playerWeapon = 0;


    /**
     * World state - sprites on the level.
     */
    public byte particleArrayPosition = 0;

    /**
     * Selects which branch of handleCollisions applies; modes without a case ignore hits.
     */
    public static int gameMode = 0;

    /**
     * Zero means a finished board records its score through insertScore; a nonzero value starts a
     * board at level 3 and is added to the score when thresholds are compared.
     */
    public static int bonusScore = 0;

    /**
     * On the board, slots 0..23 hold falling coins, and the queue is drawn through enemySprites[20
     * + coin type], so coin type 4 uses slot 24.
     */
    public Charac[] enemySprites;

    public Particle[] particles;

    /**
     * Upper bound for the particle update and draw loops, independent of particles.length.
     */
    byte particleCount = 0;

    /**
     * Upper bound for the sprite loops in handleCollisions, updateSprites and moveSprites.
     */
    byte enemyCount = 0;

    public Image[] imgCoins;

    public String[] bdata;

    public int[] stats;

    public int[][] fields;

    /** Top edge of the board. */
    public static final byte BOARD_TOP = 30;


    boolean observed = false;

    /**
     * Board score copied here when a board ends by a full queue or by time.
     */
    int lastScore = 0;

    int tier2 = 0;

    int ngp = 1;

    String statusText = "";


    /**
     * Handles a collision between chars and misiles on the level.
     */
    public void handleCollisions(int cIndex) {

        // Tests sprite cIndex against every other live sprite; cIndex itself need not be live.
        for (int i = 0; i < enemyCount; i++) {
            if (i != cIndex && enemySprites[i].rmode > 1) {

                // skip pairs that are far apart before
                // computing a collision
                if (((Math.abs(enemySprites[i].rx - enemySprites[cIndex].rx) < 64)) &&
                        ((Math.abs(enemySprites[i].ry - enemySprites[cIndex].ry) < 64))) {

                    // Any positive result from collides counts as a hit, on bounds taken with
                    // argument 50 from both sprites.
                    int dr = GfxUtil.collides(enemySprites[i].getBounds(50),
                            enemySprites[cIndex].getBounds(50));
                    if (dr > 0) {
                        // After a hit, the mode decides the effect, and slot 0 is treated as the
                        // player in every branch.
                        switch (gameMode) {
                            case 2:
                                // In mode 2, rs above 0 marks a harmful sprite: it hurts the
                                // player only while stats[4] is below 1, and otherwise it just
                                // splashes.
                                if (enemySprites[i].rs > 0) {
                                    if (stats[4] < 1) {
                                        hurtPlayer();
                                    } else {
                                        splashInit((short) (enemySprites[i].ctype + 2), 2, enemySprites[i].rx, enemySprites[i].ry - 8);
                                    }
                                } else {
                                    splashInit((short) (3), 2, enemySprites[i].rx, enemySprites[i].ry);
                                    if (enemySprites[i].ctype == 57) {
                                        // Pickups switch slot 0 from kind 2 to kind 8, only when
                                        // it is currently kind 2.
                                        if (enemySprites[0].kind == 2) {
                                            enemySprites[0].setKind(8);
                                        }
                                        stats[3] = 1000;
                                        splashInit((short) (60), 2, enemySprites[i].rx, enemySprites[i].ry - 10);
                                    } else if (enemySprites[i].ctype == 58) {
                                        if (enemySprites[0].kind == 2) {
                                            enemySprites[0].setKind(8);
                                        }
                                        stats[4] = 130;
                                    } else if (enemySprites[i].ctype == 59) {
                                        if (enemySprites[0].kind == 2) {
                                            enemySprites[0].setKind(8);
                                        }
                                        // Pickup 59 is worth more on lower levels, e.g. level 5
                                        // gives 100 and level 1 gives 500.
                                        stats[2] += (6 - level) * 100;
                                        showScore((6 - level) * 100, enemySprites[0].rx, enemySprites[0].ry - 40, 2, 9);
                                    } else {
                                        collectItem();
                                    }
                                }
                                // Harmful or not, the hit sprite is retired, so it cannot hit
                                // again next frame.
                                enemySprites[i].rmode = 1;
                                enemySprites[i].setKind(1);
                                break;
                            case 5:
                                // In mode 5, rs above 2 advances the level only when stats[4] and
                                // stats[5] are both below 1, and that sprite stays live.
                                if (enemySprites[i].rs > 2) {
                                    if (stats[4] < 1 && stats[5] < 1) {
                                        advanceLevel();
                                    }
                                    break;
                                }
                                splashInit((short) (3), 2, enemySprites[i].rx + 10, enemySprites[i].ry);
                                if (enemySprites[i].rs == 1) {
                                    stats[3] = 1000;
                                    splashInit((short) (60), 2, enemySprites[i].rx, enemySprites[i].ry - 8);
                                } else if (enemySprites[i].rs == 2) {
                                    stats[5] = 100;
                                }
                                collectBonus();
                                enemySprites[i].rmode = 1;
                                enemySprites[i].setKind(1);
                                break;
                            case 7:
                                // In mode 7, a harmful hit costs 350 from stats[12] and sets
                                // stats[4] to 20, and it does nothing while stats[10] or stats[4]
                                // is positive.
                                if (enemySprites[i].rs > 0) {
                                    // hit while not protected
                                    if (stats[10] < 1 && stats[4] < 1) {
                                        stats[12] -= 350;
                                        stats[4] = 20;
                                        enemySprites[0].setKind(12);
                                    }
                                    break;
                                }
                                // A harmless sprite in mode 7 is picked up: stats[10] becomes 100
                                // and stats[11] drops by one.
                                enemySprites[i].rmode = 1;
                                enemySprites[i].setKind(1);
                                splashInit((short) (3), 2, enemySprites[i].rx + 10, enemySprites[i].ry);
                                stats[10] = 100;
                                stats[11]--;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns the index of a char colliding with the given one, optionally
     * only one whose type is in the given list; -1 if there is none.
     */
    public int findCollision(int cIndex, Charac[] chars, int[] types) {
        // Scans chars.length rather than enemyCount, so every slot of chars must be non-null.
        for (int i = 0; i < chars.length; i++) {
            if (i != cIndex && (chars[i].rmode > 1)) {

                // skip pairs that are far apart before
                // computing a collision
                if (((Math.abs(chars[i].rx - chars[cIndex].rx) < 80)) &&
                        ((Math.abs(chars[i].ry - chars[cIndex].ry) < 80))) {

                    int dr = GfxUtil.collides(chars[i].getBounds(50), chars[cIndex].getBounds(50));
                    if (dr > 0) {
                        // A null types list accepts any type, while an empty list accepts none;
                        // the lowest matching index wins.
                        if (types == null) {
                            return i;
                        }
                        for (int j = 0; j < types.length; j++) {
                            if (chars[i].ctype == types[j]) {
                                return i;
                            }
                        }
                    }
                }
            }
        }

        return -1;
    }


    /**
     * Returns 1 to 4 for the first of the four ENEMY_STATS thresholds in row type - 1 that hp
     * meets or exceeds, else 5; type must be at least 1, e.g. hp meeting only column 2 gives 3.
     */
    public int getTierIndex(int type, int hp) {
        int i = 0;
        for (i = 0; i < 4; i++) {
            if (GameConstants.ENEMY_STATS[type - 1][i] <= hp) return i + 1;
        }
        return 5;
    }


    public void updateSprites() {
        // Retiring sprites (rmode 1) are still updated here, unlike in the collision and movement
        // loops, which need rmode above 1.
        for (int i = 0; i < enemyCount; i++) {
            if (enemySprites[i].rmode > 0) {
                enemySprites[i].update();
            }
        }
        for (int i = 0; i < particleCount; i++) {
            if (particles[i].active != 0) {
                particles[i].update();
            }
        }
    }


    /**
     * Moves the active chars by their movement type and returns how many
     * of them were taken off.
     */
    public int moveSprites(boolean expire) {
        int removed = 0;
        for (int i = 0; i < enemyCount; i++) {
            if (enemySprites[i].rmode > 1) {
                // Types 1 to 5 head for their target, and when moveToward returns false with
                // expire set they are retired through setKind(1) and counted.
                switch (enemySprites[i].moveType) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if (!moveToward(enemySprites[i], enemySprites[i].targetX, enemySprites[i].targetY, enemySprites[i].speed) && expire) {
                            enemySprites[i].rmode = 1;
                            enemySprites[i].setKind(1);
                            removed++;
                        }
                        break;
                    // Types 6 to 9 move straight up, right, down or left, and with expire set they
                    // are freed outright (rmode 0, no setKind) once past their edge.
                    case 6:
                        enemySprites[i].ry -= enemySprites[i].speed;
                        if (expire && enemySprites[i].ry < -30) {
                            enemySprites[i].rmode = 0;
                            removed++;
                        }
                        break;
                    case 7:
                        enemySprites[i].rx += enemySprites[i].speed;
                        if (expire && enemySprites[i].rx > 238) {
                            enemySprites[i].rmode = 0;
                            removed++;
                        }
                        break;
                    case 8:
                        enemySprites[i].ry += enemySprites[i].speed;
                        if (expire && enemySprites[i].ry > 238) {
                            enemySprites[i].rmode = 0;
                            removed++;
                        }
                        break;
                    case 9:
                        enemySprites[i].rx -= enemySprites[i].speed;
                        if (expire && enemySprites[i].rx < -50) {
                            enemySprites[i].rmode = 0;
                            removed++;
                        }
                        break;
                    case 10:
                        // falling: low types land, the others drop off the bottom
                        enemySprites[i].ry += enemySprites[i].speed;
                        // Types below 50 stop at y 196, become free and leave a splash of type
                        // ctype + 2; other types retire past 208 and are placed at 198.
                        if (enemySprites[i].ctype < 50) {
                            if (expire && enemySprites[i].ry > 196) {
                                enemySprites[i].ry = 196;
                                enemySprites[i].rmode = 0;
                                splashInit((short) (enemySprites[i].ctype + 2), 2, enemySprites[i].rx, enemySprites[i].ry);
                                removed++;
                            }
                            break;
                        }
                        if (expire && enemySprites[i].ry > 208) {
                            enemySprites[i].rmode = 1;
                            enemySprites[i].setKind(1);
                            enemySprites[i].ry = 198;
                            removed++;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return removed;
    }


    /**
     * Renders a horizontally stretched panel from its left, middle and right parts.
     */
    private void drawPanel(Graphics g, Image img, int ax, int ay, int dwdt) {
        // Draws the left 48 pixels of the 23-pixel-high image, then fills dwdt - 96 pixels with
        // 32-pixel slices of image columns 16 to 48, then the right cap from image columns 16 to
        // 64. E.g. dwdt 208 leaves 112, drawn as slices of 32, 32, 32 and 16, with the cap at 160
        // to 208.
        g.setClip(ax, ay, 48, 23);
        g.drawImage(img, ax, ay, 0);
        int rest = dwdt - 96;
        int i = 0;
        while (rest > 0) {
            if (rest > 32) {
                g.setClip(ax + 48 + i * 32, ay, 32, 23);
                g.drawImage(img, ax + 48 + i * 32 - 16, ay, 0);
                rest -= 32;
            } else {
                g.setClip(ax + 48 + i * 32, ay, rest, 23);
                g.drawImage(img, ax + 48 + i * 32 - 16, ay, 0);
                rest = 0;
            }
            i++;
        }
        // If dwdt is under 96, no middle is drawn and the two caps overlap.
        g.setClip(ax + dwdt - 48, ay, 48, 23);
        g.drawImage(img, ax + dwdt - 48 - 16, ay, 0);
    }


    /**
     * Shows a window of bgImage centred on x with its top 19 pixels above y: 38 wide from image
     * column 0, or when right is set 30 wide from image column 38. E.g. x 100 with right set clips
     * 85 to 115 and draws the image at 47.
     */
    private void drawCursor(Graphics g, int x, int y, boolean right) {
        int xs, xc, ys, ych, wdt;
        xs = 0;
        ys = y - 19;
        ych = 0;
        xc = 0;
        if (right) {
            wdt = 30;
            xc = 38;
            xs = x - ((wdt) / 2);
        } else {
            xs = x - 19;
            wdt = 38;
        }
        g.setClip(xs, ys, wdt, 38);
        g.drawImage(bgImage, xs - xc, ys, 0);
    }


    private void drawGauge(Graphics g, int xp, int yp, int wdt, int idx, int sx, boolean right) {
        // draw the backing
        drawPanel(g, playerImage, xp, yp, wdt);
        // The frame is drawn 5 and 4 pixels inside the backing and 60 pixels narrower.
        drawPanel(g, barFrame, xp + 5, yp + 4, wdt - 60);
        // drawPanel leaves a small clip behind, so the full 208 by 208 area is restored before
        // filling.
        g.setClip(0, 0, 208, 208);

        // inner colour
        g.setColor(0xffe5);
        // idx is a percentage: with wdt 208 and idx 50, the fill is (142 * 50) / 100 = 71 pixels;
        // the next two narrower rects shade the same length.
        g.fillRect(xp + 8, yp + 8, ((wdt - 66) * idx) / 100, 7);
        g.setColor(0xc7ff);
        g.fillRect(xp + 8, yp + 9, ((wdt - 66) * idx) / 100, 3);
        g.setColor(0x9ad4);
        g.fillRect(xp + 8, yp + 10, ((wdt - 66) * idx) / 100, 1);

        drawTiledImage(g, barIcon, xp + wdt - 8, yp + 5, sx, 10, 12, false);
        // The cursor travels over wdt - 74 rather than wdt - 66, e.g. idx 50 at wdt 208 puts it at
        // x 8 + 67 = 75.
        drawCursor(g, xp + 8 + (((wdt - 74) * idx) / 100), yp + 11, right);
    }


    /**
     * Restarts the looping music if sound is on and it is not playing yet.
     */
    void checkGameOver() {
        // Acts only with sound on and the flag clear, and it sets the flag, so repeated calls do
        // nothing until musicPlaying is cleared.
        if (game.soundLevel > 0) {
            if (!game.musicPlaying) {
                game.restartMusic();
                game.musicPlaying = true;
                Game.sound.play(1);
                Game.sound.setLoops(-1);
            }
        }
    }


    /**
     * Frees the coin slots 0..23, starts music, and fills the starting board; stats[0] to stats[2]
     * must already hold the pitch and column count, because the positions use them.
     */
    private void resetBoard2() {
        for (int i = 0; i < 24; i++)
            enemySprites[i].rmode = 0;
        checkGameOver();

        // A normal board starts at level 5; with bonusScore set, it starts at level 3 with
        // bonusScore set to 1000.
        if (bonusScore == 0) {
            level = 5;
        } else {
            level = 3;
            bonusScore = 1000;
        }

        // Places six coins on the grid at column i % stats[2] and row i / stats[2], e.g. with 4
        // columns coin 5 sits at x stats[0] + 43 and y stats[1] + 30; the type is 4 plus
        // randomBelow(7 - level), so lower levels allow more types.
        for (int i = 0; i < 6; i++)
            init(i, (short) (4 + GfxUtil.randomBelow(7 - level)), 2, 2, ((i % stats[2]) * stats[0]) + 43,
                    ((i / stats[2]) * stats[1]) + 30, 0, 0, 0, 0, 0);
        // Sets up the queue template sprites of types 4 to 9 in the last six slots; they stay at
        // rmode 0 and are only drawn by the queue loop in paintBoard2.
        for (int i = 0; i < 6; i++)
            init(enemySprites.length - 6 + i, (short) (4 + i), 0, 2, 0, 0, 0, 0, 0, 0, 0);
        // Clears stats[5] to stats[17], which covers the queue, raise speed, score and progress.
        for (int i = 0; i < 13; i++)
            stats[5 + i] = 0;
        // Full time is 1000, the special-coin cooldown is 50 frames, and 138 is the indicator's
        // resting position.
        stats[18] = 1000;
        stats[19] = 50;
        stats[4] = 138;
    }


    /**
     * Shifts stats[5..4+queue] down one slot and puts idx at the front, e.g. queue 2 gives
     * stats[7] = stats[6], stats[6] = stats[5], stats[5] = idx. The caller passes the first empty
     * slot, so only that empty slot is overwritten.
     */
    private void pushQueue(int idx, int queue) {
        for (int i = queue; i > 0; i--)
            stats[5 + i] = stats[4 + i];
        stats[5] = idx;
    }


    /**
     * Clears runs of three or more equal coins from the queue, scores them and
     * compacts the queue; returns true if the queue is still full.
     */
    private boolean resolveMatches() {
        // Scans the queue stats[5..11] for runs of equal values, and a run is only closed when the
        // value changes.
        int line = 1;
        int lastType = -1;
        for (int i = 0; i < 7; i++) {
            if (stats[5 + i] == lastType) {
                line++;
            } else {
                // A closed run of three or more nonzero coins is cleared, and each coin in it adds
                // 120 to the time, capped at 1000, e.g. a run of three adds 360.
                if ((line > 2) && (lastType > 0)) {
                    stats[18] += 120 * line;
                    if (stats[18] > 1000) stats[18] = 1000;

                    // j runs from line down to 1, covering slots i - line to i - 1. The first
                    // three coins score (6 - level) * 5 each, and each further one scores (j - 3)
                    // * 2 * (6 - level) * 5, so at level 5 a run of four scores 5, 5, 5 and 10.
                    for (int j = line; j > 0; j--) {
                        if (j > 3) {
                            stats[13] += (j - 3) * 2 * (6 - level) * 5;
                            showScore((j - 3) * 2 * (6 - level) * 5, stats[3] * stats[0] + 43 + 10 + GfxUtil.randomBelow(10), stats[4] + 20 + (i - j) * stats[1] + GfxUtil.randomBelow(10), 2, 7 + GfxUtil.randomBelow(4));
                        } else {
                            stats[13] += (6 - level) * 5;
                            showScore((6 - level) * 5, stats[3] * stats[0] + 43 + 10 + GfxUtil.randomBelow(10), stats[4] + 20 + (i - j) * stats[1] + GfxUtil.randomBelow(10), 2, 7 + GfxUtil.randomBelow(4));
                        }
                        // Level and stats[17] are recomputed from score plus bonusScore against
                        // the four thresholds in ENEMY_STATS[0]; stats[17] is the percentage
                        // through the current band, e.g. halfway between [0][1] and [0][0] gives
                        // level 2 and 50.
                        if ((stats[13] + bonusScore) > GameConstants.ENEMY_STATS[0][0]) {
                            level = 1;
                            stats[17] = 0;
                        } else if ((stats[13] + bonusScore) > GameConstants.ENEMY_STATS[0][1]) {
                            level = 2;
                            stats[17] = ((stats[13] + bonusScore - GameConstants.ENEMY_STATS[0][1]) * 100) / (GameConstants.ENEMY_STATS[0][0] - GameConstants.ENEMY_STATS[0][1]);
                        } else if ((stats[13] + bonusScore) > GameConstants.ENEMY_STATS[0][2]) {
                            level = 3;
                            stats[17] = ((stats[13] + bonusScore - GameConstants.ENEMY_STATS[0][2]) * 100) / (GameConstants.ENEMY_STATS[0][1] - GameConstants.ENEMY_STATS[0][2]);
                        } else if ((stats[13] + bonusScore) > GameConstants.ENEMY_STATS[0][3]) {
                            level = 4;
                            stats[17] = ((stats[13] + bonusScore - GameConstants.ENEMY_STATS[0][3]) * 100) / (GameConstants.ENEMY_STATS[0][2] - GameConstants.ENEMY_STATS[0][3]);
                        } else {
                            stats[17] = ((stats[13] + bonusScore) * 100) / GameConstants.ENEMY_STATS[0][3];
                        }
                        stats[5 + i - j] = 0;
                        splashInit((short) (3), 2,
                                stats[3] * stats[0] + 43,
                                stats[4] + 20 + (i - j) * stats[1]);
                    }
                    // Tracking restarts at the coin that broke the run.
                    line = 1;
                    lastType = stats[5 + i];
                    stats[15] = 0;
                } else {
                    line = 1;
                    lastType = stats[5 + i];
                }
            }
        }
        // clear a run that reaches the end of the queue
        if ((line > 2) && (lastType > 0)) {
            for (int j = 0; j < (line); j++) {
                if (j > 2) {
                    stats[13] += (j - 2) * 2 * (6 - level) * 5;
                    showScore((j - 2) * 2 * (6 - level) * 5, stats[3] * stats[0] + 43 + 10 + GfxUtil.randomBelow(10), stats[4] + 20 + (6 - j) * stats[1] + GfxUtil.randomBelow(10), 2, 7 + GfxUtil.randomBelow(4));
                } else {
                    stats[13] += (6 - level) * 5;
                    showScore((6 - level) * 5, stats[3] * stats[0] + 43 + 10 + GfxUtil.randomBelow(10), stats[4] + 20 + (6 - j) * stats[1] + GfxUtil.randomBelow(10), 2, 7 + GfxUtil.randomBelow(4));
                }
                splashInit((short) (3), 2,
                        stats[3] * stats[0] + 43,
                        stats[4] + 20 + (6 - j) * stats[1]);
                stats[11 - j] = 0;

            }
            stats[15] = 0;
        }
        // collapse behaviour
        int[] queue = new int[]{0, 0, 0, 0, 0, 0, 0};
        int counter = 0;
        for (int i = 0; i < 7; i++) {
            if (stats[5 + i] > 0) {
                queue[counter] = stats[5 + i];
                counter++;
            }
        }
        for (int i = 0; i < 7; i++) {
            stats[5 + i] = queue[i];
        }

        // True means all seven slots are still filled after matching.
        if (stats[11] > 0) return true;
        return false;
    }


    private void updateFrame2() {
        // A new row spawns only if no live coin is still above the top (y under 30) or has reached
        // y 3 * stats[1] + 28, e.g. 88 with a pitch of 20.
        boolean create = true;
        for (int i = 0; i < 24; i++)
            if (enemySprites[i].rmode != 0 && (enemySprites[i].ry >= 3 * stats[1] + 30 - 2 || enemySprites[i].ry < 30)) { // deduct gap
                create = false;
                break;
            }
        if (create) {
            // Fills up to stats[2] free slots with one coin per column, from column stats[2] - 1
            // down to 0, each one row above the top at y 30 - stats[1].
            int cEnt = stats[2];
            for (int k = 0; k < 24 && cEnt >= 1; k++) {
                if (enemySprites[k].rmode == 0) {
                    cEnt--;

                    int secchance = GfxUtil.randomBelow(100);
                    // Once the cooldown is over, a roll of 4 or less makes a type 57 or 61 coin;
                    // the cooldown is reset to 50, so a row holds at most one such coin.
                    if ((stats[19] <= 0) && (secchance <= 4)) {
                        stats[19] = 50;
                        int vstate;
                        if (GfxUtil.randomBelow(2) == 0) {
                            vstate = 6 + 51;
                        } else {
                            vstate = 6 + 55;
                        }
                        init(k, (short) (vstate), 2, 2, cEnt % stats[2] * stats[0] + 43,
                                30 - stats[1],
                                0, 0, 0, 0, 0);
                    } else {
                        init(k, (short) (4 + GfxUtil.randomBelow(7 - level)), 2, 2, cEnt % stats[2] * stats[0] + 43,
                                30 - stats[1],
                                0, 0, 0, 0, 0);
                    }
                }
            }
        }
        // The cooldown counts down once per frame, whether or not a row spawned.
        if (stats[19] > 0) stats[19]--;
        // scroll new rows onto the board
        boolean tickTime = false;
        // While any coin is above the top, every live coin moves down 5 together, e.g. a row at y
        // 10 takes 4 frames to reach 30.
        for (int i = 0; i < 24; i++)
            if (enemySprites[i].rmode != 0 && enemySprites[i].ry < 30) {
                tickTime = true;
                break;
            }
        if (tickTime) {
            for (int i = 0; i < 24; i++) {
                if (enemySprites[i].rmode != 0) enemySprites[i].ry += 5;
            }
        }

        // raise the indicator while the key is held, else drop it back
        if (stats[12] > 0) {
            if ((stats[4] - stats[12]) > 30) {
                stats[4] -= stats[12];
            } else {
                stats[4] = 30;
            }
        } else if ((stats[4] + 20) < 138) {
            stats[4] += 20;
        } else {
            stats[4] = 138;
        }

        // collect coins hit by the indicator
        for (int i = 0; i < 24; i++) {
            // Only coins whose column, (rx - 43) / stats[0], equals the selected one are tested.
            if ((enemySprites[i].rmode != 0) && (((enemySprites[i].rx - 43) / stats[0]) == stats[3])) {
                // column checking
                int[] chr = new int[]{(stats[3] * stats[0]) + 43 - 2, stats[4], 4, 208 - stats[4]};
                if (GfxUtil.collides(enemySprites[i].getBounds(50), chr) == 1) {
                    enemySprites[i].rmode = 0;

                    // Type 57 refills the time, types 58 and 61 empty the whole queue with a
                    // splash per slot, and type 59 adds (6 - level) * 150, e.g. 150 at level 5.
                    if (enemySprites[i].ctype == 6 + 51) {
                        stats[18] = 1000;
                        splashInit((short) (60), 2, enemySprites[i].rx, enemySprites[i].ry);
                        splashInit((short) (3), 2, enemySprites[i].rx, enemySprites[i].ry);
                    } else if (enemySprites[i].ctype == 6 + 52 || enemySprites[i].ctype == 6 + 55) {
                        splashInit((short) (3), 2, enemySprites[i].rx, enemySprites[i].ry);
                        for (int j = 0; j < 7; j++) {
                            if (stats[5 + j] > 0) {
                                splashInit((short) (3), 2,
                                        stats[3] * stats[0] + 43,
                                        stats[4] + 20 + j * stats[1]);
                                stats[5 + j] = 0;
                            }
                        }
                    } else if (enemySprites[i].ctype == 6 + 53) {
                        splashInit((short) (3), 2, enemySprites[i].rx, enemySprites[i].ry);
                        stats[13] += (6 - level) * 150;
                        showScore((6 - level) * 150, enemySprites[i].rx, enemySprites[i].ry, 2, 9);
                    } else {

                        // stick it in the bucket and perform matching
                        for (int k = 0; k < 7; k++) {
                            if (stats[5 + k] == 0) {
                                pushQueue(enemySprites[i].ctype, k);
                                stats[14] = enemySprites[i].ctype - 4;
                                stats[15] = 3;
                                break;
                            }
                        }

                        // if the queue is full, game over!
                        boolean queueFull = false;
                        // check if any matches need to be paged off
                        if (stats[11] == 0) {

                        } else {
                            queueFull = resolveMatches();
                            if (queueFull) {
                                lastScore = stats[13];
                                if (bonusScore == 0) game.insertScore(0, stats[13]);
                                screen = 42;
                            }
                            resolveMatches();
                        }
                    }
                }
            }
        }
        // update coin states
        if (stats[15] > 0) stats[15]--;

        // animate random coins
        if ((Game.frameCounter % 20) == 0) {
            for (int y = GfxUtil.randomBelow(3) + 1; y > 0; y--) {
                byte rChar = (byte) GfxUtil.randomBelow(24);
                if (enemySprites[rChar].rmode != 0)
                    enemySprites[rChar].setKind(3);
            }
        }

        // step the shown progress towards the level progress
        if (stats[16] != stats[17]) {
            stats[16]++;
            if (stats[16] > 100) {
                stats[16] = 0;
                showScore(0, 104, 104, 1, 20);
            }
        }

        // animate the sprites and particles
        updateSprites();

        // check on player time
        if (stats[18] < 0) {
            // time ran out
            lastScore = stats[13];
            if (bonusScore == 0) game.insertScore(0, stats[13]);
            screen = 42;
        } else stats[18] -= 4;
    }


    private void paintBoard2(Graphics g) {
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the background's bottom edge sits at y
        // 208.
        g.drawImage(imgCoins[0], 0, 208, 36);
        ClipHelper.resetClip(0, 0, 208, 208);
        for (int i = 0; i < 24; i++) {
            if (enemySprites[i].rmode != 0) enemySprites[i].draw(g, 0, 0);
        }
        g.setClip(0, 0, 208, 208);
        // draw indicator position
        g.setColor(0x885000);
        // The indicator is a dark rounded bar from stats[4] down past the screen edge, with a
        // lighter 2-pixel core drawn inside it.
        g.fillRoundRect(stats[3] * stats[0] + 43 - 2, stats[4], 4,
                (208 - stats[4]) + 20, 10, 10);
        g.setColor(0xf8c818);
        g.fillRect(stats[3] * stats[0] + 43 - 2 + 1, stats[4] + 1, 2,
                (208 - stats[4]));

        // draw player queue
        for (int i = 0; i < 6; i++) {
            if (stats[5 + i] > 0) {
                ClipHelper.resetClip(0, 0, 208, 208);
                // The template sprite for each queued type is moved under the indicator at row i
                // and drawn at once, so one template can serve several slots of the same type.
                enemySprites[20 + stats[5 + i]].rx = stats[3] * stats[0] + 43;
                enemySprites[20 + stats[5 + i]].ry = stats[4] + 20 + i * stats[1];
                enemySprites[20 + stats[5 + i]].draw(g, 0, 0);
            }
        }

        // draw particles
        for (int i = 0; i < particleCount; i++) {
            if (particles[i].active != 0) particles[i].draw(g, 0, 0);
        }

        // Alternating the flag each frame switches the gauge cursor between its two image windows;
        // the gauge shows the time as a percentage (stats[18] / 10).
        if (Game.frameCounter % 2 == 0) {
            drawGauge(g, 0, 0, 208, stats[18] / 10, stats[13], true);
        } else {
            drawGauge(g, 0, 0, 208, stats[18] / 10, stats[13], false);
        }
        // draw the player on top
        g.setClip(stats[3] * stats[0] + 43 - 2, 168, 25, 40);
        g.drawImage(imgCoins[1], stats[3] * stats[0] + 43 - 2, 168, 0);

        if ((Game.state == -5) && (screen == 47)) {
            GfxUtil.drawSideIcon(g, game.badgeIcon, 3);
        }
    }


    /**
     * Each action accepts both the small codes 2, 4, 5 and 6 and the Canvas number keys.
     */
    private void handleKeyAction(int k) {
        switch (k) {
            case 2:
            case 5:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM5:
                stats[12] = 10;
                break;
            case 4:
            case Canvas.KEY_NUM4:
                // The column changes only while the indicator rests at 138, and it stays within 0
                // to stats[2] - 1.
                if (stats[3] > 0) {
                    if (stats[4] == 138) {
                        stats[3]--;
                    }
                }
                break;
            case 6:
            case Canvas.KEY_NUM6:
                if (stats[3] < stats[2] - 1) {
                    if (stats[4] == 138) {
                        stats[3]++;
                    }
                }
                break;
            // Code 10 sets menuValue to 1 and Game.state to -4.
            case 10:
                game.menuValue = 1;
                Game.state = -4;
                break;
            default:
                break;
        }
    }


    /**
     * Releasing the raise key stops the climb and runs the same double matching pass as
     * updateFrame2, ending the board if the queue stays full.
     */
    public void handleKeyRelease(int k) {
        switch (k) {
            case 2:
            case 5:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM5: {
                stats[12] = 0;
                // check if any matches need to be paged off
                boolean queueFull = resolveMatches();
                if (queueFull) {
                    lastScore = stats[13];
                    if (bonusScore == 0) game.insertScore(0, stats[13]);
                    screen = 42;
                }
                resolveMatches();
            }
            break;
            default:
                break;
        }
    }


    private void initLevel2() {
        // Frees every slot, not only the first 24, then sets stats[0] to stats[4] and the level;
        // with bonusScore set, this path uses 600 instead of 1000.
        for (int i = 0; i < enemySprites.length; i++)
            enemySprites[i].rmode = 0;
        checkGameOver();

        stats[0] = 0;
        stats[1] = 0;
        stats[2] = 0;
        stats[3] = 1000;
        stats[4] = 0;

        if (bonusScore == 0) {
            level = 5;
        } else {
            level = 3;
            bonusScore = 600;
        }

        // Slot 0 is created at x 104, y 208 with kind 2, the kind that pickups in handleCollisions
        // switch to 8.
        init(0, (short) (0), 2, 2, 104, 208, 0, 8, 0, 0, 0);
        enemySprites[0].setKind(2);
    }

  /*
  * Runs the per-tick update, drawing and key handling for two timed mini-games, plus setup and
  * helpers for a third that builds rows of tiles and lands a sprite on them. All of them share the
  * sprites and effects pools, the level and the stats array, and the stats slots mean different
  * things in each game. Each tick the update method spawns sprites with a few placement retries,
  * moves them, and applies scoring. The paint method draws from the same state, and the key
  * handlers change stats and the player's kind. A game ends when its draining gauge reaches zero:
  * phase becomes 42, and the score is recorded only when mode is 0.
  */

	public Image panelImage;

	public Image bubbleImage;


	/**
	 * Static, so the value outlives any one engine; resetLevel turns any nonzero mode into 200,
	 * and updateScore adds it to the score before comparing with thresholds.
	 */
	public byte  active = 0;

	public Sprite[] sprites;

	public Effect[] effects;

	byte effectCount = 0;

	byte spriteCount = 0;

	public String[] labels;

	public int[][]  cells;

	/**
	 * Two pools of kinds; updateGame picks spawn kinds at random from row 0 on one timer and from
	 * row 1 on another.
	 */
	public int[][]  hitIds;

	int elapsed = 0;

	int bonus2 = 0;

	public int baseX = 0;


	byte animFrame = 0;

	byte dir = 0;


	String text = "";


	private void updateScore() {
		if (sprites[0].kind == 2) sprites[0].setKind(8);
		// Reward grows as level drops: level 5 gives 10 + 1*10 = 20, level 2 gives 50.
		stats[2] += 10 + (6 - level) * 10;
		activateSprite(10 + (6 - level) * 10, sprites[0].drawOffsetX , sprites[0].drawOffsetY - 40,2,9);
		// Lower the level once the score passes the threshold for the current one
		boolean upgrade = false;
		switch (level) {
		case 5:
			// Each case compares against a lower column of thresholds[1], so level 5 uses [1][3]
			// and level 2 uses [1][0]; there is no case 1, so 1 is the floor.
			if (stats[2] + mode > ScoreTable.thresholds[1][3]) {
				level--;
				upgrade = true;
			}
			break;
		case 4:
			if (stats[2] + mode > ScoreTable.thresholds[1][2]) {
				level--;
				upgrade = true;
			}
			break;
		case 3:
			if (stats[2] + mode > ScoreTable.thresholds[1][1]) {
				level--;
				upgrade = true;
			}
			break;
		case 2:
			if (stats[2] + mode > ScoreTable.thresholds[1][0]) {
				level--;
				upgrade = true;
			}
			break;
		}
		if (upgrade) {
			activateSprite(0, sprites[0].drawOffsetX, sprites[0].drawOffsetY - 10,1,16);
		}
		stats[3] += 100;
		// Each scoring refill adds 100 to the gauge, capped at 1000.
		if (stats[3] > 1000) stats[3] = 1000;
	}



	private void onCrash() {
		stats[1] = 0;
		sprites[0].setKind(9);
		stats[3] -= 150;
	}


	private void updateGame() {
		// The spawn period lengthens as level drops: 11 frames at level 5, 20 at level 2.
		if (GameCanvas.frameCounter % (8 + (6 - level) * 3) == 0) {
			for (int i = 0; i < 5; i++) {
				int j = hitIds[0][GfxUtil.randomBelow(hitIds[0].length)];
				// Up to five tries per wave: a new sprite that findCollision reports overlapping
				// is switched off and another is tried; a successful placement or a failed spawn
				// (-1) ends the loop.
				int index = spawnSprite(-1, (short)j ,2,2,GfxUtil.randomBelow(176) - 30 * stats[0] + 16,
						-GfxUtil.randomBelow(100) - 20 , 10, 4,0,0,0);
				if (index > -1) {
					if (findCollision(index , sprites, null) > -1) sprites[index].state = 0;
					else break;
				} else break;
			}
		}

		// The opposite rate for the second pool: 20 frames at level 5, 8 at level 2.
		if (GameCanvas.frameCounter % (level * 4) == 0) {
			for (int i = 0; i < 5; i++) {
				int j = hitIds[1][GfxUtil.randomBelow(hitIds[1].length)];
				int index = spawnSprite(-1, (short)j ,2,2,GfxUtil.randomBelow(176) - 30 * stats[0] + 16,
						-GfxUtil.randomBelow(100) - 20 , 10, 4,0,0,10);
				if (index > -1) {
					if (findCollision(index , sprites, null) > -1) sprites[index].state = 0;
					else break;
				} else break;
			}
		}
		if (GameCanvas.frameCounter % 45 == 0 && GfxUtil.randomBelow(100) < 25) {
			for (int i = 0; i < 5; i++) {
				int index,j=0;
				// A 25% roll every 45 frames spawns kind 58 65% of the time, else 57.
				if (GfxUtil.randomBelow(100)<65) j = 58;
				else j = 57;
				index = spawnSprite(-1, j ,2,2,GfxUtil.randomBelow(176) - 30 * stats[0] + 16,
						-GfxUtil.randomBelow(100) - 20 , 10, 4,0,0,0);
				if (index > -1) {
					if (findCollision(index , sprites, null) > -1) sprites[index].state = 0;
					else break;
				} else break;
			}
		}

		updateSprites();
		movePieces(true);

		// Falling sprites speed up until they reach the level's limit
		for (int i = 1; i < spriteCount ; i++) {
			if (sprites[i].state > 1) {
				// The limit is 6 at level 5 and 15 at level 2; only sprites already below y 0
				// speed up.
				if (sprites[i].drawOffsetY > 0 && sprites[i].layer < 6 +(5 - level) * 3) sprites[i].layer++;
			}
		}

		// Move the player sideways and keep it on screen
		if (stats[1] != 0) {
			// The player's layer value is its step size, so with stats[1] = -1 and layer 3 it
			// moves 3 pixels left, then is clamped to x 10..198.
			sprites[0].drawOffsetX += stats[1] * sprites[0].layer;
			if (sprites[0].drawOffsetX < 10) sprites[0].drawOffsetX = 10;
			else if (sprites[0].drawOffsetX > 198) sprites[0].drawOffsetX = 198;
		}
		handleCollisions(0);
		if (stats[4] > 0) stats[4]--;
		// The gauge drains 4 per tick, so from the 1000 cap it lasts 250 ticks without refills.
		if (stats[3] <= 0) {
			lastScore = stats[2];
			if (mode == 0) game.insertScore(1, stats[2]);
			phase = 42;
		} else stats[3] -= 4;
	}


	private void paintScene(Graphics g) {
		g.drawImage(images[0], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
		// Drawing the Main Sprites
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i].state != 0) sprites[i].draw(g, 0, 0);
		}

		// The bar appears only once stats[3] is under 400; for 250 the value passed is 250/40 = 6.
		if (stats[3] / 40 < 10) drawTiledImage(g,barIcon,sprites[0].drawOffsetX + 5, sprites[0].drawOffsetY - 50, stats[3]/40, 10,12,false);


		// Above 20 the strip frame changes every frame; from 3 to 20 it shows every other pair of
		// frames with a frame change every four; at 1 or 2 it shows fixed frames 3 and 4 (offset
		// 120 or 160).
		if (stats[4] > 20) {
			// The clip is one 40x39 frame of the horizontal strip in images[1]; shifting the image
			// left by 40 per frame selects which one shows.
			g.setClip(sprites[0].drawOffsetX - 20, sprites[0].drawOffsetY - 38, 40, 39);
			g.drawImage(images[1], sprites[0].drawOffsetX - GameCanvas.frameCounter % 3 * 40 - 20, sprites[0].drawOffsetY - 38,0);
		} else if (stats[4] > 2) {
			if ((GameCanvas.frameCounter % 4) / 2 == 0) {
				g.setClip(sprites[0].drawOffsetX - 20, sprites[0].drawOffsetY - 38, 40, 39);
				g.drawImage(images[1], sprites[0].drawOffsetX - (GameCanvas.frameCounter % 12) / 4 * 40 - 20, sprites[0].drawOffsetY - 38,0);
			}
		} else if (stats[4] > 0) {
			g.setClip(sprites[0].drawOffsetX - 20, sprites[0].drawOffsetY - 38, 40, 39);
			g.drawImage(images[1], sprites[0].drawOffsetX - (5 - stats[4]) * 40 - 20, sprites[0].drawOffsetY - 38,0);
		}

		for (int i = 0; i < effectCount; i++) {
			if (effects[i].visible != 0) {
				effects[i].draw(g, 0, 0);
			}
		}

		// The gauge value is stats[3]/10, so 0..100; only the boolean alternates between frames.
		if (GameCanvas.frameCounter % 2 == 0) drawGauge(g,0, 0, 208, stats[3]/10, stats[2] , true);
		else drawGauge(g,0, 0, 208, stats[3]/10, stats[2] , false);

		if (GameCanvas.state == -5 && phase == 48)  GfxUtil.drawSideIcon(g, game.badgeIcon,3);

	}


	private void handleMove(int keyCode) {
		switch (keyCode) {
		// Accepts both a game code and the ASCII digit ('4' is 52, '6' is 54); input is ignored
		// while the player shows kind 9, the crash pose set by onCrash.
		case 4: case 52:  // move left
			if (sprites[0].kind != 9) {
				stats[1] = -1;
				if (sprites[0].kind != 7) sprites[0].setKind(7);
			}
			break;
		case 6: case 54: // move right
			if (sprites[0].kind != 9) {
				stats[1] = 1;
				if (sprites[0].kind != 6) sprites[0].setKind(6);
			}
			break;
		case 10:
			// Leaves the game for the menu by switching the canvas state to -4.
			game.menuSelection = 1;
			GameCanvas.state = -4;
			break;

		}
	}


	void handleKeyRelease(int keyCode) {
		switch (keyCode) {
		// Releasing either direction stops movement, even if the other direction is still held.
		case 54:
		case 6:
			if (sprites[0].kind != 9) {
				stats[1] = 0;
				if (sprites[0].kind != 2) sprites[0].setKind(2);
			}
			break;
		case 52: case 4:
			if (sprites[0].kind != 9) {
				stats[1] = 0;
				if (sprites[0].kind != 2) sprites[0].setKind(2);
			}
			break;
		}
	}



	/**
	 * Prepares the game that updateBattle runs: stats[0] is the draining gauge, stats[6] and
	 * stats[8] are the y of the clear line and the change line, and stats[5] and stats[7] are
	 * their timers.
	 */
	private void resetLevel() {
		for (int i = 0; i < sprites.length; i++) sprites[i].state = 0;
		checkGameOver();
		if (mode == 0) level = 5;
		else { mode = 200; level = 3; }

		stats[0] =1000;
		stats[1] = 0;
		stats[2] = 0;
		stats[4] = 0;
		stats[5] = 0;
		stats[6] = 100;
		stats[7] = 0;
		stats[8] = 166;


		// The player is slot 0 and starts with layer 1, which starts the automatic sweep to the
		// right in updateBattle.
		spawnSprite(0 , 0 , 2 , 2 , 114 , 203 , 0 ,1 ,0,0, 60);
	}


	private void updateBattle() {

		// Spawn period: 19 frames at level 5, 13 at level 3, 7 at level 1.
		if (GameCanvas.frameCounter % (     7 + (level - 1) * 3   ) == 0) {
			for (int i = 0; i < 5; i++) {
				short j = (short)((GfxUtil.randomBelow(2) + 1));
				int index;
				// A 7% roll, allowed only while neither timer stats[5] nor stats[7] runs, passes 4
				// (60%) or 6 as the last argument instead of the usual 1..3.
				if (GfxUtil.randomBelow(100)<=7 && stats[5] <= 0 && stats[7] <= 0) {
					int a = GfxUtil.randomBelow(100);
					// New sprites start below the bottom edge, y 218..257, and at x 32..79.
					if (a<60) index = spawnSprite(-1, j,2,2,GfxUtil.randomBelow(48) + 32,
							218 + GfxUtil.randomBelow(40), 6, 7 - level / 2, 0, 30, 4);
					else index = spawnSprite(-1, j,2,2,GfxUtil.randomBelow(48) + 32,
							218 + GfxUtil.randomBelow(40), 6 , 7 - level / 2 ,0,30,6);
				} else index = spawnSprite(-1, j,2,2,GfxUtil.randomBelow(48) + 32,
						218 + GfxUtil.randomBelow(40), 6, 7 - level / 2, 0, 30, GfxUtil.randomBelow(3) + 1);
				if (index > -1) {
					if (findCollision(index , sprites, null) > -1) sprites[index].state = 0;
					else break;
				} else break;
			}
		}
		if (GameCanvas.frameCounter % 90 == 0) {
			if (GfxUtil.randomBelow(100) > 50) {
				// Extra attempts per burst are (6 - level)/2 with integer division: none at level
				// 5, one at level 3, two at level 1.
				for (int i = 0; i < (6 - level) / 2; i++) {
					for (int j = 0; j < 5; j++) {
						int index = spawnSprite(-1, 1 ,2,2,GfxUtil.randomBelow(48) + 32,218 + GfxUtil.randomBelow(40), 6,7 - level / 2,0,30,GfxUtil.randomBelow(3) + 1);
						if (index > -1) {
							if (findCollision(index , sprites, null) > -1) sprites[index].state = 0;
							else break;
						} else break;
					}
				}
			}
		}
		updateSprites();
		// A nonzero result from movePieces costs 200 gauge and breaks the combo.
		if (movePieces(true) > 0) {
			stats[1] = 0;
			stats[0] -= 200;
		}

		// While stats[5] runs, every sprite above the line at stats[6] is cleared
		if (stats[5] > 0) {
			stats[5]--;
			for (int i = 0; i < sprites.length; i++) {
				// Cleared sprites drop to state 1 and kind 1, so the state > 1 test keeps them
				// from scoring again.
				if (sprites[i].state > 1 && sprites[i].drawOffsetY < stats[6]) {
					sprites[i].state = 1;
					sprites[i].setKind(1);
					activateSpriteAt((short)3, 2, sprites[i].drawOffsetX, sprites[i].drawOffsetY);
					switch (sprites[i].lastFrameIndex) {
					case 4:
						// Clearing a 4 restarts the clear timer at 100, so clears can chain.
						stats[5] = 100;
						break;
					case 6:
						stats[7] = 200;
						break;
					case 5:
						stats[2] += 50 * (6 - level);
						activateSprite(50 * (6 - level), sprites[i].drawOffsetX , sprites[i].drawOffsetY,2,6);
						break;
					default:
						// At level 5 with combo 12 this adds 2 + 0 + 12/6 = 4.
						stats[2] += 2 + 9 * (5 - level) + stats[1] / 6;
						activateSprite(stats[1] / 6 + 2 + 9 * (5 -level), sprites[i].drawOffsetX , sprites[i].drawOffsetY,2,6);
					}
					stats[1]++;
					// Each clear refills the gauge by 20*level + 20 (120 at level 5), capped at
					// 1000, and sets stats[3] to 4 for the combo popup slide.
					stats[0] += 20 * level + 20;
					stats[3] = 4;

					if (stats[0] > 1000) stats[0] = 1000;
					sprites[0].setKind(8);
				}
			}
		}


		// While stats[7] runs, sprites crossing the line at stats[8] are changed
		if (stats[7] > 0) {
			stats[7]--;
			for (int i = 0 ; i < sprites.length ; i++) {
				if (sprites[i].state > 1) {
					// The same 80x3 strip at y stats[8] that paintBattle draws as the white line.
					int [] tmp = new int[] { 19 , stats[8] , 80 , 3 };
					// A lastFrameIndex of 1 marks a sprite as already changed, so each sprite
					// changes only once.
					if (sprites[i].lastFrameIndex != 1 && GfxUtil.collides(sprites[i].getBounds(50),tmp) > 0) {
						sprites[i].setKind(21);
						sprites[i].lastFrameIndex = 1;
					}
				}
			}
		}
		if (stats[3] > 0) stats[3]--;

		if (stats[0] <= 0) {
			lastScore = stats[2];
			if (mode == 0) game.insertScore(2, stats[2]);
			phase = 42;
		} else stats[0] -= 3;

		// Automatic sweep of the player between x 116 and 192
		if (sprites[0].layer == 1) {
			// Movement happens only in the idle or walking kind, so hit (8) and miss (9) poses
			// pause the sweep.
			if (sprites[0].kind == 2 || sprites[0].kind == 6) {
				sprites[0].drawOffsetX += 4;
				if (sprites[0].kind != 6) sprites[0].setKind(6);
				if (sprites[0].drawOffsetX > 192) {
					// -21 counts up by one per tick to -1, a 20-tick pause before the leftward
					// run; 21 counts down to 1 in the same way.
					sprites[0].layer = -21;
					sprites[0].setKind(2);
				}
			}
		} else if (sprites[0].layer == -1) {
			if (sprites[0].kind == 2 || sprites[0].kind == 7) {
				sprites[0].drawOffsetX -= 4;
				if (sprites[0].kind != 7) sprites[0].setKind(7);
				if (sprites[0].drawOffsetX < 116) {
					sprites[0].layer = 21;
					sprites[0].setKind(2);
				}
			}
		} else if (sprites[0].layer > 1) sprites[0].layer--;
		else if (sprites[0].layer < -1) sprites[0].layer++;
	}


	private void paintBattle(Graphics g) {
		g.drawImage(images[0], 0, 208, Graphics.BOTTOM | Graphics.LEFT);

		// A three-frame flash cycle over the two cells rectangles ({x, y, w, h}): shifted color
		// fills, then two-tone fills, then plain white.
		switch (GameCanvas.frameCounter % 3) {
		case 0:
			g.setColor(0xFF56B8);
			g.fillRect(cells[0][0] , cells[0][1] + 1 , cells[0][2] , cells[0][3] - 3);
			g.setColor(0x02E45A);
			g.fillRect(cells[1][0] , cells[1][1] + 1 , cells[1][2] , cells[1][3] - 3);
			break;
		case 1:
			g.setColor(0xFF56B8);
			g.fillRect(cells[0][0] , cells[0][1] - 1 , cells[0][2] , cells[0][3] + 1);
			g.setColor(0xE92799);
			g.fillRect(cells[0][0] , cells[0][1] + 1 , cells[0][2] , cells[0][3] - 3);

			g.setColor(0x02E45A);
			g.fillRect(cells[1][0] , cells[1][1] - 1 , cells[1][2] , cells[1][3] + 1);
			g.setColor(0x72FFA9);
			g.fillRect(cells[1][0] , cells[1][1] + 1 , cells[1][2] , cells[1][3] - 3);
			break;
		case 2:
			g.setColor(0xffffff);

			g.fillRect(cells[0][0] , cells[0][1] - 1 , cells[0][2] , cells[0][3] + 1);
			g.fillRect(cells[1][0] , cells[1][1] - 1 , cells[1][2] , cells[1][3] + 1);

			break;
		}

		if (stats[7] > 0) {
			g.setColor(0xffffff);
			g.fillRect(19,stats[8],80,GameCanvas.frameCounter % 4);
		}

		// Blinks during the last 20 ticks
		if (stats[5] > 0 && (stats[5] >= 20 || GameCanvas.frameCounter % 2 != 0)) {
			g.setClip(cells[0][0] , cells[0][1] - 5 , 76,17);
			// Alternating frames shift the image up by 17 pixels inside the 17-high clip, picking
			// the other frame of the strip.
			g.drawImage(images[7], cells[0][0] ,cells[0][1]-5 - GameCanvas.frameCounter % 2 * 17, 0);
			g.setClip(cells[1][0] , cells[1][1] - 5 , 76,17);
			g.drawImage(images[7], cells[1][0] ,cells[1][1]-5 - GameCanvas.frameCounter % 2 * 17, 0);
		}

		ClipHelper.setClip(0 , 0 , 208 , 208);
		sprites[0].draw(g, 0, 0);

		// Other sprites are confined to the 80x144 playfield starting at 19,40; the player was
		// drawn before this under a full-screen clip.
		ClipHelper.setClip(19 , 40 , 80 , 144);

		// Drawing the Main Sprites
		for (int i = 1; i < spriteCount; i++) {
			if (sprites[i].state != 0) {
				sprites[i].draw(g, 0, 0);

	    		if (sprites[i].kind != 21) drawTiledImage(g,bubbleImage,sprites[i].drawOffsetX + 4, sprites[i].drawOffsetY - 5,sprites[i].lastFrameIndex,8,11,true);

				switch (sprites[i].lastFrameIndex) {

				case 5:
				case 4:
					ClipHelper.drawPanel(g,sprites[i].drawOffsetX - 10 , sprites[i].drawOffsetY + 8 , 24 , 20);
					// images[6] is a strip of 24-wide icons: value 4 uses offset 24, 5 uses 48 and
					// 6 uses 96.
					g.drawImage(images[6], sprites[i].drawOffsetX - 10 - (sprites[i].lastFrameIndex - 3) * 24  , sprites[i].drawOffsetY + 10,0);
					break;
				case 6:
					ClipHelper.drawPanel(g,sprites[i].drawOffsetX - 10 , sprites[i].drawOffsetY + 8 , 24 , 20);
					g.drawImage(images[6], sprites[i].drawOffsetX - 10 - 2 * 48  , sprites[i].drawOffsetY + 10,0);
					break;
				}
			}
		}

		for (int i = 0; i < effectCount; i++) {
			if (effects[i].visible != 0) effects[i].draw(g, 0, 0);
		}

		// Combo counter
		if (stats[1] > 1) {
			if (stats[3] > 0) {
				// While stats[3] counts 4 down to 0 the popup slides in from 12 pixels right and
				// up; afterward it flips between two 18-high frames.
				g.setClip(110 + stats[3] * 3 , 64 - stats[3] * 3 , 59 , 18);
				g.drawImage(images[4], 110 + stats[3] * 3 , 46 - stats[3] * 3,0);
				// The number's x moves right 6 pixels per digit, so a combo of 12 starts at 136 +
				// 12.
				drawTiledImage(g,images[3], 136 + (stats[1] + "").length() * 6 + stats[3]*3 , 82 - stats[3] * 3,stats[1],12,15,false);
		    } else {
		    	g.setClip(110 ,64 , 59 , 18);
		    	if (GameCanvas.frameCounter % 2 == 0) g.drawImage(images[4] , 110,64, 0);
		    	else g.drawImage(images[4], 110 ,46, 0);
		    	drawTiledImage(g,images[3], 136 + (stats[1] + "").length() * 6, 82,stats[1],12,15,false);
		    }
		}
		if (GameCanvas.frameCounter % 2 == 0) drawGauge(g,0, 0, 208, stats[0]/10, stats[2] , true);
		else drawGauge(g,0, 0, 208, stats[0]/10, stats[2] , false);

		if (stats[4] > 0) {
			// Counted down here, once per paint, so the miss image shows for the 3 paints set by
			// handleAction.
			stats[4]--;
			g.setClip(0,0,208,208);
			g.drawImage(images[5],52,44,0);
		}

		if (GameCanvas.state == -5 && phase == 49)  GfxUtil.drawSideIcon(g, game.badgeIcon,3);

	}


	private void handleAction(int keyCode) {
		switch (keyCode) {
		// These codes are ignored; 10 opens the menu, and every other code goes to checkHits after
		// subtracting 48, which maps '0'..'9' to 0..9.
		case 2:case 3:case 4:case 5:
		case 6:case 8:
			break;
		case 10:
			game.menuSelection = 1;
			GameCanvas.state = -4;
			break;

		default:
			if (checkHits(keyCode - 48)) {
				stats[0] += 20 * level + 20;
				stats[3] = 4;

				if (stats[0] > 1000) stats[0] = 1000;
				sprites[0].setKind(8);
			} else {
				// A miss is free while the clear timer runs; otherwise it shows the miss image,
				// breaks the combo and costs 50 gauge.
				if (stats[5] < 1) {
					stats[4] = 3;
					stats[1] = 0;
					stats[0] -= 50;
					sprites[0].setKind(9);
				}
			}
			break;
		}
	}

	private void handleNone(int keyCode) {
	}



	/**
	 * Prepares the tile game that damageSprite and spawnRow serve; nonzero mode starts at level 3
	 * and changes stats[7], stats[9] and stats[11].
	 */
	private void initBattle() {
		for (int i = 0; i < sprites.length; i++) sprites[i].state = 0;
		checkGameOver();
		stats[0] = 0;
		stats[1] = 0 ;
		stats[2] = 0 ;
		stats[3] = 0 ;
		stats[4] = 0 ;
		stats[5] = 2 ;
		stats[6] = 224;
		stats[7] = 1 ;
		stats[8] =  1 ;
		stats[9] =  30;
		stats[10] = 0 ;
		stats[11] = 2 ;
		stats[12] = 416;
		stats[13] = 160;

		if (mode == 0) level = 5;
		else {
			level = 3;
			stats[7] = 2;
			stats[9] = 10 ;
			stats[11]= 1;
		}

		spawnSprite(0, 42 , 2 , 2 , 104 , 168 , 0,0 , 0 , 0, 60);        // Main Sprite

		// Initial row of nine tiles
		for (int i = 0 ; i < 9 ; i++) {
			// Nine tiles of kind 43 on y 188 at x 0, 24, ..., 192 form the starting floor.
			spawnSprite(-1, 43 , 2 , 2 , i * 24, 188 , 9,2,0, 0, 0);
		}

	}


	// Lands sprites[index] on top of a sprite of one of the given types when moving it up by val ends the overlap
	public void damageSprite(int index , int [] indexes ,int val) {
		// stats[8] is 1 until a landing clears it; the old value decides whether the kind switches
		// to 16 while airborne and back to 2 on landing.
		int isdaamma = stats[8];
		stats[8] = 1;
		// The flag is already reset to 1 before this early return.
		if (val<=0) return;
		if (sprites[0].kind != 16) {
			if (isdaamma == 1) sprites[0].setKind(16);
		}
		for (int i = 0; i < sprites.length; i++) {
			if (i != index) {
				for (int j = 0 ; j < indexes.length;j++) {
					if (sprites[i].index == indexes[j] && sprites[i].state > 0) {
						int [] indexb = sprites[index].getBounds(50);
						int [] indexe = sprites[i].getBounds(50);
						if (GfxUtil.collides(indexb , indexe) > 0) {
							indexb[1] -= val;
							// A landing counts only if moving up by val ends the overlap; e.g.
							// with val 6 and a 4-pixel overlap the sprite snaps to one pixel above
							// the other sprite's top.
							if (GfxUtil.collides(indexb,indexe) <= 0) {
								sprites[index].drawOffsetY = indexe[1] - 1;
								sprites[index].depth = sprites[i].depth;
								// Landing on a sprite of index 36 sets both layers to 1; otherwise
								// the lander copies the other's layer.
								if (sprites[i].index == 36) {
									sprites[index].layer = 1;
									sprites[i].layer = 1;
								} else sprites[index].layer = sprites[i].layer;
								stats[0] = 0;
								stats[8] = 0;
								if (isdaamma == 1) sprites[0].setKind(2);
							}
						}
					}
				}
			}
		}
		return;
	}


	// Spawns a row of tiles starting at x; up to y slots in a row may be left empty, filled runs are z tiles long
	private void spawnRow(int x , int y,int z,int chance) {
		int count = 0;
		// The first and last of the ten slots, x and x + 216, are always filled.
		spawnSprite(-1, 43 , 2 , 2 , x, 188,9,stats[5], 0, 0, 60);
		for (int i = 1 ; i < 9 ; i++) {
			// A roll above chance leaves the slot empty until y empties in a row are used; then a
			// run is forced, e.g. y 1 and z 2 give at most one gap between runs.
			if (GfxUtil.randomBelow(100) > chance) {
				if (count < y) {
					count++;
					continue;
				}
			}
			count = 0;
			for (int j = 0 ; j < z ; j ++) {
				// Runs are cut off at slot 8 so they never reach the fixed last tile.
				if (i + j < 9) spawnSprite(-1 ,43 , 2 , 2 , x + 24 * i + j * 24 , 188,9, stats[5], 0, 0, 60);
			}
			// Skips the rest of the run so that, with the loop's own step, i moves to the slot
			// after it.
			i += z - 1;
		}
		spawnSprite(-1 ,43 , 2 , 2 , x + 24 * 9, 188,9, stats[5], 0, 0, 60);
	}

  /*
  * Three minigames share one pool of sprites and effects, the stats array and the level counter.
  * Each has a setup routine that frees every sprite and rewrites stats, a per-frame update that
  * spawns and moves pieces and drains a timer kept in stats[3], a paint routine, and key handlers
  * that only write flags into stats for the update to read. Stats slots mean different things in
  * each game, so a game's setup must run before its own update. When a game ends, its update copies
  * the score into lastScore, records it through game.insertScore only when mode is 0, and sets
  * phase to 42. level starts at 5 and counts down toward 1 as play gets harder.
  */


    protected int frame;

    public Image frameImage;

    public Image hintImage2;

    short[] scratch;

    
    /**
     * paint draws sprites of this type in a separate pass before all others, so they sit
     * underneath.
     */
    public static final byte EMPTY_CELL = 43;

    int multiplier = 1;

    Image backImage;


    /**
     * Setup for the first game: frees every sprite, fills the timer in stats[3] to its 1000 cap
     * and places the steered piece in slot 0, passing 0 as the slot where other spawns pass -1 and
     * check the returned slot.
     */
    private void init() {
        for(int i = 0; i < sprites.length; i++) {
            sprites[i].state = 0;
        }
        resetCommon();
        stats[0] = 0;
        stats[1] = -8;
        stats[2] = 0;
        stats[3] = 1000;
        stats[4] = 0;
        stats[5] = 0;
        stats[6] = 0;
        // Both branches start at level 5; the second branch only normalizes a nonzero mode to 1.
        if (mode == 0) {
            level = 5;
        } else {
            level = 5;
            mode = 1;
        }
        
        activateSprite(0, 29, 2, 6, 25, 114, 0, 8, 0, 0, 0);
    }


    /**
     * Per-frame step of the first game; the key handlers only set stats[10] and the kind of slot
     * 0, and this method turns them into motion.
     */
    private void update2() {
        // A freed slot 0 ends the game, but the rest of this frame still runs.
        if (sprites[0].state == 0) {
            lastScore = stats[2];
            if (mode == 0) {
                game.insertScore(3, stats[2]);
            }
            phase = 42;
        } 
        // Extra type-36 pieces arrive every 55 frames at levels 1 and 2 and every 80 frames at
        // levels 3 and 4; level 5 adds none.
        if (level <= 2) {
            if (GameCanvas.frameCounter % 55 == 0) {
                activateSprite(-1, 36, 2, 6, -20, 108, 7, 2, 0, 0, 60);
            }
        } else if (level <= 4) {
            if (GameCanvas.frameCounter % 80 == 0) {
                activateSprite(-1, 36, 2, 6, -20, 108, 7, 2, 0, 0, 60);
            }
        }

        int[] types = {
                36, 43
        };        
        
        // stats[6] is a countdown lowered by stats[5] each frame; once it is below 232 a piece
        // spawns with the current level's parameters and 240 is added, so with stats[5] at 4 the
        // next spawn comes 60 frames later.
        stats[6] -= stats[5];
        if (stats[6] < 232) {
            spawnTimedSprite(stats[6], stats[7], stats[11], stats[9]);
            stats[6] += 240;
        }
        update3();
        // Side steps apply only while stats[8] is 0, and each step sets depth to 0, which sends
        // slot 0 into the vertical-motion branch below.
        if (stats[8] == 0 && stats[10] != 0) {
            sprites[0].drawOffsetX += stats[10];
            sprites[0].depth = 0;
        }
        movePieces(true);
        // While slot 0 has depth 0 it moves vertically by stats[0], which grows by 5 per frame
        // until it reaches 20 (0, 5, 10, 15, 20); passing y 198 lands it with depth 100 and kind
        // 17.
        if (sprites[0].depth == 0) {            
            for(int i = 1; i < sprites.length; i++) {
                if(sprites[i].state != 0) {
                    if(sprites[i].index == 36) {
                        if(sprites[i].layer == 1) {
                            sprites[i].layer = 8;
                        }
                    }
                }
            }
            sprites[0].drawOffsetY += stats[0];

            applyMove(0, types, stats[0]);
            if (stats[0] < 20) {
                stats[0] += 5;
            }
            if (stats[8] != 0) {
                sprites[0].drawOffsetX += stats[1];
            }
            if(sprites[0].drawOffsetY > 198) {
                sprites[0].depth = 100;
                sprites[0].setKind(17);
                sprites[0].drawOffsetY = 198;
            }
        } 
        // Cycles 0, 4, ..., 72 and back to 0, because 76 exceeds 72; paint turns this into the
        // pulsing bar.
        stats[4] += 4;
        if (stats[4] > 72) {
            stats[4] = 0;
        }    
        // Pieces with depth 8 gain 3 layer per frame only while layer is below 20, so this step
        // never lifts layer above 22.
        for(int i = 1; i < sprites.length; i++) {
            if(sprites[i].depth == 8) {
                if(sprites[i].layer < 20) {
                    sprites[i].layer += 3;
                }
            } 
        }
        // Kind 17, the landed state, is exempt; otherwise x is held in 10..198, and hitting the
        // right wall also clears the drift in stats[1].
        if(sprites[0].kind != 17) {
            if(sprites[0].drawOffsetX < 10) {
                sprites[0].drawOffsetX = 10;
                sprites[0].depth = 0;
            } else if(sprites[0].drawOffsetX > 198) {
                sprites[0].drawOffsetX = 198;
                sprites[0].depth = 0;
                stats[1] = 0;
            }
        }
        // The timer fills by level + 1 per frame while the score gains 2. Example: at level 5 it
        // gains 6 per frame, so from 0 it passes 1000 after 167 frames; level becomes 4, stats[7],
        // stats[9] and stats[11] become 2, 30 and 2, the timer empties, and the popup shows (6 -
        // 4) * 10 = 20.
        stats[3] += level + 1;
        stats[2] += 2;
        if (stats[3] > 1000) {
            if (level > 1) {
                level--;
                switch(level) {
                case 1:
                    stats[7] = 4;
                    stats[9] = 10;
                    stats[11] = 1;
                    break;
                case 2:
                    stats[7] = 3;
                    stats[9] = 25;
                    stats[11] = 2;
                    break;
                case 3:
                    stats[7] = 2;
                    stats[9] = 10;
                    stats[11] = 1;
                    break;
                case 4:
                    stats[7] = 2;
                    stats[9] = 30;
                    stats[11] = 2;
                    break;
                }
                stats[3] = 0;
                spawnPopup((6 - level) * 10, sprites[0].drawOffsetX, sprites[0].drawOffsetY - 40, 1, 9);
            } else {
                // At level 1 there is no lower level, so the timer just stays at its cap.
                stats[3] = 1000;
            }
        }
    }


    /**
     * Paints the first game: background, pieces, a power bar above slot 0, effects, then the score
     * gauge.
     */
    private void paint(Graphics g) {
        g.drawImage(images[0], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        
        // stats[12] slides down 6 per frame; once it is at or below -30 it restarts at 416 plus a
        // random offset below 208, and stats[13] is reset to 160.
        if(stats[12] > -30) { 
            stats[12] -= 6;
        } else {
            stats[12] = 208 * 2 + GfxUtil.randomBelow(208);
            stats[13] = 160;
        }
        
        // Two passes: type-43 pieces from slot 1 first, then every other active piece including
        // slot 0, so those draw on top.
        for(int i = 1; i < spriteCount; i++) {
            if(sprites[i].state == 0) continue;
            if(sprites[i].index == 43) sprites[i].draw( g, 0, 0);
        }
            
        for(int i = 0; i < spriteCount; i++) {
            if(sprites[i].state == 0) continue;
            if(sprites[i].index != 43) {
                sprites[i].draw(g, 0, 0);
            }
        }
        
        g.setClip(0, 0, 208, 208);
        
        // The bar sits 18 left of and 50 above slot 0, clamped so its 36-pixel frame stays between
        // x 0 and 172.
        if(stats[8] == 0) {
            int x = (sprites[0].drawOffsetX) - 18;
            int y = (sprites[0].drawOffsetY) - 50;
            if(x < 0) x = 0;
            if(x > 208 - 16 * 2 - 4) x = 208 - 16 * 2 - 4;
            
            g.setColor(0);
            g.drawRect(x, y, 16 * 2 + 4, 6);
            
            int hpVal;

            // pulsing power bar: rises to 36, then falls back
            if (stats[4] < 4 * 9) {
                hpVal = stats[4];
            } else {
                hpVal = 4 * 9 - (stats[4] - 36);
            }        

            g.setColor(16766208);
            // hpVal fills up to three 12-pixel segments, each in its own colour; for example
            // stats[4] = 48 gives hpVal 36 - 12 = 24, which fills the first two segments and
            // leaves the third empty.
            g.fillRect(x + 1, y + 1, hpVal < 12? hpVal : 12, 4);
            if(hpVal > 12) {
                g.setColor(16750848);
                g.fillRect(x + 1 + 12 * 1, y + 1, hpVal - 12 < 12 ? hpVal - 12 : 12, 4);
            }
            if(hpVal > 12 * 2) {
                g.setColor(16733440);
                g.fillRect(x + 1 + 12 * 2, y + 1, hpVal - 12 * 2 < 12 ? hpVal - 12 * 2 : 12, 4);
            }            
        }

        for(int i = 0; i < effectCount; i++) {
            if(effects[i].visible == 0) continue;
            effects[i].draw(g, 0, 0);
        }       
        // The last argument alternates every frame, and stats[3] / 10 maps the 0..1000 timer onto
        // 0..100.
        if(GameCanvas.frameCounter % 2 == 0) {
            drawGauge(g, 0, 0, 208, stats[3] / 10, stats[2], true);
        } else {
            drawGauge(g, 0, 0, 208, stats[3] / 10, stats[2], false);
        }
        // The badge shows only while GameCanvas.state is -5 and this game's phase is 50.
        if (GameCanvas.state == -5) {
            if (phase == 50) {
                GfxUtil.drawSideIcon(g, game.badgeIcon, 3);
            }
        }
    }


    /**
     * Codes 50, 52, 53 and 54 are the MIDP numeric keys 2, 4, 5 and 6, and each shares a case with
     * a small code. The movement keys act only while stats[8] is 0.
     */
    private void onKeyPressed2(int keyCode) {
        switch (keyCode) {
        default:
            break;

        // Code 10 leaves to the menu by setting menuSelection to 1 and GameCanvas.state to -4.
        case 10:
            game.menuSelection = 1;
            GameCanvas.state = -4;
            break;

        case 2:
        case 5:
        case 50:
        case 53: 
            if (stats[8] == 0) {
                sprites[0].setKind(14);
            }
            break;

        case 4:
        case 52:
            if (stats[8] == 0) {
                // A step of 4 pixels per frame that update2 adds to the x of slot 0 until
                // onKeyReleased2 clears it.
                stats[10] = -4;      
                if (sprites[0].kind != 7){ 
                    sprites[0].setKind(7);                    
                }
            }
            break;
        case 6:
        case 54:
            if (stats[8] == 0) {
                stats[10] = 4;
                if (sprites[0].kind != 6)
                    sprites[0].setKind(6);        
            }
            break;
        }
    }


    /**
     * Releasing a side key stops the step and returns kind 6 or 7 to kind 2; any other kind, such
     * as 14 or 17, is left as it is.
     */
    void onKeyReleased2(int keyCode) {
        switch (keyCode) {
        default:
            break;

        case 4:
        case 6:
        case 52:
        case 54:
            stats[10] = 0;
            if (sprites[0].kind == 7 || sprites[0].kind == 6) {
                sprites[0].setKind(2);
            }
            break;
        }
    }


    /**
     * Rewards a success by adding (6 - level) * 10 to the score: 10 at level 5, 50 at level 1. If
     * the new score plus mode exceeds ENEMY_STATS[4][level - 2], level drops by one and a second
     * popup appears; at level 4 the threshold is ENEMY_STATS[4][2], and level 1 never moves. The
     * timer gains 65, capped at 1000.
     */
    private void advanceLevel() {
        stats[2] += (6 - level) * 10;
        
        spawnPopup((6 - level) * 10, sprites[0].drawOffsetX, sprites[0].drawOffsetY - 40, 2, 9);
        sprites[0].setKind(20);

        boolean up = false;
        switch(level) {
        case 2:
            if(stats[2] + mode > GameConstants.ENEMY_STATS[4][0]) {
                level = 1;
                up = true;
            } 
            break;
        case 3:
            if(stats[2] + mode > GameConstants.ENEMY_STATS[4][1]) {
                level = 2;
                up = true;
            } 
            break;
        case 4:
            if(stats[2] + mode > GameConstants.ENEMY_STATS[4][2]) {
                level = 3;
                up = true;
            } 
            break;
        case 5:
            if(stats[2] + mode > GameConstants.ENEMY_STATS[4][3]) {
                level = 4;
                up = true;
            } 
            break;
        }
        
        if(up) {
            spawnPopup(0, sprites[0].drawOffsetX, sprites[0].drawOffsetY - 10, 1, 16);
        }        
        
        stats[3] += 65;
        if(stats[3] > 1000) {
            stats[3] = 1000;
        }        
    }


    /**
     * Setting stats[4] to 20 starts the countdown that makes paintScrolling blink slot 0. The
     * timer loses 150 at level 5, rising to 310 at level 1. There is no floor here; updateLogic2
     * ends the game once the timer is at or below 0.
     */
    private void applyPenalty() {
        stats[4] = 20;

        stats[3] -= 150 + (5 - level) * 40;
    }

    
    /**
     * Per-frame step of the second game: spawns pieces past the right edge, moves everything,
     * steers slot 0 vertically from the flag in stats[0], and drains the timer.
     */
    private void updateLogic2() {
        // stats[6] is the cooldown between upgrade pieces.
        if (stats[6] > 0) {
            stats[6]--;
        }

        // Every 7 frames this tries up to 5 placements. A placement that overlaps a piece of the
        // same type is freed and retried, and the first one without overlap ends the loop, so at
        // most one piece is added per tick.
        if (GameCanvas.frameCounter % 7 == 0) {
            for (int i = 0; i < 5; i++) {

                short type = (short)hitIds[0][GfxUtil.randomBelow(hitIds[0].length)];

                int upgrade = 0; 
                
                int slot2;
                
                // With the cooldown expired, a roll of 3 or less makes an upgrade piece tagged 1
                // (a second roll under 60) or 2. The cooldown restarts at 200 even if the overlap
                // check then frees that piece.
                if (stats[6] <= 0 && GfxUtil.randomBelow(100) <= 3) {
                    upgrade = 0;
                    
                    if (GfxUtil.randomBelow(100) < 60) {
                        upgrade = 1;
                    } else {
                        upgrade = 2;
                    }
                    stats[6] = 200;
                    
                    // x starts at 228 or more, beyond the 208-wide screen.
                    slot2 = activateSprite(-1, type, 2, 6, 208 + GfxUtil.randomBelow(100) + 20, 50 + GfxUtil.randomBelow(158), 9, 8, 0, 0, upgrade);
                } else {
                    slot2 = activateSprite(-1, type, 2, 6, 208 + GfxUtil.randomBelow(100) + 20, 50 + GfxUtil.randomBelow(158), 9, 8, 0, 0, 0);
                }

                if (slot2 > -1) {
                    int[] types = {
                        type
                    };
                    if (findCollision(slot2, sprites, types) > -1) {
                        sprites[slot2].state = 0;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        
        // Bonus pieces appear only below level 5 and come more often as level falls. The first
        // kind arrives every 5 + level * 10 frames (15 at level 1, 45 at level 4), in one of six
        // rows 30 apart starting at y 50. The second arrives every 20 + level * 10 frames, in the
        // row at y 40 or the row at y 208.
        if (level != 5) {
            if (GameCanvas.frameCounter % (5 + (level * 10)) == 0) {
                for (int i = 0; i < 5; i++) {                    
                    short type;
                    int score = 0;
                    int upgrade = 0;

                    // The type worth 4 is chosen with probability 60 + level * 10 percent: 70
                    // percent at level 1, and always at level 4.
                    if (GfxUtil.randomBelow(100) < 60 + level * 10) {
                        type = (short)hitIds[1][0];
                        score = 4;
                    } else {
                        type = (short)hitIds[1][1];
                        score = 10;
                    }
                    int slot2 = activateSprite(-1, type, 2, 6, 208 + GfxUtil.randomBelow(100) + 40, GfxUtil.randomBelow(6) * 30 + 50, 9, score, 0, 0, 9);

                    if (slot2 > -1) {
                        int[] types = {
                            type
                        };
                        if (findCollision(slot2, sprites, types) > -1) {
                            sprites[slot2].state = 0;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
            
            if (GameCanvas.frameCounter % (20 + (level * 10)) == 0) { 
                for (int i = 0; i < 3; i++) {                    
                    short type;
                    int score = 0;
                    int upgrade = 0;

                    if (GfxUtil.randomBelow(100) < 60 + level * 10) {
                        type = (short)hitIds[1][0];
                        score = 4;
                    } else {
                        type = (short)hitIds[1][1];
                        score = 10;
                    }
                    int slot2 = activateSprite(-1, type, 2, 6, 208 + GfxUtil.randomBelow(100) + 40, GfxUtil.randomBelow(2) * 168 + 40, 9, score, 0, 0, 9);

                    if (slot2 > -1) {
                        int[] types = {
                            type
                        };
                        if (findCollision(slot2, sprites, types) > -1) {
                            sprites[slot2].state = 0;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
            
        }
  
        update3();
        movePieces(true);

        // The vertical speed stats[1] moves by 1 per frame, toward -layer of slot 0 while the flag
        // is set and toward +layer otherwise, so that layer acts as the speed limit.
        if (stats[0] != 0) { // up
            if(stats[1] > -(sprites[0].layer)) {
                stats[1]--;
            }
        } else {
            if(stats[1] < (sprites[0].layer)) {
                stats[1]++;
            }
        }

        if(stats[4] > 0) stats[4]--;
        if(stats[5] > 0) stats[5]--;        
        sprites[0].drawOffsetY += stats[1];
        
        // y is held in 30..200, and reaching either end zeroes the speed.
        if(sprites[0].drawOffsetY < 30) {
            sprites[0].drawOffsetY = 30;
            stats[1] = 0;
        } else if(sprites[0].drawOffsetY > 200) {
            sprites[0].drawOffsetY = 200;
            stats[1] = 0;
        }
        
        handleCollisions(0);
        
        // The timer drops 4 per frame, so a full 1000 lasts 250 frames without bonuses; at 0 or
        // below the game ends with score slot 4 and kind 12.
        if (stats[3] <= 0) {
            lastScore = stats[2];
            if (mode == 0) {
                game.insertScore(4, stats[2]);
            }
            sprites[0].setKind(12);
            phase = 42;
        } else {
            stats[3] -= 4;
        }
        
        // stats[7] is the scroll position that paintScrolling takes modulo the image widths; it
        // wraps to 1 after 252000.
        if (stats[7] < 252000) {
            stats[7]++;
        } else {
            stats[7] = 1;
        }
    }


    private void paintScrolling(Graphics g) {
        // Draws enough copies of images[0] to cover 208 pixels after a shift of up to one width; a
        // 64-pixel-wide image needs 208 / 64 + 2 = 5 copies.
        for(int i = 0; i < (208 / images[0].getWidth()) + 2; i++) {
            g.drawImage(images[0], (i * images[0].getWidth()) + 0 - (stats[7] % images[0].getWidth()), 0, 0);
        }
        // The bottom strip moves 3 pixels per scroll step and is drawn twice, one width apart, so
        // the second copy fills the gap as the first slides off.
        g.drawImage(images[2], -(stats[7] % (images[2].getWidth() / 3)) * 3, 208, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(images[2], -(stats[7] % (images[2].getWidth() / 3)) * 3 + images[2].getWidth(), 208, Graphics.BOTTOM | Graphics.LEFT);
        
        for(int i = 1; i < spriteCount; i++) {
            if(sprites[i].state == 0) continue;
            
            sprites[i].draw(g, 0, 0);
            
            // A nonzero lastFrameIndex selects a 24x20 overlay from images[3] at column
            // lastFrameIndex - 1, drawn 8 right of and 10 above the piece.
            if(sprites[i].lastFrameIndex != 0) {
                 ClipHelper.drawClipFrame(g, (sprites[i].drawOffsetX) + 8, (sprites[i].drawOffsetY) - 10,  24, 20);
                 g.drawImage(images[3], (sprites[i].drawOffsetX) + 8 - 24 * (sprites[i].lastFrameIndex - 1), (sprites[i].drawOffsetY) - 10, 0);
             }
        }
        
        // blink the player while stats[4] counts down
        if(stats[4] <= 0 || GameCanvas.frameCounter % 2 != 0 || phase == 42) {
            sprites[0].draw(g, 0, 0);
        }
        // The images[4] overlay uses 40-pixel frames. Above 30 it cycles three frames every frame.
        // From 3 to 30 it shows only when frameCounter % 4 is 0 or 1, stepping frames every 4. At
        // 1 or 2 the frame is chosen by 5 - stats[4].
        if (stats[5] > 30) {
            g.setClip((sprites[0].drawOffsetX) - 18, (sprites[0].drawOffsetY) - 24, 40, 39);
            g.drawImage(images[4], (sprites[0].drawOffsetX) - ((GameCanvas.frameCounter % 3)) * 40 - 18, (sprites[0].drawOffsetY) - 24, 0);
        } else if(stats[5] > 2) {
            if((GameCanvas.frameCounter % 4) / 2 == 0) {
                g.setClip((sprites[0].drawOffsetX) - 18, (sprites[0].drawOffsetY) - 24, 40, 39);
                g.drawImage(images[4], (sprites[0].drawOffsetX) - ((GameCanvas.frameCounter % 12) / 4) * 40  - 18, (sprites[0].drawOffsetY) - 24, 0);
            }
            
        }
        else if (stats[5] > 0) {
            g.setClip((sprites[0].drawOffsetX) - 21, (sprites[0].drawOffsetY) - 24, 40, 39);
            g.drawImage(images[4], (sprites[0].drawOffsetX) - ((5 - stats[4])) * 40  - 21, (sprites[0].drawOffsetY) - 24, 0);
        }
        
        // Icons appear only while the timer is under 400, and stats[3] / 40 is passed as their
        // count; for example 250 gives 6.
        if((stats[3] / 40) < 10) {
            drawTiledImage(g, barIcon, (sprites[0].drawOffsetX) + 5, (sprites[0].drawOffsetY) - 40, stats[3] / 40, 10, 12, false);
        }
        for(int i = 0; i < effectCount; i++) {
            if(effects[i].visible == 0) continue;
            effects[i].draw(g, 0, 0);
        }            
        if(GameCanvas.frameCounter % 2 == 0) {
            drawGauge(g, 0, 0, 208, stats[3] / 10, stats[2], true);
        } else {
            drawGauge(g, 0, 0, 208, stats[3] / 10, stats[2], false);
        }
        
        if (GameCanvas.state == -5) {
            if (phase == 51) {
                GfxUtil.drawSideIcon(g, game.badgeIcon, 3);
            }
        }
    }


    /**
     * Holding either up-mapped key sets the flag in stats[0] that updateLogic2 reads;
     * onStartKeyReleased clears it.
     */
    private void onStartKeyPressed(int keyCode) {
        switch (keyCode) {
        default:
            break;

        case 10: 
            game.menuSelection = 1;
            GameCanvas.state = -4;
            break;

        case 2:
        case 5:
        case 50:
        case 53:
            stats[0] = 1;
            break;
        }
    }


    void onStartKeyReleased(int keyCode) {
        switch (keyCode) {
        default:
            break;

        case 2:
        case 5:
        case 50:
        case 53:
            stats[0] = 0;
            break;
        }
    }


    /**
     * Setup for the third game. stats[1] counts the pieces spawnWave has placed, stats[11] caps
     * that count, and stats[10] is how many more may spawn before the long-number round. A nonzero
     * mode starts at level 3, with 30 - 3 * 4 = 18 spawns left.
     */
    private void restart() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].state = 0;
        }
        resetCommon();
        stats[0] = -1;
        stats[1] = 0;
        stats[2] = 0;
        stats[3] = 1000;
        stats[4] = 208;
        stats[5] = 0;
        stats[6] = -50;
        stats[7] = 0;
        stats[8] = -1;
        stats[9] = 0;
        stats[10] = 10;
        stats[11] = 4;
        if (mode == 0) {
            level = 5;
        } else {
            level = 3;
            stats[11] = 4;
            stats[10] = 30 - (level * 4);
        }
    }


    // builds a number of len random digits, each 1..9
    private int randomNumber(int len) {
        String temp = "";
        
        for (int i = 0; i < len; i++) {
            temp += "" + (GfxUtil.randomBelow(9) + 1);
        }
        
        // len must be 1..9. An empty string, or ten digits (over 2147483647), makes parseInt throw
        // NumberFormatException, which is why spawnWave caps its argument at 9.
        return Integer.parseInt(temp);
    }

    
    /**
     * Tries up to 5 times to place one number piece entering from a random side. Lane 0 starts at
     * x -30 and passes 7; lane 1 starts at x 238 and passes 9. Each piece gets a random y from 40,
     * and the random number goes in as the last argument. The first accepted piece raises
     * stats[1], lowers stats[10] and ends the call.
     */
    private void spawnWave(int maxDigits) {
        if (maxDigits > 9) {
            maxDigits = 9;
        }

        for (int i = 0; i < 5; i++) {
            int lane = GfxUtil.randomBelow(2);
            int enq = 0;
            int length = randomNumber(maxDigits);
            int slot2 = activateSprite(-1, 36, 2, 6 + lane, (lane * 268) - 30, GfxUtil.randomBelow(148) + 40, 7 + (lane * 2), 3, 0, 30, length);
            
            if (slot2 > -1) {

                // reject if too close to another active piece or if it starts with the same digit
                for (int iter = 0; iter < sprites.length; iter++) {
                    // Only slots with state above 1 count as rivals.
                    if (sprites[iter].state <= 1 || iter == slot2) {
                        continue;
                    }
                    if (Math.abs(sprites[iter].drawOffsetY - sprites[slot2].drawOffsetY) < (24 + 6)) {
                        sprites[slot2].state = 0;
                        break;
                    }
                    // First digits are compared as text of lastFrameIndex; for example 472 and 45
                    // both start with 4, so they clash.
                    if (Integer.parseInt((("" + sprites[slot2].lastFrameIndex).substring(0, 1))) == Integer.parseInt((("" + sprites[iter].lastFrameIndex)).substring(0, 1))) {
                        sprites[slot2].state = 0;
                        break;
                    }
                }
                if (sprites[slot2].state != 0) {
                    stats[1]++;
                    stats[10]--;
                    break;
                } 
            } else {
                break;
            }
        }
    }

    
    /**
     * Per-frame step of the third game. While under the cap and with spawns left, numbers get 8 -
     * level digits, which is 3 at level 5. When stats[1] and stats[10] are both 0 or less, the cap
     * drops to 1 and a long number spawns: level 5 asks for 6 digits, level 3 asks for 10, which
     * spawnWave cuts to 9, and level 2 or lower makes two 9-digit attempts.
     */
    private void updateEntities() {
        if (stats[1] < stats[11] && stats[10] > 0) { 
            spawnWave(8 - level);
        } else if (stats[1] <= 0 && stats[10] <= 0) {
            stats[11] = 1;

            if ((8 - level) * 2 < 11) {
                spawnWave((8 - level) * 2);
            } else { 
                spawnWave(9);
                spawnWave(9);
            }
        }
        
        update3();
             
        for(int i = 0; i < sprites.length; i++) {
            if(sprites[i].state > 1) {
                // Depth 7 moves right and wraps to -16. Depth 9 moves left and wraps to 224. Both
                // wrap limits widen by 16 for every two digits past the first; for example a
                // 5-digit piece wraps right past 256 + (4 / 2) * 16 = 288. Depth 8 falls 2 faster
                // each frame until layer reaches 30 or 31, and is freed below y 238.
                if(sprites[i].depth == 7) {
                    sprites[i].drawOffsetX += sprites[i].layer;
                    if(sprites[i].drawOffsetX > 256 + (((("" + sprites[i].lastFrameIndex).length() - 1) / 2) * 16)) {
                        sprites[i].drawOffsetX = -16;
                    }
                } else if (sprites[i].depth == 9) {
                    sprites[i].drawOffsetX -= sprites[i].layer;
                    if(sprites[i].drawOffsetX < -(16 * 3) - (((("" + sprites[i].lastFrameIndex).length() - 1) / 2) * 16)) {
                        sprites[i].drawOffsetX = 208 + 16;
                    }                                       
                } else if (sprites[i].depth == 8) {
                    if(sprites[i].layer < 30) {
                        sprites[i].layer += 2;
                    }
                    sprites[i].drawOffsetY += sprites[i].layer;
                    if(sprites[i].drawOffsetY > 208 + 30) {
                        sprites[i].state = 0;
                    }
                }
            }
        }
        
        // The timer drains 2 per frame at level 1 or below and 1 otherwise, so a full 1000 lasts
        // 500 or 1000 frames.
        if(level < 2) {
            stats[3] -= 2;
        } else if(level < 1) {
            stats[3] -= 3;
        } else {
            stats[3]--;
        }
        
        // A timer below 0 ends the game with score slot 5 and is set back to 0.
        if(stats[3] < 0) {
            lastScore = stats[2];
            if (mode == 0) {
                game.insertScore(5, stats[2]);
            }
            phase = 42;
            stats[3] = 0;
        }
    }


    /**
     * Draws a box of scoreLen + 2 tiles, each 16x16, from images[1], then places sc inside it,
     * along with max when max is not negative. The level parameter shadows the field: a value of 1
     * puts the box 16 right of x, any other value ends it 16 left of x, and level * 16 picks the
     * sheet row.
     */
    private void drawScoreBox(Graphics g, int x, int y, int scoreLen, int level, int sc, int max) {
        int sideX = 0;

        if (level == 1) {
            sideX = x + 16;
        } else {
            sideX = x - 16 - 32 - (16 * scoreLen);
        }

        g.setClip(sideX, y, 16, 16); 

        // Each tile is cut through a 16x16 clip. The offset of clip minus image x gives sheet
        // column 0 for the left cap, 16 for the middle tiles and 32 for the right cap.
        // frameCounter % 2 moves to a second set 48 pixels over, so the box alternates between two
        // frames.
        g.drawImage(images[1], sideX - ((GameCanvas.frameCounter % 2) * 48), y - level * 16, 0);

        g.setClip(sideX + 16 + (16 * scoreLen), y, 16, 16);    

        g.drawImage(images[1], (sideX + ((16 + 0) * scoreLen)) - 16 - ((GameCanvas.frameCounter % 2) * 48), y - level * 16, 0);    

        for (int i = 0; i < scoreLen; i++) {

            g.setClip(sideX + 16 + (16 * i), y, 16, 16);

            g.drawImage(images[1], ((sideX + ((16 + 0) * i))) - ((GameCanvas.frameCounter % 2) * 48), y - level * 16, 0);            
        }
        
        int scoreWidth = 16 * 2 + 16 * scoreLen;
        int score2Width = 0;
        
        if (max > -1) {
            score2Width = 8 * (("" + sc).length() + ("" + max).length());
        } else {
            score2Width = 8 * (("" + sc).length());
        }
        
        // Takes the right end of a centered run of 8-pixel digits. Example: with scoreLen 3 the
        // box is 80 wide, and sc 120 with no max is 24 wide, so the run ends at sideX + 28 + 24 =
        // sideX + 52.
        int scoreDrawX = sideX + (scoreWidth - score2Width) / 2 + score2Width;
        
        drawTiledImage(g, bubbleImage, scoreDrawX, y + 2, sc, 8, 11, false);
        
        if (max > -1) {   
             // When max is given, the centered run measures both numbers, and max is anchored one
             // sc-width left of the sc anchor.
             int score2DrawX = scoreDrawX - (8 * (("" + sc).length()));
             
             drawTiledImage(g, images[4], score2DrawX, y + 2, max, 8, 11, false);
        }
    }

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

    protected int lastKey;

    public Image digitImage;


    // Switches & states
    public byte animPhase = 0;

    public byte[][] byteTable;

    public String[] texts;


    boolean running = true;

    int charIndex = 0;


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

  /*
  * Runs three mini-games that share one sprite pool, one effect pool and the stats array, whose
  * slots mean something different in each game. A grid-pick game moves a wrapping cursor and scores
  * a cell match. A stacking game carries a piece on a swinging carrier, drops it and scores how
  * closely it lands on the piece below. A bubble game drops numbered bubbles that digit keys target
  * and shoot until they pop. Each game has an init method that resets sprites and stats and must
  * run before its update or paint method, plus key handlers. The stacking and bubble games end by
  * storing lastScore and setting phase to 42.
  */

    public Image title;

    public int release = 0;

    public static int total = 0;

    public ClipHelper loader;

    /**
     * Bubble slots, allocated 25 by 9 in startBubbleLevel: column 0 holds the slot state, 1 and 2
     * the position, 3 the sway offset, 4 the sway direction, 5 the hits taken, 6 the number 1 to
     * 9, 7 the sway speed and 8 the special flag.
     */
    short[][] grid;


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
                        int cellHeight = 40;
                        int col = stats[16];
                        int row = stats[17];
                        // The board is centred in a 208-wide area. With 4 columns, (208 - 160) / 2
                        // + 25 = 49, so column 2 lands at 49 + 80 = 129. Vertically, 3 rows give
                        // (185 - 120) / 2 + 44 = 76.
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

    boolean ended = false;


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
     * from row 14 down to 0 reads each cell before it is overwritten, and the old row 15 entry is
     * dropped. Each moved sprite's y grows by one cell height, and stats[13] becomes that height
     * so the board is drawn offset, eased back by 2 per update (16 to 0 in 8 updates).
     */
    private void shiftColumns() {
        // move down
        for (int i = 0; i < 7; i++)
            for (int j = 14; j >= 0; j--) {
                grid[i][j + 1] = grid[i][j];
                if (grid[i][j] > 0) {
                    sprites[grid[i][j]].y += stats[8];
                }
            }
        // add new row
        for (int i = 0; i < 7; i++) {
            int index = spawnSprite(-1, 51 + GfxUtil.randomBelow(stats[12]), 2, 2, stats[5] + i * stats[7], stats[6], 0, 0,
                    0, 0, -1);
            grid[i][0] = (short) (byte) (index < 0 ? 0 : index);
        }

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
        // Placement stops before writing past row 15; the pieces already placed
        // stay and dropX/dropY keep the last one that fit, so with row 15 occupied nothing is
        // placed.
        try {
            for (int i = 15; i >= 0; i--)
                if (grid[stats[4]][i] > 0) {
                    // add to col
                    for (int j = 0; j < stats[10]; j++) {
                        if (i + j + 1 >= grid[stats[4]].length) break;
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

  /*
  * Runs three minigames over one shared int array, stats, and one short grid. Each game has an
  * initialiser, a per-frame update, a paint method and a key handler: repeating a sequence on four
  * lamps, hitting rising targets in nine cells, and matching flipped tiles by type. Each
  * initialiser rewrites stats, so an index means whatever the last initialised game gave it. In
  * every game stats[2] is the score. When a game ends, the update copies the score to lastScore,
  * passes it to game.insertScore when mode is 0, and sets phase to 42.
  */

	int[]     values;


	/**
	 * Prepares the sequence game: phase 1 (waiting), miss countdown 4 in stats[11], sequence
	 * length 2 (4 when mode is nonzero) in stats[12] and 15 frames per step in stats[13]. Every
	 * effect is switched off so nothing from an earlier game keeps drawing.
	 */
	private void resetAll() {

		checkGameOver();

		for (int i = 0; i < this.effectCount; ++i) {
			if (this.effects[i].state != 0) {
				this.effects[i].state = 0;
			}
		}

		this.stats[ 0] = 1;
		this.stats[ 1] = 0;
		this.stats[ 2] = 0;
		this.stats[ 3] = 1000;
		this.stats[ 4] = 0;
		this.stats[ 5] = 0;
		this.stats[ 6] = 0;
		this.stats[ 7] = 0;
		this.stats[ 8] = 0;
		this.stats[ 9] = 0;
		this.stats[10] = 0;
		this.stats[11] = 4;
		this.stats[12] = 2;
		this.stats[13] = 15;

		this.level = 5;

		if (mode != 0) {
			this.stats[12] = 4;
		}
	}


	/**
	 * count = number of items to spawn, lifetime = lifetime of each item in frames
	 */
	private void spawnItems(int count, int lifetime) {
		// Each row gets a random lamp 0–3 and its display frames. stats[1], the player's position
		// in the sequence, goes back to the first step.
		this.grid = new short[count][3];
		for (int i = 0; i < count; ++i) {
			this.grid[i][0] = (short)GfxUtil.randomBelow(4);
			this.grid[i][1] = (short)lifetime;
		}
		this.stats[1] = 0;
	}


	/**
	 * Main per-frame state machine update for minigames.
	 */
	private void updateState() {
		this.updateEffects();

		// stats[0] is 1 while waiting for key 5, 2 while playing, 3 while taking input, 4 while
		// the last flash shows, and 5 while counting down after a miss.
		switch (this.stats[0]) {
			case 2:
				// Lamp frames in stats[4..7] are cleared and rebuilt each frame, so a lamp stays
				// lit only while a step keeps setting it.
				for (int i = 0; i < 4; ++i) {
					this.stats[4 + i] = 0;
				}

				boolean allDead = true;
				for (int i = 0; i < this.grid.length; ++i) {
					if (this.grid[i][1] > 0) {
						--this.grid[i][1];

						// With stats[13] = 15 the timer runs 14 down to 0. It stays dark from 14
						// to 10, shows frame 2 at 9 and 8, and frame 3 from 7 to 0, so each step
						// begins with a five-frame gap.
						if (this.grid[i][1] < this.stats[13] - 5) {
							if (this.grid[i][1] > this.stats[13] - 5 - 3) {
								this.stats[4 + this.grid[i][0]] = 2;
							}
							else {
								this.stats[4 + this.grid[i][0]] = 3;
							}
						}

						allDead = false;
						// Only the first step with time left ticks, so the steps play one after
						// another.
						break;
					}

				}

				if (allDead) {
					this.stats[0] = 3;
				}
				break;

			case 3:
				for (int i = 0; i < 4; ++i) {
					this.stats[4 + i] = 0;
				}

				// Steps answered correctly were given 4 frames by the key handler, and they light
				// frame 1 until those frames run out.
				for (int i = 0; i < this.grid.length; ++i) {
					if (this.grid[i][1] > 0) {
						--this.grid[i][1];
						this.stats[4 + this.grid[i][0]] = 1;
					}
				}
				break;

			case 4:
				for (int i = 0; i < 4; ++i) {
					this.stats[4 + i] = 0;
				}

				boolean remaining = true;

				for (int i = 0; i < this.grid.length; ++i) {
					if (this.grid[i][1] > 0) {
						--this.grid[i][1];
						remaining = false;
						this.stats[4 + this.grid[i][0]] = 1;
					}
				}

				// No flash is left, so the sequence grows by one and the game waits for key 5
				// again.
				if (remaining) {
					++this.stats[12];
					this.stats[0] = 1;
					this.activateSprite(0, 104, 104, 1, 13);
				}
				break;

			case 5:
				// Starting at 4, a miss gives five frames (4 down to -1) before the sixth frame
				// ends the game.
				if (this.stats[11] < 0) {
					this.lastScore = this.stats[2];
					if (mode == 0) {
						this.game.insertScore(12, this.stats[2]);
					}

					this.phase = 42;
				}
				else {
					--this.stats[11];
				}
		}

	}


	/**
	 * Render the active minigame.
	 */
	private void paintPlay(Graphics g) {
		// Anchor 36 is Graphics.BOTTOM | LEFT, so the background's lower-left corner sits at y =
		// 208.
		g.drawImage(this.images[0], 0, 208, 36);
		// Top, right, bottom and left lamps, matching keyToIndex's 0–3, then the spot for the
		// waiting animation.
		int[][] pos = {
			{81, 62},
			{120, 93},
			{81, 125},
			{44, 93},
			{88, 78}
		};

		for (int i = 0; i < 4; ++i) {
			// images[2] is a strip of 45-pixel frames; shifting it left by the lamp's frame number
			// inside a one-cell clip shows that frame.
			g.setClip(pos[i][0], pos[i][1], 45, 45);
			g.drawImage(this.images[2], pos[i][0] - this.stats[4 + i] * 45, pos[i][1], 0);
		}

		g.setClip(0, 0, 208, 208);
		if (this.stats[0] == 1) {
			g.setClip(pos[4][0], pos[4][1], 31, 40);
			g.drawImage(this.images[6], pos[4][0] - GameCanvas.frameCounter % 2 * 31, pos[4][1], 0);
		}
		else if (this.stats[0] == 2 && GameCanvas.frameCounter % 12 > 4) {
			// frameCounter % 12 > 4 shows the prompt on 7 of every 12 frames.
			g.drawImage(this.images[3], (208 - this.images[3].getWidth()) / 2, pos[1][1] + 10, 0);
		}
		else if (this.stats[0] == 3 && GameCanvas.frameCounter % 12 > 4) {
			g.drawImage(this.images[4], (208 - this.images[4].getWidth()) / 2, pos[1][1], 0);
		}

		// The marker's countdown is spent here in paint, so it lasts five painted frames at the
		// position the key handler stored.
		if (this.stats[8] > 0) {
			--this.stats[8];
			g.setClip(0, 0, 208, 208);
			g.drawImage(this.images[5], this.stats[9], this.stats[10], 0);
		}

		for (int i = 0; i < this.effectCount; ++i) {
			if (this.effects[i].state != 0) {
				this.effects[i].draw(g, 0, 0);
			}
		}

		if (GameCanvas.frameCounter % 2 == 0) {
			// stats[3] / 10 scales the 0–1000 gauge to 0–100; the last argument alternates every
			// frame.
			this.drawGauge(g, 0, 0, 208, this.stats[3] / 10, this.stats[2], true);
		}
		else {
			this.drawGauge(g, 0, 0, 208, this.stats[3] / 10, this.stats[2], false);
		}

		if (GameCanvas.state == -5 && this.phase == 59) {
			GfxUtil.drawSideIcon(g, this.game.badgeIcon, 3);
		}

	}


	/**
	 * Codes 2/50, 6/54, 8/56 and 4/52 give lamps 0, 1, 2 and 3; any other code gives -1.
	 */
	int keyToIndex(int keyCode) {
		switch (keyCode) {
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
			default:
				return -1;
		}
	}


	private void handleSequenceKey(int keyCode) {
		this.stats[9] = -1;
		// deliberate fall-through: the first matching case sets the marker position
		switch (keyCode) {
			case 2:
			case 50:
				if (this.stats[9] == -1) {
					this.stats[9] = 96;
					this.stats[10] = 93;
				}
			case 8:
			case 56:
				if (this.stats[9] == -1) {
					this.stats[9] = 96;
					this.stats[10] = 156;
				}
			case 4:
			case 52:
				if (this.stats[9] == -1) {
					this.stats[9] = 59;
					this.stats[10] = 124;
				}
			case 6:
			case 54:
				if (this.stats[9] == -1) {
					this.stats[9] = 135;
					this.stats[10] = 124;
				}

				// All four direction keys end up here. Input counts only in phase 3, comparing the
				// key's lamp with the step at stats[1].
				if (this.stats[0] == 3) {
					if (this.grid[this.stats[1]][0] == this.keyToIndex(keyCode)) {
						// The last step switches to phase 4 instead of advancing, so stats[1]
						// never passes the last row.
						if (this.grid.length > this.stats[1] + 1) {
							this.grid[this.stats[1]][1] = 4;
							++this.stats[1];
						}
						else {
							this.grid[this.stats[1]][1] = 4;
							this.stats[0] = 4;
						}

						this.stats[2] += 50;
						this.activateSprite(50, this.stats[9], this.stats[10], 2, 10);
					}
					else {
						// A wrong key shows the marker for five painted frames and starts the end
						// countdown.
						this.stats[8] = 5;
						this.stats[0] = 5;
					}
				}
				break;

			case 5:
			case 53:
				// Key 5 acts only while waiting, dealing a fresh sequence of stats[12] steps of
				// stats[13] frames each.
				if (this.stats[0] == 1) {
					this.stats[0] = 2;
					this.spawnItems(this.stats[12], this.stats[13]);
				}
				break;

			case 10:
				this.game.menuSelection = 1;
				GameCanvas.state = -4;
		}

	}


	private void idle(int keyCode) {
	}


	/**
	 * Prepares the nine-cell game. Cell states live in stats[4..12] as class * 100 + timer.
	 * stats[0] is the rise and sink time and stats[1] the hold time. stats[13] and stats[14] hold
	 * the miss marker's cell and frames. stats[15]/[16] give the period and maximum size of normal
	 * spawns, and stats[17]/[18] do the same for class-3 spawns.
	 */
	private void initPresetLevel() {

		checkGameOver();

		for (int i = 0; i < this.effectCount; ++i) {
			if (this.effects[i].state != 0) {
				this.effects[i].state = 0;
			}
		}

		this.stats[0] = 2;
		this.stats[1] = 30;
		this.stats[2] = 0;
		this.stats[3] = 1000;
		this.stats[4] = 0;
		this.stats[5] = 0;
		this.stats[6] = 0;
		this.stats[7] = 0;
		this.stats[8] = 0;
		this.stats[9] = 0;
		this.stats[10] = 0;
		this.stats[11] = 0;
		this.stats[12] = 0;
		this.stats[13] = 0;
		this.stats[14] = 0;
		this.stats[15] = 20;
		this.stats[16] = 2;
		this.stats[17] = 120;
		this.stats[18] = 0;
		// Every cell uses images[3], laid out 3 x 3 at 43-pixel columns and 30-pixel rows.
		this.grid = new short[][]{
			{3, 40, 60},
			{3, 83, 60},
			{3, 126, 60},
			{3, 40, 90},
			{3, 83, 90},
			{3, 126, 90},
			{3, 40, 120},
			{3, 83, 120},
			{3, 126, 120}
		};

		if (mode == 0) {
			this.level = 5;
		}
		else {
			// Nonzero mode starts with level 3's settings.
			this.level = 3;
			mode = 900;
			this.stats[1] = 20;
			this.stats[15] = 20;
			this.stats[16] = 3;
			this.stats[17] = 80;
			this.stats[18] = 2;
		}

	}


	/**
	 * Kind 1 gives 100, kind 2 gives 300, kind 3 gives 600 and anything else gives 700. Only cells
	 * at exactly 0 are free, so a cell still cooling down is skipped, and after six random misses
	 * nothing spawns.
	 */
	private void addSpawn(int kind) {
		// up to six tries to find a free cell
		for (int i = 0; i < 6; ++i) {
			int index = GfxUtil.randomBelow(9);
			if (this.stats[index + 4] == 0) {
				if (kind == 1) {
					this.stats[index + 4] = 100;
				}
				else if (kind == 2) {
					this.stats[index + 4] = 300;
				}
				else if (kind == 3) {
					this.stats[index + 4] = 600;
				}
				else {
					this.stats[index + 4] = 700;
				}

				break;
			}
		}
	}


	private void updateFrame() {

		// Each normal spawn tries 1 to stats[16] targets and has a 5% chance of also trying a
		// bonus, kind 3 or 4, that is, class 6 or 7.
		if (GameCanvas.frameCounter % this.stats[15] == 0) {
			int amount = GfxUtil.randomBelow(this.stats[16]) + 1;
			for (int i = 0; i < amount; ++i) {
				this.addSpawn(1);
			}

			if (GfxUtil.randomBelow(100) < 5) {
				this.addSpawn(3 + GfxUtil.randomBelow(2));
			}
		}

		if (GameCanvas.frameCounter % this.stats[17] == 0) {
			int batch = GfxUtil.randomBelow(this.stats[18]) + 1;
			for (int i = 0; i < batch; ++i) {
				this.addSpawn(2);
			}
		}

		this.updateEffects();

		// update the nine cell states (indices 4-12)
		for (int i = 4; i < 13; ++i) {
			// Class 0 is cooling down, 1 and 3 are rising or sinking, 2 and 4 are raised, 5 is
			// just hit, and 6 and 7 are bonuses.
			switch (this.stats[i] / 100) {

				case 0: {
					if (this.stats[i] % 100 > 0) {
						--this.stats[i];
					}
				}
				break;

				// With stats[0] = 2 and stats[1] = 30, a target goes 100, 101, 102 → 200, holds
				// until 230 → 150, then 151, 152 → 10, and the gauge loses 50. The > 40 test
				// separates the sinking leg, which starts at 150, from the rising one.
				case 1: {
					++this.stats[i];
					if (this.stats[i] % 100 > 40) {
						if (this.stats[i] % 100 >= 50 + this.stats[0]) {
							this.stats[i] = 10;
							this.stats[3] -= 50;
						}
					}
					else if (this.stats[i] % 100 >= this.stats[0]) {
						this.stats[i] = 200;
					}
					break;
				}

				case 2: {
					++this.stats[i];
					if (this.stats[i] % 100 >= this.stats[1]) {
						this.stats[i] = 150;
					}
					break;
				}

				// Same timing as class 1, through 400 and 350, but sinking costs nothing.
				case 3: {
					++this.stats[i];
					if (this.stats[i] % 100 > 40) {
						if (this.stats[i] % 100 >= 50 + this.stats[0]) {
							this.stats[i] = 10;
						}
					}
					else if (this.stats[i] % 100 >= this.stats[0]) {
						this.stats[i] = 400;
					}
					break;
				}

				case 4: {
					++this.stats[i];
					if (this.stats[i] % 100 >= this.stats[1]) {
						this.stats[i] = 350;
					}
					break;
				}

				// A hit sets 503, so 502, 501 and 500 are shown before the cell drops to 10.
				case 5: {
					--this.stats[i];
					if (this.stats[i] < 500) {
						this.stats[i] = 10;
					}
					break;
				}

				case 6:
				case 7: {
					++this.stats[i];
					if (this.stats[i] % 100 >= this.stats[1]) {
						this.stats[i] = 10;
					}
					break;
				}
			}
		}

		// The gauge drains 4 per frame, 250 frames from full. hitCell sets it to -1 so the game
		// ends on the next update.
		if (this.stats[3] < 0) {
			this.lastScore = this.stats[2];
			if (mode == 0) {
				this.game.insertScore(13, this.stats[2]);
			}

			this.phase = 42;
			this.stats[3] = 0;
		}
		else {
			this.stats[3] -= 4;
		}

	}


	private void paintAlt(Graphics g) {
		g.drawImage(this.images[0], 0, 208, 36);

		for (int i = 0; i < this.grid.length; ++i) {
			// The offset picks the frame of the 38-pixel strip that matches the cell's class.
			g.setClip(this.grid[i][1], this.grid[i][2], 38, 38);
			g.drawImage(this.images[this.grid[i][0]], this.grid[i][1] - this.stats[4 + i] / 100 * 38, this.grid[i][2], 0);
		}

		try {
			// The marker stays on cell stats[13] for stats[14] painted frames, then -1 turns it
			// off.
			if (this.stats[13] > -1) {
				--this.stats[14];
				if (this.stats[14] < 0) {
					this.stats[13] = -1;
				}

				g.setClip(this.grid[this.stats[13]][1] + 11, this.grid[this.stats[13]][2] + 12, 16, 16);
				g.drawImage(this.images[5], this.grid[this.stats[13]][1] + 11, this.grid[this.stats[13]][2] + 12, 0);
			}
		}
		catch (Exception e) {
			;
		}

		for (int i = 0; i < this.effectCount; ++i) {
			if (this.effects[i].state != 0) {
				this.effects[i].draw(g, 0, 0);
			}
		}

		g.setClip(0, 0, 208, 208);
		if (GameCanvas.frameCounter % 2 == 0) {
			this.drawGauge(g, 0, 0, 208, this.stats[3] / 10, this.stats[2], true);
		}
		else {
			this.drawGauge(g, 0, 0, 208, this.stats[3] / 10, this.stats[2], false);
		}

		if (GameCanvas.state == -5 && this.phase == 60) {
			GfxUtil.drawSideIcon(g, this.game.badgeIcon, 3);
		}

	}


	/**
	 * Classes 1 and 2 score; 3 and 4 end the game; 6 refills the gauge to 1000; 7 clears every
	 * active cell at 25 points and 30 gauge each; 0 and 5 do nothing.
	 */
	private void hitCell(int index) {
		int cls = this.stats[4 + index] / 100;

		if (cls <= 0 || cls >= 5) {
			if (cls == 6) {
				this.activateSpriteAt((short)3, 2, this.grid[index][1] + 16, this.grid[index][2] + 18);
				this.activateSpriteAt((short)60, 2, this.grid[index][1] + 16, this.grid[index][2] + 18);
				this.stats[3] = 1000;
				this.stats[index + 4] = 10;
			}
			else if (cls == 7) {
				// Classes 3 and 4, and this bonus cell itself, are cleared here without ending the
				// game.
				for (int i = 4; i < 13; ++i) {
					switch (this.stats[i] / 100) {
						case 1:
						case 2:
						case 3:
						case 4:
						case 6:
						case 7: {
							this.activateSpriteAt((short)3, 2, this.grid[i - 4][1] + 16, this.grid[i - 4][2] + 18);
							this.stats[2] += 25;
							this.activateSprite(25, this.grid[i - 4][1] + 18, this.grid[i - 4][2] + 18, 2, 10);
							this.stats[i] = 10;
							this.stats[3] += 30;
							if (this.stats[3] > 1000) {
								this.stats[3] = 1000;
							}
						}
					}
				}
			}
		}
		else if (cls < 3) {
			this.activateSpriteAt((short)3, 2, this.grid[index][1] + 16, this.grid[index][2] + 18);
			this.stats[2] += 25;
			this.activateSprite(25, this.grid[index][1] + 18, this.grid[index][2] + 18, 2, 10);
			this.stats[4 + index] = 503;

			// Level counts down from 5 to 1 as stats[2] + mode passes each
			// GameConstants.ENEMY_STATS[13] threshold. The else-if chain moves at most one level
			// per hit, and each step shortens the hold time and spawn periods.
			if (this.level == 2 && this.stats[2] + mode > GameConstants.ENEMY_STATS[13][0]) {
				this.level = 1;
				this.stats[1] = 8;
				this.stats[15] = 10;
				this.stats[16] = 5;
				this.stats[17] = 20;
				this.stats[18] = 4;
				this.activateSprite(0, 94, 104, 1, 15);
			}
			else if (this.level == 3 && this.stats[2] + mode > GameConstants.ENEMY_STATS[13][1]) {
				this.level = 2;
				this.stats[1] = 15;
				this.stats[15] = 15;
				this.stats[16] = 4;
				this.stats[17] = 50;
				this.stats[18] = 3;
				this.activateSprite(0, 94, 104, 1, 15);
			}
			else if (this.level == 4 && this.stats[2] + mode > GameConstants.ENEMY_STATS[13][2]) {
				this.level = 3;
				this.stats[1] = 20;
				this.stats[15] = 20;
				this.stats[16] = 3;
				this.stats[17] = 80;
				this.stats[18] = 2;
				this.activateSprite(0, 94, 104, 1, 15);
			}
			else if (this.level == 5 && this.stats[2] + mode > GameConstants.ENEMY_STATS[13][3]) {
				this.level = 4;
				this.stats[1] = 25;
				this.stats[15] = 25;
				this.stats[16] = 2;
				this.stats[17] = 100;
				this.stats[18] = 2;
				this.activateSprite(0, 94, 104, 1, 15);
			}

			// The refill per hit falls from 100 at level 5 to 25 at level 1.
			switch (this.level) {
				case 1: {
					this.stats[3] += 25;
					break;
				}
				case 2: {
					this.stats[3] += 40;
					break;
				}
				case 3: {
					this.stats[3] += 60;
					break;
				}
				case 4: {
					this.stats[3] += 80;
					break;
				}
				case 5: {
					this.stats[3] += 100;
					break;
				}
			}

			if (this.stats[3] > 1000) {
				this.stats[3] = 1000;
			}
		}
		else {
			// The cell is marked for 5 frames, and the gauge goes below zero so updateFrame ends
			// the game.
			this.stats[13] = index;
			this.stats[14] = 5;
			this.stats[3] = -1;
		}

	}


	private void handleSelectKey(int keyCode) {
		if (keyCode > 48 && keyCode < 58) {
			// Keys 49–57 become cells 0–8, counted row by row.
			this.hitCell(keyCode - '1');
		}
		else {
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


	private void ignore(int keyCode) {
	}


	/**
	 * Prepares the pairs game on a board of stats[8] columns by stats[9] rows, with stats[6] types
	 * in groups of stats[7] and a drain of stats[10] tenths per frame. Nonzero mode starts at
	 * level 3 with three types and a drain of 25.
	 */
	private void startNewLevel() {
		checkGameOver();
		for (int i = 0; i < this.effectCount; ++i) {
			if (this.effects[i].state != 0) {
				this.effects[i].state = 0;
			}
		}

		this.stats[0] = 1;
		this.stats[1] = 0;
		this.stats[2] = 0;
		this.stats[3] = 1000;
		this.stats[4] = 0;
		this.stats[5] = 0;
		this.stats[6] = 2;
		this.stats[7] = 2;
		this.stats[8] = 4;
		this.stats[9] = 4;
		this.stats[10] = 30;
		this.stats[11] = 0;
		this.stats[12] = 0;
		this.stats[13] = 0;

		if (mode == 0) {
			this.level = 1;
		}
		else {
			this.level = 3;
			this.stats[6] = 3;
			this.stats[7] = 2;
			this.stats[10] = 25;
		}

		this.buildGrid(this.stats[8], this.stats[9], this.stats[6]);
	}


	/**
	 * Fills the board with groups of stats[7] equal types, cycling through types 1..typeCount, at
	 * random cells.
	 */
	private void buildGrid(int cols, int rows, int typeCount) {
		short[][] g = new short[rows][cols];

		// ensure total cells divisible by pair group size
		while (cols * rows % this.stats[7] != 0) {
			--this.stats[7];
		}

		short type = 0;
		// A 4 x 4 board with groups of 2 and 3 types gets eight groups typed 1, 2, 3, 1, 2, 3, 1,
		// 2.
		for (int i = 0; i < cols * rows / this.stats[7]; ++i) {
			++type;
			if (type > typeCount) {
				type = 1;
			}

			for (int j = 0; j < this.stats[7]; ++j) {
				int x = GfxUtil.randomBelow(cols);
				int y = GfxUtil.randomBelow(rows);

				// A taken cell is replaced by scanning forward row by row, wrapping at the end.
				// Because the groups exactly fill the board, a free cell turns up before k reaches
				// the cell count.
				if (g[y][x] != 0) {
					int k = 0;
					while (k < cols * rows) {
						if (++x >= cols) {
							x = 0;
							if (++y >= rows) {
								y = 0;
							}
						}

						if (g[y][x] == 0) {
							g[y][x] = type;
							break;
						}
						++k;
					}
				}
				else {
					g[y][x] = type;
				}
			}
		}

		this.grid = g;
	}


	/**
	 * Tens digit 0 is face down, 1–2 turning, 3 face up, 4 matched, and 5–14 turning back; 14
	 * returns the tile to rest.
	 */
	private void processBoard() {
		this.updateEffects();

		int emptyCells   = 0;
		int filledCells  = 0;
		int matchedCells = 0;
		int matchedType  = 0;

		for (int row = 0; row < this.stats[9]; ++row) {
			for (int col = 0; col < this.stats[8]; ++col) {

				switch (this.grid[row][col] / 10) {
					case 0: {
						++emptyCells;
						break;
					}

					// A turning tile advances one step per frame, so 10 is face up two frames
					// later.
					case 1:
					case 2: {
						this.grid[row][col] += 10;
						break;
					}

					case 3: {
						if (matchedType == 0) {
							matchedType = this.grid[row][col] % 10;
						}
						else if (matchedType != this.grid[row][col] % 10) {
							matchedType = -1;
						}

						++matchedCells;
						break;
					}

					case 4: {
						++filledCells;
						break;
					}

					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13: {
						this.grid[row][col] += 10;
						break;
					}

					case 14: {
						this.grid[row][col] -= 140;
						--this.stats[1];
					}
				}
			}
		}

		int cellW  = 40;
		int cellH  = 45;
		// For 4 x 4 this centres the board at x 24 and y 27, below a 25-pixel band.
		int gridX  = (208 - this.stats[8] * cellW) / 2;
		int gridY  = (185 - this.stats[9] * cellH) / 2 + 25;

		// A match needs every face-up tile to share one type and to number exactly stats[7]. Each
		// matched tile is worth 15 points and 75 gauge.
		if (matchedType > 0 && matchedCells == this.stats[7]) {
			for (int row = 0; row < this.stats[9]; ++row) {
				for (int col = 0; col < this.stats[8]; ++col) {
					if (this.grid[row][col] / 10 == 3) {
						this.grid[row][col] += 10;
						this.stats[2] += 15;
						this.stats[3] += 75;
						if (this.stats[3] > 1000) {
							this.stats[3] = 1000;
						}

						this.activateSpriteAt((short)3, 2, gridX + cellW * col + 17, gridY + cellH * row + 20);
						this.activateSprite(15, gridX + cellW * col + 17, gridY + cellH * row + 20, 2, 10);

						--this.stats[1];
					}
				}
			}
		}
		else if (matchedType == -1) {
			for (int row = 0; row < this.stats[9]; ++row) {
				for (int col = 0; col < this.stats[8]; ++col) {
					if (this.grid[row][col] / 10 == 3) {
						// Mixed types jump to 50, then count up to 140 and return face down.
						this.grid[row][col] += 20;
					}
				}
			}
		}

		// When every tile is matched, each restarts at 60, reaches 140 after eight frames and
		// rests on the next, all together.
		if (filledCells >= this.stats[9] * this.stats[8]) {
			this.activateSprite(0, 104, 104, 1, 15);
			this.stats[3] += 200;
			if (this.stats[3] > 1000) {
				this.stats[3] = 1000;
			}

			this.stats[0] = 2;

			for (int row = 0; row < this.stats[9]; ++row) {
				for (int col = 0; col < this.stats[8]; ++col) {
					this.grid[row][col] = (short)(60 + this.grid[row][col] % 10);
				}
			}
		}

		// The level rises only once the cleared board has settled. stats[1] is zeroed because the
		// settling ran it down once per tile.
		if (emptyCells >= this.stats[9] * this.stats[8] && this.stats[0] == 2) {
			++this.level;
			switch (this.level) {

				case 2: {
					this.stats[10] = 20;
					break;
				}

				case 3:
				case 4: {
					this.stats[6]  = 3;
					this.stats[7]  = 2;
					this.stats[10] = 25;
					break;
				}

				case 5:
				case 6: {
					this.stats[6]  = 4;
					this.stats[7]  = 2;
					this.stats[10] = 30;
					break;
				}

				default: {
					this.stats[6]  = 5;
					this.stats[7]  = 2;
					this.stats[10] += 5;
				}
			}

			this.buildGrid(this.stats[8], this.stats[9], this.stats[6]);
			this.stats[0] = 1;
			this.stats[1] = 0;
		}

		if (this.stats[3] < 0) {
			this.lastScore = this.stats[2];
			if (mode == 0) {
				this.game.insertScore(14, this.stats[2]);
			}

			this.phase = 42;
			this.stats[3] = 0;
		}
		else {

			// With stats[10] = 25 the gauge loses 2 per frame, plus 1 more every 6th frame (11 -
			// 5).
			this.stats[3] -= this.stats[10] / 10;
			if (this.stats[10] % 10 != 0 && GameCanvas.frameCounter % (11 - this.stats[10] % 10) == 0) {
				--this.stats[3];
			}
		}

	}

  /*
  * Runs a set of game screens as a state machine keyed by the numbers 42 to 62. phase names the
  * wanted screen, and tick runs that screen's set-up once when phase differs from frame, then
  * copies phase into frame. exitState, renderFrame, onKeyDown and onKeyUp all switch on frame, so a
  * new phase only reaches updates, drawing and input after the next tick. The screens share the
  * stats array, the sprites and effects pools, images and grid, and the meaning of each depends on
  * the active screen. Screen 61 is a grid with a wrapping cursor, screen 62 is a draining-timer
  * game played with digit keys, and screen 42 tallies the last score into a total.
  */

    public Image gameOverImage;

    int recovery = 0;

    int cursorMode = 0;

    byte cursorPos;

    byte[] particleType;

    int[] particleX;

    int[] cellIds;

    boolean hit = false;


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
                game.insertScore(15, stats[1]);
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
        this.particleState = new byte[5];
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

  /*
  * Draws and runs a level's results screen, then lets the player type a short name for a ranked
  * score and choose between two follow-up options. The stage counter bonus2 drives both halves.
  * drawStage picks what to paint from its value, and handleKey reads it to decide what each key
  * does, jumping it between 193, 200, 293, 300 and 400. drawBackdrop paints the panel: the three
  * target scores from GameCanvas.scores, the earned score, and a sprite chosen by getStars, with
  * drawTiledImage drawing the numbers. paintState and updateState forward to per-level paint and
  * setup methods picked by the static counter.
  */

   public Image digit4Image;

   /**
    * Countdown per sparkle beside the rank sprite. 10 and 8 show the first 16-pixel frame of
    * backImage, 9 the second, and 7..1 show nothing; at 0 or below the sparkle may respawn.
    * particleX and cellIds hold its x and y.
    */
   byte[] particleState;


   /**
    * Paints the panel shifted left by offsetX: 0 is in place and 208 or more is fully off screen.
    * row * 17 goes to drawRing, so passing the frame counter turns the ring. The slots, digits and
    * sprite each narrow the clip to their own rectangle and leave it narrowed, which is why
    * drawStage resets the clip after calling this.
    */
   private void drawBackdrop(Graphics graphics, int offsetX, int row) {
      int top = 34;
      graphics.setColor(10476030);
      graphics.fillRect(-offsetX, 0, 208, 208);
      graphics.setColor(234995);
      graphics.fillRect(-offsetX, 0, 208, 22);
      graphics.setColor(1500403);
      graphics.fillRect(-offsetX, 173, 208, 15);
      graphics.setColor(37619);
      graphics.fillRect(-offsetX, 188, 208, 10);
      graphics.setColor(26867);
      graphics.fillRect(-offsetX, 198, 208, 10);
      graphics.setColor(16777215);
      graphics.fillRect(-offsetX, top - 5, 208, 5);
      graphics.fillRect(-offsetX, top + 120, 208, 5);
      graphics.setColor(1554941);
      graphics.fillRect(-offsetX, top, 208, 120);
      graphics.setColor(16777215);
      graphics.fillRoundRect(64 - offsetX, top - 15, 80, 24, 20, 20);
      graphics.setColor(14085366);
      graphics.fillRoundRect(66 - offsetX, top - 13, 76, 20, 20, 20);
      graphics.setColor(16773686);
      graphics.fillRect(-offsetX, top + 30, 208, 70);
      // The ring is clipped to the 70-pixel band so it shows only inside it.
      graphics.setClip(-offsetX, top + 30, 208, 70);
      this.game
         .drawRing(
            graphics, -30 - offsetX, top, 268, 130, 16758326, 20, 8, row * 17
         );
      graphics.fillArc(86 - offsetX, top + 47, 36, 36, 0, 360);
      graphics.setColor(16773686);
      graphics.fillArc(89 - offsetX, top + 50, 30, 30, 0, 360);
      graphics.setColor(16777215);
      graphics.fillArc(92 - offsetX, top + 53, 24, 24, 0, 360);
      // Left edges of the three 42-wide target circles, placing them at 6..48, 83..125 and
      // 160..202.
      int[] slotX = new int[]{6, 83, 160};

      for (int i = 0; i < 3; i++) {
         // Reset on every pass because the previous pass left the clip narrowed to an icon or a
         // digit.
         graphics.setClip(0, 0, 208, 208);
         graphics.setColor(16758326);
         graphics.fillArc(slotX[i] - offsetX, top + 103, 42, 42, 0, 360);
         graphics.setColor(16773686);
         graphics.fillArc(
            slotX[i] + 3 - offsetX, top + 106, 36, 36, 0, 360
         );
         // iconImage holds 16-pixel icons side by side. Shifting it left by 16 * (2 - i) shows
         // icon 2 in slot 0, icon 1 in slot 1 and icon 0 in slot 2.
         graphics.setClip(
            slotX[i] - offsetX + 13, top + 105, 16, 16
         );
         graphics.drawImage(
            this.iconImage,
            slotX[i] - offsetX + 13 - 16 * (2 - i),
            top + 105,
            0
         );
         // drawTiledImage takes the right edge, so adding half the width (digits are 8 wide)
         // centres the number on slotX + 21. Three digits run from +9 to +33.
         int textWidth = new StringBuffer()
            .append(GameCanvas.scores[15 + counter][i])
            .append("")
            .toString()
            .length()
            * 4;
         this.drawTiledImage(graphics,
            this.bubbleImage,
            slotX[i] - offsetX + 21 + textWidth,
            top + 124,
            GameCanvas.scores[15 + counter][i],
            8,
            11,
            false
         );
      }

      // Same centring on x 104 with 12-wide digits: a recovery of 250 gives right edge 122 and
      // left edge 86.
      this.drawTiledImage(
         graphics,
         this.digit4Image,
         104 + new StringBuffer().append(this.recovery).append("").toString().length() * 6 - offsetX,
         top - 10,
         this.recovery,
         12,
         15,
         false
      );
      int reelX = 95;
      int reelY = top + 52;
      // Limits drawing to one 18 by 25 frame of the digitImage strip.
      ClipHelper.clipTo(
         graphics,
         reelX - offsetX,
         reelY,
         18,
         25,
         ClipHelper.frameColors[0],
         ClipHelper.frameColors[1],
         ClipHelper.frameColors[2],
         ClipHelper.frameColors[3]
      );
      if (this.animFrame <= 0) {
         if (this.getStars(counter, this.recovery) == -1) {
            // With no rank the strip is shifted by 216, showing frame 12 (12 * 18).
            graphics.drawImage(this.digitImage, reelX - 216 - offsetX, reelY, 0);
         } else {
            // Each rank owns four frames, stepped every two ticks. Rank 1 at frameCounter 5 picks
            // frame 4 + 2 = 6, drawn 108 pixels left of reelX.
            graphics.drawImage(
               this.digitImage,
               reelX
                  - ((this.getStars(counter, this.recovery) * 4 + GameCanvas.frameCounter % 8 / 2) * 18),
               reelY,
               0
            );

            // Rank -1 never reaches here, so 3 to 5 sparkles run, and the three sparkle arrays
            // need at least 5 entries.
            for (int idx = 0; idx < this.getStars(counter, this.recovery) + 3; idx++) {
               if (this.particleState[idx] < 1) {
                  // An idle sparkle gets a 30 percent chance per frame to restart at 10, within a
                  // 20 by 25 area offset 5 pixels up and left of the sprite.
                  if (GfxUtil.randomBelow(100) < 30) {
                     this.particleState[idx] = 10;
                     this.particleX[idx] = reelX - 5 + GfxUtil.randomBelow(20);
                     this.cellIds[idx] = reelY - 5 + GfxUtil.randomBelow(25);
                  }
               } else if (this.particleState[idx] == 9) {
                  ClipHelper.clipTo(
                     graphics,
                     this.particleX[idx],
                     this.cellIds[idx],
                     16,
                     16
                  );
                  graphics.drawImage(
                     this.backImage,
                     this.particleX[idx] - 16,
                     this.cellIds[idx],
                     0
                  );
                  this.particleState[idx]--;
               } else if (this.particleState[idx] == 10
                  || this.particleState[idx] == 8) {
                  ClipHelper.clipTo(
                     graphics,
                     this.particleX[idx],
                     this.cellIds[idx],
                     16,
                     16
                  );
                  graphics.drawImage(
                     this.backImage,
                     this.particleX[idx],
                     this.cellIds[idx],
                     0
                  );
                  this.particleState[idx]--;
               } else {
                  // States 7 down to 1 only count down, so each sparkle shows three frames and
                  // then waits before it can respawn.
                  this.particleState[idx]--;
               }
            }

            // Top rank adds confetti through the particle groups held by game, recolouring each
            // group at random every frame.
            if (this.getStars(counter, this.recovery) == 2) {
               graphics.setClip(0, 0, 208, 208);

               for (int idx = 0; idx < this.game.particles.length; idx++) {
                  if (this.game.particles[idx] != null) {
                     // A group whose update returns true is dropped by nulling its slot.
                     if (this
                        .game
                        .updateParticles(this.game.particles[idx])) {
                        this.game.particles[idx] = (int[][])null;
                     }
                  }
               }

               // On every seventh frame, with a 60 percent chance, a new group starts at a random
               // x, 50 pixels above the screen.
               if (GameCanvas.frameCounter % 7 == 0 && GfxUtil.randomBelow(100) < 60) {
                  this.game
                     .spawnParticles(
                        -1, 20, GfxUtil.randomBelow(208), -50, 18, 18, 60
                     );
               }

               for (int idx = 0; idx < this.game.particles.length; idx++) {
                  int[] colors = new int[]{16721046, 681673, 1684480};
                  if (this.game.particles[idx] != null) {
                     this.game
                        .drawParticles(
                           graphics,
                           this.game.particles[idx],
                           colors[GfxUtil.randomBelow(3)],
                           -1,
                           5,
                           false
                        );
                  }
               }
            }
         }
      }
   }


   /**
    * Chooses the picture from bonus2. Below 30 the level's own screen from paintState stays
    * underneath while hintImage2 animates, and from 22 the panel slides over it. 30 to 44 draw
    * nothing here. Above 44 the panel is static and may carry one of three menu boxes.
    */
   private void drawStage(Graphics graphics) {
      if (this.bonus2 < 9) {
         this.paintState(graphics, counter);
         // The upper half is drawn (8 - bonus2) * 25 pixels left of centre and the lower half the
         // same distance right: 200 each way at 0, meeting at 8. The lower clip starts halfway
         // down while the image is drawn at 94, so only the lower half appears. Anchor 20 is
         // top-left.
         graphics.setClip(
            (208 - this.hintImage2.getWidth()) / 2
               - (8 - this.bonus2) * 25,
            94,
            this.hintImage2.getWidth(),
            this.hintImage2.getHeight() / 2
         );
         graphics.drawImage(
            this.hintImage2,
            (208 - this.hintImage2.getWidth()) / 2
               - (8 - this.bonus2) * 25,
            94,
            20
         );
         graphics.setClip(
            (208 - this.hintImage2.getWidth()) / 2
               + (8 - this.bonus2) * 25,
            94 + this.hintImage2.getHeight() / 2,
            this.hintImage2.getWidth(),
            this.hintImage2.getHeight() / 2
         );
         graphics.drawImage(
            this.hintImage2,
            (208 - this.hintImage2.getWidth()) / 2
               + (8 - this.bonus2) * 25,
            94,
            20
         );
      } else if (this.bonus2 < 22) {
         this.paintState(graphics, counter);
         graphics.setClip(
            (208 - this.hintImage2.getWidth()) / 2,
            94,
            this.hintImage2.getWidth(),
            this.hintImage2.getHeight()
         );
         graphics.drawImage(
            this.hintImage2, (208 - this.hintImage2.getWidth()) / 2, 94, 20
         );
      } else if (this.bonus2 < 30) {
         this.paintState(graphics, counter);
         graphics.setClip(
            (208 - this.hintImage2.getWidth()) / 2,
            94,
            this.hintImage2.getWidth(),
            this.hintImage2.getHeight()
         );
         graphics.drawImage(
            this.hintImage2, (208 - this.hintImage2.getWidth()) / 2, 94, 20
         );
         graphics.setClip(0, 0, 208, 208);
         // Offset 208 * (29 - bonus2) / 6 slides the panel in from the right: 242 (off screen) at
         // 22, 34 at 28, 0 at 29.
         this.drawBackdrop(
            graphics, 208 * (29 - this.bonus2) / 6, 0
         );
      }

      if (this.bonus2 > 44) {
         int baseY = 44;
         this.drawBackdrop(graphics, 0, GameCanvas.frameCounter);
         ClipHelper.setClipRect(0, 0, 208, 208);
         ClipHelper.clipTo(graphics, 0, 0, 208, 208);
         // The name box opens over 293..299 with step bonus2 - 293 out of 7. Letters are accepted
         // only at 300.
         if (this.bonus2 >= 293 && this.bonus2 <= 300) {
            GfxUtil.drawProgressBox(
               graphics,
               5,
               baseY + 20,
               198,
               80,
               this.bonus2 - 293,
               7,
               this.multiplier
            );
            graphics.setColor(16777215);
            int textX = 84;
            int textY = 72;
            GameCanvas.smallFont
               .drawText(
                  graphics,
                  TextTable.nameEntryText,
                  104,
                  baseY + 40,
                  17
               );
            // The name is split at the cursor: stored letters before it, then the charIndex
            // candidate, then any stored letters after the one it covers.
            GameCanvas.largeFont
               .drawText(
                  graphics,
                  new StringBuffer()
                     .append("")
                     .append(this.text.substring(0, this.cursorPos - 1))
                     .toString(),
                  textX,
                  baseY + textY,
                  0
               );
            graphics.setColor(3702218);
            // Drawn only on even frames, so the underline under the candidate blinks.
            if (GameCanvas.frameCounter % 2 == 0) {
               graphics.drawLine(
                  textX
                     + PagedTextBox.measureWidth(
                        this.text.substring(0, this.cursorPos - 1)
                     ),
                  baseY + textY + PagedTextBox.getLineHeight(),
                  textX
                     + PagedTextBox.measureWidth(
                        this.text.substring(0, this.cursorPos - 1)
                     )
                     + PagedTextBox.measureWidth(
                        new StringBuffer()
                           .append("")
                           .append(TextTable.letters[this.charIndex])
                           .toString()
                     ),
                  baseY + textY + PagedTextBox.getLineHeight()
               );
            }

            graphics.setColor(16765205);
            GameCanvas.largeFont
               .drawText(
                  graphics,
                  new StringBuffer()
                     .append("")
                     .append(TextTable.letters[this.charIndex])
                     .toString(),
                  textX
                     + PagedTextBox.measureWidth(
                        this.text.substring(0, this.cursorPos - 1)
                     ),
                  baseY + textY,
                  0
               );
            // Only when the cursor is inside the name; substring(cursorPos) skips the letter the
            // candidate stands over.
            if (this.cursorPos - 1 < this.text.length()) {
               GameCanvas.largeFont
                  .drawText(
                     graphics,
                     new StringBuffer()
                        .append("")
                        .append(this.text.substring(this.cursorPos))
                        .toString(),
                     textX
                        + PagedTextBox.measureWidth(
                           this.text.substring(0, this.cursorPos - 1)
                        )
                        + PagedTextBox.measureWidth(
                           new StringBuffer()
                              .append("")
                              .append(TextTable.letters[this.charIndex])
                              .toString()
                        ),
                     baseY + textY,
                     0
                  );
            }

            GfxUtil.drawSideIcon(
               graphics, this.game.badgeIcon, 2
            );
         } else if (this.bonus2 == 400) {
            // The confirmation box is fully open. The name is centred on x 104 and underlined
            // across length times charWidth.
            GfxUtil.drawProgressBox(
               graphics,
               5,
               baseY + 20,
               198,
               80,
               7,
               7,
               this.multiplier
            );
            graphics.setColor(3702218);
            GameCanvas.largeFont
               .drawText(
                  graphics,
                  new StringBuffer().append("").append(this.text).toString(),
                  104,
                  baseY + 37,
                  17
               );
            graphics.drawLine(
               104
                  - this.text.length() * GameCanvas.largeFont.charWidth / 2,
               baseY + 37 + PagedTextBox.getLineHeight(),
               104
                  + this.text.length() * GameCanvas.largeFont.charWidth / 2,
               baseY + 37 + PagedTextBox.getLineHeight()
            );
            byte offset1 = 0;
            byte offset2 = 0;
            // The arrow sits on the upper row when running is true, and 20 pixels lower otherwise.
            this.game
               .drawArrow(
                  graphics,
                  44,
                  baseY + 59 + (this.running ? 0 : 20),
                  1,
                  true
               );
            graphics.setClip(0, 0, 208, 208);
            if (this.running) {
               offset1 = this.dir;
            } else {
               offset2 = this.dir;
            }

            GameCanvas.largeFont
               .drawText(
                  graphics,
                  TextTable.playAgainText,
                  104,
                  baseY + 59 + offset1,
                  17
               );
            GameCanvas.largeFont
               .drawText(
                  graphics, TextTable.quitText, 104, baseY + 79 + offset2, 17
               );
            GfxUtil.drawSideIcon(
               graphics, this.game.badgeIcon, 2
            );
         } else if (this.bonus2 >= 190) {
            // From 190 the result box opens with step bonus2 - 193 and is full at 200, the only
            // value where handleKey toggles the selection.
            GfxUtil.drawProgressBox(
               graphics,
               5,
               baseY + 20,
               198,
               80,
               this.bonus2 - 193,
               7,
               this.multiplier
            );
            GameCanvas.smallFont
               .drawText(
                  graphics, TextTable.winTitle, 104, baseY + 30, 17
               );
            graphics.setColor(5350911);
            byte offset1 = 0;
            byte offset2 = 0;
            // Arrow and selection offset appear only once the box is full. The arrow x is 15
            // pixels left of the centred selected label.
            if (this.bonus2 - 193 == 7) {
               this.game
                  .drawArrow(
                     graphics,
                     104
                        - (
                           this.running
                              ? TextTable.winText.length()
                                    * GameCanvas.largeFont.charWidth
                                    / 2
                              : TextTable.loseText.length()
                                 * GameCanvas.largeFont.charWidth
                                 / 2
                        )
                        - 15,
                     baseY + 59 + (this.running ? 0 : 20),
                     1,
                     true
                  );
               graphics.setClip(0, 0, 208, 208);
               if (this.running) {
                  offset1 = this.dir;
               } else {
                  offset2 = this.dir;
               }
            }

            GameCanvas.largeFont
               .drawText(
                  graphics, TextTable.winText, 104, baseY + 59 + offset1, 17
               );
            GameCanvas.largeFont
               .drawText(
                  graphics, TextTable.loseText, 104, baseY + 79 + offset2, 17
               );
         }
      }

      // From 54 upward icon 1 is drawn as well, on top of the icon 2 that the menus draw.
      if (this.bonus2 > 53) {
         GfxUtil.drawSideIcon(graphics, this.game.badgeIcon, 1);
      }
   }


   /**
    * Returns str with the character at index replaced by ch; substring exceptions are swallowed.
    * At index equal to the length the tail stays empty, so ch is appended ("AB", 2 gives "ABC").
    * An empty str at index 0 yields just ch.
    */
   private String replaceChar(String str, char ch, int index) {
      String head = "";
      String tail = "";

      try {
         if (index != 0) {
            head = str.substring(0, index);
         }

         tail = str.substring(index + 1);
      } catch (Exception ignored) {
      }

      return new StringBuffer().append(head).append(ch).append(tail).toString();
   }


   /**
    * Interprets a key by stage: 300 edits the name, 400 runs the confirmation menu, and any other
    * value drives the result menu and leaving the screen.
    */
   private void handleKey(int value) {
      if (this.bonus2 == 300) {
         switch (value) {
            case 2:
               // Previous letter, stopping at index 0.
               if (this.charIndex > 0) {
                  this.charIndex--;
               }
               break;
            case 3:
               // Deletes the last stored letter and makes it the candidate past the end: "ABC"
               // becomes "AB" with cursorPos 3 and charIndex 2.
               if (this.text.length() > 1) {
                  this.charIndex = this.text.charAt(this.text.length() - 1) - 65;
                  this.cursorPos = (byte)this.text.length();
                  this.text = this.text.substring(0, this.text.length() - 1);
                  this.cursorMode = 0;
               } else if (this.text.length() == 1) {
                  this.charIndex = this.text.charAt(0) - 65;
                  this.cursorPos = 1;
                  this.text = "";
                  this.cursorMode = 50;
               }
               break;
            case 4:
               // Moving left writes the candidate at the cursor (appending when the cursor is past
               // the end), then reads the new position's letter back. "AB", cursorPos 3, candidate
               // 'C' becomes "ABC", cursorPos 2, candidate 'B'.
               if (this.cursorPos > 1) {
                  this.text = this.replaceChar(
                     this.text,
                     TextTable.letters[this.charIndex],
                     this.cursorPos - 1
                  );
                  this.cursorPos--;
               }

               if (this.text.length() > 0) {
                  this.charIndex = this.text.charAt(this.cursorPos - 1) - 65;
               }
               break;
            case 5:
            case 6:
               // The cursor stops at 5, so a name holds at most five letters.
               if (this.cursorPos < 5) {
                  if (this.cursorPos >= this.text.length()) {
                     // Past the end the candidate is appended and the next one starts at index 0
                     // with cursorMode 50, so a following '2' press steps to 1 rather than
                     // restarting.
                     if (this.cursorPos != this.text.length()) {
                        this.text = new StringBuffer()
                           .append(this.text)
                           .append(TextTable.letters[this.charIndex])
                           .toString();
                     }

                     this.cursorPos++;
                     this.charIndex = 0;
                     this.cursorMode = 50;
                  } else {
                     // Inside the name the candidate overwrites its letter and the next letter
                     // becomes the candidate. If that was the last letter it is cut off to restore
                     // the past-end form: "ABC" at 2 becomes "AB" at 3 with candidate 'C'.
                     this.text = this.replaceChar(
                        this.text,
                        TextTable.letters[this.charIndex],
                        this.cursorPos - 1
                     );
                     this.charIndex = this.text.charAt(this.cursorPos) - 65;
                     this.cursorPos++;
                     if (this.cursorPos == this.text.length()) {
                        if (this.text.length() > 1) {
                           this.text = this.text.substring(0, this.text.length() - 1);
                        } else {
                           this.text = "";
                        }
                     }
                  }
               }
               break;
            case 8:
               // Next letter, capped at the last one. Clearing cursorMode makes the next keypad
               // press start from its key's first letter.
               if (this.charIndex < TextTable.letters.length - 1) {
                  this.charIndex++;
               }

               this.cursorMode = 0;
               break;
            case 10:
               // Stores the candidate, appended or in place, and opens confirmation at 400 with
               // the upper row selected.
               if (this.cursorPos >= this.text.length()) {
                  this.text = new StringBuffer()
                     .append(this.text)
                     .append(TextTable.letters[this.charIndex])
                     .toString();
                  this.cursorPos++;
                  this.charIndex = 0;
               } else {
                  this.text = this.replaceChar(
                     this.text,
                     TextTable.letters[this.charIndex],
                     this.cursorPos - 1
                  );
                  this.charIndex = this.text.charAt(this.cursorPos) - 65;
                  this.cursorPos++;
               }

               this.running = true;
               this.bonus2 = 400;
               break;
            // keypad keys '2'..'9': multi-tap cycling through the letters printed on the key
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
               if (this.cursorMode != value) {
                  this.charIndex = -1;
               }

               this.cursorMode = value;
               // A new key resets charIndex to -1, so the pre-increment starts at 0. Keys '2'..'6'
               // own three letters from (value - 50) * 3, and the remainder cycles them: key '3'
               // gives 3, 4, 5, 3.
               this.charIndex = (value - 50) * 3 + ++this.charIndex % 3;
               break;
            case 55:
               if (this.cursorMode != value) {
                  this.charIndex = -1;
               }

               this.cursorMode = value;
               // Key '7' owns four letters from 15. On a fresh press, 0 - 15 leaves a Java
               // remainder of -3, giving 12, and the check below lifts it to 15. Later presses
               // cycle 15..18.
               this.charIndex = (value - 50) * 3
                  + (++this.charIndex - (value - 50) * 3) % 4;
               if (this.charIndex < (value - 50) * 3) {
                  this.charIndex = (value - 50) * 3;
               }
               break;
            case 56:
               if (this.cursorMode != value) {
                  this.charIndex = -1;
               }

               this.cursorMode = value;
               // Key '8' starts one later, covering 19..21, with the same clamp for a fresh press.
               this.charIndex = (value - 50) * 3
                  + 1
                  + (++this.charIndex - ((value - 50) * 3 + 1)) % 3;
               if (this.charIndex < (value - 50) * 3 + 1) {
                  this.charIndex = (value - 50) * 3 + 1;
               }
               break;
            case 57:
               if (this.cursorMode != value) {
                  this.charIndex = -1;
               }

               this.cursorMode = value;
               // Key '9' covers four letters, 22..25.
               this.charIndex = (value - 50) * 3
                  + 1
                  + (++this.charIndex - ((value - 50) * 3 + 1)) % 4;
               if (this.charIndex < (value - 50) * 3 + 1) {
                  this.charIndex = (value - 50) * 3 + 1;
               }
         }
      } else if (this.bonus2 == 400) {
         switch (value) {
            case 2:
            case 8:
            case 50:
            case 56:
               // The confirmation rows toggle on the same keys that step letters.
               this.running = !this.running;
               break;
            case 3:
               // Back to editing restores the last stored letter as the candidate, as deleting
               // does, but keeps cursorMode.
               this.bonus2 = 300;
               if (this.text.length() > 1) {
                  this.charIndex = this.text.charAt(this.text.length() - 1) - 65;
                  this.cursorPos = (byte)this.text.length();
                  this.text = this.text.substring(0, this.text.length() - 1);
               } else if (this.text.length() == 1) {
                  this.charIndex = this.text.charAt(0) - 65;
                  this.cursorPos = 1;
                  this.text = "";
               }
               break;
            case 5:
            case 10:
            case 53:
               // The upper row accepts the name and moves to the result menu at 200 with ended
               // set. The lower row returns to editing.
               if (this.running) {
                  this.ended = true;
                  this.bonus2 = 200;
               } else {
                  this.bonus2 = 300;
                  if (this.text.length() > 1) {
                     this.charIndex = this.text.charAt(this.text.length() - 1) - 65;
                     this.cursorPos = (byte)this.text.length();
                     this.text = this.text.substring(0, this.text.length() - 1);
                  } else if (this.text.length() == 1) {
                     this.charIndex = this.text.charAt(0) - 65;
                     this.cursorPos = 1;
                     this.text = "";
                  }
               }
         }
      } else {
         switch (value) {
            case 2:
            case 8:
            case 50:
            case 56:
               if (this.bonus2 == 200) {
                  this.running = !this.running;
               }
               break;
            case 5:
            case 10:
            case 53:
               // Confirm is ignored while bonus2 is below 53.
               if (this.bonus2 < 25
                  || this.bonus2 < 35
                  || this.bonus2 < 53) {
                  break;
               }

               if (this.lastScore != 0) {
                  this.recovery = this.recovery + this.lastScore;
                  this.lastScore = 0;
                  break;
               }

               if (this.bonus2 == 200) {
                  if (this.running) {
                     // The upper row sets phase for the current level. The lower row, with mode
                     // set, releases resources and hands control back to GameCanvas.
                     this.phase = 46 + counter;
                  } else if (mode != 0) {
                     this.releaseResources();
                     GameCanvas.state = -17;
                     GameCanvas.inBattle = false;
                  } else {
                     // With mode 0, No is refused, so this screen stays and keeps its images.
                     return;
                  }

                  ClipHelper.setClipRect(0, 0, 208, 208);
                  if (this.ended) {
                     // Names from slot 2 - stars onward shift one place toward index 2, then the
                     // new name is written. Rank 2 moves 1 to 2 and 0 to 1 and writes 0; rank 0
                     // moves nothing and writes 2. Name entry opens only when getStars is above
                     // -1, keeping the index in 0..2.
                     for (int slot = 2; slot > 2 - this.getStars(counter, this.recovery); slot--) {
                        GameCanvas.playerNames[counter - 1][slot] = GameCanvas.playerNames[counter - 1][slot - 1];
                     }

                     GameCanvas.playerNames[counter - 1][
                            2 - this.getStars(counter, this.recovery)
                           ] = this.text;
                     GameCanvas.playerName = this.text;
                     this.game.saveRecord(1);
                     this.game.insertScore(15 + counter, this.recovery);
                  }

                  // Images and sparkle arrays are dropped and music stopped, so drawBackdrop must
                  // not run again until they are reloaded.
                  this.digitImage = null;
                  this.hintImage2 = null;
                  this.iconImage = null;
                  this.backImage = null;
                  this.particleState = null;
                  this.particleX = null;
                  this.cellIds = null;
                  if (this.game.musicPlaying) {
                     this.game.musicPlaying = false;
                     GameCanvas.sound.release();
                     GameCanvas.sound.reset();
                  }

                  System.gc();
               } else {
                  // A ranked score with mode set jumps to the name box at 293; otherwise the
                  // result menu starts at 193 with the upper row selected. A stage already past
                  // either start is kept.
                  if (mode != 0 && this.getStars(counter, this.recovery) > -1) {
                     if (this.bonus2 < 293) {
                        this.bonus2 = 293;
                     }

                     return;
                  }

                  if (this.bonus2 < 193) {
                     this.bonus2 = 193;
                  }

                  this.running = true;
               }
         }

         return;
      }
   }


   private void onIdle(int value) {
   }


   /**
    * Adds 46 so states 1..16 land on 47..62; other states draw nothing.
    */
   public void paintState(Graphics graphics, int state) {
      switch (state + 46) {
         case 47:
            this.paintBoard2(graphics);
            break;
         case 48:
            this.paintStage(graphics);
            break;
         case 49:
            this.paintEnd(graphics);
            break;
         case 50:
            this.paint(graphics);
            break;
         case 51:
            this.paintScrolling(graphics);
            break;
         case 52:
            this.drawScenery(graphics);
            break;
         case 53:
            this.render(graphics);
            break;
         case 54:
            this.paintGame(graphics);
            break;
         case 55:
            this.paintGame2(graphics);
            break;
         case 56:
            this.paintBubbles(graphics);
            break;
         case 57:
            this.paintBoard(graphics);
            break;
         case 58:
            this.drawHud(graphics);
            break;
         case 59:
            this.paintPlay(graphics);
            break;
         case 60:
            this.paintAlt(graphics);
            break;
         case 61:
            this.paintExtra(graphics);
            break;
         case 62:
            this.paintIntro(graphics);
      }
   }


   public void updateState(int state) {
      switch (state + 46) {
         case 47:
            this.resetBoard2();
            break;
         case 48:
            this.initLevel2();
            break;
         case 49:
            this.prepareBoard();
            break;
         case 50:
            this.updateBoard();
            break;
         case 51:
            this.init();
            break;
         case 52:
            this.restart();
            break;
         case 53:
            this.resetGame();
            break;
         case 54:
            this.startLevel();
            break;
         case 55:
            this.initPlayState();
            break;
         case 56:
            this.startBubbleLevel();
            break;
         case 57:
            // Exceptions from this level's setup are printed, not passed on.
            try {
               this.resetBoard();
            } catch (Exception ex) {
               ex.printStackTrace();
            }
            break;
         case 58:
            this.startLevel2();
            break;
         case 59:
            this.resetAll();
            break;
         case 60:
            this.initPresetLevel();
            break;
         case 61:
            this.startNewLevel();
            break;
         case 62:
            this.initLevel3();
      }
   }


   /**
    * Moves the draw offset up to speed pixels toward the target, splitting speed between the axes
    * by remaining distance, and returns true until it arrives. From (0,0) to (30,10) at speed 8,
    * stepY = 80 / 40 = 2 and stepX = 6. Already at the target it returns false, which also keeps
    * the divisor non-zero.
    */
   public boolean moveToward(Sprite sprite, int targetX, int targetY, int speed) {
      int unusedX = 0;
      int unusedY = 0;
      if (sprite.drawOffsetX == targetX && sprite.drawOffsetY == targetY) {
         return false;
      } else {
         int stepY = Math.abs(targetY - sprite.drawOffsetY) * speed
            / (
               Math.abs(targetX - sprite.drawOffsetX)
                  + Math.abs(targetY - sprite.drawOffsetY)
            );
         int stepX = speed - stepY;
         // Steps are clamped to the remaining distance, so there is no overshoot. Integer division
         // may leave the short axis at 0 until the long axis finishes.
         if (stepX > Math.abs(sprite.drawOffsetX - targetX)) {
            stepX = Math.abs(sprite.drawOffsetX - targetX);
         }

         if (stepY > Math.abs(sprite.drawOffsetY - targetY)) {
            stepY = Math.abs(sprite.drawOffsetY - targetY);
         }

         if (sprite.drawOffsetX > targetX) {
            sprite.drawOffsetX -= stepX;
         } else if (sprite.drawOffsetX < targetX) {
            sprite.drawOffsetX += stepX;
         }

         if (sprite.drawOffsetY > targetY) {
            sprite.drawOffsetY -= stepY;
         } else if (sprite.drawOffsetY < targetY) {
            sprite.drawOffsetY += stepY;
         }

         return !(sprite.drawOffsetX == targetX && sprite.drawOffsetY == targetY);
      }
   }


   /**
    * Checks row 15 + level from entry 0 down, returning 2, 1 or 0 for the first threshold reached
    * and -1 otherwise. The entries must descend for this to hold: with 300, 200, 100, a score of
    * 250 gives 1.
    */
   public int getStars(int level, int score) {
      return score >= GameCanvas.scores[15 + level][0]
         ? 2
         : (
            score >= GameCanvas.scores[15 + level][1]
               ? 1
               : (score >= GameCanvas.scores[15 + level][2] ? 0 : -1)
         );
   }


   /**
    * level is one-based, and columns are read reversed: index 0 returns column 2, index 2 column
    * 0, and others return 0.
    */
   public int getLevelValue(int level, int index) {
      switch (index) {
         case 0:
            return GameConstants.WAVE_TIMINGS[level - 1][2];
         case 1:
            return GameConstants.WAVE_TIMINGS[level - 1][1];
         case 2:
            return GameConstants.WAVE_TIMINGS[level - 1][0];
         default:
            return 0;
      }
   }


   /**
    * Draws count in decimal with x as the right edge, from a strip where digit d sits d *
    * tileWidth from the left. framed swaps the plain clip for a ClipHelper clip with frame
    * colours.
    */
   public void drawTiledImage(Graphics graphics,
      Image image,
      int x,
      int y,
      int count,
      int tileWidth,
      int tileHeight,
      boolean framed) {
      int unit = 1;
      // Zero never enters the digit loop, so tile 0 is drawn explicitly, one tile left of x.
      if (count == 0) {
         if (!framed) {
            graphics.setClip(x - tileWidth, y, tileWidth, tileHeight);
         } else {
            ClipHelper.clipTo(
               graphics,
               x - tileWidth,
               y,
               tileWidth,
               tileHeight,
               ClipHelper.frameColors[0],
               ClipHelper.frameColors[1],
               ClipHelper.frameColors[2],
               ClipHelper.frameColors[3]
            );
         }

         graphics.drawImage(image, x - tileWidth, y, 20);
      } else {
         // draw each decimal digit right to left from a strip of digit tiles
         for (int index = 0; count / unit > 0; index++) {
            // Each pass clips the next slot leftward and shifts the strip so digit count / unit %
            // 10 fills it. Count 307 with 8-wide tiles and x 100 draws 7 at 92, 0 at 84 and 3 at
            // 76. Negative counts draw nothing.
            if (!framed) {
               graphics.setClip(
                  x - (index + 1) * tileWidth, y, tileWidth, tileHeight
               );
            } else {
               ClipHelper.clipTo(
                  graphics,
                  x - (index + 1) * tileWidth,
                  y,
                  tileWidth,
                  tileHeight,
                  ClipHelper.frameColors[0],
                  ClipHelper.frameColors[1],
                  ClipHelper.frameColors[2],
                  ClipHelper.frameColors[3]
               );
            }

            graphics.drawImage(
               image,
               x - (index + 1) * tileWidth - count / unit % 10 * tileWidth,
               y,
               20
            );
            unit *= 10;
         }
      }
   }

}
