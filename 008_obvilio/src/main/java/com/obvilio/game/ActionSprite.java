package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.util.GameUiUtil;

/**
 * Scripted sprite that starts on a random frame and checks its trigger
 * on every update.
 */
public class ActionSprite extends ScriptedSprite {

    public ActionSprite(int kind, Animation anim) {
        super(kind, anim);
    }

    public boolean load(LevelData t) {
        super.load(t);
        // Must follow super.load, because setState resets frame to 0. The random frame keeps
        // sprites from animating in lockstep.
        initFrame();
        return true;
    }

    private final void initFrame() {
        frame = GameUiUtil.randomBelow(frameCount);
    }

    public void update() {
        tryTrigger();
    }
}
