/*
 * Base MIDlet that owns the game canvas and a thread that repaints it about every 100 ms. startApp
 * puts the canvas on the display, pauseApp forwards hideNotify to it, and destroyApp clears the
 * display before signalling destruction.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet implements Runnable {
    protected GameScreen canvas;
    protected Display display;
    
    public GameMIDlet()
    {
        canvas = new GameScreen(this);
        display = Display.getDisplay(this);
        
        // The repaint thread starts in the constructor and runs until an exception ends the loop.
        Thread tr = new Thread(this);
        tr.start();
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void startApp() throws MIDletStateChangeException 
    {
    	display.setCurrent(canvas);
    }

    protected void destroyApp(boolean arg) throws MIDletStateChangeException
    {
        display.setCurrent(null);
        notifyDestroyed();
    }

    public final void run()
    {
		try {
			Canvas c = canvas;
			long oldTime = System.currentTimeMillis();
			long dt;
			while (true) {
				dt = System.currentTimeMillis() - oldTime;

				// Sleeps only for the part of 100 ms not already used since the last repaint. For
				// example, 30 ms elapsed gives a 70 ms sleep, and 100 ms or more gives none.
				if (dt < 100L)
					Thread.sleep(100L - dt);
				
				c.repaint();
				
				oldTime = System.currentTimeMillis();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
