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
		final GameHud game = startStage(12);
		int[] c = game.counters;
		int expected = 0;
		for (int round = 0; round < 3; round++) {
			int level = game.level;
			waitForPhase(game, 1);
			Emulator.press(53);
			assertEquals(Math.max(level * 3 - 21, 3), c[0]);
			assertEquals(Math.max(10 - level / 2, 3), c[11]);
			waitForPhase(game, 3);
			assertEquals(c[0], c[1]);
			// Two rounds follow the item; the third picks the column to its right.
			int pick = round < 2 ? c[12] : (c[12] + 1) % 3;
			while (c[13] != pick) {
				Emulator.press(54);
			}
			Emulator.press(53);
			if (round < 2) {
				expected += level * 40;
				waitForPhase(game, 1);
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
		assertEquals(expected, countedScore(game));
	}

	private static void waitForPhase(final GameHud game, final int phase) throws Exception {
		Emulator.waitFor("phase " + phase, new Emulator.Condition() {
			public boolean holds() {
				return game.counters[7] == phase;
			}
		}, 10000);
	}

	/** Starts the stage from the map as a user does and leaves its loading screen with the confirm key. */
	private static GameHud startStage(int stage) throws Exception {
		Emulator.start(null);
		Emulator.toMainMenu();
		Emulator.unlockAllRegions();
		Emulator.canvas.menuCursor = 1;
		Emulator.startStage(stage);
		final GameHud game = GameCanvas.game;
		assertEquals(46, game.state);
		Emulator.waitFor("the loading bar to fill", new Emulator.Condition() {
			public boolean holds() {
				return game.previousState == 46 && game.flagByte == 20;
			}
		}, 10000);
		final int playState = 46 + stage;
		Emulator.press(-6);
		Emulator.waitFor("state " + playState, new Emulator.Condition() {
			public boolean holds() {
				return game.previousState == playState;
			}
		}, 5000);
		return game;
	}

	/** Waits until the results screen has counted savedScore into bonus2 and returns the total. */
	private static int countedScore(final GameHud game) throws Exception {
		Emulator.waitFor("the results count", new Emulator.Condition() {
			public boolean holds() {
				return game.animFrame >= 180 && game.savedScore == 0;
			}
		}, 20000);
		assertEquals(42, game.previousState);
		return game.bonus2;
	}
}
