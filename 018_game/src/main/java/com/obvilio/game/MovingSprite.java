/*
 * Moves a sprite one frame per updateMotion call: it takes this frame's displacement from the
 * current speed, accelerates and clamps the speed, runs the ground, wall and movement-mode hooks,
 * then applies the displacement to the position. The hooks here do nothing, so subclasses override
 * them and can still change moveX and moveY before the position update.
 */
package com.obvilio.game;

import com.obvilio.engine.GameLevel;
import com.obvilio.engine.SpriteBank;

public class MovingSprite extends GameLevel {
	protected MovingSprite(final int kind, final SpriteBank bank) {
		super(kind, bank);
	}

	public boolean loadData(final byte[] data) {
		final boolean loaded = super.loadData(data);
		return loaded;
	}

	// Applies acceleration with speed clamping, then moves by the speed from before this frame.
	public void updateMotion() {
		this.prepareMove();
		this.moveX = this.speedX;
		this.moveY = this.speedY;
		this.speedX += this.accelX;
		// Clamping applies only in the direction of acceleration: accelX 2, maxSpeedX 8 and speedX
		// 7 give 9, which is cut to 8, while with accelX 0 a speed above the limit is kept.
		if (this.accelX > 0 && this.speedX > this.maxSpeedX) {
			this.speedX = this.maxSpeedX;
		}
		if (this.accelX < 0 && this.speedX < -this.maxSpeedX) {
			this.speedX = -this.maxSpeedX;
		}
		this.speedY += this.accelY;
		if (this.accelY > 0 && this.speedY > this.maxSpeedY) {
			this.speedY = this.maxSpeedY;
		}
		if (this.accelY < 0 && this.speedY < -this.maxSpeedY) {
			this.speedY = -this.maxSpeedY;
		}
		if (this.isTouchingGround()) {
			this.onTouchGround();
		}
		if (this.isHittingWall()) {
			this.onHitWall();
		}
		// Exactly one of these branches runs, with falling checked first; a hurt sprite also takes
		// the fall hook.
		if (this.isFalling()) {
			this.onFall();
		} else if (this.isHurt()) {
			this.onFall();
		} else if (this.canClimb()) {
			this.onClimb();
		} else {
			this.onAirborne();
		}
		this.posX += this.moveX;
		this.posY += this.moveY;
	}

	protected boolean isHurt() {
		return false;
	}

	protected void onTouchGround() {
	}

	protected void onHitWall() {
	}

	protected void onFall() {
	}

	protected void onAirborne() {
	}

	protected void onClimb() {
	}

	protected boolean isCollidingWith(final GameLevel gameLevel) {
		return false;
	}

	protected boolean isBlockedBy(final GameLevel gameLevel) {
		return false;
	}
}
