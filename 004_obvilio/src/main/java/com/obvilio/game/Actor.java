/*
 * Runs every non-hero map object through one class whose behaviour branches on the numeric type.
 * load unpacks a byte record into a fixed-point position (1024 units per pixel), frame flags and
 * per-type parameters. step then applies acceleration and wall and ground reactions, and moves by
 * the velocity held at the start of the tick. think picks a per-type routine that mostly advances
 * frames on isAnimDone and calls checkCollisions. A type-18 object reaches other objects only
 * through MapScene.objects indices, writing to the static tables handledIds and activeIds, which
 * the targets' own think routines read to stop firing or to hold still.
 */
package com.obvilio.game;

import com.obvilio.engine.GameHost;
import com.obvilio.engine.GameUtils;
import com.obvilio.engine.MapScene;
import com.obvilio.engine.Sprite;

import java.util.Hashtable;

public class Actor
extends PhysicsActor
implements Collidable {
    /**
     * Slots of type-25 objects that must stop firing. Keys are the slot number as a string and
     * only presence matters; nothing in this class removes an entry.
     */
    public static Hashtable handledIds = new Hashtable();
    /**
     * Slots of type-16 objects that are held still. Presence means frozen, not moving; load adds
     * an object whose start flag is 1, and activateLinked adds or removes it on each press.
     */
    public static Hashtable activeIds = new Hashtable();
    /**
     * 1 spawns a row of type-37 objects and 2 spawns a single type-21 object; with any other value
     * fireProjectiles never leaves frame 0.
     */
    private int shotMode;
    /**
     * Index into MapScene.objects of the object whose position ends a type-37 row; that entry must
     * be loaded when the row is laid.
     */
    private int targetIndex;
    public int triggerMode;
    /**
     * Object indices fired by a type-18 press, where 0 means no link; linkA toggles on each press,
     * while linkB and linkC fire only while the frame is not 1.
     */
    private int linkB;
    private int linkA;
    private int linkC;
    /**
     * Tile coordinates read for type 16: rangeLow and rangeBottom are rows, rangeHigh and gapX are
     * columns; oscillate scales them by the tile size and shifts them into fixed point.
     */
    private int rangeHigh;
    private int gapX;
    private int rangeLow;
    private int rangeBottom;
    /**
     * Travel state for oscillate: 1000 starts a path heading down on a vertical path or right on a
     * horizontal one, 25 heads up, 50 heads down again, and 100 heads left.
     */
    private int moveState;
    private int startFlag;
    /**
     * Pixel position (tile index times tile size), not shifted into fixed point like posX.
     */
    public int originX;
    public int originY;
    public int pathLength;
    /**
     * Selects how updateLift reacts to touches; phase 0 also lets step and updateLift cycle the
     * frame, and phase 3 skips updateLift entirely.
     */
    public int phase;
    public static boolean paused = false;
    public static int sharedCounter = 0;
    /**
     * Compared with a type-29 object's slot while pendingReset is set.
     */
    public static int lastLevel;
    public static boolean throwActive;
    public boolean enabled;
    public static int counter = 0;
    /**
     * One-shot request, consumed by the type-29 object whose slot equals lastLevel, which calls
     * resumeInStage and clears the flag.
     */
    public static boolean pendingReset = false;

    private void markHandled(Sprite other) {
        Actor.handledIds.put(String.valueOf(other.slot), new Integer(1));
    }

    private void markActive(Sprite other) {
        Actor.activeIds.put(String.valueOf(other.slot), new Integer(1));
    }

    private void unmarkActive(Sprite other) {
        Actor.activeIds.remove(String.valueOf(other.slot));
    }

    /**
     * Returns true when other's slot is absent from handledIds. When the slot is present it also
     * rewinds frames 1–2 to 0 and frames 4–5 to 3, so a stopped type-25 object rests on the first
     * frame of its cycle.
     */
    private boolean checkHandled(Sprite other) {
        if (Actor.handledIds.get(String.valueOf(other.slot)) != null) {
            if (other.frame == 1 || other.frame == 2) {
                other.setFrame(0);
            }
            if (other.frame == 4 || other.frame == 5) {
                other.setFrame(3);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true when other's slot is absent from activeIds, meaning the object may move. When
     * the slot is present it zeroes this object's velocity, rewinds other's frame 1 to 0 and
     * returns false.
     */
    private boolean isActive(Sprite other) {
        if (Actor.activeIds.get(String.valueOf(other.slot)) != null) {
            this.velX = 0;
            this.velY = 0;
            if (other.frame == 1) {
                other.setFrame(0);
            }
            return false;
        }
        return true;
    }

    /**
     * Sets pendingCount by type; types without a case keep whatever the super constructor left.
     * Type 40 falls through into type 20's case, so both end at 11.
     */
    public Actor(int n, GameHost h) {
        super(n, h);
        switch (this.type) {
            case 11: {
                this.pendingCount = 20;
                break;
            }
            case 12: {
                this.pendingCount = 9;
                break;
            }
            case 13: {
                this.pendingCount = 3;
                break;
            }
            case 40: {
                this.pendingCount = 11;
            }
            case 20: {
                this.pendingCount = 11;
                break;
            }
            case 21: {
                this.pendingCount = 6;
                break;
            }
            case 16: 
            case 17: 
            case 18: {
                // oscillate starts from state 1000.
                this.moveState = 1000;
                this.pendingCount = 0;
                break;
            }
            case 22: {
                this.pendingCount = 18;
                break;
            }
            case 23: {
                this.pendingCount = 18;
                break;
            }
            case 32: {
                this.pendingCount = 0;
                break;
            }
            case 24: {
                this.pendingCount = 18;
                break;
            }
            case 29: {
                this.pendingCount = 13;
                break;
            }
            case 39: {
                this.pendingCount = 8;
                break;
            }
            case 25: {
                this.pendingCount = 7;
                break;
            }
            case 31: {
                this.pendingCount = 19;
                break;
            }
            case 37: {
                this.pendingCount = 3;
            }
        }
    }

    /**
     * Reads one object record n. Bytes 1–2 and 3–4 hold pixel x and y, shifted left 10 into the
     * fixed point used by posX/posY, so pixel 5 becomes 5120. From byte 7 on, each byte is a
     * type-specific parameter. Always returns true.
     */
    public boolean load(byte[] n) {
        this.posX = GameUtils.bytesToInt(n, 1, 2) << 10;
        this.posY = GameUtils.bytesToInt(n, 3, 2) << 10;
        if (this.type == 25) {
            this.shotMode = GameUtils.bytesToInt(n, 7, 1);
            this.targetIndex = GameUtils.bytesToInt(n, 8, 1);
        }
        if (this.type == 18) {
            this.triggerMode = GameUtils.bytesToInt(n, 7, 1);
            this.linkB = GameUtils.bytesToInt(n, 8, 1);
            this.linkA = GameUtils.bytesToInt(n, 9, 1);
            this.linkC = GameUtils.bytesToInt(n, 10, 1);
        }
        if (this.type == 16) {
            this.rangeLow = GameUtils.bytesToInt(n, 7, 1);
            this.rangeHigh = GameUtils.bytesToInt(n, 8, 1);
            this.rangeBottom = GameUtils.bytesToInt(n, 9, 1);
            this.gapX = GameUtils.bytesToInt(n, 10, 1);
            this.startFlag = GameUtils.bytesToInt(n, 11, 1);
            // With a start flag of 1 the object begins in activeIds and stays still until a linked
            // press removes it.
            if (this.startFlag == 1 && this.isActive(this)) {
                this.markActive(this);
            }
        }
        if (this.type == 17) {
            // Tile indices become pixel offsets: for example, column 3 with a tile width of 16
            // gives 48.
            this.originX = GameUtils.bytesToInt(n, 7, 1) * this.tileMap.tileWidth;
            this.originY = GameUtils.bytesToInt(n, 8, 1) * this.tileMap.tileHeight;
            this.pathLength = GameUtils.bytesToInt(n, 9, 1);
            this.phase = GameUtils.bytesToInt(n, 10, 1);
        }
        this.direction = n[6];
        // Byte 5 packs the frame in its low 6 bits; bit 7 moves to bit 31 and bit 6 to bit 30 of
        // the value passed to setFrame. For example, 0xC2 gives frame 2 with both high bits set.
        int i = n[5] & 63;
        if ((n[5] & -128) != 0) {
            i |= Integer.MIN_VALUE;
        }
        if ((n[5] & 64) != 0) {
            i |= 1073741824;
        }
        this.setFrame(i);
        this.deltaY = 0;
        this.deltaX = 0;
        this.velY = 0;
        this.velX = 0;
        this.accelY = 0;
        this.accelX = 0;
        // 15 pixels per tick in fixed point.
        this.maxVelX = 15360;
        this.maxVelY = 15360;
        this.blinkTimer = 0;
        this.enabled = true;
        this.looping = true;
        // These three types finish by calling resumeInStage once isAnimDone reports that the
        // non-looping animation has ended.
        if (this.type == 20 || this.type == 11 || this.type == 40) {
            this.looping = false;
        }
        this.fallSpeed = 4096;
        return true;
    }

    /**
     * Advances one tick. The move at the end uses the velocity from before this tick's
     * acceleration and before any wall or ground handler changes it, so a velocity set by a
     * handler takes effect one tick later.
     */
    public void step() {
        this.advanceAnim();
        this.deltaX = this.velX;
        this.deltaY = this.velY;
        this.velX += this.accelX;
        // Clamping checks only the side the acceleration pushes toward, so a velocity beyond the
        // limit in the other direction is left unchanged.
        if (this.accelX > 0 && this.velX > this.maxVelX) {
            this.velX = this.maxVelX;
        }
        if (this.accelX < 0 && this.velX < -this.maxVelX) {
            this.velX = -this.maxVelX;
        }
        this.velY += this.accelY;
        if (this.accelY > 0 && this.velY > this.maxVelY) {
            this.velY = this.maxVelY;
        }
        if (this.accelY < 0 && this.velY < -this.maxVelY) {
            this.velY = -this.maxVelY;
        }
        if (this.hitLeftWall()) {
            this.onWallHit();
        }
        if (this.hitRightWall()) {
            this.onRightWallHit();
        }
        // Ground, platform and ceiling checks run only for types missing from this list, such as
        // 12 and 39, whose onGrounded reactions depend on them.
        if (this.type != 17 && this.type != 20 && this.type != 32 && this.type != 18 && this.type != 19 && this.type != 16 && this.type != 23 && this.type != 25 && this.type != 37 && this.type != 29 && this.type != 31 && this.type != 21 && this.type != 40 && this.type != 13 && this.type != 22 && this.type != 27 && this.type != 28 && this.type != 11) {
            if (this.hitGround()) {
                this.onGrounded();
            } else if (this.hitPlatform()) {
                this.onGrounded();
            } else if (this.hitCeiling()) {
                this.onCeilingHit();
            } else {
                this.onAirborne();
            }
        }
        // While input is frozen, a phase-0 type-17 object moves from frame 0 to 1 and from 2 to 3,
        // the same change activateLinked makes.
        if (PlayerSprite.freezeInput && this.type == 17 && this.phase == 0) {
            if (this.frame == 0) {
                this.setFrame(1);
            }
            if (this.frame == 2) {
                this.setFrame(3);
            }
        }
        this.posX += this.deltaX;
        this.posY += this.deltaY;
    }

    /**
     * Runs the per-tick behaviour for the object's type; types without a case do nothing here. The
     * off-screen tests use a span of 176 pixels (176 << 10) from cameraX, in the same fixed point
     * as posX.
     */
    public void think() {
        switch (this.type) {
            case 12: {
                this.updateLanding();
                break;
            }
            case 19: {
                this.waitState();
                break;
            }
            case 22: {
                this.updateTouch();
                break;
            }
            case 25: {
                // Fires only while strictly inside the 176-pixel span and not yet stopped through
                // handledIds.
                if (this.posX <= this.assets.cameraX || this.posX >= this.assets.cameraX + (176 << 10) || !this.checkHandled(this)) break;
                this.fireProjectiles();
                break;
            }
            case 39: {
                this.updateRide();
                break;
            }
            case 20: {
                this.updateExit();
                break;
            }
            case 23: {
                this.idle();
                break;
            }
            case 21: {
                // Off-screen it calls resumeInStage, yet updateSwitch still runs in the same call.
                if (this.posX < this.assets.cameraX || this.posX > this.assets.cameraX + (176 << 10)) {
                    this.resumeInStage();
                }
                this.updateSwitch();
                break;
            }
            case 18: {
                this.checkLinked();
                this.doNothing();
                break;
            }
            case 31: {
                if (!PlayerSprite.poisoned) {
                    this.resumeInStage();
                }
                // Keeps this object 55 pixels (56320 >> 10) above the hero on every tick.
                Sprite hero = (PlayerSprite)this.stage.getHero();
                this.posX = hero.posX;
                this.posY = hero.posY - 56320;
                break;
            }
            case 13: {
                // isTileAt takes pixel coordinates, hence the shifts.
                if (this.posX < this.assets.cameraX || this.posX > this.assets.cameraX + (176 << 10) || this.isTileAt(this.posX >> 10, this.posY >> 10)) {
                    this.pauseInStage();
                }
                this.updateStatic();
                break;
            }
            case 11: {
                if (this.frame == 2) {
                    // In frame 2 it sits 28 pixels (28672 >> 10) above the hero.
                    this.posX = this.stage.getHero().posX;
                    this.posY = this.stage.getHero().posY - 28672;
                }
                if (this.isAnimDone()) {
                    this.resumeInStage();
                    break;
                }
                break;
            }
            case 40: {
                if (this.isAnimDone()) {
                    this.resumeInStage();
                    break;
                }
                break;
            }
            case 17: {
                // Phase 3 ignores both touches and the frame changes in updateLift.
                if (this.phase == 3) break;
                this.updateLift();
                break;
            }
            case 16: {
                // Held objects skip oscillate; isActive has already stopped them.
                if (!this.isActive(this)) break;
                this.oscillate();
                break;
            }
            case 24: {
                this.triggerEnd();
                break;
            }
            case 29: {
                if (this.posX < this.assets.cameraX || this.posX > this.assets.cameraX + (176 << 10)) {
                    this.resumeInStage();
                    break;
                }
                // Only the object whose slot matches lastLevel consumes the shared pendingReset.
                if (!Actor.pendingReset || this.slot != lastLevel) break;
                this.resumeInStage();
                Actor.pendingReset = false;
                break;
            }
            case 37: {
                this.updateBouncer();
                break;
            }
        }
    }

    /**
     * Acts only in frame 0: when that animation ends it calls pauseInStage and sets the screen
     * state to 7.
     */
    private void triggerEnd() {
        switch (this.frame) {
            case 0: {
                if (!this.isAnimDone()) break;
                this.pauseInStage();
                GameScreen.screenState = 7;
            }
        }
    }

    private void idle() {
        this.checkCollisions();
    }

    /**
     * Moves a type-16 object between tile bounds at 3 pixels per tick, or 4 for slot 17. Equal
     * column bounds make a vertical path between rows rangeLow and rangeBottom and take priority.
     * Otherwise equal row bounds make a horizontal path between columns rangeHigh and gapX, and
     * anything else stops the object. Example: rangeBottom 5 with 16-pixel tiles gives 81920;
     * while posY is below that, velY is 3072 in frame 1, then 0 with frame 0 and state 25.
     */
    private void oscillate() {
        // Multiplication binds before the shift, so each side is a column bound converted to fixed
        // point.
        if (this.rangeHigh * this.tileMap.tileWidth << 10 == this.gapX * this.tileMap.tileWidth << 10) {
            if (this.moveState == 1000 || this.moveState == 50) {
                if (this.posY < this.rangeBottom * this.tileMap.tileHeight << 10) {
                    if (this.slot == 17) {
                        this.velY = 4096;
                    } else {
                        this.velY = 3072;
                    }
                    this.setFrame(1);
                } else {
                    this.velY = 0;
                    this.setFrame(0);
                    this.moveState = 25;
                }
            } else if (this.moveState == 25) {
                if (this.posY > this.rangeLow * this.tileMap.tileHeight << 10) {
                    if (this.slot == 17) {
                        this.velY = -4096;
                    } else {
                        this.velY = -3072;
                    }
                    this.setFrame(1);
                } else {
                    this.velY = 0;
                    this.setFrame(0);
                    this.moveState = 50;
                }
            }
        } else if (this.rangeLow * this.tileMap.tileHeight << 10 == this.rangeBottom * this.tileMap.tileHeight << 10) {
            // The horizontal path handles only states 1000 and 100.
            if (this.moveState == 1000) {
                if (this.posX < this.gapX * this.tileMap.tileWidth << 10) {
                    if (this.slot == 17) {
                        this.velX = 4096;
                    } else {
                        this.velX = 3072;
                    }
                    this.setFrame(1);
                } else {
                    this.velX = 0;
                    this.setFrame(0);
                    this.moveState = 100;
                }
            } else if (this.moveState == 100) {
                if (this.posX > this.rangeHigh * this.tileMap.tileWidth << 10) {
                    if (this.slot == 17) {
                        this.velX = -4096;
                    } else {
                        this.velX = -3072;
                    }
                    this.setFrame(1);
                } else {
                    this.velX = 0;
                    this.setFrame(0);
                    this.moveState = 1000;
                }
            }
        } else {
            this.velX = 0;
            this.setFrame(0);
        }
    }

    private void updateLift() {
        // Phase 1 reacts in frames 1 and 3 with no input. Phase 2 does the same only while the up
        // key is queued. Other phases react in any frame while it is queued.
        if (this.phase == 1) {
            switch (this.frame) {
                case 1: {
                    this.checkCollisions();
                    break;
                }
                case 3: {
                    this.checkCollisions();
                    break;
                }
            }
        } else if (PlayerSprite.chargeQueued) {
            if (this.phase == 2) {
                switch (this.frame) {
                    case 1: {
                        this.checkCollisions();
                        break;
                    }
                    case 3: {
                        this.checkCollisions();
                        break;
                    }
                }
            } else {
                this.checkCollisions();
            }
        }
        // In phase 0, frame 3 returns to frame 2 once its animation ends, after the touch handling
        // above has run.
        switch (this.frame) {
            case 3: {
                if (this.isAnimDone() && this.phase == 0) {
                    this.setFrame(2);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Touches are checked in frame 0 and while frame 4 plays; when frame 4 ends, pauseInStage runs
     * instead. Other frames do nothing.
     */
    private void updateSwitch() {
        switch (this.frame) {
            case 0: {
                this.checkCollisions();
                break;
            }
            case 4: {
                if (this.isAnimDone()) {
                    this.pauseInStage();
                    break;
                }
                this.checkCollisions();
                break;
            }
        }
    }

    private void updateTouch() {
        this.checkCollisions();
    }

    /**
     * Frames 1 and 5 check touches and hand off to frames 2 and 6 when done. In frames 2 and 6,
     * touches count only while animTick is below 5, and the object calls pauseInStage when the
     * animation ends.
     */
    private void updateBouncer() {
        switch (this.frame) {
            case 1: {
                if (this.isAnimDone()) {
                    this.setFrame(2);
                    break;
                }
                this.checkCollisions();
                break;
            }
            case 2: {
                if (this.isAnimDone()) {
                    this.pauseInStage();
                    break;
                }
                if (this.animTick < 5) {
                    this.checkCollisions();
                }
                // While Hero.spiking is set, frame 2 also ends early if animTick is under 4;
                // touches for this tick have already been checked above.
                if (!Hero.spiking || this.animTick >= 4) break;
                this.pauseInStage();
                break;
            }
            case 5: {
                if (this.isAnimDone()) {
                    this.setFrame(6);
                    break;
                }
                this.checkCollisions();
                break;
            }
            case 6: {
                if (this.isAnimDone()) {
                    this.pauseInStage();
                    break;
                }
                if (this.animTick >= 5) break;
                this.checkCollisions();
                break;
            }
        }
    }

    /**
     * Runs the type-25 cycle, each step waiting for isAnimDone: frames 0→1→2→0 fire sideways and
     * frames 3→4→5→3 fire upward. A flipped object keeps flipBits on the sideways frames and fires
     * to the left.
     */
    private void fireProjectiles() {
        switch (this.frame) {
            case 0: {
                if (!this.isAnimDone()) break;
                if (this.shotMode == 1) {
                    if (this.isFlipped) {
                        this.setFrame(1 | this.flipBits);
                        // Mirror of the rightward row below: it steps left until the next piece
                        // would reach the target's x.
                        for (int i = 0; this.posX - 8192 - (i * 12 << 10) > MapScene.objects[this.targetIndex].posX; ++i) {
                            this.spawnType37(37, 1, this.posX - 8192 - (i * 12 << 10), this.posY - 0);
                        }
                        break;
                    }
                    this.setFrame(1);
                    // Lays type-37 pieces 12 pixels apart, starting 8 pixels ahead, while they
                    // stay short of the target's x. Example: posX 100 px and the target at 140 px
                    // give pieces at 108, 120 and 132, and 144 fails the test. A target within 8
                    // pixels gets none.
                    for (int i = 0; this.posX + 8192 + (i * 12 << 10) < MapScene.objects[this.targetIndex].posX; ++i) {
                        this.spawnType37(37, 1, this.posX + 8192 + (i * 12 << 10), this.posY - 0);
                    }
                    break;
                }
                // Mode 2 spawns one type-21 object 3 pixels ahead instead of a row.
                if (this.shotMode != 2) break;
                if (this.isFlipped) {
                    this.setFrame(1 | this.flipBits);
                    this.spawnType21(21, 3 | this.flipBits, this.posX - 3072, this.posY - 0, 0, 0, 0, 0);
                    break;
                }
                this.setFrame(1);
                this.spawnType21(21, 3, this.posX + 3072, this.posY - 0, 0, 0, 0, 0);
                break;
            }
            case 3: {
                if (!this.isAnimDone()) break;
                this.setFrame(4);
                if (this.shotMode == 1) {
                    // The upward row starts 16 pixels above and stops before the next piece would
                    // reach the target's y.
                    for (int i = 0; this.posY - 16384 - (i * 12 << 10) > MapScene.objects[this.targetIndex].posY; ++i) {
                        this.spawnType37(37, 5, this.posX + 0, this.posY - 16384 - (i * 12 << 10));
                    }
                    break;
                }
                if (this.shotMode != 2) break;
                this.spawnType21(21, 5, this.posX - 1024, this.posY - 0, 0, 0, 0, 0);
                break;
            }
            case 1: {
                if (!this.isAnimDone()) break;
                this.setFrame(2 | this.flipBits);
                if (this.shotMode == 1) break;
                if (this.shotMode == 2) {
                    if (this.isFlipped) {
                        this.setFrame(2 | this.flipBits);
                        // Unlike the frame-0 shot, this one passes 8192 (8 pixels in fixed point)
                        // in two of the trailing arguments, negated when facing left.
                        this.spawnType21(21, 0 | this.flipBits, this.posX - 3072, this.posY - 0, -8192, 0, -8192, 0);
                        break;
                    }
                    this.setFrame(2);
                    this.spawnType21(21, 0, this.posX + 3072, this.posY - 0, 8192, 0, 8192, 0);
                    break;
                }
                break;
            }
            case 2: {
                if (!this.isAnimDone()) break;
                if (this.isFlipped) {
                    this.setFrame(0 | this.flipBits);
                    break;
                }
                this.setFrame(0);
                break;
            }
            case 4: {
                if (!this.isAnimDone()) break;
                this.setFrame(5);
                if (this.shotMode == 1) break;
                if (this.shotMode != 2) break;
                // Mode 2 spawns its type-21 object in frame 4 at this object's own position.
                this.spawnType21(21, 4, this.posX - 0, this.posY - 0, 0, 0, 0, 0);
                break;
            }
            case 5: {
                if (!this.isAnimDone()) break;
                this.setFrame(3);
                break;
            }
        }
    }

    private void waitState() {
        this.checkCollisions();
    }

    /**
     * Type 18 checks touches only while the up key is queued, so a touch without a press has no
     * effect.
     */
    private void checkLinked() {
        if (PlayerSprite.chargeQueued) {
            this.checkCollisions();
        }
    }

    private void doNothing() {
    }

    /**
     * Frame 1 falls through into frame 0's case, so after switching to frame 0 the same call tests
     * isAnimDone again. When frame 0 ends, resumeInStage runs. If the hero is in mode 3 with no
     * health left, it also requests screen state 21, sets chapterPending and moves the hero to
     * mode 5.
     */
    private void updateExit() {
        switch (this.frame) {
            case 1: {
                if (this.isAnimDone()) {
                    this.setFrame(0);
                }
            }
            case 0: {
                if (!this.isAnimDone()) break;
                this.resumeInStage();
                if (Hero.mode != 3 || Hero.health > 0) break;
                GameScreen.screenState = 21;
                GameScreen.chapterPending = true;
                Hero.mode = 5;
            }
        }
    }

    /**
     * Frame 1, set by onGrounded, hands off to frame 2. Frame 2 holds vertical speed at 0 and
     * checks touches until its animation ends, then calls resumeInStage.
     */
    private void updateLanding() {
        switch (this.frame) {
            case 1: {
                if (this.isAnimDone()) {
                    this.setFrame(2);
                }
                break;
            }
            case 2: {
                if (this.isAnimDone()) {
                    this.resumeInStage();
                    break;
                }
                this.velY = 0;
                this.checkCollisions();
            }
        }
    }

    /**
     * Frame 0 checks touches. Frame 1, entered on landing or on a wall hit, holds still vertically
     * until its animation ends and then calls resumeInStage.
     */
    private void updateRide() {
        switch (this.frame) {
            case 1: {
                if (this.isAnimDone()) {
                    this.resumeInStage();
                    break;
                }
                this.accelY = 0;
                this.velY = 0;
                break;
            }
            case 0: {
                this.checkCollisions();
                break;
            }
        }
    }

    /**
     * Only frame 0 checks touches.
     */
    private void updateStatic() {
        switch (this.frame) {
            case 0: {
                this.checkCollisions();
            }
        }
    }

    /**
     * Acts only while grounded is false.
     */
    @Override
    protected void onGrounded() {
        if (!this.grounded) {
            switch (this.type) {
                case 12: {
                    this.velY = 0;
                    this.velX = 0;
                    this.setFrame(1);
                    break;
                }
                case 39: {
                    if (this.frame != 0) break;
                    this.velY = 0;
                    this.velX = 0;
                    // Type 39 drops 10 pixels (10240) as it switches to frame 1, and only from
                    // frame 0.
                    this.posY += 10240;
                    this.setFrame(1);
                    break;
                }
            }
        }
    }

    /**
     * Called from step when hitLeftWall reports contact; deltaX is already fixed, so the velocity
     * set here is used from the next tick. Types 21 and 39 react only in frame 0 and leave with an
     * x velocity of -4 pixels per tick, while type 13 calls pauseInStage.
     */
    @Override
    protected void onWallHit() {
        switch (this.type) {
            case 21: {
                if (this.frame != 0) break;
                this.velY = 0;
                this.velX = 0;
                this.velX -= 4096;
                this.setFrame(1 | this.flipBits);
                break;
            }
            case 13: {
                this.pauseInStage();
                break;
            }
            case 39: {
                if (this.frame != 0) break;
                this.velY = 0;
                this.velX = 0;
                this.velX -= 4096;
                this.setFrame(1);
                break;
            }
        }
    }

    /**
     * Counterpart for a right-wall hit, with the same frame-0 rule, except that the x velocity
     * becomes +6 pixels per tick (6144).
     */
    @Override
    protected void onRightWallHit() {
        switch (this.type) {
            case 21: {
                if (this.frame != 0) break;
                this.velY = 0;
                this.velX = 0;
                this.velX += 6144;
                this.setFrame(1 | this.flipBits);
                break;
            }
            case 13: {
                this.pauseInStage();
                break;
            }
            case 39: {
                if (this.frame != 0) break;
                this.velY = 0;
                this.velX = 0;
                this.velX += 6144;
                this.setFrame(1);
                break;
            }
        }
    }

    /**
     * Every path returns false. Only type-0 and type-17 sprites reach the slot-15 frame change at
     * the end. A type-15 sprite affects only a type-13 object, and any other type returns at once.
     */
    @Override
    protected boolean canHit(Sprite other) {
        switch (other.type) {
            case 0: {
                switch (this.type) {
                    case 19: 
                    case 22: 
                    case 23: {
                        this.resumeInStage();
                        break;
                    }
                    case 18: {
                        // Mode 1 needs the key card (a type-19 pickup), which it uses up. Without
                        // one, the queued up key is cleared and state 19 is requested unless the
                        // other sprite's frame is 1.
                        if (this.triggerMode == 1) {
                            if (!PlayerSprite.bonusCollected) {
                                PlayerSprite.chargeQueued = false;
                                if (other.frame != 1) {
                                    GameScreen.screenState = 19;
                                    break;
                                }
                                break;
                            }
                            // The key card is spent even when no press is queued.
                            PlayerSprite.bonusCollected = false;
                            if (PlayerSprite.chargeQueued) {
                                if (this.linkA != 0) {
                                    if (this.frame == 0) {
                                        this.setFrame(1);
                                        this.activateLinked(this.linkA);
                                    } else if (this.frame == 1) {
                                        this.setFrame(0);
                                        this.activateLinked(this.linkA);
                                    }
                                }
                                if (this.linkB != 0 && this.frame != 1) {
                                    this.setFrame(1);
                                    this.activateLinked(this.linkB);
                                }
                                if (this.linkC != 0 && this.frame != 1) {
                                    this.setFrame(1);
                                    this.activateLinked(this.linkC);
                                }
                            }
                            PlayerSprite.chargeQueued = false;
                            break;
                        }
                        // Outside mode 1, each queued press runs the link logic once and then
                        // clears the queue. linkA toggles frames 0 and 1 and fires on every press;
                        // linkB and linkC fire only if the frame is not 1 by then, so at most one
                        // of them acts per press. Example: linkA 0, linkB 3, linkC 5 in frame 0
                        // fires object 3, sets frame 1 and skips object 5. Later presses skip both
                        // while the frame stays 1.
                        if (!PlayerSprite.chargeQueued) break;
                        if (this.linkA != 0) {
                            if (this.frame == 0) {
                                this.setFrame(1);
                                this.activateLinked(this.linkA);
                            } else if (this.frame == 1) {
                                this.setFrame(0);
                                this.activateLinked(this.linkA);
                            }
                        }
                        if (this.linkB != 0 && this.frame != 1) {
                            this.setFrame(1);
                            this.activateLinked(this.linkB);
                        }
                        if (this.linkC != 0 && this.frame != 1) {
                            this.setFrame(1);
                            this.activateLinked(this.linkC);
                        }
                        PlayerSprite.chargeQueued = false;
                        break;
                    }
                    case 39: {
                        this.resumeInStage();
                        break;
                    }
                }
                break;
            }
            case 17: {
                break;
            }
            case 15: {
                if (this.type != 13) return false;
                this.resumeInStage();
                return false;
            }
            default: {
                return false;
            }
        }
        // Slot 15 advances frame 0 to 1 and frame 2 to 3 on such a touch.
        if (this.slot == 15) {
            if (this.frame == 0) {
                this.setFrame(1);
            }
            if (this.frame == 2) {
                this.setFrame(3);
                return false;
            }
        }
        return false;
    }

    /**
     * Looks up object n in MapScene.objects and skips an empty slot. A type-16 object toggles its
     * membership in activeIds, held when added and released when removed. A type-17 object moves
     * from frame 0 to 1 or from 2 to 3, and a type-25 object is added to handledIds. Other types
     * are ignored.
     */
    private void activateLinked(int n) {
        if (MapScene.objects[n] == null) {
            return;
        }
        Sprite s = MapScene.objects[n];
        switch (s.type) {
            case 16: {
                if (this.isActive(s)) {
                    this.markActive(s);
                    break;
                }
                this.unmarkActive(s);
                break;
            }
            case 17: {
                if (s.frame == 0) {
                    s.setFrame(1);
                }
                if (s.frame != 2) break;
                s.setFrame(3);
                break;
            }
            case 25: {
                this.markHandled(s);
                break;
            }
        }
    }

    /**
     * True only for type 22 while this object shows frame 1.
     */
    public boolean isBlockedBy(int type) {
        if (type == 22 && this.frame == 1) {
            return true;
        }
        return false;
    }

    /**
     * Tests whether the point at s's pixel x and the pixel y of s's box bottom lies inside this
     * object's box, edges included. Example: this object at (100, 50) px with box -8..8 by -16..0
     * covers x 92–108 and y 34–50. An s with x 108 and bottom 50 overlaps; x 109 does not.
     */
    public boolean overlaps(Sprite s) {
        int mL = (this.posX >> 10) + this.boxLeft;
        int mR = (this.posX >> 10) + this.boxRight;
        int mT = (this.posY >> 10) + this.boxTop;
        int mB = (this.posY >> 10) + this.boxBottom;
        int oX = s.posX >> 10;
        int oY = (s.posY >> 10) + s.boxBottom;
        if (oX >= mL && oX <= mR && oY >= mT && oY <= mB) {
            return true;
        }
        return false;
    }

    public void onOverlap(Sprite s) {
    }

    /**
     * Writes this object's state into slots 1–4, so the array needs at least 5 entries; slot 0 is
     * untouched. Slot 1 is the box top in fixed point, since boxTop * 1024 matches posY's units.
     * Slot 2 is added to rather than overwritten, and slots 3 and 4 take velY and velX.
     */
    public void fillState(int[] state) {
        state[1] = this.posY + this.boxTop * 1024;
        state[2] = state[2] + this.velX;
        state[3] = this.velY;
        state[4] = this.velX;
    }
}
