/*
 * Shows the five fixed menu labels as a paged, centered list with a marker beside the highlighted
 * entry, and turns key input into navigation. The constructor runs initLayout to fix the row
 * height, page size and page count. refresh then sets the first page and its row count, and paint
 * needs that count before it draws anything. update moves the cursor within a page, turns pages
 * with a slide transition through the owner, opens the owner's page for the highlighted entry, or
 * closes the overlays.
 */
package com.obvilio.other;

import com.obvilio.game.GameCanvas;
import com.obvilio.util.GameUtil;

import javax.microedition.lcdui.Graphics;

/**
 * 主菜单面板：提供"人物状态/队伍调整"等入口。
 *
 */
public class MainMenuPanel extends Screen
{
	
	// ========== 构造与状态 ==========

	/** 导航用的 PageManager 引用。 */
	private PageManager owner;

	/** 分页信息（总页数与当前页）。 */
	private int pageCount;
	private int pageIndex;
	/** 当前分页展示的条目数量。 */
	private int visibleCount;
	private int cursor;
	
	/** 主菜单条目名称。 */
	private static final String labels[] = {
		"\u4eba\u7269\u72b6\u6001", "\u961f\u4f0d\u8c03\u6574", "\u88c5\u5907\u66f4\u6362", "\u7269\u54c1\u9053\u5177", "\u4efb\u52a1\u63d0\u793a" // person_status, team_adjust, equipment_change, items, mission_hint
	};

	/** 布局参数：列表的起始 Y 与行高。 */
	private int startY;
	private int rowHeight;
	/** 每页显示的条目数量。 */
	private int perPage;

	/**
	 * 初始化布局：计算列表起始位置、分页大小等。
	 */
	private final void initLayout()
	{
		int totalHeight = labels.length * GameUtil.lineHeight;
		int contentH = 320 - GameUtil.getBarHeight();
		int availHeight = contentH * 3 / 4;
		// When all labels fit, the rows share the available height evenly. For example, if
		// contentH is 300, availHeight is 225, and five labels get rows of 45 each.
		if (totalHeight <= availHeight)
		{
			layoutFitAll(availHeight);
		}
		else
		{
			layoutFixedWidth(availHeight);
		}
		// Centers the page's rows vertically, since the shift applies after the subtraction. With
		// the numbers above this gives (300 - 5 * 45) / 2 = 37.
		startY = contentH - perPage * rowHeight >> 1;
		// Rounds up, so a partly filled last page still counts. For example, five labels at 4 per
		// page give 2 pages.
		pageCount = (labels.length / perPage);
		if (labels.length % perPage != 0)
		{
			pageCount++;
		}
	}

	/** 条目放不下时：使用标准行高并按可用高度分页。 */
	private final void layoutFixedWidth(int panelHeight)
	{
		this.rowHeight = GameUtil.lineHeight;
		perPage = panelHeight / rowHeight;
	}

	/** 条目全部放得下时：平分可用高度，一页显示全部。 */
	private final void layoutFitAll(int panelHeight)
	{
		this.rowHeight = panelHeight / labels.length;
		perPage = labels.length;
	}

	/**
	 * 重新计算当前页数量。
	 */
	private final void updateVisible()
	{
		// Reset first: currentStart() includes the cursor, so start is then the page start.
		cursor = 0;
		int start = currentStart();
		// Only the last page can hold fewer than perPage rows; five labels at 4 per page leave 1
		// row on page 1.
		visibleCount = Math.min(start + perPage, labels.length) - start;
	}

	/** 获取当前高亮条目的全局索引。 */
	private final int currentStart()
	{
		return pageIndex * perPage + cursor;
	}

	/** 获取当前页的起始索引。 */
	private final int pageStart()
	{
		return pageIndex * perPage;
	}

	/** 是否存在上一页。 */
	private final boolean hasPrevPage()
	{
		return pageIndex > 0;
	}

	/** 是否存在下一页。 */
	private final boolean hasNextPage()
	{
		return pageIndex < pageCount - 1;
	}

	// ========== 绘制与交互 ==========

	/**
	 * 绘制主菜单：列表项、翻页箭头与选中标记。
	 */
	public final void paint(Graphics g, int x, int y)
	{
		GameUtil.drawPanel(g, x, y, 240, 320);
		g.setClip(x, y, 240, 320);
		int x2 = 120;
		int lineY = startY;
		int cur = currentStart();
		int index = pageStart();
		int end = index + visibleCount;
		do
		{
			if (index == end)
			{
				break;
			}
			g.setColor(index == cur ? 0xFFEA8D : 0xEB7A00);
			g.drawString(labels[index], x + x2, y
					+ lineY, Graphics.HCENTER | Graphics.TOP);
			lineY += rowHeight;
			index++;
		} while (true);
		GameUtil.drawArrowSprites(g, x, y, 240, 320, hasPrevPage(), hasNextPage());
		GameUtil.drawArrows(g, x, y, 240, 320, true, true);
		// The marker sits 6 pixels left of the highlighted label's centered text, vertically half
		// a standard line into the cursor's row.
		int textWidth = g.getFont().stringWidth(labels[cur]);
		int markerX = x + (240 - textWidth >> 1) - 6;
		int markerY = y + (startY + cursor * rowHeight + (GameUtil.lineHeight >> 1));
		GameUtil.drawMarker(g, markerX, markerY);
	}

	/** 处理输入：上下切项、左右翻页、确认进入。 */
	public final void update()
	{
		GameCanvas canvas = GameCanvas.getInstance();
		if (canvas.isSelectPressed())
		{
			selectEntry();
			canvas.clearKeyAction();
		}
		else if (canvas.isFireKey())
		{
			// The fire key leaves the menu by closing the canvas overlays; it does not act on the
			// highlighted entry.
			confirmSelection();
			canvas.clearKeyAction();
		}
		else
		{
			int action = canvas.getKeyAction();
			canvas.clearKeyAction();
			switch (action)
			{
			case 1:
				scrollUp();
				break;
			case 3:
				prevPage();
				break;
			case 5:
				nextPage();
				break;
			case 7:
				scrollDown();
				break;
			}
		}
	}

	/** 关闭覆盖层。 */
	private final void confirmSelection()
	{
		GameCanvas.getInstance().closeOverlays();
	}

	// ========== 导航操作 ==========
	/** 向下滚动列表。 */
	private final void scrollDown()
	{
		// The pre-increment's own effect is overwritten, so the net result is cursor + 1, capped
		// at the last visible row.
		cursor = Math.min(++cursor, visibleCount - 1);
	}

	/** 向上滚动列表。 */
	private final void scrollUp()
	{
		cursor = Math.max(--cursor, 0);
	}

	/** 若有下一页则翻到下一页。 */
	private final void nextPage()
	{
		if (hasNextPage())
		{
			pageIndex++;
			updateVisible();
			owner.slideInRight();
		}
	}

	/** 若有上一页则翻到上一页。 */
	private final void prevPage()
	{
		if (hasPrevPage())
		{
			pageIndex--;
			updateVisible();
			owner.slideInLeft();
		}
	}

	/** 选中当前条目并跳转到对应二级面板。 */
	private final void selectEntry()
	{
		// Passes the global index across pages, so the owner receives 0 to 4 in the order of
		// labels.
		owner.openPage(currentStart());
	}

	/** Refresh list and pagination after state changes. */
	public final void refresh()
	{
		// Returns to the first page; updateVisible also puts the cursor back on its first row.
		pageIndex = 0;
		updateVisible();
	}

	public MainMenuPanel(PageManager owner)
	{
		this.owner = owner;
		initLayout();
	}

}
