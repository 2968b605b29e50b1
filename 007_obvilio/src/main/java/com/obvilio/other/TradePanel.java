/*
 * Runs a shop screen on top of any DealerBase: a paged list of names and prices, a quantity
 * dialog, and a result message. The state field selects the mode (0 list, 1 quantity, 2 message),
 * and paint both draws and reads keys for that mode in one call. List positions are global
 * indexes, pageIndex * rowsPerPage + cursor, passed straight to the dealer. After a trade, refresh
 * re-reads the dealer's count and clamps the page and cursor. A ticker along the bottom scrolls
 * the selected item's name.
 */
package com.obvilio.other;

import com.obvilio.game.GameCanvas;
import com.obvilio.game.SaveData;
import com.obvilio.gameUtil.MessageBox;
import com.obvilio.gameUtil.SelectListener;
import com.obvilio.util.GameUtil;

import javax.microedition.lcdui.Graphics;

/**
 * 交易界面
 */
public class TradePanel implements SelectListener
{
    /**
     * 交易公告条水平X坐标 
     */
    private int tickerX;
    
    /**
     * 交易公告条Y坐标 
     */
    private int bottomY;
    
    /**
     * 交易公告条滚动的最小X坐标 
     */
    private int tickerMinX;

    /**
     * 列表的名称的X坐标 
     */
    private int nameX;

    /**
     * 列表的价格的X坐标 
     */
    private int priceX;

    /**
     * 列表表头Y坐标 
     */
    private int headerY;

    /**
     * 列表Y坐标 
     */
    private int listY;

    /**
     * 每页的行数 
     */
    private int rowsPerPage;

    /**
     * 每个列表框的高度 
     */
    private int rowHeight;

    /**
     * 余额Y坐标 
     */
    private int balanceY;

    /**
     * X坐标 
     */
    private int dialogX;
    
    /**
     * Y坐标 
     */
    private int dialogY;
    
    /**
     * 边宽 
     */
    private int dialogWidth;
    
    /**
     * 高度 
     */
    private int dialogHeight;
    
    /**
     * Y坐标 
     */
    private int messageY1;
    
    /**
     * Y坐标 
     */
    private int messageY2;
    
    /**
     * Y坐标 
     */
    private int messageY3;

    /**
     * 操作状态 (0：列表，1：交易数量，2：结果消息)
     */
    private int state;

    /**
     * 交易继承类 
     */
    private DealerBase dealer;

    /**
     * 当前页的索引 
     */
    private int pageIndex;

    /**
     * 总页数(N)
     */
    private int pageCount;

    /**
     * 当前页的个数 
     */
    private int pageItemCount;

    /**
     * 当前选中的cursor 
     */
    private int cursor;

    /**
     * 列表总数
     */
    protected int itemCount;

    /**
     * 交易公告条公告内容 
     */
    private String tickerText;

    /**
     * 交易数量 
     */
    protected int quantity;

    /**
     * 最少可交易数量 
     */
    private int minQuantity;

    /**
     * 最多可交易数量
     */
    private int maxQuantity;

    /**
     * 消息框类 
     */
    MessageBox dialog;

    /**
     * 预定义消息
     */
    private static final String[] labels = {"交易成功！", "名称", "价格", ""};

    /**
     * 初始化布局 
     */
    private final void initLayout()
    {
        nameX = 24;
        priceX = 192;
        int headerTop = GameUtil.getBorderWidth() + 3;
        int listTop = headerTop + GameUtil.lineHeight;
        headerY = headerTop;
        int balanceTop = GameUtil.getBorderWidth() + GameUtil.lineHeight;
        balanceY = 320 - balanceTop;
        int bottomTop = Math.max(GameUtil.getBarHeight(), balanceTop) + GameUtil.lineHeight;
        bottomY = 320 - bottomTop;
        int available = 320 - listTop - bottomTop;
        rowHeight = GameUtil.lineHeight;
        int rows = available / rowHeight;
        // The list is centred vertically in the space between the header and the bottom area by
        // half the leftover pixels: 200 available pixels at 16 per row give 12 rows and a 4-pixel
        // offset.
        listY = listTop + (available - rows * rowHeight >> 1);
        rowsPerPage = rows;

        dialogWidth = 200;
        dialogHeight = 240;
        // The dialog is centred on the 240 by 320 screen, and its three text lines sit at one, two
        // and three quarters of its height.
        dialogX = 240 - dialogWidth >> 1;
        dialogY = 320 - dialogHeight >> 1;
        int quarter = dialogHeight / 4;
        messageY1 = quarter;
        messageY2 = messageY1 + quarter;
        messageY3 = messageY2 + quarter;
    }

    /**
     * 画面
     * @param g Graphics
     */
    public final void paint(Graphics g)
    {
        paintAll(g);
        // Input is handled during painting: list keys in state 0, quantity keys in state 1 after
        // the dialog is drawn. State 2 only draws the message box, whose own listener call ends
        // it.
        switch (state)
        {
            case 0:
                handleListInput();
                break;
            case 1:
                paintQuantityDialog(g);
                handleQuantityInput();
                break;
            case 2:
                paintConfirmDialog(g);
                break;
        }
    }

    /**
     * 退出处理
     */
    private final void exitScreen()
    {
        GameCanvas.getInstance().closeOverlays();
    }

    /**
     * 消息窗口选择事件
     * @param selected int 操作选中
     */
    public void onSelect(int selected)
    {
        dialog = null;
        switch (state)
        {
            // Only the message state returns to the list; a message box shown in another state is
            // just cleared.
            case 2:
                showList();
                break;
        }
    }

    /**
     * 获得当前选中的列表索引
     * @return int 当前选中的列表索引
     */
    private final int selectedIndex()
    {
        return pageIndex * rowsPerPage + cursor;
    }

    /**
     * 设定交易继承类 
     * @param dealer DealerBase 交易继承类
     */
    private final void setDealer(DealerBase dealer)
    {
        this.dealer = dealer;
        // Layout must come first because reset divides by rowsPerPage. fetchCount must come before
        // reset so the page count uses the dealer's real item count.
        initLayout();
        showList();
        fetchCount();
        reset();
    }

    /**
     * 刷新屏幕数据
     */
    private final void refresh()
    {
        fetchCount();
        updatePageCount();
        // Clamping keeps the page valid when the list shrinks after a trade. With no items,
        // pageCount is 0, min gives -1 and max lifts it back to 0.
        pageIndex = Math.max(0, Math.min(pageIndex, pageCount - 1));
        computePageItems();
        // The cursor is limited to the last row of the recomputed page.
        cursor = Math.min(cursor, pageItemCount - 1);
        // The ticker restarts at the right edge with the name at the new selection.
        updateTicker();
    }

    /**
     * 列表总数
     */
    private final void fetchCount()
    {
        itemCount = dealer.getCount();
    }

    /**
     * 重置到第一页
     */
    private final void reset()
    {
        updatePageCount();
        pageIndex = 0;
        cursor = 0;
        computePageItems();
        updateTicker();
    }

    /**
     * 页数
     */
    private final void updatePageCount()
    {
        pageCount = itemCount / rowsPerPage;
        if (itemCount % rowsPerPage != 0)
        {
            pageCount++;
        }
    }

    /**
     * 切换至列表显示状态 
     */
    private final void showList()
    {
        state = 0;
    }

    /**
     * 列表是否为空
     * @return boolean
     */
    private final boolean isEmpty()
    {
        return itemCount == 0;
    }

    /**
     * 进入交易量操作
     */
    private final void enterQuantity()
    {
        if (isEmpty())
        {
            return;
        }
        state = 1;
        int index = selectedIndex();
        minQuantity = dealer.getQuantityMode(index);
        maxQuantity = dealer.getMaxAmount(index);
        // The quantity starts at the dealer's minimum, zero for buying and one for selling, and
        // handleQuantityInput keeps it between these bounds.
        quantity = minQuantity;
    }

    /**
     * 显示对话框
     * @param message String 对话框中的消息
     */
    private final void showDialog(String message)
    {
        // Data is refreshed before the message box appears, so the list and balance behind it
        // already reflect the trade.
        refresh();
        state = 2;
        // Registering this panel as the listener makes closing the box call onSelect, which
        // returns to the list.
        dialog = MessageBox.getInstance(this);
        dialog.showText(message);
    }

    /**
     * 交易公告条公告内容显示更新
     */
    private final void updateTicker()
    {
        if (isEmpty())
        {
            tickerText = labels[3];
            return;
        }
        int index = selectedIndex();
        tickerText = dealer.getName(index);
        // The lower limit is minus the text width, so the name scrolls until it has fully left the
        // left edge before restarting at x 240.
        tickerMinX = -GameCanvas.getInstance().getFont().stringWidth(tickerText);
        tickerX = 240;
    }

    /**
     * 判断当前页的个数
     */
    private final void computePageItems()
    {
        // Every page change puts the cursor back on the first row.
        cursor = 0;
        int start = pageIndex * rowsPerPage;
        if (start + rowsPerPage > itemCount)
        {
            // The last page holds only the remainder: 12 items at 5 rows put items 10 and 11 on
            // page 2, so pageItemCount is 2.
            pageItemCount = itemCount - start;
        }
        else
        {
            pageItemCount = rowsPerPage;
        }
    }

    /**
     * 交易量处理
     */
    private final void handleQuantityInput()
    {
        GameCanvas canvas = GameCanvas.getInstance();
        // 选择
        if (canvas.isSelectPressed())
        {
            // confirmTrade uses the current quantity, then moves to either the list or the message
            // state.
            confirmTrade();
            canvas.clearKeyAction();
            return;
        }
        // 取消事件
        if (canvas.isFireKey())
        {
            // 显示列表
            showList();
            canvas.clearKeyAction();
            return;
        }
        int action = canvas.getKeyAction();
        canvas.clearKeyAction();
        switch (action)
        {
            case 3:
                // The pre-decrement and pre-increment change quantity by one, and the max or min
                // pins it at minQuantity or maxQuantity.
                quantity = Math.max(--quantity, minQuantity);
                break;
            case 5:
                quantity = Math.min(++quantity, maxQuantity);
                break;
        }
    }

    /**
     * 执行确认操作
     */
    private final void confirmTrade()
    {
        String result = dealer.trade(selectedIndex(), quantity);
        // A null result means a zero-amount trade, which changed nothing, so the panel goes back
        // to the list without a message.
        if (result == null)
        {
            showList();
        }
        else
        {
            showDialog(result);
        }
    }

    /**
     * 列表框按键响应
     */
    private final void handleListInput()
    {
        GameCanvas canvas = GameCanvas.getInstance();
        // 交易操作
        if (canvas.isSelectPressed())
        {
            enterQuantity();
            canvas.clearKeyAction();
            return;
        }
        // 返回首页事件
        if (canvas.isFireKey())
        {
            // The fire key in the list closes the whole overlay, while in the quantity dialog it
            // only cancels back to the list.
            exitScreen();
            canvas.clearKeyAction();
            return;
        }
        int action = canvas.getKeyAction();
        canvas.clearKeyAction();
        switch (action)
        {
            case 3:
                moveUp();
                break;
            case 5:
                moveDown();
                break;
            case 1:
                moveLeft();
                break;
            case 7:
                moveRight();
                break;
        }
    }

    /**
     * 上一页处理
     */
    private final void moveUp()
    {
        if (canMoveUp())
        {
            pageIndex--;
            computePageItems();
            updateTicker();
        }
    }

    /**
     * 是否有上一页
     * @return boolean
     */
    private final boolean canMoveUp()
    {
        return pageIndex > 0;
    }

    /**
     * 下一页处理
     */
    private final void moveDown()
    {
        if (canMoveDown())
        {
            pageIndex++;
            computePageItems();
            updateTicker();
        }
    }

    /**
     * 是否有下一页
     * @return boolean
     */
    private final boolean canMoveDown()
    {
        // Both page tests compare pageIndex only with pageCount, so with no items neither
        // direction moves.
        return pageIndex < pageCount - 1;
    }

    /**
     * 光标上移处理
     */
    private final void moveLeft()
    {
        if (canMoveLeft())
        {
            cursor--;
            updateTicker();
        }
    }

    /**
     * 光标是否可以上移
     * @return boolean
     */
    private final boolean canMoveLeft()
    {
        return cursor > 0;
    }

    /**
     * 光标下移处理
     */
    private final void moveRight()
    {
        if (canMoveRight())
        {
            cursor++;
            updateTicker();
        }
    }

    /**
     * 光标是否可以下移
     * @return boolean
     */
    private final boolean canMoveRight()
    {
        // The cursor stays within the rows on the current page, which can be fewer than
        // rowsPerPage on the last page.
        return cursor < pageItemCount - 1;
    }

    /**
     * 零售窗口全部绘画
     * @param g Graphics
     */
    private final void paintAll(Graphics g)
    {
        paintBackground(g);
        paintHeader(g);
        paintItems(g);
        paintTicker(g);
        // The arrows are drawn last so they stay on top of the list and ticker.
        paintArrows(g);
    }

    /**
     * 画面左右箭头绘画
     * @param g Graphics
     */
    private final void paintArrows(Graphics g)
    {
        GameUtil.drawArrowSprites(g, 0, 0, 240, 320, canMoveUp(), canMoveDown());
    }

    /**
     * 表头绘画
     * @param g Graphics
     */
    private final void paintHeader(Graphics g)
    {
        // 设定背景范围
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFB400);
        g.drawString(labels[1], nameX, headerY, Graphics.TOP | Graphics.LEFT);
        g.drawString(labels[2], priceX, headerY, Graphics.TOP | Graphics.HCENTER);
        // The balance is read from the save data on every paint, so it updates as soon as a trade
        // changes the money.
        g.drawString(String.valueOf(SaveData.getInstance().getMoney()), 0x78, balanceY, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xEB7A00);
        int border = GameUtil.getBorderWidth();
        g.drawLine(border, headerY + GameUtil.lineHeight, 240 - border, headerY + GameUtil.lineHeight);
        // These two rules border the ticker row, one pixel above bottomY and one below its line.
        g.drawLine(border, bottomY - 1, 240 - border, bottomY - 1);
        g.drawLine(border, bottomY + GameUtil.lineHeight + 1, 240 - border, bottomY + GameUtil.lineHeight + 1);
        GameUtil.drawArrows(g, 0, 0, 240, 320, true, true);
    }

    /**
     * 列表绘画
     * @param g Graphics
     */
    private final void paintItems(Graphics g)
    {
        int start = pageIndex * rowsPerPage;
        int index = start;
        int end = start + pageItemCount;
        int selected = start + cursor;
        int rowY = listY;
        int rowH = rowHeight;
        int nameLeft = nameX;
        int priceLeft = priceX;
        // 设定背景范围
        g.setClip(0, 0, 240, 320);
        // The loop runs until index equals end, so an empty page draws nothing.
        for (; index != end; index++)
        {
            g.setColor(index == selected ? 0xFFEA8D : 0xEB7A00);
            // getItemInfo returns the dealer's shared results array, so both strings are drawn
            // before the next row overwrites it.
            String[] info = dealer.getItemInfo(index);
            // 文字显示
            g.drawString(info[0], nameLeft, rowY, Graphics.TOP | Graphics.LEFT);
            // 文字显示
            g.drawString(info[1], priceLeft, rowY, Graphics.TOP | Graphics.HCENTER);
            rowY += rowH;
        }
    }

    /**
     * 背景绘画
     * @param g Graphics
     */
    private final void paintBackground(Graphics g)
    {
        GameUtil.drawPanel(g, 0, 0, 240, 320);
    }

    /**
     * 交易公告条
     * @param g Graphics
     */
    private final void paintTicker(Graphics g)
    {
        int border = GameUtil.getBorderWidth();
        // 设置颜色
        g.setColor(0xFFB400);
        // The clip keeps the scrolling ticker inside the panel border.
        g.setClip(border, 0, 240 - (border << 1), 320);
        g.drawString(tickerText, tickerX, bottomY, Graphics.TOP | Graphics.LEFT);
        // The ticker moves 5 pixels left per paint; after passing tickerMinX it starts again at
        // the right edge.
        tickerX -= 5;
        if (tickerX < tickerMinX)
        {
            tickerX = 240;
        }
    }

    /**
     * 交易数量对话框绘画
     */
    private final void paintQuantityDialog(Graphics g)
    {
        GameUtil.drawPanel(g, dialogX, dialogY, dialogWidth, dialogHeight);
        // 设定背景范围
        g.setClip(0, 0, 240, 320);
        // 设置颜色
        g.setColor(0xFFB400);
        // 绘画文章
        int centerX = 120;
        // describeTrade also writes into the shared results array, and the three lines show the
        // owned count, the total price and the amount with its arrows.
        String[] info = dealer.describeTrade(selectedIndex(), quantity);
        g.drawString(info[0], centerX, messageY1, Graphics.TOP | Graphics.HCENTER);
        g.drawString(info[1], centerX, messageY2, Graphics.TOP | Graphics.HCENTER);
        g.drawString(info[2], centerX, messageY3, Graphics.TOP | Graphics.HCENTER);
        GameUtil.drawArrows(g, dialogX, dialogY, dialogWidth, dialogHeight, true, true);
    }

    /**
     * 结果消息框绘画
     */
    private final void paintConfirmDialog(Graphics g)
    {
        // dialog is set in showDialog before the state becomes 2, so it is present whenever this
        // draws.
        dialog.paintState(g);
    }

    /**
     * Creates a new TradePanel object
     * @param dealer DealerBase 交易继承类
     */
    public TradePanel(DealerBase dealer)
    {
        setDealer(dealer);
    }
}
