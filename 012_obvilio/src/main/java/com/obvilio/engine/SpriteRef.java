package com.obvilio.engine;

public final class SpriteRef {
	/**
	 * Returns a new instance on every call. Nothing is cached.
	 */
	public static final SpriteRef create(int index, Animation anim) {
		return new SpriteRef(index, anim);
	}
	
	/** the animation slot and the animation this reference plays */
	public final int index;
	public final Animation anim;

	public SpriteRef(int index, Animation anim) {
		this.index = index;
		this.anim = anim;
	}
}
