package com.obvilio.game;

/**
 * One saved sprite: an 8-byte record of SaveData's slots, positions kept in 16-pixel units there.
 */
public final class SaveSlot {
	public int type;
	public int spriteId;
	public int spriteIndex;
	public int frameIndex;
	public int posX;
	public int posY;
	public int linkedId;
}
