/*
 * Shows the save panel. The constructor fetches the canvas and its font and fixes the layout, and
 * load() re-reads whether a save exists and builds one animated sprite per cleared slot.
 * handleInput runs a two-step confirmation: the first confirm opens a BattleMenu box, left and
 * right choose yes or no, and the second confirm saves only on yes, rebuilds the panel through
 * load() and closes the box. Select closes an open box or returns home through the listener. paint
 * draws the tab title, then the part chosen by state, advancing slot animations as it draws them.
 */
package com.obvilio.other;

import com.obvilio.engine.Animation;
import com.obvilio.game.GameCanvas;
import com.obvilio.game.GameProgress;
import com.obvilio.game.Sprite;
import com.obvilio.gameUtil.BattleMenu;
import com.obvilio.gameUtil.GameListener;
import com.obvilio.util.BitmapFont;
import com.obvilio.util.GameUiUtil;

import javax.microedition.lcdui.Graphics;

public class SaveScreen implements Screen, GameListener {
    private ScreenSwitcher listener;
    private GameCanvas game;
    private BitmapFont textDrawer;
    private static final String[] labels = { "存档" };
    /**
     * 0 shows the save slots and 1 the on/off choice; initialize and load set it to 0.
     */
    private int state = 0;
    private int labelCount = labels.length;
    /**
     * True when the upper of the two on/off options is highlighted.
     */
    private boolean openSelected = false;
    BattleMenu dialog;
    private boolean dialogShown = false;
    /**
     * Only left and right change this, and reopening the box does not reset it, so the box opens
     * on the last choice made.
     */
    private boolean confirmYes = false;
    
    private int labelX, labelY;
    private int iconX, iconY;
    private int hintY;
    private String message;
    private int confirmY;
    private int panelWidth;
    
    private int margin;
    private int panelTop;
    private int rowHeight;
    private int panelHeight;
    
    /**
     * Whether each slot sprite is shown, taken from the cleared flags in loadSlots.
     */
    private boolean[] slotUsed;
    private boolean hasSaves;
    private Sprite[] slotViews;
    /**
     * Four cached or loaded animations, index-aligned with slotViews. Both are filled only when a
     * save exists.
     */
    private Animation[] slotData;


    public SaveScreen(ScreenSwitcher listener) {
        this.listener = listener;
        this.game = GameCanvas.getInstance();
        // The word library supplies the BitmapFont used for all text on this screen.
        this.textDrawer = game.getWordLibrary();
        initialize();
    }

    public void paint(Graphics graphics, int x, int y) {
        drawTitle(graphics, x, y);
        switch (state) {
        case 0: {
            drawSaveSlots(graphics, x, y);
            break;
        }

        case 1: {
            drawOnOffOptions(graphics, x, y);
            break;
        }
        }
    }

    private void drawTitle(Graphics graphics, int x, int y) {
        GameUiUtil.drawCursorPair(graphics, x, y);
        GameUiUtil.drawTabBar(graphics, x + 13, y, labels, state, 4, game);
    }

    private void initLayout() {

        // Sized for four slot sprites, which loadSlots fills later.
        slotData = new Animation[4];
        slotViews = new Sprite[4];
        
        margin = 24; // 0x18
        rowHeight = 16;
        panelTop = 60;
        // With margin 24, the panel is 192 wide and 64 tall starting at y 60. The label sits at y
        // 60+32-6 = 86, and the slot sprite row at 60+64-15 = 109.
        panelHeight = 80 - rowHeight;
        
        labelX = margin + 5;
        labelY = panelTop + panelHeight / 2 - 6;
        // Right-aligns the clock display by reserving eight widths of digit frame 59 from the
        // right margin. It is lifted two frame heights above the panel bottom.
        iconX = 240 - margin - (GameUiUtil.digitSprites.getFrameWidth(59) * 8);
        iconY = panelTop + panelHeight - (GameUiUtil.digitSprites.getFrameHeight(59) * 2);
        hintY = panelTop + panelHeight - 15;
        confirmY = 148; // 0x94
        panelWidth = 240 - margin * 2;
    }

    private void loadSlots() {
        // Without a save nothing else is built, and drawSaveSlots only touches slotUsed and
        // slotViews when hasSaves is true.
        if (!GameUiUtil.hasSave()) {
            hasSaves = false;
            return;
        }
        hasSaves = true;
        slotUsed = GameProgress.getInstance().getCleared();
        // If none of the first three cleared flags is set, slot 0 is marked so at least one sprite
        // appears.
        if (!slotUsed[0] && !slotUsed[1] && !slotUsed[2]) {
            slotUsed[0] = true;
        }
        for (int i = 0; i < 4; i++) {
            // An animation already held by Animation is reused; otherwise it is loaded with 2 as
            // the second argument.
            slotData[i] = Animation.getAnimation(i);
            if (slotData[i] == null) {
                slotData[i] = Animation.loadAnimation(i, 2);
            }
            slotViews[i] = new Sprite(i, slotData[i]);
        }
        // Sprites start two CJK character widths plus 25 px right of the margin and split the rest
        // of the row into quarters. With cjkCharWidth 12, this starts at x 73 with step (216-73)/4
        // = 35.
        int tmpLabelX = margin + 25 + (GameUiUtil.cjkCharWidth * 2);
        int slotX = tmpLabelX;
        int slotY = panelTop + panelHeight - 15;
        int step = (240 - margin - tmpLabelX) / 4;
        for (int i = 0; i < slotUsed.length; i++) {
            if (slotUsed[i] == true) {
                // Coordinates are shifted left by 10, so sprite positions are in 1/1024 pixel
                // units.
                slotViews[i].placeAt(slotX << 10, slotY << 10, 0x80000004);
                slotViews[i].loop = true;
                slotX += step;
                // the fourth sprite is shown right after the second one
                if (i == 1) {
                    slotViews[3].placeAt(slotX << 10, slotY << 10, 0x80000004);
                    slotViews[3].loop = true;
                    slotX += step;
                }
            }
        }
        // Settings are reloaded each time load() finds a save, after the sprites are placed.
        GameUiUtil.loadSettings();
        return;
    }

    private void drawSaveSlots(Graphics graphics, int x, int y) {
        // The full-screen clip is set first so earlier clipping does not cut the panel. The
        // rectangle follows the vertical offset y.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0x898d3e);
        graphics.drawRect(margin, y + panelTop, panelWidth, panelHeight);
        textDrawer.setColor(0xff000000);
        if (hasSaves) {
            textDrawer.draw(graphics, labels[0], labelX, labelY + y, Graphics.TOP | Graphics.LEFT);
            // Draws a clock display from GameCanvas.hintCount and GameCanvas.lastSavedSlot using
            // digitSprites.
            GameUiUtil.drawClockDisplay(graphics, iconX, iconY + y, GameCanvas.hintCount, GameCanvas.lastSavedSlot, 110, 59,
                    GameUiUtil.digitSprites);
            for (int i = 0; i < slotUsed.length; i++) {
                if (slotUsed[i] == true) {
                    // Only posY is rewritten each frame, so the row follows y while the x set in
                    // loadSlots stays. step() then advances the animation one frame per paint.
                    slotViews[i].posY = ((y + hintY) << 10);
                    slotViews[i].paint(graphics, 0, 0, 0);
                    slotViews[i].step();
                    // Sprite 3 is drawn right after sprite 1, matching its placement in loadSlots.
                    if (i == 1) {
                        slotViews[3].posY = ((y + hintY) << 10);
                        slotViews[3].paint(graphics, 0, 0, 0);
                        slotViews[3].step();
                    }
                }
            }
        } else {
            textDrawer.draw(graphics, "暂时无存档", 120, labelY + y, Graphics.HCENTER | Graphics.TOP);
        }
        // The dialog box is painted over the panel, then the clip is set back to full screen
        // before its text.
        if (dialogShown) {
            int offsetX = 40;
            dialog.paint(graphics);
            graphics.setClip(0, 0, 240, 320);
            textDrawer.setColor(0xff000000);
            // The question depends on whether a save already exists, since saving then replaces
            // it.
            if (hasSaves) {
                message = "是否覆盖存档";
            } else {
                message = "是否存档?";
            }
            textDrawer.draw(graphics, message, 120, confirmY, Graphics.TOP | Graphics.HCENTER);
            // The highlighted option gets the blinking icon and red text. The colour goes back to
            // black between the two options so only one is red.
            if (confirmYes) {
                GameUiUtil.drawBlinkingIcon(graphics, 80, confirmY + GameUiUtil.lineHeight + 4);
                graphics.setClip(0, 0, 240, 320);
                textDrawer.setColor(0xffff0000);
            }
            textDrawer.draw(graphics, "是", 91, confirmY + GameUiUtil.lineHeight, Graphics.TOP | Graphics.LEFT);
            textDrawer.setColor(0xff000000);
            if (!confirmYes) {
                GameUiUtil.drawBlinkingIcon(graphics, 80 + offsetX, confirmY + GameUiUtil.lineHeight + 6);
                graphics.setClip(0, 0, 240, 320);
                textDrawer.setColor(0xffff0000);
            }
            // The second option sits 40 px right of the first, and its icon likewise moves to x
            // 120.
            textDrawer.draw(graphics, "否", 91 + offsetX, confirmY + GameUiUtil.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawOnOffOptions(Graphics graphics, int x, int y) {
        GameUiUtil.drawOutlinedString(graphics, labels[1], 120, y + 64, Graphics.TOP
                | Graphics.HCENTER, 0x996633, 0xffff99);
        if (openSelected) {
            textDrawer.setColor(0xffff0000);
        } else {
            textDrawer.setColor(0xff000000);
        }
        textDrawer.draw(graphics, "开", 120, y + 128, Graphics.TOP | Graphics.HCENTER);
        if (!openSelected) {
            textDrawer.setColor(0xffff0000);
        } else {
            textDrawer.setColor(0xff000000);
        }
        textDrawer.draw(graphics, "关", 120, y + 192, Graphics.TOP | Graphics.HCENTER);
    }

    public void handleInput() {
        GameCanvas canvas = GameCanvas.getInstance();
        // Confirm is checked before select and direction keys. Each branch clears the key action
        // and returns so a press acts once.
        if (canvas.isAnyPressed()) {
            switch (this.state) {
            case 0: {
                // The first confirm opens the box. A second confirm saves only when yes is chosen
                // and reloads so the panel shows the new save, then closes the box either way.
                if (!dialogShown) {
                    // 主菜单 选项=存档 -> 选择确定 -> 打开对话框
                    dialogShown = true;
                    dialog = BattleMenu.getInstance(this);
                    dialog.showBox(80, 120);
                } else {// 用户存档
                    if (confirmYes) {
                        GameUiUtil.saveGame();
                        load();
                    }
                    dialogShown = false;
                    dialog.onCancel();
                }
                break;
            }
            }
            canvas.clearKeyAction();
            return;
        }
        if (canvas.isSelectPressed()) {
            switch (this.state) {
            case 0: {
                // Select closes an open box without saving; with no box open, it leaves the
                // screen.
                if (!dialogShown) {
                    // 主菜单 选项=存档 -> 选择取消 -> 离开
                    goBack();
                } else {
                    dialogShown = false;
                    dialog.onCancel();
                }
                break;
            }
            case 1: {
                goBack();
                break;
            }
            }
            canvas.clearKeyAction();
            return;
        }
        // Up and down only change the on/off choice in state 1, and left and right only change
        // yes/no while the box is open.
        int key = canvas.getKeyAction();
        canvas.clearKeyAction();
        switch (key) {
        case KEY_UP: {
            switch (this.state) {
            case 1: {
                if (!openSelected) {
                    openSelected = true;
                    
                }
                break;
            }
            }
            break;
        }
        case KEY_LEFT:
        {
            if (dialogShown) {
                confirmYes = true;
            }
            break;
        }
        case KEY_RIGHT:
        {
            if (dialogShown) {
                confirmYes = false;
            }
            break;
        }
        case KEY_DOWN: {
            switch (this.state) {
            case 1: {
                if (openSelected) {
                    openSelected = false;
                    
                }
                break;
            }
            }
            break;
        }
        }
    }

    private final void goBack() {
        listener.goHome();
    }

    public void onCancel() {
        // Dialog callback; it drops the reference to the box.
        dialog = null;
    }

    public void onSelect(int index) {
    }

    public void onTick(int index) {
    }

    public void load() {
        // Each entry starts back on the slot view and rebuilds the slot sprites from the current
        // save state.
        state = 0;
        loadSlots();
    }

    private void initialize() {
        // Called once from the constructor, so the layout is fixed afterwards.
        state = 0;
        initLayout();
    }

    private static final int KEY_UP = 1;
    private static final int KEY_LEFT = 3;
    private static final int KEY_RIGHT = 5;
    private static final int KEY_DOWN = 7;
}
