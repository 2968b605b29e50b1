package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

/**
 * Kind 14: hangs still until the player passes within 16 px below it, then falls. An event
 * (type 14) calls startRetreat, and it rises back to where it hung.
 */
public class Dropper extends Walker {
    public Dropper(int kind, ActorSprite sprite) {
        super(kind, sprite);
    }

    public boolean loadFromBytes(byte[] data) {
        super.loadFromBytes(data);
        speedX = 0;
        accelY = 0;
        return true;
    }

    public void onTick() {
        GameLevel l = getLevel();
        if (accelY == 0 && speedY == 0 && l.posY > posY && Math.abs(l.posX - posX) < 16384) {
            applyGravity();
        }
        if (speedY < 0 && posY <= homeY) {
            posY = homeY;
            speedY = 0;
        }
        touchPlayer();
    }

    protected void onLand() {
        speedX = 0;
    }

    public final void startRetreat() {
        accelY = 0;
        speedY = -2048;
    }
}
