package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

/**
 * Kind 42: the coin a bumped block throws out (Actor.spawnEffect). It flies by its speed and is
 * counted once its animation ends. Spawner (kind 43) is a coin placed in the level: armed, it
 * waits until the player touches it and then pays its points.
 */
public class Coin extends Actor {
    /** True when it was thrown to the right. */
    public boolean thrownRight;

    /** Collected on touch rather than at the end of its flight. */
    public boolean armed;

    /** Points paid when it is collected. */
    public int points;

    public Coin(int kind, ActorSprite sprite) {
        super(kind, sprite);
    }

    public void reset() {
        super.reset();
        armed = false;
        points = 0;
        loops = false;
    }

    public void update() {
        if (armed) {
            advanceFrame();
        } else {
            applyMotion();
        }
    }

    public void onTick() {
        GameLevel l = getLevel();
        if (armed ? l.touchesActor(this, 0) && !l.isKnockedOut() : animEnded) {
            l.addPoints(points, posX >> 10, posY >> 10);
            collect();
        }
    }

    /** Counts the coin and takes it away. */
    public void collect() {
        GameLevel.coins++;
        unregister();
    }
}
