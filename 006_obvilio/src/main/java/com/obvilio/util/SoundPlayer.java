package com.obvilio.util;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI tracks of a pack, played through MMAPI: 0 title, 1 failure, 2 success, 3 menu move.
 */
public final class SoundPlayer {

	private byte[][] tracks;
	private Player player;
	private boolean enabled = true;
	private int volume = 80;

	private SoundPlayer() {
	}

	public static SoundPlayer load(String path, int count) {
		SoundPlayer sound = new SoundPlayer();
		sound.tracks = new byte[count][];
		for (int i = 0; i < count; i++) {
			try {
				sound.tracks[i] = ByteReader.loadEntry(path, i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sound;
	}

	public void play(int track, int loops) {
		playSound(track, loops);
	}

	/** Whatever plays stops first. */
	public void playSound(int track, int loops) {
		stopAll(true);
		if (!enabled || tracks[track] == null) {
			return;
		}
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(tracks[track]), "audio/midi");
			player.realize();
			player.setLoopCount(loops);
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Stops the playing track; release also frees it. */
	public void stopAll(boolean release) {
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (release) {
			player.close();
			player = null;
		}
	}

	/** A volume turns sound on. */
	public void setVolume(int level) {
		volume = level;
		enabled = true;
	}

	/** Off stops what plays; nothing plays until a volume is chosen. */
	public void setEnabled(boolean on) {
		enabled = on;
		if (!on) {
			stopAll(true);
		}
	}
}
