/*
 * Loads and draws multi-part animations from bundled resource files, keeping them in a static
 * 300-slot cache with a parallel state array. Each frame lists indices of part sets, and each part
 * set lists sprite frame ids with signed byte offsets. Drawing walks one set and asks the
 * animation's Sprite to draw each part at its offset, mirrored by flip bits. Cleanup runs in three
 * steps: clearCacheStates zeroes every unpinned state, markUsed or loading sets states for what is
 * still wanted, and releaseUnused disposes what is still 0. Each step runs the same pass on the
 * Sprite cache.
 */
package com.obvilio.engine;

import com.obvilio.util.ResourceUtil;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Animation {

    /**
     * State per slot: 1 pins the entry against clearing and overwriting, 0 marks it releasable,
     * and other values (getAnimation uses 2) keep it until the next clear.
     */
    private static int[] cacheStates;
    private static Animation[] cache;
    private short partSetCount;
    private short[] partSetSizes;
    private short[][] partSetIds;
    private byte[][] partSetOffsetX;
    private byte[][] partSetOffsetY;
    private short frameCount;
    private short[] framePartCounts;
    private short[][] frameParts;
    /**
     * Four signed bytes per frame, read by the getters as x, y, width and height, so each lies
     * between -128 and 127.
     */
    public byte[][] frameBoxes;
    /**
     * Four shorts for the x, y, width and height of the whole animation.
     */
    public short[] bounds;
    private short spriteIndex;
    private Sprite sprite;
    int id;

    static {
        cache = new Animation[300];
        cacheStates = new int[300];
    }

    private Animation() {
        bounds = new short[4];
    }

    public final short getFrameCount() {
        return frameCount;
    }

    public final int getId() {
        return id;
    }

    public final short getFramePartCount(int frame) {
        try {
            return framePartCounts[frame];
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    // -- Rendering --

    public final void drawParts(Graphics g, int x, int y, int frameData, int partIndex, int anchor) {
        // frameData packs flip flags in bits 31 and 30 and the frame index in the low 16 bits:
        // 0x80000003 draws frame 3 mirrored horizontally.
        int flipH = frameData & 0x80000000;
        int flipV = frameData & 0x40000000;
        int frame = frameData & 0xFFFF;

        try {
            short idx = frameParts[frame][partIndex];
            short partCount = partSetSizes[idx];
            short[][] partIds = partSetIds;
            byte[][] offX = partSetOffsetX;
            byte[][] offY = partSetOffsetY;
            Sprite spr = sprite;

            for (int i = 0; i < partCount; i++) {
                // The low 24 bits of the stored id pick the sprite frame. The flip bits are ORed
                // in below so the sprite can mirror the image, while the offset is mirrored here.
                int pid = partIds[idx][i] & 0xFFFFFF;
                int ox = offX[idx][i];
                if (flipH != 0) {
                    ox = -ox;
                }
                int oy = offY[idx][i];
                if (flipV != 0) {
                    oy = -oy;
                }
                spr.drawPart(g, x + ox, y + oy, pid | flipH | flipV, anchor, 0);
            }
        } catch (Exception ex) {
            // An index error stops drawing partway through the set; parts already drawn stay on
            // screen.
            ex.printStackTrace();
            return;
        }
    }

    public final void drawPartsClipped(Graphics g, int x, int y, int frameData, int partIndex, int anchor, int clipX, int clipY, int clipW, int clipH) {
        int flipH = frameData & 0x80000000;
        int flipV = frameData & 0x40000000;
        int frame = frameData & 0xFFFF;

        // There is no exception handling here, so a bad frame or part index reaches the caller.
        short idx = frameParts[frame][partIndex];
        short partCount = partSetSizes[idx];
        short[][] partIds = partSetIds;
        byte[][] offX = partSetOffsetX;
        byte[][] offY = partSetOffsetY;
        Sprite spr = sprite;

        for (int i = 0; i < partCount; i++) {
            int pid = partIds[idx][i] & 0xFFFFFF;
            int ox = offX[idx][i];
            if (flipH != 0) {
                ox = -ox;
            }
            int oy = offY[idx][i];
            if (flipV != 0) {
                oy = -oy;
            }
            spr.drawClippedFrame(g, x + ox, y + oy, pid | flipH | flipV, anchor, 0, clipX, clipY, clipW, clipH);
        }
    }

    public void drawPartsScaled(Graphics g, int x, int y, int frameData, int partIndex, int anchor, int scale) {
        int flipH = frameData & 0x80000000;
        int flipV = frameData & 0x40000000;
        short idx = frameParts[frameData & 0xFFFF][partIndex];
        short partCount = partSetSizes[idx];

        try {
            for (int i = 0; i < partCount; i++) {
                int pid = partSetIds[idx][i] & 0xFFFFFF;
                int ox = partSetOffsetX[idx][i];
                int oy = 0;
                // scale * 100 / 1000 adds a tenth of the offset per scale unit, truncated: offset
                // 10 with scale 5 adds 5, so the part lands 15 from the origin. A horizontal flip
                // negates both terms.
                int scaledX = partSetOffsetX[idx][i] * scale * 100 / 1000;
                int scaledY = partSetOffsetY[idx][i] * scale * 100 / 1000;

                if (flipH != 0) {
                    ox = -ox;
                    scaledX = -scaledX;
                }
                ox += scaledX;

                oy = partSetOffsetY[idx][i];
                if (flipV != 0) {
                    oy = -oy;
                }
                oy += scaledY;

                sprite.drawFrameScaled(g, x + ox, y + oy, pid | flipH | flipV, anchor, scale);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("ID : " + id);
            return;
        }
    }

    // -- Cache --

    public static void clearCacheStates() {
        // Pinned entries are skipped; everything else becomes releasable until it is marked again.
        for (int i = 0; i < cacheStates.length; i++) {
            if (cacheStates[i] == 1) {
                continue;
            }
            cacheStates[i] = 0;
        }
        Sprite.clearCacheStates();
    }

    public static void releaseUnused() {
        for (int i = 0; i < cacheStates.length; i++) {
            if (cacheStates[i] != 0) {
                continue;
            }
            if (cache[i] != null) {
                // dispose drops this animation's arrays; its sprite is freed only by the Sprite
                // pass below, and only if its own state is 0.
                cache[i].dispose();
                cache[i] = null;
            }
        }
        Sprite.releaseUnused();
    }

    public final void dispose() {
        // After this the instance cannot draw or answer frame queries; releaseUnused also clears
        // its slot, so a later lookup reloads it.
        bounds = null;
        for (int i = 0; i < frameBoxes.length; i++) {
            frameBoxes[i] = null;
        }
        frameBoxes = null;

        for (int i = 0; i < frameParts.length; i++) {
            frameParts[i] = null;
        }
        frameParts = null;

        for (int i = 0; i < partSetIds.length; i++) {
            partSetIds[i] = null;
            partSetOffsetX[i] = null;
            partSetOffsetY[i] = null;
        }
        partSetIds = null;
        partSetOffsetX = null;
        partSetOffsetY = null;
        partSetSizes = null;
        framePartCounts = null;
        sprite = null;
    }

    public static void markUsed(int id, int state) {
        // cache[id] must already be loaded, since the sprite slot is read from it; the sprite is
        // marked even when this animation is pinned.
        if (cacheStates[id] != 1) {
            cacheStates[id] = state;
        }
        Sprite.markUsed(cache[id].spriteIndex, state);
    }

    // -- Loading --

    public static Animation getAnimation(int id) {
        // A hit returns without touching the state; a miss loads with state 2. Negative ids skip
        // the check and are mapped by loadAnimation.
        if (id >= 0 && cache.length > id && cache[id] != null) {
            return cache[id];
        } else {
            return loadAnimation(id, 2);
        }
    }

    public static Animation loadAnimation(int id, int state) {
        // Ids read from a signed byte wrap back, so -56 becomes 200, while -1 means no animation.
        // Ids below -256 or from 300 up fail on the cache index.
        if (id < -1) {
            id += 256;
        } else if (id == -1) {
            return null;
        }
        if (cache[id] != null) {
            markUsed(id, state);
            return cache[id];
        } else {
            Animation anim = new Animation();
            try {
                anim.id = id;
                // Each resource file holds ten entries: id 37 reads entry 7 of
                // "/res/singleani3.bin".
                int fileNum = id / 10;
                int entryNum = id % 10;
                InputStream in = ResourceUtil.openEntry("/res/singleani" + fileNum + ".bin", entryNum);
                // The first byte is skipped; the second, read unsigned, names the Sprite slot.
                ResourceUtil.readByte(in);
                anim.spriteIndex = (short) ResourceUtil.readByte(in);
                if (anim.spriteIndex < 0) {
                    anim.spriteIndex += 256;
                }

                // Parse part sets
                anim.partSetCount = ResourceUtil.readShort(in);
                anim.partSetSizes = new short[anim.partSetCount];
                anim.partSetIds = new short[anim.partSetCount][];
                anim.partSetOffsetX = new byte[anim.partSetCount][];
                anim.partSetOffsetY = new byte[anim.partSetCount][];

                for (int i = 0; i < anim.partSetCount; i++) {
                    anim.partSetSizes[i] = ResourceUtil.readShort(in);
                    anim.partSetIds[i] = new short[anim.partSetSizes[i]];
                    anim.partSetOffsetX[i] = new byte[anim.partSetSizes[i]];
                    anim.partSetOffsetY[i] = new byte[anim.partSetSizes[i]];

                    for (int j = 0; j < anim.partSetSizes[i]; j++) {
                        anim.partSetIds[i][j] = ResourceUtil.readShort(in);
                        anim.partSetOffsetX[i][j] = ResourceUtil.readByte(in);
                        anim.partSetOffsetY[i][j] = ResourceUtil.readByte(in);
                    }
                }

                // Parse frame data
                anim.frameCount = ResourceUtil.readShort(in);
                anim.frameBoxes = new byte[anim.frameCount][4];
                anim.framePartCounts = new short[anim.frameCount];
                anim.frameParts = new short[anim.frameCount][];

                for (int i = 0; i < anim.frameCount; i++) {
                    anim.frameBoxes[i][0] = ResourceUtil.readByte(in);
                    anim.frameBoxes[i][1] = ResourceUtil.readByte(in);
                    anim.frameBoxes[i][2] = ResourceUtil.readByte(in);
                    anim.frameBoxes[i][3] = ResourceUtil.readByte(in);
                    anim.framePartCounts[i] = ResourceUtil.readShort(in);
                    anim.frameParts[i] = new short[anim.framePartCounts[i]];

                    for (int j = 0; j < anim.framePartCounts[i]; j++) {
                        anim.frameParts[i][j] = (short) ResourceUtil.readByte(in);
                        if (anim.frameParts[i][j] < 0) {
                            anim.frameParts[i][j] += 256;
                        }
                    }
                }

                // Parse bounds
                anim.bounds[0] = ResourceUtil.readShort(in);
                anim.bounds[1] = ResourceUtil.readShort(in);
                anim.bounds[2] = ResourceUtil.readShort(in);
                anim.bounds[3] = ResourceUtil.readShort(in);

                // The animation is cached before the stream closes and its sprite loads with the
                // same state.
                cache[id] = anim;
                in.close();
                anim.sprite = Sprite.loadSprite(anim.spriteIndex, state);
                cacheStates[id] = state;
                return anim;
            } catch (Exception ex) {
                // A read error returns null; if it happens before caching, the slot stays empty
                // and the next call tries again.
                return null;
            }
        }
    }

    // -- Frame metadata accessors --

    public int getFrameX(int frameIndex) {
        try {
            return frameBoxes[frameIndex][0];
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public int getFrameY(int frameIndex) {
        try {
            return frameBoxes[frameIndex][1];
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public int getBoundsX() {
        return bounds[0];
    }

    public int getBoundsY() {
        return bounds[1];
    }

    public int getFrameWidth(int frameIndex) {
        try {
            return frameBoxes[frameIndex][2];
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public int getFrameHeight(int frameIndex) {
        // Unlike the other frame getters, this one does not catch a bad index.
        return frameBoxes[frameIndex][3];
    }

    public int getBoundsWidth() {
        return bounds[2];
    }

    public int getBoundsHeight() {
        return bounds[3];
    }

}
