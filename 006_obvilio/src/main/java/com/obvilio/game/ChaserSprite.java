package com.obvilio.game;

import com.obvilio.engine.SpriteAnimation;

/**
 * Sprite with a four-state behaviour:
 * <ul>
 *   <li><b>Idle (0)</b> – waits until the focus sprite touches it.</li>
 *   <li><b>Approach (3)</b> – counts down a few ticks, then switches to
 *       transform 2.</li>
 *   <li><b>Chasing (1)</b> – waits until the focus sprite is above it,
 *       then switches to transform 1.</li>
 *   <li><b>Attacking (2)</b> – keeps a descending focus sprite from sinking
 *       below its top edge.</li>
 * </ul>
 */
public final class ChaserSprite extends Sprite {

    /* ---- AI state constants ---- */
    private static final int STATE_IDLE = 0;  // Waiting for contact
    /**
     * Progress is 0 → 3 → 1 → 2. STATE_ATTACKING has no exit in this class.
     */
    private static final int STATE_CHASING = 1;  // Waiting for focus to be above
    private static final int STATE_ATTACKING = 2;  // Holding the focus up
    private static final int STATE_APPROACH = 3;   // Short countdown

    /* ---- Private fields ---- */
    private int state;
    private int timer;  // Countdown in STATE_APPROACH

    public ChaserSprite(int type, SpriteAnimation anim) {
        super(type, anim);
        this.state = STATE_IDLE;
    }  // End constructor

    // ================================================================
    // Sprite virtual method overrides
    // ================================================================

    public final void update() {
    }  // End update()

    public final void tick() {
        switch (this.state) {
        case STATE_IDLE:  // Waiting for contact
            if (isTriggered()) {
                // Pre-decrement: from 5, the switch to STATE_CHASING happens on the fifth tick in
                // STATE_APPROACH.
                this.timer = 5;
                this.state = STATE_APPROACH;
            }
            break;

        case STATE_CHASING:  // Waiting for focus to be above
            if (isAhead()) {
                setTransform(1);
                this.state = STATE_ATTACKING;
            }
            break;

        case STATE_ATTACKING:
            pushAside();
            break;

        case STATE_APPROACH:  // Countdown
            if (--this.timer <= 0) {
                setTransform(2);
                this.state = STATE_CHASING;
            }
            break;
        }
    }  // End tick()

    public final boolean load(byte[] data) {
        super.load(data);
        return true;
    }
    // ================================================================
    // AI state machine sub-methods
    // ================================================================

    // ----------------------------------------------------------------
    // isTriggered: check if focus touches us
    // ----------------------------------------------------------------
    private boolean isTriggered() {
        Sprite focus = world.scene.getFocus();
        if (collidesWith(focus, 0)) {
            return true;
        }
        return false;
    }  // End isTriggered()

    // ----------------------------------------------------------------
    // isAhead: check if focus is above us
    // ----------------------------------------------------------------
    private boolean isAhead() {
        Sprite focus = world.scene.getFocus();
        // Raw fixed-point compare, where a larger posY is higher up.
        if (focus.posY > this.posY) {
            return true;
        }
        return false;
    }  // End isAhead()

    // ----------------------------------------------------------------
    // pushAside: while the focus descends (deltaY < 0) and touches us,
    // keep it on top of our box
    // ----------------------------------------------------------------
    private void pushAside() {
        Sprite focus = world.scene.getFocus();
        // Acts only while the focus moves down (deltaY below 0) and still touches this sprite.
        if (focus.deltaY >= 0 || !collidesWith(focus, 0)) {
            return;
        }
        int cur = (focus.posY >> 10) + focus.boxTop;
        int above = (this.posY >> 10) + this.boxBottom;
        if (cur <= above) {
            // Parsed as (above + 1 - boxTop) << 10. This places the focus's boxTop edge one
            // pixel above this sprite's top. For example, above 120 and boxTop 0 gives 121 << 10 = 123904.
            focus.posY = above + 1 - focus.boxTop << 10;
        }
    }  // End pushAside()
}
