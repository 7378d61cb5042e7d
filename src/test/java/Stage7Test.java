import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Stage 7 (state 53), the eight-way dodge, played from the map: 2/4/6/8 steer with opposite keys
 * latching, survival scores and fills the level meter, hits drain the energy bar until the round
 * ends, and the results screen counts the score.
 */
public class Stage7Test {

	private static final int[] KEYS = { 50, 54, 56, 52 };

	private static final boolean[] held = new boolean[4];

	@Test
	public void dodgePlaysFromTheMapToItsResults() throws Exception {
		ByteArrayOutputStream err = Emulator.captureErr();
		final GameHud g = Emulator.openStage(7, 53);
		Emulator.lockstep = true;
		assertEquals(5, g.level);
		assertEquals(1000, g.counters[12]);

		// 6 steers right; 4 pressed while 6 is held steers left and latches 6 (2), and releasing 4
		// gives 6 back.
		hold(1, true);
		Emulator.frames(3);
		int x = g.sprites[0].x;
		Emulator.frames(2);
		assertEquals(1, g.counters[6]);
		assertTrue(g.sprites[0].x > x);
		hold(3, true);
		Emulator.frames(3);
		assertEquals(2, g.counters[6]);
		x = g.sprites[0].x;
		Emulator.frames(2);
		assertTrue(g.sprites[0].x < x);
		hold(3, false);
		Emulator.frames(2);
		assertEquals(1, g.counters[6]);
		hold(1, false);

		// Dodge until the meter passes 1000 and lowers the level, then steer into the harmful
		// sprites until the energy is gone.
		int n = g.sprites.length;
		int[] px = new int[n];
		int[] py = new int[n];
		int score = g.counters[2];
		int level = g.level;
		for (int f = 0; f < 2000 && g.state == 53; f++) {
			int bx = 0;
			int by = 0;
			long best = Long.MIN_VALUE;
			for (int dx = -1; dx <= 1; dx++) {
				for (int dy = -1; dy <= 1; dy++) {
					long nearest = Long.MAX_VALUE;
					int mx = g.sprites[0].x;
					int my = g.sprites[0].y;
					for (int t = 1; t <= 14; t++) {
						mx = Math.max(10, Math.min(230, mx + dx * 5));
						my = Math.max(48, Math.min(305, my + dy * 5));
						for (int j = 1; j < n; j++) {
							Sprite s = g.sprites[j];
							if (s.active > 1 && s.value > 0) {
								int vx = Math.abs(s.x - px[j]) > 12 ? 0 : s.x - px[j];
								int vy = Math.abs(s.y - py[j]) > 12 ? 0 : s.y - py[j];
								long ex = s.x + vx * t - mx;
								long ey = s.y + vy * t - my;
								nearest = Math.min(nearest, ex * ex + ey * ey);
							}
						}
					}
					long wall = Math.min(Math.min(mx - 10, 230 - mx), Math.min(my - 48, 305 - my));
					long value = Math.min(nearest, 2500) * 4 + Math.min(wall, 40) * 10;
					if (g.level < 5) {
						value = -nearest;
					}
					if (value > best) {
						best = value;
						bx = dx;
						by = dy;
					}
				}
			}
			for (int j = 0; j < n; j++) {
				px[j] = g.sprites[j].x;
				py[j] = g.sprites[j].y;
			}
			hold(0, by < 0);
			hold(2, by > 0);
			hold(3, bx < 0);
			hold(1, bx > 0);
			Emulator.frames(1);
			// Survival scores 2 a frame; each hit takes 350 of the energy.
			assertTrue(g.counters[2] >= score && (g.counters[2] - score) % 2 == 0);
			assertEquals(0, (1000 - g.counters[12]) % 350);
			score = g.counters[2];
			if (g.level != level) {
				// The meter passed 1000: one level down and the meter starts again from 0.
				assertEquals(4, g.level);
				Emulator.frames(1);
				assertTrue(g.counters[3] < 20);
				level = g.level;
			}
		}
		for (int k = 0; k < 4; k++) {
			hold(k, false);
		}
		assertEquals(42, g.state);
		assertEquals(4, g.level);
		assertTrue(g.counters[12] < 1);
		assertEquals(score, g.savedScore);
		Emulator.assertResults(g, score);
		assertFalse(err.toString(), err.toString().contains("at GameHud."));
	}

	/** Presses or releases direction k (up, right, down, left) when it changes. */
	private static void hold(int k, boolean on) {
		if (held[k] != on) {
			if (on) {
				Emulator.canvas.keyPressed(KEYS[k]);
			} else {
				Emulator.canvas.keyReleased(KEYS[k]);
			}
			held[k] = on;
		}
	}
}
