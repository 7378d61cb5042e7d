import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 2 (state 48): the catcher moves with 4/6 under falling items; good items score and refill
 * the bar, hazards cost bar; the level drops as the score passes its thresholds, and the stage
 * ends when the bar is empty, with the score counted on the results screen.
 */
public class Stage2Test {

	@Test
	public void catcherStageScoresChangesLevelAndEndsOnTheResultsScreen() throws Exception {
		GameHud game = Emulator.openStage(2, -6);
		Emulator.lockstep = true;
		int[] c = game.counters;
		int startLevel = game.level;
		int held = 0;
		while (game.previousState == 48) {
			// Catches good items until the level has dropped, then runs under hazards.
			boolean catching = game.level == startLevel;
			Sprite player = game.sprites[0];
			int target = player.x;
			int nearest = -1000;
			for (int i = 1; i < game.spriteCount; i++) {
				Sprite s = game.sprites[i];
				boolean wanted = catching ? s.value == 0 : s.value > 0;
				if (s.active > 1 && wanted && s.y > nearest && s.y < 300
						&& Math.abs(s.x - player.x) < (320 - s.y) / 2 + 8) {
					nearest = s.y;
					target = s.x;
				}
			}
			if (catching) {
				// Steps aside from a hazard that is about to land on the catcher.
				for (int i = 1; i < game.spriteCount; i++) {
					Sprite s = game.sprites[i];
					if (s.active > 1 && s.value > 0 && s.y > 220 && Math.abs(s.x - player.x) < 32) {
						boolean right = player.x >= s.x ? s.x + 40 <= 230 : s.x - 40 < 10;
						target = right ? s.x + 40 : s.x - 40;
					}
				}
			}
			int key = target > player.x + 6 ? 54 : target < player.x - 6 ? 52 : 0;
			if (key != held || key != 0 && c[1] == 0 && player.kind == 2) {
				if (held != 0) {
					Emulator.canvas.keyReleased(held);
				}
				if (key != 0) {
					Emulator.canvas.keyPressed(key);
				}
				held = key;
			}
			Emulator.frames(1);
		}
		if (held != 0) {
			Emulator.canvas.keyReleased(held);
		}
		assertEquals(42, game.previousState);
		assertTrue("the level did not drop", game.level < startLevel);
		int scored = c[2];
		assertTrue(scored > 0);
		assertEquals(scored, game.savedScore);
		Emulator.assertResults(game, scored);
	}
}
