/*
 * First screen shown. It sets the animation and sprite cache sizes, loads the four music files and
 * adds two 50×30 buttons in the bottom corners. The first 20 paints show only a portrait-only
 * notice. After that it creates a SplashLoader once and draws it each frame until it reports done,
 * then makes a new LoadingScreen current. The buttons post key 262144 or 524288 to the engine, and
 * getPendingKey maps those keys to 65536 and 131072 and any other key to 0.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import splash.SplashLoader;
import com.obvilio.ui.GraphicsUtil;
import com.obvilio.ui.TextMetrics;

import framework.core.anim.AnimationLoader;
import framework.core.app.AppRoot;
import framework.core.graphics.sprite.SpriteSheet;
import framework.core.device.Display;
import framework.core.device.Engine;
import framework.ui.widget.Button;
import framework.ui.widget.ButtonOwner;
import framework.ui.widget.Screen;

public final class TitleScreen extends Screen implements ButtonOwner {

	private static final String[] songFiles = new String[]{
			"/res/01.mid", "/res/02.mid", "/res/03.mid", "/res/g+.mid"
	};

	private int splashTicks = 20;
	private boolean started = false;
	private int step;
	private SplashLoader loader;

	public TitleScreen() {
		AnimationLoader.setCacheSize(100);
		SpriteSheet.setCacheSize(100);

		GraphicsUtil.loadMusic(songFiles);

		Button playBtn = new Button(0, this);
		playBtn.setBounds(0, 640 - 30, 50, 30);
		this.addButton(playBtn);
		Button resizeBtn = new Button(1, this);
		resizeBtn.setBounds(360 - 50, 640 - 30, 50, 30);
		this.addButton(resizeBtn);
		step = 0;
	}

	@Override
	public final void paint(Graphics g) {
		// Post-decrement: frames 20 down to 1 show the notice, and from then on the count is below
		// zero and the test fails.
		if (splashTicks-- > 0) {
			g.drawString("此游戏只支持竖屏游戏", 360 / 2, 640 / 2 - TextMetrics.lineHeight,
				Graphics.HCENTER | Graphics.TOP);
			return;
		}
		// Step 0 builds the loader once and step 1 draws it. Step never goes past 1, and the
		// default case draws nothing extra.
		switch (step) {
			case 0: {
				loader = SplashLoader.create(3, this, 1, 360, 640, FarmGame.midlet);
				step++;
				break;
			}
			case 1: {
				GraphicsUtil.fillBlack(g, 0, 0, 360, 640, 0);
				loader.draw(g);
				// The loader is dropped after the switch, so any later paint in step 1 would need
				// a new one.
				if (loader.isDone()) {
					AppRoot.current = new LoadingScreen();
					Engine.getInstance().consume();
					loader = null;
				}
				break;
			}
			default: {
			}
		}
		super.paint(g);
	}

	@Override
	public final void paintItem(Graphics g, int x, int y, boolean selected) {
	}

	@Override
	public final void onCommand(int cmd) {
		if (cmd == 0) {
			Engine.getInstance().postKey(262144);
		} else {
			Engine.getInstance().postKey(524288);
		}
		Display.getInstance().repaint();
	}

	@Override
	public final boolean isPaused() {
		return false;
	}

	@Override
	public final void onEnter() {
	}

	@Override
	public final int getPendingKey() {
		int keyCode = Engine.getInstance().getKey();
		switch (keyCode) {
            case 262144: return 65536;
            case 524288: return 131072;
            default: return 0;
        }
	}
}
