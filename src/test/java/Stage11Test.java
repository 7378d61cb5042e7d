import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 11 (state 57): coloured pieces hang in seven columns and a new row pushes them down on a
 * timer; the player grabs the bottom run of a column (8) and drops it under another (2), a chain
 * of five or more equal pieces clears at 10 points a piece, passing a threshold lowers the level
 * (shorter row period, more colours), and a column that reaches row 10 ends the stage on the
 * results screen.
 */
public class Stage11Test {

	@Test
	public void droppedPilesClearChainsLowerTheLevelAndOverflowEndsTheStage() throws Exception {
		final GameHud game = Emulator.openStage(11, -6);
		Emulator.lockstep = true;
		int[] c = game.counters;
		for (int guard = 0; guard < 100 && game.level == 5 && game.previousState == 57; guard++) {
			int[] move = bestMove(game);
			if (move[0] >= 0) {
				moveTo(game, move[0]);
				Emulator.press(56);
				moveTo(game, move[1]);
				Emulator.press(50);
			}
			Emulator.frames(3);
		}
		assertEquals(4, game.level);
		assertEquals(60, c[1]);
		assertEquals(4, c[12]);
		assertTrue(c[2] + GameHud.startMode > GameData.thresholds[10][3]);
		// No more moves but '0', which does nothing here: the rows now push down to the player.
		for (int guard = 0; guard < 200 && game.previousState == 57; guard++) {
			Emulator.press(48);
			Emulator.frames(6);
		}
		assertEquals(42, game.previousState);
		int scored = c[2];
		assertEquals(0, scored % 10);
		assertEquals(scored, game.savedScore);
		Emulator.assertResults(game, scored);
	}

	private static void moveTo(GameHud game, int column) throws Exception {
		while (game.counters[4] != column && game.previousState == 57) {
			Emulator.press(game.counters[4] < column ? 54 : 52);
		}
	}

	/** The grab-and-drop {from, to} whose drop chains the most equal pieces, as a player reads the board. */
	private static int[] bestMove(GameHud game) {
		int[][] board = new int[7][17];
		for (int col = 0; col < 7; col++) {
			for (int row = 0; row < 16; row++) {
				int s = game.grid[col][row];
				if (s > 5 && game.sprites[s].active > 1) {
					board[col][row] = game.sprites[s].value == -1 ? game.sprites[s].type : -1;
				}
			}
		}
		int[] best = { -1, -1 };
		int bestChain = 0;
		for (int from = 0; from < 7; from++) {
			int bottom = height(board[from]) - 1;
			if (bottom < 0 || board[from][bottom] < 0) {
				continue;
			}
			int value = board[from][bottom];
			int count = 0;
			while (bottom - count >= 0 && board[from][bottom - count] == value) {
				count++;
			}
			for (int to = 0; to < 7; to++) {
				int[][] after = new int[7][];
				for (int col = 0; col < 7; col++) {
					after[col] = board[col].clone();
				}
				for (int i = 0; i < count; i++) {
					after[from][bottom - i] = 0;
				}
				int h = height(after[to]);
				if (to == from || h + count > 16) {
					continue;
				}
				for (int i = 0; i < count; i++) {
					after[to][h + i] = value;
				}
				int chain = chain(after, to, h + count - 1, value);
				if (chain > bestChain) {
					bestChain = chain;
					best = new int[] { from, to };
				}
			}
		}
		return best;
	}

	private static int height(int[] column) {
		int n = 0;
		while (n < 16 && column[n] != 0) {
			n++;
		}
		return n;
	}

	private static int chain(int[][] board, int col, int row, int value) {
		if (col < 0 || col > 6 || row < 0 || row > 16 || board[col][row] != value) {
			return 0;
		}
		board[col][row] = 0;
		return 1 + chain(board, col - 1, row, value) + chain(board, col + 1, row, value) + chain(board, col, row - 1, value)
				+ chain(board, col, row + 1, value);
	}
}
