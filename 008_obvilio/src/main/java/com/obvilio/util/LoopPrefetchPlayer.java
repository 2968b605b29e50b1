/*
 * Sound player with PrefetchSoundPlayer's behaviour unchanged; only a constructor is added.
 */
package com.obvilio.util;

final class LoopPrefetchPlayer extends PrefetchSoundPlayer {

	LoopPrefetchPlayer(int size){
		super(size);
	}

}
