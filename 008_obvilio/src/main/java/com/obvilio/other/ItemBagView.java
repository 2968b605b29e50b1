/*
 * Runs the item bag: four category tabs (recovery, gems, equipment, other), each loaded into
 * parallel name, count, description and colour arrays that drawItemList pages through around a
 * cursor. In state 0 the keys move the cursor or switch tabs, and the fire key acts on the
 * selected entry. Using a recovery item opens a BattleMenu of available roles and enters state 3;
 * there the chosen row picks the target, useRecoveryItem applies the item and the list reloads.
 * load must run before painting, because it assigns game and database, which every tab loader
 * reads. onCancel and onDialogResult drop the menu or dialog reference and return to state 0.
 */
package com.obvilio.other;

import com.obvilio.db.BuffInfo;
import com.obvilio.db.GameData;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.GameProgress;
import com.obvilio.game.RoleStats;
import com.obvilio.gameUtil.BattleMenu;
import com.obvilio.gameUtil.DialogPanel;
import com.obvilio.gameUtil.GameListener;
import com.obvilio.gameUtil.InputListener;
import com.obvilio.util.BitmapFont;
import com.obvilio.util.GameUiUtil;

import javax.microedition.lcdui.Graphics;

public class ItemBagView implements Screen, GameListener, InputListener {

    /**
     * 0 while browsing the list, 3 after a recovery item was chosen and a target must be picked;
     * handleInput and paint branch on it.
     */
    private int state;

    /**
     * 分类信息
     */
    public int tabIndex;

    private DialogPanel popup;

    /**
     * 提示文字
     */
    private static final String[] HINTS = {"名称", "数量", "使用成功", "", "请选择", "血量：", "精力：",
            "／", "  "};

    /**
     * 物品分类
     */
    public static final String categoryNames[] = {"恢复", "宝石", "装备", "其他"};

    /**
     * Recomputed from the cursor on every paint, so the value set on close is overwritten on the
     * next draw.
     */
    private int page = 1;

    private int pageCount = 0;

    private int itemsPerPage = 0;

    private int nameX;

    private int listY;

    private int contentX;

    private int contentWidth;

    private int listTop;

    private int footerTop;

    private int listStartY;

    private int visibleRows;

    private int rowHeight;

    GameProgress game;

    /**
     * Set when the view is built, while game is only set by loadData; both come from
     * GameProgress.getInstance.
     */
    GameProgress gameData = GameProgress.getInstance();

    private BattleMenu battleMenu;

    private GameCanvas screen;

    private BitmapFont painter;

    private ScreenSwitcher listener;

    GameData database;
    public void loadData() {
        // The tab loaders and activateSelected read game and database, so this has to run before
        // any of them; load calls it first.
        game = GameProgress.getInstance();
        database = GameData.getInstance();//数据库
    }

    public void refreshTab() {
        // Each tab reloads its arrays from the current progress and puts the cursor back on the
        // first entry, since the old index may not exist in the new list.
        switch (tabIndex) {
            case 0:
                loadBagItems();
                resetCursor();
                break;
            case 1:
                loadGemItems();
                resetCursor();
                break;
            case 2:
                loadEquipItems();
                resetCursor();
                break;
            case 3:
                loadOtherItems();
                resetCursor();
                break;
        }
    }

    private int cursor;

    private int itemCount;

    /**
     * 物品
     */
    byte[][] entries;

    /**
     * 物品名
     */
    String[] names;

    /**
     * 物品数量
     */
    int[] counts;

    /**
     * 物品描述
     */
    String[] descriptions;

    /**
     * RGB colour per entry, combined with full alpha when drawn; loadOtherItems does not rebuild
     * it, and rows of tab 3 skip the colour.
     */
    private int[] colors;

    public final void paint(Graphics g, int x, int y) {
        // Layer order: the list first, then any menu or dialog, then the frame, and in state 3 the
        // combine panel on top.
        drawItemList(g, x, y);
        drawDialogs(g);
        drawFrame(g, x, y);
        switch (state) {
            case 3:
                drawCombinePanel(g);
                break;
        }
    }

    private void drawCombinePanel(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // Tab 0 shows the target menu; tab 1 shows a yes/no prompt whose highlight follows
        // combineResult.
        switch (tabIndex) {
            case 0:
                battleMenu.paint(g);
                break;
            case 1:
                int startX = 40;

                g.setClip(0, 0, 240, 320);
                painter.setColor(0xFF000000);
                painter.draw(g, "是否合成所有宝石", 120, 142, Graphics.HCENTER | Graphics.TOP);
                // true highlights 是 with the blinking icon and red text; false highlights 否, which
                // sits 40 pixels further right.
                if (combineResult) {
                    GameUiUtil.drawBlinkingIcon(g, 80, 170);
                    g.setClip(0, 0, 240, 320);
                    painter.setColor(0xFFFF0000);
                }
                painter.draw(g, "是", (80) + GameUiUtil.dotSprite.getFrameWidth(29), (166), Graphics.LEFT
                        | Graphics.TOP);
                // Colour goes back to black so that only the highlighted option is red.
                painter.setColor(0xFF000000);
                if (!combineResult) {
                    GameUiUtil.drawBlinkingIcon(g, (80) + startX, 170);
                    g.setClip(0, 0, 240, 320);
                    painter.setColor(0xFFFF0000);
                }
                painter.draw(g, "否", (80) + GameUiUtil.dotSprite.getFrameWidth(29) + startX, (166), Graphics.LEFT
                        | Graphics.TOP);
                break;
        }

    }

    /**
     * 画出弹出式信息
     */
    private final void drawDialogs(Graphics g) {
        if (battleMenu != null) {
            battleMenu.paint(g);
        }
        if (popup != null) {
            popup.paint(g);
        }
    }

    private final void layout() {
        contentX = 24;
        contentWidth = 192;
        int headerBottom = GameUiUtil.headerHeight() + 3;
        int listAreaTop = headerBottom + GameUiUtil.lineHeight;
        listTop = headerBottom;
        int footerSize = GameUiUtil.headerHeight() + GameUiUtil.lineHeight;
        footerTop = 320 - footerSize;
        int listAreaHeight = 320 - listAreaTop - footerSize;
        rowHeight = 15;
        int rows = listAreaHeight / rowHeight;
        // 列表在可用区域内垂直居中
        listStartY = listAreaTop + (listAreaHeight - rows * rowHeight >> 1);
        visibleRows = rows;
        nameX = 48;
        listY = 64;
        // Rows between listY 64 and the bottom description strip, minus one row for the page
        // number; for example, if itemHeight plus bottomMargin were 60, (320-64-60-15)/15 = 12.
        itemsPerPage = (320 - listY - (GameUiUtil.itemHeight + GameUiUtil.bottomMargin) - rowHeight) / rowHeight;
    }

    public ItemBagView(ScreenSwitcher listener) {
        this.listener = listener;
        screen = GameCanvas.getInstance();
        painter = screen.getWordLibrary();
        // Only the layout is done here; game and database stay unset until load calls loadData.
        layout();
    }

    /**
     * 恢复
     */
    public void loadBagItems() {
        // Every pair becomes one entry, so list index and row index match; activateSelected and
        // useRecoveryItem rely on that when they read entries[cursor].
        entries = game.getStarPairs();

        names = new String[entries.length];//数组大小;
        counts = new int[entries.length];
        descriptions = new String[entries.length];
        colors = new int[entries.length];
        try {
            for (int i = 0; i < entries.length; i++) {
                names[i] = database.getItem(entries[i][0]).getName();
                counts[i] = entries[i][1];
                descriptions[i] = database.getItem(entries[i][0]).getName();
                colors[i] = database.getItem(entries[i][0]).getColor();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        itemCount = entries.length;
    }

    private void loadGemItems() {
        entries = game.getLevelPairs();
        // Two passes: the first counts entries whose buff exists and has duration 8, so the arrays
        // get the exact size, and the second fills them. Entries without a buff are left out.
        int count = 0;
        for (int i = 0; i < entries.length; i++) {
            BuffInfo item = database.getBuff(entries[i][0]);
            if (item == null) {
                continue;
            } else {
                if (item.getDuration() == 8) {
                    count++;
                }
            }
        }
        names = new String[count];//数组大小
        counts = new int[count];
        descriptions = new String[count];
        colors = new int[count];
        int index = 0;
        for (int i = 0; i < entries.length; i++) {
            BuffInfo item = database.getBuff(entries[i][0]);
            if (item == null) {
                continue;
            } else {
                if (item.getDuration() == 8) {
                    names[index] = item.getName();
                    counts[index] = entries[i][1];
                    descriptions[index] = item.getDescription();
                    colors[index] = item.getColor();
                    index++;
                }
            }
        }
        itemCount = count;
    }

    /**
     * The complement of the gem tab: buffs that exist and have any duration other than 8.
     */
    private void loadEquipItems() {
        entries = gameData.getLevelPairs();
        int nonGemCount = 0;
        for (int i = 0; i < entries.length; i++) {
            BuffInfo item = database.getBuff(entries[i][0]);
            if (item != null && item.getDuration() != 8) {
                nonGemCount++;
            }
        }
        names = new String[nonGemCount];//数组大小
        counts = new int[nonGemCount];
        descriptions = new String[nonGemCount];
        colors = new int[nonGemCount];
        int index = 0;
        int skippedCount = 0;
        for (int i = 0; i < entries.length; i++) {
            BuffInfo item = database.getBuff(entries[i][0]);
            if (item != null && item.getDuration() != 8) {
                try {
                    names[index] = item.getName();
                    counts[index] = entries[i][1];
                    descriptions[index] = item.getDescription();
                    colors[index] = item.getColor();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                index++;
            } else {
                skippedCount++;
            }
        }
        // Skipped entries are those with no buff or with duration 8, so this equals nonGemCount.
        itemCount = entries.length - skippedCount;
    }

    byte[] ids;
    String[] itemNames;
    int[] values;

    public void loadOtherItems() {
        // If a flag index of 0 or 1 is present, an extras[0] above 42 clears flag 0 and one above
        // 49 clears flag 1; ids is fetched only after these clears.
        for (int i = 0; i < game.getFlagIndices().length; i++) {
            if ((game.getFlagIndices()[i] == 0)
                    || (game.getFlagIndices()[i] == 1)) {
                if (game.getExtras()[0] > 42) {
                    game.clearFlag(0);
                }
                if (game.getExtras()[0] > 49) {
                    game.clearFlag(1);
                }
            }
        }
        ids = game.getFlagIndices();
        itemNames = new String[ids.length];//数组大小
        values = new int[ids.length];
        names = new String[ids.length];//数组大小
        counts = new int[ids.length];
        descriptions = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // Each entry is a mission: its name, id and description are read, and the count is
            // fixed at 1.
            itemNames[i] = database.getMission(ids[i]).getName();
            values[i] = database.getMission(ids[i]).getId();
            descriptions[i] = database.getMission(ids[i]).getDescription();
            counts[i] = 1;
        }
        // names becomes the mission-name array; no colours are built for this tab.
        names = itemNames;
        itemCount = ids.length;
    }

    /**
     * 处理选中选项
     */
    public final void handleInput() {
        // Only states 0 and 3 take input; any other state ignores keys.
        switch (state) {
            case 0:
                handleBrowse();
                break;

            case 3:
                handleCombine();

                break;
        }
    }

    /**
     * 处理选择使用对象时的按键
     */
    private final void handleCombine() {
        GameCanvas canvas = GameCanvas.getInstance();
        // Fire confirms the highlighted menu row as the target: chooseRole applies the item, and
        // then the menu is hidden.
        if (canvas.isAnyPressed()) {
            chooseRole(battleMenu.pageCursor);
            battleMenu.onCancel();//隐藏菜单
            canvas.clearKeyAction();
            return;
        }
        // Back leaves the target choice without using anything.
        if (canvas.isSelectPressed()) {
            resetState();
            battleMenu.onCancel();//隐藏菜单
            canvas.clearKeyAction();
            return;
        }
        int keyAction = canvas.getKeyAction();
        canvas.clearKeyAction();
        switch (keyAction) {
            // Actions 1 and 7 move the menu row with wrap-around; 3 and 5 set the yes/no choice
            // drawn by drawCombinePanel.
            case 1:
                prevDialogOption();
                break;
            case 3:
                combineResult = true;
                break;
            case 5:
                combineResult = false;
                break;
            case 7:
                nextDialogOption();
                break;
        }
    }

    public void chooseRole(int choice) {
        if (entries == null || entries.length == 0) {
            return;
        }
        switch (tabIndex) {
            case 0:
                // selectedSlots turns the menu row into a role index; with cleared flags {true,
                // false, true}, row 1 gives role 2.
                targetIndex = selectedSlots[choice];
                useRecoveryItem();
                // Reloaded so the list shows the count after useRecoveryItem.
                loadBagItems();
                state = 0;
                break;
        }
    }

    private int targetIndex;

    public void onSelect(int index) {
        // Only clears the menu reference: no state has an action here, so state is left as it is.
        battleMenu = null;
        switch (state) {
            default:
                return;
        }
    }

    public void onTick(int tickCount) {

    }

    public void onDialogResult(int sl) {
        popup = null;
        resetState();
    }

    public void onCancel() {
        battleMenu = null;
        resetState();
    }

    public final void load() {
        // loadData has to come before loadBagItems, which reads database; the view always opens on
        // the recovery tab with the cursor at 0.
        resetState();
        loadData();
        loadBagItems();
        resetCursor();
        tabIndex = 0;
    }

    /**
     * 处理浏览选项选中描述
     */
    private final void handleBrowse() {
        GameCanvas canvas = GameCanvas.getInstance();
        if (canvas.isAnyPressed()) {
            // Fire does nothing on an empty list.
            if (itemCount <= 0) {
                return;
            }
            activateSelected();
            canvas.clearKeyAction();
            return;
        }
        // Back leaves the bag and resets page, cursor and state for the next opening.
        if (canvas.isSelectPressed()) {
            closeView();
            page = 1;
            cursor = 0;
            state = 0;
            canvas.clearKeyAction();
            return;
        }
        int keyAction = canvas.getKeyAction();
        canvas.clearKeyAction();
        // Actions 1 and 7 move the cursor and are ignored on an empty list; 3 and 5 switch tab
        // with wrap-around and reload its items. GameUiUtil.resetScroll runs on each of these
        // moves.
        switch (keyAction) {
            case 1:
                if (itemCount <= 0) {
                    return;
                }
                moveUp();
                GameUiUtil.resetScroll();
                break;
            case 7:
                if (itemCount <= 0) {
                    return;
                }
                moveDown();
                GameUiUtil.resetScroll();
                break;
            case 3:
                prevTab();
                GameUiUtil.resetScroll();
                refreshTab();//更新页面数据
                break;
            case 5:
                nextTab();
                GameUiUtil.resetScroll();
                refreshTab();//更新页面数据
                break;
        }
    }

    /**
     * 重置状态
     */
    private final void resetState() {
        state = 0;
    }

    /**
     * 显示上一个信息标签项
     */
    private final void prevTab() {
        tabIndex--;
        if (tabIndex < 0) {
            tabIndex = categoryNames.length - 1;
        }
    }

    /**
     * Unlike prevTab this does not wrap: it tells whether a tab lies to the left and is passed to
     * drawPlaceholder by drawFrame.
     */
    private final boolean hasPrevTab() {
        return tabIndex > 0;
    }

    /**
     * 显示下一个信息标签项
     */
    private final void nextTab() {
        tabIndex++;
        if (tabIndex > categoryNames.length - 1) {
            tabIndex = 0;
        }
    }

    private final boolean hasNextTab() {
        return tabIndex < categoryNames.length - 1;
    }

    /**
     * 关闭物品栏界面
     */
    private final void closeView() {
        listener.goHome();
    }

    /**
     * 画出外框及左右切换标记
     */
    private final void drawFrame(Graphics g, int x, int y) {
        GameUiUtil.drawPlaceholder(g, x, y, 240, 320, hasPrevTab(), hasNextTab());
    }

    private final void drawItemList(Graphics g, int x, int y) {
        // 显示背景框
        int bottomMargin = GameUiUtil.bottomMargin;
        GameUiUtil.drawTabPair(g, x, y);
        GameUiUtil.drawBottomSprite(g, x, y);
        // 显示分类信息
        GameUiUtil.drawTabBar(g, 13, y, categoryNames, tabIndex, 4, screen);

        if (itemCount <= 0) {
            painter.setColor(0xFF000000);
            painter.draw(g, "暂时没有物品", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }
        // 物品列表
        switch (tabIndex) {
            case 0:// 恢复
            case 1:// 宝石
            case 2:// 装备
            case 3:// 其他
                // The page follows the cursor: with 10 rows per page and 23 names, pageCount is 3
                // and the last page has 3 rows; cursor 21 gives page 3, which draws list indices
                // 20 to 22.
                page = cursor / itemsPerPage + 1;
                int lastPageRows;
                if (names.length % itemsPerPage == 0) {
                    pageCount = names.length / itemsPerPage;//总共多少页
                    lastPageRows = itemsPerPage;//最后一页一共多少行
                } else {
                    pageCount = names.length / itemsPerPage + 1;
                    lastPageRows = names.length % itemsPerPage;
                }

                int end;
                if (page == pageCount) {
                    end = lastPageRows;
                } else {
                    end = itemsPerPage;
                }
                for (int i = 0; i < end; i++) {
                    // The selected row is drawn all in red; other rows draw counts in black and
                    // names in the entry colour, except in tab 3, where names stay black.
                    if (cursor == i + itemsPerPage * (page - 1)) {
                        painter.setColor(0xFFFF0000);
                        painter.draw(g, GameUiUtil.toFullWidthNumber(counts[i + (page - 1) * itemsPerPage]), 240 - nameX, (y + listY + (i * 15)), Graphics.RIGHT | Graphics.TOP);// 数量
                        painter.draw(g, names[i + (page - 1) * itemsPerPage], nameX, (y + listY + (i * 15)), Graphics.LEFT | Graphics.TOP);// 名字
                    } else {
                        painter.setColor(0xFF000000);
                        painter.draw(g, GameUiUtil.toFullWidthNumber(counts[i + (page - 1) * itemsPerPage]), 240 - nameX, (y + listY + (i * 15)), Graphics.RIGHT | Graphics.TOP);// 数量
                        if (this.tabIndex != 3) {
                            painter.setColor(0XFF000000 | colors[i + (page - 1) * itemsPerPage]);
                        }
                        painter.draw(g, names[i + (page - 1) * itemsPerPage], nameX, (y + listY + (i * 15)), Graphics.LEFT | Graphics.TOP);// 名字

                    }
                    painter.setColor(0xFF000000);
                    painter.draw(g, new StringBuffer().append(GameUiUtil.toFullWidthNumber(page)).append("／").append(GameUiUtil.toFullWidthNumber(pageCount)).toString(), 120, y + 320 - GameUiUtil.itemHeight - GameUiUtil.lineHeight - bottomMargin, Graphics.HCENTER | Graphics.TOP);
                }

                for (int i = 0; i < end; i++) {
                    if (cursor == i + itemsPerPage * (page - 1)) {
                        // The blinking marker is hidden in state 3, while the target menu has
                        // focus; the selected entry's description still scrolls in the bottom
                        // strip.
                        if (state != 3) {
                            GameUiUtil.drawBlinkingIcon(g, -11 + nameX, (y + listY + rowHeight * i) + 6);
                        }

                        // 显示描述信息。
                        GameUiUtil.drawScrollingText(g, descriptions[i + (page - 1) * itemsPerPage], 28, y + 320 - GameUiUtil.itemHeight - bottomMargin + 2, rowHeight, GameUiUtil.itemHeight - 4, GameUiUtil.cjkCharWidth, 0, screen);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Role index behind each target-menu row, -1 for unused rows; activateSelected fills it and
     * chooseRole reads it.
     */
    private int[] selectedSlots = new int[3];

    private int selectedCount;

    private RoleStats[] selectedItems;

    boolean[] selectedFlags = new boolean[3];

    /**
     * 使用当前选中的物品
     */
    public void activateSelected() {
        switch (tabIndex) {
            case 3:// 其他
                // In tab 3 only an entry whose flag index is 3 does anything: it leaves the
                // overlay and starts the world's slide-in.
                if (ids[cursor] == 3) {
                    GameCanvas.getInstance().exitOverlay();
                    GameCanvas.getWorld().startSlideIn();
                }
                break;

            case 0:// 恢复
                // Items whose slot is 0 cannot be used from this screen.
                if (database.getItem(entries[cursor][0]).getSlot() == 0) {
                    return;
                }
                state = 3;

                selectedFlags = gameData.getCleared();
                selectedItems = game.getItems();
                targetIndex = 0;
                pendingIndex = 0;
                int[] selectedCountRef = selectedSlots;//已激活的队员编号
                for (int i = 0; i < 3; i++) {
                    selectedCountRef[i] = -1;
                }
                selectedCount = 0;
                if ((selectedFlags[0] == false) && (selectedFlags[1] == false) && (selectedFlags[2] == false)) {//特殊情况，没有选择人物显示人物1的人名
                    selectedFlags[0] = true;
                }
                // Collects the flagged role indices in order, so selectedCount is the number of
                // menu rows and selectedSlots[k] is the role on row k.
                for (int i = 0; i < selectedItems.length; i++) {
                    if (selectedFlags[i]) {
                        selectedCountRef[selectedCount] = i;
                        selectedCount++;
                    }
                }
                //存放的是已解锁人物的姓名
                String[] roleNames = new String[selectedCount];
                int m = 0; //数组的下标
                for (int i = 0; i < selectedItems.length; i++) {
                    if (selectedFlags[i]) {
                        roleNames[m] = selectedItems[i].getName();
                        m++;
                    }
                }
                battleMenu = BattleMenu.getInstance(this);
                // The menu's row cursor later drives chooseRole through handleCombine.
                battleMenu.showList(roleNames, 100);
                break;
        }
    }

    /**
     * 重设光标操作位置
     */
    private void resetCursor() {
        cursor = 0;
    }

    /**
     * 光标向上移动
     */
    public void moveUp() {
        cursor--;
        // Wraps to the last entry; with itemCount 0 this would give -1, and handleBrowse checks
        // for an empty list before calling it.
        if (cursor < 0) {
            cursor = itemCount - 1;
        }
    }

    /**
     * 光标向下移动
     */
    public void moveDown() {
        cursor++;
        if (cursor >= itemCount) {
            cursor = 0;
        }
    }

    private int pendingIndex = 0;

    public void prevDialogOption() {
        // Wraps over the selectedCount menu rows built by activateSelected.
        battleMenu.pageCursor--;
        if (battleMenu.pageCursor < 0) {
            battleMenu.pageCursor = selectedCount - 1;
        }
    }

    public void nextDialogOption() {
        battleMenu.pageCursor++;
        if (battleMenu.pageCursor > selectedCount - 1) {
            battleMenu.pageCursor = 0;
        }
    }

    /**
     * true selects 是 in the gem prompt; keys 3 and 5 in handleCombine set it.
     */
    private boolean combineResult = false;

    public void useRecoveryItem() {
        // value and tier are flat gains for primary and secondary; rank and level are percentages
        // of their caps, stats[4] and stats[6].
        int byvalue = database.getItem(entries[cursor][0]).getValue();
        int byvalue2 = database.getItem(entries[cursor][0]).getTier();
        int maxPrimary = selectedItems[targetIndex].getStats()[4];
        int maxSecondary = selectedItems[targetIndex].getStats()[6];
        int i = database.getItem(entries[cursor][0]).getRank();
        int j = database.getItem(entries[cursor][0]).getLevel();
        // Integer percentages truncate: a cap of 95 with rank 10 adds 9.
        int rate = maxPrimary * i / 100;// 按上限百分比增加的数值
        int mtkrate = maxSecondary * j / 100;
        boolean used = false;
        int necessary_powerFromStar = selectedItems[targetIndex].getPrimary();
        int necessary_matkFromStar = selectedItems[targetIndex].getSecondary();
        // A stat is raised only when it is below its cap and the item gives something, and the
        // result is clamped; current 150, cap 200, value 50 and rank 10 (adding 20) give min(200,
        // 220) = 200.
        if (necessary_powerFromStar != maxPrimary && (byvalue != 0 || rate != 0)) {
            selectedItems[targetIndex].setPrimary(Math.min(maxPrimary, necessary_powerFromStar + byvalue + rate));

            used = true;
        }
        if (necessary_matkFromStar != maxSecondary && (byvalue2 != 0 || mtkrate != 0)) {
            selectedItems[targetIndex].setSecondary(Math.min(maxSecondary, necessary_matkFromStar + byvalue2 + mtkrate));

            used = true;
        }
        // One unit of the item id at entries[cursor] is removed, no matter whether one or both
        // stats changed.
        if (used) {
            // 只有实际生效时才消耗物品
            game.decrementStarBy(entries[cursor][0], 1);
        }
    }
}
