import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Stage 6 (state 52), the typed numbers, played from the map: typing a number's digits clears it
 * and scores, clearing the quota lowers the level, digits that start no number cost clock until
 * it runs out, and the results screen counts the score.
 */
public class Stage6Test {

	@Test
	public void numbersPlayFromTheMapToTheirResults() throws Exception {
		ByteArrayOutputStream err = Emulator.captureErr();
		final GameHud g = Emulator.openStage(6, 53);
		Emulator.lockstep = true;
		// Play from the stage screen (startMode 1) starts at level 3 with 18 numbers to clear.
		assertEquals(3, g.level);
		assertEquals(18, g.counters[10] + g.counters[1]);

		int cleared = 0;
		for (int f = 0; f < 2000 && g.level == 3; f++) {
			for (int i = 0; i < g.sprites.length; i++) {
				Sprite s = g.sprites[i];
				if (s.active == 2 && s.mode != 8 && s.x > -20 && s.x < 260) {
					String digits = "" + s.value;
					int score = g.counters[2];
					int clock = g.counters[3];
					boolean last = g.counters[11] == 1;
					Emulator.tap(digits.charAt(0));
					assertEquals(i, g.counters[8]);
					for (int d = 1; d < digits.length(); d++) {
						Emulator.tap(digits.charAt(d));
					}
					assertEquals(-1, g.counters[8]);
					assertEquals(8, s.mode);
					assertEquals(score + (6 - 3) * 20 + 10, g.counters[2]);
					cleared++;
					if (last) {
						// The long number that closes the quota lowers the level and refills 200.
						assertEquals(2, g.level);
						assertEquals(4, g.counters[11]);
						assertTrue(g.counters[3] >= Math.min(1000, clock + 200) - digits.length() - 1);
					} else {
						assertEquals(3, g.level);
						assertTrue(g.counters[3] >= Math.min(1000, clock + 100) - digits.length() - 1);
					}
					break;
				}
			}
			Emulator.frames(1);
		}
		assertEquals(2, g.level);
		assertEquals(19, cleared);

		// No number starts with 0: each such digit costs (6 - level) * 70 and locks input for 5
		// frames, until the clock runs out.
		int score = g.counters[2];
		int clock = g.counters[3];
		Emulator.tap('0');
		assertTrue(g.counters[3] <= clock - 4 * 70);
		for (int f = 0; f < 200 && g.state == 52; f++) {
			Emulator.tap('0');
		}
		assertEquals(42, g.state);
		assertEquals(0, g.counters[3]);
		assertEquals(score, g.counters[2]);
		assertEquals(score, g.savedScore);
		Emulator.assertResults(g, score);
		assertFalse(err.toString(), err.toString().contains("at GameHud."));
	}
}
