/*
 * Positions this sprite and runs a follow effect toward the scene's focus, with fixed-point
 * coordinates that use 10 fractional bits, so one pixel is 1024. On a stage of kind 1, load moves
 * the sprite to the tile one step past the saved map position. In scene 1, update starts a
 * FollowManager once the focus has kind 1, then advances it every update. The step moves set a
 * walking state for each direction, and onStop turns a walking state back into its standing state
 * with zero velocity.
 */
package com.obvilio.game;

import com.obvilio.effect.FollowManager;
import com.obvilio.effect.MoveListener;
import com.obvilio.engine.Animation;

public class EffectSprite extends Sprite implements MoveListener {
    private FollowManager effect;

    public EffectSprite(int kind, Animation anim) {
        super(kind, anim);
    }

    public boolean load(LevelData t) {
        super.load(t);
        if (scene.getStage() != null && scene.getStage().kind == 1) {
            if (GameProgress.getInstance().hasMapPosition()) {
                int ax = GameProgress.getInstance().getMapX();
                int ay = GameProgress.getInstance().getMapY();
                // The saved map coordinates are offset by one tile on each axis, and setTile
                // centres the sprite in that tile. For example, tileW 16 and ax 3 give pixel
                // 4*16+8=72.
                setTile(ax + 1, ay + 1);
            }
        }
        return true;
    }

    public void setTile(int ttx, int tty) {
        int x = ttx * map.tileW + (map.tileW >> 1);
        int y = tty * map.tileH + (map.tileH >> 1);
        posX = x << 10;
        posY = y << 10;
    }

    public void update() {
        // While the scene is in state 16, no effect is started or advanced for this sprite.
        if (GameScene.state == 16)
            return;
        int id = scene.getDirector().sceneId;
        switch (id) {
            case 1:
                // This branch runs only while no effect exists, so a single effect is started and
                // later updates just advance it.
                if (!hasEffect() && scene.getFocus().kind == 1) {
                    // 1024 * 20 is 20 pixels in the 10-bit fixed-point scale.
                    playEffect(scene.getFocus(), 1024 * 20);
                }
                break;
        }
        if (hasEffect()) {
            updateEffect();
        }
    }

    public void moveTo(int x, int y, int st) {
        setState(st);
        // The velocity is a third of the remaining gap, so three steps cover it if nothing else
        // changes the velocity.
        velX = (x - posX) / 3;
        velY = (y - posY) / 3;
    }

    public void reset() {
        posX = startX;
        posY = startY;
        setState(6);
    }

    public void die() {
        setState(8);
    }

    public void stop() {
        velX = 0;
        velY = 0;
    }

    public void restoreStart() {
        posX = startX;
        posY = startY;
    }

    public final boolean hasEffect() {
        return effect != null;
    }

    public final void playEffect(Sprite target, int trajectoryY) {
        startEffect(target, trajectoryY);
    }

    private final void startEffect(Sprite target, int trajectoryY) {
        // The FollowManager is created once and reused, so a later call restarts it from the
        // current position.
        if (effect == null)
            effect = new FollowManager(this);
        effect.start(target, posX, posY, trajectoryY);
    }

    private final void updateEffect() {
        effect.update();
    }

    public void moveLeft(int distance) {
        posX -= distance;
        // -2147483644 is 0x80000004: frame index 4 with the horizontal-flip bit that setState uses
        // to mirror the boxes, so walking left reuses the right-walking frame.
        if (state != -2147483644)
            setState(-2147483644);
    }

    public void moveRight(int distance) {
        posX += distance;
        if (state != 4) {
            setState(4);
        }
    }

    public void moveUp(int distance) {
        posY -= distance;
        if (state != 5) {
            setState(5);
        }
    }

    public void moveDown(int distance) {
        posY += distance;
        if (state != 3) {
            setState(3);
        }
    }

    public void onStop() {
        // Only states 0, 1, 2 and the flipped 1 (0x80000001) count as standing.
        if (!isStanding())
            stopMotion();
    }

    private boolean isStanding() {
        switch (state) {
            case -2147483647:
            case 0:
            case 1:
            case 2:
                return true;
        }
        return false;
    }

    private void stopMotion() {
        velX = 0;
        velY = 0;
        // Each walking state maps to its standing state: flipped 4 becomes flipped 1, 4 becomes 1,
        // 3 becomes 0 and 5 becomes 2.
        if (state == -2147483644) {
            setState(-2147483647);
        }
        if (state == 4) {
            setState(1);
        }
        if (state == 3) {
            setState(0);
        }
        if (state == 5) {
            setState(2);
        }
    }
}
