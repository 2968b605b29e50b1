/*
 * Shows a list of strings split into pages inside a fixed panel. The current item's hint text
 * scrolls beneath the rows. A second mode lets the player pick one of four directions around a
 * centre point. A caller gets the single instance with getInstance(listener), opens it with
 * start/showPaged or startChoice, then calls render every frame, which both draws and reads keys.
 * The result goes to onFinish as the absolute item index pageIndex*rowsPerPage+itemIndex, or as
 * direction index 0 to 3. Cancelling calls onCancel instead. Either callback runs after the menu
 * has dropped its references.
 */
package com.obvilio.gameUtil;

import com.obvilio.engine.Sprite;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.ResourcePaths;
import com.obvilio.util.GameUtil;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//分页菜单，另带一个四方向选择界面
public class PagedMenu {
    /**
     * 滚动文字的起止坐标
     */
    private int hintX, hintY, hintMinX;

    private int panelX, panelY, panelWidth, panelHeight;

    /**
     * titleY is the title's top, firstRowY the top of row 0, and rowHeight the step between rows
     * (one text line).
     */
    private int titleY, firstRowY, rowHeight;

    /**
     * How many items fit between the title and the hint bar; used for paging and for turning page
     * and row into an item index.
     */
    private int rowsPerPage;

    /**
     * 第i页第j行的index=i*rowsPerPage+j
     */
    private int pageIndex, pageCount;

    private int itemIndex;

    /**
     * 不一定等于rowsPerPage。
     * 比如25项，每页10项，共3页，最后一页只有5项。
     */
    private int itemsOnPage;

    private String title;

    /**
     * All items of every page; available and contentTexts, when given, are indexed in parallel
     * with it by absolute item index.
     */
    private String[] items;

    /**
     * 当前菜单项的说明文本
     */
    private String currentHint;

    /**
     * 如果两个菜单重叠，但是一个在一个不在，则在无缝切换使用该方法，
     * 以免上一个菜单的按键信息被继承。
     */
    private final void refresh() {
        // Drops any pending key so the key that opened the menu is not read as a command on the
        // first render.
        GameCanvas.getInstance().clearKeyAction();
    }

    private final void layout() {
        panelWidth = 180;
        panelHeight = 240;
        // Example: panelX = (240-180)>>1 = 30 and panelY = (320-240)>>1 = 40, then halved to 20,
        // so the panel sits nearer the top than centred.
        panelX = (240 - panelWidth) >> 1;
        panelY = (320 - panelHeight) >> 1;
        panelY >>= 1;

        //标题高，边框，空行，文本框高(若干行)，边框，空行(被文本框项平均分配），滚动条高。
        int hintHeight = GameUtil.getBarHeight() + GameUtil.lineHeight;
        hintY = panelY + panelHeight - hintHeight;
        int m = GameUtil.getBorderWidth() + 5;
        titleY = panelY + m;
        m += GameUtil.lineHeight;
        int spareHeight = panelHeight - m - hintHeight;
        rowHeight = GameUtil.lineHeight;
        // Rows get the height left after the top margin, title line and hint; example: spareHeight
        // 170 with 16-pixel lines gives 10 rows, and the 10 spare pixels become a 5-pixel offset
        // on firstRowY so the rows are vertically centred.
        rowsPerPage = spareHeight / rowHeight;
        firstRowY = panelY + m + ((spareHeight - rowsPerPage * rowHeight) >> 1);
    }

    public final void showPaged(
            String[] contents,
            String title,
            String[] contentTexts) {
        start(contents, null, title, contentTexts);
    }

    public final void start(
            String[] contents,
            boolean[] available,
            String title,
            String[] contentTexts) {
        // The mode is set here so a menu left in choice mode returns to browsing.
        state = STATE_BROWSE;
        this.contentTexts = contentTexts;
        this.title = title;
        this.available = available;
        // setItems needs contentTexts already set, because it computes the first hint from it.
        setItems(contents);
        refresh();
    }

    private final void setItems(String[] items) {
        this.items = items;
        int length = items.length;
        // Ceiling division: 25 items at 10 per page gives 2 full pages plus 1 for the remainder, 3
        // in all.
        pageCount = length / rowsPerPage;

        //不整除，则再添加一页。
        if (length % rowsPerPage != 0) {
            pageCount++;
        }

        pageIndex = 0;
        resetPage();
        updateHint();
    }

    private final void resetPage() {
        itemIndex = 0;
        int startIndex = pageIndex * rowsPerPage;
        int endIndex = items.length;
        // Only the last page can be short; with 25 items and 10 rows, page 2 starts at 20, 20+10 >
        // 25, so itemsOnPage = 5.
        if (startIndex + rowsPerPage > endIndex) {
            itemsOnPage = endIndex - startIndex;
        } else {
            itemsOnPage = rowsPerPage;
        }
    }

    private final void updateHint() {
        if (contentTexts == null) {
            return;
        }
        // Looked up by absolute index, so contentTexts needs an entry for every item; a null entry
        // means no hint is drawn.
        currentHint = contentTexts[getSelectedIndex()];
        if (currentHint == null) {
            return;
        }
        // The hint starts just past the panel's right edge, and hintMinX is where its right end
        // has passed the left edge; a 100-pixel hint scrolls from 210 down to -70.
        hintX = panelX + panelWidth;
        Font font = GameCanvas.getInstance().getFont();
        hintMinX = panelX - font.stringWidth(currentHint);
    }

    private final void drawHint(Graphics g) {
        if (currentHint == null) {
            return;
        }
        int m = GameUtil.getBorderWidth();
        g.setColor(16757760);
        // Clip to the panel's inner width so the scrolling text is cut at the borders; the clip
        // stays in force for later drawing until reset.
        g.setClip(panelX + m, panelY,
                panelWidth - (m << 1), panelHeight);
        g.drawString(currentHint, hintX, hintY,
                Graphics.LEFT | Graphics.TOP);
        // Moves 5 pixels left per frame and wraps back to the right edge once fully past the left
        // one.
        hintX -= 5;
        if (hintX < hintMinX) {
            hintX = panelX + panelWidth;
        }

        g.setColor(15432192);
        //upper line
        g.drawLine(panelX + m, hintY - 1,
                panelX + panelWidth - m, hintY - 1);
        //bottom line
        g.drawLine(panelX + m, hintY + GameUtil.lineHeight - 1,
                panelX + panelWidth - m, hintY + GameUtil.lineHeight - 1);
    }

    /**
     * 菜单状态：浏览或方向选择。
     */
    private int state;
    /**
     * STATE_BROWSE shows the paged list; STATE_CHOICE shows the four-direction picker.
     */
    private static final int STATE_BROWSE = 0;
    private static final int STATE_CHOICE = 1;

    /**
     * 渲染菜单内容并处理按键
     * @param g
     */
    public final void render(Graphics g) {
        // Each frame draws first and then handles keys, so a key press shows up on the next frame.
        switch (state) {
            case STATE_BROWSE:
                drawPanel(g);
                handleBrowseInput();
                break;
            case STATE_CHOICE:
                drawChoice(g);
                handleChoiceInput();
                break;
            default:
                break;
        }
    }

    /**
     * 释放引用后把选中的索引通知给Listener。
     */
    private final void finish(int index) {
        // The listener is read before clearRefs nulls the field; clearing first also lets the
        // callback reopen the menu without its new data being wiped afterwards.
        Listener cc = listener;
        clearRefs();
        cc.onFinish(index);
    }

    private final void cancel() {
        Listener cc = listener;
        clearRefs();
        cc.onCancel();
    }

    private boolean[] available;
    private String[] contentTexts;

    private final void clearRefs() {
        listener = null;
        items = null;
        available = null;
        contentTexts = null;
        title = null;
        currentHint = null;
    }

    //四个方向是否可选：上、左、右、下。
    private boolean[] seeds = new boolean[4];
    //当前选中的方向。
    private int currentIndex;
    //四个方向的位置偏移。
    private static final int[][] offsets = {
            {0, -20}, {-20, 0}, {20, 0}, {0, 20},
    };

    /**
     * Draws the picker around (120, 220): the centre frame, each enabled direction 20 pixels out
     * with its primaryIds frame, then the selected direction with its secondaryIds frame on top.
     * Index 0 to 3 in seeds, offsets and both id arrays means up, left, right, down.
     */
    private final void drawChoice(Graphics g) {
        int sx = 120;
        int sy = 220;
        //绘制中心和可选的方向
        Sprite s = Sprite.getCachedSprite(616);
        s.drawAnchored(g, sx, sy, 0, Graphics.HCENTER | Graphics.VCENTER);
        for (int i = 0; i < offsets.length; i++) {
            if (!seeds[i]) {
                continue;
            }
            int dx = offsets[i][0];
            int dy = offsets[i][1];
            s.drawAnchored(g, sx + dx, sy + dy,
                    ResourcePaths.primaryIds[i],
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        int dx = offsets[currentIndex][0];
        int dy = offsets[currentIndex][1];
        s.drawAnchored(g, sx + dx, sy + dy, ResourcePaths.secondaryIds[currentIndex],
                Graphics.HCENTER | Graphics.VCENTER);
    }

    private final void handleChoiceInput() {
        GameCanvas gc = GameCanvas.getInstance();
        // Select confirms and fire cancels, both checked before the direction keys; the key state
        // is cleared on every path.
        if (gc.isSelectPressed()) {
            confirmChoice();
            gc.clearKeyAction();
            return;
        }
        if (gc.isFireKey()) {
            cancel();
            gc.clearKeyAction();
            return;
        }
        int keyCode = gc.getKeyAction();
        gc.clearKeyAction();
        int newIndex = -1;
        //按键1、3、5、7对应上、左、右、下
        switch (keyCode) {
            case 1:
                newIndex = 0;
                break;
            case 3:
                newIndex = 1;
                break;
            case 5:
                newIndex = 2;
                break;
            case 7:
                newIndex = 3;
                break;
            default:
                break;
        }
        // A key toward a disabled direction is ignored, so currentIndex stays on an enabled
        // direction.
        if (newIndex != -1 && seeds[newIndex]) {
            currentIndex = newIndex;
        }
    }

    public final void startChoice(boolean downEnabled, boolean rightEnabled) {
        state = STATE_CHOICE;
        // Up and left are always enabled, so starting on up (index 0) is valid; the arguments come
        // down-then-right while seeds stores right at 2 and down at 3.
        for (int i = 0; i < 2; i++) {
            seeds[i] = true;
        }
        seeds[2] = rightEnabled;
        seeds[3] = downEnabled;
        currentIndex = 0;
    }

    private final void confirmChoice() {
        finish(currentIndex);
    }

    /**
     * 绘制分页菜单的面板及其内容。
     */
    private final void drawPanel(Graphics g) {
        GameUtil.drawPanel(g, panelX, panelY, panelWidth, panelHeight);
        drawTitle(g);
        drawItems(g);
        drawHint(g);
        drawPageArrows(g);
    }

    private final void drawTitle(Graphics g) {
        if (title == null) {
            return;
        }
        // Resets the clip to the full screen, undoing the clip drawHint left from the previous
        // frame.
        g.setClip(0, 0, 240, 320);
        g.setColor(16757760);
        g.drawString(title, 120, titleY,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * 绘制当前页的菜单项。
     */
    private final void drawItems(Graphics g) {
        g.setClip(0, 0, 240, 320);
        String[] drawed = items;
        int itemX = 120;
        int itemY = firstRowY;

        int delta = rowHeight;

        //当前页的起点索引
        int startIndex = pageIndex * rowsPerPage;
        //当前页的终点索引（不含）
        int endIndex = startIndex + itemsOnPage;

        // exit is the absolute index of the selected item, used for its colour and to place the
        // marker.
        int exit = startIndex + itemIndex;
        for (int i = startIndex; i != endIndex; i++) {
            if (available != null && !available[i]) {
                g.setColor(i == exit ? 7367017 : 7367017);
            } else {
                g.setColor(i == exit ? 16771725 : 15432192);
            }
            g.drawString(drawed[i], itemX, itemY,
                    Graphics.TOP | Graphics.HCENTER);
            itemY += delta;
        }
        // The marker sits one pixel left of the selected string's left edge, at the middle of its
        // row; a 40-pixel string centred at 120 gives x = 120-20-1 = 99.
        int centerX = itemX - (g.getFont().stringWidth(drawed[exit]) >> 1) - 1;
        GameUtil.drawMarker(g, centerX,
                firstRowY + itemIndex * delta + (delta >> 1));
    }

    private final boolean hasPrevPage() {
        return pageIndex > 0;
    }

    private final boolean hasNextPage() {
        return pageIndex < pageCount - 1;
    }

    /**
     * 上一页
     */
    private final void prevPage() {
        if (hasPrevPage()) {
            pageIndex--;
            resetPage();
            updateHint();
        }
    }

    /**
     * 下一页
     */
    private final void nextPage() {
        if (hasNextPage()) {
            pageIndex++;
            resetPage();
            updateHint();
        }
    }

    private final void drawPageArrows(Graphics g) {
        // The arrow sprites show only for the directions where a previous or next page exists.
        GameUtil.drawArrowSprites(g, panelX, panelY, panelWidth, panelHeight,
                hasPrevPage(), hasNextPage());
        GameUtil.drawArrows(g, panelX, panelY, panelWidth, panelHeight,
                true, true);
    }

    /**
     * 处理浏览时的按键：确认、返回、上一项、下一项、上一页、下一页。
     */
    private final void handleBrowseInput() {
        GameCanvas gc = GameCanvas.getInstance();
        if (gc.isSelectPressed()) {
            confirmItem();
            gc.clearKeyAction();
            return;
        }
        if (gc.isFireKey()) {
            cancel();
            gc.clearKeyAction();
            return;
        }
        int keyCode = gc.getKeyAction();
        gc.clearKeyAction();
        // Keys 1 and 7 move within the page without crossing to another page; keys 3 and 5 change
        // page and put the selection on its first row.
        switch (keyCode) {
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
            default:
                break;
        }
    }

    //只有可用的菜单项才能被确认
    private final void confirmItem() {
        int index = getSelectedIndex();
        // An unavailable item ignores select and the menu stays open.
        if (available == null || available[index]) {
            finish(index);
        }
    }

    private final int getSelectedIndex() {
        return pageIndex * rowsPerPage + itemIndex;
    }

    private final boolean hasPrevItem() {
        return itemIndex > 0;
    }

    private final boolean hasNextItem() {
        // Bounded by itemsOnPage, so the short last page stops at its last real item.
        return itemIndex < itemsOnPage - 1;
    }

    private final void nextItem() {
        if (hasNextItem()) {
            itemIndex++;
            updateHint();
        }
    }

    private final void prevItem() {
        if (hasPrevItem()) {
            itemIndex--;
            updateHint();
        }
    }

    /**
     * 获得菜单对象
     */
    private static PagedMenu instance;

    /**
     * Only one menu exists; each call replaces the listener, so the latest caller receives the
     * result.
     */
    public static final PagedMenu getInstance(Listener listener) {
        if (instance == null) {
            instance = new PagedMenu();
        }
        instance.setListener(listener);
        return instance;
    }

    private Listener listener;

    private final void setListener(Listener listener) {
        this.listener = listener;
    }

    private PagedMenu() {
        layout();
    }
}
