/*
 * Shared base for moving scene actors that react to the player. It keeps a per-type state number,
 * faces the player, tests screen and tile positions, and answers type-specific questions (can act,
 * is hittable, is ready, what happens at a wall) through switches on `type` and `state`. When hit,
 * `updateBehavior` drives `advanceWait`, `updateAttack` and `advanceRelease`, which pick a
 * reaction from the player's combo via `attackTable`. `applyDamage` lowers health through
 * `calcDamage` and arms a floating damage number that `drawExtra` animates. `initSpawn` runs once
 * per defeat to add score and roll item drops. Positions and speeds are fixed point with 10
 * fraction bits, so `>> 10` gives pixels.
 */
package com.obvilio.game;

import com.obvilio.engine.SpriteData;
import com.obvilio.engine.TileMap;
import com.obvilio.util.ResourceReader;
import javax.microedition.lcdui.Graphics;

/**
 * Subclasses must supply `applyCollision` and may override the empty or constant hooks
 * (`onTileHit`, `onActionEnd`, `onTick`, `onHit`, `canMove`, `onActivate`, and others).
 */
public abstract class CharacterBase extends Actor {

	/**
	 * The meaning of each value depends on `type`; the wall, readiness, hittable and `canAct`
	 * switches all read it.
	 */
	protected int state;

	/**
	 * Counts grounded calls to `advanceWait` with an input other than 2. It is left at 6 when the
	 * wait fires, and `updateAttack` checks for that value.
	 */
	protected int waitCounter;

	/**
	 * 0 while waiting. 1 once `advanceWait` has fired. `advanceRelease` sets it back to 0.
	 */
	public int attackPhase = 0;

	/**
	 * Counts consecutive inputs 4, 1 or 13 during phase 1. On the fourth in a row it passes
	 * `maxPressCount` and the chain ends.
	 */
	protected int pressCount;

	private int maxPressCount = 3;

	/**
	 * Any positive value makes `canAct` false for every type listed in its switch. Unlisted types
	 * ignore it.
	 */
	protected int cooldown;

	protected boolean dropsBombs = false;

	/**
	 * Set by `applyDamage` and cleared once the damage number has risen 20 pixels.
	 */
	protected boolean effectActive;

	/**
	 * 0 means the number's anchor is not captured yet; 1 means it is being drawn.
	 */
	private int effectStep;

	private int effectX;

	private int effectY;

	/**
	 * Pixels the damage number has risen so far. It grows by 4 on each frame where the stage's
	 * `frameCounter` is 5.
	 */
	private int effectYOffset;

	/**
	 * Sideways drift of the second number, 4 pixels per such frame, in the direction the player
	 * faces.
	 */
	private int effectXOffset;

	/**
	 * Passed to `drawDamageDigits`: 5 for dying hits, 3 otherwise.
	 */
	private int effectSpeed;

	/**
	 * First amount drawn by `drawDamageNumber`.
	 */
	private int hitDuration;

	/**
	 * Second amount, drawn beside the first when it is nonzero.
	 */
	private int knockbackTime;

	private boolean facingLeft;

	/**
	 * Vertical text offset handed to `drawDamageDigits`: 24 for dying hits, 0 otherwise.
	 */
	private int textOffsetY;

	/**
	 * Result of the last drop roll. An entry of -2 spawns nothing.
	 */
	protected int[] dropIds;

	/** Damage taken since the actor was set up. */
	protected int spawnFlag;

	/** The scene tick of the last hurt. */
	protected int lastHurtTime;

	public static int defaultCooldown = 10;

	/**
	 * Indexed by move code in `setAttackMove`: column 0 is the horizontal speed in pixels and
	 * column 1 the vertical. The row for move 4 is never applied, because that move skips
	 * velocity. Example: move 1 facing unflipped gives velX = -13 << 10 = -13312 and velY = -12 <<
	 * 10 = -12288.
	 */
	protected static final int[][] jumpOffsets = {
			{0, 0},
			{13, -12},
			{12, 12},
			{2, 0},
			{0, 0},
			{8, -10},
	};

	/**
	 * Indexed [combo][step]. Column 0 is wait ticks, 1 the reaction code switched on in
	 * `updateAttack`, 3 the horizontal speed in pixels, 4 the vertical speed, and 5 the move code
	 * for `setAttackMove`. Rows have different lengths, so a step past a row's end throws.
	 * Example: [0][1] = {3,1,5,5,0,4} waits 3 ticks, shows action 5, moves 5120 horizontally with
	 * the sign taken from facing, and sets `stuck` through move 4.
	 */
	protected static final int[][][] attackTable = {
			{
					{3, -1, 0, 0, 0, 0},
					{3, 1, 5, 5, 0, 4},
			},
			{
					{4, 1, 5, 0, 0, 0},
					{3, -1, 5, 0, 0, 0},
					{4, 1, 5, 0, 0, 0},
			},
			{
					{3, 1, 0, 0, 0, 0},
					{4, 1, 0, 0, 0, 0},
					{3, -1, 0, 0, 0, 0},
					{3, -1, 0, 0, 0, 0},
			},
			{
					{4, 1, 0, 0, 0, 0},
					{3, -1, 0, 0, 0, 0},
					{9, 2, 0, 0, 0, 0},
					{3, 1, 0, 0, 0, 2},
			},
			{
					{3, 1, 0, 0, 0, 0},
					{4, -1, 0, 0, 0, 0},
					{3, 1, 0, 0, 0, 0},
					{6, -1, 0, 0, 0, 0},
					{9, 2, 0, 0, 0, 0},
			},
			{
					{3, 1, 0, 0, 0, 0},
					{3, -1, 0, 0, 0, 0},
					{3, 1, 0, 0, 0, 0},
					{3, -3, 0, 0, 0, 0},
			},
			{
					{3, 1, 0, 0, 0, 0},
					{3, -1, 0, 0, -8, 0},
					{4, 1, 0, 0, -4, 0},
					{3, -1, 0, 0, -6, 0},
					{3, 1, 0, 0, 0, 2},
			},
			{
					{4, -1, 0, 0, 0, 0},
					{3, 1, 0, 0, 0, 0},
					{3, 1, 0, 0, 0, 0},
					{3, -1, 0, 0, 0, 0},
					{3, 1, 0, 3, 0, 0},
			},
			{
					{3, -1, 0, 0, 0, 0},
					{3, 1, 0, 0, 0, 0},
					{3, -1, 0, 0, 0, 0},
					{3, 1, 0, 0, 0, 3},
					{9, 2, 0, 0, 0, 0},
					{3, 1, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0},
					{0, 0, 0, 0, 0, 0},
			},
			{
					{15, -1, 0, 0, 0, 0},
					{3, 1, 0, 0, 0, 0},
					{4, -1, 0, 0, 0, 0},
					{3, 1, 0, 1, 0, 0},
					{3, -1, 0, 0, 0, 0},
					{3, -1, 0, 0, -8, 0},
					{3, 1, 0, 0, 0, 1},
					{0, 0, 0, 0, 0, 0},
			}
	};

	/**
	 * Combo row used for the current hit reaction. It is forced to 4 for input 6.
	 */
	protected int attackType;

	private int attackPos;

	/**
	 * Reaction code read from `attackTable` column 1.
	 */
	private int enemyHurtType;

	protected int actionTimer;

	protected int flashFrame;

	protected boolean flashing;

	/**
	 * -1 after `initFromData` or `reset`; passed to `dropItems` as the index.
	 */
	protected int dropIndex;

	/**
	 * Holds the real `type` while `calcDamage` swaps it temporarily.
	 */
	protected int savedAction;

	/**
	 * 2 by default, and 3 once activated or when loaded with score 1.
	 */
	protected int moveMode;

	protected int lastHit;

	/**
	 * Set by the first `consumeActivation` after activation and cleared by `reset`.
	 */
	protected boolean revived;

	protected int hurtValue;

	public CharacterBase(int kind, SpriteData sprite) {
		super(kind, sprite);
	}

	/**
	 * `pauseTimer` is zeroed even when the state does not change, so repeating a call restarts the
	 * pause.
	 */
	protected void setState(int newState) {
		if (state != newState) {
			state = newState;
		}
		pauseTimer = 0;
	}

	/**
	 * A positive speed moves forward; when `flipped` it becomes leftward.
	 */
	protected final void setHorizontalSpeed(int speed) {
		if (flipped) {
			velX = -speed;
		} else {
			velX = speed;
		}
	}

	// The high bit of a frame id marks the mirrored frame.
	protected final void setActionFacing(int action, boolean updateFacing) {
		// When asked, the actor faces the player: it is flipped when the player is further left.
		// The frame is set only when it differs, so a running animation is not restarted.
		if (updateFacing) {
			flipped = scene.getPlayer().posX < posX;
		}
		if (!flipped) {
			if (frameData != action) {
				setFrame(action);
			}
		} else if (frameData != (action | 0x80000000)) {
			setFrame(action | 0x80000000);
		}
	}

	/**
	 * Unlike `setActionFacing`, this always calls `setFrame`, even for the current action.
	 */
	protected final void setActionWithFlip(int action, boolean updateFacing) {
		if (updateFacing) {
			flipped = scene.getPlayer().posX < posX;
		}
		if (!flipped) {
			setFrame(action);
		} else {
			setFrame(action | 0x80000000);
		}
	}

	/**
	 * Probes the tile at the leading box edge one step ahead. `startX` equals `endX`, so the loop
	 * reads exactly one cell. Example: posX 10240, velX -1024 and boxLeft -8 give x = (9216 >> 10)
	 * - 8 = 1. With no horizontal speed nothing is probed.
	 */
	protected final void scanFloorTiles() {
		TileMap tileMap = scene.getRenderer();
		int startX = 0;
		int endX = 0;
		int cellWidth = scene.getRenderer().cellWidth;
		if (velX < 0) {
			startX = (posX + velX >> 10) + boxLeft;
			endX = (posX + velX >> 10) + boxLeft;
		} else {
			if (velX <= 0) {
				return;
			}
			startX = (posX + velX >> 10) + boxRight;
			endX = (posX + velX >> 10) + boxRight;
		}
		int row = posY + velY >> 10;
		for (int x = startX; x <= endX; x += cellWidth) {
			onTileHit(tileMap.getCell(x, row));
		}
	}

	/**
	 * Input 2, or being airborne, fires the wait at once and clears the counter. Otherwise the
	 * sixth grounded call fires it (the counter goes 1..6 and fires above 5). Returns false while
	 * a phase is already running.
	 */
	public final boolean advanceWait(int input) {
		if (attackPhase != 0) {
			return false;
		}
		if (input != 2 && velY == 0) {
			waitCounter++;
			if (waitCounter > 5) {
				attackPhase = 1;
				return true;
			}
			return false;
		}
		attackPhase = 1;
		waitCounter = 0;
		return true;
	}

	/**
	 * Any input other than 4, 1 or 13 drops back to waiting and returns false. Returns true only
	 * when the fourth consecutive press ends the chain, which also clears `waitCounter`.
	 */
	public final boolean advanceRelease(int input) {
		if (input != 4 && input != 1 && input != 13) {
			attackPhase = 0;
			pressCount = 0;
		} else {
			pressCount++;
			if (pressCount > maxPressCount) {
				attackPhase = 0;
				pressCount = 0;
				waitCounter = 0;
				return true;
			}
		}
		return false;
	}

	/**
	 * The view is taken as 240 pixels wide. Only horizontal exits remove the actor.
	 */
	protected final void despawnIfOffscreen() {
		int screenX = (posX >> 10) - (scene.getViewport().cameraX >> 10);
		if (screenX + boxRight < 0 || screenX + boxLeft > 240) {
			removeFromScene();
		}
	}

	/**
	 * Tests against a 240 by 320 pixel view, using the box edges in pixels.
	 */
	protected final boolean isOffscreen() {
		int screenX = (posX >> 10) - (scene.getViewport().cameraX >> 10);
		if (screenX + boxRight < 0 || screenX + boxLeft > 240) {
			return true;
		}
		int screenY = (posY >> 10) - (scene.getViewport().cameraY >> 10);
		if (screenY + boxBottom < 0 || screenY + boxTop > 320) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 1 when the box's left edge is past the middle column, 120.
	 */
	protected final int getScreenHalf() {
		int screenX = (posX >> 10) - (scene.getViewport().cameraX >> 10);
		if (screenX + boxLeft > 120) {
			return 1;
		}
		return 0;
	}

	/**
	 * The shift binds tighter than the comparison, so this tests a vertical gap under 16 pixels.
	 */
	protected final boolean isPlayerNear() {
		if (Math.abs(scene.getPlayer().posY - posY) >> 10 < 16) {
			return true;
		}
		return false;
	}

	/**
	 * `range` is compared in fixed-point units, not pixels.
	 */
	protected final boolean isPlayerInRange(int range) {
		if (Math.abs(scene.getPlayer().posX - posX) < range) {
			return true;
		}
		return false;
	}

	protected boolean onTileHit(int tile) {
		return false;
	}

	/**
	 * Types 21, 22 and 30 moving in state 7 stop and switch to state 10. Types 31/44/45, 35, 47
	 * and 49 stop in their listed states. Types 32, 34, 36 and 37, and the listed types in other
	 * states, end the action through `onActionEnd`. Any other type ignores the wall.
	 */
	protected void onHitWallRight() {
		switch (type) {
			case 21:
			case 22:
			case 30:
				if (state == 7) {
					setState(10);
					velX = 0;
				}
				return;
			case 31:
			case 44:
			case 45:
				if (state != 3) {
					break;
				}
				velX = 0;
				return;
			case 32:
			case 34:
			case 36:
			case 37:
				break;
			case 35:
				if (state == 7 || state == 3) {
					velX = 0;
					return;
				}
				break;
			case 47:
				if (state != 7) {
					break;
				}
				velX = 0;
				return;
			case 49:
				if (state != 8) {
					break;
				}
				velX = 0;
				return;
			default:
				return;
		}
		onActionEnd();
	}

	protected void onActionEnd() {
	}

	/**
	 * Same rules as `onHitWallRight`, except type 47 loses its horizontal speed in every state
	 * before the state check.
	 */
	protected void onHitWallLeft() {
		switch (type) {
			case 21:
			case 22:
			case 30:
				if (state == 7) {
					setState(10);
					velX = 0;
				}
				return;
			case 31:
			case 44:
			case 45:
				if (state != 3) {
					break;
				}
				velX = 0;
				return;
			case 32:
			case 34:
			case 36:
			case 37:
				break;
			case 35:
				if (state == 7 || state == 3) {
					velX = 0;
					return;
				}
				break;
			case 47:
				velX = 0;
				if (state != 7) {
					break;
				}
				velX = 0;
				return;
			case 49:
				if (state != 8) {
					break;
				}
				velX = 0;
				return;
			default:
				return;
		}
		onActionEnd();
	}

	/**
	 * True when the type sits in its specific ready state. Types 21, 22, 30, 33, 40 and 41 are
	 * also ready in state 12 or when health is not positive. Type 39 accepts state 18 and then
	 * falls through to accept 10.
	 */
	protected boolean isAttackReady() {
		switch (type) {
			case 21:
			case 22:
			case 30:
			case 33:
			case 40:
			case 41:
				if (state != 12 && health > 0) {
					break;
				}
				return true;
			case 26:
				if (state == 3) {
					return true;
				}
				break;
			case 31:
			case 44:
			case 45:
				if (state == 6) {
					return true;
				}
				break;
			case 32:
				if (state == 6) {
					return true;
				}
				break;
			case 34:
				if (state == 6) {
					return true;
				}
				break;
			case 35:
				if (state == 6) {
					return true;
				}
				break;
			case 36:
				if (state == 10) {
					return true;
				}
				break;
			case 37:
				if (state == 6) {
					return true;
				}
				break;
			case 39:
				if (state == 18) {
					return true;
				}
				// falls through
			case 38:
				if (state == 10) {
					return true;
				}
				break;
			case 47:
				if (state == 6) {
					return true;
				}
				break;
			case 48:
				if (state == 18) {
					return true;
				}
				break;
			case 49:
				if (state == 6) {
					return true;
				}
				break;
			case 62:
				return false;
			default:
				break;
		}
		return false;
	}

	public final boolean isDefeated() {
		return health <= 0;
	}

	protected abstract void applyCollision(int left, int top, int right, int bottom);

	/**
	 * Does nothing unless `canAct` allows it and health is non-negative. Each case sets a start
	 * frame, keeping facing through `flipBits`, unless the actor is already at the listed frame
	 * index. Types 33/40/41 with no health get a wait of 6 instead of state 3. Any type that gets
	 * past the gates loses vertical speed, including types with no case.
	 */
	protected void startAttack() {
		if (!canAct()) {
			return;
		}
		if (health < 0) {
			return;
		}
		switch (type) {
			case 21:
			case 22:
			case 30:
				if (frameIndex != 9) {
					setFrame(8 | flipBits);
				}
				setState(3);
				break;
			case 31:
				if (frameIndex != 6) {
					setFrame(4 | flipBits);
				}
				setState(4);
				break;
			case 32:
				if (frameIndex != 6) {
					setFrame(3 | flipBits);
				}
				setState(4);
				break;
			case 33:
			case 40:
			case 41:
				if (frameIndex != 6) {
					setFrame(4 | flipBits);
				}
				if (health > 0) {
					setState(3);
					break;
				}
				setWaitTimer(6);
				break;
			case 34:
				if (frameIndex != 6) {
					setFrame(3 | flipBits);
				}
				setState(4);
				break;
			case 35:
				if (frameIndex != 6) {
					setFrame(4 | flipBits);
				}
				setState(4);
				break;
			case 37:
				if (frameIndex != 5) {
					setFrame(4 | flipBits);
				}
				setState(4);
				break;
			case 47:
				if (frameIndex != 6) {
					setFrame(3 | flipBits);
				}
				setState(4);
				break;
			case 49:
				if (frameIndex != 6) {
					setFrame(3 | flipBits);
				}
				setState(4);
				break;
		}
		velY = 0;
	}

	/**
	 * On the ground the actor becomes invulnerable, takes `attack` as its horizontal speed only if
	 * it was standing still, and hops up by 5 pixels per tick unless `settled` or type 36. In the
	 * air, speed and invulnerability are set only if it was still.
	 */
	protected void beginAttackChain(int attack) {
		if (!canAct() || type == 26) {
			return;
		}
		if (velY == 0) {
			invulnerable = true;
			if (velX == 0) {
				velX = attack;
			}
			if (settled || type == 36) {
				return;
			}
			velY = -5120;
			return;
		}
		if (velX == 0) {
			velX = attack;
			invulnerable = true;
		}
	}

	/**
	 * Returns false for an empty range or an empty roll. A single result gets a random start slot;
	 * several results take slots 0, 1, 2 in turn. Entries of -2 are skipped, yet the method still
	 * returns true.
	 */
	protected final boolean tryDropItems(int kind, int from, int to) {
		if (from >= to) {
			return false;
		}
		dropIds = scene.getStage().taskManager.rollDrops(type, from, to, kind);
		int slot = 0;
		if (dropIds.length == 0) {
			return false;
		}
		for (int idx = 0; idx < dropIds.length; idx++) {
			if (dropIds.length == 1) {
				slot = ResourceReader.nextBounded(4);
			}
			System.out.println(new StringBuffer().append("2次掉落的ID是 ").append(dropIds[idx]).toString());
			if (dropIds[idx] != -2) {
				spawnBulletByType(dropIds[idx], false, slot, false);
				slot++;
			}
		}
		return true;
	}

	/**
	 * Entries whose bits 16-19 equal 1 are quest entries. Their low 16 bits are kept in `dropIds`
	 * and resolved through `findQuestTarget`; -1 skips the entry. Example: 0x10005 becomes 5, then
	 * its resolved id is spawned. Plain entries spawn as they are. Every spawned drop gets launch
	 * speed.
	 */
	protected final void dropItems(int index, int tick) {
		dropIds = scene.getStage().taskManager.rollDropList(type, tick, index);
		int slot = 0;
		scene.getStage().checkQuestProgress(type);
		for (int idx = 0; idx < dropIds.length; idx++) {
			if ((dropIds[idx] & 0xF0000) == 65536) {
				dropIds[idx] &= 65535;
				int resolved;
				if ((resolved = scene.getStage().findQuestTarget(dropIds[idx])) != -1) {
					System.out.println(new StringBuffer().append("掉落的ID是 ").append(resolved).toString());
					if (resolved != -2) {
						spawnBulletByType(resolved, true, slot, true);
						slot++;
					}
				}
			} else {
				System.out.println(new StringBuffer().append("掉落的ID是 ").append(dropIds[idx]).toString());
				if (dropIds[idx] != -2) {
					spawnBulletByType(dropIds[idx], false, slot, true);
					slot++;
				}
			}
		}
	}

	/**
	 * Blocks actions for the listed types during their listed frame index or state, or while
	 * `cooldown` is positive. Type 76 may act only in state 0. All other types may always act.
	 */
	protected boolean canAct() {
		switch (type) {
			case 21:
			case 22:
			case 30:
				if (state == 7 || state == 14 || cooldown > 0) {
					break;
				}
				return true;
			case 31:
			case 44:
			case 45:
				if (frameIndex == 10 || state == 7 || cooldown > 0) {
					break;
				}
				return true;
			case 32:
				if (frameIndex == 11 || cooldown > 0) {
					break;
				}
				return true;
			case 33:
			case 40:
			case 41:
				if (state == 7 || state == 15 || frameIndex == 12 || cooldown > 0) {
					break;
				}
				return true;
			case 34:
				if (frameIndex == 10 || cooldown > 0) {
					break;
				}
				return true;
			case 35:
				if (frameIndex == 13 || cooldown > 0) {
					break;
				}
				return true;
			case 36:
				if (frameIndex == 11 || cooldown > 0) {
					break;
				}
				return true;
			case 37:
				if (frameIndex == 8 || cooldown > 0) {
					break;
				}
				return true;
			case 47:
				if (frameIndex == 7 || cooldown > 0) {
					break;
				}
				return true;
			case 49:
				if (frameIndex == 7 || cooldown > 0) {
					break;
				}
				return true;
			case 76:
				if (state != 0) {
					break;
				}
				return true;
			default:
				return true;
		}
		return false;
	}

	public void onTick() {
	}

	public void onHit(boolean fromRight, int power, int dir) {
	}

	/**
	 * Builds the box of frame 0 of sequence `frame` of the given sprite, placed at the actor and
	 * mirrored when flipped. `extra` pulls in the box's original right edge, which after mirroring
	 * is the left one. Returns whether the player overlaps that box.
	 */
	protected final boolean isPathBlocked(int sprite, int frame, int extra) {
		SpriteData data = SpriteData.getSprite(sprite);
		short tile = data.getSequenceFrame(frame, 0);
		int top = data.boxTop[tile] + (posY >> 10);
		int bottom = data.boxBottom[tile] + (posY >> 10);
		int xLeft;
		int xRight;
		if (flipped) {
			xLeft = -data.boxRight[tile] + (posX >> 10) + extra;
			xRight = -data.boxLeft[tile] + (posX >> 10);
		} else {
			xLeft = data.boxLeft[tile] + (posX >> 10);
			xRight = data.boxRight[tile] + (posX >> 10) - extra;
		}
		return scene.getPlayer().overlapsRect(xLeft, top, xRight, bottom);
	}

	/**
	 * A code with 1 in bits 16-19 is a dying hit with 1.5× power: 0x1000A gives 10 * 3 >> 1 = 15.
	 * Health drops only if it is non-negative and is then clamped at 0. With knockback the total
	 * is split a third and the rest: 10 + 5 shows 5 and 10. Otherwise the numbers are damage and
	 * knockback.
	 */
	protected final void applyDamage(int damageCode, int knockback) {
		stuck = false;
		int code = damageCode;
		attackStep = 0;
		int base;
		int scaled;
		int power;
		if ((code & 0xF0000) == 65536) {
			dying = true;
			power = (scaled = (base = code & 65535) * 3) >> 1;
		} else {
			dying = false;
			power = code & 65535;
		}
		int dmg = calcDamage(power);
		if (health >= 0) {
			health -= dmg + knockback;
			scene.startFade(maxHealth, health);
		}
		if (health < 0) {
			health = 0;
		}
		spawnFlag += dmg + knockback;
		effectActive = true;
		effectStep = 0;
		if (knockback > 0) {
			hitDuration = (dmg + knockback) / 3;
			knockbackTime = dmg + knockback - hitDuration;
		} else {
			hitDuration = dmg;
			knockbackTime = knockback;
		}
	}

	/**
	 * Anchors the number at the top of the box, converting `boxTop` to fixed point.
	 */
	protected final void drawExtra(Graphics graphics, int camX, int camY) {
		drawDamageNumber(graphics, camX, camY, hitDuration, knockbackTime, posX, posY + (boxTop << 10));
	}

	/**
	 * Drawn only for target types. Step 0 captures the anchor on the side the player faces, adds a
	 * random vertical jitter, picks the style, and falls through so the number also draws that
	 * frame. The second number sits half the first's width plus 5 pixels to one side. The effect
	 * ends after five rises: 4, 8, 12, 16, 20.
	 */
	private void drawDamageNumber(Graphics graphics, int camX, int camY, int amount, int knock, int x, int y) {
		if (!isTargetType(this)) {
			return;
		}
		if (!effectActive) {
			return;
		}
		switch (effectStep) {
			case 0:
				facingLeft = scene.getPlayer().flipped;
				if (facingLeft) {
					effectX = x + boxRight;
				} else {
					effectX = x + boxLeft;
				}
				effectY = y + ResourceReader.nextBounded(5);
				effectYOffset = 0;
				effectXOffset = 0;
				if (dying) {
					textOffsetY = 24;
					effectSpeed = 5;
				} else {
					textOffsetY = 0;
					effectSpeed = 3;
				}
				if (facingLeft) {
					effectX -= 5;
				}
				effectStep++;
				// falls through
			case 1: {
				int width = GameMain.drawDamageDigits(graphics, scene.getStage().bannerImages, (effectX >> 10) - camX, (effectY >> 10) - camY - effectYOffset, amount, textOffsetY, facingLeft, effectSpeed);
				if (knock != 0) {
					if (!facingLeft) {
						GameMain.drawDamageDigits(graphics, scene.getStage().bannerImages, (effectX >> 10) - camX + (width >> 1) + 5 + effectXOffset, (effectY >> 10) - camY - effectYOffset + 10, knock, 10, facingLeft, 0);
						if (stage.frameCounter == 5) {
							effectXOffset += 4;
						}
					} else {
						GameMain.drawDamageDigits(graphics, scene.getStage().bannerImages, (effectX >> 10) - camX - (width >> 1) - 5 + effectXOffset, (effectY >> 10) - camY - effectYOffset + 10, knock, 10,
								facingLeft, 0);
						if (stage.frameCounter == 5) {
							effectXOffset -= 4;
						}
					}
				}
				if (stage.frameCounter == 5) {
					effectYOffset += 4;
				}
				if (stage.frameCounter == 5 && effectYOffset >= 20) {
					effectActive = false;
					effectStep = 0;
				}
				break;
			}
			default:
				break;
		}
	}

	protected boolean isVisibleNow() {
		return true;
	}

	/**
	 * Spawns a scene sprite of kind 84 thrown upward at 16 pixels per tick, and does nothing if
	 * the scene returns null. Patterns 0, 1 and 3 throw forward and pattern 2 backward, mirrored
	 * by facing. The default is random: speed 40 gives (40 << 10) / 8 = 5120. Always returns true.
	 */
	protected final boolean spawnBullet(int bulletId, boolean flag, int pattern) {
		Monster spawned;
		if ((spawned = (Monster) scene.spawnSprite(84, -1)) != null) {
			spawned.spawnAt(posX, posY, bulletId, flag, posX);
			switch (pattern) {
				case 0:
					spawned.velY = -16384;
					if (!flipped) {
						spawned.velX = 3200;
						break;
					}
					spawned.velX = -3200;
					break;
				case 1:
					spawned.velY = -16384;
					if (!flipped) {
						spawned.velX = 5760;
						break;
					}
					spawned.velX = -5760;
					break;
				case 2:
					spawned.velY = -16384;
					if (!flipped) {
						spawned.velX = -3840;
						break;
					}
					spawned.velX = 3840;
					break;
				case 3:
					spawned.velY = -16384;
					if (!flipped) {
						spawned.velX = 8320;
						break;
					}
					spawned.velX = -8320;
					break;
				default: {
					spawned.velY = -16384;
					int speed = ResourceReader.nextBounded(40) + 20;
					if (!flipped) {
						spawned.velX = (speed << 10) / 8;
						break;
					}
					spawned.velX = -(speed << 10) / 8;
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Type 76 throws drops in pattern arcs; every other type scatters them with `spawnBulletAt`.
	 */
	private boolean spawnBulletByType(int bulletId, boolean flag, int pattern, boolean withSpeed) {
		switch (type) {
			case 76:
				return spawnBullet(bulletId, flag, pattern);
		}
		return spawnBulletAt(bulletId, flag, withSpeed);
	}

	/**
	 * Places the drop at a random distance inside the box on one side, chosen by facing. With
	 * `withSpeed` it moves 2 pixels per tick toward that side and 16 upward. Returns true even
	 * when nothing spawns.
	 */
	protected final boolean spawnBulletAt(int bulletId, boolean flag, boolean withSpeed) {
		Monster spawned;
		if (bulletId != -2 && (spawned = (Monster) scene.spawnSprite(84, -1)) != null) {
			if (flipped) {
				int offset = ResourceReader.nextBounded(boxRight - 8);
				spawned.spawnAt(posX + (offset << 10), posY, bulletId, flag, posX);
				if (withSpeed) {
					spawned.velX = 2048;
					spawned.velY = -16384;
				}
			} else {
				int offset = ResourceReader.nextBounded(-boxLeft - 8);
				spawned.spawnAt(posX - (offset << 10), posY, bulletId, flag, posX);
				if (withSpeed) {
					spawned.velX = -2048;
					spawned.velY = -16384;
				}
			}
		}
		return true;
	}

	/**
	 * Each listed type is hittable only in its one or two listed states. Every other type is
	 * hittable in state 3.
	 */
	public boolean isHittableNow() {
		switch (type) {
			case 31:
			case 44:
			case 45:
				if (state == 4) {
					return true;
				}
				return false;
			case 32:
				if (state == 4) {
					return true;
				}
				return false;
			case 33:
			case 40:
			case 41:
				if (state == 3 || state == 13) {
					return true;
				}
				return false;
			case 34:
				if (state == 4) {
					return true;
				}
				return false;
			case 35:
				if (state == 4) {
					return true;
				}
				return false;
			case 36:
				if (state == 9) {
					return true;
				}
				return false;
			case 37:
				if (state == 4) {
					return true;
				}
				return false;
			case 47:
				if (state == 4) {
					return true;
				}
				return false;
			case 49:
				if (state == 4) {
					return true;
				}
				return false;
			default:
				if (state == 3) {
					return true;
				}
				return false;
		}
	}

	protected boolean canMove() {
		return false;
	}

	protected boolean canTurnAround() {
		return true;
	}

	protected boolean isGrounded() {
		return true;
	}

	protected void onTriggered() {
	}

	protected void onStunned(int value) {
	}

	/**
	 * Guarded by `ended`, so score and drops happen once. The current scene frame seeds
	 * `animFrame` and `animStep` for `updateSpawnTrigger`.
	 */
	protected final void initSpawn() {
		if (!ended) {
			scene.addScore(getExpNeeded());
			animTick = scene.frameCount;
			dropItems(dropIndex, animTick);
			animFrame = animTick;
			animStep = animTick + 1;
			ended = true;
		}
	}

	/**
	 * When the scene frame has advanced, asks the task manager whether a drop is due from
	 * `animStep` to `animFrame`, and sets `dropPending` to match. After a hit it moves `animStep`
	 * past that frame. The current frame is always recorded.
	 */
	protected final void updateSpawnTrigger() {
		if (animFrame != scene.frameCount && scene.frameCount > animFrame) {
			if (scene.getStage().taskManager.hasDrop(type, animStep, animFrame, -1)) {
				scene.dropPending = true;
				animStep = animFrame + 1;
			} else {
				scene.dropPending = false;
			}
		}
		animFrame = scene.frameCount;
	}

	/**
	 * Move 0 is a no-op. Moves 3 and 4 set `stuck` and keep the frame; the others show `action`.
	 * Only moves 1, 2, 3 and 5 set velocity from `jumpOffsets`, so codes above 5 never index the
	 * table.
	 */
	protected final void setAttackMove(int move, int action) {
		if (move == 0) {
			return;
		}
		if (move != 3 && move != 4) {
			setActionWithFlip(action, false);
		} else {
			stuck = true;
		}
		if (move <= 3 || move == 5) {
			if (flipped) {
				velX = jumpOffsets[move][0] << 10;
			} else {
				velX = -jumpOffsets[move][0] << 10;
			}
			velY = jumpOffsets[move][1] << 10;
		}
	}

	/**
	 * Repeated calls toggle between the two stances: setStance(4, 5) moves frame 4 to 5, and the
	 * next call goes back to 4.
	 */
	protected final void setStance(int stance1, int stance2) {
		if (frameIndex != stance1) {
			setActionWithFlip(stance1, true);
			return;
		}
		if (frameIndex != stance2) {
			setActionWithFlip(stance2, true);
		}
	}

	/**
	 * -1 in either index means no combo, so 0 is returned. The other getters follow the same rule.
	 */
	protected static final int getAttackTicks(int combo, int step) {
		if (combo == -1 || step == -1) {
			return 0;
		}
		return attackTable[combo][step][0];
	}

	protected static final int getAttackSpeed(int combo, int step) {
		if (combo == -1 || step == -1) {
			return 0;
		}
		return attackTable[combo][step][1];
	}

	/**
	 * The table holds pixels; this returns fixed point.
	 */
	protected static final int getAttackRange(int combo, int step) {
		if (combo == -1 || step == -1) {
			return 0;
		}
		return attackTable[combo][step][3] << 10;
	}

	protected static final int getAttackOffset(int combo, int step) {
		if (combo == -1 || step == -1) {
			return 0;
		}
		return attackTable[combo][step][4] << 10;
	}

	protected static final int getAttackCooldown(int combo, int step) {
		if (combo == -1 || step == -1) {
			return 0;
		}
		return attackTable[combo][step][5];
	}

	/**
	 * When the player has a combo (outside game mode 1), the reaction comes from `attackTable`.
	 * The wait uses table ticks only while the player is mid-move, else 3. Flipped actors are
	 * pushed in the positive direction. Otherwise a fallback keeps an airborne actor rising at 8
	 * pixels per tick and alternates stances by `pressCount`. A defeated actor is launched with
	 * move 1, and the wait is 6.
	 */
	public final void updateAttack(int input) {
		stuck = false;
		if (stage.gameMode != 1 && scene.getPlayer().getAttackType() >= 0) {
			if (input != 6) {
				attackType = scene.getPlayer().getAttackType();
				attackPos = scene.getPlayer().getSequenceIndex();
			} else {
				attackType = 4;
				attackPos = 0;
			}
			if (scene.getPlayer().currentMove() != -1) {
				setWaitTimer(getAttackTicks(attackType, attackPos));
			} else {
				setWaitTimer(3);
			}
			enemyHurtType = getAttackSpeed(attackType, attackPos);
			System.out.println(new StringBuffer().append("NO_taozhao").append(attackType).append(" NO_POS ").append(attackPos).append(" taozhao stay ").append(getAttackTicks(attackType, attackPos)).append("  enemyHurt type ").append(enemyHurtType).toString());
			switch (enemyHurtType) {
				case -3:
					setStance(4, 5);
					break;
				case -1:
					setActionWithFlip(4, true);
					break;
				case 0:
					setActionWithFlip(0, true);
					break;
				case 1:
					setActionWithFlip(5, true);
					break;
				case 2:
					setActionWithFlip(6, true);
					break;
				case 3:
					setStance(5, 4);
					break;
			}
			velY = getAttackOffset(attackType, attackPos);
			if (flipped) {
				velX = getAttackRange(attackType, attackPos);
			} else {
				velX = -getAttackRange(attackType, attackPos);
			}
			setAttackMove(getAttackCooldown(attackType, attackPos), 8);
			return;
		}
		if (velY != 0) {
			velY = -8192;
		}
		switch (input) {
			case 1:
			case 4:
			case 13:
				if (waitCounter == 6 && pressCount == 0) {
					setStance(4, 5);
					waitCounter = 0;
				} else if (pressCount == 0 && waitCounter == 0) {
					setStance(5, 4);
				} else if (pressCount == 1 && waitCounter == 0) {
					setStance(4, 5);
				} else if (pressCount == 2 && waitCounter == 0) {
					setStance(5, 4);
				}
				if (health <= 0) {
					setAttackMove(1, 5);
				}
				break;
			case 6:
				if (velY != 0) {
					velY = -4096;
				}
				setStance(4, 5);
				break;
			default:
				setStance(4, 5);
				break;
		}
		setWaitTimer(6);
	}

	/**
	 * Behavior 1 reacts on every call. Otherwise the actor shakes, reacts when the wait fires or
	 * else walks at `speed`. During phase 1 it reacts again, so one call may run `updateAttack`
	 * twice. The fourth press sets state 11 directly, keeping `pauseTimer`, and launches move 5.
	 */
	protected final void updateBehavior(int behavior, int speed, int input, int action) {
		switch (behavior) {
			case 1:
				advanceWait(input);
				updateAttack(input);
				break;
			default:
				setShakeTimer(20);
				if (advanceWait(input)) {
					updateAttack(input);
				} else {
					velX = speed;
					setActionWithFlip(action, true);
					setWaitTimer(3);
				}
				if (attackPhase == 1) {
					updateAttack(input);
					if (advanceRelease(input)) {
						state = 11;
						setAttackMove(5, 8);
					}
				}
				break;
		}
	}

	/**
	 * Restarts the overlay from sequence 28 of sprite 80 at frame 0.
	 */
	protected final void resetFlash() {
		flashFrame = 0;
		flashing = true;
	}

	protected final void stopFlash() {
		flashing = false;
		flashFrame = 0;
	}

	/**
	 * False once the running flash has passed frame 1.
	 */
	protected final boolean canContinueFlash() {
		if (flashFrame > 1 && flashing) {
			return false;
		}
		return true;
	}

	/**
	 * Advances one overlay frame per draw and stops at the end of the sequence. Returns whether
	 * anything was drawn.
	 */
	protected final boolean drawFlash(Graphics graphics, int camX, int camY) {
		if (!flashing) {
			return false;
		}
		int x = (posX >> 10) - camX;
		int y = (posY >> 10) - camY;
		SpriteData.getSprite(80).drawSprite(graphics, x, y, 28, flashFrame, 0);
		flashFrame++;
		if (flashFrame >= SpriteData.getSprite(80).getSequenceLength(28)) {
			flashing = false;
		}
		return true;
	}

	protected void onChargeStart(boolean charging) {
	}

	/**
	 * Never in game mode 2 or without health. The percent chance is the type's spawn limit minus
	 * (level + 1) / 10 with integer division: limit 30 at level 19 gives roll < 28.
	 */
	protected final boolean shouldRetreat() {
		if (stage.gameMode == 2 || health <= 0) {
			return false;
		}
		int roll;
		if ((roll = ResourceReader.nextBounded(100)) < stage.taskManager.getSpawnLimit(type) - (ComboFighter.getLevel() + 1) / 10) {
			onChargeStart(true);
			return true;
		}
		return false;
	}

	/**
	 * Grows with the square of `kills`: 2 kills add 28.
	 */
	protected final int getDamage(int base) {
		return base + 7 * kills * kills;
	}

	/**
	 * With 1 or 2 lives, `type` is swapped to 38 or 39 only for the gap lookup and then restored.
	 * The result is never below 1. Example: kills 1, gap 4, base 15 gives 15 - 10 = 5.
	 */
	protected final int calcDamage(int base) {
		if (lives == 1) {
			savedAction = type;
			type = 38;
		} else if (lives == 2) {
			savedAction = type;
			type = 39;
		} else {
			savedAction = type;
		}
		int reduction = 6 * kills + stage.taskManager.getGapSize(type);
		type = savedAction;
		if (base - reduction <= 0) {
			return 1;
		}
		return base - reduction;
	}

	/**
	 * With 1 kill: 1 * 1 / 2 = 0, plus 8 + 30, gives 38 + bonus.
	 */
	protected final int getMaxHp(int bonus) {
		return kills * kills / 2 + kills * 8 + 30 + bonus;
	}

	/**
	 * With 1 kill: (3 + 640) / 510 = 1, so 21 plus the type's level length.
	 */
	protected final int getExpNeeded() {
		return (3 * kills * kills * kills + 640 * kills) / (500 + 10 * kills) + 20 + stage.taskManager.getLevelLength(type);
	}

	/**
	 * Byte 10 is read into `score` only for target types. The score-1 check runs for all types and
	 * starts the actor activated.
	 */
	public boolean initFromData(byte[] data) {
		super.initFromData(data);
		lives = 0;
		kills = 1;
		dropIndex = -1;
		mode = 0;
		moveMode = 2;
		revived = false;
		if (isTargetType(this)) {
			score = data[10];
		}
		if (score == 1) {
			mode = 1;
			moveMode = 3;
		}
		return true;
	}

	/**
	 * Restores the same defaults that `initFromData` sets, and clears `hurtValue`.
	 */
	public void reset() {
		super.reset();
		hurtValue = 0;
		lives = 0;
		revived = false;
		kills = 1;
		moveMode = 2;
		mode = 0;
		dropIndex = -1;
	}

	/**
	 * Puts the actor in its activated mode before the subclass hook runs.
	 */
	public final void activate() {
		moveMode = 3;
		mode = 1;
		onActivate();
	}

	public void onActivate() {
	}

	/**
	 * Returns true at most once while activated, until `reset` clears `revived`.
	 */
	protected final boolean consumeActivation() {
		if (!revived && mode == 1) {
			revived = true;
			return true;
		}
		return false;
	}

	protected void onHurt(int unusedA, int unusedB, int hurt) {
		lastHurtTime = scene.frameCount;
		hurtValue = hurt;
	}
}
