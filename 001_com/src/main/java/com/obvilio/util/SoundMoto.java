/*
 * Plays the players that SoundStandard built and realized at open time, prefetching each one
 * before it starts and deallocating it after it stops, so a player holds its resources only while
 * its sound is playing.
 */
package com.obvilio.util;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SoundMoto extends SoundStandard
{

	SoundMoto(int soundFileNum)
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
			
			// Prefetch is needed on every play because stopSound deallocates the player back to
			// the realized state.
			_sounds[curPlaySound].prefetch();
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
				
				// Polls until the player leaves STARTED, so the deallocate below runs on a stopped
				// player.
				while (_sounds[_curPlayingSoundId].getState() == Player.STARTED)
				{
					System.out.println("wait..");
				}
			}
			
			if (_curPlayingSoundId >= 0 && _sounds[_curPlayingSoundId] != null)
			{
				_sounds[_curPlayingSoundId].deallocate();
			}
			
			_curPlayingSoundId = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}	
	}
}
