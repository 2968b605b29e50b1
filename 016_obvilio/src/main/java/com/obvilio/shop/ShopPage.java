/*
 * The main shop screen, kept as a lazily created singleton. It loads every ShopItem and shows
 * twelve at a time in a four-column grid of buttons (ids 0 to 11), with scroll buttons 18 and 19
 * and soft keys 20 and 21. The selection is held as an absolute selectedIndex plus a window start
 * pageOffset and a position visibleSlot inside pageItems; refreshPage rederives the window and
 * slot after each move. openPurchase sends indexes 16 and above to ConfirmPurchasePage and the
 * rest to BuyQuantityPage. Both sub-pages call back into the price helpers, which read
 * pageItems[visibleSlot].
 */
package com.obvilio.shop;

import com.obvilio.game.FarmGame;
import com.obvilio.game.PlotBoard;
import com.obvilio.ui.Callback;
import com.obvilio.ui.GraphicsUtil;
import com.obvilio.ui.MessageBox;
import framework.core.app.AppRoot;
import framework.core.graphics.sprite.SpriteSheet;
import framework.core.device.Display;
import framework.core.device.Engine;
import framework.ui.widget.Button;
import framework.ui.widget.ButtonOwner;
import framework.ui.widget.Screen;

import javax.microedition.lcdui.Graphics;

/**
 * Shop purchase screen — shows a grid of shop items and handles paged browsing
 * + navigation to {@link BuyQuantityPage} and {@link ConfirmPurchasePage}.
 */
public class ShopPage extends Screen implements ButtonOwner, Callback {
    private static ShopPage instance;

    /**
     * items holds the full list; pageItems is the twelve-item window starting at pageOffset.
     */
    protected ShopItem[] items;
    protected ShopItem[] pageItems;
    protected int pageOffset = 0;

    /**
     * selectedIndex indexes items, while visibleSlot indexes pageItems.
     */
    protected int selectedIndex;
    protected int visibleSlot;
    protected int itemCount;
    protected int visibleCount;
    protected int cellWidth;
    protected int cellHeight;
    protected int cellPadding;

    // List geometry
    protected static int listTopY;
    /**
     * These static geometry fields are set by initLayout.
     */
    private static int panelX;
    protected static int panelY;
    protected static int priceWidth;

    protected int gridX;
    protected int gridY;
    private int coinX;
    private int coinY;

    public int selectedType;
    public MessageBox messageBox;

    protected int textY;
    protected boolean showPrice;
    protected boolean initialized;

    /**
     * This is static because digitWidth, also called from BuyQuantityPage, measures with it. It
     * must be loaded before digitWidth runs.
     */
    public static SpriteSheet spriteSheet;
    protected SpriteSheet buttonSheet;

    // Scroll button geometry
    private int scrollUpX;
    private int scrollUpY;
    private int scrollDownY;
    private int scrollArrowHeight;


    // ── Singleton ──────────────────────────────────────────────────────────
    public static ShopPage getInstance() {
        if (instance == null) {
            instance = new ShopPage();
        }
        return instance;
    }

    public ShopPage() {
        // The order matters. initLayout loads the sheets and sets visibleCount, which initButtons
        // loops over. initPageItems needs items and the sheet for digitWidth, and refreshPage
        // needs pageItems.
        initItems();
        initLayout();
        initButtons();
        initPageItems();
        refreshPage(false);
    }

    // ── Paint ──────────────────────────────────────────────────────────────
    @Override
    public void paint(Graphics g) {
        FarmGame.drawScene(g);

        // The clip is reset to the full 360×640 screen after drawing the scene.
        g.setClip(0, 0, 360, 640);

        // Panel background
        g.setColor(0x254B00);
        // The panel is 175×207, with three nested outlines and three divider lines starting at
        // listTopY.
        g.fillRect(panelX, panelY, 175, 207);

        // Border layers
        g.setColor(0xFCF9FF);
        g.drawRect(panelX, panelY, 175, 207);
        g.drawLine(panelX, listTopY, panelX + 176 - 1, listTopY);

        g.setColor(0xE1E0DC);
        g.drawRect(panelX + 1, panelY + 1, 173, 205);
        g.drawLine(panelX, listTopY + 1, panelX + 176 - 1, listTopY + 1);

        g.setColor(0xBDBBA6);
        g.drawRect(panelX + 2, panelY + 2, 171, 203);
        g.drawLine(panelX, listTopY + 2, panelX + 176 - 1, listTopY + 2);

        // Item description
        if (hasItems()) {
            if (showPrice) {
                // For items 16 to 19, the description is hidden when the ledger reports the
                // purchase unavailable.
                boolean canBuy = true;
                switch (pageItems[visibleSlot].getIndex()) {
                    case 16: canBuy = FarmGame.getInstance().getLedger().canUnlockMore(); break;
                    case 17: canBuy = FarmGame.getInstance().getLedger().canUpgradeHouse(); break;
                    case 18: canBuy = !FarmGame.getInstance().getLedger().hasPet(); break;
                    case 19: canBuy = FarmGame.getInstance().getLedger().canRaisePetLevel(); break;
                }
                if (canBuy) {
                    GraphicsUtil.drawScrollingText(g,
                        "售价" + currentPrice() + "," + pageItems[visibleSlot].getName(),
                        panelX + 5, textY, 166);
                }
            } else if (pageItems[visibleSlot] != null) {
                g.setColor(0xFFFFFF);
                g.drawString("售价" + pageItems[visibleSlot].getUnitPrice(), 180, textY, 17);
            }
        }

        // Coin + money
        spriteSheet.draw(g, coinX, coinY, 4, 0);
        // Money is right-aligned after the coin icon, and priceWidth is refreshed from the balance
        // in refreshPage.
        GraphicsUtil.drawNumberRightAligned(g, spriteSheet,
            coinX + spriteSheet.getFrameWidth(4) + priceWidth, coinY,
            FarmGame.getInstance().getLedger().getMoney(), 7, false);

        super.paint(g);
        if (messageBox != null) {
            messageBox.paint(g);
        }
    }

    // ── Input ──────────────────────────────────────────────────────────────
    @Override
    public final void handleKey(Engine event) {
        // The tutorial advances on any key, even while a message box blocks the rest of the input.
        if (FarmGame.tutorialActive) {
            FarmGame.getInstance().advanceTutorial();
        }
        if (messageBox != null) {
            return;
        }

        switch (event.getKey()) {
            // Keys 1 and 2 move one item, and keys 4 and 8 move one row of four. Down only moves
            // when a full row remains: with 20 items, index 15 goes to 19, but 16 stays where it
            // is.
            case 1:
                selectedIndex--;
                if (selectedIndex < 0) selectedIndex = 0;
                refreshPage(false);
                Engine.getInstance().consume();
                return;
            case 2:
                selectedIndex++;
                if (selectedIndex > itemCount - 1) selectedIndex = itemCount - 1;
                refreshPage(false);
                Engine.getInstance().consume();
                return;
            case 4:
                if (selectedIndex >= 4) selectedIndex -= 4;
                refreshPage(false);
                Engine.getInstance().consume();
                return;
            case 8:
                if (selectedIndex <= itemCount - 1 - 4) selectedIndex += 4;
                refreshPage(false);
                Engine.getInstance().consume();
                return;
            case 16:
            case 262144:
                // The purchase opens by absolute index.
                openPurchase(selectedIndex);
                Engine.getInstance().consume();
                return;
            case 524288:
                // The back key acts as the right soft key.
                onCommand(21);
                Engine.getInstance().consume();
                return;
            default:
                return;
        }
    }

    // ── Init ──────────────────────────────────────────────────────────────
    public void initItems() {
        // One ShopItem per index from 0 to shopItemCount - 1; item indices equal array positions.
        items = new ShopItem[FarmGame.shopItemCount];
        for (int i = 0; i < FarmGame.shopItemCount; i++) {
            items[i] = new ShopItem(i);
        }
        // BuyQuantityPage only shows its shortage message once this flag is set.
        initialized = true;
    }

    protected void initLayout() {
        panelX = 92;
        panelY = 216;

        spriteSheet  = SpriteSheet.load("/res/spt.bin", 27, 1);
        buttonSheet  = SpriteSheet.load("/res/spt.bin", 22, 1);

        // Cell padding between shop items
        cellPadding = (spriteSheet.getFrameWidth(2) - spriteSheet.getFrameWidth(1)) >> 1;

        scrollUpX        = (360 - spriteSheet.getFrameWidth(29)) / 2;
        scrollUpY        = panelY + 8;
        scrollArrowHeight = spriteSheet.getFrameHeight(29);
        // The down arrow sits below the up arrow plus three rows, each row sized by frame 2's
        // width.
        scrollDownY      = scrollUpY + scrollArrowHeight + (spriteSheet.getFrameWidth(2) * 3) + 5;

        // A block of four frame-2 widths is centred on the screen, then shifted right by 3 px.
        gridX = ((360 - spriteSheet.getFrameWidth(2) * 4) / 2) + 3;
        gridY = scrollUpY + scrollArrowHeight + 5;
        cellWidth  = spriteSheet.getFrameWidth(1);
        cellHeight = spriteSheet.getFrameHeight(1);

        listTopY = scrollDownY + scrollArrowHeight + 5;

        coinX = panelX + 3;
        // The coin is bottom-aligned 3 px above the panel's bottom edge at panelY + 208.
        coinY = panelY + 208 - 3 - spriteSheet.getFrameHeight(4);

        // Twelve visible slots give three rows of four.
        visibleCount = 12;
        itemCount    = FarmGame.shopItemCount;
        textY        = listTopY + 10;
        showPrice    = true;
    }

    protected void initPageItems() {
        // This copies items 0 to 11, so items needs at least twelve entries.
        pageItems = new ShopItem[12];
        for (int i = 0; i < pageItems.length; i++) {
            pageItems[i] = items[i];
        }
        pageOffset = 0;
        priceWidth = digitWidth(FarmGame.getInstance().getLedger().getMoney());
    }

    protected void initButtons() {
        for (int i = 0; i < visibleCount; i++) {
            Button btn = new Button(i, this);
            // i % 4 is the column and i / 4 the row; i = 6 gives column 2, row 1.
            btn.setBounds(
                gridX + (i % 4) * (cellWidth + cellPadding),
                gridY + ((i % visibleCount) / 4) * (cellHeight + cellPadding),
                cellWidth,
                cellHeight);
            addButton(btn);
        }
        // Ids 18 to 21 lie above the grid ids 0 to 11, so onCommand can tell them apart.
        Button upBtn = new Button(18, this);
        upBtn.setBounds(scrollUpX, scrollUpY, 20, scrollArrowHeight);
        addButton(upBtn);

        Button downBtn = new Button(19, this);
        downBtn.setBounds(scrollUpX, scrollDownY, 20, scrollArrowHeight);
        addButton(downBtn);

        FarmGame.addButton(20, this, this);
        FarmGame.addRightButton(21, this, this);
    }

    protected void refreshPage(boolean keepSelection) {
        // selectedIndex is clamped to 0 to itemCount - 1.
        selectedIndex = Math.min(selectedIndex, itemCount - 1);
        selectedIndex = Math.max(selectedIndex, 0);

        if (!keepSelection) {
            // Moving past either end of the window shifts it one row. Offset 0 shows items 0 to
            // 11, so selecting 12 makes the offset 4 and visibleSlot 8.
            if (selectedIndex > pageItems[pageItems.length - 1].getIndex()) pageOffset += 4;
            if (selectedIndex < pageItems[0].getIndex())                    pageOffset -= 4;

            // The copy requires pageOffset + 12 to be no more than items.length.
            for (int i = pageOffset; i < pageItems.length + pageOffset; i++) {
                pageItems[i - pageOffset] = items[i];
            }
            visibleSlot = selectedIndex - pageOffset;
        } else {
            // With keepSelection, selectedIndex is taken directly as a slot.
            visibleSlot = selectedIndex;
        }

        if (pageItems[visibleSlot] != null) {
            // Here selectedType takes the icon frame; openPurchase overwrites it with the item
            // index before opening BuyQuantityPage.
            selectedType = pageItems[visibleSlot].getIconFrame();
        }

        priceWidth = digitWidth(FarmGame.getInstance().getLedger().getMoney());
        // The scrolling description restarts for the new selection.
        GraphicsUtil.resetScroll();
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────
    @Override public final void onEnter() {}
    @Override public final boolean isPaused() { return false; }

    // ── ButtonOwner Draw ──────────────────────────────────────────────────
    @Override
    public void paintItem(Graphics g, int id, int touchIndex, boolean pressed) {
        // Grid cell background
        if (id < pageItems.length) {
            spriteSheet.draw(g,
                gridX + (id % 4) * (cellWidth + cellPadding) + 2,
                gridY + (id % 16 / 4) * (cellHeight + cellPadding) + 3,
                1, 0);

            // Item icon
            if (hasItems()) {
                buttonSheet.draw(g,
                    gridX + (id % 4) * (cellWidth + cellPadding) + 5,
                    gridY + (id % 16 / 4) * (cellHeight + cellPadding) + 8,
                    pageItems[id].getIconFrame(), 0);
            }
        }

        // Selected indicator
        if (visibleSlot == id) {
            spriteSheet.draw(g,
                gridX + (id % 4) * (cellWidth + cellPadding),
                gridY + (id % 16 / 4) * (cellHeight + cellPadding),
                2, 0);
        }

        // Bottom bar buttons
        if (id == 20) { FarmGame.drawLeftButton(g);  return; }
        if (id == 21) { FarmGame.drawRightButton(g); return; }

        // Scroll arrows
        if (id == 18 && pageOffset > 0) {
            spriteSheet.draw(g, scrollUpX, scrollUpY, 30, 0);
        } else if (id == 19 && pageOffset < 8) {
            spriteSheet.draw(g, scrollUpX, scrollDownY, 29, 0);
        }
    }

    // ── Purchase flow ─────────────────────────────────────────────────────
    protected void openPurchase(int index) {
        // Items 16 and above are one-off purchases. Each case checks availability in the ledger
        // and shows a message instead of opening the dialog.
        if (index >= 16) {
            // Special shop items (land, house, pet, pet agility)
            switch (index) {
                case 16:
                    if (!FarmGame.getInstance().getLedger().canUnlockMore()) {
                        messageBox = new MessageBox(this);
                        messageBox.show("当前土地数量已达到最大", 0);
                        return;
                    }
                    break;
                case 17:
                    if (!FarmGame.getInstance().getLedger().canUpgradeHouse()) {
                        messageBox = new MessageBox(this);
                        messageBox.show("当前房屋已达到最高等级", 0);
                        return;
                    }
                    break;
                case 18:
                    if (FarmGame.getInstance().getLedger().hasPet()) {
                        messageBox = new MessageBox(this);
                        messageBox.show("你已拥有宠物，无法购买了", 0);
                        return;
                    }
                    break;
                case 19:
                    if (!FarmGame.getInstance().getLedger().canRaisePetLevel()) {
                        messageBox = new MessageBox(this);
                        messageBox.show("宠物的机敏程度已达到最高了", 0);
                        return;
                    }
                    if (!FarmGame.getInstance().getLedger().hasPet()) {
                        messageBox = new MessageBox(this);
                        messageBox.show("你还没有宠物，请先购买宠物", 0);
                        return;
                    }
                    break;
            }
            // This must be set before the dialog is constructed, because confirmPurchase reads it.
            ConfirmPurchasePage.purchaseType = index;
            AppRoot.current = new ConfirmPurchasePage(this);
            return;
        }

        // Regular quantity-based item
        if (items[index].getCost() > FarmGame.getInstance().getLedger().getMoney()) {
            messageBox = new MessageBox(this);
            messageBox.show("金钱不足", 0);
        } else {
            selectedType = index;
            AppRoot.current = new BuyQuantityPage(this);
        }
    }

    // Grid cells open a purchase, 18/19 scroll the page, 21 leaves the shop
    @Override
    public void onCommand(int id) {
        if (messageBox == null) {
            if (id < pageItems.length && pageItems[id] != null) {
                // Tapping sets visibleSlot, which the price helpers read, and moves selectedIndex
                // to the tapped item.
                visibleSlot = id;
                selectedIndex = pageItems[id].getIndex();
                openPurchase(pageItems[id].getIndex());
            }
            // Grid ids are below 12, so a tap never also triggers these branches.
            if (id == 18) {
                if (selectedIndex >= 4) {
                    selectedIndex -= 4;
                }
                refreshPage(false);
            } else if (id == 19) {
                if (selectedIndex <= itemCount - 1 - 4) {
                    selectedIndex += 4;
                }
                refreshPage(false);
            } else if (id == 21) {
                // During the tutorial, leaving queues an action and advances the tutorial instead
                // of exiting.
                if (FarmGame.tutorialActive) {
                    FarmGame.queueAction();
                    FarmGame.getInstance().advanceTutorial();
                    return;
                }
                AppRoot.current = FarmGame.getInstance();
                FarmGame.getInstance().startSlide();
            }
        }
        // The repaint happens even when an open message box blocked the command.
        Display.getInstance().repaint();
    }

    // ── MessageBox callback ────────────────────────────────────────────────
    @Override
    public void onComplete() {
        messageBox = null;
        // The page makes itself current again, so input resumes here.
        AppRoot.current = this;
    }

    // ── Helpers ───────────────────────────────────────────────────────────
    protected final boolean hasItems() {
        return items != null && items.length > 0;
    }

    public void finishPurchase(int qty) {
        // Quantity 0 charges nothing. The charge is base cost times quantity, so cost 15 and
        // quantity 4 spend 60.
        if (qty != 0) {
            FarmGame.getInstance().getLedger().addSeeds(selectedType, qty);
            FarmGame.getInstance().getLedger().spendMoney(pageItems[visibleSlot].getCost() * qty);
        }
        AppRoot.current = getInstance();
    }

    public boolean canAfford(int qty) {
        // This uses the same formula as finishPurchase, so BuyQuantityPage's cap matches the
        // amount charged.
        return pageItems[visibleSlot].getCost() * qty <= FarmGame.getInstance().getLedger().getMoney();
    }

    public int totalCost(int qty) {
        // It returns 0 when there is no page item.
        return (pageItems != null && pageItems[visibleSlot] != null)
            ? pageItems[visibleSlot].getCost() * qty : 0;
    }

    public void returnToShop() {
        AppRoot.current = getInstance();
    }

    /**
     * The count is of decimal digits: 0 gives 1, 305 gives 3, and -42 gives 2, with no sign
     * counted. It is then multiplied by frame 7's width.
     */
    public static int digitWidth(int n) {
        int width = 0;
        if (n != 0) {
            int d = n;
            do {
                d /= 10;
                ++width;
            } while (d != 0);
        } else {
            width = 1;
        }
        return width * spriteSheet.getFrameWidth(7);
    }

    public int currentPrice() {
        ShopItem item = pageItems[visibleSlot];
        PlotBoard p   = FarmGame.getInstance().getLedger();
        // Prices rise with past purchases. With cost 100, step 50 and 3 bought, item 16 costs 100
        // + 50 × 3 = 250. Item 19 uses the pet level as well; every other item, including
        // 18, costs its base cost.
        switch (item.getIndex()) {
            case 16: return item.getCost() + item.getPriceStep() * p.getUnlockedCount();
            case 17: return item.getCost() + item.getPriceStep() * p.getHouseLevel();
            case 19: return item.getCost() + item.getPriceStep() * p.getPetLevel();
            default: return item.getCost();
        }
    }

    public final void showMessage(String text) {
        // The box uses this page as its callback, so onComplete clears it and returns here.
        messageBox = new MessageBox(this);
        messageBox.show(text, 0);
    }
}
