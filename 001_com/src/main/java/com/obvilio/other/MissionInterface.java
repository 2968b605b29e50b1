/*
 * Shows the text of the team's current mission and leaves on cancel. The constructor runs format
 * once, which sets the layout values and a blank two-string mission. reset runs each time the
 * screen opens: it rereads the sound volume, reapplies the layout and calls initMissonPage, which
 * maps the first RoleTeamData scenario value to an entry of GameParameter.MISSON0. draw paints
 * that pair as a heading and a coloured body, and update only acts on confirm and cancel.
 */
package com.obvilio.other;

import com.obvilio.game.GameMainLogic;
import com.obvilio.game.GameParameter;
import com.obvilio.game.RoleTeamData;
import com.obvilio.gameUtil.Menu;
import com.obvilio.gameUtil.MenuHandler;
import com.obvilio.util.Function;

import javax.microedition.lcdui.Graphics;

// 任务界面
public class MissionInterface implements UIHandler, MenuHandler {

	private GameInfo _gameInfo;

	private GameMainLogic _mainLogic;

	private final static int MISSON_PAGE = 0;

	private final static int OPTION_PAGE = 1;

	// 页面的状态
	private final static int PAGE_BROWSE = 0;

	private final static int PAGE_HANDLE = 1;

	private static final String[] TITLES = { "任务" };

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

	/**
	 * Scenario ids that have mission text. The position of an id here is the row read from
	 * GameParameter.MISSON0, so the two must keep the same order and length.
	 */
	private final static int[] _scenarioValue = { 3, 4, 7, 8, 9, 15, 16, 17,
			18, 25, 26, 27, 30, 35, 36, 40, 42, 43, 50, 51, 52, 53, 54, 55, 60,
			61, 62, 63, 64, 65, 66, 70, 71, 72, 73, 74, 75,80,81,82,83,84,85 };

	private int _drawStartX;

	private int _drawStartY;

	private int _space;

	private int _drawH;

	public MissionInterface(GameInfo gameInfo) {
		_gameInfo = gameInfo;
		_mainLogic = GameMainLogic.getInstance();
		format();
	}

	public void draw(Graphics g, int cameraX, int cameraY) {
		
		switch (_pageIndex) {
		case MISSON_PAGE:
			Function.drawBK(g, false, false, false, "", "");
			Function.drawRollStrings(g, _missonContent[0], 20, 50,
					Function.C_WORD_SPACE_Y, Function.C_WORD_SPACE_Y + 5,
					Function.C_WORD_W, 0);
			// The body's y is 50 plus the same C_WORD_SPACE_Y + 5 passed with the heading, which
			// puts it directly under the heading's block.
			Function.drawRollColorStrings(g, _missonContent[1], 20, 50
					+ Function.C_WORD_SPACE_Y + 5, Function.C_WORD_SPACE_Y,
					240 - Function.C_WORD_SPACE_Y * 2 + 5, Function.C_WORD_W,
					0);
			break;
		default:
			break;
		}
		Function.drawTitle(g, _pageIndex, TITLES);
		Function.drawSoftItem(g, 7);
	}

	private void initMissonPage() {
		_teamData = RoleTeamData.getInstance();
		int[] scenario = _teamData.getScenario();
		// The text is looked up again only when the scenario id differs from the cached
		// _missonIndex. _missonIndex starts at 0, which is not in _scenarioValue, so the blank
		// pair set by format matches what a lookup of 0 would return.
		if (_missonIndex != scenario[0]) {
			_missonIndex = scenario[0];
			_missonContent = getCurrentMission(_missonIndex);
		}
	}

	private final String[] getCurrentMission(int index) {
		// Linear search: scenario 7 is at position 2, so MISSON0[2] is returned. An id missing
		// from the table, such as 5, gets a new pair of GameParameter.KONG strings.
		for (int i = 0; i < _scenarioValue.length; i++) {
			if (index == _scenarioValue[i]) {
				return GameParameter.MISSON0[i];
			}
		}
		return new String[] { GameParameter.KONG, GameParameter.KONG };
	}

	private void formatRmsPage() {

		_drawStartX = 32;
		_space = 12;
		_drawStartY = 45;
		_drawH = 60 - _space;

	}

	private void initRmsPage() {
		
	}

	public void update() {
		GameMainLogic gameLogic = GameMainLogic.getInstance();
		// Confirm is consumed with no action and cancel leaves the screen. resetCurKey is called
		// in both cases, so the press is cleared.
		if (gameLogic.isPressConfirmKey()) {
			gameLogic.resetCurKey();
			return;
		}
		if (gameLogic.isPressCancelKey()) {
			exitHandle();
			gameLogic.resetCurKey();
			return;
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
		GameMainLogic gameLogic = GameMainLogic.getInstance();
		_gameInfo.changeInterface(5);
		gameLogic._state = 3;
	}

	public void reset() {
		_pageIndex = MISSON_PAGE;
		_soundVolume = Function.getSoundValue();
		// Scales the volume against MAX_SOUND 80 to the pixel width of sprite 41. For example,
		// volume 40 and a 100-pixel sprite give an offset of 50; multiplying before dividing keeps
		// the integer result from dropping to 0.
		_soundButtonOffsetX = _soundVolume
				* Function.PANEL.getSptWidth(41) / MAX_SOUND;
		initPageInfo();
		initRmsPage();
		initMissonPage();
	}

	private void format() {
		_pageIndex = MISSON_PAGE;
		_descriptionX = 32;
		// If sprite 2 is 30 pixels high, _descriptionY is 240 - 30 - 20 + 13 = 203 and
		// _descriptionH is 240 - 203 - 5 = 32.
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
