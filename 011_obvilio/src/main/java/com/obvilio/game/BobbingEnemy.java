package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

/**
 * Kind 8: bobs up and down in place, 32 px above its start and back, 1 px per tick.
 */
public class BobbingEnemy extends Walker {
    public BobbingEnemy(int kind, ActorSprite sprite) {
        super(kind, sprite);
    }

    public boolean loadFromBytes(byte[] data) {
        super.loadFromBytes(data);
        speedX = 0;
        accelY = 0;
        speedY = -1024;
        return true;
    }

    public void update() {
        applyMotion();
    }

    public void onTick() {
        if (posY <= homeY - 32768 || posY >= homeY) {
            speedY = posY >= homeY ? -1024 : 1024;
        }
        touchPlayer();
    }
}
