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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameResources  {

    GameCanvas game;
    protected int state;
    public int lastKey = -1, flashCount = 0, lives = 0, pieceX = 0;
    public Image digits;
    public Image bubbleImage, barImage, digitImageB, bombImg, bigScoreImg;
    public Image tileImage, bannerImage, imgSmallBadge;

    public int comboCount = 0;
    public byte mode = 0, lastState = 0;
    /**
     * 1-based stage number; both nameTable[currentStage - 1] and the score tables at currentStage
     * + 15 are indexed from it.
     */
    public static int currentStage = 0;
    /**
     * When non-zero, a ranking score leads to name entry, and choosing the second option at
     * animTimer 200 leaves the stage.
     */
    public static int demoMode = 0;
    public Popup[] effects;
    byte effectCount = 0;
    public int[] stats;
    public int[][] barRects;
    short[][] grid;
    /**
     * entryMode is true while the first of the two menu options is highlighted; paused is set once
     * a name is confirmed, and then the name and score are saved when the results menu is
     * confirmed.
     */
    boolean entryMode = true, paused = false;
    /**
     * cursor holds the score shown and ranked; lastScore is a pending amount that a confirm press
     * adds into cursor; animTimer selects the drawing and key phase; multiplier is passed to every
     * drawScaledImage call.
     */
    int cursorPos = 0, lastScore = 0, cursor = 0, animTimer = 0, multiplier = 1;
    /**
     * letterIdx indexes Config.alphabet for the letter under the caret; fadeLimit remembers the
     * last multi-tap key so that repeated presses of it cycle its letters.
     */
    int letterIdx = 0, fadeLimit = 0;
    /**
     * 1-based caret: the character at label index caretPos - 1 is the one being edited, and it is
     * drawn from letterIdx instead of from label.
     */
    byte caretPos;
    byte[] buffer2;
    int[] columnScores, buffer;
    /**
     * Vertical offset added to the highlighted option's text so that it stands out from the other
     * one.
     */
    byte blinkOffset = 0;
    boolean bubbleFlag = false;
    /**
     * Name being entered; at the end of the name it holds only the characters before the caret.
     */
    String label = "";
    Image headerImage, footerImage, effectImg;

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
                paintScene2(graphics);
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
