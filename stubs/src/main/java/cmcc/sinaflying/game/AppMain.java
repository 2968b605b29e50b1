/*
 * Plain stand-in for the carrier's application holder that the project lacks: it only holds
 * the sound controller that the game's MIDlet sets and the game reads.
 */
package cmcc.sinaflying.game;

import soundLibs.SoundController;

public final class AppMain {
    public static SoundController sound;

    private AppMain() {
    }
}
