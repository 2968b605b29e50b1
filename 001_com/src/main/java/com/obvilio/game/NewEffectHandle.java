/*
 * Runs one battle skill effect at a time. init keeps references to the caller's info array, the
 * effect-parameter array, the user and the targets, clears the particle pools and sets up one
 * trace type chosen by _info[C_EFFECT_INFO_TRACE]. After that, update advances that trace by one
 * tick and draw paints it. Positions are fixed point with 10 fractional bits (pixels shifted left
 * by 10). They live in three shared pools whose columns are named by the C_DROP_INFO_* indices.
 * Most traces end in two steps: once their particles are spent they set _dropValidInx to -1 and
 * call effectHandle, and on the next update finishTraceForParticle drops the references and clears
 * _active. Many traces mirror their layout on whether the user's x is above 160 pixels (163840 in
 * fixed point).
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.util.Function;

import javax.microedition.lcdui.Graphics;

/**
 * One instance runs one effect at a time. Calling init again clears the pools and replaces every
 * reference, so any effect still running is abandoned, not finished. Callers poll isActioning to
 * learn when the effect is over.
 */
public class NewEffectHandle {
    /**
     * C_STATE_TRACE while particles run, and init always sets it back to that value. In
     * C_STATE_END, update returns at once and the next draw deactivates the handle instead of
     * painting.
     */
    private int _state;
    private static final int C_STATE_TRACE = 0;
    private static final int C_STATE_END = 1;

    //效果数据
    public static final int C_EFFECT_INFO_SIZE = 14;
    /**
     * Indices into the caller's info array, which init keeps by reference and does not copy.
     * Several trace inits write ELEMENT, ELEMENT_ACTION, NUM, START_X and START_Y in place, so the
     * caller's array changes while the effect runs.
     */
    public static final int C_EFFECT_INFO_ELEMENT = 0;
    public static final int C_EFFECT_INFO_ELEMENT_ACTION = 1;
    public static final int C_EFFECT_INFO_END = 2;
    public static final int C_EFFECT_INFO_END_ACTION = 3;
    public static final int C_EFFECT_INFO_TRACE = 4;
    public static final int C_EFFECT_INFO_NUM = 5;
    public static final int C_EFFECT_INFO_START_X = 6;
    public static final int C_EFFECT_INFO_START_Y = 7;
    public static final int C_EFFECT_INFO_END_X = 8;
    public static final int C_EFFECT_INFO_END_Y = 9;
    //结束时的镜头效果
    public static final int C_EFFECT_CAMERA = 10;
    /**
     * START_X_OFFSET and START_Y_OFFSET are not read here. Pixel offsets for placement come from
     * _effectInfo slots 19 and 20 instead.
     */
    public static final int C_EFFECT_INFO_START_X_OFFSET = 11;
    public static final int C_EFFECT_INFO_START_Y_OFFSET = 12;

    /**
     * Passed as the last argument of Animation.draw by the throw-up, star, soil, circle,
     * throw-up-screen, JiuTian and XuanYanZhan painters. The other painters pass 0 in that
     * position.
     */
    public static final int C_EFFECT_INFO_PANEL = 13;

    //额外数据
    private static final int C_MAX_ELEMENT_NUM = 300;
    /**
     * The caller's info array. finishHandle sets it to null, and update and draw read it only
     * while _active is true.
     */
    private int[] _info;
    /**
     * Handed unchanged to each target's effect call. The traces also read slot 7 as an animation
     * id and slot 8 as an action index. Slots 19 and 20 are pixel offsets, shifted into fixed
     * point before they are added to positions.
     */
    private int[] _effectInfo;
    /**
     * The casting fighter. Its x picks the mirrored layouts, its animation id picks formation
     * sizes, and effectHandle sends it back to its start position.
     */
    private Fighter _user;
    /**
     * The array must be non-null, because several traces read its length. Null entries are skipped
     * where the code counts or applies effects.
     */
    private Fighter[] _target;

    //镜头效果
    public static final int C_CAMERA_EFFECT_NONE = 0;
    public static final int C_CAMERA_SHAKE = 1;
    public static final int C_FIGHTER_SHAKE = 2;

    //轨迹类型
    public static final int C_TRACE_NONE = 0;
    public static final int C_TRACE_IN_PLACE = 1;
    public static final int C_TRACE_POINT_TO_POINT = 2;
    public static final int C_TRACE_IN_BETTER = 3;
    public static final int C_TRACE_FILL_SCREEN = 4;
    public static final int C_TRACE_CIR = 5;

    /**
     * Values from 101 up select the named skill traces, and the first six values are generic
     * layouts. A new value needs a case in initForTrace, update and draw, because each of the
     * three switches only handles the values it lists.
     */
    public static final int C_TRACE_WANJIAN = 101;
    public static final int C_TRACE_TIANJIAN = 102;
    public static final int C_TRACE_JIANSHEN = 103;

    public static final int C_TRACE_THROW_UP = 104;
    public static final int C_TRACE_WANG = 105;
    public static final int C_TRACE_SHADOW = 106;
    public static final int C_TRACE_NAN = 107;
    public static final int C_TRACE_ELECT = 108;
    public static final int C_TRACE_WIND = 109;
    public static final int C_TRACE_FIRE = 110;
    public static final int C_TRACE_ICE = 111;
    public static final int C_TRACE_SOIL = 112;
    public static final int C_TRACE_THROW_UP_SCREEN = 113;
    public static final int C_TRACE_MONEY = 114;
    public static final int C_TRACE_HAND = 115;
    public static final int C_TRACE_HEAD = 116;

    //SNOW
    public static final int C_TRACE_ICE_POINT = 117;
    public static final int C_TARCE_ICE_POINT_MID = 118;
    public static final int C_TARCE_ICE_POINT_MAX = 119;
    /**
     * Shares its init and update with C_TARCE_ICE_POINT_MAX. Only its painter differs: it picks
     * actions from SNOW_FLOWER_INDEX instead of SNOW_INDEX.
     */
    public static final int C_TRACE_ICE_POINT_MM = 120;

    public static final int C_TRACE_WANJIANXING = 121;

    public static final int C_TRACE_MAX_MONEY = 122;

    public static final int C_TRACE_JIU_TIAN = 123;

    public static final int C_TRACE_XUANYANZHAN = 124;

    public static final int C_TRACE_YIHEZHAN = 125;

    public static final int C_TRACE_MIFENG = 126;

    public static final int C_TRACE_MAX_SOIL = 127;

    /**
     * Pool for the stay, formation, full-screen, sword-rain and MaxSoil traces. Each row is one
     * particle, and each column follows a C_DROP_INFO_* index, 14 wide like _dropInfo.
     */
    private int[][] _particleInfo = new int[C_MAX_ELEMENT_NUM][14];

    private static final int C_DROP_INFO_SIZE = 14;
    /**
     * Pool for most of the remaining traces. resetEffectData zeroes it at every init, so a column
     * a trace never writes reads 0. For example, VY stays 0 for MiFeng and VX stays 0 for ThrowUp.
     */
    private int[][] _dropInfo = new int[C_MAX_ELEMENT_NUM][C_DROP_INFO_SIZE];
    /**
     * 1 means the row is updated and drawn, and 0 means it is hidden. Many traces also treat a
     * hidden row that still has STAY_TIME or frames left as not yet released, and turn it on when
     * their release count reaches it.
     */
    private static final int C_DROP_INFO_VALID = 0;
    /**
     * A countdown in update ticks. Some traces test it after decrementing and others before (a
     * post-decrement). The same start value therefore gives one move fewer or one move more, so
     * check which form a trace uses before changing a value.
     */
    private static final int C_DROP_INFO_STAY_TIME = 1;
    /**
     * X and Y are fixed-point positions, stored as pixels shifted left by 10. Painters shift right
     * by 10 before drawing.
     */
    private static final int C_DROP_INFO_X = 2;
    private static final int C_DROP_INFO_Y = 3;
    private static final int C_DROP_INFO_DST_Y = 4;
    private static final int C_DROP_INFO_VX = 5;
    /**
     * The circle trace reuses AX as its radius in pixels and AY as the radius step per tick.
     * ThrowUp uses AY as the gravity added to VY each tick.
     */
    private static final int C_DROP_INFO_AX = 6;
    private static final int C_DROP_INFO_VY = 7;
    private static final int C_DROP_INFO_AY = 8;
    /**
     * FRAME is the current frame of the row's action. MAX_FRAME is normally that action's frame
     * count from getActFrmNum, and a row hides or wraps when FRAME reaches it.
     */
    private static final int C_DROP_INFO_FRAME = 9;
    private static final int C_DROP_INFO_MAX_FRAME = 10;
    /**
     * Scratch value whose meaning depends on the trace. ThrowUp uses it as a lifetime countdown,
     * and the electric, wind and circle traces use it as an angle in degrees.
     */
    private static final int C_DROP_INFO_BASIC_NUMBER = 11;
    /**
     * ANI is the animation id handed to Animation.getAnimation. ACTION is the action index drawn,
     * and some traces switch it when a phase ends.
     */
    private static final int C_DROP_INFO_ANI = 12;
    private static final int C_DROP_INFO_ACTION = 13;

    /**
     * Count of leading _dropInfo rows that are released or processed. ThrowUp, star, soil, shadow,
     * throw-up-screen and JiuTian each use it as their own release count.
     */
    private int _dropInfoValidNum;
    /**
     * Release count for the fire, hand, MaxIce and rain-style traces. Star and soil instead use it
     * as a lower bound that rises by one each time a particle finishes.
     */
    private int _dropValidNum;
    /**
     * Spawn count for the _particleInfo traces. Every trace sets it to -1 after effectHandle has
     * run, and the next update takes that value as the signal to finish.
     */
    private int _dropValidInx;
    private static final int C_DROP_START_VY = 20480;
    private static final int C_DROP_AY = 6144;
    private static final int C_DROP_SPACE_TIME_FOR_HEAD = 3;
    private static final int C_DROP_START_Y = -16384;

    //镜头震动参数
    private static final int C_SHAKE_TIME = 6;
    private static final int C_SHAKE_RANGE = 1;

    /**
     * True from init until finishHandle. update and draw test it first, so they never reach the
     * fields that finishHandle has set to null.
     */
    private boolean _active;

    //结束效果的信息
    private static final int C_END_INFO_SIZE = 5;
    private static final int C_END_COMPLEX_INDEX = 0;
    private static final int C_END_ACTION_INDEX = 1;
    private static final int C_END_FRAME = 2;
    private static final int C_END_POS_X = 3;
    private static final int C_END_POS_Y = 4;
    /**
     * End-effect records, 300 rows of 5. A COMPLEX_INDEX of -1 marks a free row, and
     * startupEndInfo frees every row at each init.
     */
    private int[][] _endEffectInfo = new int[C_MAX_ELEMENT_NUM][C_END_INFO_SIZE];
    private boolean _endValidFlag;



    /**
     * Advances the active trace by one tick by dispatching on the trace type. A type without a
     * case here is left untouched and nothing moves.
     */
    public final void update() {
        if (!_active) {
            return;
        }

        //	finish
        if (_state == C_STATE_END) {
            return;
        }

        //	trace
        switch (_info[C_EFFECT_INFO_TRACE]) {
            case C_TRACE_NONE:
                updateForTraceNone();
                break;

            case C_TRACE_IN_PLACE:
            // Both inits fill _particleInfo with one animation per slot and the same columns, so
            // the two types share one update and one painter.
            case C_TRACE_IN_BETTER:
                undateTraceStay();
                break;

            case C_TRACE_FILL_SCREEN:
                updateAllScreenTraceStay();
                break;

            case C_TRACE_CIR:
                updateTraceCir();
                break;

            case C_TRACE_THROW_UP_SCREEN:
                updateTraceThrowUpScreen();
                break;

            case C_TRACE_WANJIAN:
                updateForTraceWanJian();
                break;
            case C_TRACE_TIANJIAN:
                updateForTraceTianJian();
                break;
            case C_TRACE_JIANSHEN:
                updateForTraceJianShen();
                break;

            case C_TRACE_THROW_UP:
                updateTraceThrowUp();
                break;
            case C_TRACE_WANG:
                undateTraceStar();
                break;
            case C_TRACE_SHADOW:
                updateTraceShadow();
                break;
            case C_TRACE_NAN:
                updateTraceNan();
                break;
            case C_TRACE_ELECT:
                updateTraceElect();
                break;
            case C_TRACE_WIND:
                updateTraceWind();
                break;
            case C_TRACE_FIRE:
                updateTraceFire();
                break;
            case C_TRACE_ICE_POINT:
                updateTraceIce();
                break;
            case C_TARCE_ICE_POINT_MID:
                updateTraceIceMid();
                break;
            case C_TARCE_ICE_POINT_MAX:
                updateTraceMaxIce();
                break;
            // Deliberately the same update as the MAX variant; the two types differ only in draw.
            case C_TRACE_ICE_POINT_MM:
                updateTraceMaxIce();
                break;
            case C_TRACE_SOIL:
                updateTraceSoil();
                break;
            case C_TRACE_MONEY:
                updateTraceMoney();
                break;
            case C_TRACE_HAND:
                updateTraceHand();
                break;

            case C_TRACE_HEAD:
                updateTraceHead();
                break;

            case C_TRACE_WANJIANXING:
                updateTraceWanJian();
                break;

            case C_TRACE_MAX_MONEY:
                updateTraceMaxMoney();
                break;

            case C_TRACE_JIU_TIAN:
                updateTraceJiuTian();
                break;
            case C_TRACE_XUANYANZHAN:
                updateTraceXuanYanZhan();
                break;
            case C_TRACE_MIFENG:
                updateTraceMiFeng();
                break;
            case C_TRACE_MAX_SOIL:
                updateTraceMaxSoil();
                break;
        }
    }

    /**
     * Paints the current tick of the active trace. draw can be called without update, and it then
     * repaints the same state.
     */
    public final void draw(Graphics graphics) {
        if (!_active) {
            return;
        }

        //	finish
        if (_state == C_STATE_END) {
            // The END state never paints. It only releases the references and clears _active, so
            // isActioning turns false on this call.
            finishHandle();
            return;
        }

        //	trace
        switch (_info[C_EFFECT_INFO_TRACE]) {
            case C_TRACE_NONE:
                paintForTraceNone(graphics);
                break;
            case C_TRACE_IN_PLACE:
            case C_TRACE_IN_BETTER:
                paintTraceStay(graphics);
                break;

            case C_TRACE_FILL_SCREEN:
                paintAllScreenTraceStay(graphics);
                break;

            case C_TRACE_CIR:
                paintTraceCir(graphics);
                break;

            case C_TRACE_THROW_UP_SCREEN:
                paintTraceThrowUpScreen(graphics);
                break;

            case C_TRACE_WANJIAN:
                paintForTraceWanJian(graphics);
                break;
            case C_TRACE_TIANJIAN:
                paintForTraceTianJian(graphics);
                break;
            case C_TRACE_JIANSHEN:
                paintForTraceJianShen(graphics);
                break;

            case C_TRACE_THROW_UP:
                paintTraceThrowUp(graphics);
                break;
            case C_TRACE_WANG:
                paintTraceStar(graphics);
                break;
            case C_TRACE_SHADOW:
                paintTraceShadow(graphics);
                break;
            case C_TRACE_NAN:
                paintTraceNan(graphics);
                break;
            case C_TRACE_ELECT:
                paintTraceElect(graphics);
                break;
            case C_TRACE_WIND:
                paintTraceWind(graphics);
                break;
            case C_TRACE_FIRE:
                paintTraceFire(graphics);
                break;
            case C_TRACE_ICE_POINT:
                paintTraceIce(graphics);
                break;
            case C_TARCE_ICE_POINT_MID:
                paintTraceIceMid(graphics);
                break;
            case C_TARCE_ICE_POINT_MAX:
                paintTraceMaxIce(graphics);
                break;
            case C_TRACE_ICE_POINT_MM:
                paintTraceMMIce(graphics);
                break;
            case C_TRACE_SOIL:
                paintTraceSoil(graphics);
                break;
            case C_TRACE_MONEY:
                paintTraceMoney(graphics);
                break;
            case C_TRACE_HAND:
                paintTraceHand(graphics);
                break;

            case C_TRACE_HEAD:
                paintTraceHead(graphics);
                break;

            case C_TRACE_WANJIANXING:
                paintTraceWanJian(graphics);
                break;

            case C_TRACE_MAX_MONEY:
                paintTraceMaxMoney(graphics);
                break;

            case C_TRACE_JIU_TIAN:
                paintTraceJiuTian(graphics);
                break;
            case C_TRACE_XUANYANZHAN:
                paintTraceXuanYanZhan(graphics);
                break;
            case C_TRACE_MIFENG:
                paintTraceMiFeng(graphics);
                break;
            case C_TRACE_MAX_SOIL:
                paintTraceMaxSoil(graphics);
                break;
        }
    }

    /**
     * Starts a new effect, and the order of steps matters. resetEffectData clears both pools and
     * _dropValidInx before the trace init fills them. The references are stored before
     * cameraHandle and initForTrace read them. _active is set before any trace runs.
     */
    public final void init(int info[], int[] effectInfo, Fighter user,
                           Fighter[] target) {
        //清空一下数据信息
        resetEffectData();

        _state = C_STATE_TRACE;
        //初始化结束效果信息
        startupEndInfo();

        //游戏的效果相关信息
        _info = info;
        _effectInfo = effectInfo;
        _user = user;
        _target = target;
        _active = true;
        //信息错误保障
        info[C_EFFECT_INFO_NUM] = Math
                .min(info[C_EFFECT_INFO_NUM], C_MAX_ELEMENT_NUM);

        //Camera处理
        cameraHandle(_info[C_EFFECT_CAMERA]);

        //初始化轨迹
        initForTrace(_info[C_EFFECT_INFO_TRACE]);
    }

    /**
     * Only C_CAMERA_SHAKE triggers a call here. The C_FIGHTER_SHAKE and none cases, and any
     * unlisted value, leave the camera alone.
     */
    private final void cameraHandle(int type) {
        switch (type) {
            case C_CAMERA_SHAKE:
                shakeCamera();
                break;
            case C_FIGHTER_SHAKE:
                break;
            case C_CAMERA_EFFECT_NONE:
                break;
        }
    }

    /**
     * Asks the battle scene for a shake of C_SHAKE_TIME and C_SHAKE_RANGE. Besides init, the stay
     * and MaxSoil traces call it when a particle with action 14 ends, and the full-screen trace
     * calls it when one with action 15 ends.
     */
    private final void shakeCamera() {//现在的默认振幅
        GameMainLogic.getBattleScene().startUpShake(C_SHAKE_TIME, C_SHAKE_RANGE);
    }

    /**
     * Fills the pool for the chosen trace. It is called only from init, after the pools and
     * _dropValidInx have been cleared, and some traces rely on that clearing instead of setting
     * every column themselves.
     */
    private final void initForTrace(int type) {
        switch (type) {
            case C_TRACE_NONE:
                initForTraceNone();
                break;
            case C_TRACE_IN_PLACE:
                initTraceStay();
                break;
            case C_TRACE_POINT_TO_POINT:
                break;
            case C_TRACE_IN_BETTER:
                initTraceEffcetBetter();
                break;

            case C_TRACE_FILL_SCREEN:
                initAllScreenTraceStay();
                break;

            case C_TRACE_CIR:
                initTraceCir();
                break;

            case C_TRACE_THROW_UP_SCREEN:
                initTraceThrowUpScreen();
                break;

            case C_TRACE_WANJIAN:
                initForTraceWanJian();
                break;
            case C_TRACE_TIANJIAN:
                initForTraceTianJian();
                break;
            case C_TRACE_JIANSHEN:
                initForTraceJianShen();
                break;

            case C_TRACE_THROW_UP:
                initTraceThrowUp();
                break;

            case C_TRACE_WANG:
                initTraceToStar();
                break;
            case C_TRACE_SHADOW:
                initTraceShadow();
                break;
            case C_TRACE_NAN:
                initTraceNan();
                break;
            case C_TRACE_ELECT:
                initTraceElect();
                break;
            case C_TRACE_WIND:
                initTraceWind();
                break;
            case C_TRACE_FIRE:
                initTraceFire();
                break;
            case C_TRACE_ICE_POINT:
                initTraceIce();
                break;
            case C_TARCE_ICE_POINT_MID:
                initTraceIceMid();
                break;
            case C_TARCE_ICE_POINT_MAX:
                initTraceMaxIce();
                break;
            case C_TRACE_ICE_POINT_MM:
                initTraceMaxIce();
                break;
            case C_TRACE_SOIL:
                initTraceSoil();
                break;
            case C_TRACE_MONEY:
                initTraceMoney();
                break;
            case C_TRACE_HAND:
                initTraceHand();
                break;

            case C_TRACE_HEAD:
                initTraceHead();
                break;

            case C_TRACE_WANJIANXING:
                initTraceWanJian();
                break;

            case C_TRACE_MAX_MONEY:
                initTraceMaxMoney();
                break;

            case C_TRACE_JIU_TIAN:
                initTraceJiuTian();
                break;
            case C_TRACE_XUANYANZHAN:
                initTraceXuanYanZhan();
                break;
            case C_TRACE_MIFENG:
                initTraceMiFeng();
                break;
            // MaxSoil sets its wave counter once here. The MaxSoil update calls initTraceMaxSoil
            // again for each later wave, so the counter must stay outside that method or the waves
            // would never run out.
            case C_TRACE_MAX_SOIL:
                initTraceSoilNumber();
                initTraceMaxSoil();
                break;

            default:
                break;
        }
    }

    /**
     * False before the first init and after finishHandle. A caller waits on this to know the
     * effect has ended.
     */
    public final boolean isActioning() {
        return _active;
    }

    //轨迹结束
    private void finishTraceForParticle() {
        // The last step of a particle trace, reached on the update after effectHandle has set
        // _dropValidInx to -1.
        finishHandle();
    }

    private final void finishTraceForDrop() {
        if (_info[C_EFFECT_INFO_END] == -1) {
            finishHandle();
        } else {
            _state = C_STATE_END;
        }
    }

    /**
     * Applies the skill result. Each non-null target receives _effectInfo, then the user, if
     * present, returns to its start position, switches to waiting and clears its skill-name
     * display. Traces guard this call with the -1 sentinel so it runs once per effect; the NONE
     * trace calls it directly and finishes in the same tick.
     */
    private final void effectHandle() {
        int length = _target.length;
        for (int i = 0; i < length; i++) {
            if (_target[i] == null) {
                continue;
            }
            _target[i].effect(_effectInfo);
        }
        if (_user != null) {
            _user.moveToOriginPos(); //进行退回处理
            _user.changeToWait(); // 恢复等待状态
            _user.resetDrawSkillName();
        }
    }

    /**
     * Drops every reference and clears _active, so update and draw stop at their first check. The
     * pools keep their data until the next init clears them.
     */
    private final void finishHandle() {
        _info = null;
        _effectInfo = null;
        _user = null;
        _target = null;
        _active = false;
    }

    //初始化结束效果信息
    private final void startupEndInfo() {
        _endValidFlag = false;
        int length = _endEffectInfo.length;
        // Marks every end row free with -1.
        for (int i = 0; i < length; i++) {
            _endEffectInfo[i][C_END_COMPLEX_INDEX] = -1;
        }
    }

    //获得一个可以用来为结束效果添加信息的数据
    private final int[] getEmptyEndInfo() {
        int length = _endEffectInfo.length;
        for (int i = 0; i < length; i++) {
            if (_endEffectInfo[i][C_END_COMPLEX_INDEX] == -1) {
                setEndInvalid();
                return _endEffectInfo[i];
            }
        }
        return null;
    }

    private final void setEndInvalid() {
        _endValidFlag = false;
    }

    private final void sortEffectInfo() {
        if (_endValidFlag) {
            return;
        }
        _endValidFlag = true;

        int i, j, length;
        int sorti;
        length = _endEffectInfo.length;
        for (i = 0; i < length; i++) {
            sorti = i;
            for (j = i + 1; j < length; j++) {
                if (_endEffectInfo[j][C_END_POS_Y] < _endEffectInfo[sorti][C_END_POS_Y]) {
                    sorti = j;
                }
            }
            swapEndInfo(i, sorti);
        }
    }

    private final void swapEndInfo(int i, int j) {
        if (i == j) {
            return;
        }

        int[] temp;
        temp = _endEffectInfo[i];
        _endEffectInfo[i] = _endEffectInfo[j];
        _endEffectInfo[j] = temp;
    }

    //绘制结束效果
    private final int paintEndEffect(Graphics g) {
        sortEffectInfo();

        int index;
        int count = 0;
        Animation ani;
        int[][] end = _endEffectInfo;
        int length = end.length;
        for (index = 0; index < length; index++) {
            if (end[index][C_END_COMPLEX_INDEX] == -1) {
                continue;
            }
            count++;
            ani = Animation.getAnimation(end[index][C_END_COMPLEX_INDEX]);
            ani.draw(g, end[index][C_END_POS_X], end[index][C_END_POS_Y], end[index][C_END_ACTION_INDEX],
                    end[index][C_END_FRAME], 0);

            ++end[index][C_END_FRAME];
            if (end[index][C_END_FRAME] >= ani.getActFrmNum(end[index][C_END_ACTION_INDEX])) {
                end[index][C_END_COMPLEX_INDEX] = -1;
            }
        }

        return count;
    }

    /**
     * Zeroes both 300-by-14 pools and the spawn counter. The inner loops use C_DROP_INFO_SIZE for
     * _particleInfo as well, which matches its width of 14. _particleInfom and the other counters
     * are left to resetEffectState and the trace inits.
     */
    public void resetEffectData() {
        for (int i = 0; i < C_MAX_ELEMENT_NUM; i++) {
            for (int j = 0; j < C_DROP_INFO_SIZE; j++) {
                _particleInfo[i][j] = 0;
            }
        }
        for (int i = 0; i < C_MAX_ELEMENT_NUM; i++) {
            for (int j = 0; j < C_DROP_INFO_SIZE; j++) {
                _dropInfo[i][j] = 0;
            }
        }
        _dropValidInx = 0;
    }

    /**
     * No particles: the effect applies on the first update and the handle deactivates in the same
     * tick, so draw never sees this trace.
     */
    private final void updateForTraceNone() {
        effectHandle();
        finishHandle();
    }

    private final void paintForTraceNone(Graphics graphics) {
    }

    private final void initForTraceNone() {
    }

    /**
     * Puts one animation on each target slot, at that target's position plus the slot 19 and 20
     * pixel offsets, playing the effect action once. FRAME starts at -1 so the first update brings
     * it to frame 0. _dropValidInx counts only the non-null targets.
     */
    private void initTraceStay() {
        // The zero is replaced at once by the target count, which bounds the loop below.
        _info[C_EFFECT_INFO_NUM] = 0;
        _info[C_EFFECT_INFO_NUM] = _target.length;

        _dropValidInx = 0;

        _info[C_EFFECT_INFO_ELEMENT] = _effectInfo[7];
        _info[C_EFFECT_INFO_ELEMENT_ACTION] = _effectInfo[8];

        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            if (_target[i] == null) {
                continue;
            }
            _particleInfo[i][C_DROP_INFO_VALID] = 1;
            _particleInfo[i][C_DROP_INFO_X] = _target[i].getPosX() + (_effectInfo[19] << 10);
            _particleInfo[i][C_DROP_INFO_Y] = _target[i].getPosY() + (_effectInfo[20] << 10);

            _particleInfo[i][C_DROP_INFO_FRAME] = -1;
            // Every particle gets the frame count of the same action, so all of them run for the
            // same number of ticks.
            _particleInfo[i][C_DROP_INFO_MAX_FRAME] = Animation.getAnimation(_info[C_EFFECT_INFO_ELEMENT]).getActFrmNum(
                    _info[C_EFFECT_INFO_ELEMENT_ACTION]);
            _dropValidInx++;
        }
    }

    /**
     * Moves each live particle on by one frame and hides it when its frame reaches the action's
     * frame count. With action 14, each particle that ends here also shakes the camera, so several
     * targets give several shake calls in the same tick.
     */
    private void undateTraceStay() {
        int[][] poolInfo = _particleInfo;
        for (int i = 0; i < _dropValidInx; i++) {
            if (poolInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }

            _particleInfo[i][C_DROP_INFO_FRAME]++;
            if (_particleInfo[i][C_DROP_INFO_FRAME] >= _particleInfo[i][C_DROP_INFO_MAX_FRAME]) {
                poolInfo[i][C_DROP_INFO_VALID] = 0;
                if (_info[C_EFFECT_INFO_ELEMENT_ACTION] == 14) {
                    shakeCamera();
                }
            }
        }

        // Completion is judged from slot 0 alone. While spawning is open, slot 0 ending triggers
        // effectHandle and sets -1. With -1, the loops above run zero times and the next update
        // finishes the trace once slot 0 still reads 0.
        if (_dropValidInx == -1) {
            if (poolInfo[0][C_DROP_INFO_VALID] == 0) {
                finishTraceForParticle();
            }
        } else {
            if (poolInfo[0][C_DROP_INFO_VALID] == 0) {
                _dropValidInx = -1;
                effectHandle();
            }
        }
    }

    /**
     * Shifts out the 10 fractional bits and draws every live slot with the shared animation and
     * action.
     */
    private void paintTraceStay(Graphics graphics) {
        for (int i = 0; i < _dropValidInx; i++) {
            if (_particleInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }
            Animation.getAnimation(_info[C_EFFECT_INFO_ELEMENT]).draw(graphics,
                    _particleInfo[i][C_DROP_INFO_X] >> 10, _particleInfo[i][C_DROP_INFO_Y] >> 10,
                    _info[C_EFFECT_INFO_ELEMENT_ACTION], _particleInfo[i][C_DROP_INFO_FRAME], 0);
        }
    }


    /**
     * Like the stay trace, but it places particles on GameRule formation slots instead of on
     * targets. There are 2 slots when the user's animation id is above 3, otherwise 3. Each sits
     * at the slot's pixel position plus the slot 19 and 20 offsets, and the same flag goes to
     * getOrderInfoByInx.
     */
    private void initTraceEffcetBetter() {
        GameRule rule = GameRule.getInstance();
        _info[C_EFFECT_INFO_NUM] = 0;
        boolean fight = false;
        if (_user._anim.getId() > 3) {
            fight = true;
            _info[C_EFFECT_INFO_NUM] = 2;
        } else {
            fight = false;
            _info[C_EFFECT_INFO_NUM] = 3;
        }


        _dropValidInx = 0;

        _info[C_EFFECT_INFO_ELEMENT] = _effectInfo[7];
        _info[C_EFFECT_INFO_ELEMENT_ACTION] = _effectInfo[8];

        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _particleInfo[i][C_DROP_INFO_VALID] = 1;
            // getOrderInfoByInx is called once for x and once for y; only index 0 and index 1 of
            // the returned array are used, as pixels.
            _particleInfo[i][C_DROP_INFO_X] = ((rule.getOrderInfoByInx(fight, i, 0)[0] + _effectInfo[19]) << 10);
            _particleInfo[i][C_DROP_INFO_Y] = ((rule.getOrderInfoByInx(fight, i, 0)[1] + _effectInfo[20]) << 10);

            _particleInfo[i][C_DROP_INFO_FRAME] = -1;
            _particleInfo[i][C_DROP_INFO_MAX_FRAME] = Animation.getAnimation(_info[C_EFFECT_INFO_ELEMENT]).getActFrmNum(
                    _info[C_EFFECT_INFO_ELEMENT_ACTION]);
            _dropValidInx++;
        }
    }


    /**
     * Prepares 15 particles that the update releases one per tick; no rows are filled here. The
     * anchor is (100,120) px when the user's x is above 210 px (215040 in fixed point), otherwise
     * (240,180).
     */
    private void initAllScreenTraceStay() {
        _info[C_EFFECT_INFO_NUM] = 15;

        _dropValidInx = 0;

        _info[C_EFFECT_INFO_ELEMENT] = _effectInfo[7];
        _info[C_EFFECT_INFO_ELEMENT_ACTION] = _effectInfo[8];
        if (_user._x > 215040) {
            _info[C_EFFECT_INFO_START_X] = 100;
            _info[C_EFFECT_INFO_START_Y] = 120;
        } else {
            _info[C_EFFECT_INFO_START_X] = 240;
            _info[C_EFFECT_INFO_START_Y] = 180;
        }
    }

    /**
     * While spawning is open, each tick releases the next row at the anchor plus the two random
     * vectors below. Every live row then advances one frame and hides at its action's frame count.
     */
    private void updateAllScreenTraceStay() {
        if ((_dropValidInx != -1) && (_dropValidInx < _info[C_EFFECT_INFO_NUM])) {
            _particleInfo[_dropValidInx][C_DROP_INFO_VALID] = 1;
            int dt = 10 * Function.Random(4, false);
            int ox = dt << 10;
            int vx = 0;
            int vy = 0;
            // The first vector has length 10 times a Function.Random value, at angle 150. The
            // product is divided by 1024 to undo the scale at which this class uses Function.cos
            // and Function.sin.
            vx = ox * Function.cos(150) / 1024;
            vy = ox * Function.sin(150) / 1024;
            dt = 10 * Function.Random(7, false);
            ox = dt << 10;
            // A second random vector at angle 60 is added. X then subtracts the combined x part
            // and Y adds the y part.
            vx += ox * Function.cos(60) / 1024;
            vy += ox * Function.sin(60) / 1024;
            _particleInfo[_dropValidInx][C_DROP_INFO_X] = -vx +
                    ((_info[C_EFFECT_INFO_START_X] + _effectInfo[19]) << 10);
            _particleInfo[_dropValidInx][C_DROP_INFO_Y] = vy +
                    ((_info[C_EFFECT_INFO_START_Y] + _effectInfo[20]) << 10);
            _particleInfo[_dropValidInx][C_DROP_INFO_FRAME] = -1;
            _particleInfo[_dropValidInx][C_DROP_INFO_MAX_FRAME] = Animation.getAnimation(_info[C_EFFECT_INFO_ELEMENT])
                    .getActFrmNum(_info[C_EFFECT_INFO_ELEMENT_ACTION]);

            _dropValidInx++;
        }

        int[][] poolInfo = _particleInfo;
        for (int i = 0; i < _dropValidInx; i++) {
            if (poolInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }

            _particleInfo[i][C_DROP_INFO_FRAME]++;
            if (_particleInfo[i][C_DROP_INFO_FRAME] >= _particleInfo[i][C_DROP_INFO_MAX_FRAME]) {
                poolInfo[i][C_DROP_INFO_VALID] = 0;
                // This trace shakes on action 15, where the stay trace uses 14.
                if (_info[C_EFFECT_INFO_ELEMENT_ACTION] == 15) {
                    shakeCamera();
                }
            }
        }

        if (_dropValidInx == -1) {
            if (poolInfo[0][C_DROP_INFO_VALID] == 0) {
                finishTraceForParticle();
            }
        } else {
            // Unlike the stay trace, all 15 slots must read 0, including any not yet spawned,
            // which are 0 from resetEffectData. The first tick that passes sets -1, which also
            // stops further spawning.
            int j;
            for (j = 0; j < _info[C_EFFECT_INFO_NUM]; j++) {
                if (poolInfo[j][C_DROP_INFO_VALID] == 0) {
                } else {
                    break;
                }
            }
            if (j >= _info[C_EFFECT_INFO_NUM]) {
                _dropValidInx = -1;
                effectHandle();
            }
        }
    }

    private void paintAllScreenTraceStay(Graphics graphics) {
        for (int i = 0; i < _dropValidInx; i++) {
            if (_particleInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }
            Animation.getAnimation(_info[C_EFFECT_INFO_ELEMENT]).draw(graphics,
                    _particleInfo[i][C_DROP_INFO_X] >> 10, _particleInfo[i][C_DROP_INFO_Y] >> 10,
                    _info[C_EFFECT_INFO_ELEMENT_ACTION], _particleInfo[i][C_DROP_INFO_FRAME], 0);
        }
    }

    /**
     * Set when a right-side sword rain completes, and read only by paintForTraceWanJianEffect.
     * init does not clear it, so the landed swords keep being drawn until a caller uses the
     * setter.
     */
    private boolean openWanJianEffect;

    /**
     * The left-side counterpart of openWanJianEffect, with the same lifetime rules.
     */
    private boolean openXieJianEffect;

    public void setWanJianEffect(boolean tValue) {
        openWanJianEffect = tValue;
    }

    public void setXieJianEffect(boolean tValue) {
        openXieJianEffect = tValue;
    }

    /**
     * Pixel (x, y) landing spots for 23 swords. WAN_JIAN_X_OFFSET and WAN_JIAN_Y_OFFSET are added
     * to each, and the XIE_JIAN offsets are added on top for the left-side variant.
     */
    private static int[][] WAN_JIAN_POSITION = {
            {0x02, 0x68}, {0x0a, 0x61}, {0x12, 0x71},
            {0x12, 0x38}, {0x1b, 0x48}, {0x1b, 0x48},
            {0x1b, 0x48}, {0x1a, 0x48}, {0x23, 0x4e},
            {0x23, 0x67}, {0x2a, 0x30}, {0x23, 0x67},
            {0x32, 0x50}, {0x3a, 0x43}, {0x3b, 0x60},
            {0x42, 0x85}, {0x4a, 0x41}, {0x52, 0x34},
            {0x53, 0x50}, {0x62, 0x30}, {0x63, 0x59},
            {0x5a, 0x78}, {0x72, 0x50}
    };

    private static final int WAN_JIAN_X_OFFSET = 50;
    private static final int WAN_JIAN_Y_OFFSET = 10;
    /**
     * The left-side variant moves the whole landing grid 130 px further right and 50 px further
     * down.
     */
    private static final int XIE_JIAN_X_OFFSET = 130;
    private static final int XIE_JIAN_Y_OFFSET = 50;

    //万剑初始化
    private void initForTraceWanJian() {
        // Starts only the lead row, row 0, rising from 10 px right of the user at 50 px per tick.
        // Its FRAME and MAX_FRAME hold values that the painter passes in the argument position
        // other painters use for the action. NUM is set to 23, but the update and the painter use
        // WAN_JIAN_POSITION.length directly.
        _info[C_EFFECT_INFO_NUM] = WAN_JIAN_POSITION.length;
        _dropValidInx = 0;

        _info[C_EFFECT_INFO_ELEMENT] = 0x6b;
        _info[C_EFFECT_INFO_ELEMENT_ACTION] = 8;
        _particleInfo[0][C_DROP_INFO_VALID] = 1;
        _particleInfo[0][C_DROP_INFO_X] = _user._x + (10 << 10);
        _particleInfo[0][C_DROP_INFO_Y] = _user._y;

        _particleInfo[0][C_DROP_INFO_FRAME] = 4;
        _particleInfo[0][C_DROP_INFO_MAX_FRAME] = 7;
        _particleInfo[0][C_DROP_INFO_VY] = -(50 << 10);
    }

    /**
     * 更新万剑
     */
    private void updateForTraceWanJian() {
        int[][] poolInfo = _particleInfo;
        // Phase one: the lead rises until its y is above the top of the screen (below 0). It is
        // then hidden and rows 1 to 23 are spawned high above their landing spots, row i taking
        // spot i - 1.
        if (poolInfo[0][C_DROP_INFO_VALID] == 1) {
            if (poolInfo[0][C_DROP_INFO_Y] < 0) {
                poolInfo[0][C_DROP_INFO_VALID] = 0;
                for (int i = 1; i < WAN_JIAN_POSITION.length + 1; i++) {
                    _particleInfo[i][C_DROP_INFO_VALID] = 1;
                    // A user x above 160 px (163840) selects the plain offsets, and anything else
                    // selects the left-side grid. The same test is repeated in the falling phase,
                    // so the user's x must not cross 160 px while the effect runs.
                    if (_user._x > 163840) {
                        _particleInfo[i][C_DROP_INFO_X] = (WAN_JIAN_POSITION[i - 1][0] + WAN_JIAN_X_OFFSET) << 10;
                        // The shift binds after the additions, so the whole pixel sum becomes
                        // fixed point. Example with a random value of 0 for the first spot
                        // (0x02,0x68): y = -160 + 104 + 10 = -46 px, and the landing y is 114 px.
                        _particleInfo[i][C_DROP_INFO_Y] = -((Function.Random(24, true) * 15) + 160) + WAN_JIAN_POSITION[i - 1][1] + WAN_JIAN_Y_OFFSET << 10;
                    } else {
                        _particleInfo[i][C_DROP_INFO_X] = (WAN_JIAN_POSITION[i - 1][0] + WAN_JIAN_X_OFFSET + XIE_JIAN_X_OFFSET) << 10;
                        _particleInfo[i][C_DROP_INFO_Y] = -((Function.Random(24, true) * 15) + 160) + WAN_JIAN_POSITION[i - 1][1] + WAN_JIAN_Y_OFFSET + XIE_JIAN_Y_OFFSET << 10;

                    }
                    _particleInfo[i][C_DROP_INFO_FRAME] = 8;
                    _particleInfo[i][C_DROP_INFO_MAX_FRAME] = 10;
                    _particleInfo[i][C_DROP_INFO_VY] = (30 << 10);
                    _dropValidInx++;
                }
            } else {
                _particleInfo[0][C_DROP_INFO_Y] += poolInfo[0][C_DROP_INFO_VY];
                // On the lead's first move, its FRAME of 4 is raised to MAX_FRAME 7, so the lead
                // shows 7 for the rest of its climb.
                if (_particleInfo[0][C_DROP_INFO_FRAME] <= _particleInfo[0][C_DROP_INFO_MAX_FRAME]) {
                    _particleInfo[0][C_DROP_INFO_FRAME] = _particleInfo[0][C_DROP_INFO_MAX_FRAME];
                }
            }
        } else {
            for (int i = 1; i < WAN_JIAN_POSITION.length + 1; i++) {
                if (poolInfo[i][C_DROP_INFO_VALID] == 1) {
                    if (_user._x > 163840) {
                        // Example continued: a sword at -46 px heading for 114 moves to -16, 14,
                        // 44, 74, 104 and then 134, which is clamped to 114 with FRAME 9. On the
                        // next tick FRAME reaches 10, is held there, and the sword hides.
                        if (poolInfo[i][C_DROP_INFO_Y] < (WAN_JIAN_POSITION[i - 1][1] + WAN_JIAN_Y_OFFSET << 10)) {
                            _particleInfo[i][C_DROP_INFO_Y] += poolInfo[i][C_DROP_INFO_VY];
                        }

                        if (poolInfo[i][C_DROP_INFO_Y] >= (WAN_JIAN_POSITION[i - 1][1] + WAN_JIAN_Y_OFFSET << 10)) {
                            _particleInfo[i][C_DROP_INFO_Y] = (WAN_JIAN_POSITION[i - 1][1] + WAN_JIAN_Y_OFFSET << 10);
                            _particleInfo[i][C_DROP_INFO_FRAME]++;
                            if (_particleInfo[i][C_DROP_INFO_FRAME] >= _particleInfo[i][C_DROP_INFO_MAX_FRAME]) {
                                _particleInfo[i][C_DROP_INFO_FRAME] = _particleInfo[i][C_DROP_INFO_MAX_FRAME];
                                _particleInfo[i][C_DROP_INFO_VALID] = 0;
                            }
                        }
                    } else {
                        if (poolInfo[i][C_DROP_INFO_Y] < ((WAN_JIAN_POSITION[i - 1][1] + WAN_JIAN_Y_OFFSET + XIE_JIAN_Y_OFFSET) << 10)) {
                            _particleInfo[i][C_DROP_INFO_Y] += poolInfo[i][C_DROP_INFO_VY];
                        }
                        if (poolInfo[i][C_DROP_INFO_Y] >= ((WAN_JIAN_POSITION[i - 1][1] + WAN_JIAN_Y_OFFSET + XIE_JIAN_Y_OFFSET) << 10)) {
                            _particleInfo[i][C_DROP_INFO_Y] = ((WAN_JIAN_POSITION[i - 1][1] + WAN_JIAN_Y_OFFSET + XIE_JIAN_Y_OFFSET) << 10);
                            _particleInfo[i][C_DROP_INFO_FRAME]++;
                            if (_particleInfo[i][C_DROP_INFO_FRAME] >= _particleInfo[i][C_DROP_INFO_MAX_FRAME]) {
                                _particleInfo[i][C_DROP_INFO_FRAME] = _particleInfo[i][C_DROP_INFO_MAX_FRAME];
                                _particleInfo[i][C_DROP_INFO_VALID] = 0;
                            }
                        }
                    }

                }
            }
        }


        // Once the effect has applied, the trace finishes when row WAN_JIAN_POSITION.length - 1
        // reads 0.
        if (_dropValidInx == -1) {
            if (poolInfo[WAN_JIAN_POSITION.length - 1][C_DROP_INFO_VALID] == 0) {
                finishTraceForParticle();
            }
        } else {
            // All 24 rows, the lead plus 23 swords, must be hidden before the effect applies. The
            // side flag set at that point hands drawing over to paintForTraceWanJianEffect.
            int j;
            for (j = 0; j < WAN_JIAN_POSITION.length + 1; j++) {
                if (poolInfo[j][C_DROP_INFO_VALID] == 0) {
                } else {
                    break;
                }
            }
            if (j >= WAN_JIAN_POSITION.length + 1) {
                _dropValidInx = -1;
                effectHandle();
                if (_user._x > 163840) {
                    setWanJianEffect(true);
                } else {
                    setXieJianEffect(true);
                }
            }
        }
    }

    /**
     * 绘制万剑
     */
    private void paintForTraceWanJian(Graphics graphics) {
        // FRAME is passed in the action position with frame 0. After the lead hides, every sword
        // row is drawn whatever its VALID, until _dropValidInx becomes -1.
        if (_particleInfo[0][C_DROP_INFO_VALID] == 1) {
            Animation.getAnimation(_info[C_EFFECT_INFO_ELEMENT]).draw(graphics,
                    _particleInfo[0][C_DROP_INFO_X] >> 10, _particleInfo[0][C_DROP_INFO_Y] >> 10,
                    _particleInfo[0][C_DROP_INFO_FRAME], 0, 0);
        } else {
            for (int i = 1; i < WAN_JIAN_POSITION.length + 1; i++) {
                if (_dropValidInx == -1) {
                    break;
                }
                Animation.getAnimation(_info[C_EFFECT_INFO_ELEMENT]).draw(graphics,
                        _particleInfo[i][C_DROP_INFO_X] >> 10, _particleInfo[i][C_DROP_INFO_Y] >> 10,
                        _particleInfo[i][C_DROP_INFO_FRAME], 0, 0);
            }
        }
    }

    /**
     * 播放万剑的效果
     */
    public void paintForTraceWanJianEffect(Graphics graphics) {
        // Draws the landed swords as action 10, frame 0, at each landing spot in plain pixels, for
        // either or both sides whose flag is set. It does not check _active, so it keeps drawing
        // after the effect has ended.
        if (openWanJianEffect) {
            for (int i = 0; i < WAN_JIAN_POSITION.length; i++) {
                Animation.getAnimation(0x6b).draw(graphics, WAN_JIAN_POSITION[i][0] + WAN_JIAN_X_OFFSET, WAN_JIAN_POSITION[i][1] + WAN_JIAN_Y_OFFSET, 10, 0, 0);
            }
        }
        if (openXieJianEffect) {
            for (int i = 0; i < WAN_JIAN_POSITION.length; i++) {
                Animation.getAnimation(0x6b).draw(graphics, WAN_JIAN_POSITION[i][0] + WAN_JIAN_X_OFFSET + XIE_JIAN_X_OFFSET, WAN_JIAN_POSITION[i][1] + WAN_JIAN_Y_OFFSET + XIE_JIAN_Y_OFFSET, 10, 0, 0);
            }
        }
    }

    /**
     * Per-phase on flags for the multi-phase traces (first, middle and last part). resetEffectData
     * does not clear them; resetEffectState does. The TianJian and JianShen painters draw only the
     * phases whose flag is set.
     */
    private boolean[] _effectSign = new boolean[3];
    /**
     * Number of rows in use for each phase of _particleInfom. Update and paint loops stop at this
     * count, not at MAX_MEMBER_NUMBER.
     */
    private int[] _effectMaxNumber = new int[3];
    public static final int EFFECT_PART_SIZE = 3;
    public static final int FIRST_EFFECT_PART = 0;
    public static final int MIDDLE_EFFECT_PART = 1;
    public static final int LAST_EFFECT_PART = 2;
    public static final int MAX_MEMBER_NUMBER = 100;
    /**
     * Release front for JianShen: a row turns on once its index is below this counter plus a tenth
     * of the row count.
     */
    private int _effectCounter;
    private int _effectState;
    /**
     * Three phases, up to 100 rows each, with 14 columns following the C_DROP_INFO_* indices. Used
     * by TianJian and JianShen.
     */
    private int[][][] _particleInfom = new int[EFFECT_PART_SIZE][MAX_MEMBER_NUMBER][C_DROP_INFO_SIZE];

    //重置效果状态
    private void resetEffectState() {
        // Clears the phase flags, the JianShen counter, the spawn counter and every cell of
        // _particleInfom. The multi-phase trace inits call it because resetEffectData does not
        // touch these.
        for (int i = 0; i < _effectSign.length; i++) {
            _effectSign[i] = false;
        }
        _effectCounter = 0;
        _dropValidInx = 0;
        for (int i = 0; i < _particleInfom.length; i++) {
            for (int j = 0; j < _particleInfom[i].length; j++) {
                for (int k = 0; k < _particleInfom[i][k].length; k++) {
                    _particleInfom[i][j][k] = 0;
                }
            }
        }
    }

    /**
     * Sets up three phases. Ten scatter particles converge on the start point; a stationary sword
     * sits at the start point while they do; then a sword flies along a 240-px vector at angle 150
     * (mirrored for the left side) over 5 ticks. The start point is (240,150) px for a user right
     * of 160 px, otherwise (80,60).
     */
    private void initForTraceTianJian() {
        resetEffectState();
        if (_user._x > 163840) {
            _info[C_EFFECT_INFO_START_X] = 240;
            _info[C_EFFECT_INFO_START_Y] = 150;
        } else {
            _info[C_EFFECT_INFO_START_X] = 80;
            _info[C_EFFECT_INFO_START_Y] = 80 - 20;
        }
        _info[C_EFFECT_INFO_ELEMENT] = 0x6b;
        _info[C_EFFECT_INFO_ELEMENT_ACTION] = 3;
        _effectMaxNumber[FIRST_EFFECT_PART] = 5 * 2;
        //剑散开
        for (int i = 0; i < _effectMaxNumber[FIRST_EFFECT_PART]; i++) {
            int rVX = 0;
            // Even rows use angle 210 and odd rows angle 60. The radius grows by 30 px every pair:
            // rows 0 and 1 get 30 px, rows 8 and 9 get 150 px. The stay grows the same way, from 4
            // to 20 ticks.
            int rNum = i % 2 > 0 ? 60 : 210;
            rVX = (30 * (i / 2 + 1) << 10) * Function.cos(rNum) / 1024;
            int rVY = (30 * (i / 2 + 1) << 10) * Function.sin(rNum) / 1024;
            _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_VALID] = 1;
            _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_X] = rVX
                    + (_info[C_EFFECT_INFO_START_X] << 10);
            _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_Y] = -rVY
                    + (_info[C_EFFECT_INFO_START_Y] << 10);
            _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_STAY_TIME] = 4 * (i / 2 + 1);
            // The velocity is the offset divided by the stay, pointing back toward the start
            // point. The update decrements before it moves, so a row with stay 4 moves 3 times and
            // stops one quarter of its offset from the start.
            _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_VX] = -rVX
                    / _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_STAY_TIME];
            _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_VY] = rVY
                    / _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_STAY_TIME];
            _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_FRAME] = 0;
        }

        //天剑
        _effectMaxNumber[MIDDLE_EFFECT_PART] = 1;
        for (int i = 0; i < _effectMaxNumber[MIDDLE_EFFECT_PART]; i++) {
            _particleInfom[MIDDLE_EFFECT_PART][i][C_DROP_INFO_VALID] = 1;
            _particleInfom[MIDDLE_EFFECT_PART][i][C_DROP_INFO_X] = _info[C_EFFECT_INFO_START_X]
                    << 10;
            _particleInfom[MIDDLE_EFFECT_PART][i][C_DROP_INFO_Y] = _info[C_EFFECT_INFO_START_Y]
                    << 10;
            _particleInfom[MIDDLE_EFFECT_PART][i][C_DROP_INFO_VX] = 0;
            _particleInfom[MIDDLE_EFFECT_PART][i][C_DROP_INFO_VY] = 0;
            _particleInfom[MIDDLE_EFFECT_PART][i][C_DROP_INFO_FRAME] = 0;
        }


        //天剑移动
        _effectMaxNumber[LAST_EFFECT_PART] = 1;
        for (int i = 0; i < _effectMaxNumber[LAST_EFFECT_PART]; i++) {
            // The 240-px vector at angle 150, computed once. It is split over the 5-tick stay
            // below and negated for the left side.
            int rVX = 240 * 1024 * Function.cos(150) / 1024;
            int rVY = 240 * 1024 * Function.sin(150) / 1024;
            _particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_VALID] = 1;
            _particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_STAY_TIME] = 5;
            _particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_X] = _info[C_EFFECT_INFO_START_X]
                    << 10;
            _particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_Y] = _info[C_EFFECT_INFO_START_Y]
                    << 10;
            if (_user._x > 163840) {
                _particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_VX] = rVX
                        / _particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_STAY_TIME];
                _particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_VY] = -rVY
                        / _particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_STAY_TIME];
            } else {
                _particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_VX] = -rVX
                        / _particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_STAY_TIME];
                _particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_VY] = rVY
                        / _particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_STAY_TIME];
            }
            _particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_FRAME] = 0;
        }

        // Only the scatter phase starts on; the middle and last phases are switched on by the
        // update.
        _effectSign[FIRST_EFFECT_PART] = true;
    }

    /**
     * 天剑效果的更新
     */
    private void updateForTraceTianJian() {
        // Scatter rows count down and move. When row 0 ends, the middle sword appears. When the
        // last row ends (row 9, which has the longest stay of 20), the middle sword is hidden and
        // the flying sword starts. Once every scatter row is hidden, the first phase switches off.
        if (_effectSign[FIRST_EFFECT_PART]) {
            for (int i = 0; i < _effectMaxNumber[FIRST_EFFECT_PART]; i++) {
                if (_particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_VALID] != 1) {
                    continue;
                }
                _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_STAY_TIME]--;
                if (_particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_STAY_TIME] > 0) {
                    _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_X] += _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_VX];
                    _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_Y] += _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_VY];
                } else {
                    _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_VALID] = 0;
                    if (i == 0) {
                        _effectSign[MIDDLE_EFFECT_PART] = true;
                    }
                    if (i == _effectMaxNumber[FIRST_EFFECT_PART] - 1) {
                        _effectSign[MIDDLE_EFFECT_PART] = false;
                        _effectSign[LAST_EFFECT_PART] = true;
                    }
                }
            }
            int j;
            for (j = 0; j < _effectMaxNumber[FIRST_EFFECT_PART]; j++) {
                if (_particleInfom[FIRST_EFFECT_PART][j][C_DROP_INFO_VALID] <= 0) {
                } else {
                    break;
                }
            }
            if (j >= _effectMaxNumber[FIRST_EFFECT_PART]) {
                _effectSign[FIRST_EFFECT_PART] = false;
            }
        }

        // The flying sword moves 4 times over its stay of 5 and then hides. That applies the
        // effect, and the following tick finishes. The middle phase has no update, so its sword
        // never moves.
        if (_effectSign[LAST_EFFECT_PART]) {
            for (int i = 0; i < _effectMaxNumber[LAST_EFFECT_PART]; i++) {
                if (_particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_VALID] != 1) {
                    continue;
                }
                _particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_STAY_TIME]--;
                if (_particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_STAY_TIME] > 0) {
                    _particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_X] +=
                            _particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_VX];
                    _particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_Y] +=
                            _particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_VY];
                } else {
                    _particleInfom[LAST_EFFECT_PART][i][C_DROP_INFO_VALID] = 0;
                }
            }

            if (_dropValidInx == -1) {
                finishTraceForParticle();
            } else {
                int j;
                for (j = 0; j < _effectMaxNumber[LAST_EFFECT_PART]; j++) {
                    if (_particleInfom[LAST_EFFECT_PART][j][C_DROP_INFO_VALID] == 0) {
                    } else {
                        break;
                    }
                }
                if (j >= _effectMaxNumber[LAST_EFFECT_PART]) {
                    _dropValidInx = -1;
                    effectHandle();
                }
            }
        }
    }

    /**
     * 绘制天剑效果
     */
    private void paintForTraceTianJian(Graphics graphics) {
        // Draws every active phase with the same action. For a user at or left of x 160 px, the
        // top two bits are ORed into the action argument that Animation.draw receives.
        for (int i = 0; i < _particleInfom.length; i++) {
            if (!_effectSign[i]) {
                continue;
            }
            for (int j = 0; j < _effectMaxNumber[i]; j++) {
                if (_particleInfom[i][j][C_DROP_INFO_VALID] > 0) {
                    Animation ani = Animation.getAnimation(_info[C_EFFECT_INFO_ELEMENT]);
                    int px = _particleInfom[i][j][C_DROP_INFO_X] >> 10;
                    int py = _particleInfom[i][j][C_DROP_INFO_Y] >> 10;
                    if (_user._x > 163840) {
                        ani.draw(graphics, px, py,
                                _info[C_EFFECT_INFO_ELEMENT_ACTION], _particleInfom[i][j][C_DROP_INFO_FRAME], 0);
                    } else {
                        ani.draw(graphics, px, py,
                                _info[C_EFFECT_INFO_ELEMENT_ACTION] | 0x80000000 | 0x40000000,
                                _particleInfom[i][j][C_DROP_INFO_FRAME], 0);
                    }
                }
            }
        }
    }

    /**
     * Prepares 100 rows in phase 0, each at the start point plus random x and y offsets. The start
     * point is (213,150) px for a user right of 160 px, otherwise (80,80). Each row has a stay of
     * 25, action 13 and a random start frame, and all start hidden for the update to release.
     */
    private void initForTraceJianShen() {
        resetEffectState();
        if (_user._x > 163840) {
            _info[C_EFFECT_INFO_START_X] = 213;
            _info[C_EFFECT_INFO_START_Y] = 150;
        } else {
            _info[C_EFFECT_INFO_START_X] = 80;
            _info[C_EFFECT_INFO_START_Y] = 80;
        }
        _info[C_EFFECT_INFO_ELEMENT] = 0x6b;
        _info[C_EFFECT_INFO_ELEMENT_ACTION] = 13;
        _effectMaxNumber[FIRST_EFFECT_PART] = MAX_MEMBER_NUMBER;
        for (int i = 0; i < _effectMaxNumber[FIRST_EFFECT_PART]; i++) {
            _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_VALID] = 0;
            _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_X] = (_info[C_EFFECT_INFO_START_X]
                    + Function.Random(60, false)) << 10;
            _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_Y] = (_info[C_EFFECT_INFO_START_Y]
                    + Function.Random(30, false)) << 10;
            _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_STAY_TIME] = 25;
            _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_VX] = 0;
            _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_VY] = 0;
            _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_ACTION] = 13;
            _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_MAX_FRAME] = Animation.getAnimation(
                    _info[C_EFFECT_INFO_ELEMENT]).getActFrmNum(_particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_ACTION]);
            _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_FRAME] = Function.Random(
                    _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_MAX_FRAME], true);
        }

        _effectSign[FIRST_EFFECT_PART] = true;
    }

    /***
     * 更新剑身
     */
    private void updateForTraceJianShen() {
        // Release example with 100 rows, where a tenth is 10: the first tick allows rows 0 to 9,
        // the next rows 0 to 19, and so on while _effectCounter grows 0, 10, ..., 100. The test
        // also holds for every lower row, so finished rows are turned back on each tick, but their
        // stay is already at 0 or below and this same pass hides them again.
        for (int i = 0; i < _effectMaxNumber[FIRST_EFFECT_PART]; i++) {
            if (i - _effectCounter < (_effectMaxNumber[FIRST_EFFECT_PART] / 10)) {
                _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_VALID] = 1;
            }
            if (_particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_VALID] != 1) {
                continue;
            }
            _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_STAY_TIME]--;
            if (_particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_STAY_TIME] > 0) {
                // At stay 3, a row takes one third of a 240-px vector at angle 150 (mirrored for
                // the left side) as its velocity. It moves at stays 3, 2 and 1, covering the whole
                // vector, and hides at 0.
                if (_particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_STAY_TIME] == 3) {
                    int rVX = 0, rVY = 0;
                    if (_user._x > 163840) {
                        rVX = (240 * 1024 * Function.cos(150) / 1024) / 3;
                        rVY = -(240 * 1024 * Function.sin(150) / 1024) / 3;
                    } else {
                        rVX = -(240 * 1024 * Function.cos(150) / 1024) / 3;
                        rVY = (240 * 1024 * Function.sin(150) / 1024) / 3;
                    }
                    _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_VX] = rVX;
                    _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_VY] = rVY;
                }
                _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_X] += _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_VX];
                _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_Y] += _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_VY];
                // The frame loops back to 0 instead of ending the row; the stay alone decides when
                // the row hides.
                _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_FRAME]++;
                if (_particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_FRAME] >= _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_MAX_FRAME]) {
                    _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_FRAME] = 0;
                }
            } else {
                _particleInfom[FIRST_EFFECT_PART][i][C_DROP_INFO_VALID] = 0;
            }
        }

        if (_effectCounter < _effectMaxNumber[FIRST_EFFECT_PART]) {
            _effectCounter += _effectMaxNumber[FIRST_EFFECT_PART] / 10;
        }
        // The effect applies once every row is hidden at the end of a pass. That can only happen
        // after the last batch has run its 25 ticks, and the next update finishes.
        if (_dropValidInx != -1) {
            int j;
            for (j = 0; j < _effectMaxNumber[FIRST_EFFECT_PART]; j++) {
                if (_particleInfom[FIRST_EFFECT_PART][j][C_DROP_INFO_VALID] == 0) {
                } else {
                    break;
                }
            }
            if (j >= _effectMaxNumber[FIRST_EFFECT_PART]) {
                _dropValidInx = -1;
                effectHandle();
            }
        } else {
            finishTraceForParticle();
        }
    }

    /**
     * 绘制剑身
     */
    private void paintForTraceJianShen(Graphics graphics) {
        // Same drawing rule as TianJian, except that each row supplies its own action. The top-bit
        // OR again applies to users at or left of x 160 px.
        for (int i = 0; i < _particleInfom.length; i++) {
            if (!_effectSign[i]) {
                continue;
            }
            for (int j = 0; j < _effectMaxNumber[i]; j++) {
                if (_particleInfom[i][j][C_DROP_INFO_VALID] > 0) {
                    Animation ani = Animation.getAnimation(_info[C_EFFECT_INFO_ELEMENT]);
                    int px = _particleInfom[i][j][C_DROP_INFO_X] >> 10;
                    int py = _particleInfom[i][j][C_DROP_INFO_Y] >> 10;
                    if (_user._x > 163840) {
                        ani.draw(graphics, px, py,
                                _particleInfom[i][j][C_DROP_INFO_ACTION],
                                _particleInfom[i][j][C_DROP_INFO_FRAME], 0);
                    } else {
                        ani.draw(graphics, px, py,
                                _particleInfom[i][j][C_DROP_INFO_ACTION] | 0x80000000 | 0x40000000,
                                _particleInfom[i][j][C_DROP_INFO_FRAME], 0);
                    }
                }
            }
        }
    }

    /**
     * Creates 60 sparks per non-null target, each starting 60 px above that target's fixed-point
     * position with a random x offset. Each has a random upward speed, gravity AY of 1024 (1 px
     * per tick per tick) and a random lifetime in BASIC_NUMBER. Rows map to targets as i / 60.
     */
    private void initTraceThrowUp() {
        _info[C_EFFECT_INFO_NUM] = 0;
        for (int i = 0; i < _target.length; i++) {
            if (_target[i] == null) {
                continue;
            }
            _info[C_EFFECT_INFO_NUM] += 60;
        }

        _dropValidInx = 0;

        _info[C_EFFECT_INFO_ELEMENT] = _effectInfo[7];
        _info[C_EFFECT_INFO_ELEMENT_ACTION] = _effectInfo[8];

        _dropInfoValidNum = 0;

        Function.resetRandom();
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _dropInfo[i][C_DROP_INFO_VALID] = 1;
            _dropInfo[i][C_DROP_INFO_STAY_TIME] = 0;
            _dropInfo[i][C_DROP_INFO_X] = _target[i / 60]._x + (Function.Random(12, false) << 10);
            _dropInfo[i][C_DROP_INFO_Y] = _target[i / 60]._y - (60 << 10);
            _dropInfo[i][C_DROP_INFO_DST_Y] = 0;
            // VY is negative, so sparks rise first; AY then slows and reverses them.
            _dropInfo[i][C_DROP_INFO_VY] = -(Function.Random(6, true) << 10);
            _dropInfo[i][C_DROP_INFO_AY] = 1024;
            _dropInfo[i][C_DROP_INFO_FRAME] = 0;
            _dropInfo[i][C_DROP_INFO_BASIC_NUMBER] = Function.Random(15, true);


            _dropInfoValidNum++;
        }
        // NUM is set back to 0 because the update and the painter use _dropInfoValidNum as their
        // count.
        _info[C_EFFECT_INFO_NUM] = 0;
    }

    /**
     * Each live spark counts down its lifetime and moves under gravity. On the tick its lifetime
     * reaches 0 it is hidden, but it is still moved once.
     */
    private void updateTraceThrowUp() {
        for (int i = 0; i < _dropInfoValidNum; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }

            _dropInfo[i][C_DROP_INFO_BASIC_NUMBER]--;
            if (_dropInfo[i][C_DROP_INFO_BASIC_NUMBER] <= 0) {
                _dropInfo[i][C_DROP_INFO_VALID] = 0;
            }

            _dropInfo[i][C_DROP_INFO_VY] += _dropInfo[i][C_DROP_INFO_AY];
            _dropInfo[i][C_DROP_INFO_X] += _dropInfo[i][C_DROP_INFO_VX];
            _dropInfo[i][C_DROP_INFO_Y] += _dropInfo[i][C_DROP_INFO_VY];
        }

        // The effect applies when every spark is hidden. After that, finishing waits on row 0,
        // which is already hidden by then, so the trace ends on the next tick.
        if (_dropValidInx != -1) {
            int j;
            for (j = 0; j < _dropInfoValidNum; j++) {
                if (_dropInfo[j][C_DROP_INFO_VALID] == 0) {
                } else {
                    break;
                }
            }

            if (j >= _dropInfoValidNum) {
                _dropValidInx = -1;
                effectHandle();
            }
        } else {
            if (_dropInfo[0][C_DROP_INFO_VALID] == 0) {
                finishTraceForParticle();
            }
        }
    }

    /**
     * Picks a new action from LIGHT_POINT for each spark on every draw, so a spark's action can
     * change from frame to frame.
     */
    private void paintTraceThrowUp(Graphics graphics) {
        for (int i = 0; i < _dropInfoValidNum; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }

            Animation.getAnimation(_info[C_EFFECT_INFO_ELEMENT]).draw(graphics, _dropInfo[i][C_DROP_INFO_X] >> 10,
                    _dropInfo[i][C_DROP_INFO_Y] >> 10, LIGHT_POINT[Function.Random(LIGHT_POINT.length, true)], _dropInfo[i][C_DROP_INFO_FRAME],
                    _info[C_EFFECT_INFO_PANEL]);
        }
    }

    /**
     * Creates 100 hidden particles on a 10-px grid starting at (66,120) px. The update releases
     * them five at a time.
     */
    private void initTraceToStar() {
        _info[C_EFFECT_INFO_NUM] = 100;

        _dropValidInx = 0;
        _dropValidNum = 0;

        _dropInfoValidNum = 0;

        Function.resetRandom();
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _dropInfo[i][C_DROP_INFO_VALID] = 0;

            _dropInfo[i][C_DROP_INFO_X] = (66 + 10 * Function.Random(10, false)) << 10;
            _dropInfo[i][C_DROP_INFO_Y] = (120 + 10 * Function.Random(5, false)) << 10;
            _dropInfo[i][C_DROP_INFO_ANI] = _effectInfo[7];
            _dropInfo[i][C_DROP_INFO_ACTION] = _effectInfo[8];
        }
    }

    private void undateTraceStar() {
        // v0 is 240 px times sin 45, in fixed point. A newly released particle is shifted v0 right
        // and v0 up, then moves back toward its grid point by v0/5 per tick. Its stay of 5 allows
        // 4 moves, leaving it v0/5 short of the grid point.
        int v0 = 245760 * Function.sin(45) / 1024;
        _dropInfoValidNum += 5;
        if (_dropInfoValidNum > _info[C_EFFECT_INFO_NUM]) {
            _dropInfoValidNum = _info[C_EFFECT_INFO_NUM];
        }
        for (int i = _dropValidNum; i < _dropInfoValidNum; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                _dropInfo[i][C_DROP_INFO_VALID] = 1;
                _dropInfo[i][C_DROP_INFO_STAY_TIME] = 5;

                _dropInfo[i][C_DROP_INFO_X] += v0;
                _dropInfo[i][C_DROP_INFO_Y] -= v0;

                _dropInfo[i][C_DROP_INFO_VX] = -v0 / _dropInfo[i][C_DROP_INFO_STAY_TIME];
                _dropInfo[i][C_DROP_INFO_VY] = v0 / _dropInfo[i][C_DROP_INFO_STAY_TIME];
                _dropInfo[i][C_DROP_INFO_FRAME] = 0;
                _dropInfo[i][C_DROP_INFO_MAX_FRAME] = Animation.getAnimation(
                        _dropInfo[i][C_DROP_INFO_ANI]).getActFrmNum(
                        _dropInfo[i][C_DROP_INFO_ACTION]);
            }
        }


        for (int i = _dropValidNum; i < _dropInfoValidNum; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }

            _dropInfo[i][C_DROP_INFO_STAY_TIME]--;
            // When the stay runs out, the particle stops and plays action 2 once, its stay set to
            // that action's frame count. When that ends it hides and the lower bound _dropValidNum
            // rises by one, so later loops start past it.
            if (_dropInfo[i][C_DROP_INFO_STAY_TIME] <= 0) { //结束
                if (_dropInfo[i][C_DROP_INFO_ACTION] != 2) {
                    _dropInfo[i][C_DROP_INFO_VX] = 0;
                    _dropInfo[i][C_DROP_INFO_VY] = 0;
                    _dropInfo[i][C_DROP_INFO_ACTION] = 2; //结束

                    _dropInfo[i][C_DROP_INFO_FRAME] = 0;
                    _dropInfo[i][C_DROP_INFO_STAY_TIME] = Animation.getAnimation(
                            _dropInfo[i][C_DROP_INFO_ANI]).getActFrmNum(
                            _dropInfo[i][C_DROP_INFO_ACTION]);
                    _dropInfo[i][C_DROP_INFO_MAX_FRAME] = Animation.getAnimation(
                            _dropInfo[i][C_DROP_INFO_ANI]).getActFrmNum(
                            _dropInfo[i][C_DROP_INFO_ACTION]);
                } else {
                    _dropInfo[i][C_DROP_INFO_VALID] = 0;
                    _dropValidNum++;
                }
            } else {
                _dropInfo[i][C_DROP_INFO_X] += _dropInfo[i][C_DROP_INFO_VX];
                _dropInfo[i][C_DROP_INFO_Y] += _dropInfo[i][C_DROP_INFO_VY];

                _dropInfo[i][C_DROP_INFO_FRAME]++;
                if (_dropInfo[i][C_DROP_INFO_FRAME] >= _dropInfo[i][C_DROP_INFO_MAX_FRAME]) {
                    _dropInfo[i][C_DROP_INFO_FRAME] = 0;
                }
            }
        }

        // The effect applies once all 100 rows read 0, which requires every particle to have been
        // released and to have played action 2 through.
        if (_dropValidInx != -1) {
            int j;
            for (j = 0; j < _info[C_EFFECT_INFO_NUM]; j++) {
                if (_dropInfo[j][C_DROP_INFO_VALID] == 0) {
                } else {
                    break;
                }
            }
            if (j >= _info[C_EFFECT_INFO_NUM]) {
                _dropValidInx = -1;
                effectHandle();
            }
        } else {
            finishTraceForParticle();
        }
    }

    private void paintTraceStar(Graphics graphics) {
        for (int i = 0; i < _dropInfoValidNum; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }

            Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(
                    graphics, _dropInfo[i][C_DROP_INFO_X] >> 10,
                    _dropInfo[i][C_DROP_INFO_Y] >> 10, _dropInfo[i][C_DROP_INFO_ACTION],
                    _dropInfo[i][C_DROP_INFO_FRAME], _info[C_EFFECT_INFO_PANEL]);
        }
    }

    /**
     * Creates nine hidden images on a diagonal, x = 146 + 12i and y = 165 - 8i px, so row 0 sits
     * at (146,165) and row 8 at (242,101). All share the effect animation and its frame count.
     */
    private void initTraceShadow() {
        resetEffectState();
        _info[C_EFFECT_INFO_NUM] = 9;

        _dropValidInx = 0;
        _dropValidNum = 0;

        _dropInfoValidNum = 0;

        Function.resetRandom();
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _dropInfo[i][C_DROP_INFO_VALID] = 0;

            _dropInfo[i][C_DROP_INFO_X] = (146 + 12 * i) << 10;
            _dropInfo[i][C_DROP_INFO_Y] = (165 - 8 * i) << 10;

            _dropInfo[i][C_DROP_INFO_ANI] = _effectInfo[7];
            _dropInfo[i][C_DROP_INFO_ACTION] = _effectInfo[8];

            _dropInfo[i][C_DROP_INFO_FRAME] = 0;
            _dropInfo[i][C_DROP_INFO_MAX_FRAME] = Animation.getAnimation(
                    _dropInfo[i][C_DROP_INFO_ANI]).getActFrmNum(
                    _dropInfo[i][C_DROP_INFO_ACTION]);
        }

        _effectSign[FIRST_EFFECT_PART] = true;
    }

    private void updateTraceShadow() {
        // Phase one reveals one more image per tick. The test reads the newest slot before this
        // tick's marking loop, so the ninth image is marked on one tick and the switch to phase
        // two happens on the next, which also resets the count to 0.
        if (_effectSign[FIRST_EFFECT_PART]) {
            _dropInfoValidNum++;
            if (_dropInfoValidNum > _info[C_EFFECT_INFO_NUM]) {
                _dropInfoValidNum = _info[C_EFFECT_INFO_NUM];
            }
            if (_dropInfo[_dropInfoValidNum - 1][C_DROP_INFO_VALID] == 1) {
                _effectSign[FIRST_EFFECT_PART] = false;
                _effectSign[MIDDLE_EFFECT_PART] = true;
                _dropInfoValidNum = 0;
            }
            for (int i = 0; i < _dropInfoValidNum; i++) {
                if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                    _dropInfo[i][C_DROP_INFO_VALID] = 1;
                }
            }
        }

        // Phase two counts up again by one per tick and moves every counted image on by one frame,
        // holding each on its last frame. When the newest counted image reaches its last frame,
        // phase three begins.
        if (_effectSign[MIDDLE_EFFECT_PART]) {
            _dropInfoValidNum++;
            if (_dropInfoValidNum > _info[C_EFFECT_INFO_NUM]) {
                _dropInfoValidNum = _info[C_EFFECT_INFO_NUM];
            }
            if (_dropInfo[_dropInfoValidNum - 1][C_DROP_INFO_FRAME] == _dropInfo[_dropInfoValidNum - 1][C_DROP_INFO_MAX_FRAME] - 1) {
                _effectSign[MIDDLE_EFFECT_PART] = false;
                _effectSign[LAST_EFFECT_PART] = true;
            }
            for (int i = 0; i < _dropInfoValidNum; i++) {
                _dropInfo[i][C_DROP_INFO_FRAME]++;
                if (_dropInfo[i][C_DROP_INFO_FRAME] >= _dropInfo[i][C_DROP_INFO_MAX_FRAME]) {
                    _dropInfo[i][C_DROP_INFO_FRAME] = _dropInfo[i][C_DROP_INFO_MAX_FRAME] - 1;
                }
            }
        }

        // Phase three applies the effect on its first tick and finishes on the next.
        if (_effectSign[LAST_EFFECT_PART]) {
            if (_dropValidInx != -1) {
                _dropValidInx = -1;
                effectHandle();
            } else {
                finishTraceForParticle();
            }
        }
    }

    private void paintTraceShadow(Graphics graphics) {
        // Draws from the highest row down to 0, so lower rows are painted last and appear on top.
        // The loop starts at index NUM, a row this trace never marks valid.
        for (int i = _info[C_EFFECT_INFO_NUM]; i >= 0; i--) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }
            Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(graphics,
                    _dropInfo[i][C_DROP_INFO_X] >> 10, _dropInfo[i][C_DROP_INFO_Y] >> 10,
                    _dropInfo[i][C_DROP_INFO_ACTION], _dropInfo[i][C_DROP_INFO_FRAME], 0);
        }
    }


    /**
     * Creates six images in a column at x 240 px, with y = 150 - 40i running from 150 up to -50
     * px. Each moves along a 120-px vector at angle 150, one twentieth per tick.
     */
    private void initTraceNan() {
        _info[C_EFFECT_INFO_NUM] = 6;

        _dropValidInx = 0;
        _dropValidNum = 0;

        _dropInfoValidNum = 0;

        int rx = 120 * 1024 * Function.cos(150) / 1024;
        int ry = 120 * 1024 * Function.sin(150) / 1024;
        int i;
        for (i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _dropInfo[i][C_DROP_INFO_VALID] = 1;
            _dropInfo[i][C_DROP_INFO_X] = 240 << 10;
            _dropInfo[i][C_DROP_INFO_Y] = (150 - 40 * i) << 10;
            _dropInfo[i][C_DROP_INFO_STAY_TIME] = 20;
            _dropInfo[i][C_DROP_INFO_VX] = rx
                    / _dropInfo[i][C_DROP_INFO_STAY_TIME];
            _dropInfo[i][C_DROP_INFO_VY] = -ry
                    / _dropInfo[i][C_DROP_INFO_STAY_TIME];
            _dropInfo[i][C_DROP_INFO_ANI] = _effectInfo[7];
            _dropInfo[i][C_DROP_INFO_ACTION] = _effectInfo[8];
            _dropInfo[i][C_DROP_INFO_FRAME] = 0;
            _dropInfo[i][C_DROP_INFO_MAX_FRAME] = Animation.getAnimation(
                    _dropInfo[i][C_DROP_INFO_ANI]).getActFrmNum(
                    _dropInfo[i][C_DROP_INFO_ACTION]);
        }
    }

    private void updateTraceNan() {
        //进行图片的相关更新
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] == 0) {
                continue;
            }

            // Decrement first: with stay 20, an image moves on 19 ticks and hides on the 20th,
            // ending one twentieth short of the full vector.
            _dropInfo[i][C_DROP_INFO_STAY_TIME]--;
            if (_dropInfo[i][C_DROP_INFO_STAY_TIME] > 0) {
                _dropInfo[i][C_DROP_INFO_FRAME]++;
                if (_dropInfo[i][C_DROP_INFO_FRAME] >= _dropInfo[i][C_DROP_INFO_MAX_FRAME]) {
                    _dropInfo[i][C_DROP_INFO_FRAME] = 0;
                }
                _dropInfo[i][C_DROP_INFO_X] += _dropInfo[i][C_DROP_INFO_VX];
                _dropInfo[i][C_DROP_INFO_Y] += _dropInfo[i][C_DROP_INFO_VY];
            } else {
                _dropInfo[i][C_DROP_INFO_VALID] = 0;
            }
        }

        if (_dropValidInx != -1) {
            int j;
            for (j = 0; j < _info[C_EFFECT_INFO_NUM]; j++) {
                if (_dropInfo[j][C_DROP_INFO_VALID] == 0) {
                } else {
                    break;
                }
            }
            if (j >= _info[C_EFFECT_INFO_NUM]) {
                _dropValidInx = -1;
                effectHandle();
            }
        } else {
            finishTraceForParticle();
        }
    }

    private void paintTraceNan(Graphics graphics) {
        // Same reverse order as the shadow painter, starting at row NUM, which stays hidden.
        for (int i = _info[C_EFFECT_INFO_NUM]; i >= 0; i--) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }
            Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(graphics,
                    _dropInfo[i][C_DROP_INFO_X] >> 10, _dropInfo[i][C_DROP_INFO_Y] >> 10,
                    _dropInfo[i][C_DROP_INFO_ACTION], _dropInfo[i][C_DROP_INFO_FRAME], 0);
        }
    }

    /**
     * Per-slot data for the electric ring: start angle in degrees, degrees subtracted per tick,
     * and radius in pixels. Slots 0 and 1 form a pair at 20 px turning 30 degrees a tick. Slots 2
     * to 5 form a ring of four at 50 px turning 20 degrees. Slots 6 to 11 form a ring of six at 80
     * px turning 10 degrees.
     */
    private int[] arrayNumber = {0, 180, 0, 90, 180, 270, 0, 60, 120, 180, 240, 300};
    private int[] arrayAngle = {30, 30, 20, 20, 20, 20, 10, 10, 10, 10, 10, 10};
    private int[] arraySpace = {20, 20, 50, 50, 50, 50, 80, 80, 80, 80, 80, 80};

    /**
     * Row 12 (index NUM) is the centre. It moves along one third of a 240-px vector at angle 150
     * over a stay of 50, starting from (200,60) px for a user right of 160 px or from (160,10)
     * otherwise, with the direction mirrored. Rows 0 to 11 sit on circles around it, taken from
     * the arrays above.
     */
    private void initTraceElect() {
        _info[C_EFFECT_INFO_NUM] = 12;
        _dropValidInx = 0;
        _dropValidNum = 0;
        _dropInfoValidNum = 0;
        int rx, ry, ws, wy;
        rx = 240 * 1024 * Function.cos(150) / 1024 / 3;
        ry = 240 * 1024 * Function.sin(150) / 1024 / 3;
        if (_user._x > 163840) {
            ws = 200;
            wy = 60;
        } else {
            ws = 160;
            wy = 10;
        }
        _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_VALID] = 1;
        _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_ANI] = _effectInfo[7];
        _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_ACTION] = _effectInfo[8];
        _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_STAY_TIME] = 50;
        if (_user._x > 163840) {
            _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_X] = (ws) << 10;
            _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_Y] = (wy) << 10;
            _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_VX] = rx
                    / _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_STAY_TIME];
            _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_VY] = -ry
                    / _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_STAY_TIME];
        } else {
            _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_X] = (ws) << 10;
            _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_Y] = (wy) << 10;
            _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_VX] = -rx
                    / _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_STAY_TIME];
            _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_VY] = ry
                    / _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_STAY_TIME];
        }

        _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_FRAME] = 0;
        _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_MAX_FRAME] = Animation
                .getAnimation(_dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_ANI]).getActFrmNum(
                        _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_ACTION]);
        int i;
        for (i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _dropInfo[i][C_DROP_INFO_BASIC_NUMBER] = arrayNumber[i];
            _dropInfo[i][C_DROP_INFO_VALID] = 1;
            // Subtracting the sine term makes angles run counter-clockwise on a screen whose y
            // grows downward.
            _dropInfo[i][C_DROP_INFO_X] = (_dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_X])
                    + ((arraySpace[i] << 10) * Function
                    .cos(_dropInfo[i][C_DROP_INFO_BASIC_NUMBER]) / 1024);
            _dropInfo[i][C_DROP_INFO_Y] = (_dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_Y])
                    + ((arraySpace[i] << 10) * -Function
                    .sin(_dropInfo[i][C_DROP_INFO_BASIC_NUMBER]) / 1024);
            _dropInfo[i][C_DROP_INFO_STAY_TIME] = 50;
            _dropInfo[i][C_DROP_INFO_ANI] = _effectInfo[7];
            _dropInfo[i][C_DROP_INFO_ACTION] = _effectInfo[8];
            _dropInfo[i][C_DROP_INFO_FRAME] = 0;
            _dropInfo[i][C_DROP_INFO_MAX_FRAME] = Animation.getAnimation(
                    _dropInfo[i][C_DROP_INFO_ANI]).getActFrmNum(
                    _dropInfo[i][C_DROP_INFO_ACTION]);
        }
    }

    private void updateTraceElect() {
        //进行图片的相关更新
        for (int i = _info[C_EFFECT_INFO_NUM]; i >= 0; i--) {
            if (_dropInfo[i][C_DROP_INFO_VALID] == 0) {
                continue;
            }

            // Rows are processed from the centre down, so the centre moves before the ring rows
            // read its new position in the same tick. Reversing the loop would make the ring lag
            // one tick behind.
            _dropInfo[i][C_DROP_INFO_STAY_TIME]--;
            if (_dropInfo[i][C_DROP_INFO_STAY_TIME] > 0) {
                _dropInfo[i][C_DROP_INFO_FRAME]++;
                if (_dropInfo[i][C_DROP_INFO_FRAME] >= _dropInfo[i][C_DROP_INFO_MAX_FRAME]) {
                    _dropInfo[i][C_DROP_INFO_FRAME] = 0;
                }
                if (i == _info[C_EFFECT_INFO_NUM]) {
                    _dropInfo[i][C_DROP_INFO_X] += _dropInfo[i][C_DROP_INFO_VX];
                    _dropInfo[i][C_DROP_INFO_Y] += _dropInfo[i][C_DROP_INFO_VY];
                } else {
                    // Angles step down by arrayAngle and wrap by adding 360 once they reach 0 or
                    // less, so they stay within 1 to 360. For example, slot 0 goes 0, then -30,
                    // which becomes 330.
                    _dropInfo[i][C_DROP_INFO_BASIC_NUMBER] -= arrayAngle[i];
                    if (_dropInfo[i][C_DROP_INFO_BASIC_NUMBER] <= 0) {
                        _dropInfo[i][C_DROP_INFO_BASIC_NUMBER] += 360;
                    }
                    _dropInfo[i][C_DROP_INFO_X] = (_dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_X])
                            + ((arraySpace[i] << 10) * Function
                            .cos(_dropInfo[i][C_DROP_INFO_BASIC_NUMBER]) / 1024);
                    _dropInfo[i][C_DROP_INFO_Y] = (_dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_Y])
                            + ((arraySpace[i] << 10) * -Function
                            .sin(_dropInfo[i][C_DROP_INFO_BASIC_NUMBER]) / 1024);
                }
            } else {
                _dropInfo[i][C_DROP_INFO_VALID] = 0;
            }
        }

        // Completion checks only ring rows 0 to 11. Every row has a stay of 50, so the centre
        // hides on the same tick.
        if (_dropValidInx != -1) {
            int j;
            for (j = 0; j < _info[C_EFFECT_INFO_NUM]; j++) {
                if (_dropInfo[j][C_DROP_INFO_VALID] == 0) {
                } else {
                    break;
                }
            }
            if (j >= _info[C_EFFECT_INFO_NUM]) {
                _dropValidInx = -1;
                effectHandle();
            }
        } else {
            finishTraceForParticle();
        }
    }

    private void paintTraceElect(Graphics graphics) {
        // The loop stops before row NUM, so the centre row is never drawn; it only anchors the
        // ring.
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }
            Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(graphics,
                    _dropInfo[i][C_DROP_INFO_X] >> 10, _dropInfo[i][C_DROP_INFO_Y] >> 10,
                    _dropInfo[i][C_DROP_INFO_ACTION], _dropInfo[i][C_DROP_INFO_FRAME], 0);
        }
    }


    /**
     * Creates 24 ring rows around a centre in row 24 that starts at (240,150) px and drifts along
     * one third of a 240-px vector at angle 150 over 40 ticks. Row i belongs to group i / 6, which
     * sets its start angle (0, 90, 180 or 270 degrees) and its 60-px radius. The row is lifted 40
     * times (i % 6) px, so each group is six points stacked 40 px apart.
     */
    private void initTraceWind() {
        _info[C_EFFECT_INFO_NUM] = 24;

        _dropValidInx = 0;
        _dropValidNum = 0;

        _dropInfoValidNum = 0;

        int rx, ry;
        rx = 240 * 1024 * Function.cos(150) / 1024 / 3;
        ry = 240 * 1024 * Function.sin(150) / 1024 / 3;
        _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_VALID] = 1;
        _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_ANI] = _effectInfo[7];
        _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_ACTION] = _effectInfo[8];
        _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_X] = 240 << 10;
        _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_Y] = 150 << 10;
        _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_STAY_TIME] = 40;
        _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_VX] = rx
                / _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_STAY_TIME];
        _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_VY] = -ry
                / _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_STAY_TIME];
        _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_FRAME] = 0;
        _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_MAX_FRAME] = Animation
                .getAnimation(_dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_ANI]).getActFrmNum(
                        _dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_ACTION]);
        int i;
        for (i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _dropInfo[i][C_DROP_INFO_BASIC_NUMBER] = arrayWindNumber[i / 6];
            _dropInfo[i][C_DROP_INFO_VALID] = 1;
            _dropInfo[i][C_DROP_INFO_X] = ((_dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_X])
                    + (arrayWindSpace[i / 6] << 10)
                    * Function.cos(_dropInfo[i][C_DROP_INFO_BASIC_NUMBER]) / 1024);
            _dropInfo[i][C_DROP_INFO_Y] = ((_dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_Y])
                    - (40 * (i % 6) << 10)
                    + (arrayWindSpace[i / 6] << 10)
                    * -Function.sin(_dropInfo[i][C_DROP_INFO_BASIC_NUMBER])
                    / 1024);
            _dropInfo[i][C_DROP_INFO_STAY_TIME] = 40;
            _dropInfo[i][C_DROP_INFO_ANI] = _effectInfo[7];
            _dropInfo[i][C_DROP_INFO_ACTION] = _effectInfo[8];
            _dropInfo[i][C_DROP_INFO_FRAME] = 0;
            _dropInfo[i][C_DROP_INFO_MAX_FRAME] = Animation.getAnimation(
                    _dropInfo[i][C_DROP_INFO_ANI]).getActFrmNum(
                    _dropInfo[i][C_DROP_INFO_ACTION]);
        }
    }

    /**
     * Indexed by group i / 6: start angle, degrees added per tick, and radius in pixels.
     */
    private int[] arrayWindNumber = {0, 90, 180, 270};
    private int[] arrayWindAngle = {20, 20, 20, 20};
    private int[] arrayWindSpace = {60, 60, 60, 60};


    private void updateTraceWind() {
        //进行图片的相关更新
        for (int i = _info[C_EFFECT_INFO_NUM]; i >= 0; i--) {
            if (_dropInfo[i][C_DROP_INFO_VALID] == 0) {
                continue;
            }

            // The centre row is processed first here too, so the ring follows its new position.
            // Angles rise by 20 per tick and wrap to 0..359 once they reach 360.
            _dropInfo[i][C_DROP_INFO_STAY_TIME]--;
            if (_dropInfo[i][C_DROP_INFO_STAY_TIME] > 0) {
                _dropInfo[i][C_DROP_INFO_FRAME]++;
                if (_dropInfo[i][C_DROP_INFO_FRAME] >= _dropInfo[i][C_DROP_INFO_MAX_FRAME]) {
                    _dropInfo[i][C_DROP_INFO_FRAME] = 0;
                }
                if (i == _info[C_EFFECT_INFO_NUM]) {
                    _dropInfo[i][C_DROP_INFO_X] += _dropInfo[i][C_DROP_INFO_VX];
                    _dropInfo[i][C_DROP_INFO_Y] += _dropInfo[i][C_DROP_INFO_VY];
                } else {
                    _dropInfo[i][C_DROP_INFO_BASIC_NUMBER] += arrayWindAngle[i / 6];
                    if (_dropInfo[i][C_DROP_INFO_BASIC_NUMBER] >= 360) {
                        _dropInfo[i][C_DROP_INFO_BASIC_NUMBER] -= 360;
                    }
                    _dropInfo[i][C_DROP_INFO_X] = ((_dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_X])
                            + (arrayWindSpace[i / 6] << 10)
                            * Function.cos(_dropInfo[i][C_DROP_INFO_BASIC_NUMBER]) / 1024);
                    _dropInfo[i][C_DROP_INFO_Y] = ((_dropInfo[_info[C_EFFECT_INFO_NUM]][C_DROP_INFO_Y])
                            - (40 * (i % 6) << 10)
                            + (arrayWindSpace[i / 6] << 10)
                            * -Function.sin(_dropInfo[i][C_DROP_INFO_BASIC_NUMBER])
                            / 1024);
                }
            } else {
                _dropInfo[i][C_DROP_INFO_VALID] = 0;
            }
        }

        if (_dropValidInx != -1) {
            int j;
            for (j = 0; j < _info[C_EFFECT_INFO_NUM]; j++) {
                if (_dropInfo[j][C_DROP_INFO_VALID] == 0) {
                } else {
                    break;
                }
            }
            if (j >= _info[C_EFFECT_INFO_NUM]) {
                _dropValidInx = -1;
                effectHandle();
            }
        } else {
            finishTraceForParticle();
        }
    }

    private void paintTraceWind(Graphics graphics) {
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }
            Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(graphics,
                    _dropInfo[i][C_DROP_INFO_X] >> 10, _dropInfo[i][C_DROP_INFO_Y] >> 10,
                    _dropInfo[i][C_DROP_INFO_ACTION], _dropInfo[i][C_DROP_INFO_FRAME], 0);
        }
    }


    /**
     * Creates 100 hidden flames on a 21 by 12 px grid. The grid starts at column 4 and row 9
     * (84,108 px) when the user is right of 160 px, otherwise at column 11 and row 14. Each flame
     * starts on a random frame of the action.
     */
    private void initTraceFire() {
        _info[C_EFFECT_INFO_NUM] = 100;

        _dropValidInx = 0;
        _dropValidNum = 0;
        _dropInfoValidNum = 0;

        Function.resetRandom();
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _dropInfo[i][C_DROP_INFO_VALID] = 0;

            if (_user._x > 163840) {
                _dropInfo[i][C_DROP_INFO_X] = ((4 + Function.Random(6, false)) * 21) << 10;
                _dropInfo[i][C_DROP_INFO_Y] = ((9 + Function.Random(3, false)) * 12) << 10;
            } else {
                _dropInfo[i][C_DROP_INFO_X] = ((11 + Function.Random(6, false)) * 21) << 10;
                _dropInfo[i][C_DROP_INFO_Y] = ((14 + Function.Random(3, false)) * 12) << 10;
            }
            _dropInfo[i][C_DROP_INFO_ANI] = _effectInfo[7];
            _dropInfo[i][C_DROP_INFO_ACTION] = _effectInfo[8];

            _dropInfo[i][C_DROP_INFO_MAX_FRAME] = Animation.getAnimation(
                    _dropInfo[i][C_DROP_INFO_ANI]).getActFrmNum(
                    _dropInfo[i][C_DROP_INFO_ACTION]);
            _dropInfo[i][C_DROP_INFO_FRAME] = Function.Random(
                    _dropInfo[i][C_DROP_INFO_MAX_FRAME], true);
        }
    }

    private void updateTraceFire() {
        // Releases six more rows per tick, so all 100 are out after 17 ticks. A released hidden
        // row turns on while its frame is below the frame count. A shown row moves on one frame
        // and hides at the count, after which it never turns on again.
        _dropValidNum += 6;
        if (_dropValidNum >= _info[C_EFFECT_INFO_NUM]) {
            _dropValidNum = _info[C_EFFECT_INFO_NUM];
        }

        for (int i = 0; i < _dropValidNum; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] > 0) {
                _dropInfo[i][C_DROP_INFO_FRAME]++;
                if (_dropInfo[i][C_DROP_INFO_FRAME] >= _dropInfo[i][C_DROP_INFO_MAX_FRAME]) {
                    _dropInfo[i][C_DROP_INFO_VALID] = 0;
                }
            } else {
                if (_dropInfo[i][C_DROP_INFO_FRAME] < _dropInfo[i][C_DROP_INFO_MAX_FRAME]) {
                    _dropInfo[i][C_DROP_INFO_VALID] = 1;
                }
            }
        }

        // The effect applies once every row is hidden, that is, once every released flame has
        // played to the end of its action.
        if (_dropValidInx != -1) {
            int j;
            for (j = 0; j < _info[C_EFFECT_INFO_NUM]; j++) {
                if (_dropInfo[j][C_DROP_INFO_VALID] == 0) {
                } else {
                    break;
                }
            }
            if (j >= _info[C_EFFECT_INFO_NUM]) {
                _dropValidInx = -1;
                effectHandle();
            }
        } else {
            finishTraceForParticle();
        }
    }

    private void paintTraceFire(Graphics graphics) {
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }
            Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(graphics,
                    _dropInfo[i][C_DROP_INFO_X] >> 10, _dropInfo[i][C_DROP_INFO_Y] >> 10,
                    _dropInfo[i][C_DROP_INFO_ACTION], _dropInfo[i][C_DROP_INFO_FRAME], 0);
        }
    }


    /**
     * Creates 60 shards per non-null target, row i tied to _target[i / 60]. Each starts at that
     * target's x plus a random offset and above its y by a random amount. Odd rows move down 3 px
     * a tick and even rows move up.
     */
    private void initTraceIce() {
        _info[C_EFFECT_INFO_NUM] = 0;
        for (int i = 0; i < _target.length; i++) {
            if (_target[i] == null) {
                continue;
            }
            _info[C_EFFECT_INFO_NUM] += 60;
        }
        _dropValidInx = 0;
        _dropValidNum = 0;

        _dropInfoValidNum = 0;

        Function.resetRandom();
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _dropInfo[i][C_DROP_INFO_VALID] = 1;
            _dropInfo[i][C_DROP_INFO_X] = (_target[i / 60].getPosX() + (Function.Random(20, false) << 10));
            _dropInfo[i][C_DROP_INFO_Y] = (_target[i / 60].getPosY() - (Function.Random(50, true) << 10));
            _dropInfo[i][C_DROP_INFO_VX] = 0;
            _dropInfo[i][C_DROP_INFO_VY] = i % 2 > 0 ? 3 << 10 : -(3 << 10);
            _dropInfo[i][C_DROP_INFO_ANI] = _effectInfo[7];
            _dropInfo[i][C_DROP_INFO_ACTION] = _effectInfo[8];

            _dropInfo[i][C_DROP_INFO_STAY_TIME] = 10;
        }
    }

    private void updateTraceIce() {
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] <= 0) {
                continue;
            }
            // Post-decrement: a stay of 10 allows 10 moves, and the row hides when the counter
            // reads 0, leaving it at -1. Odd rows that pass the target's y jump up 50 px, and even
            // rows that rise more than 50 px above it jump down 50 px, so the shards cycle within
            // a 50-px band.
            if (_dropInfo[i][C_DROP_INFO_STAY_TIME]-- > 0) {
                _dropInfo[i][C_DROP_INFO_Y] += _dropInfo[i][C_DROP_INFO_VY];
                if (i % 2 > 0) {
                    if (_dropInfo[i][C_DROP_INFO_Y] > _target[i / 60].getPosY()) {
                        _dropInfo[i][C_DROP_INFO_Y] -= 50 << 10;
                    }
                } else {
                    if (_dropInfo[i][C_DROP_INFO_Y] < _target[i / 60].getPosY() - (50 << 10)) {
                        _dropInfo[i][C_DROP_INFO_Y] += 50 << 10;
                    }
                }
            } else {
                _dropInfo[i][C_DROP_INFO_VALID] = 0;
            }
        }

        if (_dropValidInx != -1) {
            int j;
            for (j = 0; j < _info[C_EFFECT_INFO_NUM]; j++) {
                if (_dropInfo[j][C_DROP_INFO_VALID] == 0) {
                } else {
                    break;
                }
            }
            if (j >= _info[C_EFFECT_INFO_NUM]) {
                _dropValidInx = -1;
                effectHandle();
            }
        } else {
            finishTraceForParticle();
        }
    }

    private void paintTraceIce(Graphics graphics) {
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }
            Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(graphics,
                    _dropInfo[i][C_DROP_INFO_X] >> 10, _dropInfo[i][C_DROP_INFO_Y] >> 10,
                    _dropInfo[i][C_DROP_INFO_ACTION], _dropInfo[i][C_DROP_INFO_FRAME], 0);
        }
    }


    /**
     * Same shard pattern as the ice trace, but anchored on GameRule formation slots. There are 120
     * rows (2 slots) when the user's animation id is above 3, otherwise 180 rows (3 slots), with
     * row i on slot i / 60.
     */
    private void initTraceIceMid() {
        GameRule rule = GameRule.getInstance();
        _info[C_EFFECT_INFO_NUM] = 0;
        boolean fight = false;
        if (_user._anim.getId() > 3) {
            fight = true;
            _info[C_EFFECT_INFO_NUM] = 120;
        } else {
            fight = false;
            _info[C_EFFECT_INFO_NUM] = 180;
        }


        _dropValidInx = 0;
        _dropValidNum = 0;
        _dropInfoValidNum = 0;

        Function.resetRandom();
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _dropInfo[i][C_DROP_INFO_VALID] = 1;
            _dropInfo[i][C_DROP_INFO_X] = ((rule.getOrderInfoByInx(fight, i / 60, 0)[0] + Function.Random(20, false)) << 10);
            _dropInfo[i][C_DROP_INFO_Y] = ((rule.getOrderInfoByInx(fight, i / 60, 0)[1] - Function.Random(50, true)) << 10);
            _dropInfo[i][C_DROP_INFO_VX] = 0;
            _dropInfo[i][C_DROP_INFO_VY] = i % 2 > 0 ? 3 << 10 : -(3 << 10);
            _dropInfo[i][C_DROP_INFO_ANI] = _effectInfo[7];
            _dropInfo[i][C_DROP_INFO_ACTION] = _effectInfo[8];

            _dropInfo[i][C_DROP_INFO_STAY_TIME] = 10;
        }
    }

    private void updateTraceIceMid() {
        // Recomputes the flag from the user's animation id each tick, so the band limits use the
        // same formation slots that init used.
        GameRule rule = GameRule.getInstance();
        boolean fight = false;
        if (_user._anim.getId() > 3) {
            fight = true;
        } else {
            fight = false;
        }
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] <= 0) {
                continue;
            }
            if (_dropInfo[i][C_DROP_INFO_STAY_TIME]-- > 0) {
                _dropInfo[i][C_DROP_INFO_Y] += _dropInfo[i][C_DROP_INFO_VY];
                if (i % 2 > 0) {
                    if (_dropInfo[i][C_DROP_INFO_Y] > (rule.getOrderInfoByInx(fight, i / 60, 0)[1] << 10)) {
                        _dropInfo[i][C_DROP_INFO_Y] -= 50 << 10;
                    }
                } else {
                    if (_dropInfo[i][C_DROP_INFO_Y] < (rule.getOrderInfoByInx(fight, i / 60, 0)[1] - 50) << 10) {
                        _dropInfo[i][C_DROP_INFO_Y] += 50 << 10;
                    }
                }
            } else {
                _dropInfo[i][C_DROP_INFO_VALID] = 0;
            }
        }

        if (_dropValidInx != -1) {
            int j;
            for (j = 0; j < _info[C_EFFECT_INFO_NUM]; j++) {
                if (_dropInfo[j][C_DROP_INFO_VALID] == 0) {
                } else {
                    break;
                }
            }
            if (j >= _info[C_EFFECT_INFO_NUM]) {
                _dropValidInx = -1;
                effectHandle();
            }
        } else {
            finishTraceForParticle();
        }
    }

    private void paintTraceIceMid(Graphics graphics) {
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }

            Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(graphics,
                    _dropInfo[i][C_DROP_INFO_X] >> 10, _dropInfo[i][C_DROP_INFO_Y] >> 10,
                    _dropInfo[i][C_DROP_INFO_ACTION], _dropInfo[i][C_DROP_INFO_FRAME], 0);
        }
    }


    /**
     * Fills all 300 rows with hidden flakes of stay 10. When the user's x is below 160 px they
     * start at the left edge (x 0) with a random y. Otherwise they start at x 320 px (327680) with
     * y 240 px minus a random amount. They move along an 8-px vector at angle 150, mirrored for
     * the two sides. _dropValidInx is not set here; it is 0 from resetEffectData.
     */
    private void initTraceMaxIce() {
        _info[C_EFFECT_INFO_NUM] = 300;

        _dropValidNum = 0;

        int rx, ry, i;
        for (i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _dropInfo[i][C_DROP_INFO_VALID] = 0;
            _dropInfo[i][C_DROP_INFO_STAY_TIME] = 10;
            if (_user._x < 163840) {
                _dropInfo[i][C_DROP_INFO_X] = 0;
                _dropInfo[i][C_DROP_INFO_Y] = (Function.Random(80, true)) << 10;
                rx = 8 * 1024 * Function.cos(150) / 1024;
                ry = 8 * 1024 * Function.sin(150) / 1024;
                _dropInfo[i][C_DROP_INFO_VX] = -rx;
                _dropInfo[i][C_DROP_INFO_VY] = ry;
            } else {
                _dropInfo[i][C_DROP_INFO_X] = 327680;
                _dropInfo[i][C_DROP_INFO_Y] = (240 - Function.Random(80, true)) << 10;
                rx = 8 * 1024 * Function.cos(150) / 1024;
                ry = 8 * 1024 * Function.sin(150) / 1024;
                _dropInfo[i][C_DROP_INFO_VX] = rx;
                _dropInfo[i][C_DROP_INFO_VY] = -ry;
            }
            _dropInfo[i][C_DROP_INFO_ANI] = _effectInfo[7];
        }
    }

    /**
     * Actions for the MAX painter, picked at random for each flake on every draw.
     */
    private static final int[] SNOW_INDEX = {9, 10, 11, 12};
    /**
     * Actions for the MM painter, picked the same way. The update also uses this array's length as
     * the bound for its random speed factor.
     */
    private static final int[] SNOW_FLOWER_INDEX = {1, 6, 9, 10, 11, 12};

    private void updateTraceMaxIce() {
        // Releases 8 rows per tick, so all 300 are out after 38 ticks. Each move multiplies the
        // velocity by a fresh Function.Random value for x and another for y, so step lengths vary
        // per axis. A hidden row turns on while its stay is positive. Once the post-decrement
        // takes it to -1 it stays hidden.
        _dropValidNum += 8;
        if (_dropValidNum > _info[C_EFFECT_INFO_NUM]) {
            _dropValidNum = _info[C_EFFECT_INFO_NUM];
        }
        for (int i = 0; i < _dropValidNum; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] > 0) {
                if (_dropInfo[i][C_DROP_INFO_STAY_TIME]-- > 0) {
                    _dropInfo[i][C_DROP_INFO_X] += _dropInfo[i][C_DROP_INFO_VX] * Function.Random(SNOW_FLOWER_INDEX.length, true);
                    _dropInfo[i][C_DROP_INFO_Y] += _dropInfo[i][C_DROP_INFO_VY] * Function.Random(SNOW_FLOWER_INDEX.length, true);
                } else {
                    _dropInfo[i][C_DROP_INFO_VALID] = 0;
                }
            } else {
                if (_dropInfo[i][C_DROP_INFO_STAY_TIME] > 0) {
                    _dropInfo[i][C_DROP_INFO_VALID] = 1;
                }
            }
        }

        // The effect applies once every row has used its 10 moves and hidden.
        if (_dropValidInx != -1) {
            int j;
            for (j = 0; j < _info[C_EFFECT_INFO_NUM]; j++) {
                if (_dropInfo[j][C_DROP_INFO_VALID] == 0) {
                } else {
                    break;
                }
            }
            if (j >= _info[C_EFFECT_INFO_NUM]) {
                _dropValidInx = -1;
                effectHandle();
            }
        } else {
            finishTraceForParticle();
        }
    }

    private void paintTraceMaxIce(Graphics graphics) {
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }

            // The action comes from SNOW_INDEX at random on every draw instead of from the row's
            // ACTION column, which MaxIce never sets.
            Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(graphics,
                    _dropInfo[i][C_DROP_INFO_X] >> 10, _dropInfo[i][C_DROP_INFO_Y] >> 10,
                    SNOW_INDEX[Function.Random(SNOW_INDEX.length, true)], _dropInfo[i][C_DROP_INFO_FRAME],
                    0);
        }
    }

    private void paintTraceMMIce(Graphics graphics) {
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }

            Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(graphics,
                    _dropInfo[i][C_DROP_INFO_X] >> 10, _dropInfo[i][C_DROP_INFO_Y] >> 10,
                    SNOW_FLOWER_INDEX[Function.Random(SNOW_FLOWER_INDEX.length, true)], _dropInfo[i][C_DROP_INFO_FRAME],
                    0);
        }
    }


    private void initTraceSoilNumber() {
        // Three waves for MaxSoil. The update counts this down once per wave.
        _soilNumber = 3;
    }

    /**
     * Places three particles (the count is 3 on both branches) on GameRule formation slots with
     * column argument 3, plus the slot 19 and 20 offsets, and with FRAME 0. _dropValidInx counts
     * the three. The update calls this again to start each later wave.
     */
    private void initTraceMaxSoil() {
        GameRule rule = GameRule.getInstance();
        _info[C_EFFECT_INFO_NUM] = 0;
        boolean fight = false;
        if (_user._anim.getId() > 3) {
            fight = true;
            _info[C_EFFECT_INFO_NUM] = 3;
        } else {
            fight = false;
            _info[C_EFFECT_INFO_NUM] = 3;
        }

        _dropValidInx = 0;

        _info[C_EFFECT_INFO_ELEMENT] = _effectInfo[7];
        _info[C_EFFECT_INFO_ELEMENT_ACTION] = _effectInfo[8];

        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _particleInfo[i][C_DROP_INFO_VALID] = 1;
            _particleInfo[i][C_DROP_INFO_X] = ((rule.getOrderInfoByInx(fight, i, 3)[0] + _effectInfo[19]) << 10);
            _particleInfo[i][C_DROP_INFO_Y] = ((rule.getOrderInfoByInx(fight, i, 3)[1] + _effectInfo[20]) << 10);
            _particleInfo[i][C_DROP_INFO_FRAME] = 0;
            _particleInfo[i][C_DROP_INFO_MAX_FRAME] = Animation.getAnimation(_info[C_EFFECT_INFO_ELEMENT]).getActFrmNum(
                    _info[C_EFFECT_INFO_ELEMENT_ACTION]);
            _dropValidInx++;
        }
    }

    private void updateTraceMaxSoil() {
        int[][] poolInfo = _particleInfo;
        for (int i = 0; i < _dropValidInx; i++) {
            if (poolInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }

            _particleInfo[i][C_DROP_INFO_FRAME]++;
            if (_particleInfo[i][C_DROP_INFO_FRAME] >= _particleInfo[i][C_DROP_INFO_MAX_FRAME]) {
                poolInfo[i][C_DROP_INFO_VALID] = 0;
                if (_info[C_EFFECT_INFO_ELEMENT_ACTION] == 14) {
                    shakeCamera();
                }
            }
        }

        // When particle 0 ends, one wave is used up. Starting from 3 the counter goes to 2
        // (restart), then 1 (restart), then 0, and only then does the effect apply. Each restart
        // refills the rows and brings _dropValidInx back to 3.
        if (_dropValidInx != -1) {
            if (poolInfo[0][C_DROP_INFO_VALID] == 0) {
                _soilNumber--;
                if (_soilNumber <= 0) {
                    _dropValidInx = -1;
                    effectHandle();
                } else {
                    initTraceMaxSoil();
                }
            }
        } else {
            // With spawning closed, the loops above run zero times and row 0 is already hidden, so
            // the trace finishes on this tick.
            if (poolInfo[0][C_DROP_INFO_VALID] == 0) {
                finishTraceForParticle();
            }
        }
    }

    private void paintTraceMaxSoil(Graphics graphics) {
        for (int i = 0; i < _dropValidInx; i++) {
            if (_particleInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }
            Animation.getAnimation(_info[C_EFFECT_INFO_ELEMENT]).draw(graphics,
                    _particleInfo[i][C_DROP_INFO_X] >> 10, _particleInfo[i][C_DROP_INFO_Y] >> 10,
                    _info[C_EFFECT_INFO_ELEMENT_ACTION], _particleInfo[i][C_DROP_INFO_FRAME], 0);
        }
    }

    private int _soilNumber;

    /**
     * Creates 60 hidden particles on the same 10-px grid as the star trace. The update releases
     * three per tick.
     */
    private void initTraceSoil() {
        _info[C_EFFECT_INFO_NUM] = 60;

        _dropValidInx = 0;
        _dropValidNum = 0;

        _dropInfoValidNum = 0;

        Function.resetRandom();
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _dropInfo[i][C_DROP_INFO_VALID] = 0;

            _dropInfo[i][C_DROP_INFO_X] = (66 + 10 * Function.Random(10, false)) << 10;
            _dropInfo[i][C_DROP_INFO_Y] = (120 + 10 * Function.Random(5, false)) << 10;
            _dropInfo[i][C_DROP_INFO_ANI] = _effectInfo[7];
            _dropInfo[i][C_DROP_INFO_ACTION] = _effectInfo[8];
        }
    }


    private void updateTraceSoil() {
        // v0 is computed as in the star trace. Released rows jump up v0 and fall back v0/5 per
        // tick for 4 moves. They then play action 4 once and hide, and each finish raises the
        // lower bound _dropValidNum.
        int v0 = 245760 * Function.sin(45) / 1024;
        _dropInfoValidNum += 3;
        if (_dropInfoValidNum > _info[C_EFFECT_INFO_NUM]) {
            _dropInfoValidNum = _info[C_EFFECT_INFO_NUM];
        }
        for (int i = _dropValidNum; i < _dropInfoValidNum; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                _dropInfo[i][C_DROP_INFO_VALID] = 1;
                _dropInfo[i][C_DROP_INFO_STAY_TIME] = 5;

                _dropInfo[i][C_DROP_INFO_Y] -= v0;

                _dropInfo[i][C_DROP_INFO_VY] = v0 / _dropInfo[i][C_DROP_INFO_STAY_TIME];
                _dropInfo[i][C_DROP_INFO_FRAME] = 0;
                _dropInfo[i][C_DROP_INFO_MAX_FRAME] = Animation.getAnimation(
                        _dropInfo[i][C_DROP_INFO_ANI]).getActFrmNum(
                        _dropInfo[i][C_DROP_INFO_ACTION]);
            }
        }


        for (int i = _dropValidNum; i < _dropInfoValidNum; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }

            _dropInfo[i][C_DROP_INFO_STAY_TIME]--;
            if (_dropInfo[i][C_DROP_INFO_STAY_TIME] <= 0) { //结束
                // Action 4 marks the closing animation. When the stay runs out again while a row
                // is on action 4, the row hides instead of restarting it.
                if (_dropInfo[i][C_DROP_INFO_ACTION] != 4) {
                    _dropInfo[i][C_DROP_INFO_VY] = 0;
                    _dropInfo[i][C_DROP_INFO_ACTION] = 4; //结束

                    _dropInfo[i][C_DROP_INFO_FRAME] = 0;
                    _dropInfo[i][C_DROP_INFO_STAY_TIME] = Animation.getAnimation(
                            _dropInfo[i][C_DROP_INFO_ANI]).getActFrmNum(
                            _dropInfo[i][C_DROP_INFO_ACTION]);
                    _dropInfo[i][C_DROP_INFO_MAX_FRAME] = Animation.getAnimation(
                            _dropInfo[i][C_DROP_INFO_ANI]).getActFrmNum(
                            _dropInfo[i][C_DROP_INFO_ACTION]);

                } else {
                    _dropInfo[i][C_DROP_INFO_VALID] = 0;
                    _dropValidNum++;
                }
            } else {
                _dropInfo[i][C_DROP_INFO_Y] += _dropInfo[i][C_DROP_INFO_VY];

                _dropInfo[i][C_DROP_INFO_FRAME]++;
                if (_dropInfo[i][C_DROP_INFO_FRAME] >= _dropInfo[i][C_DROP_INFO_MAX_FRAME]) {
                    _dropInfo[i][C_DROP_INFO_FRAME] = 0;
                }
            }
        }

        if (_dropValidInx != -1) {
            int j;
            for (j = 0; j < _info[C_EFFECT_INFO_NUM]; j++) {
                if (_dropInfo[j][C_DROP_INFO_VALID] == 0) {
                } else {
                    break;
                }
            }

            if (j >= _info[C_EFFECT_INFO_NUM]) {
                _dropValidInx = -1;
                effectHandle();
            }
        } else {
            finishTraceForParticle();
        }
    }

    private void paintTraceSoil(Graphics graphics) {
        for (int i = 0; i < _dropInfoValidNum; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }

            Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(
                    graphics, _dropInfo[i][C_DROP_INFO_X] >> 10,
                    _dropInfo[i][C_DROP_INFO_Y] >> 10, _dropInfo[i][C_DROP_INFO_ACTION],
                    _dropInfo[i][C_DROP_INFO_FRAME], _info[C_EFFECT_INFO_PANEL]);
        }
    }


    /**
     * Creates 36 particles at 10-degree steps on a 30-px circle around target 0's fixed-point
     * position plus the slot 19 and 20 offsets. The radius is kept in AX and the angle in
     * BASIC_NUMBER.
     */
    private void initTraceCir() {
        _info[C_EFFECT_INFO_NUM] = 36;

        _dropValidInx = 0;
        _dropValidNum = 0;

        _dropInfoValidNum = 0;

        Function.resetRandom();
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _dropInfo[i][C_DROP_INFO_VALID] = 1;
            _dropInfo[i][C_DROP_INFO_BASIC_NUMBER] = i * 10;
            _dropInfo[i][C_DROP_INFO_AX] = 30;
            _dropInfo[i][C_DROP_INFO_X] = (_target[0]._x + (_effectInfo[19] << 10))
                    + (((_dropInfo[i][C_DROP_INFO_AX]) << 10)
                    * Function.cos(_dropInfo[i][C_DROP_INFO_BASIC_NUMBER]) / 1024);
            _dropInfo[i][C_DROP_INFO_Y] = (_target[0]._y + (_effectInfo[20] << 10))
                    - (((_dropInfo[i][C_DROP_INFO_AX]) << 10)
                    * Function.sin(_dropInfo[i][C_DROP_INFO_BASIC_NUMBER]) / 1024);

            _dropInfo[i][C_DROP_INFO_STAY_TIME] = 10;
            _dropInfo[i][C_DROP_INFO_ANI] = _effectInfo[7];
            _dropInfo[i][C_DROP_INFO_ACTION] = _effectInfo[8];
            _dropInfo[i][C_DROP_INFO_FRAME] = 0;
        }

    }

    private void updateTraceCir() {
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] <= 0) {
                continue;
            }

            // Post-decrement gives 10 moves. Each move turns the angle by 6 degrees and steps the
            // radius by AY, which becomes +2 at 30 px and -2 at 40 px. Over the 10 moves the
            // radius therefore goes 32, 34, 36, 38, 40, 38, 36, 34, 32, 30, and the angle turns 60
            // degrees.
            if (_dropInfo[i][C_DROP_INFO_STAY_TIME]-- > 0) {
                _dropInfo[i][C_DROP_INFO_BASIC_NUMBER] += 6;
                if (_dropInfo[i][C_DROP_INFO_BASIC_NUMBER] >= 360) {
                    _dropInfo[i][C_DROP_INFO_BASIC_NUMBER] -= 360;
                }
                if (_dropInfo[i][C_DROP_INFO_AX] == 30) {
                    _dropInfo[i][C_DROP_INFO_AY] = 2;
                }
                if (_dropInfo[i][C_DROP_INFO_AX] == 40) {
                    _dropInfo[i][C_DROP_INFO_AY] = -2;
                }
                _dropInfo[i][C_DROP_INFO_AX] += _dropInfo[i][C_DROP_INFO_AY];
                // The centre is read from target 0 on every tick, so the ring follows that fighter
                // if it moves.
                _dropInfo[i][C_DROP_INFO_X] = (_target[0]._x + (_effectInfo[19] << 10))
                        + (((_dropInfo[i][C_DROP_INFO_AX]) << 10)
                        * Function.cos(_dropInfo[i][C_DROP_INFO_BASIC_NUMBER]) / 1024);
                _dropInfo[i][C_DROP_INFO_Y] = (_target[0]._y + (_effectInfo[20] << 10))
                        - (((_dropInfo[i][C_DROP_INFO_AX]) << 10)
                        * Function.sin(_dropInfo[i][C_DROP_INFO_BASIC_NUMBER]) / 1024);
            } else {
                _dropInfo[i][C_DROP_INFO_VALID] = 0;
            }
        }

        if (_dropValidInx != -1) {
            int j;
            for (j = 0; j < _info[C_EFFECT_INFO_NUM]; j++) {
                if (_dropInfo[j][C_DROP_INFO_VALID] == 0) {
                } else {
                    break;
                }
            }
            if (j >= _info[C_EFFECT_INFO_NUM]) {
                _dropValidInx = -1;
                effectHandle();
            }
        } else {
            finishTraceForParticle();
        }
    }

    private void paintTraceCir(Graphics graphics) {
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }

            Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(
                    graphics, _dropInfo[i][C_DROP_INFO_X] >> 10,
                    _dropInfo[i][C_DROP_INFO_Y] >> 10, _dropInfo[i][C_DROP_INFO_ACTION],
                    _dropInfo[i][C_DROP_INFO_FRAME], _info[C_EFFECT_INFO_PANEL]);
        }
    }


    /**
     * Creates 100 hidden points near (252,120) px with random offsets and random downward speeds.
     * STAY_TIME is the number of ticks needed to reach y 280 px (286720). Example: y 120 px at 5
     * px per tick gives (286720 - 122880) / 5120 = 32.
     */
    private void initTraceThrowUpScreen() {
        _info[C_EFFECT_INFO_NUM] = 100;
        _dropInfoValidNum = 0;
        _dropValidInx = 0;

        Function.resetRandom();
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _dropInfo[i][C_DROP_INFO_VALID] = 0;
            _dropInfo[i][C_DROP_INFO_X] = (252 + Function.Random(50, false)) << 10;
            _dropInfo[i][C_DROP_INFO_Y] = (120 + Function.Random(10, false)) << 10;
            _dropInfo[i][C_DROP_INFO_VY] = (5 + Function.Random(5, true)) << 10;
            // The speed is at least 5 px in fixed point, so the divisor is never 0.
            _dropInfo[i][C_DROP_INFO_STAY_TIME] = (286720 - _dropInfo[i][C_DROP_INFO_Y]) / _dropInfo[i][C_DROP_INFO_VY];
            _dropInfo[i][C_DROP_INFO_FRAME] = 0;
            _dropInfo[i][C_DROP_INFO_ANI] = _effectInfo[7];

            _dropInfo[i][C_DROP_INFO_ACTION] = LIGHT_POINT[Function.Random(LIGHT_POINT.length, true)];
        }
    }

    public static final int[] LIGHT_POINT = {32, 33, 34};

    private void updateTraceThrowUpScreen() {
        // Releases 8 rows per tick. Pre-decrement: a stay of 32 gives 31 moves. A released hidden
        // row turns on while its stay is positive, so rows released this tick are already on
        // before the check below.
        _dropInfoValidNum += 8;
        if (_dropInfoValidNum > _info[C_EFFECT_INFO_NUM]) {
            _dropInfoValidNum = _info[C_EFFECT_INFO_NUM];
        }

        for (int i = 0; i < _dropInfoValidNum; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] == 1) {
                if (--_dropInfo[i][C_DROP_INFO_STAY_TIME] > 0) {
                    _dropInfo[i][C_DROP_INFO_Y] += _dropInfo[i][C_DROP_INFO_VY];
                } else {
                    _dropInfo[i][C_DROP_INFO_VALID] = 0;
                }
            } else {
                if (_dropInfo[i][C_DROP_INFO_STAY_TIME] > 0) {
                    _dropInfo[i][C_DROP_INFO_VALID] = 1;
                }
            }
        }

        // On the tick after the effect applies, the trace finishes and every remaining point
        // disappears with it.
        if (_dropValidInx != -1) {
            int j;
            for (j = 0; j < _dropInfoValidNum; j++) {
                if (_dropInfo[j][C_DROP_INFO_VALID] != 0) {
                } else {
                    break;
                }
            }
            // 只要有一个粒子结束就触发效果
            if (j < _dropInfoValidNum) {
                _dropValidInx = -1;
                effectHandle();
            }
        } else {
            finishTraceForParticle();
        }
    }

    private void paintTraceThrowUpScreen(Graphics graphics) {
        for (int i = 0; i < _dropInfoValidNum; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }

            Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(
                    graphics, _dropInfo[i][C_DROP_INFO_X] >> 10,
                    _dropInfo[i][C_DROP_INFO_Y] >> 10, _dropInfo[i][C_DROP_INFO_ACTION],
                    _dropInfo[i][C_DROP_INFO_FRAME], _info[C_EFFECT_INFO_PANEL]);
        }
    }


    /**
     * A single image that starts at (240,200) px and moves along a 240-px vector at angle 150 over
     * a stay of 6. Pre-decrement gives 5 moves of one sixth, ending one sixth short of the full
     * vector.
     */
    private void initTraceMoney() {
        _info[C_EFFECT_INFO_NUM] = 1;

        _dropInfoValidNum = 0;
        _dropValidInx = 0;

        _info[C_EFFECT_INFO_START_X] = 240;
        _info[C_EFFECT_INFO_START_Y] = 200;

        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            int rx, ry;
            rx = 240 * 1024 * Function.cos(150) / 1024;
            ry = 240 * 1024 * Function.sin(150) / 1024;
            _dropInfo[i][C_DROP_INFO_VALID] = 1;
            _dropInfo[i][C_DROP_INFO_STAY_TIME] = 6;
            _dropInfo[i][C_DROP_INFO_X] = _info[C_EFFECT_INFO_START_X] << 10;
            _dropInfo[i][C_DROP_INFO_Y] = _info[C_EFFECT_INFO_START_Y] << 10;
            _dropInfo[i][C_DROP_INFO_VX] = rx
                    / _dropInfo[i][C_DROP_INFO_STAY_TIME];
            _dropInfo[i][C_DROP_INFO_VY] = -ry
                    / _dropInfo[i][C_DROP_INFO_STAY_TIME];
            _dropInfo[i][C_DROP_INFO_FRAME] = 0;
            _dropInfo[i][C_DROP_INFO_ANI] = _effectInfo[7];
            _dropInfo[i][C_DROP_INFO_ACTION] = _effectInfo[8];
        }
    }

    private void updateTraceMoney() {
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {

            if (_dropInfo[i][C_DROP_INFO_VALID] == 1) {
                if (--_dropInfo[i][C_DROP_INFO_STAY_TIME] > 0) {
                    _dropInfo[i][C_DROP_INFO_X] += _dropInfo[i][C_DROP_INFO_VX];
                    _dropInfo[i][C_DROP_INFO_Y] += _dropInfo[i][C_DROP_INFO_VY];
                } else {
                    _dropInfo[i][C_DROP_INFO_VALID] = 0;
                }
            }
        }

        if (_dropValidInx != -1) {
            int j;
            for (j = 0; j < _info[C_EFFECT_INFO_NUM]; j++) {
                if (_dropInfo[j][C_DROP_INFO_VALID] == 0) {
                } else {
                    break;
                }
            }
            if (j >= _info[C_EFFECT_INFO_NUM]) {
                _dropValidInx = -1;
                effectHandle();
            }
        } else {
            finishTraceForParticle();
        }
    }

    private void paintTraceMoney(Graphics graphics) {
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            if ((_dropInfo[i][C_DROP_INFO_VALID]) == 1) {
                Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(
                        graphics, _dropInfo[i][C_DROP_INFO_X] >> 10,
                        _dropInfo[i][C_DROP_INFO_Y] >> 10, _dropInfo[i][C_DROP_INFO_ACTION],
                        _dropInfo[i][C_DROP_INFO_FRAME], 0);
            }
        }
    }

    /**
     * Creates 20 hidden images, each on a random cell of a 20-px grid. The grid starts at (84,108)
     * px when the user is right of 160 px, otherwise at (231,168).
     */
    private void initTraceHand() {
        _info[C_EFFECT_INFO_NUM] = 20;

        _dropValidInx = 0;
        _dropValidNum = 0;
        _dropInfoValidNum = 0;

        Function.resetRandom();
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _dropInfo[i][C_DROP_INFO_VALID] = 0;

            if (_user._x > 163840) {
                _dropInfo[i][C_DROP_INFO_X] = (84 + Function.Random(4, false) * 20) << 10;
                _dropInfo[i][C_DROP_INFO_Y] = (108 + Function.Random(3, false) * 20) << 10;
            } else {
                _dropInfo[i][C_DROP_INFO_X] = (231 + Function.Random(4, false) * 20) << 10;
                _dropInfo[i][C_DROP_INFO_Y] = (168 + Function.Random(3, false) * 20) << 10;
            }
            _dropInfo[i][C_DROP_INFO_ANI] = _effectInfo[7];
            _dropInfo[i][C_DROP_INFO_ACTION] = _effectInfo[8];

            _dropInfo[i][C_DROP_INFO_MAX_FRAME] = Animation.getAnimation(
                    _dropInfo[i][C_DROP_INFO_ANI]).getActFrmNum(
                    _dropInfo[i][C_DROP_INFO_ACTION]);
            _dropInfo[i][C_DROP_INFO_FRAME] = 0;
        }
    }

    private void updateTraceHand() {
        // Releases 3 rows per tick, so all 20 are out after 7 ticks. Shown rows move on one frame
        // per tick and hold on their last frame instead of hiding.
        _dropValidNum += 3;
        if (_dropValidNum >= _info[C_EFFECT_INFO_NUM]) {
            _dropValidNum = _info[C_EFFECT_INFO_NUM];
        }

        for (int i = 0; i < _dropValidNum; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] > 0) {
                _dropInfo[i][C_DROP_INFO_FRAME]++;
                if (_dropInfo[i][C_DROP_INFO_FRAME] >= _dropInfo[i][C_DROP_INFO_MAX_FRAME]) {
                    _dropInfo[i][C_DROP_INFO_FRAME] = _dropInfo[i][C_DROP_INFO_MAX_FRAME] - 1;
                }
            } else {
                if (_dropInfo[i][C_DROP_INFO_FRAME] < _dropInfo[i][C_DROP_INFO_MAX_FRAME]) {
                    _dropInfo[i][C_DROP_INFO_VALID] = 1;
                }
            }
        }

        // Completion tests frames, not VALID. Every row, including unreleased ones still at frame
        // 0, must sit on its last frame, so the effect waits for the final release to play
        // through.
        if (_dropValidInx != -1) {
            int j;
            for (j = 0; j < _info[C_EFFECT_INFO_NUM]; j++) {
                if (_dropInfo[j][C_DROP_INFO_FRAME] >= _dropInfo[j][C_DROP_INFO_MAX_FRAME] - 1) {
                } else {
                    break;
                }
            }
            if (j >= _info[C_EFFECT_INFO_NUM]) {
                _dropValidInx = -1;
                effectHandle();
            }
        } else {
            finishTraceForParticle();
        }
    }

    private void paintTraceHand(Graphics graphics) {
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }
            Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(graphics,
                    _dropInfo[i][C_DROP_INFO_X] >> 10, _dropInfo[i][C_DROP_INFO_Y] >> 10,
                    _dropInfo[i][C_DROP_INFO_ACTION], _dropInfo[i][C_DROP_INFO_FRAME], 0);
        }
    }


    /**
     * Creates nine hidden heads, each at (105 + 15a, 96 + 15b) px, where a and b come from
     * Function.Random(3, false). Each has a stay of 6 and rises 2 px per tick once shown.
     */
    private void initTraceHead() {
        resetEffectState();
        _info[C_EFFECT_INFO_NUM] = 9;

        _dropValidInx = 0;
        _dropValidNum = 0;
        _dropInfoValidNum = 0;

        Function.resetRandom();
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _dropInfo[i][C_DROP_INFO_VALID] = 0;
            _dropInfo[i][C_DROP_INFO_STAY_TIME] = 6;
            _dropInfo[i][C_DROP_INFO_X] = (105 + Function.Random(3, false) * 15) << 10;
            _dropInfo[i][C_DROP_INFO_Y] = (96 + Function.Random(3, false) * 15) << 10;
            _dropInfo[i][C_DROP_INFO_VY] = -(2 << 10);
            _dropInfo[i][C_DROP_INFO_ANI] = _effectInfo[7];
            _dropInfo[i][C_DROP_INFO_ACTION] = _effectInfo[8];

            _dropInfo[i][C_DROP_INFO_FRAME] = 0;
        }

        _effectSign[FIRST_EFFECT_PART] = true;
    }

    private void updateTraceHead() {
        int rx, ry;
        rx = 240 * 1024 * Function.cos(150) / 1024;
        ry = 240 * 1024 * Function.sin(150) / 1024;
        // Phase one releases one head per tick, and each shown head rises while its stay counts
        // down. When the ninth head's stay reaches 0, every head gets a stay of 10 and one tenth
        // of a mirrored 240-px vector at angle 150 as its velocity. Phase two starts in the same
        // tick, with the release count reset.
        if (_effectSign[FIRST_EFFECT_PART]) {
            _dropValidNum++;
            if (_dropValidNum >= _info[C_EFFECT_INFO_NUM]) {
                _dropValidNum = _info[C_EFFECT_INFO_NUM];
            }

            for (int i = 0; i < _dropValidNum; i++) {
                if (_dropInfo[i][C_DROP_INFO_VALID] > 0) {
                    _dropInfo[i][C_DROP_INFO_STAY_TIME]--;
                    if (_dropInfo[i][C_DROP_INFO_STAY_TIME] > 0) {
                        _dropInfo[i][C_DROP_INFO_Y] +=
                                _dropInfo[i][C_DROP_INFO_VY];
                    }
                } else {
                    if (_dropInfo[i][C_DROP_INFO_STAY_TIME] > 0) {
                        _dropInfo[i][C_DROP_INFO_VALID] = 1;
                    }
                }
            }
            // Tests the last row only. It is released last and has the same stay as the others, so
            // it is the last to run out.
            if (_dropInfo[_info[C_EFFECT_INFO_NUM] - 1][C_DROP_INFO_STAY_TIME] <= 0) {
                _effectSign[FIRST_EFFECT_PART] = false;
                _effectSign[MIDDLE_EFFECT_PART] = true;
                for (int i = 0; i < _dropValidNum; i++) {
                    _dropInfo[i][C_DROP_INFO_STAY_TIME] = 10;
                    _dropInfo[i][C_DROP_INFO_VX] = -rx
                            / _dropInfo[i][C_DROP_INFO_STAY_TIME];
                    _dropInfo[i][C_DROP_INFO_VY] = ry
                            / _dropInfo[i][C_DROP_INFO_STAY_TIME];
                }
                _dropValidNum = 0;
            }
        }

        // Phase two releases the heads again, one per tick. Each switches to action 3 and moves
        // until its stay of 10 runs out, which is 9 moves. The effect applies once every stay is 0
        // or below, and the trace finishes on the tick after.
        if (_effectSign[MIDDLE_EFFECT_PART]) {
            _dropValidNum++;
            if (_dropValidNum >= _info[C_EFFECT_INFO_NUM]) {
                _dropValidNum = _info[C_EFFECT_INFO_NUM];
            }
            for (int i = 0; i < _dropValidNum; i++) {
                if (_dropInfo[i][C_DROP_INFO_VALID] > 0) {
                    if (--_dropInfo[i][C_DROP_INFO_STAY_TIME] <= 0) {
                        _dropInfo[i][C_DROP_INFO_VALID] = 0;
                    } else {
                        _dropInfo[i][C_DROP_INFO_ACTION] = 3;
                        _dropInfo[i][C_DROP_INFO_X] += _dropInfo[i][C_DROP_INFO_VX];
                        _dropInfo[i][C_DROP_INFO_Y] += _dropInfo[i][C_DROP_INFO_VY];
                    }
                }
            }
            if (_dropValidInx != -1) {
                int j = 0;
                for (j = 0; j < _info[C_EFFECT_INFO_NUM]; j++) {
                    if (_dropInfo[j][C_DROP_INFO_STAY_TIME] <= 0) {
                    } else {
                        break;
                    }
                }
                if (j >= _info[C_EFFECT_INFO_NUM]) {
                    _dropValidInx = -1;
                    effectHandle();
                }
            } else {
                finishTraceForParticle();
            }
        }
    }

    private void paintTraceHead(Graphics graphics) {
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }
            Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(graphics,
                    _dropInfo[i][C_DROP_INFO_X] >> 10, _dropInfo[i][C_DROP_INFO_Y] >> 10,
                    _dropInfo[i][C_DROP_INFO_ACTION], _dropInfo[i][C_DROP_INFO_FRAME], 0);
        }
    }

    /**
     * Two actions for the blade trace: the first for every twentieth blade, the second for the
     * rest.
     */
    public static final int[] WANJIAN = {3, 11};

    /**
     * Creates 100 hidden blades starting at x 320 px plus a random part and y 240 px minus a
     * random part; the shift applies to each whole sum. Rows with i % 20 == 0 move 50 px per tick
     * along angle 150 and use WANJIAN[0]. The rest move 120 px per tick and use WANJIAN[1].
     */
    public void initTraceWanJian() {
        _info[C_EFFECT_INFO_NUM] = 100;
        _dropValidNum = 0;
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _dropInfo[i][C_DROP_INFO_VALID] = 0;
            _dropInfo[i][C_DROP_INFO_STAY_TIME] = 10;
            _dropInfo[i][C_DROP_INFO_X] = 320 + (Function.Random(20, false)) << 10;
            _dropInfo[i][C_DROP_INFO_Y] = 240 - (Function.Random(120, true)) << 10;
            _dropInfo[i][C_DROP_INFO_VX] =  ((i % 20 == 0 ? 50 : 120) << 10) * Function.cos(150) / 1024;
            _dropInfo[i][C_DROP_INFO_VY] = -((i % 20 == 0 ? 50 : 120) << 10) * Function.sin(150) / 1024;
            _dropInfo[i][C_DROP_INFO_ANI] = _effectInfo[7];
            _dropInfo[i][C_DROP_INFO_ACTION] = (i % 20 == 0 ? WANJIAN[0] : WANJIAN[1]);
        }
    }

    public void updateTraceWanJian() {
        // Releases 5 rows per tick, so all 100 are out after 20 ticks. Post-decrement: a stay of
        // 10 gives 10 moves, after which the row stays hidden because its stay is -1.
        _dropValidNum += 5;
        if (_dropValidNum > _info[C_EFFECT_INFO_NUM]) {
            _dropValidNum = _info[C_EFFECT_INFO_NUM];
        }
        for (int i = 0; i < _dropValidNum; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] > 0) {
                if (_dropInfo[i][C_DROP_INFO_STAY_TIME]-- > 0) {
                    _dropInfo[i][C_DROP_INFO_X] += _dropInfo[i][C_DROP_INFO_VX];
                    _dropInfo[i][C_DROP_INFO_Y] += _dropInfo[i][C_DROP_INFO_VY];
                } else {
                    _dropInfo[i][C_DROP_INFO_VALID] = 0;
                }
            } else {
                if (_dropInfo[i][C_DROP_INFO_STAY_TIME] > 0) {
                    _dropInfo[i][C_DROP_INFO_VALID] = 1;
                }
            }
        }

        if (_dropValidInx != -1) {
            int j;
            for (j = 0; j < _info[C_EFFECT_INFO_NUM]; j++) {
                if (_dropInfo[j][C_DROP_INFO_VALID] == 0) {
                } else {
                    break;
                }
            }
            if (j >= _info[C_EFFECT_INFO_NUM]) {
                _dropValidInx = -1;
                effectHandle();
            }
        } else {
            finishTraceForParticle();
        }
    }

    public void paintTraceWanJian(Graphics graphics) {
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }
            Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(graphics,
                    _dropInfo[i][C_DROP_INFO_X] >> 10, _dropInfo[i][C_DROP_INFO_Y] >> 10,
                    _dropInfo[i][C_DROP_INFO_ACTION], _dropInfo[i][C_DROP_INFO_FRAME], 0);
        }
    }

    /**
     * Same layout and release as the blade trace, but every row moves 120 px per tick and uses the
     * action from _effectInfo slot 8.
     */
    public void initTraceMaxMoney() {
        _info[C_EFFECT_INFO_NUM] = 100;
        _dropValidNum = 0;
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _dropInfo[i][C_DROP_INFO_VALID] = 0;
            _dropInfo[i][C_DROP_INFO_STAY_TIME] = 10;
            _dropInfo[i][C_DROP_INFO_X] = 320 + (Function.Random(20, false)) << 10;
            _dropInfo[i][C_DROP_INFO_Y] = 240 - (Function.Random(120, true)) << 10;
            _dropInfo[i][C_DROP_INFO_VX] =  (120 << 10) * Function.cos(150) / 1024;
            _dropInfo[i][C_DROP_INFO_VY] = -(120 << 10) * Function.sin(150) / 1024;
            _dropInfo[i][C_DROP_INFO_ANI] = _effectInfo[7];
            _dropInfo[i][C_DROP_INFO_ACTION] = _effectInfo[8];
        }
    }

    public void updateTraceMaxMoney() {
        // Releases 5 rows per tick with 10 moves each. The effect applies once all 100 rows have
        // run out, and the trace finishes on the next tick.
        _dropValidNum += 5;
        if (_dropValidNum > _info[C_EFFECT_INFO_NUM]) {
            _dropValidNum = _info[C_EFFECT_INFO_NUM];
        }
        for (int i = 0; i < _dropValidNum; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] > 0) {
                if (_dropInfo[i][C_DROP_INFO_STAY_TIME]-- > 0) {
                    _dropInfo[i][C_DROP_INFO_X] += _dropInfo[i][C_DROP_INFO_VX];
                    _dropInfo[i][C_DROP_INFO_Y] += _dropInfo[i][C_DROP_INFO_VY];
                } else {
                    _dropInfo[i][C_DROP_INFO_VALID] = 0;
                }
            } else {
                if (_dropInfo[i][C_DROP_INFO_STAY_TIME] > 0) {
                    _dropInfo[i][C_DROP_INFO_VALID] = 1;
                }
            }
        }

        if (_dropValidInx != -1) {
            int j;
            for (j = 0; j < _info[C_EFFECT_INFO_NUM]; j++) {
                if (_dropInfo[j][C_DROP_INFO_VALID] == 0) {
                } else {
                    break;
                }
            }
            if (j >= _info[C_EFFECT_INFO_NUM]) {
                _dropValidInx = -1;
                effectHandle();
            }
        } else {
            finishTraceForParticle();
        }
    }

    public void paintTraceMaxMoney(Graphics graphics) {
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }
            Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(graphics,
                    _dropInfo[i][C_DROP_INFO_X] >> 10, _dropInfo[i][C_DROP_INFO_Y] >> 10,
                    _dropInfo[i][C_DROP_INFO_ACTION], _dropInfo[i][C_DROP_INFO_FRAME], 0);
        }
    }

    /**
     * Creates nine hidden images along one diagonal line. (i + 1) / 2 gives the steps 0, 1, 1, 2,
     * 2, ..., 4; odd rows go left and down and even rows go right and up, 12 px across and 8 px
     * vertically per step. Row 0 is at (146,140) px, row 1 at (134,148) and row 2 at (158,132).
     */
    public void initTraceJiuTian() {
        resetEffectState();
        _info[C_EFFECT_INFO_NUM] = 9;
        _dropValidInx = 0;
        _dropValidNum = 0;
        _dropInfoValidNum = 0;

        Function.resetRandom();
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _dropInfo[i][C_DROP_INFO_VALID] = 0;
            _dropInfo[i][C_DROP_INFO_X] = (146 + ((i + 1) / 2 * (i % 2 > 0 ? -12 : 12))) << 10;
            _dropInfo[i][C_DROP_INFO_Y] = (140 + ((i + 1) / 2 * (i % 2 > 0 ? 8 : -8))) << 10;
            _dropInfo[i][C_DROP_INFO_ANI] = _effectInfo[7];
            _dropInfo[i][C_DROP_INFO_ACTION] = _effectInfo[8];

            _dropInfo[i][C_DROP_INFO_FRAME] = 0;
            _dropInfo[i][C_DROP_INFO_MAX_FRAME] = Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).getActFrmNum(_dropInfo[i][C_DROP_INFO_ACTION]);

        }
        _effectSign[FIRST_EFFECT_PART] = true;
    }

    public void updateTraceJiuTian() {
        // Phase one reveals one image per tick and launches it upward at 30 px per tick for 10
        // ticks. When the newest revealed image has finished its climb, all nine are laid out on
        // the same diagonal around (210,-40) px. They are set to fall 30 px per tick for 8 ticks
        // with action 0, and phase two begins with the count reset.
        if (_effectSign[FIRST_EFFECT_PART]) {
            _dropInfoValidNum ++;
            if (_dropInfoValidNum > _info[C_EFFECT_INFO_NUM]) {
                _dropInfoValidNum = _info[C_EFFECT_INFO_NUM];
            }
            if (_dropInfo[_dropInfoValidNum - 1][C_DROP_INFO_VALID] == 1 && _dropInfo[_dropInfoValidNum - 1][C_DROP_INFO_STAY_TIME] <= 0) {
                for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
                    _dropInfo[i][C_DROP_INFO_X] = (210 + ((i + 1) / 2 * (i % 2 > 0 ? -12 : 12))) << 10;
                    _dropInfo[i][C_DROP_INFO_Y] = (-40 + ((i + 1) / 2 * (i % 2 > 0 ? 8 : -8))) << 10;
                    _dropInfo[i][C_DROP_INFO_VY] = 30 << 10;
                    _dropInfo[i][C_DROP_INFO_STAY_TIME] = 8;
                    _dropInfo[i][C_DROP_INFO_ACTION] = 0;
                }
                _effectSign[FIRST_EFFECT_PART] = false;
                _effectSign[MIDDLE_EFFECT_PART] = true;
                _dropInfoValidNum = 0;
            }
            for (int i = 0; i < _dropInfoValidNum; i++) {
                if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                    _dropInfo[i][C_DROP_INFO_VALID] = 1;
                    _dropInfo[i][C_DROP_INFO_VY] = -30 << 10;
                    _dropInfo[i][C_DROP_INFO_STAY_TIME] = 10;
                } else {
                    if (_dropInfo[i][C_DROP_INFO_STAY_TIME] > 0) {
                        _dropInfo[i][C_DROP_INFO_STAY_TIME] --;
                        _dropInfo[i][C_DROP_INFO_Y] += _dropInfo[i][C_DROP_INFO_VY];
                    }
                }
            }
        }

        // Phase two reveals them again, one per tick. Each falls while its stay lasts, then
        // switches to action 7 with a stay equal to that action's frame count and plays it,
        // holding on the last frame. When the newest image is on action 7's last frame, phase
        // three begins.
        if (_effectSign[MIDDLE_EFFECT_PART]) {
            _dropInfoValidNum ++;
            if (_dropInfoValidNum > _info[C_EFFECT_INFO_NUM]) {
                _dropInfoValidNum = _info[C_EFFECT_INFO_NUM];
            }
            if (_dropInfo[_dropInfoValidNum - 1][C_DROP_INFO_ACTION] == 7 &&
                    _dropInfo[_dropInfoValidNum - 1][C_DROP_INFO_FRAME] == _dropInfo[_dropInfoValidNum - 1][C_DROP_INFO_MAX_FRAME] - 1) {
                _effectSign[MIDDLE_EFFECT_PART] = false;
                _effectSign[LAST_EFFECT_PART] = true;
            }
            for (int i = 0; i < _dropInfoValidNum; i++) {
                if (_dropInfo[i][C_DROP_INFO_STAY_TIME] > 0) {
                    _dropInfo[i][C_DROP_INFO_STAY_TIME] --;
                    _dropInfo[i][C_DROP_INFO_Y] += _dropInfo[i][C_DROP_INFO_VY];
                    _dropInfo[i][C_DROP_INFO_FRAME] ++;
                    if (_dropInfo[i][C_DROP_INFO_FRAME] >= _dropInfo[i][C_DROP_INFO_MAX_FRAME]) {
                        _dropInfo[i][C_DROP_INFO_FRAME] = _dropInfo[i][C_DROP_INFO_MAX_FRAME] - 1;
                    }
                } else {
                    if (_dropInfo[i][C_DROP_INFO_ACTION] != 7) {
                        _dropInfo[i][C_DROP_INFO_ACTION] = 7;
                        _dropInfo[i][C_DROP_INFO_FRAME] = 0;
                        _dropInfo[i][C_DROP_INFO_VY] = 0;
                        _dropInfo[i][C_DROP_INFO_STAY_TIME] = Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).getActFrmNum(_dropInfo[i][C_DROP_INFO_ACTION]);
                        _dropInfo[i][C_DROP_INFO_MAX_FRAME] = Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).getActFrmNum(_dropInfo[i][C_DROP_INFO_ACTION]);
                    } else {
                        _dropInfo[i][C_DROP_INFO_VY] = 0;
                    }
                }
            }
        }

        // Phase three applies the effect on its first tick and finishes on the next.
        if (_effectSign[LAST_EFFECT_PART]) {
            if (_dropValidInx != -1) {
                _dropValidInx = -1;
                effectHandle();
            } else {
                finishTraceForParticle();
            }
        }
    }

    public void paintTraceJiuTian(Graphics graphics) {
        // Draws from row NUM down to 0, so lower rows end up on top. Row NUM is never marked valid
        // by this trace.
        for (int i = _info[C_EFFECT_INFO_NUM]; i >= 0; i--) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }
            Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(graphics,
                    _dropInfo[i][C_DROP_INFO_X] >> 10, _dropInfo[i][C_DROP_INFO_Y] >> 10,
                    _dropInfo[i][C_DROP_INFO_ACTION], _dropInfo[i][C_DROP_INFO_FRAME], _info[C_EFFECT_INFO_PANEL]);
        }
    }

    /**
     * A single image that starts at (-26,67) px and moves along a mirrored 240-px vector at angle
     * 150 over a stay of 6. Post-decrement gives 6 moves of one sixth, which covers the whole
     * vector.
     */
    private void initTraceXuanYanZhan() {
        _info[C_EFFECT_INFO_NUM] = 1;
        int rx = 240 * 1024 * Function.cos(150) / 1024 ;
        int ry = 240 * 1024 * Function.sin(150) / 1024 ;
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _dropInfo[i][C_DROP_INFO_VALID] = 1;
            _dropInfo[i][C_DROP_INFO_X] = -26 * 1024;
            _dropInfo[i][C_DROP_INFO_Y] = 67 * 1024;
            _dropInfo[i][C_DROP_INFO_STAY_TIME] = 6;
            _dropInfo[i][C_DROP_INFO_VX] = -rx
                    / _dropInfo[i][C_DROP_INFO_STAY_TIME];
            _dropInfo[i][C_DROP_INFO_VY] = ry
                    / _dropInfo[i][C_DROP_INFO_STAY_TIME];
            _dropInfo[i][C_DROP_INFO_ANI] = _effectInfo[7];
            _dropInfo[i][C_DROP_INFO_ACTION] = _effectInfo[8];
            _dropInfo[i][C_DROP_INFO_FRAME] = 0;
        }
    }

    private void updateTraceXuanYanZhan() {
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] <= 0) {
                continue;
            }

            if (_dropInfo[i][C_DROP_INFO_STAY_TIME]-- > 0) {
                _dropInfo[i][C_DROP_INFO_X] += _dropInfo[i][C_DROP_INFO_VX];
                _dropInfo[i][C_DROP_INFO_Y] += _dropInfo[i][C_DROP_INFO_VY];
            } else {
                _dropInfo[i][C_DROP_INFO_VALID] = 0;
            }
        }

        // The effect applies once the single image has hidden, and the trace finishes on the next
        // tick.
        if (_dropValidInx != -1) {
            int j;
            for (j = 0; j < _info[C_EFFECT_INFO_NUM]; j++) {
                if (_dropInfo[j][C_DROP_INFO_VALID] == 0) {
                } else {
                    break;
                }
            }
            if (j >= _info[C_EFFECT_INFO_NUM]) {
                _dropValidInx = -1;
                effectHandle();
            }
        } else {
            finishTraceForParticle();
        }

    }

    private void paintTraceXuanYanZhan(Graphics graphics) {
        for (int i = _info[C_EFFECT_INFO_NUM]; i >= 0; i--) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }
            Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(graphics,
                    _dropInfo[i][C_DROP_INFO_X] >> 10, _dropInfo[i][C_DROP_INFO_Y] >> 10,
                    _dropInfo[i][C_DROP_INFO_ACTION], _dropInfo[i][C_DROP_INFO_FRAME], _info[C_EFFECT_INFO_PANEL]);
        }
    }

    /**
     * Creates 100 hidden rows at x 320 px plus a random part and y 120 px minus a random part,
     * each moving 40 px left per tick. VY stays 0 from resetEffectData, so the rows travel
     * horizontally.
     */
    private void initTraceMiFeng() {
        _info[C_EFFECT_INFO_NUM] = 100;
        _dropValidNum = 0;
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            _dropInfo[i][C_DROP_INFO_VALID] = 0;
            _dropInfo[i][C_DROP_INFO_STAY_TIME] = 10;
            _dropInfo[i][C_DROP_INFO_X] = (320 + Function.Random(20, false)) << 10;
            _dropInfo[i][C_DROP_INFO_Y] = (120 - Function.Random(80, false)) << 10;
            _dropInfo[i][C_DROP_INFO_VX] = (-40 << 10);
            _dropInfo[i][C_DROP_INFO_ANI] = _effectInfo[7];
            _dropInfo[i][C_DROP_INFO_ACTION] = _effectInfo[8];
        }
    }

    private void updateTraceMiFeng() {
        // Releases 5 rows per tick. Post-decrement gives each row 10 moves, so a row travels 400
        // px left before it hides for good.
        _dropValidNum += 5;
        if (_dropValidNum > _info[C_EFFECT_INFO_NUM]) {
            _dropValidNum = _info[C_EFFECT_INFO_NUM];
        }
        for (int i = 0; i < _dropValidNum; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] > 0) {
                if (_dropInfo[i][C_DROP_INFO_STAY_TIME]-- > 0) {
                    _dropInfo[i][C_DROP_INFO_X] += _dropInfo[i][C_DROP_INFO_VX];
                    _dropInfo[i][C_DROP_INFO_Y] += _dropInfo[i][C_DROP_INFO_VY];
                } else {
                    _dropInfo[i][C_DROP_INFO_VALID] = 0;
                }
            } else {
                if (_dropInfo[i][C_DROP_INFO_STAY_TIME] > 0) {
                    _dropInfo[i][C_DROP_INFO_VALID] = 1;
                }
            }
        }

        // The effect applies once all 100 rows have been released and have run out, and the trace
        // finishes on the next tick.
        if (_dropValidInx != -1) {
            int j;
            for (j = 0; j < _info[C_EFFECT_INFO_NUM]; j++) {
                if (_dropInfo[j][C_DROP_INFO_VALID] == 0) {
                } else {
                    break;
                }
            }
            if (j >= _info[C_EFFECT_INFO_NUM]) {
                _dropValidInx = -1;
                effectHandle();
            }
        } else {
            finishTraceForParticle();
        }
    }

    private void paintTraceMiFeng(Graphics graphics) {
        for (int i = 0; i < _info[C_EFFECT_INFO_NUM]; i++) {
            if (_dropInfo[i][C_DROP_INFO_VALID] != 1) {
                continue;
            }
            Animation.getAnimation(_dropInfo[i][C_DROP_INFO_ANI]).draw(graphics,
                    _dropInfo[i][C_DROP_INFO_X] >> 10, _dropInfo[i][C_DROP_INFO_Y] >> 10,
                    _dropInfo[i][C_DROP_INFO_ACTION], _dropInfo[i][C_DROP_INFO_FRAME], 0);
        }
    }
}
