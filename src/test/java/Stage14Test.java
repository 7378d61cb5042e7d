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
		final GameHud g = startStage(14);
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
		waitForTheEnd(g, 14, -5);
		assertEquals(0, c[3]);
		assertResults(g, score);
	}

	/** Lets the clock run out, pressing a key that does nothing here now and then, as a waiting user does. */
	private static void waitForTheEnd(final GameHud g, int stage, int key) throws InterruptedException {
		for (int f = 0; f < 1500 && g.previousState == 46 + stage; f++) {
			if (f % 100 == 99) {
				Emulator.press(key);
			}
			Emulator.frames(1);
		}
	}

	/** Starts the stage from the map, waits for its loading bar to fill and starts it with a key. */
	private static GameHud startStage(final int stage) throws Exception {
		Emulator.start(null);
		Emulator.toMainMenu();
		Emulator.unlockAllRegions();
		Emulator.canvas.menuCursor = 1;
		Emulator.startStage(stage);
		final GameHud g = GameCanvas.game;
		assertEquals(46, g.state);
		Emulator.waitFor("the loading bar", new Emulator.Condition() {
			public boolean holds() {
				return g.flagByte == 20;
			}
		}, 10000);
		Emulator.press('5');
		Emulator.waitFor("the stage", new Emulator.Condition() {
			public boolean holds() {
				return g.previousState == 46 + stage;
			}
		}, 5000);
		return g;
	}

	/** Waits for the results screen to count the saved score into its total. */
	private static void assertResults(final GameHud g, int score) throws InterruptedException {
		Emulator.waitFor("the results screen", new Emulator.Condition() {
			public boolean holds() {
				return g.previousState == 42;
			}
		}, 5000);
		Emulator.waitFor("the score count", new Emulator.Condition() {
			public boolean holds() {
				return g.animFrame >= 180;
			}
		}, 10000);
		assertEquals(-5, GameCanvas.state);
		assertEquals(score, g.bonus2);
		assertEquals(0, g.savedScore);
	}
}
