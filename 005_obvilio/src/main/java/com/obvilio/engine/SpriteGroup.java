/*
 * Builds composite pictures from parts of one sprite. Each group lists part ids with signed byte
 * offsets, and each cell row lists group indices. load parses a group from a.bin, loads its sprite
 * and caches both with a lock value. draw resolves a cell entry to a group and draws that group's
 * parts around the anchor, mirroring offsets when asked.
 */
package com.obvilio.engine;

import com.obvilio.util.ResourceLoader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteGroup
{
	/**
	 * cache, locks and spriteIds are parallel arrays of 87 entries, indexed by group id.
	 */
	private static SpriteGroup cache[] = new SpriteGroup[87];
	private short groupCount;
	private short[] groupSizes;
	private short[][] partIds;
	private byte[][] offsetsX;
	private byte[][] offsetsY;
	private short cellCount;
	private short[] cellSizes;
	private short[][] cells;
	private static int locks[] = new int[87];
	private Sprite sprite;// 本组使用的图片
	private short spriteId;//加载图片资源的使用
	private static int spriteIds[] = new int[87]; //加载图片组所需的图片资源的列表

	private SpriteGroup()
	{
	}

	public final void draw(Graphics g, int x, int y, int idAndFlips, int cellId, int frameId)
	{
		// Bits 31 and 30 of idAndFlips mirror the whole cell horizontally and vertically, and the low 16
		// bits pick the cell. These bits pass to the sprite in the same positions.
		int flipX = idAndFlips & 0x80000000;
		int flipY = idAndFlips & 0x40000000;
		int id = idAndFlips & 0xffff;

		// cells[id] is a row of group indices, and cellId picks one of them. That group gives how
		// many parts to draw.
		short group = cells[id][cellId];
		int size = groupSizes[group];// 这一组中part的个数
		for( int i = 0; i < size; i++)
		{
			// partIds holds shorts, so a part with bit 15 set is sign-extended. The mask clears
			// bits 24 to 31, so only idAndFlips sets the whole-sprite flips. Example: 0x8005
			// becomes 0xFFFF8005, then 0x00FF8005, which ImageSprite reads as part 5 with its own
			// horizontal flip.
			int part = partIds[group][i] & 0xffffff;// 低24位存part
			int posX = offsetsX[group][i];
			// Mirroring negates the offset around the anchor, so a part 12 pixels right of it is
			// drawn 12 pixels left.
			if( flipX != 0 )
			{
				posX = -posX;
			}
			int posY = offsetsY[group][i];
			if( flipY != 0 )
			{
				posY = -posY;
			}
			sprite.draw(g, x + posX, y + posY, part | flipX | flipY, frameId, 0);
		}
	}
	
	public static final SpriteGroup get(int groupId)
	{
		return cache[groupId];
	}
	
	/**
	 * Needs cache[groupId] to be non-null; load calls it only for a cached group. The group lock
	 * keeps a value of 1, and nLock is also passed to the group's sprite through Sprite.setLock.
	 */
	protected static final void lock(int groupId, int nLock)
	{
		if (locks[groupId] != 1)
			locks[groupId] = nLock;
		
		spriteIds[groupId] = cache[groupId].spriteId;
		Sprite.setLock(spriteIds[groupId], nLock);
	}

	public static final SpriteGroup load(int groupId, int nLock)
	{
		if( cache[groupId] != null )
		{
			lock(groupId, nLock);
			return get(groupId);
		}
        SpriteGroup p = new SpriteGroup();
		InputStream is = null;
		try
		{
			is = ResourceLoader.openResourceStream("/res/a.bin", groupId);
			ResourceLoader.readByte(is);
			// File layout: an ignored byte, the sprite id, the groups with their part entries, the
			// cell rows, then four shorts that are read and ignored.
			p.spriteId = ResourceLoader.readByte(is);
			spriteIds[groupId] = p.spriteId;
			// part
			p.groupCount = (short)ResourceLoader.readShort(is);
			p.groupSizes = new short[p.groupCount];
			p.partIds = new short[p.groupCount][];
			p.offsetsX = new byte[p.groupCount][];
			p.offsetsY = new byte[p.groupCount][];
			for( int i = 0; i < p.groupCount; i++)
			{
				p.groupSizes[i] = (short)ResourceLoader.readShort(is);// 有多少个part
				p.partIds[i] = new short[p.groupSizes[i]];
				p.offsetsX[i] = new byte[p.groupSizes[i]];
				p.offsetsY[i] = new byte[p.groupSizes[i]];
				for( int j = 0; j < p.groupSizes[i]; j++)
				{	
					p.partIds[i][j] = (short)ResourceLoader.readShort(is);
					p.offsetsX[i][j] = (byte)ResourceLoader.readByte(is);
					p.offsetsY[i][j] = (byte)ResourceLoader.readByte(is);
				}
			}
			// part group
			p.cellCount = (short)ResourceLoader.readShort(is);
			p.cellSizes = new short[p.cellCount];
			p.cells = new short[p.cellCount][];
			for (int i = 0; i < p.cellCount; i++) {//cellCount就是总的part group个数
				p.cellSizes[i] = (short)ResourceLoader.readShort(is);//每个part group有SIZE个part
				p.cells[i] = new short[p.cellSizes[i]];
				for (int j = 0; j < p.cellSizes[i]; j++)
				{
					p.cells[i][j] = (short)ResourceLoader.readByte(is);
					if( p.cells[i][j] < 0 )// 按无符号字节处理
					{
						p.cells[i][j] += 256;
					}
				}
			}
			// 跳过四个short
			ResourceLoader.readShort(is);
			ResourceLoader.readShort(is);
			ResourceLoader.readShort(is);
			ResourceLoader.readShort(is);
			// The group is cached only after its sprite loads. If loadSprite returns null, the
			// group is not cached and a later load tries again.
			is.close();
			p.sprite = Sprite.loadSprite(p.spriteId, nLock);
			if( p.sprite == null )
			{
				return null;
			}
			cache[groupId] = p;
			locks[groupId] = nLock;
			spriteIds[groupId] = p.spriteId;
			return p;
		}
		catch (Exception ex)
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
				catch (Exception e)
				{
				}
			}
		}
		return null;
	}
}
