package com.obvilio.engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.util.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite drawn from PNG images through Nokia DirectGraphics. Each code picks a source rectangle
 * (bufX, bufY, xs, ys) in one image.
 */
public final class ImageSprite extends CachedSprite {
    private Image[] images;
    /**
     * Optional clip rectangle in screen pixels, used only while clipEnabled is set.
     */
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static boolean clipEnabled;
    static int[] clipBuffer;

    private ImageSprite() {
    }

    public final void paintFrame(Graphics graphics, int x, int y, int code, int frame, int extra) {
        int transformFlags = 0;
        int rawCode = code;
        // The low 12 bits index the per-code tables.
        code &= 4095;

        int srcX;
        int srcY;
        // Mirroring is requested by bit 31 or bit 15; both together cancel out.
        MaxSlots = rawCode >> 31 & 1;
        UsedSlots = rawCode >> 15 & 1;
        if ((MaxSlots ^ UsedSlots) != 0) {
            // 8192 is DirectGraphics.FLIP_HORIZONTAL and 16384 is FLIP_VERTICAL.
            transformFlags = 8192;
            if (MaxSlots > 0) {
                // In the mirrored image the rectangle starts at frameHeight - bufX - xs. With
                // width 64, bufX 10, xs 8 and x 100, srcX is 46 and x becomes 92, so the piece
                // covers 92 to 99.
                srcX = x - (this.frameHeight - this.bufX[code]);
                x -= this.xs[code];
            } else {
                srcX = x - (this.frameHeight - this.bufX[code] - this.xs[code]);
            }
        } else {
            srcX = x - this.bufX[code];
            // With both bits set nothing flips, but the piece still shifts left by its width like
            // one mirrored by bit 31.
            if (MaxSlots > 0 && UsedSlots > 0) {
                srcX -= this.xs[code];
                x -= this.xs[code];
            }
        }

        flipYHigh = rawCode >> 30 & 1;
        flipYLow = rawCode >> 14 & 1;
        if ((flipYHigh ^ flipYLow) != 0) {
            transformFlags |= 16384;
            if (flipYHigh > 0) {
                srcY = y - (this.frameCount - this.bufY[code]);
                y -= this.ys[code];
            } else {
                srcY = y - (this.frameCount - this.bufY[code] - this.ys[code]);
            }
        } else {
            srcY = y - this.bufY[code];
            if (flipYHigh > 0 && flipYLow > 0) {
                srcY -= this.ys[code];
                y -= this.ys[code];
            }
        }

        // Skips pieces wholly outside the 208 by 208 screen. Touching an edge still draws.
        if (x <= 208 && x + this.xs[code] >= 0 && y <= 208 && y + this.ys[code] >= 0) {
            int originalX = x;
            int originalY = y;
            int drawWidth = this.xs[code];
            int drawHeight = this.ys[code];
            if (clipEnabled) {
                if (x > clipX + clipWidth || x + drawWidth < clipX || y > clipY + clipHeight || y + drawHeight < clipY) {
                    return;
                }

                int delta;
                if (x < clipX) {
                    delta = clipX - x;
                    x = clipX;
                    drawWidth -= delta;
                }

                if (x + drawWidth > clipX + clipWidth) {
                    drawWidth -= x + drawWidth - clipX - clipWidth;
                }

                if (y < clipY) {
                    delta = clipY - y;
                    y = clipY;
                    drawHeight -= delta;
                }

                if (y + drawHeight > clipY + clipHeight) {
                    drawHeight -= y + drawHeight - clipY - clipHeight;
                }

                if (drawHeight < 0 || drawWidth < 0) {
                    return;
                }
            }

            DirectGraphics direct = DirectUtils.getDirectGraphics(graphics);
            if (clipEnabled) {
                // The Graphics clip stays set to this piece after return. Callers must restore
                // their own clip.
                graphics.setClip(x, y, drawWidth, drawHeight);
            } else {
                graphics.setClip(originalX, originalY, this.xs[code], this.ys[code]);
            }

            direct.drawImage(this.images[frame], srcX, srcY, 0, transformFlags);
            if (clipEnabled) {
                // drawWidth * drawHeight must not exceed clipBuffer's 4160 ints, or drawRGB throws
                // ArrayIndexOutOfBoundsException. The buffer is drawn with alpha over the piece.
                graphics.drawRGB(clipBuffer, 0, drawWidth, x, y, drawWidth, drawHeight, true);
            }

        }
    }

    /**
     * Same placement as paintFrame, with the clip also limited to the horizontal band from
     * clipLeft to clipLeft + clipSpan.
     */
    public final void paintFrameSized(Graphics graphics, int x, int y, int code, int frame, int extra, int clipLeft, int clipSpan) {
        int transformFlags = 0;
        int rawCode = code;
        code &= 4095;

        int srcX;
        int srcY;
        MaxSlots = rawCode >> 31 & 1;
        UsedSlots = rawCode >> 15 & 1;
        if ((MaxSlots ^ UsedSlots) != 0) {
            transformFlags = 8192;
            if (MaxSlots > 0) {
                srcX = x - (this.frameHeight - this.bufX[code]);
                x -= this.xs[code];
            } else {
                srcX = x - (this.frameHeight - this.bufX[code] - this.xs[code]);
            }
        } else {
            srcX = x - this.bufX[code];
            if (MaxSlots > 0 && UsedSlots > 0) {
                srcX -= this.xs[code];
                x -= this.xs[code];
            }
        }

        flipYHigh = rawCode >> 30 & 1;
        flipYLow = rawCode >> 14 & 1;
        if ((flipYHigh ^ flipYLow) != 0) {
            transformFlags |= 16384;
            if (flipYHigh > 0) {
                srcY = y - (this.frameCount - this.bufY[code]);
                y -= this.ys[code];
            } else {
                srcY = y - (this.frameCount - this.bufY[code] - this.ys[code]);
            }
        } else {
            srcY = y - this.bufY[code];
            if (flipYHigh > 0 && flipYLow > 0) {
                srcY -= this.ys[code];
                y -= this.ys[code];
            }
        }

        if (x <= 208 && x + this.xs[code] >= 0 && y <= 208 && y + this.ys[code] >= 0) {
            int clippedX = x;
            int clippedY = y;
            int drawWidth = this.xs[code];
            int drawHeight = this.ys[code];
            if (clipEnabled) {
                if (clippedX > clipX + clipWidth || clippedX + drawWidth < clipX || clippedY > clipY + clipHeight || clippedY + drawHeight < clipY) {
                    return;
                }

                int delta;
                if (clippedX < clipX) {
                    delta = clipX - clippedX;
                    clippedX = clipX;
                    drawWidth -= delta;
                }

                if (clippedX + drawWidth > clipX + clipWidth) {
                    drawWidth -= clippedX + drawWidth - clipX - clipWidth;
                }

                if (clippedY < clipY) {
                    delta = clipY - clippedY;
                    clippedY = clipY;
                    drawHeight -= delta;
                }

                if (clippedY + drawHeight > clipY + clipHeight) {
                    drawHeight -= clippedY + drawHeight - clipY - clipHeight;
                }

                if (drawHeight < 0 || drawWidth < 0) {
                    return;
                }
            }

            // clippedX and drawWidth only decide the early return. The clip set below uses the
            // band alone.
            DirectGraphics direct = DirectUtils.getDirectGraphics(graphics);
            int areaX;
            if (x < clipLeft) {
                areaX = clipLeft;
            } else {
                areaX = x;
            }

            int areaY;
            areaY = y;
            short h = this.ys[code];
            int w;
            // Example: x 10, xs 20, clipLeft 15 and clipSpan 100 give areaX 15 and w 15, so the
            // five columns left of the band are hidden.
            if (x + this.xs[code] > clipLeft + clipSpan) {
                w = clipLeft + clipSpan - areaX;
            } else if (x > clipLeft) {
                w = this.xs[code];
            } else if (x + this.xs[code] > clipLeft) {
                w = x + this.xs[code] - clipLeft;
            } else {
                w = 0;
            }

            graphics.setClip(areaX, areaY, w, h);
            direct.drawImage(this.images[frame], srcX, srcY, 0, transformFlags);
        }
    }

    public final void dispose() {
        this.bufX = null;
        this.bufY = null;
        this.xs = null;
        this.ys = null;

        for (int i = 0; i < this.images.length; i++) {
            this.images[i] = null;
        }

        this.images = null;
    }

    /**
     * Layout: skipped byte, code count, then per code bufX and bufY as shorts with xs and ys as
     * unsigned bytes, then the image count byte.
     */
    protected static final CachedSprite loadSprite(InputStream stream, int id) throws IOException {
        ImageSprite sprite = new ImageSprite();
        ResourceLoader.readByte(stream);
        sprite.flags = ResourceLoader.readShort(stream);
        sprite.bufX = new short[sprite.flags];
        sprite.bufY = new short[sprite.flags];
        sprite.xs = new short[sprite.flags];
        sprite.ys = new short[sprite.flags];

        int i1;
        for (i1 = 0; i1 < sprite.flags; i1++) {
            sprite.bufX[i1] = ResourceLoader.readShort(stream);
            sprite.bufY[i1] = ResourceLoader.readShort(stream);
            // Frame sizes are stored as unsigned bytes.
            sprite.xs[i1] = (short)ResourceLoader.readByte(stream);
            if (sprite.xs[i1] < 0) {
                sprite.xs[i1] += 256;
            }

            sprite.ys[i1] = (short)ResourceLoader.readByte(stream);
            if (sprite.ys[i1] < 0) {
                sprite.ys[i1] += 256;
            }
        }

        // At least one image is needed because the dimensions below come from images[0].
        sprite.frameWidth = ResourceLoader.readByte(stream);
        int offset = 0;
        short skipBytes = 0;
        byte[] skipBuffer = null;
        sprite.images = new Image[sprite.frameWidth];
        if (sprite.frameWidth > 1) {
            ResourceLoader.readShort(stream);
            skipBytes = ResourceLoader.readShort(stream);
        }

        // All images are decoded one after another from the single stream on /res/<id>.png.
        InputStream imageStream = ResourceLoader.openStream(new StringBuffer().append("/res/").append(id).append(".png").toString());

        try {
            for (i1 = 0; i1 < sprite.frameWidth; i1++) {
                if (i1 > 0) {
                    if (skipBuffer == null) {
                        skipBuffer = new byte[skipBytes];
                    }

                    stream.read(skipBuffer);
                }

                sprite.images[i1] = Image.createImage(imageStream);
            }
        } finally {
            imageStream.close();
        }
        // frameHeight holds the image width and frameCount its height. Mirroring offsets in
        // paintFrame use them.
        sprite.frameHeight = sprite.images[0].getWidth();
        sprite.frameCount = sprite.images[0].getHeight();
        return sprite;
    }

    static {
        int[][] transforms = new int[][] {{0, 2, 1, 3}, {5, 4, 7, 6}, {3, 1, 2, 0}, {6, 7, 4, 5}};
        clipEnabled = false;
        // Scratch pixels for drawRGB. Clipping stays off until clipEnabled is set.
        clipBuffer = new int[4160];
    }
}
