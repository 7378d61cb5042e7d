import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 1 (state 47): the beam catches the lowest fruit of its column, caught fruit stacks in
 * seven slots, runs of three clear and score; the stage ends when the time bar runs out or the
 * stack stays full, and the results screen counts the score.
 */
public class Stage1Test {

	@Test
	public void fruitBeamStageScoresAndEndsOnTheResultsScreen() throws Exception {
		final GameHud game = Emulator.openStage(1, -6);
		Emulator.lockstep = true;
		int[] c = game.counters;
		while (game.previousState == 47) {
			// Builds runs of equal fruit until one has scored, then stacks unequal fruit until the
			// stack overflows.
			int column = pickColumn(game, c[13] == 0);
			while (c[3] != column && game.previousState == 47) {
				Emulator.press(c[3] < column ? 54 : 52);
			}
			int stacked = stacked(c);
			Emulator.canvas.keyPressed(50);
			for (int i = 0; i < 20 && stacked(c) == stacked && c[4] > 48 && game.previousState == 47; i++) {
				Emulator.frames(1);
			}
			Emulator.canvas.keyReleased(50);
			Emulator.waitFor("the beam to retract", new Emulator.Condition() {
				public boolean holds() {
					return game.previousState != 47 || game.counters[4] == 220;
				}
			}, 5000);
		}
		assertEquals(42, game.previousState);
		int scored = c[13];
		assertTrue("no run of three was scored", scored > 0);
		assertEquals(scored, game.savedScore);
		Emulator.assertResults(game, scored);
	}

	private static int stacked(int[] c) {
		int n = 0;
		for (int k = 0; k < 7; k++) {
			if (c[5 + k] != 0) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Picks the nearest column whose lowest fruit a player would take. To score: one that matches
	 * the top of the stack, a time refill, or a stack clearer once the stack is high. To fill the
	 * stack: plain fruit unlike the top.
	 */
	private static int pickColumn(GameHud game, boolean scoring) {
		int[] c = game.counters;
		int[] type = new int[6];
		int[] lowest = { -1, -1, -1, -1, -1, -1 };
		for (int i = 0; i < 24; i++) {
			Sprite s = game.sprites[i];
			int column = (s.x - 35) / c[0];
			if (s.active != 0 && s.y >= 48 && column >= 0 && column < 6 && s.y > lowest[column]) {
				lowest[column] = s.y;
				type[column] = s.type;
			}
		}
		int best = c[3];
		int bestCost = Integer.MAX_VALUE;
		for (int column = 0; column < 6; column++) {
			if (lowest[column] < 0) {
				continue;
			}
			int cost = Math.abs(column - c[3]);
			if (type[column] > 9) {
				cost += !scoring ? 40 : type[column] == 57 ? -20 : stacked(c) > 4 ? -10 : 40;
			} else if (c[5] != 0 && (type[column] != c[5]) == scoring) {
				cost += 20;
			}
			if (cost < bestCost) {
				bestCost = cost;
				best = column;
			}
		}
		return best;
	}
}
