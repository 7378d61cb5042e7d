import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 9 (state 55): the carrier swings a piece and 5 drops it onto the tower; the first piece on
 * the base scores level * 50, each further one 60 - 6 * offset + 15 * level; a finished tower
 * raises the level, and a piece dropped more than 8 pixels off the top topples the tower and ends
 * the stage on the results screen.
 */
public class Stage9Test {

	@Test
	public void stackedPiecesScoreATowerRaisesTheLevelAndAToppleEndsTheStage() throws Exception {
		final GameHud game = Emulator.openStage(9, -6);
		Emulator.lockstep = true;
		int[] c = game.counters;
		int top = c[4];
		int expected = 0;
		for (int guard = 0; guard < 3000 && game.previousState == 55; guard++) {
			if (c[4] != top) {
				Sprite landed = game.sprites[c[4]];
				Sprite below = game.sprites[top];
				if (landed.type != 45) {
					expected += below.type == 45 ? game.level * 50 : 60 - 6 * Math.abs(landed.x - below.x) + 15 * game.level;
				}
				top = c[4];
			}
			int offset = Math.abs(game.sprites[c[5]].x - game.sprites[c[4]].x);
			boolean onBase = game.sprites[c[4]].type == 45;
			// Level 1: drop each piece over the top; level 2: one piece on the base, then one far off.
			boolean drop = game.level < 2 || onBase ? offset <= 3 : offset > 40;
			if (c[1] == 1 && c[10] <= 0 && drop) {
				Emulator.press(53);
			} else {
				Emulator.frames(1);
			}
		}
		assertEquals(2, game.level);
		assertEquals(8, c[8]);
		assertEquals(42, game.previousState);
		assertTrue("the first tower scored too little: " + expected, expected >= 500);
		assertEquals(expected, c[2]);
		assertEquals(expected, game.savedScore);
		Emulator.assertResults(game, expected);
	}
}
