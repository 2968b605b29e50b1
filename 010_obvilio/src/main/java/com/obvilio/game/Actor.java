/*
 * Actor is the base game object. It holds a sprite Avatar, a position in fixed-point units where
 * 1024 equals one pixel, velocity, acceleration and speed limits. It also holds body, view and
 * action boxes copied from the Avatar for the current action and mirrored by the flip bits.
 * createActor picks a subclass from the numeric type, and activate binds the actor to a Scene and
 * an id. One of the init overloads then sets position, action and motion defaults. ai, step, the
 * ground and wall checks and draw are the per-frame operations, and they read the scene
 * background's 1-bit physics bitmaps and the Scene's init data.
 */
package com.obvilio.game;

import com.obvilio.customise.ActorInfo;
import com.obvilio.customise.R;
import com.obvilio.engine.Avatar;
import com.obvilio.engine.KeyCode;

import javax.microedition.lcdui.Graphics;

/**
 * Actor
 * 角色基类：持有精灵(Avatar)、速度、加速度、碰撞盒等基础状态，
 * 提供动作切换、运动学计算、地形碰撞与绘制能力。
 */
public class Actor {

    // ---------- 基础标识与状态 ----------
    /** 是否关闭AI */
    protected boolean _closeAI;

    /** 是否激活 */
    protected boolean _active;

    /** 角色类型 */
    protected int _type;

    /** 角色动作索引 */
    protected int _action;

    /** 当前播放动作 */
    protected int _curAction = -1;

    // ---------- 帧动画相关 ----------
    /** 动作总数 */
    protected int _actionNum;

    /** 当前动作帧 */
    protected int _curFrame;

    /** 动作播放完毕标志 */
    protected boolean _actionEnd;

    /** 动作循环标志 */
    protected boolean _loopAction;

    /** 角色闪烁周期 */
    protected int _flicker;

    /** 当前动作的总帧数 */
    protected short _actFrmNum;

    /** 翻转标志 */
    protected int _flipFlag;

    // ---------- 调色板 ----------
    /** 精灵所用的调色板索引 */
    protected int _palNo;

    // ---------- 躯体坐标 ----------
    /** 躯体左右坐标 */
    protected int _l, _r;

    /** 躯体上下坐标 */
    protected int _t, _b;

    // ---------- 视区坐标 ----------
    /** 视区左右坐标 */
    protected int _vl, _vr;

    /** 视区上下坐标 */
    protected int _vt, _vb;

    // ---------- 动作坐标 ----------
    /** 动作左右坐标 */
    protected int _al, _ar;

    /** 动作上下坐标 */
    protected int _at, _ab;

    // ---------- 运动学 ----------
    /** ID */
    protected int _id;

    /** 当前位置 X */
    protected int _x;

    /** 当前位置 Y */
    protected int _y;

    /** X方向增量 */
    protected int _dx;

    /** Y方向增量 */
    protected int _dy;

    /** X方向速度 */
    protected int _vx;

    /** Y方向速度 */
    protected int _vy;

    /** X方向加速度 */
    protected int _ax;

    /** Y方向加速度 */
    protected int _ay;

    /** X方向最大速度 */
    protected int _fx;

    /** Y方向最大速度 */
    protected int _fy;

    /** 重力（向下正） */
    protected int _gravity;

    /** 角色是否在地面上 */
    protected boolean _onGround;

    /** 自动寻路目标X */
    protected int _destX;

    /** 自动寻路目标Y */
    protected int _destY;

    /** 动画 */
    protected Avatar _anim;

    /** 场景 */
    protected Scene _scene;

    /**
     * Saved state for this actor. It stays null until setActorInfo fills it.
     */
    private ActorInfo _actorInfo;

    /** 记录脚本是否执行完毕 */
    protected boolean _isScriptEnd;

  /**
   * 构造：记录类型，关联Avatar，初始化为未激活状态。
   */
    public Actor(int type, Avatar avatar) {
        _type = type;
        _anim = avatar;
        // The action count is read once from the Avatar. The actor stays inactive until activate
        // runs.
        _actionNum = avatar.getActionNum();
        _active = false;
        _closeAI = false;
    }

    /**
     * 按类型创建场景实例
     */
    public static final Actor createActor(int type, Avatar avatar) {
        // The four type sets tested here do not overlap, so their order does not change the
        // result. Any other code, such as 65, gets a plain Actor.
        if (Actor.isMainActorType(type)) {
            return new MainActor(type, avatar); // 主角类型
        } else if (isBombActorType(type)) {
            return new Bomb(type, avatar); // 爆炸类型
        } else if (isAssistantType(type)) {
            return new Assistant(type, avatar); // 辅助类型
        } else if (isDeviceType(type)) {
            return new Device(type, avatar); // 平台类型
        }
        return new Actor(type, avatar); // 通用类型
    }

    public static final boolean isMainActorType(int type) {
        switch (type) {
        case 0:
        case 1:
        case 2:
            return true;
        default:
            return type >= 30 && type <= 59;
        }
    }

    public static final boolean isBombActorType(int type) {
        switch (type) {
        case 61:
        case 70:
        case 73:
        case 74:
            return true;
        default:
            return false;
        }
    }

    /**
     * Assistant.setKind maps these same codes to its kind values.
     */
    public static final boolean isAssistantType(int type) {
        switch (type) {
        case 72:
        case 75:
        case 77:
        case 78:
        case 79:
        case 82:
        case 90:
        case 91:
        case 92:
            return true;
        default:
            return type >= 18 && type <= 29;
        }
    }

    public static final boolean isDeviceType(int type) {
        switch (type) {
        case 96:
        case 97:
        case 98:
        case 99:
            return true;
        default:
            return false;
        }
    }

    /**
     * 激活角色：保存所属场景与ID并标记可用。
     */
    public Actor activate(Scene scene, int id) {
        // init(byte[]) reads _scene and _id to look up saved ActorInfo, so activate must run
        // before it. It returns this so the calls can be chained.
        _id = id;
        _active = true;
        _scene = scene;
        return this;
    }

    /**
     * 按地图预置数据初始化：计算坐标、动作、速度、加速度、限速等。
     * 行为：变换坐标单位、更新位置与速度、切换与翻转动作、设置限速，并恢复已保存的角色信息。
     */
    public boolean init(byte[] actorData) {
        // The values read at offsets 1 and 3 are pixel coordinates. Shifting them left 10 bits
        // gives the fixed-point unit that draw and collide shift back with >> 10.
        _x = R.changeInt(actorData, 1, 2) << 10; // 实际位置
        _y = R.changeInt(actorData, 3, 2) << 10; // 实际位置
        _palNo = (int) actorData[6]; // 角色的调色板索引
        // The low six bits of byte 5 give the action index, 0 to 63. Bits 7 and 6 become the top
        // flip bits that changeAction stores in _flipFlag. For example, a byte of 0x85 gives
        // action 5 | 0x80000000.
        int action = (int) (actorData[5] & 0x3f); // 动作
        if ((actorData[5] & 0x80) != 0) {
            action |= 0x80000000; // 水平翻转
        }
        if ((actorData[5] & 0x40) != 0) {
            action |= 0x40000000; // 垂直翻转
        }
        changeAction(action);
        _dx = _dy = _vx = _vy = _ax = _ay = 0; // 运动状态
        // 0xf000 is 61440 units, which is 60 pixels per step, used as the clamp in step.
        _fx = _fy = 0x0000f000; // 角色最大速度
        _flicker = 0;
        _loopAction = true;
        _gravity = 0x00000c00; // 默认辅助重力加速度
        // If a record is stored for this level and id, its action and fixed-point position replace
        // the values taken from the map data.
        ActorInfo info = ActorInfo.checkIsHaveCurActor(_scene.getGameLogic().getLevel(), _id);
        if (info != null) {
            changeAction(info.getCurAction());
            _x = info.getCurX();
            _y = info.getCurY();
        }
        return true;
    }

    /**
     * 按参数初始化：设置位置与动作，并复位运动参数。
     */
    public void init(int action, int x, int y) {
        // Unlike the byte[] form, x and y are stored unshifted, so callers pass fixed-point
        // values. No saved ActorInfo is consulted, and the palette is reset to 0.
        _x = x;
        _y = y;
        _dx = _dy = _vx = _vy = _ax = _ay = 0;
        _fx = _fy = 0x0000f000; // 角色最大速度
        _palNo = 0;
        _flicker = 0;
        _loopAction = true;
        _gravity = 0x00000c00; // 默认辅助重力加速度
        changeAction(action);
    }

    /** 动作改变 */
    public final void changeAction(int action) {
        int actNum;
        // An unchanged action word returns early so the running frame is kept. The same index with
        // different flip bits is a new word and restarts at frame 0.
        if (action == _curAction) {
            return;
        }
        _curAction = action;
        // The low 16 bits select the action. The top four bits are the flip flags: 0x80000000
        // mirrors horizontally and 0x40000000 vertically.
        _action = _curAction & 0xffff;
        actNum = _anim.getActionNum();
        if ((_action < 0) || (_action > actNum)) {
            return;
        }
        _actionEnd = false;
        _curFrame = 0; // 从第一帧开始播放
        _actFrmNum = _anim.getActFrmNum(_action);
        
        _flipFlag = _curAction & 0xf0000000;
        // A horizontal flip mirrors each box about the origin by swapping and negating left and
        // right. For example, l=-8 and r=12 become l=-12 and r=8.
        if ((_flipFlag & 0x80000000) == 0) {
            _l = _anim._l[_action];
            _r = _anim._r[_action];
            _vl = _anim._vl;
            _vr = _anim._vr;
            _al = _anim._al[_action];
            _ar = _anim._ar[_action];
        } else {
            _l = -_anim._r[_action];
            _r = -_anim._l[_action];
            _vl = -_anim._vr;
            _vr = -_anim._vl;
            _al = -_anim._ar[_action];
            _ar = -_anim._al[_action];
        }
        // A vertical flip does the same for top and bottom.
        if ((_flipFlag & 0x40000000) == 0) {
            _t = _anim._t[_action];
            _b = _anim._b[_action];
            _vt = _anim._vt;
            _vb = _anim._vb;
            _at = _anim._at[_action];
            _ab = _anim._ab[_action];
        } else {
            _t = -_anim._b[_action];
            _b = -_anim._t[_action];
            _vt = -_anim._vb;
            _vb = -_anim._vt;
            _at = -_anim._ab[_action];
            _ab = -_anim._at[_action];
        }
    }

    /** 是否翻转 */
    public boolean isFlip() {
        return _flipFlag != 0;
    }

    /**
     * 设置AI开关。
     */
    public void setAI(boolean closeAI) {
        _closeAI = closeAI;
    }

    /** AI总接口（基类空实现，由子类覆写） */
    public void ai() {
    }

    /**
     * one step运动学：按加速度更新速度并限幅，再累加位移；仅在执行步进时更新动画。
     */
    public void step() {
        // _dx and _dy take the velocity from before acceleration is added, so the position moves
        // by the old velocity and the new one applies next step. The clamp acts only in the
        // direction the acceleration pushes. With _ax > 0, _vx stops at _fx, but a speed above _fx
        // with _ax == 0 is left as it is.
        if (isExecuteStep()) {
            nextFrame();
            _dx = _vx;
            _dy = _vy;
            _vx += _ax;
            _vx = (_ax > 0 && _vx > _fx) ? _fx : _vx;
            _vx = (_ax < 0 && _vx < -_fx) ? -_fx : _vx;
            _vy += _ay;
            _vy = (_ay > 0 && _vy > _fy) ? _fy : _vy;
            _vy = (_ay < 0 && _vy < -_fy) ? -_fy : _vy;
            _x += _dx;
            _y += _dy;
        }
    }

    /**
     * 推进到下一帧
     * 根据动作循环标志决定是否循环
     */
    public final void nextFrame() {
        // Looping actions wrap to frame 0 and report the end only for that step. Non-looping
        // actions hold the last frame and keep reporting the end. For example, with 4 frames,
        // frame 3 moves to 4 and then wraps to 0.
        _curFrame++;
        if (_curFrame >= _actFrmNum) {
            if (_loopAction) {
                _curFrame = 0;
                _actionEnd = true; // 动作播放一次即结束，尽管再开始播放
            } else {
                _curFrame--;
                _actionEnd = true;
            }
        } else {
            _actionEnd = false;
        }
    }

    /**
     * 是否执行AI
     * @return 
     */
    public final boolean isExecuteAI() {
        return (!_closeAI);
    }

    /**
     * 是否执行step()
     * @return 
     */
    public final boolean isExecuteStep() {
            return true;
    }

    /**
     * 绘制（考虑闪烁与视口裁剪）
     * 
     * @param g
     *                  Graphics对象
     * @param xView
     *                  视口x坐标
     * @param yView
     *                  视口y坐标
     * @param adjustVX
     *                  调整视口水平坐标
     * @param adjustVY
     *                  调整视口垂直坐标
     */
    public void draw(Graphics g, int xView, int yView, int adjustVX, int adjustVY) {
        int drawX, drawY;
        // _flicker counts down on every draw call. While it is still above zero after the
        // decrement, even values skip drawing. Starting from 5, the values go 4 (skipped), 3
        // (drawn), 2 (skipped), 1 (drawn), and from 0 on every call draws.
        if (--_flicker > 0) {
            if ((_flicker & 1) == 0) {
                return;
            }
        }
        // Pixel position relative to the view origin. The view box is then tested against x 0..240
        // and y 0..320, and the Avatar draw is skipped when the box lies wholly outside that
        // range.
        drawX = (_x >> 10) - xView - adjustVX;
        drawY = (_y >> 10) - yView - adjustVY;
        if (((drawX + _vr) < 0) || ((drawX + _vl) > 240)) {
            return;
        }
        if (((drawY + _vb) < 0) || ((drawY + _vt) > 320)) {
            return;
        }
        _anim.draw(g, drawX, drawY, _curAction, _curFrame, _palNo);
    }

    /**
     * 碰撞检测：矩形盒相交判定。
     * 当本体或目标的躯体盒未定义（宽或高为0）时直接返回false。
     */
    public final boolean collide(int l, int t, int r, int b) {
        int x1, y1, x2, y2, x3, y3, x4, y4;
        // An empty body box on either side counts as no box, so there is no hit. l, t, r and b are
        // absolute pixel coordinates. The comparisons are inclusive, so boxes that only share an
        // edge, such as x2 = 10 and x3 = 10, collide.
        if ((_l == _r) || (_t == _b) || (l == r) || (t == b)) {
            return false;
        }
        x1 = (_x >> 10) + _l;
        x2 = (_x >> 10) + _r;
        y1 = (_y >> 10) + _t;
        y2 = (_y >> 10) + _b;
        x3 = l;
        x4 = r;
        y3 = t;
        y4 = b;
        if ((x2 >= x3) && (x1 <= x4) && (y2 >= y3) && (y1 <= y4)) {
            return true;
        }
        return false;
    }

    /**
     * 碰撞检测
     */
    public final boolean collide(Actor actor) {
        int x1, y1, x2, y2, x3, y3, x4, y4;
        // Same inclusive box test as above, with both boxes placed at their owners' pixel
        // positions.
        if ((_l == _r) || (_t == _b) || (actor._l == actor._r) || (actor._t == actor._b)) {
            return false;
        }
        x1 = (_x >> 10) + _l;
        x2 = (_x >> 10) + _r;
        y1 = (_y >> 10) + _t;
        y2 = (_y >> 10) + _b;
        x3 = (actor._x >> 10) + actor._l;
        x4 = (actor._x >> 10) + actor._r;
        y3 = (actor._y >> 10) + actor._t;
        y4 = (actor._y >> 10) + actor._b;
        if ((x2 >= x3) && (x1 <= x4) && (y2 >= y3) && (y1 <= y4)) {
            return true;
        }
        return false;
    }

    /**
     * 场景平台作用：对所有激活实例检测平台，角色落在平台上时校正到平台表面并清速。
     */
    private final void checkSceneDevice() {
        // The result of each check is ignored, so every slot is tried. checkDeviceTop itself skips
        // null entries, non-platform types and this actor.
        int actorNum;
        Actor[] acts;
        int i;
        actorNum = Scene._activeInsts.length;
        acts = Scene._activeInsts;
        for (i = 0; i < actorNum; i++) {
            checkDeviceTop(acts[i]);
        }
    }

    private final boolean checkDeviceTop(Actor actor) {
        int x1, x2, y1, y2, x3, x4, y3, y4;
        //角色在下落中碰到平台
        if (actor != null) {
            // Only types 96 and 98 carry other actors here.
            if ((actor._type == 98) || (actor._type == 96)) {
                // 若平台是自己，肯定无效
                if (_id != actor._id) {
                    // 先随平台位移
                    _x += actor._dx;
                    // The carry is applied first. The overlap test then runs in fixed-point units,
                    // with the box offsets shifted left 10 bits.
                    _y += actor._dy;
                    x1 = _x + (_l << 10);
                    x2 = _x + (_r << 10);
                    y1 = _y + (_t << 10);
                    y2 = _y + (_b << 10);
                    x3 = actor._x + (actor._l << 10);
                    x4 = actor._x + (actor._r << 10);
                    y3 = actor._y + (actor._t << 10);
                    y4 = actor._y + (actor._b << 10);
                    if ((x2 >= x3) && (x1 <= x4) && (y2 >= y3) && (y1 <= y4)) {
                        // With no vertical displacement this step, the actor keeps the carried
                        // position but is not snapped. A moving actor is placed at y3, the top of
                        // the platform's body box, and its vertical speed is cleared.
                        if (_dy == 0) {
                            return false;
                        }
                        // 角色下落到平台上:
                        _y = y3;
                        _dy = 0;
                        _vy = 0;
                        return true;
                    }
                    // 没有碰撞的情况下:
                    _x -= actor._dx;
                    _y -= actor._dy;
                }
            }
        }
        return false;
    }

    /**
     * 地面检测：在脚下8个像素内查找实地
     * return false for fall, or true for stand on the ground.
     */
    public boolean checkGround(int dx) {
        int s = 0;
        int f = 8;
        // Probes isSolidArea at rows 0 to 7 below the foot at x+dx and stops at the first solid
        // one. Ground counts only within 4 rows. For example, solid at s=3 returns true, at s=6
        // returns false, and nothing found leaves s=8, which returns false.
        while ((s < f) && !_scene.isSolidArea(null, (_x + dx) >> 10, (_y >> 10) + s, 8, 1))
            s++;

        return (s <= f / 2);
    }

    /**
     * 下落：速度低于门限时递增，设置下落加速度与最大速度，同时检查平台碰撞。
     */
    public void fall() {
        // 0xc00 (3 pixels) is added only while _vy is under 0x1000 (4 pixels). For example, _vy=0
        // becomes 0xc00, but _vy=0x1800 is left for _ay to grow up to _fy in step.
        // checkSceneDevice may then land the actor on a platform.
        _vy += ((_vy < 0x1000) ? 0xc00 : 0); // 落下加速度
        _ay = 0x800; // 下落加速度
        _fy = 0xf000; // y方向最大速度
        _onGround = false;
        checkSceneDevice();
    }

    /**
     * 脚下检测: //根据人物当前坐标位置及世界动图的坐标判断应该走到那一个动图上
     */
    public boolean checkGround() {
        byte[] phy;
        int stdX;
        int stdY;
        int twidth; // 动图宽度
        int theight; // 动图高度
        int RowBytes; // 该行字节偏移
        int pixelIndex; // 像素位置
        int byteIndex; // 像素所对应的字节位置
        int maskPos; // 在一个字节中的位置
        stdX = _x >> 10;
        stdY = _y >> 10;
        // The physics bitmap has one bit per pixel, and a null result is treated as open air.
        phy = _scene._bk.getPhys(stdX, stdY);
        if (phy == null) {
            fall();
            return false;
        }
        twidth = _scene._bk.getTileWidth();
        theight = _scene._bk.getTileHeigth();
        stdX = stdX % twidth;
        stdY = stdY % theight;
        // Each row takes twidth/8 bytes, with bits ordered MSB-first. For stdX=11 the byte is 1
        // and the shift is 3. The cast to byte puts that pixel's bit in the sign bit, so a
        // negative value means solid.
        RowBytes = stdY * twidth / 8;
        pixelIndex = stdX;
        byteIndex = pixelIndex / 8;
        maskPos = pixelIndex % 8;
        for (int h = 0; h < 8 && (stdY + h) < theight; h++) {
            if ((byte) (phy[RowBytes + (twidth / 8) * h + byteIndex] << maskPos) < 0) {
                // _y snaps to the tile origin plus the local row. For example, with theight=32,
                // pixel y=70 and h=2, the result is 64+6+2 = 72.
                _y = ((_y >> 10) / theight * theight + stdY + h) << 10;
                _vy = 0;
                _dy = 0;
                _onGround = true;
                if (h > 0) { // 脚下有空隙后才找到地面，直接站上去
                    return true;
                }
                // 2<<12 is 8192 units, which is 8 pixels. checkUp searches for the surface from
                // there and, failing that, adds 0x2000 to move back down the same 8 pixels.
                _y -= 2 << 12; // 脚点已在实地内，先往上移再校正
                checkUp();
                return true;
            }
        }
        // If no solid pixel is found in 8 rows or before the tile's bottom, the check hands over
        // to checkFall.
        return checkFall();
    }

    /**
     * 锁定脚下, 看看脚下碰到什么没有
     */
    public boolean checkFall() {
        byte[] phy;
        int stdX;
        int stdY;
        stdX = _x >> 10;
        // The foot is probed 2 pixels lower. A getSolidGround result above 0 is used as the ground
        // row in pixels, and 0 or less makes the actor fall.
        stdY = (_y >> 10) + 2;
        phy = _scene._bk.getPhys(stdX, stdY);
        if (phy == null) {
            fall();
            return false;
        }

        stdY = _scene._bk.getSolidGround(phy, stdX, stdY);
        if (stdY > 0) {
            _y = stdY << 10;
            _vy = 0;
            _dy = 0;
            _onGround = true;

            return true;
        } else {
            fall();
            return false;
        }
    }

    /**
     * 向上校正：查找当前位置的实地表面，找不到则下移回原位置
     */
    public boolean checkUp() {
        byte[] phy;
        int stdX;
        int stdY;
        stdX = _x >> 10;
        stdY = _y >> 10;
        phy = _scene._bk.getPhys(stdX, stdY);
        if (phy == null) { // 走到了动图区域外，恢复坐标。
            _y += 0x2000;
            _dy = 0;
            return true;
        }
        stdY = _scene._bk.getSolidGround(phy, stdX, stdY);
        if (stdY > 0) {
            _y = stdY << 10;
            _vy = 0;
            _dy = 0;
            return true;
        }
        // Every path returns true. When no surface is found, the 8-pixel lift made by checkGround
        // is undone.
        _y += 0x2000;
        _dy = 0;
        return true;
    }

    /**
     * return direction to left
     */
    public boolean checkLeftWall(int dx) {
        int xWall;
        int yWall;
        byte[] phy;
        // The check runs only while moving left. The probe is 6 pixels left of x+dx, over the four
        // rows 12 to 15 pixels above the foot. A hit, or passing x=0, stops all horizontal motion.
        if (_dx >= 0) {
            return false;
        }
        xWall = ((_x + dx) >> 10) - 6;
        yWall = (_y >> 10) - 12;
        if (xWall < 0) {
            _dx = 0;
            _vx = 0;
            return true;
        }
        for (int i = 0; i < 4; i++) {
            phy = _scene._bk.getPhys(xWall, yWall - i);
            if (phy != null && _scene.isSolidPoint(phy, xWall, yWall - i)) {
                _dx = 0;
                _vx = 0;
                return true;
            }
        }
        return false;
    }

    public boolean checkRightWall(int dx) {
        // return direction to right
        int xWall, yWall;
        byte[] phy;
        // Mirror of checkLeftWall: the probe is 6 pixels right, and the bound is the background
        // width.
        if (_dx <= 0) {
            return false;
        }
        xWall = ((_x + dx) >> 10) + 6;
        yWall = (_y >> 10) - 12;
        if (xWall > _scene._bk.getWidth()) {
            _dx = 0;
            _vx = 0;
            return true;
        }
        for (int i = 0; i < 4; i++) {
            phy = _scene._bk.getPhys(xWall, yWall - i);
            if (phy != null && _scene.isSolidPoint(phy, xWall, yWall - i)) {
                _dx = 0;
                _vx = 0;
                return true;
            }
        }
        return false;
    }

    public void moveScreen() {
    }

    /**
     * 向指定图块行走：计算速度并切换到行走动作
     */
    public final void lrWalk(int desTX, int desTY) {
        int twidth; // 动图宽度
        int theight; // 动图高度
        int curX, curY;
        int desX, desY;
        int tupel;
        int ctx; /** 当前图块的X位置 */
        int cty; /** 当前图块的Y位置 */
        twidth = _scene._bk.tw;
        theight = _scene._bk.th;
        ctx = (_x >> 10) / twidth;
        cty = (_y >> 10) / theight;
        // Both ends are snapped to tile origins. tupel is the step count that makes the larger
        // axis move 4 pixels (4096 units) per step. For example, 16-pixel tiles from column 2 to
        // column 5 give 49152 units, so tupel=12 and _vx=4096.
        curX = ctx * twidth << 10;
        curY = cty * theight << 10;
        desX = desTX * twidth << 10;
        desY = desTY * theight << 10;
        tupel = Math.max(Math.abs((desX - curX) / 4096), Math.abs((desY - curY) / 4096));
        _vx = (desX - curX) / tupel;
        _vy = (desY - curY) / tupel;

        _destX = desTX;
        _destY = desTY;
        // Action 1 is used for walking, with the horizontal flip bit set unless _vx > 0. A purely
        // vertical move therefore also gets the flip bit.
        int action = ((_vx > 0) ? 0 : 0x80000000) | 1;
        changeToWalk(action);
    }

    /**
     * 判断是否走到了指定点
     */
    public boolean isArrivd() {
        int twidth; // 动图宽度
        int ctx; /** 当前图块的X位置 */
        int cty; /** 当前图块的Y位置 */
        twidth = _scene._bk.tw;
        int theight = _scene._bk.th; // 动图高度
        ctx = (_x >> 10) / twidth;
        cty = (_y >> 10) / theight;
        // Arrival is tested by tile, not by pixel. On arrival the velocity is cleared and the
        // actor switches to action 0.
        if (_destX == ctx && _destY == cty) {
            changeToWait();
            return true;
        }
        return false;
    }
    
    /**
     * 脚本触发处理
     * @return 
     */
    protected boolean isMatchTriggerCondition() {
        return (isCollideMain() && isPressConfirmKey());
    }

    public boolean scriptHandle() {
        // Byte 7 of this actor's init data selects the trigger mode. Shorter records and unlisted
        // values never trigger.
        if (7 < Scene._actorInitData[_id].length) {
            switch (Scene._actorInitData[_id][7]) {
                case 0: // 不触发
                    return false;
                case 1: // 碰撞并按确认键触发
                    return isMatchTriggerCondition();
                case 2: // 碰撞触发
                    return isCollideMain();
            }
        }
        return false;
    }

    /**
     * 检测是否按下确认键
     * @return 
     */
    public final boolean isPressConfirmKey() {
        return KeyCode.getCurKey() == 16;
    }

    /**
     * 判断是否与主角碰撞
     * @return 
     */
    public final boolean isCollideMain() {
        return collide(_scene.getFocusActor());
    }

    /** 切换到等待状态，清除速度 */
    public void changeToWait() {
        _vx = 0;
        _vy = 0;
        // Action 0 keeps the current flip bits. Because changeAction ignores an unchanged word, an
        // actor already waiting keeps its frame.
        changeAction(0 | _flipFlag);
    }

    /**
     * 设置动作
     */
    protected void changeToWalk(int action) {
        // Type 18 never changes action through this path.
        if (_type == 18) {
            return;
        }
        changeAction(action);
    }

    /**
     * 获得人物的绘制优先级
     */
    protected int getDrawPriority() {
        switch (_type) {
        case 0:
            return 11;
        case 1:
            return 10;
        case 2:
            return 9;
        case 72:
        case 73:
        case 74:
        case 75:
        case 77:
            return 12;
        case 79:
        case 91:
        case 96:
        case 98:
            return 0;
        default:
            return 8;
        }
    }

    /**
     * 生成角色优先级,数字大的优先,主要用与平台上的角色运动同步,且这种优先级最高
     */
    protected int getUpdatePriority() {
        switch (_type) {
        case 0:
            return 3;
        case 72:
        case 96: /* 平台 */
        case 98: /* 平台 */
            return 4;
        default:
            return 0;
        }
    }

    /**
     * 释放自己
     */
    protected void disActive() {
        _active = false;
        // The scene releases slot _id as well as clearing the local flag.
        _scene.disActiveInst(_id);
    }

    /**
     * 获得Actor的X方向开始绘制位置
     * @param alpha
     * @return 
     */
    public int getXDirLocation(int alpha) {
        // The result is in _x's fixed-point units, and alpha is subtracted unshifted.
        return _x - alpha / 2;
    }

    /**
     * 获得Actor的X方向绘制位置
     * @param alpha
     * @return 
     */
    public int getXSceen(int alpha) {
        return _x - alpha;
    }

    /**
     * 获得Actor的Y方向绘制位置
     * @param alpha
     * @return 
     */
    public int getYSceen(int alpha) {
        return _y - alpha;
    }

    /**
     * 获得Actor的Y方向开始绘制位置
     * @param alpha
     * @return 
     */
    public int getYDirLocation(int alpha) {
        // Integer arithmetic applies, so alpha=10 gives _y - 6.
        return _y - alpha * 3 / 5;
    }

    /**
     * 判断动作是否播放完
     * @return 
     */
    public boolean isActionEnd() {
        return _actionEnd;
    }

    public int getCurAction() {
        return _curAction;
    }

    public boolean needDisActive() {
        return false;
    }

    /**
     * 獲取當前角色信息
     * @return 
     */
    public ActorInfo getCurActorInfo() {
        return _actorInfo;
    }

    /**
     * 設置角色信息
     * @param action
     * @param x
     * @param y 
     */
    public void setActorInfo(int action, int x, int y) {
        // A stored record for this level and id is reused if one exists, otherwise a new one is
        // created. Later calls only update the object held in _actorInfo.
        if (_actorInfo == null) {
            _actorInfo = ActorInfo.checkIsHaveCurActor(_scene.getGameLogic().getLevel(), _id);
            if (_actorInfo == null) {
                _actorInfo = new ActorInfo();
            }
        }
        _actorInfo.setCurAction(action);
        _actorInfo.setCurCoordinate(x, y);
    }
}
