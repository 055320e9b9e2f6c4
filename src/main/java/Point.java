/**
 * A point of the board: x is the column, y the row, both from 0 at the top-left line.
 */
public class Point {

	/**
	 * The fields can be changed, and the board cursor is such a Point, so Game.play keeps a copy.
	 */
	public int x, y;

	public Point() {
	}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public boolean matches(int x, int y) {
		return this.x == x && this.y == y;
	}
}
