import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The first-run choices and the main menu with the screens it opens. One MIDlet serves the class,
 * so the tests run in name order: the first start (French, music on) comes first and the exit,
 * which ends the MIDlet, comes last. Every other test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	/** Takes the place of the players' volume controls to read the level the program sets. */
	private static final class VolumeProbe implements VolumeControl {

		int level = -1;

		public int setLevel(int value) {
			level = value;
			return value;
		}

		public int getLevel() {
			return level;
		}

		public void setMute(boolean mute) {
		}

		public boolean isMuted() {
			return false;
		}
	}

	private static MIDlet midlet;

	@BeforeClass
	public static void startHost() throws Exception {
		Emulator.start(null);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	@Test
	public void firstStartLoadsTheChosenLanguageAndYesTurnsTheMusicOn() throws Exception {
		GameCanvas canvas = Emulator.canvas;
		Emulator.waitForScreen(-14);
		// Five languages, wrapping both ways.
		Emulator.press(-1);
		assertEquals(4, GameCanvas.languageIndex);
		Emulator.press(-2);
		Emulator.press(-2);
		assertEquals(1, GameCanvas.languageIndex);
		Emulator.pressUntilScreen(-6, -11);
		String[] lines = languageFile("fr");
		assertEquals(lines[0], TextStrings.yesLabel);
		assertEquals(lines[4], TextStrings.pauseMessage);
		assertEquals(lines[52], TextStrings.mainMenuItems[5]);
		assertEquals(lines[62], TextStrings.exitQuestion);
		assertEquals(63, GameCanvas.largeFont.glyphs.length);
		assertSame(GameData.largeFontChars[1], GameCanvas.largeFont.symbols);
		assertEquals(41, GameCanvas.smallFont.glyphs.length);
		assertEquals(41, GameCanvas.mediumFont.glyphs.length);
		assertSame(GameData.smallFontChars[1], GameCanvas.mediumFont.symbols);
		for (int i = 0; i < 63; i++) {
			assertNotNull("large glyph " + i, GameCanvas.largeFont.glyphs[i]);
		}
		for (int i = 0; i < 41; i++) {
			assertNotNull("small glyph " + i, GameCanvas.smallFont.glyphs[i]);
			assertNotNull("medium glyph " + i, GameCanvas.mediumFont.glyphs[i]);
		}
		// Yes is highlighted first.
		Emulator.frames(15);
		Emulator.pressUntilScreen(-6, 0);
		assertEquals(6, canvas.continueLevel);
		assertTrue(canvas.musicActive);
		assertPlaying(0);
		Emulator.pressUntilScreen(-6, -4);
		GameCanvas.frameDelay = 0;
		Emulator.watchFonts();
		assertTrue(Emulator.shown().indexOf(TextStrings.mainMenuItems[5]) >= 0);
	}

	@Test
	public void helpShowsTheUnlockHintAndAboutItsText() throws Exception {
		giveStars(0, 0, 0);
		toItem(5);
		Emulator.press(-6);
		assertEquals(1, GameCanvas.lastState);
		// Region 2 needs two stages with a star of any tier; the zero counts are left out.
		String screen = Emulator.shown();
		assertTrue(screen, screen.indexOf(TextStrings.unlockIntro + TextStrings.unlockParts[0] + "2"
				+ TextStrings.unlockParts[3]) >= 0);
		assertTrue(screen.indexOf(TextStrings.titles[3]) >= 0);
		Emulator.press(-2);
		assertTrue(Emulator.shown().indexOf("1 / 1") >= 0);
		Emulator.pressUntilScreen(-7, -4);
		// One gold, three silver and four bronze stages open regions 1 to 5; region 6 needs 2, 6
		// and 10 stages at or above each tier, that is 2, 4 and 4 more by tier.
		giveStars(1, 3, 4);
		Emulator.press(-6);
		assertEquals(1, GameCanvas.lastState);
		screen = Emulator.shown();
		assertTrue(screen, screen.indexOf(TextStrings.unlockIntro + TextStrings.unlockParts[0] + "2"
				+ TextStrings.unlockParts[1] + "4" + TextStrings.unlockParts[2] + "4"
				+ TextStrings.unlockParts[3]) >= 0);
		Emulator.pressUntilScreen(-7, -4);
		Emulator.press(-2);
		Emulator.press(-6);
		assertEquals(-8, GameCanvas.lastState);
		screen = Emulator.shown();
		assertTrue(screen, screen.indexOf(TextStrings.aboutText) >= 0);
		assertTrue(screen.indexOf(TextStrings.titles[2] + "1 / 1") >= 0);
		Emulator.pressUntilScreen(-7, -4);
		giveStars(0, 0, 0);
	}

	@Test
	public void helpTextWrapsAWordWholeAndCutsOneLongerThanALine() throws Exception {
		// Ten characters fit a line of the panel that lays out the help and description texts.
		ItemList panel = new ItemList();
		panel.setSize(GameCanvas.largeFont.charWidth * 10 + 4, 200);
		panel.setText("aaaaaa bbbbbbbbbb");
		assertEquals(2, panel.textHeight() / (ItemList.fontHeight() + 2));
		panel.setText("ccccccccccccccccccccc");
		assertEquals(3, panel.textHeight() / (ItemList.fontHeight() + 2));
	}

	@Test
	public void highScoresShowEachStagesThreeBestNamesAndScores() throws Exception {
		GameCanvas canvas = Emulator.canvas;
		giveStars(1, 3, 4);
		// Stage 12 sits at row 0, column 1 of the list.
		GameCanvas.playerNames[11] = new String[] { "ANNA", "COM ", "BOB " };
		GameCanvas.scores[27] = new int[] { 3600, 3000, 2100 };
		toItem(3);
		Emulator.press(-6);
		assertEquals(-15, GameCanvas.lastState);
		while (canvas.selRow != 0) {
			Emulator.press(-1);
		}
		while (canvas.selCol != 1) {
			Emulator.press(-4);
		}
		Emulator.press(-6);
		assertEquals(-16, GameCanvas.lastState);
		// A default entry is drawn with a space in front of its "COM " name.
		String screen = Emulator.shown();
		assertTrue(screen, screen.indexOf(TextStrings.stageNames[1] + "3600ANNA3000 COM 2100BOB ") >= 0);
		Emulator.press(-7);
		assertEquals(-15, GameCanvas.lastState);
		// Row 2, column 2 is a stage of region 6, which these stars leave closed.
		Emulator.press(-2);
		Emulator.press(-2);
		Emulator.press(-4);
		Emulator.press(-6);
		assertEquals(-15, GameCanvas.lastState);
		Emulator.press(-7);
		assertEquals(-4, GameCanvas.lastState);
		assertEquals(3, canvas.menuCursor);
		giveStars(0, 0, 0);
	}

	@Test
	public void mainMenuOpensEachScreenAndBackReturns() throws Exception {
		int[] screens = { -15, 2, 1, -8 };
		for (int item = 3; item <= 6; item++) {
			toItem(item);
			Emulator.press(-6);
			assertEquals(screens[item - 3], GameCanvas.lastState);
			// Settings has no back key; confirming leaves it.
			Emulator.press(item == 4 ? -6 : -7);
			assertEquals(-4, GameCanvas.lastState);
			assertEquals(item, Emulator.canvas.menuCursor);
		}
		toItem(7);
		Emulator.press(-6);
		Emulator.frames(6);
		assertEquals(-20, GameCanvas.lastState);
		assertTrue(Emulator.shown().indexOf(TextStrings.confirmTexts[1]) >= 0);
		Emulator.press(-7);
		Emulator.frames(6);
		assertEquals(-4, GameCanvas.lastState);
	}

	@Test
	public void newGameAndContinueFollowTheStoryProgress() throws Exception {
		GameCanvas canvas = Emulator.canvas;
		assertEquals(0, canvas.progress[0]);
		// Continue stays hidden and skipped until a story has been seen.
		toItem(2);
		Emulator.press(-1);
		assertEquals(7, canvas.menuCursor);
		assertEquals(-1, Emulator.shown().indexOf(TextStrings.mainMenuItems[0]));
		Emulator.press(-2);
		assertEquals(2, canvas.menuCursor);
		// Without progress New game goes straight to the first story, and closing it opens the map.
		Emulator.press(-6);
		assertEquals(-19, GameCanvas.lastState);
		assertTrue(Emulator.shown().indexOf(TextStrings.levelStories[0].substring(0, 12)) >= 0);
		Emulator.pressUntilScreen(-6, -17);
		assertEquals(1, canvas.progress[0]);
		Emulator.frames(3);
		Emulator.press(-7);
		assertEquals(-4, GameCanvas.lastState);
		assertEquals(1, canvas.menuCursor);
		assertTrue(Emulator.shown().indexOf(TextStrings.mainMenuItems[0]) >= 0);
		Emulator.press(-6);
		assertEquals(-17, GameCanvas.lastState);
		Emulator.frames(3);
		Emulator.press(-7);
		// Now New game asks first: back keeps the progress, yes starts over at the first story.
		GameCanvas.playerNames[0][0] = "GOLD";
		Emulator.press(-2);
		Emulator.press(-6);
		Emulator.frames(6);
		assertEquals(-20, GameCanvas.lastState);
		assertTrue(Emulator.shown().indexOf(TextStrings.confirmTexts[0]) >= 0);
		Emulator.press(-7);
		Emulator.frames(6);
		assertEquals(-4, GameCanvas.lastState);
		assertEquals(1, canvas.progress[0]);
		assertEquals("GOLD", GameCanvas.playerNames[0][0]);
		Emulator.press(-6);
		Emulator.frames(6);
		Emulator.press(-6);
		Emulator.frames(6);
		assertEquals(-19, GameCanvas.lastState);
		assertEquals(0, canvas.progress[0]);
		assertEquals("COM ", GameCanvas.playerNames[0][0]);
		Emulator.pressUntilScreen(-6, -17);
		Emulator.frames(3);
		Emulator.press(-7);
		assertEquals(-4, GameCanvas.lastState);
	}

	@Test
	public void settingsKeepMusicAndVolumeOnConfirmAndSetThePlayer() throws Exception {
		GameCanvas canvas = Emulator.canvas;
		toItem(4);
		Emulator.press(-6);
		assertEquals(2, GameCanvas.lastState);
		assertTrue(Emulator.shown().indexOf(TextStrings.onLabel + "60") >= 0);
		Emulator.press(-3);
		assertEquals(0, canvas.continueLevel);
		assertFalse(canvas.musicActive);
		assertNotPlaying();
		assertTrue(Emulator.shown().indexOf(TextStrings.offLabel + "60") >= 0);
		Emulator.press(-4);
		assertTrue(canvas.musicActive);
		assertPlaying(0);
		VolumeProbe volume = probeVolume();
		Emulator.press(-2);
		Emulator.press(-4);
		Emulator.press(-4);
		assertEquals(80, volume.level);
		assertTrue(Emulator.shown().indexOf(TextStrings.onLabel + "80") >= 0);
		Emulator.press(-6);
		assertEquals(-4, GameCanvas.lastState);
		assertEquals(8, canvas.continueLevel);
		assertPlaying(0);
		assertEquals(80, volume.level);
		assertEquals(8, GameCanvas.recordStore.read("Game1", 1)[0]);
		// The kept values come back; music off is kept too.
		Emulator.press(-6);
		assertEquals(2, GameCanvas.lastState);
		assertTrue(Emulator.shown().indexOf(TextStrings.onLabel + "80") >= 0);
		Emulator.press(-3);
		Emulator.press(-6);
		assertEquals(-4, GameCanvas.lastState);
		assertEquals(0, canvas.continueLevel);
		assertFalse(canvas.musicActive);
		assertNotPlaying();
		assertEquals(0, GameCanvas.recordStore.read("Game1", 1)[0]);
	}

	@Test
	public void theExitQuestionEndsTheMidlet() throws Exception {
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
		toItem(7);
		Emulator.press(-6);
		Emulator.frames(6);
		assertEquals(-20, GameCanvas.lastState);
		Emulator.canvas.keyPressed(-6);
		Emulator.canvas.keyReleased(-6);
		Emulator.waitFor("the MIDlet to end", new Emulator.Condition() {
			public boolean holds() {
				return MIDletBridge.getMIDletContext(midlet) == null;
			}
		}, 5000);
		assertFalse(Emulator.canvas.running);
		assertNull(GameCanvas.game);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	/** Moves the main menu cursor down to the given item. */
	private static void toItem(int item) throws InterruptedException {
		for (int i = 0; i < 8 && Emulator.canvas.menuCursor != item; i++) {
			Emulator.press(-2);
		}
		assertEquals(item, Emulator.canvas.menuCursor);
	}

	/**
	 * Saved scores as a player who reached each tier under a real name holds them: the first
	 * stages of the list get a gold entry, the next a silver one, then bronze; the rest keep the
	 * "COM " defaults.
	 */
	private static void giveStars(int gold, int silver, int bronze) {
		for (int pos = 0; pos < 16; pos++) {
			int stage = GameData.stageOrder[pos / 4][pos % 4];
			for (int col = 0; col < 3; col++) {
				GameCanvas.playerNames[stage - 1][col] = "COM ";
				GameCanvas.scores[stage + 15][col] = GameData.defaultScores[stage - 1][col];
			}
			if (pos < gold) {
				GameCanvas.playerNames[stage - 1][0] = "GOLD";
			} else if (pos < gold + silver) {
				GameCanvas.playerNames[stage - 1][1] = "SILV";
			} else if (pos < gold + silver + bronze) {
				GameCanvas.playerNames[stage - 1][2] = "BRON";
			}
		}
	}

	private static void assertPlaying(int track) {
		SoundManager sound = GameCanvas.soundManager;
		assertEquals(track, sound.currentIndex);
		assertEquals(Player.STARTED, sound.players[track].getState());
	}

	private static void assertNotPlaying() {
		SoundManager sound = GameCanvas.soundManager;
		assertTrue(sound.players[sound.currentIndex].getState() != Player.STARTED);
	}

	/**
	 * MicroEmulator's MIDI volume control forgets the level, so a probe takes its place in the
	 * current SoundManager.
	 */
	private static VolumeProbe probeVolume() throws Exception {
		Field field = SoundManager.class.getDeclaredField("volumeControls");
		field.setAccessible(true);
		VolumeControl[] controls = (VolumeControl[]) field.get(GameCanvas.soundManager);
		VolumeProbe probe = new VolumeProbe();
		for (int i = 0; i < controls.length; i++) {
			controls[i] = probe;
		}
		return probe;
	}

	/** The lines of a language file, read as the UTF-16 text it is. */
	private static String[] languageFile(String code) throws Exception {
		InputStream in = MenuTest.class.getResourceAsStream("/" + code + ".txt");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return new String(bytes.toByteArray(), "UTF-16").split("\r\n");
	}
}
