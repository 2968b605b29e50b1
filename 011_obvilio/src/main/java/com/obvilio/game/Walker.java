package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

/**
 * Kind 5: walks along the ground at 1 px per tick and turns at walls. A player falling onto it
 * stomps it for 100 points and bounces; any other touch hurts the player.
 */
public class Walker extends Actor {
    /** Where it was placed, in fixed point. */
    protected int homeX, homeY;

    public Walker(int kind, ActorSprite sprite) {
        super(kind, sprite);
    }

    public boolean loadFromBytes(byte[] data) {
        super.loadFromBytes(data);
        homeX = posX;
        homeY = posY;
        applyGravity();
        turn(false);
        return true;
    }

    protected void onRightWall() {
        turn(false);
    }

    protected void onLeftWall() {
        turn(true);
    }

    protected final void turn(boolean right) {
        facingRight = right;
        speedX = right ? 1024 : -1024;
        setAnimation(0);
    }

    public void onTick() {
        touchPlayer();
    }

    /** Returns true when the player stomped this enemy away. */
    protected final boolean touchPlayer() {
        GameLevel l = getLevel();
        if (!l.touchesActor(this, 0) || l.isKnockedOut() || l.isBlinking()) {
            return false;
        }
        if (l.speedY > 0 && l.posY < posY) {
            l.addPoints(100, posX >> 10, posY >> 10);
            l.speedY = GameLevel.jumpVelocity;
            unregister();
            return true;
        }
        l.hurt();
        return false;
    }
}
