/*
 * Base for handset-specific sound players: a factory picks the subclass by handset type code and
 * opens the listed sound files. Shared code tracks the playing Player, applies speaker volume and
 * reads sound data either from single resources or from one packed bin file. Subclasses supply
 * opening, playing and stopping, and the volume helpers act only on the Player at
 * _curPlayingSoundId.
 */
package com.obvilio.customise;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class EngineSound {
	
	/** 
	 * 引擎音效基类,按手机类型创建对应的音效子类
	 */
	
	public final static EngineSound createEngineSound(int soundHandsetType,String[] fileName) {
		EngineSound sound = null;
		switch (soundHandsetType) {
			case 0:	sound = new SoundStandard(fileName.length);		break;
			case 1:	sound = new SoundNokia(fileName.length);		break;
			case 2:	sound = new SoundMoto(fileName.length);			break;
			case 3:	sound = new SoundSamsung(fileName.length);		break;
			case 4:	sound = new SoundSonyEricsson(fileName.length);	break;
			case 5:	sound = new SoundMotoE2(fileName.length);		break;
			case 6:	sound = new SoundNokiaS40ii(fileName.length);	break;
			case 7:	sound = new SoundNokiaS60iii(fileName.length);	break;
		}
		sound.openSoundsFromResDirMidiFile(fileName);
		return sound;
	}
	
	/**
	 * Little-endian decode with the highest byte sign-extended, so bytes 0x10, 0x00, 0x00, 0x80
	 * give 0x80000010, a negative int.
	 */
	protected final int getInt(byte[] data, int offset, int counts) {
		int rtValue = 0;
		for( int k=counts-1; k>=0; k-- ) {
			rtValue <<= 8;
			if( k == (counts-1) ) rtValue |= data[k+offset];
			else rtValue |= (data[k+offset] & 0xFF);
		}
        return rtValue;
    }
	
	protected final InputStream openSoundFile(int id) {
		InputStream is = null;
		try {
			// Packed file layout is a 4-byte count, then count 4-byte offsets; entry id runs from
			// its offset to the next one, and offsets count from the end of that table because
			// skipping starts there. For example, offsets 0, 100, 250 give entry 1 the 150 bytes
			// starting 100 bytes past the table.
			if (_isOpenBinFile) {
				DataInputStream bin = new DataInputStream(this.getClass().getResourceAsStream(_binFileName));
				byte[] buf = new byte[4];
				int thisOffset = 0, thisLength = 0;
				bin.readFully(buf);
				int count = getInt(buf, 0, 4);
				for( int j=0; j<count; j++ ) {
    				bin.readFully(buf);
    				if ( j == id ) thisOffset = getInt(buf, 0, 4);
    				else if ( j == id+1 ) thisLength = getInt(buf, 0, 4)-thisOffset;
    			}
    			// skip may move fewer bytes than asked, so this loops, and when it moves none it
    			// reads one byte to make progress or stops at end of stream.
    			while (thisOffset > 0) {
    				long s = bin.skip(thisOffset);
    				if (s <= 0) { if (bin.read() < 0) break; s = 1; }
    				thisOffset -= s;
    			}
    			buf = new byte[thisLength];
    			bin.readFully(buf);
    			bin.close();
    			is = new ByteArrayInputStream(buf);
			} else {
				StringBuffer sb = new StringBuffer(_soundFileName[id]);
				is = this.getClass().getResourceAsStream( sb.toString() );
			}
		} catch (Exception e) { e.printStackTrace(); }
		return is;
    }
	
	/** 扬声器音量 **/
	protected int _soundVolume = 60;
	/**
	 * Index into _sounds of the Player last started; a negative value means none.
	 */
	protected int _curPlayingSoundId;
	protected boolean _isOpenBinFile;
	protected int _soundFileNum;
	protected String _binFileName;
	protected String[] _soundFileName;
	protected Player[] _sounds;
	
	public final void changeSoundVolume(int volume) {
		/** 修改喇叭音量 **/
		_soundVolume = (volume);
		if (isPlaySound()) {
			VolumeControl vcl = null;
			if ( (vcl = (VolumeControl)((Controllable)_sounds[_curPlayingSoundId]).getControl("VolumeControl")) != null)
				vcl.setLevel(_soundVolume);
		}
	}
	
	public final void avoidSoundVolumeIsZeroCast() {
		/** 
		 * 音量变为0后停音
		 */
		if (isPlaySound()) {
			if (_soundVolume <= 0) stopSound();
		}
	}
	
	public final boolean isPlaySound() {
		return ((_curPlayingSoundId>=0) && (_sounds[_curPlayingSoundId]!=null) && (_sounds[_curPlayingSoundId].getState()==Player.STARTED));
	}
	
	public final void enablePlaySound(boolean isEnable, int curMenuId) {
		// Menu level times 20, so level 3 sets volume 60. Disabling sets the volume to 0 and then
		// stops any playing sound.
		if (isEnable) changeSoundVolume(curMenuId*20);
		else {
			changeSoundVolume(0);
			avoidSoundVolumeIsZeroCast();
		}
	}
	
	protected abstract boolean openSoundsFromResDirMidiFile(String[] fileName);
	
	public abstract void playSound(int id, int recycleCount /**-1 无限循环**/ );
	
	public abstract void stopSound();

}
