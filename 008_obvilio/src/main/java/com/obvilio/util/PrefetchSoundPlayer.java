/*
 * Plays one of the players that RealizedSoundPlayer realized at load, and at each play and stop
 * acquires and releases the prefetched resources.
 */
package com.obvilio.util;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Players are realized at load. Each play prefetches one player and stop deallocates it, so at
 * most the current player holds prefetched resources.
 */
class PrefetchSoundPlayer extends RealizedSoundPlayer {
	PrefetchSoundPlayer(int size) {
		super(size);
	}

	public void play(int index, int loopCount) {
		try {
			if (volume <= 0) {
				return;
			}
			if (currentIndex >= 0) {
				stop();
			}
			VolumeControl vc = (VolumeControl) ((Controllable) players[index])
					.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(volume);
			}
			// Prefetch runs after any previous player was stopped and deallocated, and before
			// setLoopCount and start.
			players[index].prefetch();
			players[index].setLoopCount(loopCount);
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
				while (players[currentIndex].getState() == Player.STARTED) {
					System.out.println("wait..");
				}
			}
			// deallocate returns the player to REALIZED and frees what prefetch took. It runs even
			// when the sound already ended by itself.
			if (currentIndex >= 0 && players[currentIndex] != null) {
				players[currentIndex].deallocate();
			}
			currentIndex = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

}
