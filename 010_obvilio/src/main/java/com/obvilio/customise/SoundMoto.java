/*
 * Motorola-type player: playing stops the previous sound, applies the speaker volume, then
 * prefetches and starts the chosen Player. Stopping waits for the Player to leave STARTED before
 * deallocating it.
 */
package com.obvilio.customise;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SoundMoto extends SoundStandard {
	
	SoundMoto(int soundFileNum) {
		super(soundFileNum);
	}
	
	public void playSound(int id, int recycleCount /**-1 无限循环**/) {
		try {
			// Does nothing at volume 0 or below; a loop count of -1 repeats indefinitely.
			if (_soundVolume <= 0) return;
			if (_curPlayingSoundId >= 0)
				stopSound(); // 停止前一次播放的音乐
			VolumeControl vcl = null;
			if ( (vcl = (VolumeControl)((Controllable)_sounds[id]).getControl("VolumeControl")) != null )
				vcl.setLevel(_soundVolume);
			_sounds[id].prefetch();
			// 载入媒体文件
			_sounds[id].setLoopCount(recycleCount);// 设置文件循环播放的次数
			_sounds[id].start();// 开始文件播放
			_curPlayingSoundId = id;// 保存当前音乐的id
		} catch (MediaException e) {e.printStackTrace();}
	}
	
	public void stopSound() {
		try {
			if (isPlaySound()) {
				_sounds[_curPlayingSoundId].stop();
				// Busy-waits until stop takes effect so deallocate is not called on a started
				// Player.
				while (_sounds[_curPlayingSoundId].getState() == Player.STARTED) {
					System.out.println("wait..");
				}
			}
			if ( (_curPlayingSoundId>=0) && (_sounds[_curPlayingSoundId]!=null) )
				_sounds[_curPlayingSoundId].deallocate();
			_curPlayingSoundId = -1;// 清除当前音乐的id
		} catch (MediaException e) {e.printStackTrace();}
	}

}
