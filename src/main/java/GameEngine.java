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

}
