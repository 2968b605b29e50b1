/*
 * Builds and realizes a player for every sound when the sounds are opened, then starts and stops
 * those same players for the whole life of the engine. Both open methods fill _sounds in index
 * order through openSoundFile. playSound stops any current sound, applies the stored volume and
 * starts the requested one. SoundMoto and SoundNokiaS60iii reuse this opening and change only
 * playing and stopping.
 */
package com.obvilio.util;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 其他系统手机，按照JSR实现，打开时预先创建所有播放器
 */
class SoundStandard extends EngineSound
{
	SoundStandard(int soundFileNum)
	{
		_soundFileNum = soundFileNum;
		_curPlayingSoundId = -1;
		_sounds = new Player[soundFileNum]; 
	}
	
	protected boolean openSoundsFromResDirMidiFile(String[] fileName)
	{
		_isOpenBinFile = false;
		_soundFileName = fileName;
		
		try {   
			// An exception on any sound ends the loop and returns false, leaving that slot and
			// every later slot null.
			for(int i = 0; i<_soundFileNum;i++)
			{
				InputStream inSound = openSoundFile(i);

				// The type comes from the first extension found in the name: hit.amr gives
				// audio/amr, and a name without .mid, .wav, .amr or .mp3 stays audio/unknow.
				String type = "audio/unknow";
		        if(_soundFileName[i].indexOf(".mid") >= 0)			type = "audio/midi";
		        else if(_soundFileName[i].indexOf(".wav") >= 0)		type = "audio/x-wav";
		        else if(_soundFileName[i].indexOf(".amr") >= 0)		type = "audio/amr";
		        else if(_soundFileName[i].indexOf(".mp3") >= 0)		type = "audio/mpeg";
				_sounds[i] = Manager.createPlayer(inSound, type); // create a simple player
				
				_sounds[i].realize();
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		return false;
	}
	
	protected boolean openSoundsFromResDirBinFile(String fileName)
	{
		_isOpenBinFile = true;
		_binFileName = fileName;
		
		System.out.println("\u5a09\u3126\u5270\u951b\u6c2c\ue64b\u6d93\ue044\uff10\u95ca\u866b\u58a6\u9356\u546e\u579abin\u93c2\u56e6\u6b22\u9428\u52ec\u67df\u5bee\u5fe5\u7d1d\u7487\u8bf2\u5f47\u93c3\u8dfa\u5f67\u93c0\ue21b\u5bd4bin\u93c2\u56e6\u6b22\u6d93\ue162\u5158\u93c4\u75ecid\u9428\u52ec\u6783\u6d60\u8235\u7278\u5bee\ufffd");
		try {   
			// Each sound goes through openSoundFile, which reopens the bin resource and rescans
			// its table for every sound; all of them are opened as MIDI.
			for(int i = 0; i<_soundFileNum;i++)
			{
				InputStream inSound = openSoundFile(i);				
				_sounds[i] = Manager.createPlayer(inSound, "audio/midi"); // create a simple player
				
				_sounds[i].realize();
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		return false;
	}

	/**
	 * 播放已创建好的声音
	 */
	public void playSound(int curPlaySound, int looptime)
	{
	    try {
	    	if (_soundVolume <= 0)
			{
				return;
			}
				
			if (_curPlayingSoundId >= 0)
			{
				this.stopSound();
			}
        	// The volume is set before each start because the stored level may have changed while
        	// this player sat idle.
        	VolumeControl volCtrl = (VolumeControl)((Controllable)_sounds[curPlaySound]).getControl("VolumeControl");
			if(volCtrl != null)volCtrl.setLevel(_soundVolume);
			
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
			
			// The player is left allocated after the stop, so the next playSound starts it again
			// without rebuilding it.
			_curPlayingSoundId = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}	
	}
}
