package com.obvilio.engine;

import com.obvilio.game.GameScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet that shows a GameScreen and repaints it from its own background thread.
 */
public class GameMIDlet extends MIDlet implements Runnable{
	protected GameScreen gameCanvas;
	protected Display display;


	public GameMIDlet(){
		gameCanvas = new GameScreen(this);
		display = Display.getDisplay(this);
		
		// create the background thread
		Thread t = new Thread(this);
		t.start();
	}

	protected final void pauseApp() {
		gameCanvas.hideNotify();
	}

	protected final void startApp() throws MIDletStateChangeException {
		display.setCurrent(gameCanvas);
	}

	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// clear the display
		display.setCurrent(null);	
		
		// exit the application
		notifyDestroyed();
	}
	
	public final void run() {
		try {
			// set the target frame rate (10fps)
			long targetFT = 100;
			
			// frame start time
			long startTime = System.currentTimeMillis(); 
			
			while (true) {
				// pause until target frame time elapsed
				long elapsed; 
				// Sleeps only for the rest of the 100 ms frame. A frame that ran over repaints at
				// once and is not caught up.
				if ((elapsed = System.currentTimeMillis() - startTime) < targetFT) {
					Thread.sleep(targetFT - elapsed);
				}
				
				// begin next frame
				gameCanvas.repaint();
				startTime = System.currentTimeMillis();
			}
			
		} catch (Exception e) {
			// this should never happen
			e.printStackTrace();
		}
	}

}
