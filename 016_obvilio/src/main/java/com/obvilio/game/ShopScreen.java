/*
 * Builds a sale grid from the farm ledger's stored crop table and sells chosen amounts back for
 * money. initItems turns the table into items and held amounts, initPageItems copies them into the
 * 16-cell page, and refreshPage clamps the selection. After a sale or a return, all three run
 * again so the grid matches the table. Picking a cell opens a BuyQuantityPage for that kind.
 * finishPurchase then takes the amount out of storage, pays unit price times amount and shows the
 * total.
 */
package com.obvilio.game;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import framework.core.app.AppRoot;
import framework.core.device.Display;
import framework.ui.widget.Button;
import com.obvilio.shop.BuyQuantityPage;
import com.obvilio.shop.ShopItem;
import com.obvilio.shop.ShopPage;
import com.obvilio.ui.GraphicsUtil;
import com.obvilio.ui.MessageBox;

/**
 * Sells the crops held in the ledger's stored table, one item per crop kind; heldCounts[] holds the
 * amount held of each.
 */
public final class ShopScreen extends ShopPage
{
    /**
     * This array runs parallel to items and pageItems: heldCounts[i] is the stored amount of the
     * kind at items[i].
     */
    private int[] heldCounts;

    public ShopScreen()
    {
        // Order matters here. initButtons needs the grid sizes set in initLayout, and
        // initPageItems copies the items built by initItems.
        initItems();
        initLayout();
        initButtons();
        initPageItems();
        refreshPage(true);
    }

    protected final void initPageItems()
    {
        // The page always has 16 cells. The copy assumes at most 16 stored kinds, and the cells
        // past items.length stay null.
        pageItems = new ShopItem[16];
        for(int i = 0; i < items.length; i++)
        {
            pageItems[i] = items[i];
        }

        pageOffset = 0;

        priceWidth = digitWidth(FarmGame.getInstance().getLedger().getMoney());
    }

    protected final void refreshPage(boolean forceRebuild)
    {
        // The clamp uses itemCount, which initLayout fixes at 16, so the range is 0 to 15 whatever
        // the number of items. For example, 20 becomes 15 and -1 becomes 0.
        selectedIndex = Math.min(selectedIndex, itemCount - 1);
        selectedIndex = Math.max(selectedIndex, 0);
        visibleSlot = selectedIndex;

        priceWidth = digitWidth(FarmGame.getInstance().getLedger().getMoney());

        GraphicsUtil.resetScroll();
    }

    public final void initItems()
    {
        Hashtable stored = FarmGame.getInstance().getLedger().getStored();
        items = new ShopItem[stored.size()];
        heldCounts = new int[stored.size()];
        // Entries are written from the last index down, so with three kinds the first key
        // enumerated lands at index 2. The order follows Hashtable enumeration and can differ
        // after the table changes.
        int offset = heldCounts.length - 1;
        Enumeration keys = stored.keys();
        // filled from the back, one entry per crop kind
        while(keys.hasMoreElements())
        {
            int cropType = Integer.parseInt(keys.nextElement().toString());
            Integer count = (Integer)stored.get(new Integer(cropType));
            heldCounts[offset] = count.intValue();
            items[offset--] = new ShopItem(cropType);
        }

        initialized = false;
    }

    public final void paint(Graphics g)
    {
        super.paint(g);
    }

    public final void paintItem(Graphics g, int slot, int selected, boolean highlighted)
    {
        if(slot < pageItems.length)
        {
            // A cell's position is column slot % 4 and row slot % 16 / 4, so slot 6 is column 2,
            // row 1.
            spriteSheet.draw(g, gridX + slot % 4 * (cellWidth + cellPadding) + 2, gridY + slot % 16 / 4 * (cellHeight + cellPadding) + 3, 1, 0);
            if(hasItems() && pageItems[slot] != null)
            {
                buttonSheet.draw(g, gridX + slot % 4 * (cellWidth + cellPadding) + 5, gridY + slot % 16 / 4 * (cellHeight + cellPadding) + 8, pageItems[slot].getIconFrame(), 0);
                // heldCounts[slot] is in range because pageItems[slot] is non-null only below
                // items.length.
                GraphicsUtil.drawNumberRightAligned(g, spriteSheet, gridX + slot % 4 * (cellWidth + cellPadding) + spriteSheet.getFrameWidth(1), gridY + spriteSheet.getFrameHeight(1) - spriteSheet.getFrameHeight(7) + slot / 4 * (cellHeight + cellPadding), heldCounts[slot], 7, false);
            }
        }
        // The selection frame is drawn after the cell so it sits on top.
        if(selectedIndex == slot)
        {
            spriteSheet.draw(g, gridX + slot % 4 * (cellWidth + cellPadding), gridY + slot % 16 / 4 * (cellHeight + cellPadding), 2, 0);
        }
        // Ids 20 and 21 are the soft-key buttons added in initButtons.
        if(slot == 20)
        {
            FarmGame.drawLeftButton(g);
            return;
        }
        if(slot == 21)
        {
            FarmGame.drawRightButton(g);
        }
    }

    protected final void initButtons()
    {
        // One button per visible cell, ids 0 to 15, matching the pageItems indexes that onCommand
        // checks.
        for(int i = 0; i < visibleCount; i++)
        {
            Button button = new Button(i, this);
            button.setBounds(gridX + i % 4 * (cellWidth + cellPadding), gridY + i % visibleCount / 4 * (cellHeight + cellPadding), cellWidth, cellHeight);
            addButton(button);
        }

        FarmGame.addButton(20, this, this);
        FarmGame.addRightButton(21, this, this);
    }

    protected final void initLayout()
    {
        super.initLayout();
        gridY = panelY + 5;
        // Shifting left by two multiplies the frame width by four, so listTopY is four frame
        // widths below gridY, less 2 pixels.
        listTopY = gridY + (spriteSheet.getFrameWidth(2) << 2) - 2;
        visibleCount = 16;
        itemCount = visibleCount;
        textY = listTopY + 3 + 2;
        showPrice = false;
    }

    protected final void openPurchase(int slot)
    {
        if(hasItems() && pageItems[slot] != null)
        {
            // finishPurchase passes selectedType to removeStored as the crop id, so an item's icon
            // frame has to match the crop id it was built from.
            selectedType = pageItems[slot].getIconFrame();
            AppRoot.current = new BuyQuantityPage(this);
        }
    }

    public final void onCommand(int key)
    {
        if(messageBox == null)
        {
            // Pressing a filled cell selects it and opens the quantity page right away.
            if(key < pageItems.length && pageItems[key] != null)
            {
                selectedIndex = key;
                openPurchase(selectedIndex);
            }

            if(key == 18)
            {
                if(selectedIndex >= 4)
                {
                    selectedIndex -= 4;
                }
                refreshPage(false);
            } else if(key == 19)
            {
                // Ids 18 and 19 move the selection one row up or down. Moving down is allowed only
                // from index 11 or lower, so the selection stays below 16.
                if(selectedIndex <= itemCount - 1 - 4)
                {
                    selectedIndex += 4;
                }
                refreshPage(false);
            } else if(key == 21)
            {
                // In the tutorial, id 21 queues an action and advances the tutorial instead of
                // leaving.
                if(FarmGame.tutorialActive)
                {
                    FarmGame.queueAction();
                    FarmGame.getInstance().advanceTutorial();
                    return;
                }
                AppRoot.current = FarmGame.getInstance();

                FarmGame.getInstance().startSlide();
            }
        }

        Display.getInstance().repaint();
    }

    public final void finishPurchase(int amount)
    {
        // The price is read before the lists are rebuilt, since initItems may reorder the kinds
        // and leave selectedIndex on another crop. For a unit price of 12 and 3 sold, 36 is paid.
        int totalPrice = pageItems[selectedIndex].getUnitPrice() * amount;
        FarmGame.getInstance().getLedger().removeStored(selectedType, amount);
        FarmGame.getInstance().getLedger().addMoney(totalPrice);
        // The lists are rebuilt because removeStored drops a kind whose count reaches 0; selling
        // all 5 of 5, for example, removes that cell.
        initItems();
        initPageItems();
        refreshPage(true);

        messageBox = new MessageBox(this);
        messageBox.show(new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1").append(totalPrice).toString(), 10);
        AppRoot.current = this;
    }

    public final void returnToShop()
    {
        // Rebuilds from the stored table before showing the grid again.
        initItems();
        initPageItems();
        refreshPage(true);
        AppRoot.current = this;
    }

    public final int totalCost(int quantity)
    {
        // Returns 0 when no item sits at the selection, as in an empty shop.
        if(pageItems == null || pageItems[selectedIndex] == null)
        {
            return 0;
        }
        return pageItems[selectedIndex].getUnitPrice() * quantity;
    }

    public final boolean canAfford(int quantity)
    {
        // True when the player holds at least quantity of the selected kind, so a sale cannot
        // exceed the stock held.
        if(heldCounts[selectedIndex] >= quantity)
        {
            return true;
        }
        return false;
    }

    public final int currentPrice()
    {
        return 0;
    }

    /**
     * Clearing the box lets onCommand take input again.
     */
    public final void onComplete()
    {
        messageBox = null;
    }
}
