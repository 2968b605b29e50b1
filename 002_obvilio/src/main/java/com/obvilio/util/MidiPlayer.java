/*
 * Loads count MIDI clips named /res/0.mid, /res/1.mid and so on into realized players, and starts
 * at most one of them at a time. create builds every player up front; on any exception it closes
 * the players already built and returns null. The volume level is static, so all instances share
 * the last level set, and new or reloaded players take that level.
 */
package com.obvilio.util;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI 背景音乐播放器
 */
public final class MidiPlayer
{

	private int count = 0;

	private int playingIndex = -1;

	public Player[] players;

	/**
	 * Static, so all instances share it; setPlayerVolume overwrites it on every call, and create
	 * and reload apply it to each new player.
	 */
	private static int volume = 80;

	public static final MidiPlayer create(String path, int count) {
		MidiPlayer mp = new MidiPlayer();
		mp.players = new Player[count];
		mp.count = count;
		mp.playingIndex = -1;
		try {
			for (int i = 0; i < mp.count; i++) {
				// 资源固定从 /res/ 目录读取，path 参数不参与
				String name = "/res/" + i + ".mid";
				InputStream is = name.getClass().getResourceAsStream(name);
				mp.players[i] = Manager.createPlayer(is, "audio/midi");
				mp.players[i].realize();
				mp.setPlayerVolume(i, volume);
			}
		} catch (Exception e) {
			e.printStackTrace();
			for (int j = 0; j < mp.count; j++) {
				if (mp.players[j] != null) {
					mp.players[j].close();
				}
			}
			return null;
		}
		return mp;
	}

	public final void play(int i, int loop) {
		try {
			// A level of zero or below stops playback from starting at all, rather than starting a
			// silent player.
			if (volume <= 0) {
				return;
			}
			// Only one clip can be started at a time. While the last started player is still
			// STARTED, further requests are ignored, not queued.
			if (!isPlaying() && players[i].getState() != Player.CLOSED) {
				players[i].setLoopCount(loop);
				players[i].start();
				playingIndex = i;
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public final void reload(String path, int i) {
		// The old player is closed before the new one is built. If loading then fails, the slot
		// keeps a closed player, which play skips.
		players[i].close();
		try {
			String name = "/res/" + i + ".mid";
			InputStream is = name.getClass().getResourceAsStream(name);
			players[i] = Manager.createPlayer(is, "audio/midi");
			players[i].realize();
			setPlayerVolume(i, volume);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stop(boolean all) {
		try {
			if (isPlaying()) {
				players[playingIndex].stop();
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public final void setPlayerVolume(int index, int level) {
		Player player = players[index];
		VolumeControl vc = (VolumeControl) player
				.getControl("VolumeControl");

		if (vc != null) {

			vc.setLevel(level);
		}
		volume = level;

	}

	public final void setVolume(int volume) {
		for (int i = 0; i < count; i++) {
			setPlayerVolume(i, volume);

		}
		MidiPlayer.volume = volume;
	}

	public final boolean isPlaying() {
		if (playingIndex >= 0
				&& players[playingIndex].getState() == Player.STARTED) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isIdle() {
		return !isPlaying();
	}

	private MidiPlayer() {
	}

}
