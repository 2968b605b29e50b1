package com.obvilio.menu;

import com.obvilio.game.GameContext;
import com.obvilio.gameUtil.GameUtils;

import module.ekernel.container.ScreenContainer;
import module.ekernel.input.InputManager;
import module.ekernel.input.KeyEvent;
import module.ui.touch.TouchButton;
import module.ui.touch.TouchListener;
import module.ui.touch.TouchScreen;

import javax.microedition.lcdui.Graphics;

/**
 * Help / about text screen.
 *
 * <p>Displays word-wrapped body copy inside a bordered panel, with
 * page-stepping buttons drawn while there is more text above or below. The
 * single string table {@code /res/string.bin} contains both sections;
 * the {@link #isHelp} flag chooses which slice to show.
 *
 * <p>On {@link #textMetrics}: indices used here are
 * <pre>
 * [0] text extent, compared against [1]
 * [1] page step
 * [3] top y of the text block
 * [4] wrap width
 * </pre>
 *
 * <p>Buttons: 0 = "page up" (hidden when {@link #currentPage} is 1),
 *             1 = "page down" (hidden when on the last page),
 *             2 = back to parent.
 */
public class InfoScreen extends TouchScreen implements TouchListener {

    /**
     * Chosen at construction. True shows section 0 of the string table, false shows section 1.
     */
    private boolean isHelp;

    /**
     * Static, so every InfoScreen shares the array filled by the most recent load. Drawing and
     * paging read it on each call.
     */
    private static int[] textMetrics;

    /** Scroll position of the text; reset to 0 when a text is loaded. */
    private int scrollOffset;
    private String bodyText;

    private String title;

    /** Set by {@link #drawText} when the last line has been reached. */
    private boolean atTextEnd;

    private TouchScreen parentScreen;

    private boolean useBackground;

    private int panelSize;

    private int panelX;
    private int panelY;

    private int titleY;

    private int buttonX;

    private int topButtonY;
    private int bottomButtonY;

    private int buttonHeight;

    /**
     * index is not read. initLayout must run before createButtons, because the button bounds use
     * buttonX, topButtonY, bottomButtonY and buttonHeight.
     */
    public InfoScreen(int index, TouchScreen parent, boolean useBackground, boolean help) {
        this.parentScreen = parent;
        this.useBackground = useBackground;
        this.initLayout();
        this.createButtons();
        this.isHelp = help;
        if (help) {
            this.loadHelp();
        } else {
            this.loadAbout();
        }

    }

    public void loadHelp() {
        this.textMetrics = new int[5];
        this.title = "帮助";
        // loadText is handed textMetrics, and [0] and [1] are read straight after. A step of 0 in
        // [1] would throw ArithmeticException on the next line.
        this.bodyText = GameUtils.loadText("/res/string.bin", 0, this.textMetrics);
        this.scrollOffset = 0;
        // Integer division rounded up. Extent 250 with step 100 gives 3,
        // and extent 200 with step 100 gives 2.
        this.pageCount = 1 + (this.textMetrics[0] - 1) / this.textMetrics[1];
    }

    public void loadAbout() {
        this.textMetrics = new int[5];
        this.title = "关于";
        this.bodyText = GameUtils.loadText("/res/string.bin", 1, this.textMetrics);
        this.scrollOffset = 0;
        this.pageCount = 1 + (this.textMetrics[0] - 1) / this.textMetrics[1];
    }

    private void initLayout() {
        this.panelSize = 208;
        // Subtraction binds tighter than >>, so this is (208 - panelSize) / 2. With panelSize 208
        // that is 0.
        this.panelY = 208 - this.panelSize >> 1;
        this.panelX = 16;
        this.titleY = this.panelY + 8;
        // Centres font sprite 29 horizontally on the 208-pixel screen.
        this.buttonX = (208 - GameContext.spriteFont.getWidth(29)) / 2;
        this.topButtonY = this.titleY;
        this.buttonHeight = GameContext.spriteFont.getHeight(29);
        // Keeps the down button 8 px inside the panel's bottom edge. This mirrors titleY, which
        // sits 8 px below the top.
        this.bottomButtonY = this.panelY + this.panelSize - this.buttonHeight - 8;
    }

    protected void createButtons() {
        TouchButton button0 = new TouchButton(0, this);
        // The hit width is a fixed 20 px whatever the sprite's width.
        button0.setBounds(this.buttonX, this.topButtonY, 20, this.buttonHeight);
        addButton(button0);
        TouchButton button1 = new TouchButton(1, this);
        button1.setBounds(this.buttonX, this.bottomButtonY, 20, this.buttonHeight);
        addButton(button1);
        // Button 2 is registered through GameContext rather than addButton. pressButton(2) still
        // handles it.
        GameContext.register(2, this, this);
    }

    @Override
    public void paint(Graphics graphics) {
        if (this.useBackground) {
            // 4 | 16 is Graphics.LEFT | Graphics.TOP.
            graphics.drawImage(TitleScreen.logoImage, 0, 0, 4 | 16);
        } else {
            GameContext.drawBackground(graphics);
        }

        // Order matters: background, then panel, then text, then super.paint draws the buttons on
        // top.
        drawFrame(graphics);
        drawText(graphics);
        super.paint(graphics);
    }

    private void drawFrame(Graphics graphics) {
        // Resets the clip to the full 208x208 screen before the panel is drawn. Each border below
        // is inset 1 px and is 2 px narrower than the one before.
        graphics.setClip(0, 0, 208, 208);
        graphics.setColor(2444032);
        graphics.fillRect(this.panelX, this.panelY, 175, this.panelSize - 1);
        graphics.setColor(16579071);
        graphics.drawRect(this.panelX, this.panelY, 175, this.panelSize - 1);
        graphics.setColor(14803164);
        graphics.drawRect(this.panelX + 1, this.panelY + 1, 173, this.panelSize - 3);
        graphics.setColor(12434342);
        graphics.drawRect(this.panelX + 2, this.panelY + 2, 171, this.panelSize - 5);
    }

    public final void drawText(Graphics graphics) {
        // currentPage is recomputed when the text is longer than one step; otherwise it is
        // page 1. Offset 200 with step 100 gives page 3.
        if (this.textMetrics[0] > this.textMetrics[1]) {
            this.currentPage = this.scrollOffset / this.textMetrics[1] + 1;
        } else {
            this.currentPage = 1;
        }

        // The title appears on the first page only.
        if (this.currentPage == 1) {
            graphics.setColor(16711588);
            graphics.drawString(this.title, 104, this.titleY, 16 | 1);
        }

        graphics.setColor(16711588);
        int textY = this.textMetrics[3];
        // The return value marks whether the last line was drawn. pressButton(1) reads it to stop
        // scrolling, so paging depends on a prior paint. Anchor 1 | 16 is HCENTER | TOP at x 104,
        // half the screen width.
        this.atTextEnd = GameUtils.drawWrapped(graphics, this.bodyText, this.scrollOffset,
                this.textMetrics[1], 104, textY, this.textMetrics[4], 1 | 16);
    }

    @Override
    public void handleKey(KeyEvent event) {
        // Keys go through pressButton so keys and touch share one path. Each handled key is
        // consumed.
        switch (event.getKeyCode()) {
            case 4:
                this.pressButton(0);
                KeyEvent.getInstance().consume();
                break;
            case 8:
                this.pressButton(1);
                KeyEvent.getInstance().consume();
                break;
            case 524288:
                this.pressButton(2);
                KeyEvent.getInstance().consume();
        }

    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    private int pageCount;

    private int currentPage;

    @Override
    public void paintButton(Graphics graphics, int buttonId, int frame, boolean pressed) {
        if (buttonId == 0) {
            if (this.currentPage != 1) {
                GameContext.spriteFont.draw(graphics, this.buttonX, this.topButtonY, 30, 0);
            }
        } else if (buttonId == 1) {
            // Page down is hidden once currentPage equals pageCount.
            if (this.pageCount != this.currentPage) {
                GameContext.spriteFont.draw(graphics, this.buttonX, this.bottomButtonY, 29, 0);
            }
        } else if (buttonId == 2) {
            GameContext.drawBackIcon(graphics);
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
        if (buttonId == 0) {
            // Steps only while positive. Since offsets move by whole steps from 0, they stay
            // multiples of textMetrics[1].
            if (this.scrollOffset > 0) {
                this.scrollOffset -= this.textMetrics[1];
            }
        } else if (buttonId == 1) {
            // atTextEnd comes from the last drawText call.
            if (!this.atTextEnd) {
                this.scrollOffset += this.textMetrics[1];
            }
        } else if (buttonId == 2) {
            ScreenContainer.current = this.parentScreen;
            GameContext.getGame().resume();
        }

        // A repaint is requested for every button id, including ignored presses.
        InputManager.getInstance().requestRepaint();
    }

    @Override
    public void onShow() {
    }
}
