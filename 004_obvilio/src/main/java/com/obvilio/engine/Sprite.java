/*
 * Base game object that keeps fixed-point motion, animation timing, hitboxes, screen culling, tile
 * collision and helpers that spawn other objects. create picks a subclass by type; attachTo then
 * binds the sprite to a MapScene and its tile map, and must run before any method that touches
 * stage, assets or tileMap. load, reset, resetAt, resetDefault or init set the starting state, and
 * each calls setFrame except resetDefault, which does so only when animTick is at most zero. step
 * integrates velocity into position and advances the animation, while the hit* checks rewrite
 * deltaX or deltaY so a move stops at a tile edge. Static trigger flags, the id counter and
 * MapScene.objects are shared by every sprite.
 */
package com.obvilio.engine;

import com.obvilio.game.Actor;
import com.obvilio.game.EnemyFighter;
import com.obvilio.game.GameScreen;
import com.obvilio.game.Hero;
import com.obvilio.game.PlayerCar;
import com.obvilio.game.PlayerSprite;

import javax.microedition.lcdui.Graphics;

public class Sprite {
    /**
     * Each constructed sprite takes the next block of a million ids, and bumpId counts frame
     * changes inside that block, so ids of different sprites stay distinct until one sprite
     * changes frame a million times.
     */
    private static int globalCount = 0;

    public int slot;
    public int type;
    public int facing;

    public boolean visible;

    // Positions and velocities are fixed-point values with 10 fractional bits.
    public int posX;
    public int posY;
    /**
     * Movement applied in the current step; the wall, ground and ceiling checks overwrite it so
     * the box stops at a tile edge.
     */
    public int deltaX;
    public int deltaY;
    public int velX;
    public int velY;
    /**
     * Added to velocity every step; the maxVel caps are applied only in the direction the
     * acceleration pushes.
     */
    public int accelX;
    public int accelY;
    public int maxVelX;
    public int maxVelY;

    public int direction;
    /**
     * Raw value last passed to setFrame: the low 16 bits hold the frame index and bits 31 and 30
     * the horizontal and vertical flips.
     */
    protected int flags;
    public int frame;
    protected int flipBits;
    protected short frameLength;
    protected int animTick;
    protected boolean animDone;

    protected int frameCount;

    /**
     * Hitbox edges in pixels relative to the position, refreshed and mirrored by setFrame; a box
     * with zero width or height never collides.
     */
    public int boxTop;
    public int boxBottom;
    public int boxLeft;
    public int boxRight;
    /**
     * Second box set, used by collidesWith with hitboxType 1, which is the box checkCollisions
     * tests.
     */
    protected int altLeft;
    protected int altRight;
    protected int altTop;
    protected int altBottom;

    public boolean grounded;
    protected boolean dirty;
    protected boolean looping;
    public int pendingCount;
    public boolean wasGrounded;

    public boolean added;
    public boolean isFlipped;

    protected int blinkTimer;

    private int id;
    private int lastId;

    /**
     * topMargin and bottomMargin shrink the rows the wall checks scan, so a tile touching only the
     * top or bottom corner of the box does not stop horizontal movement.
     */
    protected int topMargin;

    protected int bottomMargin;
    protected TileMap tileMap;
    /**
     * Acceleration put into accelY whenever hitGround or hitCeiling finds nothing solid; 4096 is 4
     * pixels per tick per tick.
     */
    protected int fallSpeed;
    protected GameHost host;
    protected GameScreen assets;
    protected MapScene stage;

    /**
     * If the host throws while reporting its frame count, the trace is printed and frameCount
     * stays 0; the sprite still gets an id but stays unattached until attachTo.
     */
    public Sprite(int type, GameHost host) {
        this.type = type;
        this.host = host;
        this.topMargin = 2;
        this.bottomMargin = 2;
        try {
            frameCount = host.getFrameCount();
        } catch (Exception e) {
            e.printStackTrace();
        }
        added = false;
        assignId();
    }

    /** Factory method — use this instead of plain constructor to get correct subclass. */
    public static final Sprite create(int type, GameHost host) {
        // Types not listed, such as 33 to 36, get a plain Sprite with only the base behaviour.
        switch (type) {
            case 0:
                return new PlayerSprite(type, host);
            case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
            case 9: case 14: case 15: case 30: case 38:
                return new EnemyFighter(type, host);
            case 10: case 100:
                return new PlayerCar(type, host);
            case 11: case 12: case 13: case 16: case 17: case 18: case 19: case 20:
            case 21: case 22: case 23: case 24: case 25: case 27: case 28: case 29:
            case 31: case 32: case 37: case 39: case 40:
                return new Actor(type, host);
            case 26: case 200: case 300: case 400:
                return new Hero(type, host);
            default:
                return new Sprite(type, host);
        }
    }

    /**
     * Pixel coordinates come from GameUtils.bytesToInt at offsets 1 and 3 and are shifted into
     * fixed point, byte 5 carries the frame index in its low six bits with bits 7 and 6 moved up
     * to the flip bits, and byte 6 is the direction. For example byte 5 of 0x85 gives frame 5
     * flipped horizontally. A short array stops partway with the trace printed, keeping the fields
     * already set, and true is still returned.
     */
    public boolean load(byte[] data) {
        try {
            posX = GameUtils.bytesToInt(data, 1, 2) << 10;
            posY = GameUtils.bytesToInt(data, 3, 2) << 10;
            direction = data[6];
            int dataFlags = data[5] & 0x3F;
            if ((data[5] & 0x80) != 0) {
                dataFlags |= 0x80000000;
            }
            if ((data[5] & 0x40) != 0) {
                dataFlags |= 0x40000000;
            }
            setFrame(dataFlags);
            deltaY = 0;
            deltaX = 0;
            velY = 0;
            velX = 0;
            accelY = 0;
            accelX = 0;
            maxVelX = 15360;
            maxVelY = 15360;
            blinkTimer = 0;
            grounded = true;
            looping = true;
            fallSpeed = 4096;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Puts the sprite at the origin on frame 0 with the default speed caps of 15 pixels per tick.
     */
    public void reset() {
        posX = 0;
        posY = 0;
        direction = 0;
        deltaY = 0;
        deltaX = 0;
        velY = 0;
        velX = 0;
        accelY = 0;
        accelX = 0;
        maxVelX = 15360;
        maxVelY = 15360;
        blinkTimer = 0;
        grounded = true;
        looping = true;
        fallSpeed = 4096;
        setFrame(0);
    }

    /**
     * x and y are already fixed point and are stored unshifted; the spawn helpers use this to
     * place new objects.
     */
    public void resetAt(int frame, int x, int y) {
        direction = 0;
        deltaY = 0;
        deltaX = 0;
        velY = 0;
        velX = 0;
        accelY = 0;
        accelX = 0;
        maxVelX = 15360;
        maxVelY = 15360;
        blinkTimer = 0;
        grounded = true;
        looping = true;
        fallSpeed = 4096;
        posX = x;
        posY = y;
        setFrame(frame);
    }

    /**
     * Places the sprite at pixel 88, 178 and keeps its current frame unless animTick is at most
     * zero. fallSpeed becomes 0, so a later miss in hitGround sets accelY to 0, and the speed caps
     * are left unchanged.
     */
    public void resetDefault() {
        deltaY = 0;
        deltaX = 0;
        velY = 0;
        velX = 0;
        accelY = 0;
        accelX = 0;
        posX = 0x16000;
        posY = 0x2C800;
        if (animTick <= 0) {
            setFrame(39);
        }
        blinkTimer = 0;
        grounded = true;
        looping = true;
        fallSpeed = 0;
    }

    /**
     * Arguments go by position, not by name: vx1 and vx2 become posX and posY, vy1 and vy2 become
     * velX and velY, and the accelerations are left as they were.
     */
    public void init(int frame, int vx1, int vx2, int vy1, int vy2, int maxX, int maxY) {
        posX = vx1;
        posY = vx2;
        velX = vy1;
        maxVelX = maxX;
        velY = vy2;
        maxVelY = maxY;
        setFrame(frame);
    }

    /**
     * Returns this so a caller can store the sprite in a slot in the same expression, as
     * spawnMissile does.
     */
    public final Sprite attachTo(MapScene stage, int slot) {
        this.slot = slot;
        this.added = true;
        this.stage = stage;
        this.assets = stage.getGameCore();
        this.tileMap = stage.getTileMap();
        return this;
    }

    /**
     * Both calls pass this sprite's slot to the stage, so they are only meaningful after attachTo.
     */
    public final void pauseInStage() {
        stage.removeObject(slot);
    }

    public final void resumeInStage() {
        stage.destroyObject(slot);
    }

    // Bit 31 of the flags flips horizontally, bit 30 flips vertically.
    public final void setFrame(int frame) {
        // flags is stored before the range check, so an out-of-range index still changes the flip
        // bits that draw reads while the box, frame and timing keep their previous values.
        this.flags = frame;
        int index = frame & 0xFFFF;
        if (index < 0 || index >= host.getFrameCount()) {
            return;
        }
        if ((flags & 0x80000000) == 0) {
            boxLeft = host.boxLefts[index];
            boxRight = host.boxRights[index];
            altLeft = host.altLefts[index];
            altRight = host.altRights[index];
        } else {
            boxLeft = -host.boxRights[index];
            boxRight = -host.boxLefts[index];
            altLeft = -host.altRights[index];
            altRight = -host.altLefts[index];
        }
        if ((flags & 0x40000000) == 0) {
            boxTop = host.boxTops[index];
            boxBottom = host.boxBottoms[index];
            altTop = host.altTops[index];
            altBottom = host.altBottoms[index];
        } else {
            boxTop = -host.boxBottoms[index];
            boxBottom = -host.boxTops[index];
            altTop = -host.altBottoms[index];
            altBottom = -host.altTops[index];
        }
        frameLength = host.getFrameLength(index);
        animTick = 0;
        animDone = false;
        this.frame = index;
        // Any of the top four bits counts as flipped, so a vertical flip alone also gives facing
        // -1.
        flipBits = flags & 0xF0000000;
        isFlipped = (flags & 0xF0000000) != 0;
        facing = isFlipped ? -1 : 1;
        // Bumping the id lets hasChangedSince in another sprite notice the frame change.
        bumpId();
    }

    /**
     * With frameLength 3, the ticks run 1, 2 and then reach 3, which wraps to 0 when looping or
     * holds at 2 otherwise. animDone stays true from then until the next setFrame.
     */
    public final void advanceAnim() {
        animTick++;
        if (animTick >= frameLength) {
            if (looping) {
                animTick = 0;
            } else {
                animTick--;
            }
            animDone = true;
        }
    }

    public final boolean isAnimDone() {
        return animDone;
    }

    /**
     * Position moves by the velocity from before the acceleration is added. With velX 0, accelX
     * 1024 and maxVelX 2048, the sprite moves 0, 1 and 2 pixels over three steps, and the third
     * step's velocity is capped at 2048. A velocity above the cap, as set by init, stays while the
     * acceleration is zero or points the other way.
     */
    public void step() {
        advanceAnim();
        deltaX = velX;
        deltaY = velY;
        velX = velX + accelX;
        if (accelX > 0 && velX > maxVelX) {
            velX = maxVelX;
        }
        if (accelX < 0 && velX < -maxVelX) {
            velX = -maxVelX;
        }
        velY = velY + accelY;
        if (accelY > 0 && velY > maxVelY) {
            velY = maxVelY;
        }
        if (accelY < 0 && velY < -maxVelY) {
            velY = -maxVelY;
        }
        posX = posX + deltaX;
        posY = posY + deltaY;
    }

    public void think() {}

    protected void onCeilingHit() {}

    protected boolean canAttack() {
        return false;
    }

    public void draw(Graphics g, int cameraOffsetX, int cameraOffsetY) {
        // While blinkTimer is nonzero it is decremented on every call and the sprite is drawn only
        // on odd remaining values. A start of 4 draws at 3 and 1 and skips at 2 and at 0.
        if (blinkTimer != 0 && (--blinkTimer <= 0 || (blinkTimer & 1) == 0)) {
            return;
        }
        // Converts fixed point to screen pixels relative to the camera.
        int drawX = (posX >> 10) - cameraOffsetX;
        int drawY = (posY >> 10) - cameraOffsetY;
        int flipX = flags & 0x80000000;
        int flipY = flags & 0x40000000;
        int minX;
        int maxX;
        if (flipX != 0) {
            minX = -host.boundsLeft;
            maxX = -host.boundsRight;
        } else {
            minX = host.boundsRight;
            maxX = host.boundsLeft;
        }
        // The host's bounds are used here rather than the frame's box, and only a sprite lying
        // wholly inside the 176 pixel width is drawn; one that sticks past an edge is marked
        // invisible.
        if (drawX + minX < 0 || drawX + maxX > 176) {
            visible = false;
            return;
        }
        int minY;
        int maxY;
        if (flipY != 0) {
            maxY = -host.boundsBottom;
            minY = -host.boundsTop;
        } else {
            maxY = host.boundsTop;
            minY = host.boundsBottom;
        }
        // Same whole-sprite test against the 208 pixel height.
        if (drawY + minY < 0 || drawY + maxY > 208) {
            visible = false;
            return;
        }
        visible = true;
        host.drawFrame(g, drawX, drawY, flags, animTick, direction);
    }

    /**
     * Edges are inclusive, so boxes that only touch count as overlapping; for example a right edge
     * equal to minX returns true.
     */
    public final boolean overlapsRect(int minX, int minY, int maxX, int maxY) {
        if (boxLeft == boxRight || boxTop == boxBottom) {
            return false;
        }
        if (minX == maxX || minY == maxY) {
            return false;
        }
        int left = (posX >> 10) + boxLeft;
        int right = (posX >> 10) + boxRight;
        int top = (posY >> 10) + boxTop;
        int bottom = (posY >> 10) + boxBottom;
        if (right < minX || left > maxX) {
            return false;
        }
        if (bottom < minY || top > maxY) {
            return false;
        }
        return true;
    }

    /**
     * hitboxType 0 uses this sprite's main box and 1 its alt box, while any other value leaves all
     * edges at 0 and returns false. The other sprite is always tested with its main box.
     */
    public final boolean collidesWith(Sprite other, int hitboxType) {
        int left1 = 0;
        int right1 = 0;
        int top1 = 0;
        int bottom1 = 0;
        if (hitboxType == 0) {
            left1 = this.boxLeft;
            right1 = this.boxRight;
            top1 = this.boxTop;
            bottom1 = this.boxBottom;
        } else if (hitboxType == 1) {
            left1 = this.altLeft;
            right1 = this.altRight;
            top1 = this.altTop;
            bottom1 = this.altBottom;
        }
        if (left1 == right1 || top1 == bottom1) {
            return false;
        }
        int x1 = left1 + (this.posX >> 10);
        int x2 = right1 + (this.posX >> 10);
        int y1 = top1 + (this.posY >> 10);
        int y2 = bottom1 + (this.posY >> 10);
        return other.overlapsRect(x1, y1, x2, y2);
    }

    /**
     * Slots from MapScene.objectCount upward are the range that spawnMissile and spawnPickupC fill
     * directly.
     */
    public final boolean isSpecialKind() {
        return this.slot >= MapScene.objectCount;
    }

    public int getFacing() {
        return 0;
    }

    /**
     * A flipped sprite shifts by two thirds of the camera value and others by one third, truncated
     * toward zero; with cameraX 300 the subtraction is 200 or 100.
     */
    public int parallaxX(int cameraX) {
        if (this.isFlipped) {
            return this.posX - cameraX * 2 / 3;
        }
        return this.posX - cameraX / 3;
    }

    /**
     * Vertical parallax always uses three quarters of the camera value, for example 300 becomes
     * 225.
     */
    public int parallaxY(int cameraY) {
        return this.posY - cameraY * 3 / 4;
    }

    public void drawOverlay(Graphics g, Sprite hero) {}

    protected boolean canHit(Sprite other) {
        return false;
    }

    public boolean isSolid() {
        return false;
    }

    protected boolean canBeHitBy(Sprite other) {
        return false;
    }

    /**
     * The stage writes the number of valid entries into outCount[0]. Unattached sprites and this
     * one are skipped, and this sprite's alt box is tested against each other's main box. When the
     * other accepts the hit, the scan goes on if canHit returns true and stops at the first false.
     */
    public final void checkCollisions() {
        int[] outCount = new int[]{0};
        Sprite[] objects = stage.getActiveObjects(outCount);
        for (int i = 0; i < outCount[0]; i++) {
            Sprite other = objects[i];
            if (!other.added || other == this) {
                continue;
            }
            if (!collidesWith(other, 1)) {
                continue;
            }
            if (other.canBeHitBy(this)) {
                if (canHit(other)) {
                    continue;
                }
                break;
            }
        }
    }

    public boolean isDead() {
        return false;
    }

    private final void assignId() {
        this.id = globalCount;
        globalCount += 1000000;
    }

    private final void bumpId() {
        this.id++;
    }

    private final int getId() {
        return this.id;
    }

    /**
     * Returns true when the other sprite's id differs from the one last recorded and records it,
     * so it reports either a frame change in that sprite or a different sprite being passed.
     */
    protected final boolean hasChangedSince(Sprite other) {
        int otherId = other.getId();
        if (otherId != this.lastId) {
            this.lastId = otherId;
            return true;
        }
        return false;
    }

    public void onEvent(int category, int action, int data) {}

    protected void spawnPickupA(int slotHint, int frame, int x, int y) {
        // A null from createObject skips placement without error; every createObject-based helper
        // below follows this pattern.
        Sprite obj = stage.createObject(11, -1);
        if (obj != null) {
            obj.resetAt(frame, x, y);
        }
    }

    protected void spawnPickupB(int slotHint, int frame, int x, int y) {
        Sprite obj = stage.createObject(20, -1);
        if (obj != null) {
            obj.resetAt(frame, x, y);
        }
    }

    /**
     * Skips createObject and takes the first empty entry of MapScene.objects from objectCount
     * upward, recording its index in savedIndex. With no empty entry the new object is dropped
     * without being placed.
     */
    protected void spawnMissile(int slotHint, int frame, int x, int y) {
        Sprite obj = new PlayerCar(100, GameHost.get(0));
        if (obj != null) {
            for (int i = MapScene.objectCount; i < MapScene.objects.length; i++) {
                if (MapScene.objects[i] == null) {
                    MapScene.objects[i] = obj.attachTo(this.stage, i);
                    MapScene.savedIndex = i;
                    obj.resetAt(frame, x, y);
                    return;
                }
            }
        }
    }

    /**
     * The seven values reach init in order as frame, posX, posY, velX, velY, maxVelX and maxVelY;
     * the other init-based spawners use the same order.
     */
    protected void spawnType12(int slotHint, int p1, int p2, int p3, int p4, int p5, int p6, int p7) {
        Sprite obj = stage.createObject(12, -1);
        if (obj != null) {
            obj.init(p1, p2, p3, p4, p5, p6, p7);
        }
    }

    protected void spawnType14(int slotHint, int p1, int p2, int p3, int p4, int p5, int p6, int p7) {
        Sprite obj = stage.createObject(14, -1);
        if (obj != null) {
            obj.init(p1, p2, p3, p4, p5, p6, p7);
        }
    }

    protected void spawnType21(int slotHint, int p1, int p2, int p3, int p4, int p5, int p6, int p7) {
        Sprite obj = stage.createObject(21, -1);
        if (obj != null) {
            obj.init(p1, p2, p3, p4, p5, p6, p7);
        }
    }

    /**
     * Static flags shared by every sprite; this class only sets them, through the triggerEffect
     * methods.
     */
    public static boolean triggerA = false;
    public static boolean triggerB = false;
    public static boolean triggerC = false;
    public static int score = 0;

    protected void triggerEffectC(int slotHint, int frame, int x, int y) {
        // The flag is set before creation is tried, so it stays set even when no type 26 object
        // can be created.
        triggerC = true;
        Sprite obj = stage.createObject(26, -1);
        if (obj != null) {
            obj.resetAt(frame, x, y);
        }
    }

    protected void triggerEffectB(int slotHint, int frame, int x, int y) {
        triggerB = true;
        Sprite obj = stage.createObject(26, -1);
        if (obj != null) {
            obj.resetAt(frame, x, y);
        }
    }

    protected void triggerEffectA(int slotHint, int frame, int x, int y) {
        triggerA = true;
        Sprite obj = stage.createObject(26, -1);
        if (obj != null) {
            obj.resetAt(frame, x, y);
        }
    }

    protected void spawnType40(int slotHint, int frame, int x, int y) {
        Sprite obj = stage.createObject(40, -1);
        if (obj != null) {
            obj.resetAt(frame, x, y);
        }
    }

    protected void spawnType37(int slotHint, int frame, int x, int y) {
        Sprite obj = stage.createObject(37, -1);
        if (obj != null) {
            obj.resetAt(frame, x, y);
        }
    }

    protected void spawnType31(int slotHint, int frame, int x, int y) {
        Sprite obj = stage.createObject(31, -1);
        if (obj != null) {
            obj.resetAt(frame, x, y);
        }
    }

    protected void spawnType24(int slotHint, int frame, int x, int y) {
        Sprite obj = stage.createObject(24, -1);
        if (obj != null) {
            obj.resetAt(frame, x, y);
        }
    }

    protected void spawnType10(int slotHint, int frame, int x, int y) {
        Sprite obj = stage.createObject(10, -1);
        if (obj != null) {
            obj.resetAt(frame, x, y);
        }
    }

    protected void spawnType22(int slotHint, int frame, int x, int y) {
        Sprite obj = stage.createObject(22, -1);
        if (obj != null) {
            obj.resetAt(frame, x, y);
        }
    }

    protected void spawnType39(int slotHint, int p1, int p2, int p3, int p4, int p5, int p6, int p7) {
        Sprite obj = stage.createObject(39, -1);
        if (obj != null) {
            obj.init(p1, p2, p3, p4, p5, p6, p7);
        }
    }

    protected void spawnType13(int slotHint, int p1, int p2, int p3, int p4, int p5, int p6, int p7) {
        Sprite obj = stage.createObject(13, -1);
        if (obj != null) {
            obj.init(p1, p2, p3, p4, p5, p6, p7);
        }
    }

    protected void spawnType32(int slotHint, int frame, int x, int y) {
        Sprite obj = stage.createObject(32, -1);
        if (obj != null) {
            obj.resetAt(frame, x, y);
        }
    }

    protected void spawnType19(int slotHint, int frame, int x, int y) {
        Sprite obj = stage.createObject(19, -1);
        if (obj != null) {
            obj.resetAt(frame, x, y);
        }
    }

    /**
     * A zero in Actor.lastLevel means no object of this kind has been placed yet, so the first
     * placement writes its slot into both counters. Each later placement moves the previous slot
     * into lastLevel and the new one into sharedCounter, setting pendingReset when they differ.
     * For example, slot 20 and then 21 leave lastLevel 20, sharedCounter 21 and pendingReset true.
     */
    protected void spawnPickupC(int slotHint, int frame, int x, int y) {
        Sprite obj = new Actor(29, GameHost.get(29));
        if (obj != null) {
            for (int i = MapScene.objectCount; i < MapScene.objects.length; i++) {
                if (MapScene.objects[i] == null) {
                    MapScene.objects[i] = obj.attachTo(this.stage, i);
                    if (Actor.lastLevel == 0) {
                        Actor.lastLevel = i;
                        Actor.sharedCounter = i;
                    } else {
                        Actor.lastLevel = Actor.sharedCounter;
                        Actor.sharedCounter = i;
                        if (Actor.lastLevel != Actor.sharedCounter) {
                            Actor.pendingReset = true;
                        }
                    }
                    obj.resetAt(frame, x, y);
                    return;
                }
            }
        }
    }

    /**
     * The left edge is snapped to tile columns at the current and destination positions, and each
     * row between the trimmed top and bottom is swept leftward. With tileW 16, a left edge at 52
     * and deltaX of -10 pixels, the sweep checks 48 and then 32; a solid tile at 32 makes deltaX
     * -4 pixels, so the edge stops at 48, the tile's right side.
     */
    protected boolean hitLeftWall() {
        if (deltaX >= 0) {
            return false;
        }
        int tileW = tileMap.tileWidth;
        int tileH = tileMap.tileHeight;
        int sx = ((posX >> 10) + boxLeft) / tileW * tileW;
        int tx = ((posX + deltaX >> 10) + boxLeft) / tileW * tileW;
        int ty1 = ((posY >> 10) + boxTop + topMargin) / tileH * tileH;
        int ty2 = ((posY >> 10) + boxBottom - bottomMargin) / tileH * tileH;
        // A start value of 1 makes sweepTiles test with isGroundTile.
        int[] result = new int[]{1};
        for (int row = ty1; row <= ty2; row += tileH) {
            if (sweepTiles(sx, row, tx, row, -tileW, 0, result)) {
                velX = 0;
                deltaX = (result[0] + tileW << 10) - (posX + (boxLeft << 10));
                return true;
            }
        }
        return false;
    }

    /**
     * On a hit the right edge stops one pixel left of the tile. With tileW 16, a right edge at 40
     * and deltaX of 10 pixels, a solid tile at 48 makes deltaX 7 pixels, so the edge lands at 47.
     */
    protected boolean hitRightWall() {
        if (deltaX <= 0) {
            return false;
        }
        int tileW = tileMap.tileWidth;
        int tileH = tileMap.tileHeight;
        int sx = ((posX >> 10) + boxRight) / tileW * tileW;
        int tx = ((posX + deltaX >> 10) + boxRight) / tileW * tileW;
        int ty1 = ((posY >> 10) + boxTop + topMargin) / tileH * tileH;
        int ty2 = ((posY >> 10) + boxBottom - bottomMargin) / tileH * tileH;
        int[] result = new int[]{1};
        for (int row = ty1; row <= ty2; row += tileH) {
            if (sweepTiles(sx, row, tx, row, tileW, 0, result)) {
                velX = 0;
                deltaX = (result[0] - 1 << 10) - (posX + (boxRight << 10));
                return true;
            }
        }
        return false;
    }

    /**
     * Checks downward movement from the bottom edge. An upward move only
     * clears grounded and remembers the previous state.
     */
    protected boolean hitGround() {
        if (deltaY < 0) {
            wasGrounded = grounded;
            grounded = false;
            return false;
        }
        int tileW = tileMap.tileWidth;
        int tileH = tileMap.tileHeight;
        // Columns are taken at the destination x, inset 6 pixels on each side, so a box
        // overhanging a ledge by up to 6 pixels does not land on it.
        int sx = ((posX + deltaX >> 10) + boxLeft + 6) / tileW * tileW;
        int tx = ((posX + deltaX >> 10) + boxRight - 6) / tileW * tileW;
        int ty1 = ((posY >> 10) + boxBottom) / tileH * tileH;
        int ty2 = ((posY + deltaY >> 10) + boxBottom) / tileH * tileH;
        wasGrounded = grounded;
        // A start value of 0 makes sweepTiles test with isBlockingTile.
        int[] result = new int[]{0};
        for (int col = sx; col <= tx; col += tileW) {
            if (sweepTiles(col, ty1, col, ty2, 0, tileH, result)) {
                accelY = 0;
                velY = 0;
                // Places the bottom edge one pixel below the top of the solid tile.
                deltaY = (result[0] + 1 << 10) - (posY + (boxBottom << 10));
                grounded = true;
                return true;
            }
        }
        // No floor was found, so gravity takes over from fallSpeed.
        accelY = fallSpeed;
        grounded = false;
        return false;
    }

    protected boolean hitCeiling() {
        if (deltaY >= 0) {
            return false;
        }
        int tileW = tileMap.tileWidth;
        int tileH = tileMap.tileHeight;
        // Uses the same 6 pixel inset columns as hitGround.
        int sx = ((posX + deltaX >> 10) + boxLeft + 6) / tileW * tileW;
        int tx = ((posX + deltaX >> 10) + boxRight - 6) / tileW * tileW;
        int ty1 = ((posY >> 10) + boxTop) / tileH * tileH;
        int ty2 = ((posY + deltaY >> 10) + boxTop) / tileH * tileH;
        int[] result = new int[]{1};
        for (int col = sx; col <= tx; col += tileW) {
            if (sweepTiles(col, ty1, col, ty2, 0, -tileH, result)) {
                velY = 0;
                accelY = 4096;
                // The top edge lands one pixel below the tile's bottom, and accelY becomes 4096
                // whatever fallSpeed holds.
                deltaY = (result[0] + tileH + 1 << 10) - (posY + (boxTop << 10));
                return true;
            }
        }
        accelY = fallSpeed;
        return false;
    }

    /**
     * Walks one axis by the step from start to end inclusive; a start already past the end checks
     * nothing. An entry value of 1 in result[0] selects isGroundTile and any other value
     * isBlockingTile, except in the downward branch, which always uses isBlockingTile. On a hit
     * the tile coordinate replaces result[0]; on a miss result[0] is left as it was.
     */
    protected final boolean sweepTiles(int startX, int startY, int endX, int endY, int stepX, int stepY, int[] result) {
        if (stepX != 0) {
            if (stepX < 0) {
                while (startX >= endX) {
                    int tile = tileMap.tileAt(startX, startY);
                    if (result[0] == 1) {
                        if (isGroundTile(tile)) {
                            result[0] = startX;
                            return true;
                        }
                    } else if (isBlockingTile(tile)) {
                        result[0] = startX;
                        return true;
                    }
                    startX += stepX;
                }
            } else {
                while (startX <= endX) {
                    int tile = tileMap.tileAt(startX, startY);
                    if (result[0] == 1) {
                        if (isGroundTile(tile)) {
                            result[0] = startX;
                            return true;
                        }
                    } else if (isBlockingTile(tile)) {
                        result[0] = startX;
                        return true;
                    }
                    startX += stepX;
                }
            }
        } else {
            if (stepY < 0) {
                while (startY >= endY) {
                    int tile = tileMap.tileAt(startX, startY);
                    if (result[0] == 1) {
                        if (isGroundTile(tile)) {
                            result[0] = startY;
                            return true;
                        }
                    } else if (isBlockingTile(tile)) {
                        result[0] = startY;
                        return true;
                    }
                    startY += stepY;
                }
            } else {
                while (startY <= endY) {
                    int tile = tileMap.tileAt(startX, startY);
                    if (isBlockingTile(tile)) {
                        result[0] = startY;
                        return true;
                    }
                    startY += stepY;
                }
            }
        }
        return false;
    }

    protected final boolean isTileAt(int x, int y) {
        // Tests the raw tile code without going through the overridable isBlockingTile and
        // isGroundTile.
        return tileMap.tileAt(x, y) == 1;
    }

    /**
     * Whether a tile stops a sweep started with a result flag of 0 (the downward check).
     */
    protected boolean isBlockingTile(int tile) {
        // Both predicates are overridable, so a subclass can let other tile codes stop its sweeps.
        return tile == 1;
    }

    /**
     * Whether a tile stops a sweep started with a result flag of 1 (wall and upward checks).
     */
    protected boolean isGroundTile(int tile) {
        return tile == 1;
    }

    /**
     * Depends only on type, unlike isSpecialKind, which depends on the slot.
     */
    public boolean isSpecialKindCheck() {
        return type == 15 || type == 16;
    }
}
