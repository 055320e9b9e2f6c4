/*
 * Runs a Go kifu and two-player board on a MIDP phone. The constructor builds every screen once,
 * and commandAction routes commands between them. The main menu leads to a board-size list, which
 * starts a new Game on the shared BoardCanvas, and to a GameFileList in load mode. The board's
 * game menu switches among play, review and count modes, or opens a GameFileList in save mode,
 * which writes record stores or sends the game as SGF over HTTP. Inner classes share the static
 * display, the current game field and the board canvas, so screens must exist before anything uses
 * them.
 */
import java.io.InputStream;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Command listener for the main menu, board-size menu, game menu and about form; each handler
 * tells the screens apart by comparing the Displayable with the stored fields.
 */
public class mgo extends MIDlet implements CommandListener {

	private static String revisionId = "$Id: mgo.java,v 1.74 2007/05/08 15:47:07 devuser Exp $";

	/**
	 * Holds the FileConnection API version the device reports, or null when the property is not
	 * defined.
	 */
	public String fileConnectionVersion = System
			.getProperty("microedition.io.file.FileConnection.version");

	/**
	 * Static so inner classes and static helpers reach the same Display; it is set in the
	 * constructor before any screen is shown.
	 */
	public static Display display;

	/**
	 * The game being played or reviewed. It is replaced when a board size is chosen or a game is
	 * loaded, and read by BoardCanvas, CaptureCanvas and GameFileList.
	 */
	public Game game = null;

	private Command selectCommand = new Command("Select", Command.ITEM, 1),
			backCommand = new Command("Back", Command.CANCEL, 2);

	private static Command okCommand = new Command("OK", Command.OK, 1);

	/**
	 * These three strings name the record stores that SettingsStore.readValue looks up, and
	 * GameFileList hides stores with these names from the game list.
	 */
	private static String userKey = "egobanUserEh5uYaux";

	private static String passwdKey = "egobanPasswdEh5uYaux";

	private static String showHelpKey = "showHelpAtStartupEh5uYaux";

	static {
		new Command("BACK", Command.OK, 2);
	}

	private List mainMenu, gameMenu, boardSizeMenu;

	private AboutForm aboutForm;

	private HelpForm helpForm;

	private CountScreen scoreScreen;

	private CaptureCanvas captureCanvas;

	private SplashCanvas splashCanvas;

	private BoardCanvas boardCanvas;

	private SettingsStore settings;

	private String mainMenuItems[], gameMenuItems[];

	private int boardSizes[], starPoints[][];

	public mgo() {

		new GameFileList();

		// The item order must match the case numbers in commandAction.
		mainMenuItems = new String[] { "New kifu", // 0

				"Load", // 1
				"System info", // 2
				"Settings", // 3
				"Exit" }; // 4

		gameMenuItems = new String[] { "Save game", // 0

				"Set Review mode", // 1
				"Set Play mode", // 2
				"Count points", // 3
				"Settings", // 4
				"Main menu" }; // 5

		aboutForm = new AboutForm(this, null);

		// This order must match the rows of starPoints, because the board-size list is built from
		// it and its selected index reads both arrays.
		boardSizes = new int[] { 19, 15, 13, 11, 9 };

		starPoints = new int[][] { { 4, 10, 16 }, { 4, 8, 12 }, { 4, 7, 10 },
				{ 4, 8 }, { 3, 7 } };

		display = Display.getDisplay(this);

		mainMenu = new List("Main Menu", List.IMPLICIT, mainMenuItems, null);

		mainMenu.setCommandListener(this);
		mainMenu.addCommand(selectCommand);

		settings = new SettingsStore(this);
		boardSizeMenu = new List("Select Board Size", List.IMPLICIT);
		for (int i = 0; i < boardSizes.length; i++) {
			String bs = Integer.toString(boardSizes[i]);
			boardSizeMenu.append(bs + "x" + bs, null);
		}

		this.boardSizeMenu.setCommandListener(this);
		this.boardSizeMenu.addCommand(backCommand);
		this.boardSizeMenu.addCommand(selectCommand);

		// scoreScreen must exist before BoardCanvas is built at the end, because the BoardCanvas
		// constructor registers commands on it.
		scoreScreen = new CountScreen(this, null);

		gameMenu = new List("Game Menu", List.IMPLICIT, gameMenuItems, null);
		gameMenu.setCommandListener(this);
		gameMenu.addCommand(backCommand);
		gameMenu.addCommand(selectCommand);

		captureCanvas = new CaptureCanvas();

		this.helpForm = new HelpForm();

		aboutForm.setCommandListener(this);
		aboutForm.addCommand(okCommand);

		splashCanvas = new SplashCanvas();
		// The BoardCanvas constructor calls setMode(PLAY_MODE) while game is still null, and
		// enterGameMode guards against that.
		boardCanvas = new BoardCanvas();
	}

	/**
	 * Each screen gets its own block keyed on s. The explicit select command and the implicit
	 * List.SELECT_COMMAND are treated alike.
	 */
	public void commandAction(Command c, Displayable s) {
		if (s == this.mainMenu)
			if (c == List.SELECT_COMMAND || c == selectCommand) {
				switch (this.mainMenu.getSelectedIndex()) {
				case (0): {
					display.setCurrent(this.boardSizeMenu);
					break;
				}
				case (1): {
					GameFileList FL = new GameFileList();
					// Mode 2 opens the list for loading. A fresh list is made on every selection,
					// so entries never pile up from an earlier visit.
					FL.open(s, 2);
					break;
				}
				case (2): {
					display.setCurrent(aboutForm);
					break;
				}
				case (3): {
					settings.show(s, null);
					break;
				}
				case (4): // exit
				{
					// MIDP requires notifyDestroyed to tell the device the MIDlet has ended.
					destroyApp(false);
					notifyDestroyed();
					break;
				}
				}
			}
		if (s == this.boardSizeMenu)
			if (c == List.SELECT_COMMAND || c == selectCommand) {
				// The mode is set before the new Game is made, so leaving review applies to the
				// old game. selectSize rebuilds the grid images for the chosen size.
				this.boardCanvas.setMode(BoardCanvas.PLAY_MODE);
				this.boardCanvas.selectSize(this.boardSizeMenu
						.getSelectedIndex());
				this.game = new Game(this.boardSizes[this.boardSizeMenu
						.getSelectedIndex()]);
				display.setCurrent(this.boardCanvas);
			} else if (c == backCommand) {
				display.setCurrent(mainMenu);
			}

		if (s == this.gameMenu) {
			// Cases 1 to 3 break and reach the setCurrent below, which returns to the board. Cases
			// 0, 4 and 5 show a screen of their own and return.
			if (c == List.SELECT_COMMAND || c == selectCommand) {
				switch (this.gameMenu.getSelectedIndex()) {
				case (0): {
					GameFileList FL = new GameFileList();
					FL.open(s, 1);
					return;
				}

				case (1): {
					this.boardCanvas.setMode(BoardCanvas.REVIEW_MODE);
					break;
				}

				case (2): {
					this.boardCanvas.setMode(BoardCanvas.PLAY_MODE);
					break;
				}

				case (3): {
					this.boardCanvas.setMode(BoardCanvas.COUNT_MODE);
					break;
				}

				case (4): {
					settings.show(s, null);
					return;
				}

				case (5): {
					display.setCurrent(this.mainMenu);
					return;
				}
				}
			}
			// Also reached when Back is pressed on the game menu.
			display.setCurrent(this.boardCanvas);
		}

		else if (s == this.aboutForm)
			if (c == okCommand) {
				display.setCurrent(this.mainMenu);
				return;
			}

	}

	public void startApp() {
		// Any stored value other than "-1" shows the splash canvas. "-1" shows the welcome alert
		// first.
		if (SettingsStore.readValue(settings, showHelpKey).compareTo("-1") != 0) {
			display.setCurrent(splashCanvas);
		} else {
			Alert alert = new Alert("mgo Info");
			alert
					.setString("Welcome to mgo!\n\nDo you write protocols of your (offline) games for review and study?\nUse mgo as a digital kifu sheet and store your games digitally to take them with you wherever you go. You can even directly transfer them over the air to \"egoban.org\" (a free colaborative online Go service).\n\nDo you fancy playing a quick two-player match with your friends?\nWith mgo you can give Go a go - wherever you are.\n\nFor most recent releases and other information visit\n www.kifu-app.example\n\nYou can disable this information in the mgo settings.\n\n(Press Done/Ok to continue)");
			alert.setTimeout(Alert.FOREVER);
			// Display shows mainMenu once the alert is dismissed. Because the timeout is FOREVER,
			// the user must dismiss it.
			display.setCurrent(alert, this.mainMenu);
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public static String getUserKey() {
		return userKey;
	}

	public static String getPasswdKey() {
		return passwdKey;
	}

	public static String getShowHelpKey() {
		return showHelpKey;
	}

	/**
	 * Takes an instance because backCommand is an instance field.
	 */
	public static Command getBackCommand(mgo ob) {
		return ob.backCommand;
	}

	public static Command getOkCommand() {
		return okCommand;
	}

	public static String getRevisionId() {
		return revisionId;
	}

	/**
	 * A single StringItem is reused for every help text. show swaps its label and text and
	 * remembers which screen OK goes back to.
	 */
	private final class HelpForm extends Form implements CommandListener {

		private Displayable returnTo;

		private StringItem textItem;

		private Command okCommand = new Command("OK", Command.OK, 1);

		public HelpForm() {
			super("help");

			textItem = new StringItem("help",
					"if you see this, the developer screwed up");

			append(textItem);

			setCommandListener(this);

			addCommand(okCommand);
		}

		public final void show(Displayable s, String title, String text) {
			textItem.setLabel(title);
			textItem.setText(text);
			returnTo = s;
			display.setCurrent(this);
		}

		public final void commandAction(Command c, Displayable d) {
			if (c == okCommand)
				display.setCurrent(returnTo);
		}
	}

	/**
	 * Mode 1 saves and mode 2 loads. The list also owns the save, upload and server-response forms
	 * it shows along the way.
	 */
	private final class GameFileList extends List implements CommandListener {
		/**
		 * Stays true when listRecordStores returns null, which happens when no record store
		 * exists. The select command is then left off.
		 */
		private boolean localOnly = true;

		private int storeCount = 0, mode = 2;

		private Displayable returnTo;

		private Form saveForm = new Form("Save");

		private TextField nameField = new TextField("Save As", "", 42,
				TextField.ANY);

		private Form uploadForm = new Form("Egoban");

		private TextField uploadNameField = new TextField("Save As", "", 42,
				TextField.ANY);

		private Form responseForm = new Form("Server response");

		private StringItem responseItem = new StringItem("Response:", null);

		private String selectedName = "";

		public GameFileList() {
			super("save slots", List.IMPLICIT);
		}

		public final void open(Displayable s, int mode) {
			returnTo = s;

			if (mode == 2)
				setTitle("Load game");
			else
				setTitle("Save game");

			String[] names;

			// In save mode the two pseudo-entries come first, and commandAction recognises them by
			// their text.
			if (mode == 1) {
				append("[Internally]", null);
				append("[Export to egoban]", null);
			}
			names = RecordStore.listRecordStores();
			if (names != null) {
				localOnly = false;
				storeCount = names.length;
				for (int i = 0; i < storeCount; i++) {
					// Settings stores are skipped, so a device holding stores "AutoSave" and the
					// user store lists only "AutoSave".
					if (!names[i].equals(userKey)
							&& !names[i].equals(passwdKey)
							&& !names[i].equals(showHelpKey))
						append(names[i], null);
				}
			}
			this.mode = mode;
			display.setCurrent(this);
			setCommandListener(this);
			if (!localOnly)
				this.addCommand(selectCommand);
			this.addCommand(backCommand);
		}

		/**
		 * Opens an existing store (createIfNecessary is false) and builds the Game from it. Any
		 * RecordStoreException, a missing store included, becomes a RuntimeException. The board
		 * takes the loaded game's size so the grid and star points match.
		 */
		private void loadGame(String gameRecordName) {
			RecordStore rs;
			try {
				rs = RecordStore.openRecordStore(gameRecordName, false);
				game = new Game(rs);
				boardCanvas.setMode(BoardCanvas.PLAY_MODE);
				boardCanvas.setBoardSize(game.boardSize);
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
				throw new RuntimeException("loadFromRecordStore failed: "
						+ e.toString());
			}
		}

		/**
		 * Picking a listed game makes it the old name that saveGame deletes. The "[Internally]"
		 * entry leaves selectedName empty, so a new store is written.
		 */
		private void showSaveForm() {

			String selName = this.getString(this.getSelectedIndex());

			if (selName != "[Internally]")
				selectedName = selName;
			else
				selectedName = "";

			saveForm.append(nameField);
			if (selName != "[Internally]") {
				StringItem warning = new StringItem("Warning!",
						"Saving will overwrite game " + "\"" + selectedName
								+ "\"");
				saveForm.append(warning);
			}
			saveForm.setCommandListener(this);
			saveForm.addCommand(okCommand);
			saveForm.addCommand(backCommand);
			display.setCurrent(saveForm);
		}

		/**
		 * With no old name, the store called name is opened or created and written. Otherwise the
		 * old store is opened with create set to true, so it surely exists, and closed, because
		 * deleteRecordStore fails on an open store. It is then deleted and a store called name is
		 * written. When name equals oldName, as with AutoSave, the earlier store is replaced
		 * outright.
		 */
		private void saveGame(String name, String oldName) {

			if (oldName == null || oldName == "")
				try {
					RecordStore rs = RecordStore
							.openRecordStore(name, true);
					game.saveTo(rs);
					rs.closeRecordStore();
				} catch (RecordStoreException e) {
					throw new RuntimeException(e.toString());
				}
			else {
				try {
					RecordStore rs = RecordStore.openRecordStore(oldName, true);
					rs.closeRecordStore();
					RecordStore.deleteRecordStore(oldName);
					RecordStore newStore = RecordStore.openRecordStore(name,
							true);
					game.saveTo(newStore);
					newStore.closeRecordStore();
				} catch (RecordStoreException e) {
					throw new RuntimeException(e.toString());
				}
			}
		}

		/**
		 * Keeps letters, digits and _ - . ~ as they are, turns a space into + and & into %26. Any
		 * other character becomes % plus its lowercase hex code, padded to two digits below 0x10:
		 * '/' (0x2f) gives "%2f" and a newline gives "%0a". A null input returns null, and any
		 * exception makes the result null.
		 */
		private static String urlEncode(String s) {
			if (s == null)
				return s;

			// room for every character being escaped (1 -> 3 characters)
			StringBuffer sb = new StringBuffer(s.length() * 3);
			try {

				for (int i = 0; i < s.length(); i++) {
					char c = s.charAt(i);
					if (c == '&')
						sb.append("%26"); // keeps '&' from splitting the parameter
					else if (c == ' ')
						sb.append('+');
					else if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
							|| c >= '0' && c <= '9' || c == '_' || c == '-'
							|| c == '.' || c == '~')
						sb.append(c);
					else {

						// TODO: Fix 2 digit issue here
						sb.append('%');
						if (c > 0xf)
							sb.append(Integer.toHexString(c));
						else
							sb.append("0" + Integer.toHexString(c));
					}
				}

			} catch (Exception e) {
				return null;
			}

			return sb.toString();
		}

		/**
		 * Sends the user to the settings screen with a message when either stored credential reads
		 * "-1". Otherwise it builds the upload form, whose name field uploadGame later reads.
		 */
		private void showUploadWarning() {
			if ((SettingsStore.readValue(settings, userKey) == "-1")
					|| SettingsStore.readValue(settings, passwdKey) == "-1")
			{
				settings.show(this,
						"Cannot save without credentials: enter here and try again.");

			} else {
				StringItem warning = new StringItem(
						"Warning: ",
						"Depending on your mobile provider, you will have to pay for data transfer."
								+ "By pressing \"OK\", you agree to this.\nIf in doubt, press \"back\"! ");

				uploadForm.append(warning);

				Date dateLocal = new Date();
				String localDate = dateLocal.toString();
				// A Date string shorter than 25 characters leaves the suggested name empty.
				if (localDate.length() < 25)
					localDate = "";
				// nameField is replaced here, so the OK handler for uploadForm reads the name
				// typed on this form.
				nameField = new TextField("Save As", localDate, 42,
						TextField.ANY);

				uploadForm.append(this.nameField);

				StringItem autoSaveInfo = new StringItem("Note:",
						"Game is additionally saved (\"AutoSave\"), "
								+ "in case something goes wrong.");
				uploadForm.append(autoSaveInfo);

				uploadForm.setCommandListener(this);
				uploadForm.addCommand(okCommand);
				uploadForm.addCommand(backCommand);

				display.setCurrent(uploadForm);

			}
		}

		/**
		 * Code 2 carries the body of a 200 reply, and only a body of exactly "Success" counts as
		 * good news. Code 1 carries a failure message. Any other code shows the previous
		 * responseForm again.
		 */
		private void showResponse(String response, int responseCode) {

			if (responseCode == 2) {
				responseForm = new Form("Server response");
				responseItem = new StringItem("egoban.org says: ", response);
				responseForm.append(responseItem);

				if (!response.equals("Success")) {
					responseForm
							.append(new StringItem("Warning:",
									"Transfer seems to have failed. Check username and password in the settings."));
				} else
					responseForm.append(new StringItem("Good News:",
							"Looks like the transfer went smoothly."));

			}

			if (responseCode == 1) {
				responseForm = new Form("HTTP Error");
				responseItem = new StringItem("Failure: ", response);
				responseForm.append(responseItem);
			}

			responseForm.setCommandListener(this);
			responseForm.addCommand(okCommand);

			display.setCurrent(responseForm);
		}

		/**
		 * Autosaves first, puts the upload form back on screen, then sends one GET request. The
		 * request carries the title and the SGF text as query parameters, with Basic credentials
		 * in a header.
		 */
		private void uploadGame(String sgf, String givenName) {
			String httpQuery = null;

			// Giving "AutoSave" as both names replaces the previous AutoSave store with the
			// current game.
			this.saveGame("AutoSave", "AutoSave");

			// After a failed transfer OK tries again, and the field is already on the form.
			if (uploadForm.get(uploadForm.size() - 1) != uploadNameField)
				uploadForm.append(uploadNameField);
			uploadForm.setCommandListener(this);
			uploadForm.addCommand(okCommand);
			uploadForm.addCommand(backCommand);
			display.setCurrent(uploadForm);

			// The JAD attribute Egoban-Upload-URL, when present, names another address.
			String uploadUrl = getAppProperty("Egoban-Upload-URL");
			httpQuery = (uploadUrl != null ? uploadUrl
					: "https://egoban.org/script_mgoUpload") + "?gameTitle="
					+ urlEncode(givenName) + "&sgfText=" + urlEncode(sgf);

			// The Basic scheme expects "user:password" encoded in Base64.
			byte[] pair = (SettingsStore.readValue(settings, userKey) + ":" + SettingsStore
					.readValue(settings, passwdKey)).getBytes();
			String credentials = new String(Base64Encoder.encode(pair));

			HttpConnection response_connection = null;
			InputStream response_stream = null;
			try {

				response_connection = (HttpConnection) Connector
						.open(httpQuery, Connector.READ_WRITE);
				// getResponseCode below is what sends the request and waits for the reply.
				response_connection.setRequestMethod(HttpConnection.GET);
				response_connection.setRequestProperty("Authorization",
						"Basic " + credentials);

				StringBuffer responseText = new StringBuffer();

				if (response_connection.getResponseCode() == 200) {
					response_stream = response_connection.openInputStream();

					char c = '\0';
					// Reads at most 100 bytes, one char per byte. read returns -1 at the end of
					// the stream, and cast to char that matches (char) -1 and ends the loop, so a
					// body of "Success" stops after 7 characters.
					for (int i = 0; i < 100 && c != (char) -1; i++) {
						c = (char) response_stream.read();

						if (c != (char) -1) {
							responseText.append(c);
						}

					}

					showResponse(responseText.toString(), 2);
				} else {
					showResponse("HTTP connection failed.", 1);
				}

			} catch (Exception e) {
				// Only printed. No response form appears, and the upload form stays on screen.
				System.out.println(e.toString());
			} finally {
				// The stream and the connection are closed whatever the answer was.
				try {
					if (response_stream != null)
						response_stream.close();
					if (response_connection != null)
						response_connection.close();
				} catch (Exception e) {
				}
			}

		}

		/**
		 * getSelectedIndex is -1 on an empty list, so selName is null there. Back always returns
		 * to the screen that opened the list. The form OK handlers are checked after the select
		 * handling.
		 */
		public final void commandAction(Command c, Displayable d) {

			int selIndex = this.getSelectedIndex();
			String selName = selIndex >= 0 ? this.getString(selIndex) : null;

			if (c == backCommand)
				display.setCurrent(returnTo);

			if (c == selectCommand
					|| c == List.SELECT_COMMAND) {
				if (mode == 2) {
					if (selName == "[Import SGF]") {
						return;
					}
					// With no game listed there is nothing to load, and the list stays.
					if (selName == null)
						return;
					this.loadGame(selName);
					display.setCurrent(boardCanvas);
				}
				if (mode == 1) {
					if (selName == "[Export as SGF]") {

						// not implemented ATM
						return;
					}

					if (selName == "[Export to egoban]") {
						this.showUploadWarning();
					} else
						this.showSaveForm();
				}
			}
			// Saves under the typed name and replaces the chosen slot if one was picked.
			if (d == saveForm && c == okCommand) {
				this.saveGame(this.nameField.getString(), selectedName);
				display.setCurrent(boardCanvas);
				return;
			}
			if (d == uploadForm && c == okCommand) {
				// Sends the current game as SGF under the name typed on the upload form.
				this.uploadGame(game.toSgf(), this.nameField.getString());
				return;
			}
			if (d == responseForm && c == okCommand) {
				display.setCurrent(returnTo);
				return;
			}
		}
	}

	/**
	 * Draws and drives the board in three modes. Play and review mode draw game. Count mode draws
	 * countBoard, a copy in which dead stones and territory are marked. Cell sizes and stone
	 * images come from rebuildImages, so they change only with the board size.
	 */
	private final class BoardCanvas extends Canvas implements CommandListener {
		/**
		 * mode starts at 0, so the constructor's first setMode(PLAY_MODE) does run enterGameMode.
		 */
		static final int PLAY_MODE = 1, REVIEW_MODE = 2, COUNT_MODE = 3;

		private Command passCommand = new Command("Pass", Command.SCREEN, 1),
				undoCommand = new Command("Undo", Command.SCREEN, 2),
				countCommand = new Command("Count", Command.SCREEN, 1),
				captsCommand = new Command("Capts", Command.SCREEN, 1),
				optionsCommand = new Command("Options", Command.BACK, 3),
				helpCommand = new Command("Help", Command.HELP, 4);

		public int boardSize = 9, handicapPoints[];

		public Point cursor = new Point();

		private int mode;

		public Game countBoard;

		/**
		 * Holds the empty regions found by the last markTerritory, so the next pass can restore
		 * them before it scans again.
		 */
		public Stack groupStack = new Stack();

		public int blackTerritoryCount, whiteTerritoryCount;

		public int width, height, cellWidth, cellHeight, cellSize, markRadius;

		public Image boardImage, blackStone, whiteStone, blackTerritory,
				whiteTerritory;

		public BoardCanvas() {
			scoreScreen.setCommandListener(this);
			scoreScreen.addCommand(optionsCommand);
			this.setCommandListener(this);
			this.addCommand(optionsCommand);
			this.addCommand(helpCommand);

			this.setMode(PLAY_MODE);
		}

		public final void selectSize(int index) {
			boardSize = boardSizes[index];
			handicapPoints = starPoints[index];
			rebuildImages();
		}

		public final void setBoardSize(int boardSize) {
			this.boardSize = boardSize;
			this.handicapPoints = null;
			for (int i = 0; i < boardSizes.length; i++) {
				if (boardSizes[i] == boardSize) {
					this.handicapPoints = starPoints[i];
					break;
				}
			}
			rebuildImages();
		}

		/**
		 * Limits the drawing area to at most 13:10 either way. On a 240x320 screen, 3200 > 3120,
		 * so height becomes 312. For 9x9, cellWidth is 240/10 = 24, cellHeight is 312/10 = 31 and
		 * cellSize is 24. The grid uses boardSize + 1 cells so half a cell of margin surrounds the
		 * outer lines.
		 */
		private void rebuildImages() {
			this.cursor = new Point();
			this.width = this.getWidth();
			this.height = this.getHeight();
			if (this.height * 10 > this.width * 13)
				this.height = this.width * 13 / 10;
			if (this.width * 10 > this.height * 13)
				this.width = this.height * 13 / 10;
			this.cellWidth = this.width / (this.boardSize + 1);
			this.cellHeight = this.height / (this.boardSize + 1);
			this.cellSize = Math.min(this.cellWidth, this.cellHeight);
			int largeSize = this.cellSize, smallSize = Math.max(2,
					this.cellSize / 2);
			// 707/1000 is about 1/√2, which keeps the ends of the diagonal cross inside the stone.
			// For a cellSize of 24 it gives 12 * 707 / 1000 = 8.
			this.markRadius = (cellSize / 2) * 707 / 1000;
			// Images are one pixel larger than the circle because a MIDP arc of width w covers w +
			// 1 pixels, and the outline would be clipped otherwise.
			this.whiteStone = Image.createImage(largeSize + 1, largeSize + 1);
			Graphics g = this.whiteStone.getGraphics();
			g.setGrayScale(255);
			g.fillArc(0, 0, largeSize, largeSize, 0, 360);
			g.setGrayScale(0);
			g.drawArc(0, 0, largeSize, largeSize, 0, 360);
			this.blackStone = Image.createImage(largeSize + 1, largeSize + 1);
			g = this.blackStone.getGraphics();
			g.setGrayScale(0);
			g.fillArc(0, 0, largeSize + 1, largeSize + 1, 0, 360);
			this.whiteTerritory = Image.createImage(smallSize + 1,
					smallSize + 1);
			g = this.whiteTerritory.getGraphics();
			g.setGrayScale(255);
			g.fillArc(0, 0, smallSize, smallSize, 0, 360);
			g.setGrayScale(0);
			g.drawArc(0, 0, smallSize, smallSize, 0, 360);
			this.blackTerritory = Image.createImage(smallSize + 1,
					smallSize + 1);
			g = this.blackTerritory.getGraphics();
			g.setGrayScale(0);
			g.fillArc(0, 0, smallSize + 1, smallSize + 1, 0, 360);
			// The grid is drawn once into an image, and paint copies it before drawing stones.
			this.boardImage = Image.createImage(this.width, this.height);
			drawGrid(this.boardImage.getGraphics());
		}

		/**
		 * Grid line i, for i from 1 to boardSize, lies at i * cell, which leaves a one-cell
		 * margin. Star marks are half a cell wide: for a cellSize of 24, r = 12 and t = 6, drawn
		 * as outlines. Below 3 pixels r becomes 2 and the marks are filled.
		 */
		private final void drawGrid(Graphics g) {
			g.setGrayScale(255);
			g.fillRect(0, 0, this.width - 1, this.height - 1);
			g.setGrayScale(0);

			for (int i = 1; i <= this.boardSize; i++) {
				g.drawLine(i * cellWidth, 1 * cellHeight, i * cellWidth,
						this.boardSize * cellHeight);
				g.drawLine(1 * cellWidth, i * cellHeight, this.boardSize
						* cellWidth, i * cellHeight);
			}
			if (this.handicapPoints != null) {
				int r = cellSize * 3 / 6;
				if (r < 3)
					r = 2;
				int t = r / 2;
				g.setGrayScale(75);
				for (int i = 0; i < this.handicapPoints.length; i++) {
					for (int j = 0; j < this.handicapPoints.length; j++) {
						if (r >= 3)
							g
									.drawArc(this.handicapPoints[i] * cellWidth
											- t, this.handicapPoints[j]
											* cellHeight - t, r, r, 0, 360);
						else
							g.fillArc(this.handicapPoints[i] * cellWidth - t,
									this.handicapPoints[j] * cellHeight - t, r,
									r, 0, 360);
					}
				}
			}
		}

		/**
		 * Board point (x, y), counted from 0, is drawn at pixel ((x+1)*cellWidth,
		 * (y+1)*cellHeight). The last-move cross is white on black, black on white and mid-grey on
		 * other states. Territory appears only in count mode, and markedPoint is always crossed in
		 * black.
		 */
		private final void drawStones(Graphics g, Game board,
				boolean drawLastMove) {
			int ycoord = this.cellHeight;
			Point lastMove = board.getLastMove();
			for (int y = 0; y < this.boardSize; y++) {
				int xcoord = this.cellWidth;
				for (int x = 0; x < this.boardSize; x++) {
					if (board.isOccupied(x, y)) {
						int markColor = 128;
						switch (board.getState(x, y)) {
						case 1: // black stone
							g.drawImage(blackStone, xcoord, ycoord, Graphics.VCENTER
									| Graphics.HCENTER);
							markColor = 255;
							break;
						case 2: // white stone
							g.drawImage(whiteStone, xcoord, ycoord, Graphics.VCENTER
									| Graphics.HCENTER);
							markColor = 0;
							break;
						case 4: // black territory
							if (mode == COUNT_MODE)
								g.drawImage(blackTerritory, xcoord, ycoord,
										Graphics.VCENTER | Graphics.HCENTER);
							break;
						case 5: // white territory
							if (mode == COUNT_MODE)
								g.drawImage(whiteTerritory, xcoord, ycoord,
										Graphics.VCENTER | Graphics.HCENTER);
							break;
						}
						if (drawLastMove)
							if (lastMove != null && lastMove.matches(x, y)) {
								g.setGrayScale(markColor);

								g.drawLine(xcoord - markRadius, ycoord - markRadius,
										xcoord + markRadius, ycoord + markRadius);
								g.drawLine(xcoord + markRadius, ycoord - markRadius,
										xcoord - markRadius, ycoord + markRadius);
							}
					}
					if (board.markedPoint != null
							&& board.markedPoint.matches(x, y)) {
						g.setGrayScale(0);
						g.drawLine(xcoord - markRadius, ycoord - markRadius,
								xcoord + markRadius, ycoord + markRadius);
						g.drawLine(xcoord + markRadius, ycoord - markRadius,
								xcoord - markRadius, ycoord + markRadius);
					}
					xcoord += this.cellWidth;
				}
				ycoord += this.cellHeight;
			}
		}

		/**
		 * The square is 1.5 cells wide and centred on the intersection. It is blue when game.color
		 * is 1 and red otherwise, count mode included.
		 */
		private final void drawCursor(Graphics g) {
			int cursorSize = cellSize * 3 / 2;
			int t = cursorSize / 2;

			if (game.color == 1)
				g.setColor(0, 0, 255);
			else
				g.setColor(255, 0, 0);
			g.drawRect((this.cursor.x + 1) * this.cellWidth - t,
					(this.cursor.y + 1) * this.cellHeight - t, cursorSize, cursorSize);
		}

		/**
		 * Count mode draws countBoard without the last-move cross. Review mode draws no cursor.
		 */
		public final void paint(Graphics g) {
			// paint grid
			g.drawImage(this.boardImage, 0, 0, 0);
			switch (mode) {
			case PLAY_MODE:
				drawStones(g, game, true);
				drawCursor(g);
				break;
			case REVIEW_MODE:
				drawStones(g, game, true);
				break;
			case COUNT_MODE:
				drawStones(g, this.countBoard, false);
				drawCursor(g);
				break;
			}
		}

		/**
		 * The cursor wraps around: moving up from row 0 goes to row boardSize - 1. The other three
		 * moves wrap the same way.
		 */
		private void moveCursorUp() {
			cursor.y--;
			if (cursor.y < 0)
				cursor.y = this.boardSize - 1;
		}

		private void moveCursorDown() {
			cursor.y++;
			if (cursor.y >= this.boardSize)
				cursor.y = 0;
		}

		private void moveCursorLeft() {
			cursor.x--;
			if (cursor.x < 0)
				cursor.x = this.boardSize - 1;
		}

		private void moveCursorRight() {
			cursor.x++;
			if (cursor.x >= boardSize)
				cursor.x = 0;
		}

		/**
		 * keyPressed checks this first, so 0 opens the game menu in every mode.
		 */
		private boolean handleZeroKey(int keyCode) {
			switch (keyCode) {
			case (Canvas.KEY_NUM0): {
				display.setCurrent(gameMenu);
				return true;
			}
			}
			return false;
		}

		/**
		 * In play mode a repaint happens here only when play returns 1, and callers such as
		 * pointerReleased repaint anyway. In count mode only stone points, states 1 and 2, can be
		 * toggled, and territory is then recounted from scratch.
		 */
		private void selectPoint() {
			switch (this.mode) {
			case PLAY_MODE: {
				int returnVal = game.play(cursor);
				if (returnVal == 1) {
					this.repaint();
					return;
				}
				break;
			}
			case COUNT_MODE: {
				if (this.countBoard.stateAt(cursor) == 1
						|| this.countBoard.stateAt(cursor) == 2) {
					this.countBoard.toggleDead(cursor);
					markTerritory();
					repaint();
				}
			}
			}
		}

		/**
		 * Game actions are tried first. FIRE selects the point and then falls through to the
		 * key-code switch, where 1, 3, 7 and 9 move the cursor diagonally. A key handled by
		 * neither returns false without a repaint.
		 */
		private boolean handleMoveKey(int keyCode) {
			switch (this.getGameAction(keyCode)) {
			case Canvas.LEFT:
				moveCursorLeft();
				break;
			case Canvas.RIGHT:
				moveCursorRight();
				break;
			case Canvas.UP:
				moveCursorUp();
				break;
			case Canvas.DOWN:
				moveCursorDown();
				break;
			case Canvas.FIRE:
				selectPoint();
				// no break: the key code is checked below as well
			default:
				switch (keyCode) {
				case (Canvas.KEY_NUM1):
					moveCursorLeft();
					moveCursorUp();
					break;
				case (Canvas.KEY_NUM3):
					moveCursorRight();
					moveCursorUp();
					break;
				case (Canvas.KEY_NUM7):
					moveCursorLeft();
					moveCursorDown();
					break;
				case (Canvas.KEY_NUM9):
					moveCursorRight();
					moveCursorDown();
					break;
				default:
					return false;
				}
			}
			repaint();
			return true;
		}

		/**
		 * # passes and * undoes, once handleMoveKey has turned the key down.
		 */
		private boolean handleGameKey(int keyCode) {
			if (handleMoveKey(keyCode))
				return true;
			switch (keyCode) {
			case (Canvas.KEY_POUND):
				game.pass();
				repaint();
				break;
			case (Canvas.KEY_STAR):
				game.undo();
				repaint();
				break;
			default:
				return false;
			}
			return true;
		}

		/**
		 * # fills the score screen from the territory totals and countBoard's captures, just as
		 * the Count command does.
		 */
		private boolean handleCountKey(int keyCode) {
			if (handleMoveKey(keyCode))
				return true;
			if (keyCode == Canvas.KEY_POUND) {
				scoreScreen.blackTerritory = blackTerritoryCount;
				scoreScreen.whiteTerritory = whiteTerritoryCount;
				scoreScreen.blackCaptures = countBoard.captures[1];
				scoreScreen.whiteCaptures = countBoard.captures[2];
				display.setCurrent(scoreScreen);
				return true;
			}
			return false;
		}

		/**
		 * 7 and 9 loop until stepBack or stepForward returns false, jumping to the start or the
		 * end. Left and right step one move, up and down skip five.
		 */
		private boolean handleReviewKey(int keyCode) {
			switch (this.getGameAction(keyCode)) {
			case Canvas.LEFT:
				game.stepBack();
				break;
			case Canvas.RIGHT:
				game.stepForward();
				break;
			case Canvas.UP:
				game.skipForward(5);
				break;
			case Canvas.DOWN:
				game.skipBack(5);
				break;
			default:
				switch (keyCode) {
				case (Canvas.KEY_NUM1):
					game.skipBack(10);
					repaint();
					return true;
				case (Canvas.KEY_NUM3):
					game.skipForward(10);
					repaint();
					return true;
				case (Canvas.KEY_NUM7):
					while (game.stepBack())
						;
					repaint();
					return true;
				case (Canvas.KEY_NUM9):
					while (game.stepForward())
						;
					repaint();
					return true;
				default:
					return false;
				}
			}
			this.repaint();
			return true;
		}

		public final void keyPressed(int keyCode) {
			if (handleZeroKey(keyCode))
				return;
			switch (mode) {
			case PLAY_MODE:
				handleGameKey(keyCode);
				break;
			case REVIEW_MODE:
				handleReviewKey(keyCode);
				break;
			case COUNT_MODE:
				handleCountKey(keyCode);
				break;
			}
		}

		/**
		 * Holding a key repeats its action, so the cursor keeps moving.
		 */
		public final void keyRepeated(int keyCode) {
			keyPressed(keyCode);
		}

		/**
		 * Takes off half a cell so a tap maps to the nearest intersection. With a cellWidth of 24,
		 * x = 50 gives 26/24 = 1, the line drawn at 48, while x = 35 gives 23/24 = 0, the line at
		 * 24. Taps more than half a cell outside the grid return false.
		 */
		private boolean moveCursorTo(int x, int y) {
			x -= this.cellWidth / 2;
			y -= this.cellHeight / 2;
			if (x < 0 || x >= this.boardSize * this.cellWidth || y < 0
					|| y >= this.boardSize * this.cellHeight)
				return false;

			cursor.x = x / this.cellWidth;
			cursor.y = y / this.cellHeight;

			return true;
		}

		/**
		 * Pressing and dragging only move the cursor. Selection happens on release, at the point
		 * where the finger lifts.
		 */
		public final void pointerPressed(int x, int y) {

			if (moveCursorTo(x, y))
				repaint();
		}

		public final void pointerDragged(int x, int y) {
			pointerPressed(x, y);
		}

		public final void pointerReleased(int x, int y) {

			if (moveCursorTo(x, y)) {
				selectPoint();
				repaint();
			}
		}

		/**
		 * Pass and undo act only in play mode and Count only in count mode. Capts hands the
		 * current mode to CaptureCanvas so its OK can restore it.
		 */
		public final void commandAction(Command c, Displayable s) {
			if (c == passCommand && mode == PLAY_MODE) {
				game.pass();
				this.repaint();
			} else if (c == undoCommand) {
				if (mode == PLAY_MODE) {
					game.undo();
					this.repaint();
				}
			} else if (c == countCommand && mode == COUNT_MODE) {
				scoreScreen.blackTerritory = blackTerritoryCount;
				scoreScreen.whiteTerritory = whiteTerritoryCount;
				scoreScreen.blackCaptures = countBoard.captures[1];
				scoreScreen.whiteCaptures = countBoard.captures[2];
				display.setCurrent(scoreScreen);
			}

			else if (c == captsCommand) {
				captureCanvas.blackCaptures = game.captures[1];
				captureCanvas.whiteCaptures = game.captures[2];
				// setMode skips the enter steps when the mode is unchanged, so returning does not
				// recount or reset anything.
				captureCanvas.mode = this.mode;
				display.setCurrent(captureCanvas);
			}

			else if (c == optionsCommand) {
				display.setCurrent(gameMenu);
			}

			else if (c == helpCommand) {
				String title, text;
				if (mode == PLAY_MODE) {
					title = "Game Controls";
					text = "\n\n#: Pass\n*: Take back\n\nmove cursor around with direction keys or numbers 1-9, place stone with Fire or number 5\n";
				} else if (mode == REVIEW_MODE) {
					title = "Review Controls";
					text = "\n\n4/6: back / forward\n8/2: -5 / +5 moves\n1/3: -10 / +10 moves\n7/9: start / end\n\nyou can also use direction keys to move back, forward (left, right) or 5 moves back and forward (down, up)";
				} else {
					title = "Counting Controls";
					text = "\n\nmove cursor around with direction keys or numbers 1-9, remove group under cursor with Fire or number 5\n";
				}
				helpForm.show(this, title, text);
			}
		}

		/**
		 * Restores last pass's regions to their earlier state, then finds every empty region. Each
		 * one is pushed and given state 3 at once. A region that touches only black becomes state
		 * 4 and only white state 5. One that touches both or neither, like the whole of an empty
		 * board, stays 3 and counts for nobody.
		 */
		private void markTerritory() {
			Vector group;
			while (!this.groupStack.isEmpty()) {
				group = (Vector) this.groupStack.pop();
				this.countBoard.restoreGroup(group);
			}

			for (int x = 0; x < this.boardSize; x++) {
				for (int y = 0; y < this.boardSize; y++) {
					if (this.countBoard.isEmpty(x, y)) {
						group = Game.collectGroup(this.countBoard, new Point(x,
								y));
						this.groupStack.push(group);

						this.countBoard.setGroupState(group, 3);
					}
				}
			}

			this.whiteTerritoryCount = 0;
			this.blackTerritoryCount = 0;
			for (int i = 0; i < this.groupStack.size(); i++) {
				group = (Vector) groupStack.elementAt(i);
				boolean adjBlack = false, adjWhite = false;
				for (int j = 0; j < group.size(); j++) {
					Point p = (Point) group.elementAt(j);
					if (this.countBoard.countAdjacent(p, 1) > 0)
						adjBlack = true;
					if (this.countBoard.countAdjacent(p, 2) > 0)
						adjWhite = true;
					if (adjBlack && adjWhite)
						break;
				}
				if (adjBlack && !adjWhite) {
					this.countBoard
							.setGroupState(group, 4);
					// The totals count points of empty regions. For example, a 6-point region
					// bordered only by black adds 6 to blackTerritoryCount. The totals go to the
					// score screen as territory.
					this.blackTerritoryCount += group.size();
				} else if (adjWhite && !adjBlack) {
					this.countBoard
							.setGroupState(group, 5);
					this.whiteTerritoryCount += group.size();
				}
			}
		}

		/**
		 * Works on a copy of game, so marking dead stones and territory leaves the real game
		 * untouched. groupStack is cleared first, because markTerritory would otherwise restore
		 * regions from an earlier copy into this one.
		 */
		private void enterCountMode() {
			game.leaveReview();
			this.removeCommand(passCommand);
			this.removeCommand(undoCommand);
			this.addCommand(countCommand);
			this.countBoard = new Game(game);
			this.groupStack.removeAllElements();
			this.markTerritory();
		}

		/**
		 * Pass, undo and Count are removed, while Capts stays available in review.
		 */
		private void enterReviewMode() {
			this.removeCommand(passCommand);
			this.removeCommand(undoCommand);
			this.removeCommand(countCommand);
			game.enterReview();
		}

		private void enterGameMode() {
			// The constructor reaches this before any game exists.
			if (game != null)
				game.leaveReview();
			this.removeCommand(countCommand);
			this.addCommand(passCommand);
			this.addCommand(undoCommand);
			this.addCommand(captsCommand);
		}

		/**
		 * The enter steps run only when the mode changes, and mode is assigned afterwards.
		 * Choosing Count points twice therefore keeps the dead-stone marks.
		 */
		public final void setMode(int m) {
			if (m != this.mode)
				switch (m) {
				case PLAY_MODE:
					enterGameMode();
					break;
				case REVIEW_MODE:
					enterReviewMode();
					break;
				case COUNT_MODE:
					enterCountMode();
					break;
				}

			this.mode = m;
		}
	}

	/**
	 * Shows capture counts, which the board's Capts command sets before switching here. Commands
	 * are registered in paint, and under MIDP adding a command already present has no effect.
	 */
	private final class CaptureCanvas extends Canvas implements CommandListener {

		private Command okCommand = new Command("OK", Command.OK, 1);

		public int blackCaptures, whiteCaptures, mode;

		private CaptureCanvas() {
		}

		public final void paint(Graphics g) {
			int width = this.getWidth();
			int height = this.getHeight();
			g.setGrayScale(255);
			g.fillRect(0, 0, width, height);
			g.setGrayScale(0);
			Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			g.drawString("Captures", width / 2, 0, Graphics.TOP
					| Graphics.HCENTER);
			Font f = Font.getDefaultFont();
			g.drawString("Black", 0, f.getHeight(), Graphics.TOP
					| Graphics.LEFT);
			g.drawString("White", width, f.getHeight(), Graphics.TOP
					| Graphics.RIGHT);
			g.drawString("" + blackCaptures, 0, 2 * f.getHeight(),
					Graphics.TOP | Graphics.LEFT);
			g.drawString("" + whiteCaptures, width, 2 * f.getHeight(),
					Graphics.TOP | Graphics.RIGHT);

			this.setCommandListener(this);
			this.addCommand(okCommand);
		}

		public final void commandAction(Command c, Displayable d) {
			if (c == okCommand) {
				// Puts the board back into the mode saved by the Capts command.
				boardCanvas.setMode(mode);
				display.setCurrent(boardCanvas);
				this.repaint();
			}
		}
	}

	/**
	 * OK goes to the main menu and Back ends the MIDlet. width and height are read once at
	 * construction and place the text.
	 */
	private final class SplashCanvas extends Canvas implements CommandListener {
		public Image image;

		public int width, height;

		public boolean showImage;

		public SplashCanvas() {
			this.width = this.getWidth();
			this.height = this.getHeight();
			this.showImage = false;
			this.setCommandListener(this);
			this.addCommand(okCommand);
			this.addCommand(backCommand);
		}

		public final void paint(Graphics g) {
			showImage = false;
			g.setGrayScale(255);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			if (showImage)
				g.drawImage(image, this.getWidth() / 2, this.getHeight() / 2,
						Graphics.VCENTER | Graphics.HCENTER);
			g.setGrayScale(0);
			g.drawString("www.kifu-app.example", width / 2, height / 2,
					Graphics.BOTTOM | Graphics.HCENTER);
		}

		public final void commandAction(Command c, Displayable s) {
			if (c == okCommand)
				display.setCurrent(mainMenu);
			if (c == backCommand) {
				destroyApp(false);
				notifyDestroyed();
			}
		}
	}
}
