/*
 * Drives a stage's loading screen and holds the shared play state that stage code reads and
 * changes. enter() opens the HUD images and resets the progress counter. stepLoad() is then called
 * once per tick: step 0 picks the stage's tables by bestScore, steps 1 to 19 load images, drawer
 * resources, sprites and effects, and step 20 clears game.busy. paint() draws stage scores and a
 * progress bar from the same counter. During play, checkHit(), initSprite(), spawn() and
 * spawnEffect() work on the pools built by the loader, updating counters and the rank held in
 * level.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHud {
  GameCanvas game;
  protected int nextState; // State entered after loading
  protected int currentState;

  protected int levelId; // State id of the level after the loading screen
  /**
   * Smaller is better: checkHit lowers it by at most one step per hit, from 5 down to 1, and it is
   * not touched by reset().
   */
  public int level = 5; // Rank, lowered as score thresholds are passed
  public int keyCode = 0;
  public Image barIcon;
  public Image panelImage;
  public Image background;
  public Image barImage;
  public Image digitImage;
  public Image altDigits;
  public Image counterImage;
  public Image cursorImage;
  public Image arrowImage;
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
  /**
   * Runs 0 to 20; stepLoad advances it by one per call and stops at 20, and paint scales the bar
   * by it.
   */
  public byte flagByte = 0; // Preload progress
  /**
   * Static, so the value survives across HUD instances; stepLoad, paint and checkHit all switch on
   * it as a stage number from 1 to 16.
   */
  public static int bestScore = 0; // Selected stage
  public static int bonus = 0;
  public byte[][] byteGrid;
  public ClipUtil drawer;
  public Sprite[] sprites; // Object array
  public PopupEffect[] effects; // Effect array
  public Image[] images; // Image array
  public String[] labels; // Names of image resources
  /**
   * Each stage gives its slots its own meaning; for stages 3 and 16, checkHit uses them for hit
   * counts, scores, combo counts and timers.
   */
  public int[] counters; // Counters used in each level
  /**
   * Each row is {x, y, width, height}; row i is matched against the ids in levelCodes[i], so
   * levelCodes needs at least as many rows.
   */
  public int[][] laneRects; // Hit areas checked in checkHit
  public int[][] levelCodes; // Sprite ids accepted by each hit area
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
  byte spriteCount = 0; // Number of sprites
  byte effectCount = 0; // Number of effects
  /**
   * The first entry also serves as the starting type for every pooled sprite built at step 18.
   */
  short[] spawnTable; // Resource ids loaded by the drawer
  boolean dirty = false;
  String enteredName = "";
  Image boardImage;
  Image bonusImage;
  Image backBuffer;

  public GameHud(GameCanvas gameCanvas) {
    game = gameCanvas;
    reset();
  }

  // Reset the state ids
  public void reset() {
    currentState = -1;
    // The loading screen's own state id; finish() swaps it for the stage's levelId.
    nextState = 46;
  }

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
    if (game.reloadFlag) {
      game.reloadFlag = false;
      GameCanvas.sound.stopAll();
      GameCanvas.sound.playMusic();
    }
    // Restarts the loader; game.busy stays true until stepLoad reaches step 20.
    flagByte = 0;
    game.busy = true;
    drawer = new ClipUtil();
    game.dialog.setSize(220, 320);
    game.dialog.setText(TextData.textDialog);

    // Loaded only when absent, because release() keeps it; finish() is the only place that clears
    // it.
    if (buttonImage == null) buttonImage = GameCanvas.resources.load("defen_smallxing2");
    background = GameCanvas.resources.load("xuecao_2");
    barIcon = GameCanvas.resources.load("xuecao_number");
    panelImage = GameCanvas.resources.load("xuecao_1");
    barImage = GameCanvas.resources.load("xuecao_6");
    digitImage = GameCanvas.resources.load("number1");
    altDigits = GameCanvas.resources.load("number2");
    counterImage = GameCanvas.resources.load("number4");
  }

  // Preload steps
  public void stepLoad() {
    if (flagByte == 0) {
      // Chooses the stage's drawer ids, image names, pool sizes, next state id, clip area and
      // counters. Any value outside 1 to 16 leaves the tables from an earlier load.
      switch (bestScore) {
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
                  TextData.levelNames[GameCanvas.langIndex] + "_combo",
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
                TextData.levelNames[GameCanvas.langIndex] + "_texiao9",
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
                TextData.levelNames[GameCanvas.langIndex] + "_combo",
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
        images[i] = GameCanvas.resources.load(labels[i]);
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
        sprites[i].setDrawer(drawer);
      }
    } else if (flagByte == 19) { // Generate effects
      effects = new PopupEffect[effectCount];
      for (int i = 0; i < effectCount; i++) {
        effects[i] = new PopupEffect(drawer, this);
      }
    } else if (flagByte == 20) {
      // Reached on the final call; the counter then stays at 20, so this line runs on every later
      // call as well.
      game.busy = false;
    }

    if (flagByte < 20) flagByte++;
  }

  // Paint preload progress bar
  public void paint(Graphics g) {
    // The three rows below each show a star-icon frame and one score for the stage in bestScore.
    game.drawBackdrop(g, false);
    for (int i = 0; i < 3; i++) {
      g.setClip(91, 70 + i * 25, 16, 16);
      // The clip allows one 16 by 16 cell, and the image is shifted left by 16 * (2 - i). Row 0
      // shows the strip's third cell, row 1 the second and row 2 the first.
      g.drawImage(buttonImage, 91 - 16 * (2 - i), 70 + i * 25, 0);
      if (bonus == 0) {
        drawNumberImage(
            g,
            digitImage,
            116 + ("" + getLevelValue(bestScore, 2 - i)).length() * (8),
            70 + i * 25 + 2,
            getLevelValue(bestScore, 2 - i),
            8,
            11,
            false);
      } else {
        // When bonus is nonzero, the scores come from row bestScore + 15 of GameCanvas.scores, and
        // column i gives row i.
        drawNumberImage(
            g,
            digitImage,
            116 + ("" + GameCanvas.scores[bestScore + 15][i]).length() * (8),
            70 + i * 25 + 2,
            GameCanvas.scores[bestScore + 15][i],
            8,
            11,
            false);
      }
    }
    g.setClip(0, 0, 240, 320);

    // The title text is hidden once loading ends, leaving that spot to the blinking dialog.
    if (flagByte != 20) GameCanvas.fontLarge.drawText(g, TextData.titleText, 120, 258, 0x11);

    // Loading bar
    RandomUtil.drawBar(g, 8, 287, 224, 9);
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
      game.dialog.draw(g, 10, 131, 0, 0);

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
      nextState = levelId;
      game.busy = false;
      buttonImage = null;
      game.hud = null;
    }
  }

  // Set up a sprite; i == -1 picks the first free slot. Returns the slot used, or -1
  private int initSprite(
      int i, int id, int state, int frames, int x, int y, int moveType, int group, int upLeft,
      int bottomRight, int kind) {
    if (i == -1) {
      i = 0;
      try {
        while (sprites[i].status > 0) {
          i++;
        }
      } catch (Exception ex) {
        return -1;
      }
    } else if (i >= sprites.length) {
      return -1;
    }
    sprites[i].setSpriteType((short) id);
    sprites[i].status = (byte) state;
    sprites[i].frames = frames;
    sprites[i].x = x;
    sprites[i].y = y;
    sprites[i].group = (byte) group;
    sprites[i].moveType = (byte) moveType;
    sprites[i].kind = kind;

    // Only moveType 2 sets a random offset (randomInt(41) - 20); case 2 falls through into case 3,
    // which otherwise uses 0.
    int offset = 0;
    switch (moveType) {
      case 1:
        sprites[i].posX = 120;
        sprites[i].posY = 172;
        break;
      case 2:
        offset = RandomUtil.randomInt(41) - 20;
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
    // Runs after every field is set, so reset sees the new type, position and target.
    sprites[i].reset();
    return i;
  }

  // Check attack collide
  public boolean checkHit(int kind) {
    boolean detected = false; // Collide status
    for (int i = 0; i < laneRects.length; i++) {
      for (int j = 0; j < spriteCount; j++) {
        // Only sprites with status above 1 take part, so a sprite retired earlier in this call is
        // not counted twice.
        if (sprites[j].status > 1
            && kind == sprites[j].kind
            && RandomUtil.overlaps(sprites[j].roll(50), laneRects[i]) > 0) {
          for (int k = 0; k < levelCodes[i].length; k++) {
            if (levelCodes[i][k] == sprites[j].id) { // Collide
              sprites[j].status = 1;
              sprites[j].setMoveType(1);
              // Stage 16 picks an effect id one above the sprite's id; every other stage uses
              // effect 3.
              if (bestScore == 16) {
                spawnEffect((short) (sprites[j].id + 1), 2, sprites[j].x, sprites[j].y);
              } else {
                spawnEffect((short) 3, 2, sprites[j].x, sprites[j].y);
              }
              detected = true;
              // Process hit trigger
              switch (bestScore) {
                case 3:
                  switch (sprites[j].kind) {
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
                  // A rank drops only when the stage score plus bonus passes that rank's threshold
                  // in row 2 of GameData.thresholds. The else-if chain allows at most one step per
                  // hit, and level 1 is final.
                  if (level == 2 && counters[2] + bonus > GameData.thresholds[3 - 1][1 - 1]) {
                    level = 1;
                    spawn(0, sprites[j].x, sprites[j].y, 1, 15);
                  } else if (level == 3 && counters[2] + bonus > GameData.thresholds[3 - 1][2 - 1]) {
                    level = 2;
                    spawn(0, sprites[j].x, sprites[j].y, 1, 15);
                  } else if (level == 4 && counters[2] + bonus > GameData.thresholds[3 - 1][3 - 1]) {
                    level = 3;
                    spawn(0, sprites[j].x, sprites[j].y, 1, 15);
                  } else if (level == 5 && counters[2] + bonus > GameData.thresholds[3 - 1][4 - 1]) {
                    level = 4;
                    spawn(0, sprites[j].x, sprites[j].y, 1, 15);
                  }
                  break;
                case 16:
                  if (sprites[j].kind == 7) {
                    spawnEffect((short) 60, 2, sprites[j].x, sprites[j].y);
                    counters[0] = 1000;
                  } else if (sprites[j].kind == 8) {
                    counters[6] = 80;
                    for (int m = 1; m < spriteCount; m++) {
                      if (sprites[m].status > 1 && m != j) {
                        spawnEffect((short) (sprites[m].id + 1), 2, sprites[m].x, sprites[m].y);
                        counters[1] += 10 + counters[4] / 4 + (5 - level) * 3;
                        spawn(10 + counters[4] / 4 + (5 - level) * 3, sprites[m].x, sprites[m].y, 2, 6);
                        counters[4]++;
                        sprites[m].status = 0;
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
                  if (level == 2 && counters[1] + bonus > GameData.thresholds[(16 - 1)][1 - 1]) {
                    level = 1;
                    spawn(0, sprites[j].x, sprites[j].y, 1, 15);
                  } else if (level == 3 && counters[1] + bonus > GameData.thresholds[(16 - 1)][2 - 1]) {
                    level = 2;
                    spawn(0, sprites[j].x, sprites[j].y, 1, 15);
                  } else if (level == 4 && counters[1] + bonus > GameData.thresholds[(16 - 1)][3 - 1]) {
                    level = 3;
                    spawn(0, sprites[j].x, sprites[j].y, 1, 15);
                  } else if (level == 5 && counters[1] + bonus > GameData.thresholds[(16 - 1)][4 - 1]) {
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
}
