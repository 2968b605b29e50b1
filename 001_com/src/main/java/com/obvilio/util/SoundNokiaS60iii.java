/*
 * Plays the players that SoundStandard built at open time, prefetching and rewinding each one to
 * the start before it plays. After a stop the player stays allocated, ready for its next play.
 */
package com.obvilio.util;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * NokiaS60系列手机，播放前把媒体时间重置到开头
 */
final class SoundNokiaS60iii extends SoundStandard
{
	
	SoundNokiaS60iii(int soundFileNum)
	{
		super(soundFileNum);
	}
	
	public void playSound(int curPlaySound, int looptime)
	{
		try 
		{
			if (_soundVolume <= 0)
			{
				return;
			}
						
			if (_curPlayingSoundId >= 0)
			{
				stopSound();
			}
			
			VolumeControl volCtrl = (VolumeControl)((Controllable)_sounds[curPlaySound]).getControl("VolumeControl");
			if(volCtrl != null)volCtrl.setLevel(_soundVolume);
			
			_sounds[curPlaySound].prefetch();//预加载
			// A failed rewind is ignored, so the sound still starts from wherever the player is.
			try{
				_sounds[curPlaySound].setMediaTime(0);
			}
			catch(Exception e)
			{
				
			}
			_sounds[curPlaySound].setLoopCount(looptime);
    		_sounds[curPlaySound].start(); 
			_curPlayingSoundId = curPlaySound;
		} catch (MediaException e) {
			e.printStackTrace();
		}	
	}

	public void stopSound()
	{
		try {
			if (isPlaySound())
			{
				_sounds[_curPlayingSoundId].stop();				
				
				while (_sounds[_curPlayingSoundId].getState() == Player.STARTED)
				{
					System.out.println("wait..");
				}
			}
			
			// The player is only stopped, not deallocated, so the next playSound reuses it and
			// rewinds it.
			_curPlayingSoundId = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}	
	}
}
