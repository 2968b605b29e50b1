package com.obvilio.game;

import com.obvilio.engine.ResourcePool;
import com.obvilio.engine.TileGrid;
import com.obvilio.util.DataReader;
import javax.microedition.lcdui.Graphics;

/**
 * Base sprite. Positions, speeds and accelerations are fixed-point (value << 10); hitboxes and
 * draw bounds are whole-pixel offsets from (posX >> 10, posY >> 10).
 */
public class GameSprite {

    // -----------------------------------------------------------------------
    // Identity & kind
    // kind: selects the subclass built by the static create() factory and the
    //       per-kind behaviour (0 = player).
    // index: slot number within the stage; used for release/removal.
    // group: value read from level data byte 6; passed as the last argument
    //        of ResourcePool.drawFrame().
    // attached: false until attach() has been called.
    // -----------------------------------------------------------------------
    protected int             kind;
    public    int             index;
    public    int             group;
    public    boolean         attached;

    // -----------------------------------------------------------------------
    // World position stored as fixed-point (x1024). This gives sub-pixel
    // precision for velocity integration without floating-point math.
    // Shift right by 10 to get the integer pixel position.
    //   posX, posY  — current world position
    //   velX, velY  — per-frame velocity (computed in update())
    //   speedX, speedY  — persistent speed accumulated from acceleration
    //   accelX, accelY  — per-frame acceleration increment
    //   maxSpeedX, maxSpeedY — speed ceiling; 30*512 = 15360 (fixed-point b10)
    // -----------------------------------------------------------------------
    public    int             posX, posY;
    public    int             velX, velY;
    public    int             speedX, speedY;
    public    int             accelX, accelY;
    public    int             maxSpeedX, maxSpeedY;

    // -----------------------------------------------------------------------
    // Animation / frame state (set by applyFlags())
    // flags:          raw flags int. bits[15:0]=frame index,
    //                 bit31=hflip, bit30=vflip
    // frameIndex:     frame index taken from the low 16 bits of flags
    // flipped:        true when any of the top four flag bits is set
    // animationEnded: set by advanceFrame() when a non-looping animation finishes
    // loops:          if false, frameTick stays at frameCount-1 after the end
    // frameTick:      incremented by advanceFrame() each tick; reset when
    //                 reaching frameCount; passed to drawFrame()
    // frameCount:     total ticks in the current animation
    // frameDelay:     countdown — while non-zero, draw every other frame (flicker)
    // -----------------------------------------------------------------------
    protected int             flags;
    protected int             frameIndex;
    protected boolean         flipped;
    protected boolean         animationEnded;
    protected boolean         loops;
    protected int             frameTick;
    protected short           frameCount;

    protected int             frameDelay;

    // -----------------------------------------------------------------------
    // Hitbox caches — copied from the ResourcePool hitbox arrays by applyFlags().
    // When the horizontal flip bit is set, both direct and alt boxes are
    // mirrored and swapped (hi↔lo on X); the vertical flip bit does the same
    // on Y.
    // AABB used in all hit tests: (posX>>10)+boxLeft .. (posX>>10)+boxRight.
    // -----------------------------------------------------------------------
    protected int             boxLeft, boxRight, boxTop, boxBottom;
    protected int             altBoxLeft, altBoxRight, altBoxTop, altBoxBottom;

    // -----------------------------------------------------------------------
    // Layer and tilemap references — set once when attach() is called.
    // -----------------------------------------------------------------------
    protected ResourcePool presetData;
    protected GameScreen   layerGroup;    // owner of the stage used for the focus sprite lookup
    protected GameScreen2  stage;

    protected TileGrid     tileGrid;

    // -----------------------------------------------------------------------
    // Shared reference to the sprite most recently created by spawnEffect().
    // -----------------------------------------------------------------------
    public static GameSprite spawned;

    // -----------------------------------------------------------------------
    // Constructor — sets kind and resource pool; the remaining state is set
    // by loadData() or reset().
    // -----------------------------------------------------------------------
    public GameSprite(int kind, ResourcePool presetData) {
        this.kind       = kind;
        this.presetData = presetData;
        // stage, layerGroup and tileGrid stay null until attach(), so update(), onTick(), the
        // release methods and the tile checks need attach() first.
        this.attached      = false;
    }

    // -----------------------------------------------------------------------
    // Static factory.
    // Switches on kind to construct the correct GameSprite subclass.
    // Kinds without a dedicated subclass get a plain GameSprite.
    // -----------------------------------------------------------------------
    public static final GameSprite create(int kind, ResourcePool presetData) {
        // Kind 0 always yields a PlayerActor; isSolidTile() and resolveCollisions() cast the focus
        // sprite to PlayerActor.
        switch (kind) {
        case 0:
            return new PlayerActor(0, presetData);

        case 1:  case 2:  case 3:  case 4:
        case 5:  case 6:  case 7:
            return new CrateEntity(kind, presetData);

        case 52:
            return new PatrolEntity(kind, presetData);

        case 11:
            return new TriggerEntity(kind, presetData);
        case 54:
            return new GateEntity(kind, presetData);

        default:
            return new GameSprite(kind, presetData);
        }
    }

    // -----------------------------------------------------------------------
    // loadData(byte[] data)
    //
    // Activate a sprite from a raw level-data entry:
    //   offset 1-2: posX = value << 10
    //   offset 3-4: posY = value << 10
    //   offset  5:  flags byte → bits[5:0] become the frame index,
    //               0x80 sets hflip (bit31), 0x40 sets vflip (bit30)
    //   offset  6:  group
    //
    // After applying level data, resets movement and animation state to
    // defaults; applyFlags() loads the hitbox cache from the ResourcePool.
    // -----------------------------------------------------------------------
    public boolean loadData(byte[] data) {
        // Pixels become fixed-point here: a stored 100 gives posX 102400. Byte 0 of the entry is
        // not read.
        posX  = (DataReader.readInt(data, 1, 2) << 10);
        posY  = (DataReader.readInt(data, 3, 2) << 10);
        // Java bytes are signed, so group ranges from -128 to 127.
        group = data[6];
        // Only six bits reach the frame index, so level data can address frames 0 to 63.
        int f = data[5] & 0x3F;
        // The flip bits move to bits 31 and 30 so they never overlap the 16-bit frame index.
        if ((data[5] & 0x80) != 0) f |= 0x80000000;
        if ((data[5] & 0x40) != 0) f |= 0x40000000;
        // applyFlags() restarts the animation at tick 0. The movement reset below does not depend
        // on it.
        applyFlags(f);
        velY = 0; velX = 0;
        speedY = 0; speedX = 0;
        accelY = 0; accelX = 0;
        // 15360 is 15 pixels per tick once shifted right by 10.
        maxSpeedX = 30 << 9; maxSpeedY = 30 << 9;  // 30*512 = 15360 fixed-point
        frameDelay = 0;
        // A reused slot that was one-shot loops again unless the caller clears this after loading.
        loops = true;
        return true;
    }

    // reset() — zero all simulation state and reload frame 0 via applyFlags(0)
    public final void reset() {
        posY = 0; posX = 0; group = 0;
        velY = 0; velX = 0; speedY = 0; speedX = 0; accelY = 0; accelX = 0;
        maxSpeedX = 30 << 9; maxSpeedY = 30 << 9;
        frameDelay = 0; loops = true;
        applyFlags(0);
    }

    // -----------------------------------------------------------------------
    // attach(GameScreen2 layers, int slotIndex)
    // -----------------------------------------------------------------------
    public final GameSprite attach(GameScreen2 layers, int slotIndex) {
        this.index      = slotIndex;
        this.attached      = true;
        this.stage     = layers;
        // The context and renderer are cached here, so a sprite moved to another stage must be
        // attached again.
        this.layerGroup = layers.getContext();
        this.tileGrid     = layers.getRenderer();
        return this;
    }

    // -----------------------------------------------------------------------
    // removeFromStage() / destroy()
    //
    // removeFromStage(): asks the stage to release this sprite's slot.
    // destroy(): releases the slot through the stage's cache-aware release.
    // -----------------------------------------------------------------------
    public final void removeFromStage() {
        // Two release paths exist. onTick() and destroy() use the cache-aware one.
        stage.releaseSprite(index);
    }

    public final void destroy() {
        stage.releaseSpriteWithCache(index);
    }

    // -----------------------------------------------------------------------
    // applyFlags(int f)
    //
    // Reload the hitbox cache and animation state from the resource pool using
    // the given flags. Does nothing when the frame index is out of range.
    //
    // Flags bit layout:
    //   bits[15:0]  — frame index (indexes into ResourcePool arrays)
    //   bit31       — hflip: mirror and swap hitboxes on X axis
    //   bit30       — vflip: mirror and swap hitboxes on Y axis
    //   bits[31:28] — any set bit marks the sprite as flipped
    //
    // Hitbox mirroring (hflip):
    //   direct:  left = -right_orig, right = -left_orig   (negate and swap)
    //   alt:     same mirror+swap applied to altBoxLeft/altBoxRight
    // -----------------------------------------------------------------------
    public final void applyFlags(int f) {
        this.flags    = f;
        // Masking keeps idx between 0 and 65535, so it can only fail the upper bound.
        int idx       = f & 0xFFFF;
        // On an out-of-range index only flags changes. Hitboxes, frameCount, frameTick and
        // frameIndex keep their old values.
        if (idx < 0 || idx > presetData.getLastIndex()) return;

        // X hitboxes — swap and mirror if hflip is set
        if ((flags & 0x80000000) == 0) {
            boxLeft  = presetData.hitLeft[idx];
            boxRight = presetData.hitRight[idx];
            altBoxLeft  = presetData.altHitLeft[idx];
            altBoxRight = presetData.altHitRight[idx];
        } else {
            // Negating and swapping keeps left <= right. For hitLeft -4 and hitRight 10, the
            // result is boxLeft -10 and boxRight 4.
            boxLeft  = -presetData.hitRight[idx];
            boxRight = -presetData.hitLeft[idx];
            altBoxLeft  = -presetData.altHitRight[idx];
            altBoxRight = -presetData.altHitLeft[idx];
        }

        // Y hitboxes — swap and mirror if vflip is set
        if ((flags & 0x40000000) == 0) {
            boxTop    = presetData.hitTop[idx];
            boxBottom = presetData.hitBottom[idx];
            altBoxTop    = presetData.altHitTop[idx];
            altBoxBottom = presetData.altHitBottom[idx];
        } else {
            boxTop    = -presetData.hitBottom[idx];
            boxBottom = -presetData.hitTop[idx];
            altBoxTop    = -presetData.altHitBottom[idx];
            altBoxBottom = -presetData.altHitTop[idx];
        }

        frameCount = presetData.getFrameCount(idx);
        // Every applyFlags() call restarts the animation, even when the frame is unchanged.
        frameTick  = 0;
        animationEnded = false;
        frameIndex = idx;
        // The mask covers bits 28-31, so vflip alone also sets flipped. getLeft() and
        // spawnEffect() then treat the sprite as facing left.
        flipped = (flags & 0xF0000000) != 0;
    }

    // -----------------------------------------------------------------------
    // advanceFrame()
    //
    // Advance animation by one tick.
    // If frameTick reaches frameCount:
    //   - loops=true:  wraps to 0 (continuous loop)
    //   - loops=false: stays at frameCount-1 and sets animationEnded=true
    //     (caller checks isAnimationEnded() to detect one-shot completion)
    // -----------------------------------------------------------------------
    public final void advanceFrame() {
        frameTick++;
        // With frameCount 0 or 1, frameTick stays at 0. A non-looping animation then ends on its
        // first tick.
        if (frameTick >= frameCount) {
            if (loops) {
                frameTick = 0;
            } else {
                // Steps back to frameCount-1. animationEnded stays true until the next
                // applyFlags().
                frameTick--;
                animationEnded = true;
            }
        }
    }

    // isAnimationEnded() — true once a non-looping animation has finished
    public final boolean isAnimationEnded() {
        return animationEnded;
    }

    // -----------------------------------------------------------------------
    // update()
    //
    // Base per-tick integration:
    //   1. advanceFrame() — advance animation
    //   2. velX/velY = current speed (store as this tick's movement)
    //   3. speedX += accelX (clamped to maxSpeedX)   speedY += accelY (maxSpeedY)
    //   4. posX/Y += velX/velY (fixed-point)
    //
    // PhysicsSprite overrides this with a collision-aware version.
    // -----------------------------------------------------------------------
    public void update() {
        advanceFrame();
        // Movement uses the speed from before this tick's acceleration. From rest with accelX 512,
        // the sprite moves 0 on tick one and 512 (half a pixel) on tick two.
        velX = speedX; velY = speedY;
        speedX += accelX;
        // Speed is clamped only on the side the acceleration pushes toward. With zero
        // acceleration, speed is never clamped.
        if (accelX > 0 && speedX > maxSpeedX)  speedX = maxSpeedX;
        if (accelX < 0 && speedX < -maxSpeedX) speedX = -maxSpeedX;
        speedY += accelY;
        if (accelY > 0 && speedY > maxSpeedY)  speedY = maxSpeedY;
        if (accelY < 0 && speedY < -maxSpeedY) speedY = -maxSpeedY;
        posX  += velX; posY  += velY;
    }

    // -----------------------------------------------------------------------
    // onTick()
    //
    // Per-kind tick-end logic for one-shot effect sprites (kinds 12, 46, 49,
    // 50, 53): once the animation has ended, the sprite is released.
    // -----------------------------------------------------------------------
    public void onTick() {
        switch (this.kind) {
            case 12:
            case 46:
            case 49:
            case 50:
            case 53:
                // This release only fires when loops is false, because advanceFrame() sets
                // animationEnded only then.
                if (isAnimationEnded()) {
                    stage.releaseSpriteWithCache(this.index);
                }
                break;
        }
    }

    // -----------------------------------------------------------------------
    // draw(Graphics g, int camX, int camY)
    //
    // 1. If flicker is active: frameDelay counts down and only odd values draw.
    //    When frameDelay is 0 the sprite is always drawn.
    // 2. Compute screen position = world position - camera position.
    // 3. Draw only if on-screen (within the 176×220 display area).
    // 4. Draw through ResourcePool.drawFrame().
    // -----------------------------------------------------------------------
    public final void draw(Graphics g, int camX, int camY) {
        // The pre-decrement runs only when frameDelay is non-zero. From 4, successive calls skip
        // at 3 (only odd values draw), draw at 3... more precisely: frameDelay 4 gives 3 draw, 2
        // skip, 1 draw, 0 skip, after which every call draws.
        if (frameDelay == 0 || (--frameDelay > 0 && (frameDelay & 1) != 0)) {
            // The arithmetic shift floors, so -1 in fixed-point maps to pixel -1, not 0.
            int screenX = (posX >> 10) - camX;
            int screenY = (posY >> 10) - camY;
            int hflip = flags & 0x80000000;
            int vflip = flags & 0x40000000;

            int spriteLow;
            int spriteHigh;
            if (hflip != 0) {
                // Draw bounds are mirrored the same way as hitboxes, so the cull matches what is
                // drawn.
                spriteLow = -presetData.boundsRight; spriteHigh = -presetData.boundsLeft;
            } else {
                spriteLow = presetData.boundsLeft; spriteHigh = presetData.boundsRight;
            }
            // Both edges are inclusive. A sprite whose right edge is exactly at x 0 is still
            // drawn.
            if (!(screenX + spriteHigh < 0) && !(screenX + spriteLow > 176)) {
                if (vflip != 0) {
                    spriteLow = -presetData.boundsBottom; spriteHigh = -presetData.boundsTop;
                } else {
                    spriteLow = presetData.boundsTop; spriteHigh = presetData.boundsBottom;
                }
                if (!(screenY + spriteHigh < 0) && !(screenY + spriteLow > 220)) {
                    // The frame comes from the low bits of flags, and the animation position comes
                    // from frameTick.
                    presetData.drawFrame(g, screenX, screenY, flags, frameTick, group);
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // intersectsRect(int L, int T, int R, int B)
    //
    // AABB overlap test between this sprite's direct hitbox and a given
    // rectangle (in world pixels). Returns false immediately if either rect
    // has zero width or height.
    // -----------------------------------------------------------------------
    public final boolean intersectsRect(int L, int T, int R, int B) {
        // Zero-width or zero-height boxes never collide. Edges are inclusive, so boxes that merely
        // touch count as overlapping.
        if (boxLeft == boxRight || boxTop == boxBottom
                || L == R || T == B) return false;
        int pL = (posX >> 10) + boxLeft;
        int pR = (posX >> 10) + boxRight;
        int pT = (posY >> 10) + boxTop;
        int pB = (posY >> 10) + boxBottom;
        return pR >= L && pL <= R && pB >= T && pT <= B;
    }

    // -----------------------------------------------------------------------
    // collidesWith(GameSprite other, int hitboxType)
    //
    // AABB overlap test between this sprite and another sprite.
    // hitboxType selects which of this sprite's two hitboxes to use:
    //   0 = direct hitbox, 1 = alt hitbox
    // -----------------------------------------------------------------------
    protected final boolean collidesWith(GameSprite other, int hitboxType) {
        // Any hitboxType other than 0 or 1 leaves a zero box, and the method returns false.
        int bLeft = 0, bRight = 0, bTop = 0, bBottom = 0;
        if (hitboxType == 0) {
            bLeft = boxLeft; bRight = boxRight; bTop = boxTop; bBottom = boxBottom;
        } else if (hitboxType == 1) {
            bLeft = altBoxLeft; bRight = altBoxRight; bTop = altBoxTop; bBottom = altBoxBottom;
        }
        if (bLeft == bRight || bTop == bBottom) return false;
        int sL = bLeft    + (posX >> 10);
        int sR = bRight   + (posX >> 10);
        int sT = bTop     + (posY >> 10);
        int sB = bBottom  + (posY >> 10);
        // The other sprite is always tested with its direct hitbox.
        return other.intersectsRect(sL, sT, sR, sB);
    }

    // -----------------------------------------------------------------------
    // isPlayerSprite()
    //
    // Returns true if this sprite's slot index is at or beyond
    // GameScreen2.spriteTypeCount.
    // -----------------------------------------------------------------------
    public final boolean isPlayerSprite() {
        // True for every slot index from GameScreen2.spriteTypeCount upward.
        return this.index >= GameScreen2.spriteTypeCount;
    }

    // -----------------------------------------------------------------------
    // Visual position — the sprite position offset by half the given size.
    // Subclasses may override these.
    // -----------------------------------------------------------------------
    public int getLeft(int width) {
        if (flipped) {
            // The result is in the fixed-point units of posX. width / 2 truncates toward zero.
            return posX - (width / 2);
        }
        return posX - (width / 2);
    }

    public int getTop(int height) {
        return posY - (height / 2);
    }

    // -----------------------------------------------------------------------
    // Tile-collision helpers, called from PhysicsSprite.update().
    //
    // checkFloorLanding(): while moving up, probe the row at the hitbox top
    //   every 6 pixels; on a solid tile, snap velY so the top sits below it.
    //
    // checkCeilingHit(): while moving down, probe the row at the hitbox
    //   bottom; on a solid tile, snap velY so the bottom sits above it.
    //
    // checkWallRight(): unless moving right, probe the tile column at the
    //   hitbox's left edge; if solid, zero speedX and snap against the wall.
    //
    // checkWallLeft(): unless moving left, same for the right edge.
    //
    // All four only run for sprites with kind==0.
    // -----------------------------------------------------------------------
    protected final boolean checkFloorLanding() {
        if (velY >= 0) return false;
        if (this.kind != 0) return false;
        // The shift binds looser than the addition, so this is the predicted pixel position (posX
        // + velX) >> 10.
        int hitL = (posX + velX >> 10) + boxLeft;
        int hitR = (posX + velX >> 10) + boxRight;
        int hitT = (posY + velY >> 10) + boxTop;
        int step = 6;
        // The probe covers hitL and every 6 pixels after it. hitR is probed only when the width is
        // a multiple of 6: for a box from -8 to 8, offsets -8, -2 and 4 are tested.
        for (int x = hitL; x <= hitR; x += step) {
            if (isSolidAt(x, hitT)) {
                // The row is measured in 6-pixel steps. For hitT 40, 40 / 6 = 6, and 6 * 6 + 7 =
                // 43 becomes the new top edge.
                int tileRow = hitT / step;
                tileRow = tileRow * step + 7;
                // velY is chosen so that (posY + velY) >> 10 plus boxTop lands exactly on tileRow.
                velY = (tileRow << 10) - (boxTop << 10) - posY;
                return true;
            }
        }
        return false;
    }

    /** checkCeilingHit — stop downward movement when the hitbox bottom hits a solid tile. */
    protected final boolean checkCeilingHit() {
        if (velY <= 0) return false;
        if (this.kind != 0) return false;
        int hitL = (posX + velX >> 10) + boxLeft;
        int hitR = (posX + velX >> 10) + boxRight;
        int hitB = (posY + velY >> 10) + boxBottom;
        int step = 6;
        for (int x = hitL; x <= hitR; x += step) {
            if (isSolidAt(x, hitB)) {
                // For hitB 40, 6 * 6 - 1 = 35 becomes the new bottom edge.
                int tileRow = hitB / step;
                tileRow = tileRow * step - 1;
                velY = (tileRow << 10) - (boxBottom << 10) - posY;
                return true;
            }
        }
        return false;
    }

    /** checkWallRight — zero horizontal speed when the hitbox's left edge hits a solid tile. */
    protected final boolean checkWallRight() {
        // With velX 0, both wall checks run.
        if (velX > 0) return false;
        if (this.kind != 0) return false;
        // Wall checks snap to the grid's tile size, while the floor and ceiling probes use a fixed
        // 6-pixel step.
        int w = tileGrid.tileWidth;
        int h = tileGrid.tileHeight;
        int hitR = (posX + velX >> 10) + boxLeft;
        // This aligns to the start of a tile column. With w 16, 37 becomes 32.
        hitR = hitR / w * w;
        int hitT = (posY + velY >> 10) + boxTop;
        hitT = hitT / h * h;
        int hitB = (posY + velY >> 10) + boxBottom;
        hitB = hitB / h * h;
        int step = 6;
        // Rows are probed from the bottom up, starting from tile-aligned values, in 6-pixel steps.
        for (int y = hitB; y >= hitT; y -= step) {
            if (isSolidAt(hitR, y)) {
                // Zeroing speedX stops the next tick from starting with movement into the wall.
                speedX = 0;
                // This places the left edge at the far side of the solid tile. A tile at 32 with w
                // 16 puts the edge at 48.
                velX = ((hitR + w) << 10) - (posX + (boxLeft << 10));
                return true;
            }
        }
        return false;
    }

    /** checkWallLeft — zero horizontal speed when the hitbox's right edge hits a solid tile. */
    protected final boolean checkWallLeft() {
        if (velX < 0) return false;
        if (this.kind != 0) return false;
        int w = tileGrid.tileWidth;
        int h = tileGrid.tileHeight;
        int hitR = (posX + velX >> 10) + boxRight;
        hitR = hitR / w * w;
        int hitT = (posY + velY >> 10) + boxTop;
        hitT = hitT / h * h;
        int hitB = (posY + velY >> 10) + boxBottom;
        hitB = hitB / h * h;
        int step = 6;
        for (int y = hitB; y >= hitT; y -= step) {
            if (isSolidAt(hitR, y)) {
                speedX = 0;
                // This places the right edge one pixel before the solid tile's start.
                velX = ((hitR - 1) << 10) - (posX + (boxRight << 10));
                return true;
            }
        }
        return false;
    }

    /** isSolidAt — return true if the collision tile at world pixel (px, py) is solid. */
    protected final boolean isSolidAt(int px, int py) {
        int tile = tileGrid.getTileType(px, py);
        return isSolidTile(tile);
    }

    // isSolidTile(int tileFlag)
    //
    // Solid when tileFlag is 1, 10, or 2.
    // For kind 0 this only applies while the focus player's mode is 0;
    // in any other mode no tile is solid.
    protected final boolean isSolidTile(int tileFlag) {
        if (this.kind == 0) {
            // Kind 0 solidity follows the focus sprite's mode, not this sprite's own. The focus
            // sprite must be a PlayerActor, or the cast throws.
            PlayerActor ps = (PlayerActor) this.stage.getFocusSprite();
            if (ps.mode == 0) {
                if (tileFlag != 1 && tileFlag != 10 && tileFlag != 2) {
                    return false;
                }
                return true;
            } else {
                return false;
            }
        }
        if (tileFlag != 1 && tileFlag != 10 && tileFlag != 2) {
            return false;
        }
        return true;
    }

    /** Spawn a kind-49 sprite beside and above this one, facing the same way. */
    public final void spawnEffect() {
        // The new sprite comes from the stage, so it is already attached.
        spawned = stage.spawnSprite(49, -1);
        if (flipped) {
            // 0x1400 is 5120, or 5 pixels in front in the facing direction.
            spawned.posX = posX - 0x1400;
        } else {
            spawned.posX = posX + 0x1400;
        }
        // 0x8000 is 32768, or 32 pixels above.
        spawned.posY = posY - 0x8000;
        if (flipped) {
            // Reapplying the flags adds hflip, remirrors the hitboxes and restarts the animation.
            spawned.applyFlags(spawned.frameIndex | 0x80000000);
        }
        spawned.loops = true;
    }

    /** Return score value for this sprite kind; 10 for kinds 12, 46 and 50, else 0. */
    public final int getScoreValue() {
        switch (kind) {
        case 12:
        case 46:
        case 50:
            return 10;
        default:
            return 0;
        }
    }
}
