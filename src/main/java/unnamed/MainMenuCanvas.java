package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import src.lastMIDlet;

/**
 * Draws the rows of the current DataView and sends what the user chose to the controller.
 * Row i: items[i][0] a heading ("0" for none), items[i][1] a caption; counts[i] its kind: {1} a
 * menu of details[i], {2, sel} a choice among details[i], {3, max, min} a text field, {4, max,
 * min} a digits field, {5} a wait message with a progress bar.
 */
public final class MainMenuCanvas extends Canvas implements CommandListener {

	private final lastMIDlet midlet;
	private final Command okCommand = new Command(Strings.okLabel, Command.OK, 1);
	private final Command backCommand = new Command(Strings.backLabel, Command.BACK, 1);

	private String[][] items;
	private int[][] counts;
	private String[][] details;

	/** Focusable places, row and entry: menu entries, choices and fields. */
	private int[] focusRows = new int[0];
	private int[] focusEntries = new int[0];
	private int focus = 0;
	private int progress = 0;
	private int scroll = 0;
	/** Row whose text box is open. */
	private int editRow = -1;

	public MainMenuCanvas(lastMIDlet midlet, String[][] items, int[][] counts, String[][] details) {
		this.midlet = midlet;
		addCommand(okCommand);
		addCommand(backCommand);
		setCommandListener(this);
		setItems(items, counts, details);
	}

	public final synchronized void setItems(String[][] items, int[][] counts, String[][] details) {
		this.items = items;
		this.counts = counts;
		this.details = details;
		int rows = counts == null ? 0 : counts.length;
		int n = 0;
		for (int i = 0; i < rows; i++) {
			n += places(i);
		}
		focusRows = new int[n];
		focusEntries = new int[n];
		n = 0;
		for (int i = 0; i < rows; i++) {
			int k = places(i);
			for (int j = 0; j < k; j++) {
				focusRows[n] = i;
				focusEntries[n] = j;
				n++;
			}
		}
		focus = 0;
		progress = 0;
		scroll = 0;
		editRow = -1;
	}

	/**
	 * p >= 0 is the progress of a wait message in percent; -1 only redraws.
	 */
	public final void refresh(int p) {
		if (p >= 0) {
			synchronized (this) {
				progress = p > 100 ? 100 : p;
			}
		}
		repaint();
	}

	/**
	 * The text typed in the box opened for a field.
	 */
	public final void setInputValue(String value) {
		synchronized (this) {
			if (editRow >= 0 && details != null && editRow < details.length) {
				if (details[editRow] == null || details[editRow].length == 0) {
					details[editRow] = new String[1];
				}
				details[editRow][0] = value == null ? "" : value;
			}
			editRow = -1;
		}
		repaint();
	}

	/** Focusable places of a row: its non-null menu entries, or one for a choice or a field. */
	private int places(int row) {
		int[] c = counts[row];
		if (c == null || c.length == 0) {
			return 0;
		}
		switch (c[0]) {
		case 1:
			int n = 0;
			if (details != null && row < details.length && details[row] != null) {
				for (int j = 0; j < details[row].length; j++) {
					if (details[row][j] != null) {
						n++;
					}
				}
			}
			return n;
		case 2:
		case 3:
		case 4:
			return 1;
		default:
			return 0;
		}
	}

	private int kind(int row) {
		int[] c = counts[row];
		return c == null || c.length == 0 ? 0 : c[0];
	}

	private String detail(int row, int entry) {
		if (details == null || row >= details.length || details[row] == null
				|| entry < 0 || entry >= details[row].length || details[row][entry] == null) {
			return "";
		}
		return details[row][entry];
	}

	private String label(int row, int index) {
		if (items == null || row >= items.length || items[row] == null || index >= items[row].length) {
			return null;
		}
		String s = items[row][index];
		if (s == null || s.length() == 0 || s.equals("0")) {
			return null;
		}
		return s;
	}

	// ---- input

	protected final void keyPressed(int keyCode) {
		int action;
		try {
			action = getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return;
		}
		switch (action) {
		case UP:
			move(-1);
			break;
		case DOWN:
			move(1);
			break;
		case LEFT:
			turn(-1);
			break;
		case RIGHT:
			turn(1);
			break;
		case FIRE:
			fire(false);
			break;
		default:
			break;
		}
	}

	protected final void keyRepeated(int keyCode) {
		keyPressed(keyCode);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			midlet.controller.handleInput(new String[] { "2" });
		} else if (c == okCommand) {
			fire(true);
		}
	}

	private void move(int step) {
		synchronized (this) {
			int f = focus + step;
			if (f < 0 || f >= focusRows.length) {
				return;
			}
			focus = f;
		}
		repaint();
	}

	/** Left and right change the focused choice. */
	private void turn(int step) {
		synchronized (this) {
			if (focus >= focusRows.length) {
				return;
			}
			int row = focusRows[focus];
			if (kind(row) != 2 || counts[row].length < 2 || details == null || details[row] == null
					|| details[row].length == 0) {
				return;
			}
			int n = details[row].length;
			counts[row][1] = ((counts[row][1] + step) % n + n) % n;
		}
		repaint();
	}

	/**
	 * Fire or OK. A menu entry sends the input; a field opens its text box, except that OK on a
	 * field of the main menu submits it with 999999 in the menu slot (the key typed was entered).
	 */
	private void fire(boolean fromOkCommand) {
		String[] values = null;
		TextBox box = null;
		synchronized (this) {
			if (focus >= focusRows.length) {
				return;
			}
			int row = focusRows[focus];
			int type = kind(row);
			if (type == 1) {
				values = collect(row, focusEntries[focus], null);
			} else if (type == 3 || type == 4) {
				if (fromOkCommand && midlet.controller.currentScreen() instanceof MenuModel) {
					values = collect(-1, 0, "999999");
				} else {
					int max = counts[row].length > 1 ? counts[row][1] : 0;
					String title = label(row, 1);
					if (title == null) {
						title = label(row, 0);
					}
					if (type == 3) {
						box = UiFactory.createTextBox(title, detail(row, 0), max, TextField.ANY);
					} else {
						box = UiFactory.createTextBox(title, detail(row, 0), max + 2, TextField.PHONENUMBER);
					}
					editRow = row;
				}
			}
		}
		if (values != null) {
			midlet.controller.handleInput(values);
		} else if (box != null) {
			midlet.showScreen(box, UiFactory.createCommands());
		}
	}

	/**
	 * {"1", v0, v1, ...}: a menu row gives the chosen entry's index (menuValue when set, 0 for
	 * rows other than menuRow), a choice its index, a field its text.
	 */
	private String[] collect(int menuRow, int entry, String menuValue) {
		String[] values = new String[counts.length + 1];
		values[0] = "1";
		for (int i = 0; i < counts.length; i++) {
			switch (kind(i)) {
			case 1:
				if (menuValue != null) {
					values[i + 1] = menuValue;
				} else {
					values[i + 1] = Integer.toString(i == menuRow ? entry : 0);
				}
				break;
			case 2:
				values[i + 1] = Integer.toString(counts[i].length > 1 ? counts[i][1] : 0);
				break;
			case 3:
			case 4:
				values[i + 1] = detail(i, 0);
				break;
			default:
				values[i + 1] = "";
				break;
			}
		}
		return values;
	}

	// ---- drawing

	private static final int MARGIN = 2;

	protected final synchronized void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		Font plain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		int lh = plain.getHeight() + 2;

		// Layout first, to scroll the focused place into view.
		int focusTop = 0;
		int focusBottom = 0;
		int y = MARGIN;
		int rows = counts == null ? 0 : counts.length;
		int place = 0;
		for (int i = 0; i < rows; i++) {
			y += lines(label(i, 0), bold, w - 2 * MARGIN) * lh + lines(label(i, 1), plain, w - 2 * MARGIN) * lh;
			int type = kind(i);
			int k = places(i);
			for (int j = 0; j < k; j++) {
				int height = type == 1 ? lines(detail(i, j), plain, w - 8) * lh : lh + 2;
				if (place == focus) {
					focusTop = y;
					focusBottom = y + height;
				}
				y += height;
				place++;
			}
			if (type == 5) {
				y += 2 * lh;
			}
			y += 2;
		}
		if (focusRows.length > 0) {
			if (focus == 0 && focusBottom <= h) {
				scroll = 0;
			} else if (focusBottom - scroll > h) {
				scroll = focusBottom - h;
			} else if (focusTop < scroll) {
				scroll = focusTop;
			}
		} else {
			scroll = 0;
		}

		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		y = MARGIN - scroll;
		place = 0;
		for (int i = 0; i < rows; i++) {
			g.setColor(0x114ba1);
			y = drawText(g, label(i, 0), bold, MARGIN, y, w - 2 * MARGIN, lh);
			g.setColor(0x000000);
			y = drawText(g, label(i, 1), plain, MARGIN, y, w - 2 * MARGIN, lh);
			int type = kind(i);
			switch (type) {
			case 1: {
				int n = details != null && i < details.length && details[i] != null ? details[i].length : 0;
				for (int j = 0; j < n; j++) {
					if (details[i][j] == null) {
						continue;
					}
					int height = lines(details[i][j], plain, w - 8) * lh;
					boolean on = place == focus;
					g.setColor(on ? 0x114ba1 : 0xffffff);
					g.fillRect(MARGIN, y, w - 2 * MARGIN, height);
					g.setColor(on ? 0xffffff : 0x000000);
					drawText(g, details[i][j], plain, MARGIN + 4, y, w - 8, lh);
					y += height;
					place++;
				}
				break;
			}
			case 2:
			case 3:
			case 4: {
				boolean on = place == focus;
				String text = type == 2 ? "< " + detail(i, counts[i].length > 1 ? counts[i][1] : 0) + " >"
						: detail(i, 0);
				g.setColor(on ? 0x114ba1 : 0x808080);
				g.drawRect(MARGIN, y, w - 2 * MARGIN - 1, lh);
				if (on) {
					g.drawRect(MARGIN + 1, y + 1, w - 2 * MARGIN - 3, lh - 2);
				}
				g.setColor(0x000000);
				g.setFont(plain);
				g.clipRect(MARGIN + 2, y, w - 2 * MARGIN - 4, lh + 2);
				g.drawString(text, MARGIN + 4, y + 2, Graphics.TOP | Graphics.LEFT);
				g.setClip(cx, cy, cw, ch);
				y += lh + 2;
				place++;
				break;
			}
			case 5: {
				int bw = w - 4 * MARGIN;
				g.setColor(0x808080);
				g.drawRect(2 * MARGIN, y + 2, bw - 1, lh - 4);
				g.setColor(0x114ba1);
				g.fillRect(2 * MARGIN + 1, y + 3, (bw - 2) * progress / 100, lh - 5);
				g.setColor(0x000000);
				g.setFont(plain);
				g.drawString(progress + "%", w / 2, y + lh, Graphics.TOP | Graphics.HCENTER);
				y += 2 * lh;
				break;
			}
			default:
				break;
			}
			y += 2;
		}
	}

	/** Lines that text takes at width w: broken at '\n' and between words. */
	private static int lines(String text, Font f, int w) {
		if (text == null) {
			return 0;
		}
		int n = 0;
		int start = 0;
		while (start <= text.length()) {
			int end = lineEnd(text, start, f, w);
			n++;
			start = skip(text, end);
			if (end >= text.length()) {
				break;
			}
		}
		return n;
	}

	private static int drawText(Graphics g, String text, Font f, int x, int y, int w, int lh) {
		if (text == null) {
			return y;
		}
		g.setFont(f);
		int start = 0;
		while (start <= text.length()) {
			int end = lineEnd(text, start, f, w);
			g.drawString(text.substring(start, end).replace('\r', ' '), x, y + 1, Graphics.TOP | Graphics.LEFT);
			y += lh;
			start = skip(text, end);
			if (end >= text.length()) {
				break;
			}
		}
		return y;
	}

	/**
	 * End of the line that starts at start: the next '\n', or the last space before the text gets
	 * wider than w, or as many characters as fit when there is no space.
	 */
	private static int lineEnd(String text, int start, Font f, int w) {
		int nl = text.indexOf('\n', start);
		int limit = nl < 0 ? text.length() : nl;
		if (f.substringWidth(text, start, limit - start) <= w) {
			return limit;
		}
		int end = start + 1;
		while (end < limit && f.substringWidth(text, start, end + 1 - start) <= w) {
			end++;
		}
		int space = text.lastIndexOf(' ', end);
		if (space > start && space < end + 1) {
			return space;
		}
		return end;
	}

	/** Start of the next line: a '\n' or space at the break is left out. */
	private static int skip(String text, int end) {
		if (end < text.length() && (text.charAt(end) == '\n' || text.charAt(end) == ' ')) {
			return end + 1;
		}
		return end;
	}
}
