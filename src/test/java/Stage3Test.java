import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 3 (state 49): numbered targets rise through two lanes; the matching digit key hits a
 * target in its lane and scores with the combo, a wrong key costs time; the level drops as the
 * score passes its thresholds, and the stage ends when the time runs out, with the score counted
 * on the results screen.
 */
public class Stage3Test {

	@Test
	public void numberedTargetStageScoresChangesLevelAndEndsOnTheResultsScreen() throws Exception {
		GameHud game = Emulator.openStage(3, -6);
		Emulator.lockstep = true;
		int[] c = game.counters;
		int startLevel = game.level;
		while (game.previousState == 49 && game.level == startLevel) {
			int digit = digitInALane(game);
			if (digit > 0) {
				Emulator.press(48 + digit);
			} else {
				Emulator.frames(1);
			}
		}
		assertTrue("the level did not drop", game.level < startLevel);
		assertTrue(c[2] > 0);
		// Key 0 matches no target: each press costs time until the time bar is empty.
		while (game.previousState == 49) {
			Emulator.press(48);
		}
		assertEquals(42, game.previousState);
		int scored = c[2];
		assertEquals(scored, game.savedScore);
		Emulator.assertResults(game, scored);
	}

	/** The digit shown on a target whose middle is inside the lane that accepts its kind, or 0. */
	private static int digitInALane(GameHud game) {
		for (int i = 1; i < game.spriteCount; i++) {
			Sprite s = game.sprites[i];
			if (s.active > 1) {
				for (int lane = 0; lane < 2; lane++) {
					int[] r = game.laneRects[lane];
					if (s.type == game.levelCodes[lane][0] && s.y >= r[1] - 8 && s.y <= r[1] + r[3] + 8) {
						return s.value;
					}
				}
			}
		}
		return 0;
	}
}
