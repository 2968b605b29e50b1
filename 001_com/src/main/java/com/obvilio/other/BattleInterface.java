/*
 * Shows, for each team member, a paged list of learned skills with their cost and description, and
 * lets a recovery skill be cast on a team member. reset loads the team and the first tab's skill
 * list. After that, update reads keys according to _state and draw paints that same state. Confirm
 * on a recovery skill the caster can afford moves BROWSE to USE, where a picker of the battle team
 * appears. Confirming there heals the target, charges the caster's MP and, if any HP changed,
 * moves to STAY for a short rising-number animation before returning to BROWSE.
 */
package com.obvilio.other;

import com.obvilio.db.GameDB;
import com.obvilio.engine.Animation;
import com.obvilio.game.Actor;
import com.obvilio.game.GameMainLogic;
import com.obvilio.game.GameParameter;
import com.obvilio.game.GameRoleData;
import com.obvilio.game.RoleTeamData;
import com.obvilio.gameUtil.MessageBox;
import com.obvilio.gameUtil.MessageBoxHandler;
import com.obvilio.util.Function;

import javax.microedition.lcdui.Graphics;

public class BattleInterface implements UIHandler,MessageBoxHandler {
	GameDB				_db;

	RoleTeamData		_teamData;

	// 总状态
	private int			_state;

	// 具体状态
	private static final int	C_STATE_BROWSE	= 0;	// 浏览修炼的武功
	private static final int	C_STATE_USE		= 1;	// 弹出角色选择框
	/**
	 * Lasts while _time counts down from TIME; update returns to browse once it drops below zero.
	 */
	private static final int	C_STATE_STAY	= 2;	// 运功中角色闪动

	// 当前状态下的参数
	private int					_maxRoleNumber;
	private GameRoleData[]		_roleData;				// 存储游戏中的所有人物
	boolean[]					_curRoles;				// 哪些人在Team里
	/**
	 * Maps each title tab position to the role's index in _roleData; filled by initTitles and read
	 * with _curTitleIndex to find the caster.
	 */
	private int[]				_tempRoleIndex;
	/**
	 * -1 marks an unused slot; _curRoleIndex indexes this array while the picker is open.
	 */
	private int[]				_battleRoleIndex;		// 战斗队员在_roleData中的index

	// 游戏信息
	private GameInfo			_gameInfo;

	// 总命令区域
	// 武功
	private int[]				_curRoleskill;		// 当前选中人物的武功
	// 对话框管理
	private MessageBox			_messageBox;

	// 显示列表区域参数
	private int					_startX;
	private int					_startY;

	private int					_descriptionX;
	private int					_descriptionY;
	private int					_descriptionH;

	// 显示在每页上的列表的内容
	private String[]			_curPageItem;			// 武功名字
	private String[]			_curPageItemInfo;		// 武功消耗
	// 全部的列表内容
	private String[]			_allItem;				// 武功名字
	private String[]			_allItemInfo;			// 武功消耗
	/**
	 * Cost colour per item: green for SP, blue for MP, 0 for money, set in initChangeTitleBar.
	 */
	private int[]				_curPageItemColor;
	private int[]				_allItemColor;

	// 显示列表区域相关的变量
	private int					_itemSpaceY;					// 每项之间的距离
	private int					_curItemIndex;				// 物品队列的当前指针(总)
	private int					_curItemIndexInPage;			// 物品队列的当前指针(每页)
	private int					_editH;								// 列表的高
	private int					_itemSpace;							// 项之间的间隔
	private int					_maxItemNumPerPage;			// 每页最大容量
	private int					_itemNum;							// 物品队列的总共个数
	private int					_maxPage;							// 最大页数
	private int					_curPage;							// 当前页
	private int					_curPageItemNum;			// 一页中物品的个数
	private String				_showPage;							// 显示的分页信息

	// 顶端命令条
	private String[]			_titles;
	private int					_curTitleIndex;

	/**
	 * Descriptions for the whole list, indexed by _curItemIndex rather than by row within the
	 * page.
	 */
	String[]					_itemDescription;

	// 简版信息条
	private Animation[]			_rolesAni;
	private Actor[]				_roleActors;
	private int					_roleAniSpace;
	private int					_roleAniStartX;

	private int					_roleAniStartY;

	private int					_rolePropertyStartX;
	private int					_rolePropertyStartY;
	private int					_rolePropertySpace;
	/**
	 * Columns 0 to 2 hold current HP, MP and SP; columns 3 to 5 are the paired second values
	 * passed to paintNumber, with column 5 fixed at 100.
	 */
	private int[][]				_roleProperty;// 用于显示人物属性(血，内力，轻功)
	private int					_arrowStartX;
	private int					_arrowStartY;
	// 具体实现中的参数
	// 当前所在角色指针
	private int					_curRoleIndex;
	/**
	 * Frames of the STAY state; the rising number moves INCREMNETY pixels per elapsed frame, so up
	 * to 15 * 4 = 60 pixels.
	 */
	private static int			TIME			= 15;									// 延时
	// 渐变效果时的运功时间.
	private int					_time			= 0;										// 小于0时变为常态
	// 现在选中的角色数量
	private int					_curRoleNum		= 0;
	// 差分数字的相关参数
	private int					_addStartX;									// 差分数字的起始X值.
	private int					_addStartY;									// 差分数字的起始Y值.
	private int					_addIncrementY;									// 差分数字的Y的递增值
	private static final int	INCREMNETY		= 4;

	/**
	 * Heal amount shown as the rising number; 0 hides it.
	 */
	private int					_addNum;
	private int					_addPalNo;
	private int					_addStartSptId;

	/**
	 * Sets the fixed list layout and the two-slot team arrays; runs once from the constructor,
	 * before reset. Rows per page is the integer quotient of the 105-pixel list height by the line
	 * spacing, and the description box height works out to 240 - 177 - 5 = 58.
	 */
	private void format() {
		// 初始化列表
		_startX = 64;
		_itemSpaceY = Function.C_WORD_SPACE_Y;
		_startY = 37;
		_editH = 105;
		_maxItemNumPerPage = _editH / _itemSpaceY;
		_curPageItem = new String[_maxItemNumPerPage];
		_db = GameDB.getGameDataBase();
		_descriptionX = 32;
		_descriptionY = 177;
		_descriptionH = 240 - _descriptionY - 5;
		_curRoles = new boolean[2];
		_roleData = new GameRoleData[2];
		_tempRoleIndex = new int[2];
		_battleRoleIndex = new int[2];
	}

	// 权宜之计(切换时调)
	private void initChangePage() {
		// Page number is 1-based: with 5 rows per page, item 11 lies on page 11 / 5 + 1 = 3.
		_curPage = _curItemIndex / _maxItemNumPerPage + 1;
		int lastPageItemNum;
		// An exact multiple fills the last page; an empty list still reports one page, so the
		// header reads 1/1.
		if (_itemNum % _maxItemNumPerPage == 0) {
			_maxPage = _itemNum / _maxItemNumPerPage;
			if (_itemNum <= 0) {
				_maxPage = 1;
			}
			lastPageItemNum = _maxItemNumPerPage;
		}
		else {
			_maxPage = (_itemNum / _maxItemNumPerPage) + 1;
			lastPageItemNum = _itemNum % _maxItemNumPerPage;
		}
		_showPage = new StringBuffer().append(_curPage).append("/").append(_maxPage).toString();

		// With 12 items and 5 per page, _maxPage is 3 and the last page holds 12 % 5 = 2 items.
		if (_curPage == _maxPage) {
			_curPageItemNum = lastPageItemNum;
		}
		else {
			_curPageItemNum = _maxItemNumPerPage;
		}
		// With no items the earlier per-page arrays are kept; draw returns before using them in
		// that case.
		if (_itemNum <= 0) {
			return;
		}

		_curPageItem = new String[_curPageItemNum];
		_curPageItemInfo = new String[_curPageItemNum];
		_curPageItemColor = new int[_curPageItemNum];
		// Copies the slice that starts at the page's first global index, for example items 10 and
		// 11 for page 3 above.
		int m1 = (_curPage - 1) * _maxItemNumPerPage;
		for (int i = m1, m2 = 0; i < m1 + _curPageItemNum; i++, m2++) {
			_curPageItem[m2] = _allItem[i];
			_curPageItemInfo[m2] = _allItemInfo[i];
			_curPageItemColor[m2] = _allItemColor[i];
		}
	}

	// 在选中角色后和用时初始化列表
	private void initChangeTitleBar() {
		// Rebuilds the full list for the role on the current tab and resets the selection to the
		// first item; callers follow with initChangePage to refresh the visible page.
		_curItemIndex = 0;
		_curItemIndexInPage = 0;
		_curRoleskill = _roleData[_tempRoleIndex[_curTitleIndex]].getSkillIndex();
		_allItem = new String[_curRoleskill.length];
		_allItemInfo = new String[_curRoleskill.length];
		_allItemColor = new int[_curRoleskill.length];
		_itemDescription = new String[_curRoleskill.length];
		for (int i = 0; i < _curRoleskill.length; i++) {
			_allItem[i] = _db.getSkillData(_curRoleskill[i]).getName();
			// The cost column shows SP when the skill uses any, otherwise MP, otherwise its money
			// cost.
			if (_db.getSkillData(_curRoleskill[i]).getExpendSP() > 0) {
				_allItemInfo[i] = Integer.toString(_db.getSkillData(_curRoleskill[i]).getExpendSP());
				_allItemColor[i] = 0x05a602;
			}
			else if (_db.getSkillData(_curRoleskill[i]).getExpendMP() > 0) {
				_allItemInfo[i] = Integer.toString(_db.getSkillData(_curRoleskill[i]).getExpendMP());
				_allItemColor[i] = 0x4279da;
			}
			else {
				_allItemInfo[i] = Integer.toString(_db.getSkillData(_curRoleskill[i]).getExpendMoney());
				_allItemColor[i] = 0;
			}
			_itemDescription[i] = _db.getSkillData(_curRoleskill[i]).getDescription();
		}
		_itemNum = _curRoleskill.length;
	}

	/**
	 * Builds one tab title per role whose existence flag is set and records each tab's role index
	 * in _tempRoleIndex. The array always has at least one slot, so with no flagged roles the
	 * single title stays null.
	 */
	private void initTitles() {

		boolean[] temp = _teamData.getExistFlag();
		int l = temp.length;
		int k = 0;
		for (int i = 0; i < _roleData.length; i++) {
			if (temp[i]) {
				k++;
			}

		}
		if (k <= 0) {
			k = 1;
		}
		_titles = new String[k];
		int kk = 0;
		for (int i = 0; i < _roleData.length; i++) {
			if (temp[i]) {
				// Scenarios above 50 take their titles from the alternate table TILTES1.
				if (Function.getCurScenario() > 50) {
					_titles[kk] = GameParameter.TILTES1[i];
				}
				else {
					_titles[kk] = GameParameter.TILTES[i];
				}
				// 临时获得有角色的index
				_tempRoleIndex[kk++] = i;
			}
		}
	}

	/**
	 * Paints the background with the page counter, then the tabs, then the list, the cost column
	 * and the scrolling description of the selected item; the USE and STAY states add the target
	 * picker on top.
	 */
	public final void draw(Graphics g, int cameX, int cameY) {
		// 背景及功能条
		Function.drawBK(g, true, true, false, "", _showPage);
		// 功能条
		Function.drawTitle(g, _curTitleIndex, _titles);
		// 如果列表里没东西
		if (_itemNum <= 0) {
			// With an empty list only the placeholder text is drawn, so neither the picker nor a
			// message box appears.
			g.setColor(0x000000);
			Function.drawString(g, GameParameter.ZANWUJIENENG, 160, 120, Graphics.HCENTER | Graphics.BOTTOM);
			return;
		}
		// 绘制列表及综合信息
		Function.drawItem(g, _startX, _startY, _curPageItem, _itemSpaceY, _curItemIndexInPage, Graphics.LEFT | Graphics.TOP);
		// 绘制消耗
		Function.drawItem(g, 320 - _startX, _startY, _curPageItemInfo, _itemSpaceY, _curItemIndexInPage, Graphics.RIGHT
				| Graphics.TOP, _curPageItemColor);
		// 绘制说明
		Function.drawRollStrings(g, _itemDescription[_curItemIndex], _descriptionX, _descriptionY, _itemSpaceY, _descriptionH,
				Function.C_WORD_W, 0);

		// 根据状态，绘制运功的简要信息,前一个命令条在上面绘制
		switch (_state) {
			case C_STATE_BROWSE:
				break;
			case C_STATE_USE:
				paintUse(g);
				break;
			case C_STATE_STAY:
				paintUse(g);
				break;
			default:
				break;
		}

		// 有对话框的时候显示对话框，没有的时候显示默认的信息
		if (_messageBox != null) {
			_messageBox.draw(g);
		}
		else {
			Function.drawSoftItem(g, 4);
		}

	}

	/**
	 * Starts at the first tab in browse state, reloading the team data, that tab's skill list and
	 * the page slice.
	 */
	public final void reset() {
		_curTitleIndex = 0;
		_teamData = RoleTeamData.getInstance();

		_roleData = _teamData.getRoleData();
		initChangeTitleBar();
		initChangePage();
		_itemNum = _allItem.length;
		_maxPage = _itemNum / _maxItemNumPerPage;
		_state = C_STATE_BROWSE;

		initTitles();
	}

	/**
	 * Advances one frame: browse and use states read keys, while STAY only counts _time down;
	 * starting from TIME = 15 it takes 16 calls to fall below zero and return to browse.
	 */
	public final void update() {
		switch (_state) {
			case C_STATE_BROWSE:
				keyRespondForBrowse();
				break;
			case C_STATE_USE:
				keyRespondForUse();
				break;
			case C_STATE_STAY:
				_time--;
				if (_time < 0) {
					_state = C_STATE_BROWSE;
					_time = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Applies the picked target only in the USE state; other states ignore it.
	 */
	public void resultHandle(int index) {
		switch (_state) {
			case C_STATE_USE:
				useCurRole(index);
				break;
			default:
				break;
		}
	}

	public void shortcutKeyHandle(int key) {

	}

	private void cancelHandle() {
		changeToBrowse();

	}

	/**
	 * Each branch clears the current key so one press acts once; confirm does nothing on an empty
	 * list and cancel leaves to the menu.
	 */
	private final void keyRespondForBrowse() {
		GameMainLogic mainLogic = GameMainLogic.getInstance();
		// 确认键
		if (mainLogic.isPressConfirmKey()) {
			if (_itemNum <= 0) {
				return;
			}
			useCurSkill();
			mainLogic.resetCurKey();
			return;
		}
		// 取消键
		else if (mainLogic.isPressCancelKey()) {
			exitHandle();
			mainLogic.resetCurKey();
			return;
		}
		// 向上翻页
		else if (mainLogic.isPressPrePageKey()) {
			// Paging moves by a whole page; going before the start wraps to the last item, for
			// example from item 2 with 5 per page to _itemNum - 1.
			_curItemIndex += -_maxItemNumPerPage;
			if (_curItemIndex < 0) {
				_curItemIndex = _itemNum - 1;
			}
			_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
			initChangePage();
			// Restarts the scrolling description for the new selection.
			Function.resetDrawStringsY();
			mainLogic.resetCurKey();
			return;
		}
		// 向下翻页
		else if (mainLogic.isPressNextPageKey()) {
			// Going past the end wraps to the first item.
			_curItemIndex += _maxItemNumPerPage;
			if (_curItemIndex > _itemNum - 1) {
				_curItemIndex = 0;
			}
			_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
			initChangePage();
			Function.resetDrawStringsY();
			mainLogic.resetCurKey();
			return;
		}

		int key = mainLogic.getCurKey();
		mainLogic.resetCurKey();
		switch (key) {
			case GameMainLogic.KEY_UP:
				if (_itemNum <= 0) {
					return;
				}
				previousIndex();
				initChangePage();
				Function.resetDrawStringsY();
				break;
			case GameMainLogic.KEY_DOWN:
				if (_itemNum <= 0) {
					return;
				}
				nextIndex();
				initChangePage();
				Function.resetDrawStringsY();
				break;
			// Left and right switch the role tab and reload that role's skill list.
			case GameMainLogic.KEY_LEFT:
				previousPage();
				Function.resetDrawStringsY();
				initChangeTitleBar();
				initChangePage();
				break;
			case GameMainLogic.KEY_RIGHT:
				nextPage();
				Function.resetDrawStringsY();
				initChangeTitleBar();
				initChangePage();
				break;
			default:
				break;
		}
	}

	private final void keyRespondForUse() {
		GameMainLogic mainLogic = GameMainLogic.getInstance();
		// 确认键
		if (mainLogic.isPressConfirmKey()) {
			// Applies the skill to the member under the arrow; initSubPage then reloads the shown
			// HP, MP and SP so the new values appear.
			resultHandle(_curRoleIndex);
			initSubPage();
			mainLogic.resetCurKey();
			return;
		}
		// 取消键
		else if (mainLogic.isPressCancelKey()) {
			changeToBrowse();
			cancelHandle();
			mainLogic.resetCurKey();
			return;
		}
		int key = mainLogic.getCurKey();
		mainLogic.resetCurKey();
		switch (key) {
			// Up and down move the arrow over the battle members, wrapping at both ends.
			case GameMainLogic.KEY_DOWN:
				nextRoleIndex();
				break;
			case GameMainLogic.KEY_UP:
				previousRoleIndex();
				break;
			default:
				break;
		}
	}

	private final void changeToBrowse() {
		_state = C_STATE_BROWSE;
	}

	/**
	 * Switches to the previous role tab, wrapping to the last one; the caller reloads that role's
	 * skill list.
	 */
	private final void previousPage() {
		_curTitleIndex--;
		if (_curTitleIndex < 0) {
			_curTitleIndex = _titles.length - 1;
		}
	}

	private final void nextPage() {
		_curTitleIndex++;
		if (_curTitleIndex > _titles.length - 1) {
			_curTitleIndex = 0;
		}
	}

	private final void exitHandle() {
		_gameInfo.changeToMenu();
	}

	/**
	 * Draws the picker panel, sized by how many members are shown, then the arrow, each present
	 * member's avatar with its three numbers, and the rising heal number.
	 */
	private void paintUse(Graphics g) {
		if (_curRoleNum > 1) {
			Function._ani_111.draw(g, 160, 120, 22, 0, 0);

		}
		else {
			Function._ani_111.draw(g, 160, 82, 23, 0, 0);
		}

		// 绘制箭头
		if (_db.getSkillData(_curRoleskill[_curItemIndex]).getTarget() != 2) {
			Function.PANEL.draw(g, _arrowStartX, _arrowStartY + _curRoleIndex * _roleAniSpace, 11);
		}
		else {
			Function.PANEL.draw(g, _arrowStartX, _arrowStartY, 11);
			Function.PANEL.draw(g, _arrowStartX, _arrowStartY + _roleAniSpace, 11);
		}

		// 绘制Avatar 与 属性
		for (int i = 0; i < _curRoles.length; i++) {
			if (_curRoles[i]) {
				_roleActors[i].draw(g, 0, 0, 0);
				// step advances the avatar's looping animation each time it is drawn.
				_roleActors[i].step();
				// 根据索引取得生命,内力,轻功
				Function.paintNumber(g, _rolePropertyStartX, _rolePropertyStartY + i * _roleAniSpace, _roleProperty[i][0]/* 生命 */,
						_roleProperty[i][3], 0/* imgXStart */, 31, 2/* palNo */);
				Function.paintNumber(g, _rolePropertyStartX, _rolePropertyStartY + i * _roleAniSpace + _rolePropertySpace,
						_roleProperty[i][1]/* 内力 */, _roleProperty[i][4],
						0/* imgXStart */, 31, 0/* palNo */);
				Function.paintNumber(g, _rolePropertyStartX, _rolePropertyStartY + i * _roleAniSpace + _rolePropertySpace * 2,
						_roleProperty[i][2]/* 轻功 */, _roleProperty[i][5],
						10/* imgXStart */, 31, 0/* palNo */);
			}
		}

		// 绘制差分的数字
		if (_addNum > 0 && _addIncrementY <= 30) {

			// _addIncrementY adds up the offsets drawn and hides the number once the total passes
			// 30; with one draw per tick, offsets 0, 4, 8, 12 and 16 are shown and the total
			// reaches 40.
			Function.paintNumber(g, _addStartX, _addStartY - ((TIME - _time) * INCREMNETY), -1, _addNum,
					_addStartSptId, 31, _addPalNo);

			_addIncrementY += (TIME - _time) * INCREMNETY;
		}

	}

	/**
	 * Moves the selection up, wrapping to the last item, and recomputes its row within the page;
	 * the caller runs initChangePage afterwards.
	 */
	public void previousIndex() {
		_curItemIndex--;
		if (_curItemIndex < 0) {
			_curItemIndex = _itemNum - 1;
		}
		_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
	}

	public void nextIndex() {
		_curItemIndex++;
		if (_curItemIndex >= _itemNum) {
			_curItemIndex = 0;
		}
		_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
	}

	/**
	 * Opens the target picker for the selected skill. Non-recovery skills are ignored without
	 * feedback, and a caster without enough MP gets a message box instead.
	 */
	public void useCurSkill() {
		// 如果选中的不是恢复类武功，则返回
		if (!isRelifeSkill()) {
			return;
		}
		// 提示人物内力值太低
		if (!isHaveEnoughMp()) {
			_messageBox = MessageBox.getInstance(this);
			_messageBox.initSingleScrollStyle(GameParameter.MESSAGE);
			return;
		}

		// 取得当前正在作为战斗队员的人物
		int j = 0;
		// Collects the battle members' indices into _battleRoleIndex in ascending order, and
		// _maxRoleNumber counts the filled slots.
		_curRoles = _teamData.getBattleInfo();
		for (int i = 0; i < 2; i++) {
			_battleRoleIndex[i] = -1;
		}
		_maxRoleNumber = 0;
		for (int i = 0; i < _roleData.length; i++) {
			if (_curRoles[i]) {
				_battleRoleIndex[_maxRoleNumber] = i;
				_maxRoleNumber++;
			}
		}

		String[] roleNames = new String[_maxRoleNumber];
		for (int i = 0; i < _roleData.length; i++) {
			if (_curRoles[i]) {
				roleNames[j] = _roleData[i].getRoleName();
				j++;
			}
		}

		_state = C_STATE_USE;
		initSubPage();
		// Clears any earlier heal number so the picker opens without one.
		_addNum = 0;
	}

	public void previousRoleIndex() {
		_curRoleIndex--;
		if (_curRoleIndex < 0) {
			_curRoleIndex = _maxRoleNumber - 1;
		}
	}

	public void nextRoleIndex() {
		_curRoleIndex++;
		if (_curRoleIndex > _maxRoleNumber - 1) {
			_curRoleIndex = 0;
		}
	}

	// 对选中角色使用当前武功
	public void useCurRole(int index) {

		// 如果武功未学
		if (_curRoleskill == null || _curRoleskill.length == 0) {
			return;
		}

		// 运功
		upDataForUse();
		// Only a heal that changed some HP sets _time, so a use with no effect stays in the
		// picker.
		if (_time > 0) {
			_state = C_STATE_STAY;
		}
	}

	// 用于释放选中武功及显示效果
	public void upDataForUse() {
		// 和角色属性有关系的武功，现在有回复类武功
		int addNum = _db.getSkillData(_curRoleskill[_curItemIndex]).getEffectValue()
				+ _roleData[_battleRoleIndex[_curRoleIndex]].getCurrentInfo()[7];
		// 取得目标
		int target = _db.getSkillData(_curRoleskill[_curItemIndex]).getTarget();
		// 内力消耗值
		int v_mp = _db.getSkillData(_curRoleskill[_curItemIndex]).getExpendMP();
		int max, mp_temp, cur;
		max = mp_temp = cur = 0;
		// 人物内力
		mp_temp = _roleData[_tempRoleIndex[_curTitleIndex]].getMP();

		// The heal amount is the skill's effect value plus the target's currentInfo[7]; nothing
		// happens if the caster's MP is below the cost or the amount is 0.
		if (mp_temp < v_mp || addNum == 0) {
			return;
		}

		int tempp = 0;
		// Target 2 heals every entry of _roleData, otherwise only the picked battle member. For
		// example, addNum 60 on a member at 80 of max 100 sets HP to 100 and shows 20.
		for (int n = 0; n < _roleData.length; n++)
		{
			// 目标为全队时对每个人生效，否则只对选中角色生效
			if (target != 2 && n != _battleRoleIndex[_curRoleIndex])
				continue;
			max = _roleData[n].getCurrentInfo()[4];
			cur = _roleData[n].getHP();
			if (cur != max) {
				_roleData[n].setHP(Math.min(max, cur + addNum));
				tempp = 1;
				// Each healed member overwrites the popup amount, so when several are healed only
				// the last amount is shown.
				initDrawRelife(Math.min(max - cur, addNum), 2, 0, 0);
			}
		}
		// MP is charged once, and only when some HP changed.
		if (tempp != 0) {
			// 扣除施功者的内力
			_roleData[_tempRoleIndex[_curTitleIndex]].setMP(Math.max(0, mp_temp - v_mp));
		}
	}

	// 仅对回复类武功起作用
	private boolean isRelifeSkill() {
		// Only these seven skill ids count as recovery skills.
		int i = _curRoleskill[_curItemIndex];
		return (i == 8 || i == 12 || i == 13 || i == 14 || i == 69 || i == 70 || i == 71);
	}

	/**
	 * Rebuilds the picker: one actor per team slot, the layout positions, the heal number's start
	 * row and a snapshot of each present member's HP, MP and SP. It runs on entering USE and after
	 * each confirm.
	 */
	private void initSubPage() {
		_curRoleNum = 0;

		_curRoleIndex = Math.min(_curRoleIndex, _maxRoleNumber - 1);
		// 初始化Avator
		int l = _curRoles.length;
		_roleActors = new Actor[l];
		_rolesAni = new Animation[l];
		for (int i = 0; i < l; i++) {

			_rolesAni[i] = Animation.getAnimation(i);
			if (_rolesAni[i] == null) {
				_rolesAni[i] = Animation.load(i, 2);
			}

			_roleActors[i] = new Actor(i, _rolesAni[i]);
		}

		// 初始化一些参数
		_roleAniStartX = 160 - 40;
		_roleAniStartY = 100;
		_arrowStartX = _roleAniStartX - 40;
		_arrowStartY = _roleAniStartY - 30;

		int y = _roleAniStartY;
		_roleAniSpace = 65;
		_rolePropertySpace = 18;
		_rolePropertyStartX = _roleAniStartX + 90;
		_rolePropertyStartY = _roleAniStartY - 48;

		// 结果数字的起始位置
		_addStartX = _rolePropertyStartX + 30;
		// The heal number starts on the second row when the arrow is on the second member.
		if (_curRoleIndex > 0) {
			_addStartY = _rolePropertyStartY + _roleAniSpace;
		}
		else {
			_addStartY = _rolePropertyStartY;
		}
		_addIncrementY = 0;

		// 列表变量初始化
		_roleProperty = new int[l][6];
		for (int i = 0; i < _curRoles.length; i++) {
			if (_curRoles[i]) {
				GameRoleData t = _teamData.getRoleData(i);
				_roleProperty[i][0] = t.getHP();
				_roleProperty[i][1] = t.getMP();
				_roleProperty[i][2] = t.getSP();
				_roleProperty[i][3] = t._info[4];
				_roleProperty[i][4] = t._info[6];
				_roleProperty[i][5] = 100;

				// Positions are passed shifted left by 10, that is times 1024; y advances only for
				// present members, so they stack without gaps.
				_roleActors[i].init(_roleAniStartX << 10, y << 10, -2147483640);
				_roleActors[i]._loopAction = true;
				y += _roleAniSpace;
				_curRoleNum++;
			}

		}
		// In scenarios above 50 the second avatar uses palette 1.
		if (_roleActors[1] != null && Function._curScenario > 50) {
			_roleActors[1]._palNo = 1;
		}
	}

	/**
	 * Starts the STAY countdown and sets the heal number's value, palette, sprite start and
	 * vertical shift.
	 */
	private void initDrawRelife(int addNum, int palNo, int temp_start, int y) {
		this._time = TIME;
		this._addNum = addNum;
		this._addPalNo = palNo;
		this._addStartSptId = temp_start;
		this._addStartY += y;
	}

	/**
	 * Compares the skill's MP cost with the MP of the role on the current tab, who is the caster.
	 */
	private boolean isHaveEnoughMp() {
		return _db.getSkillData(_curRoleskill[_curItemIndex]).getExpendMP() <= _roleData[_tempRoleIndex[_curTitleIndex]]
				.getMP();
	}

	/**
	 * format runs here, but the team data and lists load only in reset, which has to run before
	 * update or draw.
	 */
	public BattleInterface(GameInfo gameInfo) {
		_gameInfo = gameInfo;
		format();
	}

	/**
	 * Called when the message box closes; clearing it brings back the default soft-key bar in
	 * draw.
	 */
	public void finishHandle(int idx) {
		_messageBox = null;
	}
}
