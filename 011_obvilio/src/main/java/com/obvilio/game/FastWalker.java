package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

/**
 * Kind 31: a second walking enemy, faster than Walker (2 px per tick).
 */
public class FastWalker extends Walker {
    public FastWalker(int kind, ActorSprite sprite) {
        super(kind, sprite);
    }

    public void onTick() {
        speedX = facingRight ? 2048 : -2048;
        touchPlayer();
    }
}
