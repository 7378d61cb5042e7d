import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The results screen (game state 42) after a stage played in free play from the map, here stage 13
 * (the pad memory, which a wrong pad ends at once): the score counts up and is rated by the stage's
 * targets, the replay prompt replays on Yes and leaves to the map on No, and a ranked score is named
 * with the multi-tap keys, confirmed and saved in the stage's high scores.
 */
public class ResultsTest {

	private static final int STAGE = 13;

	private static final int[] PAD_KEYS = { '2', '6', '8', '4' };

	@BeforeClass
	public static void startAtTheMainMenu() throws Exception {
		Emulator.start(null);
		Emulator.toMainMenu();
		Emulator.unlockAllRegions();
		Emulator.canvas.menuCursor = 1;
	}

	@Test
	public void theScoreCountsUpAndTheStarsFollowTheStageTargets() throws Exception {
		final GameHud g = playAndLose(1);
		int score = 4 * 50;
		assertEquals(score, g.savedScore);
		assertTrue(score < GameData.defaultScores[STAGE - 1][2]);
		int last = 0;
		int between = 0;
		while (g.bonus2 < score) {
			assertTrue(g.bonus2 >= last);
			if (g.bonus2 > 0) {
				between++;
			}
			last = g.bonus2;
			Emulator.frames(1);
		}
		assertTrue(between > 1);
		assertEquals(score, g.bonus2);
		assertEquals(0, g.savedScore);
		// Below the stage's lowest target the score earns no star, so fire opens the replay prompt
		// and no name entry.
		assertEquals(-1, g.getRating(STAGE, g.bonus2));
		waitForAnimFrame(g, 180);
		Emulator.press(-5);
		waitForAnimFrame(g, 200);
		leaveWithNo(g);
	}

	@Test
	public void yesReplaysTheStageAndNoLeavesToTheMap() throws Exception {
		final GameHud g = playAndLose(0);
		waitForAnimFrame(g, 180);
		Emulator.press(-5);
		waitForAnimFrame(g, 200);
		assertTrue(g.running);
		Emulator.press(-5);
		Emulator.waitFor("the replay", new Emulator.Condition() {
			public boolean holds() {
				return g.previousState == 46 + STAGE;
			}
		}, 5000);
		assertEquals(-5, GameCanvas.state);
		assertEquals(1, g.counters[0]);
		assertEquals(0, g.counters[2]);
		loseAtOnce(g);
		waitForResults(g);
		waitForAnimFrame(g, 180);
		Emulator.press(-5);
		waitForAnimFrame(g, 200);
		leaveWithNo(g);
	}

	@Test
	public void aRankedScoreIsNamedConfirmedAndSavedInTheHighScores() throws Exception {
		// The stage's high scores start at its targets: 1100 passes the lowest (1000), a bronze star.
		for (int i = 0; i < 3; i++) {
			assertEquals(GameData.defaultScores[STAGE - 1][i], GameCanvas.scores[STAGE + 15][i]);
		}
		final GameHud g = playAndLose(4);
		int score = (4 + 5 + 6 + 7) * 50;
		waitForAnimFrame(g, 180);
		assertEquals(score, g.bonus2);
		assertEquals(0, g.getRating(STAGE, score));
		Emulator.press(-5);
		waitForAnimFrame(g, 300);
		// '9' four times gives Z, right commits it; '6' three times gives O; '3' twice gives E.
		for (int i = 0; i < 4; i++) {
			Emulator.press('9');
		}
		Emulator.press(-4);
		for (int i = 0; i < 3; i++) {
			Emulator.press('6');
		}
		Emulator.press(-4);
		Emulator.press('3');
		Emulator.press('3');
		assertEquals("ZO", g.enteredName);
		assertEquals('E', TextStrings.letters[g.letterIndex]);
		Emulator.press(-6);
		assertEquals(400, g.animFrame);
		assertEquals("ZOE", g.enteredName);
		// No goes back to editing with the last letter pending; Yes then confirms.
		Emulator.press(-2);
		Emulator.press(-6);
		assertEquals(300, g.animFrame);
		assertEquals("ZO", g.enteredName);
		Emulator.press(-6);
		assertEquals("ZOE", g.enteredName);
		Emulator.press(-6);
		assertEquals(200, g.animFrame);
		leaveWithNo(g);

		String[] names = GameCanvas.playerNames[STAGE - 1];
		int[] row = GameCanvas.scores[STAGE + 15];
		assertEquals("GOLD", names[0]);
		assertEquals("COM ", names[1]);
		assertEquals("ZOE", names[2]);
		assertEquals(GameData.defaultScores[STAGE - 1][0], row[0]);
		assertEquals(GameData.defaultScores[STAGE - 1][1], row[1]);
		assertEquals(score, row[2]);
		assertEquals("ZOE", GameCanvas.saveString);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(GameCanvas.recordStore.read("Game1", STAGE + 18)));
		assertEquals("GOLD", record.readUTF());
		assertEquals("COM ", record.readUTF());
		assertEquals("ZOE", record.readUTF());
		assertEquals(GameData.defaultScores[STAGE - 1][0], record.readInt());
		assertEquals(GameData.defaultScores[STAGE - 1][1], record.readInt());
		assertEquals(score, record.readInt());
		record = new DataInputStream(new ByteArrayInputStream(GameCanvas.recordStore.read("Game1", 1)));
		record.readByte();
		assertEquals("ZOE", record.readUTF());
	}

	/** Starts the stage from the map, repeats the given number of sequences, then presses a wrong pad. */
	private static GameHud playAndLose(int rounds) throws Exception {
		Emulator.startStage(STAGE);
		GameHud g = Emulator.leaveLoading(STAGE, '5');
		for (int round = 0; round < rounds; round++) {
			Emulator.press('5');
			Emulator.waitForPhase(g, 0, 3);
			for (int i = 0; i < g.grid.length; i++) {
				Emulator.press(PAD_KEYS[g.grid[i][0]]);
			}
			Emulator.waitForPhase(g, 0, 1);
		}
		loseAtOnce(g);
		waitForResults(g);
		return g;
	}

	private static void loseAtOnce(GameHud g) throws Exception {
		Emulator.press('5');
		Emulator.waitForPhase(g, 0, 3);
		Emulator.press(PAD_KEYS[(g.grid[0][0] + 1) % 4]);
	}

	private static void waitForResults(final GameHud g) throws Exception {
		Emulator.waitFor("the results screen", new Emulator.Condition() {
			public boolean holds() {
				return g.previousState == 42;
			}
		}, 5000);
		assertEquals(0, g.bonus2);
	}

	/** Picks No on the replay prompt (toggled with 8) and confirms it, which opens the map. */
	private static void leaveWithNo(GameHud g) throws Exception {
		Emulator.press('8');
		assertFalse(g.running);
		Emulator.press(-6);
		Emulator.waitForScreen(-17);
		assertFalse(GameCanvas.inGame);
	}

	private static void waitForAnimFrame(final GameHud g, final int frame) throws InterruptedException {
		Emulator.waitFor("results frame " + frame, new Emulator.Condition() {
			public boolean holds() {
				return g.animFrame == frame;
			}
		}, 10000);
	}
}
