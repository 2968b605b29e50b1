/*
 * Adds nothing to SoundMoto: it prefetches before each play and deallocates after each stop.
 */
package com.obvilio.util;

final class SoundMotoE2 extends SoundMoto
{
	SoundMotoE2(int soundFileNum)
	{
		super(soundFileNum);
	}
}
