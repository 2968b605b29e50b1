/*
 * Drives a player-controllable character. On activation it asks the scene whether it may be the
 * main actor; if so, it becomes the scene's focus and main actor and sets _mainFlag, which gates
 * init's wait action and key handling. Each step adds acceleration to velocity, lets the wall
 * checks trim the displacement, moves, then resolves overlap with other active actors. Each AI
 * tick runs actHandler, then keyHandler, which maps direction keys to walk actions.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;

import javax.microedition.lcdui.Graphics;

public class RoleActor extends Actor {
	//角色动作静态变量
	public static int MAN_ACTION_WAIT = 0;

	public static int MAN_ACTION_NULL = 6;

	public static int WOMEN_ACTION_WAIT = 0;

	public static int WOMEN_ACTION_NULL = 7;

	/**
	 * Static, so one value is shared by every instance; paintInfo only draws when it equals 1.
	 */
	public static int isBuyFly = 0;

	public boolean _mainFlag;

	public RoleActor(int index, Animation anim) {
		super(index, anim);
	}

	/**
	 * Only a main actor of type 0 or 1 is switched to its wait action; any other actor keeps what
	 * the base init set. Always returns true.
	 */
	public boolean init(final UnitData ud) {
		super.init(ud);
		if (_mainFlag) {
			switch (_type) {
			case 0:
				changeAction(RoleActor.MAN_ACTION_WAIT);
				break;
			case 1:
				changeAction(RoleActor.WOMEN_ACTION_WAIT);
				break;
			}
		}
		return true;
	}

	public Actor activate(Scene scene, int depth) {
		super.activate(scene, depth);
		if ((_scene.canBecameMain(_type, depth))) {
			scene.setFocusActor(this);
			scene.setMainActor(this);
			_mainFlag = true;
		} else
			_mainFlag = false;
		return this;
	}

	public void step() {
		if (isExecuteStep()) {
			nextFrame();
			_vx += _avx;
			_vy += _avy;
			// The displacement starts as the full velocity so the wall checks below can shrink it
			// before the move.
			_dx = _vx;
			_dy = _vy;
			initAngleSolidParam();
			// 与世界墙体的碰撞检测
			// 下面4个函数体现了unit与墙体碰撞的流程框架
			// 可以根据具体需要，重载他们中的某些函数做不同的操作
			checkIsAnglePhy();
			checkLeftWall();
			checkRightWall();
			checkUpWall();
			checkBottomWall();
			// 判断完所有的墙体阻挡后
			// 对位移进行调整
			_x += _dx;
			_y += _dy;
			checkActorBlock();
		}
	}

	private final boolean isExecuteScript() {
		return ScriptDriver.getInstance().isExecuting();
	}

	private final void checkActorBlock() {
		if (isExecuteScript())
			return;
		if (GameMainLogic.isFly)
			return;
		// A one-element array serves as an out-parameter; only the first count[0] entries of the
		// returned array are scanned.
		int count[] = { 0 };
		Actor activeInsts[] = _scene.getActiveInsts(count);
		for (int i = 0; i < count[0]; i++) {
			Actor actor = activeInsts[i];
			if (!actor._active)
				continue;
			// 动画编号 99、98、100 的角色不参与阻挡
			if (actor != this && actor.getAniInx() != 99
					&& actor.getAniInx() != 98
					&& actor.getAniInx() != 100 && collide(actor)) {
				// Only type 100 is excluded here.
				if (DontCollide(actor._type))
					continue;
				collideHandle(actor);
				// The scan stops at the first overlapping actor that gets handled, so later
				// actors are not checked this step.
				break;
			}
		}

	}

	private boolean DontCollide(int _type) {
		switch (_type) {
		case 100:
			return true;
		default:
			return false;

		}
	}

	public void ai() {
		if (isExecuteAI()) {
			// 角色自身动作逻辑处理
			actHandler();
			// 角色键盘逻辑的处理
			keyHandler();
		}
	}

	public void actHandler() {
	}

	public void keyHandler() {
		if (_scene._messageBox != null) { // 信息框显示时
			// A moving actor is stopped while the box is shown, and keys are not read until it
			// closes.
			if (_vx != 0 || _vy != 0) {
				changeToWait();
			}
			return;
		}
		keyRespond();
	}

	private final void keyRespond() {
		if (!_mainFlag)
			return;
		switch (_mainLogic.getCurKey()) {
		case GameMainLogic.KEY_LEFT_UP:
			changeToWalk(-2147483639);
			break;
		case GameMainLogic.KEY_UP:
			changeToWalk(7);
			break;
		case GameMainLogic.KEY_RIGHT_UP:
			changeToWalk(9);
			break;
		case GameMainLogic.KEY_LEFT:
			changeToWalk(-2147483642);
			break;
		case GameMainLogic.KEY_RIGHT:
			changeToWalk(6);
			break;
		case GameMainLogic.KEY_LEFT_DOWN:
			changeToWalk(-2147483640);
			break;
		case GameMainLogic.KEY_DOWN:
			changeToWalk(5);
			break;
		case GameMainLogic.KEY_RIGHT_DOWN:
			changeToWalk(8);
			break;
		default:
			// Fire and any unlisted key make the actor wait.
			changeToWait();
			break;
		}

	}
	
	private boolean canPressKey(){
		// True on frame numbers that are multiples of _actFrmNum, e.g. frame 8 with 4 frames per
		// action.
		return _curFrame % _actFrmNum == 0;
	}

	/**
	 * Touching either side wall stops the walk.
	 */
	protected void collideLeftWall() {
		changeToWait();
	}

	protected void collideRightWall() {
		changeToWait();
	}
	/**
	 * Counts draws in fly mode; ticks % 6 cycles frames 0 to 5.
	 */
	int ticks;
	public void paintInfo(Graphics g) {
		if (GameMainLogic.isFly && _mainFlag && isBuyFly == 1) {
			g.setClip(0, 0, 320, 240);
			// The offset from the camera is shifted right by 10, dividing by 1024: _x 20480 with
			// _camx 10240 gives 10.
			int _px = _x - GameMainLogic.getWorldScene()._camx >> 10;
			int _py = (_y - GameMainLogic.getWorldScene()._camy >> 10) - 5;
			ticks++;
			// The animation is loaded on first use only.
			if(Animation.getAnimation(149)==null){
				Animation.load(149, 1);
			}
			Animation.getAnimation(149).draw(g, _px - 2, _py+4, 0, ticks % 6,
					0);

		}
	}

	private int currentAnimationInx = -1;

	public final void changeAnimation(int inx) {
		// The field starts at -1, so the first call always sets _anim.
		if (currentAnimationInx != inx) {
			currentAnimationInx = inx;
			_anim = Animation.getAnimation(currentAnimationInx);
		}
	}

}
