/*
 * Checks what the MIDlet shows on start and how it ends: the welcome alert until At start is
 * unticked, then the splash; Exit and Back on the splash each end it; System info lists the
 * revision and phone properties.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

	private static void turnWelcomeOff(Phone phone) {
		phone.choose("Settings");
		phone.tick("At start", false);
		phone.command("OK");
	}

	@Test
	public void startShowsTheWelcomeUntilItIsTurnedOffThenTheSplash() {
		Phone phone = Phone.fresh();
		assertTrue(phone.current() instanceof Alert);
		assertEquals("mgo Info", phone.title());
		phone.command("OK");
		assertEquals("Main Menu", phone.title());
		assertEquals(List.of("New kifu", "Load", "System info", "Settings", "Exit"), phone.items());

		turnWelcomeOff(phone);
		phone = phone.restart();
		assertEquals("mgo$SplashCanvas", phone.current().getClass().getName());
		phone.command("OK");
		assertEquals("Main Menu", phone.title());
	}

	@Test
	public void exitInTheMainMenuAndBackOnTheSplashEndTheMidlet() {
		Phone phone = Phone.atMainMenu();
		turnWelcomeOff(phone);
		// MicroEmulator reports this MIDlet as current until Exit, so a different one afterwards
		// means it has ended.
		assertSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
		phone.choose("Exit");
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());

		// Restarting after the welcome was turned off opens on the splash, where Back is the
		// command that ends the MIDlet.
		phone = phone.restart();
		assertSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
		phone.command("Back");
		assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void systemInfoShowsRevisionAndPhonePropertiesAndOkReturns() {
		Phone phone = Phone.atMainMenu();
		phone.choose("System info");
		assertEquals("System info", phone.title());
		String text = phone.text();
		assertTrue(text, text.contains(mgo.getRevisionId()));
		// The expected platform is the name MicroEmulator reports, with two spaces after the
		// colon.
		assertTrue(text, text.contains("Platform:  MicroEmulator-2.0"));
		phone.command("OK");
		assertEquals("Main Menu", phone.title());
	}
}
