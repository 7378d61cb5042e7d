import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu during play and the pause message. One MIDlet, started with the first-run
 * defaults (English, music off) and every region open, serves the class; each test starts and
 * ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

	@BeforeClass
	public static void startHost() throws Exception {
		Emulator.start(null);
		Emulator.toMainMenu();
		Emulator.unlockAllRegions();
		Emulator.watchFonts();
	}

	@Test
	public void hidingTheProgramShowsThePauseMessageUntilConfirm() throws Exception {
		GameCanvas canvas = Emulator.canvas;
		// The first run answered no to the sound question: music stays off.
		assertEquals(0, canvas.continueLevel);
		assertFalse(canvas.musicActive);
		play(1);
		// 2 held down extends the beam; its release never arrives while the program is hidden.
		canvas.keyPressed(50);
		Emulator.frames(2);
		assertEquals(13, GameCanvas.game.counters[12]);
		canvas.hideNotify();
		assertTrue(canvas.paused);
		canvas.showNotify();
		assertFalse(canvas.paused);
		assertTrue(GameCanvas.messageShown);
		assertFalse(GameCanvas.showMessage);
		waitShownWhileMessage(TextStrings.pauseMessage);
		int frame = GameCanvas.frameCounter;
		pressWhileMessage(-7);
		assertTrue(GameCanvas.messageShown);
		assertEquals(frame, GameCanvas.frameCounter);
		pressWhileMessage(-6);
		assertFalse(GameCanvas.messageShown);
		Emulator.frames(2);
		assertEquals(-5, GameCanvas.lastState);
		assertEquals(47, GameCanvas.game.state);
		assertEquals(0, GameCanvas.game.counters[12]);
		quitToMainMenu();
		// With music on, hiding also stops it, and the confirm key starts it again.
		Emulator.press(-2);
		Emulator.press(-2);
		Emulator.press(-2);
		Emulator.press(-6);
		assertEquals(2, GameCanvas.lastState);
		// Music on, and a volume above the 0 that the first run left.
		Emulator.press(-4);
		Emulator.press(-2);
		Emulator.press(-4);
		Emulator.press(-6);
		assertEquals(1, canvas.continueLevel);
		assertTrue(canvas.musicActive);
		canvas.hideNotify();
		canvas.showNotify();
		assertTrue(GameCanvas.showMessage);
		assertFalse(canvas.musicActive);
		assertFalse(GameCanvas.soundManager.players[0].getState() == Player.STARTED);
		pressWhileMessage(-6);
		assertFalse(GameCanvas.showMessage);
		assertFalse(GameCanvas.messageShown);
		assertTrue(canvas.musicActive);
		assertEquals(0, GameCanvas.soundManager.currentIndex);
		assertEquals(Player.STARTED, GameCanvas.soundManager.players[0].getState());
		Emulator.frames(2);
		assertEquals(-4, GameCanvas.lastState);
	}

	@Test
	public void idleFramesInPlayOpenThePauseMenuWithTheMessage() throws Exception {
		final GameCanvas canvas = Emulator.canvas;
		int start = play(12);
		Emulator.waitFor("the pause message over the pause menu", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.messageShown && GameCanvas.state == -4;
			}
		}, 20000);
		int idle = GameCanvas.frameCounter - start;
		assertTrue("idle frames " + idle, idle >= 448 && idle <= 456);
		assertEquals(-4, GameCanvas.state);
		assertTrue(GameCanvas.inGame);
		waitShownWhileMessage(TextStrings.pauseMessage);
		pressWhileMessage(-6);
		assertFalse(GameCanvas.messageShown);
		waitForPanel();
		assertEquals(-4, GameCanvas.lastState);
		assertEquals(1, canvas.menuCursor);
		Emulator.press(-6);
		assertEquals(-5, GameCanvas.lastState);
		assertEquals(58, GameCanvas.game.state);
		quitToMainMenu();
	}

	@Test
	public void pauseMenuResumesAndOpensSettingsHelpAndQuit() throws Exception {
		GameCanvas canvas = Emulator.canvas;
		play(1);
		canvas.keyPressed(50);
		Emulator.frames(2);
		assertEquals(13, GameCanvas.game.counters[12]);
		// Key 10, the left soft key, pauses; the release of 2 reaches the menu, not the stage.
		Emulator.press(-6);
		canvas.keyReleased(50);
		waitForPanel();
		assertEquals(-4, GameCanvas.lastState);
		assertTrue(GameCanvas.inGame);
		assertEquals(1, canvas.menuCursor);
		String[] items = TextStrings.pauseMenuItems;
		assertTrue(Emulator.shown().indexOf(items[0] + items[1] + items[2] + items[3]) >= 0);
		assertEquals(13, GameCanvas.game.counters[12]);
		Emulator.press(-2);
		Emulator.press(-6);
		assertEquals(2, GameCanvas.lastState);
		assertTrue(Emulator.shown().indexOf(TextStrings.musicLabel + TextStrings.volumeLabel) >= 0);
		Emulator.press(-6);
		assertEquals(-4, GameCanvas.lastState);
		assertTrue(GameCanvas.inGame);
		// Help shows the stage's description, two pages long, and pages without wrapping.
		String text = TextStrings.stageDescriptions[0][0];
		String head = text.substring(0, 20);
		String tail = text.substring(text.length() - 20);
		Emulator.press(-2);
		Emulator.press(-6);
		assertEquals(1, GameCanvas.lastState);
		String screen = Emulator.shown();
		assertTrue(screen, screen.indexOf(head) >= 0 && screen.indexOf(tail) < 0 && screen.indexOf("1 / 2") >= 0);
		Emulator.press(-2);
		screen = Emulator.shown();
		assertTrue(screen, screen.indexOf(tail) >= 0 && screen.indexOf(head) < 0 && screen.indexOf("2 / 2") >= 0);
		Emulator.press(-2);
		assertTrue(Emulator.shown().indexOf("2 / 2") >= 0);
		Emulator.press(-1);
		screen = Emulator.shown();
		assertTrue(screen, screen.indexOf(head) >= 0 && screen.indexOf("1 / 2") >= 0);
		Emulator.press(-7);
		assertEquals(-4, GameCanvas.lastState);
		// Resume returns to the same stage with the held key let go.
		Emulator.press(-1);
		Emulator.press(-1);
		Emulator.press(-6);
		assertEquals(-5, GameCanvas.lastState);
		assertEquals(47, GameCanvas.game.state);
		assertEquals(0, GameCanvas.game.counters[12]);
		// Quit asks first; back returns to the pause menu, yes ends play.
		Emulator.press(-6);
		waitForPanel();
		Emulator.press(-1);
		assertEquals(4, canvas.menuCursor);
		Emulator.press(-6);
		assertEquals(-6, GameCanvas.lastState);
		assertTrue(Emulator.shown().indexOf(TextStrings.exitQuestion) >= 0);
		Emulator.press(-7);
		assertEquals(-4, GameCanvas.lastState);
		assertTrue(GameCanvas.inGame);
		Emulator.press(-6);
		assertEquals(-6, GameCanvas.lastState);
		Emulator.press(-6);
		assertEquals(-18, GameCanvas.lastState);
		assertFalse(GameCanvas.inGame);
		Emulator.press(-7);
		Emulator.frames(3);
		Emulator.press(-7);
		assertEquals(-4, GameCanvas.lastState);
		assertEquals(1, canvas.menuCursor);
	}

	/**
	 * From the main menu: starts the stage and, once it has loaded, plays it. Returns the frame of
	 * the last key press.
	 */
	private static int play(int stage) throws InterruptedException {
		for (int i = 0; i < 8 && Emulator.canvas.menuCursor != 1; i++) {
			Emulator.press(-1);
		}
		Emulator.startStage(stage);
		Emulator.waitForLoading();
		int frame = GameCanvas.frameCounter;
		Emulator.press(-6);
		assertEquals(46 + stage, GameCanvas.game.state);
		return frame;
	}

	/** Ends play from the pause menu's Quit and walks back over the region screen and the map. */
	private static void quitToMainMenu() throws InterruptedException {
		Emulator.press(-6);
		waitForPanel();
		Emulator.press(-1);
		Emulator.press(-6);
		Emulator.press(-6);
		Emulator.press(-7);
		Emulator.frames(3);
		Emulator.press(-7);
		assertEquals(-4, GameCanvas.lastState);
		assertFalse(GameCanvas.inGame);
	}

	/** Waits for the pause menu's panel to finish opening; it takes no keys before. */
	private static void waitForPanel() throws InterruptedException {
		Emulator.waitFor("the panel to open", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.lastState == -4 && Emulator.canvas.animFrame == 5;
			}
		}, 5000);
	}

	/** Waits for the screen to show the text while a message holds the frames still. */
	private static void waitShownWhileMessage(final String text) throws InterruptedException {
		Emulator.drawn.setLength(0);
		Emulator.waitFor("the screen to show " + text, new Emulator.Condition() {
			public boolean holds() {
				return Emulator.drawn.indexOf(text) >= 0;
			}
		}, 5000);
	}

	/** Presses and releases a key while a message holds the frames still. */
	private static void pressWhileMessage(int key) throws InterruptedException {
		Emulator.canvas.keyPressed(key);
		Thread.sleep(50);
		Emulator.canvas.keyReleased(key);
		Thread.sleep(50);
	}
}
