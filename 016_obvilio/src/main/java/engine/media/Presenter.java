package engine.media;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the named MIDI files through MMAPI, one at a time.
 */
public final class Presenter {

	private final String[] names;
	private Player player;

	private Presenter(String[] names) {
		this.names = names;
	}

	/** kind 1: MIDI files. */
	public static Presenter create(int kind, String[] names) {
		return new Presenter(names);
	}

	/** Plays file index count times; -1 loops it. */
	public void select(int index, int count) {
		clear();
		try {
			InputStream in = Presenter.class.getResourceAsStream(names[index]);
			if (in == null) {
				return;
			}
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.setLoopCount(count);
			player.start();
		} catch (Exception e) {
			player = null;
		}
	}

	public void clear() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
