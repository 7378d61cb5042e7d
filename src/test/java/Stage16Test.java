import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 16 (state 62), numbered sprites: a sprite's digit hits it while it is inside the central
 * square, hits score and refill energy, the level drops (and the square shrinks) as the score
 * passes its thresholds, and the stage ends when the draining energy runs out.
 */
public class Stage16Test {

	@Test
	public void digitHitsScoreChangeTheLevelAndEmptyEnergyEndsOnTheResults() throws Exception {
		final GameHud g = Emulator.openStage(16, '5');
		Emulator.lockstep = true;
		assertEquals(5, g.level);
		int[] c = g.counters;
		for (int f = 0; f < 3000 && g.level > 3 && g.previousState == 62; f++) {
			for (int j = 1; j < g.sprites.length; j++) {
				Sprite s = g.sprites[j];
				if (s.active > 1 && MathUtil.collides(s.hitbox(50), g.laneRects[0]) > 0) {
					Emulator.canvas.keyPressed('0' + s.value);
					Emulator.canvas.keyReleased('0' + s.value);
					break;
				}
			}
			Emulator.frames(1);
		}
		assertEquals(62, g.previousState);
		assertEquals(3, g.level);
		assertEquals(52 + 3 * 15, g.laneRects[0][2]);
		int score = c[1];
		assertTrue(score + GameHud.startMode > GameData.thresholds[15][2]);
		Emulator.waitForTheEnd(g, 16, -5);
		assertTrue(c[0] <= 0);
		Emulator.assertResults(g, score);
	}
}
