/*
 * Keeps a static cache of decoded sprite sheets, one slot per id, loaded on demand from a resource
 * and drawn through the subclass's drawFrame. Each slot has a lock state, and the value 1 is
 * sticky: neither setLock nor resetLocks overwrites it. So resetLocks followed by releaseUnused
 * frees only the sheets that were not locked again after the reset.
 */
package com.obvilio.engine;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ByteReader;

public abstract class CachedSprite {
	
	protected CachedSprite(){
		
	}
	
	public final int getFrameXs(int i){
		return frameXs[i];
	}
	
	public final int getFrameYs(int i){
		return frameYs[i];
	}

	public final void draw(Graphics g, int x, int y, int frameIndex) {
		drawFrame(g, x, y, frameIndex, 0, 0);
	}

	
	private static final int spriteTotal = 57;
	protected static int cellColumns;
	protected static int cellRows;
	protected static int loadedCount;
	protected static int frameSpaceSize;
	protected static CachedSprite[] cache = new CachedSprite[spriteTotal];
	/**
	 * Lock state per slot, parallel to cache; only a slot at 0 is freed by releaseUnused.
	 */
	protected static int[] lockStates = new int[spriteTotal]; 
	
	protected int frameWidth;
	protected int frameHeight;
	protected int frameCount;
	protected short frameTotal;
	protected short[] frameWidths;
	protected short[] frameHeights;
	
	protected short[] frameXs;
	protected short[] frameYs;
	
	/**
	 * Precondition: the slot must be loaded, because dispose is called without a null check; the
	 * lock is cleared even when it was 1.
	 */
	public static final void release(int id) {
		cache[id].dispose();
		cache[id] = null;
		lockStates[id] = 0;
	}
	public static final CachedSprite get(int id)
	{
		return cache[id];
	}
	
	public static final void setLock(int id, int state) {
		if (lockStates[id] != 1)
			lockStates[id] = state;
	}

	public static final void resetLocks() {
		for (int i = 0; i < lockStates.length; i++) {
			if (lockStates[i] != 1)
				lockStates[i] = 0;
		}
	}

	public static final void releaseUnused() {
		for (int i = 0; i < lockStates.length; i++) {
			if ((lockStates[i] == 0)
					&& (cache[i] != null)) {
				cache[i].dispose();
				cache[i] = null;
			}
		}
	}
	
	public abstract void dispose();

	/**
	 * A cached sheet is returned after its lock is updated. Otherwise entry id is opened, a mode
	 * byte is read, and decoding runs only when bit value 4 is clear; when it is set, the slot
	 * stays null and null is returned, though the lock is still recorded.
	 */
	public static final CachedSprite load(int id, int lockState) throws IOException {
		if (cache[id] != null) {
			setLock(id, lockState);
			return cache[id];
		}

		InputStream is = null;
		try {
		byte mode = ByteReader.readByte(is = ByteReader.openResource("/res/t.bin", id));
		
		//\u5224\u65ad\u56fe\u7231\u7c7b\u578b
		if((mode&4)==0){
				cache[id] = SpriteDecoder.decode(is, id);
		}
		lockStates[id] = lockState;
		} finally {
			if (is != null)
				is.close();
		}
		return cache[id];
	}

	public abstract void drawFrame(Graphics g, int x, int y, int frameIndex, int gType, int count);

}
