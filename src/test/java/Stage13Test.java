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
		final GameHud g = Emulator.openStage(13, '5');
		int length = g.counters[12];
		int steps = 0;
		for (int round = 0; round < 3; round++) {
			Emulator.press('5');
			Emulator.waitForPhase(g, 0, 3);
			assertEquals(length + round, g.grid.length);
			for (int i = 0; i < g.grid.length; i++) {
				Emulator.press(PAD_KEYS[g.grid[i][0]]);
			}
			steps += g.grid.length;
			Emulator.waitForPhase(g, 0, 1);
			assertEquals(50 * steps, g.counters[2]);
		}
		Emulator.press('5');
		Emulator.waitForPhase(g, 0, 3);
		Emulator.press(PAD_KEYS[(g.grid[0][0] + 1) % 4]);
		Emulator.assertResults(g, 50 * steps);
	}
}
