/*
 * Runs a MIDP application. The first startApp shows a splash through GameCanvas, and any later
 * start shows the main canvas. initialize creates that canvas, picks a repaint strategy from the
 * platform name and starts a thread that requests repaints about every 100 ms. gameCanvas stays
 * null until initialize runs, and both loops skip frames until then. frameCount and fps are static
 * so that other code can read the measured rate.
 */
package com.obvilio.engine;

import com.obvilio.game.GameCanvas;
import com.obvilio.game.MainCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    protected Display display;
    private MainCanvas gameCanvas;
    private boolean spriteCacheTight;

    public static int frameCount;
    public static int fps;
    /**
     * Goes from 0 to 1 on the first startApp and then stays at 1, which tells a first launch apart
     * from a resume after pauseApp.
     */
    public static int startCount = 0;

    protected void pauseApp() {
        gameCanvas.hideNotify();
    }

    protected void startApp() {
        if (startCount == 0) {
            GameCanvas g = new GameCanvas(this);
            g.startSplash();
            startCount++;
        }
        else showGame();
    }

    public void destroyApp(boolean flag) {
        display.setCurrent(null);
        notifyDestroyed();
    }

    /**
     * Runs on the thread started by initialize and returns only if an exception ends the loop.
     * spriteCacheTight has to be set before this runs, and initialize sets it before starting the
     * thread.
     */
    public void run() {
        if (!spriteCacheTight) gameLoop();
        else gameLoopServiceRepaints();
    }

    public void gameLoop() {
        try {
            long lastFrame = System.currentTimeMillis();
            frameCount = ((0));
            // 12 is only a starting value, and it holds until the first five frames have been
            // timed.
            fps = ((12));
            long fpsStart = System.currentTimeMillis();
            for (;;) {
                if (gameCanvas != null && gameCanvas.isNotPainting()) {
                    long elapsed;
                    // Paces frames to roughly 100 ms while sleeping only four fifths of the gap:
                    // if 40 ms have passed, it sleeps (100-40)*4/5 = 48 ms.
                    if ((elapsed = System.currentTimeMillis() - lastFrame) < 100L)
                        Thread.sleep((100L - elapsed) * 4L / 5L);
                    gameCanvas.repaint();
                    lastFrame = System.currentTimeMillis();
                    if (++frameCount == 5) {
                        // Every five frames, fps becomes 5000 divided by the milliseconds those
                        // five frames took, so 500 ms gives 10.
                        fps = (int) ((5 * 1000 ) / (lastFrame - fpsStart));
                        frameCount = 0;
                        fpsStart = lastFrame;
                    }
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return;
    }

    public void gameLoopServiceRepaints() {
        try {
            long lastFrame = System.currentTimeMillis();
            frameCount = ((0));
            fps = ((12));
            long fpsStart = System.currentTimeMillis();
            for (;;) {
                if (gameCanvas != null && gameCanvas.isNotPainting()) {
                    long elapsed;
                    if ((elapsed = System.currentTimeMillis() - lastFrame) < 100L)
                        Thread.sleep((100L - elapsed) * 4L / 5L);
                    gameCanvas.repaint();
                    // Unlike gameLoop, this waits until the queued paint has finished before the
                    // frame is timed.
                    gameCanvas.serviceRepaints();
                    lastFrame = System.currentTimeMillis();
                    ++frameCount;
                    if (frameCount == 5) {
                        fps = (int) ((5 * 1000 ) / (lastFrame - fpsStart));
                        frameCount = 0;
                        fpsStart = lastFrame;
                    }
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return;
    }

    public void initialize() {
        gameCanvas = MainCanvas.create(this);
        display = Display.getDisplay(this);
        String s = System.getProperty("microedition.platform");
        // N70/N72 need repaints flushed synchronously
        if (s != null && (s.indexOf("N72") >= 0 || s.indexOf("N70") >= 0))
            spriteCacheTight = true;
        // The thread is started last so that the canvas and the platform flag are set before run
        // reads them.
        Thread thread = new Thread(this);
        thread.start();
    }

    public void showGame() {
        display.setCurrent(gameCanvas);
    }

    public void initGame() {
        initialize();
    }

    public void showCanvas() {
        showGame();
    }

}
