/*
 * Shows one farm's PlotBoard with a three-row command column on the right, handles keys and touch
 * buttons, and runs part of the scripted tutorial. The constructor gets the PlotBoard for
 * farmIndex from FarmGame and adds buttons 0 to 2 for the rows, 3 and 4 through FarmGame helpers,
 * and 9 and 10 at the bottom corners. Keys and buttons both go through onCommand. onCommand can
 * make another screen or FarmGame itself the AppRoot.current, or move the shared
 * FarmGame.scrollOffset. While a dialog is open or the static busy flag is set, input is ignored.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.menu.MainMenuScreen;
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

public final class FarmScreen extends Screen implements ButtonOwner, Callback, ScreenCallback {
    /**
     * Passed on to NeighbourPicker by commands 1 and 4.
     */
    private int farmIndex;
    private PlotBoard plots;

    /**
     * Frame 0 of this sheet sets each row's width and height, and drawRows draws frames 8, 0 and
     * 9.
     */
    private SpriteSheet sprites;
    /**
     * Top-left of row 0. cursorX right-aligns the column on the 360-pixel-wide canvas.
     */
    private int cursorX;    // 光标坐标(屏幕)
    private int cursorY;
    private int itemWidth;  // 菜单项尺寸
    private int itemHeight;

    private int scrollOffset;
    /**
     * Highlighted row, kept between 0 and 2 by handleKey and set by onCommand for commands 0 to 2.
     */
    private int selectedRow;

    /**
     * Static, so it is shared across instances. While it is true, handleKey and onCommand return
     * at once. paint clears it on the frame where GraphicsUtil.wipeStripes returns true.
     */
    public static boolean busy;
    /**
     * Non-null while a message box is open. It blocks input until onComplete clears it.
     */
    private MessageBox dialog;

    public FarmScreen(int farmIndex) {
        this.farmIndex = farmIndex;
        this.plots = FarmGame.getInstance().getSlot(farmIndex);

        sprites = SpriteSheet.load("/res/spt.bin", 24, 1);
        itemWidth = sprites.getFrameWidth(0);
        itemHeight = sprites.getFrameHeight(0);
        cursorX = 360 - itemWidth;
        cursorY = 20;

        // Row buttons are stacked one itemHeight apart and their ids match the row numbers that
        // onCommand takes. Because setFocusId runs on each pass, focus ends on button 2.
        for (int i = 0; i <= 2; i++) {
            Button ic = new Button(i, this);
            ic.setBounds(cursorX + scrollOffset, cursorY + i* itemHeight, itemWidth, itemHeight);
            this.setFocusId(ic.getId());
            this.addButton(ic);
        }

        FarmGame.addButton(3, this, this);
        FarmGame.addRightButton(4, this, this);

        // Two 20-pixel squares at the left and right edges, placed two pixels below eight row
        // heights. Their commands 9 and 10 scroll the background like keys 1 and 2.
        Button leftBtn = new Button(9, this);
        leftBtn.setBounds(0, cursorY + 8* itemHeight + 2, 20, 20);
        addButton(leftBtn);
        Button rightBtn = new Button(10, this);
        rightBtn.setBounds(360 - 20, cursorY + 8* itemHeight + 2, 20, 20);
        addButton(rightBtn);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void paint(Graphics g) {
        FarmGame.drawBackground(g);

        plots.paint(g);
        drawRows(g);
        FarmGame.drawLeftButton(g);
        FarmGame.drawRightButton(g);

        super.paint(g);

        // Game state advances from paint, so it updates once per frame while this screen is
        // current. paintBackground draws the same view without these calls.
        FarmGame.getInstance().updateGame();
        FarmGame.getInstance().triggerPestEvent(this);

        // The dialog and the wipe are drawn after the game update, so they sit on top of the
        // frame.
        if (dialog != null) {
            dialog.paint(g);
        }
        if (busy) {
            if (GraphicsUtil.wipeStripes(g)) {
                busy = false;
            }
        }
    }

    private void drawRows(Graphics g) {
        int offX = 0;    // 手动光标偏移
        for (int i = 0; i <= 2; i++) {
            // offX is reset after every row, so only the selected row is drawn 10 pixels further
            // left.
            if (selectedRow == i) { // 当前选中项，增加偏移
                offX = -10;
            }
            // Row 0 draws frame 8, row 1 draws frame 0 and row 2 draws frame 9.
            sprites.draw(g, cursorX + scrollOffset + offX, cursorY + i* itemHeight, i == 0 ? 8 : (i == 1 ? 0 : 9), 0);
            offX = 0;
        }
    }


    @Override
    public final void handleKey(Engine evt) {
        int keyCode = evt.getKey();
        // These returns happen before any consume, so the key is dropped while busy or while a
        // dialog is open.
        if (busy) return;
        if (dialog != null) return;
        switch (keyCode) {
            case 1: {
                FarmGame.scrollStep = -5; // 向左滚动
                FarmGame.scrollOffset += FarmGame.scrollStep;
                // Clamped at 0, so the view cannot scroll past the background's left edge.
                if (FarmGame.scrollOffset < 0) {
                    FarmGame.scrollOffset = 0;
                }
                return;
            }
            case 2: {
                FarmGame.scrollStep = 5; // 向右滚动
                FarmGame.scrollOffset += FarmGame.scrollStep;
                // Clamped at the background width minus the 360-pixel view. For example, a
                // 600-pixel background stops at 240.
                if (FarmGame.scrollOffset > FarmGame.backgroundImage.getWidth() - 360) {
                    FarmGame.scrollOffset = FarmGame.backgroundImage.getWidth() - 360;
                }
                return;
            }
            case 4: {
                // Row moves are clamped to 0 to 2 and the key is consumed so that nothing else
                // handles it.
                if (--selectedRow < 0) {
                    selectedRow = 0;
                }
                Engine.getInstance().consume();
                return;
            }
            case 8: {
                if (++selectedRow > 2) {
                    selectedRow = 2;
                }
                Engine.getInstance().consume();
                return;
            }
            // Both codes run the highlighted row's command. 524288 below runs command 4, the same
            // as its button.
            case 16: case 262144: {
                this.onCommand(selectedRow);
                Engine.getInstance().consume();
                return;
            }
            case 524288: {
                this.onCommand(4);
                Engine.getInstance().consume();
                return;
            }
            default: {
            }
        }

        // Every handled case returns earlier, so only unhandled keys reach this line and reset
        // scrollStep.
        FarmGame.scrollStep = 0; // 玩家未操作滚动
    }

    @Override
    public final boolean isPaused() {
        return false;
    }

    @Override
    public final void paintItem(Graphics g, int x, int y, boolean selected) {

    }

    @Override
    public final void onCommand(int cmd) {
        if (busy) return;
        if (dialog != null) return;
        // A tap on a row button highlights that row before its command runs.
        if (cmd <= 2) {
            selectedRow = cmd;
        }

    // In the tutorial, the key is read after queueAction. Key 16 or a queued action counts as the
    // player acting, and actionQueued is cleared once it has been used.
    if (FarmGame.tutorialActive) {
            FarmGame.queueAction();
            int keyCode = Engine.getInstance().getKey();
            switch (FarmGame.tutorialStep) {
                case 13:
                    if (dialog == null && (keyCode == 16 || FarmGame.actionQueued) && selectedRow != 0) {
                        showDialog("他的作物成熟了，趁他不在，快拿过来");
                        Engine.getInstance().consume();
                        FarmGame.actionQueued = false;
                    }
                    break;
                case 14:
                    // Step 14 moves on to 15 and shows the go-home message.
                    if (dialog == null) {
                        FarmGame.tutorialStep++;
                        showDialog("他的农场中也没什么值钱的了，快回家吧");
                    }
                    break;
                case 15:
                    if (keyCode == 16 || FarmGame.actionQueued) {
                        if (dialog == null) {
                            // This does the same return as command 2, but it first sets
                            // FarmGame.activeSlot to 0 and consumes the key. Any other row repeats
                            // the message.
                            if (selectedRow == 2) {
                                FarmGame.activeSlot = 0;
                                GraphicsUtil.resetWipe();
                                FarmGame.overlayPending = true;
                                FarmGame.tutorialStep++;
                                AppRoot.current = FarmGame.getInstance();
                                FarmGame.getInstance().startSlide();
                                Engine.getInstance().consume();
                                FarmGame.actionQueued = false;
                            } else {
                                showDialog("他的农场中也没什么值钱的了，快回家吧");
                                Engine.getInstance().consume();
                                FarmGame.actionQueued = false;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // During the tutorial, the switch below runs only at step 13 with row 0 selected.
            // Every other tutorial case returns here.
            if (FarmGame.tutorialStep != 13 || selectedRow != 0) {
                return;
            }
        }
        switch (cmd) {
            case 0: {
                // Opens PlotActionScreen and starts effect group 5 on slot 0, with animState 0.
                AppRoot.current = new PlotActionScreen(plots, this, 5);
                plots.startShowing(0, 5, 0);
                FarmGame.getInstance().showCursor();
                Display.getInstance().repaint();
                break;
            }
            case 1: {
                AppRoot.current = new NeighbourPicker(farmIndex, this);
                Display.getInstance().repaint();
                break;
            }
            case 2: {
                // Goes back to FarmGame: it resets the wipe, marks the overlay pending, advances
                // tutorialStep and starts the slide.
                GraphicsUtil.resetWipe();
                FarmGame.overlayPending = true;
                FarmGame.tutorialStep++;
                AppRoot.current = FarmGame.getInstance();
                FarmGame.getInstance().startSlide();
                Display.getInstance().repaint();
                break;
            }
            case 3: {
                AppRoot.current = new MainMenuScreen(this);
                Display.getInstance().repaint();
                break;
            }
            case 4: {
                AppRoot.current = new NeighbourPicker(farmIndex, this);
                Display.getInstance().repaint();
                break;
            }
            // Commands 9 and 10 repeat the key scrolling, including the same clamps.
            case 9: {
                FarmGame.scrollStep = -5; // 向左滚动
                FarmGame.scrollOffset += FarmGame.scrollStep;
                if (FarmGame.scrollOffset < 0) {
                    FarmGame.scrollOffset = 0;
                }
                break;
            }
            case 10: {
                FarmGame.scrollStep = 5; // 向右滚动
                FarmGame.scrollOffset += FarmGame.scrollStep;
                if (FarmGame.scrollOffset > FarmGame.backgroundImage.getWidth() - 360) {
                    FarmGame.scrollOffset = FarmGame.backgroundImage.getWidth() - 360;
                }
                break;
            }
            default: {
            }
        }
    }

    public final void showDialog(String msg) {
        // Replaces any open dialog. This screen is its callback, so onComplete clears it.
        dialog = new MessageBox(this);
        dialog.show(msg, 20);
    }

    @Override
    public final void onComplete() {
        dialog = null;
    }

    @Override
    public final void onCancel() {
        // Answer to a ConfirmPanel's no: this screen becomes current again.
        AppRoot.current = this;
    }

    @Override
    public final void onConfirm() {
        // Answer to a ConfirmPanel's yes: it checks for an attack event, then resets the fade.
        FarmGame.getInstance().checkAttackEvent(this);
        GraphicsUtil.resetFade();
    }

    @Override
    public final void onEnter() {

    }

    @Override
    public final void paintBackground(Graphics g) {
        FarmGame.drawBackground(g);
        plots.paint(g);
        drawRows(g);
        FarmGame.drawLeftButton(g);
        FarmGame.drawRightButton(g);
        super.paint(g);
    }
}
