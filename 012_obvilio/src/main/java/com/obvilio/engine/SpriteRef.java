package com.obvilio.engine;

public final class SpriteRef {
	/**
	 * Returns a new instance on every call. Nothing is cached.
	 */
	public static final SpriteRef create(int index, Animation anim) {
		return new SpriteRef(index, anim);
	}
	
	public SpriteRef(int index, Animation anim) {
	}
}
