/*
 * A GameLevel limited to one jump, with controls switched on at construction and on reset.
 * enterState stores the old and new state bits and picks an animation; states 4 and 5 also set
 * jump or spring speeds. hurt sets a blink timer of 40 on the GameLevel returned by switchTo(0).
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

public final class PlayerActor extends GameLevel {

	public PlayerActor(int id, ActorSprite s) {
		super(id, s);
		this.maxJumps = 1;
		this.controlsOn = true;
	}

	public final void reset() {
		super.reset();
		this.controlsOn = true;
	}

	protected final void enterState(int status) {
		// Control mode 1 ignores every state change, so state bits and animation stay untouched.
		switch (this.controlMode) {
		case 1:
			return;
		}

		// While the actor stands on a platform, gravity is restored before any state is entered.
		if (this.platform != null) {
			this.accelY = Actor.GRAVITY;
		}

		this.prevStateBits = this.stateBits;
		this.stateBits = status;

		switch (this.stateBits) {
		case 12:
			setAnimation(12);
			return;
		case 1:
			setAnimation(1);
			return;
		case 2:
			setAnimation(2);
			return;
		case 15:
			setAnimation(15);
			return;
		case 5:
			this.accelX = 0;
			this.speedX = 0;
			this.speedY = -springVelocity;
			setAnimation(5);
			return;
		case 4:
			this.accelX = 0;
			releasePlatform();
			this.blocked = false;

			if (this.speedX == 0) {
				this.speedY = jumpVelocity;
			} else {
				this.speedY = jumpVelocityRun;
			}

			// When the jump starts from state 3 or 5, the current animation is kept; break simply
			// leaves the switch.
			if ((this.prevStateBits == 3) || (this.prevStateBits == 5)) {
				break;
			}

			setAnimation(4);
			return;
		case 3:
			setAnimation(3);
			return;
		case 0:
			this.accelX = 0;
			this.speedX = 0;
			this.speedY = 0;

			// On landing from a jump (previous state 4), the current animation is kept unless its
			// frame number is 4.
			if ((this.frameNo != 4) && (this.prevStateBits == 4)) {
				break;
			}

			setAnimation(0);
			return;
		default:
			setAnimation(status);
		}
	}

	protected final void hurt() {
		GameLevel player = switchTo(0);
		player.blinkTimer = 40;
	}
}
