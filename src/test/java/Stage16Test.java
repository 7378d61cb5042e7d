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
		final GameHud g = startStage(16);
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
		waitForTheEnd(g, 16, -5);
		assertTrue(c[0] <= 0);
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
