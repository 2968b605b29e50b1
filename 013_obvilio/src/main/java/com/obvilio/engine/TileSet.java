package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ResourceReader;

/**
 * Base for tile sets, kept in a 100-slot static cache with the same status rules as SpriteData;
 * ids must be 0 to 99.
 */
public abstract class TileSet {
    protected int currentFrame;
    protected short count;
    protected short[] lengths;
    protected short[] cols;
    protected short[] offsetX;
    protected short[] offsetY;
    public static TileSet[] cache;
    protected static int[] lastUsed;

    static {
        TileSet.cache = new TileSet[100];
        TileSet.lastUsed = new int[TileSet.cache.length];
    }

    protected TileSet() {
    }

    public final int getOffsetX(final int n) {
        return this.offsetX[n];
    }

    public final int getOffsetY(final int n) {
        return this.offsetY[n];
    }

    public final void draw(final Graphics graphics, final int n, final int n2, final int n3) {
        this.drawPart(graphics, n, n2, n3, 0, 0);
    }

    /**
     * Draws nothing here; subclasses override it. draw passes 0 for the last two arguments.
     */
    public void drawPart(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
    }

    public abstract void release();

    public static final TileSet get(final int n) {
        return TileSet.cache[n];
    }

    // A status of 1 marks an entry as permanent; it is never overwritten or released
    public static final void touch(final int n, final int n2) {
        if (TileSet.lastUsed[n] != 1) {
            TileSet.lastUsed[n] = n2;
        }
    }

    public static final void markAllUnused() {
        for (int i = 0; i < TileSet.lastUsed.length; ++i) {
            if (TileSet.lastUsed[i] != 1) {
                TileSet.lastUsed[i] = 0;
            }
        }
    }

    /**
     * Calls release before dropping the slot; any non-zero status keeps the entry.
     */
    public static final void releaseUnused() {
        for (int i = 0; i < TileSet.lastUsed.length; ++i) {
            if (TileSet.lastUsed[i] == 0 && TileSet.cache[i] != null) {
                TileSet.cache[i].release();
                TileSet.cache[i] = null;
            }
        }
    }

    public static final TileSet load(final int n, final int n2) {
        if (TileSet.cache[n] != null) {
            touch(n, n2);
            return TileSet.cache[n];
        }
        try {
            InputStream entry;
            // One leading byte is skipped before the factory reads the rest.
            ResourceReader.readByte(entry = ResourceReader.openEntry("/res/t.bin", n));
            TileSet.cache[n] = TileSetFactory.create(entry, n);
            TileSet.lastUsed[n] = n2;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return TileSet.cache[n];
    }
}
