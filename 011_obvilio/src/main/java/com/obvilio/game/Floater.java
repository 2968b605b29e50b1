package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

/**
 * Kind 13: floats through the air without gravity, back and forth 64 px from its start.
 */
public class Floater extends Walker {
    public Floater(int kind, ActorSprite sprite) {
        super(kind, sprite);
    }

    public boolean loadFromBytes(byte[] data) {
        super.loadFromBytes(data);
        accelY = 0;
        return true;
    }

    public void update() {
        applyMotion();
    }

    public void onTick() {
        if (posX <= homeX - 65536) {
            turn(true);
        } else if (posX >= homeX) {
            turn(false);
        }
        touchPlayer();
    }
}
