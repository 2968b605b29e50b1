/*
 * Shows the task hint text for the first party member, paged in a fixed grid of characters.
 * refresh reloads the text from /res/task.bin only when the first party id differs from the one
 * loaded last, then computes the page count from the grid size. paint draws the slice of text for
 * the current page, and update pages left or right or returns home on the fire key. initLayout
 * runs in the constructor and must come before refresh, because the page size comes from the rows
 * and columns it sets.
 */
package com.obvilio.other;

import com.obvilio.game.GameCanvas;
import com.obvilio.game.SaveData;
import com.obvilio.util.GameUtil;
import com.obvilio.util.ResourceLoader;

import javax.microedition.lcdui.Graphics;

/**
 * 任务提示
 */
public class TaskPanel extends Screen
{
    /**
     * 大标题  
     */
    private static String[] titles = {"任务提示"};

    /**
     * 大标题Y坐标
     */
    private int titleY;

    /**
     * 列表的X坐标
     */
    private int listX;

    /**
     * 列表的Y坐标
     */
    private int listY;

    /**
     * 列数 
     */
    private int columns;

    /**
     * 行数 
     */
    private int rows;

    /**
     * 页数 
     */
    private int pageCount;

    /**
     * 页的索引 
     */
    private int pageIndex;

    /**
     * 任务文本 
     */
    private String text;

    /**
     * 加载的ID 
     */
    private int loadedIndex = -1;

    /**
     * 画面管理器
     */
    private PageManager host;

    /**
     * 画面数据重新赋值
     */
    public final void refresh()
    {
        int[] ids = SaveData.getInstance().getPartyIds();
        // loadedIndex starts at -1, so the first refresh always reads the file, and later
        // refreshes reuse the text while the first party id is unchanged.
        if (loadedIndex != ids[0])
        {
            loadedIndex = ids[0];
            text = null;
            text = readTask(ids[0]);
        }
        int length = text.length();
        int perPage = columns * rows;
        // One page holds columns * rows characters, and a remainder adds a page: 500 characters at
        // 14 by 16 (224 per page) give 2 + 1 = 3 pages.
        pageCount = length / perPage;
        if (length % perPage != 0)
        {
            pageCount++;
        }
        pageIndex = 0;
    }

    /**
     * 读取任务文本 
     * @param index int
     * @return String
     */
    private final String readTask(int index)
    {
        try
        {
            int remaining = index;
            // The whole resource is read as one string, and tasks are separated by carriage-return
            // characters (code 13).
            String content = ResourceLoader.readText("/res/task.bin", 0);
            int start = 0;
            int end = -1;
            do
            {
                int left = remaining;
                remaining = left - 1;
                // Each pass uses up one step of the index before advancing to the next line, so an
                // index of 1 returns the first line, 2 the second, and so on.
                if (left <= 0)
                {
                    // The returned task is the part of the current line after its first full-width
                    // colon, up to the line's end.
                    return content.substring(content.indexOf("：", start) + 1, end);
                }
                start = end + 1;
                end = content.indexOf(13, start);
            } 
            while (end != -1);
            // If the index runs past the last line break, a single space is returned, the same as
            // on any exception, so text is never null after refresh.
            return " ";
        }
        catch (Exception ex)
        {
            // Ignore
        }
        return " ";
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
        // 设定背景的范围
        g.setClip(x, y, 240, 320);
        // 设置颜色
        g.setColor(0xFFB400);
        g.drawString(titles[0], x + 120, y + titleY, Graphics.TOP | Graphics.HCENTER);
        // 画面文本
        int offset = pageIndex * rows * columns;
        // offset is the character position where the current page starts, so page 2 at 14 by 16
        // starts at character 448.
        GameUtil.drawTextClipped(g, x + listX, y + listY, GameUtil.chineseCharWidth, GameUtil.lineHeight, text, offset, columns, rows, 0xFFB400);
        g.setColor(0xEB7A00);
        int border = GameUtil.getBorderWidth();
        // The two rules mark off the text area: one just under the title line and one just above
        // the bottom bar.
        g.drawLine(x + border, y + titleY + GameUtil.lineHeight + 1, x + 240 - border, y + titleY + GameUtil.lineHeight + 1);
        g.drawLine(x + border, y + 320 - GameUtil.getBarHeight() - 1, x + 240 - border, y + 320 - GameUtil.getBarHeight() - 1);
        GameUtil.drawArrows(g, x, y, 240, 320, false, true);
        // 显示箭头图标
        GameUtil.drawArrowSprites(g, x, y, 240, 320, hasPrevPage(), hasNextPage());
    }

    /**
     * 按键处理 
     */
    public final void update()
    {
        GameCanvas canvas = GameCanvas.getInstance();
        // FIRE按钮
        if (canvas.isFireKey())
        {
            closeTask();
            canvas.clearKeyAction();
            return;
        }
        int action = canvas.getKeyAction();
        canvas.clearKeyAction();
        switch (action)
        {
            case 3:
                prevPage();
                break;
            case 5:
                nextPage();
                break;
        }
    }

    /**
     * 下一页 
     */
    private final void nextPage()
    {
        if (hasNextPage())
        {
            pageIndex++;
            // Only the page index changes here; paint uses it to pick the next slice of text.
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
            host.slideInLeft();
        }
    }

    /**
     * 任务提示关闭处理 
     */
    private final void closeTask()
    {
        // 返回主画面
        host.goHome();
    }

    /**
     * 是否有上一页
     * @return boolean 是：True
     */
    private final boolean hasPrevPage()
    {
        return pageIndex > 0;
    }

    /**
     * 是否有下一页
     * @return boolean 是：True
     */
    private final boolean hasNextPage()
    {
        return pageIndex < pageCount - 1;
    }

    /**
     * 初始化配置的坐标 
     */
    private final void initLayout()
    {
        int titleTop = GameUtil.getBorderWidth() + 4;
        int available = 320 - GameUtil.getBarHeight() - titleTop;
        int lineH = GameUtil.lineHeight;
        int fitRows = available / lineH;
        // Because + binds tighter than >>, the whole sum titleTop plus the leftover space below
        // the last full row is halved.
        titleY = titleTop + (available - fitRows * lineH) >> 1;
        listY = titleY + (lineH << 1);
        // Two rows are reserved for the title and the gap under it, matching listY two lines below
        // titleY.
        rows = fitRows - 2;
        columns = 240 / GameUtil.chineseCharWidth - 1;
        // columns leaves one character of slack, and listX centres the grid: with a character
        // width of 16, columns is 14 and listX is (240 - 224) >> 1 = 8.
        listX = 240 - columns * GameUtil.chineseCharWidth >> 1;
    }

    /**
     * Constructor 
     * @param host PageManager 
     */
    public TaskPanel(PageManager host)
    {
        this.host = host; 
        initLayout();
    }
}
