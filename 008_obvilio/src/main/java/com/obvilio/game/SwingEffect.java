/*
 * Runs a moving effect through three phases. In phase 0 it bobs vertically, flipping accelY
 * between -256 and 256 once velY reaches ±1024. A setState call made while the current state's low
 * 16 bits equal 3 switches to phase 1, which starts a fade and moves to phase 2. Phase 2 waits for
 * idle and then restarts the bob at velY 1024. step adds acceleration to velocity and velocity to
 * position.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;

public class SwingEffect extends MovingEntity {

	private int phase;

	public SwingEffect(int mapId, Animation anim) {
		super(mapId, anim);
	}

	public boolean load(LevelData level) {
		super.load(level);
		return true;
	}

	public void update() {
		switch (phase) {
		case 0: // '\0'
			updateSeek();
			break;

		case 1: // '\001'
			startSwing();
			break;

		case 2: // '\002'
			finishSwing();
			break;
		}
	}

	public void step() {
		super.step();
		velX += accelX;
		velY += accelY;
		posX += velX;
		posY += velY;
	}

	public void setState(int i) {
		if ((state & 0xffff) == 3) {
			phase = 1;
		}
		super.setState(i);
	}

	public void updateSeek() {
		if (velY >= 1024) {
			accelY = -256;
		} else if (velY <= -1024) {
			accelY = 256;
		}
	}

	public void startSwing() {
		startFade(0);
		phase = 2;
	}

	public void finishSwing() {
		if (isIdle()) {
			phase = 0;
			velY = 1024;
			accelY = -256;
		}
	}
}
