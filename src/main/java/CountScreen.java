import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The score of a count: territory, captures and their sum for each side. BoardCanvas sets the
 * public fields just before it shows this screen, and adds its Options command and listener.
 */
public class CountScreen extends Canvas {

	/**
	 * paint works out the sums, so setting these fields and repainting is enough.
	 */
	public int blackTerritory, whiteTerritory, blackCaptures, whiteCaptures;

	public CountScreen(mgo midlet, String title) {
		// A null title keeps the screen's own title.
		setTitle(title == null ? "Score" : title);
	}

	public final void paint(Graphics g) {
		int width = this.getWidth();
		int line = Font.getDefaultFont().getHeight();
		g.setGrayScale(255);
		g.fillRect(0, 0, width, this.getHeight());
		g.setGrayScale(0);
		String[] labels = { "", "Territory", "Captures", "Sum" };
		String[] black = { "Black", "" + blackTerritory, "" + blackCaptures,
				"" + (blackTerritory + blackCaptures) };
		String[] white = { "White", "" + whiteTerritory, "" + whiteCaptures,
				"" + (whiteTerritory + whiteCaptures) };
		// Row i sits i default-font lines down; row 0 holds the side names.
		for (int i = 0; i < labels.length; i++) {
			g.drawString(labels[i], 0, i * line, Graphics.TOP | Graphics.LEFT);
			// Both numbers are right-aligned, Black's at two thirds of the width and White's at
			// the right edge, so the digits line up.
			g.drawString(black[i], width * 2 / 3, i * line, Graphics.TOP
					| Graphics.RIGHT);
			g.drawString(white[i], width, i * line, Graphics.TOP
					| Graphics.RIGHT);
		}
	}
}
