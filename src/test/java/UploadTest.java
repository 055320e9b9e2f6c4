/*
 * Uploads games from the running MIDlet to a local HTTP server and checks the stored file, the
 * replies shown and the error screens, beside two direct tests of Base64Encoder and the SGF text.
 * Each test gets a new temporary folder and server from startStandIn; phone then writes a JAD
 * whose Egoban-Upload-URL names that server's port and a path, and starts the MIDlet from it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Uploading to egoban, against the stand-in from stubs/ on a free port of this machine. */
public class UploadTest {

	private HttpServer server;

	private File folder;

	@Before
	public void startStandIn() throws Exception {
		folder = Files.createTempDirectory("egoban").toFile();
		// Port 0 lets the system pick a free port, read back later through getAddress.
		server = EgobanStandIn.start(0, folder, "alice:secret");
	}

	@After
	public void stopStandIn() {
		server.stop(0);
	}

	/** mgo with the upload address pointing at the stand-in, under that path. */
	private Phone phone(String path) throws Exception {
		File jad = new File(folder, "mgo.jad");
		Files.writeString(jad.toPath(), "MIDlet-1: mgo, , mgo\nEgoban-Upload-URL: http://127.0.0.1:"
				+ server.getAddress().getPort() + path + "\n");
		return Phone.atMainMenu("--propertiesjad", jad.getPath());
	}

	private static void credentials(Phone phone, String user, String password) {
		phone.choose("Settings");
		phone.type("egoban user name", user);
		phone.type("egoban password", password);
		phone.command("OK");
	}

	/** A few moves, then game menu "Save game", "[Export to egoban]". */
	private static void export(Phone phone) {
		phone.newKifu(9);
		phone.play(2, 3, 6, 6, 3, 2);
		phone.command("Options");
		phone.choose("Save game");
		phone.choose("[Export to egoban]");
	}

	@Test
	public void uploadStoresTheGameForTheUserAndSaysSuccess() throws Exception {
		Phone phone = phone("/script_mgoUpload");
		credentials(phone, "alice", "secret");
		export(phone);
		assertEquals("Egoban", phone.title());
		phone.type("Save As", "club night");
		phone.command("OK");

		String sgf = phone.midlet.game.toSgf();
		// The file lands in a folder named for the user, under the title, space included.
		assertEquals(sgf, Files.readString(new File(folder, "alice/club night.sgf").toPath()));
		assertEquals("Server response", phone.title());
		assertTrue(phone.text(), phone.text().startsWith("egoban.org says:  Success\nGood News:"));
		// The upload also fills the AutoSave record store; opening it with false throws if that
		// store is missing.
		RecordStore autoSave = RecordStore.openRecordStore("AutoSave", false);
		assertEquals(sgf, new Game(autoSave).toSgf());
		autoSave.closeRecordStore();
	}

	@Test
	public void missingCredentialsWrongPasswordAndHttpErrorsAreShown() throws Exception {
		Phone phone = phone("/script_mgoUpload");
		export(phone);
		// Without credentials the export opens the settings form, and its OK leads back to the
		// save list.
		assertEquals("Settings", phone.title());
		assertTrue(phone.text(), phone.text().contains("Cannot save without credentials"));
		phone.type("egoban user name", "alice");
		phone.type("egoban password", "wrong");
		phone.command("OK");
		phone.choose("[Export to egoban]");
		phone.command("OK");
		assertTrue(phone.text(), phone.text().startsWith("egoban.org says:  Login failed\nWarning:"));

		// No handler is registered at /nowhere, so the server answers 404, which shows as an HTTP
		// error.
		phone = phone("/nowhere");
		credentials(phone, "alice", "secret");
		export(phone);
		phone.command("OK");
		assertEquals("HTTP Error", phone.title());
		assertEquals("Failure:  HTTP connection failed.\n", phone.text());

		phone = phone("/script_mgoUpload");
		credentials(phone, "alice", "secret");
		export(phone);
		// The port is kept so that the restarted server is where the JAD still points.
		int port = server.getAddress().getPort();
		server.stop(0);
		phone.command("OK");
		assertEquals("no server: the form stays for another try", "Egoban", phone.title());
		server = EgobanStandIn.start(port, folder, "alice:secret");
		phone.command("OK");
		assertTrue(phone.text(), phone.text().startsWith("egoban.org says:  Success\n"));
	}

	@Test
	public void base64PadsToWholeQuartets() {
		assertEquals("", new String(Base64Encoder.encode(new byte[0])));
		// One byte gives two characters and two pad signs, two bytes give one pad sign, and three
		// bytes give none.
		assertEquals("TQ==", new String(Base64Encoder.encode("M".getBytes())));
		assertEquals("TWE=", new String(Base64Encoder.encode("Ma".getBytes())));
		assertEquals("TWFu", new String(Base64Encoder.encode("Man".getBytes())));
		byte[] high = { (byte) 0xff, (byte) 0xfe, 0x00, (byte) 0x80 };
		assertArrayEquals(Base64.getEncoder().encode(high), Base64Encoder.encode(high));
	}

	@Test
	public void sgfHasTheMovesInOrderWithAPassAsEmpty() {
		Game game = new Game(9);
		game.play(new Point(2, 3));
		game.pass();
		game.play(new Point(8, 0));
		// Columns and rows become letters counted from a, so 2,3 is cd and 8,0 is ia; black moves
		// first and the pass is W[].
		assertEquals("(;FF[4]GM[1]SZ[9];B[cd];W[];B[ia])", game.toSgf());
	}
}
