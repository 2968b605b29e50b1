/*
 * Creates a Player only when a sound is played and tears it down on stop, so normally just the
 * current slot of players is filled. load only records the names. play opens the stream, creates,
 * realizes and prefetches the player, applies volume and loop count, then starts it.
 */
package com.obvilio.util;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 每次播放时才创建播放器,停止时关闭并释放
 */
class StreamSoundPlayer extends SoundPlayer {

	StreamSoundPlayer(int size) {
		this.size = size;
		this.currentIndex = -1;
		this.players = new Player[size];
	}

	protected boolean load(String[] resourceNames) {
		this.resourceNames = resourceNames;
		this.packed = false;
		return true;
	}

	public void play(int index, int loopCount) {
		if (volume <= 0) {
			return;
		}
		if (this.currentIndex >= 0) {
			stop();
		}
		try {
			InputStream in = openStream(index);
			// Packed entries are always created as MIDI; otherwise the type comes from the name's
			// extension, as in RealizedSoundPlayer.
			if (packed) {
				players[index] = Manager.createPlayer(in, "audio/midi");
			} else {
				players[index] = Manager
						.createPlayer(
								in,
								resourceNames[index].indexOf(".mid") >= 0 ? "audio/midi"
										: resourceNames[index]
												.indexOf(".wav") >= 0 ? "audio/x-wav"
												: resourceNames[index]
														.indexOf(".amr") >= 0 ? "audio/amr"
														: resourceNames[index]
																.indexOf(".mp3") >= 0 ? "audio/mpeg"
																: "audio/unknow");
			}
			players[index].realize();
			players[index].prefetch();
			VolumeControl vc = (VolumeControl) ((Controllable) players[index])
					.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(volume);
			}
			players[index].setLoopCount(loopCount);
			players[index].start();
			currentIndex = index;
		} catch (Exception e) {
			// After a failure currentIndex is -1, because the earlier stop cleared it or it was
			// never set.
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			if (isPlaying()) {
				players[currentIndex].stop();
				while (players[currentIndex].getState() == Player.STARTED) {
					System.out.println("wait..");
				}
			}
			// After deallocate and close the slot is cleared, so the next play of this index
			// builds a new player from a fresh stream.
			if (currentIndex >= 0 && players[currentIndex] != null) {
				players[currentIndex].deallocate();
				players[currentIndex].close();
				players[currentIndex] = null;
			}
			currentIndex = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

}
