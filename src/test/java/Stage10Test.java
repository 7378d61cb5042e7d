import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 10 (state 56): numbered snowflakes fall; holding a digit key wears down the flakes that
 * carry it, each finished flake scores 25, passing a score threshold lowers the level and speeds
 * the fall, and the fourth flake that reaches the ground ends the stage on the results screen.
 */
public class Stage10Test {

	@Test
	public void heldDigitsClearFlakesLowerTheLevelAndTheFourthMissEndsTheStage() throws Exception {
		final GameHud game = Emulator.openStage(10, -6);
		Emulator.lockstep = true;
		int[] c = game.counters;
		int startLevel = game.level;
		int speed = c[6];
		int key = 0;
		for (int guard = 0; guard < 3000 && game.level == startLevel && game.previousState == 56; guard++) {
			int lowest = -1;
			for (int i = 0; i < game.grid.length; i++) {
				if (game.grid[i][0] == 1 && (lowest < 0 || game.grid[i][2] > game.grid[lowest][2])) {
					lowest = i;
				}
			}
			int wanted = lowest < 0 ? 0 : '0' + game.grid[lowest][6];
			if (wanted != key) {
				// Lift the held digit and press the next one within the same frame.
				if (key != 0) {
					Emulator.canvas.keyReleased(key);
				}
				if (wanted != 0) {
					Emulator.canvas.keyPressed(wanted);
				}
				key = wanted;
			}
			Emulator.frames(1);
		}
		if (key != 0) {
			Emulator.canvas.keyReleased(key);
		}
		assertEquals(startLevel - 1, game.level);
		assertTrue("the fall did not speed up", c[6] > speed);
		assertTrue(c[2] + GameHud.startMode > GameData.thresholds[9][game.level - 1]);
		assertEquals(0, c[2] % 25);
		// No more keys but '0', which selects nothing: the flakes now reach the ground.
		for (int guard = 0; guard < 300 && game.previousState == 56; guard++) {
			Emulator.press(48);
			Emulator.frames(6);
		}
		assertEquals(42, game.previousState);
		assertTrue("ended before the fourth miss", c[0] >= 4);
		int scored = c[2];
		assertEquals(scored, game.savedScore);
		Emulator.assertResults(game, scored);
	}
}
