/*
 * Runs the game as a MIDlet: the constructor builds the canvas and starts a thread whose loop asks
 * it to repaint about every 100 ms, keeping the gap between frames in the static frameTime.
 * startApp shows the canvas, pauseApp passes on to its hideNotify, and destroyApp clears the
 * screen before signalling destruction.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet implements Runnable {
    protected GameCanvas canvas;
    protected Display display;
    public static long frameTime = 0L;

    public GameMIDlet() {
        canvas = new GameCanvas(this);
        display = Display.getDisplay(this);
        new Thread(this).start();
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

    public final void run() {
        try {
            long now = System.currentTimeMillis();
            for (;;) {
                // now moves on by the measured gap, so frameTime runs from frame start to frame
                // start: 100 ms normally, or 130 after a pass that took 130 ms.
                frameTime = System.currentTimeMillis() - now;
                now += frameTime;
                canvas.repaint();
                long elapsed = System.currentTimeMillis() - now;
                // Sleeps only for what is left of 100 ms; any exception, such as an interrupt
                // during the sleep, ends the loop for good.
                if (elapsed < 100L) {
                    Thread.sleep(100L - elapsed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
