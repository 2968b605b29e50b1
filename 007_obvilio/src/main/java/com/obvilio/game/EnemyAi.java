package com.obvilio.game;

import com.obvilio.engine.ComplexAnimation;

/**
 * A field object of type above 40, such as a party member walking beside the player: it follows
 * the paths that scripts give it and runs its own script like any actor.
 */
public class EnemyAi extends ScriptActor {

    public EnemyAi(int id, ComplexAnimation anim) {
        super(id, anim);
    }

    /**
     * isEnabled steps the path; the script may fire only once the path is done.
     */
    public void onUpdate() {
        if (isEnabled()) {
            isActive();
        }
    }
}
