package com.obvilio.engine;

import com.obvilio.game.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The suite's MIDlet: shows the GameCanvas and repaints it about every 100 ms, one paint being
 * one logic step of the game.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

	GameCanvas canvas;
	volatile boolean running;

	public GameMIDlet() {
		canvas = new GameCanvas(this);
	}

	protected void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
	}

	public void run() {
		while (running) {
			canvas.repaint();
			canvas.serviceRepaints();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
