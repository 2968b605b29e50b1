/*
 * Stand-in for the soundLibs sound library that the project lacks: plays the MIDI tracks of a
 * pack file (int count, int offsets from the end of the table, little-endian) through
 * javax.microedition.media.Manager, one track at a time.
 */
package soundLibs;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;

public final class SoundManager {
    private byte[][] tracks;
    private Player player;

    private SoundManager() {
    }

    /**
     * Reads every track of the pack at once; channels and timbre are kept by the player's own
     * MIDI data. A missing pack gives a manager that stays silent.
     */
    public static SoundManager create(int channels, String pack, int timbre) {
        SoundManager m = new SoundManager();
        try {
            InputStream in = MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(pack);
            DataInputStream data = new DataInputStream(in);
            int count = readInt(data);
            int[] offsets = new int[count + 1];
            for (int i = 0; i < count; i++) {
                offsets[i] = readInt(data);
            }
            byte[] rest = new byte[data.available()];
            data.readFully(rest);
            offsets[count] = rest.length;
            m.tracks = new byte[count][];
            for (int i = 0; i < count; i++) {
                m.tracks[i] = new byte[offsets[i + 1] - offsets[i]];
                System.arraycopy(rest, offsets[i], m.tracks[i], 0, m.tracks[i].length);
            }
        } catch (Exception e) {
            m.tracks = new byte[0][];
        }
        return m;
    }

    private static int readInt(DataInputStream in) throws java.io.IOException {
        int v = in.readInt();
        return (v >>> 24) | ((v >> 8) & 0xff00) | ((v << 8) & 0xff0000) | (v << 24);
    }

    /**
     * Stops what plays and starts the track; loop -1 repeats it for ever, n plays it n times.
     */
    public void play(int track, int loop) {
        stop();
        if (track < 0 || track >= tracks.length || tracks[track].length == 0) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(tracks[track]), "audio/midi");
            player.realize();
            player.setLoopCount(loop == 0 ? 1 : loop);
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
