/*
 * Runs one board mode of the game. Up to 24 board sprites fall in rows from the top, a vertical
 * beam in the player's column extends to catch them, and caught items stack in seven slots, where
 * runs of three or more equal items score and are cleared. tick advances spawning, scrolling, beam
 * motion, catches and the countdown bar, and render draws that same state. The key handlers change
 * the beam's speed and column between ticks. Nearly all mode state sits in the shared counters
 * array; collide reads the same slots with other meanings for each value of bestScore.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHud
{
  GameCanvas game;
  protected int nextState;
  /**
   * Difficulty level, set between 5 and 1 here. Lower values widen the random type range and raise
   * every award through the (6 - level) factor.
   */
  public int level = 5;
  public Image barIcon;
  public Image panelImage;
  public Image image4;
  public Image barImage;
  public Image backImage;
  public byte flagByte;
  /**
   * Selects the branch collide takes (2, 5 or 7); any other value makes a collision do nothing.
   */
  public static int bestScore;
  /**
   * When nonzero, resetBoard starts at level 3 with bonus 1000, scores are not passed to
   * recordScore, and bonus is added to the score when levels are checked.
   */
  public static int bonus;
  public byte[][] byteGrid;
  public Sprite[] sprites;
  public PopupEffect[] effects;
  byte effectCount;
  byte spriteCount;
  public Image[] images;
  public String[] labels;
  /**
   * Board slots as tick uses them: 0 column spacing, 1 row spacing, 2 column count, 3 beam column,
   * 4 beam top y, 5 to 11 the stack, 12 beam extend speed, 13 score, 14 popup frame, 15 popup
   * countdown, 16 shown progress, 17 target progress, 18 time bar, 19 special item cooldown.
   */
  public int[] counters;
  public int[][] spawnTable;
  boolean running = true;
  int idleTicks;
  int savedScore;
  int bonus2;
  int lives = 1;
  byte cursorPos;
  int[] levelData;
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
      if (sprites[i].state > 0)
        sprites[i].move();

    for (int i = 0; i < effectCount; i++)
      if (effects[i].state != 0)
        effects[i].update();
  }

  /**
   * Moves every sprite whose state is above 1. Movement always happens, but retiring a sprite
   * happens only when advance is true. Returns how many sprites were retired on this call.
   */
  public int moveSprites(boolean advance)
  {
    int count = 0;
    for (int i = 0; i < spriteCount; i++)
      if (sprites[i].state > 1) {
        switch (sprites[i].kind)
        {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
          // Kinds 1 to 5 are retired to state 1 and kind 1 once moveToward returns false.
          if ((!moveToward(sprites[i], sprites[i].length, sprites[i].index, sprites[i].speed)) && (advance)) {
            sprites[i].state = 1;
            sprites[i].setKind(1);
            count++;
          }
          break;
        // Kinds 6 to 9 drift up, right, down or left and are removed (state 0) once past -30, 270,
        // 350 or -50 on their axis.
        case 6:
          sprites[i].y -= sprites[i].speed;
          if ((advance) && (sprites[i].y < -30)) {
            sprites[i].state = 0;
            count++;
          }
          break;
        case 7:
          sprites[i].x += sprites[i].speed;
          if ((advance) && (sprites[i].x > 270)) {
            sprites[i].state = 0;
            count++;
          }
          break;
        case 8:
          sprites[i].y += sprites[i].speed;
          if ((advance) && (sprites[i].y > 350)) {
            sprites[i].state = 0;
            count++;
          }
          break;
        case 9:
          sprites[i].x -= sprites[i].speed;
          if ((advance) && (sprites[i].x < -50)) {
            sprites[i].state = 0;
            count++;
          }
          break;
        case 10:
          sprites[i].y += sprites[i].speed;
          // Falling types below 50 land at y 308, vanish, and leave an effect of their type plus
          // 2. Other types settle at 310 and return to state 1.
          if (sprites[i].type < 50) {
            if ((advance) && (sprites[i].y > 308)) {
              sprites[i].y = 308;
              sprites[i].state = 0;
              spawnEffect((short)(sprites[i].type+2), 2, sprites[i].x, sprites[i].y);
              count++;
            }
          } else if ((advance) && (sprites[i].y > 320)) {
            sprites[i].state = 1;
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
   * the mode in bestScore, not the board layout tick uses.
   */
  public void collide(int self)
  {
    for (int j = 0; j < spriteCount; j++)
      if ((self != j) && (sprites[j].state > 1) && (Math.abs(sprites[j].x - sprites[self].x) < 64) && (Math.abs(sprites[j].y - sprites[self].y) < 64) && 
        (RandomUtil.overlap(sprites[j].hitbox(50), sprites[self].hitbox(50)) > 0))
        switch (bestScore)
        {
        // In mode 2, an item with hits hurts unless counters[4] is still running. A harmless item
        // applies its type's effect, and both branches retire sprite j.
        case 2:
          if (sprites[j].hits > 0) {
            if (counters[4] < 1)
              penalize();
            else
              spawnEffect((short)(sprites[j].type + 2), 2, sprites[j].x, sprites[j].y - 8);
          }
          else {
            spawnEffect((short)3, 2, sprites[j].x, sprites[j].y);
            if (sprites[j].type == 57) {
              if (sprites[0].phase == 2) {
                sprites[0].setKind(8);
              }
              counters[3] = 1000;
              spawnEffect((short)60, 2, sprites[j].x, sprites[j].y - 10);
            } else if (sprites[j].type == 58) {
              if (sprites[0].phase == 2) {
                sprites[0].setKind(8);
              }
              counters[4] = 130;
            } else if (sprites[j].type == 59) {
              if (sprites[0].phase == 2) {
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
          sprites[j].state = 1;
          sprites[j].setKind(1);
          break;
        // In mode 5, items with more than 2 hits hurt only when both counters[4] and counters[5]
        // are zero or below. Items with 1 or 2 hits start counters[3] or counters[5], and any item
        // with 2 hits or fewer is retired.
        case 5:
          if (sprites[j].hits > 2) {
            if ((counters[4] < 1) && (counters[5] < 1))
              applyHit();
          }
          else {
            spawnEffect((short)3, 2, sprites[j].x + 10, sprites[j].y);
            if (sprites[j].hits == 1) {
              counters[3] = 1000;
              spawnEffect((short)60, 2, sprites[j].x, sprites[j].y - 8);
            } else if (sprites[j].hits == 2) {
              counters[5] = 100;
            }
            updateDifficulty();
            sprites[j].state = 1;
            sprites[j].setKind(1);
          }
          break;
        // In mode 7, a harmful item costs 350 from counters[12] and starts counters[4] at 20,
        // unless counters[10] or counters[4] is still running.
        case 7:
          if (sprites[j].hits > 0) {
            if ((counters[10] < 1) && (counters[4] < 1)) {
              counters[12] -= 350;
              counters[4] = 20;
              sprites[0].setKind(12);
            }
          } else {
            sprites[j].state = 1;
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
      if ((index != j) && (candidates[j].state > 1) && (Math.abs(candidates[j].x - candidates[index].x) < 80) && (Math.abs(candidates[j].y - candidates[index].y) < 80) && 
        (RandomUtil.overlap(candidates[j].hitbox(50), candidates[index].hitbox(50)) > 0))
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
   * Cuts a 40 by 38 window centred on (x, y) out of image4. flag true shows the frame 40 px to the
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
    graphics.drawImage(image4, left - offset, top, 0);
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
   * Starts playback of sound 1 with loop(-1) once, after splash ticks begin. soundStarted keeps
   * later calls from restarting it.
   */
  void endGame()
  {
    if ((game.splashTicks > 0) && (!game.soundStarted)) {
      game.soundStarted = true;
      GameCanvas.sound.play(1);
      GameCanvas.sound.loop(-1);
    }
  }

  private void resetBoard()
  {
    // Only the first 24 sprites are board pieces. The trailing slots are templates that render
    // copies from.
    for (int i = 0; i < 24; i++)
      sprites[i].state = 0;
    endGame();
    if (bonus == 0)
      level = 5;
    else {
      level = 3;
      bonus = 1000;
    }
    for (int i = 0; i < 6; i++)
      initSprite(i, (short)(RandomUtil.nextInt(7 - level) + 4), 2, 2, i % counters[2] * counters[0] + 35, i / counters[2] * counters[1] + 48, 0, 0, 0, 0, 0);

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
                spawn((k - 3) * 2 * (6 - level) * 5, counters[3] * counters[0] + 35 + 10 + RandomUtil.nextInt(10), counters[4] + 20 + (lane - k) * counters[1] + RandomUtil.nextInt(10), 2, 7 + RandomUtil.nextInt(4));
              } else {
                counters[13] += (6 - level) * 5;
                spawn((6 - level) * 5, counters[3] * counters[0] + 35 + 10 + RandomUtil.nextInt(10), counters[4] + 20 + (lane - k) * counters[1] + RandomUtil.nextInt(10), 2, 7 + RandomUtil.nextInt(4));
              }

              // Levels are picked from the same threshold row, and counters[17] is the percent
              // reached inside the current band. With thresholds 1000 and 600 around a total of
              // 800, that is 200 * 100 / 400 = 50.
              if (counters[13] + bonus > GameData.thresholds[0][0]) {
                level = 1;
                counters[17] = 0;
              } else if (counters[13] + bonus > GameData.thresholds[0][1]) {
                level = 2;
                counters[17] = ((counters[13] + bonus - GameData.thresholds[0][1]) * 100 / (GameData.thresholds[0][0] - GameData.thresholds[0][1]));
              } else if (counters[13] + bonus > GameData.thresholds[0][2]) {
                level = 3;
                counters[17] = ((counters[13] + bonus - GameData.thresholds[0][2]) * 100 / (GameData.thresholds[0][1] - GameData.thresholds[0][2]));
              } else if (counters[13] + bonus > GameData.thresholds[0][3]) {
                level = 4;
                counters[17] = ((counters[13] + bonus - GameData.thresholds[0][3]) * 100 / (GameData.thresholds[0][2] - GameData.thresholds[0][3]));
              } else {
                // Clears the slot of this item: the run ended just before lane, so item k sits at
                // lane - k.
                counters[17] = ((counters[13] + bonus) * 100 / GameData.thresholds[0][3]); } counters[(5 + lane - k)] = 0;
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
          spawn((lane - 2) * 2 * (6 - level) * 5, counters[3] * counters[0] + 35 + 10 + RandomUtil.nextInt(10), counters[4] + 20 + (6 - lane) * counters[1] + RandomUtil.nextInt(10), 2, 7 + RandomUtil.nextInt(4));
        }
        else {
          counters[13] += (6 - level) * 5;
          spawn((6 - level) * 5, counters[3] * counters[0] + 35 + 10 + RandomUtil.nextInt(10), counters[4] + 20 + (6 - lane) * counters[1] + RandomUtil.nextInt(10), 2, 7 + RandomUtil.nextInt(4));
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
      if ((sprites[i].state != 0) && ((sprites[i].y >= 3 * counters[1] + 48 - 2) || (sprites[i].y < 48))) {
        clear = 0;
        break;
      }
    if (clear != 0) {
      // Fills one row just above y 48. free counts down before use, so columns counters[2] - 1
      // down to 0 are taken in that order.
      int free = counters[2];
      for (int slot = 0; (slot < 24) && (free >= 1); slot++)
        if (sprites[slot].state == 0) {
          free--;
          int roll = RandomUtil.nextInt(100);
          // A special type 57 or 61 can appear only after the 50-tick cooldown ends, and then only
          // on a roll of 4 or less.
          if ((counters[19] <= 0) && (roll <= 4)) {
            counters[19] = 50;
            int type;
            if (RandomUtil.nextInt(2) == 0)
              type = 57;
            else {
              type = 61;
            }
            initSprite(slot, (short)type, 2, 2, free % counters[2] * counters[0] + 35, 48 - counters[1], 0, 0, 0, 0, 0);
          } else {
            initSprite(slot, (short)(RandomUtil.nextInt(7 - level) + 4), 2, 2, free % counters[2] * counters[0] + 35, 48 - counters[1], 0, 0, 0, 0, 0);
          }
        }
    }
    if (counters[19] > 0)
      counters[19] -= 1;
    // Any sprite still above y 48 makes the whole board slide down 5 px this tick.
    int low = 0;
    for (int i = 0; i < 24; i++)
      if ((sprites[i].state != 0) && (sprites[i].y < 48)) {
        low = 1;
        break;
      }
    if (low != 0) {
      for (int i = 0; i < 24; i++)
        if (sprites[i].state != 0)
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
      if ((sprites[i].state != 0) && ((sprites[i].x - 35) / counters[0] == counters[3])) {
        int[] bounds = { counters[3] * counters[0] + 35 - 2, counters[4], 4, 320 - counters[4] };

        if (RandomUtil.overlap(sprites[i].hitbox(50), bounds) == 1)
        {
          sprites[i].state = 0;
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
                  if (bonus == 0)
                    game.recordScore(0, counters[13]);
                  nextState = 42;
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
      int toks = RandomUtil.nextInt(3) + 1;
      for (int m = toks; m > 0; m--) {
        byte index = (byte)RandomUtil.nextInt(24);
        if (sprites[index].state != 0) {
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
      if (bonus == 0)
        game.recordScore(0, counters[13]);
      nextState = 42;
    } else {
      counters[18] -= 4;
    }
  }

  private void render(Graphics graphics)
  {
    // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, placing the background's bottom edge at y 320.
    graphics.drawImage(images[0], 0, 320, 36);
    ClipUtil.clip(0, 0, 240, 320);
    for (int i = 0; i < 24; i++)
      if (sprites[i].state != 0)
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
        ClipUtil.clip(0, 0, 240, 320);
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
    if ((GameCanvas.screenState == -5) && (nextState == 47))
      RandomUtil.drawIcon(graphics, game.icon, 3);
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
      // Key 10 leaves play by setting screenState to -4 with the menu cursor on entry 1.
      game.menuCursor = 1;
      GameCanvas.screenState = -4;
      break;
    default:
      break;
    }
  }

  public void handleKeyRelease(int key)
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
        if (bonus == 0) {
          game.recordScore(0, counters[13]);
        }
        nextState = 42;
      }
      resolveLanes();
      break;
    default:
      break;
    }
  }

}
