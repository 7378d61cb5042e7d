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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHud {

    GameCanvas game;
    /**
     * Set to 46 + bestScore when Yes is chosen at the prompt, the same code that drawState and
     * updateState switch on.
     */
    protected int nextState;
    protected int currentState;
    public Image background;
    public Image digitImage;
    public Image counterImage;
    public Image cursorImage;
    public Image arrowImage;
    public Image gameoverImage;
    public Image backImage;
    public Image buttonImage;
    /**
     * Used as a 1-based stage number: row bestScore + 15 of GameCanvas.scores, row bestScore - 1
     * of playerNames, and the argument to drawState.
     */
    public static int bestScore = 0;
    /**
     * When non-zero, a ranked score leads to name entry, and No at the prompt calls release and
     * leaves the game.
     */
    public static int bonus = 0;
    public byte[][] byteGrid;
    public static final byte CELL_SIZE = 35;
    /**
     * Current Yes/No choice in both dialogs; true selects the upper option.
     */
    boolean running = true;
    /**
     * Set when a name is confirmed with Yes; at the final step it causes the name to be inserted
     * into the table and saved.
     */
    boolean paused = false;
    int idleTicks = 0;
    int savedScore = 0;
    /**
     * Score shown on the counter and rated against the stage thresholds; savedScore is added to it
     * on the first fire press.
     */
    int bonus2 = 0;
    /**
     * Animation counter and screen mode at once: below 30 intro, 190..200 replay prompt (200
     * settled and selectable), 293..300 name entry (300 editable), 400 name confirmation.
     */
    int animFrame = 0;
    int lives = 1;
    /**
     * Index of the letter under the cursor; name characters convert to it by subtracting 65, so
     * index i stands for the character 'A' + i.
     */
    int letterIndex = 0;
    /**
     * Last multi-tap key; pressing a different key restarts the cycle at that key's first letter.
     */
    int lastKey = 0;
    byte cooldown = 0;
    /**
     * 1-based position of the letter being edited; when it equals enteredName.length() + 1, that
     * letter is held only in letterIndex and not in the string.
     */
    byte cursorPos;
    /**
     * Per-sparkle countdown; particleX and levelData hold each sparkle's position. Top rating
     * reads indices 0..4, so at least five entries are needed.
     */
    byte[] flags;
    int[] particleX;
    int[] levelData;
    /**
     * Extra vertical offset added to the selected option's label.
     */
    byte frameFlags = 0;
    String enteredName = "";
    Image boardImage;
    Image bonusImage;
    Image backBuffer;

    /**
     * Draws the score board shifted left by scrollX, so 0 is in place and larger values push it
     * off to the left. phase feeds the wave offset: passing frameCounter animates it and passing 0
     * freezes it.
     */
    private void drawScene(Graphics g, int scrollX, int phase) {
        int baseY = 100;
        g.setColor(0x9FD9FE);
        g.fillRect(-scrollX, 0, 240, 320);
        g.drawImage(boardImage, -scrollX, 0, 20);
        g.drawImage(bonusImage, -scrollX, 270, 20);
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
        game.drawWave(g, -30 - scrollX, baseY, 300, 130, 0xFFB636, 20, 8, phase * 17);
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
            int w = (GameCanvas.scores[bestScore + 15][slot] + "").length() * 4;
            drawNumberImage(g, digitImage, slotX[slot] - scrollX + 21 + w, baseY + 124, GameCanvas.scores[bestScore + 15][slot], 8, 11, false);
        }
        // The counter is centred the same way: glyphs are 12 wide, so adding length*6 centres
        // bonus2 on x = 120.
        drawNumberImage(g, counterImage, 120 + (bonus2 + "").length() * 6 - scrollX, baseY - 10, bonus2, 12, 15, false);
        int trainX = 108;
        int trainY = baseY + 46;
        ClipUtil.fillClipFrame(g, trainX - scrollX, trainY, 24, 38, ClipUtil.insets[0], ClipUtil.insets[1], ClipUtil.insets[2], ClipUtil.insets[3]);
        if (cooldown <= 0) {
            if (getRating(bestScore, bonus2) == -1) {
                // With no rating, the strip is shifted by 288 = 12 frames of 24 px.
                g.drawImage(arrowImage, trainX - 288 - scrollX, trainY, 0);
            } else {
                // Otherwise frames rating*4 to rating*4+3 loop, each held for two ticks of
                // frameCounter; for example rating 1 at frameCounter 5 shows frame 6, with the
                // strip drawn at trainX - 144.
                g.drawImage(arrowImage, trainX - (getRating(bestScore, bonus2) * 4 + GameCanvas.frameCounter % 8 / 2) * 24, trainY, 0);
                // rating + 3 sparkles run, so 3, 4 or 5.
                for (int i = 0; i < getRating(bestScore, bonus2) + 3; i++) {
                    // Sparkle cycle: at 0 or below, there is a 30% chance per frame to respawn at
                    // a random spot over the figure with count 10. Counts 10 and 8 show the first
                    // 16-px frame of backBuffer, 9 shows the second, and 7..1 only wait.
                    if (flags[i] < 1) {
                        if (RandomUtil.nextInt(100) < 30) {
                            flags[i] = 10;
                            particleX[i] = trainX - 8 + RandomUtil.nextInt(24);
                            levelData[i] = trainY - 8 + RandomUtil.nextInt(38);
                        }
                    } else if (flags[i] == 9) {
                        ClipUtil.fillClip(g, particleX[i], levelData[i], 16, 16);
                        g.drawImage(backBuffer, particleX[i] - 16, levelData[i], 0);
                        flags[i]--;
                    } else if (flags[i] == 10 || flags[i] == 8) {
                        ClipUtil.fillClip(g, particleX[i], levelData[i], 16, 16);
                        g.drawImage(backBuffer, particleX[i], levelData[i], 0);
                        flags[i]--;
                    } else {
                        flags[i]--;
                    }
                }
                if (getRating(bestScore, bonus2) == 2) {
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
                    if (GameCanvas.frameCounter % 7 == 0 && RandomUtil.nextInt(100) < 60) {
                        game.spawnParticles(-1, 20, RandomUtil.nextInt(240), -50, 24, 24, 80);
                    }
                    for (int i = 0; i < game.particles.length; i++) {
                        // Each group is drawn in a colour picked at random every frame, so the
                        // confetti flickers.
                        int[] colors = {0xFF2496, 0x0A66C9, 0x19B400};
                        if (game.particles[i] != null) {
                            game.drawParticles(g, game.particles[i], colors[RandomUtil.nextInt(3)], -1, 5, false);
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
            drawState(g, bestScore);
            // The top half of the banner comes from the left and the bottom half from the right,
            // offset by (8-animFrame)*25: 200 px at 0, meeting at 8.
            g.setClip((240 - gameoverImage.getWidth()) / 2 - (8 - animFrame) * 25, 150, gameoverImage.getWidth(), gameoverImage.getHeight() / 2);
            g.drawImage(gameoverImage, (240 - gameoverImage.getWidth()) / 2 - (8 - animFrame) * 25, 150, 20);
            g.setClip((240 - gameoverImage.getWidth()) / 2 + (8 - animFrame) * 25, 150 + gameoverImage.getHeight() / 2, gameoverImage.getWidth(),
                    gameoverImage.getHeight() / 2);
            g.drawImage(gameoverImage, (240 - gameoverImage.getWidth()) / 2 + (8 - animFrame) * 25, 150, 20);
        } else if (animFrame < 22) {
            drawState(g, bestScore);
            g.setClip((240 - gameoverImage.getWidth()) / 2, 150, gameoverImage.getWidth(), gameoverImage.getHeight());
            g.drawImage(gameoverImage, (240 - gameoverImage.getWidth()) / 2, 150, 20);
        } else if (animFrame < 30) {
            drawState(g, bestScore);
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
            ClipUtil.resetClip(0, 0, 240, 320);
            ClipUtil.fillClip(g, 0, 0, 240, 320);
            if (animFrame >= 293 && animFrame <= 300) {
                // name entry
                RandomUtil.drawPanel(g, 10, baseY + 20, 220, 80, animFrame - 293, 7, lives);
                g.setColor(0xFFFFFF);
                int textX = 100;
                int textDy = 72;
                GameCanvas.fontSmall.drawText(g, TextData.title, 120, baseY + 40, 17);
                // cursorPos is 1-based, so the text before the cursor is its first cursorPos - 1
                // characters.
                GameCanvas.fontLarge.drawText(g, "" + enteredName.substring(0, cursorPos - 1), textX, baseY + textDy, 0);
                g.setColor(0x387DCA);
                // The underline blinks on even frames and is as wide as the highlighted letter.
                if (GameCanvas.frameCounter % 2 == 0) {
                    g.drawLine(textX + DialogBox.textWidth(enteredName.substring(0, cursorPos - 1)), baseY + textDy + DialogBox.fontHeight(),
                            textX + DialogBox.textWidth(enteredName.substring(0, cursorPos - 1))
                            + DialogBox.textWidth("" + TextData.letters[letterIndex]), baseY + textDy + DialogBox.fontHeight());
                }
                g.setColor(0xFFD115);
                GameCanvas.fontLarge.drawText(g, "" + TextData.letters[letterIndex],
                        textX + DialogBox.textWidth(enteredName.substring(0, cursorPos - 1)), baseY + textDy, 0);
                // substring(cursorPos) skips index cursorPos - 1 because the highlighted letter
                // stands in for it on screen.
                if (cursorPos - 1 < enteredName.length()) {
                    GameCanvas.fontLarge.drawText(g, "" + enteredName.substring(cursorPos),
                            textX + DialogBox.textWidth(enteredName.substring(0, cursorPos - 1))
                            + DialogBox.textWidth("" + TextData.letters[letterIndex]), baseY + textDy, 0);
                }
                RandomUtil.drawIcon(g, game.iconImage, 2);
            } else if (animFrame == 400) {
                // confirm entered name
                RandomUtil.drawPanel(g, 10, baseY + 20, 220, 80, 7, 7, lives);
                g.setColor(0x387DCA);
                GameCanvas.fontLarge.drawText(g, "" + enteredName, 120, baseY + 37, 17);
                // The underline is centred on 120 using the large font's fixed character width.
                g.drawLine(120 - enteredName.length() * GameCanvas.fontLarge.charWidth / 2, baseY + 37 + DialogBox.fontHeight(),
                        120 + enteredName.length() * GameCanvas.fontLarge.charWidth / 2, baseY + 37 + DialogBox.fontHeight());
                int yes = 0;
                int no = 0;
                // The marker sits beside the chosen option, 20 px lower for No.
                game.drawMarker(g, 80, baseY + 59 + (running ? 0 : 20), 1, true);
                g.setClip(0, 0, 240, 320);
                if (running) {
                    yes = frameFlags;
                } else {
                    no = frameFlags;
                }
                GameCanvas.fontLarge.drawText(g, TextData.yesLabel, 120, baseY + 59 + yes, 17);
                GameCanvas.fontLarge.drawText(g, TextData.noLabel, 120, baseY + 79 + no, 17);
                RandomUtil.drawIcon(g, game.iconImage, 2);
            } else if (animFrame >= 190) {
                // This branch covers every other frame from 190 on. Panel progress animFrame - 193
                // reaches 7 only at 200, the one frame where the marker and selection offset are
                // drawn and toggle keys work.
                RandomUtil.drawPanel(g, 10, baseY + 20, 220, 80, animFrame - 193, 7, lives);
                GameCanvas.fontSmall.drawText(g, TextData.header, 120, baseY + 30, 17);
                g.setColor(0x51A5FF);
                int yes = 0;
                int no = 0;
                if (animFrame - 193 == 7) {
                    game.drawMarker(g, 120 - (running ? TextData.yesPrompt.length() * GameCanvas.fontLarge.charWidth / 2 : TextData.noPrompt.length() * GameCanvas.fontLarge.charWidth / 2) - 15,
                            baseY + 59 + (running ? 0 : 20), 1, true);
                    g.setClip(0, 0, 240, 320);
                    if (running) {
                        yes = frameFlags;
                    } else {
                        no = frameFlags;
                    }
                }
                GameCanvas.fontLarge.drawText(g, TextData.yesPrompt, 120, baseY + 59 + yes, 17);
                GameCanvas.fontLarge.drawText(g, TextData.noPrompt, 120, baseY + 79 + no, 17);
            }
        }
        if (animFrame > 53) {
            RandomUtil.drawIcon(g, game.iconImage, 1);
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
                            enteredName = replaceCharAt(enteredName, TextData.letters[letterIndex], cursorPos - 1);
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
                                    enteredName = enteredName + TextData.letters[letterIndex];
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
                            enteredName = replaceCharAt(enteredName, TextData.letters[letterIndex], cursorPos - 1);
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
                        if (letterIndex < TextData.letters.length - 1) {
                            letterIndex++;
                        }
                        lastKey = 0;
                        return;
                    case 10:
                        if (cursorPos >= enteredName.length()) {
                            // Fire commits the pending letter the same way, then opens the confirm
                            // dialog with Yes selected.
                            enteredName = enteredName + TextData.letters[letterIndex];
                            cursorPos++;
                            letterIndex = 0;
                        } else {
                            enteredName = replaceCharAt(enteredName, TextData.letters[letterIndex], cursorPos - 1);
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
                                nextState = 46 + bestScore;
                            } else if (bonus != 0) {
                                release();
                                GameCanvas.menuDy = -17;
                                GameCanvas.inGame = false;
                            }
                            ClipUtil.resetClip(0, 0, 240, 320);
                            if (paused) {
                                // The name goes to position 2 - rating in the stage's row, and
                                // lower entries shift down, dropping the last one. For example,
                                // rating 1 sets names[2] = names[1], then names[1] = the new name.
                                for (int i = 2; i > 2 - getRating(bestScore, bonus2); i--) {
                                    GameCanvas.playerNames[bestScore - 1][i] = GameCanvas.playerNames[bestScore - 1][i - 1];
                                }
                                GameCanvas.playerNames[bestScore - 1][2 - getRating(bestScore, bonus2)] = enteredName;
                                GameCanvas.saveText = enteredName;
                                game.saveRecord(1);
                                game.recordScore(bestScore + 15, bonus2);
                            }
                            // drawScene and drawResults read these images and arrays, so this
                            // screen must not be drawn again after this step.
                            arrowImage = null;
                            gameoverImage = null;
                            buttonImage = null;
                            boardImage = null;
                            bonusImage = null;
                            backBuffer = null;
                            flags = null;
                            particleX = null;
                            levelData = null;
                            if (game.pendingReset) {
                                game.pendingReset = false;
                                GameCanvas.sound.stop();
                                GameCanvas.sound.reset();
                                return;
                            }
                            return;
                        }
                        // A ranked score with bonus set opens name entry at 293; otherwise the
                        // prompt jumps to 193 with Yes preselected.
                        if (bonus != 0 && getRating(bestScore, bonus2) > -1) {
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
                paintScene3(g);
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
                paintFrame(g);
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
                paintScene(g);
                return;
            case 60:
                paintPlay(g);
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
                resetLevel3();
                return;
            case 56:
                initGame();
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
                resetState2();
                return;
            case 60:
                resetLevel();
                return;
            case 61:
                startLevel();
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
                return GameData.levelTable[levelIndex - 1][2];
            case 1:
                return GameData.levelTable[levelIndex - 1][1];
            case 2:
                return GameData.levelTable[levelIndex - 1][0];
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
                ClipUtil.fillClipFrame(g, x - digitW, y, digitW, spacing, ClipUtil.insets[0], ClipUtil.insets[1], ClipUtil.insets[2], ClipUtil.insets[3]);
            }
            g.drawImage(image, x - digitW, y, 20);
        } else {
            while (number / digitPos > 0) {
                if (!alwaysWrite) {
                    g.setClip(x - (digitCount + 1) * digitW, y, digitW, spacing);
                } else {
                    ClipUtil.fillClipFrame(g, x - (digitCount + 1) * digitW, y, digitW, spacing, ClipUtil.insets[0], ClipUtil.insets[1], ClipUtil.insets[2], ClipUtil.insets[3]);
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
