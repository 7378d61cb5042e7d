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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameResources {
  GameCanvas canvas;
  /**
   * Set to 42 by every mode when the round ends; the paint methods compare it with 57 and 58 to
   * decide whether to draw the canvas icon while GameCanvas.gameState is -5.
   */
  protected int state;
  protected int modeFrame;

  public int bonusTimer = 0;
  public int level = 5;
  public int lives = 0;
  
  public Image weatherFrame;
  public Image cloudImg;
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
  public Image[] images;
  public String[] menuItems;
  /**
   * Slot meanings differ per mode: the bubble stack's are noted in startGame, while the cup mode
   * uses slots 4 to 6 as per-cup lift frames, 12 as the marked cup and 13 as the chosen cup.
   */
  public int[] stats;
  public static final byte SUBSTATE_GAME_OVER = 30;
  /**
   * Bubble mode: grid[col][row] is an index into bubbles, 0 meaning empty, rows 0 to 15, with
   * advanceRows inserting at row 0. initGrid replaces it with entries whose first two values are a
   * slot 0..3 and a countdown.
   */
  short[][] grid;
  int lastScore = 0;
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
   * Pushes each column one row away from row 0 (row 13 into 14 down to row 0 into 1; row 15 keeps
   * its entry) and shifts moved sprites by one row height, stats[8]. Row 0 then gets seven new
   * bubbles of type 51 + randomInt(stats[12]).
   */
  private void advanceRows() {
    for (int i = 0; i < 7; i++) {
      for (int j = 13; j >= 0; j--) {
        grid[i][j + 1] = grid[i][j];
        if (grid[i][j] > 0) {
          bubbles[grid[i][j]].offsetY += stats[8];
        }
      }
    }
    
    for (int i = 0; i < 7; i++) {
      grid[i][0] = (byte) spawnBubble(-1, 51 + DrawUtil.randomInt(stats[12]), 2, 2, stats[5]+i*stats[7], stats[6], 0, 0, 0, 0, -1);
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
   // A run reaching past row 15 throws on the store; the catch ends placement, placed bubbles
   // stay, and the rest of the hand is dropped when stats[9] and stats[10] are cleared below.
   try{

    for (int j = 15; j >= 0; j--) {
      if (grid[stats[4]][j] > 0) {
        for (int i = 0; i < stats[10]; i++) {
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
   * Prepares the bubble stack after resetState; with stats[0] at 3, update2 adds the first row on
   * its fourth tick.
   */
  private void startGame() {//game start
    resetState();
        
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
    resetState();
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
}
