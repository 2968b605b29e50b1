/*
 * Runs the game loop for the MIDlet. Field initializers create the GameCanvas before the
 * constructor starts a thread on run(), which then asks the canvas to repaint roughly every 100 ms
 * for the life of the application. startApp shows the canvas, pauseApp passes the pause to it
 * through hideNotify, and destroyApp clears the display before calling notifyDestroyed.
 */
package com.obvilio.engine;

import com.obvilio.game.GameCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet implements Runnable {
	
	protected GameCanvas canvas = new GameCanvas(this);
	protected Display display = Display.getDisplay(this);
	
	public static String platform;

	public GameMIDlet() {
		Thread thread = new Thread(this);// gameThread线程
		thread.start();		
	}

	protected final void pauseApp() {
		canvas.hideNotify();
	}

	protected final void startApp() throws MIDletStateChangeException {
		display.setCurrent(canvas);
	}

	protected final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		display.setCurrent(null);
		notifyDestroyed();
	}


	// 主循环：大约每100毫秒重绘一次画面
	public final void run() {
		try {
            long time = System.currentTimeMillis();
			// 循环刷新画面
			while (true) {
				// delay counts from the end of the previous pass. A pass that took 30 ms sleeps 70
				// ms, and one that took 100 ms or more skips the sleep.
				long delay = System.currentTimeMillis() - time;
				if (delay < 100) {
					// 不足100毫秒时补足等待
					Thread.sleep(100 - delay);
				}
				((Canvas)canvas).repaint();
				// The platform string is read again on every pass. When it contains the matched
				// device name, serviceRepaints blocks until the queued repaint has been painted.
				platform = System.getProperty("microedition.platform");
				//Nokia N72需要调用的语句
				if(platform != null && platform.indexOf("NokiaN72") >= 0)
				{
					((Canvas)canvas).serviceRepaints();
				}
				
				time = System.currentTimeMillis();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
