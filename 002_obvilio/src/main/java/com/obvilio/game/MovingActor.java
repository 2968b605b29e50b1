package com.obvilio.game;

import com.obvilio.engine.SpriteSheet;

/**
 * Base for actors that move by velocity each tick and push the focused walker out of their bounds
 * after moving.
 */
abstract class MovingActor extends Sprite
{
    protected MovingActor(final int type, final SpriteSheet ss) {
        super(type, ss);
    }

    @Override
    public boolean load(final byte[] array) {
        return super.load(array);
    }

    @Override
    public void update() {
        this.advanceFrame();
        // The step uses the velocity from before this tick's acceleration, so a change in
        // acceleration first moves the actor one tick later.
        this.stepX = this.velX;
        this.stepY = this.velY;
        this.velX += this.accelX;
        // Clamped only on the side it accelerates toward; a speed past the limit the other way is
        // kept.
        if (this.accelX > 0 && this.velX > this.maxVelX) {
            this.velX = this.maxVelX;
        }
        if (this.accelX < 0 && this.velX < -this.maxVelX) {
            this.velX = -this.maxVelX;
        }
        this.velY += this.accelY;
        if (this.accelY > 0 && this.velY > this.maxVelY) {
            this.velY = this.maxVelY;
        }
        if (this.accelY < 0 && this.velY < -this.maxVelY) {
            this.velY = -this.maxVelY;
        }
        this.bounceFloor();
        this.bounceCeiling();
        this.blockLeft();
        this.blockRight();
        this.posX += this.stepX;
        this.posY += this.stepY;
        this.resolveCollision();
    }

    // Pushes the focused walker back out of this actor's bounds (positions are shifted left by 10 bits).
    private void resolveCollision() {
        final Walker focus = (Walker) GameScreen.instance.getFocus();
        // Same-type actors don't push each other. With no motion on an axis, frame index or
        // mirroring picks the side. The shift covers the whole sum: altBottom 16, hitTop 0
        // gives posY + (17 << 10).
        if (this.type != focus.type && this.collidesWith(focus, 1)) {
            if (focus.stepY < 0 || (focus.stepY == 0 && focus.frameIndex == 2)) {
                focus.posY = this.posY + (this.altBottom - focus.hitTop + 1 << 10);
            }
            if (focus.stepY > 0 || (focus.stepY == 0 && focus.frameIndex == 0)) {
                focus.posY = this.posY + (this.altTop - focus.hitBottom - 1 << 10);
            }
            if (focus.stepX < 0 || (focus.stepX == 0 && focus.mirrored)) {
                focus.posX = this.posX + (this.altRight - focus.hitLeft + 1 << 10);
            }
            if (focus.stepX > 0 || (focus.stepX == 0 && focus.frameIndex == 1 && !focus.mirrored)) {
                focus.posX = this.posX + (this.altLeft - focus.hitRight - 1 << 10);
            }
        }
    }
}
