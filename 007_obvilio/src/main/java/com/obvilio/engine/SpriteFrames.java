/*
 * Holds one sprite sheet as a table of rectangles plus one or more decoded images, and draws one
 * rectangle of a chosen image, optionally mirrored. load reads the rectangle table, takes base
 * image bytes from a pack entry, and builds each later image by overwriting one byte range of
 * those bytes and decoding again. drawPart clips the graphics to the rectangle's screen area and
 * places the whole image so that only that rectangle shows through. release drops all the arrays,
 * so the sprite cannot be drawn afterwards.
 */
package com.obvilio.engine;

import com.obvilio.util.ResourceLoader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrames extends Sprite {
    private short type;
    private Image[] frames;
    /**
     * Number of rectangles; the offset and size arrays are all this long, and drawPart indexes
     * them with the low 12 bits of its frame argument.
     */
    private short rectCount;
    /**
     * Scratch copies of the flip bits that drawPart extracts: bits 31 and 15 for X, bits 30 and 14
     * for Y.
     */
    private int flipXHigh, flipXLow, flipYHigh, flipYLow;

    private SpriteFrames() {
    }

    /**
     * Only the low 12 bits of frame select the rectangle; frameIndex picks the image. With
     * intersectClip false the caller's clip is lost after this call.
     */
    public void drawPart(Graphics g, int x, int y, int frame, int frameIndex, int palette, boolean intersectClip) {
        int anchor = 0;


        int px = x;
        // Exactly one of the two X bits set means a horizontal mirror. If both are set there is no
        // mirror, but the sprite still moves left by its own width.
        if (((flipXHigh = frame >> 31 & 1) ^ (flipXLow = frame >> 15 & 1)) != 0) {//XOR
            anchor |= 0x2000;
            if (flipXHigh > 0) {
                // Mirroring moves a rectangle at offsetX to width - offsetX - w in the flipped
                // image, so the image goes to x + offsetX - (width - w). The high bit also shifts
                // everything left by w, making x the right edge. Example: width 64, offsetX 5, w
                // 16 gives px = x - 43 with only the low bit set.
                px += offsetX[frame & 0xFFF] - (width - widths[frame & 0xFFF]) - widths[frame & 0xFFF];
                x -= widths[frame & 0xFFF];
            } else
                px += offsetX[frame & 0xFFF] - (width - widths[frame & 0xFFF]);
        } else {
            px -= offsetX[frame & 0xFFF];
            // Both bits set cancel the mirror but keep the left shift, so the clip rectangle and
            // the image move together.
            if (flipXHigh > 0 && flipXLow > 0) {
                px -= widths[frame & 0xFFF];
                x -= widths[frame & 0xFFF];
            }
        }
        int py = y;
        // Same rule on the Y axis with bits 30 and 14 and the height arrays.
        if (((flipYHigh = frame >> 30 & 1) ^ (flipYLow = frame >> 14 & 1)) != 0) {
            anchor |= 0x4000;
            if (flipYHigh > 0) {
                py += offsetY[frame & 0xFFF] - (height - heights[frame & 0xFFF]) - heights[frame & 0xFFF];
                y -= heights[frame & 0xFFF];
            } else
                py += offsetY[frame & 0xFFF] - (height - heights[frame & 0xFFF]);
        } else {
            py -= offsetY[frame & 0xFFF];
            if (flipYHigh > 0 && flipYLow > 0) {
                py -= heights[frame & 0xFFF];
                y -= heights[frame & 0xFFF];
            }
        }

        //cull
        if (x > 240 || x + widths[frame & 0xFFF] < 0)
            return;
        // With the x test above, this skips rectangles wholly outside a 240 by 320 area before any
        // clip is changed.
        if (y > 320 || y + heights[frame & 0xFFF] < 0)
            return;

        // Nokia DirectGraphics is used for its flip flags; 0x2000 and 0x4000 are its horizontal
        // and vertical flip values.
        com.nokia.mid.ui.DirectGraphics dg = com.nokia.mid.ui.DirectUtils.getDirectGraphics(g);

        // With intersectClip, the clip is intersected with the caller's clip. Otherwise it replaces the
        // caller's clip.
        if (intersectClip)
            g.clipRect(x, y, widths[frame & 0xFFF], heights[frame & 0xFFF]);
        else
            g.setClip(x, y, widths[frame & 0xFFF], heights[frame & 0xFFF]);

        // The accumulated flip bits go in the manipulation argument, and the anchor is 0, which is
        // top-left.
        dg.drawImage(frames[frameIndex], px, py, 0, anchor);
    }

    /**
     * Each image and each table is set to null, so any later drawPart call fails on a null array.
     */
    public void release() {
        this.offsetX = null;
        this.offsetY = null;
        this.widths = null;
        this.heights = null;

        for (int i = 0; i < this.frames.length; i++) {
            this.frames[i] = null;
        }
        this.frames = null;
    }

    /**
     * index splits into pack file and entry. 234 gives major 2 and minor 34, which means file
     * apngPaths[2] + "3.bin", entry 4. Any failure returns null.
     */
    protected static Sprite load(java.io.InputStream is, int index) {

        // Pack path and entry are computed up front, but the stream header is read before the pack
        // entry is opened.
        int major = index / 100;
        int minor = index % 100;


        SpriteFrames s = new SpriteFrames();

        try {
            // The header order is fixed: type byte, rectangle count, then per rectangle offsetX,
            // offsetY, width and height.
            s.type = ResourceLoader.readByte(is);
            s.rectCount = ResourceLoader.readShort(is);
            s.offsetX = new short[s.rectCount];
            s.offsetY = new short[s.rectCount];
            s.widths  = new short[s.rectCount];
            s.heights = new short[s.rectCount];
            for (int i = 0; i < s.rectCount; i++) {
                s.offsetX[i] = ResourceLoader.readShort(is);
                s.offsetY[i] = ResourceLoader.readShort(is);
                // Width and height are stored as single bytes and read signed, so adding 256
                // restores 0..255; for example, -1 becomes 255.
                s.widths[i] =  ResourceLoader.readByte(is);
                if (s.widths[i] < 0)
                    s.widths[i] += 256;
                s.heights[i] = ResourceLoader.readByte(is);
                if (s.heights[i] < 0)
                    s.heights[i] += 256;
            }
            // A count of 0 leaves frames empty, and frames[0] below then throws, which ends in a
            // null result.
            s.frameCount = ResourceLoader.readByte(is);
            int patchLength = 0;
            int patchOffset = 0;
            byte[] buf = null;
            s.frames = new Image[s.frameCount];
            // The patch range is stored only when there are extra frames; a single-frame sprite
            // never reads it.
            if (s.frameCount > 1) {
                patchOffset = ResourceLoader.readShort(is);
                patchLength = ResourceLoader.readShort(is);
            }

            // For example, index 234 opens apngPaths[2] + "3.bin" and takes entry 4.
            byte[] data = com.obvilio.util.ResourceLoader.readPackEntry(  com.obvilio.game.ResourcePaths.apngPaths[major] + minor / 10 +".bin"
                    ,   minor % 10);


            // every further frame patches the previous image data in place
            for (int i = 0; i < s.frameCount; i++) {
                if (i > 0) {
                    if (buf == null)
                        buf = new byte[patchLength];
                    // Each later frame reads patchLength more bytes from the same stream and
                    // copies them over data, so changes build on the frame before.
                    new java.io.DataInputStream(is).readFully(buf);
                    java.lang.System.arraycopy(buf, 0, data, patchOffset, patchLength);
                }
                // The whole patched buffer is decoded again for every frame, so each image is
                // complete.
                s.frames[i] = Image.createImage(data, 0, data.length);
            }
            data = null;
            buf = null;
            is.close();
            // The full image size is used later in drawPart to work out mirrored offsets.
            s.width = s.frames[0].getWidth();
            s.height = s.frames[0].getHeight();
        } catch (Exception ex) {

            // Any read, decode or index error gives null; the stream is left unclosed on this
            // path.
            return null;
        }
        return s;
    }


}
