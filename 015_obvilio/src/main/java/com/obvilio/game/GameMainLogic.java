/*
 * Drives a full-screen J2ME canvas whose single instance routes painting by a byte state: 0 draws
 * the interface screens, 1 updates and draws the scene, and 2 shows a pause screen. Key and
 * pointer events go to the shared key handler. A level loads one step per call, disposing the old
 * scene, producing the new one, then starting it and switching to state 1. Play time is kept in
 * seconds across pauses and restored saves.
 */
package com.obvilio.game;

import com.obvilio.customise.Function;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.engine.KeyCode;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏主逻辑类
 * @see GameInterface
 * @see Scene
 */
public final class GameMainLogic extends Canvas {

    /**
     * Set only by produceGameMainLogic, so getInstance returns null before that first call.
     */
    private static GameMainLogic _inst;

	/** 游戏界面对象 */
    public static GameInterface _interface;
	
	/** 游戏场景对象 */
    public static Scene _scene;
	
	/** 键盘对象 */
    public static KeyCode _keycode;
	
	/** 游戏是否在画 */
    protected boolean _painting;
	
	/** 游戏状态 */
    protected static byte _state;
	
	/** 游戏上一状态 */
    protected byte _lastState;
	
	/** 游戏读档进程 */
    protected byte _loadProcess;

	/** 关卡编号 */
    protected byte _level;

	/** 游戏进行剧本编号 */
	public static int _gameScenario; 
	/** 游戏进行任务总序数 */
	public static int _gameTaskMan; 
	/** 游戏进行任务某阶段状态 */
	public static  int _gameTaskState; 
	/** 游戏进行任务某阶段内的序号 */
	public static  int _gameTaskIndex; 
	
    /** GameMIDlet主类对象 */
    public GameMIDlet _midlet;
    
    /** 游戏开始时刻 */
    private long _gameStartTime;
    /** 游戏进行时间*/
    private long _gamePlayTime;
    
	/** 构造函数 */
    private GameMainLogic (GameMIDlet midlet) {
        setFullScreenMode(true);       //全屏模式，屏幕可显示游戏图片
        _interface = GameInterface.getInstance(this);
        _keycode = KeyCode.instance(this);
        _keycode.initTouchScreen();
        _state = 0;
        _midlet = midlet;
        _painting = false;
    }

    /**
    *手机全屏游戏，首先调用该方法产生一个GameMainLogic游戏主逻辑对象
    */
    public static final GameMainLogic produceGameMainLogic (GameMIDlet midlet) {
        // Each call builds a new instance, and its constructor reassigns the static _interface and
        // _keycode.
        _inst = new GameMainLogic(midlet);
        return _inst;
    }

    public static final GameMainLogic getInstance () {
        return _inst;
    }

    /**
     * 游戏画图函数
     * @param g 游戏图形类对象
     */
    public final void paint (Graphics g) {
        // Never cleared in this class, so paintable reports whether at least one frame has started
        // drawing.
        _painting = true;
        g.setFont(Function.C_GAME_FONT);
        try {
            switch (_state) {
            case 0://画图不更新
                _interface.paint(g);
                break;
            case 1://游戏进行状态，画图更新
                // The scene advances one step per repaint, so game speed follows the paint rate.
                _scene.update();
                _scene.paint(g);
            break;
            case 2://停止状态，显示停止画面
                drawStopFrame(g);
                break;
            }
        } catch (Exception e) {
            // The frame is dropped and the state is left unchanged, so the next repaint tries
            // again.
            e.printStackTrace();
        }
    }

	public boolean paintable () {
        return _painting;
    }
    
    private void drawStopFrame (Graphics g) {
        Function.fillScreen(g, 0, 0, 240, 320, 0);//遮黑色不透明的屏。
        Function.draw3DString(g, "游戏暂停", 120, 160, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
        Function.draw3DString(g, "返回",240 - 10 , 320 - 8, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff, 0);

        // The key is reset before leaving the pause so that the same press is not handled again by
        // the restored state.
        if (KeyCode.isPressCancelKey()) {
            KeyCode.resetCurKey();
            backGameState();
        }
    }

    public void backGameState () {
        _state = _lastState;
		Function.continuePlaySound();
    }

    public void changeState (byte state) {
        // _lastState changes only on a real change, so repeating the current state keeps the state
        // that backGameState returns to.
        if (_state != state) {
            _lastState = _state;
            _state = state;
        }
        KeyCode.resetCurKey();
    }
    
    /**开始记时*/
    public void startRecordGameTime () {
    	_gameStartTime = System.currentTimeMillis()/1000;
    }
    
    /**重置记时*/
    public void resetGamePlayingTime () {
    	_gameStartTime = 0;
    	_gamePlayTime = 0;
    }
    
    /**计算玩游戏的时间*/
    public void countPlayGameTime () {
    	// Adds the seconds since the last mark and then restarts the mark, so repeated calls never
    	// count the same interval twice.
    	_gamePlayTime += (System.currentTimeMillis()/1000 - _gameStartTime);//当前时间 - 游戏开始的以秒为单位的时间
    	startRecordGameTime();//继续记时
    }
    
    public byte[] returnTimeArray () {
    	byte[] timeArray = {0,0};//小时，分
    	countPlayGameTime();//先计算下时间
    	// Example: 3725 seconds gives 3725/3600 = 1 hour and (3725/60)%60 = 2 minutes.
    	timeArray[0] = (byte)(_gamePlayTime / 60 / 60);
    	timeArray[1] = (byte)((_gamePlayTime / 60) % 60);
    	return timeArray;
    }
    
    public void setContinueGameTime (int[] timeArray) {
    	// Example: {1, 2} gives (60+2)*60 = 3720 seconds.
    	_gamePlayTime = (timeArray[0]*60 + timeArray[1]) * 60;
    	//外部设完，填空以后开始计时
    	startRecordGameTime();
    }
    
    public final void changeLevel (byte l) {
        _level = l;
    }

    public int getLevel() {
        return _level;
    }

    /**
    *逐帧解读某一关的场景数据，完成读档功能
    */
    public final void loadLevelData (Graphics g) {
        // Each call does one step and returns, so the caller must keep calling until the state
        // becomes 1.
        switch (_loadProcess) {
        case 0:
            if (_scene != null) {
                _scene.dispose();
            }
            _interface.resetLoadProcess();
			changeProcess((byte) 1);
			break;
		case 1:
			// When both flags allow it and the first parameter is non-negative, that parameter
			// replaces the level once, and _closePartInfo blocks the override on later loads.
			if ( GameInterface._isZuoBi && !GameInterface._closePartInfo && Integer.parseInt(GameInterface._paraValue[0]) >= 0)
			{
				_level = (byte)Integer.parseInt(GameInterface._paraValue[0]);
				GameInterface._closePartInfo = true;
			}
            // The process stays at step 1 and retries on the next call until produceScene
            // succeeds.
            if (Scene.produceScene(this, _level)) {
                _scene = Scene.getInstance();
				changeProcess((byte) 2);
			}
			break;
		case 2:
			changeProcess(++_loadProcess);
        case 3:
			changeProcess(++_loadProcess);
			break;
		case 4:
			changeProcess(++_loadProcess);
			break;
        case 5:
			changeProcess(++_loadProcess);
			break;
        case 6:
			changeProcess(++_loadProcess);
			break;
        case 7:
			changeProcess(++_loadProcess);
			break;
        case 8:
			changeProcess(++_loadProcess);
			break;
        case 9:
			if (_loadProcess >= 9) 
            {
				// The process is reset to 0 after startup, so the next load begins by disposing
				// this scene.
				_scene.startup();
                changeState((byte) 1);
				changeProcess((byte) 0);
			}
			break;
		}
	}
	private final void changeProcess (byte p) {
        _loadProcess = p;
	}

	public final void keyPressed (int c) {
		_keycode.keyPressed(c);
	}

	public final void keyReleased (int c) {
		_keycode.keyReleased(c);
	}

	protected void pointerPressed (int x, int y){
		_keycode.pointerPressed(x,y);
	}
	protected void pointerReleased (int x, int y){
		_keycode.pointerReleased(x,y);
	}
	public void hideNotify() {
		Function.stopSound();
		// Sound stops in every case, but the game pauses only when the scene state is not 3.
		if (Scene._state == 3) {
			return;
		}
		changeState( (byte) 2 );
	}
}
