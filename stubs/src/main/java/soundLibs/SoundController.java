/*
 * Stand-in for the soundLibs sound controller that the project lacks: plays the MIDI file
 * /&lt;track&gt;.mid of the game's resources through javax.microedition.media.Manager, one track
 * at a time, at the volume last set. A missing file stays silent.
 */
package soundLibs;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

public final class SoundController {
    private Player player;
    private int volume = 60;

    public void setVolume(int level) {
        volume = level;
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }

    /**
     * Stops what plays and starts the track; loop -1 repeats it for ever, n plays it n times.
     */
    public void play(int track, int loop) {
        stop();
        try {
            InputStream in = MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream("/" + track + ".mid");
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loop == 0 ? 1 : loop);
            setVolume(volume);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }
}
