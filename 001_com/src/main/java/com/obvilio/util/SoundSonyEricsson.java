/*
 * Adds nothing to SoundMoto: it prefetches before each play and deallocates after each stop.
 */
package com.obvilio.util;

/**
 * SonyEricsson 系列手机
 */
final class SoundSonyEricsson extends SoundMoto
{
	SoundSonyEricsson(int soundFileNum)
	{
		super(soundFileNum);
	}
}
