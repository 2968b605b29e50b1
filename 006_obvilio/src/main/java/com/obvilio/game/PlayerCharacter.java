package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteAnimation;
import com.obvilio.engine.SpriteDecoder;

/**
 * Player-controlled character, a MovingSprite subclass driven by a state
 * machine (jump sequences, slide, teleport, prompts) and key input.
 */
public final class PlayerCharacter extends MovingSprite {

    /* ---- State machine constants ---- */
    private static final byte STATE_IDLE         = 7;  // Stop, then release to standing
    /**
     * tick() switches on these values. They are not in declaration order, and GameScene.state uses
     * its own numbers, so the scene's 6 or 8 is not STATE_INPUT or STATE_PAUSE.
     */
    private static final byte STATE_FACING_RIGHT = 0;  // Normal control
    private static final byte STATE_WALKING      = 1;  // Walk-jump sequence
    private static final byte STATE_FACING_LEFT  = 2;  // Normal control after a walk-jump
    private static final byte STATE_SLIDING      = 3;  // Slide sequence
    private static final byte STATE_BOUNCING     = 4;  // Run-jump sequence
    private static final byte STATE_INPUT        = 6;  // Waiting for a prompt choice
    private static final byte STATE_TELEPORT     = 5;  // Teleporting to target position
    private static final byte STATE_FALLING      = 9;  // Short horizontal push
    private static final byte STATE_PAUSE        = 8;  // Pausing then standing

    /* ---- Movement speeds (fixed-point, 10 fractional bits) ---- */
    public static int runSpeed    = 0x1400;  // Run speed
    /**
     * With 10 fractional bits, runSpeed 0x1400 is 5 px per tick, walkSpeed 0x0C00 is 3 px and
     * jumpSpeed 0x0800 is 2 px. They are public static, so a change reaches every instance at
     * once.
     */
    public static int walkSpeed   = 0x0C00;  // Walking speed
    public static int jumpSpeed   = 0x0800;  // Jump vertical velocity
    public static int bounceCount = 0x05;

    /* ---- Public fields ---- */
    public int state;  // Current state machine value

    /* ---- Protected fields ---- */
    protected boolean leftPressed;
    protected boolean rightPressed;

    /* ---- Private fields ---- */
    /* Sub-step counters for multi-frame animation sequences */
    private int directionFlags;  // 0x80000000 = flipped
    /**
     * OR'd into transform ids. The sign bit marks the flipped pose, so 0x80000005 is the flipped
     * form of 5, written elsewhere as -2147483643.
     */
    private int jumpStep;        // Sub-step within walk jump
    private int runStep;         // Sub-step within run jump
    private int slideStep;       // Sub-step within slide
    private int waitStep;        // Sub-step within teleport wait
    private int targetX;         // Teleport target X
    private int targetY;         // Teleport target Y
    private int savedX;          // Teleport saved X
    private int savedY;          // Teleport saved Y
    private boolean hasTarget;   // Teleport flag (>0 = has target)
    public boolean forceRelease; // Forces teleport end
    private int idleStep;        // Sub-step within idle
    private int pauseStep;       // Sub-step within pause
    private int pauseTicks;      // Countdown for pause
    private int fallStep;        // Sub-step within fall
    private int fallTicks;       // Countdown for fall

    /**
     * speedIndex 20 makes canAct() true. load() repeats the same resets for each level.
     */
    public PlayerCharacter(int type, SpriteAnimation anim) {
        super(type, anim);
        this.speedIndex = 20;
        this.state = STATE_FACING_RIGHT;

        this.waitStep = 0;  // Clear teleport sub-step

        this.leftPressed = false;
        this.rightPressed = false;
    }  // End constructor

    // ================================================================
    // Sprite virtual method overrides
    // ================================================================

    public final void tick() {
        // Frozen while the scene is in state 6
        if (GameScene.state == 6) {
            return;
        }

        // State machine dispatch
        switch (state) {
        // Both facing states read input and check the prompt flags the same way. They differ only
        // in which sequences return to them.
        case STATE_FACING_RIGHT:
            handleInput();  // Read controls
            handleHit();    // Open a prompt if a flag is set
            break;

        case STATE_WALKING:
            stepJump();
            break;

        case STATE_FACING_LEFT:
            handleInput();  // Read controls
            handleHit();    // Open a prompt if a flag is set
            break;

        case STATE_SLIDING:
            stepSlide();
            break;

        case STATE_BOUNCING:
            stepRun();
            break;

        case STATE_TELEPORT:  // Teleporting to target
            stepWait();
            break;

        case STATE_INPUT:  // Waiting for a prompt choice
            handleControl();
            break;

        case STATE_IDLE:
            stepIdle();
            break;

        case STATE_FALLING:
            stepFall();
            break;

        case STATE_PAUSE:  // Pausing then standing
            stepPause();
            break;

        }  // End state switch
    }  // End tick()

    public final void update() {
        super.update();
    }  // End update()

    // ----------------------------------------------------------------
    // load: reset all player state on level load
    // ----------------------------------------------------------------
    public final boolean load(byte[] data) {
        super.load(data);  // Read sprite record
        this.speedIndex = 20;
        this.state = STATE_FACING_RIGHT;

        this.waitStep = 0;  // Clear teleport sub-step

        this.leftPressed = false;
        this.rightPressed = false;
        return true;
    }  // End load()

    // ================================================================
    // Player state machine sub-routines
    // ================================================================

    // ----------------------------------------------------------------
    // handleInput: read controls and move in the pressed direction
    // ----------------------------------------------------------------
    public final void handleInput() {
        // Block input while the scene is in states 6, 7 or 9
        if (GameScene.state == 6 ||
            GameScene.state == 7 ||
            GameScene.state == 9) {
            // Velocity is zeroed so the player does not keep drifting while the scene holds these
            // states.
            velX = 0;
            velY = 0;
            return;
        }
        // Unlike the scene check above, these two returns leave the current velocity in place.
        if (!canAct()) {
            return;  // Block movement unless speedIndex > 0
        }
        if (GameScene.instance.attackMode) {
            return;
        }
        GameCanvas canvas = world.getCanvas();

        int input = canvas.getKey();  // Get current directional button
        // Codes 8, 1, 2 and 4 are up, left, right and down. Each clears the key flags before
        // moving, and no direction falls to stopMoving.
        switch (input) {
        case 8:  // UP
            canvas.clearKeys();  // Clear key flags
            moveUp();
            break;

        case 1:  // LEFT
            canvas.clearKeys();
            moveLeft();
            break;

        case 2:  // RIGHT
            canvas.clearKeys();
            moveRight();
            break;

        case 4:  // DOWN
            canvas.clearKeys();
            pushPlayer();
            break;

        default:  // No direction
            stopMoving();
            break;
        }
    }  // End handleInput()

    // ----------------------------------------------------------------
    // pushPlayer: move downward (transform 4)
    // ----------------------------------------------------------------
    private void pushPlayer() {
        // Positive velY is upward here (moveUp uses +runSpeed and renderSprite draws at 232 minus
        // posY), so DOWN gets -runSpeed. frameTick is reset only on a pose change, so a held
        // direction keeps its animation running.
        if (transform != 0x04) {
            setTransform(0x04);
            frameTick = 3;
        }
        this.velX = 0;
        this.velY = -runSpeed;
    }

    // ----------------------------------------------------------------
    // moveUp: move upward (transform 3)
    // ----------------------------------------------------------------
    private void moveUp() {
        if (transform != 3) {
            setTransform(3);
            frameTick = 7;
        }
        this.velX = 0;
        this.velY = runSpeed;  // Upward velocity
    }

    // ----------------------------------------------------------------
    // moveLeft: move left (flipped transform 5)
    // ----------------------------------------------------------------
    private void moveLeft() {
        // 0x80000005, the flipped form of pose 5.
        if (transform != -2147483643) {
            setTransform(-2147483643);
            frameTick = 7;
        }
        this.velY = 0;
        this.velX = -runSpeed;  // Leftward velocity
    }

    // ----------------------------------------------------------------
    // moveRight: move right (transform 5)
    // ----------------------------------------------------------------
    private void moveRight() {
        if (transform != 5) {
            setTransform(5);
            frameTick = 7;
        }
        this.velY = 0;
        this.velX = runSpeed;  // Rightward velocity
    }

    // ----------------------------------------------------------------
    // stopMoving: release input, reset transform to the standing pose
    // ----------------------------------------------------------------
    public final void stopMoving() {
        this.velX = 0;
        this.velY = 0;
        // Maps each walking pose to its standing pose: 4 to 1, 3 to 0, 5 to 2, and flipped 5 to
        // flipped 2. No result matches a later test, so the four checks can be reordered.
        if (transform == 4)
            setTransform(1);
        if (transform == 3)
            setTransform(0);
        if (transform == 5)
            setTransform(2);
        if (transform == -2147483643)  // Reset flipped walk to flipped standing pose
            setTransform(-2147483646);
    }

    // ----------------------------------------------------------------
    // handleHit: open a prompt when one of the flags is set
    // ----------------------------------------------------------------
    private void handleHit() {
        // The prompt opens once. The state moves to STATE_INPUT, so handleHit is not reached again
        // until a choice returns to a facing state. If both flags are set, both prompts are shown,
        // the right one last.
        if (this.leftPressed || this.rightPressed) {
            this.velX = 0;
            this.velY = 0;
            stopMoving();
            GameScene.state = 8;
            this.state = STATE_INPUT;  // Wait for the prompt choice

            // Prompt variant depends on the flag
            if (this.leftPressed) {
                // soundOn picks 3 instead of 0 as the second argument. Option 2 in handleControl
                // toggles it.
                if (!GameScene.instance.soundOn)
                    level.loadChapter(11, 0, 0);
                else
                    level.loadChapter(11, 3, 0);
            }
            if (this.rightPressed)
                level.loadChapter(11, 1, 0);
        }
    }  // End handleHit()

    // ----------------------------------------------------------------
    // stepJump: walk-jump animation sequence
    // ----------------------------------------------------------------
    private void stepJump() {
        // One step per tick, six ticks in all. handleControl starts this with velY = -jumpSpeed.
        // Step 4 sets velY to +jumpSpeed, and step 5 hands back to STATE_FACING_LEFT.
        switch (jumpStep) {
        case 0:  // Init: determine direction
            // directionFlags only ever holds 0 or the sign bit, so OR-ing in the sign bit has the
            // same effect as assigning it.
            if (!mirrored)
                directionFlags = 0;
            else
                directionFlags |= 0x80000000;
            jumpStep++;
            break;

        case 1:
            setTransform(7 | directionFlags);
            jumpStep++;
            break;

        case 2:
            setTransform(8 | directionFlags);
            jumpStep++;
            break;

        case 3:
            setTransform(9 | directionFlags);
            jumpStep++;
            break;

        case 4:  // Apply jump velocity
            setTransform(10 | directionFlags);
            this.velY = jumpSpeed;
            jumpStep++;
            break;

        case 5:  // Sequence done
            setTransform(2 | directionFlags);
            this.state = STATE_FACING_LEFT;
            jumpStep = 0;    // Reset sub-step
            break;
        }
    }  // End stepJump()

    // ----------------------------------------------------------------
    // stepRun: run-jump animation sequence (two jump impulses)
    // ----------------------------------------------------------------
    private void stepRun() {
        // Same six-tick layout as stepJump. The upward impulse is applied twice, at steps 2 and 4,
        // and the sequence returns to STATE_FACING_RIGHT.
        switch (runStep) {
        case 0:  // Init
            if (!mirrored)
                directionFlags = 0;
            else
                directionFlags |= 0x80000000;
            runStep++;
            break;

        case 1:
            setTransform(7 | directionFlags);
            runStep++;
            break;

        case 2:
            setTransform(8 | directionFlags);
            this.velY = jumpSpeed;  // Apply jump velocity
            runStep++;
            break;

        case 3:
            setTransform(9 | directionFlags);
            runStep++;
            break;

        case 4:  // Second jump
            setTransform(10 | directionFlags);
            this.velY = jumpSpeed;
            runStep++;
            break;

        case 5:  // Sequence done
            setTransform(2 | directionFlags);
            this.state = STATE_FACING_RIGHT;
            runStep = 0;    // Reset sub-step
            break;
        }
    }  // End stepRun()

    // ----------------------------------------------------------------
    // stepSlide: slide pose held until key 16 is pressed
    // ----------------------------------------------------------------
    private void stepSlide() {
        switch (slideStep) {
        case 0:  // Init: set flip flag
            // Inverted against stepJump: the flip bit is set when not mirrored, so the slide pose
            // faces the other way.
            if (!mirrored)
                directionFlags |= 0x80000000;
            else
                directionFlags = 0;
            slideStep++;
            break;

        case 1:
            setTransform(2 | directionFlags);
            slideStep++;
            break;

        case 2:  // Slide pose
            setTransform(6 | directionFlags);
            slideStep++;
            break;

        case 3: {  // Continue until key 16 is pressed
            GameCanvas canvas = world.getCanvas();
            int input = canvas.getKey();
            // Polled every tick until getKey reports 0x10. The flags are cleared afterwards so
            // that press is not read again.
            if (input == 0x10) {
                setTransform(2 | directionFlags);
                this.state = STATE_FACING_RIGHT;
                slideStep = 0;
                canvas.clearKeys();  // Clear key flags
            }
            break;
        }
        }
    }  // End stepSlide()

    // ----------------------------------------------------------------
    // stepWait: teleport wait (jump to target, wait, return)
    // ----------------------------------------------------------------
    private void stepWait() {
        switch (waitStep) {
        // One idle tick before the prompt choice is read.
        case 0:
            waitStep++;
            break;

        case 1: {  // Read the prompt choice
            int inputType = level.getSelectedIndex();
            // Any choice other than 0 or 1 leaves waitStep at 1, so the choice is read again next
            // tick.
            switch (inputType) {
            case 0:  // Go ahead with the teleport
                waitStep++;
                world.canvas.clearKeys();
                break;
            case 1:  // Cancel
                this.state = STATE_FACING_RIGHT;
                waitStep = 0;
                break;
            }
            break;
        }

        case 2:  // Save position and move to target
            // The current position must be saved before the target overwrites it.
            this.savedX = this.posX;
            this.savedY = this.posY;
            this.posX = this.targetX;  // Teleport to target position
            this.posY = this.targetY;
            // hasTarget selects pose 0x0F or its flipped form 0x8000000F.
            if (!this.hasTarget) {
                setTransform(0x0F);
            } else {
                setTransform(-2147483633);
            }
            waitStep++;
            break;

        case 3: {  // Wait for input
            int input = world.canvas.readKeys();
            if (input == 0x10 || this.forceRelease) {  // Key 16 pressed or force flag
                // Return next to the pre-teleport position
                this.posX = this.savedX;
                // Comes back one tile from the saved spot, on the side the player is now on: below
                // it if posY is lower, else above. With tileWidth 16 the offset is 16 << 10 =
                // 16384.
                if (this.posY < this.savedY) {
                    this.posY = this.savedY - (GameScene.instance.getTileMap().tileWidth << 10);
                } else {                    this.posY = this.savedY + (GameScene.instance.getTileMap().tileWidth << 10);
                }
                setTransform(0);
                this.state = STATE_FACING_RIGHT;
                waitStep = 0;
                world.canvas.clearKeys();
            }
            break;
        }
        }
    }  // End stepWait()

    // ----------------------------------------------------------------
    // handleControl: act on the choice made in the open prompt
    // ----------------------------------------------------------------
    private void handleControl() {
        // getSelectedIndex() is read every tick while the prompt is open. Each handled option clears its
        // own flag, so the same prompt is not acted on twice.
        int option = level.getSelectedIndex();  // Get selected option

        // Prompt opened for leftPressed
        if (this.leftPressed) {
            switch (option) {
            case 0:  // Walk-jump
                // Horizontal velocity follows the facing direction. velY starts at -jumpSpeed
                // before stepJump applies its own impulse.
                if (!mirrored)
                    this.velX = walkSpeed;
                else
                    this.velX = -walkSpeed;
                this.velY = -jumpSpeed;
                this.state = STATE_WALKING;
                jumpStep = 0;    // Reset sub-step
                this.leftPressed = false;  // Clear left flag
                break;

            case 1:  // Slide
                this.state = STATE_SLIDING;
                slideStep = 0;   // Reset slide sub-step
                this.leftPressed = false;
                break;

            // Flips soundOn, which changes the prompt variant handleHit opens for leftPressed next
            // time.
            case 2:  // Toggle sound flag
                if (!GameScene.instance.soundOn)
                    GameScene.instance.soundOn = true;
                else
                    GameScene.instance.soundOn = false;
                this.leftPressed = false;
                this.state = STATE_FACING_RIGHT;
                break;

            case 3:  // Dismiss
                this.leftPressed = false;
                this.state = STATE_FACING_RIGHT;
                break;
            }
            // Written whenever leftPressed was set on entry, whatever the option.
            GameScene.state = 1;  // Resume normal gameplay
        }

        // Prompt opened for rightPressed
        if (this.rightPressed) {
            switch (option) {
            case 0:  // Run-jump
                if (!mirrored)
                    this.velX = walkSpeed;
                else
                    this.velX = -walkSpeed;
                this.velY = -jumpSpeed;
                this.state = STATE_BOUNCING;
                this.rightPressed = false;
                runStep = 0;     // Reset sub-step
                break;

            case 1:  // Dismiss
                this.rightPressed = false;
                this.state = STATE_FACING_LEFT;
                break;
            }
            GameScene.state = 1;  // Resume normal gameplay
        }
    }  // End handleControl()

    // ----------------------------------------------------------------
    // stepIdle: stop, then release to standing
    // ----------------------------------------------------------------
    private void stepIdle() {
        switch (idleStep) {
        case 0:  // Stop velocities
            this.velX = 0;
            this.velY = 0;
            idleStep++;
            break;
        case 1:  // Release to standing
            stopMoving();
            this.state = STATE_FACING_RIGHT;
            idleStep = 0;
            break;
        }
    }  // End stepIdle()

    // ----------------------------------------------------------------
    // stepPause: hold pose 12, then stand
    // ----------------------------------------------------------------
    private void stepPause() {
        switch (pauseStep) {
        case 0:  // Set pose (transform = 0x0C)
            setTransform(0x0C);
            pauseTicks = 50;
            pauseStep++;
            break;
        case 1:  // Wait 50 ticks
            // Post-decrement: with pauseTicks 50 the test passes on the 51st tick of step 1,
            // leaving pauseTicks at -1.
            if (pauseTicks-- <= 0) {
                setTransform(2);
                this.state = STATE_FACING_RIGHT;
                pauseStep = 0;
            }
            break;
        }
    }  // End stepPause()

    // ----------------------------------------------------------------
    // stepFall: turn round and take a short step back
    // ----------------------------------------------------------------
    private void stepFall() {
        if (GameScene.state == 6) return;

        switch (fallStep) {
        case 0:  // Set walk pose and horizontal velocity
            // The pose matches the sign of velX: pose 5 with +runSpeed, flipped 5 with -runSpeed.
            if (this.mirrored) {
                setTransform(5);
                this.velX = runSpeed;
            } else {
                setTransform(-2147483643);
                this.velX = -runSpeed;
            }
            fallTicks = 2;
            fallStep++;
            break;
        case 1:  // Wait 2 ticks
            // With fallTicks 2 the test passes on the third tick of step 1. velX is therefore held
            // for four ticks, counting the setup tick.
            if (fallTicks-- <= 0) {
                stopMoving();
                this.state = STATE_FACING_RIGHT;
                fallStep = 0;
            }
            break;
        }
    }  // End stepFall()

    // ----------------------------------------------------------------
    // setSpawn: configure teleport destination from tile coordinates
    // ----------------------------------------------------------------
    public final void setSpawn(int tileX, int tileY, int hasPos) {
        // Shift binds looser than + and -, so this is (tileX * tileWidth - 2) << 10. For example,
        // tileX 3 with tileWidth 16 gives 46 << 10 = 47104. targetY adds 4 px instead of taking 2
        // away.
        this.targetX = tileX * GameScene.instance.getTileMap().tileWidth - 2 << 10;
        this.targetY = tileY * GameScene.instance.getTileMap().tileHeight + 4 << 10;
        // hasTarget is only ever set true here. A hasPos of 0 or less leaves an earlier true in
        // place.
        if (hasPos > 0) {
            this.hasTarget = true;
        }
    }  // End setSpawn()

    /**
     * True only while speedIndex is above 0. The constructor and load() set it to 20.
     */
    private boolean canAct() {
        if (this.speedIndex > 0) {
            return true;
        } else {
            return false;
        }
    }


    // ================================================================
    // Rendering utility methods
    // ================================================================

    // ----------------------------------------------------------------
    // getScreenX / getScreenY: delegate to the superclass
    // ----------------------------------------------------------------
    public final int getScreenX(int cameraX) {
        return super.getScreenX(cameraX);
    }

    public final int getScreenY(int cameraY) {
        return super.getScreenY(cameraY);
    }

    public final void draw(Graphics g, int cameraX, int cameraY) {
        super.draw(g, cameraX, cameraY);
        // The extra frame is drawn only when MenuScreen.level is 0 or 7.
        if (MenuScreen.level == 0 || MenuScreen.level == 7) {
            renderSprite(g, cameraX, cameraY);
        }
    }

    // ----------------------------------------------------------------
    // renderSprite: map frame id to a frame of animation 0 and draw it
    // ----------------------------------------------------------------
    public final void renderSprite(Graphics g, int cameraX, int cameraY) {
        int tid = 0;  // Frame to draw

        // Any frameId not listed keeps tid 0. Frames 2 and 5 use their flipped forms when mirrored
        // (-0x7FFFFFFE is 0x80000002).
        switch (frameId) {
        case 0:
            tid = 1;
            break;

        case 1:
            tid = 0;
            break;

        case 2:
            tid = mirrored ? -0x7FFFFFFE : 2;
            break;

        case 3:
            tid = 4;
            break;

        case 4:
            tid = 3;
            break;

        case 5:
            tid = mirrored ? -2147483643 : 5;
            break;
        }

        SpriteAnimation asset = SpriteAnimation.get(0);

        /* Compute screen X/Y (camera-relative) */
        int screenX = (posX >> 10) - cameraX;
        // Y runs upward in world space and downward on screen, with 232 as the base row. For
        // example, posY 40 << 10 and cameraY 0 give screenY 192. The frame is then lifted by
        // boundsHeight so its bottom sits on that row.
        int screenY = 232 - (posY >> 10) - cameraY;

        // The overlay is set for this one draw and cleared right after, so sprites drawn later are
        // not affected.
        SpriteDecoder.setOverlay(45 - cameraX, 80 - cameraY, 34, 13, 100, 0xFFFFFF);

        /* Draw the frame with adjusted Y (relative to sprite height) */
        asset.drawFrame(g, screenX, screenY - asset.boundsHeight, tid, frameTick, 0);

        SpriteDecoder.clearOverlay();
    }  // End renderSprite()
}
