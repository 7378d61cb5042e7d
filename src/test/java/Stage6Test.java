import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Stage 6 (state 52), the typed numbers, played from the map: typing a number's digits clears it
 * and scores, clearing the quota lowers the level, digits that start no number cost clock until
 * it runs out, and the results screen counts the score.
 */
public class Stage6Test {

	@Test
	public void numbersPlayFromTheMapToTheirResults() throws Exception {
		ByteArrayOutputStream err = captureErr();
		final GameHud g = openStage(6);
		// Play from the stage screen (startMode 1) starts at level 3 with 18 numbers to clear.
		assertEquals(3, g.level);
		assertEquals(18, g.counters[10] + g.counters[1]);

		int cleared = 0;
		for (int f = 0; f < 2000 && g.level == 3; f++) {
			for (int i = 0; i < g.sprites.length; i++) {
				Sprite s = g.sprites[i];
				if (s.active == 2 && s.mode != 8 && s.x > -20 && s.x < 260) {
					String digits = "" + s.value;
					int score = g.counters[2];
					int clock = g.counters[3];
					boolean last = g.counters[11] == 1;
					tap(digits.charAt(0));
					assertEquals(i, g.counters[8]);
					for (int d = 1; d < digits.length(); d++) {
						tap(digits.charAt(d));
					}
					assertEquals(-1, g.counters[8]);
					assertEquals(8, s.mode);
					assertEquals(score + (6 - 3) * 20 + 10, g.counters[2]);
					cleared++;
					if (last) {
						// The long number that closes the quota lowers the level and refills 200.
						assertEquals(2, g.level);
						assertEquals(4, g.counters[11]);
						assertTrue(g.counters[3] >= Math.min(1000, clock + 200) - digits.length() - 1);
					} else {
						assertEquals(3, g.level);
						assertTrue(g.counters[3] >= Math.min(1000, clock + 100) - digits.length() - 1);
					}
					break;
				}
			}
			Emulator.frames(1);
		}
		assertEquals(2, g.level);
		assertEquals(19, cleared);

		// No number starts with 0: each such digit costs (6 - level) * 70 and locks input for 5
		// frames, until the clock runs out.
		int score = g.counters[2];
		int clock = g.counters[3];
		tap('0');
		assertTrue(g.counters[3] <= clock - 4 * 70);
		for (int f = 0; f < 200 && g.state == 52; f++) {
			tap('0');
		}
		assertEquals(42, g.state);
		assertEquals(0, g.counters[3]);
		assertEquals(score, g.counters[2]);
		assertResults(g, score);
		assertFalse(err.toString(), err.toString().contains("at GameHud."));
	}

	/** Presses and releases a key within one frame, as quick typing does. */
	private static void tap(int key) throws Exception {
		Emulator.canvas.keyPressed(key);
		Emulator.canvas.keyReleased(key);
		Emulator.frames(1);
	}

	/** Copies System.err into a buffer as well, to see any exception the game loop prints. */
	private static ByteArrayOutputStream captureErr() {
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

	/** Continue, map, region, stage info, play; the loading screen fills its bar and waits for a key. */
	private static GameHud openStage(int stage) throws Exception {
		Emulator.start(null);
		Emulator.toMainMenu();
		Emulator.unlockAllRegions();
		Emulator.canvas.menuCursor = 1;
		Emulator.startStage(stage);
		final GameHud g = GameCanvas.game;
		Emulator.waitFor("the loading bar", new Emulator.Condition() {
			public boolean holds() {
				return g.flagByte == 20;
			}
		}, 10000);
		Emulator.frames(5);
		assertEquals(46, g.state);
		Emulator.press(53);
		assertEquals(46 + stage, g.state);
		assertEquals(46 + stage, g.previousState);
		return g;
	}

	/** The results screen counts the score of the round into bonus2. */
	private static void assertResults(final GameHud g, int score) throws Exception {
		assertEquals(score, g.savedScore);
		Emulator.waitFor("the results count", new Emulator.Condition() {
			public boolean holds() {
				return g.animFrame >= 180;
			}
		}, 20000);
		assertEquals(-5, GameCanvas.state);
		assertEquals(42, g.previousState);
		assertEquals(0, g.savedScore);
		assertEquals(score, g.bonus2);
	}
}
