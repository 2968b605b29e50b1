package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.menu.MainMenu;
import com.obvilio.ui.GraphicsUtil;
import com.obvilio.ui.TextMetrics;

import framework.core.app.AppRoot;
import framework.ui.widget.ButtonOwner;
import framework.ui.widget.Screen;

/**
 * 加载屏幕
 */
public final class LoadingScreen extends Screen implements ButtonOwner{

    private static LoadingScreen instance;

    public static LoadingScreen getInstance() {
        if (instance == null) {
            instance = new LoadingScreen();
        }
        return instance;
    }
	
	private boolean loaded = false;
	private boolean ready = false;
	private int dotCount;
	
	/**
	 * Draws the loading text with animated dots and loads the game
	 * resources once the screen has been shown.
	 * @param g the graphics handle
	 */
	public final void paint(Graphics g) {
		GraphicsUtil.fillBlack(g, 0, 0, 360, 640, 0);
		g.setColor(16777215);
		g.drawString("加载数据中", 180, 426, Graphics.HCENTER | Graphics.TOP);
		// dotCount cycles through 0 to 6, so zero to six dots are drawn.
		dotCount++;
		if (dotCount > 6) {
			dotCount = 0;
		}
		for (int i = 0; i < dotCount; i++) {
			// The first dot starts 2.5 CJK widths right of centre, just past the five-character
			// centred text. Each further dot is half a CJK width on.
			g.drawString(".", 180 + 5 * TextMetrics.cjkWidth / 2 + i* TextMetrics.cjkWidth / 2, 426, Graphics.LEFT | Graphics.TOP);
		}
		// Loading waits one frame. The first paint only sets ready, so the loading text is on
		// screen before the blocking load runs on the next paint.
		if (ready) {
			// If loadResources returns false, ready stays true and the load is tried again on
			// every later paint.
			if (FarmGame.loadResources()) {
				FarmGame.getInstance();
				loaded = true;
				ready = false;
				return;
			}
		} else {
			ready = true;
		}
	}

	public final void onEnter() {
		AppRoot.current = MainMenu.getInstance();
		GraphicsUtil.playMusic(0, -1);
	}

	/**
	 * @return true once the game data has been loaded
	 */
	public final boolean isPaused() {
		if (loaded) {
			return true;
		}
		return false;
	}

	public final void onCommand(int cmd) {
	}

	public final void paintItem(Graphics g, int x, int y, boolean selected) {}

}
