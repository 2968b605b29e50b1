/*
 * Loads animation descriptions from packed resource files and caches them in a static table
 * indexed by type (packed / 100) and index (packed % 100). Each animation frame is drawn as a set
 * of parts taken from the linked Sprite sheet, each part offset and optionally mirrored. Each
 * cache slot has a load mark. clearLoadMarks resets every mark except 1, loadSprite and setState
 * re-mark the entries still wanted, and freeUnused then releases those left at 0, passing the same
 * steps on to Sprite.
 */
package com.obvilio.engine;

import com.obvilio.game.ResourcePaths;
import com.obvilio.util.ResourceLoader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteAnimation {
	/**
	 * Load mark per cache slot. A mark of 1 is sticky: no method here overwrites or clears it. A
	 * mark of 0 lets the next freeUnused release the entry.
	 */
	private static int[][] loadFlags = new int[7][60];

	private static SpriteAnimation[][] cache = new SpriteAnimation[7][60];

	private short frameCount;

	/**
	 * Frame table: frame f has partCounts[f] parts, and part i of it has sprite id partIds[f][i]
	 * drawn at offset (partDx[f][i], partDy[f][i]).
	 */
	private short[] partCounts;

	private short[][] partIds;

	private byte[][] partDx;

	private byte[][] partDy;

	private short animCount;

	private short[] animLengths;

	/**
	 * For each animation, the sequence of frame-table indices, stored as unsigned byte values 0 to
	 * 255.
	 */
	private short[][] animFrames;

	public byte[][] animBounds;

	public short[] bounds;

	private short spriteId;

	private Sprite sheet;

	private SpriteAnimation() {
		bounds = new short[4];
	}

	public final short getAnimCount() {
		return animCount;
	}

	public final short getAnimLength(int animId) {
		return animLengths[animId];
	}

	public final void draw(Graphics g, int posX, int posY, int animAndFlip,
			int frameIdx, int imageIndex) {
		// Bit 31 mirrors horizontally, bit 30 vertically, and the low 16 bits pick the animation;
		// for example 0x80000003 draws animation 3 flipped left to right.
		int flipH = animAndFlip & 0x80000000;
		int flipV = animAndFlip & 0x40000000;
		int animId = animAndFlip & 0xffff;
		int partGroup = animFrames[animId][frameIdx];
		int partCount = partCounts[partGroup];
		short[][] ids = partIds;
		byte[][] dxArr = partDx;
		byte[][] dyArr = partDy;
		Sprite s = sheet;
		for (int i = 0; i < partCount; i++) {
			// Masking keeps the stored id out of the flip bits, which are ORed back in so Sprite
			// mirrors each part's image as well as its offset.
			int partId = ids[partGroup][i] & 0xffffff;
			int dx = dxArr[partGroup][i];
			if (flipH != 0) {
				dx = -dx;
			}
			int dy = dyArr[partGroup][i];
			if (flipV != 0) {
				dy = -dy;
			}
			s.drawFrame(g, posX + dx, posY + dy, partId | flipH | flipV,
					imageIndex, 0);
		}
	}

	public static void clearLoadMarks() {
		for (int i = 0; i < loadFlags.length; i++) {
			for (int j = 0; j < loadFlags[i].length; j++) {
				if (loadFlags[i][j] != 1) {
					loadFlags[i][j] = 0;
				}
			}
		}
		Sprite.resetSpriteStatus();
	}

	/**
	 * Meant to follow clearLoadMarks: any slot not re-marked in between is still 0 and gets
	 * released and emptied.
	 */
	public static void freeUnused() {
		for (int i = 0; i < loadFlags.length; i++) {
			for (int j = 0; j < loadFlags[i].length; j++) {
				if (loadFlags[i][j] == 0 && cache[i][j] != null) {
					cache[i][j].release();
					cache[i][j] = null;
				}
			}
		}
		Sprite.releaseUnusedSprites();
	}

	/**
	 * Drops the arrays and sheet so the entry can no longer be drawn; the counts keep their
	 * values.
	 */
	public final void release() {
		bounds = null;
		for (int i = 0; i < animBounds.length; i++) {
			animBounds[i] = null;
		}
		animBounds = null;
		for (int i = 0; i < animFrames.length; i++) {
			animFrames[i] = null;
		}
		animFrames = null;
		for (int i = 0; i < partIds.length; i++) {
			partIds[i] = null;
			partDx[i] = null;
			partDy[i] = null;
		}
		partIds = null;
		partDx = null;
		partDy = null;
		partCounts = null;
		animLengths = null;
		sheet = null;
	}

	protected static void setLoadState(int type, int index, int val) {
		if (loadFlags[type][index] != 1) {
			loadFlags[type][index] = val;
		}
		// Requires the slot to be loaded, since the sprite id comes from the cached entry; the
		// sheet status is updated even when the mark stays at 1.
		Sprite.setSpriteStatusById(cache[type][index].spriteId, val);
	}

	protected static void setState(int packed, int val) {
		setLoadState(packed / 100, packed % 100, val);
	}

	public static SpriteAnimation loadSprite(int packed, int loadFlag) {
		// Example: packed 523 gives type 5 and index 23, read from aniPaths[5] + "2.bin" at entry
		// 3.
		int type = packed / 100;
		int index = packed % 100;
		if (cache[type][index] != null) {
			setLoadState(type, index, loadFlag);
			return cache[type][index];
		}
		SpriteAnimation spr = new SpriteAnimation();
		try {
			int fileId = index / 10;
			int entryId = index % 10;
			InputStream is = ResourceLoader.openStream(
					ResourcePaths.aniPaths[type] + fileId + ".bin", entryId);
			ResourceLoader.readByte(is);
			spr.spriteId = ResourceLoader.readShort(is);
			if (type == 6) {
				// Type 6 animations refer to sprite ids 600 above the stored value.
				spr.spriteId += 600;
			}
			spr.frameCount = ResourceLoader.readShort(is);
			spr.partCounts = new short[spr.frameCount];
			spr.partIds = new short[spr.frameCount][];
			spr.partDx = new byte[spr.frameCount][];
			spr.partDy = new byte[spr.frameCount][];
			for (int i = 0; i < spr.frameCount; i++) {
				spr.partCounts[i] = ResourceLoader.readShort(is);
				spr.partIds[i] = new short[spr.partCounts[i]];
				spr.partDx[i] = new byte[spr.partCounts[i]];
				spr.partDy[i] = new byte[spr.partCounts[i]];
				for (int j = 0; j < spr.partCounts[i]; j++) {
					spr.partIds[i][j] = ResourceLoader.readShort(is);
					spr.partDx[i][j] = ResourceLoader.readByte(is);
					spr.partDy[i][j] = ResourceLoader.readByte(is);
				}
			}
			spr.animCount = ResourceLoader.readShort(is);
			spr.animBounds = new byte[spr.animCount][4];
			spr.animLengths = new short[spr.animCount];
			spr.animFrames = new short[spr.animCount][];
			for (int i = 0; i < spr.animCount; i++) {
				spr.animBounds[i][0] = ResourceLoader.readByte(is);
				spr.animBounds[i][1] = ResourceLoader.readByte(is);
				spr.animBounds[i][2] = ResourceLoader.readByte(is);
				spr.animBounds[i][3] = ResourceLoader.readByte(is);
				spr.animLengths[i] = ResourceLoader.readShort(is);
				spr.animFrames[i] = new short[spr.animLengths[i]];
				for (int j = 0; j < spr.animLengths[i]; j++) {
					spr.animFrames[i][j] = ResourceLoader.readByte(is);
					// Bytes are signed, so -56 becomes frame 200.
					if (spr.animFrames[i][j] < 0) {
						spr.animFrames[i][j] += 256;
					}
				}
			}
			spr.bounds[0] = ResourceLoader.readShort(is);
			spr.bounds[1] = ResourceLoader.readShort(is);
			spr.bounds[2] = ResourceLoader.readShort(is);
			spr.bounds[3] = ResourceLoader.readShort(is);
			// The entry is cached before its sheet is loaded; any read error above returns null
			// with the slot still empty, so a later call tries the file again.
			cache[type][index] = spr;
			is.close();
			spr.sheet = Sprite.loadSprite(spr.spriteId, loadFlag);
			loadFlags[type][index] = loadFlag;
			return spr;
		} catch (Exception e) {
			return null;
		}
	}
}
