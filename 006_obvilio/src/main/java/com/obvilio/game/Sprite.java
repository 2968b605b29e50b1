/*
 * Base game object. It holds position and motion in fixed point with 10 fractional bits (1024
 * units per pixel), the current animation frame with two hit boxes taken from it, and the scene,
 * screen and tile map it belongs to. create picks the subclass from the kind number, attach binds
 * the sprite to a GameScene and an index, and load reads the spawn record. After that the scene
 * drives tick, update and draw. Collision helpers test the boxes against tile flags and other
 * sprites' boxes, and subclasses combine them inside update.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteAnimation;
import com.obvilio.engine.TileMap;
import com.obvilio.util.ByteReader;
import javax.microedition.lcdui.Graphics;

public class Sprite {
    /**
     * Type number given to create; it also selects behaviour in tick, getDamage, isPassableTile
     * and the collide methods.
     */
    protected int kind;

    public boolean active;
    public int index;

    public int posX;
    public int posY;
    public int deltaX;
    public int deltaY;
    public int velX;
    public int velY;

    public int accelX;
    public int accelY;

    public int maxVelX;
    public int maxVelY;

    public int palette;

    protected int transform;
    /**
     * Blink counter read by draw; 0 means always visible.
     */
    protected int hideTimer;

    protected int frameId;
    /**
     * Ticks spent in the current frame, counted against frameLength by advanceFrame and passed to
     * drawFrame.
     */
    protected int frameTick;
    protected boolean looping;
    protected boolean animEnded;

    protected SpriteAnimation animation;
    protected MenuScreen world;
    protected GameScene level;
    protected TileMap tileMap;
    protected short frameLength;
    protected int boxLeft;
    protected int boxRight;
    protected int boxTop;
    protected int boxBottom;
    protected int box2Left;
    protected int box2Right;
    protected int box2Top;
    protected int box2Bottom;
    /**
     * Set by setTransform when any of the top four transform bits is set, so a vertical flip alone
     * also counts as mirrored.
     */
    protected boolean mirrored;

    /**
     * Last sprite made by spawnEffect, shared by all instances.
     */
    public static Sprite lastEffect;

    public Sprite(int i, SpriteAnimation anim) {
        kind = i;
        animation = anim;
        active = false;
    }

    /**
     * Kinds 1 to 7 share PathWalker; kind 8 and any kind not listed get a plain Sprite.
     */
    public static final Sprite create(int i, SpriteAnimation anim) {
        switch (i) {
            case 0:
                return new PlayerCharacter(i, anim);
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return new PathWalker(i, anim);
            case 8:
                return new Sprite(i, anim);
            case 11:
                return new GoalSprite(i, anim);
            case 31:
                return new ChaserSprite(i, anim);
            case 52:
                return new FlashSprite(i, anim);
            case 54:
                return new Spawner(i, anim);
            default:
                return new Sprite(i, anim);
        }
    }

    public boolean load(byte[] data) {
        // Bytes 1-2 and 3-4 hold pixel coordinates, and shifting by 10 converts them to fixed
        // point.
        posX = ByteReader.readField(data, 1, 2) << 10;
        posY = ByteReader.readField(data, 3, 2) << 10;
        palette = data[6];
        // Byte 5 packs the frame in its low 6 bits, the horizontal flip in bit 7 (moved to bit 31)
        // and the vertical flip in bit 6 (moved to bit 30). For example, 0x83 becomes 0x80000003,
        // which is frame 3 flipped horizontally.
        int transformValue = data[5] & 0x3f;
        if ((data[5] & 0x80) != 0)
            transformValue |= 0x80000000;
        if ((data[5] & 0x40) != 0)
            transformValue |= 0x40000000;
        setTransform(transformValue);
        deltaY = 0;
        deltaX = 0;
        velY = 0;
        velX = 0;
        accelY = 0;
        accelX = 0;
        // 15360 caps speed at 15 pixels per tick (15360 >> 10).
        maxVelX = 15360;
        maxVelY = 15360;
        hideTimer = 0;
        looping = true;

        return true;
    }

    /**
     * Matches load's defaults, but puts the sprite at the origin with palette 0 and frame 0,
     * unflipped.
     */
    public final void reset() {
        posX = 0;
        posY = 0;
        palette = 0;
        deltaY = 0;
        deltaX = 0;
        velY = 0;
        velX = 0;
        accelY = 0;
        accelX = 0;
        maxVelX = 15360;
        maxVelY = 15360;
        hideTimer = 0;
        looping = true;
        setTransform(0);
    }

    /**
     * Must run before activate, deactivate, tick or any collision call, since those read level,
     * world and tileMap set here.
     */
    public final Sprite attach(GameScene gameScene, int i) {
        index = i;
        active = true;
        level = gameScene;
        world = gameScene.getCanvas();
        tileMap = gameScene.getTileMap();
        return this;
    }

    public final void activate() {
        level.disposeSprite(index);
    }

    public final void deactivate() {
        level.removeSprite(index);
    }

    /**
     * A looping frame restarts at 0 when frameTick reaches frameLength. Otherwise frameTick is
     * held at frameLength - 1 and animEnded is set. With frameLength 4 and no looping, four calls
     * give 1, 2, 3, then 3 with animEnded true.
     */
    public final void advanceFrame() {
        frameTick++;
        if (frameTick >= frameLength) {
            if (looping) {
                frameTick = 0;
                return;
            }
            frameTick--;
            animEnded = true;
        }
    }

    public final boolean isAnimEnded() {
        return animEnded;
    }

    /**
     * This tick moves by the velocity held before accel is added. A cap applies only on the side
     * accel pushes toward, so a speed past maxVel on the other side is left unchanged.
     */
    public void update() {
        advanceFrame();

        deltaX = velX;
        deltaY = velY;
        velX += accelX;
        if (accelX > 0 && velX > maxVelX)
            velX = maxVelX;
        if (accelX < 0 && velX < (-maxVelX))
            velX = -maxVelX;
        velY += accelY;
        if (accelY > 0 && velY > maxVelY)
            velY = maxVelY;
        if (accelY < 0 && velY < (-maxVelY))
            velY = -maxVelY;
        posX += deltaX;
        posY += deltaY;
    }

    /**
     * Kinds 12, 46, 49, 50 and 53 remove themselves once a non-looping animation has ended; a
     * looping one never sets animEnded.
     */
    public void tick() {
        switch (kind) {
            case 12:
            case 46:
            case 49:
            case 50:
            case 53:
                if (isAnimEnded())
                    level.removeSprite(index);
                break;
            default:
                break;
        }
    }

    public void draw(Graphics graphics, int cameraX, int cameraY) {
        // With hideTimer non-zero, each call decrements it and draws only while the new value is
        // positive and odd. From 5 it skips at 4, draws at 3, skips at 2, draws at 1 and skips at
        // 0, then draws on every call.
        if (hideTimer == 0 || --hideTimer > 0 && (hideTimer & 1) != 0) {
            int screenX = (posX >> 10) - cameraX;
            int screenY = (posY >> 10) - cameraY;
            // A set flip bit negates and swaps the extents, so culling follows the mirrored image.
            int flipX = transform & 0x80000000;
            int flipY = transform & 0x40000000;

            int maxX, minX;
            if (flipX != 0) {
                maxX = -animation.anchorY;
                minX = -animation.anchorX;
            } else {
                maxX = animation.anchorX;
                minX = animation.anchorY;
            }
            // The whole sprite is skipped unless both horizontal extents lie within 0 to 208 on
            // screen, so a partly visible sprite is not drawn.
            if (screenX + minX < 0 || screenX + maxX > 64 * 3 + 16) // 208
                return;

            int maxY, minY;
            if (flipY != 0) {
                maxY = -animation.boundsHeight;
                minY = -animation.boundsWidth;
            } else {
                maxY = animation.boundsWidth;
                minY = animation.boundsHeight;
            }
            if (screenY + minY < 0 || screenY + maxY > 64 * 3 + 16) // 208
                return;

            animation.drawFrame(graphics, screenX, screenY, transform, frameTick, palette);
        }
    }

    /**
     * Both the box and the rectangle use inclusive world-pixel bounds, with this box offset by
     * posX >> 10 and posY >> 10; an empty box or rectangle never overlaps.
     */
    public final boolean overlaps(int cx, int cy, int ex, int ey) // whether the given rectangle overlaps this sprite's box.
    {
        if (boxLeft == boxRight || boxTop == boxBottom)
            return false;
        if (cx == ex || cy == ey)
            return false;

        int sx = (posX >> 10) + boxLeft;
        int sex = (posX >> 10) + boxRight;
        int sy = (posY >> 10) + boxTop;
        int sey = (posY >> 10) + boxBottom;
        if (sex >= cx && sx <= ex && sey >= cy && sy <= ey) {
            return true;
        }
        return false;
    }

    /**
     * p 0 selects the primary box and p 1 the second box; any other p leaves a zero-size box and
     * returns false. The chosen box is moved to world pixels and tested against other's primary
     * box.
     */
    protected final boolean collidesWith(Sprite other, int p)
    {
        int bl, br, bt, bb;
        bl = br = bt = bb = 0;
        if (p == 0) {
            bl = boxLeft;
            br = boxRight;
            bt = boxTop;
            bb = boxBottom;
        } else if (p == 1) {
            bl = box2Left;
            br = box2Right;
            bt = box2Top;
            bb = box2Bottom;
        }
        if (bl == br || bt == bb)
            return false;

        bl = bl + (posX >> 10);
        br = br + (posX >> 10);
        bt = bt + (posY >> 10);
        bb = bb + (posY >> 10);

        return other.overlaps(bl, bt, br, bb);
    }

    /**
     * Returns isPassableTile of the tile flags at the pixel; the collide methods treat true as a
     * hit and stop there.
     */
    protected final boolean isBlockedAt(int px, int py) {
        return isPassableTile(tileMap.getTileFlags(px, py));
    }

    /**
     * For kind 0 the flags depend on the focused PlayerCharacter's state: state 0 matches 1, 10
     * and 2, state 1 matches 1 and 10, state 2 matches 1, 0 and 10, and any other state matches
     * none. Other kinds match 1, 10 and 2.
     */
    protected final boolean isPassableTile(int i)
    {
        if (kind == 0)
        {
            PlayerCharacter player = (PlayerCharacter) level.getFocus();
            if (player.state == 0) {
                return (i == 1 || i == 10 || i == 2);
            }
            if (player.state == 1) {
                return (i == 1 || i == 10);
            }
            if (player.state == 2) {
                return (i == 1 || i == 0 || i == 10);
            }
        } else {
            return (i == 1 || i == 10 || i == 2);
        }
        return false;
    }

    /**
     * Acts only when moving up. It samples the top row of the box at the next position every 8
     * pixels, from the left edge until it passes the right edge.
     */
    protected final boolean collideUp() {
        if (deltaY < 0) {
            int px0 = ((posX + deltaX) >> 10) + boxLeft;
            int px1 = ((posX + deltaX) >> 10) + boxRight;
            int py = ((posY + deltaY) >> 10) + boxTop;
            while (px0 <= px1) {
                if (isBlockedAt(px0, py)) {
                    // Snaps to the 8-pixel row and places the top 9 pixels below its start; a hit
                    // at y 21 gives 16, then 25. deltaY is rewritten so the box top lands there.
                    py = (py >> 3) << 3;
                    py = py + 9;
                    deltaY = (py << 10) - (boxTop << 10) - posY;
                    return true;
                } else {
                    px0 += 8;
                }
            }
        }
        return false;
    }

    protected final boolean collideDown() {
        if (deltaY > 0) {
            int px0 = ((posX + deltaX) >> 10) + boxLeft;
            int px1 = ((posX + deltaX) >> 10) + boxRight;
            int py = ((posY + deltaY) >> 10) + boxBottom;
            while (px0 <= px1) {
                if (isBlockedAt(px0, py)) {
                    // Snaps to the 8-pixel row and places the bottom one pixel above it; y 37
                    // gives 32, then 31.
                    py = (py >> 3) << 3;
                    py = py - 1;
                    deltaY = (py << 10) - (boxBottom << 10) - posY;
                    return true;
                } else {
                    px0 += 8;
                }
            }
        }
        return false;
    }

    protected final boolean collideLeft()
    {
        if (deltaX <= 0) {
            // The column and rows are aligned to the map's block size, but rows are still stepped
            // by 8 pixels, from the bottom row up to the top row.
            int tileWidth = tileMap.blockWidth;
            int tileHeight = tileMap.blockHeight;
            int px0 = ((posX + deltaX) >> 10) + boxLeft;
            px0 = px0 / tileWidth * tileWidth;
            int py0 = ((posY + deltaY) >> 10) + boxTop;
            py0 = py0 / tileHeight * tileHeight;
            int py1 = ((posY + deltaY) >> 10) + boxBottom;
            py1 = py1 / tileHeight * tileHeight;
            int py = py1;

            while (py >= py0) {
                if (isBlockedAt(px0, py)) {

                    // For the player, a hit sets leftPressed in state 0 when the tile flag is 2.
                    // In state 2 on a flag-0 tile, it scans from the top row down for the first
                    // hit and sets rightPressed if that tile is also flag 0.
                    if (kind == 0)
                    {
                        PlayerCharacter player = (PlayerCharacter) level.getFocus();

                        if (player.state == 0) {
                            if (tileMap.getTileFlags(px0, py) == 2)
                            {
                                player.leftPressed = true;
                            }
                        }

                        if (player.state == 2) {
                            if (tileMap.getTileFlags(px0, py) == 0)
                            {
                                int scanY = py0;
                                while (scanY <= py1) {
                                    if (isBlockedAt(px0, scanY)) {
                                        if (tileMap.getTileFlags(px0, scanY) == 0) {
                                            player.rightPressed = true;
                                        }
                                        break;
                                    }
                                    scanY += 8;
                                }
                            }
                        }
                    }

                    // Stops horizontal velocity and moves the left edge to the start of the next
                    // column; with tileWidth 8 and a hit column starting at 32, the left edge
                    // lands at 40.
                    velX = 0;
                    px0 = (px0 + tileWidth) << 10;
                    int px1 = (posX + (boxLeft << 10));
                    deltaX = px0 - px1;
                    return true;
                }
                py -= 8;
            }
        }
        return false;
    }

    protected final boolean collideRight() {
        // Mirrors collideLeft on the right edge, with the same player flag updates, including
        // leftPressed.
        if (deltaX >= 0) {
            int tileWidth = tileMap.blockWidth;
            int tileHeight = tileMap.blockHeight;
            int px0 = ((posX + deltaX) >> 10) + boxRight;
            px0 = px0 / tileWidth * tileWidth;
            int py0 = ((posY + deltaY) >> 10) + boxTop;
            py0 = py0 / tileHeight * tileHeight;
            int py1 = ((posY + deltaY) >> 10) + boxBottom;
            py1 = py1 / tileHeight * tileHeight;
            int py = py1;

            while (py >= py0) {
                if (isBlockedAt(px0, py)) {

                    if (kind == 0)
                    {
                        PlayerCharacter player = (PlayerCharacter) level.getFocus();

                        if (player.state == 0) {
                            if (tileMap.getTileFlags(px0, py) == 2)
                            {
                                player.leftPressed = true;
                            }
                        }

                        if (player.state == 2) {
                            if (tileMap.getTileFlags(px0, py) == 0)
                            {
                                int scanY = py0;
                                while (scanY <= py1) {
                                    if (isBlockedAt(px0, scanY)) {
                                        if (tileMap.getTileFlags(px0, scanY) == 0) {
                                            player.rightPressed = true;
                                        }
                                        break;
                                    }
                                    scanY += 8;
                                }
                            }
                        }
                    }

                    velX = 0;
                    // Puts the right edge on the last pixel before the hit column; a column
                    // starting at 32 leaves it at 31.
                    px0 = (px0 - 1) << 10;
                    int px1 = (posX + (boxRight << 10));
                    deltaX = px0 - px1;
                    return true;
                }
                py -= 8;
            }
        }
        return false;
    }

    /**
     * Creates a looping kind-49 sprite 10 pixels above this one (10240 is 10 << 10) and keeps it
     * in lastEffect.
     */
    public final void spawnEffect() {
        lastEffect = level.init(49, -1);
        lastEffect.posX = posX;
        lastEffect.posY = posY - 10240;
        lastEffect.looping = true;
    }


    /**
     * Only kinds 12, 46 and 50 return 10; every other kind returns 0.
     */
    public final int getDamage() {
        switch (kind) {
            case 0:
            case 1:
            case 2:
                return 0;
            case 3:
            case 9:
                return 0;
            case 11:
            case 52:
                return 0;
            case 12:
            case 46:
            case 50:
                return 10;
            default:
                return 0;
        }
    }

    /**
     * True when index is at or past GameScene.spriteTypeCount.
     */
    public final boolean isOutOfLevel() {
        if (index >= GameScene.spriteTypeCount)
            return true;
        return false;
    }

    /**
     * Subtracts half the width from posX without shifting, so the width is taken in posX's
     * fixed-point units; the result does not depend on mirrored.
     */
    public int getScreenX(int spriteWidth) {
        if (mirrored) {
            return posX - (spriteWidth / 2);
        } else {
            return posX - (spriteWidth / 2);
        }
    }

    public int getScreenY(int spriteHeight) {
        return posY - (spriteHeight / 2);
    }

    /**
     * Stores the transform, then loads both boxes for its frame from the animation.
     */
    public final void setTransform(int trans) {
        transform = trans;

        // Bit 31 is the horizontal flip, bit 30 the vertical flip and the low 16 bits the frame. A
        // frame at or above getFrameCount leaves the boxes and animation unchanged, but transform
        // is already stored.
        int frame = transform & 0xffff;
        if (frame < 0 || frame >= animation.getFrameCount())
            return;

        if ((transform & 0x80000000) == 0) {
            boxLeft = animation.boxLefts[frame];
            boxRight = animation.boxRights[frame];
            box2Left = animation.box2Lefts[frame];
            box2Right = animation.box2Rights[frame];
        } else {
            // A horizontal flip negates and swaps left and right, so -4..6 becomes -6..4; the
            // vertical flip below does the same for top and bottom.
            boxLeft = -animation.boxRights[frame];
            boxRight = -animation.boxLefts[frame];
            box2Left = -animation.box2Rights[frame];
            box2Right = -animation.box2Lefts[frame];
        }

        if ((transform & 0x40000000) == 0) {
            boxTop = animation.boxTops[frame];
            boxBottom = animation.boxBottoms[frame];
            box2Top = animation.box2Tops[frame];
            box2Bottom = animation.box2Bottoms[frame];
        } else {
            boxTop = -animation.boxBottoms[frame];
            boxBottom = -animation.boxTops[frame];
            box2Top = -animation.box2Bottoms[frame];
            box2Bottom = -animation.box2Tops[frame];
        }
        // A new frame restarts its animation: frameTick goes to 0 and animEnded is cleared.
        frameLength = animation.getFrameLength(frame);

        frameTick = 0;
        animEnded = false;
        frameId = frame;
        mirrored = ((transform & 0xf0000000) != 0);
    }
}
