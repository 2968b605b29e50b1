/*
 * Wraps a fixed set of MIDP media players, one per sound index, and plays at most one at a time.
 * create builds the players from resources named by index. play, stop and isPlaying all go through
 * currentIndex, which records the last player started. A single volume field, set by setVolume,
 * both drives each player's VolumeControl and mutes play when it is zero or below.
 */
package com.obvilio.util;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    private Player[] players;
    private int playerCount;
    private int volume;
    private int currentIndex;

    private SoundPlayer() {
        playerCount = 0;
        volume = 80;
        currentIndex = -1;
    }

    /**
     * Only the array length is read from _assets; files are looked up as /res/<index>.mid, then
     * /res/<index>.wav. Indices 0 and 1 are skipped and stay null, as do all later slots once an
     * exception ends the loop.
     */
    public static final SoundPlayer create(String[] _assets) {
        SoundPlayer _p = new SoundPlayer();
         _p.players = new Player[_assets.length];
        _p.playerCount = _assets.length;
        _p.currentIndex = -1;

        try {
            for (int i = 0; i < _p.playerCount; i++) {
                String _name;
                boolean _isWav;

                if (i == 0 || i == 1) {
                    continue;
                }

                _name = "/res/" + i + ".mid";
                _isWav = false;
                // String.class is used here only to reach getResourceAsStream with an absolute
                // path.
                InputStream is = _name.getClass().getResourceAsStream(_name);

                if (is == null) {
                    _isWav = true;
                    _name = "/res/" + i + ".wav";
                    is = _name.getClass().getResourceAsStream(_name);
                }

                _p.players[i] = Manager.createPlayer(is, _isWav ? "audio/x-wav" : "audio/midi");
                // Realizing the player up front makes its VolumeControl available to setVolume
                // below.
                _p.players[i].realize();

                _p.setVolume(i, _p.volume);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return _p;
    }

    public final void play(int _player, int _loopCount) {
        try {
            // A volume of zero or less turns play into a no-op.
            if (volume <= 0) {
                return;
            }

            // A request made while another sound is still STARTED is dropped, not queued.
            if (!isPlaying()) {
                if (players[_player] != null) {
                    players[_player].setLoopCount(_loopCount);
                    players[_player].start();
                    currentIndex = _player;
                }
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public final void stop(boolean _stop) {
        try {
            if (isPlaying()) {
                // currentIndex is kept, so isPlaying afterwards reads the stopped player's state.
                players[currentIndex].stop();
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public final void setVolume(int _player, int _level) {
        if (players[_player] != null) {
            VolumeControl _vc = (VolumeControl) ((Controllable) players[_player]).getControl("VolumeControl");

            if (_vc != null) {
                // volume changes only when a control was found, so null slots leave it as it is;
                // after setAllVolume the field holds _level if any player accepted it.
                volume = _level;
                _vc.setLevel(_level);
            }
        }
    }

    public final void setAllVolume(int _level) {
        for (int i = 0; i < playerCount; i++) {
            setVolume(i, _level);
        }
    }

    public final boolean isPlaying() {
        if (currentIndex >= 0 && players[currentIndex] != null) {
            if (players[currentIndex].getState() == Player.STARTED) {
                return true;
            }
        }
        return false;
    }
}
