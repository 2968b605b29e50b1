/*
 * One reusable message box for a fixed 240×320 screen with four modes: a paged dialog with a
 * speaker tab, a paged menu of wrapped lines, a centred text box and an options list. Each show
 * method sets the mode, computes its layout and clears the pending key. The owner then calls
 * paintState() every frame, which draws the current mode and reads the canvas key action. Action 4
 * confirms, and actions 1 and 7 move through the options list. When a box completes, its listener
 * receives the selected index through SelectListener.onSelect() after the box's text references
 * have been cleared.
 */
package com.obvilio.gameUtil;

import com.obvilio.engine.Sprite;
import com.obvilio.game.GameCanvas;

import javax.microedition.lcdui.Graphics;

public class MessageBox {
	private SelectListener listener;
	private int state;
	private String text;
	private String title;
	private int speaker;
	private int pageIndex;
	/**
	 * Menu lines after wrapping at maxPerBox characters, up to 30 in total across all items.
	 */
	private String[] optionLines;
	private int optionTotal;
	private int menuX;
	private int menuY;
	/**
	 * Options index from 0 to lineTotal - 2, counted from the second entry. finishPage() passes it
	 * in every mode; in the other modes it keeps its last value.
	 */
	private int selected;
	private int menuWidth;
	private int menuHeight;
	private int pageCount;
	private int itemHeight;
	private int itemStartY;
	private int maxPerBox;
	private int lineTotal;
	private int lastIndex;
	private int itemsPerPage;
	/**
	 * Options entries, at most 5, the capacity set in the constructor.
	 */
	private String[] lines;
	private int[] lineCount;
	private int optionBoxX;
	private int optionBoxY;
	private int optionBoxWidth;
	private int optionBoxHeight;
	private int marginX;
	private int contentY;
	private int lineHeight;
	private int charsPerLine;
	private int textBoxX;
	private int textBoxY;
	private int textBoxWidth;
	private int textBoxHeight;
	private int textX;
	private int textY;
	private int textCharsPerLine;
	private int textLineCount;
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	private int dialogCharsPerLine;
	private int dialogLinesPerPage;
	private int dialogTextX;
	private int dialogTextY;
	/**
	 * Dialog pages, up to 20; a body that needs more makes splitDialogPages() throw.
	 */
	private String[] pageTexts;
	private int pageTotal;
	private int pageCursor;
	private int charReveal;
	private boolean pageDone;
	private int speakerIconW;
	private static final int STATE_DIALOG = 0;
	private static final int STATE_MENU = 1;
	private static final int STATE_TEXT = 2;
	private static final int STATE_OPTIONS = 3;
	private static MessageBox instance;

	/**
	 * Drawing and input share one call: after painting, each mode reads the key action, so a box
	 * reacts to keys only while it is being painted.
	 */
	public final void paintState(Graphics g) {
		switch (state) {
			case STATE_DIALOG:
				paintDialog(g);
				advanceReveal();
				break;
			case STATE_MENU:
				paintMenu(g);
				handleMenuKey();
				break;
			case STATE_TEXT:
				paintText(g);
				handleTextKey();
				break;
			case STATE_OPTIONS:
				paintOptions(g);
				handleOptionKey();
				break;
		}
	}

	/**
	 * The listener is copied before resetBox() nulls it. The callback therefore still runs, and it
	 * may open a new box through getInstance() without that box being cleared afterwards.
	 */
	private final void finishPage() {
		SelectListener l = listener;
		resetBox();
		l.onSelect(selected);
	}

	/**
	 * Drops the text references; the loop bounds match the array sizes made in the constructor.
	 */
	private final void resetBox() {
		listener = null;
		title = null;
		text = null;
		for (int i = 0; i < 20; i++) {
			pageTexts[i] = null;
		}
		for (int i = 0; i < 30; i++) {
			optionLines[i] = null;
		}
		for (int i = 0; i < 5; i++) {
			lines[i] = null;
		}
	}

	private final void setClipAndColor(Graphics g) {
		g.setColor(0xFFB400);
		g.setClip(0, 0, 240, 320);
	}

	private final void notifyGame() {
		GameCanvas.getInstance().clearKeyAction();
	}

	public final void showOptions(String[] options, int pos) {
		setupOptions(options, pos);
	}

	/**
	 * Same as showOptions() with the box at the bottom of the screen.
	 */
	public final void showChoices(String[] choices) {
		setupOptions(choices, 2);
	}

	/**
	 * Copies up to five entries; a longer array makes System.arraycopy throw. The selection
	 * restarts at 0 on every call.
	 */
	private final void setupOptions(String[] options, int pos) {
		state = STATE_OPTIONS;
		selected = 0;
		lineTotal = options.length;
		lastIndex = lineTotal - 1;
		System.arraycopy(options, 0, lines, 0, options.length);
		layoutOptions(pos);
		notifyGame();
	}

	/**
	 * charsPerLine is the screen width minus two frame widths of sprite 610, divided by the
	 * character width, and marginX centres that text. Each entry takes ceil(length / charsPerLine)
	 * rows; for example, 20 characters at 14 per row give 2 rows, and an empty entry takes none.
	 */
	private final void layoutOptions(int pos) {
		charsPerLine = (240 - (com.obvilio.engine.Sprite.getCachedSprite(610).getFrameWidth(1) << 1))
				/ com.obvilio.util.GameUtil.chineseCharWidth;
		marginX = 240 - charsPerLine * com.obvilio.util.GameUtil.chineseCharWidth >> 1;
		lineHeight = com.obvilio.util.GameUtil.lineHeight;
		for (int idx = 0; idx < lineTotal; idx++) {
			lineCount[idx] = lines[idx].length() / charsPerLine;
			if (lines[idx].length() % charsPerLine != 0) {
				lineCount[idx]++;
			}
		}
		int totalLines = 0;
		for (int row = 0; row < lineTotal; row++) {
			totalLines += lineCount[row];
		}
		int totalHeight = totalLines * lineHeight;
		optionBoxX = 0;
		optionBoxWidth = 240;
		optionBoxHeight = totalHeight + (com.obvilio.util.GameUtil.getBorderWidth() << 1);
		optionBoxY = alignOption(pos, optionBoxHeight);
		contentY = optionBoxY + com.obvilio.util.GameUtil.getBorderWidth();
	}

	/**
	 * pos 0 is top, 1 is centre, 2 is bottom, and any other value is top; for example, a 100-pixel
	 * box gets y 0, 110 or 220.
	 */
	private final int alignOption(int pos, int size) {
		switch (pos) {
			case 0:
				return 0;
			case 1:
				return 320 - size >> 1;
			case 2:
				return 320 - size;
		}
		return 0;
	}

	private final void paintOptions(Graphics g) {
		com.obvilio.util.GameUtil.drawPanel(g, optionBoxX, optionBoxY, optionBoxWidth, optionBoxHeight);
		int y = contentY;
		for (int idx = 0; idx < lineTotal; idx++) {
			com.obvilio.util.GameUtil.drawTextClipped(g, marginX, y,
					com.obvilio.util.GameUtil.chineseCharWidth, lineHeight, lines[idx], 0, charsPerLine,
					lineCount[idx], 0xFFB400);
			y += lineCount[idx] * lineHeight;
		}
		// the marker sits below the first line, which is not selectable
		int totalLines = 0;
		// The marker is centred on the first row of entry selected + 1; for example, row counts
		// {1, 2, 1} with selected 1 give 3 rows above it.
		for (int row = 0; row < selected + 1; row++) {
			totalLines += lineCount[row];
		}
		com.obvilio.util.GameUtil.drawMarker(g, marginX, contentY + totalLines * lineHeight + (lineHeight >> 1));
	}

	/**
	 * The key is cleared right after it is read, so one press moves or confirms once instead of
	 * repeating every frame. Action 1 moves up and 7 moves down, clamped to 0 to lastIndex - 1.
	 */
	private final void handleOptionKey() {
		int key = GameCanvas.getInstance().getKeyAction();
		notifyGame();
		switch (key) {
			case 1:
				selected = Math.max(0, --selected);
				break;
			case 4:
				finishPage();
				break;
			case 7:
				selected = Math.min(lastIndex - 1, ++selected);
				break;
		}
	}

	public final void showText(String content) {
		state = STATE_TEXT;
		layoutTextBox();
		layoutText(content);
		notifyGame();
	}

	private final void paintText(Graphics g) {
		com.obvilio.util.GameUtil.drawPanel(g, textBoxX, textBoxY, textBoxWidth, textBoxHeight);
		com.obvilio.util.GameUtil.drawTextClipped(g, textX, textY,
				com.obvilio.util.GameUtil.chineseCharWidth, com.obvilio.util.GameUtil.lineHeight, text, 0,
				textCharsPerLine, textLineCount, 0xFFB400);
	}

	private final void handleTextKey() {
		int key = GameCanvas.getInstance().getKeyAction();
		notifyGame();
		if (key == 4)
			finishPage();
	}

	/**
	 * Rows are ceil(length / textCharsPerLine). The box height adds one frame height of sprite 610
	 * above and below, and the box is centred vertically.
	 */
	private final void layoutText(String content) {
		text = content;
		int len = content.length();
		textLineCount = len / textCharsPerLine;
		if (len % textCharsPerLine != 0)
			textLineCount++;
		int h = textLineCount * com.obvilio.util.GameUtil.lineHeight;
		int hw = com.obvilio.engine.Sprite.getCachedSprite(610).getFrameHeight(1);
		textBoxHeight = h + (hw << 1);
		textBoxY = (320 - textBoxHeight) / 2;
		textY = textBoxY + hw;
	}

	/**
	 * A fixed 180-pixel box at x 30. With a character width of 16, textCharsPerLine is 176 / 16 -
	 * 1 = 10, and padding (180 - 160) / 2 = 10 puts the text at x 40.
	 */
	private final void layoutTextBox() {
		textBoxWidth = 180;
		textBoxX = (240 - textBoxWidth) / 2;
		textCharsPerLine = (textBoxWidth - 4) / com.obvilio.util.GameUtil.chineseCharWidth - 1;
		int padding = (textBoxWidth - textCharsPerLine * com.obvilio.util.GameUtil.chineseCharWidth) / 2;
		textX = textBoxX + padding;
	}

	public final void showMenuPage(String[] items, int number) {
		state = STATE_MENU;
		pageIndex = 0;
		layoutMenu();
		splitMenuItems(items, number);
		notifyGame();
	}

	private final void paintMenu(Graphics g) {
		com.obvilio.util.GameUtil.drawPanel(g, menuX, menuY, menuWidth, menuHeight);
		paintMenuItems(g);
	}

	/**
	 * Draws only the current page's slice of optionLines, each line centred at x 120 and anchored
	 * at its top.
	 */
	private final void paintMenuItems(Graphics g) {
		setClipAndColor(g);
		String[] strings = optionLines;
		int x = 120;
		int y = itemStartY;
		int lineH = itemHeight;
		int idx = pageIndex * itemsPerPage;
		int end = Math.min(idx + itemsPerPage, optionTotal);
		while (idx != end) {
			g.drawString(strings[idx], x, y, 0x10 | Graphics.HCENTER);
			y += lineH;
			idx++;
		}
	}

	/**
	 * Action 4 turns the page; reaching pageCount, one past the last page, closes the box.
	 */
	private final void handleMenuKey() {
		int key = GameCanvas.getInstance().getKeyAction();
		notifyGame();
		switch (key) {
			case 4:
				pageIndex++;
				if (pageIndex == pageCount)
					finishPage();
				break;
		}
	}

	/**
	 * A fixed 180×240 box at (30, 40). itemsPerPage is the number of rows that fit between top and
	 * bottom margins of sprite 610's frame height, and itemStartY centres that block.
	 */
	private final void layoutMenu() {
		menuWidth = 180;
		menuHeight = 240;
		menuX = (240 - menuWidth) >> 1;
		menuY = (320 - menuHeight) >> 1;
		int vMargin = com.obvilio.engine.Sprite.getCachedSprite(610).getFrameHeight(1);
		itemHeight = com.obvilio.util.GameUtil.lineHeight;
		itemsPerPage = (menuHeight - (vMargin << 1)) / itemHeight;
		itemStartY = menuY + (menuHeight - itemsPerPage * itemHeight >> 1);
		maxPerBox = menuWidth / com.obvilio.util.GameUtil.chineseCharWidth;
	}

	/**
	 * Only the first total items are used; pageCount is ceil(lines / itemsPerPage), so 23 lines at
	 * 10 per page give 3 pages.
	 */
	private final void splitMenuItems(String[] items, int total) {
		optionTotal = 0;
		for (int idx = 0; idx < total; idx++) {
			splitItem(items[idx]);
		}
		pageCount = optionTotal / itemsPerPage;
		if (optionTotal % itemsPerPage != 0)
			pageCount++;
	}

	/**
	 * Cuts the item into full chunks of maxPerBox characters plus one shorter tail if any remains.
	 * With maxPerBox 11, 25 characters give 11, 11 and 3, 22 characters give exactly two lines,
	 * and an empty item adds nothing.
	 */
	private final void splitItem(String item) {
		int length = item.length();
		int last = length - maxPerBox;
		int pos = 0;
		int end = 0;
		while (pos <= last) {
			end = pos + maxPerBox;
			optionLines[optionTotal++] = item.substring(pos, end);
			pos = end;
		}
		if (end < length) {
			optionLines[optionTotal++] = item.substring(end, length);
		}
	}

	public final void showDialog(int icon, String heading, String body) {
		state = STATE_DIALOG;
		speaker = icon;
		title = heading;
		splitDialogPages(body);
		startDialog();
		notifyGame();
	}

	private final void startDialog() {
		pageCursor = -1;
		nextPage();
	}

	private final boolean hasMorePages() {
		return pageCursor < pageTotal - 1;
	}

	private final void nextPage() {
		pageCursor++;
		charReveal = 0;
		pageDone = false;
	}

	/**
	 * Each page holds dialogLinesPerPage × dialogCharsPerLine characters; the do-while means an
	 * empty body still yields one empty page.
	 */
	private final void splitDialogPages(String body) {
		pageTotal = 0;
		int bodyLen = body.length();
		int pageLen = dialogCharsPerLine * dialogLinesPerPage;
		int pos = 0;
		int end = 0;
		do {
			end = Math.min(pos + pageLen, bodyLen);
			pageTexts[pageTotal++] = body.substring(pos, end);
			pos = end;
		} while (pos < bodyLen);
	}

	/**
	 * A full-width box 106 pixels high along the bottom edge, at y 214. One row of height is kept
	 * spare, and dialogTextY splits the leftover evenly above and below the text; the character
	 * count per line is also one short of the full width and centred.
	 */
	private final void layoutDialog() {
		boxHeight = 106;
		boxY = 320 - boxHeight;
		boxWidth = 240;
		boxX = 240 - boxWidth;
		dialogLinesPerPage = boxHeight / com.obvilio.util.GameUtil.lineHeight - 1;
		dialogTextY = boxY + (boxHeight - dialogLinesPerPage * com.obvilio.util.GameUtil.lineHeight >> 1);
		dialogCharsPerLine = 240 / com.obvilio.util.GameUtil.chineseCharWidth - 1;
		dialogTextX = 240 - dialogCharsPerLine * com.obvilio.util.GameUtil.chineseCharWidth >> 1;
		speakerIconW = com.obvilio.engine.Sprite.getCachedSprite(610).getFrameWidth(1);
	}

	private final void paintDialog(Graphics g) {
		paintPanel(g);
		paintSpeaker(g);
		paintDialogText(g);
	}

	private final void paintPanel(Graphics g) {
		com.obvilio.util.GameUtil.fillTiled(g, boxX, boxY, boxWidth, boxHeight);
		com.obvilio.util.GameUtil.drawBorder(g, boxX, boxY, boxWidth, boxHeight);
		com.obvilio.util.GameUtil.drawCorners(g, boxX, boxY, boxWidth, boxHeight);
	}

	/**
	 * The title tab sits directly above the dialog box at the left edge. Its width is the title
	 * width plus two frame widths of sprite 610, and each border colour is drawn one pixel further
	 * inside than the last. The portrait is frame speaker of sprite 611, anchored bottom-left
	 * beside the corner piece; -1 hides it.
	 */
	private final void paintSpeaker(Graphics g) {
		Sprite iconSprite = Sprite.getCachedSprite(610);
		int margin = iconSprite.getFrameWidth(1);
		int labelW = g.getFont().stringWidth(title) + (margin << 1);
		int labelH = com.obvilio.util.GameUtil.lineHeight + (com.obvilio.util.GameUtil.getBorderWidth() << 1) - 3;
		int sx = 0;
		int sy = boxY - labelH;
		int[] colors = com.obvilio.util.GameUtil.borderColors;
		int cnt = colors.length;
		com.obvilio.util.GameUtil.fillTiled(g, sx, sy, labelW - 2, labelH + cnt);
		int x = sx, y = sy, bw = labelW, bh = labelH;
		g.setClip(0, 0, 240, 320);
		for (int idx = 0; idx < cnt; idx++) {
			g.setColor(colors[idx]);
			g.drawLine(x, y, x + bw, y);
			g.drawLine(x, y, x, y + bh + 5);
			g.drawLine(x + bw, y, x + bw, y + bh);
			x++;
			y++;
			bw -= 2;
		}
		g.setColor(0xFFF8C0);
		g.drawString(title, margin, sy + com.obvilio.util.GameUtil.getBorderWidth() + 2,
				0x10 | Graphics.LEFT);
		iconSprite.draw(g, sx, sy, 1);
		if (speaker != -1) {
			Sprite.getCachedSprite(611).drawAnchored(g, speakerIconW, sy, speaker,
					Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	/**
	 * charReveal is passed as the reveal count, and the returned flag becomes pageDone for
	 * advanceReveal().
	 */
	private final void paintDialogText(Graphics g) {
		pageDone = com.obvilio.util.GameUtil.drawCharGrid(g, dialogTextX, dialogTextY,
				com.obvilio.util.GameUtil.chineseCharWidth, com.obvilio.util.GameUtil.lineHeight,
				pageTexts[pageCursor], charReveal, dialogCharsPerLine, 0xFFB400);
	}

	/**
	 * The reveal count grows by one each frame, and by six while action 4 is held. The key is
	 * cleared only once the page is done, so holding it speeds the reveal until then. A press
	 * after that turns to the next page, or closes the box on the last one.
	 */
	private final void advanceReveal() {
		charReveal++;
		switch (GameCanvas.getInstance().getKeyAction()) {
			case 4:
				charReveal += 5;
				if (pageDone) {
					notifyGame();
					if (hasMorePages())
						nextPage();
					else
						finishPage();
				}
				break;
		}
	}

	/**
	 * The single instance is created on first use; every call replaces the listener, so only the
	 * most recent caller is notified.
	 */
	public static final MessageBox getInstance(SelectListener l) {
		if (instance == null)
			instance = new MessageBox();
		instance.setListener(l);
		return instance;
	}

	private final void setListener(SelectListener l) {
		listener = l;
	}

	/**
	 * Array sizes fix the limits: 5 option entries, 20 dialog pages and 30 menu lines. The dialog,
	 * menu and text layouts depend only on fixed sizes and sprite 610, which
	 * GameCanvas.initEngineFlags() loads, so they are computed once here.
	 */
	private MessageBox() {
		lines = new String[5];
		lineCount = new int[5];
		pageTexts = new String[20];
		optionLines = new String[30];
		layoutDialog();
		layoutMenu();
		layoutTextBox();
	}

}
