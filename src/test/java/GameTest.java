/*
 * Checks Game directly: captures and undo, refused moves and the ko rule, and review stepping with
 * its bounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that play, undo and review rest on. */
public class GameTest {

	/**
	 * Plays the (x, y) pairs in turn and fails on any refused move.
	 */
	private static Game play(int size, int... xy) {
		Game game = new Game(size);
		for (int i = 0; i < xy.length; i += 2)
			assertEquals("move " + i / 2, 1, game.play(new Point(xy[i], xy[i + 1])));
		return game;
	}

	/** Black (1,0) (0,1) (2,1) (1,2) around (1,1); White (2,0) (3,1) (2,2) around Black's (2,1). */
	private static final int[] KO = { 1, 0, 2, 0, 0, 1, 3, 1, 2, 1, 2, 2, 1, 2 };

	@Test
	public void aGroupWithoutLibertiesIsCapturedAndUndoBringsItBack() {
		// Black (1, 0), White (0, 0), Black (0, 1) captures the corner stone; undo then replays
		// only the first two moves.
		Game game = play(9, 1, 0, 0, 0, 0, 1);
		assertEquals(0, game.getState(0, 0));
		assertEquals(1, game.captures[1]);
		assertEquals(2, game.color);

		game.undo();
		assertEquals(2, game.getState(0, 0));
		assertEquals(0, game.captures[1]);
		assertEquals(1, game.color);
		assertTrue(game.getLastMove().matches(0, 0));
	}

	@Test
	public void occupiedPointSuicideAndImmediateKoRetakeAreRefused() {
		Game game = play(9, 1, 0, 5, 5, 0, 1);
		assertEquals(0, game.play(new Point(1, 0)));
		// White at (0, 0) touches only Black stones and captures none, so it would have no
		// liberty.
		assertEquals("suicide", 0, game.play(new Point(0, 0)));
		assertEquals(0, game.getState(0, 0));
		assertEquals(2, game.color);

		game = play(9, KO);
		// White's (1, 1) takes Black's (2, 1), whose four neighbours are then all White; retaking
		// at once would bring back the board from before that move.
		assertEquals("white takes the ko", 1, game.play(new Point(1, 1)));
		assertEquals(0, game.getState(2, 1));
		assertEquals("black retakes at once", 0, game.play(new Point(2, 1)));
		assertEquals(2, game.getState(1, 1));
		assertEquals(1, game.color);
		// A pair of moves elsewhere makes the retake a new position.
		game.play(new Point(8, 8));
		game.play(new Point(8, 7));
		assertEquals("black retakes after a threat", 1, game.play(new Point(2, 1)));
		assertEquals(0, game.getState(1, 1));
	}

	@Test
	public void reviewStopsAtBothEndsAndShowsTheBrowsedPosition() {
		// Nine moves: the KO setup, White's ko capture, then Black's pass, which leaves White to
		// move.
		Game game = play(9, KO);
		game.play(new Point(1, 1));
		game.pass();
		game.enterReview();
		assertFalse(game.stepForward());
		assertTrue(game.stepBack());
		assertEquals(1, game.captures[2]);
		assertTrue(game.getLastMove().matches(1, 1));
		assertTrue(game.stepBack());
		assertEquals(0, game.captures[2]);
		assertEquals(1, game.getState(2, 1));
		assertEquals(2, game.color);

		// skipBack clamps at 0, and skipForward(3) stops before White's (3, 1).
		game.skipBack(100);
		assertFalse(game.stepBack());
		assertNull(game.getLastMove());
		assertFalse(game.isOccupied(1, 0));
		assertEquals(1, game.color);
		game.skipForward(3);
		assertEquals(2, game.getState(2, 0));
		assertFalse(game.isOccupied(3, 1));

		game.leaveReview();
		assertNull("the last move was a pass", game.getLastMove());
		assertEquals(0, game.getState(2, 1));
		assertEquals(1, game.play(new Point(6, 6)));
	}
}
