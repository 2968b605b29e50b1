/*
 * Draws and drives the main menu. It first plays animation action 0 one frame per draw, then shows
 * the opened background, six columns of two stacked sprites, and a cursor sprite at the selected
 * column. Left and right move the cursor with wrap-around. Confirm passes the column index to
 * `GameInfo.changeInterface`, and cancel returns to the world scene. `reset` restarts the opening
 * animation and selects the first column.
 */
package com.obvilio.other;

import com.obvilio.game.GameMainLogic;
import com.obvilio.util.Function;

import javax.microedition.lcdui.Graphics;

/**
 * 主菜单绘制类
 */
public class MenuInterface implements UIHandler {

	private GameInfo _gameInfo;

	private int _menuState = 0;
	private int _menuFram = 0;
	private int _menuStartX;
	private int _menuStartY;
	private static final int STATE_OPENING_SCROLL = 0;
	private static final int STATE_OPENED_SCROLL = 1;
	private static final int MENU_ANI_W = 232;
	private static final int MENU_ANI_H = 74;

	/**
	 * One row per menu column; its two sprite ids are drawn one above the other. There are six
	 * rows, hence six items.
	 */
	private static final int _sptId[][] = {
		{43,44}, {45,46}, {47,48},
		{49,50}, {51,52}, {53,54}
	};

	private static final int ITEM_SPT_MAX_W = 22;
	private static final int ITEM_SPT_MAX_H =17;

	/**
	 * 按照6个SPT宽度22算
	 */
	private int _itemStartX;
	private int _itemSpaceX;
	private int _itemStartY;
	private int _itemSpaceY;

	private static final int INDEX_SPT_ID = 25;
	private int _indexStartX;
	private int _indexStartY;

	private int _curItemIndex;
	private int _itemNum;

	private final void format() {
		_itemNum = _sptId.length;
		_menuStartX = 160;
		_menuStartY = 74;

		_itemStartX = 73;
		// Spreads six 22-pixel sprites across 180 pixels: (180 - 132) / 5 = 9 pixels of gap, plus
		// 22 gives 31 between column starts.
		_itemSpaceX = (180-22*_itemNum)/(_itemNum-1)+ITEM_SPT_MAX_W;
		_itemStartY = 18;
		// Evaluates to 74 - 36 - 34 + 17 + 2 = 23 pixels between the two sprites of a column.
		_itemSpaceY = MENU_ANI_H - _itemStartY*2 - ITEM_SPT_MAX_H*2 + ITEM_SPT_MAX_H + 2;
		_indexStartX = _itemStartX - 10;
		// The cursor sits 10 pixels left of and 4 below the first column, at 63, 22.
		_indexStartY = _itemStartY + 4;
	}

	/**
	 * 初始化所有变量，
	 * 默认选中第一项
	 */
	private final void initPage() {
		_menuState = STATE_OPENING_SCROLL;
		_menuFram = 0;
		_curItemIndex = 0;
	}

	/**
	 * 总体绘制工具
	 */
	public final void draw(Graphics g,int x,int y) {
		switch(_menuState) {
		case STATE_OPENING_SCROLL:
			paintBKOpening(g);
			break;
		case STATE_OPENED_SCROLL:
			paintBKOpened(g);
			paintIndexSpt(g);
			paintMenuItem(g);
			break;
		}
	}

	public final void update() {
		GameMainLogic instance = GameMainLogic.getInstance();
		if(instance.isPressConfirmKey()) {
			confirmHandle();
			instance.resetCurKey();
		} else if(instance.isPressCancelKey()) {
			exitHandle();
			instance.resetCurKey();
		} else {
			int key = instance.getCurKey();
			instance.resetCurKey();
			switch(key) {
			// Left and right move between columns, wrapping at both ends.
			case GameMainLogic.KEY_LEFT:
				preItemHandle();
				break;
			case GameMainLogic.KEY_RIGHT:
				nextItemHandle();
				break;
			default:
				//do nothing
			}
		}
	}

	private final void exitHandle() {
		GameMainLogic instance = GameMainLogic.getInstance();
		// Restores the game's previous state before switching to the world scene.
		instance.recoverPreState();
		instance.changeToWorldScene();
	}

	private final void nextItemHandle() {
		_curItemIndex++;
		if(_curItemIndex >= _itemNum) {
			_curItemIndex = 0;
		}
	}

	private final void preItemHandle() {
		_curItemIndex--;
		if(_curItemIndex < 0) {
			_curItemIndex = _itemNum - 1;
		}
	}

	private final void confirmHandle() {
		_gameInfo.changeInterface(_curItemIndex);
	}


	public final void reset() {
		initPage();
	}

	public MenuInterface(GameInfo info) {
		_gameInfo = info;
		format();
	}

	private void paintBKOpened(Graphics g) {
		Function._ani_111.draw(g, _menuStartX, _menuStartY, 1, 0, 0);
	}

	private void paintBKOpening(Graphics g) {
		// Frame index increments after each draw, so frames 0 to maxFram - 1 each appear once
		// before the opened state.
		int maxFram = Function._ani_111.getActFrmNum(0);
		Function._ani_111.draw(g, _menuStartX, _menuStartY, 0, _menuFram, 0);
		_menuFram++;
		if(_menuFram >= maxFram) {
			_menuState = STATE_OPENED_SCROLL;
		}
	}

	private void paintMenuItem(Graphics g) {
		for(int i = 0;i < _sptId.length;i++) {
			for(int j = 0;j < _sptId[i].length;j++) {
				// Column i is at x = 73 + 31 * i and row j at y = 18 + 23 * j; for example, column
				// 2 starts at x = 135.
				Function.NUMBER.draw(g,_itemStartX+_itemSpaceX*i,_itemStartY+j*_itemSpaceY,
						_sptId[i][j],Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	private void paintIndexSpt(Graphics g) {
		// The cursor uses the same 31-pixel column step as the items, so it lines up with the
		// selected column.
		Function.PANEL.draw(g,_indexStartX + _curItemIndex*_itemSpaceX,_indexStartY, INDEX_SPT_ID, Graphics.LEFT | Graphics.TOP);
	}
}
