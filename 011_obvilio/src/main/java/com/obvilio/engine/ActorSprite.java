/*
 * Keeps up to 80 composite character sprites in a static cache indexed by id. Each sprite is
 * loaded from one entry of /res/a.bin and drawn by placing several parts of an image Sprite at
 * per-part offsets. A pose is a sequence of composite frames, and drawPose paints one frame of a
 * pose. Cache lifetime follows a mark-and-sweep order: resetFlags clears each unpinned slot to 0,
 * loadSprite marks the slots still needed, and releaseUnused then frees slots left at 0. Flag
 * value 1 pins a slot. Each step calls the matching Sprite method so image resources follow the
 * same marks.
 */
package com.obvilio.engine;

import com.obvilio.util.ResourceUtil;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * 人物精灵类
 */
public final class ActorSprite {
    /**
     * Number of composite frames. partCounts[i] is how many parts frame i has, and partIds, partDx
     * and partDy are indexed the same way.
     */
    private short partCount;
    private short[] partCounts;
    private short[][] partIds;
    private byte[][] partDx, partDy;

    /**
     * Id of the image Sprite that renderer is loaded from; setFlag also marks that Sprite.
     */
    private short resId;
    private Sprite renderer;

    private short poseCount;
    private short[] poseLengths;

    /**
     * For each pose, the composite frame indices it plays, read as unsigned bytes so each is
     * 0..255.
     */
    private short[][] poseFrames;

    public byte[] poseBoundsX, poseBoundsY, poseBoundsW, poseBoundsH;

    // 碰撞盒
    public byte[] poseHitX, poseHitY, poseHitW, poseHitH;
    /**
     * Four overall bounds, read as shorts at the end of the entry after all poses.
     */
    public short boundLeft;
    public short boundTop;
    public short boundRight;
    public short boundBottom;

    /**
     * Slot i holds the sprite for id i, so ids must be below 80.
     */
    private static ActorSprite[] cache = new ActorSprite[80];
    // 使用标记 1 使用中 0 未使用
    private static int[] slotFlags = new int[80];

    private ActorSprite() {
    }

    public final short getPoseCount() {
        return poseCount;
    }

    public final short getPoseLength(int pose) {
        return poseLengths[pose];
    }

    /**
     * pose carries horizontal flip in bit 31, vertical flip in bit 30 and the pose index in its low
     * 16 bits. frame must be below getPoseLength of that pose.
     */
    public final void drawPose(Graphics g, int x, int y, int pose, int frame,
                               int yPage) {
        int flip = (pose & 0x80000000), vFlip = (pose & 0x40000000);
        // Only the low 16 bits select the pose, so the flip bits never reach the array index.
        int spriteIndex = poseFrames[pose & 0x0000FFFF][frame];
        short partsInFrame = partCounts[spriteIndex];

        try {
            for (int i = 0; i < partsInFrame; i++) {
                // Only the low 24 bits of the stored id are kept, and the flip bits are ORed back
                // in for the renderer.
                int spriteId = partIds[spriteIndex][i] & 0xFFFFFF;
                int dx = partDx[spriteIndex][i];

                // Mirroring negates the offset around the anchor; for example, dx 5 draws at x - 5
                // when flipped horizontally.
                if (flip != 0) {
                    dx = -dx;
                }
                int dy = partDy[spriteIndex][i];

                if (vFlip != 0) {
                    dy = -dy;
                }
                renderer.paintFrame(g, x + dx, y + dy, flip | vFlip | spriteId,
                        yPage, 0);
            }
        } catch (Exception e) {
            // An exception stops the remaining parts of this frame without reaching the caller.
            e.printStackTrace();
        }
    }

    /**
     * 重置使用标记
     */
    public final static void resetFlags() {
        // Pinned slots (flag 1) are left as they are, and every other slot becomes 0 until
        // loadSprite marks it again.
        for (int i = 0; i < slotFlags.length; i++) {
            if (slotFlags[i] != 1) {
                slotFlags[i] = 0;
            }
        }

        // 精灵类标记
        Sprite.markAllFree();

    }

    /**
     * 释放未使用的SPRITE2
     */
    public final static void releaseUnused() {
        // Only slots still at 0 after marking and still loaded are released. Clearing the slot
        // makes a later loadSprite read the entry again.
        for (int i = 0; i < slotFlags.length; i++) {
            if (slotFlags[i] == 0 && cache[i] != null) {
                cache[i].release();
                cache[i] = null;
            }
        }

        // 精灵类释放
        Sprite.sweepFree();
    }

    public final static boolean hasFlag(int id, int flag) {
        // Tests for equality, so hasFlag(id, 0) tells whether the slot is currently unmarked.
        if (slotFlags[id] == flag) {
            return true;
        }

        return false;
    }

    public final void release() {
        poseBoundsX = null;
        poseBoundsY = null;
        poseBoundsW = null;
        poseBoundsH = null;

        poseHitX = null;
        poseHitY = null;
        poseHitW = null;
        poseHitH = null;

        // Inner arrays are dropped before the outer ones, leaving the instance without data, so it
        // must not be drawn afterwards.
        for (int i = 0; i < poseFrames.length; i++) {
            poseFrames[i] = null;
        }

        poseFrames = null;

        for (int i = 0; i < partIds.length; i++) {
            partIds[i] = null;
            partDx[i] = null;
            partDy[i] = null;
        }

        partIds = null;
        partDx = null;
        partDy = null;
        partCounts = null;
        poseLengths = null;

        renderer = null;
    }

    public final static ActorSprite getSprite(int id) {
        return cache[id];
    }

    /**
     * cache[id] must be non-null, because its resId is read to mark the image Sprite too.
     */
    protected final static void setFlag(int id, int flag) {
        // 标记为1的保持不变
        if (slotFlags[id] != 1) {
            slotFlags[id] = flag;
        }

        // 同步设置图片资源标记
        Sprite.touchSlot(cache[id].resId, flag);
    }

    public final static ActorSprite loadSprite(int id, int yPage) {
        if (cache[id] != null) {
            // A cache hit only re-marks the slot with yPage and returns the same instance.
            setFlag(id, yPage);

            return cache[id];
        }

        ActorSprite loaded = new ActorSprite();

        try {
            // Entry layout: a skipped header byte, the resId byte, the frame table, the pose
            // table, then four bound shorts.
            java.io.InputStream data = ResourceUtil.openEntryStream(
                    "/res/a.bin", id);

            // 跳过头字节
            ResourceUtil.readByte(data);

            // 资源ID
            loaded.resId = (short) ResourceUtil.readByte(data);

            // Each frame entry is a part-count short followed, for each part, by an id short and
            // signed dx and dy bytes.
            loaded.partCount = ResourceUtil.readShort(data);
            loaded.partCounts = new short[loaded.partCount];
            loaded.partIds = new short[loaded.partCount][];
            loaded.partDx = new byte[loaded.partCount][];
            loaded.partDy = new byte[loaded.partCount][];

            for (int i = 0; i < loaded.partCount; i++) {
                loaded.partCounts[i] = ResourceUtil.readShort(data);
                loaded.partIds[i] = new short[loaded.partCounts[i]];
                loaded.partDx[i] = new byte[loaded.partCounts[i]];
                loaded.partDy[i] = new byte[loaded.partCounts[i]];
                for (int j = 0; j < loaded.partCounts[i]; j++) {
                    loaded.partIds[i][j] = ResourceUtil.readShort(data);
                    loaded.partDx[i][j] = ResourceUtil.readByte(data);
                    loaded.partDy[i][j] = ResourceUtil.readByte(data);
                }
            }

            loaded.poseCount = ResourceUtil.readShort(data);
            loaded.poseBoundsX = new byte[loaded.poseCount];
            loaded.poseBoundsY = new byte[loaded.poseCount];
            loaded.poseBoundsW = new byte[loaded.poseCount];
            loaded.poseBoundsH = new byte[loaded.poseCount];

            loaded.poseHitX = new byte[loaded.poseCount];
            loaded.poseHitY = new byte[loaded.poseCount];
            loaded.poseHitW = new byte[loaded.poseCount];
            loaded.poseHitH = new byte[loaded.poseCount];

            loaded.poseLengths = new short[loaded.poseCount];
            loaded.poseFrames = new short[loaded.poseCount][];

            for (int i = 0; i < loaded.poseCount; i++) {
                loaded.poseBoundsX[i] = ResourceUtil.readByte(data);
                loaded.poseBoundsY[i] = ResourceUtil.readByte(data);
                loaded.poseBoundsW[i] = ResourceUtil.readByte(data);
                loaded.poseBoundsH[i] = ResourceUtil.readByte(data);

                // A positive hit byte means four hit-box bytes follow. Otherwise the hit box is
                // all zero and no extra bytes are read.
                byte hit = ResourceUtil.readByte(data);
                if (hit > 0) {
                    loaded.poseHitX[i] = ResourceUtil.readByte(data);
                    loaded.poseHitY[i] = ResourceUtil.readByte(data);
                    loaded.poseHitW[i] = ResourceUtil.readByte(data);
                    loaded.poseHitH[i] = ResourceUtil.readByte(data);
                } else {
                    loaded.poseHitX[i] = 0;
                    loaded.poseHitY[i] = 0;
                    loaded.poseHitW[i] = 0;
                    loaded.poseHitH[i] = 0;
                }

                loaded.poseLengths[i] = ResourceUtil.readShort(data);
                loaded.poseFrames[i] = new short[loaded.poseLengths[i]];
                for (int j = 0; j < loaded.poseLengths[i]; j++) {
                    loaded.poseFrames[i][j] = (short) ResourceUtil.readByte(data);

                    if (loaded.poseFrames[i][j] < 0) {
                        // Restores the unsigned value; for example, byte -56 becomes 200.
                        loaded.poseFrames[i][j] += 256;
                    }
                }
            }


            loaded.boundLeft = ResourceUtil.readShort(data);
            loaded.boundTop = ResourceUtil.readShort(data);
            loaded.boundRight = ResourceUtil.readShort(data);
            loaded.boundBottom = ResourceUtil.readShort(data);

            // The slot is filled before the renderer is loaded, and the renderer gets the same
            // yPage that becomes the slot flag.
            cache[id] = loaded;
            data.close();
            loaded.renderer = Sprite.loadSprite(loaded.resId, yPage);

            // A fresh load writes the flag directly, whereas setFlag keeps an existing 1.
            slotFlags[id] = yPage;

            return loaded;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any read failure ends up here, returning null.
        return null;
    }
}
