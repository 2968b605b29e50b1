/*
 * Runs a non-player sprite that either trails another sprite or offers dialog when the focus
 * sprite overlaps it. Once a follow manager exists, tick steps it and update only animates.
 * Otherwise tick drives the talkState cycle: show a tip, wait for key 16 to enter a stage, and
 * hide the tip when the focus turns away or leaves. saveState and restoreState keep the follow
 * link across saves through SpriteManager.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteSheet;
import com.obvilio.gameUnit.FollowManager;

public final class Npc extends Sprite {
	private String dialogText;
	/**
	 * 0 while idle and 1 while the tip is shown; every path that hides the tip sets it back to 0.
	 */
	private int talkState;
	private int spriteIndex;
	/**
	 * Created on the first followPath call; being private and never cleared here, it keeps hasPath
	 * true from then on.
	 */
	private FollowManager pathMover;
	
	public Npc(int type, SpriteSheet engine) {
		super(type, engine);
	}
	
	public final void tick() {
		switch(GameScreen.mode) {
			case 2:
			case 3:
			case 5:
				return;
		}
		
		if(this.hasPath()) {
			this.stepPath();
			return;
		}
		
		this.talk();
	}
	
	public final void talk() {
		switch(this.talkState) {
			case 0: {
				this.startTalk();
			} break;
			
			case 1: {
				this.continueTalk();
			} break;
		}
	}
	
	public final void update() {
		if(!hasPath()) {
			super.update();
			return;
		}
		
		this.advanceFrame();
	}
	
	public final boolean load(byte[] raw) {
		super.load(raw);
		// Reads this.id, so the id must already be set, as attach does. Column 7 of the type row
		// indexes both the dialog line and the stage that continueTalk enters.
		this.spriteIndex = GameScreen.spriteTypes[this.id][7];
		this.dialogText = GameController.textLines[this.spriteIndex];
		
		return true;
	}
	
	private void startTalk() {
		if(!this.isNear()) {
			return;
		}
		
		// Frame codes 2 and 5 are the sequences the direction field marks as facing smaller Y, so
		// the tip only opens while the focus faces that way.
		switch(this.world.scene.getFocus().frameCode) {
			case 2:
			case 5: {
				this.world.scene.showTip(this.dialogText, this.posX, this.posY, 0, 50);
				this.talkState = 1;
			} break;
		}
	}
	
	private void continueTalk() {
		byte spriteIndex = GameScreen.spriteTypes[this.id][7];
		
		if(!this.world.scene.dialogBusy) {
			int key = this.world.display.pollKey();
			// Key 16 only acts while the focus still faces the same way. Keys are reset whenever
			// 16 was polled, even if no stage was entered.
			if(key == 16) {
				if(this.world.scene.getFocus().frameCode == 2 || this.world.scene.getFocus().frameCode == 5) {
					this.world.scene.enterStage(spriteIndex);
					this.world.scene.hideTip();
					this.talkState = 0;
				}
				
				this.world.display.resetKeys();
			}
		}
		
		switch(this.world.scene.getFocus().frameCode) {
			case 2:
			case 5: {
				
			} break;
			
			default: {
				this.talkState = 0;
				this.world.scene.hideTip();
			} break;
		}
		
		if(!this.isNear()) {
			this.talkState = 0;
			this.world.scene.hideTip();
			return;
		}
	}
	
	private void faceDefault() {
		this.velX = 0;
		this.velY = 0;
			
		// Maps each walking sequence to its standing one, as Walker.stop does: 5 to 2, 3 to 0, 4
		// to 1, and 0x80000004 (sequence 4 with the flip bit) to 0x80000001.
		if(this.frameCode == 5) { this.setFrame(2); }
		if(this.frameCode == 3) { this.setFrame(0); }
		if(this.frameCode == 4) { this.setFrame(1); }
		if(this.frameCode == -2147483644) { this.setFrame(-2147483647); }
	}
	
	private boolean isFacing() {
		switch(this.frameCode) {
			case -2147483647:
			case 0:
			case 1:
			case 2:
				return true;
		}
		
		return false;
	}
	
	public final boolean hasPath() {
		if(this.pathMover != null) {
			return true;
		}
		
		return false;
	}
	
	public final void followPath(Sprite targetSprite, int reachDistance) {
		this.startFollow(targetSprite, reachDistance);
	}
	
	private final void startFollow(Sprite targetSprite, int reachDistance) {
		if(this.pathMover == null) {
			this.pathMover = new FollowManager(this);
		}
		
		this.pathMover.start(targetSprite, this.posX, this.posY, reachDistance);
	}
	
	private final void stepPath() {
		this.pathMover.step();
	}
	
	/**
	 * setFrame zeroes frameTick, so the sequence is set only when it changes, letting the walk
	 * animation run on across steps.
	 */
	public final void moveLeft(int pixels) {
		this.posX -= pixels;
		
		if(this.frameCode != -2147483644) {
			this.setFrame(-2147483644);
		}
	}
	
	public final void moveRight(int pixels) {
		this.posX += pixels;
		
		if(this.frameCode != 4) {
			this.setFrame(4);
		}
	}
	
	public final void moveUp(int pixels) {
		this.posY -= pixels;
		
		if(this.frameCode != 5) {
			this.setFrame(5);
		}
	}
	
	public final void moveDown(int pixels) {
		this.posY += pixels;
		
		if(this.frameCode != 3) {
			this.setFrame(3);
		}
	}
	
	public final void halt() {
		if(!this.isFacing()) {
			this.faceDefault();
		}
	}
	
	public final boolean isNear() {
		if(!this.collidesWith(this.world.scene.getFocus(), 0)) {
			return false;
		} else {
			return true;
		}
	}
	
	public final int getStateIndex() {
		return this.spriteIndex;
	}
	
	public final SaveSlot saveState() {
		if(!this.hasPath()) {
			return null;
		}
		
		SaveSlot ss = new SaveSlot();
		Sprite player = this.world.scene.getFocus();
		
		ss.frameIndex = this.frameIndex;
		ss.linkedId = player.id;
		ss.spriteId = this.id;
		ss.type = this.type;
		// The saved position and linkedId are the focus sprite's, not this sprite's.
		ss.posX = player.posX;
		ss.posY = player.posY;
		ss.spriteIndex = this.spriteIndex;
		
		return ss;
	}
	
	public final void restoreState(SaveSlot ss) {
		this.frameIndex = ss.frameIndex;
		this.spriteIndex = ss.spriteIndex;
		
		if(ss.linkedId != -1) {
			SpriteManager mgr = SpriteManager.getInstance();
			Sprite spr = mgr.findSprite(ss.linkedId);
			
			this.posX = spr.posX;
			this.posY = spr.posY;
			
			// Position and facing come from the linked sprite, which findSprite restores first;
			// its walking sequence is mapped to the matching standing one.
			switch(spr.frameCode) {
				case -2147483644: {
					this.setFrame(-2147483647);
				} break;
				
				case 3: {
					this.setFrame(0);
				} break;
				
				case 4: {
					this.setFrame(1);
				} break;
				
				case 5: {
					this.setFrame(2);
				} break;
			}
			
			this.followPath(spr, 0x5000);
		}
	}
}
