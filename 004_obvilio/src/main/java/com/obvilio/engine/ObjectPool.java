package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A frame sheet: frame rectangles read from entry id of /res/t.bin and the images of that
 * sheet. Loaded sheets are cached by id with a lock state; state 1 is resident.
 */
public abstract class ObjectPool {

    public short[] frameWidth;
    public short[] frameHeight;
    public short[] offsetX;
    public short[] offsetY;
    public int frameCount;
    public int imageCount;
    public int width;
    public int height;
    protected int flipX;
    protected int partFlipX;
    protected int flipY;
    protected int partFlipY;

    private static final ObjectPool[] cache = new ObjectPool[64];
    private static final int[] lockStates = new int[64];

    public abstract void drawFrame(Graphics g, int x, int y, int frameInfo, int imageIndex, int reserved);

    public abstract void releaseFrames();

    public final void drawFrame(Graphics g, int x, int y, int frameInfo) {
        drawFrame(g, x, y, frameInfo, 0, 0);
    }

    /**
     * A cached sheet only takes the new lock state. The first byte of the entry is its mode; bit
     * value 4 marks a sheet with no images, for which null is returned.
     */
    public static final ObjectPool load(int id, int state) {
        if (cache[id] == null) {
            InputStream is = null;
            try {
                is = GameUtils.openDataStream("/res/t.bin", id);
                if ((GameUtils.readByte(is) & 4) == 0) {
                    cache[id] = ImageSprite.loadFrames(is, id);
                } else {
                    is.close();
                }
            } catch (Exception e) {
                System.out.println("Exception: load sheet error: id = " + id + " " + e);
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        if (lockStates[id] != 1) {
            lockStates[id] = state;
        }
        return cache[id];
    }

    /** Unlocks every sheet but the resident ones. */
    public static final void clear() {
        for (int i = 0; i < lockStates.length; i++) {
            if (lockStates[i] != 1) {
                lockStates[i] = 0;
            }
        }
    }

    /** Frees every sheet not locked again since clear. */
    public static final void restore() {
        for (int i = 0; i < lockStates.length; i++) {
            if (lockStates[i] == 0 && cache[i] != null) {
                cache[i].releaseFrames();
                cache[i] = null;
            }
        }
    }
}
