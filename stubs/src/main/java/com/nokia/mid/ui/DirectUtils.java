/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no package
 * registry serves. getDirectGraphics wraps a MIDP 2.0 Graphics: flips become drawRegion
 * transforms, ARGB 4444 pixels go through drawRGB, and alpha polygons are drawn as
 * translucent ARGB rows.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    static int transform(int manipulation) {
        boolean h = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        int rotation = manipulation & 0x1ff;
        if (h && v) {
            rotation += 180;
            h = false;
            v = false;
        }
        rotation %= 360;
        if (v) {
            // a vertical flip is a horizontal flip turned by 180 degrees
            h = true;
            rotation = (rotation + 180) % 360;
        }
        // MIDP rotates clockwise, Nokia counter-clockwise
        switch (rotation) {
            case 90:
                return h ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
            case 180:
                return h ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case 270:
                return h ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
            default:
                return h ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }

    static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            if (anchor == 0) {
                anchor = Graphics.TOP | Graphics.LEFT;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                               int x, int y, int width, int height, int manipulation, int format) {
            int[] rgb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col] & 0xffff;
                    int a = (p >> 12) & 0xf, r = (p >> 8) & 0xf, gr = (p >> 4) & 0xf, b = p & 0xf;
                    if (!transparency) {
                        a = 0xf;
                    }
                    rgb[row * width + col] = (a * 17) << 24 | (r * 17) << 16 | (gr * 17) << 8 | b * 17;
                }
            }
            // through an image: the host's drawRGB neither clips nor blends
            Image img = Image.createRGBImage(rgb, width, height, true);
            g.drawRegion(img, 0, 0, width, height, transform(manipulation), x, y, Graphics.TOP | Graphics.LEFT);
        }

        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
            int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++) {
                minY = Math.min(minY, yPoints[yOffset + i]);
                maxY = Math.max(maxY, yPoints[yOffset + i]);
            }
            int alpha = argbColor >>> 24;
            for (int y = minY; y < maxY; y++) {
                // even-odd scan line: sort the crossings of this row's centre
                int[] xs = new int[nPoints];
                int n = 0;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    int yi = yPoints[yOffset + i], yj = yPoints[yOffset + j];
                    if ((yi <= y) != (yj <= y)) {
                        int xi = xPoints[xOffset + i], xj = xPoints[xOffset + j];
                        xs[n++] = xi + (y - yi) * (xj - xi) / (yj - yi);
                    }
                }
                java.util.Arrays.sort(xs, 0, n);
                for (int k = 0; k + 1 < n; k += 2) {
                    int w = xs[k + 1] - xs[k];
                    if (w <= 0) {
                        continue;
                    }
                    if (alpha == 0xff) {
                        g.setColor(argbColor & 0xffffff);
                        g.fillRect(xs[k], y, w, 1);
                    } else {
                        int[] row = new int[w];
                        java.util.Arrays.fill(row, argbColor);
                        g.drawRGB(row, 0, w, xs[k], y, w, 1, true);
                    }
                }
            }
        }
    }
}
