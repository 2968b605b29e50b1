/*
 * Parses a sprite sheet from a stream into a private Sheet, an engine Sprite that keeps each
 * frame's source rectangle, its draw offset and the decoded PNG image. The Sheet draws a frame,
 * with optional flips, through Graphics.drawRegion. The frame table is read before the image
 * bytes, matching the file layout.
 */
package com.obvilio.engine;

import com.obvilio.util.ResourceLoader;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Reads a sprite sheet of /res/singlespt*.bin: u8 frame count, per frame short x, y, width,
 * height (its rectangle in the image) and short offsetX, offsetY (where it is drawn from the
 * given point), then an int length and that many bytes of PNG.
 */
public final class SpriteLoader {
    public static com.obvilio.engine.Sprite readSprite(InputStream in, int index) throws java.io.IOException {
        Sheet sheet = new Sheet();
        int count = in.read();
        sheet.frameCount = count;
        sheet.framesX = new short[count];
        sheet.framesY = new short[count];
        sheet.widths = new short[count];
        sheet.heights = new short[count];
        sheet.offsetsX = new short[count];
        sheet.offsetsY = new short[count];
        for (int i = 0; i < count; ++i) {
            sheet.framesX[i] = ResourceLoader.readShort(in);
            sheet.framesY[i] = ResourceLoader.readShort(in);
            sheet.widths[i] = ResourceLoader.readShort(in);
            sheet.heights[i] = ResourceLoader.readShort(in);
            sheet.offsetsX[i] = ResourceLoader.readShort(in);
            sheet.offsetsY[i] = ResourceLoader.readShort(in);
        }
        byte[] png = new byte[ResourceLoader.readInt(in)];
        // readFully blocks until the whole PNG is read, where a plain read could return fewer
        // bytes.
        new java.io.DataInputStream(in).readFully(png);
        sheet.image = Image.createImage(png, 0, png.length);
        return sheet;
    }

    private static final class Sheet extends com.obvilio.engine.Sprite {
        short[] framesX;
        short[] framesY;
        Image image;

        public void paintFrame(Graphics g, int x, int y, int frame, int xFlip, int yFlip, boolean z) {
            // Wraps any frame number into range, e.g. frame 7 on a 5-frame sheet draws frame 2.
            int n = (frame & 0xffff) % frameCount;
            // Sprite here is the imported lcdui game Sprite; flipping both axes equals a 180
            // degree rotation.
            int transform = xFlip != 0 ? (yFlip != 0 ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                    : (yFlip != 0 ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
            // A flip mirrors the offset about the point too: offsetX -4 and width 20 place the
            // flipped frame from x-16 to x+4, the mirror of x-4 to x+16.
            g.drawRegion(image, framesX[n], framesY[n], widths[n], heights[n], transform,
                    x + (xFlip != 0 ? -offsetsX[n] - widths[n] : offsetsX[n]),
                    y + (yFlip != 0 ? -offsetsY[n] - heights[n] : offsetsY[n]), Graphics.TOP | Graphics.LEFT);
        }
    }

    private SpriteLoader() {
    }
}
