/*
 * Runs the game as one full-screen canvas whose paint() acts as a state machine: each frame it
 * draws the menu interface, world scene, battle scene, info panel, shop, stop screen, error screen
 * or one of two SMS payment screens, then any open message box on top. Screens switch through
 * changeState, which records the previous state and clears the held key; hideNotify freezes play
 * on a stop frame that backGameState later restores. Level loading takes many calls:
 * initLoadLevelUi sets up the loading screen, then each frame drawLoadProcess moves a progress bar
 * while loadLevelData steps through init, scene building and startup. Raw key codes become grid,
 * soft-key and flag values according to a fixed handset constant, and query methods turn those
 * into menu, confirm and cancel roles. produceGameMainLogic must run before the static getters,
 * which share the instance and scenes with other classes.
 */
package com.obvilio.game;

import com.obvilio.db.GameDB;
import com.obvilio.engine.Animation;
import com.obvilio.engine.GameMIDlet;
import com.obvilio.engine.SptSet;
import com.obvilio.gameUtil.MessageBox;
import com.obvilio.gameUtil.MessageBoxHandler;
import com.obvilio.other.BuyClothGoods;
import com.obvilio.other.BuyComposeGoods;
import com.obvilio.other.BuyEquipGoods;
import com.obvilio.other.BuyMaterialGoods;
import com.obvilio.other.BuyThingGoods;
import com.obvilio.other.GameInfo;
import com.obvilio.other.Goods;
import com.obvilio.other.SellEquipGoods;
import com.obvilio.other.SellMaterialGoods;
import com.obvilio.other.SellThingGoods;
import com.obvilio.other.Shop;
import com.obvilio.util.Function;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas singleton that owns the screen state, key state, loading screen and play-time counter,
 * and receives message box results through finishHandle.
 */
public final class GameMainLogic extends Canvas implements MessageBoxHandler {
	//游戏的主要状态值
	public static final int STATE_INTERFACE = 0; //界面状态
	public static final int STATE_WORLD_SCENE = 1; //世界场景
	public static final int STATE_BATTLE_SCENE = 2; //战斗场景
	public static final int STATE_GAME_INFO_PANEL = 3; //资料状态
	public static final int STATE_SHOP = 4; //商店状态
	public static final int STATE_EXCEPTION = 5; //异常状态
	public static final int STATE_STOP = 6; //停止状态
	/**
	 * Either one of the STATE_* values or GAME_FEE / GAME_FEE_SHOP, all of which paint()
	 * dispatches on; _lastState holds the state to return to after the stop frame.
	 */
	public int _state;
	public int _lastState;

	/**
	 * Stays null until loadLevelData builds a scene, so the world state, infoPanelPreDraw and
	 * keyToShopAndFly need a finished load first.
	 */
	private static Scene _worldScene;
	private static GameInterface _interface;
	private static BattleScene _battleScene;
	private static GameInfo _infoPanel;
	private static Shop _shop;

	public static int timeHour,timeMinute; // 游戏玩过的时间

	//	场景跳转暂时记录
	public static int _enterSceneId = -1;
	/**
	 * Set to the first and last scene ids of a maze when a maze level is loaded (50/51 or 75/77);
	 * LOAD_MAZE_SCENE compares the target level against this pair.
	 */
	public static int _exitSceneId = -1;

	public static SceneInfo _sceneInfo;
	/**
	 * True only while paint() runs; paintable() hands the negation out so callers can avoid asking
	 * for a repaint in the middle of a frame.
	 */
	private volatile boolean _painting; //是否正在Draw
	public GameMIDlet _midlet;
	private static GameMainLogic _inst; //本实例
	private static Graphics _gh; //游戏图形

	/**
	 * Counts painted frames; it goes up once per paint() call, whatever the state.
	 */
	private int _ticks; //引擎时钟

	private Font _font; //游戏字体(当前)

	/**
	 * Layout units taken from the game font: _hight is one line height, and _weight is the width
	 * of one CJK glyph plus 2, used as the side margin.
	 */
	public int _hight, _weight; //高,宽
	private String _Exstr; //数据初始化出错异常字串

	/**
	 * Written by changeState; recoverPreState reads it to go back after the info panel or shop
	 * closes, and changeToInterface reads it to pick load or save.
	 */
	public int _preState; //游戏先前的状态

	private int _level;

	//进度条
	public int _loadProcess;
	/**
	 * Current step of the loadLevelData sequence, one of the LOAD_* constants below; it goes back
	 * to LOAD_LEVEL_INIT once startup ends.
	 */
	public int _loadWordProcess;

	public static final int LOAD_LEVEL_INIT = 0; //初始化
	public static final int LOAD_LEVEL_PRODUCE_SCENE = 1; //创建场景资源
	public static final int LOAD_LEVEL_STARTUP = 2; //初始化场景
	public static final int LOAD_MAZE_SCENE = 3; //创建云迷和楚江仙阵场景

	private String[] _sceneTip;
	private String _sceneName;

	/**
	 * Right end of the filled part of the loading bar in pixels, copied from _progressBarStartX on
	 * each update.
	 */
	private int _pigMidPoint;

	//进度条开始、结束坐标
	private int _progressBarStartX;
	private int _progressBarStartEndX;
	private int _progressBarY;
	private int _progressBar;
	/**
	 * Pixel span between the bar's fixed start and end; for a fill of p percent the end is moved
	 * by _barLength * p / 100.
	 */
	private int _barLength;
	private static final int PROGRESS_BAR_OFFSET_X = 0;

	//进度条上的字
	private static final int[] LOAD_BAR_WORD_SPT_ID = { //进度条上的字
	17, 18, 19, 20, 21};
	/**
	 * Alpha level for the glyph being lit on the loading bar, from 100 down to 0 within each
	 * glyph's share of progress.
	 */
	private static int _wordColor; //字的颜色深浅

	private int _loadBarWordStartX; //字列起点坐标
	private int _loadBarWordStartY;
	private int _loadBarWordSpace; //间隔

	/**
	 * Index into LOAD_BAR_WORD_SPT_ID of the last glyph shown; glyphs 0..index are drawn.
	 */
	private int _curWordIndex; //当前点亮字的位置
	
	//存档是否保存当前迷宫场景ID。地图ID范围（扇阵：39-51，楚江：75-77）
	public static int _curMazeId = 0;

	//测试挡
	public static int TEST = 0;

	/**
	 * False before the first level load; startUp sets it, and after that each new load first
	 * disposes the script driver, world scene and battle scene.
	 */
	private boolean _continue;

	public boolean _isGameOver;

	//按键
	public static final int KEY_RELEASED = 0x80000000;
	/**
	 * Direction and fire codes 0..8 follow a 3x3 keypad grid, value = row * 3 + column, so KEY_A
	 * (4) is the center and KEY_RIGHT_DOWN is 2 * 3 + 2 = 8.
	 */
	public static final int KEY_LEFT_UP = 0;
	public static final int KEY_UP = 1;
	public static final int KEY_RIGHT_UP = 2;
	public static final int KEY_LEFT = 3;
	public static final int KEY_A = 4;
	public static final int KEY_RIGHT = 5;
	public static final int KEY_LEFT_DOWN = 6;
	public static final int KEY_DOWN = 7;
	public static final int KEY_RIGHT_DOWN = 8;

	/**
	 * KEY_NONE, KEY_CANCEL and KEY_BEAT_MOUSE are 16, 32 and 64, and the soft keys are 1 << 16 and
	 * 1 << 17, so none of them clash with the grid codes 0..8.
	 */
	public static final int KEY_NONE = 16;
	public static final int KEY_CANCEL = 32;

	public static final int KEY_BEAT_MOUSE = 64;
	/*-----------------------------------------------*/
	/* 当前按键的映射关系 */
	public static final int KEY_SOFT_LEFT = 65536;
	public static final int KEY_SOFT_RIGHT = 131072;
	/**
	 * Translated code of the key now held; keyReleased and resetCurKey set it to KEY_NONE, so a
	 * press is seen only until release or the next state change.
	 */
	private int _curKey;
	private static final int C_HANDSET_KIND_NOKIA = 0;
	private static final int C_HANDSET_KIND_MOTO = 1;
	private static final int C_HANDSET_KIND_SE = 2;
	private static final int C_HANDSET_KIND_SAMSUNG = 3;
	private static final int C_HANDSET_KIND_MOTO_E2 = 4;
	private static final int C_HANDSET_KIND_MOTO_K1 = 5;
	private static final int C_HANDSET_KIND_NOKIA_E62 = 6;
	public static final int C_SCREEN_W = 320;
	public static final int C_SCREEN_H = 240;
	/**
	 * Compile-time choice of handset; every switch on it below resolves to the NOKIA_E62 branch,
	 * which sets the key translation and which soft key means menu, confirm or cancel.
	 */
	private static final int C_CURRENT_HAND_SET_KIND = C_HANDSET_KIND_NOKIA_E62;
	/*------------------------------------------------*/
	/* 当前屏幕尺寸 */
	public static final int C_JAR_SIZE_BIG = 0;
	public static final int C_JAR_SIZE_SMALL = 1;
	public static final int C_JAR_SIZE_MIN = 2;
	public static final int C_JAR_SIZE = C_JAR_SIZE_BIG; //当前游戏JAR包的分辨率
	public static final int C_SOFT_POS_LEFT = 0; //左软指键位置
	public static final int C_SOFT_POS_RIGHT = 1; //右软指键位置

	private boolean _isShowTouch;
	/**
	 * Same order as the grid codes, so index i holds grid value i.
	 */
	private static int[] C_TOUCH_KEY = {
	KEY_LEFT_UP, KEY_UP, KEY_RIGHT_UP, KEY_LEFT, //
			KEY_A, KEY_RIGHT, KEY_LEFT_DOWN, KEY_DOWN, KEY_RIGHT_DOWN, };

	/**
	 * Touch cell size taken from the fixed 320x240 screen: 320 / 16 = 20 by 240 / 12 = 20 pixels.
	 */
	private static final int C_TOUCH_KEY_W = C_SCREEN_W / 16;
	private static final int C_TOUCH_KEY_H = C_SCREEN_H / 12;
	private static final int SOFT_KEY_W = 20;
	/**
	 * _gameStartTime is a wall-clock time in seconds since the epoch; _gamePlayTime is the total
	 * play time in seconds gathered by countPlayGameTime.
	 */
	private long _gameStartTime; /** 开始游戏时间 */
	private long _gamePlayTime; /** 游戏累计游戏时间 */

	/** 在那个云域播放那个音乐*** */

	private static int[][] _playSoundSceneId = { {
			96 }/* 牯岭奇观 */, { 1, 2, 3, 4, 15, 16, 24, 25, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73 }/* 孝感神木 */, {
			5, 6, 7, 8, 9, 11, 12, 13, 14, 17, 18, 19, 21, 22, 23, 29, 30, 32, 33, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 95 }/* 湘西避暑 */,
			{ 26, 27, 28, 34, 35, 36, 37, 74, 75, 76, 77 }/* 景阳深造 */, { 0, 10, 20, 31, 38, 53 }/* 省城血战 */};

	// 短信支付
	public final static int GAME_FEE = 333;
	/**
	 * The two payment state values lie outside the 0..6 STATE_* range so they can be put in _state
	 * without clashing; paint() sends them to _smsui.
	 */
	public final static int GAME_FEE_SHOP = 444;
	public SmsUi _smsui = new SmsUi(this);

	/** 冒火龙是否飞行 */
	public static boolean isFly = false;

	//短信覆盖 

	public static int drawType = 10;

	//按键缓存，用于切换飞行状态
	private int _curKeyBuffer;

	/**
	 * Holds a KEY_BEAT_MOUSE press made in the world scene; unlike _curKey, keyReleased does not
	 * clear it, so keyToShopAndFly can still see the press in a later frame.
	 */
	public final int getCurKeyBuffer() {
		return _curKeyBuffer;
	}

	public final void resetCurKeyBuffer() {
		_curKeyBuffer = KEY_NONE; //重置按键
	}

	//显示的字符串
	private final static String SpecialInfo1 = "0键 商店";
	/**
	 * Pixel size of the "0键 商店" hint: its character count times the word width, by one word height
	 * plus 2.
	 */
	private final static int w = SpecialInfo1.length() * Function.C_WORD_W;

	private final static int h = Function.C_WORD_H + 2;

	//场景不能飞行,提示信息的控制 

	boolean _messForFly = false;

	/**
	 * Open message box drawn over every state; finishHandle sets it to null when the box closes.
	 */
	private MessageBox _messageBox;

	//提示信息显示的计时
	int ticks;

	//是否显示获得引路蜂的提示
	static boolean huoDeYinLuFeng = false;

	/**
	 * Private so that produceGameMainLogic is the only way to build the instance.
	 */
	private GameMainLogic(GameMIDlet midlet) {
		super();
		setFullScreenMode(true);
		_midlet = midlet;
		_painting = false;
		_continue = false;
		_isShowTouch = false;

		_font = Function.C_GAME_FONT;
		_hight = _font.getHeight();
		// Measures one CJK glyph, so margins built on _weight scale with the font.
		_weight = _font.substringWidth("牛", 0, 1) + 2;

		// The scene record store must exist before recordSceneDataInfo or checkInfoExist is
		// called; clearSceneInfo removes it again.
		produceSceneInfo();

		System.out.println("This is a Nokia!");
	}

	/**
	 * Builds the singleton and the interface bound to it, takes the battle scene singleton and
	 * starts on the interface screen; the static getters return null until this runs.
	 */
	public static final GameMainLogic produceGameMainLogic(GameMIDlet midlet) {
		_inst = new GameMainLogic(midlet);
		_interface = new GameInterface(_inst);
		_battleScene = BattleScene.getBattleInstance();
		_inst._state = STATE_INTERFACE;
		return _inst;
	}

	public static GameMainLogic getInstance() {
		return _inst;
	}

	public static Graphics getGraphics() {
		return _gh;
	}

	public static GameInterface getInterface() {
		return _interface;
	}

	public static Scene getWorldScene() {
		return _worldScene;
	}

	public static int getEnterSceneId() {
		return _enterSceneId;
	}

	public static int getExitSceneId() {
		return _exitSceneId;
	}

	public final int getTicks() {
		return _ticks;
	}

	public final Font getCurrentFont() {
		return _font;
	}

	public final void setShowTouch() {
		_isShowTouch = true;
	}

	/**
	 * Draws one frame for the current state; _gh is set before dispatch so code called from here
	 * (such as infoPanelPreDraw) can draw through getGraphics().
	 */
	public final void paint(Graphics graphics) {
		_painting = true;
		try {
		_ticks++;
		graphics.setFont(_font);
		_gh = graphics;
		switch (_state) {
		case STATE_INTERFACE:
			_interface.paint(graphics);
			break;
		case STATE_WORLD_SCENE:
			// The world scene is updated inside paint, so the world's logic advances once per
			// painted frame.
			_worldScene.update();
			_worldScene.paint(graphics);

			// Game over and the flight/shop key checks run after the scene is drawn, so a game
			// over switches screens starting with the next frame.
			isGameOverHandle();
			keyToShopAndFly(graphics);
			break;
		case STATE_BATTLE_SCENE:
			_battleScene.paint(graphics);
			break;
		case STATE_GAME_INFO_PANEL:
			// infoPanelPreDraw may change the state to the world scene and leave _infoPanel null;
			// the return then skips drawing both the panel and the message box this frame.
			infoPanelPreDraw();
			if (_infoPanel == null)
				return;
			_infoPanel.draw(graphics);
			break;
		case STATE_SHOP:
			_shop.draw(graphics);
			break;
		case STATE_EXCEPTION:
			drawException(graphics);
			break;
		case STATE_STOP:
			drawStopFrame(graphics);
			break;
		case GAME_FEE: {

			_smsui.draw(graphics, drawType);

		}
			break;
		case GAME_FEE_SHOP: {
			//购买药品
			_smsui.drawShop(graphics);
			_smsui.updateShop();

		}
			break;
		}
		// Drawn after the state's own content so the box sits above every screen.
		if (_messageBox != null) {
			_messageBox.draw(graphics);
		}
		} finally {
			// An exception or the early return above must not leave the render loop waiting.
			_painting = false;
		}
	}

	/**
	 * Keeps the exception text together with the state it happened in, then switches to the screen
	 * that shows it in red.
	 */
	private void initException(Exception e) {
		_Exstr = e.toString() + "_state:" + _state;
		_state = STATE_EXCEPTION;
	}

	private void drawException(Graphics graphics) {
		graphics.setClip(0, 0, C_SCREEN_W, C_SCREEN_H);
		graphics.setColor(0xff0000);
		Function.drawString(graphics, _Exstr, 10, 10, Graphics.TOP | Graphics.LEFT);
	}

	private void drawGameSound(Graphics graphics) {
		graphics.setClip(0, 0, C_SCREEN_W, C_SCREEN_H);
		graphics.setColor(0xff0000);
		Function.drawString(graphics, Function._sound == null ? "Null" : Function._sound.toString(), 10, 10,
				Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Moves to the stop screen unless drawType is 0, which leaves the current state running.
	 */
	public void changeToStopFrame() {
		// Without this check a second call would overwrite _lastState with STATE_STOP and the game
		// could not go back.
		if (_state == STATE_STOP)
			return;
		switch (drawType) {
		case 0:
			break;
		default: {
			_lastState = _state;
			_state = STATE_STOP;
		}
		}

	}

	/**
	 * Paints a black screen with the stop text and the back prompt, then checks the cancel soft
	 * key (right soft key on this handset) to go back.
	 */
	private void drawStopFrame(Graphics graphics) {
		final int C_CONFIRM_START_Y = 232;
		final int C_CONFIRM_START_X = 310;
		final int C_CONFIRM_COLOR = 0xffe931;

		Function.fillScreen(graphics, 0, 0, C_SCREEN_W, C_SCREEN_H, 0);

		Function.draw3DString(graphics, GameParameter.STOPGAME, C_SCREEN_W / 2, C_SCREEN_H / 2, Graphics.TOP
				| Graphics.HCENTER, 0xb54121, 0xffffff);
		Function.draw3DString(graphics, GameParameter.BACKGAME, C_CONFIRM_START_X, C_CONFIRM_START_Y, Graphics.BOTTOM
				| Graphics.RIGHT, 0x000000, C_CONFIRM_COLOR);

		boolean isContinue = false;
		// The key is cleared before going back so the same press does not act again in the
		// restored state.
		if (isPressCancelKey()) {
			isContinue = true;
		}

		if (isContinue) {
			resetCurKey();
			backGameState();
		}
	}

	/**
	 * Returns to the state saved by changeToStopFrame and resumes sound.
	 */
	public void backGameState() {
		_state = _lastState;
		// Battle and info panel screens draw their background once on demand, so they must be told
		// to redraw it after the stop screen covered them.
		switch (_state) {
		case STATE_BATTLE_SCENE:
			getBattleScene().openOnceDrawBK();
			break;
		case STATE_GAME_INFO_PANEL:
			_infoPanel.openOnceDrawBK();
			break;
		}
		// 恢复游戏声音
		Function.continuePlaySound();
	}

	/**
	 * Starts the battle before switching state so the first battle frame paints a scene that is
	 * already set up.
	 */
	public final void changeToBattle(int battleId, int battleType, boolean isContinue) {
		_battleScene.startup(battleId, battleType, isContinue);
		changeState(STATE_BATTLE_SCENE);
	}

	/**
	 * Resets the world scene before showing it again.
	 */
	public final void changeToWorldScene() {
		_worldScene.reset();
		changeState(STATE_WORLD_SCENE);
	}

	public final void changeToInfoPanel() {
		_infoPanel = GameInfo.getInstance();
		changeState(STATE_GAME_INFO_PANEL);
	}

	/**
	 * Switches the info panel to its interface 6 without changing the game state; a later
	 * changeToInfoPanel makes it visible.
	 */
	public final void changeToMission() {
		_infoPanel = GameInfo.getInstance();
		_infoPanel.changeInterface(6);
	}

	/**
	 * Falls back to the world scene if no panel is set; otherwise, when the panel asks for it,
	 * paints the world scene behind the panel.
	 */
	public final void infoPanelPreDraw() {
		if (_infoPanel == null) {
			changeToWorldScene();
			return;
		}
		// Uses _gh, so this must run from inside paint() after _gh is set.
		if (_infoPanel.drawSceneInfo()) {
			_worldScene.paint(_gh);
		}
	}

	/**
	 * Builds a new Shop for each visit; tradeType 0 means buying and any other value means
	 * selling, and shopType picks the goods list.
	 */
	public final void changeToShop(int shopType, int tradeType) {
		Goods goods;
		// Buy side: types 0..3 map to thing, cloth, equip and material goods; any other type, such
		// as 4 or -1, gets compose goods.
		if (tradeType == 0) {
			if (shopType == 0) {
				goods = new BuyThingGoods();
			} else if (shopType == 1) {
				goods = new BuyClothGoods();
			} else if (shopType == 2) {
				goods = new BuyEquipGoods();
			} else if (shopType == 3) {
				goods = new BuyMaterialGoods();
			} else {
				goods = new BuyComposeGoods();
			}
		} else {
			// Sell side: type 0 sells things, types 1 and 2 both get SellEquipGoods, and any other
			// type sells materials.
			if (shopType == 0) {
				goods = new SellThingGoods();
			} else if (shopType == 1) {
				goods = new SellEquipGoods();
			} else if (shopType == 2) {
				goods = new SellEquipGoods();
			} else {
				goods = new SellMaterialGoods();
			}
		}
		_shop = new Shop(goods);
		_shop.setShopTitle(shopType);
		changeState(STATE_SHOP);
	}

	/**
	 * Switches the interface sub-screen and runs the set-up that certain ids need, then shows the
	 * interface.
	 */
	public final void changeToInterface(int interfaceId) {
		_preState = _state;

		_interface.changeState(interfaceId);

		if (interfaceId == 10) {
			_interface.initGameHelp();
		} else if (interfaceId == 11) {
			_interface.initGameAbout();
		} else if (interfaceId == 8) {
			//结束游戏时,关闭声音
			Function.stopSound();
		} else if (interfaceId == 24) {
			_interface.initSound();
		} else if (interfaceId == 25) {
			// Id 25 opens the load screen when reached from the interface itself and the save
			// screen when reached from play.
			if (_preState == STATE_INTERFACE) {
				_interface.initGameLoad();
			} else {
				_interface.initGameSave();
			}
		}

		changeState(STATE_INTERFACE);
	}

	/**
	 * All screen switches pass through here so _preState stays current and a key held during the
	 * switch does not reach the new screen.
	 */
	private final void changeState(int state) {
		_preState = _state;
		_state = state;
		resetCurKey();
	}

	/**
	 * Closes the info panel or shop, then goes back to the world (reset first) or battle; for any
	 * other previous state _state is left as it is.
	 */
	public final void recoverPreState() {
		_infoPanel = null;
		_shop = null;
		switch (_preState) {
		case STATE_WORLD_SCENE:
			changeToWorldScene();
			break;
		case STATE_BATTLE_SCENE:
			changeState(STATE_BATTLE_SCENE);
			break;
		default:
			break;
		}
	}

	public static Scene getScene() {
		return _worldScene;
	}

	public static BattleScene getBattleScene() {
		return _battleScene;
	}

	/**
	 * One-time start-up load in a fixed order: place names, database, shared animations and
	 * sprites, team data, play-time clock, sound, then the global sprite set.
	 */
	public void loadGlobalData() {
		//		加载地名
		GameParameter.loadPlaceName();

		//加载数据库
		GameDB.loadDataBase();

		//加载动画
		loadGlobalAnimation();
		//加载队伍数据
		RoleTeamData.getInstance();

		//开始游戏计时
		startRecordGameTime();

		Function.loadSound(GameParameter.SOUND_PATH);
		// 加载全局SPT
		Function.loadGameGlobalSpt();
	}

	/**
	 * Loads every entry of the global animation and sprite lists, each with the argument 1.
	 */
	public final void loadGlobalAnimation() {
		for (int i = 0; i < GameParameter.C_GOBAL_ANI.length; i++) {
			Animation.load(GameParameter.C_GOBAL_ANI[i], 1);
		}
		for (int i = 0; i < GameParameter.C_GOBAL_SPT.length; i++) {
			SptSet.load(GameParameter.C_GOBAL_SPT[i], 1);
		}
	}

	public final void exitGame() {
		Function.stopSound();
		_midlet.destroyApp(false);
	}

	// 游戏加载进度条的绘制
	public final void drawLoadProcess(Graphics graphics) {
		Function.fillScreen(graphics, 0, 0, C_SCREEN_W, C_SCREEN_H, 0);
		graphics.setClip(0, 0, C_SCREEN_W, C_SCREEN_H);
		graphics.setColor(0xcba402);
		Function.drawString(graphics, _sceneName, C_SCREEN_W / 2, _hight * 2 + 0, 1 | (Graphics.TOP));

		Function
				.drawString(graphics, "小提示：", _weight, _hight * 3 + 0, Graphics.LEFT | (Graphics.TOP));

		for (int i = 0; i < _sceneTip.length; i++) {
			Function.drawString(graphics, _sceneTip[i], _weight * 5 - 8, _hight * 3 + i * _hight, Graphics.LEFT
					| (Graphics.TOP));
		}

		upDateLoadPrecoss();
		drawLoadPrecoss(graphics);
	}

	// 刷新
	private void upDateLoadPrecoss() {
		// Clamped at 100 so the fill never runs past the bar; _loadProcess mirrors it for
		// loadLevelData and loadMaze.
		_progressBar += 2;
		if (_progressBar >= 100) {
			_progressBar = 100;
		}
		_loadProcess = _progressBar;
		// Fill end = start + _barLength * progress / 100; at 0 it equals the start from
		// initLoadLevelUi and at 100 it reaches _progressBarStartEndX.
		_progressBarStartX = _weight + _barLength * _progressBar / 100 + Function._spt_125.getSptWidth(7)
				- PROGRESS_BAR_OFFSET_X;

		// Each glyph covers 100 / 5 + 1 = 21 points, so progress 30 gives index 1, and 100 gives
		// 4, the last valid index.
		_curWordIndex = _progressBar / (100 / LOAD_BAR_WORD_SPT_ID.length + 1);
		// Fades within each glyph's share: progress 30 gives 30 % 21 = 9, so 100 - 9 * 5 = 55; the
		// value drops from 100 to 0 over 20 points.
		_wordColor = (100 - _progressBar % (100 / LOAD_BAR_WORD_SPT_ID.length + 1) * 5);
		Function.initAlphaArray(0, _wordColor);

		this._pigMidPoint = _progressBarStartX;
	}

	/**
	 * Draws the bar ends (the right one mirrored), the lit glyphs, the border lines and eight fill
	 * rows from the fixed start to _pigMidPoint.
	 */
	private void drawLoadPrecoss(Graphics graphics) {
		final int C_LOAD_BAR_EDGE_SPT_ID = 7;
		final int C_LOAD_BAR_EDGE_W = Function._spt_125.getSptWidth(0);
		final int C_LOAD_BAR_START_X = _weight + C_LOAD_BAR_EDGE_W;
		final int C_LOAD_BAR_END_X = C_SCREEN_W - C_LOAD_BAR_START_X;

		Function._spt_125.draw(graphics, _weight, _progressBarY, 0);

		// 最高位为镜像标记
		Function._spt_125.draw(graphics, C_SCREEN_W - _weight + C_LOAD_BAR_EDGE_W, _progressBarY,
				0x80000000, Graphics.RIGHT | Graphics.TOP);

		// The right-hand end pieces are drawn only while the fill has not reached the full length.
		if (_pigMidPoint < _barLength + _weight + Function._spt_125.getSptWidth(7) - PROGRESS_BAR_OFFSET_X) {
			Function._spt_125.draw(graphics, C_SCREEN_W - _weight + Function._spt_125
					.getSptWidth(C_LOAD_BAR_EDGE_SPT_ID), _progressBarY, 0x80000000
					| C_LOAD_BAR_EDGE_SPT_ID, Graphics.RIGHT | Graphics.TOP);
			Function._spt_125.draw(
					graphics,
					C_SCREEN_W - _weight - Function._spt_125.getSptWidth(C_LOAD_BAR_EDGE_SPT_ID)
							+ Function._spt_125.getSptWidth(8), _progressBarY,
					0x80000000 | 8, Graphics.RIGHT | Graphics.TOP);
		}

		// Every glyph up to the current one is drawn, and only the current one gets the alpha
		// overlay set up by upDateLoadPrecoss.
		for (int i = 0; i <= _curWordIndex; i++) {
			Function._spt_125.draw(graphics, _loadBarWordStartX + i * _loadBarWordSpace, _loadBarWordStartY,
					LOAD_BAR_WORD_SPT_ID[i]);
			if (i == _curWordIndex) {
				Function.drawAlpha(graphics, _loadBarWordStartX + _curWordIndex * _loadBarWordSpace, _loadBarWordStartY,
						_loadBarWordSpace, _loadBarWordSpace);
			}
		}

		// Border lines sit at bar offsets 0 and 11 and an inner line at offsets 1 and 10, which
		// frame the fill rows at offsets 2 to 9.
		graphics.setClip(0, 0, C_SCREEN_W, C_SCREEN_H);
		graphics.setColor(0x26e0fe);
		graphics.drawLine(C_LOAD_BAR_START_X, _progressBarY, C_LOAD_BAR_END_X, _progressBarY);
		graphics.drawLine(C_LOAD_BAR_START_X, _progressBarY + 11,
				C_LOAD_BAR_END_X, _progressBarY + 11);
		graphics.setColor(0x0e4644);
		graphics.drawLine(C_LOAD_BAR_START_X, _progressBarY + 1, C_LOAD_BAR_END_X, _progressBarY + 1);
		graphics.drawLine(C_LOAD_BAR_START_X, _progressBarY + 10,
				C_LOAD_BAR_END_X, _progressBarY + 10);

		// Fixed left end of the fill; only the right end (_pigMidPoint) moves.
		int barStartX = _weight + Function._spt_125.getSptWidth(C_LOAD_BAR_EDGE_SPT_ID)
				- PROGRESS_BAR_OFFSET_X;

		graphics.setColor(0xb27f42);
		graphics.drawLine(barStartX, _progressBarY + 2, _pigMidPoint, _progressBarY + 2);
		graphics.setColor(0xffea96);

		graphics.drawLine(barStartX, _progressBarY + 3, _pigMidPoint, _progressBarY + 3);

		graphics.setColor(0xffea96);
		graphics.drawLine(barStartX, _progressBarY + 4, _pigMidPoint, _progressBarY + 4);

		graphics.setColor(0xeeca4e);
		graphics.drawLine(barStartX, _progressBarY + 5, _pigMidPoint, _progressBarY + 5);

		graphics.setColor(0xeeca4e);
		graphics.drawLine(barStartX, _progressBarY + 6, _pigMidPoint, _progressBarY + 6);

		graphics.setColor(0xeeca4e);
		graphics.drawLine(barStartX, _progressBarY + 7, _pigMidPoint, _progressBarY + 7);

		graphics.setColor(0xffea96);
		graphics.drawLine(barStartX, _progressBarY + 8, _pigMidPoint, _progressBarY + 8);

		graphics.setColor(0xffa146);
		graphics.drawLine(barStartX, _progressBarY + 9, _pigMidPoint, _progressBarY + 9);
	}

	/**
	 * Ids inside the place-name table map straight to it; ids 90, 91, 92 and 95 have named
	 * constants, 96 gives an empty name, and anything else, such as -1 or 93, falls through to the
	 * fallback text.
	 */
	public String sceneName(int enterSceneId) {

		if (enterSceneId >= 0 && enterSceneId < GameParameter._sceneNames.length) {
			return GameParameter._sceneNames[enterSceneId];
		} else {
			if (enterSceneId >= 90 && enterSceneId <= 97) {
				switch (enterSceneId) {
				case 90:
					return GameParameter.YUHANG;
				case 91:
					return GameParameter.YUZHOU;
				case 92:
					return GameParameter.FENGDU;
				case 95:
					return GameParameter.SHANGDAO;
				case 96:
					return "";
				}
			}
		}
		// Fallback for any id with no name.
		return "未知的异界";
	}

	/**
	 * Prepares the loading screen for the next scene: its name, a random tip wrapped to fit, and
	 * the bar and glyph positions; must run before drawLoadProcess.
	 */
	public void initLoadLevelUi() {
		_sceneName = sceneName(RoleTeamData.getInstance().getNextSceneId());
		// Wrap width in characters is the screen width minus four word widths and both margins,
		// divided by one word width.
		_sceneTip = Function.subString(GameParameter._sceneTips[Function.Random(GameParameter._sceneTips.length, true)],
				(C_SCREEN_W - Function.C_WORD_W * 4 - 2 * _weight) / Function.C_WORD_W);
		_progressBarStartX = _weight + Function._spt_125.getSptWidth(7) - PROGRESS_BAR_OFFSET_X;
		_progressBarStartEndX = C_SCREEN_W - _weight - (Function._spt_125.getSptWidth(7) - PROGRESS_BAR_OFFSET_X);
		// The bar sits two font lines above the bottom edge, and the glyph row 50 pixels above the
		// bar.
		_progressBarY = C_SCREEN_H - _hight * 2;
		// Works out to 320 - 2 * (_weight + end-piece width).
		_barLength = _progressBarStartEndX - _progressBarStartX;

		_loadBarWordSpace = 42;
		// Centers five glyph cells 42 pixels apart: (320 - 210) >> 1 = 55.
		_loadBarWordStartX = (C_SCREEN_W - _loadBarWordSpace * LOAD_BAR_WORD_SPT_ID.length) >> 1;
		_loadBarWordStartY = _progressBarY - 50;
		_curWordIndex = 0;
		_wordColor = 0;

		_progressBar = 0;
	}

	public void setScenTip(Graphics graphics) {

	}

	/**
	 * Advances level loading by one step per call; it returns true on every startup frame and when
	 * loadMaze finishes building a maze, and false otherwise.
	 */
	public final boolean loadLevelData(Graphics graphics) {
		switch (_loadWordProcess) {
		case LOAD_LEVEL_INIT:
			_level = RoleTeamData.getInstance().getNextSceneId();

			Scene.produceProcess = 0;

			// On loads after the first, the old script driver, world scene and battle data are
			// disposed before the new scene is built.
			if (_continue) {
				ScriptDriver.getInstance().dispose();
				_worldScene.dispose();
				_battleScene.clear();
				_loadWordProcess = LOAD_LEVEL_PRODUCE_SCENE;
			} else {
				_loadWordProcess = LOAD_LEVEL_PRODUCE_SCENE;
			}
			break;
		// Levels 50 and 75/77 are maze levels built one scene at a time by loadMaze; other levels
		// are built by WorldScene until produceWorldScene reports success.
		case LOAD_LEVEL_PRODUCE_SCENE:
			//			进入或回去地图，数据处理
			if (_level == 50) {
				_enterSceneId = 50;
				_exitSceneId = 51;
				return loadMaze(39, 51);
			} else if (_level == 75
					|| _level == 77) {
				_enterSceneId = 75;
				_exitSceneId = 77;
				return loadMaze(75,
						77);
			} else {
				// Called again each frame until it returns true; only then is the scene started,
				// drawn once and the step moved on.
				if (WorldScene.produceWorldScene(this, _level)) {
					_worldScene = WorldScene.getWorldInstance();
					startUp();
					_worldScene.update();
					_worldScene.paint(graphics);
					GameInfo.getInstance();
					_loadWordProcess = LOAD_LEVEL_STARTUP;
				}
			}
			break;
		// Keeps updating and drawing the new scene until the progress bar reaches 100, then shows
		// the world, starts play, starts the looping sound and clears the key for the next load.
		case LOAD_LEVEL_STARTUP:
			if (_loadProcess >= 100) {
				changeToWorldScene();
				_worldScene.initStatePlaying();
				_loadWordProcess = LOAD_LEVEL_INIT;
				//添加为循环播放
				Function.changeSoundState(3, -1);
				//重置按键
				resetCurKey();
			} else {
				_worldScene.update();
				_worldScene.paint(graphics);
			}
			return true;
		// Reached after loadMaze has built every scene of a maze; the world scene becomes the maze
		// scene for _enterSceneId when the target level is one of the pair.
		case LOAD_MAZE_SCENE:
			if (_level == _enterSceneId || _level == _exitSceneId) {
				_worldScene = (Scene) GameRule.getMScene(_enterSceneId);
				startUp();
				GameInfo.getInstance();
			}
			_loadWordProcess = LOAD_LEVEL_STARTUP;

			break;
		}
		return false;
	}

	/**
	 * Builds at most one maze scene per call and moves _curMazeId forward only when a build
	 * succeeds, so a failed id is tried again on the next call; for 39..51 that is at least 13
	 * calls.
	 */
	public boolean loadMaze(int minMazeId, int maxMazeId) {
		if (_curMazeId < minMazeId) {
			_curMazeId = minMazeId;
		}
		if (_curMazeId <= maxMazeId) {
			if (GameRule.produceMazeScene(this, _curMazeId)) {
				_curMazeId++;
			}
		}

		// Finishes only when every id has been built and the bar is full; _curMazeId goes back to
		// 0 so the next maze load starts from its minimum id.
		if (_curMazeId > maxMazeId && _loadProcess >= 100) {
			_curMazeId = 0;
			_loadWordProcess = LOAD_MAZE_SCENE;
			return true;
		}
		return false;
	}

	public void isGameOverHandle() {
		if (_isGameOver) {
			changeToInterface(GameInterface.GAME_OVER);
		}
	}

	/**
	 * Order matters: the scene starts before the team data and the camera, and setting _continue
	 * makes the next load dispose this scene.
	 */
	private final void startUp() {
		_worldScene.startup();
		RoleTeamData.getInstance().startUp();
		_worldScene.startUpCamera();
		_continue = true;
	}

	public void notifyHide() {
		Function.stopSound();
	}

	public void notifyShow() {
	}

	/**
	 * Going to the background stops sound and shows the stop screen; showNotify does not resume,
	 * so play continues only through the cancel key on that screen.
	 */
	public void hideNotify() {
		notifyHide();
		changeToStopFrame();
	}

	public void showNotify() {
		notifyShow();
	}

	/**
	 * Lets the frame loop skip a repaint request while the previous paint() is still running.
	 */
	public final boolean paintable() {
		return !_painting;
	}

	// Key handler
	protected final void keyPressed(int keyCode) {
		// Stores the translated code; a release sets it back to KEY_NONE.
		_curKey = getTranslateKeyCode(keyCode);
		
		// In the world scene the flight key is also buffered so keyToShopAndFly sees it even if it
		// is released before the next frame.
		if (_curKey == KEY_BEAT_MOUSE && _state == STATE_WORLD_SCENE) {
			_curKeyBuffer = KEY_BEAT_MOUSE;
		}
	}

	/**
	 * The raw code is ignored, so releasing any key clears the held key, even if another is still
	 * down.
	 */
	protected final void keyReleased(int keyCode) {
		_curKey = KEY_NONE;
	}

	public final int getCurKey() {
		return _curKey;
	}

	public final void resetCurKey() {
		_curKey = KEY_NONE;
	}

	/**
	 * Picks a translation table by the handset constant; any kind not listed gives 0.
	 */
	private final int getTranslateKeyCode(int code) {
		switch (C_CURRENT_HAND_SET_KIND) {
		case C_HANDSET_KIND_SE:
		case C_HANDSET_KIND_SAMSUNG:
		case C_HANDSET_KIND_NOKIA:
			return translateKeyCodeForNokia(code);
		case C_HANDSET_KIND_MOTO_K1:
		case C_HANDSET_KIND_MOTO:
			return translateKeyCodeForMoto(code);
		case C_HANDSET_KIND_MOTO_E2:
			return translateKeyCodeForE2(code);
		case C_HANDSET_KIND_NOKIA_E62:
			return translateKeyCodeForE62(code);
		default:
			return 0;
		}
	}

	/**
	 * Maps arrows, keypad digits and the game-action values Canvas.UP/DOWN/LEFT/RIGHT onto the
	 * grid codes; codes not listed return 0, the value of KEY_LEFT_UP.
	 */
	private final int translateKeyCodeForNokia(int code) {
		int result = 0;
		switch (code) {
		case -1:
		case '2':
		case Canvas.UP:
			result = KEY_UP;
			break;
		case -2:
		case '8':
		case Canvas.DOWN:
			result = KEY_DOWN;
			break;
		case -3:
		case '4':
		case Canvas.LEFT:
			result = KEY_LEFT;
			break;
		case -4:
		case '6':
		case Canvas.RIGHT:
			result = KEY_RIGHT;
			break;
		case -5:
		case '5':
			result = KEY_A;// 攻击键  Nokia手机采用OK 把键为中间的五作为攻击
			break;
		case -6:
			result = KEY_SOFT_LEFT;
			break;
		case -7:
			result = KEY_SOFT_RIGHT;
			break;
		case '0':
			result = Canvas.KEY_NUM0;
			break;
		case '7':
			result = KEY_LEFT_DOWN;
			break;
		case '9':
			result = KEY_RIGHT_DOWN;
			break;
		case '#':
			result = KEY_CANCEL;
			break;
		case '*':
			result = KEY_BEAT_MOUSE;
			break;
		case '3':
			result = KEY_RIGHT_UP;
			break;
		case '1':
			result = KEY_LEFT_UP;
			break;
		}
		return result;
	}

	/**
	 * Differs from the Nokia table in the arrow and soft-key codes (-21/-22 or 21/22 for soft
	 * keys, 20/-20 or KEY_NUM5 for fire); codes not listed return 0.
	 */
	private final int translateKeyCodeForMoto(int code) {
		int result = 0;
		switch (code) {
		case -1:
		case '2':
		case Canvas.UP:
			result = KEY_UP;
			break;
		case -6:
		case '8':
		case Canvas.DOWN:
			result = KEY_DOWN;
			break;
		case -2:
		case '4':
		case Canvas.LEFT:
			result = KEY_LEFT;
			break;
		case -20:
		case 20:
		case KEY_NUM5:
			result = KEY_A;
			break;
		case -21:
		case 21:
			result = KEY_SOFT_LEFT;
			break;
		case -22:
		case 22:
			result = KEY_SOFT_RIGHT;
			break;
		case -5:
		case '6':
		case Canvas.RIGHT:
			result = KEY_RIGHT;
			break;
		case '0':
			result = Canvas.KEY_NUM0;
			break;
		case '7':
			result = KEY_LEFT_DOWN;
			break;
		case '9':
			result = KEY_RIGHT_DOWN;
			break;
		case '#':
			result = KEY_CANCEL;
			break;
		case '*':
			result = KEY_BEAT_MOUSE;
			break;
		case '3':
			result = KEY_RIGHT_UP;
			break;
		case '1':
			result = KEY_LEFT_UP;
			break;
		}
		return result;
	}

	/**
	 * Merges the Nokia codes with the Moto soft and fire codes, so either set works; codes not
	 * listed return 0.
	 */
	private final int translateKeyCodeForE2(int code) {
		int result = 0;
		switch (code) {
		case -1:
		case '2':
		case Canvas.UP:
			result = KEY_UP;
			break;
		case -2:
		case '8':
		case Canvas.DOWN:
			result = KEY_DOWN;
			break;
		case -3:
		case '4':
		case Canvas.LEFT:
			result = KEY_LEFT;
			break;
		case -4:
		case '6':
		case Canvas.RIGHT:
			result = KEY_RIGHT;
			break;
		case -5:
		case '5':
			result = KEY_A;// 攻击键  Moto手机采用fire 把键为中间的五作为攻击
			break;
		case 20: // Moto K1 Fire Key
			result = KEY_A;
			break;
		case -6:
		case -21:
		case 21: // Moto K1 Soft
			result = KEY_SOFT_LEFT;
			break;
		case -7:
		case -8:
		case -22:
		case 22:// Moto K1 Soft
			result = KEY_SOFT_RIGHT;
			break;
		case '0':
			result = Canvas.KEY_NUM0;
			break;
		case '7':
			result = KEY_LEFT_DOWN;
			break;
		case '9':
			result = KEY_RIGHT_DOWN;
			break;
		case '#':
			result = KEY_CANCEL;
			break;
		case '*':
			result = KEY_BEAT_MOUSE;
			break;
		case '3':
			result = KEY_RIGHT_UP;
			break;
		case '1':
			result = KEY_LEFT_UP;
			break;
		}
		return result;
	}

	// E62为全键盘，方向与功能由字母键映射
	private final int translateKeyCodeForE62(int code) {
		int result;
		switch (code) {
		case -5:
		case 'g':
			result = KEY_A;
			break;
		case -1:
		case 't':
			result = KEY_UP;
			break;
		case -2:
		case 'b':
			result = KEY_DOWN;
			break;
		case -3:
		case 'f':
			result = KEY_LEFT;
			break;
		case -4:
		case 'h':
			result = KEY_RIGHT;
			break;
		case 'r':
			result = KEY_LEFT_UP;
			break;
		case 'y':
			result = KEY_RIGHT_UP;
			break;
		case 'v':
			result = KEY_LEFT_DOWN;
			break;
		case 'n':
			result = KEY_RIGHT_DOWN;
			break;
		case 'm':
			result = Canvas.KEY_NUM0;
			break;
		case 'j':
			result = KEY_CANCEL;
			break;
		case 'u':
			result = KEY_BEAT_MOUSE;
			break;
		case -6:
			result = KEY_SOFT_LEFT;
			break;
		case -7:
			result = KEY_SOFT_RIGHT;
			break;
		// Letters and codes not listed return KEY_NONE, so stray keys on the full keyboard do
		// nothing.
		default:
			result = KEY_NONE;
			break;
		}
		return result;

	}

	/**
	 * The call-menu and attribute checks are a pair: on this handset the menu is the left soft key
	 * and attributes the right one.
	 */
	public final boolean isPressCallMenuKey() {
		switch (C_CURRENT_HAND_SET_KIND) {
		case C_HANDSET_KIND_NOKIA:
		case C_HANDSET_KIND_MOTO:
		case C_HANDSET_KIND_MOTO_E2:
		case C_HANDSET_KIND_MOTO_K1:
		case C_HANDSET_KIND_NOKIA_E62:
			return _curKey == KEY_SOFT_LEFT;
		case C_HANDSET_KIND_SE:
		case C_HANDSET_KIND_SAMSUNG:
			return _curKey == KEY_SOFT_RIGHT;
		default:
			return false;
		}
	}

	public final boolean isPressCallAttributeKey() {
		switch (C_CURRENT_HAND_SET_KIND) {
		case C_HANDSET_KIND_NOKIA:
		case C_HANDSET_KIND_MOTO:
		case C_HANDSET_KIND_MOTO_E2:
		case C_HANDSET_KIND_MOTO_K1:
		case C_HANDSET_KIND_NOKIA_E62:
			return _curKey == KEY_SOFT_RIGHT;
		case C_HANDSET_KIND_SE:
		case C_HANDSET_KIND_SAMSUNG:
			return _curKey == KEY_SOFT_LEFT;
		default:
			return false;
		}
	}

	/**
	 * Confirm accepts either the fire key or the confirm soft key (left on this handset).
	 */
	public final boolean isPressConfirmKey() {
		return isPressFireKey() || isPressConfirmSoftKey();
	}

	/**
	 * Cancel accepts only the cancel soft key; the '#'-mapped KEY_CANCEL code is used for paging,
	 * not cancelling.
	 */
	public final boolean isPressCancelKey() {
		return isPressCancelSoftKey();
	}

	public boolean isPressCancelSoftKey() {
		switch (C_CURRENT_HAND_SET_KIND) {
		case C_HANDSET_KIND_MOTO:
			return _curKey == KEY_SOFT_LEFT;

		case C_HANDSET_KIND_MOTO_E2:
		case C_HANDSET_KIND_NOKIA_E62:
		case C_HANDSET_KIND_SE:
		case C_HANDSET_KIND_SAMSUNG:
		case C_HANDSET_KIND_NOKIA:
		case C_HANDSET_KIND_MOTO_K1:
			return _curKey == KEY_SOFT_RIGHT;

		default:
			return false;
		}
	}

	public final boolean isPressFireKey() {
		return _curKey == KEY_A;
	}

	public final boolean isPressConfirmSoftKey() {
		switch (C_CURRENT_HAND_SET_KIND) {
		case C_HANDSET_KIND_SE:
		case C_HANDSET_KIND_SAMSUNG:
		case C_HANDSET_KIND_NOKIA:
		case C_HANDSET_KIND_MOTO_E2:
		case C_HANDSET_KIND_MOTO_K1:
		case C_HANDSET_KIND_NOKIA_E62:
			return _curKey == KEY_SOFT_LEFT;
		case C_HANDSET_KIND_MOTO:
			return _curKey == KEY_SOFT_RIGHT;
		default:
			return false;
		}
	}

	/**
	 * Every listed handset kind uses KEY_BEAT_MOUSE, the same code isPressPrePageKey checks, so
	 * which one applies depends on the current screen.
	 */
	public final boolean isPressGameStopKey() {
		switch (C_CURRENT_HAND_SET_KIND) {
		case C_HANDSET_KIND_SE:
		case C_HANDSET_KIND_SAMSUNG:
		case C_HANDSET_KIND_NOKIA:
		case C_HANDSET_KIND_MOTO_E2:
		case C_HANDSET_KIND_MOTO_K1:
		case C_HANDSET_KIND_NOKIA_E62:
			return _curKey == KEY_BEAT_MOUSE;
		case C_HANDSET_KIND_MOTO:
			return _curKey == KEY_BEAT_MOUSE;
		default:
			return false;
		}
	}

	/**
	 * Paging uses KEY_CANCEL for next and KEY_BEAT_MOUSE for previous.
	 */
	public final boolean isPressNextPageKey() {
		return _curKey == KEY_CANCEL;
	}

	public final boolean isPressPrePageKey() {
		return _curKey == KEY_BEAT_MOUSE;
	}

	/**
	 * The four *Pos methods tell screens which soft-key corner to label, matching the isPress*
	 * checks above for the same handset kind.
	 */
	public final int getConfirmPos() {
		switch (C_CURRENT_HAND_SET_KIND) {
		case C_HANDSET_KIND_SE:
		case C_HANDSET_KIND_SAMSUNG:
		case C_HANDSET_KIND_NOKIA:
		case C_HANDSET_KIND_MOTO_E2:
		case C_HANDSET_KIND_MOTO_K1:
		case C_HANDSET_KIND_NOKIA_E62:
			return C_SOFT_POS_LEFT;
		case C_HANDSET_KIND_MOTO:
			return C_SOFT_POS_RIGHT;
		default:
			return C_SOFT_POS_LEFT;
		}
	}

	public final int getCancelPos() {
		switch (C_CURRENT_HAND_SET_KIND) {
		case C_HANDSET_KIND_SE:
		case C_HANDSET_KIND_SAMSUNG:
		case C_HANDSET_KIND_NOKIA:
		case C_HANDSET_KIND_MOTO_E2:
		case C_HANDSET_KIND_MOTO_K1:
		case C_HANDSET_KIND_NOKIA_E62:
			return C_SOFT_POS_RIGHT;
		case C_HANDSET_KIND_MOTO:
			return C_SOFT_POS_LEFT;
		default:
			return C_SOFT_POS_LEFT;
		}
	}

	public final int getCallMenuPos() {
		switch (C_CURRENT_HAND_SET_KIND) {
		case C_HANDSET_KIND_NOKIA:
		case C_HANDSET_KIND_MOTO:
		case C_HANDSET_KIND_MOTO_E2:
		case C_HANDSET_KIND_MOTO_K1:
		case C_HANDSET_KIND_NOKIA_E62:
			return C_SOFT_POS_LEFT;
		case C_HANDSET_KIND_SE:
		case C_HANDSET_KIND_SAMSUNG:
			return C_SOFT_POS_RIGHT;
		default:
			return C_SOFT_POS_LEFT;
		}
	}

	public final int getCallAttributePos() {
		switch (C_CURRENT_HAND_SET_KIND) {
		case C_HANDSET_KIND_NOKIA:
		case C_HANDSET_KIND_MOTO:
		case C_HANDSET_KIND_MOTO_E2:
		case C_HANDSET_KIND_MOTO_K1:
		case C_HANDSET_KIND_NOKIA_E62:
			return C_SOFT_POS_RIGHT;
		case C_HANDSET_KIND_SE:
		case C_HANDSET_KIND_SAMSUNG:
			return C_SOFT_POS_LEFT;
		default:
			return C_SOFT_POS_LEFT;
		}
	}

	// Touch Screen Part
	private final void initTouchScreen() {

	}

	private final void paintTouchKey(Graphics graphics) {

	}

	protected void pointerPressed(int x, int y) {
	}

	protected void pointerReleased(int x, int y) {
	}

	/**
	 * Starts a new timing span at the current time, in whole seconds.
	 */
	public void startRecordGameTime() {
		_gameStartTime = System.currentTimeMillis() / 1000;
	}

	/**
	 * Zeroes both counters; startRecordGameTime must run before the next countPlayGameTime, or the
	 * full epoch seconds would be added as play time.
	 */
	public void resetGamePlayingTime() {
		_gameStartTime = 0;
		_gamePlayTime = 0;
	}

	/**
	 * Moves the span start one second later, so the next count adds one second less.
	 */
	public void gameplayingTime() {
		_gameStartTime++;
	}

	/**
	 * Adds the seconds since the span started to the total, then starts a new span so the same
	 * time is not counted twice.
	 */
	public void countPlayGameTime() {
		_gamePlayTime += System.currentTimeMillis() / 1000 - _gameStartTime;
		startRecordGameTime();
	}

	/**
	 * Returns the total play time as {hours, minutes}; for example 3725 seconds gives 3725 / 60 =
	 * 62 minutes, so {1, 2}, and the leftover seconds are dropped.
	 */
	public byte[] returnTimeArray() {

		byte[] num = { 0, 0 };
		countPlayGameTime();// 更新时间
		// Hours above 127 do not fit a signed byte and wrap when cast.
		num[0] = (byte) (_gamePlayTime / 60 / 60);// 小时
		num[1] = (byte) (_gamePlayTime / 60 % 60);// 分钟

		return num;
	}

	/**
	 * Inverse of returnTimeArray for a loaded save: {1, 2} becomes (60 + 2) * 60 = 3720 seconds,
	 * then a new span starts.
	 */
	public void setContinueGameTime(int[] time) {
		_gamePlayTime = (time[0] * 60 + time[1]) * 60;
		startRecordGameTime();

	}

	protected void produceSceneInfo() {
		_sceneInfo = new SceneInfo();
	}

	protected void clearSceneInfo() {
		_sceneInfo = null;
	}

	/**
	 * Fetches or creates the data record of the current world scene, adds the id/value pair and
	 * stores the record back under that scene id.
	 */
	protected void recordSceneDataInfo(int id, int data) {
		DataInfo dataInfo = (DataInfo) _sceneInfo.getSceneInfo(_worldScene._id);
		if (dataInfo == null) {
			dataInfo = new DataInfo();
		}
		dataInfo.addDataInfo(id, data);
		_sceneInfo.addDataInfo(_worldScene._id, dataInfo);
	}

	/**
	 * Reports whether the given scene's record has an entry for id; a scene with no record gives
	 * false.
	 */
	protected boolean checkInfoExist(int sceneID, int id) {
		DataInfo dataInfo = (DataInfo) _sceneInfo.getSceneInfo(sceneID);
		if (dataInfo != null) {
			return (dataInfo.getDataInfo(id) != null);
		}
		return false;
	}

	/**
	 * Returns the 1-based group of _playSoundSceneId that holds the current scene id, for example
	 * scene 26 is in group 3 and gives 4; no scene or an id in no group gives -1.
	 */
	public static int playSoundOfScene() {
		if (_worldScene == null)
			return -1;
		for (int i = 0; i < _playSoundSceneId.length; i++) {
			for (int ii = 0; ii < _playSoundSceneId[i].length; ii++) {
				if (_worldScene._id == _playSoundSceneId[i][ii]) {
					return (i + 1);
				}
			}
		}
		return -1;
	}

	public boolean isBattleScene() {
		return (_state == STATE_BATTLE_SCENE ? true : false);
	}

	public void recoverToBattle() {
		changeState(STATE_BATTLE_SCENE);
	}

	private void paintSpecialInfo(Graphics graphics) {

	}

	/* 当前场景是否可以飞行 */
	public boolean thisScenCanFly() {
		// Flying is allowed only in scenes 5-14, 17-23, 26-53 and 74-77; for example scene 15
		// gives false and 50 gives true.
		if ((_worldScene._id >= 5 && _worldScene._id <= 14) || (_worldScene._id >= 17 && _worldScene._id <= 23)
				|| (_worldScene._id >= 26 && _worldScene._id <= 53) || (_worldScene._id >= 74 && _worldScene._id <= 77)) {
			return true;
		}
		return false;
	}

	/**
	 * Runs each world frame: draws the bee-gained banner and the no-flight banner while they last,
	 * and handles the buffered flight key, which is cleared in every path so one press toggles at
	 * most once.
	 */
	public void keyToShopAndFly(Graphics graphics) {

		if (huoDeYinLuFeng) {

			// Both banners advance the shared ticks counter; this one closes after 15 frames, once
			// ticks passes 14.
			ticks++;

			Animation.getAnimation(111).draw(graphics,  (320>> 1), 160, 5,  0, (0));
			graphics.setColor(0);
			graphics.setClip(0, 0, 240, 320);
			graphics.drawString("获得引路蜂", (320>> 1), 150, (Graphics.TOP | Graphics.HCENTER));

			// Ends the banner and resets the counter for the next message.
			if (ticks > 14) {
				huoDeYinLuFeng = false;
				ticks = 0;
			}

		}

		// Flight is handled only where the scene allows its shop hint; elsewhere the buffered key
		// is dropped at the end.
		if (_worldScene.isCanDrawShop()) {

			this.paintSpecialInfo(graphics);
			//场景不能飞行信息

			if (_messForFly) {

				ticks++;
				Animation.getAnimation(111).draw(graphics,  (320>> 1), (240 >> 1), 5,  0, (0));
				graphics.setColor(0);
				graphics.setClip(0, 0, 240, 320);
				graphics.drawString("此处不能飞行", (320>> 1), ((240 >> 1) - 6), (Graphics.TOP | Graphics.HCENTER));

				if (ticks > 10) {
					_messForFly = false;
					ticks = 0;
				}

			}

			//判断按键
			if (KEY_BEAT_MOUSE == getCurKeyBuffer() || '9' == getCurKeyBuffer()) {
				// 开启技能是才可以飞行
				if (SmsUi._isBuy[2] == 1) {
					//可飞行地图才切换飞行状态，否则提示不能飞行
					if (thisScenCanFly()) {

						//如果半径内有降落点OBJ
						if (isFly && getScene()._executeInsts != null) {
							// While flying, landing is refused if the main actor touches an object
							// of type 115, 116 or 118; a message box opens and the flight state
							// stays as it is.
							for (int i = 0; i < getScene()._executeInsts.length; i++) {
								Actor a = _worldScene._executeInsts[i];
								if (a != null) {
									if ((a._type == 115 || a._type == 116 || a._type == 118) && a.collide(getScene().getMainActor())) {
										_messageBox = MessageBox.getInstance(this);
										_messageBox.initSingleScrollStyle("此处无法降落", 10);
										resetCurKeyBuffer();

										return;
									}
								}
							}
						}

						// Toggles flight and sets the interface parameter that picks the flying
						// (2) or normal (0) animation.
						isFly = (isFly == true ? false : true);//每按一次就改变一次飞行状态

						//设置飞行动画
						if (isFly) {
							GameInterface._paraValue[0] = 2;
						} else {
							GameInterface._paraValue[0] = 0;
						}
						resetCurKeyBuffer();
					} else {
						// Scene does not allow flying: shows the no-flight banner, which closes
						// after about 11 frames.
						_messForFly = true;

						resetCurKeyBuffer();
					}
				} else {
					// Flight skill not bought: the press is dropped with no message.
					resetCurKeyBuffer();
				}
			}
		} else {
			// Dropped here so a press made where flight is not handled does not toggle it later.
			resetCurKeyBuffer();
		}
	}

	/**
	 * Called when the message box closes; clearing the reference stops paint() drawing it.
	 */
	public void finishHandle(int result) {
		_messageBox = null;
	}
}
