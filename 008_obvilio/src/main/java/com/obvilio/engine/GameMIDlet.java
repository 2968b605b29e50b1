/*
 * Boots the game: it builds the canvas, shows it on start, and runs a thread that paces repaints
 * toward one per 100 ms. The thread also measures the real frame rate into the static fps.
 */
package com.obvilio.engine;

import com.obvilio.game.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    private GameCanvas canvas;
    protected Display display;
    public static int frameCount;
    public static int fps;

    // -- Construction --

    public GameMIDlet() {
        canvas = GameCanvas.createInstance(this);
        display = Display.getDisplay(this);
        new Thread(this).start();
    }

    // -- MIDlet lifecycle --

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void startApp() {
        display.setCurrent(canvas);
    }

    public void destroyApp(boolean forced) {
        display.setCurrent(null);
        notifyDestroyed();
    }

    // -- Game loop --

    public void run() {
        try {
            long startTime = System.currentTimeMillis();
            frameCount = 0;
            fps = 12;
            long lastTime = System.currentTimeMillis();

            while (true) {
                // Spins without sleeping while the canvas reports a paint in progress, so each
                // repaint waits for the previous one.
                if (canvas == null || !canvas.isNotPainting()) {
                    continue;
                }
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed < 100L) {
                    // Sleeps four fifths of what remains of 100 ms: 40 ms elapsed gives a 48 ms
                    // sleep.
                    Thread.sleep((100L - elapsed) * 4L / 5L);
                }
                canvas.repaint();
                startTime = System.currentTimeMillis();
                if (++frameCount == 5) {
                    // Every 5 frames, fps = 5000 / milliseconds taken, so 500 ms gives 10; until
                    // then fps keeps its starting value of 12.
                    fps = (int) (frameCount * 1000 / (startTime - lastTime));
                    frameCount = 0;
                    lastTime = startTime;
                }
            }
        } catch (Exception ex) {
            // Any exception, including division by zero when 5 frames take 0 ms, ends the loop and
            // stops repainting.
            ex.printStackTrace();
        }
    }

}
