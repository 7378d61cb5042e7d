/*
 * Holds the state and drawing code for three timed minigames on a 176 by 208 screen. They share
 * one stats array, one short grid and the effects pool, and each mode gives the stats slots its
 * own meaning. A direction-memory mode runs through drawPanel and handleKey3. A nine-hole tapping
 * mode runs through resetGame, updateGame, fireAt, handleKeyPress3 and drawPlaying. A
 * symbol-matching board runs through startLevel2, fillGrid, updateBoard, moveCursor and drawGrid.
 * resetGame or startLevel2 must run before that mode's update and draw calls, because they replace
 * grid and rewrite the slots those methods index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameResources {

    /**
     * Owning canvas, used here for the menu cursor, score submission and the icon image.
     */
    GameCanvas game;

    /**
     * The draw methods compare this with 59, 60 and 61. It is set to 42 once the gauge goes
     * negative in the tapping or matching mode.
     */
    protected int state;
    protected int level;
    /**
     * Difficulty tier. The tapping mode starts at 5 (3 when demoMode is set) and steps down
     * towards 1 as score thresholds pass. The matching mode starts at 1 (3 with demoMode) and
     * steps up each time the board is cleared.
     */
    public int level2 = 5;

    public Image hudImg;
    public Image tileImage;
    public Image buttonImg;

    public byte mode = 0;
    /**
     * When nonzero, scores are not submitted and easier starting parameters are used. resetGame
     * also sets it to 900, so the tapping mode's threshold checks see the score as 900 points
     * higher.
     */
    public static int demoMode = 0;

    /**
     * Only the first effectCount entries are visited, and an entry whose state is 0 is skipped
     * when drawing.
     */
    public Popup[] effects;

    byte effectCount = 0;

    public Image[] images;

    /**
     * Per-mode slots; indexes up to 18 are used, so it must hold at least 19 entries. In every
     * mode slot 2 is the score passed to drawGauge and slot 3 the gauge value, kept at most 1000
     * and drawn divided by 10.
     */
    public int[] stats;

    /**
     * Direction sequence in the memory mode, nine {image index, x, y} hole rows in the tapping
     * mode, or a rows by columns board of encoded cells in the matching mode.
     */
    short[][] grid;
    
    boolean entryMode = true;

    int cursorPos = 0;

    int lastScore = 0;

    int cursor = 0;

    int[] buffer;

    boolean bubbleFlag = false;
    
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

    
}
