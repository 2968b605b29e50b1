package com.obvilio.engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.util.ResourceUtil;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 使用DirectGraphics绘制的图片精灵
 */
public final class ImageSprite extends Sprite {

    // 帧图片
    private Image[] frameImages;


    private ImageSprite() {
    }

    /**
     * 绘制一帧，可水平/垂直翻转
     */
    public final void paintFrame(Graphics g, int x, int y, int frame, int variant, int transform) {
        try {
            // The low 12 bits of frame select its box. Bits 31 and 15 each request a horizontal
            // mirror, and bits 30 and 14 a vertical one. Setting both bits of a pair cancels the
            // mirror but still shifts the box back by the frame size.
            int trans = (frame & 0x00000FFF);
            int flip = 0;
            // 图片绘制位置，x/y 为裁剪区域位置
            int drawX, drawY;
            hFlipHigh = (frame >> 31) & 0x0000001;
            hFlipLow = (frame >> 15) & 0x0000001;

            if ((hFlipHigh ^ hFlipLow) != 0) {
                flip |= DirectGraphics.FLIP_HORIZONTAL;
                if (hFlipHigh > 0) {
                    // imageWidth, set in loadFrames, is the whole image's width, so a mirrored frame's
                    // source offset is measured from the image's right edge.
                    drawX = x - (imageWidth - frameX[trans]);
                    x -= frameWidth[trans];
                } else {
                    drawX = x - (imageWidth - frameX[trans] - frameWidth[trans]);
                }
            } else {
                drawX = x - frameX[trans];
                if (hFlipHigh > 0 && hFlipLow > 0) {
                    drawX -= frameWidth[trans];
                    x -= frameWidth[trans];
                }
            }

            vFlipHigh = (frame >> 30) & 0x0000001;
            vFlipLow = (frame >> 14) & 0x0000001;
            if ((vFlipHigh ^ vFlipLow) != 0) {
                flip |= DirectGraphics.FLIP_VERTICAL;
                if (vFlipHigh > 0) {
                    drawY = y - (imageHeight - frameY[trans]);
                    y -= frameHeight[trans];
                } else {
                    drawY = y - (imageHeight - frameY[trans] - frameHeight[trans]);
                }
            } else {
                drawY = y - frameY[trans];
                if (vFlipHigh > 0 && vFlipLow > 0) {
                    drawY -= frameHeight[trans];
                    y -= frameHeight[trans];
                }
            }

            // Frames wholly outside the 240x320 screen are skipped before the clip is changed.
            if (x > 240 || x + frameWidth[trans] < 0 || y > 320 || y + frameHeight[trans] < 0) {
                return;
            }

            DirectGraphics dg = DirectUtils.getDirectGraphics(g);

            // The clip is left set to this frame's box, and later drawing stays inside it unless
            // the caller resets it.
            g.setClip(x, y, frameWidth[trans], frameHeight[trans]);

            // variant picks one of the image variants decoded in loadFrames and must be below their
            // count.
            dg.drawImage(frameImages[variant], drawX, drawY, 0, flip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This drops all frame data. A later paintFrame throws inside its try and draws nothing.
     */
    public final void update() {
        frameX = null;
        frameY = null;
        frameWidth = null;
        frameHeight = null;

        for (int i = 0; i < frameImages.length; i++) {
            frameImages[i] = null;
        }
        frameImages = null;
    }

    protected final static Sprite loadFrames(InputStream data, int id) {
        ImageSprite sprite = new ImageSprite();

        try {
            ResourceUtil.readByte(data);

            sprite.frameCount = ResourceUtil.readShort(data);
            sprite.frameX = new short[sprite.frameCount];
            sprite.frameY = new short[sprite.frameCount];
            sprite.frameWidth = new short[sprite.frameCount];
            sprite.frameHeight = new short[sprite.frameCount];
            for (int i = 0; i < sprite.frameCount; i++) {
                sprite.frameX[i] = ResourceUtil.readShort(data);
                sprite.frameY[i] = ResourceUtil.readShort(data);
                // Frame sizes are unsigned bytes, 0..255.
                sprite.frameWidth[i] = (short) ResourceUtil.readByte(data);

                if (sprite.frameWidth[i] < 0) {
                    sprite.frameWidth[i] += 256;
                }

                sprite.frameHeight[i] = (short) ResourceUtil.readByte(data);

                if (sprite.frameHeight[i] < 0) {
                    sprite.frameHeight[i] += 256;
                }
            }

            short patchOffset = 0, patchLength = 0;
            byte[] patch = null;
            byte[] pngData;

            sprite.imageCount = ResourceUtil.readByte(data);
            sprite.frameImages = new Image[sprite.imageCount];

            // With more than one variant, each further image patches patchLength bytes at patchOffset of the
            // same PNG data before decoding. Patches accumulate, so variant 2 keeps variant 1's
            // bytes outside its own range.
            if (sprite.imageCount > 1) {
                patchOffset = ResourceUtil.readShort(data);
                patchLength = ResourceUtil.readShort(data);

                pngData = ResourceUtil.readEntryBytes("/res/apng.bin", id);
            } else {
                pngData = ResourceUtil.readEntryBytes("/res/apng.bin", id);
            }
            for (int i = 0; i < sprite.imageCount; i++) {
                if (i > 0) {
                    if (patch == null) {
                        patch = new byte[patchLength];
                    }

                    data.read(patch);
                    System.arraycopy(patch, 0, pngData, patchOffset, patchLength);
                }
                sprite.frameImages[i] = Image.createImage(pngData, 0,
                        pngData.length);
            }
            data.close();

            // At least one image is required. A zero count makes this throw, and the load returns
            // null.
            sprite.imageWidth = sprite.frameImages[0].getWidth();

            sprite.imageHeight = sprite.frameImages[0].getHeight();

            return sprite;
        } catch (Exception e) {
            System.out.println("id : " + id);
            e.printStackTrace();
        }

        return null;
    }
}
