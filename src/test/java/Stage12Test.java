import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Stage 12 (state 58): 5 lowers three columns over an item and swaps them; the player picks a
 * column with 4/6 and 5. A right pick scores level * 40 and raises the level, which brings more
 * and faster swaps; a wrong pick ends the stage on the results screen.
 */
public class Stage12Test {

	@Test
	public void rightPicksScoreAndRaiseTheLevelAndAWrongPickEndsTheStage() throws Exception {
		final GameHud game = Emulator.openStage(12, -6);
		int[] c = game.counters;
		int expected = 0;
		for (int round = 0; round < 3; round++) {
			int level = game.level;
			Emulator.waitForPhase(game, 7, 1);
			Emulator.press(53);
			assertEquals(Math.max(level * 3 - 21, 3), c[0]);
			assertEquals(Math.max(10 - level / 2, 3), c[11]);
			Emulator.waitForPhase(game, 7, 3);
			assertEquals(c[0], c[1]);
			// Two rounds follow the item; the third picks the column to its right.
			int pick = round < 2 ? c[12] : (c[12] + 1) % 3;
			while (c[13] != pick) {
				Emulator.press(54);
			}
			Emulator.press(53);
			if (round < 2) {
				expected += level * 40;
				Emulator.waitForPhase(game, 7, 1);
				assertEquals(level + 1, game.level);
				assertEquals(expected, c[2]);
			}
		}
		Emulator.waitFor("the results screen", new Emulator.Condition() {
			public boolean holds() {
				return game.previousState == 42;
			}
		}, 10000);
		assertEquals(expected, game.savedScore);
		Emulator.assertResults(game, expected);
	}
}
