package com.obvilio.engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import com.obvilio.game.GameScreen;

/**
 * Main MIDlet for the app. This class is responsible for initialization of the
 * game Thread, start the MIDlet and setup the initial display.
 */
public class GameMIDlet extends MIDlet implements Runnable {
	/** Canvas object for display. */
	protected GameScreen canvas;

	/** Display object. */
	protected Display display;

	/** Canvas painting count. */
	public static int frameCount;

	/**
	 * Constructor.
	 */
	public GameMIDlet() {
		this.canvas = new GameScreen(this);
		Display display = Display.getDisplay(this);
		this.display = display;
		// The repaint thread starts here in the constructor, before startApp has made the canvas
		// current.
		new Thread(this).start();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	protected void pauseApp() {
		this.canvas.hideNotify();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	protected void startApp() throws MIDletStateChangeException {
		this.display.setCurrent(this.canvas);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	protected void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		this.display.setCurrent(null);
		notifyDestroyed();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// The loop ends only when an exception escapes it, such as an interrupted sleep.
		try {
			long time = System.currentTimeMillis();
			for (;;) {
				// Spins without sleeping while the canvas is still painting, so a repaint is
				// requested only after the previous paint has finished.
				if ((canvas != null) && (canvas.isNotPainting())) {
					long l;
					// Caps repaints at one per 100 ms. If 30 ms have passed since the last
					// request, it sleeps 70.
					if ((l = System.currentTimeMillis() - time) < 100L) {
						Thread.sleep(100L - l);
					}
					frameCount++;
					this.canvas.repaint();
					time = System.currentTimeMillis();
				}
			}
		} catch (Exception localException) {
		}
	}
}
