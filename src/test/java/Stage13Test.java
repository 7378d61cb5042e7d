import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Stage 13 (state 59), four-pad memory: 5 plays a sequence, the pads 2/6/8/4 repeat it for 50
 * points a step, each repeated sequence grows the next by one, and a wrong pad ends the stage.
 */
public class Stage13Test {

	private static final int[] PAD_KEYS = { '2', '6', '8', '4' };

	@Test
	public void repeatedSequencesScoreAndAWrongPadEndsOnTheResults() throws Exception {
		final GameHud g = startStage(13);
		int length = g.counters[12];
		int steps = 0;
		for (int round = 0; round < 3; round++) {
			Emulator.press('5');
			waitForPhase(g, 3);
			assertEquals(length + round, g.grid.length);
			for (int i = 0; i < g.grid.length; i++) {
				Emulator.press(PAD_KEYS[g.grid[i][0]]);
			}
			steps += g.grid.length;
			waitForPhase(g, 1);
			assertEquals(50 * steps, g.counters[2]);
		}
		Emulator.press('5');
		waitForPhase(g, 3);
		Emulator.press(PAD_KEYS[(g.grid[0][0] + 1) % 4]);
		assertResults(g, 50 * steps);
	}

	private static void waitForPhase(final GameHud g, final int phase) throws InterruptedException {
		Emulator.waitFor("phase " + phase, new Emulator.Condition() {
			public boolean holds() {
				return g.counters[0] == phase;
			}
		}, 10000);
	}

	/** Starts the stage from the map, waits for its loading bar to fill and starts it with a key. */
	private static GameHud startStage(final int stage) throws Exception {
		Emulator.start(null);
		Emulator.toMainMenu();
		Emulator.unlockAllRegions();
		Emulator.canvas.menuCursor = 1;
		Emulator.startStage(stage);
		final GameHud g = GameCanvas.game;
		assertEquals(46, g.state);
		Emulator.waitFor("the loading bar", new Emulator.Condition() {
			public boolean holds() {
				return g.flagByte == 20;
			}
		}, 10000);
		Emulator.press('5');
		Emulator.waitFor("the stage", new Emulator.Condition() {
			public boolean holds() {
				return g.previousState == 46 + stage;
			}
		}, 5000);
		return g;
	}

	/** Waits for the results screen to count the saved score into its total. */
	private static void assertResults(final GameHud g, int score) throws InterruptedException {
		Emulator.waitFor("the results screen", new Emulator.Condition() {
			public boolean holds() {
				return g.previousState == 42;
			}
		}, 5000);
		Emulator.waitFor("the score count", new Emulator.Condition() {
			public boolean holds() {
				return g.animFrame >= 180;
			}
		}, 10000);
		assertEquals(-5, GameCanvas.state);
		assertEquals(score, g.bonus2);
		assertEquals(0, g.savedScore);
	}
}
