/*
 * Drives a player-controlled battle unit's turn through menu states: 0 is the command menu, 1 the
 * skill list, 2 the item (star) menu and 3 the target-row cursor. Entering a state with
 * pushAndEnterState pushes the state being left onto a small history stack. confirmSelection pops
 * that stack and re-enters the popped state, or ends the turn when it pops -1. Menu callbacks
 * clear the menu and route the choice by the current state, and a finished choice lays out target
 * rows before state 3 opens. loadUnit must run first, because stats, skills and cooldowns all come
 * from battleData.
 */
package com.obvilio.game;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import com.obvilio.db.GameData;
import com.obvilio.db.ItemInfo;
import com.obvilio.db.PlayerStats;
import com.obvilio.engine.Animation;
import com.obvilio.engine.Sprite;
import com.obvilio.gameUtil.BattleMenu;
import com.obvilio.gameUtil.GameListener;
import com.obvilio.util.GameUiUtil;

public class BattleScene extends BattleUnit implements GameListener {

	GameCanvas hud;
	private static final String captionTexts[] = { "\u88AB\u5077\u8D70", "(", ")" };
	private boolean active;
	private int state;
	BattleMenu menu;
	/**
	 * Each pushAndEnterState adds one entry and each confirmSelection removes one, so the stack
	 * mirrors how deep the menus are nested.
	 */
	private IntStack history = new IntStack(4);
	public RoleStats battleData;
	private boolean replayMode;
	/**
	 * usableSkills and skillCooldowns are parallel: skillCooldowns[i] is the remaining wait for
	 * usableSkills[i]; both are set in loadUnit and nulled in release.
	 */
	private int usableSkills[];
	private int skillCooldowns[];

	public final boolean isTakingTurn() {
		return active;
	}

	private final void activate() {
		active = true;
	}

	private final void deactivate() {
		active = false;
	}

	/**
	 * Sets paused as soon as any tracked skill has a cooldown of 0 or less, and clears it when
	 * none do or none are tracked. Example: cooldowns {2, 0} set paused at i = 1.
	 */
	public void onTurnEnd() {
		if (usableSkills == null || skillCooldowns == null
				|| skillCooldowns.length == 0) {
			paused = false;
			return;
		}
		int i;
		for (i = 0; i < usableSkills.length; i++) {
			if (skillCooldowns[i] <= 0) {
				paused = true;
				return;
			}
		}

		paused = false;
	}

	/**
	 * Not busy in the menu states 0 to 2; busy in target state 3 and in the -1 state set by
	 * resetStateToNone.
	 */
	protected boolean isBusy() {
		switch (state) {
		case 0: // '\0'
		case 1: // '\001'
		case 2: // '\002'
			return false;
		}
		return true;
	}

	/**
	 * Both helpers refill members from the stage (ready enemies here, dead ones in prepareTurn)
	 * and store the returned count; applyRowLayout picks which one to use.
	 */
	protected final void resetStatic() {
		memberCount = stage.collectReadyEnemies(members);
	}

	protected final void prepareTurn() {
		memberCount = stage.collectDeadEnemies(members);
	}

	/**
	 * Restores the attributes a finished status had changed, from the same stat indexes loadUnit
	 * reads (5 attack, 9 defense, 10 hit rate, 13 agility); status 15 only returns to idle while
	 * not defeated.
	 */
	protected final void onStatusEnd(int status) {
		int attrs[] = battleData.getStats();
		switch (status) {
		case 3: // '\003'
			defense = attrs[9];
			break;

		case 4: // '\004'
			hitRate = attrs[10];
			agility = attrs[13];
			defense = attrs[9];
			break;

		case 5: // '\005'
			attack = attrs[5];
			break;

		case 11: // '\013'
			attack = attrs[5];
			defense = attrs[9];
			break;

		case 14: // '\016'
			hitRate = attrs[10];
			break;

		case 15: // '\017'
			if (isDefeated()) {
				break;
			}
			enterIdle();
			break;
		}
	}

	protected void onReady() {
		switch (state) {
		case 0: // '\0' the flee that beginAttack starts runs its timer here
			if (actionState[0] == 4) {
				tickState();
			}
			break;

		case 3: // '\003'
			// Only the target state reads keys here; the menu states get their input through the
			// BattleMenu callbacks.
			handleCursorInput();
			break;
		}
	}

	/**
	 * A select press takes priority over direction keys. The current row is hidden before any
	 * change, so drawRowIcons shows markers only on the row chosen next. Key actions 1 and 3 move
	 * up, 5 and 7 move down, and 4 calls onReset. The key action is cleared afterwards so it is
	 * consumed.
	 */
	private final void handleCursorInput() {
		if (hud.isSelectPressed()) {
			clearRowVisibility();
			confirmSelection();
			hud.clearKeyAction();
			return;
		}
		switch (hud.getKeyAction()) {
		case 1: // '\001'
		case 3: // '\003'
			clearRowVisibility();
			moveCursorUp();
			break;

		case 4: // '\004'
			clearRowVisibility();
			onReset();
			break;

		case 5: // '\005'
		case 7: // '\007'
			clearRowVisibility();
			moveCursorDown();
			break;
		}
		hud.clearKeyAction();
	}

	public void clearRowVisibility() {
		// Rows hold up to three units filled from slot 0, so the first null slot ends the row.
		BattleUnit current[] = formation[rowIndex];
		for (int i = 0; i < 3; i++) {
			if (current[i] == null) {
				return;
			}
			current[i].visible = false;
		}

	}

	private final void moveCursorDown() {
		// Wraps to the first row: with rowCount 3, index 2 becomes 3, which is past 2, so it
		// resets to 0.
		rowIndex++;
		if (rowIndex > rowCount - 1) {
			rowIndex = 0;
		}
	}

	private final void moveCursorUp() {
		// Wraps to the last row: index 0 becomes -1 and then rowCount - 1.
		rowIndex--;
		if (rowIndex < 0) {
			rowIndex = rowCount - 1;
		}
	}

	/**
	 * State is set to -1 before the first push, so the bottom of the history is -1. Backing out of
	 * the command menu pops it and calls exitBattle.
	 */
	protected void onPrepare() {
		activate();
		clearHistory();
		resetStateToNone();
		pushAndEnterState(0);
	}

	public final void resetStateToNone() {
		state = -1;
		resetStatusAndIdle();
	}

	/**
	 * The parameter shadows the field, so pushHistory saves the state being left before the switch
	 * changes it.
	 */
	private final void pushAndEnterState(int state) {
		pushHistory();
		switch (state) {
		case 0: // '\0'
			enterCommandState();
			break;

		case 1: // '\001'
			enterItemState();
			break;

		case 2: // '\002'
			enterSkillState();
			break;

		case 3: // '\003'
			enterTargetState();
			break;
		}
	}

	/**
	 * Re-enters the popped state. Going back to the item menu first calls incrementStar for
	 * actionState[16].
	 */
	private final void confirmSelection() {
		int id = popHistory();
		switch (id) {
		case -1:
			if (isRooted()) {
				resetStatusAndIdle();
			}
			exitBattle();
			break;

		case 0: // '\0'
			enterCommandState();
			break;

		case 1: // '\001'
			if (pendingHit) {
				clearPendingHit();
			}
			enterItemState();
			break;

		case 2: // '\002'
			applyStarIncrement();
			enterSkillState();
			break;

		case 3: // '\003'
			enterTargetState();
			break;
		}
	}

	private final void applyStarIncrement() {
		GameProgress.getInstance().incrementStar(actionState[16]);
	}

	private final void exitBattle() {
		deactivate();
		enterIdle();
	}

	private final void enterCommandState() {
		state = 0;
		openMenu();
	}

	private final void enterSkillState() {
		state = 2;
		openSkillMenu();
	}

	private final void enterItemState() {
		state = 1;
		openItemMenu();
	}

	private final void enterTargetState() {
		state = 3;
		resetRow();
	}

	/**
	 * When not rooted, stats are pushed only if randomBelow(100) falls below rage; for example
	 * rage 30 passes on rolls below 30.
	 */
	public void enterSkipState() {
		super.enterSkipState();
		setAnimation(lookupStat(10));
		timer = animator.getFramePartCount(lookupStat(10));
		if (!isRooted()) {
			if (GameUiUtil.randomBelow(100) < rage) {
				pushStatsToUnit();
			}
		}
	}

	/**
	 * When actionState[17] is 1, only unit 0 spawns effect 111 at 0x3200 right of and above its
	 * base, and takes its timer from that effect. Otherwise the lookupStat(6) animation runs.
	 */
	public void performAction() {
		actionState[2] = 1;
		if (actionState[17] == 1) {
			if (unitId == 0) {
				stage.spawnEffect(111, getBaseX() + 0x3200, getWorldY() - 0x3200,
						getBaseX() + 0x3200, getWorldY() - 0x3200, 4);
				timer = Animation.getAnimation(111).getFramePartCount(4);
			}
		} else {
			timer = animator.getFramePartCount(lookupStat(6));
			setAnimation(lookupStat(6));
		}
	}

	/**
	 * A rooted unit skips the retreat animation and waits 2 ticks; mode 4 is set either way.
	 */
	public void onRetreat() {
		if (isRooted()) {
			timer = 2;
		} else {
			setAnimation(lookupStat(1));
			timer = animator.getFramePartCount(lookupStat(1));
		}
		mode = 4;
	}

	public void onSelect(int sel) {
		clearMenu();
		dispatchOption(sel);
	}

	/**
	 * Cancelling steps back one history level before stepFirst.
	 */
	public void onCancel() {
		clearMenu();
		confirmSelection();
		stepFirst();
	}

	public void onTick(int type) {
		clearMenu();
		dispatchMenu(type);
	}

	private final void dispatchMenu(int type) {
		switch (type) {
		case 2: // '\002'
			selectNextTarget();
			break;
		}
	}

	/**
	 * Picks a skill automatically, but only when the unit can move. It keeps type-0 skills without
	 * a bonus whose cost (getSpeed) fits in sp, and takes the one with the largest getMaxLevel; on
	 * a tie the first one stays. Example: sp 10 with A (cost 5, level 3) and B (cost 12, level 9)
	 * picks A. With no match it behaves as if option 0 had been chosen in the current state.
	 */
	private final void selectNextTarget() {
		Hashtable data = GameData.getInstance().getMonsters();
		int maxSpeed = 0;
		int targetId = -1;
		PlayerStats def;
		int idList[] = battleData.getSkillIds();
		if (canMove()) {
			for (int i = 0; i < idList.length; i++) {
				def = (PlayerStats) data.get(new Integer(idList[i]));
				if ((def.getTypeId() == 0) && (def.getSpeed() <= sp)
						&& !def.hasBonus() && (def.getMaxLevel() > maxSpeed)) {
					maxSpeed = def.getMaxLevel();
					targetId = idList[i];
				}
			}
		}
		switch (targetId) {
		case -1:
			dispatchOption(0);
			break;
		default:
			loadSkill(targetId, battleData.getMaxLevel());
			finishSelection();
			break;
		}
	}

	private final void clearMenu() {
		menu = null;
	}

	/**
	 * Nothing happens in state 3, since targets are chosen through handleCursorInput.
	 */
	private final void dispatchOption(int sel) {
		switch (state) {
		case 0: // '\0'
			handleRootChoice(sel);
			break;
		case 1: // '\001'
			selectSkillSlot(sel);
			break;
		case 2: // '\002'
			selectEquipSlot(sel);
			break;
		}
	}

	/**
	 * Options 1 and 3 open sub-menus only when allowed; 2 and 4 end the turn through onReset or
	 * advanceAndPlan.
	 */
	private final void handleRootChoice(int sel) {
		switch (sel) {
		case 0: // '\0'
			applyStats();
			finishSelection();
			break;

		case 1: // '\001'
			enterSkillOrIdle();
			break;

		case 2: // '\002'
			beginSkillState();
			break;

		case 3: // '\003'
			enterItemOrIdle();
			break;

		case 4: // '\004'
			beginAttack();
			break;
		}
	}

	public final void beginSkillState() {
		initSkillState();
		onReset();
	}

	private final void beginAttack() {
		initAttackState();
		rowIndex = 1;
		advanceAndPlan();
	}

	protected void onReset() {
		deactivate();
		super.onReset();
	}

	/**
	 * When no star levels have been played, the command menu reopens without a push, so the
	 * history is unchanged.
	 */
	private final void enterItemOrIdle() {
		int count = GameProgress.getInstance().countPlayedStarLevels();
		if (count > 0) {
			pushAndEnterState(2);
		} else {
			enterCommandState();
		}
	}

	private final void enterSkillOrIdle() {
		if (canMove()) {
			pushAndEnterState(1);
		} else {
			enterCommandState();
		}
	}

	private final void selectSkillSlot(int index) {
		// index is the menu position, which follows the getSkillIds order used in openItemMenu.
		loadSkill(battleData.getSkillIds()[index], battleData.getMaxLevel());
		finishSelection();
	}

	private final void selectEquipSlot(int index) {
		GameProgress progress = GameProgress.getInstance();
		// The first byte of the chosen pair is the item id, used both for loadItem and for one
		// decrementStar.
		byte pairs[] = progress.getStarPairs()[index];
		loadItem(pairs[0]);
		progress.decrementStar(pairs[0]);
		finishSelection();
	}

	/**
	 * Rows are built and counted before state 3 opens, so the cursor has valid rows; the push lets
	 * a later back step return to this menu.
	 */
	private final void finishSelection() {
		applyRowLayout();
		countRows();
		pushAndEnterState(3);
	}

	private final void applyRowLayout() {
		// actionState[1] picks dead (1, 3) or ready (2, 4) members, laid out as rows (1, 2) or
		// groups (3, 4); any other value leaves the rows as they are.
		switch (actionState[1]) {
		case 1: // '\001'
			prepareTurn();
			buildRows();
			break;

		case 2: // '\002'
			resetStatic();
			buildRows();
			break;

		case 3: // '\003'
			prepareTurn();
			groupMembers();
			break;

		case 4: // '\004'
			resetStatic();
			groupMembers();
			break;
		}
	}

	private final void openMenu() {
		menu = BattleMenu.getInstance(this);
		int count = GameProgress.getInstance().countPlayedStarLevels();
		// The item entry is enabled only when at least one star level has been played.
		menu.showCommandMenu(replayMode, count == 0 ? false : true,
				battleData.getName());
	}

	private final void openItemMenu() {
		GameData data = GameData.getInstance();
		int skillIds[] = battleData.getSkillIds();
		String names[] = new String[skillIds.length];
		String titles[] = new String[skillIds.length];
		int halfEnergies[] = new int[skillIds.length];
		int states[] = new int[skillIds.length];
		for (int i = 0; i < skillIds.length; i++) {
			PlayerStats def = data.getMonster(skillIds[i]);
			names[i] = def.getName();
			titles[i] = def.getTitle();
			halfEnergies[i] = def.getHalfEnergy();
			// Bonus skills show as 3 while hidden, short of sp or on cooldown, otherwise as 2.
			// Plain skills show -1 when sp is below their cost, otherwise 1. Example: sp 4 with a
			// plain cost of 6 gives -1.
			if (def.hasBonus()) {
				if (isHidden()) {
					states[i] = 3;
				} else {
					states[i] = sp < def.getSpeed()
							|| !canUseSkill(skillIds[i]) ? 3 : 2;
				}
			} else {
				states[i] = sp < def.getSpeed() ? -1 : 1;
			}
		}

		menu = BattleMenu.getInstance(this);
		menu.showSkillList(names, states, halfEnergies, getDisplayName(),
				titles);
	}

	/**
	 * Every tracked entry matching skillId gets hitCost as its cooldown; untracked skills are
	 * ignored.
	 */
	public void applyHit(int skillId, int hitCost) {
		if (usableSkills == null) {
			return;
		}
		for (int i = 0; i < usableSkills.length; i++) {
			if (usableSkills[i] == skillId) {
				skillCooldowns[i] = hitCost;
			}
		}

	}

	/**
	 * Counts each positive cooldown down by one per call, stopping at 0.
	 */
	protected final void tickCooldowns() {
		if (skillCooldowns == null) {
			return;
		}
		for (int i = 0; i < usableSkills.length; i++) {
			if (skillCooldowns[i] > 0) {
				skillCooldowns[i]--;
			}
		}

	}

	/**
	 * A skill that is not tracked, or any skill when no list exists, counts as usable.
	 */
	private final boolean canUseSkill(int skillId) {
		if (usableSkills == null) {
			return true;
		}
		for (int i = 0; i < usableSkills.length; i++) {
			if (usableSkills[i] == skillId) {
				return skillCooldowns[i] <= 0;
			}
		}

		return true;
	}

	private final void openSkillMenu() {
		GameProgress progress = GameProgress.getInstance();
		byte pairs[][] = progress.getStarPairs();
		int count = progress.countPlayedStarLevels();
		GameData data = GameData.getInstance();
		String names[] = new String[count];
		String descs[] = new String[count];
		int colors[] = new int[count];
		int stars[] = new int[count];
		// Pairs whose item slot is 0 are skipped, which leaves that index null in the arrays.
		for (int i = 0; i < progress.getStarPairCount(); i++) {
			ItemInfo info = data.getItem(pairs[i][0]);
			if (info.getSlot() == 0) {
				continue;
			}
			names[i] = info.getName().trim();
			descs[i] = info.getDescription().trim();
			colors[i] = info.getColor();
			stars[i] = progress.getStars(pairs[i][0]);
		}

		menu = BattleMenu.getInstance(this);
		menu.showMenu(names, getDisplayName(), descs, stars, colors);
	}

	private final void pushHistory() {
		history.push(state);
	}

	private final int popHistory() {
		return history.pop();
	}

	private final void clearHistory() {
		history.clear();
	}

	public void setAnimation(int animId) {
		setFrame(animId);
	}

	protected void drawPortrait(Graphics g) {
		switch (state) {
		case 0: // '\0'
		case 1: // '\001'
		case 2: // '\002'
			paintMenu(g);
			break;

		case 3: // '\003'
			drawRowIcons(g);
			break;
		}
	}

	private final void paintMenu(Graphics g) {
		if (menu == null) {
			return;
		} else {
			menu.paint(g);
			return;
		}
	}

	protected void drawSprite(Graphics g, int x, int y) {
		animator.drawParts(g, x, y, frameIndex, frameTick, drawFlags);
	}

	/**
	 * Markers are re-shown every paint. worldX >> 10 turns fixed-point units (1024 per screen
	 * unit) into screen X, so 0x3200 becomes 12.
	 */
	private final void drawRowIcons(Graphics g) {
		BattleUnit current[] = formation[rowIndex];
		for (int i = 0; i < 3; i++) {
			if (current[i] == null) {
				return;
			}
			current[i].visible = true;
			GameUiUtil.drawBlinkingIcon(g, current[i].getWorldX() >> 10, current[i]
					.getScreenY());
		}

	}

	protected boolean isBlocked() {
		return true;
	}

	/**
	 * Cooldowns tick before onTurnEnd, so a skill that just reached 0 is seen in the same update.
	 */
	protected void updateView() {
		checkStarIncrement();
		tickCooldowns();
		onTurnEnd();
		clearPendingHit();
		markVisible();
	}

	public void resetStatusAndIdle() {
		if (isRooted()) {
			// Clearing timer 15 ends the rooted status directly, without going through
			// onStatusEnd.
			statusTimers[15] = 0;
			enterIdle();
		}
	}

	protected int getDodge() {
		return 0;
	}

	protected int[] getStatArray() {
		return null;
	}

	protected int getTeamCount() {
		return 0;
	}

	protected boolean isInRange() {
		return !isDefeated();
	}

	/**
	 * hp and sp are copied into battleData before it advances levels, so the record carries the
	 * battle's values; a defeated unit gets null.
	 */
	protected String[][] getLabels(int total) {
		checkStarIncrement();
		syncBattleData();
		if (!isDefeated()) {
			return battleData.advanceLevels(total);
		} else {
			return null;
		}
	}

	private final void checkStarIncrement() {
		if (actionState[0] == 3) {
			applyStarIncrement();
		}
	}

	private final void syncBattleData() {
		battleData.setPrimary(hp);
		battleData.setSecondary(sp);
	}

	protected void addHp(int apply) {
		super.addHp(apply);
		battleData.setPrimary(hp);
	}

	/**
	 * Offsets are in the same fixed-point units as worldX and worldY, 1024 per screen unit.
	 */
	protected int getCenterX() {
		return worldX - 0x1900;
	}

	protected int getCenterY() {
		return worldY - 0x3200;
	}

	protected int getBaseX() {
		return worldX;
	}

	protected int getAttackX() {
		return worldX + 0x1800;
	}

	protected int getAttackY() {
		return worldY + 0x1800;
	}

	protected int getMoveY() {
		return worldX + 0x6400;
	}

	protected int getMoveX() {
		return worldY + 0x6400;
	}

	protected void drawStatusIcons(Graphics g, int x, int y) {
		// Icons run left to right, one step of 1.5 frame widths of sprite 109 per active status (a
		// 16-wide frame gives 24). Some also draw a toggle icon one frame height above.
		int width = Sprite.getCached(109).getFrameWidth(0) * 3 / 2;
		int height = Sprite.getCached(109).getFrameHeight(0);
		if (!canMove()) {
			drawFrameAt(g, 3, x, y);
			x += width;
		}
		if (isSilenced()) {
			drawFrameAt(g, 4, x, y);
			x += width;
		}
		if (isSleeping()) {
			drawFrameAt(g, 0, x, y);
			GameUiUtil.drawToggleIcon(g, x, y - height, false);
			x += width;
		}
		if (isFrozen()) {
			drawFrameAt(g, 2, x, y);
			GameUiUtil.drawToggleIcon(g, x, y - height, false);
			x += width;
		}
		if (isCharmed()) {
			drawFrameAt(g, 1, x, y);
			GameUiUtil.drawToggleIcon(g, x, y - height, true);
			x += width;
		}
		if (isConfused()) {
			drawFrameAt(g, 1, x, y);
			GameUiUtil.drawToggleIcon(g, x, y - height, false);
			x += width;
		}
		if (isBlind()) {
			drawFrameAt(g, 0, x, y);
			GameUiUtil.drawToggleIcon(g, x, y - height, true);
			x += width;
		}
	}

	protected void drawBodyAt(Graphics g, int x, int y) {
	}

	protected void startCasting() {
		stage.startRewardScreen();
	}

	/**
	 * True when randomBelow(10) returns less than 7.
	 */
	public boolean isTargetReady() {
		return GameUiUtil.randomBelow(10) < 7;
	}

	public void performSpecial() {
		syncPosition();
	}

	protected boolean isFinished() {
		return true;
	}

	protected void onDeath() {
		applyStats();
		stage.setMenuActionOne();
	}

	protected String getDisplayName() {
		return battleData.getName();
	}

	/**
	 * levelId is replaced by the record's rank, which becomes unitId and the animation id. hp and
	 * sp come from the saved record, not from the maxima, and magic adds 100 to attrs[15]. The
	 * parameter stage shadows the field, hence this.stage. The unit ends inactive until onPrepare
	 * starts a turn.
	 */
	public void loadUnit(int levelId, int stage, boolean replay) {
		battleData = GameProgress.getInstance().getItem(levelId);
		levelId = battleData.getRank();
		unitId = levelId;
		animator = Animation.loadAnimation(levelId, 2);
		int[] attrs = battleData.getStats();
		usableSkills = battleData.collectUsableSkills();
		skillCooldowns = new int[usableSkills.length];
		if (usableSkills.length != 0) {
			onTurnEnd();
		}
		maxHp = attrs[4];
		maxSp = attrs[6];
		hp = battleData.getPrimary();
		sp = battleData.getSecondary();
		attack = attrs[5];
		skillParam = attrs[7];
		defense = attrs[9];
		hitRate = attrs[10];
		agility = attrs[13];
		magic = 100 + attrs[15];
		hitOffset = attrs[11];
		rage = attrs[12];
		level = attrs[3];
		int frame[] = GameConfig.getInstance().getPlayerFrame(stage, this.stage.engineCanvas.stageId);
		// Stage id 4 with exactly one clear overrides the configured start position to 216, 240.
		if (((this.stage.engineCanvas.stageId) == 4) && (GameProgress.getInstance().countCleared() == 1)) {
			frame[0] = 216;
			frame[1] = 240; 
		}
		replayMode = replay;
		initFromData(frame);
		deactivate();
	}

	/**
	 * Drops battle references; loadUnit must run again before the unit is reused.
	 */
	public final void release() {
		clearPendingHit();
		markVisible();
		counters = null;
		usableSkills = null;
		skillCooldowns = null;
		battleData = null;
		animator = null;
	}

	public BattleScene(BattleField field) {
		super(field);
		hud = field.getHud();
	}

	boolean canTarget(int base) {
		return GameConfig.getInstance().rollHit(base, isCharmed());
	}

	/**
	 * Integer math: maxHp 150 gives 30, so hp 29 is true and hp 30 is false.
	 */
	protected boolean hasRemaining() {
		return hp < maxHp * 20 / 100;
	}

	protected int getAttackPower() {
		return -5;
	}

	public int getDamageFor(int targetId) {
		return 1;
	}

	protected int getSkillId() {
		return battleData.getMaxLevel();
	}
}
