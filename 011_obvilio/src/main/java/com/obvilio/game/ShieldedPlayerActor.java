package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

/**
 * Kind 3: the player form that the item of type 33 gives; it moves as GameLevel does, and
 * enemies that would hurt another form are knocked away by it (PatrolEnemy checks type 3).
 */
public class ShieldedPlayerActor extends GameLevel {
    public ShieldedPlayerActor(int kind, ActorSprite sprite) {
        super(kind, sprite);
    }
}
