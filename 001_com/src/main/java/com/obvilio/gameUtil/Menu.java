/*
 * Holds one shared menu object that can show several layouts: a tabbed item list, a tabbed skill
 * list, a small floating menu, a battle list and a four-way panel, chosen by _style. A caller gets
 * the instance through getInstance(handler), calls one init method to load data and layout, and
 * then calls draw(g) once per frame; draw paints and then polls GameMainLogic for keys. The tabbed
 * lists are rebuilt in two stages: a title-bar method filters database entries for the current tab
 * into the _all* arrays, then initChangePage copies the current page into the _curPage* arrays. On
 * confirm or cancel the menu clears its references through dispose and then calls the handler.
 * Because the instance is reused, fields that an init method does not set keep their values from
 * the previous use.
 */
package com.obvilio.gameUtil;

import com.obvilio.db.GameDB;
import com.obvilio.game.GameMainLogic;
import com.obvilio.game.GameParameter;
import com.obvilio.game.GameRoleData;
import com.obvilio.game.RoleFighter;
import com.obvilio.game.RoleTeamData;
import com.obvilio.util.Function;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 菜单类
 */
public class Menu {

	/**
	 * Receives results; set on every getInstance call and nulled by dispose, so the notify methods
	 * copy it to a local before disposing.
	 */
	private MenuHandler _handler;

	// 当前样式
	private int _style;

	// 当前菜单标题
	private String _title;

	/*
	 * 以下内容为菜单样式常量
	 */
	private static final int STYLE_DEFAULT = 0;
	/**
	 * Styles set by the init methods; draw has branches only for DEFAULT, SKILL and USERDEFINED.
	 */
	private static final int STYLE_PANEL = 1; // 面板
	private static final int STYLE_SKILL = 2;
	private static final int STYLE_USERDEFINED = 3;
	private static final int STYLE_BATTLE = 4;// 战斗模式使用
	/*
	 * 下面的常量为面板的图像标号，数组中的结果为生成该图像所需要的sprite_id
	 */
	private static final int INDEX_PANEL_ATTACK = 0;
	private static final int INDEX_PANEL_SKILL = 1;
	private static final int INDEX_PANEL_DEFENCE = 2;
	private static final int INDEX_PANEL_THING = 3;

	/**
	 * Sprite id per panel slot; the selected slot is drawn with id plus INDEX_PANEL_SPT_ID_OFFSET,
	 * so attack 21 becomes 17.
	 */
	private static final int[] INDEX_PANEL_SPT_ID = { 21, 19, 20, 22 };
	/* 定义面板的位置，数组中的元素为面板的位置坐标 */
	private static final int[][] INDEX_PANEL_POSITION = { { 25, 240 }, { 0, 260 }, { 25, 280 }, { 50, 260 } };
	/* 定义面板选中时的spt_id与未选中时的差 */
	private static final int INDEX_PANEL_SPT_ID_OFFSET = -4;
	/* 定义面板id常量结束 */

	private int[] _thingIndex;
	/**
	 * Counts matching _thingIndex position for position; shown as the right-hand column of the
	 * item list.
	 */
	private int[] _thingNum;
	/**
	 * Set by initDefaultStyle and initSkillStyle(int[], int[]); the title-bar methods read it for
	 * names, kinds and descriptions.
	 */
	GameDB _db;

	/**
	 * Stored by initBattleStyle and cleared by dispose.
	 */
	private boolean[] _validFlag;

	/**
	 * Per-skill flags aligned with _curRoleskill; initChangeSkillTitleBar copies the entries for
	 * the current tab into _curValidSkillFlag.
	 */
	private int[] _validSkillFlag;

	/**
	 * Flags for the current tab's skills: above 0 draws the row in normal colours, and only 1 or 2
	 * lets confirm report the skill.
	 */
	private int[] _curValidSkillFlag;

	/**
	 * Battle-list text per item, indexed by the absolute position from getResultForDefault.
	 */
	private String[] _decription;

	// ======================================

	private int _menuFrameX;
	/**
	 * The frame is centred on a 320x240 screen, for example x = (320 - 213) / 2 = 53 and y = (240
	 * - 102) / 2 = 69.
	 */
	private int _menuFrameY;
	private int _menuFrameW;
	private int _menuFrameH;

	/**
	 * Rows per page for the battle list; it is the divisor for the page count and the multiplier
	 * in getResultForDefault.
	 */
	private int _menuItemNumInPage;
	private int _menuStartPosY;
	private int _menuItemSpace;
	private int _titleY;
	/**
	 * Left limit for the scrolling description: the frame's left edge minus the text width, so the
	 * text scrolls fully past the edge.
	 */
	private int _decriptionEndX;

	private String _descriptionInfo;

	private int _pageNumY;
	private int _descriptionSpace;

	private String[] _menuItem;
	/**
	 * Numbers shown beside items; the battle paint methods fill it with -1 per item when it is
	 * null.
	 */
	private int[] _itemAdd;
	private String _itemTitle;
	private String _itemAddTitle;
	/**
	 * Row cursor for the floating and battle menus; dispose resets it to 0.
	 */
	public int _itemIndex;
	/**
	 * Maps a shown row to a result: thing or skill ids in the tabbed lists, and result codes for
	 * rows 0 and 1 of a floating menu when _isTransIndex is set.
	 */
	private int[] _tempIndex;
	private boolean _isTransIndex = false;

	private int _pageIndex;
	private int _pageNum;
	private int[] _color;

	/**
	 * Left x of the name column; the value column is right-aligned at 320 - _startX, mirroring it.
	 */
	private int _startX;
	private int _startY;

	private int _descriptionX;
	private int _descriptionY;
	private int _descriptionH;

	/**
	 * Current page slice, rebuilt by initChangePage from _allItem and _allItemInfo.
	 */
	private String[] _curPageItem;
	private String[] _curPageItemInfo;

	/**
	 * Every entry of the current tab, built by the title-bar methods; it is sized to the exact
	 * match count.
	 */
	private String[] _allItem;
	private String[] _allItemInfo;

	private int[] _allItemColor;
	private int[] _curPageItemColor;
	private int[] _curPageItemInfoColor;

	private int _itemSpaceY;

	/**
	 * Cursor across all items of the tab, not just the page; it indexes _itemDescription and
	 * _tempIndex.
	 */
	private int _curItemIndex;
	/**
	 * Row within the page: _curItemIndex % _maxItemNumPerPage, so with 4 rows index 6 is row 2.
	 */
	private int _curItemIndexInPage;

	/**
	 * Height of the list area; divided by the row spacing it gives the rows per page, for example
	 * 4 rows when it is 4 * C_WORD_SPACE_Y.
	 */
	private int _editH;
	private int _itemSpace;

	private int _maxItemNumPerPage;

	/**
	 * Its meaning depends on the style: entries in the current tab for the item and skill lists,
	 * entries for the floating menu, and rows on the current page for the battle list.
	 */
	public int _itemNum;
	private int _maxPage;
	private int _curPage;
	private int _curPageItemNum;

	/**
	 * Page text shaped "current/max", such as "2/3".
	 */
	private String _showPage;
	private String[] _titles;

	/**
	 * Zero-based tab; the filters keep entries whose kind equals this value + 1.
	 */
	private int _curTitleIndex;

	String[] _itemDescription;

	RoleTeamData _teamData;
	private int _state;
	private static final int C_STATE_BROWSE = 0;
	private static final int C_STATE_USE = 1;

	private int _roleIndex;
	private int _maxRoleNumber;
	private GameRoleData[] _roleData;
	boolean[] _curRoles;
	private int[] _tempRoleIndex;
	/**
	 * Skill ids of the role, set by initSkillStyle(int[], int[]) and read position for position
	 * with _validSkillFlag.
	 */
	private int[] _curRoleskill;

	private int _time = 0;
	private int _space = 0;

	protected String _roleName;
	/**
	 * Panel slot flags; 0-2 are attack, skill and defence, 3 is things and 4 is the pet slot.
	 * formatForDefault reallocates it to the item count with every entry false.
	 */
	private boolean[] _isValidMenuItem = new boolean[5];
	/**
	 * Selected panel slot, 0 to 4.
	 */
	private int _chooseInxForPanel;
	/* 面板中心的坐标 */
	private static final int C_PANEL_POS_X = 160;
	private static final int C_PANEL_POS_Y = 140;
	private static final int C_PANEL_ITEM_OFFSET = 20;
	/**
	 * Up, left, right and down offsets from a centre point; C_PANEL_ITEM_OFFSET is also used by
	 * the floating menus to place their first row.
	 */
	private static final int[][] C_PANEL_ITEM_POS_OFFSET = { { 0, -C_PANEL_ITEM_OFFSET },
			{ -C_PANEL_ITEM_OFFSET, 0 }, { C_PANEL_ITEM_OFFSET, 0 }, { 0, C_PANEL_ITEM_OFFSET } };
	/* 面板中心的坐标结束 */
	private static Menu _instance;

	// 浮动菜单开始
	private int _littleMenuX;
	private int _littleMenuY;
	private int _littleMenuItemX;
	private int _littleMenuItemStartY;
	private int _littleMenuH;
	/**
	 * Action number passed to Function._ani_111.draw for the floating menu's background, chosen by
	 * the number of items.
	 */
	private int _littleMenuAniAction;
	// 浮动菜单结束

	private boolean _isUpdateKey;

	/**
	 * Only getInstance creates an instance; format has an empty body.
	 */
	private Menu() {
		this.format();
	}

	/**
	 * Paints first and then handles keys in the same call, so a key's effect is seen on the next
	 * frame; for PANEL and BATTLE no branch runs.
	 */
	public final void draw(Graphics g) {
		switch (_style) {
		case STYLE_DEFAULT:
			paintForDefaultStyle(g);
			keyRespondForDefaultStyle();
			break;
		case STYLE_SKILL:
			paintForSkillStyle(g);
			keyRespondForSkillStyle();
			break;
		case STYLE_USERDEFINED:
			paintForUserdefinedStyle(g);
			keyRespondForUserdefinedStyle();
			break;
		}
	}

	/**
	 * The handler runs after dispose, so if it opens a new menu on this shared instance, that
	 * setup is not wiped afterwards.
	 */
	public final void notifyHandlerForResult(final int index) {
		final MenuHandler mh = _handler;
		dispose();
		mh.resultHandle(index);
	}

	public final void notifyHandlerForCancel() {
		final MenuHandler mh = _handler;
		dispose();
		mh.cancelHandle();
	}

	/**
	 * Same copy, dispose, call order as notifyHandlerForResult, passing the key on to the handler.
	 */
	private final void shortcutKeyForDefault(final int key) {
		final MenuHandler mh = _handler;
		dispose();
		mh.shortcutKeyHandle(key);
	}

	/**
	 * Clears the handler, text and flag arrays and the cursor; style, paging and tab arrays stay,
	 * so the next init method must set what it needs.
	 */
	private final void dispose() {
		_handler = null;
		_menuItem = null;
		_validSkillFlag = null;
		_validFlag = null;
		_decription = null;
		_title = null;
		_descriptionInfo = null;
		_itemAdd = null;
		_itemTitle = null;
		_itemAdd = null;
		_itemIndex = 0;
	}

	/**
	 * Drops the current key so that the press that opened the menu is not handled again on its
	 * first frame.
	 */
	private final void clearKey() {
		GameMainLogic.getInstance().resetCurKey();
	}

	/**
	 * Uses the current _menuItemSpace without setting it; with spacing s the rows per page are
	 * (102 - 5 - 3s - s + 3) / s, so s = 16 gives 36 / 16 = 2.
	 */
	private final void calculateMenuSize() {
		_menuFrameW = 213;
		_menuFrameH = 102;
		_menuFrameX = 320 - _menuFrameW;
		_menuFrameY = 240 - _menuFrameH;
		_menuFrameX /= 2;
		_menuFrameY /= 2;
		int thing = _menuItemSpace * 2;
		_descriptionSpace = _menuItemSpace * 2;
		_descriptionY = _menuFrameY + _menuFrameH - thing;
		thing += _menuItemSpace;
		final int start = 5;
		_menuItemNumInPage = (_menuFrameH - start - thing - _menuItemSpace + 3)
				/ _menuItemSpace;
		_menuStartPosY = _menuFrameY + start;
		_pageNumY = _menuFrameY + _menuFrameH - thing;
	}

	/**
	 * Sets the row spacing to C_WORD_H and puts the description 1.5 rows above the frame bottom;
	 * it leaves the rows-per-page count unchanged.
	 */
	public final void calculateMenuNormalSize() {
		_menuFrameW = 213;
		_menuFrameH = 102;
		_menuFrameX = 320 - _menuFrameW;
		_menuFrameY = 240 - _menuFrameH;
		_menuFrameX /= 2;
		_menuFrameY /= 2;
		_menuItemSpace = Function.C_WORD_H;
		int thing = _menuItemSpace * 3 / 2;
		_descriptionSpace = _menuItemSpace * 3 / 2;
		_descriptionY = _menuFrameY + _menuFrameH - thing;
		thing += _menuItemSpace / 2 + 4;
		final int start = 5;
		_menuStartPosY = _menuFrameY + start;
	}

	public final void initDefaultStyle(int[] thing, int[] num) {
		// Item list with tabs; thing and num must be the same length. _db must be set before
		// initChangeThingTitleBar, and the title bar must be built before initChangePage because
		// the page is sliced from _allItem using _itemNum.
		_style = STYLE_DEFAULT;

		_thingIndex = thing;
		_thingNum = num;

		_db = GameDB.getGameDataBase();

		_startX = 88;
		_startY = 117;
		_itemSpaceY = Function.C_WORD_SPACE_Y;
		_editH = _itemSpaceY * 4;

		_maxItemNumPerPage = _editH / _itemSpaceY;
		_curPageItem = new String[_maxItemNumPerPage];

		_descriptionX = 87;
		_descriptionY = 18;
		_descriptionH = 45;

		_curTitleIndex = 0;

		initChangeThingTitleBar();
		initChangePage();

		this.clearKey();
	}

	public final void initBattleStyle(String[] menuItem,
			final String title, final String[] decriptions,
			final int[] itemAdd, final String itemTitle,
			final String itemAddTitle) {
		// Passes a null validFlag to the full overload.
		initBattleStyle(menuItem, null, title, decriptions, itemAdd,
				itemTitle, itemAddTitle);
	}

	public final void initBattleStyle(String[] menuItem,
			final boolean[] validFlag, final String title,
			final String[] decriptions, final int[] itemAdd,
			final String itemTitle, final String itemAddTitle) {
		// 重新设置菜单大小等设置
		_menuFrameW = 213;
		// A taller frame of 144 centres at y = (240 - 144) / 2 = 48; rows per page are (142 - 4s)
		// / s, so s = 16 gives 78 / 16 = 4.
		_menuFrameH = 144;
		_menuFrameX = 320 - _menuFrameW;
		_menuFrameY = 240 - _menuFrameH;
		_menuFrameX /= 2;
		_menuFrameY /= 2;
		_menuItemSpace = Function.C_WORD_H;
		_menuItemNumInPage = (_menuFrameH - 5 - _menuItemSpace * 3 - _menuItemSpace + 3)
				/ _menuItemSpace;
		_style = STYLE_BATTLE;
		_decription = decriptions;
		_title = title;
		_validFlag = validFlag;
		_itemAdd = itemAdd;
		_itemTitle = itemTitle;
		_itemAddTitle = itemAddTitle;
		// formatForDefault divides by _menuItemNumInPage, which is computed above from the frame
		// height and row spacing.
		formatForDefault(menuItem);
		this.clearKey();
	}

	public void initUserdefinedStyle(String[] menuItem, boolean isUpdateKey) {
		// Centred floating menu at x 160, y 48; for 1 to 3 items the first row is at 48 + 10 + 20
		// = 78. Other lengths keep the previous start y and background action.
		_itemIndex = 0;
		_isUpdateKey = isUpdateKey;
		_style = STYLE_USERDEFINED;
		_littleMenuX = 320 / 2;
		_littleMenuY = 48;
		_littleMenuItemX = _littleMenuX;
		// The item count picks the background action: 17, 16 or 15 for 1, 2 or 3 items.
		switch (menuItem.length) {
		case 1:
			_littleMenuItemStartY = _littleMenuY + 10 + C_PANEL_ITEM_OFFSET;
			_littleMenuAniAction = 17;
			break;
		case 2:
			_littleMenuItemStartY = _littleMenuY + 10 + C_PANEL_ITEM_OFFSET;
			_littleMenuAniAction = 16;
			break;
		case 3:
			_littleMenuItemStartY = _littleMenuY + 10 + C_PANEL_ITEM_OFFSET;
			_littleMenuAniAction = 15;
			break;
		}
		_menuItem = menuItem;
		_itemNum = _menuItem.length;
		_pageIndex = 0;
		_isTransIndex = false;
	}

	public void initUserdefinedStyle(String[] menuItem, int x, int y,
			int[] tempIndex, boolean btrue) {
		// Floating menu at a given point, always taking keys; _itemIndex is not reset here. Items
		// sit at x + 35 except in the 4-item case and the 3-item case below. Two items start at y
		// + 10 + 10 = y + 20, and four items at y + 18.
		_isUpdateKey = true;
		_style = STYLE_USERDEFINED;
		_littleMenuX = x;
		_littleMenuY = y;
		_littleMenuItemX = _littleMenuX + 35;
		switch (menuItem.length) {
		case 1:
			_littleMenuItemStartY = _littleMenuY + 10 + C_PANEL_ITEM_OFFSET;
			_littleMenuAniAction = 17;
			break;
		case 2:
			_littleMenuItemStartY = (int) (_littleMenuY + 10 + C_PANEL_ITEM_OFFSET * 0.5);
			_littleMenuAniAction = 20;
			break;
		case 3:
			_littleMenuItemStartY = _littleMenuY + 10 + C_PANEL_ITEM_OFFSET;
			_littleMenuAniAction = 15;
			// When the third label equals this text, the item column is centred on x instead of
			// shifted right.
			if (menuItem[2].equals("药店")) {
				_littleMenuItemX = _littleMenuX;

			}
			break;
		case 4:
			_littleMenuItemX = _littleMenuX;
			_littleMenuItemStartY = (int) (_littleMenuY + C_PANEL_ITEM_OFFSET * 0.9);
			_littleMenuAniAction = 15;
			break;
		}
		_menuItem = menuItem;
		_itemNum = _menuItem.length;
		_pageIndex = 0;
		_tempIndex = tempIndex;
		// When btrue is set, confirm maps rows 0 and 1 through tempIndex and handles row 2 on its
		// own (see keyRespondForUserdefinedStyle).
		_isTransIndex = btrue;
	}

	public void changeItem(int index, String str) {
		// Replaces one label in place; index must lie within the current _menuItem.
		_menuItem[index] = str;
	}

	public final void initSkillStyle(String[] menuItem, int[] validSkillId,
			int[] itemAdd, String itemTitle, String[] decriptions) {
		// The rows come from initChangeSkillTitleBar, which reads _curRoleskill and _db as last
		// stored; an _editH of 80 gives 80 / C_WORD_SPACE_Y rows per page.
		_style = STYLE_SKILL;
		_validSkillFlag = validSkillId;
		_itemAdd = itemAdd;

		_startX = 64;
		_startY = 104;
		_itemSpaceY = Function.C_WORD_SPACE_Y;
		_editH = 80;

		_maxItemNumPerPage = _editH / _itemSpaceY;
		_curPageItem = new String[_maxItemNumPerPage];

		_descriptionX = 64;
		_descriptionY = 35;
		_descriptionH = 45;
		_curItemIndex = 0;
		_curItemIndexInPage = 0;
		_curTitleIndex = 0;
		initChangeSkillTitleBar();
		initChangePage();

		this.clearKey();
	}

	public final void initSkillStyle(int[] skill, int[] valid) {
		// skill and valid must be parallel, because the title bar reads valid[i] for skill[i]; the
		// description y of 38 - 20 = 18 matches the item list's.
		_style = STYLE_SKILL;
		_validSkillFlag = valid;

		int offsetY = 20;
		_db = GameDB.getGameDataBase();

		_startX = 88;
		_startY = 117;
		_itemSpaceY = Function.C_WORD_SPACE_Y;
		_editH = _itemSpaceY * 4;

		_maxItemNumPerPage = _editH / _itemSpaceY;
		_curPageItem = new String[_maxItemNumPerPage];

		_descriptionX = 87;
		_descriptionY = 38 - offsetY;
		_descriptionH = 45;
		_curItemIndex = 0;
		_curItemIndexInPage = 0;
		_curTitleIndex = 0;

		_curRoleskill = skill;
		initChangeSkillTitleBar();
		initChangePage();
		this.clearKey();
	}

	private final void formatForDefault(final String[] menuItem) {
		_menuItem = menuItem;
		// Every slot starts false, so paintDefaultItem draws no text for any row until entries are
		// set true.
		_isValidMenuItem = new boolean[menuItem.length];
		final int itemKind = menuItem.length;
		// Rounds the page count up: 9 items at 4 per page gives 9 / 4 = 2 with remainder 1, so 3
		// pages.
		_pageNum = itemKind / _menuItemNumInPage;
		if (itemKind % _menuItemNumInPage != 0) {
			_pageNum++;
		}
		_pageIndex = 0;
		updatePageInfo();
		updateDescriptionInfo();
	}

	/**
	 * The last page holds the remainder: 9 items, 4 per page, page index 2 starts at 8, and 8 + 4
	 * > 9 gives 1 row.
	 */
	private final void updatePageInfo() {
		_itemIndex = 0;
		final int curFirstIndexInPage = _pageIndex * _menuItemNumInPage;
		final int menuItemKind = _menuItem.length;
		if (curFirstIndexInPage + _menuItemNumInPage > menuItemKind) {
			_itemNum = menuItemKind - curFirstIndexInPage;
		} else {
			_itemNum = _menuItemNumInPage;
		}
	}

	private final void updateDescriptionInfo() {
		if (_decription == null) {
			return;
		}
		// Picks the text for the absolute item, starts it at the frame's right edge (53 + 213 =
		// 266 for the default frame) and ends it once it has moved fully left of the frame.
		_descriptionInfo = _decription[getResultForDefault()];
		if (_descriptionInfo == null) {
			return;
		}
		_descriptionX = _menuFrameX + _menuFrameW;
		final Font f = GameMainLogic.getInstance().getCurrentFont();
		_decriptionEndX = _menuFrameX - f.stringWidth(_descriptionInfo);
	}

	private final void paintDescription(final Graphics g) {
		if (_descriptionInfo == null) {
			return;
		}
		int delta = 80;
		// Each call moves the text 5 pixels left and wraps it back to the right edge once it
		// passes _decriptionEndX.
		_descriptionX -= 5;
		if (_descriptionX < _decriptionEndX) {
			_descriptionX = _menuFrameX + _menuFrameW;
		}
		int shadowOffset = 15;
	}

	// =============================================================================

	private final void keyRespondForDefaultStyle() {
		// Checks confirm, cancel, page keys and then direction keys, in that order; each branch
		// clears the key and returns, so one press does one thing.
		final GameMainLogic logic = GameMainLogic.getInstance();
		if (logic.isPressConfirmKey()) {
			confirmHandleForDefault();
			logic.resetCurKey();
			return;
		}
		if (logic.isPressCancelKey()) {
			notifyHandlerForCancel();
			logic.resetCurKey();
			return;
		}
		// Jumps one page with wrap-around: with 4 rows, index 1 goes to -3 and wraps to the last
		// item; moving past the end goes to 0. Resetting the string y restarts the description's
		// scroll.
		if (logic.isPressPrePageKey() == true) {
			_curItemIndex -= _maxItemNumPerPage;
			if (_curItemIndex < 0) {
				_curItemIndex = _itemNum - 1;
			}
			_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
			initChangePage();
			Function.resetDrawStringsY();
			logic.resetCurKey();
			return;
		}
		if (logic.isPressNextPageKey() == true) {
			_curItemIndex += _maxItemNumPerPage;
			if (_curItemIndex > _itemNum - 1) {
				_curItemIndex = 0;
			}
			_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
			initChangePage();
			Function.resetDrawStringsY();
			logic.resetCurKey();
			return;
		}
		// The key is cleared before the switch, so each press acts only once.
		final int key = logic.getCurKey();
		logic.resetCurKey();
		switch (key) {
		case GameMainLogic.KEY_UP: // 上
			// An empty tab has no cursor to move.
			if (_itemNum <= 0) {
				return;
			}
			previousItem();
			Function.resetDrawStringsY();
			break;
		// Left and right cycle through the GameParameter.TITLE tabs and rebuild the list, which
		// resets the cursor to 0.
		case GameMainLogic.KEY_LEFT: // 左
			_curTitleIndex--;
			if (_curTitleIndex < 0) {
				_curTitleIndex = GameParameter.TITLE.length - 1;
			}
			initChangeThingTitleBar();
			initChangePage();
			Function.resetDrawStringsY();
			break;
		case GameMainLogic.KEY_RIGHT: // 右
			_curTitleIndex++;
			if (_curTitleIndex > GameParameter.TITLE.length - 1) {
				_curTitleIndex = 0;
			}

			initChangeThingTitleBar();
			initChangePage();
			Function.resetDrawStringsY();
			break;

		case GameMainLogic.KEY_DOWN: // 下
			if (_itemNum <= 0) {
				return;
			}
			nextItem();
			Function.resetDrawStringsY();
			break;
		}
	}

	public final void keyRespondForUserdefinedStyle() {
		// When key updates are off the menu is shown but ignores keys.
		if (!_isUpdateKey) {
			return;
		}
		final GameMainLogic logic = GameMainLogic.getInstance();
		if (logic.isPressConfirmKey()) {
			if (_isTransIndex) {
				// 如果选择的_itemIndex小于等于1,则跳转
				if (_itemIndex <= 1) {
					notifyHandlerForResult(_tempIndex[_itemIndex]);
				} else if (_itemIndex == 2) {
					// Row 2 switches the game to the shop and clears the fighter menu without
					// calling the handler; rows above 2 do nothing, but the key is still cleared.
					GameMainLogic.getInstance().changeToShop(0, 0);
					GameMainLogic.getInstance()._state = GameMainLogic.STATE_SHOP;
					RoleFighter.clearMenu();
				}

			} else {
				notifyHandlerForResult(_itemIndex);
			}
			logic.resetCurKey();
			return;
		}
		if (logic.isPressCancelKey()) {
			notifyHandlerForCancel();
			logic.resetCurKey();
			return;
		}
		final int key = logic.getCurKey();
		logic.resetCurKey();
		switch (key) {
		case GameMainLogic.KEY_UP: // 上

			// Up from row 0 wraps to the last row, and down from the last row wraps to 0.
			_itemIndex--;
			if (_itemIndex < 0) {
				_itemIndex = _itemNum - 1;
			}
			break;

		case GameMainLogic.KEY_DOWN: // 下

			_itemIndex++;
			if (_itemIndex > _itemNum - 1) {
				_itemIndex = 0;
			}
			break;

		}

	}

	public final void keyRespondForSkillStyle() {
		// Same order as the item list, but left and right go through previousPage and nextPage,
		// which rebuild the skill tabs.
		final GameMainLogic logic = GameMainLogic.getInstance();
		if (logic.isPressConfirmKey()) {
			confirmHandleForSkill();
			logic.resetCurKey();
			return;
		}
		if (logic.isPressCancelKey()) {
			notifyHandlerForCancel();
			logic.resetCurKey();
			return;
		}
		if (logic.isPressPrePageKey() == true) {
			_curItemIndex -= _maxItemNumPerPage;
			if (_curItemIndex < 0) {
				_curItemIndex = _itemNum - 1;
			}
			_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
			initChangePage();
			Function.resetDrawStringsY();
			logic.resetCurKey();
			return;
		}
		if (logic.isPressNextPageKey() == true) {
			_curItemIndex += _maxItemNumPerPage;
			if (_curItemIndex > _itemNum - 1) {
				_curItemIndex = 0;
			}
			_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
			initChangePage();
			Function.resetDrawStringsY();
			logic.resetCurKey();
			return;
		}
		final int key = logic.getCurKey();
		logic.resetCurKey();
		switch (key) {
		case GameMainLogic.KEY_UP: // 上
			previousItem();
			Function.resetDrawStringsY();
			break;
		case GameMainLogic.KEY_LEFT: // 左
			previousPage();
			Function.resetDrawStringsY();
			break;
		case GameMainLogic.KEY_RIGHT: // 右
			nextPage();
			Function.resetDrawStringsY();
			break;
		case GameMainLogic.KEY_DOWN: // 下
			nextItem();
			Function.resetDrawStringsY();
			break;
		}
	}

	private final void confirmHandleForDefault() {
		if (_itemNum <= 0) {
			return;
		}
		// Reports the thing id from _tempIndex, not the row number.
		notifyHandlerForResult(_tempIndex[_curItemIndex]);
	}

	private final void confirmHandleForSkill() {
		if (_itemNum <= 0) {
			return;
		}
		getResultForDefault();
		// Only flags 1 or 2 report the skill; any other flag leaves the menu open.
		if (_validSkillFlag == null || _curValidSkillFlag[_curItemIndex] == 2
				|| _curValidSkillFlag[_curItemIndex] == 1) {
			notifyHandlerForResult(_tempIndex[_curItemIndex]);
		}
	}

	private final boolean isExistPrePage() {
		// Both page checks feed the arrows in paintDecorate.
		return _pageIndex > 0;
	}

	private final boolean isExistNextPage() {
		return _pageIndex < _pageNum - 1;
	}

	private final void previousPage() {
		// Steps back one skill tab, wrapping to the last; rebuilding the title bar also resets the
		// cursor.
		_curTitleIndex--;
		if (_curTitleIndex < 0) {
			_curTitleIndex = GameParameter.TITLE.length - 1;
		}
		initChangeSkillTitleBar();
		initChangePage();
	}

	private final void nextPage() {
		_curTitleIndex++;
		if (_curTitleIndex > GameParameter.TITLE.length - 1) {
			_curTitleIndex = 0;
		}
		initChangeSkillTitleBar();
		initChangePage();
	}

	private final int getResultForDefault() {
		// Absolute position in the battle list: page 1, 4 rows per page, row 2 gives 6.
		return _pageIndex * _menuItemNumInPage + _itemIndex;
	}

	private final boolean isExistPreItem() {
		return _itemIndex > 0;
	}

	private final boolean isExistNextItem() {
		return _itemIndex < _itemNum - 1;
	}

	private final void nextItem() {
		// Moves across page boundaries: with 4 rows, index 3 becomes 4, which shows page 2 row 0;
		// past the last item it wraps to 0.
		_curItemIndex++;
		if (_curItemIndex >= _itemNum) {
			_curItemIndex = 0;
		}
		_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
		initChangePage();
	}

	private final void previousItem() {
		// Going up from 0 wraps to the last item and shows its page.
		_curItemIndex--;
		if (_curItemIndex < 0) {
			_curItemIndex = _itemNum - 1;
		}
		_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
		initChangePage();
	}

	// =============================================================================

	private final void paintForDefaultStyle(final Graphics g) {

		// Two background frames and the tab bar, then either an empty message or two columns:
		// names on the left, counts right-aligned at 320 - 88 = 232.
		Function._ani_111.draw(g, 160, 40, 18, 0, 0);
		Function._ani_111.draw(g, 160, 160, 19, 0, 0);
		Function.drawTitle(g, _curTitleIndex, GameParameter.TITLE1, 61, 110,
				42, 43);

		if (_itemNum <= 0) {
			g.setColor(0x000000);
			Function.drawString(g, GameParameter.ZANWUJIENENG, 160, 120,
					Graphics.TOP | Graphics.HCENTER);
			return;
		}
		Function.drawItem(g, _startX, _startY, _curPageItem, _itemSpaceY,
				_curItemIndexInPage, Graphics.TOP | Graphics.LEFT);
		Function.drawItem(g, 320 - _startX, _startY, _curPageItemInfo,
				_itemSpaceY, _curItemIndexInPage, Graphics.TOP | Graphics.RIGHT);
		g.setColor(0x000000);
		Function.drawString(g, _showPage, 160, 235, Graphics.BOTTOM
				| Graphics.HCENTER);
		// Scrolls the description of the selected item, indexed by the absolute cursor.
		Function.drawRollStrings(g, _itemDescription[_curItemIndex], _descriptionX,
				_descriptionY, _itemSpaceY, _descriptionH, Function.C_WORD_W,
				0);
	}

	private final void paintForUserdefinedStyle(final Graphics g) {
		// The background is painted first so the items appear on top of it.
		paintLittleMenu(g);
		paintUserdefinedItem(g);
	}

	private void paintLittleMenu(Graphics g) {
		Function._ani_111.draw(g, _littleMenuX, _littleMenuY,
				_littleMenuAniAction, 0, 0);
	}

	private final void paintForSkillStyle(final Graphics g) {

		// Same layout as the item list but with per-row colours; the clip is reset to the full
		// screen before text is drawn.
		Function._ani_111.draw(g, 160, 40, 18, 0, 0);
		Function._ani_111.draw(g, 160, 160, 19, 0, 0);
		Function.drawTitle(g, _curTitleIndex, GameParameter.TITLE, 61, 110, 42,
				43);

		g.setClip(0, 0, 320, 240);

		if (_itemNum <= 0) {
			g.setColor(0x000000);
			Function.drawString(g, GameParameter.ZANWUJIENENG, 160, 120,
					Graphics.TOP | Graphics.HCENTER);
			return;
		}
		Function.drawItem(g, _startX, _startY, _curPageItem, _itemSpaceY,
				_curItemIndexInPage, Graphics.TOP | Graphics.LEFT,
				_curPageItemColor);
		Function.drawItem(g, 320 - _startX, _startY, _curPageItemInfo,
				_itemSpaceY, _curItemIndexInPage, Graphics.TOP | Graphics.RIGHT,
				_curPageItemInfoColor);
		g.setColor(0x000000);
		Function.drawString(g, _showPage, 160, 235, Graphics.BOTTOM
				| Graphics.HCENTER);

		Function.drawRollStrings(g, _itemDescription[_curItemIndex], _descriptionX,
				_descriptionY, _itemSpaceY, _descriptionH, Function.C_WORD_W,
				0);

	}

	private void initChangePage() {

		// 当前第几页
		_curPage = _curItemIndex / _maxItemNumPerPage + 1;

		int temp = 0;

		if (_itemNum % _maxItemNumPerPage == 0) {
			// 最大页码
			_maxPage = _itemNum / _maxItemNumPerPage;
			// An empty tab still shows "1/1".
			if (_itemNum <= 0) {
				_maxPage = 1;
			}
			temp = _maxItemNumPerPage;
		} else {
			_maxPage = _itemNum / _maxItemNumPerPage + 1;
			temp = _itemNum % _maxItemNumPerPage;
		}
		_showPage = new StringBuffer().append(_curPage).append("/")
				.append(_maxPage).toString();

		// 如果是当前最后一页
		if (_curPage == _maxPage) {
			_curPageItemNum = temp;
		} else {
			_curPageItemNum = _maxItemNumPerPage;
		}

		// Returns before rebuilding the slices; the painters check _itemNum and show the empty
		// message instead.
		if (_itemNum <= 0) {
			return;
		}

		_curPageItem = new String[_curPageItemNum];
		_curPageItemInfo = new String[_curPageItemNum];

		if (_style == STYLE_SKILL) {

			_curPageItemInfoColor = new int[_curPageItemNum];
			_curPageItemColor = new int[_curPageItemNum];

		}

		// 第一个下标
		int fi = (_curPage - 1) * _maxItemNumPerPage;
		// 最后一下标
		int ei = fi + _curPageItemNum;
		int j = 0;
		for (int i = fi; i < ei; i++) {

			_curPageItem[j] = _allItem[i];
			_curPageItemInfo[j] = _allItemInfo[i];

			if (_style == STYLE_SKILL) {
				// Usable skills get their cost colour and black names; other skills draw both
				// columns in 0xDED06F.
				if (_curValidSkillFlag[i] > 0) {
					_curPageItemInfoColor[j] = _allItemColor[i];
					_curPageItemColor[j] = 0x000000;

				} else {

					_curPageItemInfoColor[j] = 0xDED06F;
					_curPageItemColor[j] = 0xDED06F;
				}
			}

			j++;
		}
	}

	private void initChangeSkillTitleBar() {

		_curItemIndex = 0;
		_curItemIndexInPage = 0;
		int n = 0;
		int k = 0;
		for (int i = 0; i < _curRoleskill.length; i++) {
			if (_db.getSkillData(_curRoleskill[i]).getKind() == _curTitleIndex + 1) {
				n++;
			}
		}

		_allItem = new String[n];
		_allItemInfo = new String[n];
		_allItemColor = new int[n];
		_itemDescription = new String[n];
		_curValidSkillFlag = new int[n];
		_tempIndex = new int[n];
		for (int i = 0; i < _curRoleskill.length; i++) {
			if (_db.getSkillData(_curRoleskill[i]).getKind() == _curTitleIndex + 1) {
				_allItem[k] = _db.getSkillData(_curRoleskill[i]).getName();

				// The cost shown is SP if above 0, else MP if above 0, else money, each with its
				// own colour.
				if (_db.getSkillData(_curRoleskill[i]).getExpendSP() > 0) {
					_allItemInfo[k] = Integer.toString(_db.getSkillData(
							_curRoleskill[i]).getExpendSP());
					_allItemColor[k] = 0x05A602;
				} else if (_db.getSkillData(_curRoleskill[i]).getExpendMP() > 0) {
					_allItemInfo[k] = Integer.toString(_db.getSkillData(
							_curRoleskill[i]).getExpendMP());
					_allItemColor[k] = 0x4279DA;
				} else {
					_allItemInfo[k] = Integer.toString(_db.getSkillData(
							_curRoleskill[i]).getExpendMoney());
					_allItemColor[k] = 0x000000;

				}

				_itemDescription[k] = _db.getSkillData(_curRoleskill[i])
						.getDescription();
				_tempIndex[k] = _curRoleskill[i];
				// The flag is read at the skill's position i in the full list, so _validSkillFlag
				// must be at least as long as _curRoleskill.
				_curValidSkillFlag[k] = _validSkillFlag[i];
				k++;

			}
		}
		_itemNum = _allItem.length;
	}

	private void initChangeThingTitleBar() {

		_curItemIndex = 0;
		_curItemIndexInPage = 0;
		int n = 0;
		int k = 0;
		for (int i = 0; i < _thingIndex.length; i++) {
			if (_db.getThingData(_thingIndex[i]).getUsageKind() == _curTitleIndex + 1) {
				n++;
			}
		}

		_allItem = new String[n];
		_allItemInfo = new String[n];

		_itemDescription = new String[n];
		_tempIndex = new int[n];
		for (int i = 0; i < _thingIndex.length; i++) {
			if (_db.getThingData(_thingIndex[i]).getUsageKind() == _curTitleIndex + 1) {
				_allItem[k] = _db.getThingData(_thingIndex[i]).getName();

				_allItemInfo[k] = Integer.toString(_thingNum[i]);

				_itemDescription[k] = _db.getThingData(_thingIndex[i])
						.getDescription();
				_tempIndex[k] = _thingIndex[i];
				k++;

			}
		}
		_itemNum = _allItem.length;
	}

	private final void paintDecorate(final Graphics g) {
		// Shows the arrows only where another page exists, plus both soft keys.
		Function.drawArrow(g, _menuFrameX, _menuFrameY, _menuFrameW,
				_menuFrameH, isExistPrePage(), isExistNextPage());
		Function.drawSoftKey(g, _menuFrameX, _menuFrameY, _menuFrameW,
				_menuFrameH, true, true);
	}

	private final void paintTitle(final Graphics g) {
		// Draws the title centred at x 160, y _titleY, in near-white.
		if (_title == null) {
			return;
		}
		g.setClip(0, 0, 320, 240);
		g.setColor(0xFDFDFD);
		Function.drawString(g, _title, 160, _titleY, Graphics.TOP
				| Graphics.HCENTER);
	}

	private final void paintDefaultItem(final Graphics g) {
		// Draws the current page of _menuItem with the selected row in 3D; rows not marked valid
		// are skipped but still take up their vertical space.
		final String[] menuItem = _menuItem;
		int x = _menuFrameX + 26;
		int y = _menuStartPosY = _menuFrameY + 5;
		final int dy = Function.C_WORD_H;
		int start = _pageIndex * _menuItemNumInPage;
		int end = start + _itemNum;
		final int index = start + _itemIndex;
		final int color = 0x996633;
		if (_itemAdd == null) {
			_itemAdd = new int[menuItem.length];
			for (int i = 0; i < menuItem.length; i++) {
				_itemAdd[i] = -1;
			}
		}
		_itemTitle = GameParameter.THINGNAME;
		_itemAddTitle = GameParameter.NUMBER;
		for (int i = start; i < end; i++) {
			if (_isValidMenuItem == null
					|| _isValidMenuItem[i] == true) {
				if (i == index) {
					Function.draw3DString(g, menuItem[i], x, y + dy,
							Graphics.TOP | Graphics.LEFT, color, 0xEE0000);
				} else {
					g.setClip(0, 0, 320, 240);
					g.setColor(0x000000);
				Function.drawString(g, menuItem[i], x, y + dy,
						Graphics.TOP | Graphics.LEFT);
				}
			}
			y += _menuItemSpace;
		}
		g.getFont().stringWidth(menuItem[index]);
	}

	private void paintUserdefinedItem(final Graphics g) {
		// Items are spaced C_WORD_SPACE_Y apart and centred on _littleMenuItemX, with _itemIndex
		// highlighted.
		g.setClip(0, 0, 320, 240);
		if (_menuItem == null) {
			return;
		}
		Function.drawItem(g, _littleMenuItemX, _littleMenuItemStartY, _menuItem,
				Function.C_WORD_SPACE_Y, _itemIndex, Graphics.TOP
						| Graphics.HCENTER);

	}

	private final void paintSkillItem(final Graphics g) {
		// Draws only the selected row: its name at the left and its _itemAdd number right-aligned
		// 26 pixels inside the frame.
		final String[] menuItem = _menuItem;
		int startX = _menuFrameX + 26;
		int y = _menuStartPosY;
		final int dy = Function.C_WORD_H;
		int start = _pageIndex * _menuItemNumInPage;
		int end = start + _itemNum;
		final int index = start + _itemIndex;
		if (_itemAdd == null) {
			_itemAdd = new int[menuItem.length];
			for (int i = 0; i < menuItem.length; i++) {
				_itemAdd[i] = -1;
			}
		}
		_itemTitle = GameParameter.SKILLNAME;
		int x = startX;
		for (int i = start; i != end; i++) {
			if (i == index) {
				Function.draw3DString(g, menuItem[i], x, y + dy, Graphics.TOP
						| Graphics.LEFT, 0, 0);
				Function.draw3DString(g, new StringBuffer().append("").append(
					_itemAdd[i]).toString(),
						_menuFrameX + _menuFrameW - 26, y + dy,
						Graphics.TOP | Graphics.RIGHT, 0, 0);

			}
			y += _menuItemSpace;
		}
	}

	private final boolean isExistPreInx() {
		// STYLE_DEFAULT is 0, so this is true whenever the slot is above 0.
		return _chooseInxForPanel > STYLE_DEFAULT;
	}

	private final boolean isExistNextInx() {
		// True for slots 0 to 3, so nextInx can step up to slot 4.
		return _chooseInxForPanel < INDEX_PANEL_SPT_ID.length;
	}

	private final void nextInx() {
		// Skips invalid slots by recursion; from slot 4 it wraps to 0, which is taken without a
		// check, so the recursion ends.
		if (this.isExistNextInx()) {
			_chooseInxForPanel++;
			if (_isValidMenuItem[_chooseInxForPanel] == false) {
				this.nextInx();
			}
		} else {
			_chooseInxForPanel = 0;
		}
	}

	private final void previousInx() {
		// Skips invalid slots going down and stops at 0 without wrapping.
		if (this.isExistPreInx()) {
			_chooseInxForPanel--;
			if (_isValidMenuItem[_chooseInxForPanel] == false) {
				this.previousInx();
			}

		}
	}

	// 以下代码为面板的逻辑
	public final void initPanelStyle(final boolean havePetUnit,
			final boolean haveThing, final String roleName) {
		// Slots 0-2 are always valid; 3 follows haveThing and 4 follows havePetUnit, and the
		// selection starts at slot 0.
		_roleName = roleName;
		_style = STYLE_PANEL;
		_isValidMenuItem = new boolean[5];
		for (int i = 0; i < 3; i++) {
			_isValidMenuItem[i] = true;
		}
		_isValidMenuItem[INDEX_PANEL_THING] = haveThing;
		_isValidMenuItem[4] = havePetUnit;
		_chooseInxForPanel = STYLE_DEFAULT;
	}

	/**
	 * 为面板提供的客户端绘图方法
	 * 
	 * @param g
	 *            : Graphics
	 */
	private final void paintForPanelStyle(final Graphics g) {
		// Draws the four slots in INDEX_PANEL_SPT_ID, using the selected sprite for the chosen
		// one; slot 4 has no sprite.
		for (int i = 0; i < INDEX_PANEL_SPT_ID.length; i++) {
			if (_chooseInxForPanel == i) {
				Function.PANEL.draw(g, INDEX_PANEL_POSITION[i][0],
						INDEX_PANEL_POSITION[i][1], INDEX_PANEL_SPT_ID[i]
								+ INDEX_PANEL_SPT_ID_OFFSET);
			} else {
				Function.PANEL.draw(g, INDEX_PANEL_POSITION[i][0],
						INDEX_PANEL_POSITION[i][1], INDEX_PANEL_SPT_ID[i]);
			}
		}
	}

	public final void paintTitle(final Graphics g, final int x, final int y,
			final String title) {
		if (title == null || "".equals(title)) {
			return;
		}

	}

	/**
	 * 为面板提供的客户端按键方法
	 */
	private final void updateForPanelStyle() {
		// Each direction picks a fixed slot whatever its valid flag: up attack, left skill, right
		// things, down defence, matching the top, left, right and bottom positions.
		final GameMainLogic logic = GameMainLogic.getInstance();
		if (logic.isPressConfirmKey()) {
			confirmHandleForPanel();
			logic.resetCurKey();
			return;
		}
		if (logic.isPressCancelKey()) {
			notifyHandlerForCancel();
			logic.resetCurKey();
			return;
		}
		int key = logic.getCurKey();
		logic.resetCurKey();
		switch (key) {
		case GameMainLogic.KEY_UP: // 上
			setChooseInxForPanel(INDEX_PANEL_ATTACK);
			break;
		case GameMainLogic.KEY_LEFT: // 左
			setChooseInxForPanel(INDEX_PANEL_SKILL);
			break;
		case GameMainLogic.KEY_RIGHT: // 右
			setChooseInxForPanel(INDEX_PANEL_THING);
			break;
		case GameMainLogic.KEY_DOWN: // 下
			setChooseInxForPanel(INDEX_PANEL_DEFENCE);
			break;
		}
	}

	private final void setChooseInxForPanel(final int inx) {
		_chooseInxForPanel = inx;
	}

	private final void confirmHandleForPanel() {
		// Every slot except defence is reported by its number. Defence reuses this instance as a
		// two-row floating menu at (0, 72), whose rows map through _tempIndex to 2 and 4, and the
		// handler stays attached.
		if (_chooseInxForPanel != INDEX_PANEL_DEFENCE) {
			notifyHandlerForResult(_chooseInxForPanel);
		} else {
			initUserdefinedStyle(new String[] { GameParameter.FANGYU,
					GameParameter.TAOPAO }, 0, 72, new int[] { 2, 4 }, true);
		}
	}

	/**
	 * 静态方法，获取当前类的缓存对象
	 * 
	 * @param handler
	 *            : MenuHandler 事件处理回调接口
	 * @return Menu 菜单类数据
	 */
	public static final Menu getInstance(final MenuHandler handler) {
		// Creates the single instance on first use; every call replaces the handler, so results go
		// to the latest caller.
		if (_instance == null) {
			_instance = new Menu();
		}
		_instance.init(handler);
		return _instance;
	}

	private final void init(final MenuHandler handler) {
		_handler = handler;
	}

	/**
	 * Cursor row of the floating or battle menu; 0 after dispose.
	 */
	public int itemIndex() {
		return _itemIndex;
	}

	private void format() {
	}
}
