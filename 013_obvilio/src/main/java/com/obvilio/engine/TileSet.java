/*
 * Abstract base for the tile sets that sprites draw their parts through, kept in a static 100-slot
 * cache and loaded by id from /res/t.bin. TileSetFactory builds the concrete set from the stream,
 * and subclasses supply drawing and release. The lastUsed array follows the same mark, touch and
 * sweep scheme as SpriteData, which calls into it.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ResourceReader;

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

    public final int getOffsetX(final int frame) {
        return this.offsetX[frame];
    }

    public final int getOffsetY(final int frame) {
        return this.offsetY[frame];
    }

    public final void draw(final Graphics graphics, final int x, final int y, final int frame) {
        this.drawPart(graphics, x, y, frame, 0, 0);
    }

    /**
     * Draws nothing unless a subclass overrides it; draw passes palette 0.
     */
    public void drawPart(final Graphics graphics, final int x, final int y, final int frame, final int palette, final int unused) {
    }

    public abstract void release();

    public static final TileSet get(final int id) {
        return TileSet.cache[id];
    }

    // A status of 1 marks an entry as permanent; it is never overwritten or released
    public static final void touch(final int id, final int status) {
        if (TileSet.lastUsed[id] != 1) {
            TileSet.lastUsed[id] = status;
        }
    }

    public static final void markAllUnused() {
        for (int i = 0; i < TileSet.lastUsed.length; ++i) {
            if (TileSet.lastUsed[i] != 1) {
                TileSet.lastUsed[i] = 0;
            }
        }
    }

    public static final void releaseUnused() {
        for (int i = 0; i < TileSet.lastUsed.length; ++i) {
            if (TileSet.lastUsed[i] == 0 && TileSet.cache[i] != null) {
                // Each swept set gets release before its slot is set to null.
                TileSet.cache[i].release();
                TileSet.cache[i] = null;
            }
        }
    }

    public static final TileSet load(final int id, final int status) {
        if (TileSet.cache[id] != null) {
            // A cached set is returned with its status updated through touch.
            touch(id, status);
            return TileSet.cache[id];
        }
        try {
            InputStream entry;
            // The first byte is skipped before the factory reads the rest.
            ResourceReader.readByte(entry = ResourceReader.openEntry("/res/t.bin", id));
            TileSet.cache[id] = TileSetFactory.create(entry, id);
            TileSet.lastUsed[id] = status;
        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure nothing is cached and the caller gets null; SpriteData stores that null
            // as its tile set.
            return null;
        }
        return TileSet.cache[id];
    }
}
