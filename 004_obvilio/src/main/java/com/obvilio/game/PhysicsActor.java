/*
 * Base for actors with simple velocity physics. step advances the animation, accelerates within
 * maxVelX and maxVelY, runs both wall hooks, then exactly one contact hook: ground, platform,
 * ceiling, or else airborne. Finally it moves by the velocity captured at the start of the tick.
 * Every hook here is empty and both hit checks return false, so subclasses override only what they
 * need.
 */
package com.obvilio.game;

import com.obvilio.engine.GameHost;
import com.obvilio.engine.Sprite;

public class PhysicsActor extends Sprite {
    protected PhysicsActor(int slot, GameHost stage) {
        super(slot, stage);
    }

    @Override
    public boolean load(byte[] data) {
        return super.load(data);
    }

    @Override
    public void step() {
        advanceAnim();
        // Deltas are captured before acceleration, so velocity changes made by the hooks show up
        // one tick later.
        deltaX = velX;
        deltaY = velY;
        velX += accelX;
        if (accelX > 0 && velX > maxVelX) {
            velX = maxVelX;
        }
        if (accelX < 0 && velX < -maxVelX) {
            velX = -maxVelX;
        }
        velY += accelY;
        if (accelY > 0 && velY > maxVelY) {
            velY = maxVelY;
        }
        if (accelY < 0 && velY < -maxVelY) {
            velY = -maxVelY;
        }
        if (hitLeftWall()) {
            onWallHit();
        }
        if (hitRightWall()) {
            onRightWallHit();
        }
        if (hitGround()) {
            onGrounded();
        } else if (hitPlatform()) {
            onGrounded();
        } else if (hitCeiling()) {
            onCeilingHit();
        } else {
            onAirborne();
        }
        posX += deltaX;
        posY += deltaY;
    }

    /**
     * Returns false here, so the platform branch runs only in subclasses that override it.
     */
    protected boolean hitPlatform() {
        return false;
    }

    protected void onWallHit() {
    }

    protected void onRightWallHit() {
    }

    protected void onGrounded() {
    }

    protected void onAirborne() {
    }

    @Override
    protected void onCeilingHit() {
    }

    @Override
    protected boolean canHit(Sprite target) {
        return false;
    }

    @Override
    protected boolean canBeHitBy(Sprite attacker) {
        return false;
    }
}
