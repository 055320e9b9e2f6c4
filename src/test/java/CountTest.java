/*
 * Plays a 9x9 game through the running MIDlet and enters counting. The tests check the count
 * copy's marks, what a tap on a stone does to those marks and to the captures, and the score
 * screen's fields. They also check that the game itself is left untouched.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Counting points through the running MIDlet. */
public class CountTest {

	/**
	 * On 9x9 Black walls off the left side (column 3), White the right side (column 5), and White
	 * has one stone at (1, 4) inside Black's side; then "Count points".
	 */
	private static Phone countedGame() {
		Phone phone = Phone.atMainMenu();
		phone.newKifu(9);
		// Nine Black/White pairs fill columns 3 and 5. The # key then passes for Black, so that
		// White plays the stone at (1, 4).
		for (int y = 0; y < 9; y++)
			phone.play(3, y, 5, y);
		phone.key(Canvas.KEY_POUND);
		phone.play(1, 4);
		phone.command("Options");
		phone.choose("Count points");
		return phone;
	}

	private static int count(Game board, int state) {
		int n = 0;
		for (int x = 0; x < board.boardSize; x++)
			for (int y = 0; y < board.boardSize; y++)
				if (board.getState(x, y) == state)
					n++;
		return n;
	}

	@Test
	public void deadStoneGoesToTheTerritoryAroundItAndTheScoreShowsTheSums() {
		Phone phone = countedGame();
		Game countBoard = (Game) phone.field("countBoard");
		// Columns 6 to 8 are White's 27 points. Black's side touches the White stone at (1, 4), so
		// it belongs to nobody.
		assertEquals(27, count(countBoard, 5));
		assertEquals(0, count(countBoard, 4));

		phone.tap(1, 4);
		// With the stone dead, columns 0 to 2 become Black's 27 points, the stone's own point
		// included, and Black gains one capture.
		assertEquals("black territory marks", 27, count(countBoard, 4));
		assertEquals(27, count(countBoard, 5));
		assertEquals(1, countBoard.captures[1]);

		phone.key(Canvas.KEY_POUND);
		CountScreen score = (CountScreen) phone.current();
		assertEquals(27, score.blackTerritory);
		assertEquals(27, score.whiteTerritory);
		assertEquals(1, score.blackCaptures);
		assertEquals(0, score.whiteCaptures);
		phone.screen();

		phone.command("Options");
		assertEquals("Game Menu", phone.title());
		phone.choose("Set Play mode");
		Game game = phone.midlet.game;
		assertEquals("the dead mark was on the copy", 2, game.getState(1, 4));
		assertEquals(0, game.captures[1]);
		assertEquals(1, game.play(new Point(0, 0)));
	}

	@Test
	public void regionBorderedByBothCountsForNobodyAndToggledTwiceIsBackAsItWas() {
		Phone phone = countedGame();
		Game countBoard = (Game) phone.field("countBoard");
		for (int y = 0; y < 9; y++)
			assertEquals("the middle column is nobody's", 3, countBoard.getState(4, y));
		assertEquals("the left side touches both colours", 3, countBoard.getState(0, 0));

		// Two taps mark the stone dead and then alive again, which undoes both the marks and the
		// capture.
		phone.tap(1, 4);
		phone.tap(1, 4);
		assertEquals(2, countBoard.getState(1, 4));
		assertEquals(3, countBoard.getState(0, 0));
		assertEquals(0, countBoard.captures[1]);
		phone.command("Count");
		assertTrue(phone.current() instanceof CountScreen);
		assertEquals(0, ((CountScreen) phone.current()).blackTerritory);
		assertEquals(27, ((CountScreen) phone.current()).whiteTerritory);
	}
}
