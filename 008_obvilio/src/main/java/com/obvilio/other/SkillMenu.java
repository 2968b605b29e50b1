/*
 * Shows the skills of each unlocked role, one tab per role, as a paged list of name and level, and
 * lets the player toggle the role on the current tab in or out of the battle party. load builds
 * the tab list and collects the party flags. loadEntries rebuilds the current role's list after
 * every key that moves the selection or tab, and paint draws only the page that holds
 * selectedIndex. The party is GameProgress's cleared flags, indexed by role id, kept between one
 * and three members. The select key resets the cursor fields and returns to the main menu.
 */
package com.obvilio.other;

import com.obvilio.db.GameData;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.GameProgress;
import com.obvilio.game.RoleStats;
import com.obvilio.gameUtil.DialogPanel;
import com.obvilio.gameUtil.GameListener;
import com.obvilio.gameUtil.InputListener;
import com.obvilio.util.BitmapFont;
import com.obvilio.util.GameUiUtil;

import javax.microedition.lcdui.Graphics;

/**
 * 技能展示页
 */
public class SkillMenu implements Screen, InputListener, GameListener {

    /** 所属的页面切换器 */
    private ScreenSwitcher owner;

    /** 已标记项的索引 */
    private int[] validIndices;

    /** 可用项总数 */
    private int validCount;

    /** 总页数 */
    private int pageCount;

    /** 当前角色索引 */
    private int categoryIndex;

    /** 当前页可显示项数量 */
    private int visibleCount;

    /** 滚动偏移量 */
    private int scrollOffset;

    /** 角色名称 */
    public static final String[] categoryNames = {"小石猴", "小沙", "唐唐"};

    /** 已加入角色的编号 */
    public int[] categoryIds;

    /** 已加入角色的名称 */
    public String[] categoryLabels;

    /**
     * 1-based page that holds selectedIndex, recomputed by loadEntries.
     */
    private int pageNo = 1;
    private int pageTotal = 1;
    /**
     * Rows per page, set once in initLayout and used as a divisor, so it must be positive.
     */
    private int pageSize = 0;
    private int entryCount = 0;
    /**
     * Index into the role's whole skill list, not into the visible page.
     */
    private int selectedIndex = 0;
    private int subMode = 0;
    private int listMarginX;
    private int listStartY;
    /**
     * Filled only for the page being shown; loadEntries allocates fresh arrays each time, so slots
     * for other pages stay null.
     */
    private String[] entryNames;
    private int[] entryLevels;
    private int visibleEntries;
    private int lastPageCount;
    private int[] entryIds;
    private String pageLabel;
    /**
     * Row spacing in pixels, the same 15 that pageSize is derived from.
     */
    private int interval;
    private static final String[] hintMessages = {"战斗人员调整",
            "战斗人员不能小于1", "战斗人员不能大于3"};
    /**
     * While non-null, handleInput ignores every key; onDialogResult clears it.
     */
    private DialogPanel dialog;
    private int gridLeftMargin;
    private int gridRightMargin;
    private int cellWidth;
    private int gridColumns;
    private int menuRowY;
    private int hintRowY;
    private GameCanvas gameScreen;
    private BitmapFont font;

    /**
     * 载入页面：构建已标记项索引和已加入角色列表
     */
    public final void load() {
        GameProgress progress = GameProgress.getInstance();
        boolean[] cleared = progress.getCleared();
        int count = cleared.length;
        this.validCount = 0;
        for (int i = 0; i < count; i++) {
            if (cleared[i]) {
                // Collects the role ids whose cleared flag is set; validIndices was sized by the
                // role count in initLayout, so the cleared array must not be longer.
                this.validIndices[this.validCount++] = i;
            }
        }
        this.pageCount = 0;
        this.pageCount = this.validCount / this.gridColumns;
        // Ceiling division: 7 entries over 4 columns give 1 remainder 3, so 2 pages.
        if (this.validCount % this.gridColumns != 0) {
            this.pageCount++;
        }
        this.resetPage();
        subMode = 0;

        RoleStats[] role = progress.getItems();
        count = 0;
        for (int i = 0; i < role.length; i++) {
            if (progress.getUnlocked()[i] == true) {
                count++;
            }
        }
        // With no unlocked role the arrays still get one slot, so tab 0 maps to role id 0 with a
        // null label.
        if(count==0){
            count=1;
        }
        categoryIds = new int[count];
        categoryLabels = new String[count];

        int idx = 0;
        for (int i = 0; i < role.length; i++) {
            if (progress.getUnlocked()[i] == true) {
                categoryLabels[idx] = categoryNames[i];
                categoryIds[idx++] = i;
            }
        }

        loadEntries();
    }

    /**
     * 重置滚动偏移并计算当前页可见项数
     */
    private final void resetPage() {
        this.scrollOffset = 0;
        int i = this.getItemIndex();
        // Example: 4 columns, 6 valid entries and categoryIndex 1 give a first index of 4, and
        // min(8, 6) - 4 leaves 2 visible.
        this.visibleCount = Math.min(i + this.gridColumns, this.validCount) - i;
    }

    /**
     * 当前光标索引计算（翻页基准 + 滚动偏移）
     */
    private final int getItemIndex() {
        return this.categoryIndex * this.gridColumns + this.scrollOffset;
    }

    /**
     * 载入当前角色的法术列表及当前页条目
     */
    private void loadEntries() {
        try {
            // Exceptions here are printed and swallowed; the paging math below then runs on the
            // previous entryCount and arrays.
            this.entryIds = GameProgress.getInstance().getItem(categoryIds[categoryIndex]).getSkillIds();
            this.entryCount = this.entryIds.length;
            entryNames = new String[this.entryIds.length];
            entryLevels = new int[this.entryIds.length];
            // With pageSize 5, selectedIndex 7 lies on page 7 / 5 + 1 = 2.
            pageNo = selectedIndex / this.pageSize + 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 11 entries with pageSize 5 give 3 pages, the last holding 1; 10 entries give 2 full
        // pages; 0 entries give 0 pages.
        if (this.entryCount % this.pageSize == 0) {
            this.pageTotal = this.entryCount / this.pageSize;
            this.lastPageCount = this.pageSize;
        } else {
            this.pageTotal = this.entryCount / this.pageSize + 1;
            this.lastPageCount = this.entryCount % this.pageSize;
        }

        pageLabel = GameUiUtil.toFullWidthNumber(pageNo) + "／"
                + GameUiUtil.toFullWidthNumber(pageTotal);

        if (pageNo == this.pageTotal) {
            this.visibleEntries = this.lastPageCount;
        } else {
            this.visibleEntries = this.pageSize;
        }
        for (int i = 0; i < this.visibleEntries&&i<entryNames.length; i++) {
            // Absolute index is the row plus the rows on earlier pages: on page 2 with pageSize 5,
            // row 0 is entry 5.
            entryNames[i + (pageNo - 1) * this.pageSize] = GameData.getInstance().getMonster(this.entryIds[i + (pageNo - 1) * this.pageSize]).getName();
            entryLevels[i + (pageNo - 1) * this.pageSize] = GameData.getInstance().getMonster(this.entryIds[i + (pageNo - 1) * this.pageSize]).getLevel();
        }
    }

    /**
     * 绘制角色标签、法术列表及选中法术的说明
     */
    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        GameUiUtil.drawTabPair(graphics, offsetX, offsetY);
        GameUiUtil.drawBottomSprite(graphics, offsetX, offsetY);
        GameUiUtil.drawTabBar(graphics, offsetX, offsetY, categoryLabels, categoryIndex, 4, gameScreen);
        for (int i = 0; i < this.visibleEntries&&i<entryNames.length; i++) {
            try {
                // Uses the same absolute index as loadEntries, so the highlight and the filled
                // slots line up.
                if (selectedIndex == i + (pageNo - 1) * this.pageSize) {
                    font.setColor(0xFFFF0000);
                } else {
                    font.setColor(0xFF000000);
                }
                font.draw(graphics, entryNames[i + (pageNo - 1) * this.pageSize], this.listMarginX, this.listStartY + offsetY + i * this.interval, Graphics.LEFT | Graphics.TOP);
                // Level is right-aligned at the mirror of the left margin on the 240-pixel-wide
                // screen.
                font.draw(graphics, GameUiUtil.toFullWidthNumber(entryLevels[i + (pageNo - 1) * this.pageSize]), 240 - this.listMarginX, this.listStartY + offsetY + i * this.interval, Graphics.RIGHT | Graphics.TOP);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        font.setColor(0xFF000000);
        font.draw(graphics, pageLabel, 240 / 2, offsetY + 320 - GameUiUtil.itemHeight - GameUiUtil.bottomMargin, Graphics.HCENTER | Graphics.BOTTOM);

        font.setColor(0xFF996633);
        font.draw(graphics,"法术名称", this.listMarginX, offsetY + this.listStartY-5, Graphics.LEFT | Graphics.BOTTOM);
        font.draw(graphics,"熟练度", 240-this.listMarginX, offsetY + this.listStartY-5, Graphics.RIGHT | Graphics.BOTTOM);

        // A second pass draws the selected skill's title as scrolling text in the bottom band and
        // the blinking cursor left of its row, on top of the list.
        for (int i = 0; i < this.visibleEntries&&i<entryNames.length; i++) {
            if (selectedIndex == i + (pageNo - 1) * this.pageSize) {
                GameUiUtil.drawScrollingText(graphics,
                        GameData.getInstance().getMonster(entryIds[i + (pageNo - 1) * this.pageSize]).getTitle(),
                        28,
                        offsetY + 320 - GameUiUtil.itemHeight - GameUiUtil.bottomMargin+2,
                        GameUiUtil.lineHeight,
                        GameUiUtil.itemHeight-4,
                        GameUiUtil.cjkCharWidth, 0, gameScreen);
                GameUiUtil.drawBlinkingIcon(graphics, this.listMarginX - 11, this.listStartY + offsetY + this.interval * i + 6);
            }
        }
    }

    /**
     * 处理输入：确认键切换标记，返回键回主页，方向键切换法术或角色
     */
    public final void handleInput() {
        // All keys are ignored while a dialog is open. onDialogResult clears it.
        if (this.hasDialog()) {
            return;
        }
        GameCanvas canvas = GameCanvas.getInstance();
        if (canvas.isAnyPressed()) {
            // Takes the role on the current tab out of the battle party, or puts it back.
            this.applyItem();
            canvas.clearKeyAction();
            switch (subMode){
                case 0:
                    String[] strings = new String[]{"确定", "返回"};
                    break;
            }
            return;
        }
        if (canvas.isSelectPressed()) {
            switch (subMode) {
                case 0:
                    this.refreshSelection();
                    // These resets make the next visit open on the first tab at the first skill.
                    pageNo=1;
                    pageTotal=1;
                    entryCount=0;
                    selectedIndex=0;
                    subMode = 0;
                    categoryIndex=0;
                    break;
            }
            canvas.clearKeyAction();
            return;
        }
        // Any other key action is read and cleared with no effect; only 1, 3, 5 and 7 move and
        // reload the list.
        int key = canvas.getKeyAction();
        canvas.clearKeyAction();
        switch (key) {
            case 1:
                switch (subMode) {
                    case 0:
                        selectPrevious();
                        break;
                }
                loadEntries();
                break;
            case 3:

                this.previousCategory();
                loadEntries();
                break;
            case 7:
                switch (subMode) {
                    case 0:
                        selectNext();
                        break;
                }
                loadEntries();
                break;
            case 5:
                this.nextCategory();
                loadEntries();
                break;
        }
    }

    /**
     * 切换光标所在项的标记
     */
    private final void applyItem() {
        GameProgress progress = GameProgress.getInstance();
        boolean[] cleared = progress.getCleared();
        int id = this.categoryIds[this.categoryIndex];
        int active = 0;
        for (int i = 0; i < cleared.length; i++) {
            if (cleared[i]) {
                active++;
            }
        }
        // 战斗人员保持在1到3人之间
        if (cleared[id] ? active <= 1 : active >= 3) {
            // Refused: removing the last member, or adding when three are already in.
            return;
        }
        progress.toggleCleared(id);
    }

    /**
     * 统计已加入的角色数
     */
    private final int countAvailable() {
        boolean[] joined = GameProgress.getInstance().getUnlocked();
        int total = joined.length;
        int count = 0;
        for (int i = 0; i < total; i++) {
            if (joined[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * 统计角色后回到主页
     */
    private final void refreshSelection() {
        this.countAvailable();
        owner.goHome();
    }

    /** 是否存在活动对话框 */
    private final boolean hasDialog() {
        return this.dialog != null;
    }

    public void onDialogResult(int returnType) {
        this.dialog = null;
    }

    /** 选中下一个法术 */
    private final void selectNext() {
        this.selectedIndex++;
        GameUiUtil.resetScroll();
        // Wraps past the end: with 4 skills, index 3 becomes 4 and then 0.
        if (selectedIndex > entryCount - 1) {
            selectedIndex = 0;
        }
    }

    /** 选中上一个法术 */
    private final void selectPrevious() {
        this.selectedIndex--;
        GameUiUtil.resetScroll();
        if (selectedIndex < 0) {
            // Wraps before the start: with 4 skills, index 0 becomes -1 and then 3.
            selectedIndex = entryCount - 1;
        }
    }

    /** 切换到下一角色 */
    private final void nextCategory() {
        categoryIndex++;
        // A new tab restarts at the first skill, and resetScroll restarts the scrolling title.
        selectedIndex = 0;
        GameUiUtil.resetScroll();
        if (categoryIndex >= categoryIds.length) {
            categoryIndex = 0;
        }
    }

    /** 切换到上一角色 */
    private final void previousCategory() {
        categoryIndex--;
        selectedIndex = 0;
        GameUiUtil.resetScroll();
        if (categoryIndex < 0) {
            categoryIndex = categoryIds.length - 1;
        }
    }

    /**
     * 根据屏幕尺寸初始化列表布局参数
     */
    private final void initLayout() {
        this.validIndices = new int[GameData.getInstance().getRoleCount()];
        int height = 320 - GameUiUtil.headerHeight();
        int height2 = height * 3 / 4;
        this.cellWidth = GameUiUtil.lineHeight;
        // Counts lineHeight cells in three quarters of the space below the header, minus 2 below;
        // load divides by the result, so it must stay positive.
        this.gridColumns = height2 / this.cellWidth;
        this.gridLeftMargin = (height - (this.gridColumns * this.cellWidth)) >> 1;
        this.gridRightMargin = this.gridLeftMargin + (this.cellWidth << 1);
        this.gridColumns -= 2;
        this.menuRowY = 80;
        this.hintRowY = 120;
        this.listMarginX = 48;
        this.listStartY = 81;
        // Rows of 15 pixels between the list top at 81 and the bottom band, less a 15-pixel gap.
        pageSize = (320 - this.listStartY - GameUiUtil.itemHeight - GameUiUtil.bottomMargin - 15) / 15;
        interval=15;
    }

    /**
     * 构造器：保存切换器并初始化布局
     */
    public SkillMenu(ScreenSwitcher owner) {
        this.owner = owner;
        this.gameScreen = GameCanvas.getInstance();
        this.font = gameScreen.getWordLibrary();
        // Runs before any load, because load and loadEntries divide by gridColumns and pageSize.
        this.initLayout();
    }

    public void onCancel() {
    }

    public void onSelect(int selection) {
    }

    public void onTick(int key) {
    }
}
