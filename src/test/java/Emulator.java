import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;

import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;

/**
 * Starts the real MainMIDlet inside MicroEmulator without a window and drives it with key codes
 * through GameCanvas.keyPressed/keyReleased, as the host does. One MIDlet per test JVM.
 */
public final class Emulator {

	static GameCanvas canvas;

	/** Starts the MIDlet on a 240x320 device, with the application properties of the given JAD if any. */
	static GameCanvas start(String jad) throws Exception {
		System.setProperty("java.awt.headless", "true");
		String[] args = jad == null
				? new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "MainMIDlet" }
				: new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "MainMIDlet", "--propertiesjad", jad };
		Headless.main(args);
		DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
			public void repaintInvoked(MutableImage image) {
				holdPaint();
			}
		});
		waitFor("the canvas", new Condition() {
			public boolean holds() {
				return GameCanvas.game != null && GameCanvas.game.game != null;
			}
		}, 20000);
		canvas = GameCanvas.game.game;
		return canvas;
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition c, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.state
						+ ", game state " + (GameCanvas.game == null ? -1 : GameCanvas.game.state) + ")");
			}
			if (lockstep) {
				frames(1);
			} else {
				Thread.sleep(5);
			}
		}
	}

	/**
	 * While on, the game is held in the paint that ends each frame, after its update, until
	 * frames() lets the next frame run: a test that steers by what it sees reads a whole frame
	 * and its keys reach the next one, however busy the machine is.
	 */
	static volatile boolean lockstep;
	static final Object paintLock = new Object();
	static int paints;
	static int released;
	static boolean holding;

	/** Called by the host after each paint of the screen, on the thread that the game's serviceRepaints waits for. */
	static void holdPaint() {
		synchronized (paintLock) {
			int paint = ++paints;
			paintLock.notifyAll();
			while (lockstep && paint > released) {
				holding = true;
				try {
					paintLock.wait();
				} catch (InterruptedException e) {
					return;
				} finally {
					holding = false;
				}
			}
		}
	}

	static void waitForScreen(final int screen) throws InterruptedException {
		waitFor("screen " + screen, new Condition() {
			public boolean holds() {
				return GameCanvas.lastState == screen;
			}
		}, 30000);
	}

	/** Lets n frames of the game loop pass. */
	static void frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			if (lockstep) {
				synchronized (paintLock) {
					long end = System.currentTimeMillis() + 10000;
					// Just after lockstep is turned on the game may be inside a frame: that frame
					// is let reach its paint first, so keys queued before this call count.
					while (!holding) {
						if (System.currentTimeMillis() > end) {
							throw new AssertionError("timed out waiting for a frame (screen " + GameCanvas.state + ")");
						}
						paintLock.wait(100);
					}
					released = paints;
					paintLock.notifyAll();
					while (paints == released) {
						if (System.currentTimeMillis() > end) {
							throw new AssertionError("timed out waiting for a frame (screen " + GameCanvas.state + ")");
						}
						paintLock.wait(100);
					}
				}
				continue;
			}
			final int start = GameCanvas.frameCounter;
			waitFor("a frame", new Condition() {
				public boolean holds() {
					return GameCanvas.frameCounter != start;
				}
			}, 10000);
		}
	}

	/** Presses a key until the given screen shows, as a user does while a panel is still opening. */
	static void pressUntilScreen(int key, int screen) throws InterruptedException {
		for (int i = 0; i < 40 && GameCanvas.lastState != screen; i++) {
			press(key);
			frames(4);
		}
		waitForScreen(screen);
	}

	/** Presses and releases a key, one frame apart. */
	static void press(int key) throws InterruptedException {
		canvas.keyPressed(key);
		frames(2);
		canvas.keyReleased(key);
		frames(2);
	}

	/** Runs the first-start screens (language 0, sound off) to the main menu. */
	static void toMainMenu() throws InterruptedException {
		waitForScreen(-14);
		pressUntilScreen(-6, -11);
		frames(15);
		press(8);
		pressUntilScreen(-6, 0);
		pressUntilScreen(-6, -4);
		GameCanvas.frameDelay = 0;
	}

	/**
	 * Gives the player what a long saved game holds: every region's story seen and a gold score
	 * under a real name on every stage, so that the map has every region open.
	 */
	static void unlockAllRegions() {
		for (int i = 0; i < 8; i++) {
			canvas.progress[i] = 1;
		}
		for (int s = 0; s < 16; s++) {
			GameCanvas.playerNames[s][0] = "GOLD";
			GameCanvas.scores[s + 16][0] = GameData.defaultScores[s][0];
		}
	}

	/**
	 * From the main menu with Continue selected: opens the map, walks to the region of the stage,
	 * picks it on the region screen, opens its info screen and starts it. Returns at the loading
	 * state (46) of the stage.
	 */
	static void startStage(int stage) throws InterruptedException {
		int pos = 0;
		while (GameData.stageOrder[pos / 4][pos % 4] != stage) {
			pos++;
		}
		int region = pos / 2 + 1;
		pressUntilScreen(-6, -17);
		waitFor("the map to settle", new Condition() {
			public boolean holds() {
				return canvas.hitState != null && canvas.hitState[0] == 0;
			}
		}, 10000);
		walkTo(region);
		pressUntilScreen(-6, -18);
		frames(20);
		if (canvas.subChoice != pos % 2) {
			press(8);
		}
		pressUntilScreen(-6, -13);
		pressUntilScreen(-6, -5);
		if (GameHud.stage != stage) {
			throw new AssertionError("started stage " + GameHud.stage + " instead of " + stage);
		}
	}

	/** Walks the map region by region (keys 2, 6, 8, 4) along the shortest path. */
	static void walkTo(int region) throws InterruptedException {
		int[] keys = { 2, 6, 8, 4 };
		for (int guard = 0; guard < 20 && canvas.currentLevel != region; guard++) {
			int[] from = new int[9];
			int[] via = new int[9];
			java.util.Arrays.fill(from, -1);
			from[canvas.currentLevel] = 0;
			int[] queue = new int[9];
			int head = 0;
			int tail = 0;
			queue[tail++] = canvas.currentLevel;
			while (head < tail) {
				int r = queue[head++];
				for (int d = 0; d < 4; d++) {
					int t = GameData.mapNeighbors[r - 1][d];
					int next = t > 10 ? t / 10 : t;
					if (next > 0 && from[next] < 0) {
						from[next] = r;
						via[next] = d;
						queue[tail++] = next;
					}
				}
			}
			int step = region;
			while (from[step] != canvas.currentLevel) {
				step = from[step];
			}
			press(keys[via[step]]);
			frames(10);
		}
		if (canvas.currentLevel != region) {
			throw new AssertionError("could not walk to region " + region);
		}
	}

	/**
	 * Starts the MIDlet, runs the first-run screens, opens every region and starts the stage from
	 * the map with Continue as a user does; then leaves its loading screen with the key.
	 */
	static GameHud openStage(int stage, int key) throws Exception {
		start(null);
		toMainMenu();
		unlockAllRegions();
		canvas.menuCursor = 1;
		startStage(stage);
		return leaveLoading(stage, key);
	}

	/** On the loading screen (game state 46): waits until its bar is full and it waits for a key. */
	static GameHud waitForLoading() throws InterruptedException {
		final GameHud g = GameCanvas.game;
		assertEquals(46, g.state);
		waitFor("the loading bar to fill", new Condition() {
			public boolean holds() {
				return g.previousState == 46 && g.flagByte == 20;
			}
		}, 20000);
		frames(5);
		assertEquals(46, g.state);
		return g;
	}

	/** Leaves the full loading screen with the key; the stage's play state follows at once. */
	static GameHud leaveLoading(int stage, int key) throws InterruptedException {
		GameHud g = waitForLoading();
		press(key);
		assertEquals(46 + stage, g.state);
		assertEquals(46 + stage, g.previousState);
		return g;
	}

	/**
	 * Waits for the results screen (game state 42) to count the round's score into bonus2: the
	 * saved score is used up and the total shown is the score.
	 */
	static void assertResults(final GameHud g, int score) throws InterruptedException {
		waitFor("the results screen", new Condition() {
			public boolean holds() {
				return g.previousState == 42;
			}
		}, 5000);
		waitFor("the results count", new Condition() {
			public boolean holds() {
				return g.animFrame >= 180;
			}
		}, 20000);
		assertEquals(-5, GameCanvas.state);
		assertEquals(42, g.previousState);
		assertEquals(0, g.savedScore);
		assertEquals(score, g.bonus2);
	}

	/** Waits until counters[counter] of the stage holds the phase. */
	static void waitForPhase(final GameHud g, final int counter, final int phase) throws InterruptedException {
		waitFor("phase " + phase, new Condition() {
			public boolean holds() {
				return g.counters[counter] == phase;
			}
		}, 10000);
	}

	/** Lets the clock run out, pressing a key that does nothing here now and then, as a waiting user does. */
	static void waitForTheEnd(GameHud g, int stage, int key) throws InterruptedException {
		for (int f = 0; f < 1500 && g.previousState == 46 + stage; f++) {
			if (f % 100 == 99) {
				press(key);
			}
			frames(1);
		}
	}

	/** Presses and releases a key within one frame, as quick typing does. */
	static void tap(int key) throws InterruptedException {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		frames(1);
	}

	/** Copies System.err into a buffer as well, to see any exception the game loop prints. */
	static ByteArrayOutputStream captureErr() {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final PrintStream original = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			public void write(int b) {
				buffer.write(b);
				original.write(b);
			}

			public void write(byte[] b, int off, int len) {
				buffer.write(b, off, len);
				original.write(b, off, len);
			}
		}, true));
		return buffer;
	}

	/** Everything the watched fonts drew since the last look at the screen, run together. */
	static final StringBuffer drawn = new StringBuffer();

	/** A font that draws as the one it copies and notes each string it draws. */
	static final class WatchedFont extends BitmapFont {

		WatchedFont(BitmapFont font) {
			glyphs = font.glyphs;
			letterBase = font.letterBase;
			digitBase = font.digitBase;
			symbolBase = font.symbolBase;
			symbols = font.symbols;
			charWidth = font.charWidth;
			charHeight = font.charHeight;
		}

		public void drawString(Graphics g, String str, int x, int y, int mode) {
			drawn.append(str);
			super.drawString(g, str, x, y, mode);
		}
	}

	/** Puts watched copies in place of the three bitmap fonts, so that drawn notes what they draw. */
	static void watchFonts() {
		GameCanvas.largeFont = new WatchedFont(GameCanvas.largeFont);
		GameCanvas.smallFont = new WatchedFont(GameCanvas.smallFont);
		GameCanvas.mediumFont = new WatchedFont(GameCanvas.mediumFont);
	}

	/** What the screen shows over the next frames, every drawn string run together. */
	static String shown() throws InterruptedException {
		frames(1);
		drawn.setLength(0);
		frames(3);
		return drawn.toString();
	}
}
