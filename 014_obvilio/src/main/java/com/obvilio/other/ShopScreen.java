/*
 * Equipment screen: it shows the slots of the role on the selected tab and lets the player pick a
 * replacement from the inventory records, compare stats and equip it. A static state field drives
 * it: 0 lists the slots, 2 shows the menuItems PagedMenu over that list, and 1 lists matching
 * inventory items in pages. The menu calls back onItemChosen and onClose, the stat popup calls
 * onDialogResult, and these callbacks move between states. init must run before update or paint,
 * since it loads the player, slots, records and tab labels.
 */
package com.obvilio.other;

import com.obvilio.db.GameDatabase;
import com.obvilio.db.ItemInfo;
import com.obvilio.game.Effect;
import com.obvilio.game.GameConfig;
import com.obvilio.game.GameData;
import com.obvilio.game.MainCanvas;
import com.obvilio.gameUtil.DialogListener;
import com.obvilio.gameUtil.ItemListener;
import com.obvilio.gameUtil.PagedMenu;
import com.obvilio.gameUtil.TextMenuScreen;
import com.obvilio.util.GraphicsUtil;

import javax.microedition.lcdui.Graphics;

public class ShopScreen implements Screen, ItemListener, DialogListener {
    ScreenManager host;
    GameData player;
    Effect[] slots;
    GameDatabase database;
    PagedMenu dialog;

    private int lineHeight;
    private int marginX;// 列表左上角xy
    private int listLeftX;

    private int listTopY;
    /**
     * Rows are tabs and columns are slot rows: the item type that may fill slot subIndex on tab
     * selectedTab is typeCodes[selectedTab][subIndex].
     */
    private static final int[][] typeCodes = {
            { 0, 2, 1, 3, 8 },
            { 4, 6, 5, 7, 8 } };
    // 物品代码
    private static int CODE_0 = 0;
    private static int CODE_2 = 2;
    private static int CODE_1 = 1;
    private static int CODE_3 = 3;

    private static int CODE_4 = 4;

    private static int CODE_6 = 6;

    private static int CODE_5 = 5;
    private static int CODE_7 = 7;
    private static int CODE_8 = 8;

    // 商店菜单项
    private static final String[] menuItems = { GameConfig.menuBuy, GameConfig.menuSell, GameConfig.menuExit };// 购买//出售//离开
    private String[] itemNames = new String[5];
    private String[] itemDescs = new String[5];
    private String[] optionLabels = new String[2];// 标签名称
    private int selectedTab;// 选定的标签
    private int tabCount;// 标签数量
    /**
     * Static, so the value is shared by every instance and by resetState().
     */
    private static int state; // 0标签选择界面 1物品列表界面 2弹出对话框
    private byte[][] records;// 库存
    private int[] counts;
    private int detailX;
    private int detailY;
    private int detailTextY;
    private String[] pageNames;
    private String[] pageValues;
    private String[] pageLabels;
    private String[] pageCounts;
    private int cursor;
    private int pageCursor;
    private int listHeight;
    private int itemsPerPage;
    private int itemCount;
    private int pageCount;
    private int currentPage;
    private int pageSize;
    private String pageText;
    String[] detailTexts;// 单行描述数组
    private static TextMenuScreen popup;
    /**
     * Role whose slot applyPurchase clears; set equal to selectedTab whenever the tab changes.
     */
    private int pendingTab;
    /**
     * Slot row chosen on the slot list; it picks the type column in typeCodes and the slot that
     * gets replaced or cleared.
     */
    private int subIndex;
    /**
     * Stats before (row 0) and after (row 1) the candidate swap, seven columns for the popup.
     */
    private int[][] costs = new int[2][7];
    private int pendingRecord;
    /**
     * Set while a stat comparison popup waits for onDialogResult to commit the equip.
     */
    private static boolean purchasePending = false;
    /**
     * Per-column colour: green when the stat drops, red when it rises, black when it is equal.
     */
    private int[] diffColors = new int[7];

    /**
     * Lays out the 176×208 area painted by paint(): the list starts one text line below a 10-pixel
     * margin, the detail text takes the last three lines, and the list gets what remains minus
     * four lines. Example with a 16-pixel line: listTopY is 26 and listHeight is 208 - 26 - 64 =
     * 118, so 7 rows fit on a page.
     */
    private void initLayout() {
        lineHeight = 6;
        marginX = 10;
        listLeftX = 44;

        listTopY = marginX + GraphicsUtil.lineHeight;
        detailX = GraphicsUtil.cjkCharWidth;
        detailY = 208 - GraphicsUtil.lineHeight * 3 - 3;
        detailTextY = GraphicsUtil.lineHeight * 2;
        listHeight = 208 - listTopY - GraphicsUtil.lineHeight * 4;
        itemsPerPage = listHeight / GraphicsUtil.lineHeight;
        pageNames = new String[itemsPerPage];

    }

    /**
     * state is set to 0 before loadTabLabels because that method returns early in any other state;
     * tabCount is zeroed first because loadTabLabels adds to it.
     */
    public final void init() {
        this.player = GameData.getInstance();
        this.slots = player.getEffects();
        this.records = player.getRecords();
        this.database = GameDatabase.getInstance();
        this.selectedTab = 0;
        this.pendingTab = 0;
        this.tabCount = 0;
        this.state = 0;
        loadTabLabels();
        refreshItems();

    }

    // 处理列表分页
    private void updatePaging() {
        if (state != 1) {
            return;
        }
        // Pages are numbered from 1. Example: 11 items at 5 per page with cursor 7 gives page 2 of
        // 3, and the last page holds 11 % 5 = 1 item.
        currentPage = this.cursor / itemsPerPage + 1;

        if (itemCount % itemsPerPage == 0) {

            pageCount = itemCount / itemsPerPage;
            // An empty list still reports one page, so the footer reads 1/1.
            if (itemCount <= 0) {
                pageCount = 1;
            }
            pageSize = itemsPerPage;
        } else {

            pageCount = itemCount / itemsPerPage + 1;// 总页数
            pageSize = itemCount % itemsPerPage;
        }
        pageText = currentPage + "/" + pageCount;
        if (currentPage == pageCount) {

            pageSize = pageSize;
        } else {

            pageSize = itemsPerPage;
        }
        // With no items the page arrays are left as they were, and paintDetail shows the empty
        // text instead.
        if (itemCount <= 0) {
            return;
        }

        pageNames = new String[pageSize];
        pageValues = new String[pageSize];
        // Copies the slice of the full-list arrays that belongs to the current page; for page 2
        // above that is indices 5 to 9.
        int loopEnd = (currentPage - 1) * itemsPerPage + pageSize;

        for (int i = (currentPage - 1) * itemsPerPage, k = 0; i < loopEnd; i++, k++) {
            pageNames[k] = pageLabels[i];
            pageValues[k] = pageCounts[i];
        }
    }

    // 加载库存列表的物品名称
    private void refreshItems() {
        // Case 0 rebuilds the slot rows for the role on selectedTab: an id above zero is looked up
        // for its name and description, and any other value marks an empty row. Case 1 only resets
        // both cursors and falls through to the empty default.
        switch (state) {

        case 0:// 初始化进入选择标签界面
            cursor = 0;
            subIndex = 0;
            counts = slots[selectedTab].getItemIds();
            for (int i = 0; i < GameConfig.rowLabels.length; i++) {
                if (counts[i] > 0) {
                    itemNames[i] = database.getItem(counts[i]).getName();
                    itemDescs[i]=database.getItem(counts[i]).getDescription();
                } else {
                    itemNames[i] = GameConfig.emptyName;// 空行
                    itemDescs[i]="";
                }
            }
            // The slot list has one row per row label, whether the slot is filled or not.
            itemCount = GameConfig.rowLabels.length;
           
            break;
        case 1:
            cursor = 0;
            this.pageCursor = 0;
        default:
        }
    }

    // 加载已有的标签数目
    private void loadTabLabels() {
        if (state != 0) {
            return;
        }
        boolean[] flags = player.getFlags();// 返回已有标签数组
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                if (GraphicsUtil.getFirstStat() > 50) {
                    optionLabels[i] = GameConfig.tabNamesLong[i];
                } else {
                    optionLabels[i] = GameConfig.tabNamesShort[i];
                }
                // tabCount counts the owned flags, and tab cycling wraps at this count.
                tabCount++;
            }
        }
    }

    // 分别渲染三个界面
    public final void paint(Graphics g, int w, int h) {
        // Every state redraws the frame first; state 2 paints the slot list with the menu on top.
        GraphicsUtil.drawLightFrame(g, 0, 0, 176, 208);
        switch (state) {

        case 0:

            paintList(g);
            break;
        case 1:

            paintDetail(g);
            break;
        case 2:
            paintWithDialog(g);
            break;
        }

    }

    // 渲染选择标签界面
    public final void paintList(Graphics g) {
        GraphicsUtil.drawTabs(g, selectedTab, optionLabels);
        if (itemCount <= 0) {//空列表
            g.setColor(0x00000000);
            g.drawString(GameConfig.emptyListText, 88, 104,
                    Graphics.HCENTER | Graphics.BOTTOM);
            GraphicsUtil.drawSoftKeys(g, 31);
            return;
        }
        GraphicsUtil.drawMenuItems(g, this.listLeftX, this.listTopY, GameConfig.rowLabels,
                GraphicsUtil.lineHeight, this.cursor, Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawMenuItems(g, 176 - this.listLeftX, this.listTopY, this.itemNames,
                GraphicsUtil.lineHeight, this.cursor, Graphics.TOP | Graphics.RIGHT);
        GraphicsUtil.drawFooterLine(g);
        // The description follows the highlighted slot row and scrolls within the detail area.
        if (itemDescs != null) {
            GraphicsUtil.drawScrollingText(g, this.itemDescs[this.cursor], this.detailX, this.detailY, GraphicsUtil.lineHeight,
                    this.detailTextY,GraphicsUtil.cjkCharWidth, 0);
        }
        GraphicsUtil.drawSoftKeys(g, 3);
    }

    // 渲染选择物品并弹出描述的界面
    public final void paintDetail(Graphics g) {
        GraphicsUtil.drawTabs(g, selectedTab, optionLabels);
        // With no matching inventory items, only the empty text and soft keys are drawn.
        if (itemCount <= 0) {
            GraphicsUtil.drawOutlinedText(g, GameConfig.emptyListText, 88,
                    104, Graphics.HCENTER | Graphics.BOTTOM, 0,
                    16777215);
            GraphicsUtil.drawSoftKeys(g, 31);
            return;
        }
        GraphicsUtil.drawMenuItems(g, this.listLeftX, this.listTopY, this.pageNames, GraphicsUtil.lineHeight,
                this.pageCursor, Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawMenuItems(g, 176 - this.listLeftX, this.listTopY, this.pageValues,
                GraphicsUtil.lineHeight, this.pageCursor, Graphics.TOP | Graphics.RIGHT);
        
        GraphicsUtil.drawFooter(g, pageText);
        // detailTexts is indexed by the full-list cursor, not the on-page cursor.
        if (detailTexts != null) {
            GraphicsUtil.drawScrollingText(g, this.detailTexts[this.cursor], this.detailX, this.detailY, GraphicsUtil.lineHeight,
                    this.detailTextY, GraphicsUtil.cjkCharWidth, 0);
        }
        // While the comparison or message popup is open, it takes the place of the soft keys.
        if (popup != null) {
            popup.render(g);
        } else {
            GraphicsUtil.drawSoftKeys(g, 31);
        }

    }

    // 渲染标签界面并显示对话框
    public final void paintWithDialog(Graphics g) {
        paintList(g);
        dialog.draw(g);
    }

    public final void update() {
        // State 2 has no branch here, so update does nothing while the menu is shown.
        switch (state) { // 0标签选择界面 1物品列表界面 2弹出对话框
        case 0:
            handleTabInput();
            break;

        case 1:
            handleListInput();
            break;
        }
    }

    // 物品列表界面的按键处理
    private void handleListInput() {
        MainCanvas screen = MainCanvas.getInstance();
        // A direction key tries to equip the highlighted item; input handling stops here either
        // way.
        if (screen.isDirectionKey()) {
            if (itemCount != 0) {
                buyItem(cursor);
            }
            screen.clearKeyState();
            return;
        }
        // A held touch leaves the item list for the slot list.
        if (screen.isTouchHeld()) {
            backToList();
            screen.clearKeyState();
            return;
        }
        if (itemCount == 0) {
            return;
        }

        // Jumps back by a whole page; going below 0 wraps to the last item. Example: 11 items at 5
        // per page, cursor 3 becomes -2 and then 10, with on-page cursor 0.
        if (screen.isKeySixtyFour()) {
            this.cursor -= itemsPerPage;
            if (this.cursor < 0) {
                this.cursor = itemCount - 1;
            }
            this.pageCursor = this.cursor % itemsPerPage;
            updatePaging();
            GraphicsUtil.resetScroll();
            screen.clearKeyState();
            return;
        }
        // Jumps forward by a page; past the end it wraps to item 0, not to the same row on the
        // first page.
        if (screen.isKeyThirtyTwo()) {

            this.cursor += itemsPerPage;
            if (this.cursor > itemCount - 1) {
                this.cursor = 0;
            }
            this.pageCursor = this.cursor % itemsPerPage;
            updatePaging();
            GraphicsUtil.resetScroll();
            screen.clearKeyState();
            return;
        }
        int key = screen.getKeyState();
        screen.clearKeyState();
        // Keys 7 and 1 step one item forward or back; updatePaging then moves to whichever page
        // holds the new cursor.
        switch (key) {

        case 7:
            nextPage();
            GraphicsUtil.resetScroll();
            updatePaging();
            break;
        case 1:
            prevPage();
            GraphicsUtil.resetScroll();
            updatePaging();
            break;

        }
    }

    private final void notifyHost() {
        host.returnToTitle();
    }

    // 回到选择标签界面
    private final void backToList() {
        // Returning to state 0 also resets cursor and subIndex to the first slot through
        // refreshItems.
        state = 0;
        refreshItems();

    }

    // 标签选择界面的按键处理
    private final void handleTabInput() {

        MainCanvas screen = MainCanvas.getInstance();
        // A direction key opens the menu for the highlighted slot.
        if (screen.isDirectionKey()) {
            openDialog();
            screen.clearKeyState();
            return;
        }
        // A held touch returns to the title through the host.
        if (screen.isTouchHeld()) {
            notifyHost();
            screen.clearKeyState();
            return;
        }
        int key = screen.getKeyState();
        screen.clearKeyState();
        switch (key) {
        // Keys 3 and 5 cycle the tabs with wrap-around and reload that role's slots, which resets
        // the cursor.
        case 3:
            // 上一个标签
            selectedTab--;
            if (selectedTab < 0) {
                selectedTab = tabCount - 1;
            }
            pendingTab = selectedTab;
            refreshItems();
            break;
        case 5:
            // 下一个标签
            selectedTab++;
            if (selectedTab > tabCount - 1) {
                selectedTab = 0;
            }
            pendingTab = selectedTab;
            refreshItems();
            break;
        case 1:
            prevItem();
            GraphicsUtil.resetScroll();
            break;

        case 7:
            nextItem();
            GraphicsUtil.resetScroll();
            break;

        }
    }

    // 打开菜单对话框
    private final void openDialog() {
        // This screen passes itself as listener, so the menu reports back through onItemChosen and
        // onClose.
        dialog=PagedMenu.getInstance(this);
        dialog.showMessage(menuItems, true);
        state=2;
    }

    // 选择下一个物品
    private final void nextItem() {

        cursor++;
        if (cursor > itemCount - 1) {
            cursor = 0;
        }
        // On the slot list one page holds every row, so the page cursor equals the cursor, and
        // subIndex follows it.
        pageCursor = cursor;
        subIndex=cursor;
        
    }

    // 选择上一个物品
    private final void prevItem() {

        cursor--;
        if (cursor < 0) {
            cursor = itemCount - 1;
        }
        pageCursor = cursor;
        subIndex = cursor;
    }

    /**
     * Moves one item back, wrapping to the last item; the on-page cursor is the remainder within a
     * page.
     */
    public void prevPage() {
        cursor--;
        if (cursor < 0) {
            cursor = itemCount - 1;
        }
        this.pageCursor = this.cursor % this.itemsPerPage;
    }

    public void nextPage() {
        cursor++;
        if (cursor >= itemCount) {
            cursor = 0;
        }
        this.pageCursor = this.cursor % this.itemsPerPage;

    }

    // 加载物品描述信息和数量
    private final void loadPageEntries() {

        // Counts first so the three page arrays can be sized exactly before fillPageEntries writes
        // them; both passes apply the same type test.
        int matchCount = countMatches();
        resetPages(matchCount);
        if (matchCount <= 0) {
            return;
        }
        fillPageEntries();
    }

    private final void fillPageEntries() {
        int pageIndex = 0;
        for (int i = 0; i < records.length; i++) {
            // Each record holds an item id at [0] and a count at [1]; only items whose type
            // matches the selected slot are copied, in record order.
            ItemInfo item = this.database.getItemInfo(this.records[i][0]);
            if (item.getType() == typeCodes[selectedTab][subIndex]) {
                detailTexts[pageIndex] = item.getDescription();
                pageCounts[pageIndex] = Integer
                        .toString(this.records[i][1]);
                pageLabels[pageIndex]=item.getName();
                pageIndex++;
            }
        }
    }

    // 统计当前标签和分类下的库存物品数
    private final int countMatches() {
        int total = 0;
        for (int i = 0; i < this.records.length; i++) {
            // A failing lookup is printed, and that record is not counted.
            try {
                if (this.database.getItemInfo(this.records[i][0]).getType() == typeCodes[this.selectedTab][subIndex]) {
                    total++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return total;
    }

    /**
     * Menu choice 0 opens the item list, 1 clears the slot on pendingTab and re-reads records, and
     * 2 just returns. For choice 0, state becomes 1 before updatePaging, which does nothing in any
     * other state.
     */
    public void onItemChosen(int index) {
        switch (state) {
        case 2:
            switch (index) {
            case 0:

                state = 1;
                loadPageEntries();
                refreshItems();
                updatePaging();
                break;
            case 1:
                applyPurchase();
                records = player.getRecords();
                backToList();
                break;
            case 2:

                backToList();
                break;
            }

        }
    }

    // 进行查分页和资金判断数据,打开popup
    private final void buyItem(int slot) {
        // 找到当前分类下第slot个库存物品
        int matchedId = records.length;
        // Counts slot down on each matching record; the record where slot drops below zero is
        // chosen. Example: slot 2 with matches at indices 1, 4 and 6 picks index 6.
        for (int i = 0; i < records.length; i++) {
            ItemInfo itemInfo = database.getItemInfo(records[i][0]);
            if (itemInfo.getType() == typeCodes[selectedTab][subIndex]) {
                slot--;
                if (slot < 0) {
                    matchedId = i;
                    break;
                }
            }
        }
        int costThreshold = database.getItemInfo(records[matchedId][0])
                .getCost();
        // Money is read from the role at selectedTab. If it covers the cost, a before/after stat
        // comparison is shown and the equip waits for onDialogResult().
        if (player.getRole(selectedTab).getMoney() >= costThreshold) {
            pendingRecord = records[matchedId][0];
            // computeCostDiff must run before showScores, since it fills the costs and diffColors
            // arrays that the popup reads.
            computeCostDiff(subIndex, pendingRecord);
            popup = TextMenuScreen.getInstance(this);
            popup.showScores(GameConfig.scoreLabels,costs[0], costs[1],diffColors);
            purchasePending = true;
        } else {
            popup = TextMenuScreen.getInstance(this);
            popup.showMessage(GameConfig.notEnoughMoneyText);
        }
    }

    private final void applyPurchase() {
        // pendingTab matches selectedTab after any tab change, so this clears the slot shown on
        // the list.
        GameData.getInstance().getRole(pendingTab).clearSlot(subIndex);
    }

    // 关闭菜单
    public void onClose() {
        dialog = null;
        // Once the item list is open (state 1), closing the menu keeps it; otherwise the slot list
        // comes back.
        if (state != 1) {
            backToList();
        }
    }

    /**
     * Replaces the three full-list arrays with fresh ones of the given size and makes that size
     * the item count.
     */
    private void resetPages(int size) {
        detailTexts = null;
        pageCounts = null;
        pageLabels = null;
        pageLabels = new String[size];
        detailTexts = new String[size];
        pageCounts = new String[size];
        itemCount = size;
    }

    /**
     * Only the layout is fixed here; game data is loaded later by init().
     */
    public ShopScreen(ScreenManager host) {
        this.host = host;
        initLayout();
    }

    @Override
    public void onDialogResult(int selectedIndex) {
        // The chosen index is not read. Closing the comparison popup in state 1 commits the equip
        // when one is pending; when none is pending, it only clears the popup.
        popup=null;
        if(state==1&&purchasePending){
            slots[this.selectedTab].setItem(subIndex, this.pendingRecord);
            backToList();
            records =player.getRecords();
            purchasePending=false;
        }
    }

    // 比较替换物品前后的属性，并设置对比颜色
    private void computeCostDiff(int subIndex2, int pendingRecord2) {
        // Equips the candidate in place to read its stats, then puts the previous item id back,
        // re-reading records after each change. statsBefore is a copy, so the values from before
        // the swap stay fixed.
        int[] old = this.slots[this.selectedTab].getStats();
        int[] statsBefore = new int[old.length];
        System.arraycopy(old, 0, statsBefore, 0, old.length);
        int replaced = this.slots[this.selectedTab].getItemIds()[subIndex2];
        slots[this.selectedTab].setItem(this.subIndex, pendingRecord2);
        this.records = this.player.getRecords();
        int[] statsAfter = this.slots[this.selectedTab].getStats();
        slots[this.selectedTab].setItem(this.subIndex, replaced);
        this.records = this.player.getRecords();

        // Seven stats go to the popup in the order of indices 1, 2, 3, 4, 6, 5, 9, and both rows
        // use the same order.
        this.costs[0][0] = statsBefore[1];
        this.costs[0][1] = statsBefore[2];
        this.costs[0][2] = statsBefore[3];
        this.costs[0][3] = statsBefore[4];
        this.costs[0][4] = statsBefore[6];


        this.costs[0][5] = statsBefore[5];
        this.costs[0][6] = statsBefore[9];
        this.costs[1][0] = statsAfter[1];
        this.costs[1][1] = statsAfter[2];
        this.costs[1][2] = statsAfter[3];
        this.costs[1][3] = statsAfter[4];
        this.costs[1][4] = statsAfter[6];

        this.costs[1][5] = statsAfter[5];
        this.costs[1][6] = statsAfter[9];
        // Example: 40 before and 35 after gives 65280 (green); 40 before and 45 after gives
        // 16711680 (red).
        for (int i = 0; i < this.costs[0].length; i++) {
            if (this.costs[0][i] > this.costs[1][i]) {
                this.diffColors[i] = 65280;
            } else if (this.costs[0][i] < this.costs[1][i]) {
                this.diffColors[i] = 16711680;
            }else{
                this.diffColors[i] = 0;
            }
        }
    }
    /**
     * Static reset shared by all instances: it forces the item-list state, drops any popup and
     * cancels a pending equip.
     */
    public static void resetState(){
        state=1;
        if(popup!=null){
            popup=null;
        }
        purchasePending=false;
    }

}
