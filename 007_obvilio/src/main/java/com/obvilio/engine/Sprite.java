/*
 * Abstract base for frame-based sprites with a shared cache split as id / 100 by id % 100.
 * loadSprite fills a cache slot from a resource entry and records its status. resetSpriteStatus
 * and releaseUnusedSprites then form the same two-step cleanup as ComplexAnimation, where every
 * slot not re-marked after the reset is released. Subclasses supply drawPart and release, and all
 * drawing entry points go through drawPart.
 */
package com.obvilio.engine;

import com.obvilio.game.ResourcePaths;
import com.obvilio.util.ResourceLoader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
    protected int frameCount;
    protected int width;
    protected int height;
    protected short paletteIndex;
    protected short[] offsetX;
    protected short[] offsetY;
    protected short[] widths;
    protected short[] heights;
    protected static int cacheSize;
    protected static int activeCount;
    protected static int maxCacheSize;
    protected static int lockedCount;
    /**
     * Ids must keep major below 7 and minor below 60, or the indexing throws.
     */
    protected static Sprite[][] cache = new Sprite[7][60];
    protected static int[][] statuses = new int[7][60];

    protected Sprite() {
    }

    public final int getFrameWidth(int frame) {
        return widths[frame];
    }

    public final int getFrameHeight(int frame) {
        return heights[frame];
    }

    /**
     * The mask 0xD keeps only HCENTER, LEFT and RIGHT. LEFT and combined flags match no case and
     * leave x as it is. HCENTER with width 20 moves x left by 10.
     */
    private final int adjustX(int x, int w, int anchor) {
        switch (anchor & 0xD) {
            case Graphics.HCENTER:
                x -= w >> 1;
                break;
            case Graphics.RIGHT:
                x -= w;
                break;
        }
        return x;
    }

    /**
     * The mask 0x32 keeps VCENTER, TOP and BOTTOM. TOP leaves y unchanged, and BOTTOM with height
     * 16 moves y up by 16.
     */
    private final int adjustY(int y, int h, int anchor) {
        switch (anchor & 0x32) {
            case Graphics.VCENTER:
                y -= h >> 1;
                break;
            case Graphics.BOTTOM:
                y -= h;
                break;
        }
        return y;
    }

    /**
     * The frame is passed as drawPart's animIndex, with frameIndex and palette at 0, and the
     * anchor offset uses that frame's own size.
     */
    public void drawAnchored(Graphics g, int x, int y, int frame, int anchor) {
        int ax = adjustX(x, widths[frame], anchor);
        int ay = adjustY(y, heights[frame], anchor);
        drawPart(g, ax, ay, frame, 0, 0, false);
    }

    public void draw(Graphics g, int x, int y, int frame) {
        drawPart(g, x, y, frame, 0, 0, false);
    }

    public void drawFrame(Graphics g, int x, int y, int animIndex, int frameIndex, int palette) {
        drawPart(g, x, y, animIndex, frameIndex, palette, false);
    }

    public abstract void drawPart(Graphics g, int x, int y, int animIndex, int frameIndex, int palette, boolean intersectClip);

    public abstract void release();

    /**
     * A status of 1 locks the slot and is never overwritten.
     */
    public static final void setSpriteStatus(int major, int minor, int status) {
        if (statuses[major][minor] != 1) {
            statuses[major][minor] = status;
        }
    }

    /**
     * For example, id 512 gives major 5 and minor 12.
     */
    public static final void setSpriteStatusById(int id, int status) {
        setSpriteStatus(id / 100, id % 100, status);
    }

    public static final void resetSpriteStatus() {
        for (int major = 0; major < statuses.length; major++) {
            for (int minor = 0; minor < statuses[major].length; minor++) {
                if (statuses[major][minor] != 1) {
                    statuses[major][minor] = 0;
                }
            }
        }
    }

    public static final void releaseUnusedSprites() {
        for (int major = 0; major < statuses.length; major++) {
            for (int minor = 0; minor < statuses[major].length; minor++) {
                if (statuses[major][minor] == 0 && cache[major][minor] != null) {
                    cache[major][minor].release();
                    cache[major][minor] = null;
                }
            }
        }
    }

    public static final Sprite getCachedSprite(int id) {
        int major = id / 100;
        int minor = id % 100;
        return cache[major][minor];
    }

    /**
     * A cached sprite is only re-marked. On a miss, the entry is read after its header is skipped,
     * and the status is stored. Any exception returns null and leaves the slot empty, so the next
     * call tries again.
     */
    public static Sprite loadSprite(int id, int status) {
        int major = id / 100;
        int minor = id % 100;
        if (cache[major][minor] != null) {
            setSpriteStatus(major, minor, status);
            return cache[major][minor];
        } else {
            try {
                // Each file holds ten entries: minor 37 reads entry 7 of sptPaths[major] +
                // "3.bin".
                int fileIndex = minor / 10;
                int entryIndex = minor % 10;
                InputStream is = ResourceLoader.openEntry(ResourcePaths.sptPaths[major] + fileIndex + ".bin", entryIndex);
                ResourceLoader.skipHeader(is);
                cache[major][minor] = SpriteFrames.load(is, id);
                statuses[major][minor] = status;
                return cache[major][minor];
            } catch (Exception e) {
                return null;
            }
        }
    }
}
