/*
 * Drives the mgo MIDlet through Phone. Each test starts it with no record stores at the main menu,
 * presses keys, soft keys and touches, then checks the MIDlet's Game along with the board screen's
 * private fields and painted pixels, which are read by reflection. A board point (x, y) sits on
 * screen at ((x + 1) * cellWidth, (y + 1) * cellHeight).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** New kifu, playing on the board, the captures screen, help and review, through the running MIDlet. */
public class BoardTest {

	/**
	 * Counts every nonzero state, so on the played game this is its number of stones.
	 */
	private static int stones(Game game) {
		int n = 0;
		for (int x = 0; x < game.boardSize; x++)
			for (int y = 0; y < game.boardSize; y++)
				if (game.isOccupied(x, y))
					n++;
		return n;
	}

	/** The colour of the screen's pixel at the board point (x, y), 0xRRGGBB. */
	private static int pixel(Phone phone, int x, int y) {
		Image screen = phone.screen();
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, (x + 1) * (Integer) phone.field("cellWidth"),
				(y + 1) * (Integer) phone.field("cellHeight"), 1, 1);
		// The mask drops the alpha byte from getRGB's 0xAARRGGBB value.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void newKifuShowsTheEmptyBoardOfTheChosenSize() {
		Phone phone = Phone.atMainMenu();
		phone.choose("New kifu");
		assertEquals(List.of("19x19", "15x15", "13x13", "11x11", "9x9"), phone.items());
		phone.command("Back");
		assertEquals("Main Menu", phone.title());

		phone.newKifu(13);
		assertTrue(phone.current() instanceof Canvas);
		assertEquals(13, phone.midlet.game.boardSize);
		assertEquals(13, phone.field("boardSize"));
		assertArrayEquals(new int[] { 4, 7, 10 }, (int[]) phone.field("handicapPoints"));
		assertEquals(0, stones(phone.midlet.game));
		assertTrue(phone.hasCommand("Pass"));
	}

	@Test
	public void keysCommandsAndTouchPlayOnTheBoard() {
		Phone phone = Phone.atMainMenu();
		phone.newKifu(9);
		Game game = phone.midlet.game;
		phone.action(Canvas.UP);
		phone.action(Canvas.LEFT);
		// UP and LEFT take the cursor off the top row and left column onto the far ones, so Black
		// plays at (8, 8).
		phone.action(Canvas.FIRE);
		assertEquals("cursor wrapped to (8, 8)", 1, game.getState(8, 8));
		// The newest stone carries a white cross; once White answers, the same pixel is black
		// again.
		assertEquals("the last stone's cross", 0xffffff, pixel(phone, 8, 8));
		phone.key(Canvas.KEY_NUM9, Canvas.KEY_NUM3);
		phone.action(Canvas.FIRE);
		assertEquals(2, game.getState(1, 8));
		assertEquals("no cross on an older stone", 0, pixel(phone, 8, 8));

		// The # key passes, so White is to move with no last stone. The two * presses take back
		// that pass and White's stone at (1, 8), which leaves White to move.
		phone.key(Canvas.KEY_POUND);
		assertEquals(2, game.color);
		assertNull(game.getLastMove());
		phone.key(Canvas.KEY_STAR, Canvas.KEY_STAR);
		assertEquals(0, game.getState(1, 8));
		phone.command("Pass");
		phone.command("Undo");
		assertEquals(2, game.color);

		phone.tap(4, 4);
		assertEquals(2, game.getState(4, 4));
		Point cursor = (Point) phone.field("cursor");
		int cellWidth = (Integer) phone.field("cellWidth");
		// This release falls half a cell and one pixel right of the ninth line, at x = 9 *
		// cellWidth, which is outside the board.
		phone.display.pointerReleased(9 * cellWidth + cellWidth / 2 + 1, 5 * cellWidth);
		phone.settle();
		assertTrue("a touch right of the last line leaves the cursor", cursor.matches(4, 4));

		phone.key(Canvas.KEY_NUM0);
		assertEquals("Game Menu", phone.title());
		phone.command("Back");
		phone.command("Options");
		phone.choose("Main menu");
		assertEquals("Main Menu", phone.title());
	}

	@Test
	public void capturesScreenShowsBothSidesAndOkReturns() {
		Phone phone = Phone.atMainMenu();
		phone.newKifu(9);
		// Black (1, 0), White (0, 0), Black (0, 1): the corner White stone has no liberty left.
		phone.play(1, 0, 0, 0, 0, 1);
		assertEquals("the captured stone is gone", 0, phone.midlet.game.getState(0, 0));
		Canvas board = (Canvas) phone.current();
		phone.command("Capts");
		phone.screen();
		assertEquals(1, phone.field("blackCaptures"));
		assertEquals(0, phone.field("whiteCaptures"));
		phone.command("OK");
		assertEquals(board, phone.current());
		assertTrue(phone.hasCommand("Pass"));
	}

	@Test
	public void helpShowsTheControlsOfTheCurrentMode() {
		Phone phone = Phone.atMainMenu();
		phone.newKifu(9);
		// A null entry keeps the first round in play mode; each later round starts from the mode
		// the round before left.
		String[] modes = { null, "Set Review mode", "Count points" };
		String[] titles = { "Game Controls", "Review Controls", "Counting Controls" };
		for (int i = 0; i < modes.length; i++) {
			if (modes[i] != null) {
				phone.command("Options");
				phone.choose(modes[i]);
			}
			phone.command("Help");
			assertTrue(phone.text(), phone.text().startsWith(titles[i]));
			phone.command("OK");
			assertTrue(phone.current() instanceof Canvas);
		}
	}

	@Test
	public void reviewWalksTheMovesAndPlayGoesOnAtTheEnd() {
		Phone phone = Phone.atMainMenu();
		phone.newKifu(9);
		// Moves 0 to 8 fill row 0, and moves 9 to 11 go to (0, 4), (1, 4) and (2, 4). Nothing is
		// captured, so 12 stones stand.
		for (int i = 0; i < 12; i++)
			phone.tap(i % 9, i / 9 * 4);
		Game game = phone.midlet.game;
		phone.command("Options");
		phone.choose("Set Review mode");
		int[][] steps = { { Canvas.LEFT, 11 }, { Canvas.RIGHT, 12 }, { Canvas.DOWN, 7 },
				{ Canvas.UP, 12 }, { Canvas.KEY_NUM1, 2 }, { Canvas.KEY_NUM3, 12 },
				{ Canvas.KEY_NUM7, 0 }, { Canvas.KEY_NUM9, 12 }, { Canvas.LEFT, 11 } };
		for (int[] step : steps) {
			// Game actions such as UP (1) and RIGHT (5) lie below KEY_NUM0 (48). The counts show
			// LEFT and RIGHT stepping one move, DOWN and UP five, 1 and 3 ten, and 7 and 9
			// reaching the ends.
			if (step[0] < Canvas.KEY_NUM0)
				phone.action(step[0]);
			else
				phone.key(step[0]);
			assertEquals(step[1], stones(game));
		}
		// Eleven moves show, and the 11th of them was Black at (1, 4).
		assertTrue(game.getLastMove().matches(1, 4));

		phone.command("Options");
		phone.choose("Set Play mode");
		assertEquals(12, stones(game));
		phone.tap(5, 5);
		assertEquals(1, game.getState(5, 5));
	}
}
