/*
 * Drives a boss fighter as a state machine: stopMoving is the per-tick entry, and while
 * GameWorld.state is 0 or health is at or below 0 it runs tickTimers and then one handler chosen
 * by state. Each handler uses pauseTimer as its own sub-step counter, advancing it step by step
 * and calling setState to hand over to the next handler. Health thirds pick three phases: phase 1
 * runs, charges and leaps, phase 2 stands off, swoops, dashes and drops a row of objects, and
 * phase 3 loops turn, fire, wait and volley. Collision callbacks damage the boss and send it to
 * hurt states 19 to 21, counter states 23 to 25, or the death states 26 and 18. Positions and
 * speeds carry ten fractional bits, so 1024 units make one pixel.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteData;
import com.obvilio.engine.GameCanvas;
import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Graphics;

/**
 * Extends CharacterBase and works through its inherited state, pauseTimer, frame, timer and
 * velocity members; most decisions read the shared scene and its player, and every damage value
 * depends on GameMain.levelIndex being 2 or 20.
 */
public final class BossStage extends CharacterBase {
    /**
     * Set to 1 by onTriggered or by onEvent type 1, and read only by idleWait.
     */
    private int exitRequested;
    /**
     * 6144 is a speed of 6 pixels in the ten-bit fixed point; runDash, randomLeap and dashBy use
     * it with either sign.
     */
    private static int MOVE_STEP = 6144;
    /**
     * Sequence numbers for this boss sprite, passed to setFrame and setActionFacing; OR-ing
     * Integer.MIN_VALUE into one gives the form setPose uses when mirrored is 1.
     */
    private static int ANIM_STAND = 0;
    private static int ANIM_RUN = 3;
    private static int ANIM_JUMP = 6;
    private static int ANIM_SHOOT = 24;
    private static int ANIM_WALK = 10;
    private static int ANIM_IDLE_B = 1;
    private static int ANIM_SWOOP = 7;
    private static int ANIM_DASH = 4;
    private static int ANIM_TURN = 2;
    private static int ANIM_DROP = 5;
    private static int ANIM_FIRE = 8;
    private static int ANIM_SIGNAL = 25;
    private static int ANIM_GUARD = 9;
    private static int ANIM_VOLLEY = 26;
    /**
     * Despite the prefix, every use of these constants in this class is as a frame number
     * (setFrame, setActionFacing, frameIndex comparisons), not as a value for setState.
     */
    public static int STATE_ATTACK_A = 12;
    public static int STATE_ATTACK_B = 14;
    public static int STATE_ATTACK_C = 16;
    public static int STATE_GUARD_A = 13;
    public static int STATE_GUARD_B = 15;
    public static int STATE_RETREAT = 17;
    public static int STATE_HURT_A = 21;
    public static int STATE_HURT_B = 22;
    public static int STATE_HURT_C = 23;
    public static int STATE_ROAR = 18;
    public static int STATE_FLY_A = 19;
    public static int STATE_FLY_B = 20;
    public static int STATE_SPAWN_A = 27;
    public static int STATE_SPAWN_B = 28;
    public static int STATE_SPAWN_C = 29;
    public static int STATE_SPAWN_D = 30;
    public static int STATE_SPAWN_E = 31;
    public static int STATE_SPAWN_F = 32;
    public static int STATE_SPAWN_G = 33;
    /**
     * Plays of ANIM_SHOOT that throwBurst still owes; it starts at 2.
     */
    private int shotsLeft;
    /**
     * Public flags that nothing in this class sets true; spawnPair clears all four, and waitSignal
     * needs hitUp and hitDown both true to leave state 15.
     */
    public boolean hitLeft2;
    public boolean hitRight2;
    public boolean hitDown;
    public boolean hitUp;
    /**
     * Set true when waitSignal passes and set false again when spawnPair spawns its first actor.
     */
    public boolean defeated;
    /**
     * Rounds of side shots spawnVolley still has to fire; it counts 5 down to 0.
     */
    private int roundsLeft;
    /**
     * While true the boss is not drawn, cannot be hit or targeted, and reports isActionLocked;
     * guardRoutine sets it and only startRide or initFromData clears it.
     */
    private boolean finished;
    private boolean effectsActive;
    private int effectCount;
    /**
     * Six rows of {frame counter, x, y}, allocated on the first initEffects and reused by every
     * later volley.
     */
    private int[][] effects;
    /**
     * 0 until tickTimers has spawned startItem once, then 1.
     */
    int itemSpawned = 0;
    /**
     * 1, 2 or 3; only tickTimers raises it, and each phase swaps the hit, guard and hurt frames
     * the collision code uses.
     */
    private int phase;
    /**
     * Counts 0 to 9 and wraps in tickTimers.
     */
    private int animTick3;
    /**
     * Which branch runRetreat takes: 0 goes on to chargeAttack, 1 plays the open frame and then
     * returns to the phase's base state.
     */
    private int pendingState;
    /**
     * Ticks left before dodgeOrCharge may choose guardRoutine; tickTimers counts it down to 0.
     */
    private int guardCooldown;
    /**
     * Sprite id that tryPickup spawns.
     */
    private int itemId;
    /**
     * Sprite id spawned once when health first drops below two thirds; a negative value makes
     * tickTimers change phase instead.
     */
    private int startItem;

    public BossStage(int role,SpriteData data){
        super(role,data);
    }

    /**
     * Loads the boss from level bytes and resets it to phase 1 in state 4, where tryPickup waits
     * for the player's key.
     */
    public final boolean initFromData(byte[] data) {
        super.initFromData(data);
        resetDefaults();
        this.accelY = gravity;
        this.pauseTimer = 0;
        this.exitRequested = 0;
        this.setHolding(true);
        this.setState(4);
        this.phase = 1;
        // Levels 2 and 20 override the health left by super.initFromData; any other level keeps
        // that value.
        if (GameMain.levelIndex == 2) {
            this.health = 2000;
        } else if (GameMain.levelIndex == 20) {
            this.health = 9000;
        }
        // maxHealth is the base of every third-based threshold, so it has to be taken after the
        // level override.
        this.maxHealth = this.health;
        finished = false;
        // data[7] and data[8] are signed bytes, so startItem ranges from -128 to 127 and any
        // negative value selects the phase-change path in tickTimers.
        this.itemId = data[7];
        this.startItem = data[8];
        this.itemSpawned = 0;
        this.faceRight();
        return true;
    }

    private void resetDefaults() {
        this.actionState = 0;
        this.mainState = 1;
        this.fallState = 1;
        this.moveState = 1;
    }

    /**
     * Per-tick update. Outside world state 0 a living boss is frozen: its state is forced to the
     * base state for its health and velX is zeroed, without running any handler.
     */
    public final void stopMoving() {
        if (GameWorld.state != 0 && this.health > 0) {
            // Thresholds for maxHealth 2000: 2000*2/3 = 1333 and 2000/3 = 666, so health 1400
            // gives state 0, 1000 gives state 6 and 500 gives state 12. The state is written
            // directly, not through setState.
            if (this.health >= this.maxHealth * 2 / 3) {
                this.state = 0;
            } else if (this.health >= this.maxHealth / 3 && this.health < this.maxHealth * 2 / 3) {
                this.state = 6;
            } else {
                this.state = 12;
            }

            this.velX = 0;
            // Only in the top third, and only when GameWorld.state is none of 4, 8, 9 or 20, is
            // the standing frame re-applied in its high-bit form.
            if (GameWorld.state != 8 && GameWorld.state != 20 && GameWorld.state != 4 && GameWorld.state != 9 && this.health >= this.maxHealth * 2 / 3) {
                if (this.frameIndex != ANIM_STAND) {
                    this.setFrame(ANIM_STAND | Integer.MIN_VALUE);
                    return;
                }

                if (this.health >= this.maxHealth / 3 && this.health < this.maxHealth * 2 / 3) {
                    if (this.frameIndex != ANIM_IDLE_B) {
                        this.setFrame(ANIM_IDLE_B | Integer.MIN_VALUE);
                        return;
                    }

                    if (this.frameIndex != ANIM_TURN) {
                        this.setFrame(ANIM_TURN | Integer.MIN_VALUE);
                    }
                }
            }

        } else {
            // Reached when GameWorld.state is 0 or health is at or below 0, so the dying states 26
            // and 18 keep running whatever the world state is.
            this.tickTimers();
            switch (this.state) {
                case 0:
                    idleWait();
                    break;
                case 1:
                    runDash();
                    break;
                case 2:
                    chargeAttack();
                    break;
                case 3:
                    randomLeap();
                    break;
                case 4:
                    tryPickup();
                    break;
                case 5:
                    landStrike();
                    break;
                case 6:
                    dodgeOrCharge();
                    break;
                case 7:
                    swoopRight();
                    break;
                case 8:
                    swoopLeft();
                    break;
                case 9:
                    dashForward();
                    break;
                case 10:
                    dashBackward();
                    break;
                case 11:
                    retreatStep();
                    break;
                case 12:
                    prepareDrop();
                    break;
                case 13:
                    turnAround();
                    break;
                case 14:
                    fireWave();
                    break;
                case 15:
                    waitSignal();
                    break;
                case 16:
                    spawnVolley();
                    break;
                case 17:
                    throwBurst();
                    break;
                case 18:
                    finishStage();
                    break;
                case 19:
                case 20:
                case 21:
                    updateActive();
                    break;
                case 22:
                    waitRandom();
                    break;
                // Phase 1 returns to state 0 after the counter, any later phase to state 6.
                case 23:
                    if (phase == 1)
                        runRetreat(ANIM_STAND, STATE_SPAWN_A, 0);
                    else
                        runRetreat(ANIM_IDLE_B, STATE_SPAWN_A, 6);
                    break;
                // Phase 1 jumps with the 28 to 30 frames, every other phase with the 31 to 33
                // frames.
                case 24:
                    if (phase == 1)
                        approachTarget(STATE_SPAWN_B, STATE_SPAWN_C, STATE_SPAWN_D);
                    else
                        approachTarget(STATE_SPAWN_E, STATE_SPAWN_F, STATE_SPAWN_G);
                    break;
                case 25:
                    guardRoutine();
                    break;
                case 26:
                    stepGoal();
                    break;
            }

        }
    }

    /**
     * State 26, set by startDeath. Each tick calls updateSpawnTrigger, and the boss moves on to
     * state 18 only when both the current frame and the 8-tick wait from startDeath have finished.
     */
    private void stepGoal() {
        updateSpawnTrigger();
        if (this.isFrameEnded() & this.isWaitExpired()) {
            this.setState(18);
            this.setActionFacing(23, false);
            // Sets up finishStage: animTick is later passed to tryDropItems, and finishStage waits
            // for blinkTimer to reach 0.
            this.animTick = this.scene.maxCombo;
            this.blinkTimer = CharacterBase.defaultCooldown;
            this.velX = 0;
            this.velY = 0;
        } else if (this.isFrameEnded()) {
            // Holds the last frame while the wait runs: a sequence of 6 frames pins frameStep at
            // 5.
            this.frameStep = this.sprite.getSequenceLength(this.frameIndex) - 1;
        }

    }

    /**
     * State 18. Once blinkTimer is 0 it calls updateState, drops items, clears the viewport focus
     * and releases the player's holding flag; while blinkTimer is above 0 it only keeps velX at 0.
     */
    private void finishStage() {
        this.velX = 0;
        if (this.blinkTimer == 0) {
            updateState();
            tryDropItems(-1, this.animStep, this.animTick);
            this.scene.getViewport().clearFocus();
            this.scene.getPlayer().setHolding(false);
        }

    }

    /**
     * State 24, a four-step jump: step 0 launches, step 1 waits until velY is no longer negative,
     * step 2 waits for settled, and step 3 waits 4 ticks before enterState(1).
     */
    private void approachTarget(int fallFrame, int landFrame, int resumeFrame) {
        switch(this.pauseTimer) {
            case 0:
                this.setActionFacing(fallFrame, false);
                if (this.flipped) {
                    // flipped gives a push of +12 pixels, unflipped -12.
                    this.velX = 12288;
                } else {
                    this.velX = -12288;
                }

                // -30720 is 30 pixels; step 1 can only pass once accelY, set to gravity in
                // initFromData, has brought velY back to 0 or above.
                this.velY = -30720;
                ++this.pauseTimer;
                break;
            case 1:
                if (this.velY >= 0) {
                    this.setActionFacing(landFrame, false);
                    ++this.pauseTimer;
                }
                break;
            case 2:
                if (this.settled) {
                    this.setActionFacing(resumeFrame, false);
                    ++this.pauseTimer;
                    this.setWaitTimer(4);
                }
                break;
            case 3:
                if (this.isWaitExpired()) {
                    // Passes through state 23 with pendingState 1, which plays the open frame and
                    // returns to the base state once the 20-tick cooldown has run out.
                    this.enterState(1);
                }
        }

    }

    /**
     * State 23, set up by enterState. Step 0 starts a 20-tick cooldown and blink; pendingState 0
     * plays closedFrame and goes to chargeAttack when it ends, pendingState 1 plays openFrame and
     * returns to state restoreBlink once cooldown has reached 0.
     */
    private void runRetreat(int openFrame, int closedFrame, int restoreBlink) {
        switch(this.pauseTimer) {
            case 0:
                // cooldown keeps canBeHit false even after state 23 is left, until tickTimers has
                // counted these 20 ticks down.
                this.cooldown = 20;
                this.blinkTimer = 20;
                if (this.pendingState == 0) {
                    this.setActionFacing(closedFrame, true);
                }

                ++this.pauseTimer;
                break;
            case 1:
                // Any pendingState other than 0 or 1 leaves the boss waiting in this step.
                switch(this.pendingState) {
                    case 0:
                        if (this.isFrameEnded()) {
                            this.setState(2);
                        }
                        break;
                    case 1:
                        this.setActionFacing(openFrame, true);
                        ++this.pauseTimer;
                }
                break;
            case 2:
                if (this.cooldown <= 0) {
                    this.setState(restoreBlink);
                }
        }

    }

    /**
     * States 19 to 21, the hurt states. Motion stops on the ground or when carried, a finished
     * shake clears attackPhase, waitCounter and pressCount, and when the hurt frame has ended on
     * the ground startAction picks what comes next.
     */
    private void updateActive() {
        switch(this.phase) {
            case 1:
            case 2:
            case 3:
                if (this.settled || this.carried) {
                    this.velX = 0;
                }

                if (this.isShakeExpired()) {
                    this.attackPhase = 0;
                    this.waitCounter = 0;
                    this.pressCount = 0;
                }

                if (this.isFrameEnded() && (this.settled || this.carried)) {
                    this.startAction();
                }
                break;
        }

    }

    /**
     * Phases 1 and 2 go to waitRandom with their idle frame; phase 3 skips state 22 and goes
     * straight into waitSignal.
     */
    private void startAction() {
        if (this.phase != 3) {
            this.setState(22);
        }

        this.velX = 0;
        this.velY = 0;
        switch(this.phase) {
            case 1:
                this.setActionFacing(ANIM_STAND, false);
                break;
            case 2:
                this.setActionFacing(ANIM_IDLE_B, false);
                break;
            case 3:
                this.setActionFacing(ANIM_SIGNAL, false);
                this.setState(15);
                // Writing pauseTimer after setState(15) makes waitSignal start at its step 1,
                // checking the flags from the next tick on.
                this.pauseTimer = 1;
        }

    }

    /**
     * State 22: waits nextBounded(10) ticks, then resumes phase 1 at runDash or phase 2 at
     * dodgeOrCharge.
     */
    private void waitRandom() {
        switch(this.pauseTimer) {
            case 0:
                this.setWaitTimer(ResourceReader.nextBounded(10));
                ++this.pauseTimer;
                break;
            case 1:
                if (this.isWaitExpired()) {
                    switch(this.phase) {
                        case 1:
                            this.setState(1);
                            break;
                        case 2:
                            this.setState(6);
                    }
                }
        }

    }

    /**
     * State 0. pauseTimer is never advanced, so the standing frame is set again on every tick
     * until exitRequested lets the boss run.
     */
    private void idleWait() {
        switch(this.pauseTimer) {
            case 0:
                // exitRequested is private and never goes back to 0 after load. Once onTriggered or
                // onEvent type 1 sets it, every entry into state 0 moves straight on to runDash.
                if (this.exitRequested == 1) {
                    this.setState(1);
                    return;
                }

                this.setActionFacing(ANIM_STAND, false);
            default:
        }
    }

    /**
     * State 1: runs at MOVE_STEP and goes to chargeAttack once isPathBlocked(ANIM_JUMP, 8, 0)
     * reports true; a wall hit during the run leads to throwBurst instead.
     */
    private void runDash() {
        switch(this.pauseTimer) {
            case 0:
                this.setActionFacing(ANIM_RUN, true);
                this.setHorizontalSpeed(MOVE_STEP);
                ++this.pauseTimer;
                break;
            case 1:
                if (this.isPathBlocked(ANIM_JUMP, 8, 0)) {
                    this.setState(2);
                }
        }

    }

    /**
     * State 17, entered when a wall stops runDash or randomLeap. The shoot animation plays
     * shotsLeft times: 2 becomes 1 and the frame restarts through setFrame(frameData), then 0
     * returns to runDash.
     */
    private void throwBurst() {
        switch(this.pauseTimer) {
            case 0:
                this.setActionFacing(ANIM_SHOOT, false);
                this.shotsLeft = 2;
                ++this.pauseTimer;
                break;
            case 1:
                // Contact is tested with collidesWith mode 1; level 2 passes 170 and level 20
                // passes 680, other levels make no call, but attackPhase, waitCounter and
                // pressCount are cleared in every case.
                if (this.collidesWith(this.scene.getPlayer(), 1)) {
                    if (GameMain.levelIndex == 2) {
                        this.scene.getPlayer().requestAttack(170, !this.flipped);
                    } else if (GameMain.levelIndex == 20) {
                        this.scene.getPlayer().requestAttack(680, !this.flipped);
                    }

                    this.attackPhase = 0;
                    this.waitCounter = 0;
                    this.pressCount = 0;
                }

                if (this.isFrameEnded()) {
                    --this.shotsLeft;
                    if (this.shotsLeft > 0) {
                        this.setFrame(this.frameData);
                    } else {
                        this.setState(1);
                    }
                }
        }

    }

    /**
     * State 2: stands still through ANIM_JUMP and pushes the player with dodge on contact, then
     * either leaps away through randomLeap when isPathBlocked(ANIM_JUMP, 11, 0) holds, or stands 5
     * ticks and runs again.
     */
    private void chargeAttack() {
        switch(this.pauseTimer) {
            case 0:
                this.setActionFacing(ANIM_JUMP, true);
                this.setHorizontalSpeed(0);
                ++this.pauseTimer;
                return;
            case 1:
                if (this.collidesWith(this.scene.getPlayer(), 1)) {
                    if (GameMain.levelIndex == 2) {
                        this.scene.getPlayer().dodge(!this.flipped, 170);
                    } else if (GameMain.levelIndex == 20) {
                        this.scene.getPlayer().dodge(!this.flipped, 680);
                    }

                    this.attackPhase = 0;
                    this.waitCounter = 0;
                    this.pressCount = 0;
                }

                if (this.isFrameEnded()) {
                    if (this.isPathBlocked(ANIM_JUMP, 11, 0)) {
                        this.setState(3);
                        return;
                    }

                    this.setWaitTimer(5);
                    this.setActionFacing(ANIM_STAND, false);
                    ++this.pauseTimer;
                }
                break;
            case 2:
                if (this.isWaitExpired()) {
                    this.setState(1);
                }
        }

    }

    /**
     * State 3: runs the other way at -MOVE_STEP for 20 ticks on a roll of 4 or less, otherwise for
     * 40, then returns to runDash.
     */
    private void randomLeap() {
        switch(this.pauseTimer) {
            case 0:
                this.setActionFacing(ANIM_RUN, true);
                this.setHorizontalSpeed(-MOVE_STEP);
                ++this.pauseTimer;
                int roll;
                if ((roll = ResourceReader.nextBounded(10)) <= 4) {
                    this.setWaitTimer(20);
                } else {
                    this.setWaitTimer(40);
                }
            // Case 0 has no break, so the wait is already checked on the tick it is set.
            case 1:
                if (this.isWaitExpired()) {
                    this.setState(1);
                }
        }

    }

    private void dashForward() {
        this.dashBy(MOVE_STEP, 20);
    }

    /**
     * States 9 and 10 share this: ANIM_DASH at the given speed for duration ticks, then back to
     * dodgeOrCharge.
     */
    private void dashBy(int speed, int duration) {
        switch(this.pauseTimer) {
            case 0:
                this.setActionFacing(ANIM_DASH, true);
                this.setHorizontalSpeed(speed);
                ++this.pauseTimer;
                this.setWaitTimer(duration);
                break;
            case 1:
                if (this.isWaitExpired()) {
                    this.setState(6);
                }
        }

    }

    private void dashBackward() {
        this.dashBy(-MOVE_STEP, 20);
    }

    /**
     * State 5, entered when tickTimers starts phase 2; canBeHit is false throughout. After
     * ANIM_WALK ends it hands over to dodgeOrCharge facing with ANIM_IDLE_B.
     */
    private void landStrike() {
        switch(this.pauseTimer) {
            case 0:
                this.setActionFacing(ANIM_WALK, false);
                ++this.pauseTimer;
                break;
            case 1:
                if (this.isFrameEnded()) {
                    this.guardCooldown = 50;
                    this.setState(6);
                    this.setActionFacing(ANIM_IDLE_B, false);
                }
        }

    }

    /**
     * State 11, entered when tickTimers starts phase 3; canBeHit is false while ANIM_WALK plays,
     * after which the phase 3 loop begins at prepareDrop.
     */
    private void retreatStep() {
        switch(this.pauseTimer) {
            case 0:
                this.setActionFacing(ANIM_WALK, false);
                ++this.pauseTimer;
                break;
            case 1:
                if (this.isFrameEnded()) {
                    this.setState(12);
                    this.setActionFacing(ANIM_TURN, false);
                }
        }

    }

    /**
     * State 12, the start of the phase 3 loop. Contact with the player calls requestAttack with 0.
     */
    private void prepareDrop() {
        if (this.collidesWith(this.scene.getPlayer(), 0)) {
            this.scene.getPlayer().requestAttack(0, !this.flipped);
        }

        switch(this.pauseTimer) {
            case 0:
                this.velX = 0;
                this.setActionFacing(ANIM_TURN, true);
                // setState(13) comes before setFrame, so the ANIM_DROP frame replaces the turn
                // frame just set, and turnAround runs from the next tick at speed 10240.
                this.setState(13);
                // getScreenHalf of 1 selects the high-bit form of ANIM_DROP, any other value the
                // plain form.
                if (this.getScreenHalf() == 1) {
                    this.setFrame(ANIM_DROP | Integer.MIN_VALUE);
                    this.setHorizontalSpeed(10240);
                    return;
                }

                this.setFrame(ANIM_DROP);
                this.setHorizontalSpeed(10240);
            default:
        }
    }

    /**
     * State 13. While sliding the boss pushes the player with dodge, once stopped it calls
     * requestAttack, 200 on level 2 and 800 on level 20. clampMove ends the slide at the view edge
     * and a wall ends it through onHitWall*; both lead to fireWave.
     */
    private void turnAround() {
        if (this.velX != 0) {
            if (this.collidesWith(this.scene.getPlayer(), 0)) {
                if (GameMain.levelIndex == 2) {
                    this.scene.getPlayer().dodge(!this.flipped, 200);
                } else if (GameMain.levelIndex == 20) {
                    this.scene.getPlayer().dodge(!this.flipped, 800);
                }
            }
        } else if (this.collidesWith(this.scene.getPlayer(), 0)) {
            if (GameMain.levelIndex == 2) {
                this.scene.getPlayer().requestAttack(200, !this.flipped);
            } else if (GameMain.levelIndex == 20) {
                this.scene.getPlayer().requestAttack(800, !this.flipped);
            }
        }

        switch(this.pauseTimer) {
            case 0:
                if (this.clampMove()) {
                    ++this.pauseTimer;
                }

                if (this.frameStep == 1) {
                    // Shakes the viewport with 8 and 3 while frameStep is 1.
                    this.scene.getViewport().setShake(8, 3);
                    return;
                }

                return;
            case 1:
                this.velX = 0;
                // Reverses facing, then shows ANIM_TURN plain when the new facing is unflipped and
                // in high-bit form when flipped.
                this.flipped = !this.flipped;
                if (!this.flipped) {
                    this.setFrame(ANIM_TURN);
                } else {
                    this.setFrame(ANIM_TURN | Integer.MIN_VALUE);
                }

                this.setState(14);
            default:
        }
    }

    /**
     * State 14: ANIM_FIRE with contact values 195 or 780; spawnPair launches two helpers at
     * frameStep 16, and when the frame ends the boss waits in state 15 with ANIM_SIGNAL.
     */
    private void fireWave() {
        if (this.collidesWith(this.scene.getPlayer(), 0)) {
            if (GameMain.levelIndex == 2) {
                this.scene.getPlayer().requestAttack(195, !this.flipped);
            } else if (GameMain.levelIndex == 20) {
                this.scene.getPlayer().requestAttack(780, !this.flipped);
            }
        }

        switch(this.pauseTimer) {
            case 0:
                this.setActionFacing(ANIM_FIRE, false);
                ++this.pauseTimer;
                break;
            case 1:
                // spawnPair runs on each tick for which frameStep equals 16.
                if (this.frameStep == 16) {
                    this.spawnPair();
                }

                if (this.isFrameEnded()) {
                    this.setState(15);
                    this.setActionFacing(ANIM_SIGNAL, false);
                }
        }

    }

    /**
     * State 15, one of the two phase 3 states canBeHit allows. Step 0 only advances; step 1 waits
     * for hitUp and hitDown both true, sets defeated and moves to spawnVolley with ANIM_GUARD.
     */
    private void waitSignal() {
        switch(this.pauseTimer) {
            case 0:
                ++this.pauseTimer;
                break;
            case 1:
                if (this.hitUp && this.hitDown) {
                    this.defeated = true;
                    this.setState(16);
                    this.setActionFacing(ANIM_GUARD, false);
                }
        }

    }

    /**
     * Spawns two sprite-80 actors near the boss, hands each one this boss through onMessage and
     * starts them with accelY 0 and holding set; the second is set up only if the first spawned.
     */
    private void spawnPair() {
        Actor first = this.scene.spawnSprite(80, -1);
        Actor second = this.scene.spawnSprite(80, -1);
        // The four hit flags and defeated are cleared only when the first actor exists, so a
        // failed spawn keeps their previous values.
        if (first != null) {
            this.defeated = false;
            this.hitLeft2 = false;
            this.hitRight2 = false;
            this.hitDown = false;
            this.hitUp = false;
            this.scene.addToDraw(first);
            first.onMessage(this);
            // Unflipped, first starts 17 pixels (17408) to the positive side with velX 8192;
            // flipped mirrors both signs and uses -2147483633, which is 15 with the sign bit set.
            if (!this.flipped) {
                first.setFrame(15);
                first.posX = this.posX + 17408;
                first.velX = 8192;
            } else {
                first.setFrame(-2147483633);
                first.posX = this.posX - 17408;
                first.velX = -8192;
            }

            // first gets velY -12288 and second +8192; both start 36 pixels (36864) above posY.
            first.velY = -12288;
            first.posY = this.posY - 36864;
            ((Hero)first).startRide(first.posX, first.posY);
            first.accelY = 0;
            first.fallState = 1;
            first.moveState = 0;
            first.mainState = 1;
            first.setHolding(true);
            // second sits 40 pixels out with velX 12288 and frame 16, or -2147483632, 16 with the
            // sign bit set, when flipped.
            if (second != null) {
            this.scene.addToDraw(second);
            second.onMessage(this);
            if (!this.flipped) {
                second.setFrame(16);
                second.posX = this.posX + 40960;
                second.velX = 12288;
            } else {
                second.setFrame(-2147483632);
                second.posX = this.posX - 40960;
                second.velX = -12288;
            }

            second.posY = this.posY - 36864;
            ((Hero)second).startRide(second.posX, second.posY);
            second.accelY = 0;
            second.velY = 8192;
            second.fallState = 1;
            second.moveState = 0;
            second.mainState = 1;
            second.setHolding(true);
            }
        }
    }

    /**
     * State 16. Step 0 waits for ANIM_GUARD from waitSignal to end, then starts ANIM_VOLLEY, a 39
     * and 3 shake and six effects. Step 1 calls spawnSideShots each time the 10-tick wait expires,
     * 5 rounds in about 50 ticks. Step 2 stops the effects and restarts the loop at prepareDrop.
     */
    private void spawnVolley() {
        if (this.collidesWith(this.scene.getPlayer(), 0)) {
            if (GameMain.levelIndex == 2) {
                this.scene.getPlayer().dodge(!this.flipped, 190);
            } else if (GameMain.levelIndex == 20) {
                this.scene.getPlayer().dodge(!this.flipped, 760);
            }
        }

        switch(this.pauseTimer) {
            case 0:
                if (this.isFrameEnded()) {
                    ++this.pauseTimer;
                    this.roundsLeft = 5;
                    this.setActionFacing(ANIM_VOLLEY, false);
                    this.setWaitTimer(10);
                    this.scene.getViewport().setShake(39, 3);
                    this.initEffects();
                }
                break;
            case 1:
                if (this.isWaitExpired()) {
                    this.spawnSideShots();
                    --this.roundsLeft;
                    if (this.roundsLeft <= 0) {
                        ++this.pauseTimer;
                    } else {
                        this.setWaitTimer(10);
                    }
                }
                break;
            case 2:
                if (this.isWaitExpired()) {
                    this.stopEffects();
                    this.setState(12);
                    this.setActionFacing(ANIM_TURN, false);
                }
        }

    }

    /**
     * Two sprite-80 actors with frame 19 leave at the boss's height 16 pixels to each side, moving
     * apart at 10240 with accelY 0. They are added to the draw list only when both spawned.
     */
    private void spawnSideShots() {
        Actor leftShot = this.scene.spawnSprite(80, -1);
        Actor rightShot = this.scene.spawnSprite(80, -1);
        if (leftShot != null && rightShot != null) {
            this.scene.addToDraw(leftShot);
            this.scene.addToDraw(rightShot);
            leftShot.setFrame(19);
            rightShot.setFrame(19);
            leftShot.accelY = 0;
            leftShot.velX = -10240;
            leftShot.velY = 0;
            leftShot.posX = this.posX - 16384;
            leftShot.posY = this.posY;
            rightShot.accelY = 0;
            rightShot.velX = 10240;
            rightShot.velY = 0;
            rightShot.posX = this.posX + 16384;
            rightShot.posY = this.posY;
        }

    }

    /**
     * State 6, the hub of phase 2; it decides in a single tick and never advances pauseTimer.
     */
    private void dodgeOrCharge() {
        int roll;
        switch(this.pauseTimer) {
            case 0:
                this.velX = 0;
                this.setActionFacing(ANIM_IDLE_B, true);
                // 131072 is 128 px. guardRoutine can only be chosen once guardCooldown has run out,
                // which is 50 ticks after landStrike or startRide.
                if (this.isPlayerInRange(131072)) {
                    // A roll under 5 with guardCooldown spent picks guardRoutine; otherwise swoop
                    // kind 7.
                    if ((roll = ResourceReader.nextBounded(10)) < 5 && this.guardCooldown <= 0) {
                        this.setState(25);
                        return;
                    }

                    this.setState(7);
                    return;
                }

                // A player out of range gets swoop kind 8.
                this.setState(8);
        }

    }

    /**
     * State 25. After ANIM_WALK ends the boss sets finished and spawnRow drops six objects; it
     * then waits hidden in step 2 with frameStep pinned at 0 until startRide clears finished,
     * after which contact calls requestAttack with 180 or 720 and the frame's end returns it to
     * dodgeOrCharge.
     */
    private void guardRoutine() {
        this.velX = 0;
        switch (this.pauseTimer) {
            case 0:
                this.setActionFacing(ANIM_WALK, false);
                ++this.pauseTimer;
                break;
            case 1:
                if (this.isFrameEnded()) {
                    this.finished = true;
                    ++this.pauseTimer;
                    this.spawnRow();
                }
                break;
            case 2:
                if (this.finished) {
                    this.frameStep = 0;
                    return;
                }

                if (this.collidesWith(this.scene.getPlayer(), 0)) {
                    if (GameMain.levelIndex == 2) {
                        this.scene.getPlayer().requestAttack(180, !this.flipped);
                    } else if (GameMain.levelIndex == 20) {
                        this.scene.getPlayer().requestAttack(720, !this.flipped);
                    }
                }

                if (this.isFrameEnded()) {
                    this.setState(6);
                }
        }
    }

    // Drops six objects across the screen; one of them, picked at random, reports back to the boss.
    private void spawnRow() {
        int chosen = ResourceReader.nextBounded(6);
        GameCanvas viewport;
        int left = (viewport = this.scene.getViewport()).cameraX;
        int top = viewport.cameraY;
        for(int i = 0; i < 6; ++i) {
            Actor drop;
            if ((drop = this.scene.spawnSprite(80, -1)) != null) {
                this.scene.addToDraw(drop);
                ((Hero)drop).pauseTimer = 2;
                if (chosen == i) {
                    ((Hero)drop).ready = true;
                    drop.onMessage(this);
                } else {
                    ((Hero)drop).ready = false;
                }

                // Drops are 40 pixels apart starting 20 pixels into the view: i = 0 lands at
                // cameraX + 20 px and i = 5 at cameraX + 220 px, inside the 240 pixel width.
                drop.posX = 20480 + left + 40960 * i;
                drop.posY = top;
                drop.velX = 0;
                drop.velY = 8192;
                drop.accelY = 5120;
                drop.mainState = 1;
                drop.setFrame(12);
                // i % 4 staggers the animations, giving start steps 0, 1, 2, 3, 0, 1.
                drop.frameStep = i % 4;
            }
        }

    }

    /**
     * Throws one sprite-80 object from 40 pixels in front of the boss (on the side flipped
     * selects) and 20 pixels above it, with accelY 5120 and velY -16384; kind 7 gives a horizontal
     * speed of 8192 and any other kind 16384.
     */
    private void spawnSideEffect(int kind) {
        Actor shot;
        if ((shot = this.scene.spawnSprite(80, -1)) != null) {
            this.scene.addToDraw(shot);
            ((Hero)shot).pauseTimer = 0;
            ((Hero)shot).ready = false;
            if (this.flipped) {
                shot.posX = this.posX - 40960;
            } else {
                shot.posX = this.posX + 40960;
            }

            shot.posY = this.posY - 20480;
            shot.accelY = 5120;
            shot.mainState = 1;
            if (!this.flipped) {
                shot.setFrame(12);
                if (kind == 7) {
                    shot.velX = 8192;
                    shot.velY = -16384;
                    return;
                }

                shot.velX = 16384;
                shot.velY = -16384;
                return;
            }

            shot.setFrame(-2147483636);
            if (kind == 7) {
                shot.velX = -8192;
                shot.velY = -16384;
                return;
            }

            shot.velX = -16384;
            shot.velY = -16384;
        }

    }

    /**
     * States 7 and 8. spawnSideEffect fires while frameStep is 5; at the end kind 7 always goes to
     * dashBackward, while kind 8 goes to dashForward on a roll of 4 or less and to dashBackward
     * otherwise.
     */
    private void swoop(int kind) {
        switch(this.pauseTimer) {
            case 0:
                ++this.pauseTimer;
                this.setActionFacing(ANIM_SWOOP, true);
                return;
            case 1:
                if (this.frameStep == 5) {
                    this.spawnSideEffect(kind);
                }

                if (this.isFrameEnded()) {
                    if (kind == 8) {
                        int roll;
                        if ((roll = ResourceReader.nextBounded(10)) <= 4) {
                            this.setState(9);
                            return;
                        }

                        this.setState(10);
                        return;
                    }

                    this.setState(10);
                }
        }

    }

    private void swoopRight() {
        this.swoop(7);
    }

    private void swoopLeft() {
        this.swoop(8);
    }

    /**
     * Only sets the flag; it takes effect the next time idleWait runs its step 0.
     */
    protected final void onTriggered() {
        this.exitRequested = 1;
    }

    /**
     * In state 13 the slide ends and fireWave starts with plain ANIM_TURN; in runDash or
     * randomLeap the boss stops and throws (state 17); states 19 to 21 and 24 ignore the wall; any
     * other state switches to the plain form of its frame and reverses velX.
     */
    protected final void onHitWallLeft() {
        if (this.state == 13) {
            this.velX = 0;
            this.setFrame(ANIM_TURN);
            this.setState(14);
        } else {
            if (this.state != 1 && this.state != 3) {
                if (this.state != 19 && this.state != 20 && this.state != 21) {
                    if (this.state != 24) {
                        if (this.frameData != this.frameIndex) {
                            this.setFrame(this.frameIndex);
                        }

                        this.velX = -this.velX;
                    }

                }
            } else {
                this.setState(17);
                this.setFrame(this.frameIndex);
                this.velX = 0;
            }
        }
    }

    /**
     * Mirror of onHitWallLeft, using the high-bit form of each frame instead of the plain one.
     */
    protected final void onHitWallRight() {
        if (this.state == 13) {
            this.velX = 0;
            this.setFrame(ANIM_TURN | Integer.MIN_VALUE);
            this.setState(14);
        } else {
            if (this.state != 1 && this.state != 3) {
                if (this.state != 19 && this.state != 20 && this.state != 21) {
                    if (this.state != 24) {
                        if (this.frameData != (this.frameIndex | Integer.MIN_VALUE)) {
                            this.setFrame(this.frameIndex | Integer.MIN_VALUE);
                        }

                        this.velX = -this.velX;
                    }

                }
            } else {
                this.setState(17);
                this.setFrame(this.frameIndex | Integer.MIN_VALUE);
                this.velX = 0;
            }
        }
    }

    /**
     * Type 0 forces whatever state value holds, which tickTimers uses for the phase changes; type
     * 1 sets exitRequested and goes to idleWait, which then moves on to runDash. Other types do
     * nothing.
     */
    public final void onEvent(int type, int value, int extra) {
        switch(type) {
            case 0:
                this.setState(value);
                break;
            case 1:
                this.exitRequested = 1;
                this.setState(0);
        }

    }

    // Stops horizontal movement at the edges of the 240 pixel wide view.
    protected final boolean clampMove() {
        GameCanvas viewport = this.scene.getViewport();
        if (this.velX > 0) {
            // Example with cameraX 0, boxRight 20, posX 185 px (189440) and velX 6144: edge =
            // 189440 + 20480 + 6144 = 216064 reaches limit 245760 - 32768 = 212992, so velX
            // becomes 212992 - 20480 - 189440 = 3072 and the right edge stops 32 pixels inside the
            // view.
            int edge = this.posX + (this.boxRight << 10) + this.velX;
            int limit = viewport.cameraX + (240 << 10) - 32768;
            if (edge >= limit) {
                this.velX = limit - (this.boxRight << 10) - this.posX;
                return true;
            }
        } else if (this.velX < 0) {
            int edge = this.posX + (this.boxLeft << 10) + this.velX;
            // The left limit mirrors it 32 pixels right of cameraX; a true return is what lets
            // turnAround move to its step 1.
            int limit = viewport.cameraX + 32768;
            if (edge <= limit) {
                this.velX = limit - (this.boxLeft << 10) - this.posX;
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the effects active and re-randomises every slot, so each volley starts with fresh
     * positions and delays.
     */
    private void initEffects() {
        this.effectsActive = true;
        this.effectCount = 6;
        if (this.effects == null) {
            this.effects = new int[this.effectCount][3];
        }
        for (int i = 0; i < this.effects.length; i++) {
            this.resetEffect(i);
        }
    }

    // Each effect holds a frame counter (negative means delayed) and a position inside the boss bounds.
    private void resetEffect(int index) {
        int originX = 0;
        int originY = 0;
        int width = Math.abs(this.boxRight);
        int height = Math.abs(this.boxTop);
        // Java % keeps the sign of the left operand. A negative nextInt therefore puts offsetX
        // left of posX. A zero boxRight makes width 0, and % then throws ArithmeticException.
        int offsetX = ResourceReader.nextRandom() % width;
        int offsetY = ResourceReader.nextBounded(height - 15);
        int delay = ResourceReader.nextBounded(4);
        // The counter starts at minus the delay, so a delay of 3 keeps the effect hidden for three
        // draws before frame 0.
        this.effects[index][0] = -delay;
        // Offsets are in pixels and shifted into fixed point; y is placed above posY by offsetY.
        this.effects[index][1] = this.posX + (offsetX << 10);
        this.effects[index][2] = this.posY - (offsetY << 10);
    }

    private void stopEffects() {
        this.effectsActive = false;
    }

    /**
     * Draws and advances the effects from paint, so they step once per draw call rather than once
     * per stopMoving tick.
     */
    private void drawEffects(Graphics graphics, int cameraX, int cameraY) {
        if (!this.effectsActive) {
            return;
        }
        int drawnX = 0;
        int drawnY = 0;
        for (int i = 0; i < this.effects.length; i++) {
            int screenX = (this.effects[i][1] >> 10) - cameraX;
            int screenY = (this.effects[i][2] >> 10) - cameraY;
            if (this.effects[i][0] >= 0) {
                SpriteData.getSprite(80).drawSprite(graphics, screenX, screenY, 14, this.effects[i][0], 0);
            }
            this.effects[i][0] = this.effects[i][0] + 1;
            // Past the last frame of sequence 14 the slot gets a new delay and position, so the
            // six effects keep looping until stopEffects.
            if (this.effects[i][0] > SpriteData.getSprite(80).getSequenceLength(14) - 1) {
                this.resetEffect(i);
            }
        }
    }

    /**
     * Draws nothing at all while finished is true; otherwise the body first and the effects over
     * it.
     */
    public final void paint(Graphics graphics, int cameraX, int cameraY) {
        if (this.finished) {
            return;
        }
        super.draw(graphics, cameraX, cameraY);
        this.drawEffects(graphics, cameraX, cameraY);
    }

    /**
     * Runs at the start of each dispatched tick, before the state handler, so a phase change made
     * here sets the state that same handler call runs.
     */
    private void tickTimers() {
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        if (this.guardCooldown > 0) {
            --this.guardCooldown;
        }
        ++this.animTick3;
        if (this.animTick3 >= 10) {
            this.animTick3 = 0;
        }
        // Below two thirds of health the boss enters its second phase.
        if (this.health < this.maxHealth * 2 / 3) {
            // Runs once, when startItem is not negative and the player is not busy. The boss id
            // goes into the first zero slot of this.stage.pauseImages, and zero marks a free slot.
            // If no slot is zero, the id is not recorded.
            if (this.startItem >= 0 && this.itemSpawned == 0 && this.scene.getPlayer().state == 0) {
                this.scene.spawnSprite(this.startItem, -1);
                this.itemSpawned = 1;
                for (int i = 0; i < this.stage.pauseImages.length; i++) {
                    if (this.stage.pauseImages[i] == 0) {
                        this.stage.pauseImages[i] = this.slot;
                        break;
                    }
                }
            }
            // A negative startItem moves phase 1 to phase 2 once, entering landStrike (state 5)
            // through onEvent.
            if (this.startItem < 0) {
                if (this.phase == 1) {
                    this.velX = 0;
                    this.setActionFacing(ANIM_IDLE_B, true);
                    this.phase = 2;
                    this.onEvent(0, 5, 0);
                }
            } else if (this.scene.getPlayer().state == 0) {
                GameMain.scrollLock = 0;
                this.setActionFacing(ANIM_IDLE_B, true);
            }
        }
        // Below one third of health the boss enters its last phase.
        if (this.health < this.maxHealth / 3 && this.phase == 2) {
            this.velX = 0;
            this.setActionFacing(ANIM_TURN, true);
            this.phase = 3;
            this.onEvent(0, 11, 0);
        }
    }

    /**
     * Main damage path from player attacks, ignored while canBeHit is false. It may counter
     * without damage, otherwise damages and then dies, clamps health, or plays the phase's hurt
     * reaction through applyHit.
     */
    protected final void applyCollision(int hitKind, int hitX, int hitY, int attackType) {
        if (!this.canBeHit()) {
            return;
        }
        // When the player is not mid-action, attack types 1, 4 and 13 are countered without damage
        // on a roll of 15 or less from nextBounded(100): phase 1 goes to enterState(0) unless
        // already showing GUARD_A, phase 2 to guardRoutine unless showing GUARD_B.
        if (!this.scene.getPlayer().isActing()) {
            if (this.phase == 1) {
                int roll;
                if (this.frameIndex != STATE_GUARD_A && (roll = ResourceReader.nextBounded(100)) <= 15 && (attackType == 4 || attackType == 1 || attackType == 13)) {
                    this.enterState(0);
                    return;
                }
            } else {
                int roll;
                if (this.phase == 2 && this.frameIndex != STATE_GUARD_B && (roll = ResourceReader.nextBounded(100)) <= 15 && (attackType == 4 || attackType == 1 || attackType == 13)) {
                    this.setState(25);
                    return;
                }
            }
        }
        this.applyDamage(this.scene.getPlayer().computeDamage(), this.scene.getPlayer().computeAttackValue());
        // In phase 3 with either side flag set, the damage stands but no death check or reaction
        // follows.
        if (this.phase == 3 && (this.hitRight2 || this.hitLeft2)) {
            return;
        }
        if (this.health <= 0) {
            if (this.phase == 3) {
                ComboFighter target;
                // Either death call produces the same result, because startDeath takes its facing
                // from flipBits.
                if ((target = this.getPlayer()).posX < this.posX) {
                    this.startDeath(true);
                    return;
                }
                this.startDeath(false);
                return;
            }
            // Phases 1 and 2 cannot be killed here; health is clamped to 1, so only phase 3
            // reaches startDeath through this path.
            this.health = 1;
            return;
        }
        switch (this.phase) {
            case 1:
                this.applyHit(hitKind, STATE_ROAR, STATE_GUARD_A, STATE_ATTACK_A, 19, attackType);
                return;
            case 2:
                this.applyHit(hitKind, STATE_FLY_A, STATE_GUARD_B, STATE_ATTACK_B, 20, attackType);
                return;
            case 3:
                this.applyHit(hitKind, STATE_FLY_B, STATE_RETREAT, STATE_ATTACK_C, 21, attackType);
                break;
            default:
                break;
        }
    }

    /**
     * Picks the reaction frame for one hit; the frame is left alone when the stun frame already
     * shows. hitKind 1 shows hitFrame; other kinds set a 20-tick stun and choose between
     * guardFrame and hitFrame from advanceWait and attackPhase. Unless the spawnFlag branch
     * returns, the boss ends in hurtState with velX 0.
     */
    private void applyHit(int hitKind, int stunFrame, int guardFrame, int hitFrame, int hurtState, int attackType) {
        if (this.frameIndex != stunFrame) {
            switch (hitKind) {
                case 1:
                    {
                        this.advanceWait(attackType);
                        this.setActionWithFlip(hitFrame, true);
                        break;
                    }
                default:
                    this.setStunTimer(20);
                    if (this.advanceWait(attackType)) {
                        // spawnFlag above 50 while the guard frame shows resets spawnFlag and, in
                        // phases 1 and 2 outside attackPhase 1, starts approachTarget; either way
                        // the hurt state is skipped.
                        if (this.spawnFlag > 50 && this.frameIndex == guardFrame) {
                            this.spawnFlag = 0;
                            if (this.phase == 1 && this.attackPhase != 1) {
                                this.setState(24);
                                return;
                            }
                            if (this.phase == 2 && this.attackPhase != 1) {
                                this.setState(24);
                            }
                            return;
                        }
                        this.setActionWithFlip(guardFrame, true);
                        break;
                    }
                    // In phase 3 with attackPhase 1 the frame is left as it is.
                    if (this.attackPhase == 1) {
                        if (this.phase != 1 && this.phase != 2) {
                            break;
                        }
                        this.setActionWithFlip(guardFrame, true);
                        if (this.advanceRelease(attackType)) {
                            this.setState(0);
                            this.attackPhase = 0;
                            this.waitCounter = 0;
                            this.pressCount = 0;
                        }
                        break;
                    }
                    this.setActionWithFlip(hitFrame, true);
                    break;
            }
        }
        this.setState(hurtState);
        this.velX = 0;
    }

    /**
     * Stops the boss, stores the branch for runRetreat and clears the combo counters; the 20-tick
     * cooldown itself starts in runRetreat's step 0.
     */
    private void enterState(int pendingState) {
        this.setState(23);
        this.velX = 0;
        this.velY = 0;
        this.waitCounter = 0;
        this.pendingState = pendingState;
        this.attackPhase = 0;
        this.waitCounter = 0;
        this.pressCount = 0;
    }

    /**
     * Second damage path: unlike applyCollision it kills the boss in any phase at zero health, and
     * in phases 1 and 2 answers each surviving hit with approachTarget; phase 3 only takes the
     * damage.
     */
    public final void onHit(boolean fromLeft, int x, int y) {
        if (!this.canBeHit()) {
            return;
        }
        this.applyDamage(this.scene.getPlayer().computeDamage(), this.scene.getPlayer().computeAttackValue());
        if (this.health <= 0) {
            ComboFighter target;
            if ((target = this.getPlayer()).posX < this.posX) {
                this.startDeath(true);
            } else {
                this.startDeath(false);
            }
            return;
        }
        if (this.phase != 1 && this.phase != 2) {
            if (this.phase == 3) {
                return;
            }
            return;
        }
        this.setState(24);
    }

    /**
     * Enters state 26 and runs initSpawn only on the first call; later calls while dying only
     * restart the 8-tick wait and the frame, which pushes back stepGoal's hand-over to
     * finishStage.
     */
    private void startDeath(boolean fromLeft) {
        if (this.state != 26) {
            this.setState(26);
            this.initSpawn();
        }
        this.setWaitTimer(8);
        this.setFrame(STATE_RETREAT | this.flipBits);
    }

    /**
     * Always false here, so onTick is gated by canBeHit alone.
     */
    protected final boolean isInvulnerable() {
        return false;
    }

    /**
     * Applies the given horizontal speed only while the boss is hittable, alive and not in phase
     * 3.
     */
    protected final void beginAttackChain(int speed) {
        if (!this.canBeHit()) {
            return;
        }
        if (this.health > 0 && this.phase != 3) {
            this.velX = speed;
        }
    }

    /**
     * Damages the boss and puts it into its phase's hurt state, with the roar frame in phases 1
     * and 2 and FLY_B in phase 3.
     */
    public final void onTick() {
        if (this.isInvulnerable()) {
            return;
        }
        if (!this.canBeHit()) {
            return;
        }
        this.applyDamage(this.scene.getPlayer().computeDamage(), this.scene.getPlayer().computeAttackValue());
        switch (this.phase) {
            case 1:
                this.setFrame(STATE_ROAR | this.flipBits);
                this.setState(19);
                break;
            case 2:
                this.setFrame(STATE_ROAR | this.flipBits);
                this.setState(20);
                break;
            case 3:
                this.setFrame(STATE_FLY_B | this.flipBits);
                this.setState(21);
                break;
            default:
                break;
        }
        this.velX = 0;
    }

    /**
     * Hittable only when not finished, not in states 4, 5, 11, 23, 24 or 25, not showing a hurt
     * frame and with cooldown spent; phase 3 further allows only waitSignal (15) and the hurt
     * state 21.
     */
    protected final boolean canBeHit() {
        if (!this.finished && this.state != 4) {
            if (this.frameIndex != STATE_HURT_A && this.frameIndex != STATE_HURT_B && this.frameIndex != STATE_HURT_C && this.state != 23 && this.cooldown <= 0 && this.state != 24 && this.state != 5 && this.state != 11 && this.state != 25
                    && (this.phase != 3 || this.state == 15 || this.state == 21)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * True only in phase 1's hurt state 19 or phase 2's hurt state 20.
     */
    public final boolean isAttackReady() {
        if (this.phase == 1) {
            if (this.state == 19) {
                return true;
            }
            return false;
        }
        if (this.phase == 2) {
            if (this.state == 20) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Shows the phase's ATTACK frame and hurt state in phases 1 and 2 and leaves phase 3 alone;
     * the health check below stops only negative values, so health 0 still flinches.
     */
    protected final void flinch() {
        if (!this.canBeHit()) {
            return;
        }
        if (this.health < 0) {
            return;
        }
        if (this.phase == 1) {
            if (this.frameIndex != STATE_ATTACK_A) {
                this.setFrame(STATE_ATTACK_A | this.flipBits);
            }
            this.setState(19);
            return;
        }
        if (this.phase == 2) {
            if (this.frameIndex != STATE_ATTACK_B) {
                this.setFrame(STATE_ATTACK_B | this.flipBits);
            }
            this.setState(20);
        }
    }

    /**
     * Same rules as canBeHit except that state 4, state 24 and the hurt frames do not lock;
     * finished always locks.
     */
    protected final boolean isActionLocked() {
        if (this.finished) {
            return true;
        }
        if (this.state != 23 && this.cooldown <= 0 && this.state != 5 && this.state != 11 && this.state != 25 && (this.phase != 3 || this.state == 15 || this.state == 21)) {
            return false;
        }
        return true;
    }

    /**
     * Phase 3 reports not visible, every other phase visible.
     */
    protected final boolean isVisibleNow() {
        if (this.phase == 3) {
            return false;
        }
        return true;
    }

    /**
     * Targetable unless finished, in states 5, 11, 24 or 25, or in phase 3 outside states 15 and
     * 21; cooldown and state 23 play no part here.
     */
    protected final boolean canBeTargeted() {
        if (this.finished) {
            return false;
        }
        if (this.state != 24 && this.state != 5 && this.state != 11 && this.state != 25 && (this.phase != 3 || this.state == 15 || this.state == 21)) {
            return true;
        }
        return false;
    }

    /**
     * Brings a hidden boss back: moves it to x, restarts the 50-tick guardCooldown and clears
     * finished, which lets guardRoutine's step 2 carry on.
     */
    public final void startRide(int x, int y) {
        this.posX = x;
        this.guardCooldown = 50;
        this.finished = false;
    }

    public final int getPhase() {
        return this.phase;
    }

    /**
     * State 4, set by initFromData. The boss holds still facing its current frame; when the player
     * touches it, is idle and getKeyState returns 16, it spawns itemId and clears the keys. The
     * state is not changed here.
     */
    private void tryPickup() {
        this.velX = 0;
        this.setActionFacing(this.frameIndex, true);
        ComboFighter player = this.scene.getPlayer();
        int key;
        if (this.collidesWith(player, 0) && (key = this.stage.engine.getKeyState()) == 16 && player.isIdle()) {
            this.scene.spawnSprite(this.itemId, -1);
            this.stage.engine.clearKeys();
            this.stage.releaseKeys();
        }
    }

    /**
     * Contact pushes the player with dodge (170 or 680); the frame is set only when frameIndex
     * differs, with mirrored 1 choosing the high-bit form, and the result tells whether the frame
     * has ended.
     */
    protected final boolean setPose(int frame, int mirrored) {
        if (this.collidesWith(this.scene.getPlayer(), 1)) {
            if (GameMain.levelIndex == 2) {
                this.scene.getPlayer().dodge(!this.flipped, 170);
            } else if (GameMain.levelIndex == 20) {
                this.scene.getPlayer().dodge(!this.flipped, 680);
            }
        }
        if (this.frameIndex != frame) {
            if (mirrored == 1) {
                this.setFrame(frame | Integer.MIN_VALUE);
            } else {
                this.setFrame(frame);
            }
        }
        if (this.isFrameEnded()) {
            return true;
        }
        return false;
    }
}
