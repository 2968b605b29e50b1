package com.obvilio.engine;

import com.obvilio.util.ResourceLoader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Frames built from parts of a single Sprite, plus sequences of frame numbers. Loaded from
 * /res/a.bin and cached in 94 slots.
 */
public final class Animation {
	private short sequenceCount;
	private short[] sequenceLengths;
	private short[][] sequences;
	private short frameCount;
	private short[] partCounts;
	private short spriteId;
	private Sprite sprite;
	private byte[][] partSprites, partX, partY;
	private static Animation[] cache = new Animation[94];
	private static int[] lastUsed = new int[94];
	private static int[] spriteIds = new int[94];
	
	private Animation() {}
	
	/**
	 * Bit 31 of seq flips horizontally and bit 30 flips vertically. The low 16 bits pick the
	 * sequence, time indexes into it, and anim is passed to the sprite as its image frame.
	 */
	public final void paint(Graphics g, int x, int y, int seq, int time, int anim) {
		int flipX = seq & 0x80000000;
		int flipY = seq & 0x40000000;
		seq &= 0xFFFF;
		int frame = sequences[seq][time];
		int frameParts = partCounts[frame];
		try {	
			// paint the frame
			for (int i = 0; i < frameParts; i++) {
				// The mask clears bits 8-31, so a sign-extended byte cannot set the flip bits.
				// For example, -1 becomes 0xFFFFFFFF, then 0x000000FF.
				int spriteFrame = partSprites[frame][i] & 0xFF;
				int xOffset = partX[frame][i];
				// Negating the offset mirrors the part around (x, y) to match the flipped image.
				if (flipX != 0) xOffset = -xOffset;
				int yOffset = partY[frame][i];
				if (flipY != 0) yOffset = -yOffset;
				sprite.paintFrame(g, x+xOffset, y+yOffset, spriteFrame | flipX | flipY, anim, 0);
			}
		} catch (Exception e) {
			// this should never happen
			e.printStackTrace();
		}
	}
	
	public static final Animation getAnimation(int index) {
		return cache[index];
	}
	
	/**
	 * cache[index] must already be loaded. The same stamp is passed on to the animation's sprite.
	 */
	protected static final void touchCache(int index, int anim) {
		if (lastUsed[index] != 1) lastUsed[index] = anim;
		spriteIds[index] = cache[index].spriteId;
		Sprite.touchCache(spriteIds[index], anim);
	}
	
	/**
	 * Stream layout: a skipped byte, a sprite id byte, a frame count short, then per frame a part
	 * count short and three bytes per part (sprite part, x, y). After that come a sequence count
	 * short, then per sequence a length short and that many bytes, then four skipped shorts.
	 * Returns null on any exception.
	 */
	public static final Animation load(int index, int frame) {
		
		// check if animation is already loaded
		if (cache[index] != null) {
			// set this animation's frame number
			touchCache(index, frame);
			
			// return the cached animation
			return cache[index];
		}
		
		Animation anim = new Animation();
		try {
			// open the resource stream
			InputStream is = ResourceLoader.openStream("/res/a.bin", index);
			ResourceLoader.readByte(is);
			
			// read the sprite id
			int sprites = ResourceLoader.readByte(is);
			anim.spriteId = (short) sprites;
            spriteIds[index] = anim.spriteId;
			
			// read the number of frames
			anim.frameCount = ResourceLoader.readShort(is);
			anim.partCounts = new short[anim.frameCount];
            anim.partSprites = new byte[anim.frameCount][];
            anim.partX = new byte[anim.frameCount][];
            anim.partY = new byte[anim.frameCount][];
			
			// iterate over the frames
			for (int i = 0; i < anim.frameCount; i++) {
				// read how many parts the frame has
				anim.partCounts[i] = ResourceLoader.readShort(is);
				anim.partSprites[i] = new byte[anim.partCounts[i]];
				anim.partX[i] = new byte[anim.partCounts[i]];
				anim.partY[i] = new byte[anim.partCounts[i]];
				
				for (int j = 0; j < anim.partCounts[i]; j++) {
					// frame data
					anim.partSprites[i][j] = ResourceLoader.readByte(is);
					// Part offsets are signed bytes, from -128 to 127 pixels.
					anim.partX[i][j] = ResourceLoader.readByte(is);
					anim.partY[i][j] = ResourceLoader.readByte(is);
				}
			}
			anim.sequenceCount = ResourceLoader.readShort(is);
			anim.sequenceLengths = new short[anim.sequenceCount];
			anim.sequences = new short[anim.sequenceCount][];

			/* Load sequences */
			for (int i = 0; i < anim.sequenceCount; i++) {
				anim.sequenceLengths[i] = ResourceLoader.readShort(is);
				anim.sequences[i] = new short[anim.sequenceLengths[i]];
				for (int j = 0; j < anim.sequenceLengths[i]; j++) {
					anim.sequences[i][j] = ResourceLoader.readByte(is);

					// Sequence entries are unsigned bytes, so frames 128..255 do not come out
					// negative.
					if (anim.sequences[i][j] < 0)
						anim.sequences[i][j] += 256;

				}
			}
			ResourceLoader.readShort(is);
			ResourceLoader.readShort(is);
			ResourceLoader.readShort(is);
			ResourceLoader.readShort(is);
			
			// The animation is cached before its sprite loads. Sprite.load returns null rather
			// than throwing.
			cache[index] = anim;
			is.close();

			// load up the sprite
			anim.sprite = Sprite.load(anim.spriteId, frame);
			
			// set the current frame
			lastUsed[index] = frame;
			spriteIds[index] = anim.spriteId;
			
			// return the loaded animation
			return anim;
		} catch (Exception e) {
			// this should never happen
			e.printStackTrace();
		}
		
		// animation did not load correctly
		return null;
	}
}
