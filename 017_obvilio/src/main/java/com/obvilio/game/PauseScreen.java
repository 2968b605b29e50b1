/*
 * Covers the whole 208x208 screen in black and shows a pause title, a three-line notice and a
 * return label in the bottom-right corner. One touch button over that corner, or key code 524288,
 * restores the parent screen and resumes GameContext. Nothing is drawn while GameContext.hidden is
 * set.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import module.ekernel.container.Screen;
import module.ekernel.container.ScreenManager;
import module.ekernel.input.KeyInput;
import module.ekernel.input.PointerInput;
import module.ui.touch.ButtonListener;
import module.ui.touch.TouchButton;
import module.ui.touch.TouchScreen;

import com.obvilio.gameUtil.FontMetrics;
import com.obvilio.gameUtil.GameUtils;

public class PauseScreen extends TouchScreen implements ButtonListener {

    /**
     * The screen that is shown again when the player leaves the pause.
     */
    Screen parent;

    public PauseScreen(Screen parent) {
        this.parent = parent;
        buildButtons();
    }

    private void buildButtons() {
        TouchButton button = new TouchButton(0, this);
        // The 50x50 hit area covers the bottom-right corner, where the return label is drawn.
        button.setBounds(158, 158, 50, 50);
        addButton(button);
    }

    public void paint(Graphics g) {
        if (GameContext.hidden) {
            return;
        }

        // The black fill comes first so the white text stands out against it.
        GameUtils.fillRect(g, 0, 0, 208, 208, 0);

        GameUtils.drawOutlinedString(g, "游戏暂停", 104, 104 - FontMetrics.lineHeight,
                Graphics.TOP | Graphics.HCENTER, 0xffffff, 0);
        g.setColor(0xffffff);
        g.drawString("来电后返回游戏需按手", 104, 106,
                Graphics.TOP | Graphics.HCENTER);
        g.drawString("机侧面的音量调节键重", 104, 106 + FontMetrics.lineHeight,
                Graphics.TOP | Graphics.HCENTER);
        g.drawString("新设置游戏声音", 104, 106 + FontMetrics.lineHeight * 2,
                Graphics.TOP | Graphics.HCENTER);

        g.setColor(0xffffff);
        g.drawString("返回", 206, 206, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void handleInput(KeyInput event) {
        if (event.getKey() == 524288) {
            onButton(0);
            KeyInput.getInstance().clear();
        }
    }

    public boolean isFullScreen() {
        return false;
    }

    public void paintItem(Graphics g, int item, int state, boolean focus) {
    }

    public void onFocus(int item) {
    }

    public void onPointer(int type, int x, int y) {
    }

    public void onButton(int item) {
        // The parent is made current before the check below, so the instanceof test is applied to
        // the parent; sound is not resumed when returning to the splash screen.
        ScreenManager.current = parent;

        GameContext.getInstance().resume();

        if (!(ScreenManager.current instanceof SplashScreen)) {
            GameUtils.resumeSound();
        }

        PointerInput.getInstance().reset();
    }

    public void onShow() {
    }
}
