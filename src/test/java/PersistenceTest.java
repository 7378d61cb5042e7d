import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Progress, a stage's name and score and the music level are kept in the record store "Game1"
 * across starts. The first start runs in a child JVM, so nothing it leaves in GameCanvas's statics
 * can reach the second start, which runs here. Both use the same file record store, in a
 * MicroEmulator folder of their own (--id).
 */
public class PersistenceTest {

	@Test
	public void whatOneStartSavesTheNextStartReads() throws Exception {
		String id = "PersistenceTest-" + System.nanoTime();
		final File folder = new File(System.getProperty("user.home"), ".microemulator/" + id);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				deleteTree(folder);
			}
		});
		File log = File.createTempFile("first-start", ".log");
		log.deleteOnExit();
		ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "PersistenceTest", id);
		child.redirectErrorStream(true);
		child.redirectOutput(log);
		Process first = child.start();
		boolean ended = first.waitFor(120, TimeUnit.SECONDS);
		if (!ended) {
			first.destroyForcibly();
		}
		String output = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue("the first start did not end:\n" + output, ended);
		assertEquals("the first start failed:\n" + output, 0, first.exitValue());
		String mark = "first start score: ";
		int score = Integer.parseInt(output.substring(output.indexOf(mark) + mark.length()).split("\\s")[0]);

		// The second start reads the records at loading step 6, before the sound question.
		startWithFileStore(id);
		Emulator.waitForScreen(-14);
		Emulator.pressUntilScreen(-6, -11);
		assertEquals(6, Emulator.canvas.continueLevel);
		assertEquals("PG", GameCanvas.saveString);
		// The first story set progress[0]; the all-gold game then opened every region and played
		// the celebration (progress[8]), saved when it was dismissed.
		assertArrayEquals(new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 }, Emulator.canvas.progress);
		assertEquals("GOLD", GameCanvas.playerNames[7][0]);
		assertEquals("PG", GameCanvas.playerNames[7][2]);
		assertEquals(score, GameCanvas.scores[23][2]);
		assertEquals("COM ", GameCanvas.playerNames[0][0]);
	}

	/**
	 * The first start, run by the child JVM: a start without records has the defaults; the sound
	 * question answered Yes, the first story seen, and a bronze score on stage 8 saved under the
	 * name "PG".
	 */
	public static void main(String[] args) {
		try {
			firstStart(args[0]);
			System.exit(0);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

	private static void firstStart(String id) throws Exception {
		startWithFileStore(id);
		Emulator.waitForScreen(-14);
		Emulator.pressUntilScreen(-6, -11);
		GameCanvas canvas = Emulator.canvas;
		assertEquals(0, canvas.continueLevel);
		assertEquals("", GameCanvas.saveString);
		for (int i = 0; i < 9; i++) {
			assertEquals(0, canvas.progress[i]);
		}
		assertEquals("COM ", GameCanvas.playerNames[7][2]);
		assertEquals(GameData.defaultScores[7][2], GameCanvas.scores[23][2]);

		// Yes is highlighted: music on at level 6.
		Emulator.pressUntilScreen(-6, 0);
		assertEquals(6, canvas.continueLevel);
		Emulator.pressUntilScreen(-6, -4);
		GameCanvas.frameDelay = 0;

		// New game opens the first story; closing it marks it seen and opens the map.
		Emulator.pressUntilScreen(-6, -19);
		Emulator.pressUntilScreen(-6, -17);
		assertEquals(1, canvas.progress[0]);
		Emulator.pressUntilScreen(-7, -4);

		Emulator.unlockAllRegions();
		canvas.menuCursor = 1;
		Emulator.startStage(8);
		final GameHud g = Emulator.leaveLoading(8, 53);
		// Pick the odd cell until the score passes bronze, then pick wrong cells, which cost time,
		// until the clock runs out.
		while (g.state == 54) {
			int[] c = g.counters;
			if (c[15] >= 0 && c[18] <= 0) {
				int key;
				if (c[2] < GameData.defaultScores[7][2]) {
					key = c[16] != c[4] % c[0] ? 54 : c[17] != c[4] / c[0] ? 56 : 53;
				} else {
					key = c[16] + c[17] * c[0] == c[4] ? 54 : 53;
				}
				canvas.keyPressed(key);
				canvas.keyReleased(key);
			}
			Emulator.frames(1);
		}
		Emulator.waitFor("the results", new Emulator.Condition() {
			public boolean holds() {
				return g.state == 42 && g.animFrame >= 180;
			}
		}, 30000);
		int score = g.bonus2;
		System.out.println("first start score: " + score);
		// Name entry: '7' gives P, right commits it, '4' gives G, the soft key ends the name, and
		// Yes confirms it; then No at the replay prompt leaves to the map and saves.
		Emulator.press(-5);
		Emulator.waitFor("name entry", new Emulator.Condition() {
			public boolean holds() {
				return g.animFrame == 300;
			}
		}, 10000);
		Emulator.press(55);
		Emulator.press(-4);
		Emulator.press(52);
		Emulator.press(-6);
		assertEquals("PG", g.enteredName);
		Emulator.press(-6);
		assertEquals(200, g.animFrame);
		Emulator.press(56);
		Emulator.press(-6);
		Emulator.waitForScreen(-17);
		assertEquals("PG", GameCanvas.playerNames[7][2]);
		assertEquals(score, GameCanvas.scores[23][2]);
		Emulator.frames(2);
	}

	/**
	 * Emulator.start with a file record store instead of the memory one, kept in the emulator
	 * folder of the given id (user.home/.microemulator/id).
	 */
	private static void startWithFileStore(String id) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--id", id, "--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "320", "MainMIDlet" });
		Emulator.waitFor("the canvas", new Emulator.Condition() {
			public boolean holds() {
				return GameCanvas.game != null && GameCanvas.game.game != null;
			}
		}, 20000);
		Emulator.canvas = GameCanvas.game.game;
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}
}
