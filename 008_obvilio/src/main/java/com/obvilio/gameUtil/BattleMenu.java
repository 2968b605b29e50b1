/*
 * Draws and drives the modal menus of a battle screen on a 240×320 canvas: a paged item list, a
 * paged skill list, a five-entry command menu, and a plain centred list or empty box. A show
 * method loads the data and picks the state. Each paint call then draws the current state and, for
 * every state except the plain list and box, reads one key action to move the cursor, page or
 * command. Confirming, cancelling or the command menu's extra action hands the result to the
 * GameListener set through getInstance, after reset has cleared the list data. The single shared
 * instance keeps the layout numbers from its construction, while each show method and the command
 * menu's paint rewrite the box position fields.
 */
package com.obvilio.gameUtil;

import com.obvilio.game.GameCanvas;
import com.obvilio.game.BattleField;
import com.obvilio.util.GameUiUtil;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BattleMenu {
	/**
	 * Values of state that paint switches on; each show method sets one of them.
	 */
	private static final int STATE_ITEM_MENU = 0;
	private static final int STATE_COMMAND_MENU = 1;
	private static final int STATE_SKILL_MENU = 2;
	private static final int STATE_CUSTOM_LIST = 3;

	private static final int GAP_BETWEEN_ROW = 15;

	private static final int[][] DIRECTION_OFFSETS = { { 0, -20 }, { -20, 0 }, { 20, 0 }, { 0, 20 } };

	private GameCanvas screen;

	private GameListener callback;

	/**
	 * Title drawn above the command menu panel; showCommandMenu sets it.
	 */
	protected String message;

	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;

	private int listTop;

	private int state;

	/**
	 * drawHint steps hintX left; it returns to the box's right edge once it passes hintMinX, which
	 * is the box's left edge minus the hint's width.
	 */
	private int hintX;
	private int hintMinX;

	private int hintY;
	private int hintHeight;

	/**
	 * initLayout computes 5 for the 137-pixel box, and this value is kept even when showList or
	 * showBox changes the box size.
	 */
	private int rowsPerPage;

	private int rowHeight;

	private int counterY;

	/**
	 * Parallel arrays indexed by absolute item index; hints, and the other arrays when non-null,
	 * need an entry for every item.
	 */
	private String[] items;
	private String[] hints;

	private int[] itemCounts;

	private String hint;

	/**
	 * itemTypes holds per-skill type codes read by useSkill and paintSkillList; enabledItems gates
	 * confirmation in the item menu, with null meaning every item can be chosen.
	 */
	private int[] itemTypes;
	private boolean[] enabledItems;

	private String leftHeader;
	private String rightHeader;
	private String title;

	/**
	 * Cursor row within the current page, not the absolute item index; currentIndex adds pageIndex
	 * * rowsPerPage.
	 */
	public int pageCursor;

	/**
	 * Rows on the current page: rowsPerPage, except on a shorter last page.
	 */
	public int pageItemCount;

	private int[] itemColors;

	private int pageIndex;

	private int pageCount;

	private int selectedTab = 0;
	private int pendingTab = 0;

	/**
	 * Used two ways: setItems fills it with one flag per item for the lists, and showCommandMenu
	 * fills it with one flag per command.
	 */
	private boolean[] tabEnabled = new boolean[5];

	/**
	 * Selected command row, 0 to 4.
	 */
	private int tabIndex;

	/**
	 * Draws first and handles input afterwards, so a cursor or page change appears on the next
	 * paint; the custom list state only draws and reads no keys.
	 */
	public final void paint(Graphics g) {
		switch (state) {
		case STATE_ITEM_MENU:
			paintItemMenu(g);
			handleItemInput();
			break;
		case STATE_COMMAND_MENU:
			paintCommandMenu(g);
			handleCommandInput();
			break;
		case STATE_SKILL_MENU:
			paintSkillMenu(g);
			handleSkillInput();
			break;
		case STATE_CUSTOM_LIST:
			paintBox(g);
		}

	}

	/**
	 * Shared instance created lazily by getInstance.
	 */
	private static BattleMenu instance;

	/**
	 * The listener is read into a local before reset clears the callback field, so it is still
	 * reached; reset also drops the list arrays and puts the cursor on row 0 before onSelect runs.
	 */
	private final void onConfirm(int index) {

		GameListener cb = this.callback;
		reset();
		cb.onSelect(index);
	}

	/**
	 * Same capture-then-reset order as onConfirm, ending in the listener's onCancel.
	 */
	public final void onCancel() {

		GameListener cb = this.callback;
		reset();
		cb.onCancel();
	}

	/**
	 * Passes a raw command code to the listener's onTick; the command menu uses it for key action
	 * 2.
	 */
	private final void notifyAction(int command) {

		GameListener cb = this.callback;
		reset();
		cb.onTick(command);
	}

	/**
	 * Only the list data, callback and cursor are cleared; state, pageIndex, itemColors and
	 * tabEnabled keep their values until a show method overwrites them.
	 */
	private final void reset() {
		this.callback = null;
		this.items = null;
		this.itemTypes = null;
		this.enabledItems = null;
		this.hints = null;
		this.title = null;
		this.hint = null;
		this.itemCounts = null;
		this.leftHeader = null;

		this.itemCounts = null;
		this.pageCursor = 0;
		return;
	}

	/**
	 * Drops any key action still pending when a menu opens, so the first paint does not act on it.
	 */
	private final void releaseInput() {

		GameCanvas.getInstance().clearKeyAction();
		return;
	}

	/**
	 * Shift binds weaker than subtraction, so boxX is (240 - 160) >> 1 = 40 and boxY is (320 -
	 * 137) >> 1 = 91.
	 */
	private final void initLayout() {
		this.screen = GameCanvas.getInstance();

		this.boxWidth = 160;
		this.boxHeight = 137;

		this.boxX = 240 - boxWidth >> 1;
		this.boxY = 320 - boxHeight >> 1;

		this.rowHeight = 15;
		this.hintHeight = rowHeight * 2;
		// hintY = 91 + 137 - 30 = 198, the top of a two-row hint strip at the bottom of the box.
		this.hintY = boxY + boxHeight - hintHeight;

		// Three rows plus a 5-pixel margin are reserved for header, counter and hint: (137 - 50 -
		// 15 + 3) / 15 = 75 / 15 = 5 rows per page.
		int reservedHeight = 5 + rowHeight * 3;
		this.rowsPerPage = boxHeight - reservedHeight - rowHeight + 3;
		this.rowsPerPage /= rowHeight;

		this.listTop = boxY + 5;
		// counterY = 91 + 137 - 45 = 183, where the page counter and its arrows are drawn.
		this.counterY = boxY + boxHeight - rowHeight * 3;
		return;
	}

	/**
	 * Item menu in which every entry can be confirmed.
	 */
	public final void showMenu(String[] items, String title, String[] hints, int[] itemCounts, int[] itemColors) {
		showMenuWithFlags(items, null, title, hints, itemCounts, itemColors);
	}

	/**
	 * Restores the standard box geometry first, since showBox, showList or the command menu may
	 * have changed it; setItems runs after hints is stored because updateHint reads it.
	 */
	public final void showMenuWithFlags(String[] items, boolean[] enabledFlags, String title, String[] hints,
			int[] itemCounts, int[] itemColors) {

		this.boxWidth = 160;
		this.boxHeight = 137;
		this.boxX = 240 - boxWidth >> 1;
		this.boxY = 320 - boxHeight >> 1;
		this.listTop = boxY + 5;

		this.state = STATE_ITEM_MENU;
		this.hints = hints;
		this.title = title;
		this.itemColors = itemColors;
		this.enabledItems = enabledFlags;
		this.itemCounts = itemCounts;
		this.setItems(items);

		BattleField.needRedraw = true;
		this.releaseInput();
	}

	public final void showBox(int height, int width) {
		this.items = null;
		this.state = STATE_CUSTOM_LIST;
		this.boxX = (240 - width) / 2;
		this.boxY = (320 - height) / 2;
		this.boxWidth = width;
		this.boxHeight = height;
		return;
	}

	/**
	 * Centred list without paging: every item goes on one page, and this state handles no keys, so
	 * the cursor row is whatever pageCursor holds. For 4 items, height is 12 + 60 - 3 = 69, boxY
	 * is (320 - 69) >> 1 = 125, and text starts at 131.
	 */
	public void showList(String[] items, int width) {
		this.state = STATE_CUSTOM_LIST;
		int height = 12 + items.length * GAP_BETWEEN_ROW - 3;
		int top = 320 - height >> 1;
		this.boxX = 240 - width >> 1;
		this.boxY = top;
		this.boxWidth = width;
		this.boxHeight = height;
		this.listTop = top + 6;
		this.items = items;
		this.pageItemCount = this.items.length;
		this.pageIndex = 0;
		return;
	}

	/**
	 * levels becomes itemTypes, which decides both a row's colour and whether it can be confirmed;
	 * levelDisplay supplies the right-hand numbers. levels must be non-null with an entry per
	 * skill, because paintSkillList indexes it directly.
	 */
	public final void showSkillList(String[] skillNames, int[] levels,
			int[] levelDisplay, String title, String[] hints) {

		this.boxWidth = 160;
		this.boxHeight = 137;
		this.boxX = 240 - boxWidth >> 1;
		this.boxY = 320 - boxHeight >> 1;
		this.listTop = boxY + 5;

		this.state = STATE_SKILL_MENU;
		this.hints = hints;
		this.title = title;
		this.itemTypes = levels;
		this.itemCounts = levelDisplay;
		this.setItems(skillNames);

		BattleField.needRedraw = true;
		this.releaseInput();
	}

	/**
	 * Page count is the ceiling of items / rowsPerPage: 12 items at 5 per page give 2 pages plus 1
	 * for the remainder, 3 in all; an empty array gives 0 pages.
	 */
	private final void setItems(String[] items) {
		this.items = items;

		// One false flag per item, replacing any command flags; paintItemList reads these per row.
		tabEnabled = new boolean[items.length];
		int len = items.length;
		pageCount = len / rowsPerPage;

		if (len % rowsPerPage != 0) {
			++pageCount;
		}

		pageIndex = 0;

		this.updatePageItems();
		this.updateHint();
	}

	/**
	 * With 12 items on page index 2, start is 10 and 10 + 5 exceeds 12, so only 2 rows show; the
	 * cursor always returns to the top row.
	 */
	private final void updatePageItems() {
		this.pageCursor = 0;

		int start = pageIndex * rowsPerPage;
		int length = items.length;

		if (start + rowsPerPage > length) {
			this.pageItemCount = length - start;
		} else {
			this.pageItemCount = rowsPerPage;
		}

	}

	/**
	 * Picks the hint for the absolute selected index and measures it with the canvas font; a null
	 * hints array keeps the old hint, while a null entry clears it so drawHint draws nothing.
	 */
	private final void updateHint() {
		if (hints == null) {
			return;
		}

		int curInx = currentIndex();
		hint = hints[curInx];
		if (hint == null) {
			return;
		}

		this.hintX = boxX + boxWidth;
		Font font = GameCanvas.getInstance().getFont();
		int hintWidth = font.stringWidth(hint);
		hintMinX = boxX - hintWidth;
	}

	/**
	 * Draws the hint text in the strip at hintY, then a separator above the strip: frame 17 caps
	 * at both ends, with a line between them inset 15 pixels, 160 - 30 = 130 pixels wide for the
	 * standard box.
	 */
	private final void drawHint(Graphics g) {
		if (hint == null) {
			return;
		}

		GameUiUtil.drawScrollingText(g, hint, 60, hintY, rowHeight, hintHeight, GameUiUtil.cjkCharWidth, 0, screen);
		hintX -= 5;
		if (hintX < hintMinX) {
			hintX = boxX + boxWidth;
		}

		int margin = 15;
		GameUiUtil.frameSprite.drawAligned(g, boxX + margin, hintY - 1, 17, Graphics.RIGHT | Graphics.BOTTOM);
		GameUiUtil.drawBorderLines(g, boxX + margin, hintY - 1, boxWidth - (margin << 1), 0);
		GameUiUtil.frameSprite.drawAligned(g, boxX + boxWidth - margin, hintY - 1, 17, Graphics.LEFT | Graphics.BOTTOM);
	}

	/**
	 * A confirm press is checked before cancel, and either one ends this frame's input. Otherwise
	 * one key action is read and cleared so it applies once: codes 3 and 5 change page, 1 and 7
	 * move the cursor, and each move resets GameUiUtil's scroll state.
	 */
	private final void handleItemInput() {

		GameCanvas canvas = GameCanvas.getInstance();

		if (canvas.isAnyPressed()) {
			this.useItem();
			canvas.clearKeyAction();
			return;
		}

		if (canvas.isSelectPressed()) {
			this.onCancel();
			canvas.clearKeyAction();
			return;
		}

		int action = canvas.getKeyAction();
		canvas.clearKeyAction();
		switch (action) {
		default:
			break;
		case 3:
			this.prevPage();
			GameUiUtil.resetScroll();
			break;
		case 5:
			this.nextPage();
			GameUiUtil.resetScroll();
			break;
		case 1:
			this.prevItem();
			GameUiUtil.resetScroll();
			break;
		case 7:
			this.nextItem();
			GameUiUtil.resetScroll();
			break;
		}

	}

	/**
	 * Same key mapping as handleItemInput, but confirmation goes through useSkill.
	 */
	public final void handleSkillInput() {

		GameCanvas canvas = GameCanvas.getInstance();

		if (canvas.isAnyPressed()) {
			this.useSkill();
			canvas.clearKeyAction();
			return;
		}

		if (canvas.isSelectPressed()) {
			this.onCancel();
			canvas.clearKeyAction();
			return;
		}

		int action = canvas.getKeyAction();
		canvas.clearKeyAction();
		switch (action) {
		default:
			break;
		case 3:
			this.prevPage();
			GameUiUtil.resetScroll();
			break;
		case 5:
			this.nextPage();
			GameUiUtil.resetScroll();
			break;
		case 1:
			this.prevItem();
			GameUiUtil.resetScroll();
			break;
		case 7:
			this.nextItem();
			GameUiUtil.resetScroll();
			break;
		}

	}

	/**
	 * A disabled entry ignores confirmation and the menu stays open.
	 */
	private final void useItem() {
		int index = currentIndex();
		if (enabledItems == null || enabledItems[index]) {
			onConfirm(index);
		}

	}

	/**
	 * When itemTypes is set, only types 1 and 2 can be confirmed; -1, 3, 4 or any other code does
	 * nothing.
	 */
	private final void useSkill() {
		int index = currentIndex();

		if (itemTypes == null || itemTypes[index] == 2 || itemTypes[index] == 1) {
			onConfirm(index);
		}
	}

	private final boolean hasPrevPage() {
		return this.pageIndex > 0;
	}

	/**
	 * False when pageCount is 0 or 1.
	 */
	private final boolean hasNextPage() {
		return this.pageIndex < this.pageCount - 1;
	}

	private final void prevPage() {
		if (this.hasPrevPage()) {
			--this.pageIndex;
			this.updatePageItems();
			this.updateHint();
		}
	}

	private final void nextPage() {
		if (this.hasNextPage()) {
			++this.pageIndex;
			this.updatePageItems();
			this.updateHint();
		}
	}

	/**
	 * Absolute item index: page 2 with cursor 1 at 5 rows per page is item 11.
	 */
	private final int currentIndex() {
		return this.pageIndex * this.rowsPerPage + this.pageCursor;
	}

	private final boolean hasPrevItem() {
		return this.pageCursor > 0;
	}

	/**
	 * pageItemCount is 0 on an empty list, so the cursor cannot move.
	 */
	private final boolean hasNextItem() {
		return this.pageCursor < this.pageItemCount - 1;
	}

	private final void nextItem() {
		if (this.hasNextItem()) {
			++this.pageCursor;
			this.updateHint();
		}
	}

	private final void prevItem() {
		if (this.hasPrevItem()) {
			--this.pageCursor;
			this.updateHint();
		}
	}

	/**
	 * Panel, title, rows, hint and page arrows are drawn in that order, each later one on top.
	 */
	private final void paintItemMenu(Graphics g) {
		GameUiUtil.fillPanelBackground(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight, 0);
		GameUiUtil.drawPanelCorners(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
		GameUiUtil.drawPanelBorder(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
		drawTitle(g, boxX, boxY, title);

		this.paintItemList(g);
		this.drawHint(g);
		this.paintFrame(g);
	}

	/**
	 * The background is inset one pixel on each side, inside the frame drawn after it.
	 */
	private final void paintBox(Graphics g) {
		GameUiUtil.fillPanelBackground(g, boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2, 16711366);
		GameUiUtil.drawFrameWithHighlight(g, boxX, boxY, boxWidth, boxHeight, 0xffffffff);
		this.paintPlainList(g);
	}

	private final void paintSkillMenu(Graphics g) {
		GameUiUtil.fillPanelBackground(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight, 0);
		GameUiUtil.drawPanelCorners(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
		GameUiUtil.drawPanelBorder(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
		drawTitle(g, boxX, boxY, title);

		this.paintSkillList(g);
		this.drawHint(g);
		this.paintFrame(g);
	}

	/**
	 * The first call receives whether an earlier and a later page exist; the second always gets
	 * true for both flags.
	 */
	private final void paintFrame(Graphics g) {
		GameUiUtil.drawPlaceholder(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight, this.hasPrevPage(),
				this.hasNextPage());
		GameUiUtil.drawPlaceholderWithFlag(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight, true, true);
	}

	/**
	 * Header labels sit at listTop and rows begin one headerGap (15) below; the page counter shows
	 * pageIndex + 1 and pageCount joined by '／'.
	 */
	private final void paintItemList(Graphics g) {
		String[] names = items;
		int textX = boxX + 20;
		this.listTop = boxY + 5;
		int y = listTop;
		int headerGap = 15;
		int first = pageIndex * rowsPerPage;
		int end = first + pageItemCount;

		int selected = first + pageCursor;
		int headerColor = 10053171;

		// A missing counts array is replaced by -1 for every item and kept in the field until
		// reset.
		if (itemCounts == null) {
			itemCounts = new int[names.length];
			for (int i = 0; i < names.length; i++) {
				itemCounts[i] = -1;
			}
		}

		this.leftHeader = "物品名称";
		this.rightHeader = "数量";
		// -16777216 is 0xFF000000; OR-ing it in gives the word library an opaque ARGB colour.
		this.screen.getWordLibrary().setColor(-16777216 | headerColor);
		this.screen.getWordLibrary().draw(g, this.leftHeader, textX, y, Graphics.TOP | Graphics.LEFT);
		this.screen.getWordLibrary().draw(g, this.rightHeader, this.boxX + this.boxWidth - 20, y,
				Graphics.TOP | Graphics.RIGHT);
		this.screen.getWordLibrary().setColor(-16777216);
		this.screen.getWordLibrary().draw(g, GameUiUtil.toFullWidthNumber(pageIndex + 1) + "／"
				+ GameUiUtil.toFullWidthNumber(pageCount), 120, counterY,
				Graphics.TOP | Graphics.HCENTER);

		// Rows flagged false in tabEnabled draw their count and name in the item's own colour, so
		// itemColors needs an entry per item; otherwise the selected row is outlined and the rest
		// are drawn plainly through Graphics.
		for (int row = first; row < end; ++row) {
			if (tabEnabled != null && !tabEnabled[first + row - first]) {
				this.screen.getWordLibrary().setColor(-16777216);
				this.screen.getWordLibrary().draw(g, GameUiUtil.toFullWidthNumber(itemCounts[row]),
						this.boxX + this.boxWidth - 20, y + 15, Graphics.TOP | Graphics.RIGHT);
				this.screen.getWordLibrary().setColor(-16777216 | itemColors[row]);
				this.screen.getWordLibrary().draw(g, names[row], textX, y + headerGap,
						Graphics.TOP | Graphics.LEFT);
			} else if (row == selected) {
				GameUiUtil.drawOutlinedString(g, names[row], textX, y + GameUiUtil.lineHeight,
						Graphics.TOP | Graphics.LEFT, headerColor, 15597568);
			} else {
				g.setColor(0);
				g.drawString(names[row], textX, y + GameUiUtil.lineHeight, Graphics.TOP | Graphics.LEFT);
			}

			y += rowHeight;
		}

		g.getFont().stringWidth(names[selected]);
		// The cursor sits left of the text at boxX + 14 and at listTop + 15 + pageCursor * 15 + 3;
		// for the standard box and cursor row 2 that is (54, 144).
		GameUiUtil.drawCursorPair(g, textX - 11 + 5, listTop + headerGap + pageCursor * rowHeight + rowHeight / 4);
		// The arrow pair brackets the counter around x 120: with 12-pixel characters, arrowX is
		// 120 - 18 - 9 = 93 and the width is 36 + 15 = 51.
		int arrowX = 120 - screen.getWordLibrary().getCharWidth() * 3 / 2 - 9;
		int arrowWidth = screen.getWordLibrary().getCharWidth() * 3 + 15;
		GameUiUtil.drawArrowPair(g, arrowX, counterY, arrowWidth, true);
	}

	/**
	 * The clip is reset to the whole screen first. The selected row gets one colour and the rest
	 * get 0; drawing errors are printed and skipped, so the remaining rows and the cursor still
	 * paint.
	 */
	private void paintPlainList(Graphics g) {
		g.setClip(0, 0, 240, 320);
		String[] names = this.items;
		if (this.items == null)
			return;

		int centerX = 120;
		int y = listTop;
		int lineStep = rowHeight;
		int first = pageIndex * rowsPerPage;
		int end = first + pageItemCount;
		int selected = first + pageCursor;

		for (int row = first; row < end; ++row) {
			int color = row == selected ? 16711680 : 0;
			screen.getWordLibrary().setColor(color | -16777216);
			try {
				this.screen.getWordLibrary().draw(g, names[row], 120, y,
						Graphics.TOP | Graphics.HCENTER);
			} catch (Exception e) {
				e.printStackTrace();
			}
			y += lineStep;
		}

		// The cursor goes just left of the selected name, which is centred on x 120, by
		// subtracting half the name's width in g's font.
		try {
			GameUiUtil.drawCursorPair(g, centerX - (g.getFont().stringWidth(names[selected]) >> 1) - 1,
					listTop + pageCursor * lineStep + 4);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same layout as paintItemList but with skill headers; each row's number and name share one
	 * colour chosen by the row's type.
	 */
	private final void paintSkillList(Graphics g) {
		String[] names = items;
		int textX = boxX + 20;
		int y = listTop;
		int headerGap = 15;
		int first = pageIndex * rowsPerPage;
		int end = first + pageItemCount;
		int selected = first + pageCursor;
		int textColor = 15597568;
		int nameColor = 16691782;

		if (itemCounts == null) {
			itemCounts = new int[names.length];
			for (int i = 0; i < names.length; i++) {
				itemCounts[i] = -1;
			}
		}

		this.leftHeader = "法术名称";
		this.rightHeader = "熟练度";

		screen.getWordLibrary().setColor(-6724045);
		screen.getWordLibrary().draw(g, this.leftHeader, textX, y, Graphics.TOP | Graphics.LEFT);
		screen.getWordLibrary().draw(g, this.rightHeader, this.boxX + this.boxWidth - 20, y,
				Graphics.TOP | Graphics.RIGHT);
		screen.getWordLibrary().setColor(-16777216);
		screen.getWordLibrary().draw(g, GameUiUtil.toFullWidthNumber(pageIndex + 1) + "／"
				+ GameUiUtil.toFullWidthNumber(pageCount), 120, counterY,
				Graphics.TOP | Graphics.HCENTER);

		// Types 1 and 2 colour only the selected row differently; -1 and 3 use one fixed colour
		// and 4 another. A type not listed keeps the colour left by the previous row, or the
		// starting value for the first row.
		for (int row = first; row != end; ++row) {
			switch (itemTypes[row]) {
			case -1:
				textColor = row == selected ? 7367017 : 7367017;
				nameColor = -2174865;
				break;
			case 1:
				textColor = row == selected ? 15597568 : 0;
				nameColor = 16691782;
				break;
			case 2:
				textColor = row == selected ? 15597568 : 0;
				nameColor = 16691782;
				break;
			case 3:
				textColor = 7367017;
				nameColor = -2174865;
				break;
			case 4:
				textColor = 16775360;
				nameColor = -2174865;
			}

			screen.getWordLibrary().setColor(textColor | -16777216);
			screen.getWordLibrary().draw(g, GameUiUtil.toFullWidthNumber(itemCounts[row]),
					this.boxX + this.boxWidth - 20, y + 15, Graphics.TOP | Graphics.RIGHT);
			screen.getWordLibrary().draw(g, names[row], textX, y + 15, Graphics.TOP | Graphics.LEFT);
			y += rowHeight;
		}

		GameUiUtil.drawCursorPair(g, textX - 11 + 5, listTop + headerGap + pageCursor * rowHeight + rowHeight / 4);
		int arrowX = 120 - screen.getWordLibrary().getCharWidth() * 3 / 2 - 9;
		int arrowWidth = screen.getWordLibrary().getCharWidth() * 3 + 15;
		GameUiUtil.drawArrowPair(g, arrowX, counterY, arrowWidth, true);
	}

	private final boolean hasPrevTab() {
		return this.tabIndex > 0;
	}

	private final boolean hasNextTab() {
		return this.tabIndex < 4;
	}

	/**
	 * Moves down, skipping disabled commands by recursion; past the last command it wraps to 0,
	 * which showCommandMenu always enables. With 3 and 4 disabled, from 2 it goes 3, 4, then 0.
	 */
	private final void nextTab() {
		if (this.hasNextTab()) {
			++this.tabIndex;
			if (!this.tabEnabled[this.tabIndex]) {
				this.nextTab();
			}
		} else {
			this.tabIndex = 0;
		}

	}

	/**
	 * Moves up, skipping disabled commands, and stops at 0 without wrapping; since commands 0 to 2
	 * are always enabled, it never rests on a disabled one.
	 */
	private final void prevTab() {
		if (this.hasPrevTab()) {
			--this.tabIndex;
			if (!this.tabEnabled[this.tabIndex]) {
				this.prevTab();
			}
		}

	}

	/**
	 * Commands 0 to 2 are always enabled, 3 follows itemEnabled and 4 follows fleeEnabled; the
	 * selection starts on 0, and the panel geometry is set when it paints.
	 */
	public final void showCommandMenu(boolean fleeEnabled, boolean itemEnabled, String message) {
		this.message = message;
		this.state = STATE_COMMAND_MENU;

		tabEnabled = new boolean[5];
		for (int i = 0; i < 3; i++) {
			tabEnabled[i] = true;
		}
		tabEnabled[3] = itemEnabled;
		tabEnabled[4] = fleeEnabled;
		tabIndex = 0;
	}

	/**
	 * Overwrites the box fields on every frame: boxX is (240 - 192) >> 1 = 24, and boxX << 1 = 48
	 * puts the 144-pixel panel 48 pixels from each side of the screen.
	 */
	private final void paintCommandMenu(Graphics g) {

		this.boxWidth = 192;
		this.boxHeight = 160;

		this.boxX = 240 - boxWidth >> 1;
		this.boxY = 320 - boxHeight >> 1;

		int labelColor = 16777113;
		int outlineColor = 10053171;

		g.setClip(0, 0, 240, 320);
		String[] labels = new String[] { "\u653b       \u51fb", "\u6280       \u80fd", "\u9632       \u5fa1",
				"\u7269       \u54c1", "\u9003       \u8dd1" };

		int panelWidth = 144;
		int top = 106;
		int lineHeight = GameUiUtil.lineHeight;
		int selected = tabIndex;
		drawTitle(g, boxX << 1, top, message);

		GameUiUtil.fillPanelBackground(g, boxX << 1, top, panelWidth, lineHeight * 6, 0);
		GameUiUtil.drawPanelCorners(g, boxX << 1, top, panelWidth, lineHeight * 6);
		GameUiUtil.drawPanelBorder(g, boxX << 1, top, panelWidth, lineHeight * 6);

		// Half a line of padding, then five labels one line apart, filling the six-line panel with
		// half a line left below.
		top += lineHeight >> 1;

		for (int i = 0; i < 5; ++i) {
			int faceColor;
			int edgeColor;

			// Disabled commands get fixed colours; enabled ones share a face colour, and only the
			// selected one has a different edge.
			if (this.tabEnabled != null && !this.tabEnabled[i]) {
				faceColor = 7367017;
				edgeColor = 10053171;
			} else {
				faceColor = i == selected ? 16777113 : 16777113;
				edgeColor = i == selected ? 15597568 : 10053171;
			}

			GameUiUtil.drawOutlinedString(g, labels[i], 120, top, Graphics.TOP | Graphics.HCENTER, edgeColor,
					faceColor);
			top += lineHeight;
		}
	}

	/**
	 * Draws frame 18 with its bottom-left at (x, y), so the title tab sits above y. The text is
	 * centred across the frame, and a 12-pixel line is centred vertically; for example, a 20-pixel
	 * frame puts the text top at y - 16. Null or empty text draws nothing.
	 */
	public final void drawTitle(Graphics g, int x, int y, String text) {
		if (text == null || "".equals(text)) {
			return;
		}

		GameUiUtil.frameSprite.drawAligned(g, x, y, 18, Graphics.BOTTOM | Graphics.LEFT);
		g.setClip(0, 0, 240, 320);
		this.screen.getWordLibrary().setColor(-16777216);
		this.screen.getWordLibrary().draw(g, text,
				x + GameUiUtil.frameSprite.getFrameWidth(18) / 2,
				y - GameUiUtil.frameSprite.getFrameHeight(18) + (GameUiUtil.frameSprite.getFrameHeight(18) - 12) / 2,
				Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Confirm selects the current command through onConfirm; codes 1 and 7 move between commands,
	 * and code 2 resets the menu and reports 2 to onTick.
	 */
	private final void handleCommandInput() {
		GameCanvas canvas = GameCanvas.getInstance();
		if (canvas.isAnyPressed()) {
			this.confirmCommand();
			canvas.clearKeyAction();
			return;
		}

		if (canvas.isSelectPressed()) {
			this.onCancel();
			canvas.clearKeyAction();
			return;
		}

		int action = canvas.getKeyAction();
		canvas.clearKeyAction();
		switch (action) {
		case 1:
			this.prevTab();
			break;
		case 7:
			this.nextTab();
			break;
		case 2:
			this.notifyAction(2);
			break;
		default:

		}

	}

	/**
	 * The command index goes to onSelect without an enabled check; nextTab and prevTab keep it on
	 * an enabled command.
	 */
	private final void confirmCommand() {
		this.onConfirm(tabIndex);
	}

	/**
	 * Each call replaces the listener of the one shared instance, so the latest caller receives
	 * the next result.
	 */
	public static final BattleMenu getInstance(GameListener listener) {

		if (instance == null) {
			instance = new BattleMenu();
		}

		instance.setCallback(listener);
		return instance;
	}

	private final void setCallback(GameListener callback) {
		this.callback = callback;
		return;
	}

	/**
	 * Layout is computed once here; later show calls only move or resize the box.
	 */
	private BattleMenu() {
		this.initLayout();
	}

	/**
	 * Position within the current page, not the absolute item index.
	 */
	public int getPageCursor() {
		return this.pageCursor;
	}
}
