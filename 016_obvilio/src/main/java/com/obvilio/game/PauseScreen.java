/*
 * Pause overlay that keeps the screen that opened it. It draws a black screen with a centred pause
 * caption and a back label. Key 524288 or the single 50-pixel button in the bottom-right corner
 * runs command 0, which returns to that screen. On return, FarmGame's slide restarts, and music
 * resumes unless the caller is a TitleScreen.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.ui.GraphicsUtil;
import com.obvilio.ui.TextMetrics;

import framework.core.app.AppRoot;
import framework.core.device.Display;
import framework.ui.widget.Button;
import framework.ui.widget.ButtonOwner;
import framework.ui.widget.Screen;
import framework.core.device.Engine;

public final class PauseScreen extends Screen implements ButtonOwner {
    private Screen returnTo;

    public PauseScreen(Screen caller) {
        this.returnTo = caller;

        Button backBtn = new Button(0, this);
        backBtn.setBounds(360 - 50, 640 - 50, 50, 50);
        this.addButton(backBtn);
    }

    @Override
    public final void paint(Graphics g) {
        // While FarmGame.newGameFlag is set, this paint draws nothing.
        if (FarmGame.newGameFlag) return;
        GraphicsUtil.fillBlack(g, 0, 0, 360, 640, 0);
        GraphicsUtil.drawOutlinedText(g, "游戏暂停", 360 / 2, 640 / 2 - TextMetrics.lineHeight, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0x000000);
        g.setColor(16777215);
		g.drawString("返回", 360 - 2, 640 - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    @Override
    public final void handleKey(Engine evt) {
        int keyCode = evt.getKey();
        // No other key is handled, and only this one is consumed, after the command has run.
        if (keyCode == 524288) {
            this.onCommand(0);
			Engine.getInstance().consume();
		}
	}

	@Override
	public final boolean isPaused() {
		return false;
	}

	@Override
	public final void paintItem(Graphics g, int x, int y, boolean selected) {}

	@Override
	public final void onCommand(int cmd) {
        // The caller is restored first so the instanceof check sees it. Returning to TitleScreen
        // skips resumeMusic.
        AppRoot.current = returnTo;
        FarmGame.getInstance().startSlide();
        if (!(AppRoot.current instanceof TitleScreen)) {
            GraphicsUtil.resumeMusic();
        }
        Display.getInstance().repaint();
    }

	@Override
	public final void onEnter() {

	}
}
