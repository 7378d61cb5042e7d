import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Stage 15 (state 61), card matching: 2/4/6/8 move the cursor, 5 turns a card, each matched card
 * gives 15 points, a cleared board deals the next level, and the stage ends when the draining
 * clock runs out.
 */
public class Stage15Test {

	@Test
	public void matchedPairsScoreAClearedBoardDealsTheNextLevelAndTheClockEndsOnTheResults() throws Exception {
		final GameHud g = Emulator.openStage(15, '5');
		final int firstLevel = g.level;
		int[] c = g.counters;
		int cards = c[8] * c[9];
		for (int pair = 0; pair < cards / 2; pair++) {
			int[] first = null;
			int[] second = null;
			for (int i = 0; i < cards && second == null; i++) {
				int row = i / c[8];
				int col = i % c[8];
				if (g.grid[row][col] / 10 == 0) {
					if (first == null) {
						first = new int[] { row, col };
					} else if (g.grid[row][col] == g.grid[first[0]][first[1]]) {
						second = new int[] { row, col };
					}
				}
			}
			turn(g, first);
			turn(g, second);
			Emulator.waitFor("the pair to settle", new Emulator.Condition() {
				public boolean holds() {
					return g.counters[1] == 0;
				}
			}, 5000);
			assertEquals(30 * (pair + 1), c[2]);
		}
		Emulator.waitFor("the next deal", new Emulator.Condition() {
			public boolean holds() {
				return g.level == firstLevel + 1 && g.counters[0] == 1;
			}
		}, 5000);
		for (int i = 0; i < cards; i++) {
			assertEquals(0, g.grid[i / c[8]][i % c[8]] / 10);
		}
		int score = c[2];
		Emulator.waitForTheEnd(g, 15, '6');
		assertEquals(0, c[3]);
		Emulator.assertResults(g, score);
	}

	/** Moves the cursor to the card and turns it with 5. */
	private static void turn(GameHud g, int[] card) throws InterruptedException {
		while (g.counters[4] != card[1]) {
			Emulator.press(g.counters[4] < card[1] ? '6' : '4');
		}
		while (g.counters[5] != card[0]) {
			Emulator.press(g.counters[5] < card[0] ? '8' : '2');
		}
		Emulator.press('5');
	}
}
