package com.obvilio.util;

import com.obvilio.game.GameConfig;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The music player: plays the tunes of GameConfig.midFiles through MMAPI, one at a time.
 * The names given to create label the tunes; delay is the volume (0..100).
 */
public final class Menu {
    public int delay;
    private String[] names;
    private boolean on;
    private Player player;

    private Menu(String[] names) {
        this.names = names;
    }

    public static Menu create(int type, String[] names) {
        return new Menu(names);
    }

    /** Plays tune index; loop -1 repeats it for ever, n plays it n times. */
    public void show(int index, int loop) {
        hide();
        if (!on || index >= GameConfig.midFiles.length) {
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream(GameConfig.midFiles[index]);
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            player.setLoopCount(loop == 0 ? 1 : loop);
            setDelay(delay);
            player.start();
        } catch (Exception e) {
            hide();
        }
    }

    public void hide() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }

    public void setEnabled(boolean val) {
        on = val;
        if (!on) {
            hide();
        }
    }

    public void setDelay(int val) {
        delay = val;
        if (player != null) {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(val);
            }
        }
    }

    public int getValue() {
        return delay;
    }

    public boolean isOn() {
        return on;
    }
}
