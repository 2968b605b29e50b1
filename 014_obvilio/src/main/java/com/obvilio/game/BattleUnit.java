/*
 * Runs one combatant's side of a turn-based battle as a per-frame state machine. updateState
 * dispatches on state and counts a timer down; when the timer expires, tickPhase switches on
 * params[0] (action phase) and params[2] (sub-step) to move the unit, strike, deliver the hit and
 * return to idle. An action is set up by applyItem, applySkill or captureParams. tickAndPrepare
 * then fills the 3x3 slots grid from members, picks a random row, and enterAttackState sets state
 * 2. Incoming hits arrive as int arrays through dispatchEvent or applyIncoming; they change hp, mp
 * and rage within their maxima and push floating numbers into a six-entry ring that render draws
 * and expires. Subclasses supply geometry, animations and decisions through the abstract hooks.
 */
package com.obvilio.game;

import com.obvilio.db.GameDatabase;
import com.obvilio.db.SkillInfo;
import com.obvilio.db.ItemRecord;
import com.obvilio.engine.EngineContext;
import com.obvilio.util.GraphicsUtil;
import javax.microedition.lcdui.Graphics;

/**
 * Each instance keeps its own combat state. The yOffsets table is static, shared by all units, and
 * filled once by the static initializer through initOffsets.
 */
public abstract class BattleUnit
{

	/**
	 * enterAttackState calls this instead of its phase switch when hasTarget is set, or when
	 * params[0] is 0.
	 */
	public abstract void tickActive();

	/**
	 * Gives cooldowns and statusTimers 14 entries each, matching the fixed 14-step loops in the
	 * cooldown helpers. All six actionQueue slots start null, so isQueueEmpty is true until
	 * enqueueAction runs.
	 */
	public BattleUnit(BattleScene scene)
	{
		kindAttack = 1;
		kindSkill = 2;
		kindGuard = 3;
		kindRecover = 4;
		kindMove = 5;
		kindDodge = 6;
		kindStun = 7;
		// One row of three flags; clearFlags writes only slotFlags[0][0].
		slotFlags = new int[1][3];
		actionQueue = new int[6][];
		battle = scene;
		cooldowns = new int[14];
		statusTimers = new int[14];
	}

	/**
	 * beginMove and beginStrike read these from the unit being aimed at as its destination x and
	 * y, in the same fixed-point units as posX and posY.
	 */
	protected abstract int getWidth();

	protected abstract int getHeight();

	protected abstract int getAttackX();

	protected abstract int getAttackY();

	protected abstract int getHitX();

	protected abstract int getHitY();

	/**
	 * applyItem stores the result in params[14] with the rest of the outgoing skill descriptor.
	 */
	protected abstract int computeAttackSpread();

	protected abstract void onAttackStart();

	protected abstract void onSkillStart();

	protected abstract void onEnterRecover();

	protected abstract void onLoadAssets();

	protected abstract void onFrameTick();

	protected abstract void drawExtra(Graphics g);

	protected abstract boolean hasSpecialState();

	/**
	 * pruneStunnedInRow keeps a row member only while this returns true.
	 */
	protected abstract boolean isHurt();

	protected abstract int getScoreValue();

	protected abstract int getExpValue();

	protected abstract int[] getDropList();

	protected abstract boolean isBoss();

	protected abstract String[][] getDialogLines(int i);

	protected abstract void onStop();

	protected abstract void onCleanup();

	/**
	 * abortAction calls this after handing the turn to the next actor.
	 */
	protected void notifyBattleStep()
	{
		battle.markDirtyChecked();
	}

	/**
	 * The column index doubles as an animation selector elsewhere: 0 is idle, 2 is death, 3 and 4
	 * are idle variants, 5 is recover, 7 is move, 8 is strike and 9 is return. Columns 6 to 9 are
	 * also copied into params[3..6].
	 */
	public final int lookupStat(int i)
	{
		return BalanceTable.growthTable[BalanceTable.classifyKind(actorType)][i];
	}

	/**
	 * Phase 4 makes tickPhase call tickAttackResult once the four-tick timer runs out.
	 */
	protected final void beginDelay()
	{
		params[0] = 4;
		timer = 4;
	}

	/**
	 * State 4 routes updateState to tickWaiting. cooldowns[0] = 1 makes hasCooldownLeft true until
	 * the next decayBuffs.
	 */
	protected final void beginAttack()
	{
		state = 4;
		params[0] = 2;
		setCooldown(0, 0, 1);
	}

	/**
	 * Builds a plain-attack descriptor with phase 0 and targeting kind 3. The receiver's
	 * applyIncoming reads params[9] as the block-roll input, params[11] as the base damage
	 * (negative knockback) and params[17] as a critical flag.
	 */
	protected final void captureParams()
	{
		title = NAMES[0];
		params[0] = 0;
		params[1] = 3;
		params[9] = getSpeed();
		params[11] = -knockback;
		params[18] = facing;
		int i = statusCode;
		// A successful roll on statusCode sets params[17] to 1. The receiver then skips its block
		// and dodge checks and scales the damage with scaleByOneAndHalf.
		params[17] = hasStatus(i) ? 1 : 0;
		params[3] = lookupStat(6);
		params[4] = lookupStat(7);
		params[5] = lookupStat(8);
		params[6] = lookupStat(9);
	}

	/**
	 * Writes the same values as captureParams but into savedParams. It also aims at the battle's
	 * current actor, so tickSubPhaseB step 0 hands savedParams straight to target.applyIncoming
	 * instead of starting an effect.
	 */
	protected final void snapshotParams()
	{
		savedParams[0] = 0;
		savedParams[1] = 3;
		savedParams[9] = getSpeed();
		savedParams[11] = -knockback;
		savedParams[18] = facing;
		int i = statusCode;
		savedParams[17] = hasStatus(i) ? 1 : 0;
		savedParams[3] = lookupStat(6);
		savedParams[4] = lookupStat(7);
		savedParams[5] = lookupStat(8);
		savedParams[6] = lookupStat(9);
		target = battle.actors[battle.actorIndex];
		hasTarget = true;
	}

	private final int getArmor()
	{
		return armor;
	}

	private final int getSpeed()
	{
		return speed;
	}

	public void clearPopup()
	{
		popupText = null;
		popupVisible = false;
	}

	/**
	 * 16 | 1 is Graphics.TOP | Graphics.HCENTER, so the name is centred on x 88 with its top at y
	 * 5. Nothing shows until tickSubPhase sets popupVisible.
	 */
	public void drawPopup(Graphics g)
	{
		if (popupText != null && popupVisible)
			GraphicsUtil.drawOutlinedText(g, popupText, 88, 5, 16 | 1, 0, 0xffffff);
	}

	/**
	 * Sets phase 1 with params[1] from getBase; dispatchKind later uses params[1] to pick targets.
	 * Damage is attackPower * ratio / 100, so 120 power at ratio 150 gives 180. For an unknown id
	 * only itemId changes and a blank line is printed.
	 */
	protected final void applyItem(int i, int j)
	{
		if (GameCanvas.checkFailed15())
			return;
		GameDatabase gamedatabase = GameDatabase.getInstance();
		itemId = i;
		SkillInfo skillInfo = gamedatabase.getItemInfo(i);
		if (skillInfo == null)
		{
			System.out.println();
			return;
		} else
		{
			int k = skillInfo.getBase();
			params[0] = 1;
			params[1] = k;
			params[12] = i;
			params[13] = (attackPower * skillInfo.getRatio()) / 100;
			params[14] = computeAttackSpread();
			popupText = skillInfo.getName();
			return;
		}
	}

	/**
	 * The record is used directly, so i must name an existing record. params[16] is read back both
	 * by the receiver's applySkillEffect and by tickPhase phase 3 through mapSkillId.
	 */
	protected final void applySkill(int i)
	{
		ItemRecord itemrecord = GameDatabase.getInstance().getItemRecord(i);
		int j = itemrecord.getValue();
		title = itemrecord.getTitle();
		params[0] = 3;
		params[1] = j;
		params[16] = i;
	}

	protected final void resetRow()
	{
		row = 0;
	}

	protected final void clearSlots()
	{
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < 3; j++)
				slots[i][j] = null;

		}

	}

	/**
	 * Walks down the rows while each row's lead shares the new unit's facing, then appends at the
	 * first free column. Example: A in row 0; B with A's facing opens row 1; C with the other
	 * facing stops at row 0 and lands in [0][1]. Neither loop checks bounds, so members must fit
	 * three rows of three.
	 */
	private final void insertIntoRow(BattleUnit battleunit)
	{
		BattleUnit abattleunit[][] = slots;
		int k = battleunit.getFacing();
		int i;
		for (i = 0; abattleunit[i][0] != null && abattleunit[i][0].getFacing() == k; i++);
		int j;
		for (j = 0; abattleunit[i][j] != null; j++);
		abattleunit[i][j] = battleunit;
	}

	/**
	 * Puts each member at the head of its own row. Three members fill the grid, one per row.
	 */
	private final void addToFirstColumn(BattleUnit battleunit)
	{
		BattleUnit abattleunit[][] = slots;
		int i;
		for (i = 0; abattleunit[i][0] != null; i++);
		abattleunit[i][0] = battleunit;
	}

	protected final void refillSlotsFront()
	{
		clearSlots();
		for (int i = 0; i < memberCount; i++)
			addToFirstColumn(members[i]);

	}

	protected final void refillSlotsBack()
	{
		clearSlots();
		for (int i = 0; i < memberCount; i++)
			insertIntoRow(members[i]);

	}

	/**
	 * Stops at the first row with no lead, so pickRandomRow only draws among contiguous filled
	 * rows from the top.
	 */
	protected final void countFilledRows()
	{
		int i;
		for (i = 0; i < 3 && slots[i][0] != null; i++);
		slotCount = i;
	}

	/**
	 * Nulls members of the current row that can no longer take a turn and reports whether any
	 * remain. If a lead is nulled, countFilledRows and insertIntoRow, which stop on a null
	 * column-0 entry, treat that row as empty.
	 */
	protected final boolean pruneInactiveInRow()
	{
		boolean flag = false;
		BattleUnit abattleunit[] = slots[row];
		for (int i = 0; i < 3 && abattleunit[i] != null; i++)
			if (abattleunit[i].canTakeTurn())
				flag = true;
			else
				abattleunit[i] = null;

		return flag;
	}

	protected final boolean pruneStunnedInRow()
	{
		boolean flag = false;
		BattleUnit abattleunit[] = slots[row];
		for (int i = 0; i < 3 && abattleunit[i] != null; i++)
			if (abattleunit[i].isHurt())
				flag = true;
			else
				abattleunit[i] = null;

		return flag;
	}

	/**
	 * Only states 2 and 4 advance here; states 0, 5 and 6 stay still until something else changes
	 * them.
	 */
	public final void updateState()
	{
		switch (state)
		{
		case 2: // '\002'
			tickInBattle();
			return;

		case 4: // '\004'
			tickWaiting();
			break;
		}
	}

	/**
	 * dispatchPhase must run first. It fills slots and row, which the attack branches
	 * (beginStrike, loadSkillParams) then read.
	 */
	public final void tickAndPrepare()
	{
		dispatchPhase();
		enterAttackState();
	}

	/**
	 * Decrements before testing. A timer of 4 fires on the fourth call; 0 or 1 fires on the first.
	 */
	public final boolean isTimerDone()
	{
		return --timer <= 0;
	}

	public final void syncPosition()
	{
		switch (params[0])
		{
		default:
			break;

		case 2: // '\002'
			posX = getHitY();
			posY = getHitX();
			break;

		case 4: // '\004'
			posX = getAttackX();
			posY = getAttackY();
			break;
		}
	}

	public final void resetToHome()
	{
		posX = homeX;
		posY = homeY;
		velX = 0;
		velY = 0;
	}

	/**
	 * Only phases 0, 1 and 3 re-target. Phases 2, 4 and 5 keep the previous slots and row.
	 */
	public final void dispatchPhase()
	{
		switch (params[0])
		{
		default:
			break;

		case 0: // '\0'
			dispatchKind();
			break;

		case 1: // '\001'
			dispatchKind();
			break;

		case 3: // '\003'
			dispatchKind();
			break;
		}
	}

	/**
	 * Kinds 2 and 4 regroup every member by facing. Kinds 1 and 3 keep the current row while a
	 * member still qualifies, and otherwise place one member per row. Any other kind leaves the
	 * grid as it was.
	 */
	public final void dispatchKind()
	{
		switch (params[1])
		{
		default:
			break;

		case 2: // '\002'
			runSkillBatch();
			break;

		case 4: // '\004'
			runSkillAlt();
			break;

		case 1: // '\001'
			runGuardAction();
			break;

		case 3: // '\003'
			runCounterAction();
			break;
		}
	}

	public final void runSkillBatch()
	{
		onAttackStart();
		refillSlotsBack();
		countFilledRows();
		pickRandomRow();
	}

	public final void runSkillAlt()
	{
		onSkillStart();
		refillSlotsBack();
		countFilledRows();
		pickRandomRow();
	}

	/**
	 * Re-targets only when pruning leaves the current row empty. Otherwise the surviving members
	 * stay the target.
	 */
	public final void runGuardAction()
	{
		if (pruneStunnedInRow())
		{
			return;
		} else
		{
			onAttackStart();
			refillSlotsFront();
			countFilledRows();
			pickRandomRow();
			return;
		}
	}

	public final void runCounterAction()
	{
		if (pruneInactiveInRow())
		{
			return;
		} else
		{
			onSkillStart();
			refillSlotsFront();
			countFilledRows();
			pickRandomRow();
			return;
		}
	}

	public final void pickRandomRow()
	{
		row = GraphicsUtil.randomInt(slotCount, true);
	}

	public void playHitAnim()
	{
		playAnimation(lookupStat(4));
	}

	/**
	 * Velocity is distance / timer so the unit arrives as the timer expires. For example, 30720
	 * units (30 px) over 10 ticks gives 3072 per tick; truncation can leave it just short. Ranged
	 * kinds stay in place. Sub-step 2 makes the next expiry call beginStrike.
	 */
	public void beginMove()
	{
		BattleUnit battleunit;
		if (hasTarget)
			battleunit = target;
		else
			battleunit = slots[row][0];
		timer = animator.getFrameCount(lookupStat(7)) + 3;
		if (!BalanceTable.isRangeKind(actorType))
		{
			velX = (battleunit.getWidth() - getDrawX()) / timer;
			velY = (battleunit.getHeight() - getPosY()) / timer;
		}
		playAnimation(lookupStat(7));
		params[2] = 2;
	}

	/**
	 * With timer 0 the next isTimerDone fires at once, so sub-step 4 finishes the action on the
	 * next tick.
	 */
	public void beginReturn()
	{
		params[2] = 4;
		timer = 0;
		playAnimation(lookupStat(9));
	}

	public void beginRetreat()
	{
		playAnimation(lookupStat(5));
		timer = animator.getFrameCount(lookupStat(5));
	}

	/**
	 * Sub-step 0 makes the next expiry deliver the hit in tickSubPhaseB. The effect velocity aims
	 * at the current row's lead over the strike animation's length.
	 */
	protected void beginStrike()
	{
		params[2] = 0;
		timer = animator.getFrameCount(lookupStat(8));
		switch (actorType)
		{
		default:
			break;

		case 66: // 'B'
			loadEffect(66, 4, 0);
			break;
		}
		setEffectVelocity((slots[row][0].getWidth() - getDrawX()) / timer, (slots[row][0].getHeight() - getPosY()) / timer);
		playAnimation(lookupStat(8));
	}

	/**
	 * State 2 makes updateState run tickInBattle from now on. A set target overrides the phase
	 * switch.
	 */
	protected void enterAttackState()
	{
		state = 2;
		if (hasTarget)
		{
			tickActive();
			return;
		}
		switch (params[0])
		{
		default:
			break;

		case 0: // '\0'
			tickActive();
			break;

		// Listed special items wait 10 ticks at sub-step 3, where tickSubPhase pays the costs
		// later. All other items pay at once.
		case 1: // '\001'
			if (isSpecialSkill())
			{
				timer = 10;
				params[2] = 3;
				return;
			}
			applyDamageCost();
			break;

		case 2: // '\002'
			playHitAnim();
			break;

		case 4: // '\004'
			tickIdle();
			break;

		case 3: // '\003'
			beginRetreat();
			break;
		}
	}

	/**
	 * Tests the item id that applyItem wrote into params[12].
	 */
	public boolean isSpecialSkill()
	{
		switch (params[12])
		{
		case 3:
		case 4:
		case 14:
		case 21:
		case 27:
		case 28:
		case 41:
		case 47:
		case 48:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 80:
		case 81:
		case 85:
		case 86:
		case 87:
		case 88:
		case 89:
			return true;

		default:
			return false;
		}
	}

	public abstract void tickIdle();

	/**
	 * Acts only when the timer expires. Afterwards the unit returns to idle unless the phase left
	 * it in state 6, 2 or 5.
	 */
	private final void tickInBattle()
	{
		if (isTimerDone())
		{
			tickPhase();
			if (!isDying() && !isAttacking() && !isStunned())
				resolveNextState();
		}
	}

	/**
	 * The target route and phase 0 run the move sequence through tickSubPhaseB: sub-steps 1, 2, 0,
	 * 4. Phase 1 uses tickSubPhase. Phase 3 maps the record id to an effect id and starts it.
	 */
	private final void tickPhase()
	{
		if (hasTarget)
		{
			tickSubPhaseB();
		} else
		{
			switch (params[0])
			{
			default:
				break;

			case 0: // '\0'
				tickSubPhaseB();
				break;

			case 1: // '\001'
				tickSubPhase();
				break;

			case 3: // '\003'
				itemId = mapSkillId(params[16]);
				loadSkillParams();
				resolveNextState();
				break;

			case 4: // '\004'
				tickAttackResult();
				break;
			}
			// Phase 5 makes isNotHalted false, so canAttack reports false until a new action
			// rewrites params[0].
			if (!isAttacking() && !hasCooldownLeft() && !isStunned())
				params[0] = 5;
			// While the battle is paused, a unit whose animator reports side 1 is forced home to
			// the halted idle state.
			if (battle.paused && animator.getSide() == 1)
			{
				params[0] = 5;
				params[2] = 4;
				resetMotion();
				resolveNextState();
			}
		}
	}

	/**
	 * 10240 is 10 pixels per tick in fixed point. Side below 3 recoils left unless paused; side 3
	 * and up recoils right. Each of the mp, rage and money costs is paid only if affordable; one
	 * that cannot be paid is skipped, not refused.
	 */
	public void applyDamageCost()
	{
		int i = params[12];
		timer = 1;
		if (animator.getSide() < 3)
		{
			if (!battle.paused)
			{
				velX = -10240;
				velY = -10240;
			}
		} else
		{
			velX = 10240;
			velY = 10240;
		}
		params[2] = 1;
		SkillInfo skillInfo = GameDatabase.getInstance().getItemInfo(i);
		if (mp >= skillInfo.getMpCost())
			mp -= skillInfo.getMpCost();
		if (rage >= skillInfo.getRageCost())
			rage -= skillInfo.getRageCost();
		if (GameData.getWallet().getMoney() >= skillInfo.getMoneyCost())
			GameData.getWallet().spend(skillInfo.getMoneyCost());
	}

	/**
	 * Sub-step 2 makes the next expiry call endWait. Nothing resets timer here, so the next
	 * isTimerDone fires at once.
	 */
	protected void resetVelocity()
	{
		velX = 0;
		velY = 0;
		params[2] = 2;
		playAnimation(lookupStat(5));
	}

	protected void endWait()
	{
		params[2] = 0;
	}

	/**
	 * Special items hold sub-step 4 for 10 ticks; others keep the expired timer and move on next
	 * tick. tickSubPhase calls loadSkillParams just before this, which zeroes params[15].
	 */
	protected void beginCounter()
	{
		if (isSpecialSkill())
			timer = 10;
		params[2] = 4;
		switch (params[15])
		{
		default:
			break;

		case 3: // '\003'
			battle.ready = false;
			break;

		case 7: // '\007'
			timer = 0;
			break;
		}
	}

	/**
	 * Sub-steps run 3 (special items only), 1, 2, 0, and stop at 4, which this switch does not
	 * handle. The popup becomes visible after the costs are paid.
	 */
	protected void tickSubPhase()
	{
		switch (params[2])
		{
		default:
			break;

		case 0: // '\0'
			loadSkillParams();
			beginCounter();
			break;

		case 1: // '\001'
			resetVelocity();
			popupVisible = true;
			break;

		case 2: // '\002'
			endWait();
			break;

		case 3: // '\003'
			applyDamageCost();
			popupVisible = true;
			break;
		}
	}

	private final void tickSubPhaseB()
	{
		switch (params[2])
		{
		default:
			break;

		case 0: // '\0'
			// With a target, savedParams are applied to it directly and the unit snaps home.
			// Without one, itemId -1 makes loadSkillParams clear effects[4] before starting the
			// effect.
			if (hasTarget)
			{
				target.applyIncoming(savedParams);
				resetToHome();
			} else
			{
				itemId = -1;
				loadSkillParams();
			}
			beginReturn();
			break;

		case 1: // '\001'
			beginMove();
			break;

		case 2: // '\002'
			resetMotion();
			beginStrike();
			break;

		case 4: // '\004'
			// Clearing hasTarget here means the next action goes back to the phase-based route
			// unless snapshotParams runs again.
			if (hasTarget)
				hasTarget = false;
			stopEffect();
			resolveNextState();
			break;
		}
	}

	protected void resetMotion()
	{
		velX = 0;
		velY = 0;
	}

	/**
	 * Example: 18 lies in 17..20, so it maps to 10. Ids outside the listed values give -1, which
	 * loadSkillParams sends to its default case.
	 */
	protected final int mapSkillId(int i)
	{
		if (i >= 1 && i <= 16)
			return 7;
		if (i >= 17 && i <= 20)
			return 10;
		switch (i)
		{
		case 21: // '\025'
			return 5;

		case 22: // '\026'
			return 17;

		case 23: // '\027'
			return 13;

		case 24: // '\030'
			return 11;

		case 25: // '\031'
			return 15;

		case 26: // '\032'
			return 6;

		case 27: // '\033'
			return 12;

		case 28: // '\034'
			return 18;

		case 29: // '\035'
			return 16;

		case 30: // '\036'
			return 14;
		}
		return -1;
	}

	/**
	 * Fills params[7], params[8], params[19], params[20] and effects[4] per effect id. Entries a
	 * case does not write keep their earlier values.
	 */
	protected final void loadSkillParams()
	{
		if (itemId < 0)
		{
			effects[4] = 0;
			effects[10] = 0;
		}
		params[15] = 0;
		effects[10] = 0;
		switch (itemId)
		{
		case 1: // '\001'
			params[7] = 107;
			params[8] = 12;
			params[19] = 76;
			params[20] = -90;
			effects[4] = 1;
			break;

		case 2: // '\002'
		case 45: // '-'
			effects[4] = 101;
			break;

		case 3: // '\003'
		case 46: // '.'
			params[7] = 107;
			params[8] = 3;
			effects[4] = 102;
			break;

		case 4: // '\004'
		case 47: // '/'
			effects[4] = 103;
			break;

		case 5: // '\005'
		case 29: // '\035'
			params[7] = 101;
			params[8] = 3;
			params[19] = 0;
			params[20] = -100;
			effects[4] = 1;
			break;

		case 6: // '\006'
		case 30: // '\036'
			params[7] = 101;
			params[8] = 3;
			params[19] = 0;
			params[20] = -100;
			effects[4] = 3;
			break;

		case 7: // '\007'
		case 8: // '\b'
		case 48: // '0'
			params[7] = 105;
			params[8] = 35;
			effects[4] = 104;
			effects[13] = 0;
			break;

		case 9: // '\t'
		case 49: // '1'
			params[7] = 105;
			params[8] = 35;
			effects[4] = 104;
			effects[13] = 0;
			break;

		case 10: // '\n'
		case 50: // '2'
			params[7] = 105;
			params[8] = 35;
			effects[4] = 113;
			effects[13] = 0;
			break;

		case 11: // '\013'
		case 21: // '\025'
		case 51: // '3'
			params[7] = 102;
			params[8] = 1;
			params[19] = 0;
			params[20] = 0;
			effects[4] = 1;
			break;

		case 12: // '\f'
		case 22: // '\026'
		case 52: // '4'
			params[7] = 102;
			params[8] = 1;
			params[19] = 0;
			params[20] = 0;
			effects[4] = 3;
			break;

		case 13: // '\r'
		case 23: // '\027'
		case 53: // '5'
			params[7] = 101;
			params[8] = 0;
			params[19] = 0;
			params[20] = -70;
			effects[4] = 1;
			break;

		case 14: // '\016'
		case 24: // '\030'
		case 54: // '6'
			params[7] = 101;
			params[8] = 0;
			params[19] = 0;
			params[20] = -70;
			effects[4] = 3;
			break;

		case 15: // '\017'
		case 25: // '\031'
		case 55: // '7'
			params[7] = 102;
			params[8] = 14;
			params[19] = 0;
			params[20] = -100;
			effects[4] = 1;
			break;

		case 16: // '\020'
		case 26: // '\032'
		case 56: // '8'
			params[7] = 102;
			params[8] = 14;
			params[19] = 0;
			params[20] = -100;
			effects[4] = 3;
			break;

		case 17: // '\021'
		case 27: // '\033'
		case 57: // '9'
			params[7] = 105;
			params[8] = 34;
			effects[4] = 117;
			break;

		case 18: // '\022'
		case 28: // '\034'
		case 58: // ':'
			params[7] = 105;
			params[8] = 34;
			effects[4] = 118;
			break;

		case 19: // '\023'
		case 59: // ';'
			params[7] = 105;
			params[8] = 43;
			effects[4] = 114;
			break;

		case 20: // '\024'
		case 60: // '<'
			params[7] = 105;
			params[8] = 42;
			effects[4] = 114;
			break;

		case 31: // '\037'
			params[7] = 107;
			effects[4] = 121;
			break;

		case 32: // ' '
			params[7] = 90;
			params[8] = 0;
			effects[4] = 105;
			effects[13] = 0;
			break;

		case 33: // '!'
			params[7] = 92;
			params[8] = 6;
			effects[4] = 106;
			break;

		case 34: // '"'
			params[7] = 105;
			params[8] = 42;
			effects[4] = 122;
			break;

		case 35: // '#'
			params[7] = 90;
			params[8] = 0;
			effects[4] = 105;
			effects[13] = 0;
			break;

		case 36: // '$'
			params[7] = 92;
			params[8] = 4;
			effects[4] = 123;
			effects[13] = 0;
			break;

		case 37: // '%'
			params[7] = 92;
			params[8] = 8;
			effects[4] = 124;
			effects[13] = 0;
			break;

		case 38: // '&'
			params[7] = 66;
			params[8] = 7;
			effects[4] = 124;
			break;

		case 39: // '\''
		case 61: // '='
			params[7] = 105;
			params[8] = 40;
			effects[4] = 115;
			break;

		case 40: // '('
		case 62: // '>'
			params[7] = 102;
			params[8] = 2;
			effects[4] = 116;
			break;

		case 42: // '*'
			params[7] = 92;
			params[8] = 4;
			effects[4] = 123;
			effects[13] = 0;
			break;

		case 43: // '+'
		case 63: // '?'
		case 66: // 'B'
			params[7] = 101;
			params[8] = 3;
			params[19] = 0;
			params[20] = -100;
			effects[4] = 4;
			break;

		case 44: // ','
		case 69: // 'E'
			params[7] = 101;
			params[8] = 0;
			params[19] = 0;
			params[20] = -70;
			effects[4] = 4;
			break;

		case 64: // '@'
		case 67: // 'C'
			params[7] = 102;
			params[8] = 1;
			params[19] = 0;
			params[20] = 0;
			effects[4] = 4;
			break;

		case 65: // 'A'
			params[7] = 102;
			params[8] = 6;
			effects[4] = 112;
			break;

		case 68: // 'D'
			params[7] = 105;
			effects[4] = 120;
			break;

		default:
			effects[4] = 0;
			break;
		}
		GameCanvas gamecanvas = battle.getScreenManager();
		// sharedParams is static, so every unit passes the same buffer. The next loadSkillParams
		// call from any unit overwrites what startEffect received.
		System.arraycopy(params, 0, sharedParams, 0, params.length);
		gamecanvas.startEffect(effects, sharedParams, this, slots[row]);
	}

	/**
	 * shouldRecover decides between state 6 with the subclass hook and abortAction, which ends the
	 * turn.
	 */
	private final void tickAttackResult()
	{
		if (shouldRecover())
		{
			enterRecover();
			onEnterRecover();
		} else
		{
			abortAction();
		}
	}

	protected void haltMotion()
	{
		velX = 0;
		velY = 0;
	}

	public abstract boolean shouldRecover();

	private final void enterRecover()
	{
		state = 6;
	}

	/**
	 * tickWaiting holds state 4 for eight ticks while the hit animation plays.
	 */
	private final void enterDefend()
	{
		state = 4;
		timer = 8;
		playAnimation(lookupStat(4));
	}

	/**
	 * Picks the idle animation in priority order: column 4 while cooldowns[0] runs, column 3 when
	 * canRetaliate, and column 0 otherwise.
	 */
	protected void resolveNextState()
	{
		if (GameCanvas.checkFailed15())
			return;
		state = 0;
		if (hasCooldownLeft())
		{
			playAnimation(lookupStat(4));
			return;
		}
		if (canRetaliate())
		{
			playAnimation(lookupStat(3));
			return;
		} else
		{
			playAnimation(lookupStat(0));
			return;
		}
	}

	protected abstract boolean canRetaliate();

	/**
	 * With a target, the unit starts its attack and queues a kind-2 entry. drawEffectFrame draws
	 * nothing for kind 2, but the entry still holds a slot for five frames and lifts later
	 * entries.
	 */
	private final void tickWaiting()
	{
		if (isTimerDone())
			if (hasTarget)
			{
				tickAndPrepare();
				int ai[] = new int[6];
				ai[1] = 2;
				enqueueAction(ai);
			} else
			{
				resolveNextState();
				resetToHome();
			}
	}

	public final int getLevel()
	{
		return level;
	}

	/**
	 * True in states 5 and 6, while cooldowns[0] runs, or when idle in state 0.
	 */
	public final boolean isActionable()
	{
		if (!isFree())
			return true;
		if (hasCooldownLeft())
			return true;
		return isIdleState();
	}

	private final boolean isIdleState()
	{
		return state == 0;
	}

	private final void clearFlags()
	{
		if (GameCanvas.checkFailed15())
			return;
		for (int i = 0; i < 1; i++)
			slotFlags[i][0] = -1;

	}

	/**
	 * i[0] is the sender's phase: 0 from captureParams, 1 from applyItem, 3 from applySkill. Any
	 * other phase is ignored.
	 */
	public final void dispatchEvent(int i[])
	{
		switch (i[0])
		{
		case 0: // '\0'
			applyIncoming(i);
			break;

		case 3: // '\003'
			applySkillEffect(i);
			break;

		case 1: // '\001'
			applyMagic(i);
			break;
		}
	}

	/**
	 * A non-negative amount returns the unit to idle. On lethal damage, side below 3 dies at once;
	 * higher sides drift left at 2 px per tick (-2048) for four ticks. A survivor gets
	 * onDefeatTick.
	 */
	private final void applyAftermath(int i)
	{
		if (i >= 0)
		{
			resolveNextState();
			return;
		}
		if (hp <= 0)
		{
			if (animator.getSide() < 3)
			{
				enterDeath();
			} else
			{
				timer = 4;
				velX = -2048;
			}
		} else
		{
			onDefeatTick();
		}
	}

	public abstract void onDefeatTick();

	/**
	 * Damage is min(0, l + defense), so armour never heals. With -30 and defense 10 the unit takes
	 * -20; with -5 it takes 0. Clearing i[17] writes into the sender's array, so a reused array
	 * carries the critical flag only once.
	 */
	private final void applyIncoming(int i[])
	{
		int j = i[9];
		int k = getArmor();
		int l = i[11];
		BalanceTable balancetable = BalanceTable.getInstance();
		if (i[17] == 0)
		{
			if (balancetable.rollBelow(j, false))
			{
				enterBlock();
				return;
			}
			if (canUseSkill(k))
			{
				enterDodge();
				return;
			}
		} else
		{
			i[17] = 0;
			l = balancetable.scaleByOneAndHalf(l);
		}
		int i1 = Math.min(0, l + defense);
		// While cooldowns[0] runs, applyKnockback halves the damage and sends the unit into state
		// 4.
		if (hasCooldownLeft())
		{
			applyKnockback(false, i1);
			return;
		}
		if (i1 < 0)
			playKnockdown();
		queueEvent(0, 0, i1);
		changeHp(i1);
		applyAftermath(i1);
	}

	/**
	 * The acting unit gains 10 rage and the hit unit gains 5, each clamped to its own maximum.
	 */
	public void playKnockdown()
	{
		battle.actors[battle.actorIndex].addRage(10);
		addRage(5);
	}

	abstract boolean canUseSkill(int i);

	/**
	 * Division truncates toward zero: -15 becomes -7 and -1 becomes 0. In the second case no rage
	 * is awarded and applyAftermath returns to idle.
	 */
	public void applyKnockback(boolean flag, int i)
	{
		int j = i / 2;
		if (j < 0)
			playKnockdown();
		changeHp(j);
		enterRest();
		queueEvent(0, 0, j);
		applyAftermath(j);
	}

	public void enterRest()
	{
		state = 4;
		timer = 0;
	}

	private final boolean hasStatus(int i)
	{
		return BalanceTable.getInstance().rollUnder(i, false);
	}

	public void enterBlock()
	{
		state = 4;
		timer = 0;
		int ai[] = new int[6];
		ai[1] = 0;
		enqueueAction(ai);
	}

	private final void enterDodge()
	{
		enterDefend();
		int ai[] = new int[6];
		ai[1] = 1;
		enqueueAction(ai);
	}

	/**
	 * Entries start at frame j (0 from every caller here) and count up to 5. Kind 0 shows damage
	 * as 5 when k <= 0 and as 6 otherwise. Kinds 1 and 2 become 7 and 8.
	 */
	private final void queueEvent(int i, int j, int k)
	{
		int ai[] = new int[5];
		ai[0] = j;
		ai[3] = k;
		switch (i)
		{
		case 0: // '\0'
			ai[1] = k <= 0 ? 5 : 6;
			break;

		case 1: // '\001'
			ai[1] = 7;
			break;

		case 2: // '\002'
			ai[1] = 8;
			break;
		}
		enqueueAction(ai);
	}

	/**
	 * Units in state 5 ignore magic. Kind 10 goes to onHit with ratio plus bonus; kind 11 deals
	 * that sum as damage. For example, ratio 20 with bonus 15 takes 35 hp.
	 */
	private final void applyMagic(int i[])
	{
		SkillInfo skillInfo = GameDatabase.getInstance().getItemInfo(i[12]);
		int j = skillInfo.getKind();
		int l = skillInfo.getRatio() + i[13];
		if (isStunned())
			return;
		if (isRangedSkill(j))
		{
			setCooldown(j, skillInfo.getRatio(), 1);
			return;
		}
		if (isAreaSkill(j))
		{
			rollEffect(j, 100, skillInfo.getRatio(), 1);
			return;
		}
		if (isHealSkill(j))
		{
			onHit(j, 100, l);
			return;
		}
		if (isBuffSkill(j))
		{
			int i1 = -l;
			queueEvent(0, 0, i1);
			changeHp(i1);
			applyAftermath(i1);
		}
	}

	/**
	 * Kind 10 takes the restore branch in applyMagic and applySkillEffect.
	 */
	public boolean isHealSkill(int i)
	{
		switch (i)
		{
		default:
			return false;

		case 10: // '\n'
			return true;
		}
	}

	public boolean isBuffSkill(int i)
	{
		switch (i)
		{
		default:
			return false;

		case 11: // '\013'
			return true;
		}
	}

	public boolean isRangedSkill(int i)
	{
		switch (i)
		{
		default:
			return false;
		}
	}

	public boolean isAreaSkill(int i)
	{
		switch (i)
		{
		default:
			return false;
		}
	}

	/**
	 * Kind 9 is the branch in applySkillEffect that acts on units in state 5.
	 */
	public boolean isSummonSkill(int i)
	{
		switch (i)
		{
		default:
			return false;

		case 9: // '\t'
			return true;
		}
	}

	/**
	 * Amounts up to 10 are tenths of maxHp, so 3 with maxHp 200 restores 60. Kinds 9 and 10
	 * restore hp capped at maxHp and return to idle. Kind 11 drains k with a j percent chance.
	 */
	public void onHit(int i, int j, int k)
	{
		if (GameCanvas.checkFailed8())
			return;
		if (k == 0)
			return;
		if (k <= 10)
			k = (maxHp * k) / 10;
		switch (i)
		{
		default:
			break;

		case 9: // '\t'
		case 10: // '\n'
			if (hp + k > maxHp)
				k = maxHp - hp;
			changeHp(k);
			queueEvent(0, 0, k);
			resolveNextState();
			break;

		case 11: // '\013'
			if (GraphicsUtil.randomInt(100, true) > j)
				return;
			changeHp(-k);
			queueEvent(0, 0, k);
			break;
		}
	}

	/**
	 * Restores mp only for kind 10. Values up to 10 are tenths of maxMp, and the result is capped
	 * so mp never passes maxMp.
	 */
	public void onHeal(int i, int j)
	{
		if (j == 0)
			return;
		if (j <= 10)
			j = (maxMp * j) / 10;
		switch (i)
		{
		default:
			break;

		case 10: // '\n'
			if (mp + j > maxMp)
				j = maxMp - mp;
			changeMp(j);
			queueEvent(1, 0, j);
			break;
		}
	}

	/**
	 * Clears every cooldown, then restarts the unit halted in state 0 with an empty popup queue.
	 */
	private final void finishEvent()
	{
		clearCooldowns();
		enterStart();
		resolveNextState();
	}

	private final void applySkillEffect(int i[])
	{
		ItemRecord itemrecord = GameDatabase.getInstance().getItemRecord(i[16]);
		int j = itemrecord.getKind();
		int k = itemrecord.getPower();
		int l = itemrecord.getDuration();
		int i1 = itemrecord.getCost();
		// Revival: kind 9 applies only to units in state 5. It restores hp by duration and mp by
		// cost, then resets the unit through finishEvent.
		if (isSummonSkill(j))
		{
			if (!isStunned())
				return;
			onHit(j, 100, l);
			onHeal(j, i1);
			finishEvent();
			return;
		}
		if (isStunned())
			return;
		if (isRangedSkill(j))
		{
			setCooldown(j, k, 1);
			return;
		}
		if (isAreaSkill(j))
		{
			rollEffect(j, 100, k, 1);
			return;
		}
		if (isHealSkill(j))
		{
			onHit(j, 100, l);
			onHeal(j, i1);
			applyAftermath(l);
			return;
		}
		if (isBuffSkill(j))
		{
			int j1 = -k;
			queueEvent(0, 0, j1);
			changeHp(j1);
			applyAftermath(j1);
		}
	}

	/**
	 * State 5 is the value isStunned tests. It also makes render draw renderBody instead of the
	 * animated sprite.
	 */
	private final void enterDeath()
	{
		state = 5;
		hp = 0;
		rage = 0;
		playAnimation(lookupStat(2));
		onCleanup();
	}

	public final boolean isDying()
	{
		return state == 6;
	}

	public final boolean isStunned()
	{
		return state == 5;
	}

	public final boolean isFree()
	{
		return !isStunned() && !isDying();
	}

	/**
	 * isFrozen is always false here, so this reduces to being out of states 5 and 6 with a phase
	 * other than 5.
	 */
	public final boolean canAttack()
	{
		return isFree() && !isFrozen() && isNotHalted();
	}

	public boolean canAct()
	{
		return true;
	}

	protected final boolean isNotHalted()
	{
		return params[0] != 5;
	}

	public final boolean isFrozen()
	{
		return false;
	}

	public final boolean hasCooldownLeft()
	{
		return cooldowns[0] > 0;
	}

	public final boolean canMove()
	{
		return isFree() && !isFrozen();
	}

	public final boolean canAttackNow()
	{
		return isFree();
	}

	public final boolean canTakeTurn()
	{
		return isFree();
	}

	/**
	 * animator.draw receives the full id, but frame counts use only its low 16 bits. For example,
	 * 0x10003 counts frames of animation 3.
	 */
	protected final void setAnimation(int i)
	{
		if (animator == null)
			return;
		animId = i;
		int j = 65535 & i;
		frameIndex = 0;
		frameCount = animator.getFrameCount(j);
		animIndex = j;
	}

	/**
	 * Moves by velocity each frame and loops the animation back to frame 0 after the last frame.
	 */
	public final void advanceMove()
	{
		posX += velX;
		posY += velY;
		frameIndex++;
		if (isAnimDone())
			frameIndex = 0;
	}

	public final boolean isAnimDone()
	{
		return frameIndex >= frameCount;
	}

	public final void advanceFrame()
	{
		advanceMove();
	}

	/**
	 * The same offset i is added to both pixel coordinates. The effect and the popup queue are
	 * drawn after the body.
	 */
	public void render(Graphics g, int i)
	{
		// positions are fixed point with 10 fractional bits
		int j = (posX >> 10) + i;
		int k = (posY >> 10) + i;
		if (isStunned())
			renderBody(g, j, k);
		else
			renderSprite(g, j, k);
		renderEffect(g);
		drawQueue(g);
	}

	protected abstract void renderBody(Graphics g, int i, int j);

	/**
	 * A failing draw is printed and swallowed, so the popup is still drawn after it.
	 */
	private final void renderSprite(Graphics g, int i, int j)
	{
		try
		{
			if (animator == null)
				return;
			if (animator.getSide() == 1 && GraphicsUtil.getFirstStat() > 50)
				animator.draw(g, i, j, animId, frameIndex, 0);
			else
				animator.draw(g, i, j, animId, frameIndex, drawOffset);
		} catch (Exception exception)
		{
			exception.printStackTrace();
		}
		renderPopup(g);
	}

	public final int getDrawPosY()
	{
		if (GameCanvas.checkFailed15())
			return 0;
		else
			return getPosY();
	}

	public final void renderOverlay(Graphics g)
	{
		if (GameCanvas.checkFailed15())
		{
			return;
		} else
		{
			isAttacking();
			return;
		}
	}

	public final boolean isAttacking()
	{
		return state == 2;
	}

	private final void renderPopup(Graphics g)
	{
		drawPopup(g);
	}

	public final int getMaxHp()
	{
		return maxHp;
	}

	/**
	 * Damage gains an extra i * r / 100, with r from GraphicsUtil.randomInt(11, false); r = 10
	 * turns -50 into -55. The result is clamped to 0..maxHp.
	 */
	protected void changeHp(int i)
	{
		if (GameCanvas.checkFailed15())
			return;
		if (i >= 0)
			hp += i;
		else
			hp += i + (i * GraphicsUtil.randomInt(11, false)) / 100;
		hp = Math.max(0, hp);
		hp = Math.min(maxHp, hp);
	}

	public final int getHp()
	{
		return hp;
	}

	public final int getMp()
	{
		return mp;
	}

	public final int getMaxMp()
	{
		return maxMp;
	}

	private void changeMp(int i)
	{
		mp += i;
		mp = Math.max(0, mp);
		mp = Math.min(maxMp, mp);
	}

	public final int getRage()
	{
		return rage;
	}

	public final int getMaxRage()
	{
		return maxRage;
	}

	private void addRage(int i)
	{
		rage += i;
		rage = Math.max(0, rage);
		rage = Math.min(maxRage, rage);
	}

	public int getShakeX()
	{
		return shakeX;
	}

	public void startShake(int i, int j)
	{
		shakeTimer = i;
		shakeAmp = j;
	}

	/**
	 * Each tick flips the sign while the counter stays at 0 or above. startShake(3, 4) gives +4,
	 * -4, +4, -4, then shakeX and shakeAmp go to 0.
	 */
	public void updateShake()
	{
		if (GameCanvas.checkFailed8())
			return;
		if (shakeTimer >= 0)
		{
			if ((--shakeTimer & 1) == 0)
				shakeX = shakeAmp;
			else
				shakeX = -shakeAmp;
		} else
		{
			shakeX = 0;
			shakeAmp = 0;
		}
	}

	/**
	 * With shakeTimer at 0, the next updateShake still swings once to -shakeAmp before the
	 * following one clears it.
	 */
	public final void stopShake()
	{
		shakeTimer = 0;
		shakeX = 0;
	}

	protected final int getFacing()
	{
		return facing;
	}

	public final void setTeam(int i)
	{
		team = i;
	}

	/**
	 * ai holds pixel x, pixel y and facing. Positions are shifted into fixed point, and the unit
	 * starts halted in phase 5 with no queued popups.
	 */
	protected final void enterSpawn(int ai[])
	{
		homeX = ai[0] << 10;
		homeY = ai[1] << 10;
		posX = homeX;
		posY = homeY;
		facing = ai[2];
		state = 0;
		playAnimation(lookupStat(0));
		resetCooldownsAndFlags();
		clearQueue();
		params[0] = 5;
		clearFlags();
	}

	protected final void enterStart()
	{
		state = 0;
		playAnimation(lookupStat(0));
		resetCooldownsAndFlags();
		clearQueue();
		params[0] = 5;
		clearFlags();
	}

	private final void clearCooldowns()
	{
		for (int i = 0; i < 14; i++)
			cooldowns[i] = 0;

	}

	/**
	 * Only index 0 stores a value, and it stores the count k. Every other index is ignored.
	 */
	private final void setCooldown(int i, int j, int k)
	{
		switch (i)
		{
		case 0: // '\0'
			cooldowns[i] = k;
			break;

		default:
			break;
		}
	}

	private final void rollEffect(int i, int j, int k, int l)
	{
		if (GameCanvas.checkFailed8())
			return;
		if (GraphicsUtil.randomInt(100, true) > j)
			return;
		switch (i)
		{
		default:
			return;
		}
	}

	private final void resetCooldownsAndFlags()
	{
		for (int i = 0; i < 14; i++)
			cooldowns[i] = 0;

	}

	public final void tickStatus()
	{
		updateBuffs();
	}

	/**
	 * Every running entry is ticked before any entry decays. An entry reaching 0 calls
	 * onBuffExpire, so cooldowns[0] from beginAttack expires after one tickStatus.
	 */
	private final void updateBuffs()
	{
		for (int i = 0; i < 14; i++)
			if (cooldowns[i] > 0)
				onBuffTick(i);

		decayBuffs();
	}

	private final void decayBuffs()
	{
		for (int i = 0; i < 14; i++)
			if (cooldowns[i] > 0)
				if (--cooldowns[i] == 0)
					onBuffExpire(i);

	}

	private final void onBuffTick(int i)
	{
	}

	protected abstract void onBuffExpire(int i);

	/**
	 * Accumulates a -5 step, giving -5, -10, -15, -20, -25. Floating numbers rise 5 px per frame
	 * over their five frames.
	 */
	private static final void initOffsets()
	{
		int i = 0;
		int j = -5;
		for (int k = 0; k < 5; k++)
		{
			i += j;
			yOffsets[k] = i;
		}

	}

	/**
	 * The head always overwrites its slot, even while an earlier entry there is still on screen.
	 * After six entries it wraps to 0.
	 */
	protected final void enqueueAction(int ai[])
	{
		actionQueue[queueHead] = ai;
		if (++queueHead >= 6)
			queueHead = 0;
	}

	protected final void resetDrawStep()
	{
		hitAnimStep = 0;
	}

	private final void clearQueue()
	{
		for (int i = 0; i < 6; i++)
			actionQueue[i] = null;

		queueHead = 0;
	}

	public final boolean isQueueEmpty()
	{
		int i;
		for (i = 0; i < 6 && actionQueue[i] == null; i++);
		if (i >= 6)
			return true;
		else
			return false;
	}

	/**
	 * Starts at the head, the oldest slot, and visits all six once. Older entries draw first, and
	 * each later one stacks 14 px higher through hitAnimStep.
	 */
	private final void drawQueue(Graphics g)
	{
		resetDrawStep();
		int i = queueHead;
		do
		{
			drawQueued(g, i);
			if (++i >= 6)
				i = 0;
		} while (i != queueHead);
	}

	/**
	 * A negative counter is a start delay that counts up without drawing. After the fifth drawn
	 * frame the entry is removed; if hp is 0 by then, the unit dies and runs its cleanup hook
	 * again.
	 */
	private final void drawQueued(Graphics g, int i)
	{
		int ai[][] = actionQueue;
		if (ai[i] == null)
			return;
		if (ai[i][0] < 0)
		{
			ai[i][0]++;
			return;
		}
		drawEffectFrame(g, ai[i]);
		hitAnimStep++;
		if (++ai[i][0] >= 5)
		{
			if (ai[i] != null && hp <= 0)
			{
				enterDeath();
				onCleanup();
			}
			ai[i] = null;
		}
	}

	/**
	 * Kinds 0 and 1 are the block and dodge icons. 4 and 5, 6, and 7 and 8 draw the value with
	 * number styles 1, 2 and 0.
	 */
	private final void drawEffectFrame(Graphics g, int i[])
	{
		int j = calcXOffset(i[3]);
		int k = calcYOffset(i[0]) - hitAnimStep * 14;
		switch (i[1])
		{
		case 0: // '\0'
			GraphicsUtil.drawStatusIcon(g, j, k, 0);
			break;

		case 1: // '\001'
			GraphicsUtil.drawStatusIcon(g, j, k, 1);
			break;

		case 4: // '\004'
		case 5: // '\005'
			GraphicsUtil.drawSignedNumber(g, j, k, i[3], 0, 1);
			break;

		case 6: // '\006'
			GraphicsUtil.drawSignedNumber(g, j, k, i[3], 0, 2);
			break;

		case 7: // '\007'
			GraphicsUtil.drawSignedNumber(g, j, k, i[3], 0, 0);
			break;

		case 8: // '\b'
			GraphicsUtil.drawSignedNumber(g, j, k, i[3], 0, 0);
			break;

		default:
			break;
		}
	}

	/**
	 * This counts the digits of |i| in GraphicsUtil.numberBase and shifts by half the drawn width. With
	 * radix 10, -123 has 3 digits. Zero counts as 0 digits.
	 */
	private final int calcXOffset(int i)
	{
		int j = 0;
		int k = i > 0 ? i : -i;
		for (; k > 0; j++)
			k /= GraphicsUtil.numberBase;

		return (posX >> 10) + (GraphicsUtil.signedDigitSpacing * j) / 2;
	}

	/**
	 * i is the entry's frame counter, which is 0 to 4 here because negative counters return before
	 * drawing.
	 */
	private final int calcYOffset(int i)
	{
		return getDrawY() + yOffsets[i];
	}

	public final int getDrawY()
	{
		switch (actorType)
		{
		case 0: // '\0'
			// Integer division comes first: an offset of 10 gives 3 * 2 = 6 before the -20.
			return (posY >> 10) + (animator.getOffset() / 3) * 2 - 20;

		case 67: // 'C'
			return (posY >> 10) + animator.getOffset() + 20;

		case 71: // 'G'
			return (posY >> 10) + animator.getOffset() + 20;
		}
		return (posY >> 10) + animator.getOffset() - 10;
	}

	/**
	 * Returns fixed point, not pixels. 20480 is 20 px, and beginMove subtracts it from the
	 * destination.
	 */
	public final int getDrawX()
	{
		switch (actorType)
		{
		case 71: // 'G'
			return posX - 20480;
		}
		return posX;
	}

	public final int getPosY()
	{
		return posY;
	}

	/**
	 * Order matters: the unit goes home before the turn passes on. Setting paused last makes
	 * tickPhase and applyDamageCost see the paused battle on later ticks.
	 */
	public void abortAction()
	{
		resetToHome();
		battle.advanceActor();
		notifyBattleStep();
		resolveNextState();
		battle.paused = true;
	}

	public void playAnimation(int i)
	{
		setAnimation(i);
	}

	/**
	 * The effect restarts at frame 0, and showEffect places it 20 px (20480) above the unit and
	 * activates it.
	 */
	public void loadEffect(int i, int j, int k)
	{
		effect = EngineContext.load(i);
		effectId = j;
		effectFrame = 0;
		effectFrameCount = effect.getFrameCount(effectId);
		effectActive = false;
		effectLayer = k;
		showEffect();
	}

	public void setEffectVelocity(int i, int j)
	{
		effectVx = i;
		effectVy = j;
	}

	public void showEffect()
	{
		if (GameCanvas.checkFailed15())
			return;
		effectX = posX;
		effectY = posY - 20480;
		effectActive = true;
	}

	public void stopEffect()
	{
		effectX = posX;
		effectY = posY;
		effectVx = 0;
		effectVy = 0;
		effectActive = false;
	}

	public void advanceEffect()
	{
		effectX += effectVx;
		effectY += effectVy;
		effectFrame++;
		if (effectFrame >= effectFrameCount)
			effectFrame = 0;
	}

	/**
	 * The effect advances inside render, so it moves one step per render call, not per
	 * updateState.
	 */
	public void renderEffect(Graphics g)
	{
		if (effectActive)
		{
			advanceEffect();
			effect.draw(g, effectX >> 10, effectY >> 10, effectId, effectFrame, effectLayer);
		}
	}

	/**
	 * title takes NAMES[0] in captureParams.
	 */
	private static final String NAMES[] =
	{
		"\u5C01", "\u5B9A", "", "\u66B4"
	};
	public static final int hitOffsets[] =
	{
		33, 34, 35
	};
	private String title;
	private int itemId;
	private String popupText;
	private boolean popupVisible = false;
	/**
	 * Values seen here: 0 idle, 2 acting (tickInBattle), 4 waiting (tickWaiting), 5 set by
	 * enterDeath and tested by isStunned, 6 set by enterRecover and tested by isDying.
	 */
	protected int state;
	protected BattleUnit slots[][] = new BattleUnit[3][3];
	protected int slotCount;
	protected int row;
	protected BattleUnit members[] = new BattleUnit[6];
	protected int memberCount;
	/**
	 * One buffer for all units; loadSkillParams copies params into it before each startEffect.
	 */
	private static int sharedParams[] = new int[22];
	/**
	 * Index 0 is the phase, 1 the targeting kind and 2 the sub-step. 9, 11 and 17 carry speed,
	 * damage and the critical flag. 12, 13 and 16 carry item data; 7, 8, 19 and 20 carry effect
	 * settings.
	 */
	protected int params[] = new int[22];
	protected int effects[] = new int[14];
	/**
	 * Decremented by isTimerDone; the phase or sub-step advances when it reaches 0 or below.
	 */
	protected int timer;
	public boolean hasTarget;
	public BattleUnit target;
	public int savedParams[] = new int[22];
	public final int kindAttack;
	public final int kindSkill;
	public final int kindGuard;
	public final int kindRecover;
	public final int kindMove;
	public final int kindDodge;
	public final int kindStun;
	private int slotFlags[][];
	protected EngineContext animator;
	public int actorType;
	protected int frameIndex;
	protected short frameCount;
	protected int animId;
	protected int animIndex;
	protected int drawOffset;
	protected int maxHp;
	protected int hp;
	protected int maxMp;
	protected int mp;
	protected int maxRage;
	protected int rage;
	public int shakeX;
	public int shakeTimer;
	public int shakeAmp;
	protected int level;
	protected int knockback;
	protected int attackPower;
	protected int defense;
	protected int armor;
	protected int speed;
	protected int weight;
	protected int extraStat;
	protected int stance;
	protected int statusCode;
	protected int facing;
	public boolean dying;
	private int team;
	/**
	 * Only index 0 is set and tested here; it gates hasCooldownLeft, the halved damage and the
	 * idle animation choice.
	 */
	protected int cooldowns[];
	private int statusTimers[];
	private static final int yOffsets[] = new int[5];
	private int hitAnimStep;
	/**
	 * Ring of six popup entries written at queueHead; slot [0] of each entry is its frame counter.
	 */
	protected int actionQueue[][];
	protected int queueHead;
	protected BattleScene battle;
	protected int homeX;
	protected int homeY;
	protected int posX;
	protected int posY;
	protected int velX;
	protected int velY;
	public EngineContext effect;
	public boolean effectActive;
	public int effectX;
	public int effectY;
	public int effectVx;
	public int effectVy;
	public int effectId;
	public int effectFrame;
	public int effectFrameCount;
	public int effectLayer;

	static 
	{
		initOffsets();
	}
	/** 0 to 2 for the party's ItemCards, from 3 on for the enemies. */
	public int id;
	/** The actor's row: kind, stats and animation set. */
	public com.obvilio.db.GameRecord info;

	public final boolean isAlive() {
		return hp > 0 && !isDying();
	}

	/** An attack chosen for a later turn waits ready. */
	public boolean isReady() {
		return isActionable() || isWaitingTurn();
	}

	/** Standing still, out of the fight, or waiting for its turn to act. */
	public final boolean isIdle() {
		return !isFree() || isIdleState() || isWaitingTurn();
	}

	/** Actions run one after another: an attack waits until its actor's turn. */
	private boolean isWaitingTurn() {
		// A negative actorIndex means no unit counts as waiting, so step keeps updating every
		// unit.
		return state == 2 && battle.actorIndex >= 0 && battle.actors[battle.actorIndex] != this;
	}

	public final boolean isVisible() {
		return animator != null;
	}

	/** Actors are ordered by speed. */
	public final int getPriority() {
		return getSpeed();
	}

	/**
	 * An attacking unit is frozen in place until it becomes the battle's current actor.
	 */
	public final void step() {
		if (!isWaitingTurn())
			updateState();
	}

	/** The round is over: the actor is halted until it chooses its next action. */
	public final void resetTurn() {
		clearFlags();
		params[0] = 5;
	}

	/** Runs the action chosen on the actor's turn: its targets, then the attack. */
	public final void beginAction() {
		if (isFree())
			tickAndPrepare();
	}

	public final boolean hasPendingEffect() {
		return effectActive;
	}

	public final void applyPendingEffect() {
		showEffect();
	}

	public final void defeat() {
		enterDeath();
	}

	/** A living actor drops nothing. */
	public final boolean isExcluded() {
		return isAlive();
	}

	public final boolean isParticipating() {
		return isAlive();
	}

	/**
	 * canTakeTurn also rejects state 5, which isAlive alone does not exclude.
	 */
	public final boolean isAvailable() {
		return isAlive() && canTakeTurn();
	}

	/**
	 * canAct is always true in this class, so this equals isAlive unless a subclass overrides
	 * canAct.
	 */
	public final boolean isTargetable() {
		return isAlive() && canAct();
	}
}
