/*
 * loadSprite builds an instance from a descriptor stream and a /res PNG of the same id. paintFrame
 * and paintFrameSized then take a frame code: its low 12 bits pick the rectangle and its high bits
 * request mirroring. They draw the whole image shifted so that rectangle lands at the target, then
 * clip around it. The static clip window and clipBuffer are shared by every instance, and dispose
 * ends an instance's use.
 */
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
 * (frameLeft, frameTop, frameWidths, frameHeights) in one image.
 */
public final class ImageSprite extends CachedSprite {
    /**
     * Images decoded one after another from the same PNG resource; the frame argument picks one,
     * and all of them share the same frame rectangles.
     */
    private Image[] images;
    /**
     * Static clip window shared by every ImageSprite; paintFrame honours it only while clipEnabled
     * is true.
     */
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static boolean clipEnabled;
    /**
     * ARGB pixels that paintFrame blends over the trimmed rectangle after each clipped draw, read
     * with drawWidth as the scan length.
     */
    static int[] clipBuffer;

    private ImageSprite() {
    }

    /**
     * Unmirrored, srcX = x - frameLeft: with frameLeft 10 and x 100, the image goes at 90, so
     * image column 10 lands on 100 and the clip keeps just the frame's rectangle.
     */
    public final void paintFrame(Graphics graphics, int x, int y, int code, int frame, int extra) {
        int transformFlags = 0;
        int rawCode = code;
        code &= 4095;

        int srcX;
        int srcY;
        // Mirroring is requested by bit 31 or bit 15; both together cancel out.
        flipXHigh = rawCode >> 31 & 1;
        flipXLow = rawCode >> 15 & 1;
        if ((flipXHigh ^ flipXLow) != 0) {
            transformFlags = DirectGraphics.FLIP_HORIZONTAL;
            if (flipXHigh > 0) {
                // In the mirrored image the rectangle starts at imageWidth - frameLeft - frameWidth.
                // With width 64, frameLeft 10, frameWidth 8 and x 100, srcX is 46 and x becomes 92,
                // so the piece covers 92 to 99.
                srcX = x - (this.imageWidth - this.frameLeft[code]);
                x -= this.frameWidths[code];
            } else {
                // With only bit 15 the left edge stays at x: width 64, frameLeft 10, frameWidth 8
                // and x 100 give srcX 54, so mirrored column 46 lands at 100.
                srcX = x - (this.imageWidth - this.frameLeft[code] - this.frameWidths[code]);
            }
        } else {
            srcX = x - this.frameLeft[code];
            // With both bits the piece is unmirrored but shifted left by its width, so it ends at
            // x instead of starting there.
            if (flipXHigh > 0 && flipXLow > 0) {
                srcX -= this.frameWidths[code];
                x -= this.frameWidths[code];
            }
        }

        // The vertical pass repeats the horizontal one with bits 30 and 14, frameTop and
        // frameHeights.
        flipYHigh = rawCode >> 30 & 1;
        flipYLow = rawCode >> 14 & 1;
        if ((flipYHigh ^ flipYLow) != 0) {
            transformFlags |= DirectGraphics.FLIP_VERTICAL;
            if (flipYHigh > 0) {
                srcY = y - (this.imageHeight - this.frameTop[code]);
                y -= this.frameHeights[code];
            } else {
                srcY = y - (this.imageHeight - this.frameTop[code] - this.frameHeights[code]);
            }
        } else {
            srcY = y - this.frameTop[code];
            if (flipYHigh > 0 && flipYLow > 0) {
                srcY -= this.frameHeights[code];
                y -= this.frameHeights[code];
            }
        }

        // Frames wholly off the 208 by 208 screen are skipped; frames that only touch an edge are
        // kept.
        if (x <= 208 && x + this.frameWidths[code] >= 0 && y <= 208 && y + this.frameHeights[code] >= 0) {
            int originalX = x;
            int originalY = y;
            int drawWidth = this.frameWidths[code];
            int drawHeight = this.frameHeights[code];
            // The clip window trims the rectangle, e.g. x 5, width 20 and clipX 10 give x 10 and
            // drawWidth 15; frames outside it, or trimmed below zero size, are not drawn.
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
                // setClip replaces the Graphics clip and stays set after return, so the full-image
                // draw paints only this rectangle.
                graphics.setClip(x, y, drawWidth, drawHeight);
            } else {
                graphics.setClip(originalX, originalY, this.frameWidths[code], this.frameHeights[code]);
            }

            // Anchor 0 means top-left, so srcX and srcY are where the image's corner goes, often
            // off screen.
            direct.drawImage(this.images[frame], srcX, srcY, 0, transformFlags);
            if (clipEnabled) {
                graphics.drawRGB(clipBuffer, 0, drawWidth, x, y, drawWidth, drawHeight, true);
            }

        }
    }

    /**
     * Uses the same placement and mirroring as paintFrame, but the final clip is a band from
     * clipLeft spanning clipSpan pixels at the frame's full height, and nothing from clipBuffer is
     * blended.
     */
    public final void paintFrameSized(Graphics graphics, int x, int y, int code, int frame, int extra, int clipLeft, int clipSpan) {
        int transformFlags = 0;
        int rawCode = code;
        code &= 4095;

        int srcX;
        int srcY;
        flipXHigh = rawCode >> 31 & 1;
        flipXLow = rawCode >> 15 & 1;
        if ((flipXHigh ^ flipXLow) != 0) {
            transformFlags = DirectGraphics.FLIP_HORIZONTAL;
            if (flipXHigh > 0) {
                srcX = x - (this.imageWidth - this.frameLeft[code]);
                x -= this.frameWidths[code];
            } else {
                srcX = x - (this.imageWidth - this.frameLeft[code] - this.frameWidths[code]);
            }
        } else {
            srcX = x - this.frameLeft[code];
            if (flipXHigh > 0 && flipXLow > 0) {
                srcX -= this.frameWidths[code];
                x -= this.frameWidths[code];
            }
        }

        flipYHigh = rawCode >> 30 & 1;
        flipYLow = rawCode >> 14 & 1;
        if ((flipYHigh ^ flipYLow) != 0) {
            transformFlags |= DirectGraphics.FLIP_VERTICAL;
            if (flipYHigh > 0) {
                srcY = y - (this.imageHeight - this.frameTop[code]);
                y -= this.frameHeights[code];
            } else {
                srcY = y - (this.imageHeight - this.frameTop[code] - this.frameHeights[code]);
            }
        } else {
            srcY = y - this.frameTop[code];
            if (flipYHigh > 0 && flipYLow > 0) {
                srcY -= this.frameHeights[code];
                y -= this.frameHeights[code];
            }
        }

        if (x <= 208 && x + this.frameWidths[code] >= 0 && y <= 208 && y + this.frameHeights[code] >= 0) {
            int clippedX = x;
            int clippedY = y;
            int drawWidth = this.frameWidths[code];
            int drawHeight = this.frameHeights[code];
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

            DirectGraphics direct = DirectUtils.getDirectGraphics(graphics);
            int areaX;
            if (x < clipLeft) {
                areaX = clipLeft;
            } else {
                areaX = x;
            }

            int areaY;
            areaY = y;
            short h = this.frameHeights[code];
            int w;
            // Example: x 10, frameWidth 20, clipLeft 15 and clipSpan 100 give areaX 15 and w 15, so
            // the five columns left of the band are hidden.
            if (x + this.frameWidths[code] > clipLeft + clipSpan) {
                w = clipLeft + clipSpan - areaX;
            } else if (x > clipLeft) {
                w = this.frameWidths[code];
            } else if (x + this.frameWidths[code] > clipLeft) {
                w = x + this.frameWidths[code] - clipLeft;
            } else {
                w = 0;
            }

            graphics.setClip(areaX, areaY, w, h);
            direct.drawImage(this.images[frame], srcX, srcY, 0, transformFlags);
        }
    }

    /**
     * Drops the frame tables and images so their memory can be reclaimed; the sprite can't be
     * painted afterwards.
     */
    public final void dispose() {
        this.frameLeft = null;
        this.frameTop = null;
        this.frameWidths = null;
        this.frameHeights = null;

        for (int i = 0; i < this.images.length; i++) {
            this.images[i] = null;
        }

        this.images = null;
    }

    /**
     * Layout: skipped byte, frame count, then per frame frameLeft and frameTop as shorts with
     * frameWidths and frameHeights as unsigned bytes, then the image count byte.
     */
    protected static final CachedSprite loadSprite(InputStream stream, int id) throws IOException {
        ImageSprite sprite = new ImageSprite();
        ResourceLoader.readByte(stream);
        sprite.frameCount = ResourceLoader.readShort(stream);
        sprite.frameLeft = new short[sprite.frameCount];
        sprite.frameTop = new short[sprite.frameCount];
        sprite.frameWidths = new short[sprite.frameCount];
        sprite.frameHeights = new short[sprite.frameCount];

        int i1;
        for (i1 = 0; i1 < sprite.frameCount; i1++) {
            sprite.frameLeft[i1] = ResourceLoader.readShort(stream);
            sprite.frameTop[i1] = ResourceLoader.readShort(stream);
            // Frame sizes are stored as unsigned bytes.
            sprite.frameWidths[i1] = ResourceLoader.readByte(stream);
            if (sprite.frameWidths[i1] < 0) {
                sprite.frameWidths[i1] += 256;
            }

            sprite.frameHeights[i1] = ResourceLoader.readByte(stream);
            if (sprite.frameHeights[i1] < 0) {
                sprite.frameHeights[i1] += 256;
            }
        }

        sprite.imageCount = ResourceLoader.readByte(stream);
        int offset = 0;
        short skipBytes = 0;
        byte[] skipBuffer = null;
        sprite.images = new Image[sprite.imageCount];
        // Only multi-image sprites carry a further short, which is read and discarded, then
        // skipBytes, the size of the block skipped from the descriptor before each image after the
        // first.
        if (sprite.imageCount > 1) {
            ResourceLoader.readShort(stream);
            skipBytes = ResourceLoader.readShort(stream);
        }

        // The PNG resource is named by id, so id 7 reads /res/7.png; finally closes it even when
        // decoding fails, while the descriptor stream stays open for the caller.
        InputStream imageStream = ResourceLoader.openStream(new StringBuffer().append("/res/").append(id).append(".png").toString());

        try {
            for (i1 = 0; i1 < sprite.imageCount; i1++) {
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
        // Mirroring offsets in paintFrame use the image size.
        sprite.imageWidth = sprite.images[0].getWidth();
        sprite.imageHeight = sprite.images[0].getHeight();
        return sprite;
    }

    static {
        int[][] transforms = new int[][] {{0, 2, 1, 3}, {5, 4, 7, 6}, {3, 1, 2, 0}, {6, 7, 4, 5}};
        // Clipping starts off, so frames are drawn whole until other code enables it.
        clipEnabled = false;
        clipBuffer = new int[4160];
    }
}
