/*
 * Drives a stage's loading screen and holds the shared play state that stage code reads and
 * changes. enter() opens the HUD images and resets the progress counter. stepLoad() is then called
 * once per tick: step 0 picks the stage's tables by stage, steps 1 to 19 load images, drawer
 * resources, sprites and effects, and step 20 clears game.skipSleep. paint() draws stage scores and a
 * progress bar from the same counter. During play, checkHit(), initSprite(), spawn() and
 * spawnEffect() work on the pools built by the loader, updating counters and the rank held in
 * level.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHud {

  GameCanvas game;

  protected int state;
 // State entered after loading
  protected int previousState;


  protected int levelId;
 // State id of the level after the loading screen
  /**
   * Smaller is better: checkHit lowers it by at most one step per hit, from 5 down to 1, and it is
   * not touched by initGame().
   */
  public int level = 5;
 // Rank, lowered as score thresholds are passed
  public int keyCode = 0;

  public int selectedRow = -1;

  public Image barIcon;

  public Image panelImage;

  public Image background;

  public Image barImage;

  public Image digitImage;

  public Image altDigits;

  public Image counterImage;

  public Image cursorImage;


  public Image gameoverImage;

  public Image sideImage;

  public Image bottomImage;

  public Image overlayImage;

  public Image hudImage;

  public Image backImage;

  public Image iconImage;

  public Image iconImage2;

  public Image extraImage;

  public Image buttonImage;

  public Image levelUpImage;

  /**
   * Runs 0 to 20; stepLoad advances it by one per call and stops at 20, and paint scales the bar
   * by it.
   */
  public byte flagByte = 0;
 // Preload progress
  /**
   * Static, so the value survives across HUD instances; stepLoad, paint and checkHit all switch on
   * it as a stage number from 1 to 16.
   */
  public static int stage = 0;
 // Selected stage
  public static int startMode = 0;

  public byte[][] byteGrid;

  public ClipUtil drawer;

  public Sprite[] sprites;
 // Object array
  public PopupEffect[] effects;
 // Effect array
  public Image[] images;
 // Image array
  public String[] labels;
 // Names of image resources
  /**
   * Each stage gives its slots its own meaning; for stages 3 and 16, checkHit uses them for hit
   * counts, scores, combo counts and timers.
   */
  public int[] counters;
 // Counters used in each level
  /**
   * Each row is {x, y, width, height}; row i is matched against the ids in levelCodes[i], so
   * levelCodes needs at least as many rows.
   */
  public int[][] laneRects;
 // Hit areas checked in checkHit
  public int[][] levelCodes;
 // Sprite ids accepted by each hit area
  public static final byte CELL_SIZE = 35;

  public static final byte DIGIT_BASE = 48;

  short[][] grid;

  boolean running = true;

  boolean paused = false;

  int idleTicks = 0;

  int savedScore = 0;

  int bonus2 = 0;

  int animFrame = 0;

  int lives = 1;

  int letterIndex = 0;

  int lastKey = 0;

  byte cooldown = 0;

  byte spare;

  byte[] flags;

  int[] particleX;

  int[] levelData;

  byte phase = 0;

  byte spriteCount = 0;
 // Number of sprites
  byte effectCount = 0;
 // Number of effects
  /**
   * The first entry also serves as the starting type for every pooled sprite built at step 18.
   */
  short[] spawnTable;
 // Resource ids loaded by the drawer
  boolean dirty = false;

  String enteredName = "";



  Image backBuffer;


  public GameHud(GameCanvas gameCanvas) {
    game = gameCanvas;
    initGame();
  }


  // Reset the state ids
  public void initGame() {
    previousState = -1;
    // The loading screen's own state id; finish() swaps it for the stage's levelId.
    state = 46;
  }


  public void resume() {}


  // Start the first idle effect
  public void spawn(int value, int x, int y, int style, int duration) {
    for (int i = 0; i < effectCount; i++) {
      if (effects[i].state == 0) {
        effects[i].showText(value, x, y, style, duration);
        break;
      }
    }
  }


  /**
   * Works like spawn(), but starts a graphic effect by id instead of a number popup.
   */
  public void spawnEffect(short id, int mode, int x, int y) {
    for (int i = 0; i < effectCount; i++) {
      if (effects[i].state == 0) {
        effects[i].showEffect(id, mode, x, y);
        break;
      }
    }
  }


  // Prepare the loading screen
  public void enter() {
    // The flag is consumed here, so sounds are stopped and music restarted only on the first entry
    // after it is set.
    if (game.musicActive) {
      game.musicActive = false;
      GameCanvas.soundManager.stop();
      GameCanvas.soundManager.deallocate();
    }
    // Restarts the loader; game.skipSleep stays true until stepLoad reaches step 20.
    flagByte = 0;
    game.skipSleep = true;
    drawer = new ClipUtil();
    game.menuPanel.setSize(220, 320);
    game.menuPanel.setText(TextStrings.textDialog);

    // Loaded only when absent, because release() keeps it; finish() is the only place that clears
    // it.
    if (buttonImage == null) buttonImage = GameCanvas.assets.loadImage("defen_smallxing2");
    background = GameCanvas.assets.loadImage("xuecao_2");
    barIcon = GameCanvas.assets.loadImage("xuecao_number");
    panelImage = GameCanvas.assets.loadImage("xuecao_1");
    barImage = GameCanvas.assets.loadImage("xuecao_6");
    digitImage = GameCanvas.assets.loadImage("number1");
    altDigits = GameCanvas.assets.loadImage("number2");
    counterImage = GameCanvas.assets.loadImage("number4");
  }


  // Preload steps
  public void stepLoad() {
    if (flagByte == 0) {
      // Chooses the stage's drawer ids, image names, pool sizes, next state id, clip area and
      // counters. Any value outside 1 to 16 leaves the tables from an earlier load.
      switch (stage) {
        case 1:
          spawnTable =
              new short[] {3, 4, 5, 6, 7, 8, 9, 57, 58, 59, 60, 61};
          labels =
              new String[] {
                "bg1", "houzi2", "sprite_shuiguo2"
              };
          spriteCount = 30;
          effectCount = 15;
          levelId = 47;
          // The clip starts 37 pixels down, so the 240 by 320 screen keeps a 240 by 283 area below
          // a top strip.
          ClipUtil.setClip(0, 37, 240, 320 - 37);
          counters =
              new int[] {34, 30, 6, 3, 250,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
                0, 0, 0, 0, 0,
              };
          break;

        case 2:
          spawnTable = new short[] {0, 3, 10, 11, 12, 13, 57, 58, 59, 60};
          labels = new String[] {"bg1", "qipao"};
          spriteCount = 15;
          effectCount = 5;
          levelId = 48;
          ClipUtil.setClip(0, 0, 240, 320);
          levelCodes =
              new int[][] {
                new int[] {10},
                new int[] {11},
              };
          counters =
              new int[] {
                0,
                0,
                0,
                1000,
                0,
              };
          break;

        case 3:
          {
            spawnTable = new short[] {0, 1, 2, 3};
            labels =
                new String[] {
                  "bg3",
                  "",
                  "",
                  "number4",
                  TextStrings.languageCodes[GameCanvas.languageIndex] + "_combo",
                  "x",
                  "liwu",
                  "jiguang",
                };
            spriteCount = 15;
            effectCount = 5;
            levelId = 49;
            levelCodes = new int[][] {new int[] {1}, new int[] {2}};
            // Two strips of the same size stacked 33 pixels apart; a sprite of kind k is checked
            // against both, and row i accepts only ids in levelCodes[i].
            laneRects = new int[][] {new int[] {29, 73, 104, 8}, new int[] {29, 106, 104, 8},};
            counters =
                new int[] {
                  1000,
                  0,
                  0, // Level score
                  0,
                  0,
                  0,
                  0,
                  0,
                  0,
                };
          }
          break;

        case 4:
          spawnTable = new short[] {0, 3, 42, 43, 36};
          labels = new String[] {"bg4", "haitun"};
          spriteCount = 30;
          effectCount = 5;
          levelId = 50;
          ClipUtil.setClip(0, 0, 240, 320);
          counters = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
          break;

        // The braces only scope this case; the same form is used in case 3.
        case 5:
          {
            spawnTable = new short[] {33, 3, 29, 30, 31, 32, 60, 62};
            // Empty names keep their slots, so later code can still find images by a fixed index.
            labels = new String[] {"bg5", "", "bg5_2", "liwu", "qipao"};
            spriteCount = 25;
            effectCount = 10;
            levelId = 51;
            ClipUtil.setClip(0, 0, 240, 320);
            levelCodes = new int[][] {new int[] {30, 31, 32}, new int[] {33, 62}};
            counters =
                new int[] {
                  0,
                  0,
                  0,
                  1000,
                  0,
                  0,
                  0,
                  0,
                };
          }
          break;

        case 6:
          spawnTable = new short[] {36, 3};
          labels = new String[] {"bg6", "yazi_qi", "", "x"};
          spriteCount = 5;
          effectCount = 3;
          levelId = 52;
          ClipUtil.setClip(0, 0, 240, 320);
          counters =
              new int[] {
                -1,
                0,
                0,
                1000,
                -50,
                0,
                240,
                0,
                -1,
                0,
                10,
                3,
              };
          break;

        case 7:
          spawnTable = new short[] {3, 29, 34, 35, 3, 58, 60};
          labels = new String[] {"bg7", "", "", "qipao"};
          spriteCount = 25;
          effectCount = 5;
          levelId = 53;
          ClipUtil.setClip(0, 0, 240, 320);
          levelCodes = new int[][] {new int[] {}, new int[] {34, 35}};
          counters =
              new int[] {
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                5,
                0,
                0,
                1000,
              };
          break;

        case 8:
          spawnTable = new short[] {3, 36};
          labels = new String[] {"bg8", "yazi", "", "kuang", "x"};
          spriteCount = 16;
          effectCount = 6;
          levelId = 54;
          ClipUtil.setClip(0, 0, 240, 320);
          counters =
              new int[] {
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
              };
          break;

        case 9:
          spawnTable = new short[] {44, 45, 46, 47, 48, 49};
          labels = new String[] {"bg9", "number2"};
          spriteCount = 25;
          effectCount = 6;
          levelId = 55;
          ClipUtil.setClip(0, 0, 240, 320);
          counters =
              new int[] {
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
              };
          break;

        case 10:
          spawnTable = new short[] {56, 3};
          labels = new String[] {"bg10", "", "", "xuehua", "qiang", "x", "liwu"};
          // A pool of one sprite and forty effects; this stage and several after it set no clip,
          // so the clip from the last call stays in effect.
          spriteCount = 1;
          effectCount = 40;
          levelId = 56;
          counters =
              new int[] {
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
              };
          break;

        case 11:
          spawnTable = new short[] {50, 51, 52, 53, 54, 55};
          labels = new String[] {"bg10"};
          spriteCount = 80;
          effectCount = 1;
          levelId = 57;
          // The clip leaves a 19-pixel strip at the top of the screen.
          ClipUtil.setClip(0, 19, 240, 320 - 19);
          counters =
              new int[] {
                100,
                100,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
              };
          break;

        case 12:
          spawnTable = new short[] {3};
          labels = new String[] {"bg10", "bingxiang", "", "texiao5", "kuang", "texiao7", "number4"};
          spriteCount = 1;
          effectCount = 1;
          levelId = 58;
          ClipUtil.setClip(0, 0, 240, 320);
          counters = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
          break;

        case 13:
          spawnTable = new short[] {3};
          labels =
              new String[] {
                "bg13",
                "",
                "gu",
                TextStrings.languageCodes[GameCanvas.languageIndex] + "_texiao9",
                "texiao8",
                "x",
                "texiao7",
              };
          spriteCount = 1;
          effectCount = 10;
          levelId = 59;
          counters =
              new int[] {
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
              };
          break;

        case 14:
          spawnTable = new short[] {3, 60};
          labels = new String[] {"bg13", "", "", "dishu2", "", "x"};
          spriteCount = 1;
          effectCount = 20;
          levelId = 60;
          counters =
              new int[] {
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
              };
          break;

        case 15:
          spawnTable = new short[] {3};
          labels = new String[] {"", "pai", "sprite_xingxing", "kuang"};
          spriteCount = 1;
          effectCount = 10;
          levelId = 61;
          counters =
              new int[] {
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
              };
          break;

        case 16:
          spawnTable = new short[] {0, 14, 15, 16, 17, 18, 19, 20, 21, 60};
          labels =
              new String[] {
                "bg16",
                "",
                "x",
                "number4",
                TextStrings.languageCodes[GameCanvas.languageIndex] + "_combo",
                "kuang",
                "",
                "liwu",
              };
          spriteCount = 20;
          effectCount = 10;
          levelId = 62;
          ClipUtil.setClip(0, 0, 240, 320);
          levelCodes = new int[][] {new int[] {14, 16, 18, 20}};
          // A square hit area centered on (120,172), the same point that moveType 1 targets. Its
          // side is 30 + level * 10, so with level 5 it is 80 wide at (80,132), and a better rank
          // gives a smaller area.
          laneRects = new int[][] {new int[] {120 - (30 + level * 10) / 2, 172 - (30 + level * 10) / 2, 30 + level * 10, 30 + level * 10}};
          counters =
              new int[] {
                1000,
                0,
                5,
                0,
                0,
                0,
                0,
              };
          break;
      }
      // Only allocated here; slots are filled over the next two steps.
      images = new Image[labels.length];
    } else if (flagByte < 3) { // Load the images in two halves
      int beginIndex = 0;
      int endIndex = 0;
      // With 3 names, step 1 loads index 0 (3 / 2 = 1) and step 2 loads indices 1 and 2, so odd
      // counts put the extra image in the second half.
      if (flagByte == 1) {
        beginIndex = 0;
        endIndex = labels.length / 2;
      } else if (flagByte == 2) {
        beginIndex = labels.length / 2;
        endIndex = labels.length;
      }
      for (int i = beginIndex; i < endIndex; i++) {
        images[i] = GameCanvas.assets.loadImage(labels[i]);
      }
    } else if (flagByte < 17) { // Load resources through the drawer
      // Called for steps 3 to 16 with the step number, so the drawer gets fourteen calls with the
      // same id table. A counter of 17 matches no branch and only advances.
      drawer.load(
          spawnTable.length,
          spawnTable,
          flagByte
          );
    } else if (flagByte == 18) { // Generate sprites
      sprites = new Sprite[spriteCount];
      for (int i = 0; i < sprites.length; i++) {
        // Every slot starts as spawnTable[0]; initSprite later gives each slot its real type.
        sprites[i] = new Sprite(spawnTable[0], this);
        sprites[i].attach(drawer);
      }
    } else if (flagByte == 19) { // Generate effects
      effects = new PopupEffect[effectCount];
      for (int i = 0; i < effectCount; i++) {
        effects[i] = new PopupEffect(drawer, this);
      }
    } else if (flagByte == 20) {
      // Reached on the final call; the counter then stays at 20, so this line runs on every later
      // call as well.
      game.skipSleep = false;
    }

    if (flagByte < 20) flagByte++;
  }


  // Paint preload progress bar
  public void paint(Graphics g) {
    // The three rows below each show a star-icon frame and one score for the stage in stage.
    game.drawBackdrop(g, false);
    for (int i = 0; i < 3; i++) {
      g.setClip(91, 70 + i * 25, 16, 16);
      // The clip allows one 16 by 16 cell, and the image is shifted left by 16 * (2 - i). Row 0
      // shows the strip's third cell, row 1 the second and row 2 the first.
      g.drawImage(buttonImage, 91 - 16 * (2 - i), 70 + i * 25, 0);
      if (startMode == 0) {
        drawNumberImage(
            g,
            digitImage,
            116 + ("" + getLevelValue(stage, 2 - i)).length() * (8),
            70 + i * 25 + 2,
            getLevelValue(stage, 2 - i),
            8,
            11,
            false);
      } else {
        // When startMode is nonzero, the scores come from row stage + 15 of GameCanvas.scores, and
        // column i gives row i.
        drawNumberImage(
            g,
            digitImage,
            116 + ("" + GameCanvas.scores[stage + 15][i]).length() * (8),
            70 + i * 25 + 2,
            GameCanvas.scores[stage + 15][i],
            8,
            11,
            false);
      }
    }
    g.setClip(0, 0, 240, 320);

    // The title text is hidden once loading ends, leaving that spot to the blinking dialog.
    if (flagByte != 20) GameCanvas.largeFont.drawString(g, TextStrings.titleText, 120, 258, 0x11);

    // Loading bar
    MathUtil.drawPanel(g, 8, 287, 224, 9);
    g.setClip(0, 0, 240, 320);
    g.setColor(0xffe5);
    // Multiplying before dividing keeps precision: step 10 gives 214 * 10 / 20 = 107 pixels, and
    // step 20 gives the full 214. The two narrower rects drawn after it lie on top as highlight
    // bands.
    g.fillRect(13, 288, 214 * flagByte / 20, 7);
    g.setColor(0xc7ff);
    g.fillRect(13, 289, 214 * flagByte / 20, 3);
    g.setColor(0x9ad4);
    g.fillRect(13, 290, 214 * flagByte / 20, 1);
    // Blink the dialog once loading has finished
    if (flagByte == 20 && GameCanvas.frameCounter % 8 / 4 == 0)
      game.menuPanel.draw(g, 10, 131, 0, 0);

    ClipUtil.setClip(0, 0, 320, 320);
  }


  // Release resources
  public void release() {
    byteGrid = null;
    drawer = null;
    sprites = null;
    effects = null;
    spawnTable = null;
    labels = null;
    images = null;
    levelCodes = null;
    laneRects = null;
    counters = null;
    grid = null;
    barIcon = null;
    panelImage = null;
    barImage = null;
    digitImage = null;
    altDigits = null;
    counterImage = null;
    System.gc();
  }


  // Leave the loading screen once everything is loaded
  private void finish(int hs) {
    if (flagByte == 20) {
      state = levelId;
      game.skipSleep = false;
      buttonImage = null;
      game.menuBgImages = null;
    }
  }


  // Set up a sprite; i == -1 picks the first free slot. Returns the slot used, or -1
  private int initSprite(
      int i, int id, int status, int frames, int x, int y, int moveType, int group, int upLeft,
      int bottomRight, int kind) {
    if (i == -1) {
      i = 0;
      try {
        while (sprites[i].active > 0) {
          i++;
        }
      } catch (Exception ex) {
        return -1;
      }
    } else if (i >= sprites.length) {
      return -1;
    }
    sprites[i].setIndex((short) id);
    sprites[i].active = (byte) status;
    sprites[i].kind = frames;
    sprites[i].x = x;
    sprites[i].y = y;
    sprites[i].speed = (byte) group;
    sprites[i].mode = (byte) moveType;
    sprites[i].value = kind;

    // Only moveType 2 sets a random offset (random(41) - 20); case 2 falls through into case 3,
    // which otherwise uses 0.
    int offset = 0;
    switch (moveType) {
      case 1:
        sprites[i].posX = 120;
        sprites[i].posY = 172;
        break;
      case 2:
        offset = MathUtil.random(41) - 20;
      case 3:
        // A sprite that starts off one edge gets a target past the opposite edge, with the other
        // coordinate mirrored. For x = -10 and y = 100 with offset 0, the target is (270, 220). A
        // start inside the screen targets (-30,-30).
        if (x < 0) {
          sprites[i].posX = 270;
          sprites[i].posY = 320 - y - offset;
        } else if (x > 240) {
          sprites[i].posX = -30;
          sprites[i].posY = 320 - y - offset;
        } else if (y < 0) {
          sprites[i].posX = 240 - x - offset;
          sprites[i].posY = 350;
        } else if (y > 320) {
          sprites[i].posX = 240 - x - offset;
          sprites[i].posY = -30;
        } else {
          sprites[i].posX = -30;
          sprites[i].posY = -30;
        }
        break;
      case 4:
        // The deltas use the x and y just written above, so the sprite aims along the line from
        // its new spot toward sprite 0.
        int dx = sprites[0].x - sprites[i].x; // delta x
        int dy = sprites[0].y - sprites[i].y; // delta y
        // Stretches the delta so the target passes beyond the screen. With dx = 60, factor = 240 /
        // 60 + 1 = 5, so a sprite at x = 0 targets posX = 300.
        int factor = Math.abs(240 / dx) + 1; // Multiplier
        sprites[i].posX = sprites[i].x + dx * factor;
        sprites[i].posY = sprites[i].y + dy * factor;
        // Targets that land just off or near the left or right edge are pushed to x = -32 or x =
        // 272.
        if (sprites[i].posX < 50 && sprites[i].posX > -32) {
          sprites[i].posX = -32; // left
        } else if (sprites[i].posX > 190 && sprites[i].posX < 272) {
          sprites[i].posX = 272; // Right
        }
        break;
    }
    // Runs after every field is set, so restart sees the new type, position and target.
    sprites[i].restart();
    return i;
  }


  // Check attack collide
  public boolean checkHit(int kind) {
    boolean detected = false; // Collide status
    for (int i = 0; i < laneRects.length; i++) {
      for (int j = 0; j < spriteCount; j++) {
        // Only sprites with active above 1 take part, so a sprite retired earlier in this call is
        // not counted twice.
        if (sprites[j].active > 1
            && kind == sprites[j].value
            && MathUtil.collides(sprites[j].hitbox(50), laneRects[i]) > 0) {
          for (int k = 0; k < levelCodes[i].length; k++) {
            if (levelCodes[i][k] == sprites[j].type) { // Collide
              sprites[j].active = 1;
              sprites[j].setKind(1);
              // Stage 16 picks an effect id one above the sprite's id; every other stage uses
              // effect 3.
              if (stage == 16) {
                spawnEffect((short) (sprites[j].type + 1), 2, sprites[j].x, sprites[j].y);
              } else {
                spawnEffect((short) 3, 2, sprites[j].x, sprites[j].y);
              }
              detected = true;
              // Process hit trigger
              switch (stage) {
                case 3:
                  switch (sprites[j].value) {
                    case 4:
                      counters[5] = 100;
                      break;
                    case 5:
                      // Fixed bonus that grows as rank improves: 50 at level 5 and 250 at level 1.
                      counters[2] += (6 - level) * 50;
                      spawn((6 - level) * 50, sprites[j].x, sprites[j].y, 2, 6);
                      break;
                    case 6:
                      counters[7] = 200;
                      break;
                    default:
                      // counters[1] counts hits, so the score rises with the combo. With 12 hits
                      // at level 4, that gives 12 / 6 + 2 + 9 = 13 points.
                      counters[2] += counters[1] / 6 + 2 + (5 - level) * 9;
                      spawn(counters[1] / 6 + 2 + (5 - level) * 9, sprites[j].x, sprites[j].y, 2, 6);
                      break;
                  }
                  counters[1]++;
                  // A rank drops only when the stage score plus startMode passes that rank's threshold
                  // in row 2 of GameData.thresholds. The else-if chain allows at most one step per
                  // hit, and level 1 is final.
                  if (level == 2 && counters[2] + startMode > GameData.thresholds[3 - 1][1 - 1]) {
                    level = 1;
                    spawn(0, sprites[j].x, sprites[j].y, 1, 15);
                  } else if (level == 3 && counters[2] + startMode > GameData.thresholds[3 - 1][2 - 1]) {
                    level = 2;
                    spawn(0, sprites[j].x, sprites[j].y, 1, 15);
                  } else if (level == 4 && counters[2] + startMode > GameData.thresholds[3 - 1][3 - 1]) {
                    level = 3;
                    spawn(0, sprites[j].x, sprites[j].y, 1, 15);
                  } else if (level == 5 && counters[2] + startMode > GameData.thresholds[3 - 1][4 - 1]) {
                    level = 4;
                    spawn(0, sprites[j].x, sprites[j].y, 1, 15);
                  }
                  break;
                case 16:
                  if (sprites[j].value == 7) {
                    spawnEffect((short) 60, 2, sprites[j].x, sprites[j].y);
                    counters[0] = 1000;
                  } else if (sprites[j].value == 8) {
                    counters[6] = 80;
                    for (int m = 1; m < spriteCount; m++) {
                      if (sprites[m].active > 1 && m != j) {
                        spawnEffect((short) (sprites[m].type + 1), 2, sprites[m].x, sprites[m].y);
                        counters[1] += 10 + counters[4] / 4 + (5 - level) * 3;
                        spawn(10 + counters[4] / 4 + (5 - level) * 3, sprites[m].x, sprites[m].y, 2, 6);
                        counters[4]++;
                        sprites[m].active = 0;
                      }
                    }
                  }

                  // counters[6] is set to 80 just above when kind 8 is hit, so that same hit
                  // scores a flat 10. When counters[6] is below 1, a hit at combo 8 and level 5
                  // scores 10 + 2 + 0 = 12.
                  if (counters[6] < 1) {
                    counters[1] += 10 + counters[4] / 4 + (5 - level) * 3;
                    spawn(10 + counters[4] / 4 + (5 - level) * 3, sprites[j].x, sprites[j].y, 2, 6);
                  } else {
                    counters[1] += 10;
                    spawn(10, sprites[j].x, sprites[j].y, 2, 6);
                  }
                  counters[4]++;
                  if (level == 2 && counters[1] + startMode > GameData.thresholds[(16 - 1)][1 - 1]) {
                    level = 1;
                    spawn(0, sprites[j].x, sprites[j].y, 1, 15);
                  } else if (level == 3 && counters[1] + startMode > GameData.thresholds[(16 - 1)][2 - 1]) {
                    level = 2;
                    spawn(0, sprites[j].x, sprites[j].y, 1, 15);
                  } else if (level == 4 && counters[1] + startMode > GameData.thresholds[(16 - 1)][3 - 1]) {
                    level = 3;
                    spawn(0, sprites[j].x, sprites[j].y, 1, 15);
                  } else if (level == 5 && counters[1] + startMode > GameData.thresholds[(16 - 1)][4 - 1]) {
                    level = 4;
                    spawn(0, sprites[j].x, sprites[j].y, 1, 15);
                  }
                  // Rebuilds the single hit area around (120,172) with side 52 + level * 15: 127
                  // at level 5 and 67 at level 1. The loops use laneRects.length, and this new
                  // array keeps a length of 1.
                  laneRects =
                      new int[][] {
                        new int[] {
                          120 - (52 + level * 15) / 2,
                          172 - (52 + level * 15) / 2,
                          52 + level * 15,
                          52 + level * 15
                        },
                      };
                  break;
              }
            }
          }
        }
      }
    }
    return detected;
  }

  /*
  * Runs one board mode of the game. Up to 24 board sprites fall in rows from the top, a vertical
  * beam in the player's column extends to catch them, and caught items stack in seven slots, where
  * runs of three or more equal items score and are cleared. tick advances spawning, scrolling, beam
  * motion, catches and the countdown bar, and render draws that same state. The key handlers change
  * the beam's speed and column between ticks. Nearly all mode state sits in the shared counters
  * array; collide reads the same slots with other meanings for each value of stage.
  */

  byte cursorPos;

  byte frameFlags;

    
  /**
   * Returns 1 plus the index of the first of the four thresholds in row kind - 1 that the score
   * reaches, or 5 if it reaches none. With a row {400, 300, 200, 100}, a score of 250 first passes
   * 200 at index 2, so the result is 3.
   */
  public int getTier(int kind, int score)
  {
    for (int i = 0; i < 4; i++)
      if (GameData.thresholds[kind - 1][i] <= score)
        return i + 1;
    return 5;
  }


  /**
   * Only the first spriteCount sprites and effectCount effects are visited, so entries past those
   * counts never update.
   */
  public void updateAll2()
  {
    for (int i = 0; i < spriteCount; i++)
      if (sprites[i].active > 0)
        sprites[i].advanceFrame();

    for (int i = 0; i < effectCount; i++)
      if (effects[i].state != 0)
        effects[i].update();
  }


  /**
   * Moves every sprite whose active is above 1. Movement always happens, but retiring a sprite
   * happens only when advance is true. Returns how many sprites were retired on this call.
   */
  public int moveSprites(boolean advance)
  {
    int count = 0;
    for (int i = 0; i < spriteCount; i++)
      if (sprites[i].active > 1) {
        switch (sprites[i].mode)
        {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
          // Modes 1 to 5 are retired to active 1 and kind 1 once moveToward returns false.
          if ((!moveToward(sprites[i], sprites[i].posX, sprites[i].posY, sprites[i].speed)) && (advance)) {
            sprites[i].active = 1;
            sprites[i].setKind(1);
            count++;
          }
          break;
        // Modes 6 to 9 drift up, right, down or left and are removed (active 0) once past -30, 270,
        // 350 or -50 on their axis.
        case 6:
          sprites[i].y -= sprites[i].speed;
          if ((advance) && (sprites[i].y < -30)) {
            sprites[i].active = 0;
            count++;
          }
          break;
        case 7:
          sprites[i].x += sprites[i].speed;
          if ((advance) && (sprites[i].x > 270)) {
            sprites[i].active = 0;
            count++;
          }
          break;
        case 8:
          sprites[i].y += sprites[i].speed;
          if ((advance) && (sprites[i].y > 350)) {
            sprites[i].active = 0;
            count++;
          }
          break;
        case 9:
          sprites[i].x -= sprites[i].speed;
          if ((advance) && (sprites[i].x < -50)) {
            sprites[i].active = 0;
            count++;
          }
          break;
        case 10:
          sprites[i].y += sprites[i].speed;
          // Falling types below 50 land at y 308, vanish, and leave an effect of their type plus
          // 2. Other types settle at 310 and return to active 1.
          if (sprites[i].type < 50) {
            if ((advance) && (sprites[i].y > 308)) {
              sprites[i].y = 308;
              sprites[i].active = 0;
              spawnEffect((short)(sprites[i].type+2), 2, sprites[i].x, sprites[i].y);
              count++;
            }
          } else if ((advance) && (sprites[i].y > 320)) {
            sprites[i].active = 1;
            sprites[i].setKind(1);
            sprites[i].y = 310;
            count++;
          }

        }

      }

    return count;
  }


  /**
   * Tests sprite self against every other active sprite. The cheap 64 px distance check runs
   * first, so hitbox overlap is computed only for nearby pairs. The counters indices here follow
   * the mode in stage, not the board layout tick uses.
   */
  public void collide(int self)
  {
    for (int j = 0; j < spriteCount; j++)
      if ((self != j) && (sprites[j].active > 1) && (Math.abs(sprites[j].x - sprites[self].x) < 64) && (Math.abs(sprites[j].y - sprites[self].y) < 64) && 
        (MathUtil.collides(sprites[j].hitbox(50), sprites[self].hitbox(50)) > 0))
        switch (stage)
        {
        // In mode 2, an item with value hurts unless counters[4] is still running. A harmless item
        // applies its type's effect, and both branches retire sprite j.
        case 2:
          if (sprites[j].value > 0) {
            if (counters[4] < 1)
              penalize();
            else
              spawnEffect((short)(sprites[j].type + 2), 2, sprites[j].x, sprites[j].y - 8);
          }
          else {
            spawnEffect((short)3, 2, sprites[j].x, sprites[j].y);
            if (sprites[j].type == 57) {
              if (sprites[0].kind == 2) {
                sprites[0].setKind(8);
              }
              counters[3] = 1000;
              spawnEffect((short)60, 2, sprites[j].x, sprites[j].y - 10);
            } else if (sprites[j].type == 58) {
              if (sprites[0].kind == 2) {
                sprites[0].setKind(8);
              }
              counters[4] = 130;
            } else if (sprites[j].type == 59) {
              if (sprites[0].kind == 2) {
                sprites[0].setKind(8);
              }
              // Level 5 gives 100 and level 1 gives 500, and the same amount is shown as a
              // floating number above sprite 0.
              counters[2] += (6 - level) * 100;
              spawn((6 - level) * 100, sprites[0].x, sprites[0].y - 40, 2, 9);
            } else {
              advanceStage();
            }
          }
          sprites[j].active = 1;
          sprites[j].setKind(1);
          break;
        // In mode 5, items with value above 2 hurt only when both counters[4] and counters[5]
        // are zero or below. Items with value 1 or 2 start counters[3] or counters[5], and any item
        // with value 2 or less is retired.
        case 5:
          if (sprites[j].value > 2) {
            if ((counters[4] < 1) && (counters[5] < 1))
              applyHit();
          }
          else {
            spawnEffect((short)3, 2, sprites[j].x + 10, sprites[j].y);
            if (sprites[j].value == 1) {
              counters[3] = 1000;
              spawnEffect((short)60, 2, sprites[j].x, sprites[j].y - 8);
            } else if (sprites[j].value == 2) {
              counters[5] = 100;
            }
            updateDifficulty();
            sprites[j].active = 1;
            sprites[j].setKind(1);
          }
          break;
        // In mode 7, a harmful item costs 350 from counters[12] and starts counters[4] at 20,
        // unless counters[10] or counters[4] is still running.
        case 7:
          if (sprites[j].value > 0) {
            if ((counters[10] < 1) && (counters[4] < 1)) {
              counters[12] -= 350;
              counters[4] = 20;
              sprites[0].setKind(12);
            }
          } else {
            sprites[j].active = 1;
            sprites[j].setKind(1);
            spawnEffect((short)3, 2, sprites[j].x + 10, sprites[j].y);
            counters[10] = 100;
            counters[11] -= 1;
          }
          break;
        default:
          break;
        }
  }


  /**
   * Returns the first candidate other than index that is active and overlaps it, or -1. A null
   * types array accepts any type; otherwise the candidate's type must be listed. index is a
   * position in candidates.
   */
  public int findCollision(int index, Sprite[] candidates, int[] types)
  {
    for (int j = 0; j < candidates.length; j++)
      if ((index != j) && (candidates[j].active > 1) && (Math.abs(candidates[j].x - candidates[index].x) < 80) && (Math.abs(candidates[j].y - candidates[index].y) < 80) && 
        (MathUtil.collides(candidates[j].hitbox(50), candidates[index].hitbox(50)) > 0))
        if (types == null) {
          return j;
        } else {
          for (int k = 0; k < types.length; k++)
            if (candidates[j].type == types[k])
              return j;
        }
    return -1;
  }


  // Draws a horizontal panel: left cap, repeated 32px middle tiles, right cap
  private void drawTiledPanel(Graphics graphics, Image image, int x, int y, int width)
  {
    // Left cap: the image's first 48 columns. For width 240 the middle span is 144 px, drawn as
    // four full 32 px tiles plus one tile clipped to 16 px.
    graphics.setClip(x, y, 48, 32);
    graphics.drawImage(image, x, y, 0);
    int remaining = width - 96;
    int tile = 0;
    while (remaining > 0) {
      if (remaining > 32) {
        graphics.setClip(x + 48 + tile * 32, y, 32, 32);
        // Each middle tile is drawn 16 px left of its clip, so it shows image columns 16 to 48.
        graphics.drawImage(image, x + 48 + tile * 32 - 16, y, 0);
        remaining -= 32;
      }
      else {
        graphics.setClip(x + 48 + tile * 32, y, remaining, 32);
        graphics.drawImage(image, x + 48 + tile * 32 - 16, y, 0);
        remaining = 0;
      }
      tile++;
    }
    // The right cap shows image columns 16 to 64. The clip stays set here, so callers reset it
    // before drawing anything else.
    graphics.setClip(x + width - 48, y, 48, 32);
    graphics.drawImage(image, x + width - 48 - 16, y, 0);
  }


  /**
   * Cuts a 40 by 38 window centred on (x, y) out of background. flag true shows the frame 40 px to the
   * right, which lets render alternate two frames.
   */
  private void drawIndicator(Graphics graphics, int x, int y, boolean flag)
  {
    int pad = 0;
    int top = y - 19;
    int extra = 0;
    int offset = 0;
    int left;
    int width;
    if (flag) {
      left = x - 20;
      width = 40;
      offset = 40;
    } else {
      left = x - 20;
      width = 40;
    }
    graphics.setClip(left, top, width, 38);
    graphics.drawImage(background, left - offset, top, 0);
  }


  /**
   * Draws the bar frame, an inner track, a three-layer fill, the number at the right end and a
   * marker at the fill's edge. For width 240 and percent 50, the fill is 154 * 50 / 100 = 77 px
   * and the marker sits at x 8 + 146 * 50 / 100 = 81.
   */
  private void drawProgressBar(Graphics graphics, int x, int y, int width, int percent, int number, boolean flag)
  {
    drawTiledPanel(graphics, panelImage, x, y, width);
    drawTiledPanel(graphics, barImage, x + 5, y + 8, width - 80);
    // Resets the full-screen clip left behind by drawTiledPanel, which would otherwise cut the
    // fills to the right cap.
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(65509);
    graphics.fillRect(x + 8, y + 12, (width - 86) * percent / 100, 7);
    graphics.setColor(51199);
    graphics.fillRect(x + 8, y + 13, (width - 86) * percent / 100, 3);
    graphics.setColor(39636);
    graphics.fillRect(x + 8, y + 14, (width - 86) * percent / 100, 1);
    drawNumberImage(graphics, barIcon, x + width - 8, y + 9, number, 10, 12, false);
    drawIndicator(graphics, x + 8 + (width - 94) * percent / 100, y + 15, flag);
  }


  /**
   * Starts playback of sound 1 with play(-1) once, after continueLevel is set. musicActive keeps
   * later calls from restarting it.
   */
  void endGame()
  {
    if ((game.continueLevel > 0) && (!game.musicActive)) {
      game.musicActive = true;
      GameCanvas.soundManager.load(1);
      GameCanvas.soundManager.play(-1);
    }
  }


  private void resetBoard()
  {
    // Only the first 24 sprites are board pieces. The trailing slots are templates that render
    // copies from.
    for (int i = 0; i < 24; i++)
      sprites[i].active = 0;
    endGame();
    if (startMode == 0)
      level = 5;
    else {
      level = 3;
      startMode = 1000;
    }
    for (int i = 0; i < 6; i++)
      initSprite(i, (short)(MathUtil.random(7 - level) + 4), 2, 2, i % counters[2] * counters[0] + 35, i / counters[2] * counters[1] + 48, 0, 0, 0, 0, 0);

    // Template slots hold types 4 to 9. render reads sprites[20 + type], so the two agree when the
    // array holds 30 sprites.
    for (int i = 0; i < 6; i++)
      initSprite(sprites.length - 6 + i, (short)(4 + i), 0, 2, 0, 0, 0, 0, 0, 0, 0);

    for (int i = 0; i < 13; i++)
      counters[5 + i] = 0;
    counters[18] = 1000;
    counters[19] = 50;
    // 250 is above the 220 rest position, so the first tick without extension clamps it: 250 + 28
    // is not below 220, giving 220.
    counters[4] = 250;
  }


  // Shifts the stacked items down by one slot and puts the new type on top
  private void pushLane(int type, int slot)
  {
    // Moves slots 0 to slot - 1 down one place and writes the new type into slot 0. For slot 2:
    // counters[7] = counters[6], counters[6] = counters[5], counters[5] = type. The slot at index
    // slot is overwritten, so callers pass an empty one.
    for (int j = slot; j > 0; j--) {
      counters[5 + j] = counters[4 + j];
    }
    counters[5] = type;
  }


  // Clears runs of three or more equal items, scores them and compacts the stack; true when the stack is full
  private boolean resolveLanes()
  {
    int run = 1;
    int last = -1;
    // A run is only scored when the value changes, so a run that reaches the seventh slot is
    // handled after the loop. Zero slots never score because of the last > 0 test.
    for (int lane = 0; lane < 7; lane++)
      if (counters[5 + lane] == last) {
        run++;
      } else {
        if (run > 2) {
          if (last > 0) {
            // Each cleared run refills the time bar by 120 per item, capped at 1000.
            counters[18] += 120 * run;
            if (counters[18] > 1000)
              counters[18] = 1000;
            // The first three items give (6 - level) * 5 each, and the k-th item beyond three
            // gives (k - 3) * 2 * (6 - level) * 5. At level 5 a run of four gives 10 + 5 + 5 + 5 =
            // 25.
            for (int k = run; k > 0; k--) {
              if (k > 3) {
                counters[13] += (k - 3) * 2 * (6 - level) * 5;
                spawn((k - 3) * 2 * (6 - level) * 5, counters[3] * counters[0] + 35 + 10 + MathUtil.random(10), counters[4] + 20 + (lane - k) * counters[1] + MathUtil.random(10), 2, 7 + MathUtil.random(4));
              } else {
                counters[13] += (6 - level) * 5;
                spawn((6 - level) * 5, counters[3] * counters[0] + 35 + 10 + MathUtil.random(10), counters[4] + 20 + (lane - k) * counters[1] + MathUtil.random(10), 2, 7 + MathUtil.random(4));
              }

              // Levels are picked from the same threshold row, and counters[17] is the percent
              // reached inside the current band. With thresholds 1000 and 600 around a total of
              // 800, that is 200 * 100 / 400 = 50.
              if (counters[13] + startMode > GameData.thresholds[0][0]) {
                level = 1;
                counters[17] = 0;
              } else if (counters[13] + startMode > GameData.thresholds[0][1]) {
                level = 2;
                counters[17] = ((counters[13] + startMode - GameData.thresholds[0][1]) * 100 / (GameData.thresholds[0][0] - GameData.thresholds[0][1]));
              } else if (counters[13] + startMode > GameData.thresholds[0][2]) {
                level = 3;
                counters[17] = ((counters[13] + startMode - GameData.thresholds[0][2]) * 100 / (GameData.thresholds[0][1] - GameData.thresholds[0][2]));
              } else if (counters[13] + startMode > GameData.thresholds[0][3]) {
                level = 4;
                counters[17] = ((counters[13] + startMode - GameData.thresholds[0][3]) * 100 / (GameData.thresholds[0][2] - GameData.thresholds[0][3]));
              } else {
                // Clears the slot of this item: the run ended just before lane, so item k sits at
                // lane - k.
                counters[17] = ((counters[13] + startMode) * 100 / GameData.thresholds[0][3]); } counters[(5 + lane - k)] = 0;
              spawnEffect((short)3, 2, counters[3] * counters[0] + 35, counters[4] + 20 + (lane - k) * counters[1]);
            }
            run = 1;
            last = counters[(5 + lane)];
            counters[15] = 0;
          } else {
            run = 1;
            last = counters[(5 + lane)];
          }
        } else {
          run = 1;
          last = counters[(5 + lane)]; }
      }
    // A trailing run ends at slot 6, so its item lane sits in counters[11 - lane] and is drawn at
    // row 6 - lane. This path scores and clears but does not refill counters[18] or change level.
    if ((run > 2) && 
      (last > 0)) {
      for (int lane = 0; lane < run; lane++) {
        if (lane > 2) {
          counters[13] += (lane - 2) * 2 * (6 - level) * 5;
          spawn((lane - 2) * 2 * (6 - level) * 5, counters[3] * counters[0] + 35 + 10 + MathUtil.random(10), counters[4] + 20 + (6 - lane) * counters[1] + MathUtil.random(10), 2, 7 + MathUtil.random(4));
        }
        else {
          counters[13] += (6 - level) * 5;
          spawn((6 - level) * 5, counters[3] * counters[0] + 35 + 10 + MathUtil.random(10), counters[4] + 20 + (6 - lane) * counters[1] + MathUtil.random(10), 2, 7 + MathUtil.random(4));
        }

        spawnEffect((short)3, 2, counters[3] * counters[0] + 35, counters[4] + 20 + (6 - lane) * counters[1]);
        counters[(11 - lane)] = 0;
      }
      counters[15] = 0;
    }
    // Compacts the remaining items toward slot 0 in order, closing the gaps left by cleared runs.
    int[] lanes = { 0, 0, 0, 0, 0, 0, 0 };
    int count = 0;
    for (int k = 0; k < 7; k++)
      if (counters[5 + k] > 0) {
        lanes[count] = counters[5 + k];
        count++;
      }
    for (int k = 0; k < 7; k++)
      counters[5 + k] = lanes[k];
    // True when all seven slots are still filled after clearing.
    if (counters[11] > 0) {
      return true;
    }return false;
  }


  private void tick()
  {
    int clear = 1;
    // New rows spawn only when no active sprite is above y 48 or at or below the third row line, 3
    // * counters[1] + 48 - 2.
    for (int i = 0; i < 24; i++)
      if ((sprites[i].active != 0) && ((sprites[i].y >= 3 * counters[1] + 48 - 2) || (sprites[i].y < 48))) {
        clear = 0;
        break;
      }
    if (clear != 0) {
      // Fills one row just above y 48. free counts down before use, so columns counters[2] - 1
      // down to 0 are taken in that order.
      int free = counters[2];
      for (int slot = 0; (slot < 24) && (free >= 1); slot++)
        if (sprites[slot].active == 0) {
          free--;
          int roll = MathUtil.random(100);
          // A special type 57 or 61 can appear only after the 50-tick cooldown ends, and then only
          // on a roll of 4 or less.
          if ((counters[19] <= 0) && (roll <= 4)) {
            counters[19] = 50;
            int type;
            if (MathUtil.random(2) == 0)
              type = 57;
            else {
              type = 61;
            }
            initSprite(slot, (short)type, 2, 2, free % counters[2] * counters[0] + 35, 48 - counters[1], 0, 0, 0, 0, 0);
          } else {
            initSprite(slot, (short)(MathUtil.random(7 - level) + 4), 2, 2, free % counters[2] * counters[0] + 35, 48 - counters[1], 0, 0, 0, 0, 0);
          }
        }
    }
    if (counters[19] > 0)
      counters[19] -= 1;
    // Any sprite still above y 48 makes the whole board slide down 5 px this tick.
    int low = 0;
    for (int i = 0; i < 24; i++)
      if ((sprites[i].active != 0) && (sprites[i].y < 48)) {
        low = 1;
        break;
      }
    if (low != 0) {
      for (int i = 0; i < 24; i++)
        if (sprites[i].active != 0)
          sprites[i].y += 5;
    }
    // While a key holds counters[12] at 13, the beam top rises by 13 per tick down to y 48;
    // otherwise it drops back 28 per tick to 220.
    if (counters[12] > 0)
    {
      if (counters[4] - counters[12] > 48)
        counters[4] -= counters[12];
      else
        counters[4] = 48;
    }
    else {
      if (counters[4] + 28 < 220)
        counters[4] += 28;
      else
        counters[4] = 220;
    }
    for (int i = 0; i < 24; i++) {
      // Integer division maps x = column * counters[0] + 35 back to its column, so only sprites in
      // the beam's column are tested against the 4 px wide strip from the beam top to the screen
      // bottom.
      if ((sprites[i].active != 0) && ((sprites[i].x - 35) / counters[0] == counters[3])) {
        int[] bounds = { counters[3] * counters[0] + 35 - 2, counters[4], 4, 320 - counters[4] };

        if (MathUtil.collides(sprites[i].hitbox(50), bounds) == 1)
        {
          sprites[i].active = 0;
          if (sprites[i].type == 57) {
            counters[18] = 1000;
            spawnEffect((short)60, 2, sprites[i].x, sprites[i].y);
            spawnEffect((short)3, 2, sprites[i].x, sprites[i].y);
          }
          else if ((sprites[i].type != 58) && (sprites[i].type != 61)) {
            if (sprites[i].type == 59) {
              spawnEffect((short)3, 2, sprites[i].x, sprites[i].y);
              counters[13] += (6 - level) * 150;
              spawn((6 - level) * 150, sprites[i].x, sprites[i].y, 2, 9);
            }
            else {
              // Stores the type in the first empty slot. If all seven are full, the caught item is
              // dropped.
              int k = 0;
              while (k < 7) {
                if (counters[5 + k] == 0) {
                  pushLane(sprites[i].type, k);
                  counters[14] = (sprites[i].type - 4);
                  counters[15] = 3;
                  break;
                }
                k++;
              }
              // Matches resolve here only once the seventh slot fills. If resolving leaves it
              // filled, the game ends with state 42.
              if (counters[11] != 0) {
                if (resolveLanes()) {
                  savedScore = counters[13];
                  if (startMode == 0)
                    game.recordScore(0, counters[13]);
                  state = 42;
                }
                resolveLanes();
              }
            }
          }
          else
          {
            spawnEffect((short)3, 2, sprites[i].x, sprites[i].y);
            for (int k = 0; k < 7; k++)
              if (counters[5 + k] > 0) {
                spawnEffect((short)3, 2, counters[3] * counters[0] + 35, counters[4] + 20 + k * counters[1]);
                counters[5 + k] = 0;
              }
          }
        }
      }
    }
    if (counters[15] > 0)
      counters[15] -= 1;
    // Every 20 frames, one to three random slots are switched to kind 3 if they are active.
    if (GameCanvas.frameCounter % 20 == 0) {
      int toks = MathUtil.random(3) + 1;
      for (int m = toks; m > 0; m--) {
        byte index = (byte)MathUtil.random(24);
        if (sprites[index].active != 0) {
          sprites[index].setKind(3);
        }
      }
    }
    // The shown progress only counts upward. Passing 100 wraps it to 0 and spawns a message at
    // screen centre.
    if (counters[16] != counters[17]) {
      counters[16] += 1;
      if (counters[16] > 100) {
        counters[16] = 0;
        spawn(0, 120, 160, 1, 20);
      }
    }
    updateAll2();
    // The bar falls 4 per tick, so a full 1000 runs out after about 250 ticks without a refill.
    if (counters[18] < 0) {
      savedScore = counters[13];
      if (startMode == 0)
        game.recordScore(0, counters[13]);
      state = 42;
    } else {
      counters[18] -= 4;
    }
  }


  private void render(Graphics graphics)
  {
    // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, placing the background's bottom edge at y 320.
    graphics.drawImage(images[0], 0, 320, 36);
    ClipUtil.setClip(0, 0, 240, 320);
    for (int i = 0; i < 24; i++)
      if (sprites[i].active != 0)
        sprites[i].draw(graphics, 0, 0);
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(8933376);
    graphics.fillRoundRect(counters[3] * counters[0] + 35 - 2, counters[4], 4, 320 - counters[4] + 20, 10, 10);
    graphics.setColor(16304152);
    graphics.fillRect(counters[3] * counters[0] + 35 - 2 + 1, counters[4] + 1, 2, 320 - counters[4]);
    // The stack is drawn by moving each type's template sprite under the beam top, one row per
    // slot. Only the first six slots are drawn.
    for (int i = 0; i < 6; i++)
    {
      if (counters[5 + i] > 0) {
        ClipUtil.setClip(0, 0, 240, 320);
        sprites[20 + counters[(5 + i)]].x = (counters[3] * counters[0] + 35);
        sprites[20 + counters[(5 + i)]].y = (counters[4] + 20 + i * counters[1]);
        sprites[20 + counters[(5 + i)]].draw(graphics, 0, 0);
      }
    }
    for (int i = 0; i < effectCount; i++)
      if (effects[i].state != 0)
        effects[i].draw(graphics, 0, 0);
    // images[2] holds 40 px frames side by side, and counters[14] (type - 4) picks the frame for
    // the last caught item.
    if (counters[15] > 0) {
      graphics.setClip(counters[3] * counters[0] + 35 - 20, counters[4], 40, 40);
      graphics.drawImage(images[2], counters[3] * counters[0] + 35 - 20 - counters[14] * 40, counters[4], 0);
    }
    // Alternating flag each frame makes the bar's marker switch between its two frames.
    if (GameCanvas.frameCounter % 2 == 0)
      drawProgressBar(graphics, 0, 0, 240, counters[18] / 10, counters[13], true);
    else {
      drawProgressBar(graphics, 0, 0, 240, counters[18] / 10, counters[13], false);
    }
    graphics.setClip(counters[3] * counters[0] + 35 - 2, 268, 34, 52);
    graphics.drawImage(images[1], counters[3] * counters[0] + 35 - 2, 268, 0);
    if ((GameCanvas.state == -5) && (state == 47))
      MathUtil.drawSoftKey(graphics, game.iconImage, 3);
  }


  private void handleKeyPress4(int key)
  {
    switch (key) {
    case 50:  
    case 53:  
    case 2:  
    case 5:  
      counters[12] = 13;
      break;
    case 54:  
    case 6:  
      // The column changes only while the beam is fully retracted at 220.
      if ((counters[3] < counters[2] - 1) && (counters[4] == 220))
        counters[3] += 1;
      break;
    case 52:  
    case 4:  
      if ((counters[3] > 0) && (counters[4] == 220))
        counters[3] -= 1;
      break;
    case 10:  
      // Key 10 leaves play by setting state to -4 with the menu cursor on entry 1.
      game.menuCursor = 1;
      GameCanvas.state = -4;
      break;
    default:
      break;
    }
  }


  public void resumeWaiting(int key)
  {
    switch (key) {
    case 50:
    case 53:
    case 2:
    case 5:
      // Releasing the extend key stops the beam and resolves the stack, ending the game if all
      // seven slots stay full.
      counters[12] = 0;
      if (resolveLanes()) {
        savedScore = counters[13];
        if (startMode == 0) {
          game.recordScore(0, counters[13]);
        }
        state = 42;
      }
      resolveLanes();
      break;
    default:
      break;
    }
  }

  /*
  * Runs the per-frame logic, drawing and key handling for three mini-game modes that share one
  * sprite pool, one popup-effect pool and one counters array whose slots mean different things in
  * each mode. The first mode has a player who moves sideways while items fall from the top, with a
  * draining bar in counters[3]. The second mode has numbered targets that rise up two lanes and are
  * hit with digit keys, with a draining time bar in counters[0]. The third mode has a player
  * landing on rows of blocks. Each mode's reset method must run before its update, paint and key
  * methods, because those methods read the counter slots that the reset sets.
  */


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
        // In bonus play this overwrites the static startMode with 600, and advanceStage then adds that
        // to the score.
        if (startMode == 0) {
            level = 5;
        } else {
            level = 3;
            startMode = 600;
        }

        initSprite(0, 0, 2, 2, 120, 320, 0, 8, 0, 0, 0);
        sprites[0].setKind(2);
    }


    /**
     * Rewards a catch. At level 5 it adds (6-5)*10+10 = 20 points, and at level 1 it adds 60. It
     * spawns a popup showing that value 40 px above the player.
     */
    private void advanceStage() {
        boolean shouldAdvance;
        if (sprites[0].kind == 2) {
            sprites[0].setKind(8);
        }
        counters[2] += (6 - level) * 10 + 10;
        spawn((6 - level) * 10 + 10, sprites[0].x,

                sprites[0].y - 40, 2, 9);
        shouldAdvance = false;
        // Only one step is taken per call, and each level compares against its own column of
        // GameData.thresholds[1]. For example, level 5 uses column 3 and drops to level 4
        // once the score plus startMode passes it. Level 1 has no case, so it never changes.
        switch (level) {
            case 2:
                if (counters[2] + startMode > GameData.thresholds[1][0]) {
                    level = 1;
                    shouldAdvance = true;
                }
                break;
            case 3:
                if (counters[2] + startMode > GameData.thresholds[1][1]) {
                    level = 2;
                    shouldAdvance = true;
                }
                break;
            case 4:
                if (counters[2] + startMode > GameData.thresholds[1][2]) {
                    level = 3;
                    shouldAdvance = true;
                }
                break;
            case 5:
                if (counters[2] + startMode > GameData.thresholds[1][3]) {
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

        sprites[0].setKind(9);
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
        int index = initSprite(-1, (short) levelCodes[0][MathUtil.random(levelCodes[0].length)], 2, 2,
        MathUtil.random(208) - 30 * counters[0] + 16, 0 - MathUtil.random(100) - 20, 10, 4, 0,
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
        int index = initSprite(-1, (short) levelCodes[1][MathUtil.random(levelCodes[1].length)], 2, 2,
        MathUtil.random(208) - 30 * counters[0] + 16, 0 - MathUtil.random(100) - 20, 10, 4, 0,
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
        if (MathUtil.random(100) < 25) {
        for (int i = 0; i < 5; i++) {
        int spriteType = 0;
        if (MathUtil.random(100) < 65) {
        spriteType = 58;
        } else {
        spriteType = 57;
        }

        int index = initSprite(-1, spriteType, 2, 2,
        MathUtil.random(208) - 30 * counters[0] + 16, 0 - MathUtil.random(100) - 20, 10, 4,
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

        // Starts at 1 to skip the player. Once an item is on screen, its speed grows by one
        // per tick up to 8+(5-level)*3, which is 8 at level 5 and 20 at level 1.
        for (int i = 1; i < spriteCount; i++) {
        if (sprites[i].active > 1) {
        if (sprites[i].y > 0) {
        if (sprites[i].speed < 8 + (5 - level) * 3) {
            sprites[i].speed++;
        }
        }
        }
        }

        if (counters[1] != 0) {
        // counters[1] is -1, 0 or 1, so sprite 0's speed field serves as its step size here.
        // The result is clamped to x 10..230.
        sprites[0].x += sprites[0].speed * counters[1];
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
            if (startMode == 0) {
                game.recordScore(1, counters[2]);
            }
            state = 42;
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
        if (GameCanvas.state == -5 && state == 48) {
            MathUtil.drawSoftKey(graphics, game.iconImage, 3);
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
            if (sprites[0].kind != 9) {
        counters[1] = -1;
        if (sprites[0].kind != 7) {
        sprites[0].setKind(7);
        }
        }
            break;
        case 6:
        case 54:
            if (sprites[0].kind != 9) {
        counters[1] = 1;
        if (sprites[0].kind != 6) {
        sprites[0].setKind(6);
        }
        }
            break;
        // Key 10 opens the menu by setting the cursor and queuing pending key -4.
        case 10:
            game.menuCursor = 1;
            GameCanvas.state = -4;
            break;
        }
    }


    /**
     * Releasing any direction key stops movement and returns to state 2, except during penalty
     * state 9, which only other code can end.
     */
    void resumeSwapping(int key) {
        switch (key) {
        case 4:
        case 6:
        case 52:
        case 54:
            if (sprites[0].kind != 9) {
        counters[1] = 0;
        if (sprites[0].kind != 2) {
        sprites[0].setKind(2);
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
        if (startMode == 0) {
        level = 5;
        } else {
        level = 3;
        startMode = 200;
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
        short spriteType = (short) (MathUtil.random(2) + 1);
        int index = 0;

        // A special value (4 at about 60%, otherwise 6) is rolled only when neither power timer is
        // running, so powers never stack. Normal targets get value 1..3, which is the digit drawn
        // on them.
        if (MathUtil.random(100) <= 7 && counters[5] <= 0 && counters[7] <= 0) {
            int specialKind;
            if (MathUtil.random(100) < 60) {
                specialKind = 4;
            } else {
                specialKind = 6;
            }
            index = initSprite(-1, spriteType, 2, 2, MathUtil.random(70) + 40,
                               330 + MathUtil.random(40), 6, 9 - level / 2, 0, 30,
                               specialKind);
        } else {
            index = initSprite(-1, spriteType, 2, 2, MathUtil.random(70) + 40,
                               330 + MathUtil.random(40), 6, 9 - level / 2, 0, 30,
                               MathUtil.random(3) + 1);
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
        if (MathUtil.random(100) > 50) {
        // Every 90 frames a coin flip adds (6-level)/2 extra targets. Integer division gives 0 at
        // level 5, 1 at levels 3 and 4, and 2 at levels 1 and 2.
        for (int i = 0; i < (6 - level) / 2; i++) {
        for (int j = 0; j < 5; j++) {
        int index = initSprite(-1, 1, 2, 2, MathUtil.random(70) + 40,
                               330 + MathUtil.random(40), 6, 9 - level / 2, 0, 30,
                               MathUtil.random(3) + 1);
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
        sprites[i].setKind(1);

        spawnEffect((short) 3, 2, sprites[i].x, sprites[i].y);
        switch (sprites[i].value) {
            // Hitting another value-4 target during auto-hit restarts the timer at 100.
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
        sprites[0].setKind(8);
        }
        }
        }
        }

        if (counters[7] > 0) {
        counters[7]--;

        for (int i = 0; i < sprites.length; i++) {
        if (sprites[i].active > 1) {
        // Sprites touching this 3-px strip at y counters[8] are turned into value 1 with kind 21.
        // The value != 1 check stops them from being converted again each tick.
        int[] beam = new int[] { 19, counters[8], 80, 3 };
        if (sprites[i].value != 1 &&
            MathUtil.collides(sprites[i].hitbox(50), beam) > 0) {
        sprites[i].setKind(21);
        sprites[i].value = 1;
        }
        }
        }
        }
        if (counters[3] > 0) {
        counters[3]--;
        }

        // When time is used up, the score is saved and recorded under id 2 unless in bonus play,
        // and state moves to 42.
        if (counters[0] <= 0) {
            savedScore = counters[2];
            if (startMode == 0) {
                game.recordScore(2, counters[2]);
            }
            state = 42;
        } else {
            counters[0] -= 3;
        }

        // Sprite 0 walks 4 px per tick between x 170 and 224. At each end its speed becomes
        // ±21 and counts toward ±1, so it waits 20 ticks before walking back.
        if (sprites[0].speed == 1) {
        if (sprites[0].kind == 2 || sprites[0].kind == 6) {
        sprites[0].x += 4;
        if (sprites[0].kind != 6) {
        sprites[0].setKind(6);
        }
        if (sprites[0].x > 224) {
        sprites[0].speed = -21;
        sprites[0].setKind(2);
        }
        }
        } else {
        if (sprites[0].speed == -1) {
        if (sprites[0].kind == 2 || sprites[0].kind == 7) {
        sprites[0].x -= 4;
        if (sprites[0].kind != 7) {
        sprites[0].setKind(7);
        }
        if (sprites[0].x < 170) {
        sprites[0].speed = 21;
        sprites[0].setKind(2);
        }
        }
        } else {
        if (sprites[0].speed > 1) {
        sprites[0].speed--;
        } else {
        if (sprites[0].speed < -1) {
            sprites[0].speed++;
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
        ClipUtil.setClip(0, 0, 240, 320);
        sprites[0].draw(graphics, 0, 0);
        ClipUtil.setClip(26, 58, 110, 223);

        for (int i = 1; i < spriteCount; i++) {
        if (sprites[i].active != 0) {
        sprites[i].draw(graphics, 0, 0);
        // The digit is hidden on beamed targets (kind 21), whose value has been forced to 1.
        if (sprites[i].kind != 21) {
            drawNumberImage(graphics, digitImage, sprites[i].x + 4,
                            sprites[i].y - 8, sprites[i].value, 8, 11, true);
        }
        // images[6] is a strip of 32-px icons. Values 4 and 5 use offsets 32 and 64 from
        // (value-3)*32, and value 6 uses offset 128.
        switch (sprites[i].value) {
            case 4:
            case 5:
                ClipUtil.applyClip(graphics, sprites[i].x - 16, sprites[i].y + 8, 32, 24);
                graphics.drawImage(images[6],
                                   sprites[i].x - 16 - (sprites[i].value - 3) * 32,
                                   sprites[i].y + 10, 0);
                break;
            case 6:
                ClipUtil.applyClip(graphics, sprites[i].x - 16, sprites[i].y + 8, 32, 24);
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
        if (GameCanvas.state == -5 && state == 49) {
            MathUtil.drawSoftKey(graphics, game.iconImage, 3);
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
            GameCanvas.state = -4;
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
            sprites[0].setKind(8);
        } else if (counters[5] < 1) {
        counters[4] = 3;
        counters[1] = 0;
        counters[0] -= 50;
        sprites[0].setKind(9);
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
        if (startMode == 0) {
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

        if (sprites[0].kind != 16 && previous == 1) {
        sprites[0].setKind(16);
        }

        for (int other = 0; other < sprites.length; other++) {
        if (other != spriteIndex) {
        for (int t = 0; t < types.length; t++) {
        if (sprites[other].type == types[t] &&
            sprites[other].active > 0) {
        int[] box = sprites[spriteIndex].hitbox(50);
        int[] otherBox = sprites[other].hitbox(50);
        // A landing counts only if the boxes overlap now but would not with box[1] raised by
        // distance, so the contact was made during this tick's fall.
        if (MathUtil.collides(box, otherBox) > 0) {
        box[1] -= distance;
        if (MathUtil.collides(box, otherBox) <= 0) {
        // Snaps the sprite to one pixel above the support's box[1] and copies its mode, so the
        // sprite moves with it. Type 36 forces both sprites' speed to 1; any other type passes
        // its own speed on.
        sprites[spriteIndex].y = otherBox[1] - 1;
        sprites[spriteIndex].mode = sprites[other].mode;
        if (sprites[other].type == 36) {
        sprites[spriteIndex].speed = 1;

        sprites[other].speed = 1;
        } else {
        sprites[spriteIndex].speed = sprites[other].speed;
        }
        counters[0] = 0;
        counters[8] = 0;
        // The landing state 2 is set only on the tick the sprite goes from not landed to landed.
        if (previous == 1) {
        sprites[0].setKind(2);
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
        if (MathUtil.random(100) <= skipChance || skipped >= maxSkip) {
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

  /*
  * Runs the per-frame update, paint and key handling for three game modes that share one set of
  * fields. In every mode sprites[0] is the player, and the counters array holds that mode's clocks,
  * speeds and score, so each counter index means something different per mode. Key handlers only
  * set counters or player modes; the next update reads them, and the paint method then draws from
  * the same values. When the player fails, the score in counters[2] is copied to savedScore, passed
  * to game.recordScore only while startMode is 0, and state becomes 42.
  */

    int scratch = 0;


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
            if (startMode == 0) game.recordScore(3, counters[2]);
            state = 42;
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
                    (sprites[i].type==36) &&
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
                sprites[0].setKind(17);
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
                    sprites[i].speed += 3;
            }
        }

        // Keep the player inside the screen
        if ( sprites[0].kind != 17 ) {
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
            counters[12] = 480 + MathUtil.random(240);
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
            if ((sprites[i].active != 0) && (sprites[i].type == 43)){
                sprites[i].draw(graph,0,0);
            }
        }

        // Paint all other sprites
        for(int i=0;i<spriteCount;i++) {
            if ((sprites[i].active != 0) && (sprites[i].type != 43)){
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
        // The score is drawn only when GameCanvas.state is -5 and state is 50.
        if( (GameCanvas.state == -5) && (state == 50))
            MathUtil.drawSoftKey( graph, game.iconImage, 3);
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
            if (counters[8] == 0) sprites[0].setKind(14);
            break;

        case 6:
        case 54:     /* move user to the right */
            if (counters[8] == 0) {
                counters[10] = 4;
                // setKind is only called when the player is not already in this action, so a
                // repeated press does not call it again.
                if (sprites[0].kind != 6) {
                    sprites[0].setKind(6);         // animation of user moving right
                }
            }
            break;

        case 4:     /* move user to the left */
        case 52:
            if (counters[8] == 0) {
                counters[10] = -4;     // movement speed
                if (sprites[0].kind != 7)
                    sprites[0].setKind(7);      // animation of user moving left
            }
            break;

        // Sets menuCursor to 1 and GameCanvas.state to -4.
        case 10:
            game.menuCursor = 1;
            GameCanvas.state = -4;
            break;
        }
    }


    /**
     * Releasing any direction key stops movement, and returns the player to mode 2 only if it was
     * still in walking action 6 or 7.
     */
    void resumeFalling(int action)
    {
        switch(action) {
        case 6:
        case 54:         /* stop moving right */
        case 52:
        case 4:         /* stop moving left */
            counters[10] = 0;
            if (sprites[0].kind == 7 || sprites[0].kind == 6)
                sprites[0].setKind(2);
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
        if (startMode == 0) {
            level = 5;          // level
        } else {
            level = 5;
            startMode = 1;
        }
        initSprite( 0, 29, 2, 6, 25, 170, 0, 10, 0, 0, 0);
    }


    /**
     * Awards (6-level)*10 points, e.g. 10 at level 5, and lowers the level by at most one step per
     * call once score plus startMode passes that level's entry in GameData.thresholds[4].
     */
    private void updateDifficulty()
    {
        counters[2] = counters[2] + (6-level) * 10;   // increase score by difficulty
        spawn( (6-level)*10,sprites[0].x, sprites[0].y-40, 2, 9);
        sprites[0].setKind(20);

        boolean changeLevel = false;

        // Check for level up
        switch(level) {
        case 2:
            if (counters[2]+startMode > GameData.thresholds[4][0]) {
                level = 1;
                changeLevel = true;
            }
            break;
        case 3:
            if (counters[2]+startMode > GameData.thresholds[4][1]) {
                level = 2;
                changeLevel = true;
            }
            break;
        case 4:
            if (counters[2]+startMode > GameData.thresholds[4][2]) {
                level = 3;
                changeLevel = true;
            }
            break;
        case 5:
            if (counters[2]+startMode > GameData.thresholds[4][3]) {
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
                short sprite = (short)levelCodes[0][MathUtil.random(levelCodes[0].length)];
                int attr = 0;
                int k = 0;
                // Once the cooldown is over, about 4 in 100 spawns carry value 1 (60%) or 2 (40%),
                // and the 200-frame cooldown restarts.
                if ((counters[6] <= 0 ) && (MathUtil.random(100)
                    <= 3)) {
                    int message = 0;
                    if (MathUtil.random(100) < 60) value = 1;
                    else value = 2;
                    counters[6] = 200;
                    // New sprites appear off the right edge, at x 260 to 359 and y 50 to 319.
                    k = initSprite(-1, sprite, 2,
                        6, 240+MathUtil.random(100)+20,
                        MathUtil.random(270)+50, 9, 10, 0, 0, value);

                } else {
                    k = initSprite(-1, sprite, 2,
                        6, 240+MathUtil.random(100)+20,
                        MathUtil.random(270)+50, 9, 10, 0, 0, 0);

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
                    if (MathUtil.random(100) < (60+(level*10))) {
                        kind  = (short)levelCodes[1][0];
                        value = 6;
                    } else {
                        kind  = (short)levelCodes[1][1];
                        value = 13;
                    }
                    // y is a multiple of 30 from 50 to 320.
                    int k = initSprite(-1, kind, 2,
                            6, 240+MathUtil.random(100)+40,
                            MathUtil.random(10)*30+50, 9, value, 0, 0, 9);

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
                    if (MathUtil.random(100) < (60+(level*10))) {
                        kind  = (short)levelCodes[1][0];
                        value = 6;
                    } else {
                        kind  = (short)levelCodes[1][1];
                        value = 13;
                    }
                    // These spawns sit only at y 48 or 328.
                    int k = initSprite(-1, kind, 2,
                            6, 240+MathUtil.random(100)+40,
                            48+MathUtil.random(2)*280, 9, value, 0, 0, 9);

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
            if (startMode == 0) game.recordScore(4, counters[2]);
            sprites[0].setKind(12);
            state = 42;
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
                    ClipUtil.applyClip(graph, sprites[i].x+8, sprites[i].y-12, 32, 24);
                    graph.drawImage(images[3], sprites[i].x+8-
                             (32 *(sprites[i].value-1)), sprites[i].y - 12, 0);
                }
            }
        }

        // Flash user
        if ((counters[4] > 0) && (GameCanvas.frameCounter % 2 == 0) &&
            (state != 42)) {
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
                            ((5 - counters[5])* 62) - 31,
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

        if((GameCanvas.state == -5) && (state == 51))
            MathUtil.drawSoftKey( graph, game.iconImage, 3);
    }


    /**
     * Holding a thrust key sets counters[0], which updateWorld turns into upward acceleration;
     * resumeMatching clears it.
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
            GameCanvas.state = -4;
        }
    }


    void resumeMatching(int action)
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

        if( startMode == 0) {
            level = 5;
        } else { // startMode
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
            temp = temp.concat("" + (1+MathUtil.random(9)));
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

            int side = MathUtil.random(2);
            // Side 0 starts at x -30 with mode 7, which updateSprites moves right; side 1 starts
            // at x 270 with mode 9, which moves left.
            int x = side*300-30;
            int start = 0;
            value = randomNumber( digits);

            k = initSprite(-1, 36, 2,
                           6+side, x, MathUtil.random(250)+50,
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
                    sprites[i].speed += 2;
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
            if (startMode == 0) game.recordScore(5, counters[2]);
            state = 42;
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

  /*
  * Runs the per-frame update, drawing and key handling for three play modes that share one sprite
  * pool, one effect pool and the counters array, with each mode giving the counter slots its own
  * meaning. In the digit mode, handleKeyPress2 feeds handleDigit, which picks a moving sprite by
  * the first digit of its value and clears it digit by digit, while drawBackdrop draws the progress
  * so far. In the steering mode, resetState places sprite 0, handleKeyDown and handleKeyUp latch
  * direction keys, updateGame turns them into velocity and spawns sprites in bursts, and drawGame2
  * draws the result. In the grid mode, resetToLevelOne, loadLevel and buildLevel lay out cells, one
  * of which shows a different frame, and drawLevel runs the reveal and the timer. updateGame and
  * drawLevel end a round by copying counters[2] into savedScore and setting state to 42.
  */

	
	/**
	 * Draws the digit mode: a tiled top strip, every live sprite with a badge of its number, the
	 * effects, the blinking bar, and the penalty image while the lockout runs.
	 */
	private void drawBackdrop(Graphics graphics) {
        // Eight tiles 32 pixels apart cover 256 pixels, enough for the 240-pixel-wide screen used
        // elsewhere.
        for (int xPosition = 0; xPosition < 8; xPosition++) {
            graphics.drawImage(this.images[0], xPosition * 0x20, 0, 0);
        }
		
		// counters[4] walks right 2 per frame. Past 240 it restarts at -50 to -129 with a new
		// counters[5] in 40..259.
		this.counters[4] = this.counters[4] + 2;
		if (this.counters[4] > 240) {
			this.counters[4] = -MathUtil.random(80) - 50;
			this.counters[5] = MathUtil.random(220) + 40;
		}
		
		
		// counters[6] walks left 2 per frame. Below -50 it restarts at 240..319 with a new
		// counters[7] in 40..259.
		this.counters[6] = this.counters[6] - 2;
		if (this.counters[6] < -50) {
			this.counters[6] = MathUtil.random(80) + 240;
			this.counters[7] = MathUtil.random(220) + 40;
		}

		for (int xPosition = 0; xPosition < this.spriteCount; xPosition++) {
            if (this.sprites[xPosition].active == 0) continue;
			this.sprites[xPosition].draw(graphics, 0, 4);
            // Kind 13 is set by handleDigit on a cleared sprite, so a cleared sprite still draws
            // but loses its badge.
            if (this.sprites[xPosition].kind == 0x0D) continue;           
            // For the selected sprite, the last argument is the typed prefix: value 4527 with 527
            // left gives the divisor "1000", the first 3+1 characters of the string, and 4527/1000
            // = 4. The third argument is (digit count - 1)/2, which is 1 for four digits.
            if (xPosition == this.counters[8]) drawBadge(graphics, this.sprites[xPosition].x, this.sprites[xPosition].y - 9, (new StringBuffer().append("").append(this.sprites[xPosition].value).toString().length() - 1) / 2, (this.sprites[xPosition].mode - 7) / 2, this.counters[0], this.sprites[this.counters[8]].value / Integer.parseInt("1000000000000000000".substring(0, new StringBuffer().append("").append(this.counters[0]).toString().length() + 1)));
            else drawBadge(graphics, this.sprites[xPosition].x, this.sprites[xPosition].y - 9, (new StringBuffer().append("").append(this.sprites[xPosition].value).toString().length() - 1) / 2, (this.sprites[xPosition].mode - 7) / 2, this.sprites[xPosition].value, -1);
        }
        for (int i = 0; i < this.effectCount; i++) {
            if (this.effects[i].state == 0) continue;
			this.effects[i].draw(graphics, 0, 0);
        }
        // The boolean flips each frame, so the bar alternates between two looks. counters[3] is
        // capped at 1000, so counters[3]/10 stays within 0..100.
        if (GameCanvas.frameCounter % 2 == 0) this.drawProgressBar(graphics, 0, 0, 240, this.counters[3] / 10, this.counters[2], true);
		else this.drawProgressBar(graphics, 0, 0, 240, this.counters[3] / 10, this.counters[2], false);
		// counters[9] is the lockout set by handleDigit (5 on a miss, 10 on a wrong digit). The
		// image shows once per frame until it reaches 0, and the full-screen clip undoes any clip
		// left by earlier draws.
		if (this.counters[9] > 0){
			this.counters[9]--;
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(this.images[3], 112, 168, 0);		
		}
		
		if (GameCanvas.state == -5 && this.state == 52){
				MathUtil.drawSoftKey(graphics, this.game.iconImage, 3);
		}
	}

	
    /**
     * With no target (counters[8] == -1), the digit selects the first sprite with active 2 whose
     * value starts with it. With a target, the digit must match the first remaining digit in
     * counters[0]. Matching the last digit clears the sprite and rewards the player. A mismatch
     * drops the target and applies a penalty.
     */
    private void handleDigit(int number) {      	   	
    	// Input is ignored while the lockout counter runs.
    	if (this.counters[9] > 0) return;
    	if (this.counters[8] == -1) {    		
    		// pick the active sprite whose value starts with the typed digit
    		for (int i = 0; i < this.sprites.length; i++) {
    			if (this.sprites[i].active != 2) continue;
    			if (number != Integer.parseInt(new StringBuffer().append("").append(this.sprites[i].value).toString().substring(0, 1))) continue;
				this.counters[8] = i;
				// counters[0] keeps the digits still to type, e.g. value 4527 leaves 527.
				this.counters[0] = Integer.parseInt(new StringBuffer().append("").append(this.sprites[i].value).toString().substring(1));
				break;
			}
    		
    		if (this.counters[8] == -1) {    			
	    		// The penalty grows as level falls: 70 at level 5, 350 at level 1.
	    		this.counters[3] -= (6 - this.level) * 70;     		    			
    			this.counters[9] = 5;
    		}
    		return;
		} else {    		
			if (this.sprites[this.counters[8]].active == 2) {
				if (number == Integer.parseInt(new StringBuffer().append("").append(this.counters[0]).toString().substring(0, 1))) {
	    			// Typing 5 against 527 leaves 27. A single remaining digit means this key
	    			// finishes the sprite.
	    			if (this.counters[0] > 9) this.counters[0] = Integer.parseInt(new StringBuffer().append("").append(this.counters[0]).toString().substring(1));
	    			else {
	    				// The cleared sprite is pulled back inside x 10..230 so its clear
	    				// animation is on screen.
	    				if (this.sprites[this.counters[8]].x < 10) this.sprites[this.counters[8]].x = 10;
	    				if (this.sprites[this.counters[8]].x > 230) this.sprites[this.counters[8]].x = 230;
	    				this.sprites[this.counters[8]].mode = 8;
		    			this.sprites[this.counters[8]].speed = -8;
						this.sprites[this.counters[8]].setKind(13);
		    			this.counters[0] = 0;
		    			this.counters[1]--;
		    			// The score reward is 30 at level 5 and 110 at level 1.
		    			this.counters[2] += (6 - this.level) * 20 + 10;
		    			spawnEffect((short)3, 2, this.sprites[this.counters[8]].x, this.sprites[this.counters[8]].y);		    			
		    			// counters[1] counts the sprites left to clear. While counters[11] is at
		    			// most 2, reaching zero drops level, sets counters[11] to 4 and refills
		    			// the bar by 200. After that, each clear adds 100 and spawns a reward
		    			// instead.
		    			if (this.counters[11] <= 2){
		    				if (this.counters[1] <= 0){
		    					this.level--;
		    					this.counters[11] = 4;
		    					// This uses the level after the decrement, e.g. level 4 gives 14.
		    					this.counters[10] = 30 - this.level * 4;
		    		    		spawn(0, this.sprites[this.counters[8]].x, this.sprites[this.counters[8]].y, 1, 12);		    					    		    				    		    		
			    				this.counters[3] += 200;
		    				}
		    			}else{
		    				this.counters[3] += 100;	    			
		    				spawn((6 - this.level) * 20 + 10, this.sprites[this.counters[8]].x, this.sprites[this.counters[8]].y, 2, 12);		    					    		    	
		    			}	    			
		    			// counters[3] never goes above 1000, which keeps the bar width at most
		    			// 100.
		    			if (this.counters[3] > 1000) this.counters[3] = 1000;		    		
		    			this.counters[8] = -1;
	    			}
				} else {
					this.counters[0] = 0;
					this.counters[8] = -1;				
					// A wrong digit costs 130 at level 5 and 250 at level 1, and locks input for
					// 10 frames.
					this.counters[3] -= 100 + (6 - this.level) * 30;   
					this.counters[9] = 10;
				}
			} else {
				this.counters[8] = -1;
				// The target is gone, so the same digit is retried as a new selection. This
				// recurses only once, because counters[8] is now -1.
				this.handleDigit(number);
			}
		}
    }

        
    private void handleKeyPress2(int keyCode) {
        // Key codes 48..57 are the ASCII digits '0'..'9'.
        if (keyCode > 47 && keyCode < 58) this.handleDigit(keyCode - 48);
		switch (keyCode) {
            // Key 10 sets menuCursor to 1 and GameCanvas.state to -4.
            case 10: {
                this.game.menuCursor = 1;
                GameCanvas.state = -4;
                break;
            }
        }
    }

    
    private void onKeyRepeat2(int keyCode) {
    }


	/**
	 * Prepares the steering mode: clears every sprite, zeroes counters 0..11, starts the spawn
	 * countdown at 5 and fills counters[12], the bar that drawGame2 shows, to 1000.
	 */
	private void resetState() {
		for (int i = 0; i < this.sprites.length; i++) this.sprites[i].active = 0;
		this.endGame();		
		this.counters[0] = 0;
		this.counters[1] = 0;
		this.counters[2] = 0;
		this.counters[3] = 0;
		this.counters[4] = 0;
		this.counters[5] = 0;
		this.counters[6] = 0;
		this.counters[7] = 0;
		this.counters[8] = 0;
		this.counters[9] = 5;
		this.counters[10] = 0;
		this.counters[11] = 0;
		this.counters[12] = 1000;
		if (GameHud.startMode == 0) this.level = 5;
		else this.level = 5; 		
		// Slot 0 becomes the player sprite that updateGame steers and clamps.
		this.initSprite(0, 29, 2, 6, 150, 170, 0, 8, 0, 0, 0);
	}

	
	/**
	 * Runs one tick of the steering mode: spawns sprites, moves every sprite, applies the held
	 * keys to sprite 0, then advances the score and the level meter and ends the round when
	 * counters[12] drops below 1.
	 */
	private void updateGame() {
		// Every 30 frames a burst begins: 7 at level 5, 23 at level 1.
		if (GameCanvas.frameCounter % 30 == 0) this.counters[9] = 7 + (5 - this.level) * 4;
		if (this.counters[9] > 0) {			
			// Spawns happen only on multiples of 3 while the count falls. A burst of 7 spawns at 6
			// and 3; a burst of 23 spawns seven times.
			if (this.counters[9] % 3 == 0) {
				/** Sprite type picked at random from the spawn table. */	
				short temp1;
				// This local level is a random index into levelCodes[1], not the level field.
				int level = MathUtil.random(this.levelCodes[1].length);
				temp1 = (short) this.levelCodes[1][level];
				for (int i = 0; i < 5; i++) {
					int t = MathUtil.random(2);
					// t picks the left (x -30) or right (x 270) edge and the matching frame 6 or
					// 7. The y value is -30..349.
					int temp2 = this.initSprite(-1, temp1, 2, 6 + t, t * 300 - 30, MathUtil.random(380) - 30, 4, 5, 0, 30, 1);
					// A new sprite that overlaps another is removed and retried, up to 5 times.
					// The loop stops on the first free spot, or when initSprite returns -1.
					if (temp2 > -1 && (this.findCollision(temp2, this.sprites, null) > -1)) {			
						this.sprites[temp2].active = 0;
					} else break;
				}				
			}
			this.counters[9]--;
		}
		// About one check in four every 130 frames adds a type-58 sprite. counters[11] allows at
		// most two, and none lands within a 40-pixel box of the player.
		if (GameCanvas.frameCounter % 130 == 0 && MathUtil.random(100) < 25 && this.counters[11] < 2){			
			int tempX = MathUtil.random(240);
			int tempY = MathUtil.random(300) + 20;			
			if (Math.abs(this.sprites[0].x - tempX) > 40 || Math.abs(this.sprites[0].y - tempY) > 40) {
				this.initSprite(-1, 58, 2, 2, tempX, tempY, 0, 0, 0, 0, 0);
				this.counters[11]++;
			}
		}
		this.updateAll2();
		this.moveSprites(true);
		if (this.counters[4] > 0) this.counters[4]--;
		// counters[5..8] hold the up, right, down and left key states. Only 1 counts as held; 2
		// means held but overridden by the opposite key.
		boolean[] keys = new boolean[4];;
		if (this.counters[5] == 1) keys[0] = true;
		if (this.counters[6] == 1) keys[1] = true;
		if (this.counters[7] == 1) keys[2] = true;
		if (this.counters[8] == 1) keys[3] = true;
		// A held key pushes the speed to at least 5 in its direction. A released key zeroes the
		// speed only if it points that way and the opposite key is not held.
		if (keys[0]) {
			if (this.counters[1] > -5) this.counters[1] = -5;
		} else {
			if (!keys[2] && this.counters[1] < 0) this.counters[1] = 0; 
		}
		if (keys[1]) {
			if (this.counters[0] < 5) this.counters[0] = 5;
		} else {			
			if (!keys[3] && this.counters[0] > 0) this.counters[0] = 0; 
		}
		if (keys[2]) {
			if (this.counters[1] < 5) this.counters[1] = 5;
		} else {
			if (!keys[0] && this.counters[1] > 0) this.counters[1] = 0; 
		}
		if (keys[3]) {
			if (this.counters[0] > -5) this.counters[0] = -5;
		} else {
			if (!keys[1] && this.counters[0] < 0) this.counters[0] = 0; 
		}
		// Horizontal motion chooses the kind before vertical: kind 7 left, 6 right, 4 up, 5
		// down, 2 still.
		if (this.counters[0] < 0) {
			if (this.sprites[0].kind != 7) this.sprites[0].setKind(7);
		} else if (this.counters[0] > 0) {
			if (this.sprites[0].kind != 6) this.sprites[0].setKind(6);
		} else if (this.counters[1] < 0) {
			if (this.sprites[0].kind != 4) this.sprites[0].setKind(4);
		} else if (this.counters[1] > 0) {
			if (this.sprites[0].kind != 5) this.sprites[0].setKind(5);
		} else {
			if (this.sprites[0].kind != 2) this.sprites[0].setKind(2);
		}
		if (this.counters[1] != 0) {
			this.moveToward(this.sprites[0], this.sprites[0].x, this.sprites[0].y + this.counters[1], Math.abs(this.counters[1]));
		}
		if (this.counters[0] != 0) {
			this.moveToward(this.sprites[0], this.sprites[0].x + this.counters[0], this.sprites[0].y, Math.abs(this.counters[0]));
		}
		// The player is kept within x 10..230 and y 48..305.
		if (this.sprites[0].x < 10) this.sprites[0].x = 10;
		else if (this.sprites[0].x > 230) this.sprites[0].x = 230;
		if (this.sprites[0].y < 48) this.sprites[0].y = 48;
		else if (this.sprites[0].y > 305) this.sprites[0].y = 305;
		this.collide(0);
		if (this.counters[10] > 0) this.counters[10]--;		
		// The meter gains 3 per tick at level 5 and 1 at level 1. When it passes 1000 it drops
		// level and restarts at 0, except at level 1, where it holds at 1000.
		this.counters[3] += (this.level + 1) / 2;
		this.counters[2] += 2;
		if (this.counters[3] > 1000) {
			if (this.level > 1){
				this.level--;
				this.counters[3] = 0;
				this.spawn((6 - this.level) * 10, this.sprites[0].x, this.sprites[0].y - 40, 1, 9);
			}else this.counters[3] = 1000;
		}
		
		// Only when startMode is 0 is the score recorded, under id 6.
		if (this.counters[12] < 1){
			savedScore = this.counters[2];
			if (GameHud.startMode == 0) this.game.recordScore(6, this.counters[2]);
			this.state = 42;	
		}
			
	}


	/**
	 * Draws the steering mode: the background anchored at the bottom left (36 is BOTTOM|LEFT), the
	 * other sprites, then sprite 0 on top, the effects, the counters[10] overlay and the
	 * counters[12] bar.
	 */
	private void drawGame2(Graphics graphics) {		
		graphics.drawImage(this.images[0], 0, 320, 36);
		for (int i = 1; i < this.spriteCount; i++) {	
			if (this.sprites[i].active == 0) continue;
			this.sprites[i].draw(graphics, 0, 0);
		}
		
		// While counters[4] runs, sprite 0 is skipped on even frames, so it blinks.
		if (this.counters[4] > 0 && GameCanvas.frameCounter % 2 == 0) {			
			;
		} else this.sprites[0].draw(graphics, 0, 0);
		
		for (int i = 0; i < this.effectCount; i++) {
			if (this.effects[i].state == 0) continue;
			this.effects[i].draw(graphics, 0, 0);
		}

		// images[3] is a strip of 62-pixel frames clipped around the player. Above 30 it cycles
		// three frames each frame; from 3 to 30 it shows only two frames in every four; at 1 or 2
		// it picks frame 5 - counters[10].
		if (this.counters[10] > 30){
			graphics.setClip(this.sprites[0].x - 31, this.sprites[0].y - 30, 62, 60);
			graphics.drawImage(this.images[3], this.sprites[0].x - ((GameCanvas.frameCounter % 3) * 62) - 31, this.sprites[0].y - 30, 0);
		}else if (this.counters[10] > 2){			
			if ((GameCanvas.frameCounter % 4) / 2 == 0){
				graphics.setClip(this.sprites[0].x - 31, this.sprites[0].y - 30, 62, 60);
				graphics.drawImage(this.images[3], this.sprites[0].x - (((GameCanvas.frameCounter % 12) / 4) * 62) - 31, this.sprites[0].y - 30, 0);
			}
		} else if (this.counters[10] > 0){
			graphics.setClip(this.sprites[0].x - 31, this.sprites[0].y - 30, 62, 60);
			graphics.drawImage(this.images[3], this.sprites[0].x - ((5 - this.counters[10]) * 62) - 31, this.sprites[0].y - 30, 0);	
		}

		if (GameCanvas.frameCounter % 2 == 0) this.drawProgressBar(graphics, 0, 0, 240, this.counters[12] / 10, this.counters[2], true);
		else this.drawProgressBar(graphics, 0, 0, 240, this.counters[12] / 10, this.counters[2], false);		
		
		if (GameCanvas.state == -5 && this.state == 53){			
			MathUtil.drawSoftKey(graphics, this.game.iconImage, 3);		
		}
	}

	
    /**
     * Opposite keys latch against each other. Pressing up (2 or '2') sets counters[5] to 1 and, if
     * down is held, demotes it to 2. handleKeyUp later restores it.
     */
    private void handleKeyDown(int keyCode) {
        switch (keyCode) {
            case 1: 
            case 55:{
                break;
            }
            case 2: 
            case 50:{
            	this.counters[5] = 1; 
            	if (this.counters[7] != 0) this.counters[7] = 2;            	
                break;
            }
            case 3: 
            case 51:{
                break;
            }
            case 4: 
            case 52:{
            	this.counters[8] = 1; 
            	if (this.counters[6] != 0) this.counters[6] = 2;
                break;
            }
            case 5: 
            case 53:{
                break;
            }
            case 6: 
            case 54:{
            	this.counters[6] = 1;
            	if (this.counters[8] != 0) this.counters[8] = 2;           	
                break;
            }
            case 7: 
            case 57:{
                break;
            }
            case 8: 
            case 56:{
            	this.counters[7] = 1;
            	if (this.counters[5] != 0) this.counters[5] = 2;            	
                break;
            }
            case 10: {
            	this.game.menuCursor = 1;
                GameCanvas.state = -4;
                break;
            }
        }
    }


	/**
	 * Releasing a key zeroes its state and promotes an overridden opposite key from 2 back to 1,
	 * so that key resumes steering.
	 */
	private void handleKeyUp(int keyCode) {
        switch (keyCode) {
            case 1: 
            case 55:{
                break;
            }
            case 2: 
            case 50:{
            	this.counters[5] = 0;
            	if (this.counters[7] == 2) this.counters[7] = 1;                   
                break;
            }
            case 3: 
            case 51:{
                break;
            }
            case 4: 
            case 52:{
            	this.counters[8] = 0;
            	if (this.counters[6] == 2) this.counters[6] = 1; 
                break;
            }
            case 5: 
            case 53:{
                break;
            }
            case 6: 
            case 54:{
            	this.counters[6] = 0;
            	if (this.counters[8] == 2) this.counters[8] = 1;
                break;
            }
            case 7: 
            case 57:{
                break;
            }
            case 8: 
            case 56:{
            	this.counters[7] = 0;
            	if (this.counters[5] == 2) this.counters[5] = 1;
                break;
            }
            case 10: {
                break;
            }
        }
    }

			
	/**
	 * Starts the grid mode at level 1 with score 0 and the timer counters[3] full at 1000.
	 */
	private void resetToLevelOne() {
		for (int i = 0; i < this.sprites.length; i++) this.sprites[i].active = 0;
		this.endGame();
		this.counters[2] = 0;
		this.counters[3] = 1000;
		if (GameHud.startMode == 0) this.level = 1;
		else this.level = 1; 	
		this.loadLevel(this.level);
	}

	
	/**
	 * Maps a level to columns, rows and colour steps. Levels above 25, or below 1, fall to the 4x4
	 * grid with 7 steps.
	 */
	private void loadLevel(int level) {
		switch (level) {
	        case 1: {
	            this.buildLevel(2, 2, 1);
	            return;
	        }
	        case 2: {
	            this.buildLevel(3, 3, 1);
	            return;
	        }
	        case 3: {
	            this.buildLevel(4, 3, 1);
	            return;
	        }	       
	        case 4: {
	            this.buildLevel(2, 2, 2);
	            return;
	        }
	        case 5: {
	            this.buildLevel(2, 2, 3);
	            return;
	        }
	        case 6: {
	            this.buildLevel(3, 2, 2);
	            return;
	        }
	        case 7: {
	            this.buildLevel(3, 2, 3);
	            return;
	        }
	        case 8: {
	            this.buildLevel(3, 3, 2);
	            return;
	        }
	        case 9: {
	            this.buildLevel(3, 3, 3);
	            return;
	        }
	        case 10: {
	            this.buildLevel(2, 2, 5);
	            return;
	        }
	        case 11: {
	            this.buildLevel(2, 2, 7);
	            return;
	        }
	        case 12: {
	            this.buildLevel(3, 2, 5);
	            return;
	        }
	        case 13: {
	            this.buildLevel(3, 2, 6);
	            return;
	        }
	        case 14: {
	            this.buildLevel(3, 3, 5);
	            return;
	        }
	        case 15: {
	            this.buildLevel(3, 3, 6);
	            return;
	        }
	        case 16: {
	            this.buildLevel(4, 3, 3);
	            return;
	        }
	        case 17: {
	            this.buildLevel(4, 3, 4);
	            return;
	        }
	        case 18: {
	            this.buildLevel(4, 3, 5);
	            return;
	        }
	        case 19: {
	            this.buildLevel(4, 3, 6);
	            return;
	        }
	        case 20: {
	            this.buildLevel(4, 3, 7);
	            return;
	        }
	        case 21: {
	            this.buildLevel(4, 4, 2);
	            return;
	        }
	        case 22: {
	            this.buildLevel(4, 4, 3);
	            return;
	        }
	        case 23: {
	            this.buildLevel(4, 4, 4);
	            return;
	        }
	        case 24: {
	            this.buildLevel(4, 4, 5);
	            return;
	        }
	        case 25: {
	            this.buildLevel(4, 4, 6);
	            return;
	        }
	        default: {
	            this.buildLevel(4, 4, 7);
	        }
		}
	}

	
	/**
	 * Fills the grid slots: counters[0]/[1] hold the columns and rows, counters[7] the number of
	 * steps, counters[8..14] a frame per step, counters[4] the odd cell, counters[5] the step at
	 * which it differs, and counters[6] its frame. counters[15..17] hold the phase and the cursor
	 * column and row, so counters must hold at least 19 entries.
	 */
	private void buildLevel(int cols, int rows, int colors) {
		if (colors > 7) colors = 7;
		this.counters[0] = cols;
		this.counters[1] = rows;
		this.counters[7] = colors;
		this.counters[8] = MathUtil.random(12);
		// Only neighbouring steps are forced to differ, so steps further apart may repeat a frame.
		for (int i = 1; i < colors; i++) {
			this.counters[8 + i] = MathUtil.random(12);
			while (this.counters[8 + i] == this.counters[8 + (i - 1)]) {
				this.counters[8 + i] = MathUtil.random(12);				
			}
		}
		this.counters[4] = MathUtil.random(cols * rows);
		this.counters[5] = MathUtil.random(colors);
		this.counters[6] = MathUtil.random(12);
		// The odd frame always differs from the normal frame of its own step.
		while (this.counters[6] == this.counters[this.counters[5] + 8]) {
			this.counters[6] = MathUtil.random(12);				
		}
		this.counters[15] = -1;
		this.counters[16] = 0;
		this.counters[17] = 0;	
		int cellWidth = 50;
		int cellHeight = 55;
		// Centred cells 50x55 apart: 4 columns give x 45, and 4 rows give y (297-220)/2+44 = 82.
		int xOffset = (240 - (cellWidth * cols)) / 2 + 25;
		int yOffset = (297 - cellHeight * rows) / 2 + 23 + 21;
		// Odd levels start 240 pixels to the right and even levels 240 to the left. posX keeps
		// the on-screen spot.
		int temp = ((level % 2) * 2) * 240 - 240;
		
		
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				int temp2 = this.initSprite(-1, 36, 2, 6 + level % 2, xOffset + j * cellWidth + temp, yOffset + i * cellHeight, 1, 6, 0, 0, 0);
				this.sprites[temp2].posX = this.sprites[temp2].x - temp;
				this.sprites[temp2].posY = this.sprites[temp2].y;
			}
		}		
	}

	
	/**
	 * Rebuilds the grid at its on-screen spots, without the odd cell, using mode 7 or 9 by level
	 * parity. Called from drawLevel on entering phase -3.
	 */
	private void placeBlocks(){
		int xOffset;
		int yOffset;
		
		int cols = this.counters[0];
		int rows = this.counters[1];
				
		int cellWidth = 50;
		int cellHeight = 55;
		xOffset = (240 - (cellWidth * cols)) / 2 + 25;
		yOffset = (297 - cellHeight * rows) / 2 + 23 + 21;		
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				if (i * cols + j != this.counters[4]) {
					this.initSprite(-1, 36, 2, 6 + level % 2, xOffset + j * cellWidth, yOffset + i * cellHeight, 7 + ((level % 2) * 2), 6, 0, 0, 0);
				}
			}
		}
	}


	/**
	 * Moves sprites without any input or spawning, for screens that only animate.
	 */
	private void updateGrid() {
		this.updateAll2();
		this.moveSprites(true);
	}

	
	/**
	 * Runs the grid mode each frame and uses counters[15] as its phase. While it is negative the
	 * cells shuffle; 0 and up selects a colour step. -2 and -3 wait for sprites to leave before
	 * placing blocks or loading the next level.
	 */
	private void drawLevel(Graphics graphics) {
		graphics.drawImage(this.images[0], 0, 320, 36);	

		int mode = 1;	//finished moving		
		for (int i = 0; i < this.spriteCount; i++) {
			if (this.sprites[i].active == 0) continue;
			mode = 0; //still moving
			// Mode 8 raises the speed to 30. Mode 6 lowers it to 0 and then switches to 8.
			if (this.sprites[i].mode == 8) {
				if (this.sprites[i].speed < 30) this.sprites[i].speed += 2;
			} else if (this.sprites[i].mode == 6) {
				if (this.sprites[i].speed > 0) this.sprites[i].speed -= 2;
				else this.sprites[i].mode = 8;
			}
		}
		
		// In phase -2 the grid still draws while sprites live. Once none remain, the blocks are
		// placed and phase -3 begins.
		if (this.counters[15] == -2) {
			if (mode == 1) {
				this.counters[15] = -3;
				this.placeBlocks();				
				mode = 0;
			} else mode = 1;
		}
		// In phase -3 the level is advanced only after all sprites have gone.
		if (this.counters[15] == -3) {
			if (mode == 1) {
				this.level++;
				this.loadLevel(this.level);
			}
		} else {				
			if (mode == 1) {
				if (this.counters[15] == -1) this.counters[15] = 0; 
				int width = 50;
				int height = 55;			
				// These offsets place the 34x51 cell frames: 4 columns give x 26.
				int xOffset = (240 - (width * this.counters[0])) / 2 + 6;
				int yOffset = (297 - height * this.counters[1]) / 2 + 10;
				for (int i = 0; i < this.counters[1]; i++) {
					for (int j = 0; j < this.counters[0]; j++) {
						// The odd cell shows counters[6] only on its own step. All other cells
						// show the current step's frame, or cycle all 12 frames while the phase is
						// negative.
						if (i * this.counters[0] + j == this.counters[4] && ((this.counters[5] == this.counters[15]) || this.counters[15] < 0)) {
							if (this.counters[15] >= 0) {
								graphics.setClip(xOffset + j * width, yOffset + i * height, 34, 51);
								graphics.drawImage(this.images[1], xOffset + j * width - 34 * this.counters[6], yOffset + i * height, 0);
							} else if (i * this.counters[0] + j != this.counters[4]) {								
								graphics.setClip(xOffset + j * width, yOffset + i * height, 34, 51);
								graphics.drawImage(this.images[1], xOffset + j * width - 34 * (GameCanvas.frameCounter % 12), yOffset + i * height, 0);								
							}
						} else {
							if (this.counters[15] >= 0) {
								graphics.setClip(xOffset + j * width, yOffset + i * height, 34, 51);
								graphics.drawImage(this.images[1], xOffset + j * width - 34 * this.counters[8 + this.counters[15]], yOffset + i * height, 0);						
							} else {								
								graphics.setClip(xOffset + j * width, yOffset + i * height, 34, 51);
								graphics.drawImage(this.images[1], xOffset + j * width - 34 * (GameCanvas.frameCounter % 12), yOffset + i * height, 0);								
							}
						}
					}
				}
				// The step advances every 10 frames and wraps at counters[7].
				if (GameCanvas.frameCounter % 10 == 0 && this.counters[15] >= 0) {
					this.counters[15]++;
					if (this.counters[15] >= this.counters[7]) this.counters[15] = 0;
				}
				this.drawFrame(graphics, this.images[3], xOffset + (this.counters[16] * width) - 8, yOffset + (this.counters[17] * height) - 1, 48, 55, 0xFEFA00, 0xFE00FE, 12);				
			
				// counters[18] shows images[4] in the cursor cell for that many frames.
				if (this.counters[18] > 0){
					graphics.setClip(xOffset + (this.counters[16] * width) + 7, yOffset + (this.counters[17] * height) + 16, 16, 16);
					graphics.drawImage(this.images[4], xOffset + (this.counters[16] * width) + 7, yOffset + (this.counters[17] * height) + 16, 0);
					this.counters[18]--;					
				}

				// The timer falls 4 per frame, so a full 1000 lasts 250 frames. On running out,
				// the score is recorded under id 7 when startMode is 0, and drawing stops after an
				// empty bar.
				if (this.counters[15] >= 0 && GameCanvas.state == -5) {
					this.counters[3] -= 4;
					if (this.counters[3] < 0) {
						savedScore = this.counters[2];
						if (GameHud.startMode == 0) this.game.recordScore(7, this.counters[2]);
						this.state = 42;	
						this.counters[3] = 0;
						this.drawProgressBar(graphics, 0, 0, 240, this.counters[3] / 10, this.counters[2], true);
						return;
					}
				}
			}
		}
		for (int i = 0; i < this.spriteCount; i++) {	
			if (this.sprites[i].active == 0) continue;
			this.sprites[i].draw(graphics, 3, 2);
		}
		for (int i = 0; i < this.effectCount; i++) {
			if (this.effects[i].state == 0) continue;
			this.effects[i].draw(graphics, 3, 2);
		}
		if (GameCanvas.frameCounter % 2 == 0) this.drawProgressBar(graphics, 0, 0, 240, this.counters[3] / 10, this.counters[2], true);
		else this.drawProgressBar(graphics, 0, 0, 240, this.counters[3] / 10, this.counters[2], false);	
		if (GameCanvas.state == -5 && this.state == 54){			
			MathUtil.drawSoftKey(graphics, this.game.iconImage, 3);		
		}
	}

  /*
  * Runs two minigames, plus a grid-selection key handler, on one shared counters array, sprite pool
  * and static startMode, and the meaning of each counters slot depends on which game last reset it. In
  * the stacking game, initLevelAnimation resets state, updateLevelAnimation steps a phase machine
  * kept in counters[1], and handleKeyEvent triggers drops. In the falling-items game, initFishing
  * resets state, updateItems moves rows of grid, and handleDigitKey chooses which digit hitItems
  * wears down. Either game ends by copying the score to savedScore, recording it only when startMode is
  * zero, and setting state to 42. Both paint methods share paintEffects, and key 10 always sets
  * GameCanvas.state to -4.
  */


	private void handleGridKey( int keyCode )
	{
		// Input is ignored while counters[15] is negative (it becomes -2 after a correct pick) or
		// counters[18] is positive (it becomes 5 after a wrong pick).
		if( this.counters[15] >= 0 && this.counters[18] <= 0 )
		{
			switch( keyCode )
			{
				// Raw codes and the '2'..'8' characters are both accepted; 2/8 move the row in
				// counters[17] and 4/6 move the column in counters[16], each wrapping around.
				case 2:
				case '2':
					this.counters[17]--;
					if( this.counters[17] < 0 )
						this.counters[17] = this.counters[1] - 1;
					break;
				case 4:
				case '4':
					this.counters[16]--;
					if( this.counters[16] < 0 )
						this.counters[16] = this.counters[0] - 1;
					break;
				case 5:
				case '5':
					// the selected cell (column + row * columns) is the target
					if( this.counters[16] + this.counters[17] * this.counters[0] == this.counters[4] )
					{
						// A correct pick adds 400 to the bar, capped at 1000, and scores 50 +
						// level*30, e.g. 200 at level 5.
						this.counters[3] += 400;
						this.counters[2] += 50 + this.level * 30;
						if( this.counters[3] > 1000 )
							this.counters[3] = 1000;
						this.counters[15] = -2;
						int cellWidth = 50;
						int cellHeight = 55;
						// Centres the grid on screen, e.g. 4 columns give (240-200)/2+25 = 45, and
						// 3 rows give (297-165)/2+44 = 110.
						int left = ( 240 - this.counters[0] * cellWidth ) / 2 + 25;
						int top = ( 297 - this.counters[1] * cellHeight ) / 2 + 23 + 21;
						initSprite( -1 , 36 , 2 , 13 , left + this.counters[16] * cellWidth , top + this.counters[17] * cellHeight , 6 , 12 , 0 , 0 , 0 );
						spawn( 50 + this.level * 30 , left + this.counters[16] * cellWidth , top + this.counters[17] * cellHeight , 2 , 10 );
						break;
					}
					// A wrong pick costs 70 from the bar and sets the counters[18] lock.
					this.counters[18] = 5;
					this.counters[3] -= 70;
					break;
				case 6:
				case '6':
					this.counters[16]++;
					if( this.counters[16] >= this.counters[0] )
						this.counters[16] = 0;
					break;
				case 8:
				case '8':
					this.counters[17]++;
					if( this.counters[17] >= this.counters[1] )
						this.counters[17] = 0;
					break;
			}
		}
		// Checked outside the lock, so key 10 works even while the grid ignores input.
		if( keyCode == 10 )
		{
			this.game.menuCursor = 1;
			GameCanvas.state = -4;
		}
	}


	private void initLevelAnimation()
	{
		for( int i = 0 ; i < this.sprites.length ; i++ )
			this.sprites[i].active = 0;
		endGame();
		// Stacking state: [0] summed landing offset, [1] phase, [2] score, [3] bar, [4] top piece
		// index, [5] held piece index, [6]-[9] carrier direction, speed, max speed and fall speed,
		// [10] drop cooldown, [11]-[13] base direction, speed and max speed.
		this.counters[0] = 0;
		this.counters[1] = 1;
		this.counters[2] = 0;
		this.counters[3] = 1000;
		this.counters[4] = 1;
		this.counters[5] = 2;
		this.counters[6] = 1;
		this.counters[7] = 4;
		this.counters[8] = 6;
		this.counters[9] = 3;
		this.counters[10] = 0;
		this.counters[11] = 1;
		this.counters[12] = 0;
		this.counters[13] = 0;
		// Sprite 0 is the carrier, sprite 2 the first held piece (type 47-49) and sprite 1 the
		// type-45 base, matching counters[5]=2 and counters[4]=1.
		this.initSprite( 0 , 46 , 2 , 2 , 120 , 60 , 0 , 0 , 0 , 0 , 0 );
		this.initSprite( 2 , 47 + MathUtil.random( 3 ) , 2 , 2 , 120 , 70 , 0 , 4 , 0 , 0 , 0 );
		this.initSprite( 1 , 45 , 2 , 2 , 120 , 302 , 0 , 0 , 0 , 0 , 0 );
		// Both branches set level 1.
		if( startMode == 0 )
			this.level = 1;
		else
			this.level = 1;
	}


	private void updateLevelAnimation()
	{
		updateAll2();
		if( this.counters[10] > 0 )
			this.counters[10]--;
		if( this.counters[1] == 1 )
		{
			if( this.sprites[0].kind != 2 )
				this.sprites[0].setKind( 2 );
			// (max+1)*max/2 is the distance covered while slowing by 1 per frame from max, so with
			// max 6 slowing starts past x 240-21-10 = 209.
			if( this.counters[6] > 0 && this.sprites[0].x > 240 - ( this.counters[8] + 1 ) * this.counters[8] / 2 - 10 )
			{
				// Speed is shed one step per frame and the direction flips only when it reaches
				// zero.
				if( this.counters[7] > 0 )
					this.counters[7]--;
				else
					this.counters[6] *= -1;
			}
			else if( this.counters[6] < 0 && this.sprites[0].x < ( this.counters[8] + 1 ) * this.counters[8] / 2 + 10 )
			{
				if( this.counters[7] > 0 )
					this.counters[7]--;
				else
					this.counters[6] *= -1;
			}
			else if( this.counters[7] < this.counters[8] )
				this.counters[7]++;
			this.sprites[0].x += this.counters[7] * this.counters[6];
			// The held piece moves with the carrier until a drop switches the phase to 2.
			this.sprites[this.counters[5]].x += this.counters[7] * this.counters[6];
		}
		else if( this.counters[1] == 2 )
		{
			if( this.sprites[0].kind != 5 )
				this.sprites[0].setKind( 5 );
			// Fall speed grows by one per frame up to 16.
			if( this.counters[9] < 16 )
				this.counters[9]++;
			this.sprites[this.counters[5]].y += this.counters[9];
			int collidable = findCollision( this.counters[5] , this.sprites , null );
			if( collidable != -1 )
			{
				if( collidable == this.counters[4] )
				{
					// The first piece on the base always lands and scores level*50, with no offset
					// check.
					if( this.sprites[this.counters[4]].type == 45 )
					{
						this.counters[2] += this.level * 50;
						spawn( this.level * 50 , this.sprites[this.counters[5]].x , this.sprites[this.counters[5]].y - 16 , 2 , 10 );
						// The height from hitbox(50)[3] seats the piece exactly on top, and the
						// landed piece becomes the new top.
						this.sprites[this.counters[5]].y = this.sprites[this.counters[4]].y - this.sprites[this.counters[4]].hitbox( 50 )[3];
						this.counters[4] = this.counters[5];
						this.counters[5] = initSprite( -1 , 47 + MathUtil.random( 3 ) , 2 , 2 , this.sprites[0].x , 70 , 0 , 4 , 0 , 0 , 0 );
						this.counters[1] = 1;
						this.counters[10] = 10;
					}
					else
					{
						// An offset over 8 pixels topples the tower at once; smaller offsets add
						// up in counters[0] and topple once the total passes 15.
						if( Math.abs( this.sprites[this.counters[5]].x - this.sprites[this.counters[4]].x ) > 8 )
						{
							this.counters[0] += this.sprites[this.counters[5]].x - this.sprites[this.counters[4]].x;
							this.counters[1] = 4;
						}
						else
						{
							int dis = this.sprites[this.counters[5]].x - this.sprites[this.counters[4]].x;
							this.counters[0] += dis;
							if( Math.abs( this.counters[0] ) > 15 )
								this.counters[1] = 4;
							else
							{
								// Points drop with misalignment, e.g. dis 3 at level 2 gives
								// 60-18+30 = 72.
								this.counters[2] += 60 - Math.abs( dis ) * 6 + this.level * 15;
								spawn( 60 - Math.abs( dis ) * 6 + this.level * 15 , this.sprites[this.counters[5]].x , this.sprites[this.counters[5]].y - 16 , 2 , 10 );
								this.sprites[this.counters[5]].y = this.sprites[this.counters[4]].y - this.sprites[this.counters[4]].hitbox( 50 )[3];
								this.counters[4] = this.counters[5];
								this.counters[10] = 10;
								// A new piece spawns while the top is still below y 100; otherwise
								// phase 3 scrolls the finished tower away.
								if( this.sprites[this.counters[4]].y > 100 )
								{
									this.counters[5] = initSprite( -1 , 47 + MathUtil.random( 3 ) , 2 , 2 , this.sprites[0].x , 70 , 0 , 4 , 0 , 0 , 0 );
									this.counters[1] = 1;
								}
								else
									this.counters[1] = 3;
							}
						}
					}
				}
				else
					this.counters[1] = 4;
				// Each piece plays animation 6 or 7 depending on the sign of the summed offset,
				// which is also the direction it drifts in phase 4.
				if( this.counters[1] == 4 )
				{
					for( int idx = 2 ; idx < this.sprites.length ; idx++ )
					{
						if( this.sprites[idx].type >= 47 && this.sprites[idx].type <= 49 )
						{
							if( this.counters[0] > 0 )
								this.sprites[idx].setKind( 6 );
							else
								this.sprites[idx].setKind( 7 );
						}
					}
				}
			}
			else if( this.sprites[this.counters[5]].y > 305 )
				this.counters[1] = 5;
		}
		else if( this.counters[1] == 3 )
		{
			boolean done = true;
			// Slides every sprite except the carrier left 8 pixels per frame until all are at x
			// -10 or less.
			for( int idx = 1 ; idx < this.sprites.length ; idx++ )
			{
				if( this.sprites[idx].x > -10 )
				{
					this.sprites[idx].x -= 8;
					done = false;
				}
			}
			if( done )
			{
				this.counters[1] = 7;
				spawn( 0 , 120 , 160 , 1 , 15 );
				for( int idx = 2 ; idx < this.sprites.length ; idx++ )
					this.sprites[idx].active = 0;
				// Parks the base off the right edge so phase 7 can slide it back to x 120.
				this.sprites[1].x = 240;
			}
		}
		else if( this.counters[1] == 4 )
		{
			boolean done = true;
			// Phase 4 lets each piece fall and drift 3 pixels per frame toward the tilt, and ends
			// once no active type 47-49 piece remains.
			for( int idx = 2 ; idx < this.sprites.length ; idx++ )
			{
				if( this.sprites[idx].active == 0 )
					continue;
				if( this.sprites[idx].type < 47 || this.sprites[idx].type > 49 )
					continue;
				done = false;
				if( this.sprites[idx].kind == 17 )
					continue;
				// Pieces already on animation 17 are skipped, so a piece past y 305 stops moving.
				if( this.sprites[idx].speed < 18 )
					this.sprites[idx].speed++;
				if( this.counters[0] > 0 )
					this.sprites[idx].x += 3;
				else
					this.sprites[idx].x -= 3;
				this.sprites[idx].y += this.sprites[idx].speed;
				if( this.sprites[idx].y > 305 )
					this.sprites[idx].setKind( 17 );
			}
			if( done )
				this.counters[1] = 6;
		}
		else if( this.counters[1] == 5 )
		{
			if( this.sprites[this.counters[5]].active != 0 )
			{
				if( this.sprites[this.counters[5]].kind != 17 )
					this.sprites[this.counters[5]].setKind( 17 );
			}
			else
				this.counters[1] = 6;
		}
		else if( this.counters[1] == 6 )
		{
			// Phase 6 ends the game; state is set on every frame while the phase stays 6.
			this.savedScore = this.counters[2];
			if( startMode == 0 )
				this.game.recordScore( 8 , this.counters[2] );
			this.state = 42;
		}
		else if( this.counters[1] == 7 )
		{
			if( this.sprites[1].x > 120 )
				this.sprites[1].x -= 8;
			else
			{
				// Phase 7 starts a new tower on the base: offset cleared, level raised and the new
				// level's speeds set.
				this.counters[1] = 1;
				this.counters[5] = initSprite( -1 , 47 + MathUtil.random( 3 ) , 2 , 2 , this.sprites[0].x , 70 , 0 , 4 , 0 , 0 , 0 );
				this.counters[4] = 1;
				this.counters[0] = 0;
				this.level++;
				switch( this.level )
				{
					// Levels 4 and up also make the base sway, and from level 6 on the base sway
					// max is 2.
					case 2:
						this.counters[8] = 8;
						this.counters[13] = 0;
						break;
					case 3:
						this.counters[8] = 10;
						this.counters[13] = 0;
						break;
					case 4:
						this.counters[8] = 6;
						this.counters[13] = 1;
						break;
					case 5:
						this.counters[8] = 8;
						this.counters[13] = 1;
						break;
					default:
						this.counters[8] = 8;
						this.counters[13] = 2;
				}
			}
		}
		// The base sways with the same slow-then-flip rule, using counters[11]-[13].
		if( this.counters[13] != 0 )
			if( this.counters[1] == 1 || this.counters[1] == 2 )
			{
				if( this.counters[11] > 0 && this.sprites[1].x > 240 - ( this.counters[13] + 1 ) * this.counters[13] / 2 - 10 )
				{
					if( this.counters[12] > 0 )
						this.counters[12]--;
					else
						this.counters[11] *= -1;
				}
				else if( this.counters[11] < 0 && this.sprites[1].x < ( this.counters[13] + 1 ) * this.counters[13] / 2 + 10 )
				{
					if( this.counters[12] > 0 )
						this.counters[12]--;
					else
						this.counters[11] *= -1;
				}
				else if( this.counters[12] < this.counters[13] )
					this.counters[12]++;
				// Every sprite with active == 2 except the held piece moves with the base, so the
				// whole tower sways together.
				for( int idx = 1 ; idx < this.sprites.length ; idx++ )
				{
					if( this.sprites[idx].active != 2 )
						continue;
					if( idx == this.counters[5] )
						continue;
					this.sprites[idx].x += this.counters[12] * this.counters[11];
				}
			}
	}


	private void paintLevelAnimation( Graphics g )
	{
		// Anchor 36 is BOTTOM|LEFT, so the background sits on the bottom-left corner at y 320.
		g.drawImage( this.images[0] , 0 , 320 , 36 );
		for( int i = 0 ; i < this.spriteCount ; i++ )
			if( this.sprites[i].active != 0 )
				this.sprites[i].draw( g , 0 , 0 );
		for( int i = 0 ; i < this.effectCount ; i++ )
			if( this.effects[i].state != 0 )
				this.effects[i].draw( g , 0 , 0 );
		paintEffects( g );
		// The final argument flips on alternate frames; counters[3]/10 maps 0..1000 to 0..100.
		if( GameCanvas.frameCounter % 2 == 0 )
			drawProgressBar( g , 0 , 0 , 240 , this.counters[3] / 10 , this.counters[2] , true );
		else
			drawProgressBar( g , 0 , 0 , 240 , this.counters[3] / 10 , this.counters[2] , false );
		if( GameCanvas.state == -5 && this.state == 55 )
			MathUtil.drawSoftKey( g , this.game.iconImage , 3 );
	}


	private void onLongPress( int keyCode )
	{

	}


	private void handleKeyEvent( int type )
	{
		switch( type )
		{
			case 5:
			case '5':
				// Drops only while swinging and after the 10-frame cooldown set at each landing.
				if( this.counters[1] == 1 && this.counters[10] <= 0 )
					this.counters[1] = 2;
				break;
			case 10:
				this.game.menuCursor = 1;
				GameCanvas.state = -4;
				break;
		}
	}


	private void onIdle( int tickCount )
	{

	}


	private void initFishing()
	{
		for( int i = 0 ; i < this.sprites.length ; i++ )
			this.sprites[i].active = 0;
		endGame();
		// Item state: [0] missed items, [1] banner frames, [2] score, [3] bar, [4] selected digit,
		// [5] frames until next hit, [6] fall speed in tenths of a pixel per frame.
		this.counters[0] = 0;
		this.counters[1] = 0;
		this.counters[2] = 0;
		this.counters[3] = 1000;
		this.counters[4] = 0;
		this.counters[5] = 0;
		this.counters[6] = 10;
		this.counters[7] = 0;
		this.counters[8] = 0;
		this.counters[9] = 0;
		this.counters[10] = 0;
		this.counters[11] = 0;
		this.counters[12] = 0;
		this.counters[13] = 0;
		this.initSprite( 0 , 56 , 2 , 2 , 120 , 310 , 0 , 1 , 0 , 0 , 0 );
		this.grid = new short[25][9];
		// Level counts down from 5 to 1 as the score passes thresholds; bonus play starts at level
		// 3 with a faster fall.
		if( startMode == 0 )
			this.level = 5;
		else
		{
			this.level = 3;
			this.counters[6] = 16;
			startMode = 300;
		}
		spawnItem2( -1 );
	}


	private int spawnItem2( int idx )
	{
		if( idx == -1 )
		{
			idx = 0;
			try
			{
				// Finds the first free row; when all 25 are busy the index runs past the end, and
				// the caught exception returns -1.
				while( this.grid[idx][0] > 0 )
					idx++;
			}
			catch( Exception e )
			{
				return -1;
			}
		}
		else if( idx >= this.grid.length )
			return -1;
		this.grid[idx][0] = 1;
		// Spawns just above the screen at x 10-199, with digit 1-9 and a 4% chance of the special
		// flag.
		this.grid[idx][1] = (short)( 10 + MathUtil.random( 190 ) );
		this.grid[idx][2] = (short)( -10 - MathUtil.random( 10 ) );
		this.grid[idx][3] = 0;
		this.grid[idx][4] = 1;
		this.grid[idx][5] = 0;
		this.grid[idx][6] = (short)( MathUtil.random( 9 ) + 1 );
		this.grid[idx][3] = (short)( MathUtil.random( 9 ) + 1 );
		if( MathUtil.random( 100 ) < 4 )
			this.grid[idx][8] = 1;
		else
			this.grid[idx][8] = 0;
		return idx;
	}


	private void updateItems()
	{
		// Spawn interval is 7 + (level-1)*4 frames, e.g. 23 at level 5 and 7 at level 1.
		if( GameCanvas.frameCounter % ( 7 + ( this.level - 1 ) * 4 ) == 0 )
			spawnItem2( -1 );
		updateAll2();
		moveSprites( false );
		for( int i = 0 ; i < this.grid.length ; i++ )
		{
			if( this.grid[i][0] == 1 )
			{
				int acc = 0;
				int dx = 0;
				// Items with the selected digit fall at a third of the normal speed.
				if( this.grid[i][6] == this.counters[4] )
					dx = this.counters[6] / 3;
				else
					dx = this.counters[6];
				// Whole pixels come from dx/10; the remainder adds one pixel every (11 - dx%10)
				// frames, e.g. 15 gives 1 pixel plus 1 every 6th frame.
				this.grid[i][2] += dx / 10;
				if( this.counters[6] % 10 != 0 && GameCanvas.frameCounter % ( 11 - dx % 10 ) == 0 )
					this.grid[i][2]++;
				if( this.grid[i][2] > 290 )
				{
					this.grid[i][0] = 0;
					this.counters[0]++;
					// The fourth miss ends the game.
					if( this.counters[0] > 3 )
					{
						this.savedScore = this.counters[2];
						if( startMode == 0 )
							this.game.recordScore( 9 , this.counters[2] );
						this.state = 42;
					}
				}
				if( this.grid[i][4] == 1 )
				{
					// Sway swings between about ±6 pixels, with the step easing between 1 and 3.
					this.grid[i][3] += this.grid[i][7];
					if( this.grid[i][3] > 6 )
					{
						if( this.grid[i][7] > 1 )
							this.grid[i][7]--;
						else
							this.grid[i][4] = -1;
					}
					else if( this.grid[i][7] < 3 )
						this.grid[i][7]++;
				}
				else if( this.grid[i][4] == -1 )
				{
					this.grid[i][3] -= this.grid[i][7];
					if( this.grid[i][3] < -6 )
					{
						if( this.grid[i][7] > 1 )
							this.grid[i][7]--;
						else
							this.grid[i][4] = 1;
					}
					else if( this.grid[i][7] < 3 )
						this.grid[i][7]++;
				}
			}
			else if( this.grid[i][0] > 1 )
			{
				// Finished rows stay for two burst frames (states 2 and 3), then free up.
				this.grid[i][0]++;
				if( this.grid[i][0] > 3 )
					this.grid[i][0] = 0;
			}
		}
		// While a digit is selected, hitItems runs on the first frame and every 2 frames after, so
		// an item needs 8 hits to finish.
		if( this.counters[4] > 0 )
		{
			this.counters[5]--;
			if( this.counters[5] <= 0 )
			{
				hitItems( this.counters[4] );
				this.counters[5] = 2;
			}
		}
		// Sprite 0's speed is its walk state: 1 walks right and -1 walks left; at an edge it
		// becomes ±21 and counts back toward ∓1 over 20 frames before walking the other way.
		if( this.sprites[0].speed == 1 )
		{
			if( this.sprites[0].kind == 2 || this.sprites[0].kind == 6 )
			{
				this.sprites[0].x += 3;
				if( this.sprites[0].kind != 6 )
					this.sprites[0].setKind( 6 );
				if( this.sprites[0].x > 224 )
				{
					this.sprites[0].speed = -21;
					this.sprites[0].setKind( 2 );
				}
			}
		}
		else if( this.sprites[0].speed == -1 )
		{
			if( this.sprites[0].kind == 2 || this.sprites[0].kind == 7 )
			{
				this.sprites[0].x -= 3;
				if( this.sprites[0].kind != 7 )
					this.sprites[0].setKind( 7 );
				if( this.sprites[0].x < 35 )
				{
					this.sprites[0].speed = 21;
					this.sprites[0].setKind( 2 );
				}
			}
		}
		else if( this.sprites[0].speed > 1 )
			this.sprites[0].speed--;
		else if( this.sprites[0].speed < -1 )
			this.sprites[0].speed++;
	}


	private void paintItems( Graphics g )
	{
		g.drawImage( this.images[0] , 0 , 320 , 36 );
		for( int i = 0 ; i < this.spriteCount ; i++ )
			if( this.sprites[i].active != 0 )
				this.sprites[i].draw( g , 0 , 0 );
		for( int i = 0 ; i < this.grid.length ; i++ )
		{
			if( this.grid[i][0] == 1 )
			{
				// Each item is drawn through a 45x45 clip, and grid[5]*45 picks its frame in the
				// images[3] strip.
				g.setClip( this.grid[i][1] + this.grid[i][3] , this.grid[i][2] , 45 , 45 );
				g.drawImage( this.images[3] , this.grid[i][1] - this.grid[i][5] * 45 + this.grid[i][3] , this.grid[i][2] , 0 );
				if( this.grid[i][8] == 1 )
				{
					g.setClip( this.grid[i][1] + this.grid[i][3] + 5 , this.grid[i][2] + 38 , 32 , 24 );
					g.drawImage( this.images[6] , this.grid[i][1] + this.grid[i][3] + 5 - 32 , this.grid[i][2] + 38 , 0 );
				}
				drawNumberImage( g , this.digitImage , this.grid[i][1] + 26 + this.grid[i][3] , this.grid[i][2] + 36 , this.grid[i][6] , 8 , 11 , false );
			}
			else if( this.grid[i][0] > 1 )
			{
				g.setClip( this.grid[i][1] + this.grid[i][3] , this.grid[i][2] , 45 , 45 );
				// Burst rows use the strip frame at offset 360.
				g.drawImage( this.images[3] , this.grid[i][1] - 360 + this.grid[i][3] , this.grid[i][2] , 0 );
			}
		}
		for( int i = 0 ; i < this.effectCount ; i++ )
			if( this.effects[i].state != 0 )
				this.effects[i].draw( g , 0 , 0 );
		g.setClip( 0 , 0 , 240 , 320 );
		if( this.counters[1] > 0 )
		{
			// The banner counts down here in paint, and handleDigitKey ignores digits while it
			// shows.
			this.counters[1]--;
			g.drawImage( this.images[5] , 120 , 160 , 17 );
		}
		// Each miss adds two markers at x 0 and 127, stacked upward 19 pixels apart.
		if( this.counters[0] > 0 )
			for( int i = 1 ; i < this.counters[0] + 1 ; i++ )
				for( int j = 0 ; j < 2 ; j++ )
					g.drawImage( this.images[4] , j * 127 , 320 - 19 * i , 0 );
		paintEffects( g );
		if( GameCanvas.frameCounter % 2 == 0 )
			drawProgressBar( g , 0 , 0 , 240 , this.counters[3] / 10 , this.counters[2] , true );
		else
			drawProgressBar( g , 0 , 0 , 240 , this.counters[3] / 10 , this.counters[2] , false );
		if( GameCanvas.state == -5 && this.state == 56 )
			MathUtil.drawSoftKey( g , this.game.iconImage , 3 );
	}


	// type -10000 finishes every active item at once
	private boolean hitItems( int type )
	{
		boolean found = false;
		for( int i = 0 ; i < this.grid.length ; i++ )
		{
			if( this.grid[i][0] != 1 )
				continue;
			if( this.grid[i][6] != type && type != -10000 )
				continue;
			// Setting 7 lets the increment below reach 8, so the item finishes on this pass.
			if( type == -10000 )
				this.grid[i][5] = 7;
			this.grid[i][5]++;
			found = true;
			if( this.grid[i][5] > 7 )
			{
				this.grid[i][0] = 2;
				// Each finished item scores 25; passing a threshold drops one level and raises the
				// fall speed.
				this.counters[2] += 25;
				spawnEffect( (short)3 , 2 , this.grid[i][1] + 22 , this.grid[i][2] + 24 );
				spawn( 25 , this.grid[i][1] + 14 , this.grid[i][2] , 2 , 10 );
				if( this.level == 2 && this.counters[2] + startMode > GameData.thresholds[9][0] )
				{
					this.level = 1;
					this.counters[6] = 22;
					spawn( 0 , 110 , 160 , 1 , 15 );
				}
				else if( this.level == 3 && this.counters[2] + startMode > GameData.thresholds[9][1] )
				{
					this.level = 2;
					this.counters[6] = 20;
					spawn( 0 , 110 , 160 , 1 , 15 );
				}
				else if( this.level == 4 && this.counters[2] + startMode > GameData.thresholds[9][2] )
				{
					this.level = 3;
					this.counters[6] = 18;
					spawn( 0 , 110 , 160 , 1 , 15 );
				}
				else if( this.level == 5 && this.counters[2] + startMode > GameData.thresholds[9][3] )
				{
					this.level = 4;
					this.counters[6] = 15;
					spawn( 0 , 110 , 160 , 1 , 15 );
				}
				// Hitting a special item clears all items, and the -10000 guard keeps this
				// recursion one level deep.
				if( type != -10000 && this.grid[i][8] != 0 )
					hitItems( -10000 );
			}
		}
		return found;
	}


	private void handleDigitKey( int type )
	{
		// Only '1' to '9' select a digit; '0' and other keys fall into the switch, where only key
		// 10 acts.
		if( type <= '0' || type > '9' )
			switch( type )
			{
				case 10:
					this.game.menuCursor = 1;
					GameCanvas.state = -4;
					break;
			}
		else if( this.counters[1] < 1 )
		{
			this.counters[4] = type - '0';
			this.counters[5] = 1;
		}
	}


	void resumeLevelEnd( int row )
	{
		// Clears the selection and stops the hit countdown in updateItems.
		this.counters[4] = 0;
		this.counters[5] = 5;
	}


	private void paintEffects( Graphics g )
	{
		g.setClip( 0 , 0 , 240 , 320 );
		// Drops each particle for which updateParticles returns true.
		for( int i = 0 ; i < this.game.particles.length ; i++ )
			if( this.game.particles[i] != null && this.game.updateParticles( this.game.particles[i] ) )
				this.game.particles[i] = null;
		// Every 7th frame there is a 60% chance of a new particle group at a random x above the
		// screen.
		if( GameCanvas.frameCounter % 7 == 0 && MathUtil.random( 100 ) < 60 )
			this.game.spawnParticles( -1 , 20 , MathUtil.random( 240 ) , -80 , 18 , 18 , 100 );
		for( int i = 0 ; i < this.game.particles.length ; i++ )
		{
			if( this.game.particles[i] == null )
				continue;
			this.game.drawParticles( g , this.game.particles[i] , 16777215 , 10738943 , 2 , false );
		}
	}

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

    public static int score = 0;


    /**
     * Clears all sprites, calls endGame, then seeds the stacking-game counters and builds sprites
     * 0 to 5 and the first five grid rows.
     */
    private void initBoard() {
        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i].active = 0;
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
                this.grid[col][row] = (short)(byte)this.initSprite(-1, 51 + MathUtil.random(this.counters[12]), 2, 2, this.counters[5] + col * this.counters[7], this.counters[6] + row * this.counters[8], 0, 0, 0, 0, -1);
            }
        }
        // Level starts at 5 either way; a nonzero startMode is also set to 1.
        if (GameHud.startMode == 0) {
            this.level = 5;
        }
        else {
            this.level = 5;
            GameHud.startMode = 1;
        }
    }


    /**
     * Turns negated types from chainMatch back to positive for grid sprites. When the chain is
     * too small, value is set to -1 so updateGame4 never counts those pieces down and clears them.
     */
    void restoreFalling(boolean animate) {
        for (int i = 6; i < this.spriteCount; ++i) {
            if (this.sprites[i].type < 0) {
                this.sprites[i].type *= -1;
                if (!animate) {
                    this.sprites[i].value = -1;
                }
            }
        }
    }


    /**
     * Recursive flood fill from (col, row) over 4-connected cells of the same value. A visited
     * piece is marked by negating its type, which also stops the fill from visiting it again, and
     * it gets value = depth so a piece farther along the path clears later. counters[11] counts
     * every piece marked.
     */
    void chainMatch(int col, int row, int value, int depth) {
        final boolean[] adjacent = { false, false, false, false };
        final byte[] order = { 2, 1, 4, 3 };
        // shuffle the order in which neighbours are followed
        for (int i = 0; i < 3; ++i) {
            final byte a = (byte)MathUtil.random(4);
            final byte b = (byte)MathUtil.random(4);
            final byte temp = order[a];
            order[a] = order[b];
            order[b] = temp;
        }
        // The start cell is marked only if it is not already negative, so a piece reached twice is
        // not counted twice.
        if (this.sprites[this.grid[col][row]].type > 0) {
            this.sprites[this.grid[col][row]].type *= -1;
            this.sprites[this.grid[col][row]].value = depth;
            ++this.counters[11];
        }
        // Each neighbour equal to the positive value is marked before any recursion, so a
        // neighbour of a depth-1 cell also gets value 1 and its own neighbours get 2.
        if (col > 0 && this.sprites[this.grid[col - 1][row]].type == value) {
            this.sprites[this.grid[col - 1][row]].type *= -1;
            this.sprites[this.grid[col - 1][row]].value = depth;
            ++this.counters[11];
            adjacent[0] = true;
        }
        if (col < this.grid.length - 1 && this.sprites[this.grid[col + 1][row]].type == value) {
            this.sprites[this.grid[col + 1][row]].type *= -1;
            this.sprites[this.grid[col + 1][row]].value = depth;
            ++this.counters[11];
            adjacent[1] = true;
        }
        if (row < this.grid[0].length - 1 && this.sprites[this.grid[col][row + 1]].type == value) {
            this.sprites[this.grid[col][row + 1]].type *= -1;
            this.sprites[this.grid[col][row + 1]].value = depth;
            ++this.counters[11];
            adjacent[2] = true;
        }
        if (row > 0 && this.sprites[this.grid[col][row - 1]].type == value) {
            this.sprites[this.grid[col][row - 1]].type *= -1;
            this.sprites[this.grid[col][row - 1]].value = depth;
            ++this.counters[11];
            adjacent[3] = true;
        }
        // Recursion only follows neighbours this call marked, in the shuffled order, so which path
        // reaches a cell first, and therefore its value, varies between drops.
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
            // Starting at row 14 copies 14 into 15 first; the old row-15 entry is overwritten, and
            // each moved sprite's y grows by one row height.
            for (int row = 14; row >= 0; --row) {
                this.grid[col][row + 1] = this.grid[col][row];
                if (this.grid[col][row] > 0) {
                    this.sprites[this.grid[col][row]].y += this.counters[8];
                }
            }
        }
        // Until this loop runs, row 0 still holds the same index as row 1, so it must always run
        // after the shift.
        for (int col = 0; col < 7; ++col) {
            final int index = this.initSprite(-1, 51 + MathUtil.random(this.counters[12]), 2, 2, this.counters[5] + col * this.counters[7], this.counters[6], 0, 0, 0, 0, -1);
            this.grid[col][0] = (short)(byte)((index < 0) ? 0 : index);
        }
        // Setting the slide offset to one row height makes paintGame draw grid sprites offset by
        // that amount, and updateGame4 reduces it by 2 per tick (26 gives 13 ticks).
        this.counters[13] = this.counters[8];
    }


    /**
     * Starts a three-tick game-over countdown when any settled piece (active above 1, value -1) sits
     * in rows 10 to 15. Pieces still clearing do not count.
     */
    private void checkOverflow() {
        for (int col = 0; col < 7; ++col) {
            for (int row = 15; row >= 10; --row) {
                if (this.grid[col][row] > 0 && this.sprites[this.grid[col][row]].active > 1 && this.sprites[this.grid[col][row]].value < 0) {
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
            if (this.sprites[i].active > 0) {
                this.sprites[i].advanceFrame();
                // A positive value is a piece waiting to clear; when it reaches 0 the piece
                // switches to animation 1 and adds 10 points. Delay 0 then marks it as cleared for
                // tryGrab and checkOverflow.
                if (this.sprites[i].value > 0) {
                    --this.sprites[i].value;
                    if (this.sprites[i].value == 0) {
                        this.sprites[i].setKind(1);
                        this.counters[2] += 10;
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
        // over a cell whose sprite has active below 2, and cells whose sprite reached active 0 are
        // emptied.
        for (int col = 0; col < 7; ++col) {
            for (int row = 15; row > 0; --row) {
                if (this.grid[col][row] > 0) {
                    if (this.sprites[this.grid[col][row]].active > 1) {
                        if (this.grid[col][row - 1] < 1 || this.sprites[this.grid[col][row - 1]].active < 2) {
                            this.sprites[this.grid[col][row]].y -= this.counters[8];
                            this.grid[col][row - 1] = this.grid[col][row];
                            this.grid[col][row] = 0;
                        }
                    }
                    else if (this.sprites[this.grid[col][row]].active == 0) {
                        this.grid[col][row] = 0;
                    }
                }
            }
        }
        // Row 0 is skipped by the loop above, so finished sprites there are removed here.
        for (int col = 0; col < 7; ++col) {
            if (this.sprites[this.grid[col][0]].active == 0) {
                this.grid[col][0] = 0;
            }
        }
        // Steps the slide offset down by 2 until it reaches 0.
        if (this.counters[13] > 0) {
            this.counters[13] -= 2;
        }
        // When the row timer goes below zero it reloads from counters[1], a new row is pushed, and
        // overflow is checked.
        --this.counters[0];
        if (this.counters[0] < 0) {
            this.counters[0] = this.counters[1];
            this.shiftGridRight();
            this.checkOverflow();
        }
        // The countdown is -1 when idle. Once it hits 0 the score is saved and submitted (only
        // when startMode is 0), and state is set to 42.
        if (this.counters[16] > 0) {
            --this.counters[16];
            if (this.counters[16] == 0) {
                this.savedScore = this.counters[2];
                if (GameHud.startMode == 0) {
                    this.game.recordScore(10, this.counters[2]);
                }
                this.state = 42;
            }
        }
        // The score plus startMode is checked against thresholds[10][0] first, then [1], [2] and [3].
        // A higher band gives a shorter row period in counters[1] and more piece kinds in
        // counters[12], and counters[18] becomes the percentage reached within the band.
        if (this.counters[2] + GameHud.startMode > GameData.thresholds[10][0]) {
            this.level = 1;
            this.counters[1] = 40;
            this.counters[12] = 5;
            this.counters[18] = 0;
        }
        else if (this.counters[2] + GameHud.startMode > GameData.thresholds[10][1]) {
            this.level = 2;
            this.counters[1] = 50;
            this.counters[12] = 5;
            // For example, if [1] were 600 and [0] 900, a total of 750 gives (750 - 600) * 100 /
            // 300 = 50.
            this.counters[18] = (this.counters[2] + GameHud.startMode - GameData.thresholds[10][1]) * 100 / (GameData.thresholds[10][0] - GameData.thresholds[10][1]);
        }
        else if (this.counters[2] + GameHud.startMode > GameData.thresholds[10][2]) {
            this.level = 3;
            this.counters[1] = 50;
            this.counters[12] = 4;
            this.counters[18] = (this.counters[2] + GameHud.startMode - GameData.thresholds[10][2]) * 100 / (GameData.thresholds[10][1] - GameData.thresholds[10][2]);
        }
        else if (this.counters[2] + GameHud.startMode > GameData.thresholds[10][3]) {
            this.level = 4;
            this.counters[1] = 60;
            this.counters[12] = 4;
            this.counters[18] = (this.counters[2] + GameHud.startMode - GameData.thresholds[10][3]) * 100 / (GameData.thresholds[10][2] - GameData.thresholds[10][3]);
        }
        else {
            this.counters[18] = (this.counters[2] + GameHud.startMode) * 100 / GameData.thresholds[10][3];
        }
        // The shown progress moves one step per tick toward the target, only upward. When a new
        // band makes the target drop, the shown value runs past 100, wraps to 0 and calls spawn
        // once.
        if (this.counters[17] != this.counters[18]) {
            ++this.counters[17];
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
                    this.sprites[this.counters[9] - 50].x = this.sprites[0].x;
                    this.sprites[this.counters[9] - 50].y = this.sprites[0].y - 4;
                    this.sprites[this.counters[9] - 50].draw(g, 0, 0);
                }
            }
            else if (this.sprites[i].active != 0) {
                // Grid sprites (index 6 and up) get the row-slide offset so a newly pushed row
                // slides in; sprites 0 to 5 do not.
                this.sprites[i].draw(g, 0, (i < 6) ? 0 : this.counters[13]);
            }
        }
        // The flying pile moves 52 pixels per frame and snaps to the target once within 52. For
        // example, with Y 122 and target 306 it goes 174, 226, 278, then snaps to 306.
        if (this.counters[15] > 0 && this.counters[15] != this.counters[14]) {
            if (this.counters[15] > this.counters[14] + 52) {
                this.counters[15] -= 52;
            }
            else if (this.counters[15] < this.counters[14] - 52) {
                this.counters[15] += 52;
            }
            else {
                this.counters[15] = this.counters[14];
            }
            this.sprites[this.counters[9] - 50].x = this.sprites[0].x;
            this.sprites[this.counters[9] - 50].y = this.counters[15];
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
        if (GameCanvas.state == -5 && this.state == 57) {
            MathUtil.drawSoftKey(g, this.game.iconImage, 3);
        }
    }


    /**
     * Scans the cursor column from row 15 toward row 0 and picks up the run of same-valued,
     * settled pieces nearest the player. It stops at the first piece that differs, is still moving
     * (active below 2) or is clearing (value not -1). For example, rows 4 and 3 holding 52 and row 2
     * holding 51 leave value 52 held with count 2.
     */
    private void tryGrab() {
        for (int row = 15; row >= 0; --row) {
            if (this.grid[this.counters[4]][row] > 0) {
                // Returning here also keeps anything already taken in this call.
                if (this.sprites[this.grid[this.counters[4]][row]].active < 2 || this.sprites[this.grid[this.counters[4]][row]].value > -1) {
                    return;
                }
                // The first piece sets the held value; later pieces must match it, and each one
                // grabbed is removed from the grid and set to active 0.
                if (this.counters[9] == 0) {
                    this.counters[9] = this.sprites[this.grid[this.counters[4]][row]].type;
                    this.counters[10] = 1;
                    this.sprites[this.grid[this.counters[4]][row]].active = 0;
                    this.grid[this.counters[4]][row] = 0;
                    this.sprites[0].setKind(18);
                }
                else {
                    if (this.counters[9] != this.sprites[this.grid[this.counters[4]][row]].type) {
                        return;
                    }
                    ++this.counters[10];
                    this.sprites[this.grid[this.counters[4]][row]].active = 0;
                    this.grid[this.counters[4]][row] = 0;
                    this.sprites[0].setKind(18);
                }
                // Starts the fly animation from the grabbed cell's Y toward 4 pixels above the
                // player.
                this.counters[14] = this.sprites[0].y - 4;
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
        // Placement stops before row 15 is passed; pieces already placed stay, and pileTop and
        // startRow keep the last one that fit.
        try {
            for (int row = 15; row >= 0; --row) {
                if (this.grid[this.counters[4]][row] > 0) {
                    for (int i = 0; i < this.counters[10]; ++i) {
                        if (row + i + 1 >= this.grid[this.counters[4]].length) break;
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
            this.sprites[0].setKind(19);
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
                --this.counters[4];
                if (this.counters[4] < 0) {
                    this.counters[4] = 0;
                }
                // Sprite 0's x is set from the same formula as a grid column's X.
                this.sprites[0].x = this.counters[5] + this.counters[4] * this.counters[7];
                break;
            }
            case 6:
            case 54: {
                ++this.counters[4];
                if (this.counters[4] > 6) {
                    this.counters[4] = 6;
                }
                this.sprites[0].x = this.counters[5] + this.counters[4] * this.counters[7];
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
            // Key 10 pauses: it sets menuCursor and switches GameCanvas.state to -4.
            case 10: {
                this.game.menuCursor = 1;
                GameCanvas.state = -4;
                break;
            }
            default: {}
        }
    }


    private void onKeyHold(final int key) {
    }


    /**
     * Sets up the column-shuffle game: 3 swaps, three columns at lift state 2, phase 1 (waiting to
     * start), 11 frames per swap, and a random target column. Level starts at 8 when startMode is
     * nonzero, otherwise at 1.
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
        this.counters[12] = MathUtil.random(3);
        this.counters[13] = 0;
        if (GameHud.startMode == 0) {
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
                    --this.counters[4];
                    --this.counters[5];
                    --this.counters[6];
                    if (this.counters[4] <= 0) {
                        this.counters[10] = -10;
                    }
                }
                ++this.counters[10];
            }
            else if (this.counters[10] < 0) {
                ++this.counters[10];
                if (this.counters[10] == 0) {
                    ++this.counters[1];
                    this.counters[10] = 0;
                    // The pair must differ so that drawSlidingPair never divides by a zero span.
                    do {
                        this.counters[8] = MathUtil.random(3);
                        this.counters[9] = MathUtil.random(3);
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
                ++this.counters[10];
            }
            else if (this.counters[1] < this.counters[0]) {
                ++this.counters[1];
                this.counters[10] = 1;
                do {
                    this.counters[8] = MathUtil.random(3);
                    this.counters[9] = MathUtil.random(3);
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
                ++this.counters[4 + this.counters[13]];
            }
            else if (this.counters[10] < 0) {
                ++this.counters[10];
            }
            else {
                this.counters[7] = 5;
                this.counters[10] = -10;
            }
        }
        else if (this.counters[7] == 5) {
            byte emptyCols = 0;
            if (this.counters[4] < 2) {
                ++this.counters[4];
            }
            else {
                ++emptyCols;
            }
            if (this.counters[5] < 2) {
                ++this.counters[5];
            }
            else {
                ++emptyCols;
            }
            if (this.counters[6] < 2) {
                ++this.counters[6];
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
                    this.counters[2] += this.level * 40;
                    ++this.level;
                }
                else {
                    this.savedScore = this.counters[2];
                    if (GameHud.startMode == 0) {
                        this.game.recordScore(11, this.counters[2]);
                    }
                    this.state = 42;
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
        if (GameCanvas.state == -5 && this.state == 58) {
            MathUtil.drawSoftKey(g, this.game.iconImage, 3);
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
                    --this.counters[13];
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
                    ++this.counters[13];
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
                this.game.menuCursor = 1;
                GameCanvas.state = -4;
                break;
            }
        }
    }


    private void onKeyRepeat(final int key) {
    }

  /*
  * Runs three mini-games: a pad-sequence memory game, a nine-hole whack game and a card-matching
  * game. Each game has an init, update, draw and key-press method, and they all share the counters
  * array, the grid table, level and the sprite list, with different meanings in each game. The
  * owner must call the matching init before the update and draw loop, because init rebuilds
  * counters and grid for that game. All three games end the same way: when the time value in
  * counters[3] goes negative they store savedScore, record the score unless startMode is set, and set
  * state to 42.
  */

    public Image badImage;

    public Image boatImage;

    public Image finalImage;


    int counter = 0;

    int offset = 0;


	/**
	 * Resets the memory game. Index 0 is the phase, 1 is the next sequence step the player must
	 * press, 4..7 are the pad frames, 8..10 are the touch marker, 11 is the fail countdown, 12 is
	 * the sequence length and 13 is the frames per step.
	 */
	private void initMemoryGame()
    {
        endGame();
        int i;
        for (i = 0; i < spriteCount; i++)
            if (sprites[i].active != 0)
                sprites[i].active = 0;
            
        
        // Phase 1 waits for the start key; index 3 is set to a full bar so the status bar shows it
        // full.
        counters[0] = 1;
        for (i = 1; i < 11; i++)
            counters[i] = 0;
        
        counters[3] = 1000;
        counters[11] = 4;
        counters[12] = 2;
        counters[13] = 15;
        level = 5;
        // A bonus run starts with a four-step sequence instead of two.
        if (startMode != 0)
        {
            counters[12] = 4;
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
            grid[i][0] = (short)MathUtil.random(4);
            grid[i][1] = (short)delay;
        }
        counters[1] = 0;
    }


	/**
	 * Advances the phase machine by one frame. Every phase first clears the four pad frames, so a
	 * pad stays lit only while some step keeps relighting it.
	 */
	private void updateMemoryGame()
    {
        updateAll2();
        int i;
        switch (counters[0])
        {
            // Plays back the sequence one step at a time. Only the first step whose countdown is
            // above zero is ticked, so the steps play in order.
            case 2: 
                int s = 1;
                for (i = 0; i < 4; i++)
                    counters[4 + i] = 0;
                
                // only the first pad of the sequence that is still shown counts down
                for (i = 0; i < grid.length; i++)
                {
                    if (grid[i][1] > 0)
                    {
                        grid[i][1]--;
                        // With delay 15, the countdown runs 14..10 with the pad dark as a gap,
                        // 9..8 with frame 2, then 7..0 with frame 3. The else belongs to the inner
                        // if.
                        if (grid[i][1] < counters[13] - 5)
                            if (grid[i][1] > counters[13] - 5 - 3)
                                counters[4 + grid[i][0]] = 2;
                            else
                                counters[4 + grid[i][0]] = 3;
                        
                        s = 0;
                        break;
                    }
                }
            
                // Once no step has frames left, playback is over and phase 3 waits for the
                // player's input.
                if (s != 0)
                    counters[0] = 3;
                
                break;

            // Steps the player has already hit were given 4 frames, so their pads stay lit in
            // frame 1 until those frames run out.
            case 3: 
                for (i = 0; i < 4; i++)
                    counters[4 + i] = 0;
                
                for (i = 0; i < grid.length; i++)
                    if (grid[i][1] > 0)
                    {
                        grid[i][1]--;
                        counters[4 + grid[i][0]] = 1;
                    }
                
                break;

            // The last correct press is lighting its pad. When every countdown reaches zero, the
            // sequence grows by one step and the game returns to the start-waiting phase.
            case 4: 
                s = 1;
                for (i = 0; i < 4; i++)
                    counters[4 + i] = 0;
                
                for (i = 0; i < grid.length; i++)
                    if (grid[i][1] > 0)
                    {
                        grid[i][1]--;
                        s = 0;
                        counters[4 + grid[i][0]] = 1;
                    }
                
                if (s != 0)
                {
                    counters[12]++;
                    counters[0] = 1;
                    spawn(0, 120, 160, 1, 13);
                }
                break;

            // Phase 5 is entered after a wrong press. The countdown starts at 4, so the game ends
            // after five frames.
            case 5: 
                if (counters[11] < 0)
                {
                    savedScore = counters[2];
                    if (startMode == 0)
                        game.recordScore(12, counters[2]);
                    state = 42;
                }
                else
                {
                    counters[11]--;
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
            graphics.drawImage(images[2], sg[i][0] - counters[4 + i] * 60, sg[i][1], 0);
        }
        
        graphics.setClip(0, 0, 240, 320);
        if (counters[0] == 1)
        {
            graphics.setClip(sg[4][0], sg[4][1], 31, 40);
            // Alternates between two 31-pixel frames each tick while waiting for the start key.
            graphics.drawImage(images[6], sg[4][0] - GameCanvas.frameCounter % 2 * 31, sg[4][1], 0);
        }
        else if (counters[0] == 2 && GameCanvas.frameCounter % 12 > 4)
        {
            graphics.drawImage(images[3], (240 - images[3].getWidth()) / 2, sg[1][1] + 10, 0);
        }
        else if (counters[0] == 3 && GameCanvas.frameCounter % 12 > 4)
        {
            graphics.drawImage(images[4], (240 - images[4].getWidth()) / 2, sg[1][1], 0);
        }
        // Drawing also uses up the touch marker: each draw removes one of its frames.
        if (counters[8] > 0)
        {
            counters[8]--;
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(images[5], counters[9] - 8, counters[10] - 8, 0);
        }
        for (int i = 0; i < spriteCount; i++)
            if (sprites[i].active != 0)
            {
                sprites[i].draw(graphics, 0, 0);
            }
        
        // The last argument alternates every frame, which gives the status bar a blink flag.
        if (GameCanvas.frameCounter % 2 == 0)
            drawProgressBar(graphics, 0, 0, 240, counters[3] / 10, counters[2], true);
        else
            drawProgressBar(graphics, 0, 0, 240, counters[3] / 10, counters[2], false);
        if (GameCanvas.state == -5 && state == 59)
        {
            MathUtil.drawSoftKey(graphics, game.iconImage, 3);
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
        counters[9] = -1;
        // the pad cases fall through; only the first one sets the touch point
        switch (key)
        {
            case 2: 
            case 50: 
                if (counters[9] == -1)
                {
                    // Adding 28 places the point near the middle of the 60-pixel pad; the marker
                    // is later drawn 8 pixels up and to the left of it.
                    counters[9] = si[0][0] + 28;
                    counters[10] = si[0][1] + 28;
                }

            case 8: 
            case 56: 
                if (counters[9] == -1)
                {
                    counters[9] = si[2][0] + 28;
                    counters[10] = si[2][1] + 28;
                }

            case 4: 
            case 52: 
                if (counters[9] == -1)
                {
                    counters[9] = si[3][0] + 28;
                    counters[10] = si[3][1] + 28;
                }

            case 6: 
            case 54: 
                if (counters[9] == -1)
                {
                    counters[9] = si[1][0] + 28;
                    counters[10] = si[1][1] + 28;
                }
                // Key 2/50, for example, sets the point at (121, 128) and falls through to here,
                // where it is checked against step counters[1].
                if (counters[0] == 3)
                {
                    if (grid[counters[1]][0] == keyToPad(key))
                    {
                        if (grid.length > counters[1] + 1)
                        {
                            // A correct step gets 4 frames of lit pad. Index 1 moves forward, or
                            // on the last step the game moves to phase 4, which finishes the
                            // round.
                            grid[counters[1]][1] = 4;
                            counters[1]++;
                        }
                        else
                        {
                            grid[counters[1]][1] = 4;
                            counters[0] = 4;
                        }
                        counters[2] += 50;
                        spawn(50, counters[9], counters[10], 2, 10);
                    }
                    else
                    {
                        // A wrong pad shows the touch marker for 5 frames and starts the fail
                        // countdown.
                        counters[8] = 5;
                        counters[0] = 5;
                    }
                }
                break;

            case 5: 
            case 53: 
                // The start key works only in phase 1. It builds a new sequence of the current
                // length with 15 frames per step.
                if (counters[0] == 1)
                {
                    counters[0] = 2;
                    createSequence(counters[12], counters[13]);
                }
                break;

            // Key 10 sets the canvas to state -4 with the menu cursor at 1.
            case 10: 
                game.menuCursor = 1;
                GameCanvas.state = -4;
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
        endGame();
        for (int i = 0; i < spriteCount; i++)
            if (sprites[i].active != 0)
            {
                sprites[i].active = 0;
            }
        
        counters[0] = 2;
        counters[1] = 30;
        counters[2] = 0;
        counters[3] = 1000;
        counters[4] = 0;
        counters[5] = 0;
        counters[6] = 0;
        counters[7] = 0;
        counters[8] = 0;
        counters[9] = 0;
        counters[10] = 0;
        counters[11] = 0;
        counters[12] = 0;
        counters[13] = 0;
        counters[14] = 0;
        counters[15] = 20;
        counters[16] = 2;
        counters[17] = 120;
        counters[18] = 0;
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
        // A bonus run starts at level 3 with that level's settings. Setting startMode to 900 lifts the
        // effective score used for later level thresholds.
        if (startMode == 0)
        {
            level = 5;
        }
        else
        {
            level = 3;
            startMode = 900;
            counters[1] = 20;
            counters[15] = 20;
            counters[16] = 3;
            counters[17] = 80;
            counters[18] = 2;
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
            int raw = MathUtil.random(9);
            if (counters[raw + 4] != 0)
            {
                tries++;
                continue;
            }
            if (kind == 1)
                counters[raw + 4] = 100;
            else if (kind == 2)
                counters[raw + 4] = 300;
            else if (kind == 3)
                counters[raw + 4] = 600;
            else
                counters[raw + 4] = 700;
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
        // Every counters[15] frames, one to counters[16] normal targets appear. A 5% roll also
        // adds a special target of kind 3 or 4.
        if (GameCanvas.frameCounter % counters[15] == 0)
        {
            int numItems = MathUtil.random(counters[16]) + 1;
            for (int i = 0; i < numItems; i++)
                spawnMole(1);
            
            if (MathUtil.random(100) < 5)
            {
                spawnMole(3 + MathUtil.random(2));
            }
        }
        if (GameCanvas.frameCounter % counters[17] == 0)
        {
            int numItems = MathUtil.random(counters[18]) + 1;
            for (int i = 0; i < numItems; i++)
                spawnMole(2);
            
        }
        updateAll2();
        // State 0 counts its cooldown down to 0, and only then can spawnMole use the hole again.
        for (int j = 4; j < 13; j++)
        {
            switch (counters[j] / 100)
            {
                case 0: 
                    if (counters[j] % 100 > 0)
                        counters[j]--;
                    break;

                // With a rise time of 2, a target goes 100 → 102, then jumps to 200 and stays up.
                // Counts above 40 mean it is sinking: 150 → 152 clears the hole with a cooldown of
                // 10 and takes 50 off the time because the target was missed.
                case 1: 
                    counters[j]++;
                    if (counters[j] % 100 > 40)
                    {
                        if (counters[j] % 100 >= 50 + counters[0])
                        {
                            counters[j] = 10;
                            counters[3] -= 50;
                        }
                    }
                    else if (counters[j] % 100 >= counters[0])
                        counters[j] = 200;
                    break;

                // The target stays up until its counter reaches counters[1], which is 30 at the
                // start, then starts sinking at 150.
                case 2: 
                    counters[j]++;
                    if (counters[j] % 100 >= counters[1])
                        counters[j] = 150;
                    break;

                // Same cycle as state 1 but for kind-2 targets, which leave without any time
                // penalty.
                case 3: 
                    counters[j]++;
                    if (counters[j] % 100 > 40)
                    {
                        if (counters[j] % 100 >= 50 + counters[0])
                            counters[j] = 10;
                    }
                    else if (counters[j] % 100 >= counters[0])
                        counters[j] = 400;
                    break;

                case 4: 
                    counters[j]++;
                    if (counters[j] % 100 >= counters[1])
                        counters[j] = 350;
                    break;

                // Set to 503 by a hit. It counts 503 → 500 and drops below 500 on the fourth
                // frame, which clears the hole.
                case 5: 
                    counters[j]--;
                    if (counters[j] < 500)
                        counters[j] = 10;
                    break;

                // Special targets stay for counters[1] frames and then leave, with no rising or
                // sinking phase.
                case 6: 
                case 7: 
                    counters[j]++;
                    if (counters[j] % 100 >= counters[1])
                        counters[j] = 10;
                    break;
            }
        }
    
        // Running out of time ends the game. counters[3] is clamped to 0 so the bar does not draw
        // negative.
        if (counters[3] < 0)
        {
            savedScore = counters[2];
            if (startMode == 0)
                game.recordScore(13, counters[2]);
            state = 42;
            counters[3] = 0;
        }
        else
        {
            // With a full bar of 1000, the constant drain of 4 per frame empties it in 250 frames
            // unless hits add time.
            counters[3] -= 4;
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
            graphics.drawImage(images[grid[i][0]], grid[i][1] - counters[4 + i] / 100 * 57, grid[i][2], 0);
        }
        try
        {
            // The marker lasts for counters[14] draws. On the draw where it runs out, counters[13]
            // is already -1, so grid[-1] throws, the catch handles it and nothing is drawn.
            if (counters[13] > -1)
            {
                counters[14]--;
                if (counters[14] < 0)
                    counters[13] = -1;
                graphics.setClip(grid[counters[13]][1] + 20, grid[counters[13]][2] + 20, 16, 16);
                graphics.drawImage(images[5], grid[counters[13]][1] + 20, grid[counters[13]][2] + 20, 0);
            }
        }
        catch (Exception ignored)
        {
        }
        for (int i = 0; i < spriteCount; i++)
            if (sprites[i].active != 0)
            {
                sprites[i].draw(graphics, 0, 0);
            }
        
        graphics.setClip(0, 0, 240, 320);
        if (GameCanvas.frameCounter % 2 == 0)
            drawProgressBar(graphics, 0, 0, 240, counters[3] / 10, counters[2], true);
        else
            drawProgressBar(graphics, 0, 0, 240, counters[3] / 10, counters[2], false);
        if (GameCanvas.state == -5 && state == 60)
        {
            MathUtil.drawSoftKey(graphics, game.iconImage, 3);
        }
    }


	/**
	 * Applies a key press to one hole, using the state digit of its value.
	 */
	private void hitHole(int cell)
    {
        int t = counters[4 + cell] / 100;
        if (t > 0 && t < 5)
        {
            // States 1 and 2 are a normal target. A hit gives 25 points, starts the hit animation
            // at 503, may lower level by one step, then adds time based on the level.
            if (t < 3)
            {
                spawnEffect((short)3, 2, grid[cell][1] + 26, grid[cell][2] + 28);
                counters[2] += 25;
                spawn(25, grid[cell][1] + 26, grid[cell][2] + 26, 2, 10);
                counters[cell + 4] = 503;
                // The chain lowers level by at most one step per hit. For example, at level 5 only
                // the last branch can match, so it compares score + startMode with
                // thresholds[13][3]. Each lower level shortens up time and spawn periods and
                // raises spawn counts.
                if (level == 2 && counters[2] + startMode > GameData.thresholds[13][0])
                {
                    level = 1;
                    counters[1] = 8;
                    counters[15] = 10;
                    counters[16] = 5;
                    counters[17] = 20;
                    counters[18] = 4;
                    spawn(0, 110, 160, 1, 15);
                }
                else if (level == 3 && counters[2] + startMode > GameData.thresholds[13][1])
                {
                    level = 2;
                    counters[1] = 15;
                    counters[15] = 15;
                    counters[16] = 4;
                    counters[17] = 50;
                    counters[18] = 3;
                    spawn(0, 110, 160, 1, 15);
                }
                else if (level == 4 && counters[2] + startMode > GameData.thresholds[13][2])
                {
                    level = 3;
                    counters[1] = 20;
                    counters[15] = 20;
                    counters[16] = 3;
                    counters[17] = 80;
                    counters[18] = 2;
                    spawn(0, 110, 160, 1, 15);
                }
                else if (level == 5 && counters[2] + startMode > GameData.thresholds[13][3])
                {
                    level = 4;
                    counters[1] = 25;
                    counters[15] = 25;
                    counters[16] = 2;
                    counters[17] = 100;
                    counters[18] = 2;
                    spawn(0, 110, 160, 1, 15);
                }
                // Lower levels give less time per hit: 100 at level 5, down to 25 at level 1.
                switch (level)
                {
                    case 1: 
                        counters[3] += 25;
                        break;

                    case 2: 
                        counters[3] += 40;
                        break;

                    case 3: 
                        counters[3] += 60;
                        break;

                    case 4: 
                        counters[3] += 80;
                        break;

                    case 5: 
                        counters[3] += 100;
                        break;
                }
                if (counters[3] > 1000)
                    counters[3] = 1000;
            }
            else
            {
                // Hitting a kind-2 target, state 3 or 4, marks that hole for 5 frames and sets
                // time to -1, so the next update ends the game.
                counters[13] = cell;
                counters[14] = 5;
                counters[3] = -1;
            }
        }
        else if (t == 6)
        {
            // A state-6 special refills the time bar completely.
            spawnEffect((short)3, 2, grid[cell][1] + 16, grid[cell][2] + 18);
            spawnEffect((short)60, 2, grid[cell][1] + 16, grid[cell][2] + 18);
            counters[3] = 1000;
            counters[cell + 4] = 10;
        }
        else if (t == 7)
        {
            // A state-7 special clears every occupied hole, including kind-2 targets, without
            // penalty. Each one scores 25 and adds 30 time.
            for (int i = 4; i < 13; i++)
            {
                int tt = counters[i] / 100;
                switch (tt)
                {
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: 
                    case 6: 
                    case 7: 
                        spawnEffect((short)3, 2, grid[i - 4][1] + 16, grid[i - 4][2] + 18);
                        counters[2] += 25;
                        spawn(25, grid[i - 4][1] + 18, grid[i - 4][2] + 18, 2, 10);
                        counters[i] = 10;
                        counters[3] += 30;
                        if (counters[3] > 1000)
                            counters[3] = 1000;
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
                    GameCanvas.state = -4;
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
        endGame();
        int i;
        for (i = 0; i < spriteCount; i++)
            if (sprites[i].active != 0)
                sprites[i].active = 0;
            
        
        counters[0] = 1;
        counters[1] = 0;
        counters[2] = 0;
        counters[3] = 1000;
        counters[4] = 0;
        counters[5] = 0;
        counters[6] = 2;
        counters[7] = 2;
        counters[8] = 4;
        counters[9] = 4;
        counters[10] = 30;
        counters[11] = 0;
        counters[12] = 0;
        counters[13] = 0;
        // A bonus run starts at level 3 with three symbols and a drain of 25.
        if (startMode == 0)
        {
            level = 1;
        }
        else
        {
            level = 3;
            counters[6] = 3;
            counters[7] = 2;
            counters[10] = 25;
        }
        fillGrid(counters[8], counters[9], counters[6]);
    }


	/**
	 * Deals n1 columns by n2 rows with n3 symbols. Example: 4×4 with groups of 2 and 3 symbols
	 * deals eight groups with symbols 1,2,3,1,2,3,1,2, each placed twice.
	 */
	private void fillGrid(int n1, int n2, int n3)
    {
        short[][] ga = new short[n2][n1];
        // Shrinks the group size until it divides the cell count, so every cell gets a card.
        while (n1 * n2 % counters[7] != 0)
            counters[7]--;
        short ii = 0;
        // Symbols cycle from 1 to n3. Symbols must fit in the units digit, because the tens digit
        // stores the card state.
        for (int i = 0; i < n1 * n2 / counters[7]; i++)
        {
            ii++;
            if (ii > n3)
                ii = 1;
            for (int j = 0; j < counters[7]; j++)
            {
                int x = MathUtil.random(n1);
                int y = MathUtil.random(n2);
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
        updateAll2();
        int g = 0;
        int m = 0;
        int fl = 0;
        int mm = 0;
        for (int x = 0; x < counters[9]; x++)
        {
            for (int y = 0; y < counters[8]; y++)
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
                        counters[1]--;
                        break;
                }
            }
        
        }
    
        // Centres the board. With 4 columns the x offset is (240 − 220) / 2 = 10; with 4 rows the
        // y offset is (297 − 260) / 2 + 25 = 43.
        int ofx = (240 - counters[8] * 55) / 2;
        int ofy = (297 - counters[9] * 65) / 2 + 25;
        if (mm > 0)
        {
            // A match needs a full group: all counters[7] selected cards share one symbol. Each
            // matched card gives 15 points and 75 time.
            if (fl == counters[7])
            {
                for (int x = 0; x < counters[9]; x++)
                {
                    for (int y = 0; y < counters[8]; y++)
                    {
                        if (grid[x][y] / 10 == 3)
                        {
                            grid[x][y] += 10;
                            counters[2] += 15;
                            counters[3] += 75;
                            if (counters[3] > 1000)
                                counters[3] = 1000;
                            spawnEffect((short)3, 2, ofx + 55 * y + 25, ofy + 65 * x + 30);
                            spawn(15, ofx + 55 * y + 25, ofy + 65 * x + 30, 2, 10);
                            counters[1]--;
                        }
                    }
                
                }
            
            }
        }
        else if (mm == -1)
        {
            // A mismatch is found as soon as two symbols differ. Adding 20 moves those cards to
            // state 5, and they turn back over the next nine frames.
            for (int x = 0; x < counters[9]; x++)
            {
                for (int y = 0; y < counters[8]; y++)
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
        if (m >= counters[9] * counters[8])
        {
            spawn(0, 120, 160, 1, 15);
            counters[3] += 200;
            if (counters[3] > 1000)
                counters[3] = 1000;
            counters[0] = 2;
            for (int x = 0; x < counters[9]; x++)
            {
                for (int y = 0; y < counters[8]; y++)
                {
                    grid[x][y] = (short)(60 + grid[x][y] % 10);
                }
            
            }
        
        }
        // Once every card is back to 0 in phase 2, a new level is dealt. While the board is only
        // partly turned, this does not happen.
        if (g >= counters[9] * counters[8])
        {
            if (counters[0] == 2)
            {
                // Level 2 only lowers the drain. Levels 3–4 use 3 symbols, 5–6 use 4, and later
                // levels use 5 with the drain rising by 5 each level.
                level++;
                switch (level)
                {
                    case 2: 
                        counters[10] = 20;
                        break;

                    case 3: 
                    case 4: 
                        counters[6] = 3;
                        counters[7] = 2;
                        counters[10] = 25;
                        break;

                    case 5: 
                    case 6: 
                        counters[6] = 4;
                        counters[7] = 2;
                        counters[10] = 30;
                        break;

                    default: 
                        counters[6] = 5;
                        counters[7] = 2;
                        counters[10] += 5;
                        break;
                }
                fillGrid(counters[8], counters[9], counters[6]);
                counters[0] = 1;
                counters[1] = 0;
            }
        }
        // Ends the game as the other games do, but records the score under id 14.
        if (counters[3] < 0)
        {
            savedScore = counters[2];
            if (startMode == 0)
                game.recordScore(14, counters[2]);
            state = 42;
            counters[3] = 0;
        }
        else
        {
            // The tens digit of counters[10] is drained every frame, and the units digit u adds
            // one more point every 11 − u frames. For 25 that means 2 per frame plus 1 every 6
            // frames.
            counters[3] -= counters[10] / 10;
            if (counters[10] % 10 != 0)
                if (GameCanvas.frameCounter % (11 - counters[10] % 10) == 0)
                    counters[3]--;
        }
    }

  /*
  * Runs a set of numbered game screens (states 42 to 62), each with its own entry, per-frame
  * update, draw and key routines that the public dispatchers pick by state code. Setting state
  * requests a screen; activate runs that screen's entry routine once and records it in
  * previousState, and the other dispatchers then route updates, painting and keys by previousState.
  * The counters array is shared and changes meaning per screen: state 61 is a grid where a cursor
  * moves and marks cells, state 62 is a lane where spawned numbered sprites are hit with digit keys
  * against a draining energy bar, and state 42 counts the last score into a total.
  */

	public Image wallImage;

	public Image titleImage;

	public Image markImage;

	public Image frameImage;

	boolean swayUp = false;

    
	private void drawBoard(Graphics g) {
		int i;
		g.setColor(0x4893);
		g.fillRect(0, 0, 240, 320);
		int w,h;
		w = 55;h=65;
		// Centres the 55x65 cell pitch; with 4 columns, (240-220)/2=10, and with 4 rows,
		// (297-260)/2+25=43, leaving 25 px at the top for the bar.
		int offx = (240-counters[8]*w)/2;
		int offy = (297-counters[9]*h)/2+25;
		
		for(int y=0;y<counters[9];y++){
			for(int x=0;x<counters[8];x++){
				// The tens digit picks the 50-px tile frame from images[1]: 0 shows the first, 1,
				// 2, 13 and 14 the second, 3 to 12 the third plus a symbol.
				switch(grid[y][x]/10){
				case 0:					
					g.setClip(offx + w*x, offy+h*y, 50, 60);
					g.drawImage(images[1], offx + w*x, offy+h*y, 0);
					break;
				
				case 1:
				case 2:
				case 13:
				case 14:					
					g.setClip(offx + w*x, offy+h*y, 50, 60);
					g.drawImage(images[1], offx + w*x-50, offy+h*y, 0);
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
					g.setClip(offx + w*x, offy+h*y, 50, 60);
					g.drawImage(images[1], offx + w*x-100, offy+h*y, 0);
					
					// cell symbol from a strip of 32-pixel icons
					g.setClip(offx + w*x+25-16, offy+h*y+30-16, 32, 32);
					// The ones digit picks the icon: a value of 53 shifts the strip left by
					// (3-1)*32=64 so the third icon shows through the clip.
					g.drawImage(images[2], offx + w*x+25-16-(grid[y][x]%10-1)*32, offy+h*y+30-16, 0);
                    break;
				}
				
			}
		}
		// Highlights the cursor cell with corner pieces 4 px outside the 50x60 tile.
		drawFrame(g, images[3], offx + w*counters[4]-4, offy + h*counters[5]-4, 59, 69, 0, 0, 0);
		
		for(i=0;i<effectCount;i++){
			if(effects[i].state!=0){
				effects[i].draw(g, 0, 0);
			}
		}
		// Clears the last cell or icon clip so the bar and dialog can draw anywhere.
		g.setClip(0, 0, 240, 320);
		// Only the last argument changes, flipping between true and false on even and odd frames.
		if(game.frameCounter%2==0){
			drawProgressBar(g, 0, 0, 240, counters[3]/10, counters[2], true);
		}else{
			drawProgressBar(g, 0, 0, 240, counters[3]/10, counters[2], false);
		}
		
		if(GameCanvas.state==-5&&state==61){
			MathUtil.drawSoftKey(g, game.iconImage, 3);
		}		
	}

	
	/**
	 * Accepts both raw key numbers and ASCII digits; 10 opens the menu through menuCursor and
	 * state -4.
	 */
	private void moveCursor(int keyCode) {
		switch(keyCode){
		default:
			break;
		case 10: {
			game.menuCursor = 1;
			GameCanvas.state = -4;
		}break;
		
		case 5:
		case '5':{
			// Marks only while under the limit and counters[0] is not 2, and only empty cells
			// (tens 0); adding 10 keeps the ones digit, so 3 becomes 13.
			if(counters[1]<counters[7]&&counters[0]!=2){
				if(grid[counters[5]][counters[4]]/10==0){				
					grid[counters[5]][counters[4]] += 10 ;
					counters[1]++;
				}
			}
		}break;
		
		case 4:
		case '4':{
			// Column wraps: left from 0 goes to counters[8]-1, and right past the end goes back to
			// 0; rows wrap the same way.
			counters[4]--;
			if(counters[4]<=-1){
				counters[4] = counters[8]-1;
			}
		}break;
		case 6:
		case '6':{
			counters[4]++;
			if(counters[4]>=counters[8]){
				counters[4] = 0;
			}
		}break;
		
		case 2:
		case '2':{
			counters[5]--;
			if(counters[5]<=-1){
				counters[5] = counters[9]-1;
			}
		}break;
		case 8:
		case '8':{
			counters[5]++;
			if(counters[5]>=counters[9]){
				counters[5] = 0;
			}
		}break;
		
		}
		
	}

	private void onKeyNoop(int keyCode) {
	}

	// draws only the four 12x12 corners of a frame image around the given rectangle
	 void drawFrame(Graphics g, Image img, int x, int y, int w, int h,int rgb,int colour, int offx) {
		 // The image holds 12x12 corners as a 2x2 block; each clip shows one quarter, so right
		 // corners come from image column 12 by drawing at x+w-24.
		 g.setClip(x, y, 12, 12);
		 g.drawImage(img, x, y, 0);
		 g.setClip(x + w - 12, y, 12, 12);
		 g.drawImage(img, x + w - 12 - 12, y, 0);
		 g.setClip(x + w - 12, y + h - 12, 12, 12);
		 g.drawImage(img, x + w - 12 - 12, y + h - 12 - 12, 0);
		 g.setClip(x, y + h - 12, 12, 12);
		 g.drawImage(img, x, y + h - 12 - 12, 0);
	     
	 }

	
	/**
	 * Recomputes the lane square around (120,172): at level 5, side 127 and top-left (57,109).
	 */
	private void initStage2() {
		endGame();	
		if(startMode==0){
			level = 5;
		}else{
			level = 5;
			startMode = 1;
		}
				
		laneRects = new int[][] 
		{
				{ 120 - (52+level*15)/ 2, 172 - (52+level*15) / 2, 52+level*15, 52+level*15 }, };
		

		// Full energy, matching the cap a hit can restore.
		counters[0] = 1000;
		counters[1] = 0;
		counters[2] = 5;
		counters[3] = 0;
		
		
		counters[4] = 0;
		counters[5] = 0;
		
		// Player is sprite 0 at (120,320); kind 2 is the resting animation that the walk code in
		// updateGame2 waits for.
		initSprite(0, 0, 2, 2, 120, 320, 0,  8, 0, 0, 0);
		sprites[0].setKind(2);
	}

	
	/**
	 * Per frame: spawns sprites, moves them, charges penalties, drains energy and walks the
	 * player.
	 */
	private void updateGame2() {
		// One tier of 1 to 6 is rolled per frame and given to all normal spawns made in that
		// frame.
		int tier = MathUtil.random(6)+1;
		// While counters[6] runs, spawning happens only on even values above 30, so the final 30
		// ticks spawn nothing.
		if(counters[6]>0){
			counters[6]--;
			if(counters[6]>30&&counters[6]%2==0){
				// Gives 14, 16, 18 or 20.
				short type = (short)(MathUtil.random(4)*2+14);
				for(int i=0;i<5;i++){	
					// x is -30 or 270, just off the left or right edge; up to five placements are
					// tried, a clashing one is deactivated and retried, and a negative index (no
					// slot) stops.
					int l = initSprite(-1, type, 2, 2, MathUtil.random(2)*300-30, MathUtil.random(380)-30, 3,   2, 0, 30, 1);
					if(l>-1){
						if(findCollision(l, sprites, null)>-1){
							sprites[l].active = 0;
						}else{
							break;
						}
					}else{
						break;
					}
				}
			}
		}else{
			// Every 43 frames the countdown restarts at 4+(5-level)*4; it spawns when divisible by
			// 4, so level 5 gives one wave (at 4) and level 3 gives three (12, 8, 4).
			if(game.frameCounter%43==0){
				counters[2] = 4+(5-level)*4;
			}
			if(counters[2]>0){
				if(counters[2]%4==0){
					short type = (short)(MathUtil.random(4)*2+14);
					for(int i=0;i<5;i++){	
						int l = -1,rn = 0;
						// rare special sprites (type 7 or 8)
						if(MathUtil.random(100)<3){
							l = initSprite(-1, type, 2, 2, MathUtil.random(2)*300-30, MathUtil.random(380)-30, 3 ,  2, 0, 30, 7+MathUtil.random(2));
						}else{
							l = initSprite(-1, type, 2, 2, MathUtil.random(2)*300-30, MathUtil.random(380)-30, 3, 2, 0, 30, tier);
						}
						if(l>-1){
							if(findCollision(l, sprites, null)>-1){
								sprites[l].active = 0;
							}else{
								break;
							}
						}else{
							break;
						}
					}					
				}
				counters[2]--;
			}				
		}
			
		
		updateAll2();
		// A positive index from moveSprites costs 100+(5-level)*25 energy and breaks the combo.
		int index = moveSprites(true);
		if(index>0){
			counters[0] -= 100+(5-level)*(25);
			counters[4] = 0;
		}
		// Sprites within 80 px of the centre count their speed up to 6+24-2*level, 20 at level 5.
		for(int i=1;i<spriteCount;i++){
			if((sprites[i].active!=0)&&Math.abs(sprites[i].x-120)<80&&sprites[i].speed<6+(24-level*2)){
				sprites[i].speed++;
			}
		}
		
		// At zero energy the score is kept for the game-over count, recorded under 15 unless startMode
		// is set, all sprites are cleared and state 42 is requested; otherwise 3 drains per frame,
		// about 334 frames from full.
		if(counters[0]<=0){
			savedScore = counters[1];	
			if(startMode==0){
				game.recordScore(15, counters[1]);
			}
			for(int i=0;i<sprites.length;i++){
				sprites[i].active = 0;
			}
			state = 42;
		}else{
			counters[0] -= 3;
		}
		
		// the player sprite walks between both sides of the lane
		if(sprites[0].speed==1){
			if(sprites[0].kind ==2||sprites[0].kind ==6){
				sprites[0].x += 4;
				if(sprites[0].kind !=6){
					sprites[0].setKind(6);
				}
				if(sprites[0].x>120+104){
					sprites[0].speed = -21;
					sprites[0].setKind(2);
				}
				
			}
		}else if(sprites[0].speed==-1){
			if(sprites[0].kind ==2||sprites[0].kind ==7){
				sprites[0].x -= 4;
				if(sprites[0].kind !=7){
					sprites[0].setKind(7);
				}
				if(sprites[0].x<120-94){
					sprites[0].speed = 21;
					sprites[0].setKind(2);
				}
			}
		}else if(sprites[0].speed>1){
			sprites[0].speed--;
		}else if(sprites[0].speed<-1){
			sprites[0].speed++;
		}
	
	}

	private void drawGame(Graphics g) {
		
		g.drawImage(images[0], 0, 0, 0);
		
		ClipUtil.setClip(0, 0, 240, 320);	
		int textx;
		if(counters[4]>1){
			// Centres an 89-px label plus 12 px per digit; a combo of 12 gives (240-113)/2=63.
			textx = (240 - (89+Integer.toString(counters[4]).length()*12))/2;
			if(counters[5]>0){
				ClipUtil.applyClip(g, textx, 45, 59, 18);
				g.drawImage(images[4], textx, 45-18, 0);	
				drawNumberImage(g, images[3], textx+75+Integer.toString(counters[4]).length()*12+6, 45, counters[4], 12, 15, true);
				// The hit flash is counted down here while painting, so it lasts the 4 frames set
				// by onGameKey.
				counters[5]--;
			}else{			
				ClipUtil.applyClip(g, textx, 45, 59, 18);
				if(game.frameCounter%2==0){
					g.drawImage(images[4], textx, 45, 0);
				}else{
					g.drawImage(images[4], textx, 45-18, 0);
				}
				drawNumberImage(g, images[3], textx+75+Integer.toString(counters[4]).length()*12+2, 45, counters[4], 12, 15, true);
			}			
		}
		drawFrame(g, images[5], laneRects[0][0], laneRects[0][1], laneRects[0][2], laneRects[0][3], 0xfefa00, 0xfe00fe, 12);
		for(int i=1;i<spriteCount;i++){ 
			if(sprites[i].active!=0){
				sprites[i].draw(g, 0, 0);
				// Values 7 and 8 get a 32x24 overlay from images[7]; value 8 uses the frame 128 px
				// in.
				if(sprites[i].value==7){
					ClipUtil.applyClip(g, sprites[i].x - 16, sprites[i].y + 4, 32, 24);
					g.drawImage(images[7], sprites[i].x - 16, sprites[i].y + 4, 0);
				}else if(sprites[i].value==8){
					ClipUtil.applyClip(g, sprites[i].x - 16, sprites[i].y + 4, 32, 24);
					g.drawImage(images[7], sprites[i].x - 16 - 32*4, sprites[i].y + 4, 0);
				}
				drawNumberImage(g, digitImage, sprites[i].x + 4, sprites[i].y - 7, sprites[i].value, 8, 11, true);
			}
		}
		
		
		for(int i=0;i<effectCount;i++){
			if(effects[i].state!=0){
				effects[i].draw(g, 0, 0);
			}
		}
		
		
		if(game.frameCounter%2==0){
			drawProgressBar(g, 0, 0, 240, counters[0]/10, counters[1], true);
		}else{
			drawProgressBar(g, 0, 0, 240, counters[0]/10, counters[1], false);
		}
		
		// Miss marker set by onGameKey, shown for 3 painted frames.
		if(counters[3]>0){
			counters[3]--;
			g.setClip(0, 0, 240, 320);
			g.drawImage(images[2], 112, 168, 0);
		}
		if(GameCanvas.state==-5&&state==62){
			MathUtil.drawSoftKey(g, game.iconImage, 3);
		}
	}

	

	
	private void onGameKey(int keyCode) {
		int digit = 0;
		switch(keyCode){
		default:
				// Any key not listed below is read as a digit by subtracting '0'; after it is
				// handled, control falls into the shared break.
				digit = (keyCode-DIGIT_BASE);
				if(checkHit(digit)!=false){
					// A hit adds 60+level*20 (160 at level 5), capped at 1000; a miss clears the
					// combo, shows the marker and costs 50.
					counters[0] += 60 + level * 20;
					counters[5] = 4;
					if(counters[0]>1000){
						counters[0] = 1000;
					}
					sprites[0].setKind(8);	
				}else{
					counters[4] = 0;
					counters[3] = 3;
					counters[0]-=50;
					sprites[0].setKind(9);							
				}
		// Raw 2, 4, 5, 6 and 8 are ignored here, but their ASCII digits reach the default.
		case 5:
		case 8:
		case 2:
		case 4:
		case 6:
			
			break;
		case 10:{
			game.menuCursor = 1;
			GameCanvas.state = -4;
		}break;
		}
		
	}

	private void onKeyNoopAlt(int keyCode) {
		
	}


	// runs the entry routine of a newly requested state
	public void activate() {
		// Keeps entry routines to one run per change; previousState is updated only afterwards, and
		// is still set even if initBoard throws.
		if (state == previousState) {
			return;
		}
		switch (state) {
		case 42:
			enterGameOver();
			break;
		case 46:
			release();
			enter();
			break;
		case 47:
			resetBoard();
			break;
		case 48:
			resetLevel2();
			break;
		case 49:
			resetBonusLevel();
			break;
		case 50:
			initStage();
			break;
		case 51:
			resetLevel4();
			break;
		case 52:
			startGame();
			break;
		case 53:
			resetState();
			break;
		case 54:
			resetToLevelOne();
			break;
		case 55:
			initLevelAnimation();
			break;
		case 56:
			initFishing();
			break;
		case 57:
			try {
				initBoard();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 58:
			resetGame();
			break;
		case 59:
			initMemoryGame();
			break;
		case 60:
			initWhackGame();
			break;
		case 61:
			initMatchGame();
			break;
		case 62:
			initStage2();
			break;
		default:
			break;
		}
		previousState = state;
	}

	
	/**
	 * Runs the per-frame update of the state now in previousState.
	 */
	public void update(){
		switch(previousState){
		case 42:
			updateScroll();
			break;
		case 46:
			stepLoad();
			break;
		case 47:
			tick();
			break;
		case 48:
			updateAndSpawn();
			break;
		case 49:
			updateWaves();
			break;
		case 50:
			updateGameView();
			break;
		case 51:
			updateWorld();
			break;
		case 52:
			updateSprites();
			break;
		case 53:
			updateGame();
			break;
		case 54:
			updateGrid();
			break;
		case 55:
			updateLevelAnimation();
			break;
		case 56:
			updateItems();
			break;
		case 57:
			updateGame4();
			break;
		case 58:
			updateState2();
			break;
		case 59:
			updateMemoryGame();
			break;
		case 60:
			updateWhackGame();
			break;
		case 61:
			updateMatchGame();
			break;
		case 62:
			updateGame2();
			break;
		default:
			break;
		}
	}

	
	public void draw(Graphics graphics){
		switch(previousState){
		case 42:
			drawResults(graphics);
			break;
		case 46:
			paint(graphics);
			break;
		case 47:
			render(graphics);
			break;
		case 48:
			paintScene2(graphics);
			break;
		case 49:
			paintLevel(graphics);
			break;
		case 50:
			paintGameView(graphics);
			break;
		case 51:
			paintWorld(graphics);
			break;
		case 52:
			drawBackdrop(graphics);
			break;
		case 53:
			drawGame2(graphics);
			break;
		case 54:
			drawLevel(graphics);
			break;
		case 55:
			paintLevelAnimation(graphics);
			break;
		case 56:
			paintItems(graphics);
			break;
		case 57:
			paintGame(graphics);
			break;
		case 58:
			paintState(graphics);
			break;
		case 59:
			drawMemoryGame(graphics);
			break;
		case 60:
			drawWhackGame(graphics);
			break;
		case 61:
			drawBoard(graphics);
			break;
		case 62:
			drawGame(graphics);
			break;
		default:
			break;
		}
	}


	public void keyPressed(int keyCode){
		switch(previousState){
		case 42:
			handleKey(keyCode);
			break;
		case 46:
			finish(keyCode);
			break;
		case 47:
			handleKeyPress4(keyCode);
			break;
		case 48:
			onKeyPressed(keyCode);
			break;
		case 49:
			handleKey2(keyCode);
			break;
		case 50:
			handleKeyPressed(keyCode);
			break;
		case 51:
			handleKeyDown2(keyCode);
			break;
		case 52:
			handleKeyPress2(keyCode);
			break;
		case 53:
			handleKeyDown(keyCode);
			break;
		case 54:
			handleGridKey(keyCode);
			break;
		case 55:
			handleKeyEvent(keyCode);
			break;
		case 56:
			handleDigitKey(keyCode);
			break;
		case 57:
			handleKeyAction(keyCode);
			break;
		case 58:
			handleKeyPress5(keyCode);
			break;
		case 59:
			memoryGameKeyPressed(keyCode);
			break;
		case 60:
			whackGameKeyPressed(keyCode);
			break;
		case 61:
			moveCursor(keyCode);
			break;
		case 62:
			onGameKey(keyCode);
			break;
		default:
			break;
		}
	}


	public void keyReleased(int keyCode){
		switch(previousState){
		case 42:
			onTick(keyCode);
			break;
		case 47:
			resumeWaiting(keyCode);
			break;
		case 48:
			resumeSwapping(keyCode);
			break;
		case 49:
			ignoreKey(keyCode);
			break;
		case 50:
			resumeFalling(keyCode);
			break;
		case 51:
			resumeMatching(keyCode);
			break;
		case 52:
			onKeyRepeat2(keyCode);
			break;
		case 53:
			handleKeyUp(keyCode);
			break;
		case 54:
			onIdle(keyCode);
			break;
		case 55:
			onLongPress(keyCode);
			break;
		case 56:
			resumeLevelEnd(keyCode);
			break;
		case 57:
			onKeyHold(keyCode);
			break;
		case 58:
			onKeyRepeat(keyCode);
			break;
		case 59:
			memoryGameKeyReleased(keyCode);
			break;
		case 60:
			whackGameKeyReleased(keyCode);
			break;
		case 61:
			onKeyNoop(keyCode);
			break;
		case 62:
			onKeyNoopAlt(keyCode);
			break;
		default:
			break;
		}
	}

	
	private void enterGameOver() {
		flags = new byte[5];
		levelData = new int[5];
		particleX = new int[5];
	
		paused = false;
		// Stops any playing track, then restarts track 2 on a loop from time 0 when continueLevel is
		// positive.
		if(game.musicActive){
			game.musicActive = false;
			GameCanvas.soundManager.stop();
			GameCanvas.soundManager.deallocate();			
		}
		if(game.continueLevel>0){
			if(!game.musicActive){
				game.musicActive = true;
				GameCanvas.soundManager.load(2);
				GameCanvas.soundManager.setMediaTime(0L);
				GameCanvas.soundManager.play(-1);
			}
		}
		lastKey = 50;
		// Starts the scroll offset negative so updateScroll's steps of 8 bring it up from -80.
		idleTicks = -80;
		bonus2 = 0;
		lives = MathUtil.random(3)+1;
		
		animFrame = 0;
			gameoverImage = GameCanvas.assets.loadImage(TextStrings.languageCodes[GameCanvas.languageIndex]+"_gameover");
		if(startMode==0){
			iconImage = GameCanvas.assets.loadImage("defen_bigxing");
			buttonImage = GameCanvas.assets.loadImage("defen_smallxing");
		}else{
			iconImage = GameCanvas.assets.loadImage("defen_bigxing2");
			buttonImage = GameCanvas.assets.loadImage("defen_smallxing2");
		}
		backImage = GameCanvas.assets.loadImage("menubg9");
		
		hudImage = GameCanvas.assets.loadImage("menubg7");	
		backBuffer = GameCanvas.assets.loadImage("texiao10");
		enteredName = "";
		// The last saved character is the chosen letter and the rest is the name, so "ABC" gives
		// name "AB", cursorPos 3, letterIndex 2.
		if(GameCanvas.saveString.length()>1){
			enteredName = GameCanvas.saveString.substring(0, GameCanvas.saveString.length()-1);
		}
		cursorPos = (byte)(1+enteredName.length());
		// the last saved character is the selected letter
		if(GameCanvas.saveString.length()>0){
			letterIndex = (int)(GameCanvas.saveString.charAt(GameCanvas.saveString.length()-1))-(int)'A';
		}
		
	}



	private void updateScroll() {
		// Frames 0 to 29 count up, then the branch for 30 to 37 jumps to 44; frames 44 to 179
		// scroll by 8 each, and animFrame then stays at 180 while only idleTicks rises.
		if(animFrame<30){
			animFrame++;
		}else if(animFrame>39&&animFrame<180){
			animFrame++;
			idleTicks+=8;
			// count the saved score into the displayed total
			if(animFrame>54){
				// Large scores move over 231 per frame until at or below 1000, then 31 per frame,
				// then the remainder; 1100 takes 1 step, 28 steps and a final 1.
				if(savedScore>1000){
					bonus2+=231;
					savedScore-=231;
				}else{
					if(savedScore>=31){
						bonus2+=31;
						savedScore-=31;
					}else{
						bonus2+=savedScore;
						savedScore=0;
					}
				}
			}
		}else if(animFrame==200||animFrame==300||animFrame==400){
			idleTicks+=8;
		}else if(animFrame<38){
			animFrame=44;
		}else if(animFrame>190){
			idleTicks+=8;
			animFrame++;
		}else if(animFrame>179){
			idleTicks+=8;
		}
		if(cooldown>0){
			cooldown--;
		}
		// Wraps the offset back to 1040 so it never grows without bound.
		if(idleTicks>20000){
			idleTicks = 1040;
		}		
		// frameFlags swings between 3 and -3, reversing each time it passes 2 or -2.
		if(swayUp){
			frameFlags++;
			if(frameFlags>2){
				swayUp = false;
			}
		}else{
			frameFlags--;
			if(frameFlags<-2){
				swayUp = true;
			}
		}
	}

  /*
  * Runs the end-of-stage results screen: a two-part game-over banner that slides together, a score
  * board that slides in with three threshold slots, an animated figure whose frames, sparkles and
  * confetti depend on the rating, then a replay prompt and, for a ranked score, multi-tap name
  * entry with a confirm dialog. The field animFrame is both the animation counter and the screen's
  * mode. drawResults reads it to choose what to draw, and handleKey jumps it between the prompt
  * (193..200), name entry (293..300) and confirmation (400). When a confirmed name reaches the
  * final step, it is inserted into GameCanvas.playerNames, saved, and the screen's images and
  * arrays are dropped. The class also maps a 1-based stage number to per-stage paint and setup
  * methods, and has helpers for moving a sprite, rating a score and drawing numbers from a glyph
  * strip.
  */


    /**
     * Draws the score board shifted left by scrollX, so 0 is in place and larger values push it
     * off to the left. phase feeds the wave offset: passing frameCounter animates it and passing 0
     * freezes it.
     */
    private void drawScene(Graphics g, int scrollX, int phase) {
        int baseY = 100;
        g.setColor(0x9FD9FE);
        g.fillRect(-scrollX, 0, 240, 320);
        g.drawImage(backImage, -scrollX, 0, 20);
        g.drawImage(hudImage, -scrollX, 270, 20);
        g.setColor(0xFFFFFF);
        g.fillRect(-scrollX, baseY - 5, 240, 5);
        g.fillRect(-scrollX, baseY + 120, 240, 5);
        g.setColor(0x17B9FD);
        g.fillRect(-scrollX, baseY, 240, 120);
        g.setColor(0xFFFFFF);
        g.fillRoundRect(80 - scrollX, baseY - 15, 80, 24, 20, 20);
        g.setColor(0xD6ECF6);
        g.fillRoundRect(82 - scrollX, baseY - 13, 76, 20, 20, 20);
        g.setColor(0xFFF236);
        g.fillRect(-scrollX, baseY + 30, 240, 70);
        g.setClip(-scrollX, baseY + 30, 240, 70);
        // The wave is clipped to the yellow band set just above, and its offset moves 17 px per
        // unit of phase.
        game.drawArcRing(g, -30 - scrollX, baseY, 300, 130, 0xFFB636, 20, 8, phase * 17);
        g.fillArc(96 - scrollX, baseY + 41, 48, 48, 0, 360);
        g.setColor(0xFFF236);
        g.fillArc(100 - scrollX, baseY + 45, 40, 40, 0, 360);
        g.setColor(0xFFFFFF);
        g.fillArc(104 - scrollX, baseY + 49, 32, 32, 0, 360);
        int[] slotX = {6, 99, 192};
        int slot;
        for (slot = 0; slot < 3; slot++) {
            // The full clip is restored on each pass because the icon step below narrows it to
            // 16x16.
            g.setClip(0, 0, 240, 320);
            g.setColor(0xFFB636);
            g.fillArc(slotX[slot] - scrollX, baseY + 103, 42, 42, 0, 360);
            g.setColor(0xFFF236);
            g.fillArc(slotX[slot] + 3 - scrollX, baseY + 106, 36, 36, 0, 360);
            g.setClip(slotX[slot] - scrollX + 13, baseY + 105, 16, 16);
            // buttonImage is a strip of 16-px icons: shifting it left by 16*(2-slot) shows the
            // third icon in slot 0 and the first in slot 2.
            g.drawImage(buttonImage, slotX[slot] - scrollX + 13 - 16 * (2 - slot), baseY + 105, 0);
            // w is half the number's width (digits times 8, halved), so the right-aligned number
            // is centred on slotX + 21, the circle's centre; for example 150 gives w = 12 and a
            // right edge at slotX + 33.
            int w = (GameCanvas.scores[stage + 15][slot] + "").length() * 4;
            drawNumberImage(g, digitImage, slotX[slot] - scrollX + 21 + w, baseY + 124, GameCanvas.scores[stage + 15][slot], 8, 11, false);
        }
        // The counter is centred the same way: glyphs are 12 wide, so adding length*6 centres
        // bonus2 on x = 120.
        drawNumberImage(g, counterImage, 120 + (bonus2 + "").length() * 6 - scrollX, baseY - 10, bonus2, 12, 15, false);
        int trainX = 108;
        int trainY = baseY + 46;
        ClipUtil.intersectClip(g, trainX - scrollX, trainY, 24, 38, ClipUtil.typeKeys[0], ClipUtil.typeKeys[1], ClipUtil.typeKeys[2], ClipUtil.typeKeys[3]);
        if (cooldown <= 0) {
            if (getRating(stage, bonus2) == -1) {
                // With no rating, the strip is shifted by 288 = 12 frames of 24 px.
                g.drawImage(iconImage, trainX - 288 - scrollX, trainY, 0);
            } else {
                // Otherwise frames rating*4 to rating*4+3 loop, each held for two ticks of
                // frameCounter; for example rating 1 at frameCounter 5 shows frame 6, with the
                // strip drawn at trainX - 144.
                g.drawImage(iconImage, trainX - (getRating(stage, bonus2) * 4 + GameCanvas.frameCounter % 8 / 2) * 24, trainY, 0);
                // rating + 3 sparkles run, so 3, 4 or 5.
                for (int i = 0; i < getRating(stage, bonus2) + 3; i++) {
                    // Sparkle cycle: at 0 or below, there is a 30% chance per frame to respawn at
                    // a random spot over the figure with count 10. Counts 10 and 8 show the first
                    // 16-px frame of backBuffer, 9 shows the second, and 7..1 only wait.
                    if (flags[i] < 1) {
                        if (MathUtil.random(100) < 30) {
                            flags[i] = 10;
                            particleX[i] = trainX - 8 + MathUtil.random(24);
                            levelData[i] = trainY - 8 + MathUtil.random(38);
                        }
                    } else if (flags[i] == 9) {
                        ClipUtil.applyClip(g, particleX[i], levelData[i], 16, 16);
                        g.drawImage(backBuffer, particleX[i] - 16, levelData[i], 0);
                        flags[i]--;
                    } else if (flags[i] == 10 || flags[i] == 8) {
                        ClipUtil.applyClip(g, particleX[i], levelData[i], 16, 16);
                        g.drawImage(backBuffer, particleX[i], levelData[i], 0);
                        flags[i]--;
                    } else {
                        flags[i]--;
                    }
                }
                if (getRating(stage, bonus2) == 2) {
                    g.setClip(0, 0, 240, 320);
                    // Confetti appears only for the top rating; a group whose updateParticles call
                    // returns true is nulled so its slot can be reused.
                    for (int i = 0; i < game.particles.length; i++) {
                        if (game.particles[i] != null && game.updateParticles(game.particles[i])) {
                            game.particles[i] = (int[][]) null;
                        }
                    }
                    // On every 7th frame, with a 60% chance, a new group spawns 50 px above the
                    // top edge at a random x.
                    if (GameCanvas.frameCounter % 7 == 0 && MathUtil.random(100) < 60) {
                        game.spawnParticles(-1, 20, MathUtil.random(240), -50, 24, 24, 80);
                    }
                    for (int i = 0; i < game.particles.length; i++) {
                        // Each group is drawn in a colour picked at random every frame, so the
                        // confetti flickers.
                        int[] colors = {0xFF2496, 0x0A66C9, 0x19B400};
                        if (game.particles[i] != null) {
                            game.drawParticles(g, game.particles[i], colors[MathUtil.random(3)], -1, 5, false);
                        }
                    }
                }
            }
        }
    }


    /**
     * Chooses what to draw from animFrame: banner slide (0..8), still banner (9..21), board
     * sliding in over it (22..29), then from 45 the live board with whichever dialog the mode
     * calls for. From 54 on, an icon is added.
     */
    private void drawResults(Graphics g) {
        if (animFrame < 9) {
            drawState(g, stage);
            // The top half of the banner comes from the left and the bottom half from the right,
            // offset by (8-animFrame)*25: 200 px at 0, meeting at 8.
            g.setClip((240 - gameoverImage.getWidth()) / 2 - (8 - animFrame) * 25, 150, gameoverImage.getWidth(), gameoverImage.getHeight() / 2);
            g.drawImage(gameoverImage, (240 - gameoverImage.getWidth()) / 2 - (8 - animFrame) * 25, 150, 20);
            g.setClip((240 - gameoverImage.getWidth()) / 2 + (8 - animFrame) * 25, 150 + gameoverImage.getHeight() / 2, gameoverImage.getWidth(),
                    gameoverImage.getHeight() / 2);
            g.drawImage(gameoverImage, (240 - gameoverImage.getWidth()) / 2 + (8 - animFrame) * 25, 150, 20);
        } else if (animFrame < 22) {
            drawState(g, stage);
            g.setClip((240 - gameoverImage.getWidth()) / 2, 150, gameoverImage.getWidth(), gameoverImage.getHeight());
            g.drawImage(gameoverImage, (240 - gameoverImage.getWidth()) / 2, 150, 20);
        } else if (animFrame < 30) {
            drawState(g, stage);
            g.setClip((240 - gameoverImage.getWidth()) / 2, 150, gameoverImage.getWidth(), gameoverImage.getHeight());
            g.drawImage(gameoverImage, (240 - gameoverImage.getWidth()) / 2, 150, 20);
            g.setClip(0, 0, 240, 320);
            // scrollX = 240*(29-animFrame)/6 is 280 at 22, 40 at 28 and 0 at 29; frames 30 to 44
            // draw nothing in this method.
            drawScene(g, 240 * (29 - animFrame) / 6, 0);
        }
        if (animFrame > 44) {
            int baseY = 100;
            drawScene(g, 0, GameCanvas.frameCounter);
            ClipUtil.setClip(0, 0, 240, 320);
            ClipUtil.applyClip(g, 0, 0, 240, 320);
            if (animFrame >= 293 && animFrame <= 300) {
                // name entry
                MathUtil.drawProgressBar(g, 10, baseY + 20, 220, 80, animFrame - 293, 7, lives);
                g.setColor(0xFFFFFF);
                int textX = 100;
                int textDy = 72;
                GameCanvas.smallFont.drawString(g, TextStrings.title, 120, baseY + 40, 17);
                // cursorPos is 1-based, so the text before the cursor is its first cursorPos - 1
                // characters.
                GameCanvas.largeFont.drawString(g, "" + enteredName.substring(0, cursorPos - 1), textX, baseY + textDy, 0);
                g.setColor(0x387DCA);
                // The underline blinks on even frames and is as wide as the highlighted letter.
                if (GameCanvas.frameCounter % 2 == 0) {
                    g.drawLine(textX + ItemList.textWidth(enteredName.substring(0, cursorPos - 1)), baseY + textDy + ItemList.fontHeight(),
                            textX + ItemList.textWidth(enteredName.substring(0, cursorPos - 1))
                            + ItemList.textWidth("" + TextStrings.letters[letterIndex]), baseY + textDy + ItemList.fontHeight());
                }
                g.setColor(0xFFD115);
                GameCanvas.largeFont.drawString(g, "" + TextStrings.letters[letterIndex],
                        textX + ItemList.textWidth(enteredName.substring(0, cursorPos - 1)), baseY + textDy, 0);
                // substring(cursorPos) skips index cursorPos - 1 because the highlighted letter
                // stands in for it on screen.
                if (cursorPos - 1 < enteredName.length()) {
                    GameCanvas.largeFont.drawString(g, "" + enteredName.substring(cursorPos),
                            textX + ItemList.textWidth(enteredName.substring(0, cursorPos - 1))
                            + ItemList.textWidth("" + TextStrings.letters[letterIndex]), baseY + textDy, 0);
                }
                MathUtil.drawSoftKey(g, game.iconImage, 2);
            } else if (animFrame == 400) {
                // confirm entered name
                MathUtil.drawProgressBar(g, 10, baseY + 20, 220, 80, 7, 7, lives);
                g.setColor(0x387DCA);
                GameCanvas.largeFont.drawString(g, "" + enteredName, 120, baseY + 37, 17);
                // The underline is centred on 120 using the large font's fixed character width.
                g.drawLine(120 - enteredName.length() * GameCanvas.largeFont.charWidth / 2, baseY + 37 + ItemList.fontHeight(),
                        120 + enteredName.length() * GameCanvas.largeFont.charWidth / 2, baseY + 37 + ItemList.fontHeight());
                int yes = 0;
                int no = 0;
                // The marker sits beside the chosen option, 20 px lower for No.
                game.drawArrow(g, 80, baseY + 59 + (running ? 0 : 20), 1, true);
                g.setClip(0, 0, 240, 320);
                if (running) {
                    yes = frameFlags;
                } else {
                    no = frameFlags;
                }
                GameCanvas.largeFont.drawString(g, TextStrings.yesLabel, 120, baseY + 59 + yes, 17);
                GameCanvas.largeFont.drawString(g, TextStrings.noLabel, 120, baseY + 79 + no, 17);
                MathUtil.drawSoftKey(g, game.iconImage, 2);
            } else if (animFrame >= 190) {
                // This branch covers every other frame from 190 on. Panel progress animFrame - 193
                // reaches 7 only at 200, the one frame where the marker and selection offset are
                // drawn and toggle keys work.
                MathUtil.drawProgressBar(g, 10, baseY + 20, 220, 80, animFrame - 193, 7, lives);
                GameCanvas.smallFont.drawString(g, TextStrings.header, 120, baseY + 30, 17);
                g.setColor(0x51A5FF);
                int yes = 0;
                int no = 0;
                if (animFrame - 193 == 7) {
                    game.drawArrow(g, 120 - (running ? TextStrings.yesPrompt.length() * GameCanvas.largeFont.charWidth / 2 : TextStrings.noPrompt.length() * GameCanvas.largeFont.charWidth / 2) - 15,
                            baseY + 59 + (running ? 0 : 20), 1, true);
                    g.setClip(0, 0, 240, 320);
                    if (running) {
                        yes = frameFlags;
                    } else {
                        no = frameFlags;
                    }
                }
                GameCanvas.largeFont.drawString(g, TextStrings.yesPrompt, 120, baseY + 59 + yes, 17);
                GameCanvas.largeFont.drawString(g, TextStrings.noPrompt, 120, baseY + 79 + no, 17);
            }
        }
        if (animFrame > 53) {
            MathUtil.drawSoftKey(g, game.iconImage, 1);
        }
    }


    // Returns s with the character at pos replaced by c.
    private String replaceCharAt(String s, char c, int pos) {
        String head = "";
        String tail = "";
        try {
            if (pos != 0) {
                head = s.substring(0, pos);
            }
            // Examples: ("AB", 'C', 1) gives "AC". When pos equals the length, this substring
            // throws, tail stays "" and head is the whole string, so ("AB", 'C', 2) gives "ABC";
            // this is how a pending letter is appended.
            tail = s.substring(pos + 1);
        } catch (Exception e) {
        }
        return head + c + tail;
    }


    private void onTick(int tick) {
    }


    /**
     * Interprets keys by animFrame: 300 edits the name, 400 confirms it, and any other value
     * handles intro skipping and the replay prompt. Codes 50..57 are the number keys '2'..'9'
     * (MIDP KEY_NUM values); other codes are used as they stand.
     */
    private void handleKey(int keyCode) {
        switch (animFrame) {
            case 300:
                switch (keyCode) {
                    case 2:
                        if (letterIndex > 0) {
                            letterIndex--;
                            return;
                        }
                        return;
                    case 3:
                        // Backspace turns the last stored character into the pending letter at the
                        // end; for example "ABC" becomes name "AB" with cursorPos 3 and
                        // letterIndex 2.
                        if (enteredName.length() > 1) {
                            letterIndex = enteredName.charAt(enteredName.length() - 1) - 65;
                            cursorPos = (byte) enteredName.length();
                            enteredName = enteredName.substring(0, enteredName.length() - 1);
                            lastKey = 0;
                            return;
                        }
                        if (enteredName.length() == 1) {
                            letterIndex = enteredName.charAt(0) - 65;
                            cursorPos = 1;
                            enteredName = "";
                            lastKey = 50;
                            return;
                        }
                        return;
                    case 4:
                        // Moving left first writes the pending letter into the string, appending
                        // it when the cursor is at the end, then loads the letter now under the
                        // cursor. For example, "AB" with C pending at 3 becomes "ABC" with
                        // cursorPos 2 and letterIndex 1.
                        if (cursorPos > 1) {
                            enteredName = replaceCharAt(enteredName, TextStrings.letters[letterIndex], cursorPos - 1);
                            cursorPos--;
                        }
                        if (enteredName.length() > 0) {
                            letterIndex = enteredName.charAt(cursorPos - 1) - 65;
                            return;
                        }
                        return;
                    case 5:
                    case 6:
                        // Moves right stop once cursorPos reaches 5.
                        if (cursorPos < 5) {
                            if (cursorPos >= enteredName.length()) {
                                if (cursorPos != enteredName.length()) {
                                    // A pending letter past the end is appended, and the new
                                    // pending position starts at index 0.
                                    enteredName = enteredName + TextStrings.letters[letterIndex];
                                }
                                cursorPos++;
                                letterIndex = 0;
                                lastKey = 50;
                                return;
                            }
                            // In the middle of the name, the letter is committed, the next one
                            // loaded and the cursor advanced. If the cursor lands on the last
                            // character, that character is cut from the string so the letter at
                            // the end again lives only in letterIndex.
                            enteredName = replaceCharAt(enteredName, TextStrings.letters[letterIndex], cursorPos - 1);
                            letterIndex = enteredName.charAt(cursorPos) - 65;
                            cursorPos++;
                            if (cursorPos == enteredName.length()) {
                                if (enteredName.length() > 1) {
                                    enteredName = enteredName.substring(0, enteredName.length() - 1);
                                    return;
                                } else {
                                    enteredName = "";
                                    return;
                                }
                            }
                            return;
                        }
                        return;
                    case 8:
                        if (letterIndex < TextStrings.letters.length - 1) {
                            letterIndex++;
                        }
                        lastKey = 0;
                        return;
                    case 10:
                        if (cursorPos >= enteredName.length()) {
                            // Fire commits the pending letter the same way, then opens the confirm
                            // dialog with Yes selected.
                            enteredName = enteredName + TextStrings.letters[letterIndex];
                            cursorPos++;
                            letterIndex = 0;
                        } else {
                            enteredName = replaceCharAt(enteredName, TextStrings.letters[letterIndex], cursorPos - 1);
                            letterIndex = enteredName.charAt(cursorPos) - 65;
                            cursorPos++;
                        }
                        running = true;
                        animFrame = 400;
                        return;
                    // multi-tap letter selection on the number keys
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                        if (lastKey != keyCode) {
                            letterIndex = -1;
                        }
                        lastKey = keyCode;
                        // Keys '2'..'6' cycle three indices from (key-50)*3; prefix ++ applies
                        // before %, so '3' gives 3, 4, 5, 3 and so on. A new key starts from -1,
                        // so its first press gives the base index.
                        letterIndex = (keyCode - 50) * 3 + ++letterIndex % 3;
                        return;
                    case 55:
                        if (lastKey != keyCode) {
                            letterIndex = -1;
                        }
                        lastKey = keyCode;
                        // Key '7' cycles the four indices 15..18. On the first press the remainder
                        // is negative ((0-15)%4 is -3, giving 12), so the clamp lifts it to 15.
                        letterIndex = (keyCode - 50) * 3 + (++letterIndex - (keyCode - 50) * 3) % 4;
                        if (letterIndex < (keyCode - 50) * 3) {
                            letterIndex = (keyCode - 50) * 3;
                            return;
                        }
                        return;
                    case 56:
                        if (lastKey != keyCode) {
                            letterIndex = -1;
                        }
                        lastKey = keyCode;
                        // Key '8' cycles 19..21 and key '9' below cycles 22..25; their bases are
                        // shifted by one because '7' takes four letters. The clamps handle the
                        // negative remainder on a first press.
                        letterIndex = (keyCode - 50) * 3 + 1 + (++letterIndex - ((keyCode - 50) * 3 + 1)) % 3;
                        if (letterIndex < (keyCode - 50) * 3 + 1) {
                            letterIndex = (keyCode - 50) * 3 + 1;
                            return;
                        }
                        return;
                    case 57:
                        if (lastKey != keyCode) {
                            letterIndex = -1;
                        }
                        lastKey = keyCode;
                        letterIndex = (keyCode - 50) * 3 + 1 + (++letterIndex - ((keyCode - 50) * 3 + 1)) % 4;
                        if (letterIndex < (keyCode - 50) * 3 + 1) {
                            letterIndex = (keyCode - 50) * 3 + 1;
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 400:
                switch (keyCode) {
                    case 2:
                    case 8:
                    case 50:
                    case 56:
                        // These keys toggle between Yes and No.
                        running = !running;
                        return;
                    case 3:
                        // Going back reopens the last letter as pending, exactly as backspace
                        // does.
                        animFrame = 300;
                        if (enteredName.length() > 1) {
                            letterIndex = enteredName.charAt(enteredName.length() - 1) - 65;
                            cursorPos = (byte) enteredName.length();
                            enteredName = enteredName.substring(0, enteredName.length() - 1);
                            return;
                        }
                        if (enteredName.length() == 1) {
                            letterIndex = enteredName.charAt(0) - 65;
                            cursorPos = 1;
                            enteredName = "";
                            return;
                        }
                        return;
                    default:
                        return;
                    case 5:
                    case 10:
                    case 53:
                        if (running) {
                            // Yes marks the name for saving, and the replay prompt at 200 follows.
                            paused = true;
                            animFrame = 200;
                            return;
                        }
                        animFrame = 300;
                        if (enteredName.length() > 1) {
                            letterIndex = enteredName.charAt(enteredName.length() - 1) - 65;
                            cursorPos = (byte) enteredName.length();
                            enteredName = enteredName.substring(0, enteredName.length() - 1);
                            return;
                        }
                        if (enteredName.length() == 1) {
                            letterIndex = enteredName.charAt(0) - 65;
                            cursorPos = 1;
                            enteredName = "";
                            return;
                        }
                        return;
                }
            default:
                switch (keyCode) {
                    case 2:
                    case 8:
                    case 50:
                    case 56:
                        if (animFrame == 200) {
                            running = !running;
                            return;
                        }
                        return;
                    case 5:
                    case 10:
                    case 53:
                        // Fire is ignored until animFrame reaches 53; the three comparisons reduce
                        // to animFrame < 53.
                        if (animFrame < 25 || animFrame < 35 || animFrame < 53) {
                            return;
                        }
                        // The first fire press after the intro adds savedScore to the shown score
                        // and does nothing else.
                        if (savedScore != 0) {
                            bonus2 += savedScore;
                            savedScore = 0;
                            return;
                        }
                        if (animFrame == 200) {
                            if (running) {
                                state = 46 + stage;
                            } else if (startMode != 0) {
                                release();
                                GameCanvas.state = -17;
                                GameCanvas.inGame = false;
                            } else {
                                // With startMode 0, No is refused, as leaving is in the exit
                                // dialog, so this screen stays and keeps its images.
                                return;
                            }
                            ClipUtil.setClip(0, 0, 240, 320);
                            if (paused) {
                                // The name goes to position 2 - rating in the stage's row, and
                                // lower entries shift down, dropping the last one. For example,
                                // rating 1 sets names[2] = names[1], then names[1] = the new name.
                                for (int i = 2; i > 2 - getRating(stage, bonus2); i--) {
                                    GameCanvas.playerNames[stage - 1][i] = GameCanvas.playerNames[stage - 1][i - 1];
                                }
                                GameCanvas.playerNames[stage - 1][2 - getRating(stage, bonus2)] = enteredName;
                                GameCanvas.saveString = enteredName;
                                game.saveData(1);
                                game.recordScore(stage + 15, bonus2);
                            }
                            // drawScene and drawResults read these images and arrays, so this
                            // screen must not be drawn again after this step.
                            iconImage = null;
                            gameoverImage = null;
                            buttonImage = null;
                            backImage = null;
                            hudImage = null;
                            backBuffer = null;
                            flags = null;
                            particleX = null;
                            levelData = null;
                            if (game.musicActive) {
                                game.musicActive = false;
                                GameCanvas.soundManager.stop();
                                GameCanvas.soundManager.deallocate();
                                return;
                            }
                            return;
                        }
                        // A ranked score with startMode set opens name entry at 293; otherwise the
                        // prompt jumps to 193 with Yes preselected.
                        if (startMode != 0 && getRating(stage, bonus2) > -1) {
                            if (animFrame < 293) {
                                animFrame = 293;
                                return;
                            }
                            return;
                        } else {
                            if (animFrame < 193) {
                                animFrame = 193;
                            }
                            running = true;
                            return;
                        }
                    default:
                        return;
                }
        }
    }


    /**
     * Maps a 1-based stage number (1..16, offset by 46 to codes 47..62) to that stage's paint
     * method; other values draw nothing. drawResults uses it to keep the stage visible behind the
     * banner.
     */
    public void drawState(Graphics g, int stateIndex) {
        switch (stateIndex + 46) {
            case 47:
                render(g);
                return;
            case 48:
                paintScene2(g);
                return;
            case 49:
                paintLevel(g);
                return;
            case 50:
                paintGameView(g);
                return;
            case 51:
                paintWorld(g);
                return;
            case 52:
                drawBackdrop(g);
                return;
            case 53:
                drawGame2(g);
                return;
            case 54:
                drawLevel(g);
                return;
            case 55:
                paintLevelAnimation(g);
                return;
            case 56:
                paintItems(g);
                return;
            case 57:
                paintGame(g);
                return;
            case 58:
                paintState(g);
                return;
            case 59:
                drawMemoryGame(g);
                return;
            case 60:
                drawWhackGame(g);
                return;
            case 61:
                drawBoard(g);
                return;
            case 62:
                drawGame(g);
                return;
            default:
                return;
        }
    }


    /**
     * Maps stage numbers to per-stage setup methods in the same way; only stage 11's setup has its
     * exceptions caught and printed rather than thrown.
     */
    public void updateState(int stateIndex) {
        switch (stateIndex + 46) {
            case 47:
                resetBoard();
                return;
            case 48:
                resetLevel2();
                return;
            case 49:
                resetBonusLevel();
                return;
            case 50:
                initStage();
                return;
            case 51:
                resetLevel4();
                return;
            case 52:
                startGame();
                return;
            case 53:
                resetState();
                return;
            case 54:
                resetToLevelOne();
                return;
            case 55:
                initLevelAnimation();
                return;
            case 56:
                initFishing();
                return;
            case 57:
                try {
                    initBoard();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            case 58:
                resetGame();
                return;
            case 59:
                initMemoryGame();
                return;
            case 60:
                initWhackGame();
                return;
            case 61:
                initMatchGame();
                return;
            case 62:
                initStage2();
                return;
            default:
                return;
        }
    }


    /**
     * Moves the sprite one step of at most speed toward the target, split between the axes in
     * proportion to the remaining distance, and returns true while it has not yet arrived. For
     * example, from (0,0) to (30,10) at speed 8 it moves to (6,2).
     */
    public boolean moveToward(Sprite sprite, int targetX, int targetY, int speed) {
        int t1 = 0;
        int t2 = 0;
        if (sprite.x == targetX && sprite.y == targetY) {
            return false;
        }
        // The distance sum here is never zero because equal positions returned above; integer
        // division rounds the y share down, and x takes the remainder.
        t1 = Math.abs(targetY - sprite.y) * speed / (Math.abs(targetX - sprite.x) + Math.abs(targetY - sprite.y));
        t2 = speed - t1;
        // Each step is clamped to the remaining distance on its axis, so the sprite never
        // overshoots the target.
        if (t2 > Math.abs(sprite.x - targetX)) {
            t2 = Math.abs(sprite.x - targetX);
        }
        if (t1 > Math.abs(sprite.y - targetY)) {
            t1 = Math.abs(sprite.y - targetY);
        }
        if (sprite.x > targetX) {
            sprite.x -= t2;
        } else if (sprite.x < targetX) {
            sprite.x += t2;
        }
        if (sprite.y > targetY) {
            sprite.y -= t1;
        } else if (sprite.y < targetY) {
            sprite.y += t1;
        }
        if (sprite.x == targetX && sprite.y == targetY) {
            return false;
        }
        return true;
    }


    /**
     * Row player + 15 holds three thresholds, checked from index 0. For example, with {500, 300,
     * 100} a score of 350 rates 1 and a score of 50 rates -1. drawScene shows the same three
     * numbers in its slots.
     */
    public int getRating(int player, int score) {
        if (score >= GameCanvas.scores[player + 15][0]) {
            return 2;
        }
        if (score >= GameCanvas.scores[player + 15][1]) {
            return 1;
        }
        if (score >= GameCanvas.scores[player + 15][2]) {
            return 0;
        }
        return -1;
    }


    /**
     * levelIndex is 1-based and the columns are read in reverse: field 0 reads column 2 and field
     * 2 reads column 0. Any other field returns 0.
     */
    public int getLevelValue(int levelIndex, int field) {
        switch (field) {
            case 0:
                return GameData.defaultScores[levelIndex - 1][2];
            case 1:
                return GameData.defaultScores[levelIndex - 1][1];
            case 2:
                return GameData.defaultScores[levelIndex - 1][0];
            default:
                return 0;
        }
    }


    // Draws number right-aligned at x, one digit at a time, clipped out of a strip of digit glyphs.
    public void drawNumberImage(Graphics g, Image image, int x, int y, int number, int digitW, int spacing, boolean alwaysWrite) {
        // digitPos is 10 to the power digitCount; the loop stops when number / digitPos reaches 0,
        // so a negative number draws nothing.
        int digitPos = 1;
        int digitCount = 0;
        // Zero is drawn as a single glyph because the loop below would not run.
        if (number == 0) {
            if (!alwaysWrite) {
                // The clip is digitW wide and spacing tall, so only one glyph of the strip shows.
                g.setClip(x - digitW, y, digitW, spacing);
            } else {
                ClipUtil.intersectClip(g, x - digitW, y, digitW, spacing, ClipUtil.typeKeys[0], ClipUtil.typeKeys[1], ClipUtil.typeKeys[2], ClipUtil.typeKeys[3]);
            }
            g.drawImage(image, x - digitW, y, 20);
        } else {
            while (number / digitPos > 0) {
                if (!alwaysWrite) {
                    g.setClip(x - (digitCount + 1) * digitW, y, digitW, spacing);
                } else {
                    ClipUtil.intersectClip(g, x - (digitCount + 1) * digitW, y, digitW, spacing, ClipUtil.typeKeys[0], ClipUtil.typeKeys[1], ClipUtil.typeKeys[2], ClipUtil.typeKeys[3]);
                }
                // The strip is shifted left by digit*digitW under the clip. For 305 at x = 100
                // with digitW 8: the 5 clips at 92 with the strip drawn at 52, the 0 clips at 84,
                // and the 3 clips at 76 with the strip at 52.
                g.drawImage(image, x - (digitCount + 1) * digitW - number / digitPos % 10 * digitW, y, 20);
                digitPos *= 10;
                digitCount++;
            }
        }
    }

}
