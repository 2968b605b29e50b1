/*
 * Runs the game's full-screen canvas, kept as a static instance. Each paint dispatches on the
 * static _state: 0 draws the interface, 1 updates then draws the scene, 2 draws the pause screen;
 * changeState and backGameState switch states with one level of history. Key and pointer events go
 * straight to the shared KeyCode. It also tracks play time in seconds and loads a level one step
 * per loadLevelData call. produceGameMainLogic must run before getInstance returns an instance.
 */
package com.obvilio.game;

import com.kimjunco.j2me.ConvKeyCanvas;
import com.obvilio.customise.Function;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.engine.KeyCode;

import javax.microedition.lcdui.Graphics;

public final class GameMainLogic extends ConvKeyCanvas {
	private static GameMainLogic _inst = null;
	public static GameInterface _interface = null;
	public static Scene _scene = null;
	public static KeyCode _keycode = null;
	protected volatile boolean _painting;

	//作剧情任务
	public static int _gameScenario;
	public static int _gameTaskMan;
	public static int _gameTaskState;
	public static int _gameTaskIndex;
	
	protected static byte _state;
	/**
	 * Only one previous state is kept, so nested switches cannot be unwound.
	 */
	protected byte _lastState;
	protected byte _loadProcess;
	protected byte _level;
	public GameMIDlet _midlet;
	
	// 游戏时间记数,单位为s
	private long _gameStartTime;
	/**
	 * _gamePlayTime holds counted seconds; _gameStartTime is the start of the window still open.
	 */
	private long _gamePlayTime;
	
	private GameMainLogic(GameMIDlet midlet) {
		this.setFullScreenMode(true); // 设置全屏
		_interface = GameInterface.getInstance(this);
		_keycode = KeyCode.instance(this);
		_keycode.initTouchScreen();
		_state = 0;
		this._midlet = midlet;
		this._painting = false;
	}

	public static final GameMainLogic produceGameMainLogic(GameMIDlet midlet) {
		_inst = new GameMainLogic(midlet);
		return _inst;
	}

	public static final GameMainLogic getInstance() {
		return _inst;
	}


	public final void pai_m(Graphics g) {
		this._painting = true;
		g.setFont(Function.C_GAME_FONT);
		try {
			// Scene logic runs inside paint, before drawing, so it advances once per painted frame
			// in state 1.
			switch (_state) {
			case 0:
				_interface.paint(g);
				break;
			case 1:
				_scene.update();
				_scene.paint(g);
				break;
			case 2:
				this.drawStopFrame(g);
				break;
			}
		} catch (Exception e) {
			// Caught and printed so a failing frame returns normally instead of throwing out of
			// paint.
			e.printStackTrace();
		}
	}	

	public boolean paintable() {
		return _painting;
	}	
	
	private void drawStopFrame(Graphics g)
	{
		Function.fillScreen(g, 0, 0, 240, 320, 0);
		Function.draw3DString(g, "Tr\u00f2 ch\u01a1i t\u1ea1m d\u1eebng", 120, 160, Graphics.HCENTER|Graphics.TOP, 0xFFFFFF, 0);
		Function.draw3DString(g, "Tr\u1edf v\u1ec1", 230, 312, Graphics.RIGHT|Graphics.BOTTOM, 0xFFFFFF, 0);
		if (KeyCode.isPressCancelKey())
		{
			KeyCode.resetCurKey();
			this.backGameState();
		}

	}

	public void backGameState()
	{
		_state = this._lastState;
		Function.continuePlaySound();		
	}	
	
	public void changeState(byte state) {
		// Recording only on a real change keeps _lastState from being overwritten by the current
		// state, e.g. by a second pause request.
		if (_state != state) {
			this._lastState = _state;
			_state = state;
		}
		// Clearing the key stops the press that caused the switch from acting again in the new
		// state.
		KeyCode.resetCurKey();
	}
	
/*********************************************************
	 游戏时间记数
*********************************************************/
	
	public void startRecordGameTime()
	{
		this._gameStartTime = System.currentTimeMillis() / 1000;
	}

	public void resetGamePlayingTime()
	{
		this._gameStartTime = 0;
		this._gamePlayTime = 0;
	}
	
	public void countPlayGameTime()
	{		
		// Adds the seconds since the window started, then restarts the window so later calls do
		// not count them twice.
		this._gamePlayTime += System.currentTimeMillis() / 1000 - _gameStartTime;
		this.startRecordGameTime();
	}
	
	public byte[] returnTimeArray()
	{
		byte[] t = {0,0};
		this.countPlayGameTime();
		// Hours and minutes, seconds dropped: 3725 s gives 1 and 2.
		t[0] = (byte)(this._gamePlayTime / 60 / 60);
		t[1] = (byte)(this._gamePlayTime / 60 % 60);
		return t;
	}
	
	public void setContinueGameTime(int[] t)
	{
		// Inverse of returnTimeArray: [1, 2] restores 3720 s.
		this._gamePlayTime = (t[0] * 60 + t[1]) * 60;
		this.startRecordGameTime();
	}
	
	/*********************************************************
	 关卡变化 
	 *********************************************************/

	public final void changeLevel(byte level) {
		_level = level;
	}

	public int getLevel()
	{
		return _level;
	}
	
	/*********************************************************
	 数据加载 
	 *********************************************************/

	public final void loadLevelData(Graphics g) {
		// 释放之前的内容
		switch (_loadProcess) {
		case 0:
			if (null != _scene) {
				this._scene.dispose();
			}
			_interface.resetLoadProcess();//reset
			changeProcess((byte) 1);
			break;
		case 1:

			// 作弊模式下用参数中的数字作为进入场景的level值
			if (GameInterface._isZuoBi && !GameInterface._closePartInfo && (Integer.parseInt(GameInterface._paraValue[0]) >= 0)) 
			{
				this._level = (byte) Integer.parseInt(GameInterface._paraValue[0]);//落地到特定场景
				GameInterface._closePartInfo = true;
				
			}
			// If the scene is not produced the step stays 1 and is retried on the next call.
			if (Scene.produceScene(this, _level)) {
				_scene = Scene.getInstance();
				changeProcess((byte) 2); // 下一个步骤
			}
			break;
		// Step 2 falls through, so it reaches 4 in one call.
		case 2:
			changeProcess((byte) 3);
		case 3:
			changeProcess((byte) 4);
			break;
		case 4:
			changeProcess((byte) 5);
			break;
		case 5:
			changeProcess((byte) 6);
			break;
		case 6:
			changeProcess((byte) 7);
			break;
		case 7:
			changeProcess((byte) 8);
			break;
		case 8:
			changeProcess((byte) 9);
			break;
		case 9:
			if (_loadProcess >= 9) {
				// Resetting to 0 lets the next level load start by disposing this scene.
				this._scene.startup();
				this.changeState((byte) 1);
				this.changeProcess((byte) 0);
			}
			break;
		}
	}

	private final void changeProcess(byte prop) {
		_loadProcess = prop;
	}

	/*********************************************************
	 按键事件 
	 *********************************************************/

	public final void keyPress_m(int keyCode) {
		_keycode.keyPressed(keyCode);		
	}

	public final void keyReleas_m(int keyCode) {
		_keycode.keyReleased(keyCode);
	}

	/*********************************************************
	 触屏事件
	 *********************************************************/
	protected void pointerPressed(int x, int y) {
		_keycode.pointerPressed(x, y);
	}

	protected void pointerReleased(int x, int y) {
		_keycode.pointerReleased(x, y);
	}
	
	
	// for pause game
	public void hideNotify()
	{
		Function.stopSound();
		// Pauses unless the scene's own state is 3; since changeState saves the prior state,
		// backGameState resumes it.
		if (Scene._state != 3)
		{
			this.changeState((byte) 2);
		}
	}	
}
