/*
 * Creates a fresh player for a sound each time it is played and closes that player on stop, so at
 * most one slot of _sounds holds a player at a time. Opening only records the file names or the
 * bin name, and openSoundFile reads the sound data at play time. The id stays in
 * _curPlayingSoundId until stopSound clears both the id and its slot.
 */
package com.obvilio.util;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Nokia手机系列，每次播放时重新创建播放器，停止时释放
 */
class SoundNokia extends EngineSound
{
	SoundNokia(int soundFileNum)
	{
		_soundFileNum = soundFileNum;
		_curPlayingSoundId = -1;
		_sounds = new Player[soundFileNum]; 
	}	

	protected boolean openSoundsFromResDirMidiFile(String[] fileName)
	{
		// No stream or player is opened here, so a bad name only shows up when that sound is first
		// played.
		_soundFileName = fileName;
		_isOpenBinFile = false;
		return true;
	}
	
	protected boolean openSoundsFromResDirBinFile(String fileName)
	{
		_binFileName = fileName;
		_isOpenBinFile = true;
		return true;
	}
	
	/**
	 * Nokia、 Samsung手机系列
	 */
	public void playSound(int curPlaySound, int looptime)
	{
	    if (_soundVolume <= 0)
		{
			return;
		}
			
		if (_curPlayingSoundId >= 0)
		{
			stopSound();
		}
		try {    	
	        InputStream inSound = openSoundFile(curPlaySound);
	        
	        // Bin sounds are always treated as MIDI. Separate files take their type from the first
	        // extension found in the name, so boom.wav gives audio/x-wav, and a name with none of
	        // the four extensions stays audio/unknow.
	        if (_isOpenBinFile == true)
	        {
	        	_sounds[curPlaySound] = Manager.createPlayer(inSound, "audio/midi"); // create a simple player
	        }
	        else
	        {
		        String type = "audio/unknow";
		        if(_soundFileName[curPlaySound].indexOf(".mid") >= 0)			type = "audio/midi";
		        else if(_soundFileName[curPlaySound].indexOf(".wav") >= 0)		type = "audio/x-wav";
		        else if(_soundFileName[curPlaySound].indexOf(".amr") >= 0)		type = "audio/amr";
		        else if(_soundFileName[curPlaySound].indexOf(".mp3") >= 0)		type = "audio/mpeg";
	        	_sounds[curPlaySound] = Manager.createPlayer(inSound, type); // create a simple player
	        }

			// Setting the id before realize means that if realize, prefetch or start throws, the
			// next playSound or stopSound still deallocates and closes this player.
			_curPlayingSoundId = curPlaySound;
			_sounds[curPlaySound].realize();
			_sounds[curPlaySound].prefetch();
			
			//这里可以直接降低手机的声音大小
			VolumeControl volCtrl = (VolumeControl)((Controllable)_sounds[curPlaySound]).getControl("VolumeControl");
			if(volCtrl != null)volCtrl.setLevel(_soundVolume);

			_sounds[curPlaySound].setLoopCount(looptime);
			_sounds[curPlaySound].start(); 
			_curPlayingSoundId = curPlaySound;
		} catch (Exception e) {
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
			
			// Closing the player and clearing its slot frees it fully; the next play of this id
			// builds a new player.
			if (_curPlayingSoundId >= 0 && _sounds[_curPlayingSoundId] != null)
			{
				_sounds[_curPlayingSoundId].deallocate();
				_sounds[_curPlayingSoundId].close();
				_sounds[_curPlayingSoundId] = null;
			}
			
			_curPlayingSoundId = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}	
	}
}
