/*
 * A game object whose attached data decides when its script commands start. loadData() keeps the
 * data, while activate() and deactivate() drop it, so data loaded before activation never fires.
 * isActive() checks the trigger mode first and then hands the commands to ScriptManager with the
 * scene's script runner.
 */
package com.obvilio.game;

import com.obvilio.engine.ComplexAnimation;
import com.obvilio.script.ScriptCommand;

public abstract class ScriptActor extends GameObject {

    protected ObjectData script;

    public ScriptActor(int id, ComplexAnimation anim) {
        super(id, anim);
    }

    public boolean loadData(ObjectData data) {
        script = data;
        return super.loadData(data);
    }

    public void activate() {
        script = null;
        super.activate();
    }

    public void deactivate() {
        script = null;
        super.deactivate();
    }

    protected boolean isActive() {
        if (!isScriptReady())
            return false;
        return triggerScript();
    }

    /**
     * Mode 1 needs key action 4 and overlap with the player, mode 2 needs overlap alone, and mode
     * 3 always passes; null data or any other mode never triggers.
     */
    private final boolean isScriptReady() {
        if (script == null)
            return false;
        switch (script.getDuration()) {
            default:
                return false;
            case 1:
                return isOnGameScreen() && overlapsTarget();
            case 2:
                return overlapsTarget();
            case 3:
                return true;
        }
    }

    /**
     * True only while the canvas key action is 4.
     */
    final boolean isOnGameScreen() {
        return GameCanvas.getInstance().getKeyAction() == 4;
    }

    /**
     * Positions carry 10 fraction bits, so >> 10 gives pixels (posX 5120 is pixel 5) before the
     * hit-box offsets are added. Touching edges count as overlap, and a player box of zero width
     * or height never overlaps.
     */
    private final boolean overlapsTarget() {
        GameObject obj = scene.getPlayer();
        int left = (obj.posX >> 10) + obj.hitLeft;
        int right = (obj.posX >> 10) + obj.hitRight;
        int top = (obj.posY >> 10) + obj.hitTop;
        int bottom = (obj.posY >> 10) + obj.hitBottom;
        if (left == right || top == bottom)
            return false;
        int selfLeft = (posX >> 10) + hitLeft;
        int selfRight = (posX >> 10) + hitRight;
        int selfTop = (posY >> 10) + hitTop;
        int selfBottom = (posY >> 10) + hitBottom;
        return selfRight >= left && selfLeft <= right && selfBottom >= top && selfTop <= bottom;
    }

    /**
     * Returns ScriptManager.start()'s own result; data with no commands yields false.
     */
    private boolean triggerScript() {
        ScriptCommand[] scripts = script.getScripts();
        if (scripts != null)
            return ScriptManager.getInstance().start(scripts, scene.scriptRunner);
        else
            return false;
    }
}
