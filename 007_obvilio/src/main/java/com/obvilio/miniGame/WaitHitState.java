/*
 * The player's hammer. While idle it reads the key action each update and treats values 0 to 8 as
 * a hole index. The game moves it to that hole and tries to whack the mole there, then the hammer
 * plays its animation from frame 0. It is drawn only until that frame ends. Keys pressed during
 * the swing are not read until it is idle again.
 */
package com.obvilio.miniGame;

import com.obvilio.engine.ComplexAnimation;
import com.obvilio.game.GameCanvas;

import javax.microedition.lcdui.Graphics;

class WaitHitState extends AnimatedSprite {
    int phase;
    private int[] selected = new int[2];

    WaitHitState(MoleGame game) {
        super(game);
        super.animation = ComplexAnimation.load(4);
        enterIdle();
    }

    void update() {
        super.tick();
        switch (phase) {
            case PHASE_IDLE:
                readInput();
                break;
            case PHASE_TRANSFORM:
                if (super.isFrameDone()) {
                    enterIdle();
                }
                break;
        }
    }

    private static final int PHASE_TRANSFORM = 1;
    private static final int PHASE_IDLE = 0;

    private final void enterIdle() {
        phase = PHASE_IDLE;
    }

    private final void enterHit() {
        phase = PHASE_TRANSFORM;
        super.setFrame(0);
        super.x = selected[0];
        super.y = selected[1];
    }

    private final void queryHole(int index) {
        super.game.queryMole(index, selected);
    }

    /**
     * 检查操作可行性，如选择可执行。
     */
    private final void readInput() {
        GameCanvas gc = GameCanvas.getInstance();
        int keyCode = gc.getKeyAction();
        // The key is cleared even when it is not a hole index, so other keys are dropped while
        // idle.
        gc.clearKeyAction();
        if (isValidHole(keyCode)) {
            queryHole(keyCode);
            enterHit();
        }
    }

    private final boolean isValidHole(int keyCode) {
        return 0 <= keyCode && keyCode <= 8;
    }

    void drawSprite(Graphics g) {
        if (phase == PHASE_TRANSFORM) {
            super.drawSprite(g);
        }
    }
}
