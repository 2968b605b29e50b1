/*
 * Draws a promotional screen that MainMenu and TitleScreen show after an exit is confirmed: a
 * black fill, the centred logo, three lines of text and two corner labels, with touch areas 0 and
 * 1 lying under those labels. Button 0, or its key code, asks the platform to open a fixed link;
 * either button then sets GameContext.returnPending and refreshes the screen manager. The logo is
 * loaded on the first paint and kept for later paints.
 */
package com.obvilio.menu;

import com.obvilio.game.GameContext;
import com.obvilio.gameUtil.FontMetrics;
import com.obvilio.gameUtil.GameUtils;

import module.ekernel.container.ScreenManager;
import module.ekernel.input.InputManager;
import module.ekernel.input.KeyEvent;
import module.ui.touch.TouchButton;
import module.ui.touch.TouchListener;
import module.ui.touch.TouchScreen;
import module.utils.ResourceLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class PromoScreen extends TouchScreen implements TouchListener {
    /**
     * Drawn centred from y 74, one line height apart.
     */
    private static final String[] promoLabels = new String[]{"更多精彩游戏", "尽在游戏频道", "wap.moregames.example"};

    private static final String[] confirmPrompts = new String[]{"是否进入更多游戏"};
    private static final String[] buttonLabels = new String[]{"确认", "退出"};
    Image logo;

    public PromoScreen() {
        this.initButtons();
    }

    @Override
    public void paint(Graphics graphics) {
        this.drawPromo(graphics);
    }

    public void initButtons() {
        TouchButton button = new TouchButton(0, this);
        // 20x15 hit areas in the bottom-left and bottom-right corners, under the labels drawn at y
        // 200.
        button.setBounds(0, 193, 20, 15);
        this.addButton(button);
        button = new TouchButton(1, this);
        button.setBounds(188, 193, 20, 15);
        this.addButton(button);
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void paintButton(Graphics graphics, int buttonId, int frame, boolean pressed) {
    }

    @Override
    public void onFocus(int buttonId) {
    }

    @Override
    public void onPointer(int type, int x, int y) {
    }

    @Override
    public void handleKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only these two codes act, and neither of them consumes the event.
        if (keyCode == 262144) {
            this.pressButton(0);
        } else if (keyCode == 524288) {
            this.pressButton(1);
        }

    }

    @Override
    public void pressButton(int buttonId) {
        if (buttonId == 0) {
            // Passes false, so openUrl itself sets nothing; the lines below do that for both
            // buttons.
            this.openUrl("http://more.example/games", false);
        }

        GameContext.returnPending = true;
        ScreenManager.getInstance().refresh();
        InputManager.getInstance().requestRepaint();
    }

    @Override
    public void onShow() {
    }

    public void openUrl(String url, boolean exitAfter) {
        try {
            // Only exitAfter decides whether returnPending is set; any exception from
            // platformRequest is swallowed and leaves the screen as it is.
            if (((MIDlet) GameContext.midlet).platformRequest(url) || exitAfter) {
                if (exitAfter) {
                    GameContext.returnPending = true;
                    ScreenManager.getInstance().refresh();
                }
            }
        } catch (Exception e) {
        }

    }

    public void drawPromo(Graphics graphics) {
        GameUtils.fillBackground(graphics, 0, 0, 208, 208, 0);
        if (this.logo == null) {
            try {
                this.logo = ResourceLoader.loadImage("/res/logoPng.bin", 14);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Subtraction binds tighter than the shift, so this centres the logo: a width of 100 gives
        // x 54. An anchor of 0 is treated as top-left.
        graphics.drawImage(this.logo, 208 - this.logo.getWidth() >> 1, 208 - this.logo.getHeight() >> 1, 0);

        for (int i = 0; i < promoLabels.length; ++i) {
            GameUtils.drawString(graphics, promoLabels[i], 104, 74 + i * FontMetrics.lineHeight, 1 | 16, 16777215, 0);
        }

        int y = 200;
        int textColor = 0;
        int edgeColor = 16771377;
        String confirmLabel = buttonLabels[0];
        String exitLabel = buttonLabels[1];
        // Anchored bottom-left and bottom-right at y 200, 10 pixels in from each edge.
        GameUtils.drawString(graphics, confirmLabel, 10, y, 4 | 32, textColor, edgeColor);
        GameUtils.drawString(graphics, exitLabel, 198, y, 8 | 32, textColor, edgeColor);
    }
}
