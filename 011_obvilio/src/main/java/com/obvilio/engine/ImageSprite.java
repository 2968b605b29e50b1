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
    public final void paintFrame(Graphics g, int x, int y, int p, int yp, int fc) {
        try {
            // The low 12 bits of p select the frame. Bits 31 and 15 each request a horizontal
            // mirror, and bits 30 and 14 a vertical one. Setting both bits of a pair cancels the
            // mirror but still shifts the box back by the frame size.
            int trans = (p & 0x00000FFF);
            int flip = 0;
            // 图片绘制位置，x/y 为裁剪区域位置
            int drawX, drawY;
            poolCount = (p >> 31) & 0x0000001;
            poolSlots = (p >> 15) & 0x0000001;

            if ((poolCount ^ poolSlots) != 0) {
                flip |= DirectGraphics.FLIP_HORIZONTAL;
                if (poolCount > 0) {
                    // height holds the whole image width, set in loadFrames, so a mirrored frame's
                    // source offset is measured from the image's right edge.
                    drawX = x - (height - frameX[trans]);
                    x -= frameSrcX[trans];
                } else {
                    drawX = x - (height - frameX[trans] - frameSrcX[trans]);
                }
            } else {
                drawX = x - frameX[trans];
                if (poolCount > 0 && poolSlots > 0) {
                    drawX -= frameSrcX[trans];
                    x -= frameSrcX[trans];
                }
            }

            poolFlags = (p >> 30) & 0x0000001;
            poolLimit = (p >> 14) & 0x0000001;
            if ((poolFlags ^ poolLimit) != 0) {
                flip |= DirectGraphics.FLIP_VERTICAL;
                if (poolFlags > 0) {
                    drawY = y - (frameCount - frameY[trans]);
                    y -= frameSrcY[trans];
                } else {
                    drawY = y - (frameCount - frameY[trans] - frameSrcY[trans]);
                }
            } else {
                drawY = y - frameY[trans];
                if (poolFlags > 0 && poolLimit > 0) {
                    drawY -= frameSrcY[trans];
                    y -= frameSrcY[trans];
                }
            }

            // Frames wholly outside the 240x320 screen are skipped before the clip is changed.
            if (x > 240 || x + frameSrcX[trans] < 0 || y > 320 || y + frameSrcY[trans] < 0) {
                return;
            }

            DirectGraphics dg = DirectUtils.getDirectGraphics(g);

            // The clip is left set to this frame's box, and later drawing stays inside it unless
            // the caller resets it.
            g.setClip(x, y, frameSrcX[trans], frameSrcY[trans]);

            // yp picks one of the image variants decoded in loadFrames and must be below their
            // count.
            dg.drawImage(frameImages[yp], drawX, drawY, 0, flip);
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
        frameSrcX = null;
        frameSrcY = null;

        for (int i = 0; i < frameImages.length; i++) {
            frameImages[i] = null;
        }
        frameImages = null;
    }

    protected final static Sprite loadFrames(InputStream data, int id) {
        ImageSprite sprite = new ImageSprite();

        try {
            ResourceUtil.readByte(data);

            sprite.anchor = ResourceUtil.readShort(data);
            sprite.frameX = new short[sprite.anchor];
            sprite.frameY = new short[sprite.anchor];
            sprite.frameSrcX = new short[sprite.anchor];
            sprite.frameSrcY = new short[sprite.anchor];
            for (int i = 0; i < sprite.anchor; i++) {
                sprite.frameX[i] = ResourceUtil.readShort(data);
                sprite.frameY[i] = ResourceUtil.readShort(data);
                // Frame sizes are unsigned bytes, 0..255.
                sprite.frameSrcX[i] = (short) ResourceUtil.readByte(data);

                if (sprite.frameSrcX[i] < 0) {
                    sprite.frameSrcX[i] += 256;
                }

                sprite.frameSrcY[i] = (short) ResourceUtil.readByte(data);

                if (sprite.frameSrcY[i] < 0) {
                    sprite.frameSrcY[i] += 256;
                }
            }

            short m = 0, n = 0;
            byte[] sd = null;
            byte[] pngData;

            sprite.width = ResourceUtil.readByte(data);
            sprite.frameImages = new Image[sprite.width];

            // With more than one variant, each further image patches n bytes at offset m of the
            // same PNG data before decoding. Patches accumulate, so variant 2 keeps variant 1's
            // bytes outside its own range.
            if (sprite.width > 1) {
                m = ResourceUtil.readShort(data);
                n = ResourceUtil.readShort(data);

                pngData = ResourceUtil.readEntryBytes("/res/apng.bin", id);
            } else {
                pngData = ResourceUtil.readEntryBytes("/res/apng.bin", id);
            }
            for (int i = 0; i < sprite.width; i++) {
                if (i > 0) {
                    if (sd == null) {
                        sd = new byte[n];
                    }

                    data.read(sd);
                    System.arraycopy(sd, 0, pngData, m, n);
                }
                sprite.frameImages[i] = Image.createImage(pngData, 0,
                        pngData.length);
            }
            data.close();

            // At least one image is required. A zero count makes this throw, and the load returns
            // null.
            sprite.height = sprite.frameImages[0].getWidth();

            sprite.frameCount = sprite.frameImages[0].getHeight();

            return sprite;
        } catch (Exception e) {
            System.out.println("id : " + id);
            e.printStackTrace();
        }

        return null;
    }
}
