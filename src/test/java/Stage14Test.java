import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 14 (state 60), nine-hole whack: keys 1-9 hit the holes, a normal target gives 25 points
 * and time, the level drops as the score passes its thresholds, and the stage ends when the
 * draining clock runs out.
 */
public class Stage14Test {

	@Test
	public void hitsScoreChangeTheLevelAndTheClockEndsOnTheResults() throws Exception {
		final GameHud g = Emulator.openStage(14, '5');
		Emulator.lockstep = true;
		// Played from the stage screen, the stage starts at level 3 with 900 added to the score
		// for its thresholds.
		assertEquals(3, g.level);
		assertEquals(900, GameHud.startMode);
		int[] c = g.counters;
		for (int f = 0; f < 3000 && g.level == 3 && g.previousState == 60; f++) {
			int hits = 0;
			for (int j = 0; j < 9 && hits < 2; j++) {
				int t = c[4 + j] / 100;
				if (t == 1 || t == 2 || t == 6 || t == 7) {
					Emulator.canvas.keyPressed('1' + j);
					Emulator.canvas.keyReleased('1' + j);
					hits++;
				}
			}
			Emulator.frames(1);
		}
		assertEquals(60, g.previousState);
		assertEquals(2, g.level);
		int score = c[2];
		assertTrue(score + 900 > GameData.thresholds[13][1]);
		assertEquals(0, score % 25);
		Emulator.waitForTheEnd(g, 14, -5);
		assertEquals(0, c[3]);
		Emulator.assertResults(g, score);
	}
}
