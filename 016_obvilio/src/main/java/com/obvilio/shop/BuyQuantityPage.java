/*
 * A sub-screen for choosing how many units of a regular shop item to buy, painted as a box over
 * the shop grid that is still visible behind it. The minus and plus arrows (ids 0 and 1) and the
 * two soft keys (ids 2 and 3) all route through onCommand, and handleKey maps hardware keys onto
 * those same ids. onCommand keeps count within 0 to 99 and below what the player can afford, and
 * takes totalPrice from ShopPage. It ends by calling ShopPage.finishPurchase or returnToShop. A
 * MessageBox created here is cleared again by onComplete.
 */
package com.obvilio.shop;

import com.obvilio.game.FarmGame;
import com.obvilio.ui.Callback;
import com.obvilio.ui.GraphicsUtil;
import com.obvilio.ui.MessageBox;
import framework.core.device.Display;
import framework.core.device.Engine;
import framework.ui.widget.Button;
import framework.ui.widget.ButtonOwner;
import framework.ui.widget.Screen;

import javax.microedition.lcdui.Graphics;

/**
 * Shop quantity-selection sub-screen. Draws the shop grid behind, lets the player
 * pick a quantity, and hands control back to {@link ShopPage} to finish the purchase.
 */
public final class BuyQuantityPage extends Screen implements ButtonOwner, Callback {
    private ShopPage shopPage;
    private MessageBox messageBox;
    private int topY = 256;
    private int leftX;
    private int boxY;
    private int rightX;
    private int rightY;
    private int arrowWidth;
    private int arrowHeight;
    private int countX;
    private int countY;
    private int count = 0;
    private int totalPrice = 0;

    public BuyQuantityPage(ShopPage shopPage) {
        // span is the gap between the two arrows: two digit frames (frame 19) plus 10 px. It is
        // centred on the 360 px screen; with a digit width of 12, span is 34 and leftX is 163
        // minus the arrow width.
        int span = 10 + (FarmGame.iconSprite.getFrameWidth(19) << 1);
        arrowWidth = FarmGame.iconSprite.getFrameWidth(0);
        arrowHeight = FarmGame.iconSprite.getFrameHeight(0);
        leftX = ((360 - span) / 2) - arrowWidth;
        // The arrow row sits 5 px below frame 6, which is drawn at topY + 5.
        boxY = topY + 5 + FarmGame.iconSprite.getFrameHeight(6) + 5;
        // leftX + arrowWidth is the left edge of the span, so adding span puts the plus arrow just
        // past its right edge, mirroring the minus arrow.
        rightX = leftX + span + arrowWidth;
        rightY = boxY;
        // Screen centre 180 minus one digit-frame width.
        countX = 180 - FarmGame.iconSprite.getFrameWidth(19);
        countY = boxY + 3;
        Button minusButton;
        (minusButton = new Button(0, this)).setBounds(leftX, boxY, arrowWidth, arrowHeight);
        addButton(minusButton);
        Button plusButton;
        (plusButton = new Button(1, this)).setBounds(rightX, rightY, arrowWidth, arrowHeight);
        addButton(plusButton);
        // Ids 2 and 3 are the shared soft-key buttons registered through FarmGame. Their presses
        // arrive in onCommand like the arrow buttons.
        FarmGame.addButton(2, this, this);
        FarmGame.addRightButton(3, this, this);
        this.shopPage = shopPage;
    }

    public final void paint(Graphics g) {
        // The shop is painted first so this box overlays it, and the message box is painted last
        // so it covers everything else.
        shopPage.paint(g);
        FarmGame.iconSprite.draw(g, 180, topY, 5, 0, 17);
        FarmGame.iconSprite.draw(g, 180, topY + 5, 6, 0, 17);
        GraphicsUtil.drawNumber(g, FarmGame.iconSprite, countX, countY, count, 19);
        FarmGame.iconSprite.draw(g, leftX, boxY + 30, 31, 0);
        // The right edge is placed where a number starting just after label frame 31 would end.
        // digitWidth measures digits with ShopPage's sprite sheet frame 7.
        GraphicsUtil.drawNumberRightAligned(g, FarmGame.iconSprite,
            leftX + FarmGame.iconSprite.getFrameWidth(31) + ShopPage.digitWidth(totalPrice),
            boxY + 30, totalPrice, 7, false);
        super.paint(g);
        if (messageBox != null) {
            messageBox.paint(g);
        }
    }

    /**
     * Keys 1 and 2 act as minus and plus, 16 and 262144 confirm, and 524288 goes back. Keys with
     * no mapping are left unconsumed.
     */
    public final void handleKey(Engine engine) {
        switch (engine.getKey()) {
            case 1:
                onCommand(0);
                Engine.getInstance().consume();
                return;
            case 2:
                onCommand(1);
                Engine.getInstance().consume();
                return;
            case 16:
            case 262144:
                onCommand(2);
                Engine.getInstance().consume();
                return;
            case 524288:
                onCommand(3);
                Engine.getInstance().consume();
                return;
            default:
                return;
        }
    }

    public final void onEnter() {}
    public final boolean isPaused() { return false; }

    public final void paintItem(Graphics g, int id, int type, boolean pressed) {
        switch (id) {
            case 0:
                FarmGame.iconSprite.draw(g, leftX, boxY, 0, 0);
                return;
            case 1:
                // The plus arrow is drawn at rightX + arrowWidth, the right edge of its button
                // bounds, rather than at rightX.
                FarmGame.iconSprite.draw(g, rightX + arrowWidth, rightY, Integer.MIN_VALUE, 0);
                return;
            case 2:
                FarmGame.drawLeftButton(g);
                return;
            case 3:
                FarmGame.drawRightButton(g);
                return;
            default:
                return;
        }
    }

    public final void onCommand(int id) {
        switch (id) {
            case 0:
                // Decrement stops at 0, and the total is recomputed from ShopPage's item in
                // visibleSlot.
                count--;
                if (count < 0) {
                    count = 0;
                }
                totalPrice = shopPage.totalCost(count);
                break;
            case 1:
                count++;
                // The 99 cap is applied before the affordability check.
                if (count > 99) {
                    count = 99;
                }
                totalPrice = shopPage.totalCost(count);
                // An unaffordable step is undone, leaving count at the largest affordable amount.
                // With cost 30 and money 100, count 3 costs 90, while 4 would cost 120 and falls
                // back to 3. The message only appears once shopPage.initialized is set.
                if (!shopPage.canAfford(count)) {
                    if (shopPage.initialized) {
                        messageBox = new MessageBox(this);
                        messageBox.show("金钱不足", 10);
                    }
                    count--;
                    totalPrice = shopPage.totalCost(count);
                }
                break;
            case 2:
                // A count of 0 buys nothing but still returns to the shop.
                shopPage.finishPurchase(count);
                break;
            case 3:
                shopPage.returnToShop();
                break;
        }
        // Every command, including unknown ids, ends with a repaint.
        Display.getInstance().repaint();
    }

    public final void onComplete() {
        // Clearing the box stops paint from drawing it.
        messageBox = null;
    }
}
