/*
 * Runs an equipment screen for the team's roles as a three-state machine: a slot list per role tab
 * (C_STATE_CHOOSE_POS), a three-row action menu (C_STATE_CHOOSE_ISARM) and a list of owned items
 * that fit the chosen slot (C_STATE_CHOOSE_EQUIP). reset() loads the team and builds the slot list
 * and tabs, update() runs the key handler for the current state, and draw() paints that state.
 * Confirming in the slot list opens a Menu, whose choice comes back through resultHandle; picking
 * an item opens a MessageBox whose close comes back through finishHandle, which is where the item
 * is finally equipped. _state, _messageBox and _seeEquipCompara are static, so every instance
 * shares them and changeStateToBrowse can change them without an instance. The list builders fill
 * _allItem, _allItemInfo and _itemDescription first, and initChangePage then cuts the current page
 * out of them, so that order must hold.
 */
package com.obvilio.other;

import com.obvilio.db.DataEquip;
import com.obvilio.db.GameDB;
import com.obvilio.game.GameMainLogic;
import com.obvilio.game.GameParameter;
import com.obvilio.game.GameRoleData;
import com.obvilio.game.RoleTeamData;
import com.obvilio.gameUtil.Menu;
import com.obvilio.gameUtil.MenuHandler;
import com.obvilio.gameUtil.MessageBox;
import com.obvilio.gameUtil.MessageBoxHandler;
import com.obvilio.util.Function;

import javax.microedition.lcdui.Graphics;

/**
 * Menu.getInstance(this) and MessageBox.getInstance(this) register this object as handler, and
 * their outcomes arrive in resultHandle, cancelHandle and finishHandle.
 */
public class EquipInterface implements UIHandler, MenuHandler, MessageBoxHandler {
	
	/**
	 * Layout values computed by format1 for the role list and slot grid screens.
	 */
	private int _titleY, _itemNumInPage, _choosePosNameY, _choosePosY, _choosePosSpace,
		_choosePosX;
	private GameInfo _gameInfo;
	/**
	 * Maps each row of the role list to a role index; sized to the database role count in format1
	 * and read by paintChooseRole and confirmRoleHandle.
	 */
	private int[] _validRoleInx;
	private int _validNum;
	
	GameDB _db;
	RoleTeamData _teamData;
	
	/**
	 * Static, so every instance and the static changeStateToBrowse see and change the same state.
	 */
	private static int _state;
	private int _roleIndex;
	private int _maxRoleNumber;
	private GameRoleData[] _roleData;
	boolean[] _curRoles;
	private int[] _tempRoleIndex;//方便titles获得当前装备者
	private Menu _menu;
	/**
	 * Indexed by role index (0 or 1), not by tab position; initTitles picks this table up to
	 * scenario 50 and TILTES1 after it.
	 */
	private static final String[] TILTES = {GameParameter.ROLENAME_LINXI,GameParameter.ROLENAME_JINGHUA};
	private static final String[] TILTES1= {GameParameter.ROLENAME_LINXI,GameParameter.ROLENAME_SHUIYUE};
	private static final String[] TILTES_EQUIP = { GameParameter.ZHUANGBEI };
	private int[] _curRoleskill;
	/**
	 * Team inventory rows: [i][0] is an equipment id passed to getEquipData and [i][1] its owned
	 * count. It is fetched again after every equip or unequip call so lists are built from current
	 * counts.
	 */
	private byte[][] _equipInfo;
	
	/**
	 * Equipment id per slot of the current tab's role; 0 and -1 both mean an empty slot.
	 */
	private int[] _equipIndex;
	/**
	 * Kind codes the five slots accept for the current role, compared with DataEquip.getKind();
	 * set by updataPosKind after resetPosKind clears them to -1.
	 */
	private int _weaponKind;
	private int _headKind;
	private int _bodyKind;
	private int _footKind;
	private int _accoutermentKind;
	/**
	 * Role 0 uses kinds 0 to 3 and role 1 kinds 4 to 7, while kind 8 is shared. Head is 2 and body
	 * 1, so slot 1 lists kind 2 and slot 2 lists kind 1.
	 */
	private static int POS_KIND_WEAPON_MAN = 0;
	private static int POS_KIND_HEAD_MAN = 2;
	private static int POS_KIND_BODY_MAN = 1;
	private static int POS_KIND_FOOT_MAN = 3;
	
	private static int POS_KIND_WEAPON_WOMAN = 4;
	private static int POS_KIND_HEAD_WOMAN = 6;
	private static int POS_KIND_BODY_WOMAN = 5;
	private static int POS_KIND_FOOT_WOMAN = 7;
	private static int POS_KIND_ACCOUTERMENT = 8;
	
	private int _startX, _startY;
	private int _descriptionX, _descriptionY, _descriptionH;
	/**
	 * _allItem and _allItemInfo hold the whole list (labels and right-aligned values);
	 * _curPageItem and _curPageItemInfo hold only the rows of the page being drawn.
	 */
	private String[] _curPageItem,_curPageItemInfo,_allItem,_allItemInfo;
	/**
	 * curItemIndex is the absolute index into _allItem, while _curItemIndexInPage is the
	 * highlighted row inside the current page.
	 */
	private int _itemSpaceY,curItemIndex,_curItemIndexInPage;
	private int _editH;
	private int _itemSpace;
	
	private int _maxItemNumPerPage; // 每页需要显示的项目数
	private int _curPageItemNum; //当前页数显示的项目数
	
	/**
	 * _itemNum is the length of the full list; _curPage and _maxPage are 1-based in initChangePage
	 * but _curPage counts from 0 in the role list paging.
	 */
	private int _itemNum, _maxPage, _curPage;
	private String _showPage;
	
	private String[] _titles;
	private int _curTitleIndex;
	String[] _itemDescription;
	/**
	 * Static; while non-null it is drawn over the equipment list in place of the soft keys.
	 */
	private static MessageBox _messageBox;
	private int _pageNum; // 总页数
	private int _curItem; // 当前页中选择的项目
	private int _curPrificeNubmer;
	
	/**
	 * States stored in _state; update and draw switch on these three values.
	 */
	private static final int C_STATE_CHOOSE_POS = 0;
	private static final int C_STATE_CHOOSE_EQUIP = 1;
	private static final int C_STATE_CHOOSE_ISARM = 2;
	/**
	 * Paging for the slot-item (kind 8) list; _fontsNumPerPage is a divisor in initChooseOrifice
	 * and initChooseEquip, so it must be set above zero before they run.
	 */
	private int _curPage_equip = 1;
	private int _maxPages_equip = 0; // 总页数
	private int _fontsNumPerPage = 0;
	private int _thingIndex = 0;
	
	private int _roleInx;
	
	private String[] _titiles;
	private int[] _equipInx;
	private String[][] _tempStr;
	private GameDB _data;
	private int[] _equipPosColor;
	private String[] _equipPosDescription;
	/**
	 * _currentPosInx is the selected slot; it picks the kind filter in changeToChooseEquip and the
	 * slot given to getIntoEquip and getOutEquip.
	 */
	private int _chooseORificeStartX,_chooseORificeStartY,_orificeW=23, _currentPosInx;
	private String[] _equipItem;
	private String[] _equipDescription;
	private int[] _equipNum;
	private int[] _equipColor;
	private int _chooseEquipStartX, _chooseEquipStartY;
	private int _lastItemNum, _curItemNum; //当前页数显示的项目数
	private String _pageNumInfo;
	private GameMainLogic _mainLogic;
	
	private static final int MAX_SHOW_ITEM_NUM = 7;
	/**
	 * Row 0 holds the seven shown attributes before the change and row 1 after it, filled by
	 * getRoleInfo for the comparison box.
	 */
	private int[][] _roleInfo = new int[2][MAX_SHOW_ITEM_NUM];
	private int _newEquipInx;
	/**
	 * True only while a comparison box is open; finishHandle commits the new item only when it is
	 * set.
	 */
	private static boolean _seeEquipCompara = false;
	private int[] _color = new int[MAX_SHOW_ITEM_NUM];
	
	/**
	 * Sets the list layout for a 320x240 screen and allocates the two-role arrays; called once
	 * from the constructor.
	 */
	private void format(){
		_startX = 64;
		
		_itemSpaceY = Function.C_WORD_SPACE_Y;
		_startY = 37;
		_editH = 105;
		// Rows per page is the list height divided by row spacing, so a spacing of 15 gives 105 /
		// 15 = 7 rows.
		_maxItemNumPerPage = _editH/_itemSpaceY;
		_curPageItem = new String[_maxItemNumPerPage];
		
		_db = GameDB.getGameDataBase();
		_descriptionX = 32;
		_descriptionY = 177;
		// The description box runs from y 177 to 5 pixels above the bottom, less one text line:
		// 240 - 177 - 5 = 58 minus C_WORD_H.
		_descriptionH = (240 - _descriptionY-5) - Function.C_WORD_H;
		
		// Two entries each, matching the two-entry tab name tables.
		_curRoles = new boolean[2];
		_roleData = new GameRoleData[2];
		_tempRoleIndex = new int[2];
	}
	
	/**
	 * Builds the rows to draw from the full list for the current state; C_STATE_CHOOSE_ISARM keeps
	 * whatever page was last built.
	 */
	private void initChangePage() {
		switch (_state) {
		case C_STATE_CHOOSE_POS:
				// The slot list is shown whole on one page, so the page arrays end up referring to
				// the same arrays as the full list.
				_curPageItem = new String[GameParameter.C_INFO.length];
				_curPageItemInfo = new String[GameParameter.C_INFO.length];
			_curPageItem = _allItem;
			_curPageItemInfo = _allItemInfo;
			break;
		case C_STATE_CHOOSE_EQUIP:
			int startIndex, endIndex;
			int lastPageNum;
			// Page number is 1-based. With 5 rows per page, 12 items and curItemIndex 7: _curPage
			// = 2, _maxPage = 3, lastPageNum = 2, and page 2 is not last so it shows 5 rows,
			// indexes 5 to 9.
			_curPage = curItemIndex/_maxItemNumPerPage + 1;
			if(_itemNum % _maxItemNumPerPage == 0) {
				_maxPage = _itemNum/_maxItemNumPerPage;
				// An empty list still counts as one page, so the header reads "1/1" instead of
				// "1/0".
				if(_itemNum <= 0) {
					_maxPage = 1;
				}
				lastPageNum = _maxItemNumPerPage;
			}else {
				_maxPage = _itemNum/_maxItemNumPerPage + 1; // 总页数
				lastPageNum = _itemNum%_maxItemNumPerPage;
			}
			_showPage = new StringBuffer().append(_curPage).append("/").append(_maxPage).toString();
			if(_curPage == _maxPage) {//到达最后一页
				_curPageItemNum = lastPageNum;
			}else {
				_curPageItemNum = _maxItemNumPerPage;
			}
	
			// With no items the page arrays are left as they were; draw shows the NOTHING text
			// instead of rows whenever _itemNum is 0 or less.
			if(_itemNum <= 0) {
				return;
			}
			_curPageItem = new String[_curPageItemNum];
			_curPageItemInfo = new String[_curPageItemNum];
			startIndex = (_curPage - 1) * _maxItemNumPerPage;
			endIndex = startIndex + _curPageItemNum;
			for(int i = startIndex,j = 0; i<endIndex; i++, j++) {
				_curPageItem[j] = _allItem[i];
				_curPageItemInfo[j] = _allItemInfo[i];
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Rebuilds the full list for the current tab and, in every state except the menu, puts the
	 * cursor back on the first row.
	 */
	private void initChangeTitleBar() {
		switch (_state) {
		case C_STATE_CHOOSE_POS:
			curItemIndex = 0;
			_curItemIndexInPage = 0;	
			_currentPosInx = _curItemIndexInPage;
			
			// The tab is mapped to a role through _tempRoleIndex. In reset this runs before
			// initTitles, so on the first call the zeros from format map tab 0 to role 0.
			_equipIndex = _roleData[_tempRoleIndex[_curTitleIndex]].getEquipInx();
			_allItem = new String[GameParameter.C_INFO.length];
			_allItemInfo = new String[GameParameter.C_INFO.length];
			this._itemDescription = new String[GameParameter.C_INFO.length];
			// Expects getEquipInx to hold at least C_INFO.length entries, one per slot label.
			for(int i=0;i<GameParameter.C_INFO.length;i++){
				if (_equipIndex[i] == 0||_equipIndex[i] == -1) {
					_allItemInfo[i] = GameParameter.KONG;
					_itemDescription[i] = "";
				} else{
					_allItemInfo[i] = this._db.getEquipData(_equipIndex[i]).getName();
					_itemDescription[i] = this._db.getEquipData(_equipIndex[i]).getDescription();
				}
				
			}
			// Slot labels come straight from C_INFO, so the slot count is its length.
			_allItem = GameParameter.C_INFO;
			_itemNum = _allItem.length;	
			break;
		case C_STATE_CHOOSE_EQUIP:
			// The equipment list itself is built earlier by changeToChooseEquip; only the cursor
			// is reset here.
			curItemIndex = 0;
			_curItemIndexInPage = 0;	
			break;
		case C_STATE_CHOOSE_ISARM:
			break;
		default:
				break;
		}
	}
	
	/**
	 * Tab count is the number of roles that exist, at least 1, and tabs are filled from the exist
	 * flags. _tempRoleIndex maps each tab to its role index, and the rest of the class reaches the
	 * role through it. Past scenario 50 the second tab takes its name from TILTES1.
	 */
	private void initTitles() {
			switch (_state) {
			case C_STATE_CHOOSE_POS:
				// The exist flags must have at least as many entries as _roleData, since both
				// loops index them by role.
				boolean[] nullFlag = this._teamData.getExistFlag();
				int len = nullFlag.length;
				int num = 0;
				for(int k = 0; k < this._roleData.length; k++){
					if(nullFlag[k]){
						num++;
					}
				}
				// At least one tab is allocated even when no role exists; that tab's name then
				// stays null.
				if(num<=0){
					num=1;
				}
				this._titles = new String[num];	
				// j advances only for existing roles. With flags {false, true}: one tab,
				// _titles[0] = TILTES[1], _tempRoleIndex[0] = 1.
				for(int i = 0, j = 0; i < this._roleData.length;i++){
					if(nullFlag[i]){
						if(Function.getCurScenario() > 50){
							this._titles[j] = TILTES1[i];
						}else{
							this._titles[j] = TILTES[i];
						}
						this._tempRoleIndex[j] = i;
						j++;
					}
				}
				break;
			case C_STATE_CHOOSE_EQUIP:
				// The equipment list shows a single ZHUANGBEI tab.
				this._titles = new String[TILTES_EQUIP.length];
				this._titles = TILTES_EQUIP;
				break;
			case C_STATE_CHOOSE_ISARM:
				break;
			default:
				break;
			}
	}

	/**
	 * Clears the five kind filters to -1; if the tab maps to a role index other than 0 or 1,
	 * updataPosKind leaves them that way.
	 */
	private void resetPosKind() {
		_weaponKind = -1;
		_headKind = -1;
		_bodyKind = -1;
		_footKind = -1;
		_accoutermentKind = -1;
	}

	/**
	 * Picks the kind codes for the role behind the current tab; must follow resetPosKind in every
	 * list builder.
	 */
	private void updataPosKind() {

		switch (this._tempRoleIndex[this._curTitleIndex]) {
		case 0:
			_weaponKind = POS_KIND_WEAPON_MAN;
			_headKind = POS_KIND_HEAD_MAN;
			_bodyKind = POS_KIND_BODY_MAN;
			_footKind = POS_KIND_FOOT_MAN;
			_accoutermentKind = POS_KIND_ACCOUTERMENT;
			break;
		case 1:
			_weaponKind = POS_KIND_WEAPON_WOMAN;
			_headKind = POS_KIND_HEAD_WOMAN;
			_bodyKind = POS_KIND_BODY_WOMAN;
			_footKind = POS_KIND_FOOT_WOMAN;
			_accoutermentKind = POS_KIND_ACCOUTERMENT;
			break;
		}
	}
	
	/**
	 * Lays out a role list and a nine-row slot grid above the soft-key bar.
	 */
	private final void format1() {
		this._validRoleInx = new int[GameDB.getGameDataBase().getRoleNum()];
		
		int softH = 240 - Function.getSoftHeight();
		// Example: with 200 pixels above the bar and a 15-pixel row, showH = 150, itemNum = 10,
		// _titleY = (200 - 150) >> 1 = 25, _startY = 25 + 30 = 55, and 8 rows per page because the
		// title uses two rows.
		int showH = softH * 3 / 4;
		_itemSpace = Function.C_WORD_H;
		int itemNum = showH / _itemSpace;
		this._titleY = (softH - itemNum * _itemSpace) >> 1;
		this._startY = this._titleY + (_itemSpace << 1);
		this._itemNumInPage = itemNum - 2;
		
		// The slot grid uses nine rows in 20 pixels less than the list height.
		showH = softH * 3 / 4 - 20;
		itemNum = 9;
		_choosePosSpace = showH / itemNum;
		this._choosePosNameY = (softH - itemNum * _choosePosSpace) >> 1;
		this._choosePosX = 40;
		this._choosePosY = _choosePosNameY + _choosePosSpace;
		this._equipPosColor = new int[13];
		this._equipDescription = new String[13];
		this._tempStr = new String[6][2];
		this._equipPosDescription = new String[13];
	}
	
	/**
	 * Every state draws the header with the page text, then the tabs, then either the NOTHING text
	 * or the two-column list.
	 */
	public final void draw(Graphics g, int offsetX, int offsetY) {
		g.setClip(0,0,320,240);
		switch(_state){
		case C_STATE_CHOOSE_POS:
			Function.drawBK(g,false,true,false,"",_showPage);
			Function.drawTitle(g,_curTitleIndex,_titles);
			if (_itemNum <= 0) {
				g.setColor(0);
				Function.drawString(g,GameParameter.NOTHING,160,120,
				 Graphics.BOTTOM | Graphics.HCENTER);
				Function.drawSoftItem(g,31);
	        	 return;
	        }
			Function.drawItem(g,this._startX,this._startY,_curPageItem,this._itemSpaceY,this._curItemIndexInPage,
					Graphics.TOP | Graphics.LEFT);
			Function.drawItem(g,(320-this._startX),this._startY,_curPageItemInfo,this._itemSpaceY,this._curItemIndexInPage,
					Graphics.TOP | Graphics.RIGHT);
			Function.drawSoftItem(g,3);
			if(this._itemDescription != null){
				// The description is indexed by the absolute curItemIndex, so it must have an
				// entry for each row of the full list.
				Function.drawRollStrings(g,this._itemDescription[this.curItemIndex],_descriptionX,_descriptionY,_itemSpaceY,_descriptionH,Function.C_WORD_W,0);
			}
			break;
		case C_STATE_CHOOSE_EQUIP:
			Function.drawBK(g,true,true,false,"",_showPage);
			Function.drawTitle(g,_curTitleIndex,_titles);
			if (_itemNum <= 0) {
				g.setColor(0);
				Function.drawString(g,GameParameter.NOTHING,160,120,
				 Graphics.BOTTOM | Graphics.HCENTER);
				Function.drawSoftItem(g,31);
	        	 return;
	        }
			Function.drawItem(g,this._startX,this._startY,_curPageItem,this._itemSpaceY,this._curItemIndexInPage,
					Graphics.TOP | Graphics.LEFT);
			Function.drawItem(g,(320-this._startX),this._startY,_curPageItemInfo,this._itemSpaceY,this._curItemIndexInPage,
					Graphics.TOP | Graphics.RIGHT);
			if(this._itemDescription != null){
				Function.drawRollStrings(g,this._itemDescription[this.curItemIndex],_descriptionX,_descriptionY,_itemSpaceY,_descriptionH,Function.C_WORD_W,0);
			}
			// An open message box replaces the soft-key strip; the break skips drawSoftItem.
			if(this._messageBox != null){
				this._messageBox.draw(g);
				break;
			}
			Function.drawSoftItem(g,31);
			break;
		case C_STATE_CHOOSE_ISARM:
			Function.drawBK(g,false,true,false,"",_showPage);
			Function.drawTitle(g,_curTitleIndex,_titles);
			if (_itemNum <= 0) {
				g.setColor(0);
				Function.drawString(g,GameParameter.NOTHING,160,120,
				 Graphics.BOTTOM | Graphics.HCENTER);
				Function.drawSoftItem(g,31);
	        	 return;
	        }
			Function.drawItem(g,this._startX,this._startY,_curPageItem,this._itemSpaceY,this._curItemIndexInPage,
					Graphics.TOP | Graphics.LEFT);
			Function.drawItem(g,(320-this._startX),this._startY,_curPageItemInfo,this._itemSpaceY,this._curItemIndexInPage,
					Graphics.TOP | Graphics.RIGHT);
			if(this._itemDescription != null){
				Function.drawRollStrings(g,this._itemDescription[this.curItemIndex],_descriptionX,_descriptionY,_itemSpaceY,_descriptionH,Function.C_WORD_W,0);
			}
			// The action menu is drawn last so it sits on top of the slot list.
			_menu.draw(g);
			break;
		}
	}

	/**
	 * One key is handled per call, by the handler for the current state.
	 */
	public final void update() {
		switch(_state){
		case C_STATE_CHOOSE_POS:
			keyRespondForChoosePos();
			break;
		case C_STATE_CHOOSE_EQUIP:
			keyRespondForChooseEquip();
			break;
		case C_STATE_CHOOSE_ISARM:
			keyRespondForChooseIsArm();
			break;
		}
	}
	
	/**
	 * Key handling for the slot-item list, where row 0 of each page is a merge entry and the
	 * remaining rows are items.
	 */
	private void keyRespondForChooseOrifice() {
		GameMainLogic mainLogic = GameMainLogic.getInstance();
		if (mainLogic.isPressConfirmKey()) {
			
			if (this._equipItem == null) {
				this.rebackToChoosePos();
				return;
			}else {
				//进入选中的项目处理
				if(this._thingIndex == 0+(this._curPage_equip-1)*this._fontsNumPerPage){
					// Both cases run mergeEquip twice and then open the action menu.
					switch(this._currentPosInx){
					case 0:
						this.mergeEquip();
						this.mergeEquip();
						this.confirmPosHandle();
						break;
					default:
						this.mergeEquip();
						this.mergeEquip();
						this.confirmPosHandle();
						break;
					}
				}else {
					switch(this._currentPosInx){
					default:
						// On page 1 this is _thingIndex - 1, which skips the merge row to give the
						// item index.
						this.getIntoHandleOfOrifice(_thingIndex - this._curPage_equip);
						this.rebackToChoosePos();
						break;
					}
				}
			}
			// The key is cleared so the next update does not see the same press again.
			mainLogic.resetCurKey();
			return;
		}
		if (mainLogic.isPressCancelKey()) {
			this.rebackToChoosePos();
			mainLogic.resetCurKey();
			return;
		}
		int key = mainLogic.getCurKey();
		mainLogic.resetCurKey();
		switch (key) {
		case GameMainLogic.KEY_UP:
			if(this._equipItem == null){
				return;
			}else {
				this._thingIndex--;
				// Moving up from the first row wraps to the last index, _curPage_equip + length -
				// 1.
				if(_thingIndex < 0)
					_thingIndex = this._curPage_equip + this._equipItem.length - 1;
				//控制回滚
				Function.resetDrawStringsY();
				initChooseOrifice();
			}
			break;
		case GameMainLogic.KEY_DOWN:
			if(this._equipItem == null){
				return;
			}else {
				this._thingIndex++;
				if(_thingIndex > this._curPage_equip + this._equipItem.length - 1){
					_thingIndex = 0;
				}
					Function.resetDrawStringsY();
					initChooseOrifice();
			}
			break;
		}
	}
	
	/**
	 * Confirm passes the absolute list index to getIntoHandle, which maps it back to an inventory
	 * row.
	 */
	private void keyRespondForChooseEquip() {
		GameMainLogic mainLogic = GameMainLogic.getInstance();
		if (mainLogic.isPressConfirmKey()) {
				//进入选中的项目处理
			if(this._itemNum != 0)
				this.getIntoHandle(this.curItemIndex);
			mainLogic.resetCurKey();
			return;
			}
		// Cancel returns to the slot list without equipping anything.
		if (mainLogic.isPressCancelKey()) {
			this.rebackToChoosePos();
			mainLogic.resetCurKey();
			return;
		}
		// On an empty list only confirm and cancel do anything.
		if(this._itemNum==0){
			return;
		}
		//整页移动
		if (mainLogic.isPressPrePageKey()) {
			// Page moves keep the distance but wrap to an end. With 5 per page and 12 items: index
			// 2 goes to -3 and wraps to 11; index 9 goes to 14 and wraps to 0.
			curItemIndex -= _maxItemNumPerPage;
			if(curItemIndex<0) 
				curItemIndex = _itemNum-1;
			// Row within the page is recomputed before the page is rebuilt so the highlight
			// matches.
			_curItemIndexInPage = this.curItemIndex%_maxItemNumPerPage;
			this.initChangePage();
			Function.resetDrawStringsY();
			mainLogic.resetCurKey();
			return;
		}
		if (mainLogic.isPressNextPageKey()) {
			curItemIndex += _maxItemNumPerPage;
			if(this.curItemIndex>_itemNum-1){
				curItemIndex = 0;
			}
			_curItemIndexInPage = this.curItemIndex%_maxItemNumPerPage;
			this.initChangePage();
			Function.resetDrawStringsY();
			mainLogic.resetCurKey();
			return;
		}
		int nKey = mainLogic.getCurKey();
		mainLogic.resetCurKey();
		switch (nKey) {
		case GameMainLogic.KEY_UP:
			this.previousIndex();
			Function.resetDrawStringsY();
			initChangePage();
			break;
		case GameMainLogic.KEY_DOWN:
			this.nextIndex();
			Function.resetDrawStringsY();
			initChangePage();
			break;
		}
		
	}
	
	/**
	 * Drives the Menu by writing its index fields directly; confirm hands the chosen row to
	 * resultHandle and cancel to cancelHandle.
	 */
	private void keyRespondForChooseIsArm() {
		GameMainLogic mainLogic = GameMainLogic.getInstance();
		if (mainLogic.isPressConfirmKey()) {			
				this._menu.notifyHandlerForResult(this._menu.itemIndex());
				mainLogic.resetCurKey();
				return;
			}
		if (mainLogic.isPressCancelKey()) {
			this._menu.notifyHandlerForCancel();
			mainLogic.resetCurKey();
			return;
		}
		int nKey = mainLogic.getCurKey();
		mainLogic.resetCurKey();
		switch (nKey) {
		case GameMainLogic.KEY_UP:
			// Up and down wrap between the first and last menu rows.
			this._menu._itemIndex--;
			
			if(this._menu._itemIndex < 0)
				this._menu._itemIndex = this._menu._itemNum -1;
			
			break;
		case GameMainLogic.KEY_DOWN:
			this._menu._itemIndex++;
			if(this._menu._itemIndex > this._menu._itemNum -1)
				this._menu._itemIndex = 0;
			
			break;
		}
		
	}
	
	
	/**
	 * Leaves the equipment screen through GameInfo.
	 */
	private final void exitHandle() {
		this._gameInfo.changeToMenu();
	}
	
	
	/**
	 * Calls adjustForAttribute on every role of the team.
	 */
	private final void adjustAllRole() {
		GameRoleData[] allRole = RoleTeamData.getInstance().getRoleData();
		for (GameRoleData person : allRole)
			person.adjustForAttribute();
	}
	
	/**
	 * Role list keys: up and down move within the page and stop at its ends, left and right change
	 * page.
	 */
	private final void keyRespondForChooseRole() {
		GameMainLogic mainLogic = GameMainLogic.getInstance();
		
		if (mainLogic.isPressConfirmKey()) {

			this.confirmRoleHandle();
				
			mainLogic.resetCurKey();
			return;
		}
		if (mainLogic.isPressCancelKey()) {
			exitHandle();
			
			mainLogic.resetCurKey();
			return;
		}
		
		int nKey = mainLogic.getCurKey();
		mainLogic.resetCurKey();
		switch (nKey) {
			case GameMainLogic.KEY_UP:
				this.preItemHandle();
				break;

			case GameMainLogic.KEY_LEFT:
				this.prePageHandle();
				break;

			case GameMainLogic.KEY_RIGHT:
				this.nextPageHandle();
				break;
				
			case GameMainLogic.KEY_DOWN:
				this.nextItemHandle();
				break;
		}
	}
	
	/**
	 * Draws the role names of the current page, centred, with the selected one in colour 15597568
	 * and the rest in black.
	 */
	private final void paintChooseRole(Graphics			g, 
		 					 	 	   int				x,
		 					 	 	   int				y){
		g.setClip(x, y, 320, 240);
		
		RoleTeamData teamData = RoleTeamData.getInstance();
		int baseY = this._startY;
		int selectedIndex = getCurInx();
		int startInx = getStartInx();
		int endInx = startInx + this._itemNum;
		// The loop ends on !=, so _itemNum must not be negative.
		for (int roleInx = startInx; roleInx != endInx; roleInx++) {
			String name = teamData.getRoleData(this._validRoleInx[roleInx]).getRoleName();
			g.setColor(roleInx == selectedIndex ? 15597568 : 0);
			
			Function.drawString(	g, 
									name,
									x + 160, 
									y + baseY, 
									Graphics.TOP | Graphics.HCENTER);
			
			baseY += _itemSpace;
		}
		
		Function.drawSoftKey(g, x, y, 320, 240, true, true);
		Function.drawArrow(	g, 
							x,
							y,
							320, 
							240, 
							isExistPrePage(), 
							isExistNextPage());
	}
	
	/**
	 * Stores the chosen role in _roleInx, which getIntoHandleOfOrifice uses, then opens the slot
	 * grid.
	 */
	private final void confirmRoleHandle() {
		this._roleInx = this._validRoleInx[getCurInx()];
		
		changeToChoosePos();
	}
	
	
	/**
	 * Pages only move while a page exists in that direction; the GameInfo call sets the redraw
	 * direction.
	 */
	private final void nextPageHandle() {
		if (isExistNextPage()) {
			this._curPage++;
			
			initPage();
			this._gameInfo.changeRenovateToLeft();
		}
	}
	
	private final void prePageHandle() {
		if (isExistPrePage()) {
			this._curPage--;
			
			initPage();
			this._gameInfo.changeRenovateToRight();
		}
	}
	
	private final void nextItemHandle() {
		// Up and down clamp at the page ends instead of wrapping.
		this._curItem = Math.min(++this._curItem, this._itemNum - 1);
	}
	
	private final void preItemHandle() {
		this._curItem = Math.max(--this._curItem, 0);
	}
	
	/**
	 * Here _curPage counts from 0, so page 0 has no previous page and the last page is _pageNum -
	 * 1.
	 */
	private final boolean isExistPrePage() {
		return this._curPage > 0;
	}
	
	private final boolean isExistNextPage() {
		return this._curPage < this._pageNum - 1;
	}
	
	/**
	 * Entry point for the screen: starts on the first tab in the slot state and reloads team,
	 * roles and inventory. initChangePage must follow initChangeTitleBar because it copies the
	 * list that call builds.
	 */
	public final void reset() {
		this._curTitleIndex = 0;
		_state = C_STATE_CHOOSE_POS;
		this._teamData = RoleTeamData.getInstance();
		this._roleData = _teamData.getRoleData();
		this._equipInfo = this._teamData.getEquipInfo();
		initChangeTitleBar();
		initChangePage();
		initTitles();
	}
	
	/**
	 * Rows on a page are what remains of _validNum from the page start. With 8 per page and 19
	 * roles, page 2 starts at 16 and shows min(24, 19) - 16 = 3 rows.
	 */
	private final void initPage() {
		this._curItem = 0;
		int startInx = getCurInx();
		this._itemNum = Math.min(startInx + this._itemNumInPage, this._validNum) - startInx;
	}
	
	private final int getCurInx() {
		return this._curPage * this._itemNumInPage + this._curItem;
	}
	
	private final int getStartInx() {
		return this._curPage * this._itemNumInPage;
	}

	/**
	 * Moves to the slot state with the first slot selected and builds the slot grid text.
	 */
	private final void changeToChoosePos() {
		this._currentPosInx=0;
		_state = C_STATE_CHOOSE_POS;
		this.initChoosePos();
	}
	
	/**
	 * Shared way back to the slot list; it rebuilds the list for the current tab, so the cursor
	 * returns to the first slot.
	 */
	private final void rebackToChoosePos() {
		_state = C_STATE_CHOOSE_POS;
		this.initChangeTitleBar();
		this.initChangePage();
	}
	
	/**
	 * Left and right switch tabs with wrap and rebuild the slot list, which puts the cursor back on
	 * the first slot.
	 */
	private final void keyRespondForChoosePos() {
		GameMainLogic mainLogic = GameMainLogic.getInstance();
		// Confirm opens the action menu for the slot in _currentPosInx.
		if (mainLogic.isPressConfirmKey()) {
			this.confirmPosHandle();
			mainLogic.resetCurKey();
			return;
			}
		// Cancel leaves the whole screen.
		if (mainLogic.isPressCancelKey()) {
			this.exitHandle();
			mainLogic.resetCurKey();
			return;
		}
		int nKey = mainLogic.getCurKey();
		mainLogic.resetCurKey();
		switch (nKey) {
		case GameMainLogic.KEY_UP:
			this.prePos();
			//控制回滚
			Function.resetDrawStringsY();
			break;
		case GameMainLogic.KEY_DOWN:
			this.nextPos();
			//控制回滚
			Function.resetDrawStringsY();
			break;
		case GameMainLogic.KEY_LEFT:
			this._curTitleIndex --;
			if(this._curTitleIndex < 0){
				this._curTitleIndex = this._titles.length - 1;
			}
			this.initChangeTitleBar();
			this.initChangePage();
			break;
		case GameMainLogic.KEY_RIGHT:
			this._curTitleIndex ++;
			if(this._curTitleIndex > this._titles.length - 1){
				this._curTitleIndex = 0;
			}
			this.initChangeTitleBar();
			this.initChangePage();
			break;
		}
		
	}
	
	/**
	 * For six slots, joins C_INFO[i], C_INFO[8] and either C_INFO[9] for an empty slot (id 0 or
	 * -1) or the item name, then splits the text with cutStringWithSign into _tempStr[i].
	 * _tempStr, _equipPosColor and _equipPosDescription come from format1.
	 */
	private void initChoosePos(){
		this._titiles = new String[1];
		
		this._data = GameDB.getGameDataBase();
		for (int i=0;i< 6;i++) {
			StringBuffer sb = Function.getInfoBuffer();
			sb.append(GameParameter.C_INFO[i]);
			sb.append(GameParameter.C_INFO[8]);
			if (this._equipInx[i] ==0||this._equipInx[i] ==-1) {
				sb.append(GameParameter.C_INFO[9]);
				this._equipPosColor[i] = 0;
				this._equipPosDescription[i] = GameParameter.KONG;
			} else{
				DataEquip dateEquip = this._data.getEquipData(this._equipInx[i]);
				sb.append(dateEquip.getName());
				this._equipPosDescription[i] = dateEquip.getDescription();
			}
			this._tempStr[i] = Function.cutStringWithSign(sb.toString());
		}
		
	}
	
	private final void paintChoosePos(Graphics g, int offsetX, int offsetY) {
	}
	
	/**
	 * Pages the slot-item list; _fontsNumPerPage must be above 1 here because of the divisions
	 * below.
	 */
	private void initChooseOrifice() {
		this._chooseORificeStartY = 24;
		this._chooseORificeStartX = 64;
		this._curPage_equip = _thingIndex / _fontsNumPerPage + 1;
		// Uses _fontsNumPerPage - 1 per page, with one extra row added for the merge entry. With 6
		// per page and 7 items: 7 % 5 = 2, so 2 pages and a last page of 3 rows.
		if (this._equipItem.length%(_fontsNumPerPage-1) == 0) {
			this._maxPages_equip = this._equipItem.length / _fontsNumPerPage;
		} else {
			this._maxPages_equip = this._equipItem.length / _fontsNumPerPage + 1;
			this._lastItemNum = this._equipItem.length%(_fontsNumPerPage-1) + 1;
		}
		
		if(this._curPage_equip == this._maxPages_equip) {//到达最后一页
			this._curItemNum = this._lastItemNum;
		}else {
			this._curItemNum = this._fontsNumPerPage;
		}
	}
	
	/**
	 * Draws the merge label in row 0 and item names with counts in the other rows; the selected
	 * row uses colour 16711680.
	 */
	private void paintChooseOrifice(Graphics g, int offsetX, int offsetY){
		g.setClip(0,0,320,240);
		if (_equipItem == null) {
			g.setColor(0);
			Function.drawString(g,GameParameter.NOTHING,160,120,
			 Graphics.BOTTOM | Graphics.HCENTER);
			return;
		}
		int h = this._itemSpace;//与文字一样高
		for(int i = 0; i < this._curItemNum; i++) {//this._curItemNum为当前页有的效果的个数
			if (i == 0) {
				if(this._thingIndex == 0+(this._curPage_equip-1)*this._fontsNumPerPage){
					g.setColor(16711680);
				}else {
					g.setColor(0);
				}
				Function.drawString(	g, 
						GameParameter.HECHENG,
						this._chooseORificeStartX, 
						offsetY + this._chooseORificeStartY + h*(i+2),
						Graphics.TOP | Graphics.LEFT);
				continue;
			}
			if(this._thingIndex == i+this._fontsNumPerPage*(this._curPage_equip-1)){
	//			判断是不是在当前页的_thingIndex
				g.setColor(16711680);
				// Item index is (i - 1) + (page - 1) * (per page - (page - 1)); on page 1 this is
				// i - 1, and on page 2 with 6 per page it is (i - 1) + 5.
				Function.drawString(	g, 
						this._equipItem[(i - 1) + (this._curPage_equip-1)*((this._fontsNumPerPage)-(this._curPage_equip-1))],
						this._chooseORificeStartX, 
						offsetY + this._chooseORificeStartY + h*(i+2),
						Graphics.TOP | Graphics.LEFT);
				Function.drawString(	g, 
						""+this._equipNum[(i - 1) + (this._curPage_equip-1)*((this._fontsNumPerPage)-(this._curPage_equip-1))],
						320 - this._chooseORificeStartX, 
						offsetY + this._chooseORificeStartY + h*(i+2),
						Graphics.TOP | Graphics.RIGHT);
			}else{
				g.setColor(this._equipColor[(i - 1) + (this._curPage_equip-1)*((this._fontsNumPerPage)-(this._curPage_equip-1))]);
				Function.drawString(	g, 
						this._equipItem[(i - 1) + (this._curPage_equip-1)*((this._fontsNumPerPage)-(this._curPage_equip-1))],
						this._chooseORificeStartX, 
						offsetY + this._chooseORificeStartY + h*(i+2),
						Graphics.TOP | Graphics.LEFT);
				g.setColor(0);
				Function.drawString(	g, 
						""+this._equipNum[(i - 1) + (this._curPage_equip-1)*((this._fontsNumPerPage)-(this._curPage_equip-1))],
						320 - this._chooseORificeStartX, 
						offsetY + this._chooseORificeStartY + h*(i+2),
						Graphics.TOP | Graphics.RIGHT);
			}
			g.setColor(0);
		}
		// Cursor pass, kept separate so the cursor is drawn over the text.
		for(int i = 0; i < this._curItemNum; i++) {//_orificeNum为当前页有的效果的个数
			if (i == 0) {
				if(this._thingIndex == 0+(this._curPage_equip-1)*this._fontsNumPerPage){
					Function.paintCursor(g, this._chooseORificeStartX - 11, offsetY + this._chooseORificeStartY + h*(i+2) + 6);
						//画光标
					continue;
				}
			}
			if(this._thingIndex == i+this._fontsNumPerPage*(this._curPage_equip-1)){
				Function.paintCursor(g, this._chooseORificeStartX - 11, offsetY + this._chooseORificeStartY + h*(i+2) + 6);
					//画光标
			}
	 	}
	}

	
	/**
	 * Maps equipment ids 80 to 88 to a grade from 2 to 10; any other id gives grade 1.
	 */
	private final void drawOrificeInfo(Graphics g, int offsetX, int sx, int sy, int orificeIndex, byte equipId) {
		int index = 0;
		int grade;
		switch (equipId) {
		case 80:
			grade = 8;
			break;
		case 81:
			grade = 7;
			break;
		case 82:
			grade = 6;
			break;
		case 83:
			grade = 2;
			break;
		case 84:
			grade = 4;
			break;
		case 85:
			grade = 3;
			break;
		case 86:
			grade = 5;
			break;
		case 87:
			grade = 10;
			break;
		case 88:
			grade = 9;
			break;
		default:
			grade = 1;
			break;
		}
	};
	private final String getOrificeInfo(int effectIndex){
		return null;
	};
	
	/**
	 * Menu rows ZHUANGBEI, XIEXIA and FANHUI reach resultHandle as 0, 1 and 2, so their order must
	 * match the cases there.
	 */
	private final void confirmPosHandle() {
		String[] items = {GameParameter.ZHUANGBEI,GameParameter.XIEXIA,GameParameter.FANHUI};
	    this._menu = Menu.getInstance(this);
		this._menu.initUserdefinedStyle(items, true);
		this._thingIndex = 0;
		_state = C_STATE_CHOOSE_ISARM;
	}
	
	/**
	 * The slot list is one page, so the row in page and the selected slot both equal the absolute
	 * index.
	 */
	private final void nextPos() {
		this.curItemIndex++;
		if(this.curItemIndex > _itemNum-1){
			this.curItemIndex = 0;
		}
		this._curItemIndexInPage = this.curItemIndex;
		this._currentPosInx = this.curItemIndex;
		
	}
	
	private final void prePos() {
		this.curItemIndex--;
		if(this.curItemIndex < 0){
			this.curItemIndex = _itemNum-1;
		}
		this._curItemIndexInPage = this.curItemIndex;
		this._currentPosInx = this.curItemIndex;
	}
	
	/**
	 * Wraps at both ends and derives the page row by modulus; the caller must rebuild the page
	 * afterwards.
	 */
	public void previousIndex() {
		this.curItemIndex--;
		if(this.curItemIndex < 0){
			this.curItemIndex = _itemNum - 1;
		}
		this._curItemIndexInPage = this.curItemIndex % this._maxItemNumPerPage;
	}
	
	public void nextIndex() {
		this.curItemIndex++;

		if (this.curItemIndex >= this._itemNum) {
			this.curItemIndex = 0;
		}

		this._curItemIndexInPage = this.curItemIndex % this._maxItemNumPerPage;
	}
	
	/**
	 * Builds the equipment list for the selected slot in two passes: getChoosePosEquipNum counts
	 * the matches, then the arrays are sized and filled with the same filters.
	 */
	private final void changeToChooseEquip() {
		// 清空数据
		int equipNum = this.getChoosePosEquipNum();
		// Cleared before the early return, so a slot with no matching items leaves _itemNum at 0
		// and draw shows the NOTHING text.
		this.clearInfo();
		if (equipNum <= 0)
			return;
		//初始化数据
		_allItem = new String[equipNum];
		_itemDescription = new String[equipNum];
		_allItemInfo = new String[equipNum];
		int n = 0;
		resetPosKind();
		updataPosKind();
		int k = this._equipInfo.length;
		int curPos = this._currentPosInx;
		// The slot value selects one kind test, so each inventory row is added at most once: slot
		// 0 weapon, 1 head, 2 body, 3 foot, 4 accessory.
		for (int i = 0; i < k; i++) {
			DataEquip dataEquip = this._db
					.getEquipData(this._equipInfo[i][0]);
			if (dataEquip.getKind() == _weaponKind&& curPos == 0) {
				this._itemDescription[n] = dataEquip.getDescription();
				// The right column shows the owned count.
				this._allItemInfo[n] = Integer.toString(this._equipInfo[i][1]);
				this._allItem[n] = dataEquip.getName();
				n++;
			}
			if (dataEquip.getKind() == _headKind&&curPos == 1) {
				this._itemDescription[n] = dataEquip.getDescription();
				this._allItemInfo[n] = Integer.toString(this._equipInfo[i][1]);
				this._allItem[n] = dataEquip.getName();
				n++;
			}
			if (dataEquip.getKind() == _bodyKind&&curPos == 2) {
				this._itemDescription[n] = dataEquip.getDescription();
				this._allItemInfo[n] = Integer.toString(this._equipInfo[i][1]);
				this._allItem[n] = dataEquip.getName();
				n++;
			}
			if (dataEquip.getKind() == _footKind&&curPos == 3) {
				this._itemDescription[n] = dataEquip.getDescription();
				this._allItemInfo[n] = Integer.toString(this._equipInfo[i][1]);
				this._allItem[n] = dataEquip.getName();
				n++;
			}
			if (dataEquip.getKind() == _accoutermentKind&&curPos == 4) {
				this._itemDescription[n] = dataEquip.getDescription();
				this._allItemInfo[n] = Integer.toString(this._equipInfo[i][1]);
				this._allItem[n] = dataEquip.getName();
				n++;
			}
		}
		// Relies on the fill loop finding exactly the count from the first pass, since both use
		// the same tests.
		this._itemNum = _allItem.length;
	}
	
	/**
	 * Same tests as the fill loop; an exception is printed and the count found so far is returned.
	 */
	private final int getChoosePosEquipNum() {
		int curPos = this._currentPosInx;
		int result = 0;
		int k = this._equipInfo.length;
		resetPosKind();
		updataPosKind();
		try{
		for (int i = 0; i < k; i++) {
			DataEquip dataEquip = this._db
					.getEquipData(this._equipInfo[i][0]);
			if (dataEquip.getKind() == _weaponKind&& curPos == 0) {
				result++;
			}
			if (dataEquip.getKind() == _headKind&& curPos == 1) {
				result++;
			}
			if (dataEquip.getKind() == _bodyKind&& curPos == 2) {
				result++;
			}
			if (dataEquip.getKind() == _footKind && curPos == 3) {
				result++;
			}
			if (dataEquip.getKind() == _accoutermentKind && curPos == 4) {
				result++;
			}
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Pages the equipment list. With 6 per page and 14 items: 14 % 6 = 2, so 3 pages and a last
	 * page of 2 rows.
	 */
	private void initChooseEquip() {
		_chooseEquipStartX = 64;
		_chooseEquipStartY = 48;
		_curPage_equip = _thingIndex / _fontsNumPerPage + 1;
		if (this._equipItem.length%this._fontsNumPerPage == 0) {
			this._maxPages_equip = this._equipItem.length / this._fontsNumPerPage;
		} else {
			this._maxPages_equip = this._equipItem.length / this._fontsNumPerPage + 1;
			this._lastItemNum = this._equipItem.length%this._fontsNumPerPage;
		}
		
		if(this._curPage_equip == this._maxPages_equip) {//到达最后一页
			this._curItemNum = this._lastItemNum;
		}else {
			this._curItemNum = this._fontsNumPerPage;
		}
	}
	
	private final void paintChooseEquip(Graphics g, int offsetX, int offsetY) {
		g.setClip(0,0,320,240);
		if (_equipItem == null) {
			g.setColor(0);
			Function.drawString(g,GameParameter.NOTHING,160,120,
			 Graphics.BOTTOM | Graphics.HCENTER);
			return;
		}
		
		
		// Item index is the row plus six times the number of earlier pages when 6 are shown per
		// page, i.e. i + (page - 1) * _fontsNumPerPage.
		for(int i = 0; i < this._curItemNum; i++) {//_curItemNum为当前页iitem的个数
			if(this._thingIndex == i+this._fontsNumPerPage*(this._curPage_equip-1)){
	//			判断是不是在当前页的_thingIndex
				g.setColor(16711680);
				Function.drawString(	g, 
						this._equipItem[i + (this._curPage_equip-1)*this._fontsNumPerPage],
						this._chooseEquipStartX-this._itemSpace/2, 
						offsetY + this._chooseEquipStartY + this._itemSpace*i,
						Graphics.TOP | Graphics.LEFT);
				Function.drawString(	g, 
						""+this._equipNum[i + (this._curPage_equip-1)*this._fontsNumPerPage],
						320 - this._chooseEquipStartX+Function.C_WORD_W, 
						offsetY + this._chooseEquipStartY  + this._itemSpace*i,
						Graphics.TOP | Graphics.RIGHT);
			}else{
				g.setColor(this._equipColor[i + (this._curPage_equip-1)*this._fontsNumPerPage]);
				Function.drawString(	g,
						this._equipItem[i + (this._curPage_equip-1)*this._fontsNumPerPage],
						this._chooseEquipStartX-this._itemSpace/2, 
						offsetY + this._chooseEquipStartY + this._itemSpace*i,
						Graphics.TOP | Graphics.LEFT);
				g.setColor(0);
				Function.drawString(	g, 
						""+this._equipNum[i + (this._curPage_equip-1)*this._fontsNumPerPage],
						320 - this._chooseEquipStartX+Function.C_WORD_W, 
						offsetY + this._chooseEquipStartY  + this._itemSpace*i,
						Graphics.TOP | Graphics.RIGHT);
			}
			g.setColor(0);
		}
		for(int i = 0; i < this._curItemNum; i++) {//_orificeNum为当前页有的效果的个数
			if(this._thingIndex == i+this._fontsNumPerPage*(this._curPage_equip-1)){
				Function.paintCursor(g, this._chooseEquipStartX -11, _chooseEquipStartY + this._itemSpace*i + 6);
					//画光标
			}
	 	}
	}
	
	
	/**
	 * Handles the action menu's choice.
	 */
	public void resultHandle(int result) {
		switch (_state) {
		case C_STATE_CHOOSE_EQUIP:
			
			break;
		case C_STATE_CHOOSE_ISARM:
			switch(result) {
			//装备界面
			case 0:
				// The state is set first so initChangeTitleBar resets the cursor and
				// initChangePage pages the list just built.
				_state = C_STATE_CHOOSE_EQUIP;
				this.changeToChooseEquip();
				this._equipInfo = this._teamData.getEquipInfo();
				initChangeTitleBar();
				initChangePage();
				break;
			//卸下
			case 1:
				// After unequipping, the inventory is fetched again before the slot list is
				// rebuilt.
				this.getOutHandle();
				this._equipInfo = this._teamData.getEquipInfo();
				this.rebackToChoosePos();
				break;
			case 2:
				this.rebackToChoosePos();
				break;
			}
			break;
		}
	}
	
	
	public void shortcutKeyHandle(int keyCode) {
		
	}
	
	/**
	 * Maps an index in the filtered list back to its inventory row: equipID is decremented only on
	 * rows that pass the slot's kind test (the && stops it otherwise), and the loop stops when it
	 * goes below zero. Example: slot 0, rows weapon, head, weapon and equipID 1: row 0 takes it to
	 * 0 and row 2 to -1, so h = 2. equipID must be less than the match count, or h ends at the row
	 * count.
	 */
	private final void getIntoHandle(int equipID) {
		int curpos = this._currentPosInx;
		int k = this._equipInfo.length;
		int h;
		resetPosKind();
		updataPosKind();
		for (h = 0; h < k; h++) {

			DataEquip edb = this._db.getEquipData(this._equipInfo[h][0]);

			if ((edb.getKind() == this._weaponKind) && (curpos == 0)
					&& ((--equipID) < 0)) {// 选中的是武器
				break;
			}
			if ((edb.getKind() == this._headKind) && (curpos == 1)
					&& ((--equipID) < 0)) {// 选中的是头盔
				break;
			}
			if ((edb.getKind() == this._bodyKind) && (curpos == 2)
					&& ((--equipID) < 0)) {
				break;
			}
			if ((edb.getKind() == this._footKind) && (curpos == 3)
					&& ((--equipID) < 0)) {
				break;
			}
			if ((edb.getKind() == this._accoutermentKind) && (curpos == 4)
					&& ((--equipID) < 0)) {
				break;
			}
		}// end for
		// 检验该人的等级是否能够装备该装备
			if (this._teamData.getRoleData(this._tempRoleIndex[this._curTitleIndex]).getLevel() >= this._db.getEquipData(this._equipInfo[h][0])
						.getMinLevel()) {// 如果满足就可以将装备穿上
				this._newEquipInx = this._equipInfo[h][0];
				this.getRoleInfo(this._currentPosInx,this._newEquipInx);
				_messageBox = MessageBox.getInstance(this);
				this._messageBox.initNewMultRow(GameParameter.ITEMNAME,
						this._roleInfo[0], this._roleInfo[1], this._color);
				_seeEquipCompara = true;
			} else {// 不满足就进行提示
				_messageBox = MessageBox.getInstance(this);
				_messageBox.initSingleScrollStyle(GameParameter.NOLEVEL);
			}
	}
	
	/**
	 * Finds the orificeID-th kind 8 row by the same countdown, removes one of it from the
	 * inventory and passes it to getIntoOrifice with the id in equip slot 5 and _currentPosInx -
	 * 6.
	 */
	private final void getIntoHandleOfOrifice(int orificeID) {
		int curpos = this._currentPosInx;
		GameDB db = GameDB.getGameDataBase();
		byte equipInfo[][] = RoleTeamData.getInstance().getEquipInfo();
		int k = equipInfo.length;
		int h;
		for (h = 0; h < k; h++) {

			DataEquip edb = db.getEquipData(equipInfo[h][0]);

			if ((edb.getKind() == 8) && ((--orificeID) < 0)) {//槽的类型为8
				break;
			}
		}
		GameRoleData roleDate = RoleTeamData.getInstance().getRoleData(this._roleInx);
		RoleTeamData.getInstance().decreaseEquip(equipInfo[h][0], 1);
		roleDate.getIntoOrifice(roleDate.getEquipInx()[5], this._currentPosInx - 6 , equipInfo[h][0]);
	}
	
	/**
	 * Turns every three of certain ids into one of the next id. A count of 7 gives i = 2 and
	 * remainder 1, so 2 of the next id are added and 6 removed.
	 */
	private final void mergeEquip() {
		byte equipInfo[][] = RoleTeamData.getInstance().getEquipInfo();
		int k = equipInfo.length;
		int i, h;
		for (h = 0; h < k; h++) {
			i = equipInfo[h][1]/3;
			int temp = equipInfo[h][1]%3;
			switch (equipInfo[h][0]) {
			case 80:
				RoleTeamData.getInstance().increaseEquip(81, i);
				RoleTeamData.getInstance().decreaseEquip(80, i*3);
				equipInfo[h][1] = (byte) temp;
				break;
			case 81:
				RoleTeamData.getInstance().increaseEquip(82, i);
				RoleTeamData.getInstance().decreaseEquip(81, i*3);
				break;
			case 83:
				RoleTeamData.getInstance().increaseEquip(84, i);
				RoleTeamData.getInstance().decreaseEquip(83, i*3);
				break;
			case 84:
				RoleTeamData.getInstance().increaseEquip(85, i);
				RoleTeamData.getInstance().decreaseEquip(84, i*3);
				break;
			case 86:
				RoleTeamData.getInstance().increaseEquip(87, i);
				RoleTeamData.getInstance().decreaseEquip(86, i*3);
				break;
			case 87:
				RoleTeamData.getInstance().increaseEquip(88, i);
				RoleTeamData.getInstance().decreaseEquip(87, i*3);
				break;
			}
		}
	}
	
	/**
	 * Empties the selected slot of the current tab's role.
	 */
	private final void getOutHandle() {
			RoleTeamData.getInstance().getRoleData(this._tempRoleIndex[_curTitleIndex]).getOutEquip(this._currentPosInx);
	}
	
	/**
	 * Outside the equipment list a cancel returns to the slot list; in the equipment list the
	 * state is left as it is.
	 */
	public void cancelHandle() {
		this._menu = null;
		if(_state != C_STATE_CHOOSE_EQUIP) {
			this.rebackToChoosePos();
		}
	}
	
	/**
	 * Builds the slot-item list from every kind 8 inventory row in two passes (count, then fill),
	 * skipping ids with no data. With none found the arrays are set to null, so the painter shows
	 * NOTHING and confirm returns to the slot list.
	 */
	private final void changeToChooseOrifice() {
		this._thingIndex = 0;
		int count = 0;
		RoleTeamData ri = RoleTeamData.getInstance();
		GameDB db = GameDB.getGameDataBase();
		for (int i = 0; i < ri.getEquipInfo().length; i++) {

			DataEquip equipDataBase = db.getEquipData(RoleTeamData
					.getInstance().getEquipInfo()[i][0]);
			if (equipDataBase != null)
				if (equipDataBase.getKind() == 8)// 槽的类型为8
					count++;
		}
		int k = count;
		int h = 0;
		if (k <= 0) {
			_equipItem = null;
			_equipNum = null;
			_equipDescription = null;
			_equipColor = null;
			return;
		}
		// _equipColor is left at its default zeros, so unselected rows are drawn in black.
		_equipItem = new String[k];
		_equipNum = new int[k];
		_equipDescription = new String[k];
		_equipColor = new int[k];
		for (int i = 0; i < ri.getEquipInfo().length; i++) {

			DataEquip edb = db.getEquipData(RoleTeamData
					.getInstance().getEquipInfo()[i][0]);
			if (edb != null)
				if (edb.getKind() == 8) {
					this._equipItem[h] = edb.getName();
					this._equipNum[h] = RoleTeamData.getInstance()
							.getEquipInfo()[i][1];
					this._equipDescription[h] = edb.getDescription();
					h++;
				}
		}
		initChooseOrifice();
	}
	
	/**
	 * Counts kind 8 rows in the inventory; unlike changeToChooseOrifice it does not check for
	 * missing data.
	 */
	private final int getChoosePosOrificeNum() {
		int curPos = this._currentPosInx;
		GameDB db = GameDB.getGameDataBase();
		byte equipInfo[][] = RoleTeamData.getInstance().getEquipInfo();
		int result = 0;
		int k = equipInfo.length;
		int h;
		for (h = 0; h < k; h++) {

			DataEquip edb = db.getEquipData(equipInfo[h][0]);

			if ((edb.getKind() == 8)) {//槽的类型为8
				result++;
			}
		}
		return result;
		 
	}
	
	/**
	 * Empties the equipment list so _itemNum reads 0 until it is rebuilt.
	 */
	private void clearInfo(){
		_itemDescription = null;
		_allItemInfo = null;
		_allItem = null;
		_itemNum = 0;
	}
	
	/**
	 * Only sets the layout; reset must run before draw or update, since the tabs and lists are
	 * built there.
	 */
	public EquipInterface(GameInfo gameInfo) {
		this._gameInfo = gameInfo;		
		_mainLogic = GameMainLogic.getInstance();
		format();
	}

	/**
	 * Runs when a message box closes. After a comparison in the equipment list the new item is
	 * equipped to the selected slot, the slot list is rebuilt and the inventory fetched again;
	 * after a level warning it only closes the box.
	 */
	public void finishHandle(int result) {
		_messageBox = null;
		if(_state == C_STATE_CHOOSE_EQUIP && _seeEquipCompara) {
			this._roleData[this._tempRoleIndex[this._curTitleIndex]].getIntoEquip(this._currentPosInx, this._newEquipInx);
			rebackToChoosePos();
			this._equipInfo = this._teamData.getEquipInfo();
			_seeEquipCompara = false;
		}
	}
	
	/**
	 * Reads the role's attributes with and without the new item by equipping it, reading, then
	 * putting the old item back. The before values are copied first so they survive the trial
	 * equip.
	 */
	private void getRoleInfo(int curInx,int newEquipInx) {
		int [] roleOldAttribute = this._roleData[this._tempRoleIndex[this._curTitleIndex]].getCurrentInfo();
		int  [] oldRoleOldAttribute =new int[roleOldAttribute.length];
		System.arraycopy(roleOldAttribute, 0, oldRoleOldAttribute, 0, roleOldAttribute.length);
		int oldInx = this._roleData[this._tempRoleIndex[this._curTitleIndex]].getEquipInx()[curInx];
		this._roleData[this._tempRoleIndex[this._curTitleIndex]].getIntoEquip(this._currentPosInx, newEquipInx);
		this._equipInfo = this._teamData.getEquipInfo();
		int [] roleCurentAttribute = new int[roleOldAttribute.length];
		roleCurentAttribute = this._roleData[this._tempRoleIndex[this._curTitleIndex]].getCurrentInfo();
		this._roleData[this._tempRoleIndex[this._curTitleIndex]].getIntoEquip(this._currentPosInx, oldInx);//将新装备卸下换上老装备
		this._equipInfo = this._teamData.getEquipInfo();
		
		// The box shows seven attributes, taken from entries 1, 2, 3, 4, 6, 5 and 9 in that order.
		this._roleInfo[0][0] = oldRoleOldAttribute[1];
		this._roleInfo[0][1] = oldRoleOldAttribute[2];
		this._roleInfo[0][2] = oldRoleOldAttribute[3];
		this._roleInfo[0][3] = oldRoleOldAttribute[4];
		this._roleInfo[0][4] = oldRoleOldAttribute[6];
		this._roleInfo[0][5] = oldRoleOldAttribute[5];
		this._roleInfo[0][6] = oldRoleOldAttribute[9];
		//角色新装后的属性
		this._roleInfo[1][0] = roleCurentAttribute[1];
		this._roleInfo[1][1] = roleCurentAttribute[2];
		this._roleInfo[1][2] = roleCurentAttribute[3];
		this._roleInfo[1][3] = roleCurentAttribute[4];
		this._roleInfo[1][4] = roleCurentAttribute[6];
		this._roleInfo[1][5] = roleCurentAttribute[5];
		this._roleInfo[1][6] = roleCurentAttribute[9];
		
		// A drop is marked 0x00ff00, a gain 0xff0000 and no change black; for example 10 before
		// and 12 after gives 0xff0000.
		for(int i = 0 ; i<this._roleInfo[0].length;i++){
			if(this._roleInfo[0][i]>this._roleInfo[1][i]){
				this._color[i] = 0x00ff00;
			}else if(this._roleInfo[0][i]<this._roleInfo[1][i]){
				this._color[i] = 0xff0000;
			}else{
				this._color[i] = 0x000000;
			}	
		}
	}
	
	/**
	 * Forces the shared state to the equipment list and drops any open box and comparison, so a
	 * later finishHandle does not equip anything.
	 */
	public static void changeStateToBrowse(){
		_state = C_STATE_CHOOSE_EQUIP;
		if(_messageBox != null) {
			_messageBox = null;
		}
		_seeEquipCompara = false;
	}

}
