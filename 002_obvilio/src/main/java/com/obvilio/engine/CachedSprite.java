package com.obvilio.engine;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ResourceLoader;

public abstract class CachedSprite
{
    protected short  []bufX, bufY;
    protected short  [] xs, ys;
    protected int frameWidth;
    protected int frameHeight;
    protected int frameCount;
    protected short flags; 

    public final int getX(int slot)
    {
            return xs[slot];
    }

    public final int getY(int slot)
    {
            return ys[slot];
    }

    public final void draw(Graphics gr, int frame, int x, int y)
    {
        paintFrame(gr, frame, x, y, 0, 0);
    }

    public final void drawFrame(Graphics gr, int frame, int x, int y, int width, int height)
    {
        paintFrameSized(gr, frame, x, y, 0, 0, width, height);
    }

    public abstract void paintFrame(Graphics gr, int frame, int x, int y, int anchor, int transform);
    public abstract void paintFrameSized(Graphics gr, int frame, int x, int y, int anchor, int transform, int _width, int _height);
    public abstract void dispose();

/*************** 图片 ****************************/
    protected static int UsedSlots;
    protected static int MaxSlots;
    /**
     * pool and poolLevels are parallel, so a valid index is 0..56. A level of 0 means a sprite may
     * be released by freeUnused.
     */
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
        poolLevels[index] = 0;
    }

    public static final CachedSprite get(int index)
    {
        return pool[index];
    }

    // level 1 marks a slot that is never released
    public static final void setLockLevel(int index, int lockLevel)
    {
        // Level 1 is sticky, so later calls cannot lower it. Only free() clears it.
        if (poolLevels[index] == 1)
            return;

        poolLevels[index] = lockLevel;
    }

    public static final void resetLevels()
    {
        for (int i = 0; i < poolLevels.length; i++)
        {
            // Clears every level except 1, so a following freeUnused disposes any sprite not
            // marked again in between.
            if (poolLevels[i] != 1)
                poolLevels[i] = 0;
        }
    }

    public static final void freeUnused()
    {
        for (int i = 0; i < poolLevels.length; i++)
        {
            // Level-1 and re-marked slots survive. An empty slot with level 0 is skipped.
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
        // A sprite already in the pool is returned as is and not re-read. Only its level is
        // updated, subject to the level-1 rule.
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
            in.close();
        }

        poolLevels[index] = level;
        return pool[index];
    }
}
