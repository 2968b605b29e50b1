/*
 * Game entry point that builds the game canvas, shows it when the app starts, and runs a repaint
 * loop on a thread started in the constructor. The loop paces repaints to about 100 ms apart while
 * the canvas reports it can paint, and updates the shared `_fps` every five frames.
 */
package com.obvilio.engine;

import com.obvilio.game.GameMainLogic;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
	private GameMainLogic _screen;
	protected Display _display;
	/** Creates a new instance of GameMIDlet */

	public GameMIDlet() {
		_screen = GameMainLogic.produceGameMainLogic(this);
		_display = Display.getDisplay(this);
		new Thread(this).start();
	}

	protected void pauseApp() {
		_screen.hideNotify();
	}

	protected void startApp() {
		_display.setCurrent(_screen);
	}

	public void destroyApp(boolean b) {
		_display.setCurrent(null);
		notifyDestroyed();
	}

	private final void waitFrame(long interval) {
		try {
			Thread.sleep(interval);
		} catch (Exception e) {
		}
	}

	/**
	 * If 30 ms passed since the last repaint, it sleeps (100-30)*4/5 = 56 ms. Every fifth frame,
	 * fps = 5000 / elapsed ms, so 500 ms gives 10.
	 */
	public void run() {
		try {
			long t = System.currentTimeMillis();

			_frames = 0;
			_fps = 12;
			long previousSecond = System.currentTimeMillis();
			while (true) {
				if (_screen != null && _screen.paintable()) {
					long d = System.currentTimeMillis() - t;
					if (d < 100) {
						Thread.sleep((100 - d) * 4 / 5);
					}
					((Canvas) _screen).repaint();
					t = System.currentTimeMillis();

					_frames++;
					if (_frames == 5) {
						_fps = (int) (_frames * 1000 / (t - previousSecond));
						_frames = 0;
						previousSecond = t;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	// ===============================================================================================
	// FPS计算
	public static int _frames;
	public static int _fps;
}
