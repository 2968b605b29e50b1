/*
 * Runs the in-game system menu. It is a list of six entries that the player moves through with up
 * and down, and confirming one hands control to the matching scene or interface of GameMainLogic.
 * Cancel on any page goes back to the menu through GameInfo. format sets the layout once from the
 * constructor, and reset reopens the option page with the sound slider offset recomputed. draw
 * paints either the list or the mission text for the current page, then paints the title.
 */
package com.obvilio.other;

import com.obvilio.engine.Animation;
import com.obvilio.game.Actor;
import com.obvilio.game.GameInterface;
import com.obvilio.game.GameMainLogic;
import com.obvilio.game.GameParameter;
import com.obvilio.game.RoleTeamData;
import com.obvilio.gameUtil.Menu;
import com.obvilio.gameUtil.MenuHandler;
import com.obvilio.util.Function;

import javax.microedition.lcdui.Graphics;

// 系统选项界面
public class OptionInterface implements UIHandler, MenuHandler {

	private GameInfo _gameInfo;

	private GameMainLogic _mainLogic;

	/**
	 * The page ids are swapped relative to MissionInterface: here the option list is page 0 and
	 * the mission text is page 1.
	 */
	private final static int MISSON_PAGE = 1;

	private final static int OPTION_PAGE = 0;

	// 页面的状态
	private final static int PAGE_BROWSE = 0;

	private final static int PAGE_HANDLE = 1;

	/**
	 * Positions of the entries in _inmenu. update turns the highlighted index into an action
	 * through these constants, so the array and the constants must keep the same order.
	 */
	private final static int INDEX_CONTINUE = 0;

	private final static int INDEX_HELP = 1;

	private final static int INDEX_SOUND = 2;

	private final static int INDEX_RENWU = 3;

	private final static int INDEX_RETURN_TO_MENU = 4;

	private final static int INDEX_EXIT = 5;

	private static final String[] TITLES = { GameParameter.XITONG };

	private int _pageIndex;

	private int _pageMaxNum;

	// 声音是否开启
	private boolean _soundOn = false;

	Menu _menu;

	// 当前页面是否包含二级菜单
	private boolean _isSubMenu = false;

	private boolean _isTrue = false;

	private int _descriptionX;

	private int _descriptionY;

	private int _descriptionH;

	private int _curItemIndexInPage;

	RoleTeamData _teamData;

	private int _rmsPageState;

	private int _soundButtonX;

	private int _soundButtonOffsetX;

	private int _soundVolume;

	private final static int MAX_SOUND = 80;

	private int _startX;

	private int _startY;

	private int _missonIndex;

	private String[] _missonContent;

	private final static int[] _scenarioValue = { 3, 4, 7, 8, 9, 15, 16, 17,
			18, 25, 26, 27, 30, 35, 36, 40, 42, 43, 50, 51, 52, 53, 54, 55, 60,
			61, 62, 63, 64, 65, 66, 70, 71, 72, 73, 74, 75, 80, 81, 82, 83, 84,
			85 };

	String[] _inmenu = { "继续游戏", "帮助", "声音", "任务", "返回主菜单",
			"退出游戏", };

	private int _rmsPageStrX;

	private int _rmsPageStrY;

	private int _rmsPageTimeX;

	private int _rmsPageTimeY;

	private int _rmsRoleStartY;

	private String _tempStr;

	private int _rmsPageSubMenuStrY;

	private int _rmsFrameW;

	private int _drawStartX;

	private int _drawStartY;

	private int _space;

	private int _drawH;

	private boolean[] _roles;

	private boolean _existRms;

	private Actor[] _roleActors;

	private Animation[] _rolesAni;

	public OptionInterface(GameInfo gameInfo) {
		_gameInfo = gameInfo;
		_mainLogic = GameMainLogic.getInstance();
		format();
	}

	public void draw(Graphics g, int cameraX, int cameraY) {
		switch (_pageIndex) {
		case OPTION_PAGE:
			Function.drawBK(g, false, false, false, "", "");
			Function.drawItem(g, 160,
					48, _inmenu,
					Function.C_WORD_SPACE_Y, _curItemIndexInPage,
					Graphics.TOP | Graphics.HCENTER);
			Function.drawSoftItem(g, 6);
			break;
		case MISSON_PAGE:
			Function.drawBK(g, false, false, false, "", "");
			Function.drawRollStrings(g, _missonContent[0], 20, 50,
					Function.C_WORD_SPACE_Y, Function.C_WORD_SPACE_Y + 5,
					Function.C_WORD_W, 0);
			Function.drawRollColorStrings(g, _missonContent[1], 20, 50
					+ Function.C_WORD_SPACE_Y + 5, Function.C_WORD_SPACE_Y,
					240 - Function.C_WORD_SPACE_Y * 2 + 5, Function.C_WORD_W,
					0);
			Function.drawSoftItem(g, 61);
			break;
		default:
			break;
		}
		// The title is drawn after either page, so it is painted over the page content.
		Function.drawTitle(g, _pageIndex, TITLES);
	}

	private void initChangeTitleBar() {
		switch (_pageIndex) {
		// PAGE_BROWSE is 0, the same value as OPTION_PAGE, so on the option page this puts the
		// highlight back on the first entry.
		case PAGE_BROWSE:
			_curItemIndexInPage = INDEX_CONTINUE;
			break;
		default:
			break;
		}
	}

	private void initMissonPage() {
		_teamData = RoleTeamData.getInstance();
		int[] scenario = _teamData.getScenario();
		// The mission text is refetched only when the scenario id changes, the same caching as in
		// MissionInterface.
		if (_missonIndex != scenario[0]) {
			_missonIndex = scenario[0];
			_missonContent = getCurrentMission(_missonIndex);
		}
	}

	private final String[] getCurrentMission(int index) {
		for (int i = 0; i < _scenarioValue.length; i++) {
			if (index == _scenarioValue[i]) {
				return GameParameter.MISSON0[i];
			}
		}
		return new String[] { GameParameter.KONG, GameParameter.KONG };
	}

	private void formatRmsPage() {
		_rolesAni = new Animation[2];
		_roleActors = new Actor[2];
		_drawStartX = 32;
		_space = 12;
		_drawStartY = 45;
		_drawH = 60 - _space;

		// With _drawStartX 32, _drawStartY 45 and _drawH 48, these come to x 37 and y 69 for the
		// label, x 288 and y 93 for the time, y 78 for the role row and a frame width of 256. They
		// keep these values after initPageInfo later moves _drawStartY to 40.
		_rmsPageStrX = _drawStartX + 5;
		_rmsPageStrY = _drawStartY + _drawH / 2;
		_rmsPageTimeX = 320 - _drawStartX;
		_rmsPageTimeY = _drawStartY + _drawH;
		_rmsRoleStartY = _drawStartY + _drawH - 15;
		_rmsPageSubMenuStrY = 120;
		_rmsFrameW = 320 - _drawStartX * 2;
	}

	private void initRmsPage() {

		// Without a saved record, only _existRms is cleared; paintRmsPageInfo checks it to show
		// the empty-record text.
		if (!Function.isExistRecord()) {
			_existRms = false;
			return;
		}
		_existRms = true;
		_roles = _teamData.getBattleInfo();
		int headCount = _roles.length;
		Animation[] animation = new Animation[headCount];
		_roleActors = new Actor[headCount];
		// 初始化所有人物动画
		for (int i = 0; i < headCount; i++) {
			// Each role's animation is reused if one is already cached for its id, and loaded
			// otherwise.
			_rolesAni[i] = Animation.getAnimation(i);
			if (_rolesAni[i] == null) {
				_rolesAni[i] = Animation.load(i, 2);
			}
			_roleActors[i] = new Actor(i, _rolesAni[i]);
		}
		int startY = _drawStartY + _drawH - 15;
		int startX = _drawStartX + 25 + Function.C_WORD_W * 2;
		int _terval = startX;
		// Flagged roles are laid out left to right from startX, each _teamterval further on, and
		// unflagged roles take no slot. For example, with C_WORD_W 16, startX is 89 and
		// _teamterval is (320 - 32 - 89) / 4 = 49, giving x 89, 138 and 187.
		int _teamterval = (320 - _drawStartX - _terval) / 4;
		for (int i = 0; i < _roles.length; i++) {
			if (_roles[i]) {
				// Positions are passed shifted left by 10, the same fixed-point form used for _y
				// when drawing.
				_roleActors[i].init(_terval << 10, startY << 10,
						-2147483640);
				_roleActors[i]._loopAction = true;
				_terval += _teamterval;
			}
		}

	}

	private void paintRmsPageInfo(Graphics g) {
		int rmsPageStrX = _drawStartX + 5;
		int rmsPageStrY = _drawStartY + _drawH / 2 - Function.C_WORD_SPACE_Y
				/ 2;
		// The clip is opened to the whole 320x240 screen and the colour set to black before any
		// text is drawn.
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		if (!_existRms) {
			Function.drawString(g, GameParameter.WUCUNDANG,
					160, rmsPageStrY,
					Graphics.TOP | Graphics.HCENTER);
			switch (_rmsPageState) {
			case OptionInterface.PAGE_HANDLE:
				// An open menu is drawn last so it covers the page. With no record, the method
				// stops here.
				_menu.draw(g);
				break;
			default:
				break;
			}
			return;
		}
		// 描绘时间
		Function.drawTime(g, _rmsPageTimeX, _rmsPageTimeY,
				GameMainLogic.timeHour, GameMainLogic.timeMinute,
				Graphics.BOTTOM, Function.NUMBER);
		Function.drawString(g, TITLES[0], rmsPageStrX, rmsPageStrY,
				Graphics.TOP | Graphics.LEFT);
		int rmsRoleStartY = _drawStartY + _drawH - 15;
		for (int i = 0; i < _roles.length; i++) {
			if (_roles[i]) {
				// Each frame, the actor's y is reset to the role row, the actor is drawn, and then
				// it is stepped so its looping action advances.
				_roleActors[i]._y = _rmsRoleStartY << 10;
				_roleActors[i].draw(g, 0, 0, 0);
				_roleActors[i].step();
			}
		}
		switch (_rmsPageState) {
		case OptionInterface.PAGE_HANDLE:
			_menu.draw(g);
			break;
		default:
			break;
		}
	}

	public void update() {
		GameMainLogic gameLogic = GameMainLogic.getInstance();
		// Confirm on the option page jumps to the screen for the highlighted entry, while confirm
		// on the mission page does nothing. The key is reset in either case.
		if (gameLogic.isPressConfirmKey()) {
			switch (_pageIndex) {
			case OPTION_PAGE:
				switch (_curItemIndexInPage) {
				case INDEX_CONTINUE:
					_mainLogic.changeToWorldScene();
					break;
				case INDEX_HELP:
					_mainLogic.changeToInterface(GameInterface.GAME_HELP);
					break;
				case INDEX_SOUND :
					_mainLogic.changeToInterface(GameInterface.GAME_SOUND);
					break;
				case INDEX_RENWU:
					_mainLogic.changeToInfoPanel();
					_mainLogic.changeToMission();
					break;
				case INDEX_RETURN_TO_MENU:
					_mainLogic.changeToInterface(GameInterface.GAME_RETURNMENU_TIP);
					break;
				case INDEX_EXIT:
					_mainLogic.changeToInterface(GameInterface.GAME_EXIT_PART);
					break;
				}
				break;
			case MISSON_PAGE:
				break;
			}
			gameLogic.resetCurKey();
			return;
		}
		if (gameLogic.isPressCancelKey()) {
			// Cancel leaves for the menu from any page.
			switch (_pageIndex) {
			default:
				exitHandle();
				gameLogic.resetCurKey();
				return;
			}
		}

		// The key is read and then cleared before it is acted on, so each press moves the
		// highlight once.
		int key = gameLogic.getCurKey();
		gameLogic.resetCurKey();
		switch (key) {
		case GameMainLogic.KEY_UP:

			switch (_pageIndex) {
			case OPTION_PAGE:
				// Up steps back through _inmenu and wraps from the first item to the last.
				_curItemIndexInPage--;
				if (_curItemIndexInPage < 0) {
					_curItemIndexInPage = _inmenu.length - 1;
				}
				break;
			case MISSON_PAGE:
				break;
			default:
				break;
			}
			break;

		case GameMainLogic.KEY_DOWN:
			switch (_pageIndex) {
			case OPTION_PAGE:
				// Down steps forward and wraps from the last item to the first.
				_curItemIndexInPage++;
				if (_curItemIndexInPage > _inmenu.length - 1) {
					_curItemIndexInPage = 0;
				}
				break;
			case MISSON_PAGE:
				break;
			default:
				break;
			}
			break;
		}

	}

	private void initPageInfo() {

		_drawStartX = 32;
		_space = 12;
		_drawStartY = 40;
		_drawH = 60 - _space;
	}

	// 退出按钮处理
	private final void exitHandle() {
		_gameInfo.changeToMenu();
	}

	public void reset() {
		// Only the page is reset. _curItemIndexInPage keeps its last value, so the menu reopens on
		// the entry chosen before.
		_pageIndex = OPTION_PAGE;
		_soundVolume = Function.getSoundValue();
		// Scales the volume against MAX_SOUND 80 to the pixel width of sprite 41, for example
		// volume 40 and 100 pixels give 50.
		_soundButtonOffsetX = _soundVolume
				* Function.PANEL.getSptWidth(41) / MAX_SOUND;
		initPageInfo();
	}

	private void format() {
		_pageIndex = OPTION_PAGE;
		_descriptionX = 32;
		_descriptionY = 240 - Function.PANEL.getSptHeight(2)
				- 20 + 13;
		_descriptionH = 240 - _descriptionY - 5;
		formatRmsPage();
		_teamData = RoleTeamData.getInstance();
		_pageMaxNum = TITLES.length;
		// 声音调整框
		_soundButtonX = 160 - Function.PANEL.getSptWidth(41) / 2;
		_missonContent = new String[] { GameParameter.KONG, GameParameter.KONG };
		// Runs after formatRmsPage, so _drawStartY ends at 40 rather than 45.
		initPageInfo();
	}

	public void cancelHandle() {
		// Menu callbacks: this method and resultHandle both drop the menu and set _rmsPageState
		// back to browsing, whatever the page or chosen index.
		_menu = null;
		switch (_pageIndex) {

		default:
			_rmsPageState = PAGE_BROWSE;
			break;
		}

	}

	public void resultHandle(int index) {
		_menu = null;
		switch (_pageIndex) {
		default:
			_rmsPageState = PAGE_BROWSE;
			break;
		}
	}

	public void shortcutKeyHandle(int shortcutKeyIndex) {

	}
}
