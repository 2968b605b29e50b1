package com.obvilio.engine;

import cmcc.sinaflying.game.AppMain;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import soundLibs.SoundController;

/**
 * The game's MIDlet: shows the canvas, where all logic runs inside paint, and asks it for a
 * repaint about every 100 ms while it is not painting.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

    private GameCanvas canvas;
    private volatile boolean running;

    protected void startApp() {
        if (canvas == null) {
            AppMain.sound = new SoundController();
            canvas = new GameCanvas(this);
            running = true;
            new Thread(this).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void run() {
        while (running) {
            if (canvas.isNotPainting()) {
                canvas.repaint();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void exitGame() {
        running = false;
        notifyDestroyed();
    }
}
