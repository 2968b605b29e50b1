/*
 * Adds nothing to SoundMoto: it prefetches before each play and deallocates after each stop.
 */
package com.obvilio.util;

final class SoundNokiaS40ii extends SoundMoto
{
	SoundNokiaS40ii(int soundFileNum)
	{
		super(soundFileNum);
	}
}
