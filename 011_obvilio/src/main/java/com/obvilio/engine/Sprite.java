/*
 * Base for frame-based sprites, plus a static pool of 50 cached sprites indexed by resource id,
 * each slot with a life value. Life 1 pins a slot. markAllFree resets every other slot to 0,
 * loadSprite and touchSlot then re-mark the slots still in use, and sweepFree drops every slot
 * that is still at 0.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ResourceUtil;

public abstract class Sprite {
    protected int imageCount, imageWidth;
    protected int imageHeight;
    protected short frameCount;
    protected short[] frameX, frameY, frameWidth, frameHeight;

    protected static int hFlipHigh;
    protected static int hFlipLow, vFlipHigh, vFlipLow;
    // 资源池：50个槽位
    protected static Sprite[] pool = new Sprite[50];
    protected static int[] poolLife = new int[50];

    protected Sprite() {
    }

    public final int getFrameWidth(int i) {
        return frameWidth[i];
    }

    public final int getFrameHeight(int i) {
        return frameHeight[i];
    }

    public final void paintAt(Graphics g, int x, int y, int frame) {
        paintFrame(g, x, y, frame, 0, 0);
    }

    /**
     * Draws nothing here; paintAt depends on subclasses overriding this.
     */
    public void paintFrame(Graphics g, int x, int y, int frame, int variant,
            int transform) {
    }

    // 释放
    public abstract void update();

    // 释放掉指定槽
    public static final void releaseSlot(int slot) {
        // The slot must hold a sprite. Its update runs before it is dropped, and the slot is
        // dropped even when pinned with life 1.
        pool[slot].update();
        pool[slot] = null;
        poolLife[slot] = 0;
    }

    // 设置槽的生命周期
    public static final void touchSlot(int slot, int flags) {
        if (poolLife[slot] != 1) {
            poolLife[slot] = flags;
        }
    }

    // 标记所有槽为空闲
    public static final void markAllFree() {
        for (int i = 0; i < poolLife.length; i++) {
            if (poolLife[i] != 1) {
                poolLife[i] = 0; // 空闲
            }
        }
    }

    // 回收未被标记的槽位
    public static final void sweepFree() {
        for (int i = 0; i < poolLife.length; i++) {
            if (poolLife[i] == 0 && pool[i] != null) {
                pool[i].update();
                pool[i] = null;
            }
        }
    }

    // 加载图片资源
    public static final Sprite loadSprite(int resId, int lifeCycle) {
        // A cached slot is returned as it is; only its life changes, and only when it is not
        // pinned.
        if (pool[resId] != null) {

            touchSlot(resId, lifeCycle);
            return pool[resId];
        }

        // On any load failure the slot stays empty and null is returned.
        try {
            InputStream is = ResourceUtil.openEntryStream("/res/t.bin", resId);
            ResourceUtil.readByte(is);  // 跳过头字节
            pool[resId] = ImageSprite.loadFrames(is, resId);
            poolLife[resId] = lifeCycle;
            return pool[resId];
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
