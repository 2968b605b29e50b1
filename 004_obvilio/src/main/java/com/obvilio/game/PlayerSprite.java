/*
 * Runs the player character of a tile-based side-scroller. Positions and speeds are fixed point,
 * with 1024 units to a pixel. think first runs updateState, which moves between states when
 * animations end or speeds cross limits, and then handleInput, which maps the current key value
 * onto moves, jumps, attacks and a charge. step applies velocity, keeps the player inside the
 * camera view and off walls, runs the ground, object, wall-edge and ceiling checks, and handles
 * the health drain and death timing. Contact with other sprites comes in through canHit and
 * canBeHitBy, which record chain hits, start hit states and take health through applyHitDamage.
 * Health, lives, several flags and the five-slot attack buffer are static, and drawOverlay draws
 * the HUD from them, from comboGauge and from Sprite.score.
 */
package com.obvilio.game;

import com.obvilio.engine.GameHost;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.engine.GameUtils;
import com.obvilio.engine.MapScene;
import com.obvilio.engine.Sprite;

import javax.microedition.lcdui.Graphics;

/**
 * Player character: state machine, input handling, attack chain,
 * health handling and HUD rendering.
 */
public class PlayerSprite extends Actor {

    // ── Internal state ────────────────────────────
    private int wallX;
    /**
     * wallX and wallY hold, in pixels, the cell-aligned wall edge that findWallContact found;
     * startRise turns them back into fixed point with << 10.
     */
    private int wallY;
    /**
     * respawnX and respawnY are a shared pixel anchor: findLedge and findGrabPoint both write
     * them, and startRespawn and state 15 read them.
     */
    private int respawnX;
    private int respawnY;

    /** Remaining health, also the width of the HUD health bar (max 68). */
    public static int healthBar;
    /** Horizontal speed used by the climb states. */
    private int jumpSpeed;

    /** Frames the pass-through flag has been held; it is cleared after 6. */
    private int invulnerableTicks;
    /** Elapsed frame counter for poison damage cycle. */
    private int drainTicks;
    /** Frames spent idle. After 100 frames state 38 is started. */
    private int idleTicks;

    /** Charge gauge, max 46. Thresholds 16 and 32 select the follow-up attack. */
    private int comboGauge;
    /** State in which the last contact happened; 40 means none. */
    private int lastState;

    /** True while standing on a collidable object. */
    private boolean grabLocked;
    /** Set while jumping; tile type 2 does not block while set. */
    private boolean invulnerable;
    /** Allows the pass-through flag to be cleared outside the jump states. */
    private boolean attackReady;
    /** Exit pending. Starts the exit state 39 once grounded and the animation is done. */
    public boolean exitRequested;
    /** Set while the charge button is held. */
    private boolean attackPending;
    /** Attack button currently held. Prevents double-trigger in a single frame. */
    private boolean punchHeld;
    /** Set when the climb was started from input 2048. */
    private boolean diving;
    /** Down key held. */
    private boolean downHeld;
    /** Set by a sideways jump; keeps the sideways speed when bouncing. */
    private boolean knockback;
    /** Wall contact. Suppresses directional input until contact is broken. */
    private boolean wallBlocked;
    /** Requests a scroll once the player is back in the idle state. */
    private boolean slideQueued;

    /** Value set per move (3, 6, 9, 18) and reset to 3 when idle. */
    public static int lives;
    /** Set when a type-19 sprite is touched. */
    public static boolean bonusCollected;
    /** Set when jump is pressed while input is frozen. */
    public static boolean chargeQueued;
    /** Drain active. Every 36 frames: healthBar -= 2. */
    public static boolean poisoned;
    /** Set by a type-18 sprite; blocks jumping until the next idle. */
    public static boolean boostActive;
    /** When set, the jump key only sets chargeQueued. */
    public static boolean freezeInput;
    public static boolean respawnPending;
    public static boolean spriteDirty;
    public static boolean flagRaised;
    public boolean eventFlag;
    public boolean hasFlag;
    /**
     * category, team and hitSize are private and are only ever assigned, to the same values, by
     * the constructor and by load.
     */
    private int category;
    private int team;
    private int hitSize;

    /** 5-slot buffer of queued attack inputs. */
    private static int[] inputBuffer;
    /** Read pointer. 0-4, advances on skill execution. */
    private static int bufferIndex;
    /** Write pointer. 0-4, increments on each buffered input. */
    private static int bufferCount;
    /** Death timer. >= 10 allows leaving the death state. */
    private int deathTicks;
    /** Sprite touched last by a type-17 contact. */
    public Actor contactItem;
    /** True while standing on a collidable object. */
    private boolean grabbed;
    /** Horizontal speed taken over from the collidable object underfoot. */
    private int savedVelX;

    static {
        // The buffer and both pointers are static, so every PlayerSprite instance shares one
        // attack buffer; resetCombo clears the same storage.
        PlayerSprite.bufferCount = 0;
        PlayerSprite.bufferIndex = 0;
        PlayerSprite.inputBuffer = new int[5];
    }

    /**
     * Constructs a player sprite with full health (68) and lives value 3.
     *
     * @param type Sprite type ID.
     * @param world Game stage reference.
     */
    public PlayerSprite(int type, GameHost world) {
        // The base class is set up before any field here is assigned, so the defaults below
        // replace whatever the base constructor left.
        super(type, world);
        this.category = 1;
        this.team = 2;
        this.hitSize = 16;
        this.invulnerable = false;
        this.attackReady = true;
        this.comboGauge = 0;
        this.lastState = 40;
        // healthBar and lives are static fields written through this, so building a second player
        // also refills the shared health to 68 and resets lives to 3.
        this.healthBar = 68;
        this.lives = 3;
    }

    /**
     * Loads sprite data and resets player-specific defaults.
     *
     * @param sdd Compiled sprite definition data.
     * @return True on success.
     */
    public boolean load(byte[] sdd) {
        // The base data is loaded first and the player defaults are applied afterwards, so they
        // replace anything the base load set in these fields.
        super.load(sdd);
        this.resetCombo();
        this.category = 1;
        this.team = 2;
        this.hitSize = 16;
        this.invulnerable = false;
        this.attackReady = true;
        this.comboGauge = 0;
        this.lastState = 40;
        this.healthBar = 68;
        this.lives = 3;
        // The result of super.load is not checked; this method returns true in every case.
        return true;
    }

    /** Resets input buffer. */
    private void resetCombo() {
        // Callers are think (outside states 19 and 20), updateState in states 21, 26 and 33, and
        // launchAt, so any jump or leaving the attack chain drops queued presses.
        PlayerSprite.bufferCount = 0;
        PlayerSprite.bufferIndex = 0;
        for (int i = 0; i < 5; ++i) {
            PlayerSprite.inputBuffer[i] = 0;
        }
    }

    /**
     * Buffers a combination input.
     *
     * @param mask Direction + attack bitmask.
     */
    public void bufferAction(final int mask) {
        // Only the attack mask 16 is stored, and only while in frame 19 or 20; any other mask, or
        // the same mask in another state, is dropped with no effect.
        boolean validate = false;
        if (mask == 16 && (this.frame == 19 || this.frame == 20)) {
            validate = true;
        }
        if (validate) {
            // The write goes to the slot at bufferCount before the pointer moves, so the slot at
            // the current count is filled.
            PlayerSprite.inputBuffer[PlayerSprite.bufferCount] = mask;
            // The write pointer stops at 4. With five or more presses, slots 0 to 3 hold the first
            // four and slot 4 is overwritten by each later press.
            if (PlayerSprite.bufferCount < 4) {
                ++PlayerSprite.bufferCount;
            }
        }
    }

    /**
     * Checks chain conditions and advances the attack state
     * (frame-0 → frame-19 → frame-20 → frame-21).
     */
    private void handleStateChange() {
        // Drives the punch chain. Frame 0 moves straight to 19. Frames 19 and 20 advance only when
        // canChain confirms the current attack touched a listed target and the animation has
        // ended; otherwise lastState returns to 40 and the chain stops.
        final int old = this.frame;
        switch (this.frame) {
            case 0: {
                this.setFrame(19 | flipBits);
                break;
            }
            // When chaining is possible but the animation is still playing, nothing changes and
            // the check is made again on a later press.
            case 19: {
                if (this.canChain(20)) {
                    if (this.isAnimDone()) {
                        this.setFrame(20 | flipBits);
                        break;
                    }
                    break;
                } else {
                    this.lastState = 40;
                    break;
                }
            }
            case 20: {
                if (this.canChain(21)) {
                    if (this.isAnimDone()) {
                        this.setFrame(21 | flipBits);
                        break;
                    }
                    break;
                } else {
                    this.lastState = 40;
                    break;
                }
            }
        }
        // A buffered press is used up only when the state really changed. The returned mask is
        // discarded; the call only clears the head slot and moves the read pointer.
        if (old != this.frame) {
            this.consumeSkill();
        }
    }

    /**
     * Consumes buffered input. Returns mask to execute, then
     * advances read pointer.
     *
     * @return Mask. 0 if none.
     */
    private int consumeSkill() {
        // The head slot is cleared even when it was already 0, so reading an empty buffer returns
        // 0 and leaves the buffer unchanged.
        final int val = PlayerSprite.inputBuffer[PlayerSprite.bufferIndex];
        PlayerSprite.inputBuffer[PlayerSprite.bufferIndex] = 0;
        // The read pointer never passes the write pointer or slot 4. Example: with two presses
        // stored (bufferCount 2), three calls return slot 0, slot 1, then 0, leaving bufferIndex
        // at 2.
        if (PlayerSprite.bufferIndex < PlayerSprite.bufferCount && PlayerSprite.bufferIndex < 4) {
            ++PlayerSprite.bufferIndex;
        }
        return val;
    }

    /**
     * Checks if state can advance to next frame.
     * Only when the current frame equals lastState (19 → 20, 20 → 21).
     *
     * @param next Target frame for transition.
     * @return true if matching entry found.
     */
    private boolean canChain(final int next) {
        // lastState is written by canHit with the frame in which contact with a listed sprite
        // happened. A chain link is allowed only if the current attack frame itself made that
        // contact.
        if (this.frame != this.lastState) {
            return false;
        }
        boolean result = false;
        switch (this.frame) {
            case 19: {
                result = (next == 20);
                break;
            }
            case 20: {
                result = (next == 21);
                break;
            }
        }
        return result;
    }

    /**
     * Peeks buffer head without advancing read pointer.
     *
     * @return Next buffered skill. 0 if empty.
     */
    private int currentSkill() {
        // handleInput uses this in place of the key state once states 19 or 20 have finished their
        // animation, so a queued press continues the chain without a new key event.
        return PlayerSprite.inputBuffer[PlayerSprite.bufferIndex];
    }

    /**
     * Applies physics: gravity, movement, bounds and tile
     * collision, HP drain ticks.
     */
    public void step() {
        // The animation is advanced first, so every isAnimDone check later in this frame sees the
        // tick of the current frame.
        this.advanceAnim();
        // deltaX and deltaY take the velocity from before this frame's acceleration. The tile
        // probes below test posX + deltaX, and the move at the end adds these deltas, so a new
        // acceleration first shows in the next frame.
        this.deltaX = this.velX;
        this.deltaY = this.velY;
        this.velX += this.accelX;
        // Each clamp applies only in the direction the acceleration points, with maxVelX used as a
        // magnitude. Example: velX 6000, accelX 1024, maxVelX 6144 gives 7024, which is cut to
        // 6144.
        if (this.accelX > 0 && this.velX > this.maxVelX) {
            this.velX = this.maxVelX;
        }
        if (this.accelX < 0 && this.velX < -this.maxVelX) {
            this.velX = -this.maxVelX;
        }
        // State 9 is exempt from gravity and from the downward clamp; updateState also holds its
        // vertical speed at 0 unless the climb came from the dive key.
        if (this.frame != 9) {
            this.velY += this.accelY;
        }
        if (this.accelY > 0 && this.velY > this.maxVelY && this.frame != 9) {
            this.velY = this.maxVelY;
        }
        if (this.accelY < 0 && this.velY < -this.maxVelY) {
            this.velY = -this.maxVelY;
        }
        // Every wall or camera contact sets wallBlocked, which makes handleInput ignore left and
        // right until a frame with no matching key clears it in the default branch.
        if (this.hitLeftWall()) {
            this.wallBlocked = true;
            this.onWallHit();
        }
        // Left camera bound: the amount by which the left box edge reaches past cameraX is added
        // back plus one pixel. Example: an edge 3 px past it gives posX += 3072 + 1024, leaving
        // the edge 1 px inside the view.
        if (this.posX + (this.boxLeft << 10) <= this.assets.cameraX) {
            this.posX += this.assets.cameraX - (this.posX + (this.boxLeft << 10));
            this.posX += 1024;
            this.wallBlocked = true;
            this.onWallHit();
        }
        if (this.hitRightWall()) {
            this.wallBlocked = true;
            this.onRightWallHit();
        }
        // Right camera bound, placed 176 px to the right of cameraX; the overlap plus one pixel is
        // taken off, the mirror image of the left bound.
        if (this.posX + (this.boxRight << 10) >= this.assets.cameraX + (176 << 10)) {
            this.posX -= this.posX + (this.boxRight << 10) - (this.assets.cameraX + (176 << 10));
            this.posX -= 1024;
            this.wallBlocked = true;
            this.onWallHit();
        }
        // Handles the pass-through flag, which isBlockingTile checks. The flag is cleared at once
        // outside the jump and climb states once attackReady is set. Otherwise it counts frames
        // and clears after 6, which also re-arms attackReady.
        if (this.frame != 13 && this.frame != 15 && this.frame != 16) {
            if (this.attackReady && this.frame != 2 && this.frame != 3 && this.frame != 6 && this.frame != 7
                    && this.frame != 8) {
                this.invulnerable = false;
            }
            // Example: checkLandingHit sets the flag and clears attackReady, so the flag stays for
            // 6 frames here, long enough to drop through a type-2 tile, and then both are
            // restored.
            if (this.invulnerable) {
                ++this.invulnerableTicks;
                if (this.invulnerableTicks >= 6) {
                    this.invulnerable = false;
                    this.attackReady = true;
                }
            } else {
                this.invulnerableTicks = 0;
            }
        } else {
            // States 13, 15 and 16 keep the flag set on every frame, so type-2 tiles never block
            // while they play.
            this.invulnerable = true;
        }
        // The branch order is a priority: ground contact, then a collidable object underfoot, then
        // a wall edge while jumping, then the ceiling check. The fall into state 4 happens only when
        // none of them apply.
        if (this.canMove()) {
            // The grabbed state 29 keeps its own state on the ground, because onGrounded would
            // otherwise replace it with idle or crouch.
            if (this.hitGround()) {
                if (this.frame != 29) {
                    this.onGrounded();
                }
            } else if (this.tryGrabObject()) {
                if (this.frame != 29) {
                    this.onGrounded();
                }
            } else if (this.findWallContact()) {
                // findWallContact only searches in the rising states 2 and 3, and startRise only
                // grabs while velY is still negative, so passing a wall edge on the way down does
                // not grab it.
                this.startRise();
            } else if (this.hitCeiling()) {
                this.onCeilingHit();
            } else {
                this.onAirborne();
            }
        }
        // The position moves only after the collision callbacks, which may have zeroed the deltas
        // (startRise, resetMotion) or replaced them with the object's motion (pushedBy).
        this.posX += this.deltaX;
        this.posY += this.deltaY;
        // checkLedge only runs on the ground and skips its test while standing on an object, so an
        // object's edge does not start state 37.
        if (this.grounded) {
            this.checkLedge();
        }
        // Example: 100 frames in a row in idle start startFall. The counter resets to 0 even when
        // the player is not grounded and state 38 is not entered.
        if (this.frame == 0) {
            ++this.idleTicks;
            if (this.idleTicks >= 100) {
                this.idleTicks = 0;
                this.startFall(flipBits);
            }
        } else {
            this.idleTicks = 0;
        }
        // The charge survives only while state 22 lasts; in any other state it is dropped here,
        // and the HUD gauge width follows it.
        if (this.frame != 22) {
            this.comboGauge = 0;
        }
        // exitRequested is set by a type-17 contact. The exit waits for ground and a finished
        // animation, then stops all motion, marks the sprite dirty and starts state 39, whose end
        // leaves the stage.
        if (this.exitRequested && this.grounded && this.isAnimDone()) {
            this.velX = 0;
            this.velY = 0;
            this.accelY = 0;
            this.dirty = true;
            this.exitRequested = false;
            this.setFrame(39 | flipBits);
        }
        // Both grabbed states take 1 health per frame, so from full health (68) the bar is empty
        // after 68 frames unless the grab is broken with the attack key.
        if (this.frame == 29 || this.frame == 34) {
            --PlayerSprite.healthBar;
        }
        // Damage can push health below 0. Entering the death state waits for the current
        // animation, so a hit animation finishes first.
        if (PlayerSprite.healthBar <= 0 && this.isAnimDone()) {
            this.setFrame(28 | flipBits);
        }
        // deathTicks keeps counting in state 28 or while health is negative; updateState needs at
        // least 10 before state 28 may end.
        if (this.frame == 28 || PlayerSprite.healthBar < 0) {
            ++this.deathTicks;
        } else {
            this.deathTicks = 0;
        }
        // Poison takes 2 health every 36th frame. Example: from full health with no other changes,
        // 34 drains empty the bar after 1224 frames.
        if (PlayerSprite.poisoned) {
            ++this.drainTicks;
            if (this.drainTicks % 36 == 0) {
                PlayerSprite.healthBar -= 2;
            }
        } else {
            this.drainTicks = 0;
        }
    }

    /**
     * Per-frame update: state logic, then input. Clears the input
     * buffer outside states 19 and 20.
     */
    public void think() {
        // State transitions run before input, so the key handling in the same frame sees states
        // that just ended their animation.
        this.updateState();
        this.handleInput();
        // The buffer is cleared after input, so presses queued during this frame survive only
        // while the player stays in 19 or 20.
        if (this.frame != 19 && this.frame != 20) {
            this.resetCombo();
        }
    }

    /**
     * FSM processor. Handles frame transitions, physics, movement.
     */
    public void updateState() {
        // Each case runs the per-frame work of one state; frames with no case here have no
        // per-frame logic in this method.
        switch (this.frame) {
            // Walking (state 1) and crawling (state 31) both clear freezeInput, so moving on the
            // ground lets the jump key launch again.
            case 1: {
                PlayerSprite.freezeInput = false;
                break;
            }
            // State 26 is the grounded flinch set by a hit while idle; it returns to idle and
            // clears queued attacks.
            case 26: {
                this.resetCombo();
                if (this.isAnimDone()) {
                    this.setFrame(0 | flipBits);
                    break;
                }
                break;
            }
            // The rising state 2 becomes 3 once upward speed has dropped to 2 px per frame or less
            // (velY >= -2048).
            case 2: {
                if (this.velY >= -2048) {
                    this.setFrame(3 | flipBits);
                    break;
                }
                break;
            }
            // At the top of the arc the fall state 4 starts and the pass-through flag is cleared,
            // so type-2 tiles catch the player on the way down.
            case 3: {
                if (this.velY >= 0) {
                    this.setFrame(4 | flipBits);
                    this.invulnerable = false;
                    break;
                }
                break;
            }
            // State 5 is the air attack that startBounce enters from 2, 3 or 4. It tests hits only
            // while EnemyFighter.inputAllowed or PlayerCar.playerActive is set, and falls in state
            // 4 when done.
            case 5: {
                if (this.isAnimDone()) {
                    this.invulnerable = false;
                    this.setFrame(4 | flipBits);
                    break;
                }
                if (EnemyFighter.inputAllowed || PlayerCar.playerActive) {
                    this.checkCollisions();
                    break;
                }
                break;
            }
            // State 8 belongs to the climb chain 6, 7, 8, 9, 10. Without the dive flag it sets the
            // horizontal speed from jumpSpeed and enters 9 once the animation ends.
            case 8: {
                if (this.isAnimDone()) {
                    if (!this.diving) {
                        if (this.isFlipped) {
                            this.velX = -this.jumpSpeed;
                        } else {
                            this.velX = this.jumpSpeed;
                        }
                        this.setFrame(9 | flipBits);
                        break;
                    }
                    // On the dive path the vertical speed is not held, so gravity in step raises
                    // velY toward 0. At the top the player moves 4 px forward and 16 px up, enters
                    // 10 and queues a vertical slide.
                    if (this.velY >= 0) {
                        if (this.isFlipped) {
                            this.posX -= 4096;
                        } else {
                            this.posX += 4096;
                        }
                        this.posY -= 16384;
                        this.slideQueued = true;
                        this.setFrame(10 | flipBits);
                        this.invulnerable = false;
                        this.diving = false;
                        break;
                    }
                    break;
                } else {
                    // Without the dive flag the state hangs in place, with acceleration and speed
                    // zeroed on every frame until the animation ends.
                    if (!this.diving) {
                        this.accelY = 0;
                        this.velY = 0;
                        break;
                    }
                    break;
                }
            }
            // When state 9 ends the player jumps 24 px forward and 10 px up and leaves at 4 px per
            // frame in the facing direction. The hit test runs only while one of the two global
            // flags allows it.
            case 9: {
                if (this.isAnimDone()) {
                    if (this.isFlipped) {
                        this.posX -= 24576;
                    } else {
                        this.posX += 24576;
                    }
                    // facing is used as a signed multiplier here and in other speed settings, so
                    // its sign sets the direction of travel.
                    this.velX = 4096 * this.facing;
                    this.posY -= 10240;
                    this.setFrame(10 | flipBits);
                    break;
                }
                if (EnemyFighter.inputAllowed || PlayerCar.playerActive) {
                    this.checkCollisions();
                }
                if (!this.diving) {
                    this.accelY = 0;
                    this.velY = 0;
                }
                // Every animTick case and the default do the same thing: each frame velX moves
                // 2048 against the facing direction. Example: 15360 toward the facing, with no
                // other change, falls to 1024 after 7 frames.
                switch (this.animTick) {
                    case 1: {
                        if (this.isFlipped) {
                            this.velX += 2048;
                            break;
                        }
                        this.velX -= 2048;
                        break;
                    }
                    case 2: {
                        if (this.isFlipped) {
                            this.velX += 2048;
                            break;
                        }
                        this.velX -= 2048;
                        break;
                    }
                    case 3: {
                        if (this.isFlipped) {
                            this.velX += 2048;
                            break;
                        }
                        this.velX -= 2048;
                        break;
                    }
                    case 4: {
                        if (this.isFlipped) {
                            this.velX += 2048;
                            break;
                        }
                        this.velX -= 2048;
                        break;
                    }
                    default: {
                        if (this.isFlipped) {
                            this.velX += 2048;
                            break;
                        }
                        this.velX -= 2048;
                        break;
                    }
                }
                break;
            }
            // State 10 restores the normal fall-speed cap of 25 px per frame (25600), which the
            // climb states leave changed.
            case 10: {
                this.maxVelY = 25600;
                break;
            }
            // State 23 is the lower charged attack. It tests hits only after animation tick 5, and
            // when it ends it returns to idle with the charge cleared.
            case 23: {
                if (this.isAnimDone()) {
                    this.startIdle(flipBits);
                    this.comboGauge = 0;
                    this.attackPending = false;
                    break;
                }
                // The tick check comes first in the condition, so early ticks neither test hits
                // nor read the global flags.
                if (this.animTick > 5 && (EnemyFighter.inputAllowed || PlayerCar.playerActive)) {
                    this.checkCollisions();
                    break;
                }
                break;
            }
            // State 24 is the higher charged attack. From tick 2 onward it tests hits and pushes
            // forward at 20 px per frame, every frame until the animation ends.
            case 24: {
                if (this.isAnimDone()) {
                    this.startIdle(flipBits);
                    this.comboGauge = 0;
                    this.attackPending = false;
                    break;
                }
                // velX is set again on every frame, so friction or acceleration cannot slow the
                // dash while it lasts.
                if (this.animTick > 1 && (EnemyFighter.inputAllowed || PlayerCar.playerActive)) {
                    this.checkCollisions();
                    this.velX = 20480 * this.facing;
                    break;
                }
                break;
            }
            // A finished 19 or 20 waits in place while lastState holds a contact, so the buffered
            // press read through currentSkill can take the next link; without a contact it returns
            // to idle.
            case 19: {
                if (this.isAnimDone()) {
                    if (this.lastState == 40) {
                        this.startIdle(flipBits);
                    }
                    break;
                }
                if (EnemyFighter.inputAllowed || PlayerCar.playerActive) {
                    this.checkCollisions();
                    break;
                }
                break;
            }
            case 20: {
                if (this.isAnimDone()) {
                    if (this.lastState == 40) {
                        this.startIdle(flipBits);
                    }
                    break;
                }
                if (EnemyFighter.inputAllowed || PlayerCar.playerActive) {
                    this.checkCollisions();
                    break;
                }
                break;
            }
            // State 21 ends the chain: buffered presses are cleared on every frame, and at the end
            // lastState goes back to 40 before idle.
            case 21: {
                this.resetCombo();
                if (this.isAnimDone()) {
                    this.lastState = 40;
                    this.startIdle(flipBits);
                    break;
                }
                if (EnemyFighter.inputAllowed || PlayerCar.playerActive) {
                    this.checkCollisions();
                    break;
                }
                break;
            }
            // State 13 is entered by startRespawn at a ledge anchor. It continues to 11 with no
            // flip bits, unlike most transitions here, which pass flipBits along.
            case 13: {
                if (this.isAnimDone()) {
                    this.setFrame(11);
                    this.frame = 11;
                    break;
                }
                break;
            }
            // State 14 comes from the down key in 11 or 12 at a wall or on the ground. When it
            // ends it restores the fall cap and vertical rest before idle.
            case 14: {
                if (this.isAnimDone()) {
                    this.maxVelY = 25600;
                    this.velY = 0;
                    this.startIdle(flipBits);
                    break;
                }
                break;
            }
            case 36: {
                if (this.isAnimDone()) {
                    PlayerSprite.freezeInput = false;
                    this.startIdle(flipBits);
                }
            }
            // falls through into state 39
            case 39: {
                // State 39 is the exit. Until its animation ends all motion is held at zero; then
                // the sprite stops being dirty and the screen state changes.
                if (this.isAnimDone()) {
                    this.dirty = false;
                    this.startIdle(flipBits);
                    // Outside Hero.mode 4 the next chapter is requested. In mode 4, string entry 9
                    // of the string resource becomes the message and screen state 30 is set.
                    GameScreen.screenState = 21;
                    if (Hero.mode != 4) {
                        GameScreen.chapterPending = true;
                        break;
                    }
                    // textArgs is passed along with the entry number; how it fills the text is up
                    // to GameUtils.loadTextWithHeader.
                    GameScreen.messageText = GameUtils.loadTextWithHeader("/res/string.bin", 9, GameScreen.textArgs);
                    GameScreen.screenState = 30;
                    break;
                } else {
                    this.velX = 0;
                    this.velY = 0;
                    this.accelY = 0;
                    break;
                }
            }
            // State 18 comes from stepForward off a wall edge. When it ends the player crouches if
            // there is a blocking tile 42 px overhead, and stands otherwise.
            case 18: {
                if (this.isAnimDone()) {
                    if (this.isBlockedAbove()) {
                        this.startCrouch(flipBits);
                        break;
                    }
                    this.startIdle(flipBits);
                    break;
                }
                break;
            }
            case 31: {
                PlayerSprite.freezeInput = false;
                break;
            }
            // State 15 comes from startDrop. When it ends the player is moved to the stored
            // anchor, 8 px right and 49 px down, and enters 11.
            case 15: {
                if (this.isAnimDone()) {
                    // Addition binds tighter than the shift, so this is (respawnX + 8) << 10.
                    // Example: respawnX 96 gives 104 px, or 106496 in fixed point.
                    this.posX = this.respawnX + 8 << 10;
                    this.posY = this.respawnY + 49 << 10;
                    this.setFrame(11);
                    this.frame = 11;
                    break;
                }
                break;
            }
            // State 16 comes from startPunch. For its first three ticks it holds vertical motion
            // and rises 2 px per frame, then returns to idle with the fall cap restored.
            case 16: {
                if (this.isAnimDone()) {
                    this.maxVelY = 25600;
                    this.startIdle(flipBits);
                    break;
                }
                if (this.animTick < 3) {
                    this.velY = 0;
                    this.accelY = 0;
                    this.posY -= 2048;
                    break;
                }
                break;
            }
            // State 33 is the crouching flinch set by a hit while in 30; it clears queued attacks
            // and returns to crouch.
            case 33: {
                this.resetCombo();
                if (this.isAnimDone()) {
                    this.setFrame(30 | flipBits);
                    break;
                }
                break;
            }
            // State 32 is the crouching attack entered through startLand. It tests hits under the
            // same global flags and ends in crouch.
            case 32: {
                if (this.isAnimDone()) {
                    this.startCrouch(flipBits);
                    break;
                }
                if (EnemyFighter.inputAllowed || PlayerCar.playerActive) {
                    this.checkCollisions();
                    break;
                }
                break;
            }
            // State 38 is started by the idle timeout in step and simply returns to idle when its
            // animation ends.
            case 38: {
                if (this.isAnimDone()) {
                    this.startIdle(flipBits);
                    break;
                }
                break;
            }
            // State 35 comes from a type-17 contact in phase 0 or 2. The player is held still
            // until the animation ends, then the battle starts at the contacted sprite's origin.
            case 35: {
                if (this.isAnimDone()) {
                    PlayerSprite.freezeInput = false;
                    // contactItem was stored by canBeHitBy for the same contact that set this
                    // state.
                    GameScreen.enterBattle(this.contactItem.originX, this.contactItem.originY, this.contactItem.pathLength);
                    break;
                }
                this.velX = 0;
                this.velY = 0;
                break;
            }
            // A slide queued by the dive path starts only after returning to idle and only when no
            // vertical slide is already running.
            case 0: {
                if (this.slideQueued && !this.assets.isSlidingY()) {
                    this.assets.startSlide(false, true);
                    this.slideQueued = false;
                }
                this.maxVelY = 25600;
                // lives is reset to 3 on every idle frame, so the values 6, 9 and 18 set for
                // charged attacks and the fast climb last only until the player is idle again.
                PlayerSprite.lives = 3;
                break;
            }
            // State 6 starts the climb. When it ends, the dive path picks its upward speed from
            // the headroom, and both paths pull back from a wall ahead before entering state 7.
            case 6: {
                if (this.isAnimDone()) {
                    if (this.diving) {
                        final int tx = this.posX >> 10;
                        final int ty = this.posY >> 10;
                        // With a tile 80 px overhead the dive rises slowly (8192); without one it
                        // rises at the full 25600.
                        if (this.isTileAt(tx, ty - 80)) {
                            this.velY = -8192;
                            this.maxVelY = 25600;
                        } else {
                            this.velY = -25600;
                            this.maxVelY = 25600;
                        }
                        // The scan looks 13 to 27 px ahead at 40 px above the feet and stops at
                        // the first ground tile. The shift is (15 - i) << 10 because subtraction
                        // binds before the shift.
                        for (int i = 1; i <= 15; ++i) {
                            int fwdTile;
                            if (this.isFlipped) {
                                fwdTile = this.tileMap.tileAt(tx - i - 12, ty - 40);
                            } else {
                                fwdTile = this.tileMap.tileAt(tx + i + 12, ty - 40);
                            }
                            if (this.isGroundTile(fwdTile)) {
                                if (this.isFlipped) {
                                    // Example, facing right: a ground tile found at i = 3 lies at
                                    // tx + 15, and the move back by 12 px places it 27 px ahead,
                                    // the far end of the scan.
                                    this.posX += 15 - i << 10;
                                } else {
                                    this.posX -= 15 - i << 10;
                                }
                                break;
                            }
                        }
                        this.setFrame(7 | flipBits);
                        break;
                    }
                    // The non-dive path sets the forward speed from jumpSpeed, runs the same wall
                    // scan and lifts the player 5 px before state 7.
                    final int tx = this.posX >> 10;
                    final int ty = this.posY >> 10;
                    if (this.isFlipped) {
                        this.velX = -this.jumpSpeed;
                    } else {
                        this.velX = this.jumpSpeed;
                    }
                    for (int i = 1; i <= 15; ++i) {
                        int fwdTile;
                        if (this.isFlipped) {
                            fwdTile = this.tileMap.tileAt(tx - i - 12, ty - 40);
                        } else {
                            fwdTile = this.tileMap.tileAt(tx + i + 12, ty - 40);
                        }
                        if (this.isGroundTile(fwdTile)) {
                            if (this.isFlipped) {
                                this.posX += 15 - i << 10;
                            } else {
                                this.posX -= 15 - i << 10;
                            }
                            break;
                        }
                    }
                    // The 5-pixel lift is applied after the wall scan, so the scan still used the
                    // position from before the lift.
                    this.posY -= 5120;
                    this.setFrame(7 | flipBits);
                    break;
                } else {
                    // While the animation plays, vertical motion is held at zero, so the climb
                    // does not sag under gravity.
                    this.accelY = 0;
                    this.velY = 0;
                    break;
                }
            }
            // State 7 ends differently on each path. Without the dive flag it sets the forward
            // speed and enters 8; with it, it waits until the rise has slowed to 16 px per frame
            // or less.
            case 7: {
                if (this.isAnimDone()) {
                    if (!this.diving) {
                        if (this.isFlipped) {
                            this.velX = -this.jumpSpeed;
                        } else {
                            this.velX = this.jumpSpeed;
                        }
                        final int tx = this.posX >> 10;
                        final int ty = this.posY >> 10;
                        // When the probe 60 px overhead hits a tile, or that point is at or above
                        // the top of the map, the player moves 20 px down before state 8.
                        if (this.isTileAt(tx, ty - 60) || ty - 60 <= 0) {
                            this.posY += 20480;
                        }
                        this.setFrame(8 | flipBits);
                        break;
                    }
                    // On the dive path vertical speed is left to gravity, so this waits for velY
                    // to climb to -16384 or above.
                    if (this.velY >= -16384) {
                        this.setFrame(8 | flipBits);
                        break;
                    }
                    break;
                } else {
                    if (!this.diving) {
                        this.accelY = 0;
                        this.velY = 0;
                        break;
                    }
                    break;
                }
            }
            // State 28 follows a hit (from 27 on landing) or empty health. It clears the dive flag
            // and resets lives on every frame.
            case 28: {
                this.diving = false;
                PlayerSprite.lives = 3;
                // While health is empty screen state 7 is set on every frame of state 28,
                // including after the animation ends.
                if (PlayerSprite.healthBar <= 0) {
                    GameScreen.screenState = 7;
                }
                if (this.isAnimDone()) {
                    // Leaving the death state needs the animation done and at least 10 frames
                    // counted by step. It goes to crouch if there is no headroom.
                    if (this.deathTicks >= 10) {
                        if (this.isBlockedAbove()) {
                            this.setFrame(30 | flipBits);
                            break;
                        }
                        this.setFrame(0 | flipBits);
                        break;
                    }
                    break;
                } else {
                    // While state 28 animates, vertical motion is held at zero so the player does
                    // not fall.
                    this.accelY = 0;
                    this.velY = 0;
                    break;
                }
            }
        }
    }

    /**
     * Raw D-pad / action key processing. Translates input bits
     * to frame selections and attack handlers.
     */
    public void handleInput() {
        // No input is read at all during the charged attacks 23 and 24, the hit state 27, or
        // states 36 and 39.
        if (this.isNotSpecial()) {
            // The key value is matched as a whole in the switch below, so a combination such as 1
            // | 16 = 17 matches no case and is handled like a release in the default branch.
            int evt = this.assets.getKeyState();
            // In the grabbed states 29 and 34 only the attack key counts. It breaks free into 19
            // (from 29) or 32 (from 34) and reports the hit to the sprite stored at
            // EnemyFighter.lastHitId.
            if (this.frame == 29 || this.frame == 34) {
                switch (evt) {
                    case 16: {
                        if (this.frame == 29) {
                            this.startWalk(flipBits);
                        } else {
                            this.startLand(flipBits);
                        }
                        // The stored object is cast to EnemyFighter without a type check, so the
                        // entry at lastHitId has to be one.
                        final Sprite company = MapScene.objects[EnemyFighter.lastHitId];
                        ((EnemyFighter) company).onTargetHit(company);
                        break;
                    }
                }
            } else {
                // In 19 or 20 with the animation done, the queued press replaces the key value; an
                // empty buffer gives 0, which is handled as a release. Idle and walk read the keys
                // again; other states keep the first read.
                if (this.isRespawnState()) {
                    evt = this.currentSkill();
                } else if (this.isIdleState()) {
                    evt = this.assets.getKeyState();
                }
                switch (evt) {
                    // Down. downHeld is set outside crouch, so a crouch entered while holding down
                    // keeps it set. Only a release followed by a new press reaches the
                    // drop-through test further down.
                    case 8: {
                        // Mid-air the key only acts in the climb states 11 and 12 and on a wall
                        // edge (17); every other airborne state ignores it.
                        if (this.frame != 30) {
                            this.downHeld = true;
                        }
                        if (!this.grounded) {
                            if (this.frame != 11 && this.frame != 12) {
                                // On a wall edge, down lets go: the player moves 8 px back from
                                // the wall and 40 px down, and onAirborne starts the fall.
                                if (this.frame == 17) {
                                    this.posX -= 8192 * this.facing;
                                    this.posY += 40960;
                                    this.onAirborne();
                                    break;
                                }
                                break;
                            } else {
                                if (this.hasWallRight()) {
                                    this.setFrame(14 | flipBits);
                                    break;
                                }
                                this.tryDownDrop();
                                break;
                            }
                        } else {
                            // On the ground from idle or 38, a ledge anchor below the feet takes
                            // priority and starts the drop; otherwise the crouch starts when the
                            // idle animation has ended, or at once from 38.
                            if (this.frame == 0 || this.frame == 38) {
                                if (this.findGrabPoint()) {
                                    this.startDrop();
                                    break;
                                }
                                if (this.frame == 0 && this.isAnimDone() || this.frame == 38) {
                                    this.startCrouch(flipBits);
                                    break;
                                }
                                break;
                            } else if ((this.frame == 11 || this.frame == 12) && this.hitGround()) {
                                this.setFrame(14 | flipBits);
                                break;
                            } else {
                                // In crouch, a grab point still wins. Without one, a fresh press
                                // (downHeld clear) while not following a goal sets the
                                // pass-through flag and tries to drop through a type-2 floor.
                                if (this.frame == 30) {
                                    if (this.findGrabPoint()) {
                                        this.startDrop();
                                        break;
                                    }
                                    // attackReady is cleared so that step keeps the pass-through
                                    // flag for its 6-frame count and does not clear it at once.
                                    if (!this.downHeld && !this.assets.followGoal) {
                                        this.invulnerable = true;
                                        this.attackReady = false;
                                        this.checkLandingHit();
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // Left. Crouch turns into a crawl and idle into a walk, but only while no wall
                    // contact is blocking; in 11 and 12 it only stops vertical motion.
                    case 1: {
                        if (this.frame != 11 && this.frame != 12) {
                            if (!this.wallBlocked) {
                                this.tryLeftJump();
                                this.tryLeft();
                                break;
                            }
                            break;
                        } else {
                            this.velY = 0;
                            break;
                        }
                    }
                    case 2: {
                        if (this.frame != 11 && this.frame != 12) {
                            if (!this.wallBlocked) {
                                this.tryRightJump();
                                this.tryRight();
                                break;
                            }
                            break;
                        } else {
                            this.velY = 0;
                            break;
                        }
                    }
                    // Up or jump. Mid-air it acts only on a wall edge or in 11 and 12. On the
                    // ground it checks, in order: ledge grab, standing up from crouch, frozen
                    // input, then a normal jump.
                    case 4: {
                        if (!this.grounded) {
                            // From a wall edge, once the hang animation ends, the player climbs up
                            // (stepForward) unless a low tile blocks the way ahead.
                            if (this.frame == 17) {
                                if (this.isAnimDone()) {
                                    // With a low block ahead, the player moves 12 px back from the
                                    // wall and 25 px down, then jumps straight up with the usual
                                    // launch speeds.
                                    if (this.isBlockedAheadLow()) {
                                        if (this.isFlipped) {
                                            this.posX += 12288;
                                        } else {
                                            this.posX -= 12288;
                                        }
                                        this.posY += 25600;
                                        this.launchAt(0, -15872, 0, 25600);
                                        break;
                                    }
                                    this.stepForward();
                                    break;
                                } else {
                                    break;
                                }
                            } else {
                                // In 11 and 12 the key starts the upward move state 16 beside a
                                // type-2 wall and otherwise keeps rising through tryDownKick.
                                if (this.frame == 11 || this.frame == 12) {
                                    if (this.hasWallNear()) {
                                        this.startPunch();
                                        break;
                                    }
                                    this.tryDownKick();
                                    break;
                                }
                                break;
                            }
                        } else {
                            // A type-3 tile 16 px overhead grabs the ledge, but only from a
                            // finished idle or from 38; findLedge runs first and may overwrite the
                            // anchor even when no grab follows.
                            if (this.findLedge() && (this.frame == 0 && this.isAnimDone() || this.frame == 38)) {
                                this.startRespawn();
                                break;
                            }
                            if (this.frame == 30) {
                                if (this.isBlockedAbove()) {
                                    break;
                                }
                                this.startIdle(flipBits);
                                break;
                            }
                            // While input is frozen the jump is only recorded in chargeQueued, and
                            // no jump starts.
                            if (PlayerSprite.freezeInput) {
                                PlayerSprite.chargeQueued = true;
                                break;
                            }
                            // boostActive (set by a type-18 contact) blocks the jump until
                            // startIdle clears it; state 37 is also allowed, so a jump is still
                            // possible at an edge.
                            if (!PlayerSprite.boostActive && (this.frame == 0 && this.isAnimDone() || this.frame == 37
                                    || this.frame == 38)) {
                                // On a moving object the jump takes over the object's horizontal
                                // speed saved by pushedBy, both as velocity and as limit.
                                if (this.grabbed) {
                                    this.launchAt(this.savedVelX, -15872, this.savedVelX, 25600);
                                    break;
                                }
                                this.launchAt(0, -15872, 0, 25600);
                                break;
                            } else {
                                break;
                            }
                        }
                    }
                    // Attack. The first frame of a press (punchHeld clear) may start an air attack
                    // or a crouching attack. Later frames of the same press only queue input for
                    // the chain.
                    case 16: {
                        if (this.frame == 11 || this.frame == 12) {
                            this.velY = 0;
                            break;
                        }
                        // startBounce acts only in 2, 3 and 4, and startLand only on the ground in
                        // 30 or 34, so at most one of them changes state.
                        if (!this.punchHeld) {
                            this.startBounce(flipBits);
                            this.startLand(flipBits);
                        } else {
                            this.bufferAction(16);
                        }
                        // A live chain (lastState not 40) advances through handleStateChange.
                        // Without one, a fresh press starts the first punch from idle-like states.
                        if (this.lastState != 40) {
                            this.handleStateChange();
                        } else if (!this.punchHeld) {
                            this.startWalk(flipBits);
                        }
                        // punchHeld stays set until a frame with no matching key runs
                        // updateAttackEnd, so holding the key never starts a second punch.
                        this.punchHeld = true;
                        break;
                    }
                    // Charge. On the ground, outside the crouch family, each frame held enters or
                    // keeps state 22 and adds 4 to the gauge; release is handled in
                    // updateAttackEnd.
                    case 32: {
                        if (this.frame == 11 || this.frame == 12) {
                            this.velY = 0;
                        }
                        if (this.frame != 30 && this.frame != 32 && this.frame != 33 && this.frame != 34
                                && this.frame != 31 && this.grounded) {
                            this.startHurt(flipBits);
                            this.attackPending = true;
                            // At 4 per frame the gauge reaches 16 after 4 frames and 32 after 8,
                            // the two levels that pick attacks 23 and 24 on release.
                            if (this.comboGauge >= 46) {
                                this.comboGauge = 46;
                                break;
                            }
                            this.comboGauge += 4;
                            break;
                        } else {
                            break;
                        }
                    }
                    // Side key 64. In 11 or 12 it first lets go into a fall at 15872 downward.
                    // From idle, 37 or 38 it calls startKickLeft; from crouch it does so only with
                    // headroom.
                    case 64: {
                        if (this.frame == 11 || this.frame == 12) {
                            this.velY = 15872;
                            this.maxVelY = 25600;
                            this.invulnerable = false;
                            this.setFrame(4 | flipBits);
                        }
                        // After the release above, frame is 4 and none of the cases below apply,
                        // so the key only causes the fall in that frame.
                        if (this.frame != 0 && this.frame != 37 && this.frame != 38) {
                            if ((this.frame == 31 || this.frame == 30) && !this.isBlockedAbove()) {
                                this.startKickLeft();
                                break;
                            }
                            // On a wall edge while not flipped, the player moves 8 px left and 30
                            // px down before the jump, which clears the wall.
                            if (!this.isFlipped && this.frame == 17) {
                                this.posX -= 8192;
                                this.posY += 30720;
                                this.startKickLeft();
                                break;
                            }
                            break;
                        } else {
                            this.startKickLeft();
                            break;
                        }
                    }
                    // Side key 256 mirrors key 64 toward the other side, using startKickRight and
                    // a 10-pixel shift on a wall edge instead of 8.
                    case 256: {
                        if (this.frame == 11 || this.frame == 12) {
                            this.velY = 15872;
                            this.maxVelY = 25600;
                            this.invulnerable = false;
                            this.setFrame(4 | flipBits);
                        }
                        if (this.frame != 0 && this.frame != 37 && this.frame != 38) {
                            if ((this.frame == 31 || this.frame == 30) && !this.isBlockedAbove()) {
                                this.startKickRight();
                                break;
                            }
                            if (this.isFlipped && this.frame == 17) {
                                this.posX += 10240;
                                this.posY += 30720;
                                this.startKickRight();
                                break;
                            }
                            break;
                        } else {
                            this.startKickRight();
                            break;
                        }
                    }
                    // Key 2048 starts the climb with the dive flag set, only from idle or 38; in
                    // 11 and 12 it only stops vertical motion.
                    case 2048: {
                        if (this.frame != 11 && this.frame != 12) {
                            if (this.frame != 0 && this.frame != 38) {
                                break;
                            }
                            this.diving = true;
                            this.startDive();
                            break;
                        } else {
                            this.velY = 0;
                            break;
                        }
                    }
                    // Key 8192 starts the fast climb from idle only. The dive flag is left as it
                    // is, so the climb normally takes the jumpSpeed path.
                    case 8192: {
                        if (this.frame != 11 && this.frame != 12) {
                            if (this.frame == 0) {
                                this.startSuper();
                                break;
                            }
                            break;
                        } else {
                            this.velY = 0;
                            break;
                        }
                    }
                    // Runs on any value with no case above, which includes no key at all. The
                    // release clears the wall block, downHeld and chargeQueued, and then ends
                    // walks, crawls and charges.
                    default: {
                        this.wallBlocked = false;
                        this.downHeld = false;
                        PlayerSprite.chargeQueued = false;
                        this.updateAttackEnd();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Walks left from idle, or turns to face left.
     */
    private void tryLeft() {
        // The first press against the facing only turns the player (idle with or without the high
        // bit); the walk at 8 px per frame starts on a later frame, once the facing matches.
        if (this.isIdle() || this.frame == 37 || this.frame == 38 || this.frame == 1) {
            if (this.isFlipped) {
                if (this.frame != 1) {
                    // -2147483647 is Integer.MIN_VALUE | 1: state 1 with the same high bit that
                    // startIdle(Integer.MIN_VALUE) uses to turn left.
                    this.setFrame(-2147483647);
                    this.velX = -8192;
                }
            } else {
                // Turning also goes through startIdle, which zeroes velX and clears boostActive
                // and knockback.
                this.startIdle(Integer.MIN_VALUE);
            }
        }
    }

    /**
     * Walks right from idle, or turns to face right.
     */
    private void tryRight() {
        // Mirror of tryLeft. State 1 without the high bit walks right at 8 px per frame, and
        // startIdle(0) turns to the right.
        if (this.isIdle() || this.frame == 37 || this.frame == 38 || this.frame == 1) {
            if (!this.isFlipped) {
                if (this.frame != 1) {
                    this.setFrame(1);
                    this.velX = 8192;
                }
            } else {
                this.startIdle(0);
            }
        }
    }

    /**
     * Crawls left from crouch (state 31), or turns left while crouching.
     */
    private void tryLeftJump() {
        // Crawling works like walking but starts from crouch (30) or an ongoing crawl (31), at the
        // same 8 px per frame.
        if (this.isCrouching() || this.frame == 31) {
            if (this.isFlipped) {
                if (this.frame != 31) {
                    // -2147483617 is Integer.MIN_VALUE | 31, the left-facing crawl.
                    this.setFrame(-2147483617);
                    this.velX = -8192;
                }
            } else {
                this.startCrouch(Integer.MIN_VALUE);
            }
        }
    }

    /**
     * Crawls right from crouch (state 31), or turns right while crouching.
     */
    private void tryRightJump() {
        // Mirror of tryLeftJump. State 31 without the high bit crawls right, and startCrouch(0)
        // turns right while staying crouched.
        if (this.isCrouching() || this.frame == 31) {
            if (!this.isFlipped) {
                if (this.frame != 31) {
                    this.setFrame(31);
                    this.velX = 8192;
                }
            } else {
                this.startCrouch(0);
            }
        }
    }

    /**
     * Moves forward and switches state 17 to 18.
     */
    private void stepForward() {
        // The 2 px per frame forward drift carries the player over the ledge; canMove is false in
        // state 18, so no ground check runs until it ends.
        this.velX = 2048 * this.facing;
        if (this.frame == 17) {
            this.setFrame(18 | flipBits);
        }
    }

    /**
     * Enters state 16 and moves up by 60 pixels.
     */
    private void startPunch() {
        // Vertical speed is cleared before the jump up so the new state starts at rest. The state
        // is set without flipBits.
        this.velY = 0;
        this.setFrame(16);
        // 61440 is 60 px in fixed point.
        this.posY -= 61440;
    }

    /**
     * Turns left when standing, otherwise jumps to the left.
     */
    private void startKickLeft() {
        // Acts only on the ground or on a wall edge. On the ground while facing right it only
        // turns; otherwise it jumps left at 6 px per frame.
        if (this.grounded || this.frame == 17) {
            if (!this.isFlipped && this.grounded) {
                this.startIdle(Integer.MIN_VALUE);
            } else {
                // knockback tells startBounce to keep the sideways speed if the attack key is
                // pressed during the jump.
                this.knockback = true;
                this.launchAt(-6144, -15872, -6144, 25600);
            }
        }
    }

    /**
     * Turns right when standing, otherwise jumps to the right.
     */
    private void startKickRight() {
        // Mirror of startKickLeft: on the ground while flipped it only turns, otherwise it jumps
        // right at 6 px per frame.
        if (this.grounded || this.frame == 17) {
            if (this.isFlipped && this.grounded) {
                this.startIdle(0);
            } else {
                this.knockback = true;
                this.launchAt(6144, -15872, 6144, 25600);
            }
        }
    }

    /**
     * From state 11 enters state 12 moving up.
     */
    private void tryDownKick() {
        if (this.frame == 11) {
            this.setFrame(12 | flipBits);
            // velY and maxVelY are both -4096, so the clamp in step holds a steady upward
            // speed while gravity is positive.
            this.velY = -4096;
            this.maxVelY = -4096;
        }
    }

    /**
     * In state 11 restarts the state moving down.
     */
    private void tryDownDrop() {
        // Restarting state 11 with a downward speed of 8 px per frame makes the down key move the
        // player down; the velocity clamp in step still applies.
        if (this.frame == 11) {
            this.setFrame(11);
            this.velY = 8192;
        }
    }

    /**
     * Wall edge detection while jumping: looks ahead of the
     * player at head height for tile types 5 and 6.
     *
     * @return true if wall anchor found + saved.
     */
    private boolean findWallContact() {
        // Runs only in the rising states 2 and 3, which keeps the grab from triggering during
        // falls or climbs.
        if (this.frame != 2 && this.frame != 3) {
            return false;
        }
        // Columns are probed 2, 5, 8 and 11 px beyond the leading box edge: the left edge when
        // flipped, the right edge otherwise. Addition binds before >>, so the probe uses next
        // frame's position.
        for (int i = 2; i <= 11; i += 3) {
            int wx;
            if (this.isFlipped) {
                wx = (this.posX + this.deltaX >> 10) + this.boxLeft - i;
            } else {
                wx = (this.posX + this.deltaX >> 10) + this.boxRight + i;
            }
            // Two heights are tested for each column, at the box top (j = 0) and 8 px above it (j
            // = 8); the loop ends after those two.
            for (int j = 0; j < 9; j += 8) {
                final int wy = (this.posY + this.deltaY >> 10) + this.boxTop - j;
                final int tile = this.tileMap.tileAt(wx, wy);
                // Only tile types 5 and 6 count as grabbable edges; other blocking tiles are
                // ignored by this search.
                if ((tile == 6 || tile == 5)) {
                    if (this.isFlipped) {
                        this.wallX = wx / this.tileMap.cellWidth * this.tileMap.cellWidth + this.tileMap.cellWidth;
                    } else {
                        this.wallX = wx / this.tileMap.cellWidth * this.tileMap.cellWidth;
                    }
                    // Example, cellWidth 16 and wx 75: facing right gives wallX 64, the near
                    // (left) side of the cell, while flipped gives 80, its right side. wallY is
                    // the top of the cell.
                    this.wallY = wy / this.tileMap.cellHeight * this.tileMap.cellHeight;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches the sprite width 16 pixels above the feet for tile
     * type 3 and stores its cell as the respawn anchor.
     *
     * @return true if anchor point found + saved.
     */
    private boolean findLedge() {
        // Returns false at once in the air, so ledge grabs only start from the ground.
        if (this.grounded) {
            for (int startX = (this.posX + this.deltaX >> 10) + this.boxLeft; startX <= (this.posX + this.deltaX
                    >> 10) + this.boxRight; ++startX) {
                // Every pixel column from boxLeft to boxRight is tested at 16 px above the feet,
                // and the first type-3 tile found, in left-to-right order, becomes the anchor.
                final int wy = (this.posY + this.deltaY >> 10) - 16;
                if (this.tileMap.tileAt(startX, wy) == 3) {
                    this.respawnX = startX / this.tileMap.cellWidth * this.tileMap.cellWidth;
                    this.respawnY = wy / this.tileMap.cellHeight * this.tileMap.cellHeight;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Checks for a blocking tile 42 pixels above the feet.
     *
     * @return true if ceiling tile present.
     */
    private boolean isBlockedAbove() {
        // One probe at the centre, 42 px above the feet. Because it goes through isBlockingTile, a
        // type-2 tile counts as a ceiling only while the pass-through flag is clear.
        final int cx = this.posX + this.deltaX >> 10;
        final int cy = (this.posY + this.deltaY >> 10) - 42;
        final int tile = this.tileMap.tileAt(cx, cy);
        return this.isBlockingTile(tile);
    }

    /**
     * Checks for low wall in facing direction.
     *
     * @return true if blocking tile in forward path.
     */
    private boolean isBlockedAheadLow() {
        // The probe sits 2 px ahead of the centre in the facing direction and 6 px above the feet.
        int cx;
        if (this.isFlipped) {
            cx = (this.posX + this.deltaX >> 10) - 2;
        } else {
            cx = (this.posX + this.deltaX >> 10) + 2;
        }
        final int cy = (this.posY + this.deltaY >> 10) - 6;
        final int tile = this.tileMap.tileAt(cx, cy);
        return this.isBlockingTile(tile);
    }

    /**
     * Drop-grab: searches for grab anchor below feet.
     *
     * @return true if anchor point found + saved.
     */
    private boolean findGrabPoint() {
        // No grab point is reported while the view follows a goal, so down from idle or crouch
        // cannot start a drop then.
        if (this.assets.followGoal) {
            return false;
        }
        if (this.grounded) {
            // Probes 4 px left of the centre and 16 px below the feet, whatever the facing; a
            // type-3 tile there becomes the anchor that state 15 moves the player to.
            final int x = (this.posX + this.deltaX >> 10) - 4;
            final int y = (this.posY + this.deltaY >> 10) + 16;
            if ((this.tileMap.tileAt(x, y) == 3)) {
                this.respawnX = x / this.tileMap.cellWidth * this.tileMap.cellWidth;
                this.respawnY = y / this.tileMap.cellHeight * this.tileMap.cellHeight;
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Drops through when tile type 2 is at the feet beside the box edge.
     */
    private void checkLandingHit() {
        // Drops through a floor: if a type-2 tile sits at foot level beside the box, onAirborne
        // starts the fall, and the pass-through flag set by the caller keeps it from blocking.
        if (this.grounded) {
            int cx;
            if (this.isFlipped) {
                cx = (this.posX + this.deltaX >> 10) + this.boxLeft + 2;
            } else {
                cx = (this.posX + this.deltaX >> 10) + this.boxLeft - 2;
            }
            final int cy = this.posY + this.deltaY >> 10;
            final int tile = this.tileMap.tileAt(cx, cy);
            // Only type 2 leads to a drop; solid floors of other types keep the player standing.
            if (tile == 2) {
                this.onAirborne();
            }
        }
    }

    /**
     * Checks for tile type 2 at boxRight - 14, 50 pixels above the feet.
     *
     * @return true if wall contact found.
     */
    private boolean hasWallNear() {
        // Airborne only. Probes at boxRight - 14, 50 px above the feet, whatever the facing.
        if (!this.grounded) {
            final int cx = (this.posX + this.deltaX >> 10) + this.boxRight - 14;
            final int cy = (this.posY + this.deltaY >> 10) - 50;
            final int tile = this.tileMap.tileAt(cx, cy);
            if (tile == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fall-grab: checks for wall tile at boxRight.
     *
     * @return true if wall contact found.
     */
    private boolean hasWallRight() {
        // Airborne only. Probes at foot level exactly on boxRight, whatever the facing.
        if (!this.grounded) {
            final int cx = (this.posX + this.deltaX >> 10) + this.boxRight;
            final int cy = this.posY + this.deltaY >> 10;
            final int tile = this.tileMap.tileAt(cx, cy);
            if (tile == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs when no key is pressed: ends walking/crawling and releases
     * the charge, choosing the follow-up attack (frames 23/24) by gauge.
     */
    private void updateAttackEnd() {
        // Release handling, in priority order: walk stops to idle, crawl stops to crouch, the
        // climb states 11 and 12 stop vertically, and a pending charge is let go.
        if (this.frame == 1) {
            this.startIdle(flipBits);
        } else if (this.frame == 31) {
            this.startCrouch(flipBits);
        } else if (this.frame == 12 || this.frame == 11) {
            // When the climb animation has ended, resetMotion restarts state 11 with every speed,
            // acceleration and delta at zero.
            if (this.isAnimDone()) {
                this.resetMotion();
            }
            this.velY = 0;
        } else if (this.attackPending && this.grounded && this.frame != 30 && this.frame != 32) {
            // The charge level picks the result. Example: a gauge of 20 sets lives to 6 and starts
            // attack 23, while 32 or more sets lives to 9 and starts 24.
            if (this.comboGauge < 16 && this.frame != 19) {
                this.startIdle(flipBits);
            } else if (this.comboGauge >= 16 && this.comboGauge < 32 && this.frame != 19) {
                PlayerSprite.lives = 6;
                this.startAttack(23, flipBits);
            } else if (this.comboGauge >= 32 && this.frame != 19) {
                PlayerSprite.lives = 9;
                this.startAttack(24, flipBits);
            }
        }
        // The chain contact is forgotten on release only once the current animation has ended, so
        // a release between punches keeps the chain.
        if (this.isAnimDone()) {
            this.lastState = 40;
        }
        this.punchHeld = false;
        this.attackPending = false;
        this.comboGauge = 0;
    }

    /** Sets frame 0 (idle) + clear combat state. */
    private void startIdle(final int flipMask) {
        // Entering idle also lifts the type-18 jump block and the saved sideways-jump speed, so
        // every return to idle clears both.
        this.velX = 0;
        PlayerSprite.boostActive = false;
        this.knockback = false;
        this.setFrame(0 | flipMask);
    }

    /** Stops and enters state 38 if currently grounded. */
    private void startFall(final int flipMask) {
        // velX is cleared even when the player is in the air and the state does not change.
        this.velX = 0;
        if (this.grounded) {
            this.setFrame(38 | flipMask);
        }
    }

    /** Sets frame 30 (crouch) + resets velX. */
    private void startCrouch(final int flipMask) {
        this.velX = 0;
        this.setFrame(30 | flipMask);
    }

    /** Stops and sets frame 19 from idle-like states. */
    private void startWalk(final int flipMask) {
        // Starts the first punch, frame 19. State 29 is in the list so the grabbed state's
        // attack-key branch can break free into a punch.
        this.velX = 0;
        if (this.frame == 0 || this.frame == 38 || (this.frame == 21 && this.frame == this.lastState)
                || this.frame == 29) {
            this.setFrame(19 | flipMask);
        }
    }

    /** Starts a follow-up attack from the charge state 22. */
    private void startAttack(final int frameId, final int flipMask) {
        // Both attack levels stop horizontal motion; state 24 sets its own dash speed once its
        // animation passes tick 1.
        if (frameId == 23) {
            this.velX = 0;
        } else if (frameId == 24) {
            this.velX = 0;
        }
        if (this.frame == 22) {
            this.setFrame(frameId | flipMask);
        }
    }

    /** Stops and enters state 22 unless already in it. */
    private void startHurt(final int flipMask) {
        // The early return keeps a held charge key from calling setFrame again on each frame it
        // stays in state 22.
        if (this.frame == 22) {
            return;
        }
        this.velX = 0;
        this.setFrame(22 | flipMask);
    }

    /** Keeps the sideways jump speed and switches jumping states to 5. */
    private void startBounce(final int flipMask) {
        // After a sideways jump, the air attack keeps going forward at 6 px per frame, with the
        // limit set to the same value, signed by facing.
        if (this.knockback) {
            this.velX = 6144 * this.facing;
            this.maxVelX = 6144 * this.facing;
        }
        if (this.frame == 2 || this.frame == 3 || this.frame == 4) {
            this.setFrame(5 | flipMask);
        }
    }

    /** On the ground, stops and switches states 30/34 to 32. */
    private void startLand(final int flipMask) {
        // Only acts on the ground, so the attack key in the air never stops horizontal motion
        // here.
        if (!this.grounded) {
            return;
        }
        this.velX = 0;
        if (this.frame == 30 || this.frame == 34) {
            this.setFrame(32 | flipMask);
        }
    }

    /** Zeros all velocity/accel + sets frame 11. */
    private void resetMotion() {
        // The deltas are also cleared, so when this runs from inside step, the move at the end of
        // step adds nothing for this frame.
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.deltaX = 0;
        this.deltaY = 0;
        this.setFrame(11);
    }

    /** Returns true if currently idle. */
    private boolean isIdle() {
        return this.frame == 0;
    }

    /** Returns true if in crouch state. */
    private boolean isCrouching() {
        return this.frame == 30;
    }

    /** False in states 23, 24, 27, 36 and 39, which ignore input. */
    private boolean isNotSpecial() {
        return (this.frame != 23 && this.frame != 24 && this.frame != 39 && this.frame != 27 && this.frame != 36);
    }

    /**
     * Returns true if idle or walk state.
     *
     * @return true if input-gate permits.
     */
    private final boolean isIdleState() {
        switch (this.frame) {
            case 0:
            case 1: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Returns true in attack states 19 and 20 once the animation is done.
     *
     * @return true if buffered input is used.
     */
    private final boolean isRespawnState() {
        if (!this.isAnimDone()) {
            return false;
        }
        switch (this.frame) {
            case 19:
            case 20: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Grabs the wall edge found by findWallContact (state 17) while rising.
     */
    protected void startRise() {
        // The grab happens only while still rising; with velY at 0 or more the wall edge found
        // this frame is ignored.
        if (this.velY < 0) {
            this.velX = 0;
            this.velY = 0;
            this.accelX = 0;
            this.accelY = 0;
            this.deltaX = 0;
            this.deltaY = 0;
            this.setFrame(17 | flipBits);
            if (this.isFlipped) {
                this.posX = this.wallX << 10;
            } else {
                this.posX = this.wallX << 10;
            }
            // The feet are placed 1 px below the top of the edge cell. Example: wallY 48 gives
            // posY (48 + 1) << 10 = 50176.
            this.posY = this.wallY + 1 << 10;
        }
    }

    /**
     * Enters state 13 at the anchor found by findLedge.
     */
    protected void startRespawn() {
        // All motion and both speed limits are zeroed, so nothing moves until a later state sets
        // the limits again (state 14, 16 or 10, or idle).
        this.velX = 0;
        this.velY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.maxVelX = 0;
        this.maxVelY = 0;
        this.deltaX = 0;
        this.deltaY = 0;
        this.setFrame(13 | flipBits);
        this.grounded = false;
        // The player is placed 8 px right of the anchor cell's left side and 1 px below its top,
        // with grounded cleared so the ledge state does not land at once.
        this.posX = this.respawnX + 8 << 10;
        this.posY = this.respawnY + 1 << 10;
    }

    /**
     * Sets frame 15 and leaves the ground.
     */
    protected void startDrop() {
        // grounded is cleared so that step's ground logic does not turn state 15 back into idle on
        // the same frame.
        this.setFrame(15 | flipBits);
        this.grounded = false;
    }

    /**
     * Left wall or bound contact: returns to idle or crouch on the ground,
     * and scrolls when in the hit state 27.
     */
    protected void onWallHit() {
        // On the ground, crouch-family states fall back to crouch and most others to idle. Idle,
        // crouch, the dash 24 and the hit state 27 keep their state, so a dash keeps pushing into
        // the wall.
        if (this.grounded) {
            if (this.frame == 31 || this.frame == 34 || this.frame == 33 || this.frame == 32) {
                this.startCrouch(flipBits);
            } else if (this.frame != 0 && this.frame != 31 && this.frame != 30 && this.frame != 24 && this.frame != 27) {
                this.startIdle(flipBits);
            }
        }
        // In the hit state a wall or view-edge contact starts a horizontal slide of the view,
        // unless one is already running.
        if (this.frame == 27 && !this.assets.isSlidingX()) {
            this.assets.startSlide(true, false);
        }
    }

    /**
     * Right wall contact: like onWallHit, but state 30 also returns to idle.
     */
    protected void onRightWallHit() {
        if (this.grounded) {
            if (this.frame == 31 || this.frame == 34 || this.frame == 33 || this.frame == 32) {
                this.startCrouch(flipBits);
            } else if (this.frame != 0 && this.frame != 24 && this.frame != 27) {
                this.startIdle(flipBits);
            }
        }
        if (this.frame == 27 && !this.assets.isSlidingX()) {
            this.assets.startSlide(true, false);
        }
    }

    /**
     * Landing: picks crouch or idle (crouch if blocked above),
     * stops climb states and ends the hit state 27 in state 28.
     */
    protected void onGrounded() {
        // wasGrounded tells the first landing frame apart. On landing, crouch stays crouch, the
        // climb states only lose horizontal speed, the hit state becomes 28 with a vertical slide,
        // and other states end in crouch or idle.
        if (!this.wasGrounded) {
            if (this.frame == 31 || this.frame == 30) {
                this.startCrouch(flipBits);
            } else if (this.frame == 6 || this.frame == 9 || this.frame == 7 || this.frame == 8) {
                this.velX = 0;
            } else if (this.frame == 27) {
                this.velX = 0;
                this.velY = 0;
                this.setFrame(28 | flipBits);
                if (!this.assets.isSlidingY()) {
                    this.assets.startSlide(false, true);
                }
            } else if (this.isBlockedAbove()) {
                this.startCrouch(flipBits);
            } else {
                this.startIdle(flipBits);
            }
        } else if (this.frame == 4) {
            // When already on the ground, only a leftover fall state 4 is settled into crouch or
            // idle; other grounded states are left alone.
            if (this.isBlockedAbove()) {
                this.startCrouch(flipBits);
            } else {
                this.startIdle(flipBits);
            }
        }
    }

    /**
     * Nothing underfoot: starts falling (state 4) from ground states.
     */
    protected void onAirborne() {
        // Walking off an edge from idle, walk, crouch or 38 starts a fall with horizontal speed
        // cleared, so the player drops straight down.
        if (this.frame == 1 || this.frame == 0 || this.frame == 30 || this.frame == 38) {
            this.velX = 0;
            this.setFrame(4 | flipBits);
        } else if (this.frame == 31) {
            // A crawl drops 8 px at once before falling, and the pass-through flag is cleared so
            // type-2 tiles catch the fall.
            this.velX = 0;
            this.posY += 8192;
            this.invulnerable = false;
            this.setFrame(4 | flipBits);
        } else if (this.frame == 17) {
            // State 17 reaches this only from the down key, since hitGround reports ground for it
            // and canMove skips the checks in step.
            this.velX = 0;
            this.invulnerable = false;
            this.setFrame(4 | flipBits);
        }
    }

    /**
     * Floor contact from above while rising or in states 11/12.
     */
    protected void onCeilingHit() {
        // On contact, 11 and 12 stop and restart 11 at rest. State 2 moves to 3 only after its
        // animation ends, while 3 loses its vertical speed and falls in 4.
        if (this.frame == 11 || this.frame == 12) {
            this.resetMotion();
        } else if (this.frame == 2 || this.frame == 3) {
            if (this.frame == 2) {
                if (this.isAnimDone()) {
                    this.setFrame(3 | flipBits);
                }
            } else {
                this.velY = 0;
                this.setFrame(4 | flipBits);
            }
        }
    }

    /**
     * Draws the HUD: health bar, charge gauge, icons and a six-digit counter.
     */
    public void drawOverlay(final Graphics g, final Sprite cam) {
        // setColor takes 0xRRGGBB values. The dark background of the 68-pixel health bar is drawn
        // first in three rows, then the same rows in their bar colours with a width equal to
        // healthBar.
        MapScene.effectSprite.drawFrame(g, 1, 2, 0);
        g.setColor(13056);
        g.fillRect(32, 6, 68, 1);
        g.setColor(13056);
        g.fillRect(32, 7, 68, 4);
        g.setColor(13056);
        g.fillRect(32, 11, 68, 1);
        g.setColor(16777215);
        // Health and the bar share one scale: a bar of 34 shows half health, and any value of 0 or
        // less draws no fill rows, since MIDP's fillRect draws nothing for a width of zero or
        // less.
        g.fillRect(32, 6, PlayerSprite.healthBar, 1);
        g.setColor(16775680);
        g.fillRect(32, 7, PlayerSprite.healthBar, 4);
        g.setColor(9012737);
        g.fillRect(32, 11, PlayerSprite.healthBar, 1);
        // The charge gauge is three overlapping segments starting at x 34, 50 and 66. Example: a
        // gauge of 20 draws 20 px of the first colour, 4 px of the second over it from x 50, and
        // nothing for the third.
        g.setColor(31231);
        g.fillRect(34, 19, this.comboGauge, 1);
        g.setColor(49407);
        g.fillRect(50, 19, this.comboGauge - 16, 1);
        g.setColor(65488);
        g.fillRect(66, 19, this.comboGauge - 32, 1);
        // Single black pixels at x 49 and 65 mark the 16 and 32 levels on the gauge line.
        g.setColor(0);
        g.fillRect(49, 19, 1, 1);
        g.setColor(0);
        g.fillRect(65, 19, 1, 1);
        MapScene.effectSprite.drawFrame(g, 5, 5, 16);
        MapScene.effectSprite.drawFrame(g, 98, 8, 14);
        MapScene.effectSprite.drawFrame(g, 32, 8, 32782);
        MapScene.effectSprite.drawFrame(g, 105, 7, 15);
        // Six decimal digits of score, 7 px apart, using glyph 3 + digit. Example: 123456
        // draws 1, 2, 3, 4, 5, 6.
        final int hundredThousands = Sprite.score / 100000;
        MapScene.effectSprite.drawFrame(g, 110, 9, 3 + hundredThousands);
        final int tenThousands = (Sprite.score - hundredThousands * 100000) / 10000;
        MapScene.effectSprite.drawFrame(g, 117, 9, 3 + tenThousands);
        final int thousands = (Sprite.score - hundredThousands * 100000 - tenThousands * 10000) / 1000;
        MapScene.effectSprite.drawFrame(g, 124, 9, 3 + thousands);
        final int hundreds = (Sprite.score - hundredThousands * 100000 - tenThousands * 10000 - thousands * 1000) / 100;
        MapScene.effectSprite.drawFrame(g, 131, 9, 3 + hundreds);
        final int tens = (Sprite.score - hundredThousands * 100000 - tenThousands * 10000 - thousands * 1000 - hundreds * 100) / 10;
        MapScene.effectSprite.drawFrame(g, 138, 9, 3 + tens);
        final int ones = (Sprite.score - hundredThousands * 100000 - tenThousands * 10000 - thousands * 1000 - hundreds * 100 - tens * 10) / 1;
        MapScene.effectSprite.drawFrame(g, 145, 9, 3 + ones);
        // On one frame in five the icon is drawn 1 px lower, giving a small bob tied to
        // GameMIDlet.frameCount.
        if (GameMIDlet.frameCount % 5 == 1) {
            MapScene.effectSprite.drawFrame(g, 5, 190 + GameMIDlet.frameCount % 5, 2);
        } else {
            MapScene.effectSprite.drawFrame(g, 5, 190, 2);
        }
    }

    /**
     * Horizontal camera offset; delegates to the base implementation.
     *
     * @param worldX X coordinate.
     * @return Adjusted X.
     */
    public final int parallaxX(final int worldX) {
        return super.parallaxX(worldX);
    }

    /**
     * Vertical camera offset; delegates to the base implementation.
     *
     * @param worldY Y coordinate.
     * @return Adjusted Y.
     */
    public final int parallaxY(final int worldY) {
        return super.parallaxY(worldY);
    }

    /**
     * Collision blocking: tile types 1, 2, 4, 5, 6 and 10 block;
     * type 2 does not block while the pass-through flag is set.
     *
     * @param tile Tile type ID to check.
     * @return true if tile blocks movement.
     */
    public boolean isBlockingTile(final int tile) {
        // The pass-through flag only ever removes type 2, which lets the player jump up through
        // such tiles and drop through them from a crouch.
        if (!this.invulnerable) {
            return tile == 1 || tile == 6 || tile == 2 || tile == 4 || tile == 10 || tile == 5;
        }
        return tile == 1 || tile == 6 || tile == 4 || tile == 10 || tile == 5;
    }

    /**
     * Ground surface detection: tile type qualifies as standable surface.
     *
     * @param tile Tile type ID to check.
     * @return true if entity can stand on this tile.
     */
    public boolean isGroundTile(final int tile) {
        // The same set as isBlockingTile without type 2, whatever the flag, so the forward scan in
        // state 6 never stops at a type-2 tile.
        return tile == 1 || tile == 6 || tile == 4 || tile == 10 || tile == 5;
    }

    /**
     * Always true while hanging on a wall edge (state 17);
     * otherwise uses the base check.
     */
    protected boolean hitGround() {
        // Hanging on a wall edge counts as ground, so the hang state never slips into a fall
        // through the ground test.
        if (this.frame == 17) {
            return true;
        }
        return super.hitGround();
    }

    /**
     * When idle on the ground (and not on a collidable object), switches
     * to state 37 if there is no tile under the front or centre of the feet.
     */
    protected void checkLedge() {
        // Standing on an object skips the edge test, since the tiles under an object's surface are
        // usually empty.
        if (this.grabLocked) {
            return;
        }
        // The test waits until idle has passed tick 1, so a player who lands right at a tile edge
        // gets one tick before state 37 starts.
        if (this.frame == 0 && this.animTick > 1) {
            int neighborLeft = 0;
            int neighborRight = 0;
            int neighborAbove = 0;
            // Two probes, 8 px below the feet: one 4 px left of the centre and one at the centre.
            // An empty tile (type 0) under either one starts state 37.
            final int cx = (this.posX + this.deltaX >> 10) - 4;
            final int craterX = this.posX + this.deltaX >> 10;
            final int cy = (this.posY + this.deltaY >> 10) + 8;
            final int tile = this.tileMap.tileAt(cx, cy);
            final int above = this.tileMap.tileAt(craterX, cy);
            // The frame test inside repeats the outer condition, so in practice the change happens
            // from idle only.
            if ((tile == 0 || above == 0) && (this.frame == 0 || this.frame == 38)) {
                this.setFrame(37 | flipBits);
            }
        }
    }

    /**
     * Whether tile collision runs this frame; off in the climb
     * and wall-edge states.
     */
    protected boolean canMove() {
        // With the dive flag, collisions also run in 7, 8 and 9, so the gravity-driven dive can
        // land. Without it those states are steered by updateState only.
        if (this.diving) {
            if (this.frame != 17 && this.frame != 18 && this.frame != 6 && this.frame != 13 && this.frame != 15
                    && this.frame != 16) {
                return true;
            }
        } else if (this.frame != 17 && this.frame != 18 && this.frame != 6 && this.frame != 13 && this.frame != 15
                && this.frame != 16 && this.frame != 7 && this.frame != 8 && this.frame != 9) {
            return true;
        }
        return false;
    }

    /**
     * Remembers the current state as lastState when touching one of the listed types.
     */
    protected boolean canHit(final Sprite opponent) {
        // Only these sprite types count as chain targets. Touching one during an attack lets
        // canChain allow the next link, while a touch in the last link 21 ends the chain.
        switch (opponent.type) {
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
            case 26:
            case 38:
            case 100: {
                // For the types not listed, nothing is recorded; the method still returns true for
                // every type.
                if (this.frame == 21) {
                    this.lastState = 40;
                } else {
                    this.lastState = this.frame;
                }
                // Touching a target cancels the pending charge release, so updateAttackEnd will
                // not turn that charge into 23 or 24.
                this.attackPending = false;
                break;
            }
        }
        return true;
    }

    /**
     * Reacts to contact with another sprite according to its type:
     * damage and knockback, items, battle and exit triggers.
     *
     * @return false for unhandled types.
     */
    protected boolean canBeHitBy(final Sprite opponent) {
        // When hasChangedSince gives false the contact is ignored and false is returned. Listed
        // types return true even if no branch applied, for example with health already at 0.
        if (!this.hasChangedSince(opponent)) {
            return false;
        }
        switch (opponent.type) {
            // Type 1 on the ground: a flinch from idle (26) or from crouch (33) with damage. In
            // the air: the hit state 27 with a push away.
            case 1: {
                if (GameScreen.soundOn) {
                    GameUtils.playSound(1, 1);
                }
                if (this.grounded && PlayerSprite.healthBar > 0) {
                    this.velX = 0;
                    if (this.frame == 0) {
                        this.setFrame(26 | flipBits);
                        this.spawnPickupA(11, 0, this.posX + 0, this.posY - 43008);
                    }
                    if (this.frame == 30) {
                        this.setFrame(33 | flipBits);
                    }
                    this.applyHitDamage(opponent);
                }
                // The in-air push is 10 px per frame against the facing (flipped gives +10240).
                // State 27 is skipped when already in it, so a second air hit does no extra
                // damage.
                if (!this.grounded && PlayerSprite.healthBar > 0 && PlayerSprite.healthBar > 0 && this.frame != 27) {
                    if (this.isFlipped) {
                        this.velX = 10240;
                    } else {
                        this.velX = -10240;
                    }
                    this.maxVelY = 25600;
                    this.setFrame(27 | flipBits);
                    this.spawnPickupA(11, 1, this.posX + 0, this.posY - 20480);
                    this.applyHitDamage(opponent);
                }
                break;
            }
            // Types 3, 8, 12, 13, 21, 37, 39 and solid 26 share this pattern: lift 8 px off the
            // ground, push back at 10 px per frame, clear grounded, enter 27, take damage.
            case 3: {
                if (GameScreen.soundOn) {
                    GameUtils.playSound(1, 1);
                }
                if (PlayerSprite.healthBar > 0 && this.frame != 27) {
                    if (this.grounded) {
                        this.posY -= 8192;
                    }
                    if (this.isFlipped) {
                        this.velX = 10240;
                    } else {
                        this.velX = -10240;
                    }
                    this.grounded = false;
                    this.maxVelY = 25600;
                    this.setFrame(27 | flipBits);
                    this.spawnPickupA(11, 1, this.posX + 0, this.posY - 51200);
                    this.applyHitDamage(opponent);
                    break;
                }
                break;
            }
            // Type 4 grabs: all motion stops, then the grabbed state 29 starts, or 34 from the
            // crouch family. Both drain health each frame in step until the attack key breaks
            // free.
            case 4: {
                if (PlayerSprite.healthBar > 0) {
                    this.velX = 0;
                    this.velY = 0;
                    // Standing states are grabbed into 29. Crouch-family states 30, 31, 32 and 34
                    // go to 34. Both states drain health each frame in step.
                    if (this.frame != 30 && this.frame != 31 && this.frame != 32 && this.frame != 34) {
                        // The grabbed pose takes the opposite facing: when flipped, plain 29 is
                        // set, and otherwise -2147483619, which is Integer.MIN_VALUE | 29.
                        if (this.isFlipped) {
                            this.setFrame(29);
                        } else {
                            this.setFrame(-2147483619);
                        }
                    } else {
                        this.setFrame(34 | flipBits);
                    }
                }
                break;
            }
            case 8: {
                if (GameScreen.soundOn) {
                    GameUtils.playSound(1, 1);
                }
                if (PlayerSprite.healthBar > 0 && this.frame != 27) {
                    if (this.grounded) {
                        this.posY -= 8192;
                    }
                    if (this.isFlipped) {
                        this.velX = 10240;
                    } else {
                        this.velX = -10240;
                    }
                    this.grounded = false;
                    this.maxVelY = 25600;
                    this.setFrame(27 | flipBits);
                    this.spawnPickupA(11, 1, this.posX + 0, this.posY - 51200);
                    this.applyHitDamage(opponent);
                    break;
                }
                break;
            }
            // Types 10 and 14 knock back like the others but spawn no effect sprite.
            // applyHitDamage has no entry for type 10, so that hit takes no health.
            case 10: {
                if (GameScreen.soundOn) {
                    GameUtils.playSound(1, 1);
                }
                if (PlayerSprite.healthBar > 0 && this.frame != 27) {
                    if (this.grounded) {
                        this.posY -= 8192;
                    }
                    if (this.isFlipped) {
                        this.velX = 10240;
                    } else {
                        this.velX = -10240;
                    }
                    this.maxVelY = 25600;
                    this.grounded = false;
                    this.setFrame(27 | flipBits);
                    this.applyHitDamage(opponent);
                    break;
                }
                break;
            }
            // Type 12 uses the same knock-back, and applyHitDamage removes a fixed 10 health
            // rather than an amount based on shotCount.
            case 12: {
                if (GameScreen.soundOn) {
                    GameUtils.playSound(1, 1);
                }
                if (PlayerSprite.healthBar > 0 && this.frame != 27) {
                    if (this.grounded) {
                        this.posY -= 8192;
                    }
                    if (this.isFlipped) {
                        this.velX = 10240;
                    } else {
                        this.velX = -10240;
                    }
                    this.grounded = false;
                    this.maxVelY = 25600;
                    this.setFrame(27 | flipBits);
                    this.spawnPickupA(11, 1, this.posX + 0, this.posY - 43008);
                    this.applyHitDamage(opponent);
                    break;
                }
                break;
            }
            case 13: {
                if (GameScreen.soundOn) {
                    GameUtils.playSound(1, 1);
                }
                if (PlayerSprite.healthBar > 0 && this.frame != 27) {
                    if (this.grounded) {
                        this.posY -= 8192;
                    }
                    if (this.isFlipped) {
                        this.velX = 10240;
                    } else {
                        this.velX = -10240;
                    }
                    this.grounded = false;
                    this.maxVelY = 25600;
                    this.setFrame(27 | flipBits);
                    this.spawnPickupA(11, 1, this.posX + 0, this.posY - 20480);
                    this.applyHitDamage(opponent);
                    break;
                }
                break;
            }
            // Type 14 matches type 10 in behaviour, except that applyHitDamage does take health
            // for it.
            case 14: {
                if (GameScreen.soundOn) {
                    GameUtils.playSound(1, 1);
                }
                if (PlayerSprite.healthBar > 0 && this.frame != 27) {
                    if (this.grounded) {
                        this.posY -= 8192;
                    }
                    if (this.isFlipped) {
                        this.velX = 10240;
                    } else {
                        this.velX = -10240;
                    }
                    this.maxVelY = 25600;
                    this.grounded = false;
                    this.setFrame(27 | flipBits);
                    this.applyHitDamage(opponent);
                    break;
                }
                break;
            }
            case 17: {
                this.contactItem = (Actor) opponent;
                // Phase 0 or 2 stops the player for the battle state 35. Other phases request the
                // exit, which step starts once grounded.
                if (this.contactItem.phase != 0 && this.contactItem.phase != 2) {
                    if (this.contactItem.frame != 1 || this.contactItem.frame != 3) {
                        this.exitRequested = true;
                    }
                } else {
                    this.velX = 0;
                    this.velY = 0;
                    this.setFrame(35);
                }
                break;
            }
            // Type 18 works only on the ground. It blocks jumping through boostActive and plays
            // state 36, which clears freezeInput and ends in idle and then the state-39 code.
            case 18: {
                if (this.grounded) {
                    PlayerSprite.boostActive = true;
                    this.setFrame(36);
                    break;
                }
                break;
            }
            // Type 19 only sets the shared bonus flag; nothing else about the player changes.
            case 19: {
                PlayerSprite.bonusCollected = true;
                break;
            }
            case 21: {
                if (GameScreen.soundOn) {
                    GameUtils.playSound(1, 1);
                }
                if (PlayerSprite.healthBar > 0 && this.frame != 27) {
                    if (this.grounded) {
                        this.posY -= 8192;
                    }
                    if (this.isFlipped) {
                        this.velX = 10240;
                    } else {
                        this.velX = -10240;
                    }
                    this.grounded = false;
                    this.maxVelY = 25600;
                    this.setFrame(27 | flipBits);
                    this.spawnPickupA(11, 1, this.posX + 0, this.posY - 20480);
                    this.applyHitDamage(opponent);
                    break;
                }
                break;
            }
            // Type 22 restores health: all 68 when isBlockedBy(22) is true, 34 otherwise, capped
            // at 68. Example: 50 + 34 = 84, cut to 68.
            case 22: {
                if (GameScreen.soundOn) {
                    GameUtils.playSound(2, 1);
                }
                // The same sound plays on every type-22 pickup; only the amount of health depends
                // on the opponent's check.
                if (((Actor) opponent).isBlockedBy(22)) {
                    PlayerSprite.healthBar += 68;
                    if (PlayerSprite.healthBar >= 68) {
                        PlayerSprite.healthBar = 68;
                    }
                } else {
                    PlayerSprite.healthBar += 34;
                    if (PlayerSprite.healthBar >= 68) {
                        PlayerSprite.healthBar = 68;
                    }
                }
                this.spawnPickupA(11, 2, this.posX, this.posY - 28672);
                break;
            }
            // Type 23 clears the poison that a non-solid type-26 contact starts.
            case 23: {
                PlayerSprite.poisoned = false;
                break;
            }
            // Type 26 depends on the opponent's isSolid: when solid it knocks back and takes twice
            // shotCount, otherwise it poisons with no knock-back and no health loss here.
            case 26: {
                if (GameScreen.soundOn) {
                    GameUtils.playSound(1, 1);
                }
                if (opponent.isSolid()) {
                    if (PlayerSprite.healthBar > 0 && this.frame != 27) {
                        if (this.grounded) {
                            this.posY -= 8192;
                        }
                        if (this.isFlipped) {
                            this.velX = 10240;
                        } else {
                            this.velX = -10240;
                        }
                        this.maxVelY = 25600;
                        this.grounded = false;
                        this.setFrame(27 | flipBits);
                        this.applyHitDamage(opponent);
                        break;
                    }
                    break;
                } else {
                    // Poison starts the 36-frame drain in step and spawns an effect 55 px above
                    // the player.
                    PlayerSprite.poisoned = true;
                    this.spawnType31(31, 0, this.posX, this.posY - 56320);
                    break;
                }
            }
            // Type 37 normally knocks back, but while Hero.spiking is set the hit consumes that
            // flag, pauses the stage and spawns type 24 at the player with no damage.
            case 37: {
                if (GameScreen.soundOn) {
                    GameUtils.playSound(1, 1);
                }
                // This is checked before health or state, so the spike reaction happens even in
                // the hit state 27.
                if (Hero.spiking) {
                    Hero.spiking = false;
                    this.pauseInStage();
                    this.spawnType24(24, 0 | flipBits, this.posX, this.posY);
                    break;
                }
                if (PlayerSprite.healthBar > 0 && this.frame != 27) {
                    if (this.grounded) {
                        this.posY -= 8192;
                    }
                    if (this.isFlipped) {
                        this.velX = 10240;
                    } else {
                        this.velX = -10240;
                    }
                    this.maxVelY = 25600;
                    this.grounded = false;
                    this.setFrame(27 | flipBits);
                    this.spawnPickupA(11, 1, this.posX + 0, this.posY - 20480);
                    this.applyHitDamage(opponent);
                    break;
                }
                break;
            }
            // Type 39 uses the same knock-back and effect sprite as types 13 and 21.
            case 39: {
                if (GameScreen.soundOn) {
                    GameUtils.playSound(1, 1);
                }
                if (PlayerSprite.healthBar > 0 && this.frame != 27) {
                    if (this.grounded) {
                        this.posY -= 8192;
                    }
                    if (this.isFlipped) {
                        this.velX = 10240;
                    } else {
                        this.velX = -10240;
                    }
                    this.grounded = false;
                    this.maxVelY = 25600;
                    this.setFrame(27 | flipBits);
                    this.spawnPickupA(11, 1, this.posX + 0, this.posY - 20480);
                    this.applyHitDamage(opponent);
                    break;
                }
                break;
            }
            // Type 100 takes twice shotCount on every handled contact. When solid it knocks back
            // like the others; when not solid it reacts like type 1, a flinch on the ground or 27
            // in the air.
            case 100: {
                if (GameScreen.soundOn) {
                    GameUtils.playSound(1, 1);
                }
                if (PlayerSprite.healthBar > 0 && this.frame != 27) {
                    // Damage is applied after either branch, so it is taken once per contact.
                    if (opponent.isSolid()) {
                        if (this.grounded) {
                            this.posY -= 8192;
                        }
                        if (this.isFlipped) {
                            this.velX = 10240;
                        } else {
                            this.velX = -10240;
                        }
                        this.maxVelY = 25600;
                        this.grounded = false;
                        this.setFrame(27 | flipBits);
                    } else {
                        if (this.grounded) {
                            if (PlayerSprite.healthBar > 0) {
                                this.velX = 0;
                                if (this.frame == 0) {
                                    this.setFrame(26 | flipBits);
                                    this.spawnPickupA(11, 0, this.posX + 0, this.posY - 43008);
                                }
                                if (this.frame == 30) {
                                    this.setFrame(33 | flipBits);
                                }
                            }
                        }
                        if (!this.grounded && PlayerSprite.healthBar > 0) {
                            if (PlayerSprite.healthBar > 0 && this.frame != 27) {
                                if (this.isFlipped) {
                                    this.velX = 10240;
                                } else {
                                    this.velX = -10240;
                                }
                                this.maxVelY = 25600;
                                this.grounded = false;
                                this.setFrame(27 | flipBits);
                                this.spawnPickupA(11, 1, this.posX + 0, this.posY - 20480);
                            }
                        }
                    }
                    this.applyHitDamage(opponent);
                    break;
                }
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    /**
     * True in the attacking states 9, 21, 23 and 24.
     */
    public boolean isSolid() {
        // These are the player's own attack states: the end of the climb (9), the last punch (21)
        // and both charged attacks.
        switch (this.frame) {
            case 9:
            case 21:
            case 23:
            case 24: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Applies damage by sprite type for hit interactions.
     */
    private void applyHitDamage(final Sprite opponent) {
        // Damage grows with EnemyFighter.shotCount. Types with no entry here take no health, and
        // health may go below 0, which step treats as death.
        switch (opponent.type) {
            case 1:
            case 3:
            case 13:
            case 14:
            case 21:
            case 37:
            case 39: {
                PlayerSprite.healthBar -= EnemyFighter.shotCount;
                break;
            }
            // Example: shotCount 5 gives 5 * 3 / 2 = 7 with integer division.
            case 8:
            case 9: {
                PlayerSprite.healthBar -= EnemyFighter.shotCount * 3 / 2;
                break;
            }
            // A fixed amount, independent of shotCount.
            case 12: {
                PlayerSprite.healthBar -= 10;
                break;
            }
            case 26:
            case 100: {
                PlayerSprite.healthBar -= EnemyFighter.shotCount * 2;
                break;
            }
        }
    }

    /**
     * Returns the current animation state.
     */
    public int getFacing() {
        // Returns frame, the same state value compared throughout this class.
        return this.frame;
    }

    /**
     * Places the player at a pixel position and stops all motion.
     *
     * @param px X position in pixels.
     * @param py Y position in pixels.
     */
    public void resetAt(final int px, final int py, final int flipState) {
        // Unlike placeAt, this also clears vertical speed.
        this.velX = 0;
        this.velY = 0;
        // Pixel inputs become fixed point, then the player is moved 10 px right and 20 px down.
        // Example: px 40, py 100 gives posX 51200 (50 px) and posY 122880 (120 px).
        this.posX = px << 10;
        this.posY = py << 10;
        this.posX += 10240;
        this.posY += 20480;
        // A blocking tile 42 px overhead at the new spot starts a crouch, not idle; flipState 1
        // sets the high bit for left facing.
        if (this.isBlockedAbove()) {
            this.setFrame(30 | ((flipState == 1) ? Integer.MIN_VALUE : 0));
        } else {
            this.setFrame(0 | ((flipState == 1) ? Integer.MIN_VALUE : 0));
        }
        // The map, camera and cell refresh run after the position is set, so they use the new
        // location.
        this.tileMap.reload();
        this.assets.resetCamera();
        this.stage.refreshCell();
    }

    /**
     * Places the player at a pixel position and stops horizontal motion.
     *
     * @param px X position in pixels.
     * @param py Y position in pixels.
     */
    public void placeAt(final int px, final int py, final int flipState) {
        // Same placement as resetAt, but vertical speed is kept.
        this.velX = 0;
        this.posX = px << 10;
        this.posY = py << 10;
        this.posX += 10240;
        this.posY += 20480;
        if (this.isBlockedAbove()) {
            this.setFrame(30 | ((flipState == 1) ? Integer.MIN_VALUE : 0));
        } else {
            this.setFrame(0 | ((flipState == 1) ? Integer.MIN_VALUE : 0));
        }
        this.tileMap.reload();
        this.assets.resetCamera();
        this.stage.refreshCell();
    }

    /**
     * Checks if the player stands on an active collidable object
     * and records the result. Called from step().
     *
     * @return true if standing on one.
     */
    protected boolean tryGrabObject() {
        // Objects are only stood on while not moving up, so jumping up through an object does not
        // catch on it.
        if (this.deltaY < 0) {
            return false;
        }
        // getActiveObjects stores the number of valid entries in grabCount[0]; only that many pool
        // entries are read.
        int[] grabCount = { 0 };
        Sprite[] spritePool = this.stage.getActiveObjects(grabCount);
        int idx = 0;
        while (idx < grabCount[0]) {
            final Sprite checker = spritePool[idx];
            // The first added, special-kind sprite other than the player that overlaps wins; later
            // objects in the pool are not tested this frame.
            if (checker.added && checker != this && checker.isSpecialKind()) {
                final Collidable company = (Collidable) checker;
                if (company.overlaps(this)) {
                    company.onOverlap(this);
                    this.pushedBy(company);
                    this.grabbed = true;
                    this.grabLocked = true;
                    return true;
                }
            }
            ++idx;
        }
        // Both flags are cleared on every frame with no object underfoot, so savedVelX is no
        // longer used for a jump after stepping off.
        this.grabbed = false;
        this.grabLocked = false;
        return false;
    }

    /**
     * Takes position and motion from the collidable object underfoot.
     *
     * @param company The colliding entity.
     */
    protected void pushedBy(final Collidable company) {
        // The player's motion is packed into eight slots for fillState to adjust; only position,
        // delta and vertical speed are read back.
        final int[] pos = { this.posX, this.posY, this.deltaX, this.deltaY, this.velX, this.velY, this.accelX,
                this.accelY };
        company.fillState(pos);
        this.posX = pos[0];
        this.posY = pos[1];
        this.deltaX = pos[2];
        this.deltaY = pos[3];
        // The object's horizontal speed is kept in savedVelX and not applied to velX, so it only
        // matters when a jump starts from the object.
        this.savedVelX = pos[4];
        this.velY = pos[5];
        // grounded is forced true here, so onGrounded and later input checks treat the object as
        // floor.
        this.grounded = true;
    }

    /**
     * Pushes the player sideways out of a sprite when the vertical
     * distance is within two thirds of dy.
     *
     * @param platform Sprite to resolve against.
     * @param minDx Left edge offset.
     * @param dy Vertical extent.
     * @param maxDx Right edge offset.
     * @param snapX Not used.
     */
    public void snapToCollider(final Sprite platform, final int minDx, final int dy, final int maxDx, final int snapX) {
        // The allowed vertical gap is two thirds of dy, as a magnitude. Example: dy 30 gives 20.
        int threshold = dy * 2 / 3;
        if (threshold < 0) {
            threshold = -threshold;
        }
        // Subtraction binds before >>, so the gap is (platform.posY - posY) >> 10 in pixels.
        // Example: with a threshold of 20, a platform 25 px lower is left alone.
        if (platform.posY - this.posY >> 10 > threshold) {
            return;
        }
        final int mNeighborLeft = platform.posX + (minDx << 10);
        final int mNeighborRight = platform.posX + (maxDx << 10);
        // A player left of the platform is set with its right box edge 1 px outside minDx, and one
        // on the right with its left box edge 1 px outside maxDx.
        if (this.posX < platform.posX) {
            this.posX = mNeighborLeft - (this.boxRight + 1 << 10);
        } else {
            this.posX = mNeighborRight - (this.boxLeft - 1 << 10);
        }
        // Both horizontal delta and velocity are cleared, so the move at the end of step does not
        // push back into the sprite.
        this.deltaX = 0;
        this.velX = 0;
    }

    /**
     * Starts a jump with the given speeds and limits.
     */
    private void launchAt(final int vx, final int vy, final int mx, final int my) {
        // maxVelX is also the sideways jump speed, so step's clamp keeps it for the whole jump.
        this.velX = vx;
        this.velY = vy;
        this.maxVelX = mx;
        this.maxVelY = my;
        // Any jump empties the attack buffer.
        this.resetCombo();
        this.grounded = false;
        // The pass-through flag lets the rise go through type-2 tiles; step clears it once 3 turns
        // into 4.
        this.invulnerable = true;
        // The state's facing follows the sign of velX: positive gives 2, negative gives
        // -2147483646 (Integer.MIN_VALUE | 2), and zero keeps the current flipBits.
        if (this.velX > 0) {
            this.setFrame(2);
        } else if (this.velX < 0) {
            this.setFrame(-2147483646);
        } else {
            this.setFrame(2 | flipBits);
        }
    }

    /**
     * Starts the climb state 6 from the ground.
     */
    private void startDive() {
        if (!this.grounded && (this.frame != 0 || this.frame == 38)) {
            return;
        }
        // grounded is cleared and vertical motion zeroed, so state 6 holds still until updateState
        // sends the climb on when its animation ends.
        this.grounded = false;
        this.invulnerable = true;
        this.accelY = 0;
        this.velY = 0;
        this.setFrame(6 | flipBits);
    }

    /**
     * Starts the fast climb: sets lives and jumpSpeed, then state 6.
     */
    private void startSuper() {
        // Sets lives to 18 and jumpSpeed to 15 px per frame, the speed the non-dive climb states
        // 6, 7 and 8 use; neither the dive flag nor the pass-through flag is changed.
        PlayerSprite.lives = 18;
        this.jumpSpeed = 15360;
        this.grounded = false;
        this.accelY = 0;
        this.velY = 0;
        this.setFrame(6 | flipBits);
    }
}
