/*
 * Base game object. It holds a position and velocity in fixed point with 10 fractional bits, and a
 * sprite sequence chosen by setFrame, whose top bits mirror the boxes. create picks a subclass by
 * type code, initFromData or reset sets the starting values, and bind attaches the object to a
 * GameWorld, which must happen before any physics or drawing. Each tick, updatePhysics copies
 * velocity into deltaX/deltaY, lets the tile sweeps and viewport clamps trim those deltas, and
 * then adds them to the position. draw renders the sprite and then advances the animation step
 * through nextFrame. Subclasses react through the empty hook methods.
 */
package com.obvilio.game;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteData;
import com.obvilio.engine.TileMap;
import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Graphics;

/**
 * Shared base for every scene object. Subclasses override the empty hooks (onIdle, onLanded,
 * onHitWallLeft/Right, onStep, onPostUpdate, onInit and the message hooks) to react to what the
 * final methods detect.
 */
public class Actor {
   
    /**
     * Type code given at construction. It selects the subclass in create, the per-type setup in
     * initFromData, and the results of canAttack and the target checks.
     */
    public int type;
    protected SpriteData sprite;
    public boolean active;
    /**
     * False after construction; set true by bind.
     */
    public boolean inScene;
    public int paletteIndex;
   
    /**
     * animTick, animFrame and animStep are zeroed together by resetTimers.
     */
    protected int animTick;
   
    protected int animFrame;
   
    protected int animStep;
   
    /**
     * Counts down once per updatePhysics. drawSprite skips odd values, so the sprite flickers
     * while this is nonzero.
     */
    protected int blinkTimer;
   
    /**
     * When nonzero, draw pre-decrements it and renders only on positive odd results. Once it
     * reaches zero, the sprite draws normally.
     */
    protected int blinkCount;
   
    /**
     * Packed pose. The low 16 bits hold the sequence index, bit 31 mirrors the left/right box
     * edges, and bit 30 mirrors the top/bottom edges.
     */
    public int frameData;
   
    /**
     * Low 16 bits of frameData, as stored by setFrame.
     */
    public int frameIndex;
   
    /**
     * Top four bits of frameData. flipped is true when any of them is set.
     */
    protected int flipBits;
    protected boolean flipped;
   
    /**
     * Set by nextFrame when the step counter runs past frameLength, and cleared by setFrame.
     */
    protected boolean frameEnded;
    /**
     * When true, nextFrame wraps to step 0 at the end of a sequence. When false, it holds the last
     * step.
     */
    protected boolean loops;
   
    /**
     * Current step within the sequence. setFrame resets it to 0.
     */
    public int frameStep;
    protected short frameLength;
   
    /**
     * Collision box in pixels, relative to posX >> 10 and posY >> 10. setFrame loads it from the
     * per-sequence tables and mirrors it by the flip bits.
     */
    protected int boxLeft;
    protected int boxRight;
    protected int boxTop;
    protected int boxBottom;
    /**
     * Per-step hit box, refreshed by updateHitBox on every step change. collidesWith uses it in
     * mode 1.
     */
    protected int hitLeft;
    protected int hitRight;
    protected int hitTop;
    protected int hitBottom;
    /**
     * Fixed point with 10 fractional bits: pixel = pos >> 10, so 1024 units make one pixel.
     */
    public int posX;
    public int posY;
    /**
     * Movement applied at the end of this tick. The tile and viewport checks shorten it before it
     * is added to the position.
     */
    public int deltaX;
    public int deltaY;
    /**
     * Velocity in the same units as the position. accelX/accelY are added to it each tick, and the
     * result is capped at ±maxVelX/maxVelY.
     */
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    /**
     * Vertical acceleration restored whenever no ground or ceiling is found: 5120, which is 5 px
     * per tick per tick, or 0 for type 20.
     */
    protected int gravity;
    public int maxVelX;
    public int maxVelY;
    /**
     * True while standing. checkGround copies the previous value into prevSettled before
     * recomputing.
     */
    public boolean settled;
    public boolean prevSettled;
    /**
     * actionState 4 makes updatePhysics test the player against this object. mainState 1 or 5
     * enables ground handling, moveState picks the airborne response, and fallState picks the
     * horizontal response.
     */
    protected int actionState;
    protected int mainState;
    protected int moveState;
    protected int fallState;
    /**
     * While true, updatePhysics clamps this object to the viewport edges. released skips that
     * clamp once, when the object is fully on screen.
     */
    protected boolean holding = false;
    public boolean grabbing;
    public boolean released;
  
    /**
     * Either flag starts the two-step pause that draw runs for attack-capable types.
     */
    public boolean hurtPending;
    public boolean dying;
    /**
     * Countdown timers. Their is...Expired checks decrement them only while GameWorld.state is 0.
     */
    private int stunTimer;
    private int waitTimer;
    /**
     * Step of the hurt pause in draw: 0 arms the stun timer and 1 waits for it.
     */
    protected int attackStep;
    private int shakeTimer = 0;
    protected int pauseTimer;
    protected int actionTimer;
    /**
     * Move target in fixed point. The moveToTarget methods store their arguments here shifted left
     * by 14.
     */
    protected int targetX;
    protected int targetY;
    /**
     * True from the first moveToTarget call until the target is reached.
     */
    protected boolean moving;
    protected boolean invulnerable;
    protected boolean stuck;
    protected boolean ended;
    public boolean carried;
    /**
     * Set to 1 by the edge tests while GameMain.mapFlag or spawnFlag is 1. Cleared by
     * updatePhysics when neither flag is set.
     */
    public int edgeFlag;
    public int health = 100;
    public int maxHealth = 100;
    public int mode;
    public int score;
    public int ammo;
    public int coins;
    public int kills;
    public int lives;
    public int actionKind;
    public int depth;
    /**
     * Set by bind; null before it. Physics, drawing and tile queries all dereference them.
     */
    protected GameMain stage;
    protected GameWorld scene;
    protected TileMap tileMap;
    /**
     * 1 after faceRight, -1 after faceLeft, 0 after init or reset.
     */
    private int direction;
    /**
     * Starts at a base from assignId and rises by one on every setFrame.
     */
    private int uid;
    private static int nextIdBase;
    /**
     * Tile codes that block the current sweep. null means the default pair, 1 and 10. Each probe
     * sets it before sweeping.
     */
    private byte[] blockTypes;
    /**
     * Treats this object as a platform for the other actor. If the actor was carried and is
     * falling, it is first moved with this platform. The landing test then rejects upward motion
     * or no horizontal overlap. It accepts when the actor's feet are within max(2·|deltaY| px, 2)
     * of this box's top and will reach it. Example: deltaY of 3 px, feet at 102 and top at 104
     * gives a tolerance of 6 and a next foot of 105, so the actor is snapped on.
     */
    public final boolean tryCarry(Actor actor) {
        // Keeps a carried actor's feet glued to this box's top as the platform moves by its own
        // deltaY.
        if (actor.carried && actor.deltaY > 0) {
            actor.posY = posY + deltaY + (boxTop << 10) - (actor.boxBottom << 10);
        }
        // carried is cleared on every call and is set again only if the landing test below passes
        // this tick.
        actor.carried = false;
        if (actor.deltaY < 0 || actor.velY < 0
                || actor.posX + (actor.boxRight << 10) < posX + (boxLeft << 10)
                || actor.posX + (actor.boxLeft << 10) > posX + (boxRight << 10)) {
            return false;
        }
        // j is the actor's foot pixel, k is this box's top pixel, and l is the tolerance in
        // pixels.
        int j = (actor.posY >> 10) + actor.boxBottom;
        int k = (posY >> 10) + boxTop;
        int l = Math.max(Math.abs(actor.deltaY * 2 >> 10), 2);
        if (Math.abs(j - k) <= l && (actor.posY + actor.deltaY >> 10) + actor.boxBottom >= k) {
            actor.posY = posY + deltaY + (boxTop << 10) - (actor.boxBottom << 10);
            actor.resetVerticalVel();
            actor.carried = true;
            return true;
        }
        return false;
    }

   
    /**
     * Stores the type and sprite. Only objects with a sprite draw an id block. Any exception is
     * printed and swallowed, so the object may be only partly set up.
     */
    public Actor(int i, SpriteData dataset) {
        try {
            type = i;
            sprite = dataset;
            inScene = false;
            if (dataset == null) {
                return;
            }
            assignId();
        } catch (Exception exception) {
            System.out.println("Actor ::构造函数异常！:: type : " + i);
            exception.printStackTrace();
        }
    }

   
    /**
     * Maps type codes to subclasses, for example 39 to Turret and 77 or 78 to PatrolEnemy. Every
     * unlisted code yields a plain Actor.
     */
    public static final Actor create(int i, SpriteData dataset) {
        switch (i) {
            case 0:
                return new ComboFighter(i, dataset);
            case 21:
            case 22:
            case 30:
                return new PlayerSprite(i, dataset);
            case 33:
            case 40:
            case 41:
            case 62:
            case 76:
            case 80:
                return new Hero(i, dataset);
            case 38:
                return new SlingshotStage(i, dataset);
            case 39:
                return new Turret(i, dataset);
            case 26:
            case 31:
            case 32:
            case 34:
            case 35:
            case 36:
            case 37:
            case 44:
            case 45:
            case 47:
            case 49:
                return new ShooterLevel(i, dataset);
            case 48:
                return new BossStage(i, dataset);
            case 85:
            case 86:
            case 15:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 60:
            case 61:
            case 65:
            case 67:
            case 82:
            case 84:
                return new Monster(i, dataset);
            case 77:
            case 78:
                return new PatrolEnemy(i, dataset);
        }
        return new Actor(i, dataset);
    }

    /**
     * Same type list as isTargetType, but defeated characters are excluded. Callers cast a live
     * target to CharacterBase, so any other class is not one.
     */
    public final boolean isLiveTarget(Actor actor) {
        int kind = actor.type;
        if (kind != 30 && kind != 21 && kind != 22 && kind != 48 && kind != 39 && kind != 33 && kind != 41
                && kind != 40 && kind != 9 && kind != 34 && kind != 36 && kind != 32 && kind != 35 && kind != 31
                && kind != 44 && kind != 45 && kind != 37 && kind != 47 && kind != 49 && kind != 38 && kind != 26
                || !(actor instanceof CharacterBase) || ((CharacterBase) actor).isDefeated()) {
            return false;
        }
        return true;
    }

    /**
     * Tests only the argument's type, not this object. The 21 codes are the 14 of isEnemyType plus
     * 30, 21, 22, 48, 39, 38 and 26.
     */
    public final boolean isTargetType(Actor actor) {
        int kind = actor.type;
        if (kind != 30 && kind != 21 && kind != 22 && kind != 48 && kind != 39 && kind != 33 && kind != 41
                && kind != 40 && kind != 9 && kind != 34 && kind != 36 && kind != 32 && kind != 35 && kind != 31
                && kind != 44 && kind != 45 && kind != 37 && kind != 47 && kind != 49 && kind != 38 && kind != 26) {
            return false;
        }
        return true;
    }

    /**
     * Tests only the argument's type against 14 codes, all of which are also in isTargetType.
     */
    public final boolean isEnemyType(Actor actor) {
        int kind = actor.type;
        if (kind != 33 && kind != 41 && kind != 40 && kind != 9 && kind != 34 && kind != 36 && kind != 32
                && kind != 35 && kind != 31 && kind != 44 && kind != 45 && kind != 37 && kind != 47 && kind != 49) {
            return false;
        }
        return true;
    }

   
    /**
     * Loads a spawn record. Bytes 1–2 and 3–4 are the pixel x and y, shifted into fixed point, and
     * byte 6 is the palette. Byte 5 holds the sequence in its low 6 bits, with bit 7 and bit 6
     * becoming the two mirror flags. For example, 0xC3 gives sequence 3 with both mirrors set.
     * Motion and timers are reset. Returns true on every path.
     */
    public boolean initFromData(byte data[]) {
        grabbing = false;
        ended = false;
        moving = false;
        invulnerable = false;
        stuck = false;
        resetTimers();
        actionTimer = 0;
        pauseTimer = 0;
        direction = 0;
        frameStep = 0;
        type = type;
        posX = ResourceReader.bytesToInt(data, 1, 2) << 10;
        posY = ResourceReader.bytesToInt(data, 3, 2) << 10;
        paletteIndex = data[6];
        // Moves byte 5's flag bits up to bits 31 and 30, where setFrame and updateHitBox look for
        // them.
        int i = data[5] & 0x3f;
        if ((data[5] & 0x80) != 0) {
            i |= 0x80000000;
        }
        if ((data[5] & 0x40) != 0) {
            i |= 0x40000000;
        }
        if (sprite != null) {
            setFrame(i);
        }
        // Per-type setup. Case 72 reads frameIndex, so it relies on setFrame having run just
        // above.
        switch (type) {
            case 71:
                if (data[7] == 0) {
                    actionKind = 1;
                } else {
                    actionKind = 0x14;
                }
                break;
            case 73:
                actionState = 4;
                faceRight();
                break;
            case 72:
                if (frameIndex < 5) {
                    actionKind = 1;
                    break;
                }
                actionKind = 0;
                break;
            case 25:
                actionKind = 1;
                break;
            case 36:
                faceLeft();
                break;
            case 84:
                actionKind = 19;
                break;
            case 87:
            case 90:
                actionKind = 2;
                break;
        }
        blinkTimer = 0;
        setHolding(false);
        deltaY = 0;
        deltaX = 0;
        velY = 0;
        velX = 0;
        accelX = 0;
        accelY = 0;
        // Caps of 15360 units, which is 15 px per tick in each axis.
        maxVelX = 15360;
        maxVelY = 15360;
        blinkCount = 0;
        settled = true;
        prevSettled = settled;
        loops = true;
        if (type == 20) {
            gravity = 0;
        } else {
            gravity = 5120;
        }
        carried = false;
        return true;
    }

    /**
     * Hook that reset calls for type 77 only.
     */
    public void onInit() {
    }

   
    private void resetTimers() {
        animTick = 0;
        animStep = 0;
        animFrame = 0;
    }

   
    /**
     * Returns the object to its defaults at the origin with sequence 0. Unlike initFromData, it
     * leaves pauseTimer and holding alone. setFrame(0) dereferences sprite, so the object needs
     * one.
     */
    public void reset() {
        grabbing = false;
        ended = false;
        moving = false;
        invulnerable = false;
        stuck = false;
        actionTimer = 0;
        direction = 0;
        frameStep = 0;
        posX = 0;
        posY = 0;
        paletteIndex = 0;
        deltaY = 0;
        deltaX = 0;
        velY = 0;
        velX = 0;
        accelY = 0;
        accelX = 0;
        maxVelX = 15360;
        maxVelY = 15360;
        gravity = 5120;
        blinkCount = 0;
        resetTimers();
        settled = true;
        prevSettled = settled;
        loops = true;
        gravity = 5120;
        blinkTimer = 0;
        setFrame(0);
        carried = false;
        switch (type) {
            case 77:
                onInit();
                break;
        }
    }

   
    /**
     * Records the slot and the world, stage and tile map references. Returns this so creation and
     * binding can be chained.
     */
    public final Actor bind(GameWorld gameworld, int i) {
        slot = i;
        inScene = true;
        scene = gameworld;
        stage = gameworld.getStage();
        tileMap = gameworld.getRenderer();
        return this;
    }

   
    /**
     * Takes the object out of its world. A grab that the viewport is following is first dropped
     * and mapFlag cleared. In mode 1 with spawnFlag set and no clear pending, the focus and the
     * player's hold are cleared, and a slot below spriteSlotCount is written into the first zero
     * entry of stage.pauseImages. removeSprite runs in every case.
     */
    public final void updateState() {
        if (grabbing && scene.viewport.followFocus && mode != 1) {
            scene.viewport.clearFocus();
            grabbing = false;
            GameMain.mapFlag = 0;
        }
        if (mode == 1 && !scene.pendingClear && GameMain.spawnFlag == 1) {
            scene.getViewport().clearFocus();
            scene.getPlayer().setHolding(false);
            GameMain.spawnFlag = 0;
            if (!isSlotAboveLimit()) {
                for (int i = 0; i < stage.pauseImages.length; i++) {
                    if (stage.pauseImages[i] == 0) {
                        stage.pauseImages[i] = slot;
                        break;
                    }
                }

            }
        }
        scene.removeSprite(slot);
    }

   
    /**
     * Hands the slot to scene.releaseSprite, where updateState calls removeSprite.
     */
    public final void removeFromScene() {
        scene.releaseSprite(slot);
    }

   
    /**
     * Stores the packed pose and loads the sequence's box. With bit 31 set, the edges are negated
     * and swapped so left stays below right. For example, a table left of -8 and right of 12
     * becomes -12 and 8. It then resets the step, loads step 0's hit box, clears frameEnded and
     * bumps uid. An index past the sequence count returns early, with frameData already stored.
     */
    public final void setFrame(int i) {
        frameData = i;
        if ((i & 0xffff) < 0 || (i & 0xffff) > sprite.getSequenceCount()) {
          return;
        }

        if ((frameData & 0x80000000) == 0) {
            boxLeft = sprite.seqDuration[i & 0xffff];
            boxRight = sprite.seqLoop[i & 0xffff];
        } else {
            boxLeft = -sprite.seqLoop[(i & 0xffff)];
            boxRight = -sprite.seqDuration[(i & 0xffff)];
        }
        if ((frameData & 0x40000000) == 0) {
            boxTop = sprite.seqFlags[(i & 0xffff)];
            boxBottom = sprite.seqAnchor[(i & 0xffff)];
        } else {
            boxTop = -sprite.seqAnchor[(i & 0xffff)];
            boxBottom = -sprite.seqFlags[(i & 0xffff)];
        }
        i &= 0xffff;
        frameLength = sprite.getSequenceLength(i);
        frameStep = 0;
        updateHitBox(frameData, frameStep);
        frameEnded = false;
        frameIndex =  i;
        flipBits = frameData & 0xf0000000;
        flipped = (frameData & 0xf0000000) != 0 ? true : false;
        incrementUid();
    }

   
    /**
     * Advances one step. Past the end, a looping sequence wraps to 0 and a non-looping one stays
     * on its last step; either way frameEnded becomes true. For example, a length of 3 gives 0, 1,
     * 2, 0, with frameEnded set on the wrap.
     */
    public final void nextFrame() {
        frameStep++;
        if (frameStep >= frameLength) {
            if (loops) {
                // A step counter of 1 here means the sequence is one step long, so step 0's hit
                // box is already loaded.
                if (frameStep != 1) {
                    updateHitBox(frameData, 0);
                }
                frameStep = 0;
            } else {
                frameStep--;
            }
            frameEnded = true;
            return;
        } else {
            updateHitBox(frameData, frameStep);
            frameEnded = false;
            return;
        }
    }

   
    /**
     * Loads the hit box of step j from the frame tables. sprite.boxLeft/boxTop give the left and
     * right edges and boxRight/boxBottom give the top and bottom, mirrored by bits 31 and 30 in
     * the same way as setFrame.
     */
    private final void updateHitBox(int i, int j) {
        short frame = sprite.getSequenceFrame(i & 0xffff, j);
        if ((i & 0x80000000) == 0) {
            hitLeft = sprite.boxLeft[frame];
            hitRight = sprite.boxTop[frame];
        } else {
            hitLeft = -sprite.boxTop[frame];
            hitRight = -sprite.boxLeft[frame];
        }
        if ((i & 0x40000000) == 0) {
            hitTop = sprite.boxRight[frame];
            hitBottom = sprite.boxBottom[frame];
        } else {
            hitTop = -sprite.boxBottom[frame];
            hitBottom = -sprite.boxRight[frame];
        }
    }

    public final boolean isFrameEnded() {
        return frameEnded;
    }

   
    /**
     * Restores the default states and also clears holding and released. resetAction below keeps
     * those two flags.
     */
    public final void resetMove() {
        actionState = 0;
        mainState = 1;
        fallState = 1;
        moveState = 1;
        holding = false;
        released = false;
    }

   
    public final void resetAction() {
        actionState = 0;
        mainState = 1;
        fallState = 1;
        moveState = 1;
    }

   
    /**
     * One physics tick. In order: the blink countdown, the player test when actionState is 4, then
     * deltas taken from the velocity before acceleration is added. Then come ground or ceiling
     * handling, the wall checks, the viewport clamps and onPostUpdate, and finally the position
     * update. Example: velY of 14336 with accelY of 5120 moves 14 px, and the velocity becomes
     * 19456, clamped to 15360.
     */
    public final void updatePhysics() {
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        switch (actionState) {
            case 4:
                ComboFighter combofighter = getPlayer();
                resolveCollision(combofighter);
                break;
        }
        // Taken before acceleration, so this tick's acceleration shows up only in the next tick's
        // movement.
        deltaX = velX;
        deltaY = velY;
        velX += accelX;
        // A cap applies only in the direction of acceleration. A speed already past the cap with
        // zero acceleration is kept.
        if (accelX > 0 && velX > maxVelX) {
            velX = maxVelX;
        }
        if (accelX < 0 && velX < -maxVelX) {
            velX = -maxVelX;
        }
        velY += accelY;
        if (accelY > 0 && velY > maxVelY) {
            velY = maxVelY;
        }
        if (accelY < 0 && velY < -maxVelY) {
            velY = -maxVelY;
        }
        switch (mainState) {
            default:
                break;
            case 1:
            case 5:
                // Ground below, or riding a platform, stops vertical motion. Otherwise moveState 0
                // idles, 1 checks walls and then the ceiling via isOnPlatform, and 2 probes ladder
                // tiles before the ceiling.
                if (checkGround() || carried) {
                    resetVerticalVel();
                } else {
                    switch (moveState) {
                        case 0:
                            onIdle();
                            break;
                        default:
                            break;
                        case 1:
                            if (blockedRight()) {
                                onHitWallRight();
                            } else if (blockedLeft()) {
                                onHitWallLeft();
                            }
                            if (isOnPlatform()) {
                                onLanded();
                                deltaX = 0;
                                velX = 0;
                            } else {
                                onIdle();
                            }
                            break;
                        case 2:
                            int i = checkLadder();
                            if (i > 0) {
                                onLanded();
                            } else {
                                onIdle();
                            }
                            break;
                    }
                }
                break;
        }
        // fallState 1 checks the side walls, 4 cancels horizontal movement for this tick, and 5
        // defers to onStep.
        switch (fallState) {
            case 1:
                if (blockedRight()) {
                    onHitWallRight();
                } else if (blockedLeft()) {
                    onHitWallLeft();
                }
                break;
            default:
                break;
            case 4:
                deltaX = 0;
                break;
            case 5:
                onStep();
                break;
        }
        // released skips the clamp only on a tick when the object is fully inside the view
        // horizontally, then clears itself.
        if ((holding)) {
            if (released && isOnScreenX()) {
                released = false;
            } else {
                resolveWallCollision();
            }
        }
        // mapFlag clamps an object that is fully on screen to the view. spawnFlag does the same,
        // and also holds a fully off-screen object beyond the 40-pixel outer margin.
        if (GameMain.mapFlag == 1 || GameMain.spawnFlag == 1) {
            if (GameMain.mapFlag == 1) {
                if (touchesScreenEdgeX()) {
                    if (resolveWallCollision()) {
                    }
                }
            } else if (GameMain.spawnFlag == 1) {
                if (touchesScreenEdgeX()) {
                    if (resolveWallCollision()) {
                    }
                } else {
                    if (isVisibleX() && resolveWallCollisionWide()) {
                    }
                }
            }
        } else {
            if (edgeFlag == 1) {
                edgeFlag = 0;
            }
        }
        onPostUpdate();
        posX += deltaX;
        posY += deltaY;
    }

   
    public void onPostUpdate() {
    }

   
    /**
     * True when the box lies within cameraX to cameraX + 240 px. Example: camera at 100 px, posX
     * at 150 px and box -8..8 gives 142..158, which is inside 100..340.
     */
    public final boolean isOnScreenX() {
        GameCanvas cam = scene.getViewport();
        int viewRight = cam.cameraX + (240 << 10);
        int viewLeft = cam.cameraX;
        return (posX >> 10) + boxLeft >= viewLeft >> 10
                && (posX >> 10) + boxRight <= viewRight >> 10 ? true : false;
    }

   
    /**
     * Same test as isOnScreenX, but it also raises edgeFlag while either global flag is 1.
     */
    public final boolean touchesScreenEdgeX() {
        GameCanvas cam = scene.getViewport();
        int viewRight = cam.cameraX + (240 << 10);
        int viewLeft = cam.cameraX;
        if ((posX >> 10) + boxLeft >= viewLeft >> 10 && (posX >> 10) + boxRight <= viewRight >> 10) {
            if (GameMain.mapFlag == 1 || GameMain.spawnFlag == 1) {
                edgeFlag = 1;
            }
            return true;
        } else {
            return false;
        }
    }

   
    /**
     * Despite its name, returns true when the box is entirely left or right of the view, counting
     * a touching edge. It raises edgeFlag under spawnFlag.
     */
    public final boolean isVisibleX() {
        GameCanvas cam = scene.getViewport();
        int viewRight = cam.cameraX + (240 << 10);
        int viewLeft = cam.cameraX;
        if ((posX >> 10) + boxLeft >= viewRight >> 10 || (posX >> 10) + boxRight <= viewLeft >> 10) {
            if (GameMain.spawnFlag == 1) {
                edgeFlag = 1;
            }
            return true;
        } else {
            return false;
        }
    }

   
    /**
     * Lets the player attach to this object. The player's box is narrowed by 12 px on each side:
     * for example, box -16..16 at 200 px becomes 196..204. On a first overlap, the player enters
     * mainState 5 with parent set to this; while in 4, the player's x follows this object. An
     * attached player is released back to state 1 with gravity when its feet pass the top or
     * bottom edge, chosen by facingLeft, or when the overlap ends.
     */
    private void resolveCollision(ComboFighter combofighter) {
        int i = 0;
        int j = 0;
        int k = 0;
        int l = 0;
        i = combofighter.boxLeft;
        j = combofighter.boxRight;
        k = combofighter.boxTop;
        l = combofighter.boxBottom;
        int playerLeft = i + ((combofighter.posX >> 10) + 12);
        int playerRight = j + ((combofighter.posX >> 10) - 12);
        int playerTop = k + (combofighter.posY >> 10);
        int playerBottom = l + (combofighter.posY >> 10);
        int ownTop = (posY >> 10) + boxTop;
        int ownBottom = (posY >> 10) + boxBottom;
       
        if (overlapsRect(playerLeft, playerTop, playerRight, playerBottom)) {
            if (combofighter.mainState != 4) {
                combofighter.mainState = 5;
                // facingLeft becomes false when the player's top is at or above this box's top,
                // and true otherwise.
                if (playerTop <= ownTop) {
                    combofighter.facingLeft = false;
                } else if (playerBottom >= ownBottom) {
                    combofighter.facingLeft = true;
                } else {
                    combofighter.facingLeft = true;
                }
                combofighter.parent = this;
            } else if (combofighter.mainState == 4) {
                combofighter.posX = posX;
            }
            // Exit test while attached: with facingLeft set, the player's bottom must rise to this
            // box's top. Otherwise the bottom must reach this box's bottom.
            if ((combofighter.parent == this) && (combofighter.mainState == 4)) {
                if (combofighter.facingLeft) {
                    if (playerBottom <= ownTop) {
                        combofighter.mainState = 1;
                        combofighter.moveState = 1;
                        combofighter.fallState = 1;
                        combofighter.accelY = combofighter.gravity;
                        combofighter.velY = 0;
                        combofighter.setFrame(0);
                        combofighter.setIdle();
                        stage.engine.clearKeys();
                        return;
                    }
                } else if (playerBottom >= ownBottom) {
                    combofighter.mainState = 1;
                    combofighter.moveState = 1;
                    combofighter.fallState = 1;
                    combofighter.accelY = combofighter.gravity;
                    combofighter.velY = 0;
                    combofighter.setFrame(0);
                    combofighter.setIdle();
                    stage.engine.clearKeys();
                    return;
                }
            }
        } else {
            // Leaving the overlap while attached detaches the player without zeroing velY. A
            // pending state 5 simply reverts to 1.
            if ((combofighter.parent == this) && (combofighter.mainState == 4)) {
                combofighter.mainState = 1;
                combofighter.moveState = 1;
                combofighter.fallState = 1;
                combofighter.accelY = combofighter.gravity;
                combofighter.setFrame(0);
                combofighter.setIdle();
                stage.engine.clearKeys();
                return;
            }
            if (combofighter.parent == this && combofighter.mainState == 5) {
                combofighter.mainState = 1;
            }
        }
    }

   
    public final void setHolding(boolean flag) {
        holding = flag;
        released = false;
    }

   
    public final void setHoldingAndReleased(boolean flag, boolean releasedFlag) {
        holding = flag;
        released = releasedFlag;
    }

   
    /**
     * Clamps the next move to the viewport. Moving right across the view's right edge, deltaX is
     * cut so the right edge lands on it; moving left across cameraX, the left edge lands on
     * cameraX. Rising past cameraY puts the top on it and calls onLanded. Example: right edge at
     * 238 px, a 4 px step and the camera at 0 leaves a 2 px step. A horizontal clamp returns
     * before the vertical test.
     */
    protected boolean resolveWallCollision() {
        GameCanvas cam = scene.getViewport();
        if (type == 47 && frameIndex == 10) {
            System.out.println("1");
           
        }

        if (velX > 0) {
            int i = posX + (boxRight << 10) + deltaX;
            int j = cam.cameraX + (240 << 10);
            int l = posX + (boxLeft << 10) + deltaX;
            if (i >= j && l < j) {
                deltaX = (j - (boxRight << 10)) - posX;
                onHitWallRight();
                return true;
            }
        } else if (velX < 0) {
            int j = posX + (boxLeft << 10) + deltaX;
            int k = cam.cameraX;
            int newRight = posX + (boxRight << 10) + deltaX;
            if (j <= k && newRight > k) {
                deltaX = (k - (boxLeft << 10)) - posX;
                onHitWallLeft();
                return true;
            }
        }
        if (velY < 0) {
            int k = posY + (boxTop << 10) + deltaY;
            int viewTop = cam.cameraY;
            if (k <= viewTop) {
                deltaY = (viewTop - (boxTop << 10)) - posY;
                onLanded();
                return true;
            }
        }
        return false;
    }

   
    /**
     * Holds an off-screen object outside a 40 px margin. Coming from the left, its right edge
     * stops 40 px before cameraX; coming from the right, its left edge stops 40 px past the view's
     * right side. A clamp applies only when the box is crossing that line. The rising clamp to
     * cameraY matches resolveWallCollision.
     */
    protected final boolean resolveWallCollisionWide() {
        GameCanvas cam = scene.getViewport();
        if (velX > 0) {
            int i = posX + (boxRight << 10) + deltaX;
            int j = posX + (boxLeft << 10) + deltaX;
            int k = cam.cameraX;
            if (i > k - (40 << 10) && j < k - (40 << 10)) {
                deltaX = (k - (40 << 10) - (boxRight << 10)) - posX;
                onHitWallRight();
                return true;
            }
        } else if (velX < 0) {
            int l = posX + (boxLeft << 10) + deltaX;
            int newRight = posX + (boxRight << 10) + deltaX;
            int viewRight = cam.cameraX + (240 << 10);
            if (l < viewRight + (40 << 10) && newRight > viewRight + (40 << 10)) {
                deltaX = (viewRight + (40 << 10) - (boxLeft << 10)) - posX;
                onHitWallLeft();
                return true;
            }
        }
        if (velY < 0) {
            int newTop = posY + (boxTop << 10) + deltaY;
            int viewTop = cam.cameraY;
            if (newTop <= viewTop) {
                deltaY = (viewTop - (boxTop << 10)) - posY;
                onLanded();
                return true;
            }
        }
        return false;
    }

   
    /**
     * Clears only vertical acceleration and velocity; horizontal motion continues.
     */
    public void stopMoving() {
        clearAcceleration();
    }

   
    protected void onHitWallRight() {
    }

   
    protected void onHitWallLeft() {
    }

   
    private void clearAcceleration() {
        accelY = 0;
        velY = 0;
    }

   
    /**
     * i and j are the camera offset in pixels. A sprite outside the 240×270 pixel view skips the
     * remaining logic and only advances its frame. After drawing, scene 29 stops without
     * advancing. Attack-capable types with a pending hurt then run the stun pause, and scene 3
     * never advances the frame here.
     */
    public void draw(Graphics g, int i, int j) {
        // With blinkCount 4, successive calls leave 3 (drawn), 2 (skipped), 1 (drawn) and 0
        // (skipped), after which the sprite draws every call.
        if (blinkCount == 0 || --blinkCount > 0 && (blinkCount & 1) != 0) {
            int k = (posX >> 10) - i;
            int l = (posY >> 10) - j;
            int flipH = frameData & 0x80000000;
            int flipV = frameData & 0x40000000;
            int left;
            int right;
            if (flipH != 0) {
                left = -sprite.clipY;
                right = -sprite.clipX;
            } else {
                left = sprite.clipX;
                right = sprite.clipY;
            }
            if (k + right < 0 || k + left > 240) {
                nextFrame();
                return;
            }
            int top;
            int bottom;
            if (flipV != 0) {
                top = -sprite.clipHeight;
                bottom = -sprite.clipWidth;
            } else {
                top = sprite.clipWidth;
                bottom = sprite.clipHeight;
            }
            if (l + bottom < 0 || l + top > 270) {
                nextFrame();
                return;
            }
            drawSprite(g, k, l);
        }
        if (stage.scene == 29) {
            return;
        }
        if (canAttack()) {
            if (hurtPending || dying) {
                switch (attackStep) {
                    default:
                        break;
                    // Four stun ticks: isStunExpired counts 4 down to -1, so the pause ends on the
                    // fifth check.
                    case 0:
                        setStunTimer(4);
                        attackStep++;
                        nextFrame();
                        return;
                    case 1:
                        if (isStunExpired()) {
                            attackStep = 0;
                            hurtPending = false;
                            dying = false;
                            break;
                        }
                        // While stunned, a cancel reported by the player returns without advancing
                        // the frame.
                        if (scene.getPlayer().checkCancel()) {
                            return;
                        }
                        break;
                }
            }
        }
        if (stage.scene == 3) {
            return;
        } else {
            nextFrame();
            return;
        }
    }

   
    public final void resetAttackStep() {
        attackStep = 0;
    }

    /**
     * True for the 20 listed codes; every other type returns false.
     */
    private boolean canAttack() {
        switch (type) {
            default:
                return false;

            case 51:
            case 76:
            case 77:
            case 78:
            case 84:
                return false;

            case 0:
            case 21:
            case 22:
            case 26:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 40:
            case 41:
            case 44:
            case 45:
            case 47:
            case 49:
            case 62:
            case 80:
                return true;
        }
    }

   
    /**
     * Draws only on even blinkTimer values, passing the packed pose so the sprite can apply its
     * mirror bits.
     */
    protected final void drawSprite(Graphics g, int i, int j) {
        if (blinkTimer % 2 == 0) {
            sprite.drawSprite(g, i, j + 0, frameData, frameStep, paletteIndex);
        }
    }

   
    /**
     * Inclusive test against a rectangle in pixels, so touching edges count: a box spanning
     * 100..116 overlaps a rectangle starting at 116. A zero-width or zero-height box or rectangle
     * never overlaps.
     */
    public final boolean overlapsRect(int i, int j, int k, int l) {
        if (boxLeft == boxRight || boxTop == boxBottom || i == k || j == l) {
            return false;
        }
        int left = (posX >> 10) + boxLeft;
        int right = (posX >> 10) + boxRight;
        int top = (posY >> 10) + boxTop;
        int bottom = (posY >> 10) + boxBottom;
        if (right >= i && left <= k && bottom >= j && top <= l) {
            return true;
        } else {
            return false;
        }
    }

   
    /**
     * Mode 0 uses this object's collision box and mode 1 its hit box; any other mode leaves a
     * zero-size box and returns false. The other actor is always tested with its collision box.
     */
    protected final boolean collidesWith(Actor actor, int i) {
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        if (i == 0) {
            left = boxLeft;
            right = boxRight;
            top = boxTop;
            bottom = boxBottom;
        } else if (i == 1) {
            left = hitLeft;
            right = hitRight;
            top = hitTop;
            bottom = hitBottom;
        }
        if (left == right || top == bottom) {
            return false;
        }
        left += posX >> 10;
        right += posX >> 10;
        top += posY >> 10;
        bottom += posY >> 10;
        return actor.overlapsRect(left, top, right, bottom);
    }

   
    /**
     * True when the slot index is at or past GameWorld.spriteSlotCount.
     */
    public final boolean isSlotAboveLimit() {
        if (slot >= GameWorld.spriteSlotCount) {
            return true;
        } else {
            return false;
        }
    }

   
    /**
     * Subtracts half of i from posX, so i must be in the same fixed-point units. getTopY does the
     * same for posY.
     */
    public int getLeftX(int i) {
        if (flipped) {
            return posX - (i * 1) / 2;
        } else {
            return posX - (i * 1) / 2;
        }
    }

   
    public int getTopY(int i) {
        return posY - (i * 2) / 4;
    }

   
    /**
     * Each actor gets a block of 1,000,000 ids, inside which setFrame counts upward.
     */
    private final void assignId() {
        uid = nextIdBase;
        nextIdBase += 0xf4240;
    }

    private final void incrementUid() {
        uid++;
    }

   
    /**
     * Moving left only. It sweeps each cell row covered by the box, inset 2 px top and bottom so
     * floor and ceiling tiles don't count, from the current left-edge column to the target one. On
     * a hit, the left edge stops at that cell's right side. Example with 16 px cells: left edge 35
     * and a -8 px step gives columns 32 down to 16; a solid cell at 16 makes deltaX -3 px.
     */
    public final boolean blockedLeft() {
        if (deltaX >= 0) {
            return false;
        }
        int i = tileMap.cellWidth;
        int j = tileMap.cellHeight;
        int k = (((posX >> 10) + boxLeft) / i) * i;
        // Integer division truncates toward zero, so without this a left edge at -3 px would map
        // to column 0 instead of the column before it.
        if ((posX >> 10) + boxLeft < 0) {
            k = -i;
        }
        int l = (((posX + deltaX >> 10) + boxLeft) / i) * i;
        if ((posX + deltaX >> 10) + boxLeft < 0) {
            l = -i;
        }
        int topRow = (((posY + deltaY >> 10) + boxTop + 2) / j) * j;
        int bottomRow = (((posY + deltaY >> 10) + boxBottom - 2) / j) * j;
        int hit[] = {0};
        setBlockTypes(null);
        for (int row = topRow; row <= bottomRow; row += j) {
            if (sweepTiles(k, row, l, row, -i, 0, hit)) {
                deltaX = ((hit[0] + i) << 10) - (posX + (boxLeft << 10));
                return true;
            }
        }
        return false;
    }

   
    /**
     * Mirror of blockedLeft for rightward motion: the right edge stops one pixel before the hit
     * column. Example with 16 px cells: right edge 44 and an 8 px step sweep columns 32 and 48; a
     * solid cell at 48 makes deltaX 3 px.
     */
    public final boolean blockedRight() {
        if (deltaX <= 0) {
            return false;
        }
        int i = tileMap.cellWidth;
        int j = tileMap.cellHeight;
        int k = (((posX >> 10) + boxRight) / i) * i;
        int l = (((posX + deltaX >> 10) + boxRight) / i) * i;
        int topRow = (((posY + deltaY >> 10) + boxTop + 2) / j) * j;
        int bottomRow = (((posY + deltaY >> 10) + boxBottom - 2) / j) * j;
        int hit[] = {0};
        setBlockTypes(null);
        for (int row = topRow; row <= bottomRow; row += j) {
            if (sweepTiles(k, row, l, row, i, 0, hit)) {
                deltaX = ((hit[0] - 1) << 10) - (posX + (boxRight << 10));
                return true;
            }
        }
        setBlockTypes(null);
        return false;
    }

   
    public void onStep() {
    }

   
    /**
     * Falling or resting only. Sweeps from one pixel below the current feet to one pixel below the
     * feet after the step, with tiles 1, 10 and 2 blocking, checking columns right to left. A hit
     * puts the feet one pixel below the tile row's top, unless the edge test rejects it. A miss
     * restores gravity and clears settled. blockTypes stays at groundTypes after this returns.
     */
    public final boolean checkGround() {
        prevSettled = settled;
        if (deltaY < 0) {
            settled = false;
            return false;
        }
        int i = tileMap.cellWidth;
        int j = tileMap.cellHeight;
        int k = (((posX + deltaX >> 10) + boxLeft) / i) * i;
        int l = (((posX + deltaX >> 10) + boxRight) / i) * i;
        // For type 0, a box narrower than the span of its two edge columns tests only the left
        // column. Example with 16 px cells: a box of -5..5 at x 30 covers columns 16 and 32, a
        // span of 16, which is greater than 10.
        if (type == 0 && l - k > boxRight - boxLeft) {
            l -= i;
        }
        int startY = (((posY >> 10) + boxBottom + 1) / j) * j;
        int endY = (((posY + deltaY >> 10) + boxBottom + 1) / j) * j;
        int hit[] = {0};
        setBlockTypes(getGroundTypes());
        for (int column = l; column >= k; column -= i) {
            if (sweepTiles(column, startY, column, endY, 0, j, hit)) {
                int offset = ((hit[0] + 1) << 10) - (posY + (boxBottom << 10));
                int row = (((posY + offset >> 10) + boxBottom - 2) / j) * j;
                // Edge test for the leading side (left when velX < 0, else right). Landing is
                // accepted if that column is free at body height, or if the tile diagonally inward
                // one row below blocks. Otherwise false is returned with deltaY and accelY
                // unchanged.
                if (velX < 0) {
                    if (!sweepTiles(k, row, k, row, 0, j, hit)
                            || sweepTiles(k + i, row + j, k + i, row + j, 0, j,
                                    hit)) {
                        deltaY = offset;
                        velY = deltaY;
                        return true;
                    }
                    return false;
                }
                if (!sweepTiles(l, row, l, row, 0, j, hit)
                        || sweepTiles(l - i, row + j, l - i, row + j, 0, j, hit)) {
                    deltaY = offset;
                    velY = deltaY;
                    return true;
                }
                return false;
            }
        }

        accelY = gravity;
        settled = false;
        return false;
    }

   
    protected final byte[] getGroundTypes() {
        return groundTypes;
    }

   
    /**
     * Rising or still only. Sweeps the top edge upward through the covered columns, inset 2 px. A
     * ladder tile (code 3) returns 2 and leaves motion alone. A default blocking tile stops the
     * rise one pixel below that cell and returns 1. Nothing found restores gravity and returns 0.
     */
    protected int checkLadder() {
        if (deltaY > 0) {
            return 0;
        }
        int i = tileMap.cellWidth;
        int j = tileMap.cellHeight;
        int k = (((posX + deltaX >> 10) + boxLeft + 2) / i) * i;
        int l = (((posX + deltaX >> 10) + boxRight - 2) / i) * i;
        int startY = (((posY >> 10) + boxTop) / j) * j;
        int endY = (((posY + deltaY >> 10) + boxTop) / j) * j;
        int hit[] = {0};
        setBlockTypes(ladderTypes);
        for (int column = k; column <= l; column += i) {
            if (sweepTiles(column, startY, column, endY, 0, -j, hit)) {
                return 2;
            }
        }

        setBlockTypes(null);
        for (int column = k; column <= l; column += i) {
            if (sweepTiles(column, startY, column, endY, 0, -j, hit)) {
                velY = 0;
                accelY = 5120;
                deltaY = ((hit[0] + j + 1) << 10) - (posY + (boxTop << 10));
                return 1;
            }
        }
        accelY = gravity;
        return 0;
    }

   
    /**
     * Despite its name, probes above the box like the second half of checkLadder. Example with 16
     * px cells: top at 80 and a -6 px step sweep rows 80 and 64; a solid cell at 64 sets deltaY to
     * +1 px, so the top ends at 81.
     */
    protected final boolean isOnPlatform() {
        if (deltaY > 0) {
            return false;
        }
        int i = tileMap.cellWidth;
        int j = tileMap.cellHeight;
        int k = (((posX + deltaX >> 10) + boxLeft + 2) / i) * i;
        int l = (((posX + deltaX >> 10) + boxRight - 2) / i) * i;
        int startY = (((posY >> 10) + boxTop) / j) * j;
        int endY = (((posY + deltaY >> 10) + boxTop) / j) * j;
        int hit[] = {0};
        setBlockTypes(null);
        for (int column = k; column <= l; column += i) {
            if (sweepTiles(column, startY, column, endY, 0, -j, hit)) {
                velY = 0;
                accelY = 5120;
                deltaY = ((hit[0] + j + 1) << 10) - (posY + (boxTop << 10));
                return true;
            }
        }

        accelY = gravity;
        return false;
    }

   
    /**
     * Walks cell coordinates in pixels from (i, j) toward (k, l), along x when stepX is nonzero
     * (stepY is then ignored) and otherwise along y, so stepY must then be nonzero. The first
     * blocking cell's x or y goes into hit[0]. A start already past the end tests nothing and
     * returns false.
     */
    protected final boolean sweepTiles(int i, int j, int k, int l, int stepX,
            int stepY, int hit[]) {
        if (stepX != 0) {
            if (stepX < 0) {
                for (; i >= k; i += stepX) {
                    if (isBlockedType(tileMap.getCell(i, j))) {
                        hit[0] = i;
                        return true;
                    }
                }

                return false;
            }
            for (; i <= k; i += stepX) {
                if (isBlockedType(tileMap.getCell(i, j))) {
                    hit[0] = i;
                    return true;
                }
            }

            return false;
        }
        if (stepY < 0) {
            for (; j >= l; j += stepY) {
                if (isBlockedType(tileMap.getCell(i, j))) {
                    hit[0] = j;
                    return true;
                }
            }

            return false;
        }
        for (; j <= l; j += stepY) {
            if (isBlockedType(tileMap.getCell(i, j))) {
                hit[0] = j;
                return true;
            }
        }

        return false;
    }

   
    protected final boolean isSolidAt(int i, int j) {
        return isBlockedType(tileMap.getCell(i, j));
    }

   
    /**
     * With no list set, only codes 1 and 10 block; otherwise any code in the list blocks.
     */
    protected boolean isBlockedType(int i) {
        if (blockTypes == null) {
            if (i == 1 || i == 10) {
                return true;
            } else {
                return false;
            }
        }
        int j = blockTypes.length;
        for (int k = 0; k < j; k++) {
            if (i == blockTypes[k]) {
                return true;
            }
        }

        return false;
    }

   
    /**
     * Stores the array itself; it stays in effect for every later isBlockedType call until
     * replaced.
     */
    protected final void setBlockTypes(byte types[]) {
        blockTypes = types;
    }

   
    public final void faceRight() {
        direction = 1;
    }

   
    public final void faceLeft() {
        direction = -1;
    }

   
    public final int getDirection() {
        return direction;
    }

   
    public final ComboFighter getPlayer() {
        return scene.getPlayer();
    }

   
    /**
     * Leaves accelY alone, so gravity keeps applying unless a probe changes it.
     */
    public void resetVerticalVel() {
        velY = 0;
        settled = true;
    }

   
    public void onIdle() {
    }

   
    public void onLanded() {
    }

   
    /**
     * Index assigned by bind and handed back to the world on removal.
     */
    public int slot;
    /**
     * Tile code that checkLadder probes before the default blockers.
     */
    public static final byte ladderTypes[] = {
        3
    };
    /**
     * Codes 1, 10 and 2: the defaults plus tile 2. Tile 2 therefore stops falling but not sideways
     * or upward moves, which use the defaults.
     */
    public static final byte groundTypes[];
    /** Tile 2, the platform tile, probed on its own before the solid tiles. */
    public static final byte platformMask[];

   
    /**
     * Maps a single flag bit to an index, for example 1024 to 3 and 8 to 8. 0 maps to -1; any
     * other value, including combined bits, maps to 0, as 128 does.
     */
    public static final int flagToIndex(int i) {
        switch (i) {
            default:
                return 0;

            case 0:
                return -1;

            case 128:
                return 0;

            case 256:
                return 1;

            case 1:
                return 4;

            case 4:
                return 2;

            case 2:
                return 6;

            case 16:
                return 5;

            case 1024:
                return 3;

            case 8192:
                return 7;

            case 8:
                return 8;

            case 32768:
                return 9;

            case 32:
                return 10;

            case 64:
                return 11;
        }
    }

   
    public void onMessage(CharacterBase characterbase) {
    }

   
    public void onIntEvent(int i) {
    }

   
    /**
     * Sets the countdown that isStunExpired consumes.
     */
    protected final void setStunTimer(int i) {
        stunTimer = i;
    }

   
    /**
     * While GameWorld.state is 0, each call decrements and expires once below zero, so a value of
     * n lasts n + 1 calls. In any other state the count freezes and only an exact 0 counts as
     * expired.
     */
    protected final boolean isStunExpired() {
        if (GameWorld.state == 0) {
            stunTimer--;
            if (stunTimer < 0) {
                return true;
            }
        } else if (stunTimer == 0) {
            return true;
        }
        return false;
    }

   
    protected final void setWaitTimer(int i) {
        waitTimer = i;
    }

   
    protected final int getWaitTimer() {
        return waitTimer;
    }

   
    /**
     * Same countdown rule as isStunExpired, applied to waitTimer.
     */
    protected final boolean isWaitExpired() {
        if (GameWorld.state == 0) {
            waitTimer--;
            if (waitTimer < 0) {
                return true;
            }
        } else if (waitTimer == 0) {
            return true;
        }
        return false;
    }

   
    /**
     * Same countdown rule, applied to the timer set by setShakeTimer.
     */
    protected final boolean isShakeExpired() {
        if (GameWorld.state == 0) {
            shakeTimer--;
            if (shakeTimer < 0) {
                return true;
            }
        } else if (shakeTimer == 0) {
            return true;
        }
        return false;
    }

   
    protected final void setShakeTimer(int i) {
        shakeTimer = i;
    }

   
    protected void drawExtra(Graphics g, int i, int j) {
    }

   
    /**
     * Returns posY when settled. Otherwise it probes the column at the next x, starting from the
     * next y, and returns the cell boundary at or below the pixel half a cell past the first
     * blocking probe, in fixed point. Example with 16 px cells: probes at 100 and 108 are free and
     * 116 blocks, so l becomes 124 and 112 px is returned. Vertical steps use cellWidth.
     */
    public final int findGroundY() {
        if (settled) {
            return posY;
        }
        TileMap tilemap = scene.getRenderer();
        int i = scene.getRenderer().cellWidth;
        int j = 0;
        int k = posX + velX >> 10;
        int l = posY + velY >> 10;
        int n = 0;
        int cell;
        // Step downward by half a cell until a blocking tile is found.
        do {
            cell = tilemap.getCell(k, l);
            l += i >> 1;
        } while (!isBlockedType(cell));
        return ((l / i) * i) << 10;
    }

   
    /**
     * Type 52 eases toward the target and all other types walk. i and j are scaled by 16 px
     * (shifted by 14 against 10 fractional bits), so i = 5 means 80 px.
     */
    protected final boolean moveTowardTarget(int i, int j) {
        if (type != 52) {
            return moveToTargetLinear(i, j);
        } else {
            return moveToTargetSmooth(i, j);
        }
    }

    /**
     * The first call stores the target and sets the velocity to 1/20 of the remaining distance,
     * for example 80 px away giving 4 px per tick; updatePhysics applies that velocity. Later
     * calls snap an axis that would pass the target, judging x by flipped and y by the sign of
     * velY. Returns true, clearing moving, once both axes match.
     */
    private boolean moveToTargetSmooth(int i, int j) {
        if (!moving) {
            moving = true;
            targetX = i << 14;
            targetY = j << 14;
            velX = (targetX - posX) / 20;
            velY = (targetY - posY) / 20;
            return false;
        }
        if (flipped) {
            if (posX + velX <= targetX) {
                posX = targetX;
                velX = 0;
            }
        } else if (posX + velX >= targetX) {
            posX = targetX;
            velX = 0;
        }
        if (velY > 0) {
            if (posY + velY >= targetY) {
                posY = targetY;
                velY = 0;
            }
        } else if (posY + velY <= targetY) {
            posY = targetY;
            velY = 0;
        }
        if (posX == targetX && posY == targetY) {
            moving = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The first call only stores the target. Afterwards x is driven at 8 px per tick toward it;
     * the overshoot test's direction follows flipped. Reaching x snaps, stops and returns true.
     * The y target is not driven here.
     */
    private boolean moveToTargetLinear(int i, int j) {
        if (!moving) {
            moving = true;
            targetX = i << 14;
            targetY = j << 14;
            return false;
        }
        if (posX < targetX) {
            velX = 8192;
        } else {
            velX = -8192;
        }
        if (flipped) {
            if (posX + velX <= targetX) {
                posX = targetX;
                velX = 0;
                moving = false;
                return true;
            }
        } else {
            if (posX + velX >= targetX) {
                posX = targetX;
                velX = 0;
                moving = false;
                return true;
            }
        }
        return false;
    }

   
    /**
     * j == 1 selects the mirrored pose. setFrame runs only when the packed value changes, so
     * repeated calls keep the animation running, and the result reports whether it has ended.
     */
    protected boolean setPose(int i, int j) {
        if (j == 1) {
            if (frameData != (i | 0x80000000)) {
                setFrame(i | 0x80000000);
            }
        } else if (frameData != i) {
            setFrame(i);
        }
        if (isFrameEnded()) {
            return true;
        }
        return false;
    }

   
    /**
     * The base class accepts every type; subclasses can narrow this.
     */
    protected boolean canAcceptType(int i) {
        return true;
    }

   
    protected void onCommand(int i, int j, int k) {
    }

    static {
        // Ids start at 0, so the first actor with a sprite gets 0 and the next 1,000,000.
        nextIdBase = 0;
        byte types[] = new byte[2];
        types[0] = 4;
        types[1] = 9;
       
        groundTypes = (new byte[] {
            1, 10, 2
        });
        types = new byte[1];
        types[0] = 10;
       
        types = new byte[1];
        types[0] = 2;
        platformMask = types;
    }

    /** The y of the bottom of the collision box, fixed point. */
    public final int getFootY() {
        return posY + (boxBottom << 10);
    }
}
