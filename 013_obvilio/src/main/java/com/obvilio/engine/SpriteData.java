package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ResourceReader;

/**
 * Animation data for one sprite id: frames built from tile-set parts with offsets, and sequences
 * of frame indices. Instances live in a static cache of 100 slots, so ids must be 0 to 99.
 */
public final class SpriteData {
    public static SpriteData[] cache;
    private static int[] lastUsed;
    private short frameCount;
    private short[] partCounts;
    private short[][] partSprites;
    private byte[][] partDx;
    private byte[][] partDy;
    public byte[] boxLeft;
    public byte[] boxTop;
    public byte[] boxRight;
    public byte[] boxBottom;
    private short sequenceCount;
    private short[] sequenceLengths;
    private short[][] sequenceFrames;
    public byte[] seqDuration;
    public byte[] seqLoop;
    public byte[] seqFlags;
    public byte[] seqAnchor;
    public short clipX;
    public short clipY;
    public short clipWidth;
    public short clipHeight;
    private short tileSetId;
    private TileSet tileSet;
    int spriteId;

    static {
        SpriteData.cache = new SpriteData[100];
        SpriteData.lastUsed = new int[SpriteData.cache.length];
    }

    private SpriteData() {
    }

    public final short getSequenceCount() {
        return this.sequenceCount;
    }

    public final short getSequenceLength(final int n) {
        return this.sequenceLengths[n];
    }

    public final short getSequenceFrame(final int n, final int n2) {
        return this.sequenceFrames[n][n2];
    }

    // The top two bits of n3 are the horizontal and vertical flip flags, the low 16 bits the sequence
    public final void drawSprite(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        // Bit 31 mirrors part offsets horizontally and bit 30 vertically. Both flags are passed on
        // to the tile set, with the part id cut to 24 bits.
        final int n6 = n3 & Integer.MIN_VALUE;
        final int n7 = n3 & 1073741824;
        // n4 is a position within the sequence, not a frame index.
        final short n8 = this.sequenceFrames[n3 & 0xFFFF][n4];
        final short partCount = this.partCounts[n8];
        try {
            for (int i = 0; i < partCount; ++i) {
                final int n9 = this.partSprites[n8][i] & 16777215;
                int n10 = this.partDx[n8][i];
                if (n6 != 0) {
                    n10 = -n10;
                }
                int n11 = this.partDy[n8][i];
                if (n7 != 0) {
                    n11 = -n11;
                }
                this.tileSet.drawPart(graphics, n + n10, n2 + n11, n9 | n6 | n7, n5, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("ID : " + this.spriteId);
        }
    }

    /**
     * Mark-and-sweep: call this first, then load or touch every sprite still needed with a
     * non-zero status, then call releaseUnused. Status 1 entries are kept, and tile sets are
     * marked in the same pass.
     */
    public static final void markAllUnused() {
        for (int i = 0; i < SpriteData.lastUsed.length; ++i) {
            if (SpriteData.lastUsed[i] != 1) {
                SpriteData.lastUsed[i] = 0;
            }
        }
        TileSet.markAllUnused();
    }

    public static final void releaseUnused() {
        for (int i = 0; i < SpriteData.lastUsed.length; ++i) {
            if (SpriteData.lastUsed[i] == 0 && SpriteData.cache[i] != null) {
                SpriteData.cache[i].dispose();
                SpriteData.cache[i] = null;
            }
        }
        TileSet.releaseUnused();
    }

    /**
     * Box and clip fields are kept; the instance must not be drawn afterwards.
     */
    public final void dispose() {
        this.seqDuration = null;
        this.seqLoop = null;
        this.seqFlags = null;
        this.seqAnchor = null;
        for (int i = 0; i < this.sequenceFrames.length; ++i) {
            this.sequenceFrames[i] = null;
        }
        this.sequenceFrames = null;
        for (int j = 0; j < this.partSprites.length; ++j) {
            this.partSprites[j] = null;
            this.partDx[j] = null;
            this.partDy[j] = null;
        }
        this.partSprites = null;
        this.partDx = null;
        this.partDy = null;
        this.partCounts = null;
        this.sequenceLengths = null;
        this.tileSet = null;
    }

    public static final SpriteData getSprite(final int n) {
        return SpriteData.cache[n];
    }

    /**
     * cache[n] must already be loaded, since its tile set id is read.
     */
    protected static final void touchSprite(final int n, int status) {
        if (SpriteData.lastUsed[n] != 1) {
            SpriteData.lastUsed[n] = status;
        }
        TileSet.touch(cache[n].tileSetId, status);
    }

    public static final SpriteData loadSprite(final int n, final int n2) {
        if (SpriteData.cache[n] != null) {
            touchSprite(n, n2);
            return SpriteData.cache[n];
        }
        final SpriteData sprite = new SpriteData();
        try {
            sprite.spriteId = n;
            InputStream entry;
            // Entry layout: one skipped byte, the tile set id, the frame count, the frames, the
            // sequences, four clip shorts, and finally a counted run of bytes that is skipped.
            ResourceReader.readByte(entry = ResourceReader.openEntry("/res/a.bin", n));
            sprite.tileSetId = (short) ResourceReader.readByte(entry);
            sprite.frameCount = ResourceReader.readShort(entry);
            sprite.partCounts = new short[sprite.frameCount];
            sprite.partSprites = new short[sprite.frameCount][];
            sprite.partDx = new byte[sprite.frameCount][];
            sprite.partDy = new byte[sprite.frameCount][];
            sprite.boxLeft = new byte[sprite.frameCount];
            sprite.boxTop = new byte[sprite.frameCount];
            sprite.boxRight = new byte[sprite.frameCount];
            sprite.boxBottom = new byte[sprite.frameCount];
            for (int i = 0; i < sprite.frameCount; ++i) {
                // A positive flag byte means four box bytes follow; otherwise that frame's box
                // stays 0.
                if (ResourceReader.readByte(entry) > 0) {
                    sprite.boxLeft[i] = ResourceReader.readByte(entry);
                    sprite.boxTop[i] = ResourceReader.readByte(entry);
                    sprite.boxRight[i] = ResourceReader.readByte(entry);
                    sprite.boxBottom[i] = ResourceReader.readByte(entry);
                }
                sprite.partCounts[i] = ResourceReader.readShort(entry);
                sprite.partSprites[i] = new short[sprite.partCounts[i]];
                sprite.partDx[i] = new byte[sprite.partCounts[i]];
                sprite.partDy[i] = new byte[sprite.partCounts[i]];
                for (int j = 0; j < sprite.partCounts[i]; ++j) {
                    sprite.partSprites[i][j] = ResourceReader.readShort(entry);
                    sprite.partDx[i][j] = ResourceReader.readByte(entry);
                    sprite.partDy[i][j] = ResourceReader.readByte(entry);
                }
            }
            sprite.sequenceCount = ResourceReader.readShort(entry);
            sprite.seqDuration = new byte[sprite.sequenceCount];
            sprite.seqLoop = new byte[sprite.sequenceCount];
            sprite.seqFlags = new byte[sprite.sequenceCount];
            sprite.seqAnchor = new byte[sprite.sequenceCount];
            sprite.sequenceLengths = new short[sprite.sequenceCount];
            sprite.sequenceFrames = new short[sprite.sequenceCount][];
            for (int k = 0; k < sprite.sequenceCount; ++k) {
                sprite.seqDuration[k] = ResourceReader.readByte(entry);
                sprite.seqLoop[k] = ResourceReader.readByte(entry);
                sprite.seqFlags[k] = ResourceReader.readByte(entry);
                sprite.seqAnchor[k] = ResourceReader.readByte(entry);
                sprite.sequenceLengths[k] = ResourceReader.readShort(entry);
                sprite.sequenceFrames[k] = new short[sprite.sequenceLengths[k]];
                for (int l = 0; l < sprite.sequenceLengths[k]; ++l) {
                    // Frame indices are stored as unsigned bytes
                    sprite.sequenceFrames[k][l] = (short) ResourceReader.readByte(entry);
                    // A stored -1 becomes 255.
                    if (sprite.sequenceFrames[k][l] < 0) {
                        final short[] array = sprite.sequenceFrames[k];
                        final int n3 = l;
                        array[n3] += 256;
                    }
                }
            }
            sprite.clipX = ResourceReader.readShort(entry);
            sprite.clipY = ResourceReader.readShort(entry);
            sprite.clipWidth = ResourceReader.readShort(entry);
            sprite.clipHeight = ResourceReader.readShort(entry);
            // The sprite is cached before its tile set loads. A failure before this line leaves
            // the slot empty but still returns the partly filled object.
            SpriteData.cache[n] = sprite;
            int count = ResourceReader.readByte(entry);
            for (int p = 0; p < count; p++) {
                ResourceReader.readByte(entry);
            }
            // TileSet.load returns null on a read error, which leaves tileSet null.
            sprite.tileSet = TileSet.load(sprite.tileSetId, n2);
            // Assigned directly, so a fresh load replaces any earlier status, including 1.
            SpriteData.lastUsed[n] = n2;
            entry.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sprite;
    }

    /**
     * Empties slots 88 and 91 of both caches without calling dispose or release. The next load of
     * these ids reads them from the files again.
     */
    public static final void releaseFixed() {
        TileSet.cache[88] = null;
        SpriteData.cache[88] = null;
        TileSet.cache[91] = null;
        SpriteData.cache[91] = null;
    }
}
