/*
 * Abstract sprite type with a static pool of 57 slots that loads, locks and frees sprites by
 * index. load returns the cached slot if it is filled. Otherwise it reads the entry from
 * /res/t.bin, has ImageSprite build it when the first byte lacks the 0x04 bit, and records a level
 * for the slot. resetLevels drops every level except 1 to 0, and freeUnused then disposes each
 * loaded slot still at 0. Between those two calls, callers re-mark what they still need with load
 * or setLockLevel.
 */
package com.obvilio.engine;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ResourceLoader;

public abstract class CachedSprite
{
    /**
     * Per-frame rectangles, indexed by the slot passed to getFrameWidth and getFrameHeight, with
     * no bounds check.
     */
    protected short  []frameLeft, frameTop;
    protected short  [] frameWidths, frameHeights;
    protected int imageCount;
    protected int imageWidth;
    protected int imageHeight;
    protected short frameCount; 

    public final int getFrameWidth(int slot)
    {
            return frameWidths[slot];
    }

    public final int getFrameHeight(int slot)
    {
            return frameHeights[slot];
    }

    /**
     * Draws with frame and extra both 0 through the subclass. drawFrame does the same but adds a
     * clip start and span.
     */
    public final void draw(Graphics gr, int x, int y, int code)
    {
        paintFrame(gr, x, y, code, 0, 0);
    }

    public final void drawFrame(Graphics gr, int x, int y, int code, int clipLeft, int clipSpan)
    {
        paintFrameSized(gr, x, y, code, 0, 0, clipLeft, clipSpan);
    }

    public abstract void paintFrame(Graphics gr, int x, int y, int code, int frame, int extra);
    public abstract void paintFrameSized(Graphics gr, int x, int y, int code, int frame, int extra, int clipLeft, int clipSpan);
    public abstract void dispose();

/*************** 图片 ****************************/
    protected static int flipXLow;
    protected static int flipXHigh;
    protected static CachedSprite[] pool = new CachedSprite[57];    
    protected static int[] poolLevels = new int[57];
    
    protected static int flipYHigh;
    protected static int flipYLow;
    
    protected CachedSprite()
    {  
    }

    public static final void free(int index)
    {
        if (pool[index] == null)
            return;

        pool[index].dispose();
        pool[index] = null;
        // free clears the level as well, so a level-1 slot can only be released here.
        poolLevels[index] = 0;
    }

    public static final CachedSprite get(int index)
    {
        return pool[index];
    }

    // level 1 marks a slot that is never released
    public static final void setLockLevel(int index, int lockLevel)
    {
        if (poolLevels[index] == 1)
            return;

        poolLevels[index] = lockLevel;
    }

    public static final void resetLevels()
    {
        for (int i = 0; i < poolLevels.length; i++)
        {
            if (poolLevels[i] != 1)
                poolLevels[i] = 0;
        }
    }

    public static final void freeUnused()
    {
        for (int i = 0; i < poolLevels.length; i++)
        {
            if ((poolLevels[i] == 0) && (pool[i] != null))
            {
                pool[i].dispose();
                pool[i] = null;
            }
        }
    }

    public static final CachedSprite load(int index, int level)
            throws IOException
    {
        // An already loaded slot keeps its sprite. Only its level changes, and a level-1 slot
        // stays at 1.
        if (pool[index] != null)
        {
            setLockLevel(index, level);
            return pool[index];
        }

        InputStream in = ResourceLoader.openEntryStream("/res/t.bin", index);
        try
        {
            int type = ResourceLoader.readByte(in);
            if ((type & 0x04) != 0)
            {
            }
            else
                pool[index] = ImageSprite.loadSprite(in, index);
        }
        finally
        {
            // Closing in finally releases the entry stream even when reading throws.
            in.close();
        }

        // A newly loaded slot takes the level as given, with no level-1 check, because the slot
        // was empty.
        poolLevels[index] = level;
        return pool[index];
    }
}
