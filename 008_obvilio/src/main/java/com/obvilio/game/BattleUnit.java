/*
 * Runs one combatant's side of a turn-based battle. It holds a fixed-point position, HP and SP,
 * sixteen status countdowns and a per-turn action record, actionState, whose slot 0 is the action
 * kind, slot 1 the targeting scheme and slot 2 the current phase. A turn is planned by applyStats,
 * loadSkill, loadItem, initAttackState or initSkillState. advanceAndPlan then picks a target row
 * (dispatchAction, runAction) and starts the first phase (prepareNext). tickState counts timer
 * down and steps the phases (dispatchPhase, stepPhase, dispatchStep) until enterIdle. Incoming
 * results arrive through applyEffect, which changes HP or SP and queues floating number labels
 * that drawUnit paints.
 */
package com.obvilio.game;

import com.obvilio.db.GameData;
import com.obvilio.db.ItemInfo;
import com.obvilio.db.PlayerStats;
import com.obvilio.engine.Animation;
import com.obvilio.engine.Sprite;
import com.obvilio.util.GameUiUtil;
import javax.microedition.lcdui.Graphics;

/**
 * Subclasses fill members and supply geometry, drawing and turn hooks; this class keeps the shared
 * battle state, the target grid and the phase machine.
 */
public abstract class BattleUnit {

    /**
     * Only element 0 is read here: applyStats copies it into text.
     */
    private static final String[] labelTable = {
        "\u5c01", "\u5b9a", "", "\u66b4",
    };

    /**
     * drawAnim passes element 0 for label kind 0, element 2 for kind 1 and element 1 for kind 2,
     * where it also sets the frame height used to lift the number.
     */
    public static final int[] sfxIds = { 33, 34, 35 };

    private String text;

    /**
     * Values used here: 0 idle (enterIdle), 2 acting (prepareNext), 4 waiting (initSkillState,
     * enterMoveState, enterWaitState, enterSkipState), 5 defeated and 6 dying; tickState only does
     * work in modes 2 and 4.
     */
    protected int mode;

    /**
     * 3x3 target grid rebuilt each turn, either one unit per row (buildRows) or by dir
     * (groupMembers); column 0 of the chosen row is the main target.
     */
    protected BattleUnit[][] formation;
    /**
     * Number of leading non-empty rows, set by countRows and used as the bound for the random row
     * pick.
     */
    protected int rowCount;
    protected int rowIndex;
    /**
     * Filled by the subclass in prepareTurn or resetStatic; only the first memberCount entries are
     * read.
     */
    protected BattleUnit[] members;
    protected int memberCount;

    /**
     * Static, so every unit shares it; saveAndSubmit overwrites it on each submit before handing
     * it to EffectPlayer.start.
     */
    private static int[] snapshotBuf = new int[20];
    /**
     * Slots: [0] kind (0 from applyStats, 1 loadSkill, 2 initSkillState, 3 loadItem, 4
     * initAttackState, 5 none), [1] targeting scheme, [2] phase, [3..6] animation stats, [7]
     * effect id, [8] effect param, [9] hit value, [11] negated attack, [12] skill id, [15] effect
     * style, [16] item id, [17] rolled flag, [18] dir.
     */
    protected int[] actionState;

    protected int[] actionArgs;
    /**
     * Ticks left in the current phase; tickTimer decrements it before testing.
     */
    protected int timer;

    /**
     * When set, the attack phases aim at target and, instead of submitting, call
     * target.handleDamage(savedState) directly; pushStatsToUnit sets it and stepPhase clears it at
     * the end.
     */
    public boolean useTarget;
    public BattleUnit target;
    public int[] savedState;

    public final int typeOne;
    public final int typeTwo;
    public final int typeThree;
    public final int typeFour;
    public final int typeFive;
    public final int typeSix;
    public final int typeSeven;

    /**
     * Per-slot counts raised by handleDamage's flagged path; initFromData replaces both arrays
     * with fresh zeroed ones.
     */
    protected int[] counters;
    /**
     * Only flags[0][0] is written, set to -1 by resetFlags.
     */
    private int[][] flags;

    public boolean hidden;

    /**
     * Set by loadSkill when the skill reports a bonus.
     */
    public boolean pendingHit;
    protected boolean[] blocked;
    protected boolean paused;

    /**
     * Supplies frame counts for timers and draws the body; while it is null, setFrame and drawBody
     * return early.
     */
    protected Animation animator;
    /**
     * Picks the stat row through GameConfig.categorize and triggers special cases: 1 is the
     * player, while 2, 40 and 63 change timing and effects, and 0, 40, 42, 43 and 44 change the
     * label anchor.
     */
    public int unitId;

    /**
     * Ticks into the current animation; advanceFrame loops it back to 0 when it reaches
     * frameLength.
     */
    protected int frameTick;
    protected short frameLength;
    /**
     * frameIndex keeps the full value given to setFrame, while frameData keeps only its low 16
     * bits.
     */
    protected int frameIndex;
    protected int frameData;
    protected int drawFlags;
    protected int maxHp;
    /**
     * addHp keeps hp within 0..maxHp and addSp keeps sp within 0..maxSp, but applyStatChange and
     * the drain case write them directly.
     */
    protected int hp;
    protected int maxSp;
    protected int sp;
    /**
     * shakeOffset flips sign each tickShake while shakeTime counts down; isNotShaking reports
     * shakeTime <= 0.
     */
    public int shakeOffset;
    public int shakeTime;
    public int shakeAmp;
    protected int level;
    protected int attack;
    protected int skillParam;
    protected int defense;
    protected int agility;
    protected int magic;
    protected int hitOffset;
    protected int rage;
    /**
     * Created only for the player unit in initFromData; styles 4 and 5 of the cast methods call it
     * without an isPlayer check.
     */
    protected EffectSprite effectPlayer;
    protected int rowOffset;
    protected int hitRate;
    protected int dir;
    public boolean visible;
    /**
     * Sixteen countdowns, active while above zero; index 0 is read by isBurning, 1 canMove, 2
     * isSilenced, 3 isSleeping, 4 and 14 isFrozen, 5 isConfused, 11 isBlind, 12 isCharmed and 15
     * isRooted.
     */
    protected int[] statusTimers;
    private int[] statusCache;
    /**
     * Ring of six label records, each holding [0] age (negative means delayed), [1] kind and [3]
     * amount; queueHead is the next slot to write, which is also the oldest.
     */
    protected int[][] animQueue;
    protected int queueHead;
    protected BattleField stage;
    /**
     * spawnX and spawnY hold the home position; resetPosition returns worldX and worldY to it.
     */
    protected int spawnX;
    protected int spawnY;
    protected int worldX;
    protected int worldY;
    /**
     * Added to worldX and worldY on every advanceFrame; stopMotion and resetPosition zero them.
     */
    protected int velX;
    protected int velY;

    /**
     * Runs from finishTurn after the stage resets; subclasses may override the default transition
     * request.
     */
    protected void onReset() {
        stage.requestTransition();
    }

    /**
     * The row comes from GameConfig.categorize(unitId) and the column from key; this class uses
     * keys 0 and 2 to 9 as animation ids.
     */
    public final int lookupStat(int key) {
        return GameConfig.statTable[GameConfig.categorize(unitId)][key];
    }

    /**
     * Sets kind 4 and a 4-tick timer but leaves mode alone; prepareNext later routes kind 4 to
     * performSpecial.
     */
    protected final void initAttackState() {
        actionState[0] = 4;
        timer = 4; 
    }

    /**
     * applyModifier(15, 0, 1) sets statusTimers[15] to 1, so isRooted stays true until the next
     * updateStatuses counts it down.
     */
    protected final void initSkillState() {
        mode = 4;
        actionState[0] = 2;
        applyModifier(15, 0, 1);
    }

    /**
     * canAffect(hitRate) is rolled here, at planning time, so slot 17 already fixes which path
     * handleDamage takes on the receiver.
     */
    protected final void applyStats() {
        text = labelTable[0];
        actionState[0] = 0;
        actionState[1] = 2; 
        actionState[9] = getMagic(); 
        actionState[11] = -attack; 
        actionState[18] = dir;
        int hitPos = hitRate; 
        actionState[17] = canAffect(hitPos) ? 1 : 0; 
        actionState[3] = lookupStat(6); 
        actionState[4] = lookupStat(7); 
        actionState[5] = lookupStat(8); 
        actionState[6] = lookupStat(9); 
    }

    /**
     * Builds the same record as applyStats, but in savedState; the actor at stage.currentIndex
     * becomes the target, and useTarget sends the attack phases straight at it.
     */
    protected final void pushStatsToUnit() {
        savedState[0] = 0;
        savedState[1] = 2; 
        savedState[9] = getMagic(); 
        savedState[11] = -attack;
        savedState[18] = dir;
        int hitPos = hitRate;
        savedState[17] = canAffect(hitPos) ? 1 : 0;
        savedState[3] = lookupStat(6);
        savedState[4] = lookupStat(7);
        savedState[5] = lookupStat(8);
        savedState[6] = lookupStat(9);
        target = stage.actors[stage.currentIndex];
        useTarget = true;
    }

    private final int getAgility() {
        return agility;
    }

    private final int getMagic() {
        return magic;
    }

    /**
     * If no skill exists for monsterId, it prints an empty line and leaves actionState unchanged,
     * so the previous plan stays in place; the skill's index becomes the targeting scheme.
     */
    protected final void loadSkill(int monsterId, int level) {
        PlayerStats skill = GameData.getInstance().getMonster(monsterId);
        if (skill == null) { System.out.println(); return; }
        if (skill.hasBonus()) {
            setPendingHit();
        }
        int index = skill.getIndex();
        actionState[0] = 1; 
        actionState[1] = index; 
        actionState[12] = monsterId;
        actionState[13] = skillParam; 
        actionState[14] = getSkillId(); 
        actionState[15] = skill.getWidth(); 
        actionState[7] = skill.getCap(); 
        actionState[8] = skill.getScore(); 
    }

    /**
     * The item's slot becomes the targeting scheme, so it is read by runAction like a skill index.
     */
    protected final void loadItem(int itemId) {
        ItemInfo item = GameData.getInstance().getItem(itemId);
        int slot = item.getSlot();
        text = item.getName();
        actionState[0] = 3; 
        actionState[1] = slot; 
        actionState[16] = itemId;
    }

    private final int getUnitId() {
        return unitId;
    }

    public final int getUnitCost() {
        return GameConfig.getInstance().lookupFrameB(getUnitId());
    }

    protected final void resetRow() {
        rowIndex = 0;
    }

    /**
     * Both builders search for the first null, so the grid must be emptied before each rebuild.
     */
    protected final void clearFormation() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                formation[i][j] = null;
            }
        }
    }

    /**
     * A unit goes to the first row that is empty or whose leader has a different dir, then to that
     * row's first free column; dirs A, A, B give A at [0][0], A at [1][0] and B at [0][1]. A
     * fourth row or column throws ArrayIndexOutOfBoundsException.
     */
    private final void insertSorted(BattleUnit unit) {
        BattleUnit[][] formation = this.formation;
        int dir = unit.getDir();
        int row;
        for (row = 0; formation[row][0] != null && formation[row][0].getDir() == dir; row++) {}
        int col;
        for (col = 0; formation[row][col] != null; col++) {}
        formation[row][col] = unit;
    }

    /**
     * Each unit gets its own row, so more than three units would run past the grid.
     */
    private final void appendToRow(BattleUnit unit) {
        BattleUnit[][] formation = this.formation;
        int row;
        for (row = 0; formation[row][0] != null; row++) {}
        formation[row][0] = unit;
    }

    /**
     * One unit per row, so memberCount must be at most three for this path.
     */
    protected final void buildRows() {
        clearFormation();
        for (int i = 0; i < memberCount; i++) {
            appendToRow(members[i]);
        }
    }

    protected final void groupMembers() {
        clearFormation();
        for (int i = 0; i < memberCount; i++) {
            insertSorted(members[i]);
        }
    }

    /**
     * Counting stops at the first empty row, so rows after a gap are not counted.
     */
    protected final void countRows() {
        int count = 0;
        for (int i = 0; i < 3 && formation[i][0] != null; i++) {
            count++;
        }
        rowCount = count;
    }

    /**
     * Drops units in the chosen row that are not alive and reports whether any are still alive;
     * the scan stops at the first empty column.
     */
    protected final boolean pruneIdle() {
        boolean alive = false;
        BattleUnit[] rowUnits = formation[rowIndex];
        for (int i = 0; i < 3 && rowUnits[i] != null; i++) {
            if (rowUnits[i].isReady()) {
                alive = true;
            } else {
                rowUnits[i] = null;
            }
        }
        return alive;
    }

    /**
     * Same scan as pruneIdle, but it keeps units whose isFinished is true.
     */
    protected final boolean pruneDone() {
        boolean alive = false;
        BattleUnit[] rowUnits = formation[rowIndex];
        for (int i = 0; i < 3 && rowUnits[i] != null; i++) {
            if (rowUnits[i].isFinished()) {
                alive = true;
            } else {
                rowUnits[i] = null;
            }
        }
        return alive;
    }

    public final void tickState() {
        switch (mode) {
            case 2:
                tickAction();
                break;
            case 4:
                tickWait();
                break;
        }
    }

    /**
     * Targets are chosen first so the phase setup in prepareNext reads the new rowIndex.
     */
    public final void advanceAndPlan() {
        dispatchAction();
        prepareNext();
    }

    /**
     * A timer of 4 fires on the fourth call, and a timer of 0 fires on the first, since it drops
     * to -1.
     */
    public final boolean tickTimer() {
        return --timer <= 0;
    }

    /**
     * Kind 2 takes its position from the subclass move point (getMoveY into worldX, getMoveX into
     * worldY), and kind 4 from the attack point.
     */
    public final void syncPosition() {
        switch (actionState[0]) {
            case 2:
                worldX = getMoveY();
                worldY = getMoveX();
                break;
            case 4:
                worldX = getAttackX();
                worldY = getAttackY();
                break;
        }
    }

    public final void resetPosition() {
        worldX = spawnX;
        worldY = spawnY;
        velX = 0;
        velY = 0;
        // Only the player owns the effect sprite that must also return home.
        if (isPlayer()) {
            effectPlayer.restoreStart();
        }
    }

    /**
     * Kinds 2 and 4 skip target selection, so rowIndex stays as it was left.
     */
    public final void dispatchAction() {
        switch (actionState[0]) {
            case 0:
                runAction();
                break;
            case 1:
                runAction();
                break;
            case 3:
                runAction();
                break;
        }
    }

    /**
     * Schemes 1 and 2 keep the current row while any unit in it passes the prune check, schemes 3
     * and 4 regroup by dir every time, and other values leave the grid as it is.
     */
    public final void runAction() {
        switch (actionState[1]) {
            case 1:
                stepFirst();
                break;
            case 2:
                stepSecond();
                break;
            case 3:
                regroupAll();
                break;
            case 4:
                resetAndRegroup();
                break;
        }
    }

    /**
     * prepareTurn must fill members before groupMembers reads them.
     */
    public final void regroupAll() {
        prepareTurn();
        groupMembers();
        countRows();
        chooseRowIndex();
    }

    public final void resetAndRegroup() {
        resetStatic();
        groupMembers();
        countRows();
        chooseRowIndex();
    }

    /**
     * Rebuilds only when pruneDone empties the current row, and then puts one unit per row.
     */
    public final void stepFirst() {
        if (pruneDone()) {
            return;
        }
        prepareTurn();
        buildRows();
        countRows();
        chooseRowIndex();
    }

    public final void stepSecond() {
        if (pruneIdle()) {
            return;
        }
        resetStatic();
        buildRows();
        countRows();
        chooseRowIndex();
    }

    /**
     * Picks a row uniformly in 0..rowCount-1.
     */
    public final void chooseRowIndex() {
        rowIndex = GameUiUtil.randomBelow(rowCount);
    }

    protected final void setPendingHit() {
        pendingHit = true;
    }
    protected final void clearPendingHit() {
        pendingHit = false;
    }
    protected final void markHidden() {
        hidden = true;
    }

    protected final void markVisible() {
        hidden = false;
    }

    public void startMoveAnim() {
        setAnimation(lookupStat(4)); 
    }

    public abstract void performAction();

    /**
     * The timer defaults to the length of attack animation key 7, with fixed values for units 1
     * and 40. Unit 2 spawns effect 58 from itself to the target and waits one tick less than that
     * effect's frame-0 length. The player without flag 17 sends its effect sprite over in 3 ticks.
     * Other walkable units get a speed that covers the gap in timer ticks: 30720 fixed units over
     * 6 ticks gives 5120 per tick.
     */
    public void prepareAttack() {
        BattleUnit target
                = useTarget ? this.target : formation[rowIndex][0];
        timer = animator.getFramePartCount(lookupStat(7)); 
        if (unitId == 1) {
            timer = 3;
        }
        if (unitId == 40) {
            timer = 1;
        }
        if (unitId == 2) {
            timer = animator.getFramePartCount(0) - 1;
            stage.spawnEffect(58,
                    getWorldX(), getWorldY(),
                    target.getWorldX(), target.getWorldY(),
                    0);
        } else if (isPlayer() && actionState[17] != 1) {
            if (isPlayer()) {
                effectPlayer.moveTo(target.getWorldX(),
                        target.getCenterY(), 7);
                timer = 3;
            }
        } else {
            // This divides by timer, so timer must be positive on this path.
            if (GameConfig.isWalkable(unitId)) {
                velX = (target.getCenterX() - getWorldX()) / timer;
                velY = (target.getCenterY() - getWorldY()) / timer;
            }
            setAnimation(lookupStat(7)); 
        }
        // Phase 2 next: stepPhase then stops motion and runs prepareGuard.
        actionState[2] = 2; 
    }

    /**
     * Phase 4 next ends the turn; with timer 0 it fires on the next tick, except for unit 2, which
     * waits for effect 58 to fly back.
     */
    public void prepareCounter() {
        actionState[2] = 4; 
        if (unitId == 2) {
            BattleUnit other = formation[rowIndex][0];
            timer = animator.getFramePartCount(0);
            stage.spawnEffect(58,
                    other.getWorldX(), other.getWorldY(),
                    getWorldX(), getWorldY(), 0);
        } else {
            timer = 0;
            setAnimation(lookupStat(9)); 
        }

    }

    /**
     * Item turns do not set a phase: when this timer runs out, dispatchPhase submits kind 3 and
     * goes idle.
     */
    public void prepareHeal() {
        setAnimation(lookupStat(5)); 
        timer = animator.getFramePartCount(lookupStat(5)); 
    }

    /**
     * Phase 0 next, so when this timer expires the result is submitted and the counter step
     * starts. On the player path timer is left as is, already at or below zero, so the next tick
     * fires at once. Unit 63 shakes the stage using timer before it is reassigned.
     */
    protected void prepareGuard() {
        actionState[2] = 0; 
        if (unitId == 2) {
            timer = 0;
            setAnimation(lookupStat(5)); 
        } else {
            if (isPlayer() && actionState[17] == 0) {
                effectPlayer.die(); 
            } else {
                if (unitId == 63) {
                    stage.setShake(timer + 4, 4);
                }
                timer = animator.getFramePartCount(lookupStat(8));
                if (isLarge()) { 
                    timer += 12; 
                }
                setAnimation(lookupStat(8));
            }
        }
    }

    /**
     * Subclasses return true to add 12 ticks to the guard phase.
     */
    public boolean isLarge() {
        return false;
    }

    /**
     * Switches to mode 2 so tickState drives the phases. An area skill first waits 10 ticks in
     * phase 3, and dispatchStep then calls castSkill; other skills cast at once.
     */
    protected void prepareNext() {
        mode = 2;
        if (useTarget) {
            performAction();
        } else {
            switch (actionState[0]) {
                case 0:
                    performAction();
                    return;
                case 1:
                    if (isAreaSkill()) {
                        timer = 10;
                        actionState[2] = 3;
                    } else {
                        castSkill();
                    }
                    break;
                case 2:
                    startMoveAnim();
                    break;
                case 3:
                    prepareHeal();
                    break;
                case 4:
                    performSpecial();
                    break;
            }
        }
    }

    /**
     * Chosen by skill id in slot 12; these skills pause the stage while casting, and endCast
     * resumes it after a 10-tick wait.
     */
    public boolean isAreaSkill() {
        switch (actionState[12]) {
            case 5:
            case 7:
            case 10:
            case 12:
            case 13:
            case 19:
            case 21:
            case 34:
            case 44:
            case 46:
            case 47:
            case 48:
            case 51:
                return true;
        }
        return false;
    }

    public abstract void performSpecial();

    /**
     * After a phase handler runs, the unit returns to idle unless it is still in mode 2 or has
     * entered dying mode.
     */
    private final void tickAction() {
        if (tickTimer()) {
            dispatchPhase();
            if (!isDying() && !isAttacking()) {
                enterIdle();
            }
        }
    }

    /**
     * After a non-target step, a unit that has left mode 2 and is not rooted gets kind 5, so
     * isActing and canAttack then report false.
     */
    private final void dispatchPhase() {
        if (useTarget) {
            stepPhase();
        } else {
            switch (actionState[0]) {
                case 0:
                    stepPhase();
                    break;
                case 1:
                    dispatchStep();
                    break;
                case 3:
                    saveAndSubmit();
                    enterIdle();
                    break;
                case 4:
                    resolveAttack();
                    break;
            }
            if (!isAttacking() && !isRooted()) {
                actionState[0] = 5;
            }
        }
    }

    /**
     * Plays the cast animation, then sets the timer by style (slot 15). Style 1 spawns the effect
     * on itself and waits its frame-0 length. Style 6 lifts worldY by 54272 units, which is 53
     * pixels at 1024 units per pixel. Phase 1 next runs castEffect.
     */
    public void castSkill() {
        int skillId = actionState[12];    
        int effectId = actionState[7];   
        int param = actionState[8];     
        if (isAreaSkill()) {
            stage.pause();
        }
        setAnimation(lookupStat(5));
        timer = animator.getFramePartCount(lookupStat(5)); 

        switch (actionState[15]) { 
            case 1:
                stage.spawnEffect(effectId,
                        getWorldX(), getWorldY(),
                        getWorldX(), getWorldY(), 0);
                timer = Animation.getAnimation(effectId).getFramePartCount(0);
                break;
            case 4:
                effectPlayer.setState(13);
                timer = effectPlayer.renderer.getFramePartCount(13);
                break;
            case 5:
                effectPlayer.highlight();
                effectPlayer.setState(13);
                timer = effectPlayer.renderer.getFramePartCount(13);
                break;
            case 6:
                worldY = getWorldY() - 54272;
                setAnimation(24);
                timer = animator.getFramePartCount(24);
                break;
            case 7:
                setAnimation(23);
                timer = animator.getFramePartCount(23);
                break;
        }
        actionState[2] = 1; 
        PlayerStats skill = GameData.getInstance().getMonster(skillId);
        // SP is only spent, and the bonus hit only applied, when sp covers the cost; with too
        // little SP the animation still plays.
        if (sp >= skill.getSpeed()) {
            if (skill.hasBonus()) {
                applyHit(skillId, skill.getMulti());
                markHidden();
            }
            onTurnEnd();
            sp -= skill.getSpeed();
        }
    }

    /**
     * Second cast phase, leading to phase 2. Style 1 sends the effect from the caster to the row
     * leader with a kind picked by animator id. Style 7 sets the dash speed as in prepareAttack.
     * The final setAnimation replaces the animation set above but keeps its timer.
     */
    protected void castEffect() {
        BattleUnit other = formation[rowIndex][0];
        actionState[2] = 2; 
        int effectId = actionState[7];
        int param = actionState[8];
        switch (actionState[15]) {
            case 1:
                int kind;
                if (animator.getId() < 3) {
                    kind = -1073741823;
                } else {
                    kind = 0x01;
                }
                stage.spawnEffect(effectId,
                        getWorldX(), getWorldY(),
                        other.getWorldX(), other.getWorldY(), kind);
                timer = Animation.getAnimation(effectId).getFramePartCount(1);
                break;
            case 4:
                effectPlayer.moveTo(other.getWorldX(),
                        other.getWorldY(), 14);
                timer = 3;
                break;
            case 5:
                timer = 3;
                effectPlayer.moveTo(other.getWorldX(), other.getWorldY(), 14); 
                break;
            case 7:
                setAnimation(27);
                timer = animator.getFramePartCount(27);
                velX = (other.getCenterX() - getWorldX()) / timer;
                velY = (other.getCenterY() - getWorldY()) / timer;
                break;
        }
        setAnimation(lookupStat(0));
    }

    /**
     * Third cast phase, leading to phase 0, which submits. With style 2, each unit in the row gets
     * its own effect and the timer comes from the last one spawned. For effect 112 with param 0
     * the origin y is a third of the target's worldY.
     */
    protected void castMultiTarget() {
        actionState[2] = 0; 
        BattleUnit other = formation[rowIndex][0]; 
        int effectId = actionState[7];    
        int param = actionState[8];     
        switch (actionState[15]) { 
            case 1:
                stage.spawnEffect(effectId,
                        other.getWorldX(), other.getWorldY(),
                        other.getWorldX(), other.getWorldY(), 2); 
                timer = Animation.getAnimation(effectId).getFramePartCount(2);
                break;
            case 2:
                for (int i = 0; i < formation[rowIndex].length; i++) {
                    if (formation[rowIndex][i] != null) {
                        int originX, originY;
                        if (effectId == 112 && param == 0) {
                            originX = formation[rowIndex][i].getWorldX();
                            originY = formation[rowIndex][i].getWorldY() / 3;
                        } else {
                            originX = formation[rowIndex][i].getWorldX();
                            originY = formation[rowIndex][i].getWorldY();
                        }
                        stage.spawnEffect(effectId,
                                formation[rowIndex][i].getWorldX(),
                                formation[rowIndex][i].getWorldY(),
                                originX, originY, param);
                        timer = Animation.getAnimation(effectId).
                                getFramePartCount(param);
                    }
                }
                break;
            case 3:
                setFlashEffect(isWrongSide(), effectId, param);
                if (effectId == 55) {
                    timer = 30;
                } else {
                    // Style 3 waits twice the effect's frame count, except effect 55, which uses a
                    // fixed 30 ticks.
                    timer = Animation.loadAnimation(effectId, 2).
                            getFramePartCount(param) * 2;
                }
                break;
            case 7:
                setAnimation(26);
                timer = animator.getFramePartCount(26);
                break;
        }
    }

    /**
     * && binds tighter than ||, so this is true for scheme 3 with animator id above 3, or scheme 4
     * with id 3 or less.
     */
    public boolean isWrongSide() {
        int kind = actionState[1];
        if (kind == 3 && animator.getId() > 3 || kind == 4 && animator.getId() <= 3) {
            return true;
        }
        return false;
    }

    /**
     * Hands the stage a spawn request: autoPlay on, a base y taken from the enemy or player frame
     * table for the current stage id, and the effect kind and level; endCast clears autoPlay for
     * style 3.
     */
    public void setFlashEffect(boolean enemy, int kind, int level) {
        GameConfig config = GameConfig.getInstance();
        stage.autoPlay = true;
        stage.spawnBaseY = enemy ? config.getEnemyFrame(0, stage.engineCanvas.stageId)[0]
                : config.getPlayerFrame(0, stage.engineCanvas.stageId)[0];
        stage.spawnKind = kind;
        stage.spawnLevel = level;
    }

    /**
     * Leads to phase 4, which goes idle on the next expiry; area skills resume the stage and wait
     * 10 ticks first.
     */
    protected void endCast() {
        if (isAreaSkill()) {
            stage.resume();
            timer = 10;
        }
        actionState[2] = 4; 

        switch (actionState[15]) {
            case 3:
                stage.autoPlay = false;
                break;
            case 4:
            case 5:
                effectPlayer.stop();
                effectPlayer.setState(6);
                effectPlayer.restoreStart();
                effectPlayer.unhighlight();
                break;
            case 7:
                timer = 0;
                break;
        }
    }

    /**
     * Skill phases run 3 (lead-in, only for area skills), then 1, 2, 0 and 4, each started by the
     * handler before it.
     */
    protected void dispatchStep() {
        switch (actionState[2]) {
            case 0:
                saveAndSubmit();
                endCast();
                break;
            case 1:
                castEffect();
                break;
            case 2:
                stopMotion();
                castMultiTarget();
                break;
            case 3:
                castSkill();
                break;
            case 4:
                enterIdle();
                break;
        }
    }

    /**
     * Attack phases run 1, 2, 0 and 4; phase 3 has no case here.
     */
    private final void stepPhase() {
        switch (actionState[2]) {
            case 0:
                if (useTarget) {
                    target.handleDamage(savedState);
                    resetPosition();
                } else {
                    saveAndSubmit();
                }
                prepareCounter();
                break;
            case 1:
                prepareAttack();
                break;
            case 2:
                stopMotion();
                prepareGuard();
                break;
            case 4:
                if (useTarget) {
                    useTarget = false;
                }
                enterIdle();
                break;
        }
    }

    protected void stopMotion() {
        velX = 0;
        velY = 0;
        if (isPlayer()) {
            effectPlayer.stop();
        }
    }

    /**
     * The whole actionState is copied into the shared buffer and passed with the chosen row array,
     * then the unit goes home.
     */
    protected final void saveAndSubmit() {
        EffectPlayer player = stage.getGameData();
        System.arraycopy(actionState, 0, snapshotBuf, 0, actionState.length);
        player.start(actionArgs, snapshotBuf, this, formation[rowIndex]);
        resetPosition();
    }

    /**
     * Kind 4 ends in dying mode either way; isTargetReady decides between startCasting and the
     * stage's escape-fail path.
     */
    private final void resolveAttack() {
        if (isTargetReady()) {
            enterDying();
            startCasting();
        } else {
            enterDying();
            resumeAndCast();
        }
    }

    public void finishTurn() {
        stage.resetToStart();
        onReset();
        enterIdle();
    }

    private void resumeAndCast() {
        resetPosition();
        stage.enterEscapeFail();
    }

    public abstract boolean isTargetReady();

    private final void enterDying() {
        mode = 6;
    }

    /**
     * Waits 8 ticks in mode 4. The player's sprite is put 5 pixels left of and 5 pixels below its
     * center, at 1024 units per pixel.
     */
    private final void enterMoveState() {
        mode = 4;
        timer = 8;
        if (isPlayer()) {
            effectPlayer.posX = getCenterX() - 5120;
            effectPlayer.posY = getCenterY() + 5120;
            effectPlayer.setState(8); 
            setAnimation(17);
        } else {
            setAnimation(lookupStat(4)); 
        }
    }

    /**
     * The idle animation is key 4 when rooted, key 3 when hasRemaining is true, and key 0
     * otherwise.
     */
    protected void enterIdle() {
        mode = 0;
        if (isPlayer()) {
            effectPlayer.reset();
        }
        if (isRooted()) {
            setAnimation(lookupStat(4));
        } else if (hasRemaining()) {
            setAnimation(lookupStat(3));
        } else {
            setAnimation(lookupStat(0));
        }
    }

    protected abstract boolean hasRemaining();

    /**
     * On the direct-target path the wait flows straight into the next action and queues a kind 2
     * label; otherwise the unit goes idle.
     */
    private final void tickWait() {
        if (tickTimer()) {
            if (useTarget) {
                advanceAndPlan();
                int[] args = new int[6];
                args[1] = 2;
                enqueueAnim(args);
            } else {
                enterIdle();
            }
        }
    }

    public final int getLevel() {
        return level;
    }

    /**
     * Returns true for units that are not alive or are rooted; otherwise only an idle unit counts.
     */
    public final boolean canAct() {
        if (!isAlive()) {
            return true;
        }
        if (isRooted()) {
            return true;
        }
        return isIdle();
    }

    private final boolean isIdle() {
        return mode == 0;
    }

    private final void resetFlags() {
        for (int i = 0; i < 1; i++) {
            flags[i][0] = -1;
        }
    }

    /**
     * Entry point for results on the receiving unit; args[0] uses the same kind codes as
     * actionState[0], and kinds 2, 4 and 5 are ignored.
     */
    public final void applyEffect(int[] args) {
        switch (args[0]) {
            case 0:
                handleDamage(args);
                break;
            case 1:
                applySkill(args);
                break;
            case 3:
                applyItem(args);
                break;
        }
    }

    /**
     * Gains and zero go idle; a loss that leaves hp at 0 is a defeat, and any other loss calls
     * onRetreat. For example, -12 against hp 5 clamps to 0 and calls enterDefeated.
     */
    private final void handleEnd(int amount) {
        if (amount >= 0) {
            enterIdle();
        } else if (hp <= 0) {
            enterDefeated();
        } else {
            onRetreat();
        }
    }

    /**
     * args is the attacker's record. On the plain path a miss roll on hit value minus hitOffset
     * gives a skip label, and canTarget(agility) gives an escape. Otherwise delta = min(0, base +
     * defense), where base is the negated attack: attack 30 and defense 12 give -18, and defense
     * 40 gives 0. Rooted units take half through applyKnockback.
     */
    private final void handleDamage(int[] args) {
        int hitPos = args[9]; 
        int slot = args[18];
        int agility = getAgility(); 
        int base = args[11]; 
        int delta;
        GameConfig config = GameConfig.getInstance();
        if (args[17] == 0) {
            if (config.rollMiss(hitPos - hitOffset, isCharmed())) {
                enterSkipState();
                return;
            }
            if (canTarget(agility)) { 
                enterEscape();
                return;
            }
            delta = Math.min(0, base + defense); 
            if (isRooted()) {
                applyKnockback(false, delta);
                return;
            }
            sendEffect(true, 0, delta);
            stage.spawnEffect(111,
                    getWorldX(), getWorldY(),
                    getWorldX(), getWorldY(), 6);
        } else {
            // Flagged path: it clears the flag in the caller's array, arms statusTimers[0] for 2
            // updates and scales base through shiftLeft by the slot's damage before adding
            // defense.
            blocked[slot] = false;
            counters[slot]++;
            args[17] = 0;
            applyModifier(0, 0, 2);
            delta = Math.min(0, config.shiftLeft(base, getDamageFor(slot)) + defense);
            if (isRooted()) {
                applyKnockback(true, delta);
                return;
            }
            sendEffectOnly(0, delta);
            stage.spawnEffect(111,
                    getWorldX(), getWorldY(),
                    getWorldX(), getWorldY(), 7);
        }
        addHp(delta);
        handleEnd(delta);
    }

    /**
     * Halves with Java truncation toward zero, so -17 becomes -8, and leaves the unit in mode 4
     * with timer 0.
     */
    public void applyKnockback(boolean fromLeft, int amount) {
        int half = amount / 2;
        addHp(half);
        enterWaitState();
        if (fromLeft) {
            sendEffectOnly(0, half);
        } else {
            sendEffect(true, 0, half);
        }
        handleEnd(half);
    }

    public void enterWaitState() {
        mode = 4;
        timer = 0;
    }

    public abstract int getDamageFor(int slot);

    private final boolean canAffect(int kind) {
        return GameConfig.getInstance().rollHitAlt(kind, isCharmed());
    }

    /**
     * Converts the value with statToLevel before the same roll that canAffect uses.
     */
    private final boolean canAffectKind(int kind) {
        GameConfig config = GameConfig.getInstance();
        return config.rollHitAlt(config.statToLevel(kind), isCharmed());
    }

    public void enterSkipState() {
        mode = 4;
        timer = 0;
        int[] args = new int[6];
        args[1] = 0;
        enqueueAnim(args);
    }

    private final void enterEscape() {
        enterMoveState();
        int[] args = new int[6];
        args[1] = 1;
        enqueueAnim(args);
    }

    /**
     * The record starts at age kind, which callers pass as 0, so it shows at once. The first flag
     * picks label kind 5 for amounts of zero or less and 6 for gains; otherwise it uses kind 7,
     * drawn 40 pixels left.
     */
    private final void sendEffect(boolean fromLeft, int kind, int amount) {
        int[] args = new int[5];
        args[0] = kind;
        args[3] = amount;
        if (fromLeft) {
            args[1] = amount <= 0 ? 5 : 6;
        } else {
            args[1] = 7;
        }
        enqueueAnim(args);
    }

    /**
     * Always queues a signed-number label of kind 4 at age 0.
     */
    public final void sendEffectOnly(int kind, int amount) {
        int[] args = new int[5];
        args[1] = 4;
        args[0] = 0;
        args[3] = amount;
        enqueueAnim(args);
    }

    /**
     * amount = value for the caster level + (level - depth) * 3 + args[13]; base 40, level 5,
     * depth 2 and param 4 give 53. A type 7 skill revives a defeated unit fully; otherwise a
     * defeated unit takes nothing.
     */
    private final void applySkill(int[] args) {
        GameData data = GameData.getInstance();
        int skillId = args[12];
        PlayerStats skill = data.getMonster(skillId);
        int typeId = skill.getTypeId();
        int base = skill.getHighValue(args[14]);
        int level = args[14];
        int extra = skill.getDepth();
        int amount = base + (level - extra) * 3 + args[13];
        if (skill.isActive()) {
            applyModifier(typeId, skill.getLowValue(), skill.getExp());
        }
        int half = skill.getHalfEnergy();
        if (typeId == 7) {
            applyRegen(true);
        }
        if (isDefeated()) {
            return;
        }
        // isHealSkill only accepts 6 here; subclasses may widen it to reach the other cases of
        // applyStatChange.
        if (isHealSkill(typeId)) {
            applyStatChange(typeId, amount);
            return;
        }
        if (skill.isAlive()) {
            // Rooted targets keep 60 percent, with truncation: -53 becomes -31. A passed roll
            // doubles the loss and uses the plain signed label.
            int delta = -scaleByElement(skill.getLevel(), getAttackPower(), amount); 
            skill.restore();
            if (isRooted()) {
                delta = delta * 60 / 100; 
            }
            if (canAffectKind(half)) {
                delta *= 2;
                sendEffectOnly(0, delta);
            } else {
                sendEffect(true, 0, delta);
            }
            if (skillId == 32 || skillId == 34 || skillId == 25) {
                stage.spawnEffect(111,
                        getWorldX(), getWorldY(),
                        getWorldX(), getWorldY(), 7);
            }
            addHp(delta);
            handleEnd(delta);
        }
    }

    public boolean isHealSkill(int kind) {
        switch (kind) {
            case 6:
                return true;
        }
        return false;
    }

    /**
     * Amounts below 10 are tenths of the maximum: 3 with maxHp 200 heals 60, and the label shows
     * 60. Case 9 drains HP, and the actor at stage.currentIndex gains at most what this unit had.
     * Case 10 drains SP, and case 13 restores SP like case 6.
     */
    public void applyStatChange(int kind, int amount) {
        switch (kind) {
            case 6:
                BattleUnit unit;
                if (amount < 10) {
                    amount = maxHp * amount / 10;
                    hp += amount;
                    hp = Math.min(maxHp, hp);
                } else {
                    hp = Math.min(maxHp, hp + amount);
                }
                sendEffect(true, 0, amount);
                break;
            case 9: 
                int prevHp = hp; 
                hp = Math.max(0, hp - amount);
                unit = stage.getActor(stage.currentIndex);
                unit.hp += Math.min(amount, prevHp);
                sendEffect(true, 0, amount);
                unit.sendEffect(true, 0, -amount);
                break;
            case 10: 
                sp = Math.max(0, sp - amount);
                sendEffect(false, 0, amount);
                break;
            case 13: 
                if (amount < 10) {
                    sp += maxSp * amount / 10;
                    sp = Math.min(maxSp, sp);
                } else {
                    sp = Math.min(maxSp, sp + amount);
                }
                sendEffect(false, 0, amount);
                break;
        }
    }

    /**
     * A zero element on either side means no change. Otherwise the difference decides: -4 or 1
     * gives 0, -1 or 4 gives 1.5 times, and anything else 1 times. Skill 2 against user 3 turns 40
     * into 60.
     */
    private final int scaleByElement(int skillElem, int userElem, int value) {
        if (skillElem == 0 || userElem == 0) {
            return value;
        }
        int factor;
        switch (skillElem - userElem) {
            case -4:
            case 1:
                factor = 0;
                break;
            case -1:
            case 4:
                factor = 15;
                break;
            default:
                factor = 10;
                break;
        }
        return value * factor / 10;
    }

    /**
     * Only acts on a defeated unit: it restores full or half HP and SP, clears statuses and goes
     * idle, which lifts mode 5 so the later defeat check passes.
     */
    private final void applyRegen(boolean full) {
        if (!isDefeated()) {
            return;
        }
        int hpGain = full ? getMaxHp() : getMaxHp() / 2;
        int spGain = full ? getMaxSp() : getMaxSp() / 2;
        addHp(hpGain);
        addSp(spGain);
        sendEffect(true, 0, hpGain);
        clearStatuses();
        enterIdle();
    }

    /**
     * The weight drives applyStatus, and 7 revives at half. When both a percentage and a flat
     * value exist they form one change: maxHp 200, 25 percent and 30 flat give +80; otherwise each
     * part is applied and labelled on its own. SP follows the same rule with rank and tier,
     * without handleEnd.
     */
    private final void applyItem(int[] args) {
        ItemInfo item = GameData.getInstance().getItem(args[16]);
        int weight = item.getWeight(); 
        int levelBonus = item.getLevel();
        int rank = item.getRank();
        int index = 0; 
        applyStatus(weight); 
        if (weight == 7) {
            applyRegen(false); 
        }
        if (isDefeated()) {
            return;
        }
        int value = item.getValue();
        int amount;
        if (levelBonus != 0 && value != 0) {
            amount = maxHp * levelBonus / 100 + value;
            addHp(amount);
            sendEffect(true, 0, amount);
            handleEnd(amount);
        } else {
            if (levelBonus != 0) {
                amount = maxHp * levelBonus / 100;
                addHp(amount);
                sendEffect(true, 0, amount);
                handleEnd(amount);
            }
            if (value != 0) {
                amount = value;
                addHp(amount);
                sendEffect(true, 0, amount);
                handleEnd(value);
            }
        }
        int tier = item.getTier();
        if (rank != 0 && tier != 0) {
            amount = maxSp * rank / 100 + tier;
            addSp(amount);
            sendEffect(false, 0, amount);
        } else {
            if (rank != 0) {
                amount = maxSp * rank / 100;
                addSp(amount);
                sendEffect(false, 0, amount);
            }
            if (tier != 0) {
                amount = tier;
                addSp(amount);
                sendEffect(false, 0, amount);
            }
        }
    }

    /**
     * 13 blocks movement for 5 updates, 16 lifts that block, and 18 lifts silence and the block.
     * 19 goes through applyModifier, which sets hitRate to 60 and arms statusTimers[14], so
     * isFrozen is true for 3 updates.
     */
    public void applyStatus(int kind) {
        switch (kind) {
            case 13: 
                statusTimers[1] = 5;
                break;
            case 16: 
                if (!canMove()) {
                    statusTimers[1] = 0;
                }
                break;
            case 18: 
                if (isSilenced()) {
                    statusTimers[2] = 0;
                }
                if (!canMove()) {
                    statusTimers[1] = 0;
                }
                break;
            case 19: 
                applyModifier(14, 0, 3);
                break;
        }
    }

    /**
     * Units whose animator id is above 3 also shake for 6 ticks with amplitude 3; HP is forced to
     * 0 before the death animation and onDeath run.
     */
    private final void enterDefeated() {
        if (animator.getId() > 3) {
            setShake(6, 3);
        }
        mode = 5;
        hp = 0;
        setAnimation(lookupStat(2));
        onDeath();
    }

    public abstract void onRetreat();

    public void onTurnEnd() {
    }

    public boolean hasPendingHit() {
        return pendingHit;
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final boolean isDying() {
        return mode == 6;
    }

    public final boolean isDefeated() {
        return mode == 5;
    }

    public final boolean isAlive() {
        return !isDefeated() && !isDying();
    }

    public final boolean canAttack() {
        return isAlive() && !isSilenced() && isActing();
    }

    public boolean canMove() {
        return statusTimers[1] <= 0;
    }

    /**
     * Kind 5 means no action is pending.
     */
    protected final boolean isActing() {
        return actionState[0] != 5;
    }

    public final boolean isSilenced() {
        return statusTimers[2] > 0;
    }

    public boolean isBurning() {
        return statusTimers[0] > 0;
    }

    public final boolean isFrozen() {
        return statusTimers[4] > 0 || statusTimers[14] > 0;
    }

    public final boolean isConfused() {
        return statusTimers[5] > 0;
    }

    public boolean isSleeping() {
        return statusTimers[3] > 0;
    }

    public boolean isBlind() {
        return statusTimers[11] > 0;
    }

    public boolean isCharmed() {
        return statusTimers[12] > 0;
    }

    public final boolean isRooted() {
        return statusTimers[15] > 0;
    }

    public final boolean canUseItem() {
        return isAlive() && !isSilenced();
    }

    public final boolean isActive() {
        return isAlive();
    }

    public final boolean isReady() {
        return isAlive();
    }

    protected boolean isPlayer() {
        if (unitId == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the low 16 bits pick the animation whose length is used, while frameIndex keeps the
     * full value for drawing.
     */
    protected final void setFrame(int frame) {
        if (animator == null) {
            return;
        }
        frameIndex = frame;
        int index = frame & 0xffff;
        frameTick = 0;
        frameLength = animator.getFramePartCount(index);
        this.frameData = index;
    }

    /**
     * Moves by the velocity, then loops the frame counter once it reaches the animation length.
     */
    public final void advanceFrame() {
        worldX += velX;
        worldY += velY;
        frameTick++;
        if (isFrameEnd()) {
            frameTick = 0;
        }
    }

    public final boolean isFrameEnd() {
        return frameTick >= frameLength;
    }

    public final void tickAndAdvance() {
        if (isPlayer()) {
            effectPlayer.step();
        }
        advanceFrame();
    }

    /**
     * Positions are shifted right by 10 to get pixels, and the same offset is added to both axes.
     * A defeated unit that has stopped shaking uses the subclass sprite; labels are drawn last so
     * they sit on top.
     */
    public final void drawUnit(Graphics graphics, int offset) {
        int screenX = (worldX >> 10) + offset;
        int screenY = (worldY >> 10) + offset;
        if (isDefeated() && isNotShaking()) {
            drawSprite(graphics, screenX, screenY);
        } else {
            drawBody(graphics, screenX, screenY);
        }
        drawQueue(graphics);
    }

    public boolean isNotShaking() {
        return shakeTime <= 0;
    }

    protected abstract void drawSprite(Graphics graphics, int x, int y);

    private final void drawBody(Graphics graphics, int x, int y) {
        if (isPlayer()) {
            effectPlayer.paint(graphics, 0, 0, 0);
        }
        // Exceptions from drawing are printed and swallowed, so the subclass body and the label
        // pass still run.
        try {
            if (animator == null) {
                return;
            }
            if (unitId == 40 && frameIndex == 1) {
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0x00FFFFFF);
                graphics.drawLine(x - 10, 0, x - 10, y + animator.getBoundsWidth());
            }
            animator.drawParts(graphics, x, y, frameIndex, frameTick, drawFlags);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        drawBodyAt(graphics, x, y);

        drawOverlayHook(graphics);
    }

    public final int getRecoilOffset() {
        return -animator.getId();
    }

    public final void drawOverlay(Graphics graphics) {
        if (isAttacking()) {

        }
    }

    public final boolean isAttacking() {
        return mode == 2;
    }

    private final void drawOverlayHook(Graphics graphics) {
    }

    public final int getMaxHp() {
        return maxHp;
    }

    /**
     * Clamps to 0..maxHp: hp 5 plus -12 gives 0.
     */
    protected void addHp(int amount) {
        hp+=amount;
        hp = Math.max(0, hp);
        hp = Math.min(maxHp, hp);
    }

    public final int getHp() {
        return hp;
    }

    public final int getSp() {
        return sp;
    }

    public final int getMaxSp() {
        return maxSp;
    }

    private void addSp(int amount) {
        sp+=amount;
        sp = Math.max(0, sp);
        sp = Math.min(maxSp, sp);
    }

    public int getShakeOffset() {
        return shakeOffset;
    }

    public void setShake(int shakeTime, int shakeAmp) {
        this.shakeTime = shakeTime;
        this.shakeAmp = shakeAmp;
    }

    /**
     * Each tick decrements shakeTime and flips the sign by its parity; from 6 with amplitude 3 the
     * offsets run -3, +3, -3, +3, -3, +3, -3. Once shakeTime is below zero, the offset and
     * amplitude are cleared.
     */
    public void tickShake() {
        if (shakeTime >= 0) {
            if ((--shakeTime & 1) == 0) {
                shakeOffset = shakeAmp;
            } else {
                shakeOffset = -shakeAmp;
            }
        } else {
            shakeOffset = 0;
            shakeAmp = 0;
        }
    }

    /**
     * The amplitude is kept; with shakeTime 0 the next tickShake takes one more offset step and
     * then clears.
     */
    public final void clearShake() {
        shakeTime = 0;
        shakeOffset = 0;
    }

    protected final int getDir() {
        return dir;
    }

    /**
     * Prepares the unit for a battle from x, y and dir: idle animation, cleared statuses and
     * labels, and kind 5, so nothing is pending. The player gets a looping effect sprite placed 30
     * pixels right of and 5 pixels above the unit.
     */
    protected final void initFromData(int[] args) {
        // positions are kept in fixed point with 10 fraction bits
        spawnX = args[0] << 10;
        spawnY = args[1] << 10;
        worldX = spawnX;
        worldY = spawnY;
        dir = args[2];
        mode = 0;
        setAnimation(lookupStat(0)); 
        resetStatuses();
        clearQueue();
        actionState[0] = 5; 
        resetFlags();
        counters = new int[3];
        blocked = new boolean[3];
        if (isPlayer()) {
            int offsetX = 30 * 1024;
            int offsetY = -5 * 1024;
            effectPlayer = new EffectSprite(3,
                    Animation.loadAnimation(3, 2));
            effectPlayer.placeAt(worldX + offsetX, worldY + offsetY, 6);
            effectPlayer.loop = true;
        }
    }

    private final void clearStatuses() {
        for (int i = 0; i < 16; i++) {
            statusTimers[i] = 0;
        }
    }

    /**
     * percent is in tenths over 1, so 5 gives 1.5 times (defense 20 becomes 30), while the 0
     * passed by every caller here leaves the stat as it is. statusTimers[statKind] is always
     * armed, so statKind must be below 16.
     */
    private final void applyModifier(int statKind, int percent, int duration) {
        switch (statKind) {
            case 3: 
                defense = (percent + 10) * defense / 10;
                break;
            case 4: 
                hitRate = (percent + 10) * hitRate / 10;
                agility = (percent + 10) * agility / 10;
                defense = (percent + 10) * defense / 10;
                break;
            case 5: 
                attack = (percent + 10) * attack / 10;
                break;
            case 11: 
                attack = (percent + 10) * attack / 10;
                defense = (percent + 10) * defense / 10;
                break;
            case 14: 
                hitRate = 60;
                break;
        }
        statusTimers[statKind] = duration;
    }

    private final void resetStatuses() {
        for (int i = 0; i < 16; i++) {
            statusTimers[i] = 0;
        }
    }

    /**
     * Runs the per-status hook for each active status, then counts down; onStatusEnd fires only
     * when a timer goes from 1 to 0.
     */
    public final void updateStatuses() {
        processStatuses();
    }

    private final void processStatuses() {
        for (int i = 0; i < 16; i++) {
            if (statusTimers[i] > 0) {
                onStatusTick(i);
            }
        }
        decrementStatuses();
    }

    private final void decrementStatuses() {
        for (int i = 0; i < 16; i++) {
            if (statusTimers[i] > 0 && --statusTimers[i] == 0) {
                onStatusEnd(i);
            }
        }
    }
    protected abstract void onStatusEnd(int status);
    private final void onStatusTick(int status) {}

    /**
     * Filled once by initTable with -5, -8, -9, -8, -5, so getLabelY puts a label 5, 8, 9, 8 and 5
     * pixels below getScreenY over its five ages.
     */
    private static final int[] offsets = new int[5];

    static {
        initTable();
    }

    // vertical rise of a floating label for each of its five display ticks
    private static final void initTable() {
        int sum = 0;
        int step = -5;
        for (int i = 0; i < 5; i++) {
            sum += step;
            step += 2;
            offsets[i] = sum;
        }
    }

    /**
     * A seventh label overwrites the oldest slot, since the head wraps at six.
     */
    protected final void enqueueAnim(int[] anim) {   
        animQueue[queueHead] = anim;
        if (++queueHead >= 6) {
            queueHead = 0;
        }
    }

    private final void clearQueue() {   
        for (int i = 0; i < 6; i++) {
            animQueue[i] = null;
        }
        queueHead = 0;
    }

    /**
     * Starts at the head, which is the oldest slot, and visits all six once.
     */
    private final void drawQueue(Graphics graphics) {    
        int i = queueHead;
        do {
            drawQueueSlot(graphics, i);
            if (++i >= 6) {
                i = 0;
            }
        } while (i != queueHead);
    }

    /**
     * A negative age counts up without drawing; otherwise the label is drawn at ages 0 to 4 and
     * removed after its fifth draw.
     */
    private final void drawQueueSlot(Graphics graphics, int slot) {
        int[][] queue = animQueue;
        if (queue[slot] == null) {
            return;
        }
        if (queue[slot][0] < 0) {
            queue[slot][0]++;
            return;
        }
        drawAnim(graphics, queue[slot]);
        if (++queue[slot][0] >= 5) {
            queue[slot] = null;
        }
    }

    /**
     * Kinds 0 to 2 draw fixed sprites or numbers from sfxIds, kind 4 a signed amount, kinds 5 and
     * 6 amounts from sprite set 110 with different frame bases, and kind 7 the same 40 pixels
     * left.
     */
    private final void drawAnim(Graphics graphics, int[] anim) {
        int baseX = getScreenX();
        int labelY = getLabelY(anim[0]);
        switch (anim[1]) {
            case 0:
                GameUiUtil.drawDigitSprite(graphics, baseX, labelY, sfxIds[0]);
                break;
            case 1:
                GameUiUtil.drawDigitSprite(graphics, baseX, labelY, sfxIds[2]);
                break;
            case 2:
                GameUiUtil.drawIntegerAt(graphics, baseX, labelY - Sprite.getCached(110).getFrameHeight(sfxIds[1]) * 2,
                        sfxIds[1], scaledIndex(anim[0]));
                break;
            case 4:
                GameUiUtil.drawSignedNumber(graphics, baseX, labelY, anim[3], 20, scaledIndex(anim[0]));
                break;
            case 5:
                GameUiUtil.drawIntegerSprites(graphics, baseX, labelY, anim[3], 110, 0, 0);
                break;
            case 6:
                GameUiUtil.drawIntegerSprites(graphics, baseX, labelY, anim[3], 110, 10, 0);
                break;
            case 7:
                GameUiUtil.drawIntegerSprites(graphics, baseX - 40, labelY, anim[3], 110, 10, 1);
                break;
        }
    }

    private final int getScreenX() {
        return worldX >> 10;
    }

    private final int getLabelY(int index) {
        return getScreenY() - offsets[index];
    }

    /**
     * Ages 0, 1 and 2 become 0, 2 and 4; ages 3 and 4 stay as they are.
     */
    public final int scaledIndex(int index) {
        if (index >= 5 - 2) {
            return index;
        }
        return index << 1;
    }

    protected void drawFrameAt(Graphics graphics, int frame, int x, int y) {
        GameUiUtil.cornerSprite.draw(graphics, x, y, frame);
    }

    /**
     * The label anchor depends on unitId: 50 pixels up for units 0, 63, 43 and 44, half the bounds
     * width down for 42, 33 pixels up for 40, and otherwise the full bounds width down.
     */
    public final int getScreenY() {
        if (unitId == 0 || unitId == 63 ||
                unitId == 43 || unitId == 44) {
            return (worldY >> 10) - 50;
        }
        if (unitId == 42) {
            return (worldY >> 10) + animator.getBoundsWidth() / 2;
        }
        if (unitId == 40) {
            return (worldY >> 10) - 33;
        }
        return (worldY >> 10) + animator.getBoundsWidth();
    }

    public final int getWorldX() {
        return worldX;
    }

    public final int getWorldY() {
        return worldY;
    }

    protected abstract int getCenterX();

    protected abstract int getCenterY();

    protected abstract int getAttackX();

    protected abstract int getAttackY();

    protected abstract int getMoveX();

    protected abstract int getMoveY();

    protected abstract void drawBodyAt(Graphics graphics, int x, int y);

    protected abstract void prepareTurn();

    protected abstract void resetStatic();

    /**
     * Array sizes match the loops above: the 3x3 grid, 20-slot records, 16 statuses and 6 label
     * slots.
     */
    public BattleUnit(BattleField scene) {
        formation =  new BattleUnit[3][3];
        members = new BattleUnit[6];
        actionState = new int[20];
        actionArgs = new int[11];
        savedState = new int[20];
        typeOne = 1;
        typeTwo = 2;
        typeThree = 3;
        typeFour = 4;
        typeFive = 5;
        typeSix = 6;
        typeSeven = 7;
        counters = new int[3];
        flags = new int[1][3];
        animQueue = new int[6][];
        stage = scene;
        statusTimers = new int[16];
        statusCache = new int[16];
    }

    protected abstract void startCasting();

    /**
     * Overridable hook; the base class only restarts the frame counter.
     */
    public void setAnimation(int animId) {
        setFrame(animId);
    }

    protected abstract void onDeath();

    protected abstract void onReady();

    protected abstract void onPrepare();

    protected abstract void drawPortrait(Graphics graphics);

    protected abstract boolean isBlocked();

    protected abstract boolean isFinished();

    protected abstract int getAttackPower();

    protected abstract int getDodge();

    protected abstract int getTeamCount();

    protected abstract int[] getStatArray();

    protected abstract boolean isInRange();

    abstract boolean canTarget(int value);

    protected abstract String[][] getLabels(int index);

    protected abstract void updateView();

    protected abstract void applyHit(int kind, int amount);

    protected abstract boolean isBusy();

    protected abstract int getSkillId();

}
