/*
 * Handset-specific sound backend that reuses SoundMoto's playback without changes.
 */
package com.obvilio.customise;

final class SoundNokiaS40ii extends SoundMoto{

	SoundNokiaS40ii(int soundNum){
		super(soundNum);
	}
}
