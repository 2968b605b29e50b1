/*
 * A full-screen 360 by 640 page that shows a logo image, three centred text lines and two corner
 * labels, and offers two choices. Key presses and button taps both end in onCommand, so the two
 * input paths behave the same. Exit sets FarmGame.newGameFlag and calls Navigator flush. The OK
 * choice first calls platformRequest with ADDRESS. Either way, a repaint is requested afterwards.
 */
package com.obvilio.menu;

import com.obvilio.game.FarmGame;
import com.obvilio.ui.GraphicsUtil;
import com.obvilio.ui.TextMetrics;

import framework.core.app.Navigator;
import framework.core.device.Display;
import framework.core.device.Engine;
import framework.ui.widget.Button;
import framework.ui.widget.ButtonOwner;
import framework.ui.widget.Screen;
import engine.data.DataLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen reached from the main menu's exit confirmation. Input comes only through keys and the two
 * buttons, both of which end in onCommand.
 */
public final class LogoScreen extends Screen implements ButtonOwner {

	private static final int INDEX_OK = 0;

	private static final int INDEX_EXIT = 1;

	private static final String AD_1 = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f";

	private static final String AD_2 = "\u5c3d\u5728\u6e38\u620f\u9891\u9053";

	private static final String AD_3 = "wap.gamechannel.example";

	/**
	 * Drawn top to bottom, one entry per line, starting at y 290.
	 */
	private static final String[] links = new String[] {
			AD_1,
			AD_2,
			AD_3
	};

	private static final String PROMPT = "\u662f\u5426\u8fdb\u5165\u66f4\u591a\u6e38\u620f";

	private static final String BTN_OK = "\u786e\u8ba4";

	private static final String BTN_EXIT = "\u9000\u51fa";

	private static final String[] buttons = new String[] { BTN_OK, BTN_EXIT };

	private static final String ADDRESS = "http://portal.example/more";

	private Image logoImage;

	public LogoScreen() {
		// The button index is also the index into buttons[] and the value passed back to onCommand.
		final Button ok = new Button(INDEX_OK, this);
		// Both buttons are 50 by 18 and sit in the bottom corners. The labels drawn in paint
		// anchor at y 632, inside this 622 to 640 band.
		ok.setBounds(0, 622, 50, 18);
		addButton(ok);

		final Button exit = new Button(INDEX_EXIT, this);
		exit.setBounds(310, 622, 50, 18);
		addButton(exit);
	}

	public final void paint(final Graphics g) {
		final int black = 0x000000;
		final int white = 0xffffff;
		final int yellow = 0xFFE931;

		GraphicsUtil.fillBlack(g, 0, 0, 360, 640, black);

		if (logoImage == null) {
			try {
				// Loaded only on the first paint and cached in the field. A failed load is printed
				// and leaves the field null, so the next paint tries again.
				logoImage = DataLoader.load("/res/logoPng.bin", 14);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}

		// Minus binds tighter than shift, so x is (360 - width) >> 1. For example, a
		// 200-pixel-wide image lands at x 80.
		g.drawImage(logoImage, 360 - logoImage.getWidth() >> 1, 640 - logoImage.getHeight() >> 1, 0);

		for (int i = 0; i < links.length; i++) {
			// Each line is offset by TextMetrics.lineHeight. With a line height of 20, the three
			// lines sit at 290, 310 and 330.
			GraphicsUtil.drawOutlinedText(g, links[i], 180, 290 + i * TextMetrics.lineHeight, Graphics.HCENTER
					| Graphics.TOP, white, black);
		}

		final String ok = buttons[INDEX_OK];
		final String exit = buttons[INDEX_EXIT];

		GraphicsUtil.drawOutlinedText(g, ok, 10, 632, Graphics.BOTTOM | Graphics.LEFT, black, yellow);
		GraphicsUtil.drawOutlinedText(g, exit, 350, 632, Graphics.BOTTOM | Graphics.RIGHT, black, yellow);
	}

	public final void handleKey(final Engine engine) {
		final int keyCode = engine.getKey();
		switch (keyCode) {
			// These two key codes reach the same handlers as the two buttons. All other keys are
			// ignored.
			case 262144:
				onCommand(INDEX_OK);
				break;
			case 524288:
				onCommand(INDEX_EXIT);
				break;
		}
	}

	public final void onCommand(final int index) {
		if (index == INDEX_OK) {
			try {
				FarmGame.midlet.platformRequest(ADDRESS);
				// The flag and flush come after platformRequest, so if it throws, the empty catch
				// skips them and only the repaint below runs.
				FarmGame.newGameFlag = true;
				Navigator.getInstance().flush();
			} catch (final Exception e) {
			}
			;
		} else {
			FarmGame.newGameFlag = true;
			Navigator.getInstance().flush();
		}
		Display.getInstance().repaint();
	}

	public final void onEnter() {

	}

	public final boolean isPaused() {
		return false;
	}

	public final void paintItem(final Graphics g, final int index, final int y, final boolean f) {
	}

}
