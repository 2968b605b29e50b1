/*
 * A battle unit whose stats and combo list come from the GameRecord picked through BalanceTable;
 * loadUnit must run first, since most methods read unitData, comboIds or comboChances. When
 * movement stops, onStop either notifies the battle or runs one turn in actOnce. In a turn the
 * cursor advances through comboIds, chooseAction picks an attack, a combo item or a parameter
 * capture by random rolls, and dispatchState acts on params. Health at or below 20 percent of
 * maxHp lets special units keep their combo stats and enables the dodge-chance attack roll.
 */
package com.obvilio.game;

import javax.microedition.lcdui.Graphics;

import com.obvilio.db.GameRecord;
import com.obvilio.engine.EngineContext;
import com.obvilio.util.GraphicsUtil;

public class Unit extends BattleUnit {
    private int[] gaugeValues = new int[3];
    /**
     * Set by computeThresholds to 30, 20 and 10 percent of maxHp.
     */
    private int highThreshold;
    private int midThreshold;
    private int lowThreshold;
    /**
     * Index into comboIds; -1 means no combo is selected.
     */
    private int cursor;
    public GameRecord unitData;
    /** The picked slot the unit was loaded from, and its record id. */
    public int slotIndex;
    public int unitId;
    private int[] comboIds;
    /**
     * Parallel to comboIds; a combo fires when the roll is below ten times its entry.
     */
    private int[] comboChances;

    protected void onStop() {
        // A unit that is not halted only notifies the battle; otherwise it takes one turn, which
        // notifies at its end.
        if (this.isNotHalted()) {
            this.notifyBattleStep();
        } else {
            this.actOnce();
        }

    }

    /**
     * Does nothing when GameCanvas.checkFailed15() is true or the unit is frozen. The cursor
     * moves before chooseAction reads it.
     */
    private final void actOnce() {
        Object guard = null;
        if (GameCanvas.checkFailed15()) {
            return;
        }
        if (this.isFrozen()) {
            return;
        }
        this.advanceCursor();
        this.chooseAction();
        this.dispatchState();
        this.notifyBattleStep();
    }

    protected void onFrameTick() {
    }

    private final void computeThresholds() {
        // Integer percentages: maxHp 250 gives 75, 50 and 25.
        this.highThreshold = this.maxHp * 30 / 100;
        this.midThreshold = this.maxHp * 20 / 100;
        this.lowThreshold = this.maxHp * 10 / 100;
    }

    private final boolean isActionAllowed(int action) {
        switch (action) {
            case -1:
                return false;
            case 0:
                return true;
            default:
                return true;
        }
    }

    private final boolean isLowHealth() {
        // Inclusive: with maxHp 250, hp of 50 or less counts as low.
        return this.hp <= this.maxHp * 20 / 100;
    }

    private final void advanceCursor() {
        if (this.isFrozen()) {
            return;
        }
        this.seekNextCombo();
    }

    private final void seekNextCombo() {
        // Skips ids equal to -1 and wraps through -1. Example with comboIds {5, -1, 7}: from -1
        // the cursor goes to 0, next to 2, then resets to -1, and the following call starts again
        // at 0.
        do {
            if (this.cursor >= this.comboIds.length - 1) {
                this.cursor = -1;
                return;
            }
        } while (!this.isActionAllowed(this.comboIds[++this.cursor]));
    }

    public final void setMoveCost() {
        // Overrides statusCode with 40; chooseAction restores it from unitData once canUseCombo is
        // false.
        this.statusCode = 40;
    }

    public final void loadUnitStats() {
        this.statusCode = this.unitData.getStatusCode();
        this.knockback = this.unitData.getKnockback();
    }

    private final void chooseAction() {
        if (this.isFrozen()) {
            return;
        }
        // Outside the low-health special state, statusCode and knockback are reloaded from the
        // record, undoing setMoveCost.
        if (!this.canUseCombo()) {
            this.loadUnitStats();
        }
        int action = 0;
        // The low-health roll has priority; otherwise the selected combo fires when the roll is
        // below ten times its chance, so chance 4 means a roll below 40.
        if (this.rollCombo()) {
            action = 100;
        } else if (this.cursor != -1 && this.canAct()) {
            int roll = GraphicsUtil.randomInt(100, true);
            if (roll < this.comboChances[this.cursor] * 10) {
                action = this.comboIds[this.cursor];
            }
        }

        // 0 means nothing fired and 100 the attack; any other value is a combo id passed to
        // applyItem.
        switch (action) {
            case 0:
                this.captureParams();
                break;
            case 100:
                this.performAttack();
                break;
            default:
                this.applyItem(action, 0);
        }

    }

    private void performAttack() {
        this.beginDelay();
    }

    private final void dispatchState() {
        if (this.isDoneState()) {
            return;
        }
        // params[1] of 2 or 4 and every value other than 1 end the same way, through clearSlots
        // and resetRow; 1 makes the unit the single member in slot 0.
        if (this.isMovingState()) {
            this.clearSlots();
            this.resetRow();
        } else if (this.isWaitingState()) {
            this.enlistSelf();
        } else {
            this.endTurn();
        }

    }

    private final void enlistSelf() {
        this.members[0] = this;
        this.memberCount = 1;
        this.refillSlotsFront();
        this.row = 0;
    }

    private final void finishTurn() {
        this.clearSlots();
        this.resetRow();
    }

    private final void endTurn() {
        this.finishTurn();
    }

    private final boolean isWaitingState() {
        return this.params[1] == 1;
    }

    private final boolean isMovingState() {
        return this.params[1] == 4 || this.params[1] == 2;
    }

    protected boolean canRetaliate() {
        return false;
    }

    public boolean shouldRecover() {
        return this.canUseCombo();
    }

    protected boolean canUseCombo() {
        return this.isSpecialUnit() && this.isLowHealth();
    }

    protected boolean isBoss() {
        return this.isSpecialUnit();
    }

    public boolean isSpecialUnit() {
        // Covers 66, 67 and 69 to 72; BalanceTable.isSpecialKind also accepts 68.
        switch (this.unitData.getKind()) {
            case 66:
            case 67:
            case 69:
            case 70:
            case 71:
            case 72:
                return true;
            default:
                return false;
        }
    }

    private final boolean isDoneState() {
        return this.params[0] == 4;
    }

    protected final void onSkillStart() {
        this.memberCount = this.battle.collectReadyTowers(this.members);
    }

    protected final void onAttackStart() {
        this.memberCount = this.battle.collectAvailableMonsters(this.members);
    }

    protected boolean isKnocked() {
        return !this.isDying();
    }

    protected void onLoadAssets() {
        this.params[0] = 5;
    }

    protected int getScoreValue() {
        Object guard = null;
        if (GameCanvas.checkFailed15()) {
            return 0;
        } else {
            // Score here and experience in getExpValue are given only while stunned.
            return this.isStunned() ? this.unitData.getRecoverValue() : 0;
        }
    }

    public void tickIdle() {
        // Velocity is minus a third of the attack point, with timer 3; posX 0 gives attack x 5120
        // and velX -1706.
        this.velX = -this.getAttackX() / 3;
        this.velY = -this.getAttackY() / 3;
        this.timer = 3;
    }

    protected int[] getDropList() {
        Object guard = null;
        if (GameCanvas.checkFailed8()) {
            return null;
        } else if (!this.isStunned()) {
            return null;
        } else {
            com.obvilio.db.GameDatabase database = com.obvilio.db.GameDatabase.getInstance();
            int[] skills = this.unitData.getSkillList();
            if (skills == null) {
                return null;
            } else {
                try {
                    for (int index = 0; index < skills.length; ++index) {
                        if (skills[index] > 0 && database.findRecord(skills[index]) == null) {
                            int missing = -1;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return skills;
            }
        }
    }

    protected int getExpValue() {
        return this.isStunned() ? this.unitData.getExtraStat() : 0;
    }

    protected boolean hasSpecialState() {
        return false;
    }

    protected String[][] getDialogLines(int index) {
        return null;
    }

    protected final void onBuffExpire(int buff) {
    }

    public void onBattleEnd() {
        this.resolveNextState();
    }

    protected int getWidth() {
        return this.posX + 25600;
    }

    protected int getHeight() {
        return this.posY + 12800;
    }

    protected int getAttackX() {
        return this.posX + 5120;
    }

    protected int getAttackY() {
        return this.posY;
    }

    protected int getHitY() {
        return this.posX - 25600;
    }

    protected int getHitX() {
        return this.posY - 25600;
    }

    protected void onEnterRecover() {
        this.velX = 0;
        this.velY = 0;
        this.battle.setModeTwo();
    }

    public boolean isReady() {
        return true;
    }

    public boolean rollCombo() {
        // Only at or below the low-health line, and then the roll must fall under the record's
        // dodge chance.
        if (this.isLowHealth()) {
            int roll = GraphicsUtil.randomInt(100, true);
            return roll < this.unitData.getDodgeChance();
        } else {
            return false;
        }
    }

    protected boolean isHurt() {
        Object guard = null;
        return GameCanvas.checkFailed8() ? false : true;
    }

    protected void onCleanup() {
        this.battle.setModeTwo();
    }

    protected void renderBody(Graphics graphics, int x, int y) {
    }

    protected void drawExtra(Graphics graphics) {
    }

    /**
     * Does nothing when GameCanvas.checkFailed15() is true. index selects an id stored by
     * BalanceTable.setPicked. The shared stats come from table row 1.
     */
    public void loadUnit(int index) {
        Object guard = null;
        if (GameCanvas.checkFailed15()) {
            return;
        }
        BalanceTable table = BalanceTable.getInstance();
        this.unitData = table.loadDataForIndex(index);
        this.info = this.unitData;
        this.slotIndex = index;
        this.unitId = this.unitData.getId();
        // comboIds is a copy of the record's array, while comboChances is the record's own array.
        this.comboIds = new int[this.unitData.getComboIds().length];
        System.arraycopy(this.unitData.getComboIds(), 0, this.comboIds, 0, this.comboIds.length);
        this.comboChances = this.unitData.getComboChances();
        this.actorType = this.unitData.getKind();
        this.animator = EngineContext.load(this.actorType, 2);
        this.maxHp = this.unitData.getMaxHp();
        this.knockback = this.unitData.getKnockback();
        this.attackPower = this.unitData.getAttackPower();
        this.defense = this.unitData.getDefense();
        // Row 1 of the BalanceTable tables gives statusCode 3, speed 80, weight 20 and armor 0 to
        // every unit.
        this.statusCode = table.getDrop(1);
        this.speed = table.getChance(1);
        this.weight = table.getChanceComplement(1);
        this.armor = table.getReward(1);
        this.stance = 0;
        this.hp = this.maxHp;
        this.computeThresholds();
        // Cursor -1 makes the first advance start at comboIds[0].
        this.cursor = -1;
        this.level = this.unitData.getStatusCode();
        // Position comes from the non-player layout at base (33, 90): slot 0 is (33, 90), slot 1
        // (77, 80), slot 2 (22, 120), so index must be 0 to 2.
        int[] position = table.buildStatsB(index, this.battle.difficulty);
        switch (this.actorType) {
            case 69:
            case 70:
                // Kinds 69 and 70 spawn at (66, 100) instead; this writes into BalanceTable's
                // shared result buffer, which the next build overwrites.
                position[0] = 66;
                position[1] = 100;
                break;
        }

        this.enterSpawn(position);
        this.resetMotion();
        this.drawOffset = this.unitData.getDrawOffset();
    }

    public final void clearUnitData() {
        // Afterwards any method reading unitData throws until loadUnit runs again.
        this.unitData = null;
        this.animator = null;
    }

    protected int computeAttackSpread() {
        return 0;
    }

    boolean canUseSkill(int skill) {
        return false;
    }

    public void onDefeatTick() {
        // Defeat sets state 4 with timer 4 and velX -2048; a low-health special unit also gets the
        // move cost status.
        this.state = 4;
        this.timer = 4;
        this.velX = -2048;
        if (this.canUseCombo()) {
            this.setMoveCost();
        }

    }

    public void tickActive() {
        this.params[2] = 1;
    }

    public Unit(BattleScene canvas) {
        super(canvas);
    }
}
