/*
 * Sound player with PrefetchSoundPlayer's behaviour unchanged; only a constructor is added.
 */
package com.obvilio.util;

final class ResetPrefetchPlayer extends PrefetchSoundPlayer {

	ResetPrefetchPlayer(int size){
		super(size);
	}

}
