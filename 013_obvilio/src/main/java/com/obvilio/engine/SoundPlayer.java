package com.obvilio.engine;

import cmcc.sinaflying.game.AppMain;

/**
 * Stops the game's music, which plays through the sound controller that the MIDlet sets.
 */
public final class SoundPlayer {
    private SoundPlayer() {
    }

    public static void stopAll() {
        if (AppMain.sound != null) {
            AppMain.sound.stop();
        }
    }
}
