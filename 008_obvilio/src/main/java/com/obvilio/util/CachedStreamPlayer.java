/*
 * Sound player with StreamSoundPlayer's behaviour unchanged; only a constructor is added.
 */
package com.obvilio.util;

final class CachedStreamPlayer extends StreamSoundPlayer {
	CachedStreamPlayer(int size) {
		super(size);
	}
}
