/*
 * Runs one level of the game: it loads the level from a resource stream in staged steps, keeps the
 * actors, camera, sectors and trigger areas in mostly static arrays, and drives both the city walk
 * and the turn-based tank battle. produceScene must be called repeatedly until it returns true,
 * then startup activates actors and the camera, after which update and paint are called each frame
 * and both switch on _state. In battle, _bombState moves each turn through acting, ending,
 * choosing the next tank and panning to it. The s2n_ callbacks are called again each frame by the
 * script parser until they return true, and save and load write and read the same progress fields
 * in the same order.
 */
package com.obvilio.game;

import com.obvilio.customise.ActorInfo;
import com.obvilio.customise.Function;
import com.obvilio.customise.R;
import com.obvilio.database.GameDB;
import com.obvilio.engine.Avatar;
import com.obvilio.engine.KeyCode;
import com.obvilio.engine.ResourceManager;
import com.obvilio.engine.TiledBackground;
import com.obvilio.s2nparser.IS2nExecutor;
import com.obvilio.s2nparser.S2nParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Scene implements IS2nExecutor, MessageBoxHandler {
	/**
	 * Single shared scene. produceInstance reuses it for each level, so static arrays from a
	 * previous level stay until dispose or the next load replaces them.
	 */
	private static Scene _instance;

	/**
	 * Actor the camera follows and whose turn or control is current. Many methods cast it to
	 * MainActor when its _type is at most 2.
	 */
	private static Actor _focus;

	/**
	 * Level stream opened by produceInstance. The load stages read it in order, and
	 * loadSectorGlobalData closes it.
	 */
	private static DataInputStream _is;

	public static ResourceManager _resource;

	private GameMainLogic _gic;

	public TiledBackground _bk;

	private static int _types;

	/**
	 * Pairs of (actor type, pool size) read by loadSceneData; produceActorPool reads the size
	 * through & 0xff so it is taken as 0..255.
	 */
	private static byte[][] _typesLoad = new byte[101][2];

	private static byte _globalActorNum;

	private static byte[] _globalActorId;

	private int _sectorNum;

	private int _sectorWidth;

	private int _sectorHeight;

	private int _curSector;

	private int _frame;//过关画面上英雄逐渐出现的过程

	public static String _resultString;

	private int _winCurIndex;

	private int _winCurLevelNum;// 过关画面上的火苗

	/**
	 * For each sector, the ids of the trigger areas tested while the camera is in that sector;
	 * null when the sector has none.
	 */
	private static byte[][] _sectorCaptorId;

	/**
	 * For each sector, the slot indices of the actors that belong to it. The merge walk in
	 * updateSector expects each list in ascending order.
	 */
	private static byte[][] _sectorActorId;

	/**
	 * One record per trigger area: byte 0 is its type, bytes 14 to 21 hold x, y, w, h as two-byte
	 * values, and byte 22 holds the script id.
	 */
	private static byte[][] _captorInitData;

	/**
	 * Set once an area has fired, so each one fires at most once per level load.
	 */
	private static boolean[] _captorInstTriged;

	private static boolean[] _captorInstCheckin;

	/**
	 * Slots below this index are reserved for the level's static actors, addressed by their own
	 * index; slots from it up to the end are handed out to dynamic actors.
	 */
	private static int _staticActorNum;

	/**
	 * Live actors by slot. The array is sized static count + 50, and a null slot is free.
	 */
	public static Actor[] _activeInsts;

	/**
	 * Scratch list that updateActors rebuilds each frame with the non-null slots packed to the
	 * front, sorted for update and later for drawing.
	 */
	private static Actor[] _insts;

	/**
	 * Per static actor, its init record; byte 0 is its actor type, which fetchActorFromPool uses
	 * to pick the pool.
	 */
	public static byte[][] _actorInitData;

	private static boolean[] _actorInstInited;

	/**
	 * Preallocated actors per type, indexed 0..100. An actor with _active false can be reused.
	 */
	private static Actor[][] _actorPool = new Actor[101][];

	/**
	 * Camera top-left position, in pixels shifted left by 10 (1/1024 pixel units), as are _camy,
	 * the velocities and the view size.
	 */
	public static int _camx;

	public static int _camy;

	private static int _camvx;

	private static int _camvy;

	public static int _camw;

	public static int _camh;

	/**
	 * Camera position saved at the start of updateCamera; isCameraStop compares against it.
	 */
	public static int _preCamX;

	public static int _preCamY;

	/**
	 * Locked camera target in the same shifted units; used by updateCamera while _isLockedCamera
	 * is set.
	 */
	public int _lockCameraXpos;

	public int _lockCameraYpos;

	private boolean _isLockedCamera;

	/**
	 * Load stage counter for produceScene, 0..8, reset to 0 when loading finishes.
	 */
	private static byte produceProcess;

	protected static byte _level;

	protected static byte _state;

	/**
	 * Turn phase. 0 means the focused actor acts; endBombing sets 2, which leads to the result
	 * check and the next tank; sceneBombing sets 1 while the camera pans, and newTurn returns to
	 * 0; setHpForMainActor sets 3 and setExpForMainActor sets 4.
	 */
	private static int _bombState;

	//场景震动效果
	public int _shakeTime;
	public int _shakeRange;
	public int _cameraOffsetX;
	public int _cameraOffsetY;

	/**
	 * Key the tutorial waits for, or -1 when there is none; _moveValue is the extra argument
	 * passed with it to setPressKey.
	 */
	private int _pressKey = -1;
	private int _moveValue = -1;

	private boolean _openShop;

	private boolean _openTeach;

	private boolean _openSceneTeach;
	//面部动作
	private boolean _openFace;
	private int _openFaceX;
	private int _openFaceY;
	private int _openFaceId;

	public static boolean _isInCity;

	/**
	 * Per-tank table with one column per _mainActor entry. Row 0 is set to 1 for present tanks,
	 * and -1 or negative values are read as out. Row 1 is the team (0 or 1). Row 2 is set to 1
	 * once the tank has acted this round. Row 3 holds the value from _mainActorInfo[25] that
	 * orders turns.
	 */
	public static int[][] _actorExistFlag = new int[4][7];

	/**
	 * All MainActor slots of the level, sorted by _type in initTeamInfo so that the first
	 * _tankOneTeamNum entries are team one.
	 */
	public static MainActor[] _mainActor = new MainActor[7];

	private GameMessageBox _messageBox;

	private int _camX;
	private int _camY;

	private int _bufferCamX;
	private int _bufferCamY;

	// 移动屏幕
	private boolean _openMoveSceen = false;
	private boolean _openMoveFlag = false;

	private boolean _openMoveSceenFlag = false;

	private int _openFlagAction;

	private int _openFlagX;

	private int _openFlagY;

	public static boolean isAllEnd;

	public int _lastTeam;

	public int _nextEnemy;

	// 移动屏幕的按键坐标和指向
	private static final int[][] MOVE_SCEEN_DATA = { { 110, 35, 4 }, { 110, 245, 8 }, { 10, 122, 1 }, { 230, 122, 2 } };

	/**
	 * Sprite frame ids for each arrow in MOVE_SCEEN_DATA: the first is drawn while its key is
	 * held, the second otherwise.
	 */
	private static final int[][] MOVE_SCEEN_ACTION = { { 19, 20 }, { 0x40000000 | 19, 0x40000000 | 20 }, { 21, 22 },
			{ 0x80000000 | 21, 0x80000000 | 22 } };

	//自动跳关提示
	public String[] _nextSceneName = { "", "", "Đông Thôn Gió", "Cửa Thôn Gió", "Cửa Tây Thôn Gió", "Tây Thôn Gió",
			"Cửa Rừng", "Biển Hoa", "Rừng Lá", "Rừng Bay", "Đường Cụt", "Vùng Cây Bụi", "Rừng Cây Bụi", "Sâu Trong Rừng Cây Bụi",
			"Biển Cạn", "Biển Cạn 2", "Biển Cạn 3", "Bờ Biển Đông", "Bờ Biển Đông 2", "Bờ Biển Đông 3", "Biển Viển Cổ",
			"Bờ Biển Cổ", "Động Lữ Nhân", "Động Lữ Nhân 2", "Trong Động Lữ nhân", "Động Lớn", "Động Lớn 2", "Động Lớn 3",
			"Động Đen Cận Đáy", "Động Đen Nơi Sâu Nhất", // 30
			"Lối Vào Vùng Đất Cao", "Vùng Đất Cao", "Vùng Đất Cao 2", "Hành Lang Gấp Khúc", "Hành Lang Gấp Khúc 2",
			"Hành Lang Gấp Khúc 3", "Cửa Vào Mộ Địa", "Mộ Hắc Long", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "" };

	private boolean _isReadRMS;

	public boolean _isChangetoNewScene;

	public int _enterNewSceneTime = 0;

	private int sceneColor;

	private String sceneName;

	Bomb fire = null;

	public int _inState;

	public int _once;

	private static final int[][] TOUCH_SCEEN_KEY = { { 2, 8 }, { 5, 11 }, { 0, 6 }, { 3, 9 }, { 1, 7 }, { 4, 10 } };

	private static final int[][] TOUCH_KEY_DATA = { { 0, 140, 0x200 }, { 0, 160, 0x100 }, { 0, 180, 0x400 },
			{ 220, 140, 0x1000 }, { 220, 160, 0x8000 }, { 220, 180, 0x20000 } };

	public static int _tankNum = 0;
	public static int _tankOneTeamNum = 0;
	public static int _tankTwoTeamNum = 0;

	private S2nParser _parser;
	/**
	 * Up to 40 two-byte slots of script ids run with safe > 0, so such a script runs only once; a
	 * slot whose first byte is 0 is free.
	 */
	public static byte[] _scriptSave = new byte[80];
	public static int _camDestx;
	public static int _camDesty;
	/**
	 * Ids of the actors entering the view in one updateSector call; it holds at most 40.
	 */
	private static byte[] _newIds = new byte[40];
	private static int _activeNum;
	public static Avatar[] _anims = new Avatar[101];

	public static int _mapw;
	public static int _maph;
	/**
	 * -1 in _nextCol and _nextRow means no jump position is pending; changeNextScenePos sets them
	 * and setMainActorPos consumes them.
	 */
	private static int _nextCol = -1;
	private static int _nextRow = -1;
	private static int _nextAction = -1;
	public static boolean _isNewGame;
	private Avatar _effectAni;
	private boolean _isPlayAni;
	private int _flightFram;
	private int _effectAniX;
	private int _effectAniY;
	private int _effectAniAction;

	private String _contextString;
	private boolean _rollStart;
	private boolean _rollEnd;

	private boolean _isScriptEnd;

	/**
	 * Lazily creates the shared instance on first use.
	 */
	public static Scene getInstance() {
		if (_instance == null) {
			_instance = new Scene();
		}
		return _instance;
	}

	public static final void loadGlobalAniN97() {
		// Must run before loadGlobalAni, which loads avatars into the manager created here.
		_resource = new ResourceManager(103, 103);
	}

	public static final void loadGlobalAni() {
		_resource.loadAvatar(0, 0);
		_resource.loadAvatar(1, 0); // 血量
		_resource.loadAvatar(2, 0); // net_dir
		_resource.loadAvatar(60, 0); // bg_group
		_resource.loadAvatar(62, 0); // chat
		_resource.loadAvatar(69, 0); // k_green
		_resource.loadAvatar(70, 0); // k_red
		_resource.loadAvatar(71, 0); // tank_nor
		_resource.loadAvatar(72, 0); // enemy_tank
		_resource.loadAvatar(75, 0); // die
		_resource.loadAvatar(76, 0); // battle_result
		_resource.loadAvatar(77, 0); // fom_boss
		_resource.loadAvatar(78, 0); // head_boss
		_resource.loadAvatar(79, 0); // number_bg
		_resource.loadAvatar(80, 0); // border
		_resource.loadAvatar(81, 0); // pubobj
		_resource.loadAvatar(88, 0); // map_amy
		_resource.loadAvatar(93, 0); //音乐键
		_resource.loadAvatar(100, 0); // tower
		_resource.loadSpt(83, 0); // map_icon
		_resource.loadSpt(84, 0); // mini_icon
	}

	/**
	 * While the turn is over (_bombState 2), moves the focus to the next tank whose row-0 flag is
	 * not -1, or skips the index one per frame until one is found.
	 */
	private void miaoShaFocus() {
		if (_bombState == 2) {
			if (_actorExistFlag[0][_nextEnemy] != -1) {
				setFocusActor(_mainActor[_nextEnemy]);
				_bombState = 0;
				_once = 0;
				_inState++;
			} else {
				_nextEnemy++;
			}
		}
	}

	/**
	 * Resets the counters the state-4 sequence in paint uses to walk _nextEnemy over the tanks.
	 */
	private void initMiaoSha() {
		_once = 0;
		_inState = 0;
		_nextEnemy = 0;
		fire = null;
	}

	/**
	 * Dispatch on _state: 0 is normal play, 1 the win screen, 2 the defeat screen, 4 an automatic
	 * sequence that fires a bomb at each enemy tank, and 6 the map behind the function menu.
	 */
	public final void paint(Graphics g) throws Exception {
		g.setFont(Function.C_GAME_FONT);
		switch (_state) {
		case 0:
			paintMap(g);
			paintActor(g);
			drawSceneName(g);
			drawPlayMovie(g);

			if (!_isInCity) {
				SceneUI.getInstance().paint(g);
			}
			paintEffect(g);
			if (_messageBox != null) {
				_messageBox.draw(g);
			}
			paintFace(g);
			paintMoveScreen(g);
			drawShowString(g);
			if (_isInCity) {
				sceneKeySign(g);
			}
			break;
		case 1:
			paintWin(g);
			break;
		case 2:
			paintMap(g);
			paintActor(g);
			paintBattleResult(g, 76, 1, 160);
			if (!_isInCity) {
				SceneUI.getInstance().paint(g);
			}
			Function.drawYesNoKey(g, true, true);
			break;
		case 4:
			paintMap(g);
			paintActor(g);
			SceneUI.getInstance().paint(g);
			switch (_inState) {
			case 0:
				// Focus the first tank whose flag is not -1, advancing _nextEnemy one index per
				// frame past missing ones.
				if (_actorExistFlag[0][_nextEnemy] != -1) {
					setFocusActor(_mainActor[_nextEnemy]);
					_bombState = 0;
					_inState++;
				} else {
					_nextEnemy++;
				}
				break;
			case 1:
				miaoShaFocus();
				break;
			case 2:
				miaoShaFocus();
				break;
			case 3:
				miaoShaFocus();
				break;
			}
			// Only enemy tanks (_type above 2) are hit. Once the camera has reached the tank, one
			// type-73 bomb is fetched, given 10000 damage and fired at it, and then the walk moves
			// on to the next index.
			if (_focus._type > 2) {
				if (endChangeFocus()) {
					if (_once == 0) {
						fire = (Bomb) fetchActorForBomb(73);
						_once = 1;
					}
					if (fire != null) {
						Bomb._hurtValue = 10000;
						Bomb._bombId = 22;
						fire.initFire(_mainActor[_nextEnemy]._x, _mainActor[_nextEnemy]._y, 0);
						_nextEnemy++;
						fire = null;
					}
				}
			}
			break;
		case 6:
			paintMap(g);
			paintActor(g);
			if (_isInCity) {
				sceneKeySign(g);
			} else {
				SceneUI.getInstance().paint(g);
			}
			break;
		}
	}

	/**
	 * Plays the face animation once, 62 pixels above the stored point; when its frames run out,
	 * closeSceneTeachOne marks the script step done so s2n_userDefined case 15 can finish.
	 */
	public final void paintFace(Graphics g) throws Exception {
		if (_openFace) {
			_resource.getAvatation(62).draw(g, _openFaceX, _openFaceY - 62, _openFaceId, _flightFram, 0);
			if (++_flightFram > _resource.getAvatation(62).getActFrmNum(_openFaceId) - 1) {
				_flightFram = 0;
				closeSceneTeachOne();
			}
		}
	}

	/**
	 * Win screen. At levels 14, 22, 30 and 38 it shows the end-of-chapter message and forces the
	 * town choice; otherwise it shows the next area and a row of eight map markers.
	 */
	public final void paintWin(Graphics g) throws Exception {
		Function.drawBackGroud(g, 2, 10, 233, 305);
		paintBattleResult(g, 76, 0, 70);
		Function.drawBorder(g, 12, 106, 216, 90);
		Function.drawBorder(g, 12, 206, 216, 90);
		g.setColor(0);
		if ((_level != 14) && (_level != 22) && (_level != 30) && (_level != 38)) {
			g.drawString("Cửa tiếp theo: " + _nextSceneName[_level], 240 / 2, 106 + 9, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.drawString("Chúc mừng vượt qua cửa ải", 240 / 2, 106 + 9, Graphics.TOP | Graphics.HCENTER);
		}

		for (int j = 0; j < 7; j++) {
			_resource.getSptSet(81).draw(g, 40 + 24 * j, 166, 27, 0, 0);
		}
		if ((_level != 14) && (_level != 22) && (_level != 30) && (_level != 38)) {
			for (int j = 0; j < 8; j++) {
				if (j == 7) {
					_resource.getSptSet(81).draw(g, 25 + 24 * j, 144, 29, 0, 0);
				}
				// Eight levels per page starting at level 6. For example, _level 15 gives page 1,
				// so the markers show map flags 9 to 16, and the flame sits in column (15 - 6) % 8
				// = 1.
				int page = (((_level - 6) / 8) > 0) ? ((_level - 6) / 8) : 0;

				if (GameInterface._mapFlag[1 + page * 8 + j]) {
					_resource.getSptSet(81).draw(g, 25 + 24 * j, 160, 26, 0, 0);
				} else {
					_resource.getSptSet(81).draw(g, 25 + 24 * j, 160, 25, 0, 0);
				}
				if ((j != 0) && (GameInterface._mapFlag[_level - 5])) {
					_resource.getSptSet(81).draw(g, 25 + 24 * ((_level - 6) % 8), 160, 26, 0, 0);
					_resource.getAvatation(81).draw(g, 33 + 24 * ((_level - 6) % 8), 167, 4, _winCurLevelNum, 0);
				}
			}
			_resource.getSptSet(81).draw(g, 240 / 2, 210, 30, 0, Graphics.TOP | Graphics.HCENTER);
		} else {
			for (int j = 0; j < 8; j++) {
				if (j == 7) {
					_resource.getSptSet(81).draw(g, 25 + 24 * j, 144, 29, 0, 0);
				}
				_resource.getSptSet(81).draw(g, 25 + 24 * j, 160, 26, 0, 0);
			}
			g.setClip(0, 0, 240, 320);
			_winCurIndex = 1;
			g.setColor(0);
			g.drawString("Nhấn trở về thành trấn", 240 / 2, 220, Graphics.TOP | Graphics.HCENTER);
		}
		_resource.getSptSet(81).draw(g, 240 / 2, 255, 31, 0, Graphics.TOP | Graphics.HCENTER);
		// Cursor drawn on the continue choice (y 233) or the town choice (y 278), following
		// _winCurIndex.
		_resource.getSptSet(80).draw(g, 160, 233 + _winCurIndex * 45, 22, 0, Graphics.TOP | Graphics.HCENTER);
		// Advances the flame animation frame and wraps it to 0 after the last frame of action 4.
		_winCurLevelNum++;
		if (_winCurLevelNum > _resource.getAvatation(81).getActFrmNum(4) - 1) {
			_winCurLevelNum = 0;
		}
	}

	/**
	 * Converts the camera to whole pixels and subtracts the shake offset before drawing the three
	 * background layers.
	 */
	public final void paintMap(Graphics g) throws Exception {
		int camX = (_camx >> 10) - _cameraOffsetX;
		int camY = (_camy >> 10) - _cameraOffsetY;

		_bk.setMapPosition(camX, camY);

		_bk.drawDistant(g);
		_bk.drawMedium(g);
		_bk.drawFore(g);
	}

	/**
	 * Advances _frame but holds it on the last frame, so the result animation plays once and then
	 * stays.
	 */
	private final void paintBattleResult(Graphics g, int modelId, int type, int offY) {
		_frame++;
		if (_frame >= _resource.getAvatation(modelId).getActFrmNum(type)) {
			_frame = _resource.getAvatation(modelId).getActFrmNum(type) - 1;
		}
		_resource.getAvatation(modelId).draw(g, 240 / 2, offY, type, _frame, 0);
		// The defeat text is split into its first 8 characters and the rest, and drawn as two
		// lines.
		if (_resultString != null && type == 1) {
			g.setColor(0xff0000);
			Function.draw3DString(g, _resultString.substring(0, 8), 240 / 2, 213 - Function.C_WORD_H, Graphics.TOP
					| Graphics.HCENTER, 0xff0000, 0xffffff);
			Function.draw3DString(g, _resultString.substring(8), 240 / 2, 213, Graphics.TOP | Graphics.HCENTER, 0xff0000,
					0xffffff);
		}
	}

	/**
	 * Key 4 moves the cursor to continue and key 8 to town. Fire then either reloads the current
	 * _level or brings followers along and changes to level 3 at tile (16, 12).
	 */
	private final void updateBattleWin() {
		switch (KeyCode.getCurKey()) {
		case 4:
			_winCurIndex = 0;
			break;
		case 8:
			_winCurIndex = 1;
			break;
		default:
			break;
		}
		if (KeyCode.isPressFireKey()) {
			SceneUI.getInstance().setCloseToolGrid(false);
			if (_winCurIndex == 0) {
				getGameLogic();
				GameMainLogic._interface.changeLevel(_level, -1, -1);
			} else {
				setFollow();
				getGameLogic();
				GameMainLogic._interface.changeLevel(3, 16, 12);
			}
			_winCurIndex = 0;
			Function.stopSound();
		}
	}

	/**
	 * Confirm leaves the defeat screen to interface state 10 and cancel to state 4, after clearing
	 * the frame counter so the next result animation starts over.
	 */
	private final void updateBattleOver() {
		if (KeyCode.isPressConfirmSoftKey()) {
			_frame = 0;
			GameMainLogic._interface.setInMenuState(false);
			_gic.changeState((byte) 0);
			GameMainLogic._interface.changeState((byte) 10);
		}
		if (KeyCode.isPressCancelSoftKey()) {
			_frame = 0;
			GameMainLogic._interface.setInMenuState(false);
			_gic.changeState((byte) 0);
			GameMainLogic._interface.changeState((byte) 4);
		}
	}

	/**
	 * Draws the list updateActors built this frame, sorted again for drawing order, with camera
	 * and shake offsets.
	 */
	private final void paintActor(Graphics g) {
		sortDraw(_insts, _activeNum);
		int cellX = _camx >> 10;
		int cellY = _camy >> 10;
		for (int i = 0; i < _activeNum; i++) {
			_insts[i].draw(g, cellX, cellY, _cameraOffsetX, _cameraOffsetY);
		}
	}

	/**
	 * Starts the area title sequence 10 frames ahead (counter -10) using the name of the current
	 * _level.
	 */
	public void initSceneName() {
		_enterNewSceneTime = -10;
		_isChangetoNewScene = true;
		sceneColor = 0x8A0DE1;
		sceneName = _nextSceneName[_level];
	}

	/**
	 * Title sequence driven by _enterNewSceneTime. Frames 1 to 4 grow the underline by a quarter
	 * of the text width per frame, and frames 5 to 18 keep it full. The name slides up from the
	 * line on frames 5 to 8, holds through frame 14 and sinks back on frames 15 to 18. The flag is
	 * cleared once the counter reaches 20.
	 */
	private final void drawSceneName(Graphics g) {

		if (_isChangetoNewScene) {
			int CA = 5;
			if (_enterNewSceneTime++ >= 0 && _enterNewSceneTime < CA + 15) {
				if (sceneName != null) {
					int len = sceneName.length();
					int width = g.getFont().charWidth('\u4f60');
					int height = g.getFont().getHeight();
					g.setColor(sceneColor);
					if (_enterNewSceneTime >= CA && (_enterNewSceneTime < CA + 14 || _enterNewSceneTime >= CA + 18)) {
						// 画线
						if (_enterNewSceneTime >= CA && _enterNewSceneTime < CA + 14) {
							g.drawLine(240 / 2 - width * len / 2, 110, 240 / 2 + width * len / 2, 110);
							g.setColor(0xffffff);
							g.drawRect(240 / 2 - width * len / 2 - 1, 110 - 1, width * len + 1, 2);
						}
					} else {
						int line = _enterNewSceneTime;
						if (_enterNewSceneTime >= CA + 14) {
							line = CA + 18 - _enterNewSceneTime;
						}
						g.drawLine(240 / 2 - width * len / 2, 110, 240 / 2 - width * len / 2 + width * line * len / 4, 110);
						g.setColor(0xffffff);
						g.drawRect(240 / 2 - width * len / 2 - 1, 110 - 1, width * line * len / 4 + 1, 2);
					}
					// The clip limits the name to the band just above the line, so it appears to
					// rise out of it.
					g.setClip(240 / 2 - width * len / 2, 110 - height, width * len, height);
					if ((_enterNewSceneTime >= CA && _enterNewSceneTime < 9) || (_enterNewSceneTime >= CA + 10 && _enterNewSceneTime < CA + 14)) {
						int nexty = _enterNewSceneTime;
						if (_enterNewSceneTime >= CA + 10) {
							nexty = CA + 14 - _enterNewSceneTime;
						} else {
							nexty = _enterNewSceneTime - (CA - 1);
						}
						Function.draw3DString(g, sceneName, 240 / 2, 110 - nexty * height / 4, Graphics.TOP | Graphics.HCENTER,
								0xffffff, sceneColor);
					} else if ((_enterNewSceneTime >= CA + 4 && _enterNewSceneTime < CA + 10)) {
						Function.draw3DString(g, sceneName, 240 / 2, 110 - height, Graphics.TOP | Graphics.HCENTER, 0xffffff,
								sceneColor);
					}
				}
			} else if (_enterNewSceneTime >= CA + 15) {
				_isChangetoNewScene = false;
			}
			g.setClip(0, 0, 240, 320);
		}
	}

	/**
	 * Selection sort of the first num entries by compareDraw. Each pass moves the entry that must
	 * be drawn earliest to position i.
	 */
	private final void sortDraw(Actor[] list, int num) {
		Actor t;
		int i, j, k;
		for (i = 0; i < num - 1; i++) {
			k = i;
			for (j = i + 1; j < num; j++) {
				if (compareDraw(list[j], list[k])) {
					k = j;
				}
			}
			if (i != k) {
				t = list[i];
				list[i] = list[k];
				list[k] = t;
			}
		}
	}

	/**
	 * Same selection sort, ordered by compareUpdata so higher update priority runs first.
	 */
	private final void sortUpdata(Actor[] list, int num) {
		Actor t;
		int i, j, k;
		for (i = 0; i < num - 1; i++) {
			k = i;
			for (j = i + 1; j < num; j++) {
				if (compareUpdata(list[j], list[k])) {
					k = j;
				}
			}
			if (i != k) {
				t = list[i];
				list[i] = list[k];
				list[k] = t;
			}
		}
	}

	/**
	 * Lower draw priority is drawn first; on a tie the smaller _y is drawn first, so actors lower
	 * on screen are drawn over them. A null on either side compares false.
	 */
	private boolean compareDraw(Actor a, Actor b) {
		if (a != null && b != null) {
			if (a.getDrawPriority() < b.getDrawPriority()) {
				return true;
			} else if (a.getDrawPriority() > b.getDrawPriority()) {
				return false;
			} else {
				return a._y < b._y ? true : false;
			}
		}
		return false;
	}

	/**
	 * Reverse of compareDraw on priority: higher update priority comes first, and ties are broken
	 * by smaller _y.
	 */
	private boolean compareUpdata(Actor a, Actor b) {
		if (a != null && b != null) {
			if (a.getUpdatePriority() < b.getUpdatePriority()) {
				return false;
			} else if (a.getUpdatePriority() > b.getUpdatePriority()) {
				return true;
			} else {
				return a._y < b._y ? true : false;
			}
		}
		return false;
	}

	/**
	 * In state 0 the order matters: shake offset, manual screen move, message box, script, actors,
	 * sector change, trigger areas, then the camera, which is skipped during manual screen move
	 * because keyMoveScreen sets the camera itself.
	 */
	public final void update() throws IOException {
		switch (_state) {
		case 0:
			updateCameraOffset();
			keyMoveScreen();
			if (_messageBox != null) {
				_messageBox.update();
			}
			updateScript();
			updateActors();
			updateSector();
			updateCaptors();
			if (!_isInCity) {
				SceneUI.getInstance().update();
				_focus.moveScreen();
			}

			// Scenario 56 advances to 60 once task 3 has all its kill and item requirements met.
			if (GameMainLogic._gameScenario == 56 && isFinishCurTask(3)) {
				GameMainLogic._gameScenario = 60;
			}

			if (!_openMoveSceen) {
				updateCamera();
			}

			sceneKeyHandle();
			break;
		case 1:
			updateBattleWin();
			break;
		case 2:
			updateBattleOver();
			break;
		case 4:
			updateCameraOffset();
			updateActors();
			updateSector();
			updateCamera();
			break;
		}
	}

	/**
	 * The script is paused while the area title is showing.
	 */
	public void updateScript() {
		if (_isChangetoNewScene) {
			return;
		}
		if (_parser != null) {
			_parser.exec();
		}
	}

	/**
	 * Also true when no script has been loaded yet.
	 */
	public boolean isScriptEnd() {
		if (_parser != null) {
			return _parser.isScriptEnd();
		}

		return true;
	}

	/**
	 * Only the trigger areas listed for the current sector are tested against the focus actor.
	 */
	private final void updateCaptors() throws IOException {
		if (_sectorCaptorId[_curSector] != null) {
			int k;
			for (k = 0; k < _sectorCaptorId[_curSector].length; k++) {
				checkCaptor(_sectorCaptorId[_curSector][k]);
			}
		}
	}

	/**
	 * True when every team-one tank (the first _tankOneTeamNum sorted entries) is in death state;
	 * a team of zero also gives true.
	 */
	public boolean isMainTeamOver() {
		int i;
		for (i = 0; i < _tankOneTeamNum; i++) {
			if (!_mainActor[i].isDeathState()) {
				break;
			}
		}
		if (i == _tankOneTeamNum) {
			return true;
		}
		return false;

	}

	/**
	 * True when no enemy tank has a row-0 flag above 0; zero enemies also gives true.
	 */
	public boolean isMainTeamWin() {
		int i;
		for (i = 0; i < _tankTwoTeamNum; i++) {
			if (_actorExistFlag[0][i + _tankOneTeamNum] > 0) {
				break;
			}
		}
		if (i == _tankTwoTeamNum) {
			return true;
		}
		return false;
	}

	/**
	 * On a win, advances _level and unlocks map flag _level - 5, except for flags 9, 17 and 25 and
	 * beyond. Certain level and scenario pairs jump straight to another level (state 9); the rest
	 * play sound 6 and show the win screen. For example, winning level 9 in scenario 35 makes
	 * _level 10 and changes to level 50.
	 */
	public void changeToWinOrFail() {

		if (isMainTeamWin()) {
			_frame = 0;
			_level++;
			if ((_level - 6 < 32) && (_level - 5 != 25) && (_level - 5 != 9) && (_level - 5 != 17)) {
				changeMapShow(_level - 5);
			}
			setFocusActor(_mainActor[0]);
			if ((_level == 10) && (GameMainLogic._gameScenario == 35)) {
				GameMainLogic._interface.changeLevel(50, -1, -1);

				changeState((byte) 9);
			} else if ((_level == 17) && (GameMainLogic._gameScenario == 80)) {
				GameMainLogic._interface.changeLevel(51, -1, -1);
				changeState((byte) 9);
			} else if ((_level == 30) && (GameMainLogic._gameScenario == 110)) {
				GameMainLogic._interface.changeLevel(52, -1, -1);
				changeState((byte) 9);
			} else if ((_level == 33) && (GameMainLogic._gameScenario == 150)) {
				GameMainLogic._interface.changeLevel(5, 2, 12);
				changeState((byte) 9);
			} else if ((_level == 38) && (GameMainLogic._gameScenario == 175)) {
				GameMainLogic._interface.changeLevel(38, -1, -1);
				changeState((byte) 9);
			} else if ((_level == 39) && (GameMainLogic._gameScenario == 180)) {
				GameMainLogic._interface.changeLevel(53, -1, -1);
				changeState((byte) 9);
			} else if ((_level == 14) && (GameMainLogic._gameScenario == 55)) {
				GameMainLogic._gameScenario = 56;
				RoleTeamData.getInstance().consumeTool(35, 1);
				Function.changeSoundState(6, -1);
				changeState((byte) 1);
			} else if ((_level == 14) || (_level == 22) || (_level == 30) || (_level == 38)) {
				Function.changeSoundState(6, -1);
				changeState((byte) 1);
			} else {
				Function.changeSoundState(6, -1);
				changeState((byte) 1);
			}
		} else {
			if (isMainTeamOver()) {
				_frame = 0;
				setFocusActor(_mainActor[0]);
				// 战斗失败
				_resultString = "Trò chơi thất bại, xác nhận đọc lưu trữ.";
				changeState((byte) 2);
			}
		}
	}

	/**
	 * 爆炸引起的输赢
	 */
	public final void updateBattleResult() {
		// 播完爆炸动画后才输赢
		Actor bomb = null;
		for (int i = 0; i < _activeInsts.length; i++) {
			if (_activeInsts[i] != null && _activeInsts[i]._type == 73) {
				bomb = _activeInsts[i];
				break;
			}
		}
		if (bomb != null) {
			if (bomb.isActionEnd()) {
				changeToWinOrFail();
			}
		} else {
			changeToWinOrFail();
		}
	}

	/**
	 * Sector index = row * sectors per map row + column. For example, a 960-pixel-wide map with
	 * 240x320 sectors and the camera at (500, 700) gives 4 * 2 + 2 = 10.
	 */
	public final void updateSector() {
		int cellX = _camx >> 10;
		int cellY = _camy >> 10;
		_bk.setPositionInMap(cellX, cellY);
		int res = ((_bk.getWidth() / _sectorWidth) * (cellY / _sectorHeight)) + (cellX / _sectorWidth);

		if (res == _curSector) {
			return;
		}
		int ia = 0;
		int ib = 0;
		int n = 0;
		// Merges the old and new sector lists. Ids only in the old list are deactivated, ids only
		// in the new one are queued, and shared ids stay untouched.
		while (true) {
			if (_sectorActorId[_curSector] != null && _sectorActorId[res] != null && ia < _sectorActorId[_curSector].length
					&& ib < _sectorActorId[res].length) {
				int a = _sectorActorId[_curSector][ia];
				int b = _sectorActorId[res][ib];
				if (a < b) {
					if (_activeInsts[a] != null) {
						_activeInsts[a].disActive();
					}
					ia++;
				} else if (a > b) {
					_newIds[n++] = _sectorActorId[res][ib++];
				} else {
					ia++;
					ib++;
				}
			} else {
				if (_sectorActorId[_curSector] != null) {
					//禁用相对窗口中的角色
					for (; ia < _sectorActorId[_curSector].length; ia++) {
						if (_activeInsts[_sectorActorId[_curSector][ia]] != null) {
							_activeInsts[_sectorActorId[_curSector][ia]].disActive();
						}
					}
				}
				if (_sectorActorId[res] != null) {
					// 启用相对窗口中的角色
					for (; ib < _sectorActorId[res].length; ib++) {
						// In the tail of the new list, id 0 is skipped.
						if (_sectorActorId[res][ib] != 0) {
							_newIds[n++] = _sectorActorId[res][ib];
						}
					}
				}
				break;
			}
		}
		for (int i = 0; i < n; i++) {
			fetchActorFromPool(-1, _newIds[i]);
		}

		_curSector = res;
	}

	public boolean isHitState(int bombState) {
		if (_bombState == bombState) {
			return true;
		}
		return false;
	}

	/**
	 * Returns at once during manual screen move, so actors freeze. Otherwise it packs the non-null
	 * slots into _insts, sorts them, and steps only the active ones before handling the turn
	 * phase.
	 */
	private final void updateActors() {
		if (_openMoveSceen) {
			return;
		} else {
			_activeNum = 0;
			for (int k = 0; k < _activeInsts.length; k++) {
				_insts[k] = null;
			}

			for (int i = 0; i < _activeInsts.length; i++) {
				if (_activeInsts[i] != null) {
					_insts[_activeNum++] = _activeInsts[i];
				}
			}
			sortUpdata(_insts, _activeNum);
			for (int j = 0; j < _activeNum; j++) {
				if (_insts[j]._active) {
					_insts[j].step();
					_insts[j].ai();
				}
			}

			switch (_bombState) {
			case 0:
				// While a tutorial is open the turn never ends on its own.
				if (getceneTeach()) {
					return;
				}
				// When the countdown runs out, a team-one tank's turn ends; the cast is done only
				// after _type is checked.
				if (SceneUI.getInstance().isCountDownZero()) {
					SceneUI.getInstance().closeCountDown();
					if (((MainActor) _focus)._type <= 2) {
						endBombing();
					}
				}
				// The turn also ends once the camera has settled, no script runs, and the tank
				// reports its tool use finished.
				if (endChangeFocus() && isScriptEnd() && _focus instanceof MainActor) {
					if (((MainActor) _focus).useTooleFinish()) {
						endBombing();
					}
				}
				break;
			case 1:
				if (isLockCamera()) {
					unlockCamera();
				}
				if (endChangeFocus()) {
					newTurn();
				}
				break;
			case 2:
				// During a tutorial or script, key 7 closes both tutorial parts and skips this
				// frame's result check.
				if ((getceneTeach()) || (!isScriptEnd())) {
					if (getPressKey() == 7) {
						closeSceneTeachOne();
						closeSceneTeachTwo();
						return;
					}
				}
				// In battle, the win/lose check runs unless Bomb.ISDEATH is set. sceneBombing
				// picks the next tank only if that check left _state at 0.
				if (!_isInCity) {
					if (!Bomb.ISDEATH) {
						updateBattleResult();
					}
					if (_state == 0) {
						sceneBombing();
					}
				}
				break;
			case 3:
				if (isLockCamera()) {
					unlockCamera();
				}
				// After the tool use finishes: in battle the turn ends; in the city the leader
				// regains focus and members 1 and 2 follow at 30 and 80 pixels, and the phase
				// returns to 0.
				if (endChangeFocus() && _focus instanceof MainActor && ((MainActor) _focus).useTooleFinish()) {
					if (!_isInCity) {
						endBombing();
					} else {
						setMainFocus();
						for (int i = 1; i < 3; i++) {
							if (RoleTeamData.getInstance().getExistFlag(i)) {
								for (int j = 0; j < _activeInsts.length; j++) {
									if (_activeInsts[j] != null && _activeInsts[j]._type == i) {
										MainActor mactor = (MainActor) _activeInsts[j];
										mactor.initInfo();
										if (mactor._type == 1) {
											mactor.changeToFollower(_focus, 30 << 10);
										} else if (mactor._type == 2) {
											mactor.changeToFollower(_focus, 80 << 10);
										}
									}
								}
							}
						}
						_bombState = 0;
					}
				}
				break;
			case 4:
				if (isLockCamera()) {
					unlockCamera();
				}
				if (endChangeFocus()) {
					if (_focus instanceof MainActor) {
						if (((MainActor) _focus).useTooleFinish()) {
							isAllEnd = false;
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Sets focus and turn phase together.
	 */
	public static void changeFocus(Actor act, byte turn) {
		_focus = act;
		_bombState = turn;
	}

	/**
	 * Resets bomb globals and picks the next tank. If that tank refuses focus, it recurses to try
	 * the next candidate. A tank that takes focus enters phase 1 and uses 40 fuel.
	 */
	private void sceneBombing() {

		Bomb.initGlobalData();
		int k = selectNextTank();
		if (k >= 0) {
			if (_mainActor[k].takeFocus()) {
				changeFocus(_mainActor[k], (byte) 1);
				((MainActor) _focus).consumeFuel(40);
			} else {
				sceneBombing();
			}
		}
	}

	//判断指定队伍是否行动过一遍
	//二个队伍

	public void isFinishOneTeam() {
		// Ends the round for each team separately: once every team-one tank has acted (row 2) or
		// is dead, their acted flags are cleared, and the same is done for team two.
		int i = 0;
		int k = 0;
		for (k = 0; k < _tankOneTeamNum; k++) {
			if (_actorExistFlag[2][k] == 1 || _mainActor[k].isDeathState()) {
				continue;
			} else
				break;
		}
		if (k == _tankOneTeamNum) {
			for (int ii = 0; ii < _tankOneTeamNum; ii++) {
				_actorExistFlag[2][ii] = 0;
			}
		}
		for (i = 0; i < _tankTwoTeamNum; i++) {
			if (_actorExistFlag[2][i + _tankOneTeamNum] == 1 || _actorExistFlag[0][i + _tankOneTeamNum] < 0) {
				continue;
			} else
				break;
		}
		if (i == _tankTwoTeamNum) {
			for (int ii = 0; ii < _tankTwoTeamNum; ii++) {
				_actorExistFlag[2][ii + _tankOneTeamNum] = 0;
			}
		}

	}

	/**
	 * Picks the first tank whose row-3 value equals getMaxValue's result and that has not acted.
	 * It must either have a row-0 flag other than -1 or be in death state. The tank's team is
	 * stored in _lastTeam, the tank is marked as acted, and its index is returned, or -1 when none
	 * qualifies.
	 */
	public int selectNextTank() {
		int i = 0;
		int tankTeamNum = -1;
		isFinishOneTeam();
		for (i = 0; i < _tankNum; i++) {
			if (_actorExistFlag[3][i] == getMaxValue(_actorExistFlag[3]) && _actorExistFlag[2][i] == 0 && _actorExistFlag[0][i] != -1) {
				tankTeamNum = i;
				_lastTeam = _actorExistFlag[1][i];
				break;
			} else
				if (_actorExistFlag[3][i] == getMaxValue(_actorExistFlag[3]) && _actorExistFlag[2][i] == 0 && _mainActor[i].isDeathState()) {
					tankTeamNum = i;
					_lastTeam = _actorExistFlag[1][i];
					break;
				}
		}
		if (tankTeamNum >= 0) {
			_actorExistFlag[2][tankTeamNum] = 1;
		}
		return tankTeamNum;
	}

	/**
	 * Collects t[i] for tanks that are present, have not acted, are alive and are not on
	 * _lastTeam, sorts the values in descending order and returns the largest. For example, values
	 * 3, 7 and 5 give 7; with no candidates it returns 0.
	 */
	public int getMaxValue(int[] t) {
		int i = 0;
		int k = 0;
		int result = 0;
		for (k = 0; k < _tankNum; k++) {
			if (_actorExistFlag[0][k] >= 0 && _actorExistFlag[2][k] <= 0 && _actorExistFlag[1][k] != _lastTeam && !_mainActor[k].isDeathState()) {
				result++;
			}
		}
		if (result <= 0) {
			return 0;
		} else {
			int[] s = new int[result];
			k = 0;
			for (i = 0; i < _tankNum; i++) {
				if (_actorExistFlag[0][i] >= 0 && _actorExistFlag[2][i] <= 0 && _actorExistFlag[1][i] != _lastTeam && !_mainActor[i].isDeathState()) {
					s[k] = t[i];
					k++;
				}
			}
			for (int i_l = 0; i_l < s.length; i_l++) {
				for (int j_l = 0; j_l < s.length - 1; j_l++) {
					if (s[j_l] < s[j_l + 1]) {
						int temp = s[j_l];
						s[j_l] = s[j_l + 1];
						s[j_l + 1] = temp;
					}
				}
			}
			return s[0];
		}
	}

	/**
	 * Loads "/res/<id>.s2n" and replaces the current parser. With safe > 0, a script already
	 * recorded in _scriptSave is skipped, and a new one is recorded before it runs.
	 */
	public void doScript(int id, int safe) {
		int scriptid = id;
		StringBuffer sb = new StringBuffer();
		sb.append("/res/");
		sb.append(scriptid);
		sb.append(".s2n");
		if (safe > 0 && findScriptStatusInDoc(scriptid)) {
			return;
		}
		if (safe > 0) {
			saveScriptStatusToDoc(scriptid);
		}
		_parser = null;
		_parser = new S2nParser(sb.toString(), -1, this, null);
		_parser.buildToTree();
	}

	protected void saveScriptStatusToDoc(int id) {
		// Stores the id low byte first in the first free slot. When all 40 slots are taken,
		// nothing is stored.
		for (int i = 0; i < _scriptSave.length; i += 2) {
			if (_scriptSave[i] == 0) {
				_scriptSave[i] = (byte) id;
				_scriptSave[i + 1] = (byte) (id >> 8);
				break;
			}
		}
	}

	protected boolean findScriptStatusInDoc(int id) {
		// Reads every slot with R.readInt and compares it with id.
		for (int i = 0; i < _scriptSave.length; i += 2) {
			if (R.readInt(_scriptSave, i, 2) == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Computes where the camera should go for the focus and clamps it inside the map. Outside the
	 * city the lower limit is 50 pixels further down. For example, a 640-pixel-tall map allows y
	 * up to 369 in battle and 319 in the city.
	 */
	public void calcTarget() {
		int w = 240;
		int h = 320;
		int mw = _bk.getWidth();
		int mh = _bk.getHeight();
		int py = _isInCity ? 0 : 50;
		_camDestx = _focus.getXDirLocation(w << 10);
		_camDesty = _focus.getYDirLocation(h << 10);
		int tx = _camDestx >> 10;
		int ty = _camDesty >> 10;
		// 有效性检查
		int tx2 = Math.max(Math.min(tx, mw - 240 - 1), 0);
		int ty2 = Math.max(Math.min(ty, mh - (320 - py) - 1), 0);
		_camDestx = tx2 << 10;
		_camDesty = ty2 << 10;
	}

	/**
	 * Called as an "has the camera arrived" test and updates the destination on each call. If the
	 * larger of the two distances is under 20 pixels, it snaps the camera to the destination and
	 * returns true. Otherwise it sets a velocity of 20 pixels on that axis, scaled down on the
	 * other. For example, dx 100 and dy 40 give vx 20 and vy 20*40/100 = 8 pixels.
	 */
	public boolean endChangeFocus() {
		calcTarget();
		int dx = Math.abs(_camDestx - _camx);
		int dy = Math.abs(_camDesty - _camy);
		if (dx > dy) {
			if (dx < (20 << 10)) {
				_camx = _camDestx;
				_camy = _camDesty;

				_camvy = 0;
				_camvx = 0;
				return true;
			}
			_camvx = _camDestx > _camx ? (20 << 10) : -(20 << 10);
			_camvy = 20 * dy / dx;
			_camvy <<= 10;
			if (_camDesty < _camy) {
				_camvy = -_camvy;
			}
		} else {
			if (dy < (20 << 10)) {
				_camx = _camDestx;
				_camy = _camDesty;

				_camvy = 0;
				_camvx = 0;
				return true;
			}
			_camvy = _camDesty > _camy ? (20 << 10) : -(20 << 10);
			_camvx = 20 * dx / dy;
			_camvx <<= 10;
			if (_camDestx < _camx) {
				_camvx = -_camvx;
			}
		}
		// Also reports arrival when the next step would pass the map's left or right edge.
		if ((_camvx > 0 && _camx + _camvx > _mapw) || (_camvx < 0 && _camx + _camvx < 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Starts a new turn with fresh wind in phase 0. During a tutorial, key 5 with a team tank
	 * focused closes the tutorial. Only team-one tanks (_type < 3) get the countdown.
	 */
	public void newTurn() {
		SceneUI.getInstance().changeWind();
		_bombState = 0;
		if (getceneTeach() || (!isScriptEnd())) {
			int key = getPressKey();
			if ((key == 5) && isMainActor(_focus)) {
				closeSceneTeachOne();
				closeSceneTeachTwo();
				_focus.changeToWait();
			}
		}

		if (_focus._type < 3) {
			SceneUI.getInstance().openCountDown();
		}
	}

	/**
	 * Takes the first inactive pooled actor of the type. Types 61 and above are placed only in
	 * slots from 30 upward, other types in any free slot. Returns null when the pool or the slots
	 * are exhausted.
	 */
	public static Actor fetchActorForBomb(int type) {
		Actor act = null;
		for (int k = 0; k < _actorPool[type].length; k++) {
			act = _actorPool[type][k];
			if (!act._active) {
				// 查找空位
				if (type >= 61) {
					for (int j = 30; j < _activeInsts.length; j++) {
						if (_activeInsts[j] == null) {
							_activeInsts[j] = act;
							_activeInsts[j].activate(_instance, j);
							return act;
						}
					}
				} else {
					for (int i = 0; i < _activeInsts.length; i++) {
						if (_activeInsts[i] == null) {
							_activeInsts[i] = act;
							_activeInsts[i].activate(_instance, i);
							return act;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Estimates ground slope around a point given in shifted units. For each of 13 columns in a
	 * 13x13 pixel box, it finds the topmost solid pixel, keeping the columns with the highest and
	 * the lowest such top. A drop of 3 pixels or less, or both tops in one column, counts as flat
	 * and returns 0.
	 */
	public int calcSlope(int x, int y, int w) {
		x >>= 10;
		y >>= 10;
		int c_x = 0;
		int cy_min = 12;
		int c_x2 = 0;
		int cy_ma = 0;
		for (int i = 0; i < 13; i++) {
			for (int j = 0; j < 13; j++) {
				if (isSolidPoint(null, x + (-6) + i, y + (-6) + j)) {
					if (j < cy_min) {
						cy_min = j;
						c_x = i;
					}
					if (j > cy_ma) {
						cy_ma = j;
						c_x2 = i;
					}
					break;
				}
			}
		}
		int xoffs = Math.abs(c_x - c_x2);
		if (xoffs == 0) {
			return 0;
		}
		int yoffs = Math.abs(cy_ma - cy_min);
		if (yoffs <= 3) {
			return 0;
		}
		// Rise over run shifted by 10. For example, an 8-pixel drop over 8 columns gives 1024. A
		// binary search over 0..80 then finds the argument whose Function.tan value matches it.
		int temp = (yoffs << 10) / (xoffs);
		int min_r = 0;
		int max_r = 80;
		while (min_r < max_r) {
			int mid = (min_r + max_r) / 2;
			int _tan = Function.tan(mid);
			if (temp == _tan) {
				min_r = mid;
				break;
			} else if (temp > _tan) {
				min_r = mid + 1;
			} else {
				max_r = mid - 1;
			}
		}
		// The sign depends on which side is higher and on whether w is zero.
		if (c_x < c_x2) {
			if (w != 0) {
				return 1 * min_r;
			}
			return -1 * min_r;
		}
		if (w != 0) {
			return -1 * min_r;
		}
		return 1 * min_r;
	}

	/**
	 * Scans column x from y1 toward y2 (exclusive) in steps of 2 pixels. The first solid point is
	 * written to ret[0] and ret[1].
	 */
	public boolean findSolidPoint(int x, int y1, int y2, int[] ret) {
		for (int y = y1; y < y2; y += 2) {
			if (isSolidPoint(null, x, y)) {
				ret[0] = x;
				ret[1] = y;
				return true;
			}
		}
		return false;
	}

	/**
	 * Each tile's mask holds one bit per pixel, in rows of tile width / 8 bytes, with the leftmost
	 * pixel in bit 0x80. For example, in a 24-pixel-wide tile the pixel (13, 2) is in byte 2*24/8
	 * + 1 = 7, shifted left 5 places. With no mask for the tile it returns false.
	 */
	public boolean isSolidPoint(byte[] mask, int x, int y) {
		if (mask == null) {
			mask = _bk.getPhys(x, y);
			if (mask == null) {
				return false;
			}
		}
		int mw = _bk.getTileWidth();
		int mh = _bk.getTileHeigth();
		x = x % mw;
		y = y % mh;

		int ablt = (y * mw) / 8;
		int afcb = x / 8;
		int abmb = x % 8;
		byte mask2 = mask[ablt + afcb];

		for (int i = 0; i < abmb; i++) {
			mask2 <<= 1;
		}

		if ((mask2 & 0x80) != 0) {
			return true;
		}

		return false;
	}

	public void endBombing() {
		_bombState = 2;
	}

	public static boolean isMainActor(Actor act) {
		switch (act._type) {
		case 0:
		case 1:
		case 2:
			return true;
		}
		return false;
	}

	/**
	 * Counts solid pixels in a vertical run of ns pixels starting at (x, y), stopping at the
	 * tile's bottom edge. Returns true when the count reaches st.
	 */
	public boolean isSolidArea(byte[] mask, int x, int y, int ns, int st) {
		if (mask == null) {
			mask = _bk.getPhys(x, y);
		}
		if (mask != null) {
			int mw = _bk.getTileWidth();
			int mh = _bk.getTileHeigth();
			x = x % mw;
			y = y % mh;
			int ablt = (y * mw) / 8;
			int afcb = x / 8;
			int abmb = x % 8;
			int s = 0;
			for (int i = 0; i < ns; i++) {
				if ((y + i) >= mh) {
					break;
				}
				int offs = ablt + (mw / 8) * i + afcb;
				byte d = (byte) ((mask[offs] << abmb) & 0x80);
				if (d != 0) {
					s++;
				}
			}
			if (s >= st) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Menu keys work only when no script runs, no scene UI is open, a team-one tank has focus,
	 * manual screen move is off and its AI is not closed. Confirm opens the scene menu (interface
	 * state 18), and cancel opens the function menu (state 19) with this scene in state 6.
	 */
	private void sceneKeyHandle() {
		if (isScriptEnd() && !(SceneUI.getInstance().isOpen()) && _focus._type <= 2 && !_openMoveSceen) {
			if (_focus._closeAI) {
				return;
			}
			if (KeyCode.isPressSystemConfirmSoftKey()) {
				_gic.changeState((byte) 0);
				GameMainLogic._interface.changeState((byte) 18);// 场景菜单
				GameMainLogic._interface.setInMenuState(true);
			}
			if (KeyCode.isPressSystemCancelSoftKey() && isIntoFuncMenu()) {
				_gic.changeState((byte) 0);
				GameMainLogic._interface.changeState((byte) 19);
				changeState((byte) 6);// 功能菜单
				GameMainLogic._interface.getGameUI().init(0);
			}
		}
	}

	/**
	 * 判断是否已经进入功能菜单
	 * @return
	 */
	private boolean isIntoFuncMenu() {
		// The cast below is reached only when _type is 2 or less. The camera must also be still
		// and the tank in its common state.
		if (_focus._type > 2) {
			return false;
		}
		MainActor mactor = (MainActor) _focus;
		if ((isCameraStop()) && (mactor.isCommonState()) && (_bombState != 3)) {// 3，功能菜单中选队伍过程中
			return true;
		}
		return false;
	}

	/**
	 * 画出菜单提示符号
	 * @param g
	 */
	private void sceneKeySign(Graphics g) {
		// The soft key hints appear only when no script runs and no scene UI is open.
		if (isScriptEnd() && !(SceneUI.getInstance().isOpen())) {
			Function.drawLeftRightKey(g, true, true);
		}
	}

	/**
	 * Levels 2 to 5 are the city; there is no battle UI or turn logic, and the camera may use the
	 * full screen height.
	 */
	private static void initCityFlag(int level) {
		switch (level) {
		case 2:
		case 3:
		case 4:
		case 5:
			_isInCity = true;
			break;
		default:
			_isInCity = false;
			break;
		}
	}

	/**
	 * One load step per call, so loading can be spread over frames; the caller repeats until true.
	 * The steps read the stream in file order, and the map must come before the sector tables
	 * because they use its size. If a step throws, the error is printed, false is returned and the
	 * stage counter is not advanced.
	 */
	public static boolean produceScene(GameMainLogic gic, byte level) {
		try {
			switch (produceProcess) {
			case 0:
				_instance = produceInstance(gic, level);
				initCityFlag(level);
				produceProcess = 1;
				break;
			case 1:
				_instance.loadSceneMap(_is);
				produceProcess = 2;
				break;
			case 2:
				_instance.loadSceneData(_is);
				produceProcess = 3;
				break;
			case 3:
				_instance.loadSceneCaptor(_is);
				produceProcess = 4;
				break;
			case 4:
				_instance.loadSceneActor(_is);
				produceProcess = 5;
				break;
			case 5:
				_instance.loadSectorCaptorId(_is);
				produceProcess = 6;
				break;
			case 6:
				_instance.loadSectorGlobalData(_is);
				produceProcess = 7;
				break;
			case 7:
				_instance.produceActorPool();
				produceProcess = 8;
				break;
			case 8:
				produceProcess = 0;
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Opens "/res/s<level>.xsc". If opening fails the error is only printed and _is keeps its
	 * previous value.
	 */
	private static Scene produceInstance(GameMainLogic gic, byte level) {
		Scene instance = Scene.getInstance();
		instance._gic = gic;
		_level = level;
		try {
			_is = R.openDataInputStream(new StringBuffer().append("/res/s").append(level).append(".xsc").toString(), -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return instance;
	}

	/**
	 * Reads the sector size, a flag byte, two more bytes only when that flag is 2, one more byte,
	 * and finally the map id used to load the background.
	 */
	private void loadSceneMap(DataInputStream dis) throws Exception {
		_sectorWidth = dis.readShort();
		_sectorHeight = dis.readShort();
		byte isCopy = R.readByte(dis);
		if (isCopy == 2) {
			dis.readByte(); // 备份地图
			dis.readByte(); // 是否二次使用，目前没用
		}
		dis.readByte(); // 地图是否共享
		byte mapId = dis.readByte();

		_bk = TiledBackground.load(_gic, mapId);
	}

	/**
	 * Reads the count of level-specific actor types, then a (type, pool size) pair for each.
	 */
	private void loadSceneData(DataInputStream dis) throws Exception {
		_types = dis.readByte();
		for (int i = 0; i < _types; i++) {
			_typesLoad[i][0] = dis.readByte();
			_typesLoad[i][1] = dis.readByte();
			if (_typesLoad[i][1] < 0) {
				_typesLoad[i][1] += 256;
			}
		}
	}

	/**
	 * Each record has a length byte; the record itself is that length plus 22 bytes, which include
	 * the fixed fields read by checkCaptor.
	 */
	private void loadSceneCaptor(DataInputStream dis) throws Exception {
		byte captor_num = dis.readByte();
		_captorInitData = new byte[captor_num][];
		_captorInstTriged = new boolean[captor_num];
		_captorInstCheckin = new boolean[captor_num];
		for (int i = 0; i < captor_num; i++) {
			int len = dis.readByte();
			len += 22;
			_captorInitData[i] = new byte[len];
			dis.readFully(_captorInitData[i]);
		}
	}

	/**
	 * Each static actor record is its length byte plus 7 bytes. The slot arrays get 50 extra
	 * entries for dynamic actors.
	 */
	private void loadSceneActor(DataInputStream dis) throws Exception {
		_staticActorNum = dis.readByte();
		_activeInsts = new Actor[_staticActorNum + 50];
		_insts = new Actor[_staticActorNum + 50];
		_actorInitData = new byte[_staticActorNum][];
		_actorInstInited = new boolean[_staticActorNum];
		for (int i = 0; i < _staticActorNum; i++) {
			int len = dis.readByte();
			len += 7;
			_actorInitData[i] = new byte[len];
			dis.readFully(_actorInitData[i]);
		}
	}

	/**
	 * Number of sectors = columns * rows. For example, a 960x640 map with 240x320 sectors gives 4
	 * * 2 = 8. Sectors with a zero length byte stay null.
	 */
	private void loadSectorCaptorId(DataInputStream dis) throws Exception {
		_curSector = 0;
		_sectorNum = (_bk.getWidth() / _sectorWidth) * (_bk.getHeight() / _sectorHeight);
		_sectorCaptorId = new byte[_sectorNum][];
		for (int i = 0; i < _sectorNum; i++) {
			byte len = dis.readByte();
			if (len > 0) {
				_sectorCaptorId[i] = new byte[len];
				dis.readFully(_sectorCaptorId[i]);
			}
		}
	}

	/**
	 * The global actor ids come first, then each sector's actor list. Its count is read with
	 * read(), so it is 0..255. This is the last stream step, so it closes the stream.
	 */
	private void loadSectorGlobalData(DataInputStream dis) throws Exception {
		_globalActorNum = dis.readByte();
		_globalActorId = new byte[_globalActorNum];
		dis.readFully(_globalActorId);
		_sectorActorId = new byte[_sectorNum][];
		for (int i = 0; i < _sectorNum; i++) {
			int actor_num = dis.read();
			if (actor_num > 0) {
				_sectorActorId[i] = new byte[actor_num];
				dis.readFully(_sectorActorId[i]);
			}
		}
		dis.close();
	}

	/**
	 * The shared bomb and effect pools are built first, then the level's types. createActorPool
	 * ignores a type that already has a pool, so the first size requested wins.
	 */
	public void produceActorPool() {
		int[][] global = { { 61, 20 }, { 70, 10 }, { 73, 8 }, { 97, 6 }, { 72, 1 }, { 75, 6 }, { 77, 2 }, { 78, 1 },
				{ 79, 5 }, };
		for (int i = 0; i < global.length; i++) {
			_resource.loadAvatar(global[i][0], 0);
			createActorPool(global[i][0], global[i][1]);
		}
		for (int i = 0; i < _types; i++) {
			_resource.loadAvatar(_typesLoad[i][0], _typesLoad[i][1]);
			createActorPool(_typesLoad[i][0], _typesLoad[i][1] & 0xff);
		}
	}

	/**
	 * Only ptr 2 does work, loading the bomb mask, and only it returns true.
	 */
	public static boolean loadGlobal(GameMainLogic gic, int ptr) {
		switch (ptr) {
		case 1:
			// 共享地图
			return false;
		case 2:
			TiledBackground.loadBombMask();
			return true;
		}
		return false;
	}

	/**
	 * A negative type is taken as 128..255. An existing pool is kept as is, so pools persist until
	 * dispose clears them.
	 */
	public static void createActorPool(int type, int num) {
		int t = type;
		if (t < 0) {
			t += 256;
		}
		if (_actorPool[t] != null) {
			return;
		}
		_actorPool[t] = new Actor[num];
		for (int i = 0; i < num; i++) {
			_actorPool[t][i] = Actor.createActor(t, _resource.getAvatation(t));
		}
	}

	/**
	 * Counts the MainActor slots into team one (_type < 3) and team two, then bubble-sorts
	 * _mainActor by _type so team one comes first. At most 7 tanks fit the table.
	 */
	public void initTeamInfo() {
		int i, j, k;
		_tankNum = 0;
		_tankOneTeamNum = 0;
		_tankTwoTeamNum = 0;
		for (i = 0; i < _actorExistFlag[0].length; i++) {
			_actorExistFlag[0][i] = 0;
			_actorExistFlag[2][i] = 0;
		}
		for (i = 0; i < _activeInsts.length; i++) {
			if (_activeInsts[i] instanceof MainActor) {
				if ((_activeInsts[i]._type < 3)) {
					_tankOneTeamNum++;
				} else {
					_tankTwoTeamNum++;
				}
				_mainActor[_tankNum] = (MainActor) _activeInsts[i];
				_tankNum++;
			}
		}
		for (j = 0; j < _tankNum; j++) {
			for (k = 0; k < _tankNum - 1; k++) {
				if (_mainActor[k]._type > _mainActor[k + 1]._type) {
					MainActor temp = _mainActor[k];
					_mainActor[k] = _mainActor[k + 1];
					_mainActor[k + 1] = temp;
				}
			}
		}
		// 排序完毕
		if (!_isInCity) {
			for (j = 0; j < _tankOneTeamNum; j++) {
				_mainActor[j].changeAction(0 | _mainActor[j]._flipFlag);
			}
		}
		for (j = 0; j < _tankNum; j++) {
			_actorExistFlag[0][j] = 1;
			_actorExistFlag[1][j] = (_mainActor[j]._type < 3) ? 0 : 1;
			_mainActor[j].initTeamIndex(j);
			_actorExistFlag[3][j] = _mainActor[j]._mainActorInfo[25];
		}
		// The leader starts as already acted and _lastTeam is 0, so the first getMaxValue looks
		// only at team-one tanks.
		_actorExistFlag[2][0] = 1;
		_lastTeam = 0;
	}

	/**
	 * First active MainActor with the given type, or null.
	 */
	public MainActor getMainActor(int _type) {
		int i;
		MainActor mactor = null;
		for (i = 0; i < _activeInsts.length; i++) {
			if (_activeInsts[i] instanceof MainActor && _activeInsts[i]._type == _type) {
				return mactor = (MainActor) _activeInsts[i];
			}
		}
		return mactor;
	}

	/**
	 * Focuses the first MainActor of the type, which may be null, and enters phase 3, where the
	 * result of a tool use is handled.
	 */
	public MainActor setHpForMainActor(int _type) {
		int i;
		MainActor mactor = null;
		for (i = 0; i < _activeInsts.length; i++) {
			if (_activeInsts[i] instanceof MainActor && _activeInsts[i]._type == _type) {
				mactor = (MainActor) _activeInsts[i];
				break;
			}
		}
		setFocusActor(mactor);
		_bombState = 3;
		return mactor;
	}

	/**
	 * Focuses the tank at the index and enters phase 4, where isAllEnd is cleared once its tool
	 * use finishes.
	 */
	public void setExpForMainActor(int index) {
		setFocusActor(_mainActor[index]);
		_bombState = 4;
	}

	/**
	 * Members 1 and 2, if present in the team data, follow the focus at 30 and 80 pixels. They
	 * take on the stored _nextAction only when no script is running.
	 */
	public void setFollow() {
		for (int i = 1; i < 3; i++) {
			if (RoleTeamData.getInstance().getExistFlag(i)) {
				for (int j = 0; j < _activeInsts.length; j++) {
					if (_activeInsts[j] != null && _activeInsts[j]._type == i) {
						MainActor mactor = (MainActor) _activeInsts[j];
						mactor.initInfo();
						if (mactor._type == 1) {
							mactor.changeToFollower(_focus, 30 << 10);
							if (isScriptEnd()) {
								mactor.changeAction(_nextAction);
							}
						} else if (mactor._type == 2) {
							mactor.changeToFollower(_focus, 80 << 10);
							if (isScriptEnd()) {
								mactor.changeAction(_nextAction);
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Like setFollow, but while a jump position is pending it first places each member beside the
	 * focus: type * 30 pixels to the right when the low byte of _nextAction is 1, otherwise to the
	 * left. For example, member 2 lands 60 pixels away.
	 */
	public void setFollowChangeLeve() {
		for (int i = 1; i < 3; i++) {
			if (RoleTeamData.getInstance().getExistFlag(i)) {
				for (int j = 0; j < _activeInsts.length; j++) {
					if (_activeInsts[j] != null && _activeInsts[j]._type == i) {
						MainActor mactor = (MainActor) _activeInsts[j];
						mactor.initInfo();
						if (isChangePos()) {
							if ((_nextAction & 0xff) == 1) {
								mactor._x = _focus._x + (mactor._type * 30 << 10);
							} else {
								mactor._x = _focus._x - (mactor._type * 30 << 10);
							}
							mactor._y = _focus._y;
						}
						if (mactor._type == 1) {
							mactor.changeToFollower(_focus, 30 << 10);
							if (isScriptEnd()) {
								mactor.changeAction(_nextAction);
							}
						} else if (mactor._type == 2) {
							mactor.changeToFollower(_focus, 80 << 10);
							if (isScriptEnd()) {
								mactor.changeAction(_nextAction);
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Gives focus to the first actor of type 0.
	 */
	public void setMainFocus() {
		for (int j = 0; j < _activeInsts.length; j++) {
			if (_activeInsts[j] != null && _activeInsts[j]._type == 0) {// 主角
				Scene.setFocusActor(_activeInsts[j]);
				break;
			}
		}
	}

	/**
	 * Order matters: global actors come first so the leader exists for focus and the camera.
	 * Followers are restored after a load, the camera is set before the current sector's actors
	 * are activated, and a pending jump position is applied before initTeamInfo reads the tanks.
	 */
	public final void startup() {
		for (int k = 0; k < _globalActorId.length; k++) {
			fetchActorFromPool(-1, _globalActorId[k]);
		}
		setMainFocus();
		if (!_isInCity) {
			for (int k = 0; k < _activeInsts.length; k++) {
				if (_activeInsts[k] != null) {
					if (_activeInsts[k]._type == 0 || _activeInsts[k]._type == 1 || _activeInsts[k]._type == 2) {
						if (_activeInsts[k].needDisActive()) {
							_activeInsts[k].disActive();
						}
					} else if (_activeInsts[k]._type == 39 && _level == 9 && GameMainLogic._gameScenario > 40) {
						_activeInsts[k].disActive();
					}
				}
			}
		}
		if (_isReadRMS) {
			_isReadRMS = false;
			setFollow();
		}
		int w = _bk.getWidth();
		int h = _bk.getHeight();
		initCamera(_focus, w, h);
		// 激活准备区域内的角色
		int cellX = _camx >> 10;
		int cellY = _camy >> 10;
		_bk.init();
		_bk.setPositionInMap(cellX, cellY);
		int cur_sector = ((_bk.getWidth() / _sectorWidth) * (cellY / _sectorHeight)) + (cellX / _sectorWidth);
		for (int t = 0; _sectorActorId[cur_sector] != null && t < _sectorActorId[cur_sector].length; t++) {
			fetchActorFromPool(-1, _sectorActorId[cur_sector][t]);
		}
		// 增加剧情切换地点
		setMainActorPos();

		initTeamInfo();
		initMiaoSha();
		initSceneName();
		SceneUI.getInstance().openCountDown();
		_focus.changeToWait();
		if (Scene._isNewGame) {
			((MainActor) _focus).fullHp();
			_isNewGame = false;
		}
		_bombState = 0;
		_state = 0;
		Function.changeSoundState(Function.getSceneSoundId(_level), -1);
	}

	/**
	 * Sets a 240x320 view at the focus, stores the map size in shifted units and clamps the camera
	 * to the map.
	 */
	public final void initCamera(Actor focus, int mw, int mh) { // 摄像头初始化
		_isLockedCamera = false;
		_camw = 240 << 10;
		_camh = 320 << 10;
		_camx = focus.getXDirLocation(_camw);
		_camy = focus.getYDirLocation(_camh);
		_camvy = 0;
		_camvx = 0;

		_mapw = mw << 10;
		_maph = mh << 10;
		validityCheckCamera(mw, mh);
	}

	//场景跳转滴点
	public void setMainActorPos() {
		// Places the focus at the centre of tile column _nextCol, on the bottom edge of tile row
		// _nextRow. For example, 16-pixel tiles give (5*16 + 8, 3*16 + 16) = (88, 64) for tile (5,
		// 3).
		if (isChangePos()) {
			int x = (_nextCol * _bk.tw) + (_bk.tw >> 1);
			int y = _nextRow * _bk.th + _bk.th;
			_focus._x = x << 10;
			_focus._y = y << 10;
			_camx = _focus.getXDirLocation(_camw);
			_camy = _focus.getYDirLocation(_camh);
			_focus.changeAction(_nextAction);
			setFocusActor(_focus);
			setFollowChangeLeve();
		}
	}

	/**
	 * Same clamp as calcTarget, applied to the current camera.
	 */
	private final void validityCheckCamera(int mw, int mh) {
		int cx = _camx >> 10;
		int cy = _camy >> 10;
		int _cy = _isInCity ? 0 : 50;
		int cx2 = Math.max(Math.min(cx, mw - 240 - 1), 0);
		int cy2 = Math.max(Math.min(cy, mh - (320 - _cy) - 1), 0);
		_camx = cx2 << 10;
		_camy = cy2 << 10;
	}

	/**
	 * 摄象机跟随
	 */
	public void updateCamera() {
		// Each frame the camera moves toward the locked point or the focus by at most 30 pixels
		// per axis and snaps when closer. For example, a target 100 pixels away takes three
		// 30-pixel steps and then a 10-pixel snap.
		int mw = getWidth();
		int mh = getHeight();
		int tx, ty;
		if (_isLockedCamera) {
			tx = _lockCameraXpos;
			ty = _lockCameraYpos;
		} else {
			tx = _focus.getXDirLocation(_camw);
			ty = _focus.getYDirLocation(_camh);
		}

		_preCamX = _camx;
		_preCamY = _camy;

		int maxvx, maxvy;
		_camvy = 0;
		_camvx = 0;

		// Both branches set the same 30-pixel limit.
		switch (_focus._type) {
		case 0: {
			maxvx = 30 << 10;
			maxvy = 30 << 10;
		}
			break;
		default: {
			maxvx = 30 << 10;
			maxvy = 30 << 10;
		}
		}
		if (_camx < tx) {
			if ((tx - _camx) > maxvx) {
				_camvx = maxvx;
			} else {
				_camx = tx;
			}
		} else if (_camx > tx) {
			if ((_camx - tx) > maxvx) {
				_camvx = -maxvx;
			} else {
				_camx = tx;
			}
		}
		if (_camy < ty) {
			if ((ty - _camy) > maxvy) {
				_camvy = maxvy;
			} else {
				_camy = ty;
			}
		} else if (_camy > ty) {
			if ((_camy - ty) > maxvy) {
				_camvy = -maxvy;
			} else {
				_camy = ty;
			}
		}

		_camx += _camvx;
		_camy += _camvy;
		validityCheckCamera(mw, mh);
	}

	/**
	 * The flag animation shows the tutorial key position. During manual screen move, the four
	 * arrows are drawn, with the one whose key is held highlighted.
	 */
	public void paintMoveScreen(Graphics g) {
		if (_openMoveFlag) {
			_effectAni.draw(g, _openFlagX, _openFlagY, _openFlagAction, _flightFram, 0);
			if (++_flightFram > _effectAni.getActFrmNum(_openFlagAction) - 1) {
				_flightFram = 0;
			}
		}
		if (_openMoveSceenFlag) {
			for (int i = 0; i < MOVE_SCEEN_DATA.length; i++) {
				if (KeyCode.getCurKey() == MOVE_SCEEN_DATA[i][2]) {
					_resource.getSptSet(81).draw(g, MOVE_SCEEN_DATA[i][0], MOVE_SCEEN_DATA[i][1], MOVE_SCEEN_ACTION[i][0], 0, 0);
				} else {
					_resource.getSptSet(81).draw(g, MOVE_SCEEN_DATA[i][0], MOVE_SCEEN_DATA[i][1], MOVE_SCEEN_ACTION[i][1], 0, 0);
				}
			}
			return;
		}
	}

	/**
	 * Keys 1, 2, 4 and 8 pan 8 pixels while manual move is on. Key 256 toggles the mode, except
	 * during a tutorial, where it toggles only when key 0 is the one the tutorial waits for. _camX
	 * and _camY hold whole pixels, while _camx and _camy hold shifted units.
	 */
	public void keyMoveScreen() {
		switch (KeyCode.getCurKey()) {
		case 1:
			if (_openMoveSceen) {
				_camX -= 8;
			}
			break;
		case 2:
			if (_openMoveSceen) {
				_camX += 8;
			}
			break;
		case 4:
			if (_openMoveSceen) {
				_camY -= 8;
			}
			break;
		case 8:
			if (_openMoveSceen) {
				_camY += 8;
			}
			break;
		case 256:
			if (!_openMoveSceen) {
				// The camera saved when entering the mode is restored when the tutorial version of
				// the mode closes.
				_bufferCamX = _camx;
				_bufferCamY = _camy;
			}
			_camX = _camx >> 10;
			_camY = _camy >> 10;
			if (getceneTeach()) {
				if (getPressKey() == 0) {
					_openMoveSceen = !_openMoveSceen;
					if (_openMoveSceen) {
						_openMoveFlag = false;
						_openMoveSceenFlag = true;
					}
					if (!_openMoveSceen) {
						_openMoveFlag = false;
						_openMoveSceenFlag = false;
						closeSceneTeachOne();
						closeSceneTeachTwo();
						setCamera(_bufferCamX, _bufferCamY);
						KeyCode.resetCurKey();
						return;
					}
				}
			} else if (isScriptEnd() && _focus._type <= 2 && endChangeFocus()) {
				_openMoveSceen = !_openMoveSceen;
				if (_openMoveSceen) {
					_openMoveSceenFlag = true;
				} else {
					_openMoveSceenFlag = false;
				}
			} else

				if (_openMoveSceen) {
					_openMoveSceen = !_openMoveSceen;
					if (_openMoveSceen) {
						_openMoveSceenFlag = true;
					} else {
						_openMoveSceenFlag = false;
					}
				}
			KeyCode.resetCurKey();
			break;
		default:
			break;
		}

		// Keeps the manual view inside the map, using the same 50-pixel allowance as calcTarget,
		// before writing it back in shifted units.
		int _py = _isInCity ? 0 : 50;
		if (_openMoveSceen) {
			_camX = Math.min(_camX, getWidth() - 240 - 1);
			_camX = Math.max(_camX, 0);
			_camY = Math.min(_camY, getHeight() - (320 - _py) - 1);
			_camY = Math.max(_camY, 0);
			_camX <<= 10;
			_camY <<= 10;
			Scene.setCamera(_camX, _camY);
			_camY >>= 10;
			_camX >>= 10;

			// Manual move ends by itself when the turn countdown runs out.
			if (SceneUI.getInstance().isCountDownZero()) {
				_openMoveSceen = false;
				_openMoveSceenFlag = false;
			}
		}
	}

	/**
	 * True when the last updateCamera left the camera where it started.
	 */
	public boolean isCameraStop() {
		if ((_preCamX == _camx) && (_preCamY == _camy)) {
			return true;
		}
		return false;
	}

	/**
	 * Drops the level's arrays and all actor pools, so the next level's load builds them again.
	 */
	public void dispose() {
		_bk.dispose(); // 销毁Background
		_bk = null;
		for (int i = 0; i < _activeInsts.length; i++) {
			_activeInsts[i] = null;
		}
		_activeInsts = null;
		for (int i = 0; i < _insts.length; i++) {
			_insts[i] = null;
		}
		_insts = null;
		// 销毁Actor池
		for (int i = 0; i < _actorPool.length; i++) {
			if (_actorPool[i] != null) {
				for (int j = 0; j < _actorPool[i].length; j++) {
					_actorPool[i][j] = null;
				}
				_actorPool[i] = null;
			}
		}
		for (int i = 0; i < _sectorCaptorId.length; i++) {
			_sectorCaptorId[i] = null;
		}
		_sectorCaptorId = null;// 销毁捕获器ID
		for (int i = 0; i < _sectorActorId.length; i++) {
			_sectorActorId[i] = null;
		}
		_sectorActorId = null;// 销毁角色ID
		for (int i = 0; i < _actorInitData.length; i++) {
			_actorInitData[i] = null;
		}
		_actorInitData = null;// 销毁角色初始数据
		for (int i = 0; i < _captorInitData.length; i++) {
			_captorInitData[i] = null;
		}
		_captorInitData = null;// 销毁捕获器初始数据
		_captorInstTriged = null;
		_actorInstInited = null;
		_globalActorId = null;
	}

	/**
	 * Frees a slot and marks its actor inactive, so the pool can reuse it.
	 */
	public final void disActiveInst(int i) {
		if (_activeInsts[i] == null) {
			return;
		}
		_activeInsts[i]._active = false;
		_activeInsts[i] = null;
	}

	/**
	 * Fires the area the first time the focus actor overlaps its rectangle.
	 */
	private final void checkCaptor(byte captorId) throws IOException {
		int x = R.readIntCaptor(_captorInitData[captorId], 14, 2);
		int y = R.readIntCaptor(_captorInitData[captorId], 16, 2);
		int w = R.readIntCaptor(_captorInitData[captorId], 18, 2);
		int h = R.readIntCaptor(_captorInitData[captorId], 20, 2);

		if (getFocusActor().collide(x, y, w, h)) {
			if (!_captorInstTriged[captorId]) {
				triggerCaptor(captorId);
			}
		}
	}

	/**
	 * The area is marked as fired before its type is handled. Type 1 runs the script whose id is
	 * at byte 22, but only if no script is running.
	 */
	public final void triggerCaptor(int captorId) throws IOException {
		int type;
		type = R.readIntCaptor(_captorInitData[captorId], 0, 1);
		_captorInstTriged[captorId] = true;

		switch (type) {
		case 1: {
			int s2nID = R.readIntCaptor(_captorInitData[captorId], 22, 1) & 0xff;
			if (isScriptEnd()) {
				doScript(s2nID, -1);
			}
		}
			break;
		}
	}

	/**
	 * With a negative type, the type comes from the static actor's init record. A negative index
	 * places the actor in the first free dynamic slot with empty init data. Otherwise it uses the
	 * actor's own slot, only if that slot is empty. Returns null when the pool has no inactive
	 * actor or no slot fits.
	 */
	public Actor fetchActorFromPool(int type, int index) {
		Actor act = null;
		if (type < 0) {
			type = _actorInitData[index][0];
		}
		int k;
		for (k = 0; k < _actorPool[type].length; k++) {
			act = _actorPool[type][k];
			if (!act._active) {
				break;
			}
		}
		if (k >= _actorPool[type].length) {
			return null;
		}
		if (index < 0) {
			// 全局动态分配
			for (int i = _staticActorNum; i < _activeInsts.length; i++) {
				if (_activeInsts[i] == null) {
					_activeInsts[i] = act;
					_activeInsts[i] = _activeInsts[i].activate(this, i);
					_activeInsts[i].init(0, 0, 0);
					return act;
				}
			}
		} else {
			// 静态对象
			if (_actorInstInited[index] || _activeInsts[index] != null) {
				return null;
			}
			_activeInsts[index] = act;
			_activeInsts[index] = _activeInsts[index].activate(this, index);
			_activeInsts[index].init(_actorInitData[index]);
			return act;
		}
		return null;
	}

	public static void setFocusActor(Actor focus) {
		_focus = focus;
	}

	public static void setCamera(int camx, int camy) {
		_camx = camx;
		_camy = camy;
	}

	public final Actor getFocusActor() {
		return _focus;
	}

	public final int getWidth() {
		return _bk.getWidth();
	}

	public final int getHeight() {
		return _bk.getHeight();
	}

	public final GameMainLogic getGameLogic() {
		return _gic;
	}

	/**
	 * Stores the target tile and the focus's current action, for setMainActorPos after the level
	 * change.
	 */
	public void changeNextScenePos(int x, int y) {
		_nextCol = x;
		_nextRow = y;
		_nextAction = _focus.getCurAction();
	}

	public void resetPos() {
		_nextCol = -1;
		_nextRow = -1;
		_nextAction = -1;
	}

	/**
	 * A pending jump exists when either coordinate is set.
	 */
	public boolean isChangePos() {
		if (_nextCol != -1 || _nextRow != -1) {
			return true;
		}
		return false;
	}

	public void changeState(byte next) {
		_state = next;
	}

	/**
	 * 锁定镜头中心
	 * @param xpos
	 * @param ypos
	 */
	public void lockCamera(int xpos, int ypos) {
		// Positions are in shifted units. updateCamera heads there instead of to the focus until
		// unlockCamera.
		_lockCameraXpos = xpos;
		_lockCameraYpos = ypos;
		_isLockedCamera = true;
	}

	public boolean isLockCamera() {
		return _isLockedCamera;
	}

	public void unlockCamera() {
		// Restores the standard 240x320 view size along with the unlock.
		_camw = 240 << 10;
		_camh = 320 << 10;
		_isLockedCamera = false;
	}

	/**
	 * True when the camera has reached the locked point after the same map clamp the camera itself
	 * gets, so locking near an edge still reports arrival.
	 */
	public final boolean isStableCamera(int mw, int mh) {
		int cx = _camx >> 10;
		int cy = _camy >> 10;
		int lcx = _lockCameraXpos >> 10;
		int lcy = _lockCameraYpos >> 10;

		int py = _isInCity ? 0 : 50;
		// 有效性检查
		int tx = Math.max(Math.min(lcx, mw - 240 - 1), 0);
		int ty = Math.max(Math.min(lcy, mh - (320 - py) - 1), 0);

		if ((cx == tx) && (cy == ty)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The shake runs for time frames with offsets of plus or minus range pixels.
	 */
	public void startUpShake(int range, int time) {
		_shakeRange = range;
		_shakeTime = time;
	}

	public void paintEffect(Graphics g) {
		if (Function.isDrawBlack()) {
			Function.drawBlack(g);
		}
		if (Function.isDrawFlash()) {
			Function.drawFlash(g);
		}
	}

	//清除场景震动
	public void clearShake() {
		_shakeTime = -1;
		_cameraOffsetX = 0;
		_cameraOffsetY = 0;
	}

	//场景震动
	public void updateCameraOffset() {
		if (_shakeTime >= 1073741823) {
			_shakeTime = -1;
		}
		if (_shakeTime >= 0) {
			switch (_shakeTime % 6) {
			case 0:
				_cameraOffsetX = -_shakeRange;
				_cameraOffsetY = -_shakeRange;
				break;
			case 1:
				_cameraOffsetX = _shakeRange;
				_cameraOffsetY = _shakeRange;
				break;
			case 2:
				_cameraOffsetX = 0;
				_cameraOffsetY = 0;
				break;
			case 3:
				_cameraOffsetX = _shakeRange;
				_cameraOffsetY = -_shakeRange;
				break;
			case 4:
				_cameraOffsetX = -_shakeRange;
				_cameraOffsetY = _shakeRange;
				break;
			case 5:
				_cameraOffsetX = 0;
				_cameraOffsetY = 0;
				break;
			}
			_shakeTime--;
		} else {
			clearShake();
		}
	}

	/**
	 * 弹出对话框
	 * @param name       名字
	 * @param sceneTxt   对话内容
	 * @param x			 对话框x坐标
	 * @param y			 对话框y坐标
	 */
	public final void setDialogInfo(String name, String sceneTxt, int x, int y) {
		// The message box calls back finishHandle when closed. The script steps wait for
		// _messageBox to become null.
		_messageBox = GameMessageBox.getInstance(this);
		_messageBox.initDialogStyle(x, y, name, sceneTxt);
	}

	/**
	 * 对话框回调函数
	 */
	public void resultHandle(int optionIdx) {
	}

	/**
	 * 对话框回调函数
	 * 取消
	 */
	public void cancelHandle() {
	}

	/**
	 * 开启特效动画
	 * @param avatarId
	 * @param x
	 * @param y
	 * @param action
	 */
	public void initPlayMovie(int avatarId, int x, int y, int action) {
		// Starts a one-shot effect animation. It shares _flightFram with the face and tutorial
		// flag animations.
		_effectAni = _resource.loadAvatar(avatarId, 1);
		_isPlayAni = true;
		_effectAniX = x;
		_effectAniY = y;
		_effectAniAction = action;
		_flightFram = 0;
	}

	/**
	 * 画特效动画
	 * @param g
	 */
	public void drawPlayMovie(Graphics g) {
		// Stops after the last frame but leaves _flightFram non-zero, which s2n_userDefined case 1
		// reads as finished.
		if (_isPlayAni) {
			_effectAni.draw(g, _effectAniX, _effectAniY, _effectAniAction, _flightFram, 0);
			if (++_flightFram > _effectAni.getActFrmNum(_effectAniAction) - 1) {
				_isPlayAni = false;
			}
		}
	}

	/**
	 *  公告
	 * @param str
	 */
	private void intStyleShowString(String str) {
		// Starts the full-screen rolling text; _rollEnd tells s2n_message when it is done.
		_contextString = str;
		_rollEnd = false;
		_rollStart = true;
		Function._speed = Function.C_WORD_H;
	}

	private void drawShowString(Graphics g) {
		if (_rollStart) {
			Function.drawBackGroud(g, 0, 0, 240, 320);
			if (Function.drawRollString(g, _contextString, 20, 106, 106, 0x37BFA7)) {
				_rollEnd = true;
				_rollStart = false;
			}
			updataShowString();
		}
	}

	private void updataShowString() {
		// Key 16 speeds the roll by 10 for each press.
		if (KeyCode.getCurKey() == 16) {
			Function._speed += 10;
			KeyCode.resetCurKey();
		}
	}

	/**
	 * Slot of the first active actor with the script id, or -1.
	 */
	public int getActorId(int id) {
		int res = -1;
		for (int k = 0; k < _activeInsts.length; k++) {
			if (_activeInsts[k] != null) {
				if (_activeInsts[k]._id == id) {
					return res = k;
				}
			}
		}
		return res;
	}

	//开启航点图
	public void changeMapShow(int level) {
		GameInterface._mapFlag[level] = true;
	}

	/**
	 * 销毁小标题
	 */
	public void finishHandle() {
		// Dialog close callback; clearing the box lets the waiting s2n step finish.
		_messageBox = null;
	}

	/**
	 * 角色移动
	 */
	public boolean s2n_moveActor(int id, int x, int y, int proc) {
		// Each s2n_ step is called every frame until it returns true. Many use _isScriptEnd as a
		// latch: set when the step starts its work, cleared when it reports done. Proc 0 starts a
		// walk on the first call and reports done once the actor arrives. Proc 1 puts the actor at
		// 10 tiles on each axis, for example (160, 160) pixels with 16-pixel tiles.
		int w = 10 * _bk.getTileWidth();
		int h = 10 * _bk.getTileHeigth();
		int maxx = w << 10;
		int maxy = h << 10;
		int actId = getActorId(id);
		if (actId == -1) {
			return false;
		}

		switch (proc) {
		case 0:
			if (!_activeInsts[actId]._isScriptEnd) {
				_activeInsts[actId]._isScriptEnd = true;
				_activeInsts[actId].lrWalk(x, y);
				return false;
			} else {
				if (_activeInsts[actId]._isScriptEnd && _activeInsts[actId].isArrivd()) {
					_activeInsts[actId]._isScriptEnd = false;
					if (_isInCity) {
						setFollow();
					}
					return true;
				} else {
					return false;
				}
			}
		case 1: {
			if (_activeInsts[actId] != null) {
				_activeInsts[actId]._x = maxx;
				_activeInsts[actId]._y = maxy;
			} else {
				return false;
			}
		}
			return true;
		default:
			return false;
		}
	}

	/**
	 * 角色执行某一个动作
	 * 支持单一图片循环以及多动作索引
	 * @param actorId
	 * @param movingActIndex
	 */
	public boolean s2n_actionActor(int actorId, int movingActIndex) {
		// Also records the new action for this level in ActorInfo, which save writes out, so the
		// action survives a reload.
		int actId = getActorId(actorId);
		if (actId == -1) {
			return false;
		} else {
			if (_activeInsts[actId] != null) {
				_activeInsts[actId].changeAction(movingActIndex);
				_activeInsts[actId].setActorInfo(movingActIndex, _activeInsts[actId]._x, _activeInsts[actId]._y);
				ActorInfo.recordSceneActorID(_activeInsts[actId]._id, _activeInsts[actId].getCurActorInfo(), getGameLogic().getLevel());
				return true;
			} else {
				return false;
			}
		}
	}

	public boolean s2n_ai(int ai, int param, int scope) {
		// Only scope 0 changes AI, for every active actor; any scope clears the current key.
		if (scope == 0) {
			// 设置全部角色AI
			for (int k = 0; k < _activeInsts.length; k++) {
				if (_activeInsts[k] != null) {
					_activeInsts[k].setAI(ai > 0);
				}
			}
		}
		KeyCode.resetCurKey();
		return true;
	}

	public boolean s2n_moveScreen(int flag, int col, int row) {
		int x, y;
		// Negative col and row lock the camera where it is. Otherwise the target is the tile's
		// corner. Done once the camera has arrived.
		if (col < 0 && row < 0) {
			x = _camx;
			y = _camy;
		} else {
			int w = col * _bk.getTileWidth();
			int h = row * _bk.getTileHeigth();
			x = w << 10;
			y = h << 10;
		}
		lockCamera(x, y);
		if (isStableCamera(_bk.getWidth(), _bk.getHeight())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Done once the camera has returned to the focus.
	 */
	public boolean s2n_unlockScreen() {
		unlockCamera();
		if (endChangeFocus()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean s2n_task(int taskid, int teamid, int teamCur, int teamNext, int flag) {
		RoleTeamData.getInstance().consumeTask(taskid, teamid);
		return true;
	}

	/**
	 * Type 101 opens the menu tutorial on one call and reports done on the next. Type 102 opens
	 * the scene tutorial and waits until closeSceneTeachOne sets _isScriptEnd. Any other type is
	 * an actor id: the dialog opens once the camera has reached the focus, 87 pixels above types
	 * 39 and 41 and 62 above others, and the step is done after the box closes.
	 */
	public boolean s2n_dialog(int type, String propic, String content) {
		// 条件判断
		int offset = 0;
		if (type == 101) {
			if (!_openTeach) {
				_openTeach = true;
				GameMainLogic._interface.getGameUI().teachingDialog(content);
				return false;
			} else {
				_openTeach = false;
				return true;
			}
		} else if (type == 102) {
			if ((_openSceneTeach) || (_isScriptEnd)) {
				if (_openSceneTeach && _isScriptEnd) {
					_openSceneTeach = false;
					_isScriptEnd = false;
					return true;
				}
				return false;
			}
			_openSceneTeach = true;
			SceneUI.getInstance().teachingDialog(content);
			return false;
		} else {
			int actId = getActorId(type);
			if (actId == -1) {
				return false;
			}
			if (_activeInsts[actId]._type == 39 || _activeInsts[actId]._type == 41) {
				offset = 87;
			} else {
				offset = 62;
			}
			if (isLockCamera()) {
				unlockCamera();
			}
			if (!_isScriptEnd && _messageBox == null && endChangeFocus()) {
				int x = _activeInsts[actId].getXSceen(_camx) >> 10;
				int y = Math.abs(_activeInsts[actId].getYSceen(_camy) >> 10) - offset;

				_isScriptEnd = true;
				setDialogInfo(propic, content, x, y);
			}
			if (_isScriptEnd && _messageBox == null) {
				_isScriptEnd = false;
				return true;
			} else {
				return false;
			}
		}
	}

	//无完成
	public boolean s2n_removeActor(int id, int mode) {
		return true;
	}

	//无完成
	public int s2n_makeActor(int type, int x, int y, int action, int data) {
		return 0;
	}

	//无完成
	public boolean s2n_makeGroupActor(int type, int x, int y, int action, int data) {
		return false;
	}

	/**
	 * Followers are set before the level changes, so they come along.
	 */
	public boolean s2n_passLevel(int level, int row, int col, int act) {
		setFollow();
		GameMainLogic._interface.changeLevel(level, row, col);
		return true;
	}

	/**
	 * Type 0 shows a single-page box and finishes when it is closed. Type 1 shows the rolling text
	 * and finishes when the roll ends.
	 */
	public boolean s2n_message(int type, int flag, String content) {
		switch (type) {
		case 0:
			if (_isScriptEnd || _messageBox != null) {
				if (_isScriptEnd && _messageBox == null) {
					_isScriptEnd = false;
					return true;
				}
				return false;
			}
			_isScriptEnd = true;
			_messageBox = GameMessageBox.getInstance(this);
			_messageBox.initSinglePageStyle(0, 0, content, 20);
			return false;
		case 1:
			if (_isScriptEnd || _rollEnd) {
				if (_isScriptEnd && _rollEnd) {
					_isScriptEnd = false;
					_rollEnd = false;
					return true;
				}
				return false;
			}
			_isScriptEnd = true;
			intStyleShowString(content);
			return false;
		}
		return false;
	}

	public boolean s2n_userDefined(int type, int param1, int param2, int param3, int param4) {
		switch (type) {
		case 0:
			GameMainLogic._gameScenario = param1;
			return true;
			//游戏性动画
		case 1:
			// Starts the movie on the first call. When drawPlayMovie has stopped it, the frame
			// counter is non-zero, so the next call resets it and reports done.
			if (_flightFram == 0 && !_isPlayAni) {
				initPlayMovie(param1, param2, param3, param4);
				return false;
			}
			if (_flightFram != 0 && !_isPlayAni) {
				_flightFram = 0;
				return true;
			}
			break;
		case 2:
			switch (param1) {
			//队伍加入
			case 0:
				RoleTeamData.getInstance().addMember(param2);
				if (_isInCity) {
					setFollow();
				}
				return true;
				//队伍移走
			case 1:
				RoleTeamData.getInstance().delMember(param2);
				return true;
			}
			return false;
		case 3:
			switch (param1) {
			//消耗道具
			case 0:
				RoleTeamData.getInstance().consumeTool(param2, param3);
				SceneUI.getInstance().toolMenuInfo();
				return true;
				//消耗装备
			case 1:
				RoleTeamData.getInstance().consumeEquip(param2, param3);
				return true;
				//消耗武器
			case 2:
				RoleTeamData.getInstance().consumeWeapon(param2, param3);
				return true;
				//消耗炸弹
			case 3:
				RoleTeamData.getInstance().consumeBomb(param2, param3);
				return true;
				//消耗任务
			case 4:
				// Besides consuming the task, each (kill id, count) pair from the task record is
				// added back to the kill record, or subtracted when param3 is 0 or less.
				int i_id = param2;
				RoleTeamData.getInstance().consumeTask(param2, param3);
				int[] item = GameDB.getGameDataBase().getData(6, i_id).getArrayItem(6);
				for (int j = 1; j < item.length; j += 2) {
					RoleTeamData.getInstance().consumeKill(item[j - 1], 0, (param3 > 0) ? item[j] : -item[j]);
				}
				return true;
			}
			return false;
		case 4:
			// The shop (case 4) and task (case 5) screens share _openShop, which closeGameUI sets
			// when the UI closes, so the next call reports done.
			if (!_openShop) {
				_gic.changeState((byte) 0);
				GameMainLogic._interface.changeState((byte) 19);
				GameMainLogic._interface.getGameUI().setShopKind(param1);
				GameMainLogic._interface.getGameUI().init(2);
				return false;
			} else {
				_openShop = false;
				return true;
			}
		case 5:
			if (!_openShop) {
				_gic.changeState((byte) 0);
				GameMainLogic._interface.changeState((byte) 19);
				GameMainLogic._interface.getGameUI().setTaskMan(param1);
				GameMainLogic._interface.getGameUI().init(1);
				return false;
			} else {
				_openShop = false;
				return true;
			}
		case 6:
			if (!_isScriptEnd && _messageBox == null) {
				_isScriptEnd = true;
				_messageBox = GameMessageBox.getInstance(this);
				_messageBox.initShopStyle(0, null);
			}
			if (_isScriptEnd && _messageBox == null) {
				_isScriptEnd = false;
				return true;
			}
			return false;
		case 7:
			switch (param1) {
			//恢复金钱
			case 0:
				RoleTeamData.getInstance().consumeMoney(param2);
				break;
			//恢复生命
			case 1:
				((MainActor) _focus).fullHp();
				break;
			}
			return true;
		case 8:
			changeMapShow(param1);
			return true;
		case 9:
			// Menu tutorial: opens on one call and reports done on the next.
			if (!_openTeach) {
				_gic.changeState((byte) 0);
				GameMainLogic._interface.changeState((byte) 19);
				GameMainLogic._interface.getGameUI().teaching(param1, param2, param3, param4);
				_openTeach = true;
				return false;
			} else {
				_openTeach = false;
				return true;
			}
		case 10:
			//关闭菜单教学
			GameMainLogic._interface.getGameUI().teachingExit();
			return true;
		case 11:
			// Key tutorial. It stops all AI and waits for the key in param1 with param2 as its
			// value. Keys 0 and 6 also show the flag at (210, 65) and (110, 260). Key 1 is only
			// recorded and the step finishes at once. The step ends after closeSceneTeachOne has
			// set _isScriptEnd.
			if ((_openSceneTeach) || (_isScriptEnd)) {
				if (_openSceneTeach && _isScriptEnd) {
					_openSceneTeach = false;
					_isScriptEnd = false;
					closeSceneTeachTwo();
					return true;
				} else {
					return false;
				}
			} else {
				//关闭AI
				if (param1 != 1) {
					_openSceneTeach = true;

					for (int k = 0; k < _activeInsts.length; k++) {
						if (_activeInsts[k] != null) {
							_activeInsts[k].setAI(false);
						}
					}
					setPressKey(param1, param2);
					if (param1 == 0) {
						initKeyPos(210, 65, 2);
					}
					if (param1 == 6) {
						initKeyPos(110, 260, 3);
					}
					return false;
				} else {
					setPressKey(param1, param2);
					return true;
				}
			}
		case 12:
			SceneUI.getInstance().teaching(param1, param2);
			return true;
		case 13:
			// Tool tutorial; it ends only when the focus tank is also back in its common state.
			if ((_openSceneTeach) || (_isScriptEnd)) {
				if (_openSceneTeach && _isScriptEnd && ((MainActor) _focus).isCommonState()) {
					_openSceneTeach = false;
					_isScriptEnd = false;
					closeSceneTeachTwo();
					return true;
				} else {
					return false;
				}
			} else {
				_openSceneTeach = true;
				SceneUI.getInstance().toolTeaching(param1);
				return false;
			}
		case 14:
			// Focus tutorial with AI stopped. On finishing, the black screen is switched off.
			if ((_openSceneTeach) || (_isScriptEnd)) {
				if (_openSceneTeach && _isScriptEnd) {
					_bk.operateBlackScreen(false);
					_openSceneTeach = false;
					closeSceneTeachTwo();
					_isScriptEnd = false;
					return true;
				} else {
					return false;
				}
			} else {
				_openSceneTeach = true;
				//关闭AI
				for (int k = 0; k < _activeInsts.length; k++) {
					if (_activeInsts[k] != null) {
						_activeInsts[k].setAI(false);
					}
				}

				((MainActor) _focus).teachinfo(param1, param2);
				return false;
			}
		case 15:
			//face
			if ((_openFace) || (_isScriptEnd)) {
				if (_openFace && _isScriptEnd) {
					_openFace = false;
					closeSceneTeachTwo();
					_isScriptEnd = false;
					return true;
				} else {
					return false;
				}
			} else {
				int actId = getActorId(param1);
				if (actId == -1) {
					return false;
				}
				_openFace = true;
				_openFaceX = _activeInsts[actId].getXSceen(_camx) >> 10;
				_openFaceY = _activeInsts[actId].getYSceen(_camy) >> 10;
				_openFaceId = param2;
				return false;
			}
		case 16:
			changeEquip(param1, param2, param3);
			return true;
		case 17:
			// Ending: shows a closing box, and after it closes, leaves to interface state 4 with
			// the pending jump cleared and the music for scene 0.
			if (!_isScriptEnd && _messageBox == null) {
				_isScriptEnd = true;
				_messageBox = GameMessageBox.getInstance(this);
				_messageBox.initSinglePageStyle(0, 0, "Kết thúc", 20);
				return false;
			}
			if (_isScriptEnd && _messageBox == null) {

				GameMainLogic._interface.setInMenuState(false);
				resetPos();
				getGameLogic().changeState((byte) 0);
				getGameLogic();
				GameMainLogic._interface.changeState((byte) 4);

				Function.changeSoundState(Function.getSceneSoundId(0), -1);
				_isScriptEnd = false;
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Shows the tutorial flag animation from avatar 81 at the given point.
	 */
	private void initKeyPos(int x, int y, int Action) {
		_openMoveFlag = true;

		_openFlagX = x;
		_openFlagY = y;
		_openFlagAction = Action;
		_effectAni = _resource.loadAvatar(81, 1);

	}

	/**
	 * Only slot kind 4 adds the value from getIntoEquip as one weapon.
	 */
	private void changeEquip(int index, int id1, int id2) {
		RoleTeamData pack = RoleTeamData.getInstance();
		int antc = RoleTeamData.getInstance().getRoleData(index).getIntoEquip(id1, id2);

		switch (id1) {
		case 4:
			pack.consumeWeapon(antc, 1);
			break;
		}
	}

	/**
	 * Script condition values: "0" is the scenario, "1" the task state after checkTaskState, and
	 * "2" is the completed task index when the state is 1, otherwise the stored task index.
	 */
	public int s2n_getIfLeftValue(String id, int params) {
		int res = 0;
		if (id.compareTo("0") == 0) {
			return res = GameMainLogic._gameScenario;
		}
		if (id.compareTo("1") == 0) {
			checkTaskState();
			return res = GameMainLogic._gameTaskState;
		}
		if (id.compareTo("2") == 0) {
			if (GameMainLogic._gameTaskState == 1) {
				return res = checkTaskIndex(params);
			} else {
				return res = GameMainLogic._gameTaskIndex;
			}
		}
		return res;
	}

	public boolean s2n_saveDoc(int id) {
		return false;
	}

	public boolean s2n_playSound(int id) {
		return true;
	}

	public boolean s2n_stopSound() {
		return true;
	}

	public boolean s2n_weather(int id) {
		return false;
	}

	public boolean s2n_screenEffect(int effectType, int param1, int param2, int param3) {
		// 0 turns the black screen on (param1 0) or off; 1 starts a flash; 2 shakes with range
		// param1 for param2 frames. Unknown types also return true.
		switch (effectType) {
		case 0:
			if (param1 == 0) {
				Function.openBlack();
			} else {
				Function.closeBlack();
			}
			return true;
		case 1:
			Function.initFlash(param1);
			return true;
		case 2:
			startUpShake(param1, param2);
			return true;
		}
		return true;
	}

	public boolean s2n_pressKey(int id) {
		return false;
	}

	/**
	 * Hands focus to the actor and finishes once the camera has reached it.
	 */
	public boolean s2n_setFocus(int id) {
		int actId = getActorId(id);
		if (actId == -1) {
			return false;
		}
		if (!_isScriptEnd && _activeInsts[actId] != null) {
			_isScriptEnd = true;
			_isLockedCamera = false;
			setFocusActor(_activeInsts[actId]);
		}
		if (_isScriptEnd && endChangeFocus()) {
			_isScriptEnd = false;
			return true;
		}
		return false;

	}

	public boolean s2n_get(int id, int type) {
		return false;
	}

	public Object s2n_getKeyValue(String id) {
		return null;
	}

	public void shopResultHandle(int n) {
	}

	/**
	 * Called when the shop, task or menu UI closes; lets the waiting step finish.
	 */
	public void closeGameUI() {
		_openShop = true;
	}

	/**
	 * Sets _isScriptEnd, which the waiting tutorial step reads as done, clears the awaited key and
	 * returns to turn phase 0.
	 */
	public void closeSceneTeachOne() {
		_isScriptEnd = true;
		_openMoveFlag = false;
		_pressKey = -1;
		_bombState = 0;

	}

	/**
	 * Turns AI back on for every active actor and puts the focus actor back to waiting.
	 */
	public void closeSceneTeachTwo() {

		for (int k = 0; k < _activeInsts.length; k++) {
			if (_activeInsts[k] != null) {
				_activeInsts[k].setAI(true);
			}
		}
		_focus.changeToWait();
	}

	public boolean getceneTeach() {
		return _openSceneTeach;
	}

	/**
	 * For key 1 the value is also written into the focus tank's info slot 2.
	 */
	public void setPressKey(int n, int m) {
		_pressKey = n;
		_moveValue = m;
		if (n == 1) {
			((MainActor) _focus)._mainActorInfo[2] = m;
		}
	}

	public int getMoveValue() {
		return _moveValue;
	}

	public int getPressKey() {
		return _pressKey;
	}

	/**
	 * Writes the team tanks' actions, the scenario as a short, every map flag and the team data,
	 * in the order load reads them; any failure becomes a RuntimeException.
	 */
	public final void save(DataOutputStream os) {
		try {
			for (int i = 0; i < _activeInsts.length; i++) {
				if (_activeInsts[i] == null) {
					continue;
				}
				if (_activeInsts[i]._type == 0 || _activeInsts[i]._type == 1 || _activeInsts[i]._type == 2) {
					_activeInsts[i].setActorInfo(_activeInsts[i]._curAction, _activeInsts[i]._x, _activeInsts[i]._y);
					ActorInfo.recordSceneActorID(_activeInsts[i]._id, _activeInsts[i].getCurActorInfo(), getGameLogic().getLevel());
				}
			}
			ActorInfo.saveActorAction(os);
			os.writeShort(GameMainLogic._gameScenario);

			for (int i = 0; i < GameInterface._mapFlag.length; i++) {
				os.writeBoolean(GameInterface._mapFlag[i]);
			}

			RoleTeamData.getInstance().save(os);

		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	public final void load(DataInputStream dis) {
		try {
			// Marks that a save was read, so startup restores the followers.
			_isReadRMS = true;
			ActorInfo.loadActorAction(dis);
			GameMainLogic._gameScenario = dis.readShort();
			for (int i = 0; i < GameInterface._mapFlag.length; i++) {
				GameInterface._mapFlag[i] = dis.readBoolean();
			}
			RoleTeamData.getInstance().load(dis);

		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Sets task state 1 when any task the current task giver offers and the player holds has every
	 * (kill id, count) and (item id, count) pair met. For example, the pair [4, 3] needs kill[4]
	 * >= 3. Otherwise it sets 0 if a task whose level is within the leader's level is not held
	 * yet, and 2 when all such tasks are held.
	 */
	private void checkTaskState() {
		GameDB gdb = GameDB.getGameDataBase();
		RoleTeamData rtd = RoleTeamData.getInstance();
		boolean[] taskPtn = rtd.getPackageExist(4);
		int[] taskList = gdb.getData(1, GameMainLogic._gameTaskMan).getArrayItem(12);
		for (int k = 0; k < taskList.length; k++) {
			if (taskPtn[taskList[k]]) {
				int[] effect = gdb.getData(6, taskList[k]).getArrayItem(6);
				int[] effect2 = gdb.getData(6, taskList[k]).getArrayItem(7);
				int[] kill = rtd.getPackageInfo(5);
				int[] tool = rtd.getPackageInfo(3);
				int i = 1;
				for (i = 1; i < effect.length; i += 2) {
					if (kill[effect[i - 1]] < effect[i]) {
						break;
					}
				}
				if (i >= effect.length) {
					for (i = 1; i < effect2.length; i += 2) {
						if (tool[effect2[i - 1]] < effect2[i]) {
							break;
						}
					}
					if (i < effect2.length) {
						continue;
					}
					GameMainLogic._gameTaskState = 1;
					return;
				}
			}
		}
		int level = rtd.getRoleData(0).getRoleInx()[1];
		for (int k = 0; k < taskList.length; k++) {
			if (gdb.getData(6, taskList[k]).getIntItem(4) > level) {
				continue;
			}
			if (!taskPtn[taskList[k]]) {
				GameMainLogic._gameTaskState = 0;
				return;
			}
		}
		GameMainLogic._gameTaskState = 2;
	}

	/**
	 * Returns index when that task is held and all its kill and item pairs are met, otherwise -1.
	 */
	private int checkTaskIndex(int index) {
		GameDB gdb = GameDB.getGameDataBase();
		RoleTeamData rtd = RoleTeamData.getInstance();
		boolean[] taskPtn = rtd.getPackageExist(4);
		if (!taskPtn[index]) {
			return -1;
		}
		int[] effect = gdb.getData(6, index).getArrayItem(6);
		int[] effect2 = gdb.getData(6, index).getArrayItem(7);
		int[] kill = rtd.getPackageInfo(5);
		int[] tool = rtd.getPackageInfo(3);
		int i = 1;
		for (i = 1; i < effect.length; i += 2) {
			if (kill[effect[i - 1]] < effect[i]) {
				index = -1;
				break;
			}
		}
		for (i = 1; i < effect2.length; i += 2) {
			if (tool[effect2[i - 1]] < effect2[i]) {
				index = -1;
				break;
			}
		}
		return index;
	}

	/**
	 * True only when checkTaskIndex confirms the task is held and complete.
	 */
	public boolean isFinishCurTask(int task) {
		if (checkTaskIndex(task) == task) {
			return true;
		}
		return false;
	}
}
