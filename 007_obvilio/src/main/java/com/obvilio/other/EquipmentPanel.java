package com.obvilio.other;

import com.obvilio.data.Database;
import com.obvilio.data.EntryInfo;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.PlayerState;
import com.obvilio.game.SaveData;
import com.obvilio.gameUtil.Listener;
import com.obvilio.gameUtil.PagedMenu;
import com.obvilio.util.GameUtil;

import javax.microedition.lcdui.Graphics;

/**
 * 装备调整面板：负责队员装备查看与候选装备选择。
 *
 */
public class EquipmentPanel extends Screen implements Listener
{

	// ========== Constructor and state ==========

	/** Parent PageManager used for navigation and layout transitions. */
	private PageManager owner;

	/** Indices of the members available for selection. */
	private int[] itemIndices;

	/** Layout metrics computed in the constructor. */
	private int titleY;
	private int listStartY;
	/** Height of each row in the selection list. */
	private int rowHeight;
	/** How many rows are visible per page. */
	private int rowsPerPage;
	/** Title position and row layout for the detail view. */
	private int detailY;
	private int detailRowHeight;
	private int detailTextX;
	private int detailListY;

	/** Cached message labels: slot names / prompts. */
	private static final String labels[] = {
		"\u8863\u670d", "\u9970\u7269", "\u94ed\u724c", // clothes, accessory, nameplate
		"\u9009\u62e9\u8c03\u6574\u4eba\u5458", ": ", "\u65e0", "\u5378\u4e0b", "\u8bf7\u9009\u62e9" // choose member, separator, none, unequip, please choose
	};

	/** Number of entries in itemIndices. */
	private int itemCount;

	/** Pagination for selection list. */
	private int pageCount;
	private int pageIndex;
	/** Items displayed in the current page. */
	private int visibleCount;
	private int cursor;

	/** Which page (and state) is active. */
	private int state;

	/** Idle state (browsing the list). */
	private static final int STATE_IDLE = 0;
	/** Detail view for a single member. */
	private static final int STATE_DETAIL = 1;
	/** Popup menu for selecting an item. */
	private static final int STATE_POPUP = 2;

	/** Index of the member shown in the detail view. */
	private int selectedIndex;

	/** Highlighted equipment slot in the detail view. */
	private int subCursor;

	/** Popup menu used for candidate selection. */
	private PagedMenu popupMenu;

	/**
	 * Compute layout metrics for panel and detail sections.
	 */
	private final void initLayout()
	{
		Database db = Database.getInstance();
		itemIndices = new int[db.getEquipCount()];
		int contentHeight = 320 - GameUtil.getBarHeight();
		int listHeight = contentHeight * 3 / 4;
		rowHeight = GameUtil.lineHeight;
		int maxLines = listHeight / rowHeight;
		// Shift binds looser than minus, so this is (contentHeight - maxLines * rowHeight) / 2,
		// which centres the rows. With a 40 px bar and 20 px lines: 280 high, 210 for the list, 10
		// lines, titleY 40, listStartY 80, 8 rows per page.
		titleY = contentHeight - maxLines * rowHeight >> 1;
		listStartY = titleY + (rowHeight << 1);
		// Two lines go to the title and the gap below it, matching listStartY. This must stay
		// above zero, because refresh divides by it.
		rowsPerPage = maxLines - 2;
		int detailPanelHeight = contentHeight * 3 / 4;
		int detailLines = 4;
		detailRowHeight = detailPanelHeight / detailLines;
		// Four lines: the member name plus three slots. At 280 high: row 52, detailY (280 - 208) /
		// 2 = 36, detailListY 88.
		detailY = contentHeight - detailLines * detailRowHeight >> 1;
		detailTextX = 30;
		detailListY = detailY + detailRowHeight;
	}

	// ========== Render and update ==========

	/**
	 * Paint the appropriate view based on current state.
	 */
	public final void paint(Graphics g, int x, int y)
	{
		switch (state)
		{
		case STATE_IDLE:
			drawPageList(g, x, y);
			break;
		case STATE_DETAIL:
			drawDetail(g, x, y);
			break;
		case STATE_POPUP:
			// The detail is drawn first so the popup overlays it.
			drawDetail(g, x, y);
			drawPopup(g);
			break;
		}
	}

	/**
	 * Update the current view and handle transitions.
	 */
	public final void update()
	{
		// No STATE_POPUP case. Input is not polled here while the popup is open, and its outcome
		// arrives through onFinish or onCancel.
		switch (state)
		{
		case STATE_IDLE:
			handleInput();
			break;
		case STATE_DETAIL:
			updateDetail();
			break;
		}
	}

	/**
	 * Clamp every member's stats and return to the owner's home page.
	 */
	private final void commitChanges()
	{
		// Every member is clamped, not only the one whose equipment changed.
		refreshAll();
		owner.goHome();
	}

	/**
	 * Apply clampStats to every member.
	 */
	private final void refreshAll()
	{
		for (PlayerState ps : SaveData.getInstance().getStages())
		{
			ps.clampStats();
		}
	}

	/** Handle input on the selection list page. */
	private final void handleInput()
	{
		GameCanvas canvas = GameCanvas.getInstance();
		if (canvas.isSelectPressed())
		{
			selectItem();
			canvas.clearKeyAction();
		}
		else if (canvas.isFireKey())
		{
			commitChanges();
			canvas.clearKeyAction();
		}
		else
		{
			int action = canvas.getKeyAction();
			// The key action is consumed every frame, even when it matches no case.
			canvas.clearKeyAction();
			switch (action)
			{
			case 1:
				prevCursor();
				break;
			case 3:
				prevPage();
				break;
			case 5:
				nextPage();
				break;
			case 7:
				nextCursor();
				break;
			}
		}
	}

	// ========== Selection list page ==========

	/** Render the menu list for selecting a character. */
	private final void drawPageList(Graphics g, int x, int y)
	{
		GameUtil.drawPanel(g, x, y, 240, 320);
		g.setClip(x, y, 240, 320);
		g.setColor(0xFFB400);
		g.drawString(labels[3], x + 120, y + titleY, Graphics.HCENTER | Graphics.TOP);
		SaveData sd = SaveData.getInstance();
		int lineY = listStartY;
		int cur = currentIndex();
		int index = pageStartIndex();
		int end = index + visibleCount;
		do
		{
			if (index == end)
			{
				break;
			}
			int i = itemIndices[index];
			g.setColor(index == cur ? 0xFFEA8D : 0xEB7A00);
			g.drawString(sd.getStage(i).getName(), x + 120, y
					+ lineY, Graphics.HCENTER | Graphics.TOP);
			lineY += rowHeight;
			index++;
		} while (true);
		GameUtil.drawArrows(g, x, y, 240, 320, true, true);
		GameUtil.drawArrowSprites(g, x, y, 240, 320, hasPrevPage(), hasNextPage());
	}

	/** Enter detail view for the highlighted character. */
	private final void selectItem()
	{
		selectedIndex = itemIndices[currentIndex()];
		openDetail();
	}

	/** Advance to next page if available. */
	private final void nextPage()
	{
		if (hasNextPage())
		{
			pageIndex++;
			updatePageBounds();
			owner.slideInRight();
		}
	}

	/** Go back to the previous page if available. */
	private final void prevPage()
	{
		if (hasPrevPage())
		{
			pageIndex--;
			updatePageBounds();
			owner.slideInLeft();
		}
	}

	/** Move the cursor down within the current page. */
	private final void nextCursor()
	{
		// The pre-increment is overwritten by the assignment, so the net effect is cursor + 1,
		// capped at the last visible row and never below zero.
		cursor = Math.max(0, Math.min(++cursor, visibleCount - 1));
	}

	/** Move the cursor up within the current page. */
	private final void prevCursor()
	{
		cursor = Math.max(--cursor, 0);
	}

	/** Whether there is a previous page to display. */
	private final boolean hasPrevPage()
	{
		return pageIndex > 0;
	}

	/** Whether there is a next page to display. */
	private final boolean hasNextPage()
	{
		return pageIndex < pageCount - 1;
	}

	/** Return to idle state. */
	private final void resetState()
	{
		state = STATE_IDLE;
	}

	/** Refresh item list and pagination for the idle view. */
	public final void refresh()
	{
		boolean[] flags = SaveData.getInstance().getClearedFlags();
		int s = flags.length;
		itemCount = 0;
		int i = 0;
		do
		{
			if (i >= s)
			{
				break;
			}
			if (flags[i])
			{
				// itemIndices keeps the positions of set cleared flags. These positions are later
				// passed to getStage as member indices.
				itemIndices[itemCount++] = i;
			}
			i++;
		} while (true);
		pageCount = 0;
		// Ceiling division: 10 items at 8 per page makes 2 pages. With no items, pageCount is 0
		// and neither arrow page exists.
		pageCount = itemCount / rowsPerPage;
		if (itemCount % rowsPerPage != 0)
		{
			pageCount++;
		}
		updatePageBounds();
		resetState();
	}

	/** Compute visible item range for the current page. */
	private final void updatePageBounds()
	{
		// The cursor is reset before currentIndex() is read, so start is the page start. Example: 10
		// items, 8 per page, page 1 gives 8..10, so 2 rows are visible.
		cursor = 0;
		int start = currentIndex();
		visibleCount = Math.min(start + rowsPerPage, itemCount) - start;
	}

	/** Absolute index of the highlighted entry in the full list. */
	private final int currentIndex()
	{
		return pageIndex * rowsPerPage + cursor;
	}

	/** Index of the first entry displayed on the current page. */
	private final int pageStartIndex()
	{
		return pageIndex * rowsPerPage;
	}

	// ========== Detail page ==========

	private final void openDetail()
	{
		subCursor = 0;
		state = STATE_DETAIL;
	}

	private final void setDetailState()
	{
		state = STATE_DETAIL;
	}

	private final void updateDetail()
	{
		GameCanvas canvas = GameCanvas.getInstance();
		if (canvas.isSelectPressed())
		{
			confirmDetail();
			canvas.clearKeyAction();
		}
		else if (canvas.isFireKey())
		{
			resetState();
			canvas.clearKeyAction();
		}
		else
		{
			int action = canvas.getKeyAction();
			canvas.clearKeyAction();
			switch (action)
			{
			case 1:
				prevSubCursor();
				break;
			case 7:
				nextSubCursor();
				break;
			}
		}
	}

	/** Render details for the selected character's equipment slots. */
	private final void drawDetail(Graphics g, int x, int y)
	{
		GameUtil.drawPanel(g, x, y, 240, 320);
		g.setClip(x, y, 240, 320);
		g.setColor(0xFFB400);
		PlayerState ps = SaveData.getInstance().getStage(selectedIndex);
		g.drawString(ps.getName(), x + 120, y + detailY, Graphics.HCENTER | Graphics.TOP);
		int e[] = ps.getEquipment();
		Database db = Database.getInstance();
		int lineY = detailListY;
		int i = 0;
		do
		{
			if (i >= 3)
			{
				break;
			}
			StringBuffer name = GameUtil.getTextBuffer();
			name.append(labels[i]);
			name.append(labels[4]);
			// -1 marks an empty slot, shown with labels[5].
			if (e[i] != -1)
			{
				name.append(db.getEntry(e[i]).getName());
			}
			else
			{
				name.append(labels[5]);
			}
			g.setColor(i == subCursor ? 0xFFEA8D : 0xEB7A00);
			g.drawString(name.toString(), x + detailTextX, y + lineY, Graphics.LEFT | Graphics.TOP);
			lineY += detailRowHeight;
			i++;
		} while (true);
		GameUtil.drawArrows(g, x, y, 240, 320, true, true);
	}

	/** Open the candidate popup for the highlighted slot. */
	private final void confirmDetail()
	{
		openPopup();
	}

	/** Move to the next slot (three slots). */
	private final void nextSubCursor()
	{
		subCursor = Math.min(2, ++subCursor);
	}

	/** Move to the previous slot. */
	private final void prevSubCursor()
	{
		subCursor = Math.max(0, --subCursor);
	}

	// ========== Candidate popup ==========
	private final void openPopup()
	{
		int count = countMatchingItems();
		String items[] = new String[count + 1];
		String desc[] = new String[count + 1];
		int k = 0;
		desc[k] = null;
		// Entry 0 is always labels[6] with no description. The owned items start at 1, which is
		// why the arrays hold count + 1.
		items[k++] = labels[6];
		byte[][] itemList = SaveData.getInstance().getItemList();
		int n = itemList.length;
		int width = subCursor;
		Database db = Database.getInstance();
		int i = 0;
		// The filter and order must match equipItem's scan, or a popup index maps back to the
		// wrong inventory entry.
		do
		{
			if (i >= n)
			{
				break;
			}
			EntryInfo ei = db.getEntry(itemList[i][0]);
			// The slot index under subCursor is compared with the entry's getWidth(). Only entries
			// with equal values are offered.
			if (ei.getWidth() == width)
			{
				desc[k] = ei.getDescription();
				items[k++] = ei.getName();
			}
			i++;
		} while (true);
		state = STATE_POPUP;
		popupMenu = PagedMenu.getInstance(this);
		popupMenu.showPaged(items, labels[7], desc);
	}

	/** Count how many inventory entries can fit the selected slot. */
	private final int countMatchingItems()
	{
		int width = subCursor;
		Database db = Database.getInstance();
		byte[][] ownedItems = SaveData.getInstance().getItemList();
		int c = 0;
		for (byte[] entry : ownedItems)
		{
			if (db.getEntry(entry[0]).getWidth() == width)
			{
				c++;
			}
		}
		return c;
	}

	/** Render popup menu overlaying the detail screen. */
	private final void drawPopup(Graphics g)
	{
		popupMenu.render(g);
	}

	/** Index 0 unequips the slot, any other picks the matching item. */
	public void onFinish(int index)
	{
		// The menu reference is dropped before the state returns to detail, so the next openPopup
		// builds a fresh menu.
		popupMenu = null;
		if (index == 0)
		{
			unequipCurrent();
		}
		else
		{
			// Index 0 is the unequip entry, so popup index k means the (k-1)-th matching owned
			// item.
			equipItem(index - 1);
		}
		setDetailState();
	}

	private final void equipItem(int desc)
	{
		int width = subCursor;
		Database db = Database.getInstance();
		byte[][] ownedItems = SaveData.getInstance().getItemList();
		int n = ownedItems.length;
		int index = 0;
		do
		{
			if (index >= n)
			{
				break;
			}
			EntryInfo ei = db.getEntry(ownedItems[index][0]);
			// The && short-circuits, so desc only counts down on matching entries. It stops at the
			// desc-th match (0-based), so desc 1 picks the second match.
			if (ei.getWidth() == width && --desc < 0)
			{
				break;
			}
			index++;
		} while (true);
		SaveData.getInstance().getStage(selectedIndex).equip(subCursor, ownedItems[index][0]);
	}

	private final void unequipCurrent()
	{
		SaveData.getInstance().getStage(selectedIndex).unequip(subCursor);
	}

	/** Close the popup and return to the detail view. */
	public void onCancel()
	{
		popupMenu = null;
		setDetailState();
	}

	public EquipmentPanel(PageManager owner)
	{
		// Counts and pages stay zero until refresh() fills them.
		this.owner = owner;
		initLayout();
	}

}
