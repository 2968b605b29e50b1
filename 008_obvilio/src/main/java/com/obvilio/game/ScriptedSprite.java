/*
 * Ties a sprite to a LevelData script that decides when the script's commands run. tryTrigger
 * checks the activation mode given by the script's data id and, when the mode holds, hands the
 * commands to ScriptHost on the scene's script runner. load stores the script before the base load
 * runs, and remove and fadeOut clear it, so every later check fails. While the hero overlaps an
 * interactive kind, paint also draws and advances a looping marker sprite of kind 90 placed above
 * this one.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.script.ScriptReader;

import javax.microedition.lcdui.Graphics;

public abstract class ScriptedSprite extends Sprite {

    public ScriptedSprite(int kind, Animation anim) {
        super(kind, anim);
    }

    public boolean load(LevelData data) {
        script = data;
        return super.load(data);
    }

    public void remove() {
        script = null;
        super.remove();
    }

    /**
     * Final actions before fade out.
     */
    public void fadeOut() {
        script = null;
        super.fadeOut();
    }

    public void release() {
        scene.detachSprite(entityId);
    }

    protected boolean tryTrigger() {
        if (isInRange())
            return runScripts();
        return false;
    }

    /**
     * Checks the script's activation condition.
     */
    protected boolean isInRange() {
        if (script == null)
            return false;
        // Mode 0 never fires, mode 1 needs the action key plus overlap, mode 2 fires on overlap
        // alone, and mode 3 fires on every check. Unknown ids do not fire.
        switch (script.getDataId()) {
            case 0:
                return false;
            case 1:
                return isReady() && overlapsHero();
            case 2:
                return overlapsHero();
            case 3:
                return true;
        }
        return false;
    }

    public Sprite shadow;

    public void paint(Graphics g, int cameraX, int cameraY, int parallax) {
        super.paint(g, cameraX, cameraY, parallax);
        if (isInteractive(kind) && overlapsHero()) {
            // The marker is created on the first overlapping frame but only painted from the next
            // one on. It is kept and reused for later overlaps.
            if (shadow == null) {
                shadow = new Sprite(90, Animation.getAnimation(90));
                // getScreenX returns a fixed-point offset, so the marker sits that far above this
                // sprite's position.
                shadow.placeAt(getPosX(), getPosY() - getScreenX(), 0);
                shadow.loop = true;
            } else {
                shadow.paint(g, cameraX, cameraY, parallax);
                shadow.step();
            }
        }
    }

    public boolean isInteractive(int kind) {
        // Kinds 5 to 9 and the kinds listed below count as interactive.
        if (kind > 4 && kind < 10)
            return true;
        switch (kind) {
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 45:
                return true;
        }
        return false;
    }

    public final boolean isReady() {
        return GameCanvas.getInstance().getKeyAction() == 4;
    }

    public final boolean overlapsHero() {
        // A sprite whose hit box is all zero never overlaps anything.
        if (hitLeft == 0 && hitRight == 0 && hitTop == 0 && hitBottom == 0)
            return false;
        Sprite hero = scene.getStage();
        int left1 = (hero.posX >> 10) + hero.hitLeft;
        int right1 = (hero.posX >> 10) + hero.hitRight;
        int up1 = (hero.posY >> 10) + hero.hitTop;
        int down1 = (hero.posY >> 10) + hero.hitBottom;
        // The hero's box must not be empty. Positions are shifted right by 10 to get pixels, and
        // edges that only touch still count as overlapping.
        if (left1 != right1 && up1 != down1) {
            int left2 = (posX >> 10) + hitLeft;
            int right2 = (posX >> 10) + hitRight;
            int up2 = (posY >> 10) + hitTop;
            int down2 = (posY >> 10) + hitBottom;
            boolean collision = right2 >= left1 && left2 <= right1 && down2 >= up1 && up2 <= down1;
            return collision;
        }
        return false;
    }

    protected boolean runScripts() {
        ScriptReader[] summary = null;
        summary = script.getCommands();
        if (summary != null)
            return ScriptHost.getInstance().startScript(summary, scene.scriptRunner);
        return false;
    }

    protected LevelData script;
}
