/*
 * Combines several SpriteAnimation parts into one animation and keeps each loaded animation in a
 * fixed cache with a per-slot status. loadAnimation either reuses the cached object and re-marks
 * it, or builds a new one, from the stream or from a single sprite, and then computes its bounding
 * boxes. To reclaim memory, call resetStatus first, then reload or re-mark what is still needed,
 * then call releaseUnused, which frees every slot still at status 0. Status changes are passed on
 * to the parts through SpriteAnimation.setState, so the parts follow the same cycle.
 */
package com.obvilio.engine;

import com.obvilio.util.GameUtil;
import com.obvilio.util.ResourceLoader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An animation built from one or more SpriteAnimation parts. It is cached by id 0-79 with the same status
 * scheme as Sprite, where status 1 is never cleared.
 */
public class ComplexAnimation {
    private static ComplexAnimation[] cache = new ComplexAnimation[80];
    private static int[] cacheStatus = new int[80];
    private int frameCount;
    private int partCount;
    private SpriteAnimation[] parts;
    private int[] partIds;
    /**
     * Row per frame, column per slot; each entry is an index into parts, not a sprite id.
     */
    private int[][] partFrameIndexes;
    public byte[][] frameExtents;
    public short[] extents;

    /**
     * Only the low 16 bits of animIndex select the row, but each part still gets the full
     * animIndex. The frame wraps per part, so with frameIndex 7 and a part length of 3 that part
     * draws sub-frame 1. A length of 0 throws ArithmeticException.
     */
    public final void drawFrame(Graphics g, int x, int y, int animIndex, int frameIndex, int imageIndex) {
        int frame = animIndex & 0xFFFF;
        int partCount = this.partCount;
        int[][] partFrameIndexes = this.partFrameIndexes;
        SpriteAnimation[] parts = this.parts;
        for (int i = 0; i < partCount; i++) {
            SpriteAnimation sprite = parts[partFrameIndexes[frame][i]];
            int animLength = sprite.getAnimLength(frame);
            int subFrame = frameIndex % animLength;
            sprite.draw(g, x, y, animIndex, subFrame, imageIndex);
        }
    }

    public final void draw(Graphics g, int x, int y, int animIndex, int frameIndex) {
        drawFrame(g, x, y, animIndex, frameIndex, 0);
    }

    public static final ComplexAnimation getCachedAnimation(int id) {
        return cache[id];
    }

    public final int getFrameCount() {
        return frameCount;
    }

    /**
     * Uses only the first part's length. The byte cast wraps lengths above 127.
     */
    public final byte getFrameValue(int index) {
        return (byte) parts[0].getAnimLength(index);
    }

    /**
     * The extents indexes are 0 min X, 1 max X, 2 min Y, 3 max Y, matching isMaxComponent.
     */
    public final int getMinX() {
        return extents[0];
    }

    public final int getMaxX() {
        return extents[1];
    }

    public final int getMinY() {
        return extents[2];
    }

    public final int getMaxY() {
        return extents[3];
    }

    public final int getFrameMinX(int index) {
        return frameExtents[index][0];
    }

    public final int getFrameMaxX(int index) {
        return frameExtents[index][1];
    }

    public final int getFrameMinY(int index) {
        return frameExtents[index][2];
    }

    public final int getFrameMaxY(int index) {
        return frameExtents[index][3];
    }

    /**
     * Slots not held at status 1 drop to 0, so only a later load or re-mark before releaseUnused
     * keeps them alive.
     */
    public static void resetStatus() {
        int[] statuses = cacheStatus;
        int length = statuses.length;
        for (int i = 0; i < length; i++) {
            if (statuses[i] != 1) {
                statuses[i] = 0;
            }
        }
        SpriteAnimation.clearLoadMarks();
    }

    public static void releaseUnused() {
        ComplexAnimation[] cache = ComplexAnimation.cache;
        int[] statuses = cacheStatus;
        int length = statuses.length;
        for (int i = 0; i < length; i++) {
            if (statuses[i] == 0 && cache[i] != null) {
                cache[i].release();
                cache[i] = null;
            }
        }
        SpriteAnimation.freeUnused();
    }

    /**
     * After this, drawing or extent lookups on the object throw NullPointerException, so
     * releaseUnused also drops it from the cache.
     */
    public final void release() {
        partIds = null;
        for (int i = 0; i < partFrameIndexes.length; i++) {
            partFrameIndexes[i] = null;
        }
        partFrameIndexes = null;
        extents = null;
        for (int i = 0; i < frameExtents.length; i++) {
            frameExtents[i] = null;
        }
        frameExtents = null;
        parts = null;
    }

    /**
     * The parts are re-marked even when this animation's own status is locked at 1.
     */
    private void markStatus(int id, int status) {
        if (cacheStatus[id] != 1) {
            cacheStatus[id] = status;
        }
        for (int i = 0; i < partCount; i++) {
            SpriteAnimation.setState(partIds[i], status);
        }
    }

    public static ComplexAnimation load(int id) {
        return loadAnimation(id, 2);
    }

    /**
     * The id picks the file and the entry: id 37 reads entry 7 of "/res/complexAnimation3.bin".
     */
    public static ComplexAnimation loadAnimation(int id, int status) {
        if (cache[id] != null) {
            cache[id].markStatus(id, status);
            return cache[id];
        }
        int[] errorFlag = new int[1];
        InputStream is = null;
        try {
            int group = id / 10;
            int index = id % 10;
            String path = "/res/complexAnimation" + group + ".bin";
            is = ResourceLoader.openTypedEntry(path, index, errorFlag);
            // When openTypedEntry leaves errorFlag[0] at 0, no stream data is used and sprite id +
            // 600 stands in as the only part.
            if (errorFlag[0] == 0) {
                cache[id] = createSimple(id, status);
            } else {
                cache[id] = parseStream(id, status, is);
            }
            // Any exception is swallowed, so the return value is null if building failed before
            // the slot was filled, and a later call tries again.
            cacheStatus[id] = status;
        } catch (Exception e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return cache[id];
    }

    /**
     * Id 37 gives one part, sprite 637, and every frame maps to slot 0. The frame count is that
     * sprite's anim count.
     */
    private static final ComplexAnimation createSimple(int id, int status) {
        int spriteId = id + 600;
        ComplexAnimation anim = new ComplexAnimation();
        anim.partCount = 1;
        anim.partIds = new int[anim.partCount];
        anim.parts = new SpriteAnimation[anim.partCount];
        anim.partIds[0] = spriteId;
        anim.parts[0] = SpriteAnimation.loadSprite(spriteId, status);
        anim.frameCount = anim.parts[0].getAnimCount();
        anim.partFrameIndexes = new int[anim.frameCount][anim.partCount];
        for (int i = 0; i < anim.frameCount; i++) {
            anim.partFrameIndexes[i][0] = 0;
        }
        anim.computeExtents();
        return anim;
    }

    /**
     * The layout is a short part count, one short sprite id per part, a short frame count, then
     * frameCount × partCount short sprite ids. Each of those ids is turned into a slot index. On
     * any exception the partly filled object is returned, possibly without extents.
     */
    private static final ComplexAnimation parseStream(int id, int status, InputStream is) {
        ComplexAnimation anim = new ComplexAnimation();
        try {
            anim.partCount = ResourceLoader.readShort(is);
            anim.partIds = new int[anim.partCount];
            anim.parts = new SpriteAnimation[anim.partCount];
            for (int i = 0; i < anim.partCount; i++) {
                int partId = ResourceLoader.readShort(is);
                anim.partIds[i] = partId;
                anim.parts[i] = SpriteAnimation.loadSprite(partId, status);
            }
            anim.frameCount = ResourceLoader.readShort(is);
            anim.partFrameIndexes = new int[anim.frameCount][anim.partCount];
            for (int i = 0; i < anim.frameCount; i++) {
                for (int j = 0; j < anim.partCount; j++) {
                    int partId = ResourceLoader.readShort(is);
                    int partIndex = anim.indexOfPart(partId);
                    anim.partFrameIndexes[i][j] = partIndex;
                }
            }
            anim.computeExtents();
            return anim;
        } catch (Exception e) {
            return anim;
        }
    }

    /**
     * The id is assumed to be among partIds; if it is not, the search runs past the end and
     * throws, which parseStream's catch absorbs.
     */
    private final int indexOfPart(int partId) {
        int i = 0;
        while (partIds[i] != partId) {
            i++;
        }
        return i;
    }

    /**
     * Builds the union box of all parts. For example, min X values of -5 and -8 give -8, and max X
     * values of 10 and 12 give 12. The per-frame boxes use each part's animBounds row for that
     * frame, so every part needs at least frameCount rows.
     */
    private final void computeExtents() {
        extents = new short[4];
        int[] values = new int[partCount];
        for (int extent = 0; extent < 4; extent++) {
            for (int p = 0; p < partCount; p++) {
                values[p] = parts[p].bounds[extent];
            }
            extents[extent] = isMaxComponent(extent) ? (short) GameUtil.maxOf(values) : (short) GameUtil.minOf(values);
        }
        frameExtents = new byte[frameCount][4];
        for (int extent = 0; extent < 4; extent++) {
            for (int frame = 0; frame < frameCount; frame++) {
                for (int p = 0; p < partCount; p++) {
                    values[p] = parts[p].animBounds[frame][extent];
                }
                // The byte cast wraps per-frame values outside -128 to 127.
                frameExtents[frame][extent] = isMaxComponent(extent) ? (byte) GameUtil.maxOf(values) : (byte) GameUtil.minOf(values);
            }
        }
        values = null;
    }

    private final boolean isMaxComponent(int i) {
        return i == 1 || i == 3;
    }

    private ComplexAnimation() {
    }
}
