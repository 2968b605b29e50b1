package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Animation and collision data of one object type, read from entry id of /res/a.bin. A frame is
 * a list of ticks; each tick draws a group of parts, and each part is a frame of one ObjectPool
 * sheet drawn at a signed byte offset.
 */
public final class GameHost {

    private short[] partCounts;
    private short[][] partFrames;
    private byte[][] partOffsetX;
    private byte[][] partOffsetY;
    private short frameCount;
    private short[] frameLengths;
    private short[][] frameGroups;
    private int sheetId;
    private ObjectPool sheet;

    public byte[] boxLefts;
    public byte[] boxRights;
    public byte[] boxTops;
    public byte[] boxBottoms;
    public byte[] altLefts;
    public byte[] altRights;
    public byte[] altTops;
    public byte[] altBottoms;

    public short boundsLeft;
    public short boundsRight;
    public short boundsTop;
    public short boundsBottom;

    private static final GameHost[] instances = new GameHost[64];
    private static final int[] lockStates = new int[64];

    private GameHost() {
    }

    public final short getFrameCount() {
        return frameCount;
    }

    public final short getFrameLength(int index) {
        return frameLengths[index];
    }

    /**
     * The low 16 bits of frameInfo select the frame and tick the group in it; bits 31 and 30 flip
     * the offsets and are handed on to the sheet.
     */
    public final void drawFrame(Graphics g, int x, int y, int frameInfo, int tick, int direction) {
        int flipX = frameInfo & 0x80000000;
        int flipY = frameInfo & 0x40000000;
        int group = frameGroups[frameInfo & 0xffff][tick];
        for (int j = 0; j < partCounts[group]; j++) {
            int dx = flipX != 0 ? -partOffsetX[group][j] : partOffsetX[group][j];
            int dy = flipY != 0 ? -partOffsetY[group][j] : partOffsetY[group][j];
            sheet.drawFrame(g, x + dx, y + dy, partFrames[group][j] | flipX | flipY, 0, 0);
        }
    }

    public static final GameHost get(int id) {
        return instances[id];
    }

    public static final boolean isResident(int id, int state) {
        return lockStates[id] == state;
    }

    /** Unlocks every entry but the resident ones (state 1), as a scene change begins. */
    public static final void pause() {
        for (int i = 0; i < lockStates.length; i++) {
            if (lockStates[i] != 1) {
                lockStates[i] = 0;
            }
        }
    }

    /** Drops every entry that the new scene has not locked again. */
    public static final void resume() {
        for (int i = 0; i < lockStates.length; i++) {
            if (lockStates[i] == 0) {
                instances[i] = null;
            }
        }
    }

    /**
     * An entry already loaded only takes the new lock state (state 1 is kept). Returns null and
     * logs when the entry can't be read.
     */
    public static final GameHost loadResource(int id, int state) {
        if (instances[id] == null) {
            try {
                InputStream is = GameUtils.openDataStream("/res/a.bin", id);
                GameHost h = new GameHost();
                h.sheetId = GameUtils.readByte(is);
                int groupCount = GameUtils.readShort(is);
                h.partCounts = new short[groupCount];
                h.partFrames = new short[groupCount][];
                h.partOffsetX = new byte[groupCount][];
                h.partOffsetY = new byte[groupCount][];
                for (int i = 0; i < groupCount; i++) {
                    int n = h.partCounts[i] = GameUtils.readShort(is);
                    h.partFrames[i] = new short[n];
                    h.partOffsetX[i] = new byte[n];
                    h.partOffsetY[i] = new byte[n];
                    for (int j = 0; j < n; j++) {
                        h.partFrames[i][j] = GameUtils.readShort(is);
                        h.partOffsetX[i][j] = GameUtils.readByte(is);
                        h.partOffsetY[i][j] = GameUtils.readByte(is);
                    }
                }
                int n = h.frameCount = GameUtils.readShort(is);
                h.boxLefts = new byte[n];
                h.boxRights = new byte[n];
                h.boxTops = new byte[n];
                h.boxBottoms = new byte[n];
                h.altLefts = new byte[n];
                h.altRights = new byte[n];
                h.altTops = new byte[n];
                h.altBottoms = new byte[n];
                h.frameLengths = new short[n];
                h.frameGroups = new short[n][];
                for (int i = 0; i < n; i++) {
                    h.boxLefts[i] = GameUtils.readByte(is);
                    h.boxRights[i] = GameUtils.readByte(is);
                    h.boxTops[i] = GameUtils.readByte(is);
                    h.boxBottoms[i] = GameUtils.readByte(is);
                    // The second box is present only when its flag byte is positive.
                    if (GameUtils.readByte(is) > 0) {
                        h.altLefts[i] = GameUtils.readByte(is);
                        h.altRights[i] = GameUtils.readByte(is);
                        h.altTops[i] = GameUtils.readByte(is);
                        h.altBottoms[i] = GameUtils.readByte(is);
                    }
                    h.frameLengths[i] = GameUtils.readShort(is);
                    h.frameGroups[i] = new short[h.frameLengths[i]];
                    for (int j = 0; j < h.frameLengths[i]; j++) {
                        h.frameGroups[i][j] = (short) (GameUtils.readByte(is) & 0xff);
                    }
                }
                h.boundsLeft = GameUtils.readShort(is);
                h.boundsRight = GameUtils.readShort(is);
                h.boundsTop = GameUtils.readShort(is);
                h.boundsBottom = GameUtils.readShort(is);
                is.close();
                instances[id] = h;
            } catch (Exception e) {
                System.out.println("Exception: load animation error: id = " + id + " " + e);
                return null;
            }
        }
        if (lockStates[id] != 1) {
            lockStates[id] = state;
        }
        instances[id].sheet = ObjectPool.load(instances[id].sheetId, state);
        return instances[id];
    }
}
