/*
 * Runs the pause menu shown during play: six text items stacked in a bordered panel centred on a
 * 208-pixel screen, plus a sound icon and a back icon. Keys move a clamped highlight and activate
 * it, while touches go straight to pressButton, so both paths share one dispatch. Actions that
 * need an answer open a ConfirmDialog with this menu as its listener, and onDialogConfirm reads
 * selectedIndex, which pressButton set, to learn which prompt was answered. While a MessageBox
 * popup is held, presses are ignored until clearPopup drops it.
 */
package com.obvilio.menu;

import com.obvilio.game.ConfirmDialog;
import com.obvilio.game.DialogListener;
import com.obvilio.game.GameContext;
import com.obvilio.gameUtil.FontMetrics;
import com.obvilio.gameUtil.GameUtils;
import com.obvilio.gameUtil.MessageBox;
import com.obvilio.gameUtil.Paintable;
import com.obvilio.gameUtil.RecordStore;

import module.ekernel.container.ScreenContainer;
import module.ekernel.input.InputManager;
import module.ekernel.input.KeyEvent;
import module.ui.touch.TouchButton;
import module.ui.touch.TouchListener;
import module.ui.touch.TouchScreen;

import javax.microedition.lcdui.Graphics;

/**
 * In-game pause menu (the menu opened during gameplay).
 *
 * <p>Modal confirmation popups gate the destructive actions (save/overwrite,
 * return-to-title, exit). They are routed back to this screen as
 * {@link DialogListener} for YES/NO feedback.
 *
 * <p>Buttons: 0-5 = menu items, 20 = sound icon, 21 = back-to-game.
 */
public class MainMenu extends TouchScreen implements TouchListener, Paintable, DialogListener {
    private int firstItemY;
    private int frameHeight;
    private int itemSpacing;
    private int frameY;
    private int frameX;
    private int labelX;
    /**
     * Order matches button ids 0 to 5 and the cases in pressButton; item 1 gets an on or off
     * suffix in paintButton.
     */
    private static final String[] itemLabels = new String[]{"继续游戏", "声音", "存档", "帮助", "返回主菜单", "退出游戏"};
    private TouchScreen parentScreen;

    /**
     * Non-null while a message box is up; pressButton returns early then, and paint draws the box
     * over everything else.
     */
    private MessageBox popup;

    /**
     * Highlighted row, kept in 0..5; onDialogConfirm also treats it as the id of the item that
     * opened the dialog.
     */
    private int selectedIndex;

    public MainMenu(TouchScreen parent) {
        // Layout must come first, since createItems places the buttons from firstItemY,
        // itemSpacing and frameX.
        this.initLayout();
        this.createItems();
        this.parentScreen = parent;
    }

    @Override
    public void paint(Graphics graphics) {
        GameContext.drawBackground(graphics);
        this.drawFrame(graphics);
        super.paint(graphics);
        if (this.popup != null) this.popup.paint(graphics);
    }

    @Override
    public void handleKey(KeyEvent event) {
        switch (event.getKeyCode()) {
            case 4:
                // Moving up stops at the first row instead of wrapping.
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }

                KeyEvent.getInstance().consume();
                break;
            case 8:
                ++this.selectedIndex;
                if (this.selectedIndex > itemLabels.length - 1) {
                    this.selectedIndex = itemLabels.length - 1;
                }

                KeyEvent.getInstance().consume();
                break;
            case 16:
            case 262144:
                // Both confirm codes activate the highlighted row through the same path a touch
                // takes.
                this.pressButton(this.selectedIndex);
                KeyEvent.getInstance().consume();
                break;
            case 524288:
                // The back code returns to the game with no confirmation, like item 0 and button
                // 21.
                ScreenContainer.current = parentScreen;
                GameContext.getGame().resume();
                KeyEvent.getInstance().consume();
        }

    }

    private void initLayout() {
        this.labelX = 104;
        this.itemSpacing = FontMetrics.lineHeight + 3;
        // Centres the block of rows vertically. With a line height of 12, spacing is 15 and six
        // rows take 90, so firstItemY is (208 - 90 - 3) / 2 = 57.
        this.firstItemY = (208 - this.itemSpacing * itemLabels.length - 3) / 2;
        this.frameX = 16;
        this.frameY = this.firstItemY - 5;
        // Same example: height 15 * 6 - 3 + 10 = 97 from frameY 52, which leaves 5 pixels of frame
        // above the first row and below the last.
        this.frameHeight = this.itemSpacing * itemLabels.length - 3 + 10;
        selectedIndex = 0;
    }

    private void createItems() {
        for (int i = 0; i < itemLabels.length; i++) {
            TouchButton button = new TouchButton(i, this);
            // Each hit area is itemSpacing - 3 tall, so the rows are separated by 3-pixel gaps
            // that belong to no button.
            button.setBounds(this.frameX, this.firstItemY + this.itemSpacing * i, 176, this.itemSpacing - 3);
            this.addButton(button);
        }

        // Ids 20 and 21 are at least itemLabels.length, so pressing them leaves selectedIndex
        // alone.
        GameContext.registerSoundButton(20, this, this);
        GameContext.register(21, this, this);
    }

    private void drawFrame(Graphics graphics) {
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(2444032);
        // A filled panel and then three outlines, each inset one pixel and two pixels smaller than
        // the one before.
        graphics.fillRect(this.frameX, this.frameY, 175, this.frameHeight - 1);
        graphics.setColor(16579071);
        graphics.drawRect(this.frameX, this.frameY, 175, this.frameHeight - 1);
        graphics.setColor(14803164);
        graphics.drawRect(this.frameX + 1, this.frameY + 1, 173, this.frameHeight - 3);
        graphics.setColor(12434342);
        graphics.drawRect(this.frameX + 2, this.frameY + 2, 171, this.frameHeight - 5);
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void paintButton(Graphics graphics, int buttonId, int frame, boolean pressed) {
        // The highlight colour is chosen before the id test, so it is also set for the icons,
        // which draw through GameContext.
        if (this.selectedIndex == buttonId) {
            graphics.setColor(16646144);
        } else {
            graphics.setColor(16711588);
        }

        if (buttonId == 1) {
            if (GameUtils.isSoundEnabled()) {
                graphics.drawString(itemLabels[buttonId] + "：开", this.labelX, this.firstItemY + buttonId * this.itemSpacing, 16 | 1);
            } else {
                graphics.drawString(itemLabels[buttonId] + "：关", this.labelX, this.firstItemY + buttonId * this.itemSpacing, 16 | 1);
            }
        } else if (buttonId == 20) {
            GameContext.drawSoundIcon(graphics);
        } else if (buttonId == 21) {
            GameContext.drawBackIcon(graphics);
        } else {
            graphics.drawString(itemLabels[buttonId], this.labelX, this.firstItemY + buttonId * this.itemSpacing, 16 | 1);
        }

    }

    @Override
    public void onFocus(int buttonId) {
    }

    @Override
    public void onPointer(int type, int x, int y) {
    }

    @Override
    public void pressButton(int buttonId) {
        // Even the back icon does nothing while a popup is showing.
        if (this.popup != null) return;
        // Records a pressed item id so onDialogConfirm can tell which prompt was answered.
        if (buttonId < itemLabels.length) this.selectedIndex = buttonId;
        switch (buttonId) {
            case 0:
                ScreenContainer.current = this.parentScreen;
                GameContext.getGame().resume();
                break;
            case 1:
                GameUtils.toggleSound();
                if (GameUtils.isSoundEnabled()) {
                    GameUtils.playMusic(1, -1);
                } else {
                    GameUtils.stopMusic();
                }

                break;
            case 2:
                // In tutorial mode saving is refused, and a message box is shown instead.
                if (GameContext.tutorialMode) {
                    this.popup = new MessageBox(this);
                    this.popup.show("教程中不可使用存档功能", 0);
                    break;
                }

                // With no record in slot 0 there is nothing to overwrite, so it saves without
                // asking.
                if (!RecordStore.exists(0)) {
                    this.saveGame();
                    break;
                }

                // On confirm, onDialogConfirm sees selectedIndex 2 and calls saveGame.
                ScreenContainer.current = new ConfirmDialog("是否覆盖存档？", this);
                break;
            case 3:
                // This menu is the parent, so the info screen's back button returns here; false
                // selects the game background over the logo image.
                ScreenContainer.current = new InfoScreen(0, this, false, true);
                break;
            case 4:
                // Confirming reaches the final branch of onDialogConfirm, which shows the title
                // screen and plays music track 0.
                ScreenContainer.current = new ConfirmDialog("是否返回主菜单？", this);
                break;
            case 5:
                ScreenContainer.current = new ConfirmDialog("是否退出游戏？", this);
                break;
            case 21:
                ScreenContainer.current = this.parentScreen;
                GameContext.getGame().resume();
                break;
            default:
                break;
        }

        InputManager.getInstance().requestRepaint();
    }

    @Override
    public void onShow() {
    }

    public void clearPopup() {
        this.popup = null;
    }

    private void saveGame() {
        RecordStore.save(0);
        // Shows the saved notice; its popup blocks further presses until clearPopup runs.
        this.popup = new MessageBox(this);
        this.popup.show("储存成功", 0);
    }

    public void onDialogCancel() {
        // Cancelling only makes this screen current again; no other state changes.
        ScreenContainer.current = this;
    }

    public void onDialogConfirm() {
        // Items 2, 4 and 5 are the ones in pressButton that open a dialog, so the final branch
        // serves item 4.
        if (this.selectedIndex == 2) {
            this.saveGame();
            // The notice belongs to this screen, so this screen must become current again for it
            // to be seen.
            ScreenContainer.current = this;
        } else if (this.selectedIndex == 5) {
            ScreenContainer.current = new PromoScreen();
            GameUtils.stopMusic();
        } else {
            ScreenContainer.current = TitleScreen.getInstance();
            GameUtils.playMusic(0, -1);
        }

    }

    /**
     * Draws the same layers as paint, without the popup.
     */
    public void paintMenu(Graphics graphics) {
        GameContext.drawBackground(graphics);
        this.drawFrame(graphics);
        super.paint(graphics);
    }
}
