/*
 * Loads and draws composite animations: a frame maps through a table to part groups, and each
 * group places several frames of one CachedSprite sheet at signed offsets. Loaded animations sit
 * in a static array with lock states that follow the same rules as CachedSprite. Every lock
 * change, reset or release is passed on to the sheet cache, so a shared sheet stays loaded while
 * an animation holds it. Callers load with a lock state, then use get and drawFrame.
 */
package com.obvilio.engine;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.util.ByteReader;

public final class SpriteAnimation {

	private short groupCount;
	private short[] partCounts;
	/**
	 * Per group, the sheet frame id of each part; group i has partCounts[i] parts.
	 */
	private short[][] partSpriteIds;
	private byte[][] partOffsetX;
	private byte[][] partOffsetY;
	private short frameCount;
	private short[] frameGroupIndices;
	/**
	 * Per animation frame, its list of group indices, read as unsigned bytes; drawFrame picks one
	 * entry with keyId.
	 */
	private short[][] frameGroupTable;
	private short sheetId;
	private CachedSprite spriteSheet;
	private static int[] lockStates = new int[56];

	public byte[] boxLefts;
	public byte[] boxRights;
	public byte[] boxTops;
	public byte[] boxBottoms;

	public byte[] box2Lefts;
	public byte[] box2Rights;
	public byte[] box2Tops;
	public byte[] box2Bottoms;
	
	public short anchorX;
	public short anchorY;
	public short boundsWidth;
	public short boundsHeight;

	private SpriteAnimation() {
	}

	public final short getFrameCount()
	{
		return frameCount;
	}

	/**
	 * Returns how many group entries frame index has, which bounds the keyId that drawFrame
	 * accepts.
	 */
	public final short getFrameLength(int index)
	{
		return frameGroupIndices[index];
	}

	public final void drawFrame(Graphics g, int x, int y, int keyIndex,
			int keyId, int gType) {
		// The two top bits of keyIndex are horizontal and vertical flip flags
		int gIdx = keyIndex & 0x80000000;
		int fIdx = keyIndex & 0x40000000;
		// The low 16 bits select the frame, and keyId then picks which of its groups to draw.
		// Example: keyIndex 0x80000003 draws frame 3 mirrored horizontally, so a part at offset 5
		// lands at x - 5.
		keyIndex = keyIndex & 0xffff;
		short i = frameGroupTable[keyIndex][(keyId)];
		short len = partCounts[i];
		try {
			for (int j = 0; j < len; j++) {
				int ix = partOffsetX[i][j];
				int iy = partOffsetY[i][j];
				if (gIdx != 0) {
					ix = -ix;
				}
				if (fIdx != 0) {
					iy = -iy;
				}
				// Masking to 24 bits clears the sign extension of a negative short, so the flip
				// bits ORed in next are the only high bits passed to the sheet.
				keyId = partSpriteIds[i][j] & 0xffffff;
				spriteSheet.drawFrame(g, x + ix, y + iy, keyId|gIdx|fIdx,
						gType, 0);
			}
		} catch (Exception err) {
			err.printStackTrace();
			return;
		}
	}
	
	/**
	 * Clears every lock except the sticky 1, then does the same in the sheet cache.
	 */
	public static final void resetLocks() {
		for (int i = 0; i < lockStates.length; i++) {
			if (lockStates[i] != 1)
				lockStates[i] = 0;
		}
		CachedSprite.resetLocks();
	}
	/**
	 * Frees animations whose lock is 0, then lets the sheet cache free its own unlocked sheets.
	 */
	public static final void releaseUnused() {
		for (int i = 0; i < lockStates.length; i++) {
			if ((lockStates[i] == 0)
					&& (instances[i] != null)) {
				instances[i].dispose();
				instances[i] = null;
			}
		}
		CachedSprite.releaseUnused();
	}
	public static final boolean hasLockState(int id,int state)
	{
		if (lockStates[id] == state) {
			return true;
		}
		else
			return false;
	}
	public final void dispose() {
		boxLefts = null;
		boxRights = null;
		boxTops = null;
		boxBottoms = null;
		for(int i =0;i<frameGroupTable.length;i++)
			frameGroupTable[i]=null;
		frameGroupTable=null;
		for(int i=0;i<partSpriteIds.length;i++)
		{
			partSpriteIds[i]=null;
			partOffsetX[i]=null;
			partOffsetY[i]=null;
		}
		partSpriteIds=null;
		partOffsetX=null;
		partOffsetY=null;
		partCounts=null;
		frameGroupIndices=null;
		spriteSheet = null;
	}

	private static SpriteAnimation[] instances = new SpriteAnimation[56];

	public static final SpriteAnimation get(int id) {
		return instances[id];
	}

	/**
	 * Precondition: instances[id] must be loaded, since its sheetId is read; the sheet's lock is
	 * updated even when this animation's lock is 1.
	 */
	protected static final void setLockState(int id, int state) {
		if (lockStates[id] != 1)
			lockStates[id] = state;
		CachedSprite.setLock(instances[id].sheetId, state);
	}

	/**
	 * Reads entry id of the animation resource in this order: a skipped leading byte, the sheet
	 * id, the groups (a count, then per part a short sprite id and two byte offsets), the frames
	 * (boxes and group list) and four trailing shorts. The instance is stored before its sheet
	 * loads, and the lock is set last.
	 */
	public static final SpriteAnimation load(int id, int state)
			throws IOException {

		if (instances[id] != null) {
			setLockState(id, state);

			return instances[id];
		}
		SpriteAnimation ani = new SpriteAnimation();
		InputStream is;
		ByteReader.readByte(is = ByteReader.openResource("/res/a.bin", id));

		ani.sheetId = (short) ByteReader.readByte(is);
		ani.groupCount = ByteReader.readShort(is);
		ani.partCounts = new short[ani.groupCount];
		ani.partSpriteIds = new short[ani.groupCount][];

		ani.partOffsetX = new byte[ani.groupCount][];
		ani.partOffsetY = new byte[ani.groupCount][];
		for (int i = 0; i < ani.groupCount; i++) {
			ani.partCounts[i] = ByteReader.readShort(is);

			if (ani.partCounts[i] < 0)
				System.out.println(1);
			ani.partSpriteIds[i] = new short[ani.partCounts[i]];

			ani.partOffsetX[i] = new byte[ani.partCounts[i]];
			ani.partOffsetY[i] = new byte[ani.partCounts[i]];
			for (int j = 0; j < ani.partCounts[i]; j++) {
				ani.partSpriteIds[i][j] = ByteReader.readShort(is);
				ani.partOffsetX[i][j] = ByteReader.readByte(is);
				ani.partOffsetY[i][j] = ByteReader.readByte(is);

			}

		}
		ani.frameCount = ByteReader.readShort(is);

		ani.boxLefts = new byte[ani.frameCount];
		ani.boxRights = new byte[ani.frameCount];
		ani.boxTops = new byte[ani.frameCount];
		ani.boxBottoms = new byte[ani.frameCount];
		
		ani.box2Lefts = new byte[ani.frameCount];
		ani.box2Rights = new byte[ani.frameCount];
		ani.box2Tops = new byte[ani.frameCount];
		ani.box2Bottoms = new byte[ani.frameCount];

		ani.frameGroupIndices = new short[ani.frameCount];
		ani.frameGroupTable = new short[ani.frameCount][];
		byte flag;
		for (int i = 0; i < ani.frameCount; i++) {
			ani.boxLefts[i] = ByteReader.readByte(is);
			ani.boxRights[i] = ByteReader.readByte(is);

			ani.boxTops[i] = ByteReader.readByte(is);
			ani.boxBottoms[i] = ByteReader.readByte(is);
			
			// The second box is read only when the flag byte is positive. Otherwise it is all
			// zeros.
			if((flag = ByteReader.readByte(is))>0){
				ani.box2Lefts[i] = ByteReader.readByte(is);
				ani.box2Rights[i] = ByteReader.readByte(is);

				ani.box2Tops[i] = ByteReader.readByte(is);
				ani.box2Bottoms[i] = ByteReader.readByte(is);
			}else{
				ani.box2Lefts[i] = 0;
				ani.box2Rights[i] = 0;
				ani.box2Tops[i] = 0;
				ani.box2Bottoms[i] = 0;
			}

			ani.frameGroupIndices[i] = ByteReader.readShort(is);
			ani.frameGroupTable[i] = new short[ani.frameGroupIndices[i]];
			for (int j = 0; j < ani.frameGroupIndices[i]; j++) {
				ani.frameGroupTable[i][j] = ByteReader.readByte(is);
				// Group indices are unsigned: a stored -56 becomes 200.
				if (ani.frameGroupTable[i][j] < 0) {
					ani.frameGroupTable[i][j] += 256;
				}
			}
		}
		ani.anchorX = ByteReader.readShort(is);
		ani.anchorY = ByteReader.readShort(is);
		ani.boundsWidth = ByteReader.readShort(is);
		ani.boundsHeight = ByteReader.readShort(is);

		instances[id] = ani;

		is.close();

		// Loads or re-locks the shared sheet with the same state; the stream is already closed by
		// this point.
		ani.spriteSheet = CachedSprite.load(ani.sheetId, state);
		lockStates[id] = state;

		return ani;
	}

}
