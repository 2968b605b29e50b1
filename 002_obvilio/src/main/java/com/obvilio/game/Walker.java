/*
 * Player-controlled sprite: attach makes it the stage's controller and focus. walkState 0 reads
 * single direction keys, 9 takes one short step chosen from its standing sequence and then stops,
 * and 10 walks a PathFinder route node by node. tick sets velocity and facing. update then applies
 * them, through inherited physics in states 0 and 9 and by direct steps with snapping in state 10.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteSheet;
import com.obvilio.engine.TileMap;
import com.obvilio.gameUnit.PathFinder;

public final class Walker extends MovingActor {
	/**
	 * 4 pixels per tick in 10-bit fixed point.
	 */
	private static int STEP_UNIT = 4*1024;
	public int walkState;
	private int phase;
	private int pauseTimer;
	/**
	 * Position set by setDestination, which saveState records instead of the live position while
	 * fixedX is nonzero.
	 */
	private int fixedX;
	private int fixedY;
	/**
	 * Fixed-point slide needed to reach the route's first segment, consumed one axis at a time.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * nextPathPoint starts at index 1, so node 0 is used only by computeOffset.
	 */
	private byte[][] path;
	private int pathIndex;
	private boolean atTarget;
	private int targetX;
	private int targetY;
	
	public Walker(int type, SpriteSheet engine) {
		super(type, engine);
	}
	
	public final Sprite attach(GameScreen stage, int id) {
		super.attach(stage, id);
		stage.setController(this);
		stage.setFocus(this);
		
		return this;
	}
	
	public final void tick() {
		switch(GameScreen.mode) {
			case 2:
			case 3:
			case 5:
			case 6:
				stop(); return;
		}
		
		switch(walkState) {
			case 0: {
				handleInput();
			} break;
			
			case 9: {
				patrol();
			} break;
			
			case 10: {
				if(!walkPath()) {
					this.walkState = 0;
					this.path = null;
				}
			} break;
		}
	}
	
	public final void update() {
		switch(this.walkState) {
			case 0:
			case 9: {
				super.update();
			} break;
			
			case 10: {
				// State 10 bypasses inherited physics: stepToward moves by the raw velocity and
				// snaps onto targets.
				if(!this.stepToward()) {
					this.walkState = 0;
				}
			} break;
		}
	}
	
	public final boolean load(byte[] raw) {
		super.load(raw);
		
		return true;
	}
			
	public final void handleInput() {
		com.obvilio.engine.GameScreen display = this.world.getDisplay();
		
		int key = display.getKeyState();
		
		// key bits: 1 left, 2 right, 4 up, 8 down
		switch(key) {
			case 1: { display.resetKeys(); walkLeft(); } return;
			case 2: { display.resetKeys(); walkRight(); } return;
			case 4: { display.resetKeys(); walkUp(); } return;
			case 8: { display.resetKeys(); walkDown(); } return;
		}
		
		stop();
		return;
	}
	
	private void walkUp() {
		if(this.frameCode != 5) {
			// setFrame zeroes frameTick, so the starting tick is set after it; continuing in the
			// same direction keeps the animation running.
			setFrame(5);
			this.frameTick = 3;
		}
	
		this.velX = 0;
		this.velY = -STEP_UNIT;
	}
	
	private void walkDown() {
		if(this.frameCode != 3) {
			setFrame(3);
			this.frameTick = 7;
		}
		
		this.velX = 0;
		this.velY = STEP_UNIT;
	}
	
	private void walkLeft() {
		if(this.frameCode != -2147483644) {
			setFrame(-2147483644);
			this.frameTick = 7;
		}
		
		this.velY = 0;
		this.velX = -STEP_UNIT;
	}
	
	private void walkRight() {
		if(this.frameCode != 4) {
			setFrame(4);
			this.frameTick = 7;
		}
		
		this.velY = 0;
		this.velX = STEP_UNIT;
	}
	
	public final void stop() {
		this.velX = 0;
		this.velY = 0;
		
		if(this.frameCode == 5) { setFrame(2); }
		if(this.frameCode == 3) { setFrame(0); }
		if(this.frameCode == 4) { setFrame(1); }
		if(this.frameCode == -2147483644) { setFrame(-2147483647); }
	}
			
	private void patrol() {
		switch(this.phase) {
			case 0: {
				// frameIndex is the standing sequence: 0 leads to walking toward smaller Y, 2
				// toward larger Y, and 1 horizontally, rightward when mirrored. Velocity on the
				// other axis is left unchanged.
				switch(this.frameIndex) {
					case 0: {
						setFrame(5);
						this.velY = -STEP_UNIT;
					} break;
			
					case 1: {
						if(this.mirrored) {
							setFrame(4);
							this.velX = STEP_UNIT;
						} else {
							setFrame(-2147483644);
							this.velX = -STEP_UNIT;
						}
					} break;
			
					case 2: {
						setFrame(3);
						this.velY = STEP_UNIT;
					} break;
				}
			
				this.pauseTimer = 5;
				this.phase++;
			} break;
			
			case 1: {
				// The post-decrement returns while the timer is above zero, so 5 waits five calls
				// and stops on the sixth before going back to state 0.
				if(this.pauseTimer-- > 0) {
					return;
				}
		
				stop();
				this.walkState = 0;
				this.phase = 0;
			} break;
		}
	}
	
	public final int getDrawX(int originX) {
		return super.getDrawX(originX);
	}
	
	public final int getDrawY(int originY) {
		return super.getDrawY(originY);
	}
	
	public final SaveSlot saveState() {
		SaveSlot ss = new SaveSlot();
		
		ss.frameIndex = this.frameIndex;
		ss.linkedId = -1;
		ss.spriteId = this.id;
		ss.type = this.type;
		ss.spriteIndex = 0;
		// A destination with tx 0 leaves fixedX at 0, so the live position is saved instead.
		if(this.fixedX != 0) {
			ss.posX = this.fixedX;
			ss.posY = this.fixedY;
		} else {
			ss.posX = this.posX;
			ss.posY = this.posY;
		}
		
		return ss;
	}
	
	public final void setDestination(int tx, int ty) {
		this.fixedX = (tx << 10);
		this.fixedY = (ty << 10);
	}
	
	public final void restoreState(SaveSlot ss) {
		this.posX = ss.posX;
		this.posY = ss.posY;
		this.frameIndex = ss.frameIndex;
		
		setFrame(this.frameIndex);
		
		if(ss.linkedId != -1) {
			SpriteManager manager = SpriteManager.getInstance();
			
			manager.findSprite(ss.linkedId);
		}
	}
	
	private final boolean hasOffset() {
		if(this.offsetX == 0 && this.offsetY == 0) {
			return false;
		}
		
		return true;
	}
	
	private boolean stepToward() {
		if(this.path != null) {
			advanceFrame();
			this.posX += this.velX;
			this.posY += this.velY;
			arrive();
			return true;
		}
	
		return false;
	}
	
	private boolean walkPath() {
		if(this.path == null) {
			return false;
		}
		
		if(this.atTarget) {
			// Pending offsets are walked first, then route nodes, and each new target gets a fresh
			// direction.
			if(hasOffset()) {
				computeTarget();
			} else {
				nextPathPoint();
			}
			
			chooseDirection();
		}
		
		return true;
	}
	
	private final void computeTarget() {
		// Handles one axis per call, X before Y, so the slide is two axis-aligned legs.
		if(this.offsetX != 0) {
			this.targetX = (this.posX + this.offsetX); 
			this.targetY = this.posY;
			this.offsetX = 0;
			return;
		} else if(this.offsetY != 0) {
			this.targetX = this.posX;
			this.targetY = (this.posY + this.offsetY); 
			this.offsetY = 0;
		}
	}
	
	public final void setPath(int tx, int ty) {
		PathFinder search = PathFinder.getInstance();
		TileMap tm = this.tileMap;
		this.path = search.findPath((this.posX >> 10) / tm.blockTileWidth, (this.posY >> 10) / tm.blockTileHeight, tx, ty, tm);
		
		computeOffset();
		// Setting the target to the current position with atTarget true makes the first walkPath
		// pick a real target.
		this.targetX = this.posX;
		this.targetY = this.posY; 
		this.atTarget = true;
		this.pathIndex = 1;
	}
		
	// Distance (fixed point) to slide onto the segment between the first two path nodes
	private final void computeOffset() {
		TileMap tm = this.tileMap;
		int x = this.posX >> 10;
		int y = this.posY >> 10;
		// Node centers: with blockTileWidth 16, columns 2 and 3 give 40 and 56, so x 30 yields
		// offsetX 10, shifted to 10240.
		int p1x = (this.path[0][0] * tm.blockTileWidth) + (tm.blockTileWidth >> 1);
		int p1y = (this.path[0][1] * tm.blockTileHeight) + (tm.blockTileHeight >> 1);
		int p2x = (this.path[1][0] * tm.blockTileWidth) + (tm.blockTileWidth >> 1);
		int p2y = (this.path[1][1] * tm.blockTileHeight) + (tm.blockTileHeight >> 1);
		
		int minX = Math.min(p1x, p2x);
		int maxX = Math.max(p1x, p2x);
		
		if(x < minX) {
			this.offsetX = (minX - x);
		} else if(maxX < x) {
			this.offsetX = (maxX - x);
		} else {
			this.offsetX = 0;
		}
		
		int minY = Math.min(p1y, p2y);
		int maxY = Math.max(p1y, p2y);
		
		if(y < minY) {
			this.offsetY = (minY - y);
		} else if(maxY < y) {
			this.offsetY = (maxY - y);
		} else {
			this.offsetY = 0;
		}
		
		this.offsetX <<= 10;
		this.offsetY <<= 10;
	}

	private final void nextPathPoint() {
		// At the end of the route the walker stops and path is cleared. chooseDirection then finds
		// the old target already reached and sets frame 2, and the next walkPath returns false, so
		// tick goes back to state 0.
		if(this.pathIndex >= this.path.length) {
			stop();
			this.path = null;
			return;
		}
		
		TileMap tm = this.tileMap;
		this.targetX = ((this.path[this.pathIndex][0] * tm.blockTileWidth) + (tm.blockTileWidth >> 1)) << 10;
		this.targetY = ((this.path[this.pathIndex][1] * tm.blockTileHeight) + (tm.blockTileHeight >> 1)) << 10;
		this.pathIndex++;
	}
	
	private final void chooseDirection() {
		this.atTarget = false;
		
		if(this.posX > this.targetX) {
			walkLeft();
			return;
		} 
		
		if(this.posX < this.targetX) {
			walkRight();
			return;
		}
		
		if(this.posY > this.targetY) {
			walkUp();
			return;
		}
		
		if(this.posY < this.targetY) {
			walkDown();
			return;
		}
		
		setFrame(2);
	}
	
	private final void arrive() {
		// Checks overshoot only along the moving axis. At 38 pixels moving right 4 per tick toward
		// 40, the step reaches 42 and snaps back to 40; with zero velocity it snaps at once.
		if(this.velX > 0) {
			if(this.posX < this.targetX) return;
		} else if(this.velX < 0) {
			if(this.posX > this.targetX) return;
		} else if(this.velY > 0) {
			if(this.posY < this.targetY) return;
		} else if(this.velY < 0) {
			if(this.posY > this.targetY) return;
		}
		
		this.posX = this.targetX;
		this.posY = this.targetY;
		this.atTarget = true;
	}
}
