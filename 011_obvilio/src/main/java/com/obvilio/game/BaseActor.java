package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

/**
 * An object the scene moves through its HUD slots (ActorManager.addHud) rather than through
 * update: it joins them when it is loaded and leaves them when it is taken away.
 */
public class BaseActor extends Actor {
    public BaseActor(int kind, ActorSprite sprite) {
        super(kind, sprite);
    }

    public boolean loadFromBytes(byte[] data) {
        super.loadFromBytes(data);
        stage.addHud(this);
        return true;
    }

    public void unregister() {
        stage.removeHud(this);
        super.unregister();
    }

    public void update() {
    }

    /** One tick of movement, run by the scene before the objects update. */
    public void act() {
    }
}
