/*
 * Drives projectiles for an artillery-style battle: flying bombs (type 61), the invisible trail
 * actors they leave (type 70), and the fire or explosion actors they turn into (type 73). A bomb
 * is set up by initBomb, moved by step, and checked for hits against terrain, characters and
 * devices; on a hit, bombAi swaps it for one or more fires through fetchFire. Each fire damages
 * characters in attack, and after its animation ends it either settles device effects or awards
 * experience before removing itself. Many fields are static and shared by every Bomb, including
 * the owner id, damage and type index. The two counters in _globalFireInfo track live bombs and
 * fires, and when both reach zero the scene's bombing turn is ended.
 */
package com.obvilio.game;

import com.obvilio.customise.Function;
import com.obvilio.database.DataTable;
import com.obvilio.database.GameDB;
import com.obvilio.engine.Avatar;

import javax.microedition.lcdui.Graphics;

/**
 * Positions and speeds are fixed point with DECIMALBIT fraction bits, so 1024 is one pixel or grid
 * unit. The statics _mainId, _bombId, _hurtValue and _counterNum are overwritten by every initBomb
 * call and then read by every live bomb and fire.
 */
public class Bomb extends Actor {
    /**
     * Counts how many times the fire's action has ended; cleanup runs once it exceeds _stepNum,
     * and disActive resets it.
     */
    int _deday = 0;
    int _bombType;
    int _fireMode;
    /**
     * In chained fires, the number of fire segments spawned so far; new links are spawned only
     * while it is below 4.
     */
    int _step;
    int _traceNum; // 把隐形炸弹的径迹leijia
    /**
     * Copy of the launch parameter array, kept so trails can be created from the same start state
     * and flight angles can compare against the initial vertical speed pos[5].
     */
    int[] crenelPos;

    /**
     * Frames to wait before a fire starts; step and draw skip the actor while it is positive, and
     * fireAi counts it down.
     */
    int _delay;
    int _aimX, _aimY;
    /**
     * Extra action-end ticks a fire waits before cleanup: 0 when the launch counter is above 1,
     * otherwise 4.
     */
    int _stepNum;
    static int _counterNum;
    private static int _curActorExp;
    int _once;

    static final int SLICEW = 1024;
    static final int DECIMALBIT = 10;
    static final int MAXHITGRID = 7;

    /**
     * Per bomb type row from database table 4: [0] fire action, [1] terrain blast value passed to
     * bombAt, [2] maximum trail count, [3] trail action, [4] bomb type code, [5] base flight
     * action.
     */
    public static int[][] PARAM = null;

    private static final int BOMBTYPE_TANG = 0;
    private static final int BOMBTYPE_LAI = 1;
    private static final int BOMBTYPE_BALL = 2;
    private static final int BOMBTYPE_BLOCK = 3;
    private static final int BOMBTYPE_DUALFIRE = 5;
    private static final int BOMBTYPE_TOOLJUMP = 8;

    boolean _bombing;
    /** Whether this bomb or fire went into _globalFireInfo: not when the owner was 99. */
    boolean _counted;
    static int _mainId;
    static int _deviceId;
    static int _mainIdBuffer;
    /**
     * One flag per character slot, so one fire damages each character at most once (see
     * testHitFlag).
     */
    int[] _aimInfo = new int[MAXHITGRID];
    /**
     * Per team member experience state: -1 still pending, 1 handled; consumExpLevel fills it and
     * resets it to -1 when all are done.
     */
    static int[] _isExpfinish = { -1, -1, -1 };
    /**
     * Slot index of each character hit by the current fire, or -1; disActive clears it.
     */
    private static int[] _collideMainId = new int[MAXHITGRID];
    static {
        for (int i = 0; i < MAXHITGRID; i++) {
            _collideMainId[i] = -1;
        }
    }

    boolean _result;
    static int _bombId;

    static Actor[] _trace;

    /**
     * Reads every row of database table 4 into PARAM; on any exception the stack trace is printed
     * and PARAM keeps whatever rows were filled.
     */
    public static void loadBombDB() {
        try {
            GameDB db = GameDB.getGameDataBase();
            int num = db.getDataNum(4);
            PARAM = new int[num][6];
            DataTable dt;
            for (int j = 0; j < num; j++) {
                dt = db.getData(4, j);

                PARAM[j][1] = dt.getIntItem(4);
                PARAM[j][2] = dt.getIntItem(5);
                PARAM[j][3] = dt.getIntItem(6);
                PARAM[j][0] = dt.getIntItem(8);
                PARAM[j][4] = dt.getIntItem(10);
                PARAM[j][5] = dt.getIntItem(3);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    static int _hurtValue;

    /**
     * Next free slot in _deviveId; initBomb sets it back to 0 for each new bomb.
     */
    static int _index = 0;
    static int[] _deviveId = { -1, -1, -1 };
    /**
     * Device most recently struck by a bomb; disActive clears it when all bombs and fires are
     * gone.
     */
    static Device _deviveBuffer;
    /**
     * Set when a bomb hits a device, so the fire's cleanup runs isCollideDecice instead of the
     * experience step.
     */
    static boolean ISDEVICE = false;
    /**
     * Set by attack when an enemy-type character (type above 2) loses all its health, so
     * consumExpLevel hands out experience.
     */
    static boolean ISDEATH = false;
    /**
     * [0] counts live counted bombs and [1] counts live counted fires; the turn ends only when
     * both are zero or below.
     */
    public static int[] _globalFireInfo = new int[2];

    /**
     * Resets both live counters; call before a round so leftover counts cannot block endBombing.
     */
    public static void initGlobalData() {
        _globalFireInfo[0] = 0;
        _globalFireInfo[1] = 0;

    }

    public Bomb(int i, Avatar m) {
        super(i, m);
    }

    private void loadCrenelPos(int[] pos) {
        crenelPos = new int[pos.length];
        System.arraycopy(pos, 0, crenelPos, 0, crenelPos.length);

    }

    /**
     * Loads a bomb from its launch array: [1] action, [2..3] position, [4..5] velocity, [6..7]
     * acceleration, [8..9] speed caps, [11] counter, [12] owner, [13..14] aim, [15] damage, [17]
     * PARAM row. An owner of 99 reuses the owner saved by the previous launch and starts already
     * exploding on the last action, without counting toward _globalFireInfo.
     */
    public void initBomb(int[] pos) {
        loadCrenelPos(pos);
        _x = pos[2];
        _y = pos[3];
        _vx = pos[4];
        _vy = pos[5];
        _ax = pos[6];
        _ay = pos[7];
        _fx = pos[8];
        _fy = pos[9];
        _aimX = pos[13];
        _aimY = pos[14];
        _bombId = pos[17];

        _result = false;
        _hurtValue = pos[15];
        _counterNum = pos[11];
        _bombing = false;

        _loopAction = true;
        _isBombNull = false;
        _once = 0;
        _mainId = pos[12];
        _deviceId = _mainId;
        _counted = _deviceId != 99;
        if (_counted) {
            _globalFireInfo[0]++;
        }
        _traceNum = 0; // 初始轨迹
        if (_mainId == 99) {
            _mainId = _mainIdBuffer;
            _bombing = true;
            changeAction(_actionNum - 1);
        } else {
            _mainIdBuffer = _mainId;
            changeAction(pos[1]);
        }

        // The trail array is static, so a new bomb replaces the trail list of any earlier bomb.
        int max_traceNum = PARAM[_bombId][2];
        if (max_traceNum > 0) { // 设置最大轨迹数
            _trace = new Actor[max_traceNum];
        } else {
            _trace = null;
        }

        _index = 0;
    }

    /**
     * Gives a trail actor the same start position and motion as the bomb, so it follows the same
     * path; it reads _bombId, set by the latest initBomb.
     */
    public void initTrace(int[] pos) {
        loadCrenelPos(pos);
        _x = pos[2];
        _y = pos[3];
        _vx = pos[4];
        _vy = pos[5];
        _ax = pos[6];
        _ay = pos[7];
        _fx = pos[8];
        _fy = pos[9];

        _loopAction = true;
        _bombing = false;
        changeAction(PARAM[_bombId][3]);

    }

    /**
     * Turns a pooled actor into a fire at (x, y), standing still. fireMode keeps the bomb type in
     * its low 24 bits and direction or ray flags in its high bits. _curAction is set to -1 first
     * so changeAction always restarts the animation, even when it is already on that action.
     */
    public final void initFire(int x, int y, int fireMode) {
        _x = x;
        _y = y;
        _vx = 0;
        _vy = 0;
        _step = 0;
        _delay = 0;
        _bombing = false;
        _fireMode = fireMode;

        int action = PARAM[_bombId][0];
        _curAction = -1;
        changeAction(action);

        if (_counterNum > 1) {
            _stepNum = 0;
        } else {
            _stepNum = 4;
        }
        _counted = _deviceId != 99;
        if (_counted) {
            _globalFireInfo[1]++;
        }

        for (int i = 0; i < _aimInfo.length; i++) {
            _aimInfo[i] = 0;
        }
        // Each new fire shakes the screen, so a chain of fires shakes it once per link.
        _scene.startUpShake(4, 4);

    }

    /**
     * Each frame applies acceleration, clamps speed to _fx/_fy in the direction of the
     * acceleration, then moves the actor in 16 sub-steps so fast bombs cannot skip thin terrain.
     * Each sub-step uses the displacement divided by 16, truncated; for example a displacement of
     * 100 moves 6 per sub-step, 96 in all.
     */
    public void step() {

        if (_delay > 0)
            return;

        nextFrame();

        // The move uses the speed from before this frame's acceleration.
        _dy = _vy;
        _dx = _vx;

        _vx += _ax;
        _vy += _ay;

        // 处理速度类型约束
        if (_ay > 0) {
            if (_vy > _fy)
                _vy = _fy;
        }
        if (_ay < 0) {
            if (_vy < -_fy)
                _vy = -_fy;
        }
        if (_ax > 0) {
            if (_vx > _fx)
                _vx = _fx;
        } else if (_ax < 0) {
            if (_vx < -_fx) {
                _vx = -_fx;
            }
        }

        for (int t = 0; t < 16; t++) {
            _x += (_dx / 16);
            _y += (_dy / 16);
            if (_type == 61) {

                // A bomb stops on its first sub-step collision, and checkBombing shifts it down 4
                // units from that point.
                if (checkBombing())
                    return;

            } else if (_type == 73) {

                fireStep();
            }
        }
        if (_type == 61) {

            // The off-screen check runs once per frame after the move.
            checkBombing1();
        }

    }

    public void ai() {

        switch (_type) {

            case 61:
                bombAi();
                break;

            case 73:
                fireAi();
                break;

            // Trail actors disappear once the bomb has exploded; the last one ends the turn if the
            // owner has no bomb id still at or above 0.
            case 70:
                if (_isBombNull) {
                    _active = false;
                    _scene.disActiveInst(_id);

                    int i;
                    for (i = 0; i < Scene._mainActor[_mainId]._bombId.length; i++) {
                        if (Scene._mainActor[_mainId]._bombId[i] >= 0) {
                            break;
                        }
                    }

                    if (i >= Scene._mainActor[_mainId]._bombId.length) {

                        Scene.getInstance().endBombing();

                    }

                }
                break;
        }

    }

    /**
     * Actors still waiting on _delay are hidden; the clip width and height are passed on as 0.
     */
    public void draw(Graphics g, int mx, int my, int cw, int ch) {
        if (_delay <= 0) {
            super.draw(g, mx, my, 0, 0);
        }
    }

    /**
     * Id of the fire created by fetchFire, handed to the owner in place of this bomb's id; only
     * the single-fire types set it.
     */
    int _newId;

    /**
     * While flying, it updates the flight sprite and drops one trail actor per call. Once it has
     * hit something it either runs the jump tool or replaces itself with fires.
     */
    public void bombAi() {
        if (_bombing) {
            if (toolJump()) {
                return;
            }
            disActive();
            _isBombNull = true;
            fetchFire();

            Scene._mainActor[_mainId].changeBombId(_newId, _id);

        } else {
            calcuBombFlyAngle();
            fetchTrace();

        }
    }

    /**
     * Static, so once any bomb explodes every trail actor of type 70 sees it and removes itself.
     */
    static boolean _isBombNull;

    /**
     * 发射动画;
     */
    public boolean toolJump() {

        // Type 8 does not explode: it moves the owner to the bomb's spot and plays the flight
        // effect once, using _once. It keeps returning true until the owner leaves the flying
        // state, then removes the bomb and ends the turn. _result stops it running again for the
        // same bomb.
        _bombType = PARAM[_bombId][4];
        if (_bombType == BOMBTYPE_TOOLJUMP && !_result) {
            if (_once == 0) {
                changeAction(32);
                Scene._mainActor[_mainId].setPos(_x, _y);
                Scene._mainActor[_mainId].fiyEffect();
                _once++;
            }
            if (!Scene._mainActor[_mainId].isflyState()) {

                _once = 0;
                _result = true;
                disActive();

                _scene.endBombing();

            }
            return true;
        }
        return false;

    }

    /**
     * True if any character hit by this fire is still marked as present in _actorExistFlag[0].
     */
    public boolean noActorCollide() {
        for (int i = 0; i < Scene._tankNum; i++) {

            if (_collideMainId[i] >= 0 && Scene._actorExistFlag[0][i] > 0) {

                return true;
            }
        }
        return false;
    }

    /**
     * Removes the fire once any hit character has finished its hurt state, or at once when it hit
     * nobody still present. Otherwise it stays and is checked again on the next tick.
     */
    public void isAllActorFinsih() {
        if (noActorCollide()) {
            for (int i = 0; i < Scene._tankNum; i++) {
                if (_collideMainId[i] >= 0 && Scene._mainActor[_collideMainId[i]].isHurtOver()) {
                    disActive();
                }
            }
        } else {
            disActive();
        }
    }

    /**
     * Runs after a fire's animation. A double attack removes the fire and returns the camera to
     * the owner. After a kill, it gives experience to the first living team member that is still
     * pending and under role level 20, at most one per call, so later calls go on to the others.
     * This waits while the owner still has live bomb ids (unless in state 4) or _bParam[11] is
     * positive.
     */
    public void consumExpLevel() {
        if (Scene._mainActor[_mainId].isDoubleAttach()) {
            _globalFireInfo[1]--;
            _scene.disActiveInst(_id);
            Scene.changeFocus(Scene._mainActor[_mainId], (byte) 0);

            return;
        }

        if (ISDEATH) {
            for (int i = 0; i < Scene._tankOneTeamNum; i++) {
                if (!Scene._mainActor[i].isDeathState()) {
                    if (_isExpfinish[i] == -1 && !Scene.isAllEnd) {
                        if (Scene._state != 4) {
                            for (int m = 0; m < Scene._mainActor[_mainId]._bombId.length; m++) {
                                if (Scene._mainActor[_mainId]._bombId[m] >= 0) {
                                    return;
                                }
                            }
                        }
                        if (Scene._mainActor[_mainId]._bParam[11] > 0) {
                            return;
                        }
                        if (RoleTeamData.getInstance().getRoleData(i).getRoleInx()[1] < 20) {

                            // A true result means that member needs a level-up screen; isAllEnd
                            // blocks further awards until the scene clears it.
                            if (Scene._mainActor[i].consumeExperience(_curActorExp)) {
                                _isExpfinish[i] = 1;
                                Scene.isAllEnd = true;
                                _scene.setExpForMainActor(i);
                                Scene._mainActor[i].setUesTool(16);
                                return;
                            }
                        }

                        _isExpfinish[i] = 1;
                    }
                } else {
                    _isExpfinish[i] = 1;
                }
            }

            // All members are done only when every _isExpfinish entry up to _tankOneTeamNum is no
            // longer -1; then the state is reset for the next kill and the fire goes through
            // isAllActorFinsih.
            int k = 0;
            while (k < Scene._tankOneTeamNum && (_isExpfinish[k] != -1))
                k++;

            if (k == Scene._tankOneTeamNum && !Scene.isAllEnd) {
                ISDEATH = false;
                for (int j = 0; j < Scene._tankOneTeamNum; j++) {
                    _isExpfinish[j] = -1;
                }
                _curActorExp = 0;
                isAllActorFinsih();
            }
        } else {
            ISDEATH = false;
            isAllActorFinsih();
        }
    }

    // 火焰与平板，炸弹的碰撞的检测
    private void isCollideDecice() {
        // Every device recorded by bombCollisionDevice that is still active and of type 99
        // switches to its exploding-fire state.
        for (int i = 0; i < 3; i++) {
            if (_deviveId[i] == -1)
                continue;

            if (Scene._activeInsts[_deviveId[i]] != null) {
                switch (Scene._activeInsts[_deviveId[i]]._type) {
                    case 99:
                        if (_deviveId[i] != -1) {
                            ((Device) Scene._activeInsts[_deviveId[i]]).changeExploderFire();
                        }
                        break;

                    default:

                        break;
                }
            }
        }

        if (_deviveBuffer != null) {
            switch (_deviveBuffer._type) {
                // Type 98 is a board the bomb landed on: once it can move, experience is handled
                // and the device flag is cleared.
                case 98:
                    if (_deviveBuffer.canBoardMove()) {
                        consumExpLevel();
                        ISDEVICE = false;
                    }
                    break;

                case 99:
                    // A type 99 device takes over the explosion, so the fire removes itself
                    // straight away and lowers the fire counter by hand instead of going through
                    // disActive.
                    _scene.disActiveInst(_id);

                    _globalFireInfo[1]--;
                    ISDEVICE = false;
                    for (int i = 0; i < 3; i++) {// 判断几跟柳爆了
                        _deviveId[i] = -1;
                    }

                    break;
            }
        }
    }

    /**
     * Runs each tick for a fire. It waits out _delay, blasts terrain once at its grid cell (except
     * for the jump tool), then for each mode damages characters and, after the animation has ended
     * more than _stepNum times, runs the device or experience cleanup.
     */
    public void fireAi() {

        if (_delay-- > 0)
            return;

        if (!_bombing) { // 立刻炸掉石头
            if ((_fireMode & 0xffffff) != BOMBTYPE_TOOLJUMP && _scene != null) {
                _bombing = true;

                int gx = _x >> DECIMALBIT;
                int gy = _y >> DECIMALBIT;
                _scene._bk.bombAt(gx, gy, PARAM[_bombId][1]);

            }
        }
        switch (_fireMode & 0xffffff) {
            case BOMBTYPE_TANG:
            case BOMBTYPE_LAI:
            case BOMBTYPE_BALL:
            case BOMBTYPE_BLOCK:
            case 6://双喷火
            case 7://五柱子
            case 9:
                {
                    // Damage is applied every tick, but testHitFlag limits it to one hit per
                    // character per fire.
                    attack();

                    if (isActionEnd()) {
                        _deday++;
                        if (_deday > _stepNum) {

                            if (ISDEVICE)
                                isCollideDecice();
                            else
                                consumExpLevel();
                        }
                    }
                    break;
                }
            case BOMBTYPE_DUALFIRE:
                {
                    attack();

                    if (isActionEnd()) {
                        _deday++;
                        if (_deday > _stepNum) {

                            if (ISDEVICE) {
                                isCollideDecice();
                            } else {
                                if (Scene._mainActor[_mainId].isDoubleAttach()) {

                                    disActive();

                                    Scene.changeFocus(Scene._mainActor[_mainId], (byte) 0);
                                    return;
                                }
                                consumExpLevel();
                            }
                        }
                    } else {

                        // Dual fire crawls: on frame 1 each link spawns the next one 10 units
                        // further in its direction and passes on _step, so a chain stops after 4
                        // links. The sign bit of fireMode marks the left-moving chain.
                        if (_curFrame == 1 && _step++ < 4) {
                            Bomb bf = (Bomb) Scene.fetchActorForBomb(73);
                            if (bf != null) {
                                int sign = ((_fireMode & Integer.MIN_VALUE) != 0) ? -10 << DECIMALBIT : 10 << DECIMALBIT;

                                int x = _x + sign;
                                bf.initFire(x, _y, _fireMode);
                                bf._step = _step;

                                // If the new link would have no ground under it or would be inside
                                // a wall, it is put back on this link's x.
                                if (!bf.checkGround())
                                    x -= sign;
                                else if (sign < 0 && bf.checkLeftWall(0))
                                    x -= sign;
                                else if (sign > 0 && bf.checkRightWall(0))
                                    x -= sign;
                                bf._x = x;
                            }
                        }
                    }
                    break;
                }
            case 10:
                // Only the head of a ray pole (flag 0x20000000) spawns extra poles. On frame 2,
                // while _step is below 4, it adds a pole at x shifted by 30 minus
                // Function.Random(60) units, standing on the first solid point in that column or
                // at the screen bottom if none is found.
                if (((_fireMode & 0x20000000) != 0)) {
                    attack();
                    if (_curFrame == 2 && _step < 4) {
                        int y0, y1;
                        y0 = Scene._camy;
                        int x = (_x >> DECIMALBIT);
                        y1 = (Scene._camy + Scene._camh) >> DECIMALBIT;

                        int x0 = x + (30 - Function.Random(60));
                        int[] pos = new int[2];

                        if (_scene.findSolidPoint(x0, 0, y1, pos)) {
                            pos[0] <<= DECIMALBIT;
                            pos[1] <<= DECIMALBIT;
                            productRayPole(pos[0], pos[1], y0, false);
                        } else {
                            x0 <<= DECIMALBIT;
                            productRayPole(x0, y0 + Scene._camh, y0, false);
                        }
                    }
                }

                if (isActionEnd()) {
                    _deday++;
                    if (_deday > _stepNum) {

                        if (ISDEVICE)
                            isCollideDecice();
                        else {

                            if (Scene._mainActor[_mainId].isDoubleAttach()) {

                                disActive();

                                Scene.changeFocus(Scene._mainActor[_mainId], (byte) 0);
                                return;
                            }
                            consumExpLevel();

                        }
                    }
                }

                break;
        }
    }

    /**
     * Used during each fire sub-step: dual fires check walls, and stop moving sideways when there
     * is no ground under them.
     */
    public void fireStep() {
        if ((_fireMode & 0xffffff) == BOMBTYPE_DUALFIRE) {
            checkLeftWall(0);
            checkRightWall(0);

            if (!checkGround())
                _vx = 0;
        }
    }

    /**
     * Removes a bomb that has flown more than 50 units past the left, right or bottom of the
     * camera while moving that way. The top is open, so high arcs can come back down. All of the
     * owner's bomb ids are cleared.
     */
    public boolean checkBombing1() {
        if (_bombing) {
            return false;
        }
        if (!_bombing) {
            Scene scene = GameMainLogic._scene;
            final int OUT_MAP_EXTENT = 50 << 10;
            int outLeft = Scene._camx - OUT_MAP_EXTENT;

            int outRight = Scene._camx + Scene._camw + OUT_MAP_EXTENT;
            int outBottom = Scene._camy + Scene._camh + OUT_MAP_EXTENT;

            int ix = _x >> DECIMALBIT;
            int iy = _y >> DECIMALBIT;

            if ((_vx <= 0 && _x < outLeft) ||
                    (_vx >= 0 && _x > outRight) ||
                    (_vy >= 0 && _y > outBottom)) {

                disActive();
                for (int i = 0; i < Scene._mainActor[_mainId]._bombId.length; i++) {
                    if (Scene._mainActor[_mainId]._bombId[i] >= 0) {

                        Scene._mainActor[_mainId]._bombId[i] = -1;
                    }
                }

                // Returns true only when no bombs or fires remain. The turn ends only if the
                // owner's _bParam[11] is 0 or below, so any value above 0 keeps the turn going.
                if (_globalFireInfo[0] <= 0 && _globalFireInfo[1] <= 0) {// 在本队长全部都爆完的状态下
                    if (Scene._mainActor[_mainId]._bParam[11] <= 0) {
                        scene.endBombing();
                    }

                    return true;
                }
                return false;
            }

        }

        return false;
    }

    // 球体进行的碰撞判定
    public boolean checkBombing() {
        if (_bombing)
            return false;

        if (!_bombing) {
            Scene scene = GameMainLogic._scene;
            final int OUT_MAP_EXTENT = 50 << 10;

            int outLeft = Scene._camx - OUT_MAP_EXTENT;

            int outRight = Scene._camx + Scene._camw + OUT_MAP_EXTENT;
            int outBottom = Scene._camy + Scene._camh + OUT_MAP_EXTENT;

            int ix = _x >> DECIMALBIT;
            int iy = _y >> DECIMALBIT;

            if (scene.isSolidArea(null, ix, iy, 8, 4))
                _bombing = true;
            else if (bombFlyingCollision())
                _bombing = true;
            else if (bombCollisionDevice())// 球体与平板的碰撞注册函数
                _bombing = true;

        }
        if (_bombing) { // 爆炸开始
            _vy = 0;
            _vx = 0;
            _ay = 0;
            _ax = 0;
            _y += SLICEW * 4;
        }

        return _bombing;
    }

    /**
     * Damages each present character this fire overlaps, at most once each. Normally a fire that
     * hits its owner's own team stops the whole loop, unless in teaching or state 4, or while a
     * device is stored and ISDEVICE is false. Each hit raises the owner's anger by 5. A kill of a
     * type above 2 adds that character's experience (column 2 of table 1) to _curActorExp, while a
     * kill of type 2 or below resets it to 0.
     */
    private final void attack() {
        Scene scene = _scene;
        final MainActor[] mainCharacters = Scene._mainActor;
        int count = Scene._tankNum;

        for (int i = 0; i < count; i++) {
            if (Scene._actorExistFlag[0][i] < 0)
                continue;
            int gridx = 0;
            if (collide(mainCharacters[i]) && testHitFlag(i)) {
                // Flag row 1 holds each slot's team: 1 for types above 2, 0 otherwise, matching
                // how the owner's side is computed here.
                if (Scene._actorExistFlag[1][i] == ((mainCharacters[_mainId]._type > 2) ? 1 : 0)) {
                    if (!mainCharacters[_mainId].isTeaching() && Scene._state != 4) {
                        if (_deviveBuffer == null)
                            return;
                        else if (ISDEVICE)
                            return;
                    }
                }

                // 命中，主角产生受攻击事件
                _collideMainId[i] = i;
                Scene._mainActor[i]._rcInfo[0] = Scene._mainActor[i]._id;
                // In state 4, characters of type 2 or below are marked as hit but take no damage,
                // and the loop ends there.
                if (Scene._state == 4 && Scene._mainActor[i]._type <= 2) {
                    return;
                }

                // 主角血被打完
                if (Scene._mainActor[_collideMainId[i]].consumeHp(-_hurtValue)) {
                    MainActor mainActor = mainCharacters[_collideMainId[i]];
                    if (mainActor._type > 2) {
                        ISDEATH = true;
                        DataTable dt = GameDB.getGameDataBase().getData(1, mainActor._mainActorInfo[1]);
                        _curActorExp += dt.getIntItem(2);
                    } else {
                        _curActorExp = 0;
                    }
                }
                // 己方怒气值上升
                mainCharacters[_mainId].consumeAngry(5);
                if (_mainId < 10 && mainCharacters[_mainId].isLightAttack()) {
                    Scene._mainActor[_collideMainId[i]].setStopIcon();

                }
            }
        }
    }

    // 球体与人身的碰撞注册
    private final boolean bombFlyingCollision() {
        Scene scene = _scene;
        for (int i = 0; i < Scene._tankNum; i++) {
            if (Scene._mainActor[i].isDeathState() || Scene._actorExistFlag[0][i] < 0)
                continue;

            MainActor mainActor = Scene._mainActor[i];
            if (collide(mainActor) && Scene._actorExistFlag[1][i] != _scene._lastTeam)
                return true;
            else if (collide(mainActor) && !_scene.isScriptEnd())
                return true;
        }

        return false;
    }

    // 球体与平板的碰撞注册函
    private final boolean bombCollisionDevice() {
        Scene scene = _scene;
        for (int i = 0; i < Scene._activeInsts.length; i++) {
            if (!(Scene._activeInsts[i] instanceof Device)) {
                continue;
            }

            if (collide(Scene._activeInsts[i])) {
                if (((Device) Scene._activeInsts[i])._type == 99) {
                    _deviveId[_index] = i;
                    _index++;
                    ISDEVICE = true;
                    _deviveBuffer = (Device) Scene._activeInsts[i];
                    _deviveBuffer.changeAction(_deviveBuffer._curAction + 1);

                    return true;
                }
                else if (((Device) Scene._activeInsts[i])._type == 97) {
                    ((Device) Scene._activeInsts[i]).collideBoxProcess();

                    return false;
                } else if (((Device) Scene._activeInsts[i])._type == 98) {

                    // 进入乘车状态
                    if (((Device) Scene._activeInsts[i]).canBoardMove()) {
                        ISDEVICE = true;
                        _deviveBuffer = (Device) Scene._activeInsts[i];
                        Scene.changeFocus(_deviveBuffer, (byte) 1);

                        ((Device) Scene._activeInsts[i]).changeBoardMove();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only the first time slot i is tested after initFire cleared _aimInfo.
     */
    private final boolean testHitFlag(int i) {
        if (_aimInfo[i] > 0)
            return false;
        else {
            _aimInfo[i] = 1;
            return true;
        }
    }

    /**
     * Spawns fires for the bomb type at its position. Types 0-3 and 6 make one fire, type 5 makes
     * two opposite crawling fires, type 7 makes five pillars, and types 9 and 10 make a ray pole.
     * Types 4 and 8 make none.
     */
    private void fetchFire() {
        Scene scene = _scene;
        int gx = _x >> DECIMALBIT;
        int gy = _y >> DECIMALBIT;

        _bombType = PARAM[_bombId][4];
        _fireMode = _bombType;
        switch (_bombType) {
            case BOMBTYPE_TANG:
            case BOMBTYPE_LAI:
            case BOMBTYPE_BALL:
            case BOMBTYPE_BLOCK:
            case 6:
                {
                    Bomb bomb = (Bomb) Scene.fetchActorForBomb(73);
                    if (bomb != null) {
                        bomb.initFire(_x, _y, _fireMode);
                        _newId = bomb._id;
                    }

                    break;
                }

            case BOMBTYPE_DUALFIRE:

                for (int i = 0; i < 2; i++) {

                    Bomb bf = (Bomb) Scene.fetchActorForBomb(73);
                    // The sign bit marks the left chain and 0x40000000 the right one; the low 24
                    // bits keep the type.
                    int sign = (i == 0) ? Integer.MIN_VALUE : (0x10 << 26);

                    if (bf != null) {
                        bf.initFire(_x, _y, _fireMode | sign);
                    }
                }
                break;

            case 7://五柱子的产生
                {
                    int[] pos = new int[2];

                    int d = 0;
                    int s = 0;
                    int y1 = 0;
                    Bomb bf = null;

                    y1 = (Scene._camh >> DECIMALBIT);
                    for (int q = 0; q < 5; q++) {
                        bf = (Bomb) Scene.fetchActorForBomb(73);
                        if (bf == null)
                            continue;
                        // Pillars alternate sides and widen with a staggered start: q = 0..4 gives
                        // offsets -10, 10, -20, 20, -30 grid units and delays 0, 0, 3, 3, 6
                        // frames. Each one stands on ground found within 40 units above or below,
                        // or at the bomb itself.
                        d = (q % 2 == 0) ? -1 : 1;
                        s = q / 2 * 10;
                        if (scene.findSolidPoint(gx + s * d + d * 10, gy - 40, gy + 40, pos)) {
                            pos[0] <<= DECIMALBIT;
                            pos[1] <<= DECIMALBIT;

                            bf.initFire(pos[0], pos[1], _fireMode);

                        } else {
                            bf.initFire(_x, _y, _fireMode);
                        }
                        bf._delay = (q / 2) * 3;
                    }

                    break;
                }

            case 9:
            case 10:
                {
                    int[] point = new int[2];
                    int count = 1;
                    int countX;
                    int x, y0, y1;
                    x = (_x >> DECIMALBIT);
                    y0 = Scene._camy;
                    y1 = (Scene._camy + Scene._camh) >> DECIMALBIT;

                    // count is 1, so a single pole rises from the first solid point below column
                    // x, or from the bottom of the camera view.
                    for (countX = 0; countX < count; countX++) {
                        if (scene.findSolidPoint(x, 0, y1, point)) {
                            point[0] <<= DECIMALBIT;
                            point[1] <<= DECIMALBIT;
                            productRayPole(point[0], point[1], y0, true);
                        } else {
                            productRayPole(_x, y0 + Scene._camh, y0, true);
                        }

                    }
                    break;
                }
        }
    }

    /**
     * Builds a vertical pole of fires: a head at (x, y) flagged 0x20000000, then body pieces
     * flagged 0x10000000 every 20 units up while above y0. For example y = 100 and y0 = 40 (in
     * units) gives pieces at 100, 80 and 60. Only a pole spawned by another pole passes on _step +
     * 1, which limits how many times poles repeat.
     */
    private void productRayPole(int x, int y, int y0, boolean isFetchBomb) {
        int mode = _fireMode & 0x00ffffff;
        Bomb bomb = (Bomb) Scene.fetchActorForBomb(73);

        if (bomb != null) {
            bomb.initFire(x, y, mode | 0x20000000);

            if (!isFetchBomb)
                bomb._step = _step + 1;
        }
        for (; y > y0; y -= 20 << DECIMALBIT) {
            bomb = (Bomb) Scene.fetchActorForBomb(73);
            if (bomb != null) {
                bomb.initFire(x, y, mode | 0x10000000);
            }
        }
    }

    /**
     * 产生隐形炸弹;
     */
    private void fetchTrace() {// 隐形子弹的设置

        if (PARAM[_bombId][2] > 0 && _active) {
            Actor tempTrace = null;
            if (_traceNum >= PARAM[_bombId][2])
                return;

            tempTrace = Scene.fetchActorForBomb(70);

            if (_trace != null) {
                _trace[_traceNum] = tempTrace;
                _traceNum++;
            }

            if (tempTrace != null)
                ((Bomb) tempTrace).initTrace(crenelPos);
        }
    }

    /**
     * Sorts the owner's action into 0, 1 or 2 for calcuBombFlyAngle; 1 keeps the sprite on the
     * straight up or down frames, and 2 uses the steep-angle frames.
     */
    private int getCurAction(int m_action) {
        int action = m_action;
        switch (action) {
            case 10:
            case 11:
            case 22:
            case 23:
            case 24:
            case 25:
                return 1;
            case 4:
            case 5:
            case 12:
            case 26:
            case 27:
            case 30:
            case 31:
            case 34:
            case 35:
            case 40:
                return 2;
        }

        return 0;
    }

    /**
     * Picks one of 9 flight frames after the base action in PARAM[_bombId][5], only for base
     * actions 18 and 27, and not while _bParam[11] is above 0. With horizontal speed of at least 2
     * units, the frame follows vertical speed compared with fractions of the launch speed
     * crenelPos[5]. Otherwise frame 8 is for falling and frame 0 for rising. _flipFlag is ORed in
     * to keep the facing.
     */
    public void calcuBombFlyAngle() {// 炸弹方向的控制
        if ((PARAM[_bombId][5]) != 18 &&
        (PARAM[_bombId][5]) != 27) {
            return;
        }

        if (Scene._mainActor[_mainId]._bParam[11] > 0) {
            return;
        }

        int vx = Math.abs(_vx);
        int vy = Math.abs(_vy);

        if (getCurAction(Scene._mainActor[_mainId]._action) != 1 && vx >= 2048) {
            if (getCurAction(Scene._mainActor[_mainId]._action) == 2 && vy > 2048) {
                // 速度沿y轴飞行，根据y轴速度来确定转过的角度。
                if (_vy < 10240) {
                    changeAction(PARAM[_bombId][5] + 4 | _flipFlag);
                } else if (_vy < 20480) {
                    changeAction(PARAM[_bombId][5] + 5 | _flipFlag);
                } else if (_vy < 30720) {
                    changeAction(PARAM[_bombId][5] + 6 | _flipFlag);
                }
            } else if (vy < 2048) {
                changeAction(PARAM[_bombId][5] + 4 | _flipFlag);
            } else if (_vy < 0) {// 向上是负数
                // Upward speeds are negative, so a value below two thirds of a negative launch
                // speed is the fastest climb and gives frame 1, easing to frame 3 near the top of
                // the arc.
                if (_vy < ((crenelPos)[5] * 2 / 3)) {
                    changeAction(PARAM[_bombId][5] + 1 | _flipFlag);
                } else if (_vy < (crenelPos[5] * 1 / 3)) {
                    changeAction(PARAM[_bombId][5] + 2 | _flipFlag);
                } else {
                    changeAction(PARAM[_bombId][5] + 3 | _flipFlag);
                }
            } else {// 向下是正数
                if (_vy < (Math.abs(crenelPos[5]) * 1 / 3)) {
                    changeAction(PARAM[_bombId][5] + 5 | _flipFlag);
                } else if (_vy < (Math.abs(crenelPos[5]) * 2 / 3)) {
                    changeAction(PARAM[_bombId][5] + 6 | _flipFlag);
                } else if (_vy < (Math.abs(crenelPos[5]) * 4 / 5)) {
                    changeAction(PARAM[_bombId][5] + 7 | _flipFlag);
                }
            }
        } else if (_vy >= 0) {
            changeAction(PARAM[_bombId][5] + 8 | _flipFlag);
        } else {
            changeAction(PARAM[_bombId][5] + 0 | _flipFlag);
        }

    }

    /**
     * Removes this actor and lowers its bomb or fire counter if it was counted. When the last fire
     * goes and no bombs remain, it ends teaching mode or, once the script has ended and
     * _bParam[11] is not positive, ends the turn. The shared hit list is cleared each time.
     */
    protected void disActive() {
        if (_type == 61) {
            if (_counted) {
                _globalFireInfo[0]--;
            }
        } else if (_type == 73) {
            if (_counted) {
                _globalFireInfo[1]--;
            }

            if (_globalFireInfo[0] <= 0 && _globalFireInfo[1] <= 0) {// 在本队长全部都爆完的状态下

                if (_scene.getceneTeach()) {
                    Scene._mainActor[_mainId].closeTeach();
                    _scene.setMainFocus();
                } else if (_scene.isScriptEnd() && Scene._mainActor[_mainId]._bParam[11] <= 0) {
                    _scene.endBombing();
                }
                _deviveBuffer = null;

            }
        }
        _deday = 0;
        _scene.disActiveInst(_id);

        _vx = 0;
        _vy = 0;
        for (int i = 0; i < MAXHITGRID; i++) {
            _collideMainId[i] = -1;
        }
    }
}
