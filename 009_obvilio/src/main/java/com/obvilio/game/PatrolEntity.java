/*
 * Switches to flags 1 after the focus sprite touches it, spending one tick in state 1 to do so. It
 * then waits in state 2 until the player is below it and restores flags 0.
 */
package com.obvilio.game;

import com.obvilio.engine.ResourcePool;

public final class PatrolEntity extends GameSprite {

    public int state;

    public PatrolEntity(int poolId, ResourcePool pool) {
        super(poolId, pool);
    }

    public final void onTick() {
        switch (state) {
            case 0:
                if (touchesPlayer()) {
                    state = 1;
                    return;
                }
                break;
            case 1:
                applyFlags(1);
                state = 2;
                return;
            case 2:
                if (playerAhead()) {
                    applyFlags(0);
                    state = 0;
                }
                break;
        }
    }

    private boolean touchesPlayer() {
        if (collidesWith(gameContext.screen.getFocusSprite(), 0)) {
            return true;
        }
        return false;
    }

    private boolean playerAhead() {
        GameSprite player = gameContext.screen.getFocusSprite();
        // posY has 10 fractional bits. With posY 51200 (50) and boxBottom 8, the player's posY >>
        // 10 plus boxTop must exceed 58.
        if ((player.posY >> 10) + player.boxTop > (posY >> 10) + boxBottom) {
            return true;
        }
        return false;
    }

    public final void update() {
    }

    public final boolean loadData(byte[] rawData) {
        super.loadData(rawData);
        state = 0;
        return true;
    }
}
