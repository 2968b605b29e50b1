/*
 * Creates and realizes one Player per sound file up front, then plays a sound by starting the
 * stored player. The shared current id keeps it to one sound at a time. stopSound stops the player
 * without releasing it, so players stay in their slots.
 */
package com.obvilio.customise;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SoundStandard extends EngineSound{
	SoundStandard(int soundNum){
		_soundFileNum = soundNum;
		_curPlayingSoundId = -1;
		_sounds = new Player[soundNum];
	}

	/**
	 * Loads _soundFileNum players, so soundFiles needs at least that many names. Any failure stops
	 * loading and returns false, leaving the players made so far in place.
	 */
	protected boolean openSoundsFromResDirMidiFile(String[] soundFiles){
		_isOpenBinFile = false;
		
		_soundFileName = soundFiles;
		
		try{
			for(int i = 0; i < _soundFileNum; ++i){
				InputStream is = null;
				is = openSoundFile(i);
				
				String typeChoose = "audio/unknow";
				if(_soundFileName[i].indexOf(".mid") >= 0){
					typeChoose = "audio/midi";
				}else if(_soundFileName[i].indexOf(".wav") >= 0){
					typeChoose = "audio/x-wav";
				}else if(_soundFileName[i].indexOf(".amr") >= 0){
					typeChoose = "audio/amr";
				}else if(_soundFileName[i].indexOf(".mp3") >= 0){
					typeChoose = "audio/mpeg";
				}
				_sounds[i] = Manager.createPlayer(is, typeChoose);
				
		
				// Realizing here lets playSound query VolumeControl with no further setup.
				_sounds[i].realize();
			}
		}catch(Exception e){
			e.printStackTrace();
			
			return false;
		}
		
		return true;
	}

	public void playSound(int soundId, int loopTimes) {
		try {
			// A zero or negative volume skips playback and leaves the current sound running.
			if(_soundVolume <= 0){
				return ;
			}
			
			if(_curPlayingSoundId >= 0){
				stopSound();
			}//关闭当前正在播放的音效
			
			VolumeControl vc = (VolumeControl)((Controllable) _sounds[soundId]).getControl("VolumeControl");
			if(vc != null)
				vc.setLevel(_soundVolume);
			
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
			// The players stay realized in their slots.
			_curPlayingSoundId = -1;
		} catch (MediaException e) {
			e.printStackTrace();
		}		
	}
}
