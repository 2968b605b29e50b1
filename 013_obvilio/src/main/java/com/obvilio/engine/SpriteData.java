/*
 * Loads sprite definitions from /res/a.bin by id into a static 100-slot cache and draws them
 * through the TileSet each one names. A sprite holds frames, each a list of tile parts with signed
 * byte offsets and an optional box. It also holds sequences, each a list of frame indices plus
 * four bytes of its own. drawSprite turns a sequence and a step into a frame and draws that
 * frame's parts. loadSprite, touchSprite, markAllUnused and releaseUnused share a lastUsed status
 * per slot and work as mark and sweep: status 1 is never cleared, and status 0 is released at the
 * next sweep.
 */
package com.obvilio.engine;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ResourceReader;

public final class SpriteData {
    public static SpriteData[] cache;
    /**
     * Parallel to cache. 1 marks a slot as permanent, 0 means unused since the last markAllUnused,
     * and any other value is the status given at the last load or touch.
     */
    private static int[] lastUsed;
    private short frameCount;
    private short[] partCounts;
    private short[][] partSprites;
    private byte[][] partDx;
    private byte[][] partDy;
    /**
     * Box edges for each frame; they stay 0 when the resource gives the frame no box.
     */
    public byte[] boxLeft;
    public byte[] boxTop;
    public byte[] boxRight;
    public byte[] boxBottom;
    private short sequenceCount;
    private short[] sequenceLengths;
    private short[][] sequenceFrames;
    /**
     * One byte each per sequence, read in this order from the resource; this class does not use
     * them itself.
     */
    public byte[] seqDuration;
    public byte[] seqLoop;
    public byte[] seqFlags;
    public byte[] seqAnchor;
    /**
     * Read after the sequences; this class does not use them itself.
     */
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

    public final short getSequenceLength(final int sequence) {
        return this.sequenceLengths[sequence];
    }

    /**
     * Returns a frame index in 0..255, which indexes the per-frame arrays.
     */
    public final short getSequenceFrame(final int sequence, final int step) {
        return this.sequenceFrames[sequence][step];
    }

    // The top two bits of sequence are the horizontal and vertical flip flags, the low 16 bits the sequence
    public final void drawSprite(final Graphics graphics, final int x, final int y, final int sequence, final int step, final int palette) {
        final int flipX = sequence & Integer.MIN_VALUE;
        final int flipY = sequence & 1073741824;
        // step is a position within the sequence, not a frame index.
        final short frame = this.sequenceFrames[sequence & 0xFFFF][step];
        final short partCount = this.partCounts[frame];
        try {
            for (int i = 0; i < partCount; ++i) {
                // The short part id is sign-extended, and the mask keeps only its low 24 bits, so
                // bits 30 and 31 come only from flipX and flipY.
                final int part = this.partSprites[frame][i] & 16777215;
                int dx = this.partDx[frame][i];
                if (flipX != 0) {
                    // Flipping negates each part's offset, mirroring it around the sprite's
                    // origin; the flip bits are also passed on to drawPart.
                    dx = -dx;
                }
                int dy = this.partDy[frame][i];
                if (flipY != 0) {
                    dy = -dy;
                }
                this.tileSet.drawPart(graphics, x + dx, y + dy, part | flipX | flipY, palette, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("ID : " + this.spriteId);
        }
    }

    /**
     * Call this before a scene's loads and touches, then call releaseUnused; slots with status 1
     * survive both.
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
                // dispose clears the sprite's arrays, so any reference kept from getSprite must
                // not be drawn afterwards.
                SpriteData.cache[i].dispose();
                SpriteData.cache[i] = null;
            }
        }
        TileSet.releaseUnused();
    }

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

    public static final SpriteData getSprite(final int id) {
        // Returns null if the slot is not loaded; nothing is read from the resource here.
        return SpriteData.cache[id];
    }

    /**
     * cache[id] must already be loaded, since its tile set id is read.
     */
    protected static final void touchSprite(final int id, int status) {
        if (SpriteData.lastUsed[id] != 1) {
            SpriteData.lastUsed[id] = status;
        }
        TileSet.touch(cache[id].tileSetId, status);
    }

    public static final SpriteData loadSprite(final int id, final int status) {
        // A cached sprite is only re-marked with status; a slot already at 1 keeps 1.
        if (SpriteData.cache[id] != null) {
            touchSprite(id, status);
            return SpriteData.cache[id];
        }
        final SpriteData sprite = new SpriteData();
        try {
            sprite.spriteId = id;
            InputStream entry;
            // The entry's first byte is read and discarded; the next byte gives the tile set id.
            ResourceReader.readByte(entry = ResourceReader.openEntry("/res/a.bin", id));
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
                // A positive flag byte means four box bytes follow for this frame.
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
                    if (sprite.sequenceFrames[k][l] < 0) {
                        sprite.sequenceFrames[k][l] += 256;
                    }
                }
            }
            sprite.clipX = ResourceReader.readShort(entry);
            sprite.clipY = ResourceReader.readShort(entry);
            sprite.clipWidth = ResourceReader.readShort(entry);
            sprite.clipHeight = ResourceReader.readShort(entry);
            // The sprite is cached before its tile set loads, so a failure after this point leaves
            // a cached sprite with no tile set.
            SpriteData.cache[id] = sprite;
            // A run of bytes, preceded by its count, is read and skipped.
            int count = ResourceReader.readByte(entry);
            for (int p = 0; p < count; p++) {
                ResourceReader.readByte(entry);
            }
            sprite.tileSet = TileSet.load(sprite.tileSetId, status);
            SpriteData.lastUsed[id] = status;
            entry.close();
        } catch (Exception ex) {
            // On any failure the error is printed and the partly filled sprite is still returned.
            ex.printStackTrace();
        }
        return sprite;
    }

    public static final void releaseFixed() {
        // Slots 88 and 91 are dropped from both caches without dispose, release or a lastUsed
        // change, so a later load reads them again.
        TileSet.cache[88] = null;
        SpriteData.cache[88] = null;
        TileSet.cache[91] = null;
        SpriteData.cache[91] = null;
    }
}
