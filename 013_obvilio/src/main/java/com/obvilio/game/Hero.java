/*
 * Runs several unrelated kinds of sprite from one class, choosing behaviour by the numeric type
 * given at construction: fighters 33, 40 and 41 share a walk, wind-up, attack, knockback and death
 * state machine, 62 is a short-lived hitbox, 76 is a purchase point and 80 is a projectile or
 * effect whose behaviour is picked by its current frame index. reset or initFromData sets per-type
 * stats, and stopMoving is the update entry that hands each type to updateFighter, updateIdle,
 * updateRide or updateCollision. Hits arrive through applyCollision, onHit and onTick, while tile,
 * wall and landing callbacks feed back into the same state fields. Shared state is read and
 * written through scene, stage, the static GameWorld.state and GameWorld.sprites, a BossStage
 * reached through partner and a Turret found by partnerId. Positions carry 10 fractional bits,
 * because box offsets are shifted left by 10 before they are added to posX.
 */
package com.obvilio.game;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteData;
import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Graphics;

/**
 * Hero — 通用 Sprite (每帧驱动)
 *
 * 承载的类型:
 *   33 / 40 / 41 — 敌方战斗角色
 *   62           — 短时攻击体
 *   76           — 商店交互对象
 *   80           — 抛射物 / 附着体
 *
 * 继承自 CharacterBase，实现绘制/碰撞/帧更新/事件处理。
 */
public final class Hero extends CharacterBase {
    /**
     * Chooses the loot path when a fighter dies in state 13: -1 gives the plain addScore plus
     * dropItems path, and any other value sends the drop through tryDropItems with this index and
     * skips addScore.
     */
    private int targetIndex = -1;

    /** 低血技能是否已触发 */
    private boolean turning;

    /** 附着计时 */
    int frames = 0;

    /** 效果持续计时器 */
    int countdown = 0;

    /** 要生成的精灵类型 */
    int targetId;

    /** 生成精灵的 kills 值 */
    int spawnX;

    /** 生成精灵的掉落索引 */
    int spawnY;

    /** 生成精灵的调色板索引 */
    int spawnPalette;

    /** 生成后启动的脚本索引 (<0 为不启动) */
    int spawnIndex;

    /** 生成模式 */
    int spawnMode;

    /** 生成类型 (0/1 决定进度标记) */
    int spawnType;

    /** 就绪标记 */
    public boolean ready;

    /** 跟随目标 */
    Actor follower;

    /** 视线搜索范围 */
    private int sightRange = 122880;
    /** AI 等待计时 */
    private int timer;
    /** 循环攻击计数器 */
    private int attackCounter = 0;
    /** 攻击冷却计时 */
    private int attackCooldown;
    /** 受击次数 */
    private int hitsTaken = 0;
    /** 暂停计时器 */
    private int hitImmuneTimer;
    /** 暂停标记 */
    boolean paused = false;
    /** 上次攻击目标 X */
    int lastTargetX;
    /** 伙伴精灵引用 */
    CharacterBase partner;
    /** 伙伴精灵 ID */
    int partnerId;
    /** 掉落物品参数 */
    private int startParam;
    /** 关联精灵 ID */
    private int linkId;
    /** 效果待绘制标记 */
    private boolean pendingDraw;
    /** 掉落数量参数 */
    private int startDelay;
    /** 命中次数 */
    public int hitCount = 0;
    /**
     * Landing point for type 80 frames 15 and 16, set by startRide: phase 2 snaps posX to holdX
     * and phase 3 stops the fall exactly at holdY.
     */
    private int holdX;
    private int holdY;
    /** 抱持对象精灵 ID */
    private int chainIndex;
    /** 抱持对象类型编码 (2=TURRET, 1=WORLD) */
    private int chainType;

    /**
     * @param type 精灵类型 ID
     * @param sprite 精灵数据
     */
    public Hero(int type, SpriteData sprite) {
        // The type passed here decides which branch each dispatching method below takes; the
        // fields keep their declared defaults until reset or initFromData runs.
        super(type, sprite);
    }

    /**
     * 完全重置
     */
    public final void reset() {
        // The base state is cleared first, then per-type values are written. For a fighter,
        // setupLevel runs before the health and speed assignments, so the lastHit of 0x1000
        // written here replaces the 6144 that onActivate gives mode 1.
        super.reset();
        stopFlash();
        pendingDraw = false;
        effectActive = false;
        resetAction();
        switch (type) {
            case 33:
                setupLevel();
                // actionTimer is the damage handed to the player through requestAttack when an
                // attacking fighter touches them in state 2.
                health = getDamage(150);
                lastHit = 0x1000;
                actionTimer = getMaxHp(0);
                break;
            case 40:
                setupLevel();
                health = 335;
                // lives == 1 selects the heavier getMaxHp(575) contact damage for type 40; any
                // other lives value uses getMaxHp(0).
                if (lives == 1) {
                    actionTimer = getMaxHp(575);
                } else {
                    actionTimer = getMaxHp(0);
                }
                accelY = gravity;
                lastHit = 0x1000;
                break;
            case 41:
                setupLevel();
                health = 735;
                actionTimer = getMaxHp(0);
                lastHit = 0x1000;
                break;
            case 62:
                enterWait();
                clearMotion();
                break;
            // Type 80 starts with actionKind 11 and timer 10, all motion states at 0 and holding
            // off, so it is not held in the stance that fighters get from setupLevel.
            case 80:
                actionKind = 11;
                timer = 10;
                actionState = 0;
                mainState = 0;
                fallState = 0;
                setHolding(false);
                break;
        }
        // Runs after the switch, so types without a health case (62, 76 in reset, 80) record
        // whatever health the base reset left; checkLanding later compares health against half of
        // this value.
        maxHealth = health;
    }

    /**
     * 战斗角色的初始姿态
     */
    private void setupLevel() {
        // The order matters: resetStand sets frame, timer and actionKind after the motion states
        // are cleared, then the sight range is widened to 184320 (180 << 10), and onActivate
        // clears the low-health flag and picks the walk speed.
        resetMotion();
        setHolding(true);
        resetStand();
        sightRange = 184320;
        onActivate();
    }

    /**
     * 从数据包重新初始化
     *
     * @param data 关卡数据
     * @return 始终为 true
     */
    public final boolean initFromData(byte[] data) {
        // Unlike reset, this path reads kills, dropIndex and the type 76 link from the level
        // record before running the per-type setup.
        super.initFromData(data);
        stopFlash();
        pendingDraw = false;
        // A purchase point keeps its effect and physics fields; every other type gets gravity back
        // and loses hit immunity, its hit count and the pause flag.
        if (type != 76) {
            effectActive = false;
            accelY = gravity;
            hitImmuneTimer = 0;
            hitsTaken = 0;
            paused = false;
        }
        int i;
        // For fighters with at least 10 bytes, byte 7 is the base kills count, byte 8 is dropIndex
        // and a non-zero byte 9 adds nextBounded(byte 9) + 1 on top of byte 7. For example, bytes
        // 7 = 3 and 9 = 0 give kills 3, because a zero byte 9 adds nothing.
        if (data.length >= 10 && (type == 33 || type == 40 || type == 41)) {
            if ((i = data[9]) != 0) {
                i = ResourceReader.nextBounded(i) + 1;
            }
            kills = data[7] + i;
            dropIndex = (data[8]);
        } else {
            // Short records and non-fighter types fall back to kills 1 and dropIndex -1.
            kills = 1;
            dropIndex = -1;
        }
        switch (type) {
            case 33:
                setupLevel();
                health = getDamage(150);
                lastHit = 0x1000;
                actionTimer = getMaxHp(0);
                break;
            // Same stats as in reset for type 40, minus the accelY line, because accelY was
            // already set to gravity above for every type but 76.
            case 40:
                setupLevel();
                health = 335;
                if (lives == 1) {
                    actionTimer = getMaxHp(575);
                } else {
                    actionTimer = getMaxHp(0);
                }
                lastHit = 0x1000;
                break;
            case 41:
                setupLevel();
                health = 735;
                actionTimer = getMaxHp(0);
                lastHit = 0x1000;
                break;
            // Type 62 only gets its wait settings here; the motion states are not cleared as they
            // are in reset.
            case 62:
                enterWait();
                break;
            case 76:
                health = 100;
                startDelay = 0;
                faceRight();
                // Byte 7 is the first argument passed to dropItems when the purchase completes in
                // updateRide; byte 8 is the slot of the linked object.
                startParam = data[7];
                linkId = data[8];
                // A zero link makes the point visible and usable at once in state 0. A present
                // linked sprite is given this slot through onStunned, and this point then hides in
                // state 4, which updateRide has no case for. A missing linked sprite removes this
                // point from the scene.
                if (linkId == 0) {
                    state = 0;
                    active = true;
                } else if (scene.getSprite(linkId) != null) {
                    ((CharacterBase) scene.getSprite(linkId)).onStunned(this.slot);
                    active = false;
                    state = 4;
                } else {
                    active = false;
                    removeFromScene();
                }
                break;
        }
        maxHealth = health;
        return true;
    }

    /**
     * 重置垂直方向与动画状态
     */
    private final void resetMotion() {
        // Unlike clearMotion, which zeroes all three, this sets mainState and fallState to 1; the
        // fighters use it through setupLevel.
        actionState = 0;
        mainState = 1;
        fallState = 1;
        moveState = 0;
    }

    /**
     * 每帧更新，按精灵类型分发处理
     */
    public final void stopMoving() {
        // Types 33, 40, 41, 62, 76 and 80 each have their own update; a sprite of any other type
        // does nothing here.
        switch (type) {
            case 33:
            case 40:
            case 41:
                updateFighter();
                break;
            case 62:
                updateIdle();
                break;
            case 76:
                updateRide();
                break;
            case 80:
                updateCollision();
                break;
        }
    }

    /**
     * 行走中掉头
     */
    protected final void onActionEnd() {
        // Only a walking fighter (state 1) turns: its speed and facing both flip and action 1 is
        // refreshed with the new facing. In any other state a tile or wall hit leaves it as it is.
        if (state == 1) {
            velX = -velX;
            flipped = !flipped;
            setActionFacing(1, false);
        }
    }

    /**
     * 与地图方块碰撞回调
     *
     * @return true = 消耗动作
     */
    protected final boolean onTileHit(int direction) {
        // Only direction 0 can turn a fighter. When keys are enabled, the scene is not dirty and
        // isSlotAboveLimit holds, the fighter turns only while it is fully clear of the player and
        // moving away, that is left of the player going left or right of the player going right;
        // one heading toward the player keeps pressing into the tile. Returning true consumes the
        // hit.
        switch (type) {
            case 33:
            case 40:
            case 41:
                if (stage.engine.keysEnabled && !scene.dirty) {
                    if (isSlotAboveLimit()) {
                        if (direction == 0 && ((this.posX + (this.boxRight << 10) < scene.getPlayer().posX + (scene.getPlayer().boxLeft << 10) && this.velX < 0) || (this.posX + (this.boxLeft << 10) > scene.getPlayer().posX + (scene.getPlayer().boxRight << 10) && this.velX > 0))) {
                            onActionEnd();
                            return true;
                        }
                    } else if (direction == 0) {
                        onActionEnd();
                        return true;
                    }
                } else if (direction == 0) {
                    onActionEnd();
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * 低血触发技能
     */
    private void checkLanding() {
        // Fires once per activation for mode 1 fighters at half health or below, using integer
        // division: maxHealth 735 gives a threshold of 367. turning stays set until onActivate
        // clears it, and state 15 hands control to updateCutscene.
        if (this.mode == 1 && !this.turning && this.health <= this.maxHealth / 2) {
            this.turning = true;
            resetStand();
            setState(15);
        }
    }

    /**
     * 战斗角色 AI (类型 33/40/41)
     */
    private void updateFighter() {
        ComboFighter player = scene.getPlayer();
        // Counts down before the world-state check below, so hit immunity keeps running out even
        // while the fighter is frozen.
        if (hitImmuneTimer > 0) {
            hitImmuneTimer--;
        }
        // While GameWorld.state is non-zero, living fighters stand still in state 0. Outside world
        // states 4, 8, 9 and 20 they also snap to frame 0, keeping their facing. These returns
        // skip the timer ticks at the end, so timers hold still.
        if (GameWorld.state != 0 && this.health > 0) {
            this.state = 0;
            this.velX = 0;
            if (GameWorld.state != 8 && GameWorld.state != 20 && GameWorld.state != 4 && GameWorld.state != 9 && this.frameIndex != 0) {
                setFrame(0 | flipBits);
                return;
            }
            return;
        }
        // The low-health check runs before the state switch, so a fighter that crosses half health
        // enters state 15 and is handled by its case in the same update.
        checkLanding();
        switch (this.state) {
            case 0:
                this.velX = 0;
                // An inactive fighter does nothing until the player is within sightRange
                // horizontally, for example 184320, which is 180 pixels. On first sight it faces
                // the player (Integer.MIN_VALUE is frame 0 with the sign bit, the mirrored
                // variant) and draws a random start delay; out of range it returns before the
                // timers tick.
                if (!this.active) {
                    if (Math.abs(player.posX - this.posX) < this.sightRange) {
                        this.active = true;
                        this.sightRange = 184320;
                        if (player.posX < this.posX) {
                            setFrame(Integer.MIN_VALUE);
                        } else {
                            setFrame(0);
                        }
                        this.timer = ResourceReader.nextBounded(5);
                    } else {
                        return;
                    }
                }
                // A fighter that is already active waits out its timer, then seekTarget chooses
                // between a wind-up and walking toward the player.
                if (this.timer == 0) {
                    seekTarget();
                    break;
                }
                break;
            case 1:
                // If the player has moved more than 8192 (8 pixels) from lastTargetX and is not
                // overlapping, the fighter re-aims. Types 40 and 41 and mode 1 fighters re-aim
                // within 131072 (128 pixels), and a type 33 only within 90 << 10. If the player
                // has not moved that far, or is overlapping, the wind-up starts.
                if (isPlayerNear()) {
                    if (Math.abs(this.posX - this.lastTargetX) > 8192 && !collidesWith(scene.getPlayer(), 0)) {
                        if (this.type == 40 || this.type == 41 || this.mode == 1) {
                            if (isPlayerInRange(131072)) {
                                setActionFacing(this.frameIndex, true);
                                setHorizontalSpeed(lastHit);
                            }
                        } else if (isPlayerInRange(90 << 10)) {
                            setActionFacing(this.frameIndex, true);
                            setHorizontalSpeed(lastHit);
                        }
                    } else {
                        startWindUp();
                    }
                } else {
                    // Out of reach, the fighter remembers where the player is and keeps walking
                    // the way it faces, restarting a stopped walk. Comparing frameData first keeps
                    // the walk animation from being restarted on every update.
                    this.lastTargetX = player.posX;
                    if (this.flipped) {
                        if (this.velX == 0) {
                            this.velX = -lastHit;
                            // -2147483647 is Integer.MIN_VALUE | 1, the mirrored walk frame that
                            // goes with negative velX; the unmirrored frame 1 goes with positive
                            // velX below.
                            if (this.frameData != -2147483647) {
                                setFrame(-2147483647);
                            }
                        }
                    } else if (this.velX == 0) {
                        this.velX = lastHit;
                        if (this.frameData != 1) {
                            setFrame(1);
                        }
                    }
                }
                scanFloorTiles();
                break;
            case 2:
                this.velX = 0;
                // attackCounter counts finished attack animations. Started at 0, with moveMode 3
                // the check i >= 2 fires at the third animation end, so there are three swings. A
                // random start from onChargeStart gives fewer swings. The fighter then recovers in
                // state 9 with timer 5 and attackCooldown 20.
                if (isFrameEnded()) {
                    int i = this.attackCounter;
                    this.attackCounter = i + 1;
                    if (i >= this.moveMode - 1) {
                        this.state = 9;
                        this.timer = 5;
                        if (this.frameIndex != 0) {
                            setFrame(0 | flipBits);
                        }
                        this.attackCooldown = 20;
                    }
                }
                // The contact check runs on every update of state 2, each time passing actionTimer
                // as damage, pushing in the facing direction given by !flipped and clearing this
                // fighter's attackPhase, waitCounter and pressCount.
                if (collidesWith(player, 1)) {
                    this.attackPhase = 0;
                    this.waitCounter = 0;
                    this.pressCount = 0;
                    player.requestAttack(actionTimer, !this.flipped);
                    break;
                }
                break;
            case 3:
                // Hit stun. In the air, once the fighter is falling or still and its wait has run
                // out, it switches to frame 8. On the ground it stops unless stuck, loses
                // invulnerability and, when both frame and wait are done, either moves from frame
                // 8 to the get-up frame 9 or returns to standing as active.
                if (!this.settled && !this.carried) {
                    if (this.velY >= 0 && isWaitExpired()) {
                        setFrame(8 | flipBits);
                        setWaitTimer(0);
                        break;
                    }
                } else {
                    if (!this.stuck) {
                        this.velX = 0;
                    }
                    if (this.invulnerable) {
                        this.invulnerable = false;
                    }
                    if (isShakeExpired()) {
                        this.attackPhase = 0;
                        this.waitCounter = 0;
                        this.pressCount = 0;
                    }
                    if (isFrameEnded() && isWaitExpired()) {
                        this.velX = 0;
                        this.stuck = false;
                        if (this.frameIndex == 9) {
                            resetStand();
                            this.active = true;
                        }
                        if (this.frameIndex == 8) {
                            setFrame(9 | flipBits);
                            break;
                        } else {
                            resetStand();
                            this.active = true;
                            break;
                        }
                    } else if (isFrameEnded()) {
                        // The frame has ended but the wait has not, so the step is pinned to the
                        // last frame of the sequence to hold the pose until the wait expires.
                        this.frameStep = this.sprite.getSequenceLength(this.frameIndex) - 1;
                        break;
                    }
                }
                break;
            case 8:
                this.velX = 0;
                // While attackCooldown is still 0 or more after this decrement, the wind-up falls back
                // to recovery (state 9). The attack starts only once it is negative and timer is
                // 0. attackCooldown is also lowered again at the end of every frame.
                if (--this.attackCooldown < 0) {
                    if (this.timer == 0) {
                        // Starting the attack is left to onChargeStart, which picks the swing
                        // count and faces the player.
                        onChargeStart(false);
                        break;
                    }
                } else {
                    this.state = 9;
                    this.timer = 0;
                    if (this.frameIndex == 0 || this.frameIndex == 6) {
                        break;
                    } else {
                        setFrame(0 | flipBits);
                        break;
                    }
                }
                break;
            case 9:
                // Recovery: once the timer from the attack or wind-up reaches 0, the fighter looks
                // for the player again.
                if (this.timer == 0) {
                    seekTarget();
                    break;
                }
                break;
            case 10:
                // Same as recovery, but the follower is also told to updateState and the reference
                // is dropped; applyCollision does the same release when the fighter is hit in this
                // state.
                if (this.timer == 0) {
                    seekTarget();
                    if (this.follower != null) {
                        this.follower.updateState();
                    }
                    this.follower = null;
                    break;
                }
                break;
            case 11:
                // Knockback from onHit: frames 5 to 7 run into the falling frame 8, and frame 8
                // waits for the ground. On landing a dead fighter is first moved to death state 12
                // with targetIndex -1, animTick and the blink timer set; alive or dead it then
                // stops on frame 9 and spawns a type 80 effect.
                switch (this.frameIndex) {
                    case 5:
                    case 6:
                    case 7:
                        if (isFrameEnded()) {
                            setFrame(8 | flipBits);
                            break;
                        }
                        break;
                    case 8:
                        if (!this.settled && !this.carried) {
                            break;
                        }
                        if (this.health <= 0) {
                            this.targetIndex = -1;
                            this.animTick = scene.maxCombo;
                            this.blinkTimer = CharacterBase.defaultCooldown;
                            setState(12);
                        }
                        this.velX = 0;
                        setFrame(9 | flipBits);
                        Hero spawned;
                        // spawnSprite may return null, and the landing then goes on without the
                        // effect. The effect starts on frame 1, where updateCollision copies the
                        // follower's position on its first step and ends it when the animation is
                        // over.
                        if ((spawned = (Hero) scene.spawnSprite(80, -1)) != null) {
                            spawned.posX = this.posX;
                            spawned.posY = this.posY;
                            spawned.setFrame(1);
                            spawned.setFollower(this);
                            break;
                        }
                        break;
                    case 9:
                        this.velX = 0;
                        // Only a fighter still in state 11 reaches this: once the get-up frame
                        // ends it stands and stays active.
                        if (isFrameEnded()) {
                            resetStand();
                            this.active = true;
                            break;
                        }
                        break;
                }
                break;
            case 12:
                // On frame 9 death waits for blinkTimer to reach 0; on any other frame it waits
                // until flashing stops. Only a fighter with lives other than 0 calls releaseHold
                // before updateState.
                this.velX = 0;
                if (this.frameIndex == 9) {
                    if (this.blinkTimer == 0) {
                        if (this.lives == 0) {
                            updateState();
                            this.attackPhase = 0;
                            break;
                        } else {
                            releaseHold();
                            updateState();
                            this.attackPhase = 0;
                            break;
                        }
                    }
                } else if (!this.flashing) {
                    if (this.lives == 0) {
                        updateState();
                        this.attackPhase = 0;
                        break;
                    } else {
                        releaseHold();
                        updateState();
                        this.attackPhase = 0;
                        break;
                    }
                }
                break;
            case 13:
                // Fatal-hit state entered from moveStep: updateSpawnTrigger runs on every update,
                // and an airborne body switches to the falling frame 8 once velY is 0 or more.
                updateSpawnTrigger();
                if (!this.settled && !this.carried) {
                    if (this.velY >= 0) {
                        setFrame(8 | flipBits);
                        setWaitTimer(0);
                    }
                } else {
                    if (!this.stuck) {
                        this.velX = 0;
                    }
                    if (this.invulnerable) {
                        this.invulnerable = false;
                    }
                }
                // When the wait expires on the ground, frames 3, 4, 5 and 8 drop loot, but only
                // when lives is 0, then move to death state 12. Frame 8 goes on to frame 9 with a
                // blink timer and the others start a flash, which matches the two waits in state
                // 12.
                if (isWaitExpired()) {
                    switch (this.frameIndex) {
                        case 3:
                        case 4:
                        case 5:
                        case 8:
                            if (!this.settled && !this.carried) {
                                break;
                            }
                            this.velX = 0;
                            this.stuck = false;
                            this.animTick = scene.maxCombo;
                            if (this.targetIndex != -1) {
                                if (this.lives == 0) {
                                    tryDropItems(this.dropIndex, this.targetIndex, this.animTick);
                                }
                            } else if (this.lives == 0) {
                                scene.addScore(this.type);
                                dropItems(this.dropIndex, this.animTick);
                            }
                            if (this.frameIndex == 8) {
                                setFrame(9 | flipBits);
                                this.blinkTimer = CharacterBase.defaultCooldown;
                            } else {
                                resetFlash();
                            }
                            setState(12);
                            break;
                        case 6:
                        case 7:
                            if (isFrameEnded()) {
                                setFrame(8 | flipBits);
                                break;
                            }
                            break;
                    }
                }
                break;
            case 15:
                updateCutscene();
                break;
        }
        // Timers tick only at the end, so the states above that return early, such as world freeze
        // or an unseen inactive fighter, skip these decrements.
        if (this.timer > 0) {
            this.timer--;
        }
        if (--this.attackCooldown < 0) {
            this.attackCooldown--;
        }
    }

    /**
     * 闪烁后瞬移到玩家身旁
     */
    private void updateCutscene() {
        // pauseTimer steps through three phases: 0 starts a flash, 1 waits for it, moves the
        // fighter and starts a second flash, and 2 waits for that flash, then resets the action
        // and returns to state 0.
        switch (this.pauseTimer) {
            case 0:
                resetFlash();
                this.pauseTimer++;
                return;
            case 1:
                if (!this.flashing) {
                    int localX = (this.posX >> 10) - (scene.getViewport().cameraX >> 10);
                    int spare = 0;
                    int playerX = scene.getPlayer().posX >> 10;
                    if (scene.getPlayer().flipped) {
                        // + binds tighter than <<, so this is (playerX + 90) << 10: a player at
                        // pixel 1000 puts the fighter at 1090 << 10, 90 pixels on the side the
                        // player faces, with the opposite side as fallback.
                        this.posX = playerX + 90 << 10;
                        if ((this.posX >> 10) + this.boxRight + 10 >= localX + 240) {
                            this.posX = playerX - 90 << 10;
                        }
                    } else {
                        this.posX = playerX - 90 << 10;
                        if ((this.posX >> 10) + this.boxLeft - 10 <= localX) {
                            this.posX = playerX + 90 << 10;
                        }
                    }
                    // 245760 is 240 << 10, the same view width that checkEdge uses. A result at or
                    // outside either camera edge is replaced by cameraX + 122880, 120 pixels into
                    // the view.
                    if (this.posX >= scene.getViewport().cameraX + 245760 || this.posX <= scene.getViewport().cameraX) {
                        this.posX = scene.getViewport().cameraX + 122880;
                    }
                    resetFlash();
                    this.pauseTimer++;
                    return;
                }
                break;
            case 2:
                if (!this.flashing) {
                    setActionWithFlip(0, true);
                    setState(0);
                    this.revived = false;
                }
                break;
        }
    }

    /**
     * 进入攻击状态
     */
    protected final void onChargeStart(boolean notifyInput) {
        // Does nothing while already attacking. When consumeActivation returns true the counter
        // starts at 0, giving moveMode swings; otherwise a random start from nextBounded(moveMode)
        // gives fewer. Frame 2 faces right, -2147483646 is its mirrored form facing left, and
        // timer 5 is set.
        if (this.state != 2) {
            this.state = 2;
            if (consumeActivation()) {
                this.attackCounter = 0;
            } else {
                this.attackCounter = ResourceReader.nextBounded(this.moveMode);
            }
            if (this.posX < scene.getPlayer().posX) {
                setFrame(2);
            } else {
                setFrame(-2147483646);
            }
            this.timer = 5;
        }
    }

    /**
     * 抛射物 / 附着体 (类型 80) 按当前帧处理
     */
    private final void updateCollision() {
        ComboFighter owner;
        switch (this.frameIndex) {
            case 0:
                // Frame 0 lasts while the player keeps acting, and ends when the player stops or
                // the animation finishes, whichever comes first.
                if (!(owner = getPlayer()).isActing() || isFrameEnded()) {
                    updateState();
                    return;
                }
                return;
            case 1:
                if (isFrameEnded()) {
                    updateState();
                    return;
                } else if (this.frameStep == 0 && this.follower != null) {
                    this.posX = this.follower.posX;
                    this.posY = this.follower.posY;
                    return;
                } else {
                    return;
                }
            case 2:
                if (isFrameEnded()) {
                    updateState();
                    return;
                }
                return;
            case 3:
                if (isFrameEnded()) {
                    updateState();
                    return;
                }
                return;
            case 4:
                if (isFrameEnded()) {
                    updateState();
                    return;
                }
                return;
            case 6:
                if (isFrameEnded()) {
                    updateState();
                    return;
                }
                return;
            case 10:
                if (isFrameEnded()) {
                    updateState();
                    return;
                }
                return;
            case 5:
                // Frame 5 rides 56320 (55 << 10) above its follower, which must be a PlayerSprite
                // for the cast. It ends when the follower leaves the scene, its cooldown reaches 0
                // or below, or it enters state 12, and it re-mirrors itself whenever the
                // follower's facing differs.
                if (this.follower == null || !this.follower.inScene) {
                    updateState();
                    return;
                }
                PlayerSprite ps = (PlayerSprite) this.follower;
                this.posX = this.follower.posX;
                this.posY = this.follower.posY - 56320;
                if (ps.cooldown <= 0 || ps.state == 12) {
                    updateState();
                    return;
                } else if (this.flipped != ps.flipped) {
                    setFrame(5 | ps.flipBits);
                    return;
                } else {
                    return;
                }
            case 7:
                // Frame 7 is pinned to the partner's top edge: partner.posY plus boxTop shifted
                // into fixed point.
                if (this.partner != null) {
                    this.posX = this.partner.posX;
                    this.posY = this.partner.posY + (this.partner.boxTop << 10);
                }
                if (isFrameEnded() || this.partner.isFrameEnded()) {
                    updateState();
                    return;
                }
                return;
            case 9:
                // Frame 9 sweeps the draw list, whose length comes back in worldIds[0], and hits
                // every other live sprite it touches. A type 37 facing into the projectile's
                // motion is put in state 7 on frame 3 and stopped; one facing away takes the
                // player's damage. Other targets get applyCollision with force 6. The loop keeps
                // going after setFrame(3), so one sweep can hit several targets.
                int[] worldIds = {0};
                Actor[] worldPtrs = scene.getDrawList(worldIds);
                for (int ki = 0; ki < worldIds[0]; ki++) {
                    if (!(worldPtrs[ki] == this || worldPtrs[ki] == null || !isLiveTarget(worldPtrs[ki]) || !collidesWith(worldPtrs[ki], 0))) {
                        if (worldPtrs[ki].type == 37) {
                            if ((this.velX > 0 && worldPtrs[ki].flipped) || (this.velX < 0 && !worldPtrs[ki].flipped)) {
                                ((CharacterBase) worldPtrs[ki]).setState(7);
                                worldPtrs[ki].setFrame(3 | worldPtrs[ki].flipBits);
                                worldPtrs[ki].velX = 0;
                            } else {
                                ((CharacterBase) worldPtrs[ki]).applyDamage(scene.getPlayer().computeDamage(), scene.getPlayer().computeAttackValue());
                                scene.addHit();
                            }
                        } else {
                            ((CharacterBase) worldPtrs[ki]).applyCollision(0, 0, 0, 6);
                            scene.addHit();
                        }
                        setFrame(3);
                    }
                }
                despawnIfOffscreen();
                return;
            case 11:
                // Frame 11 falls until it touches the player, which deals getMaxHp(0) and stops it
                // on frame 3, or until it lands, which switches it to frame 1.
                if (collidesWith(scene.getPlayer(), 0)) {
                    scene.getPlayer().requestAttack(getMaxHp(0), !this.flipped);
                    this.attackPhase = 0;
                    this.waitCounter = 0;
                    this.pressCount = 0;
                    setFrame(3);
                    this.accelY = 0;
                    this.velY = 0;
                    return;
                } else if (this.settled) {
                    setFrame(1);
                    return;
                } else {
                    return;
                }
            case 12:
                // Frame 12 hits the player only in pauseTimer phases 0 and 1, for 170 on level 2
                // or 680 on level 20. On any other level contact deals no damage but still
                // switches to frame 14.
                if ((this.pauseTimer == 0 || this.pauseTimer == 1) && collidesWith(scene.getPlayer(), 0)) {
                    if (stage.levelIndex == 2) {
                        scene.getPlayer().requestAttack(170, !this.flipped);
                    } else if (stage.levelIndex == 20) {
                        scene.getPlayer().requestAttack(680, !this.flipped);
                    }
                    setFrame(14);
                    this.accelY = 0;
                    this.velY = 0;
                    return;
                }
                // Phase 0 waits to settle and then stops all motion. Phase 1 sets frame 13, so the
                // next update runs the frame 13 case instead of this switch. Phase 3 either starts
                // the partner BossStage's ride at this position and ends, or falls back to frame
                // 13.
                switch (this.pauseTimer) {
                    case 0:
                        if (this.settled) {
                            this.pauseTimer++;
                            this.accelY = 0;
                            this.velX = 0;
                            this.velY = 0;
                            despawnIfOffscreen();
                            return;
                        }
                        return;
                    case 1:
                        setFrame(13);
                        scene.getViewport().setShake(5, 3);
                        return;
                    case 2:
                        if (this.settled) {
                            this.pauseTimer++;
                            this.accelY = 0;
                            this.velX = 0;
                            this.velY = 0;
                            return;
                        }
                        return;
                    case 3:
                        if (this.ready) {
                            ((BossStage) this.partner).startRide(this.posX, this.posY);
                            updateState();
                        } else {
                            setFrame(13);
                        }
                        scene.getViewport().setShake(5, 3);
                        return;
                    default:
                        return;
                }
            // Frame 13 repeats its contact damage (175 or 700 by level) on every update it
            // overlaps the player, then ends with its animation.
            case 13:
                if (collidesWith(scene.getPlayer(), 0)) {
                    if (stage.levelIndex == 2) {
                        scene.getPlayer().requestAttack(175, !this.flipped);
                    } else if (stage.levelIndex == 20) {
                        scene.getPlayer().requestAttack(700, !this.flipped);
                    }
                }
                if (isFrameEnded()) {
                    updateState();
                    return;
                }
                return;
            case 14:
                if (isFrameEnded()) {
                    updateState();
                    return;
                }
                return;
            case 17:
                if (GameWorld.state != 0) {
                    return;
                }
                if (collidesWith(scene.getPlayer(), 0)) {
                    // coins == 4 selects the heavier getMaxHp(575) hit. While GameWorld.state is
                    // non-zero, this frame does nothing at all.
                    if (this.coins == 4) {
                        scene.getPlayer().requestAttack(getMaxHp(575), !this.flipped);
                    } else {
                        scene.getPlayer().requestAttack(getMaxHp(15), !this.flipped);
                    }
                    this.attackPhase = 0;
                    this.waitCounter = 0;
                    this.pressCount = 0;
                    setFrame(3);
                    this.accelY = 0;
                    this.velY = 0;
                }
                despawnIfOffscreen();
                return;
            // Frames 15 and 16 are mirrored twins coordinated through the BossStage partner. Each
            // bounces until it has been hit five times by walls or landings (countHit), then is
            // released and flies off. Once offscreen it raises its own flag and waits for the
            // twin's flag before dropping onto holdX and holdY. accelY is cleared on every update,
            // so motion comes only from velocity.
            case 15:
                if (collidesWith(scene.getPlayer(), 0)) {
                    if (stage.levelIndex == 2) {
                        scene.getPlayer().requestAttack(185, !this.flipped);
                    } else if (stage.levelIndex == 20) {
                        scene.getPlayer().requestAttack(740, !this.flipped);
                    }
                }
                this.accelY = 0;
                if (this.partner.health <= 0) {
                    removeFromScene();
                    return;
                }
                switch (this.pauseTimer) {
                    case 0:
                        // hitCount is raised by countHit from onLanded and from the wall
                        // callbacks, and startRide resets it to 0.
                        if (this.hitCount >= 5) {
                            setHolding(false);
                            this.pauseTimer++;
                            return;
                        }
                        return;
                    case 1:
                        if (isOffscreen()) {
                            ((BossStage) this.partner).hitLeft2 = true;
                            this.pauseTimer++;
                            this.velY = 0;
                            this.velX = 0;
                            return;
                        }
                        return;
                    case 2:
                        // Frame 15 waits for the flag that the frame 16 twin sets when it leaves
                        // the screen; it then snaps to holdX and drops at 16384 (16 << 10) per
                        // update, facing the partner's way.
                        if (((BossStage) this.partner).hitRight2) {
                            this.posX = this.holdX;
                            this.velY = 16384;
                            setFrame(0xf | this.partner.flipBits);
                            this.pauseTimer++;
                            return;
                        }
                        return;
                    case 3:
                        // Stops exactly at holdY instead of overshooting: at posY 100 << 10 with
                        // velY 16 << 10 and holdY 110 << 10, the next position 116 << 10 would
                        // pass it, so posY is set to 110 << 10.
                        if (this.posY + this.velY >= this.holdY) {
                            this.velY = 0;
                            this.accelY = 0;
                            this.posY = this.holdY;
                            ((BossStage) this.partner).hitDown = true;
                            scene.getViewport().setShake(2, 3);
                            this.pauseTimer++;
                            return;
                        }
                        return;
                    case 4:
                        if (((BossStage) this.partner).defeated) {
                            updateState();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 16:
                if (collidesWith(scene.getPlayer(), 0)) {
                    if (stage.levelIndex == 2) {
                        scene.getPlayer().requestAttack(185, !this.flipped);
                    } else if (stage.levelIndex == 20) {
                        scene.getPlayer().requestAttack(740, !this.flipped);
                    }
                }
                this.accelY = 0;
                if (this.partner.health <= 0) {
                    removeFromScene();
                    return;
                }
                switch (this.pauseTimer) {
                    case 0:
                        if (this.hitCount >= 5) {
                            setHolding(false);
                            this.pauseTimer++;
                            return;
                        }
                        return;
                    case 1:
                        if (isOffscreen()) {
                            ((BossStage) this.partner).hitRight2 = true;
                            this.pauseTimer++;
                            this.velY = 0;
                            this.velX = 0;
                            return;
                        }
                        return;
                    case 2:
                        // Frame 16 mirrors frame 15: it waits for hitLeft2 from the frame 15 twin
                        // and signals hitUp rather than hitDown when it lands.
                        if (((BossStage) this.partner).hitLeft2) {
                            this.posX = this.holdX;
                            this.velY = 16384;
                            setFrame(0x10 | this.partner.flipBits);
                            this.pauseTimer++;
                            return;
                        }
                        return;
                    case 3:
                        if (this.posY + this.velY >= this.holdY) {
                            this.velY = 0;
                            this.posY = this.holdY;
                            this.accelY = 0;
                            ((BossStage) this.partner).hitUp = true;
                            scene.getViewport().setShake(2, 3);
                            this.pauseTimer++;
                            return;
                        }
                        return;
                    case 4:
                        if (((BossStage) this.partner).defeated) {
                            updateState();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
            // The default label above does not change matching, so frames 19 and later are still
            // matched by their own labels. Frame 19 deals contact damage by level, 190 or 760,
            // without ending on contact.
            case 19:
                if (collidesWith(scene.getPlayer(), 0)) {
                    if (stage.levelIndex == 2) {
                        scene.getPlayer().requestAttack(190, !this.flipped);
                    } else if (stage.levelIndex == 20) {
                        scene.getPlayer().requestAttack(760, !this.flipped);
                    }
                }
                despawnIfOffscreen();
                return;
            case 20:
                if (GameWorld.state != 0) {
                    return;
                }
                if (collidesWith(scene.getPlayer(), 0)) {
                    // The lives == 1 split is the same heavier or lighter damage choice as type 40
                    // in reset; frame 20 ends on the first contact.
                    if (this.lives == 1) {
                        scene.getPlayer().requestAttack(getMaxHp(575), !this.flipped);
                    } else {
                        scene.getPlayer().requestAttack(getMaxHp(0), !this.flipped);
                    }
                    this.attackPhase = 0;
                    this.waitCounter = 0;
                    this.pressCount = 0;
                    updateState();
                }
                despawnIfOffscreen();
                return;
            case 21:
                if (GameWorld.state != 0) {
                    return;
                }
                // A hit moves frame 21 to frame 22 with frames = 20 and stops its fall; frame 22
                // then holds the player.
                if (collidesWith(scene.getPlayer(), 0)) {
                    scene.getPlayer().requestAttack(getMaxHp(0), !this.flipped);
                    this.attackPhase = 0;
                    this.waitCounter = 0;
                    this.pressCount = 0;
                    setFrame(22);
                    this.frames = 20;
                    this.accelY = 0;
                    this.velY = 0;
                }
                despawnIfOffscreen();
                return;
            case 22:
                if (GameWorld.state != 0) {
                    return;
                }
                // For 20 updates frame 22 pins itself to the player and calls requestSpecial on
                // each one; on the update frames reaches 0 it ends and sets the player's accelY to
                // 10.
                this.frames--;
                this.posX = scene.getPlayer().posX;
                this.posY = scene.getPlayer().posY;
                scene.getPlayer().requestSpecial(!this.flipped);
                if (this.frames == 0) {
                    updateState();
                    scene.getPlayer().accelY = 10;
                    return;
                }
                return;
            case 23:
                // Frame 23 depends on the Turret found through partnerId and removes itself once
                // that turret is gone. In turret state 15 it is an active projectile hitting the
                // player for 950; in state 14 it switches to frame 24 after its animation.
                Turret t = (Turret) scene.getSprite(this.partnerId);
                if (t == null) {
                    removeFromScene();
                    return;
                } else if (t.state == 15) {
                    if (collidesWith(scene.getPlayer(), 0)) {
                        scene.getPlayer().requestAttack(950, !this.flipped);
                        setFrame(3);
                        this.accelY = 0;
                        this.velY = 0;
                        return;
                    }
                    despawnIfOffscreen();
                    return;
                } else if (t.state == 14 && isFrameEnded()) {
                    setFrame(24);
                    return;
                } else {
                    return;
                }
            case 24:
                Turret t2 = (Turret) scene.getSprite(this.partnerId);
                // When frame 24 ends, the turret is told through projectileDone that the
                // projectile has finished, and the hold on the player in frame 25 begins.
                if (isFrameEnded()) {
                    setFrame(25);
                    this.countdown = 15;
                    if (t2 != null) {
                        t2.projectileDone = 1;
                    }
                    return;
                }
                return;
            case 25:
                this.posX = scene.getPlayer().posX;
                this.posY = scene.getPlayer().posY;
                scene.getPlayer().requestSpecial(!this.flipped);
                // The decrement comes before the test, so the countdown of 15 set in frame 24 runs
                // 14, 13 and so on to 0, then -1 ends it: 16 updates pinned to the player.
                this.countdown--;
                if (this.countdown < 0) {
                    updateState();
                    return;
                }
                return;
            case 26:
                if (isFrameEnded()) {
                    updateState();
                    return;
                }
                return;
            case 28:
                if (isFrameEnded()) {
                    updateState();
                    // When frame 28 ends it spawns the sprite set up by setSpawn: spawnX and
                    // spawnY become the new sprite's kills and dropIndex, and spawnPalette its
                    // palette. A null spawn ends here with nothing else changed.
                    CharacterBase s = (CharacterBase) scene.spawnSprite(this.targetId, -1);
                    if (s == null) {
                        return;
                    }
                    s.grabbing = true;
                    if (s != null) {
                        scene.viewport.setFocus(scene.viewport.cameraX, scene.viewport.cameraY);
                        // Both branches first focus the viewport on the camera's current position;
                        // spawnType 0 then raises GameMain.mapFlag, and any other value raises
                        // GameMain.spawnFlag.
                        if (this.spawnType == 0) {
                            GameMain.mapFlag = 1;
                        } else {
                            GameMain.spawnFlag = 1;
                        }
                    }
                    s.reset();
                    s.posX = this.posX;
                    s.posY = getPlayer().posY;
                    s.accelY = 5120;
                    s.kills = this.spawnX;
                    s.dropIndex = this.spawnY;
                    // onHurt on this type 80 sprite only stores the values and copies health into
                    // maxHealth; on the spawned sprite it also resets health by its own type.
                    onHurt(this.spawnX, this.spawnY, 0);
                    s.onHurt(this.spawnX, this.spawnY, 0);
                    s.paletteIndex = this.spawnPalette;
                    s.setHolding(true);
                    this.fallState = 5;
                    this.holding = true;
                    // A non-negative spawnIndex keeps the new sprite inactive, puts the player in
                    // state 0 and starts the script with that index.
                    if (this.spawnIndex >= 0) {
                        s.active = false;
                        scene.getPlayer().state = 0;
                        scene.startScript(this.spawnIndex);
                    }
                    if (this.spawnType == 1) {
                        int i4 = 0;
                        while (true) {
                            // The new sprite's slot goes into the first zero entry of
                            // stage.pauseImages; with no zero entry nothing is recorded, but
                            // activate still runs.
                            if (i4 >= stage.pauseImages.length) {
                                break;
                            } else if (stage.pauseImages[i4] == 0) {
                                stage.pauseImages[i4] = s.slot;
                                break;
                            } else {
                                i4++;
                            }
                        }
                        s.activate();
                    }
                    s.setActionFacing(s.frameIndex, true);
                    return;
                }
                return;
        }
    }

    /**
     * 设置帧 28 结束时生成精灵的参数
     */
    public final void setSpawn(int targetId, int spawnX, int spawnY, int spawnPalette, int spawnIndex, int spawnMode, int spawnType) {
        // Stores the parameters that frame 28 of updateCollision reads when its animation ends;
        // they have no effect until then.
        this.spawnMode = spawnMode;
        this.targetId = targetId;
        this.spawnX = spawnX;
        this.spawnY = spawnY;
        this.spawnPalette = spawnPalette;
        this.spawnIndex = spawnIndex;
        this.spawnType = spawnType;
    }

    /**
     * 自定义阻塞检测
     * @param tileRight 阻塞方块类型 ID
     */
    protected final boolean isBlockedType(int tileRight) {
        // In frames 17, 20, 21 and 23 a type 80 projectile is blocked only by tile type 1 and
        // passes every other tile; other frames and types use the base rule.
        if (this.type == 80 && (this.frameIndex == 17 || this.frameIndex == 20 || this.frameIndex == 21 || this.frameIndex == 23)) {
            if (tileRight == 1) {
                return true;
            }
            return false;
        }
        return super.isBlockedType(tileRight);
    }

    /**
     * 受击处理
     * @param hitType 受击方式 (1=直接结算)
     * @param dx X 位移 / 击退速度
     * @param dy Y 位移
     * @param force 受击力度
     */
    protected final void applyCollision(int hitType, int dx, int dy, int force) {
        // Damage from the player's current computeDamage and computeAttackValue is applied before
        // canAct is checked, so a sprite that cannot act still loses health and only skips the
        // reaction.
        applyDamage(scene.getPlayer().computeDamage(), scene.getPlayer().computeAttackValue());
        if (!canAct()) {
            return;
        }
        switch (this.type) {
            case 33:
            case 40:
            case 41:
                // A fatal hit goes to moveStep with the hit force and moves the body by dx and dy.
                if (this.health <= 0) {
                    if (getPlayer().posX < this.posX) {
                        moveStep(force);
                    } else {
                        moveStep(force);
                    }
                    this.posX += dx;
                    this.posY += dy;
                    return;
                }
                if (this.state == 10 && this.follower != null) {
                    this.follower.updateState();
                    this.follower = null;
                }
                // Frame 6 is the flinch frame that onTick sets; a hit during it changes no
                // reaction values, but the state below is still set to 3.
                if (this.frameIndex != 6) {
                    switch (hitType) {
                        case 1:
                            // hitType 1 applies the wait and attack updates directly. Otherwise a
                            // shake of 20 starts, and when advanceWait reports false the fighter
                            // is pushed by dx on action 3 with a wait of 3.
                            advanceWait(force);
                            updateAttack(force);
                            break;
                        default:
                            setShakeTimer(20);
                            if (advanceWait(force)) {
                                updateAttack(force);
                            } else {
                                this.velX = dx;
                                setActionWithFlip(3, true);
                                setWaitTimer(3);
                            }
                            if (this.attackPhase == 1) {
                                updateAttack(force);
                                if (advanceRelease(force)) {
                                    this.state = 11;
                                    this.slot = this.slot;
                                    setAttackMove(5, 9);
                                }
                            }
                            break;
                    }
                }
                this.state = 3;
                return;
            default:
                return;
        }
    }

    /**
     * 死亡受击处理
     */
    private final void moveStep(int inputState) {
        // The first fatal hit moves a fighter into state 13, and initSpawn runs only when lives is
        // 0; later fatal hits in states 12 or 13 skip this and only update the wait and attack
        // values.
        switch (this.type) {
            case 33:
            case 40:
            case 41:
                if (this.state != 12 && this.state != 13) {
                    setState(13);
                    if (this.lives == 0) {
                        initSpawn();
                    }
                }
                advanceWait(inputState);
                updateAttack(inputState);
                // The wait is raised to at least 6: a wait of 2 becomes 6, and a wait of 10 is
                // left as it is.
                if (getWaitTimer() <= 6) {
                    setWaitTimer(6);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * 被击中时的处理
     */
    public final void onTick() {
        // Hits are ignored while an attack is ready or hitImmuneTimer is non-zero.
        if (isAttackReady()) {
            return;
        }
        if (this.hitImmuneTimer != 0) {
            return;
        }
        switch (this.type) {
            case 33:
            case 40:
            case 41:
                // No damage is applied on this path. A dead fighter goes through moveStep with
                // force 2; a live one updates its attack with 2, shows flinch frame 6 and enters
                // hit-stun state 3.
                if (this.health <= 0) {
                    if (getPlayer().posX < this.posX) {
                        moveStep(2);
                        return;
                    } else {
                        moveStep(2);
                        return;
                    }
                } else {
                    updateAttack(2);
                    setFrame(6 | flipBits);
                    if (this.state != 3) {
                        this.state = 3;
                        return;
                    }
                    return;
                }
            default:
                return;
        }
    }

    /**
     * 类型 62 等待状态初始化
     */
    private void enterWait() {
        // Shared with type 80 in reset: actionKind 11, plus timer 10, which updateIdle frame 1
        // counts down.
        actionKind = 11;
        timer = 10;
    }

    /**
     * 重置位移与动画状态
     */
    private final void clearMotion() {
        actionState = 0;
        mainState = 0;
        fallState = 0;
    }

    /**
     * 类型 62 AI: 帧0→播放完移除, 帧1→计时并攻击玩家
     * 按 coins 值选择攻击力
     */
    private final void updateIdle() {
        // Frame 0 plays once and ends. Frame 1 lasts timer + 1 updates, 11 with the timer of 10
        // from enterWait, and keeps checking contact on the update it ends.
        switch (this.frameIndex) {
            case 0:
                if (!isFrameEnded()) {
                    return;
                } else {
                    updateState();
                    return;
                }
            case 1:
                if (this.timer == 0) {
                    updateState();
                } else {
                    this.timer--;
                }
                ComboFighter player = scene.getPlayer();
                if (collidesWith(player, 1)) {
                    // coins 1, 2 and 3 pick dodge strengths 840, 280 and 560. Any other coins
                    // value makes no dodge call but still clears the three counters.
                    switch (this.coins) {
                        case 1:
                            player.dodge(!this.flipped, 840);
                            break;
                        case 2:
                            player.dodge(!this.flipped, 280);
                            break;
                        case 3:
                            player.dodge(!this.flipped, 560);
                            break;
                    }
                    this.attackPhase = 0;
                    this.waitCounter = 0;
                    this.pressCount = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * 设置跟随目标
     */
    public final void setFollower(Actor target) {
        this.follower = target;
    }

    /**
     * 重置为待机状态
     */
    private final void resetStand() {
        // An inactive standing fighter re-checks sight range in state 0, and the random timer
        // staggers when it next calls seekTarget. Callers that need it to resume at once set
        // active back to true afterwards.
        this.state = 0;
        setFrame(0 | flipBits);
        this.velX = 0;
        this.active = false;
        this.timer = ResourceReader.nextBounded(5);
        this.attackCounter = 0;
        this.actionKind = 9;
    }

    /**
     * 被击飞
     * @param dir 击飞方向
     * @param power X 速度
     * @param retaliateHp Y 速度
     */
    public final void onHit(boolean dir, int power, int retaliateHp) {
        // Damage is applied and counted before the guard, and the guard returns only when paused
        // is set and canAct is false; otherwise the knockback goes ahead.
        applyDamage(scene.getPlayer().computeDamage(), scene.getPlayer().computeAttackValue());
        this.hitsTaken++;
        if (this.paused && !canAct()) {
            return;
        }
        switch (this.type) {
            case 33:
            case 40:
            case 41:
                // Fighters enter knockback state 11 with retaliateHp as vertical speed. dir true
                // uses the mirrored frame 5 (Integer.MIN_VALUE | 5) with positive power, and dir
                // false uses plain frame 5 with negative power.
                this.state = 11;
                this.velY = retaliateHp;
                if (dir) {
                    setFrame(-2147483643);
                    this.velX = power;
                } else {
                    setFrame(5);
                    this.velX = -power;
                }
                return;
            default:
                return;
        }
    }

    /**
     * 启动攻击阶段
     */
    private void startWindUp() {
        // Frames 0 and 6 are kept so a standing or flinching pose is not restarted, and timer 8 is
        // the delay that case 8 waits out before onChargeStart.
        this.state = 8;
        if (this.frameIndex != 0 && this.frameIndex != 6) {
            setFrame(0 | flipBits);
        }
        this.timer = 8;
        this.velX = 0;
    }

    /**
     * 攻击玩家或向玩家移动
     */
    private void seekTarget() {
        // Touching the player starts a wind-up. An airborne fighter does nothing and, with its
        // timer at 0, tries again on the next update.
        Actor target = scene.getPlayer();
        if (collidesWith(target, 0)) {
            startWindUp();
            return;
        }
        if (!this.settled) {
            return;
        }
        this.state = 1;
        // velX is set only when the boxes are fully separated. A fighter that overlaps the player
        // horizontally without colliding still enters state 1 with its previous velX.
        if (this.posX + (this.boxLeft << 10) > target.posX + (target.boxRight << 10)) {
            setFrame(-2147483647);
            this.velX = -lastHit;
        } else if (this.posX + (this.boxRight << 10) < target.posX + (target.boxLeft << 10)) {
            setFrame(1);
            this.velX = lastHit;
        }
        this.lastTargetX = target.posX;
        this.timer = 0;
    }

    /**
     * 落地时的 Y 速度处理
     */
    public final void resetVerticalVel() {
        // Type 80 frames 15 and 16 bounce off the floor by reversing velY and do not settle; every
        // other type stops falling and settles.
        switch (this.type) {
            case 80:
                if (this.frameIndex == 15 || this.frameIndex == 16) {
                    this.velY = -this.velY;
                    return;
                } else {
                    this.velY = 0;
                    this.settled = true;
                    return;
                }
            default:
                this.velY = 0;
                // A fighter landing during knockback stops sliding, and if it was on flinch frame
                // 6 it moves to the falling frame 8, which case 11 then turns into get-up frame 9.
                if (this.state == 11) {
                    if ((this.type == 33 || this.type == 41 || this.type == 40) && this.frameIndex == 6) {
                        setFrame(8 | flipBits);
                    }
                    this.velX = 0;
                }
                this.settled = true;
                return;
        }
    }

    /**
     * 设置伙伴精灵
     */
    public final void onMessage(CharacterBase target) {
        // partner is read as a BossStage by frames 12, 15 and 16 and as a plain sprite position by
        // frame 7.
        this.partner = target;
    }

    /**
     * 设置伙伴精灵 ID
     */
    public final void onIntEvent(int sourceId) {
        // partnerId is the scene id that frames 23 and 24 look up with getSprite to find their
        // Turret.
        this.partnerId = sourceId;
    }

    /**
     * 绘制
     */
    public final void draw(Graphics g, int tileLeft, int tileTop) {
        // A type 76 point stays hidden while inactive, such as while it waits in state 4 for its
        // linked object.
        switch (this.type) {
            case 76:
                if (!this.active) {
                    return;
                }
                break;
        }
        if (this.type != 33 && this.type != 40 && this.type != 41) {
            super.draw(g, tileLeft, tileTop);
        } else {
            // A fighter's body is drawn only while canContinueFlash allows it and never during the
            // state 15 teleport, while drawFlash runs on every call.
            if (canContinueFlash() && this.state != 15) {
                super.draw(g, tileLeft, tileTop);
            }
            drawFlash(g, tileLeft, tileTop);
        }
        switch (this.type) {
            case 76:
                // After a purchase the wave set up by initWave is drawn on each call until
                // renderWave returns true, which clears pendingDraw; it is not drawn in state 3.
                if (this.pendingDraw && this.state != 3 && scene.renderWave(g, this.posX, this.posY, this.flipped, tileLeft, tileTop, this.type)) {
                    this.pendingDraw = false;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * 墙体碰撞处理
     */
    protected final boolean resolveWallCollision() {
        // Fighters use the screen clamp only when isSlotAboveLimit is false and edgeFlag is not 1;
        // every other case uses the base wall rule.
        if (isSlotAboveLimit() || this.edgeFlag == 1) {
            return super.resolveWallCollision();
        }
        switch (this.type) {
            case 33:
            case 40:
            case 41:
                return checkEdge();
            default:
                return super.resolveWallCollision();
        }
    }

    /**
     * 被击飞时限制在屏幕边缘内
     */
    private boolean checkEdge() {
        // Applies only while the camera follows its focus and the fighter is in knockback or
        // death, so a walking fighter is never held at the screen edge by this.
        GameCanvas viewport = scene.getViewport();
        if (!viewport.followFocus) {
            return false;
        }
        if (this.state != 11 && this.state != 12) {
            return false;
        }
        // Moving right, the right box edge is clamped to cameraX + 240 pixels: with cameraX at
        // 1000 << 10 and boxRight 12, the limit is 1240 << 10, so posX becomes 1228 << 10 and the
        // right-wall callback runs. A velX of 0 never clamps.
        if (this.velX > 0) {
            int right = this.posX + (this.boxRight << 10);
            int limit = viewport.cameraX + (240 << 10);
            if (right >= limit) {
                this.posX = limit - (this.boxRight << 10);
                onHitWallRight();
                return true;
            }
            return false;
        } else if (this.velX >= 0) {
            return false;
        } else {
            int left = this.posX + (this.boxLeft << 10);
            int edge = viewport.cameraX;
            if (left <= edge) {
                this.posX = edge - (this.boxLeft << 10);
                onHitWallLeft();
                return true;
            }
            return false;
        }
    }

    /**
     * 顶部碰撞处理
     */
    public final void onLanded() {
        // A walking fighter loses its horizontal speed here; type 80 frames 15 and 16 bounce by
        // reversing velY and count the hit toward the five needed to release them.
        switch (this.type) {
            case 33:
            case 40:
            case 41:
                if (this.state == 1) {
                    this.velX = 0;
                    return;
                }
                return;
            case 80:
                if (this.frameIndex == 15 || this.frameIndex == 16) {
                    this.velY = -this.velY;
                    countHit();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * 类型 76 商店交互状态机
     *
     * 0=等待接触并按键, 1=等待确认结果, 2=播放结束动画
     * 当 keyResult 为 1 或 2 时掉落道具
     */
    private void updateRide() {
        // Key state 16 is needed while touching the player; clearKey then drops that key so the
        // same press does not act twice. paletteIndex 2 skips the confirmation and sets keyResult
        // 2 directly.
        int key = stage.engine.getKeyState();
        switch (this.state) {
            case 0:
                if (collidesWith(scene.getPlayer(), 0) && key == 16) {
                    this.state++;
                    if (this.paletteIndex == 2) {
                        stage.keyResult = 2;
                    } else {
                        stage.openBuyConfirm(this.paletteIndex);
                    }
                    stage.engine.clearKey();
                    return;
                }
                break;
            case 1:
                // keyResult 1 or 2 completes the purchase: a linked point drops with startDelay as
                // its second argument and an unlinked one with 100, plays frame 1 facing its way
                // and starts the wave effect. keyDone 1 returns the point to state 0.
                if (stage.keyResult == 1 || stage.keyResult == 2) {
                    if (this.linkId != 0) {
                        dropItems(this.startParam, this.startDelay);
                    } else {
                        dropItems(this.startParam, 100);
                    }
                    if (!this.flipped) {
                        setFrame(1);
                    } else {
                        setFrame(-2147483647);
                    }
                    scene.initWave(this.posX, this.posY, this.flipped, 10, 10);
                    this.pendingDraw = true;
                    this.state++;
                }
                if (stage.keyDone == 1) {
                    this.state = 0;
                    stage.keyDone = 0;
                    return;
                }
                break;
            case 2:
                // The end animation is frame 2, mirrored when flipped, shown once frame 1 has
                // finished.
                if (isFrameEnded()) {
                    if (!this.flipped) {
                        setFrame(2);
                    } else {
                        setFrame(-2147483646);
                    }
                    this.state++;
                    // State 3 has no case here, so the object stays finished; keyResult is
                    // cleared for the next object.
                    stage.keyResult = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * 类型 76: 设置掉落数量参数
     */
    protected final void onStunned(int itemId) {
        // Only type 76 keeps the value, as the startDelay passed to dropItems by a linked point;
        // other types ignore it.
        switch (this.type) {
            case 76:
                this.startDelay = itemId;
                return;
            default:
                return;
        }
    }

    /**
     * 碰右墙回调
     */
    protected final void onHitWallRight() {
        // Fighters turn as they do on tiles. Projectile frames 15 and 16 bounce and count the hit,
        // taking the mirrored form because they now move left; frame 17 moves to frame 3, and
        // frames 20 and 21 end.
        switch (this.type) {
            case 33:
            case 40:
            case 41:
                onActionEnd();
                return;
            case 80:
                switch (this.frameIndex) {
                    case 0:
                        return;
                    case 15:
                    case 16:
                        countHit();
                        setFrame(this.frameIndex | Integer.MIN_VALUE);
                        this.velX = -this.velX;
                        return;
                    case 17:
                        setFrame(3);
                        return;
                    case 20:
                    case 21:
                        updateState();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * 碰左墙回调
     */
    protected final void onHitWallLeft() {
        // Mirror of onHitWallRight: after a bounce off a left wall the projectile moves right, so
        // the unmirrored frame is kept.
        switch (this.type) {
            case 33:
            case 40:
            case 41:
                onActionEnd();
                return;
            case 80:
                switch (this.frameIndex) {
                    case 0:
                        return;
                    case 15:
                    case 16:
                        countHit();
                        setFrame(this.frameIndex);
                        this.velX = -this.velX;
                        return;
                    case 17:
                        setFrame(3);
                        return;
                    case 20:
                    case 21:
                        updateState();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * 设置落点并重置命中计数
     * @param mode 落点 X
     * @param index 落点 Y
     */
    public final void startRide(int mode, int index) {
        // Resetting hitCount and pauseTimer restarts frames 15 and 16 from their first phase,
        // which needs five hits before the sprite is released again.
        this.hitCount = 0;
        this.holdX = mode;
        this.holdY = index;
        this.pauseTimer = 0;
    }

    /**
     * 命中次数加一
     */
    private void countHit() {
        this.hitCount++;
    }

    /**
     * 激活并回到待机状态
     */
    public final void onCommand(int currentTime, int endY, int endX) {
        // Fighters go back to state 0 through setState; other types are only made active with ammo
        // at 0.
        this.active = true;
        this.ammo = 0;
        switch (this.type) {
            case 33:
            case 40:
            case 41:
                setState(0);
                return;
            default:
                return;
        }
    }

    /**
     * 设置掉落参数并刷新血量
     * @param kills 掉落基础数
     * @param dropIndex 掉落物品 ID
     * @param hurtValue 受伤参数
     */
    protected final void onHurt(int kills, int dropIndex, int hurtValue) {
        // Uses the same health table as reset, except that type 33 leaves lastHit and type 41
        // leaves actionTimer as they were; maxHealth is then copied from the new health for the
        // half-health check.
        this.hurtValue = hurtValue;
        this.kills = kills;
        this.dropIndex = dropIndex;
        switch (this.type) {
            case 33:
                this.health = getDamage(150);
                this.actionTimer = getMaxHp(0);
                break;
            case 40:
                this.health = 335;
                if (this.lives == 1) {
                    this.actionTimer = getMaxHp(575);
                } else {
                    this.actionTimer = getMaxHp(0);
                }
                this.lastHit = 4096;
                break;
            case 41:
                this.health = 735;
                this.lastHit = 4096;
                break;
        }
        this.maxHealth = this.health;
    }

    /**
     * 重置低血标记与移动速度
     */
    public final void onActivate() {
        // Walk speed is 4096 (4 pixels in the 10-bit fixed point) or 6144 for mode 1 fighters;
        // reset and initFromData later write 0x1000 over it after setupLevel.
        this.turning = false;
        this.lastHit = 4096;
        if (this.mode == 1) {
            this.lastHit = 6144;
        }
    }

    /**
     * 设置抱持对象
     * @param mode 对象精灵 ID
     * @param index 对象类型 (1=WORLD, 2=TURRET)
     */
    public final void setHold(int mode, int index) {
        // releaseHold reads these two values when a fighter with lives other than 0 finishes
        // dying.
        this.chainIndex = mode;
        this.chainType = index;
    }

    /**
     * 释放抱持对象
     */
    private void releaseHold() {
        // A chainIndex of -1 means nothing is held; any chainType other than 1 or 2 is also
        // ignored.
        if (this.chainIndex == -1) {
            return;
        }
        // Type 1 puts GameWorld.sprites[chainIndex] back in the scene at this position; type 2 lowers
        // the turret's burstCount by one.
        switch (this.chainType) {
            case 1:
                GameWorld.sprites[this.chainIndex].inScene = true;
                GameWorld.sprites[this.chainIndex].posX = this.posX;
                GameWorld.sprites[this.chainIndex].posY = this.posY;
                return;
            case 2:
                Turret turret = (Turret) scene.getSprite(this.chainIndex);
                turret.sparkCount--;
                return;
            default:
                return;
        }
    }
}
