/*
 * Loads composite sprites from entries of /res/a.bin into a static cache of 56 ids. Groups list
 * frame ids with offsets, entries map parts to groups, and drawEntry paints one group through the
 * CachedSprite renderer loaded for the sheet's resource id. Release follows loadFlags:
 * clearUnlocked zeroes every flag but 1, load or markUsed set flags for sheets still needed, and
 * releaseUnlocked disposes those left at 0.
 */
package com.obvilio.engine;

import java.io.IOException;
import java.io.InputStream;

import com.obvilio.util.ResourceLoader;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet {
    /**
     * Each group lists frame ids with signed byte offsets from the drawing point; groupSizes holds
     * each list's length.
     */
    private short groupCount;
    private short[] groupSizes;
    private short[][] groupIds;
    private byte[][] groupDx;
    private byte[][] groupDy;
    private short entryCount;
    /**
     * entryParts[e][p] is a group index, so each part of an entry names one group to draw.
     */
    private short[] entryPartCounts;
    private short[][] entryParts;
    public byte[] entryX;
    public byte[] entryY;
    public byte[] entryW;
    public byte[] entryH;
    /**
     * Clip rectangle bytes, all zero when the entry has none.
     */
    public byte[] entryClipX;
    public byte[] entryClipY;
    public byte[] entryClipW;
    public byte[] entryClipH;
    public short originX;
    public short originY;
    public short boundsW;
    public short boundsH;
    private short resourceId;
    private CachedSprite renderer;
    /**
     * Ids run 0 to 55; only releaseSheet checks the range, so elsewhere a larger id throws
     * ArrayIndexOutOfBoundsException.
     */
    private static SpriteSheet[] cache = new SpriteSheet[56];
    private static int[] loadFlags = new int[56];

    private SpriteSheet() {
    }

    public final short getEntryCount() {
        return this.entryCount;
    }

    public final short getEntryPartCount(int entry) {
        return this.entryPartCounts[entry];
    }

    public final void drawEntry(Graphics graphics, int x, int y, int entry, int part, int frame) {
        // The two top bits of entry mirror the drawing horizontally and vertically.
        int flipX = entry & Integer.MIN_VALUE;
        int flipY = entry & 0x40000000;
        // Only the low 16 bits select the entry, so the mirror bits never disturb the index.
        short group = this.entryParts[entry & 0xFFFF][part];
        short size = this.groupSizes[group];

        try {
            for (int i = 0; i < size; i++) {
                int frameIndex = this.groupIds[group][i] & 16777215;
                // Offsets are negated and the mirror bits forwarded, so ImageSprite.paintFrame
                // anchors the far edge at the point: a frame at dx 5, width 8 covers x+5 to x+12,
                // and mirrored it covers x-13 to x-6.
                int dx = this.groupDx[group][i];
                if (flipX != 0) {
                    dx = -dx;
                }

                int dy = this.groupDy[group][i];
                if (flipY != 0) {
                    dy = -dy;
                }

                this.renderer.paintFrame(graphics, x + dx, y + dy, frameIndex | flipX | flipY, frame, 0);
            }
        } catch (Exception error) {
            error.printStackTrace();
        }

    }

    public static final void clearUnlocked() {
        for (int i = 0; i < loadFlags.length; i++) {
            // Flag 1 is never cleared here or changed by markUsed, so those sheets survive
            // releaseUnlocked.
            if (loadFlags[i] != 1) {
                loadFlags[i] = 0;
            }
        }

        CachedSprite.resetLevels();
    }

    public static final void releaseUnlocked() {
        for (int i = 0; i < loadFlags.length; i++) {
            if (loadFlags[i] == 0 && cache[i] != null) {
                cache[i].dispose();
                cache[i] = null;
            }
        }

        CachedSprite.freeUnused();
    }

    public static final void releaseSheet(int id) {
        // Disposes regardless of flag and leaves loadFlags unchanged.
        if (id < 0 || id >= loadFlags.length) {
            return;
        }

        if (cache[id] != null) {
            cache[id].dispose();
            cache[id] = null;
        }

    }

    public static final boolean hasFlag(int id, int flag) {
        if (loadFlags[id] == flag) {
            return true;
        }

        return false;
    }

    public final void dispose() {
        this.entryX = null;
        this.entryY = null;
        this.entryW = null;
        this.entryH = null;

        int i;
        for (i = 0; i < this.entryParts.length; i++) {
            this.entryParts[i] = null;
        }

        this.entryParts = null;

        for (i = 0; i < this.groupIds.length; i++) {
            this.groupIds[i] = null;
            this.groupDx[i] = null;
            this.groupDy[i] = null;
        }

        this.groupIds = null;
        this.groupDx = null;
        this.groupDy = null;
        this.groupSizes = null;
        this.entryPartCounts = null;
        this.renderer = null;
    }

    public static final SpriteSheet getCached(int id) {
        return cache[id];
    }

    /**
     * Expects cache[id] to be loaded; the flag also goes to CachedSprite.setLockLevel for the
     * renderer's resource id.
     */
    protected static final void markUsed(int id, int flag) {
        if (loadFlags[id] != 1) {
            loadFlags[id] = flag;
        }

        CachedSprite.setLockLevel(cache[id].resourceId, flag);
    }

    public static final SpriteSheet load(int id, int flag) throws IOException {
        // A cached sheet is returned with only its flag refreshed, so each id is read once until
        // released.
        if (cache[id] != null) {
            markUsed(id, flag);
            return cache[id];
        }

        SpriteSheet sheet = new SpriteSheet();
        InputStream stream = ResourceLoader.openEntryStream("/res/a.bin", id);
        // After the skipped byte come the resource id byte; groups, each a size short then per
        // item an id short and dx and dy bytes; entries with four bounds bytes, a clip flag byte
        // and four clip bytes when it is positive, a part count short and part bytes; and finally
        // four shorts.
        ResourceLoader.readByte(stream);

        sheet.resourceId = ResourceLoader.readByte(stream);
        sheet.groupCount = ResourceLoader.readShort(stream);
        sheet.groupSizes = new short[sheet.groupCount];
        sheet.groupIds = new short[sheet.groupCount][];
        sheet.groupDx = new byte[sheet.groupCount][];
        sheet.groupDy = new byte[sheet.groupCount][];

        int i;
        int j;
        for (i = 0; i < sheet.groupCount; i++) {
            sheet.groupSizes[i] = ResourceLoader.readShort(stream);
            if (sheet.groupSizes[i] < 0) {
                System.out.println(1);
            }

            sheet.groupIds[i] = new short[sheet.groupSizes[i]];
            sheet.groupDx[i] = new byte[sheet.groupSizes[i]];
            sheet.groupDy[i] = new byte[sheet.groupSizes[i]];

            for (j = 0; j < sheet.groupSizes[i]; j++) {
                sheet.groupIds[i][j] = ResourceLoader.readShort(stream);
                sheet.groupDx[i][j] = ResourceLoader.readByte(stream);
                sheet.groupDy[i][j] = ResourceLoader.readByte(stream);
            }
        }

        sheet.entryCount = ResourceLoader.readShort(stream);
        sheet.entryX = new byte[sheet.entryCount];
        sheet.entryY = new byte[sheet.entryCount];
        sheet.entryW = new byte[sheet.entryCount];
        sheet.entryH = new byte[sheet.entryCount];
        sheet.entryClipX = new byte[sheet.entryCount];
        sheet.entryClipY = new byte[sheet.entryCount];
        sheet.entryClipW = new byte[sheet.entryCount];
        sheet.entryClipH = new byte[sheet.entryCount];
        sheet.entryPartCounts = new short[sheet.entryCount];
        sheet.entryParts = new short[sheet.entryCount][];

        for (i = 0; i < sheet.entryCount; i++) {
            sheet.entryX[i] = ResourceLoader.readByte(stream);
            sheet.entryY[i] = ResourceLoader.readByte(stream);
            sheet.entryW[i] = ResourceLoader.readByte(stream);
            sheet.entryH[i] = ResourceLoader.readByte(stream);
            byte hasClip = ResourceLoader.readByte(stream);
            if (hasClip > 0) {
                sheet.entryClipX[i] = ResourceLoader.readByte(stream);
                sheet.entryClipY[i] = ResourceLoader.readByte(stream);
                sheet.entryClipW[i] = ResourceLoader.readByte(stream);
                sheet.entryClipH[i] = ResourceLoader.readByte(stream);
            } else {
                sheet.entryClipX[i] = 0;
                sheet.entryClipY[i] = 0;
                sheet.entryClipW[i] = 0;
                sheet.entryClipH[i] = 0;
            }

            sheet.entryPartCounts[i] = ResourceLoader.readShort(stream);
            sheet.entryParts[i] = new short[sheet.entryPartCounts[i]];

            for (j = 0; j < sheet.entryPartCounts[i]; j++) {
                // Part indices are stored as unsigned bytes.
                sheet.entryParts[i][j] = ResourceLoader.readByte(stream);
                if (sheet.entryParts[i][j] < 0) {
                    sheet.entryParts[i][j] += 256;
                }
            }
        }

        sheet.originX = ResourceLoader.readShort(stream);
        sheet.originY = ResourceLoader.readShort(stream);
        sheet.boundsW = ResourceLoader.readShort(stream);
        sheet.boundsH = ResourceLoader.readShort(stream);
        cache[id] = sheet;
        stream.close();
        // The renderer is loaded with the same flag, and loadFlags is set directly, so a fresh
        // load replaces whatever flag the id had.
        sheet.renderer = CachedSprite.load(sheet.resourceId, flag);
        loadFlags[id] = flag;
        return sheet;
    }
}
