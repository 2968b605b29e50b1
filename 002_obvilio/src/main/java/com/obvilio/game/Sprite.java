/*
 * Base class for map objects. It holds position and velocity in fixed point with 10 fractional
 * bits (1024 units per pixel), an animation sequence from a SpriteSheet, hit and draw boxes, and
 * tile collision helpers. create picks the subclass by type, and load fills a sprite from a
 * placement record. attach binds it to a GameScreen, its host and its TileMap, which tick, draw
 * and the collision helpers read.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteSheet;
import com.obvilio.engine.TileMap;
import com.obvilio.util.ResourceLoader;
import javax.microedition.lcdui.Graphics;

public class Sprite {
	public int id;
	public int posX;
	public int posY;
	public int stepX;
	public int stepY;
	public int velX;
	public int velY;
	public int accelX;
	public int accelY;
	public int maxVelX;
	public int maxVelY;
	public int extra;
	public boolean active;
	/**
	 * Full frame code: the low 16 bits are the sequence, bit 31 is the horizontal flip and bit 30
	 * the vertical flip.
	 */
	protected int frameCode;
	protected int frameIndex;
	protected int frameTick;
	protected int blinkTimer;
	protected short frameCount;
	protected int type;
	protected SpriteSheet engine;
	protected boolean looping;
	protected boolean animEnded;
	protected boolean mirrored;
	/** Facing along Y: -1 toward smaller Y (sequences 2 and 5), 1 toward larger Y (0 and 3), else 0. */
	public int direction;
	protected int hitLeft;
	protected int hitRight;
	protected int hitTop;
	protected int hitBottom;
	protected int drawLeft;
	protected int drawRight;
	protected int drawTop;
	protected int drawBottom;
	protected int altLeft;
	protected int altRight;
	protected int altTop;
	protected int altBottom;
	protected GameController world;
	protected GameScreen stage;
	protected TileMap tileMap;
	
	public Sprite(int type, SpriteSheet engine) {
		this.type = type;
		this.engine = engine;
		this.active = false;
	}
	
	/**
	 * Type 0 makes a Walker, types 1 to 17 and 31 make an Npc, and any other type makes a plain
	 * Sprite.
	 */
	public static final Sprite create(int type, SpriteSheet engine) {
		switch(type) {
			case 0: {
				return new Walker(type, engine);
			}
			
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 31: {
				return new Npc(type, engine);
			}
		}
		
		return new Sprite(type, engine);
	}
	
	public boolean load(byte[] data) {
		// Two-byte fields at offsets 1 and 3 give the pixel position, shifted into fixed point.
		// Byte 5 holds the sequence in its low six bits, and byte 6 holds the extra value.
		this.posX = ResourceLoader.bytesToInt(data, 1, 2) << 10;
		this.posY = ResourceLoader.bytesToInt(data, 3, 2) << 10;
		this.extra = data[6];
		
		int frame = data[5] & 0x3F;
		
		// high bits of the frame byte become the horizontal/vertical flip flags
		if((data[5] & 0x80) != 0) {
			frame |= 0x80000000;
		}
		
		if((data[5] & 0x40) != 0) {
			frame |= 0x40000000;
		}
		
		this.setFrame(frame); 
		this.stepY = 0;
		this.stepX = 0;
		this.velY = 0;
		this.velX = 0;
		this.accelY = 0;
		this.accelX = 0;
		this.maxVelX = 15360;
		this.maxVelY = 15360;
		this.blinkTimer = 0;
		this.looping = true;
		return true;
	}
	
	public final void reset() {
		this.posX = 0;
		this.posY = 0;
		this.extra = 0;
		this.stepY = 0;
		this.stepX = 0;
		this.velY = 0;
		this.velX = 0;
		this.accelY = 0;
		this.accelX = 0;
		this.maxVelX = 15360;
		this.maxVelY = 15360;
		this.blinkTimer = 0;
		this.looping = true;
		this.setFrame(0);
	}
	
	/**
	 * Must run before tick, draw or any collision check, since those read stage, world and
	 * tileMap.
	 */
	public Sprite attach(GameScreen display, int id) {
		this.id = id;
		this.active = true;
		this.stage = display;
		this.world = display.getHost();
		this.tileMap = display.getRenderer();
		return this;
	}
	
	public final void detach() {
		this.stage.releaseSprite(this.id);
	}
	
	public final void setFrame(int frame) {
		this.frameCode = frame;
		
		int seq = (frame & 0xFFFF);
		
		// seq cannot be negative after the mask. A sequence above the entry count returns here,
		// changing only frameCode and keeping the boxes from the previous frame.
		if(seq < 0 || seq > this.engine.getEntryCount()) {
			return;
		}
	
		// A horizontal flip negates and swaps the X edges, so entry edges -3 and 5 become -5 and
		// 3.
		if((this.frameCode & 0x80000000) == 0) {
			this.hitLeft = this.engine.entryX[seq];
			this.hitRight = this.engine.entryY[seq];
			this.drawLeft = this.engine.originX;
			this.drawRight = this.engine.originY;
		} else {
			this.hitLeft = -this.engine.entryY[seq];
			this.hitRight = -this.engine.entryX[seq];
			this.drawLeft = -this.engine.originY;
			this.drawRight = -this.engine.originX;
		}
		
		if((this.frameCode & 0x40000000) == 0) {
			this.hitTop = this.engine.entryW[seq];
			this.hitBottom = this.engine.entryH[seq];
			this.drawTop = this.engine.boundsW;
			this.drawBottom = this.engine.boundsH;
		} else {
			this.hitTop = -this.engine.entryH[seq];
			this.hitBottom = -this.engine.entryW[seq];
			this.drawTop = -this.engine.boundsH;
			this.drawBottom = -this.engine.boundsW;
		}
		
		this.frameCount = this.engine.getEntryPartCount(seq);
		// Changing the frame always restarts the animation, so callers set the sequence only when
		// it differs.
		this.frameTick = 0;
		this.animEnded = false;
		this.frameIndex = seq;
		this.direction = seq == 2 || seq == 5 ? -1 : seq == 0 || seq == 3 ? 1 : 0;
		this.mirrored = (this.frameCode & 0xF0000000) != 0;
	}
	
	public final void advanceFrame() {
		// With frameCount 3, ticks go 1 and 2, then wrap to 0 when looping; otherwise they stay at
		// 2 and animEnded is set.
		this.frameTick++;
		
		if(this.frameTick >= this.frameCount) {
			if(this.looping) {
				this.frameTick = 0;
				return;
			}
			
			this.frameTick--;
			this.animEnded = true;
			return;
		}
	}
	
	public final boolean isAnimationEnded() {
		return this.animEnded;
	}

	public void update() {
		this.advanceFrame();
		
		// Position moves by the velocity from before this tick's acceleration, and each clamp
		// applies only in the direction of acceleration. For example, velX 14336 plus accelX 2048
		// gives 16384, which is cut to 15360, while this tick still moves 14336.
		this.stepX = this.velX;
		this.stepY = this.velY;
		this.velX += this.accelX;
		
		if(this.accelX > 0 && this.velX > this.maxVelX) {
			this.velX = this.maxVelX;
		}
		
		if(this.accelX < 0 && this.velX < -this.maxVelX) {
			this.velX = -this.maxVelX;
		}
	
		this.velY += this.accelY;
		
		if(this.accelY > 0 && this.velY > this.maxVelY) {
			this.velY = this.maxVelY;
		}
		
		if(this.accelY < 0 && this.velY < -this.maxVelY) {
			this.velY = -this.maxVelY;
		}
		
		this.posX += this.stepX;
		this.posY += this.stepY;
	}
	
	public void tick() {
		switch(this.type) {
			case 0: {
				
			} return;
			
			// Type 18 drops itself from the stage once a non-looping animation has ended.
			case 18: {
				if(isAnimationEnded()) {
					this.stage.dropSprite(this.id);
				}
			} return;
		}
	}
	
	public final void draw(Graphics g, int scrollX, int scrollY) {
		// while blinking, only odd counter values are drawn
		if(this.blinkTimer != 0) {
			// The timer counts down once per draw call. Starting at 4, the calls draw at 3 and 1
			// and skip at 2 and 0; once the timer is 0 the sprite draws normally.
			if(--this.blinkTimer <= 0 || (this.blinkTimer & 1) == 0) {
				return;
			}
		}
		
		// Screen position in pixels. The sprite is culled when its draw box lies wholly outside 0
		// to 208 on either axis.
		int sx = (this.posX >> 10) - scrollX;
		int sy = (this.posY >> 10) - scrollY;
		
		if(sx + this.drawRight < 0 || sx + this.drawLeft > 208) {
			return;
		}
		
		if(sy + this.drawBottom < 0 || sy + this.drawTop > 208) {
			return;
		}
		
		this.engine.drawEntry(g, sx, sy, this.frameCode, this.frameTick, this.extra);
		
		if(this.type == 18) {
			return;
		}
		
		drawOverlappingTiles(g);
	}
	
	// Redraws the map tiles that cover this sprite
	private final void drawOverlappingTiles(Graphics g) {
		// floorData is row major with cols entries per row, and -1 entries are never redrawn.
		byte AIR = (byte)-1;
		int sx = this.posX >> 10;
		int sy = this.posY >> 10;
		int tx1 = this.tileMap.tileX(sx + this.drawLeft);
		int tx2 = this.tileMap.tileXEnd(sx + this.drawRight);
		int ty1 = this.tileMap.tileY(sy + this.drawTop);
		int ty2 = this.tileMap.tileYEnd(sy + this.drawBottom);
		int mapWidth = this.tileMap.cols;
		byte[] floorData = this.tileMap.getFloorData();
		
		for(int y = ty1; y <= ty2; y++) {
			for(int x = tx1; x <= tx2; x++) {
				if(x == 80) {
					x = 80;
				}
				
				if(floorData[y * mapWidth + x] == AIR) {
					continue;
				}
				
				// A tile is redrawn only when no tile of type 4 lies in its column from this row
				// down to the row before ty2; for y equal to ty2 the check is empty and passes.
				if(!isColumnClear(ty2, x, y)) {
					continue;
				}
				
				tileMap.drawTile(g, x, y);
			}
		}
	}

	private final boolean isColumnClear(int ty2, int x, int y) {
		for(int ty = y; ty < ty2; ty++) {
			if(tileMap.getTileType(x, ty) == 4) {
				return false;
			}
		}
		return true;
	}
	
	public final boolean intersects(int left, int top, int right, int bottom) {
		// Boxes with zero width or height never intersect. Edges are inclusive, so boxes that
		// share only an edge pixel count as touching.
		if(this.hitLeft != this.hitRight && this.hitTop != this.hitBottom && left != right && top != bottom) {
			int x1 = (this.posX >> 10) + this.hitLeft;
			int x2 = (this.posX >> 10) + this.hitRight;
			int y1 = (this.posY >> 10) + this.hitTop;
			int y2 = (this.posY >> 10) + this.hitBottom;
			
			if(x2 >= left && x1 <= right && y2 >= top && y1 <= bottom) {
				return true;
			}
			
			return false;
		}
		
		return false;
	}
	
	// box 0 uses the hit box, box 1 the alternate box
	protected final boolean collidesWith(Sprite other, int box) {
		int left = 0;
		int right = 0;
		int top = 0;
		int bottom = 0;
		
		if(box == 0) {
			left = this.hitLeft;
			right = this.hitRight;
			top = this.hitTop;
			bottom = this.hitBottom;
		} else if(box == 1) {
			left = this.altLeft;
			right = this.altRight;
			top = this.altTop;
			bottom = this.altBottom;
		}
		
		if(left != right && top != bottom) {
			int x1 = left + (this.posX >> 10);
			int x2 = right + (this.posX >> 10);
			return other.intersects(x1, top + (this.posY >> 10), x2, bottom + (this.posY >> 10));
		}
		
		return false;
	}
	
	/**
	 * Ids at or above spriteCount are dynamic.
	 */
	public final boolean isDynamic() {
		if(this.id >= GameScreen.spriteCount) {
			return true;
		}
		
		return false;
	}
	
	public int getDrawX(int originX) {
		if(this.mirrored) {
			return this.posX - (originX / 2);
		}
		
		return this.posX - (originX / 2);
	}
	
	public int getDrawY(int originY) {
		// The division happens first: originY 10 gives 10 / 3 = 3, times 2 = 6.
		return this.posY - ((originY / 3) * 2);
	}
	
	protected final boolean bounceFloor() {
		// Runs only for movement toward smaller Y. It samples the top edge at the next position
		// every 16 pixels, from left to right.
		if(this.stepY >= 0) {
			return false;
		}
		
		int left = ((this.posX + this.stepX) >> 10) + this.hitLeft;
		int right = ((this.posX + this.stepX) >> 10) + this.hitRight;
		int top = ((this.posY + this.stepY) >> 10) + this.hitTop;
		
		for(int x = left; x <= right; x += 16) {
			if(!isBlockedAt(x, top)) {
				continue;
			}
			
			int tileY = top >> 4;
			// Places the hit top one pixel below the blocked 16-pixel row: a top of 37 is row 2,
			// giving 32 + 16 + 1 = 49, and stepY is rewritten so the next position lands there.
			int floorY = (tileY << 4) + 16 + 1;
			
			this.stepY = (floorY << 10) - (this.hitTop << 10) - this.posY;
			return true;
		}
		
		return false;
	}
	
	protected final boolean bounceCeiling() {
		// Mirror of bounceFloor for movement toward larger Y: a bottom edge of 37 lands at the row
		// start 32 minus 1, so 31.
		if(this.stepY <= 0) {
			return false;
		}

		int left = ((this.posX + this.stepX) >> 10) + this.hitLeft;
		int right = ((this.posX + this.stepX) >> 10) + this.hitRight;
		int bottom = ((this.posY + this.stepY) >> 10) + this.hitBottom;
		
		for(int x = left; x <= right; x += 16) {
			if(!isBlockedAt(x, bottom)) {
				continue;
			}
			
			int tileY = bottom >> 4;
			int ceilY = (tileY << 4) - 1;
			
			this.stepY = (ceilY << 10) - (this.hitBottom << 10) - this.posY;
			return true;
		}
		
		return false;
	}
	
	protected final boolean blockLeft() {
		if(this.stepX >= 0) {
			return false;
		}
		
		int tw = this.tileMap.blockWidth;
		int th = this.tileMap.blockHeight;
		int left = (((this.posX + this.stepX) >> 10) + this.hitLeft) / tw * tw;
		int top = (((this.posY + this.stepY) >> 10) + this.hitTop) / th * th;
		int bottom = (((this.posY + this.stepY) >> 10) + this.hitBottom) / th * th;
		
		// Edges are snapped to multiples of the block size, and integer division rounds toward
		// zero, so a negative edge needs this shift. With blocks 16 wide, -5 gives 0, then 0 - 16
		// + 1 = -15.
		if(((this.posX + this.stepX) >> 10) + this.hitLeft < 0) {
			left = left - tw + 1;
		}
		
		for(int y = bottom; y >= top; y -= 16) {
			if(!isBlockedAt(left, y)) {
				continue;
			}
			
			// On a blocked block, velocity is cleared and the step is shortened so the hit left
			// rests at the block's right boundary.
			this.velX = 0;
			this.stepX = ((left + tw) << 10) - (this.posX + (this.hitLeft << 10));
			return true;
		}
		
		return false;
	}
	
	protected final boolean blockRight() {
		if(this.stepX <= 0) {
			return false;
		}
		
		int tw = this.tileMap.blockWidth;
		int th = this.tileMap.blockHeight;
		int right = (((this.posX + this.stepX) >> 10) + this.hitRight) / tw * tw;
		int top = (((this.posY + this.stepY) >> 10) + this.hitTop) / th * th;
		int bottom = (((this.posY + this.stepY) >> 10) + this.hitBottom) / th * th;
		
		for(int y = bottom; y >= top; y -= 16) {
			if(!isBlockedAt(right, y)) {
				continue;
			}
			
			this.velX = 0;
			// Stops the hit right one pixel short of the blocked block's left boundary.
			this.stepX = ((right - 1) << 10) - (this.posX + (this.hitRight << 10));
			return true;
		}
		
		return false;
	}
	
	protected final boolean isBlockedAt(int x, int y) {
		return isSolidTile(this.tileMap.getBlock(x, y));
	}
	
	protected final boolean isSolidTile(int tile) {
		// Only type 0 sprites treat tiles 1 and 10 as solid; every other type passes through all
		// tiles.
		if(this.type == 0) {
			if(tile == 1 || tile == 10) {
				return true;
			}
			
			return false;
		} 
		
		return false;
	}
	
	public final int getKind() {
		switch(this.type) {
			case 18: {
				return 10;
			}
		}
		
		return 0;
	}
	
	/**
	 * Default save hooks: no save record, state index -1 and no restore, so SpriteManager.saveAll
	 * skips plain sprites.
	 */
	public SaveSlot saveState() {
		return null;
	}
	
	public int getStateIndex() {
		return -1;
	}
	
	public void restoreState(SaveSlot ss) { }
}
