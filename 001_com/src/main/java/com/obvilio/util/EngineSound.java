/*
 * Picks a player class by phone model, opens a set of sounds either as separate resource files or
 * packed in one bin resource, and tracks which sound is playing and at what volume. The factory
 * methods build the subclass and then call its open method. Subclasses build players from
 * openSoundFile and implement playSound and stopSound, all sharing _sounds, _curPlayingSoundId and
 * _soundVolume. A volume of zero or less makes every playSound here return without playing, and
 * enablePlaySound switches between zero and the default of 80.
 */
package com.obvilio.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class EngineSound
{
	//声音机型
	public static final int MODEL_SOUND_STANDARD = 0;
	public static final int MODEL_SOUND_NOKIA = 1;
	public static final int MODEL_SOUND_MOTO = 2;
	public static final int MODEL_SOUND_SAMSUNG = 3;
	public static final int MODEL_SOUND_SONYERICSSON = 4;
	public static final int MODEL_SOUND_MOTOE2 = 5;
	public static final int MODEL_SOUND_NOKIA_S40II = 6;
	public static final int MODEL_SOUND_NOKIA_S60III = 7;
	
	/** 默认声音大小 */
	protected static final int C_DEFAULT_SOUND_VOLUME = 80;
	
	/**
	 * True when sounds come from the packed resource named by _binFileName; false when each sound
	 * comes from its own path in _soundFileName.
	 */
	protected boolean _isOpenBinFile;
	protected int _soundFileNum;
	protected String _binFileName;
	protected String[] _soundFileName;
	/** 现在的声音大小 */
	protected int _soundVolume = C_DEFAULT_SOUND_VOLUME;
	/**
	 * Index into _sounds of the last started sound, or -1 when there is none; the constructors and
	 * stopSound set it to -1.
	 */
	protected int _curPlayingSoundId;
	/**
	 * One player slot per sound, sized by the count passed to the constructor; some subclasses
	 * fill every slot on open, others fill one slot per play.
	 */
	protected Player[]	_sounds;
	
	/**
	 * 外部唯一的接口。根据手机模式创建声音引擎，并且打开散的midi笛。
	 * @param nModel 手机模式
	 * @param fileName 文件名列表
	 * @return 实例对象
	 */
	public static final EngineSound createEngineSound(int nModel, String[] fileName)
	{
		EngineSound sound = null;
		
		// The count is the length of the name list, so sound ids run from 0 to length - 1 and
		// index _soundFileName directly.
		int soundFileNum = fileName.length;
		
		switch(nModel)
		{
		case MODEL_SOUND_STANDARD:
			sound = new SoundStandard(soundFileNum);			
			break;
			
		case MODEL_SOUND_NOKIA:
			sound = new SoundNokia(soundFileNum);
			break;
			
		case MODEL_SOUND_MOTO:
			sound = new SoundMoto(soundFileNum);
			break;

		case MODEL_SOUND_SAMSUNG:
			sound = new SoundSamsung(soundFileNum);
			break;

		case MODEL_SOUND_SONYERICSSON:
			sound = new SoundSonyEricsson(soundFileNum);
			break;

		case MODEL_SOUND_MOTOE2:
			sound = new SoundMotoE2(soundFileNum);
			break;
			
		case MODEL_SOUND_NOKIA_S40II:
			sound = new SoundNokiaS40ii(soundFileNum);
			break;
			
		case MODEL_SOUND_NOKIA_S60III:
			sound = new SoundNokiaS60iii(soundFileNum);
			break;
		}
		
		// Opening runs after the constructor has sized _sounds, because the standard open fills
		// every slot.
		sound.openSoundsFromResDirMidiFile(fileName);
		
		return sound;
	}
	
	/**
	 * 外部唯一的接口。根据手机模式创建声音引擎，并且打开bin笛。
	 * @param nModel 手机模式
	 * @param binFileName bin文件名
	 * @param soundFileNum 声音个数
	 * @return 实例对象
	 */
	public static final EngineSound createEngineSound(int nModel, String binFileName,int soundFileNum)
	{
		EngineSound sound = null;
		
		switch(nModel)
		{
		case MODEL_SOUND_STANDARD:
			sound = new SoundStandard(soundFileNum);			
			break;
			
		case MODEL_SOUND_NOKIA:
			sound = new SoundNokia(soundFileNum);
			break;
			
		case MODEL_SOUND_MOTO:
			sound = new SoundMoto(soundFileNum);
			break;

		case MODEL_SOUND_SAMSUNG:
			sound = new SoundSamsung(soundFileNum);
			break;

		case MODEL_SOUND_SONYERICSSON:
			sound = new SoundSonyEricsson(soundFileNum);
			break;

		case MODEL_SOUND_MOTOE2:
			sound = new SoundMotoE2(soundFileNum);
			break;
			
		case MODEL_SOUND_NOKIA_S40II:
			sound = new SoundNokiaS40ii(soundFileNum);
			break;
			
		case MODEL_SOUND_NOKIA_S60III:
			sound = new SoundNokiaS60iii(soundFileNum);
			break;
		}
		
		sound.openSoundsFromResDirBinFile(binFileName);
		
		return sound;
	}
	
	/**
	 * 根据bin声音文件填充的格式读出4个字节(小尾,Java默认大尾)转出成整型
	 * @param data 字节
	 * @param offset 偏移地址
	 * @param len 读的长度
	 * @return 指定的整型数字
	 */
	protected final int getInt(byte[] data, int offset, int len)
	{
		// Walks from the highest byte down, shifting the result left 8 bits before each byte, so
		// the bytes 10 00 00 00 give 16: the first three passes add zero and the last ORs in 0x10.
		int a = 0;
		for (int i = len - 1; i >= 0; i--)
		{
			a <<= 8;
			// Only the highest byte keeps its sign; masking the lower ones with 0xff stops a byte
			// such as 0x80 from setting every bit above it.
			if (i == len - 1) a |= data[i + offset];
			else a |= data[i + offset] & 0xff;
		}
		return a;
	}
	
	/**
	 * 打开声音文件流
	 * @param soundNo 声音的模式
	 * @return 声音流文件
	 */
	protected final InputStream openSoundFile(int soundNo) 
	{
		InputStream inSound = null;
        try {
        	// Bin layout: a 4-byte count, then count 4-byte offsets, then the sound data; sound n
        	// runs from offset n up to offset n + 1.
        	if (_isOpenBinFile == true)
        	{
        		InputStream binStream = this.getClass().getResourceAsStream(_binFileName);        		
        		
        		byte[] bytCount = new byte[4];
        		new DataInputStream(binStream).readFully(bytCount);
        		int count = getInt(bytCount, 0, 4);
        		int soundBegin = 0;
        		int soundLen = 0;
        		// The whole table is read even after both offsets are found, which leaves the
        		// stream just past the table. Example: count 3 with offsets 0, 100, 250 gives
        		// sound 1 a start of 100 and a length of 150.
        		for (int i = 0; i < count; i++)
        		{
        			new DataInputStream(binStream).readFully(bytCount);
        			if (i == soundNo)
        			{
        				soundBegin = getInt(bytCount, 0, 4);
        			}
        			else if (i == soundNo + 1)
        			{
        				soundLen = getInt(bytCount, 0, 4) - soundBegin;
        			}
        		}
        		// The table has already been consumed, so the skip counts from the end of the
        		// table.
        		new DataInputStream(binStream).skipBytes(soundBegin);
        		bytCount = new byte[soundLen];
        		StreamReader.readFully(binStream, bytCount);
        		binStream.close();
        		
        		// The sound is copied into memory and the resource stream is closed, so every call
        		// reopens the bin resource and rescans its table.
        		inSound = new ByteArrayInputStream(bytCount);
        	}
        	else
        	{
        		StringBuffer buf = new StringBuffer(_soundFileName[soundNo]);
        		inSound = this.getClass().getResourceAsStream(buf.toString());
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		return inSound;
	}
	
	/**
	 * 改变声音大小
	 * @param volume 声音大小
	 */
	public final void changeSoundVolume(int volume)
	{
		// The new level is stored for later plays, but it is pushed at once only to a player that
		// is running now; a player without a VolumeControl is left unchanged.
		_soundVolume = volume;
		
		if (isPlaySound())
		{
			VolumeControl volCtrl = (VolumeControl)((Controllable)_sounds[_curPlayingSoundId]).getControl("VolumeControl");
			if(volCtrl != null)volCtrl.setLevel(_soundVolume);
		}		
	}
	
	/**
	 * 避免音量为0时候广播
	 */
	public final void avoidSoundVolumeIsZeroCast()
	{
		
		if (isPlaySound())
		{
			// A running sound is stopped when the volume is zero or below, matching playSound,
			// which refuses to start at that level.
			if (_soundVolume <= 0)
			{
				stopSound();
			}
		}	
	}
	
	/**
	 * 现在是否有声音播放
	 * @return true正里播放
	 */
	public final boolean isPlaySound()
	{
		// The id, then the slot, then the player state are checked in that order, so an id of -1
		// or an emptied slot never reaches getState.
		return _curPlayingSoundId >= 0 && _sounds[_curPlayingSoundId] != null 
				&& _sounds[_curPlayingSoundId].getState() == Player.STARTED;
	}
	
	/**
	 * 返回现在播放的声音句柄
	 * @return 句柄
	 */
	public final int getCurPlaySoundId()
	{
		return _curPlayingSoundId;		
	}
	
	/**
	 * 启动或者屏蔽声音
	 * @param enabled true:启动，false：屏蔽
	 */
	public final void enablePlaySound(boolean enabled)
	{
		// Enabling always restores the default of 80, not whatever level was in use before sound
		// was disabled.
		if (enabled)
		{
			changeSoundVolume(C_DEFAULT_SOUND_VOLUME);
		}
		else
		{
			// Zero is stored first so that later playSound calls stay silent; the following call
			// then stops the sound already playing.
			changeSoundVolume(0);
			avoidSoundVolumeIsZeroCast();
		}	
	}
	
	/**
	 * 得到声音大小
	 * @return 声音大小
	 */
	public final int getSoundVolume()
	{
		return _soundVolume;
	}
	
	/**
	 * 对于Midi模式声音打开
	 * @param fileName 文件名列表
	 * @return 是否成功
	 */
	protected abstract boolean openSoundsFromResDirMidiFile(String[] fileName);
	
	/**
	 * 对于bin文件打开声音
	 * @param fileName bin文件名
	 * @return 是否成功
	 */
	protected abstract boolean openSoundsFromResDirBinFile(String fileName);
	
	/**
	 * 播放声音接口
	 * @param curPlaySound 声音句柄
	 * @param looptimes 循环次数
	 */
	public abstract void playSound(int curPlaySound, int looptimes);
	
	/** 停止声音播放 */
	public abstract void stopSound();	

}
