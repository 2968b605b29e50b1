/*
 * Shows one unlocked role's attributes over several pages, with a tab bar for switching roles and
 * the coin total in the header. load builds the role list and the page count, and refresh turns
 * the selected RoleStats into ready-made strings that paint only draws. Stats are recomputed on
 * the first paint after load, a role switch or closing, guarded by growUp. load must run before
 * paint or handleInput, because itemIndices and gameData are only set on that path.
 */
package com.obvilio.other;

import com.obvilio.db.GameData;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.GameConstants;
import com.obvilio.game.GameProgress;
import com.obvilio.game.RoleStats;
import com.obvilio.util.BitmapFont;
import com.obvilio.util.GameUiUtil;

import javax.microedition.lcdui.Graphics;

public class CharacterInfoView implements Screen {

    ScreenSwitcher listener;
    private BitmapFont font;
    private GameCanvas game;

    /**
     * 信息显示文字
     */
    private static final String[] LABELS = {"衣服", "饰物", "铭牌", "无", "经验: ", "／", "级", "：",
            "血量：", "精气：", "金钱："};

    private int[] values = new int[17];

    /**
     * True once the shown role's stats have been computed; load, close and both role switches set
     * it back to false.
     */
    private boolean growUp;
    private GameProgress gameData;
    private RoleStats role;
    private String roleName;
    private String[] lines;
    private int page = 1;// 第几页，属性显示数量是可以变化的
    private int pageCount = 0;// 一共多少页

    private String pageText;
    private int pageItemCount;
    private String levelText;
    private String expText;
    private int originX;
    private int originY;
    private int scroll;
    private int topY;
    private int rightX;

    public static final String[] petNames = {"小石猴", "小沙", "唐唐"};

    private int selected;//光标定位

    public int[] itemIndices;//已解锁角色的下标

    public String[] itemNames;//已解锁角色的显示名

    private int availableCount;//可用角色的数量
    private int[] availableIndices;//可用角色的下标

    /**
     * Rows on the last page, from computePaging; refresh also uses it as the row count for every
     * page after the first.
     */
    private int lastPageRows;
    private int rowY;
    private int buttonX;
    private int textX;
    private int visibleRows;
    private int footerY;
    private int rowHeight;
    private String coinsText;

    public final void paint(Graphics g, int x, int y) {
        // Runs before any drawing so the text built by refresh reflects freshly computed stats.
        ensureStatsComputed();
        drawBackground(g, x, y);
        drawHeader(g, x, y);// 信息显示
        // originX and originY are never assigned, so these offsets are 0 and the tab bar sits at
        // x, y.
        GameUiUtil.drawTabBar(g, x + originX / 18, y + originY / 20, itemNames, selected, 4, game);// 切换伙伴显示
    }

    /**
     * 加载已解锁的角色信息
     */
    public final void load() {
        GameProgress data = GameProgress.getInstance();
        boolean unlocked[] = data.getUnlocked();
        int unlockCount = unlocked.length;
        availableCount = 0;
        // Collects the indices of unlocked roles in order into the array sized in initialize.
        for (int i = 0; i < unlockCount; i++) {
            if (unlocked[i] == true)
                availableIndices[availableCount++] = i;
        }
        selected = 0;
        growUp = false;
        RoleStats[] items = data.getItems();
        int clearedCount = 0;
        for (int i = 0; i < items.length; i++) {
            if (data.getCleared()[i]) {
                clearedCount++;
            }
        }
        if (clearedCount <= 0)
            clearedCount = 1;// 至少保留一项
        // When no role is cleared, the arrays keep one slot that the loop below never fills, so
        // itemIndices[0] stays 0 and itemNames[0] stays null.
        itemIndices = new int[clearedCount];
        itemNames = new String[clearedCount];
        int index = 0;
        for (int i = 0; i < items.length; i++) {
            if (data.getCleared()[i]) {

                // petNames is indexed by the role index i, not by the position in the list.
                itemNames[index] = petNames[i];

                itemIndices[index++] = i;
            }
        }
        // computePaging has to come before refresh: it assigns gameData, which refresh reads, and
        // sets pageCount and lastPageRows.
        computePaging();
        refresh();
    }

    /**
     * 首次绘制时计算所选角色的属性
     */
    private final void ensureStatsComputed() {
        // growUp is cleared by load, close and role switches, so the stats are computed once per role shown.
        if (growUp)
            return;
        growUp = true;
        // Stats are computed on the stored RoleStats before refresh rebuilds the text from them,
        // and scroll restarts at 0.
        GameProgress.getInstance().getItem(itemIndices[selected]).computeStats();
        refresh();
        scroll = 0;
    }

    /**
     * 处理选中选项
     */
    public final void handleInput() {
        GameCanvas canvas = GameCanvas.getInstance();
        // Select closes the view and resets role and page, so the next opening starts on the first
        // role's first page.
        if (canvas.isSelectPressed()) {
            close();
            selected = 0;
            page = 1;
            canvas.clearKeyAction();
            return;
        }
        // Actions 1 and 7 step the page back and forward with wrap-around (going back from page 1
        // lands on pageCount), and 3 and 5 switch role; each case calls refresh because the
        // strings are only rebuilt there.
        switch (canvas.getKeyAction()) {
            case 1:
                if (--page < 1)
                    page = pageCount;//向左向上按键控制切换第几页
                refresh();
                canvas.clearKeyAction();
                break;
            case 3:
                selectPrevious();
                refresh();
                canvas.clearKeyAction();
                break;
            case 5:
                selectNext();
                refresh();
                canvas.clearKeyAction();
                break;
            case 7:
                if (++page > pageCount)
                    page = 1;
                refresh();
                canvas.clearKeyAction();
                break;
        }
    }

    /**
     * 上一个
     *
     */
    private final void selectPrevious() {
        selected--;
        growUp = false;
        if (selected < 0)
            selected = itemNames.length - 1;
    }

    /**
     * 下一个
     *
     */
    private final void selectNext() {
        selected++;
        growUp = false;
        if (selected >= itemNames.length)
            selected = 0;
    }

    /**
     * 关闭界面
     */
    private final void close() {
        growUp = false;
        listener.goHome();
       
    }

    private final void drawBackground(Graphics g, int x, int y) {
        GameUiUtil.drawCursorPair(g, x, y);
    }

    /**
     * 移动当前行到下一行
     */
    private final void incY() {
        rowY += rowHeight;
    }

    private void layout() {
        buttonX = rightX - 5 - GameUiUtil.frameSprite.getFrameWidth(44);
        textX = 48;
        rowY = 66;
        rowHeight = 15;
        // Counts the rows that fit between the first row at 66 and the bottom item strip, plus
        // one. For example, an itemHeight of 60 gives (320-66-60+15)/15 = 13. footerY, where the
        // page number goes, is the row just after the last one.
        visibleRows = (320 - rowY - GameUiUtil.itemHeight + rowHeight) / rowHeight;
        footerY = rowY + visibleRows * rowHeight;
    }

    private void refresh() {
        role = gameData.getItem(itemIndices[selected]);
        roleName = role.getName();
        pageItemCount = lastPageRows;
        pageText = GameUiUtil.toFullWidthNumber(page) + "／" + GameUiUtil.toFullWidthNumber(pageCount);
        StringBuffer buf = GameUiUtil.getTextBuffer();
        buf.append("等级：");
        buf.append(GameUiUtil.toFullWidthNumber(role.getMaxLevel()));/**主人公的等级。*/
        levelText = buf.toString();
        StringBuffer buf1 = GameUiUtil.getTextBuffer();
        buf1.append("经验：");
        buf1.append(GameUiUtil.toFullWidthNumber(role.getExp()));/**主人公的经验*/
        buf1.append("／");
        buf1.append(GameUiUtil.toFullWidthNumber(role.getNeedExp()));//升级经验
        expText = buf1.toString();

        // Page 1 holds level and experience plus visibleRows-2 attribute rows, and later pages
        // hold the remaining attributes.
        if (page == 1) {
            // 第一页还要显示等级和经验两行
            lines = new String[visibleRows - 2];
            for (int i = 0; i < visibleRows - 2; i++) {
                StringBuffer sb = GameUiUtil.getTextBuffer();

                sb.append(GameConstants.ATTRIBUTE_NAMES[toIconId(i)]);//显示名字
                sb.append(LABELS[7]);//显示分隔符
                // Rows 0 and 1 put the current primary or secondary value before the stat, giving
                // current／cap such as 120／200, where the cap is stats[4] or stats[6].
                if (i == 0) {
                    sb.append(GameUiUtil.toFullWidthNumber(role.getPrimary()));
                    sb.append(LABELS[5]);
                }
                if (i == 1) {
                    sb.append(GameUiUtil.toFullWidthNumber(role.getSecondary()));
                    sb.append(LABELS[5]);
                }

                sb.append(GameUiUtil.toFullWidthNumber(role.getStats()[toIconId(i)]));
                // Display rows 7, 9, 10 and 11 map to stats indices 10, 12, 16 and 13, which are
                // shown as percentages.
                if (i == 11 || i == 10 || i == 9 || i == 7) {// 百分比属性
                    sb.append("％");
                }
                lines[i] = sb.toString();
            }
        } else if (pageCount > 1) {

            lines = new String[pageItemCount];
            for (int i = 0; i < pageItemCount; i++) {
                // Continues the display order after page 1's visibleRows-2 attributes, and each
                // further page adds visibleRows; with visibleRows 13, page 2 starts at display row
                // 11.
                int attrIndex = i + visibleRows - 2 + ((page - 2) * visibleRows);
                StringBuffer sb = GameUiUtil.getTextBuffer();
                sb.append(GameConstants.ATTRIBUTE_NAMES[toIconId(attrIndex)]);
                sb.append(LABELS[7]);
                sb.append(GameUiUtil.toFullWidthNumber(role.getStats()[toIconId(attrIndex)]));
                // These tests are page 1's percent rows 11, 10, 9 and 7 shifted by visibleRows-2,
                // so they line up with those rows only on page 2; with visibleRows 13, only i == 0
                // (display row 11) matches.
                if ((i == 13 - visibleRows) || (i == 12 - visibleRows) || (i == 11 - visibleRows) || (i == 9 - visibleRows)) {

                    sb.append("%");
                }
                lines[i] = sb.toString();
            }
        }
    }

    private void computePaging() {
        gameData = GameProgress.getInstance();
        // The coin text is captured here, and computePaging runs only from load, so it changes
        // only when load runs again.
        coinsText = String.valueOf(GameProgress.getInstance().getCoins());
        // 共14行信息，按每页可显示的行数分页
        if (14 % visibleRows == 0) {
            pageCount = 14 / visibleRows;
            lastPageRows = visibleRows;
        } else {
            pageCount = 14 / visibleRows + 1;
            lastPageRows = 14 % visibleRows;
        }

    }

    private final void drawHeader(Graphics g, int x, int y) {
        g.setClip(0, 0, 240, 320);
        drawList(g, x, y);
        g.setColor(0x000000);
        // Anchor 4 is Graphics.LEFT, so the count starts at rightX, which initialize placed four
        // CJK character widths plus 6 pixels from the right edge.
        g.drawString(coinsText, rightX, y + topY, 4 | Graphics.TOP);
        GameUiUtil.frameSprite.draw(g, buttonX, y + 5, 44);/**钱币的背景图片*/
    }

    private final void drawList(Graphics g, int x, int y) {
        GameUiUtil.pendingState = 0;
        // incY advances rowY as rows are drawn, so rowY is reset to the first row on every paint;
        // without this the list would move down each frame.
        rowY = 66;
        font.setColor(0xFF000000);
        font.draw(g, pageText, 120, y + footerY, Graphics.HCENTER | Graphics.TOP);// 页码
        if (page == 1) {
            // Level is on the first row and experience on the second; each attribute is preceded
            // by incY, so attribute i lands on row i+2.
            font.draw(g, levelText, textX, y + rowY, Graphics.LEFT | Graphics.TOP);
            incY();
            font.draw(g, expText, textX, y + rowY, Graphics.LEFT | Graphics.TOP);
            for (int i = 0; i < (visibleRows - 2); i++) {
                incY();
                font.draw(g, lines[i], textX, y + rowY, Graphics.LEFT | Graphics.TOP);//主体属性内容
            }
        } else if (pageCount > 1) {
            // On later pages each row is drawn before advancing, so the first attribute uses row
            // 66.
            for (int i = 0; i < pageItemCount; i++) {
                font.draw(g, lines[i], textX, y + rowY, Graphics.LEFT | Graphics.TOP);
                incY();
            }
        }
        System.out.println(GameUiUtil.pendingState);
    }

    /**
     * Any other input, including display rows past 11, falls back to index 0.
     */
    private int toIconId(int a) {// 显示顺序到属性数组下标的映射
        switch (a) {
            case 0:
                return 4;
            case 1:
                return 6;

            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 9;
            case 6:
                return 5;
            case 7:
                return 10;
            case 8:
                return 7;
            case 9:
                return 12;
            case 10:
                return 16;
            case 11:
                return 13;
        }
        return 0;
    }

    private final void initialize() {
        // Sized to the role count so load can store every unlocked index; layout reads rightX, so
        // it runs last.
        availableIndices = new int[GameData.getInstance().getRoleCount()];
        topY = 5;
        rightX = 240 - GameUiUtil.cjkCharWidth * 4 - 6;
        layout();
    }

    public CharacterInfoView(ScreenSwitcher listener) {
        this.listener = listener;
        game = GameCanvas.getInstance();
        font = game.getWordLibrary();
        initialize();
    }
}
