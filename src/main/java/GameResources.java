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
        } else if (lastState == 19) {
            // Popups also share the loader, so animation ids passed to spawnEffectFrame must be
            // among the loaded ones.
            effects = new Popup[effectCount];
            for (int i = 0; i < effectCount; i++) {
                effects[i] = new Popup(spriteManager, this);
            }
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
}
