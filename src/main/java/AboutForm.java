import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * System info: what mgo gathers about itself and the phone. mgo adds the OK command and the
 * listener. mgo builds this form before it sets mgo.display, so it does not use the display.
 */
public class AboutForm extends Form {

	/**
	 * The title stays optional; only the FileConnection line reads state from this midlet
	 * instance.
	 */
	public AboutForm(mgo midlet, String title) {
		// A null title keeps the form's own title.
		super(title == null ? "System info" : title);
		append(new StringItem("Revision: ", mgo.getRevisionId()));
		append(new StringItem("FileConnection: ", midlet.fileConnectionVersion));
		append(new StringItem("Platform: ", System
				.getProperty("microedition.platform")));
		append(new StringItem("Configuration: ", System
				.getProperty("microedition.configuration")));
		append(new StringItem("Profiles: ", System
				.getProperty("microedition.profiles")));
	}
}
