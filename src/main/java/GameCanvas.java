/*
 * Runs a portrait 240x320 MIDP game shell as one Canvas. Each pass of its run() loop drains queued
 * key events, calls the exit routine of the screen being left and the entry routine of the
 * requested one, advances the live screen, repaints, and then waits out frameDelay. The static int
 * state holds the requested screen and lastState the screen whose update, draw and key handlers
 * are live. enterState copies state into lastState after entering, so a change made by a key
 * handler takes effect in the same frame and one made during update takes effect on the next.
 * Start-up walks through logos, a splash, a language choice, asset loading, a music question and a
 * title, then opens the menus, area map, stage grid, score cards, settings and an optional
 * more-games browser; play itself is forwarded to the shared GameHud. Settings, progress, scores
 * and names are packed with DataOutputStream into numbered records, and localized texts are parsed
 * from a per-language resource into TextStrings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	private MainMIDlet midlet;
	Display display;

	/**
	 * run() spins until this many milliseconds have passed since the frame began, then sleeps 10
	 * ms more. The logo screens use the initial 70. enterSplash lowers it to 30 and enterCredits
	 * sets 50 while its answers slide in; exitSplash, updateSplash, updateCredits and exitCredits
	 * restore 100.
	 */
	public static int frameDelay = 70;
	/**
	 * Index into TextStrings.languageCodes, messages and the font character tables. It is chosen
	 * on state -14 and wraps within 0 to rowCount - 1.
	 */
	public static byte languageIndex = 0;

	public static Random random;
	public boolean running;
	public boolean paused;
	/**
	 * Advanced by updateGame only while no message is shown. Animations read it through modulo,
	 * and enterBoardSelect resets it to 0 so that its music cue fires at a known count.
	 */
	public static int frameCounter;
	public static int splashFrame;

	private Image logoImage;
	private Image[] titleImages;
	public Image iconImage;
	public Image uiImage;
	public Image arrowImage;
	public Image menuImage;
	public Image bigStarImage;
	public Image[] menuBgImages;
	public Image spareImageA;
	public Image spareImageB;
	public Image spareImageC;
	public Image spareImageD;
	public Image spareImageE;
	public Image spareImageF;
	public Image[] itemIcons;
	public Image frameImage;
	public Image smallStarImage;
	/**
	 * state is the screen requested by handlers; lastState is the screen currently running, or -1
	 * before the first frame. The values select cases in enterState, exitState, updateGame, paint
	 * and processKeys, and a value with no case in one of those switches simply skips that step.
	 */
	public static int state;
	public static int lastState;

	/**
	 * Shared image loader; every image of this class and the bitmap fonts are loaded through it by
	 * name.
	 */
	public static ImageLoader assets;
	public static GameHud game;
	public ItemList menuPanel;
	public ItemList messagePanel;

	/**
	 * 1-based highlighted row of the main or pause menu; row n draws item n - 1 of the list.
	 */
	public int menuCursor = 1;

	public static SoundManager soundManager;
	public static RecordStore recordStore;

	public Font font;
	private int keyIndex;
	private int keyCount;
	/**
	 * Fixed queue of up to five pending key events. keyPressed and keyReleased fill it on the
	 * event thread and processKeys drains it under the same lock. Column 0 is 1 for a press and 2
	 * for a release, column 1 the code from KeyMapper.mapKey.
	 */
	private int[][] keyEvents;
	public boolean confirmChoice;
	public boolean musicActive;
	public byte screenMode;
	/**
	 * 0 means music is off and a positive value means it is on. It is stored in record 1, and
	 * resetSound uses it as the volume except on state 2, where savedContinue is used.
	 */
	public byte continueLevel;
	public static boolean inGame;
	private static long frameStart;
	public long timestamp;
	public byte flag = 0;
	/**
	 * Rows 0 to 15 are three-entry descending lists kept by recordScore and stored in records 3 to
	 * 18. Rows 16 to 31 hold the three board scores of stage id s at row s + 15; they are stored
	 * with names in records 19 to 34 and seeded from GameData.defaultScores.
	 */
	public static int[][] scores = new int[32][3];
	/**
	 * Three names per stage for rows 16 to 31 of scores, indexed by stage id minus 1. The text
	 * "COM " marks an entry that never counts toward the unlock tallies.
	 */
	public static String[][] playerNames = new String[16][3];
	public static String saveString = "";
	/**
	 * Nine saved flags. Entry i for i below 8 becomes 1 once the -19 story screen for area i has
	 * been closed, and entry 8 becomes 1 once the -21 screen has been shown; all are stored in
	 * record 2.
	 */
	byte[] progress = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	boolean[] flags = { true, false, false, false };
	public static BitmapFont largeFont;
	public static BitmapFont smallFont;
	public static BitmapFont mediumFont;
	/**
	 * messageShown means the full-screen pause message is up. showMessage additionally means music
	 * was stopped for it and should restart when the message is dismissed.
	 */
	public static boolean showMessage = false;
	public static boolean messageShown = false;
	boolean pendingResume = false;
	boolean skipSleep = false;
	/**
	 * Ten particle groups, each null or an array of rows {x, y, x velocity, y velocity, remaining
	 * life}. drawIntroFx uses groups 0 to 4 for one effect and 5 to 9 for another.
	 */
	int[][][] particles = new int[10][][];
	/**
	 * Frames since the last key press; past 450 frames updateGame raises the pause message.
	 */
	int idleTicks = 0;
	public static final String[] messages = { "PLEASE SWITCH TO PORTRAIT MODE",
			"VEUILLEZ PASSER EN MODE PORTRAIT", "PASSA A MODALIT\u00c0 RITRATTO",
			"BITTE SCHALTE IN DEN PORTRAITMODUS UM",
			"CAMBIA A MODO RETRATO" };
	boolean wrongOrientation = false;
	/**
	 * Panel animation phase shared by many screens: 0 to 5 opens the panel, 5 is fully open and
	 * accepts input, 6 to 10 closes it, and the updaters act when it reaches 10.
	 */
	int animFrame = 0;
	int animStyle = 0;
	byte menuItem = 0;
	byte choice = 0;
	byte selectedSlot = 0;
	Image backdropImage;
	Image backdropOverlay;
	Image[] menuImages;
	Image[] menuImagesAlt;
	/**
	 * 1-based current area on the map, read as currentLevel - 1 into the per-area GameData tables.
	 */
	byte currentLevel = 1;
	int scrollX = 0;
	int scrollY = 0;
	/**
	 * Map reveal state for state -17. Entry 0 is the 1-based area to reveal, or 0 for none; entry
	 * 1 counts the frames left before its story screen opens.
	 */
	byte[] hitState;
	/**
	 * Which of the current area's two stages is selected on state -18; stage index is
	 * (currentLevel - 1) * 2 + subChoice.
	 */
	byte subChoice = 0;
	Image infoIcon;
	Image npcImage;
	Image npcAltImage;
	byte npcFlag = 0;
	int panelY = 0;
	int pageOffset = 0;
	int dropIndex = 0;
	byte listIndex = 0;
	Image logoPicture;
	/**
	 * Music volume 0 to 10, edited on the settings screen and shown there multiplied by ten.
	 */
	byte savedContinue = 0;
	byte optionRow = 0;
	Image[] flagImages;
	int[] flagWidths;
	/**
	 * Row height and row count of the language list; rowCount also bounds languageIndex.
	 */
	byte rowHeight = 40;
	byte rowCount = 5;
	byte[] barValues;
	byte barCount;
	int barY;
	int barProgress;
	int barSpeed;
	int barOffsetX;
	int logoWidth;
	int barOffsetY;
	int barSegmentWidth;
	int[] barColors;
	byte stepCounter = 0;
	/**
	 * Slide-in countdown for the music question; its answers accept keys only once it reaches 0.
	 */
	int introCount = 12;
	/**
	 * Bounce offset from -3 to 3 that jiggles the highlighted answer on the music and exit
	 * questions.
	 */
	byte swayOffset = 0;
	boolean swayDirection = false;
	Image introImage;
	/**
	 * 0 means locked and 2 unlocked. enterBoardSelect and enterLevelIntro unlock positions 2i and
	 * 2i + 1 for each area i they reach, and the array is read both by area (index 2i) and by
	 * stage position row * 4 + col.
	 */
	byte[] pieceLocked = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Selected cell of the 4x4 stage grid: row * 4 + col is the stage position, and
	 * GameData.stageOrder[row][col] is its stage id.
	 */
	byte selCol = 0;
	byte selRow = 0;
	/**
	 * Per-tier record counts shown in the bottom bar of the stage grid.
	 */
	int[] teamSizes;
	int animTick = 0;
	/**
	 * Per-sparkle countdowns and positions for the map reveal, the stage rows and the score cards;
	 * each draw method describes its countdown.
	 */
	int[][] effectState;
	int[][] effectX;
	int[][] effectY;
	Image sparkImage;
	int waveOffset = 0;
	boolean waveForward = false;
	/**
	 * Countdowns that draw an arrow in its pressed form for a few updates after the matching key.
	 * Each screen allocates its own length and its exit routine nulls it.
	 */
	byte[] blinkTimers;
	/**
	 * 0 disables the more-games entry; 1, 2 and 3 come from the MG_Impl property and pick the flag
	 * table in setMoreGameFlags.
	 */
	byte implType = 0;
	boolean supportsMidp2 = false;
	String[] moreGamesBuyUri;
	String[] moreGamesCatUri;
	String[] moreGamesProducts;
	Image[] moreGamesIcons;
	String[] moreGamesText;
	byte[] moreGamesIndexes;
	/**
	 * Number of MG_PRODUCTS entries that matched a code; moreGamesIndexes holds their code indexes
	 * in list order.
	 */
	byte moreGamesCount = 0;
	/**
	 * Per listed game: [0] and [1] say whether the first and second buttons of stage 0 are shown,
	 * and [2] and [3] whether the screen reached through each button lets a confirmation open a
	 * link.
	 */
	boolean[][] moreGamesFlags;
	public static final String[] moreGameCodes = { "BEJ", "SIM", "TET", "BLK",
			"LOG" };
	/**
	 * 0 is the game list; 1 and 2 are the link screens reached through the first or second button.
	 */
	byte moreGamesStage = 0;
	/**
	 * Selected button or row on the current more-games stage.
	 */
	byte moreGamesSel = 0;
	/**
	 * Index into moreGamesIndexes of the game currently shown.
	 */
	byte moreGamesItem = 0;
	public ItemList moreGamesList;

	/**
	 * Seeds the stage board with computer entries, loads three images, reads the more-games
	 * configuration from application properties, and builds the GameHud. Fonts, texts, records and
	 * panels are created later by loadFonts during state -3.
	 */
	public GameCanvas(MainMIDlet midlet, Display display) {
		this.display = display;
		this.midlet = midlet;
		// Names and board rows 16 to 31 start as the computer defaults; loadData in loadFonts
		// later overwrites any that were saved.
		for (int idx = 0; idx < 16; idx++) {
			playerNames[idx][0] = "COM ";
			playerNames[idx][1] = "COM ";
			playerNames[idx][2] = "COM ";
			scores[idx + 16][0] = GameData.defaultScores[idx][0];
			scores[idx + 16][1] = GameData.defaultScores[idx][1];
			scores[idx + 16][2] = GameData.defaultScores[idx][2];
		}

		random = new Random();
		// lastState differs from state, so the first frame's enterState runs the -2 entry;
		// exitState has no case for -1.
		lastState = -1;
		state = -2;
		keyCount = 0;
		keyEvents = new int[5][2];
		// Font.FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
		font = Font.getFont(64, 0, 8);
		assets = new ImageLoader();
		iconImage = assets.loadImage("icon1");
		uiImage = assets.loadImage("ui");
		arrowImage = assets.loadImage("icon2");
		inGame = false;

		setFullScreenMode(true);
		// MG_PRODUCTS is a comma list of codes. Each code found in moreGameCodes appends its index
		// to moreGamesIndexes in list order. Unknown codes are skipped, a repeated code is listed
		// twice, and more than five matches would index past the five-entry array.
		moreGamesProducts = splitCsv(midlet.getProperty("MG_PRODUCTS"));
		if (moreGamesProducts != null) {
			moreGamesIndexes = new byte[moreGameCodes.length];
			for (int idx = 0; idx < moreGamesProducts.length; idx++) {
				for (int code = 0; code < moreGameCodes.length; code++) {
					if (moreGamesProducts[idx].equals(moreGameCodes[code])) {
						moreGamesIndexes[moreGamesCount] = (byte) code;
						moreGamesCount++;
						break;
					}
				}
			}
		}
		String implName = midlet.getProperty("MG_Impl");
		// More games stay disabled (implType 0) unless at least one product matched and MG_Impl
		// names one of the three known modes.
		if (moreGamesCount > 0 && implName != null) {
			if (implName.equals("wapstatic")) {
				implType = 1;
			} else if (implName.equals("wap")) {
				implType = 2;
			} else if (implName.equals("static")) {
				implType = 3;
			}
		}
		// True unless the profile property is exactly MIDP-1.0 and a vendor-specific class cannot
		// be loaded. enterMoreGames starts from this value, and handleMoreGamesKey later
		// overwrites it with the chosen button's link flag.
		supportsMidp2 = true;
		String profile = midlet.getProperty("MicroEdition-Profile");
		if (profile != null && profile.equals("MIDP-1.0")) {
			supportsMidp2 = false;
		}
		if (!supportsMidp2) {
			try {
				Class.forName("com.sprintpcs.util.System");
				supportsMidp2 = true;
			} catch (Exception ex) {
			}
		}

		screenMode = 0;

		game = new GameHud(this);
		// resume only sets the flags that run() loops on.
		resume();
	}

	/**
	 * Replaces the SoundManager with a fresh one, stopping the old player first if music was
	 * playing. On state -11 musicActive holds the yes/no choice of the music question rather than
	 * playback, so no stop is issued there. The new volume follows continueLevel while it is
	 * positive and the settings screen (state 2) is not requested; otherwise it follows
	 * savedContinue, so volume edits are heard on that screen.
	 */
	public void resetSound() {
		if (musicActive && lastState != -11) {
			soundManager.stop();
			soundManager.deallocate();
		}
		if (soundManager != null) {
			soundManager.close();
		}
		soundManager = null;
		soundManager = new SoundManager(1, 3);
		if (state != 2 && continueLevel > 0) {
			soundManager.setVolume(continueLevel);
		} else {
			soundManager.setVolume(savedContinue);
		}
	}

	/**
	 * Frees the GameHud only when no game is in progress.
	 */
	public void releaseGame() {
		if (!inGame && game != null) {
			game.release();
			game = null;
		}
	}

	public void resume() {
		running = true;
		paused = false;
	}

	public void pause() {
		running = false;
	}

	/**
	 * Pauses the loop and raises the full-screen pause message by setting messageShown. If music
	 * was playing, it is stopped and showMessage is set too, so keyPressed restarts music on
	 * dismissal. During play with game.state 46 or 42, music is left untouched.
	 */
	protected void hideNotify() {
		paused = true;
		if (TextStrings.pauseMessage == "") {
			return;
		}
		messageShown = true;
		messagePanel.setSize(240, 320);
		messagePanel.setText(TextStrings.pauseMessage);
		if (inGame && game.state != 46 && game.state != 42) {
			if (musicActive) {
				showMessage = true;
				musicActive = false;
				soundManager.stop();
				soundManager.deallocate();
			}
		} else if (musicActive && state != -11) {
			showMessage = true;
			musicActive = false;
			soundManager.stop();
			soundManager.deallocate();
		}

	}

	/**
	 * Unpauses the loop and rebuilds the SoundManager with the same volume rule as resetSound.
	 */
	protected void showNotify() {
		paused = false;
		if (soundManager != null) {
			soundManager.close();
		}
		soundManager = null;
		soundManager = new SoundManager(1, 3);
		if (state != 2 && continueLevel > 0) {
			soundManager.setVolume(continueLevel);
		} else {
			soundManager.setVolume(savedContinue);
		}
		if (pendingResume) {
			try {
				if (showMessage) {
					if (continueLevel > 0) {
						musicActive = true;
						resetSound();
						if (state == -5 && game.state == 42) {
							soundManager.load(2);
						} else {
							soundManager.load(0);
						}
						soundManager.play(-1);
					}
					showMessage = false;
					messageShown = false;
				} else if (messageShown) {
					messageShown = false;
				}
				pendingResume = false;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * One frame per iteration while running: keys, exit, enter, update, then paint. An exception
	 * thrown in a frame is printed and the loop continues; while paused the loop spins without
	 * doing any frame work.
	 */
	public void run() {
		while (running) {
			try {
				if (!paused) {
					frameStart = System.currentTimeMillis();
					processKeys();
					exitState();
					enterState();
					updateGame();
					repaint();
					try {
						serviceRepaints();
					} catch (Exception ex) {
					}
					if (!skipSleep) {
						Thread.yield();
						// Yields until frameDelay ms have passed since frameStart, then sleeps 10
						// ms, so with frameDelay 100 each frame lasts at least about 110 ms.
						while (System.currentTimeMillis() - frameStart <= frameDelay) {
							Thread.yield();
						}
						try {
							Thread.sleep(10L);
						} catch (InterruptedException ex) {
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Fills a group with count particles. Despite the parameter names, type becomes every
	 * particle's starting x and speedX its starting y. speedY bounds the x velocity, spreadX
	 * bounds the y velocity, and spreadY is the base life in frames.
	 */
	void spawnParticles(int slot, int count, int type, int speedX, int speedY,
			int spreadX, int spreadY) {
		int found = -1;
		// An out-of-range slot means take the first free group; with no free group nothing is
		// spawned.
		if (slot < 0 || slot > particles.length - 1) {
			for (int idx = 0; idx < particles.length; idx++) {
				if (particles[idx] == null) {
					particles[idx] = new int[count][5];
					found = idx;
					break;
				}
			}
			if (found < 0) {
				return;
			}
		} else {
			particles[slot] = new int[count][5];
			found = slot;
		}
		// Quarters of the group get velocity signs (-,-), (-,+), (+,-) and (+,+); for count 20
		// these are rows 0 to 4, 5 to 9, 10 to 14 and 15 to 19.
		for (int idx = 0; idx < count; idx++) {
			particles[found][idx][0] = type;
			particles[found][idx][1] = speedX;
			if (idx < count / 4) {
				particles[found][idx][2] = -MathUtil.random(speedY);
				particles[found][idx][3] = -MathUtil.random(spreadX);
			} else if (idx < count / 2) {
				particles[found][idx][2] = -MathUtil.random(speedY);
				particles[found][idx][3] = MathUtil.random(spreadX);
			} else if (idx < (count * 3) / 4) {
				particles[found][idx][2] = MathUtil.random(speedY);
				particles[found][idx][3] = -MathUtil.random(spreadX);
			} else {
				particles[found][idx][2] = MathUtil.random(speedY);
				particles[found][idx][3] = MathUtil.random(spreadX);
			}
			// Life is spreadY plus MathUtil.random(5), so particles spawned together end on
			// slightly different frames.
			particles[found][idx][4] = MathUtil.random(5) + spreadY;
			// A zero x velocity becomes +1 when MathUtil.random(100) is below 33, -1 when it is
			// below 66, and stays 0 otherwise.
			if (particles[found][idx][2] == 0) {
				int roll = MathUtil.random(100);
				if (roll < 33) {
					particles[found][idx][2]++;
				} else if (roll < 66) {
					particles[found][idx][2]--;
				}
			}
		}
	}

	/**
	 * Moves each live particle by its velocity and decrements its life. It returns true once no
	 * particle has life left, which is also the result for an empty group.
	 */
	boolean updateParticles(int[][] pts) {
		boolean allDone = true;
		for (int idx = 0; idx < pts.length; idx++) {
			if (pts[idx][4] > 0) {
				allDone = false;
				pts[idx][0] += pts[idx][2];
				pts[idx][1] += pts[idx][3];
				// An x speed beyond 1 in either direction shrinks toward zero by 1 when
				// MathUtil.random(100) is below 33 and by 2 when below 66, so particles slow
				// sideways but keep a residual drift.
				if (pts[idx][2] > 1) {
					int roll = MathUtil.random(100);
					if (roll < 33) {
						pts[idx][2]--;
					} else if (roll < 66) {
						pts[idx][2] -= 2;
					}
				} else if (pts[idx][2] < -1) {
					int roll = MathUtil.random(100);
					if (roll < 33) {
						pts[idx][2]++;
					} else if (roll < 66) {
						pts[idx][2] += 2;
					}
				}
				// The y velocity is pulled toward 4: above 4 it drops by 1, below 0 it rises by 2,
				// and from 0 to 3 it rises by 1, each only when MathUtil.random(100) is below 50.
				if (pts[idx][3] > 4) {
					if (MathUtil.random(100) < 50) {
						pts[idx][3]--;
					}
				} else if (pts[idx][3] < 0) {
					if (MathUtil.random(100) < 50) {
						pts[idx][3] += 2;
					}
				} else if (pts[idx][3] < 4 && MathUtil.random(100) < 50) {
					pts[idx][3]++;
				}
				pts[idx][4]--;
			}
		}
		return allDone;
	}

	/**
	 * Draws each live particle one step ahead of its stored position, at (x + vx, y + vy).
	 */
	void drawParticles(Graphics graphics, int[][] pts, int fillColor,
			int ringColor, int size, boolean colorful) {
		for (int idx = 0; idx < pts.length; idx++) {
			if (pts[idx][4] > 0) {
				if (colorful) {
					if (ringColor > 0) {
						graphics.setColor(ringColor);
					} else {
						// In colorful mode without a ring color, each particle gets a random light
						// color with one randomly chosen channel forced to 255.
						int[] rgb = new int[3];
						for (int channel = 0; channel < 3; channel++) {
							rgb[channel] = MathUtil.random(100) + 150;
						}
						rgb[MathUtil.random(3)] = 255;
						graphics.setColor(rgb[0], rgb[1], rgb[2]);
					}
					// Colorful mode adds a trail line from the stored position to the drawn
					// square.
					graphics.drawLine(pts[idx][0], pts[idx][1], pts[idx][0]
							+ pts[idx][2] + size / 2, pts[idx][1] + pts[idx][3]
							+ size / 2);
					graphics.setColor(fillColor);
					graphics.fillRect(pts[idx][0] + pts[idx][2], pts[idx][1]
							+ pts[idx][3], size, size);
				} else if (ringColor > 0) {
					graphics.setColor(ringColor);
					graphics.fillArc(pts[idx][0] + pts[idx][2], pts[idx][1]
							+ pts[idx][3], size + 2, size + 2, 0, 360);
					graphics.setColor(fillColor);
					graphics.fillArc(pts[idx][0] + pts[idx][2] + 1, pts[idx][1]
							+ pts[idx][3] + 1, size, size, 0, 360);
				} else {
					graphics.setColor(fillColor);
					graphics.fillRect(pts[idx][0] + pts[idx][2], pts[idx][1]
							+ pts[idx][3], size, size);
				}
			}
		}
	}

	/**
	 * Runs the entry routine of a newly requested state, then records that state in lastState.
	 */
	public void enterState() {
		// While a game runs on state -5, GameHud.activate is called every frame, before the
		// unchanged-state return.
		if (state == -5 && game != null && inGame) {
			game.activate();
		}
		if (state == lastState) {
			return;
		}
		switch (state) {
		case -22:
			enterMoreGames();
			break;
		case -20:
			setupStoryMenu();
			break;
		case -19:
			enterLevelSelect();
			break;
		case -18:
			enterTransition();
			break;
		case -17:
			enterBoardSelect();
			break;
		case -16:
			loadBoardView();
			break;
		case -15:
			enterLevelIntro();
			break;
		case -14:
			enterFlagSelect();
			break;
		case -13:
			enterSaveScreen();
			break;
		case -11:
			enterCredits();
			break;
		case -9:
			enterSplash();
			break;
		case -8:
		case 1:
			enterOptions();
			break;
		case -7:
			enterQuit();
			break;
		case -6:
			showExitDialog();
			break;
		case -5:
			startGame();
			break;
		case -4:
			enterMainMenu();
			break;
		case -3:
			resetFadeTimer();
			break;
		case -2:
			resetLogoTimer();
			break;
		case 0:
			enterTitle();
			break;
		case 2:
			enterHelp();
			break;
		}
		// Reads state after the entry routine has run. An entry that redirects (enterBoardSelect
		// to -21, enterSplash to -3) therefore makes the new value live without that state's own
		// entry routine running.
		lastState = state;
	}

	/**
	 * Advances the live screen once per frame. It is skipped while the orientation is wrong or a
	 * message is shown, so frameCounter and every screen freeze during that time.
	 */
	public void updateGame() {
		if (wrongOrientation) {
			return;
		}
		if (!showMessage && !messageShown) {
			// After 450 idle frames, except on the language screen, the pause message is raised as
			// in hideNotify. During play, unless game.previousState is 46 or 42, the pause menu is
			// requested with row 1 and music is stopped without setting showMessage.
			if (idleTicks > 450 && lastState != -14) {
				messageShown = true;
				messagePanel.setSize(240, 320);
				messagePanel.setText(TextStrings.pauseMessage);
				if (inGame && game.previousState != 46 && game.previousState != 42) {
					menuCursor = 1;
					state = -4;
					if (musicActive) {
						musicActive = false;
						soundManager.stop();
						soundManager.deallocate();
					}
				} else if (musicActive && lastState != -11) {
					showMessage = true;
					musicActive = false;
					soundManager.stop();
					soundManager.deallocate();
				}
				// The SoundManager is rebuilt with the same volume rule as resetSound, and the
				// idle count restarts.
				if (soundManager != null) {
					soundManager.close();
				}
				soundManager = null;
				soundManager = new SoundManager(1, 3);
				if (state != 2 && continueLevel > 0) {
					soundManager.setVolume(continueLevel);
				} else {
					soundManager.setVolume(savedContinue);
				}
				idleTicks = 0;
			} else {
				idleTicks++;
			}
			// 252000 is divisible by 2, 3, 4, 7, 8, 10 and 20, so stepping from 252000 to 1 keeps
			// every frameCounter % n cycle used in this class in step.
			if (frameCounter < 252000) {
				frameCounter++;
			} else {
				frameCounter = 1;
			}
			switch (lastState) {
			case -22:
				updateMoreGames();
				break;
			case -21:
				updateIntroFx();
				break;
			case -20:
				updateNewGameDelay();
				break;
			case -19:
				updateLevelSelect();
				break;
			case -18:
				updateTransition();
				break;
			case -17:
				updateBoardSelect();
				break;
			case -16:
				updateBoardView();
				break;
			case -15:
				updateLevelIntro();
				break;
			case -14:
				updateFlagSelect();
				break;
			case -13:
				updateSaveScreen();
				break;
			case -11:
				updateCredits();
				break;
			case -9:
				updateSplash();
				break;
			case -8:
			case 1:
				updateOptions();
				break;
			case -7:
				quitGame();
				break;
			case -6:
				updateExitDialog();
				break;
			case -5:
				flushGame();
				break;
			case -4:
				advanceAnim();
				break;
			case -3:
				updateFade();
				break;
			case -2:
				updateLogo();
				break;
			case 0:
				updateTitle();
				break;
			case 2:
				updateHelp();
				break;
			}
		}
	}

	/**
	 * Draws the live screen, or the pause message over black while one is up. A landscape canvas
	 * instead shows the portrait prompt and sets wrongOrientation, which blocks updates and key
	 * presses until a portrait paint clears it.
	 */
	protected void paint(Graphics graphics) {
		graphics.setClip(0, 0, 500, 500);
		try {
			// Before the fonts load, largeFont is null and the first prompt is drawn with the
			// system font.
			if (getWidth() > getHeight()) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 320, 240);
				graphics.setColor(16777215);
				if (largeFont != null) {
					largeFont.drawString(graphics, messages[languageIndex],
							getWidth() / 2,
							getHeight() / 2 - 10, 17);
				} else {
					graphics.drawString(messages[0],
							getWidth() / 2,
							getHeight() / 2 - 10, 17);
				}
				wrongOrientation = true;
				return;
			}
			wrongOrientation = false;
		} catch (Exception ex) {
		}
		// Both message flags draw the same panel; they differ only in whether music restarts on
		// dismissal.
		if (showMessage) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			messagePanel.draw(graphics, 0, 0, -1, 0);
		} else if (messageShown) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			messagePanel.draw(graphics, 0, 0, -1, 0);
		} else {
			switch (lastState) {
			case -22:
				drawMoreGames(graphics);
				break;
			case -21:
				drawIntroFx(graphics);
				break;
			case -20:
				drawNewGame(graphics);
				break;
			case -19:
				drawGameBoard(graphics);
				break;
			case -18:
				drawTransition(graphics);
				break;
			case -17:
				drawBoardSelect(graphics);
				break;
			case -16:
				drawBoardView(graphics);
				break;
			case -15:
				drawLevelIntro(graphics);
				break;
			case -14:
				drawFlagSelect(graphics);
				break;
			case -13:
				drawSaveScreen(graphics);
				break;
			case -11:
				drawCredits(graphics);
				break;
			case -9:
				drawSplash(graphics);
				break;
			case -8:
			case 1:
				drawOptions(graphics);
				break;
			case -7:
				drawQuit(graphics);
				break;
			case -6:
				drawExitDialog(graphics);
				break;
			case -5:
				drawGame(graphics);
				break;
			case -4:
				drawMainMenu(graphics);
				break;
			case -3:
				drawFade(graphics);
				break;
			case -2:
				drawLogo(graphics);
				break;
			case 0:
				drawTitle(graphics);
				break;
			case 2:
				drawSettings(graphics);
				break;
			}
		}
	}

	/**
	 * Runs the cleanup routine of the state being left, but only when a different state has been
	 * requested. Most cleanups null images so that the next entry reloads them.
	 */
	public void exitState() {
		if (state == lastState) {
			return;
		}
		switch (lastState) {
		case -22:
			exitMoreGames();
			break;
		case -21:
			exitIntroFx();
			break;
		case -20:
			exitStory();
			break;
		case -19:
			exitGameBoard();
			break;
		case -18:
			exitTransition();
			break;
		case -17:
			exitBoardSelect();
			break;
		case -16:
			exitBoardView();
			break;
		case -15:
			exitBoardGrid();
			break;
		case -14:
			exitFlagSelect();
			break;
		case -13:
			exitSaveScreen();
			break;
		case -11:
			exitCredits();
			break;
		case -9:
			exitSplash();
			break;
		case -8:
		case 1:
			exitOptions();
			break;
		case -7:
			exitQuit();
			break;
		case -6:
			exitExitDialog();
			break;
		case -5:
			exitGame();
			break;
		case -4:
			idle();
			break;
		case -3:
			exitFade();
			break;
		case -2:
			exitLogo();
			break;
		case 0:
			exitTitle();
			break;
		case 2:
			exitSettings();
			break;
		}
	}

	/**
	 * Any key resets the idle count. While a message is up, only mapped key 10 is handled here,
	 * and it dismisses the message; otherwise the press is queued for processKeys.
	 */
	public void keyPressed(int key) {
		if (wrongOrientation) {
			return;
		}
		idleTicks = 0;
		// showMessage means music was stopped for the message, so it is restarted if enabled:
		// track 2 when game.state is 42, track 1 elsewhere in play, and track 0 outside play.
		if (showMessage) {
			if (KeyMapper.mapKey(key) == 10) {
				if (continueLevel > 0) {
					musicActive = true;
					resetSound();
					if (state == -5 && game.state == 42) {
						soundManager.load(2);
					} else if (state == -5) {
						soundManager.load(1);
					} else {
						soundManager.load(0);
					}
					soundManager.play(-1);
				}
				showMessage = false;
				messageShown = false;
				// Resumes GameHud from the phase it was paused in. The same mapping appears in the
				// messageShown branch and in the pause menu's resume row.
				if (state == -5) {
					switch (game.state) {
					case 47:
						game.resumeWaiting(50);
						break;
					case 48:
						game.resumeSwapping(52);
						break;
					case 50:
						game.resumeFalling(52);
						break;
					case 51:
						game.resumeMatching(50);
						break;
					case 53:
						game.counters[5] = 0;
						game.counters[6] = 0;
						game.counters[7] = 0;
						game.counters[8] = 0;
						break;
					case 56:
						game.resumeLevelEnd(0);
						break;
					}
				}
			}
		} else if (messageShown) {
			// messageShown alone means music was not stopped for the message, so only the message
			// is cleared.
			if (KeyMapper.mapKey(key) == 10) {
				messageShown = false;
				if (state == -5) {
					switch (game.state) {
					case 47:
						game.resumeWaiting(50);
						break;
					case 48:
						game.resumeSwapping(52);
						break;
					case 50:
						game.resumeFalling(52);
						break;
					case 51:
						game.resumeMatching(50);
						break;
					case 53:
						game.counters[5] = 0;
						game.counters[6] = 0;
						game.counters[7] = 0;
						game.counters[8] = 0;
						break;
					case 56:
						game.resumeLevelEnd(0);
						break;
					}
				}
			}
		} else {
			// The press is queued; when five events are already pending it is dropped.
			synchronized (keyEvents) {
				if (keyCount < 5) {
					keyEvents[keyCount][0] = 1;
					keyEvents[keyCount++][1] = KeyMapper.mapKey(key);
				}
			}
		}
	}

	/**
	 * Releases are queued even while a message is up or the orientation is wrong.
	 */
	public void keyReleased(int key) {
		synchronized (keyEvents) {
			if (keyCount < 5) {
				keyEvents[keyCount][0] = 2;
				keyEvents[keyCount++][1] = KeyMapper.mapKey(key);
			}
		}
	}

	/**
	 * Routes every queued event, in arrival order, to the press or release handler of lastState,
	 * holding the same lock the event thread uses.
	 */
	public void processKeys() {
		synchronized (keyEvents) {
		keyIndex = 0;
		switch (lastState) {
		case -22:
			while (keyIndex < keyCount) {
				if (keyEvents[keyIndex][0] == 1) {
					handleMoreGamesKey(keyEvents[keyIndex++][1]);
				} else {
					keyIndex++;
				}
			}
			break;
		case -21:
			while (keyIndex < keyCount) {
				if (keyEvents[keyIndex][0] == 1) {
					handleIntroKey(keyEvents[keyIndex++][1]);
				} else {
					handleEmptyKey(keyEvents[keyIndex++][1]);
				}
			}
			break;
		case -20:
			while (keyIndex < keyCount) {
				if (keyEvents[keyIndex][0] == 1) {
					handleSlotKey(keyEvents[keyIndex++][1]);
				} else {
					handleRowKey(keyEvents[keyIndex++][1]);
				}
			}
			break;
		case -19:
			while (keyIndex < keyCount) {
				if (keyEvents[keyIndex][0] == 1) {
					handleGameBoardKey(keyEvents[keyIndex++][1]);
				} else {
					handleUnusedKey(keyEvents[keyIndex++][1]);
				}
			}
			break;
		case -18:
			while (keyIndex < keyCount) {
				if (keyEvents[keyIndex][0] == 1) {
					handleTransitionKey(keyEvents[keyIndex++][1]);
				} else {
					handleTransitionNoop(keyEvents[keyIndex++][1]);
				}
			}
			break;
		case -17:
			while (keyIndex < keyCount) {
				if (keyEvents[keyIndex][0] == 1) {
					handleBoardKey(keyEvents[keyIndex++][1]);
				} else {
					handleBoardNoop(keyEvents[keyIndex++][1]);
				}
			}
			break;
		case -16:
			while (keyIndex < keyCount) {
				if (keyEvents[keyIndex][0] == 1) {
					handleBoardViewKey(keyEvents[keyIndex++][1]);
				} else {
					handleBoardViewRelease(keyEvents[keyIndex++][1]);
				}
			}
			break;
		case -15:
			while (keyIndex < keyCount) {
				if (keyEvents[keyIndex][0] == 1) {
					handleBoardGridKey(keyEvents[keyIndex++][1]);
				} else {
					handleBoardGridRelease(keyEvents[keyIndex++][1]);
				}
			}
			break;
		case -14:
			while (keyIndex < keyCount) {
				if (keyEvents[keyIndex][0] == 1) {
					handleFlagKey(keyEvents[keyIndex++][1]);
				} else {
					handleFlagNoop(keyEvents[keyIndex++][1]);
				}
			}
			break;
		case -13:
			while (keyIndex < keyCount) {
				if (keyEvents[keyIndex][0] == 1) {
					handleSaveKey(keyEvents[keyIndex++][1]);
				} else {
					handleSaveRelease(keyEvents[keyIndex++][1]);
				}
			}
			break;
		case -11:
			while (keyIndex < keyCount) {
				if (keyEvents[keyIndex][0] == 1) {
					handleContinueKey(keyEvents[keyIndex++][1]);
				} else {
					handleContinueNoop(keyEvents[keyIndex++][1]);
				}
			}
			break;
		case -9:
			while (keyIndex < keyCount) {
				if (keyEvents[keyIndex][0] == 1) {
					handleSplashKey(keyEvents[keyIndex++][1]);
				} else {
					handleSplashRelease(keyEvents[keyIndex++][1]);
				}
			}
			break;
		case -8:
		case 1:
			while (keyIndex < keyCount) {
				if (keyEvents[keyIndex][0] == 1) {
					handleOptionsKey(keyEvents[keyIndex++][1]);
				} else {
					handleOptionsRelease(keyEvents[keyIndex++][1]);
				}
			}
			break;
		case -6:
			while (keyIndex < keyCount) {
				if (keyEvents[keyIndex][0] == 1) {
					handleExitDialogKey(keyEvents[keyIndex++][1]);
				} else {
					handleExitDialogRelease(keyEvents[keyIndex++][1]);
				}
			}
			break;
		case -5:
			while (keyIndex < keyCount) {
				if (keyEvents[keyIndex][0] == 1) {
					handleGameKey(keyEvents[keyIndex++][1]);
				} else {
					handleGameRelease(keyEvents[keyIndex++][1]);
				}
			}
			break;
		case -4:
			while (keyIndex < keyCount) {
				if (keyEvents[keyIndex][0] == 1) {
					handleMenuKey(keyEvents[keyIndex++][1]);
				} else {
					handleNoop(keyEvents[keyIndex++][1]);
				}
			}
			break;
		case -2:
			while (keyIndex < keyCount) {
				if (keyEvents[keyIndex][0] == 1) {
					handleLogoKey(keyEvents[keyIndex++][1]);
				} else {
					handleLogoRelease(keyEvents[keyIndex++][1]);
				}
			}
			break;
		case 0:
			while (keyIndex < keyCount) {
				if (keyEvents[keyIndex][0] == 1) {
					handleTitleKey(keyEvents[keyIndex++][1]);
				} else {
					keyIndex++;
				}
			}
			break;
		case 2:
			while (keyIndex < keyCount) {
				if (keyEvents[keyIndex][0] == 1) {
					handleSettingsKey(keyEvents[keyIndex++][1]);
				} else {
					handleSettingsNoop(keyEvents[keyIndex++][1]);
				}
			}
			break;
		}
		// The queue is emptied even for states without a case, such as -3 and -7, so their keys
		// are discarded.
		keyCount = 0;
		}
	}

	/**
	 * Entry for state -4, which serves as the main menu and, during play, as the pause menu.
	 */
	private void enterMainMenu() {
		// Drops any particle groups left over from drawIntroFx.
		for (int idx = 0; idx < particles.length; idx++) {
			if (particles[idx] != null) {
				particles[idx] = (int[][]) null;
			}
		}
		// Coming from play, the pause panel opens from frame 0 in a random style; otherwise
		// animFrame starts at 5 so the menu takes input at once.
		if (lastState == -5) {
			animFrame = 0;
			animStyle = MathUtil.random(3) + 1;
		} else {
			animFrame = 5;
		}
		if (!inGame) {
			if (menuBgImages == null) {
				menuBgImages = new Image[6];
				menuBgImages[0] = assets.loadImage("menubg5");
				menuBgImages[1] = assets.loadImage("menubg6");
				menuBgImages[2] = assets.loadImage("menubg7");
				menuBgImages[3] = assets.loadImage("menubg8");
				menuBgImages[4] = assets.loadImage("menubg9");
				menuBgImages[5] = assets.loadImage("menushu");
			}
			if (menuImage == null) {
				menuImage = assets.loadImage("menu6");
			}
			if (continueLevel > 0 && !musicActive) {
				musicActive = true;
				resetSound();
				soundManager.load(0);
				soundManager.play(-1);
			}
			// Row 1 is hidden until progress[0] is set, so the cursor moves down to row 2.
			if (progress[0] == 0 && menuCursor == 1) {
				menuCursor = 2;
			}
		} else if (musicActive) {
			// Music is stopped while the pause menu is up.
			musicActive = false;
			soundManager.stop();
			soundManager.deallocate();
		}

	}

	/**
	 * Steps animFrame up to 5 from below, or up to 10 from 6 to 9, then holds it there.
	 */
	private void advanceAnim() {
		if (animFrame != 5 && animFrame != 10 && animFrame < 10) {
			animFrame++;
		}
	}

	/**
	 * Draws the animated menu background. Two flat bands are split at y 213, one strip is tiled at
	 * y 175 scrolling one pixel per frame, and another at y 213 scrolls two pixels per frame. A
	 * top image is drawn at the origin, and under the strip an image alternates between two
	 * frames.
	 */
	public void drawBackdrop(Graphics graphics, boolean animate) {
		int[] bands = { 175, 213, 261, 235 };
		int shift = 0;
		if (animate) {
			shift = frameCounter;
		}
		graphics.setColor(1554941);
		graphics.fillRect(0, 0, 240, bands[1]);
		graphics.setColor(1145851);
		graphics.fillRect(0, bands[1], 240, 320 - bands[1]);
		// 240 / width + 2 tiles cover the screen plus the tile scrolling in; with a 40-pixel tile
		// and shift 45, the tiles start at x -5.
		for (int col = 0; col < 240 / menuBgImages[0].getWidth() + 2; col++) {
			graphics.drawImage(
					menuBgImages[0],
					0 + col * menuBgImages[0].getWidth()
							- shift % menuBgImages[0].getWidth(), bands[0], 0);
		}
		// shift % (width / 2) * 2 moves two pixels per frame and repeats every half tile; with
		// width 40 and shift 25 the offset is 25 % 20 * 2 = 10.
		for (int col = 0; col < 240 / menuBgImages[1].getWidth() + 2; col++) {
			graphics.drawImage(
					menuBgImages[1],
					0 + col * menuBgImages[1].getWidth()
							- shift
							% (menuBgImages[1].getWidth() / 2)
							* 2, bands[1], 0);
		}
		graphics.drawImage(menuBgImages[4], 0, 0, 0);
		// 2 + shift % 2 picks image 2 on even frames and image 3 on odd ones; with animate false
		// it stays on image 2.
		graphics.drawImage(menuBgImages[2 + shift % 2 / 1], 0, bands[1]
				+ menuBgImages[1].getHeight(), 0);
	}

	private void drawMainMenu(Graphics graphics) {
		int unused = 0;
		// Pause menu: the game frame is drawn first, and the item list is clipped to the animated
		// panel.
		if (inGame) {
			ClipUtil.setClip(0, 0, 240, 320);
			game.draw(graphics);
			String[] labels = TextStrings.pauseMenuItems;
			int panelTop = 105;
			int row = 0;
			ClipUtil.setClip(0, 0, 320, 320);
			int frame;
			if (animFrame > 5) {
				MathUtil.drawPanelAnim(graphics, uiImage, 10, panelTop, 220, 110,
						14 - animFrame, 5, animStyle);
				frame = 10 - animFrame;
			} else {
				MathUtil.drawPanelAnim(graphics, uiImage, 10, panelTop, 220, 110,
						animFrame, 5, animStyle);
				frame = animFrame;
			}
			// While the panel opens, the clip grows with frame out of 5: style 1 grows in height,
			// 2 in width, 3 in both. For style 1 at frame 2, the height is 110 * 2 / 5 = 44,
			// giving a clip 38 high starting at y 105 + 33 + 3 = 141.
			if (frame < 5) {
				if (animStyle == 1) {
					ClipUtil.setClip(13, panelTop + (110 - (110 * frame) / 5) / 2
							+ 3, 214, (110 * frame) / 5 - 6);
				} else if (animStyle == 2) {
					ClipUtil.setClip(10 + (220 - (220 * frame) / 5) / 2 + 3,
							panelTop + 3, (220 * frame) / 5 - 6, 104);
				} else if (animStyle == 3) {
					ClipUtil.setClip(10 + (220 - (220 * frame) / 5) / 2 + 3,
							panelTop + (110 - (110 * frame) / 5) / 2 + 3,
							(220 * frame) / 5 - 6, (110 * frame) / 5 - 6);
				}
			} else {
				ClipUtil.setClip(13, panelTop + 3, 214, 104);
			}
			panelTop += 14;
			ClipUtil.applyClip(graphics, 0, 0, 240, 320);
			for (byte item = 0; item < labels.length; item++) {
				if (item == menuCursor - 1) {
					// The selection arrow appears only once the panel is fully open.
					if (frame == 5) {
						drawArrow(graphics, 18, panelTop + item * 20 + 3, 1,
								true);
					}
					ClipUtil.applyClip(graphics, 0, 0, 240, 320);
					drawScrollingText(graphics, smallFont, labels[item], 30,
							panelTop + item * 20, 0, 4, 1, 0);
				} else {
					smallFont.drawString(graphics, labels[item], 30,
							panelTop + item * 20, 0);
				}
			}
		} else {
			String[] items;
			// Without a more-games mode, the list drops mainMenuItems[length - 2] and shifts the
			// last entry up; handleMenuKey's row 7 then leads where row 8 does.
			if (implType != 0) {
				items = TextStrings.mainMenuItems;
			} else {
				items = new String[TextStrings.mainMenuItems.length - 1];
				for (int idx = 0; idx < items.length - 1; idx++) {
					items[idx] = TextStrings.mainMenuItems[idx];
				}
				items[items.length - 1] = TextStrings.mainMenuItems[items.length];
			}
			int textTop = 110;
			drawBackdrop(graphics, true);
			graphics.drawImage(menuImage, 120, 0, 17);
			// Row 1 is skipped until progress[0] is set.
			for (int idx = progress[0] != 0 ? 0 : 1; idx < items.length; idx++) {
				if (idx == menuCursor - 1) {
					drawScrollingText(graphics, mediumFont, items[idx], 5,
							textTop + idx * 20, 0, 4, 1, 0);
				} else {
					smallFont.drawString(graphics, items[idx], 5, textTop + idx * 20, 0);
				}
			}
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(menuBgImages[5], 240, 320, 40);
		}
		MathUtil.drawSoftKey(graphics, iconImage, 1);
		ClipUtil.setClip(0, 0, 240, 320);
	}

	private void idle() {
	}

	/**
	 * Ignores keys until animFrame is 5. Mapped keys 5 and 10 choose the row; 8 moves to the next
	 * row and 2 to the previous one, with wrap.
	 */
	private void handleMenuKey(int key) {
		if (animFrame != 5) {
			return;
		}
		switch (key) {
		case 5:
		case 10:
			if (inGame) {
				// Pause menu rows: 1 resumes play on state -5, 2 opens the settings (state 2), 3
				// the stage text screen (state 1), and 4 the exit question (-6).
				switch (menuCursor) {
				case 1:
					game.resume();
					state = -5;
					switch (game.state) {
					case 47:
						game.resumeWaiting(50);
						break;
					case 48:
						game.resumeSwapping(52);
						break;
					case 50:
						game.resumeFalling(52);
						break;
					case 51:
						game.resumeMatching(50);
						break;
					case 53:
						game.counters[5] = 0;
						game.counters[6] = 0;
						game.counters[7] = 0;
						game.counters[8] = 0;
						break;
					case 56:
						game.resumeLevelEnd(0);
						break;
					}
					break;
				case 2:
					state = 2;
					break;
				case 3:
					state = 1;
					break;
				case 4:
					state = -6;
					break;
				}
			} else {
				// Main menu rows: 1 opens the area map (-17). Row 2 opens the reset confirmation
				// (menuItem 0) when progress exists, or the first story screen directly otherwise.
				// Rows 3 to 6 open the stage grid (-15), settings, the unlock text (state 1) and
				// the about text (-8). Row 7 opens more games when enabled, or else the same quit
				// confirmation as row 8.
				switch (menuCursor) {
				case 1:
					state = -17;
					break;
				case 2:
					if (progress[0] != 0) {
						menuItem = 0;
						state = -20;
					} else {
						selectedSlot = 0;
						state = -19;
					}
					break;
				case 3:
					state = -15;
					break;
				case 4:
					state = 2;
					break;
				case 5:
					state = 1;
					break;
				case 6:
					state = -8;
					break;
				case 7:
					if (implType != 0) {
						state = -22;
					} else {
						menuItem = 1;
						state = -20;
					}
					break;
				case 8:
					menuItem = 1;
					state = -20;
					break;
				}
			}
			break;
		// Wrapping down lands on row 1 only if it is visible; for example, with progress[0] at 0
		// and no more games, the last row 7 wraps to row 2.
		case 8:
			if (inGame) {
				if (menuCursor < TextStrings.pauseMenuItems.length) {
					menuCursor++;
				} else {
					menuCursor = 1;
				}
			} else if (menuCursor < TextStrings.mainMenuItems.length
					- (implType != 0 ? 0 : 1)) {
				menuCursor++;
			} else if (progress[0] != 0) {
				menuCursor = 1;
			} else {
				menuCursor = 2;
			}
			break;
		// Going up from row 1, or from row 2 while row 1 is hidden, wraps to the last row; from
		// row 2 with row 1 visible it moves to row 1.
		case 2:
			if (inGame) {
				if (menuCursor > 1) {
					menuCursor--;
				} else {
					menuCursor = (byte) TextStrings.pauseMenuItems.length;
				}
			} else if (menuCursor > 2) {
				menuCursor--;
			} else if (menuCursor <= 1 || progress[0] == 0) {
				menuCursor = (byte) (TextStrings.mainMenuItems.length - (implType != 0 ? 0
						: 1));
			} else {
				menuCursor--;
			}
			break;
		}
	}

	private void handleNoop(int key) {
	}

	/**
	 * Entry for state -20: shows confirmTexts[menuItem] in the panel and starts an open animation
	 * in a random style.
	 */
	private void setupStoryMenu() {
		ItemList panel = menuPanel;
		panel.setSize(210, 100);
		panel.setText(TextStrings.confirmTexts[menuItem]);
		listIndex = 0;
		animFrame = 0;
		animStyle = MathUtil.random(3) + 1;
	}

	/**
	 * Runs the panel open (0 to 5) and, after handleSlotKey sets 6, the close. At 10 it acts on
	 * choice: 0 returns to the menu, and 1 carries out menuItem.
	 */
	private void updateNewGameDelay() {
		if (animFrame != 5) {
			if (animFrame == 10) {
				animFrame = 0;
				if (choice == 0) {
					state = -4;
				} else {
					// menuItem 0 restores every stage board to the computer defaults and saves
					// records 19 to 34. It then clears all nine progress flags, saves record 2 and
					// opens the first story screen. menuItem 1 requests -7, whose update ends the
					// application.
					switch (menuItem) {
					case 0:
						for (int idx = 0; idx < 16; idx++) {
							playerNames[idx][0] = "COM ";
							playerNames[idx][1] = "COM ";
							playerNames[idx][2] = "COM ";
							scores[idx + 16][0] = GameData.defaultScores[idx][0];
							scores[idx + 16][1] = GameData.defaultScores[idx][1];
							scores[idx + 16][2] = GameData.defaultScores[idx][2];
							saveData(idx + 3 + 16);
						}
						for (int idx = 0; idx < progress.length; idx++) {
							progress[idx] = 0;
						}
						saveData(2);
						selectedSlot = 0;
						state = -19;
						break;
					case 1:
						state = -7;
						break;
					}
				}
			} else if (animFrame < 10) {
				animFrame++;
			}
		}
	}

	/**
	 * Draws the main menu as the background, then the confirmation panel clipped to the open or
	 * close animation.
	 */
	private void drawNewGame(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		drawMainMenu(graphics);
		int panelTop = 105;
		int frame;
		ClipUtil.setClip(0, 0, 320, 320);
		if (animFrame > 5) {
			MathUtil.drawPanelAnim(graphics, uiImage, 10, panelTop, 220, 110,
					10 - animFrame, 5, animStyle);
			frame = 10 - animFrame;
		} else {
			MathUtil
					.drawPanelAnim(graphics, uiImage, 10, panelTop, 220, 110, animFrame, 5,
							animStyle);
			frame = animFrame;
		}
		if (frame < 5) {
			if (animStyle == 1) {
				ClipUtil.setClip(10, panelTop + (110 - (110 * frame) / 5) / 2,
						220, (110 * frame) / 5);
			} else if (animStyle == 2) {
				ClipUtil.setClip(10 + (220 - (220 * frame) / 5) / 2, panelTop,
						(220 * frame) / 5, 110);
			} else if (animStyle == 3) {
				ClipUtil.setClip(10 + (220 - (220 * frame) / 5) / 2, panelTop
						+ (110 - (110 * frame) / 5) / 2, (220 * frame) / 5 - 10,
						(110 * frame) / 5);
			}
		} else {
			ClipUtil.setClip(10, panelTop, 220, 110);
		}
		menuPanel.draw(graphics, (240 - menuPanel.width) / 2, panelTop + 5,
				11623424, listIndex);
		MathUtil.drawSoftKey(graphics, iconImage, 2);
		MathUtil.drawSoftKey(graphics, iconImage, 1);
	}

	private void exitStory() {
	}

	/**
	 * Acts only while the panel is fully open: mapped key 3 picks choice 0 and keys 5 or 10 pick
	 * choice 1, and both start the close.
	 */
	private void handleSlotKey(int key) {
		if (animFrame == 5) {
			switch (key) {
			case 3:
				choice = 0;
				animFrame = 6;
				break;
			case 5:
			case 10:
				choice = 1;
				animFrame = 6;
				break;
			}
		}
	}

	private void handleRowKey(int key) {
	}

	/**
	 * Entry for state -19, the story text of area selectedSlot over the map. Map images are loaded
	 * once and kept: menu1 to menu4 in slots 0 to 3, menu10 to menu13 in slots 4 to 7, and
	 * npc_move in slot 8. menu14 to menu21 are the images drawn blinking over the current area.
	 */
	private void enterLevelSelect() {
		if (menuImages == null) {
			menuImages = new Image[9];
			for (int idx = 0; idx < 4; idx++) {
				menuImages[idx] = assets.loadImage(new StringBuffer().append("menu")
						.append(idx + 1).toString());
				menuImages[4 + idx] = assets.loadImage(new StringBuffer().append(
						"menu").append(idx + 10).toString());
			}
			menuImages[8] = assets.loadImage("npc_move");
		}
		if (menuImagesAlt == null) {
			menuImagesAlt = new Image[8];
			for (int idx = 0; idx < 8; idx++) {
				menuImagesAlt[idx] = assets.loadImage(new StringBuffer().append("menu")
						.append(idx + 14).toString());
			}
		}
		if (logoPicture == null) {
			logoPicture = assets.loadImage("logo");
		}
		npcImage = assets.loadImage("npc_2");
		npcAltImage = assets.loadImage("npc_3");
		menuPanel.setSize(205, 75);
		menuPanel.setText(TextStrings.levelStories[selectedSlot]);
		listIndex = 0;
		animFrame = 0;
		animStyle = MathUtil.random(3) + 1;
		blinkTimers = new byte[2];
	}

	/**
	 * When the close reaches 10, marks area selectedSlot as seen, makes it the current area, saves
	 * record 2 and returns to the map. enterBoardSelect then continues any pending reveal.
	 */
	private void updateLevelSelect() {
		if (animFrame != 5) {
			if (animFrame == 10) {
				animFrame = 0;
				state = -17;
				progress[selectedSlot] = 1;
				currentLevel = (byte) (selectedSlot + 1);
				saveData(2);
			} else if (animFrame < 10) {
				animFrame++;
			}
		}
		for (int idx = 0; idx < 2; idx++) {
			if (blinkTimers[idx] > 0) {
				blinkTimers[idx]--;
			}
		}
	}

	/**
	 * Draw for state -19: the map, unlocked areas, the sprite at the current area, the wobbling
	 * logo, the story panel, a page counter and a figure with random frames.
	 */
	private void drawGameBoard(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(menuImages[0], -scrollX, -scrollY, 0);
		// On the first story screen the map is shown without areas or sprite.
		if (selectedSlot != 0) {
			for (int idx = 1; idx < 8; idx++) {
				if (pieceLocked[idx * 2] == 2) {
					graphics.drawImage(menuImages[idx], GameData.mapImagePositions[idx * 2]
							- scrollX, GameData.mapImagePositions[idx * 2 + 1] - scrollY, 0);
				}
			}
			// npc_move holds 25x40 cells in a row. Clipping to one cell and shifting by
			// (frameCounter % 8) / 2 * 25 shows cells 0 to 3, two frames each.
			graphics
					.setClip(
							GameData.npcPositions[(currentLevel - 1) * 2] - 12 - scrollX,
							GameData.npcPositions[(currentLevel - 1) * 2 + 1] - 40
									- scrollY, 25, 40);
			graphics.drawImage(menuImages[8],
					GameData.npcPositions[(currentLevel - 1) * 2] - 12
							- (frameCounter % 8) / 2 * 25 - scrollX,
					GameData.npcPositions[(currentLevel - 1) * 2 + 1] - 40 - scrollY, 0);
		}
		int dx = 0;
		int dy = 0;
		// The logo wobbles through offsets (0,0), (1,0), (1,1) and (0,1), two frames each.
		switch ((frameCounter % 8) / 2) {
		case 1:
			dx = 1;
			break;
		case 2:
			dx = 1;
			dy = 1;
			break;
		case 3:
			dy = 1;
			break;
		}
		graphics.drawImage(logoPicture, 2 + dx, 2 + dy, 0);
		int panelTop = 105;
		ClipUtil.setClip(0, 0, 320, 320);
		int frame;
		if (animFrame > 5) {
			MathUtil
					.drawPanelAnim(graphics, uiImage, 10, panelTop, 220, 110, 10 - animFrame,
							5, animStyle);
			frame = 10 - animFrame;
		} else {
			MathUtil
					.drawPanelAnim(graphics, uiImage, 10, panelTop, 220, 110, animFrame, 5,
							animStyle);
			frame = animFrame;
		}
		if (frame < 5) {
			if (animStyle == 1) {
				ClipUtil.setClip(10, panelTop + (110 - (110 * frame) / 5) / 2,
						220, (110 * frame) / 5);
			} else if (animStyle == 2) {
				ClipUtil.setClip(10 + (220 - (220 * frame) / 5) / 2, panelTop,
						(220 * frame) / 5, 110);
			} else if (animStyle == 3) {
				ClipUtil.setClip(10 + (220 - (220 * frame) / 5) / 2, panelTop
						+ (110 - (110 * frame) / 5) / 2, (220 * frame) / 5 - 10,
						(110 * frame) / 5);
			}
		} else {
			ClipUtil.setClip(10, panelTop, 220, 110);
		}
		menuPanel.draw(graphics, (240 - menuPanel.width) / 2, panelTop + 3,
				11623424, listIndex);
		graphics.setClip(0, 300, 240, 20);
		graphics.setColor(16777215);
		graphics.fillRect(0, 300, 240, 20);
		graphics.setColor(1554941);
		graphics.fillRect(0, 302, 240, 16);
		// Page counter in the form "current / total", counting from 1.
		largeFont.drawString(graphics, new StringBuffer().append(listIndex + 1).append(
				" / ").append(menuPanel.pageCount()).toString(), 120, 302, 17);
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(npcImage, 240 - npcImage.getWidth(), 320
				- npcImage.getHeight() - 20, 0);
		// npcAltImage holds cells at offsets 0, 49 and 98 shown through a 49x46 clip. Every 20th
		// frame may show cell 1, and then cell 2 on the next frame; on other frames where
		// frameCounter % 4 is 0 or 1, cell 0 is usually overlaid.
		if (npcFlag == 1) {
			npcFlag = 0;
			graphics.setClip(240 - npcImage.getWidth() + 9, 320
					- npcImage.getHeight() - 20 + 40, 49, 46);
			graphics.drawImage(npcAltImage, 240 - npcImage.getWidth() + 9 - 98,
					320 - npcImage.getHeight() - 20 + 40, 0);
		} else if (frameCounter % 20 == 0 && MathUtil.random(100) > 50) {
			npcFlag = 1;
			graphics.setClip(240 - npcImage.getWidth() + 9, 320
					- npcImage.getHeight() - 20 + 40, 49, 46);
			graphics.drawImage(npcAltImage, 240 - npcImage.getWidth() + 9 - 49,
					320 - npcImage.getHeight() - 20 + 40, 0);
		} else if (frameCounter % 4 / 2 == 0 && MathUtil.random(100) > 20) {
			graphics.setClip(240 - npcImage.getWidth() + 9, 320
					- npcImage.getHeight() - 20 + 40, 49, 46);
			graphics.drawImage(npcAltImage, 240 - npcImage.getWidth() + 9, 320
					- npcImage.getHeight() - 20 + 40, 0);
		}
		drawArrow(graphics, 68, 303, 0, blinkTimers[0] > 0);
		drawArrow(graphics, 160, 303, 2, blinkTimers[1] > 0);
		MathUtil.drawSoftKey(graphics, iconImage, 1);
	}

	private void exitGameBoard() {
		npcImage = null;
		npcAltImage = null;
		blinkTimers = null;
	}

	/**
	 * Keys 5 or 10 start the close once the panel is open. Keys 8 and 2 page forward and back,
	 * clamped to the page range, and flash the matching arrow for three updates.
	 */
	private void handleGameBoardKey(int key) {
		switch (key) {
		case 5:
		case 10:
			if (animFrame == 5) {
				animFrame = 6;
			}
			break;
		case 8:
			listIndex++;
			if (listIndex > menuPanel.pageCount() - 1) {
				listIndex = (byte) (menuPanel.pageCount() - 1);
			}
			blinkTimers[1] = 3;
			break;
		case 2:
			listIndex--;
			if (listIndex < 0) {
				listIndex = 0;
			}
			blinkTimers[0] = 3;
			break;
		}
	}

	private void handleUnusedKey(int key) {
	}

	private void updateIntroFx() {
	}

	/**
	 * Draw for state -21, reached from enterBoardSelect: the map screen, a centered image with its
	 * language overlay, and two particle effects.
	 */
	private void drawIntroFx(Graphics graphics) {
		drawBoardSelect(graphics);
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(backdropImage, 120, (320 - backdropImage
				.getHeight()) / 2 - 10, 17);
		graphics.drawImage(backdropOverlay, 120,
				(320 - backdropImage.getHeight()) / 2 - 9, 17);
		// Particles are stepped here in paint, so their speed follows the repaint rate; finished
		// groups are freed for reuse.
		for (int idx = 0; idx < particles.length; idx++) {
			if (particles[idx] != null) {
				if (updateParticles(particles[idx])) {
					particles[idx] = (int[][]) null;
				}
			}
		}
		// Every 7th frame, when MathUtil.random(100) is below 60, a free group among 0 to 4 gets
		// 20 particles. They start at a random x and y -50, with velocity magnitudes bounded by 18
		// and life 60 plus MathUtil.random(5).
		if (frameCounter % 7 == 0 && MathUtil.random(100) < 60) {
			int free = -1;
			for (int idx = 0; idx < 5; idx++) {
				if (particles[idx] == null) {
					free = idx;
					break;
				}
			}
			if (free >= 0) {
				spawnParticles(free, 20, MathUtil.random(240), -50, 18, 18, 60);
			}
		}
		// Every 3rd frame, on the same condition, a free group among 5 to 9 gets a burst at a
		// random point with life 15 plus MathUtil.random(5).
		if (frameCounter % 3 == 0 && MathUtil.random(100) < 60) {
			int free = -1;
			for (int idx = 5; idx < 10; idx++) {
				if (particles[idx] == null) {
					free = idx;
					break;
				}
			}
			if (free >= 0) {
				spawnParticles(free, 20, MathUtil.random(240), MathUtil.random(320), 18,
						18, 15);
			}
		}
		// Groups 0 to 4 are 5-pixel squares in one of three colors picked per group per frame;
		// groups 5 to 9 are 2-pixel squares with randomly tinted trails.
		for (int idx = 0; idx < 5; idx++) {
			int[] palette = { 16721046, 681673, 1684480 };
			if (particles[idx] != null) {
				drawParticles(graphics, particles[idx], palette[MathUtil.random(3)],
						-1, 5, false);
			}
		}
		for (int idx = 5; idx < 10; idx++) {
			if (particles[idx] != null) {
				drawParticles(graphics, particles[idx], 16777215, -1, 2, true);
			}
		}
		MathUtil.drawSoftKey(graphics, iconImage, 1);
	}

	private void exitIntroFx() {
		backdropImage = null;
		backdropOverlay = null;
	}

	/**
	 * Keys 5 or 10 return to the map and save record 2, storing the progress[8] flag so this
	 * screen is not shown again.
	 */
	private void handleIntroKey(int key) {
		switch (key) {
		case 5:
		case 10:
			state = -17;
			saveData(2);
			break;
		}
	}

	private void handleEmptyKey(int key) {
	}

	/**
	 * Entry for state -17, the area map. It counts the stage records, unlocks areas in order, and
	 * either schedules the reveal of the next unseen area or, once all 16 stages qualify, diverts
	 * to -21.
	 */
	private void enterBoardSelect() {
		// Unlock state is rebuilt from the records on every entry.
		for (int idx = 0; idx < 16; idx++) {
			pieceLocked[idx] = 0;
		}
		if (menuImages == null) {
			menuImages = new Image[9];
			for (int idx = 0; idx < 4; idx++) {
				menuImages[idx] = assets.loadImage(new StringBuffer().append("menu")
						.append(idx + 1).toString());
				menuImages[4 + idx] = assets.loadImage(new StringBuffer().append(
						"menu").append(idx + 10).toString());
			}
			menuImages[8] = assets.loadImage("npc_move");
		}
		if (menuImagesAlt == null) {
			menuImagesAlt = new Image[8];
			for (int idx = 0; idx < 8; idx++) {
				menuImagesAlt[idx] = assets.loadImage(new StringBuffer().append("menu")
						.append(idx + 14).toString());
			}
		}
		if (logoPicture == null) {
			logoPicture = assets.loadImage("logo");
		}
		hitState = new byte[5];
		int teamA = 0;
		int teamB = 0;
		int teamC = 0;
		// For stage id s, column 0 of row s + 15 qualifies if it is at least
		// GameData.defaultScores[s - 1][0] and its name is not "COM "; such a stage counts in
		// teamA, teamB and teamC. Failing that, column 1 counts in teamB and teamC, and column 2
		// only in teamC, so teamA <= teamB <= teamC <= 16.
		for (int pos = 0; pos < 16; pos++) {
			if (scores[GameData.stageOrder[pos / 4][pos % 4] + 15][0] >= GameData.defaultScores[GameData.stageOrder[pos / 4][pos % 4] - 1][0]
					&& !playerNames[GameData.stageOrder[pos / 4][pos % 4] - 1][0]
							.equals("COM ")) {
				teamA++;
				teamB++;
				teamC++;
			} else if (scores[GameData.stageOrder[pos / 4][pos % 4] + 15][1] >= GameData.defaultScores[GameData.stageOrder[pos / 4][pos % 4] - 1][1]
					&& !playerNames[GameData.stageOrder[pos / 4][pos % 4] - 1][1]
							.equals("COM ")) {
				teamB++;
				teamC++;
			} else if (scores[GameData.stageOrder[pos / 4][pos % 4] + 15][2] >= GameData.defaultScores[GameData.stageOrder[pos / 4][pos % 4] - 1][2]
					&& !playerNames[GameData.stageOrder[pos / 4][pos % 4] - 1][2]
							.equals("COM ")) {
				teamC++;
			}
		}
		// Areas are unlocked two positions at a time, in order. The loop stops at the first area
		// whose story is unseen, scheduling its reveal for 35 frames, or right after unlocking the
		// first area whose unlockRequirements the tallies miss. For example, with areas 0 to 2
		// seen and their requirements met but area 3 unseen, positions 0 to 7 unlock and
		// hitState[0] becomes 4.
		for (int idx = 0; idx < 8; idx++) {
			pieceLocked[idx * 2] = 2;
			pieceLocked[idx * 2 + 1] = 2;
			if (progress[idx] == 0) {
				hitState[0] = (byte) (idx + 1);
				hitState[1] = 35;
				break;
			}
			if (teamA < GameData.unlockRequirements[idx][0] || teamB < GameData.unlockRequirements[idx][1]
					|| teamC < GameData.unlockRequirements[idx][2]) {
				break;
			}
		}
		if (frameImage == null) {
			frameImage = assets.loadImage("kuang");
		}
		sparkImage = assets.loadImage("texiao10");
		effectState = new int[1][15];
		effectX = new int[1][15];
		effectY = new int[1][15];
		// Once all 16 stages qualify for teamA, the -21 screen is shown once; progress[8] is set
		// here and saved when that screen is left.
		if (teamA >= 16 && progress[8] == 0) {
			state = -21;
			backdropImage = assets.loadImage("defen_bigxing3");
			backdropOverlay = assets.loadImage(new StringBuffer()
					.append(TextStrings.languageCodes[languageIndex]).append(
							"_defen_bigxing3").toString());
			progress[8] = 1;
		}
		// updateGame increments frameCounter before updating, so the music start in
		// updateBoardSelect fires on the second update after entry.
		frameCounter = 0;
	}

	/**
	 * Starts music on that frame if enabled, then counts down any scheduled reveal and opens the
	 * story screen of the revealed area.
	 */
	private void updateBoardSelect() {
		if (continueLevel > 0 && !musicActive && frameCounter == 2) {
			musicActive = true;
			resetSound();
			soundManager.load(0);
			soundManager.play(200);
		}
		if (hitState[0] != 0) {
			if (hitState[1] > 0) {
				hitState[1]--;
			} else {
				selectedSlot = (byte) (hitState[0] - 1);
				state = -19;
			}
		}
	}

	private void drawBoardSelect(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(menuImages[0], -scrollX, -scrollY, 0);
		for (int idx = 1; idx < 8; idx++) {
			// The area being revealed is held back here and drawn blinking near the end of the
			// reveal.
			if (pieceLocked[idx * 2] == 2 && hitState[0] - 1 != idx) {
				graphics.drawImage(menuImages[idx], GameData.mapImagePositions[idx * 2]
						- scrollX, GameData.mapImagePositions[idx * 2 + 1] - scrollY, 0);
			}
		}
		// The current area's highlight image shows on frames where frameCounter % 4 is 0 or 1.
		if (frameCounter % 4 / 2 == 0) {
			graphics.drawImage(menuImagesAlt[currentLevel - 1],
					GameData.mapImagePositions[(currentLevel - 1) * 2] - scrollX,
					GameData.mapImagePositions[(currentLevel - 1) * 2 + 1] - scrollY, 0);
		}
		graphics.setClip(GameData.npcPositions[(currentLevel - 1) * 2] - 12 - scrollX,
				GameData.npcPositions[(currentLevel - 1) * 2 + 1] - 40 - scrollY, 25, 40);
		graphics.drawImage(menuImages[8],
				GameData.npcPositions[(currentLevel - 1) * 2] - 12
						- (frameCounter % 8) / 2 * 25 - scrollX,
				GameData.npcPositions[(currentLevel - 1) * 2 + 1] - 40 - scrollY, 0);
		graphics.setClip(0, 0, 240, 320);
		int dx = 0;
		int dy = 0;
		switch ((frameCounter % 8) / 2) {
		case 1:
			dx = 1;
			break;
		case 2:
			dx = 1;
			dy = 1;
			break;
		case 3:
			dy = 1;
			break;
		}
		graphics.drawImage(logoPicture, 2 + dx, 2 + dy, 0);
		if (hitState[0] == 0) {
			// Soft keys are drawn only while idle on the map, not while -21 draws this screen as
			// its background.
			if (state == -17) {
				MathUtil.drawSoftKey(graphics, iconImage, 2);
				MathUtil.drawSoftKey(graphics, iconImage, 1);
			}
		} else {
			if (hitState[1] > 10) {
				// While more than 10 reveal frames remain, 15 sparkles cycle inside the box at
				// GameData.sparkAreas index (hitState[0] - 2) * 4 (x, y, width, height). A
				// countdown of 8 draws cell 0 of the 16-pixel spark sheet, 7 draws cell 1, 6 cell
				// 0 again, and 5 to 1 draw nothing. At 0 or below, a sparkle respawns at a random
				// point when MathUtil.random(100) is below 60.
				for (int idx = 0; idx < 15; idx++) {
					if (effectState[0][idx] < 1) {
						if (MathUtil.random(100) < 60) {
							effectState[0][idx] = 8;
							effectX[0][idx] = GameData.sparkAreas[(hitState[0] - 2) * 4]
									+ MathUtil
											.random(GameData.sparkAreas[(hitState[0] - 2) * 4 + 2]);
							effectY[0][idx] = GameData.sparkAreas[(hitState[0] - 2) * 4 + 1]
									+ MathUtil
											.random(GameData.sparkAreas[(hitState[0] - 2) * 4 + 3]);
						}
					} else if (effectState[0][idx] == 7) {
						graphics.setClip(effectX[0][idx], effectY[0][idx], 16,
								16);
						graphics
								.drawImage(sparkImage, effectX[0][idx] - 16,
										effectY[0][idx], 0);
						effectState[0][idx]--;
					} else if (effectState[0][idx] == 8
							|| effectState[0][idx] == 6) {
						graphics.setClip(effectX[0][idx], effectY[0][idx], 16,
								16);
						graphics.drawImage(sparkImage, effectX[0][idx],
								effectY[0][idx], 0);
						effectState[0][idx]--;
					} else {
						effectState[0][idx]--;
					}
				}
			} else if (frameCounter % 4 / 2 == 0) {
				// In the last 10 frames, the revealed area and the sprite blink in.
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(menuImages[hitState[0] - 1],
						GameData.mapImagePositions[(hitState[0] - 1) * 2] - scrollX,
						GameData.mapImagePositions[(hitState[0] - 1) * 2 + 1] - scrollY, 0);
				graphics.setClip(
						GameData.npcPositions[(currentLevel - 1) * 2] - 12 - scrollX,
						GameData.npcPositions[(currentLevel - 1) * 2 + 1] - 40 - scrollY,
						25, 40);
				graphics.drawImage(menuImages[8],
						GameData.npcPositions[(currentLevel - 1) * 2] - 12
								- (frameCounter % 8) / 2 * 25 - scrollX,
						GameData.npcPositions[(currentLevel - 1) * 2 + 1] - 40 - scrollY,
						0);
			}
		}
	}

	/**
	 * Skips freeing when state is -21, whose draw reuses this screen's images and reveal data.
	 */
	private void exitBoardSelect() {
		if (state != -21) {
			logoPicture = null;
			sparkImage = null;
			effectState = (int[][]) null;
			effectX = (int[][]) null;
			effectY = (int[][]) null;
			hitState = null;
		}
	}

	/**
	 * Ignored during a reveal. Direction keys read GameData.mapNeighbors for the current area (key
	 * 2 entry 0, 6 entry 1, 8 entry 2, 4 entry 3) and move only onto unlocked areas. Keys 5 or 10
	 * open the area's stages (-18), and key 3 returns to the menu.
	 */
	private void handleBoardKey(int key) {
		if (hitState[0] != 0) {
			return;
		}
		byte target = 0;
		switch (key) {
		case 2:
			target = GameData.mapNeighbors[currentLevel - 1][0];
			break;
		case 8:
			target = GameData.mapNeighbors[currentLevel - 1][2];
			break;
		case 4:
			target = GameData.mapNeighbors[currentLevel - 1][3];
			break;
		case 6:
			target = GameData.mapNeighbors[currentLevel - 1][1];
			break;
		case 5:
		case 10:
			state = -18;
			break;
		case 3:
			menuCursor = 1;
			state = -4;
			break;
		}
		if (target > 0) {
			// two-digit targets hold two alternative neighbours
			if (target > 10) {
				// For example, target 23 moves to area 2 if it is unlocked, else to area 3 if that
				// is unlocked, else the selection stays put.
				if (pieceLocked[(target / 10 - 1) * 2] == 2) {
					currentLevel = (byte) (target / 10);
				} else if (pieceLocked[(target % 10 - 1) * 2] == 2) {
					currentLevel = (byte) (target % 10);
				}
			} else if (pieceLocked[(target - 1) * 2] == 2) {
				currentLevel = target;
			}
		}
	}

	private void handleBoardNoop(int key) {
	}

	/**
	 * Entry for state -18, the two stages of the current area. It loads shared images once and the
	 * spark sheet each time, starts music if enabled, and allocates 3x3 sparkle slots.
	 */
	private void enterTransition() {
		if (menuBgImages == null) {
			menuBgImages = new Image[6];
			menuBgImages[0] = assets.loadImage("menubg5");
			menuBgImages[1] = assets.loadImage("menubg6");
			menuBgImages[2] = assets.loadImage("menubg7");
			menuBgImages[3] = assets.loadImage("menubg8");
			menuBgImages[4] = assets.loadImage("menubg9");
			menuBgImages[5] = assets.loadImage("menushu");
		}
		if (itemIcons == null) {
			itemIcons = new Image[6];
			itemIcons[0] = assets.loadImage("icon3");
			itemIcons[1] = assets.loadImage("icon10");
			itemIcons[2] = assets.loadImage("icon11");
			itemIcons[3] = assets.loadImage("icon12");
			itemIcons[4] = assets.loadImage("icon5");
			itemIcons[5] = assets.loadImage("defen_smallxing");
		}
		if (bigStarImage == null) {
			bigStarImage = assets.loadImage("defen_bigxing2");
		}
		sparkImage = assets.loadImage("texiao10");
		if (continueLevel > 0 && !musicActive) {
			musicActive = true;
			resetSound();
			soundManager.load(0);
			soundManager.play(-1);
		}
		effectState = new int[3][3];
		effectX = new int[3][3];
		effectY = new int[3][3];
	}

	private void updateTransition() {
	}

	/**
	 * Draws the current area's two stage rows, stage index (currentLevel - 1) * 2 + row. Each row
	 * has an icon and a star for its best qualifying record, and a pulsing frame surrounds the row
	 * in subChoice.
	 */
	private void drawTransition(Graphics graphics) {
		ClipUtil.setClip(0, 0, 240, 320);
		graphics.setClip(0, 0, 240, 320);
		drawBackdrop(graphics, true);
		animTick++;
		if (animTick > 50000) {
			animTick = 0;
		}
		// A name wider than 240 pixels scrolls left 4 pixels per frame as two copies one period
		// apart, where period is width + 50. For a 300-pixel name (period 350), animTick 10 places
		// them at -40 and 310, while the -15 set on a selection change gives 60 and 410, a short
		// pause before scrolling.
		if (TextStrings.stageNames[(currentLevel - 1) * 2 + subChoice].length()
				* smallFont.charWidth > 240) {
			for (int idx = 0; idx < 2; idx++) {
				smallFont
						.drawString(graphics, TextStrings.stageNames[(currentLevel - 1) * 2
								+ subChoice], -(animTick * 4)
								% (TextStrings.stageNames[(currentLevel - 1) * 2
										+ subChoice].length()
										* smallFont.charWidth + 50)
								+ (TextStrings.stageNames[(currentLevel - 1) * 2
										+ subChoice].length()
										* smallFont.charWidth + 50)
								* idx, 10, 20);
			}
		} else {
			smallFont.drawString(graphics, TextStrings.stageNames[(currentLevel - 1) * 2
					+ subChoice], 120, 10, 17);
		}
		int rowY = 80;
		int rowStep = 68;
		int offsetX = 25;
		for (int row = 0; row < 2; row++) {
			MathUtil.drawPanel(graphics, uiImage, 20, rowY + rowStep * row, 200, 50);
			graphics.setClip(90 - offsetX, rowY + row * rowStep + 4, 40, 40);
			if (row == subChoice) {
				// Each icon image is a strip of 40-pixel cells, one per stage index; the selected
				// row cycles itemIcons 0 to 3, two frames each, and the other row uses image 0.
				graphics.drawImage(itemIcons[(frameCounter % 8) / 2],
						90 - offsetX
								- ((currentLevel - 1) * 2 + subChoice) * 40,
						rowY + row * rowStep + 4, 0);
			} else {
				graphics.drawImage(itemIcons[0], 90 - offsetX
						- ((currentLevel - 1) * 2 + row) * 40, rowY + row
						* rowStep + 4, 0);
			}
			int hits = 0;
			int level = 2;
			// Tests columns 0, 1 and 2 in that order (level 2, 1, 0) and stops at the first that
			// qualifies as in enterBoardSelect. That column's star frame group starts at level *
			// 4, and level + 1 sparkles run around it.
			while (level >= 0) {
				if (scores[GameData.stageOrder[((currentLevel - 1) * 2 + row) / 4][((currentLevel - 1) * 2 + row) % 4] - 1 + 16][2 - level] < GameData.defaultScores[GameData.stageOrder[((currentLevel - 1) * 2 + row) / 4][((currentLevel - 1) * 2 + row) % 4] - 1][2 - level]
						|| playerNames[GameData.stageOrder[((currentLevel - 1) * 2 + row) / 4][((currentLevel - 1) * 2 + row) % 4] - 1][2 - level]
								.equals("COM ")) {
					level--;
					continue;
				}
				graphics.setClip(120 + offsetX, rowY + row * rowStep + 6, 24,
						38);
				graphics.drawImage(bigStarImage, 120 + offsetX
						- (level * 4 + (frameCounter % 8) / 2)
						* 24, rowY + row * rowStep + 6, 0);
				hits = 1;
				// Sparkle countdown 10 draws cell 0, 9 draws cell 1, 8 cell 0, and 7 to 1 draw
				// nothing; after that a sparkle respawns when MathUtil.random(100) is below 30.
				for (int slot = 0; slot < level + 1; slot++) {
					if (effectState[row][slot] < 1) {
						if (MathUtil.random(100) < 30) {
							effectState[row][slot] = 10;
							effectX[row][slot] = 120 + offsetX - 10
									+ MathUtil.random(24);
							effectY[row][slot] = rowY + row * rowStep - 2
									+ MathUtil.random(38);
						}
					} else if (effectState[row][slot] == 9) {
						ClipUtil.applyClip(graphics, effectX[row][slot],
								effectY[row][slot], 16, 16);
						graphics.drawImage(sparkImage, effectX[row][slot] - 16,
								effectY[row][slot], 0);
						effectState[row][slot]--;
					} else if (effectState[row][slot] == 10
							|| effectState[row][slot] == 8) {
						ClipUtil.applyClip(graphics, effectX[row][slot],
								effectY[row][slot], 16, 16);
						graphics.drawImage(sparkImage, effectX[row][slot],
								effectY[row][slot], 0);
						effectState[row][slot]--;
					} else {
						effectState[row][slot]--;
					}
				}
				break;
			}
			// With no qualifying record, the fixed frame at 288 = 12 * 24 pixels is drawn.
			if (hits == 0) {
				graphics.setClip(120 + offsetX, rowY + row * rowStep + 6, 24,
						38);
				graphics.drawImage(bigStarImage, 120 + offsetX - 288, rowY
						+ row * rowStep + 6, 0);
			}
		}
		// The frame grows by 2 pixels and shifts by 1 on alternate pairs of frames.
		game.drawFrame(graphics, frameImage, 86 - offsetX - (frameCounter % 4)
				/ 2, rowY + subChoice * rowStep - (frameCounter % 4) / 2, 47
				+ (frameCounter % 4) / 2 * 2, 46 + (frameCounter % 4) / 2 * 2,
				16710144, 16646398, 12);
		MathUtil.drawSoftKey(graphics, iconImage, 2);
		MathUtil.drawSoftKey(graphics, iconImage, 1);
	}

	private void exitTransition() {
		bigStarImage = null;
		effectState = (int[][]) null;
		effectX = (int[][]) null;
		effectY = (int[][]) null;
		sparkImage = null;
	}

	/**
	 * Key 3 goes back to the map. Keys 5 or 10 open the selected stage's detail screen (-13), and
	 * keys 8 or 2 toggle the row and restart the name scroll.
	 */
	private void handleTransitionKey(int key) {
		switch (key) {
		case 3:
			state = -17;
			break;
		case 5:
		case 10:
			// Converts the stage index to a grid position: index 5 gives row 1, column 1, the same
			// cell the stage grid (-15) uses.
			selRow = (byte) (((currentLevel - 1) * 2 + subChoice) / 4);
			selCol = (byte) (((currentLevel - 1) * 2 + subChoice) % 4);
			state = -13;
			break;
		case 8:
		case 2:
			if (subChoice == 0) {
				subChoice = 1;
			} else {
				subChoice = 0;
			}
			animTick = -15;
			break;
		}
	}

	private void handleTransitionNoop(int key) {
	}

	/**
	 * Entry for state -13, the detail screen of the stage at selRow, selCol.
	 */
	private void enterSaveScreen() {
		if (smallStarImage == null) {
			smallStarImage = assets.loadImage("defen_smallxing2");
		}
		if (menuBgImages == null) {
			menuBgImages = new Image[6];
			menuBgImages[0] = assets.loadImage("menubg5");
			menuBgImages[1] = assets.loadImage("menubg6");
			menuBgImages[2] = assets.loadImage("menubg7");
			menuBgImages[3] = assets.loadImage("menubg8");
			menuBgImages[4] = assets.loadImage("menubg9");
			menuBgImages[5] = assets.loadImage("menushu");
		}
		// icon6 to icon9 are loaded per grid row, each a vertical strip of 64-pixel cells, one per
		// column.
		infoIcon = assets.loadImage(new StringBuffer().append("icon").append(
				6 + selRow).toString());
		npcImage = assets.loadImage("npc_2");
		npcAltImage = assets.loadImage("npc_3");
		ItemList panel = menuPanel;
		// The description is looked up by the stage id from stageOrder, while stage names
		// elsewhere are looked up by grid position.
		panel
				.setText(TextStrings.stageDescriptions[(GameData.stageOrder[selRow][selCol] - 1) / 4][(GameData.stageOrder[selRow][selCol] - 1) % 4]);
		panel.setSize(165, 145);
		panelY = 110;
		pageOffset = 0;
		listIndex = 0;
		blinkTimers = new byte[2];
	}

	private void updateSaveScreen() {
		for (int idx = 0; idx < 2; idx++) {
			if (blinkTimers[idx] > 0) {
				blinkTimers[idx]--;
			}
		}
	}

	private void drawSaveScreen(Graphics graphics) {
		drawBackdrop(graphics, true);
		graphics.setClip(0, 0, 240, 320);
		animTick++;
		if (animTick > 50000) {
			animTick = 0;
		}
		if (TextStrings.stageNames[selRow * 4 + selCol].length() * smallFont.charWidth > 240) {
			for (int idx = 0; idx < 2; idx++) {
				smallFont.drawString(graphics, TextStrings.stageNames[selRow * 4 + selCol],
						-(animTick * 4)
								% (TextStrings.stageNames[selRow * 4 + selCol].length()
										* smallFont.charWidth + 50)
								+ (TextStrings.stageNames[selRow * 4 + selCol].length()
										* smallFont.charWidth + 50) * idx, 10, 20);
			}
		} else {
			smallFont.drawString(graphics, TextStrings.stageNames[selRow * 4 + selCol], 120, 10,
					17);
		}
		graphics.setClip(30, 65, 80, 64);
		// Shows cell selCol of the row's strip.
		graphics.drawImage(infoIcon, 30, 65 - 64 * selCol, 0);
		// Three star sizes sit beside the stage's three board scores from row stageId + 15.
		for (int idx = 0; idx < 3; idx++) {
			graphics.setClip(140, 61 + idx * 24, 16, 16);
			graphics.drawImage(smallStarImage,
					140 - ((2 - idx) * 16), 61 + idx * 24, 0);
			graphics.setClip(0, 0, 240, 320);
			largeFont
					.drawString(
							graphics,
							new StringBuffer()
									.append(
											"")
									.append(
											scores[GameData.stageOrder[selRow][selCol] - 1 + 16][idx])
									.toString(), 168, 65 + idx * 24, 0);
		}
		graphics.setClip(0, 145, 240, 150);
		menuPanel.draw(graphics, 0, 145, 11623424, listIndex);
		graphics.setClip(0, 300, 240, 20);
		graphics.setColor(16777215);
		graphics.fillRect(0, 300, 240, 20);
		graphics.setColor(1554941);
		graphics.fillRect(0, 302, 240, 16);
		largeFont.drawString(graphics, new StringBuffer().append(listIndex + 1).append(
				" / ").append(menuPanel.pageCount()).toString(), 120, 302, 17);
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(npcImage, 240 - npcImage.getWidth(), 320
				- npcImage.getHeight() - 20, 0);
		if (npcFlag == 1) {
			npcFlag = 0;
			graphics.setClip(240 - npcImage.getWidth() + 9, 320
					- npcImage.getHeight() - 20 + 40, 49, 46);
			graphics.drawImage(npcAltImage, 240 - npcImage.getWidth() + 9 - 98,
					320 - npcImage.getHeight() - 20 + 40, 0);
		} else if (frameCounter % 20 == 0 && MathUtil.random(100) > 50) {
			npcFlag = 1;
			graphics.setClip(240 - npcImage.getWidth() + 9, 320
					- npcImage.getHeight() - 20 + 40, 49, 46);
			graphics.drawImage(npcAltImage, 240 - npcImage.getWidth() + 9 - 49,
					320 - npcImage.getHeight() - 20 + 40, 0);
		} else if (frameCounter % 4 / 2 == 0 && MathUtil.random(100) > 20) {
			graphics.setClip(240 - npcImage.getWidth() + 9, 320
					- npcImage.getHeight() - 20 + 40, 49, 46);
			graphics.drawImage(npcAltImage, 240 - npcImage.getWidth() + 9, 320
					- npcImage.getHeight() - 20 + 40, 0);
		}
		drawArrow(graphics, 68, 303, 0, blinkTimers[0] > 0);
		drawArrow(graphics, 160, 303, 2, blinkTimers[1] > 0);
		MathUtil.drawSoftKey(graphics, iconImage, 1);
		MathUtil.drawSoftKey(graphics, iconImage, 2);
	}

	private void exitSaveScreen() {
		npcImage = null;
		npcAltImage = null;
		infoIcon = null;
		blinkTimers = null;
	}

	/**
	 * Keys 5 or 10 start play on this stage if its position is unlocked: startMode 1, the row, the
	 * stage id and game.state 46 are set before state -5, whose entry calls startGame. Keys 8 and
	 * 2 page the description, and key 3 goes back to -18.
	 */
	private void handleSaveKey(int key) {
		switch (key) {
		case 5:
		case 10:
			if (pieceLocked[selRow * 4 + selCol] == 2) {
				GameHud.startMode = 1;
				game.selectedRow = selRow;
				state = -5;
				GameHud.stage = GameData.stageOrder[selRow][selCol];
				game.state = 46;
			}
			break;
		case 8:
			listIndex++;
			if (listIndex > menuPanel.pageCount() - 1) {
				listIndex = (byte) (menuPanel.pageCount() - 1);
			}
			blinkTimers[1] = 3;
			break;
		case 2:
			listIndex--;
			if (listIndex < 0) {
				listIndex = 0;
			}
			blinkTimers[0] = 3;
			break;
		case 3:
			state = -18;
			break;
		}
	}

	private void handleSaveRelease(int key) {
		switch (key) {
		case 8:
			pageOffset = 0;
			break;
		case 2:
			pageOffset = 0;
			break;
		}
	}

	/**
	 * Shared entry for state 1 (the unlock hint, or the current stage description during play) and
	 * state -8 (the about text).
	 */
	private void enterOptions() {
		if (inGame) {
			menuPanel.setSize(220, 90);
			panelY = 120;
		} else {
			animFrame = 0;
			animStyle = 3;
			if (menuBgImages == null) {
				menuBgImages = new Image[6];
				menuBgImages[0] = assets.loadImage("menubg5");
				menuBgImages[1] = assets.loadImage("menubg6");
				menuBgImages[2] = assets.loadImage("menubg7");
				menuBgImages[3] = assets.loadImage("menubg8");
				menuBgImages[4] = assets.loadImage("menubg9");
				menuBgImages[5] = assets.loadImage("menushu");
			}
			menuPanel.setSize(230, 260);
			panelY = 220;
		}
		if (state == 1) {
			if (!inGame) {
				// dropIndex -1 marks the out-of-play hint so that drawOptions shows its title.
				dropIndex = -1;
				int teamA = 0;
				int teamB = 0;
				int teamC = 0;
				int slot = 0;
				String label = "";
				for (int pos = 0; pos < 16; pos++) {
					if (scores[GameData.stageOrder[pos / 4][pos % 4] + 15][0] >= GameData.defaultScores[GameData.stageOrder[pos / 4][pos % 4] - 1][0]
							&& !playerNames[GameData.stageOrder[pos / 4][pos % 4] - 1][0]
									.equals("COM ")) {
						teamA++;
						teamB++;
						teamC++;
					} else if (scores[GameData.stageOrder[pos / 4][pos % 4] + 15][1] >= GameData.defaultScores[GameData.stageOrder[pos / 4][pos % 4] - 1][1]
							&& !playerNames[GameData.stageOrder[pos / 4][pos % 4] - 1][1]
									.equals("COM ")) {
						teamB++;
						teamC++;
					} else if (scores[GameData.stageOrder[pos / 4][pos % 4] + 15][2] >= GameData.defaultScores[GameData.stageOrder[pos / 4][pos % 4] - 1][2]
							&& !playerNames[GameData.stageOrder[pos / 4][pos % 4] - 1][2]
									.equals("COM ")) {
						teamC++;
					}
				}
				// slot ends at the first area whose requirements are unmet, or at 7 when the loop
				// runs out; slot 7 shows only the intro text.
				for (int idx = 0; idx < 8; idx++) {
					slot = idx;
					if (teamA < GameData.unlockRequirements[idx][0] || teamB < GameData.unlockRequirements[idx][1]
							|| teamC < GameData.unlockRequirements[idx][2]) {
						break;
					}
				}
				// Requirements are cumulative, so the text lists differences. For requirements {3,
				// 5, 6} it reads intro + part 0 + "3" + part 1 + "2" + part 2 + "1" + part 3; a
				// zero count drops that number and the part after it.
				String text = TextStrings.unlockIntro;
				if (slot != 7) {
					text = new StringBuffer().append(text).append(
							TextStrings.unlockParts[0]).toString();
					byte first = GameData.unlockRequirements[slot][0];
					if (first != 0) {
						String part = new StringBuffer().append(text).append(
								first).toString();
						text = new StringBuffer().append(part).append(
								TextStrings.unlockParts[1]).toString();
					}
					int second = GameData.unlockRequirements[slot][1] - GameData.unlockRequirements[slot][0];
					if (second != 0) {
						String part = new StringBuffer().append(text).append(
								second).toString();
						text = new StringBuffer().append(part).append(
								TextStrings.unlockParts[2]).toString();
					}
					int third = GameData.unlockRequirements[slot][2] - GameData.unlockRequirements[slot][1];
					if (third != 0) {
						String part = new StringBuffer().append(text).append(
								third).toString();
						text = new StringBuffer().append(part).append(
								TextStrings.unlockParts[3]).toString();
					}
				}
				menuPanel.setText(text);
			} else {
				// During play it shows the description of the current GameHud.stage.
				dropIndex = GameHud.stage - 1;
				menuPanel.setText(TextStrings.stageDescriptions[dropIndex / 4][dropIndex % 4]);
			}
		} else if (state == -8) {
			menuPanel.setText(TextStrings.aboutText);
		}
		listIndex = 0;
		blinkTimers = new byte[2];
	}

	/**
	 * Out of play, the panel opens to 5 and holds; the arrow flashes count down in every case.
	 */
	private void updateOptions() {
		if (!inGame && animFrame != 5) {
			if (animFrame == 10) {
				animFrame = 0;
			} else if (animFrame < 10) {
				animFrame++;
			}
		}
		for (int idx = 0; idx < 2; idx++) {
			if (blinkTimers[idx] > 0) {
				blinkTimers[idx]--;
			}
		}
	}

	private void drawOptions(Graphics graphics) {
		int panelTop = 0;
		if (inGame) {
			ClipUtil.setClip(0, 0, 320, 320);
			game.draw(graphics);
			int panelY0 = 105;
			int unusedRow = 0;
			ClipUtil.setClip(0, 0, 320, 320);
			int frame;
			if (animFrame > 5) {
				MathUtil.drawPanelAnim(graphics, uiImage, 10, panelY0, 220, 110,
						14 - animFrame, 5, animStyle);
				frame = 10 - animFrame;
			} else {
				MathUtil.drawPanelAnim(graphics, uiImage, 10, panelY0, 220, 110,
						animFrame, 5, animStyle);
				frame = animFrame;
			}
			if (frame < 5) {
				if (animStyle == 1) {
					ClipUtil.setClip(15, panelY0
							+ (110 - (110 * frame) / 5) / 2 + 5, 210,
							(110 * frame) / 5 - 10);
				} else if (animStyle == 2) {
					ClipUtil.setClip(10 + (220 - (220 * frame) / 5) / 2 + 5,
							panelY0 + 5, (220 * frame) / 5 - 10, 100);
				} else if (animStyle == 3) {
					ClipUtil.setClip(10 + (220 - (220 * frame) / 5) / 2 + 5,
							panelY0
									+ (110 - (110 * frame) / 5) / 2 + 5,
							(220 * frame) / 5 - 10, (110 * frame) / 5 - 10);
				}
			} else {
				ClipUtil.setClip(15, panelY0 + 5, 210, 100);
			}
			menuPanel.draw(graphics, (240 - menuPanel.width) / 2, panelY0 + 10,
					11623424, listIndex);
		} else {
			drawBackdrop(graphics, true);
			ClipUtil.setClip(0, 0, 320, 320);
			graphics.setClip(0, 0, 240, 320);
			menuPanel.draw(graphics, (240 - menuPanel.width) / 2, 14 + 18,
					11623424, listIndex);
			// Titles differ: titles[3] above the unlock hint and titles[2] above the about text.
			if (state == 1) {
				if (dropIndex == -1) {
					smallFont.drawString(graphics, TextStrings.titles[3], 120, 10, 17);
				}
			} else if (state == -8) {
				smallFont.drawString(graphics, TextStrings.titles[2], 120, 10, 17);
			}
		}
		graphics.setClip(0, 300, 240, 20);
		graphics.setColor(16777215);
		graphics.fillRect(0, 300, 240, 20);
		graphics.setColor(1554941);
		graphics.fillRect(0, 302, 240, 16);
		largeFont.drawString(graphics, new StringBuffer().append(listIndex + 1).append(
				" / ").append(menuPanel.pageCount()).toString(), 120, 302, 17);
		drawArrow(graphics, 65, 303, 0, blinkTimers[0] > 0);
		drawArrow(graphics, 160, 303, 2, blinkTimers[1] > 0);
		MathUtil.drawSoftKey(graphics, iconImage, 2);
	}

	private void exitOptions() {
		blinkTimers = null;
	}

	/**
	 * Keys 8 and 2 page within the text; key 3 returns to state -4, which during play is the pause
	 * menu.
	 */
	private void handleOptionsKey(int key) {
		switch (key) {
		case 8:
			listIndex++;
			if (listIndex > menuPanel.pageCount() - 1) {
				listIndex = (byte) (menuPanel.pageCount() - 1);
			}
			blinkTimers[1] = 3;
			break;
		case 2:
			listIndex--;
			if (listIndex < 0) {
				listIndex = 0;
			}
			blinkTimers[0] = 3;
			break;
		case 3:
			state = -4;
			break;
		}
	}

	private void handleOptionsRelease(int key) {
		switch (key) {
		case 2:
		case 8:
			pageOffset = 0;
			break;
		}
	}

	/**
	 * Entry for state 2, the music settings. Music starts if enabled, and savedContinue takes the
	 * enabled level so that it can be edited.
	 */
	private void enterHelp() {
		if (!inGame) {
			if (menuBgImages == null) {
				menuBgImages = new Image[6];
				menuBgImages[0] = assets.loadImage("menubg5");
				menuBgImages[1] = assets.loadImage("menubg6");
				menuBgImages[2] = assets.loadImage("menubg7");
				menuBgImages[3] = assets.loadImage("menubg8");
				menuBgImages[4] = assets.loadImage("menubg9");
				menuBgImages[5] = assets.loadImage("menushu");
			}
			animFrame = 0;
			animStyle = 3;
			logoPicture = assets.loadImage("logo");
		}
		if (!musicActive && continueLevel > 0) {
			musicActive = true;
			resetSound();
			soundManager.load(0);
			soundManager.play(-1);
		}
		if (continueLevel > 0) {
			savedContinue = continueLevel;
		}
		optionRow = 0;
		blinkTimers = new byte[4];
	}

	private void updateHelp() {
		if (!inGame && animFrame != 5) {
			if (animFrame == 10) {
				animFrame = 0;
			} else if (animFrame < 10) {
				animFrame++;
			}
		}
		for (int idx = 0; idx < 4; idx++) {
			if (blinkTimers[idx] > 0) {
				blinkTimers[idx]--;
			}
		}
	}

	/**
	 * Shows two rows, music on/off and volume. The highlighted row is outlined 35 pixels lower per
	 * row and its label waves.
	 */
	private void drawSettings(Graphics graphics) {
		int unused = 0;
		if (inGame) {
			ClipUtil.setClip(0, 0, 320, 320);
			game.draw(graphics);
			int panelTop = 105;
			int unusedRow = 0;
			ClipUtil.setClip(0, 0, 320, 320);
			if (this.animFrame > 5) {
				MathUtil.drawPanelAnim(graphics, uiImage, 10, panelTop, 220, 110,
						14 - this.animFrame, 5, animStyle);
				int unusedFrame = 10 - this.animFrame;
			} else {
				MathUtil.drawPanelAnim(graphics, uiImage, 10, panelTop, 220, 110,
						this.animFrame, 5, animStyle);
				int animFrame = this.animFrame;
			}
			graphics.setColor(5350911);
			// Rounded outline 200 wide and 24 high around row optionRow.
			graphics.drawRoundRect(20, panelTop + 32 + 35 * optionRow, 200, 24,
					20, 20);
			if (optionRow == 0) {
				drawScrollingText(graphics, largeFont, TextStrings.musicLabel, 35,
						panelTop + 38, 0, 4, 1, 0);
				largeFont.drawString(graphics, TextStrings.volumeLabel, 35, panelTop + 73, 0);
			} else if (optionRow == 1) {
				largeFont.drawString(graphics, TextStrings.musicLabel, 35, panelTop + 38, 0);
				drawScrollingText(graphics, largeFont, TextStrings.volumeLabel, 35,
						panelTop + 73, 0, 4, 1, 0);
			} else {
				largeFont.drawString(graphics, TextStrings.musicLabel, 35, panelTop + 38, 0);
				largeFont.drawString(graphics, TextStrings.volumeLabel, 35, panelTop + 73, 0);
			}
			if (continueLevel > 0) {
				largeFont.drawString(graphics, TextStrings.onLabel, 162, panelTop + 38, 17);
			} else {
				largeFont.drawString(graphics, TextStrings.offLabel, 162, panelTop + 38, 17);
			}
			drawArrow(graphics, 131, panelTop + 38, 3, blinkTimers[0] > 0);
			drawArrow(graphics, 185, panelTop + 38, 1, blinkTimers[1] > 0);
			graphics.setClip(0, 0, 320, 320);
			// Volume shows as savedContinue * 10, from 0 to 100, and the arrow on each side hides
			// at its limit.
			largeFont.drawString(graphics, new StringBuffer().append("").append(
					savedContinue * 10).toString(), 162, panelTop + 73, 17);
			if (savedContinue > 0) {
				drawArrow(graphics, 131, panelTop + 73, 3, blinkTimers[2] > 0);
			}
			if (savedContinue < 10) {
				drawArrow(graphics, 185, panelTop + 73, 1, blinkTimers[3] > 0);
			}
		} else {
			drawBackdrop(graphics, true);
			ClipUtil.setClip(0, 0, 240, 320);
			graphics.setClip(0, 0, 240, 320);
			int dx = 0;
			int dy = 0;
			switch ((frameCounter % 8) / 2) {
			case 1:
				dx = 1;
				break;
			case 2:
				dx = 1;
				dy = 1;
				break;
			case 3:
				dy = 1;
				break;
			}
			graphics.drawImage(logoPicture, 240 - logoPicture.getWidth() - 5
					+ dx, 320 - logoPicture.getHeight() - 30 + dy, 0);
			int panelTop = 50;
			smallFont.drawString(graphics, TextStrings.titles[4], 120, 10, 17);
			graphics.setColor(16777215);
			graphics.drawRoundRect(10, panelTop + 52 + 35 * optionRow, 220, 24,
					20, 20);
			if (optionRow == 0) {
				drawScrollingText(graphics, largeFont, TextStrings.musicLabel, 35,
						panelTop + 58, 0, 4, 1, 0);
				largeFont.drawString(graphics, TextStrings.volumeLabel, 35, panelTop + 93, 0);
			} else if (optionRow == 1) {
				largeFont.drawString(graphics, TextStrings.musicLabel, 35, panelTop + 58, 0);
				drawScrollingText(graphics, largeFont, TextStrings.volumeLabel, 35,
						panelTop + 93, 0, 4, 1, 0);
			} else {
				largeFont.drawString(graphics, TextStrings.musicLabel, 35, panelTop + 58, 0);
				largeFont.drawString(graphics, TextStrings.volumeLabel, 35, panelTop + 93, 0);
			}
			if (continueLevel > 0) {
				largeFont.drawString(graphics, TextStrings.onLabel, 162, panelTop + 58, 17);
			} else {
				largeFont.drawString(graphics, TextStrings.offLabel, 162, panelTop + 58, 17);
			}
			drawArrow(graphics, 131, panelTop + 58, 3, blinkTimers[0] > 0);
			drawArrow(graphics, 185, panelTop + 58, 1, blinkTimers[1] > 0);
			graphics.setClip(0, 0, 320, 320);
			largeFont.drawString(graphics, new StringBuffer().append("").append(
					savedContinue * 10).toString(), 162, panelTop + 93, 17);
			if (savedContinue > 0) {
				drawArrow(graphics, 131, panelTop + 93, 3, blinkTimers[2] > 0);
			}
			if (savedContinue < 10) {
				drawArrow(graphics, 185, panelTop + 93, 1, blinkTimers[3] > 0);
			}
		}
		graphics.setClip(0, 0, 240, 320);
		MathUtil.drawSoftKey(graphics, iconImage, 1);
	}

	private void exitSettings() {
		logoPicture = null;
		blinkTimers = null;
	}

	private void handleSettingsKey(int key) {
		switch (key) {
		case 5:
		case 10:
			// Confirm: an enabled setting takes the edited volume, so a volume of 0 turns music
			// off. Out of play the music restarts from the start, and in play it is stopped; then
			// record 1 is saved and the menu reopens.
			if (continueLevel > 0) {
				continueLevel = savedContinue;
			}
			if (continueLevel > 0) {
				if (!inGame && !musicActive) {
					musicActive = true;
					resetSound();
					soundManager.load(0);
					soundManager.setMediaTime(0L);
					soundManager.play(-1);
				}
				if (inGame) {
					musicActive = false;
					soundManager.stop();
					soundManager.deallocate();
				}
			} else {
				musicActive = false;
				soundManager.stop();
				soundManager.deallocate();
			}
			state = -4;
			saveData(1);
			break;
		case 2:
		case 8:
			if (optionRow == 0) {
				optionRow = 1;
			} else {
				optionRow = 0;
			}
			break;
		case 6:
			// Key 6 on row 0 toggles music, turning it on with continueLevel 1 at the edited
			// volume; on row 1 it raises the volume, up to 10.
			if (optionRow == 0) {
				if (continueLevel == 0) {
					continueLevel = 1;
					musicActive = true;
					resetSound();
					soundManager.load(0);
					soundManager.play(-1);
					soundManager.setVolume(savedContinue);
				} else {
					continueLevel = 0;
					musicActive = false;
					soundManager.stop();
					soundManager.deallocate();
				}
				blinkTimers[1] = 3;
			} else {
				if (savedContinue < 10) {
					savedContinue++;
					soundManager.setVolume(savedContinue);
				}
				blinkTimers[3] = 3;
			}
			break;
		case 4:
			// Key 4 toggles music the same way on row 0 and lowers the volume, down to 0, on row
			// 1.
			if (optionRow == 0) {
				if (continueLevel == 0) {
					continueLevel = 1;
					musicActive = true;
					resetSound();
					soundManager.load(0);
					soundManager.play(-1);
					soundManager.setVolume(savedContinue);
				} else {
					continueLevel = 0;
					musicActive = false;
					soundManager.stop();
					soundManager.deallocate();
				}
				blinkTimers[0] = 3;
			} else {
				if (savedContinue > 0) {
					savedContinue--;
					soundManager.setVolume(savedContinue);
				}
				blinkTimers[2] = 3;
			}
			break;
		}
	}

	private void handleSettingsNoop(int key) {
	}

	/**
	 * Entry for state -14. flag0 to flag4 are the rows, and flag5 to flag9 are labels revealed
	 * beside the chosen row.
	 */
	private void enterFlagSelect() {
		flagImages = new Image[10];
		for (int idx = 0; idx < 10; idx++) {
			flagImages[idx] = assets.loadImage(new StringBuffer().append("flag")
					.append(idx).toString());
		}
		flagWidths = new int[5];
	}

	/**
	 * The chosen label widens by 8 pixels per frame up to its image width, and the others shrink
	 * by 8 to 0.
	 */
	private void updateFlagSelect() {
		for (int idx = 0; idx < 5; idx++) {
			if (idx == languageIndex) {
				if (flagWidths[idx] < flagImages[idx + 5].getWidth()) {
					flagWidths[idx] += 8;
				}
			} else if (flagWidths[idx] > 0) {
				flagWidths[idx] -= 8;
			}
		}
	}

	private void drawFlagSelect(Graphics graphics) {
		// Rows of 40 pixels are centered vertically: (320 - 200) / 2 = 60.
		int top = (320 - rowHeight * rowCount) / 2;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		// A highlight is drawn behind the chosen flag on even frames.
		if (frameCounter % 2 == 0) {
			graphics.setColor(16777215);
			graphics.fillRoundRect((240 - flagImages[languageIndex].getWidth())
					/ 2 - 1 - 40, top + languageIndex * rowHeight - 1,
					flagImages[languageIndex].getWidth() + 2,
					flagImages[languageIndex].getHeight() + 2, 10, 10);
		}
		graphics.setColor(16777215);
		for (int idx = 0; idx < rowCount; idx++) {
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(flagImages[idx], 80, top + idx * rowHeight, 17);
			if (flagWidths[idx] > 0) {
				graphics.setClip(120, top + idx * rowHeight + 6,
						flagWidths[idx], flagImages[idx + 5].getHeight());
				graphics.drawImage(flagImages[idx + 5], 120, top + idx
						* rowHeight + 6, 0);
			}
		}
		MathUtil.drawSoftKey(graphics, iconImage, 1);
	}

	private void exitFlagSelect() {
		flagImages = null;
		flagWidths = null;
	}

	/**
	 * Keys 2 and 8 move the choice with wrap over the five rows; keys 5 or 10 go to loading (-3),
	 * which builds the fonts and texts for the chosen language.
	 */
	private void handleFlagKey(int key) {
		switch (key) {
		case 2:
			languageIndex--;
			if (languageIndex < 0) {
				languageIndex = (byte) (rowCount - 1);
			}
			break;
		case 8:
			languageIndex++;
			if (languageIndex > rowCount - 1) {
				languageIndex = 0;
			}
			break;
		case 10:
		case 5:
			state = -3;
			break;
		}
	}

	private void handleFlagNoop(int key) {
	}

	private void updateLogo() {
		// a new logo image every 45 frames until none is left
		if (splashFrame % 45 == 0) {
			// Loads the images Logo1, Logo2 and so on; the first missing one ends the sequence.
			logoImage = assets.loadImage(new StringBuffer().append("Logo").append(
					(splashFrame / 45) + 1).toString());
			if (logoImage == null) {
				state = -9;
			}
		}
		splashFrame++;
	}

	/**
	 * Centered with anchor 20 (TOP | LEFT); nothing is drawn until updateLogo has loaded an image.
	 */
	private void drawLogo(Graphics graphics) {
		if (logoImage == null) {
			return;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(logoImage, 240 - logoImage.getWidth() >> 1,
				320 - logoImage.getHeight() >> 1, 20);
	}

	private void exitLogo() {
	}

	private void handleLogoKey(int key) {
	}

	private void handleLogoRelease(int key) {
	}

	/**
	 * Draws the splash sparkle bars: for each of barN bars, baseX single-pixel dots in random
	 * shades. As called from drawSplash, baseY is the x of the edge the bars stack from, widthA
	 * only picks the stacking direction, heightB is the top y, and stepY is the height.
	 */
	void drawDotBars(Graphics graphics, byte[] counts, byte barN, int baseX,
			int baseY, int widthA, int heightA, int heightB, int stepX,
			int stepY, int[] colors) {
		// A single bar is moved 3 pixels left.
		if (barN == 1) {
			baseY -= 3;
		}
		int sum = 0;
		for (int bar = 0; bar < barN; bar++) {
			sum += counts[bar];
			int unusedA = 0;
			int unusedB = 0;
			int unusedC = 0;
			int unusedD = 0;
			int[] shades;
			// Bar 0 uses colors[0], bars 1 to 3 mix colors[bar - 1] with colors[bar], and later
			// bars use colors[3].
			switch (bar) {
			case 0:
				shades = new int[1];
				shades[0] = colors[0];
				break;
			case 1:
				shades = new int[2];
				shades[0] = colors[bar - 1];
				shades[1] = colors[bar];
				break;
			case 2:
				shades = new int[2];
				shades[0] = colors[bar - 1];
				shades[1] = colors[bar];
				break;
			case 3:
				shades = new int[2];
				shades[0] = colors[bar - 1];
				shades[1] = colors[bar];
				break;
			default:
				shades = new int[1];
				shades[0] = colors[3];
				break;
			}
			int startX;
			// With positive widthA the bars stack leftward: for counts all 7, bar 0 covers [edge -
			// 7, edge) and bar 1 covers [edge - 14, edge - 7).
			if (widthA > 0) {
				startX = baseY - sum;
			} else {
				startX = baseY + sum - counts[bar];
			}
			byte countBar = counts[bar];
			// Each further bar starts 3 pixels higher and spans 6 pixels more.
			int startY = heightB - bar * 3;
			int spanY = stepY + bar * 6;
			for (int dot = 0; dot < baseX; dot++) {
				graphics.setColor(shades[MathUtil.random(shades.length)]);
				graphics.fillRect(startX + MathUtil.random(countBar), startY
						+ MathUtil.random(spanY), 1, 1);
			}
		}
	}

	/**
	 * Entry for state -9. A missing Logosoco image skips the language choice and goes straight to
	 * loading (-3); otherwise ten bars of width 7 trail the reveal edge and frames run every 30
	 * ms.
	 */
	private void enterSplash() {
		logoImage = assets.loadImage("Logosoco");
		if (logoImage == null) {
			state = -3;
			return;
		}
		barColors = new int[] { 16766143, 16755585, 16546876, 16733440 };
		byte[] values = { 7, 7, 7, 7, 7, 7, 7, 7, 7, 7 };
		barValues = values;
		barCount = (byte) values.length;
		barY = 30;
		barProgress = 0;
		barSpeed = 4;
		barOffsetX = 240 - logoImage.getWidth() >> 1;
		barOffsetY = (320 - logoImage.getHeight() >> 1) + 32;
		logoWidth = logoImage.getWidth();
		barSegmentWidth = 10;
		splashFrame = 0;
		frameDelay = 30;
	}

	/**
	 * Moves the reveal edge by barSpeed, which grows by 1 every third frame, up to 8.
	 */
	private void updateSplash() {
		if (barProgress < barOffsetX + logoWidth) {
			barProgress += barSpeed;
			if (frameCounter % 3 == 0) {
				if (barSpeed < 8) {
					barSpeed++;
				}
			}
			// Past the first segment, the bar count falls by one for every logoWidth / 10 pixels
			// and each bar widens by 2. With logoWidth 200 and the edge 50 past barOffsetX,
			// barCount = 10 - 50 / 20 = 8 and every width is 7 + 4 = 11.
			if (barProgress > barOffsetX + logoWidth / barValues.length) {
				barCount = (byte) (barValues.length - (barProgress - barOffsetX)
						/ (logoWidth / barValues.length));
				for (int idx = 0; idx < barValues.length; idx++) {
					barValues[idx] = (byte) (7 + (10 - barCount) * 2);
				}
			}
		} else {
			// Once fully revealed, the bars stop and frames slow to 100 ms; on the 25th such frame
			// the language choice (-14) follows.
			frameDelay = 100;
			barCount = 0;
			splashFrame++;
			if (splashFrame > 24) {
				state = -14;
			}
		}
	}

	private void drawSplash(Graphics graphics) {
		if (logoImage == null) {
			return;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		// Only the part of the logo left of the reveal edge is drawn; Math.max keeps the clip
		// width non-negative.
		graphics.setClip(barOffsetX, 320 - logoImage.getHeight() >> 1, Math
				.max(0, barProgress
						- barOffsetX), logoImage.getHeight());
		graphics.drawImage(logoImage, 240 - logoImage.getWidth() >> 1,
				320 - logoImage.getHeight() >> 1, 20);
		graphics.setClip(0, 0, 240, 320);
		drawDotBars(graphics, barValues, barCount, barY, barProgress + 5,
				barSpeed, barOffsetX, barOffsetY, logoWidth, barSegmentWidth,
				barColors);
	}

	private void exitSplash() {
		barValues = null;
		barColors = null;
		logoImage = null;
		frameDelay = 100;
	}

	private void handleSplashKey(int key) {
	}

	private void handleSplashRelease(int key) {
	}

	private void resetLogoTimer() {
		splashFrame = 0;
	}

	private void resetFadeTimer() {
		stepCounter = 0;
	}

	/**
	 * Loading steps: each update runs loadFonts for the current stepCounter, with values 1 to 7
	 * each loading one group. Once stepCounter exceeds 7, the music question (-11) follows, after
	 * nine updates in all.
	 */
	private void updateFade() {
		loadFonts();
		if (stepCounter > 7) {
			state = -11;
		}
		stepCounter++;
	}

	private void drawFade(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.drawRect(10, 162, 220, 8);
		// The bar is 220 * stepCounter / 9 pixels wide. Its shade, 64 + |32 - (idx & 63)| * 4,
		// runs from 192 down to 64 and back every 64 pixels.
		for (int idx = 0; idx < (220 * stepCounter) / 9; idx++) {
			int shade = 64 + (Math.abs(32 - (idx & 63)) << 2);
			graphics.setColor(shade, shade, shade);
			graphics.fillRect(idx + 10, 164, 1, 5);
		}
	}

	private void exitFade() {
	}

	/**
	 * One loading step per value: 1 to 3 load the three bitmap fonts in the chosen language, 4 the
	 * panels, 5 the record store and texts, 6 the saved data, and 7 the level-up image and the
	 * SoundManager. The steps must run in this order, because the text parse feeds everything that
	 * reads TextStrings.
	 */
	public void loadFonts() {
		switch (stepCounter) {
		case 1: {
			largeFont = new BitmapFont();
			largeFont.load(assets, "word3", languageIndex, 7, 16, true);
			largeFont.setCharacters(GameData.largeFontChars[languageIndex]);
			break;
		}
		case 2: {
			smallFont = new BitmapFont();
			smallFont.load(assets, "t0", languageIndex, 10, 18, false);
			smallFont.charHeight = 26;
			smallFont.setCharacters(GameData.smallFontChars[languageIndex]);
			break;
		}
		case 3: {
			mediumFont = new BitmapFont();
			mediumFont.load(assets, "word5", languageIndex, 10, 18, false);
			mediumFont.setCharacters(GameData.smallFontChars[languageIndex]);
			mediumFont.charHeight = 26;
			break;
		}
		case 4:
			menuPanel = new ItemList();
			messagePanel = new ItemList();
			break;
		case 5:
			recordStore = new RecordStore();
			// Texts come from the resource named by the language code plus ".txt", read in
			// readResource mode 0.
			parseLevelData(readResource(
					new StringBuffer().append("")
							.append(TextStrings.languageCodes[languageIndex]).toString(), 0));
			break;
		case 6:
			// Missing settings or progress records are created from the current values. Score and
			// name records are only read, so they keep the constructor defaults when absent.
			if (!loadData(1)) {
				saveData(1);
			}
			if (!loadData(2)) {
				saveData(2);
			}
			for (int idx = 0; idx < 16; idx++) {
				loadData(idx + 3);
				loadData(idx + 3 + 16);
			}
			break;
		case 7:
			game.levelUpImage = assets.loadImage(new StringBuffer().append(
					TextStrings.languageCodes[languageIndex]).append("_levelup")
					.toString());
			soundManager = new SoundManager(1, 3);
			break;
		}
	}

	/**
	 * Entry for -5: starts a GameHud game unless one is in progress. With startMode 0 the game is
	 * initialised; otherwise the setup already made by the caller is kept.
	 */
	private void startGame() {
		if (inGame) {
			return;
		}
		if (GameHud.startMode == 0) {
			game.initGame();
		}
		game.activate();
		inGame = true;
	}

	private void flushGame() {
		game.update();
	}

	private void drawGame(Graphics graphics) {
		game.draw(graphics);
	}

	private void exitGame() {
	}

	private void handleGameKey(int key) {
		game.keyPressed(key);
	}

	private void handleGameRelease(int key) {
		game.keyReleased(key);
	}

	/**
	 * Entry for state -11, the music question. musicActive is reused as the highlighted answer,
	 * starting on yes, and the answers slide in over 10 frames at 50 ms each.
	 */
	private void enterCredits() {
		musicActive = true;
		resetSound();
		introCount = 10;
		frameDelay = 50;
		introImage = assets.loadImage("menu5");
		menuPanel.setSize(240, 320);
		menuPanel.setText(TextStrings.soundQuestion);
	}

	/**
	 * swayOffset bounces between -3 and 3 to jiggle the highlighted answer.
	 */
	private void updateCredits() {
		if (introCount > 0) {
			introCount--;
		} else {
			frameDelay = 100;
		}
		if (swayDirection) {
			swayOffset++;
			if (swayOffset > 2) {
				swayDirection = false;
			}
		} else {
			swayOffset--;
			if (swayOffset < -2) {
				swayDirection = true;
			}
		}
	}

	private void drawCredits(Graphics graphics) {
		graphics.drawImage(introImage, 0, 0, 0);
		graphics.setColor(16777215);
		// The question text and the two answers slide in from the sides as introCount falls.
		menuPanel.draw(graphics, introCount * 10, -25, -1, 0);
		byte leftSway = 0;
		byte rightSway = 0;
		if (musicActive) {
			leftSway = swayOffset;
		} else {
			rightSway = swayOffset;
		}
		largeFont.drawString(graphics, TextStrings.yesLabel,
				120 - introCount * 15, 160 + leftSway - 3, 17);
		largeFont.drawString(graphics, TextStrings.noLabel,
				120 + introCount * 15, 177 + rightSway, 17);
		if (introCount < 1) {
			if (musicActive) {
				drawArrow(graphics, 92, 159, 1, true);
			} else {
				drawArrow(graphics, 92, 180, 1, true);
			}
		}
		MathUtil.drawSoftKey(graphics, iconImage, 1);
	}

	private void exitCredits() {
		frameDelay = 100;
		introImage = null;
	}

	/**
	 * After the slide-in, keys 5 or 10 store the answer: yes keeps a set level or uses 6, and no
	 * sets 0. Record 1 is then saved, musicActive is cleared because nothing is playing yet, and
	 * the title (0) follows. Keys 8 and 2 swap the answer.
	 */
	private void handleContinueKey(int key) {
		if (introCount < 1) {
			switch (key) {
			case 5:
			case 10:
				state = 0;
				if (musicActive) {
					if (continueLevel == 0) {
						continueLevel = 6;
					}
				} else {
					continueLevel = 0;
				}
				soundManager.setVolume(continueLevel);
				saveData(1);
				musicActive = false;
				break;
			case 8:
			case 2:
				musicActive = !musicActive;
				swayOffset = 0;
				swayDirection = false;
				break;
			}
		}
	}

	private void handleContinueNoop(int key) {
	}

	/**
	 * Starts track 0 from the beginning if music is enabled and copies the level into
	 * savedContinue, then loads the title and the language's press image.
	 */
	private void enterTitle() {
		if (continueLevel > 0 && !musicActive) {
			musicActive = true;
			soundManager.load(0);
			soundManager.setMediaTime(0L);
			soundManager.play(-1);
			savedContinue = continueLevel;
		}
		titleImages = new Image[2];
		titleImages[0] = assets.loadImage("title");
		titleImages[1] = assets.loadImage(new StringBuffer().append(
				TextStrings.languageCodes[languageIndex]).append("_press").toString());
	}

	private void updateTitle() {
	}

	private void drawTitle(Graphics graphics) {
		graphics.drawImage(titleImages[0], 240 - titleImages[0].getWidth() >> 1,
				320 - titleImages[0].getHeight() >> 1, 20);
		// The press image shows for five frames out of every ten.
		if (frameCounter % 10 < 5) {
			graphics.drawImage(titleImages[1], 120, 290, 17);
		}
	}

	private void exitTitle() {
		titleImages = null;
	}

	/**
	 * Any mapped key except -1 opens the main menu on row 1.
	 */
	private void handleTitleKey(int key) {
		if (key != -1) {
			menuCursor = 1;
			state = -4;
		}
	}

	/**
	 * Entry for -6, the in-play exit question, defaulting to yes.
	 */
	public void showExitDialog() {
		confirmChoice = true;
		swayOffset = 0;
		swayDirection = false;
	}

	public void updateExitDialog() {
		if (swayDirection) {
			swayOffset++;
			if (swayOffset > 2) {
				swayDirection = false;
			}
		} else {
			swayOffset--;
			if (swayOffset < -2) {
				swayDirection = true;
			}
		}
	}

	public void exitExitDialog() {
	}

	public void drawExitDialog(Graphics graphics) {
		game.draw(graphics);
		int panelTop = 105;
		ClipUtil.setClip(0, 0, 320, 320);
		MathUtil.drawPanelAnim(graphics, uiImage, 10, panelTop, 220, 110,
				animFrame, 5, animStyle);
		smallFont.drawString(graphics, TextStrings.exitQuestion, 120,
				panelTop + 25, 17);
		drawArrow(graphics, 92, panelTop + 62 + (confirmChoice ? 0 : 20),
				1, true);
		graphics.setClip(0, 0, 320, 320);
		byte leftSway = 0;
		byte rightSway = 0;
		if (confirmChoice) {
			leftSway = swayOffset;
		} else {
			rightSway = swayOffset;
		}
		largeFont.drawString(graphics, TextStrings.yesLabel,
				120, panelTop + 60 + leftSway, 17);
		largeFont.drawString(graphics, TextStrings.noLabel,
				120, panelTop + 80 + rightSway, 17);
		MathUtil.drawSoftKey(graphics, iconImage, 1);
		MathUtil.drawSoftKey(graphics, iconImage, 2);
	}

	/**
	 * Yes leaves play for the current area's stage list (-18), except that with startMode 0 it
	 * does nothing. No, or key 3, returns to the pause menu.
	 */
	public void handleExitDialogKey(int key) {
		switch (key) {
		case 5:
		case 10:
			if (confirmChoice) {
				if (GameHud.startMode == 0) {
					break;
				}
				state = -18;
				inGame = false;
			} else {
				state = -4;
			}
			break;
		case 3:
			state = -4;
			break;
		case 8:
		case 2:
			if (confirmChoice) {
				confirmChoice = false;
			} else {
				confirmChoice = true;
			}
			swayOffset = 0;
			swayDirection = false;
			break;
		}
	}

	public void handleExitDialogRelease(int key) {
	}

	private void enterQuit() {
	}

	/**
	 * Update for -7: stops music, frees the game, ends the loop and destroys the MIDlet.
	 */
	private void quitGame() {
		if (musicActive) {
			musicActive = false;
			soundManager.stop();
			soundManager.deallocate();
		}
		releaseGame();
		pause();
		midlet.destroyApp(true);
	}

	private void drawQuit(Graphics graphics) {
	}

	private void exitQuit() {
	}

	/**
	 * Entry for state -15, the 4x4 stage grid. It counts records like enterBoardSelect does and
	 * unlocks areas by requirements alone, without the story check.
	 */
	private void enterLevelIntro() {
		for (int idx = 0; idx < 16; idx++) {
			pieceLocked[idx] = 0;
		}
		if (continueLevel > 0 && !musicActive) {
			musicActive = true;
			resetSound();
			soundManager.load(0);
			soundManager.play(-1);
		}
		if (menuBgImages == null) {
			menuBgImages = new Image[6];
			menuBgImages[0] = assets.loadImage("menubg5");
			menuBgImages[1] = assets.loadImage("menubg6");
			menuBgImages[2] = assets.loadImage("menubg7");
			menuBgImages[3] = assets.loadImage("menubg8");
			menuBgImages[4] = assets.loadImage("menubg9");
			menuBgImages[5] = assets.loadImage("menushu");
		}
		if (itemIcons == null) {
			itemIcons = new Image[6];
			itemIcons[0] = assets.loadImage("icon3");
			itemIcons[1] = assets.loadImage("icon10");
			itemIcons[2] = assets.loadImage("icon11");
			itemIcons[3] = assets.loadImage("icon12");
			itemIcons[4] = assets.loadImage("icon5");
			itemIcons[5] = assets.loadImage("defen_smallxing");
		}
		if (frameImage == null) {
			frameImage = assets.loadImage("kuang");
		}
		smallStarImage = assets.loadImage("defen_smallxing2");
		int teamA = 0;
		int teamB = 0;
		int teamC = 0;
		for (int pos = 0; pos < 16; pos++) {
			if (scores[GameData.stageOrder[pos / 4][pos % 4] + 15][0] >= GameData.defaultScores[GameData.stageOrder[pos / 4][pos % 4] - 1][0]
					&& !playerNames[GameData.stageOrder[pos / 4][pos % 4] - 1][0]
							.equals("COM ")) {
				teamA++;
				teamB++;
				teamC++;
			} else if (scores[GameData.stageOrder[pos / 4][pos % 4] + 15][1] >= GameData.defaultScores[GameData.stageOrder[pos / 4][pos % 4] - 1][1]
					&& !playerNames[GameData.stageOrder[pos / 4][pos % 4] - 1][1]
							.equals("COM ")) {
				teamB++;
				teamC++;
			} else if (scores[GameData.stageOrder[pos / 4][pos % 4] + 15][2] >= GameData.defaultScores[GameData.stageOrder[pos / 4][pos % 4] - 1][2]
					&& !playerNames[GameData.stageOrder[pos / 4][pos % 4] - 1][2]
							.equals("COM ")) {
				teamC++;
			}
		}
		// Per-tier counts come from the cumulative tallies: teamA 3, teamB 5 and teamC 9 give 3, 2
		// and 4.
		teamSizes = new int[3];
		teamSizes[0] = teamA;
		teamSizes[1] = teamB - teamA;
		teamSizes[2] = teamC - teamB;
		// The area that first misses its requirements is still unlocked before the loop stops.
		for (int idx = 0; idx < 8; idx++) {
			pieceLocked[idx * 2] = 2;
			pieceLocked[idx * 2 + 1] = 2;
			if (teamA < GameData.unlockRequirements[idx][0] || teamB < GameData.unlockRequirements[idx][1]
					|| teamC < GameData.unlockRequirements[idx][2]) {
				break;
			}
		}
	}

	private void updateLevelIntro() {
	}

	private void drawLevelIntro(Graphics graphics) {
		drawBackdrop(graphics, true);
		int cell = 42;
		int cellStep = 42;
		// 42-pixel cells start at x (240 - 168) / 2 = 36 and y 70.
		int gridX = (240 - cell * 4) / 2;
		int gridY = 70;
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				graphics.setClip(gridX + col * cell, gridY + row * cellStep, 40,
						40);
				// Locked cells show itemIcons[4]. Unlocked ones show their own cell of the icon
				// strip, and the selected one cycles through the four icon images.
				switch (pieceLocked[row * 4 + col]) {
				case 0:
					graphics.drawImage(itemIcons[4], gridX + col * cell, gridY +
							row * cellStep, 0);
					break;
				case 2:
					if (row == selRow && col == selCol) {
						graphics.drawImage(itemIcons[(frameCounter % 8) / 2],
								gridX + col * cell - 40
										* (row * 4 + col), gridY + row * cellStep,
								0);
					} else {
						graphics.drawImage(itemIcons[0], gridX + col * cell - 40
								* (row * 4 + col), gridY + row * cellStep, 0);
					}
					break;
				}
			}
		}
		game.drawFrame(graphics, frameImage, gridX + selCol * cell - 4 -
				(frameCounter % 4) / 2, gridY + selRow * cellStep - 4 -
				(frameCounter % 4) / 2, cell + 7 + (frameCounter % 4) / 2 * 2,
				cellStep + 7 + (frameCounter % 4) / 2 * 2, 16710144, 16646398,
				12);
		int textY = 10;
		graphics.setClip(0, 0, 240, 320);
		animTick++;
		if (animTick > 50000) {
			animTick = 0;
		}
		if (TextStrings.stageNames[selRow * 4 + selCol].length() * smallFont.charWidth > 240) {
			for (int idx = 0; idx < 2; idx++) {
				smallFont.drawString(graphics, TextStrings.stageNames[selRow * 4 + selCol],
						-(animTick * 4)
								% (TextStrings.stageNames[selRow * 4 + selCol].length()
										* smallFont.charWidth + 50)
								+ (TextStrings.stageNames[selRow * 4 + selCol].length()
										* smallFont.charWidth + 50) * idx, textY, 20);
			}
		} else {
			smallFont.drawString(graphics, TextStrings.stageNames[selRow * 4 + selCol], 120,
					textY, 17);
		}
		// Bottom bar: three small star cells, each with its per-tier count.
		int barX = 70;
		int barYPos = 294;
		MathUtil.drawPanel(graphics, uiImage, barX, barYPos, 100, 16);
		for (int idx = 0; idx < 3; idx++) {
			graphics.setClip(barX + 6 + idx * 30, barYPos + 2, 10, 12);
			graphics.drawImage(itemIcons[5], barX + 6 + idx * 30 - (2 - idx) * 10,
					barYPos + 2, 0);
			graphics.setClip(barX, barYPos, 100, 16);
			largeFont.drawString(graphics, new StringBuffer().append("").append(
					teamSizes[idx]).toString(), barX + 6 + idx * 30 + 20, barYPos,
					17);
		}
		MathUtil.drawSoftKey(graphics, iconImage, 2);
		MathUtil.drawSoftKey(graphics, iconImage, 1);
	}

	private void exitBoardGrid() {
		itemIcons = null;
		frameImage = null;
		smallStarImage = null;
	}

	/**
	 * Keys 2/8 and 4/6 move the row and column with wrap over 0 to 3. Key 3 returns to the menu on
	 * row 3, and keys 5 or 10 open the score cards (-16) for an unlocked stage.
	 */
	private void handleBoardGridKey(int key) {
		switch (key) {
		case 2:
			selRow--;
			if (selRow < 0) {
				selRow = 3;
			}
			animTick = -15;
			break;
		case 8:
			selRow++;
			if (selRow > 3) {
				selRow = 0;
			}
			animTick = -15;
			break;
		case 4:
			selCol--;
			if (selCol < 0) {
				selCol = 3;
			}
			animTick = -15;
			break;
		case 6:
			selCol++;
			if (selCol > 3) {
				selCol = 0;
			}
			animTick = -15;
			break;
		case 3:
			menuCursor = 3;
			state = -4;
			break;
		case 5:
		case 10:
			if (pieceLocked[selRow * 4 + selCol] == 2) {
				state = -16;
			}
			break;
		}
	}

	private void handleBoardGridRelease(int key) {
	}

	/**
	 * Entry for -16, the score cards of the selected stage.
	 */
	public void loadBoardView() {
		if (menuBgImages == null) {
			menuBgImages = new Image[6];
			menuBgImages[0] = assets.loadImage("menubg5");
			menuBgImages[1] = assets.loadImage("menubg6");
			menuBgImages[2] = assets.loadImage("menubg7");
			menuBgImages[3] = assets.loadImage("menubg8");
			menuBgImages[4] = assets.loadImage("menubg9");
			menuBgImages[5] = assets.loadImage("menushu");
		}
		if (bigStarImage == null) {
			bigStarImage = assets.loadImage("defen_bigxing2");
		}
		sparkImage = assets.loadImage("texiao10");
		effectState = new int[3][3];
		effectX = new int[3][3];
		effectY = new int[3][3];
	}

	public void updateBoardView() {
	}

	public void exitBoardView() {
		bigStarImage = null;
		effectState = (int[][]) null;
		effectX = (int[][]) null;
		effectY = (int[][]) null;
		sparkImage = null;
	}

	public void drawBoardView(Graphics graphics) {
		drawBackdrop(graphics, true);
		graphics.setClip(0, 0, 240, 320);
		animTick++;
		if (animTick > 50000) {
			animTick = 0;
		}
		if (TextStrings.stageNames[selRow * 4 + selCol].length() * smallFont.charWidth > 240) {
			for (int idx = 0; idx < 2; idx++) {
				smallFont.drawString(graphics, TextStrings.stageNames[selRow * 4 + selCol],
						-(animTick * 4)
								% (TextStrings.stageNames[selRow * 4 + selCol].length()
										* smallFont.charWidth + 50)
								+ (TextStrings.stageNames[selRow * 4 + selCol].length()
										* smallFont.charWidth + 50) * idx, 10, 20);
			}
		} else {
			smallFont.drawString(graphics, TextStrings.stageNames[selRow * 4 + selCol], 120, 10,
					17);
		}
		int cardW = 60;
		int gap = 3;
		int cardH = 120;
		int startX = (240 - cardW * 3 - gap * 2) / 2;
		int cardY = 80;
		// Three cards show board columns 0, 1 and 2. Card c draws star group (2 - c) * 4 with 3 -
		// c sparkles, using the same countdowns as drawTransition.
		for (int card = 0; card < 3; card++) {
			MathUtil
					.drawPanel(graphics, uiImage, startX + card * gap + card * cardW,
							cardY, cardW, cardH);
			graphics.setColor(16762984);
			graphics.fillArc(startX + card * gap + card * cardW + cardW / 2 - 24,
					cardY + 12, 48, 48, 0, 360);
			graphics.setColor(16774504);
			graphics.fillArc(startX + card * gap + card * cardW + cardW / 2 - 20,
					cardY + 15, 40, 40, 0, 360);
			graphics.setClip(startX + card * gap + card * cardW + cardW / 2 - 12,
					cardY + 18, 24, 34);
			graphics.drawImage(bigStarImage, startX + card * gap + card * cardW +
					cardW / 2 - 12 - ((2 - card) * 4 + (frameCounter % 8) / 2)
							* 24, cardY + 18, 0);
			for (int slot = 0; slot < 3 - card; slot++) {
				if (effectState[card][slot] < 1) {
					if (MathUtil.random(100) < 30) {
						effectState[card][slot] = 10;
						effectX[card][slot] = startX + card * gap + card * cardW +
								cardW / 2 - 20 + MathUtil.random(24);
						effectY[card][slot] = cardY + 10 + MathUtil.random(32);
					}
				} else if (effectState[card][slot] == 9) {
					ClipUtil.applyClip(graphics, effectX[card][slot],
							effectY[card][slot], 16, 16);
					graphics.drawImage(sparkImage, effectX[card][slot] - 16,
							effectY[card][slot], 0);
					effectState[card][slot]--;
				} else if (effectState[card][slot] == 10
						|| effectState[card][slot] == 8) {
					ClipUtil.applyClip(graphics, effectX[card][slot],
							effectY[card][slot], 16, 16);
					graphics.drawImage(sparkImage, effectX[card][slot],
							effectY[card][slot], 0);
					effectState[card][slot]--;
				} else {
					effectState[card][slot]--;
				}
			}
			graphics.setClip(0, 0, 240, 320);
			largeFont.drawString(graphics, new StringBuffer().append("").append(
					scores[GameData.stageOrder[selRow][selCol] - 1 + 16][card])
					.toString(), startX + card * gap + card * cardW + cardW / 2,
					cardY + 75, 17);
			// A "COM " name is drawn with a leading space.
			largeFont
					.drawString(
							graphics,
							new StringBuffer()
									.append(
											playerNames[GameData.stageOrder[selRow][selCol] - 1][card]
													.equals("COM ") ? " " : "")
									.append(
											playerNames[GameData.stageOrder[selRow][selCol] - 1][card])
									.toString(), startX + card * gap + card * cardW
									+ cardW / 2, cardY + 95, 17);
		}
		MathUtil.drawSoftKey(graphics, iconImage, 2);
	}

	public void handleBoardViewKey(int key) {
		switch (key) {
		case 3:
			state = -15;
			break;
		}
	}

	public void handleBoardViewRelease(int key) {
	}

	/**
	 * Record layout in store "Game1": record 1 holds continueLevel as a byte and saveString as
	 * UTF, and record 2 the nine progress bytes. Records 3 to 18 hold the three ints of
	 * scores[slot - 3]. Records 19 to 34 hold the three names of playerNames[slot - 19], then the
	 * ints of scores[slot - 3] (rows 16 to 31).
	 */
	public void saveData(int slot) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream stream1 = new DataOutputStream(stream);
		try {
			if (slot == 1) {
				stream1.writeByte(continueLevel);
				stream1.writeUTF(saveString);
			} else if (slot == 2) {
				for (int idx = 0; idx < 9; idx++) {
					stream1.writeByte(progress[idx]);
				}
			} else if (slot > 2 && slot < 19) {
				stream1.writeInt(scores[slot - 3][0]);
				stream1.writeInt(scores[slot - 3][1]);
				stream1.writeInt(scores[slot - 3][2]);
			} else if (slot > 18 && slot < 35) {
				stream1.writeUTF(playerNames[slot - 19][0]);
				stream1.writeUTF(playerNames[slot - 19][1]);
				stream1.writeUTF(playerNames[slot - 19][2]);
				stream1.writeInt(scores[slot - 3][0]);
				stream1.writeInt(scores[slot - 3][1]);
				stream1.writeInt(scores[slot - 3][2]);
			}
		} catch (Exception ex) {
		}
		// A write error is swallowed and whatever bytes were written are still stored; a slot
		// outside 1 to 34 stores an empty record.
		recordStore.write("Game1", slot, stream.toByteArray());
	}

	/**
	 * Mirrors saveData. It returns false if the record is missing or reading throws, and any
	 * fields read before a failure keep their new values.
	 */
	public boolean loadData(int slot) {
		try {
			byte[] data = recordStore.read("Game1", slot);
			if (data == null) {
				return false;
			}
			DataInputStream stream = new DataInputStream(
					new ByteArrayInputStream(data));
			if (slot == 1) {
				continueLevel = stream.readByte();
				saveString = stream.readUTF();
			} else if (slot == 2) {
				for (int idx = 0; idx < 9; idx++) {
					progress[idx] = stream.readByte();
				}
			} else if (slot > 2 && slot < 19) {
				scores[slot - 3][0] = stream.readInt();
				scores[slot - 3][1] = stream.readInt();
				scores[slot - 3][2] = stream.readInt();
			} else if (slot > 18 && slot < 35) {
				playerNames[slot - 19][0] = stream.readUTF();
				playerNames[slot - 19][1] = stream.readUTF();
				playerNames[slot - 19][2] = stream.readUTF();
				scores[slot - 3][0] = stream.readInt();
				scores[slot - 3][1] = stream.readInt();
				scores[slot - 3][2] = stream.readInt();
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Inserts value into the descending three-entry list scores[mode] at the first entry it equals
	 * or beats, shifting lower entries down and dropping the last, then saves record mode + 3. For
	 * example, [500, 300, 100] with 300 becomes [500, 300, 300], and a value below all three
	 * changes nothing.
	 */
	public void recordScore(int mode, int value) {
		byte position = -1;
		for (byte idx = 0; idx < scores[mode].length; idx++) {
			if (value >= scores[mode][idx]) {
				position = idx;
				break;
			}
		}
		if (position > -1) {
			for (int idx = scores[mode].length - 1; idx > position; idx--) {
				scores[mode][idx] = scores[mode][idx - 1];
			}
			scores[mode][position] = value;
			saveData(mode + 3);
		}
		System.out
				.println(new StringBuffer().append(mode).append(":").append(
						scores[mode][0]).append(",").append(scores[mode][1])
						.append(",").append(scores[mode][2]).toString());
	}

	/**
	 * Reads name + ".txt" in one block sized by available(). Returns an empty string if anything
	 * fails, including a missing resource. The bytes kept, the low bytes of the UTF-16LE text,
	 * are read as ISO-8859-1.
	 */
	public String readResource(String name, int mode) {
		InputStream resourceStream = getClass()
				.getResourceAsStream(
						new StringBuffer().append(name).append(".txt")
								.toString());
		String text;
		try {
			System.out.println(resourceStream.available());
			byte[] bytes = new byte[resourceStream.available()];
			new DataInputStream(resourceStream).readFully(bytes);
			int kept = 0;
			int start = 0;
			if (mode == 0) {
				start = 2;
			}
			// skip the first two bytes in mode 0 and drop all zero bytes
			for (int idx = start; idx < bytes.length; idx++) {
				if (bytes[idx] != 0) {
					bytes[kept] = bytes[idx];
					kept++;
				}
			}
			// For example, mode 0 bytes {b0, b1, 65, 0, 66, 0} pack to {65, 66}, the text "AB".
			byte[] packed = new byte[kept];
			for (int idx = 0; idx < packed.length; idx++) {
				packed[idx] = bytes[idx];
			}
			resourceStream.close();
			text = new String(packed, "ISO-8859-1");
		} catch (Exception ex) {
			ex.printStackTrace();
			return "";
		}
		if (text != null) {
			return text;
		}
		return "";
	}

	/**
	 * Splits the text into up to 80 fields and assigns them to TextStrings by position.
	 */
	public void parseLevelData(String text) {
		int length = text.length();
		int start = 0;
		String[][] fields = new String[80][1];
		int fieldIndex = 0;
		int column = 0;
		for (int pos = 0; pos < length; pos++) {
			String piece = text.substring(pos, pos + 1);
			// A field ends at any character that trims to nothing but is not a space, such as a
			// line feed or a tab. The following character is skipped as well, so each separator is
			// taken as two characters: "Yes\r\nNo\r\n" gives "Yes" and "No". Text after the last
			// separator is dropped, and an 81st field throws ArrayIndexOutOfBoundsException.
			if (piece.trim().equals("") && piece.indexOf(" ") == -1) {
				fields[fieldIndex][column] = text.substring(start, pos);
				System.out.println(new StringBuffer().append(fieldIndex + 1)
						.append(":").append(fields[fieldIndex][column])
						.toString());
				start = pos + 2;
				pos++;
				column = 0;
				fieldIndex++;
			}
		}
		// Fields 0 to 7 are single labels and messages, 8 to 23 the 4x4 stage descriptions, 24 to
		// 28 the titles, 29 to 44 the stage names, and 45 to 47 the on, off and music labels.
		TextStrings.yesLabel = fields[0][0];
		TextStrings.noLabel = fields[1][0];
		TextStrings.titleText = fields[2][0];
		TextStrings.soundQuestion = fields[3][0];
		TextStrings.pauseMessage = fields[4][0];
		TextStrings.volumeLabel = fields[5][0];
		TextStrings.unlockIntro = fields[6][0];
		TextStrings.aboutText = fields[7][0];
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				TextStrings.stageDescriptions[row][col] = fields[8 + row * 4 + col][0];
			}
		}
		for (int idx = 0; idx < 5; idx++) {
			TextStrings.titles[idx] = fields[24 + idx][0];
		}
		for (int idx = 0; idx < 16; idx++) {
			TextStrings.stageNames[idx] = fields[29 + idx][0];
		}
		TextStrings.onLabel = fields[45][0];
		TextStrings.offLabel = fields[46][0];
		TextStrings.musicLabel = fields[47][0];
		// Main menu row text comes from field 75, then fields 48 to 54; the pause menu reuses
		// fields 50 and 51 between its own fields 55 and 56.
		TextStrings.mainMenuItems[0] = fields[75][0];
		for (int idx = 1; idx < 8; idx++) {
			TextStrings.mainMenuItems[idx] = fields[47 + idx][0];
		}
		TextStrings.pauseMenuItems[0] = fields[55][0];
		TextStrings.pauseMenuItems[1] = fields[50][0];
		TextStrings.pauseMenuItems[2] = fields[51][0];
		TextStrings.pauseMenuItems[3] = fields[56][0];
		TextStrings.textDialog = fields[57][0];
		TextStrings.title = fields[58][0];
		TextStrings.header = fields[59][0];
		TextStrings.yesPrompt = fields[60][0];
		TextStrings.noPrompt = fields[61][0];
		TextStrings.exitQuestion = fields[62][0];
		for (int idx = 0; idx < 8; idx++) {
			TextStrings.levelStories[idx] = fields[63 + idx][0];
		}
		for (int idx = 0; idx < 4; idx++) {
			TextStrings.unlockParts[idx] = fields[71 + idx][0];
		}
		TextStrings.confirmTexts[0] = fields[76][0];
		TextStrings.confirmTexts[1] = fields[77][0];
		TextStrings.text78 = fields[78][0];
		// The last field, 79, supplies TextStrings.letters as characters.
		TextStrings.letters = fields[79][0].toCharArray();
		String[][] unusedFields = (String[][]) null;
	}

	/**
	 * Draws image in vertical slices period pixels wide, raising each by a wave offset that
	 * bounces between 0 and span, as drawScrollingText does per character.
	 */
	public void drawScrollingImage(Graphics graphics, Image image, int x, int y,
			int clipY, int clipH, int period, int span, int speed) {
		if (speed < 0) {
			waveOffset = frameCounter * -speed % (span * 2);
		} else if (speed > 0) {
			waveOffset = frameCounter / speed % (span * 2);
		} else {
			waveOffset = frameCounter % (span * 2);
		}
		if (waveOffset > span - 1) {
			waveOffset = span * 2 - waveOffset;
			waveForward = true;
		} else {
			waveForward = false;
		}
		for (int col = 0; col < image.getWidth() / period + 1; col++) {
			graphics.setClip(x + col * period, clipY - waveOffset, period, clipH);
			graphics.drawImage(image, x, y - waveOffset, 0);
			if (waveForward) {
				waveOffset++;
				if (waveOffset > span) {
					waveOffset = span * 2 - waveOffset;
					waveForward = false;
				}
			} else {
				waveOffset--;
				if (waveOffset < 0) {
					waveOffset = 1;
					waveForward = true;
				}
			}
		}
	}

	/**
	 * Draws text one character at a time, raising each by waveOffset * amp. The first offset comes
	 * from frameCounter % (span * 2) folded into 0 to span, and each next character steps it one
	 * further, bouncing at 0 and span. With span 4 at frameCounter 6, the offsets are 2, 3, 4, 3,
	 * 2, 1, 0, 1. A negative speed multiplies frameCounter and a positive one divides it; the
	 * shared wave fields are recomputed on every call.
	 */
	private void drawScrollingText(Graphics graphics, BitmapFont font,
			String text, int x, int y, int gapX, int span, int amp, int speed) {
		if (speed < 0) {
			waveOffset = frameCounter * -speed % (span * 2);
		} else if (speed > 0) {
			waveOffset = frameCounter / speed % (span * 2);
		} else {
			waveOffset = frameCounter % (span * 2);
		}
		if (waveOffset > span - 1) {
			waveOffset = span * 2 - waveOffset;
			waveForward = true;
		} else {
			waveForward = false;
		}
		for (int idx = 0; idx < text.length(); idx++) {
			font.drawString(graphics, text.substring(idx, 1 + idx), x + idx
					* font.charWidth + idx * gapX, y - waveOffset * amp, 0);
			if (waveForward) {
				waveOffset++;
				if (waveOffset > span) {
					waveOffset = span * 2 - waveOffset;
					waveForward = false;
				}
			} else {
				waveOffset--;
				if (waveOffset < 0) {
					waveOffset = 1;
					waveForward = true;
				}
			}
		}
	}

	/**
	 * Draws one cell of arrowImage through a clip. Directions 0 and 2 use 12x9 cells, with
	 * direction 2 taken from the row 9 pixels down; directions 1 and 3 use 9x18 cells at x 33 or
	 * 51 and 24 or 42. The enabled flag picks the first or second cell of each pair.
	 */
	void drawArrow(Graphics graphics, int x, int y, int direction,
			boolean enabled) {
		switch (direction) {
		case 0:
			if (enabled) {
				graphics.setClip(x, y + 3, 12, 9);
				graphics.drawImage(arrowImage, x, y + 3, 0);
			} else {
				graphics.setClip(x, y + 3, 12, 9);
				graphics.drawImage(arrowImage, x - 12, y + 3, 0);
			}
			break;
		case 1:
			if (enabled) {
				graphics.setClip(x, y - 3, 9, 18);
				graphics.drawImage(arrowImage, x - 33, y - 3, 0);
			} else {
				graphics.setClip(x, y - 3, 9, 18);
				graphics.drawImage(arrowImage, x - 51, y - 3, 0);
			}
			break;
		case 2:
			if (enabled) {
				graphics.setClip(x, y + 3, 12, 9);
				graphics.drawImage(arrowImage, x, y - 9 + 3, 0);
			} else {
				graphics.setClip(x, y + 3, 12, 9);
				graphics.drawImage(arrowImage, x - 12, y - 9 + 3, 0);
			}
			break;
		case 3:
			if (enabled) {
				graphics.setClip(x, y - 3, 9, 18);
				graphics.drawImage(arrowImage, x - 24, y - 3, 0);
			} else {
				graphics.setClip(x, y - 3, 9, 18);
				graphics.drawImage(arrowImage, x - 42, y - 3, 0);
			}
			break;
		}
	}

	/**
	 * Draws count arcs of arc degrees each, spread evenly from phase, keeping the gap in
	 * hundredths of a degree to limit rounding. arc 60 with count 3 gives gap 6000 and starts at
	 * phase, phase + 120 and phase + 240; count 0 throws ArithmeticException.
	 */
	void drawArcRing(Graphics graphics, int x, int y, int w, int h,
			int color, int arc, int count, int phase) {
		int gap = ((360 - arc * count) * 100) / count;
		int startAngle = phase % 360;
		graphics.setColor(color);
		for (int idx = 0; idx < count; idx++) {
			graphics.fillArc(x, y, w, h, startAngle + arc * idx + (gap * idx)
					/ 100, arc);
		}
	}

	/**
	 * Uses the same splitting as parseLevelData, with up to 30 fields, and copies the first
	 * moreGamesText.length (21) into moreGamesText. Entry 0 is the header, 1 the first button, 2
	 * and 5 the link-screen texts, and 3 and 4 the link-screen buttons; for game code c, entries 7
	 * + 3c and 8 + 3c are the description and the second button.
	 */
	public void parseMoreGames(String text) {
		int length = text.length();
		int start = 0;
		String[][] fields = new String[30][1];
		int fieldIndex = 0;
		int column = 0;
		for (int pos = 0; pos < length; pos++) {
			String piece = text.substring(pos, pos + 1);
			if (piece.trim().equals("") && piece.indexOf(" ") == -1) {
				fields[fieldIndex][column] = text.substring(start, pos);
				System.out.println(new StringBuffer().append(fieldIndex + 1)
						.append(":").append(fields[fieldIndex][column])
						.toString());
				start = pos + 2;
				pos++;
				column = 0;
				fieldIndex++;
			}
		}
		for (int idx = 0; idx < moreGamesText.length; idx++) {
			moreGamesText[idx] = fields[idx][0];
		}
		String[][] unusedFields = (String[][]) null;
	}

	/**
	 * "BEJ,TET" gives {"BEJ", "TET"} and "BEJ," gives {"BEJ", ""}; null or empty input gives null.
	 * Parts are not trimmed.
	 */
	private String[] splitCsv(String text) {
		if (text == null || text.equals("")) {
			return null;
		}
		Vector vector = new Vector();
		do {
			if (text.indexOf(',') != -1) {
				vector.addElement(text.substring(0, text.indexOf(',')));
				text = text.substring(text.indexOf(',') + 1);
			} else {
				vector.addElement(text);
				text = null;
			}
		} while (text != null);
		String[] parts = new String[vector.size()];
		for (int idx = 0; idx < parts.length; idx++) {
			parts[idx] = (String) vector.elementAt(idx);
		}
		return parts;
	}

	/**
	 * Mode 1 always shows the second button, ties the first button and its link to buyUri, and
	 * ties the second link to catUri. Mode 2 ties button and link 0 to buyUri and button and link
	 * 1 to catUri. Mode 3 shows only the second button, without a link; for example, mode 2 with
	 * only catUri gives {false, true, false, true}.
	 */
	private void setMoreGameFlags(int index, int mode, String buyUri,
			String catUri) {
		switch (mode) {
		case 1:
			if (buyUri != null && catUri != null) {
				moreGamesFlags[index][0] = true;
				moreGamesFlags[index][1] = true;
				moreGamesFlags[index][2] = true;
				moreGamesFlags[index][3] = true;
			} else if (buyUri != null) {
				moreGamesFlags[index][0] = true;
				moreGamesFlags[index][1] = true;
				moreGamesFlags[index][2] = true;
				moreGamesFlags[index][3] = false;
			} else if (catUri != null) {
				moreGamesFlags[index][0] = false;
				moreGamesFlags[index][1] = true;
				moreGamesFlags[index][2] = false;
				moreGamesFlags[index][3] = true;
			} else {
				moreGamesFlags[index][0] = false;
				moreGamesFlags[index][1] = true;
				moreGamesFlags[index][2] = false;
				moreGamesFlags[index][3] = false;
			}
			break;
		case 2:
			if (buyUri != null && catUri != null) {
				moreGamesFlags[index][0] = true;
				moreGamesFlags[index][1] = true;
				moreGamesFlags[index][2] = true;
				moreGamesFlags[index][3] = true;
			} else if (buyUri != null) {
				moreGamesFlags[index][0] = true;
				moreGamesFlags[index][1] = false;
				moreGamesFlags[index][2] = true;
				moreGamesFlags[index][3] = false;
			} else if (catUri != null) {
				moreGamesFlags[index][0] = false;
				moreGamesFlags[index][1] = true;
				moreGamesFlags[index][2] = false;
				moreGamesFlags[index][3] = true;
			} else {
				moreGamesFlags[index][0] = false;
				moreGamesFlags[index][1] = false;
				moreGamesFlags[index][2] = false;
				moreGamesFlags[index][3] = false;
			}
			break;
		case 3:
			moreGamesFlags[index][0] = false;
			moreGamesFlags[index][1] = true;
			moreGamesFlags[index][2] = false;
			moreGamesFlags[index][3] = false;
			break;
		}
	}

	/**
	 * Entry for -22. It stops music, then for each code loads its /moregames/<code>.png icon (a
	 * failed load leaves null) and reads MG_BUYURI_<code> and MG_CATURI_<code>. It parses
	 * /moregames/<language>.txt, builds the flags for each listed game and lays out the first one.
	 */
	private void enterMoreGames() {
		if (musicActive) {
			musicActive = false;
			soundManager.stop();
			soundManager.deallocate();
		}
		moreGamesList = new ItemList();
		moreGamesStage = 0;
		if (supportsMidp2) {
			moreGamesSel = 0;
		} else {
			moreGamesSel = 1;
		}
		moreGamesItem = 0;
		moreGamesBuyUri = new String[moreGameCodes.length];
		moreGamesCatUri = new String[moreGameCodes.length];
		moreGamesIcons = new Image[moreGameCodes.length];
		moreGamesText = new String[6 + moreGameCodes.length * 3];
		for (int idx = 0; idx < moreGameCodes.length; idx++) {
			try {
				moreGamesIcons[idx] = Image.createImage(new StringBuffer()
						.append("/moregames/").append(
								moreGameCodes[idx].toLowerCase()).append(".png")
						.toString());
			} catch (Exception ex) {
			}
			moreGamesBuyUri[idx] = midlet.getProperty(new StringBuffer().append(
					"MG_BUYURI_").append(moreGameCodes[idx]).toString());
			moreGamesCatUri[idx] = midlet.getProperty(new StringBuffer().append(
					"MG_CATURI_").append(moreGameCodes[idx]).toString());
		}
		parseMoreGames(readResource(new StringBuffer().append(
				"/moregames/").append(TextStrings.languageCodes[languageIndex]).toString(),
				0));
		moreGamesFlags = new boolean[moreGamesCount][4];
		for (int idx = 0; idx < moreGamesCount; idx++) {
			setMoreGameFlags(idx, implType,
					moreGamesBuyUri[moreGamesIndexes[idx]],
					moreGamesCatUri[moreGamesIndexes[idx]]);
		}
		animTick = -15;
		layoutMoreGames(true);
		blinkTimers = new byte[2];
	}

	/**
	 * Text is set at full size so that it wraps to the width, then each panel is shrunk to its
	 * text height plus 5. Stage 0 shows the game's description and second-button text, picking
	 * button 0 when resetChoice is set and that button is shown, else button 1; later stages show
	 * the link-screen text.
	 */
	private void layoutMoreGames(boolean resetChoice) {
		menuPanel.setSize(234, 300);
		moreGamesList.setSize(114, 300);
		if (moreGamesStage == 0) {
			if (resetChoice) {
				if (moreGamesFlags[moreGamesItem][0]) {
					moreGamesSel = 0;
				} else {
					moreGamesSel = 1;
				}
			}
			menuPanel.setText(moreGamesText[7 + moreGamesIndexes[moreGamesItem] * 3]);
			moreGamesList.setText(moreGamesText[8 + moreGamesIndexes[moreGamesItem]
					* 3]);
		} else if (supportsMidp2) {
			menuPanel.setText(moreGamesText[5]);
		} else {
			menuPanel.setText(moreGamesText[2]);
		}
		menuPanel.setSize(234, menuPanel.textHeight() + 5);
		moreGamesList.setSize(114, moreGamesList.textHeight() + 5);
	}

	private void updateMoreGames() {
		animTick++;
		if (animTick > 50000) {
			animTick = 0;
		}
		for (int idx = 0; idx < 2; idx++) {
			if (blinkTimers[idx] > 0) {
				blinkTimers[idx]--;
			}
		}
	}

	/**
	 * The header scrolls like stage names when too wide. Stage 0 shows the icon, arrows when
	 * several games are listed, the description, and the buttons allowed by flags 0 and 1, with
	 * the selected one filled. A link stage shows two buttons when supportsMidp2 is true and just
	 * its text otherwise.
	 */
	private void drawMoreGames(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(611190);
		graphics.fillRect(0, 0, 240, 20);
		if (moreGamesText[0].length() * smallFont.charWidth > 240) {
			for (int idx = 0; idx < 2; idx++) {
				smallFont.drawString(graphics, moreGamesText[0],
						-(animTick * 4)
								% (moreGamesText[0].length() * smallFont.charWidth + 50)
								+ (moreGamesText[0].length() * smallFont.charWidth + 50)
								* idx, 2, 20);
			}
		} else {
			smallFont.drawString(graphics, moreGamesText[0], 120, 2, 17);
		}
		int topY = 40;
		if (moreGamesStage == 0) {
			graphics.drawImage(moreGamesIcons[moreGamesIndexes[moreGamesItem]],
					120, topY, 17);
			if (moreGamesCount > 1) {
				drawArrow(graphics, 120 - moreGamesIcons[moreGamesIndexes[moreGamesItem]]
						.getWidth() / 2 - 18, topY
						+ moreGamesIcons[moreGamesIndexes[moreGamesItem]]
								.getHeight() / 2 - 7, 3, blinkTimers[0] > 0);
				drawArrow(graphics, 120 + moreGamesIcons[moreGamesIndexes[moreGamesItem]]
						.getWidth() / 2 + 10, topY
						+ moreGamesIcons[moreGamesIndexes[moreGamesItem]]
								.getHeight() / 2 - 7, 1, blinkTimers[1] > 0);
			}
			graphics.setClip(0, 0, 240, 320);
			int yA = topY
					+ (moreGamesIcons[moreGamesIndexes[moreGamesItem]]
							.getHeight() + 14);
			menuPanel.draw(graphics, 3, yA, 11623424, 0);
			int yB = yA + (menuPanel.textHeight() + 8);
			if (moreGamesFlags[moreGamesItem][0]) {
				if (moreGamesSel == 0) {
					graphics.setColor(87174);
					graphics.fillRect(60, yB, 120, 20);
					graphics.setColor(6922441);
					graphics.fillRect(60, yB, 120, 1);
					graphics.fillRect(60, yB, 1, 20);
				} else {
					graphics.setColor(87174);
					graphics.drawRect(60, yB, 120, 20);
				}
				largeFont.drawString(graphics, moreGamesText[1], 120, yB + 2, 17);
				yB += 24;
				MathUtil.drawSoftKey(graphics, iconImage, 1);
			}
			if (moreGamesFlags[moreGamesItem][1]) {
				graphics.setClip(0, 0, 240, 320);
				if (moreGamesSel == 1) {
					graphics.setColor(87174);
					graphics.fillRect(60, yB, 120, moreGamesList.textHeight());
					graphics.setColor(6922441);
					graphics.fillRect(60, yB, 120, 1);
					graphics.fillRect(60, yB, 1, moreGamesList.textHeight());
				} else {
					graphics.setColor(87174);
					graphics.drawRect(60, yB, 120, moreGamesList.textHeight());
				}
				moreGamesList.draw(graphics, 62, yB, 11623424, 0);
				MathUtil.drawSoftKey(graphics, iconImage, 1);
			}
		} else if (supportsMidp2) {
			int yC = 32;
			menuPanel.draw(graphics, 3, yC, 11623424, 0);
			int yD = yC + (menuPanel.textHeight() + 5);
			if (moreGamesSel == 0) {
				graphics.setColor(87174);
				graphics.fillRect(60, yD, 120, 20);
				graphics.drawRect(60, yD + 24, 120, 20);
				graphics.setColor(6922441);
				graphics.fillRect(60, yD, 120, 1);
				graphics.fillRect(60, yD, 1, 20);
			} else {
				graphics.setColor(87174);
				graphics.fillRect(60, yD + 24, 120, 20);
				graphics.drawRect(60, yD, 120, 20);
				graphics.setColor(6922441);
				graphics.fillRect(60, yD + 24, 120, 1);
				graphics.fillRect(60, yD + 24, 1, 20);
			}
			largeFont.drawString(graphics, moreGamesText[3], 120, yD + 2, 17);
			largeFont.drawString(graphics, moreGamesText[4], 120, yD + 24 + 2, 17);
			MathUtil.drawSoftKey(graphics, iconImage, 1);
		} else {
			menuPanel.draw(graphics, 3, 32, 11623424, 0);
		}
		MathUtil.drawSoftKey(graphics, iconImage, 2);
	}

	private void exitMoreGames() {
		moreGamesText = null;
		moreGamesBuyUri = null;
		moreGamesCatUri = null;
		moreGamesIcons = null;
		moreGamesText = null;
		blinkTimers = null;
		moreGamesList = null;
		moreGamesFlags = (boolean[][]) null;
	}

	private void handleMoreGamesKey(int key) {
		switch (key) {
		case 5:
		case 10:
			if (moreGamesStage == 0) {
				// A game with neither button shown ignores the selection.
				if (!moreGamesFlags[moreGamesItem][0]
						&& !moreGamesFlags[moreGamesItem][1]) {
					break;
				}
				// supportsMidp2 now holds whether the chosen button's screen may open a link, and
				// the stage becomes the button number plus 1.
				if (moreGamesFlags[moreGamesItem][moreGamesSel + 2]) {
					supportsMidp2 = true;
				} else {
					supportsMidp2 = false;
				}
				moreGamesStage = (byte) ++moreGamesSel;
				moreGamesSel = 0;
				layoutMoreGames(false);
			} else if (moreGamesStage == 1) {
				// On a link screen, row 0 opens that button's URI and row 1 returns to stage 0
				// with that button selected; without a link, only key 3 goes back.
				if (supportsMidp2) {
					if (moreGamesSel == 0) {
						midlet.openUrl(moreGamesBuyUri[moreGamesIndexes[moreGamesItem]]);
					} else {
						moreGamesSel = (byte) (moreGamesStage - 1);
						moreGamesStage = 0;
					}
					layoutMoreGames(false);
				}
			} else if (supportsMidp2) {
				if (moreGamesSel == 0) {
					midlet.openUrl(moreGamesCatUri[moreGamesIndexes[moreGamesItem]]);
				} else {
					moreGamesSel = (byte) (moreGamesStage - 1);
					moreGamesStage = 0;
				}
				layoutMoreGames(false);
			}
			break;
		case 3:
			if (moreGamesStage == 0) {
				state = -4;
			} else {
				moreGamesSel = (byte) (moreGamesStage - 1);
				moreGamesStage = 0;
				layoutMoreGames(false);
			}
			break;
		// Keys 8 and 2 switch rows, on stage 0 only when both buttons show; keys 6 and 4 cycle
		// through the games with wrap, flash an arrow and lay out again.
		case 8:
		case 2:
			if (moreGamesStage == 0) {
				if (moreGamesFlags[moreGamesItem][0] && moreGamesFlags[moreGamesItem][1]) {
					moreGamesSel = (byte) (++moreGamesSel % 2);
				}
			} else {
				moreGamesSel = (byte) (++moreGamesSel % 2);
			}
			break;
		case 6:
			if (moreGamesStage == 0 && moreGamesCount > 1) {
				moreGamesItem++;
				if (moreGamesItem > moreGamesCount - 1) {
					moreGamesItem = 0;
				}
				blinkTimers[1] = 3;
				layoutMoreGames(true);
			}
			break;
		case 4:
			if (moreGamesStage == 0 && moreGamesCount > 1) {
				moreGamesItem--;
				if (moreGamesItem < 0) {
					moreGamesItem = (byte) (moreGamesCount - 1);
				}
				blinkTimers[0] = 3;
				layoutMoreGames(true);
			}
			break;
		}
	}
}
