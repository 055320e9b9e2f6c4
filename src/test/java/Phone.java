import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real mgo MIDlet in MicroEmulator without a window and presses keys, soft keys and
 * touches as the phone does. Record stores are files in a folder of this JVM's own, so that a
 * restart keeps them.
 */
class Phone {

	/**
	 * The pid keeps other JVMs out of this folder; every Phone in this JVM shares it, which
	 * restart relies on.
	 */
	private static final File HOME = new File(System.getProperty("java.io.tmpdir"), "mgo-phone-" + ProcessHandle.current().pid());

	final mgo midlet;

	final DisplayAccess display;

	private final String[] extra;

	private Phone(boolean wipe, String... extra) {
		this.extra = extra;
		// This must be set before MicroEmulator starts; the wipe deletes its .microemulator folder
		// under this home.
		System.setProperty("user.home", HOME.getPath());
		if (wipe)
			deleteAll(new File(HOME, ".microemulator"));
		// --rms file keeps record stores as files, so restart finds them.
		ArrayList<String> args = new ArrayList<>(Arrays.asList("--usesystemclassloader", "--rms", "file"));
		args.addAll(Arrays.asList(extra));
		args.add("mgo");
		Headless.main(args.toArray(new String[0]));
		midlet = (mgo) MIDletBridge.getCurrentMIDlet();
		display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Startup work runs before the first press.
		settle();
	}

	/** Starts mgo with no record stores; extra arguments, such as --propertiesjad FILE, go to MicroEmulator. */
	static Phone fresh(String... extra) {
		return new Phone(true, extra);
	}

	/** Starts mgo with no record stores and dismisses the welcome alert: the main menu shows. */
	static Phone atMainMenu(String... extra) {
		Phone phone = fresh(extra);
		// With no stores, the show-help value reads "-1", so the welcome alert shows first.
		phone.command("OK");
		return phone;
	}

	/** Starts mgo again, with the record stores it left. */
	Phone restart() {
		return new Phone(false, extra);
	}

	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteAll(child);
		file.delete();
	}

	/** Waits until the event queue has run what was pressed and what that set off, or the MIDlet has ended. */
	void settle() {
		// Three rounds, so the events queued by an event get to run as well.
		for (int i = 0; i < 3; i++) {
			CountDownLatch done = new CountDownLatch(1);
			display.getDisplay().callSerially(done::countDown);
			try {
				// A MIDlet that has ended, such as after Exit, stops the wait; about 200 waits of
				// 100 ms fail the test.
				for (int waited = 0; !done.await(100, TimeUnit.MILLISECONDS); waited++)
					if (MIDletBridge.getCurrentMIDlet() != midlet)
						return;
					else if (waited > 200)
						throw new AssertionError("the phone's event queue is stuck");
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	Displayable current() {
		return display.getCurrent();
	}

	String title() {
		return current().getTitle();
	}

	void key(int... keyCodes) {
		for (int keyCode : keyCodes)
			display.keyPressed(keyCode);
		settle();
	}

	/** Presses the key of a game action (Canvas.UP, Canvas.FIRE ...) on this phone. */
	void action(int gameAction) {
		// Key codes differ from phone to phone, so the canvas gives the code for the action.
		key(((Canvas) current()).getKeyCode(gameAction));
	}

	/** Presses the soft key of the current screen's command with that label. */
	void command(String label) {
		Command command = commands().get(label);
		if (command == null)
			throw new AssertionError("no command " + label + " on " + title());
		display.commandAction(command, current());
		settle();
	}

	boolean hasCommand(String label) {
		return commands().containsKey(label);
	}

	private java.util.Map<String, Command> commands() {
		java.util.Map<String, Command> commands = new java.util.HashMap<>();
		try {
			// getCommands is not public, so it is reached by reflection.
			Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
			getCommands.setAccessible(true);
			for (Object c : (Vector<?>) getCommands.invoke(current()))
				commands.put(((Command) c).getLabel(), (Command) c);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return commands;
	}

	/** Picks an item of the current list, as Select on it does. */
	void choose(String item) {
		List list = (List) current();
		int index = items().indexOf(item);
		if (index < 0)
			throw new AssertionError("no item " + item + " in " + items());
		// Select a row, then send SELECT_COMMAND to the list, as a press on an implicit list does.
		list.setSelectedIndex(index, true);
		display.commandAction(List.SELECT_COMMAND, list);
		settle();
	}

	java.util.List<String> items() {
		List list = (List) current();
		java.util.List<String> names = new ArrayList<>();
		for (int i = 0; i < list.size(); i++)
			names.add(list.getString(i));
		return names;
	}

	/** The labels and texts of the current form, one "label text" a line. */
	String text() {
		Form form = (Form) current();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			String value = item instanceof StringItem ? ((StringItem) item).getText()
					: item instanceof TextField ? ((TextField) item).getString() : "";
			text.append(item.getLabel()).append(' ').append(value).append('\n');
		}
		return text.toString();
	}

	private Item item(String label) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++)
			if (label.equals(form.get(i).getLabel()))
				return form.get(i);
		throw new AssertionError("no item " + label + " in " + text());
	}

	/** Types into the text field with that label. */
	void type(String label, String text) {
		((TextField) item(label)).setString(text);
	}

	/** Ticks or clears the first choice of the choice group with that label. */
	void tick(String label, boolean on) {
		((ChoiceGroup) item(label)).setSelectedIndex(0, on);
	}

	/** Paints the current screen, as the phone's display does. */
	Image screen() {
		Image image = Image.createImage(current().getWidth(), current().getHeight());
		// The screen is painted into an image, because there is no window.
		display.paint(image.getGraphics());
		return image;
	}

	/** Touches the board point (x, y) and lets go there. */
	void tap(int x, int y) {
		// Board point (x, y) sits (x + 1) cells right and (y + 1) cells down.
		int px = (x + 1) * (Integer) field("cellWidth"), py = (y + 1) * (Integer) field("cellHeight");
		display.pointerPressed(px, py);
		display.pointerReleased(px, py);
		settle();
	}

	/** Plays by touch at each (x, y) pair in turn. */
	void play(int... xy) {
		for (int i = 0; i < xy.length; i += 2)
			tap(xy[i], xy[i + 1]);
	}

	/** From the main menu: a new kifu of that size. */
	void newKifu(int size) {
		choose("New kifu");
		choose(size + "x" + size);
	}

	/** A field of the current screen, such as the board's cursor. */
	Object field(String name) {
		try {
			// getDeclaredField finds only fields the screen's own class declares.
			Field f = current().getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(current());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
