/*
 * Loads a sprite sheet whose frames are rectangles inside one or more images, and draws one frame
 * by clipping the graphics context to the frame's screen rectangle and drawing the whole image
 * offset so that frame lands there. loadFrames fills the inherited frame tables and sheet size,
 * builds the first image from a data block and each further image by patching that block, then
 * closes the stream. releaseFrames drops all of it, after which drawFrame only prints an
 * exception.
 */
package com.obvilio.engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances come only from loadFrames; the frame tables, flip fields and sheet width and height
 * are inherited from ObjectPool.
 */
public final class ImageSprite extends ObjectPool
{

    private ImageSprite()
    {
    }

    /**
     * frameInfo packs the frame index in its low 12 bits, an outer flip in bits 31 (horizontal)
     * and 30 (vertical) and a part flip in bits 15 and 14; an axis is mirrored only when exactly
     * one of its two bits is set.
     */
    public void drawFrame(Graphics g, int x, int y, int frameInfo, int imageIndex, int reserved)
    {
        try
        {
            int transform = 0;
            int frame = frameInfo & 0xfff;
            flipX = frameInfo >> 31 & 1;
            partFlipX = frameInfo >> 15 & 1;
            int drawX;
            // Mirroring moves the frame to the far side of the sheet. Example: sheet width 64,
            // offsetX 10, frame width 16, outer flip only: drawX = x - 54 and the clip starts at x
            // - 16, so the mirrored frame (image columns 38 to 53) fills x - 16 to x - 1.
            if((flipX ^ partFlipX) != 0)
            {
                // 0x2000 and 0x4000 are DirectGraphics FLIP_HORIZONTAL and FLIP_VERTICAL.
                transform |= 0x2000;
                if(flipX > 0)
                {
                    drawX = x - (width - offsetX[frame]);
                    x -= frameWidth[frame];
                } else
                {
                    drawX = x - (width - offsetX[frame] - frameWidth[frame]);
                }
            } else
            {
                drawX = x - offsetX[frame];
                // With both bits set the flips cancel, yet the outer flip still anchors the right
                // edge at x, so the unmirrored frame shifts left by its width.
                if(flipX > 0 && partFlipX > 0)
                {
                    drawX -= frameWidth[frame];
                    x -= frameWidth[frame];
                }
            }
            flipY = frameInfo >> 30 & 1;
            partFlipY = frameInfo >> 14 & 1;
            int drawY;
            if((flipY ^ partFlipY) != 0)
            {
                transform |= 0x4000;
                if(flipY > 0)
                {
                    drawY = y - (height - offsetY[frame]);
                    y -= frameHeight[frame];
                } else
                {
                    drawY = y - (height - offsetY[frame] - frameHeight[frame]);
                }
            } else
            {
                drawY = y - offsetY[frame];
                if(flipY > 0 && partFlipY > 0)
                {
                    drawY -= frameHeight[frame];
                    y -= frameHeight[frame];
                }
            }
            // Frames lying wholly right of or below the 176 by 208 screen, or ending left of or
            // above it, are skipped before any clip or draw.
            if(x > 176 || x + frameWidth[frame] < 0 || y > 208 || y + frameHeight[frame] < 0)
                return;
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
            // The clip stays set after this method returns.
            g.setClip(x, y, frameWidth[frame], frameHeight[frame]);
            directGraphics.drawImage(frames[imageIndex], drawX, drawY, 0, transform);
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("Exception: draw Image Spt Err: ").append(exception).toString());
            exception.printStackTrace();
        }
    }

    public void releaseFrames()
    {
        offsetX = null;
        super.offsetY = null;
        super.frameWidth = null;
        super.frameHeight = null;
        for(int i = 0; i < frames.length; i++)
            frames[i] = null;

        frames = null;
    }

    /**
     * Stream layout: a byte, a short frame count, then per frame two shorts (offsetX, offsetY) and
     * two bytes (width, height), then an image count byte and, with more than one image, a patch
     * offset and length. i picks the block in /res/apng.bin. Any failure yields null.
     */
    protected static ObjectPool loadFrames(InputStream is, int i)
    {
        ImageSprite sprite = new ImageSprite();
        try
        {
            sprite.frameOffset = (short)GameUtils.readByte(is);
            sprite.frameCount = GameUtils.readShort(is);
            sprite.offsetX = new short[sprite.frameCount];
            sprite.offsetY = new short[sprite.frameCount];
            sprite.frameWidth = new short[sprite.frameCount];
            sprite.frameHeight = new short[sprite.frameCount];
            for(int j = 0; j < sprite.frameCount; j++)
            {
                sprite.offsetX[j] = GameUtils.readShort(is);
                sprite.offsetY[j] = GameUtils.readShort(is);
                sprite.frameWidth[j] = GameUtils.readByte(is);
                // Size bytes are unsigned, so a read of -56 becomes 200.
                if(sprite.frameWidth[j] < 0)
                    sprite.frameWidth[j] += 256;
                sprite.frameHeight[j] = GameUtils.readByte(is);
                if(sprite.frameHeight[j] < 0)
                    sprite.frameHeight[j] += 256;
            }

            sprite.imageCount = GameUtils.readByte(is);
            short patchOffset = 0;
            short patchLength = 0;
            byte patch[] = null;
            sprite.frames = new Image[sprite.imageCount];
            if(sprite.imageCount > 1)
            {
                patchOffset = GameUtils.readShort(is);
                patchLength = GameUtils.readShort(is);
            }
            byte imageData[] = GameUtils.readDataBlock("/res/apng.bin", i);
            // Every patch covers the same offset and length and overwrites the slice in place, so
            // image k is the base data with only patch k in that slice.
            for(int k = 0; k < sprite.imageCount; k++)
            {
                // later images patch a slice of the base image data
                if(k > 0)
                {
                    if(patch == null)
                        patch = new byte[patchLength];
                    int read = 0;
                    // read may return fewer bytes than asked, so it loops until the whole patch is
                    // in.
                    while(read < patchLength)
                    {
                        int n = is.read(patch, read, patchLength - read);
                        if(n < 0)
                            throw new EOFException();
                        read += n;
                    }
                    System.arraycopy(patch, 0, imageData, patchOffset, patchLength);
                }
                sprite.frames[k] = Image.createImage(imageData, 0, imageData.length);
            }

            Object patchRef = null;
            Object dataRef = null;
            is.close();
            // An image count of zero makes this throw, so the method returns null.
            sprite.width = sprite.frames[0].getWidth();
            sprite.height = sprite.frames[0].getHeight();
            return sprite;
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("Exception: load image spt error: id = ").append(i).append(" ").append(exception).toString());
        }
        return null;
    }

    private Image frames[];
    private short frameOffset;
}
