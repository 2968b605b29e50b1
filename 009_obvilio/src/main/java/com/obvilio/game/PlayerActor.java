/*
 * Moves the player from the engine's key state. onTick does nothing while GameScreen2.state is 6.
 * Otherwise mode 0 reads keys, mode 9 walks briefly against the facing and mode 7 stops for a
 * tick, and both scripted modes end by calling idle and returning to mode 0. Each move switches
 * animation only when flags differ, so holding a key keeps one animation running.
 */
package com.obvilio.game;

import com.obvilio.engine.GameEngine;
import com.obvilio.engine.ResourcePool;

public final class PlayerActor extends PhysicsSprite {

    public static int moveSpeed = 5120;
    public static int walkFrames = 5;

    public int mode = 0;
    private int walkStep;
    private int jumpStep;
    private int waitTimer;

    public PlayerActor(int poolId, ResourcePool pool) {
        super(poolId, pool);
    }

    public final void onTick() {
        if (GameScreen2.state == 6) return;

        switch (mode) {
            case 0: handleInput(); break;
            case 9: updateJump(); break;
            case 7: updateStart(); break;
        }
    }

    public final void update() {
        super.update();
    }

    public final boolean loadData(byte[] rawData) {
        super.loadData(rawData);
        direction = 20;
        mode = 0;
        return true;
    }

    public final void handleInput() {
        if (GameScreen2.state == 6 || GameScreen2.state == 7 || GameScreen2.state == 9) {
            speedX = 0;
            speedY = 0;
            return;
        }
        // isActive needs direction > 0, which loadData sets to 20.
        if (!isActive()) return;
        if (gameContext.screen.inputLocked) return;

        GameEngine engine = gameContext.getEngine();
        // Only the single values move: 1 sets negative x speed, 2 positive x, 4 negative y and 8
        // positive y. Any other value, including two keys at once such as 3, calls idle.
        switch (engine.keyState()) {
            case 1:
                engine.consumeKey();
                moveLeft();
                break;
            case 2:
                engine.consumeKey();
                moveRight();
                break;
            case 4:
                engine.consumeKey();
                resolveCollisions();
                break;
            case 8:
                engine.consumeKey();
                moveDown();
                break;
            default:
                idle();
                break;
        }
    }

    /**
     * Maps each moving flag value to a standing one: 4 to 1, 3 to 0, 5 to 2 and 0x80000005
     * (-2147483643) to 0x80000002. Other values stay.
     */
    public final void idle() {
        speedX = 0;
        speedY = 0;
        if (flags == 4) applyFlags(1);
        if (flags == 3) applyFlags(0);
        if (flags == 5) applyFlags(2);
        if (flags == -2147483643) applyFlags(-2147483646);
    }

    private void resolveCollisions() {
        if (flags != 4) {
            applyFlags(4);
            frameTick = 3;
        }
        speedX = 0;
        // moveSpeed 5120 is 5 << 10, i.e. 5 whole units in the posY >> 10 scale.
        speedY = -moveSpeed;
    }

    private void moveDown() {
        if (flags != 3) {
            applyFlags(3);
            frameTick = 7;
        }
        speedX = 0;
        speedY = moveSpeed;
    }

    private void moveLeft() {
        if (flags != -2147483643) {
            applyFlags(-2147483643);
            frameTick = 7;
        }
        speedY = 0;
        speedX = -moveSpeed;
    }

    private void moveRight() {
        if (flags != 5) {
            applyFlags(5);
            frameTick = 7;
        }
        speedY = 0;
        speedX = moveSpeed;
    }

    private void updateStart() {
        // Takes two ticks: the first stops motion, the second idles and returns to mode 0.
        switch (walkStep) {
            case 0:
                speedX = 0;
                speedY = 0;
                walkStep++;
                break;
            case 1:
                idle();
                mode = 0;
                walkStep = 0;
                break;
        }
    }

    private void updateJump() {
        if (GameScreen2.state == 6) return;

        switch (jumpStep) {
            case 0:
                // The walk goes against the facing, so a flipped player walks right.
                if (flipped) {
                    applyFlags(5);
                    speedX = moveSpeed;
                } else {
                    applyFlags(-2147483643);
                    speedX = -moveSpeed;
                }
                waitTimer = 2;
                jumpStep++;
                break;
            case 1:
                // Post-decrement from 2 means the checks see 2, 1, 0, so the walk lasts three
                // case-1 ticks and idle runs on the third.
                if (waitTimer-- <= 0) {
                    idle();
                    mode = 0;
                    jumpStep = 0;
                }
                break;
        }
    }

    private boolean isActive() {
        if (direction <= 0) return false;
        return true;
    }

    public final int getLeft(int offset) {
        return super.getLeft(offset);
    }

    public final int getTop(int offset) {
        return super.getTop(offset);
    }
}
