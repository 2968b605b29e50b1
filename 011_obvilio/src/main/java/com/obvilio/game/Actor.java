/*
 * Base game object that keeps a fixed-point position and speed, a sprite pose with a flip-aware
 * bounding box, and per-tick movement against the tile map or along a Pendulum platform. Each tick
 * moveStep advances the animation and saves the previous position. With no platform held it runs
 * updateFree, whose collision checks rewrite deltaX and deltaY before they are added to the
 * position, and then looks for a platform to catch. With a platform held it runs stepOnPlatform.
 * Every tile check fills the shared cellBuffer with grid-snapped tile values, then picks a hit by
 * tile type in a fixed priority order, and subclasses react through empty hook methods. stage and
 * tileMap are set only by attachTo, so it must run before any movement, drawing or collision call.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;
import com.obvilio.engine.TileMap;
import com.obvilio.platform.Pendulum;
import com.obvilio.util.ResourceUtil;
import javax.microedition.lcdui.Graphics;

public class Actor {
    /**
     * 3072 is 3 pixels per tick squared with 10 fractional bits. It is static and not final, so
     * changing it changes applyGravity and startJump for every actor.
     */
    public static int GRAVITY = 3072;
    /**
     * Slot number given by attachTo. unregister, register and isInactive use it.
     */
    public int index;
    /**
     * Shared by all actors. Each actor built with a non-null sprite takes the current value as its
     * id base, then advances it by 1,000,000.
     */
    private static int nextIdBase = 0;
    public boolean attached = false;
    // positions, deltas and speeds are fixed point with 10 fractional bits
    public int posX;
    public int posY;
    public int deltaX;
    public int deltaY;
    public int speedX;
    public int speedY;
    /**
     * Added to speed once per tick before the clamp against maxSpeedX/maxSpeedY.
     */
    public int accelX;
    public int accelY;
    /**
     * Speed limits, applied only in the direction of the matching acceleration. loadFromBytes and
     * reset set both to 15360, which is 15 pixels per tick.
     */
    public int maxSpeedX;
    public int maxSpeedY;
    /**
     * Read from record byte 6 and passed to drawPose. reset clears it to zero.
     */
    public int group;
    /**
     * Kind code given to the constructor. turnToward reads it on the other actor.
     */
    protected int type;
    public boolean blocked = false;
    /**
     * Starts at the base from assignId and grows by one on every setFrame.
     */
    private int idCounter;
    /**
     * stateBits holds the raw pose word from loadFromBytes. moveStep copies it to prevStateBits
     * before each move.
     */
    public int stateBits, prevStateBits;
    /**
     * While non-null, moveStep rides this platform through stepOnPlatform and skips free motion.
     */
    Pendulum platform;
    /**
     * prevPosX/prevPosY hold the position from the start of the tick, which findPlatform needs to
     * test a crossing. platformIndex is the point index along the platform's path.
     */
    int prevPosY, prevPosX, platformIndex;
    /**
     * When true, steerOnPlatform may push the ridden platform. loadFromBytes and reset clear it.
     */
    boolean platformActive;
    public boolean onGround, facingRight, onScreen, prevOnGround;
    /**
     * loops chooses whether advanceFrame wraps or holds the last frame. hasLargeBox is derived
     * from the top four bits of flags. animEnded is set when a pass ends and cleared by setFrame.
     */
    protected boolean loops, hasLargeBox, animEnded;
    
    /**
     * blinkTimer counts down in draw. flags is the full pose word: the low 16 bits are the pose,
     * bit 31 mirrors horizontally and bit 30 flips vertically.
     */
    protected int blinkTimer, flags;
    /**
     * Number of frames in the current pose, taken from getPoseLength.
     */
    protected short frameDuration;
    /**
     * Box edges in whole pixels relative to posX >> 10 and posY >> 10, already mirrored to match
     * flags.
     */
    protected int boxLeft, boxRight, boxTop, boxBottom, frameIndex;
    /**
     * Attack box read by touchesActor mode 1. While all are zero, that check returns false.
     */
    protected int attackLeft, attackRight, attackTop, attackBottom;
    public int drawLayer;
    protected ActorSprite spriteData;
    protected GameController scene;
    protected ActorManager stage;
    protected TileMap tileMap;
    /**
     * Scratch list of 16 entries reused by the wall and landing scans. Each scan clears it first,
     * so one scan's hits are gone after the next scan.
     */
    HitList cellBuffer = new HitList(16);
    public int frameNo;
    public boolean jumping = false;
    /**
     * Animation code that startJump passes to enterState.
     */
    public int jumpFrame = 0;

    /**
     * Walks the stage's Pendulums in array order and takes the first active one whose collides
     * test reports a crossing on the segment from the previous to the current pixel position. It
     * snaps posY to the hit's y, keeps the hit's path index and stops all motion. posX is left as
     * it is. Returns true only when a platform was caught.
     */
    private final boolean findPlatform() {
        int myPosY, myPosX, myPrevY, myPrevX;

        myPosX = posX;
        myPosY = posY;
        myPrevY = prevPosY;
        myPrevX = prevPosX;
        // Knocked-out actors never catch a platform.
        if (isKnockedOut()) {
            return false;
        }
        Pendulum[] platforms = stage.getParticles();
        int count = platforms.length;
        for (int i = 0; i < count; i++) {
            Pendulum p = platforms[i];
            // collides works in whole pixels, so the 10 fractional bits are shifted off every
            // coordinate.
            if (!p.active || !p.collides(myPosX >> 10, myPosY >> 10, myPrevX >> 10, myPrevY >> 10, 0, 0)) {
                continue;
            }
            int[] hit = p.getHitPoint();
            // hit[0] is a pixel y and is shifted back into fixed point. hit[1] is the path index
            // used later by stepOnPlatform.
            posY = hit[0] << 10;
            platformIndex = hit[1];
            platform = p;
            // The actor starts riding from rest, with enterState(0) and zero speed.
            resetMotion();
            return true;
        }
        return false;
    }

    /**
     * Calls enterState(0) before clearing both speeds, so a subclass's enterState sees the old
     * speeds.
     */
    public void resetMotion() {
        enterState(0);
        speedX = 0;
        speedY = 0;
    }

    /**
     * Runs when the actor leaves a platform's path. It returns to state 0 only if the actor is
     * already stopped, then resumes and drops the platform.
     */
    protected final void settle() {
        if (speedX == 0 && speedY == 0) {
            enterState(0);
        }
        releasePlatform();
    }

    /**
     * Uses the same speed integration and one-sided clamping as updateFree, but the horizontal
     * step becomes a move along the platform's path, and the actor is placed exactly on the
     * resulting path point. Vertical speed still builds up, yet the new posY comes from the path,
     * not from speedY.
     */
    protected final void stepOnPlatform() {
        deltaX = speedX;
        deltaY = speedY;
        speedX += accelX;
        if (accelX > 0 && speedX > maxSpeedX) {
            speedX = maxSpeedX;
        }
        if (accelX < 0 && speedX < -maxSpeedX) {
            speedX = -maxSpeedX;
        }
        speedY += accelY;
        if (accelY > 0 && speedY > maxSpeedY) {
            speedY = maxSpeedY;
        }
        if (accelY < 0 && speedY < -maxSpeedY) {
            speedY = -maxSpeedY;
        }
        // deltaX >> 10 is this tick's whole-pixel step, using the speed from before acceleration.
        // For example, deltaX 4096 is 4 pixels, which projectX turns into a change of path index.
        int di = platformIndex + platform.projectX(deltaX >> 10);
        int[] pt = platform.pointAt(di);
        int myPosX = pt[0] << 10;
        int myposY0 = pt[1] << 10;
        Math.abs(myPosX - posX);
        // The deltas are rewritten to the real displacement to the path point, so anything that
        // reads deltaX or deltaY afterwards sees the actual movement.
        deltaX = myPosX - posX;
        deltaY = myposY0 - posY;
        posX += deltaX;
        posY += deltaY;
        if (platform != null) {
            // If the new index is still on the path, the actor stays grounded there. Otherwise
            // settle releases the platform and onGround turns false, so the next moveStep uses
            // free motion.
            if (platform.inRange(di)) {
                platformIndex = di;
                prevOnGround = onGround;
                onGround = true;
                // steerOnPlatform looks only at the sign of the new platformIndex: negative,
                // positive or zero.
                steerOnPlatform(platformIndex);
                return;
            }
            settle();
            prevOnGround = onGround;
            onGround = false;
            return;
        }
            System.out.println("ERROR at Actor :: stepForStandPlatForm ()");
    }

    /**
     * Returns true for exactly eight codes: 1, 4, 5, 6, 8, 9, 40 and 50. Every other value returns
     * false.
     */
    public final boolean isBlockingState(int t) {
        switch (t) {
            case 1:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 40:
            case 50:
                return true;
            default:
                return false;
        }
    }

    /**
     * Acts only when platformActive is set and the platform is pausable. It pauses the platform,
     * then changes its velocity in steps of 512 or 2048, capped at ±2048, depending on the
     * platform's angle. A zero direction resumes the platform instead.
     */
    private void steerOnPlatform(int direction) {
        if (platformActive && platform.pausable) {
            platform.pause();
            // For a negative direction below angle 120, velocity grows by 512 per call (1024
            // becomes 1536), and once it is 2048 or more it is set to 2048. From angle 120 up, a
            // positive velocity is cut by 2048 with a floor of 0, then negated when the angle is
            // past 135.
            if (direction < 0) {
                if (platform.angle < 120) {
                    if (platform.velocity < 2048) {
                        platform.velocity += 512;
                    } else {
                        platform.velocity = 2048;
                    }
                } else if (platform.velocity >= 0) {
                    if (platform.velocity > 0) {
                        platform.velocity -= 2048;
                        if (platform.velocity < 0) {
                            platform.velocity = 0;
                        }
                        if (platform.angle > 135) {
                            platform.velocity = -platform.velocity;
                        }
                    }
                }
            } else if (direction > 0) {
                if (platform.angle > 60) {
                    if (platform.velocity > -2048) {
                        platform.velocity -= 512;
                    } else {
                        platform.velocity = -2048;
                    }
                } else if (platform.velocity <= 0) {
                    if (platform.velocity < 0) {
                        platform.velocity += 2048;
                        if (platform.velocity > 0) {
                            platform.velocity = 0;
                        }
                        if (platform.angle < 45) {
                            platform.velocity = -platform.velocity;
                        }
                    }
                }
            } else {
                // Undoes the pause made a few lines above.
                platform.resume();
            }
        }
    }

    /**
     * With a null sprite it returns before assignId, so idCounter stays 0 and nextIdBase does not
     * move.
     */
    public Actor(int kind, ActorSprite sprite) {
        type = kind;
        spriteData = sprite;
        if (spriteData == null) {
            return;
        }
        attached = false;
        assignId();
    }

    /**
     * Takes a kind-42 object from the stage (createActor builds kind 42 as Coin) and puts it half
     * a sub-cell right of and above (tx, ty) in pixels. prevPosY is set equal to posY so the first
     * platform check does not see a fall from an old height.
     */
    public final void spawnEffect(int tx, int ty, boolean right, int vy) {
        Coin effect = (Coin) stage.findObject(42, -1);
        effect.posX = (tx + tileMap.subCols / 2) << 10;
        effect.posY = (ty - tileMap.subRows / 2) << 10;
        effect.prevPosY = effect.posY;
        effect.thrownRight = right;
        effect.speedY = vy;
    }

    /**
     * Maps the numeric kind to a subclass. Kinds 32 to 34 share ItemSprite, 37 and 38 share
     * Projectile, and any kind not listed gets a plain Actor.
     */
    public static final Actor createActor(int kind, ActorSprite sprite) {
        switch (kind) {
            case 0:
                return new GameLevel(kind, sprite);
            case 1:
                return new PlayerActor(kind, sprite);
            case 3:
                return new ShieldedPlayerActor(kind, sprite);
            case 2:
                return new ThrowingPlayerActor(kind, sprite);
            case 4:
                return new Hero(kind, sprite);
            case 5:
                return new Walker(kind, sprite);
            case 31:
                return new FastWalker(kind, sprite);
            case 6:
                return new PatrolEnemy(kind, sprite);
            case 8:
                return new BobbingEnemy(kind, sprite);
            case 9:
                return new PatrolMover(kind, sprite);
            case 10:
                return new Anchor(kind, sprite);
            case 11:
                return new ThrownShot(kind, sprite);
            case 13:
                return new Floater(kind, sprite);
            case 14:
                return new Dropper(kind, sprite);
            case 15:
                return new ChaserSprite(kind, sprite);
            case 62:
                return new DropSprite(kind, sprite);
            case 64:
                return new StaticSprite(kind, sprite);
            case 32:
            case 33:
            case 34:
                return new ItemSprite(kind, sprite);
            case 24:
                return new GoalSprite(kind, sprite);
            case 35:
                return new TriggerSwitch(kind, sprite);
            case 63:
                return new FollowSprite(kind, sprite);
            case 70:
                return new Shooter(kind, sprite);
            case 72:
                return new OrbitRing(kind, sprite);
            case 37:
            case 38:
                return new Projectile(kind, sprite);
            case 42:
                return new Coin(kind, sprite);
            case 43:
                return new Spawner(kind, sprite);
            case 50:
                return new ItemBlock(kind, sprite);
            case 66:
                return new TriggerSprite(kind, sprite);
            case 75:
                return new LinkedTrigger(kind, sprite);
            case 69:
                return new Rope(kind, sprite);
            case 7:
                return new EnemySprite(kind, sprite);
            case 26:
                return new SlidingPlatform(kind, sprite);
            case 74:
                return new SpikeTrap(kind, sprite);
            case 71:
                return new IdleSprite(kind, sprite);
            case 54:
                return new KeyWaitSprite(kind, sprite);
            default:
                return new Actor(kind, sprite);
        }
    }

    /**
     * Returns 37 when the tile map's palette index is 1, and 38 for any other palette.
     */
    public final int pickMoveAnim() {
        int palette = tileMap.getPaletteIndex();
        if (palette == 1) {
            return 37;
        }
        return 38;
    }

    /**
     * Takes an object of the given kind from the stage and places it at pixel (tx, ty). prevPosY
     * follows posY so no crossing is seen from a stale height.
     */
    public final Actor spawnActor(int kind, int tx, int ty) {
        Actor slot = stage.findObject(kind, -1);
        slot.posX = tx << 10;
        slot.posY = ty << 10;
        slot.prevPosY = slot.posY;
        return slot;
    }

    /**
     * Reads one placement record: a two-byte x at offset 1, a two-byte y at offset 3 (both
     * pixels), the pose and flip byte at offset 5 and the group at offset 6. Byte 0 is not read
     * here. It then resets motion and animation state the same way reset does and always returns
     * true.
     */
    public boolean loadFromBytes(byte[] data) {
        posX = (ResourceUtil.readInt(data, 1, 2)) << 10;
        posY = (ResourceUtil.readInt(data, 3, 2)) << 10;
        // The byte is signed, so values above 127 become negative groups.
        group = data[6];
        // The low six bits are the pose. Bit 7 becomes bit 31 (horizontal mirror) and bit 6
        // becomes bit 30 (vertical flip), the layout setFrame reads. For example, byte 0x85 gives
        // pose 5 mirrored.
        int flagBits = data[5] & 63;
        if ((data[5] & 128) != 0) {
            flagBits |= Integer.MIN_VALUE;
        }
        if ((data[5] & 64) != 0) {
            flagBits |= 1073741824;
        }
        stateBits = flagBits;
        facingRight = true;
        // Must run before any collision, because it fills the box edges that every tile check
        // reads.
        setFrame(flagBits);
        deltaX = (deltaY = 0);
        speedX = (speedY = 0);
        accelX = 0;
        jumping = false;
        maxSpeedX = (maxSpeedY = 15360);
        blinkTimer = 0;
        onGround = true;
        loops = true;
        blocked = false;
        releasePlatform();
        prevPosY = posY;
        prevPosX = posX;
        platformActive = false;
        return true;
    }

    /**
     * Resumes the platform before dropping the reference, so a platform paused by steerOnPlatform
     * is not left paused.
     */
    public final void releasePlatform() {
        if (platform != null) {
            platform.resume();
            platform = null;
        }
    }

    /**
     * Moves the actor to the origin, clears motion and group, and shows pose 0 facing right with
     * no flips.
     */
    public void reset() {
        prevPosX = (prevPosY = (posX = (posY = 0)));
        deltaX = (deltaY = (speedX = (speedY = (group = 0))));
        accelX = 0;
        maxSpeedY = 15360;
        maxSpeedX = 15360;
        jumping = false;
        blinkTimer = 0;
        onGround = true;
        loops = true;
        blocked = false;
        facingRight = true;
        // posY is already zero here, so both previous coordinates stay zero.
        prevPosX = (prevPosY = posY);
        releasePlatform();
        platformActive = false;
        // Pose 0 with no flip bits matches the facingRight = true set above.
        setFrame(0);
    }

    /**
     * Binds the actor to its stage slot and caches the stage's host and tile map. Returns this so
     * a call can be chained.
     */
    public final Actor attachTo(ActorManager stage, int idx) {
        this.index = idx;
        this.attached = true;
        this.stage = stage;
        this.scene = stage.host;
        tileMap = stage.getRenderer();
        return this;
    }

    /**
     * Both methods pass this actor's slot index to the stage.
     */
    public void unregister() {
        stage.removeObject(index);
    }

    public void register() {
        stage.releaseObject(index);
    }

    /**
     * Stores the whole word, then fills the box and timing for the pose in the low 16 bits. If
     * that pose is above getPoseCount, it returns after updating flags and frameNo but keeps the
     * old box and timing. Horizontal mirroring swaps and negates the x edges, so bounds -4..10
     * become -10..4. Vertical flipping does the same to the y edges.
     */
    private final void setFrame(int value) {
        flags = value;
        frameNo = value & 65535;
        if (frameNo < 0 || frameNo > spriteData.getPoseCount()) {
            return;
        }
        if ((flags & Integer.MIN_VALUE) == 0) {
            boxLeft = spriteData.poseBoundsX[frameNo];
            boxRight = spriteData.poseBoundsY[frameNo];
        } else {
            boxLeft = -spriteData.poseBoundsY[frameNo];
            boxRight = -spriteData.poseBoundsX[frameNo];
        }
        if ((flags & 1073741824) == 0) {
            boxTop = spriteData.poseBoundsW[frameNo];
            boxBottom = spriteData.poseBoundsH[frameNo];
        } else {
            boxTop = -spriteData.poseBoundsH[frameNo];
            boxBottom = -spriteData.poseBoundsW[frameNo];
        }
        frameDuration = spriteData.getPoseLength(frameNo);
        frameIndex = 0;
        animEnded = false;
        // -268435456 masks the top four bits, which include both flip bits, so any flipped pose
        // also sets hasLargeBox.
        hasLargeBox = (flags & -268435456) != 0;
        bumpId();
    }

    /**
     * Adds bit 31 when facing left. It calls setFrame only when the resulting word differs, so
     * asking again for the running animation does not restart it.
     */
    public void setAnimation(int value) {
        if (spriteData == null) {
            return;
        }
        if (facingRight) {
            if (flags != value) {
                setFrame(value);
            }
        } else if (flags != (value | Integer.MIN_VALUE)) {
            setFrame(value | Integer.MIN_VALUE);
        }
    }

    /**
     * Re-applies the current pose with bit 30 set, plus bit 31 when facing left. Any other high
     * bits of flags are dropped, and the animation restarts from frame 0.
     */
    public final void flipFacing() {
        if (facingRight) {
            setFrame(frameNo | 1073741824);
        } else {
            setFrame(frameNo | Integer.MIN_VALUE | 1073741824);
        }
    }

    /**
     * With frameDuration 3, frameIndex goes 0, 1, 2, then reaches 3 and either wraps to 0 or steps
     * back to 2 to hold the last frame. animEnded is set in both cases and stays set until
     * setFrame.
     */
    public final void advanceFrame() {
        frameIndex++;
        if (frameIndex >= frameDuration) {
            if (loops) {
                frameIndex = 0;
            } else {
                frameIndex--;
            }
            animEnded = true;
        }
    }

    public void update() {
        moveStep();
    }

    /**
     * The previous position is saved before any movement, so findPlatform sees this tick's whole
     * path from prevPos to the new position.
     */
    protected final void moveStep() {
        advanceFrame();
        prevPosY = posY;
        prevPosX = posX;
        prevStateBits = stateBits;
        if (platform == null) {
            updateFree();
            // Runs after the free move so a platform crossed during this tick is caught at once.
            checkPlatform();
        } else {
            stepOnPlatform();
        }
    }

    /**
     * Moves by speed and acceleration alone, with no tiles, platforms or speed limits.
     */
    protected final void applyMotion() {
        advanceFrame();
        prevPosY = posY;
        prevPosX = posX;
        // Displacement uses the speed from before this tick's acceleration, the same order as
        // updateFree.
        deltaX = speedX;
        deltaY = speedY;
        speedX += accelX;
        speedY += accelY;
        posX += deltaX;
        posY += deltaY;
    }

    /**
     * The result of findPlatform is discarded. Callers can test platform for null instead.
     */
    public final void checkPlatform() {
        findPlatform();
    }

    /**
     * Speed is clamped only in the direction of its acceleration, so with accelX 0 a speedX above
     * maxSpeedX is kept. The displacement comes from the speed before acceleration, and collisions
     * may shorten it before it is added to the position.
     */
    public final void updateFree() {
        deltaX = speedX;
        deltaY = speedY;
        speedX += accelX;
        if (accelX > 0 && speedX > maxSpeedX) {
            speedX = maxSpeedX;
        }
        if (accelX < 0 && speedX < -maxSpeedX) {
            speedX = -maxSpeedX;
        }
        speedY += accelY;
        if (accelY > 0 && speedY > maxSpeedY) {
            speedY = maxSpeedY;
        }
        if (accelY < 0 && speedY < -maxSpeedY) {
            speedY = -maxSpeedY;
        }
        // The collision checks may rewrite deltaX and deltaY. applyGravity here changes accelY,
        // which only affects next tick's speed because speedY is already updated.
        resolveCollisions();
        // Both hooks run after collisions and before the move, so overrides can still change
        // deltaX and deltaY.
        beforeMove();
        afterMove();
        posX += deltaX;
        posY += deltaY;
    }

    protected void beforeMove() {
    }

    protected void afterMove() {
    }

    /**
     * Landing is checked first, so the wall scans use the deltaY it may have shortened. The
     * right-wall check skips a leftward move and the left-wall check skips a rightward one, so
     * with deltaX 0 both run.
     */
    protected void resolveCollisions() {
        if (checkLanding()) {
            onLand();
        } else {
            onAir();
        }
        if (hitsRightWall()) {
            onRightWall();
        }
        if (hitsLeftWall()) {
            onLeftWall();
        }
    }

    protected void onLand() {
    }

    protected void onAir() {
    }

    protected void onRightWall() {
    }

    protected void onLeftWall() {
    }

    public void onTick() {
    }

    public void draw(Graphics g, int camX, int camY) {
        // while blinking, only every other frame is drawn
        if (blinkTimer != 0 && !(--blinkTimer > 0 && (blinkTimer & 1) != 0)) {
            return;
        }
        int sx = (posX >> 10) - camX;
        int sy = (posY >> 10) - camY;
        int dx, dy;
        // Horizontal culling against a 240-pixel width uses boundLeft and boundTop as the sprite's
        // left and right extents, negated and swapped when mirrored. The sprite counts as visible
        // while any part overlaps columns 0 to 240.
        if ((flags & Integer.MIN_VALUE) != 0) {
            dx = -spriteData.boundTop;
            dy = -spriteData.boundLeft;
        } else {
            dx = spriteData.boundLeft;
            dy = spriteData.boundTop;
        }
        if (sx + dy < 0 || sx + dx > 240) {
            onScreen = false;
            return;
        }
        // Vertical culling against a 320-pixel height uses boundRight and boundBottom the same
        // way, negated and swapped when flipped.
        if ((flags & 1073741824) != 0) {
            dx = -spriteData.boundBottom;
            dy = -spriteData.boundRight;
        } else {
            dx = spriteData.boundRight;
            dy = spriteData.boundBottom;
        }
        if (sy + dy < 0 || sy + dx > 320) {
            onScreen = false;
            return;
        }
        onScreen = true;
        // The full flags word goes to drawPose so it can apply the flips.
        spriteData.drawPose(g, sx, sy, flags, frameIndex, group);
    }

    /**
     * Takes a rectangle in pixels and compares it with this actor's body box. Edges are inclusive,
     * so a box spanning 10..20 overlaps a rectangle spanning 20..30. A box or rectangle with zero
     * width or height never overlaps.
     */
    public final boolean overlaps(int tx, int ty, int tx2, int ty2) {
        if (boxLeft == boxRight || boxTop == boxBottom || tx == tx2 || ty == ty2) {
            return false;
        }
        int cx = (posX >> 10) + boxLeft;
        int cx2 = (posX >> 10) + boxRight;
        int cy = (posY >> 10) + boxTop;
        int cy2 = (posY >> 10) + boxBottom;
        return cx2 >= tx && cx <= tx2 && cy2 >= ty && cy <= ty2;
    }

    /**
     * Mode 0 tests this actor's body box and mode 1 its attack box against r's body box. Any other
     * mode leaves all edges zero and returns false.
     */
    protected final boolean touchesActor(Actor r, int mode) {
        int lx = 0;
        int rx = 0;
        int top = 0;
        int my = 0;
        if (mode == 0) {
            lx = boxLeft;
            rx = boxRight;
            top = boxTop;
            my = boxBottom;
        } else if (mode == 1) {
            lx = attackLeft;
            rx = attackRight;
            top = attackTop;
            my = attackBottom;
        }
        if (lx == rx || top == my) {
            return false;
        }
        lx = lx + (posX >> 10);
        rx = rx + (posX >> 10);
        return r.overlaps(lx, top + (posY >> 10), rx, my + (posY >> 10));
    }

    /**
     * Indexes at or past ActorManager.objectSlots count as inactive.
     */
    public final boolean isInactive() {
        if (index >= ActorManager.objectSlots) {
            return true;
        }
        return false;
    }

    /**
     * The result is in posX's fixed-point units. With offset 3072 it returns posX - 2048 when
     * hasLargeBox is set, and posX - 1024 otherwise.
     */
    public int getFrontX(int myOffsetX2) {
        if (hasLargeBox) {
            return posX - (myOffsetX2 * 2) / 3;
        }
        return posX - myOffsetX2 / 3;
    }

    /**
     * Example: an offset of 4096 gives posY - 2048.
     */
    public int getHeadY(int myOffsetY2) {
        return posY - (myOffsetY2 / 2);
    }

    public void drawExtras(Graphics g) {
    }

    /**
     * Moving prevPosY too keeps findPlatform from treating the jump in height as a fall through a
     * platform.
     */
    public final void setY(int y) {
        posY = y;
        prevPosY = posY;
    }

    /**
     * Ids are spaced 1,000,000 apart, leaving room for the per-pose increments made by bumpId.
     */
    private final void assignId() {
        idCounter = nextIdBase;
        nextIdBase += 1000000; // 1e6
    }

    private final void bumpId() {
        idCounter++;
    }

    /**
     * Default hooks: not knocked out and not blinking. findPlatform checks isKnockedOut.
     */
    protected boolean knockOut() {
        return false;
    }

    protected boolean isKnockedOut() {
        return false;
    }

    protected boolean isBlinking() {
        return false;
    }

    /**
     * Runs only when not moving right. It snaps the box's left-edge column, now and after the
     * move, to the sub-cell grid, then collects cells from the current column leftward to the
     * destination column. The rows run from 2 pixels below the box top to 2 pixels above its
     * bottom, so tiles that only touch the corners do not count as walls. Integer division
     * truncates toward zero, so with subCols 8 an edge at 21 snaps to 16.
     */
    protected final boolean hitsLeftWall() {
        if (deltaX > 0) {
            return false;
        }
        int left = (posX >> 10) + boxLeft;
        int right = (posX + deltaX >> 10) + boxLeft;
        left = left / tileMap.subCols * tileMap.subCols;
        right = right / tileMap.subCols * tileMap.subCols;
        int top2 = posY + deltaY >> 10;
        top2 = ((top2 += boxTop) + 2) / tileMap.subRows * tileMap.subRows;
        int bottom = posY + deltaY >> 10;
        bottom = ((bottom += boxBottom) - 2) / tileMap.subRows * tileMap.subRows;
        // The buffer is shared by every scan, so it must be cleared before it is refilled.
        cellBuffer.clear();
        for (int y = top2; y <= bottom; y += tileMap.subRows) {
            for (int x = left; x >= right; x -= tileMap.subCols) {
                int value = tileMap.getTileAt(x, y);
                cellBuffer.add(x, y, value);
            }
        }
        return handleLeftHit(cellBuffer);
    }

    /**
     * Checks tile types in priority order 1, 40, 5, 6, 4, and only the first type present is
     * handled. clipLeft stops horizontal motion at that tile before onLeftHit is told, and type 6
     * also turns the actor to face left.
     */
    protected boolean handleLeftHit(HitList tiles) {
        if (clipLeft(1, tiles)) {
            int targetIndex = tiles.indexOfType(1);
            onLeftHit(tiles.getX(targetIndex), tiles.getY(targetIndex),
                    tiles.getType(targetIndex));
            return true;
        }
        if (clipLeft(40, tiles)) {
            int targetIndex = tiles.indexOfType(40);
            onLeftHit(tiles.getX(targetIndex), tiles.getY(targetIndex),
                    tiles.getType(targetIndex));
            return true;
        }
        if (clipLeft(5, tiles)) {
            int targetIndex = tiles.indexOfType(5);
            onLeftHit(tiles.getX(targetIndex), tiles.getY(targetIndex),
                    tiles.getType(targetIndex));
            return true;
        }
        if (clipLeft(6, tiles)) {
            int targetIndex = tiles.indexOfType(6);
            onLeftHit(tiles.getX(targetIndex), tiles.getY(targetIndex),
                    tiles.getType(targetIndex));
            facingRight = false;
            return true;
        }
        if (clipLeft(4, tiles)) {
            int targetIndex = tiles.indexOfType(4);
            onLeftHit(tiles.getX(targetIndex), tiles.getY(targetIndex),
                    tiles.getType(targetIndex));
            return true;
        }
        return false;
    }

    /**
     * Zeroes speedX and sets deltaX to the move that puts the box's left edge on the tile's right
     * side (tile x + subCols), capped at 0 so a wall never pushes right. With subCols 8, a tile at
     * 16 and a left edge at 26, deltaX becomes -2048 and the edge stops at 24.
     */
    private boolean clipLeft(int type, HitList tiles) {
        int i = tiles.indexOfType(type);
        if (i >= 0) {
            int tx = tiles.getX(i);
            speedX = 0;
            deltaX = ((tx + tileMap.subCols << 10) - (posX + (boxLeft << 10)));
            if (deltaX > 0) {
                deltaX = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Mirror of hitsLeftWall for rightward or zero motion. Its rows start 5 pixels above the box
     * top instead of 2 below it.
     */
    protected final boolean hitsRightWall() {
        if (deltaX < 0) {
            return false;
        }
        int left = (posX >> 10) + boxRight;
        int right = (posX + deltaX >> 10) + boxRight;
        left = left / tileMap.subCols * tileMap.subCols;
        right = right / tileMap.subCols * tileMap.subCols;
        int top = posY + deltaY >> 10;
        top = ((top += boxTop - 5) + 0) / tileMap.subRows * tileMap.subRows;
        int bottom = posY + deltaY >> 10;
        bottom = ((bottom += boxBottom - 2) + 0) / tileMap.subRows * tileMap.subRows;
        cellBuffer.clear();
        for (int y = top; y <= bottom; y += tileMap.subRows) {
            for (int x = left; x <= right; x += tileMap.subCols) {
                int value = tileMap.getTileAt(x, y);
                cellBuffer.add(x, y, value);
            }
        }
        return handleRightHit(cellBuffer);
    }

    /**
     * Checks types 1, 40, 5 and 6 in that order. Unlike the left side, it does not clip speed or
     * displacement itself, and type 4 is not checked, so only onRightHit reacts.
     */
    protected boolean handleRightHit(HitList tiles) {
        int i = tiles.indexOfType(1);
        if (i >= 0) {
            onRightHit(tiles.getX(i), tiles.getY(i), tiles.getType(i));
            return true;
        }
        i = tiles.indexOfType(40);
        if (i >= 0) {
            onRightHit(tiles.getX(i), tiles.getY(i), tiles.getType(i));
            return true;
        }
        i = tiles.indexOfType(5);
        if (i >= 0) {
            onRightHit(tiles.getX(i), tiles.getY(i), tiles.getType(i));
            return true;
        }
        i = tiles.indexOfType(6);
        if (i >= 0) {
            onRightHit(tiles.getX(i), tiles.getY(i), tiles.getType(i));
            return true;
        }
        return false;
    }

    /**
     * Snaps the box's right-edge column and the row 2 pixels below the box top to the grid. It
     * asks extractSubMap for that cell with the arguments 2 and 2, and returns true if any
     * returned entry has a positive type.
     */
    public final boolean hasGroundBelow() {
        int topTile = (posY >> 10) + boxTop;
        int left2 = (posX >> 10) + boxRight;
        int leftTile = left2 / tileMap.subCols * tileMap.subCols;
        topTile = ((topTile += 2) + 0) / tileMap.subRows * tileMap.subRows;
        HitList hl = tileMap.extractSubMap(leftTile, topTile, 2, 2);
        for (int i = 0; i < hl.count; i++) {
            if (hl.getType(i) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * stepX is 0, so scanTiles walks one column: the cell just left of the box's left edge, from 2
     * pixels below the top to 2 above the bottom. The right bound is not used. Any positive tile
     * gives true.
     */
    public final boolean hasCeilingAbove() {
        int touchL = (posX >> 10) + boxLeft;
        int left = (touchL - 2) / tileMap.subCols * tileMap.subCols;
        int right = touchL / tileMap.subCols * tileMap.subCols;
        int top = ((posY >> 10) + boxTop + 2) / tileMap.subRows * tileMap.subRows;
        int bottom = ((posY >> 10) + boxBottom - 2) / tileMap.subRows * tileMap.subRows;
        int[] tilePtr = {0};
        if (scanTiles(left, top, right, bottom, 0, tileMap.subRows, tilePtr)) {
            return true;
        }
        return false;
    }

    /**
     * Upward motion never lands. Otherwise it collects cells from the current left-edge column to
     * the right-edge column after the move, and from the current bottom row to the bottom row
     * after the move. onGround is saved to prevOnGround before it changes. When nothing is landed
     * on, gravity is switched on for the next tick.
     */
    protected boolean checkLanding() {
        if (deltaY < 0) {
            prevOnGround = onGround;
            onGround = false;
            return false;
        }
        int left = (posX >> 10) + boxLeft;
        left /= tileMap.subCols;
        left *= tileMap.subCols;
        int right = (posX + deltaX >> 10) + boxRight;
        right /= tileMap.subCols;
        right *= tileMap.subCols;
        int top = (posY >> 10) + boxBottom;
        top /= tileMap.subRows;
        top *= tileMap.subRows;
        int bottom = (posY + deltaY >> 10) + boxBottom;
        bottom /= tileMap.subRows;
        bottom *= tileMap.subRows;
        prevOnGround = onGround;
        cellBuffer.clear();
        for (int x = left; x <= right; x += tileMap.subCols) {
            for (int y = top; y <= bottom; y += tileMap.subRows) {
                int tile = tileMap.getTileAt(x, y);
                cellBuffer.add(x, y, tile);
            }
        }
        if (handleLanding(cellBuffer)) {
            onGround = true;
            return true;
        }
        applyGravity();
        onGround = false;
        return false;
    }

    /**
     * Tries tile types in order 1, 9, 50, 5, 6, 4, 40. For each type only the index from
     * indexOfType is tested, and only if the tile's span [x, x + subCols] overlaps the box
     * horizontally, with edges inclusive. An empty list counts as landing.
     */
    protected boolean handleLanding(HitList tiles) {
        if (tiles.count <= 0) {
            return true;
        }
        int i = tiles.indexOfType(1);
        if (i >= 0) {
            int tx = tiles.getX(i);
            int boxLeft2 = posX >> 10;
            if (tx <= boxLeft2 + boxRight && tx + tileMap.subCols >= boxLeft2 + boxLeft) {
                int tyT = tiles.getY(i);
                int txT = tiles.getX(i);
                // Sets deltaY so the box bottom ends 1 pixel below the tile's y. With a tile at y
                // 64 and the bottom at 60, dy is 5120 (5 pixels) and the bottom lands at 65,
                // inside that row, so next tick's scan starts on the same row. Types 1 and 9 snap
                // even when this pulls the actor upward.
                int dy = (tyT + 1 << 10) - (posY + (boxBottom << 10));
                onHitTile(txT, tyT, tiles.getType(i));
                deltaY = dy;
                onGround = true;
                return true;
            }
        }
        i = tiles.indexOfType(9);
        if (i >= 0) {
            int tx = tiles.getX(i);
            int boxLeft2 = posX >> 10;
            if (tx <= boxLeft2 + boxRight && tx + tileMap.subCols >= boxLeft2 + boxLeft) {
                int tyT = tiles.getY(i);
                int txT = tiles.getX(i);
                int dy = 0 + ((tyT + 1 << 10) - (posY + (boxBottom << 10)));
                onHitTile(txT, tyT, tiles.getType(i));
                deltaY = dy;
                onGround = true;
                return true;
            }
        }
        i = tiles.indexOfType(50);
        if (i >= 0) {
            int tx = tiles.getX(i);
            int boxLeft2 = posX >> 10;
            if (tx <= boxLeft2 + boxRight && tx + tileMap.subCols >= boxLeft2 + boxLeft) {
                int tyT = tiles.getY(i);
                int txT = tiles.getX(i);
                int dy = 0 + ((tyT + 1 << 10) - (posY + (boxBottom << 10)));
                // A negative dy means the bottom is already more than a pixel past the tile's top.
                // This type then refuses to land and halts vertical motion for the tick. Types 5,
                // 6 and 4 behave the same way.
                if (dy < 0) {
                    onGround = false;
                    deltaY = 0;
                    return false;
                }
                onHitTile(txT, tyT, tiles.getType(i));
                deltaY = dy;
                onGround = true;
                return true;
            }
        }
        i = tiles.indexOfType(5);
        if (i >= 0) {
            int tx = tiles.getX(i);
            int boxLeft2 = posX >> 10;
            if (tx <= boxLeft2 + boxRight && tx + tileMap.subCols >= boxLeft2 + boxLeft) {
                int tyT = tiles.getY(i);
                int txT = tiles.getX(i);
                int dy = 0 + ((tyT + 1 << 10) - (posY + (boxBottom << 10)));
                if (dy < 0) {
                    onGround = false;
                    deltaY = 0;
                    return false;
                }
                onHitTile(txT, tyT, tiles.getType(i));
                deltaY = dy;
                onGround = true;
                return true;
            }
        }
        i = tiles.indexOfType(6);
        if (i >= 0) {
            int ty = tiles.getY(i);
            int tx = tiles.getX(i);
            // A type 6 tile whose getTileIndex is negative is not landed on.
            boolean hole = isHazardTile(tx, ty, 6);
            int boxLeft3 = posX >> 10;
            if (tx <= boxLeft3 + boxRight && tx + tileMap.subCols >= boxLeft3 + boxLeft && !hole) {
                int tyT = tiles.getY(i);
                int txT = tiles.getX(i);
                int dy = 0 + ((tyT + 1 << 10) - (posY + (boxBottom << 10)));
                if (dy < 0) {
                    onGround = false;
                    deltaY = 0;
                    return false;
                }
                onHitTile(txT, tyT, tiles.getType(i));
                deltaY = dy;
                onGround = true;
                return true;
            }
        }
        i = tiles.indexOfType(4);
        if (i >= 0) {
            int tx = tiles.getX(i);
            int boxLeft2 = posX >> 10;
            if (tx <= boxLeft2 + boxRight && tx + tileMap.subCols >= boxLeft2 + boxLeft) {
                int tyT = tiles.getY(i);
                int txT = tiles.getX(i);
                int dy = 0 + ((tyT + 1 << 10) - (posY + (boxBottom << 10)));
                if (dy < 0) {
                    onGround = false;
                    deltaY = 0;
                    return false;
                }
                onHitTile(txT, tyT, tiles.getType(i));
                deltaY = dy;
                onGround = true;
                return true;
            }
        }
        i = tiles.indexOfType(40);
        if (i >= 0) {
            int ty = tiles.getY(i);
            int tx = tiles.getX(i);
            int boxLeft3 = posX >> 10;
            if (tx <= boxLeft3 + boxRight && tx + tileMap.subCols >= boxLeft3 + boxLeft) {
                // Type 40 only reports the hit. The actor keeps falling and deltaY is unchanged.
                onHitTile(tx, ty, tiles.getType(i));
                onGround = false;
                return false;
            }
        }
        return false;
    }

    /**
     * Runs only for upward or zero vertical motion while not blocked. It collects cells across the
     * box's columns at the destination x, going upward from the current top row to the top row
     * after the move, and passes them to handleFloorHits, which returns false by default. Either
     * way it sets gravity for the next tick.
     */
    protected boolean handleCeiling() {
        if (deltaY > 0 || blocked) {
            return false;
        }
        int left = (posX + deltaX >> 10) + boxLeft;
        int right = (posX + deltaX >> 10) + boxRight;
        left = left / tileMap.subCols * tileMap.subCols;
        right = right / tileMap.subCols * tileMap.subCols;
        int top = posY >> 10;
        top = ((top += boxTop) + 0) / tileMap.subRows * tileMap.subRows;
        int bottom = posY + deltaY >> 10;
        bottom = ((bottom += boxTop) + 0) / tileMap.subRows * tileMap.subRows;
        cellBuffer.clear();
        for (int x = left; x <= right; x += tileMap.subCols) {
            for (int y = top; y >= bottom; y -= tileMap.subRows) {
                int value = tileMap.getTileAt(x, y);
                cellBuffer.add(x, y, value);
            }
        }
        if (handleFloorHits(cellBuffer)) {
            applyGravity();
            return true;
        }
        applyGravity();
        return false;
    }

    protected void onHitTile(int tileX, int tileY, int type) {
    }

    /**
     * Looks up another object through findOtherObject. Only if its type is 4 or 5 does this actor
     * face it and enter animCode. When both x positions are equal, the facing is unchanged. A null
     * result does nothing.
     */
    protected final void turnToward(int animCode) {
        Actor target = stage.findOtherObject(this, true);
        if (target == null) {
            return;
        }
        switch (target.type) {
            case 4:
            case 5:
                if (posX < target.posX) {
                    facingRight = true;
                } else if (posX > target.posX) {
                    facingRight = false;
                }
                enterState(animCode);
                break;
        }
    }

    protected void onRightHit(int tileX, int tileY, int type) {
    }

    protected void onLeftHit(int tileX, int tileY, int type) {
    }

    protected boolean handleFloorHits(HitList tiles) {
        return false;
    }

    /**
     * Scans one row (stepX non-zero, along startY) or one column (stepX zero, along startX) from
     * start to end inclusive. It writes the coordinate of the first solid cell to out[0] and
     * returns true. With both steps zero and startY at or before endY, the same cell is tested
     * over and over unless it is solid.
     */
    protected final boolean scanTiles(int startX, int startY, int endX, int endY,
                                      int stepX, int stepY, int[] out) {
        if (stepX != 0) {
            if (stepX < 0) {
                for (int x = startX; x >= endX; x += stepX) {
                    if (!isSolidTile(tileMap.getTileAt(x, startY))) {
                        continue;
                    }
                    out[0] = x;
                    return true;
                }
            } else {
                for (int x = startX; x <= endX; x += stepX) {
                    if (!isSolidTile(tileMap.getTileAt(x, startY))) {
                        continue;
                    }
                    out[0] = x;
                    return true;
                }
            }
        } else {
            if (stepY < 0) {
                for (int y = startY; y >= endY; y += stepY) {
                    if (!isSolidTile(tileMap.getTileAt(startX, y))) {
                        continue;
                    }
                    out[0] = y;
                    return true;
                }
            } else {
                for (int y = startY; y <= endY; y += stepY) {
                    if (!isSolidTile(tileMap.getTileAt(startX, y))) {
                        continue;
                    }
                    out[0] = y;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any positive tile value counts as solid, and 0 or below as empty.
     */
    protected final boolean isSolidTile(int t) {
        return t > 0;
    }

    protected void enterState(int animCode) {
    }

    /**
     * True only for type 6 tiles whose tileMap.getTileIndex is negative.
     */
    protected final boolean isHazardTile(int x, int y, int tile) {
        return tile == 6 && tileMap.getTileIndex(x, y) < 0;
    }

    /**
     * Sets acceleration, not speed, so the pull shows up in the next speed update.
     */
    public void applyGravity() {
        accelY = GRAVITY;
    }

    /**
     * The cast requires the stage's focus to be a GameLevel, which createActor builds for kind 0.
     */
    public final GameLevel getLevel() {
        return (GameLevel) stage.getFocus();
    }

    /**
     * The four edges are the box edges in whole pixels at the current position.
     */
    public final int getRightX() {
        return (posX >> 10) + boxRight;
    }

    public final int getLeftX() {
        return (posX >> 10) + boxLeft;
    }

    public final int getTopY() {
        return (posY >> 10) + boxTop;
    }

    public final int getBottomY() {
        return (posY >> 10) + boxBottom;
    }

    protected int getDeltaX() {
        return deltaX;
    }

    protected int getDeltaY() {
        return deltaY;
    }

    /**
     * Despite their names, tx holds the level's x and ty this actor's x, both in pixels. The actor
     * jumps toward the side it is on relative to the level x plus half a sub-cell.
     */
    public final void startJump() {
        int tx, ty;
        tx = getLevel().posX >> 10;
        ty = posX >> 10;
        enterState(jumpFrame);
        // -60 << 8 is -15360, which is -15 pixels per tick, the same size as the default
        // maxSpeedY.
        speedY = -60 << 8;
        accelY = GRAVITY;
        jumping = true;
        // With a level x of 100 and subCols 16 the dividing line is 108. An actor at 100 gets
        // speedX -2048 (-2 pixels per tick). Only an actor exactly at 108 gets zero.
        if (ty < tx + tileMap.subCols / 2) {
            speedX = -8 << 8;
        } else if (ty == tx + tileMap.subCols / 2) {
            speedX = 0;
        } else {
            speedX = 8 << 8;
        }
    }
}
