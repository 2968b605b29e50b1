/*
 * Drives one enemy as a state machine, with hit strengths and health set per type for types 21, 22
 * and 30. stopMoving is the per-tick entry: it counts cooldown down and dispatches on state, and
 * each handler uses pauseTimer as its own sub-step, which setState zeroes on every real change.
 * initFromData leaves the enemy in state 14, and activate moves it to state 0. From there the
 * cycle runs approach (0), burst (6), then either a thrown effect (5) or a fast dash (7), a walk
 * (1), a close attack (2) and back to 0. onHit and applyCollision apply the player's damage and
 * hit reactions, and at zero health enterHurt leads through states 13 and 12 to drops, camera
 * release and the return of input.
 */
package com.obvilio.game;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteData;
import com.obvilio.util.ResourceReader;

public final class PlayerSprite extends CharacterBase {

    /**
     * Horizontal distance for the proximity check in updateIntro. It starts at 92160, which is 90
     * units at the <<10 scale that clampToMap uses, and is set to 0x2d000 (180 units) once the
     * approach triggers.
     */
    private int targetRange;
    /**
     * Stays 0 until the first approach. resetAttack clears it, and its callers then set 1, so the
     * next state-0 visit skips the proximity test and arms a 20 wait instead.
     */
    private int phase;
    /**
     * The effect spawned by updateCarry. It moves with the enemy, is removed when the dash or wait
     * ends, and is released by applyCollision when the enemy is hit in state 10. It can be null.
     */
    Actor linkedBullet;
    /**
     * Drives the alternation in rollChance for types other than 21 and 22.
     */
    private int alternateCounter;
    /**
     * Gates updateIntro. It is set by onTriggered and activate, and cleared by initFromData and
     * disableControl.
     */
    private boolean started;

    public PlayerSprite(int type, SpriteData spriteData) {
        super(type, spriteData);
        targetRange = 92160;
        alternateCounter = 0;
    }

    /**
     * Runs once per tick despite the name. It counts cooldown toward 0, which isVisibleNow reads,
     * then runs the handler of the current state; unlisted states do nothing.
     */
    public final void stopMoving() {
        if (cooldown > 0) {
            cooldown--;
        }
        switch (state) {
            case 0: {
                updateIntro();
                break;
            }

            case 13: {
                checkLanding();
                break;
            }

            case 1:
            {
                updateRise();
                break;
            }

            case 11:
            {
                updateShoot();
                break;
            }

            case 12:
            {
                finishRound();
                break;
            }

            case 5:
            {
                spawnWeapon();
                break;
            }
            case 14:
            {
                updateEnd();
                break;
            }
            case 6:
            {
                updateBurst();
                break;
            }
            case 7:
            {
                updateCarry();
                break;
            }
            case 2:
            {
                updateRepeatAttack();
                break;
            }
            case 3:
            {
                updateHover();
                break;
            }
            case 10:
            {
                updateWait();
                break;
            }
        }
    }

    /**
     * State 13, the defeat sequence. When the wait set by enterHurt expires on an ended frame, it
     * moves to state 12 with action 14, records the scene frame count and starts blinkTimer.
     */
    private void checkLanding() {
        updateSpawnTrigger();
        if ((isFrameEnded() & isWaitExpired())) {
            setState(12);
            setActionFacing(14, false);
            animTick = scene.frameCount;
            blinkTimer = CharacterBase.defaultCooldown;
            velX = 0;
            velY = 0;
        } else if (isFrameEnded()) {
            // Holds the last step of the sequence instead of looping while the wait runs.
            frameStep = sprite.getSequenceLength(frameIndex) - 1;
        }
    }

    /**
     * State 12. Once blinkTimer is 0, it passes drops to tryDropItems, clears the camera focus set
     * by lockCamera, clears started and the input lock, and releases the player's hold.
     */
    private void finishRound() {
        velX = 0;
        if (blinkTimer == 0) {

            updateState();
            tryDropItems(-1, animStep, animTick);
            scene.getViewport().clearFocus();
            disableControl();
            scene.getPlayer().setHolding(false);
        }
    }

    /**
     * State 11, entered from onHit. When hit frame 12 or 15 ends, it switches to frame 13. Once
     * grounded on frame 13, it takes frame 14 and spawns a following type-80 Hero, and when frame
     * 14 ends it returns to state 0 with phase 1.
     */
    private void updateShoot() {
        Hero h;

        switch (frameIndex) {

            case 13: {
                if (settled || carried) {
                    velX = 0;
                    setFrame(14 | flipBits);
                    if ((h = (Hero) scene.spawnSprite(80, -1)) != null) {
                        h.posX = posX;
                        h.posY = posY;
                        h.setFrame(1);
                        h.setFollower(this);
                    }
                }
                break;
            }
            case 14: {
                if (isFrameEnded()) {
                    resetAttack();
                    phase = 1;
                }
                break;
            }
            // Case 15 has no break, but it falls into default, which only breaks.
            case 12:
            case 15:
            {
                if (isFrameEnded()) {
                    setFrame(13 | flipBits);
                }
            }
            default: {
                break;
            }
        }
    }

    /**
     * Returns to state 0 with action kind 9 and phase 0. Callers that want to skip the approach
     * set phase to 1 afterwards.
     */
    private final void resetAttack() {
        setState(0);
        velX = 0;
        phase = 0;
        actionKind = 9;
    }

    /**
     * State 3, assigned directly by applyCollision and onTick. It stops horizontal motion when
     * grounded and clears the attack counters once the shake timer expires. When the frame ends on
     * the ground, it returns to state 0 with phase 1.
     */
    private void updateHover() {
        if (settled || carried) {
            velX = 0;
        }
        if (isShakeExpired())
        {
            attackPhase = 0;
            waitCounter = 0;
            pressCount = 0;
        }
        if (isFrameEnded() && (settled || carried)) {
            resetAttack();
            phase = 1;
        }
    }

    /**
     * State 0. pauseTimer is the sub-step: step 0 arms a wait, and step 1 waits for it and moves
     * to state 6. Nothing runs until onTriggered or activate sets started.
     */
    private void updateIntro() {
        if (pauseTimer == 0) {
            if (!started)
                return;
            if (phase == 0) {
                // Both the isPlayerNear test and the horizontal range must pass before the camera
                // locks.
                if (isPlayerNear() && isNear(targetRange)) {
                    phase = 1;
                    targetRange = 0x2d000;
                    setActionFacing(0, true);
                    lockCamera();
                    setWaitTimer(5);
                    pauseTimer++;
                    return;
                }
            } else {
                if (phase == 1) {
                    setActionFacing(0, true);
                    setWaitTimer(20); 

                    pauseTimer++;
                    return;
                }
            }
        } else if (pauseTimer == 1) {
            // Moves to the burst state 6 when the wait armed in step 0 ends.
            if (isWaitExpired())
            {
                setState(6);
            }
        }
    }

    public final void setEffect(Actor effect) {
        this.linkedBullet = effect;
    }

    /**
     * Chooses what follows the burst: true leads to state 5 and false to state 7, so type 21
     * always dashes and type 22 always throws. Example for other types: counter 0 with roll 50
     * gives true and counter 1, then roll 50 gives false and counter 2.
     */
    private boolean rollChance() {
        int diceRoll = ResourceReader.nextRandom() % 100;
        int parity = alternateCounter % 2;
        switch (type) {
            case 21: {
                return false;
            }
            case 22: {
                return true;
            }
            default:
                {
                // 80% on an even counter, 20% on an odd one; the likelier result advances the counter
                boolean result = false;
                if (parity == 0) {
                    if (diceRoll < 80) {
                        result = true;
                        alternateCounter++;
                    }
                } else if (diceRoll < 80) {
                    alternateCounter++;
                } else {
                    result = true;
                }
                return result;
            }
        }
    }

    /**
     * State 6. Step 0 starts action 6, and step 1 waits for the frame to end before choosing state
     * 5 or 7. spawnBonus runs on every tick of step 1 but acts only on frame step 10.
     */
    private void updateBurst() {
        switch (pauseTimer) {
            case 0: {
                setActionFacing(6, true);
                pauseTimer++;
                return;
            }
            case 1: {
                if (isFrameEnded()) {
                    if (rollChance()) {
                        setState(5);
                    } else {
                        setState(7);
                    }
                }
                spawnBonus(10);
                break;
            }
        }
    }

    /**
     * On the given frame step, it shakes the screen and spawns effect sprite 62 at the enemy. It
     * then calls the player's attackWith with 260, 520 or 780 for types 21, 22 or 30, passing the
     * opposite of this sprite's facing. It repeats on every tick that frame step lasts.
     */
    private void spawnBonus(int frame) {
        Actor effect;
        if (frameStep == frame) {
            stage.getEngine().setShake(7, 2);
            if ((effect = scene.spawnSprite(62, -1)) != null) {
                effect.setFrame(0);
                effect.posX = posX;
                effect.posY = posY;
            } else {
                System.out.println("你的光效不够用了，加动态数");
            }
            switch (type) {
                case 21: {
                    scene.getPlayer().attackWith(260, !flipped, this);
                    return;
                }
                case 22: {
                    scene.getPlayer().attackWith(520, !flipped, this);
                    return;
                }
                case 30: {
                    scene.getPlayer().attackWith(780, !flipped, this);
                    return;
                }
            }
        }
    }

    /**
     * Returns true when the enemy already touches the player under test 0, so updateRise goes
     * straight to state 2. Otherwise it starts the walk action with velX of ±4096 toward the
     * facing side.
     */
    private boolean tryStartMove() {
        if (collidesWith(scene.getPlayer(), 0)) {
            return true;
        }
        setActionFacing(2, true);
        if (flipped) {
            velX = -4096;
        } else {
            velX = 4096;
        }
        return false;
    }

    /**
     * State 1. It walks until the 20 wait ends or isPathBlocked reports an obstacle, then stops
     * and goes to state 2.
     */
    private void updateRise() {
        switch (pauseTimer) {
            case 0: {
                if (tryStartMove()) {
                    setState(2);
                } else {
                    setWaitTimer(20);
                    pauseTimer++;
                }
                return;
            }
            case 1: {
                if (isWaitExpired() || isPathBlocked(4, 3, 16)) {
                    setState(2);
                    velX = 0;
                }
            }
        }
    }

    /**
     * State 5. On frame step 7 it spawns effect 62 and passes it to scene.detachActor. The effect
     * is placed 40960 (40 units) ahead, moves at 16384 in the facing direction, and gets coins 2,
     * 3 or 1 for types 21, 22 or 30. When the frame ends on the ground, the enemy moves to state
     * 1.
     */
    private void spawnWeapon() {
        Actor effect;
        switch (pauseTimer) {
            case 0: {
                if (isFrameEnded() && (settled || carried)) {
                    setState(1);
                }
                if (frameStep == 7 && (effect = scene.spawnSprite(62, -1)) != null) {
                    scene.detachActor(effect);
                    if (flipped) {
                        effect.posX = posX - 40960;
                    } else {
                        effect.posX = posX + 40960;
                    }
                    effect.posY = posY;
                    if (!flipped) {
                        effect.setFrame(1);
                        effect.velX = 16384;
                    } else {
                        // -2147483647 is Integer.MIN_VALUE | 1, which is frame 1 with the sign bit
                        // set; it is used when the enemy faces left.
                        effect.setFrame(-2147483647);
                        effect.velX = -16384;
                    }
                    switch (type) {
                        case 21: {
                            effect.coins = 2;
                            return;
                        }
                        case 22: {
                            effect.coins = 3;
                            break;
                        }
                        case 30: {
                            effect.coins = 1;
                            return;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * State 7, a dash. Step 0 sets velX to ±16384, arms a 15 wait and spawns an effect. Step 1
     * keeps the effect on the sprite and clamps to the camera window; on contact under test 1 it
     * calls the player's dodge with 415, 830 or 1245 by type. When the wait ends, it removes the
     * effect and goes to state 1.
     */
    private void updateCarry() {
        if (pauseTimer == 0) {
            setFrame(3 | flipBits);
            if (flipped) {
                velX = -16384;
            } else {
                velX = 16384;
            }
            setWaitTimer(15);
            Actor effect;
            effect = scene.spawnSprite(62, -1);
            if (effect != null) {
                if (flipped) {
                    effect.setFrame(3);
                } else {
                    effect.setFrame(-2147483645);
                }
                effect.posX = posX;
                effect.posY = posY;
                effect.actionKind = -1;
            }
            // setEffect runs even when spawnSprite returned null, so linkedBullet becomes null in
            // that case.
            setEffect(effect);
            pauseTimer++;
            return;
        }
        if (pauseTimer == 1) {
            if (isWaitExpired()) {
                setState(1);
                if (linkedBullet != null) {
                    linkedBullet.removeFromScene();
                }
            } else if (linkedBullet != null) {
                linkedBullet.posX = posX;
                linkedBullet.posY = posY;
            }
            clampToMap();
            if (collidesWith(scene.getPlayer(), 1)) {
                switch (type) {
                    case 21: {
                        scene.getPlayer().dodge(!flipped, 415);
                        break;
                    }
                    case 22: {
                        scene.getPlayer().dodge(!flipped, 830);
                        break;
                    }
                    case 30: {
                        scene.getPlayer().dodge(!flipped, 1245);
                        break;
                    }
                }
                attackPhase = 0;
                waitCounter = 0;
                pressCount = 0;
            }
        }
    }

    /**
     * Keeps the sprite inside a 240-unit-wide window that starts at cameraX, testing the box edge
     * where the next move would put it. Example: cameraX 0, boxRight 20, posX 210<<10 and velX
     * 16384 give a next edge of 246<<10 ≥ 240<<10. So posX snaps to 220<<10, onHitWallRight runs
     * and the screen shakes.
     */
    private void clampToMap() {
        GameCanvas canvas = scene.getViewport();
        if (velX > 0) {
            int nextRightEdge = posX + (boxRight << 10) + velX;
            int cameraRight = canvas.cameraX + (240 << 10);
            if (nextRightEdge >= cameraRight) {
                posX = cameraRight - (boxRight << 10);
                onHitWallRight();
                canvas.setShake(2, 1);
            }
        } else if (velX < 0) {
            int nextLeftEdge = posX + (boxLeft << 10) + velX;
            int cameraLeft = canvas.cameraX;
            if (nextLeftEdge <= cameraLeft) {
                posX = cameraLeft - (boxLeft << 10);
                onHitWallLeft();
                canvas.setShake(2, 1);
            }
        }
    }

    /**
     * State 10. It holds still until the wait expires, then removes the linked effect and walks in
     * state 1.
     */
    private void updateWait() {
        switch (pauseTimer) {
            case 0: {
                velX = 0;
                if (isWaitExpired()) {
                    setState(1);
                    if (linkedBullet != null) {
                        linkedBullet.removeFromScene();
                    }
                }
            }
        }
    }

    /**
     * State 2. It plays action 4 twice, then returns to state 0 with action 0. Contact under test
     * 1 during any step calls requestAttack with 290, 580 or 870 by type and clears the attack
     * counters, so this repeats on every tick of contact.
     */
    private void updateRepeatAttack() {
        
        switch (pauseTimer) {
            case 0: {
                velX = 0;
                setActionFacing(4, true);
                pauseTimer++;
                break;
            }
            case 1: {
                if (isFrameEnded()) {
                    setActionFacing(4, true);
                    pauseTimer++;
                }
                break;
            }
            case 2: {
                if (isFrameEnded()) {
                    setActionFacing(0, true);
                    setState(0);
                }
            }
        }
        if (collidesWith(scene.getPlayer(), 1)) {
            switch (type) {
                case 21: {
                    scene.getPlayer().requestAttack(290, !flipped);
                    break;
                }
                case 22: {
                    scene.getPlayer().requestAttack(580, !flipped);
                    break;
                }
                case 30: {
                    scene.getPlayer().requestAttack(870, !flipped);
                    break;
                }
            }
            attackPhase = 0;
            waitCounter = 0;
            pressCount = 0;
        }
    }

    /**
     * Compares horizontal distance only; vertical position is ignored.
     */
    private boolean isNear(int range) {
        if (Math.abs(scene.getPlayer().posX - posX) < range) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Focuses the camera at the current cameraX and a Y of posY minus 0x10C00 (67 units). That Y
     * is capped at the player's posY + 2*boxTop units, whichever is smaller. It then holds both
     * the player and this sprite.
     */
    private void lockCamera() {
        Actor target = scene.getPlayer();
        GameMain stage = this.stage;
        GameCanvas canvas = stage.getEngine();
        int playerY = target.posY;
        int playerBRY = playerY + (target.boxTop * 2 << 10);
        int halfScreen = 0x10C00;
        int newY = posY - halfScreen;
        newY = Math.min(newY, playerBRY);
        canvas.setFocus(canvas.cameraX, newY);
        target.setHolding(true);
        setHolding(true);
    }

    /**
     * Does nothing when newState equals the current state, so pauseTimer is zeroed only on a real
     * change. States 0 and 5 also start their entry action here, and code that assigns state
     * directly skips both the action and the reset.
     */
    protected final void setState(int newState) {
        if (state != newState) {
            switch (newState) {
                case 0: {
                    setActionFacing(0, true);
                    break;
                }
                case 5: {
                    setActionFacing(5, false);
                    break;
                }
            }
            state = newState;
            pauseTimer = 0;
        }
    }

    /**
     * Spawns a type-80 Hero 56320 (55 units) above the sprite, on frame 5 in the current facing,
     * following this sprite. Nothing happens when spawnSprite returns null.
     */
    private final void spawnBomb() {
        Hero bomb;
        bomb = (Hero) scene.spawnSprite(80, -1);
        if (bomb == null) {
            return;
        }
        bomb.posX = posX;
        bomb.posY = posY - 56320;
        bomb.setFrame(5 | flipBits);
        bomb.setFollower(this);
    }

    /**
     * Only the first call enters state 13 and runs initSpawn. Every call restarts the 8 wait and
     * shows frame 12 in the current facing.
     */
    private void enterHurt(boolean force) {
        if (state != 13) {
            setState(13);
            initSpawn();
        }
        setWaitTimer(8);
        setFrame(12 | flipBits);
    }

    /**
     * Damage comes from the player's computeDamage and computeAttackValue, and at 0 health the
     * defeat sequence starts. Otherwise types 21, 22 and 30 enter state 11 by direct assignment,
     * so pauseTimer is kept. withFace picks the sign-bit frames (Integer.MIN_VALUE | 12 or | 15).
     * Frame 15 replaces 12 when the current frame is 9, the one onTick sets, and without withFace
     * the incoming velX is reversed.
     */
    public final void onHit(boolean withFace, int velX, int velY) {
        this.applyDamage(scene.getPlayer().computeDamage(), scene.getPlayer().computeAttackValue());
        if (health <= 0) {
            ComboFighter player = getPlayer();
            if (player.posX < posX) {
                enterHurt(true);
            } else {
                enterHurt(false);
            }
            return;
        }
        switch (type) {
            case 21:
            case 22:
            case 30: {
                state = 11;
                this.velY = velY;
                if (!withFace) {
                    if (frameIndex != 9) {
                        setFrame(12);
                    } else {
                        setFrame(15);
                    }
                    if (velX != 0) {
                        this.velX = -velX;
                    }
                } else {
                    if (frameIndex != 9) {
                        setFrame(-2147483636);
                    } else {
                        setFrame(-2147483633);
                    }
                    if (velX != 0)
                        this.velX = velX;
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Applies the same damage step as onHit, then the bomb chance, then a hit reaction, which is
     * skipped when canAct is false.
     */
    public final void applyCollision(int kind, int velX, int velY, int count) {
        this.applyDamage(scene.getPlayer().computeDamage(), scene.getPlayer().computeAttackValue());
        if (health <= 0) {
            ComboFighter player = getPlayer();

            if (player.posX < posX) {
                enterHurt(true);
            } else {
                enterHurt(false);
            }
            return;
        }
        if (dropsBombs) {
            // dropsBombs is set in loadData. On counts 1, 4 or 13 there is a 10% chance of a bomb plus
            // a 50-tick cooldown, during which isVisibleNow is false.
            if ((count == 4 || count == 1 || count == 13) && (ResourceReader.nextBounded(100) < 10)) {
                cooldown = 50;
                spawnBomb();
            }
        }
        if (!canAct()) {
            return;
        }
        switch (type) {
            case 21:
            case 22:
            case 30: {
                // A hit during the state-10 wait releases the linked effect through its
                // updateState and forgets it.
                if (state == 10 && linkedBullet != null) {
                    linkedBullet.updateState();
                    linkedBullet = null;
                }
                // Frame 9, set by onTick, gets no reaction animation, only the state change below.
                if (frameIndex != 9) {
                    switch (kind) {
                        case 1: {
                            advanceWait(count);
                            setActionWithFlip(7, true);
                            break;
                        }
                        default: {
                            setShakeTimer(20);
                            if (advanceWait(count)) {
                                setActionWithFlip(8, true);
                                break;
                            }
                            if (attackPhase == 1) {
                                setActionWithFlip(8, true);
                                // The setState(0) here is overridden by the state = 3 below; only
                                // its side effects remain, which are action 0 and pauseTimer 0.
                                if (advanceRelease(count)) {
                                    setState(0);
                                    attackPhase = 0;
                                    waitCounter = 0;
                                    pressCount = 0;
                                }
                                break;
                            }
                            setFrame(7 | flipBits);
                            break;
                        }
                    }
                }
                // All three handled types end here in state 3 with no horizontal speed.
                state = 3;
                this.velX = 0;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Health is 9000 for type 21, 18000 for type 22 and 27000 for type 30, and 9000 for any other
     * type; maxHealth copies it. The enemy starts unstarted, facing right and holding, in state
     * 14. keyByte comes from data[7], so data needs at least 8 bytes.
     */
    public final boolean initFromData(byte[] data) {
        super.initFromData(data);
        health = 9000;
        switch (type) {
            case 21: {
                health = 9000;
                break;
            }
            case 22: {
                health = 18000;
                break;
            }
            case 30: {
                health = 27000;
                break;
            }
        }
        maxHealth = health;
        started = false;
        dropsBombs = true;
        resetAttack();
        resetAction();
        setState(14);
        keyByte = data[7];
        faceRight();
        setHolding(true);
        return true;
    }

    protected final boolean isVisibleNow() {
        int cooldown = this.cooldown;
        if (cooldown <= 0)
            return true;
        return false;
    }

    /**
     * Unless isAttackReady is true, and only once cooldown is 0, types 21, 22 and 30 stop on frame
     * 9 in state 3, which onHit and applyCollision treat as a special frame.
     */
    public final void onTick() {
        if (isAttackReady()) {
            return;
        }
        if (cooldown == 0) {
            switch (type) {
                case 21:
                case 22:
                case 30: {
                    setFrame(9 | flipBits);
                    velX = 0;
                    if (state != 3) {
                        state = 3;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Enables updateIntro and locks scene input; disableControl undoes both.
     */
    protected final void onTriggered() {
        started = true;
        scene.inputLocked = true;
    }

    private void disableControl() {
        started = false;
        scene.inputLocked = false;
    }

    /**
     * State 14, the state set by initFromData. It keeps the sprite still and replays the current
     * frame's action, except on level 14. Contact under test 0 applies keyByte when the player is
     * idle, then finishes and advances the level.
     */
    private void updateEnd() {
        ComboFighter player;
        velX = 0;

        if (GameMain.levelIndex != 14) {
            setActionFacing(frameIndex, true);
        }
        player = scene.getPlayer();
        if (collidesWith(player, 0)) {
            int loaderStep;
            // the level only ends once the loader has reached step 16
            if ((loaderStep = GameWorld.loadStep) == 16) {
                if (player.isIdle()) {
                    scene.applyKey(keyByte);
                }
                stage.finishLevel();
                stage.advanceLevel();
            }
        }
    }

    /**
     * Same as onTriggered, plus a move to state 0. The parameters are not read.
     */
    public final void activate(int p1, int p2, int p3) {
        started = true;
        scene.inputLocked = true;
        setState(0);
    }

    /**
     * Byte 7 of the init data, passed to scene.applyKey when the level ends in state 14.
     */
    private int keyByte;
}
