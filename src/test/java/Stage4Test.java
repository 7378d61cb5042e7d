import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 4 (state 50): the player lands on rows of leaves that drift left and jumps with 2 to the
 * next one; the score grows with the time survived, the level drops as the progress bar fills,
 * and the stage ends when the player falls past the last row, with the score counted on the
 * results screen.
 */
public class Stage4Test {

	@Test
	public void platformStageScoresChangesLevelAndEndsOnTheResultsScreen() throws Exception {
		GameHud game = Emulator.openStage(4, -6);
		Emulator.lockstep = true;
		int[] c = game.counters;
		int startLevel = game.level;
		assertEquals("the player does not land on the first row", 0, waitForLanding(game));
		while (game.previousState == 50 && game.level == startLevel) {
			step(game);
		}
		assertTrue("the level did not drop", game.level < startLevel);
		// Without keys the player is carried off its leaf and falls.
		final GameHud played = game;
		Emulator.waitFor("the player to fall", new Emulator.Condition() {
			public boolean holds() {
				return played.previousState != 50;
			}
		}, 20000);
		assertEquals(42, game.previousState);
		int scored = game.savedScore;
		// The frame that saves the score still adds its 2 points to the bar's score.
		assertEquals(c[2] - 2, scored);
		assertTrue(scored > 0);
		Emulator.assertResults(game, scored);
	}

	/** Lets the player fall from its start and returns counters[8], 0 once it stands. */
	private static int waitForLanding(GameHud game) throws Exception {
		for (int i = 0; i < 10 && game.counters[8] != 0 && game.previousState == 50; i++) {
			Emulator.frames(1);
		}
		return game.counters[8];
	}

	/**
	 * One move of a player standing on a leaf. Leaves and player drift together, so only walking
	 * (6, 6 px a frame past the leaves) and jumping (2) change where the player is among them. The
	 * power bar (counters[4]) at take-off, about five frames after the key, sets the jump: from 12
	 * upward it lands 65 to 72 px ahead, below 12 it lands 50 px ahead; a leaf within 24 px of that
	 * spot catches the player. Right of x 150 it only rides, away from the right edge.
	 */
	private static void step(GameHud game) throws Exception {
		Sprite player = game.sprites[0];
		int power = game.counters[4];
		if (game.counters[8] != 0 || player.kind != 2 || player.x > 150) {
			Emulator.frames(1);
			return;
		}
		int own = Integer.MAX_VALUE;
		boolean far = false;
		boolean near = false;
		for (int i = 1; i < game.spriteCount; i++) {
			Sprite s = game.sprites[i];
			int ahead = s.x - player.x;
			if (s.active != 0 && s.type == 43) {
				if (Math.abs(ahead) < Math.abs(own)) {
					own = ahead;
				}
				far |= ahead >= 52 && ahead <= 86;
				near |= ahead >= 30 && ahead <= 70;
			}
		}
		boolean next = false;
		for (int i = 1; i < game.spriteCount; i++) {
			Sprite s = game.sprites[i];
			next |= s.active != 0 && s.type == 43 && Math.abs(s.x - player.x - own - 28) <= 2;
		}
		if (far ? power <= 36 : !next && near && (power == 48 || power == 52)) {
			Emulator.press(50);
		} else if (!far && (next || !near && own > -12)) {
			Emulator.canvas.keyPressed(54);
			Emulator.frames(1);
			Emulator.canvas.keyReleased(54);
			Emulator.frames(1);
		} else {
			Emulator.frames(1);
		}
	}
}
