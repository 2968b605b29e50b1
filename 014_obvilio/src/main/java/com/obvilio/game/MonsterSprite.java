package com.obvilio.game;

import com.obvilio.engine.EngineContext;

/**
 * A scripted map object that stays in place (people, signs, doors): its action's script runs when
 * the action's trigger mode is met.
 */
public class MonsterSprite extends SceneBase {
    public MonsterSprite(int type, EngineContext frames) {
        super(type, frames);
    }

    public void think() {
        if (isActive()) {
            checkTrigger();
        }
    }
}
