/*
 * Runs every enemy kind from one class and picks the behaviour with switches on the numeric type,
 * which load reads from level data or spawnAt sets. The step method applies velocity and
 * acceleration, resolves walls, tiles and ridden platforms, and then moves the enemy. The think
 * method runs a per-kind frame handler that finishes attacks, recoils and deaths, together with a
 * decision method that picks the next action from the hero's position. Positions and speeds are
 * fixed point with 10 fractional bits, so 1024 is one pixel and 10240 is 10 px. Frame values hold
 * the animation index in their low 16 bits and mirroring in bits 31 and 30. Hits come in through
 * canBeHitBy, which lowers health and sets knock-back frames; the frame handlers later add score,
 * spawn drops and lower the shared activeCount and stage.remainingTime counters.
 */
package com.obvilio.game;

import com.obvilio.engine.GameHost;
import com.obvilio.engine.GameUtils;
import com.obvilio.engine.MapScene;
import com.obvilio.engine.Sprite;

import javax.microedition.lcdui.Graphics;

/**
 * 各类敌人的行为、受击与出生逻辑
 */
public class EnemyFighter extends PhysicsActor implements Collidable {
    /**
     * Counts ticks spent in the lying-down frame, which is 7 for kinds 1, 2, 3 and 38 and 8 for
     * kinds 8 and 9. step resets it to 0 in any other frame. The frame handlers stand a living
     * enemy back up once it reaches 7.
     */
    private int stateTicks;
    /**
     * Walk gate. step raises it by one per tick up to a ceiling of 10, and recoil frames drop it
     * to 0. The chase methods start a walk only when it is back at 10, so each recoil blocks
     * walking for ten ticks.
     */
    private int cooldown;
    /**
     * Set on the first lying-down tick with no health left, when blinkTimer is primed to 8.
     * Removal then waits on later ticks until blinkTimer falls below 2, so the flag keeps the
     * timer from being primed again.
     */
    private boolean deathStarted;
    /**
     * Counts consecutive ticks in frame 0; for kind 5 it counts ticks with zero horizontal speed
     * instead. Each decision method needs a per-kind minimum before it starts an attack, for
     * example 5 ticks for kind 1 and 40 for kinds 2, 7 and 38.
     */
    private int idleFrames;
    /**
     * Set only by activate. Removal lowers activeCount and stage.remainingTime only when this flag
     * is set, so the decrement always matches the increment that activate made.
     */
    private boolean counted;
    /**
     * Together with stateStartTime, this keeps busy set for 1000 ms after a random reaction to a
     * large vertical gap. The frame 0 and frame 1 handlers clear both flags once that time has
     * passed.
     */
    private boolean pausing;
    /**
     * Ticks since flying was set. For kinds 1, 2, 3 and 38, step clears flying on the tick this
     * reaches 6.
     */
    private int flyingFrames;
    /**
     * While this is set, chaseLinear, chaseMelee, handleEncounter and approachAndLunge return
     * without picking an action. Hit reactions, lunges and lying-down frames set it, and idle
     * frame 0 clears it unless a pause is running.
     */
    private boolean busy;
    /**
     * Kind 4 only. A hero hit sets it, so the next landing moves to frame 5, which ends in
     * removal, instead of returning to idle.
     */
    private boolean charging;
    /**
     * Chooses what is spawned on death: 0 spawns nothing, 1 spawns an object of kind 22 and 2
     * spawns one of kind 19. load reads it from the level record, but activate clears it to 0.
     */
    private int weaponType;
    /**
     * Wall-clock start of the 1000 ms pause, taken from System.currentTimeMillis, so the pause
     * does not depend on tick rate.
     */
    private long stateStartTime;
    /**
     * Wall-clock time of the last solid hit on kind 6 or 7. The delayed counterattack fires 300 ms
     * after it for kind 7 and 1000 ms after it for kind 6.
     */
    private long launchTime;
    /**
     * Marks a counterattack waiting in frame 0 for its delay to pass. While it is set,
     * chaseWithWaves makes no decision.
     */
    private boolean pendingDash;
    /**
     * Set by a solid hit on kind 6 or 7. It becomes pendingDash when hit frame 3 finishes, so the
     * delay starts only after the hit animation.
     */
    private boolean dashRequested;
    /**
     * Starts at 18 and takeDamage lowers it. drawOverlay shows it as a bar two pixels wide per
     * point.
     */
    public int health;
    /**
     * Shared by all enemies. activate increments it and it is decremented each time a counted
     * enemy is removed.
     */
    public static int activeCount;
    /**
     * Slot of the last kind 4 enemy that touched the hero in canHit.
     */
    public static int lastHitId;
    /**
     * Every step call overwrites it with that enemy's isInputAllowed result, so after a full pass
     * it holds the value of the enemy stepped last.
     */
    public static boolean inputAllowed;
    /**
     * Static value that the constructor and every load reset to 4.
     */
    public static int shotCount;
    /**
     * While set, isBlockingTile no longer treats tile id 2 as blocking. jumpAttack sets it when
     * the enemy stands on that tile.
     */
    private boolean flying;

    public EnemyFighter(int objectId, GameHost gameHost) {
        super(objectId, gameHost);
        // These defaults match load for most kinds. load then sets pendingCount to 0 for kinds 15
        // and 30.
        this.pendingCount = 4;
        this.cooldown = 10;
        this.health = 18;
        shotCount = 4;
    }

    public boolean load(byte[] data) {
        if (this.slot == 9 || this.slot == 6) {
            int i = 0;
        }
        // The superclass parses the record first, and the kind checks below read type afterwards.
        super.load(data);
        // Only these nine kinds carry a drop in their record: one byte at offset 7 becomes
        // weaponType. Other kinds keep whatever weaponType already held.
        if (type == 15 || type == 1 || type == 2 || type == 3 || type == 38 || type == 8 || type == 9 || type == 6 || type == 7) {
            this.weaponType = GameUtils.bytesToInt(data, 7, 1);
        }
        // Kinds 15 and 30 get a pendingCount of 0 and every other kind gets 4.
        if (type == 15 || type == 30) {
            this.pendingCount = 0;
        } else {
            this.pendingCount = 4;
        }
        // Health, cooldown and the death flag are restored so a reused instance starts a fresh
        // life.
        this.cooldown = 10;
        this.health = 18;
        if (type != 15 && type != 5 && type != 14 && type != 4) {
        }
        shotCount = 4;
        this.deathStarted = false;
        return true;
    }

    public void step() {
        advanceAnim();
        // This tick's displacement uses the velocity from before acceleration is added, so a
        // change in speed moves the enemy one tick later. Collision handlers below may still trim
        // deltaX and deltaY before the move at the end.
        this.deltaX = this.velX;
        this.deltaY = this.velY;
        // Speed is clamped to maxVelX only in the direction of the acceleration. For example, velX
        // 7168 plus accelX 2048 gives 9216, which is cut to maxVelX 8192. A positive acceleration
        // never clamps a negative speed.
        this.velX += this.accelX;
        if (this.accelX > 0 && this.velX > this.maxVelX) {
            this.velX = this.maxVelX;
        }
        if (this.accelX < 0 && this.velX < (-this.maxVelX)) {
            this.velX = -this.maxVelX;
        }
        // The same rule applies vertically. Jumps set maxVelY to 15872, which caps falling at 15.5
        // px per tick.
        this.velY += this.accelY;
        if (this.accelY > 0 && this.velY > this.maxVelY) {
            this.velY = this.maxVelY;
        }
        if (this.accelY < 0 && this.velY < (-this.maxVelY)) {
            this.velY = -this.maxVelY;
        }
        // The wall callbacks run before the per-kind floor, platform and ceiling checks, so a wall
        // contact is seen even on a landing tick.
        if (hitLeftWall()) {
            onWallHit();
        }
        if (hitRightWall()) {
            onRightWallHit();
        }
        // Kinds 1, 2, 3 and 38 share one shape. Frame 6 is the airborne knock-back, and touching
        // tile ground or a platform in that frame stops the enemy and lays it down in frame 7.
        // Ground contact in any other frame goes through onGrounded.
        switch (this.type) {
            case 1:
                if (this.hitGround()) {
                    if (this.frame == 6) {
                        this.velX = 0;
                        this.setFrame(7 | this.flipBits);
                        // Only a landing on tiles starts the vertical slide on assets, and only
                        // when one is not already running; a landing on a platform skips it.
                        if (!assets.isSlidingY()) {
                            assets.startSlide(false, true);
                        }
                    } else {
                        this.onGrounded();
                    }
                } else if (this.checkPlatform()) {
                    if (this.frame == 6) {
                        this.velX = 0;
                        this.setFrame(7 | this.flipBits);
                    } else {
                        this.onGrounded();
                    }
                } else if (this.hitCeiling()) {
                    this.onCeilingHit();
                } else {
                    this.onAirborne();
                }
                // stateTicks measures time spent lying down, and the frame handlers use it to
                // stand the enemy up after 7 ticks.
                if (this.frame != 7) {
                    this.stateTicks = 0;
                } else {
                    this.stateTicks++;
                }
                // idleFrames grows only in frame 0, so walking, attacking or being hit restarts
                // the wait before the next attack.
                if (this.frame == 0) {
                    this.idleFrames++;
                } else {
                    this.idleFrames = 0;
                }
                // For example, if flying is set on tick 0, it is cleared on the step where
                // flyingFrames reaches 6. The counter returns to 0 on the next tick after that.
                if (this.flying) {
                    this.flyingFrames++;
                    if (this.flyingFrames >= 6) {
                        this.flying = false;
                    }
                    break;
                }
                this.flyingFrames = 0;
                break;
            case 2:
                if (this.hitGround()) {
                    if (this.frame == 6) {
                        this.velX = 0;
                        this.setFrame(7 | this.flipBits);
                        if (!assets.isSlidingY()) {
                            assets.startSlide(false, true);
                        }
                    } else {
                        this.onGrounded();
                    }
                } else if (this.checkPlatform()) {
                    if (this.frame == 6) {
                        this.velX = 0;
                        this.setFrame(7 | this.flipBits);
                    } else {
                        this.onGrounded();
                    }
                } else if (this.hitCeiling()) {
                    this.onCeilingHit();
                } else {
                    this.onAirborne();
                }
                if (this.frame != 7) {
                    this.stateTicks = 0;
                } else {
                    this.stateTicks++;
                }
                if (this.frame == 0) {
                    this.idleFrames++;
                } else {
                    this.idleFrames = 0;
                }
                if (this.flying) {
                    this.flyingFrames++;
                    if (this.flyingFrames >= 6) {
                        this.flying = false;
                    }
                    break;
                }
                this.flyingFrames = 0;
                break;
            case 3:
                if (this.hitGround()) {
                    if (this.frame == 6) {
                        this.velX = 0;
                        this.setFrame(7 | this.flipBits);
                        if (!assets.isSlidingY()) {
                            assets.startSlide(false, true);
                        }
                    } else {
                        this.onGrounded();
                    }
                } else if (this.checkPlatform()) {
                    if (this.frame == 6) {
                        this.velX = 0;
                        this.setFrame(7 | this.flipBits);
                    } else {
                        this.onGrounded();
                    }
                } else if (this.hitCeiling()) {
                    this.onCeilingHit();
                } else {
                    this.onAirborne();
                }
                if (this.frame != 7) {
                    this.stateTicks = 0;
                } else {
                    this.stateTicks++;
                }
                if (this.frame == 0) {
                    this.idleFrames++;
                } else {
                    this.idleFrames = 0;
                }
                if (this.flying) {
                    this.flyingFrames++;
                    if (this.flyingFrames >= 6) {
                        this.flying = false;
                    }
                    break;
                }
                this.flyingFrames = 0;
                break;
            // Kind 4 skips all surface handling while in frame 2. In that frame it moves only by
            // its velocity and acceleration, which canHit set to zero.
            case 4:
                if (this.frame != 2) {
                    if (this.hitGround()) {
                        this.onGrounded();
                    } else if (this.checkPlatform()) {
                        this.onGrounded();
                    } else if (this.hitCeiling()) {
                        this.onCeilingHit();
                    } else {
                        this.onAirborne();
                    }
                }
                if (this.frame == 0) {
                    this.idleFrames++;
                    break;
                }
                this.idleFrames = 0;
                break;
            // Kind 5 uses its own tile sweeps instead of hitGround and never calls onAirborne. Its
            // idle count measures ticks with no horizontal speed rather than ticks in frame 0.
            case 5:
                if (this.checkGroundBelow()) {
                    this.onGrounded();
                } else if (this.checkCeiling()) {
                    this.onCeilingHit();
                }
                if (this.velX == 0) {
                    this.idleFrames++;
                    break;
                }
                this.idleFrames = 0;
                break;
            // Kinds 6 and 7 have no lying-down frame, so every ground or platform contact goes
            // through onGrounded.
            case 6:
            case 7:
                if (this.hitGround()) {
                    this.onGrounded();
                } else if (this.checkPlatform()) {
                    this.onGrounded();
                } else if (this.hitCeiling()) {
                    this.onCeilingHit();
                } else {
                    this.onAirborne();
                }
                if (this.frame == 0) {
                    this.idleFrames++;
                    break;
                }
                this.idleFrames = 0;
                break;
            // Kinds 8 and 9 follow the kind 1 shape with every frame index one higher: 7 is the
            // knock-back and 8 is lying down.
            case 8:
                if (this.hitGround()) {
                    if (this.frame == 7) {
                        this.velX = 0;
                        this.setFrame(8 | this.flipBits);
                        if (!assets.isSlidingY()) {
                            assets.startSlide(false, true);
                        }
                    } else {
                        this.onGrounded();
                    }
                } else if (this.checkPlatform()) {
                    if (this.frame == 7) {
                        this.velX = 0;
                        this.setFrame(8 | this.flipBits);
                    } else {
                        this.onGrounded();
                    }
                } else if (this.hitCeiling()) {
                    this.onCeilingHit();
                } else {
                    this.onAirborne();
                }
                if (this.frame != 8) {
                    this.stateTicks = 0;
                } else {
                    this.stateTicks++;
                }
                if (this.frame == 0) {
                    this.idleFrames++;
                    break;
                }
                this.idleFrames = 0;
                break;
            case 9:
                if (this.hitGround()) {
                    if (this.frame == 7) {
                        this.velX = 0;
                        this.setFrame(8 | this.flipBits);
                        if (!assets.isSlidingY()) {
                            assets.startSlide(false, true);
                        }
                    } else {
                        this.onGrounded();
                    }
                } else if (this.checkPlatform()) {
                    if (this.frame == 7) {
                        this.velX = 0;
                        this.setFrame(8 | this.flipBits);
                    } else {
                        this.onGrounded();
                    }
                } else if (this.hitCeiling()) {
                    this.onCeilingHit();
                } else {
                    this.onAirborne();
                }
                if (this.frame != 8) {
                    this.stateTicks = 0;
                } else {
                    this.stateTicks++;
                }
                if (this.frame == 0) {
                    this.idleFrames++;
                    break;
                }
                this.idleFrames = 0;
                break;
            // Kinds 14 and 15 only resolve contacts here and keep no idle, lying or flying
            // counters.
            case 14:
                if (this.hitGround()) {
                    this.onGrounded();
                    break;
                } else if (this.checkPlatform()) {
                    this.onGrounded();
                    break;
                } else if (this.hitCeiling()) {
                    this.onCeilingHit();
                    break;
                } else {
                    this.onAirborne();
                    break;
                }
            case 15:
                if (this.hitGround()) {
                    this.onGrounded();
                    break;
                } else if (this.checkPlatform()) {
                    this.onGrounded();
                    break;
                } else if (this.hitCeiling()) {
                    this.onCeilingHit();
                    break;
                } else {
                    this.onAirborne();
                    break;
                }
            // Kind 38 is handled the same way as kinds 1 to 3.
            case 38:
                if (this.hitGround()) {
                    if (this.frame == 6) {
                        this.velX = 0;
                        this.setFrame(7 | this.flipBits);
                        if (!assets.isSlidingY()) {
                            assets.startSlide(false, true);
                        }
                    } else {
                        this.onGrounded();
                    }
                } else if (this.checkPlatform()) {
                    if (this.frame == 6) {
                        this.velX = 0;
                        this.setFrame(7 | this.flipBits);
                    } else {
                        this.onGrounded();
                    }
                } else if (this.hitCeiling()) {
                    this.onCeilingHit();
                } else {
                    this.onAirborne();
                }
                if (this.frame != 7) {
                    this.stateTicks = 0;
                } else {
                    this.stateTicks++;
                }
                if (this.frame == 0) {
                    this.idleFrames++;
                } else {
                    this.idleFrames = 0;
                }
                if (this.flying) {
                    this.flyingFrames++;
                    if (this.flyingFrames >= 6) {
                        this.flying = false;
                    }
                    break;
                }
                this.flyingFrames = 0;
                break;
            // Kind 30 and any unknown kind move without any floor, platform or ceiling response.
            default:
                break;
        }
        // Cooldown climbs back to its ceiling of 10 one tick at a time after a recoil has dropped
        // it to 0.
        if (this.cooldown < 10) {
            this.cooldown++;
        }
        // The shared flag is written before the move, so it reflects the frame chosen by this
        // tick's collision handling.
        inputAllowed = isInputAllowed();
        // Position changes only here, after collision code has had its chance to adjust the
        // displacement. For example, checkGroundBelow shortens deltaY so the box bottom stops on
        // the tile.
        this.posX += this.deltaX;
        this.posY += this.deltaY;
        // Only a hero facing value of 28 matters here. A kind 4 enemy held in frame 2 by canHit
        // then moves to frame 3, which updateGuard handles as its lunge.
        switch (stage.getHero().getFacing()) {
            case 28:
                switch (type) {
                    case 4:
                        if (frame == 2) {
                            setFrame(3 | flipBits);
                            return;
                        }
                        return;
                }
                return;
        }
    }

    public void think() {
        // While dirty, the enemy stops sideways and takes the idle frame for the kinds that
        // setStateIdle knows, and none of the behaviour below runs.
        if (!dirty) {
            // Kind 30 does nothing, and kind 4 runs its decision before its frame handler. Every
            // other kind first runs a method that advances its current frame and then one that
            // picks the next action, so a finished animation is already back in frame 0 when the
            // choice is made.
            switch (type) {
                case 1:
                    updateIdle();
                    chaseLinear();
                    return;
                case 2:
                    updateKind2Frames();
                    chaseMelee();
                    return;
                case 3:
                    updateLunge();
                    updateRetreat();
                    return;
                case 4:
                    approachAndLunge();
                    updateGuard();
                    return;
                case 5:
                    updateHover();
                    updateSwoop();
                    return;
                case 6:
                    updateWaves();
                    chaseWithWaves();
                    return;
                case 7:
                    updateDash();
                    rushAttack();
                    return;
                case 8:
                    updateStrike();
                    chaseTight();
                    return;
                case 9:
                    attackVolley();
                    chaseRanged();
                    return;
                case 14:
                    endAttack();
                    approachTarget();
                    return;
                case 15:
                    fireWeapon();
                    updateStates();
                    return;
                case 30:
                    idle();
                    return;
                case 38:
                    updateKind38Frames();
                    handleEncounter();
                    return;
                default:
                    return;
            }
        } else {
            this.velX = 0;
            setStateIdle(this.flipBits);
        }
    }

    private void idle() {
    }

    private void updateStates() {
        checkHits();
    }

    /**
     * Runs for kind 15 through updateStates. The box from frame 0 of the host tables, mirrored by
     * this enemy's flip bits, acts as a solid block: the hero, walking enemies and cars that
     * overlap it are told to move out of it.
     */
    protected final void checkHits() {
        // The hero is pushed only while its type is 0. The box passed on is in pixels, relative to
        // this enemy's position.
        Sprite player = stage.getHero();
        if (player.type == 0 && checkBox(player, this.flags)) {
            int left = this.host.boxLefts[0];
            int right = this.host.boxRights[0];
            int top = this.host.boxTops[0];
            int bottom = this.host.boxBottoms[0];
            // Bit 31 mirrors the box horizontally: left and right swap and change sign, so a box
            // from -8 to 12 becomes -12 to 8.
            if ((this.flags & Integer.MIN_VALUE) != 0) {
                int flippedLeft = -right;
                right = -left;
                left = flippedLeft;
            }
            // Bit 30 mirrors the box vertically in the same way, swapping and negating top and
            // bottom.
            if ((this.flags & 1073741824) != 0) {
                int flippedTop = -bottom;
                bottom = -top;
                top = flippedTop;
            }
            ((PlayerSprite) player).snapToCollider(this, left, top, right, bottom);
        }
        // The other active objects are tested one by one, and only those flagged added take part.
        for (int i = 0; i < MapScene.activeCount; i++) {
            if (MapScene.activeObjects[i].added) {
                switch (MapScene.activeObjects[i].type) {
                    // Walking enemy kinds are pushed sideways through reactToHit, which receives
                    // the same mirrored box.
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 38:
                        if (checkBox(MapScene.activeObjects[i], this.flags)) {
                            int left2 = this.host.boxLefts[0];
                            int right2 = this.host.boxRights[0];
                            int top2 = this.host.boxTops[0];
                            int bottom2 = this.host.boxBottoms[0];
                            if ((this.flags & Integer.MIN_VALUE) != 0) {
                                int flippedLeft2 = -right2;
                                right2 = -left2;
                                left2 = flippedLeft2;
                            }
                            if ((this.flags & 1073741824) != 0) {
                                int flippedTop2 = -bottom2;
                                bottom2 = -top2;
                                top2 = flippedTop2;
                            }
                            ((EnemyFighter) MapScene.activeObjects[i]).reactToHit(this, left2, top2, right2, bottom2);
                        }
                        break;
                    // Kinds 10 and 100 are cast to PlayerCar and snapped out of the box like the
                    // hero.
                    case 10:
                    case 100:
                        if (checkBox(MapScene.activeObjects[i], this.flags)) {
                            int left3 = this.host.boxLefts[0];
                            int right3 = this.host.boxRights[0];
                            int top3 = this.host.boxTops[0];
                            int bottom3 = this.host.boxBottoms[0];
                            if ((this.flags & Integer.MIN_VALUE) != 0) {
                                int flippedLeft3 = -right3;
                                right3 = -left3;
                                left3 = flippedLeft3;
                            }
                            if ((this.flags & 1073741824) != 0) {
                                int flippedTop3 = -bottom3;
                                bottom3 = -top3;
                                top3 = flippedTop3;
                            }
                            ((PlayerCar) MapScene.activeObjects[i]).snapToCollider(this, left3, top3, right3, bottom3);
                        }
                        break;
                    // A kind 13 object that overlaps the box stores this enemy's slot in
                    // Actor.counter.
                    case 13:
                        if (checkBox(MapScene.activeObjects[i], this.flags)) {
                            Actor.counter = this.slot;
                        }
                        break;
                    // A kind 14 object that overlaps the box is set to frame 8, the frame its own
                    // handlers treat as its end.
                    case 14:
                        if (checkBox(MapScene.activeObjects[i], this.flags)) {
                            MapScene.activeObjects[i].setFrame(8);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Pushes this enemy out of another sprite's box, which checkHits passes in pixels relative to
     * that sprite.
     */
    public void reactToHit(Sprite sprite, int boxLeft, int boxTop, int boxRight, int boxBottom) {
        // A kind 14 sprite stops this enemy completely and puts it in frame 8.
        switch (sprite.type) {
            case 14:
                this.velX = 0;
                this.velY = 0;
                this.accelY = 0;
                setFrame(8);
                return;
            default:
                // The enemy is left alone if it stands more than two thirds of the pusher's
                // box-top distance above the pusher. For example, with boxTop -30 the limit is 20
                // px, so an enemy 25 px above is untouched and one 10 px above is pushed.
                int hitBottom = (boxTop * 2) / 3;
                if (hitBottom < 0) {
                    hitBottom = -hitBottom;
                }
                if ((sprite.posY - this.posY) >> 10 > hitBottom) {
                    return;
                }
                // The pusher's box edges are converted to world fixed point by adding its
                // position.
                int hitLeftSide = sprite.posX + (boxLeft << 10);
                int hitRightSide = sprite.posX + (boxRight << 10);
                // An enemy left of the pusher is placed so its right box edge ends one pixel left
                // of the pusher's left edge. Otherwise its left edge is placed one pixel right of
                // the pusher's right edge.
                if (this.posX < sprite.posX) {
                    this.posX = hitLeftSide - ((this.boxRight + 1) << 10);
                } else {
                    this.posX = hitRightSide - ((this.boxLeft - 1) << 10);
                }
                // Both the pending displacement and the speed are cleared so the enemy cannot move
                // back into the box on this tick.
                this.deltaX = 0;
                this.velX = 0;
                return;
        }
    }

    /**
     * Tests whether the sprite overlaps this enemy's box for the frame and flips encoded in flags.
     */
    protected final boolean checkBox(Sprite sprite, int flags) {
        int totalLeft;
        int totalRight;
        int totalTop;
        int totalBottom;
        // The low 16 bits of flags select the entry in the host's per-frame box tables.
        int frame = 65535 & flags;
        // With bit 31 set, the horizontal extent is mirrored by swapping and negating left and
        // right.
        if ((Integer.MIN_VALUE & flags) == 0) {
            totalLeft = this.host.boxLefts[frame];
            totalRight = this.host.boxRights[frame];
        } else {
            totalLeft = -this.host.boxRights[frame];
            totalRight = -this.host.boxLefts[frame];
        }
        if ((flags & 1073741824) == 0) {
            totalTop = this.host.boxTops[frame];
            totalBottom = this.host.boxBottoms[frame];
        } else {
            totalTop = -this.host.boxBottoms[frame];
            totalBottom = -this.host.boxTops[frame];
        }
        // A box with zero width or height never overlaps anything.
        if (totalLeft == totalRight || totalTop == totalBottom) {
            return false;
        }
        // The box is shifted by this enemy's pixel position and passed to the other sprite's
        // rectangle test.
        return sprite.overlapsRect(totalLeft + (this.posX >> 10), totalTop + (this.posY >> 10), totalRight + (this.posX >> 10), totalBottom + (this.posY >> 10));
    }

    /**
     * Frame handler for kind 15, which think pairs with updateStates.
     */
    private void fireWeapon() {
        // Contact checks run on every tick, whatever the frame.
        checkCollisions();
        // Only the end of frame 2, which canBeHitBy sets when health runs out, does anything here:
        // the enemy leaves the stage and spawns its drop.
        switch (this.frame) {
            case 2:
                if (isAnimDone()) {
                    pauseInStage();
                    // A weaponType of 0 means the enemy leaves without spawning anything.
                    if (this.weaponType == 0) {
                        return;
                    }
                    if (this.weaponType == 1) {
                        int i = GameUtils.randomInt(2);
                        if (i == 0) {
                            // The drop appears 10 px above the enemy's position.
                            spawnType22(22, 0, this.posX, this.posY - 10240);
                            return;
                        } else if (i == 1) {
                            spawnType22(22, 0, this.posX, this.posY - 10240);
                            return;
                        } else {
                            return;
                        }
                    } else if (this.weaponType == 2) {
                        spawnType19(19, 0, this.posX, this.posY - 10240);
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Kind 14 homes in on a point 20 px above the hero and picks a frame facing that point.
     */
    private void approachTarget() {
        // With the hero to the right, frames 2, 3 and 1 are chosen. Frame 8 is never replaced,
        // because each branch checks for it first.
        if (stage.getHero().posX - this.posX > 0) {
            // The level frame 2 is chosen when the horizontal distance is more than twice the
            // vertical one; for example, 60 px across and 20 px down selects it.
            if (Math.abs(stage.getHero().posX - this.posX) > Math.abs((stage.getHero().posY + -20480) - this.posY) * 2) {
                if (this.frame != 2 && this.frame != 8) {
                    setFrame(2);
                }
            } else if (Math.abs(stage.getHero().posX - this.posX) > Math.abs((stage.getHero().posY + -20480) - this.posY)) {
                if (stage.getHero().posY > this.posY) {
                    if (this.frame != 3 && this.frame != 8) {
                        setFrame(3);
                    }
                } else if (this.frame != 1 && this.frame != 8) {
                    setFrame(1);
                }
            } else if (Math.abs(stage.getHero().posX - this.posX) < Math.abs((stage.getHero().posY + -20480) - this.posY)) {
                if (stage.getHero().posY > this.posY) {
                    if (this.frame != 3 && this.frame != 8) {
                        setFrame(3);
                    }
                } else if (this.frame != 1 && this.frame != 8) {
                    setFrame(1);
                }
            } else if (Math.abs(stage.getHero().posX - this.posX) * 2 < Math.abs((stage.getHero().posY + -20480) - this.posY)) {
                if (stage.getHero().posY > this.posY) {
                    if (this.frame != 4 && this.frame != 8) {
                        setFrame(4);
                    }
                } else if (this.frame != 0 && this.frame != 8) {
                    setFrame(0);
                }
            }
        } else if (this.posX - stage.getHero().posX > 0) {
            if (Math.abs(stage.getHero().posX - this.posX) > Math.abs((stage.getHero().posY + -20480) - this.posY) * 2) {
                if (this.frame != 6 && this.frame != 8) {
                    setFrame(6);
                }
            } else if (Math.abs(stage.getHero().posX - this.posX) > Math.abs((stage.getHero().posY + -20480) - this.posY)) {
                if (stage.getHero().posY > this.posY) {
                    if (this.frame != 5 && this.frame != 8) {
                        setFrame(5);
                    }
                } else if (this.frame != 7 && this.frame != 8) {
                    setFrame(7);
                }
            } else if (Math.abs(stage.getHero().posX - this.posX) < Math.abs((stage.getHero().posY + -20480) - this.posY)) {
                if (stage.getHero().posY > this.posY) {
                    if (this.frame != 5 && this.frame != 8) {
                        setFrame(5);
                    }
                } else if (this.frame != 7 && this.frame != 8) {
                    setFrame(7);
                }
            } else if (Math.abs(stage.getHero().posX - this.posX) * 2 < Math.abs((stage.getHero().posY + -20480) - this.posY)) {
                if (stage.getHero().posY > this.posY) {
                    if (this.frame != 4 && this.frame != 8) {
                        setFrame(4);
                    }
                } else if (this.frame != 0 && this.frame != 8) {
                    setFrame(0);
                }
            }
        }
        // Horizontal speed is zero within 4 px of the hero, 4 px per tick beyond that, and 8 px
        // per tick once closer than 48 px. For example, 30 px to the right gives 8192 and 100 px
        // gives 4096.
        if (Math.abs(stage.getHero().posX - this.posX) > 4096) {
            if (stage.getHero().posX - this.posX > 0) {
                this.velX = 4096;
                if (stage.getHero().posX - this.posX < 49152) {
                    this.velX = 8192;
                }
            } else {
                this.velX = -4096;
                if (this.posX - stage.getHero().posX < 49152) {
                    this.velX = -8192;
                }
            }
        } else {
            this.velX = 0;
        }
        // Vertical speed follows the same rule toward the aim point 20 px above the hero. As a
        // result the enemy speeds up as it closes in.
        if (Math.abs(stage.getHero().posY + -20480 - this.posY) > 4096) {
            if (stage.getHero().posY + -20480 - this.posY > 0) {
                this.velY = 4096;
                if (stage.getHero().posY + -20480 - this.posY < 49152) {
                    this.velY = 8192;
                    return;
                }
                return;
            }
            this.velY = -4096;
            if (this.posY - (stage.getHero().posY + -20480) < 49152) {
                this.velY = -8192;
                return;
            }
            return;
        }
        this.velY = 0;
    }

    /**
     * Frame handler for kind 14.
     */
    private void endAttack() {
        // Gravity is cancelled on every tick, so this kind moves only by the speeds approachTarget
        // sets.
        this.accelY = 0;
        // Frame 8 is the end state, so contact tests stop once it is shown.
        if (this.frame != 8) {
            checkCollisions();
        }
        switch (this.frame) {
            case 8:
                // Removal happens when the frame 8 animation ends or after more than 6 animation
                // ticks, whichever comes first. This kind adds no score.
                if (isAnimDone()) {
                    pauseInStage();
                    if (this.counted) {
                        stage.remainingTime--;
                        activeCount--;
                        return;
                    }
                    return;
                } else if (this.animTick > 6) {
                    pauseInStage();
                    if (this.counted) {
                        stage.remainingTime--;
                        activeCount--;
                        return;
                    }
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Decision method for kind 38.
     */
    private void handleEncounter() {
        // No decision is made while busy, so a running pause, knock-back or lying-down frame must
        // end first.
        if (this.busy) {
            return;
        }
        // If the enemy is more than 16 px lower than the hero, and the hero is in frame 0,
        // dropFromAbove picks a random reaction and busy is held through the 1000 ms pause.
        if (this.posY - stage.getHero().posY > 16384) {
            if (stage.getHero().frame == 0) {
                this.busy = true;
                this.pausing = true;
                this.stateStartTime = System.currentTimeMillis();
                dropFromAbove();
            }
        } else if (stage.getHero().posY - this.posY > 51200) {
            if (stage.getHero().frame == 0) {
                this.busy = true;
                this.pausing = true;
                this.stateStartTime = System.currentTimeMillis();
                jumpAttack();
            }
        } else if (stage.getHero().posX - this.posX > 10240) {
            if (this.frame == 0 || this.frame == 1) {
                // An enemy facing away turns right in place and restarts its idle count, but not
                // during recoil frame 5 or knock-back frame 6.
                if (this.isFlipped) {
                    if (this.frame != 5 && this.frame != 6) {
                        this.idleFrames = 0;
                        setStateIdle(0);
                    }
                } else if (Math.abs(stage.getHero().posX - this.posX) > 81920 || Math.abs(stage.getHero().posX - this.posX) <= 10240) {
                    this.velX = 3072;
                    if (this.cooldown >= 10) {
                        if (isAnimDone()) {
                            this.cooldown = 10;
                            setFrame(this.flipBits | 1);
                        }
                    } else {
                        setStateIdle(this.flipBits);
                    }
                } else {
                    this.velX = 0;
                    if (this.frame == 1) {
                        setStateIdle(this.flipBits);
                    } else if (isAnimDone() && canAct() && this.idleFrames >= 40) {
                        setFrame(this.flipBits | 2);
                        spawnType21(21, 0, this.posX + 14336, this.posY - 38912, 8192, 0, 8192, 0);
                    }
                }
            }
        } else if (this.posX - stage.getHero().posX > 10240) {
            if (this.frame == 0 || this.frame == 1) {
                if (this.isFlipped) {
                    if (Math.abs(this.posX - stage.getHero().posX) <= 81920 && Math.abs(this.posX - stage.getHero().posX) > 10240) {
                        this.velX = 0;
                        if (this.frame == 1) {
                            setStateIdle(this.flipBits);
                        } else if (isAnimDone() && canAct() && this.idleFrames >= 40) {
                            setFrame(this.flipBits | 2);
                            spawnType21(21, this.flipBits, this.posX - 14336, this.posY - 38912, -8192, 0, -8192, 0);
                        }
                    } else {
                        this.velX = -3072;
                        if (this.cooldown >= 10) {
                            if (isAnimDone()) {
                                this.cooldown = 10;
                                setFrame(this.flipBits | 1);
                            }
                        } else {
                            setStateIdle(this.flipBits);
                        }
                    }
                } else if (this.frame != 5 && this.frame != 6) {
                    this.idleFrames = 0;
                    setStateIdle(Integer.MIN_VALUE);
                }
            }
        } else if (isAnimDone() && this.frame != 0 && this.frame != 7) {
            this.velX = 0;
            this.idleFrames = 0;
            setStateIdle(this.flipBits);
        }
    }

    /**
     * Frame machine for kind 38. updateIdle, updateKind2Frames and updateLunge apply the same shape
     * to kinds 1, 2 and 3. Frame 0 idle clears busy unless a pause is running. Frame 1 walk clears
     * busy only when a pause expires. Frames 3 and 6 keep busy set. Frame 5 is the recoil and
     * frame 7 lying down.
     */
    private void updateKind38Frames() {
        switch (this.frame) {
            case 0:
                if (this.pausing) {
                    // The pause is measured in wall-clock milliseconds, so its length does not
                    // depend on tick rate.
                    if (System.currentTimeMillis() - this.stateStartTime >= 1000) {
                        this.pausing = false;
                        this.busy = false;
                        return;
                    }
                    return;
                }
                this.busy = false;
                return;
            case 1:
                if (this.pausing) {
                    if (System.currentTimeMillis() - this.stateStartTime >= 1000) {
                        this.pausing = false;
                        this.busy = false;
                        return;
                    }
                    return;
                }
                return;
            // When attack frame 2 ends, the idle count restarts, so the next attack needs another
            // 40 idle ticks.
            case 2:
                if (isAnimDone()) {
                    this.velX = 0;
                    this.idleFrames = 0;
                    setStateIdle(this.flipBits);
                    return;
                }
                return;
            case 3:
                this.busy = true;
                return;
            case 5:
                // Entering recoil drops cooldown to 0 once. step then refills it over ten ticks,
                // blocking walks in the meantime.
                if (this.cooldown >= 10) {
                    this.cooldown = 0;
                }
                // At the end of the recoil the enemy is shifted 9 px toward its facing side and
                // set back to frame 0.
                if (isAnimDone()) {
                    this.velX = 0;
                    if (this.isFlipped) {
                        this.posX -= 9216;
                    } else {
                        this.posX += 9216;
                    }
                    setFrame(this.flipBits | 0);
                    return;
                }
                return;
            case 6:
                this.busy = true;
                return;
            case 7:
                this.busy = true;
                // Death takes several ticks. The first lying tick with no health primes blinkTimer
                // to 8. Once blinkTimer is below 2, the enemy adds score, leaves the stage, spawns
                // its drop and releases the counters.
                if (this.health <= 0) {
                    this.stateTicks = 0;
                    if (!this.deathStarted) {
                        this.blinkTimer = 8;
                        this.deathStarted = true;
                        return;
                    } else if (this.blinkTimer < 2) {
                        addScore();
                        pauseInStage();
                        if (this.weaponType != 0) {
                            if (this.weaponType == 1) {
                                // For weaponType 1, the random pick chooses variant 0 or 1 of the
                                // kind 22 object.
                                int i = GameUtils.randomInt(2);
                                if (i == 0) {
                                    spawnType22(22, 0, this.posX, this.posY - 10240);
                                } else if (i == 1) {
                                    spawnType22(22, 1, this.posX, this.posY - 10240);
                                }
                            } else if (this.weaponType == 2) {
                                spawnType19(19, 0, this.posX, this.posY - 10240);
                            }
                        }
                        // Only enemies placed through activate lower the shared counters.
                        if (this.counted) {
                            stage.remainingTime--;
                            activeCount--;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else if (this.stateTicks >= 7) {
                    setFrame(this.flipBits | 0);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Decision method for kind 5, which moves in the air and never lies down.
     */
    private void updateSwoop() {
        // While the hero is on the ground, the enemy holds a band 97 to 105 px above it. Closer
        // than 97 px (99328) it rises at 3 px per tick, and farther than 105 px (107520) it sinks.
        if (stage.getHero().grounded) {
            if (stage.getHero().posY - this.posY < 99328) {
                this.velY = -3072;
            } else if (stage.getHero().posY - this.posY > 107520) {
                this.velY = 3072;
            } else {
                this.velY = 0;
            }
        }
        // The horizontal chase uses frame 0 both for hovering and for moving, with an attack range
        // of 70 px (71680).
        if (stage.getHero().posX - this.posX > 10240) {
            if (this.frame == 0) {
                if (this.isFlipped) {
                    this.idleFrames = 0;
                    setStateIdle(0);
                } else if (Math.abs(stage.getHero().posX - this.posX) > 71680 || Math.abs(stage.getHero().posX - this.posX) <= 10240) {
                    // It moves only with cooldown full and the animation done, and the speed is
                    // set together with frame 0.
                    if (this.cooldown >= 10) {
                        if (isAnimDone()) {
                            this.velX = 3072;
                            this.cooldown = 10;
                            setFrame(this.flipBits | 0);
                        }
                    } else {
                        setStateIdle(this.flipBits);
                    }
                } else {
                    // In range it stops. After 30 still ticks it enters frame 1 and spawns a kind
                    // 39 object 4 px below itself, using positive speed values that are mirrored
                    // for the left case.
                    this.velX = 0;
                    if (this.frame == 0 && isAnimDone() && canAct() && this.idleFrames >= 30) {
                        setFrame(this.flipBits | 1);
                        spawnType39(39, 0, this.posX + 0, this.posY + 4096, 8192, 8192, 8192, 8192);
                    }
                }
            }
        } else if (this.posX - stage.getHero().posX > 10240) {
            if (this.frame == 0) {
                if (this.isFlipped) {
                    if (Math.abs(this.posX - stage.getHero().posX) <= 71680 && Math.abs(this.posX - stage.getHero().posX) > 10240) {
                        this.velX = 0;
                        if (this.frame == 0 && isAnimDone() && canAct() && this.idleFrames >= 30) {
                            setFrame(this.flipBits | 1);
                            spawnType39(39, this.flipBits, this.posX - 0, this.posY + 4096, -8192, 8192, -8192, 8192);
                        }
                    } else {
                        this.velX = -3072;
                        if (this.cooldown >= 10) {
                            if (isAnimDone()) {
                                this.cooldown = 10;
                                setFrame(this.flipBits | 0);
                            }
                        } else {
                            setStateIdle(this.flipBits);
                        }
                    }
                } else {
                    this.idleFrames = 0;
                    setStateIdle(Integer.MIN_VALUE);
                }
            }
        } else if (isAnimDone() && this.frame != 0 && this.frame != 2) {
            this.velX = 0;
            this.idleFrames = 0;
            setStateIdle(this.flipBits);
        }
    }

    /**
     * Frame handler for kind 5.
     */
    private void updateHover() {
        switch (this.frame) {
            // Frame 1 is the attack. When it finishes, all motion stops and idle resumes with a
            // fresh still count.
            case 1:
                if (isAnimDone()) {
                    this.velX = 0;
                    this.velY = 0;
                    this.idleFrames = 0;
                    setFrame(this.flipBits | 0);
                    return;
                }
                return;
            // Any hero hit sets frame 2, so kind 5 dies from one hit. After that animation it adds
            // 50 points, leaves the stage and releases the counters.
            case 2:
                if (isAnimDone()) {
                    addScore();
                    pauseInStage();
                    if (this.counted) {
                        stage.remainingTime--;
                        activeCount--;
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Decision method for kind 9, which attacks from range.
     */
    private void chaseRanged() {
        // The hero is ignored while it is more than 48 px away vertically.
        if (Math.abs(stage.getHero().posY - this.posY) > 49152) {
            return;
        }
        if (stage.getHero().posX - this.posX > 10240) {
            if (this.frame == 0 || this.frame == 1) {
                if (this.isFlipped) {
                    if (this.frame != 6 && this.frame != 7) {
                        this.idleFrames = 0;
                        setStateIdle(0);
                    }
                } else if (Math.abs(stage.getHero().posX - this.posX) > 102400 || Math.abs(stage.getHero().posX - this.posX) <= 10240) {
                    if (this.cooldown >= 10) {
                        if (isAnimDone()) {
                            this.velX = 3072;
                            this.cooldown = 10;
                            setFrame(this.flipBits | 1);
                        }
                    } else {
                        setStateIdle(this.flipBits);
                    }
                } else {
                    this.velX = 0;
                    if (this.frame == 1) {
                        setStateIdle(this.flipBits);
                    } else if (isAnimDone() && canAct() && this.idleFrames >= 25) {
                        setFrame(this.flipBits | 2);
                    }
                }
            }
        } else if (this.posX - stage.getHero().posX > 10240) {
            if (this.frame == 0 || this.frame == 1) {
                if (this.isFlipped) {
                    if (Math.abs(this.posX - stage.getHero().posX) <= 102400 && Math.abs(this.posX - stage.getHero().posX) > 10240) {
                        this.velX = 0;
                        if (this.frame == 1) {
                            setStateIdle(this.flipBits);
                        } else if (isAnimDone() && canAct() && this.idleFrames >= 25) {
                            setFrame(this.flipBits | 2);
                        }
                    } else {
                        this.velX = -3072;
                        if (this.cooldown >= 10) {
                            if (isAnimDone()) {
                                this.cooldown = 10;
                                setFrame(this.flipBits | 1);
                            }
                        } else {
                            setStateIdle(this.flipBits);
                        }
                    }
                } else if (this.frame != 6 && this.frame != 7) {
                    this.idleFrames = 0;
                    setStateIdle(Integer.MIN_VALUE);
                }
            }
        } else if (isAnimDone() && this.frame != 0 && this.frame != 8) {
            this.velX = 0;
            this.idleFrames = 0;
            setStateIdle(this.flipBits);
        }
    }

    /**
     * Frame handler for kind 9.
     */
    private void attackVolley() {
        switch (this.frame) {
            // At the end of wind-up frame 2 it moves to frame 3 and launches a kind 13 object 14
            // px ahead and 18 px up, with values of 14336 mirrored for the facing side.
            case 2:
                if (isAnimDone()) {
                    setFrame(this.flipBits | 3);
                    if (this.isFlipped) {
                        spawnType13(13, this.flipBits, this.posX - 14336, this.posY - 18432, -14336, 0, -14336, 0);
                        return;
                    } else {
                        spawnType13(13, 0, this.posX + 14336, this.posY - 18432, 14336, 0, 14336, 0);
                        return;
                    }
                } else {
                    return;
                }
            // Frame 3 is the follow-through. Its end restores idle and restarts the attack wait.
            case 3:
                if (isAnimDone()) {
                    this.velX = 0;
                    this.idleFrames = 0;
                    setStateIdle(this.flipBits);
                    return;
                }
                return;
            // Frame 6 is this kind's recoil: cooldown is reset, and at the end the enemy shifts 9
            // px toward its facing side and returns to idle.
            case 6:
                if (this.cooldown >= 10) {
                    this.cooldown = 0;
                }
                if (isAnimDone()) {
                    this.velX = 0;
                    if (this.isFlipped) {
                        this.posX -= 9216;
                    } else {
                        this.posX += 9216;
                    }
                    setFrame(this.flipBits | 0);
                    return;
                }
                return;
            // Frame 7 is the airborne knock-back, kept busy until it lands.
            case 7:
                this.busy = true;
                return;
            // Frame 8 is lying down, with the same death and stand-up timing as the other ground
            // kinds.
            case 8:
                this.busy = true;
                if (this.health <= 0) {
                    this.stateTicks = 0;
                    if (!this.deathStarted) {
                        this.blinkTimer = 8;
                        this.deathStarted = true;
                        return;
                    } else if (this.blinkTimer < 2) {
                        addScore();
                        pauseInStage();
                        if (this.weaponType != 0) {
                            if (this.weaponType == 1) {
                                int i = GameUtils.randomInt(2);
                                if (i == 0) {
                                    spawnType22(22, 0, this.posX, this.posY - 10240);
                                } else if (i == 1) {
                                    spawnType22(22, 1, this.posX, this.posY - 10240);
                                }
                            } else if (this.weaponType == 2) {
                                spawnType19(19, 0, this.posX, this.posY - 10240);
                            }
                        }
                        if (this.counted) {
                            stage.remainingTime--;
                            activeCount--;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else if (this.stateTicks >= 7) {
                    setFrame(this.flipBits | 0);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Decision method for kind 8.
     */
    private void chaseTight() {
        if (Math.abs(stage.getHero().posY - this.posY) > 49152) {
            return;
        }
        // Frame 3 is the dash, and no new action is chosen while it runs.
        if (this.frame != 3) {
            if (stage.getHero().posX - this.posX > 10240) {
                if (this.frame == 0 || this.frame == 1) {
                    if (this.isFlipped) {
                        if (this.frame != 6 && this.frame != 7) {
                            this.idleFrames = 0;
                            setStateIdle(0);
                        }
                    } else if (Math.abs(stage.getHero().posX - this.posX) > 102400 || Math.abs(stage.getHero().posX - this.posX) <= 10240) {
                        if (this.cooldown >= 10) {
                            if (isAnimDone()) {
                                this.velX = 3072;
                                this.cooldown = 10;
                                setFrame(this.flipBits | 1);
                            }
                        } else {
                            setStateIdle(this.flipBits);
                        }
                    } else {
                        this.velX = 0;
                        if (this.frame == 1) {
                            setStateIdle(this.flipBits);
                        } else if (isAnimDone() && canAct() && this.idleFrames >= 15) {
                            setFrame(this.flipBits | 2);
                        }
                    }
                }
            } else if (this.posX - stage.getHero().posX > 10240) {
                if (this.frame == 0 || this.frame == 1) {
                    if (this.isFlipped) {
                        if (Math.abs(this.posX - stage.getHero().posX) <= 102400 && Math.abs(this.posX - stage.getHero().posX) > 10240) {
                            this.velX = 0;
                            if (this.frame == 1) {
                                setStateIdle(this.flipBits);
                            } else if (isAnimDone() && canAct() && this.idleFrames >= 15) {
                                setFrame(this.flipBits | 2);
                            }
                        } else {
                            this.velX = -3072;
                            if (this.cooldown >= 10) {
                                if (isAnimDone()) {
                                    this.cooldown = 10;
                                    setFrame(this.flipBits | 1);
                                }
                            } else {
                                setStateIdle(this.flipBits);
                            }
                        }
                    } else if (this.frame != 6 && this.frame != 7) {
                        this.idleFrames = 0;
                        setStateIdle(Integer.MIN_VALUE);
                    }
                }
            } else if (isAnimDone() && this.frame != 0 && this.frame != 8) {
                this.velX = 0;
                this.idleFrames = 0;
                setStateIdle(this.flipBits);
            }
        }
    }

    /**
     * Frame handler for kind 8.
     */
    private void updateStrike() {
        switch (this.frame) {
            case 2:
                // When the wind-up ends, the enemy dashes at 15872, about 15.5 px per tick, toward
                // its facing side in frame 3.
                if (isAnimDone()) {
                    if (this.isFlipped) {
                        this.velX = -15872;
                    } else {
                        this.velX = 15872;
                    }
                    setFrame(this.flipBits | 3);
                    return;
                }
                return;
            case 3:
                // The dash lasts for the frame 3 animation and tests contact on every tick before
                // it ends.
                if (isAnimDone()) {
                    this.velX = 0;
                    this.idleFrames = 0;
                    setStateIdle(this.flipBits);
                    return;
                }
                checkCollisions();
                return;
            case 6:
                if (this.cooldown >= 10) {
                    this.cooldown = 0;
                }
                if (isAnimDone()) {
                    this.velX = 0;
                    if (this.isFlipped) {
                        this.posX -= 9216;
                    } else {
                        this.posX += 9216;
                    }
                    setFrame(this.flipBits | 0);
                    return;
                }
                return;
            case 7:
                this.busy = true;
                return;
            case 8:
                this.busy = true;
                if (this.health <= 0) {
                    this.stateTicks = 0;
                    if (!this.deathStarted) {
                        this.blinkTimer = 8;
                        this.deathStarted = true;
                        return;
                    } else if (this.blinkTimer < 2) {
                        addScore();
                        pauseInStage();
                        if (this.weaponType != 0) {
                            if (this.weaponType == 1) {
                                int i = GameUtils.randomInt(2);
                                if (i == 0) {
                                    spawnType22(22, 0, this.posX, this.posY - 10240);
                                } else if (i == 1) {
                                    spawnType22(22, 1, this.posX, this.posY - 10240);
                                }
                            } else if (this.weaponType == 2) {
                                spawnType19(19, 0, this.posX, this.posY - 10240);
                            }
                        }
                        if (this.counted) {
                            stage.remainingTime--;
                            activeCount--;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else if (this.stateTicks >= 7) {
                    setFrame(this.flipBits | 0);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Decision method for kind 7.
     */
    private void rushAttack() {
        if (stage.getHero().posX - this.posX > 10240) {
            if (this.frame == 0 || this.frame == 1) {
                if (this.isFlipped) {
                    if (this.frame != 3 && this.frame != 4) {
                        this.idleFrames = 0;
                        setStateIdle(0);
                    }
                } else if (Math.abs(stage.getHero().posX - this.posX) > 92160 || Math.abs(stage.getHero().posX - this.posX) <= 10240) {
                    this.velX = 3072;
                    if (this.cooldown >= 10) {
                        if (isAnimDone()) {
                            this.cooldown = 10;
                            setFrame(this.flipBits | 1);
                        }
                    } else {
                        setStateIdle(this.flipBits);
                    }
                } else {
                    this.velX = 0;
                    if (this.frame == 1) {
                        setStateIdle(this.flipBits);
                    } else if (isAnimDone() && canAct() && this.idleFrames >= 40) {
                        setFrame(this.flipBits | 2);
                        spawnType14(7, 2, this.posX + 33792, this.posY - 33792, 4096, 0, 8192, 0);
                    }
                }
            }
        } else if (this.posX - stage.getHero().posX > 10240) {
            if (this.frame == 0 || this.frame == 1) {
                if (this.isFlipped) {
                    if (Math.abs(this.posX - stage.getHero().posX) <= 92160 && Math.abs(this.posX - stage.getHero().posX) > 10240) {
                        this.velX = 0;
                        if (this.frame == 1) {
                            setStateIdle(this.flipBits);
                        } else if (isAnimDone() && canAct() && this.idleFrames >= 40) {
                            setFrame(this.flipBits | 2);
                            spawnType14(7, 6, this.posX - 33792, this.posY - 33792, 4096, 0, 8192, 0);
                        }
                    } else {
                        this.velX = -3072;
                        if (this.cooldown >= 10) {
                            if (isAnimDone()) {
                                this.cooldown = 10;
                                setFrame(this.flipBits | 1);
                            }
                        } else {
                            setStateIdle(this.flipBits);
                        }
                    }
                } else if (this.frame != 3 && this.frame != 4) {
                    this.idleFrames = 0;
                    setStateIdle(Integer.MIN_VALUE);
                }
            }
        } else if (isAnimDone() && this.frame != 0 && this.frame != 4) {
            this.velX = 0;
            this.idleFrames = 0;
            setStateIdle(this.flipBits);
        }
    }

    /**
     * Frame handler for kind 7.
     */
    private void updateDash() {
        switch (this.frame) {
            case 0:
                // A pending counterattack fires from frame 0 once 300 ms have passed since the
                // hit, toward whichever side the enemy faces.
                if (this.pendingDash && System.currentTimeMillis() - this.launchTime >= 300) {
                    this.pendingDash = false;
                    if (this.isFlipped) {
                        setFrame(this.flipBits | 2);
                        spawnType14(7, 6, this.posX - 33792, this.posY - 33792, 4096, 0, 8192, 0);
                        return;
                    }
                    setFrame(this.flipBits | 2);
                    spawnType14(7, 2, this.posX + 33792, this.posY - 33792, 4096, 0, 8192, 0);
                    return;
                }
                return;
            case 2:
                if (isAnimDone()) {
                    this.idleFrames = 0;
                    setStateIdle(this.flipBits);
                    return;
                }
                return;
            // Frame 3 is the hit reaction. Cooldown is reset, and when the frame ends a requested
            // counterattack becomes pending.
            case 3:
                if (this.cooldown >= 10) {
                    this.cooldown = 0;
                }
                if (isAnimDone()) {
                    this.velX = 0;
                    if (this.dashRequested) {
                        this.dashRequested = false;
                        this.pendingDash = true;
                    }
                    setFrame(this.flipBits | 0);
                    return;
                }
                return;
            // Frame 4 is the death frame. While it plays, vertical speed and gravity are
            // cancelled. Once it ends with no health left, the enemy leaves, spawns its drop, adds
            // score and releases the counters.
            case 4:
                if (isAnimDone()) {
                    if (this.health <= 0) {
                        pauseInStage();
                        if (this.weaponType != 0) {
                            if (this.weaponType == 1) {
                                int i = GameUtils.randomInt(2);
                                if (i == 0) {
                                    spawnType22(22, 0, this.posX, this.posY - 10240);
                                } else if (i == 1) {
                                    spawnType22(22, 1, this.posX, this.posY - 10240);
                                }
                            } else if (this.weaponType == 2) {
                                spawnType19(19, 0, this.posX, this.posY - 10240);
                            }
                        }
                        addScore();
                        if (this.counted) {
                            stage.remainingTime--;
                            activeCount--;
                            return;
                        }
                        return;
                    }
                    return;
                }
                this.velY = 0;
                this.accelY = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Decision method for kind 6.
     */
    private void chaseWithWaves() {
        if (Math.abs(stage.getHero().posY - this.posY) > 49152) {
            return;
        }
        // A pending counterattack takes priority, so no chase decision is made until updateWaves
        // fires it.
        if (this.pendingDash) {
            return;
        }
        if (stage.getHero().posX - this.posX > 10240) {
            if (this.frame == 0 || this.frame == 1) {
                if (this.isFlipped) {
                    if (this.frame != 3 && this.frame != 4) {
                        this.idleFrames = 0;
                        setStateIdle(0);
                    }
                } else if (Math.abs(stage.getHero().posX - this.posX) > 76800 || Math.abs(stage.getHero().posX - this.posX) <= 10240) {
                    this.velX = 3072;
                    if (this.cooldown >= 10) {
                        if (isAnimDone()) {
                            this.cooldown = 10;
                            setFrame(this.flipBits | 1);
                        }
                    } else {
                        setStateIdle(this.flipBits);
                    }
                } else {
                    this.velX = 0;
                    if (this.frame == 1) {
                        setStateIdle(this.flipBits);
                    } else if (isAnimDone() && canAct() && this.idleFrames >= 45) {
                        setFrame(this.flipBits | 2);
                        spawnRightWave();
                    }
                }
            }
        } else if (this.posX - stage.getHero().posX > 10240) {
            if (this.frame == 0 || this.frame == 1) {
                if (this.isFlipped) {
                    if (Math.abs(this.posX - stage.getHero().posX) <= 76800 && Math.abs(this.posX - stage.getHero().posX) > 10240) {
                        this.velX = 0;
                        if (this.frame == 1) {
                            setStateIdle(this.flipBits);
                        } else if (isAnimDone() && canAct() && this.idleFrames >= 45) {
                            setFrame(this.flipBits | 2);
                            spawnLeftWave();
                        }
                    } else {
                        this.velX = -3072;
                        if (this.cooldown >= 10) {
                            if (isAnimDone()) {
                                this.cooldown = 10;
                                setFrame(this.flipBits | 1);
                            }
                        } else {
                            setStateIdle(this.flipBits);
                        }
                    }
                } else if (this.frame != 3 && this.frame != 4) {
                    this.idleFrames = 0;
                    setStateIdle(Integer.MIN_VALUE);
                }
            }
        } else if (isAnimDone() && this.frame != 0 && this.frame != 4) {
            this.velX = 0;
            this.idleFrames = 0;
            setStateIdle(this.flipBits);
        }
    }

    /**
     * Frame handler for kind 6. It works like updateDash, but the counterattack waits 1000 ms and
     * spawns a wave line.
     */
    private void updateWaves() {
        switch (this.frame) {
            case 0:
                // The wave goes to the side the enemy faces when the delay ends.
                if (this.pendingDash && System.currentTimeMillis() - this.launchTime >= 1000) {
                    this.pendingDash = false;
                    if (this.isFlipped) {
                        setFrame(this.flipBits | 2);
                        spawnLeftWave();
                        return;
                    }
                    setFrame(this.flipBits | 2);
                    spawnRightWave();
                    return;
                }
                return;
            case 2:
                if (isAnimDone()) {
                    this.idleFrames = 0;
                    setStateIdle(this.flipBits);
                    return;
                }
                return;
            case 3:
                if (this.cooldown >= 10) {
                    this.cooldown = 0;
                }
                if (isAnimDone()) {
                    this.velX = 0;
                    if (this.dashRequested) {
                        this.dashRequested = false;
                        this.pendingDash = true;
                    }
                    setFrame(this.flipBits | 0);
                    return;
                }
                return;
            case 4:
                if (isAnimDone()) {
                    if (this.health <= 0) {
                        addScore();
                        pauseInStage();
                        if (this.weaponType != 0) {
                            if (this.weaponType == 1) {
                                int i = GameUtils.randomInt(2);
                                if (i == 0) {
                                    spawnType22(22, 0, this.posX, this.posY - 10240);
                                } else if (i == 1) {
                                    spawnType22(22, 1, this.posX, this.posY - 10240);
                                }
                            } else if (this.weaponType == 2) {
                                spawnType19(19, 0, this.posX, this.posY - 10240);
                            }
                        }
                        if (this.counted) {
                            stage.remainingTime--;
                            activeCount--;
                            return;
                        }
                        return;
                    }
                    return;
                }
                this.velY = 0;
                this.accelY = 0;
                return;
            default:
                return;
        }
    }

    /**
     * Lays wave pieces to the left up to the first blocking pixel or the camera's left edge.
     */
    private void spawnLeftWave() {
        // The scan starts 16 px left of the enemy, on a row 14 px above its position, and moves
        // one pixel per step down to the camera's left edge.
        int startX = this.posX - 16384;
        int viewLeft = assets.cameraX;
        int leftTileX;
        for (leftTileX = startX >> 10; leftTileX >= viewLeft >> 10; leftTileX--) {
            // The first blocking pixel stops the scan and sets the limit 16 px to its right.
            if (isBlockingTile(tileMap.tileAt(leftTileX, (this.posY - 14336) >> 10))) {
                leftTileX = ((leftTileX * 16) / 16) + 16;
                break;
            }
        }
        // If the limit is in view, pieces 12 px apart are placed leftward from the start while
        // they stay right of the limit. For example, with the enemy at 200 px and a wall at 150
        // px, the limit is 166 px and pieces go at 184 and 172 px.
        if (leftTileX << 10 >= viewLeft) {
            for (int i2 = 0; this.posX - 16384 - ((i2 * 12) << 10) > (leftTileX << 10); i2++) {
                spawnType37(37, 1, this.posX - 16384 - ((i2 * 12) << 10), this.posY - 14336);
            }
            return;
        }
        // Without a wall, the loop runs past the left edge and leaves the limit outside the view,
        // so pieces continue to the camera's left edge.
        for (int i3 = 0; this.posX - 16384 - ((i3 * 12) << 10) > viewLeft; i3++) {
            spawnType37(37, 1, this.posX - 16384 - ((i3 * 12) << 10), this.posY - 14336);
        }
    }

    /**
     * Lays wave pieces to the right up to the first blocking pixel or the right edge of the view.
     */
    private void spawnRightWave() {
        int startX = this.posX + 16384;
        // The view is 176 px wide, so its right edge is cameraX plus 176 px.
        int viewRight = assets.cameraX + (176 << 10);
        int rightTileX;
        for (rightTileX = startX >> 10; rightTileX <= viewRight >> 10; rightTileX++) {
            // Here the limit is the blocking pixel itself, with no extra offset.
            if (isBlockingTile(tileMap.tileAt(rightTileX, (this.posY - 14336) >> 10))) {
                rightTileX = (rightTileX * 16) / 16;
                break;
            }
        }
        // If no wall is found, the limit ends past the edge and pieces run to the view edge. For
        // example, with the enemy at 20 px and the camera at 0, pieces go at 36, 48 and so on up
        // to 168 px.
        if (rightTileX << 10 >= viewRight) {
            for (int i2 = 0; this.posX + 16384 + ((i2 * 12) << 10) < viewRight; i2++) {
                spawnType37(37, 1, this.posX + 16384 + ((i2 * 12) << 10), this.posY - 14336);
            }
            return;
        }
        // Otherwise pieces stop short of the wall pixel.
        for (int i3 = 0; this.posX + 16384 + ((i3 * 12) << 10) < (rightTileX << 10); i3++) {
            spawnType37(37, 1, this.posX + 16384 + ((i3 * 12) << 10), this.posY - 14336);
        }
    }

    /**
     * Decision method for kind 3.
     */
    private void updateRetreat() {
        // The vertical triggers match kind 1, but they are checked even while busy.
        if (this.posY - stage.getHero().posY > 16384) {
            if (stage.getHero().frame == 0) {
                this.busy = true;
                this.pausing = true;
                this.stateStartTime = System.currentTimeMillis();
                dropFromAbove();
            }
        } else if (stage.getHero().posY - this.posY > 51200) {
            if (stage.getHero().frame == 0) {
                this.busy = true;
                this.pausing = true;
                this.stateStartTime = System.currentTimeMillis();
                jumpAttack();
            }
        } else if (this.grounded) {
            if (stage.getHero().posX - this.posX > 10240) {
                if (this.frame == 0 || this.frame == 1) {
                    if (this.isFlipped) {
                        if (this.frame != 5 && this.frame != 6) {
                            this.idleFrames = 0;
                            setStateIdle(0);
                        }
                    } else if (Math.abs(stage.getHero().posX - this.posX) > 61440 || Math.abs(stage.getHero().posX - this.posX) <= 10240) {
                        this.velX = 3072;
                        if (this.cooldown >= 10) {
                            if (isAnimDone()) {
                                this.cooldown = 10;
                                setFrame(this.flipBits | 1);
                            }
                        } else {
                            setStateIdle(this.flipBits);
                        }
                    } else {
                        this.velX = 0;
                        if (this.frame == 1) {
                            setStateIdle(this.flipBits);
                        } else if (isAnimDone() && canAct() && this.idleFrames >= 10) {
                            if (this.isFlipped) {
                                this.velX = -8192;
                                this.maxVelX = -8192;
                            } else {
                                this.velX = 8192;
                                this.maxVelX = 8192;
                            }
                            this.velY = -17408;
                            this.maxVelY = 15872;
                            setFrame(this.flipBits | 3);
                        }
                    }
                }
            } else if (this.posX - stage.getHero().posX > 10240) {
                if (this.frame == 0 || this.frame == 1) {
                    if (this.isFlipped) {
                        if (Math.abs(this.posX - stage.getHero().posX) <= 61440 && Math.abs(this.posX - stage.getHero().posX) > 10240) {
                            this.velX = 0;
                            if (this.frame == 1) {
                                setStateIdle(this.flipBits);
                            } else if (isAnimDone() && canAct() && this.idleFrames >= 10) {
                                if (this.isFlipped) {
                                    this.velX = -8192;
                                    this.maxVelX = -8192;
                                } else {
                                    this.velX = 8192;
                                    this.maxVelX = 8192;
                                }
                                this.velY = -17408;
                                this.maxVelY = 15872;
                                setFrame(this.flipBits | 3);
                            }
                        } else {
                            this.velX = -3072;
                            if (this.cooldown >= 10) {
                                if (isAnimDone()) {
                                    this.cooldown = 10;
                                    setFrame(this.flipBits | 1);
                                }
                            } else {
                                setStateIdle(this.flipBits);
                            }
                        }
                    } else if (this.frame != 5 && this.frame != 6) {
                        this.idleFrames = 0;
                        setStateIdle(Integer.MIN_VALUE);
                    }
                }
            } else if (isAnimDone() && this.frame != 0 && this.frame != 7) {
                this.velX = 0;
                this.idleFrames = 0;
                setStateIdle(this.flipBits);
            }
        }
    }

    /**
     * Frame handler for kind 3.
     */
    private void updateLunge() {
        switch (this.frame) {
            case 0:
                if (this.pausing) {
                    if (System.currentTimeMillis() - this.stateStartTime >= 1000) {
                        this.pausing = false;
                        this.busy = false;
                        return;
                    }
                    return;
                }
                this.busy = false;
                return;
            case 1:
                if (this.pausing) {
                    if (System.currentTimeMillis() - this.stateStartTime >= 1000) {
                        this.pausing = false;
                        this.busy = false;
                        return;
                    }
                    return;
                }
                return;
            // Strike frame 2 tests contact on every tick. It has no end here; landing through
            // onGrounded returns the enemy to idle.
            case 2:
                checkCollisions();
                return;
            // During the leap it stops moving sideways and strikes when within 10 px of the hero
            // horizontally and when the hero's posY plus 450 px is more than 16 px below its own.
            case 3:
                if (Math.abs(stage.getHero().posX - this.posX) < 10240 && (stage.getHero().posY + 460800) - this.posY > 16384) {
                    this.velX = 0;
                    setFrame(this.flipBits | 2);
                    return;
                }
                return;
            case 5:
                if (this.cooldown >= 10) {
                    this.cooldown = 0;
                }
                if (isAnimDone()) {
                    this.velX = 0;
                    if (this.isFlipped) {
                        this.posX -= 9216;
                    } else {
                        this.posX += 9216;
                    }
                    setFrame(this.flipBits | 0);
                    return;
                }
                return;
            case 6:
                this.busy = true;
                return;
            case 7:
                this.busy = true;
                if (this.health <= 0) {
                    this.stateTicks = 0;
                    if (!this.deathStarted) {
                        this.blinkTimer = 8;
                        this.deathStarted = true;
                        return;
                    } else if (this.blinkTimer < 2) {
                        addScore();
                        pauseInStage();
                        if (this.weaponType != 0) {
                            if (this.weaponType == 1) {
                                int i = GameUtils.randomInt(2);
                                if (i == 0) {
                                    spawnType22(22, 0, this.posX, this.posY - 10240);
                                } else if (i == 1) {
                                    spawnType22(22, 0, this.posX, this.posY - 10240);
                                }
                            } else if (this.weaponType == 2) {
                                spawnType19(19, 0, this.posX, this.posY - 10240);
                            }
                        }
                        if (this.counted) {
                            stage.remainingTime--;
                            activeCount--;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else if (this.stateTicks >= 7) {
                    setFrame(this.flipBits | 0);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Frame handler for kind 2.
     */
    private void updateKind2Frames() {
        switch (this.frame) {
            case 0:
                if (this.pausing) {
                    if (System.currentTimeMillis() - this.stateStartTime >= 1000) {
                        this.pausing = false;
                        this.busy = false;
                        return;
                    }
                    return;
                }
                this.busy = false;
                return;
            case 1:
                if (this.pausing) {
                    if (System.currentTimeMillis() - this.stateStartTime >= 1000) {
                        this.pausing = false;
                        this.busy = false;
                        return;
                    }
                    return;
                }
                return;
            // Frame 2 is the throw that chaseMelee starts. When it ends, the enemy stops and the
            // idle wait restarts.
            case 2:
                if (isAnimDone()) {
                    this.velX = 0;
                    this.idleFrames = 0;
                    setStateIdle(this.flipBits);
                    return;
                }
                return;
            case 3:
                this.busy = true;
                return;
            case 5:
                if (this.cooldown >= 10) {
                    this.cooldown = 0;
                }
                if (isAnimDone()) {
                    this.velX = 0;
                    if (this.isFlipped) {
                        this.posX -= 9216;
                    } else {
                        this.posX += 9216;
                    }
                    setFrame(this.flipBits | 0);
                    return;
                }
                return;
            case 6:
                this.busy = true;
                return;
            case 7:
                this.busy = true;
                if (this.health <= 0) {
                    this.stateTicks = 0;
                    if (!this.deathStarted) {
                        this.blinkTimer = 8;
                        this.deathStarted = true;
                        return;
                    } else if (this.blinkTimer < 2) {
                        addScore();
                        pauseInStage();
                        if (this.weaponType != 0) {
                            if (this.weaponType == 1) {
                                int i = GameUtils.randomInt(2);
                                if (i == 0) {
                                    spawnType22(22, 0, this.posX, this.posY - 10240);
                                } else if (i == 1) {
                                    spawnType22(22, 0, this.posX, this.posY - 10240);
                                }
                            } else if (this.weaponType == 2) {
                                spawnType19(19, 0, this.posX, this.posY - 10240);
                            }
                        }
                        if (this.counted) {
                            stage.remainingTime--;
                            activeCount--;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else if (this.stateTicks >= 7) {
                    setFrame(this.flipBits | 0);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Decision method for kind 2.
     */
    private void chaseMelee() {
        if (this.busy) {
            return;
        }
        if (this.posY - stage.getHero().posY > 16384) {
            if (stage.getHero().frame == 0) {
                this.busy = true;
                this.pausing = true;
                this.stateStartTime = System.currentTimeMillis();
                dropFromAbove();
            }
        } else if (stage.getHero().posY - this.posY > 51200) {
            if (stage.getHero().frame == 0) {
                this.busy = true;
                this.pausing = true;
                this.stateStartTime = System.currentTimeMillis();
                jumpAttack();
            }
        } else if (stage.getHero().posX - this.posX > 10240) {
            if (this.frame == 0 || this.frame == 1) {
                if (this.isFlipped) {
                    if (this.frame != 5 && this.frame != 6) {
                        this.idleFrames = 0;
                        setStateIdle(0);
                    }
                } else if (Math.abs(stage.getHero().posX - this.posX) <= 81920 && Math.abs(stage.getHero().posX - this.posX) > 10240) {
                    this.velX = 0;
                    if (this.frame == 1) {
                        setStateIdle(this.flipBits);
                    } else if (isAnimDone() && canAct() && this.idleFrames >= 40) {
                        setFrame(this.flipBits | 2);
                        spawnType12(12, 0, this.posX - 12288, this.posY - 40960, 8192, -8192, 6144, 15872);
                        Actor.throwActive = true;
                    }
                } else {
                    // Outside the range it walks toward the hero at 3 px per tick, subject to the
                    // cooldown gate.
                    this.velX = 3072;
                    if (this.cooldown >= 10) {
                        if (isAnimDone()) {
                            this.cooldown = 10;
                            setFrame(this.flipBits | 1);
                        }
                    } else {
                        setStateIdle(this.flipBits);
                    }
                }
            }
        } else if (this.posX - stage.getHero().posX > 10240) {
            if (this.frame == 0 || this.frame == 1) {
                if (this.isFlipped) {
                    if (Math.abs(this.posX - stage.getHero().posX) <= 81920 && Math.abs(this.posX - stage.getHero().posX) > 10240) {
                        this.velX = 0;
                        if (this.frame == 1) {
                            setStateIdle(this.flipBits);
                        } else if (isAnimDone() && canAct() && this.idleFrames >= 40) {
                            setFrame(this.flipBits | 2);
                            spawnType12(12, 0, this.posX - 12288, this.posY - 40960, -8192, -8192, -6144, 15872);
                            Actor.throwActive = true;
                        }
                    } else {
                        this.velX = -3072;
                        if (this.cooldown >= 10) {
                            if (isAnimDone()) {
                                this.cooldown = 10;
                                setFrame(this.flipBits | 1);
                            }
                        } else {
                            setStateIdle(this.flipBits);
                        }
                    }
                } else if (this.frame != 5 && this.frame != 6) {
                    this.idleFrames = 0;
                    setStateIdle(Integer.MIN_VALUE);
                }
            }
        } else if (isAnimDone() && this.frame != 0 && this.frame != 7) {
            this.velX = 0;
            this.idleFrames = 0;
            setStateIdle(this.flipBits);
        }
    }

    /**
     * Frame handler for kind 4.
     */
    public void updateGuard() {
        switch (this.frame) {
            case 0:
                // Frame 0 is this kind's only idle state and clears busy.
                this.busy = false;
                if (!isAnimDone()) {
                    this.velX = 0;
                    return;
                }
                return;
            // Frame 3 is the lunge: busy is held and contact is tested every tick. Once its
            // animation ends while still airborne, sideways speed is set to 8 px per tick toward
            // the facing side.
            case 3:
                this.busy = true;
                checkCollisions();
                if (isAnimDone() && !this.grounded) {
                    if (this.isFlipped) {
                        this.velX = -8192;
                        return;
                    } else {
                        this.velX = 8192;
                        return;
                    }
                } else {
                    return;
                }
            // Frame 5 follows a landing after a hit. When it ends, the enemy adds 20 points,
            // leaves and releases the counters.
            case 5:
                if (isAnimDone()) {
                    addScore();
                    pauseInStage();
                    if (this.counted) {
                        stage.remainingTime--;
                        activeCount--;
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Frame handler for kind 1.
     */
    public void updateIdle() {
        switch (this.frame) {
            case 0:
                if (this.pausing) {
                    if (System.currentTimeMillis() - this.stateStartTime >= 1000) {
                        this.pausing = false;
                        this.busy = false;
                        return;
                    }
                    return;
                }
                this.busy = false;
                return;
            case 1:
                if (this.pausing) {
                    if (System.currentTimeMillis() - this.stateStartTime >= 1000) {
                        this.pausing = false;
                        this.busy = false;
                        return;
                    }
                    return;
                }
                return;
            // Frame 2 is a melee attack that tests contact on every tick until its animation ends.
            case 2:
                if (isAnimDone()) {
                    this.velX = 0;
                    this.idleFrames = 0;
                    setStateIdle(this.flipBits);
                    return;
                }
                checkCollisions();
                return;
            case 3:
                this.busy = true;
                return;
            case 5:
                if (this.cooldown >= 10) {
                    this.cooldown = 0;
                }
                if (isAnimDone()) {
                    this.velX = 0;
                    if (this.isFlipped) {
                        this.posX -= 9216;
                    } else {
                        this.posX += 9216;
                    }
                    setFrame(this.flipBits | 0);
                    return;
                }
                return;
            case 6:
                this.busy = true;
                return;
            case 7:
                this.busy = true;
                if (this.health <= 0) {
                    this.stateTicks = 0;
                    if (!this.deathStarted) {
                        this.blinkTimer = 8;
                        this.deathStarted = true;
                        return;
                    } else if (this.blinkTimer < 2) {
                        addScore();
                        pauseInStage();
                        if (this.weaponType != 0) {
                            if (this.weaponType == 1) {
                                int i = GameUtils.randomInt(2);
                                if (i == 0) {
                                    spawnType22(22, 0, this.posX, this.posY - 10240);
                                } else if (i == 1) {
                                    spawnType22(22, 0, this.posX, this.posY - 10240);
                                }
                            } else if (this.weaponType == 2) {
                                spawnType19(19, 0, this.posX, this.posY - 10240);
                            }
                        }
                        if (this.counted) {
                            activeCount--;
                            stage.remainingTime--;
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else if (this.stateTicks >= 7) {
                    setFrame(this.flipBits | 0);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Called when a tick finds no floor, platform or ceiling. Idle or walking enemies that leave
     * an edge stop sideways and switch to a falling frame.
     */
    protected void onAirborne() {
        // Kinds 1, 2, 3 and 38 fall in frame 3.
        switch (this.type) {
            case 1:
                if (this.frame == 1 || this.frame == 0) {
                    this.velX = 0;
                    if (this.frame != 6 && this.frame != 7) {
                        setFrame(this.flipBits | 3);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 2:
                if (this.frame == 1 || this.frame == 0) {
                    this.velX = 0;
                    if (this.frame != 6 && this.frame != 7) {
                        setFrame(this.flipBits | 3);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 3:
                if (this.frame == 1 || this.frame == 0) {
                    this.velX = 0;
                    if (this.frame != 6 && this.frame != 7) {
                        setFrame(this.flipBits | 3);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            // Kind 4 loses sideways speed on every airborne tick, not only when falling from idle
            // or walking.
            case 4:
                this.velX = 0;
                if (this.frame == 1 || this.frame == 0) {
                    setFrame(this.flipBits | 3);
                    return;
                }
                return;
            // Kinds 6 and 7 fall in frame 1.
            case 6:
            case 7:
                if (this.frame == 1 || this.frame == 0) {
                    this.velX = 0;
                    setFrame(this.flipBits | 1);
                    return;
                }
                return;
            // Kinds 8 and 9 fall in frame 4.
            case 8:
                if (this.frame == 1 || this.frame == 0) {
                    this.velX = 0;
                    if (this.frame != 7 && this.frame != 8) {
                        setFrame(this.flipBits | 4);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 9:
                if (this.frame == 1 || this.frame == 0) {
                    this.velX = 0;
                    if (this.frame != 7 && this.frame != 8) {
                        setFrame(this.flipBits | 4);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 38:
                if (this.frame == 1 || this.frame == 0) {
                    this.velX = 0;
                    if (this.frame != 6 && this.frame != 7) {
                        setFrame(this.flipBits | 3);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Called when a rising enemy meets a ceiling.
     */
    protected void onCeilingHit() {
        // Upward speed is removed, and most kinds switch to their falling frame unless they are
        // knocked back or lying down.
        switch (this.type) {
            case 1:
                this.velY = 0;
                if (this.frame != 6 && this.frame != 7) {
                    setFrame(this.flipBits | 3);
                    return;
                }
                return;
            case 2:
                this.velY = 0;
                if (this.frame != 6 && this.frame != 7) {
                    setFrame(this.flipBits | 3);
                    return;
                }
                return;
            case 3:
                this.velY = 0;
                if (this.frame != 6 && this.frame != 7) {
                    setFrame(this.flipBits | 3);
                    return;
                }
                return;
            // Kind 4 always switches to frame 3.
            case 4:
                this.velY = 0;
                setFrame(this.flipBits | 3);
                return;
            // Kind 5 only stops its vertical speed.
            case 5:
                if (this.velY != 0) {
                    this.velY = 0;
                    return;
                }
                return;
            case 6:
            case 7:
                this.velY = 0;
                setFrame(this.flipBits | 1);
                return;
            case 8:
                this.velY = 0;
                if (this.frame != 7 && this.frame != 8) {
                    setFrame(this.flipBits | 4);
                    return;
                }
                return;
            case 9:
                this.velY = 0;
                if (this.frame != 7 && this.frame != 8) {
                    setFrame(this.flipBits | 4);
                    return;
                }
                return;
            // Kind 14 stops completely and shows frame 8, the same as on a wall or ground contact.
            case 14:
                this.velX = 0;
                this.velY = 0;
                this.accelY = 0;
                setFrame(8);
                return;
            case 38:
                this.velY = 0;
                if (this.frame != 6 && this.frame != 7) {
                    setFrame(this.flipBits | 3);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Called on ground or platform contact.
     */
    protected void onGrounded() {
        // It acts only when the enemy was not grounded on the previous check, so standing still
        // does not keep resetting frames.
        if (!this.wasGrounded) {
            switch (this.type) {
                case 1:
                    if (this.frame != 6) {
                        setStateIdle(this.flipBits);
                        return;
                    }
                    return;
                case 2:
                    if (this.frame != 6) {
                        setStateIdle(this.flipBits);
                        return;
                    }
                    return;
                case 3:
                    if (this.frame != 6) {
                        setStateIdle(this.flipBits);
                        return;
                    }
                    return;
                // Kind 4 lands in frame 5 if it was hit in the air and clears charging; otherwise
                // it lands in idle. A landing already in frame 5 is left alone.
                case 4:
                    if (this.frame != 5) {
                        if (this.charging) {
                            this.velX = 0;
                            setFrame(this.flipBits | 5);
                            this.charging = false;
                            return;
                        }
                        resetState(this.flipBits);
                        return;
                    }
                    return;
                // Kinds 6 and 7 keep death frame 4 on landing; any other frame returns to idle.
                case 6:
                case 7:
                    if (this.frame != 4) {
                        setStateIdle(this.flipBits);
                        return;
                    }
                    return;
                case 8:
                    if (this.frame != 7) {
                        setStateIdle(this.flipBits);
                        return;
                    }
                    return;
                case 9:
                    if (this.frame != 7) {
                        setStateIdle(this.flipBits);
                        return;
                    }
                    return;
                // Kind 14 stops at any surface.
                case 14:
                    this.velX = 0;
                    this.velY = 0;
                    this.accelY = 0;
                    setFrame(8);
                    return;
                case 38:
                    if (this.frame != 6) {
                        setStateIdle(this.flipBits);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Stops sideways motion and shows frame 0, with flip 0 for the unmirrored frame and
     * Integer.MIN_VALUE for the mirrored one.
     */
    private void setStateIdle(int flip) {
        // Kinds 4, 14, 15 and 30 have no case, so they only lose their speed and keep their frame.
        this.velX = 0;
        switch (this.type) {
            case 1:
                setFrame(0 | flip);
                return;
            case 2:
                setFrame(0 | flip);
                return;
            case 3:
                setFrame(0 | flip);
                return;
            case 5:
                setFrame(0 | flip);
                return;
            case 6:
            case 7:
                setFrame(0 | flip);
                return;
            case 8:
                setFrame(0 | flip);
                return;
            case 9:
                setFrame(0 | flip);
                return;
            case 38:
                setFrame(0 | flip);
                return;
            default:
                return;
        }
    }

    /**
     * Kind 4's idle reset, which applies frame 0 to any kind.
     */
    private void resetState(int flip) {
        this.velX = 0;
        setFrame(0 | flip);
    }

    /**
     * Kind 4's lunge: 8 px per tick toward its facing side and 8 px up. grounded is cleared so the
     * next contact counts as a landing in onGrounded.
     */
    private void startLunge() {
        this.busy = true;
        if (this.isFlipped) {
            this.velX = -8192;
        } else {
            this.velX = 8192;
        }
        this.velY = -8192;
        this.maxVelY = 15872;
        this.grounded = false;
        setFrame(this.flipBits | 3);
    }

    /**
     * Tile ids 1, 4, 6 and 10 always block, and id 2 blocks only while not flying.
     */
    public boolean isBlockingTile(int tileId) {
        if (!this.flying) {
            return tileId == 1 || tileId == 6 || tileId == 2 || tileId == 4 || tileId == 10;
        }
        return tileId == 1 || tileId == 6 || tileId == 4 || tileId == 10;
    }

    /**
     * Uses the same set as the flying case, so tile id 2 never counts here.
     */
    public boolean isGroundTile(int tileId) {
        return tileId == 1 || tileId == 6 || tileId == 4 || tileId == 10;
    }

    /**
     * Called when the enemy is more than 16 px below the hero.
     */
    private void dropFromAbove() {
        // One of three reactions is picked at random.
        switch (GameUtils.randomInt(3)) {
            // Reaction 0: when the hero is mirrored, the enemy turns around; otherwise it keeps
            // its facing. Either way it goes idle.
            case 0:
                if (stage.getHero().isFlipped) {
                    if (this.isFlipped) {
                        setStateIdle(0);
                        return;
                    } else {
                        setStateIdle(Integer.MIN_VALUE);
                        return;
                    }
                } else if (this.isFlipped) {
                    setStateIdle(Integer.MIN_VALUE);
                    return;
                } else {
                    setStateIdle(0);
                    return;
                }
            // Reaction 1 walks at 3 px per tick: right with frame 1 flipped relative to its
            // current facing when the hero is mirrored, otherwise left with its facing kept.
            // Integer.MIN_VALUE + 1 is mirrored frame 1.
            case 1:
                if (stage.getHero().isFlipped) {
                    if (this.isFlipped) {
                        this.velX = 3072;
                        setFrame(1);
                        return;
                    }
                    this.velX = 3072;
                    setFrame(-2147483647);
                    return;
                } else if (this.isFlipped) {
                    this.velX = -3072;
                    setFrame(-2147483647);
                    return;
                } else {
                    this.velX = -3072;
                    setFrame(1);
                    return;
                }
            // Reaction 2 jumps 20 px per tick upward with 6 px per tick sideways, rightward when
            // the hero is mirrored and leftward otherwise.
            case 2:
                if (stage.getHero().isFlipped) {
                    launchWithVelocity(6144, -20480, 6144, 15872);
                    return;
                }
                launchWithVelocity(-6144, -20480, -6144, 15872);
                return;
            default:
                return;
        }
    }

    /**
     * Called when the hero is more than 50 px below the enemy.
     */
    private void jumpAttack() {
        // Reactions 0 and 1 match dropFromAbove.
        switch (GameUtils.randomInt(3)) {
            case 0:
                if (stage.getHero().isFlipped) {
                    if (this.isFlipped) {
                        setStateIdle(0);
                        return;
                    } else {
                        setStateIdle(Integer.MIN_VALUE);
                        return;
                    }
                } else if (this.isFlipped) {
                    setStateIdle(Integer.MIN_VALUE);
                    return;
                } else {
                    setStateIdle(0);
                    return;
                }
            case 1:
                if (stage.getHero().isFlipped) {
                    if (this.isFlipped) {
                        this.velX = 3072;
                        setFrame(1);
                        return;
                    }
                    this.velX = 3072;
                    setFrame(-2147483647);
                    return;
                } else if (this.isFlipped) {
                    this.velX = -3072;
                    setFrame(-2147483647);
                    return;
                } else {
                    this.velX = -3072;
                    setFrame(1);
                    return;
                }
            // Reaction 2 acts only when the tile at the enemy's position has id 2. It sets flying,
            // so isBlockingTile ignores that id for six ticks, and launches the enemy with no
            // speed.
            case 2:
                if (tileMap.tileAt(this.posX >> 10, (this.posY + 6) >> 10) == 2) {
                    this.flying = true;
                    launchWithVelocity(0, 0, 0, 15872);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Decision method for kind 1.
     */
    private void chaseLinear() {
        if (this.busy) {
            return;
        }
        if (this.posY - stage.getHero().posY > 16384) {
            if (stage.getHero().frame == 0) {
                this.busy = true;
                this.pausing = true;
                this.stateStartTime = System.currentTimeMillis();
                dropFromAbove();
            }
        } else if (stage.getHero().posY - this.posY > 51200) {
            if (stage.getHero().frame == 0) {
                this.busy = true;
                this.pausing = true;
                this.stateStartTime = System.currentTimeMillis();
                jumpAttack();
            }
        } else if (stage.getHero().posX - this.posX > 10240) {
            // Kind 1 attacks within 40 px and, unlike the other kinds, needs only 5 idle ticks.
            if (this.frame == 0 || this.frame == 1) {
                if (this.isFlipped) {
                    if (this.frame != 5 && this.frame != 6) {
                        this.idleFrames = 0;
                        setStateIdle(0);
                    }
                } else if (Math.abs(stage.getHero().posX - this.posX) > 40960 || Math.abs(stage.getHero().posX - this.posX) < 0) {
                    if (this.cooldown >= 10) {
                        if (isAnimDone()) {
                            this.velX = 3072;
                            this.cooldown = 10;
                            setFrame(this.flipBits | 1);
                        }
                    } else {
                        setStateIdle(this.flipBits);
                    }
                } else {
                    this.velX = 0;
                    if (this.frame == 1) {
                        setStateIdle(this.flipBits);
                    } else if (isAnimDone() && canAct() && this.idleFrames >= 5) {
                        setFrame(this.flipBits | 2);
                    }
                }
            }
        } else if (this.posX - stage.getHero().posX > 10240) {
            if (this.frame == 0 || this.frame == 1) {
                if (this.isFlipped) {
                    if (Math.abs(this.posX - stage.getHero().posX) <= 40960 && Math.abs(this.posX - stage.getHero().posX) >= 0) {
                        this.velX = 0;
                        if (this.frame == 1) {
                            setStateIdle(this.flipBits);
                        } else if (isAnimDone() && canAct() && this.idleFrames >= 5) {
                            setFrame(this.flipBits | 2);
                        }
                    } else {
                        this.velX = -3072;
                        if (this.cooldown >= 10) {
                            if (isAnimDone()) {
                                this.cooldown = 10;
                                setFrame(this.flipBits | 1);
                            }
                        } else {
                            setStateIdle(this.flipBits);
                        }
                    }
                } else if (this.frame != 5 && this.frame != 6) {
                    this.idleFrames = 0;
                    setStateIdle(Integer.MIN_VALUE);
                }
            }
        } else if (isAnimDone() && this.frame != 0 && this.frame != 7) {
            this.velX = 0;
            this.idleFrames = 0;
            setStateIdle(this.flipBits);
        }
    }

    /**
     * Decision method for kind 4.
     */
    private void approachAndLunge() {
        // No decision is made while busy, which covers the lunge until the enemy is idle again.
        if (this.busy) {
            return;
        }
        if (stage.getHero().posX - this.posX > 10240) {
            if (this.frame == 0 || this.frame == 1) {
                if (this.isFlipped) {
                    this.idleFrames = 0;
                    resetState(0);
                } else if (Math.abs(stage.getHero().posX - this.posX) > 40960 || Math.abs(stage.getHero().posX - this.posX) <= 0) {
                    if (this.cooldown >= 10) {
                        if (isAnimDone()) {
                            this.cooldown = 10;
                            this.velX = 3072;
                            setFrame(this.flipBits | 1);
                        }
                    } else {
                        resetState(this.flipBits);
                    }
                } else {
                    this.velX = 0;
                    if (this.frame == 1) {
                        resetState(this.flipBits);
                    } else if (isAnimDone() && this.idleFrames >= 20 && stage.getHero().getFacing() != 34 && stage.getHero().getFacing() != 29) {
                        startLunge();
                    }
                }
            }
        } else if (this.posX - stage.getHero().posX > 10240) {
            if (this.frame == 0 || this.frame == 1) {
                if (this.isFlipped) {
                    if (Math.abs(this.posX - stage.getHero().posX) <= 40960 && Math.abs(this.posX - stage.getHero().posX) > 0) {
                        this.velX = 0;
                        if (this.frame == 1) {
                            resetState(this.flipBits);
                        } else if (isAnimDone() && this.idleFrames >= 20 && stage.getHero().getFacing() != 34 && stage.getHero().getFacing() != 29) {
                            startLunge();
                        }
                    } else if (this.cooldown >= 10) {
                        if (isAnimDone()) {
                            this.velX = -3072;
                            this.cooldown = 10;
                            setFrame(this.flipBits | 1);
                        }
                    } else {
                        resetState(this.flipBits);
                    }
                } else {
                    this.idleFrames = 0;
                    resetState(Integer.MIN_VALUE);
                }
            }
        } else if ((this.frame != 0 || this.frame != 3) && isAnimDone()) {
            this.velX = 0;
            this.idleFrames = 0;
            resetState(this.flipBits);
        }
    }

    // 各 case 之间依次贯穿判断
    protected boolean canAct() {
        // Kinds 4, 14, 15 and 30 have no case and always get false. For example, kind 1 in frame 0
        // returns true from its first test.
        switch (this.type) {
            case 1:
                if (this.frame != 7 && this.frame != 6 && this.frame != 5) {
                    return true;
                }
            case 2:
                if (this.frame != 7 && this.frame != 6 && this.frame != 5) {
                    return true;
                }
            case 3:
                if (this.frame != 7 && this.frame != 6 && this.frame != 5) {
                    return true;
                }
            case 6:
            case 7:
                if (this.frame != 3 && this.frame != 4) {
                    return true;
                }
            case 8:
                if (this.frame != 8 && this.frame != 7 && this.frame != 6) {
                    return true;
                }
            case 9:
                if (this.frame != 8 && this.frame != 7 && this.frame != 6) {
                    return true;
                }
            case 5:
                if (this.frame != 2) {
                    return true;
                }
            case 38:
                if (this.frame != 7 && this.frame != 6 && this.frame != 5) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Handles a hit on this enemy and reports whether the sprite counts as a hitter.
     */
    protected boolean canBeHitBy(Sprite sprite) {
        // Only a sprite whose bottom-centre point lies inside this enemy's box can hit it.
        if (!overlaps(sprite)) {
            return false;
        }
        // Only hero type 0 and type 13 register; both return true whatever kind this enemy is, and
        // any other type returns false.
        switch (sprite.type) {
            case 0:
                switch (this.type) {
                    case 1:
                        // The hit sound plays only when GameScreen.soundOn is set.
                        if (GameScreen.soundOn) {
                            GameUtils.playSound(1, 1);
                        }
                        // A solid hit pushes the enemy away from its facing side at 12 px per
                        // tick, lifts it 4 px, sets it airborne and busy, shows knock-back frame
                        // 6, spawns kind 11 variant 1 27 px up and applies damage.
                        if (sprite.isSolid()) {
                            if (this.isFlipped) {
                                this.velX += 12288;
                            } else {
                                this.velX -= 12288;
                            }
                            this.posY -= 4096;
                            this.grounded = false;
                            this.busy = true;
                            setFrame(6 | this.flipBits);
                            spawnPickupA(11, 1, this.posX + 0, this.posY - 27648);
                            takeDamage();
                        } else if (this.grounded) {
                            this.velX = 0;
                            if (this.isFlipped) {
                                this.velX = 3072;
                            } else {
                                this.velX = -3072;
                            }
                            setFrame(5 | this.flipBits);
                            spawnPickupA(11, 0, this.posX + 0, this.posY - 43008);
                            takeDamage();
                        }
                        // The dialog is shown for every hero contact on this kind, including one
                        // that did no damage.
                        stage.showDialog(this);
                        // When health runs out, frame 6 is forced even after a soft hit, so death
                        // always passes through the knock-back and lying-down frames.
                        if (this.health <= 0) {
                            setFrame(6 | this.flipBits);
                            break;
                        }
                        break;
                    case 2:
                        if (GameScreen.soundOn) {
                            GameUtils.playSound(1, 1);
                        }
                        if (sprite.isSolid()) {
                            if (this.isFlipped) {
                                this.velX += 12288;
                            } else {
                                this.velX -= 12288;
                            }
                            this.posY -= 4096;
                            this.grounded = false;
                            this.busy = true;
                            setFrame(6 | this.flipBits);
                            spawnPickupA(11, 1, this.posX + 0, this.posY - 27648);
                            takeDamage();
                        } else if (this.grounded) {
                            this.velX = 0;
                            if (this.isFlipped) {
                                this.velX = 3072;
                            } else {
                                this.velX = -3072;
                            }
                            setFrame(5 | this.flipBits);
                            spawnPickupA(11, 0, this.posX + 0, this.posY - 43008);
                            takeDamage();
                        }
                        stage.showDialog(this);
                        if (this.health <= 0) {
                            setFrame(6 | this.flipBits);
                            break;
                        }
                        break;
                    case 3:
                        if (GameScreen.soundOn) {
                            GameUtils.playSound(1, 1);
                        }
                        if (sprite.isSolid()) {
                            if (this.isFlipped) {
                                this.velX += 12288;
                            } else {
                                this.velX -= 12288;
                            }
                            this.posY -= 4096;
                            this.grounded = false;
                            this.busy = true;
                            setFrame(6 | this.flipBits);
                            spawnPickupA(11, 1, this.posX + 0, this.posY - 27648);
                            takeDamage();
                        } else if (this.grounded) {
                            this.velX = 0;
                            if (this.isFlipped) {
                                this.velX = 3072;
                            } else {
                                this.velX = -3072;
                            }
                            setFrame(5 | this.flipBits);
                            spawnPickupA(11, 0, this.posX + 0, this.posY - 43008);
                            takeDamage();
                        }
                        stage.showDialog(this);
                        if (this.health <= 0) {
                            setFrame(6 | this.flipBits);
                            break;
                        }
                        break;
                    // Kind 4 takes no damage. It is knocked back and charging is set, so its next
                    // landing leads to frame 5 and removal.
                    case 4:
                        if (this.isFlipped) {
                            this.velX += 12288;
                        } else {
                            this.velX -= 12288;
                        }
                        this.posY -= 4096;
                        this.grounded = false;
                        this.busy = true;
                        this.charging = true;
                        setFrame(4 | this.flipBits);
                        spawnPickupA(11, 1, this.posX - 10240, this.posY - 20480);
                        break;
                    // Kind 5 goes straight to death frame 2 on any hero hit.
                    case 5:
                        setFrame(2 | this.flipBits);
                        spawnPickupA(11, 1, this.posX - 10240, this.posY - 20480);
                        break;
                    case 6:
                    case 7:
                        // A solid hit on kind 6 or 7 requests a counterattack, records its time
                        // and knocks the enemy away at 21 px per tick. Every hit sets frame 3 and
                        // applies damage, and death uses frame 4.
                        if (sprite.isSolid()) {
                            this.dashRequested = true;
                            this.launchTime = System.currentTimeMillis();
                            if (this.isFlipped) {
                                this.velX = 21504;
                            } else {
                                this.velX = -21504;
                            }
                        }
                        setFrame(3 | this.flipBits);
                        spawnPickupA(11, 0, this.posX - 10240, this.posY - 20480);
                        takeDamage();
                        stage.showDialog(this);
                        if (this.health <= 0) {
                            setFrame(4 | this.flipBits);
                            break;
                        }
                        break;
                    // Kinds 8 and 9 react like kind 1 with frames one higher: 7 for knock-back and
                    // 6 for recoil.
                    case 8:
                        if (GameScreen.soundOn) {
                            GameUtils.playSound(1, 1);
                        }
                        if (sprite.isSolid()) {
                            if (this.isFlipped) {
                                this.velX += 12288;
                            } else {
                                this.velX -= 12288;
                            }
                            this.posY -= 4096;
                            this.grounded = false;
                            this.busy = true;
                            setFrame(7 | this.flipBits);
                            spawnPickupA(11, 1, this.posX + 0, this.posY - 27648);
                            takeDamage();
                        } else if (this.grounded) {
                            this.velX = 0;
                            if (this.isFlipped) {
                                this.velX = 3072;
                            } else {
                                this.velX = -3072;
                            }
                            setFrame(6 | this.flipBits);
                            spawnPickupA(11, 0, this.posX + 0, this.posY - 43008);
                            takeDamage();
                        }
                        stage.showDialog(this);
                        if (this.health <= 0) {
                            setFrame(7 | this.flipBits);
                            break;
                        }
                        break;
                    case 9:
                        if (GameScreen.soundOn) {
                            GameUtils.playSound(1, 1);
                        }
                        if (sprite.isSolid()) {
                            if (this.isFlipped) {
                                this.velX += 12288;
                            } else {
                                this.velX -= 12288;
                            }
                            this.posY -= 4096;
                            this.grounded = false;
                            this.busy = true;
                            setFrame(7 | this.flipBits);
                            spawnPickupA(11, 1, this.posX + 0, this.posY - 27648);
                            takeDamage();
                        } else if (this.grounded) {
                            this.velX = 0;
                            if (this.isFlipped) {
                                this.velX = 3072;
                            } else {
                                this.velX = -3072;
                            }
                            setFrame(6 | this.flipBits);
                            spawnPickupA(11, 0, this.posX + 0, this.posY - 43008);
                            takeDamage();
                        }
                        stage.showDialog(this);
                        if (this.health <= 0) {
                            setFrame(7 | this.flipBits);
                            break;
                        }
                        break;
                    // Kind 14 switches to its end frame 8.
                    case 14:
                        setFrame(8);
                        break;
                    // Kind 15 moves from frame 0 to 1 or from 3 to 4, spawns kind 11 variant 0 22
                    // px up and takes damage. Frame 2 marks its death for fireWeapon.
                    case 15:
                        if (this.frame == 0) {
                            setFrame(1);
                        }
                        if (this.frame == 3) {
                            setFrame(4);
                        }
                        spawnPickupA(11, 0, this.posX + 0, this.posY - 22528);
                        takeDamage();
                        if (this.health <= 0) {
                            setFrame(2);
                            break;
                        }
                        break;
                    case 38:
                        if (GameScreen.soundOn) {
                            GameUtils.playSound(1, 1);
                        }
                        if (sprite.isSolid()) {
                            if (this.isFlipped) {
                                this.velX += 12288;
                            } else {
                                this.velX -= 12288;
                            }
                            this.posY -= 4096;
                            this.grounded = false;
                            this.busy = true;
                            setFrame(6 | this.flipBits);
                            spawnPickupA(11, 1, this.posX + 0, this.posY - 27648);
                            takeDamage();
                        } else if (this.grounded) {
                            this.velX = 0;
                            if (this.isFlipped) {
                                this.velX = 3072;
                            } else {
                                this.velX = -3072;
                            }
                            setFrame(5 | this.flipBits);
                            spawnPickupA(11, 0, this.posX + 0, this.posY - 43008);
                            takeDamage();
                        }
                        stage.showDialog(this);
                        if (this.health <= 0) {
                            setFrame(6 | this.flipBits);
                            break;
                        }
                        break;
                }
                return true;
            // A type 13 hitter affects only kind 15, with the same reaction but no spawn.
            case 13:
                switch (this.type) {
                    case 15:
                        if (this.frame == 0) {
                            setFrame(1);
                        }
                        if (this.frame == 3) {
                            setFrame(4);
                        }
                        takeDamage();
                        if (this.health <= 0) {
                            setFrame(2);
                            break;
                        }
                        break;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Reacts when this enemy touches another sprite, and always reports true.
     */
    protected boolean canHit(Sprite sprite) {
        switch (sprite.type) {
            // Touching the hero makes kind 4 record its slot, stop, cancel gravity and hold frame
            // 2. Kind 14 stops and shows frame 8.
            case 0:
                if (this.type == 4) {
                    lastHitId = this.slot;
                    this.velX = 0;
                    this.velY = 0;
                    this.accelY = 0;
                    setFrame(this.flipBits | 2);
                    break;
                } else if (this.type == 14) {
                    this.velX = 0;
                    this.velY = 0;
                    this.accelY = 0;
                    setFrame(8);
                    break;
                }
                break;
        }
        return true;
    }

    // 各 case 之间依次贯穿判断
    public boolean isDead() {
        // Kinds 4, 5, 14, 15 and 30 have no case and always return false. For example, kind 1 in
        // frame 6 returns true from its own list.
        switch (this.type) {
            case 1:
                switch (this.frame) {
                    case 5:
                    case 6:
                    case 7:
                        return true;
                }
            case 2:
                switch (this.frame) {
                    case 5:
                    case 6:
                    case 7:
                        return true;
                }
            case 3:
                switch (this.frame) {
                    case 5:
                    case 6:
                    case 7:
                        return true;
                }
            case 6:
            case 7:
                switch (this.frame) {
                    case 3:
                    case 4:
                        return true;
                }
            case 8:
                switch (this.frame) {
                    case 6:
                    case 7:
                    case 8:
                        return true;
                }
            case 9:
                switch (this.frame) {
                    case 6:
                    case 7:
                    case 8:
                        return true;
                }
            case 38:
                switch (this.frame) {
                    case 5:
                    case 6:
                    case 7:
                        return true;
                }
        }
        return false;
    }

    /**
     * Adds this kind's points to the shared score.
     */
    private void addScore() {
        // Kinds without a case, including 14, 15 and 30, add nothing.
        switch (this.type) {
            case 1:
            case 2:
            case 3:
            case 38:
                Sprite.score += 200;
                return;
            case 4:
                Sprite.score += 20;
                return;
            case 5:
                Sprite.score += 50;
                return;
            case 6:
            case 7:
                Sprite.score += 100;
                return;
            case 8:
            case 9:
                Sprite.score += 300;
                return;
            default:
                return;
        }
    }

    /**
     * Lowers health by an amount tied to PlayerSprite.lives.
     */
    private void takeDamage() {
        // For example, with lives at 3, kinds 1, 2, 3, 15 and 38 lose 3 per hit and reach 0 from
        // 18 after six hits. Kinds 6 and 7 lose 3 * 5 / 3 = 5 per hit, so they need four hits.
        // Kinds 4, 5 and 14 have no case and lose nothing.
        switch (this.type) {
            case 1:
            case 2:
            case 3:
            case 15:
            case 38:
                this.health -= PlayerSprite.lives;
                return;
            case 6:
            case 7:
                this.health -= (PlayerSprite.lives * 5) / 3;
                return;
            case 8:
            case 9:
                this.health -= PlayerSprite.lives;
                return;
            default:
                return;
        }
    }

    /**
     * Draws the target's health bar and portrait at fixed screen coordinates.
     */
    public void drawOverlay(Graphics g, Sprite target) {
        // A clip rectangle is set before drawing.
        g.setClip(88, 104, 88, 104);
        g.setColor(6825104);
        // The bar frame surrounds a 38 by 3 black interior starting at (130, 200).
        g.fillRect(130, 199, 38, 1);
        g.fillRect(130, 203, 38, 1);
        g.fillRect(129, 200, 1, 5);
        g.fillRect(168, 200, 1, 3);
        g.setColor(0);
        g.fillRect(130, 200, 38, 3);
        g.setColor(16753408);
        // The filled width is health * 2 px starting at x 131, so full health of 18 fills 36 px.
        // Zero or negative health draws nothing, because fillRect ignores non-positive widths.
        g.fillRect(131, 201, this.health * 2, 1);
        g.setColor(6825104);
        // A 17 by 17 black portrait box with a one-pixel border sits left of the bar.
        g.fillRect(111, 184, 17, 1);
        g.fillRect(111, 202, 17, 1);
        g.fillRect(110, 185, 1, 17);
        g.fillRect(128, 185, 1, 17);
        g.setColor(0);
        g.fillRect(111, 185, 17, 17);
        // The portrait frame is chosen by the target's kind. Other kinds get only the empty box.
        switch (target.type) {
            case 1:
            case 2:
            case 3:
            case 38:
                host.drawFrame(g, 120, 201, 8, 0, 0);
                return;
            case 6:
            case 7:
                host.drawFrame(g, 120, 201, 5, 0, 0);
                return;
            case 8:
            case 9:
                host.drawFrame(g, 120, 201, 9, 0, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Kind 4 holding frame 2 stops and moves to frame 5 when the sprite it hit is of type 4.
     */
    public void onTargetHit(Sprite sprite) {
        if (sprite.type == 4 && this.frame == 2) {
            this.velX = 0;
            this.velY = 0;
            setFrame(this.flipBits | 5);
        }
    }

    /**
     * Sets speeds and caps, marks the enemy airborne and picks a jump frame from the direction.
     */
    private void launchWithVelocity(int velX, int velY, int maxVelX, int maxVelY) {
        this.velX = velX;
        this.velY = velY;
        this.maxVelX = maxVelX;
        this.maxVelY = maxVelY;
        this.grounded = false;
        // Rightward motion uses unmirrored frame 3 and leftward motion uses Integer.MIN_VALUE + 3,
        // mirrored frame 3. Zero speed keeps the current flip.
        if (this.velX > 0) {
            setFrame(3);
        } else if (this.velX < 0) {
            setFrame(-2147483645);
        } else {
            setFrame(this.flipBits | 3);
        }
    }

    // 各 case 之间依次贯穿判断
    private boolean isInputAllowed() {
        // Kinds 14, 15 and 30 always return true, and kinds with no case return false. For
        // example, kind 1 in frame 0 returns true from its first test.
        switch (this.type) {
            case 1:
                if (this.frame != 6 && this.frame != 7) {
                    return true;
                }
            case 4:
                if (this.frame != 5) {
                    return true;
                }
            case 2:
                if (this.frame != 6 && this.frame != 7) {
                    return true;
                }
            case 3:
                if (this.frame != 6 && this.frame != 7) {
                    return true;
                }
            case 6:
            case 7:
                if (this.frame != 4) {
                    return true;
                }
            case 8:
                if (this.frame != 7 && this.frame != 8) {
                    return true;
                }
                break;
            case 5:
                if (this.frame != 2) {
                    return true;
                }
            case 38:
                if (this.frame != 6 && this.frame != 7) {
                    return true;
                }
            case 14:
            case 15:
            case 30:
                return true;
            case 9:
                if (this.frame != 7 && this.frame != 8) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Places this enemy for a fresh life with health restored to 18. Mode 0 spawns 16 px right of
     * the region's right edge and mode 1 spawns 16 px left of its left edge. Mode 2 alternates between the two
     * edges on the parity of GameWorld.repeatCount. Any other mode uses pickSpawnX.
     */
    public void spawnAt(int mapObjNo, int playerX, int spawnMode, int playerScreenY) {
        int spawnX;
        // Health is restored even when mapObjNo matches no case and nothing is activated.
        this.health = 18;
        switch (spawnMode) {
            case 0:
                spawnX = assets.cameraX + (176 << 10) + 16384;
                break;
            case 1:
                spawnX = assets.cameraX - 16384;
                break;
            case 2:
                // Mode 2 uses the view edges without the 16 px margin; an odd repeatCount picks
                // the right edge.
                if (stage.repeatCount % 2 == 1) {
                    spawnX = assets.cameraX + (176 << 10) + 0;
                    break;
                } else {
                    spawnX = assets.cameraX - 0;
                    break;
                }
            default:
                // The arguments are passed as pickSpawnX(playerScreenY, playerX), so the fourth
                // parameter becomes the fallback and the second becomes the tile row that is
                // checked.
                spawnX = pickSpawnX(playerScreenY, playerX);
                break;
        }
        // The second parameter, in pixels, is converted to fixed point and becomes the spawn Y in
        // every mode.
        int spawnY = playerX << 10;
        switch (mapObjNo) {
            // Kinds 1, 2, 3 and 38 first spawn a kind 20 object 16 px below, then start mirrored
            // in frame 0.
            case 1:
                spawnPickupB(20, 0, spawnX + 0, spawnY + 16384);
                activate(Integer.MIN_VALUE, spawnX, spawnY, 0);
                break;
            case 2:
                spawnPickupB(20, 0, spawnX + 0, spawnY + 16384);
                activate(Integer.MIN_VALUE, spawnX, spawnY, 0);
                break;
            case 3:
                spawnPickupB(20, 0, spawnX + 0, spawnY + 16384);
                activate(Integer.MIN_VALUE, spawnX, spawnY, 0);
                break;
            // Kind 4 starts unmirrored in frame 0 with no extra object.
            case 4:
                activate(0, spawnX, spawnY, 0);
                break;
            case 5:
                activate(Integer.MIN_VALUE, spawnX, spawnY, 0);
                break;
            // Kinds 6 to 9 spawn a kind 40 object 16 px below and start mirrored.
            case 6:
            case 7:
                spawnType40(40, 0, spawnX + 0, spawnY + 16384);
                activate(Integer.MIN_VALUE, spawnX, spawnY, 0);
                break;
            case 8:
                spawnType40(40, 0, spawnX + 0, spawnY + 16384);
                activate(Integer.MIN_VALUE, spawnX, spawnY, 0);
                break;
            case 9:
                spawnType40(40, 0, spawnX + 0, spawnY + 16384);
                activate(Integer.MIN_VALUE, spawnX, spawnY, 0);
                break;
            // Kind 14 starts in frame 2.
            case 14:
                activate(2, spawnX, spawnY, 0);
                break;
            case 38:
                spawnPickupB(20, 0, spawnX + 0, spawnY + 16384);
                activate(Integer.MIN_VALUE, spawnX, spawnY, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Starts a counted life for this enemy at the given frame and position.
     */
    protected final void activate(int startFrame, int x, int y, int startVelY) {
        // weaponType is cleared, so enemies placed this way spawn nothing on death.
        this.weaponType = 0;
        // The increment and the counted flag go together, so removal can release exactly what was
        // added here.
        activeCount++;
        this.counted = true;
        resetAt(startFrame, x, y);
        this.deathStarted = false;
        this.velX = 0;
        this.velY = startVelY;
    }

    /**
     * Resets the instance and places it at x and y with the given frame.
     */
    public void resetAt(int frame, int x, int y) {
        // Exceptions from reset or setFrame are printed and not passed on, so the caller
        // continues; the remaining assignments are skipped.
        try {
            reset();
            this.posX = x;
            this.posY = y;
            setFrame(frame);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses a free spawn column in view, away from the hero's quarter of the screen.
     */
    public int pickSpawnX(int fallbackColumn, int tileY) {
        // The hero is cast to PlayerSprite before use.
        Sprite hero = (PlayerSprite) stage.getHero();
        // The hero's position splits the 176 px view into quarters, and one anchor is left out for
        // each quarter. The first quarter excludes the anchor at 1/12 of the width, the second
        // excludes 4/12, the third 7/12, and anything else 10/12.
        if (hero.posX >= assets.cameraX && hero.posX < assets.cameraX + (176 << 10) / 4) {
            switch (GameUtils.randomInt(3)) {
                case 0: {
                    // A random column from 0 to 2 places the candidate at the anchor plus 12 *
                    // column + 7 px. The tiles at rows tileY, tileY - 16 and tileY - 32 must all
                    // be free. For example, with cameraX 0, anchor 4/12 and column 1, pixel 77 is
                    // checked and 79530 is returned.
                    int column = GameUtils.randomInt(3);
                    if (!isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 4 / 12 >> 10) + 12 * column + 7, tileY))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 4 / 12 >> 10) + 12 * column + 7, tileY - 16))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 4 / 12 >> 10) + 12 * column + 7, tileY - 32))) {
                        return assets.cameraX + (176 << 10) * 4 / 12 + (12 * column + 7 << 10);
                    }
                    // A blocked candidate retries with a fresh random anchor and column by calling
                    // the method again.
                    return pickSpawnX(fallbackColumn, tileY);
                }
                case 1: {
                    int column = GameUtils.randomInt(3);
                    if (!isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 7 / 12 >> 10) + 12 * column + 7, tileY))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 7 / 12 >> 10) + 12 * column + 7, tileY - 16))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 7 / 12 >> 10) + 12 * column + 7, tileY - 32))) {
                        return assets.cameraX + (176 << 10) * 7 / 12 + (12 * column + 7 << 10);
                    }
                    return pickSpawnX(fallbackColumn, tileY);
                }
                case 2: {
                    int column = GameUtils.randomInt(3);
                    if (!isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 10 / 12 >> 10) + 12 * column + 7, tileY))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 10 / 12 >> 10) + 12 * column + 7, tileY - 16))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 10 / 12 >> 10) + 12 * column + 7, tileY - 32))) {
                        return assets.cameraX + (176 << 10) * 10 / 12 + (12 * column + 7 << 10);
                    }
                    return pickSpawnX(fallbackColumn, tileY);
                }
                default:
                    break;
            }
        } else if (hero.posX >= assets.cameraX + (176 << 10) / 4 && hero.posX < assets.cameraX + (176 << 10) / 2) {
            switch (GameUtils.randomInt(3)) {
                case 0: {
                    int column = GameUtils.randomInt(3);
                    if (!isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 1 / 12 >> 10) + 12 * column + 7, tileY))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 1 / 12 >> 10) + 12 * column + 7, tileY - 16))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 1 / 12 >> 10) + 12 * column + 7, tileY - 32))) {
                        return assets.cameraX + (176 << 10) * 1 / 12 + (12 * column + 7 << 10);
                    }
                    return pickSpawnX(fallbackColumn, tileY);
                }
                case 1: {
                    int column = GameUtils.randomInt(3);
                    if (!isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 7 / 12 >> 10) + 12 * column + 7, tileY))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 7 / 12 >> 10) + 12 * column + 7, tileY - 16))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 7 / 12 >> 10) + 12 * column + 7, tileY - 32))) {
                        return assets.cameraX + (176 << 10) * 7 / 12 + (12 * column + 7 << 10);
                    }
                    return pickSpawnX(fallbackColumn, tileY);
                }
                case 2: {
                    int column = GameUtils.randomInt(3);
                    if (!isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 10 / 12 >> 10) + 12 * column + 7, tileY))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 10 / 12 >> 10) + 12 * column + 7, tileY - 16))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 10 / 12 >> 10) + 12 * column + 7, tileY - 32))) {
                        return assets.cameraX + (176 << 10) * 10 / 12 + (12 * column + 7 << 10);
                    }
                    return pickSpawnX(fallbackColumn, tileY);
                }
                default:
                    break;
            }
        } else if (hero.posX >= assets.cameraX + (176 << 10) / 2 && hero.posX < assets.cameraX + (176 << 10) * 3 / 4) {
            switch (GameUtils.randomInt(3)) {
                case 0: {
                    int column = GameUtils.randomInt(3);
                    if (!isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 1 / 12 >> 10) + 12 * column + 7, tileY))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 1 / 12 >> 10) + 12 * column + 7, tileY - 16))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 1 / 12 >> 10) + 12 * column + 7, tileY - 32))) {
                        return assets.cameraX + (176 << 10) * 1 / 12 + (12 * column + 7 << 10);
                    }
                    return pickSpawnX(fallbackColumn, tileY);
                }
                case 1: {
                    int column = GameUtils.randomInt(3);
                    if (!isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 4 / 12 >> 10) + 12 * column + 7, tileY))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 4 / 12 >> 10) + 12 * column + 7, tileY - 16))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 4 / 12 >> 10) + 12 * column + 7, tileY - 32))) {
                        return assets.cameraX + (176 << 10) * 4 / 12 + (12 * column + 7 << 10);
                    }
                    return pickSpawnX(fallbackColumn, tileY);
                }
                case 2: {
                    int column = GameUtils.randomInt(3);
                    if (!isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 10 / 12 >> 10) + 12 * column + 7, tileY))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 10 / 12 >> 10) + 12 * column + 7, tileY - 16))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 10 / 12 >> 10) + 12 * column + 7, tileY - 32))) {
                        return assets.cameraX + (176 << 10) * 10 / 12 + (12 * column + 7 << 10);
                    }
                    return pickSpawnX(fallbackColumn, tileY);
                }
                default:
                    break;
            }
        } else {
            switch (GameUtils.randomInt(3)) {
                case 0: {
                    int column = GameUtils.randomInt(3);
                    if (!isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 1 / 12 >> 10) + 12 * column + 7, tileY))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 1 / 12 >> 10) + 12 * column + 7, tileY - 16))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 1 / 12 >> 10) + 12 * column + 7, tileY - 32))) {
                        return assets.cameraX + (176 << 10) * 1 / 12 + (12 * column + 7 << 10);
                    }
                    return pickSpawnX(fallbackColumn, tileY);
                }
                case 1: {
                    int column = GameUtils.randomInt(3);
                    if (!isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 4 / 12 >> 10) + 12 * column + 7, tileY))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 4 / 12 >> 10) + 12 * column + 7, tileY - 16))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 4 / 12 >> 10) + 12 * column + 7, tileY - 32))) {
                        return assets.cameraX + (176 << 10) * 4 / 12 + (12 * column + 7 << 10);
                    }
                    return pickSpawnX(fallbackColumn, tileY);
                }
                case 2: {
                    int column = GameUtils.randomInt(3);
                    if (!isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 7 / 12 >> 10) + 12 * column + 7, tileY))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 7 / 12 >> 10) + 12 * column + 7, tileY - 16))
                            && !isBlockingTile(tileMap.tileAt((assets.cameraX + (176 << 10) * 7 / 12 >> 10) + 12 * column + 7, tileY - 32))) {
                        return assets.cameraX + (176 << 10) * 7 / 12 + (12 * column + 7 << 10);
                    }
                    return pickSpawnX(fallbackColumn, tileY);
                }
                default:
                    break;
            }
        }
        // Reached only if randomInt(3) returns a value outside 0 to 2. The fallback is converted
        // to fixed point.
        return fallbackColumn << 10;
    }

    /**
     * Handles a left-wall contact.
     */
    protected void onWallHit() {
        switch (this.type) {
            case 1:
            case 2:
            case 3:
            case 38:
                if (this.frame == 6 && !assets.isSlidingX()) {
                    assets.startSlide(true, false);
                    return;
                }
                return;
            case 8:
            case 9:
                if (this.frame == 7 && !assets.isSlidingX()) {
                    assets.startSlide(true, false);
                    return;
                }
                return;
            case 14:
                this.velX = 0;
                this.velY = 0;
                this.accelY = 0;
                setFrame(8);
                return;
            default:
                return;
        }
    }

    /**
     * Handles a right-wall contact. Knocked-back kinds start a horizontal slide on assets when
     * none is running, and kind 14 stops in frame 8.
     */
    protected void onRightWallHit() {
        switch (this.type) {
            case 1:
            case 2:
            case 3:
            case 38:
                if (this.frame == 6 && !assets.isSlidingX()) {
                    assets.startSlide(true, false);
                    return;
                }
                return;
            case 8:
            case 9:
                if (this.frame == 7 && !assets.isSlidingX()) {
                    assets.startSlide(true, false);
                    return;
                }
                return;
            case 14:
                this.velX = 0;
                this.velY = 0;
                this.accelY = 0;
                setFrame(8);
                return;
            default:
                return;
        }
    }

    /**
     * Kind 5's floor sweep over the tiles between this tick's and next tick's box bottom.
     */
    protected boolean checkGroundBelow() {
        // While rising, the enemy only records that it has left the ground.
        if (this.deltaY < 0) {
            this.wasGrounded = this.grounded;
            this.grounded = false;
            return false;
        }
        int tileWidth = tileMap.tileWidth;
        int tileHeight = tileMap.tileHeight;
        // The box is inset 6 px on each side and snapped down to the tile grid. For example, with
        // posX 100 px, box -8 to 8 and 16 px tiles, both ends give column 96, so one column is
        // swept.
        int leftTileX = ((((this.posX + this.deltaX) >> 10) + this.boxLeft) + 6) / tileWidth * tileWidth;
        int rightTileX = ((((this.posX + this.deltaX) >> 10) + this.boxRight) + -6) / tileWidth * tileWidth;
        // Rows run from the current box bottom to where the bottom would be after this tick's
        // move.
        int upTileY = ((this.posY >> 10) + this.boxBottom) / tileHeight * tileHeight;
        int downTileY = (((this.posY + this.deltaY) >> 10) + this.boxBottom) / tileHeight * tileHeight;
        // The previous state is saved so onGrounded can detect the first landing tick.
        this.wasGrounded = this.grounded;
        int[] hitTileY = {0};
        for (int x = leftTileX; x <= rightTileX; x += tileWidth) {
            // The first column that hits ends the search.
            if (sweepTiles(x, upTileY, x, downTileY, 0, tileHeight, hitTileY)) {
                this.accelY = 0;
                this.velY = 0;
                // deltaY is set so that after step adds it, the box bottom sits one pixel below
                // hitTileY[0], and vertical speed and gravity are zeroed.
                this.deltaY = ((hitTileY[0] + 1) << 10) - (this.posY + (this.boxBottom << 10));
                this.grounded = true;
                return true;
            }
        }
        this.grounded = false;
        return false;
    }

    /**
     * Kind 5's ceiling sweep, used only while rising.
     */
    protected boolean checkCeiling() {
        // Falling or standing still never meets a ceiling here.
        if (this.deltaY >= 0) {
            return false;
        }
        int tileWidth = tileMap.tileWidth;
        int tileHeight = tileMap.tileHeight;
        // The box is inset 6 px and snapped to the grid, as in checkGroundBelow.
        int leftTileX = ((((this.posX + this.deltaX) >> 10) + this.boxLeft) + 6) / tileWidth * tileWidth;
        int rightTileX = ((((this.posX + this.deltaX) >> 10) + this.boxRight) + -6) / tileWidth * tileWidth;
        int upTileY = ((this.posY >> 10) + this.boxTop) / tileHeight * tileHeight;
        int downTileY = (((this.posY + this.deltaY) >> 10) + this.boxTop) / tileHeight * tileHeight;
        int[] hitTileY = {1};
        for (int x = leftTileX; x <= rightTileX; x += tileWidth) {
            // The sweep runs upward one tile height per step from the current box top.
            if (sweepTiles(x, upTileY, x, downTileY, 0, -tileHeight, hitTileY)) {
                this.velY = 0;
                this.accelY = 4096;
                // On a hit, upward speed stops, acceleration becomes 4096 so the enemy falls, and
                // the top is placed at hitTileY[0] + tileHeight + 1 px.
                this.deltaY = ((hitTileY[0] + tileHeight + 1) << 10) - (this.posY + (this.boxTop << 10));
                return true;
            }
        }
        return false;
    }

    /**
     * Finds a ridden platform among the active objects and lets it carry this enemy.
     */
    protected boolean checkPlatform() {
        // Only a falling or level enemy can land on a platform.
        if (this.deltaY < 0) {
            return false;
        }
        int[] count = {0};
        // The count array receives how many entries of the returned array are valid.
        Sprite[] activeObjects = stage.getActiveObjects(count);
        for (int i = 0; i < count[0]; i++) {
            Sprite sprite = activeObjects[i];
            // Only added sprites other than this one that report isSpecialKind are tested, and
            // each is cast to Collidable.
            if (sprite.added && sprite != this && sprite.isSpecialKind()) {
                Collidable collidable = (Collidable) sprite;
                // The first overlapping platform is notified, then moves this enemy, and ends the
                // search.
                if (collidable.overlaps(this)) {
                    collidable.onOverlap(this);
                    pushedBy(collidable);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Lets another Collidable rewrite this enemy's motion state.
     */
    protected void pushedBy(Collidable other) {
        // The state is packed as position, displacement, velocity and acceleration, each as an x,
        // y pair.
        int[] state = {this.posX, this.posY, this.deltaX, this.deltaY, this.velX, this.velY, this.accelX, this.accelY};
        other.fillState(state);
        this.posX = state[0];
        this.posY = state[1];
        this.deltaX = state[2];
        this.deltaY = state[3];
        // Only position, displacement and vertical speed are copied back; horizontal speed and
        // accelerations stay as they were.
        this.velY = state[5];
        this.grounded = true;
    }

    /**
     * Tests whether the other sprite's bottom-centre point lies inside this box, edges included.
     */
    public boolean overlaps(Sprite sprite) {
        int leftA = (this.posX >> 10) + this.boxLeft;
        int rightA = (this.posX >> 10) + this.boxRight;
        int topA = (this.posY >> 10) + this.boxTop;
        int bottomA = (this.posY >> 10) + this.boxBottom;
        // The test point is the sprite's x and the bottom of its box.
        int pivotX = sprite.posX >> 10;
        int pivotY = (sprite.posY >> 10) + sprite.boxBottom;
        // For example, with this box at 100, 200 px spanning -8 to 8 by -30 to 0, a sprite at x
        // 105 with its bottom at 190 overlaps, and one with its bottom at 201 does not.
        return pivotX >= leftA && pivotX <= rightA && pivotY >= topA && pivotY <= bottomA;
    }

    /**
     * Riding this enemy triggers nothing here; pushedBy then applies fillState.
     */
    public void onOverlap(Sprite sprite) {
    }

    /**
     * A rider is placed with its position at this box's top, its horizontal displacement gains
     * this enemy's speed, and its vertical displacement is cleared.
     */
    public void fillState(int[] state) {
        state[1] = this.posY + (this.boxTop * 1024);
        state[2] = state[2] + this.velX;
        state[3] = 0;
    }
}
