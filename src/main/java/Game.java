import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A game of Go: the board, the moves in order and the rules that place and capture stones. The
 * state of a point is 0 empty, 1 a black stone, 2 a white stone; 3, 4 and 5 are the counting
 * marks (nobody's, black and white territory).
 */
public class Game {

	/**
	 * color is the side to move, 1 or 2; 3 - color gives the other side.
	 */
	public int boardSize, color;

	/** captures[1] are the stones Black has captured, captures[2] White's. */
	public int[] captures;

	/** drawStones marks this point when it is not null. */
	public Point markedPoint;

	/** previous is the board before the last move, for the ko rule. dead holds the colour of a stone marked dead while counting. */
	private int[][] board, previous, dead;

	private Point lastMove;

	/** The moves in order, a pass as null. */
	private Vector moves = new Vector();

	/** How many of the moves the board shows: all of them, but while reviewing. */
	private int shown;

	public Game(int boardSize) {
		this.boardSize = boardSize;
		this.dead = new int[boardSize][boardSize];
		clear();
	}

	/** A separate copy of the position other shows, for counting. */
	public Game(Game other) {
		this(other.boardSize);
		board = copy(other.board);
		// The marks made on the copy never reach this game, and dead starts empty, so dead marks
		// are not carried over.
		System.arraycopy(other.captures, 0, captures, 0, captures.length);
		color = other.color;
	}

	/** Reads a game that saveTo wrote. */
	public Game(RecordStore rs) throws RecordStoreException {
		// The game is record 1 alone.
		this(rs.getRecord(1));
	}

	private Game(byte[] data) {
		this(data[0]);
		// Each move goes through play or pass again, so a move play refuses is dropped; a trailing
		// odd byte is ignored.
		for (int i = 1; i + 1 < data.length; i += 2) {
			if (data[i] < 0)
				pass();
			else
				play(new Point(data[i], data[i + 1]));
		}
	}

	/** Writes one record: the board size, then each move as its column and row, a pass as -1, -1. */
	public void saveTo(RecordStore rs) throws RecordStoreException {
		byte[] data = new byte[1 + 2 * moves.size()];
		data[0] = (byte) boardSize;
		for (int i = 0; i < moves.size(); i++) {
			Point p = (Point) moves.elementAt(i);
			data[1 + 2 * i] = (byte) (p == null ? -1 : p.x);
			data[2 + 2 * i] = (byte) (p == null ? -1 : p.y);
		}
		// A fresh store gives its first record the id 1, which is the record setRecord and
		// getRecord use.
		if (rs.getNumRecords() == 0)
			rs.addRecord(data, 0, data.length);
		else
			rs.setRecord(1, data, 0, data.length);
	}

	/** The moves as SGF; Black moves first and the colours alternate, a pass is []. */
	public String toSgf() {
		StringBuffer sgf = new StringBuffer("(;FF[4]GM[1]SZ[" + boardSize + "]");
		for (int i = 0; i < moves.size(); i++) {
			Point p = (Point) moves.elementAt(i);
			// The colour comes from the move's index, not from the board.
			sgf.append(i % 2 == 0 ? ";B[" : ";W[");
			if (p != null)
				sgf.append((char) ('a' + p.x)).append((char) ('a' + p.y));
			sgf.append(']');
		}
		return sgf.append(')').toString();
	}

	public int getState(int x, int y) {
		return board[x][y];
	}

	public boolean isOccupied(int x, int y) {
		return board[x][y] != 0;
	}

	/** A dead stone's point holds neither a stone nor a mark, so it is empty. */
	public boolean isEmpty(int x, int y) {
		return !isOccupied(x, y);
	}

	/** The colour of the stone on p, 1 or 2, alive or dead; otherwise the state of p. */
	public int stateAt(Point p) {
		// A dead stone's colour is in dead while board holds 0 there.
		return dead[p.x][p.y] != 0 ? dead[p.x][p.y] : board[p.x][p.y];
	}

	/** The last stone played, null at the start or after a pass. */
	public Point getLastMove() {
		return lastMove;
	}

	/**
	 * Returns 1 when a stone of the side to move was placed on p. An occupied point, a suicide
	 * and an immediate ko retake are refused with 0, and nothing changes.
	 */
	public int play(Point p) {
		// p may be the cursor, which moves on, so the move keeps a point of its own.
		p = new Point(p.x, p.y);
		// place assumes an empty point, so the occupied test comes first.
		if (isOccupied(p.x, p.y) || !place(p))
			return 0;
		moves.addElement(p);
		return 1;
	}

	public void pass() {
		passMove();
		moves.addElement(null);
	}

	/** Takes back the last move or pass; the position is played again from the start. */
	public void undo() {
		if (moves.size() > 0) {
			moves.removeElementAt(moves.size() - 1);
			// With shown now past the end, replay clears and plays every remaining move.
			replay(moves.size());
		}
	}

	/** Browsing starts at the current end of the game. */
	public void enterReview() {
		replay(moves.size());
	}

	/** Back to the end of the game, where play goes on. */
	public void leaveReview() {
		replay(moves.size());
	}

	public boolean stepBack() {
		// At the start there is nothing to step back to.
		if (shown == 0)
			return false;
		replay(shown - 1);
		return true;
	}

	public boolean stepForward() {
		if (shown == moves.size())
			return false;
		replay(shown + 1);
		return true;
	}

	public void skipBack(int n) {
		replay(Math.max(0, shown - n));
	}

	public void skipForward(int n) {
		replay(Math.min(moves.size(), shown + n));
	}

	/** The points connected to start, up, down, left and right, through points of its state. */
	public static Vector collectGroup(Game board, Point start) {
		// Points are followed by their board state, so count marks flood as well as stones and
		// empty points.
		return board.collect(start, false);
	}

	public void setGroupState(Vector group, int state) {
		for (int i = 0; i < group.size(); i++) {
			Point p = (Point) group.elementAt(i);
			board[p.x][p.y] = state;
		}
	}

	/** Count marks go back to empty; a stone brought back to life stays. */
	public void restoreGroup(Vector group) {
		for (int i = 0; i < group.size(); i++) {
			Point p = (Point) group.elementAt(i);
			if (board[p.x][p.y] >= 3)
				board[p.x][p.y] = 0;
		}
	}

	/** How many neighbours of p have that state; a dead stone does not count as its colour. */
	public int countAdjacent(Point p, int state) {
		int n = 0;
		Vector v = neighbours(p);
		for (int i = 0; i < v.size(); i++) {
			Point q = (Point) v.elementAt(i);
			// A dead stone's point holds 0, so it counts as a liberty when state is 0.
			if (board[q.x][q.y] == state)
				n++;
		}
		return n;
	}

	/**
	 * Marks the live group under p dead: its stones leave the board and count as captured by
	 * the other side. A dead group comes back to life and off those captures.
	 */
	public void toggleDead(Point p) {
		// p must hold a stone, alive or dead: captures has slots only for 1 and 2.
		int stone = stateAt(p);
		boolean alive = board[p.x][p.y] == stone;
		Vector group = collect(p, true);
		for (int i = 0; i < group.size(); i++) {
			Point q = (Point) group.elementAt(i);
			board[q.x][q.y] = alive ? 0 : stone;
			dead[q.x][q.y] = alive ? stone : 0;
		}
		// Dead stones go to the other side: a dead white group of 3 adds 3 to captures[1].
		captures[3 - stone] += alive ? group.size() : -group.size();
	}

	private void clear() {
		board = new int[boardSize][boardSize];
		previous = null;
		captures = new int[3];
		color = 1;
		lastMove = null;
		shown = 0;
	}

	/** Shows the position after n moves, playing again from the start to go back. */
	private void replay(int n) {
		// Earlier boards are not kept, so going back means playing again from an empty board.
		if (n < shown)
			clear();
		while (shown < n) {
			// Each stored move was accepted from this same position, so place accepts it again and
			// shown moves on; a refused move would never end the loop.
			Point p = (Point) moves.elementAt(shown);
			if (p == null)
				passMove();
			else
				place(p);
		}
	}

	private void passMove() {
		// The board is shared, not copied: place always works on a fresh copy, so previous keeps
		// its stones.
		previous = board;
		lastMove = null;
		color = 3 - color;
		shown++;
	}

	/**
	 * Places a stone of the side to move on the empty point p and removes the opponent groups
	 * left without liberties. A suicide, or a move that brings back the position from before the
	 * opponent's last move (ko), leaves the board as it was and returns false.
	 */
	private boolean place(Point p) {
		int[][] before = board;
		int taken = 0;
		// before stays untouched, so a refused move only has to put it back.
		board = copy(before);
		board[p.x][p.y] = color;
		Vector v = neighbours(p);
		for (int i = 0; i < v.size(); i++) {
			Point q = (Point) v.elementAt(i);
			// Opponent groups are taken first, so a move that captures is not a suicide.
			if (board[q.x][q.y] == 3 - color) {
				Vector group = collectGroup(this, q);
				if (!hasLiberty(group)) {
					taken += group.size();
					setGroupState(group, 0);
				}
			}
		}
		// previous is the board before the opponent's last move; getting it back is the ko retake.
		if (!hasLiberty(collectGroup(this, p)) || sameBoard(previous)) {
			board = before;
			return false;
		}
		previous = before;
		captures[color] += taken;
		lastMove = p;
		color = 3 - color;
		shown++;
		return true;
	}

	/**
	 * A liberty is a neighbour holding 0; a count mark is not one.
	 */
	private boolean hasLiberty(Vector group) {
		for (int i = 0; i < group.size(); i++)
			if (countAdjacent((Point) group.elementAt(i), 0) > 0)
				return true;
		return false;
	}

	private boolean sameBoard(int[][] other) {
		// Before any move there is no earlier board, so no ko.
		if (other == null)
			return false;
		for (int x = 0; x < boardSize; x++)
			for (int y = 0; y < boardSize; y++)
				if (board[x][y] != other[x][y])
					return false;
		return true;
	}

	private int[][] copy(int[][] b) {
		int[][] c = new int[boardSize][boardSize];
		for (int x = 0; x < boardSize; x++)
			System.arraycopy(b[x], 0, c[x], 0, boardSize);
		return c;
	}

	/** The points beside p on the board: left, right, up and down. */
	private Vector neighbours(Point p) {
		Vector v = new Vector(4);
		if (p.x > 0)
			v.addElement(new Point(p.x - 1, p.y));
		if (p.x < boardSize - 1)
			v.addElement(new Point(p.x + 1, p.y));
		if (p.y > 0)
			v.addElement(new Point(p.x, p.y - 1));
		if (p.y < boardSize - 1)
			v.addElement(new Point(p.x, p.y + 1));
		return v;
	}

	/**
	 * Floods from start through points of its state; with stones, through stones of its colour
	 * alive or dead (stateAt), so that a dead group is found whole.
	 */
	private Vector collect(Point start, boolean stones) {
		int state = stones ? stateAt(start) : board[start.x][start.y];
		// seen keeps a point from being added twice; the group grows while it is walked, breadth
		// first.
		boolean[][] seen = new boolean[boardSize][boardSize];
		Vector group = new Vector();
		group.addElement(new Point(start.x, start.y));
		seen[start.x][start.y] = true;
		for (int i = 0; i < group.size(); i++) {
			Vector v = neighbours((Point) group.elementAt(i));
			for (int j = 0; j < v.size(); j++) {
				Point q = (Point) v.elementAt(j);
				if (!seen[q.x][q.y]
						&& (stones ? stateAt(q) : board[q.x][q.y]) == state) {
					seen[q.x][q.y] = true;
					group.addElement(q);
				}
			}
		}
		return group;
	}
}
