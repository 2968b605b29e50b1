package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

/**
 * Kind 11: the shot the player throws (GameLevel.throwShot). It bounces along the ground, is
 * gone at a wall or after 30 ticks, and knocks out the first enemy it touches for 100 points.
 */
public class ThrownShot extends Actor {
    private int ticks;

    public ThrownShot(int kind, ActorSprite sprite) {
        super(kind, sprite);
    }

    public void reset() {
        super.reset();
        applyGravity();
        ticks = 0;
    }

    protected void onLand() {
        speedY = -8192;
    }

    protected void onRightWall() {
        unregister();
    }

    protected void onLeftWall() {
        unregister();
    }

    public void onTick() {
        Actor hit = stage.findOtherObject(this, false);
        if (hit instanceof Walker || hit instanceof PatrolEnemy || hit instanceof Hero) {
            getLevel().addPoints(100, hit.posX >> 10, hit.posY >> 10);
            hit.unregister();
            unregister();
        } else if (++ticks > 30) {
            unregister();
        }
    }
}
