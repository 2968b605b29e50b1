/*
 * Replays players that already exist. play sets the volume, prefetches, rewinds to media time
 * zero, sets the loop count and starts. stop only halts the current player and clears
 * currentIndex, leaving the player allocated for the next play.
 */
package module.sound;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Reuses existing players. play never creates one, so players[index] must already exist, and
 * stop keeps it for the next play.
 */
final class RestartSound extends PrefetchSound {
    RestartSound(int length) {
        super(length);
    }


    public final void play(int index, int loop) {
        try {
            if (volume <= 0) {
                return;
            }

            if (currentIndex >= 0) {
                stop();
            }

            VolumeControl vc = (VolumeControl) players[index].getControl("VolumeControl");

            if (vc != null) {
                vc.setLevel(volume);
            }

            players[index].prefetch();

            // The rewind is attempted, but a player that cannot seek still starts from its current
            // position.
            try {
                players[index].setMediaTime(0L);
            } catch (Exception exc) {}

            players[index].setLoopCount(loop);
            players[index].start();

            currentIndex = index;
        } catch (MediaException exc) {
            exc.printStackTrace();
        }
    }

    public final void stop() {
        try {
            if (isActive()) {
                players[currentIndex].stop();

                while (players[currentIndex].getState() == Player.STARTED) {
                    System.out.println("wait..");
                }
            }

            // Reset even when nothing was playing, so isActive reports false afterwards.
            currentIndex = -1;
        } catch (MediaException exc) {
            exc.printStackTrace();
        }
    }
}
