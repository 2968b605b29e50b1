/*
 * Runs a computer-controlled battle fighter whose stats, behaviour list and rewards come from a
 * DataEnemy record loaded in init. Each turn, command either finishes an action that is already
 * valid or builds a new one. To build one, it advances through the behaviour list, then picks
 * escape, item, skill or plain attack by HP and a random roll, then fills the targets from the
 * chosen action's info. HP thresholds worked out once in init drive escape chances and a boss's
 * critical-rate boost. The fighter also supplies battle rewards and the screen points used for its
 * animations, in the same scale as _x and _y.
 */
package com.obvilio.game;

import com.obvilio.db.DataEnemy;
import com.obvilio.db.GameDB;
import com.obvilio.engine.Animation;
import com.obvilio.engine.SptSet;
import com.obvilio.util.Function;

import javax.microedition.lcdui.Graphics;

public class EnemyFighter extends Fighter
{
    /**
     * Codes held in _validBehave. BEHAVE_NONE marks an empty or disabled slot, for example an item
     * slot after the item has been used. Code 1 has no constant.
     */
    private static final int BEHAVE_NONE = -1;
    private static final int BEHAVE_ATTACK = 0;
    private static final int BEHAVE_ATTACK_MIN_HP = 2;
    private static final int BEHAVE_SKILL = 3;
    private static final int BEHAVE_SKILL_MIN_HP = 4;
    private static final int BEHAVE_USE_THING_FOR_LIGHT_HARM = 5;
    private static final int BEHAVE_USE_SKILL_FOR_LIGHT_HARM = 6;
    private static final int BEHAVE_ATTACK_DOUBLE_INJURE_FOR_HARD_HARM = 7;
    private static final int BEHAVE_SKILL_DOUBLE_INJURE_FOR_HARD_HARM = 8;
    private static final int BEHAVE_ESCAPE_FOR_EXTREMITY = 100;
    private int[] _behave = new int[3];
    private int _behaveNum;
    /**
     * Thresholds are percentages of max HP, cut down by integer division. For example, maxHp 250
     * gives _lightHarmHP 75, _hardHarmHP 50 and _extremityHP 25.
     */
    private static final int SPECIAL_HP_RATE_BASE_VALUE = 100;
    private static final int LIGHT_HARM_HP_RATE = 30;
    private static final int HARD_HARM_HP_RATE = 20;
    private static final int EXTREMITY_HP_RATE = 10;
    private int _lightHarmHP;
    private int _hardHarmHP;
    private int _extremityHP;
    /**
     * Index into _validBehave of the behaviour for this turn. A value of -1 means no behaviour, so
     * the turn falls back to a plain attack. init starts it at -1.
     */
    private int _curBehaveInx;
    public DataEnemy _enemyData;
    /**
     * The behaviour list is copied in init, so selectThingHandle can blank entries without
     * touching the enemy record. _validBehaveRate holds chances in tenths: a rate of 6 means a
     * 60-point threshold on a roll out of 100.
     */
    private int[] _validBehave;
    private int[] _validBehaveRate;

    /**
     * A valid action skips straight to finishing. Otherwise a new action is chosen.
     */
    protected void command()
    {
        if (isValidAcionInfo())
        {
            finishCommand();
        } else
        {
            settingCommand();
        }
    }

    /**
     * The order matters. confirmTarget reads _actionInfo, which confirmAction has just set. A
     * rooted fighter returns before finishCommand is called.
     */
    private final void settingCommand()
    {

        if (isRooted())
        {
            return;
        }
        confirmBehave();
        confirmAction();
        confirmTarget();
        finishCommand();
    }

    protected void startUpCommand()
    {

    }

    private final void initSpecialHPValue()
    {
        _lightHarmHP = (_maxHp * LIGHT_HARM_HP_RATE) /
            SPECIAL_HP_RATE_BASE_VALUE;
        _hardHarmHP = (_maxHp * HARD_HARM_HP_RATE) /
            SPECIAL_HP_RATE_BASE_VALUE;
        _extremityHP = (_maxHp * EXTREMITY_HP_RATE) /
            SPECIAL_HP_RATE_BASE_VALUE;

    }

    /**
     * Only BEHAVE_NONE is rejected. Each case that breaks falls through to the final return true,
     * as does any code not listed.
     */
    private final boolean isValidBehave(int behave)
    {
        switch (behave)

        {
            case BEHAVE_NONE:
                return false;
            case BEHAVE_ATTACK:
                return true;
            case BEHAVE_ATTACK_MIN_HP:
                break;
            case BEHAVE_SKILL:
                break;
            case BEHAVE_SKILL_MIN_HP:
                break;
            case BEHAVE_USE_THING_FOR_LIGHT_HARM:
                return true;
            case BEHAVE_USE_SKILL_FOR_LIGHT_HARM:
                return true;
            case BEHAVE_ATTACK_DOUBLE_INJURE_FOR_HARD_HARM:
                break;
            case BEHAVE_SKILL_DOUBLE_INJURE_FOR_HARD_HARM:
                return true;
            case BEHAVE_ESCAPE_FOR_EXTREMITY:
                break;

        }
        return true;
    }

    private final boolean isLightHarm()
    {
        return (_currentHp <= _lightHarmHP);
    }

    private final boolean isHardHarm()
    {
        return (_currentHp <= _hardHarmHP);
    }

    private final boolean isExtremity()
    {
        // Uses 20% of max HP worked out here, the same rate as _hardHarmHP, rather than
        // _extremityHP. With maxHp 250, HP of 50 or less counts as extremity.
        return (_currentHp <= (_maxHp * 20 / 100));
    }

    private final void confirmBehave()
    {

        if (isRooted())
        {
            return;
        }
        updateValidBehave();

    }

    /**
     * Moves _curBehaveInx to the next slot that is not BEHAVE_NONE. From the last slot it goes to
     * -1 and returns, so the following call starts again at slot 0. Example with the list
     * {0,-1,6}: from -1 it goes to 0; the next call skips slot 1 and stops at 2; the call after
     * that goes to -1. An empty list leaves the index at -1.
     */
    private final void updateValidBehave()
    {
        do
        {
            if (_curBehaveInx >= (_validBehave.length - 1))
            {
                _curBehaveInx = -1;
                return;
            }
        
        } while (!isValidBehave(_validBehave[++_curBehaveInx]));
    }

    /**
     * A fixed critical rate of 40 is set while a boss in extremity is hurt. resetRate puts back
     * the rule default and the base attack force.
     */
    public final void increaceRate()
    {
        _bangRate = 40;
    }

    public final void resetRate()
    {
        _bangRate = GameRule.getInstance().getBangRate(1);
        _attackInjure = _enemyData.getAttackForce();
    }

    private final void selectBehave()
    {

    }

    private final void confirmAction()
    {
        if (isRooted())
        {
            return;
        }
        // While a boss is in extremity, the boost set by increaceRate is not overwritten.
        // Otherwise the rates go back to their starting values each turn.
        if (!isBossStonger())
        {
            resetRate();
        }
        int behave;
        // Escape is checked first, so at low HP a successful escape roll overrides any behaviour.
        if (Escape())
        {
            behave = BEHAVE_ESCAPE_FOR_EXTREMITY;
        } else if (_curBehaveInx != BEHAVE_NONE &&
            canUseSkill())
        {
            // For example, a rate of 7 picks the slot's behaviour when the roll is below 70.
            // Otherwise the enemy attacks.
            behave = (Function.Random(100, true) < (_validBehaveRate[
                _curBehaveInx] * 10)) ? _validBehave[_curBehaveInx] :
                BEHAVE_ATTACK;
        } else
        {
            behave = BEHAVE_ATTACK;
        }
        //update data according behave
        switch (behave)
        {
            case BEHAVE_ATTACK:
                setAttackInfo();
                break;
            case BEHAVE_ESCAPE_FOR_EXTREMITY:
                selectEscapeHandle();
                break;
            case BEHAVE_USE_THING_FOR_LIGHT_HARM:
                selectThingHandle();
                break;
            // Every code other than attack, escape and item use, including the HP-gated ones, ends
            // up as the enemy's single skill at its level.
            default:
                selectSkillHandle();
                break;
        }

    }

    /**
     * True when any slot holds code 7, whatever the current HP.
     */
    protected boolean isDoubleAttack()
    {
        for (int i = 0; i < _validBehave.length; i++)
        {
            if (_validBehave[i] == BEHAVE_ATTACK_DOUBLE_INJURE_FOR_HARD_HARM)
            {
                return true;
            }
        }
        return false;
    }

    private final void selectSkillHandle()
    {
        setUseSkillInfo(_enemyData.getSkillIndex(),_enemyData.getLevel());
    }

    /**
     * Only the first three slots are checked. The item used is always the first entry of the
     * enemy's thing list.
     */
    private final void selectThingHandle()
    {
        //disable thing behave after using first
        for (int i = 0; i < 3; i++)
        {
            if (_validBehave[i] == BEHAVE_USE_THING_FOR_LIGHT_HARM)
            {
                _validBehave[i] = BEHAVE_NONE;
            }
        }
        setUseThingInfo(_enemyData.getThing()[0]);
    }

    private void selectEscapeHandle()
    {

        setEscapeInfo();
    }

    private final void confirmTarget()
    {
        // An escape action has no target.
        if (isEscapeAction())
        {
            return;
        }
        // Action target types 4 and 2 cover a whole side, so the target list is cleared and reset
        // without choosing a single fighter.
        if (isAllTargetAction())
        {
            clearTarget();
            resetCurrentTarget();

            return;
        }
        if (isFriendSingleTarget())
        {
            setTargetForFriendSingle();

            return;
        }
        setTargetForRivalSingle();

    }

    /**
     * A friendly single-target action always targets this enemy itself. It is put alone in the
     * container so that group 0 is itself.
     */
    private final void setTargetForFriendSingle()
    {
        _tempContainer[0] = this;
        _tempContainerMemberNum = 1;
        groupingByEveryOne();
        _curTargetGroup = 0;
    }

    private final void setMaxHPTargetForRivalSingle()
    {
        updateAllRival();
        groupingByEveryOne();
        updateTargetGroupInfo();
        selectMaxHpTarget();
    }

    /**
     * Picks the group whose first member has the highest HP. The strict comparison keeps the
     * earliest group on ties: HPs 40, 70, 70 select group 1.
     */
    private final void selectMaxHpTarget()
    {
        _curTargetGroup = 0;
        int currentHP = _target[_curTargetGroup][0].getCurrentHP();
        for (int i = 1; i < _targetGroupNum; i++)
        {
            int otherHP = _target[i][0].getCurrentHP();
            if (otherHP > currentHP)
            {
                currentHP = otherHP;
                _curTargetGroup = i;
            }
        }

    }

    /**
     * The same as the maximum search with the comparison reversed: HPs 40, 20, 20 select group 1.
     */
    private final void selectMinHpTarget()
    {
        _curTargetGroup = 0;
        int currentHP = _target[_curTargetGroup][0].getCurrentHP();
        for (int i = 1; i < _targetGroupNum; i++)
        {
            int otherHP = _target[i][0].getCurrentHP();
            if (otherHP < currentHP)
            {
                currentHP = otherHP;
                _curTargetGroup = i;
            }
        }

    }

    /**
     * Uses the same clear-and-reset pair as the whole-side case and leaves the choice of a single
     * rival to those inherited calls.
     */
    private final void setRandomTargetForRivalSingle()
    {
        clearTarget();
        resetCurrentTarget();
    }

    private final void setTargetForRivalSingle()
    {
        setRandomTargetForRivalSingle();
    }

    private final boolean isFriendSingleTarget()
    {
        return (_actionInfo[1] == 1);
    }

    private final boolean isAllTargetAction()
    {
        return (_actionInfo[1] == 4) ||
            (_actionInfo[1] == 2);
    }

    protected boolean isExtremityDeath()
    {
        return false;
    }

    public boolean isMomentSkillUsed()
    {
        return false;
    }

    /**
     * True only for a boss at or below 20% of max HP. Both changeToHurt and confirmAction check
     * this.
     */
    protected boolean isBossStonger()
    {
        return (isBoss() &&
                isExtremity());
    }

    /**
     * A boss is recognised only by its animation index.
     */
    public boolean isBoss()
    {
        switch (_enemyData.getAnimationIndex()) {
            case 0x0042:
            case 0x0043:
            case 0x0045:
            case 0x0046:
            case 0x0047:
            case 0x0048:
                return true;
            default:
                return false;
        }
    }

    private final boolean isEscapeAction()
    {
        return (_actionInfo[0] == 4);
    }

    /**
     * Each refill overwrites _tempContainer, and the count returned becomes the member count.
     */
    protected final void updateAllRival()
    {
        _tempContainerMemberNum = _scene.getRoleFighterForEffectByRival(
            _tempContainer);
    }

    protected final void updateAllFriend()
    {
        _tempContainerMemberNum = _scene.getEnemyFighterForEffectByFriend(
            _tempContainer);
    }

    protected boolean canDraw()
    {

        return (!isEscape());
    }

    protected void clearState()
    {
        _actionInfo[0] = 5;
    }

    /**
     * Experience and money, below, are given only when the enemy is dead. Otherwise they are 0.
     */
    protected int getExperience()
    {
        if (isDeath())
        {
            return _enemyData.getExperience();
        }
        return 0;
    }

    protected boolean isEffectedHarmState()
    {
        if (isBoss())
        {
            return GameRule.getInstance().isEffectedHarmStateForBoss();
        }
        return GameRule.getInstance().isEffectedHarmStateForDefault();
    }

    public void changeToEscapeMove()
    {
        _vx = -getEscapePosX() / 3;
        _vy = -getEscapePosY() / 3;
        _timer = 3;
    }

    private final boolean isGainThing()
    {
       return (Function.Random(10, true) > 5);
    }

    /**
     * Returns null unless the enemy is dead and has a thing list. The loop looks each positive id
     * up in the equipment data, but the array is returned unchanged either way.
     */
    protected int[] getThing()
    {
        if (!isDeath())
        {
            return null;
        }
        int result;
        GameDB gameDataBase = GameDB.getGameDataBase();
        int[] thing = _enemyData.getThing();
        if (thing == null )
        {
            return  null;
        }
        for (int i = 0; i < thing.length; i++)
        {
            if (thing[i] > 0 && gameDataBase.getEquipData(thing[i]) == null)
            {
                result = -1;
            }
        }
        return thing;
    }

    protected int getMoney()
    {
        if (isDeath())
        {
            return _enemyData.getMony();
        }
        return 0;
    }

    /**
     * Returns -1 in three cases: the pilfer index is past the percent list, the roll exceeds the
     * percent, or a pilfer already succeeded. Example with percents {30}: a roll of 25 returns
     * pilferThing[0] and moves the index to 1, and later calls stop at the first check.
     */
    protected int getPilferThing()
    {
        int[] pilferThing = _enemyData.getPilferThing();
        int[] pilferPercent = _enemyData.getPilferPercent();
        if (pilferIndex > pilferPercent.length - 1)
        {
            return -1;
        }
        if (Function.Random(100, true) > pilferPercent[pilferIndex])
        {
            return -1;
        }
        if (pilferSucce)
        {
            return -1;
        }
        pilferIndex++;
        pilferSucce = true;
        return pilferThing[0];
    }

    protected boolean canObtainExperience()
    {
        return false;
    }

    protected String[][] battleFinishHandler(int result)
    {
        return null;
    }

    /**
     * When a timed effect of type 3, 4 or 5 ends, the matching stat goes back to the record's base
     * value. Other types change nothing.
     */
    protected final void finishEffectBoutHandle(int effectType)
    {
        switch (effectType)
        {
            case 3:
                _defence = _enemyData.getDefence();
                break;
            case 4:
                _interForcse = _enemyData.getInterForce();
                break;
            case 5:
                _attackInjure = _enemyData.getAttackForce();
                break;

        }

    }

    public void escapeFailHandle()
    {

        changeToWait();
    }

    /**
     * Offsets are in the _x scale: 25600 is 25 << 10 and 12800 is 12.5 << 10.
     */
    protected int getAttackedPosX()
    {
        return _x + 25600;
    }

    protected int getAttackedPosY()
    {
        return _y + 12800;
    }

    protected int getBackPosX()
    {
        return _x;
    }

    protected int getBackPosY()
    {
        return _y;
    }

    protected int getForePosX()
    {
        return _x;
    }

    protected int getForePosY()
    {
        return _y;
    }

    protected int getEscapePosX()
    {
        return _x + 10240;
    }

    protected int getEscapePosY()
    {
        return _y;
    }

    protected int getDefencePosX()
    {
        return _x - 25600;
    }

    protected int getDefencePosY()
    {
        return _y - 25600;
    }

    /**
     * Animation collide extents for action 8 are shifted left by 10 to match the scale of _x and
     * _y.
     */
    protected int getUseSkillPosX()
    {
        return _x - ((_anim.getCollideRight(getActionInx(8)) << 10));
    }

    protected int getUseSkillPosY()
    {
        return _y + ((_anim.getCollideTop(getActionInx(8)) << 10));
    }

    protected int getEffectBySkillPosX()
    {
        return _x;
    }

    protected int getEffectBySkillPosY()
    {
        // Half the visible top of the animation, moved into the _x scale.
        return (_y + (((_anim.getVisibleTop() >> 1) << 10)));

    }

    /**
     * Status icons are drawn left to right, each one and a half widths of sprite 2 in set 125
     * apart. Icon 3 shows blocked skills and icon 2 shows rooted.
     */
    protected void paintState(Graphics graphics, int x, int y)
    {

        int width = (SptSet.load(125, 1).
                     getSptWidth(2) * 3) / 2;
        if (!canUseSkill())
        {
            paintState(graphics, 3, x, y);
            x += width;

        }
        if (isRooted())
        {
            paintState(graphics, 2, x, y);
             x+= width;
        }
    }

    protected void paintProperty(Graphics graphics, int x, int y)
    {
       if (_enemyData.getPropertyInx() != 0)
        {
        }
    }

    private final void paintHP(Graphics graphics, int x, int y)
    {
    }

    /**
     * Movement stops, and the scene is flagged that an enemy has left the fight. deathHandle sets
     * the same flag.
     */
    protected void escapeHandle()
    {
        _vx = 0;
        _vy = 0;
        _scene.setLoseEnemyFlag();
    }

    public boolean isEscapeSucess()
    {
        return true;
    }

    /**
     * Escape can happen only at or below 20% of max HP, and then only when the roll is below the
     * enemy's escape rate.
     */
    public boolean Escape()
    {

        return (isExtremity() &&
                (Function.Random(100, true) < _enemyData.getEscapeRate()));
    }

    protected boolean canEffectByFriend()
    {
        return true;
    }

    protected void deathHandle()
    {
        _scene.setLoseEnemyFlag();
    }

    protected void drawForDeath(Graphics graphics, int x, int y)
    {
    }

    protected void drawCommandInfo(Graphics graphics)
    {

    }

    protected void drawVictoryInfo(Graphics graphics)
    {
    }

    protected String getFighterName()
    {
        return _enemyData.getName();
    }

    /**
     * The order matters. _maxHp must be set before initSpecialHPValue, and _scene, given in the
     * constructor, must exist before the order info is read.
     */
    public void init(int index)
    {
        GameRule instance = GameRule.getInstance();
        _enemyData = instance.getEnemyDataByIndexInOrder(index);
        _validBehave = new int[_enemyData.getBehaveTrend().length];
         System.arraycopy(_enemyData.getBehaveTrend(), 0, _validBehave, 0,
                          _validBehave.length);
        _validBehaveRate = _enemyData.getBehavePercent();
        _type = _enemyData.getAnimationIndex();
        _anim = Animation.load(_type, 2);
        _maxHp = _enemyData.getHp();
        _attackInjure = _enemyData.getAttackForce();
        _skillInjure = _enemyData.getSkillInjure();
        _defence = _enemyData.getDefence();
        _bangRate = instance.getBangRate(1);
        _hitRate = instance.getHitRate(1);
        _missRate = instance.getMissRate(1);
        _parryRate = instance.getParryRate(1);
        _property = _enemyData.getPropertyInx();
        _currentHp = _maxHp;
        //reset special HP values
        initSpecialHPValue();
        _curBehaveInx = -1;
        _interForcse=_enemyData.getInterForce();
        int[] enemyOrderInfo = instance.getEnemyOrderInfo(index,
            _scene._Bbk);

        // Three animation types get fixed entries 0 and 1 in the order array, overwriting the
        // values looked up, before initData uses it.
        switch (_type) {
            case 0x0045:
            case 0x0046: {
                    enemyOrderInfo[0] = 126;
                    enemyOrderInfo[1] = 120;
                    break;
                }
            case 0x0047: {
                    enemyOrderInfo[0] = 126;
                    enemyOrderInfo[1] = 96;
                    break;
                }
        }

        initData(enemyOrderInfo);

        resetSpeed();
        _palNo=_enemyData.getPalNoIndex();
        _drawWeapon = false;
    }

    public final void dispose()
    {
        _enemyData = null;
        _anim = null;
    }

    protected int getCurrentLevel()
    {
        return 0;
    }

    boolean canParry(int type)
    {
        return false;
    }

    boolean isBangAttacked()
    {
        return false;
    }

    protected int getFighterProperty()
    {
        return _property;
    }

    public void setEffect()
    {
        _scene.addEffectActor(107,
                              getForePosX(), getForePosY(), getForePosX(), getForePosY(), 5);
    }

    /**
     * Puts the fighter in state 4 for 4 ticks, pushed back along x. A boss in extremity keeps the
     * raised critical rate, because confirmAction then skips resetRate.
     */
    public void changeToHurt()
    {

        _state = 4;
        _timer = 4;
        _vx = -2048;
        if (isBossStonger())
        {
            increaceRate();
        }
    }

    public void changeToActionReady()
    {

        _actionInfo[2] = 1;
    }

    public EnemyFighter(BattleScene scene)
    {
        super(scene);
    }

    protected boolean isDrawBK()
    {
        return true;
    }

    protected boolean isClear()
    {
        return false;

    }
}
