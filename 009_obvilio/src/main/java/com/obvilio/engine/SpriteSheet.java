package com.obvilio.engine;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.util.DataReader;

/**
 * Sprite frames are rectangles of images[0], described by the parallel
 * regionX/regionY/regionW/regionH arrays indexed by frame number.
 */
public final class SpriteSheet extends SpriteBase {

    /**
     * Rows by rotation (0 none, 1 for 270, 2 for 180, 3 for 90) and columns by flipIdx (0 none, 1
     * horizontal, 2 vertical, 3 both). Values are MIDP Sprite transform constants, so row 0 reads
     * NONE, MIRROR, MIRROR_ROT180, ROT180.
     */
    public static final int[][] rotationTable = {
        {0, 2, 1, 3},
        {5, 4, 7, 6},
        {3, 1, 2, 0},
        {6, 7, 4, 5},
    };

    private Image[] images;

    private SpriteSheet() {}

    public final void drawFrame(Graphics graphics, int x, int y, int flags, int offX, int offY) {
        try {
            // bits 31/15 toggle horizontal mirroring, bits 30/14 vertical mirroring
            int flipIdx = 0;
            // The two bits are XORed, so setting both cancels the mirror: 0x80008000 gives no
            // horizontal flip.
            if ((flags >> 31 & 1 ^ flags >> 15 & 1) != 0) flipIdx = 1;
            if ((flags >> 30 & 1 ^ flags >> 14 & 1) != 0) {
                flipIdx = (flipIdx > 0) ? 3 : 2;
            }

            // The low 12 bits pick the frame, so at most 4096 frames can be addressed.
            int region = flags & 0xFFF;
            int w = regionW[region];
            int h = regionH[region];
            int transform;

            // bits 12-13 select the rotation
            switch (flags & 0x3000) {
                case 0x1000:
                    // 90 and 270 degree turns swap width and height, so the anchor shifts below
                    // use the drawn size.
                    w = regionH[region];
                    h = regionW[region];
                    transform = rotationTable[3][flipIdx];
                    System.out.println(" 90 ");
                    break;
                case 0x2000:
                    transform = rotationTable[2][flipIdx];
                    System.out.println(" 180 ");
                    break;
                case 0x3000:
                    w = regionH[region];
                    h = regionW[region];
                    transform = rotationTable[1][flipIdx];
                    System.out.println(" 270 ");
                    break;
                default:
                    transform = rotationTable[0][flipIdx];
                    break;
            }

            // Bit 31 alone, not its XOR with bit 15, moves the anchor to the right edge: x 100
            // with w 16 draws from 84.
            if ((flags & 0x80000000) != 0) x -= w;
            if ((flags & 0x40000000) != 0) y -= h;

            int imgW = images[0].getWidth();
            int imgH = images[0].getHeight();
            // The region is clamped in the shared arrays, so later draws of this frame skip the
            // check: x 100, w 40 on a 128 wide image gives w 28.
            if (regionX[region] + regionW[region] > imgW) {
                regionW[region] = (short) (imgW - regionX[region]);
                System.out.println(" png x out ");
            }
            if (regionY[region] + regionH[region] > imgH) {
                regionH[region] = (short) (imgH - regionY[region]);
                System.out.println(" png y out ");
            }
            if (regionW[region] == 0) {
                System.out.println(regionW[region]);
                System.out.println(region);
            }
            if (regionH[region] == 0) {
                System.out.println(regionH[region]);
                System.out.println(region);
            }

            // Anchor 20 is TOP|LEFT.
            graphics.drawRegion(images[0], regionX[region], regionY[region],
                    regionW[region], regionH[region], transform, x, y, 20);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * After release, drawFrame only reaches its catch block.
     */
    public final void release() {
        regionX = null;
        regionY = null;
        regionW = null;
        regionH = null;
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        images = null;
    }

    /**
     * Reads one ignored byte, then a short frame count, then per frame short x, short y, unsigned
     * byte w and h. Then a byte image count, an offset and size when there are several images, and
     * one chunk per extra image. Closes the stream.
     */
    protected static final SpriteBase load(InputStream in, int sheetIdx) throws IOException {
        SpriteSheet sheet = new SpriteSheet();
        DataReader.readByte(in);
        sheet.frameCount = DataReader.readShort(in);
        sheet.regionX = new short[sheet.frameCount];
        sheet.regionY = new short[sheet.frameCount];
        sheet.regionW = new short[sheet.frameCount];
        sheet.regionH = new short[sheet.frameCount];

        for (int i = 0; i < sheet.frameCount; i++) {
            sheet.regionX[i] = DataReader.readShort(in);
            sheet.regionY[i] = DataReader.readShort(in);
            sheet.regionW[i] = (short) DataReader.readByte(in);
            // Bytes are signed, so +256 restores 0..255: -56 becomes 200.
            if (sheet.regionW[i] < 0) sheet.regionW[i] += 256;
            sheet.regionH[i] = (short) DataReader.readByte(in);
            if (sheet.regionH[i] < 0) sheet.regionH[i] += 256;
        }

        // At least one image is required, since images[0] is read below.
        sheet.imageCount = DataReader.readByte(in);
        short chunkOffset = 0;
        short chunkSize = 0;
        byte[] gifBuffer = null;

        sheet.images = new Image[sheet.imageCount];
        if (sheet.imageCount > 1) {
            chunkOffset = DataReader.readShort(in);
            chunkSize = DataReader.readShort(in);
        }

        // image data is spread over three archive files
        byte[] imgData;
        // Indices 0-32 map to apng0, 33-43 to apng1 entries 0-10, and 44 up to apng2 from 0. Index
        // 40 is apng1 entry 7.
        if (sheetIdx <= 32) {
            imgData = DataReader.loadEntry("/res/apng0.bin", sheetIdx);
        } else if (sheetIdx <= 43) {
            imgData = DataReader.loadEntry("/res/apng1.bin", sheetIdx - 33);
        } else {
            imgData = DataReader.loadEntry("/res/apng2.bin", sheetIdx - 44);
        }

        // further images patch a chunk of the first image's data
        for (int i = 0; i < sheet.imageCount; i++) {
            if (i > 0) {
                if (gifBuffer == null) {
                    // Allocated once: every extra image uses the same chunkSize.
                    gifBuffer = new byte[chunkSize];
                }
                in.read(gifBuffer);
                // Each patch overwrites the same offset in imgData, so image i is the first
                // image's bytes with chunk i in place.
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
