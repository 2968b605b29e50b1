/*
 * Drives a non-player person on the map through a small state machine. ai runs each tick and, when
 * scriptHandle reports true, saves the current action, faces the main actor and enters script
 * state, which ends once the script driver stops. step advances the animation and, only in walk
 * state, moves toward a destination until it arrives or touches the main actor. draw adds a shared
 * overlay animation when the actor's scenario parameter matches the team's first scenario.
 */
package com.obvilio.game;

import com.obvilio.engine.Animation;
import com.obvilio.util.Function;

import javax.microedition.lcdui.Graphics;

//Human 类的具体实现是 NPC 进一步的分化
public class Human extends NPCActor {

	public Human(int type, Animation animation) {
		super(type, animation);
	}

	public boolean init(UnitData data) {
		super.init(data);
		changeWait();
		return true;
	}

	public void init(int x, int y, int type) {
		super.init(x, y, type);
		changeWait();
	}

	protected int _state, _preAction;
	public static final int C_STATE_ALWAY_WAIT = 0, // 行走图为静态图时的状态
			C_STATE_WAIT = 1,// 原地发呆状态,行走图为动态表情图时的状态
			C_STATE_WALK = 2,// 行走状态
			C_STATE_SCRIPT = 3;// 执行脚本时的状态，通常是执行某个固定动作,该状态人物方向要根据主角方向
	/**
	 * Set by updateKeepTime to Function.Random(20, true) + 20 and counted down by isTimeOut.
	 */
	private int _keepCounter;
	private static final int C_KEEP_TIME_MIN = 20,
			C_KEPP_TIME_CHANGE = 20;

	private final void updateKeepTime() {
		_keepCounter = Function.Random(C_KEPP_TIME_CHANGE, true) + C_KEEP_TIME_MIN;
	}

	/**
	 * Decrements before testing, so a counter of 1 times out on this call.
	 */
	private final boolean isTimeOut() {
		if (--_keepCounter <= 0)
			return true;
		return false;

	}

	private final static int C_MOVE_DIR = 0, C_MOVE_LIMITE_MIN = 1,
			C_MOVE_LIMITE_MAX = 2, C_MOVE_DIR_X = 0, C_MOVE_DIR_Y = 1;
	private int _moveDestinationX, _moveDestinationY;

	/**
	 * Only actors whose data carries a parameter enter C_STATE_WAIT; all others stay in
	 * C_STATE_ALWAY_WAIT.
	 */
	private final boolean isMovable() {
		return _data != null && _data.getParameter() != null;
	}

	private final void changeWait() {
		if (isMovable()) {
			_state = C_STATE_WAIT;
			updateKeepTime();
		} else
			_state = C_STATE_ALWAY_WAIT;
	}

	/**
	 * Type 100 skips the state switch and only enters script state when scriptHandle reports true.
	 * C_STATE_WALK does nothing here because step does the moving.
	 */
	public void ai() {
		if (!isExecuteAI())
			return;
		if (DontMove()) {
			if (scriptHandle())
				changeScript();
			return;
		}
		switch (_state) {
		case C_STATE_ALWAY_WAIT:
			updateForAlwayWait();
			break;
		case C_STATE_WAIT:
			updateForWait();
			break;
		case C_STATE_WALK:
			break;
		case C_STATE_SCRIPT:
			updataForScript();
			break;
		default:
			break;
		}
	}

	public void updateForWait() {
		if (scriptHandle()) {
			changeScript();
		}
	}

	public final void updateForAlwayWait() {
		if (scriptHandle()) {
			changeScript();
		}
	}

	public final void changeRandomWait() {
		updateKeepTime();
		changeToWait(getRandomDirection());
	}

	private final static int[] C_RANDOM_WAIT_DIR = { 1,
			-2147483647, 0,
			2 };

	/**
	 * Uses the table length as the random bound and picks one of its four entries.
	 */
	public final int getRandomDirection() {
		int maxValue = C_RANDOM_WAIT_DIR.length;
		return C_RANDOM_WAIT_DIR[Function.Random(maxValue, true)];
	}

	/**
	 * Waits until the ScriptDriver singleton stops executing, then restores the wait state and the
	 * action saved by changeScript.
	 */
	public final void updataForScript() {
		ScriptDriver sc = ScriptDriver.getInstance();
		if (!sc.isExecuting()) {
			changeWait();
			changeToWait(_preAction);
		}
	}

	/**
	 * _preAction is saved before faceToMain changes the action, so updataForScript can restore it
	 * later.
	 */
	public final void changeScript() {
		_preAction = _curAction;
		faceToMain();
		_state = C_STATE_SCRIPT;
	}

	/**
	 * Main actor directions 0 to 3 map to wait actions; any other direction leaves the action
	 * unchanged.
	 */
	public final void faceToMain() {
		if (!isFaceToMain())
			return;
		switch (_scene.getMainActor().getFaceDirection()) {
		case 0:
			changeToWait(Integer.MIN_VALUE);
			break;
		case 1:
			changeToWait(0);
			break;
		case 2:
			changeToWait(0);
			break;
		case 3:
			changeToWait(2);
			break;
		}
	}

	/**
	 * Only zeroes the velocity here, so a later walking step moves nothing.
	 */
	public void changeToWait(int action) {
		_vx = 0;
		_vy = 0;
	}

	/**
	 * Frames advance on every tick, type 100 included; only position updates are skipped.
	 */
	public void step() {
		if (!isExecuteStep())
			return;
		nextFrame();
		if (DontMove())
			return;
		switch (_state) {
		case C_STATE_ALWAY_WAIT:
			break;
		case C_STATE_WAIT:
			break;
		case C_STATE_WALK:
			walking();
			break;
		case C_STATE_SCRIPT:
			break;
		default:
			break;
		}
	}

	public boolean DontMove() {
		switch (_type) {
		case 100:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Moves by the velocity, then stops on touching the main actor or reaching the destination and
	 * resets the keep counter.
	 */
	public final void walking() {
		_x += _vx;
		_y += _vy;
		if (checkCollideMain() || isArriveDestination()) {
			_state = C_STATE_WAIT;
			updateKeepTime();
			changeToWait();
		}
	}

	public final boolean checkCollideMain() {
		RoleActor mainRole = _scene.getMainActor();
		if (collide(mainRole)) {
			collideHandle(mainRole);
			return true;
		}
		return false;
	}

	/**
	 * Tests only the first non-zero velocity component, x before y, and snaps both coordinates to
	 * the destination on arrival. E.g. _vx 2048, _x 9000 and a destination of 10240 return false,
	 * and once _x reaches 10240 or more it snaps. Zero velocity counts as arrived.
	 */
	public final boolean isArriveDestination() {
		if (_vx > 0) {
			if (_x < _moveDestinationX)
				return false;
		} else if (_vx < 0) {
			if (_x > _moveDestinationX)
				return false;
		} else if (_vy > 0) {
			if (_y < _moveDestinationY)
				return false;
		} else if (_vy < 0) {
			if (_y > _moveDestinationY)
				return false;
		}
		_x = _moveDestinationX;
		_y = _moveDestinationY;
		return true;

	}

	public final boolean isFaceToMain() {
		return true;
	}

	public void draw(Graphics g, int tx, int ty, int layer) {
		super.draw(g, tx, ty, layer);
		// The overlay frame counter is static, so every matching Human advances the same counter,
		// which cycles through 0 to 3.
		if (this.getParamScenario() == RoleTeamData.getInstance().getScenario()[0]) {
			// positions are fixed-point, shifted by 10 bits
			int x = (_x >> 10) - tx;
			int y = (_y >> 10) - ty;
			Function._ani_100.draw(g, x, y - 16, 3, Function._ani_100_curFrame, 0);
			Function._ani_100_curFrame++;
			if (Function._ani_100_curFrame > 3)
				Function._ani_100_curFrame = 0;
		}
	}
}
