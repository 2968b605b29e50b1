/*
 * Uses its parent's realized players but rewinds to the start on every play, so a sound stopped
 * partway begins again next time. stop keeps the player prefetched.
 */
package com.obvilio.util;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 重设播放位置的播放器.
 */
final class RewindSoundPlayer extends RealizedSoundPlayer {

	RewindSoundPlayer(int size){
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
			// Prefetch comes first so that setMediaTime can act. A player that cannot seek throws
			// here and plays on from where it stopped.
			players[index].prefetch();
			try{
				players[index].setMediaTime(0);
			}catch(Exception e){

			}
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
			currentIndex = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
}
