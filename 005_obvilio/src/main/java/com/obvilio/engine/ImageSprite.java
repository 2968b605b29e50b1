/*
 * Holds a sprite as full frame images plus a table of rectangular parts, and draws one part of one
 * frame with optional mirroring. readSprite parses the part table, builds frame 0 from a PNG in
 * apng.bin and builds each later frame by patching one byte range of that PNG. draw places the
 * whole frame so that the chosen part lands on the anchor, and clips drawing to that part.
 */
package com.obvilio.engine;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.util.ResourceLoader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Sprite
{
	private Image[] frames;// 每一帧对应的图片
	
    private ImageSprite()
    {
    }

    public final void draw(Graphics g, int x, int y, int id, int frameId, int reserved)
    {
        try
        {
            int transform = 0;
            // id packs the part index in bits 0-11, a part-level flip in bits 15 (horizontal) and
            // 14 (vertical), and a whole-sprite flip in bits 31 and 30. The flip results go into
            // static fields shared by every Sprite.
            int part = id & 0xfff;
            flipX = id >> 31 & 1;
            partFlipX = id >> 15 & 1;
            int drawX;
            // The image is mirrored only when exactly one of the two horizontal flips is set.
            // Example: width 100, offsetX 20, partWidth 30, x 50, only flipX set. The part sits at
            // 50 to 80 in the mirrored frame and drawX is -30. The clip starts at 20, so the part
            // fills 20 to 50 and its right edge stays on the anchor.
            if((flipX ^ partFlipX) != 0)
            {
                transform = 8192;// 水平翻转
                if(flipX > 0)
                {
                    drawX = x - (width - offsetX[part]);
                    x -= partWidth[part];
                } else
                {
                    drawX = x - (width - offsetX[part] - partWidth[part]);
                }
            } else
            {
                drawX = x - offsetX[part];
                if(flipX > 0 && partFlipX > 0)
                {
                    drawX -= partWidth[part];
                    x -= partWidth[part];
                }
            }
            flipY = id >> 30 & 1;
            partFlipY = id >> 14 & 1;
            int drawY;
            if((flipY ^ partFlipY) != 0)
            {
                transform |= 0x4000;// 垂直翻转
                if(flipY > 0)
                {
                    drawY = y - (height - offsetY[part]);
                    y -= partHeight[part];
                } else
                {
                    drawY = y - (height - offsetY[part] - partHeight[part]);
                }
            } else
            {
                drawY = y - offsetY[part];
                if (flipY > 0 && partFlipY > 0)
                {
                    drawY -= partHeight[part];
                    y -= partHeight[part];
                }
            }
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // The clip is the part's rectangle at the adjusted x and y, so only that part of the
            // frame image appears.
            g.setClip(x, y, partWidth[part], partHeight[part]); 
            dg.drawImage(frames[frameId], drawX, drawY, 0, transform);
        }
        catch (Exception ex)
        {
        	ex.printStackTrace();
        }
    }
    
    //读取一个图片
    protected final static Sprite readSprite(InputStream is, int spriteId)
    {
    	ImageSprite sprite = new ImageSprite();
        try
        {
            ResourceLoader.readByte(is);// 没用到读一次过滤掉
            //part
            sprite.partCount  = (short)ResourceLoader.readShort(is);
            sprite.offsetX    = new short[sprite.partCount];
            sprite.offsetY    = new short[sprite.partCount];
            sprite.partWidth  = new short[sprite.partCount];
            sprite.partHeight = new short[sprite.partCount];
            for(int i = 0; i < sprite.partCount; i++)
            {
            	sprite.offsetX[i]  = (short)ResourceLoader.readShort(is);
            	sprite.offsetY[i]  = (short)ResourceLoader.readShort(is);
            	sprite.partWidth[i]  = (byte)ResourceLoader.readByte(is);
            	//如果读进变成了-128-127加256全部正数
                if(sprite.partWidth[i] < 0)
                {
                	// For example, a stored width of 200 reads back as -56 and becomes 200 again,
                	// so sizes run from 0 to 255.
                	sprite.partWidth[i] += 256;
                }
                sprite.partHeight[i] = (byte)ResourceLoader.readByte(is);
                if(sprite.partHeight[i] < 0)
                {
                	sprite.partHeight[i] += 256;
                }
            }
            //frame 这里得到多少帧 刚才是part
            sprite.frameCount = (byte)ResourceLoader.readByte(is);
            short ik = 0;// 后续帧数据在PNG中的起始位置
            short jk = 0;// 后续帧数据的长度
            byte[] buf = null;
            sprite.frames = new Image[sprite.frameCount];
            if(sprite.frameCount > 1)
            {
                ik = (short)ResourceLoader.readShort(is);
                jk = (short)ResourceLoader.readShort(is);
            }
            // Frame 0 is the PNG stored for this sprite id in apng.bin. Each later frame reads jk
            // bytes from the stream and writes them over datas from index ik before decoding.
            // Every patch covers the same range, so frame k is the base PNG plus frame k's patch.
            byte datas[] = ResourceLoader.loadResourceBytes("/res/apng.bin", spriteId);
            for(int k = 0; k < sprite.frameCount; k++)
            {
                if(k > 0)
                {
                    if(buf == null)
                    {
                    	buf = new byte[jk];
                    }
                    is.read(buf);
                    // 用这一帧的数据覆盖PNG中的一段
                    System.arraycopy(buf, 0, datas, ik, jk);
                }
                sprite.frames[k] = Image.createImage(datas, 0, datas.length);
            }
            is.close();
            // The size comes from frame 0, so a frame count of 0 makes this index throw, and the
            // catch returns null as it does for any read failure.
            sprite.width  = sprite.frames[0].getWidth();
            sprite.height = sprite.frames[0].getHeight();
            return sprite;
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        	try
        	{
        		is.close();
        	}
        	catch(Exception e)
        	{
        	}
        }
        return null;
    }

}
