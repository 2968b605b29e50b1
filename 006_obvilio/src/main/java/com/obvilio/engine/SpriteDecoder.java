/*
 * Decodes a sprite sheet from a stream and draws its frames. decode reads a skipped byte, a short
 * frame count, two shorts and two unsigned bytes per frame into the four parallel arrays, and an
 * image count. It then builds every image from one entry of a /res/apng archive chosen by sheet
 * index. drawFrame splits its flag word into frame index, flip and quarter-turn, fits the source
 * rectangle into images[0] and draws it. It then tints the part covered by the static overlay,
 * which every sheet shares until clearOverlay.
 */
package com.obvilio.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.util.ByteReader;
import com.obvilio.util.Draw;

/**
 * Sprite frames are rectangles of images[0], described by the parallel arrays indexed by frame
 * number: x and y in the image in frameWidths/frameHeights, width and height in frameXs/frameYs
 * (the sizes getFrameXs/getFrameYs give the menus).
 */
public final class SpriteDecoder extends CachedSprite {

    /**
     * Rows are picked by the rotation bits and columns by flipIdx (0 none, 1 horizontal, 2
     * vertical, 3 both). Each value goes to drawRegion as its transform, so row 0 is TRANS_NONE,
     * TRANS_MIRROR, TRANS_MIRROR_ROT180 and TRANS_ROT180.
     */
    public static final int[][] rotationTable = {
        {0, 2, 1, 3},
        {5, 4, 7, 6},
        {3, 1, 2, 0},
        {6, 7, 4, 5},
    };

    private Image[] images;
    private int imageCount;

    /** A box drawn over the frames drawn while it is set: x, y, w, h, opacity in percent, colour. */
    private static int[] overlay;

    private SpriteDecoder() {}

    public static void setOverlay(int x, int y, int w, int h, int alpha, int rgb) {
        overlay = new int[] {x, y, w, h, alpha, rgb};
    }

    public static void clearOverlay() {
        overlay = null;
    }

    public final void drawFrame(Graphics graphics, int x, int y, int flags, int offX, int offY) {
        try {
            // bits 31/15 toggle horizontal mirroring, bits 30/14 vertical mirroring
            int flipIdx = 0;
            // Each bit pair is XORed, so setting both cancels out: 0x80000000 gives flipIdx 1,
            // 0x80008000 gives 0.
            if ((flags >> 31 & 1 ^ flags >> 15 & 1) != 0) flipIdx = 1;
            if ((flags >> 30 & 1 ^ flags >> 14 & 1) != 0) {
                flipIdx = (flipIdx > 0) ? 3 : 2;
            }

            // The low 12 bits pick the frame, so flags 0x80000005 draw frame 5, and no frame above
            // 4095 can be addressed.
            int region = flags & 0xFFF;
            // w and h are the drawn size, used for the anchor shift and the overlay clip. For the
            // quarter turns 0x1000 and 0x3000 they are swapped because the frame is drawn on its
            // side.
            int w = frameXs[region];
            int h = frameYs[region];
            int transform;

            // bits 12-13 select the rotation
            switch (flags & 0x3000) {
                case 0x1000:
                    w = frameYs[region];
                    h = frameXs[region];
                    transform = rotationTable[3][flipIdx];
                    System.out.println(" 90 ");
                    break;
                case 0x2000:
                    transform = rotationTable[2][flipIdx];
                    System.out.println(" 180 ");
                    break;
                case 0x3000:
                    w = frameYs[region];
                    h = frameXs[region];
                    transform = rotationTable[1][flipIdx];
                    System.out.println(" 270 ");
                    break;
                default:
                    transform = rotationTable[0][flipIdx];
                    break;
            }

            // The bits that toggle mirroring also make x the right edge and y the bottom edge: x =
            // 100 with w = 20 draws from x = 80.
            if ((flags & 0x80000000) != 0) x -= w;
            if ((flags & 0x40000000) != 0) y -= h;

            int imgW = images[0].getWidth();
            int imgH = images[0].getHeight();
            // A source rectangle running past the image is shrunk to fit and written back into the
            // array, so later draws keep it: a 64 px wide image with source x 50 and width 20 gets
            // width 14.
            if (frameWidths[region] + frameXs[region] > imgW) {
                frameXs[region] = (short) (imgW - frameWidths[region]);
                System.out.println(" png x out ");
            }
            if (frameHeights[region] + frameYs[region] > imgH) {
                frameYs[region] = (short) (imgH - frameHeights[region]);
                System.out.println(" png y out ");
            }
            if (frameXs[region] == 0) {
                System.out.println(frameXs[region]);
                System.out.println(region);
            }
            if (frameYs[region] == 0) {
                System.out.println(frameYs[region]);
                System.out.println(region);
            }

            graphics.drawRegion(images[0], frameWidths[region], frameHeights[region],
                    frameXs[region], frameYs[region], transform, x, y, 20);
            if (overlay != null) {
                // The tinted box is the intersection of frame and overlay. A frame at x 10 with w
                // 20 and an overlay at x 20 with width 50 give left 20 and width min(30, 70) - 20
                // = 10.
                int left = Math.max(x, overlay[0]);
                int top = Math.max(y, overlay[1]);
                Draw.setPaint(overlay[5], overlay[4]);
                Draw.fillBox(graphics, 0, 0, left, top, Math.min(x + w, overlay[0] + overlay[2]) - left,
                        Math.min(y + h, overlay[1] + overlay[3]) - top, true);
            }
        } catch (Exception ex) {
            // Every exception, such as a region index past the arrays, is printed here and the
            // draw is dropped, so callers never see it.
            ex.printStackTrace();
        }
    }

    /**
     * After dispose, drawFrame only reaches its catch block.
     */
    public final void dispose() {
        frameWidths = null;
        frameHeights = null;
        frameXs = null;
        frameYs = null;
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        images = null;
    }

    /**
     * Reads the whole sheet and closes in on success. An IOException from any read leaves in open.
     */
    protected static final CachedSprite decode(InputStream in, int sheetIdx) throws IOException {
        SpriteDecoder sheet = new SpriteDecoder();
        // This byte is read only to skip it.
        ByteReader.readByte(in);
        sheet.frameCount = ByteReader.readShort(in);
        sheet.frameWidths = new short[sheet.frameCount];
        sheet.frameHeights = new short[sheet.frameCount];
        sheet.frameXs = new short[sheet.frameCount];
        sheet.frameYs = new short[sheet.frameCount];

        for (int i = 0; i < sheet.frameCount; i++) {
            sheet.frameWidths[i] = ByteReader.readShort(in);
            sheet.frameHeights[i] = ByteReader.readShort(in);
            // Negative bytes are moved up by 256, so -16 becomes 240 and both values stay in
            // 0..255.
            sheet.frameXs[i] = (short) ByteReader.readByte(in);
            if (sheet.frameXs[i] < 0) sheet.frameXs[i] += 256;
            sheet.frameYs[i] = (short) ByteReader.readByte(in);
            if (sheet.frameYs[i] < 0) sheet.frameYs[i] += 256;
        }

        sheet.imageCount = ByteReader.readByte(in);
        short chunkOffset = 0;
        short chunkSize = 0;
        byte[] gifBuffer = null;

        sheet.images = new Image[sheet.imageCount];
        if (sheet.imageCount > 1) {
            chunkOffset = ByteReader.readShort(in);
            chunkSize = ByteReader.readShort(in);
        }

        // image data is spread over three archive files
        byte[] imgData;
        // Indices 0-32 use entries 0-32 of apng0 and 33-43 use entries 0-10 of apng1. The rest use
        // apng2 from entry 0, so sheet 40 loads entry 7 of apng1.
        if (sheetIdx <= 32) {
            imgData = ByteReader.loadEntry("/res/apng0.bin", sheetIdx);
        } else if (sheetIdx <= 43) {
            imgData = ByteReader.loadEntry("/res/apng1.bin", sheetIdx - 33);
        } else {
            imgData = ByteReader.loadEntry("/res/apng2.bin", sheetIdx - 44);
        }

        // further images patch a chunk of the first image's data
        for (int i = 0; i < sheet.imageCount; i++) {
            // Image i > 0 reads chunkSize bytes from the stream and copies them over imgData at
            // chunkOffset. imgData is never restored, so each image carries every earlier patch,
            // and the buffer is allocated once and reused.
            if (i > 0) {
                if (gifBuffer == null) {
                    gifBuffer = new byte[chunkSize];
                }
                new DataInputStream(in).readFully(gifBuffer);
                System.arraycopy(gifBuffer, 0, imgData, chunkOffset, chunkSize);
            }
            sheet.images[i] = Image.createImage(imgData, 0, imgData.length);
        }

        in.close();

        int spriteW = sheet.images[0].getWidth();
        int spriteH = sheet.images[0].getHeight();

        return sheet;
    }
}
