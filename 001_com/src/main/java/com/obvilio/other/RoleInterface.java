/*
 * Builds and draws the party status screen, showing one team member's level, experience, stats,
 * HP/MP/SP bars and portrait, and lets the player cycle members with left and right. The
 * constructor stores the GameInfo and fixes the layout through format(), but reset() must run
 * before draw(), because only reset() fills _titles, _head and the item arrays. reset() reads the
 * team from RoleTeamData, builds the title bar from the members' existence flags, then fills the
 * selected member's values (initChangeTitleBar) and slices them into display columns
 * (initChangePage). update() redoes those last two steps whenever the selection changes, and sends
 * cancel back to the menu.
 */
package com.obvilio.other;

import com.obvilio.engine.Animation;
import com.obvilio.game.GameMainLogic;
import com.obvilio.game.GameParameter;
import com.obvilio.game.GameRoleData;
import com.obvilio.game.RoleTeamData;
import com.obvilio.util.Function;

import javax.microedition.lcdui.Graphics;

public class RoleInterface implements UIHandler
{
	//主信息的绘画偏移量
	private int _startX;
	private int _startY;
	//金钱
	private String _money;
	//条目间的纵向间距
	private int _itemSpaceY;
	//页面内当前条目索引
	private int _curItemIndexInPage;
	//实际当前条目索引
	private int _curItemIndex;
	//可编辑区的高度
	private int _editH;
	//整体条目绘画间距
	private int _itemSpace;
	//页面最大条目数信息
	private int _maxItemNumPerPage;
	//当前界面条目数
	private int _curPageItemNum;
	//所有条目数
	private int _itemNum;
	//最大页数信息
	private int _maxPage;
	//当前显示的页面信息
	private int _curPage;
	//当前页面上各条目
	private String[] _curPageItem;
	private String[] _curPageItemInfo;	
	/**
	 * The left special column takes the first three items of the current page and the right one
	 * takes the next two, so the page must hold at least five items.
	 */
	private String[] _specialLPageItem;
	private String[] _specialLPageItemInfo;
	private String[] _specialRPageItem;
	private String[] _specialRPageItemInfo;
	//所有的条目
	private String[] _allItem;
	/**
	 * Value strings matched by index to _allItem; initChangeTitleBar fills only entries 0 to 4
	 * from the selected member.
	 */
	private String[] _allItemInfo;
	//标题栏显示的内容
	private String[] _titles;
	/**
	 * Indexed by role slot, not by title position; initTitles switches to TITLES1 once the current
	 * scenario is past 50.
	 */
	public static final String[] TITLES = { 
											GameParameter.ROLENAME_LINXI,
											GameParameter.ROLENAME_JINGHUA,
	                                      };
	public static final String[] TITLES1 = { 
											 GameParameter.ROLENAME_LINXI,
											 GameParameter.ROLENAME_SHUIYUE,
	                                       };
	//当前的页面标题索引
	private int _curTitleIndex;
	//当前标题栏上各条目颜色值
	private int[] _color = new int[3];
	//标题栏变换的临时变量
	private int[] _tempRoleIndex;
	//玩家头像
	private Animation _head;
	/**
	 * Animation action drawn for the portrait, chosen per member in initChangeTitleBar.
	 */
	private int _headActIndex;
	private int _headX;
	private int _headY;
	
	//标签名字与值
	private String[] _rolePropertyName = new String[3];
	/**
	 * Current/maximum strings for HP, MP and SP, drawn right-aligned in the colours held at the
	 * same indices of _color.
	 */
	private String[] _rolePropertyValue = new String[3];
	//本有属性名称标签
	public int[] titleFlag;
	
	RoleTeamData _teamData;
	private GameRoleData[] _roleData;
	GameInfo _gameInfo;
	

	//---------------------------------------------
	private void format()
	{
		// Layout is fixed once, in the constructor. Items per page is the editable height divided
		// by the line spacing; with a spacing of 20 that is 172 / 20 = 8. The portrait sits 30 px
		// left of and 100 px below the text origin, at (23, 150).
		_startX = 53;
		_startY = 50;
		//条目间的纵向间距
		_itemSpaceY = Function.C_WORD_SPACE_Y;
		//可编辑区的高度
		_editH = 172;
		//页面最大条目数信息
		_maxItemNumPerPage = _editH / _itemSpaceY;
		// Placeholder only; initChangePage replaces it with an array sized to the current page.
		_curPageItem = new String[_maxItemNumPerPage];
		//所有的条目
		_allItem = GameParameter.PAGE_PROPERTY;
		_allItemInfo = new String[GameParameter.PAGE_PROPERTY.length];
		_roleData = new GameRoleData[2];
		_tempRoleIndex = new int[2];
		//头像信息
		_headX = _startX - 30;
		_headY = _startY + 100;
	}
	//---------------------------------------------
	
	//---------------------------------------------
	private void initChangePage()
	{
		// Pages are 1-based. Example with 5 items and 8 per page: 5 % 8 = 5, so there is 1 page
		// holding 5 items, and index 0 gives page 1, the last page, so 5 items are shown.
		_curPage = _curItemIndex / _maxItemNumPerPage + 1;
		//设置总条目数与总页数信息
		int temp = 0;
		if( _itemNum % _maxItemNumPerPage == 0 )
		{
			_maxPage = _itemNum / _maxItemNumPerPage;
			temp = _maxItemNumPerPage;
		}
		else
		{
			_maxPage = _itemNum / _maxItemNumPerPage + 1;
			temp = _itemNum % _maxItemNumPerPage;
		}
		if( _curPage == _maxPage )
		{
			_curPageItemNum = temp;
		}
		else
		{
			_curPageItemNum = _maxItemNumPerPage;
		}
		//变换页面信息
		_curPageItem = new String[_curPageItemNum];
		_curPageItemInfo = new String[_curPageItemNum];
		// Copies the page's slice of _allItem and _allItemInfo into the per-page arrays, starting
		// at the page's first global index.
		for( int j = (_curPage - 1) * _maxItemNumPerPage, i = 0;
		     j < _curPageItemNum; i++, j++ )
		{
			_curPageItem[i] = _allItem[j];
			_curPageItemInfo[i] = _allItemInfo[j];
		}
		// Splits the page into a three-row left block and a two-row right block, taking page items
		// 3 and 4 for the right.
		_specialLPageItem = new String[3];
		_specialLPageItemInfo = new String[3];
		_specialRPageItem = new String[2];
		_specialRPageItemInfo = new String[2];
		for( int j = 0; j < _specialLPageItem.length; j++ )
		{
			_specialLPageItem[j] = _curPageItem[j];
			_specialLPageItemInfo[j] = _curPageItemInfo[j];
		}
		for( int j = 0; j < _specialRPageItem.length; j++ )
		{
			_specialRPageItem[j] = _curPageItem[j + 3];
			_specialRPageItemInfo[j] = _curPageItemInfo[j + 3];
		}		
	}
	//---------------------------------------------
	
	//---------------------------------------------
	//当前切换的条目
	private void initChangeTitleBar()
	{
		// Every value on this screen comes from the member mapped to the current title slot
		// through _tempRoleIndex. Entries 1 to 3 of getCurrentInfo feed the stat list, and 4 and 6
		// are the HP and MP maxima.
		int[] tempInfo = _roleData[_tempRoleIndex[_curTitleIndex]].getCurrentInfo();
		//属性信息
		//等级
		_allItemInfo[0] = Integer.toString( _roleData[_tempRoleIndex[_curTitleIndex]].getLevel() );
		//经验
		StringBuffer tempBuffer = new StringBuffer();
		tempBuffer.append( Integer.toString( _roleData[_tempRoleIndex[_curTitleIndex]].getCurrentExperience() ) );
		tempBuffer.append( "/" );
		tempBuffer.append( _roleData[_tempRoleIndex[_curTitleIndex]].getLevelUpExperience() );
		_allItemInfo[1] = tempBuffer.toString();
		//生命值
		_allItemInfo[2] = Integer.toString( tempInfo[1] );
		//内力值
		_allItemInfo[3] = Integer.toString( tempInfo[2] );
		//物理攻击力
		_allItemInfo[4] = Integer.toString( tempInfo[3] );
		
		// SP is always shown out of a fixed 100, unlike HP and MP, whose maxima come from
		// tempInfo.
		_rolePropertyName = GameParameter.RLOE_PROPERTY;
		_rolePropertyValue[0] = 
			_roleData[_tempRoleIndex[_curTitleIndex]].getHP() + "/" + tempInfo[4];
		_rolePropertyValue[1] = 
			_roleData[_tempRoleIndex[_curTitleIndex]].getMP() + "/" + tempInfo[6];
		_rolePropertyValue[2] = 
			_roleData[_tempRoleIndex[_curTitleIndex]].getSP() + "/" + 100;
		_color[0] = 0x00ce2921;
		_color[1] = 0x005280f1;
		_color[2] = 0x0005a602;
		
		
		// Role slot 0 loads portrait animation 150 and every other slot loads 151. The second
		// portrait switches to action 4 after scenario 50, which matches the TITLES1 switch.
		int tempId = 0;
		if( _tempRoleIndex[_curTitleIndex] == 0 )
		{
			tempId = 150;
			_headActIndex = 0;
		}
		else
		{
			tempId = 151;
			if( Function.getCurScenario() > 50 )
			{
				_headActIndex = 4;
			}
			else
			{
				_headActIndex = 0;
			}
		}
		_head = Animation.load(tempId, 2);
	}
	//---------------------------------------------

	//---------------------------------------------

	//---------------------------------------------
	public final void draw( Graphics g, int stringOB, int stringColor )
	{
		// Resets the clip to the full 320x240 screen before drawing.
		g.setClip(0, 0, 320, 240);
		//背景
		Function.drawBK(g, false, false, true, _money, "");
		//主题
		Function.drawTitle(g, _curTitleIndex, _titles);
		//头像
		_head.draw(g, _headX, _headY, _headActIndex, 0, 0);
		//属性内容	
		Function.drawItemForRoleState(g, 
									  _startX + 80, 
		                              _startY + _itemSpaceY, 
		                              _rolePropertyName, 
		                              _itemSpaceY, 
		                              0xffffffff, 
		                              Graphics.TOP | 
		                              Graphics.LEFT);
		// The value column is right-aligned at 320 - 53 + C_WORD_W * 3 / 2, so its right edge
		// mirrors the name column's left edge across the screen.
		Function.drawItemForRoleState(g, 
				                      320 - _startX + Function.C_WORD_W * 3 / 2, 
				                      _startY + _itemSpaceY, 
				                      _rolePropertyValue, 
				                      _itemSpaceY, 
				                      0xffffffff, 
				                      Graphics.TOP | 
				                      Graphics.RIGHT,
				                      _color);
		//属性内容
		Function.drawItemForRoleState(g, 
									  20, 
		                              _startY + ( 5 * _itemSpaceY ), 
		                              _specialLPageItem, 
		                              _itemSpaceY, 
		                              0xffffffff, 
		                              Graphics.TOP | 
		                              Graphics.LEFT);
		// The stat block starts five rows below _startY, below the three bar rows. The left values
		// are right-aligned at x = 150, and the right block's names start at 170 with their values
		// ending at 300.
		Function.drawItemForRoleState(g, 
									  150, 
		                              _startY + ( 5 * _itemSpaceY ), 
		                              _specialLPageItemInfo, 
		                              _itemSpaceY, 
		                              0xffffffff, 
		                              Graphics.TOP | 
		                              Graphics.RIGHT);
		Function.drawItemForRoleState(g, 
				                      170, 
                                      _startY + ( 5 * _itemSpaceY ), 
                                      _specialRPageItem, 
                                      _itemSpaceY, 
                                      0xffffffff, 
                                      Graphics.TOP | 
                                      Graphics.LEFT);
		Function.drawItemForRoleState(g, 
									  300, 
		                              _startY + ( 5 * _itemSpaceY ), 
		                              _specialRPageItemInfo, 
		                              _itemSpaceY, 
		                              0xffffffff, 
		                              Graphics.TOP | 
		                              Graphics.RIGHT);
		//功能软键
		Function.drawSoftItem( g, 1 );
	}

	/**
	 * The order matters. initTitles fills _tempRoleIndex, initChangeTitleBar reads it to fill
	 * _allItemInfo, and initChangePage then copies _allItemInfo into the display columns.
	 */
	public final void reset()
	{
		_teamData = RoleTeamData.getInstance();
		_roleData = _teamData.getRoleData();
		//当前主题索引
		_curTitleIndex = 0;
		//总条目数
		_itemNum = _allItem.length;
		//总页数
		_maxPage = _itemNum / _maxItemNumPerPage;
		initTitles();
		//标题栏信息
		initChangeTitleBar();
		//初始化页面跳转信息
		initChangePage();
		// initChangePage() recomputes _maxPage, so the value set above does not survive.
		//钱
		_money = String.valueOf( _teamData.getMoney() );
	}
	
	/**
	 * Builds one title per existing member and records in _tempRoleIndex which role slot each
	 * title position shows. When neither flag is set, the first entry of the returned flag array
	 * is set to true, so the screen always has a title.
	 */
	private void initTitles()
	{
		boolean[] exitFlag;
		exitFlag = _teamData.getExistFlag();
		if( exitFlag[0] == false && exitFlag[1] == false )
		{
			exitFlag[0] = true;
		}
		int j = 0;
		for( int i = 0; i < _roleData.length; i++ )
		{
			if( exitFlag[i] == true )
			{
				j++;
			}
		}
		// The array length comes from the existence flags, never below 1, and the entries are
		// filled from the same flags.
		if( j <= 0 )
		{
			j = 1;
		}
		_titles = new String[j];
		int tempIndex = 0;
		// Each i indexes exitFlag, TITLES/TITLES1 and _tempRoleIndex, which hold two entries here.
		// Example with flags {false, true}: _titles has one entry, TITLES[1], and
		// _tempRoleIndex[0] = 1.
		for( int i = 0; i < _roleData.length; i++ )
		{
			if( exitFlag[i] == true )
			{
				if( Function.getCurScenario() > 50 )
				{
					_titles[tempIndex] = TITLES1[i];
				}
				else
				{
					_titles[tempIndex] = TITLES[i];
				}
				_tempRoleIndex[tempIndex++] = i;
			}
		}
	}
	
	/**
	 * Cancel is checked first and returns at once, so a cancel press never also changes the
	 * member. Keys other than left and right fall through without being reset.
	 */
	public final void update()
	{
		GameMainLogic mainLogic = GameMainLogic.getInstance();
		if( mainLogic.isPressCancelKey() == true )
		{
			exitHandle();
			//重置按键信息
			mainLogic.resetCurKey();
			return;
		}
		switch( mainLogic.getCurKey() )
		{
			//上一角色
			case GameMainLogic.KEY_LEFT:
				previousRole();
				//切换标签页
				initChangeTitleBar();
				//更新标签页
				initChangePage();
				//重置按键信息
				mainLogic.resetCurKey();
			break;
			//下一角色
			case GameMainLogic.KEY_RIGHT:
				nextRole();
				initChangeTitleBar();
				initChangePage();
				mainLogic.resetCurKey();
			break;
		}
	}
	
	/**
	 * Wraps around the title list. With two titles, stepping back from 0 gives 1, and stepping
	 * forward from 1 in nextRole gives 0.
	 */
	private final void previousRole()
	{
		_curTitleIndex--;
		if( _curTitleIndex < 0 )
		{
			_curTitleIndex = _titles.length - 1;
		}
	}
	
	private final void nextRole()
	{
		_curTitleIndex++;
		if( _curTitleIndex > _titles.length - 1 )
		{
			_curTitleIndex = 0;
		}
	}
	
	//退出处理
	private final void exitHandle()
	{
		_gameInfo.changeToMenu();
	}

	/**
	 * The GameInfo is kept only so that cancel can return to the menu; reset() must still be
	 * called before the first update or draw.
	 */
	public RoleInterface(GameInfo gameInfo)
	{
		_gameInfo = gameInfo;
		format();
	}
}
