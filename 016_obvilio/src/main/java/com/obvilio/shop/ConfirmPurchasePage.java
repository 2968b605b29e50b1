/*
 * A yes/no dialog for the special shop items with indexes 16 to 19, painted over ShopPage.
 * ShopPage stores the item index in the static purchaseType before constructing this page.
 * confirmPurchase then checks the shop's currentPrice against the ledger's money and either shows
 * a message or charges the player and applies the matching ledger change. While a message box is
 * open, handleKey and onCommand do nothing. onComplete clears the box and returns to the shop.
 */
package com.obvilio.shop;

import com.obvilio.game.FarmGame;
import com.obvilio.game.PlotBoard;
import com.obvilio.ui.Callback;
import com.obvilio.ui.GraphicsUtil;
import com.obvilio.ui.MessageBox;
import framework.core.app.AppRoot;
import framework.core.device.Display;
import framework.core.device.Engine;
import framework.ui.widget.Button;
import framework.ui.widget.ButtonOwner;
import framework.ui.widget.Screen;

import javax.microedition.lcdui.Graphics;

/**
 * Purchase confirmation dialog. Presents a Yes/No prompt for the currently selected
 * shop item, charging the player and updating the ledger if confirmed.
 */
public final class ConfirmPurchasePage extends Screen implements ButtonOwner, Callback {
    private ShopPage shopPage;
    private MessageBox messageBox;
    /**
     * This is static so ShopPage can set it before construction; confirmPurchase reads it to pick
     * the ledger change.
     */
    public static int purchaseType;
    private int boxX;
    private int boxY;
    private int yesX;
    private int noX;
    private int buttonY;

    public ConfirmPurchasePage(ShopPage shopPage) {
        // The box is centred on sprite frame 5, and the yes and no labels sit 20 px inside its
        // left and right edges.
        boxX = ((360 - FarmGame.iconSprite.getFrameWidth(5)) / 2);
        boxY = 256;
        yesX = boxX + 20;
        noX = boxX + FarmGame.iconSprite.getFrameWidth(5) - 20;
        buttonY = boxY + 30;

        Button yesButton;
        (yesButton = new Button(0, this)).setBounds(yesX - 20, buttonY - 5, 40, 30);
        addButton(yesButton);
        Button noButton;
        (noButton = new Button(1, this)).setBounds(noX - 20, buttonY - 5, 40, 30);
        addButton(noButton);
        FarmGame.addButton(2, this, this);
        FarmGame.addRightButton(3, this, this);
        this.shopPage = shopPage;
    }

    @Override
    public final void paint(Graphics g) {
        shopPage.paint(g);
        FarmGame.iconSprite.draw(g, 180, boxY, 5, 0, 17);
        GraphicsUtil.drawOutlinedText(g, "是否购买？", 180, boxY + 5, 17, 0xF1FFD0, 0x3F621A);
        super.paint(g);
        if (messageBox != null) {
            messageBox.paint(g);
        }
    }

    @Override
    public final void handleKey(Engine engine) {
        // While a message is shown, keys are ignored and not consumed.
        if (messageBox != null) {
            return;
        }
        switch (engine.getKey()) {
            case 262144:
                onCommand(0);
                break;
            case 524288:
                onCommand(3);
                break;
        }
        // Every other key is consumed, whether or not it mapped to a command.
        Engine.getInstance().consume();
    }

    @Override public final void onEnter() {}
    @Override public final boolean isPaused() { return false; }

    @Override
    public final void paintItem(Graphics g, int id, int type, boolean pressed) {
        switch (id) {
            case 3: FarmGame.drawRightButton(g); return;
            case 2: FarmGame.drawLeftButton(g);  return;
            case 0:
                GraphicsUtil.drawOutlinedText(g, "是", yesX, buttonY, 20, 0xF1FFD0, 0x3F621A);
                return;
            case 1:
                GraphicsUtil.drawOutlinedText(g, "否", noX, buttonY, 24, 0xF1FFD0, 0x3F621A);
                return;
            default: return;
        }
    }

    @Override
    public final void onCommand(int id) {
        if (messageBox != null) {
            return;
        }
        switch (id) {
            case 0:
            // The yes button and the left soft key both confirm.
            case 2: confirmPurchase();                    break;
            case 1: AppRoot.current = ShopPage.getInstance(); break;
            case 3: AppRoot.current = ShopPage.getInstance(); break;
        }
        Display.getInstance().repaint();
    }

    private void confirmPurchase() {
        PlotBoard p = FarmGame.getInstance().getLedger();
        // The price comes from ShopPage.currentPrice, which reads pageItems[visibleSlot]. The
        // shop's slot must therefore still point at the item being confirmed.
        if (shopPage.currentPrice() > p.getMoney()) {
            messageBox = new MessageBox(this);
            messageBox.show("现金不足，无法购买当前物品", 0);
            return;
        }
        // The shop becomes current before the charge, so a successful purchase closes the dialog.
        // The shortage path stays here until the message completes.
        AppRoot.current = ShopPage.getInstance();
        switch (purchaseType) {
            case 16: p.spendMoney(shopPage.currentPrice()); p.unlockNextSlot();     break;
            case 17: p.spendMoney(shopPage.currentPrice()); p.upgradeHouse();       break;
            case 18: p.spendMoney(shopPage.currentPrice()); p.raisePetLevel();      break;
            // Case 18 and case 19 both call raisePetLevel.
            case 19: p.spendMoney(shopPage.currentPrice()); p.raisePetLevel();      break;
        }
    }

    @Override
    public final void onComplete() {
        messageBox = null;
        // After a shortage message, dismissing it also leaves the dialog.
        AppRoot.current = ShopPage.getInstance();
    }
}
