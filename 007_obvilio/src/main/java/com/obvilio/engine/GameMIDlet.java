/*
 * Starts the game: it creates the canvas and the display, shows the canvas on start, and runs a
 * thread that keeps requesting repaints.
 */
package com.obvilio.engine;

import com.obvilio.game.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    private GameCanvas gameScreen;
    protected Display display;

    public GameMIDlet() {
        gameScreen = GameCanvas.create(this);
        display = Display.getDisplay(this);
        (new Thread(this)).start();
    }

    protected void pauseApp() {
        gameScreen.hideNotify();
    }

    protected void startApp() {
        display.setCurrent(gameScreen);
    }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        notifyDestroyed();
    }

    /**
     * The thread never ends. It asks for a repaint only while the canvas reports it is not
     * painting, and it spaces requests at least 100 ms apart. For example, if 30 ms have passed,
     * it sleeps 70 ms first.
     */
    public void run() {
        long lastTickMs = System.currentTimeMillis();
        while (true) {
            if (gameScreen != null && gameScreen.isNotPainting()) {
                long nowMs = System.currentTimeMillis();
                long elapsed = nowMs - lastTickMs;
                if (elapsed < 100L) {
                    sleep(100L - elapsed);
                }
                gameScreen.repaint();
                lastTickMs = System.currentTimeMillis();
            }
        }
    }

    private final void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }
}
