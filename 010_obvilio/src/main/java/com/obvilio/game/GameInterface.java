/*
 * Drives the game's front-end screens through a byte state machine held in one shared instance:
 * each paint call dispatches on _state to a routine that both draws a screen and reads keys from
 * KeyCode, and changeState moves to the next screen. Startup runs the logo (0), stepwise resource
 * loading (1), state 3 and then the main menu (4), whose items lead to the save slots (10), volume
 * (6), help and about (7, 8), exit confirmation (9) and the more-games screens (16, 17); a new
 * game or a loaded slot goes to level loading (11). The _inMenu flag marks screens opened from the
 * in-game menu (18), so cancelling returns there instead of to 4. The static _mapFlag and
 * mapPointUD tables drive the world map screen (20), and yes/no prompts go through GameMessageBox,
 * which calls back into shopResultHandle or cancelHandle.
 */
package com.obvilio.game;

import com.obvilio.customise.ActorInfo;
import com.obvilio.customise.Function;
import com.obvilio.customise.GameParameter;
import com.obvilio.customise.R;
import com.obvilio.customise.RMSRecord;
import com.obvilio.database.GameDB;
import com.obvilio.engine.KeyCode;
import com.obvilio.engine.ResourceManager;
import com.obvilio.engine.TiledBackground;
import com.obvilio.glogo.Logo;
import com.obvilio.glogo.LogoListener;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 用来控制游戏中菜单的显示
 */
public class GameInterface implements MessageBoxHandler,LogoListener {
	/**
	 * Created by the first getInstance call and returned by every later one.
	 */
	private static GameInterface _instance;
	/** 逻辑记录 */
	private GameMainLogic _mainLogic;
	/** 界面控制记录 */
	private GameUI _gameui;
	/** 状态机 */
	private byte _state;
	/**
	 * changeState updates this only when the state really changes, so re-entering the current
	 * state keeps the older value.
	 */
	private byte _lastState;
	/** 菜单游标 */
	private int _menuItem;
	/** 弹出窗口事件 */
	public GameMessageBox _messageBox;
	/** 地图地点：编号、x、y、场景ID */
	public static int[][] mapPointUD = new int[][] {
			{ 0, 72, 171, 3 },
			{ 1, 76, 204, 6 },
			{ 2, 102, 219, 7 },

			{ 3, 132, 227, 8 },
			{ 4, 144, 254, 9 },
			{ 5, 119, 270, 10 },

			{ 6, 96, 268, 11 },
			{ 7, 70, 266, 12 },
			{ 8, 41, 275, 13 },

			{ 9, 122, 181, 14 },
			{ 10, 150, 201, 15 },
			{ 11, 178, 221, 16 },

			{ 12, 206, 232, 17 },
			{ 13, 235, 207, 18 },
			{ 14, 215, 179, 19 },

			{ 15, 198, 137, 20 },
			{ 16, 199, 116, 21 },
			{ 17, 45, 167, 22 },

			{ 18, 22, 160, 23 },
			{ 19, 9, 150, 24 },
			{ 20, 9, 114, 25 },

			{ 21, 9, 94, 26 },
			{ 22, 9, 75, 27 },
			{ 23, 9, 48, 28 },

			{ 24, 34, 39, 29 },
			{ 25, 74, 149, 30 },
			{ 26, 101, 157, 31 },

			{ 27, 141, 154, 32 },
			{ 28, 157, 138, 33 },
			{ 29, 144, 124, 34 },

			{ 30, 119, 108, 35 },
			{ 31, 95, 94, 36 },
			{ 32, 68, 87, 37 } };
	/**多少地区开启*/
	public static boolean[] _mapFlag = new boolean[] {  true,   false, false,
		/*3*/					 false, false, false,
		/*6*/					 false, false, false,
		/*9*/					 false, false, false,
		/*12*/				 	 false, false, false,
		/*15*/				 	 false, false, false,
		/*18*/				 	 false, false, false,
		/*21*/				  false, false, false,
		/*24*/				  false, false, false,
		/*27*/				  false, false, false,
		/*30*/				  false, false, false
	};
	/**
	 * Row index in mapPointUD (and _mapFlag, which has the same 33 entries) where the map cursor
	 * sits; updataBigMap moves it and starts from point 0.
	 */
	public int _curPoint;
	/**地图*/
	static Image _bigMap;
	/** 游戏界面背景图 */
	private Image[] _boot;
	/** 游戏内菜单选项 */
	private int _curItemIndex;
	/** 菜单起点坐标 */
	private int _itemStartX, _itemStartY;
	/** 菜单选项间距 */
	private int _itemSpace;
	/** 帮助读取的字节数，与字结数目 */
	private static int[] _info = new int[5];
	/** 当前显示到的帮助开始字节 */
	private int _next;
	/** 帮助文本目标 */
	private String _text;
	/** 帮助拟标题 */
	private String _helpAboutTitle;
	/** 点击确定后，开始游戏片头是否画 */
	public boolean _startDraw;
	
	/** 游戏菜单加载状态机 */
	private byte _loadSceneProcess;
	
	/**
	 * Dot counter for the loading animation; gameLoadGlobal cycles it through 1..6 and back to 0,
	 * drawing that many dots.
	 */
	private int _point = 0;
	
	/** 主菜单背景图片逼近速度 */
	private static int _rightOut = 240, _leftOut = -240,
		_upOut = -340, _upOut1 = -340, _downOut = 155;
	private static int _upMenu = 0;
	private static int _step = 0;
	/** 主菜单选项图片ID */
	private int _tisk = 0;
	/**
	 * Maps _menuItem (0..6) to the frame of sprite set 84 that shows that item's label; for
	 * example item 0 draws frame 4 and item 6 draws frame 6.
	 */
	private int[] _sptId = new int[] { 4, 3, 0, 2, 8, 5, 6 };
	/**
	 * gameMenu sets this to true at the start of every call, so the label drawing and cursor keys
	 * run on each frame.
	 */
	private static boolean _drawMenu = false;
	private static int _alpha = 0xff;
	/**
	 * Shared by every paintFrame call, so when one paint draws several animations each call
	 * advances the same counter.
	 */
	private int _frame;
	/**
	 * Width in pixels of the loading bar, 0..200, grown by 22 per drawProcess call.
	 */
	private int _progressBar;
	/**
	 * Load percentage in tenths, 0..10, shown as _loadProcess * 10 followed by a percent sign.
	 */
	private int _loadProcess;
	
	/**音效*/
	private static int _soundLen = 102;
	/**
	 * Volume level 0..5; the volume bar fill is _soundSize * _perLen pixels wide, and declining
	 * sound at the sound prompt sets it to 0.
	 */
	public static int _soundSize = 2;
	/**
	 * Pixels per volume level: the top level 5 gives 100 pixels, which fits inside the 102-pixel
	 * _soundLen bar.
	 */
	public static int _perLen = 20;
	/**地图*/
	private int _frame_93;
	/**  帮助标题所在的位置 */
	private int _titleY;
	/** 当前排列到第几个RMS */
	private int _curRmsIndex = 0;
	/**
	 * Save slot layout set by formatRmsPage: slot i is drawn at a vertical offset of i * (_drawH +
	 * _space).
	 */
	private int _drawStartX;
	private int _drawW;
	private int _drawH;
	private int _space;
	/** 判断是在游戏菜单还是在游戏操作菜单 */
	private boolean _inMenu;
	/**
	 * Row labels for the parameter panel (state 21); row i pairs with _paraValue[i], which
	 * gameItemSelect parses when applying.
	 */
	private static String[] _paraInfo=new String[]{
		"Sàn đấu",
		"Sửa đổi nội dung cốt truyện",
		"Toàn bộ vũ khí đạn dược 99 cái",
		"Cấp bậc nhân vật",
		"Toàn bộ đạo cụ 99 cái",
		"Chỉ định đạo cụ 99 cái",
		"Đội ngũ nhân vật",
		"Nhiệm vụ chính của nhân vật "};	
	/**
	 * Typed text for each panel row; gameItemSelect reads eight entries, so it must hold at least
	 * that many before state 21 is drawn, and rows 5 and 7 may hold newline-separated lists.
	 */
	public static String[] _paraValue;
	/**调试面板*/
	public static boolean _closePartInfo;
	/**
	 * Selected panel row; 262144 key steps it forward and wraps after the last row.
	 */
	private int _infoItem;
	/**
	 * Characters typed into the selected row so far; gameParaSet uses it to cap the length.
	 */
	private int _valueIndex;
	/**
	 * Left edge and top of the panel rows; values are right-aligned at 240 - _infoX.
	 */
	private int _infoX;
	private int _infoY;

	public static boolean _isZuoBi = false;
	/**
	 * Collects the characters typed into the selected row; cleared when the selection moves, the
	 * row overflows or the panel is applied.
	 */
	StringBuffer stringBuffer = new StringBuffer();

	/**
	 * Logo step: 0 creates the Logo object, 1 paints it until it reports it has finished.
	 */
	private int _gLogoProcess; 
	private Logo _gLogo; 
	
	/**
	 * Text lines drawn on the exit screen (state 16).
	 */
	private static final String[] str_exit={
	"Trò chơi khác ",
	"Đều ở trang web ",
	"wap.games.example" };
	/**
	 * Text lines drawn on the state 17 prompt, centred around y 160.
	 */
	private static final String[] str_into={
		"X\u00e1c nh\u1eadn v\u00e0o m\u1ea1ng ",
		"X\u00e1c nh\u1eadn" ,
	"wap.games.example" };
	/**
	 * Softkey labels for the exit screen; the second is empty, so only one side shows a label.
	 */
	private static final String[] str_lr_tip={
		"Tho\u00e1t",
		"" };
	/**
	 * Image shared by both end screens, loaded on first use and kept afterwards.
	 */
	Image _img_last;
	
	
	
	
	
	
	/**
	 * Sets the in-game menu layout, the slot layout, the global animations and the sounds before
	 * any state runs.
	 */
	public GameInterface(GameMainLogic mainLogic) {
		_mainLogic = mainLogic;
		_itemStartX = 60;
		_itemStartY = 80;
		_itemSpace = 30;
		_boot = new Image[8];
		// Also sets _titleY to 42; the help and about loaders overwrite it with 20.
		formatRmsPage();
		// 加入全局图片资源
		Scene.loadGlobalAniN97();
		
		initGLogo();
	}

	/** 系统入口 */
	public static GameInterface getInstance(GameMainLogic mainLogic) {
		// Only the first call uses mainLogic; the new instance starts in state 0, the logo.
		if (_instance == null) {
			_instance = new GameInterface(mainLogic);
			_instance.changeState((byte) 0);
		}
		return _instance;
	}

	/** 状态机 */
	protected void changeState(byte state) {
		// Only a real change shifts the old state into _lastState.
		if (_state != state)
			_lastState = _state;
		_state = state;
	}

	/** 图形绘制 */
	protected void paint(Graphics g) {
		// Input is handled inside these screen routines, so keys are read once per painted frame;
		// states with no case draw nothing.
		switch (_state) {
		case 0:// 游戏logo
			_startDraw = true;
			if(_startDraw)gLogo(g);
			break;
		case 1:// 游戏资源载入
			gameLoadGlobal(g);
			break;
		case 2:// 音乐提示
			gameSoundTip(g);
			break;
		case 3:// 游戏画面显示
			gameLogo();
			break;
		case 4:// 游戏菜单
			gameMenu(g);
			break;
		case 5:// 读取进度
			gameMenuLoad();
			break;
		case 6:// 音量调节
			gameMenuSound(g);
			returnFromSound();
			break;
		case 7:
		case 8:
			gameHelpAbout(g);
			returnFromHelpAbout();
			break;
		case 9:// 游戏退出
			gameMenuExit(g);
			break;
		case 10:
			paintRmsPageInfo(g);
			updateForRmsPage();
			break;
		case 11:// 关卡加载
			gameLoading(g);
			break;
		case 15:// 返回提示
			gameMenuReturnTip();
			break;
		case 16:
			mortGameExit(g);
			break;
		case 17:
			mortGameTip(g);
			break;
		case 18:// 游戏中菜单
			systemMneu(g);
			if (_messageBox != null) {
				_messageBox.draw(g);
				_messageBox.update();
			}
			updateSystemMenu();
			break;
		case 19:
			functionMenu(g);
			break;
		case 20:
			drawBigMap(g);
			updataBigMap();
			break;
		case 21:
			gameItemSelect(g);
			break;
		}
	}

	/**
	 * 实现游戏中全局资源加载
	 * */
	private void gameLoadGlobal(Graphics g) {

		// After incrementing, values above 6 wrap to 0, so the dot count runs 1..6 and then 0.
		_point++;
		if (_point > 6) {
			_point = 0;
		}

		Function.fillScreen(g, 0, 0, 240, 320, 0x000000);
		g.setColor(0xffffff);
		g.drawString("Đang tải ", 120, 240,
				Graphics.HCENTER | Graphics.TOP);
		for (int i = 0; i < _point; i++) {
			// Dots start two and a half character widths right of centre and are spaced half a
			// character apart.
			g.drawString(".", 120 + Function.C_WORD_W * 5 / 2
					+ i * Function.C_WORD_W / 2, 240,
					Graphics.TOP | Graphics.LEFT);
		}

		//----------图片载入---------
		if (Scene.loadGlobal(_mainLogic, _loadSceneProcess++)) {
			// Scene.loadGlobal gets a step number that grows by one per frame and returns true
			// when loading is done; only then do these one-time loads run, in this order, before
			// moving to state 3.
			GameDB.getGameDataBase();// 加如数据库
			Scene.loadGlobalAni();
			RoleTeamData.produceInstance();//加入人物信息
			TiledBackground.loadDistantData();//加入远近景
			try {
				// Background for the main menu, drawn by gameMenu; on IOException the trace is
				// printed and _boot[0] stays null.
				_boot[0] = Image.createImage("/res/l7.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
			RMSRecord.loadRmsUIProperty();//加入存记录读信息
			Bomb.loadBombDB();//加入炸弹数据库
			_gameui = GameUI.getInstance();//加入界面控制类
			changeState((byte) 3);
		}
	}

	/**
	 * 游戏资源加载完成时，出提示需要开启声音
	 * */
	protected void gameSoundTip(Graphics g) {
		// The ok and ko labels swap sides by KeyCode.standardKeyCode so each label sits over the
		// matching key.
		Function.fillScreen(g, 0, 0, 240, 320, 0x000000);
		Function.draw3DString(g, "Xác nhận mở âm nhạc ?",120, 106, Graphics.TOP | Graphics.HCENTER,
				0xffffff, 0x000000);
		Function.draw3DString(g, KeyCode.standardKeyCode() ? "ok" : "ko", 5, 315, Graphics.BOTTOM | Graphics.LEFT, 0xffffff, 0x000000);
		Function.draw3DString(g, KeyCode.standardKeyCode() ? "ko" : "ok", 235, 315, Graphics.BOTTOM | Graphics.RIGHT, 0xffffff, 0x000000);

		if (KeyCode.isPressConfirmKey()) {
			// Sound starts at the current _soundSize, which is 2 unless changed earlier.
			Function.startupSound(true, _soundSize);
			/** 游戏画面提示 */
			changeState((byte) 3);
			Function.changeSoundState(0,-1);
		}
		if (KeyCode.isPressCancelKey()) {
			// Volume is zeroed before sound is started in the off mode.
			_soundSize = 0;
			Function.startupSound(false, _soundSize);
			/** 游戏画面提示 */
			changeState((byte) 3);
		}
	}

	/**
	 * 游戏logo
	 * */
	protected void gameLogo() {
		/** 游戏过程 */
		changeState((byte) 4);
	}

	/**
	 * 游戏菜单
	 * */
	protected void gameMenu(Graphics g) {
		// The key is read before drawing because it is cleared further down in the same call.
		int key = KeyCode.getCurKey();
		int _itemCount = 7;
		
		_drawMenu = true;
		g.drawImage(_boot[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		
		if (_drawMenu) {
			// Label of the current item centred at the bottom, with frame 7 drawn at x 48 and x
			// 192, symmetric about the centre 120.
			ResourceManager._spts[84].draw(g,
					240 / 2,
					320
							- Function.C_WORD_H * 2, _sptId[_menuItem], 0,
					Graphics.TOP | Graphics.HCENTER);
					
			ResourceManager._spts[84].draw(g,
					48,
					320
							- Function.C_WORD_H * 2 + 5, 7, 0,
					Graphics.TOP | Graphics.HCENTER);

			ResourceManager._spts[84].draw(g,
					192,
					320
							- Function.C_WORD_H * 2 + 5, 7, 0,
					Graphics.TOP | Graphics.HCENTER);			
		}
		
		// Confirm runs the item under the cursor through menuConfirmHandle.
		if (KeyCode.isPressConfirmKey() && _drawMenu) {
			menuConfirmHandle(_menuItem);
		} else if (KeyCode.isPressConfirmKey() && _upOut == 0) {
			_drawMenu = true;
		}

		if (_drawMenu) {
			// Clears the key read at the top so the next frame does not act on it again.
			KeyCode.resetCurKey();
			switch (key) {
			// Key 1 moves back and key 2 forward, wrapping: 0 goes to 6 and 6 goes to 0.
			case 1:
				_menuItem--;
				if (_menuItem < 0) {
					_menuItem = _itemCount - 1;
				}
				break;
			case 2:
				_menuItem++;
				if (_menuItem >= _itemCount) {
					_menuItem = 0;
				}
				break;
			}
		}
	}

	/**
	 * Loops an animation action using the shared _frame counter.
	 */
	private void paintFrame(Graphics g, int x, int y, int avatId, int actionIndex) {
		_frame ++;
		
		// Wraps after the last frame: with four frames the counter runs 1, 2, 3, 0, 1.
		if (_frame > Scene._resource.getAvatation(avatId).getActFrmNum(actionIndex) - 1) {
			_frame = 0;
		}
		Scene._resource.getAvatation(avatId).draw(g, x, y, actionIndex, _frame, 0);

	} 

	/**
	 * 游戏加载
	 * */
	protected void gameLoading(Graphics g) {
		/** 加载信息处理 */
		_mainLogic.loadLevelData(g);
		// 可视化处理
		drawProcess(g);
	}
	
	/**
	 * 载入资源时的进度条
	 * */
	private final void drawProcess(Graphics g) {
		// Progress advances before drawing, so the first frame already shows 22 pixels and 10
		// percent.
		upDateLoadPrecoss();
		g.setClip(0, 0, 240, 320);
		Function.fillScreen(g, 0, 0, 240, 320, 0x000000);
		g.setColor(0x000000);
		// One copy of animation 70 is drawn every 25 pixels per 30 pixels of progress; at the 200
		// cap that is 200 / 30 = 6 copies.
		g.setClip(0, 0, 240, 320);

		// 进度条
		for (int i = 0; i < _progressBar / 30; i++) {
			paintFrame(g, 25 * i, 230, 70, 0);
		}
		// A marker animation (88) follows 35 pixels left of the bar's end at y 241 (320 * 3 / 4 +
		// 1).
		paintFrame(g, _progressBar - 20 - 15, 320 * 3 / 4 + 1, 88, 0);
		g.drawString((_loadProcess * 10 + "%"), _progressBar - 2, 187, Graphics.TOP | Graphics.LEFT);

	}
	
	/** 更新加载进度 */
	private void upDateLoadPrecoss() {
		// Both values cap after ten calls: ten steps give 100 percent, and 22 * 10 = 220 is cut to
		// 200 (nine steps give 198).
		_loadProcess++;
		if (_loadProcess >= 10) {
			_loadProcess = 10;
		}
		_progressBar += 22;
		if (_progressBar >= 200) {
			_progressBar = 200;
		}
	}
	
	/** 重置加载进度 */
	public void resetLoadProcess() {
		// Called before each switch to state 11 so the loading bar starts empty again.
		_progressBar = 0;
		_loadProcess = 0;
	}

	/**
	 * 读取进度
	 * */
	protected void gameMenuLoad() {
		
	}

	/**
	 * 调整音量
	 * */
	protected void gameMenuSound(Graphics g) {
		// The fill is four 2-pixel stripes, each _soundSize * _perLen wide; level 2 gives 40
		// pixels.
		gameDrawBack(g);
		g.setColor(0x000000);
		g.drawString("-", 60, 160, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Âm lượng", 120, 160, Graphics.TOP | Graphics.HCENTER);
		g.drawString("+", 180, 160, Graphics.TOP | Graphics.HCENTER);
		g.setColor(155, 200, 240);
		g.drawRect(67, 187, _soundLen + 6, 15);
		g.setColor(0xc88858);
		g.fillRect(70, 190, _soundLen, 10);
		g.setColor(155, 200, 240);
		g.fillRect(71, 191, _soundSize * _perLen, 2);
		g.setColor(0xffffff);
		g.fillRect(71, 193, _soundSize * _perLen, 2);
		g.setColor(155, 200, 240);
		g.fillRect(71, 195, _soundSize * _perLen, 2);
		g.setColor(0x4696c8);
		g.fillRect(71, 197, _soundSize * _perLen, 2);
		Function.drawYesNoKey(g, false, true);
	}

	/** 音量调整提示时返回按键处理 */
	private void returnFromSound() {
		// Key 1 lowers and key 2 raises the level; the nested post-increments net a step of one
		// and keep it in 0..5 (0 stays 0, 5 stays 5), and each new value goes to
		// Function.setSoundValue.
		switch (KeyCode.getCurKey()) {
		case 1:
			_soundSize = _soundSize-- > 0 ? _soundSize-- : (_soundSize = 0);
			Function.setSoundValue(_soundSize);
			break;
		case 2:
			_soundSize = _soundSize++ < 5 ? _soundSize++ : (_soundSize = 5);
			Function.setSoundValue(_soundSize);
			break;
		}
		if (KeyCode.isPressCancelKey()) {
			// Returns to the in-game menu (18) when opened from it, otherwise to the main menu
			// (4).
			if(_inMenu)
				changeState((byte) 18);
			else
				changeState((byte) 4);
		}
		KeyCode.resetCurKey();
	}
		
	
	/**
	 * 载入帮助信息
	 * */
	public void initGameHelp() {
		_helpAboutTitle = "Trợ giúp";
		// R.readTextFile fills _info; gameHelpAbout uses _info[0] against _info[1] for paging and
		// passes _info[3] and _info[4] on to the text drawing.
		_text = R.readTextFile("/res/help.xff", -1, _info);
		// Help and about place their title at y 20, replacing the 42 set by formatRmsPage.
		_titleY = 20;
		_next = 0;
	}

	/**
	 * 载入关于信息
	 * */
	protected void initGameAbout() {
		_helpAboutTitle = "Thông tin";
		_text = R.readTextFile("/res/about.xff", -1, _info);
		_next = 0;
		_titleY = 20;
	}
	
	/**
	 * 游戏帮助与关于信息
	 * */
	protected final void gameHelpAbout(Graphics g) {
		// 绘制帮助背景信息
		gameDrawBack(g);
		Function.draw3DString(g, _helpAboutTitle, 120, _titleY, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
		// The page indicator appears only when the text is longer than one page: with _info[0]
		// 250, _info[1] 100 and _next 100 it reads 2/3.
		if (_info[0] > _info[1]) {
			String pageInfo = ((1 + (int) (_next / (_info[1])))) + "/"
					+ (1 + _info[0] / _info[1]);
			g.setClip(0, 0, 240, 320);
			g.setColor(0x000000);
			g.drawString(pageInfo, 120, 320 - Function.C_WORD_H - 13, Graphics.BOTTOM | Graphics.HCENTER);
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);
		// drawHelpAboutString reports whether the text's end is on screen; key 2 pages forward
		// only when it is not, key 1 pages back while _next is above 0.
		boolean endingDraw = Function.drawHelpAboutString(g, _text, _next, _info[1],
				120, _info[3], _info[4], Graphics.TOP | Graphics.HCENTER);
		int key = KeyCode.getCurKey();
		if (key == 2) {
			if (!endingDraw) {
				_next += _info[1];
			}
		} else if (key == 1) {
			if (_next > 0) {
				_next -= _info[1];
			}
		}
		Function.drawYesNoKey(g, false, true);
	}
	
	/** 帮助，关于信息时返回按键处理 */
	private void returnFromHelpAbout() {
		if (KeyCode.isPressCancelKey()) {
			if(_inMenu)
				changeState((byte) 18);
			else
				changeState((byte) 4);
		}
		KeyCode.resetCurKey();
	}

	/**
	 * 游戏菜单背景
	 * */
	public void gameDrawBack(Graphics g) {
		// Common framed background for the menu screens; the same sprite set supplies the four
		// corner pieces.
		Function.fillScreen(g, 0, 0, 240, 320, 0x000000);
		Function.drawBackGroud(g, 0, 0, 240, 320);
		g.setClip(0, 0, 240, 320);
		g.setColor(0xc88858);
		g.drawRoundRect(1, 1, 238, 318, 10, 10);
		g.drawRoundRect(2, 2, 236, 316, 10, 10);
		Scene._resource.getSptSet(80).draw(g, 5, 5, 14, 0, 0);
		Scene._resource.getSptSet(80).draw(g, 235, 5, -2147483634, 0, 0);
		Scene._resource.getSptSet(80).draw(g, 5, 315, 1073741838, 0, 0);
		Scene._resource.getSptSet(80).draw(g, 236, 316, -1073741810, 0, 0);
		g.setColor(138, 183, 126);
		g.drawLine(5, 5, 5, 310);
		g.drawLine(235, 5, 235, 310);
		g.drawLine(5, 5, 230, 5);
		g.drawLine(5, 315, 230, 315);
	}

	/**
	 * 退出游戏确认
	 * */
	protected void gameMenuExit(Graphics g) {
		// Confirm goes to state 16, whose screen ends the MIDlet, and stops sound first.
		gameDrawBack(g);
		Function.draw3DString(g, "Xác nhận thoát trò chơi?", 120, 160,
				Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
		int buttonY = 318;
		Function.draw3DString(g, "ok", 2, buttonY,
				Graphics.BOTTOM | Graphics.LEFT, 0xffffff, 0x000000);
		Function.draw3DString(g, "ko", 238, buttonY,
				Graphics.BOTTOM | Graphics.RIGHT, 0xffffff, 0x000000);
		if (KeyCode.isPressConfirmSoftKey()) {
			changeState((byte) 16);
			Function.stopSound();
		} else if (KeyCode.isPressCancelKey()) {
			if(_inMenu)
				changeState((byte) 18);
			else
				changeState((byte) 4);
		}
		KeyCode.resetCurKey();
	}

	/**
	 * 返回游戏主界面时候的提示框实现处理
	 * */
	protected void gameMenuReturnTip() {

	}

	/** 游戏操作菜单 */
	protected void functionMenu(Graphics g) {
		// A Scene paint failure is printed and skipped so GameUI still updates and draws on top.
		try {
			Scene.getInstance().paint(g);
		} catch (Exception e) {
			e.printStackTrace();
		}
		_gameui.update();
		_gameui.paint(g);
	}

	/** 游戏中菜单控制 */
	protected void systemMneu(Graphics g) {
		// Items start at index 2 of C_GAME_INMENU, so earlier entries are never drawn; item i sits
		// at _itemStartY + 25 + _itemSpace * (i - 2), giving y 105 for item 2 and 135 for item 3.
		gameDrawBack(g);
		int minItem=2;
		for (int i = minItem; i < GameParameter.C_GAME_INMENU.length; i++) {
			g.setClip(0, 0, 240, 320);
			int itemY ;
			
			if (minItem == 0) {
				itemY = _itemStartY + 25 + _itemSpace * (i - 1);
			} else {
				itemY = _itemStartY + 25 + _itemSpace * (i - 2);
			}
			
			if (_curItemIndex == i) {
				// 光标
				Function.drawRootMenu(g, _itemStartX + 10, itemY - 22, 70, 20);
				g.setColor(0xff2511);
			} else {
				g.setColor(0x3e2511);
			}
			g.setClip(0, 0, 240, 320);
			g.drawString(GameParameter.C_GAME_INMENU[i],  240/2, itemY - 1, Graphics.HCENTER | Graphics.BOTTOM);
		}
		
		
		Function.drawYesNoKey(g, true, true);

	}

	/** 游戏中菜单控制更新 */
	private void updateSystemMenu() {
		// Cancel acts only when _inMenu is set: it resets the cursor, leaves the menu and puts
		// GameMainLogic in state 1 and Scene in state 0.
		if (KeyCode.isPressCancelKey()) {
			if(_inMenu){
				_curItemIndex = 0;
				setInMenuState(false);
				GameMainLogic.getInstance().changeState((byte) 1);
				// 返回角色地图
				Scene.getInstance().changeState((byte) 0);
			}
		} else if (KeyCode.isPressConfirmKey()) {
			menuConfirm();
		}
		switch (KeyCode.getCurKey()) {
		// Keys 4 and 8 move up and down, wrapping within 2..length - 1 to match the drawn range.
		case 4:// 上
			KeyCode.resetKeyBuff();
			
			int minItem=2;
			_curItemIndex--;
			if (_curItemIndex < minItem) {
				_curItemIndex = GameParameter.C_GAME_INMENU.length - 1;
			}
			break;
		case 8:// 下
			KeyCode.resetKeyBuff();
			int _minItem=2;
			_curItemIndex++;
			if (_curItemIndex > GameParameter.C_GAME_INMENU.length - 1) {
				_curItemIndex = _minItem;
			}
			break;
		}
		// 作弊
		if (KeyCode.consumeKey(0) == 1 && KeyCode.consumeKey(1) == 128 &&
			KeyCode.consumeKey(2) == 2 && KeyCode.consumeKey(3) == 128) {
			// Runs when KeyCode.consumeKey for positions 0..3 returns 1, 128, 2, 128; nothing
			// happens in the city, otherwise the menu is left, the scene goes to state 4 with
			// _nextEnemy set to Scene._tankOneTeamNum and _inState 0.
			if(Scene._isInCity){
				return;
			}
			_curItemIndex = 0;
			setInMenuState(false);
			GameMainLogic.getInstance().changeState((byte) 1);

			// 返回角色地图
			Scene.getInstance().changeState((byte) 0);
			GameMainLogic.getInstance()._scene.changeState((byte) 4);
			
			GameMainLogic.getInstance()._scene._nextEnemy = Scene._tankOneTeamNum;
			GameMainLogic.getInstance()._scene._inState = 0;
			KeyCode.resetKeyBuff();
		}
		// 作弊
		if (KeyCode.consumeKey(0) == 1 && KeyCode.consumeKey(1) == 256
			&& KeyCode.consumeKey(2) == 2 && KeyCode.consumeKey(3) == 256) {
			// The sequence 1, 256, 2, 256 leaves the menu the same way and passes 10000 to
			// RoleTeamData.consumeMoney.
			_curItemIndex = 0;
			setInMenuState(false);
			GameMainLogic.getInstance().changeState((byte) 1);
			// 返回角色地图
			Scene.getInstance().changeState((byte) 0);
			RoleTeamData.getInstance().consumeMoney(10000);
			
			KeyCode.resetKeyBuff();
		}

		KeyCode.resetCurKey();
	}

	/** 菜单主选项确认 */
	private void menuConfirm() {
		// Cases cover indexes 2..6, the only ones systemMneu shows; item 5 opens a confirmation
		// whose yes is handled in shopResultHandle.
		switch (_curItemIndex) {
		case 2:// 继续
			if (_inMenu) {
				setInMenuState(false);
				GameMainLogic.getInstance().changeState((byte) 1);
			}
			break;
		case 3:// 声音
			changeState((byte) 6);
			break;
		case 4:// 帮助
			changeState((byte) 7);
			initGameHelp();
			break;
		case 5:// 返回
			_messageBox = GameMessageBox.getInstance(this);
			_messageBox.initShopStyle(1, "Xác nhận trở về menu chính?");
			break;
		case 6:// 退出
			changeState((byte) 9);
			break;
		}
	}

	/** 菜单主选项按键响应 */
	private final void menuConfirmHandle(int item) {
		// Item numbers follow the _sptId label order; item 1 reapplies the slot layout before
		// showing the load screen.
		switch (item) {
		case 0:// 开始游戏
			startNewGame();
			break;
		case 1:// 档案载入
			formatRmsPage();
			changeState((byte) 10);
			break;
		case 2:// 游戏更多
			mortGame();
			break;
		case 3:// 音量调节
			changeState((byte) 6);
			break;
		case 4:// 帮助
			changeState((byte) 7);
			initGameHelp();
			break;
		case 5:// 关于
			changeState((byte) 8);
			initGameAbout();
			break;
		case 6:// 退出
			changeState((byte) 9);
			break;
		}
	}

	/** 新游戏 */
	private final void startNewGame() {
		gameDataInit();
	}

	private final void gameDataInit() {
		// Resets level, scenario and play clock, opens only map point 0 and switches to state 11;
		// changeState just sets a field, so the level loads on the next paint, after initTeam has
		// run.
		_mainLogic._level = 2;
		GameMainLogic._gameScenario = 0;
		_mainLogic.resetGamePlayingTime();
		_mainLogic.startRecordGameTime();
		Scene.getInstance().resetPos();
		Scene._isNewGame = true;
		Function.closeBlack();
		for (int i = 0; i < _mapFlag.length; i++) {
			if (i == 0) {
				_mapFlag[i] = true;
			} else {
				_mapFlag[i] = false;
			}
		}
		ActorInfo.resetAllRecordSceneActorID();
		resetLoadProcess();
		changeState((byte) 11);
		RoleTeamData.getInstance().initTeam();
	}

	/** 获取游戏操作菜单 */
	public final GameUI getGameUI() {
		// Null until gameLoadGlobal finishes.
		return _gameui;
	}
	
	
	
	
	
	/**地图的绘制*/
	public final void drawBigMap(Graphics g)
	{
		// _bigMap must be loaded before state 20 is shown; updataBigMap clears it when a level is
		// entered.
		g.drawImage(_bigMap, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < mapPointUD.length; i++) {
			if(_mapFlag[i])
			ResourceManager._spts[93].draw(g,
					mapPointUD[i][1] - 10,
					mapPointUD[i][2] - 20, 0, 0,
						Graphics.LEFT | Graphics.TOP);
		}
		// The cursor animation (avatation 93, action 1) cycles frames 0..2, and the name of the
		// point's scene is drawn at the bottom.
		if(++_frame_93 >= 3)_frame_93 = 0;
		
		
		
		ResourceManager._avats[93].draw(g,
				mapPointUD[_curPoint][1]-2,
				mapPointUD[_curPoint][2]-25,
				1,_frame_93, 0);
		
		Function.draw3DString(g, Scene.getInstance()._nextSceneName[mapPointUD[_curPoint][3]],
				120, 320, Graphics.BOTTOM | Graphics.HCENTER, 0xffffff, 0x8a0de1);
		
	}
	
	/**地图响应*/
	public final void updataBigMap(){
		
		// Point 0 is a hub with four branches: 1-8, 9-16, 17-24 and 25 onward. From the hub keys
		// 8, 2, 1 and 4 jump to the first point of a branch if it is open; inside a branch that
		// key moves outward (nextPoint type 0) and the opposite key (4/8, 1/2) moves back,
		// returning to 0 from the first point.
		int card = KeyCode.getCurKey();
		int point = mapPointUD.length - 1;
		switch (card) {
		case 1:
			if(_mapFlag[17] && _curPoint == 0)
			{
				_curPoint = 17;
				break;
			}
			if(_curPoint >= 17 && _curPoint <= 24)nextPoint(0, point);
			else if(_curPoint == 9){
				_curPoint = 0;
			}else if(_curPoint >= 9 && _curPoint <= 16)nextPoint(1, point);
			
			break;
		case 2:
			if(_mapFlag[9] && _curPoint == 0)
			{
				_curPoint = 9;
				break;
			}
			if(_curPoint >= 9 && _curPoint <= 16)nextPoint(0, point);
			else if(_curPoint == 17){
				_curPoint = 0;
			}else if(_curPoint >= 17 && _curPoint <= 24){
				nextPoint(1, point);
			}
			break;
		case 8:
			if(_mapFlag[1] && _curPoint == 0)
			{
				_curPoint = 1;
				break;
			}
			if(_curPoint >= 1 && _curPoint <= 8)nextPoint(0, point);
			else if(_curPoint == 25){
				_curPoint = 0;
			}else if(_curPoint >= 25 && _curPoint <= 33)
				nextPoint(1, point);
			
			break;
		case 4:
			if(_mapFlag[25] && _curPoint == 0)
			{
				_curPoint = 25;
				break;
			}
			if(_curPoint >= 25 && _curPoint <= 33)nextPoint(0, point);
			else if(_curPoint == 1){
				_curPoint = 0;
			}else if(_curPoint >= 1 && _curPoint <= 8)
			nextPoint(1, point);
			
			break;
		case 16:
			int sceneId = -1;
			int manYed = -1;
			// Enters the selected point's scene; scene 3 (point 0) also passes 16 and 12 as the
			// next scene position, other scenes pass -1.
			if(mapPointUD[_curPoint][3] == 3){
				sceneId = 16;manYed = 12;
			}
			changeLevel(mapPointUD[_curPoint][3],sceneId,manYed);
			_bigMap = null;
			break;
		}
		KeyCode.resetCurKey();
		
	}
	
	/**
	 * Sets the level, resets the bar and the next scene position, then puts GameMainLogic in state
	 * 0 and this interface in state 11.
	 */
	public void changeLevel(int level, int worldx, int worldy) {
		_mainLogic.changeLevel((byte) level);
		resetLoadProcess();
		GameMainLogic._scene.changeNextScenePos(worldx, worldy);
		_mainLogic.changeState((byte) 0);
		GameMainLogic._interface.changeState((byte) 11);
	}
	
	
	
	public void nextPoint(int type,int point){
		

		switch (type) {
		case 0:
			// Outward step: clamp at the last point, step back if the new point is closed or is
			// the first point of another branch (9, 17, 25, 33); for example moving out from 8
			// reaches 9 and falls back to 8.
			_curPoint ++;
			if(_curPoint > point){
				_curPoint = point;
				return;
			}
			if(!_mapFlag[_curPoint])
				_curPoint --;
			else if(_curPoint == 9 || _curPoint == 17 || _curPoint == 25 || _curPoint == 33)_curPoint --;
				else return;
			
			break;

		case 1:
			// Inward step: clamp at 0 and step back up if the new point is closed.
			_curPoint --;
			if(_curPoint < 0){
				_curPoint = 0;
				return;
			}
			if(!_mapFlag[_curPoint])
				_curPoint ++;
			else return;
			
			break;
		}
	}
	
	
	
	
//////////////////////////////RMS读档部分/////////////////////	
	
	/**打开，关闭读档功能*/
	public void setInMenuState(boolean flag){
		// Also puts the cursor on item 2, the first item systemMneu draws.
		_inMenu = flag;
		_curItemIndex = 2;
	}
	
	/** 档案读取界面输入按键 */
	public void updateForRmsPage() {
		// Inside the game this screen saves: it only opens a confirmation, and the write happens
		// in shopResultHandle. From the main menu it loads; an empty slot, or one that fails to
		// load, does nothing.
		if (KeyCode.isPressConfirmKey()) {
			
			if(_inMenu){
				if (RMSRecord.isExistRecord(_curRmsIndex)) {
					_messageBox = GameMessageBox.getInstance(this);
					_messageBox
						.initShopStyle(1, "Xác nhận ghi đè lưu trữ?");
				} else {
					_messageBox = GameMessageBox.getInstance(this);
					_messageBox.initShopStyle(1, "Xác nhận lưu trữ?");
				}
			}else{
				
				// On success restores the saved play time, level, and scenario before switching to
				// state 11.
				if (RMSRecord.loadGame(_curRmsIndex)) {
					int[] times = new int[2];
					times[0] = RMSRecord._rmsGameTimeHour[_curRmsIndex];
					times[1] = RMSRecord._rmsGameTimeMinut[_curRmsIndex];
					GameMainLogic.getInstance().setContinueGameTime(times);
						GameMainLogic.getInstance().changeLevel(
						(byte) RMSRecord._rmsGameSceneID[_curRmsIndex]);
					GameMainLogic._gameScenario = RMSRecord._rmsGameScenario[_curRmsIndex];
					Function.closeBlack();
					changeState((byte) 11);
					SceneUI.getInstance().toolMenuInfo();
				}
				
			}
			KeyCode.resetCurKey();
			// Returning here keeps the arrow keys below from also acting in the same frame.
			return;
		} else if (KeyCode.isPressCancelKey()) {
			if(_inMenu){
				setInMenuState(false);
				GameMainLogic.getInstance().changeState((byte) 1);
			}else
				changeState((byte) 4);
			KeyCode.resetCurKey();
			return;
		}
		int key = KeyCode.getCurKey();
		KeyCode.resetCurKey();
		switch (key) {
		case 4:
			// Slot arrows are ignored while a message box is open.
			if (_messageBox == null)
				preRmsIndex();
			break;
		case 8:
			if (_messageBox == null)
				nextRmsIndex();
			break;
		}
		
	}
	
	/** 上一个游戏档案 */
	public void preRmsIndex() {
		// Three slots, 0..2, wrapping at both ends.
		_curRmsIndex--;
		if (_curRmsIndex < 0) {
			_curRmsIndex = 2;
		}
	}

	/** 下一个游戏档案 */
	public void nextRmsIndex() {
		_curRmsIndex++;
		if (_curRmsIndex > 2) {
			_curRmsIndex = 0;
		}
	}
	
	/** 获取RMS对应对应的字符串 */
	private String getString(int rms) {
		// One-based slot label; any other index gives null.
		if(rms==0){
			return " 1 ";
		}else if(rms==1){
			return " 2 ";
		}else if(rms==2){
			return " 3 ";
		}
		return null;
	}
	
	/** 根据游戏进度获取对应的进度信息 */
	private String getRMSName(int process) {
		// Chapter from scenario progress: for example 100 falls in 95..119 and gives chapter 3;
		// values below 60, including negatives, give chapter 1.
		if(process<60){
			return "Chương 1";
		}else if(process>=60&&process<95){
			return "Chương 2";
		}else if(process>=95&&process<120){
			return "Chương 3";
		}else if(process>=120&&process<140){
			return "Chương 4";
		}else if(process>=140){
			return "Chương 5";
		}
		return null;
	}

	// 档案界面
	private void paintRmsPageInfo(Graphics g) {
		gameDrawBack(g);
		if(!_inMenu)
		Function.draw3DString(g, "Đọc lưu trữ", 120, 32, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
		else 
		Function.draw3DString(g, "Lưu trữ game", 120, 32, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0x000000);
		// Each slot gets two nested rounded frames at y 81 + i * (_drawH + _space); the selected
		// one also gets sprite frame 22 at x 192, and empty slots show placeholder text instead of
		// chapter and time.
		for (int i = 0; i < 3; i++) {
			int flag = 0;
			g.setColor(155, 200, 240);
			g.drawRoundRect(_drawStartX + flag + 1, 81 + i * (_drawH + _space),
					_drawW -3, _drawH - 3, 10, 10);
			g.drawRoundRect(_drawStartX + flag + 2, 82 + i * (_drawH + _space),
					_drawW - 5, _drawH - 5, 10, 10);
			g.setClip(0, 0, 240, 320);
			if (_curRmsIndex == i) {
				Scene._resource.getSptSet(80).draw(g, 192, 93 + i * (_drawH + _space),
						22, 0,
						Graphics.TOP | Graphics.HCENTER);
			}
			g.setColor(0x00000);
			g.drawString("Lưu trữ "+getString(i), _drawStartX, 80 - Function.C_WORD_H + i * (_drawH + _space), Graphics.TOP | Graphics.LEFT);
			if (!RMSRecord._existRms[i]) {
				g.setColor(0x000000);
				g.drawString("Không lưu trữ", 240 / 2 + 10, 83 + i * (_drawH + _space),
						Graphics.HCENTER | Graphics.TOP);
			} else {
				g.setColor(0x000000);
				g.drawString(getRMSName(RMSRecord._rmsGameScenario[i]), _drawStartX + 5,83 + i * (_drawH + _space), Graphics.TOP | Graphics.LEFT);
				Function.drawTime(g, RMSRecord._rmsGameTimeHour[i], RMSRecord._rmsGameTimeMinut[i], _drawStartX + 70, 83 + i * (_drawH + _space));
			}
		}
		// Drawn last so the box covers the slots.
		if (_messageBox != null) {
			_messageBox.draw(g);
			_messageBox.update();
		}
		Function.drawYesNoKey(g, true, true);
	}
	
	private void formatRmsPage() {
		// _drawH is one character height plus 5, so slot spacing follows the font.
		_titleY = 42;
		_drawStartX = 60;
		_space = 50;
		_drawW = 130;
		_drawH = Function.C_WORD_H + 5;
	}	
	// 游戏参数修改测试面板
	private void gameItemSelect(Graphics g){
		
			
		// The selected row is drawn with a red shadow, the others in plain black.
		gameDrawBack(g);
		int key ;
		for (int i = 0; i < _paraInfo.length; i++) {	
			if(_infoItem == i){
				Function.draw3DString(g, _paraInfo[i], _infoX, _infoY + i*Function.C_WORD_H, 
						Graphics.TOP |Graphics.LEFT, 0xffffff, 0xff0000);
				Function.draw3DString(g, String.valueOf(_paraValue[i]), 240 - _infoX, _infoY + i*Function.C_WORD_H, 
						Graphics.TOP |Graphics.RIGHT, 0xffffff, 0xff0000);
			}else{
				g.setColor(0x00000);
				g.drawString(_paraInfo[i], _infoX, _infoY + i*Function.C_WORD_H, 
						Graphics.TOP |Graphics.LEFT);
				g.drawString(String.valueOf(_paraValue[i]), 240 - _infoX, _infoY + i*Function.C_WORD_H, 
						Graphics.TOP |Graphics.RIGHT);
			}
		}
		
		Function.draw3DString(g, "Mức tiếp theo ", 2, 318, 
				Graphics.BOTTOM |Graphics.LEFT, 0xffffff, 0x000000);
		Function.draw3DString(g, "Tiếp tục", 238, 318, 
				Graphics.BOTTOM |Graphics.RIGHT, 0xffffff, 0x000000);
	
		
		 key = KeyCode.getCurKey();
	
		switch (key) {
		// Moves to the next row and drops the typed buffer; the value already stored for the left
		// row stays.
		case 262144:
			_infoItem ++;
			if(_infoItem > _paraInfo.length - 1)
			
				_infoItem = 0;
			_valueIndex = 0;
			stringBuffer.delete(0, stringBuffer.length());
			KeyCode.resetCurKey();
			break;
			
		// Applies the panel: rows 2 and 4 enable 99 of every package entry, row 3 goes to
		// addMember, row 5 lists tool indexes, row 6 adds one or two more members, row 7 lists
		// tasks, and row 1 sets the scenario before loading. Every entry must be digits, because
		// Integer.parseInt throws NumberFormatException on anything else, such as an empty piece
		// left by a trailing newline.
		case 524288:
			RoleTeamData rtd = RoleTeamData.getInstance();
			
			
				if(Integer.parseInt(_paraValue[2]) != 0){
				for (int i = 0; i < rtd.getPackageInfo(1).length; i++) {
					rtd.consumeWeapon(i, 99);
				}
				for (int i = 0; i < rtd.getPackageInfo(2).length; i++) {
					rtd.consumeBomb(i, 99);
				}
				for (int i = 0; i < rtd.getPackageInfo(0).length; i++) {
					rtd.consumeEquip(i, 99);
				}
			}
			
			if(Integer.parseInt(_paraValue[4]) != 0){
				for (int i = 0; i < rtd.getPackageInfo(3).length; i++) {
					rtd.consumeTool(i, 99);
				}
			}
			rtd.addMember(0, Integer.parseInt(_paraValue[3]));
		
			String[] values = new String[3];
			// The split result replaces the array created on the line above.
			values =split(_paraValue[5], "\n");
			for (int i = 0; i < values.length; i++) {
				rtd.consumeTool(Integer.parseInt(values[i]), 99);
			}
			
			if(Integer.parseInt(_paraValue[6]) != 0){
				if(Integer.parseInt(_paraValue[6]) == 1){
					rtd.addMember(1, Integer.parseInt(_paraValue[3]));
				}else if(Integer.parseInt(_paraValue[6]) == 2){
					rtd.addMember(1, Integer.parseInt(_paraValue[3]));
					rtd.addMember(2, Integer.parseInt(_paraValue[3]));
				}
			}
			
			String[] items = split(_paraValue[7], "\n");
			for (int i = 0; i < items.length; i++) {
				rtd.consumeTask(Integer.parseInt(items[i]), 1);		
				int[] info = GameDB.getGameDataBase().getData(6, Integer.parseInt(items[i])).getArrayItem(6);
				// The data item holds pairs: [a, b, c, d] gives consumeKill(a, 0, b) and
				// consumeKill(c, 0, d).
				for (int j = 1; j < info.length; j+=2) {
					rtd.consumeKill(info[j - 1], 0, info[j]);
				}
			}

			
				SceneUI.getInstance().toolMenuInfo();
				changeState((byte) 11);
				GameMainLogic._gameScenario = Integer.parseInt(_paraValue[1]);
				stringBuffer.delete(0, stringBuffer.length());
			 KeyCode.resetCurKey();
			break;

		default:
			
			// Any other key is turned into a character by getNumberOfKey and appended to the row.
			gameParaSet(getNumberOfKey(key));
			KeyCode.resetCurKey();
			break;
		}
		
		
	}
	private void gameParaSet(String number){
		// Keys without a digit mapping give "-1" and are ignored; otherwise the whole buffer
		// becomes the row's value.
		if(number.equals("-1"))return;
		stringBuffer.append(number);
		_paraValue[_infoItem] = stringBuffer.toString();
		_valueIndex ++;
		// List rows 5 and 7 take up to 8 characters and the others 3; one more character resets
		// the row to "0" and clears the buffer.
		if(_infoItem == 5 || _infoItem == 7){//多值
			if(_valueIndex > 8){
				_valueIndex = 0;
				_paraValue[_infoItem] = "0";
				stringBuffer.delete(0, stringBuffer.length());
			}
		}else{
			if(_valueIndex > 3){
				_valueIndex = 0;
				_paraValue[_infoItem] = "0";
				stringBuffer.delete(0, stringBuffer.length());
			}
		}
	}
	
	/**
	 * Splits on a literal substring, not a regular expression: split("3\n12", "\n") gives {"3",
	 * "12"}, and text without the separator comes back as one element.
	 */
	public static String[] split(String original,String regex){   
		int startIndex=0;   
		int endIndex=0;   
		Vector v=new Vector();   
		String[] str=null;
		endIndex=original.indexOf(regex);
		while(endIndex<original.length()&&endIndex!=-1){
			v.addElement(original.substring(startIndex, endIndex));
			startIndex=endIndex+regex.length();   
			endIndex=original.indexOf(regex,endIndex+regex.length());
			
		}   
		v.addElement(original.substring((startIndex+1-regex.length())));
		str=new String[v.size()];   
		for(int i=0;i<v.size();i++)   
			str[i]=((String)v.elementAt( i)).toString();
		return str;
	}

	/** 按键对应的输入字符，"-1" 表示无效 */
	private String getNumberOfKey(int key){
		
		// Maps key bit codes to digits for the panel; 128 yields the newline used as the list
		// separator, and unmapped keys yield "-1".
		switch (key) {
		case 1:
			return 4 + "";
		case 2:
			return 6 + "";
		case 4:
			return 2 + "";
		case 8:
			return 8 + "";
		case 16:
			return 5 + "";
		case 128:
			return "\n";
		case 512:
			return 0 + "";
		case 1024:
			return 1 + "";
		case 4096:
			return 3 + "";
		case 32768:
			return 7 + "";
		case 131072:
			return 9 + "";
		}
		return "-1";
	}

	/** 弹出框取消后回调 */
	public void cancelHandle() {
		// Clearing the box stops it being drawn and re-enables the slot arrows.
		_messageBox = null;
	}
	
	public void finishHandle() {
		
	}

	public void resultHandle(int selItem) {
		
	}

	public void shopResultHandle(int selItem) {
		// In state 10 the confirmation writes the selected slot; otherwise in-game item 5 returns
		// to the main menu (leaving in-game mode, resetting position, switching music) and item 6
		// ends the MIDlet.
		if (_state == 10) {
			RMSRecord.saveGame(_curRmsIndex);
		} else {
			switch (_curItemIndex) {
				case 5:
					setInMenuState(false);
					Scene.getInstance().resetPos();
					Function.changeSoundState(Function.getSceneSoundId(0), -1);
					changeState((byte) 4);
					break;
				case 6:
					((MIDlet) _mainLogic._midlet).notifyDestroyed();
					break;
			}
		}
		
		// The box is dropped and Scene notified in every branch.
		_messageBox = null;
		Scene.getInstance().finishHandle();
	}

	/** 初始化游戏logo */
	public final void initGLogo()
	{
		// Sounds load here, in the constructor, before the first logo frame.
		Function.loadSound(Function.C_SOUND_NAME);
		_gLogoProcess = 0;
	}

	/** 游戏logo绘制 */
	public final void gLogo(Graphics g)
	{
		// The first call builds the Logo with this object as listener; later calls paint it until
		// it finishes, then move to state 1 and start music.
		switch(_gLogoProcess)
		{
			case 0:
				_gLogo = Logo.createLogos(
											3,
											this,//监听事件
											Function.getSoundKind(),
											240,
											320,
											GameMainLogic.getInstance()._midlet
										);
				_gLogoProcess++;
				break;
			case 1:
				Function.fillScreen(g, 0, 0, 240, 320, 0x0);
				_gLogo.paint(g);
				if(_gLogo.getIfFinish())
				{
					finishGLogo();
					_gLogo = null;
					Function.changeSoundState(0,-1);
				}
				break;
		}
	}
	
	/** 完成LOGO */
	public final void finishGLogo() {
			// Zeroes the load progress before resource loading (state 1) begins.
			_loadProcess = 0;
			changeState((byte) 1);
		}
	
	public void mortGame(){
			 
			// exit is true, so the MIDlet ends whether or not the platform accepts the request.
			browseWap("http://portal.games.example/go/more",true);
	}
	
	/**
	 * 连接到一个网络地址
	 * 
	 * @param url 网址
	 */
	public void browseWap(String url,boolean exit) {

			// platformRequest returning true means the MIDlet must exit before the request is
			// served, so it ends and waits 1.5 seconds; exceptions are swallowed, and the exit
			// flag still ends it afterwards.
			try {
				if (((MIDlet) GameMainLogic.getInstance()._midlet)
						.platformRequest(url) || exit) {
					((MIDlet) _mainLogic._midlet).notifyDestroyed();
					Thread.sleep(1500);
				}
			} catch (Exception e) {
			}

				if(exit){
					((MIDlet) _mainLogic._midlet).notifyDestroyed();
				}
	}
	
	/**
	 * The image is loaded once; text lines sit at 160 - H, 160 and 160 + H for character height H.
	 */
	public void mortGameTip(Graphics g) {
		Function.fillScreen(g, 0, 0, 240, 320, 0x000000);
		if(_img_last == null)
		{
		try {
			_img_last = R.loadPng("/res/logoPng.bin", 13);
		} catch (IOException e) {
		}
		}
		g.drawImage(_img_last, (240-_img_last.getWidth())>>1, (320-_img_last.getHeight())>>1, 0);
		for(int i = 0 ; i < str_into.length ; i++)
			Function.draw3DString(g,str_into[i],120,160+(i-1)*Function.C_WORD_H, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0x000000);
		
		int y = 320-8;
		int color = 0xffffff;
		int shadow_color = 0x000000;
		
		String ok;
		String ko;
		
		// The labels swap sides by KeyCode.getConfirmPos so ok sits over the confirm key.
		if(KeyCode.getConfirmPos() == 0){
			ok = "ok";
			ko = "ko";
		}
		else {
			ok = "ko";
			ko = "ok";
		}
		Function.draw3DString(g, ok, 10, y, Graphics.BOTTOM | Graphics.LEFT, color, shadow_color);
		Function.draw3DString(g, ko, 230, y, Graphics.BOTTOM | Graphics.RIGHT, color, shadow_color);
		boolean release = false;
		// Confirm goes to the main menu state and then calls mortGame, which ends the MIDlet;
		// cancel returns to the main menu and restarts music.
		if (KeyCode.isPressConfirmSoftKey()) {
					changeState((byte) 4);
					mortGame();
					release = true;
		} else if (KeyCode.isPressCancelKey()) {
					changeState((byte) 4);
					Function.changeSoundState(0,-1);
					release = true;
		}
		if (release) {	
			KeyCode.resetCurKey();
		}
	}

	/**
	 * Reached from exit confirmation; either key ends the MIDlet, and confirm first opens the
	 * more-games page without the exit flag.
	 */
	public void mortGameExit(Graphics g) {
		Function.fillScreen(g, 0, 0, 240, 320, 0x000000);
		if(_img_last == null)
		{
		try {
			_img_last = R.loadPng("/res/logoPng.bin", 13);
		} catch (IOException e) {
		}
		}
		g.drawImage(_img_last, (240-_img_last.getWidth())>>1, (320-_img_last.getHeight())>>1, 0);
		for(int i = 0 ; i < str_exit.length ; i++)
			Function.draw3DString(g,str_exit[i],120,130+i*Function.C_WORD_H,Graphics.HCENTER | Graphics.TOP,0xffffff,0x000000);
		
		int y = 320-8;
		int color = 0xffffff;
		int shadow_color = 0x000000;
		
		String ok;
		String ko;
		
		// Only one side shows a label, since the second entry is empty; getConfirmPos chooses
		// which side.
		if(KeyCode.getConfirmPos() == 0){
			ok = str_lr_tip[0];
			ko = str_lr_tip[1];
		}
		else {
			ok = str_lr_tip[1];
			ko = str_lr_tip[0];
		}
		Function.draw3DString(g, ok, 10, y, Graphics.BOTTOM | Graphics.LEFT, color, shadow_color);
		Function.draw3DString(g, ko, 230, y, Graphics.BOTTOM | Graphics.RIGHT, color, shadow_color);
		boolean release = false;
		if (KeyCode.isPressConfirmSoftKey()) {
			browseWap("http://portal.games.example/go/more",false);
				release = true;
		} else if (KeyCode.isPressCancelKey()) {
				release = true;
		}
		if (release) {
			((MIDlet) _mainLogic._midlet).notifyDestroyed();
		}
	}
	
	
	/**
	 * Translates the two panel keys: 262144 gives 65536, 524288 gives 131072, and any other key
	 * gives 0.
	 */
	public int getKeyStatus(){
		switch (KeyCode.getCurKey()) {
		case 262144:
			return 65536;
		case 524288:
			return 131072;
		}
		
		return 0;
	}
	
}
