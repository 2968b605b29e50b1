/*
 * Plays one sound at a time. play stops any current sound and builds a Player from the stream for
 * the index. It then realizes and prefetches the player, applies volume and loop count, and starts
 * it. stop deallocates and closes the player. currentIndex marks the playing slot and is -1 when
 * none plays. Unpacked resources take their content type from the file name; packed data is always
 * treated as MIDI.
 */
package module.sound;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Builds a new player on every play and frees it in stop, so at most one player holds resources.
 */
class MediaSound extends SoundPlayer {
    MediaSound(int length) {
        this.count     = length;
        currentIndex   = -1;
        this.players   = new Player[length];
    }

    protected final boolean setResources(String[] filenames) {
        this.resourceNames = filenames;
        // Plain file names are used, so openStream reads resourceNames[index] rather than an
        // archive block.
        this.packed        = false;

        return true;
    }

    public final void play(int index, int loop) {
        // A volume of zero or below turns playback off, so no player is created at all.
        if (this.volume <= 0) {
            return;
        }

        if (currentIndex >= 0) {
            stop();
        }

        try {
            InputStream stream = openStream(index);

            if (packed) {
                players[index] = Manager.createPlayer(stream, "audio/midi");
            } else {
                // indexOf matches the extension anywhere in the name, e.g. "a.mid" gives
                // audio/midi. An unknown extension closes the stream and returns with currentIndex
                // unchanged.
                if (resourceNames[index].indexOf(".mid") >= 0) {
                    players[index] = Manager.createPlayer(stream, "audio/midi");
                } else if (resourceNames[index].indexOf(".wav") >= 0) {
                    players[index] = Manager.createPlayer(stream, "audio/x-wav");
                } else if (resourceNames[index].indexOf(".amr") >= 0) {
                    players[index] = Manager.createPlayer(stream, "audio/amr");
                } else if (resourceNames[index].indexOf(".mp3") >= 0) {
                    players[index] = Manager.createPlayer(stream, "audio/mpeg");
                } else {
                    System.out.println("错误：传入的声音格式不正确！！");
                    stream.close();

                    return;
                }
            }

            players[index].realize();
            players[index].prefetch();

            VolumeControl vc = (VolumeControl) players[index].getControl("VolumeControl");

            if (vc != null) {
                vc.setLevel(this.volume);
            }

            players[index].setLoopCount(loop);
            players[index].start();

            currentIndex = index;
        } catch (Exception e) {
            e.printStackTrace();

            // A partly built player is closed so it holds no device resources. currentIndex stays
            // -1 because the stop above already reset it.
            if (players[index] != null) {
                players[index].close();
                players[index] = null;
            }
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

            // Runs even when the player was never started, so a prefetched or paused player is
            // released too.
            if ((currentIndex >= 0) && (players[currentIndex] != null)) {
                players[currentIndex].deallocate();
                players[currentIndex].close();
                players[currentIndex] = null;
            }

            currentIndex = -1;
        } catch (MediaException exc) {
            exc.printStackTrace();
        }
    }
}
