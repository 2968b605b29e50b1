/*
 * Runs a paged trade list over a TradeScreenBase model, such as the shop list. paint both draws
 * and polls input: each frame it draws the list, then acts by state, where 0 is the list, 1 the
 * quantity popup over a BattleMenu box, and 2 a DialogPanel message. The selected item is
 * pageIndex * rowsPerPage + cursorIndex. A confirmed quantity goes to the model's getText. A
 * non-null result reloads the model, clamps page and cursor and shows the message, whose result
 * callback returns to the list.
 */
package com.obvilio.other;

import com.obvilio.game.GameCanvas;
import com.obvilio.game.GameProgress;
import com.obvilio.gameUtil.BattleMenu;
import com.obvilio.gameUtil.DialogPanel;
import com.obvilio.gameUtil.GameListener;
import com.obvilio.gameUtil.InputListener;
import com.obvilio.util.GameUiUtil;

import javax.microedition.lcdui.Graphics;

public class TradeScreen implements InputListener, GameListener {
    private int infoX;
    private int bottomY;
    private int infoOffsetX;
    private int nameLabelX;
    private int priceLabelX;
    private int headerY;
    private int firstRowY;
    private int rowsPerPage;
    private int rowHeight;
    private int statusY;
    private int moneyX;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    private int line1Y;
    private int line2Y;
    private int line3Y;
    /**
     * 0 labels the tab with the first title and any other value with the second; layoutScreen sets
     * it to 0.
     */
    private int tradeMode = 0;
    /**
     * 0 list, 1 quantity popup, 2 result message.
     */
    private int state;
    private TradeScreenBase itemList;
    private int pageIndex;
    private int pageCount;
    private int visibleCount;
    private int cursorIndex;
    /**
     * Number of entries the model reported at its last reset.
     */
    protected int totalCount;
    private String itemName;
    protected int quantity;
    /**
     * Quantity bounds taken from the model's getPrice and getLimit when the popup opens.
     */
    private int minQuantity;
    private int maxQuantity;
    BattleMenu quantityDialog;
    DialogPanel messageDialog;
    private static final String[] labels = { "交易成功！", "名称", "价格", "" };

    /**
     * Fits as many lineHeight rows as possible between the header and the bottom bar, then centres
     * the leftover. With lineHeight 18, itemHeight 48 and bottomMargin 8: headerY is 42 and the
     * body is 186 tall from y 60. That gives 10 rows with 6 px leftover, so firstRowY is 63.
     */
    private final void layoutScreen() {
        this.nameLabelX = 24;
        this.priceLabelX = 240 - 48;
        this.headerY = 24 + GameUiUtil.lineHeight;
        int bodyTop = this.headerY + GameUiUtil.lineHeight;
        this.statusY = 5;
        this.moneyX = 234 - GameUiUtil.cjkCharWidth * 4;
        int bottomBar = GameUiUtil.itemHeight + GameUiUtil.bottomMargin + GameUiUtil.lineHeight;
        this.bottomY = 320 - bottomBar;
        int bodyHeight = 320 - bodyTop - bottomBar;
        this.rowHeight = GameUiUtil.lineHeight;
        int rows = bodyHeight / this.rowHeight;
        this.firstRowY = bodyTop + ((bodyHeight - rows * this.rowHeight) >> 1);
        this.rowsPerPage = rows;
        this.popupWidth = 120;
        this.popupHeight = GameUiUtil.lineHeight * 5;
        // Subtraction binds before the shift, so the popup is centred. With lineHeight 18, x is
        // (240-120)>>1 = 60 and y is (320-90)>>1 = 115.
        this.popupX = 240 - this.popupWidth >> 1;
        this.popupY = 320 - this.popupHeight >> 1;
        this.line1Y = this.popupY + GameUiUtil.lineHeight;
        this.line2Y = this.line1Y + GameUiUtil.lineHeight;
        this.line3Y = this.line2Y + GameUiUtil.lineHeight;
        this.tradeMode = 0;
    }

    public final void paint(Graphics graphics) {
        drawScreen(graphics);
        // Input is handled after drawing. State 2 has no key handling here and is left through
        // onDialogResult.
        switch (this.state) {
        case 0: {
            handleMainInput();
            break;
        }
        case 1: {
            this.quantityDialog.paint(graphics);
            drawQuantityPopup(graphics);
            handleQuantityInput();
            break;
        }
        case 2: {
            drawMessage(graphics);
            break;
        }
        }
    }

    private final void exit() {
        GameCanvas.getInstance().exitOverlay();
    }

    public void onDialogResult(int actionId) {
        // Drops the message dialog and, when it was the trade result, returns to the list.
        this.messageDialog = null;
        switch (this.state) {
        case 2: {
            showMain();
            break;
        }
        }
    }

    private final int currentIndex() {
        // Absolute item index; page 2 with 10 rows and cursor 4 gives 24.
        return pageIndex * rowsPerPage + cursorIndex;
    }

    public TradeScreen(TradeScreenBase model) {
        bind(model);
    }

    /**
     * Order matters: layoutScreen must set rowsPerPage before page counting divides by it, and
     * loadItems must set totalCount before resetCursor uses it.
     */
    private final void bind(TradeScreenBase model) {
        itemList = model;
        layoutScreen();
        showMain();
        loadItems();
        resetCursor();

        // drawBackground reads game when drawing the tab bar.
        game = GameCanvas.getInstance();
    }

    /**
     * Called before the trade message. The model is rebuilt and the page index pulled back if the
     * list got shorter. computePageRange puts the cursor on the page's first row before the clamp.
     */
    private final void refreshPage() {
        loadItems();
        computePageCount();
        pageIndex = Math.min(pageIndex, pageCount - 1);
        computePageRange();
        cursorIndex = Math.min(cursorIndex, visibleCount - 1);
        updateItemInfo();
    }

    private final void loadItems() {
        itemList.reset();
        totalCount = itemList.getCount();
    }

    private final void resetCursor() {
        computePageCount();
        pageIndex = 0;
        cursorIndex = 0;
        computePageRange();
        updateItemInfo();
    }

    private final void computePageCount() {
        // Rounds up, with a minimum of one page, so an empty list still shows 1/1 and page clamps
        // stay at 0 or above. 25 items at 10 rows give 3 pages.
        pageCount = totalCount / rowsPerPage;
        if (totalCount % rowsPerPage != 0) {
            ++pageCount;
        }
        if (pageCount == 0) {
            ++pageCount;
        }
    }

    private final void showMain() {
        state = 0;
    }

    private final boolean isEmpty() {
        return totalCount == 0;
    }

    private final void openQuantity() {
        // An empty list has nothing to trade, so the popup does not open.
        if (isEmpty()) {
            return;
        }
        state = 1;
        int index = currentIndex();
        minQuantity = itemList.getPrice(index);
        maxQuantity = itemList.getLimit(index);
        quantity = minQuantity;
        quantityDialog = BattleMenu.getInstance(this);
        // The box gets the same values as popupHeight and popupWidth.
        quantityDialog.showBox(GameUiUtil.lineHeight * 5, 120);
    }

    private final void openMessage(String message) {
        // The list is refreshed before the message so it already reflects the trade when the
        // message closes.
        refreshPage();
        state = 2;
        messageDialog = DialogPanel.getInstance(this);
        messageDialog.showCaption(message);
    }

    private final void updateItemInfo() {
        // With no items, the footer shows the spare label and no index is looked up.
        if (isEmpty()) {
            itemName = labels[3];
            return;
        }
        int index = currentIndex();
        itemName = itemList.getLabel(index);
        // Stores the name's negative pixel width together with the right screen edge, x 240.
        infoOffsetX = -GameCanvas.getInstance().getFont().stringWidth(itemName);
        infoX = 240;
    }

    private final void computePageRange() {
        // Every page change puts the cursor back on the top row. The last page may be partial:
        // with 25 items and 10 rows, page 2 starts at 20 and shows 5.
        cursorIndex = 0;
        int start = pageIndex * rowsPerPage;
        if (start + rowsPerPage > totalCount) {
            visibleCount = totalCount - start;
        } else {
            visibleCount = rowsPerPage;
        }
    }

    private final void handleQuantityInput() {
        GameCanvas canvas = GameCanvas.getInstance();
        if (canvas.isAnyPressed()) {
            // confirmQuantity sets the next state first; onCancel then only drops the box
            // reference.
            confirmQuantity();
            onCancel();
            canvas.clearKeyAction();
            return;
        }
        if (canvas.isSelectPressed()) {
            showMain();
            onCancel();
            canvas.clearKeyAction();
            return;
        }
        int key = canvas.getKeyAction();
        canvas.clearKeyAction();
        switch (key) {
        case KEY_LEFT:
        { //quantity down
            // Steps are clamped to the model's bounds: with max 3, RIGHT at 3 goes to 4 and is
            // pulled back to 3.
            quantity = --quantity < minQuantity ? minQuantity : quantity;
            break;
        }
        case KEY_RIGHT:
        { //quantity up
            quantity = ++quantity > maxQuantity ? maxQuantity : quantity;
            break;
        }
        }
    }

    private final void confirmQuantity() {
        String message = itemList.getText(currentIndex(), quantity);
        // A null message means nothing was traded, so the list is shown again without a message.
        if (message == null) {
            showMain();
            return;
        }
        openMessage(message);
    }

    private final void handleMainInput() {
        GameCanvas canvas = GameCanvas.getInstance();
        
        // Confirm opens the quantity popup for the highlighted item, and select leaves the
        // overlay. Up and down move within the page, while left and right change page.
        if (canvas.isAnyPressed()) {
            openQuantity();
            canvas.clearKeyAction();
        } else if (canvas.isSelectPressed()) {
            exit();
            canvas.clearKeyAction();
        } else {
            int key = canvas.getKeyAction();
            canvas.clearKeyAction();

            switch (key) {
                case KEY_UP: {
                    cursorUp();
                    // resetScroll runs after every direction key, even when the move was refused
                    // at an edge.
                    GameUiUtil.resetScroll();
                    break;
                }
                case KEY_LEFT: {
                    pageUp();
                    GameUiUtil.resetScroll();
                    break;
                }
                case KEY_RIGHT: {
                    pageDown();
                    GameUiUtil.resetScroll();
                    break;
                }
                case KEY_DOWN: {
                    cursorDown();
                    GameUiUtil.resetScroll();
                    break;
                }
            }
        }
    }

    private final void pageUp() {
        if (hasPrevPage()) {
            --pageIndex;
            // computePageRange moves the cursor to the top row of the new page, then the footer
            // name is updated.
            computePageRange();
            updateItemInfo();
        }
    }

    private final boolean hasPrevPage() {
        return pageIndex > 0;
    }

    private final void pageDown() {
        if (hasNextPage()) {
            ++pageIndex;
            computePageRange();
            updateItemInfo();
        }
    }

    private final boolean hasNextPage() {
        return pageIndex < pageCount - 1;
    }

    private final void cursorUp() {

        if (canCursorUp()) {
            --cursorIndex;
            updateItemInfo();
        }
    }

    private final boolean canCursorUp() {
        return cursorIndex > 0;
    }

    private final void cursorDown() {
        if (canCursorDown()) {
            ++cursorIndex;
            updateItemInfo();
        }
    }

    private final boolean canCursorDown() {
        // visibleCount, not rowsPerPage, bounds the cursor so it stays on real rows of a partial
        // page.
        return cursorIndex < visibleCount - 1;
    }

    private final void drawScreen(Graphics dst) {
        drawBackground(dst);
        drawHeader(dst);
        drawItems(dst);
        drawFooter(dst);
        drawScrollbar(dst);
    }

    private final void drawScrollbar(Graphics dst) {
        // Passes whether an earlier and a later page exist.
        GameUiUtil.drawPlaceholder(dst, 0, 0, 240, 320, hasPrevPage(), hasNextPage());
    }

    private final void drawHeader(Graphics dst) {
        dst.setClip(0, 0, 240, 320);
        dst.setColor(0);
        int fg = 0x996633;
        int bg = 0xffff99;
        GameUiUtil.drawOutlinedString(dst, labels[1], nameLabelX, headerY, Graphics.LEFT | Graphics.TOP, fg, bg);
        GameUiUtil.drawOutlinedString(dst, labels[2], priceLabelX, headerY, Graphics.TOP
                | Graphics.HCENTER, fg, bg);
        GameProgress stats = GameProgress.getInstance();
        dst.setColor(0);
        // Coins are drawn from moneyX, which leaves four CJK character widths up to x 234. The
        // coin frame 44 sits its own width plus HORIZONTAL pixels to the left.
        dst.drawString(String.valueOf(stats.getCoins()), moneyX, statusY, Graphics.TOP | Graphics.LEFT);
        GameUiUtil.frameSprite.draw(dst, moneyX - HORIZONTAL - GameUiUtil.frameSprite.getFrameWidth(44), 5, 44);
        GameUiUtil.drawPlaceholderWithFlag(dst, 0, 0, 240, 320, true, true);
    }

    private final void drawItems(Graphics dst) {
        int start = pageIndex * rowsPerPage;
        int index = start;
        int end = start + visibleCount;
        int itemCursor = start + cursorIndex;
        int rowY = firstRowY;
        int rowHeight = this.rowHeight;
        int labelX = nameLabelX;
        int priceX = priceLabelX;
        dst.setClip(0, 0, 240, 320);
        // Only visibleCount rows are drawn, with the cursor row in red and the others in black.
        // Each row's strings come from the model's shared array and are drawn before the next
        // call.
        for (; index != end; index++) {
            dst.setColor(index == itemCursor ? 0xee0000 : 0);
            String[] row = itemList.getEntries(index);
            dst.drawString(row[0], labelX, rowY, Graphics.LEFT | Graphics.TOP);
            dst.drawString(row[1], priceX, rowY, Graphics.TOP | Graphics.HCENTER);
            rowY += rowHeight;
        }
        dst.setColor(0);
        // Page indicator counted from 1, for example 2/3.
        dst.drawString((pageIndex + 1) + "/" + pageCount, 120, 320 - GameUiUtil.itemHeight - GameUiUtil.bottomMargin
                - GameUiUtil.lineHeight, Graphics.HCENTER | Graphics.TOP);
        int arrowX = 120 - GameUiUtil.cjkCharWidth - GameUiUtil.frameSprite.getFrameWidth(43);
        int arrowY = 320 - GameUiUtil.itemHeight - GameUiUtil.bottomMargin - GameUiUtil.lineHeight + 5;
        
        // the page arrows move outwards every few frames
        animFrame++;
        // animFrame counts calls. On counts 1 to 5 the arrows stay in place. On 6 to 11 the left
        // arrow moves 3 px left and the right one 3 px right, and 11 also resets the count to 0,
        // so the cycle is 11 frames long.
        scrollOffset = (GameUiUtil.cjkCharWidth * 3);
        if (animFrame > 5) {
            if (animFrame > 10) {
                animFrame = 0;
            }
            arrowX -= 3;
            scrollOffset += 6;
        }
        GameUiUtil.frameSprite.draw(dst, arrowX, arrowY, 43);
        // The second arrow uses frame 43 with the top bit set.
        GameUiUtil.frameSprite.draw(dst, arrowX + scrollOffset, arrowY, 43 | 0x80000000);
    }

    private final void drawBackground(Graphics dst) {
        // The tab title is one of two labels chosen by tradeMode, wrapped in a one-element array
        // for drawTabBar.
        String[] icon = new String[1];
        GameUiUtil.fillClipRect(dst, 0, 0, 240, 320, 0x654321);
        GameUiUtil.drawTabPair(dst, 0, 0);
        GameUiUtil.drawBottomSprite(dst, 0, 0);
        if (tradeMode == 0) {
            icon[0] = "交易";
        } else {
            icon[0] = "商人";
        }
        GameUiUtil.drawTabBar(dst, 10, 0, icon, 0, 0, game);
    }

    private final void drawFooter(Graphics dst) {
        // Scrolls itemName inside the bottom band, inset VERTICAL pixels at top and bottom.
        GameUiUtil.drawScrollingLines(dst, itemName, 28, 320 - GameUiUtil.itemHeight - GameUiUtil.bottomMargin
                + VERTICAL, GameUiUtil.lineHeight, GameUiUtil.itemHeight - VERTICAL * 2, GameUiUtil.cjkCharWidth, 0);
    }

    private final void drawQuantityPopup(Graphics dst) {
        dst.setClip(0, 0, 240, 320);
        dst.setColor(0);
        int centerX = 120;
        // The model builds the three lines for the current item and quantity on every frame.
        String[] lines = itemList.getLines(currentIndex(), quantity);
        dst.drawString(lines[0], centerX, line1Y, Graphics.TOP | Graphics.HCENTER);
        dst.drawString(lines[1], centerX, line2Y, Graphics.TOP | Graphics.HCENTER);
        dst.drawString(lines[2], centerX, line3Y, Graphics.TOP | Graphics.HCENTER);
        GameUiUtil.drawPlaceholderWithFlag(dst, popupX, popupY, popupWidth, popupHeight, true, true);
    }

    private final void drawMessage(Graphics dst) {
        messageDialog.paint(dst);
    }

    public void onCancel() {
        // Drops the quantity box reference; handleQuantityInput calls it on both confirm and
        // select.
        quantityDialog = null;
    }

    public void onSelect(int index) {
    }

    public void onTick(int index) {
    }

    private static final int KEY_UP = 1;
    private static final int KEY_LEFT = 3;
    private static final int KEY_RIGHT = 5;
    private static final int KEY_DOWN = 7;
    /**
     * Pixel gap between the coin icon and the amount, and the inset of the footer text band.
     */
    private static final int HORIZONTAL = 5;
    private static final int VERTICAL = 2;
    /**
     * Frame counter and arrow spread for the page-arrow animation in drawItems.
     */
    private int animFrame = 0;
    private int scrollOffset = 0;
    GameCanvas game;
}
