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
    protected static Sprite[] spriteCache =
    new Sprite[310];
    protected static int[] spriteUsage =
    new int[310];

    protected Sprite() {
    }

    public final int getWidth(int n) {
        return (widths[n]);
    }

    /**
     * Bit 1 centres and bit 8 right-aligns, as in the Graphics anchor constants: x=50, w=20 gives
     * 40 or 30. Any mix of bits leaves x unchanged.
     */
    private final int anchorX(int x, int w, int k) {
        switch (k & 0xd) {
        case 1: x -= w >> 1; break;
        case 8: x -= w; break;
        }
        return x;
    }

    private final int anchorY(int y, int h, int k) {
        // Same for y: bit 2 centres, bit 32 aligns the bottom.
        switch (k & 0x32) {
        case 2: y -= h >> 1; break;
        case 32: y -= h; break;
        }
        return y;
    }

    public void paintAnchored(Graphics g, int x, int y, int n, int anchor) {
        // Only the low 16 bits pick the size, while paintFrame still gets all of n.
        paintFrame(g, anchorX(x, widths[n & 0xffff], anchor),
                      anchorY(y, heights[n & 0xffff], anchor), n, 0, 0, false);
    }

    public void paint(Graphics g, int x, int y, int n) {
        paintFrame(g, x, y, n, 0, 0, false);
    }

    public void paintWithOffset(Graphics g, int x, int y, int n, int p, int q) {
        paintFrame(g, x, y, n, p, q, false);
    }

    public static final void markUsed(int n, int i) {
        // A slot marked 1 stays 1, and any other mark is overwritten.
        if (spriteUsage[n] != 1)
            spriteUsage[n] = i;
    }

    public static Sprite loadSprite(int index, int val){

        // Folds a signed byte id into 0..255, so -1 becomes 255.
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
            int spriteIndex = index%10;

            inputstream =
                ResourceLoader.openEntry("/res/singlespt"+fileNum+".bin", spriteIndex);
            ResourceLoader.prepareStream(inputstream);

            spriteCache[index]= SpriteLoader.readSprite(inputstream, index);

            spriteUsage[index] = val;

            return spriteCache[index];
        } catch (Exception _ex) {
            // Any load failure returns null and leaves the slot empty, so the next call tries
            // again.
            return null;
        } finally {
            if (inputstream != null) {
                try {
                    inputstream.close();
                } catch (java.io.IOException e) {
                }
            }
        }

    }

    public abstract void paintFrame(Graphics g, final int x, final int y, final int frame, final int xFlip, final int yFlip, final boolean z);

}
