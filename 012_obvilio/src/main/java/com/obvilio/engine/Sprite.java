package com.obvilio.engine;

import com.obvilio.util.ResourceLoader;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

	/** number of frames in the sprite */
	protected int frameCount;

	/** the width and height of the sprite */
	protected int width, height;

	/** the number of parts making up the sprite */
	protected short partCount;

	/** arrays defining the x and y offset, width and height of the sprite parts */
	protected short[] partOffsetX, partOffsetY, partWidths, partHeights;

	/** sprite caching */
	protected static Sprite[] cache = new Sprite[40];
	/**
	 * Both arrays have 40 slots, so sprite indexes run 0..39. A stamp holds the frame number last
	 * given to load or touchCache for that slot.
	 */
	protected static int[] cacheStamp = new int[40];

	protected Sprite() {
		// prevent construction outside class
	}

	public final int getPartWidth(int index) {
		return partWidths[index];
	}

	public final int getPartHeight(int index) {
		return partHeights[index];
	}

	public void paintFrame(Graphics g, int x, int y, int flags, int frame, int animTime) {
		// determined in sub-classes
	}

	public final void paint(Graphics g, int x, int y, int flags) {
		// default animTime to 0ms and frame to 0
		this.paintFrame(g, x, y, flags, 0, 0);
	}


	/**
	 * Returns the cached sprite if there is one. Otherwise it parses entry index of /res/t.bin,
	 * caches it and returns it, or returns null on any exception.
	 */
	public static final Sprite load(int index, int frame) {

		if (cache[index] != null) {
			// set this sprite's frame number
			touchCache(index,frame); 

			// return the cached sprite 
			return cache[index];
		}

		InputStream is = null;
		try {
			// open the resource stream
			is = ResourceLoader.openStream("/res/t.bin", index);

			// parse the data
			ResourceLoader.readByte(is);
			// ImageSprite.parse skips one more byte of its own after the byte skipped here.
			cache[index] = ImageSprite.parse(is, index);

			// set the current frame
			cacheStamp[index] = frame;

			// return loaded sprite
			return cache[index];
		} catch (Exception e) {
			// this should never happen
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

		// sprite did not load correctly
		return null;
	}
	public static final Sprite getSprite(int index) {
		return cache[index];
	}
	/**
	 * A stamp of 1 is never replaced. Any other stamp takes the new frame.
	 */
	public static final void touchCache(int index, int frame) {
		if (cacheStamp[index] != 1)
			cacheStamp[index] = frame;
	}
	/**
	 * Static scratch values written by every ImageSprite.paintFrame call, so all sprites share
	 * them.
	 */
	protected static int flipXBit;
	protected static int flipYBit;
	protected static int flipXBitAlt;
	protected static int flipYBitAlt;
}
