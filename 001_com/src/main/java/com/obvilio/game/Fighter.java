/*
 * Runs one combatant in a turn-based battle scene. It records the chosen action in an int array
 * indexed by the INFO_POS_* constants, steps that action through timed stages each frame, and
 * applies incoming attacks, skills and items to its own HP, MP, SP and round-counted status
 * effects. The scene calls action() per frame, which dispatches on _state to the actioning or
 * effecting handler; each handler spends one tick through isTimeOut() and then advances a stage
 * such as ready, move, attack or end. When an effect fires, actionHandleForEffect copies the
 * action array into a static buffer shared by every fighter and passes it, with the current target
 * group, to the scene's effect handler, while the miss-attack path calls effectForAttack on its
 * target directly. Positions and velocities are fixed point with ten fractional bits, and hit,
 * miss and parry feedback goes into a six-slot ring buffer drawn above the fighter.
 */
package com.obvilio.game;

import com.obvilio.db.DataSkill;
import com.obvilio.db.DataThing;
import com.obvilio.db.GameDB;
import com.obvilio.engine.Animation;
import com.obvilio.engine.SptSet;
import com.obvilio.gameUtil.MessageBox;
import com.obvilio.util.Function;

import javax.microedition.lcdui.Graphics;

/**
 * Subclasses supply positions, target lists, death handling and several checks through the
 * abstract methods. initData must run before the fighter is drawn or acted on, because it sets the
 * position, the wait pose and the empty action kind; the constructor only allocates the status
 * arrays.
 */
public abstract class Fighter {

    /**
     * Caption strings for the action banner; setAttackInfo shows index 0 when a plain attack is
     * chosen.
     */
    private static final String[] C_FIGHTER_INFO = {
        "封", "定", "", "暴"
    };

    public static final int[] C_FIGHTER_SHOW_INFO = {
        33, 34, 35
    };

    /**
     * Text drawn by drawActionKindInfo: a fixed label for attacks or the item name for item use;
     * choosing a skill leaves it as it was.
     */
    private String _actionShowInfo;
    /**
     * Selector read by actionHandleForEffect's switch: a skill index for skills, -1 for plain
     * attacks (set in actionHandleForAttack), or for items the index returned by
     * actionhandleForThing.
     */
    private int _curSkillIndex;
    private String _curSkillName;
    /**
     * Turned on only when a skill leaves its ready or wait stage, so drawSkillName shows nothing
     * while the skill is still being prepared; resetDrawSkillName clears it together with the
     * name.
     */
    private boolean _isdrawSkillName = false;


    /**
     * 分别为等待，行动中，受影响，死亡，逃跑等状态
     */
    protected int _state;

    /**
     * Values held in _state. action() reacts only to STATE_ACTIONING and STATE_EFFECTING; the
     * other values are tested through isAwait, isDeath, isEscape and isExist.
     */
    public static final int STATE_AWAIT       = 0;
    public static final int STATE_ACTIONING   = 2;
    public  static final int STATE_ACTION_END           = 4;
    public  static final int STATE_EFFECTING           = 4;
    public static final int STATE_DEATH       = 5;
    public static final int STATE_ESCAPE      = 6;
    public static final int STATE_DEFENCE     = 7;

    /**
     * Stage codes kept in _actionInfo[INFO_POS_ACTION_STATE] while an attack or skill plays. They
     * are a separate numbering from _state. The attack and skill end stages reuse STATE_ACTION_END
     * from the list above as their final code.
     */
    public static final int STATE_ACTION_ATTACK   = 0;
    public static final int STATE_ACTION_READY   = 1;
    public static final int STATE_ACTION_MOVE     = 2;
    public static final int STATE_ACTION_WAIT     = 3;


    /**
     * Targets are kept as up to three groups of up to three fighters each, and _curTargetGroup
     * selects the group one action works on.
     */
    protected static final int MAX_TARGET_GROUP_NUM     = 3;
    protected static final int MAX_MEMBER_NUM_FOR_GROUP = 3;

    /**
     * 目标数组,可以保存3组最多3个的目标
     */
    protected Fighter[][] _target = new Fighter[MAX_TARGET_GROUP_NUM][MAX_MEMBER_NUM_FOR_GROUP];

    /**
     * 动作目标的目标组数
     */
    protected int _targetGroupNum;

    /**
     * 动作目标的当前组
     */
    protected int _curTargetGroup;

    /**
     * 当前动作目标临时存放容器
     */
    protected Fighter[] _tempContainer = new Fighter[6];

    /**
     * 临时容器的人数
     */
    protected int _tempContainerMemberNum;


    ///////////////////////动作效果///////////////////

    /**
     * 动作信息数目
     */
    public final static int MAX_ACTION_INFO_NUM = 22;

    /**
     * 保存动作信息
     */
    private static int[] _storeActionInfo = new int[MAX_ACTION_INFO_NUM];

    /**
     * 动作信息
     */
    protected int[] _actionInfo = new int[MAX_ACTION_INFO_NUM];

    /**
     * Target kinds read by adjustEffectTarget; single targets are 1 and 3, whole sides 2 and 4.
     */
    public final static int TARGET_KIND_RIVAL_SINGLE         = 3;
    public final static int TARGET_KIND_RIVAL_ALL            = 4;
    public final static int TARGET_KIND_FRIEND_SINGLE        = 1;
    public final static int TARGET_KIND_FRIEND_ALL           = 2;

    /**
     * 动作的类别
     */
    public final static int ACTION_KIND_ATTACK      = 0;
    /**
     * ACTION_KIND_FINISH means the fighter holds no pending action. initData and resetData set it,
     * actionHandle sets it once an action is done, and isValidAcionInfo, canAction and crazyHandle
     * test for it.
     */
    public final static int ACTION_KIND_SKILL       = 1;
    public final static int ACTION_KIND_DEFENCE     = 2;
    public final static int ACTION_KIND_THING       = 3;
    public final static int ACTION_KIND_ESCAPE      = 4;
    public final static int ACTION_KIND_FINISH      = 5;
    public final static int ACTION_KIND_STEAL       = 6;

    /**
     * 动作信息所在数据中的索引
     */

    public final static int INFO_POS_ACTION_KIND                     = 0;
    /**
     * Slot numbers of the 22-int action array. The READY, MOVE, ACTIONING and END slots hold
     * animation action ids obtained from getActionInx, while INFO_POS_ACTION_STATE holds the
     * current STATE_ACTION_* stage code.
     */
    public final static int INFO_POS_TARGET_KIND                     = 1;
    public final static int INFO_POS_ACTION_STATE                    = 2;
    public final static int INFO_POS_ACTION_READY                    = 3;
    public final static int INFO_POS_ACTION_MOVE                     = 4;
    public final static int INFO_POS_ACTION_ACTIONING                = 5;
    public final static int INFO_POS_ACTION_END                      = 6;
    public final static int INFO_POS_TARGET_EFFECT                   = 7;
    public final static int INFO_POS_TARGET_EFFECT_ACTION            = 8;
    public final static int INFO_POS_ATTACK_RATE                     = 9;
    public final static int INFO_POS_PARRY_RATE                      = 10;
    public final static int INFO_POS_ATTACK_INJURE                   = 11;
    public final static int INFO_POS_SKILL_INDEX                     = 12;
    /**
     * Caster-side skill damage, set in setUseSkillInfo as _skillInjure scaled by the skill's
     * effect value taken as a percentage. effectForSkill adds the skill's raw effect value to it
     * on the receiving side.
     */
    public final static int INFO_POS_SKILL_FIGHTER_INJURE            = 13;
    public final static int INFO_POS_SKILL_LEVEL                     = 14;
    public final static int INFO_POS_SKILL_TRACE                     = 15;
    public final static int INFO_POS_THING_INDEX                     = 16;
    /**
     * Holds 1 or 0. The critical-hit roll happens when the attack is chosen, not when it lands,
     * and effectForAttack resets the slot to 0 after using it.
     */
    public final static int INFO_POS_IS_PRODUCE_BANG                 = 17;
    public final static int INFO_POS_FIGHTER_POSITION                = 18;
    public final static int INFO_POS_EFFECT_X_OFFSET                 = 19;
    /**
     * Only some branches of actionHandleForEffect write the two effect offsets; branches that skip
     * them leave the values from an earlier action in place, because _actionInfo is reused between
     * actions.
     */
    public final static int INFO_POS_EFFECT_Y_OFFSET                 = 20;

    /**
     * 特效携带信息
     */
    protected int[] _effectInfo = new int[14];

    /**
     * 定时器
     */
    protected int _timer;

    /**
     * Keep times are tick counts for _timer, which isTimeOut decrements before it compares. For
     * example, changeToParry sets 8, so effectingHandle fires on the eighth action() call after
     * the parry.
     */
    public final static int C_KEEP_TIME_FOR_THING = 6;

    public final static int C_KEEP_TIME_FOR_ESCAPE        = 6;

    /**
     * A keep time of 0 makes the very next isTimeOut call return true, because the value has
     * already reached -1 by the time it is compared.
     */
    public final static int C_KEEP_TIME_FOR_DEFENCE_HURT  = 0;

    public final static int C_KEEP_TIME_FOR_HURT          = 4;

    public final static int C_KEEP_TIME_FOR_PARRY         = 8;

    /**
     * 1 << 11 is 2048 fixed-point units, which is 2 pixels per frame. changeActionByEffect applies
     * it negated to _vx for a knocked-back fighter.
     */
    public final static int C_HURT_X_SPEED             = 1 << 11;

    /**
     * While true, the stage handlers use _missTarget and _missAttackInfo in place of the target
     * groups and _actionInfo. actionHandleForAttack clears it at the end stage.
     */
    public boolean _missAttack;

    /**
     * setMissAttackInfo sets this to the scene's current fighter. changeToActionMove and
     * changeToActionAttack aim at it, and actionHandleForAttack applies _missAttackInfo to it.
     */
    public Fighter _missTarget;

    /**
     * 临时存储未命中的攻击时用的动作信息
     */
    public int[] _missAttackInfo = new int[MAX_ACTION_INFO_NUM];


    public final int TRACE_MOVE        		= 0x01 ;
	public final int TRACE_TARGET_TOP      	= 0x02 ;
	public final int TRACE_SCREEN			= 0x03 ;
	public final int TRACE_MOVE_ANI 		= 0x04 ;
	
    public final int TRACE_MOVE_ENLARGE 	= 0x05 ;
    public final int TRACE_PLAY_ANI 		= 0x06 ;
    public final int TRACE_MOVE_ROLE 		= 0x07 ;

    ///////////////////////动作效果///////////////////


    /**
     * 自身特效信息
     */
    private static final int C_MAX_SELF_EFFECT_NUM = 1;

    /**
     * Each _selfEffectInfo row holds an effect index, its action and a frame; clearSelfEffectInfo
     * resets only the index slot, to C_NONE_EFFECTED.
     */
    private static final int C_EFFECT_INFO_SIZE    = 3;

    private static final int C_EFFECT_INDEX        = 0;

    private static final int C_EFFECT_ACTION_INDEX = 1;

    private static final int C_EFFECT_FRAME   = 2;

    private int[][] _selfEffectInfo = new int[C_MAX_SELF_EFFECT_NUM][C_EFFECT_INFO_SIZE];

    private static final int C_NONE_EFFECTED = - 1;//没有被处理过

    /**
     * 和动画相关
     */

    protected Animation _anim;

    /**
     * 动画类别
     */
    public int _type;

    /**
     * 动画当前帧数
     */
    protected int _curFrame;

    /**
     * 动作的总帧数
     */
    protected short _actFrmNum;

    /**
     * 本次动作的ID
     */
    protected int _curAction;

    /**
     * 下次要进行的动作索引
     */
    protected int _action;

    /**
     * 调色板
     */
    protected int _palNo;

    /**
     * 变身资源索引
     */
    protected int _changeBodyInx;

    /**
     * 信息显示空间
     */
    private final static int C_SHOW_ACTION_INFO_SPACE_L = 16;
    /**
     * Padding around the caption box that drawActionKindInfo centres on a 320-pixel-wide area.
     */
    private final static int C_SHOW_ACTION_INFO_SPACE_R = 16;
    private final static int C_SHOW_ACTION_INFO_SPACE_T = 10;
    private final static int C_SHOW_ACTION_INFO_SPACE_B = 9;

    /**
     * 特效效果管理
     */
    private int _validEffectFrame;

    /**
     * 最大气血
     */
    protected int _maxHp;

    /**
     * 当前气血
     */
    protected int _currentHp;

    /**
     * 最大真气
     */
    protected int _maxMp;

    /**
     * 当前真气
     */
    protected int _currentMp;

    /**
     * 最大绝招点
     */
    protected int _maxSp;

    /**
     * 当前绝招点
     */
    protected int _currentSp;


    /**
     * 摄像机偏移
     */
    public int _cameraOffset;

    /**
     * 摄像机震动时间
     */
    public int _shakeTime;

    /**
     * 幅度
     */
    public int _shakeRange;

    /**
     * 内力
     */
    protected int _interForcse;

    /**
     * 攻击力
     */
    protected int _attackInjure;

    /**
     * 技能增益
     */
    protected int _skillInjure;

    /**
     * 防御力
     */
    protected int _defence;

    /**
     * 拆解几率
     */
    protected int _parryRate;

    /**
     * 命中率
     */
    protected int _hitRate;


    /**
     * 闪避率
     */
    protected int _missRate;

    /*
    敌人的闪避率等级
     */
    protected int _missAttackRate;

    /**
     * 属性
     */
    protected int _property;

    /**
     * 暴击率
     */
    protected int _bangRate;

    /**
     * 基础速度
     */
    protected int _order;

    /**
     * 位置索引
     */
    protected int _position;

    /**
     * 是否被选中
     */
    public boolean _isSelected;


    /**
     * 在行动顺序中的索引
     */
    private int _indexInOrder;

    /**
     * 状态效果的数量
     */
    public final static int C_STORE_EFFECT_NUM = 14;

    /**
     * 状态效果
     */
    public final static int C_VALID_EFFECT_DEFENCE             = 0;
    /**
     * Indices into _validEffectBoutTime. The same numbers are the effect kinds stored in skill and
     * item data, because effectForSkill and effectForThing pass getEffectKind and getUsageEffect
     * straight into the predicates below.
     */
    public final static int C_VALID_EFFECT_FORBIDE_SKILL       = 1;
    public final static int C_VALID_EFFECT_FORBIDE_ACTION      = 2;
    public final static int C_VALID_EFFECT_INCREACE_DEFENCE    = 3;
    public final static int C_VALID_EFFECT_INCREACE_INTERNALFORCE  = 4;
    public final static int C_VALID_EFFECT_INCREACE_ATTACKFORCE    = 5;
    public final static int C_VALID_EFFECT_DECREACE_DEFENCE        = 6;
    public final static int C_VALID_EFFECT_DECREACE_INTERNALFORCE  = 7;
    public final static int C_VALID_EFFECT_DECREACE_ATTACKFORCE    = 8;
    public final static int C_VALID_EFFECT_RELIFE_ROLE           = 9;
    public final static int C_VALID_EFFECT_RESTORE_HMS           = 10;
    public final static int C_VALID_EFFECT_DECREACE_HMS          = 11;
    public final static int C_VALID_EFFECT_THIEF       = 12;
    public final static int C_VALID_EFFECT_RECORD      = 13;

    /**
     * 状态影响的回合保存
     */
    protected int[] _validEffectBoutTime;
    private int[]   _validEffectBoutValue;

    /**
     * A one-shot flag: getDefence reads it and clears it on the same call.
     */
    private boolean _isDefence;

    /**
     * 黑色小数字的处理
     */
    public final static int C_SHOW_INFO_TIME  = 0;
    /**
     * Layout of one floating-text entry: slot 0 is its age in draw calls, where a negative start
     * delays it; slot 1 is the kind; slot 3 is the number shown.
     */
    public final static int C_SHOW_INFO_KIND  = 1;

    public final static int C_SHOW_INFO_KIND_MISS   = 0;
    public final static int C_SHOW_INFO_KIND_PARRY  = 1;
    public final static int C_SHOW_INFO_KIND_MISSATTACK  = 2;
    public final static int C_SHOW_INFO_NUMBER_VALUE = 3;
    public final static int C_SHOW_INFO_KIND_BANG    = 4;


    public final static int C_SHOW_INFO_KIND_N_NUMBER    = 5;
    public final static int C_SHOW_INFO_KIND_P_NUMBER    = 6;
    public final static int C_SHOW_KIND_MP_NUMBER        = 7;
    public final static int C_SHOW_KIND_SP_NUMBER        = 8;



    /**
     * Entry lengths: miss and parry entries use 6 ints and number entries use 5. Both lengths
     * cover slot 3, which drawInfo reads for the X position.
     */
    public final static int C_SHOW_INFO_MISS_SIZE       = 6;
    public final static int C_SHOW_INFO_NUMBER_SIZE     = 5;


    public final static int C_SHOW_INFO_KING_HP    = 0;
    public final static int C_SHOW_INFO_KING_MP    = 1;
    public final static int C_SHOW_INFO_KING_SP    = 2;



    /**
     * An entry is drawn on five draw calls before it is removed, and this is also the length of
     * SHOW_POSITION_INDEX, which is indexed by age.
     */
    public final static int MAX_SHOW_TIME = 5;

    /**
     * Per-step vertical rise, in pixels. calculateShowPositionIndex adds it once per age step, so
     * an entry rises 5 pixels every draw call.
     */
    private final static int SHOW_POS_START_VY     = -5;
    private final static int SHOW_POS_ACCELERATE = 2;

    /**
     * Vertical offset for each age, built once at class load: -5, -10, -15, -20, -25.
     */
    private final static int[] SHOW_POSITION_INDEX = new int[MAX_SHOW_TIME];

    /**
     * Number of entries already drawn in the current draw pass; drawInfo lifts each further entry
     * 14 pixels so the texts stack instead of overlapping.
     */
    private int _effectShowNumber;

    /**
     * 显示信息的最大数量
     */
    private final static int MAX_EFFECT_SHOW_INFO_NUM = 6;



    /**
     * 显示信息的循环缓冲
     */
    protected int[][] _effectShowInfo = new int[MAX_EFFECT_SHOW_INFO_NUM][];

    /**
     * 可添加的位置
     */
    protected int _showInfoEmptyPosIndex;

    protected BattleScene _scene;

    /**
     * 位置标记
     */
    protected int _originX;
    /**
     * Home position in fixed point. moveToOriginPos snaps back here and clears velocity.
     */
    protected int _originY;

    /**
     * 位置信息和速度
     */
    protected int _x;
    /**
     * Fixed point with ten fractional bits, 1024 units per pixel, so pixel 150 is stored as
     * 153600. nextFrame adds _vx and _vy once per frame.
     */
    protected int _y;
    protected int _vx;
    protected int _vy;

    /**
     * 数字显示位置偏移
     */
    private final static int SELECT_POSITION_Y_OFFSET = - 5;

    
    /**
     * 绘图Y轴位移
     */ 
    public final static int POSTION_Y_OFFSET = -20 ;
    
    
    /**盗取的物品*/
    public boolean pilferSucce ;
    public int pilferIndex ;

    /**
     * Overlay animation started by changeToActionAttack for fighter types 1 and 66, moved and
     * drawn by drawWeapon.
     */
    public Animation _weapon;

    public boolean _drawWeapon;
    /**
     * Weapon position in the same fixed point as _x and _y.
     */
    public int _weaponX;
    public int _weaponY;

    public int _weaponVX;
    public int _weaponVY;

    public int _weaponAction;

    public int _weaponFrame;
    public int _weaponMaxFrame;

    public int _weaponPalNo;

    boolean _isclear;


    static {
        // Built once at class load so drawInfo can index the offsets by entry age without
        // recomputing them.
        calculateShowPositionIndex();
    }

    protected void finishCommand() {
        // Tells the scene that this fighter's command step is done; escapeFailHandle calls it
        // after the fighter is back at its origin.
        _scene.notifySettingCommandFinish();
    }
    
    

    public final int getActionInx(int inx) {
	    	// Two-level lookup: GameRule.getInx(_type) picks the row for this fighter type and inx
	    	// picks the column. Callers here use column 0 for the wait pose, 2 for death, 3 for
	    	// the collapsed pose, 4 for defence and parry, 5 for skill and item use, 6 to 9 for
	    	// the four attack stages, 10 for a dodge and 11 for skill 11's move.
	    	return GameRule.ACTION_INX[GameRule.getInx(_type)][inx] ;
	}

    
    /**
     * 设定逃跑相关信息
     */
    protected final void setEscapeInfo() {
        // isTimeOut pre-decrements, so a value of 4 expires on the fourth tick after this call.
        _actionInfo[INFO_POS_ACTION_KIND] = ACTION_KIND_ESCAPE;
        _timer                            = 4;
    }


    /**
     * 设置动作信息
     */
    protected final void setDefenceInfo() {
        // Moving to STATE_EFFECTING routes the fighter into effectingHandle on the next action()
        // calls instead of the actioning handler.
        _state = STATE_EFFECTING;

        _actionInfo[INFO_POS_ACTION_KIND] = ACTION_KIND_DEFENCE;

        //增加防御buffer
        appendValidEffectInfo(C_VALID_EFFECT_DEFENCE, 0, 1);
    }

    /**
     * 设置攻击动作相关信息
     */
    protected final void setAttackInfo() {
        _actionShowInfo = C_FIGHTER_INFO[0];
        _actionInfo[INFO_POS_ACTION_KIND]       = ACTION_KIND_ATTACK;
        _actionInfo[INFO_POS_TARGET_KIND]       = TARGET_KIND_RIVAL_SINGLE;
        _actionInfo[INFO_POS_ATTACK_RATE]       = getHitRate();
        // Damage is stored negative so effectForAttack can add the target's defence to it: an
        // attack power of 50 becomes -50.
        _actionInfo[INFO_POS_ATTACK_INJURE]     = - _attackInjure;
        _actionInfo[INFO_POS_FIGHTER_POSITION]  = _position;
        // The critical roll is made now, with this fighter's _bangRate, so the result is fixed
        // before the attack animation starts.
        _actionInfo[INFO_POS_IS_PRODUCE_BANG]   = (isProduceBangAttack(_bangRate)  ? 1 : 0); //是否产生暴击
        // Copies the stage animations for this fighter type into the action array, so the later
        // stage changes need not repeat the lookup.
        _actionInfo[INFO_POS_ACTION_READY]   = getActionInx(6);
        _actionInfo[INFO_POS_ACTION_MOVE]   = getActionInx(7);
        _actionInfo[INFO_POS_ACTION_ACTIONING]   = getActionInx(8);
        _actionInfo[INFO_POS_ACTION_END]   = getActionInx(9);
    }

    /**
     * 设置未命中攻击的动作信息
     */
    protected final void setMissAttackInfo() {
    	
        // Fills a separate array so the fighter's own pending _actionInfo is left untouched;
        // actionHandleForAttack hands this array to _missTarget.effectForAttack.
        _missAttackInfo[INFO_POS_ACTION_KIND]       = ACTION_KIND_ATTACK;
        _missAttackInfo[INFO_POS_TARGET_KIND]       = TARGET_KIND_RIVAL_SINGLE;
        _missAttackInfo[INFO_POS_ATTACK_RATE]       = getHitRate();
        _missAttackInfo[INFO_POS_ATTACK_INJURE]     = - _attackInjure;
        _missAttackInfo[INFO_POS_FIGHTER_POSITION]  = _position;
        _missAttackInfo[INFO_POS_IS_PRODUCE_BANG]   = (isProduceBangAttack(_bangRate) ? 1 : 0); //是否产生暴击
        _missAttackInfo[INFO_POS_ACTION_READY] = getActionInx(6);
        _missAttackInfo[INFO_POS_ACTION_MOVE] = getActionInx(7);
        _missAttackInfo[INFO_POS_ACTION_ACTIONING] = getActionInx(8);
        _missAttackInfo[INFO_POS_ACTION_END] = getActionInx(9);
        // The target is whoever the scene marks as the current fighter when this runs, so the call
        // order against the scene's turn index matters.
        _missTarget = _scene._fighter[_scene._curFighterIndex];
        _missAttack = true;
    }

    /**
     * Read on the defending side: effectForAttack compares the attack with the defender's own
     * parry rate through canParry.
     */
    private final int getParryRate() {
        return _parryRate;
    }

    /**
     * 获得命中率
     * @return int
     */
    private final int getHitRate() {
        return _hitRate;
    }

    public void resetDrawSkillName() {
        // Clears both the name and the draw flag, so drawSkillName stays silent until a new skill
        // sets its name and starts moving.
        _curSkillName   = null;
        _isdrawSkillName = false;
    }

    public void drawSkillName(Graphics g) {
        // Draws only after both setUseSkillInfo has stored a name and the skill has passed its
        // ready or wait stage, centred at x 160, the middle of the 320-pixel width
        // drawActionKindInfo also centres on.
        if(_curSkillName != null && _isdrawSkillName) {
            Function.draw3DString(g, _curSkillName, 160,
                                  5,
                                  Graphics.HCENTER | Graphics.TOP,
                                  0, 0xFFFFFF);
        }
    }

    /**
     * 设置使用绝招相关信息
     */
    protected final void setUseSkillInfo(int skill, int level) {
        GameDB gameDataBase = GameDB.getGameDataBase();
        // _curSkillIndex is set before the lookup, so it changes even when the skill data turns
        // out to be missing.
        _curSkillIndex      = skill;
        DataSkill dataSkill = gameDataBase.getSkillData(skill);
        
        // When no skill data exists the method returns without touching _actionInfo, so the
        // previously stored action kind and targets stay in force.
        if(dataSkill == null) {
            System.out.println();
            return;
        }

        int targetKind = dataSkill.getTarget();
        _actionInfo[INFO_POS_ACTION_KIND]   = ACTION_KIND_SKILL;
        _actionInfo[INFO_POS_TARGET_KIND]   = targetKind;
        _actionInfo[INFO_POS_SKILL_INDEX]   = skill;
        // Example: _skillInjure 80 and an effect value of 150 give 80 * 150 / 100 = 120.
        _actionInfo[INFO_POS_SKILL_FIGHTER_INJURE] = (_skillInjure * dataSkill.getEffectValue()) / 100;
        _actionInfo[INFO_POS_SKILL_LEVEL]   = getCurrentLevel();
        _curSkillName                       = dataSkill.getName();
    }

    /**
     * 设置使用道具信息
     */
    protected final void setUseThingInfo(int thingIndex) {
        DataThing dataThing = GameDB.getGameDataBase().getThingData(thingIndex);
        int targetKind      = dataThing.getTarget();

        // The item name replaces the banner text, and its target kind comes from the item data
        // just like a skill's.
        _actionShowInfo = dataThing.getName();
        _actionInfo[INFO_POS_ACTION_KIND]   = ACTION_KIND_THING;
        _actionInfo[INFO_POS_TARGET_KIND]   = targetKind;
        _actionInfo[INFO_POS_THING_INDEX]  = thingIndex;
    }

    public boolean isBoss() {
        // Returns false here; callers can ask any fighter whether it is a boss.
        return false;
    };



    /**
     * crazy--没有有效动作时自动攻击随机目标
     */
    protected final void crazyHandle() {
        // Only acts when no action is pending, so a choice already made is kept. Otherwise it
        // forces a plain attack on a random fighter.
        if(isValidAcionInfo()) return;

        setAttackInfo();
        clearTarget();
        // The scene fills _tempContainer, and only its first entry is used, placed alone into
        // group 0.
        _scene.getRandomFighter(_tempContainer, this);
        _curTargetGroup = 0;
        _target[_curTargetGroup][0] = _tempContainer[0];
    }

    private final int getComplexInx() {
        return _type;
    }

    public final int getBodySptInx() {
        // Body sprite index for this fighter's type, read from GameRule.
        return GameRule.getInstance().getBodySptInx(getComplexInx());
    }

    protected final void resetCurrentTarget() {
        _curTargetGroup = 0;
    }

    public abstract void changeToActionReady();
    
    public void changeToActionMove() {
        // Animation 0 moves for its move animation's frame count plus 3 ticks, while any other
        // animation covers the distance in a single tick.
        if(_anim.getId() == 0) {
            _timer = _anim.getActFrmNum(getActionInx(7)) + 3;
        } else {
            _timer = 1;
        }
        // Fighters whose type cannot move keep their current velocity and only play the move
        // animation.
        if(GameRule.canMove(_type)){
        	Fighter fighter;
        	if( _missAttack ){
        		fighter = this._missTarget ;
        	}else{
        		fighter = this._target[_curTargetGroup][0];
        	}
        	
            // Velocity is the distance divided by the tick count, so the fighter arrives as the
            // timer runs out. Example: a gap of 60 pixels is 61440 units, and with a timer of 10
            // that gives 6144 units, or 6 pixels, per frame.
            _vx = (fighter.getAttackedPosX() - getPosX()) / _timer;
            _vy = (fighter.getAttackedPosY() - getPosY()) / _timer;
        }
        changeAction(getActionInx(7));
        _actionInfo[INFO_POS_ACTION_STATE] = STATE_ACTION_MOVE;
    }

    public void changeToActionEnd() {
        _actionInfo[INFO_POS_ACTION_STATE]   = STATE_ACTION_END;
        // With a timer of 0 the next isTimeOut call returns true, so the END stage is handled on
        // the following action() call.
        _timer = 0;
        changeAction(getActionInx(9));
    }




    public void changeToUseSkill() {
        // The timer equals the frame count of action 5, so the stage lasts exactly one play of
        // that animation.
        changeAction(getActionInx(5));
        _timer = _anim.getActFrmNum(getActionInx(5)) ;
    }

    public void changeToUseThing() {
        changeAction(getActionInx(5));
        _timer = _anim.getActFrmNum(getActionInx(5)) ;
    }
    
    protected void changeToActionAttack() {
        _actionInfo[INFO_POS_ACTION_STATE]   = STATE_ACTION_ATTACK;
        // The attack stage lasts one play of the attack animation. That frame count also divides
        // the distance in initWeaponSpeed below.
        _timer = _anim.getActFrmNum(getActionInx(8))  ;
        
        // Only fighter types 1 and 66 start a weapon overlay. For type 1, animation 1 uses weapon
        // palette 0 once the scenario counter passes 50 and palette 1 before that.
        switch(_type){                
        case 1 :
        	if(_anim.getId() == 1) {
        	    if(Function.getCurScenario() > 50)
	    		    initWeapon( 94 , 0 , 0 );
	    		else 
	    			initWeapon( 94 , 0 , 1 );	    		
        	} else {
	    		initWeapon( 94 , 0 , 1 );	    		
        	}                     
	        break;
	    case 66 :
	        initWeapon( 66 , 4 , 0 );
	        break;
        }
        
        // Picks the same target the move stage aimed at: the miss target on the miss-attack path,
        // otherwise slot 0 of the current group.
        Fighter fighter = _missAttack ? _missTarget : _target[_curTargetGroup][0];
        // The weapon moves from the fighter toward the target's hit point in _timer frames, the
        // same way the body does in changeToActionMove.
        initWeaponSpeed( ( fighter.getAttackedPosX() - getPosX()) / _timer ,  ( fighter.getAttackedPosY() - getPosY()) / _timer ) ;
        changeAction(getActionInx(8));
    }

    public boolean isProduceMiss(){
    	// Returns false here.
    	return false ;
    }
    
    /**
     * 切换到行动中
     */
    protected void changeToActioning() {
    	
    	// A fighter showing animation 123 cannot start an action, which matches canEffectByRival
    	// excluding it as a target.
    	if( _anim.getId() == 123 ){
    		return ;
    	}
    	
        _state = STATE_ACTIONING;
        // The miss-attack path always goes through the attack ready stage, whatever action kind
        // was chosen.
        if(_missAttack) {
            changeToActionReady();
            return;
        }

        switch(_actionInfo[INFO_POS_ACTION_KIND]) {
        case ACTION_KIND_ATTACK:
            changeToActionReady();
            break;
        case ACTION_KIND_SKILL:
            // Skills listed by isDarkSkill first wait 10 ticks in STATE_ACTION_WAIT;
            // actionHandleForSkill then calls changeToSkillReady, which also opens the scene's
            // skill effect.
            if(isDarkSkill()) {
                _timer = 10;
                _actionInfo[INFO_POS_ACTION_STATE]   = STATE_ACTION_WAIT;
            } else {
                changeToSkillReady();
            }
           
            break;
        case ACTION_KIND_DEFENCE:
            changeToDefence();
            break;
        case ACTION_KIND_THING:
            changeToUseThing();
            break;
        case ACTION_KIND_ESCAPE:
            changeToEscapeMove();
            break;
        default:

        }
    }

    /**
     * 是否是幻像技能
     * @return boolean
     */
    public boolean isDarkSkill() {
        // Skill indices grouped through case fall-through; any index listed returns true and every
        // other one returns false.
        switch(_actionInfo[INFO_POS_SKILL_INDEX]) {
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

        default:return false;
        }
    }

    
    public abstract void changeToEscapeMove();
    /**
     * 行动中处理
     */
    private final void actioningHandle() {
        // The stage changes only when the timer runs out. Afterwards the fighter is put back to
        // wait unless it has escaped, died or is still in STATE_ACTIONING.
        if(isTimeOut()) {
            actionHandle();
            if(!isEscape() && !isActioning() && !isDeath()) changeToWait();
        }
    }

    /**
     * 动作处理 -- 执行相关movement
     */
    private final void actionHandle() {

        //未命中的攻击不会标上其他属性，所以特殊处理
        if(_missAttack) {
            // Miss attacks carry only the fields setMissAttackInfo writes, so they always take the
            // attack handler and skip the FINISH marking below.
            actionHandleForAttack();
        } else {
            switch(_actionInfo[INFO_POS_ACTION_KIND]) {
            case ACTION_KIND_ATTACK:
                actionHandleForAttack();
                break;

            case ACTION_KIND_SKILL:
                actionHandleForSkill();
                break;

            case ACTION_KIND_THING:
                // Items have no staged animation here: the item index is mapped to an effect
                // index, the effect fires at once and the fighter returns to wait.
                _curSkillIndex = actionhandleForThing(_actionInfo[INFO_POS_THING_INDEX]);
                actionHandleForEffect();
                changeToWait();
                break;

            case ACTION_KIND_ESCAPE:
                actionHandleForEscape();
                break;

            default:
            }

            // Marks the action as used once the fighter has left STATE_ACTIONING, so canAction
            // turns false until a new action is chosen.
            if(!isActioning() && !isDefence() && !isDeath()) _actionInfo[INFO_POS_ACTION_KIND] = ACTION_KIND_FINISH;
            // After a failed escape has been flagged on the scene, a fighter with animation 1 is
            // put back to wait.
            if(_scene._escapeFail && _anim.getId() == 1) {
                changeToWait();
            }
        }
    }

    /**
     * 切换到技能准备
     */
    public void changeToSkillReady() {
       
        int skillIndex = _actionInfo[INFO_POS_SKILL_INDEX];

        // For the wait-stage skills this is the point where the scene's skill effect is switched
        // on.
        if(isDarkSkill()) _scene.openSkillEffect();
        // Skill 11 keeps its current timer and velocity; every other skill gets a one-tick ready
        // stage with a diagonal push of 10 pixels per frame (10 << 10 units).
        switch(skillIndex) {
        case 11:
            break;

        default:
            _timer = 1;
            // Animation ids below 3 push up and to the left, others down and to the right.
            if(_anim.getId() < 3) {
                _vx = -(10 << 10);
                _vy = -(10 << 10);
            } else {
                _vx = (10 << 10);
                _vy = (10 << 10);
            }
        }
        _actionInfo[INFO_POS_ACTION_STATE] = STATE_ACTION_READY;

        //技能消耗真气、绝招点和金钱
        DataSkill dataSkill = GameDB.getGameDataBase().getSkillData(skillIndex);
        // Each cost is taken only when it can be paid in full; when a resource is short it is left
        // untouched and the skill still goes ahead.
        if( _currentMp >= dataSkill.getExpendMP() ) {
        	_currentMp -= dataSkill.getExpendMP();	
        }
        if( _currentSp >= dataSkill.getExpendSP() ) {
        	_currentSp -= dataSkill.getExpendSP();	
        }
        if( RoleTeamData.getInstance().getMoney() >= dataSkill.getExpendMoney() ) {
            RoleTeamData.getInstance().decreaseMoney( dataSkill.getExpendMoney() );	
        }
        
    }

    /**
     * 切换到技能移动
     */
    protected void changeToSkillMove() {
        // Velocity is cleared first, so only skill 11 travels during the move stage.
        _vx = 0;
        _vy = 0;
        _actionInfo[INFO_POS_ACTION_STATE] = STATE_ACTION_MOVE;
        Fighter fighter = _target[_curTargetGroup][0];

        switch(_actionInfo[INFO_POS_SKILL_INDEX]) {
        case 11:
            _timer = 5;
            // Skill 11 reaches the target's hit point in 5 ticks, using the same divide-by-timer
            // rule as changeToActionMove.
            _vx = (fighter.getAttackedPosX() - getPosX()) / _timer;
            _vy = (fighter.getAttackedPosY() - getPosY()) / _timer;
            changeAction(getActionInx(11));
            break;

        default:
            changeAction(getActionInx(5));
        }
    }

    /**
     * 切换到绝招攻击
     */
    protected void changeToSkillAttack() {
        // Only the stage code changes; the timer keeps its value from the move stage.
        _actionInfo[INFO_POS_ACTION_STATE] = STATE_ACTION_ATTACK;
    }

    /**
     * 是否是敌方的魔法行动
     */
    public boolean isEnemySideEffect() {
        // Returns true for a whole-friend-side skill used by a fighter whose animation id is above
        // 3, or for a whole-rival-side skill used by one at 3 or below.
        int targetKind = _actionInfo[INFO_POS_TARGET_KIND];
        if((targetKind == TARGET_KIND_FRIEND_ALL
                && _anim.getId() > 3)
            || (targetKind == TARGET_KIND_RIVAL_ALL
                && _anim.getId() <= 3)) return true;
        return false;
    }

    public void addFullScreenEffects(boolean isEnemySide, int x, int y) {
    	GameRule gameRule = GameRule.getInstance();
        _scene._isFullEffectOpen = true;
        // The effect's Y comes from the first entry of order row 0 for the enemy or the role side
        // of the current background.
        _scene._effectY       = (isEnemySide ? gameRule.getEnemyOrderInfo(0, _scene._bk._bkId)[0] : gameRule.getRoleOrderInfo(0, _scene._bk._bkId)[0]);
        // The x and y arguments are stored as the effect's animation and action, not as screen
        // coordinates.
        _scene._effectAni     = x;
        _scene._effectAct     = y;
    }

    /**
     * 切换到技能结束
     */
    protected void changeToSkillEnd() {
        // Dark skills hold the end stage for 10 ticks.
        if(isDarkSkill()) _timer = 10;
        _actionInfo[INFO_POS_ACTION_STATE] = STATE_ACTION_END;
        // Trace code 3 closes the full-screen effect and trace 7 zeroes the timer so the end stage
        // expires on the next tick.
        switch(_actionInfo[INFO_POS_SKILL_TRACE]) {
        case 3:
            _scene._isFullEffectOpen = false;
            break;

        case 7:
            _timer                   = 0;
            break;

        default:
        }
    }

    /**
     * 绝招动作情况处理
     */
    protected void actionHandleForSkill() {
        // Each timer expiry moves the skill one stage on: WAIT to READY, READY to MOVE, MOVE to
        // ATTACK, and ATTACK fires the effect and enters the end stage.
        switch(_actionInfo[INFO_POS_ACTION_STATE]) {
        case STATE_ACTION_ATTACK:
            actionHandleForEffect();
            changeToSkillEnd();
            break;

        case STATE_ACTION_MOVE:
            changeToSkillAttack();
            break;

        case STATE_ACTION_READY:
            changeToSkillMove();
            _isdrawSkillName = true;
            break;

        case STATE_ACTION_WAIT:
            changeToSkillReady();
            _isdrawSkillName = true;
            break;

        default:
        }
    }

    /**
     * 攻击情况处理
     */
    private final void actionHandleForAttack() {
    	
        // Attack stages advance in the order READY, MOVE, ATTACK, END, each on a timer expiry. The
        // ATTACK stage applies the hit and END puts the weapon away and returns to wait.
        switch(_actionInfo[INFO_POS_ACTION_STATE]) {
        case STATE_ACTION_ATTACK:
            if(_missAttack) {
                // The miss-attack path applies its own action array directly to _missTarget and
                // snaps back home at once, bypassing the scene's effect handler.
                _missTarget.effectForAttack(_missAttackInfo);
                moveToOriginPos();
            } else {
                // -1 selects the plain-attack path in actionHandleForEffect, which clears effect
                // slots 4 and 10.
                _curSkillIndex = -1;
                actionHandleForEffect();
            }
            changeToActionEnd();
            break;

        case STATE_ACTION_MOVE:
            stopMove();
            changeToActionAttack();
            break;

        case STATE_ACTION_READY:
            changeToActionMove();
            break;

        case STATE_ACTION_END:
            // _missAttack is cleared only here, so targets and action data stay redirected for the
            // whole attack.
            if(_missAttack) _missAttack = false;
            closeWeapon();
            changeToWait();
            break;

        default:
        }
    }

    protected void stopMove(){
    	// Stops all motion; nextFrame keeps adding velocity until it is cleared.
    	_vx = 0;
        _vy = 0;
    }
    
    /**
     * 根据道具索引获取对应的特效索引
     */
    protected final int actionhandleForThing(int thingIndex) {
        // Maps an item index to the effect index used by actionHandleForEffect; indices 1 to 16
        // share one effect and 17 to 20 another. Any index not listed returns -1, which falls to
        // the plain-attack reset there.
        if(thingIndex >= 1 && thingIndex <= 16) return 8;
        if(thingIndex >= 17 && thingIndex <= 20) return 14;
        switch(thingIndex) {
        case 21:return 5;
        case 22:return 25;
        case 23:return 19;
        case 24:return 16;
        case 25:return 22;
        case 26:return 6;
        case 27:return 17;
        case 28:return 26;
        case 29:return 23;
        case 30:return 20;
        case 31:return 99;
        case 34:return 15;
        case 35:return 9;
        case 38:return 10;
        case 44:
        case 45:
        case 46:
        	return 8 ;

        }
        return -1;
    }

    /**
     * 动作情况处理
     */
    protected final void actionHandleForEffect() {

        // A negative selector clears slots 4 and 10. The same -1 then reaches the default branch,
        // which leaves slot 4 at 0.
        if(_curSkillIndex < 0) {
            _effectInfo[4] = 0;
            _effectInfo[10] = 0;           
        }
        
        // The trace slot is reset for every effect, so changeToSkillEnd, which runs right after
        // this method, sees 0 unless the effect handler changes it.
        _actionInfo[INFO_POS_SKILL_TRACE] = 0;                   
        _effectInfo[10] = 0;           

        // Each case picks the target effect animation and action, and sets _effectInfo[4] and
        // sometimes _effectInfo[13]. Several indices share one case through fall-through.
        switch(_curSkillIndex) {
        case 1:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 107;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 12;
            _actionInfo[INFO_POS_EFFECT_X_OFFSET] = 76;
            _actionInfo[INFO_POS_EFFECT_Y_OFFSET] = -90;
            _effectInfo[4] = 1;
            break;

        case 2:
        case 66:
            _effectInfo[4] = 101;
            break;

        case 3:
        case 67:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 107;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 3;
            _effectInfo[4] = 102;
            break;

        case 4:
        case 68:
            _effectInfo[4] = 103;
            break;

        case 5:
        case 42:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 101;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 3;
            _actionInfo[INFO_POS_EFFECT_X_OFFSET] = 0;
            _actionInfo[INFO_POS_EFFECT_Y_OFFSET] = -100;
            _effectInfo[4] = 1;
            break;

        case 6:
        case 43:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 101;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 3;
            _actionInfo[INFO_POS_EFFECT_X_OFFSET] = 0;
            _actionInfo[INFO_POS_EFFECT_Y_OFFSET] = -100;
            _effectInfo[4] = 3;
            break;

        case 7:
        case 44:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 101;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 3;
            _actionInfo[INFO_POS_EFFECT_X_OFFSET] = 0;
            _actionInfo[INFO_POS_EFFECT_Y_OFFSET] = -100;
            _effectInfo[4] = 4;
            break;

        case 8:
        case 12:
        case 69:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 105;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 35;
            _effectInfo[4] = 104;
            _effectInfo[13] = 0;
            break;

        case 9:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 105;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 34;
            _actionInfo[INFO_POS_EFFECT_X_OFFSET] = 5120;
            _actionInfo[INFO_POS_EFFECT_Y_OFFSET] = -25600;
            _effectInfo[4] = 5;
            _effectInfo[13] = 1;
            break;

        case 10:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 105;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 34;
            _actionInfo[INFO_POS_EFFECT_X_OFFSET] = 5120;
            _actionInfo[INFO_POS_EFFECT_Y_OFFSET] = -25600;
            _effectInfo[4] = 5;
            _effectInfo[13] = 0;
            break;

        // Skill 11 plays no target effect. It asks the first fighter of the current group for an
        // item id and reports the result in a scrolling message box.
        case 11://偷窃
        	RoleTeamData teamData = RoleTeamData.getInstance();
        	GameDB gameDB = GameDB.getGameDataBase();
        	StringBuffer sb = Function.getInfoBuffer() ;
        	   
	        int thingID = _target[_curTargetGroup][0].getPilferThing();
	        BattleScene._messageBox = MessageBox.getInstance( _scene );
			
	        // A positive id is added to the team and named by range: 1 to 47 as an item, 50 to 69
	        // as a material, 70 to 103 as a compose scroll. Other positive ids show only the
	        // leading text; 0 or less shows a different message.
	        if( thingID > 0 ){    		    		
				sb.append( GameParameter.C_BATTLE_INFO[2] );
	    		if( thingID > 0 && thingID < 48 ){
	    			teamData.increaseThing(thingID);
	    			sb.append( gameDB.getThingData(thingID).getName() ) ;
	    		}else if( thingID > 49 && thingID < 70 ){
	    			teamData.increaseMaterial( thingID );
	    			sb.append( gameDB.getMaterialData( thingID ).getName() ) ;
	    		}else if( thingID > 69 && thingID < 104 ){
	    			teamData.increaseComposeScroll( thingID );
					sb.append( gameDB.getDataComposeScroll( thingID ).getName() ) ; 
				}
	    		
	    		BattleScene._messageBox.initSingleScrollStyle( sb.toString() , 10 );
	    		
				
	        }else{
	    		sb.append( GameParameter.C_BATTLE_INFO[ 10 ] );
	    		BattleScene._messageBox.initSingleScrollStyle( sb.toString() , 10 );
	    		
	    	}
	        
            _effectInfo[4] = 0;
            break;

        case 13:
        case 70:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 105;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 35;
            _effectInfo[4] = 104;
            _effectInfo[13] = 2;
            break;

        case 14:
        case 71:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 105;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 35;
            _effectInfo[4] = 113;
            _effectInfo[13] = 2;
            break;

        case 15:
        case 72:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 105;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 34;
            _actionInfo[INFO_POS_EFFECT_X_OFFSET] = 5120;
            _actionInfo[INFO_POS_EFFECT_Y_OFFSET] = -25600;
            _effectInfo[4] = 5;
            _effectInfo[13] = 2;
            break;

        case 16:
        case 30:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 102;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 1;
            _actionInfo[INFO_POS_EFFECT_X_OFFSET] = 0;
            _actionInfo[INFO_POS_EFFECT_Y_OFFSET] = 0;
            _effectInfo[4] = 1;
            break;

        case 17:
        case 31:
        case 73:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 102;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 1;
            _actionInfo[INFO_POS_EFFECT_X_OFFSET] = 0;
            _actionInfo[INFO_POS_EFFECT_Y_OFFSET] = 0;
            _effectInfo[4] = 3;
            break;

        case 18:
        case 32:
        case 74:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 102;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 1;
            _actionInfo[INFO_POS_EFFECT_X_OFFSET] = 0;
            _actionInfo[INFO_POS_EFFECT_Y_OFFSET] = 0;
            _effectInfo[4] = 4;
            break;

        case 19:
        case 33:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 101;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 0;
            _actionInfo[INFO_POS_EFFECT_X_OFFSET] = 0;
            _actionInfo[INFO_POS_EFFECT_Y_OFFSET] = -70;
            _effectInfo[4] = 1;
            break;

        case 20:
        case 34:
        case 75:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 101;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 0;
            _actionInfo[INFO_POS_EFFECT_X_OFFSET] = 0;
            _actionInfo[INFO_POS_EFFECT_Y_OFFSET] = -70;
            _effectInfo[4] = 3;
            break;

        case 21:
        case 35:
        case 65:
        case 76:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 101;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 0;
            _actionInfo[INFO_POS_EFFECT_X_OFFSET] = 0;
            _actionInfo[INFO_POS_EFFECT_Y_OFFSET] = -70;
            _effectInfo[4] = 4;
            break;

        case 22:
        case 36:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 102;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 14;
            _actionInfo[INFO_POS_EFFECT_X_OFFSET] = 0;
            _actionInfo[INFO_POS_EFFECT_Y_OFFSET] = -100;
            _effectInfo[4] = 1;
            break;

        case 23:
        case 37:
        case 77:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 102;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 14;
            _actionInfo[INFO_POS_EFFECT_X_OFFSET] = 0;
            _actionInfo[INFO_POS_EFFECT_Y_OFFSET] = -100;
            _effectInfo[4] = 3;
            break;

        case 24:
        case 38:
        case 78:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 102;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 14;
            _actionInfo[INFO_POS_EFFECT_X_OFFSET] = 0;
            _actionInfo[INFO_POS_EFFECT_Y_OFFSET] = -100;
            _effectInfo[4] = 127;
            break;

        case 25:
        case 39:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 105;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 34;
            _effectInfo[4] = 117;
            break;

        case 26:
        case 40:
        case 79:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 105;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 34;
            _effectInfo[4] = 118;
            break;

        case 27:
        case 41:
        case 80:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 105;
            _effectInfo[4] = 119;
            break;

        case 28:
        case 81:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 105;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 43;
            _effectInfo[4] = 114;
            break;

        case 29:
        case 82:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 105;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 42;
            _effectInfo[4] = 114;
            break;

        case 47:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 107;
            _effectInfo[4] = 121;
            break;

        case 48:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 90;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 0;
            _effectInfo[4] = 105;
            _effectInfo[13] = 1;
            break;

        case 49:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 92;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 6;
            _effectInfo[4] = 106;
            break;

        case 50:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 105;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 42;
            _effectInfo[4] = 122;
            break;

        case 51:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 90;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 0;
            _effectInfo[4] = 105;
            _effectInfo[13] = 0;
            break;

        case 52:
        case 85:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 102;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 6;
            _effectInfo[4] = 112;
            break;

        case 53:
        case 64:
        case 86:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 101;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 7;
            _effectInfo[4] = 108;
            break;

        case 54:
        case 87:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 102;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 1;
            _effectInfo[4] = 109;
            break;

        case 55:
        case 88:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 105;
            _effectInfo[4] = 120;
            break;

        case 56:
        case 62:
        case 89:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 102;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 0;
            _effectInfo[4] = 110;
            break;

        case 57:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 92;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 4;
            _effectInfo[4] = 123;
            _effectInfo[13] = 1;
            break;

        case 58:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 92;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 8;
            _effectInfo[4] = 124;
            _effectInfo[13] = 1;
            break;

        case 59:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 66;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 7;
            _effectInfo[4] = 124;
            break;

        case 60:
        case 83:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 105;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 40;
            _effectInfo[4] = 115;
            break;

        case 61:
        case 84:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 102;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 2;
            _effectInfo[4] = 116;
            break;

        case 63:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 92;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 4;
            _effectInfo[4] = 123;
            _effectInfo[13] = 0;
            break;

        case 99:
            _actionInfo[INFO_POS_TARGET_EFFECT] = 105;
            _actionInfo[INFO_POS_TARGET_EFFECT_ACTION] = 0;
            _effectInfo[4] = 126;
            break;

        default:
            _effectInfo[4] = 0;
            break;
        }
        
        NewEffectHandle effectHandle = _scene.getEffectHandle();
        // _storeActionInfo is static, so every fighter shares this snapshot and each call
        // overwrites the previous one; _actionInfo itself stays free for this fighter's next
        // action.
        System.arraycopy(_actionInfo, 0, _storeActionInfo, 0, _actionInfo.length);
        // The effect handler receives the effect slots, the snapshot, this fighter and the whole
        // current target group array, empty slots included.
        effectHandle.init(_effectInfo, _storeActionInfo, this, this._target[_curTargetGroup]);
    }

    /**
     * 逃跑情况处理
     */
    private final void actionHandleForEscape() {
        // The escape roll comes from the subclass; on success _state becomes STATE_ESCAPE before
        // escapeHandle runs.
        if(isEscapeSucess()) {
            changeToEscape();
            escapeHandle();
        } else {
            escapeFailHandle();
        }
    }

    protected void resetSpeed() {
    	_vx = 0;
    	_vy = 0;    	
    }
    
    public abstract boolean isEscapeSucess();

    /**
     * 防御情况处理
     */
    private final void actionHandleForDefence() {}

    /**
     * 切换到逃跑状态
     */
    private final void changeToEscape() {
        _state = STATE_ESCAPE;
    }

    /**
     * 切换到格挡状态
     */
    private final void changeToParry() {
        // A parried fighter shows the defence pose for 8 ticks, then effectingHandle returns it to
        // wait.
        _state = STATE_EFFECTING;
        _timer = C_KEEP_TIME_FOR_PARRY;
        changeAction(getActionInx(4));//防御
    }

    /**
     * 返回正常状态
     */
    protected void changeToWait() {
        // Chooses the pose by priority: the defence pose while a defence bout is active, then the
        // collapsed pose from the subclass check, then the normal wait pose.
        _state = STATE_AWAIT;
        if(isDefence()) {
            changeAction(getActionInx(4));
            return;
        }
        if(isExtremityDeath()) {
        	changeAction(getActionInx(3)); // 晕绝
        	return ;
        }
        changeAction(getActionInx(0));
    }

    protected abstract boolean isExtremityDeath() ;

    /**
     * 状态buffer情况处理
     */
    private final void effectingHandle() {
        // After the effecting timer runs out, a fighter on the miss-attack path starts its attack
        // at once and queues a miss-attack text; any other fighter returns to wait at its home
        // position.
        if(isTimeOut()) {
            if(_missAttack) {
                startUpAction();
                int[] info = new int[C_SHOW_INFO_MISS_SIZE];
                info[C_SHOW_INFO_KIND] = C_SHOW_INFO_KIND_MISSATTACK;
                appendEffectShowInfo(info);
            } else {
                changeToWait();
                moveToOriginPos();
            }
        }
    }

    /**
     * 获取此动作的动作级别
     */
    public final int getActionPrior() {
        // Returns internal force, so the internal-force buffs and debuffs applied in
        // appendValidEffectInfo and appendNegativeEffectInfo change this value.
        return _interForcse;
    }

    /**
     * 是否已完成行动
     */
    public final boolean isFinishAction() {
        // A fighter counts as finished when it has died or escaped, holds an active defence bout,
        // or is in STATE_AWAIT.
        if(!isExist()) return true;
        else if(isDefence()) return true;
        return isAwait();
    }

    /**
     * 是否在等待状态
     */
    private final boolean isAwait() {return _state == STATE_AWAIT;}

    /**
     * 清除自身特效信息
     */
    private final void clearSelfEffectInfo() {
        for(int i = 0; i < C_MAX_SELF_EFFECT_NUM; i++) {
            // Marks each self-effect slot as not yet handled; only the index field is reset.
            _selfEffectInfo[i][C_EFFECT_INDEX] = C_NONE_EFFECTED;
        }
    }

    /**
     * 攻击
     * 绝招
     * 道具
     */
    public final void effect(int[] actionInfo) {
        // Routes an incoming action array by kind; defence, escape and finish kinds have no effect
        // on the target.
        switch(actionInfo[INFO_POS_ACTION_KIND]) {
        case ACTION_KIND_ATTACK:
            effectForAttack(actionInfo);
            break;

        case ACTION_KIND_SKILL:

            effectForSkill(actionInfo);
            break;

        case ACTION_KIND_THING:
            effectForThing(actionInfo);
            break;

        default:
        }
    }

    /**
     * 依据伤害切换动作
     */
    private final void changeActionByEffect(int injure) {
        // Zero or positive changes just return the fighter to wait.
        if(injure >= 0) {
            changeToWait();
            return;
        }

        // At zero HP, fighters with animation id below 3 die at once. Others are knocked back for
        // 4 ticks instead, and their death is triggered later, when a floating text expires in
        // drawEffectInfoHandle with HP still at 0.
        if(_currentHp <= 0) {
        	
            if(_anim.getId() < 3) {
                changeToDeath();
            } else {
                _timer = C_KEEP_TIME_FOR_HURT;
                _vx = - C_HURT_X_SPEED;
            }
        } else {
            changeToHurt();
        }
    }

    /**
     * 依据几率，动作计算
     */
    private final void effectForAttack(int[] actionInfo) {
        int attackRate = actionInfo[INFO_POS_ATTACK_RATE];
        int parryRate  = getParryRate();
        int injure     = actionInfo[INFO_POS_ATTACK_INJURE];
        GameRule gameRule = GameRule.getInstance();

        //未产生暴击时判定闪避和格挡
        if(actionInfo[INFO_POS_IS_PRODUCE_BANG] == 0) {
        	if( gameRule.canMiss(attackRate, false )){ //判定是否miss
            	produceMissInfo();
            	return;
            }	
            
            if(canParry(parryRate)) { // 攻击被格档
                produceParryInfo();
                return;
            }
        } else {
            // Clearing the flag inside the passed array means any later call with the same array
            // treats the hit as normal.
            actionInfo[INFO_POS_IS_PRODUCE_BANG] = 0;

            injure = gameRule.adjustForBang(injure);
        }

        //伤害恢复--大于0不处理
        int deltaHp = Math.min(0, injure + _defence) ;

        //受伤害，显示结果
        if(isDefence()) {
            addjustForDefence( false, deltaHp );                        
        }else {
             // Only a damaging hit grants SP, and the grant happens before the HP change.
             if(deltaHp < 0) judgeAddSp();
        	produceNumberInfo(0, 0, deltaHp);
        	changeHP(deltaHp);
            changeActionByEffect(deltaHp);
        }

        
    }
    
    public void judgeAddSp() {
      // The fighter the scene marks as current gains 10 SP and this fighter gains 5, each clamped
      // by changeSP.
      _scene._fighter[_scene._curFighterIndex].changeSP(10);
      changeSP(5);
    }
    
    public void addjustForDefence(boolean isHurt, int deltaHp) {
    	// Damage is halved with integer division, which rounds toward zero: -31 becomes -15 and -1
    	// becomes 0, and a result of 0 grants no SP.
    	deltaHp = deltaHp / 2;
        if(deltaHp < 0) judgeAddSp();
      	changeHP(deltaHp);
        
    	ChangeToHurtForDefence();
    	
        produceNumberInfo(0, 0, deltaHp);
        changeActionByEffect(deltaHp);    	
    }

    public void ChangeToHurtForDefence() {
        _state = STATE_EFFECTING;
        // A timer of 0 lets effectingHandle return the fighter to wait on the next tick, unless
        // changeActionByEffect below changes the state first.
        _timer = C_KEEP_TIME_FOR_DEFENCE_HURT;
    }            

    public abstract void setEffect();

    /**
     * 获取是否可以产生暴击
     */
    private final boolean isProduceBangAttack(int hitRate) {
    	// Passes the critical rate to GameRule, although the parameter is named hitRate.
    	return GameRule.getInstance().isBang(hitRate , false );    	
    }

    /**
     * 产生MISS效果
     */
    public void produceMissInfo() {
        _state = STATE_EFFECTING;
        // With a timer of 0, effectingHandle runs on the next tick, either restarting a miss
        // attack or returning the fighter to wait.
        _timer = 0;
        int[] info = new int[C_SHOW_INFO_MISS_SIZE];
        info[C_SHOW_INFO_KIND] = C_SHOW_INFO_KIND_MISS;
        appendEffectShowInfo(info);
    }

    /**
     * 格档
     */
    private final void produceParryInfo() {
        changeToParry();
        int[] info = new int[C_SHOW_INFO_MISS_SIZE];
        info[C_SHOW_INFO_KIND] = C_SHOW_INFO_KIND_PARRY;
        appendEffectShowInfo(info);
    }

    private final void produceNumberInfo(int effectKind, int showInfoKind, int injure) {
        int[] info = new int[C_SHOW_INFO_NUMBER_SIZE];
        // The second argument becomes the entry's starting age; a negative value would delay the
        // text. Every caller here passes 0.
        info[C_SHOW_INFO_TIME] = showInfoKind;
        info[C_SHOW_INFO_NUMBER_VALUE] = injure;

        switch(effectKind) {
        case 0:
            // Kind 0 picks the colour from the sign: positive numbers draw as gains, zero and
            // negatives as losses.
            info[C_SHOW_INFO_KIND] = (injure > 0 ? C_SHOW_INFO_KIND_P_NUMBER : C_SHOW_INFO_KIND_N_NUMBER);
            break;
        case 1:
            info[C_SHOW_INFO_KIND] = C_SHOW_KIND_MP_NUMBER;
            break;
            
        case 2:
            info[C_SHOW_INFO_KIND] = C_SHOW_KIND_SP_NUMBER;
            break;
        }

        appendEffectShowInfo(info);
    }

    /**
     * 增加暴击伤痕显示
     */
    public final void produceBangNumberInfo(int effectKind, int injure) {
        int[] info = new int[C_SHOW_INFO_NUMBER_SIZE];
        // Critical entries draw with the same style as loss numbers in drawInfo.
        info[C_SHOW_INFO_KIND] = C_SHOW_INFO_KIND_BANG;
        info[C_SHOW_INFO_TIME] = 0;
        info[C_SHOW_INFO_NUMBER_VALUE] = injure;
        appendEffectShowInfo(info);
    }

    /**
     * 绝招效果处理
     */
    private final void effectForSkill(int[] actionInfo) {
        int skillIndex = actionInfo[INFO_POS_SKILL_INDEX];
        DataSkill dataSkill = GameDB.getGameDataBase().getSkillData(skillIndex);
        int    effectKind  = dataSkill.getEffectKind();
        int    injureValue = dataSkill.getEffectValue();
        // The caster's pre-scaled damage plus the skill's own effect value; only the restore and
        // decrease branches below use it.
        int deltaHp = actionInfo[INFO_POS_SKILL_FIGHTER_INJURE] + injureValue ;
        
       	//没有战斗能力的不能做任何事情
    	if( isDeath() ){
    		return ;
    	}
    	
    	//有效状态分别处理
        if(hasValidEffectState(effectKind)){
            // Buff kinds apply the effect value and bout count from the skill data and stop here.
            appendValidEffectInfo(effectKind, dataSkill.getEffectValue(), dataSkill.getEffectBout());
            return ;
        }
        //负面效果
        if(hasNegativeEffectState(effectKind)){
        	// Debuff kinds must first pass the skill's hit-rate roll inside
        	// appendNegativeEffectInfo.
        	appendNegativeEffectInfo(effectKind, dataSkill.getHitRate() , dataSkill.getEffectValue(), dataSkill.getEffectBout());
        	return ;
        }

        //加状态效果
        if(isRestoreHMS(effectKind)){
        	effectHandleForHP(effectKind, 100, deltaHp);
        }else if(isDecreaceHMS(effectKind)){
        	// For damage skills the total is scaled by the elemental relation and then negated, so
        	// a value of 40 at a 1.5 rate becomes -60.
        	deltaHp = - getPropertyInjureRate(dataSkill.getProperty(), this.getFighterProperty(), deltaHp);
        	produceNumberInfo(0, 0, deltaHp);
        	changeHP(deltaHp);
            changeActionByEffect(deltaHp);
        }

    }

    public boolean isRestoreHMS(int effectKind) {
    	// True only for C_VALID_EFFECT_RESTORE_HMS.
    	switch( effectKind ) {
    	case C_VALID_EFFECT_RESTORE_HMS :
    		return true ;
    	default:
    	}
    	return false ;
    }

	public boolean isDecreaceHMS(int effectKind) {
    	switch( effectKind ) {
    	case C_VALID_EFFECT_DECREACE_HMS :
    	    return true ;
    	default:
    	}
    	return false ;
	}

    
    
    
    public boolean hasValidEffectState(int effectKind) {
    	// Buff kinds, which raise defence, internal force or attack.
    	switch(effectKind) {
        case C_VALID_EFFECT_INCREACE_DEFENCE  :
        case C_VALID_EFFECT_INCREACE_INTERNALFORCE:
        case C_VALID_EFFECT_INCREACE_ATTACKFORCE  :
        	return true ;
        }
        return false ;
    }

	public boolean hasNegativeEffectState(int effectKind) {
    	// Debuff kinds: the two forbid effects and the three stat decreases.
    	switch(effectKind) {
            case C_VALID_EFFECT_FORBIDE_SKILL          :
            case C_VALID_EFFECT_FORBIDE_ACTION         :
            case C_VALID_EFFECT_DECREACE_DEFENCE       :
            case C_VALID_EFFECT_DECREACE_INTERNALFORCE :
            case C_VALID_EFFECT_DECREACE_ATTACKFORCE   :
            	return true ;
            }
            return false ;    		
	}
    
    public boolean hasRelifeEffsetState( int effectKind ) {
    	switch( effectKind ){
    	case C_VALID_EFFECT_RELIFE_ROLE :
    		return true ;
		default :
		}
    	
    	return false ;
    }


    /**
     * 改变属性，动画，生命
     */
    public void effectHandleForHP(int effectKind, int rate, int deltaHp) {
    	// Zero means no change and returns before any pose or text is produced.
    	if( deltaHp == 0 ){
    		return ;
    	}
    	
    	// Any value up to 10, negatives included, is taken as tenths of max HP. Example: max 500
    	// and 3 give 150, while -2 gives -100.
    	if( deltaHp <= 10  ){
    		deltaHp = _maxHp*deltaHp/10 ;
    	}
    	
        switch(effectKind) {
            case C_VALID_EFFECT_RELIFE_ROLE :
            case C_VALID_EFFECT_RESTORE_HMS :
            	
            	// Restoring is capped at the missing HP: at 450 of 500, a gain of 150 becomes 50.
            	deltaHp = ((_currentHp + deltaHp) > _maxHp) ? _maxHp - _currentHp : deltaHp ;
            	
                changeHP(deltaHp);
                produceNumberInfo(0, 0, deltaHp);
                changeToWait();
                break ;

            case C_VALID_EFFECT_DECREACE_HMS :
            	// The decrease applies only when the 100-based roll does not exceed rate; every
            	// caller here passes 100.
            	if( Function.Random( 100 , true ) > rate ){
            		return ;
            	}
            	
	            changeHP( deltaHp );
	        	produceNumberInfo(0, 0, deltaHp);
                break ;
            	    	
            default:
        }
    }

    public void effectHandleForMP(int effectKind, int deltaMp) {
    	if( deltaMp == 0 ){
    		return ;
    	}
    	
    	// MP uses the same tenths rule, but only the restore kind changes anything, capped at the
    	// missing MP.
    	if( deltaMp <= 10  ){
    		deltaMp = _maxMp*deltaMp/10 ;
    	}
    	
    	switch(effectKind) {
            case C_VALID_EFFECT_RESTORE_HMS :
            	deltaMp = ((_currentMp + deltaMp) > _maxMp) ? _maxMp - _currentMp : deltaMp ;            	
                changeMP(deltaMp);
                produceNumberInfo(1, 0, deltaMp);
                break ;
            default:
        }
    }

    public void effectHandleForSP(int effectKind, int deltaSp) {
    	if( deltaSp == 0 ){
    		return ;
    	}
    	
    	// SP follows the same tenths rule and cap as MP, shown with the SP text style.
    	if( deltaSp <= 10  ){
    		deltaSp = _maxSp*deltaSp/10 ;
    	}
    	
    	switch(effectKind) {
            case C_VALID_EFFECT_RESTORE_HMS :
            	deltaSp = ((_currentSp + deltaSp) > _maxSp) ? _maxSp - _currentSp : deltaSp ;            	
                changeSP(deltaSp);
                produceNumberInfo(2, 0, deltaSp);
                break ;
            default:
        }
    	
    }
    
    
    /**
     * 属性是否相邻
     * @param property
     * @param fighterProperty
     * @return boolean
     */
    private final boolean isRestrain( int property , int fighterProperty ) {
    	int deltaProperty = property-fighterProperty;
    	// True when the two property values differ by exactly one in either direction.
    	return ( deltaProperty == 1 ) || ( deltaProperty == -1 ) ;    	
    }
    
    /**
     * 根据属性相克计算伤害
     */
    private final int getPropertyInjureRate(int property, int fighterProperty, int deltaHp) {
    	// A property of 0 on either side leaves the damage unchanged.
    	if( property == 0 || fighterProperty == 0 ){
    		return deltaHp ;
    	}
    	int deltaProperty = property - fighterProperty;
        int injureRate ;

    	// A difference of -1 or 4 scales by 1.5, equal properties cancel the damage, and any other
    	// difference keeps it at 1.0. Example: property 3 against 4 gives -1, so 40 becomes 60.
    	switch( deltaProperty ) {
            case -1 :
            case 4 :
                injureRate = 15;
                break ;

            case 0 :
                injureRate = 0;
                break ;

            default :
                injureRate = 10;
        }
    	
    	return deltaHp*injureRate/10 ;    	
    }

    /**
     * 复活
     */
    private final void reLifeHandle() {
    	
        // Revival clears every status bout, resets the pose, floating texts and pending action,
        // then returns the fighter to wait.
        clearValidEffect();
        resetData();
        changeToWait();
    }
    
    
    private final void effectForThing( int[] actionInfo) {
        DataThing dataThing = GameDB.getGameDataBase().getThingData(actionInfo[INFO_POS_THING_INDEX]);
        int       thingEffect = dataThing.getUsageEffect();
        int       injure  = dataThing.getInjure();
        int		  deltaHp = dataThing.getEffectHP();
        int       deltaMp = dataThing.getEffectMP();
        int       deltaSp = dataThing.getEffectSP();
        
        // Revive items work only on dead fighters and restore HP, MP and SP before the reset.
        if( hasRelifeEffsetState( thingEffect ) ){
        	if( !isDeath() ){
        		return ;
        	}        	
        	effectHandleForHP( thingEffect, 100, deltaHp );
        	effectHandleForMP( C_VALID_EFFECT_RESTORE_HMS, deltaMp );
        	effectHandleForSP( C_VALID_EFFECT_RESTORE_HMS, deltaSp );
        	reLifeHandle();
        	return ;
        }

    	//没有战斗能力的不能做任何事情
    	if( isDeath() ){
    		return ;
    	}
    	
    	//有效状态分别处理
        if(hasValidEffectState(thingEffect)){
            appendValidEffectInfo(thingEffect, injure, dataThing.getAffectBout());
            return ;
        }
        //负面效果
        if(hasNegativeEffectState(thingEffect)){
        	appendNegativeEffectInfo(thingEffect, dataThing.getHitRate(), injure, dataThing.getAffectBout());
        	return ;
        }

        //加状态效果
        if(isRestoreHMS(thingEffect)){
        	// Restore items heal HP, MP and SP, then set the pose from the raw HP value, so a zero
        	// HP value still leads to the wait pose.
        	effectHandleForHP(thingEffect, 100, deltaHp);
        	effectHandleForMP(thingEffect, deltaMp);
        	effectHandleForSP(thingEffect, deltaSp);
        	
        	changeActionByEffect(deltaHp);
        }else if(isDecreaceHMS(thingEffect)){
        	// Damaging items scale the item's injure value by the elemental relation before it is
        	// negated.
        	deltaHp = - getPropertyInjureRate(dataThing.getProperty(), this.getFighterProperty() , injure);
        	produceNumberInfo(0, 0, deltaHp);
        	changeHP(deltaHp);
            changeActionByEffect(deltaHp);
        }       
    }

    /**
     * change the actioninfo of effect
     * @param deltaRound int[]
     */
    private final void changeValidEffectInfo(int[] deltaRound, int startInx, int effectValue) {
        // Each index is an effect kind: a positive round count adds that buff while the subclass
        // check allows it, and a negative one clears the effect.
        for(int i = 0; i < deltaRound.length; i++) {
            if(deltaRound[i] > 0 && isEffectedHarmState()) appendValidEffectInfo(i, effectValue, deltaRound[i]);
            else if(deltaRound[i] < 0) clearValidEffectInfo(i);
        }
    }

    /**
     * 进入死亡状态
     */
    public void changeStateToDeath() {
        changeToDeath();
    }

    /**
     * 死亡
     */
    private final void changeToDeath() {
        // HP and SP are zeroed before the death pose is set, then the subclass's deathHandle runs.
        _state = STATE_DEATH;
        _currentHp = 0;
        _currentSp = 0;
        changeAction(getActionInx(2));
        deathHandle();
    }

    private final void changeToDeathEffect() {
        // Switches to animation 123; drawForNormal then calls changeToDeath when this animation
        // reaches its last frame.
        _anim = Animation.getAnimation(123);
        changeAction(0);
    }

    public abstract void changeToHurt();

    /**
     * Matches STATE_EFFECTING, which also covers defence, parry and miss handling.
     */
    protected final boolean isHurt() {return _state == STATE_EFFECTING;}

    /**
     * 逃离失败处理
     */
    public void escapeFailHandle() {
        // The order matters: the fighter goes home, the scene is told the escape failed, the
        // command step is closed, the pose is reset, and only then is the scene's flag set.
        moveToOriginPos();
        _scene.changeToEscapeFail();
        finishCommand();
        changeToWait();
        _scene._escapeFail = true;
    }

    /**
     * 逃离
     */
    public final boolean isEscape() {return _state == STATE_ESCAPE;}

    /**
     * 死亡
     */
    public final boolean isDeath() {return _state == STATE_DEATH;}

    /**
     * 是否仍在战斗中
     */
    public final boolean isExist() {return !isDeath() && !isEscape();}

    /**
     * 是否可以行动
     */
    public final boolean canAction() {return isExist() && !isRooted() && isValidAcionInfo();}

    /**
     * 是否可以使用技能
     */
    public boolean canUseSkill() {
        // Skills are blocked while the forbid-skill effect has rounds left.
        return _validEffectBoutTime[C_VALID_EFFECT_FORBIDE_SKILL] <= 0;
    }

    /**
     * 是否可以进行选择动作
     */
    protected final boolean isValidAcionInfo() {return _actionInfo[INFO_POS_ACTION_KIND] != ACTION_KIND_FINISH;}

    /**
     * 受定身状态
     */
    public final boolean isRooted() {return _validEffectBoutTime[C_VALID_EFFECT_FORBIDE_ACTION] > 0;}

    public final boolean isMingState() {
        return _validEffectBoutTime[C_VALID_EFFECT_INCREACE_ATTACKFORCE] > 0;
    }

    public boolean isIncreaseDefence() {
        return _validEffectBoutTime[C_VALID_EFFECT_INCREACE_DEFENCE] > 0;
    }

    /**
     * 受防御状态
     */
    public final boolean isDefence() {return _validEffectBoutTime[C_VALID_EFFECT_DEFENCE] > 0;}

    abstract boolean isBangAttacked();

    /**
     * 是否可以接受指令
     */
    public final boolean canCommand() {return isExist() && !isRooted();}

    /**
     * 是否可以进行回合结束处理
     */
    public final boolean canBoutFinishHandle() {return isExist();}

    /**
     * 是否可以作为对方角色遭受攻击
     */
    public final boolean canEffectByRival() {return isExist() && _anim.getId() != 123;}

    /**
     * 改变动画
     */
    protected final void changeAnimation(int action) {
        // The full action value is kept for drawing, while only its low 16 bits pick the frame
        // count: 0x10005 plays the length of action 5.
        if(_anim == null) return;
        _curAction = action;
        action &= 0xffff;
        // Every action change restarts at frame 0.
        _curFrame      = 0;
        _actFrmNum     = _anim.getActFrmNum(action);
        _action        = action;
    }

    /**
     * 播放下一帧
     */
    public final void nextFrame() {
        // Position advances by velocity on every frame, even while the animation loops.
        _x += _vx;
        _y += _vy;

        _curFrame++;

        // Frames loop back to 0 at the end of the action, so isActionEnd is true only between this
        // check and the next frame.
        if(isActionEnd()) {
            _curFrame = 0;
        }
    }

    /**
     * 是否已进入动作尾部
     */
    public final boolean isActionEnd() {
        return _curFrame >= _actFrmNum;
    }

    public final void step() {
        nextFrame();
    }

    /**
     * 绘制相应动画
     */
    public void draw(Graphics g, int offset) {
        // Fixed-point positions become pixels, and the same offset shifts both axes, so a shake
        // offset moves the sprite diagonally.
        int x = (_x >> 10) + offset;
        int y = (_y >> 10) + offset;

        if(isDeath()) this.drawForDeath(g, x, y);
        else drawForNormal(g, x, y);
		
		// The weapon and the floating texts are drawn after the body and advance one step per draw
		// call, dead or alive.
		drawWeapon(g);        
        drawEffectShowInfo(g);
    }

    public boolean isFinishShake() {
        // Becomes true once the shake counter reaches 0, one call before updateShake resets the
        // offset.
        return _shakeTime <= 0;
    }

    /**
     * 绘制死亡动画
     */
    protected abstract void drawForDeath(Graphics g, int x, int y);

    /**
     * 正常动画
     */
    private final void drawForNormal(Graphics g, int x, int y) {
        if(_anim == null) return;

		// Animation 1 uses palette 1 once the scenario counter passes 50; animation 123 is hidden
		// while dead or acting and triggers death on its last frame.
		if( _anim.getId() == 1 ){
    		if( Function.getCurScenario() > 50 )
    		    _anim.draw(g, x, y, _curAction, _curFrame, 1);
    		else    	    		
    		    _anim.draw(g, x, y, _curAction, _curFrame,_palNo);			
    	}else if(_anim.getId() == 123){
    		if( _state != STATE_DEATH && _state != STATE_ACTIONING ){
    			_anim.draw(g, x, y, _curAction, _curFrame, 0 );
    		}
    		if( _curFrame == _anim.getActFrmNum( 0 ) - 1 ){
    			changeToDeath();
    		}
    	}else{
        	_anim.draw(g, x, y, _curAction, _curFrame,_palNo);
    	}

        drawValidEffectInfo(g);
    }

    /**
     * 获得优先级别
     */
    public final int getPaintPrior() {return getPosY();}

    /**
     * 显示行动信息
     */
    public final void drawActionInfo(Graphics g) {
        if(isActioning()) {}
    }

    /**
     * 是否在行动中
     */
    public final boolean isActioning() {return _state == STATE_ACTIONING;}

    /**
     * 绘制队员动作情况
     */
    private final void drawActionKindInfo(Graphics g) {
        if(_actionShowInfo == null) return;

        // The box is centred on a 320-pixel width. Example: text width 48 gives a total of 80 and
        // x0 120, so the text starts at x 136 and y 10.
        int len = g.getFont().stringWidth(_actionShowInfo);
        int h   = Function.C_WORD_H;

        int totalW = len + C_SHOW_ACTION_INFO_SPACE_L + C_SHOW_ACTION_INFO_SPACE_R;
        int totalH = h + C_SHOW_ACTION_INFO_SPACE_T + C_SHOW_ACTION_INFO_SPACE_B;
        int x0     = (320 - totalW) >> 1;
        int y0     = 0;

        g.setColor(0xFDFDFD);
        Function.drawString(g, _actionShowInfo, C_SHOW_ACTION_INFO_SPACE_L + x0, C_SHOW_ACTION_INFO_SPACE_T + y0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 绘制技能名称
     */
    private final void drawValidEffectInfo(Graphics g) {
        drawSkillName(g);
    }

    /**
     * 获取有效状态数目
     */
    private final int getValidEffectNum() {
        // Counts the effect kinds with rounds left.
        int num = 0;
        int[] validEffectBoutTime = _validEffectBoutTime;
        for(int i = 0; i < validEffectBoutTime.length; i++) {
            if(validEffectBoutTime[i] > 0) num++;
        }
        return num;
    }

    public final int getMaxHp() {return _maxHp;}

    /**
     * 改变气血值
     */
    protected void changeHP(int amount) {
    	// Losses are enlarged by Function.Random(11, false) percent: if it returns 5, -40 becomes
    	// -40 + (-200 / 100) = -42. Gains are added unchanged.
    	if(amount >= 0){
    		_currentHp += amount;	
    	}else{
    		_currentHp += amount + amount*Function.Random(11, false)/100 ;		
    	}
    	
        // HP is always clamped into the range 0 to _maxHp after a change.
        _currentHp = Math.max(0, _currentHp);
        _currentHp = Math.min(_maxHp, _currentHp);
    }

    /**
     * 获取生命值
     * @return int
     */
    public final int getCurrentHP() {return _currentHp;}

    /**
     * 获取当前真气
     */
    public final int getCurrentMP() {return _currentMp;}

    /**
     * 获取真气上限
     */
    public final int getMaxMP() {return _maxMp;}

    /**
     * 改变内力值
     */
    private void changeMP(int amount) {
        // MP is clamped into the range 0 to _maxMp; no random part is added.
        _currentMp += amount;
        _currentMp = Math.max(0, _currentMp);
        _currentMp = Math.min(_maxMp, _currentMp);
    }

    /**
     * 获取当前绝招点
     */
    public final int getCurrentSP() {return _currentSp;}

    /**
     * 获取绝招上限
     */
    public final int getMaxSP() {return _maxSp;}

    /**
     * 改变绝招点
     */
    private void changeSP(int amount) {
        // SP is clamped into the range 0 to _maxSp, so repeated grants from judgeAddSp stop at the
        // maximum.
        _currentSp += amount;
        _currentSp = Math.max(0, _currentSp);
        _currentSp = Math.min(_maxSp, _currentSp);
    }

    public int getCameraOffset() {
        return _cameraOffset;
    }

    /**
     * 开始震动
     */
    public void startUpShake(int time, int range) {
        // Time counts calls to updateShake, and range is the pixel offset in each direction.
        _shakeTime  = time;
        _shakeRange = range;
    }

    /**
     * 更新震动偏移
     */
    public void updateShake() {
        // Each call counts down and flips the sign by parity. With time 3 and range 4 the offsets
        // are +4, -4, +4, -4, and the next call resets the offset and range to 0.
        if(_shakeTime >= 0) {
            if(((-- _shakeTime) & 0x1) == 0) _cameraOffset =   _shakeRange;
            else                             _cameraOffset = - _shakeRange;
        } else {
            _cameraOffset = 0;
            _shakeRange   = 0;
        }
    }

    public final void clearShake() {
        // Stops the shake at once; the range is left in place.
        _shakeTime = 0;
        _cameraOffset    = 0;
    }

    /**
     * 获取位置索引
     */
    protected final int getPosition() {return _position;}

    /**
     * 设置索引
     */
    public final void setIndexInOrder(int place) {
        _indexInOrder = place;
    }

    /**
     * 初始化相关信息
     */
    protected final void initData(int[] data) {
        // data[0] and data[1] are pixel coordinates turned into fixed point, and data[2] is the
        // position index that storeTargetForPosition compares.
        _originX  = data[0] << 10;
        _originY  = data[1] << 10;
        _x = _originX;
        _y = _originY;

        _position = data[2];

        _state    = 0;
        changeAction(getActionInx(0)) ;
        resetValidEffectInfo();
        resetEffectShowInfo();
        // Starting with FINISH means the fighter holds no action until a set*Info call runs.
        _actionInfo[INFO_POS_ACTION_KIND] = ACTION_KIND_FINISH;
        clearSelfEffectInfo();
        resetPilferIndex();
    }

    /**
     * 重设数据
     */
    protected final void resetData() {
        // Same reset as initData but keeps the position; reLifeHandle uses it when a fighter is
        // revived.
        _state    = 0;
        changeAction(getActionInx(0)) ;
        resetValidEffectInfo();
        resetEffectShowInfo();
        _actionInfo[INFO_POS_ACTION_KIND] = ACTION_KIND_FINISH;
        clearSelfEffectInfo();
        resetPilferIndex();
    }

    private final void clearValidEffect() {
        // Zeroes every bout counter without undoing any stat changes the buffs made.
        for(int i = 0; i < C_STORE_EFFECT_NUM; i++) {
            _validEffectBoutTime[i] = 0;
        }
    }

    /**
     * 设置有效状态信息
     */
    private final void appendValidEffectInfo(int effectKind, int effectValue, int boutNum) {
        // Buffs scale a stat by (value + 10) / 10: value 5 makes defence 40 into 60. Defence
        // records a bout without a stat change, and unknown kinds return without recording
        // anything.
        switch(effectKind) {
        case C_VALID_EFFECT_DEFENCE      :
            break ;
        case C_VALID_EFFECT_INCREACE_DEFENCE   :
        	_defence = _defence * (effectValue + 10) / 10;
        	break ;
        case C_VALID_EFFECT_INCREACE_INTERNALFORCE :
        	_interForcse = _interForcse * (effectValue + 10) / 10;	
        	break ;
        case C_VALID_EFFECT_INCREACE_ATTACKFORCE    :
        	_attackInjure = _attackInjure * (effectValue + 10) / 10;	
        	break ;
        default :
        	return ;
        }
    	// A repeated buff overwrites the round count and multiplies the stat again.
    	_validEffectBoutTime[effectKind] = boutNum;
    }

    private final void appendNegativeEffectInfo(int effectKind, int hitRate, int effectValue, int boutNum) {
        // The debuff lands only if the 100-based roll is at most hitRate.
        if( Function.Random(100, true) > hitRate ){
        	return ;
        }
        
        switch(effectKind) {
            case C_VALID_EFFECT_FORBIDE_SKILL      :
            case C_VALID_EFFECT_FORBIDE_ACTION     :
                break ;
            case C_VALID_EFFECT_DECREACE_DEFENCE   :
            	// Debuffs scale by (10 - value) / 10: value 3 makes defence 40 into 28. Forbid
            	// effects only record rounds.
            	_defence = _defence * (10 - effectValue) / 10;
            	break ;
            case C_VALID_EFFECT_DECREACE_INTERNALFORCE :
            	_interForcse = _interForcse * (10 - effectValue) / 10;	
            	break ;
            case C_VALID_EFFECT_DECREACE_ATTACKFORCE    :
            	_attackInjure = _attackInjure * (10 - effectValue) / 10;	
            	break ;
            default :
            	return ;
            }
        	_validEffectBoutTime[effectKind] = boutNum;
    }

    public void effectHandleForHP(int deltaHp) {
        // Adds the value directly and caps at _maxHp, without the 0 floor or random part that
        // changeHP applies.
        _currentHp += deltaHp;
        _currentHp = Math.min(_currentHp, _maxHp);
    }

    /**
     * 清除防御状态
     */
    private final void clearDefenceHandle() {
        changeToWait();
    }

    /**
     * 清除有效状态信息
     */
    private final void clearValidEffectInfo(int effectKind) {
    	switch( effectKind ){
        // Clearing a defence bout also resets the pose through changeToWait, before the counter is
        // zeroed.
        case C_VALID_EFFECT_DEFENCE    :
        	clearDefenceHandle();
        	break;
    	default :
    	}
       	_validEffectBoutTime[effectKind] = 0;
    }


    /**
     * 重置
     */
    private final void resetValidEffectInfo() {
    	for( int i = 0; i < C_STORE_EFFECT_NUM; i++ ){
    		_validEffectBoutTime[i] = 0;
    	}
    }

    /**
     * 回合结束
     */
    public final void boutFinishHandle() {
        // Called once per round end: counts down every active status.
        updateValidEffectInfo();
    }

    /**
     * 回合时更新
     */
    private final void updateValidEffectInfo() {
        for(int i = 0; i < C_STORE_EFFECT_NUM; i++) {
            if(_validEffectBoutTime[i] > 0) validEffectHandle(i);
        }
    	decrementEffectBoutTime();
    }
    
    /**
     * 将所有buff进行一次减去一个单位
     */ 
    private final void decrementEffectBoutTime(){
    	for( int i = 0; i < C_STORE_EFFECT_NUM; i++ ){
    		// Counts down every active effect by one and calls the subclass hook exactly when one
    		// reaches 0; a 2-round buff ends at the second round end.
    		if( _validEffectBoutTime[ i ] > 0 && -- _validEffectBoutTime[ i ] == 0 ){
    			finishEffectBoutHandle( i );
    		}
        }       
    }
    
    protected abstract void finishEffectBoutHandle(int effectKind);

    /**
     * 防御系数 -- 为100表示没进行防御动作，为30表示有进行防御动作
     */
    public final int getDefence() {
        // The flag is consumed by this read, so a second call in a row returns 100.
        boolean tempIsDefence = _isDefence;
        _isDefence            = false;
        return (tempIsDefence ? 30 : 100);
    }

    private final void validEffectHandle(int effectKind) {
    }

    private static final void calculateShowPositionIndex() {
        // startV never changes inside the loop, so the table is a running sum of -5.
        int offset = 0;
        int startV = SHOW_POS_START_VY;
        for(int i = 0; i < MAX_SHOW_TIME; i++) {
            offset += startV;
            SHOW_POSITION_INDEX[i] = offset;
        }
    }

    /**
     * 加入显示信息
     */
    protected final void appendEffectShowInfo(int[] data) {
        // Writes at the next slot and wraps after 6, overwriting the oldest entry when all slots
        // are full.
        _effectShowInfo[_showInfoEmptyPosIndex] = data;
        if(++ _showInfoEmptyPosIndex >= MAX_EFFECT_SHOW_INFO_NUM) _showInfoEmptyPosIndex = 0;
    }

    /**
     * 重置
     */
    protected final void resetEffectShowNumber() {
        _effectShowNumber = 0;
    }

    /**
     * 重置显示信息
     */
    private final void resetEffectShowInfo() {
        for(int i = 0; i < MAX_EFFECT_SHOW_INFO_NUM; i++) {
            _effectShowInfo[i] = null;
        }
        _showInfoEmptyPosIndex = 0;
    }

    /**
     * 检查是否没有显示信息
     */
    public final boolean checkEffectShowInfo() {
        int i;
        // True when all six slots are empty, that is, when no floating text is still showing.
        for(i = 0; i < MAX_EFFECT_SHOW_INFO_NUM && _effectShowInfo[i] == null; i++) {}
        if(i >= MAX_EFFECT_SHOW_INFO_NUM) return true;
        return false;
    }

    /**
     * 绘制效果显示信息
     */
    private final void drawEffectShowInfo(Graphics g) {
        resetEffectShowNumber();
        // Starts at the next write slot, the oldest entry, and goes once round the ring, so older
        // texts are counted first and newer ones stack above them.
        int i = _showInfoEmptyPosIndex;

        do {
            drawEffectInfoHandle(g, i);
            if(++ i >= MAX_EFFECT_SHOW_INFO_NUM) i = 0;
        } while(i != _showInfoEmptyPosIndex);
    }

    /**
     * 处理影响显示
     */
    private final void drawEffectInfoHandle(Graphics g, int inx) {
        if(_effectShowInfo[inx] == null) return;

        // A negative age only counts up toward 0 without drawing, which delays the text.
        if(_effectShowInfo[inx][C_SHOW_INFO_TIME] < 0) _effectShowInfo[inx][C_SHOW_INFO_TIME] ++;
        else {
            drawInfo(g, _effectShowInfo[inx]);
            _effectShowNumber++;
            // When an entry expires while HP is at 0, animations above id 3 switch to the death
            // effect and deathHandle runs; the knocked-back enemy path in changeActionByEffect
            // relies on this.
            if(++ _effectShowInfo[inx][C_SHOW_INFO_TIME] >= MAX_SHOW_TIME) {
                if(_effectShowInfo[inx] != null && this._currentHp <= 0) {
                    if(_anim.getId() > 3) changeToDeathEffect();
                    deathHandle();
                }

                _effectShowInfo[inx] = null;
            }
        }
    }

    protected abstract void deathHandle();

    /**
     * 绘制数字
     * @param g Graphics
     * @param showInfo int[]
     */
    private final void drawInfo(Graphics g, int[] showInfo) {
        int x = getEffectShowInfoPosX(showInfo[C_SHOW_INFO_NUMBER_VALUE]);
        // Rises by the age offset and by 14 pixels for each entry already drawn in this pass.
        int y = getEffectShowInfoPosY(showInfo[C_SHOW_INFO_TIME]) - (_effectShowNumber * 14);

        // Kinds with no case here are not drawn but still count toward the stacking.
        switch(showInfo[C_SHOW_INFO_KIND]) {
        case C_SHOW_INFO_KIND_MISS:
            Function.paintStateString(g, x, y, 0);
            break;

        case C_SHOW_INFO_KIND_PARRY:
            Function.paintStateString(g, x , y, 1);
            break;

        case C_SHOW_INFO_KIND_BANG:
        case C_SHOW_INFO_KIND_N_NUMBER:
            Function.paintStateNumber(g, x , y, showInfo[C_SHOW_INFO_NUMBER_VALUE], 0, 1);
            break;

        case C_SHOW_INFO_KIND_P_NUMBER:
            Function.paintStateNumber(g, x , y, showInfo[C_SHOW_INFO_NUMBER_VALUE], 0, 2);
            break;

        case C_SHOW_KIND_MP_NUMBER :
            Function.paintStateNumber(g, x , y, showInfo[C_SHOW_INFO_NUMBER_VALUE], 0, 0);
            break;

        case C_SHOW_KIND_SP_NUMBER :
            Function.paintStateNumber(g, x , y, showInfo[C_SHOW_INFO_NUMBER_VALUE], 10, 0);
            break ;
        }
    }

    /**
     * 获取伤害数字显示X位置偏差
     */
    private final int getEffectShowInfoPosX(int injure) {
        int   t    = 0;
        // Counts the digits of the absolute value in base Function.UNIT_NUMBER; 0 gives a count of
        // 0.
        int  temp = (injure > 0 ? injure : - injure);
        while(temp > 0) {
            t++;
            temp /= Function.UNIT_NUMBER;
        }

        // Shifts right by half the number's width in BATTLE_NUMBER_W units from the fighter's
        // pixel X.
        return (_x >> 10) + Function.BATTLE_NUMBER_W * t / 2;
    }

    /**
     * 获取伤害数字显示Y位置偏差
     */
    private final int getEffectShowInfoPosY(int t) {
        // The anchor is the selection point above the sprite, offset by the age-based rise.
        return getSelPostionY() + SHOW_POSITION_INDEX[t];
    }

    public final int getBlowupValue(int index) {
        // Indices below 3 are doubled and the rest are returned unchanged: 0, 2, 4, 3, 4 for 0 to
        // 4.
        if(index >= MAX_SHOW_TIME - 2) return index;
        return (index << 1);
    }

    /**
     * 绘制状态
     */
    protected abstract void paintState(Graphics g, int index_1, int index_2);

    protected void paintState(Graphics g, int strength, int x, int y) {
    	// Draws frame strength of sprite set 125, anchored at the bottom and vertically centred on
    	// x, y.
    	SptSet.load( 125 , 1 ).draw(g, x, y, strength , Graphics.BOTTOM | Graphics.VCENTER );
    }

    /**
     * 获取x值
     */
    public final int getSelPostionX() {return _x >> 10;
    }

    public final int getSelPostionY() {
    	// Type 0 uses two thirds of the visible top plus -20, type 67 the top plus 20, and others
    	// the top plus 5. Example, type 0 at pixel y 200 with top -60: 200 - 40 - 20 = 140.
    	switch( _type ){
    	case 0 :
        	return (_y >> 10) + _anim.getVisibleTop() / 3 * 2 + POSTION_Y_OFFSET ;
    	case 67 :
        	return (_y >> 10) + _anim.getVisibleTop() + 20 ;
    	}
        return (_y >> 10) + _anim.getVisibleTop() + 5;    	
    }

    public final int getPosX() {return _x;}

    public final int getPosY() {return _y;}

    public Fighter(BattleScene scene) {
        _scene = scene;
        // The round counters must exist before initData, whose resetValidEffectInfo writes them,
        // and before any isDefence or isRooted check.
        _validEffectBoutTime = new int[C_STORE_EFFECT_NUM];
        _validEffectBoutValue = new int[C_STORE_EFFECT_NUM];
    }

    protected abstract int getAttackedPosX();

    protected abstract int getAttackedPosY();

    protected abstract int getBackPosX();

    protected abstract int getBackPosY();

    protected abstract int getEscapePosX();

    protected abstract int getEscapePosY();

    /**
     * 防御
     */
    protected abstract int getDefencePosY();

    protected abstract int getDefencePosX();

    protected abstract int getForePosX();

    protected abstract int getForePosY();

    protected abstract int getUseSkillPosX();

    protected abstract int getUseSkillPosY();

    protected abstract int getEffectBySkillPosX();

    protected abstract int getEffectBySkillPosY();

    protected abstract boolean isEffectedHarmState();
    /**
     * 更新所有友方
     */
    protected abstract void updateAllFriend();

    /**
     * 更新所有对方
     */
    protected abstract void updateAllRival();

    /**
     * 逃离处理
     */
    protected abstract void escapeHandle();

    protected abstract String getFighterName();

    /**
     * 切换动作
     */
    public void changeAction(int action) {
        // Overridable hook; the base version only restarts the animation.
        changeAnimation(action);
    }

    protected abstract void command();

    protected abstract void startUpCommand();

    protected abstract void drawCommandInfo(Graphics g);

    protected abstract void drawVictoryInfo(Graphics g);

    protected abstract boolean canDraw();

    protected abstract boolean canEffectByFriend();

    protected abstract int getFighterProperty();

    protected abstract int getExperience();

    protected abstract int getMoney();

    protected abstract int[] getThing();

    protected abstract int getPilferThing();

    protected abstract boolean canObtainExperience();

    abstract boolean canParry(int parryRate);

    protected abstract String[][] battleFinishHandler(int index);

    protected abstract void clearState();

    protected abstract boolean isDrawBK();

    protected abstract int getCurrentLevel();

    /**
     * 根据位置来保存到目标数据中
     * @param object Fighter
     */
    private final void storeTargetForPosition(Fighter object) {
        // Skips groups whose first member has the given fighter's position index, then appends the
        // fighter to the first free slot of the group reached.
        Fighter[][] target = _target;
        int position = object.getPosition();
        int groupNum    = 0;
        int memberNum   = 0;

        while(target[groupNum][0] != null && target[groupNum][0].getPosition() == position) {
            groupNum++;
        }

        memberNum = 0;
        while(target[groupNum][memberNum] != null) {
            memberNum++;
        }
        target[groupNum][memberNum] = object;
    }

    /**
     * 每人一组存入目标数据
     * @param object Fighter
     */
    private final void storeFighterForEveryOne(Fighter object) {
        Fighter[][] target = _target;
        int groupNum    = 0;

        // Puts the fighter alone into the first group whose slot 0 is empty, so each call uses one
        // more group.
        while(target[groupNum][0] != null) {
            groupNum++;
        }

        target[groupNum][0] = object;
    }

    /**
     * 分人组
     */
    protected final void groupingByEveryOne() {
        // Clears all groups, then makes one group per fighter in _tempContainer; the member count
        // must not exceed the three groups.
        clearTarget();
        for(int i = 0; i < _tempContainerMemberNum; i++) {
            storeFighterForEveryOne(_tempContainer[i]);
        }
    }

    /**
     * 将目标按位置存入数据中
     */
    protected final void groupingByPosition() {
        clearTarget();
        for(int i = 0; i < _tempContainerMemberNum; i++) {
            storeTargetForPosition(_tempContainer[i]);
        }
    }

    /**
     * 更新目标组的数目信息
     */
    protected final void updateTargetGroupInfo() {
        // Counts leading non-empty groups, stopping at the first empty one.
        int num = 0;
        for(int i = 0; i < MAX_TARGET_GROUP_NUM && this._target[i][0] != null; i++) {
            num++;
        }

        _targetGroupNum = num;
    }

    /**
     * 去除当前组中不能被对方攻击的目标
     */
    protected final boolean checkValidTargetGroupByRival() {
        // Nulls members of the current group that can no longer be hit and returns true if any
        // remain. The scan stops at the first empty slot.
        boolean jugde = false;
        Fighter[] fighters = _target[_curTargetGroup];
        for(int i = 0; i < MAX_MEMBER_NUM_FOR_GROUP && fighters[i] != null; i++) {
            if(fighters[i].canEffectByRival()) jugde = true;
            else              fighters[i] = null;
        }

        return jugde;
    }

    /**
     * 去除当前组中不能被友方作用的目标
     */
    protected final boolean checkValidTargetGroupByFriend() {
        boolean jugde = false;
        Fighter[] fighters = _target[_curTargetGroup];
        for(int i = 0; i < MAX_MEMBER_NUM_FOR_GROUP && fighters[i] != null; i++) {
            if(fighters[i].canEffectByFriend()) jugde = true;
            else              fighters[i] = null;
        }

        return jugde;
    }

    /**
     * 清除目标
     */
    protected final void clearTarget() {
        // Empties all nine slots; group counts are left unchanged until updateTargetGroupInfo
        // runs.
        for(int i = 0; i < MAX_TARGET_GROUP_NUM; i++) {
            for(int j = 0; j < MAX_MEMBER_NUM_FOR_GROUP; j++) {
                _target[i][j] = null;
            }
        }
    }

    /**
     * 清除选择
     */
    public void clearSelected() {
        _isSelected = false;
    }

    /**
     * 按状态处理行动中或受影响中的逻辑
     */
    public final void action() {
        // Called every frame; other states do nothing here.
        switch(_state) {
        case STATE_ACTIONING:
            actioningHandle();
            break;

        case STATE_EFFECTING:
            effectingHandle();
            break;
        }
    }

    /**
     * 开始行动
     */
    public final void startUpAction() {
        // Targets are checked again just before the action starts, so a target that died since
        // selection is replaced.
        updateActionInfo();
        changeToActioning();
    }

    public final boolean isTimeOut() {
        // Spends one tick on each call, so callers must call it exactly once per frame and stage.
        return (-- _timer <= 0);
    }

    public boolean isEffectOut() {
        // Asks the scene whether any effect actors remain.
        return _scene.isEffectActorEmpty();
    }

    /**
     * 移动到动作的位置
     */
    public final void moveToActionPos() {
        // Defence and escape jump straight to their positions; other kinds stay where they are.
        switch(_actionInfo[INFO_POS_ACTION_KIND]) {
        case ACTION_KIND_DEFENCE:
            _x = getDefencePosX();
            _y = getDefencePosY();
            break;

        case ACTION_KIND_ESCAPE:
            _x = getEscapePosX();
            _y = getEscapePosY();
            break;

        default:
        }
    }

    /**
     * 移动到初始的位置
     */
    public final void moveToOriginPos() {
        _x  = _originX;
        _y  = _originY;
        _vx = 0;
        _vy = 0;
    }

    /**
     * 获取动作
     */
    public final void updateActionInfo() {
        // Attacks, skills and items all retarget the same way; defence and escape keep their
        // targets.
        switch(_actionInfo[INFO_POS_ACTION_KIND]) {
        case ACTION_KIND_ATTACK:
            adjustEffectTarget();
            break;

        case ACTION_KIND_SKILL:
            adjustEffectTarget();
            break;

        case ACTION_KIND_THING:
            adjustEffectTarget();
            break;

        default:
        }
    }

    /**
     * 根据目标类别调整动作目标
     */
    public final void adjustEffectTarget() {
        switch(_actionInfo[INFO_POS_TARGET_KIND]) {
        case TARGET_KIND_FRIEND_SINGLE:
            adjustTargetForFriendSingle();
            break;

        case TARGET_KIND_FRIEND_ALL:
            adjustTargetForFriendAll();
            break;

        case TARGET_KIND_RIVAL_SINGLE:
            adjustTargetForRivalSingle();
            break;

        case TARGET_KIND_RIVAL_ALL:
            adjustTargetForRivalAll();
            break;
        }
    }

    /**
     * 此函数用于随着effect的进行进行目标调整，目前暂时隐去
     */
    public final void adjustEffectMomentTarget() {
        switch(_actionInfo[INFO_POS_TARGET_KIND]) {
        case TARGET_KIND_FRIEND_SINGLE:
        case TARGET_KIND_FRIEND_ALL:
            break;

        case TARGET_KIND_RIVAL_SINGLE:
        case TARGET_KIND_RIVAL_ALL:
            break;
        }
    }

    /**
     * 重置特效信息
     */
    public final void setEffectInfoForAttack() {
        // These three resets clear effect slots 4 and 10 before an attack, skill or item.
        _effectInfo[4] = 0;
        _effectInfo[10] = 0;
    }

    public final void setEffectInfoForSkill() {
        _effectInfo[4] = 0;
        _effectInfo[10] = 0;
    }

    public final Fighter getCurrentTarget() {
        // Returns the first non-null member of the current group, or null when checks have emptied
        // it.
        Fighter[] fighters = _target[_curTargetGroup];
        int len = fighters.length;
        for(int i = 0; i < len; i++) {
            if(fighters[i] != null) return fighters[i];
        }

        return null;
    }

    public final void setEffectInfoForThing() {
        this._effectInfo[4] = 0;
        this._effectInfo[10] = 0;
    }

    /**
     * 调整友方全体目标
     */
    public final void adjustTargetForFriendAll() {
        // Whole-side targets are rebuilt every time: refresh the list, group it, count the groups
        // and pick one at random.
        updateAllFriend();
        groupingByPosition();
        updateTargetGroupInfo();
        randomTargetGroup();
    }

    /**
     * 调整对方全体目标
     */
    public final void adjustTargetForRivalAll() {
        updateAllRival();
        groupingByPosition();
        updateTargetGroupInfo();
        randomTargetGroup();
    }

    /**
     * 调整友方单体目标
     */
    public final void adjustTargetForFriendSingle() {
        // Keeps the chosen friend if still valid; otherwise rebuilds one group per friend and
        // picks one at random.
        if(checkValidTargetGroupByFriend()) return;
        updateAllFriend();
        groupingByEveryOne();
        updateTargetGroupInfo();
        randomTargetGroup();
    }

    /**
     * 调整对方单体目标
     */
    public final void adjustTargetForRivalSingle() {
        // Same as the friend case, but using rivals and the rival validity check.
        if(checkValidTargetGroupByRival()) return;

        updateAllRival();
        groupingByEveryOne();
        updateTargetGroupInfo();
        randomTargetGroup();
    }

    /**
     * 随机组
     */
    public final void randomTargetGroup() {
        // Chooses the target group through Function.Random over the group count.
        _curTargetGroup = Function.Random(_targetGroupNum, true);
    }

    public void changeToDefence() {
        changeAction(getActionInx(4));
    }

    public void changeToMiss() {
        changeAction(getActionInx(10));
    }

	protected abstract boolean isClear();
	
	private void resetPilferIndex() {
		// Clears the steal result; initData and resetData call this.
		pilferIndex = 0 ;
		pilferSucce = false ;
	}
	
    public void initWeapon( int animID , int action , int palID ) {
		// Restarts the weapon animation and places it over the fighter; the speed is set
		// separately by initWeaponSpeed.
		_weapon = Animation.getAnimation( animID );
		_weaponAction = action;
		_weaponFrame = 0;
		_weaponMaxFrame = _weapon.getActFrmNum( action );
		_drawWeapon = false;
		_weaponPalNo = palID;
		openWeapon();
	}
	
	public void initWeaponSpeed( int vx , int vy ){
		_weaponVX = vx;
		_weaponVY = vy;		
	}
	
	public void openWeapon() {
		_weaponX = _x;		
		// Starts 20 pixels above the fighter, 20 << 10 in fixed point.
		_weaponY = _y - ( 20  << 10 );		
		_drawWeapon = true;		
	}
	
	public void closeWeapon() {
		// Puts the weapon back on the fighter, stops it and hides it.
		_weaponX = _x;		
		_weaponY = _y;		
		_weaponVX = 0;
		_weaponVY = 0;		
		_drawWeapon = false;		
		
		
	}
    public void weaponStop() {
		// Moves the weapon and loops its frames on every draw.
		_weaponX += this._weaponVX;
		_weaponY += this._weaponVY;
    	this._weaponFrame++;
    	if( _weaponFrame >= _weaponMaxFrame ){
    		this._weaponFrame = 0 ;
    	}
	}
	
    public void drawWeapon( Graphics g ) {
		// Only drawn while open, and each draw also moves it one step.
		if( this._drawWeapon ){
			weaponStop();			
		    this._weapon.draw( g , _weaponX >> 10, _weaponY >> 10 , this._weaponAction, this._weaponFrame , this._weaponPalNo );
		}		
	}



}
