/*
 * Runs the compose screen. It lists the team's compose scrolls on pages and shows a rolling
 * description of the selected one. Confirming on a scroll opens a two-item menu and shows how many
 * of the recipe's two materials the team holds. Choosing the first item checks those counts
 * against the recipe, consumes the materials, adds an equip or thing depending on the scroll's
 * kind, and pops a message box. `_state` decides which key handler `update` runs and what `draw`
 * overlays. `reset` must run before `draw` or `update`, because it loads the team data that both
 * of them index into.
 */
package com.obvilio.other;

import com.obvilio.db.DataCompose;
import com.obvilio.db.DataMaterial;
import com.obvilio.db.GameDB;
import com.obvilio.game.GameMainLogic;
import com.obvilio.game.GameRoleData;
import com.obvilio.game.RoleTeamData;
import com.obvilio.gameUtil.Menu;
import com.obvilio.gameUtil.MenuHandler;
import com.obvilio.gameUtil.MessageBox;
import com.obvilio.gameUtil.MessageBoxHandler;
import com.obvilio.util.Function;

import javax.microedition.lcdui.Graphics;

/**
 * 合成系统逻辑
 */
public class ComposeInterface implements UIHandler, MenuHandler, MessageBoxHandler {
	/**
	 * 界面提示文字
	 */
	private static final String C_INFO[] = {
				   "名称", "数量",
				   "使用成功",
				   "", "请选择", "血量：",
				   "精力：", "／", "  ",
	};
	
	/**
	 * Game database singleton, fetched in `format`. Used to look up scroll names, descriptions,
	 * recipes and material names.
	 */
	GameDB _db;

	/**
	 * 角色信息
	 */
	RoleTeamData _teamData;
	/**
	 * 标题栏
	 */
	private static final String TITLES[] = {"合成", };
	/**
	 * `C_STATE_BROWSE` moves the selection through the list. `C_STATE_USE` routes keys to the
	 * two-item compose menu and makes `draw` paint the material panel.
	 */
	private int _state;
	private static final int C_STATE_BROWSE		= 0;
	private static final int C_STATE_USE		= 1;
	private int _roleIndex;
	
	private int _maxRoleNumber;
	private GameRoleData _roleData[];
	boolean _curRoles[];
	private int _tempRoleIndex[];
	byte _missionThingInfo[];
	String _missionThingData[];
	int _missionThingScenario[];

	/**
	 * 游戏整体信息
	 */
	private GameInfo _gameInfo;

	/**
	 * 表示进入的是次级菜单
	 */
	private Menu _menu;
	/**
	 * Non-null while a result box is showing. `draw` paints it on top, and `finishHandle` sets it
	 * back to null.
	 */
	private MessageBox _message;

	/**
	 * 合成结果为装备的类型
	 */
	private static final int EQUIP_KIND = 5;
	/**
	 * 合成结果为道具的类型
	 */
	private static final int THING_KIND = 2;
	
	/**
	 * 默认的或者是所有的一级菜单起始坐标
	 */
	private int _startX;
	private int _startY;
	/**
	 * 默认的物品描述起始坐标
	 */
	private int _descriptionX;
	private int _descriptionY;
	private int _descriptionH;
	
	/**
	 * Page-sized slices of `_allItem` and `_allItemInfo`, rebuilt by `initChangePage` whenever the
	 * page changes.
	 */
	private String _curPageItem[];
	private String _curPageItemInfo[];
	private String _allItem[];
	private String _allItemInfo[];

	private int _itemSpaceY;
	/**
	 * Index over the whole list, shared by `_thingInfo`, `_allItem` and `_ItemDescription`.
	 * `_curItemIndexInPage` is always this value modulo `_maxItemNumPerPage`.
	 */
	private int _curItemIndex;
	/**
	 * 当前项在当前页中的index
	 */
	private int _curItemIndexInPage;
	/**
	 * 编辑框的高度
	 */
	private int _editH;
	private int _itemSpace;
	/**
	 * 每页显示的最大的条目数目
	 */
	private int _maxItemNumPerPage;
	/**
	 * Number of scrolls. Zero means an empty list, and every path that indexes the arrays checks
	 * it first.
	 */
	private int _itemNum;
	private int _maxPage;
	private int _curPage;
	private int _curPageItemNum;
	private String _showPage;

	/**
	 * 标题栏的显示
	 */
	private String _titles[];
	/**
	 * 当前所在的标题的index号
	 */
	private int _curTitleIndex;

	/**
	 * Scroll ids from the team data. Position i corresponds to `_allItem[i]` and
	 * `_ItemDescription[i]`.
	 */
	byte _thingInfo[];
	/**
	 * 合成后道具的说明
	 */
	String _ItemDescription[];
	
	/**
	 * 材料的描述
	 */
	private String _materialInfo1;
	/**
	 * Both strings are built as "name x count" by `useCurThing` and drawn by `paintUse`.
	 */
	private String _materialInfo2;
	
	/**
	 * 传递进来的参数
	 * @param info
	 */
	public ComposeInterface(GameInfo info) {
		// Only layout values and empty arrays are set up here. Team data is loaded in `reset` each
		// time the screen is entered.
		_gameInfo = info;
		format();
	}

	/**
	 * 界面初始化格式化
	 */
	private void format() {
		_startX = 64;
		_itemSpaceY = Function.C_WORD_SPACE_Y;
		_startY = 37;
		_editH = 105;
		// Integer division gives the rows per page; for example, a row spacing of 20 gives 105 /
		// 20 = 5 rows.
		_maxItemNumPerPage = _editH / _itemSpaceY;
		_curPageItem = new String[_maxItemNumPerPage];
		_titles = TITLES;

		_db = GameDB.getGameDataBase();
		
		_descriptionX = 32;
		_descriptionY = 177;
		// Sizes the description area so it ends 5 pixels plus one text line above the 240-pixel
		// screen bottom.
		_descriptionH = 240 - _descriptionY - 5 - Function.C_WORD_H;
		
		_curRoles = new boolean[2];
		_roleData = new GameRoleData[2];
		_tempRoleIndex = new int[2];
	}

	/**
	 * 改变当前所在编辑框页
	 * 此过程中，绝对不改变当前项的index_
	 */
	private void initChangePage() {
		int endIndex;

		// Pages are 1-based. Example with 5 rows and 12 items at index 7: page 2, `_maxPage` 3,
		// last page 12 % 5 = 2 rows. Page 2 is not the last page, so it shows 5 rows, items 5 to
		// 9.
		_curPage = _curItemIndex / _maxItemNumPerPage + 1;
		if(_itemNum % _maxItemNumPerPage == 0) {
			_maxPage = _itemNum / _maxItemNumPerPage;
			//道具数目为0时，_maxPage为1
			if(_itemNum <= 0) {
				_maxPage = 1;
			}
			endIndex = _maxItemNumPerPage;
		} else {
			_maxPage = _itemNum / _maxItemNumPerPage + 1;
			endIndex = _itemNum % _maxItemNumPerPage;
		}
		_showPage = new StringBuffer().append(_curPage).append("/").append(_maxPage).toString();
		if(_curPage == _maxPage) {
			_curPageItemNum = endIndex;
		} else {
			_curPageItemNum = _maxItemNumPerPage;
		}

		//当该类型道具为0
		if(_itemNum <= 0) {
			return;
		}

		_curPageItem = new String[_curPageItemNum];
		_curPageItemInfo = new String[_curPageItemNum];
		int startIndex = (_curPage - 1) * _maxItemNumPerPage;
		endIndex = startIndex + _curPageItemNum;
		for(int i = startIndex, j = 0; i < endIndex; i++, j++) {
			_curPageItem[j] = _allItem[i];
			_curPageItemInfo[j] = _allItemInfo[i];
		}
	}

	/**
	 * 有改变编辑框的必要时候，一般不会调整页数
	 * 因为可能会有只更改文本框不改变页数的情况出现
	 * 但是所有改变页数的，一般都需要首先改变编辑框的
	 * 文本内容
	 */
	private void initChangeTitleBar() {
		// Resets the selection to the first scroll and rebuilds names and descriptions from the
		// team's current scroll ids.
		_curItemIndex = 0;
		_curItemIndexInPage = 0;
		_thingInfo = _teamData.getComposeScroll();
		_allItem = new String[_thingInfo.length];
		_allItemInfo = new String[_thingInfo.length];
		_ItemDescription = new String[ _thingInfo.length];
		for(int i = 0; i < _thingInfo.length; i++){
		_allItem[i] = _db.getDataComposeScroll(_thingInfo[i]).getName();
		_ItemDescription[i] = _db.getDataComposeScroll(_thingInfo[i]).getDescription();
		}
		_itemNum = _allItem.length;
	}

	/**
	 * 总的绘制函数
	 * 游戏中绘制时候，g已经被设置好translate吧，此处再也不用translate
	 */
	public final void draw(Graphics g, int x, int y) {
		// `x` and `y` are not used; everything is drawn at fixed positions inside a 320x240 area.
		g.setClip(0, 0, 320, 240);
		Function.drawBK(g, true, true, false, "", _showPage);
		Function.drawTitle(g, _curTitleIndex, _titles);
		// With no scrolls, shows a notice and a soft key, then returns before any array is
		// indexed.
		if(_itemNum <= 0) {
			g.setColor(0);
			Function.drawString(g, "暂时没有物品", 160, 120,
					Graphics.HCENTER | Graphics.BOTTOM);
			Function.drawSoftItem(g, 51);
			return;
		}
		Function.drawItem(g, _startX, _startY, _curPageItem, _itemSpaceY, _curItemIndexInPage,
				Graphics.LEFT | Graphics.TOP);
		//绘制道具说明
		Function.drawRollStringsForHeCheng(g, _ItemDescription[_curItemIndex],  
				_descriptionX, _descriptionY, _itemSpaceY, _descriptionH,
				Function.C_WORD_W, 0);
		
		// Browse draws its soft key only when no message is open, because the message branch below
		// draws its own.
		switch(_state) {
		case C_STATE_BROWSE:
			if(_message == null) {
				Function.drawSoftItem(g, 51);
			}
			break;
		default:
			break;
		}

		//如果是使用状态，则绘制现有材料信息
		switch(_state) {
		case C_STATE_USE:
			paintUse(g);
			Function.drawSoftItem(g, 5);
			break;
		default:
			//do nothing
			break;
		}

		//在最后方，绘制弹出信息框
		if(_message != null) {
			_message.draw(g);
			Function.drawSoftItem(g, 51);
		}
	}

	/**
	 * 进入界面时重置数据
	 */
	public final void reset() {
		_curTitleIndex = 0;
		// Team data must be fetched before `initChangeTitleBar` reads the scrolls, and that call
		// sets `_itemNum` for `initChangePage`.
		_teamData = RoleTeamData.getInstance();
		_roleData = _teamData.getRoleData();
		initChangeTitleBar();
		initChangePage();
		_itemNum = _allItem.length;
		_maxPage = _itemNum / _maxItemNumPerPage;
		_state = C_STATE_BROWSE;
	}

	/**
	 * 按当前状态响应按键
	 */
	public final void update() {
		switch(_state) {
		case C_STATE_BROWSE:
			keyRespondForBrowse();
			break;
		case C_STATE_USE:
			keyRespondForUse();
			break;
		default:
			break;
		}
	}

	/**
	 * Menu item 0 composes the selected scroll; any other item returns to browsing. `_menu` is
	 * dropped first either way.
	 */
	public void resultHandle(int itemIndex) {
		_menu = null;
		switch(_state) {
		case C_STATE_USE:
			switch(itemIndex) {
			case 0:
				composeThing(_curItemIndex);
				break;
			default:
				changeToBrowse();
				break;
			}
			break;
		default:
			break;
		}
	}

	public void shortcutKeyHandle(int itemIndex) {
	}

	public void cancelHandle() {
		_menu = null;
		changeToBrowse();
	}

	private final void keyRespondForBrowse() {
		GameMainLogic instance = GameMainLogic.getInstance();
		// Each handled key is cleared with `resetCurKey`, so it is consumed for that frame.
		if(instance.isPressConfirmKey()) {
			if(_itemNum <= 0) {
				return;
			}
			// Guarded because `useCurThing` indexes `_thingInfo` with the current selection.
			useCurThing();
			instance.resetCurKey();
		} else if(instance.isPressCancelKey()) {
			//返回主菜单
			exitHandle();
			instance.resetCurKey();
		} else if(instance.isPressPrePageKey()) {
			// Jumps a whole page and wraps to the last item. Example with 12 items and 5 per page:
			// index 2 becomes -3, then 11, which is page 3, in-page row 1.
			_curItemIndex = _curItemIndex - _maxItemNumPerPage;
			if(_curItemIndex < 0) {
				_curItemIndex = _itemNum - 1;
			}
			_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
			initChangePage();
			Function.resetDrawStringsY();
			instance.resetCurKey();
		} else if(instance.isPressNextPageKey()) {
			// Wraps to the first item past the end; for example, 9 + 5 = 14 > 11 gives 0.
			_curItemIndex = _curItemIndex + _maxItemNumPerPage;
			if(_curItemIndex > _itemNum - 1) {
				_curItemIndex = 0;
			}
			_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
			initChangePage();
			Function.resetDrawStringsY();
			instance.resetCurKey();
		} else {
			// Up and down step the selection one item back or forward, wrapping at both
			// ends.
			int key = instance.getCurKey();
			instance.resetCurKey();
			//只有此种情况下才可以改变编辑框的字符串内容
			switch(key) {
			case GameMainLogic.KEY_UP:
				if(_itemNum <= 0) {
					return;
				}
				previousIndex();
				initChangePage();
				Function.resetDrawStringsY();
				break;
			case GameMainLogic.KEY_DOWN:
				if(_itemNum <= 0) {
					return;
				}
				nextIndex();
				initChangePage();
				Function.resetDrawStringsY();
				break;
			default:
				//do nothing
			}
		}
	}

	private final void keyRespondForUse() {
		GameMainLogic instance = GameMainLogic.getInstance();
		// Confirm hands the menu's current index to its result notification; up and down cycle the
		// two menu items.
		if(instance.isPressConfirmKey()) {
			//confirm compose
			_menu.notifyHandlerForResult(_menu._itemIndex);
			instance.resetCurKey();
		} else if(instance.isPressCancelKey()) {
			//cancel compose
			changeToBrowse();
			_menu.notifyHandlerForCancel();
			instance.resetCurKey();
		} else {
			int key = instance.getCurKey();
			instance.resetCurKey();
			switch(key) {
			case GameMainLogic.KEY_UP:
				previousMenuIndex();
				break;
			case GameMainLogic.KEY_DOWN:
				nextMenuIndex();
				break;
			default:
				//do nothing
			}
		}
	}


	private final void changeToBrowse() {
		_state = C_STATE_BROWSE;
	}

	private final void exitHandle() {
		_gameInfo.changeToMenu();
	}

	private void paintUse(Graphics g) {
		Function._ani_111.draw(g, 160, 110, 21, 0, 0);
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		Function.drawString(g, "现有材料", 160, 120 - Function.C_WORD_H - 10,
				Graphics.HCENTER | Graphics.BOTTOM);
		Function.drawString(g, _materialInfo1, 160, 110,
				Graphics.HCENTER | Graphics.BOTTOM);
		Function.drawString(g, _materialInfo2, 160, 120 + Function.C_WORD_H - 10,
				Graphics.HCENTER | Graphics.BOTTOM);
	}
	
	public void previousIndex() {
		// Wraps from the first item to the last. The caller then runs `initChangePage` to move to
		// the page holding the new index.
		_curItemIndex--;
		if(_curItemIndex < 0) {
			_curItemIndex = _itemNum - 1;
		}
		_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
	}

	public void nextIndex() {
		_curItemIndex++;
		if(_curItemIndex >= _itemNum) {
			_curItemIndex = 0;
		}
		_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
	}
	

	/**
	 * 弹出合成菜单，并准备现有材料的描述
	 */
	public void useCurThing() {
		String itemName[] = {"合成", "返回"};
		// Enters use state and opens the two-item menu. Only the first two recipe element ids are
		// read, and their held counts are shown in the panel.
		_state = C_STATE_USE;
		_menu = Menu.getInstance(this);
		_menu.initUserdefinedStyle(itemName, true);
		int composeIndex[] = _db.getDataComposeScroll(_thingInfo[_curItemIndex]).getComposeElementIndex();
		DataMaterial dataM1 = _db.getMaterialData(composeIndex[0]);
		DataMaterial dataM2 = _db.getMaterialData(composeIndex[1]);
		int number1 = _teamData.getHoldMaterialNum(composeIndex[0]);
		int number2 = _teamData.getHoldMaterialNum(composeIndex[1]);
		_materialInfo1 = new StringBuffer().append(dataM1.getName()).append("x").append(number1).toString();
		_materialInfo2 = new StringBuffer().append(dataM2.getName()).append("x").append(number2).toString();
	}

	/**
	 * 相关操作的菜单索引前移
	 */
	public void previousMenuIndex() {
		// The wrap bounds 0 and 1 match the two labels set in `useCurThing`.
		_menu._itemIndex--;
		if(_menu._itemIndex < 0) {
			_menu._itemIndex = 1;
		}
	}

	/**
	 * 相关操作的菜单索引向后移动
	 */
	public void nextMenuIndex() {
		_menu._itemIndex++;
		if(_menu._itemIndex > 1) {
			_menu._itemIndex = 0;
		}
	}

	/**
	 * 在合成卷轴情况下
	 * 1、合成成功则在物品中添加装备或物品,并消耗列表中相应的材料
	 * 2、合成失败则弹出提示
	 * @param index
	 */
	private void composeThing(int index) {
		// Example: the recipe needs 3 of the first material and 1 of the second. Holding 4 and 0
		// fails the check, nothing is consumed, and a shortage message is shown. Holding 4 and 2
		// removes 3 and 1 and adds the product.
		DataCompose composeScroll = _db.getDataComposeScroll(_thingInfo[index]);//获取合成卷轴相关信息
		int composeIndex[] = composeScroll.getComposeElementIndex();
		int composeNumber[] = composeScroll.getComposeElementNumber();
		int number1 = _teamData.getHoldMaterialNum(composeIndex[0]);
		int number2 = _teamData.getHoldMaterialNum(composeIndex[1]);
		if(number1 >= composeNumber[0] && number2 >= composeNumber[1]) {//如果满足配方中的材料数量，则添加装备或道具
			_teamData.decreaseMaterial(composeIndex[0], composeNumber[0]);
			_teamData.decreaseMaterial(composeIndex[1], composeNumber[1]);
			// The product id from `getIndex` goes to equipment for `EQUIP_KIND` or to things for
			// `THING_KIND`.
			switch(composeScroll.getKind()) {
			case EQUIP_KIND:
				_teamData.increaseEquip(composeScroll.getIndex());
				break;
			case THING_KIND:
				_teamData.increaseThing(composeScroll.getIndex());
				break;
			default:
			}
			_message = MessageBox.getInstance(this);//显示提示语句
			_message.initSingleScrollStyle("合成成功");	
		} else {//合成失败则弹出提示
			_message = MessageBox.getInstance(this);
			String m1 = "";
			if(composeNumber[0] - number1 > 0)
				m1 = new StringBuffer().append(m1).append(_db.getMaterialData(composeIndex[0]).getName())
										.append(composeNumber[0] - number1).toString();
			if(composeNumber[1] - number2 > 0)
				m1 = new StringBuffer().append(m1).append(_db.getMaterialData(composeIndex[1]).getName())
										.append(composeNumber[1] - number2).toString();
			_message.initSingleScrollStyle("缺少材料");
		}

		// The state returns to browse in both cases, so the message box appears over the list.
		changeToBrowse();
	}

	public void finishHandle(int order) {
		// Clearing the message lets `draw` show the browse soft key again.
		if(_message != null) {
			_message = null;
		}
		
	}
}
