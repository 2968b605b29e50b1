/*
 * Drives a four-step equipment screen: pick an unlocked hero, pick one of six equipment slots or a
 * gem socket on slot 5's item, then pick an item or gem from inventory. The int field mode chooses
 * which paint and input method runs each frame. Input handlers change mode and reload shared state
 * such as selection, pageNumber, perPage, the item* arrays and slotCursor, which the painters then
 * read. load must run before the panel is shown, because it fills itemIndices, which the hero list
 * reads. gemCount is refreshed only while painting slot view, and the slot-cursor movement code
 * relies on it.
 */
package com.obvilio.other;

import com.obvilio.db.BuffInfo;
import com.obvilio.db.GameData;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.GameProgress;
import com.obvilio.game.RoleStats;
import com.obvilio.gameUtil.BattleMenu;
import com.obvilio.gameUtil.GameListener;
import com.obvilio.util.BitmapFont;
import com.obvilio.util.GameUiUtil;

import javax.microedition.lcdui.Graphics;

public class EquipmentPanel implements Screen, GameListener {
	private int gridLeft;
	private int gridTop;
	private int rowHeight;
	private int pageSize;
	private int listLeft;
	private int listTop;
	private int lineHeight;
	private int listX;
	private ScreenSwitcher listener;
	/**
	 * Compacted list of the hero indices whose unlocked flag is set, filled by load; only the
	 * first itemTotal entries are valid.
	 */
	private int[] itemIndices;
	private int itemTotal;
	/**
	 * Entries 0-5 label the six slot rows; 8 is the separator that splitAtColon splits on; 9 is
	 * the text shown for an empty slot.
	 */
	private final static String[] slotLabels = { "鞋", "胸", "头", "腕", "武器", "饰品", "宝石",
			"选择调整人员", "：", "无", "卸下", "请选择" };
	private int pageCount;
	private int pageIndex;
	private int pageItems;
	private int cursor;
	/**
	 * Number of sockets on the item in slot 5, taken from its getSlot(); it is set only in
	 * paintSlots, and sockets are addressed as slotCursor 6 to 5 + gemCount.
	 */
	private int gemCount;
	// 装备界面状态 0人选 1装备选 2物品选
	private int mode;
	private int pageNumber = 1;// 当前页数
	private int totalPages = 0;// 总页数
	private int perPage = 0;// 每页装备数
	private int selection = 0;// 所选装备位置
	// 当前人员索引
	private int heroIndex;
	// 当前人员
	private RoleStats hero;
	// 人员装备栏名称
	private String[] heroNames;
	// 当前人物的各位置装备
	private int[] equippedIds;
	/**
	 * One entry per slot: the label part and the item-name part that splitAtColon produces from
	 * "label：name".
	 */
	private String[][] slotRows;
	private int infoY;
	private GameData itemDb;
	private int[] slotColors;
	/**
	 * Holds the equipped item's description, or "空" for an empty slot, which slot view scrolls in
	 * its info area.
	 */
	private String[] slotItemNames;
	private int labelX;
	private int topOffset;
	private int gemSlotSize = 23;
	private int slotCursor;
	private String[] itemNames;
	private String[] itemDescriptions;
	private int[] itemCounts;
	private int[] itemColors;
	private int itemLabelX;
	private int itemTopY;
	private int lastPageSize;
	private int pageItemCount;
	private String pageLabel;
	// 选择菜单
	private BattleMenu popupMenu;
	private GameCanvas keys;
	private BitmapFont textRenderer;

	/**
	 * Derives the list geometry from the screen height. For example, if headerHeight() returned
	 * 20: contentWidth 300, height 225, 15 rows, gridLeft 37, gridTop 67, pageSize 13; width 205,
	 * lineHeight 22, listLeft 51, listTop 73.
	 */
	private final void initLayout() {
		itemIndices = new int[GameData.getInstance().getRoleCount()];
		int contentWidth = 320 - GameUiUtil.headerHeight();
		int height = (contentWidth * 3) / 4;
		rowHeight = 15;
		int rowCount = height / rowHeight;
		gridLeft = (contentWidth - (rowCount * rowHeight)) >> 1;
		gridTop = gridLeft + (rowHeight << 1);
		// Two of the rows that fit are kept free, so each hero page shows rowCount - 2 names.
		pageSize = rowCount - 2;
		int width = ((contentWidth * 3) / 4) - 20;
		int colCount = 9;
		lineHeight = width / colCount;
		listLeft = (contentWidth - (colCount * lineHeight)) >> 1;
		listX = 30;
		listTop = listLeft + lineHeight;
		slotColors = new int[13];
		itemDescriptions = new String[13];
		slotRows = new String[6][2];
		slotItemNames = new String[13];
	}

	@Override
	public final void paint(Graphics graphics, int x, int y) {
		// Mode 4 repaints slot view underneath so the popup menu appears on top of it.
		switch (mode) {
		case 0:
			paintHeroList(graphics, x, y);
			break;
		case 1:
			paintSlots(graphics, x, y);
			break;
		case 2:
			paintItemList(graphics, x, y);
			break;
		case 3:
			paintGemList(graphics, x, y);
			break;
		case 4:
			paintSlots(graphics, x, y);
			popupMenu.paint(graphics);
			break;
		}
	}

	@Override
	public final void handleInput() {
		switch (mode) {
		case 0:
			handleMainInput();
			break;
		case 1:
			handleSlotInput();
			break;
		case 2:
			handleItemListInput();
			break;
		case 3:
			handleComposeInput();
			break;
		case 4:
			handleMenuInput();
			break;
		}
	}

	/**
	 * Input for the gem list (mode 3). Row 0 of every page is the "合成" (merge) row, and the other
	 * rows are gems. Confirm with an empty list returns to slot view.
	 */
	private void handleComposeInput() {
		GameCanvas canvas = GameCanvas.getInstance();
		if (canvas.isAnyPressed()) {
			if (itemNames == null) {
				enterSelectMode();
				return;
			}
			// This matches the first row of the current page, where paintGemList draws "合成".
			if (selection == 0 + (pageNumber - 1) * perPage) {
				// 合成
				mergeGems();
				// Each call reads the pairs again, so the second pass works on the counts the
				// first pass left. openSlotMenu then rebuilds the gem list, because slotCursor is
				// still on a socket.
				mergeGems();
				openSlotMenu();
			} else {
				// Maps the highlighted row to a gem index. For example, on page 1, selection 1
				// gives index 0, the first gem.
				unequipItem(selection - pageNumber);
				enterSelectMode();
			}
			canvas.clearKeyAction();
			return;
		}
		if (canvas.isSelectPressed()) {
			enterSelectMode();
			canvas.clearKeyAction();
			return;
		}
		int key = canvas.getKeyAction();
		canvas.clearKeyAction();
		switch (key) {
		case 1: // 上
			if (itemNames == null)
				return;
			// Wrapping up jumps to the last row, counting one merge row per page in addition to
			// the gems.
			if (--selection < 0) {
				selection = itemNames.length + totalPages - 1;
			}
			GameUiUtil.resetScroll();
			computePaging();
			break;
		case 7: // 下
			if (itemNames == null)
				return;
			// Going down past the last row, counted with one merge row per page up to the current
			// page, wraps to row 0.
			if (++selection > itemNames.length + pageNumber - 1) {
				selection = 0;
			}
			GameUiUtil.resetScroll();
			computePaging();
			break;
		}
	}

	/**
	 * Input for the item list (mode 2). Confirm equips the highlighted item, cancel goes back, and
	 * up/down wrap over all items.
	 */
	private void handleItemListInput() {
		GameCanvas canvas = GameCanvas.getInstance();
		if (canvas.isAnyPressed()) {
			if (itemNames != null)
				equipItem(selection);
			// This sets mode back to 1 whichever branch equipItem took.
			enterSelectMode();
			canvas.clearKeyAction();
			return;
		}
		if (canvas.isSelectPressed()) {
			enterSelectMode();
			canvas.clearKeyAction();
			return;
		}
		if (itemNames == null)
			return;
		int key = canvas.getKeyAction();
		canvas.clearKeyAction();
		switch (key) {
		case 1: // 上
			if (--selection < 0) {
				selection = itemNames.length - 1;
			}
			GameUiUtil.resetScroll();
			computeItemPaging();
			return;
		case 7: // 下
			if (++selection > itemNames.length - 1) {
				selection = 0;
			}
			GameUiUtil.resetScroll();
			computeItemPaging();
			return;
		}
	}

	/**
	 * Input for the slot action popup (mode 4). Row 0 opens the item list for the slot, row 1
	 * empties the slot, and any other row just closes the menu.
	 */
	private void handleMenuInput() {
		GameCanvas canvas = GameCanvas.getInstance();
		if (canvas.isAnyPressed()) {
			switch (this.popupMenu.getPageCursor()) {
			case 0:
				mode = 2;
				loadItemList();
				break;
			case 1:
				equipSelected();
				enterSelectMode();
				break;
			}
			// Runs after the switch. onCancel in this class leaves mode 2 alone, so opening the
			// item list survives the popup closing.
			this.popupMenu.onCancel();
			canvas.clearKeyAction();
			return;
		} else if (canvas.isSelectPressed()) {
			this.popupMenu.onCancel();
			canvas.clearKeyAction();
			return;
		} else {
			int key = canvas.getKeyAction();
			canvas.clearKeyAction();
			switch (key) {
			case 1: // 上
				// The popup cursor wraps in both directions over pageItemCount rows.
				this.popupMenu.pageCursor--;
				if (this.popupMenu.pageCursor < 0) {
					this.popupMenu.pageCursor = this.popupMenu.pageItemCount - 1;
				}
				break;
			case 7: // 下
				this.popupMenu.pageCursor++;
				if (this.popupMenu.pageCursor > this.popupMenu.pageItemCount - 1) {
					this.popupMenu.pageCursor = 0;
				}
				break;
			}
			return;
		}
	}

	private final void exitPanel() {
		refreshAllHeroes();
		listener.goHome();
	}

	/**
	 * Calls clampToMax on every hero before leaving, so stats are clamped after equipment has
	 * changed.
	 */
	private final void refreshAllHeroes() {
		RoleStats[] heroes = GameProgress.getInstance().getItems();
		for (RoleStats role : heroes) {
			role.clampToMax();
		}
	}

	/**
	 * Hero list input: left/right change page, up/down move within the page, confirm opens that
	 * hero's slots, and cancel leaves the panel.
	 */
	private final void handleMainInput() {
		GameCanvas canvas = GameCanvas.getInstance();
		if (canvas.isAnyPressed()) {
			confirmSelection();
			canvas.clearKeyAction();
			return;
		} else if (canvas.isSelectPressed()) {
			exitPanel();
			canvas.clearKeyAction();
			return;
		} else {
			int key = canvas.getKeyAction();
			canvas.clearKeyAction();
			switch (key) {
			case 3: // 左
				prevPage();
				return;
			case 7: // 下
				cursorDown();
				return;
			case 5: // 右
				nextPage();
				return;
			case 1: // 上
				cursorUp();
				return;
			}
			return;
		}
	}

	/**
	 * Draws the current page of unlocked hero names centred at x + 120 (16|1 matches Graphics
	 * TOP|HCENTER). The selected name is red and the others black, one rowHeight apart from
	 * gridTop.
	 */
	private final void paintHeroList(Graphics graphics, int x, int y) {
		GameUiUtil.drawCursorPair(graphics, x, y);
		graphics.setClip(x, y, 240, 320);
		GameProgress progress = GameProgress.getInstance();
		int rowY = gridTop;
		int selected = selectedIndex();
		int start = pageStartIndex();
		int end = start + pageItems;
		while (start != end) {
			int heroIdx = itemIndices[start];
			textRenderer
					.setColor(((start == selected ? 0xee0000 : 0x000000) | 0xFF000000));
			textRenderer.draw(graphics, progress.getItem(heroIdx).getName(), x
					+ 120, y + rowY, 16 | 1);
			rowY += rowHeight;
			start++;
		}
		GameUiUtil.drawPlaceholderWithFlag(graphics, x, y, 240,
				320, true, true);
		GameUiUtil.drawPlaceholder(graphics, x, y, 240, 320, hasPrevPage(),
				hasNextPage());
	}

	private final void confirmSelection() {
		heroIndex = itemIndices[selectedIndex()];
		enterSlotMode();
	}

	private final void nextPage() {
		if (hasNextPage()) {
			pageIndex++;
			resetCursor();
			listener.beginSlideIn();
		}
	}

	private final void prevPage() {
		if (hasPrevPage()) {
			pageIndex--;
			resetCursor();
			listener.beginSlideOut();
		}
	}

	private final void cursorDown() {
		// The cursor stops at the last name on the page instead of wrapping.
		cursor = Math.min(++cursor, pageItems - 1);
	}

	private final void cursorUp() {
		cursor = Math.max(--cursor, 0);
	}

	private final boolean hasPrevPage() {
		return pageIndex > 0;
	}

	private final boolean hasNextPage() {
		return pageIndex < pageCount - 1;
	}

	private final void enterListMode() {
		mode = 0;
	}

	@Override
	public final void load() {
		boolean[] zs = GameProgress.getInstance().getUnlocked();
		int length = zs.length;
		itemTotal = 0;
		for (int i = 0; i < length; i++) {
			if (zs[i]) {
				itemIndices[itemTotal++] = i;
			}
		}
		pageCount = 0;
		// Ceiling division. For example, 15 heroes with pageSize 13 give 1 + 1 = 2 pages.
		pageCount = itemTotal / pageSize;
		if ((itemTotal % pageSize) != 0) {
			pageCount++;
		}
		resetCursor();
		enterListMode();
	}

	/**
	 * Puts the cursor on the page's first row and counts the rows on this page. For example,
	 * itemTotal 15, pageSize 13, pageIndex 1 gives start 13 and pageItems 2.
	 */
	private final void resetCursor() {
		cursor = 0;
		int start = selectedIndex();
		pageItems = Math.min(start + pageSize, itemTotal) - start;
	}

	private final int selectedIndex() {
		return (pageIndex * pageSize) + cursor;
	}

	private final int pageStartIndex() {
		return pageIndex * pageSize;
	}

	/**
	 * Entering from the hero list starts at slot 0. enterSelectMode instead keeps slotCursor, so
	 * coming back from a submenu keeps the same slot highlighted.
	 */
	private final void enterSlotMode() {
		slotCursor = 0;
		mode = 1;
		loadSlots();
	}

	private final void enterSelectMode() {
		mode = 1;
		loadSlots();
	}

	private void handleSlotInput() {
		GameCanvas canvas = GameCanvas.getInstance();
		if (canvas.isAnyPressed()) {
			openSlotMenu();
			canvas.clearKeyAction();
			return;
		} else if (canvas.isSelectPressed()) {
			enterListMode();
			canvas.clearKeyAction();
			return;
		} else {
			int key = canvas.getKeyAction();
			canvas.clearKeyAction();
			switch (key) {
			case 3: // 左
				// Left/right only act on gem sockets and wrap among them. For example, with
				// gemCount 3 the sockets are 6-8, right from 8 goes to 6, and left from 6 goes to
				// 8.
				if (slotCursor >= 6) {
					slotCursor--;
					if (slotCursor < 6)
						slotCursor = 5 + gemCount;
				}
				break;
			case 7: // 下
				moveSlotDown();
				GameUiUtil.resetScroll();
				break;
			case 5: // 右
				if (slotCursor >= 6) {
					slotCursor++;
					if (slotCursor > 5 + gemCount)
						slotCursor = 6;
				}
				break;
			case 1: // 上
				moveSlotUp();
				GameUiUtil.resetScroll();
				break;
			}
			return;
		}
	}

	/**
	 * Reads the hero's six equipped ids and builds the row text, colour and description for each
	 * slot.
	 */
	private void loadSlots() {
		hero = GameProgress.getInstance().getItem(heroIndex);
		heroNames = new String[1];
		heroNames[0] = hero.getName();
		equippedIds = hero.getEquipBonus();
		infoY = 320 - GameUiUtil.itemHeight - GameUiUtil.bottomMargin + 2;
		itemDb = GameData.getInstance();
		for (int i = 0; i < 6; i++) {
			StringBuffer buffer = GameUiUtil.getTextBuffer();
			buffer.append(slotLabels[i]);
			buffer.append(slotLabels[8]);
			// Both 0 and -1 are treated as an empty slot.
			if (equippedIds[i] != 0 && equippedIds[i] != -1) {
				BuffInfo info = itemDb.getBuff(equippedIds[i]);
				buffer.append(info.getName());
				slotColors[i] = info.getColor();
				slotItemNames[i] = info.getDescription();
			} else {
				buffer.append(slotLabels[9]);
				slotColors[i] = 0;
				slotItemNames[i] = "空";
			}
			slotRows[i] = GameUiUtil.splitAtColon(buffer.toString());
		}
	}

	/**
	 * Draws the six slot rows starting at listTop and, under slot 5, the socket icons of its item.
	 * The info area at infoY scrolls the description of the highlighted slot or socket.
	 */
	private final void paintSlots(Graphics graphics, int x, int y) {
		GameUiUtil.drawTabPair(graphics, x, y);
		GameUiUtil.drawBottomSprite(graphics, x, y);
		graphics.setColor(0x000000);
		GameUiUtil.drawTabBar(graphics, 10, 0, heroNames, 0, 0, keys);
		int rowY = listTop;
		for (int i = 0; i < 6; i++) {
			textRenderer.setColor(0xff000000);
			if (i == slotCursor) {
				textRenderer.setColor(0xffee0000);
			}
			textRenderer.draw(graphics, slotRows[i][0], x + listX + 11 + 5,
					y + rowY, 4 | 16);
			if (i != slotCursor) {
				textRenderer.setColor(0xff000000 | slotColors[i]);
			}
			// The name is offset by 12 px per character of the label text, so it follows straight
			// after the label.
			textRenderer
					.draw(graphics, slotRows[i][1], x + listX + 11 + 5
							+ 12 * slotRows[i][0].length(), y + rowY, 4 | 16);
			rowY += lineHeight;
			// Only after drawing slot 5 are the sockets handled; rowY has already advanced, so the
			// icons sit on the next line.
			if (i != 5)
				continue;
			if (equippedIds[i] != 0 && equippedIds[i] != -1) {
				// gemCount is refreshed here on every paint, and the socket navigation in
				// handleSlotInput uses this value.
				gemCount = itemDb.getBuff(equippedIds[i]).getSlot();
			} else {
				gemCount = 0;
			}
			// Each socket draws the icon for its byte from getLevelData of slot 5's item,
			// gemSlotSize px apart. The highlighted socket gets a red frame and its gem's
			// description.
			for (int gem = 0; gem < gemCount; gem++) {
				drawGemIcon(graphics, x + listX + gem * gemSlotSize, y + rowY,
						23, 23, GameProgress.getInstance().getLevelData(
								equippedIds[5])[gem]);
				if (slotCursor != gem + 6)
					continue;
				byte gemType = GameProgress.getInstance().getLevelData(
						equippedIds[5])[slotCursor - 6];
				graphics.setColor(0xff0000);
				graphics.drawRect(x + listX + gem * gemSlotSize, y + rowY, 22,
						23);
				graphics.setColor(0x000000);
				if (itemDb.getBuff(gemType) != null) {
					GameUiUtil.drawScrollingText(graphics, itemDb.getBuff(gemType).getDescription(), 28,
							y + infoY, GameUiUtil.lineHeight,
							GameUiUtil.itemHeight - 4,
							GameUiUtil.cjkCharWidth, 0, keys);
					graphics.setClip(0, 0, 240, 320);
				}
			}
		}
		int labelY = listTop;
		for (int i = 0; i < 6; i++) {
			if (i == slotCursor) {
				// The blinking cursor shows only in plain slot view (mode 1), not under the popup.
				if (mode == 1) {
					GameUiUtil.drawBlinkingIcon(graphics, x + listX + 5, y
							+ labelY + 6);
				}
				if (equippedIds[i] != 0) {
					GameUiUtil.drawScrollingText(graphics, slotItemNames[i], 28, y
							+ infoY, GameUiUtil.paddedLineHeight,
							GameUiUtil.itemHeight - 4,
							GameUiUtil.cjkCharWidth, 0, keys);
				}
			}
			labelY += lineHeight;
		}
		GameUiUtil.drawPlaceholderWithFlag(graphics, x, y, 240, 320, true, true);
	}

	/**
	 * Paging for the gem list. Each page starts with a merge row, so only perPage - 1 gems fit.
	 * For example, if perPage is 10 with 20 gems, 20 % 9 = 2, giving 3 pages, the last holding 3
	 * rows (merge plus 2).
	 */
	private void computePaging() {
		topOffset = 64;
		labelX = 48;
		perPage = (320 - (GameUiUtil.itemHeight + GameUiUtil.bottomMargin) - rowHeight - topOffset)
				/ rowHeight;
		pageNumber = selection / perPage + 1;
		// When the gems divide evenly, the last page is full: perPage rows, counting its merge
		// row.
		if (itemNames.length % (perPage - 1) == 0) {
			totalPages = itemNames.length / (perPage - 1);
			lastPageSize = perPage;
		} else {
			totalPages = itemNames.length / (perPage - 1) + 1;
			lastPageSize = itemNames.length % (perPage - 1) + 1;
		}
		if (pageNumber == totalPages) {
			pageItemCount = lastPageSize;
		} else {
			pageItemCount = perPage;
		}
		pageLabel = new StringBuffer()
				.append(GameUiUtil.toFullWidthNumber(pageNumber)).append("／")
				.append(GameUiUtil.toFullWidthNumber(totalPages)).toString();
	}

	/**
	 * Draws the gem list: "合成" on row 0 of each page, then gems at index (i - 1) + (pageNumber -
	 * 1) * (perPage - 1). Each gem has its name at labelX and a full-width count right-aligned,
	 * plus the page label.
	 */
	private void paintGemList(Graphics graphics, int x, int y) {
		GameUiUtil.drawTabPair(graphics, x, y);
		GameUiUtil.drawBottomSprite(graphics, x, y);
		graphics.setClip(0, 0, 240, 320);
		if (itemNames == null) {
			textRenderer.setColor(0xff000000);
			textRenderer.draw(graphics, "暂时没有此物品", 120, 160, 32 | 1);
			return;
		}
		int rowH = this.rowHeight;
		for (int i = 0; i < pageItemCount; i++) {
			try {
				if (i == 0) {
					if (selection == 0 + (pageNumber - 1) * perPage) {
						textRenderer.setColor(0xffff0000);
					} else {
						textRenderer.setColor(0xff000000);
					}
					textRenderer.draw(graphics, "合成", this.labelX, y
							+ this.topOffset, 16 | 4);
				} else {
					// Row i on this page corresponds to selection i + perPage * (pageNumber - 1).
					if (selection == i + perPage * (pageNumber - 1)) {
						textRenderer.setColor(0xffff0000);
						textRenderer
								.draw(
										graphics,
										itemNames[(i - 1)
												+ (pageNumber - 1)
												* (perPage - 1)],
										this.labelX, y + this.topOffset + rowH
												* i, 16 | 4);
						textRenderer
								.draw(
										graphics,
										GameUiUtil
												.toFullWidthNumber(itemCounts[(i - 1)
														+ (pageNumber - 1)
														* (perPage - 1)]),
										240 - this.labelX, y + this.topOffset +

										rowH * i, 16 | 8);
					} else {
						textRenderer
								.setColor(0xff000000
										| itemColors[(i - 1)
												+ (pageNumber - 1)
												* (perPage - 1)]);
						textRenderer
								.draw(
										graphics,
										itemNames[(i - 1)
												+ (pageNumber - 1)
												* (perPage - 1)],
										this.labelX, y + this.topOffset + rowH
												* i, 16 | 4);

						textRenderer.setColor(0xff000000);
						textRenderer
								.draw(
										graphics,
										GameUiUtil
												.toFullWidthNumber(itemCounts[(i - 1)
														+ (pageNumber - 1)
														* (perPage - 1)]),
										240 - this.labelX, y + this.topOffset +

										rowH * i, 16 | 8);
					}
					textRenderer.setColor(0xff000000);
					textRenderer.draw(graphics, pageLabel, 120, y + 320
							- GameUiUtil.itemHeight - GameUiUtil.bottomMargin
							- 12, 16 | 1);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		// Second pass draws the blinking cursor and, for a gem row, its description in the bottom
		// info area.
		for (int i = 0; i < pageItemCount; i++) {
			if (i == 0) {
				if (selection == 0 + (pageNumber - 1) * perPage) {
					GameUiUtil.drawBlinkingIcon(graphics, labelX -11, y
							+ topOffset + rowH * i + 6);
				}
			} else if (selection == i + perPage * (pageNumber - 1)) {
				GameUiUtil.drawBlinkingIcon(graphics, labelX -11, y
						+ topOffset + rowH * i + 6);

				GameUiUtil
						.drawScrollingText(
								graphics,
								itemDescriptions[(i - 1)
										+ (pageNumber - 1)
										* (perPage - 1)],
								28,
								y + 320 - GameUiUtil.itemHeight
										- GameUiUtil.bottomMargin + 2, rowH,
								GameUiUtil.itemHeight - 4,
								GameUiUtil.cjkCharWidth, 0, keys);
			}
		}
	}

	/**
	 * Maps a gem's byte code to a frame of bottomSprite. Any code outside 'P' to 'X', including an
	 * empty socket, uses frame 1.
	 */
	private final void drawGemIcon(Graphics graphics, int x, int y, int width,
			int height, byte gemType) {
		int index = 0;
		switch (gemType) {
		case 'P':
			index = 8;
			break;
		case 'Q':
			index = 7;
			break;
		case 'R':
			index = 6;
			break;
		case 'S':
			index = 2;
			break;
		case 'T':
			index = 4;
			break;
		case 'U':
			index = 3;
			break;
		case 'V':
			index = 5;
			break;
		case 'W':
			index = 10;
			break;
		case 'X':
			index = 9;
			break;
		default:
			index = 1;
			break;
		}
		GameUiUtil.bottomSprite.draw(graphics, x, y, index);
	}

	/**
	 * For an equipment slot (0-5), shows the 装备/卸下/返回 popup and switches to mode 4; for a socket,
	 * opens the gem list instead.
	 */
	private final void openSlotMenu() {
		if (slotCursor < 6) {
			String[] menuItems = new String[] { "装备", "卸下", "返回" };
			popupMenu = BattleMenu.getInstance(this);
			popupMenu.showList(menuItems, 80);
			selection = 0;
			mode = 4;
		} else {
			openGemList();
		}
	}

	/**
	 * Down moves through the equipment rows. When the item has sockets, slot 5 continues to the
	 * first socket (6); from a socket past 6, nothing happens.
	 */
	private final void moveSlotDown() {
		int zero = 0;
		int limit;
		if (gemCount > 0) {
			limit = 6;
		} else {
			limit = 5;
		}
		if (slotCursor <= limit) {
			slotCursor = Math.min(limit, ++slotCursor);
		}
	}

	private final void moveSlotUp() {
		int zero = 0;
		int limit;
		if (gemCount > 0) {
			limit = 6;
		} else {
			limit = 5;
		}
		// Up from any socket past 6 jumps straight back to slot 5.
		if (slotCursor <= limit) {
			slotCursor = Math.max(0, --slotCursor);
		} else {
			slotCursor = 5;
		}
	}

	/**
	 * Builds the inventory list for the current slot. count must equal the number of rows the
	 * filter below accepts, or the index runs past the arrays. The same filters appear in
	 * countItems and equipItem and must stay identical.
	 */
	private final void loadItemList() {
		String[] names;
		int[] colors;
		String[] descs;
		int count = this.countItems();
		if (count <= 0) {
			itemNames = null;
			itemDescriptions = null;
			itemCounts = null;
			itemColors = null;
			return;
		} else {
			names = new String[count];
			colors = new int[count];
			descs = new String[count];
			itemNames = new String[count];
			itemDescriptions = new String[count];
			itemColors = new int[count];
			itemCounts = new int[count];
			int idx = 0;
			descs[idx] = null;
			byte[][] bs = GameProgress.getInstance().getLevelPairs();
			int length = bs.length;
			int cursorSlot = this.slotCursor;
			GameData data = GameData.getInstance();
			for (int i = 0; i < length; i++) {
				BuffInfo info = data.getBuff(bs[i][0]);
				// A getDuration of 0-3 matches slots 0-3 directly.
				if (info.getDuration() < 4
						&& info.getDuration() == cursorSlot) {
					descs[idx] = info.getDescription();
					try {
						itemCounts[idx] = bs[i][1];
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					colors[idx] = info.getColor();
					names[idx++] = info.getName();
				}
				// A getDuration of 7 fits slot 5.
				if (info.getDuration() == 7 && cursorSlot == 5) {
					descs[idx] = info.getDescription();
					itemCounts[idx] = bs[i][1];
					colors[idx] = info.getColor();
					names[idx++] = info.getName();
				}
				// Slot 4 accepts getDuration 4, 5 or 6 only for hero 0, 1 or 2 respectively.
				if (this.heroIndex == 0 && info.getDuration() == 4
						&& cursorSlot == 4) {
					descs[idx] = info.getDescription();
					itemCounts[idx] = bs[i][1];
					colors[idx] = info.getColor();
					names[idx++] = info.getName();
				}
				if (this.heroIndex == 1 && info.getDuration() == 5
						&& cursorSlot == 4) {
					descs[idx] = info.getDescription();
					itemCounts[idx] = bs[i][1];
					colors[idx] = info.getColor();
					names[idx++] = info.getName();
				}
				if (this.heroIndex == 2 && info.getDuration() == 6
						&& cursorSlot == 4) {
					descs[idx] = info.getDescription();
					itemCounts[idx] = bs[i][1];
					colors[idx] = info.getColor();
					names[idx++] = info.getName();
				}
			}
		}
		// Names, colours and descriptions were filled in locals; itemCounts was filled in place.
		itemColors = colors;
		itemNames = names;
		itemDescriptions = descs;
		computeItemPaging();
	}

	/**
	 * Counts the inventory pairs that loadItemList will list for the current slot and hero.
	 */
	private final int countItems() {
		int cursorSlot = this.slotCursor;
		GameData data = GameData.getInstance();
		byte[][] bs = GameProgress.getInstance().getLevelPairs();
		int count = 0;
		int length = bs.length;
		try {
			for (int i = 0; i < length; i++) {
				BuffInfo info = data.getBuff(bs[i][0]);
				if (info.getDuration() < 4
						&& info.getDuration() == cursorSlot) {
					count++;
				}
				if (info.getDuration() == 7 && cursorSlot == 5) {
					count++;
				}
				if (heroIndex == 0 && info.getDuration() == 4
						&& cursorSlot == 4) {
					count++;
				}
				if (heroIndex == 1 && info.getDuration() == 5
						&& cursorSlot == 4) {
					count++;
				}
				if (heroIndex == 2 && info.getDuration() == 6
						&& cursorSlot == 4) {
					count++;
				}
			}
			return count;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return count;
	}

	/**
	 * Paging for the item list, with no merge row. For example, if perPage is 10 with 23 items,
	 * the result is 3 pages, the last holding 3; selection 12 falls on page 2.
	 */
	private void computeItemPaging() {
		itemLabelX = 48;
		itemTopY = 64;
		perPage = (320 - (GameUiUtil.itemHeight + GameUiUtil.bottomMargin)
				- rowHeight - itemTopY)
				/ rowHeight;
		pageNumber = selection / perPage + 1;
		if (itemNames.length % perPage == 0) {
			totalPages = itemNames.length / perPage;
			lastPageSize = perPage;
		} else {
			totalPages = itemNames.length / perPage + 1;
			lastPageSize = itemNames.length % perPage;
		}
		if (pageNumber == totalPages) {
			pageItemCount = lastPageSize;
		} else {
			pageItemCount = perPage;
		}
		pageLabel = new StringBuffer()
				.append(GameUiUtil.toFullWidthNumber(pageNumber)).append("／")
				.append(GameUiUtil.toFullWidthNumber(totalPages)).toString();
	}

	/**
	 * Draws one page of items, with name and full-width count per row; the selected row is red.
	 * The second loop adds the cursor and scrolls the selected item's description.
	 */
	private final void paintItemList(Graphics graphics, int x, int y) {
		GameUiUtil.drawTabPair(graphics, x, y);
		GameUiUtil.drawBottomSprite(graphics, x, y);
		graphics.setClip(0, 0, 240, 320);

		if (itemNames == null) {
			textRenderer.setColor(0xff000000);
			textRenderer.draw(graphics, "暂时没有物品", 120, 160, 32 | 1);
			return;
		} else {
			for (int i = 0; i < pageItemCount; i++) {
				if (selection == i + perPage * (pageNumber - 1)) {
					textRenderer.setColor(0xffff0000);
					textRenderer.draw(graphics, itemNames[i + (pageNumber - 1)
							* perPage], itemLabelX - 6, y + itemTopY + rowHeight
							* i, 16 | 4);
					textRenderer.draw(
							graphics,
							GameUiUtil
									.toFullWidthNumber(itemCounts[i
											+ (pageNumber - 1) * perPage]),
							240 - itemLabelX + 12, y + itemTopY + rowHeight * i,

							16 | 8);
				} else {
					textRenderer
							.setColor(0xff000000 | itemColors[i
									+ (pageNumber - 1) * perPage]);
					textRenderer.draw(graphics, itemNames[i + (pageNumber - 1)
							* perPage], itemLabelX - 6, y + itemTopY + rowHeight
							* i, 16 | 4);

					textRenderer.setColor(0xff000000);
					textRenderer.draw(
							graphics,
							GameUiUtil
									.toFullWidthNumber(itemCounts[i
											+ (pageNumber - 1) * perPage]),
							240 - itemLabelX + 12, y + itemTopY + rowHeight * i,

							16 | 8);
				}
				textRenderer.setColor(0xff000000);
				textRenderer
						.draw(graphics, pageLabel, 120, 320
								- GameUiUtil.itemHeight
								- GameUiUtil.bottomMargin - rowHeight, 16 | 1);
			}
			for (int i = 0; i < pageItemCount; i++) {
				if (selection == i + perPage * (pageNumber - 1)) {
					GameUiUtil.drawBlinkingIcon(graphics, itemLabelX - 11,
							itemTopY + rowHeight * i + 6);
					GameUiUtil.drawScrollingText(graphics, itemDescriptions[i
							+ (pageNumber - 1) * perPage], 28, y + 320
							- GameUiUtil.itemHeight - GameUiUtil.bottomMargin
							+ 2, GameUiUtil.lineHeight, GameUiUtil.itemHeight - 4,
							GameUiUtil.cjkCharWidth, 0, keys);
				}
			}
		}
	}

	/**
	 * Popup callback. In mode 3, index 0 merges gems and any other index inserts gem index - 1.
	 * Otherwise, index 0 empties the slot and any other index equips list entry index - 1.
	 */
	public void onSelect(int index) {
		switch (mode) {
		case 3:
			if (index == 0) {
				mergeGems();
				mergeGems();
				openSlotMenu();
			} else {
				popupMenu = null;
				unequipItem(index - 1);
				enterSelectMode();
			}
			return;
		default:
			popupMenu = null;
			if (index == 0) {
				equipSelected();
				enterSelectMode();
			} else {
				equipItem(index - 1);
			}
			return;
		}
	}

	public void onTick(int ticks) {
	}

	/**
	 * Finds the inventory pair behind list entry index by applying loadItemList's filters in the
	 * same order. It equips the pair only if the hero's getMaxLevel reaches the item's getTier;
	 * otherwise it reopens the slot menu.
	 */
	private final void equipItem(int index) {
		int cursorSlot = this.slotCursor;
		GameData data = GameData.getInstance();
		byte[][] bs = GameProgress.getInstance().getLevelPairs();
		int length = bs.length;
		int i;
		for (i = 0; i < length; i++) {
			BuffInfo info = data.getBuff(bs[i][0]);
			// Each filter that matches decrements index, and the loop stops when it goes negative.
			// For example, index 1 passes the first match (index becomes 0) and stops on the
			// second (-1).
			if ((info.getDuration() >= 4 || info.getDuration() != cursorSlot || --index >= 0)
					&& (info.getDuration() != 7 || cursorSlot != 5 || --index >= 0)
					&& (heroIndex != 0 || info.getDuration() != 4
							|| cursorSlot != 4 || --index >= 0)
					&& (heroIndex != 1 || info.getDuration() != 5
							|| cursorSlot != 4 || --index >= 0)
					&& (heroIndex != 2 || info.getDuration() != 6
							|| cursorSlot != 4 || --index >= 0))
				continue;
			break;
		}
		RoleStats role = GameProgress.getInstance().getItem(heroIndex);
		if (role.getMaxLevel() >= data.getBuff(bs[i][0]).getTier()) {
			role.equip(this.slotCursor, bs[i][0]);
			enterSelectMode();
		} else {
			openSlotMenu();
		}
	}

	/**
	 * Finds the index-th pair whose getDuration is 8 (a gem) and takes one from inventory. It
	 * passes slot 5's item id, the socket number slotCursor - 6 and the gem code to setEquipBonus.
	 */
	private final void unequipItem(int index) {
		int cursorSlot = this.slotCursor;
		GameData data = GameData.getInstance();
		byte[][] bs = GameProgress.getInstance().getLevelPairs();
		int length = bs.length;
		int i;
		// The loop body is empty; the condition both advances and counts down index.
		for (i = 0; i < length
				&& (data.getBuff(bs[i][0]).getDuration() != 8 || --index >= 0); i++)
			;
		RoleStats role = GameProgress.getInstance().getItem(heroIndex);
		GameProgress.getInstance().decrementLevelBy(bs[i][0], 1);
		role.setEquipBonus(role.getEquipBonus()[5], this.slotCursor - 6,
				bs[i][0]);
	}

	/**
	 * 合成宝石
	 */
	private final void mergeGems() {
		// Three of a gem code combine into one of the next code: 'P' (80) to 'Q' (81), Q to R, S
		// to T, T to U, V to W, W to X. For example, 7 of 'P' adds 2 'Q' and removes 6 'P'.
		byte[][] bs = GameProgress.getInstance().getLevelPairs();
		int length = bs.length;
		for (int idx = 0; idx < length; idx++) {
			// The count and remainder are read from the array at the start of each entry.
			int times = bs[idx][1] / 3;
			int rest = bs[idx][1] % 3;
			switch (bs[idx][0]) {
			case 'P':
				GameProgress.getInstance().incrementLevelBy(81, times);
				GameProgress.getInstance().decrementLevelBy(80, times * 3);
				// Only this case also writes the remainder back into the fetched array.
				bs[idx][1] = (byte) rest;
				break;
			case 'Q':
				GameProgress.getInstance().incrementLevelBy(82, times);
				GameProgress.getInstance().decrementLevelBy(81, times * 3);
				break;
			case 'S':
				GameProgress.getInstance().incrementLevelBy(84, times);
				GameProgress.getInstance().decrementLevelBy(83, times * 3);
				break;
			case 'T':
				GameProgress.getInstance().incrementLevelBy(85, times);
				GameProgress.getInstance().decrementLevelBy(84, times * 3);
				break;
			case 'V':
				GameProgress.getInstance().incrementLevelBy(87, times);
				GameProgress.getInstance().decrementLevelBy(86, times * 3);
				break;
			case 'W':
				GameProgress.getInstance().incrementLevelBy(88, times);
				GameProgress.getInstance().decrementLevelBy(87, times * 3);
				break;
			}
		}
	}

	/**
	 * Empties the current slot by calling unequip on the hero.
	 */
	private final void equipSelected() {
		GameProgress.getInstance().getItem(heroIndex).unequip(slotCursor);
	}

	/**
	 * Popup dismissed: drops the menu and returns to slot view, unless the item list (mode 2) is
	 * already open.
	 */
	public void onCancel() {
		popupMenu = null;
		if (mode != 2) {
			enterSelectMode();
		}
	}

	/**
	 * Lists every inventory pair whose item has getDuration 8, skipping ids with no data, then
	 * switches to mode 3. With none, the arrays are nulled and the list shows its empty message.
	 */
	private final void openGemList() {
		mode = 3;
		selection = 0;
		int zero = 0;
		BuffInfo info;
		GameProgress progress = GameProgress.getInstance();
		GameData data = GameData.getInstance();
		int total = 0;
		for (int i = 0; i < progress.getLevelPairs().length; i++) {
			info = data.getBuff(progress.getLevelPairs()[i][0]);
			if (info != null && info.getDuration() == 8)
				total++;
		}
		int gemTotal = total;
		int fillIdx = 0;
		if (gemTotal <= 0) {
			itemNames = null;
			itemCounts = null;
			itemDescriptions = null;
			itemColors = null;
			return;
		}
		itemNames = new String[gemTotal];
		itemCounts = new int[gemTotal];
		itemDescriptions = new String[gemTotal];
		itemColors = new int[gemTotal];
		for (int i = 0; i < progress.getLevelPairs().length; i++) {
			info = data.getBuff(progress.getLevelPairs()[i][0]);
			if (info == null || info.getDuration() != 8)
				continue;
			itemNames[fillIdx] = info.getName();
			itemCounts[fillIdx] = progress.getLevelPairs()[i][1];
			itemDescriptions[fillIdx] = info.getDescription();
			itemColors[fillIdx] = info.getColor();
			fillIdx++;
		}
		computePaging();
	}

	/**
	 * 
	 * @param _sw
	 *            场景控制器引用
	 */
	public EquipmentPanel(ScreenSwitcher _sw) {
		// The font comes from the canvas. initLayout needs GameData's role count to size
		// itemIndices, so GameData must be ready before construction.
		listener = _sw;
		keys = GameCanvas.getInstance();
		textRenderer = keys.getWordLibrary();
		initLayout();
	}
}
