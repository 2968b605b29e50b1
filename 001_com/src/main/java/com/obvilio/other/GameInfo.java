/*
 * Owns the main menu and seven sub-screens, each held as a `UIHandler`. Slot 0 is the main menu;
 * the other slots are created on first entry and reset on every entry. Each frame, `draw` either
 * slides the current screen in from an edge, 50 pixels per frame until its offset reaches zero,
 * or, once stable, draws it and then calls its `update`. Keys are therefore handled only after a
 * slide ends. `getInstance` returns the single instance and re-runs `init` on every call, which
 * puts it back on a stable main menu.
 */
package com.obvilio.other;

import javax.microedition.lcdui.Graphics;

/**
 * 主界面相关操作
 */
public class GameInfo {

	/**
	 * Either stable or one of four slide directions. The `changeRenovateTo*` methods set a slide,
	 * and `changeToStable` ends it.
	 */
	private int _state;
	private static final int C_STATE_STABLE = 0;
	private static final int C_STATE_RENOVATE_TO_LEFT = 1;
	private static final int C_STATE_RENOVATE_TO_RIGHT = 2;
	private static final int C_STATE_RENOVATE_TO_TOP = 3;
	private static final int C_STATE_RENOVATE_TO_BOTTOM = 4;

	/**
	 * 当前所在的界面
	 */
	private int _currentInterface;
	private UIHandler[] _interface;
	/**
	 * 控制场景能否重新绘制
	 */
	public boolean _scenePreDraw;

	/**
	 * 改变时，按照每次的步进值
	 */
	private static final int C_RENOVATE_SPEED = 50;
	private int _renovatePosX;
	private int _renovatePosY;

	/**
	 * 是否需要再绘制一次场景
	 * true表示需要绘制，false表示不需要绘制
	 */
	private boolean _onceDrawBK;
	private static GameInfo _inst;

	private final void init() {
		_state = C_STATE_STABLE;
		_scenePreDraw = true;
		_currentInterface = 0;
		_interface[0].reset();
	}

	/**
	 * index，表示当前创建的是几的窗口
	 * @param index
	 */
	public final void changeInterface(int index) {
		//_interface[0]为主菜单，子界面从1开始，而菜单项从0开始
		_currentInterface = index + 1;
		if(_interface[_currentInterface] == null) {
			switch(_currentInterface) {
			case 1:
				_interface[1] = new RoleInterface(this);
				break;
			case 2:
				_interface[2] = new ThingInterface(this);
				break;
			case 3:
				_interface[3] = new EquipInterface(this);
				break;
			case 4:
				_interface[4] = new BattleInterface(this);
				break;
			case 5:
				_interface[5] = new ComposeInterface(this);
				break;
			case 6:
				_interface[6] = new OptionInterface(this);
				break;
			case 7:
				_interface[7] = new MissionInterface(this);
				break;
			}
		}
		// Reset runs even when the screen object is reused, so it reloads its data on every entry.
		_interface[_currentInterface].reset();
		changeRenovateToBottom();
	}

	public final void changeToMenu() {
		// The menu is not reset here, so it keeps its opened state and cursor position.
		_currentInterface = 0;
		changeRenovateToBottom();
	}

	public final void changeRenovateToLeft() {
		_state = C_STATE_RENOVATE_TO_LEFT;
		_renovatePosX = 320;
		_renovatePosY = 0;
	}

	public final void changeRenovateToRight() {
		_state = C_STATE_RENOVATE_TO_RIGHT;
		_renovatePosX = -320;
		_renovatePosY = 0;
	}

	public final void changeRenovateToTop() {
		_state = C_STATE_RENOVATE_TO_TOP;
		_renovatePosX = 0;
		_renovatePosY = 240;
	}

	public final void changeRenovateToBottom() {
		_state = C_STATE_RENOVATE_TO_BOTTOM;
		_renovatePosX = 0;
		// From -240, the offset steps -190, -140, -90, -40, then 10. The fifth frame is the one
		// that reaches stable.
		_renovatePosY = -240;
	}

	private final void changeToStable() {
		_state = C_STATE_STABLE;
		_scenePreDraw = true;
		_renovatePosX = 0;
		_renovatePosY = 0;
	}

	public final boolean dontDrawScene() {
		// Returns true exactly when no slide is running.
		if(_state == C_STATE_STABLE) {
			return true;
		}
		return false;
	}

	public final void draw(Graphics g) {
		switch(_state) {
		case C_STATE_STABLE:
			paintForStable(g);
			break;
		case C_STATE_RENOVATE_TO_LEFT:
			paintForRenovateToLeft(g);
			break;
		case C_STATE_RENOVATE_TO_RIGHT:
			paintForRenovateToRight(g);
			break;
		case C_STATE_RENOVATE_TO_TOP:
			paintForRenovateToTop(g);
			break;
		case C_STATE_RENOVATE_TO_BOTTOM:
			paintForRenovateToBottom(g);
			break;
		default:
			break;
		}
	}

	private final void paintForRenovateToLeft(Graphics g) {
		_renovatePosX -= C_RENOVATE_SPEED;
		if(_renovatePosX <= 0) {
			// Switching to stable first zeroes the offset, so the last slide frame is drawn at 0
			// rather than past it.
			changeToStable();
		}
		_interface[_currentInterface].draw(g, _renovatePosX, _renovatePosY);
	}

	private final void paintForRenovateToRight(Graphics g) {
		_renovatePosX += C_RENOVATE_SPEED;
		if(_renovatePosX >= 0) {
			changeToStable();
		}
		_interface[_currentInterface].draw(g, _renovatePosX, _renovatePosY);
	}

	private final void paintForRenovateToTop(Graphics g) {
		_renovatePosY -= C_RENOVATE_SPEED;
		if(_renovatePosY <= 0) {
			changeToStable();
		}
		_interface[_currentInterface].draw(g, _renovatePosX, _renovatePosY);
	}

	private final void paintForRenovateToBottom(Graphics g) {
		_renovatePosY += C_RENOVATE_SPEED;
		if(_renovatePosY >= 0) {
			changeToStable();
		}
		_interface[_currentInterface].draw(g, _renovatePosX, _renovatePosY);
	}

	private final void paintForStable(Graphics g) {
		_interface[_currentInterface].draw(g, _renovatePosX, _renovatePosY);
		// Runs after drawing, and only in the stable state.
		_interface[_currentInterface].update();
	}

	public final boolean drawSceneInfo() {
		// Returns false only for a stable sub-screen with no pending one-time request; a pending
		// request is consumed here.
		if(_state == C_STATE_STABLE && _currentInterface != 0 && !_onceDrawBK) {
			return false;
		}
		if(_onceDrawBK) {
			_onceDrawBK = false;
		}
		return true;
	}

	public void openOnceDrawBK() {
		_onceDrawBK = true;
	}

	public static final GameInfo getInstance() {
		if(_inst == null) {
			_inst = new GameInfo();
		}
		_inst.init();
		return _inst;
	}

	private GameInfo() {
		_interface = new UIHandler[8];
		_interface[0] = new MenuInterface(this);
	}

}
