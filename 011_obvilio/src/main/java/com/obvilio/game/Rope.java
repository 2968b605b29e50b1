/*
 * Two partnered Rope ends work as a balance. The end whose owning Platform has this rope as rider
 * moves down while its partner moves up, and both hold when the rider balance evens out. onTick
 * runs a state machine: 4 links partner and anchor, 5 sets the lower limit, 6 holds, 0 moves down,
 * 1 moves up, and 7 only draws. act moves the rope and clamps it to its bounds.
 */
package com.obvilio.game;

import com.obvilio.engine.ActorSprite;

public final class Rope extends BaseActor {

	int minY;
	int maxY;
	private int pivotX;
	private int pivotY;
	private int linkType;
	private int partnerId;
	private int anchorId;
	Rope partner;
	Actor anchor;
	Platform owner;
	private int deltaX2;
	private int deltaY2;

	public Rope(int id, ActorSprite s) {
		super(id, s);
	}

	public final boolean loadFromBytes(byte[] data) {
		super.loadFromBytes(data);
		// Link type 2 also draws a line between the two anchors, and type 3 never steers.
		this.linkType = data[7];
		this.owner = null;
		this.partner = null;
		this.anchor = null;

		readParams(data);
		return true;
	}

	private final void readParams(byte[] data) {
		// The stage focus at load time must be a Platform, or the cast throws.
		this.owner = (Platform) this.stage.getFocus();
		this.stateBits = 4;
		this.anchorId = data[8];
		this.partnerId = data[9];
	}

	public final void onTick() {
		switch (this.stateBits) {
		case 4:
			attach();
			return;
		case 7:
			drawRope();
			return;
		case 6:
			steer();
			updatePivot();
			drawRope();
			return;
		case 5:
			setTarget();
			updatePivot();
			drawRope();
			return;
		}
		// The remaining states steer and redraw; the loop body returns on its first pass.
		while (true) {
			steer();
			updatePivot();
			drawRope();
			return;
		}
	}

	private final void settle2() {
		this.stateBits = 7;
		this.speedY = 8192;
	}

	private final void checkBounds() {
		switch (this.stateBits) {
		case 0:
			clampToMax();
			return;
		case 1:
			clampToMin();
		}
	}

	private final void clampToMin() {
		if (this.posY > this.minY) {
			return;
		}
		this.posY = this.minY;
		settle2();
	}

	/**
	 * Reaching maxY stops this end in state 7 and clears the owner's rider.
	 */
	private final void clampToMax() {
		if (this.posY >= this.maxY) {
			this.posY = this.maxY;
			settle2();
			this.owner.clearRider();
		}
	}

	private final void updatePivot() {
		this.pivotX = this.posX;
		this.pivotY = (this.posY + (this.boxTop << 10));
	}

	private final void drawRope() {
		if (this.linkType == 2) {
			this.stage.recordDraw(getAnchorX(), getAnchorY(),
					this.partner.getAnchorX(), this.partner.getAnchorY());
		}
		this.stage.recordDraw(this.pivotX, this.pivotY, this.pivotX,
				getAnchorY());
	}

	private final void steer() {
		if (this.linkType == 3) {
			return;
		}

		// A positive diff means the rider is on this end, a negative one that it is on the
		// partner.
		int diff = sideDifference();

		switch (this.stateBits) {
		// While moving down, both ends hold when balanced and reverse when the rider is on the
		// partner.
		case 0:
			if (diff == 0) {
				lockBoth();
				return;
			}

			if (diff < 0) {
				swingTo(false);
				return;
			}

			break;
		case 1:
			if (diff == 0) {
				lockBoth();
				return;
			}

			if (diff > 0) {
				swingTo(true);
			}

			break;
		case 2:
			if (diff > 0) {
				swingTo(true);
				return;
			}

			break;
		case 3:
			if (diff < 0) {
				swingTo(false);
				return;
			}

			break;
		case 6:
			if (diff == 0) {
				return;
			}
			swingTo(diff > 0);
		}
	}

	private final void enterHold() {
		this.stateBits = 6;
		this.speedY = 0;
	}

	private final void lockBoth() {
		enterHold();
		this.partner.enterHold();
	}

	private final int sideDifference() {
		return occupancy() - this.partner.occupancy();
	}

	private final int occupancy() {
		int count = 0;
		if (this.owner.rider == this) {
			count++;
		}
		return count;
	}

	private final void attach() {
		this.partner = ((Rope) this.stage.getObjectAt(this.partnerId));
		this.anchor = this.stage.getObjectAt(this.anchorId);
		// Shift binds looser than minus, so this is (bottom - boxTop) << 10. At this posY the
		// pivot meets the anchor's bottom.
		this.minY = (this.anchor.getBottomY() - this.boxTop << 10);
		this.stateBits = 5;
	}

	private final int getAnchorX() {
		return this.anchor.posX;
	}

	private final int getAnchorY() {
		return this.anchor.posY;
	}

	private final void setTarget() {
		// This end may descend as far as the partner sits below its own minY. For example, a
		// partner at 60<<10 with minY 40<<10 gives maxY = posY + (20<<10).
		this.maxY = (this.posY + this.partner.getOffset());
		this.stateBits = 6;
	}

	private final int getOffset() {
		return this.posY - this.minY;
	}

	private final void setDirection(boolean dir) {
		if (dir) {
			this.stateBits = 0;
			this.speedY = 3072;
			return;
		}
		this.stateBits = 1;
		this.speedY = -3072;
	}

	/**
	 * The two ends always move in opposite directions: this one moves down (state 0, speed 3072)
	 * when dir is true, and the partner moves up.
	 */
	private final void swingTo(boolean dir) {
		setDirection(dir);
		this.partner.setDirection(!dir);
	}

	protected final int getDeltaX() {
		return this.deltaX2;
	}

	protected final int getDeltaY() {
		return this.deltaY2;
	}

	public final void act() {
		int tmpX = this.posX;
		int tmpY = this.posY;

		this.deltaX = this.speedX;
		this.deltaY = this.speedY;

		this.posX += this.deltaX;
		this.posY += this.deltaY;

		checkBounds();

		// The step is recorded after clamping, so getDeltaX and getDeltaY report the actual
		// movement, not the raw speed.
		this.deltaX2 = (this.posX - tmpX);
		this.deltaY2 = (this.posY - tmpY);
	}
}
