package com.obvilio.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Builds the tile sets of t.bin. An entry (after the byte TileSet.load skips) holds a big-endian
 * short frame count, then per frame the shorts x, y, width and height of its rectangle in the
 * sheet, then the sheet as a PNG to the end of the entry.
 */
public final class TileSetFactory {
    /** Region transforms indexed by [vertical flip][horizontal flip]. */
    public static final int[][] TRANSFORMS = {
            {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR},
            {Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180}};

    private TileSetFactory() {
    }

    public static TileSet create(InputStream in, int id) throws IOException {
        DataInputStream data = new DataInputStream(in);
        ImageTileSet set = new ImageTileSet();
        set.count = data.readShort();
        set.cols = new short[set.count];
        set.lengths = new short[set.count];
        set.offsetX = new short[set.count];
        set.offsetY = new short[set.count];
        for (int i = 0; i < set.count; i++) {
            set.cols[i] = data.readShort();
            set.lengths[i] = data.readShort();
            set.offsetX[i] = data.readShort();
            set.offsetY[i] = data.readShort();
        }
        byte[] png = new byte[data.available()];
        data.readFully(png);
        set.sheet = Image.createImage(png, 0, png.length);
        return set;
    }

    /** A sheet image cut into frames: cols and lengths hold each frame's x and y in the sheet. */
    static final class ImageTileSet extends TileSet {
        Image sheet;

        public void drawPart(Graphics g, int x, int y, int frame, int palette, int unused) {
            int f = frame & 0xFFFFFF;
            if (sheet == null || f >= count || offsetX[f] <= 0 || offsetY[f] <= 0) {
                return;
            }
            int transform = TRANSFORMS[(frame >>> 30) & 1][frame >>> 31];
            g.drawRegion(sheet, cols[f], lengths[f], offsetX[f], offsetY[f], transform, x, y, Graphics.TOP | Graphics.LEFT);
        }

        public void release() {
            sheet = null;
        }
    }
}
