/*
 * Three minigames share one pool of sprites and effects, the stats array and the level counter.
 * Each has a setup routine that frees every sprite and rewrites stats, a per-frame update that
 * spawns and moves pieces and drains a timer kept in stats[3], a paint routine, and key handlers
 * that only write flags into stats for the update to read. Stats slots mean different things in
 * each game, so a game's setup must run before its own update. When a game ends, its update copies
 * the score into lastScore, records it through game.insertScore only when mode is 0, and sets
 * phase to 42. level starts at 5 and counts down toward 1 as play gets harder.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {
    GameCanvas game;

    /**
     * Each update sets this to 42 when its game ends; the paint routines compare it with 50 and 51
     * to decide whether to draw the badge icon.
     */
    protected int phase;

    protected int frame;
    public int selectedIndex = -1;
    public int level = 5;
    public int baseX = 0;
    
    public Image barIcon;
    public Image bgImage; 
    public Image bubbleImage;
    public Image frameImage;
    public Image hintImage2;

    public int frameCounter = 0;
    public byte active = 0;
    public static int counter = 0;
    
    /**
     * A value of 0 makes each game record its final score through game.insertScore; init folds any
     * nonzero value to 1, and advanceLevel adds it to the score before comparing with thresholds.
     */
    public static int mode = 0;
    
    /**
     * Slot 0 is the piece the keys steer in the first two games; slots from 1 hold spawned pieces,
     * and a state of 0 marks a slot as free.
     */
    public Sprite[] sprites;
    public Effect[] effects; 
    byte effectCount = 0;
    byte spriteCount = 0;
    short[] scratch;
    public Image[] images;
    public String[] labels;
    /**
     * Per-game numeric state; the code here reads indices up to 13, so the array needs at least 14
     * entries.
     */
    public int[] stats;
    /**
     * Row 0 lists the piece types updateLogic2 picks from at random; row 1 supplies its two bonus
     * types, [0] worth 4 and [1] worth 10.
     */
    public int[][] hitIds;
    
    /**
     * paint draws sprites of this type in a separate pass before all others, so they sit
     * underneath.
     */
    public static final byte EMPTY_CELL = 43;

    int lastScore = 0;
    int bonus2 = 0;
    int multiplier = 1;
    byte animFrame = 0;
    String text = "";
    Image backImage;

    /**
     * Setup for the first game: frees every sprite, fills the timer in stats[3] to its 1000 cap
     * and places the steered piece in slot 0, passing 0 as the slot where other spawns pass -1 and
     * check the returned slot.
     */
    private void init() {
        for(int i = 0; i < sprites.length; i++) {
            sprites[i].state = 0;
        }
        resetCommon();
        stats[0] = 0;
        stats[1] = -8;
        stats[2] = 0;
        stats[3] = 1000;
        stats[4] = 0;
        stats[5] = 0;
        stats[6] = 0;
        // Both branches start at level 5; the second branch only normalizes a nonzero mode to 1.
        if (mode == 0) {
            level = 5;
        } else {
            level = 5;
            mode = 1;
        }
        
        activateSprite(0, 29, 2, 6, 25, 114, 0, 8, 0, 0, 0);
    }

    /**
     * Per-frame step of the first game; the key handlers only set stats[10] and the kind of slot
     * 0, and this method turns them into motion.
     */
    private void update2() {
        // A freed slot 0 ends the game, but the rest of this frame still runs.
        if (sprites[0].state == 0) {
            lastScore = stats[2];
            if (mode == 0) {
                game.insertScore(3, stats[2]);
            }
            phase = 42;
        } 
        // Extra type-36 pieces arrive every 55 frames at levels 1 and 2 and every 80 frames at
        // levels 3 and 4; level 5 adds none.
        if (level <= 2) {
            if (GameCanvas.frameCounter % 55 == 0) {
                activateSprite(-1, 36, 2, 6, -20, 108, 7, 2, 0, 0, 60);
            }
        } else if (level <= 4) {
            if (GameCanvas.frameCounter % 80 == 0) {
                activateSprite(-1, 36, 2, 6, -20, 108, 7, 2, 0, 0, 60);
            }
        }

        int[] types = {
                36, 43
        };        
        
        // stats[6] is a countdown lowered by stats[5] each frame; once it is below 232 a piece
        // spawns with the current level's parameters and 240 is added, so with stats[5] at 4 the
        // next spawn comes 60 frames later.
        stats[6] -= stats[5];
        if (stats[6] < 232) {
            spawnTimedSprite(stats[6], stats[7], stats[11], stats[9]);
            stats[6] += 240;
        }
        update3();
        // Side steps apply only while stats[8] is 0, and each step sets depth to 0, which sends
        // slot 0 into the vertical-motion branch below.
        if (stats[8] == 0 && stats[10] != 0) {
            sprites[0].drawOffsetX += stats[10];
            sprites[0].depth = 0;
        }
        movePieces(true);
        // While slot 0 has depth 0 it moves vertically by stats[0], which grows by 5 per frame
        // until it reaches 20 (0, 5, 10, 15, 20); passing y 198 lands it with depth 100 and kind
        // 17.
        if (sprites[0].depth == 0) {            
            for(int i = 1; i < sprites.length; i++) {
                if(sprites[i].state != 0) {
                    if(sprites[i].index == 36) {
                        if(sprites[i].layer == 1) {
                            sprites[i].layer = 8;
                        }
                    }
                }
            }
            sprites[0].drawOffsetY += stats[0];

            applyMove(0, types, stats[0]);
            if (stats[0] < 20) {
                stats[0] += 5;
            }
            if (stats[8] != 0) {
                sprites[0].drawOffsetX += stats[1];
            }
            if(sprites[0].drawOffsetY > 198) {
                sprites[0].depth = 100;
                sprites[0].setKind(17);
                sprites[0].drawOffsetY = 198;
            }
        } 
        // Cycles 0, 4, ..., 72 and back to 0, because 76 exceeds 72; paint turns this into the
        // pulsing bar.
        stats[4] += 4;
        if (stats[4] > 72) {
            stats[4] = 0;
        }    
        // Pieces with depth 8 gain 3 layer per frame only while layer is below 20, so this step
        // never lifts layer above 22.
        for(int i = 1; i < sprites.length; i++) {
            if(sprites[i].depth == 8) {
                if(sprites[i].layer < 20) {
                    sprites[i].layer += 3;
                }
            } 
        }
        // Kind 17, the landed state, is exempt; otherwise x is held in 10..198, and hitting the
        // right wall also clears the drift in stats[1].
        if(sprites[0].kind != 17) {
            if(sprites[0].drawOffsetX < 10) {
                sprites[0].drawOffsetX = 10;
                sprites[0].depth = 0;
            } else if(sprites[0].drawOffsetX > 198) {
                sprites[0].drawOffsetX = 198;
                sprites[0].depth = 0;
                stats[1] = 0;
            }
        }
        // The timer fills by level + 1 per frame while the score gains 2. Example: at level 5 it
        // gains 6 per frame, so from 0 it passes 1000 after 167 frames; level becomes 4, stats[7],
        // stats[9] and stats[11] become 2, 30 and 2, the timer empties, and the popup shows (6 -
        // 4) * 10 = 20.
        stats[3] += level + 1;
        stats[2] += 2;
        if (stats[3] > 1000) {
            if (level > 1) {
                level--;
                switch(level) {
                case 1:
                    stats[7] = 4;
                    stats[9] = 10;
                    stats[11] = 1;
                    break;
                case 2:
                    stats[7] = 3;
                    stats[9] = 25;
                    stats[11] = 2;
                    break;
                case 3:
                    stats[7] = 2;
                    stats[9] = 10;
                    stats[11] = 1;
                    break;
                case 4:
                    stats[7] = 2;
                    stats[9] = 30;
                    stats[11] = 2;
                    break;
                }
                stats[3] = 0;
                spawnPopup((6 - level) * 10, sprites[0].drawOffsetX, sprites[0].drawOffsetY - 40, 1, 9);
            } else {
                // At level 1 there is no lower level, so the timer just stays at its cap.
                stats[3] = 1000;
            }
        }
    }

    /**
     * Paints the first game: background, pieces, a power bar above slot 0, effects, then the score
     * gauge.
     */
    private void paint(Graphics g) {
        g.drawImage(images[0], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
        
        // stats[12] slides down 6 per frame; once it is at or below -30 it restarts at 416 plus a
        // random offset below 208, and stats[13] is reset to 160.
        if(stats[12] > -30) { 
            stats[12] -= 6;
        } else {
            stats[12] = 208 * 2 + GfxUtil.randomBelow(208);
            stats[13] = 160;
        }
        
        // Two passes: type-43 pieces from slot 1 first, then every other active piece including
        // slot 0, so those draw on top.
        for(int i = 1; i < spriteCount; i++) {
            if(sprites[i].state == 0) continue;
            if(sprites[i].index == 43) sprites[i].draw( g, 0, 0);
        }
            
        for(int i = 0; i < spriteCount; i++) {
            if(sprites[i].state == 0) continue;
            if(sprites[i].index != 43) {
                sprites[i].draw(g, 0, 0);
            }
        }
        
        g.setClip(0, 0, 208, 208);
        
        // The bar sits 18 left of and 50 above slot 0, clamped so its 36-pixel frame stays between
        // x 0 and 172.
        if(stats[8] == 0) {
            int x = (sprites[0].drawOffsetX) - 18;
            int y = (sprites[0].drawOffsetY) - 50;
            if(x < 0) x = 0;
            if(x > 208 - 16 * 2 - 4) x = 208 - 16 * 2 - 4;
            
            g.setColor(0);
            g.drawRect(x, y, 16 * 2 + 4, 6);
            
            int hpVal;

            // pulsing power bar: rises to 36, then falls back
            if (stats[4] < 4 * 9) {
                hpVal = stats[4];
            } else {
                hpVal = 4 * 9 - (stats[4] - 36);
            }        

            g.setColor(16766208);
            // hpVal fills up to three 12-pixel segments, each in its own colour; for example
            // stats[4] = 48 gives hpVal 36 - 12 = 24, which fills the first two segments and
            // leaves the third empty.
            g.fillRect(x + 1, y + 1, hpVal < 12? hpVal : 12, 4);
            if(hpVal > 12) {
                g.setColor(16750848);
                g.fillRect(x + 1 + 12 * 1, y + 1, hpVal - 12 < 12 ? hpVal - 12 : 12, 4);
            }
            if(hpVal > 12 * 2) {
                g.setColor(16733440);
                g.fillRect(x + 1 + 12 * 2, y + 1, hpVal - 12 * 2 < 12 ? hpVal - 12 * 2 : 12, 4);
            }            
        }

        for(int i = 0; i < effectCount; i++) {
            if(effects[i].visible == 0) continue;
            effects[i].draw(g, 0, 0);
        }       
        // The last argument alternates every frame, and stats[3] / 10 maps the 0..1000 timer onto
        // 0..100.
        if(GameCanvas.frameCounter % 2 == 0) {
            drawGauge(g, 0, 0, 208, stats[3] / 10, stats[2], true);
        } else {
            drawGauge(g, 0, 0, 208, stats[3] / 10, stats[2], false);
        }
        // The badge shows only while GameCanvas.state is -5 and this game's phase is 50.
        if (GameCanvas.state == -5) {
            if (phase == 50) {
                GfxUtil.drawSideIcon(g, game.badgeIcon, 3);
            }
        }
    }

    /**
     * Codes 50, 52, 53 and 54 are the MIDP numeric keys 2, 4, 5 and 6, and each shares a case with
     * a small code. The movement keys act only while stats[8] is 0.
     */
    private void onKeyPressed2(int keyCode) {
        switch (keyCode) {
        default:
            break;

        // Code 10 leaves to the menu by setting menuSelection to 1 and GameCanvas.state to -4.
        case 10:
            game.menuSelection = 1;
            GameCanvas.state = -4;
            break;

        case 2:
        case 5:
        case 50:
        case 53: 
            if (stats[8] == 0) {
                sprites[0].setKind(14);
            }
            break;

        case 4:
        case 52:
            if (stats[8] == 0) {
                // A step of 4 pixels per frame that update2 adds to the x of slot 0 until
                // onKeyReleased2 clears it.
                stats[10] = -4;      
                if (sprites[0].kind != 7){ 
                    sprites[0].setKind(7);                    
                }
            }
            break;
        case 6:
        case 54:
            if (stats[8] == 0) {
                stats[10] = 4;
                if (sprites[0].kind != 6)
                    sprites[0].setKind(6);        
            }
            break;
        }
    }

    /**
     * Releasing a side key stops the step and returns kind 6 or 7 to kind 2; any other kind, such
     * as 14 or 17, is left as it is.
     */
    void onKeyReleased2(int keyCode) {
        switch (keyCode) {
        default:
            break;

        case 4:
        case 6:
        case 52:
        case 54:
            stats[10] = 0;
            if (sprites[0].kind == 7 || sprites[0].kind == 6) {
                sprites[0].setKind(2);
            }
            break;
        }
    }

    /**
     * Rewards a success by adding (6 - level) * 10 to the score: 10 at level 5, 50 at level 1. If
     * the new score plus mode exceeds ENEMY_STATS[4][level - 2], level drops by one and a second
     * popup appears; at level 4 the threshold is ENEMY_STATS[4][2], and level 1 never moves. The
     * timer gains 65, capped at 1000.
     */
    private void advanceLevel() {
        stats[2] += (6 - level) * 10;
        
        spawnPopup((6 - level) * 10, sprites[0].drawOffsetX, sprites[0].drawOffsetY - 40, 2, 9);
        sprites[0].setKind(20);

        boolean up = false;
        switch(level) {
        case 2:
            if(stats[2] + mode > GameConstants.ENEMY_STATS[4][0]) {
                level = 1;
                up = true;
            } 
            break;
        case 3:
            if(stats[2] + mode > GameConstants.ENEMY_STATS[4][1]) {
                level = 2;
                up = true;
            } 
            break;
        case 4:
            if(stats[2] + mode > GameConstants.ENEMY_STATS[4][2]) {
                level = 3;
                up = true;
            } 
            break;
        case 5:
            if(stats[2] + mode > GameConstants.ENEMY_STATS[4][3]) {
                level = 4;
                up = true;
            } 
            break;
        }
        
        if(up) {
            spawnPopup(0, sprites[0].drawOffsetX, sprites[0].drawOffsetY - 10, 1, 16);
        }        
        
        stats[3] += 65;
        if(stats[3] > 1000) {
            stats[3] = 1000;
        }        
    }

    /**
     * Setting stats[4] to 20 starts the countdown that makes paintScrolling blink slot 0. The
     * timer loses 150 at level 5, rising to 310 at level 1. There is no floor here; updateLogic2
     * ends the game once the timer is at or below 0.
     */
    private void applyPenalty() {
        stats[4] = 20;

        stats[3] -= 150 + (5 - level) * 40;
    }
    
    /**
     * Per-frame step of the second game: spawns pieces past the right edge, moves everything,
     * steers slot 0 vertically from the flag in stats[0], and drains the timer.
     */
    private void updateLogic2() {
        // stats[6] is the cooldown between upgrade pieces.
        if (stats[6] > 0) {
            stats[6]--;
        }

        // Every 7 frames this tries up to 5 placements. A placement that overlaps a piece of the
        // same type is freed and retried, and the first one without overlap ends the loop, so at
        // most one piece is added per tick.
        if (GameCanvas.frameCounter % 7 == 0) {
            for (int i = 0; i < 5; i++) {

                short type = (short)hitIds[0][GfxUtil.randomBelow(hitIds[0].length)];

                int upgrade = 0; 
                
                int slot2;
                
                // With the cooldown expired, a roll of 3 or less makes an upgrade piece tagged 1
                // (a second roll under 60) or 2. The cooldown restarts at 200 even if the overlap
                // check then frees that piece.
                if (stats[6] <= 0 && GfxUtil.randomBelow(100) <= 3) {
                    upgrade = 0;
                    
                    if (GfxUtil.randomBelow(100) < 60) {
                        upgrade = 1;
                    } else {
                        upgrade = 2;
                    }
                    stats[6] = 200;
                    
                    // x starts at 228 or more, beyond the 208-wide screen.
                    slot2 = activateSprite(-1, type, 2, 6, 208 + GfxUtil.randomBelow(100) + 20, 50 + GfxUtil.randomBelow(158), 9, 8, 0, 0, upgrade);
                } else {
                    slot2 = activateSprite(-1, type, 2, 6, 208 + GfxUtil.randomBelow(100) + 20, 50 + GfxUtil.randomBelow(158), 9, 8, 0, 0, 0);
                }

                if (slot2 > -1) {
                    int[] types = {
                        type
                    };
                    if (findCollision(slot2, sprites, types) > -1) {
                        sprites[slot2].state = 0;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        
        // Bonus pieces appear only below level 5 and come more often as level falls. The first
        // kind arrives every 5 + level * 10 frames (15 at level 1, 45 at level 4), in one of six
        // rows 30 apart starting at y 50. The second arrives every 20 + level * 10 frames, in the
        // row at y 40 or the row at y 208.
        if (level != 5) {
            if (GameCanvas.frameCounter % (5 + (level * 10)) == 0) {
                for (int i = 0; i < 5; i++) {                    
                    short type;
                    int score = 0;
                    int upgrade = 0;

                    // The type worth 4 is chosen with probability 60 + level * 10 percent: 70
                    // percent at level 1, and always at level 4.
                    if (GfxUtil.randomBelow(100) < 60 + level * 10) {
                        type = (short)hitIds[1][0];
                        score = 4;
                    } else {
                        type = (short)hitIds[1][1];
                        score = 10;
                    }
                    int slot2 = activateSprite(-1, type, 2, 6, 208 + GfxUtil.randomBelow(100) + 40, GfxUtil.randomBelow(6) * 30 + 50, 9, score, 0, 0, 9);

                    if (slot2 > -1) {
                        int[] types = {
                            type
                        };
                        if (findCollision(slot2, sprites, types) > -1) {
                            sprites[slot2].state = 0;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
            
            if (GameCanvas.frameCounter % (20 + (level * 10)) == 0) { 
                for (int i = 0; i < 3; i++) {                    
                    short type;
                    int score = 0;
                    int upgrade = 0;

                    if (GfxUtil.randomBelow(100) < 60 + level * 10) {
                        type = (short)hitIds[1][0];
                        score = 4;
                    } else {
                        type = (short)hitIds[1][1];
                        score = 10;
                    }
                    int slot2 = activateSprite(-1, type, 2, 6, 208 + GfxUtil.randomBelow(100) + 40, GfxUtil.randomBelow(2) * 168 + 40, 9, score, 0, 0, 9);

                    if (slot2 > -1) {
                        int[] types = {
                            type
                        };
                        if (findCollision(slot2, sprites, types) > -1) {
                            sprites[slot2].state = 0;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
            
        }
  
        update3();
        movePieces(true);

        // The vertical speed stats[1] moves by 1 per frame, toward -layer of slot 0 while the flag
        // is set and toward +layer otherwise, so that layer acts as the speed limit.
        if (stats[0] != 0) { // up
            if(stats[1] > -(sprites[0].layer)) {
                stats[1]--;
            }
        } else {
            if(stats[1] < (sprites[0].layer)) {
                stats[1]++;
            }
        }

        if(stats[4] > 0) stats[4]--;
        if(stats[5] > 0) stats[5]--;        
        sprites[0].drawOffsetY += stats[1];
        
        // y is held in 30..200, and reaching either end zeroes the speed.
        if(sprites[0].drawOffsetY < 30) {
            sprites[0].drawOffsetY = 30;
            stats[1] = 0;
        } else if(sprites[0].drawOffsetY > 200) {
            sprites[0].drawOffsetY = 200;
            stats[1] = 0;
        }
        
        handleCollisions(0);
        
        // The timer drops 4 per frame, so a full 1000 lasts 250 frames without bonuses; at 0 or
        // below the game ends with score slot 4 and kind 12.
        if (stats[3] <= 0) {
            lastScore = stats[2];
            if (mode == 0) {
                game.insertScore(4, stats[2]);
            }
            sprites[0].setKind(12);
            phase = 42;
        } else {
            stats[3] -= 4;
        }
        
        // stats[7] is the scroll position that paintScrolling takes modulo the image widths; it
        // wraps to 1 after 252000.
        if (stats[7] < 252000) {
            stats[7]++;
        } else {
            stats[7] = 1;
        }
    }

    private void paintScrolling(Graphics g) {
        // Draws enough copies of images[0] to cover 208 pixels after a shift of up to one width; a
        // 64-pixel-wide image needs 208 / 64 + 2 = 5 copies.
        for(int i = 0; i < (208 / images[0].getWidth()) + 2; i++) {
            g.drawImage(images[0], (i * images[0].getWidth()) + 0 - (stats[7] % images[0].getWidth()), 0, 0);
        }
        // The bottom strip moves 3 pixels per scroll step and is drawn twice, one width apart, so
        // the second copy fills the gap as the first slides off.
        g.drawImage(images[2], -(stats[7] % (images[2].getWidth() / 3)) * 3, 208, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(images[2], -(stats[7] % (images[2].getWidth() / 3)) * 3 + images[2].getWidth(), 208, Graphics.BOTTOM | Graphics.LEFT);
        
        for(int i = 1; i < spriteCount; i++) {
            if(sprites[i].state == 0) continue;
            
            sprites[i].draw(g, 0, 0);
            
            // A nonzero lastFrameIndex selects a 24x20 overlay from images[3] at column
            // lastFrameIndex - 1, drawn 8 right of and 10 above the piece.
            if(sprites[i].lastFrameIndex != 0) {
                 ClipHelper.drawClipFrame(g, (sprites[i].drawOffsetX) + 8, (sprites[i].drawOffsetY) - 10,  24, 20);
                 g.drawImage(images[3], (sprites[i].drawOffsetX) + 8 - 24 * (sprites[i].lastFrameIndex - 1), (sprites[i].drawOffsetY) - 10, 0);
             }
        }
        
        // blink the player while stats[4] counts down
        if(stats[4] <= 0 || GameCanvas.frameCounter % 2 != 0 || phase == 42) {
            sprites[0].draw(g, 0, 0);
        }
        // The images[4] overlay uses 40-pixel frames. Above 30 it cycles three frames every frame.
        // From 3 to 30 it shows only when frameCounter % 4 is 0 or 1, stepping frames every 4. At
        // 1 or 2 the frame is chosen by 5 - stats[4].
        if (stats[5] > 30) {
            g.setClip((sprites[0].drawOffsetX) - 18, (sprites[0].drawOffsetY) - 24, 40, 39);
            g.drawImage(images[4], (sprites[0].drawOffsetX) - ((GameCanvas.frameCounter % 3)) * 40 - 18, (sprites[0].drawOffsetY) - 24, 0);
        } else if(stats[5] > 2) {
            if((GameCanvas.frameCounter % 4) / 2 == 0) {
                g.setClip((sprites[0].drawOffsetX) - 18, (sprites[0].drawOffsetY) - 24, 40, 39);
                g.drawImage(images[4], (sprites[0].drawOffsetX) - ((GameCanvas.frameCounter % 12) / 4) * 40  - 18, (sprites[0].drawOffsetY) - 24, 0);
            }
            
        }
        else if (stats[5] > 0) {
            g.setClip((sprites[0].drawOffsetX) - 21, (sprites[0].drawOffsetY) - 24, 40, 39);
            g.drawImage(images[4], (sprites[0].drawOffsetX) - ((5 - stats[4])) * 40  - 21, (sprites[0].drawOffsetY) - 24, 0);
        }
        
        // Icons appear only while the timer is under 400, and stats[3] / 40 is passed as their
        // count; for example 250 gives 6.
        if((stats[3] / 40) < 10) {
            drawTiledImage(g, barIcon, (sprites[0].drawOffsetX) + 5, (sprites[0].drawOffsetY) - 40, stats[3] / 40, 10, 12, false);
        }
        for(int i = 0; i < effectCount; i++) {
            if(effects[i].visible == 0) continue;
            effects[i].draw(g, 0, 0);
        }            
        if(GameCanvas.frameCounter % 2 == 0) {
            drawGauge(g, 0, 0, 208, stats[3] / 10, stats[2], true);
        } else {
            drawGauge(g, 0, 0, 208, stats[3] / 10, stats[2], false);
        }
        
        if (GameCanvas.state == -5) {
            if (phase == 51) {
                GfxUtil.drawSideIcon(g, game.badgeIcon, 3);
            }
        }
    }

    /**
     * Holding either up-mapped key sets the flag in stats[0] that updateLogic2 reads;
     * onStartKeyReleased clears it.
     */
    private void onStartKeyPressed(int keyCode) {
        switch (keyCode) {
        default:
            break;

        case 10: 
            game.menuSelection = 1;
            GameCanvas.state = -4;
            break;

        case 2:
        case 5:
        case 50:
        case 53:
            stats[0] = 1;
            break;
        }
    }

    void onStartKeyReleased(int keyCode) {
        switch (keyCode) {
        default:
            break;

        case 2:
        case 5:
        case 50:
        case 53:
            stats[0] = 0;
            break;
        }
    }

    /**
     * Setup for the third game. stats[1] counts the pieces spawnWave has placed, stats[11] caps
     * that count, and stats[10] is how many more may spawn before the long-number round. A nonzero
     * mode starts at level 3, with 30 - 3 * 4 = 18 spawns left.
     */
    private void restart() {
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].state = 0;
        }
        resetCommon();
        stats[0] = -1;
        stats[1] = 0;
        stats[2] = 0;
        stats[3] = 1000;
        stats[4] = 208;
        stats[5] = 0;
        stats[6] = -50;
        stats[7] = 0;
        stats[8] = -1;
        stats[9] = 0;
        stats[10] = 10;
        stats[11] = 4;
        if (mode == 0) {
            level = 5;
        } else {
            level = 3;
            stats[11] = 4;
            stats[10] = 30 - (level * 4);
        }
    }

    // builds a number of len random digits, each 1..9
    private int randomNumber(int len) {
        String temp = "";
        
        for (int i = 0; i < len; i++) {
            temp += "" + (GfxUtil.randomBelow(9) + 1);
        }
        
        // len must be 1..9. An empty string, or ten digits (over 2147483647), makes parseInt throw
        // NumberFormatException, which is why spawnWave caps its argument at 9.
        return Integer.parseInt(temp);
    }
    
    /**
     * Tries up to 5 times to place one number piece entering from a random side. Lane 0 starts at
     * x -30 and passes 7; lane 1 starts at x 238 and passes 9. Each piece gets a random y from 40,
     * and the random number goes in as the last argument. The first accepted piece raises
     * stats[1], lowers stats[10] and ends the call.
     */
    private void spawnWave(int maxDigits) {
        if (maxDigits > 9) {
            maxDigits = 9;
        }

        for (int i = 0; i < 5; i++) {
            int lane = GfxUtil.randomBelow(2);
            int enq = 0;
            int length = randomNumber(maxDigits);
            int slot2 = activateSprite(-1, 36, 2, 6 + lane, (lane * 268) - 30, GfxUtil.randomBelow(148) + 40, 7 + (lane * 2), 3, 0, 30, length);
            
            if (slot2 > -1) {

                // reject if too close to another active piece or if it starts with the same digit
                for (int iter = 0; iter < sprites.length; iter++) {
                    // Only slots with state above 1 count as rivals.
                    if (sprites[iter].state <= 1 || iter == slot2) {
                        continue;
                    }
                    if (Math.abs(sprites[iter].drawOffsetY - sprites[slot2].drawOffsetY) < (24 + 6)) {
                        sprites[slot2].state = 0;
                        break;
                    }
                    // First digits are compared as text of lastFrameIndex; for example 472 and 45
                    // both start with 4, so they clash.
                    if (Integer.parseInt((("" + sprites[slot2].lastFrameIndex).substring(0, 1))) == Integer.parseInt((("" + sprites[iter].lastFrameIndex)).substring(0, 1))) {
                        sprites[slot2].state = 0;
                        break;
                    }
                }
                if (sprites[slot2].state != 0) {
                    stats[1]++;
                    stats[10]--;
                    break;
                } 
            } else {
                break;
            }
        }
    }
    
    /**
     * Per-frame step of the third game. While under the cap and with spawns left, numbers get 8 -
     * level digits, which is 3 at level 5. When stats[1] and stats[10] are both 0 or less, the cap
     * drops to 1 and a long number spawns: level 5 asks for 6 digits, level 3 asks for 10, which
     * spawnWave cuts to 9, and level 2 or lower makes two 9-digit attempts.
     */
    private void updateEntities() {
        if (stats[1] < stats[11] && stats[10] > 0) { 
            spawnWave(8 - level);
        } else if (stats[1] <= 0 && stats[10] <= 0) {
            stats[11] = 1;

            if ((8 - level) * 2 < 11) {
                spawnWave((8 - level) * 2);
            } else { 
                spawnWave(9);
                spawnWave(9);
            }
        }
        
        update3();
             
        for(int i = 0; i < sprites.length; i++) {
            if(sprites[i].state > 1) {
                // Depth 7 moves right and wraps to -16. Depth 9 moves left and wraps to 224. Both
                // wrap limits widen by 16 for every two digits past the first; for example a
                // 5-digit piece wraps right past 256 + (4 / 2) * 16 = 288. Depth 8 falls 2 faster
                // each frame until layer reaches 30 or 31, and is freed below y 238.
                if(sprites[i].depth == 7) {
                    sprites[i].drawOffsetX += sprites[i].layer;
                    if(sprites[i].drawOffsetX > 256 + (((("" + sprites[i].lastFrameIndex).length() - 1) / 2) * 16)) {
                        sprites[i].drawOffsetX = -16;
                    }
                } else if (sprites[i].depth == 9) {
                    sprites[i].drawOffsetX -= sprites[i].layer;
                    if(sprites[i].drawOffsetX < -(16 * 3) - (((("" + sprites[i].lastFrameIndex).length() - 1) / 2) * 16)) {
                        sprites[i].drawOffsetX = 208 + 16;
                    }                                       
                } else if (sprites[i].depth == 8) {
                    if(sprites[i].layer < 30) {
                        sprites[i].layer += 2;
                    }
                    sprites[i].drawOffsetY += sprites[i].layer;
                    if(sprites[i].drawOffsetY > 208 + 30) {
                        sprites[i].state = 0;
                    }
                }
            }
        }
        
        // The timer drains 2 per frame at level 1 or below and 1 otherwise, so a full 1000 lasts
        // 500 or 1000 frames.
        if(level < 2) {
            stats[3] -= 2;
        } else if(level < 1) {
            stats[3] -= 3;
        } else {
            stats[3]--;
        }
        
        // A timer below 0 ends the game with score slot 5 and is set back to 0.
        if(stats[3] < 0) {
            lastScore = stats[2];
            if (mode == 0) {
                game.insertScore(5, stats[2]);
            }
            phase = 42;
            stats[3] = 0;
        }
    }

    /**
     * Draws a box of scoreLen + 2 tiles, each 16x16, from images[1], then places sc inside it,
     * along with max when max is not negative. The level parameter shadows the field: a value of 1
     * puts the box 16 right of x, any other value ends it 16 left of x, and level * 16 picks the
     * sheet row.
     */
    private void drawScoreBox(Graphics g, int x, int y, int scoreLen, int level, int sc, int max) {
        int sideX = 0;

        if (level == 1) {
            sideX = x + 16;
        } else {
            sideX = x - 16 - 32 - (16 * scoreLen);
        }

        g.setClip(sideX, y, 16, 16); 

        // Each tile is cut through a 16x16 clip. The offset of clip minus image x gives sheet
        // column 0 for the left cap, 16 for the middle tiles and 32 for the right cap.
        // frameCounter % 2 moves to a second set 48 pixels over, so the box alternates between two
        // frames.
        g.drawImage(images[1], sideX - ((GameCanvas.frameCounter % 2) * 48), y - level * 16, 0);

        g.setClip(sideX + 16 + (16 * scoreLen), y, 16, 16);    

        g.drawImage(images[1], (sideX + ((16 + 0) * scoreLen)) - 16 - ((GameCanvas.frameCounter % 2) * 48), y - level * 16, 0);    

        for (int i = 0; i < scoreLen; i++) {

            g.setClip(sideX + 16 + (16 * i), y, 16, 16);

            g.drawImage(images[1], ((sideX + ((16 + 0) * i))) - ((GameCanvas.frameCounter % 2) * 48), y - level * 16, 0);            
        }
        
        int scoreWidth = 16 * 2 + 16 * scoreLen;
        int score2Width = 0;
        
        if (max > -1) {
            score2Width = 8 * (("" + sc).length() + ("" + max).length());
        } else {
            score2Width = 8 * (("" + sc).length());
        }
        
        // Takes the right end of a centered run of 8-pixel digits. Example: with scoreLen 3 the
        // box is 80 wide, and sc 120 with no max is 24 wide, so the run ends at sideX + 28 + 24 =
        // sideX + 52.
        int scoreDrawX = sideX + (scoreWidth - score2Width) / 2 + score2Width;
        
        drawTiledImage(g, bubbleImage, scoreDrawX, y + 2, sc, 8, 11, false);
        
        if (max > -1) {   
             // When max is given, the centered run measures both numbers, and max is anchored one
             // sc-width left of the sc anchor.
             int score2DrawX = scoreDrawX - (8 * (("" + sc).length()));
             
             drawTiledImage(g, images[4], score2DrawX, y + 2, max, 8, 11, false);
        }
    } 
}
