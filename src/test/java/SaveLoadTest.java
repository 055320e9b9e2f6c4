/*
 * Saves games from the running MIDlet into record stores and loads them back after a restart.
 * playAndSave plays a fixed game and saves it, stores lists the record stores, and describe folds
 * a game into one string so that saved and reloaded games can be compared whole.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saving games on the phone and loading them, through the running MIDlet and its record stores. */
public class SaveLoadTest {

	/** Everything a player sees of a game: size, stones, captures, side to move, last move, moves. */
	private static String describe(Game game) {
		// Adding the board, capture counts, side to move and last move to the SGF lets one
		// comparison catch a load that restores the moves but not what follows from them.
		StringBuilder s = new StringBuilder(game.toSgf());
		for (int y = 0; y < game.boardSize; y++)
			for (int x = 0; x < game.boardSize; x++)
				s.append(game.getState(x, y));
		Point last = game.getLastMove();
		return s.append(" captures ").append(game.captures[1]).append('/').append(game.captures[2])
				.append(" to move ").append(game.color)
				.append(" last ").append(last == null ? "pass" : last.x + "," + last.y).toString();
	}

	private static List<String> stores() {
		String[] names = RecordStore.listRecordStores();
		// listRecordStores gives null, not an empty array, when the suite owns no stores.
		return names == null ? List.of() : Arrays.asList(names);
	}

	/** A capture, a pass and more stones, then game menu "Save game", "[Internally]", the name, OK. */
	private static void playAndSave(Phone phone, int size, String name) {
		phone.newKifu(size);
		// Moves are x,y pairs, as the review step in the load test shows; the pound key between
		// the two play calls is the pass.
		phone.play(1, 0, 0, 0, 0, 1);
		phone.key(Canvas.KEY_POUND);
		phone.play(4, 4, 5, 5);
		phone.command("Options");
		phone.choose("Save game");
		phone.choose("[Internally]");
		phone.type("Save As", name);
		phone.command("OK");
	}

	@Test
	public void saveWritesAStoreAndSavingOverReplacesIt() {
		Phone phone = Phone.atMainMenu();
		playAndSave(phone, 9, "game1");
		assertTrue(phone.current() instanceof Canvas);
		assertEquals(List.of("game1"), stores());

		phone.command("Options");
		phone.choose("Save game");
		assertEquals(List.of("[Internally]", "[Export to egoban]", "game1"), phone.items());
		phone.choose("game1");
		assertTrue(phone.text(), phone.text().contains("Saving will overwrite game \"game1\""));
		phone.type("Save As", "game2");
		phone.command("OK");
		// Saving game1 over as game2 leaves one store, so the old store is removed rather than
		// kept beside the new one.
		assertEquals(List.of("game2"), stores());
	}

	@Test
	public void loadAfterARestartBringsTheGameBackAsItWas() {
		Phone phone = Phone.atMainMenu();
		phone.choose("Settings");
		phone.type("egoban user name", "alice");
		phone.command("OK");
		playAndSave(phone, 13, "club1");
		String saved = describe(phone.midlet.game);

		phone = phone.restart();
		phone.command("OK");
		phone.choose("Load");
		assertEquals(List.of("club1"), phone.items());
		phone.choose("club1");
		assertTrue(phone.current() instanceof Canvas);
		assertEquals(13, phone.field("boardSize"));
		assertTrue(phone.hasCommand("Pass"));
		Game game = phone.midlet.game;
		assertEquals(saved, describe(game));

		phone.command("Options");
		phone.choose("Set Review mode");
		// One step left in review mode takes back 5,5 and leaves 4,4 as the last move.
		phone.action(Canvas.LEFT);
		assertFalse(game.isOccupied(5, 5));
		assertTrue(game.getLastMove().matches(4, 4));
	}
}
