/*
 * Enters values in the settings form, then checks that they reach SettingsStore, outlast a restart
 * and stay unchanged when the form is closed with Back.
 */
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** The settings form through the running MIDlet. */
public class SettingsTest {

	@Test
	public void storedSettingsSurviveARestartAndBackLeavesThem() {
		Phone phone = Phone.atMainMenu();
		phone.choose("Settings");
		phone.type("egoban user name", "alice");
		phone.type("egoban password", "secret");
		phone.tick("At start", false);
		phone.command("OK");
		assertEquals("Main Menu", phone.title());
		assertEquals("alice", SettingsStore.readValue(null, mgo.getUserKey()));
		assertEquals("secret", SettingsStore.readValue(null, mgo.getPasswdKey()));

		phone = phone.restart();
		// The splash showing instead of the welcome proves that the unticked At start box was
		// kept.
		assertEquals("mgo$SplashCanvas", phone.current().getClass().getName());
		phone.command("OK");
		phone.newKifu(9);
		phone.command("Options");
		phone.choose("Settings");
		assertEquals("Settings", phone.title());
		// Each field is a label, a space and its value on its own line; the unticked box has an
		// empty value.
		assertEquals("egoban user name alice\negoban password secret\nAt start \n", phone.text());
		phone.type("egoban user name", "bob");
		phone.command("Back");
		assertEquals("Game Menu", phone.title());
		assertEquals("alice", SettingsStore.readValue(null, mgo.getUserKey()));

		phone.choose("Main menu");
		phone.choose("Load");
		assertEquals(List.of(), phone.items());
		phone.command("Select");
		assertEquals("nothing to load: the list stays", "Load game", phone.title());
	}
}
