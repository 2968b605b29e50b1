/*
 * Runs a boss character as a tick-driven state machine in which stopMoving passes control to one
 * handler for the current state. Each handler steps its own actionState counter and calls setState
 * to move on. The boss waits in state 11 until activate or onTriggered sets releaseFlag, then
 * walks and slides into the player. A hit in a vulnerable state leads through a projectile throw
 * (2), a flight to the top centre of the view (3), a beam attack (4) and a fall (7) back to idle
 * (0). draw paints the beams from the screen-pixel fields that handleFire moves, and writes the
 * fan endpoints that handleFire's hit tests read on the next tick; positions and speeds are 10-bit
 * fixed point, so >> 10 gives pixels.
 */
package com.obvilio.game;

import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.SpriteData;
import javax.microedition.lcdui.Graphics;

// Boss 角色：state 决定当前行为
public final class SlingshotStage extends CharacterBase {

	/**
	 * Level number read from byte 7 of the level data and passed to enterLevel from state 11.
	 */
	private int stageId;
	/**
	 * Index into shotTypes, advanced modulo 3 after each throw, so the projectiles rotate 32, 35,
	 * 40.
	 */
	private int shotIndex;
	/**
	 * Set to 1 by onTriggered or activate; handleInit leaves state 0 for walking only once it is
	 * 1.
	 */
	private int releaseFlag;
	/**
	 * Frame of sprite 80, sequence 27, drawn at the tip of a selected beam; advanced once per
	 * drawn frame.
	 */
	private int arrowFrame;
	/**
	 * Three beam endpoints in screen pixels, rewritten by draw in actionStates 4 to 6 and tested
	 * for hits by handleFire.
	 */
	private int[][] trajectoryPoints;

	// 轨迹线计算坐标
	int originX, originY;
	/**
	 * Beam origin and aim point in screen pixels, fixed against the camera position at beam start.
	 */
	int aimX, aimY;
	/**
	 * Pixels added to aimY per tick while the fan descends; grows by 20 each tick.
	 */
	int dropSpeed;
	private int groundLevel;
	private boolean showTrajectory;

	/**
	 * Flight target for state 3 in fixed-point world units.
	 */
	private int catchX, catchY;
	/**
	 * Number of times the slide animation has finished in the current slide attack.
	 */
	private int retryCount;
	private int bounceCount;
	/**
	 * Sprite ids for spawnSprite; type 40 is handled as a Hero, the others as ShooterLevel.
	 */
	private int[] shotTypes = {32, 35, 40};

	public SlingshotStage(int characterId, SpriteData sprite) {
		super(characterId, sprite);
		trajectoryPoints = new int[3][2];
	}

	/**
	 * Reads levelData[7], so the array needs at least eight bytes.
	 */
	public final boolean initFromData(byte[] levelData) {
		super.initFromData(levelData);

		resetCounters();

		accelY = gravity;

		actionState = 0;
		releaseFlag = 0;

		faceLeft();
		// Begins in state 11, where the boss stands still and lets the player enter stageId
		// instead of fighting.
		setState(11);
		faceRight();

		stageId = levelData[7];
		showTrajectory = false;
		health = 2000;
		maxHealth = health;
		shotIndex = 0;

		// 地面高度(像素坐标)
		groundLevel = (posY >> 10) / 16 * 16;

		return true;
	}

	private void resetCounters() {
		actionKind = 0;
		mainState = 1;
		fallState = 1;
		moveState = 1;
	}

	protected final void onTriggered() {
		releaseFlag = 1;
		setHolding(true);
	}

	// 外部激活入口
	public final void activate(int x, int y, int type) {
		// Passes the current camera position as the viewport focus; returnToMenu clears it after
		// death.
		scene.getViewport().setFocus(scene.getViewport().cameraX, scene.getViewport().cameraY);
		setHolding(true);
		releaseFlag = 1;
		setState(0);
	}

	/**
	 * Draws a white centre line and then fans coloured lines at the end point so the beam widens
	 * toward its tip. The offsets run along x when the beam is steeper than 45 degrees and along y
	 * otherwise. Yellow offsets of 1 to 2 are drawn last over orange offsets of 3 to 4, and red
	 * offsets of 5 to 6 go underneath only when the beam is selected.
	 */
	private void drawArrow(Graphics g, int x1, int y1, int x2, int y2, boolean isSelected) {
		int dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1);
		if (dy > dx) {
			g.setColor(0xffffff);
			g.drawLine(x1, y1, x2, y2);
			if (isSelected) {
				g.setColor(0xff0800);
				g.drawLine(x1, y1, x2 - 6, y2); g.drawLine(x1, y1, x2 + 6, y2);
				g.drawLine(x1, y1, x2 - 5, y2); g.drawLine(x1, y1, x2 + 5, y2);
			}
			g.setColor(0xff6300);
			g.drawLine(x1, y1, x2 - 3, y2); g.drawLine(x1, y1, x2 + 3, y2);
			g.drawLine(x1, y1, x2 - 4, y2); g.drawLine(x1, y1, x2 + 4, y2);
			g.setColor(0xffad00);
			g.drawLine(x1, y1, x2 - 2, y2); g.drawLine(x1, y1, x2 + 2, y2);
			g.drawLine(x1, y1, x2 - 1, y2); g.drawLine(x1, y1, x2 + 1, y2);
		} else {
			g.setColor(0xffffff);
			g.drawLine(x1, y1, x2, y2);
			if (isSelected) {
				g.setColor(0xff0800);
				g.drawLine(x1, y1, x2, y2 - 6); g.drawLine(x1, y1, x2, y2 + 6);
				g.drawLine(x1, y1, x2, y2 - 5); g.drawLine(x1, y1, x2, y2 + 5);
			}
			g.setColor(0xff6300);
			g.drawLine(x1, y1, x2, y2 - 3); g.drawLine(x1, y1, x2, y2 + 3);
			g.drawLine(x1, y1, x2, y2 - 4); g.drawLine(x1, y1, x2, y2 + 4);
			g.setColor(0xffad00);
			g.drawLine(x1, y1, x2, y2 - 2); g.drawLine(x1, y1, x2, y2 + 2);
			g.drawLine(x1, y1, x2, y2 - 1); g.drawLine(x1, y1, x2, y2 + 1);
		}
		if (isSelected) {
			SpriteData.getSprite(80).drawSprite(g, x2, y2 + 4, 27, arrowFrame, 0);
			arrowFrame = (arrowFrame + 1) % SpriteData.getSprite(80).getSequenceLength(27);
		}
	}

	/**
	 * Converts the player's hitbox to screen pixels and samples the beam line's x at the box top
	 * (sl) and bottom (sr). It hits unless both box edges lie on the same side of both samples,
	 * with no vertical bound on the beam. A hit requests attack 620, and checkHitLower is the same
	 * test with 610.
	 */
	private boolean checkHitUpper(int x1, int y1, int x2, int y2) {
		GameCanvas cam = stage.getEngine();
		// Only downward beams are tested, which also keeps y2 - y1 from being zero in the
		// division.
		if (y2 <= y1) return false;
		int hl = (scene.getPlayer().posX >> 10) + scene.getPlayer().boxLeft - (cam.cameraX >> 10);
		int hr = (scene.getPlayer().posX >> 10) + scene.getPlayer().boxRight - (cam.cameraX >> 10);
		int ht = (scene.getPlayer().posY >> 10) + scene.getPlayer().boxTop - (cam.cameraY >> 10);
		int hb = (scene.getPlayer().posY >> 10) + scene.getPlayer().boxBottom - (cam.cameraY >> 10);
		// Slope dx/dy in 10-bit fixed point. Example: a beam from (100,0) to (200,100) gives 1024,
		// and a box top of 50 and bottom of 80 give sl 150 and sr 180, so a box spanning x 160 to
		// 175 is hit.
		int center = (x2 - x1 << 10) / (y2 - y1);
		int sl = x1 - (center * (y1 - ht) >> 10);
		int sr = x1 - (center * (y1 - hb) >> 10);
		// collide1 is false only when the box lies wholly right of both samples, and collide2 only
		// when it lies wholly left of them.
		boolean collide1 = hl <= sl || hr <= sl || hl <= sr || hr <= sr;
		boolean collide2 = hl >= sl || hr >= sl || hl >= sr || hr >= sr;
		if (collide1 && collide2)
			scene.getPlayer().requestAttack(620, scene.getPlayer().flipped);
		return false;
	}

	private boolean checkHitLower(int x1, int y1, int x2, int y2) {
		GameCanvas cam = stage.getEngine();
		if (y2 <= y1) return false;
		int hl = (scene.getPlayer().posX >> 10) + scene.getPlayer().boxLeft - (cam.cameraX >> 10);
		int hr = (scene.getPlayer().posX >> 10) + scene.getPlayer().boxRight - (cam.cameraX >> 10);
		int ht = (scene.getPlayer().posY >> 10) + scene.getPlayer().boxTop - (cam.cameraY >> 10);
		int hb = (scene.getPlayer().posY >> 10) + scene.getPlayer().boxBottom - (cam.cameraY >> 10);
		int center = (x2 - x1 << 10) / (y2 - y1);
		int sl = x1 - (center * (y1 - ht) >> 10);
		int sr = x1 - (center * (y1 - hb) >> 10);
		boolean collide1 = hl <= sl || hr <= sl || hl <= sr || hr <= sr;
		boolean collide2 = hl >= sl || hr >= sl || hl >= sr || hr >= sr;
		if (collide1 && collide2)
			scene.getPlayer().requestAttack(610, scene.getPlayer().flipped);
		return false;
	}

	public final void draw(Graphics g, int screenX, int screenY) {
		super.draw(g, screenX, screenY);
		// Beams use screen coordinates and the full 240x320 clip, not screenX or screenY.
		if (!showTrajectory) return;
		g.setClip(0, 0, 240, 320);
		switch (actionState) {
			case 1:
			case 2:
				drawArrow(g, originX, originY, aimX, aimY, true);
				break;
			case 4: {
				int height = 0;
				for (int i = 0; i < trajectoryPoints.length; i++) {
					height = (trajectoryPoints.length - 1) / 2 - i;
					// Spreads the three beams by 120, 0 and -120 pixels around originX, scaled by
					// how far aimY has descended. Example: origin (120,100), ground at screen y
					// 300 and aimY 200 give x 60, 120 and 180.
					height = height * 240 / (trajectoryPoints.length - 1) * (aimY - originY) / (groundLevel - (scene.getViewport().cameraY >> 10) - originY);
					trajectoryPoints[i][0] = originX - height;
					trajectoryPoints[i][1] = aimY;
					drawArrow(g, originX, originY, trajectoryPoints[i][0], trajectoryPoints[i][1], false);
				}
				break;
			}
			case 5:
			case 6: {
				for (int i = 0; i < trajectoryPoints.length; i++) {
					// aimX is 0 here, since case 3 of handleFire set it, so the beams land at
					// screen columns 0, 120 and 240.
					trajectoryPoints[i][0] = aimX + i * 240 / (trajectoryPoints.length - 1);
					trajectoryPoints[i][1] = aimY;
					drawArrow(g, originX, originY, trajectoryPoints[i][0], trajectoryPoints[i][1], false);
				}
				break;
			}
		}
	}

	protected final void onHitWallRight() {
		onActionEnd();
	}

	protected final void onHitWallLeft() {
		onActionEnd();
	}

	protected final void onActionEnd() {
		// Only while walking in state 1 does reaching a wall turn the boss round and reverse its
		// speed.
		switch (state) {
			case 1:
				flipped = !flipped;
				velX = -velX;
				setActionFacing(frameIndex, false);
				break;
		}
	}

	protected final void applyCollision(int effect, int dmgType, int dmgValue, int knockback) {
		// States where canAct is false ignore the hit entirely.
		if (!canAct()) return;
		applyDamage(scene.getPlayer().computeDamage(), scene.getPlayer().computeAttackValue());
		if (health <= 0) {
			ComboFighter hero = getPlayer();
			if (hero.posX < posX) {
				enterResult(true);
				return;
			} else {
				enterResult(false);
				return;
			}
		}
		// Frame 11 is kept unchanged; the hurt frame 8 or 9 is set only from other frames.
		if (frameIndex != 11) {
			switch (effect) {
				case 1:
					advanceWait(knockback);
					setFrame(8 | flipBits);
					break;
				default:
					if (advanceWait(knockback))
						setFrame(9 | flipBits);
					else
						setFrame(8 | flipBits);
					break;
			}
		}
		// State 8 waits until the boss is grounded, then starts the counter-attack in state 2.
		setState(8);
		velX = 0;
	}

	public final void onHit(boolean knockUp, int horizForce, int vertForce) {
		// Unlike applyCollision, this has no canAct check, so the damage always lands.
		applyDamage(scene.getPlayer().computeDamage(), scene.getPlayer().computeAttackValue());
		if (health <= 0) {
			ComboFighter hero = getPlayer();
			if (hero.posX < posX)
				enterResult(true);
			else
				enterResult(false);
			return;
		}
		setState(9);
		velY = vertForce;
		if (knockUp) {
			if (frameIndex != 11)
				setFrame(0x8000000d);
			else
				setFrame(0x8000000b);
			// velX takes horizForce when knocked up and its negation otherwise, and stays
			// unchanged when the force is zero.
			if (horizForce != 0) {
				velX = horizForce;
				return;
			}
		} else {
			if (frameIndex != 11)
				setFrame(13);
			else
				setFrame(11);
			if (horizForce != 0) {
				velX = -horizForce;
				return;
			}
		}
	}

	// 生命耗尽时进入状态 12
	private void enterResult(boolean defeated) {
		// Repeated lethal hits do not re-enter state 12 or call initSpawn again, but they do reset
		// the timer and frame.
		if (state != 12) {
			setState(12);
			initSpawn();
		}
		setWaitTimer(8);
		setFrame(flipBits | 13);
	}

	public final void onTick() {
		// Applies damage, frame 11 and state 8 only when no attack is ready.
		if (isAttackReady()) return;
		applyDamage(scene.getPlayer().computeDamage(), scene.getPlayer().computeAttackValue());
		setFrame(flipBits | 11);
		velX = 0;
		setState(8);
	}

	protected final void startAttack() {
		if (!canAct()) return;
		if (health < 0) return;
		if (frameIndex != 8)
			setFrame(8 | flipBits);
		setState(19);
	}

	protected final boolean canAct() {
		// Makes the boss invulnerable while throwing (2), flying (3), falling (7) and waiting
		// (11); the beam in state 4 can still be interrupted.
		if (state != 2 && state != 3 && state != 7 && state != 11)
			return true;
		return false;
	}

	public final void stopMoving() {
		switch (state) {
			case 0: handleInit(); break;            // 待机
			case 1: handleAim(); break;              // 移动
			case 2: handleShotSelect(); break;       // 发射投射物
			case 3: handleMove(); break;             // 飞行到抛出位置
			case 4: handleFire(); break;             // 光束攻击
			case 5: handleSlide(6); break;           // 贴身攻击
			case 6: handleSlide(5); break;           // 贴身攻击
			case 7: handleStart(); break;            // 下落
			case 8: handleWait(); break;             // 受击
			case 9: handleTransition(); break;       // 被击飞
			case 10: returnToMenu(); break;          // 等待消失
			case 11: handleLevelEnd(); break;        // 等待玩家触发
			case 12: handleResult(); break;          // 死亡
		}
	}

	private void handleResult() {
		updateSpawnTrigger();
		// The non-short-circuit & calls both checks every tick. When both hold, state 10 begins
		// and animTick is stamped for tryDropItems.
		if (isFrameEnded() & isWaitExpired()) {
			setState(10);
			setActionFacing(14, false);
			animTick = scene.frameCount;
			blinkTimer = defaultCooldown;
			velX = 0;
			velY = 0;
			return;
		}
		if (isFrameEnded()) {
			// Holds the last frame while the wait timer runs.
			frameStep = sprite.getSequenceLength(frameIndex) - 1;
		}
	}

	private void returnToMenu() {
		velX = 0;
		// Removal happens only once blinkTimer, which was set from defaultCooldown, reaches 0.
		if (blinkTimer == 0) {
			removeFromScene();
			tryDropItems(-1, animStep, animTick);
			scene.getViewport().clearFocus();
			scene.getPlayer().setHolding(false);
		}
	}

	private void handleLevelEnd() {
		velX = 0;
		setActionFacing(frameIndex, true);
		ComboFighter hero = scene.getPlayer();
		// The key is cleared and released even when the hero is not idle, so one press cannot
		// carry over to a later tick.
		if (collidesWith(hero, 0) && stage.engine.getKeyState() == 16) {
			if (hero.isIdle())
				scene.enterLevel(stageId);
			stage.engine.clearKey();
			stage.releaseKeys();
		}
	}

	private void handleTransition() {
		Actor hero;
		switch (frameIndex) {
			case 11:
			case 13:
				if (isFrameEnded())
					setFrame(flipBits | 14);
				break;
			case 14:
				// Frame 14 lasts until the boss is grounded or carried.
				if (!settled && !carried) break;
				else {
					velX = 0;
					setFrame(flipBits | 15);
					// Spawns sprite 80 at the boss position and links it back to the boss through
					// setFollower.
					if ((hero = scene.spawnSprite(80, -1)) != null) {
						hero.posX = posX;
						hero.posY = posY;
						hero.setFrame(1);
						((Hero) hero).setFollower(this);
					}
				}
				break;
			case 15:
				velX = 0;
				if (isFrameEnded()) {
					setState(2);
					velX = 0;
				}
				break;
		}
	}

	private void handleWait() {
		if (settled || carried)
			velX = 0;
		if (isFrameEnded() && (settled || carried)) {
			setState(2);
			velX = 0;
		}
	}

	private void handleStart() {
		switch (actionState) {
			case 0:
				setActionFacing(4, true);
				// Falls from the beam height, replacing the zero accelY of states 3 and 4 until
				// the boss is settled.
				velY = 0x2000;
				accelY = 0x1400;
				actionState = 1;
				break;
			case 1:
				if (settled) {
					setActionFacing(0, true);
					setState(0);
				}
				break;
		}
	}

	private void handleInit() {
		switch (actionState) {
			case 0:
				setActionFacing(0, true);
				// Falls through into case 1, so the release check also runs on the entry tick.
				actionState = 1;
			case 1:
				if (releaseFlag == 1 && isWaitExpired())
					setState(1);
				break;
		}
	}

	private void handleSlide(int action) {
		switch (actionState) {
			case 0:
				setActionFacing(action, true);
				retryCount = 0;
				actionState = 1;
			case 1:
				// Action 5 hits for 575 and action 6 for 600, pushing the player toward !flipped.
				if (action == 5) {
					if (collidesWith(scene.getPlayer(), 1))
						scene.getPlayer().requestAttack(575, !flipped);
				} else {
					if (collidesWith(scene.getPlayer(), 1))
						scene.getPlayer().requestAttack(600, !flipped);
				}
				if (isFrameEnded()) {
					retryCount++;
					// The slide plays twice, then the boss idles with a wait of 10 before walking
					// again.
					if (retryCount < 2) {
						setActionFacing(action, false);
					} else {
						setState(0);
						setActionFacing(0, true);
						setWaitTimer(10);
					}
				}
				break;
		}
	}

	private void handleAim() {
		switch (actionState) {
			case 0:
				setActionFacing(2, true);
				setHorizontalSpeed(0x1400);
				actionState = 1;
			case 1:
				// The probe id matches the slide that follows: a block on 5 selects state 6, which
				// plays action 5.
				if (isPathBlocked(5, 3, 3)) {
					setState(6);
					velX = 0;
				} else if (isPathBlocked(6, 3, 3)) {
					setState(5);
					velX = 0;
				}
				break;
		}
	}

	private void handleShotSelect() {
		switch (actionState) {
			case 0:
				setActionFacing(1, true);
				actionState = 1;
				break;
			case 1:
				// At the end of the wind-up this throws the projectile and replays action 1, and
				// the second ending starts the flight.
				if (isFrameEnded()) {
					actionState = 2;
					inScene = false;
					spawnProjectile(shotTypes[shotIndex]);
					setActionFacing(1, true);
				}
				break;
			case 2:
				if (isFrameEnded()) {
					setState(3);
					shotIndex = (shotIndex + 1) % 3;
				}
				break;
		}
	}

	// 生成投射物到场景
	private void spawnProjectile(int type) {
		Actor proj = scene.spawnSprite(type, -1);
		if (proj == null) return;
		proj.coins = 4;
		proj.reset();
		proj.lives = 1;
		proj.posX = posX;
		proj.posY = posY;
		proj.flipped = flipped;
		// When flipped, the top bit is ORed into the copied frame index.
		if (flipped)
			proj.setFrame(frameIndex | 0x80000000);
		else
			proj.setFrame(frameIndex);
		if (type == 40)
			((Hero) proj).setHold(slot, 1);
		else
			((ShooterLevel) proj).setTarget(slot, 1);
		proj.setHolding(true);
	}

	// 光束攻击：先横扫一道光束，再放下三道光束落到地面
	private void handleFire() {
		// Gravity is zeroed every tick so the boss hovers at the catch point.
		accelY = 0;
		// Hit tests run before each step. The single sweeping beam in states 1 and 2 deals 610,
		// and the three fan beams in states 4 to 6 deal 620, using endpoints that draw last wrote.
		if (actionState != 1 && actionState != 2) {
			if (actionState >= 4 && actionState <= 6) {
				for (int i = 0; i < trajectoryPoints.length; i++) {
					checkHitUpper(originX, originY, trajectoryPoints[i][0], trajectoryPoints[i][1]);
				}
			}
		} else {
			checkHitLower(originX, originY, aimX, aimY);
		}
		switch (actionState) {
			case 0: {
				showTrajectory = true;
				bounceCount = 0;
				GameCanvas cam = stage.getEngine();
				// The origin sits 35 pixels above the boss's screen position, and the aim starts
				// at the left edge on the ground row.
				originX = (posX >> 10) - (cam.cameraX >> 10);
				originY = (posY >> 10) - (cam.cameraY >> 10) - 35;
				aimY = groundLevel - (cam.cameraY >> 10);
				aimX = 0;
				actionState++;
				return;
			}
			case 1:
				// Sweeps right 10 pixels per tick; from 0 it passes 240 after 25 ticks at 250,
				// then sweeps left until it reaches -10.
				aimX += 10;
				if (aimX > 240) {
					actionState++;
					bounceCount++;
					return;
				}
				break;
			case 2:
				aimX -= 10;
				if (aimX < 0) {
					actionState++;
					setWaitTimer(4);
					return;
				}
				break;
			case 3:
				if (isWaitExpired()) {
					actionState++;
					aimX = 0;
					aimY = originY;
					dropSpeed = 10;
					return;
				}
				break;
			case 4:
				// aimY grows by 10, 30, 50 and so on per tick, and is clamped to the ground row.
				aimY += dropSpeed;
				dropSpeed += 20;
				if (aimY >= groundLevel - (scene.getViewport().cameraY >> 10)) {
					aimY = groundLevel - (scene.getViewport().cameraY >> 10);
					actionState++;
					return;
				}
				break;
			case 5:
				setWaitTimer(2);
				actionState++;
				return;
			case 6:
				if (isWaitExpired()) {
					showTrajectory = false;
					setState(7);
				}
				break;
		}
	}

	private void handleMove() {
		switch (actionState) {
			case 0: {
				GameCanvas cam = stage.getEngine();
				// 122880 is 120 pixels, the middle of the 240-wide view, and catchY puts the box
				// top 20 pixels below the view top. Dividing each distance by 10 makes the flight
				// take about ten ticks.
				catchX = cam.cameraX + 122880;
				catchY = cam.cameraY + ((-boxTop + 20) << 10);
				velY = (catchY - posY) / 10;
				velX = (catchX - posX) / 10;
				if (velX > 0)
					flipped = false;
				else
					flipped = true;
				setActionFacing(3, false);
				accelY = 0;
				setWaitTimer(1);
				actionState = 1;
				break;
			}
			case 1:
				accelY = 0;
				if (isWaitExpired()) {
					setActionFacing(4, false);
					actionState = 2;
				}
				break;
			case 2:
				accelY = 0;
				// Each component is clamped so the last step lands exactly on the target; the y
				// test assumes upward travel, and state 3 follows once both targets are reached.
				if (posY + velY <= catchY) velY = catchY - posY;
				if (flipped) {
					if (posX + velX <= catchX) velX = catchX - posX;
					if (posY + velY <= catchY && posX + velX <= catchX)
						actionState = 3;
				} else {
					if (posX + velX >= catchX) velX = catchX - posX;
					if (posY + velY <= catchY && posX + velX >= catchX)
						actionState = 3;
				}
				break;
			case 3:
				velX = 0;
				velY = 0;
				accelY = 0;
				setActionFacing(7, false);
				setState(4);
				break;
		}
	}
}
