/*
 * Turns one database record into an enemy combatant and answers the queries BattleScene makes
 * during turns, drawing and results. loadData must run before any method that reads record or
 * animation. clearData drops both, and after it those methods throw NullPointerException. Screen
 * points are taken from posX and posY, with offsets in the same << 10 scale as the frame bounds.
 */
package com.obvilio.game;

import com.obvilio.data.Database;
import com.obvilio.data.ItemRecord;
import com.obvilio.engine.ComplexAnimation;

import javax.microedition.lcdui.Graphics;

/**
 * An enemy in battle, built from one ItemRecord: name, rank (turn order), kind (animation id),
 * cost (money won), slot (item dropped, -1 none), stats {hp / 10, attack, unused} and bonuses
 * {experience, drop chance, unused}. It attacks a random party member on each of its turns.
 */
public class BattleAi extends BattleUnit {
    private ItemRecord record;

    public BattleAi(BattleScene battle) {
        super(battle);
    }

    /**
     * index is the slot among the enemies chosen for this battle.
     */
    public final void loadData(int index) {
        GameRules rules = GameRules.getInstance();
        id = rules.getChosenId(index);
        record = Database.getInstance().getItem(id);
        animation = ComplexAnimation.load(record.getKind());
        maxHp = rules.toTen(record.getStats()[0]);
        hp = maxHp;
        maxEnergy = 0;
        energy = 0;
        // The attack stat is stored negated, so an attack of 12 gives -12.
        baseValue = -record.getStats()[1];
        level = record.getRank();
        // Enemy slot 0 takes position 3, so enemies use positions 3 and up.
        init(rules.copyPosition(3 + index));
    }

    public final void clearData() {
        record = null;
        animation = null;
    }

    protected void onSkillStart() {
        selectAttack();
        notifyScene();
    }

    protected void onTurnStart() {
    }

    protected void onReset() {
        // BattleScene calls this for every actor when entering its final phase.
        action[0] = 4;
    }

    protected void prepareItemTargets() {
        memberCount = battle.collectRunnersLive(members);
    }

    protected void prepareSkillTargets() {
        memberCount = battle.collectPursuersLive(members);
    }

    protected boolean isMoveEnabled() {
        return false;
    }

    protected boolean canChainAttack() {
        // A new roll is made on every call, so repeated checks can differ.
        return GameRules.getInstance().rollUnderNinety();
    }

    protected boolean isReadyToAct() {
        return true;
    }

    protected boolean hasTarget() {
        return true;
    }

    protected boolean hasMoreSteps() {
        // Returning false keeps enemies out of the divisor when BattleScene averages totalValue.
        return false;
    }

    protected String getLabel(int expShare) {
        // A null label makes BattleScene's script walk skip this actor.
        return null;
    }

    protected int getTurnOrder() {
        // BattleScene sums this over all actors into totalValue after a win.
        return record.getBonuses()[0];
    }

    protected int getSpeed() {
        // BattleScene adds the sum of this value over all actors to the saved money.
        return record.getCost();
    }

    protected int getPriority() {
        // With slot -1 no roll is made; otherwise the item drops only if the roll under bonus 1
        // succeeds.
        if (record.getSlot() != -1 && GameRules.getInstance().rollUnder(record.getBonuses()[1])) {
            return record.getSlot();
        }
        return -1;
    }

    protected void onRecovered() {
    }

    protected void onDeath() {
        // On BattleScene's next finish check this ends the battle as a win, but only if no enemy
        // is still active.
        battle.setModeTimed();
    }

    protected void setFlag(int flag) {
    }

    protected String getTitle() {
        return record.getName();
    }

    public void playAnimation(int action) {
        setSpriteFrame(action);
    }

    protected int getBaseX() {
        // 25600 is 25 << 10, so the point sits 25 pixels left of posX.
        return posX - 25600;
    }

    protected int getBaseY() {
        return posY;
    }

    protected int getSpriteX() {
        return posX + 25600;
    }

    protected int getSpriteY() {
        return posY;
    }

    protected int getSkillX() {
        return posX - 30720;
    }

    protected int getSkillY() {
        return posY;
    }

    protected int getTargetX() {
        return posX + 30720;
    }

    protected int getTargetY() {
        return posY;
    }

    protected int getAtkBonus() {
        return posX + (animation.getFrameMinY(6) << 10);
    }

    protected int getDefBonus() {
        return posY + (animation.getFrameMaxX(6) << 10);
    }

    protected int getAttackStat() {
        return posX;
    }

    protected int getDefenseStat() {
        // Half the animation width in the << 10 scale: a width of 50 adds 25600.
        return posY + (animation.getMaxX() >> 1 << 10);
    }

    protected int getHitStat() {
        return 196608;
    }

    protected int getDodgeStat() {
        return 215040;
    }

    protected void drawBody(Graphics g, int x, int y) {
        // The animation is picked by skillPower, and 1 is passed instead of 0 while isEscaping().
        ComplexAnimation.getCachedAnimation(skillPower).draw(g, x, y, isEscaping() ? 1 : 0, frame);
    }

    protected void drawOverlay(Graphics g, int x, int y) {
    }

    protected void drawOver(Graphics g) {
    }
}
