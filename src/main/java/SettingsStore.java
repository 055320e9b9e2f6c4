import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The settings form: the egoban user name and password, and whether the welcome info shows at
 * start. Each setting lives in a record store of its own, named by its key.
 */
public class SettingsStore extends Form implements CommandListener {

	private Displayable returnTo;

	private TextField userField = new TextField("egoban user name", "", 64,
			TextField.ANY);

	private TextField passwdField = new TextField("egoban password", "", 64,
			TextField.PASSWORD);

	private ChoiceGroup showHelpChoice = new ChoiceGroup("At start",
			Choice.MULTIPLE, new String[] { "Show welcome info" }, null);

	public SettingsStore(mgo midlet) {
		super("Settings");
		addCommand(mgo.getOkCommand());
		addCommand(mgo.getBackCommand(midlet));
		setCommandListener(this);
	}

	/**
	 * Answers the literal "-1" when nothing is stored under key: callers compare with == "-1".
	 */
	public static String readValue(SettingsStore store, String key) {
		try {
			// A missing store throws RecordStoreNotFoundException, a RecordStoreException, and
			// that is what gives "-1".
			RecordStore rs = RecordStore.openRecordStore(key, false);
			// Read with the default encoding, as writeValue's getBytes writes it.
			String value = new String(rs.getRecord(1));
			rs.closeRecordStore();
			return value;
		} catch (RecordStoreException e) {
			// This literal is one interned String; a "-1" read from a record is a new String and
			// is not == to it.
			return "-1";
		}
	}

	private static void writeValue(String key, String value)
			throws RecordStoreException {
		// An empty value is no value: the store goes, and readValue answers "-1" again.
		try {
			// Deleting first leaves the store with only record 1, the one readValue reads.
			RecordStore.deleteRecordStore(key);
		} catch (RecordStoreNotFoundException e) {
		}
		if (value.length() > 0) {
			RecordStore rs = RecordStore.openRecordStore(key, true);
			byte[] data = value.getBytes();
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		}
	}

	private String storedText(String key) {
		String value = readValue(this, key);
		// Only the missing-value literal shows as empty; a stored "-1" shows as typed.
		return value == "-1" ? "" : value;
	}

	public void show(Displayable returnTo, String message) {
		this.returnTo = returnTo;
		// The message and the fields are appended again each time, so they must be cleared first.
		deleteAll();
		if (message != null)
			append(new StringItem(null, message));
		userField.setString(storedText(mgo.getUserKey()));
		passwdField.setString(storedText(mgo.getPasswdKey()));
		// The show-help value "-1" shows the welcome, so a first start shows it too.
		showHelpChoice.setSelectedIndex(0, readValue(this,
				mgo.getShowHelpKey()).compareTo("-1") == 0);
		append(userField);
		append(passwdField);
		append(showHelpChoice);
		mgo.display.setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == mgo.getOkCommand())
			try {
				writeValue(mgo.getUserKey(), userField.getString());
				writeValue(mgo.getPasswdKey(), passwdField.getString());
				// Ticked stores "-1", the same as nothing stored; unticked stores "0".
				writeValue(mgo.getShowHelpKey(), showHelpChoice
						.isSelected(0) ? "-1" : "0");
			} catch (RecordStoreException e) {
				// commandAction cannot throw a checked exception.
				throw new RuntimeException(e.toString());
			}
		// OK and Back both go back; only OK writes.
		mgo.display.setCurrent(returnTo);
	}
}
