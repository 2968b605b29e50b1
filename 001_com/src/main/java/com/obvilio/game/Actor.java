/*
 * Models the objects placed in a scene: each holds a position in fixed point (1024 units per
 * pixel), a velocity, an animation action code and pixel boxes for collision and visibility, and
 * createActor picks a subclass from the type number. isExecuteAI and isExecuteStep are not plain
 * checks: while a walkTo path or a moveTo trip is running they move the actor themselves and
 * return false, so the default ai() or step() physics is skipped. changeToWalk and changeToWait
 * turn eight compass directions into action codes whose top bits mirror the sprite and into
 * matching velocities. The check*Wall methods shorten the planned displacement _dx/_dy against
 * solid and half-solid physics tiles of the scene's TiledBackground, and draw culls, blinks, plays
 * the appear/disappear ripple and repaints covering tiles over the sprite.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.engine.TiledBackground;
import com.obvilio.gameUtil.Searcher;
import com.obvilio.util.Function;

import javax.microedition.lcdui.Graphics;

public class Actor
{

	/**
	 * Type numbers compared with _type in createActor, ai and getPriority.
	 */
	private static final int C_TYPE_MAIN_ACTOR_MAN = 0;
	private static final int C_TYPE_MAIN_ACTOR_WOMAN = 1;
	private static final int C_TYPE_EFFECT1 = 101;// 鲜花
	private static final int C_TYPE_EFFECT2 = 102;// 爱心
	private static final int C_TYPE_EFFECT3 = 105;// 气滚
	private static final int C_TYPE_EFFECT4 = 107;// 蝙蝠
	
	private static final int C_TYPE_FIGURE = 124;// 人物形象替换npc
	
	private static final int C_TYPE_DEAD_MAN1=22; // 死人1
	private static final int C_TYPE_DEAD_MAN2=31; // 死人2
	
	/**************************** 碰撞行为 ***************************************/
	public static final int C_BOX_COLLISON = 0;// 不透明
	public static final int C_BOX_ATTACK = 1;// 透明

	/**************************** 状态标志 ***************************************/

	public boolean _active; //活动
	public boolean _visible; //可见

	/**************************** 基本信息* ***************************************/

	protected int _type;
	/**
	 * Remaining blink count; draw decrements it and paints only while the remaining count is odd,
	 * and always once it is 0.
	 */
	protected int _flicker;
	protected int _actionNum;
	/**
	 * Full action code including the flip bits; _action holds only its low 16 bits, which index
	 * the animation.
	 */
	public int _curAction;
	public int _action;
	protected int _flipFlag;
	protected boolean _isFlip;
	protected boolean _enableAI;
	protected boolean _validFlag;
	public boolean _loopAction;
	/**
	 * Frame within the current action, from 0 to _actFrmNum-1; changeAction resets it to 0.
	 */
	protected int _curFrame;
	/**
	 * True only while the frame counter sits on the last frame just reached; nextFrame clears it
	 * again on the following call.
	 */
	protected boolean _actionEnd;
	protected short _actFrmNum;

	/**************************** 各碰撞盒子的坐标 ********************************/
	protected int _l;
	protected int _r;
	protected int _t;
	protected int _b;

	/**************************** 可显示范围参数 ***********************************/
	protected int _vl;
	protected int _vr;
	protected int _vt;
	protected int _vb;

	/**************************** 攻击盒坐标 **********************************************/

	protected int _al; //- 左
	protected int _ar; //- 右
	protected int _at; //- 上
	protected int _ab; //- 下

	/**************************** 当前属性表 **********************************************/

	public int _id;
	/**
	 * Position in fixed point: 100 pixels is stored as 100<<10 = 102400.
	 */
	public int _x;			// Actor的位置信息
	public int _y;
	/**
	 * Added to the position on every step, in the same fixed-point units; _avx/_avy are added to
	 * the velocity first.
	 */
	public int _vx;		// Actor的移动速度信息
	public int _vy;
	public int _avx;
	public int _avy;
	public int _palNo;
	/**
	 * Set to 1 by moveTo; while it is 1 hasAutoMoveStep drives movement, and checkPassDestination
	 * sets it back to 0.
	 */
	public int _trace;
	/**
	 * Planned displacement for the coming move in fixed point; the check*Wall methods read it and
	 * cut it short on a hit.
	 */
	public int _dx;		// 在移动时使用，实体的位移量
	public int _dy;
	/**
	 * Position at init time; effect type 101 respawns around it.
	 */
	public int _ox;
	public int _oy;
	/**
	 * Extra restarts: nextFrame decrements it on each wrap and restarts the action while it stays
	 * above 0.
	 */
	public int _loopNumber;//动画播放点次数
	/**************************** 引用对象 ****************************************/

	protected Animation _anim;
	protected int _zoomNum;

	protected GameMainLogic _mainLogic;
	protected Scene _scene;
	protected TiledBackground _bk;

	/**********************对话脚本中使用的参数*********************/
	private int _paramScenario = 0;

	/****************************  变量参数设置 ********************************/
	private int _ticks;
	private boolean _zoomDraw;

	/**************************** 单次变身效果(只针对隐藏时出现或显示) **********************************************/
	public static final int MAX_NUMBER = 10;
	public static final int CONTORT_APPEAR = 1;
	public static final int CONTORT_DISPAPPEAR = 2;
	/**
	 * Step counter of the appear/disappear ripple, running between 0 and _sum, which
	 * initContortPara sets to MAX_NUMBER.
	 */
	private int _current;
	private int _sum;
	private int _contortStyle;
	private boolean _openContort;
	private boolean _contortEnd;
	
	/**
	 * Static, so shared by all actors; changeToWalk uses changeToFly only when this is 1 and
	 * GameMainLogic.isFly is true.
	 */
	static int isFly = 0;

	/**********************走向目标地点，并停止=========*********************/
	private boolean arriveDesFlagForMove;
	
	/**************************** 震动**************/
	protected int _miny;
	protected int _maxy;
	protected int _svy;
	protected int _time;

	
	/***************************** Action *********************************/
	
	protected static final int C_FACE_TO_LEFT = 0;
	protected static final int C_FACE_TO_RIGHT = 1;
	protected static final int C_FACE_TO_BACK = 2;
	protected static final int C_FACE_TO_FRONT = 3;

	/**
	 * Action codes: the low bits index the animation action, bit 31 mirrors it horizontally.
	 * C_ACT_LEFT_WAIT is -0x7FFFFFFF, that is 0x80000001, action 1 mirrored, and each left code is
	 * its right code plus that bit.
	 */
	protected static final int C_ACT_RIGHT_WAIT = 1;
	protected static final int C_ACT_RIGHT_WALK = 6;
	protected static final int C_ACT_LEFT_WAIT = -0x7FFFFFFF;
	protected static final int C_ACT_LEFT_WALK = -0x7FFFFFFF +5;
	protected static final int C_ACT_FRONT_WAIT = 0;
	protected static final int C_ACT_FRONT_WALK = 5;
	protected static final int C_ACT_BACK_WAIT = 2;
	protected static final int C_ACT_BACK_WALK = 7;

	/**********W A S D ******************************/
	protected static final int C_ACT_RIGHT_UP_WAIT = 4;
	protected static final int C_ACT_RIGHT_UP_WALK = 9;
	protected static final int C_ACT_RIGHT_DOWN_WAIT = 3;
	protected static final int C_ACT_RIGHT_DOWN_WALK = 8;

	protected static final int C_ACT_LEFT_UP_WAIT = -0x7FFFFFFF + 3;
	protected static final int C_ACT_LEFT_UP_WALK = -0x7FFFFFFF + 8;
	protected static final int C_ACT_LEFT_DOWN_WAIT = -0x7FFFFFFF + 2;
	protected static final int C_ACT_LEFT_DOWN_WALK = -0x7FFFFFFF + 7;

	public static final int C_ACTOR_WALK_SPEED = 7;

	/**
	 * 7<<10 = 7168 units, so a straight walk moves 7 pixels per step.
	 */
	private static final int C_RIGHT_WALK_VX = C_ACTOR_WALK_SPEED << 10;
	private static final int C_RIGHT_WALK_VY = 0;
	private static final int C_LEFT_WALK_VX = -(C_ACTOR_WALK_SPEED << 10);
	private static final int C_LEFT_WALK_VY = 0;
	private static final int C_FRONT_WALK_VX = 0;
	private static final int C_FRONT_WALK_VY = C_ACTOR_WALK_SPEED << 10;
	private static final int C_BACK_WALK_VX = 0;
	private static final int C_BACK_WALK_VY = -(C_ACTOR_WALK_SPEED << 10);

	/**
	 * The division by 1024 happens before the shift, so each diagonal component is cut to a whole
	 * number of pixels per step before it becomes fixed point.
	 */
	private static final int C_RIGHTUP_WALK_VX = (C_ACTOR_WALK_SPEED * Function
			.cos(30) / 1024) << 10;// X坐标=r*cosθ
	private static final int C_RIGHTUP_WALK_VY = -(C_ACTOR_WALK_SPEED
			* Function.sin(30) / 1024) << 10;// Y坐标=r*sinθ
	private static final int C_LEFTUP_WALK_VX = -(C_ACTOR_WALK_SPEED
			* Function.cos(30) / 1024) << 10;
	private static final int C_LEFTUP_WALK_VY = -(C_ACTOR_WALK_SPEED
			* Function.sin(30) / 1024) << 10;
	private static final int C_RIGHTDOWN_WALK_VX = (C_ACTOR_WALK_SPEED
			* Function.cos(30) / 1024) << 10;
	private static final int C_RIGHTDOWN_WALK_VY = (C_ACTOR_WALK_SPEED
			* Function.sin(30) / 1024) << 10;
	private static final int C_LEFTDOWN_WALK_VX = -(C_ACTOR_WALK_SPEED
			* Function.cos(30) / 1024) << 10;
	private static final int C_LEFTDOWN_WALK_VY = (C_ACTOR_WALK_SPEED
			* Function.sin(30) / 1024) << 10;

	/************************************ dip型地面类型中使用的变量 *********************/

	protected static final int C_DIPMOVE_NULL = 0;
	protected static final int C_DIPMOVE_LEFTUP = 1;
	protected static final int C_DIPMOVE_LEFTDOWN = 2;
	protected static final int C_DIPMOVE_RIGHTUP = 3;
	protected static final int C_DIPMOVE_RIGHTDOWN = 4;

	private int _dipMoveFlag;

	/************************** 基于路径的walk ***************************************/
	private int _autoPathOffsetX;
	private int _autoPathOffsetY;
	/**
	 * Rows are {tileX, tileY} nodes from Searcher; while it is non-null path walking owns both ai
	 * and step, and it becomes null when the last node is reached.
	 */
	private byte path[][];
	private int pathIndex;
	private boolean arriveDesFlag;
	private int destinationX;
	private int destinationY;

     /***************************** 表情动画的播放变量 ********************************/
    private static final int C_NONE_EXPRESSION=-1;
    /**
     * Expression action in animation 93; C_NONE_EXPRESSION means nothing is shown. Frame and timer
     * advance once per draw call.
     */
    private int _expressionAction;
    private int _expressionFrame;
    private int _expressionMaxFrame;
    private static final int C_EXPRESSION_X_OFFSET=0;
    /**
     * The expression is drawn 50 pixels above the actor's position.
     */
    private static final int C_EXPRESSION_y_OFFSET=-50;
    private int _expressionTimer; //显示的时间
   
    /***************************** 对图块条件的 设置 ********************************/
    int[] _result = new int[1];
    
    /***************************** 是否碰到斜坡，设置的标志位 ********************************/
    public static final int AREASIGN_TOP = 1;
	public static final int AREASIGN_BOTTOM = 2;
	public static final int AREASIGN_LEFT = 3;
	public static final int AREASIGN_RIGHT = 4;
	
    /**
     * Set by checkIsAnglePhy when slope tiles 7 or 8 lie under the box, and kept until
     * initAngleSolidParam clears it; while set, the wall checks use a fixed ±8 pixel width and
     * changeToWalk uses slope speeds.
     */
    public boolean collided315angle;
	
    
	public Actor(int type, Animation anim)
	{
		_type = type;
		_anim = anim;
		_actionNum = anim.getActionNum();
		// Stays inactive until activate binds a scene.
		_active = false;
	}
	
	public Animation getAni()
	{
		return _anim;
	}
	
	public int getAniInx()
	{
		return _type;
	}
	
	public int getCurFrame()
	{
		return _curFrame;		
	}

	/**
	 * Types 0 and 1 become RoleActor, the mine and ghost types BattleGhost, the chest type Chest,
	 * types 10 and 100 Human, and all others Decorate.
	 */
	public static final Actor createActor(int type, Animation anim)
	{
		switch (type)
		{
		case C_TYPE_MAIN_ACTOR_MAN:
		case C_TYPE_MAIN_ACTOR_WOMAN:
			return new RoleActor(type, anim);
		case GameParameter.C_ANI_MINE:
		case GameParameter.C_ANI_GHOST:
			return new BattleGhost(type, anim);
		case GameParameter.C_ANI_CHEST:
			return new Chest(type, anim);
		default:
			if (isHuman(type))
			{
				return new Human(type, anim);
			}
			else
			{
				return new Decorate(type, anim);
			}
		}
	}

	private static final boolean isHuman(int type)
	{
		switch (type)
		{
		case 10:
		case 100:
			return true;
		default:
			return false;
		}
	}

	public boolean init(UnitData ud)
	{
		resetData();
		// Unit data gives whole pixels; the shift converts them to fixed point.
		_x = ud.getPosX() << 10;
		_y = ud.getPosY() << 10;
        _ox = _x;
        _oy = _y;
		_palNo =  0;
		int action = ud.getActionIndex();
		// Flip flags are ORed into the action's top bits so changeAction mirrors the boxes along
		// with the sprite.
		if (ud.isFlipX())
			action |= 0x80000000;
		if (ud.isFlipY())
			action |= 0x40000000;
		_validFlag = ud.isValidActor();
		changeAction(action);
		
		if (ud.getParameter() != null)
		{
			// Parameter index 5 is the palette and index 2 the scenario value; without parameters
			// the palette stays 0.
			_palNo = ud.getParameter()[5];
			_paramScenario = ud.getParameter()[2];
		}
		else
		{
			_paramScenario = 0;
		}
		
		return true;
	}

	public int getParamScenario()
	{
		return _paramScenario - 1;
	}

	public void resetData()
	{
		// Also run by init(UnitData) before the position is set, so every init starts at rest with
		// looping on and no expression.
		_enableAI = true;
		_validFlag = true;
		_vy = 0;
		_vx = 0;
		_flicker = 0;
		_loopAction = true;
        _expressionAction=C_NONE_EXPRESSION;
	}

	public void init(int x, int y, int action)
	{
		// These coordinates are already fixed point, unlike those of init(UnitData).
		_x = x;
		_y = y;
        _ox = x;
        _oy = y;
		changeAction(action);
	}
	
	public void init(UnitData ud, int x, int y)
	{
		init(ud);
		// The extra x and y are pixel offsets added on top of the unit's own position; the origin
		// moves with them.
		_x = (x << 10) + _x;
		_y = (y << 10) + _y;
		_ox = _x;
        _oy = _y;
	}
    
    public void initloop(int loop) {
        _loopNumber = loop;
    }
	
    
	public void enableAI(boolean flag)
	{
		// changeToWait also runs, so toggling AI either way stops a walking actor and zeroes its
		// velocity.
		_enableAI = flag;
		changeToWait();
	}

	public Actor activate(Scene scene, int index)
	{
		// Binds scene, logic and background; wall checks, moveTo, walkTo and getCol dereference
		// _bk without a null check, so they need this first.
		_id = index;
		_active = true;
		_scene = scene;
		_mainLogic = _scene.getGameLogic();
		_bk = _scene.getBackground();
		return this;
	}

	public final void setValidFlag(boolean flag)
	{
		_validFlag = flag;
		// The scene is told to revalidate whenever the flag changes.
		_scene.setInstsInvalid();
	}

	public void disActive()
	{
		_scene.disActiveInst(_id);
	}

	public void disLife()
	{
		_scene.disLifeInst(_id);
	}

	public void changeAction(int action)
	{
		// Example: C_ACT_LEFT_WALK (0x80000006) gives _action 6; with collide left -8 and right 12
		// the mirrored box becomes _l=-12, _r=8, while top and bottom stay unmirrored because bit
		// 30 is clear.
		_curAction = action;
		action &= 0xFFFF;
        if((_curAction & 0x80000000) == 0x0)
        {
			 _l = _anim.getCollideLeft(action);
			 _r = _anim.getCollideRight(action);
			 _vl = _anim.getVisibleLeft();
			 _vr = _anim.getVisibleRight();
		}
        else
        {
			 _l = -_anim.getCollideRight(action);
			 _r = -_anim.getCollideLeft(action);
			 _vl = -_anim.getVisibleRight();
			 _vr = -_anim.getVisibleLeft();
		}
		if ((_curAction & 0x40000000) == 0x0)
        {
			 _t = _anim.getCollideTop(action);
			 _b = _anim.getCollideBottom(action);
			 _vt = _anim.getVisibleTop();
			 _vb = _anim.getVisibleBottom();
		}
        else
        {
			 _t = -_anim.getCollideBottom(action);
			 _b = -_anim.getCollideTop(action);
			 _vt = -_anim.getVisibleBottom();
			 _vb = -_anim.getVisibleTop();
        }
		// The frame count, frame 0 and a cleared end flag make each change restart the action from
		// its start.
		_actFrmNum = _anim.getActFrmNum(action);
		_curFrame = 0;
		_action = action;
		_actionEnd = false;
		_flipFlag = _curAction & 0xF0000000;
		// True when any of the top four bits is set, not only the two flip bits.
		_isFlip = (_curAction & 0xF0000000)==0?false:true;
	}

	public final void nextFrame()
	{
		// With 4 frames: reaching frame 3 sets _actionEnd; the next call wraps to 0 when looping
		// or stays on 3 when not, and clears the flag. A one-frame action never sets it.
		if ( ++_curFrame == _actFrmNum-1) 
		{
			_actionEnd = true;
		}

		if (_curFrame >= _actFrmNum)
		{	
			if (_loopAction) {
				_curFrame = 0;
			}
			else {
				_curFrame--;
			}
			// Each wrap uses up one extra loop; while any remain the action restarts from frame 0
			// even when _loopAction is false.
			if (--_loopNumber > 0) {
				_curFrame = 0;
	      		_actionEnd = false;
			}
			_actionEnd = false;
		}
	}
	
	public final boolean isActionEnd()
	{
		return _actionEnd;
	}

	public void step()
	{
		// isExecuteStep moves the actor itself during path walking or moveTo, and only otherwise
		// does the default physics below run.
		if (isExecuteStep())
		{
			nextFrame();

			// Acceleration goes into the velocity before the position moves, so a new acceleration
			// already affects this step's displacement.
			_vx += _avx;
			_vy += _avy;
			_x += _vx;
			_y += _vy;
		}
	}

	public void ai()
	{
		switch (_type)
		{
		case 95:
		case C_TYPE_EFFECT2: // 冒红心
		case C_TYPE_EFFECT3: // 气滚
		case C_TYPE_EFFECT4: // 蝙蝠
		case 123:
			{
				// Masking drops the flip bits, so a mirrored action 2 or 3 also loops forever.
				int action = _curAction & 0xFFFF;
				// 动作2和3循环播放，不消失
				if (action != 3 && action != 2)
				{
					// One-shot effects remove themselves on the frame their action reaches its
					// last frame.
					if (_actionEnd)
					{
						disLife();
					}
				}
			}
			break;

		case C_TYPE_EFFECT1:
			if (_actionEnd)
			{
				// Effect type 101 alternates: when action 4 or 5 ends it switches to action 5 and
				// waits 5 plus a random count of ticks.
				if (_curAction == 4
						|| _curAction == 5)
				{
					changeAction(5);
					_ticks = 5
							+ Function.Random(20, true);
				}
				else
				{
					disLife();
				}
			}

			if (_curAction == 5)
			{
				if (--_ticks == 0)
				{
					changeAction(4);
					// Action 4 restarts a whole random number of tiles right of and above the
					// origin; the random tile count is shifted to fixed point and then scaled by
					// the tile size.
					_x = _ox
							+ (Function.Random(9,
									true) << 10)
							* _bk._bktw;
					_y = _oy
							- (Function.Random(9,
									true) << 10)
							* _bk._bkth;
				}
			}
			break;

		case C_TYPE_MAIN_ACTOR_MAN:
			break;
		case C_TYPE_MAIN_ACTOR_WOMAN:
			break;
		}
	}

	public final boolean isValid()
	{
		return _validFlag;
	}

	public final boolean isExecuteAI()
	{
		return !(hasAutoPassAI()) && _enableAI;
	}
	
	public final boolean isExecuteStep()
	{
		// Both calls have side effects. The path check runs first and short-circuits, so a moveTo
		// trip is not advanced while a path is active.
		if (hasAutoPassStep() || hasAutoMoveStep())
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	public boolean drawEffectEnd()
	{
		// In practice true whenever no ripple is running, because drawEffectProcess clears both
		// flags together.
		return !_contortEnd && !_openContort;
	}

	public void draw(Graphics g, int x, int y, int bash)
	{
		// Cleared first so isVisible reports only this frame's result, including skipped blink
		// frames and culled frames.
		_visible = false;

		// Example with _flicker 4: the remaining counts become 3 (drawn), 2 (skipped), 1 (drawn),
		// 0 (skipped), after which every call draws.
		if (_flicker == 0 || --_flicker > 0 && (_flicker & 1) != 0)
		{
			// Screen position is the world pixel minus the camera, plus the shake offset bash on
			// both axes.
			int sx = (_x >> 10) - x + bash;
			int sy = (_y >> 10) - y + bash;

			// The actor is culled when its visible box lies wholly outside the 320x240 screen.
			if (sx + _vr < 0 || sx + _vl > 320 )
				return;
			if (sy + _vb < 0 || sy + _vt > 240)
				return;

			_visible = true;

			try 
			{
				// A running ripple takes precedence over zoom, and zoom over the plain frame.
				if(_openContort)
				{
					drawEffectProcess(g, sx, sy, _curAction, _curFrame, _palNo, _vr - _vl, _vb - _vt);
				}
				else if(_zoomDraw)
				{
					_anim.drawZoomEasy(g, sx, sy, _curAction, _curFrame, _palNo, _zoomNum);
				}
				else
				{
					_anim.draw(g, sx, sy, _curAction, _curFrame, _palNo);
				}
			} 
			catch (Exception e)
			{
				// Drawing errors are printed and swallowed, so the expression and the covering
				// tiles are still drawn.
				e.printStackTrace();
			}
			
			drawExpression(g,sx,sy);
			drawShelter(g);
		}
	}

	/**
	 * Same blink and cull rules as draw, but with a separate vertical shake offset, and the frame
	 * is clipped to the given rectangle with no ripple, zoom, expression or covering tiles.
	 */
	public void drawClip(Graphics g, int wx, int wy, int bash, int bashy, int clipx, int clipy, int clipw,
				int cliph)
	{
		_visible = false;

		if (_flicker == 0 || --_flicker > 0 && (_flicker & 1) != 0)
		{
			int sx = (_x >> 10) - wx + bash;
			int sy = (_y >> 10) - wy + bashy;

			if (sx + _vr < 0 || sx + _vl > 320 )
				return;
			if (sy + _vb < 0 || sy + _vt > 240)
				return;

			_visible = true;

			_anim.drawClip(g, sx, sy, _curAction, _curFrame, _palNo, clipx, clipy, clipw, cliph);
		}
	}

	public void openZoomDraw()
	{
		_zoomDraw = true;
	}

	public void closeZoomDraw()
	{
		_zoomDraw = false;
	}
	
	 /**
	  * Appear counts _current up from 0, disappear counts it down from MAX_NUMBER; _sum stays at
	  * MAX_NUMBER for both.
	  */
	 public void initContortPara(int contortStyle)
    {
    	_contortStyle = contortStyle;
    	_openContort = true;
    	_contortEnd = false;
    	switch(_contortStyle)
    	{
    	case CONTORT_APPEAR:
    		_current = 0;
    		
    		break;
    	case CONTORT_DISPAPPEAR:
    		_current = MAX_NUMBER;
    		
    		break;
    	}
    	_sum = MAX_NUMBER;
    }

    public void drawEffectProcess(Graphics g, int x, int y, int action, int frame, int palno, int w, int h)
    {
        
        // Each draw call moves one step, so a ripple lasts MAX_NUMBER drawn frames plus one call
        // that finishes it.
        switch(_contortStyle)
        {
        case CONTORT_APPEAR:
            if(_current < MAX_NUMBER)
            {
            	_current++;
            	drawEffect(g, _current, _sum, 0, _anim, action, frame, palno, x, y, w, h, 5);
            }
            else
            {
            	_contortEnd = true;
            }
            
            break;
            
        case CONTORT_DISPAPPEAR:
            if(_current > 0)
            {
            	_current--;            	
            	drawEffect(g, _current, _sum, 0, _anim, action, frame, palno, x, y, w, h, 5);
            }
            else
            {
            	_contortEnd = true;
            	// A finished disappear also deactivates the actor in the scene.
            	_scene.disActiveInst(_id);
            }
            break;
            
        }
        // Once the effect ends both flags drop, so the next draw falls back to plain or zoom
        // drawing.
        if(_contortEnd)
        {
        	_contortEnd = false;
        	_openContort = false;
        }
    }

    public void drawEffect(Graphics g, int __current, int __sum, int dir, Animation anim, int action, int frame, int palno, int x, int y, int w, int h, int r)
    {                
		// Draws the frame as 1-pixel rows, each clipped to a centred width nWidth and shifted
		// sideways by ff. Example with w 40 and _sum 10: at _current 5, nWidth is 20 and the
		// amplitude nR is 5; at 10 the width is 40 and nR is 0, so the full frame shows.
		int ww = w / 2;
		int hh = h / 1;
		int nWidth = w * __current / __sum;
        int nR = w * (__sum - __current) / (__sum * 4);

		int angle = 360 * __current / __sum;
        // The phase grows by 360*r/hh per row, so the shift varies down the image; an h of 0 makes
        // this division throw, which draw catches.
        int interval = 360 * r / hh;
		for(int i = 0; i < hh; i++)
		{
            int ff = (nR * (Function.cos(angle))) >> 10;
			// drawEffectProcess passes dir 0, so that path draws horizontal rows.
			if(dir == 0)
			{
				anim.drawClip(g, x + ff, y, action, frame, palno, 
						x + _vl + ww - nWidth / 2 + ff, 
						y + _vt + i * 1, 
						nWidth, 1);
			}
			else
			{
				anim.drawClip(g, x, y + ff, action, frame, palno, 
						x + _vl + i * 1, 
						y + _vt + ww - nWidth / 2 + ff, 
						1, nWidth);
			}
			angle += interval;
		}
    }
    
	private final void drawCollideBox(Graphics g, int sx, int sy)
	{
		// Debug outline of the collision box in red; the clip is widened to the full 320x240
		// screen first.
		int x = sx + _l;
		int y = sy + _t;
		int w = _r - _l;
		int h = _b - _t;
		g.setClip(0, 0, 320, 240);
		g.setColor(0xFF0000);
		g.drawRect(x, y, w, h);		
	}
	
	private final void drawShelter(Graphics g)
	{
		int by;
		int bx;

		// Covering tiles are repainted over the actor inside a window from 18 pixels left to 12
		// right and 50 above to 4 below its position.
		TiledBackground bk = _bk;
		if (_bk == null)
		{
			return;
		}
		int x = _x >> 10;
		int y = _y >> 10;

		int back_left = bk.conversionTileIndexLeft(x - 18);
		int back_right = bk.conversionTileIndexRight(x + 12);
		int back_top = bk.conversionTileIndexTop(y - 50);
		int back_bottom = bk.conversionTileIndexBottom(y + 4);

		for (by = back_top; by <= back_bottom; by++)
			for (bx = back_left; bx <= back_right; bx++)
				if (isShelterTile(back_bottom, bx, by))
					bk.drawShelterTile(g, bx, by);
	}

	private final boolean isShelterTile(int back_bottom, int bx, int by)
	{
		TiledBackground bk = _bk;
		// A tile counts as covering only if it and every tile below it down to back_bottom are
		// covering tiles.
		do
		{
			if (!bk.isShelterPhy(bx, by))
				return false;
		} while (by++ < back_bottom);
		return true;
	}

	public final boolean isVisible()
	{
		return _visible;
	}

	public boolean collide(int l, int t, int r, int b)
	{
		boolean flag;
		// An empty box on either side never collides.
		if (_l == _r || _t == _b || l == r || t == b)
		{
			flag = false;
		}
		else
		{
			int l1 = (_x >> 10) + _l;
			int r1 = (_x >> 10) + _r;
			int t1 = (_y >> 10) + _t;
			int b1 = (_y >> 10) + _b;
			// Strict comparisons: boxes that only share an edge do not collide. Example: an actor
			// at (100,50) with box -8..8 spans 92..108, and a rect starting at l=108 misses it.
			flag = r1 > l && l1 < r && b1 > t && t1 < b;
		}
		return flag;
	}
	
	public final boolean collide(UnitData ud)
	{
		// The area array is ordered left, right, top, bottom, while collide takes left, top,
		// right, bottom.
		short area[] = ud.getArea();
		int l = area[0];
		int r = area[1];
		int t = area[2];
		int b = area[3];
		return collide(l, t, r, b);
	}
	
	protected final void collideHandle(Actor act)
	{
		// The switch matches the full action code, so diagonal wait actions fall through and leave
		// the actor where it is.
		switch (_curAction)
		{
			case C_ACT_LEFT_WAIT:
			case C_ACT_LEFT_WALK:
			case C_ACT_RIGHT_WAIT:
			case C_ACT_RIGHT_WALK:
				if (_x < act._x)
				{
					// Snaps the actor against the other's edge. Example: with _r 8, act at 100
					// pixels and act._l -10, _x becomes 82 pixels and both edges meet at 90.
					_x = act._x + (act._l << 10) - (_r << 10);
				}
				else
				{
					_x = act._x + (act._r << 10) - (_l << 10);
				}
				_vx = 0;
				break;
				
			case C_ACT_LEFT_DOWN_WALK:
			case C_ACT_LEFT_UP_WALK:
			case C_ACT_RIGHT_DOWN_WALK:
			case C_ACT_RIGHT_UP_WALK:
				// Diagonal walks undo the last velocity step instead of snapping to an edge.
				_x = _x - _vx;
				_y = _y - _vy;
				_vx = 0;
				_vy = 0;
				break;
				
			case C_ACT_FRONT_WAIT:
			case C_ACT_BACK_WAIT:
			case C_ACT_FRONT_WALK:
			case C_ACT_BACK_WALK:
				if (_y < act._y)
				{
					_y = act._y + (act._t << 10) - (_b << 10);
				}
				else
				{
					_y = act._y + (act._b << 10) - (_t << 10);
				}
				_vy = 0;
				break;
		}
			
		return;
	}

	
	public boolean collide(Actor act)
	{
		int l0 = 0;
		int r0 = 0;
		int t0 = 0;
		int b0 = 0;
		int l1 = 0;
		int r1 = 0;
		int t1 = 0;
		int b1 = 0;
		l0 = _l;
		r0 = _r;
		t0 = _t;
		b0 = _b;

		if (l0 == r0 || t0 == b0)
			return false;

		l1 = (_x >> 10) + l0;
		r1 = (_x >> 10) + r0;
		t1 = (_y >> 10) + t0;
		b1 = (_y >> 10) + b0;

		// The own box is turned into world pixels and the overlap test is delegated to act, which
		// also rejects an empty box on its side.
		return (act.collide(l1, t1, r1, b1));
	}
	
	public int getXDirLocation(int imgwidth)
	{
		// Returns the fixed-point x minus half the given width, which is not shifted, so callers
		// pass the width in the same units.
		return _x - (imgwidth >> 1);
	}

	public int getYDirLocation(int imgwidth)
	{
		return _y - (imgwidth >> 1);
	}
	
	/**
	 * 用于调试信息的显示
	 */
	public void paintInfo(Graphics g)
	{
		
	}

	protected final void setSkin(int skin)
	{
		int num = _anim.getSkinNum();
		// Skin indexes past the last available skin are clamped to num-1.
		if (skin < num)
		{
			_palNo = skin;
		}
		else
		{
			_palNo = num - 1;
		}
	}
	
	public final int getCol()
	{
		// Pixel position divided by the background tile size gives the tile column or row.
		return (_x >> 10) / _bk._bktw;
	}

	public final int getRow()
	{
		return (_y >> 10) / _bk._bkth;
	}

	public final int getPosX()
	{
		return _x;
	}

	

    public int getEffectPosY()
    {
    	// Visible box height plus 10 pixels, returned in fixed point.
    	return ((_anim.getVisibleBottom() - _anim.getVisibleTop()) + 10) << 10;
    }
	public final int getPosY()
	{
		return _y;
	}
	
	public final int getPosXX()
	{
		return _x >> 10;
	}

	public final int getPosYY()
	{
		return _y >> 10;
	}

	public final void setPosByCoordinate(int x, int y)
	{
		_x = x;
		_y = y;
	}

	private void changeToFly(int index)
	{
		// Flying moves at a fixed 10 pixels per step and shows the matching wait action instead of
		// the walk animation; other indexes change nothing.
		switch (index)
		{
		case C_ACT_FRONT_WALK:
			_vx = 0;
			_vy = 10 << 10;
			changeAction(C_ACT_FRONT_WAIT);
			break;

		case C_ACT_BACK_WALK:
			_vx = 0;
			_vy = -(10 << 10);
			changeAction(C_ACT_BACK_WAIT);
			break;

		case C_ACT_RIGHT_WALK:
			_vx = 10 << 10;
			_vy = 0;
			changeAction(C_ACT_RIGHT_WAIT);
			break;

		case C_ACT_LEFT_WALK:
			_vx = -(10 << 10);
			_vy = 0;
			changeAction(C_ACT_LEFT_WAIT);
			break;
		}
	}

	protected void changeToWalk(int index)
	{
		// Flying applies only when both the global flag and this class's static isFly are set.
		if((GameMainLogic.isFly)&&(isFly == 1))
		{
			changeToFly(index);
		}
		else
		{
			if (path != null)
			{
				// The velocity tables in both branches are the same; the path branch differs only
				// in the type-10 override below.
				switch (index)
				{
				case C_ACT_RIGHT_UP_WALK:
					_vx = C_RIGHTUP_WALK_VX;
					_vy = C_RIGHTUP_WALK_VY;
					break;

				case C_ACT_RIGHT_DOWN_WALK:
					_vx = C_RIGHTDOWN_WALK_VX;
					_vy = C_RIGHTDOWN_WALK_VY;
					break;

				case C_ACT_LEFT_UP_WALK:
					_vx = C_LEFTUP_WALK_VX;
					_vy = C_LEFTUP_WALK_VY;
					break;

				case C_ACT_LEFT_DOWN_WALK:
					_vx = C_LEFTDOWN_WALK_VX;
					_vy = C_LEFTDOWN_WALK_VY;
					break;

				case C_ACT_BACK_WALK:
					_vx = C_BACK_WALK_VX;
					_vy = C_BACK_WALK_VY;
					break;

				case C_ACT_FRONT_WALK:
					_vx = C_FRONT_WALK_VX;
					_vy = C_FRONT_WALK_VY;
					break;

				case C_ACT_RIGHT_WALK:
					_vx = C_RIGHT_WALK_VX;
					_vy = C_RIGHT_WALK_VY;
					break;

				case C_ACT_LEFT_WALK:
					_vx = C_LEFT_WALK_VX;
					_vy = C_LEFT_WALK_VY;
					break;
				}

				switch (_type)
				{
				// During path walking type 10 is shown in the right-down wait action whatever the
				// direction, while its velocity still follows the direction.
				case 10:
					index = C_ACT_RIGHT_DOWN_WAIT;
					break;
				}
			}
			else
			{
				switch (index)
				{
				case C_ACT_RIGHT_UP_WALK:
					_vx = C_RIGHTUP_WALK_VX;
					_vy = C_RIGHTUP_WALK_VY;
					break;

				case C_ACT_RIGHT_DOWN_WALK:
					_vx = C_RIGHTDOWN_WALK_VX;
					_vy = C_RIGHTDOWN_WALK_VY;
					break;

				case C_ACT_LEFT_UP_WALK:
					_vx = C_LEFTUP_WALK_VX;
					_vy = C_LEFTUP_WALK_VY;
					break;

				case C_ACT_LEFT_DOWN_WALK:
					_vx = C_LEFTDOWN_WALK_VX;
					_vy = C_LEFTDOWN_WALK_VY;
					break;

				case C_ACT_BACK_WALK:
					_vx = C_BACK_WALK_VX;
					_vy = C_BACK_WALK_VY;
					break;

				case C_ACT_FRONT_WALK:
					_vx = C_FRONT_WALK_VX;
					_vy = C_FRONT_WALK_VY;
					break;

				case C_ACT_RIGHT_WALK:
					_vx = C_RIGHT_WALK_VX;
					_vy = C_RIGHT_WALK_VY;
					break;

				case C_ACT_LEFT_WALK:
					_vx = C_LEFT_WALK_VX;
					_vy = C_LEFT_WALK_VY;
					break;
				}
			}
			
			// On a slope, scene 24 uses the 45-degree table and other scenes the 315-degree table;
			// each handles two diagonals and otherwise returns false so the normal action change
			// below runs.
			if(collided315angle)//判断是否斜坡
			{
				if(_scene.getID() == 24)//迷惑神殿斜角度为45度
				{
					if(changeToWalkOf45angle(index) == true)
					{
						return;
					}
				}
				else
				{
					if(changeToWalkOf315angle(index) == true)
					{
						return;
					}
				}
				
			}
			// The same action is not set again, so walking in one direction does not restart its
			// animation every call.
			if(_curAction == index) 
			{
				return;
			}
			

			changeAction(index);
		}
	}

	public final void stop()
	{
		changeToWait();
	}

	protected void changeToWait()
	{
		// Velocity is zeroed even when the current action is not a walk, and such actions are kept
		// as they are.
		_vy = 0;
		_vx = 0;

		switch (_curAction)
		{
		case C_ACT_FRONT_WALK:
			changeAction(C_ACT_FRONT_WAIT);
			break;

		case C_ACT_BACK_WALK:
			changeAction(C_ACT_BACK_WAIT);
			break;

		case C_ACT_RIGHT_WALK:
			changeAction(C_ACT_RIGHT_WAIT);
			break;

		case C_ACT_LEFT_WALK:
			changeAction(C_ACT_LEFT_WAIT);
			break;

		case C_ACT_RIGHT_UP_WALK:
			changeAction(C_ACT_RIGHT_UP_WAIT);
			break;

		case C_ACT_RIGHT_DOWN_WALK:
			changeAction(C_ACT_RIGHT_DOWN_WAIT);
			break;

		case C_ACT_LEFT_DOWN_WALK:
			changeAction(C_ACT_LEFT_DOWN_WAIT);
			break;

		case C_ACT_LEFT_UP_WALK:
			changeAction(C_ACT_LEFT_UP_WAIT);
			break;
		}
	}

	public boolean hasAutoMoveStep()
	{
		// While moveTo runs this does the full step (frame, acceleration, movement) and then stops
		// at the destination.
		if (_trace == 1)
		{
			nextFrame();

			_vx += _avx;
			_vy += _avy;
			_x += _vx;
			_y += _vy;

			updateForMoveTo();

			return true;
		}
		else
		{
			return false;
		}
	}

	public void moveTo(int x, int y, int frame)
	{
		// The target is the top-left corner of the tile, unlike path walking which aims at tile
		// centres.
		arriveDesFlagForMove = false;
		_trace = 1;
		destinationX = (x << 10) * _bk._bktw;
		destinationY = (y << 10) * _bk._bkth;
		// Example with 16-pixel tiles: from x 0 to tile 2 over 8 frames, destinationX is
		// (2<<10)*16 = 32768 and _vx is 4096, which is 4 pixels per step. A frame of 0 throws.
		_vy = (destinationY - _y) / frame;
		_vx = (destinationX - _x) / frame;
	}

	private void updateForMoveTo()
	{
		if (checkPassDestination() == true)
		{
			_vy = _vx = 0;
		}
	}
	
	public void startToShake(int offset, int range, int time)
	{
		_time = time;
		// Example: offset 2 and range 8 give _vy 2048 (2 pixels per step) and a band of 2 pixels
		// above and below the current y.
		_svy = offset << 10;
		_vy = _svy;
		_maxy = _y + (range << 10) / 4;
		_miny = _y - (range << 10) / 4;
	}

	protected void updateForShake()
	{
		// Only the camera offset is updated here.
		_scene.updateCameraOffset();
	}

	protected void stopShake()
	{
		_vy = 0;
		_y = (_miny + _maxy) / 2;
	}

	public void BlinkToPosition(int x, int y, int action)
	{
		// Teleports to the tile's top-left corner in fixed point and restarts the given action.
		_x = (x << 10) * _bk._bktw;
		_y = (y << 10) * _bk._bkth;
		changeAction(action);
	}

	public void setPosByTile(int x, int y)
	{
		// Only shifts to fixed point without multiplying by the tile size, so the arguments are
		// pixel coordinates.
		_x = (x << 10);
		_y = (y << 10);
	}
	
	protected boolean checkFaceToFace(Actor act)
	{
		int x = act._x;
		int y = act._y;
		boolean flag = false;

		// True when act lies on the side the actor faces; diagonal and other actions give false.
		switch (_curAction)
		{
		case C_ACT_LEFT_WAIT:
		case C_ACT_LEFT_WALK:
			flag = _x > x;
			break;

		case C_ACT_FRONT_WAIT:
		case C_ACT_FRONT_WALK:
			flag = _y < y;
			break;

		case C_ACT_RIGHT_WAIT:
		case C_ACT_RIGHT_WALK:
			flag = _x < x;
			break;

		case C_ACT_BACK_WAIT:
		case C_ACT_BACK_WALK:
			flag = _y > y;
			break;
		}

		return flag;
	}

	protected final int getFaceDirection()
	{
		int index = 0;
		// Diagonal and other actions all count as facing back.
		switch (_curAction)
		{
		case C_ACT_LEFT_WAIT:
		case C_ACT_LEFT_WALK:
			index = C_FACE_TO_LEFT;
			break;

		case C_ACT_RIGHT_WAIT:
		case C_ACT_RIGHT_WALK:
			index = C_FACE_TO_RIGHT;
			break;

		case C_ACT_FRONT_WAIT:
		case C_ACT_FRONT_WALK:
			index = C_FACE_TO_FRONT;
			break;

		default:
			index = C_FACE_TO_BACK;
			break;
		}

		return index;
	}

	protected void setDipMoveFlag(int flag)
	{
		_dipMoveFlag = flag;
	}

	private final boolean hasAutoPathOffset()
	{
		return _autoPathOffsetX != 0 || _autoPathOffsetY != 0;
	}
	
	private boolean hasAutoPassStep()
	{
		// Path steps move by velocity only, without acceleration, and snap at each node.
		if (path != null)
		{
			nextFrame();

			_x += _vx;
			_y += _vy;

			checkPassDestination();

			return true;
		}
		else
		{
			return false;
		}
	}

	private boolean hasAutoPassAI()
	{
		if (path == null)
		{
			return false;
		}
		// On arrival the next target is picked: pending alignment offsets first, then the next
		// path node. It returns true while a path exists so the normal ai is skipped.
		if (arriveDesFlag == true)
		{
			if (hasAutoPathOffset())
				nextOffset();
			else
				nextDestination();

			startNextDestination();
		}
		return true;
	}

	private final void nextOffset()
	{
		// X is aligned before Y, each as its own straight leg, so the actor never moves diagonally
		// off the path line.
		if (_autoPathOffsetX != 0)
		{
			destinationX = _x + _autoPathOffsetX;
			destinationY = _y;

			_autoPathOffsetX = 0;
		}
		else if (_autoPathOffsetY != 0)
		{
			destinationX = _x;
			destinationY = _y + _autoPathOffsetY;

			_autoPathOffsetY = 0;
		}
	}

	public final boolean isFinishWalk()
	{
		return path == null;
	}

	public final void walkTo(int x, int y)
	{
		Searcher seacher = Searcher.getInstance();
		TiledBackground bk = _bk;
		// The start tile comes from the current pixel position; x and y are tile coordinates of
		// the goal.
		int beginX = (_x >> 10) / bk._bktw;
		int beginY = (_y >> 10) / bk._bkth;
		path = seacher.getPath(beginX, beginY, x, y, bk);
		calculateOffset();
		// The destination is set to the current position with the arrival flag up, so the first AI
		// call picks a target at once. pathIndex starts at 1 because node 0 is the start tile.
		destinationX = _x;
		destinationY = _y;
		arriveDesFlag = true;
		pathIndex = 1;
	}

	private final void calculateOffset()
	{
		// With fewer than two nodes the offsets are left as they were.
		if (path.length < 2)
		{
			return;
		}

		TiledBackground bk = _bk;
		int posX = _x >> 10;
		int posY = _y >> 10;
		// Node centres in pixels. Example with 16-pixel tiles: nodes (2,3) and (3,3) give x0 40
		// and x1 56; at posX 35 the offset is 5 pixels, and with y at 56 and posY 50 the Y offset
		// is 6.
		int x0 = path[0][0] * bk._bktw + (bk._bktw >> 1);
		int y0 = path[0][1] * bk._bkth + (bk._bkth >> 1);
		int x1 = path[1][0] * bk._bktw + (bk._bktw >> 1);
		int y1 = path[1][1] * bk._bkth + (bk._bkth >> 1);

		// x
		int min = Math.min(x0, x1);
		int max = Math.max(x0, x1);
		if (posX < min)
		{
			_autoPathOffsetX = min - posX;
		}
		else if (max < posX)
		{
			_autoPathOffsetX = max - posX;
		}
		else
		{
			_autoPathOffsetX = 0;
		}

		// y
		min = Math.min(y0, y1);
		max = Math.max(y0, y1);
		if (posY < min)
		{
			_autoPathOffsetY = min - posY;
		}
		else if (max < posY)
		{
			_autoPathOffsetY = max - posY;
		}
		else
		{
			_autoPathOffsetY = 0;
		}

		// Stored in fixed point: 5 pixels becomes 5120.
		_autoPathOffsetX <<= 10;
		_autoPathOffsetY <<= 10;
	}

	
	public final void drawEffect(Graphics g, int x, int y, int action,
			int palno, int repeat)
	{
	    int f;
	    // The animation is loaded by the action number, all frames are drawn repeat times at one
	    // spot in this call, and it is disposed afterwards.
	    Animation anim=Animation.getAnimation(action);
		for (int r = 0; r < repeat; r++)
		{
			for (f = 0; f < anim.getActFrmNum(action); f++)
			{
				anim.draw(g, x, y, action, f, palno);
			}
		}
		anim.dispose();
	}

	public boolean getArriveDesFlagForMove()
	{
		return arriveDesFlagForMove;
	}
	
	private final void nextDestination()
	{
		// Past the last node the actor stops and path becomes null, which ends path mode and makes
		// isFinishWalk true.
		if (pathIndex >= path.length)
		{
			changeToWait();
			path = null;
			return;
		}

		TiledBackground bk = _bk;
		// Path nodes are tile centres converted to fixed point.
		destinationX = (path[pathIndex][0] * bk._bktw + (bk._bktw >> 1)) << 10;
		destinationY = (path[pathIndex][1] * bk._bkth + (bk._bkth >> 1)) << 10;
		pathIndex++;
	}

	private final void startNextDestination()
	{
		arriveDesFlag = false;

		// The direction follows the signs of the x and y gaps; an exact match on both axes stops
		// the actor.
		if (_x > destinationX)
		{
			if (_y > destinationY)
			{
				changeToWalk(C_ACT_LEFT_UP_WALK);
			}
			else if (_y < destinationY)
			{
				changeToWalk(C_ACT_LEFT_DOWN_WALK);
			}
			else
			{
				changeToWalk(C_ACT_LEFT_WALK);
			}
		}
		else if (_x < destinationX)
		{
			if (_y > destinationY)
			{
				changeToWalk(C_ACT_RIGHT_UP_WALK);
			}
			else if (_y < destinationY)
			{
				changeToWalk(C_ACT_RIGHT_DOWN_WALK);
			}
			else
			{
				changeToWalk(C_ACT_RIGHT_WALK);
			}
		}
		else
		{
			if (_y > destinationY)
			{
				changeToWalk(C_ACT_BACK_WALK);
			}
			else if (_y < destinationY)
			{
				changeToWalk(C_ACT_FRONT_WALK);
			}
			else
			{
				changeToWait();
			}
		}
	}

	private final boolean checkPassDestination()
	{
		// Only the first non-zero velocity axis is tested, x before y, so a diagonal walk arrives
		// by its x alone. Example: vx 7168, x 30000, destination 32768 is not yet reached; after
		// the next step x is 37168 and snaps back to 32768.
		if (_vx > 0)
		{
			if (_x < destinationX)
			{
				return false;
			}
		}
		else if (_vx < 0)
		{
			if (_x > destinationX)
			{
				return false;
			}
		}
		else if (_vy > 0)
		{
			if (_y < destinationY)
			{
				return false;
			}
		}
		else if (_vy < 0)
		{
			if (_y > destinationY)
			{
				return false;
			}
		}

		// Snapping removes the overshoot and the truncation of diagonal speeds; a zero velocity
		// counts as arrived at once.
		_x = destinationX;
		_y = destinationY;
		_trace = 0;
		arriveDesFlag = true;
		arriveDesFlagForMove = true;
		return true;
	}	
	
    public final void showExpression(int expression,int timer)
    {
        _expressionAction=expression;
        _expressionTimer=timer;
        // Frame count is read from animation 93 for the chosen expression.
        _expressionMaxFrame=Animation.getAnimation(93).getActFrmNum(_expressionAction);
    }

    private final void drawExpression(Graphics g,int sx,int sy)
    {
        if(_expressionAction==C_NONE_EXPRESSION)
        {
            return;
        }

        // The timer counts draw calls: a timer of 2 shows two frames and the third call hides it.
        _expressionTimer--;
        if(_expressionTimer<0)
        {
            _expressionAction=C_NONE_EXPRESSION;
        }
        else
        {
            if(_expressionFrame>=_expressionMaxFrame)
            {
                _expressionFrame=0;
            }
            Animation.getAnimation(93).draw(g,sx+C_EXPRESSION_X_OFFSET,sy+C_EXPRESSION_y_OFFSET,_expressionAction,_expressionFrame,0);
            _expressionFrame++;
        }
    }

	protected Actor()
	{
	}

    public boolean checkLeftWall() {
    	// Runs only when moving left; _dx is the fixed-point move planned for this step.
    	if(_dx >= 0)
    	{
    		return false;
    	}
    	
    	int l = 0;
    	int r = 0;
	    if (collided315angle)//处在斜坡上时使用固定的碰撞宽度
	    {
		   l = -8;
		   r = 8;
	    }
	    else
	    {
		   l = _l;
		   r = _r;
	    }
    	
		TiledBackground bg = _bk;
		int tileWidth = bg._phytw;
		int tileHeight = bg._phyth;
		int left, right, top, bottom;

		// Columns from the current left edge out to the left edge after the move, for each tile
		// row the box covers.
		left = bg.conversionTileIndexLeft((_x >> 10) + l) * tileWidth;
		right = bg.conversionTileIndexLeft(((_x + _dx) >> 10) + l) * tileWidth;
		top = bg.conversionTileIndexTop((_y >> 10) + _t) * tileHeight;
		bottom = bg.conversionTileIndexBottom((_y >> 10) + _b) * tileHeight;

		// 正常的碰撞
		for (int pixel = top; pixel <= bottom; pixel += tileHeight)
		{
			// First pass treats only full-solid tiles; the scan goes leftward and reports the
			// nearest blocking column.
			if (checkLineSolid(left, pixel, right, pixel, -tileWidth, 0, _result))
	    	{
	    		_vx = 0;
	    		// Places the left edge one pixel right of the blocking tile. Example with tile x
	    		// 32, width 16 and _l -8: the new x is 57 pixels and the left edge is 49.
	    		_dx = (_result[0] + tileWidth) << 10;
				_dx -= _x + ((_l - 1) << 10);

	    		return true;
			}
		}
		
		// 是否要处理半砖的碰撞，主要用于角色移动
		for (int pixel = top; pixel <= bottom; pixel += tileHeight)
		{
			// Second pass for half tiles: for the top and bottom rows the box's post-move top or
			// bottom is compared with the row start against 8 pixels to pick the mode that lets
			// one half through; middle rows pass -1, which blocks every half type.
			int upAuto = -1;
			if (pixel == top)
			{
				if ((((_y + _dy) >> 10) + _t) - pixel > 8)
				{
					upAuto = C_DIPMOVE_LEFTDOWN;
				}
				else
				{
					upAuto = C_DIPMOVE_LEFTUP;
				}
			}
			else if (pixel == bottom)
			{
				if (pixel - (((_y + _dy) >> 10) + _b) > 8)
				{
					upAuto = C_DIPMOVE_LEFTUP;
				}
				else
				{
					upAuto = C_DIPMOVE_LEFTDOWN;
				}
			}

			int downAuto = C_DIPMOVE_NULL;
			if (checkLineSolidForHalf(left, pixel, right, pixel, -tileWidth,
					0, _result, upAuto, downAuto))
			{
				_vx = 0;
				_dx = ((_result[0] + tileWidth) << 10);
				_dx -= _x + ((_l - 1) << 10);
				return true;
			}
		}
    	return false;
    }

	public boolean checkRightWall()
	{
		int l = 0;
		int r = 0;
		if (collided315angle)
		{
			l = -8;
			r = 8;
		}
		else
		{
			l = _l;
			r = _r;
		}
		
		// Runs only when moving right.
		if (_dx <= 0)
		{
			return false;
		}

		TiledBackground bg = _bk;

		int tileWidth = bg._phytw;
		int tileHeight = bg._phyth;
		int left, right, top, bottom;

		left = bg.conversionTileIndexRight((_x >> 10) + r) * tileWidth;
		right = bg.conversionTileIndexRight(((_x + _dx) >> 10) + r) * tileWidth;
		top = bg.conversionTileIndexTop((_y >> 10) + _t) * tileHeight;
		bottom = bg.conversionTileIndexBottom((_y >> 10) + _b) * tileHeight;

		for (int pixel = top; pixel <= bottom; pixel += tileHeight)
		{
			if (checkLineSolid(left, pixel, right, pixel, tileWidth, 0,
					_result))
			{
				_vx = 0;
				// The result is the blocking tile's left pixel; the right edge ends one pixel
				// before it. Example with a hit at 64 and _r 8: the new x is 55 and the right edge
				// is 63.
				_dx = (_result[0]) << 10;
				_dx -= _x + ((_r + 1) << 10);
				return true;
			}
		}
		
		// 是否要处理半砖的碰撞，主要用于角色移动
		for (int pixel = top; pixel <= bottom; pixel += tileHeight)
		{
			int upAuto = -1;
			if (pixel == top)
			{
				if ((((_y + _dy) >> 10) + _t) - pixel > 8)
				{
					upAuto = C_DIPMOVE_LEFTDOWN;
				}
				else
				{
					upAuto = C_DIPMOVE_LEFTUP;
				}
			}
			else if (pixel == bottom)
			{
				if (pixel - (((_y + _dy) >> 10) + _b) > 8)
				{
					upAuto = C_DIPMOVE_LEFTUP;
				}
				else
				{
					upAuto = C_DIPMOVE_LEFTDOWN;
				}
			}

			int downAuto = C_DIPMOVE_NULL;
			if (checkLineSolidForHalf(left, pixel, right, pixel, tileWidth, 0,
					_result, upAuto, downAuto))
			{
				_vx = 0;
				_dx = ((_result[0]) << 10);
				_dx -= _x + ((_r + 1) << 10);
				return true;
			}
		}
		return false;
	}

	public boolean checkUpWall()
	{
		int l = 0;
		int r = 0;
		if (collided315angle)
		{
			l = -8;
			r = 8;
		}
		else
		{
			l = _l;
			r = _r;
		}
		
		// Runs only when moving up.
		if (_dy >= 0)
		{
			return false;
		}

		TiledBackground bg = _bk;
		int tileWidth = bg._phytw;
		int tileHeight = bg._phyth;
		int left, right, top, bottom;

		left = bg.conversionTileIndexLeft((_x >> 10) + l) * tileWidth;
		right = bg.conversionTileIndexRight((_x >> 10) + r) * tileWidth;
		top = bg.conversionTileIndexTop((_y >> 10) + _t) * tileHeight;
		bottom = bg.conversionTileIndexTop(((_y + _dy) >> 10) + _t)
				* tileHeight;

		//正常的碰撞
		for (int pixel = left; pixel <= right; pixel += tileWidth)
		{
			if (checkLineSolid(pixel, top, pixel, bottom, 0, -tileHeight,
					_result))
			{
				_vy = 0;
				// The top edge lands one pixel below the blocking tile. Example with a hit at 32,
				// height 16 and _t -20: the new top is 49.
				_dy = (_result[0] + tileHeight) << 10;
				_dy -= _y + ((_t - 1) << 10);
				return true;
			}
		}
		
		// 是否要处理半砖的碰撞，主要用于角色移动
		for (int pixel = left; pixel <= right; pixel += tileWidth)
		{
			int upAuto = -1;
			if (pixel == left)
			{
				if ((((_x + _dx) >> 10) + l) - pixel > 8)
				{
					upAuto = C_DIPMOVE_RIGHTDOWN;
				}
				else
				{
					upAuto = C_DIPMOVE_RIGHTUP;
				}
			}
			else if (pixel == right)
			{
				if (pixel - (((_x + _dx) >> 10) + r) > 8)
				{
					upAuto = C_DIPMOVE_RIGHTUP;
				}
				else
				{
					upAuto = C_DIPMOVE_RIGHTDOWN;
				}
			}

			int downAuto = C_DIPMOVE_NULL;
			// The mode goes into downmode here because vertical scans in checkLineSolidForHalf
			// test the left/right half types against downmode.
			if (checkLineSolidForHalf(pixel, top, pixel, bottom, 0, -tileHeight,
					_result, downAuto, upAuto))
			{
				_vy = 0;
				_dy = ((_result[0] + tileHeight) << 10);
				_dy -= _y + ((_t - 1) << 10);
				return true;
			}
		}
		return false;
	}

	public boolean checkBottomWall()
	{
		int l = 0;
		int r = 0;
		if (collided315angle)
		{
			l = -8;
			r = 8;
		}
		else
		{
			l = _l;
			r = _r;
		}
		
		// Runs only when moving down.
		if (_dy <= 0)
		{
			return false;
		}

		TiledBackground bg = _bk;
		int tileWidth = bg._phytw;
		int tileHeight = bg._phyth;
		int left, right, top, bottom;

		left = bg.conversionTileIndexLeft((_x >> 10) + l) * tileWidth;
		right = bg.conversionTileIndexRight((_x >> 10) + r) * tileWidth;
		top = bg.conversionTileIndexBottom((_y >> 10) + _b) * tileHeight;
		bottom = bg.conversionTileIndexBottom(((_y + _dy) >> 10) + _b)
				* tileHeight;

		// 正常的碰撞
		for (int pixel = left; pixel <= right; pixel += tileWidth)
		{
			if (checkLineSolid(pixel, top, pixel, bottom, 0, tileHeight,
					_result))
			{
				_vy = 0;
				// The bottom edge lands one pixel above the blocking tile. Example with a hit at
				// 96 and _b 0: the new y is 95.
				_dy = (_result[0]) << 10;
				_dy -= _y + ((_b + 1) << 10);
				return true;
			}
		}
		
		// 是否要处理半砖的碰撞，主要用于角色移动
		for (int pixel = left; pixel <= right; pixel += tileWidth)
		{
			int upAuto = -1;
			if (pixel == left)
			{
				if ((((_x + _dx) >> 10) + l) - pixel > 8)
				{
					upAuto = C_DIPMOVE_RIGHTDOWN;
				}
				else
				{
					upAuto = C_DIPMOVE_RIGHTUP;
				}
			}
			else if (pixel == right)
			{
				if (pixel - (((_x + _dx) >> 10) + r) > 8)
				{
					upAuto = C_DIPMOVE_RIGHTUP;
				}
				else
				{
					upAuto = C_DIPMOVE_RIGHTDOWN;
				}
			}

			int downAuto = C_DIPMOVE_NULL;
			if (checkLineSolidForHalf(pixel, top, pixel, bottom, 0, tileHeight,
					_result, downAuto, upAuto)) 
			{
				_vy = 0;
				_dy = ((_result[0]) << 10);
				_dy -= _y + ((_b + 1) << 10);
				return true;
			}
		}
		return false;
	}	
	
    public boolean checkLineSolid(int x0, int y0, int x1, int y1, int dx, int dy, int result[]) {
    	TiledBackground bk = _bk;
        int x = x0;
        int y = y0;
        // Callers pass exactly one non-zero step; its sign sets the direction, and the scan goes
        // from x0 (or y0) to x1 (or y1) inclusive, one tile at a time.
        if (dx != 0) {
        	// 左移动
	        if (dx < 0) { 
	            while (x >= x1) {
	                if (issolid(bk.getPhyBlock(x, y0))) {
	                    result[0] = x;
	                    return true;
	                }
	                x += dx;
	            }
	            return false;
	        }
	        // 向右移动
	        while (x <= x1) {
	            if (issolid(bk.getPhyBlock(x, y0))) {
                    result[0] = x;
	                return true;
	            }
	            x += dx;
	        }
	        return false;
        }

        // 向上移动
        if (dy < 0) {
        	while (y >= y1) {    
	            if (issolid(bk.getPhyBlock(x0, y))) {
                    result[0] = y;
	                return true;
	            }
	            y += dy;
	        }
	        return false;
        }
        // 向下
        while (y <= y1) {
	        if (issolid(bk.getPhyBlock(x0, y))) {
	            result[0] = y;
                return true;
	        }
	        y += dy;
	    }
	    return false;
	}
	
	public boolean checkLineSolidForHalf(int x0, int y0, int x1, int y1,
			int dx, int dy, int result[], int upmode, int downmode)
	{
		TiledBackground bk = _bk;
		int x = x0;
		int y = y0;
		if (dx != 0)
		{
			// 左移动
			if (dx < 0)
			{
				// Moving horizontally, tile 9 blocks unless upmode is LEFTDOWN and tile 10 unless
				// it is LEFTUP; tiles 12 and 11 always block.
				while (x >= x1)
				{
					int type = bk.getPhyBlock(x, y0);

					// 下半部分
					if (isBottomNullSolid(type))
					{
						if (upmode != C_DIPMOVE_LEFTDOWN)
						{
							result[0] = x;
							return true;
						}
					}
					else if (isTopNullSolid(type))
					{
						if (upmode != C_DIPMOVE_LEFTUP)
						{
							result[0] = x;
							return true;
						}
					}
					else
					{
						if (isLeftNullSolid(type))
						{
							result[0] = x;
							return true;
						}
						else if (isRightNullSolid(type)) 
						{
							// Moving left, a tile-11 hit is reported 8 pixels further left, so the
							// stop falls half a tile further on.
							result[0] = x - 8;
							return true;
						}
					}
					x += dx;
				}
			}
			else
			{
				// 向右
				while (x <= x1)
				{
					int type = bk.getPhyBlock(x, y0);

					// 下半部分
					if (isBottomNullSolid(type))
					{
						if (upmode != C_DIPMOVE_LEFTDOWN)
						{
							result[0] = x;
							return true;
						}
					}
					else if (isTopNullSolid(type))
					{
						if (upmode != C_DIPMOVE_LEFTUP)
						{
							result[0] = x;
							return true;
						}
					}
					else
					{
						if (isLeftNullSolid(type))
						{
							// Moving right, a tile-12 hit is reported 8 pixels further right.
							result[0] = x + 8;
							return true;
						}
						else if (isRightNullSolid(type))
						{
							result[0] = x;
							return true;
						}
					}
					x += dx;
				}
			}
		} 
		// 上下移动
		else
		{
			if (dy < 0)
			{
				while (y >= y1)
				{
					int type = bk.getPhyBlock(x0, y);

					// 下半部分
					if (isBottomNullSolid(type))
					{
						// Moving vertically, tiles 9 and 10 always block, moving up a tile-9 hit
						// is reported 8 pixels higher, and tiles 12 and 11 are let through by
						// downmode RIGHTUP and RIGHTDOWN.
						result[0] = y - 8;
						return true;
					}

					if (isTopNullSolid(type))
					{
						result[0] = y;
						return true;
					}

					if (isLeftNullSolid(type))
					{
						if (downmode != C_DIPMOVE_RIGHTUP)
						{
							result[0] = y;
							return true;
						}
					}
					if (isRightNullSolid(type))
					{
						if (downmode != C_DIPMOVE_RIGHTDOWN)
						{
							result[0] = y;
							return true;
						}
					}
					y += dy;
				}
			}
			else
			{
				while (y <= y1)
				{
					int type = bk.getPhyBlock(x0, y);

					if (isBottomNullSolid(type))
					{
						result[0] = y;
						return true;
					}

					if (isTopNullSolid(type))
					{
						// Moving down, a tile-10 hit is reported 8 pixels lower.
						result[0] = y + 8;
						return true;
					}

					if (isLeftNullSolid(type))
					{
						if (downmode != C_DIPMOVE_RIGHTUP)
						{
							result[0] = y;
							return true;
						}
					}
					if (isRightNullSolid(type))
					{
						if (downmode != C_DIPMOVE_RIGHTDOWN)
						{
							result[0] = y;
							return true;
						}
					}
					y += dy;
				}
			}
		}
		return false;
	}
    

	public boolean issolid(int blockvalue)
	{
		// While flying the four half-tile types also count as full solids, and the half-tile tests
		// below all return false.
		if(GameMainLogic.isFly)
		{
			return blockvalue == 1 || blockvalue == 30 || 
				blockvalue == 3 || blockvalue == 5|| 
				blockvalue == 9||blockvalue == 10|| 
				blockvalue == 12||blockvalue == 11;
		}
		
		return (blockvalue == 1 || blockvalue == 30 || 
				blockvalue == 3 || blockvalue == 5);
	}

	public boolean isBottomNullSolid(int blockvalue)
	{
		if(GameMainLogic.isFly)
		{
			return false;		
		}
		
		return blockvalue == 9;
	}

	public boolean isTopNullSolid(int blockvalue)
	{
		if(GameMainLogic.isFly)
		{
			return false;
		}
		
		return blockvalue == 10;
	}

	public boolean isLeftNullSolid(int blockvalue)
	{
		if(GameMainLogic.isFly)
		{
			return false;
		}
		
		return blockvalue == 12;
	}

	public boolean isRightNullSolid(int blockvalue)
	{
		if(GameMainLogic.isFly)
		{
			return false;
		}
		
		return blockvalue == 11;
	}
	
	/**
	 * 处理当碰撞到315°斜坡的四种方向的图块
	 */
	public final boolean is315AngleSolid(int blockValue)
	{
	    // Tiles 7 and 8 are the slope tiles.
	    return ((blockValue == 8) || (blockValue == 7));

	}
	
	public final void checkIsAnglePhy()
	{
		TiledBackground st = _bk;
		int tileWidth = st._phytw;
		int tileHeight = st._phyth;
		int left, right, top, bottom;
		int blockValue = 0;

		// Box edges are snapped down to tile starts, but the loops step by a fixed 16 pixels
		// rather than the tile size.
		left = (((_x >> 10) + _l) / tileWidth) * tileWidth;
		right = (((_x >> 10) + _r) / tileWidth) * tileWidth;
		top = (((_y >> 10) + _t) / tileHeight) * tileHeight;
		bottom = (((_y >> 10) + _b) / tileHeight) * tileHeight;

		int i, j;
		for (i = left; i <= right; i += 16)
		{
			for (j = top; j <= bottom; j += 16)
			{
				blockValue = _bk.getPhyBlock(i, j);
				// Stops at the first slope tile; the flag is never cleared here, so
				// initAngleSolidParam has to run before a fresh check.
				if(judgeSolidType(blockValue))
					return;
			}
		}
	}
	
	/**
	 *碰撞到斜坡图块需要进行一些设置
	 */
	private boolean isCollidedAngleSolid()
	{
		// Simply mirrors collided315angle.
		if (collided315angle)
		{
			return true;
		}
		return false;
	}
	
	public void initAngleSolidParam()
	{
		collided315angle = false;
	}

	/**
	 * 处理碰撞为斜坡斜坡类型的图块的具体处理的情况
	 */
	public boolean judgeSolidType(int blockValue)
	{
		// Any tile other than 7 or 8 leaves the flag as it was.
		if(is315AngleSolid(blockValue))//315度的碰撞图块
		{
			collided315angle = true;
			return true;
		}
		return false;
	}
	
	/**
	 * 这里所传递的参数不是真正向量中的参数，而是多个角度的表示，也即是结点信息
	 * 无论碰到任何一种碰撞情况，目标角度都是45°
	 * 根据情况进行处理
	 */
	private boolean changeToWalkOf315angle(int index)
	{
		// On these slopes only left-up and right-down get equal x and y speeds, overwriting the
		// velocity changeToWalk already set.
		boolean result = false;
		switch (index)
		{
		case C_ACT_LEFT_UP_WALK:
			_vx = -(C_ACTOR_WALK_SPEED * Function.sin(45) / 1024) << 10;
			_vy = -(C_ACTOR_WALK_SPEED * Function.sin(45) / 1024) << 10;
			if (_curAction != C_ACT_LEFT_UP_WALK)
			{
				changeAction(C_ACT_LEFT_UP_WALK);
			}
			result = true;
			break;
			
		case C_ACT_RIGHT_DOWN_WALK:
			_vx = (C_ACTOR_WALK_SPEED * Function.sin(45) / 1024) << 10;
			_vy = (C_ACTOR_WALK_SPEED * Function.sin(45) / 1024) << 10;
			if (_curAction != C_ACT_RIGHT_DOWN_WALK)
			{
				changeAction(C_ACT_RIGHT_DOWN_WALK);
			}
			result = true;
			break;
			
		default:
			result = false;
			break;
		}
		return result;		
	}
	
	/**
	 * 处理45°角的斜坡
	 */
	private boolean changeToWalkOf45angle(int index)
	{
		// Scene 24 counterpart: handles left-down and right-up instead.
		boolean result = false;
		switch (index)
		{
		case C_ACT_LEFT_DOWN_WALK:
			_vx = -(C_ACTOR_WALK_SPEED * Function.sin(45) / 1024) << 10;
			_vy = (C_ACTOR_WALK_SPEED * Function.sin(45) / 1024) << 10;
			if (_curAction != C_ACT_LEFT_DOWN_WALK)
			{
				changeAction(C_ACT_LEFT_DOWN_WALK);
			}
			result = true;
			break;
			
		case C_ACT_RIGHT_UP_WALK:
			_vx = (C_ACTOR_WALK_SPEED * Function.sin(45) / 1024) << 10;
			_vy = -(C_ACTOR_WALK_SPEED * Function.sin(45) / 1024) << 10;
			if (_curAction != C_ACT_RIGHT_UP_WALK)
			{
				changeAction(C_ACT_RIGHT_UP_WALK);
			}
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
	
	
	/**
	 *处理事件阻挡时候，需要确定事件的优先级
	 * 0 人物形象
	 * 1 死人
	 * 2 正常优先级
	 * 3 特效及飞行时的主角
	 * @return
	 */
	public int getPriority()
	{
		// The man type scores 3 while flying and 2 otherwise; the woman type and unlisted types
		// get 2.
		switch (_type)
		{
		case Actor.C_TYPE_MAIN_ACTOR_MAN:
			if(GameMainLogic.isFly)
			{
				return 3;
			}
			else
				return 2;
			
		case C_TYPE_DEAD_MAN1:
		case C_TYPE_DEAD_MAN2:
			return 1;

		case C_TYPE_FIGURE:
			return 0;
			
		case C_TYPE_EFFECT1:
		case C_TYPE_EFFECT2: 
		case C_TYPE_EFFECT3:
		case C_TYPE_EFFECT4:
				return 3;
	
		
		default:
			break;
		}
		return 2;     
	}
	
	public void recordEasyInfo() 
    { 
		// Records this actor's scene index with value 1 in the game logic.
		_scene.getGameLogic().recordSceneDataInfo(_id, 1);
    }
	
	public boolean isHaveShadow() {
		// Shadow rules by animation id and action; the operands group as one three-way or-block,
		// or animation 24 with action 0.
		if (((_anim.getId() == 10 && _action != 4) || 
				(_anim.getId() == 11 && (_action == 0 || _action == 3 || _action == 4)) ||
				_anim.getId() == 23 && _action != 6) ||
				_anim.getId() == 24 && _action == 0) {
            return true;
		}
		
		// The loop's first pass settles animation 12 on action 0 alone; animations 13 to 21 get a
		// shadow only in action 1.
		for (int i = 12; i < 22; i++) { 
			if (_anim.getId() == 12) {
				if (_action == 0) {
					return true;
				} else {
					return false;
				}
			}
			
			if (_anim.getId() == i && _action == 1) {
				return true;
			}
		}
		
	    return false;
	}
	
	public static boolean isNeedRecord(int actorId) {
		// A fixed set of eight ids counts as needing a record.
		if (actorId == 1 || actorId == 57 || actorId == 59 ||
			actorId == 66 || actorId == 67 || actorId == 69 ||
			actorId == 70 || actorId == 71) {
			return true;
		}
		return false;
	}
}
