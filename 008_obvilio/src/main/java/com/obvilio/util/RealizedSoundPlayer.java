/*
 * Loads every sound once into a realized Player, taking the content type from the resource name,
 * and then plays one at a time. play stops whatever currentIndex marks, sets volume and loop
 * count, and starts the player. stop halts the player and waits, but keeps it realized.
 */
package com.obvilio.util;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 加载时即为所有资源创建并realize播放器
 */
class RealizedSoundPlayer extends SoundPlayer {

	RealizedSoundPlayer(int size) {
		this.size = size;
		this.currentIndex = -1;
		this.players = new Player[size];
	}

	protected boolean load(String[] resourceNames) {
		this.packed = false;
		this.resourceNames = resourceNames;
		try {
			for (int i = 0; i < size; ++i) {
				InputStream in = openStream(i);
				// The type comes from the first matching extension substring: "hit.wav" gives
				// audio/x-wav, and a name with none of them gets "audio/unknow".
				players[i] = Manager
						.createPlayer(
								in,
								this.resourceNames[i].indexOf(".mid") >= 0 ? "audio/midi"
										: this.resourceNames[i]
												.indexOf(".wav") >= 0 ? "audio/x-wav"
												: this.resourceNames[i]
														.indexOf(".amr") >= 0 ? "audio/amr"
														: this.resourceNames[i]
																.indexOf(".mp3") >= 0 ? "audio/mpeg"
																: "audio/unknow");
				players[i].realize();
			}
		} catch (Exception e) {
			// Any failure ends loading with false, and the players from that index on stay null.
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public void play(int index, int loopCount) {
		try {
			if (volume <= 0) {
				return;
			}
			// Stopping first keeps a single player active. It also lets setLoopCount run, which a
			// started player rejects.
			if (currentIndex >= 0) {
				stop();
			}
			VolumeControl vc = (VolumeControl) ((Controllable) players[index])
					.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(volume);
			}
			players[index].setLoopCount(loopCount);
			// Starting a realized player prefetches it implicitly. stop does not rewind, so
			// playing the same index again resumes where it stopped.
			players[index].start();
			currentIndex = index;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			if (isPlaying()) {
				players[currentIndex].stop();
				// Spins until the player leaves STARTED, printing on each pass, before the current
				// index is cleared.
				while (players[currentIndex].getState() == Player.STARTED) {
					System.out.println("wait..");
				}
			}
			currentIndex = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

}
