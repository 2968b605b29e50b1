/*
 * Keeps one realized Player per sound slot, so playing only needs a prefetch and a start.
 * setResources must run before play. Only one player runs at a time, and currentIndex is -1 when
 * none runs.
 */
package module.sound;

import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Creates and realizes every player once, in setResources; play starts the prefetched player and
 * stop stops it without freeing it.
 */
class PrefetchSound extends SoundPlayer {

    PrefetchSound(int length) {
        this.count = length;
        currentIndex = -1;
        this.players = new Player[length];
    }

    protected boolean setResources(String[] filenames) {
        this.resourceNames = filenames;
        this.packed = false;
        for (int i = 0; i < count; i++) {
            try {
                InputStream stream = openStream(i);
                players[i] = Manager.createPlayer(stream,
                        filenames[i].indexOf(".wav") >= 0 ? "audio/x-wav" : "audio/midi");
                players[i].realize();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public void play(int index, int loop) {
        if (volume <= 0 || players[index] == null) {
            return;
        }
        // The running sound is stopped first, so a new sound replaces the old one.
        stop();
        try {
            players[index].prefetch();
            players[index].setMediaTime(0);
            players[index].setLoopCount(loop);
            players[index].start();
            currentIndex = index;
        } catch (MediaException exc) {
            exc.printStackTrace();
        }
    }

    public void stop() {
        try {
            if (isActive()) {
                players[currentIndex].stop();
            }
            // Reset even when nothing was active, so the slot is cleared after a sound that has
            // ended.
            currentIndex = -1;
        } catch (MediaException exc) {
            exc.printStackTrace();
        }
    }
}
