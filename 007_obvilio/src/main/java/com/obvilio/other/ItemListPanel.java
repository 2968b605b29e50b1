/*
 * Lists the stages whose cleared flag is set and lets the player toggle each one's unlocked flag,
 * drawn as a checkbox, before confirming. refresh gathers the cleared stage indexes into
 * selectedIndexes and splits them into pages of rowsPerPage rows; pageIndex and cursor address
 * that array, and paint and chooseItem read stage numbers through it. update sends key input to
 * cursor, page, toggle and confirm actions, and ignores keys while a MessageBox is open until
 * onSelect clears it. Confirming returns home only when the total count of set unlocked flags is
 * from one to three.
 */
package com.obvilio.other;

import com.obvilio.data.Database;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.SaveData;
import com.obvilio.gameUtil.MessageBox;
import com.obvilio.gameUtil.SelectListener;
import com.obvilio.util.GameUtil;

import javax.microedition.lcdui.Graphics;

/**
 * 战斗人员配置画面
 */
public class ItemListPanel extends Screen implements SelectListener
{
    /**
     * 上级容器 
     */
    private PageManager host;

    /**
     * 战斗配置 
     */
    private int[] selectedIndexes;

    /**
     * 选中配置的数量 
     */
    private int selectedCount;

    /**
     * 页的总数 
     */
    private int pageCount;

    /**
     * 页的索引 
     */
    private int pageIndex;

    /**
     * 当前页中项目的个数 
     */
    private int pageItemCount;

    /**
     * 当前页内的游标 
     */
    private int cursor;

    /**
     * 消息 
     */
    private static final String[] messages = {"战斗人员调整", "战斗人员不能小于1", "战斗人员不能大于3"};

    /**
     * 消息窗口 
     */
    private MessageBox dialog;

    /**
     * 标题的Y坐标 
     */
    private int topY;

    /**
     * 第一行的Y坐标 
     */
    private int firstRowY;

    /**
     * 每行的高度 
     */
    private int rowHeight;

    /**
     * 页内的行数 
     */
    private int rowsPerPage;


    /**
     * checkbox的X坐标 
     */
    private int boxX;

    /**
     * 标题文本的X坐标 
     */
    private int textX;

    /**
     * 刷新屏幕数据
     */
    public final void refresh()
    {
        // Only stages with a cleared flag are listed; selectedIndexes, sized by the equip count in
        // initLayout, receives their indexes in ascending order, so the cleared flag array must
        // not be longer than that count.
        boolean[] flags = SaveData.getInstance().getClearedFlags();
        int length = flags.length;
        selectedCount = 0;
        for (int i = 0; i < length; i++)
        {
            if (flags[i])
            {
                selectedIndexes[selectedCount++] = i;
            }
        }
        pageCount = 0;
        // The page count is a ceiling division: 7 listed stages at 5 rows per page give 1 page
        // plus 1 for the remainder, so 2.
        pageCount = selectedCount / rowsPerPage;
        if (selectedCount % rowsPerPage != 0)
        {
            pageCount++;
        }
        // pageIndex is kept as it was, and the rows on that page are recomputed from the new
        // selectedCount.
        resetPage();
    }

    /**
     * 初始化页 
     */
    private final void resetPage()
    {
        cursor = 0;
        int start = selectedIndex();
        // cursor is zeroed first so selectedIndex() yields the page start. With 7 stages, 5 rows
        // and pageIndex 1, start is 5 and pageItemCount is min(10, 7) - 5 = 2.
        pageItemCount = Math.min(start + rowsPerPage, selectedCount) - start;
    }

    /**
     * 获得选中的索引 
     * @return int 选中索引
     */
    private final int selectedIndex()
    {
        return pageIndex * rowsPerPage + cursor;
    }

    /**
     * 获得当前页的起始索引 
     * @return int 起始索引
     */
    private final int pageStartIndex()
    {
        return pageIndex * rowsPerPage;
    }

    /**
     * 是否有上一页 
     * @return boolean 是否有上一页
     */
    private final boolean hasPrevPage()
    {
        return pageIndex > 0;
    }

    /**
     * 是否有下一页
     * @return boolean 是否有下一页
     */
    private final boolean hasNextPage()
    {
        return pageIndex < pageCount - 1;
    }

    /**
     * 画面
     * @param g Graphics
     * @param x int ：左上角x
     * @param y int ：左上角y
     */
    public final void paint(Graphics g, int x, int y)
    {
        GameUtil.drawPanel(g, x, y, 240, 320);
        g.setClip(x, y, 240, 320);
        g.setColor(0xFFB400);
        g.drawString(messages[0], x + 120, y + topY, Graphics.TOP | Graphics.HCENTER);
        SaveData saveData = SaveData.getInstance();
        boolean[] flags = saveData.getUnlockedFlags();
        int rowY = firstRowY;
        int cursorIndex = selectedIndex();
        int index = pageStartIndex();
        int end = index + pageItemCount;
        // The loop stops when index reaches end, so a page with zero items draws no rows.
        do
        {
            if (index == end)
            {
                break;
            }
            int item = selectedIndexes[index];
            // The checkbox shows the unlocked flag of the stage number stored in the list, not the
            // flag at the list position.
            drawCheckBox(g, x + boxX, y + rowY, flags[item]);
            g.setColor(index == cursorIndex ? 0xFFEA8D : 0xEB7A00);
            g.drawString(saveData.getStage(item).getName(), x + textX, y + rowY, Graphics.TOP
                    | Graphics.HCENTER);
            rowY += rowHeight;
            index++;
        } while (true);
        if (dialog != null)
        {
            dialog.paintState(g);
        }
        GameUtil.drawArrows(g, x, y, 240, 320, true, true);
        GameUtil.drawArrowSprites(g, x, y, 240, 320, hasPrevPage(), hasNextPage());
    }

    /**
     * 画面
     * @param g Graphics
     * @param x int
     * @param y int
     * @param checked boolean：是否选中
     */
    private final void drawCheckBox(Graphics g, int x, int y, boolean checked)
    {
        int half = GameUtil.lineHeight >> 1;
        int size = half;
        // The box is half a line high and wide, centred vertically in the row: with a line height
        // of 16 it is an 8 by 8 square whose top sits at y + 4 - 1 = y + 3.
        int top = y + (GameUtil.lineHeight - half >> 1) - 1;
        g.setColor(0xFFFFFF);
        g.drawRect(x, top, size, half);
        if (checked)
        {
            g.setColor(0xFF0000);
            // The fill is inset by one pixel so the white outline stays visible around the red
            // mark.
            g.fillRect(x + 1, top + 1, size - 1, half - 1);
        }
    }

    /**
     * 按键处理
     */
    public final void update()
    {
        // While a message box is shown, keys are neither acted on nor cleared here; onSelect
        // removes the box.
        if (hasDialog())
        {
            return;
        }
        GameCanvas canvas = GameCanvas.getInstance();
        // The select key is checked before the fire key, and each branch clears the key action so
        // one press is handled once.
        if (canvas.isSelectPressed())
        {
            chooseItem();
            canvas.clearKeyAction();
            return;
        }
        if (canvas.isFireKey())
        {
            confirm();
            canvas.clearKeyAction();
            return;
        }
        // The action code is read and then cleared before the switch, so codes other than 1, 3, 5
        // and 7 are dropped as well.
        int action = canvas.getKeyAction();
        canvas.clearKeyAction();
        switch (action)
        {
            case 1:
                prevItem();
                break;
            case 3:
                prevPage();
                break;       
            case 5:
                nextPage();
                break;     
            case 7:
                nextItem();
                break;
        }
    }

    /**
     * 选择当前战斗人员
     */
    private final void chooseItem()
    {
        // A page with no rows has nothing to toggle, and selectedIndex() would not point at a
        // listed stage.
        if (pageItemCount <= 0)
        {
            return;
        }
        int index = selectedIndex();
        // The toggle goes through selectedIndexes, so it changes the unlocked flag of the real
        // stage number.
        SaveData.getInstance().toggleUnlocked(selectedIndexes[index]);
    }

    /**
     * 获得选中的战斗人员数量
     * @return int
     */
    private final int countSelected()
    {
        boolean[] flags = SaveData.getInstance().getUnlockedFlags();
        int length = flags.length;
        int count = 0;
        for (int index = 0; index < length; index++)
        {
            if (flags[index])
            {
                count++;
            }
        }
        return count;
    }

    /**
     * 确认
     */
    private final void confirm()
    {
        // The count covers every unlocked flag, including stages not shown in this list.
        int count = countSelected();
        if (count < 1)
        {
            showMessage(messages[1]);
        }
        else if (count > 3)
        {
            showMessage(messages[2]);
        }
        else
        {
            host.goHome();
        }
    }

    /**
     * 显示 消息
     * @param message String 消息
     */
    private final void showMessage(String message)
    {
        // Passing this registers the panel as the listener, so closing the box calls onSelect,
        // which clears dialog and lets update handle keys again.
        dialog = MessageBox.getInstance(this);
        dialog.showText(message);
    }

    /**
     * 是否有消息窗口 
     * @return boolean 
     */
    private final boolean hasDialog()
    {
        return dialog != null;
    }

    /**
     * 消息窗口选择事件 
     * @param selected int 关闭并选择按钮的索引
     */
    public void onSelect(int selected)
    {
        dialog = null;
    }

    /**
     * 下一个战斗人员 
     */
    private final void nextItem()
    {
        // The pre-increment moves the cursor by one, and the minimum keeps it on the last row of
        // the current page.
        cursor = Math.min(++cursor, pageItemCount - 1);
    }

    /**
     * 上一个战斗人员 
     */
    private final void prevItem()
    {
        cursor = Math.max(--cursor, 0);
    }

    /**
     * 下一页 
     */
    private final void nextPage()
    {
        if (hasNextPage())
        {
            pageIndex++;
            resetPage();
            // The slide starts only after the page state is reset, so the new page's row count is
            // ready for the next paint.
            host.slideInRight();
        }
    }

    /**
     * 上一页 
     */
    private final void prevPage()
    {
        if (hasPrevPage())
        {
            pageIndex--;
            resetPage();
            host.slideInLeft();
        }
    }

    /**
     * 初始化布局 
     */
    private final void initLayout()
    {
        // The list holds at most one slot for each equip entry, which bounds how many stages
        // refresh can store.
        selectedIndexes = new int[Database.getInstance().getEquipCount()];
        int available = 320 - GameUtil.getBarHeight();
        int panelHeight = available * 3 / 4;
        rowHeight = GameUtil.lineHeight;
        int adjustedHeight = panelHeight;
        int rows = adjustedHeight / rowHeight;
        // The shift applies to the difference, so the title is placed halfway into the space left
        // after whole rows: with 300 available pixels and a line height of 16, the panel is 225
        // high and holds 14 rows, and topY is (300 - 224) >> 1 = 38.
        topY = available - rows * rowHeight >> 1;
        firstRowY = topY + (rowHeight << 1);
        // Two rows are kept for the title and the gap below it, so firstRowY starts two rows below
        // topY; in the example above, 12 rows per page starting at y 70.
        rowsPerPage = rows - 2;
        boxX = 80;
        textX = 120;
    }

    /**
     * Constructor 
     * @param host PageManager 上级容器
     */
    public ItemListPanel(PageManager host)
    {
        this.host = host;
        initLayout();
    }
}
