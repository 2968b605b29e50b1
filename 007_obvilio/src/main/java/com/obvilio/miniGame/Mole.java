/*
 * A mole in one hole, advanced by update once per game tick through a small state machine: idle,
 * appearing (frame 2 until it ends), visible (frame 1 for waitLimit ticks), and hiding (frame 3
 * until it ends). After hiding it goes back to idle and calls the game's onMoleDone. A successful
 * tryWhack in any of the three middle states switches to frame 4. When that frame ends, it
 * likewise notifies the game and goes idle.
 */
package com.obvilio.miniGame;

import com.obvilio.engine.ComplexAnimation;

class Mole extends AnimatedSprite {
    Mole(int x, int y, MoleGame game) {
        super(game);
        super.x = x;
        super.y = y;
        super.animation = ComplexAnimation.load(1);
        resetState();
    }

    final void getPosition(int[] destination) {
        destination[0] = super.x;
        // The y written out is offset by the animation's getMaxX value; the hammer is moved to
        // this point.
        destination[1] = super.y + super.animation.getMaxX();
    }

    private final void resetState() {
        state = STATE_INITIAL;
        super.setFrame(0);
    }

    final void spawn(int duration) {
        waitTicks = 0;
        waitLimit = duration;
        enterAppearing();
    }

    final boolean tryWhack() {
        // Only appearing, visible or hiding moles can be hit; the whacked state is not active, so
        // a second hit on the same mole does not score again.
        if (isActive()) {
            enterWhacked();
            return true;
        }
        return false;
    }

    private final void enterWhacked() {
        state = STATE_TRANSFORM_4;
        super.setFrame(4);
    }

    int waitTicks;
    int waitLimit;
    int state;
    private static final int STATE_TRANSFORM_3 = 3;
    private static final int STATE_TRANSFORM_2 = 2;
    private static final int STATE_TRANSFORM_1 = 1;
    private static final int STATE_INITIAL = 0;
    private static final int STATE_TRANSFORM_4 = 4;

    private final boolean isActive() {
        return state == STATE_TRANSFORM_1
                || state == STATE_TRANSFORM_2
                || state == STATE_TRANSFORM_3;
    }

    private final void enterAppearing() {
        state = STATE_TRANSFORM_1;
        super.setFrame(2);
    }

    private final void enterVisible() {
        state = STATE_TRANSFORM_2;
        super.setFrame(1);
    }

    private final void enterHiding() {
        state = STATE_TRANSFORM_3;
        super.setFrame(3);
    }

    private final void notifyDone() {
        super.game.onMoleDone();
    }

    void update() {
        super.tick();
        switch (state) {
            case STATE_INITIAL:
                break;
            case STATE_TRANSFORM_1:
                if (super.isFrameDone()) {
                    enterVisible();
                }
                break;
            case STATE_TRANSFORM_2:
                // Example: spawn(20) keeps the mole fully shown for 20 updates before it starts
                // hiding.
                waitTicks++;
                if (waitTicks >= waitLimit) {
                    enterHiding();
                }
                break;
            case STATE_TRANSFORM_3:
                if (super.isFrameDone()) {
                    notifyDone();
                    resetState();
                }
                break;
            case STATE_TRANSFORM_4:
                if (super.isFrameDone()) {
                    notifyDone();
                    resetState();
                }
                break;
        }
    }
}
