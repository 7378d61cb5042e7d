/*
 * Holds the shared state for one stage and its loading screen: images, per-stage config tables, a
 * pool of Sprite objects and a pool of Popup effects. enterStage starts a load by setting
 * lastState back to 0. loadStageConfig is then called once per step: step 0 fills the tables for
 * currentStage, steps 1–2 load images, steps 3–16 feed AnimationLoader, and steps 18–19 build the
 * two pools. While this runs, paint draws a progress bar from lastState, and finishStage switches
 * state to the stage's code once step 20 is reached. The spawn methods reuse idle popups,
 * spawnBubble configures a sprite slot, checkHit scores sprites that overlap barRects, and
 * releaseStage drops the per-stage arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameResources {

    // ── Instance fields ──────────────────────────────────────────────

    public int combo = 0;

    public int lastKey = -1;

    /**
     * Starts at 5. checkHit lowers it by one when the score passes a threshold, and never below 1.
     * It feeds the (5 - level2) and (6 - level2) score bonuses and, in stage 16, the size of the
     * target square.
     */
    public int level2 = 5;

    public int flashCount = 0;

    public int lives = 0;

    public int pieceX = 0;

    public Image digits, hudImg;

    public Image bubbleImage, barImage;

    public Image digitImageA, digitImageB, imgNumber4, bombImg;

    public Image bigScoreImg, cloudImg, tileImage;

    public Image imgBubbleC;

    public Image gameOverImage;

    public Image imgBubbleE;

    public Image bannerImage;

    public Image imgBubbleG, imgBubbleH, buttonImg, imgBubbleJ, imgSmallBadge;

    public int comboCount = 0;

    public int bonusA = 0;

    public int bonusB = 0;


    public boolean isLoading = false;

    public byte mode = 0;

    /**
     * Load step counter from 0 to 20, advanced by loadStageConfig. paint sizes the progress bar
     * from it, and finishStage acts only at 20.
     */
    public byte lastState = 0;

    /**
     * Selects the config case in loadStageConfig (1–16), the score row in paint and the scoring
     * branch in checkHit.
     */
    public static int currentStage = 0;

    /**
     * When 0, paint lists thresholds from getThreshold and enterStage loads a fixed image.
     * Otherwise paint reads scoreTable and enterStage loads a stage-named image. checkHit also
     * adds it to the score before comparing against thresholds.
     */
    public static int demoMode = 0;

    public byte[][] mapData;

    public AnimationLoader spriteManager;

    /**
     * Pool of spriteCount sprites built at load step 19. State 0 means free for spawnBubble, and
     * only state above 1 can be hit in checkHit.
     */
    public Sprite[] sprites;

    /**
     * Pool of effectCount popups built at load step 19; a popup with state 0 is idle and can be
     * reused by the spawn methods.
     */
    public Popup[] effects;

    /**
     * Parallel to labels: images[i] is loaded from labels[i] during load steps 1 and 2.
     */
    public Image[] images;

    public String[] labels;

    /**
     * Per-stage counters whose meaning depends on currentStage. In stage 3, index 1 counts hits
     * and index 2 is the score. In stage 16, index 1 is the score, index 4 counts hits and index 6
     * switches the hit sprite to a flat bonus.
     */
    public int[] stats;

    /**
     * barRects[i] is tested for overlap with sprite bounds, and gridCells[i] lists the sprite type
     * ids that count as a hit on barRects[i]. checkHit indexes gridCells by bar, so gridCells
     * needs at least one row per barRects row.
     */
    public int[][] barRects, gridCells;

    public static final byte KEY_ESCAPE = 27;

    public static final byte MAX_SPEED = 30;

    short[][] grid;

    GameCanvas game;

    /**
     * Set to 46 by resetState and to level by finishStage once loading completes.
     */
    protected int state;

    protected int lastIndex;

    /**
     * State code that finishStage switches to; each stage case sets it, from 47 for stage 1 up to
     * 62 for stage 16.
     */
    protected int level;

    /**
     * Popup pool size, set per stage at load step 0.
     */
    byte effectCount = 0;

    /**
     * Sprite pool size, set per stage at load step 0.
     */
    byte spriteCount = 0;

    /**
     * Animation ids handed to AnimationLoader.loadStage; spriteIds[0] is also the type every
     * pooled sprite is created with.
     */
    short[] spriteIds;

    boolean entryMode = true;

    boolean paused = false;

    int cursorPos = 0;

    int lastScore = 0;

    int cursor = 0;

    int animTimer = 0;

    int multiplier = 1;

    int letterIdx = 0;

    int fadeLimit = 0;

    byte hitCooldown = 0;

    byte caretPos;

    byte[] buffer2;

    int[] columnScores;

    int[] buffer;

    byte blinkOffset = 0;

    boolean bubbleFlag = false;

    String label = "";

    Image footerImage, headerImage, effectImg;


    /**
     * Loads the HUD and digit images that do not depend on the stage, then resets state.
     */
    public GameResources(GameCanvas canvas) {
        game = canvas;
        this.canvas = canvas;
        digits = GameCanvas.imageLoader.loadImage("xuecao_number");
        hudImg = GameCanvas.imageLoader.loadImage("xuecao_1");
        barImage = GameCanvas.imageLoader.loadImage("xuecao_6");
        digitImageA = GameCanvas.imageLoader.loadImage("number1");
        digitImageB = GameCanvas.imageLoader.loadImage("number2");
        imgNumber4 = GameCanvas.imageLoader.loadImage("number4");
        resetState();
    }


    public void resetState() {
        lastIndex = -1;
        state = 46;
    }


    public void onShow() {
    }


    /**
     * Marks every popup idle. The loop runs to effectCount, so the pool from load step 19 must
     * exist whenever effectCount is nonzero.
     */
    void clearEffects() {
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].state != 0) {
                effects[i].state = 0;
            }
        }
    }


    /**
     * Uses the first idle popup; when all effectCount popups are busy, the request is dropped
     * without notice.
     */
    public void spawnEffect(short iconId, int x, int y) {
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].state == 0) {
                effects[i].showIcon(iconId, x, y);
                break;
            }
        }
    }


    /**
     * Same first-idle search as spawnEffect, but the popup shows a number with a style and
     * duration.
     */
    public void spawnEffectAt(int amount, int x, int y, int style, int duration) {
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].state == 0) {
                effects[i].showNumber(amount, x, y, style, duration);
                break;
            }
        }
    }


    /**
     * Same first-idle search, showing a text string instead of a number.
     */
    public void spawnTextEffect(String text, int x, int y, int style, int duration) {
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].state == 0) {
                effects[i].showText(text, x, y, style, duration);
                break;
            }
        }
    }


    /**
     * Same first-idle search, starting an animation by id; checkHit uses this for hit flashes.
     */
    public void spawnEffectFrame(short animId, int style, int x, int y) {
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].state == 0) {
                effects[i].startAnimation(animId, style, x, y);
                break;
            }
        }
    }


    public void enterStage() {
        // Sound is stopped before loading begins, and soundOn is cleared so it is stopped only
        // once.
        if (game.soundOn) {
            game.soundOn = false;
            GameCanvas.soundPlayer.stop2();
            GameCanvas.soundPlayer.stopAndRewind();
        }
        // Restarting the counter makes the next loadStageConfig call run step 0 for the current
        // stage.
        lastState = 0;
        // fastRender stays on for the whole load and is cleared at step 20 or by finishStage.
        game.fastRender = true;
        // A fresh loader per stage; steps 3–16 fill it, and the sprites and popups built later
        // share it.
        spriteManager = new AnimationLoader();
        if (demoMode == 0) {
            bigScoreImg = GameCanvas.imageLoader.loadImage("defen_bigxing");
        } else {
            bigScoreImg = GameCanvas.imageLoader.loadImage(Config.stageNames[GameCanvas.currentLevel] + "_highscore");
        }
        cloudImg = GameCanvas.imageLoader.loadImage(Config.stageNames[GameCanvas.currentLevel] + "_press");
        // Loaded only when missing. finishStage clears it, so each new stage loads it again.
        if (imgSmallBadge == null) {
            imgSmallBadge = GameCanvas.imageLoader.loadImage("defen_smallxing2");
        }
        bubbleImage = GameCanvas.imageLoader.loadImage("xuecao_2");
    }


    // Runs one loading step per call; lastState counts the steps up to 20.
    public void loadStageConfig() {
        // These bounds are only used by the image steps 1 and 2.
        int startIdx;
        int endIdx;
        if (lastState == 0) {
            switch (currentStage) {
                case 1 -> {
                    // Every case sets the animation ids, image labels, both pool sizes and the
                    // state code in level, plus a stats array of the length that stage uses. Some
                    // cases also set grid rows, bar rectangles and AnimationLoader type keys.
                    spriteIds = new short[]{3, 4, 5, 6, 7, 8, 9, 57, 58, 59, 60, 61};
                    labels = new String[]{"bg1", "png_zhuqian", "sprite_shuiguo2", "houzi2", "bg1_2"};
                    spriteCount = 30;
                    effectCount = 15;
                    level = 47;
                    // Stages 3, 10, 13, 14 and 15 make no setTypeKeys call and keep the keys
                    // already set.
                    AnimationLoader.setTypeKeys(0, 19, 176, 189);
                    stats = new int[]{25, 22, 6, 3, 138, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                }
                case 2 -> {
                    spriteIds = new short[]{0, 3, 10, 11, 12, 13, 57, 58, 59, 60};
                    labels = new String[]{"bg2", "qipao", "bg2_2"};
                    spriteCount = 15;
                    effectCount = 5;
                    level = 48;
                    AnimationLoader.setTypeKeys(0, 0, 176, 208);
                    gridCells = new int[][]{{10}, {11}};
                    stats = new int[]{0, 0, 0, 1000, 0};
                }
                case 3 -> {
                    spriteIds = new short[]{0, 1, 2, 3};
                    labels = new String[]{"bg3", "", "bg3_2", "number4",
                            Config.stageNames[GameCanvas.currentLevel] + "_combo", "x", "liwu", "jiguang"};
                    spriteCount = 15;
                    effectCount = 5;
                    level = 49;
                    gridCells = new int[][]{{1}, {2}};
                    // Two target rectangles. A sprite of type 1 scores on the first, and one of
                    // type 2 on the second.
                    barRects = new int[][]{{21, 47, 76, 5}, {21, 70, 76, 5}};
                    stats = new int[]{1000, 0, 0, 0, 0, 0, 0, 0, 0};
                }
                case 4 -> {
                    spriteIds = new short[]{0, 3, 42, 43, 36};
                    labels = new String[]{"bg4", "haitun", "bg4_2"};
                    spriteCount = 30;
                    effectCount = 5;
                    level = 50;
                    AnimationLoader.setTypeKeys(0, 0, 176, 208);
                    stats = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                }
                case 5 -> {
                    spriteIds = new short[]{33, 3, 29, 30, 31, 32, 60, 62};
                    labels = new String[]{"bg5", "", "bg5_2", "liwu", "qipao"};
                    spriteCount = 25;
                    effectCount = 10;
                    level = 51;
                    AnimationLoader.setTypeKeys(0, 0, 176, 208);
                    gridCells = new int[][]{{30, 31, 32}, {33, 62}};
                    stats = new int[]{0, 0, 0, 1000, 0, 0, 0, 0};
                }
                case 6 -> {
                    spriteIds = new short[]{36, 3};
                    labels = new String[]{"bg6", "yazi_qi", "bg6_2", "x"};
                    spriteCount = 5;
                    effectCount = 3;
                    level = 52;
                    AnimationLoader.setTypeKeys(0, 0, 176, 208);
                    stats = new int[]{-1, 0, 0, 1000, -50, 0, 176, 0, -1, 0, 10, 3};
                }
                case 7 -> {
                    spriteIds = new short[]{3, 29, 34, 35, 3, 58, 60};
                    labels = new String[]{"bg7", "", "bg7_2", "qipao"};
                    spriteCount = 25;
                    effectCount = 5;
                    level = 53;
                    AnimationLoader.setTypeKeys(0, 0, 176, 208);
                    // The first row is empty, so no sprite type matches bar 0.
                    gridCells = new int[][]{new int[0], {34, 35}};
                    stats = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 1000};
                }
                case 8 -> {
                    spriteIds = new short[]{3, 36};
                    labels = new String[]{"bg8", "yazi", "bg8_2", "kuang", "x"};
                    spriteCount = 16;
                    effectCount = 6;
                    level = 54;
                    AnimationLoader.setTypeKeys(0, 0, 176, 208);
                    stats = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                }
                case 9 -> {
                    spriteIds = new short[]{44, 45, 46, 47, 48, 49};
                    labels = new String[]{"bg9", "number2", "bg9_2"};
                    spriteCount = 25;
                    effectCount = 6;
                    level = 55;
                    AnimationLoader.setTypeKeys(0, 0, 176, 208);
                    stats = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                }
                case 10 -> {
                    spriteIds = new short[]{56, 3};
                    labels = new String[]{"bg10", "", "bg10_2", "xuehua", "qiang", "x", "liwu"};
                    spriteCount = 1;
                    effectCount = 40;
                    level = 56;
                    stats = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                }
                case 11 -> {
                    spriteIds = new short[]{50, 51, 52, 53, 54, 55};
                    labels = new String[]{"bg11", "", ""};
                    spriteCount = 80;
                    effectCount = 1;
                    level = 57;
                    AnimationLoader.setTypeKeys(0, 19, 176, 189);
                    stats = new int[]{100, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                }
                case 12 -> {
                    spriteIds = new short[]{3};
                    labels = new String[]{"bg12", "bingxiang", "", "texiao5", "kuang", "texiao7", "number4", "bg12_2"};
                    spriteCount = 1;
                    effectCount = 1;
                    level = 58;
                    AnimationLoader.setTypeKeys(0, 0, 176, 208);
                    stats = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                }
                case 13 -> {
                    spriteIds = new short[]{3};
                    labels = new String[]{"bg13", "bg13_2", "gu",
                            Config.stageNames[GameCanvas.currentLevel] + "_texiao9", "texiao8", "x", "texiao7"};
                    spriteCount = 1;
                    effectCount = 10;
                    level = 59;
                    stats = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                }
                case 14 -> {
                    spriteIds = new short[]{3, 60};
                    labels = new String[]{"bg14", "bg14_2", "dishu1", "dishu2", "dishu3", "x"};
                    spriteCount = 1;
                    effectCount = 20;
                    level = 60;
                    stats = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                }
                case 15 -> {
                    spriteIds = new short[]{3};
                    labels = new String[]{"bg15", "pai", "sprite_xingxing", "kuang", "", ""};
                    spriteCount = 1;
                    effectCount = 10;
                    level = 61;
                    stats = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                }
                case 16 -> {
                    spriteIds = new short[]{0, 14, 15, 16, 17, 18, 19, 20, 21, 60};
                    labels = new String[]{"bg16", "bg16_2", "x", "number4",
                            Config.stageNames[GameCanvas.currentLevel] + "_combo", "kuang", "", "liwu"};
                    spriteCount = 20;
                    effectCount = 10;
                    level = 62;
                    AnimationLoader.setTypeKeys(0, 0, 176, 208);
                    gridCells = new int[][]{{14, 16, 18, 20}};
                    // A square of side 30 + level2 * 10 centred on (88, 116). With level2 = 5 the
                    // side is 80 and the corner is (48, 76). checkHit rebuilds it after each hit.
                    barRects = new int[][]{{88 - (30 + level2 * 10) / 2, 116 - (30 + level2 * 10) / 2,
                            30 + level2 * 10, 30 + level2 * 10}};
                    stats = new int[]{1000, 0, 5, 0, 0, 0, 0};
                }
                default -> {
                }
            }
            // Sized to labels, so empty-string labels still get a slot and a loadImage call.
            images = new Image[labels.length];
        } else if (lastState < 3) {
            // Images are loaded in two halves over steps 1 and 2
            startIdx = 0;
            endIdx = 0;
            if (lastState == 1) {
                startIdx = 0;
                // With 5 labels, 5 / 2 = 2, so step 1 loads indices 0–1 and step 2 loads indices
                // 2–4. Odd counts put the extra image in the second half.
                endIdx = labels.length / 2;
            } else if (lastState == 2) {
                startIdx = labels.length / 2;
                endIdx = labels.length;
            }
            for (int idx = startIdx; idx < endIdx; idx++) {
                images[idx] = GameCanvas.imageLoader.loadImage(labels[idx]);
            }
        } else if (lastState < 17) {
            // Steps 3 to 16 each pass the step number, so the loader can split its work over
            // fourteen calls.
            spriteManager.loadStage(spriteIds.length, spriteIds, lastState);
        } else if (lastState == 18) {
            // Every sprite starts with spriteIds[0] and the shared loader, so the loader steps
            // must already have run.
            sprites = new Sprite[spriteCount];
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = new Sprite(spriteIds[0], this);
                sprites[i].attach(spriteManager);
            }
            bubbles = sprites;
            totalSprites = spriteCount;
        } else if (lastState == 19) {
            // Popups also share the loader, so animation ids passed to spawnEffectFrame must be
            // among the loaded ones.
            effects = new Popup[effectCount];
            for (int i = 0; i < effectCount; i++) {
                effects[i] = new Popup(spriteManager, this);
            }
            popups = effects;
            totalEffects = effectCount;
        } else if (lastState == 20) {
            // The counter stops at 20, so further calls repeat only this branch.
            game.fastRender = false;
        }
        if (lastState < 20) {
            lastState++;
        }
    }


    public void paint(Graphics graphics) {
        game.drawBackground(graphics, false);
        // Three score rows, 23 pixels apart, each beginning with a 16 by 16 badge clipped at x =
        // 59.
        for (int row = 0; row < 3; row++) {
            graphics.setClip(59, 50 + row * 23, 16, 16);
            // The badge is drawn 16 * (2 - row) pixels left of the clip. Row 0 shows the image's
            // third 16-pixel cell, row 1 the second and row 2 the first.
            graphics.drawImage(imgSmallBadge, 59 - 16 * (2 - row), 50 + row * 23, 0);
            if (demoMode == 0) {
                // The x position grows by 8 per digit of the value; a four-digit threshold gives
                // 84 + 32 = 116. Rows list thresholds in reverse index order, from index 2 down to
                // 0.
                drawDigits(graphics, digitImageA, 84 + ("" + getThreshold(currentStage, 2 - row)).length() * 8, 50 + row * 23 + 2, getThreshold(currentStage, 2 - row), 8, 11, false);
            } else {
                // The demo path reads row currentStage + 15 of scoreTable in forward order
                // instead.
                drawDigits(graphics, digitImageA, 84 + ("" + GameCanvas.scoreTable[currentStage + 15][row]).length() * 8, 50 + row * 23 + 2, GameCanvas.scoreTable[currentStage + 15][row], 8, 11, false);
            }
        }
        // The top band is clipped so the large image stays inside it; that image is only drawn
        // when demoMode is nonzero.
        graphics.setClip(0, 10, 176, 40);
        if (demoMode != 0) {
            graphics.drawImage(bigScoreImg, 88, 10, 17);
        }
        graphics.setClip(0, 0, 176, 208);
        // The title shows until the last load step is reached.
        if (lastState != 20) {
            GameCanvas.bigFont.drawText(graphics, Config.title, 88, 146, 17);
        }
        DrawUtil.drawTiledFrame(graphics, game.uiImage, 5, 175, 165, 9);
        graphics.setClip(0, 0, 176, 208);
        // Loading progress bar
        graphics.setColor(65509);
        graphics.fillRect(8, 176, 160 * lastState / 20, 7);
        graphics.setColor(51199);
        graphics.fillRect(8, 177, 160 * lastState / 20, 3);
        graphics.setColor(39636);
        graphics.fillRect(8, 178, 160 * lastState / 20, 1);
        // tickCounter % 8 / 4 is 0 for four ticks out of every eight, so the image blinks once
        // loading is complete.
        if (lastState == 20 && GameCanvas.tickCounter % 8 / 4 == 0) {
            graphics.drawImage(cloudImg, 88, 179, 3);
        }
        // Every paint call leaves the type keys at (0, 0, 208, 208).
        AnimationLoader.setTypeKeys(0, 0, 208, 208);
    }


    /**
     * Drops the per-stage arrays and the loader. Pool sizes and lastState keep their values;
     * enterStage resets lastState before the next load.
     */
    public void releaseStage() {
        mapData = (byte[][]) null;
        spriteManager = null;
        sprites = null;
        effects = null;
        spriteIds = null;
        labels = null;
        images = null;
        gridCells = (int[][]) null;
        barRects = (int[][]) null;
        stats = null;
        grid = (short[][]) null;
    }


    /**
     * Does nothing until loading has reached step 20. It then enters the stage's state code and
     * frees the loading-screen images and menu backgrounds.
     */
    private void finishStage(int flag) {
        if (lastState == 20) {
            state = level;
            game.fastRender = false;
            bigScoreImg = null;
            imgSmallBadge = null;
            cloudImg = null;
            game.menuBgImages = null;
        }
    }


    /**
     * Configures one sprite and returns its index, or -1 when none is available. A slot of -1
     * means take the first sprite with state 0, while an explicit slot is used even if busy. The
     * mode picks the target point stored in minX/minY before commitState applies the settings.
     */
    private int spawnBubble(int slot, int type, int endState, int startAnim, int x, int y, int mode, int endAnim, int pause, int hitType, int targetFrame) {
        int dy;
        int dx;
        int steps;
        int offset = 0;
        if (slot == -1) {
            // Find the first free sprite; running past the end means none is free
            slot = 0;
            try {
                while (sprites[slot].state > 0) slot++;
            } catch (Exception e1) {
                return -1;
            }
        } else if (slot >= sprites.length) {
            // An explicit slot past the pool end is rejected instead of throwing.
            return -1;
        }
        sprites[slot].setType((short) type);
        sprites[slot].endState = (byte) endState;
        sprites[slot].startAnim = startAnim;
        sprites[slot].anchorX = x;
        sprites[slot].anchorY = y;
        sprites[slot].endAnim = (byte) endAnim;
        sprites[slot].repeatFlag = (byte) mode;
        sprites[slot].pauseFlag = (byte) pause;
        sprites[slot].hitTypeA = (byte) hitType;
        sprites[slot].targetFrame = targetFrame;
        // Pick the target point from the movement mode
        switch (mode) {
            case 1 -> {
                // Mode 1 aims at the screen centre.
                sprites[slot].minX = 88;
                sprites[slot].minY = 116;
            }
            case 2 -> {
                // Jitter added to the mirrored target below.
                offset = DrawUtil.randomInt(41) - 20;
                if (x < 0) {
                    // A start off one edge aims past the opposite edge, mirrored through the
                    // centre. For x = -10, y = 50 and offset 0, the target is (206, 158).
                    sprites[slot].minX = 206;
                    sprites[slot].minY = 208 - y - offset;
                    break;
                } else if (x > 176) {
                    sprites[slot].minX = -30;
                    sprites[slot].minY = 208 - y - offset;
                } else if (y < 0) {
                    sprites[slot].minX = 176 - x - offset;
                    sprites[slot].minY = 238;
                } else if (y > 208) {
                    sprites[slot].minX = 176 - x - offset;
                    sprites[slot].minY = -30;
                } else {
                    sprites[slot].minX = -30;
                    sprites[slot].minY = -30;
                }
            }
            case 3 -> {
                // Same mirroring as mode 2, but offset stays 0, so the target carries no jitter.
                if (x < 0) {
                    sprites[slot].minX = 206;
                    sprites[slot].minY = 208 - y - offset;
                    break;
                } else if (x > 176) {
                    sprites[slot].minX = -30;
                    sprites[slot].minY = 208 - y - offset;
                } else if (y < 0) {
                    sprites[slot].minX = 176 - x - offset;
                    sprites[slot].minY = 238;
                } else if (y > 208) {
                    sprites[slot].minX = 176 - x - offset;
                    sprites[slot].minY = -30;
                } else {
                    sprites[slot].minX = -30;
                    sprites[slot].minY = -30;
                }
            }
            case 4 -> {
                // Aims through sprite 0's offset point. steps = |176 / dx| + 1 in integer division
                // extends the line across the screen width. For anchor (0, 100) and sprite 0 at
                // (88, 100): dx = 88, steps = 3, target (264, 100).
                dx = sprites[0].offsetX - sprites[slot].anchorX;
                dy = sprites[0].offsetY - sprites[slot].anchorY;
                steps = Math.abs(176 / dx) + 1;
                sprites[slot].minX = sprites[slot].anchorX + dx * steps;
                sprites[slot].minY = sprites[slot].anchorY + dy * steps;
                // Targets that land inside or near the screen are pushed to -32 or 208, so the
                // sprite leaves to one side.
                if (sprites[slot].minX < 50 && sprites[slot].minX > -32) {
                    sprites[slot].minX = -32;
                    break;
                } else if (sprites[slot].minX > 126 && sprites[slot].minX < 208) {
                    sprites[slot].minX = 208;
                }
            }
        }
        // Runs last so the sprite takes all the values set above.
        sprites[slot].commitState();
        return slot;
    }


    /**
     * Returns true if any sprite was hit on this frame. A hit needs state above 1, a pendingFrame
     * equal to frame, bounds from buildBounds(50) overlapping the bar, and a typeId listed in that
     * bar's gridCells row. A hit sprite drops to state 1, so it cannot also score on a later bar.
     */
    public boolean checkHit(int frame) {
        boolean hit = false;
        for (int barIndex = 0; barIndex < barRects.length; barIndex++) {
            for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
                if (sprites[spriteIndex].state > 1
                        && frame == sprites[spriteIndex].pendingFrame
                        && DrawUtil.checkCollision(sprites[spriteIndex].buildBounds(50), barRects[barIndex]) > 0) {
                    for (int cellIndex = 0; cellIndex < gridCells[barIndex].length; cellIndex++) {
                        if (gridCells[barIndex][cellIndex] == sprites[spriteIndex].typeId) {
                            sprites[spriteIndex].state = 1;
                            sprites[spriteIndex].setAnim(1);
                            if (currentStage == 16) {
                                // Stage 16 flashes an animation one past the sprite's type id;
                                // other stages use id 3.
                                spawnEffectFrame((short)(sprites[spriteIndex].typeId + 1), 2, sprites[spriteIndex].offsetX, sprites[spriteIndex].offsetY);
                            } else {
                                spawnEffectFrame((short)3, 2, sprites[spriteIndex].offsetX, sprites[spriteIndex].offsetY);
                            }
                            hit = true;
                            switch (currentStage) {
                                case 3 -> {
                                    switch (sprites[spriteIndex].pendingFrame) {
                                        case 4 -> {
                                            // Frames 4 and 6 set timers in stats[5] and stats[7]
                                            // and add no score.
                                            stats[5] = 100;
                                        }
                                        case 5 -> {
                                            // Frame 5 pays (6 - level2) * 50, which is 50 at
                                            // level2 = 5 and 250 at level2 = 1.
                                            stats[2] += (6 - level2) * 50;
                                            spawnEffectAt((6 - level2) * 50, sprites[spriteIndex].offsetX, sprites[spriteIndex].offsetY, 2, 6);
                                        }
                                        case 6 -> {
                                            stats[7] = 200;
                                        }
                                        default -> {
                                            // After 12 earlier hits with level2 = 4, this pays 12
                                            // / 6 + 2 + 9 = 13 points.
                                            stats[2] += stats[1] / 6 + 2 + (5 - level2) * 9;
                                            spawnEffectAt(stats[1] / 6 + 2 + (5 - level2) * 9, sprites[spriteIndex].offsetX, sprites[spriteIndex].offsetY, 2, 6);
                                        }
                                    }
                                    stats[1]++;
                                    // Thresholds come from SCORE_TABLE row 2 for this stage. The
                                    // else-if chain lowers level2 by at most one per hit, and a
                                    // 0-valued popup with style 1 marks the change.
                                    if (level2 == 2 && stats[2] + demoMode > GameConstants.SCORE_TABLE[2][0]) {
                                        level2 = 1;
                                        spawnEffectAt(0, sprites[spriteIndex].offsetX, sprites[spriteIndex].offsetY, 1, 15);
                                    } else if (level2 == 3 && stats[2] + demoMode > GameConstants.SCORE_TABLE[2][1]) {
                                        level2 = 2;
                                        spawnEffectAt(0, sprites[spriteIndex].offsetX, sprites[spriteIndex].offsetY, 1, 15);
                                    } else if (level2 == 4 && stats[2] + demoMode > GameConstants.SCORE_TABLE[2][2]) {
                                        level2 = 3;
                                        spawnEffectAt(0, sprites[spriteIndex].offsetX, sprites[spriteIndex].offsetY, 1, 15);
                                    } else if (level2 == 5 && stats[2] + demoMode > GameConstants.SCORE_TABLE[2][3]) {
                                        level2 = 4;
                                        spawnEffectAt(0, sprites[spriteIndex].offsetX, sprites[spriteIndex].offsetY, 1, 15);
                                    }
                                }
                                case 16 -> {
                                    if (sprites[spriteIndex].pendingFrame == 7) {
                                        // Frame 7 flashes animation 60 and sets stats[0] to 1000.
                                        spawnEffectFrame((short)60, 2, sprites[spriteIndex].offsetX, sprites[spriteIndex].offsetY);
                                        stats[0] = 1000;
                                    } else if (sprites[spriteIndex].pendingFrame == 8) {
                                        // Frame 8 sets stats[6] and clears every other active
                                        // sprite except index 0. Each cleared sprite is scored as
                                        // a normal hit and adds to the hit count in stats[4].
                                        stats[6] = 80;
                                        for (int otherIndex = 1; otherIndex < spriteCount; otherIndex++) {
                                            if (sprites[otherIndex].state > 1 && otherIndex != spriteIndex) {
                                                spawnEffectFrame((short)(sprites[otherIndex].typeId + 1), 2, sprites[otherIndex].offsetX, sprites[otherIndex].offsetY);
                                                stats[1] += 10 + stats[4] / 4 + (5 - level2) * 3;
                                                spawnEffectAt(10 + stats[4] / 4 + (5 - level2) * 3, sprites[otherIndex].offsetX, sprites[otherIndex].offsetY, 2, 6);
                                                stats[4]++;
                                                sprites[otherIndex].state = 0;
                                            }
                                        }
                                    }
                                    // When stats[6] is below 1 the hit earns 10 + stats[4] / 4 +
                                    // (5 - level2) * 3, which is 12 for 8 prior hits at level2 =
                                    // 5. Otherwise it earns a flat 10, as always happens right
                                    // after a frame-8 hit.
                                    if (stats[6] < 1) {
                                        stats[1] += 10 + stats[4] / 4 + (5 - level2) * 3;
                                        spawnEffectAt(10 + stats[4] / 4 + (5 - level2) * 3, sprites[spriteIndex].offsetX, sprites[spriteIndex].offsetY, 2, 6);
                                    } else {
                                        stats[1] += 10;
                                        spawnEffectAt(10, sprites[spriteIndex].offsetX, sprites[spriteIndex].offsetY, 2, 6);
                                    }
                                    stats[4]++;
                                    // Same one-step threshold chain as stage 3, using row 15 and
                                    // the score in stats[1].
                                    if (level2 == 2 && stats[1] + demoMode > GameConstants.SCORE_TABLE[15][0]) {
                                        level2 = 1;
                                        spawnEffectAt(0, sprites[spriteIndex].offsetX, sprites[spriteIndex].offsetY, 1, 15);
                                    } else if (level2 == 3 && stats[1] + demoMode > GameConstants.SCORE_TABLE[15][1]) {
                                        level2 = 2;
                                        spawnEffectAt(0, sprites[spriteIndex].offsetX, sprites[spriteIndex].offsetY, 1, 15);
                                    } else if (level2 == 4 && stats[1] + demoMode > GameConstants.SCORE_TABLE[15][2]) {
                                        level2 = 3;
                                        spawnEffectAt(0, sprites[spriteIndex].offsetX, sprites[spriteIndex].offsetY, 1, 15);
                                    } else if (level2 == 5 && stats[1] + demoMode > GameConstants.SCORE_TABLE[15][3]) {
                                        level2 = 4;
                                        spawnEffectAt(0, sprites[spriteIndex].offsetX, sprites[spriteIndex].offsetY, 1, 15);
                                    }
                                    // The target square is rebuilt with side 35 + level2 * 10: at
                                    // level2 = 5 that is 85 with corner (46, 74), and each level
                                    // drop shrinks it by 10.
                                    barRects = new int[][]{{88 - (35 + level2 * 10) / 2, 116 - (35 + level2 * 10) / 2,
                                            35 + level2 * 10, 35 + level2 * 10}};
                                }
                                default -> {
                                }
                            }
                        }
                    }
                }
            }
        }
        return hit;
    }

  /*
  * Runs one stage of a MIDP game: it keeps pools of sprites and popup effects, plus a shared int
  * array `stats` whose slots mean different things in each stage. In the column stage, `resetLevel`
  * seeds the grid and the seven-slot queue (stats[5..11]). Each tick, `updateFrame3` drops new
  * rows, raises or lowers the catching strip at stats[4], and moves caught types into the queue.
  * `resolveMatches` then clears runs of three and scores them, and `renderScene` draws the frame.
  * The key handlers change the strip's rise speed and column, so `resetLevel` must have set the
  * layout slots stats[0..2] before any of these run.
  */

    public Image extraImage;

    public byte[][] byteGrid;


    /**
     * Returns the index of the first other sprite that is active (state > 1), lies within 80 px on
     * both axes, and whose 50-based bounds collide with sprite idx. If kinds is null any type
     * matches; otherwise its typeId must appear in kinds. Returns -1 when none does. It scans the
     * whole array, not just spriteCount.
     */
    public int findNeighbor(int idx, Sprite[] sprites, int[] kinds) {
        for (int i = 0; i < sprites.length; i++) {
            if (idx != i && sprites[i].state > 1 && Math.abs(sprites[i].offsetX - sprites[idx].offsetX) < 80 && Math.abs(sprites[i].offsetY - sprites[idx].offsetY) < 80 && DrawUtil.checkCollision(sprites[i].buildBounds(50), sprites[idx].buildBounds(50)) > 0) {
                if (kinds == null) {
                    return i;
                }
                for (int k = 0; k < kinds.length; k++) {
                    if (sprites[i].typeId == kinds[k]) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }


    /**
     * Walks the four thresholds in row mode - 1 and returns i + 1 for the first one the score
     * reaches, or 5 if it reaches none. With a descending row such as 4000, 3000, 2000, 1000, a
     * score of 2500 returns 3. mode must be at least 1.
     */
    public int lookupBand(int mode, int score) {
        for (int i = 0; i < 4; i++) {
            if (GameConstants.SCORE_TABLE[mode - 1][i] <= score) {
                return i + 1;
            }
        }
        return 5;
    }


    /**
     * Checks sprite idx against every other active sprite within 64 px whose bounds collide, then
     * applies the current stage's rule. A sprite that is consumed is set to state 1, so the state
     * > 1 test skips it from then on.
     */
    public void handleHits(int idx) {
        int i = 0;
        while (i < spriteCount) {
            if (idx != i && sprites[i].state > 1 && Math.abs(sprites[i].offsetX - sprites[idx].offsetX) < 64 && Math.abs(sprites[i].offsetY - sprites[idx].offsetY) < 64 && DrawUtil.checkCollision(sprites[i].buildBounds(50), sprites[idx].buildBounds(50)) > 0) {
                switch (currentStage) {
                    case 2:
                        // Here pendingFrame > 0 marks something harmful: it stops the player
                        // unless the stats[4] timer is running, in which case it only shows a
                        // popup.
                        if (sprites[i].pendingFrame > 0) {
                            if (stats[4] < 1) {
                                stopMoving();
                            } else {
                                spawnEffectFrame((short) (sprites[i].typeId + 2), 2, sprites[i].offsetX, sprites[i].offsetY - 8);
                            }
                        } else {
                            spawnEffectFrame((short) 3, 2, sprites[i].offsetX, sprites[i].offsetY);
                            if (sprites[i].typeId == 57) {
                                // Each pickup switches sprite 0 from animation 2 to 8 before its
                                // effect is applied.
                                if (sprites[0].animId == 2) {
                                    sprites[0].setAnim(8);
                                }
                                stats[3] = 1000;
                                spawnEffectFrame((short) 60, 2, sprites[i].offsetX, sprites[i].offsetY - 10);
                            } else if (sprites[i].typeId == 58) {
                                if (sprites[0].animId == 2) {
                                    sprites[0].setAnim(8);
                                }
                                stats[4] = 130;
                            } else if (sprites[i].typeId == 59) {
                                if (sprites[0].animId == 2) {
                                    sprites[0].setAnim(8);
                                }
                                // The bonus is (6 - level2) * 100, so 100 at level2 = 5 and 500 at
                                // level2 = 1.
                                stats[2] += (6 - level2) * 100;
                                spawnEffectAt((6 - level2) * 100, sprites[0].offsetX, sprites[0].offsetY - 40, 2, 9);
                            } else {
                                updateLevelProgress();
                            }
                        }
                        sprites[i].state = 1;
                        sprites[i].setAnim(1);
                        break;
                    case 5:
                        // Frames above 2 are harmful: they cost the penalty only when both timers
                        // stats[4] and stats[5] have run out. The sprite is left active.
                        if (sprites[i].pendingFrame > 2) {
                            if (stats[4] < 1 && stats[5] < 1) {
                                applyPenalty();
                            }
                            break;
                        }
                        spawnEffectFrame((short) 3, 2, sprites[i].offsetX + 10, sprites[i].offsetY);
                        if (sprites[i].pendingFrame == 1) {
                            stats[3] = 1000;
                            spawnEffectFrame((short) 60, 2, sprites[i].offsetX, sprites[i].offsetY - 8);
                        } else if (sprites[i].pendingFrame == 2) {
                            stats[5] = 100;
                        }
                        checkLevelUp();
                        sprites[i].state = 1;
                        sprites[i].setAnim(1);
                        break;
                    case 7:
                        // A harmful hit takes 350 from stats[12] and starts a 20-tick stats[4]
                        // guard, unless a guard is already running. A pickup instead starts the
                        // stats[10] timer and counts stats[11] down.
                        if (sprites[i].pendingFrame > 0) {
                            if (stats[10] < 1 && stats[4] < 1) {
                                stats[12] -= 350;
                                stats[4] = 20;
                                sprites[0].setAnim(12);
                            }
                            break;
                        }
                        sprites[i].state = 1;
                        sprites[i].setAnim(1);
                        spawnEffectFrame((short) 3, 2, sprites[i].offsetX + 10, sprites[i].offsetY);
                        stats[10] = 100;
                        stats[11]--;
                        break;
                    default:
                        break;
                }
            }
            i++;
        }
    }


    public void updateAll() {
        // Only the first spriteCount sprites and effectCount effects are advanced; slots past
        // those counts are ignored even if active.
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].state > 0) {
                sprites[i].tick();
            }
        }
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].state != 0) {
                effects[i].update();
            }
        }
    }


    /**
     * Moves every sprite with state > 1 by its chainState and returns how many reached their end
     * this call. When arrivalRemove is false, movement still happens but nothing is parked,
     * removed or counted.
     */
    public int moveSprites(boolean arrivalRemove) {
        int arrivals = 0;
        for (int j = 0; j < spriteCount; j++) {
            if (sprites[j].state > 1) {
                switch (sprites[j].chainState) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        // Modes 1 to 5 head for (minX, minY) at speed chainFlag. When moveTowards
                        // returns false the sprite is parked in state 1, which is treated as
                        // arrival.
                        if (!moveTowards(sprites[j], sprites[j].minX, sprites[j].minY, sprites[j].chainFlag) && arrivalRemove) {
                            sprites[j].state = 1;
                            sprites[j].setAnim(1);
                            arrivals++;
                        }
                        break;
                    case 6:
                        // Modes 6 to 9 drift up, right, down or left. Each is freed (state 0) once
                        // past its off-screen limit: y < -30, x > 206, y > 238 or x < -50.
                        sprites[j].offsetY -= sprites[j].chainFlag;
                        if (arrivalRemove && sprites[j].offsetY < -30) {
                            sprites[j].state = 0;
                            arrivals++;
                        }
                        break;
                    case 7:
                        sprites[j].offsetX += sprites[j].chainFlag;
                        if (arrivalRemove && sprites[j].offsetX > 206) {
                            sprites[j].state = 0;
                            arrivals++;
                        }
                        break;
                    case 8:
                        sprites[j].offsetY += sprites[j].chainFlag;
                        if (arrivalRemove && sprites[j].offsetY > 238) {
                            sprites[j].state = 0;
                            arrivals++;
                        }
                        break;
                    case 9:
                        sprites[j].offsetX -= sprites[j].chainFlag;
                        if (arrivalRemove && sprites[j].offsetX < -50) {
                            sprites[j].state = 0;
                            arrivals++;
                        }
                        break;
                    case 10:
                        sprites[j].offsetY += sprites[j].chainFlag;
                        // A falling sprite with typeId below 50 is clamped to y 196, freed, and
                        // shows popup typeId + 2. Other types are parked at y 198 once they pass
                        // 208.
                        if (sprites[j].typeId < 50) {
                            if (arrivalRemove && sprites[j].offsetY > 196) {
                                sprites[j].offsetY = 196;
                                sprites[j].state = 0;
                                spawnEffectFrame((short) (sprites[j].typeId + 2), 2, sprites[j].offsetX, sprites[j].offsetY);
                                arrivals++;
                                break;
                            }
                        } else if (arrivalRemove && sprites[j].offsetY > 208) {
                            sprites[j].state = 1;
                            sprites[j].setAnim(1);
                            sprites[j].offsetY = 198;
                            arrivals++;
                            break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return arrivals;
    }


    /**
     * Draws a bar of any width from one image. The left cap is image columns 0..47. The middle is
     * filled with 32-px slices of image columns 16..47, the last slice cut short. The right cap is
     * image columns 16..63. For width 176: 80 px remain, giving slices of 32, 32 and 16, then the
     * right cap at x + 128. The clip is left set afterwards.
     */
    private void drawTiledBar(Graphics g, Image img, int x, int y, int width) {
        g.setClip(x, y, 48, 23);
        g.drawImage(img, x, y, 0);
        int remaining = width - 96;
        int i = 0;
        while (remaining > 0) {
            if (remaining > 32) {
                g.setClip((x + 48) + (i * 32), y, 32, 23);
                g.drawImage(img, (x + 48) + (i * 32) - 16, y, 0);
                remaining -= 32;
            } else {
                g.setClip((x + 48) + (i * 32), y, remaining, 23);
                g.drawImage(img, (x + 48) + (i * 32) - 16, y, 0);
                remaining = 0;
            }
            i++;
        }
        g.setClip(x + width - 48, y, 48, 23);
        g.drawImage(img, x + width - 48 - 16, y, 0);
    }


    /**
     * bubbleImage holds a 38-px open frame at x 0 and a 30-px solid frame at x 38. The chosen
     * frame is centred on cursorX, and its 38-px height is centred on cursorY.
     */
    private void drawCursor(Graphics g, int cursorX, int cursorY, boolean solid) {
        int y = cursorY - 19;
        int imgOff = 0;
        int x;
        int w;
        if (solid) {
            x = cursorX - 15;
            w = 30;
            imgOff = 38;
        } else {
            x = cursorX - 19;
            w = 38;
        }
        g.setClip(x, y, w, 38);
        g.drawImage(bubbleImage, x - imgOff, y, 0);
    }


    /**
     * value is a percentage. The fill is (width - 66) * value / 100 px wide, so width 176 and
     * value 50 give 55 px. The cursor travels (width - 74) * value / 100 from x + 8. The
     * full-screen clip must be reset before fillRect, because drawTiledBar leaves a narrow clip.
     */
    private void drawGauge(Graphics g, int x, int y, int width, int value, int score, boolean gaugeFir) {
        drawTiledBar(g, hudImg, x, y, width);
        drawTiledBar(g, barImage, x + 5, y + 4, width - 60);
        g.setClip(0, 0, 176, 208);
        g.setColor(65509);
        g.fillRect(x + 8, y + 8, (width - 66) * value / 100, 7);
        g.setColor(51199);
        g.fillRect(x + 8, y + 9, (width - 66) * value / 100, 3);
        g.setColor(39636);
        g.fillRect(x + 8, y + 10, (width - 66) * value / 100, 1);
        drawDigits(g, digits, x + width - 8, y + 5, score, 10, 12, false);
        drawCursor(g, (x + 8) + ((width - 74) * value / 100), y + 11, gaugeFir);
    }


    void enableBonus() {
        // soundOn makes this fire once: sound 1 starts for 200 only when credit is saved and sound
        // is not already on.
        if (game.savedCredit > 0 && !game.soundOn) {
            game.soundOn = true;
            GameCanvas.soundPlayer.play(1);
            GameCanvas.soundPlayer.setDuration(200);
        }
    }


    /**
     * Uses stats[0..2] as already set. stats[2] is a divisor, so it must not be zero.
     */
    private void resetLevel() {
        for (int i = 0; i < 24; i++) {
            sprites[i].state = 0;
        }
        enableBonus();
        // In demo play the difficulty starts at 3 and the score gets a 1000 head start.
        if (demoMode == 0) {
            level2 = 5;
        } else {
            level2 = 3;
            demoMode = 1000;
        }
        for (int i2 = 0; i2 < 6; i2++) {
            // The six opening bubbles fill grid cells column-first: cell i2 sits at column i2 %
            // stats[2], row i2 / stats[2].
            spawnBubble(i2, (short) (DrawUtil.randomInt(7 - level2) + 4), 2, 2, (i2 % stats[2]) * stats[0] + 27, (i2 / stats[2]) * stats[1] + 30, 0, 0, 0, 0, 0);
        }
        for (int i3 = 0; i3 < 6; i3++) {
            // The last six slots hold one display bubble per queue type, 4..9. renderScene draws
            // type t with sprites[20 + t], which lands on these slots when the pool holds 30
            // sprites.
            spawnBubble(sprites.length - 6 + i3, (short) (4 + i3), 0, 2, 0, 0, 0, 0, 0, 0, 0);
        }
        // Clears the queue, score, flash and progress slots (stats[5..17]), then fills the gauge,
        // starts the special-drop cooldown and puts the strip at rest (y 138).
        for (int i4 = 0; i4 < 13; i4++) {
            stats[5 + i4] = 0;
        }
        stats[18] = 1000;
        stats[19] = 50;
        stats[4] = 138;
    }


    /**
     * Inserts type at the head of the queue by shifting slots 0..slot-1 down one. slot is the
     * first empty slot, so nothing is lost: [4, 6, 0, ...] with slot 2 becomes [type, 4, 6, ...].
     */
    private void pushQueue(int type, int slot) {
        for (int i = slot; i > 0; i--) {
            stats[5 + i] = stats[5 + (i - 1)];
        }
        stats[5 + 0] = type;
    }


    // Clears runs of three or more equal entries in the column queue and scores them;
    // returns true when the last queue slot is still filled afterwards.
    private boolean resolveMatches() {
        int run = 1;
        int lastType = -1;
        int i = 0;
        // A run is scored only when the next value differs, so a run that ends at the last slot is
        // handled after the loop.
        while (i < 7) {
            if (stats[5 + i] == lastType) {
                run++;
            } else {
                // Empty slots (0) never score. Each clear refills the gauge by run * 120, capped
                // at 1000.
                if (run > 2 && lastType > 0) {
                    stats[18] += run * 120;
                    if (stats[18] > 1000) {
                        stats[18] = 1000;
                    }
                    for (int j = run; j > 0; j--) {
                        // Entries past the third earn an extra bonus. With level2 = 5, a run of
                        // four gives 10 + 5 + 5 + 5 = 25.
                        if (j > 3) {
                            stats[13] += (((j - 3) * 2) * (6 - level2)) * 5;
                            spawnEffectAt((((j - 3) * 2) * (6 - level2)) * 5, ((stats[3] * stats[0]) + 27) + 10 + DrawUtil.randomInt(10), stats[4] + 20 + ((i - j) * stats[1]) + DrawUtil.randomInt(10), 2, 7 + DrawUtil.randomInt(4));
                        } else {
                            stats[13] += (6 - level2) * 5;
                            spawnEffectAt((6 - level2) * 5, ((stats[3] * stats[0]) + 27) + 10 + DrawUtil.randomInt(10), stats[4] + 20 + ((i - j) * stats[1]) + DrawUtil.randomInt(10), 2, 7 + DrawUtil.randomInt(4));
                        }
                        // Recomputes the difficulty from score + demoMode against the descending
                        // row SCORE_TABLE[0]. stats[17] becomes the percent of the way through the
                        // current band, and is pinned at 0 at the top level.
                        if (stats[13] + demoMode > GameConstants.SCORE_TABLE[0][0]) {
                            level2 = 1;
                            stats[17] = 0;
                        } else if (stats[13] + demoMode > GameConstants.SCORE_TABLE[0][1]) {
                            level2 = 2;
                            stats[17] = ((stats[13] + demoMode) - GameConstants.SCORE_TABLE[0][1]) * 100 / (GameConstants.SCORE_TABLE[0][0] - GameConstants.SCORE_TABLE[0][1]);
                        } else if (stats[13] + demoMode > GameConstants.SCORE_TABLE[0][2]) {
                            level2 = 3;
                            stats[17] = ((stats[13] + demoMode) - GameConstants.SCORE_TABLE[0][2]) * 100 / (GameConstants.SCORE_TABLE[0][1] - GameConstants.SCORE_TABLE[0][2]);
                        } else if (stats[13] + demoMode > GameConstants.SCORE_TABLE[0][3]) {
                            level2 = 4;
                            stats[17] = ((stats[13] + demoMode) - GameConstants.SCORE_TABLE[0][3]) * 100 / (GameConstants.SCORE_TABLE[0][2] - GameConstants.SCORE_TABLE[0][3]);
                        } else {
                            stats[17] = ((stats[13] + demoMode) * 100) / GameConstants.SCORE_TABLE[0][3];
                        }
                        // The run ended at slot i - 1, so j = run..1 clears slots i - run through
                        // i - 1.
                        stats[5 + (i - j)] = 0;
                        spawnEffectFrame((short) 3, 2, stats[3] * stats[0] + 27, stats[4] + 20 + ((i - j) * stats[1]));
                    }
                    run = 1;
                    lastType = stats[5 + i];
                    stats[15] = 0;
                } else {
                    run = 1;
                    lastType = stats[5 + i];
                }
            }
            i++;
        }
        if (run > 2 && lastType > 0) {
            for (int i2 = 0; i2 < run; i2++) {
                if (i2 > 2) {
                    stats[13] += (((i2 - 2) * 2) * (6 - level2)) * 5;
                    spawnEffectAt((((i2 - 2) * 2) * (6 - level2)) * 5, ((stats[3] * stats[0]) + 27) + 10 + DrawUtil.randomInt(10), stats[4] + 20 + ((6 - i2) * stats[1]) + DrawUtil.randomInt(10), 2, 7 + DrawUtil.randomInt(4));
                } else {
                    stats[13] += (6 - level2) * 5;
                    spawnEffectAt((6 - level2) * 5, ((stats[3] * stats[0]) + 27) + 10 + DrawUtil.randomInt(10), stats[4] + 20 + ((6 - i2) * stats[1]) + DrawUtil.randomInt(10), 2, 7 + DrawUtil.randomInt(4));
                }
                spawnEffectFrame((short) 3, 2, stats[3] * stats[0] + 27, stats[4] + 20 + ((6 - i2) * stats[1]));
                // Clears the trailing run from the last slot (stats[11]) backwards.
                stats[11 - i2] = 0;
            }
            stats[15] = 0;
        }
        // Moves the remaining entries to the front in order and zero-fills the rest, so the queue
        // never has gaps.
        int[] tmp = {0, 0, 0, 0, 0, 0, 0};
        int j2 = 0;
        for (int m = 0; m < 7; m++) {
            if (stats[5 + m] > 0) {
                tmp[j2] = stats[5 + m];
                j2++;
            }
        }
        for (int m2 = 0; m2 < 7; m2++) {
            stats[5 + m2] = tmp[m2];
        }
        // The last slot still filled after compaction means the queue is full.
        if (stats[11] > 0) {
            return true;
        }
        return false;
    }


    /**
     * Advances the column stage by one tick. The order matters: spawn, slide rows, move the strip,
     * catch, animate, then drain the gauge, which can end the round.
     */
    private void updateFrame3() {
        boolean b = true;
        int i = 0;
        while (true) {
            if (i >= 24) {
                break;
            } else if (sprites[i].state != 0 && (sprites[i].offsetY >= ((3 * stats[1]) + 30) - 2 || sprites[i].offsetY < 30)) {
                b = false;
                break;
            } else {
                i++;
            }
        }
        if (b) {
            int i2 = stats[2];
            int i3 = 0;
            // Fills up to stats[2] free slots, one per column counting down from the last, placed
            // one row pitch above y 30.
            while (i3 < 24 && i2 >= 1) {
                if (sprites[i3].state == 0) {
                    i2--;
                    int dice = DrawUtil.randomInt(100);
                    // Once the cooldown has expired, a dice roll of 4 or below swaps the bubble
                    // for special type 57 or 61, chosen at random, and restarts the 50-tick
                    // cooldown.
                    if (stats[19] <= 0 && dice <= 4) {
                        stats[19] = 50;
                        int kind;
                        if (DrawUtil.randomInt(2) == 0) {
                            kind = 57;
                        } else {
                            kind = 61;
                        }
                        spawnBubble(i3, (short) kind, 2, 2, (i2 % stats[2]) * stats[0] + 27, 30 - stats[1], 0, 0, 0, 0, 0);
                    } else {
                        spawnBubble(i3, (short) (DrawUtil.randomInt(7 - level2) + 4), 2, 2, (i2 % stats[2]) * stats[0] + 27, 30 - stats[1], 0, 0, 0, 0, 0);
                    }
                }
                i3++;
            }
        }
        if (stats[19] > 0) {
            stats[19] = stats[19] - 1;
        }
        boolean dsdir = false;
        int j2 = 0;
        while (true) {
            if (j2 >= 24) {
                break;
            } else if (sprites[j2].state != 0 && sprites[j2].offsetY < 30) {
                dsdir = true;
                break;
            } else {
                j2++;
            }
        }
        // While any sprite is still above y 30, the whole grid slides down 5 px per tick, so a new
        // row needs stats[1] / 5 ticks to settle.
        if (dsdir) {
            for (int j3 = 0; j3 < 24; j3++) {
                if (sprites[j3].state != 0) {
                    Sprite sprite = sprites[j3];
                    sprite.offsetY += 5;
                }
            }
        }
        // While a rise key is held, the strip climbs by stats[12] per tick down to a floor of 30;
        // otherwise it drops 20 per tick back to 138. At speed 10 it goes from 138 to 30 in 11
        // ticks, and returns in 6.
        if (stats[12] > 0) {
            if (stats[4] - stats[12] > 30) {
                stats[4] = stats[4] - stats[12];
            } else {
                stats[4] = 30;
            }
        } else if (stats[4] + 20 < 138) {
            stats[4] = stats[4] + 20;
        } else {
            stats[4] = 138;
        }
        for (int j4 = 0; j4 < 24; j4++) {
            // Only sprites in the selected column are tested, against a 4-px strip from the strip
            // top to the screen bottom.
            if (sprites[j4].state != 0 && (sprites[j4].offsetX - 27) / stats[0] == stats[3]) {
                int[] mdlRc = {((stats[3] * stats[0]) + 27) - 2, stats[4], 4, 208 - stats[4]};
                if (DrawUtil.checkCollision(sprites[j4].buildBounds(50), mdlRc) == 1) {
                    sprites[j4].state = 0;
                    // Type 57 refills the gauge, 58 and 61 empty the whole queue, and 59 scores (6
                    // - level2) * 150. Any other type is queued.
                    if (sprites[j4].typeId == 57) {
                        stats[18] = 1000;
                        spawnEffectFrame((short) 60, 2, sprites[j4].offsetX, sprites[j4].offsetY);
                        spawnEffectFrame((short) 3, 2, sprites[j4].offsetX, sprites[j4].offsetY);
                    } else if (sprites[j4].typeId == 58 || sprites[j4].typeId == 61) {
                        spawnEffectFrame((short) 3, 2, sprites[j4].offsetX, sprites[j4].offsetY);
                        for (int j5 = 0; j5 < 7; j5++) {
                            if (stats[5 + j5] > 0) {
                                spawnEffectFrame((short) 3, 2, stats[3] * stats[0] + 27, stats[4] + 20 + (j5 * stats[1]));
                                stats[5 + j5] = 0;
                            }
                        }
                    } else if (sprites[j4].typeId != 59) {
                        // When all seven slots are full, no free slot is found and the caught type
                        // is not queued.
                        int j6 = 0;
                        while (true) {
                            if (j6 >= 7) {
                                break;
                            } else if (stats[5 + j6] == 0) {
                                pushQueue(sprites[j4].typeId, j6);
                                // stats[14] picks the 32-px flash frame for this type in
                                // images[2], and stats[15] shows it for 3 ticks.
                                stats[14] = sprites[j4].typeId - 4;
                                stats[15] = 3;
                                break;
                            } else {
                                j6++;
                            }
                        }
                        // A full queue is resolved at once. If it stays full, the score is
                        // recorded and state becomes 42, the same end state used when the gauge
                        // runs out.
                        if (stats[11] != 0) {
                            if (resolveMatches()) {
                                lastScore = stats[13];
                                if (demoMode == 0) {
                                    game.addScore(0, stats[13]);
                                }
                                state = 42;
                            }
                            resolveMatches();
                        }
                    } else {
                        spawnEffectFrame((short) 3, 2, sprites[j4].offsetX, sprites[j4].offsetY);
                        stats[13] += (6 - level2) * 150;
                        spawnEffectAt((6 - level2) * 150, sprites[j4].offsetX, sprites[j4].offsetY, 2, 9);
                    }
                }
            }
        }
        if (stats[15] > 0) {
            stats[15] = stats[15] - 1;
        }
        if (GameCanvas.tickCounter % 20 == 0) {
            // Every 20 ticks, 1 to 3 randomly chosen slots play animation 3 if they are active.
            for (int j7 = DrawUtil.randomInt(3); j7 + 1 > 0; j7--) {
                byte idx = (byte) DrawUtil.randomInt(24);
                if (sprites[idx].state != 0) {
                    sprites[idx].setAnim(3);
                }
            }
        }
        // The shown progress stats[16] moves one step per tick toward stats[17]. Past 100 it wraps
        // to 0 and shows a popup at screen centre (88, 104).
        if (stats[16] != stats[17]) {
            stats[16] = stats[16] + 1;
            if (stats[16] > 100) {
                stats[16] = 0;
                spawnEffectAt(0, 88, 104, 1, 20);
            }
        }
        updateAll();
        // The gauge drains 4 per tick, so a full 1000 lasts about 250 ticks before the round ends.
        if (stats[18] < 0) {
            lastScore = stats[13];
            if (demoMode == 0) {
                game.addScore(0, stats[13]);
            }
            state = 42;
        } else {
            stats[18] = stats[18] - 4;
        }
    }


    private void renderScene(Graphics g) {
        // The background alternates between images[0] and images[4] every two ticks. Anchor 36 is
        // Graphics.BOTTOM | Graphics.LEFT, pinning it to y 208.
        if (GameCanvas.tickCounter % 4 / 2 == 0) {
            g.drawImage(images[0], 0, 208, 36);
        } else {
            g.drawImage(images[4], 0, 208, 36);
        }
        AnimationLoader.setTypeKeys(12, 19, 152, 189);
        for (int i = 0; i < 24; i++) {
            if (sprites[i].state != 0) {
                sprites[i].paint(g, 0, 0);
            }
        }
        g.setClip(0, 0, 176, 208);
        // The strip is a 48-px head at stats[4], followed by enough 40-px pieces (from image row
        // 8) to reach y 208. At stats[4] = 138, one piece is drawn at y 186.
        g.drawImage(images[1], (stats[3] * stats[0]) + 27 - 2, stats[4], 0);
        int i2 = 0;
        while (i2 < (((208 - stats[4]) - 48) / 40) + 1) {
            g.setClip((stats[3] * stats[0]) + 27 - 2, stats[4] + 48 + (i2 * 40), 4, 40);
            g.drawImage(images[1], (stats[3] * stats[0]) + 27 - 2, ((stats[4] + 48) + (i2 * 40)) - 8, 0);
            i2++;
        }
        // Each queued type is drawn by moving that type's shared display sprite to its slot,
        // stacked stats[1] apart below the strip top.
        for (int i3 = 0; i3 < 6; i3++) {
            if (stats[5 + i3] > 0) {
                AnimationLoader.setTypeKeys(0, 0, 176, 208);
                sprites[20 + stats[5 + i3]].offsetX = stats[3] * stats[0] + 27;
                sprites[20 + stats[5 + i3]].offsetY = stats[4] + 20 + (i3 * stats[1]);
                sprites[20 + stats[5 + i3]].paint(g, 0, 0);
            }
        }
        for (int i4 = 0; i4 < effectCount; i4++) {
            if (effects[i4].state != 0) {
                effects[i4].render(g, 0, 0);
            }
        }
        if (stats[15] > 0) {
            g.setClip((stats[3] * stats[0]) + 27 - 16, stats[4], 32, 32);
            g.drawImage(images[2], ((stats[3] * stats[0]) + 27) - 16 - stats[14] * 32, stats[4], 0);
        }
        // Alternating the cursor frame every tick makes it flicker. stats[18] / 10 turns the
        // 0..1000 gauge into a percentage.
        if (GameCanvas.tickCounter % 2 == 0) {
            drawGauge(g, 0, 0, 176, stats[18] / 10, stats[13], true);
        } else {
            drawGauge(g, 0, 0, 176, stats[18] / 10, stats[13], false);
        }
        g.setClip((stats[3] * stats[0]) + 27 - 2, 168, 25, 40);
        g.drawImage(images[3], (stats[3] * stats[0]) + 27 - 2, 168, 0);
        if (GameCanvas.gameState == -5 && state == 47) {
            DrawUtil.drawIcon(g, game.icon1Image, 3);
        }
    }


    /**
     * 50, 52, 53 and 54 equal Canvas.KEY_NUM2, KEY_NUM4, KEY_NUM5 and KEY_NUM6. The column can
     * change only while the strip is at rest at 138, and the right move stops at stats[2] - 1.
     */
    private void handleKeyPress4(int key) {
        switch (key) {
            case 2:
            case 5:
            case 50:
            case 53:
                stats[12] = 10;
                break;
            case 4:
            case 52:
                if (stats[3] > 0 && stats[4] == 138) {
                    stats[3] = stats[3] - 1;
                }
                break;
            case 6:
            case 54:
                if (stats[3] < stats[2] - 1 && stats[4] == 138) {
                    stats[3] = stats[3] + 1;
                }
                break;
            // Key 10 opens the menu with the cursor on entry 1.
            case 10:
                game.menuCursor = 1;
                GameCanvas.gameState = -4;
                break;
            default:
                break;
        }
    }


    /**
     * Releasing a rise key stops the climb, then resolves the queue. A queue that stays full sends
     * the score unless in demo play, and sets state 42.
     */
    public void handleKeyRelease2(int key) {
        switch (key) {
            case 2:
            case 5:
            case 50:
            case 53:
                stats[12] = 0;
                if (resolveMatches()) {
                    lastScore = stats[13];
                    if (demoMode == 0) {
                        game.addScore(0, stats[13]);
                    }
                    state = 42;
                }
                resolveMatches();
                break;
            default:
                break;
        }
    }


    /**
     * Clears every sprite slot, resets stats[0..4] with stats[3] set to 1000, and places sprite 0
     * at the bottom centre (88, 208) in animation 2, the state that handleHits pickups switch to
     * 8. In demo play the head start is 600.
     */
    private void initGame2() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].state = 0;
        }
        enableBonus();
        stats[0] = 0;
        stats[1] = 0;
        stats[2] = 0;
        stats[3] = 1000;
        stats[4] = 0;
        if (demoMode == 0) {
            level2 = 5;
        } else {
            level2 = 3;
            demoMode = 600;
        }
        spawnBubble(0, 0, 2, 2, 88, 208, 0, 8, 0, 0, 0);
        sprites[0].setAnim(2);
    }

  /*
  * Runs the per-frame update, painting and key handling for several timed mini-games, sharing one
  * sprite pool, one effect pool and an int array stats whose slots mean different things in each
  * mode. resetGame2 seeds the values that updateGame2, paintBattle and handleAction read. initLevel
  * seeds the values used by hitEnemies and spawnWave. updateFrame, paintScene3 and the two key
  * handlers drive another mode, whose timer is stats[3]. Update methods spawn sprites through
  * spawnBubble, advance them with updateAll and moveSprites, and end a round by storing lastScore,
  * reporting through game.addScore when demoMode is 0, and setting state to 42.
  */


    /**
     * Awards (6-level2)*10+10 points (20 at level2 5, 60 at level2 1) and pops that number 40 px
     * above sprites[0]. Lowers level2 by at most one step when score plus demoMode passes
     * SCORE_TABLE[1][level2-2], so level2 5 tests column 3. Finally adds 100 to the stats[3]
     * timer, capped at 1000.
     */
    private void updateLevelProgress() {
        if (this.sprites[0].animId == 2) this.sprites[0].setAnim(8);
        this.stats[2] += (6 - this.level2) * 10 + 10;
        this.spawnEffectAt((6 - this.level2) * 10 + 10, this.sprites[0].offsetX, this.sprites[0].offsetY - 40, 2, 9);
        boolean flag = false;
        // lower the level once the score passes the threshold of the current one
        switch (this.level2) {
            case 2:
                if (stats[2] + demoMode > GameConstants.SCORE_TABLE[1][0]) {
                    this.level2 = 1;
                    flag = true;
                }
                break;

            case 3:
                if (stats[2] + demoMode > GameConstants.SCORE_TABLE[1][1]) {
                    this.level2 = 2;
                    flag = true;
                }
                break;

            case 4:
                if (stats[2] + demoMode > GameConstants.SCORE_TABLE[1][2]) {
                    this.level2 = 3;
                    flag = true;
                }
                break;

            case 5:
                if (stats[2] + demoMode > GameConstants.SCORE_TABLE[1][3]) {
                    this.level2 = 4;
                    flag = true;
                }
                break;

            default:
                break;
        }
        // The second effect marks that level2 just changed.
        if (flag)
            this.spawnEffectAt(0, this.sprites[0].offsetX, this.sprites[0].offsetY - 10, 1, 16);
        this.stats[3] += 100;
        if (this.stats[3] > 1000) stats[3] = 1000;
    }


    /**
     * The 150 penalty can take stats[3] to zero or below, which the next updateFrame call treats
     * as the end of the round.
     */
    private void stopMoving() {
        this.stats[1] = 0;
        this.sprites[0].setAnim(9);
        this.stats[3] -= 150;
    }


    private void updateFrame() {
        // Interval is 8+(6-level2)*3 ticks: 11 at level2 5 and 23 at level2 1. x is
        // randomInt(144)+16 shifted left by 30*stats[0], and y is 20 to 119 px above the top edge.
        if (GameCanvas.tickCounter % (8 + (6 - this.level2) * 3) == 0) {
            for (int i = 0; i < 5; i++) {
                int j = this.spawnBubble(-1, (short) this.gridCells[0][DrawUtil.randomInt(this.gridCells[0].length)],
                        2, 2, DrawUtil.randomInt(144) - 30 * this.stats[0] + 16, -DrawUtil.randomInt(100) - 20, 10, 4, 0, 0, 0);
                if (j <= -1) break;
                // A findNeighbor result of -1 or less keeps the new sprite and stops. Otherwise
                // state 0 discards it and another spawn is tried, at most five attempts in all.
                if (findNeighbor(j, this.sprites, null) <= -1) break;
                this.sprites[j].state = 0;
            }
        }
        // Interval is level2*4 ticks: 20 at level2 5 and 4 at level2 1. This stream speeds up as
        // level2 drops, while the first one slows down.
        if (GameCanvas.tickCounter % (0 + this.level2 * 4) == 0) {
            for (int k = 0; k < 5; k++) {
                int l = this.spawnBubble(-1, (short) this.gridCells[1][DrawUtil.randomInt(this.gridCells[1].length)],
                        2, 2, DrawUtil.randomInt(144) - 30 * this.stats[0] + 16, -DrawUtil.randomInt(100) - 20, 10, 4, 0, 0, 10);
                if (l <= -1) break;
                if (findNeighbor(l, this.sprites, null) <= -1) break;
                this.sprites[l].state = 0;
            }
        }
        // Every 45 ticks, when randomInt(100) is under 25, one sprite of type 58 (randomInt under
        // 65) or type 57 is spawned with the same retry rule.
        if (GameCanvas.tickCounter % 45 == 0 && DrawUtil.randomInt(100) < 25) {
            for (int l = 0; l < 5; l++) {
                int i1 = 0;
                if (DrawUtil.randomInt(100) < 65) i1 = 58;
                else i1 = 57;
                int slot = this.spawnBubble(-1, i1, 2, 2, DrawUtil.randomInt(144) - 30 * this.stats[0] + 16,
                        -DrawUtil.randomInt(100) - 20, 10, 4, 0, 0, 0);
                if (slot <= -1) break;
                if (findNeighbor(slot, this.sprites, null) <= -1) break;
                this.sprites[slot].state = 0;
            }
        }
        updateAll();
        moveSprites(true);
        // Once a sprite is active past state 1 and below the top edge, its chainFlag grows by one
        // per frame up to 6+(5-level2)*3: 6 at level2 5 and 18 at level2 1.
        for (int j1 = 1; j1 < spriteCount; j1++)
            if (this.sprites[j1].state > 1 && this.sprites[j1].offsetY > 0 && this.sprites[j1].chainFlag < 6 + (5 - this.level2) * 3)
                this.sprites[j1].chainFlag++;
        if (this.stats[1] != 0) {
            // sprites[0] moves chainFlag pixels times stats[1] (-1, 0 or 1), then is clamped to x
            // 10..166.
            this.sprites[0].offsetX += this.sprites[0].chainFlag * this.stats[1];
            if (this.sprites[0].offsetX < 10) this.sprites[0].offsetX = 10;
            else if (this.sprites[0].offsetX > 166) this.sprites[0].offsetX = 166;
        }
        handleHits(0);
        if (this.stats[4] > 0) this.stats[4]--;
        // The timer drains 4 per frame, so a full 1000 lasts 250 frames without catches. At zero
        // or below the round ends with mode 1 passed to addScore.
        if (this.stats[3] <= 0) {
            this.lastScore = this.stats[2];
            if (demoMode == 0) game.addScore(1, this.stats[2]);
            this.state = 42;
        } else this.stats[3] -= 4;
    }


    private void paintScene3(Graphics g) {
        // Anchor 36 is BOTTOM|LEFT, so the image's bottom edge sits on y 208.
        g.drawImage(this.images[0], 0, 208, 36);
        // The overlay shows on ticks 0-2 of every six.
        if (GameCanvas.tickCounter % 6 / 3 == 0) g.drawImage(this.images[2], 0, 208, 36);
        for (int i = 0; i < this.spriteCount; i++)
            if (this.sprites[i].state != 0) this.sprites[i].paint(g, 0, 0);
        // stats[3]/40 is drawn as one digit only while stats[3] is under 400, so 399 shows 9.
        if (this.stats[3] / 40 < 10)
            drawDigits(g, this.digits, this.sprites[0].offsetX + 5, this.sprites[0].offsetY - 50, this.stats[3] / 40, 10, 12, false);
        // images[1] is a strip of 40 px frames clipped to a 40x39 window above sprites[0]. Above
        // 20 it cycles the first three frames each tick. From 3 to 20 it blinks every two ticks.
        // At 2 and 1 it shows frame 5-stats[4], that is frames 3 and then 4.
        if (this.stats[4] > 20) {
            g.setClip(this.sprites[0].offsetX - 20, this.sprites[0].offsetY - 38, 40, 39);
            g.drawImage(this.images[1], this.sprites[0].offsetX - GameCanvas.tickCounter % 3 * 40 - 20, this.sprites[0].offsetY - 38, 0);
        } else if (this.stats[4] > 2) {
            if (GameCanvas.tickCounter % 4 / 2 == 0) {
                g.setClip(this.sprites[0].offsetX - 20, this.sprites[0].offsetY - 38, 40, 39);
                g.drawImage(this.images[1], this.sprites[0].offsetX - GameCanvas.tickCounter % 12 / 4 * 40 - 20, this.sprites[0].offsetY - 38, 0);
            }
        } else if (this.stats[4] > 0) {
            g.setClip(this.sprites[0].offsetX - 20, this.sprites[0].offsetY - 38, 40, 39);
            g.drawImage(this.images[1], this.sprites[0].offsetX - (5 - this.stats[4]) * 40 - 20, this.sprites[0].offsetY - 38, 0);
        }
        for (int i = 0; i < this.effectCount; i++)
            if (this.effects[i].state != 0) this.effects[i].render(g, 0, 0);
        // Gauge value is stats[3]/10 (0..100). The last flag alternates every tick.
        if (GameCanvas.tickCounter % 2 == 0) drawGauge(g, 0, 0, 176, this.stats[3] / 10, this.stats[2], true);
        else drawGauge(g, 0, 0, 176, this.stats[3] / 10, this.stats[2], false);
        if (GameCanvas.gameState == -5 && this.state == 48) DrawUtil.drawIcon(g, this.game.icon1Image, 3);
    }


    /**
     * Codes 52 and 54 are the characters '4' and '6' and act like 4 and 6. Animation 9, set by
     * stopMoving, blocks steering. Key 10 opens the menu via gameState -4 with cursor 1.
     */
    private void handleKeyPress2(int key) {
        switch (key) {
            case 4:
            case 52:
                if (this.sprites[0].animId != 9) {
                    this.stats[1] = -1;
                    if (this.sprites[0].animId != 7) this.sprites[0].setAnim(7);
                }
                break;

            case 6:
            case 54:
                if (this.sprites[0].animId != 9) {
                    this.stats[1] = 1;
                    if (this.sprites[0].animId != 6) this.sprites[0].setAnim(6);
                }
                break;

            case 10:
                this.game.menuCursor = 1;
                GameCanvas.gameState = -4;
                break;
            default:
                break;
        }
    }


    /**
     * Releasing either direction stops movement, even if the other key is still held. Animation 9
     * is left in place.
     */
    void handleKeyRelease(int key) {
        switch (key) {
            case 4:
            case 6:
            case 52:
            case 54:
                if (this.sprites[0].animId != 9) {
                    this.stats[1] = 0;
                    if (this.sprites[0].animId != 2) this.sprites[0].setAnim(2);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Clears every sprite, restores full level and gauge, and places sprites[0] at (114,203).
     * stats[6]=84 is the collection line and stats[8]=150 the band row used by updateGame2.
     */
    private void resetGame2() {
        for (int i = 0; i < this.sprites.length; i++) this.sprites[i].state = 0;
        enableBonus();
        // Demo mode starts at level2 3 and sets demoMode to 200, which counts as score in
        // updateLevelProgress.
        if (demoMode == 0) this.level2 = 5;
        else {
            this.level2 = 3;
            demoMode = 200;
        }
        this.stats[0] = 1000;
        this.stats[1] = 0;
        this.stats[2] = 0;
        this.stats[4] = 0;
        this.stats[5] = 0;
        this.stats[6] = 84;
        this.stats[7] = 0;
        this.stats[8] = 150;
        // First argument 0 here, where other spawns pass -1 and use the returned slot.
        spawnBubble(0, 0, 2, 2, 114, 203, 0, 1, 0, 0, 60);
    }


    private void updateGame2() {
        // Interval is 7+(level2-1)*3 ticks: 19 at level2 5 and 7 at level2 1. Sprites start at x
        // 32..79, below the 208 px screen, and use the same retry rule as updateFrame.
        if (GameCanvas.tickCounter % (7 + (this.level2 - 1) * 3) == 0) {
            for (int i = 0; i < 5; i++) {
                short type = (short) (DrawUtil.randomInt(2) + 1);
                int slot;
                // The special values 4 (when randomInt is under 60) or 6 are offered only while
                // neither bonus timer stats[5] nor stats[7] runs. They match the pendingFrame
                // cases handled below and in paintBattle.
                if (DrawUtil.randomInt(100) <= 7 && this.stats[5] <= 0 && this.stats[7] <= 0) {
                    int bonus;
                    if (DrawUtil.randomInt(100) < 60) bonus = 4;
                    else bonus = 6;
                    slot = this.spawnBubble(-1, type, 2, 2, DrawUtil.randomInt(48) + 32, 218 + DrawUtil.randomInt(40), 6,
                            7 - this.level2 / 2, 0, 30, bonus);
                } else slot = this.spawnBubble(-1, type, 2, 2, DrawUtil.randomInt(48) + 32, 218 + DrawUtil.randomInt(40), 6,
                        7 - this.level2 / 2, 0, 30, DrawUtil.randomInt(3) + 1);
                if (slot <= -1) break;
                if (findNeighbor(slot, this.sprites, null) <= -1) break;
                this.sprites[slot].state = 0;
            }
        }
        // Extra batches number (6-level2)/2: none at level2 5 or 4, one at 3 or 2, two at 1. The
        // break leaves only the inner retry loop.
        if (GameCanvas.tickCounter % 90 == 0 && DrawUtil.randomInt(100) > 50)
            for (int l = 0; l < (6 - this.level2) / 2; l++)
                for (int i1 = 0; i1 < 5; i1++) {
                    int slot = this.spawnBubble(-1, 1, 2, 2, DrawUtil.randomInt(48) + 32, 218 + DrawUtil.randomInt(40),
                            6, 7 - this.level2 / 2, 0, 30, DrawUtil.randomInt(3) + 1);
                    if (slot <= -1) break;
                    if (findNeighbor(slot, this.sprites, null) <= -1) break;
                    this.sprites[slot].state = 0;
                }

        updateAll();
        // A positive result from moveSprites resets the combo and costs 200 of the gauge.
        if (moveSprites(true) > 0) {
            this.stats[1] = 0;
            this.stats[0] -= 200;
        }
        // While stats[5] runs, every sprite above y stats[6] is collected: set to state 1 and
        // animation 1, with an effect. Case 4 refills the timer to 100, case 5 gives (6-level2)*50
        // points, and case 6 starts the band timer stats[7].
        if (this.stats[5] > 0) {
            this.stats[5]--;
            for (int l = 0; l < this.sprites.length; l++)
                if (this.sprites[l].state > 1 && this.sprites[l].offsetY < this.stats[6]) {
                    this.sprites[l].state = 1;
                    this.sprites[l].setAnim(1);
                    spawnEffectFrame((short) 3, 2, this.sprites[l].offsetX, this.sprites[l].offsetY);
                    switch (this.sprites[l].pendingFrame) {
                        case 4:
                            this.stats[5] = 100;
                            break;
                        case 5:
                            this.stats[2] += (6 - this.level2) * 50;
                            spawnEffectAt((6 - this.level2) * 50, this.sprites[l].offsetX, this.sprites[l].offsetY, 2, 6);
                            break;
                        case 6:
                            this.stats[7] = 200;
                            break;
                        default:
                            // Default points: combo 12 at level2 5 gives 12/6+2+0 = 4.
                            this.stats[2] += this.stats[1] / 6 + 2 + (5 - this.level2) * 9;
                            spawnEffectAt(this.stats[1] / 6 + 2 + (5 - this.level2) * 9, this.sprites[l].offsetX,
                                    this.sprites[l].offsetY, 2, 6);
                            break;
                    }
                    // Each collection raises the combo and refills level2*20+20 (120 at level2 5)
                    // capped at 1000. stats[3]=4 restarts the combo banner slide.
                    this.stats[1]++;
                    this.stats[0] += this.level2 * 20 + 20;
                    this.stats[3] = 4;
                    if (this.stats[0] > 1000) this.stats[0] = 1000;
                    this.sprites[0].setAnim(8);
                }
        }
        if (this.stats[7] > 0) {
            this.stats[7]--;
            for (int j = 0; j < this.sprites.length; j++) {
                if (this.sprites[j].state <= 1) continue;
                // Band rectangle is x 19, width 80, at y stats[8], 3 px high, matching the flicker
                // drawn in paintBattle. pendingFrame 1 marks a sprite already struck, so each
                // sprite switches to animation 21 only once.
                int[] p = {
                        19, this.stats[8], 80, 3
                };
                if (this.sprites[j].pendingFrame == 1 || DrawUtil.checkCollision(this.sprites[j].buildBounds(50), p) <= 0) continue;
                this.sprites[j].setAnim(21);
                this.sprites[j].pendingFrame = 1;
            }
        }
        if (this.stats[3] > 0) this.stats[3]--;
        // Drains 3 per frame, so 1000 lasts about 334 frames without gains. At zero the round ends
        // with mode 2 passed to addScore.
        if (this.stats[0] <= 0) {
            this.lastScore = this.stats[2];
            if (demoMode == 0) game.addScore(2, this.stats[2]);
            this.state = 42;
        } else this.stats[0] -= 3;
        // sprites[0] patrols. At chainFlag 1 it walks right 4 px per frame until x passes 160,
        // then chainFlag becomes -21. Values beyond ±1 count one step per frame toward ±1, so
        // after 20 frames at -1 it walks left until x is under 116, then waits again from 21.
        // Walking proceeds only while animation is 2 or a walk animation.
        if (this.sprites[0].chainFlag == 1) {
            if (this.sprites[0].animId == 2 || this.sprites[0].animId == 6) {
                this.sprites[0].offsetX += 4;
                if (this.sprites[0].animId != 6) this.sprites[0].setAnim(6);
                if (this.sprites[0].offsetX > 160) {
                    this.sprites[0].chainFlag = -21;
                    this.sprites[0].setAnim(2);
                }
            }
        } else if (this.sprites[0].chainFlag == -1) {
            if (this.sprites[0].animId == 2 || this.sprites[0].animId == 7) {
                this.sprites[0].offsetX -= 4;
                if (this.sprites[0].animId != 7) this.sprites[0].setAnim(7);
                if (this.sprites[0].offsetX < 116) {
                    this.sprites[0].chainFlag = 21;
                    this.sprites[0].setAnim(2);
                }
            }
        } else if (this.sprites[0].chainFlag > 1) this.sprites[0].chainFlag--;
        else if (this.sprites[0].chainFlag < -1) this.sprites[0].chainFlag++;
    }


    private void paintBattle(Graphics g) {
        g.drawImage(this.images[0], 0, 208, 36);
        if (GameCanvas.tickCounter % 2 == 0) g.drawImage(this.images[2], 0, 208, 36);
        // Three-tick flash cycle for both bars. Tick 0 fills a shrunken rectangle, tick 1 fills an
        // enlarged rectangle and then the shrunken one in a second colour, and tick 2 fills the
        // enlarged rectangle white.
        switch (GameCanvas.tickCounter % 3) {
            case 0:
                g.setColor(16733880);
                g.fillRect(this.barRects[0][0], this.barRects[0][1] + 1, this.barRects[0][2], this.barRects[0][3] - 3);
                g.setColor(189530);
                g.fillRect(this.barRects[1][0], this.barRects[1][1] + 1, this.barRects[1][2], this.barRects[1][3] - 3);
                break;
            case 1:
                g.setColor(16733880);
                g.fillRect(this.barRects[0][0], this.barRects[0][1] - 1, this.barRects[0][2], this.barRects[0][3] + 1);
                g.setColor(15280025);
                g.fillRect(this.barRects[0][0], this.barRects[0][1] + 1, this.barRects[0][2], this.barRects[0][3] - 3);
                g.setColor(189530);
                g.fillRect(this.barRects[1][0], this.barRects[1][1] - 1, this.barRects[1][2], this.barRects[1][3] + 1);
                g.setColor(7536553);
                g.fillRect(this.barRects[1][0], this.barRects[1][1] + 1, this.barRects[1][2], this.barRects[1][3] - 3);
                break;
            case 2:
                g.setColor(16777215);
                g.fillRect(this.barRects[0][0], this.barRects[0][1] - 1, this.barRects[0][2], this.barRects[0][3] + 1);
                g.fillRect(this.barRects[1][0], this.barRects[1][1] - 1, this.barRects[1][2], this.barRects[1][3] + 1);
                break;
            default:
                break;
        }
        if (this.stats[7] > 0) {
            g.setColor(16777215);
            g.fillRect(19, this.stats[8], 80, GameCanvas.tickCounter % 4);
        }
        // images[7] is clipped to 76x17 over each bar and alternates between two 17 px rows each
        // tick. In the timer's last 19 frames it is drawn only on odd ticks.
        if (this.stats[5] > 0 && (this.stats[5] >= 20 || GameCanvas.tickCounter % 2 != 0)) {
            g.setClip(this.barRects[0][0], this.barRects[0][1] - 5, 76, 17);
            g.drawImage(this.images[7], this.barRects[0][0], this.barRects[0][1] - 5 - GameCanvas.tickCounter % 2 * 17, 0);
            g.setClip(this.barRects[1][0], this.barRects[1][1] - 5, 76, 17);
            g.drawImage(this.images[7], this.barRects[1][0], this.barRects[1][1] - 5 - GameCanvas.tickCounter % 2 * 17, 0);
        }
        // Separate bounds are set before sprites[0] (full 176x208) and before the other sprites
        // (80x144 at 19,38), so this order must be kept.
        AnimationLoader.setTypeKeys(0, 0, 176, 208);
        this.sprites[0].paint(g, 0, 0);
        AnimationLoader.setTypeKeys(19, 38, 80, 144);
        for (int i = 1; i < this.spriteCount; i++)
            if (this.sprites[i].state != 0) {
                this.sprites[i].paint(g, 0, 0);
                // Sprites struck by the band (animation 21) carry no number.
                if (this.sprites[i].animId != 21)
                    drawDigits(g, this.digitImageA, this.sprites[i].offsetX + 4, this.sprites[i].offsetY - 5, this.sprites[i].pendingFrame, 8, 11, true);
                // images[6] is a strip of 24 px icons. pendingFrame 4 and 5 offset by 24 and 48,
                // and 6 uses the fixed offset 96.
                switch (this.sprites[i].pendingFrame) {
                    case 4:
                    case 5:
                        AnimationLoader.clipToViewport(g, this.sprites[i].offsetX - 10, this.sprites[i].offsetY + 8, 24, 20);
                        g.drawImage(this.images[6], this.sprites[i].offsetX - 10 - (this.sprites[i].pendingFrame - 3) * 24, this.sprites[i].offsetY + 10, 0);
                        break;
                    case 6:
                        AnimationLoader.clipToViewport(g, this.sprites[i].offsetX - 10, this.sprites[i].offsetY + 8, 24, 20);
                        g.drawImage(this.images[6], this.sprites[i].offsetX - 10 - 96, this.sprites[i].offsetY + 10, 0);
                        break;
                    default:
                        break;
                }
            }
        for (int i = 0; i < this.effectCount; i++)
            if (this.effects[i].state != 0) this.effects[i].render(g, 0, 0);
        // combo counter
        if (this.stats[1] > 1) {
            // The banner slides in from the lower right by 3 px per stats[3] step, so at 4 it is
            // clipped at (122,52). At 0 it rests at (110,64), flicking between two 18 px rows.
            // Digits shift 6 px per digit, so combo 12 draws at x 148.
            if (this.stats[3] > 0) {
                g.setClip(110 + this.stats[3] * 3, 64 - this.stats[3] * 3, 59, 18);
                g.drawImage(this.images[4], 110 + this.stats[3] * 3, 46 - this.stats[3] * 3, 0);
                drawDigits(g, this.images[3], 136 + ("" + this.stats[1]).length() * 6 + this.stats[3] * 3, 82 - this.stats[3] * 3, this.stats[1], 12, 15, false);
            } else {
                g.setClip(110, 64, 59, 18);
                if (GameCanvas.tickCounter % 2 == 0) g.drawImage(this.images[4], 110, 64, 0);
                else g.drawImage(this.images[4], 110, 46, 0);
                drawDigits(g, this.images[3], 136 + ("" + this.stats[1]).length() * 6, 82, this.stats[1], 12, 15, false);
            }
        }
        // Progress Bar
        if (GameCanvas.tickCounter % 2 == 0) drawGauge(g, 0, 0, 176, this.stats[0] / 10, this.stats[2], true);
        else drawGauge(g, 0, 0, 176, this.stats[0] / 10, this.stats[2], false);
        // Counted down here during painting, so the 3 set by a miss lasts three paints. The clip
        // is reset because earlier drawing narrowed it.
        if (this.stats[4] > 0) {
            this.stats[4]--;
            g.setClip(0, 0, 176, 208);
            g.drawImage(this.images[5], 52, 44, 0);
        }
        if (GameCanvas.gameState == -5 && this.state == 49) DrawUtil.drawIcon(g, this.game.icon1Image, 3);
    }


    private void handleAction(int key) {
        switch (key) {
            // These codes are ignored in this mode.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
                break;

            case 10:
                this.game.menuCursor = 1;
                GameCanvas.gameState = -4;
                break;

            default:
                // Other codes minus 48 (the character '0') go to checkHit, so digit keys give
                // 0..9. A miss is penalized only when the stats[5] timer is not running.
                if (checkHit(key - 48)) {
                    this.stats[0] += this.level2 * 20 + 20;
                    this.stats[3] = 4;
                    if (this.stats[0] > 1000) this.stats[0] = 1000;
                    this.sprites[0].setAnim(8);
                } else {
                    if (this.stats[5] < 1) {
                        this.stats[4] = 3;
                        this.stats[1] = 0;
                        this.stats[0] -= 50;
                        this.sprites[0].setAnim(9);
                    }
                }
                break;
        }
    }


    private void onSoftKey(int key) {
    }



    /**
     * Seeds another mode. It places type 42 at (88,168) and eight type-43 sprites at x 0..168 in
     * 24 px steps on y 188. Demo mode uses level2 3 and different stats[7], [9] and [11], but
     * leaves demoMode unchanged.
     */
    private void initLevel() {
        for (int i = 0; i < this.sprites.length; i++) this.sprites[i].state = 0;
        enableBonus();
        this.stats[0] = 0;
        this.stats[1] = 0;
        this.stats[2] = 0;
        this.stats[3] = 0;
        this.stats[4] = 0;
        this.stats[5] = 2;
        this.stats[6] = 192;
        this.stats[7] = 1;
        this.stats[8] = 1;
        this.stats[9] = 30;
        this.stats[10] = 0;
        this.stats[11] = 2;
        this.stats[12] = 352;
        this.stats[13] = 160;
        if (demoMode == 0) this.level2 = 5;
        else {
            this.level2 = 3;
            this.stats[7] = 2;
            this.stats[9] = 10;
            this.stats[11] = 1;
        }
        spawnBubble(0, 42, 2, 2, 88, 168, 0, 0, 0, 0, 60);
        for (int i = 0; i < 8; i++) spawnBubble(-1, 43, 2, 2, i * 24, 188, 9, 2, 0, 0, 0);

    }


    /**
     * k holds the previous stats[8], where 1 means the last call found no landing. A j of 0 or
     * less returns at once and leaves stats[8] at 1.
     */
    public void hitEnemies(int i, int[] p, int j) {
        int k = this.stats[8];
        this.stats[8] = 1;
        if (j <= 0) return;
        if (this.sprites[0].animId != 16) if (k == 1) this.sprites[0].setAnim(16);
        for (int l = 0; l < this.sprites.length; l++) {
            if (l == i) continue;
            for (int i1 = 0; i1 < p.length; i1++)
                if (this.sprites[l].typeId == p[i1] && this.sprites[l].state > 0) {
                    int[] p1 = this.sprites[i].buildBounds(50);
                    int[] p2 = this.sprites[l].buildBounds(50);
                    // snap onto the other sprite if the overlap comes only from this step
                    if (DrawUtil.checkCollision(p1, p2) > 0) {
                        p1[1] -= j;
                        if (DrawUtil.checkCollision(p1, p2) <= 0) {
                            this.sprites[i].offsetY = p2[1] - 1;
                            this.sprites[i].chainState = this.sprites[l].chainState;
                            if (this.sprites[l].typeId == 36) this.sprites[i].chainFlag = this.sprites[l].chainFlag = 1;
                            else this.sprites[i].chainFlag = this.sprites[l].chainFlag;
                            this.stats[0] = 0;
                            this.stats[8] = 0;
                            if (k == 1) this.sprites[0].setAnim(2);
                        }
                    }
                }
        }
    }


    /**
     * Lays a row of type-43 sprites in 24 px columns from x i. Columns 0 and 9 (i+216) are always
     * filled. Columns 1..8 stay empty while randomInt(100) exceeds l and fewer than j gaps are in
     * a row. Otherwise a block of k sprites is placed, cut off after column 8, and the loop skips
     * past it. With j 2 and k 3, two empty columns at most are followed by a block of three.
     */
    private void spawnWave(int i, int j, int k, int l) {
        int i1 = 0;
        spawnBubble(-1, 43, 2, 2, i, 188, 9, this.stats[5], 0, 0, 60);
        for (int j1 = 1; j1 < 9; j1++)
            if (DrawUtil.randomInt(100) > l && i1 < j) i1++;
            else {
                i1 = 0;
                for (int l1 = 0; l1 < k; l1++)
                    if (l1 + j1 < 9) spawnBubble(-1, 43, 2, 2, i + 24 * j1 + l1 * 24, 188, 9, this.stats[5], 0, 0, 60);

                j1 += k - 1;
            }

        spawnBubble(-1, 43, 2, 2, i + 216, 188, 9, this.stats[5], 0, 0, 60);
    }

  /*
  * Runs three arcade modes that share one sprite pool, one popup pool and a `stats` array whose
  * slots mean different things in each mode. Each mode has three parts. Its init method frees every
  * sprite and seeds `stats` and `level2`. Its tick method spawns sprites through `spawnBubble`,
  * advances them with `updateAll` and `moveSprites`, and ends the round by copying the score into
  * `lastScore`, reporting it through `game.addScore` and setting `state` to 42. Its render method
  * draws the background, sprites, popups and the gauge. Key press and release handlers only write
  * `stats` slots, which the next tick reads. So a mode's init, tick, render and input methods must
  * be used together, because they agree on the slot layout.
  */

    public  Image numImgA;

    public  Image numImgB;

    public  Image bigNumImg;

    public  Image bgTileImg;


    /**
     * Per-tick logic for a mode where slot 0 stands for the player. `stats[0]` is the fall speed,
     * `stats[2]` the score, `stats[3]` a progress meter, `stats[4]` the bar phase and `stats[10]`
     * the steering input.
     */
    private void updateLogic() {
        // Once the player slot is freed, the round ends: the score is saved, reported under table
        // 3 unless in demo, and state 42 is set. The rest of the tick still runs.
        if (sprites[0].state == 0) {
            lastScore = stats[2];
            if (demoMode == 0) {
                game.addScore(3, stats[2]);
            }
            state = 42;
        }
        int i;

        // Extra type-36 sprites appear every 55 ticks at levels 1–2 and every 80 ticks at levels
        // 3–4; level 5 gets none.
        if (level2 <= 2) {
            if (GameCanvas.tickCounter % 55 == 0) {
                spawnBubble(-1, 36, 2, 6, -20, 108, 7, 2, 0, 0, 60);
            }
        } else if (level2 <= 4) {
            if (GameCanvas.tickCounter % 80 == 0) {
                spawnBubble(-1, 36, 2, 6, -20, 108, 7, 2, 0, 0, 60);
            }
        }

        int[] collidables = new int[] { 36, 43 };
        // `stats[6]` drops by `stats[5]` each tick, and each new wave pushes it back up by 240.
        // With `stats[5]` at 4, that is one wave every 60 ticks. When `stats[5]` is 0, only the
        // first wave is spawned.
        stats[6] -= stats[5];

        if (stats[6] < 200) {
            spawnWave(stats[6], stats[7], stats[11], stats[9]);
            stats[6] += 240;
        }

        updateAll();

        // Steering applies only while `stats[8]` is 0. Any steering move resets `chainState` to 0,
        // which re-enables the fall branch below.
        if (stats[8] == 0) {
            if (stats[10] != 0) {
                sprites[0].offsetX += stats[10];
                sprites[0].chainState = 0;
            }
        }

        moveSprites(true);
        // Before the player falls, type-36 sprites whose `chainFlag` is 1 switch to 8.
        if (sprites[0].chainState == 0) {
            for (i = 1; i < sprites.length; ++i) {
                if (sprites[i].state != 0) {
                    if (sprites[i].typeId == 36) {
                        if (sprites[i].chainFlag == 1) {
                            sprites[i].chainFlag = 8;
                        }
                    }
                }
            }

            // `hitEnemies` gets the current fall speed. The speed then grows by 5 per tick until
            // it reaches 20, going 0, 5, 10, 15, 20.
            sprites[0].offsetY += stats[0];
            hitEnemies(0, collidables, stats[0]);

            if (stats[0] < 20) {
                stats[0] += 5;
            }

            if (stats[8] != 0) {
                sprites[0].offsetX += stats[1];
            }

            // At y 198 the player lands. `chainState` 100 stops the fall branch, and animation 17
            // also turns off the x clamp below.
            if (sprites[0].offsetY > 198) {
                sprites[0].chainState = 100;
                sprites[0].setAnim(17);
                sprites[0].offsetY = 198;
            }
        }

        // The phase runs 0, 4, …, 72 and then wraps to 0, a 19-tick cycle that `renderWorld` turns
        // into a bar that grows and shrinks.
        stats[4] += 4;
        if (stats[4] > 72) {
            stats[4] = 0;
        }

        // Sprites in `chainState` 8 speed up by 3 per tick until their `chainFlag` reaches 20 or
        // more.
        for (i = 1; i < sprites.length; ++i) {
            if (sprites[i].chainState == 8
                    && sprites[i].chainFlag < 20) {
                sprites[i].chainFlag += 3;
            }
        }

        // Keeps x within 10..166. Hitting the right edge also cancels the horizontal push in
        // `stats[1]`.
        if (sprites[0].animId != 17) {
            if (sprites[0].offsetX < 10) {
                sprites[0].offsetX  = 10;
                sprites[0].chainState = 0;
            } else if (sprites[0].offsetX > 166) {
                sprites[0].offsetX  = 166;
                sprites[0].chainState = 0;
                stats[1]  = 0;
            }
        }

        // The meter gains level2 + 1 per tick, and the score gains 2.
        stats[3] += level2 + 1;
        stats[2] += 2;

        // When the meter passes 1000, level2 drops by one and the new level reloads the wave
        // parameters in `stats[7]`, `stats[9]` and `stats[11]`. The meter restarts at 0, and a
        // popup shows (6 - level2) * 10; going from 5 to 4 shows 20. At level 1 the meter is held
        // at 1000 instead.
        if (stats[3] > 1000) {
            if (level2 > 1) {
                level2--;
                switch (level2) {
                    case 1:
                        stats[7]  = 4;
                        stats[9] = 10;
                        stats[11] = 1;
                        break;
                    case 2:
                        stats[7]  = 3;
                        stats[9] = 25;
                        stats[11] = 2;
                        break;
                    case 3:
                        stats[7]  = 2;
                        stats[9] = 10;
                        stats[11] = 1;
                        break;
                    case 4:
                        stats[7]  = 2;
                        stats[9] = 30;
                        stats[11] = 2;
                        break;
                }
                stats[3] = 0;
                spawnEffectAt((6 - level2) * 10, sprites[0].offsetX, sprites[0].offsetY - 40, 1, 9);
            } else {
                stats[3] = 1000;
            }
        }
    }


    private void renderWorld(Graphics g) {
        // Anchor 36 is BOTTOM|LEFT in MIDP `Graphics`, so y 208 rests these images on the bottom
        // edge of the 176×208 area. The overlay `images[2]` shows on two ticks out of every four.
        g.drawImage(images[0], 0, 208, 36);
        if (GameCanvas.tickCounter % 4 / 2 == 0) {
            g.drawImage(images[2], 0, 208, 36);
        }

        // `stats[12]` and `stats[13]` hold the position of an object that moves left 6 px per
        // tick. After passing -30, it restarts off-screen at x 352 plus a random offset, at y 160.
        if (stats[12] > -30) {
            stats[12] -= 6;
        } else {
            stats[12]  = 352 + DrawUtil.randomInt(176);
            stats[13] = 160 + 0;
        }

        if (stats[12] < 206) {
            // A 20-px clip shows one frame of a 9-frame strip in `images[1]`, chosen by
            // `tickCounter` % 9.
            g.setClip(stats[12], stats[13] - images[1].getHeight(), 20, images[1].getHeight());
            g.drawImage(images[1], stats[12] - 20 * (GameCanvas.tickCounter % 9 / 1), stats[13], 36);
        }

        int i;
        // Type-43 sprites are painted first, from index 1, so every other sprite, including the
        // player at index 0, ends up on top of them.
        for (i = 1; i < spriteCount; ++i) {
            if (sprites[i].state != 0) {
                if (sprites[i].typeId == 43) {
                    sprites[i].paint(g, 0, 0);
                }
            }
        }

        for (i = 0; i < spriteCount; ++i) {
            if (sprites[i].state != 0) {
                if (sprites[i].typeId != 43) {
                    sprites[i].paint(g, 0, 0);
                }
            }
        }

        // Restores the full-screen clip that the frame clipping above narrowed.
        g.setClip(0, 0, 176, 208);

        // The bar hangs 50 px above the player, with x clamped to 0..140. Its length rises and
        // falls as 72 - phase past the midpoint; phase 48 gives 24. That length is painted as up
        // to three 12-px segments in yellow, orange and red-orange, so 24 fills the first two.
        if (stats[8] == 0) {
            int barX = sprites[0].offsetX - 18;
            int barY = sprites[0].offsetY - 50;
            if (barX < 0) {
                barX = 0;
            }
            if (barX > 140) {
                barX = 0x8c;
            }
            g.setColor(0);
            g.drawRect(barX, barY, 36, 6);
            int len = (stats[4] < 36) ? stats[4] : (36 - (stats[4] - 36));
            g.setColor(0xffd500);
            g.fillRect(barX + 1, barY + 1, (len < 12) ? len : 12, 4);
            if (len > 12) {
                g.setColor(0xff9900);
                g.fillRect(barX + 1 + 12, barY + 1, (len - 12 < 12) ? (len - 12) : 12, 4);
            }
            if (len > 24) {
                g.setColor(0xff5500);
                g.fillRect(barX + 1 + 24, barY + 1, (len - 24 < 12) ? (len - 24) : 12, 4);
            }
        }

        for (i = 0; i < effectCount; ++i) {
            if (effects[i].state != 0) {
                effects[i].render(g, 0, 0);
            }
        }

        // The final argument alternates each tick, and `stats[3]` / 10 maps the 0..1000 meter to
        // 0..100.
        if (GameCanvas.tickCounter % 2 == 0) {
            drawGauge(g, 0, 0, 0xB0, stats[3] / 10, stats[2], true);
        } else {
            drawGauge(g, 0, 0, 0xB0, stats[3] / 10, stats[2], false);
        }

        // The icon is drawn only when `GameCanvas.gameState` is -5 while this mode's state is 50.
        if (GameCanvas.gameState == -5 && state == 50) {
            DrawUtil.drawIcon(g, game.icon1Image, 3);
        }
    }


    // =========================================================================
    // Input handlers
    // =========================================================================

    private void handleKeyPress(int keyCode) {
        // Codes 50, 52, 53 and 54 are the MIDP keypad codes for 2, 4, 5 and 6, and they act the
        // same as the small codes beside them. Steering and action are ignored while `stats[8]` is
        // nonzero. Key 10 opens the menu by setting `gameState` to -4.
        switch (keyCode) {
            case 2:
            case 5:
            case 50:
            case 53:
                if (stats[8] == 0) {
                    sprites[0].setAnim(14);
                }
                break;
            case 4:
            case 52:
                if (stats[8] == 0) {
                    stats[10] = -4;
                    if (sprites[0].animId != 7) {
                        sprites[0].setAnim(7);
                    }
                }
                break;
            case 6:
            case 54:
                if (stats[8] == 0) {
                    stats[10] = 4;
                    if (sprites[0].animId != 6) {
                        sprites[0].setAnim(6);
                    }
                }
                break;
            case 10:
                game.menuCursor = 1;
                GameCanvas.gameState = -4;
                break;
        }
    }


    /**
     * Releasing a steering key clears the input. The animation falls back to 2 only if a walking
     * animation (6 or 7) is showing, so an action animation such as 14 plays on.
     */
    void handleKeyRelease3(int keyCode) {
        switch (keyCode) {
            case 4:
            case 6:
            case 52:
            case 54:
                stats[10] = 0;
                if (sprites[0].animId == 7 || sprites[0].animId == 6) {
                    sprites[0].setAnim(2);
                }
                break;
        }
    }


    /**
     * Frees every sprite, resets the counters and fills the meter to 1000. In demo, `demoMode` is
     * also forced to 1, so the threshold offset in `checkLevelUp` is one point. The sprite spawned
     * here is type 29 at (25, 114).
     */
    private void initLevel2() {
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i].state = 0;
        }

        enableBonus();

        stats[0]  = 0;
        stats[1]  = -8;
        stats[2]  = 0;
        stats[3] = 1000;
        stats[4]  = 0;
        stats[5]  = 0;
        stats[6]  = 0;

        if (demoMode == 0) {
            level2 = 5;
        } else {
            level2 = 5;
            demoMode = 1;
        }

        spawnBubble(0, 29, 2, 6, 25, 114, 0, 8, 0, 0, 0);
    }


    /**
     * Rewards a catch with (6 - level2) * 10 points: 10 at level 5 and 50 at level 1. The new
     * score, plus `demoMode`, is compared against `SCORE_TABLE[4][level2 - 2]`. Passing it lowers
     * level2 by one and shows an extra popup; level 1 has no further threshold.
     */
    private void checkLevelUp() {
        stats[2] += (6 - level2) * 10;
        spawnEffectAt((6 - level2) * 10, sprites[0].offsetX, sprites[0].offsetY - 40, 2, 9);
        sprites[0].setAnim(20);
        boolean flag = false;
        switch (level2) {
            case 2:
                if (stats[2] + demoMode > GameConstants.SCORE_TABLE[4][0]) {
                    level2 = 1;
                    flag = true;
                }
                break;
            case 3:
                if (stats[2] + demoMode > GameConstants.SCORE_TABLE[4][1]) {
                    level2 = 2;
                    flag = true;
                }
                break;
            case 4:
                if (stats[2] + demoMode > GameConstants.SCORE_TABLE[4][2]) {
                    level2 = 3;
                    flag = true;
                }
                break;
            case 5:
                if (stats[2] + demoMode > GameConstants.SCORE_TABLE[4][3]) {
                    level2 = 4;
                    flag = true;
                }
                break;
        }

        if (flag) {
            spawnEffectAt(0, sprites[0].offsetX, sprites[0].offsetY - 10, 1, 16);
        }

        // Each catch also refills the meter by 65, capped at 1000.
        stats[3] += 65;
        if (stats[3] > 1000) {
            stats[3] = 1000;
        }
    }


    /**
     * Starts a 20-tick blink in `renderGame`. The meter loses 150 at level 5, up to 310 at level
     * 1.
     */
    private void applyPenalty() {
        stats[4] = 20;
        stats[3] -= 150 + (5 - level2) * 40;
    }


    /**
     * Per-tick logic for the scrolling mode. Here `stats[0]` is thrust, `stats[1]` vertical
     * velocity, `stats[3]` the energy meter, `stats[4]` and `stats[5]` are effect timers,
     * `stats[6]` is the bonus cooldown and `stats[7]` the scroll counter.
     */
    private void updateGame3() {
        if (stats[6] > 0) {
            stats[6]--;
        }

        int i;
        // Every 7 ticks, up to five attempts are made to place one sprite past the right edge. A
        // placement that overlaps a sprite of the same type is freed and retried. A success, or a
        // failed spawn, ends the loop by setting i to 6.
        if (GameCanvas.tickCounter % 7 == 0) {
            for (i = 0; i < 5; ++i) {
                short s0 = (short) gridCells[0][DrawUtil.randomInt(gridCells[0].length)];
                int newIndex;
                // A tinted bonus sprite is allowed only after the 200-tick cooldown and on a roll
                // of 3 or less. Tint 1 is chosen on rolls below 60, otherwise tint 2.
                if (stats[6] <= 0
                        && DrawUtil.randomInt(100) <= 3) {
                    int tint;
                    if (DrawUtil.randomInt(100) < 60) {
                        tint = 1;
                    } else {
                        tint = 2;
                    }
                    stats[6] = 200;
                    newIndex = spawnBubble(-1, s0, 2, 0 + 6, 0 + 176 + DrawUtil.randomInt(100) + 20, 50 + DrawUtil.randomInt(158), 9, 8, 0, 0, tint);
                } else {
                    newIndex = spawnBubble(-1, s0, 2, 0 + 6, 0 + 176 + DrawUtil.randomInt(100) + 20, 50 + DrawUtil.randomInt(158), 9, 8, 0, 0, 0);
                }
                if (newIndex > -1) {
                    int[] typeFilter = new int[] { s0 };
                    // an overlapping spawn is discarded and retried
                    if (findNeighbor(newIndex, sprites, typeFilter) > -1) {
                        sprites[newIndex].state = 0;
                    } else {
                        i = 6;
                    }
                } else {
                    i = 6;
                }
            }
        }

        // At levels below 5, enemies arrive every 5 + level2 * 10 ticks, so 45 ticks at level 4
        // and 15 at level 1. They use six lanes at y 50, 80, …, 200. The first enemy type is
        // picked when the roll is below 60 + level2 * 10.
        if (level2 != 5) {
            if (GameCanvas.tickCounter % (5 + level2 * 10) == 0) {
                for (i = 0; i < 5; ++i) {
                    int animId;
                    short s0;
                    if (DrawUtil.randomInt(100) < 60 + level2 * 10) {
                        s0 = (short) gridCells[1][0];
                        animId = 4;
                    } else {
                        s0 = (short) gridCells[1][1];
                        animId = 10;
                    }
                    int newIndex = spawnBubble(-1, s0, 2, 0 + 6, 0 + 176 + DrawUtil.randomInt(100) + 40, 50 + (DrawUtil.randomInt(6) * 30), 9, animId, 0, 0, 9);
                    if (newIndex > -1) {
                        int[] typeFilter = new int[] { s0 };
                        if (findNeighbor(newIndex, sprites, typeFilter) > -1) {
                            sprites[newIndex].state = 0;
                        } else {
                            i = 6;
                        }
                    } else {
                        i = 6;
                    }
                }
            }

            // A second stream comes every 20 + level2 * 10 ticks and uses only the edge rows, y 40
            // or 208.
            if (GameCanvas.tickCounter % (20 + level2 * 10) == 0) {
                for (i = 0; i < 3; ++i) {
                    int animId;
                    short s0;
                    if (DrawUtil.randomInt(100) < 60 + level2 * 10) {
                        s0 = (short) gridCells[1][0];
                        animId = 4;
                    } else {
                        s0 = (short) gridCells[1][1];
                        animId = 10;
                    }
                    int newIndex = spawnBubble(-1, s0, 2, 0 + 6, 0 + 176 + DrawUtil.randomInt(100) + 40, 40 + (168 * DrawUtil.randomInt(2)), 9, animId, 0, 0, 9);
                    if (newIndex > -1) {
                        int[] typeFilter = new int[] { s0 };
                        if (findNeighbor(newIndex, sprites, typeFilter) > -1) {
                            sprites[newIndex].state = 0;
                        } else {
                            i = 6;
                        }
                    } else {
                        i = 6;
                    }
                }
            }
        }

        updateAll();

        moveSprites(true);

        // While thrust is held, velocity steps by 1 toward minus the player's `chainFlag`; once
        // released, it steps toward plus `chainFlag`. `chainFlag` therefore caps the speed.
        if (stats[0] != 0) {
            if (stats[1] > -sprites[0].chainFlag) {
                stats[1]--;
            }
        } else if (stats[1] < sprites[0].chainFlag) {
            stats[1]++;
        }

        if (stats[4] > 0) {
            stats[4]--;
        }
        if (stats[5] > 0) {
            stats[5]--;
        }

        sprites[0].offsetY += stats[1];

        // Stops the player at the 30..200 band and zeroes the velocity so it does not build up
        // against the edge.
        if (sprites[0].offsetY < 30) {
            sprites[0].offsetY = 30;
            stats[1] = 0;
        } else if (sprites[0].offsetY > 200) {
            sprites[0].offsetY = 200;
            stats[1] = 0;
        }

        handleHits(0);

        // The meter drains 4 per tick, so a full 1000 lasts 250 ticks without refills. At 0 the
        // round is reported under table 4.
        if (stats[3] <= 0) {
            lastScore = stats[2];
            if (demoMode == 0) {
                game.addScore(4, stats[2]);
            }

            sprites[0].setAnim(12);
            state = 42;
        } else {
            stats[3] -= 4;
        }

        // The scroll counter wraps back to 1 so it stays bounded; the render uses it only through
        // modulo.
        if (stats[7] < 252000) {
            stats[7]++;
        } else {
            stats[7] = 1;
        }
    }


    private void renderGame(Graphics g) {
        // Tiles `images[0]` across the 176-px width. Using 176/w + 2 copies leaves no gap when the
        // row is shifted left by up to one tile width.
        for (int i = 0; i < 176 / images[0].getWidth() + 2; ++i) {
            g.drawImage(images[0],
                    0 + i * images[0].getWidth() - stats[7] % images[0].getWidth(),
                    0, 0);
        }

        // The ground moves 3 px per tick through offsets 0..w-3, and a second copy placed one
        // width to the right fills the gap behind it.
        g.drawImage(images[2], -(stats[7] % (images[2].getWidth() / 3)) * 3, 208, 36);
        g.drawImage(images[2],
                -(stats[7] % (images[2].getWidth() / 3)) * 3 + images[2].getWidth(),
                208, 36);

        for (int j = 1; j < spriteCount; ++j) {
            if (sprites[j].state != 0) {
                sprites[j].paint(g, 0, 0);
                // A nonzero `pendingFrame` draws frame `pendingFrame` - 1 from the 24-px strip in
                // `images[3]` beside the sprite.
                if (sprites[j].pendingFrame != 0) {
                    AnimationLoader.clipToViewport(g, sprites[j].offsetX + 8, sprites[j].offsetY - 10, 24, 20);
                    g.drawImage(images[3],
                            (sprites[j].offsetX + 8) - 24 * (sprites[j].pendingFrame - 1),
                            sprites[j].offsetY - 10, 0);
                }
            }
        }

        // While the blink timer runs, the player is skipped on even ticks. After game over it is
        // always drawn.
        if (stats[4] <= 0 || GameCanvas.tickCounter % 2 != 0 || state == 42) {
            sprites[0].paint(g, 0, 0);
        }

        // Above 30, the `stats[5]` overlay cycles three 40-px frames every tick. From 3 to 30 it
        // shows only on two ticks of every four.
        if (stats[5] > 30) {
            g.setClip(sprites[0].offsetX - 18, sprites[0].offsetY - 24, 40, 39);
            g.drawImage(images[4],
                    (sprites[0].offsetX - GameCanvas.tickCounter % 3 * 40) - 18,
                    sprites[0].offsetY - 24, 0);
        } else if (stats[5] > 2) {
            if (GameCanvas.tickCounter % 4 / 2 == 0) {
                g.setClip(sprites[0].offsetX - 18, sprites[0].offsetY - 24, 40, 39);
                g.drawImage(images[4],
                        (sprites[0].offsetX - GameCanvas.tickCounter % 12 / 4 * 40) - 18,
                        sprites[0].offsetY - 24, 0);
            }
        } else if (stats[5] > 0) {
            g.setClip(sprites[0].offsetX - 21, sprites[0].offsetY - 24, 40, 39);
            g.drawImage(images[4],
                    (sprites[0].offsetX - (5 - stats[4]) * 40) - 21,
                    sprites[0].offsetY - 24, 0);
        }

        // Once the meter is below 400, a countdown digit, meter / 40, shows above the player; a
        // meter of 399 shows 9.
        if (stats[3] / 40 < 10) {
            drawDigits(g, digits, sprites[0].offsetX + 5, sprites[0].offsetY - 40, stats[3] / 40, 10, 12, false);
        }

        for (int i = 0; i < effectCount; ++i) {
            if (effects[i].state != 0) {
                effects[i].render(g, 0, 0);
            }
        }

        if (GameCanvas.tickCounter % 2 == 0) {
            drawGauge(g, 0, 0, 0xB0, stats[3] / 10, stats[2], true);
        } else {
            drawGauge(g, 0, 0, 0xB0, stats[3] / 10, stats[2], false);
        }

        if (GameCanvas.gameState == -5 && state == 51) {
            DrawUtil.drawIcon(g, game.icon1Image, 3);
        }
    }


    /**
     * Sets the thrust flag that `updateGame3` reads on the next tick; key 10 opens the menu.
     */
    private void startMoving(int keyCode) {
        switch (keyCode) {
            case 2:
            case 5:
            case 50:
            case 53:
                stats[0] = 1;
                break;
            case 10:
                game.menuCursor = 1;
                GameCanvas.gameState = -4;
                break;
        }
    }


    void stopMoving(int keyCode) {
        switch (keyCode) {
            case 2:
            case 5:
            case 50:
            case 53:
                stats[0] = 0;
                break;
        }
    }


    /**
     * Seeds the numbered-sprite mode: `stats[10]` is the spawn budget, `stats[11]` the most
     * sprites on screen at once, `stats[1]` the live count and `stats[3]` a 1000-point timer. Demo
     * starts at level 3 with a budget of 30 - 3 * 4 = 18.
     */
    private void initGame() {
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i].state = 0;
        }

        enableBonus();

        stats[0]  = -1;
        stats[1]  =  0;
        stats[2]  =  0;
        stats[3] = 1000;
        stats[4]  = 0x00B0;
        stats[5]  = 0;
        stats[6]  = -50;
        stats[7]  = 0;
        stats[8]  = -1;
        stats[9]  = 0;
        stats[10] = 0x000A;
        stats[11] = 0x0004;

        if (demoMode == 0) {
            level2 = 5;
        } else {
            level2 = 3;
            stats[11] = 4;
            stats[10] = 30 - level2 * 4;
        }
    }


    /** Builds a random number of the given length from the digits 1 to 9. */
    private int buildNumber(int digits) {
        // `updateSprites` calls this with at least 3 digits, and `spawnNumberedSprite` caps it at
        // 9, so `parseInt` always fits in an int.
        String s = "";
        for (int i = 0; i < digits; ++i) {
            s += DrawUtil.randomInt('\t') + 1;
        }
        return Integer.parseInt(s);
    }


    /**
     * Makes up to five attempts to launch a numbered sprite from a random side. Side 0 starts at x
     * -30 in `chainState` 7; side 1 starts at x 206 in `chainState` 9. The number comes from
     * `buildNumber`, and the checks below read it back as `pendingFrame`.
     */
    private void spawnNumberedSprite(int difficulty) {
        if (difficulty > 9) {
            difficulty = 9;
        }
        for (int i = 0; i < 5; ++i) {
            int side = DrawUtil.randomInt(2);
            int degType = 0;
            degType = buildNumber(difficulty);
            int idx = spawnBubble(-1, 36, 2, 6 + side, side * 0xEC - 30, 40 + DrawUtil.randomInt(0x94), 7 + side * 2, 3, 0, 30, degType);
            if (idx <= -1) {
                break;
            }
            // discard the new sprite if it shares a row or a leading digit with another one
            for (int j = 0; j < sprites.length; ++j) {
                if (sprites[j].state > 1
                        && j != idx) {
                    if (Math.abs(sprites[j].offsetY - sprites[idx].offsetY) < 30) {
                        sprites[idx].state = 0;
                        break;
                    }
                    if (Integer.parseInt((sprites[idx].pendingFrame + "").substring(0, 1)) == Integer.parseInt((sprites[j].pendingFrame + "").substring(0, 1))) {
                        sprites[idx].state = 0;
                        break;
                    }
                }
            }
            // A kept sprite raises the live count, spends one unit of budget and ends the
            // attempts.
            if (sprites[idx].state != 0) {
                stats[1]++;
                stats[10] -= 1;
                return;
            }
        }
    }


    private void updateSprites() {
        // Spawns one sprite while fewer than `stats[11]` are live and budget remains. Once both
        // the live count and the budget reach 0, the cap drops to 1 and a longer number follows:
        // (8 - level2) * 2 digits, so 6 at level 5. Higher levels get two 9-digit sprites instead.
        if (stats[1] < stats[11]
                && stats[10] > 0) {
            spawnNumberedSprite(8 - level2);
        } else if (stats[1] <= 0 && stats[10] <= 0) {
            stats[11] = 1;
            if ((8 - level2) * 2 < 11) {
                spawnNumberedSprite((8 - level2) * 2);
            } else {
                spawnNumberedSprite(9);
                spawnNumberedSprite(9);
            }
        }
        updateAll();
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i].state > 1) {
                // State 7 moves right and wraps to -16 past 224 plus 16 px per two extra digits; a
                // 5-digit number wraps past 256. State 9 mirrors this leftward. State 8 falls with
                // speed growing by 2 up to 30 and is freed below 238.
                if (sprites[i].chainState == 7) {
                    sprites[i].offsetX += sprites[i].chainFlag;
                    if (sprites[i].offsetX > 224 + (new StringBuffer().append("").append(sprites[i].pendingFrame).toString().length() - 1) / 2 * 16) {
                        sprites[i].offsetX = -16;
                    }
                } else if (sprites[i].chainState == 9) {
                    sprites[i].offsetX -= sprites[i].chainFlag;
                    if (sprites[i].offsetX < -48 - (new StringBuffer().append("").append(sprites[i].pendingFrame).toString().length() - 1) / 2 * 16) {
                        sprites[i].offsetX = 192;
                    }
                } else if (sprites[i].chainState == 8) {
                    if (sprites[i].chainFlag < 30) {
                        sprites[i].chainFlag += 2;
                    }
                    sprites[i].offsetY += sprites[i].chainFlag;
                    if (sprites[i].offsetY > 238) {
                        sprites[i].state = 0;
                    }
                }
            }
        }

        // The timer drains 2 per tick at level 1 and 1 per tick at the other levels.
        if (level2 < 2) {
            stats[3] -= 2;
        } else if (level2 < 1) {
            stats[3] -= 3;
        } else {
            stats[3] -= 1;
        }

        // When the timer runs out, the round is reported under table 5, and the timer is clamped
        // to 0 for display.
        if (stats[3] < 0) {
            lastScore = stats[2];
            if (demoMode == 0) {
                game.addScore(5, stats[2]);
            }
            state = 42;
            stats[3] = 0;
        }
    }


    /**
     * Draws a box of 16-px tiles from `images[1]`: two end caps with `extraWidth` middle tiles
     * between them, 32 + 16 * extraWidth wide. With `yOffset` 1 the box starts 16 px right of x;
     * otherwise it ends 16 px left of x. `yOffset` also picks the sheet row, and the tick picks
     * one of two 48-px-apart frames.
     */
    private void drawCounter(Graphics g, int x, int y, int extraWidth, int yOffset, int leftVal, int rightVal) {
        int cx;
        if (yOffset == 1) {
            cx = x + 16;
        } else {
            cx = x - 16 - 32 - 16 * extraWidth;
        }
        g.setClip(cx, y, 16, 16);
        g.drawImage(images[1], cx - GameCanvas.tickCounter % 2 * 48, y - yOffset * 16, 0);
        g.setClip(cx + 16 + extraWidth * 16, y, 16, 16);
        g.drawImage(images[1], (cx + extraWidth * 16 - 16) - GameCanvas.tickCounter % 2 * 48, y - yOffset * 16, 0);
        for (int k = 0; k < extraWidth; ++k) {
            g.setClip(cx + 16 + k * 16, y, 16, 16);
            g.drawImage(images[1], (cx + k * 16) - GameCanvas.tickCounter % 2 * 48, y - yOffset * 16, 0);
        }
        // Each digit is 8 px wide. `tx` is the right end of the digit span centered in the box,
        // and `rightVal` is drawn just left of `leftVal`. With `extraWidth` 1, `leftVal` 12 and
        // `rightVal` 5: the box is 48 px, the digits 24 px, and `tx` = cx + 36. A `rightVal` of -1
        // draws `leftVal` alone.
        int totalW = 32 + 16 * extraWidth;
        int digitsW;
        if (rightVal > -1) {
            digitsW = ((new StringBuffer().append("").append(leftVal).toString()).length() + (new StringBuffer().append("").append(rightVal).toString()).length()) * 8;
        } else {
            digitsW = (new StringBuffer().append("").append(leftVal).toString()).length() * 8;
        }
        int tx = cx + (totalW - digitsW) / 2 + digitsW;
        drawDigits(g, numImgA, tx, y + 2, leftVal, 8, 11, false);
        if (rightVal > -1) {
            drawDigits(g, numImgB, tx - (new StringBuffer().append("").append(leftVal).toString()).length() * 8, y + 2, rightVal, 8, 11, false);
        }
    }

  /*
  * Runs three mini-games on a 176x208 screen that share one stats array, whose slots mean different
  * things in each game. In the dodge game (reset, update, onKeyPressed/onKeyReleased, paintPlay)
  * the player in sprites[0] steers with held direction keys. In the colour-grid game (startLevel,
  * loadLevel, buildGrid, fillGrid, paintBoard) cells cycle through colours and one cell differs. In
  * the typing game (handleKeyPressed, handleDigit, paintNumbers) digits are typed to clear numbered
  * sprites. Each game's reset or start method must run before its update and paint methods, because
  * those read the slots it sets.
  */

	byte subState = 0;

	byte[] byteData;

	int[] intData;

	byte selection = 0;

	Image overlayImage;


	/**
	 * Paints the typing game: tiled background, two drifting decorations, numbered sprites,
	 * effects, the timer gauge from stats[3] and a mistake mark.
	 */
	private void paintNumbers(Graphics g) {
		// Six 32-pixel tiles give 192 pixels, covering the 176-pixel width.
		for (int i = 0; i < 6; i++) {
			g.drawImage(images[0], i * 32, 0, 0);
		}

		// two decorations scrolling in opposite directions
		stats[4] += 2;
		// Past the right edge the first decoration restarts 50 to 129 pixels off the left at a new
		// height of 30 to 139; the second one restarts at 176 to 255.
		if (stats[4] > 176) {
			stats[4] = -DrawUtil.randomInt(80) - 50;
			stats[5] = DrawUtil.randomInt(110) + 30;
		}
		stats[6] -= 2;
		if (stats[6] < -50) {
			stats[6] = DrawUtil.randomInt(80) + 176;
			stats[7] = DrawUtil.randomInt(110) + 30;
		}
		g.drawImage(images[2], stats[4], stats[5], 0);
		g.drawImage(images[2], stats[6], stats[7], 0);

		// sprites with their numbers
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i].state != 0) {
				sprites[i].paint(g, 0, 4);
				// handleDigit sets animation 13 on a finished number, so cleared sprites show no
				// number.
				if (sprites[i].animId != 13) {
					// The divisor is 10 raised to the digit count of stats[0], so the last
					// argument is the typed prefix: pendingFrame 472 with 72 left gives 472 / 100
					// = 4.
					if (i == stats[8]) {
						// selected sprite: remaining digits and the part already typed
						drawCounter(g, sprites[i].offsetX, sprites[i].offsetY - 6,
								(new StringBuffer().append("").append(sprites[i].pendingFrame).toString().length() - 1) / 2,
								(sprites[i].chainState - 7) / 2, stats[0],
								sprites[stats[8]].pendingFrame / Integer.parseInt("1000000000000000000"
										.substring(0, new StringBuffer().append("").append(stats[0]).toString().length() + 1)));
					} else {
						drawCounter(g, sprites[i].offsetX, sprites[i].offsetY - 6,
								(new StringBuffer().append("").append(sprites[i].pendingFrame).toString().length() - 1) / 2,
								(sprites[i].chainState - 7) / 2, sprites[i].pendingFrame, -1);
					}
				}
			}
		}

		// effects
		for (int i = 0; i < effectCount; i++) {
			if (effects[i].state != 0) {
				effects[i].render(g, 0, 0);
			}
		}

		// GAUGE
		if (game.tickCounter % 2 == 0) {
			// The last flag alternates every tick, so drawGauge gets a blinking state.
			drawGauge(g, 0, 0, 176, stats[3] / 10, stats[2], true);
		} else {
			drawGauge(g, 0, 0, 176, stats[3] / 10, stats[2], false);
		}

		// mark shown after a wrong digit
		if (stats[9] > 0) {
			// stats[9] is the lockout set by handleDigit after a wrong digit; the mark stays for
			// that many frames, and the clip is reset to the whole screen first.
			stats[9]--;
			g.setClip(0, 0, 176, 208);
			g.drawImage(images[3], 80, 112, 0);
		}

		if (game.gameState == -5 && state == 52) {
			DrawUtil.drawIcon(g, game.icon1Image, 3);
		}
	}


	/**
	 * Advances one frame of the dodge game: spawns waves and bonus items, moves sprites, steers
	 * the player, ticks score and level, and ends the game when stats[12] drops below 1.
	 */
	private void update() {
		if (game.tickCounter % 30 == 0) {
			// Every 30 ticks a wave starts, longer as level2 falls: 7 frames at level2 5, 23 at
			// level2 1.
			stats[9] = 7 + (5 - level2) * 4;
		}
		if (stats[9] > 0) {
			// Every third wave frame, up to five tries spawn one bubble of a random gridCells[1]
			// type just off the left (x -30) or right (x 206) edge.
			if (stats[9] % 3 == 0) {
				short myType = (short) gridCells[1][DrawUtil.randomInt(gridCells[1].length)];
				int ef;
				for (int i = 0; i < 5; i++) {
					int rx2 = DrawUtil.randomInt(2);
					ef = spawnBubble(-1, myType, 2, 6 + rx2, rx2 * 236 - 30,
							DrawUtil.randomInt(268) - 30, 4, 5, 0, 30, 1);
					if (ef > -1) {
						// A spawn for which findNeighbor returns -1 or less is kept and ends the
						// tries; otherwise it is cleared and another spot is tried. A -1 from
						// spawnBubble stops at once.
						if (findNeighbor(ef, sprites, null) <= -1) {
							break;
						}
						sprites[ef].state = 0;
					} else {
						break;
					}
				}
			}
			stats[9]--;
		}
		// Every 130 ticks, with a 25% chance and while stats[11] is below 2, a type-58 item
		// appears, only if it is more than 40 pixels from the player on at least one axis.
		if (game.tickCounter % (26*5) == 0 && DrawUtil.randomInt(100) < 25 && stats[11]<2) {
			int _spx = DrawUtil.randomInt(176);
			int _spy = DrawUtil.randomInt(186+2) + 20;
			if (Math.abs(sprites[0].offsetX - _spx) > 40
					|| Math.abs(sprites[0].offsetY - _spy) > 40) {
				spawnBubble(-1, 58, 2, 2, _spx, _spy, 0, 0, 0, 0, 0);
				stats[11]++;
			}
		}

		updateAll();
		moveSprites(true);

		// stats[4] is the player's blink timer read by paintPlay.
		if (stats[4] > 0) {
			stats[4]--;
		}

		// HOLD KEY
		boolean[] hold = new boolean[4];
		// Slots 5 to 8 are up, right, down, left; only value 1 counts as held, and onKeyPressed
		// demotes a still-held opposite key to 2, so the newer of two opposite keys wins.
		if (stats[5] == 1) {
			hold[0] = true;
		}
		if (stats[6] == 1) {
			hold[1] = true;
		}
		if (stats[7] == 1) {
			hold[2] = true;
		}
		if (stats[8] == 1) {
			hold[3] = true;
		}

		// hold key
		if (hold[0]) {
			// A held key sets speed 5 on its axis (stats[1] vertical, stats[0] horizontal); a
			// release stops the axis only if the opposite key is not held.
			if (stats[1] > -5)
				stats[1] = -5;
		} else if (!hold[2] && stats[1] < 0) {
			stats[1] = 0;
		}
		if (hold[1]) {
			if (stats[0] < 5)
				stats[0] = 5;
		} else if (!hold[3] && stats[0] > 0) {
			stats[0] = 0;
		}
		if (hold[2]) {
			if (stats[1] < 5)
				stats[1] = 5;
		} else if (!hold[0] && stats[1] > 0) {
			stats[1] = 0;
		}
		if (hold[3]) {
			if (stats[0] > -5)
				stats[0] = -5;
		} else if (!hold[1] && stats[0] < 0) {
			stats[0] = 0;
		}

		// set anim
		if (stats[0] < 0) {
			// Horizontal movement takes priority over vertical for the animation; 2 is the idle
			// one.
			if (sprites[0].animId != 7)
				sprites[0].setAnim(7);
		} else if (stats[0] > 0) {
			if (sprites[0].animId != 6)
				sprites[0].setAnim(6);
		} else if (stats[1] < 0) {
			if (sprites[0].animId != 4)
				sprites[0].setAnim(4);
		} else if (stats[1] > 0) {
			if (sprites[0].animId != 5)
				sprites[0].setAnim(5);
		} else {
			if (sprites[0].animId != 2)
				sprites[0].setAnim(2);
		}

		// move
		if (stats[1] != 0) {
			moveTowards(sprites[0], sprites[0].offsetX, sprites[0].offsetY
					+ stats[1], Math.abs(stats[1]));
		}
		if (stats[0] != 0) {
			moveTowards(sprites[0], sprites[0].offsetX + stats[0],
					sprites[0].offsetY, Math.abs(stats[0]));
		}
		// The player is kept within x 10..166 and y 32..198.
		if (sprites[0].offsetX < 10)
			sprites[0].offsetX = 10;
		else if (sprites[0].offsetX > 166)
			sprites[0].offsetX = 166;
		if (sprites[0].offsetY < 32)
			sprites[0].offsetY = 32;
		else if (sprites[0].offsetY > 198)
			sprites[0].offsetY = 198;
		handleHits(0);

		if (stats[10] > 0) {
			stats[10]--;
		}
		// tick
		stats[3]+=(level2+1)/2;
		// The timer rises by (level2+1)/2 per frame, 3 at level2 5, so it passes 1000 after about
		// 334 frames, lowering level2 and restarting; at level2 1 it holds at 1000.
		stats[2] += 2;
		if (stats[3] > 1000) {
			if(level2>1){
				level2--;
				stats[3] = 0;
				// The effect value is (6 - level2) * 10, e.g. 20 when level2 goes from 5 to 4.
				spawnEffectAt( (6-level2)*10 , sprites[0].offsetX, sprites[0].offsetY-40, 1, 9);
			}else{
				stats[3] = 1000;
			}
		}

		// stats[12] is the life gauge started at 1000 by reset; state 42 ends the game and the
		// score is filed under 6.
		if (stats[12] < 1) {
			lastScore = stats[2];
			if (demoMode == 0) {
				this.game.addScore(6, stats[2]);
			}
			state = 42;
		}
	}


	private void paintPlay(Graphics g) {
		// tickCounter % 4 / 2 switches the background every two frames; anchor 36 is BOTTOM |
		// LEFT, so it hangs from y 208.
		if (game.tickCounter % 4 / 2 == 0) {
			g.drawImage(images[2], 0, 208, 36);
		} else {
			g.drawImage(images[0], 0, 208, 36);
		}
		
		for (int i = 1; i < spriteCount; i++) {
			if (sprites[i].state != 0) {
				sprites[i].paint(g, 0, 0);
			}
		}

		// player blinks while stats[4] counts down
		if (stats[4] > 0 && game.tickCounter % 2 == 0) {
			
		} else {
			// The player is painted after the other sprites so it stays on top.
			sprites[0].paint(g, 0, 0);
		}

		// effects
		for (int i = 0; i < effectCount; i++) {
			if (effects[i].state != 0) {
				effects[i].render(g, 0, 0);
			}
		}

		// stats[10] picks a 40x39 overlay from images[3]: above 30 it cycles three frames each
		// tick, from 3 to 30 it shows half the time with frames changing every four ticks, and at
		// 1 or 2 the frame comes from stats[4].
		if (stats[10] > 30) {
			g.setClip(sprites[0].offsetX - 20, sprites[0].offsetY - 24, 40, 39);
			g.drawImage(images[3], sprites[0].offsetX - (game.tickCounter % 3)
					* 40 - 20, sprites[0].offsetY - 24, 0);
		} else if (stats[10] > 2) {
			if (game.tickCounter % 4 / 2 == 0) {
				g
						.setClip(sprites[0].offsetX - 20,
								sprites[0].offsetY - 24, 40, 39);
				g.drawImage(images[3], sprites[0].offsetX - 
						(game.tickCounter % 12 / 4) * 40 - 20,
						sprites[0].offsetY - 24, 0);
			}
		} else if (stats[10] > 0) {
			g.setClip(sprites[0].offsetX - 20, sprites[0].offsetY - 24, 40, 39);
			g.drawImage(images[3], sprites[0].offsetX - 
					(5-stats[4]) * 40 - 20,
					sprites[0].offsetY - 24, 0);
		}

		// GAUGE
		if (game.tickCounter % 2 == 0) {
			drawGauge(g, 0, 0, 176, stats[12] / 10, stats[2], true);
		} else {
			drawGauge(g, 0, 0, 176, stats[12] / 10, stats[2], false);
		}
		
		if(this.game.gameState == -5){
			if(state == 53 ){
				DrawUtil.drawIcon(g, game.icon1Image, 3);
			}
		}
	}


	/**
	 * Starts the grid game at level 1 with score 0 and a full timer of 1000.
	 */
	private void startLevel() {
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].state = 0;
		}
		enableBonus();

		stats[2] = 0;
		stats[3] = 1000;
		if (demoMode == 0) {
			level2 = 1;
		} else {
			level2 = 1;
		}

		loadLevel(level2);
	}


	private void loadLevel(int _i) {
		// Maps a level to columns, rows and colour count; past 25 it stays at 4 x 4 with 7
		// colours.
		switch (_i) {

		case 1:
			buildGrid(2, 2, 1);
			break;
		case 2:
			buildGrid(3, 3, 1);
			break;
		case 3:
			buildGrid(4, 3, 1);
			break;
		case 4:
			buildGrid(2, 2, 2);
			break;
		case 5:
			buildGrid(2, 2, 3);
			break;

		case 6:
			buildGrid(3, 2, 2);
			break;
		case 7:
			buildGrid(3, 2, 3);
			break;
		case 8:
			buildGrid(3, 3, 2);
			break;
		case 9:
			buildGrid(3, 3, 3);
			break;

		case 10:
			buildGrid(2, 2, 5);
			break;
		case 11:
			buildGrid(2, 2, 7);
			break;

		case 12:
			buildGrid(3, 2, 5);
			break;
		case 13:
			buildGrid(3, 2, 6);
			break;
		case 14:
			buildGrid(3, 3, 5);
			break;
		case 15:
			buildGrid(3, 3, 6);
			break;

		case 16:
			buildGrid(4, 3, 3);
			break;
		case 17:
			buildGrid(4, 3, 4);
			break;
		case 18:
			buildGrid(4, 3, 5);
			break;
		case 19:
			buildGrid(4, 3, 6);
			break;
		case 20:
			buildGrid(4, 3, 7);
			break;

		case 21:
			buildGrid(4, 4, 2);
			break;
		case 22:
			buildGrid(4, 4, 3);
			break;
		case 23:
			buildGrid(4, 4, 4);
			break;
		case 24:
			buildGrid(4, 4, 5);
			break;
		case 25:
			buildGrid(4, 4, 6);
			break;

		default:
			buildGrid(4, 4, 7);
			break;

		}
	}


	private void buildGrid(int xNum, int yNum, int _color) {
		if (_color > 7)
			_color = 7;

		// Slots set here: 0 and 1 columns and rows, 7 colour count, 8 onward colour frames, 4 the
		// odd cell, 5 the phase where it differs, 6 its frame, 15 the phase (-1 until first
		// shown), 16 and 17 the cursor.
		stats[0] = xNum;
		stats[1] = yNum;
		stats[7] = _color;

		// Frames are 0 to 11, each different from the one before; only neighbours are compared, so
		// a frame can repeat further on.
		stats[8] = DrawUtil.randomInt(12);
		for (int k = 1; k < _color; k++) {
			stats[8 + k] = DrawUtil.randomInt(12);
			while (stats[8 + k] == stats[8 + k - 1]) {
				stats[8 + k] = DrawUtil.randomInt(12);
			}
		}

		stats[4] = DrawUtil.randomInt(xNum * yNum);
		stats[5] = DrawUtil.randomInt(_color);
		stats[6] = DrawUtil.randomInt(12);
		// The odd cell's frame differs from the colour it replaces in its phase.
		while (stats[6] == stats[stats[5] + 8]) {
			stats[6] = DrawUtil.randomInt(12);
		}

		stats[15] = -1;

		// INIT
		stats[16] = 0;
		stats[17] = 0;

		// ADD SPRITE
		int bkW = 40;
		int bkH = 40;
		// For 2 x 2: startX = (176 - 80) / 2 + 25 = 73 and startY = 105 / 2 + 44 = 96.
		int startX = (176 - xNum * bkW) / 2 + 25;
		int startY = (208 - 23 - yNum * bkH) / 2 + 23 + 21;
		// move is +176 on odd levels and -176 on even ones, so bubbles start a screen to the right
		// or left; minX and minY keep the on-screen spot.
		int move = (level2 % 2) * 176 * 2 - 176;
		
		for (int y = 0; y < yNum; y++) {
			for (int x = 0; x < xNum; x++) {
				int id = spawnBubble(-1, 36, 2, 6 + (level2%2),
						startX + x * bkW + move, startY + y * bkH, 1, 6, 0, 0, 0);
				sprites[id].minX = sprites[id].offsetX - move;
				sprites[id].minY = sprites[id].offsetY;
			}
		}
	}


	private void fillGrid() {
		// ADD SPRITE
		int xNum = stats[0];
		int yNum = stats[1];
		int bkW = 40;
		int bkH = 40;
		int startX = (176 - xNum * bkW) / 2 + 25;
		int startY = (208 - 23 - yNum * bkH) / 2 + 23 + 21;
		for (int y = 0; y < yNum; y++) {
			for (int x = 0; x < xNum; x++) {
				if (y * xNum + x != stats[4]) {
					spawnBubble(-1, 36, 2, 6+(level2%2), startX + x
							* bkW, startY + y * bkH, 7+(level2%2)*2, 6, 0, 0, 0);
				}
			}
		}
	}


	private void tick() {
		updateAll();
		moveSprites(true);
	}


	private void paintBoard(Graphics g) {
		if (game.tickCounter % 4 / 2 == 0) {
			g.drawImage(images[2], 0, 208, 36);
		} else {
			g.drawImage(images[0], 0, 208, 36);
		}
				
		// zz stays true while no sprite is active
		boolean zz = true;
		// chainState 8 grows chainFlag by 2 up to 30; chainState 6 shrinks it to 0 and then
		// switches to 8.
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i].state != 0) {
				zz = false;
				if (sprites[i].chainState == 8) {
					if (sprites[i].chainFlag < 30) {
						sprites[i].chainFlag += 2;
					}
				} else if (sprites[i].chainState == 6) {
					if (sprites[i].chainFlag > 0) {
						sprites[i].chainFlag -= 2;
					} else {
						sprites[i].chainState = 8;
					}
				}
			}
		}

		// In phase -2 the grid refills once the board is empty and moves to phase -3; while
		// sprites remain, zz is forced true so the board is still drawn.
		if (stats[15] == -2) {
			if (zz) {
				stats[15] = -3;
				fillGrid();
				zz = false;
			} else {
				zz = true;
			}
		}

		// In phase -3 the next level loads once those sprites are gone.
		if (stats[15] == -3) {
			if (zz) {
				level2++;
				loadLevel(level2);
			}
		}
		else {
			if (zz) {
				// The first empty-board frame starts the colour cycle at phase 0.
				if (stats[15] == -1)
					stats[15] = 0;
				int bkW = 40;
				int bkH = 40;
				// Cells sit 16 pixels left of and 25 above buildGrid's bubble spots; each is a
				// 25x40 clip into the images[1] strip, frame n at offset n * 25.
				int startX = (176 - stats[0] * bkW) / 2 + 9;
				int startY = (208 - 23 - stats[1] * bkH) / 2 + 19;

				for (int y = 0; y < stats[1]; y++) {
					for (int x = 0; x < stats[0]; x++) {
						// In phase stats[5] the odd cell shows stats[6]; other cells show stats[8
						// + phase], and with a negative phase they flicker through all 12 frames
						// while the odd cell's slot stays empty.
						if (y * stats[0] + x == stats[4]
								&& (stats[5] == stats[15] || stats[15] < 0)) {
						
							if (stats[15] >= 0) {
									g.setClip(startX + x * bkW, startY + y * bkH, 25, 40);			
									g.drawImage(images[1],startX + x * bkW - stats[6] * 25,startY + y * bkH, 0);
							} else {
								if (y * stats[0] + x != stats[4]) {
									g.setClip(startX + x * bkW, startY + y
											* bkH, 25, 40);
									g.drawImage(
											images[1],
											startX + x
													* bkW
													- (game.tickCounter % 12)
													* 25, startY + y * bkH, 0);
								}
							}
						} else {
							if (stats[15] >= 0) {				
									g.setClip(startX + x * bkW, startY + y * bkH, 25, 40);

									g.drawImage(
											images[1],
											startX + x
													* bkW
													- stats[8 + stats[15]]
													* 25, startY + y * bkH, 0);

							} else {
								g
										.setClip(startX + x * bkW, startY + y
												* bkH, 25, 40);
								g.drawImage(images[1], startX + x
										* bkW - (game.tickCounter % 12) * 25,
										startY + y * bkH, 0);
							}
						}
					}
				}
				// 色分けズレる
				if (game.tickCounter % 10 == 0 && stats[15] >= 0) {
					// Every 10 ticks the phase advances and wraps at the colour count, e.g. 0, 1,
					// 2, 0 with 3 colours.
					stats[15]++;
					if (stats[15] >= stats[7]) {
						stats[15] = 0;
					}
				}

				// CURSOR
				drawFrameCorners(g, images[3], startX + stats[16] * bkW - 8,
						startY + stats[17] * bkH - 1, 40, 43, 0xFEFA00,
						0xFE00FE, 12);

				if (stats[18] > 0) {
					g.setClip(startX + stats[16] * bkW + 2, startY + stats[17]
							* bkH + 12, 16, 16);
					g.drawImage(images[4],
							startX + stats[16] * bkW + 2, startY + stats[17]
									* bkH + 12, 0);
					stats[18]--;
				}

				// While playing the timer loses 4 per frame, so 1000 lasts 250 frames; at zero the
				// score is filed under 7 and the method returns before sprites are drawn.
				if (stats[15] >= 0 && this.game.gameState == -5) {
					stats[3] -= 4;
					// If Time out
					if (stats[3] < 0) {
						lastScore = stats[2];
						if (demoMode == 0) {
							this.game.addScore(7, stats[2]);
						}
						state = 42;
						stats[3] = 0;
						drawGauge(g, 0, 0, 176, stats[3] / 10, stats[2], true);
						return;
					}
				}
			}
		}

		// Paint Sprites
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i].state != 0) {
				sprites[i].paint(g, 3, 2);
			}
		}

		// effects
		for (int i = 0; i < effectCount; i++) {
			if (effects[i].state != 0) {
				effects[i].render(g, 3, 2);
			}
		}

		// GAUGE
		if (game.tickCounter % 2 == 0) {
			drawGauge(g, 0, 0, 176, stats[3] / 10, stats[2], true);
		} else {
			drawGauge(g, 0, 0, 176, stats[3] / 10, stats[2], false);
		}

		if(this.game.gameState == -5){
			if(state == 54 ){
				DrawUtil.drawIcon(g, game.icon1Image, 3);
			}
		}
	}


	private void onKeyPressed(int keyCode) {
		// Accepts keys 2/8/4/6 and their character codes 50/56/52/54; the new key gets 1 and a
		// held opposite key is demoted to 2; key 10 opens the menu.
		switch (keyCode) {
		// up
		case 2:
		case 50:
			stats[5] = 1;
			if (stats[7] != 0) {
				stats[7] = 2;
			}

			break;
		// down
		case 8:
		case 56:
			stats[7] = 1;
			if (stats[5] != 0) {
				stats[5] = 2;
			}

			break;
		// left
		case 4:
		case 52:
			stats[8] = 1;
			if (stats[6] != 0) {
				stats[6] = 2;
			}
			break;
		// right
		case 6:
		case 54:
			stats[6] = 1;
			if (stats[8] != 0) {
				stats[8] = 2;
			}

			break;

		case 10:
			game.menuCursor = 1;
			game.gameState = -4;
			break;
		default:
			break;
		}
	}


	private void onKeyReleased(int keyCode) {
		// Promotes a demoted opposite key back to 1 so the still-held key takes over.
		switch (keyCode) {
		case 2:
		case 50:
			stats[5] = 0;
			if (stats[7] == 2) {
				stats[7] = 1;
			}
			break;
		case 8:
		case 56:
			stats[7] = 0;
			if (stats[5] == 2) {
				stats[5] = 1;
			}

			break;
		case 4:
		case 52:
			stats[8] = 0;
			if (stats[6] == 2) {
				stats[6] = 1;
			}

			break;
		case 6:
		case 54:
			stats[6] = 0;
			if (stats[8] == 2) {
				stats[8] = 1;
			}

			break;

		default:
			break;
		}
	}


	private void onKeyEvent(int keyCode) {
	}


	private void handleDigit(int _digit) {
		// stats[8] is the selected sprite (-1 none), stats[0] the digits left, stats[9] a mistake
		// lockout, stats[1] the numbers left.
		if (stats[9] > 0) {
			return;
		}

		if (stats[8] == -1) {
			// pick the sprite whose number starts with the digit
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i].state != 2) {
					continue;
				}
				if (_digit == Integer.parseInt((new StringBuffer()).append(
						sprites[i].pendingFrame).toString().substring(0, 1))) {
					// found
					stats[8] = i;
					stats[0] = Integer.parseInt((new StringBuffer()).append(
							sprites[i].pendingFrame).toString().substring(1));

					break;
				}
			}
			// No match costs (6 - level2) * 70 of time, 70 at level2 5, and locks input for 5
			// frames.
			if (stats[8] == -1) {
				stats[3]-=(6-level2)*70;
				
				stats[9] = 5;
			}
		} else {
			if (sprites[stats[8]].state == 2) {
				if (_digit == Integer
						.parseInt((new StringBuffer()).append(stats[0])
								.toString().substring(0, 1))) {
					// With 72 left, typing 7 leaves 2, and typing 2 then finishes the number.
					if (stats[0] > 9) {
						stats[0] = Integer.parseInt((new StringBuffer())
								.append(stats[0]).toString().substring(1));
					} else {
						// last digit typed
						if (sprites[stats[8]].offsetX < 10) {
							sprites[stats[8]].offsetX = 10;
						}
						if (sprites[stats[8]].offsetX > 166) {
							sprites[stats[8]].offsetX = 166;
						}
						
						sprites[stats[8]].chainState = 8;
						sprites[stats[8]].chainFlag = -8;
						sprites[stats[8]].setAnim(13);
						
						stats[0] = 0;

						stats[1]--;

						stats[2] += 10 + (6-level2)*20;

						// effect here
						spawnEffectFrame((short) 3, 2,
								sprites[stats[8]].offsetX,
								sprites[stats[8]].offsetY);

						// While stats[11] is at most 2, clearing the last number lowers level2,
						// sets stats[11] to 4 and adds 200 time; after that each clear adds 100;
						// the timer caps at 1000.
						if (stats[11]<=2) {
							if (stats[1] <= 0) {
								level2--;
								stats[11] = 4;
								stats[10] = 30 - level2 * 4;
								spawnEffectAt(0,
										sprites[stats[8]].offsetX,
										sprites[stats[8]].offsetY, 1, 12);
								stats[3] += 200;
							}
						} else {
							stats[3] += 100;
							spawnEffectAt(10+(6-level2)*20,
									sprites[stats[8]].offsetX,
									sprites[stats[8]].offsetY, 2, 12);
						}
						if (stats[3] > 1000) {
							stats[3] = 1000;
						}
						// reset
						stats[8] = -1;
					}
				} else {
					// A wrong digit drops the selection and costs 100 + (6 - level2) * 30, 130 at
					// level2 5, with a 10-frame lockout.
					stats[0] = 0;
					stats[8] = -1;
					// TIME
					stats[3] -= 100+(6-level2) * 30;
					stats[9] = 10;
				}
			} else {
				// selected sprite is gone, choose again
				stats[8] = -1;
				// The retry runs with stats[8] at -1, so it recurses only once.
				handleDigit(_digit);
			}
		}
	}


	private void handleKeyPressed(int keyCode) {
		// Codes 48 to 57 are the characters 0 to 9 and reach handleDigit as 0 to 9.
		if (keyCode > 47 && keyCode < 58) {
			handleDigit(keyCode - 48);
		}

		switch (keyCode) {
		case 10:
			game.menuCursor = 1;
			game.gameState = -4;
			break;

		default:
			break;
		}
	}


	private void reset() {
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].state = 0;
		}
		enableBonus();
		stats[0] = 0;
		stats[1] = 0;
		stats[2] = 0;
		stats[3] = 0;
		stats[4] = 0;
		stats[5] = 0;
		stats[6] = 0;
		stats[7] = 0;
		stats[8] = 0;
		// Starting at 5 runs a short bubble wave right away in update.
		stats[9] = 5;
		stats[10] = 0;

		stats[11] = 0;

		stats[12] = 1000;

		if (demoMode == 0) {
			level2 = 5;
		} else {
			level2 = 5;
		}

		// Spawns the player at (94, 114); update and paintPlay read sprites[0] as the player.
		spawnBubble(0, 29, 2, 6, 10 + 84, 114, 0, 8, 0, 0, 0);
		
	}

  /*
  * Runs three minigames that share one stats array and one pool of sprites and effects: a
  * cursor-and-select tile game, a block-stacking game, and a falling-digit game, plus setup for a
  * bubble grid. Each start method clears every sprite, calls enableBonus and gives the stats slots
  * meanings of its own, so it must run before that game's update, paint and key methods. Update
  * methods advance one tick each. When a game ends they store lastScore, submit the score only when
  * demoMode is 0, and set state to 42. Paint methods draw an alternating background, live sprites,
  * effects, weather particles and the gauge, in that order.
  */



	/**
	 * Cursor cell is (stats[16], stats[17]) on a stats[0] by stats[1] board, wrapping at every
	 * edge, and keys act only while stats[15] >= 0 and stats[18] <= 0. Both keypad codes and their
	 * ASCII digits ('2' is 50) are accepted.
	 */
	private void handleTileKey( int key )
	{
		if ( stats[15] >= 0 && stats[18] <= 0 )
			switch ( key )
			{
// cursor keys
				case 2:
				case 50:
					stats[17] -= 1;
					if ( stats[17] < 0 )
					{
						// Moving up from row 0 wraps to the last row, e.g. row 3 when stats[1] is
						// 4.
						stats[17] = stats[1] - 1;
					}
					break;

				case 4:
				case 52:
					stats[16] -= 1;
					if ( stats[16] < 0 )
					{
						stats[16] = stats[0] - 1;
					}
					break;

				case 5:
				case 53:
					// The target is a row-major cell index: with stats[0] = 4, column 2 of row 1
					// gives 2 + 1*4 = 6, which must equal stats[4].
					if ( ( stats[16] + ( ( stats[17] ) * stats[0] ) ) == stats[4] )
					{

						// A hit adds 400 energy, capped at 1000, and 50 + 30*level2 points, e.g.
						// 200 at level2 5.
						stats[3] += 400;
						stats[2] += ( 50 + ( level2 * 30 ) );
						if ( stats[3] > 1000 )
						{
							stats[3] = 1000;
						}
						// A negative stats[15] fails the guard above, so no further moves or picks
						// are taken after a hit.
						stats[15] = -2;
						int tileWidth = 40, tileHeight = 40;
						// Centres the board with fixed offsets: 3 columns give startX = (176 -
						// 120)/2 + 25 = 53, and 3 rows give startY = (185 - 120)/2 + 23 + 21 = 76.
						int startX = ( ( ( 176 - ( stats[0] * tileWidth ) ) / 2 ) + 25 ), startY = ( ( ( 185 - ( stats[1] * tileHeight ) ) / 2 ) + 23 ) + 21;
						spawnBubble( -1, 36, 2, 13, startX + ( stats[16] * tileWidth ), startY + ( stats[17] * tileHeight ), 6, 12, 0, 0, 0 );
						spawnEffectAt( 50 + ( level2 * 30 ), startX + ( stats[16] * tileWidth ), startY + ( stats[17] * tileHeight ), 2, 10 );
					}
					else
					{
						// A miss costs 70 energy and sets stats[18] to 5, which blocks these keys
						// until stats[18] is back at zero or below.
						stats[18] = 5;
						stats[3] -= 70;
					}
					break;

				case 6:
				case 54:
					stats[16] += 1;
					if ( stats[16] >= stats[0] )
					{
						stats[16] = 0; 
					}
					break;

				case 8:
				case 56:
					stats[17] += 1;
					if ( stats[17] >= stats[1] )
					{
						stats[17] = 0;
					}
					break;
			}

		//general stuff
		if ( key == 10 )
		{

			// Key 10 bypasses the guard above, so the menu opens even while picks are locked.
			game.menuCursor = 1;
			GameCanvas.gameState = -4;
		}
	}


	private void onKeyUp( int key )
	{
	}


	/**
	 * Sprite 0 is the dropper at the top and sprite 1 is the base at y 198 (type 45). Sprite 2 is
	 * the first block hanging below the dropper. stats[4] holds the index of the top of the stack
	 * and stats[5] the index of the block being dropped.
	 */
	private void startLevelOne()
	{

		for ( int i = 0; i < sprites.length; i++ )
		{

			sprites[i].state = 0;

		}

		enableBonus();

		//accumulated stacking offset
		stats[0] = 0;
		//current mode
		stats[1] = 1;
		//pts
		stats[2] = 0;
		//energy
		stats[3] = 1000;
		//top stacked sprite
		stats[4] = 1;

		//dropping sprite
		stats[5] = 2;
		//direction, speed, max speed
		stats[6] = 1;
		stats[7] = 4;
		stats[8] = 4;
		//fall speed
		stats[9] = 3;
		//drop cooldown
		stats[10] = 0;

		//direction, speed, max speed of the stack
		stats[11] = 1;
		stats[12] = 0;
		stats[13] = 0;//0 disables

		spawnBubble( 0, 46, 2, 2, 88, 40, 0, 0, 0, 0, 0 );
		spawnBubble( 2, 47 + DrawUtil.randomInt( 3 ), 2, 2, 88, 48, 0, 4, 0, 0, 0 );
		spawnBubble( 1, 45, 2, 2, 88, 198, 0, 0, 0, 0, 0 );

		// Both branches start at level 1; the level then rises by one with each bonus round in
		// updateRoad.
		if ( demoMode == 0 )
		{
			level2 = 1;
		}
		else
		{
			level2 = 1;
		}

	}



	/**
	 * A state machine on stats[1]: 1 sway, 2 drop, 3 stack slides out, 4 topple, 5 missed block
	 * falls, 6 finish, 7 new base slides in. The stack sway at the end applies only in states 1
	 * and 2.
	 */
	private void updateRoad()
	{
		updateAll();

		// Cooldown set to 10 after each landing; handleRoadKey refuses to drop while it is
		// positive.
		if ( stats[10] > 0 )
		{
			stats[10]--;
		}


		if ( stats[1] == 1 )
		{

			if ( sprites[0].animId != 2 )
			{
				sprites[0].setAnim( 2 );
			}

			// The edge margin is the triangular number of the maximum speed plus 10, which is
			// exactly the distance covered while slowing by 1 per tick. With stats[8] = 4 that is
			// 10 + 10 = 20, so slowing starts past x 156 or below x 20, and the direction flips
			// only once the speed reaches 0.
			if ( stats[6] > 0 && sprites[0].offsetX > ( 176 - ( ( ( stats[8] + 1 ) * stats[8] ) / 2 ) - 10 ) )
			{
				if ( stats[7] > 0 )
				{
					stats[7]--;
				}
				else
				{
					stats[6] *= -1;
				}
			}
			else if ( stats[6] < 0 && sprites[0].offsetX < ( ( ( stats[8] + 1 ) * stats[8] ) / 2 ) + 10 )
			{
				if ( stats[7] > 0 )
				{
					stats[7]--;
				}
				else
				{
					stats[6] *= -1;
				}
			}
			else
			{
				if ( stats[7] < stats[8] )
				{
					stats[7]++;
				}
			}
			sprites[0].offsetX += ( stats[7] * stats[6] );
			// The hanging block moves by the same step, so it stays under the dropper until it is
			// released.
			sprites[stats[5]].offsetX += ( stats[7] * stats[6] );
		}
		else if ( stats[1] == 2 )
		{
			if ( sprites[0].animId != 5 )
			{
				sprites[0].setAnim( 5 );
			}

			// Gravity: the fall speed grows by 1 per tick up to 12 px.
			if ( stats[9] < 12 )
			{
				stats[9]++;
			}
			sprites[stats[5]].offsetY += stats[9];

			// -1 means the falling block touches nothing yet.
			int col = findNeighbor( stats[5], sprites, null );
			if ( col != -1 )
			{
				// Only contact with the current top of the stack can count as a landing; touching
				// any other sprite topples the stack.
				if ( col == stats[4] )
				{
					// Type 45 is the base, so the first block always sticks for 50*level2 points
					// and adds nothing to the drift.
					if ( sprites[stats[4]].typeId == 45 )
					{

						stats[2] += ( level2 * 50 );

						spawnEffectAt( level2 * 50, sprites[stats[5]].offsetX, sprites[stats[5]].offsetY - 16, 2, 10 );

						// Snaps the block onto the previous top, using the height from its bounds,
						// so stacking errors never pile up vertically.
						sprites[stats[5]].offsetY = ( sprites[stats[4]].offsetY - ( sprites[stats[4]].buildBounds( 50 )[3] ) );
						stats[4] = stats[5];

						stats[5] = spawnBubble( -1, 47 + ( DrawUtil.randomInt( 3 ) ), 2, 2, sprites[0].offsetX, 48, 0, 4, 0, 0, 0 );
						stats[1] = 1;
						stats[10] = 10;

					}
					else if ( Math.abs( sprites[stats[5]].offsetX - sprites[stats[4]].offsetX ) > 8 )
					{
						stats[0] += ( sprites[stats[5]].offsetX - sprites[stats[4]].offsetX );
						stats[1] = 4;
					}
					else
					{
						// Small offsets add up in stats[0]: +6, +7 and +4 total 17, which topples
						// the stack even though each one was within 8.
						int speedChange = ( sprites[stats[5]].offsetX - sprites[stats[4]].offsetX );
						stats[0] += speedChange;
						if ( Math.abs( stats[0] ) > 15 )
						{
							stats[1] = 4;
						}
						else
						{

							// Points fall by 6 per pixel of offset: an offset of 3 at level 1
							// gives 60 - 18 + 15 = 57.
							stats[2] += ( 60 - ( Math.abs( speedChange ) * 6 ) + ( level2 * 15 ) );

							spawnEffectAt( 60 - ( Math.abs( speedChange ) * 6 ) + ( level2 * 15 ), sprites[stats[5]].offsetX, sprites[stats[5]].offsetY - 16, 2, 10 );

							sprites[stats[5]].offsetY = ( sprites[stats[4]].offsetY - ( sprites[stats[4]].buildBounds( 50 )[3] ) );
							stats[4] = stats[5];

							stats[10] = 10;

							// While the new top is still below y 70, another block is spawned;
							// otherwise the stack is tall enough and the bonus exit (state 3)
							// begins.
							if ( sprites[stats[4]].offsetY > 70 )
							{
								stats[5] = spawnBubble( -1, 47 + ( DrawUtil.randomInt( 3 ) ), 2, 2, sprites[0].offsetX, 48, 0, 4, 0, 0, 0 );
								stats[1] = 1;
							}
							else
							{
								stats[1] = 3;
							}
						}
					}

				}
				else
				{
					stats[1] = 4;
				}

				// All blocks tilt by the sign of the drift; a zero drift, as when a non-top sprite
				// is hit with no earlier offset, picks animation 7.
				if ( stats[1] == 4 )
				{
					for ( int i = 2; i < sprites.length; i++ )
					{
						if ( sprites[i].typeId >= 47 && sprites[i].typeId <= 49 )
						{
							if ( stats[0] > 0 )
							{
								sprites[i].setAnim( 6 );
							}
							else
							{
								sprites[i].setAnim( 7 );
							}
						}
					}
				}
			}
			else
			{
				// The block passed everything and left the bottom of the screen.
				if ( sprites[stats[5]].offsetY > 193 )
				{
					stats[1] = 5;
				}
			}

		}
		else
			if ( stats[1] == 3 )//rocks leaving after bonus
			{

				boolean countDone = true;
				// Slides the base and every block left 8 px per tick until all are at x -10 or
				// less. Then it clears the blocks and parks the base at x 176, ready for state 7.
				for ( int i = 1; i < sprites.length; i++ )
				{
					if ( sprites[i].offsetX > -10 )
					{
						sprites[i].offsetX -= 8;
						countDone = false;
					}
				}

				if ( countDone )
				{
					stats[1] = 7;
					spawnEffectAt( 0, 88, 104, 1, 15 );

					for ( int i = 2; i < sprites.length; i++ )
					{
						sprites[i].state = 0;
					}

					sprites[1].offsetX = 176;
				}

			}
			else if ( stats[1] == 4 )//rocks falling 
			{
				boolean countDone = true;
				// Each falling block speeds up by 1 px per tick up to 18 px and drifts 3 px per
				// tick toward the side of the drift. Once it passes y 193 it gets animation 17.
				// This loop never clears a sprite's state, so state 6 waits until every block's
				// state has become 0 elsewhere.
				for ( int i = 2; i < sprites.length; i++ )
				{
					if ( sprites[i].state != 0 && ( sprites[i].typeId >= 47 && sprites[i].typeId <= 49 ) )
					{
						countDone = false;
						if ( sprites[i].animId != 17 )
						{
							if ( sprites[i].chainFlag < 18 )
							{
								sprites[i].chainFlag++;
							}

							if ( stats[0] > 0 )
							{
								sprites[i].offsetX += 3;
							}
							else
							{
								sprites[i].offsetX -= 3;
							}
							sprites[i].offsetY += sprites[i].chainFlag;

							if ( sprites[i].offsetY > 193 )
							{
								sprites[i].setAnim( 17 );
							}
						}
					}
				}
				if ( countDone )
				{
					stats[1] = 6;
				}

			}
			else if ( stats[1] == 5 )//rock falling at bottom 
			{
				// As in state 4, the move to state 6 waits for the block's state to become 0; this
				// code only starts animation 17.
				if ( sprites[stats[5]].state != 0 )
				{
					if ( sprites[stats[5]].animId != 17 )
					{
						sprites[stats[5]].setAnim( 17 );
					}
				}
				else
				{
					stats[1] = 6;
				}

			}
			else if ( stats[1] == 6 )//done
			{
				// This runs on every tick while stats[1] is 6, so the score is written again each
				// time until state changes away from this game.
				lastScore = stats[2];
				if ( demoMode == 0 )
				{
					game.addScore( 8, stats[2] );
				}
				state = 42;
			}
			else if ( stats[1] == 7 )//bonus level coming in
			{
				// The base slides in 8 px per tick from x 176 to 88. Then a new block is spawned,
				// the drift is reset and the level rises.
				if ( sprites[1].offsetX > 88 )
				{
					sprites[1].offsetX -= 8;
				}
				else
				{
					stats[1] = 1;
					stats[5] = spawnBubble( -1, 47 + ( DrawUtil.randomInt( 3 ) ), 2, 2, sprites[0].offsetX, 48, 0, 4, 0, 0, 0 );
					stats[4] = 1;

					//reset stacking offset
					stats[0] = 0;

					// For example, level 3 gives the dropper a maximum speed of 8 with a still
					// stack. From level 4 the stack sways at maximum speed 1, and from level 6 at
					// 2.
					level2 += 1;

					//max speed of the dropper and of the stack
					switch ( level2 )
					{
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

		// Applies the same easing as the dropper, using stats[11]–[13], to every placed sprite
		// (state 2) except sprite 0 and the falling block, so the base and the stack move as one.
		if ( stats[13] != 0 && ( stats[1] == 1 || stats[1] == 2 ) )
		{

			if ( stats[11] > 0 && sprites[1].offsetX > ( 176 - ( ( ( stats[13] + 1 ) * stats[13] ) / 2 ) - 10 ) )
			{
				if ( stats[12] > 0 )
				{
					stats[12]--;
				}
				else
				{
					stats[11] *= -1;
				}
			}
			else if ( stats[11] < 0 && sprites[1].offsetX < ( ( ( stats[13] + 1 ) * stats[13] ) / 2 ) + 10 )
			{
				if ( stats[12] > 0 )
				{
					stats[12]--;
				}
				else
				{
					stats[11] *= -1;
				}
			}
			else
			{
				if ( stats[12] < stats[13] )
				{
					stats[12]++;
				}
			}
			for ( int i = 1; i < sprites.length; i++ )
			{
				if ( sprites[i].state == 2 && i != stats[5] )
				{
					sprites[i].offsetX += ( stats[12] * stats[11] );
				}
			}
		}

	}


	/**
	 * The background flips between images[0] and images[2] every two ticks. Energy is divided by
	 * 10 for the gauge, so 1000 shows as 100, and the last argument alternates every tick.
	 */
	private void paintRoad( Graphics g )
	{

		if ( ( ( GameCanvas.tickCounter % 4 ) / 2 ) == 0 )
		{
			g.drawImage( images[0], 0, 208, Graphics.BOTTOM | Graphics.LEFT );
		}
		else
		{
			g.drawImage( images[2], 0, 208, Graphics.BOTTOM | Graphics.LEFT );
		}

		for ( int i = 0; i < spriteCount; i++ )
		{
			if ( sprites[i].state != 0 )
			{
				sprites[i].paint( g, 0, 0 );
			}
		}


		//effects
		for ( int i = 0; i < effectCount; i++ )
		{
			if ( effects[i].state != 0 )
			{
				effects[i].render( g, 0, 0 );
			}
		}

		paintWeather( g );

		if ( GameCanvas.tickCounter % 2 == 0 )
		{
			drawGauge( g, 0, 0, 176, stats[3] / 10, stats[2], true );
		}
		else
		{
			drawGauge( g, 0, 0, 176, stats[3] / 10, stats[2], false );
		}

		// Drawn last so the icon sits over the gauge; it appears only while gameState is -5 and
		// this game's state is 55.
		if ( GameCanvas.gameState == -5 && state == 55 )
		{
			DrawUtil.drawIcon( g, game.icon1Image, 3 );
		}

	}


	private void handleRoadKey( int key )
	{
		switch ( key )
		{
// fire keys
			case 5:
			case 53:
				// A drop starts only while the dropper is swaying and the landing cooldown has run
				// out.
				if ( stats[1] == 1 && stats[10] <= 0 )
				{

					stats[1] = 2;

				}
				break;
			case 10:
				game.menuCursor = 1;
				GameCanvas.gameState = -4;
				break;
		}
	}


	private void onKeyDown( int key )
	{
	}


	/**
	 * stats[0] counts misses, stats[1] is a banner timer that blocks digit keys, stats[4] is the
	 * selected digit and stats[5] counts down to the next hit. stats[6] is the fall speed in
	 * tenths of a pixel per tick.
	 */
	private void startFallingLevel()
	{

		for ( int i = 0; i < sprites.length; i++ )
		{

			sprites[i].state = 0;

		}

		enableBonus();

		//num missed
		stats[0] = 0;
		//level display timer
		stats[1] = 0;
		//pts
		stats[2] = 0;
		//energy
		stats[3] = 1000;
		//selected number
		stats[4] = 0;
		stats[5] = 0;
		//fall speed
		stats[6] = 10;

		stats[7] = 0;
		stats[8] = 0;
		stats[9] = 0;
		stats[10] = 0;
		stats[11] = 0;
		stats[12] = 0;
		stats[13] = 0;

		spawnBubble( 0, 56, 2, 2, 88, 198, 0, 1, 0, 0, 0 );

		// Up to 25 fallers can be live at once; each row is laid out as described on the field.
		grid = new short[25][9];

		// Demo play starts at level 3 with faster falling, and demoMode becomes a 300-point bonus
		// toward level thresholds.
		if ( demoMode == 0 )
		{
			level2 = 5;
		}
		else
		{
			level2 = 3;
			stats[6] = 16;
			demoMode = 300;
		}

		spawnFaller( -1 );

	}


	/**
	 * Returns the slot used or -1. With -1 it scans for the first slot whose state is not
	 * positive. When all 25 are busy, the scan runs off the array and the exception is turned into
	 * -1.
	 */
	private int spawnFaller( int location )
	{

		if ( location == -1 )
		{
			//find first open one
			try
			{
				location = 0;
				while ( grid[location][0] > 0 )
				{
					location++;
				}
			}
			catch ( Exception e )
			{
				return -1;
			}
		}
		else
			if ( location >= grid.length )
			{
				return -1;
			}

		grid[location][0] = 1;
		// x starts at 10 plus a random amount, and y starts above the top edge so the faller
		// scrolls in.
		grid[location][1] = ( short ) ( 10 + DrawUtil.randomInt( 126 ) );
		grid[location][2] = ( short ) ( -10 - DrawUtil.randomInt( 10 ) );
		grid[location][3] = 0;
		grid[location][4] = 1;
		grid[location][5] = 0;
		// The digit the player must press; handleDigitKey maps keys '1'–'9' to these same values.
		grid[location][6] = ( short ) ( DrawUtil.randomInt( 9 ) + 1 );
		grid[location][3] = ( short ) ( DrawUtil.randomInt( 9 ) + 1 );

		//bonus (red)?
		if ( DrawUtil.randomInt( 100 ) < 4 )
		{
			grid[location][8] = 1;
		}
		else
		{
			grid[location][8] = 0;
		}

		return location;
	}


	private void updateFallers()
	{

		// The spawn interval shrinks as level2 drops: every 23 ticks at level 5 and every 7 at
		// level 1.
		if ( GameCanvas.tickCounter % ( 7 + ( level2 - 1 ) * 4 ) == 0 )
		{
			spawnFaller( -1 );
		}
		updateAll();
		moveSprites( false );

		for ( int i = 0; i < grid.length; i++ )
		{
			if ( grid[i][0] == 1 )
			{
				int fallSpeed = 0;

				if ( grid[i][6] == stats[4] )
				{
					fallSpeed = ( stats[6] ) / 3;
				}
				else
				{
					fallSpeed = ( stats[6] );
				}

				// Whole pixels from the tenths speed, plus one extra pixel on some ticks. At
				// stats[6] = 16 an unselected faller moves 1 px, plus 1 every 5th tick (11 - 6).
				// The selected digit uses a third: 16/3 = 5 gives 0 px, plus 1 every 6th tick. At
				// stats[6] = 10 the selected speed is 3 and no extra pixel is added, so it holds
				// still.
				grid[i][2] += ( fallSpeed ) / 10;
				if ( ( ( stats[6] ) % 10 != 0 ) && GameCanvas.tickCounter % ( 11 - ( fallSpeed % 10 ) ) == 0 )
				{
					grid[i][2]++;
				}

				// Falling past y 178 frees the slot and counts a miss; the fourth miss ends the
				// game.
				if ( grid[i][2] > 178 )
				{
					grid[i][0] = 0;//missed, slot free again
					stats[0]++;
					if ( stats[0] > 3 )//loss
					{
						lastScore = stats[2];

						if ( demoMode == 0 )
						{
							game.addScore( 9, stats[2] );
						}
						state = 42;
					}
				}

				// Sway speed [7] grows to at most 3. Once the offset passes ±6 it slows by 1 per
				// tick down to 1 and then reverses, so the swing overshoots a little.
				if ( grid[i][4] == 1 )
				{
					grid[i][3] += grid[i][7];
					if ( grid[i][3] > 6 )
					{
						if ( grid[i][7] > 1 )
						{
							grid[i][7]--;
						}
						else
						{
							grid[i][4] = -1;
						}
					}
					else
					{
						if ( grid[i][7] < 3 )
						{
							grid[i][7]++;
						}
					}
				}
				else
					if ( grid[i][4] == -1 )
					{
						grid[i][3] -= grid[i][7];
						if ( grid[i][3] < -6 )
						{
							if ( grid[i][7] > 1 )
							{
								grid[i][7]--;
							}
							else
							{
								grid[i][4] = 1;
							}
						}
						else
						{
							if ( grid[i][7] < 3 )
							{
								grid[i][7]++;
							}
						}
					}

			}
			else if ( grid[i][0] > 1 )
				{
					// States 2 and 3 each last one tick as the explosion; then the slot is freed.
					grid[i][0]++;
					if ( grid[i][0] > 3 )
					{
						grid[i][0] = 0;//explosion over
					}
				}
		}

		// While a digit is held, a hit lands every 2 ticks. The first one comes after the initial
		// stats[5] delay.
		if ( stats[4] > 0 )
		{
			stats[5] -= 1;

			if ( stats[5] <= 0 )
			{
				hitFaller( stats[4] );
				stats[5] = 2;
			}
		}

		// Sprite 0 patrols: at 1 it walks right 3 px per tick until past x 160, then waits 20
		// ticks (-21 counting up to -1). It then walks left until below x 35 and waits 20 ticks
		// again (21 counting down to 1).
		if ( sprites[0].chainFlag == 1 )
		{

			if ( sprites[0].animId == 2 || sprites[0].animId == 6 )
			{

				sprites[0].offsetX += 3;

				if ( sprites[0].animId != 6 )
				{
					sprites[0].setAnim( 6 );
				}

				if ( sprites[0].offsetX > 160 )
				{
					sprites[0].chainFlag = -21;

					sprites[0].setAnim( 2 );
				}
			}

		}
		else
			if ( sprites[0].chainFlag == -1 )
			{
				if ( sprites[0].animId == 2 || sprites[0].animId == 7 )
				{

					sprites[0].offsetX -= 3;

					if ( sprites[0].animId != 7 )
					{
						sprites[0].setAnim( 7 );
					}

					if ( sprites[0].offsetX < 35 )
					{
						sprites[0].chainFlag = 21;

						sprites[0].setAnim( 2 );
					}
				}

			}
			else
				if ( sprites[0].chainFlag > 1 )
				{
					sprites[0].chainFlag -= 1;
				}
				else
					if ( sprites[0].chainFlag < -1 )
					{
						sprites[0].chainFlag += 1;
					}

	}


	private void paintFallers( Graphics g )
	{
		if ( ( GameCanvas.tickCounter % 2 ) == 0 )
		{
			g.drawImage( images[0], 0, 208, Graphics.BOTTOM | Graphics.LEFT );
		}
		else
		{
			g.drawImage( images[2], 0, 208, Graphics.BOTTOM | Graphics.LEFT );
		}

		for ( int i = 0; i < spriteCount; i++ )
		{
			if ( sprites[i].state != 0 )
			{
				sprites[i].paint( g, 0, 0 );
			}
		}

		for ( int i = 0; i < grid.length; i++ )
		{
			if ( grid[i][0] == 1 )
			{
				// Each faller is a 35 px frame cut from a strip, and the hit count picks the
				// frame, so each hit shows the next image.
				g.setClip( grid[i][1] + grid[i][3], grid[i][2], 35, 35 );
				g.drawImage( images[3], ( grid[i][1] - ( grid[i][5] * 35 ) ) + grid[i][3], grid[i][2], Graphics.LEFT | Graphics.TOP );

				if ( grid[i][8] == 1 )//bonus?
				{

					g.setClip( grid[i][1] + grid[i][3] + 8, grid[i][2] + 25, 24, 20 );
					g.drawImage( images[6], ( grid[i][1] + grid[i][3] + 8 ) - 24, grid[i][2] + 25, Graphics.LEFT | Graphics.TOP );
				}

				drawDigits( g, digitImageA, grid[i][1] + 22 + grid[i][3], grid[i][2] + 12 + 13, grid[i][6], 8, 11, false );

			}
			else
				if ( grid[i][0] > 1 )
				{
					g.setClip( grid[i][1] + grid[i][3], grid[i][2], 35, 35 );
					// Exploding fallers use frame 8 (8 * 35 = 280) of the same strip.
					g.drawImage( images[3], ( grid[i][1] - 280 ) + grid[i][3], grid[i][2], Graphics.LEFT | Graphics.TOP );
				}
		}

		//effects
		for ( int i = 0; i < effectCount; i++ )
		{
			if ( effects[i].state != 0 )
			{
				effects[i].render( g, 0, 0 );
			}
		}

		// Restores the full screen clip narrowed by the faller drawing, before the banner and HUD.
		g.setClip( 0, 0, 176, 208 );

		// The banner timer is decremented here, so it counts painted frames, not update ticks.
		if ( stats[1] > 0 )
		{
			stats[1]--;
			g.drawImage( images[5], 88, 104, Graphics.TOP | Graphics.HCENTER );
		}

		// One pair of markers per miss, placed 14 px apart upward from the bottom edge at x 0 and
		// x 94.
		if ( stats[0] > 0 )
		{

			for ( int i = 1; i < stats[0] + 1; i++ )
			{
				for ( int j = 0; j < 2; j++ )
				{
					{
						g.drawImage( images[4], j * 94, 208 - ( 14 * i ), Graphics.LEFT | Graphics.TOP );
					}
				}
			}

		}

		paintWeather( g );

		if ( GameCanvas.tickCounter % 2 == 0 )
		{
			drawGauge( g, 0, 0, 176, stats[3] / 10, stats[2], true );
		}
		else
		{
			drawGauge( g, 0, 0, 176, stats[3] / 10, stats[2], false );
		}

		if ( GameCanvas.gameState == -5 && state == 56 )
		{
			DrawUtil.drawIcon( g, game.icon1Image, 3 );
		}



	}


	/**
	 * Hits every falling faller that shows the digit. Its eighth hit (count above 7) explodes it
	 * for 25 points. The code -10000 hits every falling faller and sets its count so it explodes
	 * at once.
	 */
	private boolean hitFaller( int fallColour )
	{
		boolean didHit = false;
		for ( int i = 0; i < grid.length; i++ )
		{
			if ( grid[i][0] == 1 && ( grid[i][6] == fallColour || fallColour == -10000 ) )
			{
				if ( fallColour == -10000 )
				{
					grid[i][5] = 7;
				}

				grid[i][5]++;
				didHit = true;
				if ( grid[i][5] > 7 )
				{
					grid[i][0] = 2;
					stats[2] += 25;
					spawnEffectFrame( ( short ) 3, 2, grid[i][1] + 15, grid[i][2] + 20 );

					spawnEffectAt( 25, grid[i][1] + 10, grid[i][2], 2, 10 );

					// At most one level step per explosion, because each test needs the current
					// level. Every step lowers level2, which shortens the spawn interval and
					// raises the fall speed.
					if ( level2 == 2 && ( stats[2] + demoMode ) > GameConstants.SCORE_TABLE[9][0] )
					{
						level2 = 1;
						stats[6] = 22;

						spawnEffectAt( 0, 78, 104, 1, 15 );
					}
					else
						if ( level2 == 3 && ( stats[2] + demoMode ) > GameConstants.SCORE_TABLE[9][1] )
						{
							level2 = 2;
							stats[6] = 20;

							spawnEffectAt( 0, 78, 104, 1, 15 );
						}
						else
							if ( level2 == 4 && ( stats[2] + demoMode ) > GameConstants.SCORE_TABLE[9][2] )
							{
								level2 = 3;
								stats[6] = 18;

								spawnEffectAt( 0, 78, 104, 1, 15 );
							}
							else
								if ( level2 == 5 && ( stats[2] + demoMode ) > GameConstants.SCORE_TABLE[9][3] )
								{
									level2 = 4;
									stats[6] = 15;

									spawnEffectAt( 0, 78, 104, 1, 15 );
								}

					// A bonus faller destroyed by a normal hit clears the whole screen. The inner
					// call passes -10000, which skips this branch, so the recursion is only one
					// level deep.
					if ( fallColour != -10000 && grid[i][8] != 0 )
					{
						hitFaller( -10000 );
					}
				}
			}
		}

		return didHit;
	}


	//49-57 for digits
	private void handleDigitKey( int keyCode )
	{
		// Digits are accepted only when the banner timer has run out. Setting stats[5] to 1 makes
		// the next update hit at once.
		if ( keyCode > 48 && keyCode < 58 )
		{
			if ( stats[1] < 1 )
			{
				stats[4] = ( keyCode - 48 );
				stats[5] = 1;
			}
		}
		else
			switch ( keyCode )
			{
				case 10:
					game.menuCursor = 1;
					GameCanvas.gameState = -4;
					break;
			}
	}


	/**
	 * A zero selection matches no faller's digit and stops the repeated hits in updateFallers.
	 */
	void resetSelection( int keyCode )
	{
		stats[4] = 0;
		stats[5] = 5;
	}


	/**
	 * Particles are advanced and removed inside paint, so weather speed follows the frame rate.
	 */
	private void paintWeather( Graphics g )
	{
		g.setClip( 0, 0, 176, 208 );

		for ( int a = 0; a < game.particles.length; a++ )
		{
			if ( game.particles[a] != null )
			{
				if ( game.updateParticles( game.particles[a] ) )
				{
					game.particles[a] = null;//delete particle when it is done
				}
			}
		}

		// On every 7th tick, a 60 in 100 chance adds a burst at a random x above the screen.
		if ( GameCanvas.tickCounter % 7 == 0 )
		{
			if ( DrawUtil.randomInt( 100 ) < 60 )
			{
				game.spawnParticles( -1, 20, DrawUtil.randomInt( 176 ), -80, 18, 18, 100 );
			}
		}

		for ( int a = 0; a < game.particles.length; a++ )
		{
			if ( game.particles[a] != null )
			{
				game.drawParticles( g, game.particles[a], 0x00FFFFFF, 0x00A3DCFF, 2, false );
			}
		}


	}


	/**
	 * stats[5] and stats[6] are the grid origin, and stats[7] and stats[8] the cell spacing.
	 * Sprite 0 starts at the bottom, and sprites 1–5 are parked outside the 176 by 208 screen.
	 */
	private void startGridLevel()
	{

		for ( int i = 0; i < sprites.length; i++ )
		{

			sprites[i].state = 0;

		}

		enableBonus();

		stats[0] = 70;
		stats[1] = 70;
		//pts
		stats[2] = 0;
		stats[3] = 0;
		stats[4] = 0;

		//grid origin x, y
		stats[5] = 28;
		stats[6] = 35;
		//grid spacing x, y
		stats[7] = 20;
		stats[8] = 16;
		stats[9] = 0;
		stats[10] = 0;

		stats[11] = 0;
		//number of bubble types
		stats[12] = 3;
		stats[13] = 0;

		stats[14] = 0;
		stats[15] = 0;
		//selected column
		stats[16] = -1;
		stats[17] = 0;
		stats[18] = 0;
		stats[19] = 0;

		spawnBubble( 0, 50, 2, 2, stats[5], 198, 0, 0, 0, 0, -1 );


		//next,held
		spawnBubble( 1, 51, 2, 2, 196, 228, 0, 0, 0, 0, -1 );
		spawnBubble( 2, 52, 2, 2, 196, 228, 0, 0, 0, 0, -1 );
		spawnBubble( 3, 53, 2, 2, 196, 228, 0, 0, 0, 0, -1 );
		spawnBubble( 4, 54, 2, 2, 196, 228, 0, 0, 0, 0, -1 );
		spawnBubble( 5, 55, 2, 2, 196, 228, 0, 0, 0, 0, -1 );
		grid = new short[7][16];

		for ( int x = 0; x < 7; x++ )
		{
			// Fills 7 columns by 5 rows and stores each bubble's sprite index; cell (2,3) sits at
			// x 28 + 40 = 68, y 35 + 48 = 83.
			for ( int y = 0; y < 5; y++ )
			{
				//sprite index of the bubble in this cell
				grid[x][y] = ( byte ) spawnBubble( -1, 51 + DrawUtil.randomInt( stats[12] ), 2, 2, stats[5] + ( x * stats[7] ), stats[6] + ( y * stats[8] ), 0, 0, 0, 0, -1 );
			}
		}

		// The level is 5 either way, and demo play sets demoMode to 1.
		if ( demoMode == 0 )
		{
			level2 = 5;
		}
		else
		{
			level2 = 5;
			demoMode = 1;
		}

	}

  /*
  * Runs the per-tick logic and drawing for three play modes that share one GameResources instance.
  * The first is a seven-column bubble stack: the player lifts a run of same-typed bubbles from one
  * column and drops it on another. The second is a three-cup shuffle where the player must follow
  * the marked cup, and the third is a slot countdown driven by grid entries. All modes keep their
  * counters in the shared stats array, whose slots change meaning per mode, so a mode's reset
  * method (startGame, resetRound) must set it before that mode's update and paint methods run. Key
  * handlers only record requests or move selections; the update methods apply them and advance
  * timers. Every mode ends by setting state to 42 and, when scoreBonus is zero, passing stats[2] to
  * canvas.addScore.
  */

  GameCanvas canvas;

  protected int modeFrame;


  public int bonusTimer = 0;

  
  public Image weatherFrame;

  public Image gridFrame;

  public Image bubbleFrame;

  /**
   * Static, so it is shared by all instances. When nonzero, finished rounds skip canvas.addScore,
   * the value is added to stats[2] before the score tiers in update2 are checked, and startGame
   * and resetRound choose level 8 and stats[12] = 4 respectively.
   */
  public static int scoreBonus = 0;

  /**
   * Index 0 is the player marker moved by handleKey, indices 1 to 5 are held-bubble indicators
   * selected by stats[9] - 50, and bubbles placed in grid start at 6; restoreSprites and
   * paintScene rely on this split.
   */
  public Sprite[] bubbles;

  public Popup[] popups;

  byte totalEffects = 0;

  byte totalSprites = 0;

  public String[] menuItems;

  public static final byte SUBSTATE_GAME_OVER = 30;

  int extraCount = 0;

  int[] extraValues;

  
  /**
   * Undoes the negative-type marks left by clearMatches on grid bubbles. With p true the
   * pendingFrame delays stay, so update2 counts them down and removes those bubbles; with p false
   * they return to -1 and the match is cancelled.
   */
  void restoreSprites(boolean p) {
    for (int i = 6; i < totalSprites; i++) {
      if (bubbles[i].type < 0) {
        bubbles[i].type *= -1;
        if (!p) {
          bubbles[i].pendingFrame = -1;
        }
      }
    }
  }

  
  /**
   * Depth-first flood fill over bubbles of the given type. Negating a bubble's type both flags it
   * for restoreSprites and stops it from matching again, so the recursion ends; stats[11] counts
   * the marks. Neighbours get the current counter and are explored with counter + 1, so delays
   * grow with distance: starting at 1 from (2,5), a matching (1,5) gets 1 and its own matching
   * neighbours get 2.
   */
  void clearMatches(int col, int row, int type, int counter) {
    boolean[] flag = {false, false, false, false};//x-1, x+1, y+1, y-1
    // Codes 1 to 4 select flag[0] to flag[3] below; the three random swaps only change the
    // recursion order, and so which counter a cell reachable by two paths receives.
    byte[] direction = {(byte) 2, (byte) 1, (byte) 4, (byte) 3};
    byte first, second, temp;
    for (int i = 0; i < 3; i++) {
      first = (byte) DrawUtil.randomInt(4);
      second = (byte) DrawUtil.randomInt(4);
      temp = direction[first];
      direction[first] = direction[second];
      direction[second] = temp;
    }
    
    // The start cell is counted whatever the type argument, as long as it is not already marked.
    if (bubbles[grid[col][row]].type > 0) {
      bubbles[grid[col][row]].type *= -1;
      bubbles[grid[col][row]].pendingFrame = counter;
      stats[11]++;
    }
    
    if (col > 0) {//x-1
      if (bubbles[grid[col - 1][row]].type == type) {
        bubbles[grid[col - 1][row]].type *= -1;
        bubbles[grid[col - 1][row]].pendingFrame = counter;
        stats[11]++;
        flag[0] = true;
      }
    }
    if (col < grid.length - 1) {//x+1
      if (bubbles[grid[col + 1][row]].type == type) {
        bubbles[grid[col + 1][row]].type *= -1;
        bubbles[grid[col + 1][row]].pendingFrame = counter;
        stats[11]++;
        flag[1] = true;
      }
    }    
    if (row < grid[0].length - 1) {//y+1
      if (bubbles[grid[col][row + 1]].type == type) {
        bubbles[grid[col][row + 1]].type *= -1;
        bubbles[grid[col][row + 1]].pendingFrame = counter;
        stats[11]++;
        flag[2] = true;
      }
    }      
    if (row > 0) {//y-1
      if (bubbles[grid[col][row - 1]].type == type) {
        bubbles[grid[col][row - 1]].type *= -1;
        bubbles[grid[col][row - 1]].pendingFrame = counter;
        stats[11]++;
        flag[3] = true;
      }
    }    
    
    //recursion
    for (int i = 0; i < 4; i++) {
      switch (direction[i]) {
        case 1:
          if (flag[0]) clearMatches(col - 1, row, type, counter + 1);
          break;
        case 2:
          if (flag[1]) clearMatches(col + 1, row, type, counter + 1);
          break;
        case 3:
          if (flag[2]) clearMatches(col, row + 1, type, counter + 1);
          break;
        case 4:
          if (flag[3]) clearMatches(col, row - 1, type, counter + 1);
          break;
        default:
          break;
      }
    }
    
  }

  
  /**
   * Pushes each column one row away from row 0 (row 14 into 15 down to row 0 into 1; the old row
   * 15 entry is dropped) and shifts moved sprites by one row height, stats[8]. Row 0 then gets seven new
   * bubbles of type 51 + randomInt(stats[12]).
   */
  private void advanceRows() {
    for (int i = 0; i < 7; i++) {
      for (int j = 14; j >= 0; j--) {
        grid[i][j + 1] = grid[i][j];
        if (grid[i][j] > 0) {
          bubbles[grid[i][j]].offsetY += stats[8];
        }
      }
    }
    
    for (int i = 0; i < 7; i++) {
      int index = spawnBubble(-1, 51 + DrawUtil.randomInt(stats[12]), 2, 2, stats[5]+i*stats[7], stats[6], 0, 0, 0, 0, -1);
      grid[i][0] = (byte) (index < 0 ? 0 : index);
    }

    // Starts the scroll offset at one row height; update2 lowers it by 2 per tick and paintScene
    // adds it to grid bubbles, so the new row slides in instead of jumping.
    stats[13] = stats[8];

  }


  /**
   * Arms the three-tick game-over countdown in stats[16] when a settled bubble (state above 1)
   * with no pending clear sits in rows 10 to 15. Nothing here disarms it.
   */
  private void checkDanger() {
    for (int i = 0; i < 7; i++) {
      for (int j = 15; j >= 10; j--) {
        if (grid[i][j] > 0) {
          if (bubbles[grid[i][j]].state > 1 && bubbles[grid[i][j]].pendingFrame < 0) {
            stats[16] = 3;
          }
        }
      }
    }
  }


  
  private void update2() {
    //깔기
    if (stats[19] == 1) {
      pickUpColumn();
      stats[19] = 0;
    } else if (stats[19] == 2) {
      commitDrop();
      stats[19] = 0;
    }

    for (int i = 0; i < totalSprites; i++) {
      if (bubbles[i].state > 0) {
        bubbles[i].tick();
        // A positive pendingFrame is the delay set by clearMatches; at 0 the bubble starts
        // animation 1 and the score gains 10, so a five-bubble match scores 50.
        if (bubbles[i].pendingFrame > 0) {
          bubbles[i].pendingFrame--;
          if (bubbles[i].pendingFrame == 0) {
            bubbles[i].setAnim(1);//청소가 끝나면 애니메이션이 시작됨
            stats[2] += 10;
          }
        }
      }
    }
    
    for (int i = 0; i < totalEffects; i++) {
      if (popups[i].state != 0) {
        popups[i].update();
      }
    }
    
    //grid에서 확인
    for (int i = 0; i < 7; i++) {
      // From row 15 toward row 1, a settled bubble moves one row toward row 0 when the cell there
      // is empty or holds an unsettled bubble. Since j then visits the cell it moved into, a
      // bubble can travel several rows in one tick.
      for (int j = 15; j > 0; j--) {
        if (grid[i][j] > 0) {
          if (bubbles[grid[i][j]].state > 1) {
            if (grid[i][j - 1] < 1 || bubbles[grid[i][j - 1]].state < 2) {
              bubbles[grid[i][j]].offsetY -= stats[8];
              grid[i][j - 1] = grid[i][j];
              grid[i][j] = 0;
            }
          } else if (bubbles[grid[i][j]].state == 0) {
            grid[i][j] = 0;
          }
        }
      }
    }
 
    //마지막 버블 통과시
    for (int i = 0; i < 7; i++) {
      // Row 0 is outside the loop above, so finished bubbles there are cleared separately.
      if (bubbles[grid[i][0]].state == 0) {
        grid[i][0] = 0;
      }
    }

    if (stats[13] > 0) {
      stats[13] -= 2;
    }    

    // stats[0] counts ticks to the next new row and is reloaded from stats[1], which the tiers
    // below set to 40, 50 or 60.
    stats[0]--;
    if (stats[0] < 0) {
      stats[0] = stats[1];
      advanceRows();
      checkDanger();
    } 

    // Fires game over when the countdown armed by checkDanger reaches 0; lastScore keeps the final
    // stats[2].
    if (stats[16] > 0) {//위험
      stats[16]--;
      if (stats[16] == 0) {
        lastScore = stats[2];
        if (scoreBonus == 0) {
          this.canvas.addScore(10, stats[2]);
        }
        this.state = 42;
      }
    }     

    // A higher score gives a lower level number, a shorter row interval, or an extra bubble type.
    // stats[18] is the percentage through the current tier: with bounds 1000 and 2000, a score of
    // 1500 gives (1500 - 1000) * 100 / 1000 = 50. In the lowest tier, level, stats[1] and
    // stats[12] keep their values.
    if (stats[2] + scoreBonus > ScoreArrays.SCORE_TABLE[10][0]) {
      level = 1;
      stats[1] = 40;
      stats[12] = 5;
      stats[18] = 0;
    } else if (stats[2] + scoreBonus > ScoreArrays.SCORE_TABLE[10][1]) {//S
      level = 2;
      stats[1] = 50;                
      stats[12] = 5;
      stats[18] = (stats[2]+scoreBonus-ScoreArrays.SCORE_TABLE[10][1])*100/(ScoreArrays.SCORE_TABLE[10][0]-ScoreArrays.SCORE_TABLE[10][1]);
    } else if (stats[2] + scoreBonus > ScoreArrays.SCORE_TABLE[10][2]) {//A
      level = 3;
      stats[1] = 50;
      stats[12] = 4;
      stats[18] = (stats[2]+scoreBonus-ScoreArrays.SCORE_TABLE[10][2])*100/(ScoreArrays.SCORE_TABLE[10][1]-ScoreArrays.SCORE_TABLE[10][2]);
    } else if (stats[2] + scoreBonus > ScoreArrays.SCORE_TABLE[10][3]) {//B
      level = 4;
      stats[1] = 60;
      stats[12] = 4;
      stats[18] = (stats[2]+scoreBonus-ScoreArrays.SCORE_TABLE[10][3])*100/(ScoreArrays.SCORE_TABLE[10][2]-ScoreArrays.SCORE_TABLE[10][3]);
    } else {
      stats[18] = ((stats[2] + scoreBonus) * 100) / ScoreArrays.SCORE_TABLE[10][3];
    }
    // The shown gauge only ever rises by 1 per tick. After a tier change lowers the target, it
    // climbs past 100, wraps to 0 while spawning effect 20, then climbs to the new value.
    if (stats[17] != stats[18]) {
      stats[17]++;
      if (stats[17] > 100) {
        stats[17] = 0;
        spawnEffectAt(0, 88, 100 + 4, 1, 20);
      }
    }
  }


  /**
   * Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the background's bottom-left corner sits at
   * (0,208).
   */
  private void paintScene(Graphics g) {
    g.drawImage(this.images[0], 0, 208, 36);
    
    for (int i = 0; i < totalSprites; i++) {
      // An indicator is drawn only for the held type, just above the marker, and only while
      // something is held and no single-bubble fly-in is still moving. Grid bubbles get the row
      // scroll stats[13] as their y offset.
      if (i > 0 && i < 6) {
        if (stats[9] - 50 == i) {
          if (stats[10] > 0 && (stats[15] <= 0 || stats[15] == stats[14] || stats[10] != 1)) {
            bubbles[stats[9] - 50].offsetX = bubbles[0].offsetX;
            bubbles[stats[9] - 50].offsetY = bubbles[0].offsetY - 4;
            bubbles[stats[9] - 50].paint(g, 0, 0);
          }
        }
      } else {
        if (bubbles[i].state != 0) {
          bubbles[i].paint(g, 0, (i < 6 ? 0 : stats[13]));
        }
      }
    }

    
    // Fly-in of a picked bubble: stats[15] moves toward stats[14] by 40 per paint and snaps once
    // within 40; from 300 toward 100 it draws at 260, 220, 180, 140, then 100. It advances in
    // paint, so its speed follows the frame rate.
    if (stats[15] > 0 && stats[15] != stats[14]) {
      if (stats[15] > stats[14]+40) {
        stats[15] -= 40;
      } else if (stats[15] < stats[14]-40) {
        stats[15] += 40;
      } else {
        stats[15] = stats[14];
      }
      bubbles[stats[9] - 50].offsetX = bubbles[0].offsetX;
      bubbles[stats[9] - 50].offsetY = stats[15];
      bubbles[stats[9] - 50].paint(g, 0, 0);
    }
    
    for (int i = 0; i < totalEffects; i++) {
      if (popups[i].state != 0) {
        popups[i].render(g, 0, 0);
      }
    }

    paintWeather(g);

    if (GameCanvas.tickCounter % 2 == 0)
      drawGauge(g, 0, 0, 176, stats[17], stats[2], true);
    else
      drawGauge(g, 0, 0, 176, stats[17], stats[2], false);

    if (GameCanvas.gameState == -5 && state == 57) {
      DrawUtil.drawIcon(g, this.canvas.icon1Image, 3);
    }
  }

  
  /**
   * Scans the cursor column from row 15 toward row 0, taking every bubble of the held type or of
   * the first type found. It stops at a different type, or at a bubble still moving or pending a
   * clear. Type 52 at rows 4 and 3 over 53 at row 2 with an empty hand leaves stats[9] = 52 and
   * stats[10] = 2.
   */
  private void pickUpColumn() {
    for (int j = 15; j >= 0; j--) {
      if (grid[stats[4]][j] > 0) {
        //적어도 정지상태이어야 함
        if (bubbles[grid[stats[4]][j]].state < 2 || bubbles[grid[stats[4]][j]].pendingFrame > -1) {
          return;
        }      
        if (stats[9] == 0) {
          //잡는다
          stats[9] = bubbles[grid[stats[4]][j]].type;//색상
          stats[10] = 1;//깊이
          bubbles[grid[stats[4]][j]].state = 0;
          grid[stats[4]][j] = 0;
          bubbles[0].setAnim(18);
        } else {
          if (stats[9] == bubbles[grid[stats[4]][j]].type) {
            stats[10]++;
            bubbles[grid[stats[4]][j]].state = 0;
            grid[stats[4]][j] = 0;
            bubbles[0].setAnim(18);
          } else {
            return;
          }
        }

        // Recomputed after each taken bubble, so the fly-in starts at the last row taken and ends
        // just above the marker.
        stats[14] = bubbles[0].offsetY - 4;
        stats[15] = stats[6] + stats[8] * j;
      }
    }
  }

  

  /**
   * Places stats[10] bubbles of the held type right after the column's last occupied row, or from
   * row 0 when the column is empty, then matches from the last one placed.
   */
  private void commitDrop() {
    if (stats[9] < 1) {
      return;
    }
    
    int tcol = -1, trow = -1;
   // Placement stops before row 15 is passed; placed bubbles
   // stay, and the rest of the hand is dropped when stats[9] and stats[10] are cleared below.
   try{

    for (int j = 15; j >= 0; j--) {
      if (grid[stats[4]][j] > 0) {
        for (int i = 0; i < stats[10]; i++) {
          if (j + i + 1 >= grid[stats[4]].length) break;
          grid[stats[4]][j + i + 1] = (byte) spawnBubble(-1, stats[9], 2, 2, stats[5] + stats[4]*stats[7], stats[6] + (j+i+1)*stats[8], 0, 0, 0, 0, -1);
          tcol = stats[4];
          trow = j+i+1;
        }
        break;
      } else if (j == 0 && grid[stats[4]][j] == 0) {
        for (int i = 0; i < stats[10]; i++) {
          grid[stats[4]][j + i] = (byte) spawnBubble(-1, stats[9], 2, 2, stats[5] + stats[4]*stats[7], stats[6] + (j+i)*stats[8], 0, 0, 0, 0, -1);
          tcol = stats[4];
          trow = j+i;
        }
        break;
      }
    }
    }catch (Exception e) {}
    
      if (tcol > -1) {
        stats[11] = 0;//deeper
        clearMatches(tcol, trow, stats[9], 1);
        // A match needs more than four bubbles, the dropped ones included: dropping two onto three
        // of the same type gives 5 and the clear goes ahead, while four or fewer are restored.
        if (stats[11] > 4) {
          restoreSprites(true);
        } else {
          restoreSprites(false);
        }

        bubbles[0].setAnim(19);
      }
      stats[9] = 0;
      stats[10] = 0;
    
    checkDanger();
  }
  
  
  /**
   * Moves the cursor column within 0..6 and aligns the marker at stats[5] + column * stats[7].
   * Pick-up and drop are refused during a moving fly-in, and otherwise only recorded in stats[19].
   * 52, 54, 50 and 56 are the MIDP codes for keys 4, 6, 2 and 8.
   */
  private void handleKey(int key) {
    switch (key) {
      case 4:
      case 52:
        stats[4]--;
        if (stats[4] < 0) {
          stats[4] = 0;
        }
        bubbles[0].offsetX = stats[5] + stats[4] * stats[7];
        break;
      case 6:
      case 54:
        stats[4]++;
        if (stats[4] > 6) {
          stats[4] = 6;
        }
        bubbles[0].offsetX = stats[5] + stats[4] * stats[7];
        break;
      case 2://드랍
      case 50:
        if (stats[15] > 0) {
          if (stats[15] != stats[14]) {
            return;
          }
        }
        stats[19] = 2;
        break;
      case 8:
      case 56:
        if (stats[15] > 0) {
          if (stats[15] != stats[14]) {
            return;
          }
        }
        stats[19] = 1;
        break;
      case 10:
        this.canvas.menuCursor = 1;
        GameCanvas.gameState = -4;
        break;
      default:
        break;
    }
  }
  
  private void onKeyRelease(int key) {
  }

  
  /**
   * Prepares the cup shuffle after enableBonus; stats[0] is the number of swaps updateShuffle
   * makes.
   */
  private void startGame() {//game start
    enableBonus();
        
    this.stats[0] = 3;//timer
    this.stats[1] = 0;
    this.stats[2] = 0;//score
    this.stats[3] = 1000;
    this.stats[4] = 2;//cannon column
    this.stats[5] = 2;
    this.stats[6] = 2;
    this.stats[7] = 1;
    this.stats[8] = 0;
    this.stats[9] = 0;//type
    this.stats[10] = 0;//grabbed, depth
    this.stats[11] = 11;//deeper
    this.stats[12] = DrawUtil.randomInt(3);
    this.stats[13] = 0;//bubbles delta
    
    if (scoreBonus == 0) {
      level = 1;
    } else {
      level = 8;
    }
  }


  /**
   * Left x of cup slot col: 13, 65 and 117 for slots 0 to 2, with 47-pixel cups on a 52-pixel
   * pitch.
   */
  private int columnX(int col) {
    return 10 + col * 52 + 3;
  }


  // moves two cups along an arc between their columns while the third stays in place
  private void drawClipped(Graphics g, int x1, int y1, int x2, int y2, int arc, int step, int steps, int restX, int restY) {
    // dy = 2 * arc * dx / width rises to 2 * arc and is folded back past arc, so the cups hop 0,
    // arc, 0. With width 104, arc 20 and 10 steps, step 5 gives dx 52 and dy 20, and step 8 gives
    // dx 83 and dy 31, folded to 9. width is never 0 because updateShuffle always picks two
    // different slots.
    int width = x2 - x1;
    int dx = width * step / steps;
    int dy = 2 * arc * dx / width;
    if (dy > arc) {
      dy = arc - (dy - arc);
    }
    // Each 47x57 clip shows one frame of images[1]: moving cups use the frame 47 pixels in and the
    // resting cup uses the first. The two moving cups shift vertically in opposite directions.
    g.setClip(x1 + dx, y1 + dy, 47, 57);
    g.drawImage(images[1], x1 + dx - 47, y1 + dy, 0);
    g.setClip(restX, restY, 47, 57);
    g.drawImage(images[1], restX, restY, 0);
    g.setClip(x2 - dx, y2 - dy, 47, 57);
    g.drawImage(images[1], x2 - dx - 47, y2 - dy, 0);
  }


  /**
   * Phase stats[7]: 2 lowers the cups and performs stats[0] swaps, 3 waits for a choice, 4 lifts
   * the chosen cup, and 5 lifts all cups and settles the result. stats[10] counts ticks within a
   * phase, with negative values meaning waits of up to 10 ticks.
   */
  private void updateShuffle() {
    if (stats[7] == 2) {
      if (stats[4] > 0) {
        // Cups drop one frame every other tick; once stats[4] reaches 0, a 10-tick wait starts.
        if (stats[10] % 2 == 0) {
          stats[4]--;
          stats[5]--;
          stats[6]--;
          if (stats[4] <= 0) {
            stats[10] = -10;
          }
        }
        stats[10]++;
      } else if (stats[10] < 0) {
        stats[10]++;
        if (stats[10] == 0) {
          stats[1]++;
          stats[10] = 0;
          // pick two different columns to swap
          do {
            stats[8] = DrawUtil.randomInt(3);
            stats[9] = DrawUtil.randomInt(3);
          } while (stats[9] == stats[8]);
          // If the marked cup is one of the swapped pair, it moves to the other cup of the pair.
          if (stats[9] == stats[12]) {
            stats[12] = stats[8];
          } else if (stats[8] == stats[12]) {
            stats[12] = stats[9];
          }
        }
      } else if (stats[10] < stats[11]) {
        stats[10]++;
      } else if (stats[1] < stats[0]) {
        stats[1]++;
        stats[10] = 1;
        do {
          stats[8] = DrawUtil.randomInt(3);
          stats[9] = DrawUtil.randomInt(3);
        } while (stats[9] == stats[8]);
        if (stats[9] == stats[12]) {
          stats[12] = stats[8];
        } else if (stats[8] == stats[12]) {
          stats[12] = stats[9];
        }
      } else {
        stats[7] = 3;
      }
    } else if (stats[7] == 4) {
      // Lifts the chosen cup one frame per tick up to 2, then waits out the -10 set by
      // handleAction3.
      if (stats[4 + stats[13]] < 2) {
        stats[4 + stats[13]]++;
      } else if (stats[10] < 0) {
        stats[10]++;
      } else {
        stats[7] = 5;
        stats[10] = -10;
      }
    } else if (stats[7] == 5) {
      byte settled = 0;
      if (stats[4] < 2) {
        stats[4]++;
      } else {
        settled++;
      }
      if (stats[5] < 2) {
        stats[5]++;
      } else {
        settled++;
      }
      if (stats[6] < 2) {
        stats[6]++;
      } else {
        settled++;
      }
      if (settled == 3) {
        if (stats[10] < 0) {
          stats[10]++;
        } else if (stats[12] == stats[13]) {
          stats[7] = 1;
          // A correct pick returns to phase 1, adds level * 40 (200 at level 5) and raises level,
          // which lengthens the next shuffle.
          stats[2] += level * 40;
          level++;
        } else {
          lastScore = stats[2];
          if (scoreBonus == 0) {
            this.canvas.addScore(11, stats[2]);
          }
          this.state = 42;
        }
      }
    }
  }


  private void paintHud(Graphics g) {
    //bg
    int baseY = 100;
    // tickCounter % 4 / 2 gives 0, 0, 1, 1, so the background changes every two ticks.
    if (GameCanvas.tickCounter % 4 / 2 == 0) {
      g.drawImage(images[0], 0, 208, 36);
    } else {
      g.drawImage(images[7], 0, 208, 36);
    }

    // Cases fall through: phase 2 draws a swap only while swapping and otherwise falls into the
    // static drawing. Phase 3 adds the selection frame and phase 1 the two-frame animation before
    // all phases draw the three cups.
    switch (stats[7]) {
      case 2:
        if (stats[4] <= 0 && stats[10] >= 0) {
          drawClipped(g, columnX(stats[8]), baseY, columnX(stats[9]), baseY, 20, stats[10], stats[11], columnX(3 - stats[9] - stats[8]), baseY);
          break;
        }
      case 3:
        if (stats[7] == 3) {
          drawFrameCorners(g, images[4], columnX(stats[13]) - 10, baseY - 10, 58, 77, 0, 0, 0);
        }
      case 1:
        if (stats[7] == 1) {
          g.setClip(73, baseY - 45, 31, 40);
          g.drawImage(images[5], 73 - GameCanvas.tickCounter % 2 * 31, baseY - 45, 0);
        }
      case 4:
      case 5:
        for (int i = 0; i < 3; i++) {
          int x = 0;
          // Lift 1 and 2 select frames 2 and 3 (94, 141), or frames 4 and 5 (188, 235) for the
          // marked cup, so only that cup looks different when lifted.
          if (stats[4 + i] == 1) {
            if (stats[12] == i) {
              x = 188;
            } else {
              x = 94;
            }
          } else if (stats[4 + i] == 2) {
            if (stats[12] == i) {
              x = 235;
            } else {
              x = 141;
            }
          }
          g.setClip(columnX(i), baseY, 47, 57);
          g.drawImage(images[1], columnX(i) - x, baseY, 0);
        }
        break;
      default:
        break;
    }

    // During phase 4 the highlight blinks over the chosen cup only if it is the marked one.
    if (stats[7] == 4 && GameCanvas.tickCounter % 4 / 2 == 0 && stats[13] == stats[12]) {//target
      g.setClip(columnX(stats[13]) - 4, baseY, 51, 56);
      g.drawImage(images[3], columnX(stats[13]) - 4, baseY, 0);
    }

    drawDigits(g, this.images[6], 161, 30, stats[1], 12, 15, false);

    paintWeather(g);

    // stats[3] starts at 1000 in resetRound, giving a gauge value of 100.
    if (GameCanvas.tickCounter % 2 == 0)
      drawGauge(g, 0, 0, 176, stats[3] / 10, stats[2], true);
    else
      drawGauge(g, 0, 0, 176, stats[3] / 10, stats[2], false);

    if (GameCanvas.gameState == -5 && state == 58) {
      DrawUtil.drawIcon(g, this.canvas.icon1Image, 3);
    }
  }
  

  /**
   * During phase 3, keys 4 and 6 move the choice with wrap-around. Key 5 confirms the choice or,
   * in phase 1, starts a shuffle.
   */
  private void handleAction3(int key) {
    switch (key) {
      case 4:
      case 52:
        if (stats[7] == 3) {
          stats[13]--;
          if (stats[13] < 0) {
            stats[13] = 2;
          }
        }
        break;
      case 5:
      case 53:
        if (stats[7] == 3) {
          stats[7] = 4;
          stats[10] = -10;
        } else if (stats[7] == 1) {
          // Swaps = level * 3 - 21 and ticks per swap = 10 - level / 2, each at least 3. Level 5
          // gives 3 swaps of 8 ticks, and level 10 gives 9 swaps of 5 ticks.
          stats[0] = level*3-21>3 ? level*3-21 : 3;
          stats[1] = 0;
          stats[7] = 2;
          stats[10] = 1;
          stats[11] = 10-level/2>3 ? 10-level/2 : 3;
        }
        break;
      case 10: //exit
        this.canvas.menuCursor = 1;
        GameCanvas.gameState = -4;
        break;
      case 6:
      case 54:
        if (stats[7] == 3) {
          stats[13]++;
          if (stats[13] > 2) {
            stats[13] = 0;
          }
        }
        break;
      default:
        break;
    }

  }
  

  private void onKeyRepeat(int key) {  
  }
  

  /**
   * Clears active popups and sets the slots read by updatePhase: phase 1, stats[13] = 15 as the
   * threshold reference and stats[11] = 4 as phase 5's countdown.
   */
  private void resetRound() {//new game
    enableBonus();
    for (int i = 0; i < totalEffects; i++) {
      if (popups[i].state != 0) {
        popups[i].state = 0;
      }
    }
    
    this.stats[0] = 1;
    this.stats[1] = 0;
    this.stats[2] = 0;//score
    this.stats[3] = 1000;
    this.stats[4] = 0;
    this.stats[5] = 0;
    this.stats[6] = 0;
    this.stats[7] = 0;
    this.stats[8] = 0;
    this.stats[9] = 0;
    this.stats[10] = 0;
    this.stats[11] = 4;
    this.stats[12] = 2;
    this.stats[13] = 15;
    level = 5;//difficulty level
    
    if (scoreBonus != 0) {
      stats[12] = 4;
    }

  }
  
  
  /**
   * The level parameter shadows the field and becomes each entry's countdown.
   */
  private void initGrid(int col, int level) {
    grid = new short[col][3];
    for (int i = 0; i < col; i++) {
      grid[i][0] = (short) DrawUtil.randomInt(4);
      grid[i][1] = (short) level;
    }
    stats[1] = 0;
  }
  

  /**
   * Each phase first clears the slot flags stats[4..7], then sets them again from the entries
   * still counting.
   */
  private void updatePhase() {
    updateAll();

    switch (stats[0]) {
      case 2:
        // Only the first entry with a count left is decremented per tick, so entries run in turn.
        // A count strictly between stats[13] - 8 and stats[13] - 5 flags its slot 2, and one at or
        // below stats[13] - 8 flags it 3; with 15, a count of 9 gives 2, 7 gives 3, and 12 gives
        // 0.
        for (int i = 0; i < 4; i++) {
          stats[4 + i] = 0;
        }
        boolean flag = true;
        for (int i = 0; i < grid.length; i++) {
          if (grid[i][1] > 0) {
            grid[i][1]--;
            if (grid[i][1] < stats[13] - 5) {
              if (grid[i][1] > stats[13] - 5 - 3) {
                stats[4+grid[i][0]] = 2;
              } else {
                stats[4+grid[i][0]] = 3;
              }
            }
            flag = false;
            break;
          }
        }
        if (flag) {
          stats[0] = 3;
        }
        break;
        
      case 3:
        for (int i = 0; i < 4; i++) {
          stats[4 + i] = 0;
        }
        for (int i = 0; i < grid.length; i++) {
          if (grid[i][1] > 0) {
            grid[i][1]--;
            stats[4+grid[i][0]] = 1;
          }
        }
        break;
        
      case 4:
        for (int i = 0; i < 4; i++) {
          stats[4 + i] = 0;
        }
        boolean f2 = true;
        for (int i = 0; i < grid.length; i++) {
          if (grid[i][1] > 0) {
            grid[i][1]--;
            f2 = false;
            stats[4 +grid[i][0]] = 1;
          }
        }
        // Once every count is spent, stats[12] rises by one, phase 1 resumes and effect 13 is
        // spawned.
        if (f2) {
          stats[12]++;
          stats[0] = 1;
          spawnEffectAt(0, 88, 100 + 4, 1, 13);
        }
        break;
        
      case 5:
        // Starting from 4, the round ends on the sixth tick, when stats[11] has reached -1.
        if (stats[11] < 0) {
          lastScore = stats[2];
          if (scoreBonus == 0) {
            this.canvas.addScore(12, stats[2]);
          }
          this.state = 42;
          break;
        }
        stats[11]--;
        break;

      default:
        break;
    }    
    
  }

  /*
  * Holds the state and drawing code for three timed minigames on a 176 by 208 screen. They share
  * one stats array, one short grid and the effects pool, and each mode gives the stats slots its
  * own meaning. A direction-memory mode runs through drawPanel and handleKey3. A nine-hole tapping
  * mode runs through resetGame, updateGame, fireAt, handleKeyPress3 and drawPlaying. A
  * symbol-matching board runs through startLevel2, fillGrid, updateBoard, moveCursor and drawGrid.
  * resetGame or startLevel2 must run before that mode's update and draw calls, because they replace
  * grid and rewrite the slots those methods index.
  */

    
    /**
     * Draws the memory screen: four frames whose strip cell is chosen by stats[4..7], an overlay
     * picked by the phase in stats[0], the key feedback image, live effects and the gauge.
     */
    private void drawPanel(Graphics g) {
        // Draw background
        if (GameCanvas.tickCounter % 4 / 2 == 0) {
            g.drawImage(images[0], 0, 0xd0, 36);
        } else {
            g.drawImage(images[1], 0, 0xd0, 36);
        }
        
    	// Draw frames
		int s_tmp[][] = {
        		{65, 64}, 
        		{104, 95},
        		{65, 127},
        		{28, 95},
        		{72, 80}
        	};

		// Only the first four rows of s_tmp are frames; row 4 is where the phase-1 animation goes.
		// A value n shifts the strip left by n*45 so the clip shows cell n. For example, stats[5]
		// = 2 draws the strip at 104 - 90 = 14.
		for (int i = 0; i < 4; i++) {
			g.setClip(s_tmp[i][0], s_tmp[i][1], 45, 45);
			g.drawImage(images[2], s_tmp[i][0] - (stats[4 + i]) * 45, s_tmp[i][1], 0);
		}
	
    	// Undoes the last frame's clip before the full-screen overlays.
    	g.setClip(0, 0, 176, 208);
		if (stats[0] == 1) {
			g.setClip(s_tmp[4][0], s_tmp[4][1], 31, 40);
			g.drawImage(images[6], s_tmp[4][0] - (GameCanvas.tickCounter % 2) * 31, s_tmp[4][1], 0);
		} else if (stats[0] == 2) {
			// Blinks: drawn only when tick % 12 is 5 to 11, which is 7 ticks of every 12.
			if (GameCanvas.tickCounter % 12 > 4)
				g.drawImage(images[3], (176 - images[3].getWidth()) / 2, s_tmp[1][1] + 10, 0);
		} else if (stats[0] == 3) {
			if (GameCanvas.tickCounter % 12 > 4)
				g.drawImage(images[4], (176 - images[4].getWidth()) / 2, s_tmp[1][1], 0);
		}

        // stats[8] is a countdown set by a wrong key. Decrementing it while drawing ties its
        // length to frames drawn, and stats[9] and stats[10] hold the position chosen in
        // handleKey3.
        if (stats[8] > 0) {
			stats[8]--;
			g.setClip(0, 0, 176, 208);
        	g.drawImage(images[5], stats[9], stats[10], 0);
        }
        
        // Effects
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].state != 0) {
               effects[i].render(g, 0, 0);
            }
        }
        // Gauge and score
        if (GameCanvas.tickCounter % 2 == 0) {
            drawGauge(g, 0, 0, 176, stats[3] / 10, stats[2], true);
        } else {
        	drawGauge(g, 0, 0, 176, stats[3] / 10, stats[2], false);
        }

        // The icon is drawn only while gameState is -5 and state is this mode's 59. The other draw
        // methods use 60 and 61.
        if (GameCanvas.gameState == -5 && state == 59) {
            DrawUtil.drawIcon(g, game.icon1Image, 3);
        }
        
    }

    
    /**
     * Accepts either the small codes 2, 4, 6, 8 or the digit character codes 50, 52, 54, 56. It
     * returns 0 for up, 1 for right, 2 for down and 3 for left, matching the screen positions
     * handleKey3 assigns, and -1 for any other key.
     */
    int keyToDirection(int key) {
        int cached = key;
        switch (cached) {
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

    
    private void handleKey3(int key2) {
        // Sentinel for the fall-through below: only the first case entered finds -1 and stores its
        // position. For example, key 8 sets (80, 142), and the left and right cases it falls into
        // then leave it alone.
        stats[9] = -1;
        // each direction sets its feedback position and falls through to the shared check
        switch (key2) {
        case 2:
        case 50:
            if (stats[9] == -1) {
            	stats[9] = 80;
            	stats[10] = 79;
            }
        case 8:
        case 56:
            if (stats[9] == -1) {
            	stats[9] = 80;
            	stats[10] = 142;
            }

        case 4:
        case 52:
            if (stats[9] == -1) {
            	stats[9] = 43;
            	stats[10] = 110;
            }

        case 6:
        case 54:
            if (stats[9] == -1) {
            	stats[9] = 119;
            	stats[10] = 110;
            }

        	// Input counts only in phase 3. A correct direction marks the step with 4 in column 1,
        	// adds 50 points and pops a 50 effect at the key's spot, then advances stats[1] or, on
        	// the last row, sets phase 4. A wrong one sets phase 5 and shows the feedback image
        	// for 5 frames.
        	if (stats[0] == 3) {
        			if (grid[stats[1]][0] == keyToDirection(key2)) {
            	        // True when another step follows; with 3 rows, steps 0 and 1 advance and
            	        // step 2 ends the sequence.
            	        if (grid.length > stats[1] + 1) {
                            grid[stats[1]][1] = 4;
            	        	stats[1]++;
        	        	} else {
                            grid[stats[1]][1] = 4;
        	        		stats[0] = 4;
        	        	}
        	        	stats[2] += 50;

        	        	spawnEffectAt(50, stats[9], stats[10], 2, 10);
        			} else {
            	        stats[8] = 5;
        				stats[0] = 5;
        			}
        	}
        	break;
        // The centre key only acts in phase 1: it moves to phase 2 and builds the sequence from
        // stats[12] and stats[13].
        case 5:
        case 53:
        	if (stats[0] == 1) {
        		stats[0] = 2;
        		initGrid(stats[12], stats[13]);
        	}
        	break;
        // Key 10 sets the canvas menu cursor to 1 and gameState to -4; all three modes handle it
        // this way.
        case 10:
            game.menuCursor = 1;
            GameCanvas.gameState = -4;
            break;

        default:
            break;
        }
    }



    private void onKeyHeld(int key) {
        /* empty */
    }


    /**
     * Each hole value in stats[4..12] is kind*100 plus a timer. stats[0] is the rise length,
     * stats[1] how long a hole stays up, stats[15]/stats[16] the interval and maximum count for
     * ordinary spawns, and stats[17]/stats[18] the same for kind 3 holes.
     */
    private void resetGame() {

        enableBonus();
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].state != 0) {
                effects[i].state = 0;
            }
        }
        
        stats[0] = 2;
        stats[1] = 30;
        stats[2] = 0;
        stats[3] = 1000;
        stats[4] = 0;
        stats[5] = 0;
        stats[6] = 0;
        stats[7] = 0;
        stats[8] = 0;
        stats[9] = 0;
        stats[10] = 0;
        stats[11] = 0;
        stats[12] = 0;
        stats[13] = 0;
        stats[14] = 0;
        stats[15] = 20;
        stats[16] = 2;
        stats[17] = 120;
        stats[18] = 0;
        
        // Nine holes in three rows of three, ordered left to right and top to bottom so that digit
        // keys 1 to 9 map to rows 0 to 8. Column 0 selects images[4], [3] or [2] by row.
        grid = new short[][] {
        		{4, 35, 30},
        		{4, 68, 30},
        		{4, 102, 30},
        		{3, 27, 58},
        		{3, 67, 58},
        		{3, 107, 58},
        		{2, 18, 90},
        		{2, 67, 90},
        		{2, 114, 90},
        		};
        
        if (demoMode == 0) {
        	level2 = 5;
        } else {
        	level2 = 3;
        	demoMode = 900;
        	
            stats[1] = 20;
            stats[15] = 20;
            stats[16] = 3;
            stats[17] = 80;
            stats[18] = 2;
        }
    }


    /**
     * Tries up to six random holes and fills the first one whose value is exactly 0, meaning idle
     * with its cooldown finished; if all six tries hit busy holes, nothing spawns. Kind 1 becomes
     * 100, 2 becomes 300, 3 becomes 600 and anything else 700.
     */
    private void spawnEnemy(int kind) {
        int retry = 0;
        while (retry < 6) {
            int ray = DrawUtil.randomInt(9);
            if (stats[ray + 4] == 0) {
            	if (kind == 1) {
            		stats[ray + 4] = 100;
            	} else if (kind == 2) {
            		stats[ray + 4] = 300;
            	} else if (kind == 3) {
            		stats[ray + 4] = 600;
            	} else {
            		stats[ray + 4] = 700;
            	}
                break;
            }
            retry++;
        }
    }


    private void updateGame() {
        // stats[15] and stats[17] are used as divisors, so they must stay nonzero. Every tier set
        // in this class keeps them at 10 or more.
        if (GameCanvas.tickCounter % (stats[15]) == 0) {
            int loops = DrawUtil.randomInt(stats[16]) + 1;
            for (int i = 0; i < loops; i++) {
            	spawnEnemy(1);
            }

            // small chance to spawn one of the special kinds
            if (DrawUtil.randomInt(100) < 5) {
            	int ray = 3 + DrawUtil.randomInt(2);
            	spawnEnemy(ray);
            }
        }
        if (GameCanvas.tickCounter % (stats[17]) == 0) {
            int rand = DrawUtil.randomInt(stats[18]) + 1;
            for (int i = 0; i < rand; i++) {
            	spawnEnemy(2);
            }
        }
        updateAll();

        // Advances each hole. For example, with stats[0] = 2 and stats[1] = 30: 100, 101, 102
        // reaches stats[0] and becomes 200; 200 counts to 230 and drops to 150; 150 counts to 152
        // (50 + stats[0]) and becomes 10, costing 50 gauge; 10 then counts down to 0 and is free
        // again.
        for (int i = 4; i < 13; i++) {
            switch (stats[i]/100) {
            case 0:
            	if (stats[i] % 100 > 0) {
            		stats[i]--;
            	}
                break;
            case 1:
            	stats[i]++;
            	// Within the hundred, timers above 40 are the retreating half that starts at 50,
            	// and lower timers are the rising half.
            	if (stats[i] % 100 > 40) {
                	if (stats[i] % 100 >= (50 + stats[0])) {
                		stats[i] = 10;
                		stats[3] -= 50;
                	}
                	break;
            	}
            	if (stats[i] % 100 >= stats[0]) {
            		stats[i] = 200;
            	}
                break;
            case 2:
            	stats[i]++;
            	if (stats[i] % 100 >= stats[1]) {
            		stats[i] = 150;
            	}
                break;
            // Kind 3 follows the same rise, hold and retreat as kind 1 via 400 and 350, but
            // escaping costs nothing.
            case 3:
            	stats[i]++;
            	if (stats[i] % 100 > 40) {
                	if (stats[i] % 100 >= (50 + stats[0])) {
                		stats[i] = 10;
                	}
                	break;
            	}
            	if (stats[i] % 100 >= stats[0]) {
            		stats[i] = 400;
            	}
                break;
            case 4:
            	stats[i]++;
            	if (stats[i] % 100 >= stats[1]) {
            		stats[i] = 350;
            	} 
                break;
            // Kind 5 is the hit frame set by fireAt as 503: after 502, 501, 500 and 499 it becomes
            // a cooldown of 10.
            case 5:
            	stats[i]--;
            	if (stats[i] < 500) {
            		stats[i] = 10;
            	} 
                break;
            // Kinds 6 and 7 stay up for stats[1] updates and then go straight to cooldown.
            case 6:
            case 7:
             	stats[i]++;
            	if (stats[i] % 100 >= stats[1]) {
            		stats[i] = 10;
            	} 
                break;
            default:
                break;
            }
        }
        

        // Below zero ends the run. fireAt forces -1 here when a kind 3 or 4 hole is hit.
        if (stats[3] < 0) {
        	lastScore = stats[2];
            if (demoMode == 0) {
            	game.addScore(13, stats[2]);
            }
            
            state = 42;
            stats[3] = 0;
        } else {
        	// At 4 per update, a full 1000 gauge lasts 250 updates without hits.
        	stats[3] -= 4;
        }
        
    }


    /**
     * Each hole draws a 38-pixel cell of its row image, chosen by the hole's kind. So kind 2
     * shifts the strip 76 pixels left inside the clip.
     */
    private void drawPlaying(Graphics g) {
		if (GameCanvas.tickCounter % 4 / 2 == 0) {
			g.drawImage(images[0], 0, 0xd0, 36);
		} else {
			g.drawImage(images[1], 0, 0xd0, 36);
		}
    	for (int i = 0; i < grid.length; i++) {
    		g.setClip(grid[i][1], grid[i][2], 38, 38);
    		g.drawImage(images[grid[i][0]],grid[i][1] - (stats[4 + i]/100) * 38, grid[i][2], 0);
    	}
    	try {
        	// After a bad hit, stats[13] names the hole and stats[14] counts down the frames
        	// images[5] is drawn over it; -1 turns the marker off.
        	if (stats[13] > -1) {
        		stats[14]--;
        		if (stats[14] < 0) {
        			stats[13] = -1;
        		}
        		
        		g.setClip(grid[stats[13]][1] + 11, grid[stats[13]][2] + 12, 16, 16);
        		g.drawImage(images[5], grid[stats[13]][1] + 11, grid[stats[13]][2] + 12, 0);
        	}
    	} catch (Exception e) {}
    	
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].state != 0) {
                effects[i].render(g, 0, 0);
            }
        }
        
        g.setClip(0, 0, 176, 208);
        if (GameCanvas.tickCounter % 2 == 0) {
            drawGauge(g, 0, 0, 176, stats[3] / 10, stats[2], true);
        } else {
        	drawGauge(g, 0, 0, 176, stats[3] / 10, stats[2], false);
        }
        if (GameCanvas.gameState == -5 && state == 60) {
            DrawUtil.drawIcon(g, game.icon1Image, 3);
        }
        
    	
    }

    
    /**
     * Reacts to a hit on hole pos by its kind. Kinds 1 and 2 score, kinds 3 and 4 end the run, 6
     * refills the gauge, 7 clears the board, and 0 or 5 does nothing.
     */
    private void fireAt(int pos) {
    	int test = stats[4 + pos] / 100;
    	if (test > 0 && test < 5) {
    		if (test < 3) {
        	spawnEffectFrame((short)3, 2, grid[pos][1] + 16, grid[pos][2] + 18);
            stats[2] += 25;
        	spawnEffectAt(25, grid[pos][1] + 18, grid[pos][2] + 18, 2, 10);
        	stats[4 + pos] = 503;
        	
        	// The else-if chain drops at most one tier per hit, and each tier sets shorter hold
        	// times and faster, larger spawns. SCORE_TABLE[13] holds the thresholds, with entry 3
        	// checked first at tier 5.
        	if (level2 == 2 && stats[2] + demoMode > GameConstants.SCORE_TABLE[13][0]) {
        		level2 = 1;
        		// difficulty
                stats[1] = 8;
                stats[15] = 10;
                stats[16] = 5;
                stats[17] = 20;
                stats[18] = 4;
            	spawnEffectAt(0, 78, 104, 1, 15);
        	} else if (level2 == 3 && stats[2] + demoMode > GameConstants.SCORE_TABLE[13][1]) {
        		level2 = 2;
                stats[1] = 15;
                stats[15] = 15;
                stats[16] = 4;
                stats[17] = 50;
                stats[18] = 3;
            	spawnEffectAt(0, 78, 104, 1, 15);
        	} else if (level2 == 4 && stats[2] + demoMode > GameConstants.SCORE_TABLE[13][2]) {
        		level2 = 3;
                stats[1] = 20;
                stats[15] = 20;
                stats[16] = 3;
                stats[17] = 80;
                stats[18] = 2;
            	spawnEffectAt(0, 78, 104, 1, 15);
        	} else if (level2 == 5 && stats[2] + demoMode > GameConstants.SCORE_TABLE[13][3]) {
        		level2 = 4;
                stats[1] = 25;
                stats[15] = 25;
                stats[16] = 2;
                stats[17] = 100;
                stats[18] = 2;
            	spawnEffectAt(0, 78, 104, 1, 15);
        	}
        	
        	// The gauge refund shrinks with the tier, from 100 at tier 5 to 25 at tier 1. For
        	// example, at tier 3 a hit at 980 reaches 1040 and is capped to 1000.
        	switch(level2){
        	case 1:
        		stats[3] += 25;
        		break;
        	case 2:
        		stats[3] += 40;
        		break;
        	case 3:
        		stats[3] += 60;
        		break;
        	case 4:
        		stats[3] += 80;
        		break;
        	case 5:
        		stats[3] += 100;
        		break;
        	default:
        		break;
        	}
    		if (stats[3] > 1000) {
    			stats[3] = 1000;
    		}
    		} else {
            	stats[13] = pos;
            	stats[14] = 5;
            	stats[3] = -1;
    		}
    	} else if (test == 6) {
    		spawnEffectFrame((short)3, 2, grid[pos][1] + 16, grid[pos][2] + 18);
            spawnEffectFrame((short)0x003C, 2, grid[pos][1] + 16, grid[pos][2] + 18);
        	stats[3] = 1000;
        	stats[pos + 4] = 10;
        	} else if (test == 7) {
        	// Kind 7 clears every hole of kind 1, 2, 3, 4, 6 or 7, including itself and the holes
        	// that would end the run, for 25 points and 30 gauge each. Idle and hit holes are left
        	// alone.
        	for (int ray = 4; ray < 13; ray++) {
            	switch(stats[ray]/100) {
            	case 1:
            	case 2:
            	case 3:
            	case 4:
            	case 6:
            	case 7:
            		spawnEffectFrame((short)3, 2, grid[ray-4][1] + 16, grid[ray-4][2] + 18);
                	stats[2] += 25;
                	spawnEffectAt(25, grid[ray-4][1] + 18, grid[ray-4][2] + 18, 2, 10);
                	stats[ray] = 10;
            		stats[3] += 30;
            		if (stats[3] > 1000) {
            			stats[3] = 1000;
            		}
            	break;	
            	}
        	}
    	}
    }


    private void handleKeyPress3(int keyCode) {
        // Character codes 49 to 57 are digits 1 to 9, giving hole indexes 0 to 8.
        if (keyCode > 48 && keyCode < 58) {
        	fireAt(keyCode - 49);
        } else {
        	switch (keyCode) {
        case 10:
        	game.menuCursor = 1;
            GameCanvas.gameState = -4;
            break;

        	default:
        		break;
        	}
        }
    }


    private void onKeyIdle(int key) {
        /* empty */
    }


    /**
     * stats[0] is the phase (1 picking, 2 cleared), stats[1] the cards turned, stats[4]/stats[5]
     * the cursor column and row, stats[6] the symbol count, stats[7] the group size,
     * stats[8]/stats[9] the columns and rows, and stats[10] the drain rate in tenths per update.
     */
    private void startLevel2() {
        enableBonus();
        for (int i = 0; i < effectCount; i++) {
            if (effects[i].state != 0) {
                effects[i].state = 0;
            }
        }
        
    	stats[0] = 1;
        stats[1] = 0;
        stats[2] = 0;
        stats[3] = 1000;
        
        stats[4] = 0;
        stats[5] = 0;
        
        stats[6] = 2;
        stats[7] = 2;
        stats[8] = 4;
        stats[9] = 4;
        stats[10] = 30; 
        stats[11] = 0;
        stats[12] = 0;
        stats[13] = 0;
        
        if (demoMode == 0) {
        	level2 = 1;
        } else {
        	level2 = 3;
            stats[6] = 3;
            stats[7] = 2;
            stats[10] = 25;
        }
        
         fillGrid(stats[8], stats[9], stats[6]);
    }


    /**
     * Each cell becomes phase*10 + symbol, with phase 0 meaning face down. Symbols cycle from 1 to
     * difficulty per group. For example, 4 by 4 with groups of 2 gives 8 groups, so with
     * difficulty 2 each symbol fills 8 cells.
     */
    private void fillGrid(int colCount, int rowCount, int difficulty) {
    	short[][] tempGrid = new short[rowCount][colCount];
    	
    	// Shrinks the group size until it divides the cell count; 1 always divides, so the loop
    	// ends before reaching 0.
    	while (colCount * rowCount % stats[7] != 0) {
    		stats[7]--; 
    	}
    	
    	short temp = 0;
    	for (int i = 0; i < ((colCount * rowCount) / stats[7]); i++) {
    		temp++;
    		if (temp > difficulty) {
    			temp = 1;
    		}
    		for (int j = 0; j < stats[7]; j++) {
    			int tempCol = DrawUtil.randomInt(colCount);
    			int tempRow = DrawUtil.randomInt(rowCount);
    			// On a taken cell, scans forward in row-major order, wrapping from the last cell
    			// to the first. Since the groups exactly fill the board, a free cell is found
    			// while any remain.
    			if (tempGrid[tempRow][tempCol] != 0) {
    				// walk forward to the next free cell
	    			for (int k = 0; k < ((colCount * rowCount)); k++) {
	        			tempCol++;
	        			if (tempCol >= colCount) {
	        				tempCol = 0;
	        				tempRow++;
	        				if (tempRow >= rowCount)
	        					tempRow = 0;
	        			}
	        			if (tempGrid[tempRow][tempCol] == 0) {
	        				tempGrid[tempRow][tempCol]=temp;
	        				break;
	        			}
	        		}
    			} else {
    				tempGrid[tempRow][tempCol]=temp;
    			}
        	}
    	}
    	grid = tempGrid;
    }

 
    /**
     * Advances every card one phase step and then settles matches. The path runs 1 and 2 (turning)
     * to 3 (face up) to 4 (matched); a mismatch goes from 3 to 5 and climbs through 13 to 14,
     * where it drops back to face down and frees a turn.
     */
    private void updateBoard() {
    	updateAll();
    	
    	int emptyCells = 0;
    	int lockedCells = 0;
    	int similarCells = 0;
    	int lastSimilarCell = 0;
    	
    	for (int i = 0; i < stats[9]; i++) {
    		for (int j = 0; j < stats[8]; j++) {
    			switch (grid[i][j]/10) {
    				case 0:
    					emptyCells++;
    				break;
    				case 1:
    				case 2:
    					grid[i][j] += 10;
    				break;
    				case 3:
        					// lastSimilarCell starts at 0, which no symbol uses, so 0 means unset;
        					// -1 records that face-up cards differ.
        					if (lastSimilarCell == 0) {
        						lastSimilarCell = grid[i][j] % 10;
        					} else {
        						if (lastSimilarCell != grid[i][j] % 10) {
        							lastSimilarCell = -1;
        						}
        					}
        					similarCells++;
    				break;
    				case 4:
    					lockedCells++;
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
    					grid[i][j] += 10;
    				break;
    				case 14:
    					grid[i][j] -= 140;
    					stats[1]--;
    				break;
    			}
    		}
    	}
    	
		int cellWidth = 40;
		int cellHeight = 45;
    	int gridX = (176 - stats[8] * cellWidth) / 2;
        int gridY = (185 - stats[9] * cellHeight) / 2 + 25;

        
    	// A match needs exactly a group's worth of face-up cards, all with one symbol. Each locks
    	// for 15 points and 75 gauge, and stats[1] drops once per card. Fewer same-symbol cards
    	// simply wait.
    	if (lastSimilarCell > 0 && similarCells == stats[7]) {
    		for (int i = 0; i < stats[9]; i++) {
        		for (int j = 0; j < stats[8]; j++) {
        			if (grid[i][j]/10 == 3) {
        				grid[i][j] += 10;
                    	stats[2] += 15;
                    	stats[3] += 75;
                    	if (stats[3] > 1000) {
                			stats[3] = 1000;
            			}
                    	spawnEffectFrame((short)3, 2, gridX + cellWidth*j + 17, gridY + cellHeight*i + 20);
                    	spawnEffectAt(15, gridX + cellWidth*j + 17, gridY + cellHeight*i + 20, 2, 10);
                		stats[1]--;
        			}
        		}
        	}   		
    	} else if (lastSimilarCell == -1) {
    		for (int i = 0; i < stats[9]; i++) {
        		for (int j = 0; j < stats[8]; j++) {
        			if (grid[i][j]/10 == 3) {
        				grid[i][j] += 20;
        			}
        		}
    		}
    	}
    	
    	// Once every card is locked, all become 60 + symbol so they climb back to face down; the
    	// board can only refill after every cell is empty again.
    	if (lockedCells >= stats[9] * stats[8]) {
        	spawnEffectAt(0, 88, 104, 1, 15);
        	stats[3] += 200;
			if (stats[3] > 1000) {
				stats[3] = 1000;
			}
    		stats[0] = 2;
    		for (int i = 0; i < stats[9]; i++) {
        		for (int j = 0; j < stats[8]; j++) {
       				grid[i][j] = (short) (60 + grid[i][j] % 10);
        		}
    		}
    	}
    	
    	if (emptyCells >= stats[9] * stats[8] && stats[0] == 2) {
    		level2++;
        	// level2 is incremented first, so the first clear uses case 2. Tiers 7 and up use five
        	// symbols and add 5 to the drain each clear. Every case keeps the group size at 2 and
        	// the board size unchanged.
        	switch(level2){
        	default:
        	stats[6] = 5;
        	stats[7] = 2;
        	stats[10] += 5;
        	break;
        	case 2:
            stats[10] = 20;
            break;
        	case 3:
        	case 4:
            stats[6] = 3;
            stats[7] = 2;
            stats[10] = 25;
            break;
        	case 5:
        	case 6:
            stats[6] = 4;
            stats[7] = 2;
            stats[10] = 30;
            break;
        	}
    		fillGrid(stats[8], stats[9], stats[6]);
    		stats[0] = 1;

            stats[1] = 0;
    	}


        if (stats[3] < 0) {
        	lastScore = stats[2];
            if (demoMode == 0) {
            	game.addScore(14, stats[2]);
            }
            
            state = 42;
            stats[3] = 0;
        } else {
        	// Whole tenths drain every update, and the leftover digit d adds one more every 11 - d
        	// ticks. For example, stats[10] = 25 drains 2 per update plus 1 on every sixth tick.
        	stats[3] -= stats[10] / 10;
        	if (stats[10] % 10 != 0) {
                if (GameCanvas.tickCounter % (11 - stats[10] % 10) == 0) {
                	stats[3]--;
                }
        	}
        }
        
    }

    
    /**
     * Cards draw 36 by 40 cells of images[1]: frame 0 for face down, frame 1 for turning phases
     * (1, 2, 13 and 14) and frame 2 for face-up phases. Face-up cards also draw the symbol as a 24
     * by 24 cell of images[2] at offset (symbol - 1) * 24.
     */
    private void drawGrid(Graphics g) {
        g.drawImage(images[0], 0, 0xd0, 36);
        
		int cellWidth = 40;
		int cellHeight = 45;
    	int gridX = (176 - stats[8] * cellWidth) / 2;
        // Centres the board; 4 by 4 gives gridX (176 - 160) / 2 = 8 and gridY (185 - 180) / 2 + 25
        // = 27. This must match the same formula in updateBoard, which places effects with it.
        int gridY = (185 - stats[9] * cellHeight) / 2 + 25;
    	
    	for (int i = 0; i < stats[9]; i++) {
    		for (int j = 0; j < stats[8]; j++) {
    			switch (grid[i][j]/10) {
    			case 0:
					g.setClip(gridX + cellWidth*j, gridY + cellHeight*i, 36, 40);
					g.drawImage(images[1], gridX + cellWidth*j,gridY + cellHeight*i, 0);
    			break;
    			case 1:
    			case 2:
    			case 13:
    			case 14:
					g.setClip(gridX + cellWidth*j, gridY + cellHeight*i, 36, 40);
					g.drawImage(images[1], gridX + cellWidth*j - (1)*36, gridY + cellHeight*i, 0);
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
					g.setClip(gridX + cellWidth*j, gridY + cellHeight*i, 36, 40);
					g.drawImage(images[1], gridX + cellWidth*j - (2)*36, gridY + cellHeight*i, 0);
					g.setClip(gridX + cellWidth*j + 6, gridY + cellHeight*i + 8, 24, 24);
					g.drawImage(images[2], gridX + cellWidth*j + 6 - ((grid[i][j] % 10) - 1)*24, gridY + cellHeight*i + 8, 0);
    			}
    		}
    	}
    	
    	// The cursor box starts 4 pixels above and left of the selected cell and spans 44 by 49.
    	drawFrameCorners(g, images[3], stats[4]*cellWidth + gridX - 4, stats[5]*cellHeight + gridY - 4, 44, 49, 0, 0, 0);

        for (int i = 0; i < effectCount; i++) {
            if (effects[i].state != 0) {
                effects[i].render(g, 0, 0);
            }
        }
        
        g.setClip(0, 0, 176, 208);
        
        if (GameCanvas.tickCounter % 2 == 0) {
            drawGauge(g, 0, 0, 176, stats[3] / 10, stats[2], true);
        } else {
        	drawGauge(g, 0, 0, 176, stats[3] / 10, stats[2], false);
        }
        if (GameCanvas.gameState == -5 && state == 61) {
            DrawUtil.drawIcon(g, game.icon1Image, 3);
        }
    }

    
    /**
     * Arrows move the cursor and wrap at the edges, so up from row 0 goes to the last row. Select
     * turns a face-down card only while fewer than a group's worth are turned and the board is not
     * in the cleared phase.
     */
    private void moveCursor(int key) {
        switch (key) {
        case 2:
        case 50:
        	stats[5]--;
        	if (stats[5] <= -1) {
        		stats[5] = stats[9] - 1;
        	}
           
            break;

        case 4:
        case 52:
        	stats[4]--;
        	if (stats[4] <= -1) {
        		stats[4] = stats[8] - 1;
        	}
          
            break;

        case 5:
        case 53:
        	if (stats[1] < stats[7] && stats[0] != 2) {
        		if (grid[stats[5]][stats[4]] / 10 == 0) {
	        		grid[stats[5]][stats[4]] += 10;
	        		stats[1]++;
	        	}
        	}

            break;

        case 6:
        case 54:
        	stats[4]++;
        	if (stats[4] >= stats[8]) {
        		stats[4] = 0;
        	}
           
            break;

        case 8:
        case 56:
        	stats[5]++;
        	if (stats[5] >= stats[9]) {
        		stats[5] = 0;
        	}
           
            break;

        case 10:
            game.menuCursor = 1;
            GameCanvas.gameState = -4;
            break;

        default:
            break;
        
        }
    }


    
    private void onKeyCancel(int key) {
        /* empty */
    }

  /*
  * Runs a set of numbered game phases (42 to 64) from one object. updateFrame2 runs a phase's entry
  * routine once when state changes and copies state into lastIndex. updateCurrentPhase,
  * drawCurrentPhase, handleCurrentKey and handleCurrentEvent then send each tick, paint, key press
  * and key release to that phase's routines. Phase 62 is a number-bubble round in which resetStage,
  * updateTick, handleKey4 and drawScene share the stats array and the sprites. When the round's
  * gauge empties it switches to phase 42, whose enterGameOver, updateAnimation and
  * drawMenuBackground slide in a results panel, count the score up and show a rank badge.
  */

	public int selectedIndex = -1;


	public int stepCount = 0;

	short[] shortTable;

	public int[][] areaRects;

	public static final byte TABLE_SIZE = 27;

	short[][] shortTables;

	boolean enabled = true;


	// Draws the four 12x12 corners of a frame image around the given rectangle;
	// the two colours and the last size argument are not used.
	void drawFrameCorners(Graphics graphics, Image image, int x, int y, int width, int height, int color1,
			int color2, int cornerSize) {
		// The image holds four 12x12 quadrants; each corner's clip shows the matching quadrant,
		// e.g. the top-right clip starts at x + width - 12 and the image at x + width - 24,
		// exposing image columns 12..23. The clip is left set afterwards.
		graphics.setClip(x, y, 12, 12);
		graphics.drawImage(image, x, y, 0);
		graphics.setClip(x + width - 12, y, 12, 12);
		graphics.drawImage(image, x + width - 24, y, 0);
		graphics.setClip(x + width - 12, y + height - 12, 12, 12);
		graphics.drawImage(image, x + width - 24, y + height - 24, 0);
		graphics.setClip(x, y + height - 12, 12, 12);
		graphics.drawImage(image, x, y + height - 24, 0);
	}


	private void resetStage() {
		// Every element of sprites must be non-null here; each is switched off before the player
		// figure is spawned again.
		for (int i = 0; i < this.sprites.length; ++i) {
			this.sprites[i].state = 0;
		}

		this.enableBonus();
		if (demoMode == 0) {
			this.level2 = 5;
		} else {
			this.level2 = 5;
			demoMode = 1;
		}

		// Centres a square of side 35 + level2 * 10 on (88, 116); with level2 = 5, side 85 and 85
		// / 2 = 42 give (46, 74).
		this.barRects = new int[][]{{88 - (35 + this.level2 * 10) / 2, 116 - (35 + this.level2 * 10) / 2,
				35 + this.level2 * 10, 35 + this.level2 * 10}};
		// A full gauge of 1000 drains 3 per tick in updateTick, so with no hits or penalties the
		// round lasts 334 ticks.
		this.stats[0] = 1000;
		this.stats[1] = 0;
		// Starting at 5 rather than 4 puts the first spawn wave one tick after the start, when the
		// countdown reaches 4.
		this.stats[2] = 5;
		this.stats[3] = 0;
		this.stats[4] = 0;
		this.stats[5] = 0;
		// Slot 0 at (88, 208) becomes the player figure: updateTick and drawScene loop from index
		// 1, and sprites[0].chainFlag drives its patrol.
		this.spawnBubble(0, 0, 2, 2, 88, 208, 0, 8, 0, 0, 0);
		this.sprites[0].setAnim(2);
	}


	private void updateTick() {
		// Number for normal bubbles this tick, from 1 to 6 when randomInt(n) yields 0..n-1;
		// bubbles 7 and 8 are rarer specials.
		int bubbleNumber = Misc.randomInt(6) + 1;
		if (this.stats[6] > 0) {
			--this.stats[6];
			if (this.stats[6] > 30 && this.stats[6] % 2 == 0) {
				// While the burst timer is above 30, every even tick spawns number-1 bubbles; from
				// 30 down it only counts out.
				short bubbleType = (short) (14 + Misc.randomInt(4) * 2);

				for (int i = 0; i < 5; ++i) {
					// x is -30 or 206, just off the left or right of the 176-wide screen, and y
					// falls between -30 and 237.
					int index = this.spawnBubble(-1, bubbleType, 2, 2, Misc.randomInt(2) * 236 - 30,
							Misc.randomInt(268) - 30, 3, 2, 0, 30, 1);
					// Up to five tries: a bubble for which findNeighbor finds another is switched
					// off and the loop tries again, the first one without a neighbour is kept, and
					// a failed spawn (index -1) stops the loop.
					if (index <= -1 || this.findNeighbor(index, this.sprites, null) <= -1) {
						break;
					}

					this.sprites[index].state = 0;
				}
			}
		} else {
			if (AppletMain.tickCounter % 43 == 0) {
				// Every 43 ticks the countdown restarts at 4 + (5 - level2) * 4, which is 4 at
				// level2 = 5, so a wave spawns at 4 and the next three ticks only count down.
				this.stats[2] = 4 + (5 - this.level2) * 4;
			}

			if (this.stats[2] > 0) {
				if (this.stats[2] % 4 == 0) {
					short bubbleType = (short) (14 + Misc.randomInt(4) * 2);

					for (int i = 0; i < 5; ++i) {
						int index;
						// About a 3% chance per try of a special bubble numbered 7 or 8, which
						// drawScene overlays with images[7].
						if (Misc.randomInt(100) < 3) {
							index = this.spawnBubble(-1, bubbleType, 2, 2, Misc.randomInt(2) * 236 - 30,
									Misc.randomInt(268) - 30, 3, 2, 0, 30, 7 + Misc.randomInt(2));
						} else {
							index = this.spawnBubble(-1, bubbleType, 2, 2, Misc.randomInt(2) * 236 - 30,
									Misc.randomInt(268) - 30, 3, 2, 0, 30, bubbleNumber);
						}

						if (index <= -1 || this.findNeighbor(index, this.sprites, null) <= -1) {
							break;
						}

						this.sprites[index].state = 0;
					}
				}

				--this.stats[2];
			}
		}

		this.updateAll();
		if (this.moveSprites(true) > 0) {
			// Each tick in which moveSprites reports a positive count costs 100 + (5 - level2) *
			// 25 gauge points, 100 at level2 = 5, and clears the combo.
			this.stats[0] -= 100 + (5 - this.level2) * 25;
			this.stats[4] = 0;
		}

		for (int i = 1; i < this.spriteCount; ++i) {
			// Bubbles within 80 px of x = 88 raise chainFlag by one per tick, up to 4 + (12 -
			// level2), which is 11 at level2 = 5.
			if (this.sprites[i].state != 0 && Math.abs(this.sprites[i].offsetX - 88) < 80
					&& this.sprites[i].chainFlag < 4 + (12 - this.level2)) {
				++this.sprites[i].chainFlag;
			}
		}

		// A miss or a penalty can push the gauge below zero; any value of 0 or less ends the round
		// here, and the score goes to table 15 except in demo mode.
		if (this.stats[0] <= 0) {
			this.lastScore = this.stats[1];
			if (demoMode == 0) {
				this.game.addScore(15, this.stats[1]);
			}

			// Only requests the results phase; enterGameOver runs on the next updateFrame2 call.
			this.state = 42;
		} else {
			this.stats[0] -= 3;
		}

		// The figure patrols: at chainFlag 1 it walks right 4 px per tick until x passes 160, then
		// waits 20 ticks as chainFlag rises from -21 to -1, walks left until x drops below 26, and
		// waits again as 21 falls to 1. It moves only while its animation is idle (2) or walking
		// (6 or 7), so the hit and miss animations from handleKey4 pause it.
		if (this.sprites[0].chainFlag == 1) {
			if (this.sprites[0].animId == 2 || this.sprites[0].animId == 6) {
				this.sprites[0].offsetX += 4;
				if (this.sprites[0].animId != 6) {
					this.sprites[0].setAnim(6);
				}

				if (this.sprites[0].offsetX > 160) {
					this.sprites[0].chainFlag = -21;
					this.sprites[0].setAnim(2);
				}
			}
		} else if (this.sprites[0].chainFlag == -1) {
			if (this.sprites[0].animId == 2 || this.sprites[0].animId == 7) {
				this.sprites[0].offsetX -= 4;
				if (this.sprites[0].animId != 7) {
					this.sprites[0].setAnim(7);
				}

				if (this.sprites[0].offsetX < 26) {
					this.sprites[0].chainFlag = 21;
					this.sprites[0].setAnim(2);
				}
			}
		} else if (this.sprites[0].chainFlag > 1) {
			--this.sprites[0].chainFlag;
		} else if (this.sprites[0].chainFlag < -1) {
			++this.sprites[0].chainFlag;
		}

	}


	private void drawScene(Graphics graphics) {
		// tickCounter % 4 / 2 swaps the two background frames every two ticks; anchor 36 is
		// BOTTOM|LEFT, so the image ends at y = 208.
		if (AppletMain.tickCounter % 4 / 2 == 0) {
			graphics.drawImage(this.images[0], 0, 208, 36);
		} else {
			graphics.drawImage(this.images[1], 0, 208, 36);
		}

		// Records the full 176x208 area in DrawUtil.typeKeys, which intersectClip reads when the
		// results badge is drawn.
		DrawUtil.setTypeKeys(0, 0, 176, 208);
		if (this.stats[4] > 1) {
			// Centres the label (59 px) plus 12 px per combo digit, e.g. a combo of 12 gives (176
			// - 83) / 2 = 46.
			int x = (176 - (59 + ("" + this.stats[4]).length() * 12)) / 2;
			if (this.stats[5] > 0) {
				DrawUtil.clipToViewport(graphics, x, 30, 59, 18);
				// The clip shows 18 rows of images[4]: drawn at y = 12 it shows the lower frame,
				// at y = 30 the upper one. For four frames after a hit the lower frame and digits
				// shifted by 2 px are held; otherwise the frames alternate each tick.
				graphics.drawImage(this.images[4], x, 12, 0);
				this.drawDigits(graphics, this.images[3],
						x + 59 + ("" + this.stats[4]).length() * 12 + 2, 32, this.stats[4], 12, 15, true);
				// stats[5] and stats[3] count down per painted frame, not per update tick.
				--this.stats[5];
			} else {
				DrawUtil.clipToViewport(graphics, x, 30, 59, 18);
				if (AppletMain.tickCounter % 2 == 0) {
					graphics.drawImage(this.images[4], x, 30, 0);
				} else {
					graphics.drawImage(this.images[4], x, 12, 0);
				}

				this.drawDigits(graphics, this.images[3],
						x + 59 + ("" + this.stats[4]).length() * 12, 30, this.stats[4], 12, 15, true);
			}
		}

		// The two colour values and the last size argument do not affect drawFrameCorners.
		this.drawFrameCorners(graphics, this.images[5], this.barRects[0][0], this.barRects[0][1],
				this.barRects[0][2], this.barRects[0][3], 16710144, 16646398, 12);

		for (int i = 1; i < this.spriteCount; ++i) {
			if (this.sprites[i].state != 0) {
				this.sprites[i].paint(graphics, 0, 0);
				if (this.sprites[i].pendingFrame == 7) {
					DrawUtil.clipToViewport(graphics, this.sprites[i].offsetX - 10, this.sprites[i].offsetY + 4, 24,
							20);
					graphics.drawImage(this.images[7], this.sprites[i].offsetX - 10,
							this.sprites[i].offsetY + 4, 0);
				} else if (this.sprites[i].pendingFrame == 8) {
					DrawUtil.clipToViewport(graphics, this.sprites[i].offsetX - 10, this.sprites[i].offsetY + 4, 24,
							20);
					// Bubble 8 shows the part of images[7] that starts 96 px in, while bubble 7
					// shows its start; both use a 24x20 window just below the bubble.
					graphics.drawImage(this.images[7], this.sprites[i].offsetX - 10 - 96,
							this.sprites[i].offsetY + 4, 0);
				}

				// Every live bubble shows its number (pendingFrame) with 8x11 digits above its
				// position.
				this.drawDigits(graphics, this.digitImageA, this.sprites[i].offsetX + 4,
						this.sprites[i].offsetY - 7, this.sprites[i].pendingFrame, 8, 11, true);
			}
		}

		for (int i = 0; i < this.effectCount; ++i) {
			if (this.effects[i].state != 0) {
				this.effects[i].render(graphics, 0, 0);
			}
		}

		if (AppletMain.tickCounter % 2 == 0) {
			// The gauge gets stats[0] / 10, from 0 to 100, and a flag that alternates every tick.
			this.drawGauge(graphics, 0, 0, 176, this.stats[0] / 10, this.stats[1], true);
		} else {
			this.drawGauge(graphics, 0, 0, 176, this.stats[0] / 10, this.stats[1], false);
		}

		if (this.stats[3] > 0) {
			--this.stats[3];
			// The clip is widened to the whole screen first, because the drawing above leaves it
			// narrowed.
			graphics.setClip(0, 0, 176, 208);
			graphics.drawImage(this.images[2], 80, 112, 0);
		}

		// The icon is drawn only while AppletMain.gameState is -5 during this phase.
		if (AppletMain.gameState == -5 && this.state == 62) {
			Misc.drawIcon(graphics, this.game.icon1Image, 3);
		}

	}


	private void handleKey4(int key) {
		// Codes 2 to 6 and 8 are ignored, and 10 leaves for the menu with menuCursor 1 and
		// gameState -4.
		switch (key) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
				break;
			case 10:
				this.game.menuCursor = 1;
				AppletMain.gameState = -4;
				break;
			default:
				// key - 48 turns a character key code into its digit, e.g. '3' (51) gives 3,
				// matching the numbers drawn on the bubbles.
				if (this.checkHit(key - 48)) {
					// A hit adds 60 + level2 * 20 gauge points, 160 at level2 = 5, capped at 1000.
					this.stats[0] += 60 + this.level2 * 20;
					this.stats[5] = 4;
					if (this.stats[0] > 1000) {
						this.stats[0] = 1000;
					}

					this.sprites[0].setAnim(8);
				} else {
					// A miss clears the combo, flashes images[2] for three frames and costs 50
					// gauge points, which can end the round on the next tick.
					this.stats[4] = 0;
					this.stats[3] = 3;
					this.stats[0] -= 50;
					this.sprites[0].setAnim(9);
				}
		}

	}


	/**
	 * These handlers have empty bodies, so phases 63 and 64 and key releases in phase 62 do
	 * nothing.
	 */
	private void noopInt(int key) {
	}


	private void noop() {
	}


	private void pauseEffects() {
	}


	private void drawOverlay(Graphics graphics) {
	}


	private void onSlot(int key) {
	}


	private void onSlotAlt(int key) {
	}


	private void onIdle() {
	}


	private void onTickEnd() {
	}


	private void drawEmpty(Graphics graphics) {
	}


	private void onKeyCode(int key) {
	}


	private void onAlt(int key) {
	}


	public void updateFrame2() {
		// Entry routines run once per change of state; 43, 44 and other numbers without a case run
		// nothing but still become lastIndex, so no phase routine runs for them.
		if (this.state != this.lastIndex) {
			switch (this.state) {
				case 42:
					this.enterGameOver();
					break;

				case 45:
					this.onEnter();
					break;

				case 46:
					this.releaseStage();
					this.enterStage();
					break;

				case 47:
					this.resetLevel();
					break;

				case 48:
					this.initGame2();
					break;

				case 49:
					this.resetGame2();
					break;

				case 50:
					this.initLevel();
					break;

				case 51:
					this.initLevel2();
					break;

				case 52:
					this.initGame();
					break;

				case 53:
					this.reset();
					break;

				case 54:
					this.startLevel();
					break;

				case 55:
					this.startLevelOne();
					break;

				case 56:
					this.startFallingLevel();
					break;

				case 57:
					// An exception while starting phase 57 is printed and ignored; lastIndex is
					// still set, so that phase's update and draw routines run anyway.
					try {
						this.startGridLevel();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;

				case 58:
					this.startGame();
					break;

				case 59:
					this.resetRound();
					break;

				case 60:
					this.resetGame();
					break;

				case 61:
					this.startLevel2();
					break;

				case 62:
					this.resetStage();
					break;

				case 63:
					this.noop();
					break;

				case 64:
					this.onIdle();
					break;

				default:
					break;
			}

			this.lastIndex = this.state;
		}

	}


	public void updateCurrentPhase() {
		// Keyed on lastIndex rather than state, so a state just set by an update keeps the old
		// phase running until updateFrame2 switches it.
		switch (this.lastIndex) {
			case 42:
				this.updateAnimation();
				break;

			case 45:
				this.exitToMenu();
				break;

			case 46:
				this.loadStageConfig();
				break;

			case 47:
				this.updateFrame3();
				break;

			case 48:
				this.updateFrame();
				break;

			case 49:
				this.updateGame2();
				break;

			case 50:
				this.updateLogic();
				break;

			case 51:
				this.updateGame3();
				break;

			case 52:
				this.updateSprites();
				break;

			case 53:
				this.update();
				break;

			case 54:
				this.tick();
				break;

			case 55:
				this.updateRoad();
				break;

			case 56:
				this.updateFallers();
				break;

			case 57:
				this.update2();
				break;

			case 58:
				this.updateShuffle();
				break;

			case 59:
				this.updatePhase();
				break;

			case 60:
				this.updateGame();
				break;

			case 61:
				this.updateBoard();
				break;

			case 62:
				this.updateTick();
				break;

			case 63:
				this.pauseEffects();
				break;

			case 64:
				this.onTickEnd();
				break;

			default:
				break;
		}

	}


	public void drawCurrentPhase(Graphics graphics) {
		switch (this.lastIndex) {
			case 42:
				this.drawSlideIn(graphics);
				break;

			case 45:
				this.drawQuitScreen(graphics);
				break;

			case 46:
				this.paint(graphics);
				break;

			case 47:
				this.renderScene(graphics);
				break;

			case 48:
				this.paintScene3(graphics);
				break;

			case 49:
				this.paintBattle(graphics);
				break;

			case 50:
				this.renderWorld(graphics);
				break;

			case 51:
				this.renderGame(graphics);
				break;

			case 52:
				this.paintNumbers(graphics);
				break;

			case 53:
				this.paintPlay(graphics);
				break;

			case 54:
				this.paintBoard(graphics);
				break;

			case 55:
				this.paintRoad(graphics);
				break;

			case 56:
				this.paintFallers(graphics);
				break;

			case 57:
				this.paintScene(graphics);
				break;

			case 58:
				this.paintHud(graphics);
				break;

			case 59:
				this.drawPanel(graphics);
				break;

			case 60:
				this.drawPlaying(graphics);
				break;

			case 61:
				this.drawGrid(graphics);
				break;

			case 62:
				this.drawScene(graphics);
				break;

			case 63:
				this.drawOverlay(graphics);
				break;

			case 64:
				this.drawEmpty(graphics);
				break;

			default:
				break;
		}

	}


	public void handleCurrentKey(int key) {
		switch (this.lastIndex) {
			case 42:
				this.handleKey2(key);
				break;

			case 45:
				this.handleQuitKey(key);
				break;

			case 46:
				this.finishStage(key);
				break;

			case 47:
				this.handleKeyPress4(key);
				break;

			case 48:
				this.handleKeyPress2(key);
				break;

			case 49:
				this.handleAction(key);
				break;

			case 50:
				this.handleKeyPress(key);
				break;

			case 51:
				this.startMoving(key);
				break;

			case 52:
				this.handleKeyPressed(key);
				break;

			case 53:
				this.onKeyPressed(key);
				break;

			case 54:
				this.handleTileKey(key);
				break;

			case 55:
				this.handleRoadKey(key);
				break;

			case 56:
				this.handleDigitKey(key);
				break;

			case 57:
				this.handleKey(key);
				break;

			case 58:
				this.handleAction3(key);
				break;

			case 59:
				this.handleKey3(key);
				break;

			case 60:
				this.handleKeyPress3(key);
				break;

			case 61:
				this.moveCursor(key);
				break;

			case 62:
				this.handleKey4(key);
				break;

			case 63:
				this.onSlot(key);
				break;

			case 64:
				this.onKeyCode(key);
				break;

			default:
				break;
		}

	}


	public void handleCurrentEvent(int key) {
		// Phase 46 has no release handler, so releases in that phase are ignored.
		switch (this.lastIndex) {
			case 42:
				this.onGameOverKeyRelease(key);
				break;

			case 45:
				this.onSelect(key);
				break;

			case 47:
				this.handleKeyRelease2(key);
				break;

			case 48:
				this.handleKeyRelease(key);
				break;

			case 49:
				this.onSoftKey(key);
				break;

			case 50:
				this.handleKeyRelease3(key);
				break;

			case 51:
				this.stopMoving(key);
				break;

			case 52:
				this.onKeyEvent(key);
				break;

			case 53:
				this.onKeyReleased(key);
				break;

			case 54:
				this.onKeyUp(key);
				break;

			case 55:
				this.onKeyDown(key);
				break;

			case 56:
				this.resetSelection(key);
				break;

			case 57:
				this.onKeyRelease(key);
				break;

			case 58:
				this.onKeyRepeat(key);
				break;

			case 59:
				this.onKeyHeld(key);
				break;

			case 60:
				this.onKeyIdle(key);
				break;

			case 61:
				this.onKeyCancel(key);
				break;

			case 62:
				this.noopInt(key);
				break;

			case 63:
				this.onSlotAlt(key);
				break;

			case 64:
				this.onAlt(key);
				break;

			default:
				break;
		}

	}


	private void enterGameOver() {
		// The sparkle loop in drawMenuBackground uses getRank(...) + 3 slots, so these five-entry
		// arrays cover ranks up to 2.
		this.buffer2 = new byte[5];
		this.columnScores = new int[5];
		this.buffer = new int[5];
		this.paused = false;
		if (this.game.soundOn) {
			this.game.soundOn = false;
			AppletMain.soundPlayer.stop2();
			AppletMain.soundPlayer.stopAndRewind();
		}

		// The block above always leaves soundOn false, so this restarts sound 2 from the beginning
		// whenever savedCredit is positive.
		if (this.game.savedCredit > 0 && !this.game.soundOn) {
			this.game.soundOn = true;
			AppletMain.soundPlayer.selectSound(2);
			AppletMain.soundPlayer.seekTo(0L);
			AppletMain.soundPlayer.play(200);
		}

		this.fadeLimit = 50;
		// cursorPos starts at -80 and grows in updateAnimation; cursor is the score shown so far
		// and is counted up from lastScore.
		this.cursorPos = -80;
		this.cursor = 0;
		this.multiplier = Misc.randomInt(3) + 1;
		this.animTimer = 0;
		this.tileImage = AppletMain.imageLoader
				.loadImage(Config.stageNames[AppletMain.currentLevel] + "_gameover");
		if (demoMode == 0) {
			this.bigScoreImg = AppletMain.imageLoader.loadImage("defen_bigxing");
			this.imgSmallBadge = AppletMain.imageLoader.loadImage("defen_smallxing");
		} else {
			this.bigScoreImg = AppletMain.imageLoader.loadImage("defen_bigxing2");
			this.imgSmallBadge = AppletMain.imageLoader.loadImage("defen_smallxing2");
		}

		this.headerImage = AppletMain.imageLoader.loadImage("menubg9");
		this.footerImage = AppletMain.imageLoader.loadImage("menubg8");
		this.effectImg = AppletMain.imageLoader.loadImage("texiao10");
		// Splits playerName into all but its last character and the last letter, e.g. "ABC" gives
		// label "AB", caretPos 3 and letterIdx 2 ('C' - 'A'). An empty name leaves letterIdx
		// unchanged.
		this.label = AppletMain.playerName.length() > 1
				? AppletMain.playerName.substring(0, AppletMain.playerName.length() - 1) : "";
		this.caretPos = (byte) (1 + this.label.length());
		if (AppletMain.playerName.length() > 0) {
			this.letterIdx = AppletMain.playerName.charAt(AppletMain.playerName.length() - 1) - 65;
		}

	}


	private void updateAnimation() {
		// The timer counts from 0 to 30, then the next tick jumps it to 44.
		if (this.animTimer < 30) {
			++this.animTimer;
		} else if (this.animTimer > 39 && this.animTimer < 180) {
			++this.animTimer;
			this.cursorPos += 8;
			if (this.animTimer > 54) {
				if (demoMode != 0) {
					this.getRank(currentStage, this.cursor);
				}

				// count the final score up into the displayed value
				if (this.lastScore > 1000) {
					this.cursor += 231;
					this.lastScore -= 231;
				} else if (this.lastScore >= 31) {
					this.cursor += 31;
					this.lastScore -= 31;
				} else {
					this.cursor += this.lastScore;
					this.lastScore = 0;
				}
			}
		} else if (this.animTimer == 200 || this.animTimer == 300 || this.animTimer == 400) {
			this.cursorPos += 8;
		} else if (this.animTimer < 38) {
			this.animTimer = 44;
		} else if (this.animTimer > 190) {
			this.cursorPos += 8;
			++this.animTimer;
		} else if (this.animTimer > 179) {
			this.cursorPos += 8;
		}

		if (this.hitCooldown > 0) {
			--this.hitCooldown;
		}

		// Keeps the growing offset from running on forever: past 20000 it drops back to 688.
		if (this.cursorPos > 20000) {
			this.cursorPos = 688;
		}

		// Swings blinkOffset between -3 and 3, one step per tick, for a full cycle of 12 ticks.
		if (this.bubbleFlag) {
			++this.blinkOffset;
			if (this.blinkOffset > 2) {
				this.bubbleFlag = false;
			}
		} else {
			--this.blinkOffset;
			if (this.blinkOffset < -2) {
				this.bubbleFlag = true;
			}
		}

	}


	private void drawMenuBackground(Graphics graphics, int offsetX, int phase) {
		int top = 44;
		graphics.setColor(10476030);
		// Every shape is drawn at -offsetX, so the whole panel slides sideways as one. Its bands
		// sit at y 39-44 and 164-169 around a 120-px body starting at y 44.
		graphics.fillRect(-offsetX, 0, 176, 208);
		graphics.drawImage(this.headerImage, -offsetX, 0, 20);
		graphics.drawImage(this.footerImage, -offsetX, 173, 20);
		graphics.setColor(16777215);
		graphics.fillRect(-offsetX, top - 5, 176, 5);
		graphics.fillRect(-offsetX, top + 120, 176, 5);
		graphics.setColor(1554941);
		graphics.fillRect(-offsetX, top, 176, 120);
		graphics.setColor(16777215);
		graphics.fillRoundRect(48 - offsetX, top - 15, 80, 24, 20, 20);
		graphics.setColor(14085366);
		graphics.fillRoundRect(50 - offsetX, top - 13, 76, 20, 20, 20);
		graphics.setColor(16773686);
		graphics.fillRect(-offsetX, top + 30, 176, 70);
		graphics.setClip(-offsetX, top + 30, 176, 70);
		this.game.drawPie(graphics, -30 - offsetX, top, 236, 130, 16758326, 20, 8, phase * 17);
		graphics.fillArc(70 - offsetX, top + 47, 36, 36, 0, 360);
		graphics.setColor(16773686);
		graphics.fillArc(73 - offsetX, top + 50, 30, 30, 0, 360);
		graphics.setColor(16777215);
		graphics.fillArc(76 - offsetX, top + 53, 24, 24, 0, 360);
		int[] columns = new int[]{6, 67, 128};

		for (int i = 0; i < 3; ++i) {
			graphics.setClip(0, 0, 176, 208);
			graphics.setColor(16758326);
			graphics.fillArc(columns[i] - offsetX, top + 103, 42, 42, 0, 360);
			graphics.setColor(16773686);
			graphics.fillArc(columns[i] + 3 - offsetX, top + 106, 36, 36, 0, 360);
			// A 16x16 window over imgSmallBadge shifted 16 * (2 - i), so the left column shows the
			// third 16-px frame and the right column the first.
			graphics.setClip(columns[i] - offsetX + 13, top + 105, 16, 16);
			graphics.drawImage(this.imgSmallBadge, columns[i] - offsetX + 13 - 16 * (2 - i), top + 105, 0);
			// The threshold is centred under its 42-px circle by adding half its width (4 px per
			// 8-px digit) to the centre at columns[i] + 21.
			int textWidth = ("" + AppletMain.scoreTable[currentStage + 15][i]).length() * 4;
			this.drawDigits(graphics, this.digitImageA, columns[i] - offsetX + 21 + textWidth, top + 124,
					AppletMain.scoreTable[currentStage + 15][i], 8, 11, false);
		}

		// Centres the counted score on x = 88 using half of each 12-px digit.
		int scoreX = 88 + ("" + this.cursor).length() * 6 - offsetX;
		this.drawDigits(graphics, this.imgNumber4, scoreX, top - 10, this.cursor, 12, 15, false);
		int[] badge = new int[]{79, top + 52};
		// The badge window is 18x25 at (79, 96), cut down to the area stored in DrawUtil.typeKeys.
		DrawUtil.intersectClip(graphics, badge[0] - offsetX, badge[1], 18, 25, DrawUtil.typeKeys[0],
				DrawUtil.typeKeys[1], DrawUtil.typeKeys[2], DrawUtil.typeKeys[3]);
		if (this.hitCooldown <= 0) {
			if (this.getRank(currentStage, this.cursor) == -1) {
				// Rank -1 shows the frame 216 px in, twelve 18-px frames along.
				graphics.drawImage(this.bigScoreImg, badge[0] - 216 - offsetX, badge[1], 0);
			} else {
				graphics.drawImage(this.bigScoreImg,
						badge[0] - (this.getRank(currentStage, this.cursor) * 4 + AppletMain.tickCounter % 8 / 2) * 18,
						badge[1], 0);

				// sparkles around the rank badge
				for (int i = 0; i < this.getRank(currentStage, this.cursor) + 3; ++i) {
					// A free slot (timer below 1) starts with a 30% chance at a random point near
					// the badge. Timers 10, 9 and 8 draw a 16x16 flash (9 uses the frame 16 px to
					// the right), then 7 to 1 count down unseen before the slot is free again.
					if (this.buffer2[i] < 1) {
						if (Misc.randomInt(100) < 30) {
							this.buffer2[i] = 10;
							this.columnScores[i] = badge[0] - 5 + Misc.randomInt(20);
							this.buffer[i] = badge[1] - 5 + Misc.randomInt(25);
						}
					} else if (this.buffer2[i] == 9) {
						DrawUtil.clipToViewport(graphics, this.columnScores[i], this.buffer[i], 16, 16);
						graphics.drawImage(this.effectImg, this.columnScores[i] - 16, this.buffer[i], 0);
						--this.buffer2[i];
					} else if (this.buffer2[i] == 10 || this.buffer2[i] == 8) {
						DrawUtil.clipToViewport(graphics, this.columnScores[i], this.buffer[i], 16, 16);
						graphics.drawImage(this.effectImg, this.columnScores[i], this.buffer[i], 0);
						--this.buffer2[i];
					} else {
						--this.buffer2[i];
					}
				}

				if (this.getRank(currentStage, this.cursor) == 2) {
					graphics.setClip(0, 0, 176, 208);

					for (int i = 0; i < this.game.particles.length; ++i) {
						// A particle group for which updateParticles returns true is dropped,
						// freeing its slot.
						if (this.game.particles[i] != null && this.game.updateParticles(this.game.particles[i])) {
							this.game.particles[i] = (int[][]) null;
						}
					}

					// On every seventh tick, with a 60% chance, a new group starts at a random x
					// above the top edge (y = -50).
					if (AppletMain.tickCounter % 7 == 0 && Misc.randomInt(100) < 60) {
						this.game.spawnParticles(-1, 20, Misc.randomInt(176), -50, 18, 18, 60);
					}

					for (int i = 0; i < this.game.particles.length; ++i) {
						int[] colors = new int[]{16721046, 681673, 1684480};
						if (this.game.particles[i] != null) {
							this.game.drawParticles(graphics, this.game.particles[i],
									colors[Misc.randomInt(3)], -1, 5, false);
						}
					}
				}
			}
		}

	}

  /*
  * Draws and drives the end-of-stage result screens: a tile image that slides in, a scaled panel
  * with two menu choices, a name-entry box with keypad multi-tap letters, and a confirm menu. The
  * phase is held in animTimer, and the other fields carry the rest of the state: label, caretPos
  * and letterIdx for the name, entryMode for the choice, and cursor for the score. handleKey2 moves
  * animTimer between the phases drawSlideIn paints: 193 to 200 is the results menu, 293 to 300 is
  * name entry, and 400 is confirmation. Confirming at 200 may write the name and score into the
  * GameCanvas tables, then clears the large images. Stage-specific painting and setup go through
  * drawScreen and updateScreen, which map the 1-based stage to one routine each.
  */


    /**
     * Paints one frame for the current animTimer, always redrawing the stage through drawScreen
     * first when the timer is below 30.
     */
    private void drawSlideIn(Graphics graphics) {

        // For timer 0 to 8, the top half of the tile comes in from the left and the bottom half
        // from the right, each offset by (8 - animTimer) * 25 pixels: 200 at timer 0, 0 at timer
        // 8.
        if (animTimer < 9) {
            drawScreen(graphics, currentStage);
            graphics.setClip(((176 - tileImage.getWidth()) / 2) - (8 - animTimer) * 25, 94, tileImage.getWidth(), tileImage.getHeight() / 2);
            graphics.drawImage(tileImage, ((176 - tileImage.getWidth()) / 2) - (8 - animTimer) * 25, 94, Graphics.TOP | Graphics.LEFT);
            // The clip limits this full-image draw at y 94 to its bottom half, so the two halves
            // can move apart.
            graphics.setClip(((176 - tileImage.getWidth()) / 2) + (8 - animTimer) * 25, 94 + tileImage.getHeight() / 2, tileImage.getWidth(), tileImage.getHeight() / 2);
            graphics.drawImage(tileImage, ((176 - tileImage.getWidth()) / 2) + (8 - animTimer) * 25, 94, Graphics.TOP | Graphics.LEFT);
        } else if (animTimer < 22) {
            drawScreen(graphics, currentStage);
            graphics.setClip((176 - tileImage.getWidth()) / 2, 94, tileImage.getWidth(), tileImage.getHeight());
            graphics.drawImage(tileImage, (176 - tileImage.getWidth()) / 2, 94, Graphics.TOP | Graphics.LEFT);
        } else if (animTimer < 30) {
            drawScreen(graphics, currentStage);
            graphics.setClip((176 - tileImage.getWidth()) / 2, 94, tileImage.getWidth(), tileImage.getHeight());
            graphics.drawImage(tileImage, (176 - tileImage.getWidth()) / 2, 94, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 176, 208);
            drawMenuBackground(graphics, 176 * (29 - animTimer) / 6, 0);
        }

        // Between timers 30 and 44 only the stage and tile are drawn; after 44 the menu screen
        // replaces them fully, and its panel top is fixed at y 44.
        if (animTimer > 44) {
            int i;

            i = 44;

            drawMenuBackground(graphics, 0, GameCanvas.tickCounter);
            AnimationLoader.setTypeKeys(0, 0, 176, 208);
            AnimationLoader.clipToViewport(graphics, 0, 0, 176, 208);

            // Name entry: the panel scales in over steps animTimer - 293, from 0 to 7, and is full
            // size at 300, where handleKey2 accepts letters.
            if (animTimer >= 293 && animTimer <= 300) {
                DrawUtil.drawScaledImage(graphics, game.uiImage, 5, i + 20, 166, 80, animTimer - 293, 7, multiplier);
                graphics.setColor(0xFFFFFF);
                int textX = 68;
                int textY = 72;
                GameCanvas.mediumFont.drawText(graphics, Config.titleText, 88, i + 40, Graphics.TOP | Graphics.HCENTER);
                // Text before the caret; caretPos must be at least 1 and at most label.length() +
                // 1, or substring throws.
                GameCanvas.bigFont.drawText(graphics, "" + label.substring(0, caretPos - 1), textX, i + textY, 0);
                graphics.setColor(0x387DCA);

                // The underline under the candidate letter is drawn on even ticks only, so it
                // blinks.
                if (GameCanvas.tickCounter % 2 == 0) {
                    graphics.drawLine(textX + TextBox.textWidth(label.substring(0, caretPos - 1)), i + textY + TextBox.getLineHeight(), textX + TextBox.textWidth(label.substring(0, caretPos - 1)) + TextBox.textWidth("" + Config.alphabet[letterIdx]), i + textY + TextBox.getLineHeight());
                }

                graphics.setColor(0xFFD115);
                GameCanvas.bigFont.drawText(graphics, "" + Config.alphabet[letterIdx], textX + TextBox.textWidth(label.substring(0, caretPos - 1)), i + textY, 0);

                // Characters after the caret are drawn only while the label runs past the caret
                // position.
                if (caretPos - 1 < label.length()) {
                    GameCanvas.bigFont.drawText(graphics, "" + label.substring(caretPos), textX + TextBox.textWidth(label.substring(0, caretPos - 1)) + TextBox.textWidth("" + Config.alphabet[letterIdx]), i + textY, 0);
                }

                DrawUtil.drawIcon(graphics, game.icon1Image, 2);
            } else if (animTimer == 400) {
                DrawUtil.drawScaledImage(graphics, game.uiImage, 5, i + 20, 166, 80, 7, 7, multiplier);
                graphics.setColor(0x387DCA);
                GameCanvas.bigFont.drawText(graphics, "" + label, 88, i + 37, Graphics.TOP | Graphics.HCENTER);
                graphics.drawLine(88 - label.length() * GameCanvas.bigFont.charWidth / 2, i + 37 + TextBox.getLineHeight(), 88 + label.length() * GameCanvas.bigFont.charWidth / 2, i + 37 + TextBox.getLineHeight());
                byte b;
                byte b2;
                b2 = 0;
                b = 0;
                // The arrow stays at x 48 and drops 20 pixels when the second option is selected.
                game.drawArrow(graphics, 48, i + 59 + (entryMode ? 0 : 20), 1, true);
                graphics.setClip(0, 0, 176, 208);

                if (entryMode) {
                    b2 = (byte) blinkOffset;
                } else {
                    b = (byte) blinkOffset;
                }

                GameCanvas.bigFont.drawText(graphics, Config.firstOption, 88, (i + 59 + b2), Graphics.TOP | Graphics.HCENTER);
                GameCanvas.bigFont.drawText(graphics, Config.secondOption, 88, (i + 79 + b), Graphics.TOP | Graphics.HCENTER);

                DrawUtil.drawIcon(graphics, game.icon1Image, 2);
            } else if (animTimer >= 190) {
                DrawUtil.drawScaledImage(graphics, game.uiImage, 5, i + 20, 166, 80, animTimer - 193, 7, multiplier);
                GameCanvas.mediumFont.drawText(graphics, Config.headerText, 88, (i + 30), Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(0x51A5FF);
                byte b3;
                byte b4;
                b4 = 0;
                b3 = 0;

                // The arrow and highlight appear only once the panel is full size, and the arrow
                // sits 15 pixels left of the selected text, whose width comes from its length
                // times the character width.
                if (animTimer - 193 == 7) {
                    game.drawArrow(graphics, 88 - (entryMode ? Config.firstChoice.length() * GameCanvas.bigFont.charWidth / 2 : Config.secondChoice.length() * GameCanvas.bigFont.charWidth / 2) - 15, i + 59 + (entryMode ? 0 : 20), 1, true);
                    graphics.setClip(0, 0, 176, 208);

                    if (entryMode) {
                        b4 = (byte) blinkOffset;
                    } else {
                        b3 = (byte) blinkOffset;
                    }
                }

                GameCanvas.bigFont.drawText(graphics, Config.firstChoice, 88, (i + 59 + b4), Graphics.TOP | Graphics.HCENTER);
                GameCanvas.bigFont.drawText(graphics, Config.secondChoice, 88, (i + 79 + b3), Graphics.TOP | Graphics.HCENTER);
            }
        }

        // The second icon is drawn from timer 54 on, matching the point where handleKey2 stops
        // ignoring confirm.
        if (animTimer > 53) {
            DrawUtil.drawIcon(graphics, game.icon1Image, 1);
        }
    }


    /**
     * Replaces the character at index i: insertChar("ABC", 'X', 1) gives "AXC". When i equals the
     * length, the second substring throws, so the character is appended; when i is past the
     * length, both parts stay empty and only the character is returned.
     */
    private String insertChar(String string, char anim, int i) {
        String substring = "";
        String string2 = "";

        try {
            if (i != 0) {
                substring = string.substring(0, i);
            }

            string2 = string.substring(1 + i);
        } catch (Exception exception) {
        }

        return substring + anim + string2;
    }


    /**
     * Handles one key code for the phase chosen by animTimer: 300 for letter editing, 400 for the
     * confirm menu, and any other value for the results menu.
     */
    private void handleKey2(int i) {
        if (animTimer == 300) {
            switch (i) {
                // Keys 50 to 54 each cycle three letters starting at (i - 50) * 3; pressing 51
                // three times gives 3, 4, 5, and a fourth press gives 3 again.
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                    // Pressing a different key than last time resets the cycle, so its first press
                    // lands on the key's first letter.
                    if (fadeLimit != i) {
                        letterIdx = -1;
                    }

                    fadeLimit = i;
                    letterIdx = ((letterIdx + 1) % 3 + (i - 50) * 3);
                    break;

                // Key 55 cycles four letters from 15: the first press computes (0 - 15) % 4 + 15 =
                // 12, and the clamp below lifts that to 15; after that come 16, 17, 18 and back to
                // 15.
                case 55:
                    if (fadeLimit != i) {
                        letterIdx = -1;
                    }

                    fadeLimit = i;
                    letterIdx = (++letterIdx - (i - 50) * 3) % 4 + (i - 50) * 3;

                    if (letterIdx < (i - 50) * 3) {
                        letterIdx = (i - 50) * 3;
                    }
                    break;

                // Key 56 cycles three letters from 19, and key 57 below cycles four from 22, using
                // the same clamp for the negative remainder on a first press.
                case 56:
                    if (fadeLimit != i) {
                        letterIdx = -1;
                    }

                    fadeLimit = i;
                    letterIdx = (++letterIdx - ((i - 50) * 3 + 1)) % 3 + (i - 50) * 3 + 1;

                    if (letterIdx < (i - 50) * 3 + 1) {
                        letterIdx = (i - 50) * 3 + 1;
                    }
                    break;

                case 57:
                    if (fadeLimit != i) {
                        letterIdx = -1;
                    }

                    fadeLimit = i;
                    letterIdx = (++letterIdx - ((i - 50) * 3 + 1)) % 4 + (i - 50) * 3 + 1;

                    if (letterIdx < (i - 50) * 3 + 1) {
                        letterIdx = (i - 50) * 3 + 1;
                    }
                    break;

                // Commits the candidate letter at the caret, then opens the confirm menu with the
                // first option selected.
                case 10:
                    if (caretPos >= label.length()) {
                        label += Config.alphabet[letterIdx];
                        caretPos++;
                        letterIdx = 0;
                    } else {
                        label = insertChar(label, Config.alphabet[letterIdx], caretPos - 1);
                        letterIdx = label.charAt(caretPos) - 65;
                        caretPos++;
                    }

                    entryMode = true;
                    animTimer = 400;
                    break;

                // Keys 8 and 2 step through the whole alphabet one letter at a time, stopping at
                // either end; key 8 also clears fadeLimit so the next multi-tap press starts
                // fresh.
                case 8:
                    if (letterIdx < -1 + Config.alphabet.length) {
                        letterIdx++;
                    }

                    fadeLimit = 0;
                    break;

                case 2:
                    if (letterIdx > 0) {
                        letterIdx--;
                    }

                    break;

                // Keys 5 and 6 move the caret right, at most up to position 5, so names hold up to
                // five characters.
                case 6:
                case 5:
                    if (caretPos < 5) {
                        if (caretPos >= label.length()) {
                            // skip this if we're at end of bounds
                            if (caretPos != label.length()) {
                                // The letter is appended only when the caret is already past the
                                // last stored character, which keeps label one character shorter
                                // than caretPos.
                                label += Config.alphabet[letterIdx];
                            }

                            // fadeLimit 50 makes the new letter 0 count as the first tap of key
                            // 50, so pressing 50 next gives letter 1.
                            caretPos++;
                            letterIdx = 0;
                            fadeLimit = 50;
                        } else {
                            label = insertChar(label, Config.alphabet[letterIdx], caretPos - 1);
                            letterIdx = label.charAt(caretPos) - 65;
                            caretPos++;

                            // When the caret reaches the last stored character, that character is
                            // dropped from label, since letterIdx now represents it.
                            if (caretPos == label.length()) {
                                if (label.length() > 1) {
                                    label = label.substring(0, label.length() - 1);
                                } else {
                                    label = "";
                                }
                            }
                        }
                    }

                    break;

                // Backspace: the last stored character becomes the candidate under the caret. For
                // "ABC", letterIdx becomes 2, caretPos becomes 3 and label becomes "AB".
                case 3:
                    if (label.length() > 1) {
                        // letter index of the last character
                        letterIdx = label.charAt(label.length() - 1) - 65;
                        // cache caret position
                        caretPos = (byte) label.length();
                        // delete last character
                        label = label.substring(0, label.length() - 1);
                        fadeLimit = 0;
                    } else if (label.length() == 1) {
                        letterIdx = label.charAt(0) - 65;
                        caretPos = 1;
                        label = "";
                        fadeLimit = 50;
                    }

                    break;

                // Moving left first writes the candidate into the name, so label then also holds
                // the character under the caret.
                case 4:
                    if (caretPos > 1) {
                        label = insertChar(label, Config.alphabet[letterIdx], caretPos - 1);
                        caretPos--;
                    }

                    // The character now under the caret becomes the new candidate.
                    if (label.length() > 0) {
                        letterIdx = label.charAt(caretPos - 1) - 65;
                    }

                    break;
            }
        } else if (animTimer == 400) {
            switch (i) {
                case 5:
                case 10:
                case 53:
                    // Confirming the first option marks the name as accepted and returns to the
                    // results menu at full size; otherwise control falls into case 3 and goes back
                    // to editing.
                    if (entryMode) {
                        paused = true;
                        animTimer = 200;
                        break;
                    }

                // Returning to editing pulls the last character back out of label in the same way
                // as backspace.
                case 3:
                    animTimer = 300;

                    if (label.length() > 1) {
                        // letter index of the last character
                        letterIdx = label.charAt(label.length() - 1) - 65;
                        // cache caret position
                        caretPos = (byte) label.length();
                        // delete last character
                        label = label.substring(0, label.length() - 1);
                    } else if (label.length() == 1) {
                        letterIdx = label.charAt(0) - 65;
                        caretPos = 1;
                        label = "";
                    }

                    break;

                // Any of these keys switches between the two options.
                case 2:
                case 8:
                case 50:
                case 56:
                    entryMode = !entryMode;
                    break;
            }
        } else {
            switch (i) {
                case 5:
                case 10:
                case 53:
                    // ignore confirm while the intro animation is still running
                    if (animTimer < 25 || animTimer < 35 || animTimer < 53) {
                        break;
                    }

                    // add the pending amount first
                    if (lastScore != 0) {
                        cursor += lastScore;
                        lastScore = 0;
                        break;
                    }

                    // Only the fully shown results menu acts on the selected option.
                    if (animTimer == 200) {
                        if (entryMode) {
                            // The first option sets state to the same scr + 46 value that
                            // drawScreen and updateScreen switch on.
                            this.state = 46 + currentStage;
                        } else if (demoMode != 0) {
                            releaseStage();
                            GameCanvas.gameState = -17;
                            GameCanvas.inGame = false;
                        } else {
                            // With demoMode 0, No is refused, so this screen stays and keeps its
                            // images.
                            break;
                        }

                        AnimationLoader.setTypeKeys(0, 0, 176, 208);

                        // Names are placed before addScore runs, so getRank still ranks against
                        // the old score table. Lower entries shift down one slot and the last is
                        // dropped; for rank 1, slot 2 takes slot 1's name and the label goes into
                        // slot 1.
                        if (paused) {
                            for (int i3 = 2; i3 > 2 - getRank(currentStage, cursor); i3--) {
                                GameCanvas.nameTable[currentStage - 1][i3] = GameCanvas.nameTable[currentStage - 1][i3 - 1];
                            }

                            GameCanvas.nameTable[currentStage - 1][2 - getRank(currentStage, cursor)] = label;
                            GameCanvas.playerName = label;
                            game.saveRecord(1);
                            game.addScore(currentStage + 15, cursor);
                        }

                        // The large screen images and buffers are released once this screen is
                        // done.
                        bigScoreImg = null;
                        tileImage = null;
                        imgSmallBadge = null;
                        headerImage = null;
                        footerImage = null;
                        effectImg = null;
                        buffer2 = null;
                        columnScores = null;
                        buffer = null;

                        // Sound is stopped only if it was marked as on, and the flag is cleared
                        // first.
                        if (game.soundOn) {
                            game.soundOn = false;
                            GameCanvas.soundPlayer.stop2();
                            GameCanvas.soundPlayer.stopAndRewind();
                        }
                    } else {
                        // A ranking score in demo mode starts the name-entry scale-in without
                        // moving the timer backwards, and the press ends here.
                        if (demoMode != 0 && getRank(currentStage, cursor) > -1) {
                            if (animTimer < 293) {
                                animTimer = 293;
                            }

                            return;
                        }

                        // Otherwise the results panel starts scaling in, again without moving the
                        // timer backwards, with the first option selected.
                        if (animTimer < 193) {
                            animTimer = 193;
                        }

                        entryMode = true;
                    }

                    break;

                case 50:
                case 56:
                case 8:
                case 2:
                    if (animTimer == 200) {
                        entryMode = !entryMode;
                    }

                    break;
            }
        }
    }


    private void onLeave(int i) {
    }


    /**
     * Paints stage scr (1 to 16) by adding 46 and switching on the result; other values paint
     * nothing.
     */
    public void drawScreen(Graphics graphics, int scr) {
        switch (scr + 46) {
            case 47:
                renderScene(graphics);
                break;
            case 48:
                paintScene3(graphics);
                break;
            case 49:
                paintBattle(graphics);
                break;
            case 50:
                renderWorld(graphics);
                break;
            case 51:
                renderGame(graphics);
                break;
            case 52:
                paintNumbers(graphics);
                break;
            case 53:
                paintPlay(graphics);
                break;
            case 54:
                paintBoard(graphics);
                break;
            case 55:
                paintRoad(graphics);
                break;
            case 56:
                paintFallers(graphics);
                break;
            case 57:
                paintScene(graphics);
                break;
            case 58:
                paintHud(graphics);
                break;
            case 59:
                drawPanel(graphics);
                break;
            case 60:
                drawPlaying(graphics);
                break;
            case 61:
                drawGrid(graphics);
                break;
            case 62:
                drawScene(graphics);
                break;
        }
    }


    /**
     * Runs the setup routine for stage scr, using the same scr + 46 mapping as drawScreen.
     */
    public void updateScreen(int scr) {
        switch (scr + 46) {
            case 47:
                resetLevel();
                break;
            case 48:
                initGame2();
                break;
            case 49:
                resetGame2();
                break;
            case 50:
                initLevel();
                break;
            case 51:
                initLevel2();
                break;
            case 52:
                initGame();
                break;
            case 53:
                reset();
                break;
            case 54:
                startLevel();
                break;
            case 55:
                startLevelOne();
                break;
            case 56:
                startFallingLevel();
                break;
            case 57:
                // Only this stage's setup is wrapped, so an exception there is printed and does
                // not propagate.
                try {
                    startGridLevel();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case 58:
                startGame();
                break;
            case 59:
                resetRound();
                break;
            case 60:
                resetGame();
                break;
            case 61:
                startLevel2();
                break;
            case 62:
                resetStage();
                break;
        }
    }


    private void onEnter() {
    }


    /**
     * Leaves play by clearing inGame and setting the shared game state to -4.
     */
    private void exitToMenu() {
        GameCanvas.inGame = false;
        GameCanvas.gameState = -4;
    }


    /**
     * Clears the whole 176 by 208 screen to black and draws red text whose bottom edge sits at the
     * screen centre (88, 104).
     */
    private void drawQuitScreen(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0xFF0000);
        DrawUtil.drawOutlinedText(graphics, "QuitGame", 88, 104, Graphics.BOTTOM | Graphics.HCENTER);
    }


    private void onIdle(int i) {
    }


    private void onSelect(int i) {
    }


    /**
     * Moves the sprite's offset one step toward (i, i2) with a total speed i3. Returns true while
     * it is still short of the target, and false when it arrives or was already there.
     */
    public boolean moveTowards(Sprite sprite, int i, int i2, int i3) {
        if (sprite.offsetX == i && sprite.offsetY == i2) {
            return false;
        }

        int i4;
        // The speed is split between the axes in proportion to the distance left on each. From (0,
        // 0) toward (30, 10) at speed 8, y gets 8 * 10 / 40 = 2 and x gets 6. The earlier return
        // keeps the divisor non-zero.
        i4 = i3 * Math.abs(i2 - sprite.offsetY) / (Math.abs(i - sprite.offsetX) + Math.abs(i2 - sprite.offsetY));
        i3 = i3 - i4;

        // Each axis step is capped at the distance left on that axis, so the sprite never
        // overshoots.
        if (i3 > Math.abs(sprite.offsetX - i)) {
            i3 = Math.abs(sprite.offsetX - i);
        }

        if (i4 > Math.abs(sprite.offsetY - i2)) {
            i4 = Math.abs(sprite.offsetY - i2);
        }

        if (sprite.offsetX > i) {
            sprite.offsetX -= i3;
        } else if (sprite.offsetX < i) {
            sprite.offsetX += i3;
        }

        if (sprite.offsetY > i2) {
            sprite.offsetY -= i4;
        } else if (sprite.offsetY < i2) {
            sprite.offsetY += i4;
        }

        if (sprite.offsetX == i && sprite.offsetY == i2) {
            return false;
        }

        return true;
    }


    /**
     * Ranks score i2 against the three descending entries of scoreTable[i + 15]: 2 when it reaches
     * the first, 1 the second, 0 the third, and -1 when it reaches none. Equal scores count as
     * reaching an entry.
     */
    public int getRank(int i, int i2) {
        if (i2 >= GameCanvas.scoreTable[i + 15][0]) {
            return 2;
        } else if (i2 >= GameCanvas.scoreTable[i + 15][1]) {
            return 1;
        } else if (i2 >= GameCanvas.scoreTable[i + 15][2]) {
            return 0;
        } else {
            return -1;
        }
    }


    /**
     * Same ranking, but against the stage's time thresholds, and a value must exceed a threshold,
     * not just equal it.
     */
    public int getRankForScore(int i, int i2) {
        if (i2 > getThreshold(i, 2)) {
            return 2;
        } else if (i2 > getThreshold(i, 1)) {
            return 1;
        } else if (i2 > getThreshold(i, 0)) {
            return 0;
        } else {
            return -1;
        }
    }


    /**
     * Rank 2 reads column 0 and rank 0 reads column 2 of TIME_TABLE for the 1-based stage i; any
     * other rank gives 0.
     */
    public int getThreshold(int i, int i2) {
        switch (i2) {
            case 0:
                return GameConstants.TIME_TABLE[i - 1][2];
            case 1:
                return GameConstants.TIME_TABLE[i - 1][1];
            case 2:
                return GameConstants.TIME_TABLE[i - 1][0];
            default:
                return 0;
        }
    }


    /**
     * Draws number i3 right-aligned so that it ends at x = i, from a strip of digit glyphs each i4
     * wide and i5 high. When b is true, each cell's clip is intersected with the
     * AnimationLoader.typeKeys rectangle instead of replacing the clip. Negative numbers draw
     * nothing.
     */
    public void drawDigits(Graphics graphics, Image image, int i, int i2, int i3, int i4, int i5, boolean b) {
        int i6 = 1;

        // Zero would end the loop at once, so one cell is drawn with the strip unshifted, showing
        // its first glyph.
        if (i3 == 0) {
            if (!b) {
                graphics.setClip(i - i4, i2, i4, i5);
            } else {
                AnimationLoader.intersectClip(graphics, i - i4, i2, i4, i5, AnimationLoader.typeKeys[0], AnimationLoader.typeKeys[1], AnimationLoader.typeKeys[2], AnimationLoader.typeKeys[3]);
            }

            graphics.drawImage(image, i - i4, i2, Graphics.TOP | Graphics.LEFT);
            return;
        }

        for (int i7 = 0; i3 / i6 > 0; i7++) {
            if (!b) {
                graphics.setClip(i - (i7 + 1) * i4, i2, i4, i5);
            } else {
                AnimationLoader.intersectClip(graphics, i - (i7 + 1) * i4, i2, i4, i5, AnimationLoader.typeKeys[0], AnimationLoader.typeKeys[1], AnimationLoader.typeKeys[2], AnimationLoader.typeKeys[3]);
            }

            // The strip is shifted left by digit * i4 so that only that digit's glyph falls inside
            // the cell. For 407 with i4 8 and i 100, the digit 7 is clipped at x 92 with the strip
            // drawn at 36, and the loop stops once i6 reaches 1000.
            graphics.drawImage(image, i - (i7 + 1) * i4 - i3 / i6 % 10 * i4, i2, Graphics.TOP | Graphics.LEFT);
            i6 *= 10;
        }
    }


    /**
     * Resets the clip to the full screen and outlines rectangle is (x, y, width, height) in red,
     * shifted left by lives and up by pieceX.
     */
    public void drawCursorBox(Graphics graphics, int[] is) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0xFF0000);
        graphics.drawRect(is[0] - lives, is[1] - pieceX, is[2], is[3]);
    }

}
