/*
 * Runs the menu screens shown between play from an int table loaded by loadScene. Each screen
 * entry is its id, kind, title text line and item count, followed by five ints per item.
 * beginFrame reads keys and taps for the current screen and acts on them, and endFrame draws it
 * and adjusts the list scroll that the next tap test relies on. setState records the screen it
 * came from, so back items can return there. Loading screens show a bar driven by reserveFrames
 * and advance.
 */
import javax.microedition.lcdui.Graphics;

/** the menu screens shown between play: lists, texts and the loading bar */
public final class GameFlow {
	private static final int KIND_TEXT = 1, KIND_LOADING = 2, KIND_PAGES = 3;
	private static final int KEY_SOFT = 0, KEY_BACK = 1, KEY_UP = 4, KEY_SELECT = 7, KEY_DOWN = 10;

	/**
	 * The screen table given to loadScene; every lookup into it goes through screenStart.
	 */
	private static int[] table;
	/**
	 * Index of each screen's entry in table by screen id, or -1 if the table lacks that screen;
	 * ids must be below 17.
	 */
	private static final int[] screenStart = new int[17];
	private static final int[] parents = new int[17];
	private static int state = -1;
	private static int cursor;
	private static int scroll;
	private static boolean checked = false;
	private static int levelChar = '0';
	private static int framesTotal;
	private static int framesDone;

	public static void loadScene(int[] screens, boolean keepState) {
		table = screens;
		for (int i = 0; i < screenStart.length; i++) {
			screenStart[i] = -1;
			parents[i] = -1;
		}
		// Each entry takes four ints plus five per item, so a screen with two items spans 14 ints
		// and the next screen starts right after it.
		for (int i = 0; i < screens.length; i += 4 + 5 * screens[i + 3]) {
			screenStart[screens[i]] = i;
		}
		if (!keepState) state = -1;
	}

	public static void setState(int s) {
		// Re-entering the current screen keeps its parent, so the back chain is never made to
		// point at itself.
		if (s != state) parents[s] = state;
		show(s);
	}

	public static int getState() {
		return state;
	}

	public static void stopFlow() {
		state = -1;
	}

	public static void resumeState() {
		clearKeys();
	}

	public static void showLevelNumber(int charCode) {
		levelChar = charCode;
	}

	public static void reserveFrames(int n) {
		framesTotal = n;
		framesDone = 0;
	}

	public static void advance() {
		framesDone++;
	}

	private static void show(int s) {
		state = s;
		scroll = 0;
		cursor = 0;
		clearKeys();
		// If the first item is hidden, the cursor moves on to the next visible one.
		if (state >= 0 && screenStart[state] >= 0 && itemCount() > 0 && !visible(0)) moveCursor(1);
	}

	private static void clearKeys() {
		GameCanvas.keyState[KEY_SOFT] = false;
		GameCanvas.keyState[KEY_BACK] = false;
		GameCanvas.keyState[KEY_UP] = false;
		GameCanvas.keyState[KEY_SELECT] = false;
		GameCanvas.keyState[KEY_DOWN] = false;
		GameCanvas.clearPointer();
	}

	private static int kind() {
		return table[screenStart[state] + 1];
	}

	private static int itemCount() {
		return kind() == KIND_PAGES ? FontRenderer.getPageCount() : table[screenStart[state] + 3];
	}

	// Item fields: 0 text line, 1 condition, 2 event, 3 value, 4 next screen
	private static int item(int i, int field) {
		if (kind() == KIND_PAGES) {
			int[] page = {33 + i, 0, 11, i, -2};
			return page[field];
		}
		return table[screenStart[state] + 4 + 5 * i + field];
	}

	private static boolean visible(int i) {
		return GameCanvas.checkCondition(item(i, 1));
	}

	private static void moveCursor(int step) {
		int count = itemCount();
		for (int n = 0; n < count; n++) {
			// Steps wrap around, so with three items, cursor 0 and step -1 give 2; if nothing is
			// visible, the cursor is back where it began after count tries.
			cursor = (cursor + step + count) % count;
			if (visible(cursor)) return;
		}
	}

	private static void choose(int i) {
		// The screen is taken before dispatching, because the event may change state and going
		// back must start from the screen the item was on.
		int from = state;
		int event = item(i, 2);
		int next = item(i, 4);
		GameCanvas.dispatchValue(event, item(i, 3));
		// Events 6 to 12, except 7, also save progress. A next screen of -2 goes back, and other
		// negative values stay on the screen.
		if (event >= 6 && event <= 12 && event != 7) GameConfig.saveProgress();
		if (next == -2) {
			goBack(from);
		} else if (next >= 0) {
			setState(next);
		}
	}

	private static void goBack(int from) {
		// Going back uses show rather than setState, so the parent links stay as they were.
		if (parents[from] >= 0) show(parents[from]);
	}

	private static boolean pressed(int slot) {
		boolean down = GameCanvas.keyState[slot];
		// Reading a key clears it, so one press acts once; in an or-chain, later keys are read and
		// cleared only if the earlier ones were not down.
		GameCanvas.keyState[slot] = false;
		return down;
	}

	private static int rowHeight() {
		return FontRenderer.getLineHeight() * 3 / 2;
	}

	private static int textWidth() {
		return GameConfig.screenWidth - 8;
	}

	private static int rows() {
		return GameConfig.maxCapacity - 1;
	}

	// Input of the current screen
	public static void beginFrame() {
		if (state < 0 || screenStart[state] < 0) return;
		// Event 15 fires the first time screen 8 is handled and never again, since checked is
		// never reset.
		if (state == 8 && !checked) {
			checked = true;
			GameCanvas.dispatchEvent(15);
		}
		boolean tapped = GameCanvas.pointerPosition[0] != -1;
		int lineHeight = FontRenderer.getLineHeight();
		switch (kind()) {
			case KIND_LOADING:
				// A loading screen waits until every reserved frame is done before a key or tap
				// continues with event 0.
				if (framesTotal > 0 && framesDone >= framesTotal && (pressed(KEY_SELECT) || pressed(KEY_SOFT) || tapped)) {
					GameCanvas.clearPointer();
					GameCanvas.dispatchEvent(0);
				}
				return;
			case KIND_TEXT:
				int lines = FontRenderer.countLines(table[screenStart[state] + 2], textWidth());
				if (pressed(KEY_UP) && scroll > 0) scroll--;
				// Scrolling down stops once the last line is inside the rows shown.
				if (pressed(KEY_DOWN) && scroll < lines - rows()) scroll++;
				if (pressed(KEY_SELECT) || pressed(KEY_SOFT) || pressed(KEY_BACK) || tapped) {
					GameCanvas.clearPointer();
					goBack(state);
				}
				return;
			default:
				if (pressed(KEY_UP)) moveCursor(-1);
				if (pressed(KEY_DOWN)) moveCursor(1);
				if (pressed(KEY_SELECT) || pressed(KEY_SOFT)) {
					choose(cursor);
					return;
				}
				if (pressed(KEY_BACK)) {
					// Back works only on screens that have an item leading back.
					for (int i = 0; i < itemCount(); i++) {
						if (item(i, 4) == -2) {
							goBack(state);
							return;
						}
					}
					return;
				}
				if (tapped) {
					int[] rect = {0, 0, GameConfig.screenWidth, lineHeight};
					int row = 0;
					for (int i = 0; i < itemCount(); i++) {
						if (!visible(i)) continue;
						rect[1] = itemTop(row++);
						if (MathUtil.isPointInRect(rect, GameCanvas.pointerPosition)) {
							GameCanvas.clearPointer();
							cursor = i;
							choose(i);
							return;
						}
					}
				}
		}
	}

	private static int itemTop(int row) {
		// Rows start two row heights below the top eighth of the screen, with a row height of one
		// and a half lines. With 10-pixel lines and a 160-pixel screen, row 0 at scroll 0 sits at
		// 50.
		return (2 + row - scroll) * rowHeight() + GameConfig.screenHeight / 8;
	}

	// Draws the current screen over the frame
	public static void endFrame() {
		if (state < 0 || screenStart[state] < 0) return;
		Graphics g = FontRenderer.graphics;
		int width = GameConfig.screenWidth;
		int lineHeight = FontRenderer.getLineHeight();
		g.setClip(0, 0, width, GameConfig.screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, width, GameConfig.screenHeight);
		int top = GameConfig.screenHeight / 8;
		int title = table[screenStart[state] + 2];
		switch (kind()) {
			case KIND_LOADING:
				FontRenderer.drawLine(title, GameConfig.halfWidth, top, 1);
				FontRenderer.drawString(String.valueOf((char) levelChar), GameConfig.halfWidth, top + 2 * lineHeight, 1);
				int barWidth = width - 2 * GameConfig.quarterWidth;
				int barX = GameConfig.quarterWidth;
				g.setColor(0xffffff);
				g.drawRect(barX, GameConfig.halfHeight, barWidth, lineHeight);
				// The filled part grows with the share of frames done, capped at full, so 3 of 4
				// frames on a 120-pixel bar fill 90 pixels.
				if (framesTotal > 0) g.fillRect(barX, GameConfig.halfHeight, barWidth * Math.min(framesDone, framesTotal) / framesTotal, lineHeight);
				if (framesTotal > 0 && framesDone >= framesTotal) FontRenderer.drawLine(4, GameConfig.halfWidth, GameConfig.halfHeight + 2 * lineHeight, 1);
				return;
			case KIND_TEXT:
				FontRenderer.drawColoredLine(title, scroll + 1, rows(), textWidth(), GameConfig.halfWidth, lineHeight, 0xffffff);
				return;
			default:
				FontRenderer.drawLine(title, GameConfig.halfWidth, top, 1);
				int row = 0;
				int rowOfCursor = 0;
				for (int i = 0; i < cursor; i++) {
					if (visible(i)) rowOfCursor++;
				}
				// The rows that fit below the title, less two: with a 160-pixel screen, top 20 and
				// 15-pixel rows that makes 7. Scroll then moves just enough to keep the cursor's
				// visible row inside.
				int listRows = (GameConfig.screenHeight - top) / rowHeight() - 2;
				if (rowOfCursor >= scroll + listRows) scroll = rowOfCursor - listRows + 1;
				if (rowOfCursor < scroll) scroll = rowOfCursor;
				for (int i = 0; i < itemCount(); i++) {
					if (!visible(i)) continue;
					if (row >= scroll && row < scroll + listRows) {
						int y = itemTop(row);
						if (i == cursor) {
							g.setColor(0x2050a0);
							g.fillRect(0, y - 1, width, lineHeight + 2);
						}
						FontRenderer.drawLine(item(i, 0), GameConfig.halfWidth, y, 1);
					}
					row++;
				}
		}
	}
}
