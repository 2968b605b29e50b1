/*
 * Shows the bag as a paged list of save-data skill-list rows, with a scrolling description of the
 * selected row along the bottom. Each row is drawn with its name from the database and its count.
 * update reads keys only in state 0. The select key opens a menu of cleared-slot characters (state
 * 1), and the menu's onFinish uses the item on the chosen character, rebuilds paging and opens a
 * message box (state 2); onSelect then returns to state 0. Page, cursor, itemsOnPage and pageCount
 * are all derived from itemCount and rowsPerPage. initLayout sets rowsPerPage in the constructor,
 * and refresh, which the page manager calls on every page, loads the count and resets paging.
 */
package com.obvilio.other;

import com.obvilio.data.Database;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.PlayerState;
import com.obvilio.game.SaveData;
import com.obvilio.gameUtil.Listener;
import com.obvilio.gameUtil.MessageBox;
import com.obvilio.gameUtil.PagedMenu;
import com.obvilio.gameUtil.SelectListener;
import com.obvilio.util.GameUtil;

import javax.microedition.lcdui.Graphics;

public class BagPage extends Screen
    implements Listener, SelectListener
{
    /**
     * Index use below: 0 and 1 are column headers, 2 is the success message, 3 is the description
     * for an empty bag, 4 is the menu title, 5 and 6 prefix HP and MP, 7 separates a current value
     * from its maximum, and 8 spaces the HP part from the MP part.
     */
    private static final String[] labels =
            new String[] { "名称", "数量", "使用成功", "", "请选择", "血量：", "精力：", "/", "  " };
    // 当前状态
    private int state;
    // 当前所在页下标
    private int selectedIndex;
    // 总页数
    private int pageCount;
    // 当前页条目数
    private int itemsOnPage;
    // 当前页选定游标
    private int cursor;
    // 游戏背包内总条目数量
    protected int itemCount;
    // 选定描述
    private String description;
    private MessageBox dialog;
    private PagedMenu menu;
    // 描述滚动位置
    private int scrollX;
    private int footerY;
    // 描述最小位置
    private int scrollMinX;
    private int nameX;
    private int valueX;
    private int headerY;
    // 列表首行y坐标
    private int rowStartY;
    // 每页可显示条目数
    private int rowsPerPage;
    // 列表一项高
    private int rowHeight;
    private PageManager manager;

    /**
     * The order matters: overlays are painted after the rows and description so the menu and
     * message box cover them. drawDescription also advances the marquee, so every paint call moves
     * the text.
     */
    public final void paint( Graphics g, int x, int y )
    {
        // 背景面板
        drawBackground( g, x, y );
        // 绘制顶部，标签
        drawFrame( g, x, y );
        // 绘制记录
        drawRows( g, x, y );
        // 绘制描述
        drawDescription( g, x, y );
        // 绘制浮层（菜单、消息面板）
        drawOverlays( g );
        // 绘制底部，页箭头
        drawFooter( g, x, y );
    }

    /**
     * 更新
     */
    public final void update()
    {
        // States 1 and 2 read no keys here; they end through onFinish, onCancel, onSelect or
        // refresh.
        switch ( state )
        {
        case 0:
            handleInput();
            break;
        }
    }

    /**
     * Callback of the character menu. menu is dropped first so drawOverlays stops painting it, and
     * index is the chosen row of the list built in openMenu.
     */
    public void onFinish( int index )
    {
        menu = null;
        switch ( state )
        {
        case 1:
            // 使用菜单选择立即生效
            useItem( index );
            break;
        }
    }

    /**
     * Callback of the success message box: clearing dialog hides it, and state 0 lets handleInput
     * run again.
     */
    public void onSelect( int index )
    {
        dialog = null;
        setIdle();
    }

    /**
     * 对选中角色使用当前物品
     * 
     * @param idx
     *            选中角色在菜单中的序号
     */
    private final void useItem( int idx )
    {
        SaveData sd = SaveData.getInstance();
        boolean[] buf = sd.getClearedFlags();
        int cnt = buf.length;
        // The menu listed only cleared slots, in flag order, so idx is mapped back to a slot by
        // counting set flags. With flags {true, false, true} and idx 1, i = 0 takes idx to 0 and i
        // = 2 takes it to -1 and breaks, giving slot 2.
        int i = 0;
        // 本质上是第几个存档
        for ( ; i < cnt; i++ )
        {
            if ( buf[i] )
            {
                idx--;
                if ( idx < 0 )
                {
                    break;
                }
            }
        }
        // 当前角色
        PlayerState ps = sd.getStage( i );
        // 当前条目下标
        i = currentIndex();
        // 使用物品
        ps.useItem( sd.getSkillList()[i][0] );
        // 更新页
        refreshKeepingCursor();
        // 提示使用成功
        openMessage();
    }

    /**
     * 消息状态
     */
    private final void openMessage()
    {
        // State 2 stops handleInput from running until onSelect; this page is passed as the box's
        // listener.
        state = 2;
        dialog = MessageBox.getInstance( this );
        dialog.showText( labels[2] );
    }

    /**
     * Backing out of the character menu uses nothing and returns to idle.
     */
    public void onCancel()
    {
        menu = null;
        setIdle();
    }

    /**
     * Full reset for entering the page: idle state, a fresh count, the first page and the first
     * row.
     */
    public final void refresh()
    {
        setIdle();
        loadCount();
        resetPage();
    }

    /**
     * 更新内容，不重置指针位置
     */
    public final void refreshKeepingCursor()
    {
        // Used after an item is consumed, when the count may have dropped, so page and cursor are
        // clamped instead of reset.
        loadCount();
        computePageCount();
        // 选定页不超过最后一页
        selectedIndex = Math.max( 0, Math.min( selectedIndex, pageCount - 1 ) );
        computeItemsOnPage();
        // 选定项不超过本页末项
        cursor = Math.min( cursor, itemsOnPage - 1 );
        refreshDescription();
    }

    /**
     * 重载物品数量
     */
    private final void loadCount()
    {
        // itemCount is the number of rows in the skill list; every paging value is derived from
        // it.
        itemCount = SaveData.getInstance().getSkillListSize();
    }

    /**
     * 设置页为初始
     */
    private final void resetPage()
    {
        // pageCount and the page index must be set before computeItemsOnPage reads them; the
        // description is fetched last because it needs the final index.
        computePageCount();
        selectedIndex = 0;
        cursor = 0;
        computeItemsOnPage();
        refreshDescription();
    }

    /**
     * 计算总页数
     */
    private final void computePageCount()
    {
        // Ceiling division: 13 items at 5 per page give 13 / 5 = 2, plus one for the remainder 3,
        // so 3 pages. 0 items give 0 pages.
        pageCount = itemCount / rowsPerPage;
        if ( itemCount % rowsPerPage != 0 )
        {
            pageCount++;
        }
    }

    /**
     * 处理用户输入事件
     */
    private final void handleInput()
    {
        // Each branch clears the key action after acting on it, so one press acts once. Select is
        // tested before fire, so if both report pressed only the menu opens.
        GameCanvas gc = GameCanvas.getInstance();
        // 消耗掉select键的单击
        if ( gc.isSelectPressed() )
        {
            openMenu();
            gc.clearKeyAction();
            return;
        }
        if ( gc.isFireKey() )
        {
            // 返回
            leave();
            gc.clearKeyAction();
            return;
        }
        else
        {
            // Actions 1 and 7 move the cursor within the page, and 3 and 5 turn the page; any
            // other action is read and discarded.
            int key = gc.getKeyAction();
            gc.clearKeyAction();
            switch ( key )
            {
            case 1:
                selectUp();
                break;
            case 7:
                selectDown();
                break;
            case 3:
                moveUp();
                break;
            case 5:
                moveDown();
                break;
            }
        }
    }

    /**
     * 聚焦滚动菜单，用于使用物品，context -> 选择物品 -> 选择角色
     */
    private final void openMenu()
    {
        // An empty bag has no current row for useItem to consume, so the menu is not opened and
        // state stays 0.
        if ( isEmpty() )
        {
            // 没东西，不让使用
            return;
        }
        // The field is set here, before the local int[] named state below shadows it for the rest
        // of the method.
        state = 1;
        SaveData sd = SaveData.getInstance();
        // list and info are sized by countClearedStages but filled once per set flag, so the two
        // counts are expected to agree.
        int cnt = sd.countClearedStages();
        // 标签数组
        String[] list = new String[cnt];
        // 附加信息数组
        String[] info = new String[cnt];
        boolean[] buf = sd.getClearedFlags();
        int len = buf.length;
        int i, k = 0;
        PlayerState ps;
        int[] state;
        // Rows are added in flag order, and useItem relies on that order to map the chosen row
        // back to a slot.
        for ( i = 0; i < len; i++ )
        {
            if ( buf[i] )
            {
                // 如果打通了
                ps = sd.getStage( i );
                // 血、精上限
                state = ps.getStats();
                // 显示信息
                StringBuffer sb = GameUtil.getTextBuffer();
                // The text reads labels[5], hp, labels[7], max hp, labels[8], labels[6], mp,
                // labels[7], max mp. The maxima are indexes 0 and 1 of getStats.
                sb.append( labels[5] );
                // 血
                sb.append( ps.getHp() );
                sb.append( labels[7] );
                sb.append( state[0] );
                sb.append( labels[8] );
                sb.append( labels[6] );
                // 精
                sb.append( ps.getMp() );
                sb.append( labels[7] );
                sb.append( state[1] );
                info[k] = sb.toString();
                // 角色名称
                list[k++] = sd.getStage( i ).getName();
            }
        }
        // This page is passed as the menu's listener; the chosen row later arrives in onFinish.
        menu = PagedMenu.getInstance( this );
        menu.showPaged( list, labels[4], info );
    }

    private final void setIdle()
    {
        state = 0;
    }

    /**
     * The cursor is kept when paging back; it fits because every earlier page is full.
     */
    private final void moveUp()
    {
        if ( hasPageUp() )
        {
            selectedIndex--;
            computeItemsOnPage();
            refreshDescription();
        }
    }

    private final boolean hasPageUp()
    {
        // 有上一页
        return selectedIndex > 0;
    }

    private final void moveDown()
    {
        if ( hasPageDown() )
        {
            selectedIndex++;
            computeItemsOnPage();
            refreshDescription();
        }
    }

    private final boolean hasPageDown()
    {
        return selectedIndex < pageCount - 1;
    }

    private final void selectUp()
    {
        if ( hasSelectUp() )
        {
            cursor--;
            refreshDescription();
        }
    }

    private final boolean hasSelectUp()
    {
        return cursor > 0;
    }

    private final void selectDown()
    {
        if ( hasSelectDown() )
        {
            cursor++;
            refreshDescription();
        }
    }

    private final boolean hasSelectDown()
    {
        return cursor < itemsOnPage - 1;
    }

    private final boolean isEmpty()
    {
        return itemCount == 0;
    }

    /**
     * 获得当前条目下标
     */
    private final int currentIndex()
    {
        // 前面的页的所有条目数量 + 当前页游标
        return selectedIndex * rowsPerPage + cursor;
    }

    private final void leave()
    {
        manager.goHome();
    }

    /**
     * 刷新条目描述
     */
    private final void refreshDescription()
    {
        // Called after every change of page, cursor or count, so the marquee text follows the
        // selection.
        if ( isEmpty() )
        {
            description = labels[3];
        }
        else
        {
            // 当前条目下标
            int idx = currentIndex();
            byte[][] list = SaveData.getInstance().getSkillList();
            Database db = Database.getInstance();
            description = db.getSkill( list[idx][0] ).getDescription();
            // 向左滑动出框外
            scrollMinX = -GameCanvas.getInstance().getFont().stringWidth( description );
            // The marquee restarts at the right edge, x 240, and wraps once the text has fully
            // passed x 0, which is at minus its width.
            scrollX = 240;
        }
    }

    /**
     * 计算当前页条目数
     */
    private final void computeItemsOnPage()
    {
        // 前面的页的条目数量
        int cnt = selectedIndex * rowsPerPage;
        // Example with 13 items and 5 per page: page 2 starts at row 10, and 10 + 5 exceeds 13, so
        // it holds 3 rows; pages 0 and 1 hold 5.
        if ( cnt + rowsPerPage > itemCount )
        {
            // 如果本页不满
            itemsOnPage = itemCount - cnt;
        }
        else
        {
            // 和每页数量一样
            itemsOnPage = rowsPerPage;
        }
    }

    private final void drawFooter( Graphics g, int x, int y )
    {
        // The page arrows show whether an earlier or a later page exists.
        GameUtil.drawArrowSprites( g, x, y, 240, 320, hasPageUp(), hasPageDown() );
    }

    private final void drawFrame( Graphics g, int x, int y )
    {
        g.setClip( x, y, 240, 320 );
        // 顶部
        g.setColor( 16757760 );
        g.drawString( labels[0], x + nameX, y + headerY, Graphics.TOP | Graphics.LEFT );
        g.drawString( labels[1], x + valueX, y + headerY, Graphics.TOP | Graphics.HCENTER );
        // 顶部线
        g.setColor( 15432192 );
        int bw = GameUtil.getBorderWidth();
        // The header rule sits one line height below the header text, and the two footer rules
        // bracket the one-line description strip at footerY.
        g.drawLine( x + bw, y + headerY + GameUtil.lineHeight, x + 240 - bw, y + headerY + GameUtil.lineHeight );
        // 底部线
        g.drawLine( x + bw, y + footerY - 1, x + 240 - bw, y + footerY - 1 );
        g.drawLine( x + bw, y + footerY + GameUtil.lineHeight + 1, x + 240 - bw,
                y + footerY + GameUtil.lineHeight + 1 );
        GameUtil.drawArrows( g, x, y, 240, 320, true, true );
    }

    private final void drawRows( Graphics g, int x, int y )
    {
        // Only the current page's slice is drawn, from firstRow up to firstRow + itemsOnPage.
        // Column 0 of each row is looked up for the name, and column 1 is printed as the count.
        int firstRow = selectedIndex * rowsPerPage;
        int i = firstRow;
        // 末尾下一项
        int limit = firstRow + itemsOnPage;
        int select = firstRow + cursor;
        int cy = rowStartY;
        int rh = rowHeight;
        int lx = nameX;
        int vx = valueX;
        Database db = Database.getInstance();
        byte[][] list = SaveData.getInstance().getSkillList();
        g.setClip( 0, 0, 240, 320 );
        while ( i != limit )
        {
            // 选中文字亮调，否则暗调
            g.setColor( ( i == select ) ? 16771725 : 15432192 );
            g.drawString( db.getSkill( list[i][0] ).getName(), x + lx, y + cy, Graphics.TOP | Graphics.LEFT );
            g.drawString( String.valueOf( list[i][1] ), x + vx, y + cy, Graphics.TOP | Graphics.HCENTER );
            cy += rh;
            // 下一行
            i++;
        }
    }

    private final void drawBackground( Graphics g, int x, int y )
    {
        GameUtil.drawPanel( g, x, y, 240, 320 );
    }

    private final void drawDescription( Graphics g, int x, int y )
    {
        int bw = GameUtil.getBorderWidth();
        g.setColor( 16757760 );
        // The clip is inset by the border width on both sides, so the marquee text disappears at
        // the frame edge.
        g.setClip( x + bw, y + 0, 240 - ( bw << 1 ), 320 );
        g.drawString( description, x + scrollX, y + footerY, Graphics.TOP | Graphics.LEFT );
        // 向左移
        scrollX -= 5;
        if ( scrollX < scrollMinX )
        {
            // 出去再回来
            scrollX = 240;
        }
    }

    private final void drawOverlays( Graphics g )
    {
        // The menu is painted before the dialog, so the dialog stays on top if both exist.
        if ( menu != null )
            menu.render( g );
        if ( dialog != null )
            dialog.paintState( g );
    }

    /**
     * 计算布局参数
     */
    private final void initLayout()
    {
        // 标签x偏移
        nameX = 24;
        // 数量x偏移
        valueX = 192;
        // 标签y偏移
        headerY = GameUtil.getBorderWidth() + 3;
        // 起始y行
        rowStartY = headerY + GameUtil.lineHeight;
        // 底部bar高
        int footerHeight = GameUtil.getBarHeight();
        // 底部标题y坐标
        footerY = 320 - GameUtil.lineHeight - footerHeight;
        // 总体高
        int dh = 320 - rowStartY - footerHeight - GameUtil.lineHeight;
        // 单项高
        rowHeight = GameUtil.lineHeight;
        // 最大项数
        int cnt = dh / rowHeight;
        // Height that does not fill a whole row is split above and below the rows. With dh 250 and
        // rowHeight 16, 15 rows fit and the 10 spare pixels move the first row down 5.
        rowStartY += ( dh - rowHeight * cnt ) >> 1;
        rowsPerPage = cnt;
    }

    public BagPage( PageManager manager )
    {
        // Layout uses only fixed sizes, so it runs once here; the paging fields stay zero until
        // refresh.
        this.manager = manager;
        // 计算布局参数
        initLayout();
    }
}
