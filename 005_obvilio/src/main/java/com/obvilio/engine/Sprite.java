/*
 * Base type for sprites, plus a static cache of up to 20 of them keyed by id, each with a lock
 * value. loadSprite returns the cached sprite or reads it from t.bin through
 * ImageSprite.readSprite. ImageSprite overrides draw, which does nothing here.
 */
package com.obvilio.engine;

import com.obvilio.util.ResourceLoader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite
{
	protected int frameCount;// 帧的数目
	protected int width;
	protected int height;
	protected short partCount;// part个数
	protected short offsetX[];
	protected short offsetY[];// 偏移
	protected short partWidth[];
	protected short partHeight[];// 寬高
	protected static int flipX;
	protected static int partFlipX;
	protected static int flipY;
	protected static int partFlipY;
	protected static Sprite sprites[] = new Sprite[20];
	protected static int locks[] = new int[20];// 每个图片的锁值

	protected Sprite()
	{
	}

	public final int getPartWidth(int id)
	{
		return partWidth[id];
	}

	public final int getPartHeight(int id)
	{
		return partHeight[id];
	}

	public final void draw(Graphics g, int x, int y, int id)
	{
		draw(g, x, y, id, 0, 0);
	}

	public void draw(Graphics g, int x, int y, int id, int frameId, int reserved)
	{
	}

	public static final Sprite getSprite(int id)
	{
		return sprites[id];
	}

	public static final void setLock(int id, int nLock)
	{// 锁值为1时保持不变
		// A lock of 1 is sticky. For example, setLock(3, 5) leaves locks[3] at 1. loadSprite's
		// first load writes locks directly.
		if( locks[id] != 1 )
		{
			locks[id] = nLock;
		}
	}

	public static final Sprite loadSprite(int id, int buildId)
	{
		if( sprites[id] != null )
		{
			setLock(id, buildId);
			return getSprite(id);
		}
		InputStream is = null;
		try
		{
			is = ResourceLoader.openResourceStream("/res/t.bin", id);
			ResourceLoader.readByte(is);
			sprites[id] = ImageSprite.readSprite(is, id);
			// When the parse fails, sprites[id] stays null but the lock is still written, so the
			// next loadSprite call reads the file again.
			locks[id] = buildId;
			return getSprite(id);
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		finally
		{
			if( is != null )
			{
				try
				{
					is.close();
				}
				catch( Exception e )
				{
				}
			}
		}
		return null;
	}
}
