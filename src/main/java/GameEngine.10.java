/*
 * Draws and runs a level's results screen, then lets the player type a short name for a ranked
 * score and choose between two follow-up options. The stage counter bonus2 drives both halves.
 * drawStage picks what to paint from its value, and handleKey reads it to decide what each key
 * does, jumping it between 193, 200, 293, 300 and 400. drawBackdrop paints the panel: the three
 * target scores from GameCanvas.scores, the earned score, and a sprite chosen by getStars, with
 * drawTiledImage drawing the numbers. paintState and updateState forward to per-level paint and
 * setup methods picked by the static counter.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
   GameCanvas game;
   /**
    * Set to 46 plus counter when the upper row is confirmed at stage 200. This is the same
    * numbering paintState and updateState build from their argument.
    */
   protected int phase;
   protected int frame;
   public int bonus = 0;
   public Image barIcon;
   public Image bgImage;
   public Image bubbleImage;
   public Image digit4Image;
   public Image frameImage;
   public Image digitImage;
   public Image hintImage2;
   public Image iconImage;
   public int progress = 0;
   public byte animPhase = 0;
   /**
    * Static level index: selects score row 15 + counter, name row counter - 1, and the branch
    * taken by paintState and updateState.
    */
   public static int counter = 0;
   /**
    * Static flag. When it is nonzero, a ranked score opens name entry, and choosing the lower row
    * at stage 200 releases resources and sets GameCanvas.state to -17.
    */
   public static int mode = 0;
   public ClipHelper loader;
   public String[] labels;
   public int[][] cells;
   public static final byte FRAME_LIMIT = 30;
   /**
    * Selected menu row: true for the upper row at y offset 59, false for the lower row at 79.
    */
   boolean running = true;
   /**
    * Set once the name is accepted, so confirming at stage 200 stores the name and the score.
    */
   boolean ended = false;
   int elapsed = 0;
   /**
    * Amount waiting to be added to recovery. The first confirm press at or above stage 53 moves it
    * over and does nothing else.
    */
   int lastScore = 0;
   /**
    * Score shown on the panel, ranked by getStars and saved through insertScore.
    */
   int recovery = 0;
   /**
    * Stage counter read by drawStage and handleKey. 0..29 animate the title and slide the panel
    * in. Above 44 the panel stays, 190..200 show the result menu, 293..300 open the name box and
    * edit in it, and 400 confirms the name.
    */
   int bonus2 = 0;
   int multiplier = 1;
   /**
    * Index into TextTable.letters of the candidate letter under the cursor. Stored characters are
    * turned back into this index by subtracting 65, the code of 'A'.
    */
   int charIndex = 0;
   /**
    * Last keypad code (50..57), so repeated presses of the same key cycle its letters. Other
    * editing keys store 0 or 50 here.
    */
   int cursorMode = 0;
   byte animFrame = 0;
   /**
    * One-based cursor. When it equals text.length() + 1 the cursor is past the stored letters and
    * the candidate lives only in charIndex. Otherwise text holds the letter under it until the
    * cursor moves.
    */
   byte cursorPos;
   /**
    * Countdown per sparkle beside the rank sprite. 10 and 8 show the first 16-pixel frame of
    * backImage, 9 the second, and 7..1 show nothing; at 0 or below the sparkle may respawn.
    * particleX and cellIds hold its x and y.
    */
   byte[] particleState;
   int[] particleX;
   int[] cellIds;
   /**
    * Extra vertical offset added only to the selected row's text.
    */
   byte dir = 0;
   String text = "";
   Image backImage;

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
