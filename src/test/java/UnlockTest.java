import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map's regions open by stars, as GameData.unlockRequirements say and as the map counts them
 * from the stages' saved high scores each time it opens: a fresh game has only region 1, two stars
 * open region 2 and show its story once, and region 4 wants two silver stars besides six stars in
 * all. The tests run in order on one game, each going on from the map the last one left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnlockTest {

	@BeforeClass
	public static void startAtTheMainMenu() throws Exception {
		Emulator.start(null);
		Emulator.toMainMenu();
	}

	@Test
	public void aFreshGameOpensOnlyTheFirstRegion() throws Exception {
		GameCanvas canvas = Emulator.canvas;
		// New game shows region 1's story, and closing it opens the map there.
		assertEquals(2, canvas.menuCursor);
		Emulator.pressUntilScreen(-6, -19);
		assertEquals(0, canvas.selectedSlot);
		Emulator.pressUntilScreen(-6, -17);
		assertEquals(1, canvas.currentLevel);
		assertEquals(0, canvas.hitState[0]);
		assertOpenRegions(1);
		// Region 1's neighbours (right 8, down 2) are closed, so the walker stays.
		Emulator.press(-4);
		Emulator.press(-2);
		assertEquals(1, canvas.currentLevel);
	}

	@Test
	public void starsOpenTheNextRegionAndItsStoryShowsOnce() throws Exception {
		final GameCanvas canvas = Emulator.canvas;
		// Region 2 needs two stars of any colour; one bronze is not enough.
		earn(11, 2);
		reopenMap();
		assertEquals(0, canvas.hitState[0]);
		assertOpenRegions(1);
		earn(12, 2);
		reopenMap();
		assertEquals(2, canvas.hitState[0]);
		assertOpenRegions(2);
		Emulator.waitForScreen(-19);
		assertEquals(1, canvas.selectedSlot);
		assertEquals(0, canvas.progress[1]);
		Emulator.pressUntilScreen(-6, -17);
		assertEquals(1, canvas.progress[1]);
		assertEquals(2, canvas.currentLevel);
		assertEquals(0, canvas.hitState[0]);
		assertOpenRegions(2);
		Emulator.frames(50);
		assertEquals(-17, GameCanvas.lastState);
	}

	@Test
	public void theFourthRegionAlsoNeedsTwoSilverStars() throws Exception {
		GameCanvas canvas = Emulator.canvas;
		// Four stars open region 3 (its story is seen here); six bronze stars are not enough for
		// region 4, which wants two of them silver or better.
		earn(10, 2);
		earn(3, 2);
		reopenMap();
		assertOpenRegions(3);
		Emulator.waitForScreen(-19);
		Emulator.pressUntilScreen(-6, -17);
		earn(6, 2);
		earn(2, 2);
		reopenMap();
		assertEquals(0, canvas.hitState[0]);
		assertOpenRegions(3);
		earn(11, 1);
		earn(12, 0);
		reopenMap();
		assertEquals(4, canvas.hitState[0]);
		assertOpenRegions(4);
		Emulator.waitForScreen(-19);
		assertEquals(3, canvas.selectedSlot);
	}

	/**
	 * Gives the stage a score at its target of the given column (0 gold, 1 silver, 2 bronze) under
	 * a player's name, inserted into its high scores as the results screen does.
	 */
	private static void earn(int stage, int column) {
		int[] row = GameCanvas.scores[stage + 15];
		String[] names = GameCanvas.playerNames[stage - 1];
		for (int i = 2; i > column; i--) {
			row[i] = row[i - 1];
			names[i] = names[i - 1];
		}
		row[column] = GameData.defaultScores[stage - 1][column];
		names[column] = "AB";
	}

	/** Goes back to the main menu and opens the map again with Continue. */
	private static void reopenMap() throws Exception {
		Emulator.pressUntilScreen(-7, -4);
		Emulator.canvas.menuCursor = 1;
		Emulator.pressUntilScreen(-6, -17);
	}

	/** Regions 1..count are open on the map, and the others closed. */
	private static void assertOpenRegions(int count) {
		for (int i = 0; i < 16; i++) {
			assertEquals("stage slot " + i, i < count * 2 ? 2 : 0, Emulator.canvas.pieceLocked[i]);
		}
	}
}
