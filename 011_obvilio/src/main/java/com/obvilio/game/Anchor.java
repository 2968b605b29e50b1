/*
 * Anchor is a PatrolMover with fixed negative drop and rise speeds. After loading it faces right
 * on animation 0, and knockOut only unregisters it.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

public final class Anchor extends PatrolMover {

	public Anchor(int id, ActorSprite s) {
		super(id, s);
		this.dropSpeed =  -10240;
		this.riseSpeed =  -2048;
		this.walkState = 0;
		this.hitState = 0;
	}

	public final boolean loadFromBytes(byte[] data) {
		super.loadFromBytes(data);
		this.facingRight = true;
		setAnimation(0);

		return true;
	}

	public final boolean knockOut() {
		unregister();
		return true;
	}
}
