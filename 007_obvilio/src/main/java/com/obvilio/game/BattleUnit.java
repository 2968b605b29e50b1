/*
 * Base class for a battle combatant: it chooses an action, picks targets, walks to an action
 * point, applies the result to targets and draws itself with floating numbers and status icons. A
 * select method fills the six-slot action array. runTurn then rebuilds the 3x3 target grid, moves
 * the unit and starts a countdown. tickState, called every frame, fires the scene's
 * ProjectileEffect when the countdown ends. Targets get the copied action through onAction, which
 * changes hp, energy and status timers and can switch them to the pause, dead or idle state.
 * Subclasses supply positions, stats, target candidates and animation playback.
 */
package com.obvilio.game;

import com.obvilio.data.Database;
import com.obvilio.data.SkillRecord;
import com.obvilio.data.StatusRecord;
import com.obvilio.engine.ComplexAnimation;
import com.obvilio.util.GameUtil;
import javax.microedition.lcdui.Graphics;

public abstract class BattleUnit {
    /**
     * Indexed by use: 0 normal attack label, 1 flee label, 2 the separator showDamageText splits
     * on, 3 float text for an avoided attack, 4 doubled-attack label, 5 reduced-attack label, 6
     * prefix for a reduced item.
     */
    private static final String[] messageKeys = { "\u666e\u901a\u653b\u51fb", "\u9003\u8dd1", "\uff1a",
            "\u8eb2\u95ea", "\u53cc\u500d\u653b\u51fb", "\u75b2\u52b3\u653b\u51fb", "\u75b2\u52b3" };
    /**
     * Label drawn in the centred box while state is 2; every select method sets it.
     */
    private String message;
    /**
     * State codes: 0 idle and ready, 2 carrying out an action, 4 the pause after a non-lethal loss
     * (8-tick countdown), 5 dead, 6 reached after a successful flee roll.
     */
    private int state;
    /**
     * Target rows: each row holds up to three units, and currentRow picks the row the action hits.
     * Rows fill from index 0 at column 0 with no gaps.
     */
    protected BattleUnit[][] grid;
    /**
     * Set by countRows; bounds the random row choice.
     */
    protected int rowCount;
    protected int currentRow;
    /**
     * Candidate targets; only the first memberCount entries are read when the grid is rebuilt.
     */
    protected BattleUnit[] members;
    protected int memberCount;
    /**
     * Shared by all units. executeAction copies the action here, so the effect keeps its values
     * after finishAction sets this unit's action[0] to 4.
     */
    private static int[] lastActionCopy = new int[6];
    /**
     * Slots: [0] kind (0 attack, 1 item, 2 skill, 3 flee, 4 none), [1] targeting rule, [2] and [3]
     * effect animation id and sequence for targets, [4] avoid chance or item/skill id, [5] power.
     */
    protected int[] action;
    /**
     * Eleven values handed to ProjectileEffect.start. loadItemStats fills every slot; attacks and
     * skills only zero slots 4 and 10, so the other slots keep the last item's values.
     */
    protected int[] effectStats;
    /**
     * Countdown decremented by isDelayOver; used both by the action wait in state 2 and by the
     * state-4 pause.
     */
    private int delayTimer;
    /**
     * Up to three effect animations at once, each stored as [cached animation id or -1 when free,
     * sequence, frame counter].
     */
    private int[][] effectSlots;
    protected ComplexAnimation animation;
    public int id;
    protected int frame;
    /**
     * Taken from getFrameValue of the sequence chosen in setSpriteFrame.
     */
    protected short palette;
    protected int spriteId;
    protected int spriteIndex;
    protected int spriteOffset;
    /**
     * Set to GameRules.randomActionId whenever status 5 is applied.
     */
    protected int skillPower;
    /**
     * Frame counter for the status icons; it advances only on draws that show at least one icon.
     */
    private int animTick;
    protected int maxHp;
    protected int hp;
    protected int maxEnergy;
    protected int energy;
    protected int level;
    protected int baseValue;
    protected int side;
    /**
     * Remaining ticks per status; a positive value means active. Index 0 is a periodic hp change,
     * 1 is read by isShielded, 2 isStunned, 3 isHasted, 4 isBoosted, 5 isSilenced. Values go below
     * zero after expiry.
     */
    private int[] statusTimers;
    /**
     * Only index 0 is used: the hp change applied on each tick of status 0.
     */
    private int[] damageValues;
    /**
     * Vertical offsets for floating text at frames 0 to 9; filled by the static block.
     */
    private static final int[] jumpOffsets = new int[10];
    /**
     * Ring buffer of six floating-text entries. queueHead is the next slot to write, which is also
     * the oldest entry.
     */
    protected int[][] animQueue;
    protected int queueHead;
    protected BattleScene battle;
    protected int originX;
    protected int originY;
    /**
     * posX and posY are fixed point scaled by 1024; >> 10 gives pixels.
     */
    protected int posX;
    protected int posY;
    
    /**
     * effectSlots start as zeros, not -1, so drawEffects treats them as busy until init calls
     * clearEffectSlots. Position, state and action are also set only by init.
     */
    public BattleUnit(final BattleScene battle) {
        this.grid = new BattleUnit[3][3];
        this.members = new BattleUnit[6];
        this.action = new int[6];
        this.effectStats = new int[11];
        this.effectSlots = new int[3][3];
        this.animQueue = new int[6][];
        this.battle = battle;
        this.statusTimers = new int[6];
        this.damageValues = new int[6];
    }
    
    /**
     * Forwards to the scene's requestPending.
     */
    protected void notifyScene() {
        this.battle.requestPending();
    }
    
    /**
     * Only the kind is set. Later slots keep earlier values, and the flee path never reads them.
     */
    protected final void selectFlee() {
        this.message = BattleUnit.messageKeys[1];
        this.action[0] = 3;
    }
    
    /**
     * Boosted status takes priority and reduces power through GameRules.quarter. Otherwise
     * isMoveEnabled doubles it, e.g. baseValue 40 becomes 80. Otherwise baseValue is used as is.
     */
    protected final void selectAttack() {
        final GameRules rules = GameRules.getInstance();
        int baseDamage;
        if (this.isBoosted()) {
            baseDamage = rules.quarter(this.baseValue);
            this.message = BattleUnit.messageKeys[5];
        }
        else if (this.isMoveEnabled()) {
            this.message = BattleUnit.messageKeys[4];
            baseDamage = this.baseValue << 1;
        }
        else {
            baseDamage = this.baseValue;
            this.message = BattleUnit.messageKeys[0];
        }
        // Rule 0 keeps the current row while it still holds live units. action[4] is the chance
        // handed to the target's rollBelow. Effect 14 with sequence 0 plays on each hit target.
        this.action[0] = 0;
        this.action[1] = 0;
        this.action[4] = this.getEnergyCost();
        this.action[5] = baseDamage;
        this.action[2] = 14;
        this.action[3] = 0;
    }
    
    /**
     * Zero while this unit is shielded, which takes away the target's chance to avoid the attack
     * in handleAttackCmd.
     */
    private final int getEnergyCost() {
        return this.isShielded() ? 0 : GameRules.getInstance().constantEighty();
    }
    
    /**
     * The record's priority becomes the targeting rule, which picks the rebuild path in
     * applySubAction and the stat pair in loadItemStats. A boosted user gets power reduced by
     * GameRules.quarter and a label prefixed with messageKeys[6].
     */
    protected final void selectItem(final int itemId, final int power) {
        final StatusRecord record = Database.getInstance().getStatus(itemId);
        final int targetRule = record.getPriority();
        int actualPower = power;
        if (this.isBoosted()) {
            actualPower = GameRules.getInstance().quarter(actualPower);
            this.message = String.valueOf(BattleUnit.messageKeys[6]) + record.getName();
        }
        else {
            this.message = record.getName();
        }
        this.action[0] = 1;
        this.action[1] = targetRule;
        this.action[4] = itemId;
        this.action[5] = actualPower;
        this.action[2] = record.getStep();
        this.action[3] = record.getRadius();
    }
    
    /**
     * Skill types 0 and 1 play effect sequence 0 on targets; other types play sequence 5.
     * action[5] is left unset because handleAreaCmd reads hp and energy amounts from the skill
     * record.
     */
    protected final void selectSkill(final int skillId) {
        final SkillRecord skill = Database.getInstance().getSkill(skillId);
        final int type = skill.getType();
        this.message = skill.getName();
        this.action[0] = 2;
        this.action[1] = type;
        this.action[4] = skillId;
        this.action[2] = 14;
        if (skill.getType() == 0 || type == 1) {
            this.action[3] = 0;
        }
        else {
            this.action[3] = 5;
        }
    }
    
    /**
     * Fallback when no action was chosen. hasNoAction is true when action[0] is not 4, so this
     * returns at once if an action exists. Otherwise it sets a normal attack aimed at members[0]
     * after the scene's pickOtherActor call.
     */
    protected final void prepareTurn() {
        if (this.hasNoAction()) {
            return;
        }
        this.selectAttack();
        this.clearGrid();
        this.battle.pickOtherActor(this.members, this);
        // The assignment inside the index also resets currentRow to 0.
        this.grid[this.currentRow = 0][0] = this.members[0];
    }
    
    private final int getIndex() {
        return this.id;
    }
    
    /**
     * Splits at the first occurrence of messageKeys[2]. If the text lacks it, indexOf gives -1 and
     * substring throws.
     */
    public final void showDamageText(final String text) {
        final int separatorIndex = text.indexOf(BattleUnit.messageKeys[2]);
        final String first = text.substring(0, separatorIndex);
        final String second = text.substring(separatorIndex + 1);
        this.battle.showDialogCode(this.getDataId(), first, second);
    }
    
    /**
     * Maps this unit's id through GameRules.levelToIdLookup; showDamageText passes the result to
     * the scene.
     */
    public final int getDataId() {
        return GameRules.getInstance().levelToIdLookup(this.getIndex());
    }
    
    protected final void resetRow() {
        this.currentRow = 0;
    }
    
    protected final void clearGrid() {
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 3; ++col) {
                this.grid[row][col] = null;
            }
        }
    }
    
    /**
     * Groups units by side. It finds the first row that is empty or whose first unit shares this
     * side, then the first empty column there. It relies on at most three sides and three units
     * per side, or indexing runs past the 3x3 grid.
     */
    private final void placeInGrid(final BattleUnit unit) {
        final BattleUnit[][] rows = this.grid;
        final int unitSide = unit.getSide();
        int row;
        for (row = 0; rows[row][0] != null && rows[row][0].getSide() != unitSide; ++row) {}
        int col;
        for (col = 0; rows[row][col] != null; ++col) {}
        rows[row][col] = unit;
    }
    
    /**
     * Gives each unit its own row; a fourth unit would run past the grid.
     */
    private final void appendToRow(final BattleUnit unit) {
        final BattleUnit[][] rows = this.grid;
        int row;
        for (row = 0; rows[row][0] != null; ++row) {}
        rows[row][0] = unit;
    }
    
    /**
     * One member per row, so a random row choice hits a single unit.
     */
    protected final void fillGridByOrder() {
        this.clearGrid();
        for (int index = 0; index < this.memberCount; ++index) {
            this.appendToRow(this.members[index]);
        }
    }
    
    /**
     * Same-side members share a row, so a chosen row hits that whole side.
     */
    protected final void fillGridByRow() {
        this.clearGrid();
        for (int index = 0; index < this.memberCount; ++index) {
            this.placeInGrid(this.members[index]);
        }
    }
    
    /**
     * Counts consecutive filled rows from row 0; the first empty row ends the count.
     */
    protected final void countRows() {
        int count = 0;
        for (int row = 0; row < 3 && this.grid[row][0] != null; ++row) {
            ++count;
        }
        this.rowCount = count;
    }
    
    /**
     * Clears units no longer in battle from the current row and reports whether any remain. The
     * scan stops at the first empty slot.
     */
    protected final boolean pruneIdleUnits() {
        boolean found = false;
        final BattleUnit[] units = this.grid[this.currentRow];
        for (int index = 0; index < 3 && units[index] != null; ++index) {
            if (units[index].isInBattle()) {
                found = true;
            }
            else {
                units[index] = null;
            }
        }
        return found;
    }
    
    /**
     * Same as pruneIdleUnits, with hasTarget as the test for keeping a unit.
     */
    protected final boolean pruneInactiveUnits() {
        boolean found = false;
        final BattleUnit[] units = this.grid[this.currentRow];
        for (int index = 0; index < 3 && units[index] != null; ++index) {
            if (units[index].hasTarget()) {
                found = true;
            }
            else {
                units[index] = null;
            }
        }
        return found;
    }
    
    /**
     * Only states 2 and 4 advance per tick; the other states change only through outside calls.
     */
    public final void tickState() {
        switch (this.state) {
            case 2: {
                this.tickWaitState();
                break;
            }
            case 4: {
                this.tickRecover();
                break;
            }
        }
    }
    
    /**
     * Order matters. applyAction may change currentRow, computeDisplayPos then reads the target
     * from that row, and only after that do the countdown and state 2 begin.
     */
    public final void runTurn() {
        this.applyAction();
        this.computeDisplayPos();
        this.resetDelay();
        this.enterReturnState();
    }
    
    /**
     * Pre-decrements, so a timer of 4 returns true on the fourth call. Later calls keep
     * decrementing below zero.
     */
    public final boolean isDelayOver() {
        return --this.delayTimer <= 0;
    }
    
    /**
     * Attacks wait 4 ticks and other kinds 6; kind 4 leaves the timer as it was.
     */
    private final void resetDelay() {
        switch (this.action[0]) {
            case 0: {
                this.delayTimer = 4;
                break;
            }
            case 1: {
                this.delayTimer = 6;
                break;
            }
            case 2: {
                this.delayTimer = 6;
                break;
            }
            case 3: {
                this.delayTimer = 6;
                break;
            }
        }
    }
    
    /**
     * Moves the unit to where it acts: beside the first target for an attack, or to points
     * supplied by the subclass for items, skills and flee.
     */
    private final void computeDisplayPos() {
        switch (this.action[0]) {
            case 0: {
                this.copyPositionFromFront();
                break;
            }
            case 1:
            case 2: {
                this.posX = this.getSkillX();
                this.posY = this.getSkillY();
                break;
            }
            case 3: {
                this.posX = this.getTargetX();
                this.posY = this.getTargetY();
                break;
            }
        }
    }
    
    /**
     * A target of the same concrete class as this unit supplies its sprite position; any other
     * class supplies its base position.
     */
    private final void copyPositionFromFront() {
        final BattleUnit front = this.getFirstTarget();
        if (front.getClass() == this.getClass()) {
            this.posX = front.getSpriteX();
            this.posY = front.getSpriteY();
        }
        else {
            this.posX = front.getBaseX();
            this.posY = front.getBaseY();
        }
    }
    
    private final void resetPositionToOrigin() {
        this.posX = this.originX;
        this.posY = this.originY;
    }
    
    /**
     * Kind 3 has no case, so a flee leaves the grid and effectStats untouched.
     */
    private final void applyAction() {
        switch (this.action[0]) {
            case 0: {
                this.applySubAction();
                this.clearStats();
                break;
            }
            case 1: {
                this.applySubAction();
                this.loadItemStats();
                break;
            }
            case 2: {
                this.applySubAction();
                this.clearSkillStats();
                break;
            }
        }
    }
    
    /**
     * Rules 0 and 2 keep the current row while it still holds valid units. Rules 1 and 3 always
     * rebuild with same-side units grouped into rows.
     */
    private final void applySubAction() {
        switch (this.action[1]) {
            case 0: {
                this.arrangeAfterAttack();
                break;
            }
            case 1: {
                this.arrangeForMove();
                break;
            }
            case 2: {
                this.arrangeAfterSkill();
                break;
            }
            case 3: {
                this.arrangeForSpecial();
                break;
            }
        }
    }
    
    private final void clearStats() {
        this.effectStats[4] = 0;
        this.effectStats[10] = 0;
    }
    
    /**
     * Copies the item's numbers, this unit's bonuses and the first target's stat pair. Rules 1 and
     * 3 read hit and dodge; other rules read attack and defense.
     */
    private final void loadItemStats() {
        final StatusRecord record = Database.getInstance().getStatus(this.action[4]);
        this.effectStats[0] = record.getMaxValue();
        this.effectStats[1] = record.getMinValue();
        this.effectStats[2] = record.getStartValue();
        this.effectStats[3] = record.getCap();
        this.effectStats[4] = record.getSpeed();
        this.effectStats[5] = record.getDelay();
        this.effectStats[6] = this.getAtkBonus();
        this.effectStats[7] = this.getDefBonus();
        this.effectStats[10] = record.getFlags();
        final BattleUnit target = this.getFirstTarget();
        if (this.action[1] == 1 || this.action[1] == 3) {
            this.effectStats[8] = target.getHitStat();
            this.effectStats[9] = target.getDodgeStat();
        }
        else {
            this.effectStats[8] = target.getAttackStat();
            this.effectStats[9] = target.getDefenseStat();
        }
    }
    
    /**
     * Scans all three slots, so gaps left by the prune methods are skipped; an empty row gives
     * null.
     */
    private final BattleUnit getFirstTarget() {
        final BattleUnit[] units = this.grid[this.currentRow];
        for (int length = units.length, index = 0; index < length; ++index) {
            if (units[index] != null) {
                return units[index];
            }
        }
        return null;
    }
    
    private final void clearSkillStats() {
        this.effectStats[4] = 0;
        this.effectStats[10] = 0;
    }
    
    /**
     * Rebuilds the grid from prepareSkillTargets with side grouping, so one row hits a whole side.
     */
    private final void arrangeForSpecial() {
        this.prepareSkillTargets();
        this.fillGridByRow();
        this.countRows();
        this.chooseTargetRow();
    }
    
    /**
     * Rebuilds from prepareItemTargets with side grouping.
     */
    private final void arrangeForMove() {
        this.prepareItemTargets();
        this.fillGridByRow();
        this.countRows();
        this.chooseTargetRow();
    }
    
    /**
     * Keeps the current row if any unit still passes hasTarget; otherwise rebuilds one unit per
     * row.
     */
    private final void arrangeAfterSkill() {
        if (this.pruneInactiveUnits()) {
            return;
        }
        this.prepareSkillTargets();
        this.fillGridByOrder();
        this.countRows();
        this.chooseTargetRow();
    }
    
    /**
     * Keeps the current row if any unit is still in battle; otherwise rebuilds one unit per row.
     */
    private final void arrangeAfterAttack() {
        if (this.pruneIdleUnits()) {
            return;
        }
        this.prepareItemTargets();
        this.fillGridByOrder();
        this.countRows();
        this.chooseTargetRow();
    }
    
    /**
     * Needs countRows first, because rowCount bounds GameUtil.randomBelow.
     */
    private final void chooseTargetRow() {
        this.currentRow = GameUtil.randomBelow(this.rowCount);
    }
    
    /**
     * State 2 shows the message box and lets tickState count down the delay.
     */
    private final void enterReturnState() {
        this.state = 2;
        this.playAnimation(6);
    }
    
    /**
     * When the countdown ends the action is carried out. A successful flee leaves state 6 in place
     * instead of returning to idle.
     */
    private final void tickWaitState() {
        if (this.isDelayOver()) {
            this.finishAction();
            if (!this.isReturning()) {
                this.enterIdle();
            }
        }
    }
    
    /**
     * Setting action[0] to 4 afterwards means the next turn must choose an action again.
     */
    private final void finishAction() {
        switch (this.action[0]) {
            case 0:
            case 2: {
                this.executeAction();
                break;
            }
            case 1: {
                this.applyItemCost();
                break;
            }
            case 3: {
                this.tryReviveOrSkip();
                break;
            }
        }
        this.action[0] = 4;
    }
    
    /**
     * Energy is reduced directly by the record's group value, without addEnergy's clamping, so it
     * can fall below zero.
     */
    private final void applyItemCost() {
        final StatusRecord record = Database.getInstance().getStatus(this.action[4]);
        this.energy -= record.getGroup();
        this.executeAction();
    }
    
    /**
     * The live target row array is passed, not a copy. The unit returns to its origin straight
     * after launching.
     */
    private final void executeAction() {
        final ProjectileEffect effect = this.battle.getHud();
        System.arraycopy(this.action, 0, BattleUnit.lastActionCopy, 0, this.action.length);
        effect.start(this.effectStats, BattleUnit.lastActionCopy, this, this.grid[this.currentRow]);
        this.resetPositionToOrigin();
    }
    
    /**
     * A true coinFlipRule moves the unit to state 6 and calls onRecovered. Otherwise it returns to
     * its origin, and tickWaitState then sets it idle.
     */
    private final void tryReviveOrSkip() {
        if (GameRules.getInstance().coinFlipRule()) {
            this.enterRecoverState();
            this.onRecovered();
        }
        else {
            this.resetPositionToOrigin();
        }
    }
    
    private final void enterRecoverState() {
        this.state = 6;
    }
    
    private final void enterIdle() {
        this.state = 0;
        this.playAnimation(2);
    }
    
    private final void tickRecover() {
        if (this.isDelayOver()) {
            this.enterIdle();
        }
    }
    
    public final int getLevel() {
        return this.level;
    }
    
    /**
     * True when idle in state 0, and also when dead or in state 6, so callers do not wait on such
     * units.
     */
    public final boolean canAct() {
        return !this.isActive() || this.isReady();
    }
    
    private final boolean isReady() {
        return this.state == 0;
    }
    
    /**
     * Each busy slot advances one frame per draw and frees itself once its counter reaches the
     * sequence length given by getFrameValue.
     */
    private final void drawEffects(final Graphics g, final int x, final int y) {
        for (int index = 0; index < 3; ++index) {
            if (this.effectSlots[index][0] != -1) {
                final ComplexAnimation anim = ComplexAnimation.getCachedAnimation(this.effectSlots[index][0]);
                anim.draw(g, x, y, this.effectSlots[index][1], this.effectSlots[index][2]);
                if (++this.effectSlots[index][2] >= anim.getFrameValue(this.effectSlots[index][1])) {
                    this.effectSlots[index][0] = -1;
                }
            }
        }
    }
    
    private final void clearEffectSlots() {
        for (int index = 0; index < 3; ++index) {
            this.effectSlots[index][0] = -1;
        }
    }
    
    /**
     * Needs a free slot: with all three busy, findFreeEffectSlot returns null and the writes
     * throw.
     */
    private final void addEffect(final int effectId, final int param) {
        final int[] slot = this.findFreeEffectSlot();
        slot[0] = effectId;
        slot[1] = param;
        slot[2] = 0;
    }
    
    private final int[] findFreeEffectSlot() {
        for (int index = 0; index < 3; ++index) {
            if (this.effectSlots[index][0] == -1) {
                return this.effectSlots[index];
            }
        }
        return null;
    }
    
    /**
     * Runs on each target with the shared action copy. Kinds 3 and 4 only play the effect
     * animation.
     */
    public final void onAction(final int[] action) {
        switch (action[0]) {
            case 0: {
                this.handleAttackCmd(action);
                break;
            }
            case 1: {
                this.handleItemCmd(action);
                break;
            }
            case 2: {
                this.handleAreaCmd(action);
                break;
            }
        }
        this.addEffect(action[2], action[3]);
    }
    
    /**
     * Only negative changes trigger a reaction: hp at 0 leads to death, any other hp to the
     * state-4 pause.
     */
    private final void checkDeath(final int value) {
        if (value >= 0) {
            return;
        }
        if (this.hp <= 0) {
            this.enterDeathState();
        }
        else {
            this.enterEscapeState();
        }
    }
    
    /**
     * The chance comes from the attacker's action[4]. A stunned or silenced target can never avoid
     * the hit. An avoided hit shows the messageKeys[3] text and leaves hp unchanged.
     */
    private final void handleAttackCmd(final int[] action) {
        final int chance = action[4];
        final GameRules rules = GameRules.getInstance();
        if (!this.isStunned() && !this.isSilenced() && rules.rollBelow(chance)) {
            this.showCritText();
        }
        else {
            final int value = rules.growWithRandom(action[5]);
            this.addHp(value);
            this.addFloatText(true, 0, value);
            this.checkDeath(value);
        }
    }
    
    /**
     * Entry is [frame 0, type 1 for the avoid text, red]; type 1 needs no amount slot.
     */
    private final void showCritText() {
        final int[] values = new int[3];
        values[1] = 1;
        values[0] = 0;
        values[2] = 16711680;
        this.enqueueAnimation(values);
    }
    
    /**
     * Entry is [start frame, type 0 for a number, colour, amount]. Hp uses green for gains and red
     * for zero or losses; energy uses blue for gains.
     */
    private final void addFloatText(final boolean positive, final int index, final int amount) {
        final int[] values = new int[4];
        values[1] = 0;
        values[0] = index;
        values[3] = amount;
        int color;
        if (positive) {
            color = ((amount > 0) ? 65280 : 16711680);
        }
        else {
            color = ((amount > 0) ? 255 : 13973971);
        }
        values[2] = color;
        this.enqueueAnimation(values);
    }
    
    /**
     * A negative levels[6] lets the item restore a dead target first; targets still dead
     * afterwards are skipped. checkDeath gets the unrandomised value, so the record's sign decides
     * the reaction.
     */
    private final void handleItemCmd(final int[] action) {
        final StatusRecord record = Database.getInstance().getStatus(action[4]);
        final int[] levels = record.getLevels();
        if (levels[6] < 0) {
            this.useEmergencyItem();
        }
        if (this.isDead()) {
            return;
        }
        this.applyStatusChanges(levels, action[5]);
        final GameRules rules = GameRules.getInstance();
        int value = record.linearPrimary(action[5]);
        if (value != 0) {
            final int amount = rules.growWithRandom(value);
            this.addHp(amount);
            this.addFloatText(true, 0, amount);
            this.checkDeath(value);
        }
        value = record.linearSecondary(action[5]);
        if (value != 0) {
            this.setFlag(value);
        }
    }
    
    /**
     * Has an effect only on dead units: it heals by GameRules.halve of max hp, clears every status
     * and returns the unit to idle.
     */
    private final void useEmergencyItem() {
        if (!this.isDead()) {
            return;
        }
        final int value = GameRules.getInstance().halve(this.getMaxHp());
        this.addHp(value);
        this.addFloatText(true, 0, value);
        this.clearStatus();
        this.enterIdle();
    }
    
    /**
     * Status changes use a fixed argument of 3. Then the skill's range changes hp and its cooldown
     * changes energy, each passed through growWithRandom.
     */
    private final void handleAreaCmd(final int[] action) {
        final SkillRecord skill = Database.getInstance().getSkill(action[4]);
        final int[] levels = skill.getLevels();
        if (levels[6] < 0) {
            this.useEmergencyItem();
        }
        if (this.isDead()) {
            return;
        }
        this.applyStatusChanges(levels, 3);
        // Later texts get a negative start counter so they appear delayed
        int col = 0;
        final GameRules rules = GameRules.getInstance();
        int value = skill.getRange();
        if (value != 0) {
            final int amount = rules.growWithRandom(value);
            this.addHp(amount);
            this.addFloatText(true, col--, amount);
            this.checkDeath(value);
        }
        value = skill.getCooldown();
        if (value != 0) {
            final int amount = rules.growWithRandom(value);
            this.addEnergy(amount);
            this.addFloatText(false, col, amount);
        }
    }
    
    /**
     * A positive level applies a status only when canChainAttack allows it. A negative level
     * removes it. Zero does nothing.
     */
    private final void applyStatusChanges(final int[] levels, final int arg) {
        for (int index = 0; index < 6; ++index) {
            if (levels[index] > 0 && this.canChainAttack()) {
                this.applyStatus(index, arg);
            }
            else if (levels[index] < 0) {
                this.removeStatus(index);
            }
        }
    }
    
    /**
     * Hp is forced to 0 even if it was above zero.
     */
    private final void enterDeathState() {
        this.state = 5;
        this.hp = 0;
        this.playAnimation(4);
        this.onDeath();
    }
    
    /**
     * The 8-tick countdown is used up by tickRecover before the unit returns to idle.
     */
    private final void enterEscapeState() {
        this.state = 4;
        this.delayTimer = 8;
        this.playAnimation(7);
    }
    
    protected final boolean isEscaping() {
        return this.state == 4;
    }
    
    public final boolean isReturning() {
        return this.state == 6;
    }
    
    public final boolean isDead() {
        return this.state == 5;
    }
    
    public final boolean isActive() {
        return !this.isDead() && !this.isReturning();
    }
    
    /**
     * Also needs hasNoAction to be true, meaning action[0] is not 4.
     */
    public final boolean canSelectAction() {
        return this.isActive() && !this.isStunned() && !this.isSilenced() && this.hasNoAction();
    }
    
    protected final boolean hasNoAction() {
        return this.action[0] != 4;
    }
    
    private final boolean isStunned() {
        return this.statusTimers[2] > 0;
    }
    
    private final boolean isBoosted() {
        return this.statusTimers[4] > 0;
    }
    
    private final boolean isShielded() {
        return this.statusTimers[1] > 0;
    }
    
    protected final boolean isHasted() {
        return this.statusTimers[3] > 0;
    }
    
    private final boolean isSilenced() {
        return this.statusTimers[5] > 0;
    }
    
    public final boolean canActNow() {
        return this.isActive() && !this.isStunned() && !this.isSilenced();
    }
    
    public final boolean isOnField() {
        return this.isActive();
    }
    
    public final boolean isInBattle() {
        return this.isActive();
    }
    
    /**
     * The low 16 bits pick the sequence; the full value stays in spriteId for drawFrame.
     */
    protected final void setSpriteFrame(final int spriteFrameId) {
        this.spriteId = spriteFrameId;
        final int index = spriteFrameId & 0xFFFF;
        this.frame = 0;
        this.palette = (short) this.animation.getFrameValue(index);
        this.spriteIndex = index;
    }
    
    public final void advanceFrame() {
        ++this.frame;
    }
    
    public final void tickFrame() {
        this.advanceFrame();
    }
    
    /**
     * offset shifts both axes. Draw order is body, then effects, then floating text on top.
     */
    public final void draw(final Graphics g, final int offset) {
        final int screenX = (this.posX >> 10) + offset;
        final int screenY = (this.posY >> 10) + offset;
        if (this.isDead()) {
            this.drawIdle(g, screenX, screenY);
        }
        else {
            this.drawActive(g, screenX, screenY);
        }
        this.drawEffects(g, screenX, screenY);
        this.drawAnimations(g);
    }
    
    /**
     * Dead units use cached animation 8: sequence 0 until frame reaches its length, then sequence
     * 1.
     */
    private final void drawIdle(final Graphics g, final int x, final int y) {
        final ComplexAnimation anim = ComplexAnimation.getCachedAnimation(8);
        anim.draw(g, x, y, (this.frame < anim.getFrameValue(0)) ? 0 : 1, this.frame);
    }
    
    /**
     * Silenced units are drawn by the subclass instead of the current sprite animation.
     */
    private final void drawActive(final Graphics g, final int x, final int y) {
        if (this.isSilenced()) {
            this.drawBody(g, x, y);
        }
        else {
            this.animation.drawFrame(g, x, y, this.spriteId, this.frame, this.spriteOffset);
        }
        this.drawOverlay(g, x, y);
        this.drawStatusIcons(g);
    }
    
    public final int getPosY() {
        return this.posY;
    }
    
    public final void drawMessage(final Graphics g) {
        if (this.isMessageState()) {
            this.drawMessageBox(g);
        }
    }
    
    private final boolean isMessageState() {
        return this.state == 2;
    }
    
    /**
     * Centres the box in a 240x160 area, since shift binds looser than minus. For example, text
     * width 60 gives box width 92 and x = (240-92)>>1 = 74. The clip is reset to the full 240x320
     * before the text is drawn at TOP|LEFT.
     */
    private final void drawMessageBox(final Graphics g) {
        if (this.message == null) {
            return;
        }
        final int textWidth = g.getFont().stringWidth(this.message);
        final int lineHeight = GameUtil.lineHeight;
        final int boxWidth = textWidth + 16 + 16;
        final int boxHeight = lineHeight + 10 + 9;
        final int boxX = 240 - boxWidth >> 1;
        final int boxY = 160 - boxHeight >> 1;
        GameUtil.drawPanel(g, boxX, boxY, boxWidth, boxHeight);
        g.setClip(0, 0, 240, 320);
        g.setColor(16757760);
        g.drawString(this.message, boxX + 16, boxY + 10, 0x10 | 0x4);
    }
    
    /**
     * Centres the icons on the unit: with step 20 and three icons, startX is centerX-20, giving
     * icons at -20, 0 and +20. The loop draws statuses 0 to 4.
     */
    private final void drawStatusIcons(final Graphics g) {
        final int count = this.countStatusIcons();
        if (count <= 0) {
            return;
        }
        int centerX = this.getScreenX();
        int barY = this.getBarY();
        final ComplexAnimation icon = ComplexAnimation.getCachedAnimation(15);
        int step = icon.getMinY() - icon.getMinX();
        step -= 5;
        barY += 6;
        int startX = centerX - (step * count >> 1) + (step >> 1);
        final int[] timers = this.statusTimers;
        final int limit = 5;
        for (int index = 0; index < limit; ++index) {
            if (timers[index] > 0) {
                icon.draw(g, startX, barY, index, this.animTick);
                startX += step;
            }
        }
        ++this.animTick;
    }
    
    private final int countStatusIcons() {
        int count = 0;
        final int[] statusTimers = this.statusTimers;
        for (int length = statusTimers.length, index = 0; index < length; ++index) {
            if (statusTimers[index] > 0) {
                ++count;
            }
        }
        return count;
    }
    
    public final int getMaxHp() {
        return this.maxHp;
    }
    
    /**
     * Clamps hp to the range 0..maxHp.
     */
    private void addHp(final int amount) {
        this.hp += amount;
        this.hp = Math.max(0, this.hp);
        this.hp = Math.min(this.maxHp, this.hp);
    }
    
    public final int getHp() {
        return this.hp;
    }
    
    public final int getEnergy() {
        return this.energy;
    }
    
    public final int getMaxEnergy() {
        return this.maxEnergy;
    }
    
    /**
     * Clamps energy to the range 0..maxEnergy.
     */
    private void addEnergy(final int amount) {
        this.energy += amount;
        this.energy = Math.max(0, this.energy);
        this.energy = Math.min(this.maxEnergy, this.energy);
    }
    
    protected final int getSide() {
        return this.side;
    }
    
    /**
     * initData holds x and y in pixels, then side. Positions are stored scaled by 1024, and
     * action[0] = 4 marks that no action is chosen.
     */
    protected final void init(final int[] initData) {
        this.originY = initData[1] << 10;
        this.originX = initData[0] << 10;
        this.posX = this.originX;
        this.posY = this.originY;
        this.side = initData[2];
        this.state = 0;
        this.playAnimation(2);
        this.resetStatusTimers();
        this.clearAnimQueue();
        this.action[0] = 4;
        this.clearEffectSlots();
    }
    
    private final void clearStatus() {
        for (int index = 0; index < 6; ++index) {
            this.statusTimers[index] = 0;
        }
    }
    
    /**
     * Status 0 stores its per-tick hp change from negateTriple(value). Status 5 plays effect 14
     * and rolls a new skillPower. Every status takes its duration from GameRules.damageTable.
     */
    private final void applyStatus(final int index, final int value) {
        switch (index) {
            case 0: {
                this.damageValues[0] = GameRules.getInstance().negateTriple(value);
                break;
            }
            case 5: {
                this.initDamageTable();
                break;
            }
        }
        this.statusTimers[index] = GameRules.damageTable[index];
    }
    
    private final void initDamageTable() {
        this.addEffect(14, 8);
        this.skillPower = GameRules.getInstance().randomActionId();
    }
    
    private final void triggerStatusEnd() {
        this.addEffect(14, 8);
    }
    
    /**
     * Removing status 3 or 5 also drops any chosen action; removing 5 also plays effect 14.
     */
    private final void removeStatus(final int index) {
        switch (index) {
            case 3: {
                this.action[0] = 4;
                break;
            }
            case 5: {
                this.action[0] = 4;
                this.triggerStatusEnd();
                break;
            }
        }
        this.statusTimers[index] = 0;
    }
    
    private final void resetStatusTimers() {
        for (int index = 0; index < 6; ++index) {
            this.statusTimers[index] = 0;
        }
    }
    
    public final void updateStatuses() {
        this.tickStatuses();
    }
    
    /**
     * Tick effects run before the decrement, so a status set to N ticks applies N times.
     */
    private final void tickStatuses() {
        for (int index = 0; index < 6; ++index) {
            if (this.statusTimers[index] > 0) {
                this.applyStatusTick(index);
            }
        }
        this.decrementStatuses();
    }
    
    /**
     * Every timer is decremented, active or not. Expiry therefore fires only on the step from 1 to
     * 0, and inactive timers go negative.
     */
    private final void decrementStatuses() {
        for (int index = 0; index < 6; ++index) {
            if (--this.statusTimers[index] == 0) {
                this.onStatusExpired(index);
            }
        }
    }
    
    private final void onStatusExpired(final int index) {
        switch (index) {
            case 5: {
                this.triggerStatusEnd();
                break;
            }
        }
    }
    
    /**
     * Status 0 can never kill: the change is raised to at least 1 - hp. For example, hp 5 and a
     * change of -20 give -4, leaving hp 1, and checkDeath then starts the state-4 pause.
     */
    private final void applyStatusTick(final int index) {
        switch (index) {
            case 0: {
                int max = this.damageValues[0];
                max = Math.max(max, 1 - this.hp);
                this.addHp(max);
                this.addFloatText(true, 0, max);
                this.checkDeath(max);
                break;
            }
        }
    }
    
    static {
        initJumpOffsets();
    }
    
    /**
     * Builds an arc of -10,-18,-24,-28,-30,-30,-28,-24,-18,-10, so floating text rises and falls
     * back.
     */
    private static final void initJumpOffsets() {
        int offset = 0;
        int step = -10;
        for (int index = 0; index < 10; ++index) {
            offset += step;
            step += 2;
            BattleUnit.jumpOffsets[index] = offset;
        }
    }
    
    /**
     * When all six slots are full, the oldest entry is overwritten.
     */
    protected final void enqueueAnimation(final int[] values) {
        this.animQueue[this.queueHead] = values;
        if (++this.queueHead >= 6) {
            this.queueHead = 0;
        }
    }
    
    private final void clearAnimQueue() {
        for (int index = 0; index < 6; ++index) {
            this.animQueue[index] = null;
        }
        this.queueHead = 0;
    }
    
    /**
     * Visits all six slots once, starting at queueHead (the oldest), so newer text draws on top.
     */
    private final void drawAnimations(final Graphics g) {
        int index = this.queueHead;
        do {
            this.drawAnimationSlot(g, index);
            if (++index >= 6) {
                index = 0;
            }
        } while (index != this.queueHead);
    }
    
    /**
     * A negative counter means delay frames. From 0 the entry draws for ten frames, using
     * jumpOffsets 0 to 9, and is then freed.
     */
    private final void drawAnimationSlot(final Graphics g, final int slot) {
        if (this.animQueue[slot] == null) {
            return;
        }
        if (this.animQueue[slot][0] < 0) {
            final int[] array = this.animQueue[slot];
            ++array[0];
            return;
        }
        this.drawAnimationFrame(g, this.animQueue[slot]);
        if (++this.animQueue[slot][0] >= 10) {
            this.animQueue[slot] = null;
        }
    }
    
    private final void drawAnimationFrame(final Graphics g, final int[] values) {
        final int x = this.getTextX();
        final int y = this.getTextY(values[0]);
        String text = null;
        switch (values[1]) {
            case 0: {
                text = String.valueOf(values[3]);
                break;
            }
            case 1: {
                text = BattleUnit.messageKeys[3];
                break;
            }
        }
        GameUtil.drawOutlinedString(g, text, x, y, 1 | 0x20, 0, values[2]);
    }
    
    private final int getTextX() {
        return this.posX >> 10;
    }
    
    /**
     * index must be 0 to 9. The base height is the animation's getMaxX plus the arc offset.
     */
    private final int getTextY(final int index) {
        return (this.posY >> 10) + this.animation.getMaxX() + BattleUnit.jumpOffsets[index];
    }
    
    /**
     * Draws the title in white, horizontally centred, 39 pixels above the unit position.
     */
    public final void drawNameLabel(final Graphics g) {
        final int x = this.posX >> 10;
        final int y = (this.posY >> 10) - 39;
        GameUtil.drawOutlinedString(g, this.getTitle(), x, y, 1 | 0x20, 0, 16777215);
    }
    
    public final int getScreenX() {
        return this.posX >> 10;
    }
    
    /**
     * Five pixels above the text base; drawStatusIcons adds 6 more.
     */
    public final int getBarY() {
        return (this.posY >> 10) + this.animation.getMaxX() - 5;
    }
    
    public final int getPosX() {
        return this.posX;
    }
    
    public final int getRawY() {
        return this.posY;
    }
    
    protected abstract int getBaseX();
    
    protected abstract int getBaseY();
    
    protected abstract int getSpriteX();
    
    protected abstract int getSpriteY();
    
    protected abstract int getTargetX();
    
    protected abstract int getTargetY();
    
    protected abstract int getSkillX();
    
    protected abstract int getSkillY();
    
    protected abstract int getAtkBonus();
    
    protected abstract int getDefBonus();
    
    protected abstract int getAttackStat();
    
    protected abstract int getDefenseStat();
    
    protected abstract int getHitStat();
    
    protected abstract int getDodgeStat();
    
    protected abstract void drawBody(final Graphics g, final int x, final int y);
    
    protected abstract void drawOverlay(final Graphics g, final int x, final int y);
    
    /**
     * Gates every positive status level in applyStatusChanges.
     */
    protected abstract boolean canChainAttack();
    
    /**
     * Called before the grid is rebuilt for rules 2 and 3.
     */
    protected abstract void prepareSkillTargets();
    
    /**
     * Called before the grid is rebuilt for rules 0 and 1.
     */
    protected abstract void prepareItemTargets();
    
    protected abstract void onRecovered();
    
    protected abstract String getTitle();
    
    /**
     * Codes used here: 2 idle, 4 death, 6 action start, 7 the state-4 pause.
     */
    public abstract void playAnimation(final int action);
    
    protected abstract void onDeath();
    
    protected abstract void onTurnStart();
    
    protected abstract void onSkillStart();
    
    protected abstract void drawOver(final Graphics g);
    
    protected abstract boolean isReadyToAct();
    
    protected abstract boolean hasTarget();
    
    protected abstract int getTurnOrder();
    
    protected abstract int getSpeed();
    
    protected abstract int getPriority();
    
    protected abstract boolean hasMoreSteps();
    
    protected abstract String getLabel(final int expShare);
    
    protected abstract void setFlag(final int flag);
    
    protected abstract void onReset();
    
    /**
     * When true (and the unit is not boosted), selectAttack doubles the attack power.
     */
    protected abstract boolean isMoveEnabled();
}
