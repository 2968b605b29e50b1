/*
 * Drives a tile sprite that, once attached to a map in an allowed direction, turns by the layer's
 * key state and resolves a collision with the first overlapping active sprite each update.
 * attachTo sets the seeking flag, and load and applyDirection both depend on it. Each update runs
 * in a fixed order: acceleration into velocity, velocity into a pending step, ladder and wall
 * checks on that step, the move itself, then the collision scan.
 */
package com.obvilio.game;

import com.obvilio.engine.EngineContext;

public class HomingSprite extends TileSprite {
    public static int maxSpeed = 6;

    /**
     * Static, so every instance shares it: the state load gives a seeking sprite of typeId 0, as
     * altMode does for typeId 1.
     */
    public static int startMode = 0;

    public static int defaultMode = 7;

    public static int altMode = 0;

    public boolean seeking;

    public HomingSprite(int slot, EngineContext context) {
        super(slot, context);
    }


    public boolean load(Action actionRef) {
        super.load(actionRef);
        if (seeking) {
            // Types other than 0 and 1 keep the state the base load set.
            switch (typeId) {
                case 0:
                    setState(startMode);
                    break;
                case 1:
                    setState(altMode);
                    break;
            }
        }
        return true;
    }

    public TileSprite attachTo(GameMap map, int direction) {
        super.attachTo(map, direction);
        // seeking is set again on each attach, so a later refused attach turns key steering off.
        if (scene.canAttach(typeId, direction)) {
            map.onSpriteAdded((TileSprite) this);
            scene.onViewChanged(this);
            seeking = true;
        } else {
            seeking = false;
        }
        return this;
    }

    public void update() {
    	if( !canMove() ) return;
        advanceFrame();

        // 速度叠加加速度
        this.velX += this.accelX;
        this.velY += this.accelY;

        // The ladder and wall checks below act on pendingDx and pendingDy, so they must run after
        // this copy and before the position moves.
        this.pendingDx = this.velX;
        this.pendingDy = this.velY;

        this.clearLadder();

        this.detectLadder();
        this.checkLeftWall();
        this.checkRightWall();
        this.checkUpWall();
        this.checkDownWall();

        this.posX += this.pendingDx;
        this.posY += this.pendingDy;

        this.seekNearest();
    }

    private final boolean isBlocked() {
        return Controller.getStatus().isBusy();
    }

    // 与碰到的第一个活动精灵处理碰撞
    private final void seekNearest() {
        if (this.isBlocked()) {
            return;
        }
        // One-element out array: getActive stores in it how many entries of the returned array are
        // valid.
        int[] activeChk = new int[]{0};
        TileSprite[] all = scene.getActive(activeChk);
        for (int i = 0; i < activeChk[0]; i++) {
            TileSprite other = all[i];
            // Only the first match is handled: the loop returns even when that sprite's typeId is
            // locked, so a locked match ends the scan with no collision resolved.
            if (other.isAttached && other != this && other.getType() != 98 && other.getType() != 100 && this.collidesWith(other)) {
                if (!this.isLockedType(other.typeId)) {
                    this.resolveCollision(other);
                }
                return;
            }
        }
    }

    private boolean isLockedType(int type) {
        switch (type) {
            case 100:
                return true;
        }
        return false;
    }

    public void think() {
        if (!isActive()) {
            return;
        }
        this.onIdle();
        this.steer();
    }

    public void onIdle() {

    }

    public void steer() {
        // While the map has a helper, keys are ignored and a moving sprite is halted.
        if( ((GameMap)scene).helper != null ) {
            if (velX != 0 || velY != 0) {
                halt();
            }
            return;
        }
        this.applyDirection();
    }

    private final void applyDirection() {
        if (!seeking) {
            return;
        }
        // Key states 1, 3, 5 and 7 each pick a turn; any other key state halts the sprite.
        switch (layer.getKeyState()) {
            case 1:
                this.turnTo(7);
                break;
            case 3:
                this.turnTo(-2147483642);
                break;
            case 5:
                this.turnTo(6);
                break;
            case 7:
                this.turnTo(5);
                break;
            default:
                this.halt();
        }
    }
}
