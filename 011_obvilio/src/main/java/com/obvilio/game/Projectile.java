/*
 * A short-lived projectile that uses 1024-scaled fixed-point coordinates and acts through a
 * per-mode countdown in timer. A launch method sets the start point and calls setMode. Modes 256
 * and 512 bob vertically and call fire when the countdown expires. Mode 768 calls fire on its
 * first tick and unregisters at timer 2. Mode 1024 is the resting mode set by loadFromBytes. fire
 * hands targetX and targetY to tileMap.setTile at the projectile's current tile, tryHit pushes or
 * bounces one overlapping object, and draw renders only in these four modes, shifted by the tile
 * map offset.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;
import javax.microedition.lcdui.Graphics;

public final class Projectile extends Actor {

	public int mode;
	public boolean isFlipped;
	public boolean ready;
	int targetX;
	int targetY;
	long lastTime = 0L;
	int startX;
	int startY;
	public boolean done;
	int timer;
	private boolean wait;

	public Projectile(int id, ActorSprite s) {
		super(id, s);
	}

	public final void reset() {
		super.reset();
		this.timer = 0;
		this.targetX =  -1;
		this.targetY =  -1;
		this.isFlipped = false;
		this.lastTime = 0L;
		this.ready = true;
		this.wait = false;
	}

	public final boolean loadFromBytes(byte[] data) {
		boolean result = super.loadFromBytes(data);
		this.timer = 0;
		this.targetX =  -1;
		this.accelX = 0;
		this.accelY = 0;
		this.speedX = 0;
		this.speedY = 0;
		this.deltaX = 0;
		this.deltaY = 0;
		this.targetY =  -1;
		this.timer = 10;
		// The high bit of byte 5 marks a flipped projectile, which also faces right and starts on
		// animation 1.
		if ((data[5] & 0x80) != 0) {
			this.isFlipped = true;
			this.facingRight = true;
			setStatus(1);
		} else {
			this.isFlipped = false;
		}
		this.mode = 1024;
		this.lastTime = 0L;
		this.ready = true;
		this.wait = false;

		return result;
	}

	public final void launchStraight(int cx, int cy, int tx, int ty, boolean f) {
		// Tile coordinates are shifted left by 10 into fixed point; for example, tile 3 becomes
		// 3072.
		setPosition(cx << 10, cy << 10);
		if (f)
			setMode(1, 256);
		else
			setMode(1, 512);
		this.targetX = tx;
		this.targetY = ty;
		setStatus(0);
	}

	public final void launchArc(int cx, int cy, int tx, int ty, boolean f) {
		setPosition(cx << 10, cy << 10);
		setMode(0, 768);
		this.targetX = tx;
		this.targetY = ty;
		if (f) {
			arm();
		}
	}

	public final void launchFlat(int cx, int cy, int tx, int ty, boolean f) {
		setPosition(cx << 10, cy << 10);
		if (f)
			setMode(1, 256);
		else
			setMode(1, 512);
		this.targetX = tx;
		this.targetY = ty;
		setStatus(0);
	}

	/**
	 * The projectile stays where it is. Clearing ready keeps it alive after the countdown expires,
	 * so it goes on firing instead of unregistering.
	 */
	public final void launchToPlayer(int tx, int ty, boolean VFlag) {
		setPosition(this.posX, this.posY);
		if (VFlag)
			setMode(1, 256);
		else
			setMode(1, 512);
		this.targetX = tx;
		this.targetY = ty;
		this.ready = false;
		setStatus(0);
	}

	/**
	 * The launch point is kept because modes 256 and 512 edit the tile at startX and startY.
	 */
	public final void setPosition(int nx, int ny) {
		this.posX = nx;
		this.posY = ny;
		this.startX = nx;
		this.startY = ny;
		this.prevPosY = this.posY;
	}

	/**
	 * Modes 256 and 512 get a 3-tick countdown on animation 2, and mode 768 an 8-tick one on
	 * animation 3. Any other mode keeps its timer and animation, and the status argument only goes
	 * into stateBits.
	 */
	public final void setMode(int status, int mode) {
		this.stateBits = status;
		this.mode = mode;
		switch (this.mode) {
		case 512:
			this.timer = 3;
			setStatus(2);
			return;
		case 256:
			this.timer = 3;
			setStatus(2);
			return;
		case 768:
			this.timer = 8;
			setStatus(3);
		}
	}

	/**
	 * Returns fixed delays for types 0 to 2 and -1 for any other type.
	 */
	public static final int getDelayFor(int type) {
		switch (type) {
		case 0:
			return 26;
		case 1:
			return 21;
		case 2:
			return 19;
		}
		return -1;
	}

	/**
	 * Trace for mode 256 starting with timer 3. Tick one moves up 6144 and timer drops to 2, which
	 * clears the start tile and calls tryHit. Tick two does not move. Tick three moves back down
	 * 6144 and timer reaches 0, so fire runs. Mode 512 makes the same vertical steps in the
	 * opposite direction.
	 */
	public final void onTick() {
		if (mode == 256) {
			if (timer > 2) {
				posY = (posY - 6144);
			}
			else if (timer < 2 && timer > 0) {
				posY = posY + 6144;
			}

		}
		
		if (this.mode == 512) {
			if (timer > 2) {
				posY = (posY - -6144);
			} else if (timer < 2 && timer > 0) {
				posY = posY - 6144;
			}
		}

		this.timer -= 1;
		// A ready projectile unregisters when the countdown expires. Otherwise timer is pinned at
		// 0, so every later tick passes through here again.
		if (this.timer <= 0) {
			if ((this.mode == 256) || (this.mode == 512)) {
				fire(this.targetX, this.targetY);
			}
			this.done = true;
			if (this.ready) {
				unregister();
			} else {
				this.timer = 0;
			}
		} else {
			this.done = true;
		}
		switch (this.mode) {
		case 512:
			if (this.timer == 2) {
				try {
					this.tileMap.setTile(this.startX >> 10, this.startY >> 10,
							50, -1);
				}

				catch (Exception e) {
					e.printStackTrace();
				}
			}
			return;
		case 256:
			if (this.timer == 2) {
				try {
					this.tileMap.clearTile(this.startX >> 10, this.startY >> 10);
				} catch (Exception e) {
					e.printStackTrace();
				}
				tryHit();
			}
			return;
		case 768:
			// Timer starts at 8, so this fires on the first tick; the hit check runs only after
			// arm.
			if (this.timer == 7) {
				fire(this.targetX, this.targetY);
				if (this.wait)
					tryHit();
			}
			if (this.timer == 2) {
				unregister();
			}
			return;
		case 1024:
			this.accelX = 0;
			this.accelY = 0;
			this.speedX = 0;
			this.speedY = 0;
			this.deltaX = 0;
			this.deltaY = 0;
			// Refilling timer every tick keeps the resting countdown from ever expiring.
			this.timer = 10;
			Actor lv = (GameLevel) this.stage.getFocus();
			// Only a focus actor of type 3 that touches the resting projectile removes it.
			if ((lv.type == 3)
					&& (lv.touchesActor(this, 0))) {
				unregister();
			}
		}
	}

	/**
	 * Types 5 and 15 are made to jump. Types 32 to 34 are pushed away from the side they are on:
	 * with hx 100 and boxLeft -8, an object at x 90 (below 92) moves left. An object between the
	 * box edges is thrown up with speed -10240 under gravity.
	 */
	private void tryHit() {
		Actor hit = this.stage.findOtherObject(this, false);

		int hx = this.posX >> 10;

		if (hit != null) {
			switch (hit.type) {
			case 5:
			case 15:
				hit.startJump();
				break;
			case 32:
			case 33:
			case 34:
				int bx = hit.posX >> 10;
				if (bx < hx + this.boxLeft) {
					hit.speedX =  -Math.abs(hit.speedX);
				} else if (bx > hx + this.boxRight) {
					hit.speedX = Math.abs(hit.speedX);
				} else {
					hit.speedY =  -10240;
					hit.accelY = Actor.GRAVITY;
				}
				break;
			}
		}
	}

	private void fire(int ftx, int fty) {
		int tx = this.posX >> 10;
		int ty = this.posY >> 10;
		this.tileMap.setTile(tx, ty, ftx, fty);
	}

	public final void draw(Graphics g, int xoffset, int yoffset) {
		switch (this.mode) {
		case 256:
		case 512:
		case 1024:
			super.draw(g, xoffset + this.tileMap.getOffsetX(), yoffset
					+ this.tileMap.getOffsetY());
			return;
		case 768:
			super.draw(g, xoffset + this.tileMap.getOffsetX(), yoffset
					+ this.tileMap.getOffsetY());
		}
	}

	public final void setStatus(int myStatus) {
		setAnimation(myStatus);
		this.done = false;
	}

	public final void arm() {
		this.wait = true;
	}

	public final void update() {
		applyMotion();
	}

	
	static {
		byte[] pattern = new byte[5];
		pattern[0] = 0;
		pattern[1] = 8;
		pattern[2] = 8;
		pattern[3] = 8;
		pattern[4] = 0;
	}
}
