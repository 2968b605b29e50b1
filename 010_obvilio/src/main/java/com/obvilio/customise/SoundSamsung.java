/*
 * Handset-specific sound backend that reuses SoundNokia's create-per-play playback unchanged.
 */
package com.obvilio.customise;

final class SoundSamsung extends SoundNokia{

	SoundSamsung(int soundNum){
		super(soundNum);
	}
}
