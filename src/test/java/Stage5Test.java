import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Stage 5 (state 51), the side-scrolling flyer, played from the map: loading, thrust on 5, pickups
 * that score and lower the level past its threshold, the clock running out, and the results screen
 * counting the score.
 */
public class Stage5Test {

	@Test
	public void flyerPlaysFromTheMapToItsResults() throws Exception {
		ByteArrayOutputStream err = Emulator.captureErr();
		final GameHud g = Emulator.openStage(5, 53);
		Emulator.lockstep = true;
		assertEquals(5, g.level);

		// Holding 5 thrusts the flyer up; releasing it lets the flyer sink.
		int y = g.sprites[0].y;
		Emulator.canvas.keyPressed(53);
		Emulator.frames(8);
		assertEquals(1, g.counters[0]);
		assertTrue(g.sprites[0].y < y);
		Emulator.canvas.keyReleased(53);
		Emulator.frames(2);
		y = g.sprites[0].y;
		Emulator.frames(20);
		assertEquals(0, g.counters[0]);
		assertTrue(g.sprites[0].y > y);

		// Fly into the pickups until the score passes the first threshold, then keep flying until
		// the clock runs out.
		boolean thrust = false;
		int score = 0;
		int level = g.level;
		for (int f = 0; f < 2500 && g.state == 51; f++) {
			boolean want;
			if (g.level == 5) {
				int target = -1;
				for (int j = 1; j < g.sprites.length; j++) {
					Sprite s = g.sprites[j];
					if (s.active > 1 && s.value <= 2 && s.x > g.sprites[0].x && (target < 0 || s.x < g.sprites[target].x)) {
						target = j;
					}
				}
				want = target >= 0 ? g.sprites[target].y < g.sprites[0].y : f % 20 < 10;
			} else {
				want = f % 10 < 8;
			}
			if (want != thrust) {
				if (want) {
					Emulator.canvas.keyPressed(53);
				} else {
					Emulator.canvas.keyReleased(53);
				}
				thrust = want;
			}
			Emulator.frames(1);
			// Each pickup adds (6 - level) * 10; level 5 holds until score + startMode passes 100
			// (the frame may still be on that pickup, hence the 10).
			assertTrue(g.counters[2] - score >= 0 && (g.counters[2] - score) % 10 == 0);
			score = g.counters[2];
			if (g.level == 5) {
				assertTrue(score - 10 + GameHud.startMode <= GameData.thresholds[4][3]);
			} else if (level == 5) {
				assertEquals(4, g.level);
				assertTrue(score + GameHud.startMode > GameData.thresholds[4][3]);
			}
			level = g.level;
		}
		Emulator.canvas.keyReleased(53);
		assertEquals(42, g.state);
		assertTrue(g.level < 5);
		assertTrue(g.counters[3] <= 0);
		assertEquals(score, g.savedScore);
		Emulator.assertResults(g, score);
		assertFalse(err.toString(), err.toString().contains("at GameHud."));
	}
}
