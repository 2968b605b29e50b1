/*
 * Opens a fixed web address through the MIDlet's platformRequest on a new thread that the
 * constructor starts, then exits the game when openAfterExit is set.
 */
package com.obvilio.game;

import com.obvilio.engine.GameMIDlet;

import javax.microedition.midlet.MIDlet;

public final class UrlLauncher implements Runnable {

    GameMIDlet midlet;
    boolean openAfterExit;

    public UrlLauncher(GameMIDlet app, boolean exitappld) {
        midlet = app;
        openAfterExit = exitappld;

        Thread thread = new Thread(this);
        thread.start();
    }

    public final void openUrl(String url, boolean exitAfter) {
        // Any exception from the request is ignored, and the exit still follows when exitAfter is
        // true.
        try {
            ((MIDlet) midlet).platformRequest(url);
        } catch (Exception e) {
        }
        if (exitAfter) {
            midlet.exitGame();
        }
    }

    public final void run() {
        openUrl("http://games.example/go/link", openAfterExit);
    }
}
