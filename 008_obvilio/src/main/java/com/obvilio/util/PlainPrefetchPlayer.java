/*
 * Sound player with PrefetchSoundPlayer's behaviour unchanged; only a constructor is added.
 */
package com.obvilio.util;

final class PlainPrefetchPlayer extends PrefetchSoundPlayer{

	PlainPrefetchPlayer(int size){
		super(size);
	}

}
