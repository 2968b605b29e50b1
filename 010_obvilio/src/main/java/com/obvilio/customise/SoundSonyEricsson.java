/*
 * Handset-specific sound backend that inherits all of SoundMoto's playback as is.
 */
package com.obvilio.customise;

final class SoundSonyEricsson extends SoundMoto{

	SoundSonyEricsson(int soundNum){
		super(soundNum);
	}
}
