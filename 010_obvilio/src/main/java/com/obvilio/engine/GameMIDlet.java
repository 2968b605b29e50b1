/*
 * MIDlet entry point that shows the game canvas and drives it from a thread started in the
 * constructor. run loops forever, pacing frames to about 100 ms and calling repai_m on the canvas
 * each frame. It also refreshes the static _fps every 5 frames.
 */
package com.obvilio.engine;

import com.kimjunco.j2me.ConvKeyCanvas;
import com.obvilio.game.GameMainLogic;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
	private GameMainLogic _screen = GameMainLogic
			.produceGameMainLogic(this);
	private Display _display = Display.getDisplay(this);

	public static int _frames;

	public static int _fps;

	private boolean _isNokiaSecdPlat;

	public GameMIDlet() {
		String microPlatform = System
				.getProperty("microedition.platform");

		// On platforms reporting N70 or N72, run also calls serviceRepaints after each frame to
		// flush the pending paint.
		if ((microPlatform != null)
				&& ((microPlatform.indexOf("N72") >= 0) || (microPlatform
						.indexOf("N70") >= 0)))
			this._isNokiaSecdPlat = true;

		new Thread(this).start();

	}

	protected void pauseApp() {
		this._screen.hideNotify();
	}

	protected void startApp() {
		this._display.setCurrent(this._screen);
	}

	public void destroyApp(boolean unconditional) {
		this._display.setCurrent(null);
		notifyDestroyed();
	}

	public void run() {
		try {
			long lastTime = System.currentTimeMillis();

			_frames = 0;
			_fps = 12;
			long fpsStart = System.currentTimeMillis();

			while (true) {
				if ((this._screen == null) || (!this._screen.paintable()))
					continue;
				long elapsed = System.currentTimeMillis() - lastTime;
				if (elapsed < 100L) {
					// Sleeps four fifths of the remaining frame time: 40 ms elapsed gives (100 -
					// 40) * 4 / 5 = 48 ms.
					Thread.sleep((100L - elapsed) * 4L / 5L);
				}
				((ConvKeyCanvas) this._screen).repai_m(); // 游戏运行核心在这儿
				if (this._isNokiaSecdPlat) {
					((ConvKeyCanvas) this._screen).serviceRepaints();
				}

				lastTime = System.currentTimeMillis();

				// 每5帧重新计算一次帧率
				if (++_frames == 5) {
					// Frames per second over the last 5 frames, e.g. 5 * 1000 / 500 ms = 10.
					_fps = (int) (_frames * 1000 / (lastTime - fpsStart));

					_frames = 0;
					fpsStart = lastTime;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
