/*
 * A plain scripted object whose animation starts on a random frame after loading.
 */
package com.obvilio.game;

public class StaticObject extends ScriptActor {

    public StaticObject(int id, com.obvilio.engine.ComplexAnimation sprite) {
        super(id, sprite);
    }

    public boolean loadData(ObjectData data) {
        super.loadData(data);
        applyData();
        return true;
    }

    private final void applyData() {
        // The start frame is random and below the entry value set by setState, so objects of the
        // same type do not animate in step.
        frame = com.obvilio.util.GameUtil.randomBelow(imageIndex);

    }

    public void onUpdate() {
        isActive();
    }

}
