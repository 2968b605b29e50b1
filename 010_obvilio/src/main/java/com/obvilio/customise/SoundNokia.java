/*
 * Plays one sound at a time, creating a fresh Player on each playSound call instead of keeping
 * players open. Opening only stores the file names. playSound stops the current sound, then
 * builds, prepares and starts a player and records its id. stopSound stops, closes and clears that
 * slot.
 */
package com.obvilio.customise;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SoundNokia extends EngineSound{

	SoundNokia(int soundNum){
		_soundFileNum = soundNum;
		_curPlayingSoundId = -1;
		_sounds = new Player[soundNum];
	}

	/**
	 * Creates no player, so a bad file only fails inside playSound; always returns true.
	 */
	protected boolean openSoundsFromResDirMidiFile(String[] soundFiles){
		_soundFileName = soundFiles;
		_isOpenBinFile = false;
		
		return true;
	}

	public void playSound(int soundId, int loopTimes) {
		if(_soundVolume <= 0){
			return ;
		}
		
		// Any current sound, including the same id, is stopped and released first, so a slot
		// never drops a player that is still open.
		if(_curPlayingSoundId >= 0){
			stopSound();
		}//关闭当前正在播放的音效
		//并加载新的音效
		try {
			InputStream is = null;
			is = openSoundFile(soundId);
			
			String typeChoose = "audio/unknow";
			
			// Bin files are always MIDI. Otherwise the first extension found wins, checked in the
			// order .mid, .wav, .amr, .mp3, so "a.mp3" gives "audio/mpeg".
			if(_isOpenBinFile){
				typeChoose = "audio/midi";
			}else{//分格式
				if(_soundFileName[soundId].indexOf(".mid") >= 0){
					typeChoose = "audio/midi";
				}else if(_soundFileName[soundId].indexOf(".wav") >= 0){
					typeChoose = "audio/x-wav";
				}else if(_soundFileName[soundId].indexOf(".amr") >= 0){
					typeChoose = "audio/amr";
				}else if(_soundFileName[soundId].indexOf(".mp3") >= 0){
					typeChoose = "audio/mpeg";
				}
			}
			
			_sounds[soundId] = Manager.createPlayer(is, typeChoose);
			// realize must come before getControl, which MMAPI refuses on an unrealized player.
			_sounds[soundId].realize();

			_sounds[soundId].prefetch();

			VolumeControl vc = (VolumeControl)((Controllable)_sounds[soundId]).getControl("VolumeControl");
			if(vc != null)
				vc.setLevel(_soundVolume);
			
			_sounds[soundId].setLoopCount(loopTimes);
			_sounds[soundId].start();
			// Recorded only once start succeeds.
			_curPlayingSoundId = soundId;
		} catch (Exception e) {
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
			// Runs even when the sound is no longer playing, so the recorded player is closed and
			// its slot is freed for the next playSound.
			if(_curPlayingSoundId >= 0 && _sounds[_curPlayingSoundId] != null){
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
