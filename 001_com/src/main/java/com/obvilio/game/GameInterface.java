/*
 * Drives the game's front-end screens as a per-frame state machine. paint dispatches on _state to
 * one handler per screen. Each handler draws its frame and, where the screen takes input, reads
 * the current key from the shared GameMainLogic and then clears it with resetCurKey. Startup runs
 * the title images, a one-frame global load, a sound prompt and a timed logo sequence, then
 * reaches the main menu. From the menu or the game, the code also drives the sound slider, paged
 * help and about text, a two-slot load/save page with a yes/no Menu, a city screen with camera
 * pan, sliding place menu and looping scenery, and a parameter entry page.
 */
package com.obvilio.game;

import com.obvilio.effect.FireFly;
import com.obvilio.engine.Animation;
import com.obvilio.engine.SptSet;
import com.obvilio.gameUtil.Menu;
import com.obvilio.gameUtil.MenuHandler;
import com.obvilio.gameUtil.MessageBox;
import com.obvilio.gameUtil.MessageBoxHandler;
import com.obvilio.other.ThingInterface;
import com.obvilio.util.Function;
import com.obvilio.util.StreamReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Contains all logical functions of menu module.
 */
public class GameInterface implements MessageBoxHandler, MenuHandler  {

	/**
	 * Constants for each state of the game.
	 */
	public static final int GAME_TITLE	= 0;
	/**
	 * State codes are not contiguous: 3, 12 and 13 are unused, and GAME_QQ is 202. paint only acts
	 * on states that have a case there. States such as GAME_LOAD_MENU_PNG, GAME_SOUND_SEL,
	 * GAME_MENU_WAIT, GAME_EFECT_DEMO and GAME_WAVE fall into its default branch and draw nothing.
	 */
	public static final int GAME_LOADGLOBAL = 1;
	public static final int GAME_LOGO = 15;
	public static final int GAME_MENU	= 2;
	public static final int GAME_LOADLEVEL = 4;
	public static final int GAME_CONFIRM_CLEAR_RECORD = 5;
	public static final int GAME_LOAD_MENU_PNG = 6;
	public static final int GAME_PASSLEVEL	= 7;
	public static final int GAME_OVER = 8;
	public static final int GAME_WIN = 9;
	public static final int GAME_HELP = 10;
	public static final int GAME_ABOUT = 11;
	public static final int GAME_SOUND_TIP = 14;
	public static final int GAME_SOUND_SEL = 16;
	public static final int GAME_EXIT_TIP = 17;
	public static final int GAME_PRESS_KEY = 18;
	public static final int GAME_MENU_WAIT = 19;
	public static final int GAME_SELECT_PARA = 20;
	public static final int GAME_CITY_INFO = 21;
	public static final int GAME_EFECT_DEMO = 22;
	public static final int GAME_WAVE = 23;
	public static final int GAME_SOUND = 24;
	public static final int GAME_LOAD = 25;
	public static final int GAME_EXIT_PART = 26;
	
	// The item selected in Game Menu.
	private int _menuItem;
	// The key press flag.
	private int _keyFlag;
	
	// This field is used for loading global data.
	private int _loadProcess;
	// The current state of the game menu.
	private int _state;
	// The previous state of the game menu.
	public int _preState;
	// The main-logic class of the mobile game instance.
	private GameMainLogic _mainLogic;
	
	/**
	 * Constants for menu items.
	 */
	public static final int MENU_NEWGAME = 0;
	/**
	 * These values index C_GAME_MENU_SPT_ID and are matched against _menuItem in
	 * menuConfirmHandle. Position 3 has no constant here and is handled there by a literal case.
	 */
	public static final int MENU_CONTINUE = 1;
	public static final int MENU_SOUND = 2;
	public static final int MENU_HELP = 4;
	public static final int MENU_ABOUT = 5;
	public static final int MENU_EXIT = 6;

	/**
	 * The constant for different sprite index to draw the corresponding menu
	 * item.
	 */
	private static final int[] C_GAME_MENU_SPT_ID = { 
		10, 11, 15, 24, 
		13, 14, 12
	};
	
	/**
	 * Two fields to record the execution time.
	 */
	private long _ctime;
	/**
	 * _stime is set when a title image first appears and _ctime holds the latest clock reading.
	 * gameTitle moves to its next stage once the two differ by more than 1700 ms.
	 */
	private long _stime;

	/**
	 * Contains some stand interface elements such as logo image, background
	 * image, menu image, etc.
	 */
	private static Image[] _image = new Image[5];

	/**
	 * Defines some logo images for mobile game's starting UI.
	 */
	public static Image[] _logoImages = new Image[8];

	/**
	 * Defines background images for mobile game's starting UI.
	 */
	public static Image[] _bkImage = new Image[5];

	/**
	 * Defines iamge index for logo, these images are loaded in the startup of
	 * the game for displaying some basic UI.
	 */
	public static final int IMAGE_INDEX_CITY_SUN = 0;
	public static final int IMAGE_INDEX_CITY_MOON = 1;
	public static final int IMAGE_INDEX_LOGO = 2;
	public static final int IMAGE_INDEX_TITLE = 3;
	public static final int IMAGE_INDEX_CG1 = 4;
	public static final int IMAGE_INDEX_CG2 = 5;
	public static final int IMAGE_INDEX_CG3 = 6;
	
	/**
	 * This flag used for displaying the detailed information of city properly
	 * when the first time of entering the city. This flag should assigned to
	 * true when start a new game.
	 */
	private static boolean[] _isFirstTime = new boolean[GameParameter.city_name.length];

	/**
	 * Shown by gameReturn. GAME_QQ is drawn by gameQQ, which menu entry 3 opens.
	 */
	public static final int GAME_RETURNMENU_TIP = 27;
	/** Ask the player if want to connect to QQ game. */
	public static final int GAME_QQ = 202;

	/**
	 * initSound sets all of these. _soundButtonX is the left edge of the slider track.
	 * _soundButtonOffsetX is the knob's distance along the track. _soundBarLen is the track width
	 * minus the knob width, so the knob can never pass the right end.
	 */
	private int _soundButtonX;
	private int _soundVolume;
	private int _soundButtonOffsetX;
	private int _soundBarLen;
	/**
	 * Volume moves in steps of 20 from 0 to 80, which gives four steps. That matches SOUND_UNIT,
	 * so one step moves the knob a quarter of _soundBarLen.
	 */
	private static final int MAX_SOUND = 80;
	/**
	 * Box for the scrolling sound description, set once in initSound.
	 */
	private int _descriptionX;
	private int _descriptionY;
	private int _descriptionH;
	private String[] title;
	public static final int SOUND_UNIT = 4;
	
	/**
	 * Filled by StreamReader.readTextFile for both help and about. The pager reads entries 0, 1, 3
	 * and 4. _next is the offset of the first unit shown and moves in steps of _info[1]. _text
	 * holds the loaded text.
	 */
	private static int[] _info = new int[5];
	private int _next;
	private String _text;
	
	private boolean _end;
	/**
	 * Set to 0 by resetExecuteProcess whenever a global or level load starts.
	 */
	public int _executeProcess;

	// The start loading (top) color.
	private static final int C_LOAD_TOP_COLOR = 0xFFFCB0;
	// The end loading (bottom) color.
	private static final int C_LOAD_BOTTOM_COLOR = 0xCD4400;
	// The width of process bar when loading.
	private static final int C_LOAD_PROCESS_W = 300;
	// The y value of process bar when loading.
	private static final int C_LOAD_PROCESS_Y = 205;
	// The loading drawing speed.
	private static final int C_LOAD_SPEED = 32;
	// The color of global information when loading.
	private static final int C_LOAD_GLOBAL_INFO_COLOR = 0xFFFCB0;
	/** Process for drawing logo. */
	private int _ticks = -1;
	/**
	 * _logoProcess is the logo sequence stage, from -2 to 7. It advances in gameLogoProcess when
	 * _ticks counts below zero. _curBk selects the _logoImages entry drawn behind the sequence; 0
	 * means plain black. _openAlpha switches the full-screen alpha overlay on.
	 */
	private int _logoProcess = 0;
	private int _curBk;
	private boolean _openAlpha;
	Actor[] actors = new Actor[7];
	/**
	 * Top-left corner at which drawBK draws the background image.
	 */
	private int _bkX;
	private int _bkY;
	/**
	 * Twenty shared slots for animated actors. _effectActorCount[i] counts how many frames slot i
	 * has been stepped. updateEffectActor frees the slot once that count reaches BIRD_FRAME_NUM.
	 */
	protected Actor[] _effectActor = new Actor[20];
	protected int[] _effectActorCount = new int[20];
	/**
	 * BIRD_FRAME_NUM is the number of frames a bird takes to reach its target in addEffectActor.
	 * It is also the lifetime of every effect actor in updateEffectActor. FLOW_FRAME_NUM divides
	 * the path for other animations.
	 */
	public static final int BIRD_FRAME_NUM = 70;
	public static final int FLOW_FRAME_NUM = 25;
	/**
	 * Anchors of the two game-over text columns, plus the reveal counter and its end value. All
	 * are set by initGameOverParameter.
	 */
	private int _overStrLX;
	private int _overStrLY;
	private int _overStrRX;
	private int _overStrRY;
	private int _strIndex;
	private int _maxIndex;

	/**
	 * Soft-key labels sit 10 px in from the screen side and 8 px up from the bottom of the 320x240
	 * screen.
	 */
	private static final int C_SOFT_KEY_SPACE_X = 10;
	private static final int C_SOFT_KEY_SPACE_Y = 8;
	
	/**
	 * Defines parameter information.
	 */
	public static final int GAME_INFO_BATTLE = 0;
	/**
	 * Row indices into _paraInfo and _paraValue. There are eight rows, 0 to 7.
	 */
	public static final int GAME_INFO_SCENE = 1;
	public static final int GAME_INFO_SCENE_ROLE = 2;
	public static final int GAME_INFO_BATTLE_ROLE = 3;
	public static final int GAME_INFO_BATTLE_SCENARIO = 4;
	public static final int GAME_INFO_MAIN_LEVEL = 5;
	public static final int GAME_INFO_MAIN_EXPERIENCE = 6;
	public static final int GAME_INFO_MAIN_MONEY = 7;
	private static String[] _paraInfo = { "怪物触发战斗", "场景切换", "场景中的主角控制",
			"战斗中主角控制", "剧情之修改", "主角等级", "主角经验", "人民币" };
	/**
	 * One typed value per _paraInfo row. needSetGamePara reports _openPramInfo. gameItemSelect
	 * clears _openPramInfo and sets _closePartInfo when every value is left at 0.
	 */
	public static int[] _paraValue;
	public static boolean _openPramInfo;
	public static boolean _closePartInfo;
	/**
	 * _infoItem is the highlighted row. _valueIndex decides whether the next digit replaces the
	 * value (1) or is appended to it (0). _infoX and _infoY position the rows.
	 */
	private int _infoItem;
	private int _valueIndex;
	private int _infoX;
	private int _infoY;
	/** City state. */
	public static final int CITY_MOVE_CAMERE = 0;
	/** City state. */
	public static final int CITY_DOWN_MENU = 1;
	/** City state. */
	public static final int CITY_COMMAND = 2;
	// The city process.
	public int cityProcess;
	/**
	 * City background for the current city, loaded by initCityParameter. It is dropped when the
	 * player leaves for the world scene.
	 */
	public Image _city;
	// The x position of city.
	public int _cityX;
	// The y position of down menu.
	public int _cityMenuYOffset;
	// The city index.
	public int _cityIndex;
	// The menu index of city.
	public int _curCityMenuIndex;
	// The frame index of city.
	public int _curCityFrameIndex;
	// The position name in current scene.
	public String _curCityPos;
	// The menu contains some scene names in current scene.
	public String[] _curCityMenu;
	// The position parameter data contains the scenario number, roles's x,y
	// position in scene.
	public int[][] _curCityData;
	// The message box used when click something in scene.
	public MessageBox _messageBox;
	/**
	 * Layer index passed to loadXpngImage for the city image: 0 for city 2 and -1 (no layer) for
	 * every other city.
	 */
	public int _panelIndex;

	/**
	 * Layout of the save-slot page. formatRmsPage computes these once from screen constants, and
	 * each slot row is offset by i * _drawH.
	 */
	private int _rmsPageTimeX;
	private int _rmsPageTimeY;
	private int _drawStartX;
	private int _drawStartY;
	private int _roleStartX;
	private int _roleStartY;
	private int _roleSpace;
	private int _drawH;

	/**
	 * This field used to record members in battle team for up to 2 different
	 * existing recording.
	 */
	private boolean[][] _roles;
	/**
	 * Per-slot data filled by initRmsPage: whether the slot holds a record, one actor per team
	 * member, and the animations those actors use.
	 */
	private boolean[] _existRms;
	private Actor[][] _roleActors;
	private Animation[][] _rolesAni;
	RoleTeamData _teamData;
	/**
	 * PAGE_BROWSE while the player picks a slot, PAGE_HANDLE while the yes/no Menu is open.
	 */
	private int _rmsPageState;
	// Page state flag.
	private static final int PAGE_BROWSE = 0;
	private static final int PAGE_HANDLE = 1;

	// Loading a saving game.
	private static final int LOAD_GAME = 0;
	// Saving a current game.
	private static final int SAVE_GAME = 1;

	/**
	 * Decides whether the slot page loads or saves. initGameLoad and initGameSave set it, and
	 * confirm and exit handling read it.
	 */
	private int _loadState = LOAD_GAME;
	/**
	 * The yes/no menu over the slot page. It is non-null only in PAGE_HANDLE, and updateForLoadUI
	 * routes the cancel key by testing it.
	 */
	Menu _menu;
	private String[] _title;
	// The index of current rms record when loading.
	private int _curRmsIndex = 0;

	/**
	 * The max number of records.
	 */
	private static final int MAX_RMS_NUM = 2;

	// This field is used for paint game time.
	private int[] _rmsGameTimeHour = new int[MAX_RMS_NUM];
	/**
	 * Play time of each slot, copied from Function when initRmsPage reads the slot.
	 */
	private int[] _rmsGameTimeMinut = new int[MAX_RMS_NUM];

	/**
	 * Frame counters, timers, velocities, accumulated offsets and zoom levels for the city
	 * scenery. resetAllcityEffect repeats these exact starting values, so any change here has to
	 * be made there too.
	 */
	private int _curFramBird = 0;
	private int _curFramBird2 = 3;
	private int _curFramBird3 = 0;
	private int _curFram1 = 0;
	private int _curFram2 = 0;
	private int _curFram3 = 0;
	private int _curFram5 = 0;
	private int _curFram7 = 0;
	private int _curFramBoat = 0;

	private int _time1 = 0;
	private int _time5 = 0;
	private int _timeBoat = 0;
	private int _timeBoat1 = 0;
	private int _v2 = -1;
	private int _v3 = -1;
	private int _v5 = 1;
	private int _flipX = 0;
	private int _flipX3 = 0x80000000;
	private int _flipX5 = 0;
	private int _tempDx2 = 0;
	private int _tempDx3 = 0;
	private int _tempDx5 = 0;
	private int _tempDxBoat = 0;
	private int _tempDyBoat = 0;
	private int _time3 = 0;
	private int _timeBird = 0;
	private int _timeBird1 = 0;
	private int _timeBird11 = 0;
	private int _zoomX1 = -1;
	private int _zoomX2 = 5;
	private int _zoomX3 = 0;
	private int _timeVx = 0;
	/**
	 * Start positions of the three birds in cityEffectBird. Birds 1 and 2 begin to the right of
	 * the 320 px screen, measured relative to _cityX.
	 */
	private int _birdX1 = 640;
	private int _birdY1 = 120;
	private int _birdX2 = 660;
	private int _birdY2 = 140;
	private int _birdX3 = 0;
	private int _birdY3 = 120;
	/**
	 * The boat moves one pixel per frame on each axis. Both signs flip together at each end of its
	 * path.
	 */
	private int _boatVx = -1;
	private int _boatVy = -1;
	private int _boatStat=0;
	
	private FireFly _ff;
	
	/**
	 * Starts at GAME_TITLE (0) with _loadProcess 0, so the first paint loads the logo images. The
	 * slot-page layout is computed here once because it depends only on constants.
	 */
	public GameInterface(GameMainLogic mainLogic) {
		_mainLogic = mainLogic;
		_loadProcess = 0;
		_state = 0;
		formatRmsPage();
	}
	
	/**
	 * Yes/no prompt for returning to the main menu. Confirm stops the sound and shows the menu.
	 * Cancel hands the main logic back to STATE_GAME_INFO_PANEL.
	 */
	private void gameReturn(Graphics g) {
		drawDefaultBackground(g);
		g.setColor(0xFAE535);
		g.drawRect(4, 4, 312, 232);
		g.setColor(0xD8F9CA);
		g.drawRect(5, 5, 310, 230);
		Function.draw3DString(g, "是否返回主菜单", 160, 120,
				Graphics.HCENTER | Graphics.TOP, 0xB54121, 0xFFFFFF);
		String left;
		String right;
		
		// Left --> yes, right --> no; it means the confirm selection exists.
		if (_mainLogic.getConfirmPos() == 0) {
			left = GameParameter.C_GAME_INFO[3];
			right = GameParameter.C_GAME_INFO[4];
		} else {
		// Left --> no, right --> yes; it mean the cancel selection exits.
			left = GameParameter.C_GAME_INFO[4];
			right = GameParameter.C_GAME_INFO[3];
		}
		
		// getConfirmPos decides which side each label is drawn on. The labels swap sides, but the
		// confirm and cancel keys keep their meaning.
		Function.draw3DString(g, left, 10, 240 - C_SOFT_KEY_SPACE_Y,
				Graphics.LEFT | Graphics.BOTTOM, 0x000000, 0xFFE931);
		Function.draw3DString(g, right, 320 - C_SOFT_KEY_SPACE_X, 240
				- C_SOFT_KEY_SPACE_Y, Graphics.RIGHT | Graphics.BOTTOM,
				0x000000, 0xFFE931);
		// After a handled key the touch display is restored and the key is cleared, so the next
		// frame does not act on the same press.
		boolean bKeyHandle = false;
		if (_mainLogic.isPressConfirmKey()) {
			Function.stopSound();
			changeToMenu();
			bKeyHandle = true;
		} else if (_mainLogic.isPressCancelKey()) {
			if (_state == GAME_EXIT_PART) {
				_mainLogic._state = GameMainLogic.STATE_GAME_INFO_PANEL;
			} else {
				_mainLogic._state = GameMainLogic.STATE_GAME_INFO_PANEL;
			}
			bKeyHandle = true;
		}
		
		if (bKeyHandle) {
			_mainLogic.setShowTouch();
			_mainLogic.resetCurKey();
		}
	}
	
	/**
	 * The main method of game interface level.
	 * 
	 * @param g
	 *            Graphics instance.
	 */
	public final void paint(Graphics g) {
		// Each call draws one frame of the current screen. A handler that changes _state takes
		// effect on the next call.
		switch (_state) {
		case GAME_TITLE:
			gameTitle(g);
			break;
		case GAME_LOGO:
			gameLogoProcess(g);
			break;
		case GAME_LOADGLOBAL:
			gameLoadGlobal(g);
			break;
		case GAME_MENU:
			gameMenu(g);
			break;
		case GAME_SOUND_TIP:
			gamePlaySoundTip(g);
			break;
		case GAME_SOUND:
			gameSound(g);
			break;
		case GAME_HELP:
			gameHelp(g);
			break;
		case GAME_ABOUT:
			gameAbout(g);
			break;
		case GAME_LOADLEVEL:
			gameLoading(g);
			break;
		case GAME_PASSLEVEL:
			gamePassLevel(g);
			break;
		case GAME_OVER:
			gameOver(g);
			break;
		case GAME_PRESS_KEY:
			gamePressKey(g);
			break;
		case GAME_EXIT_TIP:
		case GAME_EXIT_PART:
			gameExit(g);
			break;
		case GAME_CONFIRM_CLEAR_RECORD:
			gameConfirmClearRecord(g);
			break;
		case GAME_SELECT_PARA:
			gameItemSelect(g);
			break;
		case GAME_CITY_INFO:
			cityInterface(g);
			break;
		case GAME_LOAD:
			gameLoadUI(g);
			// The page is drawn first and input handled after it, so a key's effect appears on the
			// following frame.
			updateForLoadUI();
			break;
		case GAME_RETURNMENU_TIP:
			gameReturn(g);
			break;
		case GAME_QQ:
			gameQQ(g);
			break;
		case GAME_WIN:
			gameWin(g);
			break;
		default:
			break;
		}
	}

	
	/**
	 * Initializes the sound state.
	 */
	public void initSound() {
		// Centres the slider track (sprite 41) on the 320 px screen. The knob offset starts in
		// proportion to the current volume; for example, volume 40 puts the knob at half of
		// _soundBarLen.
		_soundButtonX = 320 / 2 - Function.PANEL.getSptWidth(41) / 2;
		_soundVolume = Function.getSoundValue();
		
		_soundBarLen = Function.PANEL.getSptWidth(41) - Function.PANEL.getSptWidth(3);
		_soundButtonOffsetX = _soundBarLen * _soundVolume / MAX_SOUND;
		
		_descriptionX = 32;
		_descriptionY = 177;
		// Height left below the description top with a 5 px margin: 240 - 177 - 5 = 58.
		_descriptionH = 240 - _descriptionY - 5;
		title = new String[] {"声音"};
	}
	
	private void gameSound(Graphics g) {
		Function.drawBK(g, false, true, false, "", "");
		Function.drawTitle(g, 0, title);
		Function.PANEL.draw(g, 320 / 2, 96, 41, Graphics.HCENTER | Graphics.TOP);
		Function.PANEL.draw(g, _soundButtonX + _soundButtonOffsetX, 103, 3,
				Graphics.LEFT | Graphics.TOP);
		
		g.setClip(0, 0, 320, 240);
		g.setColor(0x000000);
		Function.drawString(g, "开", 320 / 2
				+ Function.PANEL.getSptWidth(41) / 2 + 10, 96,
				Graphics.TOP | Graphics.LEFT);
		Function.drawString(g, "关", 320 / 2
				- Function.PANEL.getSptWidth(41) / 2 - 10, 96,
				Graphics.TOP | Graphics.RIGHT);
		Function.drawRollStrings(g, GameParameter.SOUND, _descriptionX,
				_descriptionY, Function.C_WORD_SPACE_Y, _descriptionH,
				Function.C_WORD_W, 0);
		g.setClip(0, 0, 320, 240);
		
		GameMainLogic mainLogic = GameMainLogic.getInstance();
		// The confirm key is ignored here. Cancel restores both this object's previous state and
		// the main logic's previous state, then returns before the slider keys are read, so the
		// soft item is not drawn on that frame.
		if (mainLogic.isPressConfirmKey()) {
			return;
		} else if (mainLogic.isPressCancelKey()) {
			_state = _preState;
			_mainLogic._state = _mainLogic._preState;
			mainLogic.resetCurKey();
			if (_state == GAME_MENU) {

			}
			return;
		}
		
		// The key is cleared right after it is read, so each press moves the slider exactly once.
		int keyCode = mainLogic.getCurKey();
		mainLogic.resetCurKey();
		
		switch (keyCode) {
		// Left.
		case GameMainLogic.KEY_LEFT:
			// Subtracts 20 per press. A result below 0 is clamped and the knob stays put, so at 0
			// the key changes nothing visible. Example: 40 becomes 20 and the knob moves left by
			// _soundBarLen / 4. The value is stored even when clamped.
			_soundVolume -= 20;
			if (_soundVolume < 0) {
				_soundVolume = 0;
			} else {
				_soundButtonOffsetX -= _soundBarLen / SOUND_UNIT;
			}
			Function.setSoundValue(_soundVolume);
			break;
		// Right.
		case GameMainLogic.KEY_RIGHT:
			// Adds 20 per press and clamps at MAX_SOUND (80). The knob only moves when the value
			// did not overflow, so the knob and the volume stay in step.
			_soundVolume += 20;
			if (_soundVolume > MAX_SOUND) {
				_soundVolume = MAX_SOUND;
			} else {
				_soundButtonOffsetX += _soundBarLen / SOUND_UNIT;
			}
			Function.setSoundValue(_soundVolume);
			break;
		default:
			break;
		}
		
		// Draw the soft item.
		Function.drawSoftItem(g, 61);
	}
	
	/**
	 * Changes the interface to main Menu.
	 */
	private final void changeToMenu() {
		_state = GAME_MENU;
	}
	
	/**
	 * Changes interface to city information.
	 * 
	 * @param city
	 *            City index.
	 */
	public final void changtoCity(int city) {
		// Switches the main logic to the city interface and sets sound state 2 before
		// initCityParameter loads the image and resets the menu.
		_mainLogic.changeToInterface(GAME_CITY_INFO);
		Function.changeSoundState(2, -1);
		initCityParameter(city);
	}
	
	/**
	 * The key is read before confirm handling and cleared afterwards. An up or down key from this
	 * frame is applied after menuConfirmHandle has run.
	 */
	private void gameMenu(Graphics g) {
		int keyCode = _mainLogic.getCurKey();
		
		drawDefaultBackground(g);
		drawBK(g);
		// The highlighted item is shown by drawing its own sprite. C_GAME_MENU_SPT_ID maps each of
		// the seven menu positions to a sprite index.
		int index = C_GAME_MENU_SPT_ID[_menuItem];
		// The sprite index used for the item height.
		int spIndex = 10;
		// Draw menu item.
		int dy = 192 + (Function._spt_125.getSptHeight(spIndex) - Function.C_WORD_H) / 2;
		Function._spt_125.draw(g, 160, dy, index, Graphics.TOP | Graphics.HCENTER);
		int centerY = dy + Function.C_WORD_H / 2;
		int offsetX = 30;

		// Up and down arrows are drawn 30 px either side of the centre line.
		Function.drawArrowUpDown(g, 160, centerY, offsetX, true, true);

		if (_keyFlag >= 10) {
			_keyFlag = 0;
		}
		// Handle the confirm key press event.
		if (GameMainLogic.getInstance().isPressConfirmKey()) {
			menuConfirmHandle(_menuItem);
		}
		_mainLogic.resetCurKey();
		
		// Up and down.
		switch (keyCode) {
		case GameMainLogic.KEY_UP:
			// The list wraps both ways over its seven entries: up from 0 goes to 6, and down from
			// 6 goes back to 0.
			_menuItem--;
			if (_menuItem < MENU_NEWGAME) {
				_menuItem = C_GAME_MENU_SPT_ID.length - 1;
			}
			break;
		case GameMainLogic.KEY_DOWN:
			_menuItem++;
			if (_menuItem > C_GAME_MENU_SPT_ID.length - 1) {
				_menuItem = MENU_NEWGAME;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Starts a new game.
	 */
	private final void startNewGame() {
		// Order matters. Game data and play time are reset before the team's goods load, and every
		// city is marked unvisited. startupLoadLevel then moves to GAME_LOADLEVEL before the scene
		// info is cleared and produced again.
		Function.resetGame();
		
		_mainLogic.resetGamePlayingTime();
		_mainLogic.startRecordGameTime();
		
		RoleTeamData roleTeam = RoleTeamData.getInstance();
		roleTeam.loadGood();
		resetIsFirstTime();
		startupLoadLevel();
		_mainLogic.clearSceneInfo();
		
		_mainLogic.produceSceneInfo();
	}
	
	/**
	 *Handles the menu item index.
	 *
	 * @param itemIndex
	 *            The selected menu item.
	 */
	private final void menuConfirmHandle(int itemIndex) {
		// New game asks first about clearing the record when one exists. Continue opens the slot
		// page in load mode. Sound, help and about store GAME_MENU in _preState, so their cancel
		// key comes back to this menu.
		switch (itemIndex) {
		// New game.
		case MENU_NEWGAME:
			if (Function.isExistRecord()) {
				_state = GameInterface.GAME_CONFIRM_CLEAR_RECORD;
				break;
			}
			startNewGame();
			break;
			
		// Continue game.
		case MENU_CONTINUE:
			changeState(GAME_LOAD);
			initGameLoad();
			break;
			
		// Switch sound state.
		case MENU_SOUND:
			_mainLogic.changeToInterface(GAME_SOUND);
			_preState = GAME_MENU;
			break;

		case 3:
			_state = GAME_QQ;
			break;
			
		// Show game help text.
		case MENU_HELP:
			_mainLogic.changeToInterface(GAME_HELP);
			_preState = GAME_MENU;
			initGameHelp();
			break;

		// Show game about text.
		case MENU_ABOUT:
			_mainLogic.changeToInterface(GAME_ABOUT);
			_preState = GAME_MENU;
			break;

		// Exit game.
		case MENU_EXIT:
			_state = GAME_EXIT_TIP;
			break;

		default:
			break;
		}
	}
	
	/**
	 * Draws the game title.
	 * 
	 * @param g
	 *            <code>Graphics</code> instance.
	 */
	public final void gameTitle(Graphics g) {
		// Runs one stage per frame, driven by _loadProcess. Stage 0 loads images and text. Stages
		// 1 and 2 each show one logo for more than 1700 ms. Stages 3 and 4 pass one frame each.
		// Stage 5 shows a message and starts the global load.
		if (_loadProcess == 0) {
			loadGameLogo();
			GameParameter.loadPlaceName();
			GameParameter.loadGameSctipt();
			_loadProcess++;
			// The timer starts after loading, so the time spent loading does not shorten the first
			// logo's display.
			_stime = System.currentTimeMillis();
		} else if (_loadProcess == 1) {
			g.setColor(0xff, 0x94, 0x00);
			g.fillRect(0, 0, 320, 240);
			// Vertically centred: the top is at (240 - image height) / 2.
			g.drawImage(_image[0], 160, (240 - _image[0].getHeight()) / 2,
					Graphics.HCENTER | Graphics.TOP);
			_ctime = System.currentTimeMillis();
			if (_ctime - _stime > 1700) {
				_loadProcess++;
				_stime = System.currentTimeMillis();
				// The image is released as soon as it has been shown long enough, since stage 2
				// never draws it again.
				_image[0] = null;

			}
		} else if (_loadProcess == 2) {
			Function.fillScreen(g, 0, 0, 320, 240, 0xFFFFFF);
			g.drawImage(_image[2], 160, (240 - _image[2].getHeight()) / 2,
					Graphics.HCENTER | Graphics.TOP);
			_ctime = System.currentTimeMillis();
			if (_ctime - _stime > 1700) {
				_loadProcess++;
				_stime = System.currentTimeMillis();
				// Both logo references are dropped before the later stages, which draw no images.
				_image[1] = null;
				_image[2] = null;
			}
		} else if (_loadProcess == 3) {
			_loadProcess++;
		} else if (_loadProcess == 4) {
			_loadProcess++;
		} else if (_loadProcess == 5) {
			Function.fillScreen(g, 0, 0, 320, 240, 0x000000);
			g.setColor(C_LOAD_GLOBAL_INFO_COLOR);
			Function.drawString(g, GameParameter.C_GAME_INFO[6], 160,
					240 - Function.C_WORD_H * 2, Graphics.BOTTOM
							| Graphics.HCENTER);
			// callEnterGame switches _state to GAME_LOADGLOBAL, so this stage is drawn only once.
			callEnterGame();
		}
	}
	
	private final void loadGameLogo() {
		_image[0] = StreamReader.loadPng("/res/logo.bin", 0);
		_image[2] = StreamReader.loadPng("/res/logo.bin", 2);
	}
	
	/**
	 *Loads game global data.
	 */
	private void loadGlobalData() {
		// Loads some common animations.
		_mainLogic.loadGlobalData();
		loadBkImageByte();
		initialize();
	}
	
	private void loadBkImageByte() {

	}
	
	/**
	 * Initializes the state of menu.
	 */
	private final void initialize() {
		_menuItem = MENU_NEWGAME;
		
		_state = GAME_SOUND_TIP;
	}
	
	/**
	 * Initializes the game help informations.
	 */
	public void initGameHelp() {
		// Help text is entry 0 of /res/string.bin. readTextFile also fills _info, which sizes the
		// pages.
		_text = StreamReader.readTextFile("/res/string.bin", 0, _info);
		_next = 0;
	}
	
	private final void gameHelp(Graphics g) {
		// Paged text viewer. Right moves forward one page, left moves back one page, and cancel
		// returns to the previous state.
		Function.drawBK(g, false, false, false, "", "");
		
		Function.drawTitle(g, 0, GameParameter.TITLE_HELP);
		if (_info[0] > _info[1]) {
			// Page number and page count. With _info[0] = 25 and _info[1] = 10, _next = 10 gives
			// "2/3", because the count rounds up. The indicator is drawn only when _info[0] is
			// larger than _info[1].
			int i = _next / _info[1] + 1;
			int j = (_info[0] + _info[1] - 1) / _info[1];
			StringBuffer sb = new StringBuffer().append(i).append("/").append(
					j);

			g.setClip(0, 0, 320, 240);
			g.setColor(0x000000);
			Function.drawString(g, sb.toString(), 160,
					240 - Function.C_WORD_H, Graphics.BOTTOM
							| Graphics.HCENTER);
		}

		g.setClip(0, 0, 320, 240);
		g.setColor(0x000000);

		boolean pageEnd = Function.drawHelpAboutString(g, _text, _next,
				_info[1], 160, _info[3], _info[4], Graphics.HCENTER
						| Graphics.TOP);

		int keyCode = _mainLogic.getCurKey();

		// Right advances only when drawHelpAboutString did not report the end of the text. Left
		// goes back only while _next is above 0, so _next never goes below the first page.
		if (keyCode == GameMainLogic.KEY_RIGHT) {
			if (!pageEnd) {
				_next += _info[1];
			}
			_mainLogic.resetCurKey();
		} else if (keyCode == GameMainLogic.KEY_LEFT) {
			if (_next > 0) {
				_next -= _info[1];
			}
			_mainLogic.resetCurKey();
		}

		// Restores this object's previous state and the main logic's previous state together,
		// matching the pair set when the page was opened.
		if (_mainLogic.isPressCancelKey()) {
			_state = _preState;
			_mainLogic._state = _mainLogic._preState;
			_mainLogic.resetCurKey();
		}
		
		// Draw the soft item.
		Function.drawSoftItem(g, 61);
	}
	
	/**
	 * Initializes the game about information.
	 */
	public void initGameAbout() {
		// About text is entry 1 of the same file. The pager below matches gameHelp except for the
		// title.
		_text = StreamReader.readTextFile("/res/string.bin", 1, _info);
		_next = 0;
	}

	private final void gameAbout(Graphics g) {
		Function.drawBK(g, false, false, false, "", "");

		Function.drawTitle(g, 0, GameParameter.TITLE_ABOUT);

		if (_info[0] > _info[1]) {
			int i = _next / _info[1] + 1;
			int j = (_info[0] + _info[1] - 1) / _info[1];
			StringBuffer sb = new StringBuffer().append(i).append("/").append(
					j);

			g.setClip(0, 0, 320, 240);
			g.setColor(0x000000);
			Function.drawString(g, sb.toString(), 160,
					240 - Function.C_WORD_H, Graphics.BOTTOM
							| Graphics.HCENTER);
		}

		g.setClip(0, 0, 320, 240);
		g.setColor(0x000000);

		boolean pageEnd = Function.drawHelpAboutString(g, _text, _next,
				_info[1], 160, _info[3], _info[4], Graphics.HCENTER
						| Graphics.TOP);

		int keyCode = _mainLogic.getCurKey();

		if (keyCode == GameMainLogic.KEY_RIGHT) {
			if (!pageEnd) {
				_next += _info[1];
			}
			_mainLogic.resetCurKey();
		} else if (keyCode == GameMainLogic.KEY_LEFT) {
			if (_next > 0) {
				_next -= _info[1];
			}
			_mainLogic.resetCurKey();
		}

		if (_mainLogic.isPressCancelKey()) {
			_state = _preState;
			_mainLogic._state = _mainLogic._preState;
			_mainLogic.resetCurKey();
		}

		// Draw the soft item.
		Function.drawSoftItem(g, 61);
	}

	/**
	 * Sets the execution process for loading.
	 */
	private final void resetExecuteProcess() {
		_executeProcess = 0;
	}
	
	/**
	 * Loads the game global data.
	 *
	 * @param g
	 *            Graphics instance.
	 */
	private void gameLoadGlobal(Graphics g) {
		// Loads everything within one frame. initialize, at the end of loadGlobalData, moves on to
		// GAME_SOUND_TIP, so this state is not painted again.
		loadGlobalData();
	}
	
	/**
	 * Loads game level related data.
	 * 
	 * @param g
	 *            <code>Graphics</code> instance.
	 */
	private void gameLoading(Graphics g) {
		// Only the bottom band is cleared (y 170 to 240, 70 px high). The main logic loads level
		// data and then draws its own progress.
		int left_h = 70;
		Function.fillScreen(g, 0, 240 - left_h, 320, left_h, 0x000000);

		_mainLogic.loadLevelData(g);

		drawLoadProcess(g);
	}
	
	/**
	 * The method to draw current loading process.
	 * 
	 * @param g
	 *            <code>Graphics</code> instance.
	 */
	private final void drawProcess(Graphics g) {
		int x = 10 + 1;
		int y = C_LOAD_PROCESS_Y;
		
		int w = C_LOAD_PROCESS_W;
		_executeProcess = Math.min(w, _executeProcess + w);
		
		g.setColor(C_LOAD_TOP_COLOR);
		g.drawLine(x, y + 1, x + _executeProcess, y + 1);
		g.drawLine(x, y + 1 + 2, x + _executeProcess, y + 1 + 2);
		g.setColor(C_LOAD_BOTTOM_COLOR);
		g.drawLine(x, y + 1 + 1, x + _executeProcess, y + 1 + 1);
	}
	
	/**
	 * The method to draw current loading process.
	 * 
	 * @param g
	 *            <code>Graphics</code> instance.
	 */
	private final void drawLoadProcess(Graphics g) {
		_mainLogic.drawLoadProcess(g);
	}
	
	/**
	 * Resets the clip for the loading background.
	 * 
	 * @param g
	 *            Graphics instance.
	 */
	private final void drawInfoBk(Graphics g) {
		g.setClip(0, 0, 320, 240);
	}
	
	/**
	 * Changes the interface to the logo sequence.
	 */
	private final void changeToLogo() {
		_state = GAME_LOGO;
		initLogoParam();
	}
	
	/**
	 * Initializes the relative parameter information of logo driver.
	 */
	private void initLogoParam() {
		// Setting _logoProcess to -2 with _ticks at 0 makes the first logo frame go straight to
		// stage -1. The g1 and g2 images fill _logoImages slots 2 and 3, which _curBk later
		// selects.
		_logoProcess = -2;
		_ticks = 0;
		initRoLeParam();
		_logoImages[2] = StreamReader.loadPng("/res/g1.png");
		_logoImages[3] = StreamReader.loadPng("/res/g2.png");
		Function.changeSoundState(0, -1);
	}
	
	private void initPoem() {
		// Creates the message box in poem style. drawBK draws it on every frame until disPoems
		// removes it.
		_messageBox = MessageBox.getInstance(this);
		_messageBox.initPoemsStyle(Function.poemIds);
	}
	
	private void initRoLeParam() {
		Animation.load(105, 2);
	}
	
	private final void gameLogoKey(Graphics g) {
		// The right soft key skips the sequence: it jumps to stage 7 with background 3 centred,
		// and removes all actors and the poem. It loads g2 again if its reference is gone, because
		// _bkX needs that image's width.
		switch (_mainLogic.getCurKey()) {
		case GameMainLogic.KEY_SOFT_RIGHT:
			// Skip the logo sequence.
			if (_logoImages[3] == null) {
				_logoImages[3] = StreamReader.loadPng("/res/g2.png");
			}
			_logoProcess = 7;
			_openAlpha = false;
			_curBk = 3;
			_mainLogic.resetCurKey();
			_bkY =  25;
			_bkX = (320 - _logoImages[3].getWidth()) >> 1;
			disEffectActor();
			disPoems();
			break;
		}
	}
	
	private final void drawPoems(Graphics g) {
		if (_messageBox != null) {
			_messageBox.draw(g);
		}
	}
	
	private final void disPoems() {
		if (_messageBox != null) {
			_messageBox.dispose();
			_messageBox = null;
		}
	}
	
	private final void gameLogoProcess(Graphics g) {
		// _ticks counts down once per frame. When it falls below zero, the stage advances and
		// _ticks is reloaded. Stage -1 fades in over 20 frames with alpha values 95 down to 0.
		// Stage 0 adds the first bird and waits 30 frames. Stage 1 starts the poem and a second
		// bird for 75 frames. Stages 2 and 3 add looping birds. Stage 4 raises a white overlay
		// over 50 frames, stage 5 finishes it, stage 6 fades background 3 in, and stage 7 opens
		// the menu.
		drawBK(g);
		switch (_logoProcess) {
		case -2:
			_ticks--;
			if (_ticks < 0) {
				_logoProcess = -1;
				_curBk = 2;
				_ticks = 20;
				_openAlpha = true;
				Function.initAlphaArray(0, _ticks * 5);
			}
			break;
		case -1:
			_ticks--;
			if (_ticks < 0) {
				addBird(0, false);
				_openAlpha = false;
				_ticks = 30;
				_logoProcess = 0;
			} else {
				Function.initAlphaArray(0, _ticks * 5);
			}
			break;
		case 0:
			_ticks--;
			if (_ticks < 0) {
				initPoem();
				addBird(1, false);
				_ticks = 75;
				_logoProcess = 1;
			} else if (_bkX < 0 && _bkY < 0) {
				_bkX++;
				_bkY++;
			}
			break;
		case 1:
			_ticks--;
			if (_ticks < 0) {
				addBird(2, true);
				_logoProcess = 2;
				_ticks = 20;
			} else if (_bkX < 0 && _bkY < 0) {
				_bkX++;
				_bkY++;
			}
			break;
		case 2:
			_ticks--;
			if (_ticks < 0) {
				_logoProcess = 3;
				addBird(3, true);
				_ticks = 30;
			}
			break;
		case 3:
			_ticks--;
			if (_ticks < 0) {
				_logoProcess = 4;
				_openAlpha = true;
				_ticks = 50;
			}
			break;
		case 4:
			_ticks--;
			if (_ticks < 0) {
				_logoProcess = 5;
				_ticks = 2;
			} else {
				// The poem is removed partway through the white fade, when 20 ticks remain.
				if (_ticks == 20) {
					disPoems();
				}
				// As _ticks counts from 49 down to 0, the white overlay value rises from 2 to 100.
				Function.initAlphaArray(0xffffff, 100 - _ticks * 2);
			}
			break;
		case 5:
			_ticks--;
			// Starting from _ticks 2, this stage runs two frames with values 85 and 100, then
			// switches to background 3 on the third frame.
			if (_ticks < 0) {
				_bkY = 25;
				// Centres g2 horizontally, 25 px from the top.
				_bkX = (320 - _logoImages[3].getWidth()) >> 1;
				_curBk = 3;
				_logoProcess = 6;
				_ticks = 20;
			} else {
				Function.initAlphaArray(0, 100 - _ticks * 15);
			}
			break;
		case 6:
			_ticks--;
			if (_ticks < 0) {
				_logoProcess = 7;
				_openAlpha = false;
			} else {
				Function.initAlphaArray(0, _ticks * 5);
			}
			break;
		case 7:
			// Releases background 2 before leaving, since the menu uses only background 3.
			_logoImages[2] = null;
			_state = GAME_MENU;
			break;
		}
	}
	
	private final void addBird(int index, boolean loop) {
		// Animation 126 is loaded first because addEffectActor fetches it with
		// Animation.getAnimation. Positions use <<10 fixed point. For bird 0, the path from
		// (240,270) to (-13,170) gives vx = -259072 / 70 = -3701 and vy = -102400 / 70 = -1462 per
		// frame, about -3.6 px and -1.4 px.
		Animation.load(126, 2);
		int dx;
		int dy;
		switch (index) {
		case 0:
			dx = 240 << 10;
			dy = 270 << 10;
			addEffectActor(126, dx, dy, -13 << 10, 170 << 10, 0, loop);
			break;
			
		case 1:
			dx = 300 << 10;
			dy = 250 << 10;
			addEffectActor(126, dx, dy, -13 << 10, 140 << 10, 0, loop);
			break;
			
		case 2:
			dx = 0 << 10;
			dy = 120 << 10;
			addEffectActor(126, dx, dy, 240 << 10, 135 << 10, 0, loop); 
			break;
			
		case 3:
			dx = -50 << 10;
			dy = 120 << 10;
			addEffectActor(126, dx, dy, 220 << 10, 145 << 10, 0, loop);
			break;
		}
	}
	
	private final void gamePressKey(Graphics g) {
	}
	
	/**
	 * _curBk 0 only clears to black. Otherwise the background is drawn at _bkX,_bkY. When slot 0
	 * holds a bird (animation 126), the overlay goes under the actors; otherwise it goes over
	 * them. Actors are stepped after drawing. Logo keys are read only in GAME_LOGO, and the poem
	 * box is drawn last, on top of everything.
	 */
	private final void drawBK(Graphics g) {
		if (_curBk == 0) {
			Function.fillScreen(g, 0, 0, 320, 240, 0x000000);
			return;
		}
		if (_curBk == 3) {
			Function.fillScreen(g, 0, 0, 320, 240, 0x000000);
		}
		g.setClip(0, 0, 320, 240);
		g.drawImage(_logoImages[_curBk], _bkX, _bkY, Graphics.LEFT
				| Graphics.TOP);
		
		if (_effectActor[0] != null
				&& _effectActor[0].getAniInx() == 126) {
			if (_openAlpha) {
				Function.drawAlpha(g, 0, 320, 0, 0, 320, 240, true);
			}
			
			// Paint effect layer.
			paintEffectActor(g, 0);
		} else {
			// Paint effect layer.
			paintEffectActor(g, 0);
			if (_openAlpha) {
				Function.drawAlpha(g, 0, 320, 0, 0, 320, 240, true);
			}
		}
		updateEffectActor();
		if (_state == GAME_LOGO) {
			gameLogoKey(g);
		}
		
		drawPoems(g);
	}
	
	/**
	 * Adds an effect actor by actor's index and init actor's position.
	 * 
	 * @param aniIndex
	 *            Animation index. If we need to draw battle-pattern actor,
	 *            aniIndex is previously initialized.
	 * @param x
	 *            x Position of current actor init.
	 * @param y
	 *            y Position of current actor init.
	 * @param toX
	 *            Position that actor will move by velocity value.
	 * @param toY
	 *            Position that actor will move by velocity value.
	 * @param flag
	 *            Indicates the way actor will draw.
	 */
	public void addEffectActor(int aniIndex, int x, int y, int toX, int toY,
			int flag, boolean bFirstAtk) {
		// Uses the first empty slot of the twenty; when every slot is full, nothing is added. All
		// positions and velocities are in <<10 fixed point.
		int lowFlag = flag & 0x0000FFFF;
		for (int i = 0; i < _effectActor.length; i++) {
			if (_effectActor[i] == null) {
				Animation ani = Animation.getAnimation(aniIndex);
				_effectActor[i] = Actor.createActor(aniIndex, ani);
				
				_effectActor[i].init(x, y, flag);
				
				// A bird moves evenly and reaches its target after BIRD_FRAME_NUM steps. Its zoom
				// counter starts at -40. When bFirstAtk is set, the counter starts at -110 and
				// action 0x80000000 is chosen.
				if (aniIndex == 126) {
					_effectActor[i]._vx = (toX - x) / BIRD_FRAME_NUM;
					_effectActor[i]._vy = (toY - y) / BIRD_FRAME_NUM;
					_effectActor[i]._loopAction = true;
					_effectActor[i].openZoomDraw();
					_effectActor[i]._zoomNum = -40;
					if (bFirstAtk) {
						_effectActor[i]._zoomNum = -110;
						_effectActor[i].changeAction(0x80000000);
					}
				} else {
					// Sets velocity for actor.
					_effectActor[i]._vx = ((toX - x) / FLOW_FRAME_NUM) << 1;
					_effectActor[i]._vy = ((toY - y) / FLOW_FRAME_NUM) << 1;
					_effectActor[i]._avx = -_effectActor[i]._vx / FLOW_FRAME_NUM;
					_effectActor[i]._avy = -_effectActor[i]._vy / FLOW_FRAME_NUM;
					
					// Flags 1 and 8 play their action once; every other flag loops.
					if (flag != 1 && flag != 8) {
						_effectActor[i]._loopAction = true;
					}
				}
				_effectActorCount[i] = 0;
				break;
			}
		}
	}

	/**
	 * Dispose all battle-effect actors.
	 */
	private void disEffectActor() {
		// Clears every slot; the counts are reset only when a slot is reused by addEffectActor.
		for (int i = 0; i < _effectActor.length; i++) {
			if (_effectActor[i] != null) {
				_effectActor[i] = null;
			}
		}
	}

	/**
	 * Paint all battle-effect actors.
	 */
	private void paintEffectActor(Graphics g, int colorBackgroundIdx) {
		for (int i = 0; i < _effectActor.length; i++) {
			if (_effectActor[i] != null) {
				_effectActor[i].draw(g, 0, 0, colorBackgroundIdx);
			}
		}
	}

	/**
	 * Returns true only when all twenty slots are empty.
	 */
	public boolean isEffectActorEmpty() {
		for (int i = 0; i < _effectActor.length; i++) {
			if (_effectActor[i] != null) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Updates state for all battle-effect actors.
	 */
	private void updateEffectActor() {
		// _zoomNum drops by one every frame. Each actor is stepped for its first 70 updates and
		// removed on the 71st, whatever its animation.
		for (int i = 0; i < _effectActor.length; i++) {
			if (_effectActor[i] != null) {
				_effectActor[i]._zoomNum--;
				int _effectCount = BIRD_FRAME_NUM;
				// Updates and steps actor state.
				if (_effectActorCount[i] < _effectCount) {
					_effectActor[i].step();
					_effectActorCount[i]++;
				}
				else if (_effectActorCount[i] == _effectCount) {
					_effectActor[i] = null;
				}
			}
		}

	}

	/**
	 * Exit prompt. Confirm asks the main logic to exit the game.
	 */
	private void gameExit(Graphics g) {
		drawDefaultBackground(g);
		g.setColor(0xFAE535);
		g.drawRect(4, 4, 312, 232);
		g.setColor(0xD8F9CA);
		g.drawRect(5, 5, 310, 230);
		Function.draw3DString(g, GameParameter.ISGAMEOVER, 160, 120,
				Graphics.HCENTER | Graphics.TOP, 0xB54121, 0xFFFFFF);
		String left;
		String right;
		if (_mainLogic.getConfirmPos() == 0) {
			left = GameParameter.C_GAME_INFO[3];
			right = GameParameter.C_GAME_INFO[4];
		} else {
			left = GameParameter.C_GAME_INFO[4];
			right = GameParameter.C_GAME_INFO[3];
		}
		Function.draw3DString(g, left, 10, 240 - C_SOFT_KEY_SPACE_Y,
				Graphics.LEFT | Graphics.BOTTOM, 0x000000, 0xFFE931);
		Function.draw3DString(g, right, 320 - C_SOFT_KEY_SPACE_X, 240
				- C_SOFT_KEY_SPACE_Y, Graphics.RIGHT | Graphics.BOTTOM,
				0x000000, 0xFFE931);
		boolean bKeyHandle = false;
		if (_mainLogic.isPressConfirmKey()) {
			_mainLogic.exitGame();
			bKeyHandle = true;
		} else if (_mainLogic.isPressCancelKey()) {
			// From GAME_EXIT_PART, cancel hands control back to the game info panel.
			// From the plain exit tip, it returns to the menu.
			if (_state == GAME_EXIT_PART) {
				_mainLogic._state = GameMainLogic.STATE_GAME_INFO_PANEL;
			} else {
				changeToMenu();
			}
			bKeyHandle = true;
		}
		if (bKeyHandle) {
			_mainLogic.setShowTouch();
			_mainLogic.resetCurKey();
		}
	}
	
	/**
	 * Asks the player if connect to QQ game.
	 * 
	 * @param g
	 *            Graphics instance.
	 */
	private void gameQQ(Graphics g) {
		// Yes/no connect prompt. Confirm calls platQQGame on the main logic's _smsui, and cancel
		// goes back to the main menu.
		drawDefaultBackground(g);
		g.setColor(0xFAE535);
		g.drawRect(4, 4, 312, 232);
		g.setColor(0xD8F9CA);
		g.drawRect(5, 5, 310, 230);
		
		Function.draw3DString(g, "是否连接到", 160, 100, Graphics.HCENTER 
				| Graphics.TOP, 0xB54121, 0xFFFFFF);
		Function.draw3DString(g, "QQ游戏中心", 160, 120, Graphics.HCENTER
				| Graphics.TOP, 0xB54121, 0xFFFFFF);

		String left;
		String right;

		// Left --> yes, right --> no; it means the confirm selection exists.
		if (_mainLogic.getConfirmPos() == 0) {
			left = GameParameter.C_GAME_INFO[3];
			right = GameParameter.C_GAME_INFO[4];
		} else {
		// Left --> no, right --> yes; it mean the cancel selection exits.
			left = GameParameter.C_GAME_INFO[4];
			right = GameParameter.C_GAME_INFO[3];
		}
		
		Function.draw3DString(g, left, 10, 240 - C_SOFT_KEY_SPACE_Y,
				Graphics.LEFT | Graphics.BOTTOM, 0x000000, 0xFFE931);
		Function.draw3DString(g, right, 320 - C_SOFT_KEY_SPACE_X, 240
				- C_SOFT_KEY_SPACE_Y, Graphics.RIGHT | Graphics.BOTTOM,
				0x000000, 0xFFE931);
		boolean bKeyHandle = false;
		if (_mainLogic.isPressConfirmKey()) {
			_mainLogic._smsui.platQQGame();
			bKeyHandle = true;
		} else if (_mainLogic.isPressCancelKey()) {
			changeToMenu();
			bKeyHandle = true;
		}
		if (bKeyHandle) {
			_mainLogic.setShowTouch();
			_mainLogic.resetCurKey();
		}
	}
	
	/**
	 * Informs the player the game completes successfully.
	 * 
	 * @param g Graphics instance.
	 */
	private final void gameWin(Graphics g) {
		// A single return label is drawn on the right when getConfirmPos is 0 and on the left
		// otherwise. Only the cancel key leaves, back to GAME_MENU.
		drawDefaultBackground(g);

		g.setColor(0xB54121);
		g.drawRect(4, 4, 312, 232);
		g.setColor(0xFFBA73);
		g.drawRect(5, 5, 310, 230);

		Function.draw3DString(g, GameParameter.C_GAME_INFO[7], 160, 160,
				Graphics.HCENTER | Graphics.TOP, 0xB54121, 0xFFFFFF);
		
		String right;
		right = GameParameter.FANHUI;
		int offset;
		int anchor;
		if (_mainLogic.getConfirmPos() == 0) {
			offset = 320 - 10;
			anchor = Graphics.RIGHT | Graphics.BOTTOM;
		} else {
			offset = 10;
			anchor = Graphics.LEFT | Graphics.BOTTOM;
		}
		Function.draw3DString(g, right, offset, 240 - C_SOFT_KEY_SPACE_Y,
				anchor, 0xB54121, 0xFFFFFF);

		if (_mainLogic.isPressCancelKey()) {
			changeState(GAME_MENU);
		} 
	}
	
	/**
	 * Initializes the information for GAME_OVER interface.
	 */
	public void initGameOverParameter() {
		// Draws a translucent tint once onto the main graphics. gameOver never clears the screen,
		// so its text lands on top of this tint.
		Function.initAlphaArray(0xB62200, 50);
		Function.drawAlpha(GameMainLogic.getGraphics(), 0, 0, 320, 240);
		_overStrLX = 16 * 8;
		// The vertical start centres _overStrR.length lines of _mainLogic._hight height on the 240
		// px screen.
		_overStrLY = (240 - _mainLogic._hight
				* GameParameter._overStrR.length) / 2;
		_overStrRX = 24 * 8;
		_overStrRY = Function.C_WORD_H * 2;
		_strIndex = 0;
		// The screen ends when the reveal counter passes this value plus 10, that is, five frames
		// per string plus ten.
		_maxIndex = (GameParameter._overStrR.length + GameParameter._overStrL.length) * 5;
	}
	
	/**
	 * Reveals one string every three frames: the right column first, then the left. Example with 2
	 * right and 3 left strings: the right strings appear at counts 1 and 4, the left ones at 7, 10
	 * and 13. _maxIndex is 25, and the menu returns when the count reaches 36.
	 */
	private final void gameOver(Graphics g) {
		g.setClip(0, 0, 320, 240);
		g.setColor(0x000000);
		for (int i = 0; i < GameParameter._overStrL.length; i++) {
			if (_strIndex > (i + GameParameter._overStrR.length) * 3) {
				Function.draw3DString(g, GameParameter._overStrL[i], _overStrLX,
						_overStrLY + i * (_mainLogic._hight + 1), Graphics.TOP
								| Graphics.LEFT, 0xF46B21, 0xFFE957);
			}
		}
		for (int i = 0; i < GameParameter._overStrR.length; i++) {
			if (_strIndex > i * 3) {
				Function.draw3DString(g, GameParameter._overStrR[i], _overStrRX,
						_overStrRY + i * (_mainLogic._hight + 1), Graphics.TOP
								| Graphics.RIGHT, 0xF46B21, 0xFFE957);
			}
		}
		_strIndex++;
		if (_strIndex > _maxIndex + 10) {
			_strIndex = _maxIndex + 10;
			changeToMenu();
		}
	}
	
	/**
	 * Handler for game passing a level.
	 * 
	 * @param g
	 *            Graphics instance.
	 */
	private void gamePassLevel(Graphics g) {
		// Every frame spent in this state simply starts the level load, which moves to
		// GAME_LOADLEVEL.
		startupLoadLevel();
	}
	
	private void gamePlaySoundSel(Graphics g) {
		drawDefaultBackground(g);
		g.setClip(0, 0, 320, 240);
		if (_mainLogic.isPressCancelKey()) {
			_state = GAME_MENU;
			_mainLogic.resetCurKey();
		}
	}

	/**
	 * Asks the player to turn on the sound.
	 * 
	 * @param g
	 *            Graphics instance.
	 */
	private void gamePlaySoundTip(Graphics g) {
		// Confirm turns sound on and cancel turns it off. Either key then starts the logo
		// sequence.
		drawDefaultBackground(g);

		g.setColor(0xB54121);
		g.drawRect(4, 4, 312, 232);
		g.setColor(0xFFBA73);
		g.drawRect(5, 5, 310, 230);
		Function.draw3DString(g, GameParameter.C_GAME_INFO[0], 160, 120,
				Graphics.HCENTER | Graphics.TOP, 0xB54121, 0xFFFFFF);

		String left;
		String right;
		if (_mainLogic.getConfirmPos() == 0) {
			left = GameParameter.C_GAME_INFO[3];
			right = GameParameter.C_GAME_INFO[4];
		} else {
			left = GameParameter.C_GAME_INFO[4];
			right = GameParameter.C_GAME_INFO[3];
		}
		Function.draw3DString(g, left, 10, 240 - C_SOFT_KEY_SPACE_Y,
				Graphics.LEFT | Graphics.BOTTOM, 0xB54121, 0xFFFFFF);
		Function.draw3DString(g, right, 320 - C_SOFT_KEY_SPACE_X, 240
				- C_SOFT_KEY_SPACE_Y, Graphics.RIGHT | Graphics.BOTTOM,
				0xB54121, 0xFFFFFF);
		// Sound flag.
		boolean _bSoundConfirm = false;
		// Whether key to jump to Main-Menu interface.
		boolean _bKeyHandle = false;
		if (_mainLogic.isPressConfirmKey()) {
			_bSoundConfirm = true;
			_bKeyHandle = true;
		} else if (_mainLogic.isPressCancelKey()) {
			_bSoundConfirm = false;
			_bKeyHandle = true;
		}

		if (_bKeyHandle) {
			Function.startupSound(_bSoundConfirm);
			_mainLogic.setShowTouch();
			_mainLogic.resetCurKey();
			changeToLogo();
		}
	}

	/**
	 * Asks the player to clear record.
	 * 
	 * @param g
	 *            Graphics instance.
	 */
	private final void gameConfirmClearRecord(Graphics g) {
		// Confirm opens the slot page in load mode. Cancel goes straight to startNewGame.
		drawDefaultBackground(g);

		g.setColor(0xB54121);
		g.drawRect(4, 4, 312, 232);
		g.setColor(0xFFBA73);
		g.drawRect(5, 5, 310, 230);
		Function.draw3DString(g, GameParameter.C_GAME_INFO[5], 160, 160,
				Graphics.HCENTER | Graphics.TOP, 0xB54121, 0xFFFFFF);
		
		String left;
		String right;
		if (_mainLogic.getConfirmPos() == 0) {
			left = GameParameter.C_GAME_INFO[3];
			right = GameParameter.C_GAME_INFO[4];
		} else {
			left = GameParameter.C_GAME_INFO[4];
			right = GameParameter.C_GAME_INFO[3];
		}
		Function.draw3DString(g, left, 10, 240 - C_SOFT_KEY_SPACE_Y,
				Graphics.LEFT | Graphics.BOTTOM, 0xB54121, 0xFFFFFF);
		Function.draw3DString(g, right, 320 - C_SOFT_KEY_SPACE_X, 240
				- C_SOFT_KEY_SPACE_Y, Graphics.RIGHT | Graphics.BOTTOM,
				0xB54121, 0xFFFFFF);
		if (_mainLogic.isPressConfirmKey()) {
			changeState(GAME_LOAD);
			initGameLoad();
		} else if (_mainLogic.isPressCancelKey()) {
			startNewGame();
		}
	}
	
	/**
	 * Starts to load global data.
	 * <p>
	 * You should clear all existing data resources before re-load global data.
	 */
	public void startupLoadGlobal() {
		// The next paint calls gameLoadGlobal, which loads within that single frame.
		_state = GAME_LOADGLOBAL;
		resetExecuteProcess();
	}
	
	/**
	 * Starts to load level data.
	 * <p>
	 * You should clear current level resources before re-load level-related
	 * data.
	 */
	public void startupLoadLevel() {
		// The main logic prepares its loading screen before the progress counter is reset, and
		// gameLoading draws that screen on the next frame.
		_state = GAME_LOADLEVEL;
		_mainLogic.initLoadLevelUi();
		resetExecuteProcess();
	}
	
	/**
	 * Enters the game by starting the global-load process.
	 */
	public void callEnterGame() {
		startupLoadGlobal();
	}
	
	/**
	 * Draws default background, a black screen.
	 * 
	 * @param g
	 *            <code>Graphics</code> instance.
	 */
	public void drawDefaultBackground(Graphics g) {
		Function.fillScreen(g, 0, 0, 320, 240, 0x000000);
	}
	
	/**
	 * Changes current state of menu.
	 * 
	 * @param state
	 *            GameInterface. state value.
	 */
	public final void changeState(int state) {
		// GAME_OVER runs initGameOverParameter before the state changes, so the tint and counters
		// are ready for the first gameOver frame. Every other state is only assigned.
		switch (state) {
		case GAME_OVER:
			// Init the GAME_OVER interface.
			initGameOverParameter();
			_state = state;
			break;
		case GAME_CITY_INFO:
			_state = state;
			break;
		default:
			_state = state;
			break;
		}
	}

	/**
	 * Opens the parameter page with every value at 0 and digit entry in replace mode. Rows sit one
	 * word height apart with no gap, and _infoY is a top margin of one ninth of the free height:
	 * (240 - 8 * C_WORD_H) / 9.
	 */
	private void initGamePara() {
		_state = GAME_SELECT_PARA;
		_openPramInfo = true;
		_closePartInfo = false;
		_infoX = 10;
		_infoY = (240 - _paraInfo.length * Function.C_WORD_H)
				/ (_paraInfo.length + 1);
		_infoItem = 0;
		_paraValue = new int[_paraInfo.length];
		for (int i = 0; i < _paraInfo.length; i++) {
			_paraValue[i] = 0;
		}
		_valueIndex = 1;
	}

	public static boolean needSetGamePara() {
		return _openPramInfo;
	}
	
	/**
	 * Handles the item info.
	 * 
	 * @param g Graphics instance.
	 */
	private void gameItemSelect(Graphics g) {
		// Lists the eight parameters with their values; the selected row uses a different 3D
		// colour.
		Function.fillScreen(g, 0, 0, 320, 240, 0x000000);
		
		for (int i = 0; i < _paraInfo.length; i++) {
			// Draws the infomation.
			if (_infoItem == i) {
				Function.draw3DString(g, _paraInfo[i], _infoX, _infoY + i
						* Function.C_WORD_H, Graphics.TOP
						| Graphics.LEFT, 0xB54121, 0xFFFFFF);
				Function.draw3DString(g, String.valueOf(_paraValue[i]), 320
						- _infoX, _infoY + i * Function.C_WORD_H,
						Graphics.TOP | Graphics.RIGHT, 0xB54121, 0xFFFFFF);
			} else {
				Function.draw3DString(g, _paraInfo[i], _infoX, _infoY + i
						* Function.C_WORD_H, Graphics.TOP
						| Graphics.LEFT, 0, 0xFFFFFF);
				Function.draw3DString(g, String.valueOf(_paraValue[i]), 320
						- _infoX, _infoY + i * Function.C_WORD_H,
						Graphics.TOP | Graphics.RIGHT, 0, 0xFFFFFF);
			}
		}
		Function.draw3DString(g, "下一项", 2, 238, Graphics.LEFT | Graphics.BOTTOM,
				0xB54121, 0xFFFFFF);
		Function.draw3DString(g, "继续", 318, 238, Graphics.RIGHT
						| Graphics.BOTTOM, 0xB54121, 0xFFFFFF);

		int key = _mainLogic.getCurKey();
		switch (key) {
		case GameMainLogic.KEY_SOFT_LEFT:
			// Left soft key moves to the next row, wrapping from 7 back to 0, and returns digit
			// entry to replace mode.
			_infoItem++;
			if (_infoItem > _paraInfo.length - 1) {
				_infoItem = 0;
			}
			_valueIndex = 1;
			_mainLogic.resetCurKey();
			break;
		case GameMainLogic.KEY_SOFT_RIGHT:
			// Right soft key looks for any non-zero value. If there is none, it clears
			// _openPramInfo and sets _closePartInfo. A new game starts in either case.
			int i = 0;
			for (i = 0; i < _paraValue.length; i++) {
				if (_paraValue[i] != 0) {
					break;
				}
			}
			if (i >= _paraValue.length) {
				_openPramInfo = false;
				_closePartInfo = true;
			}
			startNewGame();
			_mainLogic.resetCurKey();
			break;
		default:
			// Any other key goes through getNumberOfKey. Keys that map to -1 are ignored by
			// gameParaSet.
			gameParaSet(getNumberOfKey(key));
			_mainLogic.resetCurKey();
			break;

		}
	}

	/**
	 * Sets game parameter.
	 * 
	 * @param value
	 *            Parameter value needed to set game parameter.
	 */
	private void gameParaSet(int value) {
		// Digits alternate between replacing and appending, so a value holds at most two digits.
		// From replace mode, 3 gives 3, then 7 gives 37, then 5 replaces it with 5.
		if (value < 0) {
			return;
		}
		switch (_valueIndex) {
		case 0:
			_paraValue[_infoItem] = value + _paraValue[_infoItem] * 10;
			break;
		case 1:
			_paraValue[_infoItem] = value;
			break;
		}
		if (_valueIndex == 0) {
			_valueIndex = 1;
		} else {
			_valueIndex = 0;
		}
	}

	/**
	 * Gets the number mapped to the specified game key.
	 * 
	 * @param value
	 *            Game key used to query mapping number.
	 * @return Number mapping of key, or -1.
	 */
	private int getNumberOfKey(int value) {
		// Key codes 0 to 8 give digits 1 to 9, code 48 gives 0, and any other code returns -1.
		switch (value) {
		case 0:
			return 1;
		case 1:
			return 2;
		case 2:
			return 3;
		case 3:
			return 4;
		case 4:
			return 5;
		case 5:
			return 6;
		case 6:
			return 7;
		case 7:
			return 8;
		case 8:
			return 9;
		case 48:
			return 0;
		}
		return -1;
	}
	
	/**
	 * Initializes the city parameters.
	 * <p>
	 * 1. Loads city image. 2. Initializes parameters.
	 * 
	 * @param index City index.
	 */
	public void initCityParameter(int index) {
		_cityIndex = index;
		_curCityPos = GameParameter.city_name[_cityIndex];
		// On a first visit, every scenery counter is reset so the animations start from their
		// initial positions.
		if (_isFirstTime[_cityIndex]) {
			resetAllcityEffect();

		}
		_mainLogic._loadWordProcess = 0;
		_curCityMenuIndex = 0;
		_curCityFrameIndex = 0;
		// The place menu starts 100 px above its resting position and slides down in
		// cityInterface.
		_cityMenuYOffset = 100;
		switch (index) {
		case 2:
			_panelIndex = 0;
			break;
		default:
			_panelIndex = -1;
			break;
		}
		// Entry 0 of /res/city.bin is read for every city; only the patched layer differs between
		// cities.
		_city = loadXpngImage("/res/city.bin", 0, _panelIndex);
		Function.initAlphaArray(0x362B65, 64);
		updateCityMenu();
		// A first visit pans the camera. City 1 starts at -160 and moves to 0, and the other
		// cities move from 0 to -160. Later visits start at the end position and go straight to
		// the sliding menu.
		if (_isFirstTime[index]) {
			cityProcess = CITY_MOVE_CAMERE;
			_isFirstTime[index] = false;
			switch (_cityIndex) {
			case 1:
				_cityX = -160;
				break;

			default:
				_cityX = 0;
				break;
			}
		} else {
			cityProcess = CITY_DOWN_MENU;
			switch (_cityIndex) {
			case 1:
				_cityX = 0;
				break;

			default:
				_cityX = -160;
				break;
			}
		}
	}
	
	public void updateCityMenu() {
		// Frame 0 shows the list of places for the city and leaves _curCityData unchanged. Frame 1
		// shows the list of scenes for the highlighted place, with that place's position rows.
		switch (_curCityFrameIndex) {
		// Enter first frame.
		case 0:
			// Display main menu.
			switch (_cityIndex) {
			// Yuhang Town.
			case 0:
				_curCityMenu = GameParameter.city_first_frame1;
				break;
			// Yuzhou Town.
			case 1:
				_curCityMenu = GameParameter.city_first_frame2;
				break;
			// Fengdu Town.
			case 2:
				_curCityMenu = GameParameter.city_first_frame3;
				break;
			}
			_curCityPos = GameParameter.city_name[_cityIndex];
			break;
		case 1:
			// Display second frame.
			switch (_cityIndex) {
			// Yuhang Town.
			case 0:
				_curCityMenu = GameParameter.yuhang_second_frame[_curCityMenuIndex];
				_curCityData = GameParameter.yuhang_second_position[_curCityMenuIndex];
				_curCityPos = GameParameter.city_first_frame1[_curCityMenuIndex];
				break;
			// Yuzhou Town.
			case 1:
				_curCityMenu = GameParameter.yuzhou_second_frame[_curCityMenuIndex];
				_curCityData = GameParameter.yuzhou_second_position[_curCityMenuIndex];
				_curCityPos = GameParameter.city_first_frame2[_curCityMenuIndex];
				break;
			// Fengdu Town.
			case 2:
				_curCityMenu = GameParameter.fengdu_second_frame[_curCityMenuIndex];
				_curCityData = GameParameter.fengdu_second_position[_curCityMenuIndex];
				_curCityPos = GameParameter.city_first_frame3[_curCityMenuIndex];
				break;
			}
			break;
		}
	}
	
	/**
	 * Updates current city-scene menu.
	 */
	public void updateCitySceMenu() {
		// Uses _curCityMenuIndex, still pointing at a first-frame entry, to choose the place whose
		// scenes and positions are loaded. It gives the same result as case 1 of updateCityMenu.
		switch (_cityIndex) {
		// Yuhang Town.
		case 0:
			_curCityMenu = GameParameter.yuhang_second_frame[_curCityMenuIndex];
			_curCityData = GameParameter.yuhang_second_position[_curCityMenuIndex];
			_curCityPos = GameParameter.city_first_frame1[_curCityMenuIndex];
			break;
			// Yuzhou Town.
		case 1:
			_curCityMenu = GameParameter.yuzhou_second_frame[_curCityMenuIndex];
			_curCityData = GameParameter.yuzhou_second_position[_curCityMenuIndex];
			_curCityPos = GameParameter.city_first_frame2[_curCityMenuIndex];
			break;
			// Fengdu Town.
		case 2:
			_curCityMenu = GameParameter.fengdu_second_frame[_curCityMenuIndex];
			_curCityData = GameParameter.fengdu_second_position[_curCityMenuIndex];
			_curCityPos = GameParameter.city_first_frame3[_curCityMenuIndex];
			break;
		}
	}
	
	/**
	 * The main method to draw city-industry information.
	 * 
	 * @param g Graphics instance.
	 */
	private void cityInterface(Graphics g) {
		// Per frame, the city image is drawn vertically centred at _cityX, then the scenery, then
		// the current city stage.
		Function.fillScreen(g, 0, 0, 320, 240, 0x000000);
		g.drawImage(_city, _cityX, (240 - _city.getHeight()) >> 1,
				Graphics.TOP | Graphics.LEFT);

		// City 2 skips the three scenery routines that the other cities use.
		switch (_cityIndex) {
		case 2:
			if (_ff == null) {
				_ff = FireFly.getFireFly(_city.getWidth(), 130, _cityX, 110);
			}
			_ff.paint(g);
			_ff.update(_cityX, 110);
			break;
		default:
			cityEffect(g);
			cityEffectBoat(g);
			cityEffectBird(g);
			break;
		}

		switch (cityProcess) {
		case CITY_MOVE_CAMERE:
			// The menu is not drawn while the camera moves.
			switch (_cityIndex) {
			// City 1 pans right 6 px per frame. From -160 it passes 0 after 27 frames, is snapped
			// to 0 on the next frame, and draws the menu on that frame only. The camera stage
			// returns early in both branches, so the menu is hidden while the camera moves.
			case 1:
				if (_cityX < 0) {
					_cityX = _cityX + 6;
				} else {
					_cityX = 0;
					cityProcess = CITY_DOWN_MENU;
					g.setClip(0, 0, 320, 240);
					drawCityMenu(g);
				}
				return;
			default:
				// The other cities pan left 6 px per frame and clamp at -160 after 27 frames.
				_cityX = _cityX - 6;
				if (_cityX <= -160) {
					_cityX = -160;
					cityProcess = CITY_DOWN_MENU;
				}
				return;
			}
		case CITY_DOWN_MENU:
			// The menu drops 5 px per frame, so it takes 20 frames to come down from 100. Then a
			// speech box opens and keys are accepted.
			if (_cityMenuYOffset <= 0) {
				_cityMenuYOffset = 0;
				String str = GameParameter.ROLENAME_LINXI + GameParameter.ROLESPEAK;
				// roleID 10 splits into head index 1 and role index 0; 2 is the position flag.
				speak(10, str, 2, 0);
				cityProcess = CITY_COMMAND;
			} else {
				_cityMenuYOffset -= 5;
			}
			break;
		case CITY_COMMAND:
			if (_messageBox != null) {
				_messageBox.draw(g);
			}
			// Keys are handled only in the command stage, after the speech box has been drawn.
			keysponder();
			break;
		}
		g.setClip(0, 0, 320, 240);
		drawCityMenu(g);
	}
	
	/**
	 * The details of drawing city-industry menu.
	 * 
	 * @param g
	 *            Graphics instance.
	 */
	private void drawCityMenu(Graphics g) {
		// Panel 150 px wide at x 160. Its top, 2 - _cityMenuYOffset, moves from -98 down to 2
		// while the menu slides down.
		SptSet panel = SptSet.load(125, 2);
		int x = 160;
		int y = 2 - _cityMenuYOffset;
		int w = 150;
		// Height covers two copies each of sprites 4 and 5, minus 10 px of overlap.
		int h = 2 * panel.getSptHeight(4) + 2 * panel.getSptHeight(5) - 2 * 5;
		int int_buttom = y + h;
		Function.drawAlpha(g, x, y, w, h);
		g.setClip(0, 0, 320, 240);
		g.setColor(0x132636);
		// Six coloured lines along the bottom edge, from 12 px inside each side.
		g.drawLine(x + 12, int_buttom + 3, x + w - 12, int_buttom + 3);
		g.setColor(0xA8DEFF);
		g.drawLine(x + 12, int_buttom + 2, x + w - 12, int_buttom + 2);
		g.setColor(0x4279DA);
		g.drawLine(x + 12, int_buttom + 1, x + w - 12, int_buttom + 1);
		g.setColor(0x132636);
		g.drawLine(x + 12, int_buttom + 0, x + w - 12, int_buttom + 0);
		g.setColor(0xA8DEFF);
		g.drawLine(x + 12, int_buttom - 1, x + w - 12, int_buttom - 1);
		g.setColor(0x132636);
		g.drawLine(x + 12, int_buttom - 2, x + w - 12, int_buttom - 2);
		
		// Left column of the frame.
		panel.draw(g, x + panel.getSptWidth(4), y - 6, 0x80000000 | 4);
		panel.draw(g, x + panel.getSptWidth(4), y + panel.getSptHeight(4)
				- 6, 0x80000000 | 5);
		panel.draw(g, x + panel.getSptWidth(4), y + panel.getSptHeight(4)
				+ panel.getSptHeight(5) - 6, 0x80000000 | 5);
		panel.draw(g, x + panel.getSptWidth(4), y + 2 * panel.getSptHeight(4)
				- 6 + 2 * panel.getSptHeight(5), 0xC0000000 | 4);
		// Right column of the frame.
		panel.draw(g, x + w - panel.getSptWidth(4), y - 6, 4);
		panel.draw(g, x + w - panel.getSptWidth(4),
				y - 6 + panel.getSptHeight(4), 5);
		panel.draw(g, x + w - panel.getSptWidth(4),
				y - 6 + panel.getSptHeight(4) + panel.getSptHeight(5), 5);
		panel.draw(g, x + w - panel.getSptWidth(4), y + 2
				* panel.getSptHeight(4) + 2 * panel.getSptHeight(5) - 6,
				0x40000000 | 4);
		
		g.setColor(0xA8DEFF);
		g.drawLine(x + 12, y - 2 + 0, x + w - 12, y - 2 + 0);
		// Items are centred at x 235, the panel centre (160 + 150 / 2), one word height apart from
		// y 35. The highlighted item uses 3D text.
		for (int i = 0; i < _curCityMenu.length; i++) {
			if (_curCityMenuIndex == i) {
				Function.draw3DString(g, _curCityMenu[i], 235, 35
						- _cityMenuYOffset + Function.C_WORD_H * i,
						Graphics.HCENTER | Graphics.TOP, 0xFF7200,
						0xFDFDFD);
			} else {
				g.setClip(0, 0, 320, 240);
				g.setColor(0xFDFDFD);
				Function.drawString(g, _curCityMenu[i], 235, 35
						- _cityMenuYOffset + Function.C_WORD_H * i,
						Graphics.HCENTER | Graphics.TOP);
			}
		}
		g.setColor(0xFDFDFD);
		// The place name sits above the items at y 5, underlined one word height lower.
		Function
				.drawString(g, _curCityPos, 235, 5 - _cityMenuYOffset,
						Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xA8DEFF);
		g.drawLine(x + 12 + 3, 5 - _cityMenuYOffset + Function.C_WORD_H,
				x + w - 12 - 6, 5 - _cityMenuYOffset + Function.C_WORD_H);
	}

	/**
	 * Speak message by message box.
	 * 
	 * @param roleID
	 *            The role id of speaker;
	 * @param content
	 *            The content of message, name and text split by "：";
	 * @param posx
	 *            Position flag passed to the message box;
	 * @param elementType
	 *            Not used.
	 */
	public void speak(int roleID, String content, int posx, int elementType) {
		// roleID packs two numbers: the tens give the head index and the units give the role
		// index, so 23 gives head 2, role 3. content must contain a full-width colon. Without one,
		// indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
		int headIndex = roleID / 10;
		int roleIndex = roleID % 10;

		int index = content.indexOf("：");
		String name = content.substring(0, index);
		String neirong = content.substring(index + 1);

		GameRule rule = GameRule.getInstance();
		// Every speak call takes the message box through MessageBox.getInstance(this) and sets it
		// up again as a dialog. finishHandle drops it when the box reports that it has finished.
		_messageBox = MessageBox.getInstance(this);
		_messageBox.initDialogStyle(rule.getHeadSptInx(headIndex),// Head image
				name, // Name
				neirong, // Content
				roleIndex,
				posx);
		_messageBox.setsheltKeys(true);
	}
	
	public void keysponder() {
		// The key is cleared before it is handled, so a press acts once even though this runs
		// every frame.
		int key = _mainLogic.getCurKey();
		_mainLogic.resetCurKey();
		switch (key) {

		case GameMainLogic.KEY_DOWN:
			// Up and down wrap over the current list, whether it lists places or scenes.
			_curCityMenuIndex++;
			if (_curCityMenuIndex >= _curCityMenu.length) {
				_curCityMenuIndex = 0;
			}
			break;
		case GameMainLogic.KEY_UP:
			_curCityMenuIndex--;
			if (_curCityMenuIndex < 0) {
				_curCityMenuIndex = _curCityMenu.length - 1;
			}
			break;
		case GameMainLogic.KEY_A:
			switch (_curCityFrameIndex) {
			// enter first frame menu
			case 0:
				// enter second frame menu
				updateCitySceMenu();
				// updateCitySceMenu above read the highlighted place, so the index may be reset
				// only after that call.
				_curCityFrameIndex = 1;
				_curCityMenuIndex = 0;
				break;
			// enter second frame menu
			case 1:
				// choose 'return' to first frame
				if (_curCityMenuIndex >= _curCityData.length) {
					// return first frame menu
					_curCityFrameIndex = 0;
					_curCityMenuIndex = 0;
					updateCityMenu();
					return;
				}
				// Switches to the world scene and enters the scene given by the row's three
				// values. The city image and the message box are then released.
				_mainLogic.changeToWorldScene();
				GameMainLogic.getScene().passLevel(
						_curCityData[_curCityMenuIndex][0],
						_curCityData[_curCityMenuIndex][1],
						_curCityData[_curCityMenuIndex][2]);
				_city = null;
				_messageBox = null;
				break;
			}
			break;
		case GameMainLogic.KEY_SOFT_RIGHT:
			// The right soft key goes back from scenes to places; on the first frame it does
			// nothing.
			if (_curCityFrameIndex == 1) {
				_curCityFrameIndex = 0;
				_curCityMenuIndex = 0;
				updateCityMenu();
			}
			break;
		}
	}

	/**
	 * Layout read: a size byte, followed by one extra byte when it is positive. Then a layer count
	 * byte; when it is positive, an int offset and an int length shared by all layers, then each
	 * layer's bytes. Finally an int image length and the image bytes. The chosen layer overwrites
	 * the image bytes at that offset before decoding. Any exception returns null.
	 */
	public static Image loadXpngImage(String fileName, int index, int loadindex) {
		InputStream dis = StreamReader.openDataFile(fileName, index);
		try {
			// Skip the optional header byte.
			int size = StreamReader.readByte(dis);
			boolean logo01 = size > 0;
			int len = 0;
			int d = 0;
			byte[] layerData = null;
			
			if (logo01) {
				StreamReader.readByte(dis);
			}
			
			int layerCount = StreamReader.readByte(dis);
			if (layerCount > 0) {
				d = StreamReader.readInt(dis);
				len = StreamReader.readInt(dis);
				// A buffer is allocated only when a layer is requested. A loadindex of -1 skips
				// every layer, and the image is decoded unchanged.
				if (loadindex >= 0) {
					layerData = new byte[len];
				}
				
				// Layers must be consumed in order so the stream reaches the image data. Example:
				// with 3 layers and loadindex 0, layer 0 is read and 2 * len bytes are skipped.
				for (int i = 0; i < layerCount; i++) {
					if (loadindex == i) {
						new DataInputStream(dis).readFully(layerData);
					} else {
						skipFully(dis, len);
					}
				}
			}
			
			int imgLen = StreamReader.readInt(dis);
			byte[] temp = new byte[imgLen];
			new DataInputStream(dis).readFully(temp);
			
			// Patch the selected layer into the image data.
			if (layerData != null) {
				System.arraycopy(layerData, 0, temp, d, len);
				layerData = null;
			}
			
			Image img = Image.createImage(temp, 0, temp.length);
			dis.close();
			temp = null;
			return img;
		} catch (Exception e) {
			
		}
		return null;
	}

	/**
	 * InputStream.skip may return 0 before the end of the stream. In that case one byte is read to
	 * keep moving, and a read of -1 means the stream ended short, which throws IOException.
	 */
	private static void skipFully(InputStream in, long n) throws IOException {
		while (n > 0) {
			long s = in.skip(n);
			if (s <= 0) {
				if (in.read() < 0) {
					throw new IOException();
				}
				s = 1;
			}
			n -= s;
		}
	}
	
	/**
	 * Sets the messageBox to null, in City-state and return to World-state.
	 * 
	 * @param talkID
	 *            The talk id for Plot-info.
	 */
	public void finishHandle(int talkID) {
		// Message box callback: dropping the box stops cityInterface from drawing it. talkID is
		// not used.
		_messageBox = null;
	}
	
	public void initGameLoad() {
		// Selects load mode, reads every slot again and sets the page title. initGameSave does the
		// same for save mode.
		_loadState = LOAD_GAME;
		initRmsPage();
		_title = new String[] { GameParameter.TITLES[0] };
	}
	
	public void initGameSave() {
		_loadState = SAVE_GAME;
		initRmsPage();
		_title = new String[] { GameParameter.TITLES[1] };
	}

	
	/**
	 * Draws the background, title, separators, slot rows and back soft item. updateForLoadUI
	 * handles the keys after this.
	 */
	private void gameLoadUI(Graphics g) {
		Function.drawBK(g, false, false, false, "", "");
		// Draw title.
		Function.drawTitle(g, 0, _title);
		// Draw line.
		paintLines(g);
		// Draw record slot page.
		paintRmsPageInfo(g);
		// Draw back menu.
		Function.drawSoftItem(g, 21);
	}
	
	/**
	 * Confirm dispatches on load or save mode. Cancel leaves the page when no menu is open, and
	 * otherwise passes the cancel to the open menu. Up and down move between slots or between menu
	 * items, depending on the page state.
	 */
	public void updateForLoadUI() {
		GameMainLogic mainLogic = GameMainLogic.getInstance();
		if (mainLogic.isPressConfirmKey()) {
			switch (_loadState) {
			case LOAD_GAME:
				confirmForLoad();
				break;
			case SAVE_GAME:
				confirmForSave();
				break;
			}
			mainLogic.resetCurKey();
		} else if (mainLogic.isPressCancelKey()) {
			if (_menu == null) {
				exitHandle();
			} else {
				_menu.notifyHandlerForCancel();
			}
			mainLogic.resetCurKey();
		} else {
			int key = mainLogic.getCurKey();
			mainLogic.resetCurKey();
			switch (key) {
			case GameMainLogic.KEY_UP:
				switch (_rmsPageState) {
				case PAGE_BROWSE:
					_curRmsIndex--;
					if (_curRmsIndex < 0) {
						// With two slots, moving up from slot 0 wraps to slot 1.
						_curRmsIndex = MAX_RMS_NUM - 1;
					}
					break;
				case PAGE_HANDLE:
					// Menu item 0 is the question line, so selection wraps over 1 to _itemNum - 1.
					// With three items, up from 1 goes to 2 and down from 2 goes to 1.
					_menu._itemIndex--;
					if (_menu._itemIndex < 1) {
						_menu._itemIndex = _menu._itemNum - 1;
					}
					break;
				}
				break;
			case GameMainLogic.KEY_DOWN:
				switch (_rmsPageState) {
				case PAGE_BROWSE:
					_curRmsIndex++;
					if (_curRmsIndex > MAX_RMS_NUM - 1) {
						_curRmsIndex = 0;
					}
					break;
				case PAGE_HANDLE:
					_menu._itemIndex++;
					if (_menu._itemIndex > _menu._itemNum - 1) {
						_menu._itemIndex = 1;
					}
					break;
				}
				break;
			}
		}
	}
	
	/**
	 * Confirm To Load game.
	 */
	private void confirmForLoad() {
		// In load mode, a slot without a record ignores confirm. A second confirm sends the
		// highlighted menu item to resultHandle through the menu.
		switch (_rmsPageState) {
		case PAGE_BROWSE:
			if (_existRms[_curRmsIndex]) {
				String[] str = new String[] { GameParameter.ISDUDANG,
						GameParameter.YES, GameParameter.NO };
				_menu = Menu.getInstance(this);
				_menu.initUserdefinedStyle(str, false);
				_menu._itemIndex = 1;
				_rmsPageState = PAGE_HANDLE;

			}
			break;
		case PAGE_HANDLE:
			_menu.notifyHandlerForResult(_menu._itemIndex);
			break;
		}
	}
	
	/**
	 * Confirm to save game.
	 */
	private void confirmForSave() {
		// In save mode, any slot can be chosen. The question asks about overwriting when the slot
		// already holds a record, and about saving otherwise.
		switch (_rmsPageState) {
		case PAGE_BROWSE:
			String[] str = new String[3];
			if (_existRms[_curRmsIndex]) {
				str[0] = GameParameter.ISFUGAI;
			} else {
				str[0] = GameParameter.ISSAVE;
			}
			str[1] = GameParameter.YES;
			str[2] = GameParameter.NO;
			_menu = Menu.getInstance(this);
			_menu.initUserdefinedStyle(str, false);
			_menu._itemIndex = 1;
			_rmsPageState = PAGE_HANDLE;

			break;
		case PAGE_HANDLE:
			_menu.notifyHandlerForResult(_menu._itemIndex);
			break;
		}
	}
	
	/**
	 * Exit page.
	 */
	private void exitHandle() {
		// Leaving in load mode returns to the main menu. Leaving in save mode returns to the world
		// scene with sound state 3.
		if (_loadState == LOAD_GAME) {
			changeState(GAME_MENU);
		} else {
			_mainLogic.changeToWorldScene();
			Function.changeSoundState(3, -1);
		}
	}
	
	/**
	 * Draw record slot page information.
	 */
	private void paintRmsPageInfo(Graphics g) {
		// Rows are _drawH (69) apart. Text sits half a line-space above the middle of each row,
		// which starts at _drawStartY.
		int startX = _drawStartX + 5;
		int startY = _drawStartY + _drawH / 2 - Function.C_WORD_SPACE_Y / 2;

		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		for (int i = 0; i < MAX_RMS_NUM; i++) {
			if (_curRmsIndex == i) {
				// Slot labels number from 1, so index 0 shows as "1".
				Function.draw3DString(g, GameParameter.TITLES[1] + (i + 1),
						startX, startY + i * _drawH, Graphics.TOP
								| Graphics.LEFT, 0xFF7200, 0xFFFFFF);
			} else {
				g.setColor(0);
				Function.drawString(g, GameParameter.TITLES[1] + (i + 1),
						startX, startY + i * _drawH, Graphics.TOP
								| Graphics.LEFT);
			}

			if (_existRms[i]) {
				Function.drawTime(g, _rmsPageTimeX, _rmsPageTimeY + i * _drawH,
						_rmsGameTimeHour[i], _rmsGameTimeMinut[i], 32,
						Function.NUMBER);

				for (int j = 0; j < _roles.length; j++) {
					if (_roles[i][j]) {
						_roleActors[i][j].draw(g, 0, 0, 0);
						// Each role is stepped right after it is drawn, so the figures keep
						// animating while the page is open.
						_roleActors[i][j].step();
					}
				}
				switch (_rmsPageState) {
				case PAGE_HANDLE:
					_menu.draw(g);
					break;
				}
			} else {
				g.setClip(0, 0, 320, 240);
				g.setColor(0);
				Function.drawString(g, GameParameter.WUCUNDANG, 160, startY + i
						* _drawH, Graphics.HCENTER | Graphics.TOP);
				switch (_rmsPageState) {
				case PAGE_HANDLE:
					_menu.draw(g);
					break;
				}
			}

		}
	}
	
	/**
	 * Two triple-line separators between slots. With _drawH = 69 they are at y 101 and y 170; the
	 * first is drawn upward and the second downward.
	 */
	private void paintLines(Graphics g) {
		int startX = 3;
		g.setColor(0xB54121);
		g.drawLine(startX, _drawStartY + _drawH, 320 - startX,
				_drawStartY + _drawH);
		g.setColor(0xFFBA73);
		g.drawLine(startX, _drawStartY + _drawH - 1, 320
				- startX, _drawStartY + _drawH - 1);
		g.setColor(0xFFFB9C);
		g.drawLine(startX, _drawStartY + _drawH - 2, 320
				- startX, _drawStartY + _drawH - 2);

		g.setColor(0xB54121);
		g.drawLine(startX, _drawStartY + _drawH * 2, 320
				- startX, _drawStartY + _drawH * 2);
		g.setColor(0xFFBA73);
		g.drawLine(startX, _drawStartY + _drawH * 2 + 1, 320
				- startX, _drawStartY + _drawH * 2 + 1);
		g.setColor(0xFFFB9C);
		g.drawLine(startX, _drawStartY + _drawH * 2 + 2, 320
				- startX, _drawStartY + _drawH * 2 + 2);

	}
	
	/**
	 * Format record slot page.
	 */
	private void formatRmsPage() {
		// _drawH = (240 - 32) / 3 = 69, so each slot gets one third of the height below the title.
		// _rmsPageTimeX is 320 - 32 - 5 = 283. Role figures sit 15 px above each row's lower line,
		// at 86 + i * 69. The space between roles is a quarter of the room to the right of
		// _roleStartX.
		_teamData = RoleTeamData.getInstance();

		_rolesAni = new Animation[MAX_RMS_NUM][2];
		_roleActors = new Actor[MAX_RMS_NUM][2];
		_existRms = new boolean[MAX_RMS_NUM];
		_roles = new boolean[MAX_RMS_NUM][];
		_drawStartX = 32;
		_drawStartY = 32;

		_drawH = (240 - _drawStartY) / (MAX_RMS_NUM + 1);

		_rmsPageTimeX = 320 - _drawStartX - 5;
		_rmsPageTimeY = _drawStartY + _drawH - Function.C_WORD_SPACE_Y;

		_roleStartY = _drawStartY + _drawH - 15;
		_roleStartX = _drawStartX + 25 + (Function.C_WORD_W << 1);
		_roleSpace = ((320 - _drawStartX) - _roleStartX) / 4;

	}
	
	/**
	 * Initializes record slot page.
	 */
	private void initRmsPage() {
		// Reads each slot's UI data into Function's static fields and copies it out before the
		// next slot overwrites it. Empty slots are only marked as not present.
		for (int i = 0; i < MAX_RMS_NUM; i++) {
			// Is existing corresponding record?
			if (Function.isExistRecord(i)) {
				// Loads rms ui info.
				_existRms[i] = true;

				Function.loadRmsUIProperty(i);
				_rmsGameTimeHour[i] = Function._rmsGameTimeHour;
				_rmsGameTimeMinut[i] = Function._rmsGameTimeMinut;

				_roles[i] = Function._rmsBattleFlag;
				int lenR = _roles.length;
				_roleActors[i] = new Actor[lenR];

				for (int j = 0; j < lenR; j++) {
					// An animation that is not already resident is loaded before the actor is
					// built.
					_rolesAni[i][j] = Animation.getAnimation(j);
					if (_rolesAni[i][j] == null) {
						_rolesAni[i][j] = Animation.load(j, 2);
					}
					_roleActors[i][j] = new Actor(i, _rolesAni[i][j]);
				}

				// Only roles that are flagged are placed, left to right and _roleSpace apart, so a
				// missing member leaves no gap.
				int px = _roleStartX;
				for (int j = 0; j < _roles.length; j++) {
					if (_roles[i][j]) {
						_roleActors[i][j].init(px << 10, (_roleStartY + i
								* _drawH) << 10, 0x80000000 | 8);
						_roleActors[i][j]._loopAction = true;
						px += _roleSpace;
					}
				}

				// When Function._curScenario is above 50, the second role's actor gets _palNo 1.
				if (_roleActors[i][1] != null && Function._curScenario > 50) {
					_roleActors[i][1]._palNo = 1;
				}

			} else {
				_existRms[i] = false;
			}
		}
	}
	
	/**
	 * If sub-menu cancel key hits, we should start-up record-information
	 * select.
	 */
	public void cancelHandle() {
		// Menu callback for cancel: closes the yes/no menu and goes back to browsing slots.
		_menu = null;
		_rmsPageState = PAGE_BROWSE;
	}
	
	/**
	 * If sub-menu confirm to current chosen operation. If load---->we should
	 * load up saved game state. If save---->we should save the game and
	 * refresh the record slot page.
	 * 
	 * @param result
	 *            The result of sub-menu handle.
	 */
	public void resultHandle(int result) {
		// Result 1 is "yes". In load mode, yes loads the slot and starts the level load; any other
		// result returns to browsing. In save mode, the slots are read again after any result, so
		// a new save shows up at once.
		_menu = null;
		switch (_loadState) {
		case LOAD_GAME:
			switch (result) {
			case 1:
				Function.loadGame(_curRmsIndex);
				startupLoadLevel();
				_rmsPageState = PAGE_BROWSE;
				return;
			}
			_rmsPageState = PAGE_BROWSE;

			break;

		case SAVE_GAME:
			switch (result) {
			case 1:
				// A save made through the save item uses up one of item 47, once it is written.
				if (Function.saveGame(_curRmsIndex) && ThingInterface._isUseSaveThing) {
					// If existing save-item, we decrease item-num.
					RoleTeamData teamData = RoleTeamData.getInstance();
					teamData.decreaseThing(47, 1);
					ThingInterface._isUseSaveThing = false;
				}
				break;
			}
			initRmsPage();
			break;
		}

		_rmsPageState = PAGE_BROWSE;
	}
	
	/**
	 * Menu callback; shortcut keys do nothing on these pages.
	 */
	public void shortcutKeyHandle(int _curKey) {
		return;
	}

	/**
	 * Sets all city-industry are first enter.
	 */
	public static void resetIsFirstTime() {
		// Called from startNewGame so that every city plays its camera pan again on the first
		// visit.
		for (int i = 0; i < _isFirstTime.length; i++) {
			_isFirstTime[i] = true;
		}
	}
	
	/**
	 * Scenery pieces from animation 106, anchored 385 px right of _cityX, with frame counters that
	 * wrap at each action's frame count.
	 */
	private void cityEffect(Graphics g) {
		// Firstly, we draw the first effect.

		int x1 = _cityX + 240 + 145;
		int y1 = (240 - _city.getHeight()) / 2 + 130;
		int index5 = 0;
		int index7 = 0;
		Animation a106 = Animation.load(106, 2);
		int index1 = 3;
		short s = a106.getActFrmNum(index1);
		a106.draw(g, x1, y1, index1, _curFram1, 0);

		_curFram1++;
		if (_curFram1 == s) {
			_curFram1 = 0;
		}

		_time1++;
		// A ping-pong walker: it moves 1 px per frame for 50 frames, stores the travelled offset,
		// reverses and toggles its flip flag. Starting with _v2 = -1, it drifts from x1 + 55 to x1
		// + 5 and back.
		if (Math.abs(_time1 * _v2) >= 50) {
			if (_flipX == 0) {
				_flipX = 0x80000000;
			} else {
				_flipX = 0;
			}
			_tempDx2 += _v2 * _time1;
			_v2 = -_v2;
			_time1 = 0;
		}

		int x2 = x1 + 55 + (_time1 * _v2) + _tempDx2;
		int y2 = y1 + 20;
		int index2 = 2;
		s = a106.getActFrmNum(index2);
		a106.draw(g, x2, y2, index2 | _flipX, _curFram2, 0);
		_curFram2++;
		if (_curFram2 == s) {
			_curFram2 = 0;
		}

		_time3++;
		// The same ping-pong pattern with a 240-frame leg, starting leftward.
		if (Math.abs(_time3 * _v3) >= 240) {
			if (_flipX3 == 0) {
				_flipX3 = 0x80000000;
			} else {
				_flipX3 = 0;
			}
			_tempDx3 += _v3 * _time3;
			_v3 = -_v3;
			_time3 = 0;
		}

		x2 = x1 - 55 + (_time3 * _v3) + _tempDx3;
		y2 = y1 + 30;
		index2 = 1;
		s = a106.getActFrmNum(index2);
		a106.draw(g, x2, y2, index2 | _flipX3, _curFram3, 0);
		_curFram3++;
		if (_curFram3 == s) {
			_curFram3 = 0;
		}

		x2 = x1 - 38;
		y2 = y1 - 65;
		index2 = 5;
		s = a106.getActFrmNum(index2);
		// index5 stays 0, so this piece always shows frame 0.
		a106.draw(g, x2, y2, index2, index5, 0);

		_time5++;
		// The third walker starts rightward (_v5 = 1), walks 240 px, then returns.
		if (Math.abs(_time5 * _v5) >= 240) {
			if (_flipX5 == 0) {
				_flipX5 = 0x80000000;
			} else {
				_flipX5 = 0;
			}
			_tempDx5 += _v5 * _time5;
			_v5 = -_v5;
			_time5 = 0;
		}
		x2 = _cityX + 240 - 140 + (_time5 * _v5) + _tempDx5;
		y2 = y1 + 37;
		index2 = 5;
		s = a106.getActFrmNum(index2);
		a106.draw(g, x2, y2, index2 | _flipX5, _curFram5, 0);
		_curFram5++;
		if (_curFram5 == s) {
			_curFram5 = 0;
		}

		x2 = _cityX + 240 - 175;
		y2 = y1 + 60;
		index2 = 4;
		s = a106.getActFrmNum(index2);
		// index7 stays 0, so this piece is still and only the piece beside it animates.
		a106.draw(g, x2, y2, index2 | 0x80000000, index7, 0);
		x2 += 10;
		y2 = y1 + 60;
		index2 = 3;
		s = a106.getActFrmNum(index2);
		a106.draw(g, x2, y2, index2, _curFram7, 0);
		_curFram7++;
		if (_curFram7 == s) {
			_curFram7 = 0;
		}
	}
	
	private void cityEffectBird(Graphics g) {
		// Clips to the band the city image covers, so birds vanish at its top edge.
		g.setClip(0, (240 - _city.getHeight()) / 2, 320, _city.getHeight());
		Animation a103 = Animation.load(103, 2);
		short s = a103.getActFrmNum(0);
		if (_birdY1 > (240 - _city.getHeight()) / 2) {
			_timeBird++;
			// _timeBird is shared. Birds 1 and 2 move (-5,-2) on two frames out of three and grow
			// their zoom (capped at 30) on the third. Bird 2 resets the counter, so a bird is
			// drawn only while its y is below the band's top.
			if (_timeBird > 2) {
				_zoomX1++;
				if (_zoomX1 >= 30) {
					_zoomX1 = 30;
				}
			} else {
				_birdX1 -= 5;
				_birdY1 -= 2;
			}
			a103.drawReduceEasy(g, _cityX + _birdX1, _birdY1, 0, _curFramBird,
					0, _zoomX1);
			_curFramBird++;
			if (_curFramBird > s - 1) {
				_curFramBird = 0;
			}
		}
		if (_birdY2 > (240 - _city.getHeight()) / 2) {
			if (_timeBird > 2) {
				_zoomX2++;
				_timeBird = 0;
				if (_zoomX2 >= 30) {
					_zoomX2 = 30;
				}
			} else {
				_birdX2 -= 5;
				_birdY2 -= 2;
			}
			a103.drawReduceEasy(g, _cityX + _birdX2, _birdY2, 0, _curFramBird2,
					0, _zoomX2);
			_curFramBird2++;
			if (_curFramBird2 > s - 1) {
				_curFramBird2 = 0;
			}
		}

		// The third bird flies only in the command stage. It moves (+6,-2) on two frames out of
		// three, is drawn without the _cityX offset, and restarts after 300 frames.
		if (cityProcess == CITY_COMMAND) {
			_timeBird1++;
			if (_timeBird1 > 2) {
				_zoomX3++;
				_timeBird1 = 0;
				if (_zoomX3 >= 30) {
					_zoomX3 = 30;
				}
			} else {
				_birdX3 += 6;
				_birdY3 -= 2;
			}
			_timeBird11++;
			if (_timeBird11 > 300) {
				resetBird3();
				_timeBird11 = 0;
			}
			a103.drawReduceEasy(g, _birdX3, _birdY3, 0x80000000,
					_curFramBird3, 0, _zoomX3);
			_curFramBird3++;
			if (_curFramBird3 > s - 1) {
				_curFramBird3 = 0;
			}
		}
	}
	
	private void cityEffectBoat(Graphics g) {
		Animation a104 = Animation.load(104, 2);
		
		// State 0 moves the boat. State 1 holds it still for 101 frames at each end, because
		// _timeBoat stays 0 meanwhile.
		switch (_boatStat) {
		case 0:
			_timeBoat++;
			break;
			
		case 1:
			_timeBoat1++;
			if (_timeBoat1 > 200 / 2) {
				_boatStat = 0;
				_timeBoat1 = 0;
			}
			break;
		}
		// Each leg covers 160 px at 1 px per frame. The offset is stored and both directions flip
		// before the pause starts.
		if (Math.abs(_timeBoat * _boatVx) >= 320 / 2) {
			_tempDxBoat += _boatVx * _timeBoat;
			_tempDyBoat += _boatVy * _timeBoat;
			_boatVx = -_boatVx;
			_boatVy = -_boatVy;
			_timeBoat = 0;
			_boatStat = 1;
		}
		int x = _cityX + 80 / 2 + (_timeBoat * _boatVx) + _tempDxBoat;
		int y = 140 + (_timeBoat * _boatVy) + _tempDyBoat;
		int index = 0;
		short s = a104.getActFrmNum(index);
		a104.draw(g, x, y, index, _curFramBoat, 0);

		_curFramBoat++;
		if (_curFramBoat == s) {
			_curFramBoat = 0;
		}
	}
	
	/**
	 * Puts the third bird back at its start, fully reduced.
	 */
	private void resetBird3() {
		_birdX3 = 0;
		_birdY3 = 120;
		_zoomX3 = 0;
	}
	
	/**
	 * Restores every scenery field to its declared starting value.
	 */
	private void resetAllcityEffect() {
		_curFramBird = 0;
		_curFramBird2 = 3;
		_curFramBird3 = 0;
		_curFram1 = 0;
		_curFram2 = 0;
		_curFram3 = 0;
		_curFram5 = 0;
		_curFram7 = 0;
		_curFramBoat = 0;

		_time1 = 0;
		_time5 = 0;
		_timeBoat = 0;
		_timeBoat1 = 0;
		_v2 = -1;
		_v3 = -1;
		_v5 = 1;
		_flipX = 0;
		_flipX3 = 0x80000000;
		_flipX5 = 0;
		_tempDx2 = 0;
		_tempDx3 = 0;
		_tempDx5 = 0;
		_tempDxBoat = 0;
		_tempDyBoat = 0;
		_time3 = 0;
		_timeBird = 0;
		_timeBird1 = 0;
		_timeBird11 = 0;
		_zoomX1 = -1;
		_zoomX2 = 5;
		_zoomX3 = 0;
		_timeVx = 0;
		_birdX1 = 640;
		_birdY1 = 120;
		_birdX2 = 660;
		_birdY2 = 140;
		_birdX3 = 0;
		_birdY3 = 120;
		_boatVx = -1;
		_boatVy = -1;
		_boatStat=0;
	}
}
