import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Stage 8 (state 54), the odd-one-out grid, played from the map: the cursor moves with 2/4/6/8, a
 * wrong pick costs time and locks the keys, right picks score and bring the next, larger grid, the
 * timer runs out, and the results screen counts the score.
 */
public class Stage8Test {

	@Test
	public void gridPlaysFromTheMapToItsResults() throws Exception {
		ByteArrayOutputStream err = captureErr();
		final GameHud g = openStage(8);
		assertEquals(1, g.level);
		assertEquals(2, g.counters[0]);
		assertEquals(2, g.counters[1]);
		waitForGrid(g);

		// 6 and 8 move the cursor and wrap around the 2x2 grid.
		tap(54);
		assertEquals(1, g.counters[16]);
		tap(54);
		assertEquals(0, g.counters[16]);
		tap(56);
		assertEquals(1, g.counters[17]);
		tap(50);
		assertEquals(0, g.counters[17]);

		// A wrong pick costs 70 and ignores the keys for a few frames.
		moveTo(g, g.counters[4] == 0 ? 1 : 0);
		int time = g.counters[3];
		tap(53);
		assertTrue(g.counters[18] > 0);
		assertTrue(g.counters[3] <= time - 70);
		tap(54);
		assertEquals(g.counters[4] == 0 ? 1 : 0, g.counters[16]);
		Emulator.frames(6);

		// Right picks score 50 + 30 * level, add 400 time and bring the next level's grid.
		int score = 0;
		int[][] sizes = { { 2, 2 }, { 3, 3 }, { 4, 3 }, { 2, 2 } };
		for (int level = 1; level <= 3; level++) {
			assertEquals(level, g.level);
			assertEquals(sizes[level - 1][0], g.counters[0]);
			assertEquals(sizes[level - 1][1], g.counters[1]);
			moveTo(g, g.counters[4]);
			time = g.counters[3];
			tap(53);
			score += 50 + 30 * level;
			assertEquals(score, g.counters[2]);
			assertEquals(-2, g.counters[15]);
			assertTrue(g.counters[3] >= Math.min(1000, time + 400) - 12);
			final int next = level + 1;
			Emulator.waitFor("level " + next, new Emulator.Condition() {
				public boolean holds() {
					return g.level == next;
				}
			}, 10000);
			waitForGrid(g);
		}
		assertEquals(sizes[3][0], g.counters[0]);
		assertEquals(sizes[3][1], g.counters[1]);

		// Without a pick the timer runs out.
		for (int f = 0; f < 400 && g.state == 54; f++) {
			if (f % 20 == 0) {
				tap(52);
			}
			Emulator.frames(1);
		}
		assertEquals(42, g.state);
		assertEquals(0, g.counters[3]);
		assertEquals(score, g.counters[2]);
		assertResults(g, score);
		assertFalse(err.toString(), err.toString().contains("at GameHud."));
	}

	/** Waits until the cells have settled and the grid takes keys. */
	private static void waitForGrid(final GameHud g) throws Exception {
		Emulator.waitFor("the grid", new Emulator.Condition() {
			public boolean holds() {
				return g.counters[15] >= 0;
			}
		}, 10000);
	}

	/** Moves the cursor with 6 and 8 to the given cell. */
	private static void moveTo(GameHud g, int cell) throws Exception {
		while (g.counters[16] != cell % g.counters[0]) {
			tap(54);
		}
		while (g.counters[17] != cell / g.counters[0]) {
			tap(56);
		}
	}

	/** Presses and releases a key within one frame. */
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
