/*
 * Abstract base for drawable sprite sheets. It holds per-frame source rectangles and sizes, turns
 * MIDP anchor flags into top-left positions, and routes drawing to three subclass methods. A
 * static 310-slot cache loads sprites from bundled resource files through FrameSprite. It uses the
 * same state scheme as the Animation cache: 1 pins a slot, clearCacheStates zeroes the rest, and
 * releaseUnused releases slots still at 0.
 */
package com.obvilio.engine;

import com.obvilio.util.ResourceUtil;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

    protected int imageWidth;
    protected int imageHeight;
    protected int imageCount;
    protected short frameCount;
    protected short[] srcX;
    protected short[] srcY;
    protected short[] widths;
    protected short[] heights;
    protected static int loadedCount;
    protected static Sprite[] spriteCache = new Sprite[310];
    protected static int[] cacheStates = new int[310];

    protected Sprite() {
    }

    // -- Frame queries --

    public final int getFrameWidth(int frame) {
        return widths[frame];
    }

    public final int getFrameHeight(int frame) {
        return heights[frame];
    }

    private final int alignX(int x, int width, int anchor) {
        // Masks the Graphics flags HCENTER (1), LEFT (4) and RIGHT (8), and only a lone HCENTER or
        // RIGHT shifts x. With width 30 at x 100, HCENTER gives 85 and RIGHT gives 70, while LEFT
        // or no flag keeps 100.
        switch (anchor & 0xD) {
            case 1:
                x -= width >> 1;
                break;
            case 8:
                x -= width;
                break;
        }
        return x;
    }

    private final int alignY(int y, int height, int anchor) {
        // Works the same way for VCENTER (2), TOP (16) and BOTTOM (32); BASELINE is masked out and
        // acts as top.
        switch (anchor & 0x32) {
            case 2:
                y -= height >> 1;
                break;
            case 32:
                y -= height;
                break;
        }
        return y;
    }

    // -- Drawing API --

    public void drawAligned(Graphics g, int x, int y, int frame, int anchor) {
        // Only the low 16 bits index the size arrays, so flip flags in the high bits do not affect
        // alignment.
        x = alignX(x, widths[frame & 0xFFFF], anchor);
        y = alignY(y, heights[frame & 0xFFFF], anchor);
        drawFrame(g, x, y, frame, 0, 0, false);
    }

    public void draw(Graphics g, int x, int y, int frame) {
        drawFrame(g, x, y, frame, 0, 0, false);
    }

    public void drawPart(Graphics g, int x, int y, int frame, int subFrame, int transform) {
        drawFrame(g, x, y, frame, subFrame, transform, false);
    }

    public void drawClipped(Graphics g, int x, int y, int frame, int anchor, int clipX, int clipY, int clipW, int clipH) {
        x = alignX(x, widths[frame & 0xFFFF], anchor);
        y = alignY(y, heights[frame & 0xFFFF], anchor);
        drawClippedFrame(g, x, y, frame, 0, 0, clipX, clipY, clipW, clipH);
    }

    public void drawRegion(Graphics g, int x, int y, int frame, int anchor, int scale) {
        // The anchor is passed on without alignment here; any anchor handling happens in the
        // subclass.
        drawFrameScaled(g, x, y, frame, anchor, scale);
    }

    // -- Abstract draw methods --

    public abstract void drawFrame(Graphics g, int x, int y, int frame, int subFrame, int transform,
                                   boolean reverse);

    public abstract void drawClippedFrame(Graphics g, int x, int y, int frame, int subFrame, int transform,
                                          int clipX, int clipY, int clipW, int clipH);

    public abstract void drawFrameScaled(Graphics g, int x, int y, int frame, int anchor,
                                         int scale);

    public abstract void release();

    // -- Cache management --

    public static final void markUsed(int slot, int state) {
        // A pinned slot stays pinned; any other state is replaced.
        if (cacheStates[slot] != 1) {
            cacheStates[slot] = state;
        }
    }

    public static final void clearCacheStates() {
        for (int i = 0; i < cacheStates.length; i++) {
            if (cacheStates[i] == 1) {
                continue;
            }
            cacheStates[i] = 0;
        }
    }

    public static final void releaseUnused() {
        for (int i = 0; i < cacheStates.length; i++) {
            if (cacheStates[i] != 0) {
                continue;
            }
            if (spriteCache[i] != null) {
                // release lets the subclass free its image data before the slot is emptied; the
                // next loadSprite reloads it.
                spriteCache[i].release();
                spriteCache[i] = null;
            }
        }
    }

    public static final Sprite getCached(int index) {
        // Returns null for a slot that was never loaded or has been released.
        return spriteCache[index];
    }

    // -- Loading --

    public static Sprite loadSprite(int index, int cacheState) {
        // Indices read from a signed byte wrap, so -1 becomes 255, unlike Animation, where -1
        // means none.
        if (index < 0) {
            index += 256;
        }
        if (spriteCache[index] != null) {
            markUsed(index, cacheState);
            return spriteCache[index];
        } else {
            try {
                // Each resource file holds ten entries: index 123 reads entry 3 of
                // "/res/singlespt12.bin".
                int fileNum = index / 10;
                int entryNum = index % 10;
                InputStream in = ResourceUtil.openEntry("/res/singlespt" + fileNum + ".bin", entryNum);
                ResourceUtil.readByte(in); // skip leading byte
                spriteCache[index] = FrameSprite.load(in, index);
                // The state is set only after a successful load; on failure null is returned and
                // the slot stays empty for a retry.
                cacheStates[index] = cacheState;
                return spriteCache[index];
            } catch (Exception ex) {
                return null;
            }
        }
    }

}
