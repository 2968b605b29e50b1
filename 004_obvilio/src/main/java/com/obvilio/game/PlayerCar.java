/*
 * Runs one physics actor through two behaviour modes, 50 and 51, chosen by gameMode or forced by
 * type 10 (mode 50 path) or type 100 (mode 51 path). Each frame, think() reads the hero's position
 * and picks a frame and velocity, updateState() advances frame-driven state chains, and step()
 * integrates velocity, runs the collision callbacks and then moves. Frames are ORed with a
 * high-bit value that flipBits also supplies. Mode 51 switches to 50 when health runs out in frame
 * 28, and mode 50 switches to 51 when frame 3 ends. Hits from type-0 sprites arrive through
 * canBeHitBy(), which lowers the shared health.
 */
package com.obvilio.game;

import com.obvilio.engine.GameHost;
import com.obvilio.engine.GameUtils;
import com.obvilio.engine.Sprite;

import javax.microedition.lcdui.Graphics;

public class PlayerCar extends PhysicsActor
{

	/**
	 * Static, so it holds whichever instance ran step() last.
	 */
	public static boolean playerActive;
	private boolean controlLocked;
	public boolean hitStunned;
	private int gameMode;
	private int idleTicks;
	private int flashTicks;
	/**
	 * Static and shared by every instance; load() resets it to 36 for all of them at once, and
	 * drawOverlay uses it directly as a bar width in pixels.
	 */
	private static int health;
	private int aiType;
	private boolean launching;
	private int launchTicks;
	private int jumpFrames;
	private int jumpDistance;
	/**
	 * Counts up to 10 in step(); setting it to 0 forces about ten steps of idling before the walk
	 * code may move again.
	 */
	private int resetTimer;
	private int stuckTicks;
	private boolean waitingForStart;
	private long stateStartTime;

	public PlayerCar(int type, GameHost gameCanvas)
	{
		super(type, gameCanvas);
		pendingCount = 4;
		resetTimer = 10;
	}

	
	/**
	 * Type 10 also reads one byte at offset 7 as aiType, which picks what frame 4 spawns in
	 * updateState().
	 */
	public boolean load(byte[] data)
	{
		super.load(data);
		if (type == 10)
			aiType = GameUtils.bytesToInt(data, 7, 1);
		pendingCount = 4;
		health = 36;
		resetTimer = 10;
		gameMode = 50;
		return true;
	}

	
	public void step()
	{
		// deltaX and deltaY hold the velocity from before this tick's acceleration, so the move at
		// the end uses last tick's speed. The wall, ground and ceiling callbacks may zero them
		// first, as resetMotion and snapToCollider do.
		advanceAnim();
		deltaX = velX;
		deltaY = velY;
		velX += accelX;
		if (accelX > 0 && velX > maxVelX)
			velX = maxVelX;
		if (accelX < 0 && velX < -maxVelX)
			velX = -maxVelX;
		velY += accelY;
		if (accelY > 0 && velY > maxVelY)
			velY = maxVelY;
		if (accelY < 0 && velY < -maxVelY)
			velY = -maxVelY;
		if (hitLeftWall())
			onWallHit();
		if (hitRightWall())
			onRightWallHit();
		if (hitGround())
			onGrounded();
		else if (hitPlatform())
			onGrounded();
		else if (hitCeiling())
			onCeilingHit();
		else
			onAirborne();
		// launching lasts 6 steps; while it is set, isBlockingTile stops treating tile 2 as
		// blocking.
		if (launching)
		{
			launchTicks++;
			if (launchTicks >= 6)
				launching = false;
		} else
			launchTicks = 0;
		// idleTicks counts consecutive steps in frame 28 or with negative health; updateState
		// needs 10 of them before it ends frame 28.
		if (frame == 28 || health < 0)
			idleTicks++;
		else
			idleTicks = 0;
		playerActive = isControllable();
		if (resetTimer < 10)
			resetTimer++;
		// hitStunned makes canBeHitBy return false for 12 steps.
		if (hitStunned)
		{
			flashTicks++;
			if (flashTicks >= 12)
				hitStunned = false;
		} else
		{
			flashTicks = 0;
		}
		posX += deltaX;
		posY += deltaY;
	}

	
	public void think()
	{
		// A dirty actor is skipped entirely, so neither state nor steering advances.
		if (dirty)
			return;
		updateState();
		updateAutoControl();
	}

	private void updateAutoControl()
	{
		if (controlLocked)
			return;
		// The type test wins over the mode, so type 10 always steers this way, even after gameMode
		// becomes 51.
		if (gameMode == 50 || type == 10)
		{
			// Mode 50 steering: within 6144 on both axes (6 tile units after the >>10 shift used
			// elsewhere) it stops and enters frame 2. Otherwise it walks at 4096 toward the hero
			// once resetTimer has recovered and the current animation is done.
			if (stage.getHero().posX - posX > 0)
			{
				if (frame == 0 || frame == 1)
					if (isFlipped)
					{
						if (frame != 4)
						{
							setIdleAction(0);
						}
					} else
					if (Math.abs(stage.getHero().posX - posX) <= 6144 && Math.abs(stage.getHero().posY - posY) <= 6144)
					{
						velX = 0;
						setFrame(2 | flipBits);
					} else
					if (resetTimer >= 10)
					{
						if (frame == 4 || frame == 3 || frame == 2)
							return;
						if (isAnimDone())
						{
							velX = 4096;
							resetTimer = 10;
							setFrame(1 | flipBits);
						}
					} else
					{
						setIdleAction(flipBits);
					}
			} else
			if (posX - stage.getHero().posX > 0 && (frame == 0 || frame == 1))
				if (isFlipped)
				{
					if (Math.abs(stage.getHero().posX - posX) <= 6144 && Math.abs(stage.getHero().posY - posY) <= 6144)
					{
						velX = 0;
						setFrame(2 | flipBits);
					} else
					if (resetTimer >= 10)
					{
						if (frame == 4 || frame == 3 || frame == 2)
							return;
						if (isAnimDone())
						{
							velX = -4096;
							resetTimer = 10;
							setFrame(1 | flipBits);
						}
					} else
					{
						setIdleAction(flipBits);
					}
				} else
				if (frame != 4)
				{
					setIdleAction(0x80000000);
				}
		} else
		if (gameMode == 51 || type == 100)
		{
			// stuckTicks counts consecutive think ticks in frame 0, and a jump frame is only
			// started after 10 of them.
			if (frame == 0)
				stuckTicks++;
			else
				stuckTicks = 0;
			// The jump choice is rerolled on every tick, so the range check and the frame below
			// may come from different rolls on different ticks.
			chooseJumpParams();
			// If the actor is more than 16384 below the hero, or the hero is more than 51200 below
			// it, it waits for the hero to be in frame 0. It then locks control for a random
			// action, and updateState releases the lock 1000 ms later.
			if (posY - stage.getHero().posY > 16384)
			{
				if (stage.getHero().frame == 0)
				{
					controlLocked = true;
					waitingForStart = true;
					stateStartTime = System.currentTimeMillis();
					chooseStartAction();
				}
				return;
			}
			if (stage.getHero().posY - posY > 51200)
			{
				if (stage.getHero().frame == 0)
				{
					controlLocked = true;
					waitingForStart = true;
					stateStartTime = System.currentTimeMillis();
					chooseBonusAction();
				}
				return;
			}
			if (stage.getHero().posX - posX > 10240)
			{
				if (frame != 0 && frame != 1)
					return;
				if (isFlipped)
				{
					if (frame == 25 || frame == 27 || frame == 26)
						return;
					stuckTicks = 0;
					setIdleAction(0);
				} else
				if (Math.abs(stage.getHero().posX - posX) <= jumpDistance && Math.abs(stage.getHero().posX - posX) > 10240)
				{
					velX = 0;
					if (frame == 1)
						setIdleAction(flipBits);
					else
					if (isAnimDone() && canAttack())
						if (stuckTicks >= 10)
							setFrame(jumpFrames | flipBits);
				} else
				{
					velX = 10240;
					if (resetTimer >= 10)
					{
						if (isAnimDone())
						{
							resetTimer = 10;
							setFrame(1 | flipBits);
						}
					} else
					{
						setIdleAction(flipBits);
					}
				}
			} else
			if (posX - stage.getHero().posX > 10240)
			{
				if (frame != 0 && frame != 1)
					return;
				if (isFlipped)
				{
					if (Math.abs(posX - stage.getHero().posX) <= jumpDistance && Math.abs(posX - stage.getHero().posX) > 10240)
					{
						velX = 0;
						if (frame == 1)
							setIdleAction(flipBits);
						else
						if (isAnimDone() && canAttack())
							if (stuckTicks >= 10)
								setFrame(jumpFrames | flipBits);
					} else
					{
						velX = -10240;
						if (resetTimer >= 10)
						{
							if (isAnimDone())
							{
								resetTimer = 10;
								setFrame(1 | flipBits);
							}
						} else
						{
							setIdleAction(flipBits);
						}
					}
				} else
				{
					if (frame == 25 || frame == 27 || frame == 26)
						return;
					stuckTicks = 0;
					setIdleAction(0x80000000);
				}
			} else
			if (isAnimDone() && frame != 0 && frame != 28)
			{
				velX = 0;
				stuckTicks = 0;
				setIdleAction(flipBits);
			}
		}
	}

	/**
	 * One of three random outcomes: a launch up and sideways, a walk at 10240 with a frame chosen
	 * from both facings, or an idle.
	 */
	private void chooseStartAction()
	{
		switch (GameUtils.randomInt(3))
		{
		case 2: // '\002'
			if (isFlipped)
				launchTo(-6144, -20480, -6144, 15872);
			else
				launchTo(6144, -20480, 6144, 15872);
			break;

		case 1: // '\001'
			if (stage.getHero().isFlipped)
				if (isFlipped)
				{
					velX = 10240;
					setFrame(0x80000001);
				} else
				{
					velX = 10240;
					setFrame(1);
				}
			else
			if (isFlipped)
			{
				velX = -10240;
				setFrame(1);
			} else
			{
				velX = -10240;
				setFrame(0x80000001);
			}
			break;

		case 0: // '\0'
			if (stage.getHero().isFlipped)
			{
				if (isFlipped)
					setIdleAction(0);
				else
					setIdleAction(0x80000000);
			} else
			if (isFlipped)
				setIdleAction(0x80000000);
			else
				setIdleAction(0);
			break;
		}
	}

	private void chooseBonusAction()
	{
		switch (GameUtils.randomInt(3))
		{
		case 2: // '\002'
			// Samples the tile just under the position, with (posY + 6) >> 10 as the row, and
			// launches straight up only over tile 2. launching then lets it pass through that
			// tile.
			if (tileMap.tileAt(posX >> 10, (posY + 6) >> 10) == 2)
			{
				launching = true;
				launchTo(0, 0, 0, 15872);
			}
			break;

		case 1: // '\001'
			if (stage.getHero().isFlipped)
				if (isFlipped)
				{
					velX = 10240;
					setFrame(0x80000001);
				} else
				{
					velX = 10240;
					setFrame(1);
				}
			else
			if (isFlipped)
			{
				velX = -10240;
				setFrame(1);
			} else
			{
				velX = -10240;
				setFrame(0x80000001);
			}
			break;

		case 0: // '\0'
			if (stage.getHero().isFlipped)
			{
				if (isFlipped)
					setIdleAction(0);
				else
					setIdleAction(0x80000000);
			} else
			if (isFlipped)
				setIdleAction(0x80000000);
			else
				setIdleAction(0);
			break;
		}
	}

	/**
	 * Sets control lock and speed caps together; step() clamps velocity to maxVelX/maxVelY only in
	 * the direction of acceleration. The frame's flip follows the sign of vx, and the current
	 * facing when vx is zero.
	 */
	private void launchTo(int vx, int vy, int maxX, int maxY)
	{
		controlLocked = true;
		velX = vx;
		velY = vy;
		maxVelX = maxX;
		maxVelY = maxY;
		grounded = false;
		if (velX > 0)
			setFrame(2);
		else
		if (velX < 0)
			setFrame(0x80000002);
		else
			setFrame(2 | flipBits);
	}

	/**
	 * Distances rise with the frame number: 19 needs 0x10400 (66560), 23 needs 0x12c00 (76800), 24
	 * needs 0x18000 (98304).
	 */
	private void chooseJumpParams()
	{
		switch (GameUtils.randomInt(3))
		{
		case 0: // '\0'
			jumpFrames = 19;
			jumpDistance = 0x10400;
			break;

		case 1: // '\001'
			jumpFrames = 23;
			jumpDistance = 0x12c00;
			break;

		case 2: // '\002'
			jumpFrames = 24;
			jumpDistance = 0x18000;
			break;
		}
	}

	/**
	 * Both branches set the same frame, so only the velocity reset and the mode test differ from a
	 * plain setFrame.
	 */
	private void setIdleAction(int action)
	{
		velX = 0;
		if (gameMode == 50 || type == 10)
			setFrame(0 | action);
		else
		if (gameMode == 51 || type == 100)
			setFrame(0 | action);
	}

	public void updateState()
	{
		// Mode 50 chain: frame 2 checks collisions until it ends and moves to 3. Frame 3 ends by
		// switching to mode 51 and spawning a missile whose flip follows the hero's. Frame 4 ends
		// by spawning a type-22 or type-19 actor 10240 above, depending on aiType.
		if (gameMode == 50 || type == 10)
		{
			switch (frame)
			{
			case 2: // '\002'
				if (isAnimDone())
				{
					setFrame(3 | flipBits);
					break;
				}
				checkCollisions();
				break;

			case 3: // '\003'
				if (isAnimDone())
				{
					resumeInStage();
					gameMode = 51;
					if (stage.getHero().isFlipped)
						spawnMissile(0, 0, posX, posY);
					else
						spawnMissile(0, 0x80000000, posX, posY);
				}
				break;

			case 4: // '\004'
				if (isAnimDone())
				{
					resumeInStage();
					if (aiType == 0)
						return;
					if (aiType == 1)
					{
						int choice = GameUtils.randomInt(2);
						if (choice == 0)
						{
							spawnType22(22, 0, posX, posY - 10240);
							return;
						}
						if (choice == 1)
							spawnType22(22, 1, posX, posY - 10240);
					} else
					if (aiType == 2)
						spawnType19(19, 0, posX, posY - 10240);
				}
				break;
			}
		} else
		if (gameMode == 51 || type == 100)
			switch (frame)
			{
			case 1: // '\001'
				// Releases the lock from a finished locked walk. A pending start wait also
				// releases it once 1000 ms have passed since stateStartTime.
				if (controlLocked && isAnimDone())
				{
					controlLocked = false;
					setIdleAction(flipBits);
				}
				if (waitingForStart && System.currentTimeMillis() - stateStartTime >= 1000L)
				{
					waitingForStart = false;
					controlLocked = false;
				}
				break;

			case 0: // '\0'
				if (waitingForStart)
				{
					if (System.currentTimeMillis() - stateStartTime >= 1000L)
					{
						waitingForStart = false;
						controlLocked = false;
					}
				} else
				{
					controlLocked = false;
				}
				break;

			case 2: // '\002'
				controlLocked = true;
				// Airborne launch phases: 2 becomes 3 once upward speed drops to 2048 or less, and
				// 3 becomes 4 once velY stops being negative.
				if (velY >= -2048)
					setFrame(3 | flipBits);
				break;

			case 3: // '\003'
				controlLocked = true;
				if (velY >= 0)
					setFrame(4 | flipBits);
				break;

			case 4: // '\004'
				controlLocked = true;
				break;

			// Attack chain 19, then 20, then 21, then a walk frame at 15360, checking collisions
			// only while each animation runs. Frames 23 and 24 skip the first 5 or 1 anim ticks
			// before checking.
			case 19: // '\023'
				if (isAnimDone())
				{
					controlLocked = true;
					setFrame(0x14 | flipBits);
				} else
				{
					checkCollisions();
				}
				break;

			case 20: // '\024'
				if (isAnimDone())
				{
					controlLocked = true;
					setFrame(0x15 | flipBits);
				} else
				{
					checkCollisions();
				}
				break;

			case 21: // '\025'
				if (isAnimDone())
				{
					if (isFlipped)
						velX = 15360;
					else
						velX = -15360;
					setFrame(1 | flipBits);
				} else
				{
					checkCollisions();
				}
				break;

			case 23: // '\027'
				if (isAnimDone())
				{
					controlLocked = true;
					if (isFlipped)
						velX = 15360;
					else
						velX = -15360;
					setFrame(1 | flipBits);
				} else
				if (animTick > 5)
					checkCollisions();
				break;

			case 24: // '\030'
				if (isAnimDone())
				{
					controlLocked = true;
					if (isFlipped)
						velX = 15360;
					else
						velX = -15360;
					setFrame(1 | flipBits);
				} else
				if (animTick > 1)
					checkCollisions();
				break;

			case 25: // '\031'
				// Frame 25 is the grounded hit reaction. It starts the resetTimer cooldown and,
				// when done, shifts posX 9216 by facing before returning to idle.
				if (resetTimer >= 10)
					resetTimer = 0;
				if (isAnimDone())
				{
					velX = 0;
					if (isFlipped)
						posX -= 9216;
					else
						posX += 9216;
					setFrame(0 | flipBits);
				}
				break;

			case 28: // '\034'
				// When health is gone, the actor leaves mode 51 for mode 50 and spawns a type-10
				// actor at its position.
				if (health <= 0)
				{
					resumeInStage();
					gameMode = 50;
					spawnType10(10, 4, posX, posY);
				}
				if (isAnimDone())
				{
					if (idleTicks >= 10)
					{
						hitStunned = true;
						setFrame(0 | flipBits);
					}
				}
				break;

			case 37: // '%'
				if (isAnimDone())
					setFrame(0 | flipBits);
				break;
			}
	}

	protected void onGrounded()
	{
		if (gameMode == 50 || type == 10)
			return;
		// Reacts only on the first grounded tick. A frame-27 knockback lands into frame 28 and
		// starts a vertical slide on assets unless one is already running.
		if (!wasGrounded)
			if (frame == 31 || frame == 30)
				startAction(flipBits);
			else
			if (frame != 11 && frame != 12)
			{
				if (frame == 6 || frame == 9 || frame == 7 || frame == 8)
				{
					velX = 0;
				} else
				if (frame == 27)
				{
					velX = 0;
					velY = 0;
					setFrame(0x1c | flipBits);
					if (!assets.isSlidingY())
						assets.startSlide(false, true);
				} else
				{
					setIdleAction(flipBits);
				}
			}
	}

	protected void onAirborne()
	{
		if (gameMode == 50 || type == 10)
			return;
		// Walking or idle frames that lose the ground fall in frame 4; frame 31 is also pushed
		// down 8192 first.
		if (frame == 1 || frame == 0 || frame == 30 || frame == 38)
		{
			velX = 0;
			setFrame(4 | flipBits);
		} else
		if (frame == 31)
		{
			velX = 0;
			posY += 8192;
			setFrame(4 | flipBits);
		} else
		if (frame == 17)
		{
			velX = 0;
			setFrame(4 | flipBits);
		}
	}

	protected void onCeilingHit()
	{
		if (gameMode == 50 || type == 10)
			return;
		if (frame == 11 || frame == 12)
			resetMotion();
		else
		if (frame == 2 || frame == 3)
			if (frame == 2)
			{
				if (isAnimDone())
					setFrame(3 | flipBits);
			} else
			{
				velY = 0;
				setFrame(4 | flipBits);
			}
	}

	private void startAction(int action)
	{
		if (gameMode == 50 || type == 10)
		{
			return;
		} else
		{
			velX = 0;
			setFrame(0x1e | action);
			return;
		}
	}

	/**
	 * Zeroes deltas too, so step() adds nothing to the position on this tick.
	 */
	private void resetMotion()
	{
		if (gameMode == 50 || type == 10)
			return;
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		deltaX = 0;
		deltaY = 0;
		setFrame(11);
	}

	protected boolean canBeHitBy(Sprite attacker)
	{
		if (hitStunned)
			return false;
		if (!collidesWith(attacker, 0))
			return false;
		switch (attacker.type)
		{
		// Only attacker type 0 counts. In mode 50 it spawns a pickup and applies damage, or, with
		// health already gone, enters frame 4 instead.
		case 0: // '\0'
			if (gameMode == 50 || type == 10)
			{
				velX = 0;
				if (health <= 0)
				{
					setFrame(4 | flipBits);
					spawnPickupA(11, 1, posX - 10240, posY - 20480);
				} else
				{
					if (resetTimer >= 10)
						resetTimer = 0;
					spawnPickupA(11, 0, posX - 10240, posY - 20480);
					applyDamage();
				}
				stage.showDialog(this);
				return true;
			}
			if (gameMode == 51 || type == 100)
			{

				if (GameScreen.soundOn)
					GameUtils.playSound(1, 1);
				// Mode 51 reactions: a solid attacker or an airborne hit knocks it back 12288 into
				// frame 27, while a grounded hit gives a 3072 push into frame 25. If health is
				// gone afterwards, the knockback is added a second time.
				if (attacker.isSolid())
				{
					if (isFlipped)
						velX += 12288;
					else
						velX -= 12288;
					posY -= 4096;
					grounded = false;
					setFrame(0x1b | flipBits);
					spawnPickupA(11, 1, posX + 0, posY - 27648);
					applyDamage();
				} else
				if (grounded)
				{
					velX = 0;
					if (isFlipped)
						velX = 3072;
					else
						velX = -3072;
					setFrame(0x19 | flipBits);
					spawnPickupA(11, 0, posX + 0, posY - 43008);
					applyDamage();
				} else
				{
					if (isFlipped)
						velX += 12288;
					else
						velX -= 12288;
					grounded = false;
					setFrame(0x1b | flipBits);
					spawnPickupA(11, 1, posX + 0, posY - 27648);
					applyDamage();
				}
				stage.showDialog(this);
				if (health <= 0)
				{
					if (isFlipped)
						velX += 12288;
					else
						velX -= 12288;
					posY -= 4096;
					grounded = false;
					setFrame(0x1b | flipBits);
				}
				return true;
			} else
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Integer division: if PlayerSprite.lives is 18, type 10 loses 3 and type 100 loses 6; a lives
	 * value below 6 costs type 10 nothing.
	 */
	private void applyDamage()
	{
		if (type == 10)
			health -= PlayerSprite.lives / 6;
		else
		if (type == 100)
			health -= PlayerSprite.lives / 3;
	}

	/**
	 * False only for frames 27 and 28 on the mode 51 path; the mode 50 path always returns true.
	 */
	private boolean isControllable()
	{
		if (gameMode == 50 || type == 10)
		{
			return true;
		} else
		{
			if (gameMode == 51 || type == 100)
				if (frame == 27 || frame == 28)
					return false;
				else
					return true;
			return false;
		}
	}

	protected void onWallHit()
	{
		if (gameMode == 51 || type == 100)
		{
			if (frame == 27)
			{
				if (!assets.isSlidingX())
					assets.startSlide(true, false);
				return;
			}
		} else
		{
			return;
		}
	}

	protected void onRightWallHit()
	{
		if (gameMode == 51 || type == 100)
		{
			if (frame == 27)
			{
				if (!assets.isSlidingX())
					assets.startSlide(true, false);
			}
		} else
		{
			return;
		}
	}

	/**
	 * Draws a bordered black bar at x 130 to 167, then fills one orange row from x 131 whose width
	 * is the shared health, 36 when full.
	 */
	public void drawOverlay(Graphics g, Sprite parent)
	{
		g.setClip(88, 104, 88, 104);
		g.setColor(6825104);
		g.fillRect(130, 199, 38, 1);
		g.fillRect(130, 203, 38, 1);
		g.fillRect(129, 200, 1, 5);
		g.fillRect(168, 200, 1, 3);
		g.setColor(0);
		g.fillRect(130, 200, 38, 3);
		g.setColor(16753408);
		g.fillRect(131, 201, health, 1);
	}

	protected boolean hitGround()
	{
		return super.hitGround();
	}

	protected boolean canAttack()
	{
		switch (type)
		{
		case 100: // 'd'
			if (frame == 28 || frame == 27 || frame == 25 || frame == 26)
				return false;
			else
				return true;
		}
		return false;
	}

	/**
	 * Tile 2 blocks only while not launching; isGroundTile never counts it.
	 */
	public boolean isBlockingTile(int tileId)
	{
		if (!launching)
			return tileId == 1 || tileId == 6 || tileId == 2 || tileId == 4 || tileId == 10;
		else
			return tileId == 1 || tileId == 6 || tileId == 4 || tileId == 10;
	}

	public boolean isGroundTile(int tileId)
	{
		return tileId == 1 || tileId == 6 || tileId == 4 || tileId == 10;
	}

	/**
	 * Attack frames 9, 21, 23 and 24 count as solid, which sends other actors down their knockback
	 * path in canBeHitBy.
	 */
	public boolean isSolid()
	{
		switch (frame)
		{
		case 23: // '\027'
		case 24: // '\030'
			return true;
		case 9: // '\t'
		case 21: // '\025'
			return true;
		default:
			return false;
		}
	}

	public void snapToCollider(Sprite collider, int relLeft, int relTop, int relRight, int relBottom)
	{
		// Side contact only: with relTop -30 the threshold is 20 units, so a collider more than 20
		// units below (after >>10) is ignored. Otherwise posX is set so this box's edge sits one
		// unit outside the collider's nearer edge.
		int threshold = relTop * 2 / 3;
		if (threshold < 0)
			threshold = -threshold;
		if (collider.posY - posY >> 10 > threshold)
			return;
		int leftEdge = collider.posX + (relLeft << 10);
		int rightEdge = collider.posX + (relRight << 10);
		if (posX < collider.posX)
			posX = leftEdge - ((boxRight + 1) << 10);
		else
			posX = rightEdge - ((boxLeft - 1) << 10);
		deltaX = 0;
		velX = 0;
	}
}
