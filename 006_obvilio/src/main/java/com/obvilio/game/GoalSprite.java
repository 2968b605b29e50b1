package com.obvilio.game;

import com.obvilio.engine.SpriteAnimation;

/**
 * Stands the player on its top edge. For a nonzero frameId it starts the level finish and picks a
 * message. For frame 0 it plays transform 9, then 10, and waits for the player to rise past before
 * restoring the saved frame.
 */
public final class GoalSprite extends Sprite {

    public int state;  // Current state machine state
    private int savedType;

    public GoalSprite(int type, SpriteAnimation anim) {
        super(type, anim);
        this.state = 0;
    }  // End constructor

    // ================================================================
    // Sprite virtual method overrides
    // ================================================================

    public final void tick() {
        // Only states 0 (on first contact) and 1 reach snapToTarget below; every other case
        // returns.
        switch (this.state) {
        case 0:  // Waiting for player contact
            if (collidesWith((PlayerCharacter) GameScene.instance.getFocus(), 0)) {
                this.state = 1;
                break;
            }
            return;

        case 1:  // Player in contact: snap each tick
            break;

        case 2:  // Set transform 10 and wait for the player to rise past
            setTransform(10);
            this.state = 3;
            return;

        case 3:  // Check if player has risen past the sprite
            if (isPastTarget()) {
                // A saved frame of 0xB is restored as 0.
                if (this.savedType == 0xB) {
                    this.savedType = 0;
                }
                setTransform(this.savedType);
                this.state = 0;
                GameScene.instance.soundOn = false;
            }
            return;

        case 4:  // Clear the message flag and store the frame
            // Chain 4 → 2 → 3: transform 9, then 10 on the next tick, then wait in state 3.
            GameScene.messageBox.flagged = false;
            this.savedType = this.frameId;
            setTransform(9);
            this.state = 2;
            return;

        default:
            return;
        }

        snapToTarget();
        // Checked after the snap on each tick in states 0 and 1.
        if ((this.frameId != 0) && GameScene.messageBox.flagged) {
            this.state = 4;
        }
    }  // End tick()

    public final void update() {
        super.update();
    }  // End update()

    // ================================================================
    // Scripted puzzle implementation sub-routines
    // ================================================================

    // ----------------------------------------------------------------
    // snapToTarget: place the player on top of the sprite and either
    // open a message or go to state 4
    // ----------------------------------------------------------------
    private void snapToTarget() {
        PlayerCharacter player = (PlayerCharacter) GameScene.instance.getFocus();
        if (!collidesWith(player, 0)) {
            return;
        }

        // Only snap if player is not moving upward (velY <= 0)
        if (player.velY > 0) {
            return;
        }

        // Snap player above the sprite's top edge
        int spriteTop = this.posY + (this.boxBottom << 10);
        int playerBottom = player.posY + (player.boxTop << 10);
        // Puts the player's boxTop edge one pixel (0x400) above the sprite's boxBottom edge. For
        // example, a top at 120 px moves that edge to 121 px.
        player.posY += spriteTop - playerBottom + 0x400;

        // Clear player velocity
        player.velX = 0;
        player.velY = 0;
        player.stopMoving();

        if (this.frameId != 0) {
            level.paused = true;
            level.subState = 0;
            GameScene.state = 7;  // Pause gameplay
            int dialogcode = getLevelIdFor(this.frameId);
            GameScene.messageBox.selectedIndex = dialogcode;
        } else {
            this.state = 4;  // Jump to message state
        }
    }  // End snapToTarget()

    // ----------------------------------------------------------------
    // getLevelIdFor: map frame id to a message entry index
    // ----------------------------------------------------------------
    private int getLevelIdFor(int type) {
        // With entry 22 unlocked, every frame maps to 0x16 (22). Otherwise 0 and 3 map to 6, 4
        // maps to 7, and anything else maps to -1.
        if (!PuzzleMenu.unlocked[22]) {
            switch (type) {
            case 0:
            case 3:
                return 6;
            case 4:
                return 7;
            }
            return -1;
        } else {
            return 0x16;
        }
    }  // End getLevelIdFor()

    // ----------------------------------------------------------------
    // isPastTarget: check if player is more than 5 above the sprite top
    // ----------------------------------------------------------------
    private boolean isPastTarget() {
        Sprite focus = GameScene.instance.getFocus();
        int bottom = (focus.posY >> 10) + focus.boxTop;   // Focus sprite bottom
        int top = (this.posY >> 10) + this.boxBottom;  // Sprite top
        // The focus must be more than 5 px above the top edge, not just past it.
        if (bottom > top + 5) {
            return true;
        }
        return false;
    }  // End isPastTarget()

}
