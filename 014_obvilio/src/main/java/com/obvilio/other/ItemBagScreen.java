/*
 * Lists the party's items, bag items or materials on three tabs, paged to fit the panel, and lets
 * an item from the first tab be used on party members. init loads the current tab through
 * loadByTab into the parallel itemNames, itemValues and itemDetails arrays, then refreshPage
 * copies the visible slice into pageNames and pageValues for paint. update routes keys by mode: in
 * mode 0 handleMainKeys moves the cursor and flips pages and tabs, and in mode 1 handleDetailKeys
 * picks a member and applies the item through applyItem, consumeItem and applyEffect. The layout
 * built once in the constructor must exist before refreshPage divides by pageSize.
 */
package com.obvilio.other;

import com.obvilio.db.GameDatabase;
import com.obvilio.game.Effect;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.GameConfig;
import com.obvilio.game.GameData;
import com.obvilio.game.MainCanvas;
import com.obvilio.gameUtil.DialogListener;
import com.obvilio.gameUtil.TextMenuScreen;
import com.obvilio.util.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

public class ItemBagScreen implements Screen, DialogListener {
	ScreenManager screenManager;
	GameData gameState;
	GameDatabase itemDb;
	/**
	 * Party members indexed the same way as ownedFlags and ownedStats; applyEffect writes HP and
	 * MP back into them.
	 */
	Effect[] fighters;
	TextMenuScreen overlay;
	/**
	 * Names drawn in the member panel, picked by member index i.
	 */
	private static final String[] tabLabels = {GameConfig.heroName,
			GameConfig.partnerName, GameConfig.partnerAltName};
	/**
	 * 0 shows the list and reads keys through handleMainKeys; 1 overlays the member panel and
	 * reads keys through handleDetailKeys.
	 */
	private int mode;
	/**
	 * 0, 1 or 2, choosing loadItems, loadBagItems or loadMaterials; only tab 0 can open the member
	 * panel.
	 */
	private int tab;
	private int topMargin;
	private int gridX;
	private int listLeft;
	private int listTop;
	private int listWidth;
	private int margin;
	private int detailY;
	private int detailHeight;
	/**
	 * Member row selected in the panel, wrapped within 0..ownedCount-1 by previousOwned and
	 * nextOwned.
	 */
	private int ownedCursor;
	private int ownedCount;
	private int listHeight;
	/**
	 * Rows that fit in listHeight; every cursor-to-page calculation divides by it.
	 */
	private int pageSize;
	private int itemCount;
	private int pageCount;
	private int pageIndex;
	private int pageItemCount;
	private String pageText;
	/**
	 * Absolute index into the item arrays; cursorInPage is set to cursor % pageSize after every
	 * move so the highlight lands on the right row of the page.
	 */
	private int cursor;
	private int cursorInPage;
	private String[] pageNames;
	private String[] pageValues;
	/**
	 * Fixed capacity of 50 rows; loaders write entries 0..itemCount-1 and leave older entries past
	 * that untouched.
	 */
	private String[] itemNames = new String[50];
	private String[] itemValues = new String[50];
	private String[] itemDetails = new String[50];
	/**
	 * Per owned member: [0..2] hold current HP, MP and gauge, [3..5] their ceilings, filled by
	 * captureOwned.
	 */
	private int[][] ownedStats = new int[2][6];

	private boolean[] ownedFlags;
	public static boolean pendingDialog = false;
	/**
	 * Rows from GameData.getItems, where [0] is the item id looked up in GameDatabase and [1] the
	 * count shown in the value column.
	 */
	private byte[][] itemRows;

	public final void init() {
		this.gameState = GameData.getInstance();

		this.fighters = this.gameState.getMembers();
		this.itemDb = GameDatabase.getInstance();
		this.itemRows = this.gameState.getItems(); // 初始化
		this.mode = 0;
		this.tab = 0;

		loadByTab();

		// Must follow loadByTab, which sets itemCount and resets the cursor that the page math
		// reads.
		refreshPage();

		itemCount = this.itemCount;
		this.pageCount = (this.itemCount / this.pageSize);
	}

	/**
	 * Positions derive from the 176 by 208 panel drawn in paint and from GraphicsUtil font
	 * metrics. Worked example: if lineHeight were 16, listTop is 10 + 16 = 26, listHeight is 208 -
	 * 26 - 64 = 118, and pageSize is 118 / 16 = 7 rows.
	 */
	private void initLayout() {
		topMargin = 6;
		gridX = 10;
		listLeft = GraphicsUtil.cjkCharWidth * 2; // 列表左边距（2倍边距）
		listTop = gridX + GraphicsUtil.lineHeight; // 列表上边距

		// Right edge of the value column, which paint draws right-aligned against this x.
		listWidth = 176 - GraphicsUtil.cjkCharWidth * 2; // 数值列右对齐X坐标（减去右边距）
		margin = GraphicsUtil.cjkCharWidth;
		// Three text lines plus 3 pixels above the bottom edge, leaving room for the detail text
		// and footer.
		detailY = 208 - GraphicsUtil.lineHeight * 3 - 3; // 详情Y坐标
		detailHeight = 208 - detailY - 5 - GraphicsUtil.lineHeight; // 详情区域高度
		listHeight = 208 - listTop - GraphicsUtil.lineHeight * 4; // 列表高度
		pageSize = (listHeight / GraphicsUtil.lineHeight); // 每页显示的物品数量

		pageNames = new String[pageSize];
	}

	/**
	 * Derives the page number, page count and the slice of rows visible on the cursor's page.
	 * Example with pageSize 5 and 12 items: cursor 7 gives pageIndex 2; 12 % 5 = 2, so pageCount
	 * is 3 and the last page has 2 rows; page 2 is not last, so it shows 5 rows copied from
	 * indices 5 through 9.
	 */
	private void refreshPage() {
		int cursor = 0;
		int rows = 0;

		pageIndex = (this.cursor / this.pageSize + 1);
		// An exact multiple fills the last page completely; with no items the count would be 0, so
		// it is raised to 1 to display "1/1".
		if (itemCount % this.pageSize == 0) {
			pageCount = (itemCount / this.pageSize);

			if (itemCount <= 0) {
				pageCount = 1;
			}
			rows = (this.pageSize);
		} else {
			pageCount = (itemCount / this.pageSize + 1);
			rows = (itemCount % this.pageSize);
		}

		pageText = new StringBuffer().append(pageIndex).append("/")
				.append(pageCount).toString();

		if (pageIndex == pageCount) {
			this.pageItemCount = rows;
		} else {
			this.pageItemCount = (this.pageSize);
		}

		// With an empty list the page arrays keep their old contents; paint never draws them
		// because it returns early on itemCount <= 0.
		if (this.itemCount <= 0)
			return;
		this.pageNames = new String[this.pageItemCount];
		this.pageValues = new String[this.pageItemCount];

		int start = (this.pageIndex - 1) * this.pageSize; // 当前页起始索引
		int end = start + this.pageItemCount; // 当前页结束索引
		int pageIdx = 0; // 页内索引
		for (int i = start; i < end; i++) { // 复制当前页数据
			this.pageNames[pageIdx] = this.itemNames[i];
			this.pageValues[pageIdx] = this.itemValues[i];
			pageIdx++;
		}
	}

	private void loadByTab() { // 根据当前标签加载对应数据
		this.cursor = 0; // 重置游标
		this.cursorInPage = 0; // 重置页内游标
		// A tab outside 0..2 loads nothing and keeps the previous itemCount.
		switch (this.tab) {
			case 0:
				loadItems(); // 加载物品
				break;
			case 1:
				loadBagItems(); // 加载背包物品
				break;
			case 2:
				loadMaterials(); // 加载材料
		}
	}

	/**
	 * Reads the party item rows afresh on each call, so counts reflect any removeItem since the
	 * last load; name and description come from the same database record for the id.
	 */
	public void loadItems() {
		this.itemRows = this.gameState.getItems();
		itemCount = this.itemRows.length;

		for (int i = 0; i < itemCount; i++) {
			this.itemNames[i] = this.itemDb.getItem(this.itemRows[i][0]).getName();
			this.itemValues[i] = Integer.toString(this.itemRows[i][1]);

			this.itemDetails[i] = this.itemDb.getItem(this.itemRows[i][0]).getDescription();
		}
	}

	/**
	 * Same row layout as loadItems, [0] id and [1] count, but resolved through getBagItem.
	 */
	public void loadBagItems() {
		byte[][] bagRows = this.gameState.getBagItems();
		itemCount = bagRows.length;

		for (int i = 0; i < itemCount; i++) {
			this.itemNames[i] = this.itemDb.getBagItem(bagRows[i][0]).getName();
			this.itemValues[i] = Integer.toString(bagRows[i][1]);

			this.itemDetails[i] = this.itemDb.getBagItem(bagRows[i][0]).getDescription();
		}
	}

	/**
	 * Materials are a flat list of ids with no count, so every row displays a value of "1".
	 */
	public void loadMaterials() {
		byte[] materials = this.gameState.getMaterials();
		itemCount = materials.length;

		for (int i = 0; i < itemCount; i++) {
			this.itemNames[i] = this.itemDb.getMaterial(materials[i]).getName();
			this.itemValues[i] = "1";

			this.itemDetails[i] = this.itemDb.getMaterial(materials[i]).getDescription();
		}
	}

	public void paint(Graphics g, int offsetX, int offsetY) {
		// 绘制背景面板
		GraphicsUtil.drawLightFrame(g, 0, 0, 176, 208);
		// 绘制标签页
		GraphicsUtil.drawTabs(g, this.tab, GameConfig.itemTabLabels);

		// Empty tab: only the message and soft keys are drawn, horizontally centred with its
		// bottom at the panel's vertical midpoint (anchor BOTTOM | HCENTER).
		if (itemCount <= 0) {
			GraphicsUtil.drawOutlinedText(g, "暂时没有物品", 88, 104, 0x20 | 1,
					0, 16777215);
			GraphicsUtil.drawSoftKeys(g, 21);
			return;
		}

		// 绘制物品列表（左侧名称列）
		GraphicsUtil.drawMenuItems(g, this.listLeft, this.listTop,
				this.pageNames, GraphicsUtil.lineHeight, this.cursorInPage,
				0x4 | 0x10);
		// 绘制物品列表（右侧数值列）
		GraphicsUtil.drawMenuItems(g, this.listWidth, this.listTop,
				this.pageValues, GraphicsUtil.lineHeight, this.cursorInPage,
				0x8 | 0x10);

		// Detail text is indexed by the absolute cursor, not cursorInPage, because itemDetails
		// covers the whole list.
		GraphicsUtil.drawScrollingText(g, this.itemDetails[this.cursor],
				this.margin, this.detailY, GraphicsUtil.lineHeight,
				this.detailHeight,
				GraphicsUtil.cjkCharWidth, 0);

		GraphicsUtil.drawFooter(g, this.pageText);

		// Mode 1 paints the member panel on top of the list drawn above.
		switch (this.mode) {
			case 1:
				drawDetailPanel(g);
				break;
		}

		// 如果有覆盖层，绘制覆盖层
		if (this.overlay != null) {
			this.overlay.render(g);
		}

		// Soft key set 2 appears only on tab 0 with no overlay open; every other case shows set
		// 21.
		if (this.tab == 0 && this.overlay == null)
			GraphicsUtil.drawSoftKeys(g, 2);
		else {
			GraphicsUtil.drawSoftKeys(g, 21);
		}
	}

	/**
	 * Called each frame by ScreenManager right after paint, only while no transition runs.
	 */
	public final void update() {
		switch (this.mode) {
			case 0:
				handleMainKeys();
				break;
			case 1:
				handleDetailKeys();
		}
	}

	/**
	 * Only mode 1 on tab 0 uses an item; after consumption the list is reloaded and the cursor
	 * clamped to the new last row in case the list shrank. Example: cursor 4 in a list that
	 * shrinks to 4 items moves to 3.
	 */
	private void applyItem(int index) {
		if (GameCanvas.checkFailed15()) {
			return;
		}

		switch (this.mode) {
			case 1:
				switch (this.tab) {
					case 0:
						consumeItem(index);
						loadItems();

						cursor = Math.min(cursor, itemCount - 1);
						cursorInPage = cursor % pageSize;
						refreshPage();
				}
		}
	}

	public void close() {
		closeDetail();
	}

	/**
	 * Checks run in priority order and each clears the key state so one press acts once: confirm,
	 * back, page jumps, then single-step keys.
	 */
	private final void handleMainKeys() {
		MainCanvas input = MainCanvas.getInstance();

		if (input.isDirectionKey()) {
			if (itemCount <= 0)
				return;
			openDetail();

			input.clearKeyState();
			return;
		}

		if (input.isTouchHeld()) {
			closeScreen();
			input.clearKeyState();
			return;
		}

		// Jumps back one page, wrapping to the last item from the first page. Example with
		// pageSize 5 and 12 items: cursor 2 becomes -3, which wraps to 11 on page 3.
		if (input.isKeySixtyFour()) {
			this.cursor -= this.pageSize;
			if (this.cursor < 0) {
				this.cursor = (this.itemCount - 1);
			}
			cursorInPage = (this.cursor % pageSize);

			refreshPage();
			GraphicsUtil.resetScroll();

			input.clearKeyState();
			return;
		}

		// Jumps forward one page, wrapping to item 0 past the end; with 12 items, cursor 9 becomes
		// 14, which exceeds 11 and resets to 0.
		if (input.isKeyThirtyTwo()) {
			this.cursor += this.pageSize;
			if (this.cursor > this.itemCount - 1) {
				this.cursor = 0;
			}
			cursorInPage = (this.cursor % pageSize);

			refreshPage();
			GraphicsUtil.resetScroll();

			input.clearKeyState();

			return;
		}

		// Read before clearing, so the switch sees this frame's key while the next frame starts
		// fresh.
		int key = input.getKeyState();
		input.clearKeyState();

		switch (key) {
			case 1:
				if (itemCount <= 0)
					return;
				previousItem();

				this.refreshPage();
				GraphicsUtil.resetScroll();

				break;
			// Changing tab reloads data and resets the cursor through loadByTab; refreshPage must
			// follow so paging uses the new itemCount.
			case 3:
				previousTab();

				GraphicsUtil.resetScroll();
				loadByTab();
				refreshPage();
				break;
			case 5:
				nextTab();

				GraphicsUtil.resetScroll();
				loadByTab();
				refreshPage();
				break;
			case 7:
				if (itemCount <= 0)
					return;
				nextItem();

				this.refreshPage();
				GraphicsUtil.resetScroll();
		}
	}

	/**
	 * The confirm key applies the item to the selected member and then re-reads member stats so
	 * the panel shows the new values.
	 */
	private final void handleDetailKeys() {
		MainCanvas input = MainCanvas.getInstance();

		if (input.isDirectionKey()) {

			applyItem(this.ownedCursor);

			this.captureOwned();

			input.clearKeyState();
			return;
		}

		if (input.isTouchHeld()) {
			close();
			input.clearKeyState();
			return;
		}

		int key = input.getKeyState();
		input.clearKeyState();

		switch (key) {
			case 1:
				previousOwned();
				break;
			case 7:
				nextOwned();
		}
	}

	private final void closeDetail() {
		if (GameCanvas.checkFailed15()) {
			return;
		}

		this.mode = 0;
	}

	/**
	 * Wraps within GameConfig.itemTabLabels, which also supplies the tab captions in paint.
	 */
	private final void previousTab() {
		this.tab -= 1;
		if (this.tab < 0) {
			this.tab = (GameConfig.itemTabLabels.length - 1);
		}
	}

	private final void nextTab() {
		this.tab += 1;
		if (this.tab > GameConfig.itemTabLabels.length - 1)
			this.tab = 0;
	}

	private final void closeScreen() {
		this.screenManager.returnToTitle();
	}

	private void drawDetailPanel(Graphics g) {
		// 绘制背景面板
		GraphicsUtil.drawLightFrame(g, 29, 104 - GraphicsUtil.lineHeight * 4, 116, GraphicsUtil.lineHeight * 8);

		// Target type 2 reaches every owned member, so all names are drawn red; otherwise only the
		// ownedCursor row is red.
		int itemType = itemDb.getItem(itemRows[cursor][0]).getTargetType();

		for (int i = 0; i < ownedFlags.length; i++) {
			if (ownedFlags[i]) {
				// 绘制角色名称
				if (itemType == 2) { // 类型2表示全员使用
					// 所有角色都高亮显示
					GraphicsUtil.drawOutlinedText(g, tabLabels[i], 35, 104 - GraphicsUtil.lineHeight * 2 + GraphicsUtil.lineHeight * i * 3, 0x10 | 4, 0xFF0000, 0xFFFFFF);
				} else {
					// 单角色使用时，只高亮当前选中的角色
					if (ownedCursor == i) {
						GraphicsUtil.drawOutlinedText(g, tabLabels[i], 35, 104 - GraphicsUtil.lineHeight * 2 + GraphicsUtil.lineHeight * i * 3, 0x10 | 4, 0xFF0000, 0xFFFFFF);
					} else {
						GraphicsUtil.drawOutlinedText(g, tabLabels[i], 35, 104 - GraphicsUtil.lineHeight * 2 + GraphicsUtil.lineHeight * i * 3, 0x10 | 4, 0, 0xFFFFFF);
					}
				}

				// 绘制状态数据
				GraphicsUtil.drawSpacedNumberPair(g, 139, 104 - GraphicsUtil.lineHeight * (3 - i * 3), ownedStats[i][0], ownedStats[i][3], 0, 31, 2);
				GraphicsUtil.drawSpacedNumberPair(g, 139, 104 - GraphicsUtil.lineHeight * (2 - i * 3), ownedStats[i][1], ownedStats[i][4], 0, 31, 0);
				GraphicsUtil.drawSpacedNumberPair(g, 139, 104 - GraphicsUtil.lineHeight * (1 - i * 3), ownedStats[i][2], ownedStats[i][5], 10, 31, 0);
			}
		}
	}

	/**
	 * Layout is built once here, not in init, so pageSize stays fixed for the life of the screen.
	 */
	public ItemBagScreen(ScreenManager manager) {
		this.screenManager = manager;
		initLayout();
	}

	/**
	 * Steps one row, wrapping between first and last item; the page follows because refreshPage
	 * recomputes it from cursor.
	 */
	public void previousItem() {
		this.cursor -= 1;
		if (this.cursor < 0) {
			this.cursor = (this.itemCount - 1);
		}
		cursorInPage = (this.cursor % pageSize);
	}

	public void nextItem() {
		this.cursor += 1;
		if (this.cursor >= this.itemCount)
			this.cursor = 0;
		cursorInPage = (this.cursor % pageSize);
	}

	/**
	 * Opens the member panel only for tab 0 items whose target type is 2 or lower. Item id 31
	 * instead sends command 25 to MainCanvas and sets pendingDialog without entering mode 1.
	 */
	public void openDetail() {
		if (this.tab != 0) { // 只有物品能打开详情
			return;
		}
		if (this.itemDb.getItem(this.itemRows[this.cursor][0]).getTargetType() > 2) {
			return;
		}
		if (this.itemRows[this.cursor][0] == 31) {
			MainCanvas.getInstance().handleCommand(25);
			this.pendingDialog = true;
			return;
		}
		// Stats are captured before the mode changes, so drawDetailPanel has ownedFlags and
		// ownedStats to read on the first frame of mode 1.
		captureOwned();
		this.ownedCursor = 0;
		this.mode = 1;
	}

	/**
	 * ownedCount counts flagged members; entries for unflagged members keep whatever was last
	 * written.
	 */
	public void captureOwned() {
		// 重新读取队员标志
		this.ownedFlags = this.gameState.getMemberFlags();
		this.ownedCount = 0;

		// 更新所有角色的状态数据
		for (int i = 0; i < this.ownedFlags.length; i++) {
			if (this.ownedFlags[i]) {
				// 更新状态数据
				this.ownedStats[i][0] = this.fighters[i].getHp(); // 当前HP
				this.ownedStats[i][1] = this.fighters[i].getMp(); // 当前MP
				this.ownedStats[i][2] = this.fighters[i].getGauge();
				this.ownedStats[i][3] = this.fighters[i].stats[4]; // 最大HP
				this.ownedStats[i][4] = this.fighters[i].stats[6]; // 最大MP
				// The gauge ceiling is a constant 100, matching the gauge shown by the status
				// screen.
				this.ownedStats[i][5] = 100;
				this.ownedCount += 1;
			}
		}
	}

	/**
	 * Does nothing when the item list is empty or missing; only tab 0 has an effect.
	 */
	public void consumeItem(int index) {
		if ((this.itemRows == null) || (this.itemRows.length == 0))
			return;

		switch (this.tab) {
			case 0:
				applyEffect();
				loadItems(); // 重新加载物品列表
				break;
		}
	}

	public void previousOwned() {
		this.ownedCursor -= 1;
		if (this.ownedCursor < 0)
			this.ownedCursor = (this.ownedCount - 1);
	}

	public void nextOwned() {
		this.ownedCursor += 1;
		if (this.ownedCursor > this.ownedCount - 1)
			this.ownedCursor = 0;
	}

	/**
	 * Recovery amounts of 10 or less are tenths of the maximum, larger ones are absolute. Example:
	 * maxHp 200 with hpEffect 3 restores 200 * 3 / 10 = 60, with hpEffect 50 restores 50; the
	 * result is capped at maxHp.
	 */
	public void applyEffect() {
		int maxHp;
		int maxMp;
		int currentHp;
		int currentMp;
		int itemType = itemDb.getItem(itemRows[cursor][0]).getTargetType();
		int hpEffect = itemDb.getItem(itemRows[cursor][0]).getHpAmount();
		int mpEffect = itemDb.getItem(itemRows[cursor][0]).getMpAmount();

		// One unit is removed only if some member actually gained HP or MP, so using the item on
		// members already at full HP and MP consumes nothing.
		boolean itemUsed = false;
		// 应用效果到角色
		for (int i = 0; i < fighters.length; i++) {
			// Type 2 applies to every member in the party, otherwise only to the ownedCursor member.
			if ((itemType == 2 && ownedFlags[i]) || (i == ownedCursor)) {
				maxHp = fighters[i].getStats()[4]; // 最大HP
				maxMp = fighters[i].getStats()[6]; // 最大MP
				currentHp = fighters[i].getHp(); // 当前HP
				currentMp = fighters[i].getMp(); // 当前MP

				// 计算恢复量（不超过10时按最大值的十分之几计算）
				int hpAmount = (hpEffect > 10 ? hpEffect : maxHp * hpEffect / 10);
				int mpAmount = (mpEffect > 10 ? mpEffect : maxMp * mpEffect / 10);

				// 应用恢复效果
				if ((currentHp != maxHp) && (hpAmount != 0)) {
					fighters[i].setHp(Math.min(maxHp, currentHp + hpAmount)); // 增加当前HP
					itemUsed = true;
				}
				if ((currentMp != maxMp) && (mpAmount != 0)) {
					fighters[i].setMp(Math.min(maxMp, currentMp + mpAmount)); // 增加当前MP
					itemUsed = true;
				}
			}
		}
		if (itemUsed) {
			// 减少物品数量
			gameState.removeItem(itemRows[cursor][0], 1);
		}
	}

	/**
	 * Any result discards the overlay once the guard passes.
	 */
	public void onDialogResult(int result) {
		if (GameCanvas.checkFailed8()) {
			return;
		}

		if (this.overlay != null)
			this.overlay = null;
	}
}
