import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The main menu's More games entry. With the stand-in catalogue's JAD (stubs/moregames) it pages
 * through the listed products, and opening one hands its URL to the platform and leaves the game;
 * with the project's own properties it stays hidden. Each test starts its own MIDlet, the first
 * one after the other has quit through Exit, hence the fixed order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesTest {

	/** What MicroEmulator's headless host logs for a platform request instead of opening a browser. */
	private static final String REQUEST = "MIDlet requests that the device handle the following URL: ";

	@Test
	public void entryIsHiddenWithoutTheCatalogue() throws Exception {
		GameCanvas canvas = Emulator.start(null);
		Emulator.toMainMenu();
		final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		assertTrue(midlet instanceof MainMIDlet);
		// Without saved progress the menu runs from New game (2) to Exit, which takes the place
		// of More games (7); down from it wraps to New game.
		for (int i = 0; i < 8 && canvas.menuCursor != 7; i++) {
			Emulator.press(-2);
		}
		assertEquals(7, canvas.menuCursor);
		Emulator.press(-2);
		assertEquals(2, canvas.menuCursor);
		Emulator.press(-1);
		assertEquals(7, canvas.menuCursor);
		Emulator.pressUntilScreen(-6, -20);
		assertEquals(1, canvas.menuItem);
		Emulator.press(-6);
		Emulator.waitFor("the game to quit", new Emulator.Condition() {
			public boolean holds() {
				return MIDletBridge.getMIDletContext(midlet) == null && GameCanvas.game == null;
			}
		}, 10000);
	}

	@Test
	public void moreGamesPagesThroughTheProductsAndOpensTheChosenUrl() throws Exception {
		final Vector requests = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				if (text != null && text.startsWith(REQUEST)) {
					requests.addElement(text.substring(REQUEST.length()));
				}
			}
		});
		// When the first MIDlet quit, hideNotify armed its pause message in statics that a fresh
		// VM starts without.
		GameCanvas.showMessage = false;
		GameCanvas.messageShown = false;
		GameCanvas canvas = Emulator.start(stubJad());
		Emulator.toMainMenu();
		final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		assertTrue(midlet instanceof MainMIDlet);

		// More games is the seventh item, before Exit.
		for (int i = 0; i < 8 && canvas.menuCursor != 7; i++) {
			Emulator.press(-2);
		}
		assertEquals(7, canvas.menuCursor);
		Emulator.pressUntilScreen(-6, -22);
		assertEquals("MORE GAMES", canvas.moreGamesText[0]);
		assertEquals(3, canvas.moreGamesCount);

		// The products in MG_PRODUCTS order (TET, BEJ, LOG). Right pages on and wraps to the
		// first, left wraps to the last, without the game loop throwing on the way.
		PrintStream err = System.err;
		ByteArrayOutputStream loopErrors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(loopErrors, true));
		String[] names = { "BLOCK FALL", "JEWEL SWAP", "LOGIC GRID" };
		try {
			for (int page = 0; page <= names.length; page++) {
				assertEquals(page % names.length, canvas.moreGamesItem);
				int code = canvas.moreGamesIndexes[canvas.moreGamesItem];
				assertTrue(canvas.moreGamesText[7 + code * 3].startsWith(names[page % names.length]));
				assertEquals(16, canvas.moreGamesIcons[code].getWidth());
				Emulator.press(-4);
			}
			Emulator.press(-3);
			Emulator.press(-3);
			assertEquals(2, canvas.moreGamesItem);
			Emulator.press(-3);
		} finally {
			System.setErr(err);
		}
		assertEquals("", loopErrors.toString());
		assertEquals(1, canvas.moreGamesItem);

		// The 5 key, as in the other menus, opens the catalogue page (second option), which asks
		// first; NO goes back with that option kept.
		Emulator.press(-2);
		Emulator.press(53);
		assertEquals(2, canvas.moreGamesStage);
		Emulator.press(-2);
		Emulator.press(-6);
		assertEquals(0, canvas.moreGamesStage);
		assertEquals(1, canvas.moreGamesSel);
		assertTrue(requests.isEmpty());

		// The buy page's YES hands MG_BUYURI_BEJ to the platform and ends the MIDlet.
		Emulator.press(-1);
		Emulator.press(-6);
		assertEquals(1, canvas.moreGamesStage);
		canvas.keyPressed(-6);
		Emulator.waitFor("the platform request", new Emulator.Condition() {
			public boolean holds() {
				return !requests.isEmpty() && MIDletBridge.getMIDletContext(midlet) == null;
			}
		}, 10000);
		assertEquals("http://localhost/moregames/buy/bej", requests.elementAt(0));
		assertEquals(1, requests.size());
	}

	/** The stand-in JAD, from the project folder (the test's working folder under Maven). */
	private static String stubJad() {
		File jad = new File(System.getProperty("basedir", "."), "stubs/moregames/minigames.jad");
		assertTrue(jad.getAbsolutePath(), jad.isFile());
		return jad.getAbsolutePath();
	}
}
