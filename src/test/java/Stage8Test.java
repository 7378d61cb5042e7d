import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Stage 8 (state 54), the odd-one-out grid, played from the map: the cursor moves with 2/4/6/8, a
 * wrong pick costs time and locks the keys, right picks score and bring the next, larger grid, the
 * timer runs out, and the results screen counts the score.
 */
public class Stage8Test {

	@Test
	public void gridPlaysFromTheMapToItsResults() throws Exception {
		ByteArrayOutputStream err = Emulator.captureErr();
		final GameHud g = Emulator.openStage(8, 53);
		assertEquals(1, g.level);
		assertEquals(2, g.counters[0]);
		assertEquals(2, g.counters[1]);
		waitForGrid(g);

		// 6 and 8 move the cursor and wrap around the 2x2 grid.
		Emulator.tap(54);
		assertEquals(1, g.counters[16]);
		Emulator.tap(54);
		assertEquals(0, g.counters[16]);
		Emulator.tap(56);
		assertEquals(1, g.counters[17]);
		Emulator.tap(50);
		assertEquals(0, g.counters[17]);

		// A wrong pick costs 70 and ignores the keys for a few frames.
		moveTo(g, g.counters[4] == 0 ? 1 : 0);
		int time = g.counters[3];
		Emulator.tap(53);
		assertTrue(g.counters[18] > 0);
		assertTrue(g.counters[3] <= time - 70);
		Emulator.tap(54);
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
			Emulator.tap(53);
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
				Emulator.tap(52);
			}
			Emulator.frames(1);
		}
		assertEquals(42, g.state);
		assertEquals(0, g.counters[3]);
		assertEquals(score, g.counters[2]);
		assertEquals(score, g.savedScore);
		Emulator.assertResults(g, score);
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
			Emulator.tap(54);
		}
		while (g.counters[17] != cell / g.counters[0]) {
			Emulator.tap(56);
		}
	}
}
