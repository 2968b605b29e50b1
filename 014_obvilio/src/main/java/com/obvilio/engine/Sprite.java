/*
 * Base for sprites whose frames are drawn by a subclass's paintFrame, with per-frame widths and
 * heights used to shift the position for an anchor. A static table of 310 slots holds loaded
 * sprites by index, each with a usage value. loadSprite returns the cached sprite, or reads it
 * from a packed resource file through ResourceLoader and SpriteLoader and stores it for later
 * calls.
 */
package com.obvilio.engine;

import com.obvilio.util.ResourceLoader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

    protected int frameCount;
    protected int originX;
    protected int originY;
    protected short flags;
    protected short[] offsetsX;
    protected short[] offsetsY;
    protected short[] widths;
    protected short[] heights;

    protected static int loadCount;
    protected static int lastLoaded;
    protected static int cacheSize;
    protected static int pendingLoads;
    /**
     * Uses the index that loadSprite gets after a negative value is shifted. A slot stays null
     * until a load succeeds.
     */
    protected static Sprite[] spriteCache =
    new Sprite[310];
    protected static int[] spriteUsage =
    new int[310];

    protected Sprite() {
    }

    public final int getWidth(int frame) {
        return (widths[frame]);
    }

    private final int anchorX(int x, int w, int anchor) {
        // Only HCENTER (1) and RIGHT (8) move x: with anchor 3 and w 20, x 50 becomes 40. LEFT, or
        // a mix such as 1|4, leaves x unchanged.
        switch (anchor & 0xd) {
        case 1: x -= w >> 1; break;
        case 8: x -= w; break;
        }
        return x;
    }

    private final int anchorY(int y, int h, int anchor) {
        // Follows the same rule vertically with VCENTER (2) and BOTTOM (32). BASELINE is masked
        // out, so it draws like TOP.
        switch (anchor & 0x32) {
        case 2: y -= h >> 1; break;
        case 32: y -= h; break;
        }
        return y;
    }

    public void paintAnchored(Graphics g, int x, int y, int frame, int anchor) {
        // Only the low 16 bits pick the size, while paintFrame still gets all of frame.
        paintFrame(g, anchorX(x, widths[frame & 0xffff], anchor),
                      anchorY(y, heights[frame & 0xffff], anchor), frame, 0, 0, false);
    }

    public void paint(Graphics g, int x, int y, int frame) {
        paintFrame(g, x, y, frame, 0, 0, false);
    }

    public void paintWithOffset(Graphics g, int x, int y, int frame, int xFlip, int yFlip) {
        paintFrame(g, x, y, frame, xFlip, yFlip, false);
    }

    public static final void markUsed(int index, int usage) {
        // A usage of 1 is sticky, and once it is set, calls here cannot replace it.
        if (spriteUsage[index] != 1)
            spriteUsage[index] = usage;
    }

    public static Sprite loadSprite(int index, int val){

        // Shifts a negative byte-style index up, so -3 becomes 253.
        if (index < 0)
            index = 256 + index;

        if (spriteCache[index]!=null){
            markUsed(index, val);
            return spriteCache[index];
        }

        InputStream inputstream = null;
        try{
            // ten sprites are packed into each resource file
            int fileNum = index/10;
            // Index 253 reads entry 3 of singlespt25.bin.
            int spriteIndex = index%10;

            inputstream =
                ResourceLoader.openEntry("/res/singlespt"+fileNum+".bin", spriteIndex);
            ResourceLoader.prepareStream(inputstream);

            spriteCache[index]= SpriteLoader.readSprite(inputstream, index);

            spriteUsage[index] = val;

            return spriteCache[index];
        } catch (Exception _ex) {
            // Any failure returns null and leaves the slot empty, so the next call tries the read
            // again.
            return null;
        } finally {
            if (inputstream != null) {
                try {
                    // A failed close is ignored, so it cannot override the sprite or null that is
                    // already being returned.
                    inputstream.close();
                } catch (java.io.IOException e) {
                }
            }
        }

    }

    public abstract void paintFrame(Graphics g, final int x, final int y, final int frame, final int xFlip, final int yFlip, final boolean z);

}
