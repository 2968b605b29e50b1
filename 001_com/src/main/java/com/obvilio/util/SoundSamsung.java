/*
 * Adds nothing to SoundNokia: it creates a player on each play and closes it on stop.
 */
package com.obvilio.util;

/**
 * Samsung 系列手机
 */
final class SoundSamsung extends SoundNokia
{
	SoundSamsung(int soundFileNum)
	{
		super(soundFileNum);
	}
}
