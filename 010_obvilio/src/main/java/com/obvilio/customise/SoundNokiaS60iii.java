/*
 * Reuses the players SoundStandard creates at open time. On each play it re-applies the volume,
 * prefetches and rewinds to the start before starting. Stopping leaves the players open for reuse.
 */
package com.obvilio.customise;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundNokiaS60iii extends SoundStandard{

	SoundNokiaS60iii(int soundNum){
		super(soundNum);
	}
	
	public void playSound(int soundId, int loopTimes) {
		try {
			if(_soundVolume <= 0){
				return ;
			}
			
			if(_curPlayingSoundId >= 0){
				stopSound();
			}//关闭当前正在播放的音效

			VolumeControl vc = (VolumeControl)((Controllable) _sounds[soundId]).getControl("VolumeControl");
			if(vc != null)
				vc.setLevel(_soundVolume);

			_sounds[soundId].prefetch();

			try {
				// The rewind is needed because MMAPI stop keeps the media position; a player that
				// cannot seek resumes instead, since the error is ignored.
				_sounds[soundId].setMediaTime(0);
			} catch (Exception ex) {
			}
		
			_sounds[soundId].setLoopCount(loopTimes);
			_sounds[soundId].start();
			
			_curPlayingSoundId = soundId;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public void stopSound() {
		try {
			if(isPlaySound()){//若可播放
				_sounds[_curPlayingSoundId].stop();//将声音停止播放

				while(_sounds[_curPlayingSoundId].getState() == Player.STARTED) {//保证若为正在播放，则停止
					System.out.println("wait..");
				}
			}
			// There is no deallocate or close here, so the slot keeps its player for the next
			// play.
			_curPlayingSoundId = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}		
	}
}
