/*
 * Motorola E2 variant that reuses all SoundMoto playback behaviour unchanged.
 */
package com.obvilio.customise;

final class SoundMotoE2 extends SoundMoto {
	
	SoundMotoE2(int soundFileNum) {
		super(soundFileNum);
	}

}
