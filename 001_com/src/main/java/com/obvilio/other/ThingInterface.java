/*
 * Shows the party's inventory as a paged list split into four tabs, and lets the player apply
 * restoring items from the first tab to party members. Each frame update() routes input by _state.
 * Browse mode moves the cursor, flips pages and switches tabs. Confirming on the first tab enters
 * use mode, which shows the active members; confirming there changes HP/MP/SP, uses up one item,
 * rebuilds the list and plays a short rising number while the stay state ignores input. The
 * init*Data methods fill the full _allItem arrays, and initChangePage() copies the visible page
 * out of them for draw(). The constructor only sets the layout, so reset() has to load the team
 * data before the list has anything in it.
 */
package com.obvilio.other;

import com.obvilio.db.GameDB;
import com.obvilio.engine.Animation;
import com.obvilio.game.Actor;
import com.obvilio.game.GameInterface;
import com.obvilio.game.GameMainLogic;
import com.obvilio.game.GameParameter;
import com.obvilio.game.GameRoleData;
import com.obvilio.game.RoleTeamData;
import com.obvilio.gameUtil.MessageBox;
import com.obvilio.gameUtil.MessageBoxHandler;
import com.obvilio.util.Function;

import javax.microedition.lcdui.Graphics;

public class ThingInterface implements UIHandler,MessageBoxHandler
{
    /**
     * Set when item id 47 is used from the first tab, together with the switch to the GAME_LOAD
     * interface; nothing in this class clears it.
     */
    public static boolean _isUseSaveThing = false;
    GameDB               _db;
    RoleTeamData         _teamData;
	/**
	 * Holds one of the C_STATE_* values or NOCAN_USE; update() and draw() both branch on it.
	 */
	private int 			_state;
	private static final int C_STATE_BROWSE 			= 0;
	private static final int C_STATE_USE 				= 1;
	private static final int C_STATE_STAY               = 2;
	/**
	 * Tab indices into _titles; each one picks which init*Data method fills the list.
	 */
	private static final int C_TITLE_RELIFE             = 0;
	private static final int C_TITLE_METERIAL		    = 1;
	private static final int C_TITLE_EQUIP				= 2;
	private static final int C_TITLE_OTHER				= 3;
	/**
	 * Number of entries filled in _tempRoleIndex by useCurThing(); role-cursor wrapping stays
	 * below it.
	 */
	private int 			_maxRoleNumber;
	private GameRoleData[]	_roleData;
    /**
     * Active flag for each party slot, replaced by getBattleInfo() whenever an item is used.
     */
    boolean[]               _curRoles;               //玩家队伍信息
    /**
     * Maps a row in the role panel to a party slot; unused rows hold -1. If only slot 1 is active,
     * entry 0 is 1 and _maxRoleNumber is 1.
     */
    private int[]           _tempRoleIndex;
    byte[]			        _missionThingInfo;       //任务道具
    String[]                _missionThingData;
    int[]                   _missionThingScenario;
    
    //显示区域
	private GameInfo 		    _gameInfo;
    /**
     * Left x of item names; counts are right-aligned at 320 - _startX, so the two columns mirror
     * each other on the 320-wide screen.
     */
    private int             _startX;
    private int             _startY;
    
    private int             _descriptionX;
    private int             _descriptionY;
    private int             _descriptionH;
    
    //显示内容
    private String[]			_curPageItem;            //左侧当前默认使用物品       
    private String[]			_curPageItemInfo;        //右侧道具的数量
    private String[]			_allItem;
    private String[]			_allItemInfo;
    private int 			_itemSpaceY;             //每个条目的间隔
    private int 			_curItemIndex;           
    private int 			_curItemIndexInPage;     
    private int 			_editH;                    
    private int 			_itemSpace;
    /**
     * Set in format() as _editH / _itemSpaceY; every page and cursor calculation divides by it.
     */
    private int             _maxItemNumPerPage;      
    private int 			_itemNum;                   
    private int 			_maxPage;                
    private int 			_curPage;                
    private int 			_curPageItemNum;           
    private String          _showPage;
    private String[]        _titles;                 //类别标题文字
    private int 			_curTitleIndex;      
    
    
    /**
     * Rows of [item id, count] for the current tab; the use code reads ids from it by
     * _curItemIndex.
     */
    byte[][]				_thingInfo;              //道具信息，每行包括道具编号和当前数量
 
    String[]                _ItemDescription;           //道具的描述文字
    private MessageBox              _message;
	
    /**
     * Extra state entered when passMg() finds no scene range to move to; its value keeps it apart
     * from the C_STATE_* values.
     */
    private static final int NOCAN_USE            = 100;
	private Animation[] _rolesAni;
    private Actor[]                _roleActors;
    private int                   _roleAniSpace;
    private int                   _roleAniStartX;
    private int                   _roleAniStartY;
    private int                   _rolePropertyStartX;
    private int                   _rolePropertyStartY;
    private int                   _rolePropertySpace;
    /**
     * Per-slot copy of [HP, MP, SP, max HP, max MP, max SP of 100], taken in initSubPage() for the
     * number pairs in the role panel.
     */
    private int[][]                 _roleProperty;
    private int                   _arrowStartX;
    private int                   _arrowStartY;
    private int                   _curRoleIndex; 
    
    /**
     * Frame count for the rising number; _time counts down from it while in the stay state.
     */
    private static int TIME = 15;
    private int       _time = 0;
    private int       _curRoleNum = 0;
    private int       _addStartX;
    private int       _addStartY;
    private int       _addIncrementY;
    /**
     * Pixels the rising number climbs per elapsed frame of _time.
     */
    private static final int INCREMNETY = 4;
    /**
     * Amount restored, shown as the rising number; zero hides it.
     */
    private int         _addNum;
    private int         _addPalNo;
    private int         _addStartSptId;
    private int         _addRow;
    
    /**
     * Lays out fixed coordinates for a 320x240 screen and allocates two-slot role arrays; with a
     * 15-pixel line spacing, 105 / 15 gives 7 rows per page.
     */
    private void format()
    {
        _startX     = 64;
        _itemSpaceY = Function.C_WORD_SPACE_Y;
        _startY     = 37;
        _editH      = 105;
        
        
        _maxItemNumPerPage = _editH/_itemSpaceY;
        
        _curPageItem = new String[_maxItemNumPerPage];
        _titles      = GameParameter.THING_TITLES; 
        
        _db              = GameDB.getGameDataBase();
        
        //描述文字
        _descriptionX    = 32;
        _descriptionY    = 177;
        // The description box starts at y 177 and ends 5 pixels plus one text line above the
        // bottom edge at 240.
        _descriptionH    = 240 - _descriptionY - 5 - Function.C_WORD_H;
        
        _curRoles        = new boolean[2];
        _roleData        = new GameRoleData[2];
        
        _tempRoleIndex   = new int[2];
    }
    
	/**
	 * Steps the cursor back, wrapping from the first item to the last, and recomputes the row
	 * inside the page. With 10 items and 7 per page, index 0 becomes 9 and row 2. The page itself
	 * is rebuilt only when the caller runs initChangePage().
	 */
	public void previousIndex()
	{
        _curItemIndex--;
		
		if (_curItemIndex < 0) 
            _curItemIndex = _itemNum - 1;
        
		_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
	}
    
	/**
	 * Steps the cursor forward, wrapping from the last item to 0, and recomputes the row in the
	 * page.
	 */
	public void nextIndex()
	{
        _curItemIndex++;
        
		if (_curItemIndex >= _itemNum) 
            _curItemIndex = 0;
        
		_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
	}
    
    /**
     * Derives the page number, the page count and the visible slice from _curItemIndex. With 10
     * items, 7 per page and the cursor at 8: page 2 of 2, the last page holds 10 % 7 = 3 rows,
     * copied from _allItem[7..9], and _showPage reads "2/2". An empty tab is counted as one page.
     */
    private void initChangePage()
    {
        int lastItemInChangePage;
        
        _curPage = _curItemIndex / _maxItemNumPerPage + 1;
        
        if (_itemNum % _maxItemNumPerPage == 0)		      
        {
            _maxPage = _itemNum / _maxItemNumPerPage;
            
            if (_itemNum <= 0)
                _maxPage = 1;
            
            lastItemInChangePage = _maxItemNumPerPage;
        }
        else
        {
            _maxPage             = _itemNum / _maxItemNumPerPage + 1;
            lastItemInChangePage = _itemNum % _maxItemNumPerPage;
        }
        
        _showPage = new StringBuffer().append(_curPage).append("/").
        append(_maxPage).toString();
        
        // Only the last page can hold fewer than a full page of rows.
        if (_curPage == _maxPage)
        {
            _curPageItemNum = lastItemInChangePage;
        }
        else
        {
            _curPageItemNum = _maxItemNumPerPage;
        }
        
        // With no items the earlier page arrays are kept; draw() returns before reading them.
        if (_itemNum <= 0)        //道具为空
            return;
        
        _curPageItem     = new String[_curPageItemNum];
        _curPageItemInfo = new String[_curPageItemNum];
        
        int j = 0;
        int t = (_curPage - 1) * _maxItemNumPerPage;
        
        for (int i = t; i < t + _curPageItemNum; i++)
        {
            _curPageItem[j]     = _allItem[i];
            _curPageItemInfo[j] = _allItemInfo[i];
            j++;
        }
    }
    
    /**
     * Puts the cursor back on the top item and refills the full arrays for the selected tab;
     * callers then run initChangePage() to rebuild the visible slice.
     */
    private void initChangeTitleBar()
    {
        _curItemIndex       = 0;
        _curItemIndexInPage = 0;
        
        switch (_curTitleIndex)
        {
            case C_TITLE_RELIFE:
                initRelifeThingData();
                break;
            case C_TITLE_METERIAL:
                initMeterialData();
                break;
            case C_TITLE_EQUIP:
                initEquipData();
                break;
            case C_TITLE_OTHER:
                initMissionThingData();
                break;
        }
    }
    
	/**
	 * Looks up each item row's id in the thing table for its name and description, and shows its
	 * count as text. It runs again after each use, so counts that dropped and items that ran out
	 * show up in the list.
	 */
	public void initRelifeThingData() 
    {
        _thingInfo = _teamData.getThingInfo();
        _allItem   = new String[_thingInfo.length];
        _allItemInfo = new String[_thingInfo.length];
        _ItemDescription = new String[_thingInfo.length];
        
        for (int i = 0;i < _thingInfo.length;i++)
        {
            _allItem[i]     = _db.getThingData(_thingInfo[i][0]).getName();
            _allItemInfo[i] = Integer.toString(_thingInfo[i][1]);
            _ItemDescription[i] = _db.getThingData(_thingInfo[i][0]).getDescription();
        }
        
		_itemNum = _thingInfo.length;
	}
	
	/**
	 * Same as the first tab, but ids are looked up in the material table.
	 */
	public void initMeterialData()
    {
		_thingInfo = _teamData.getMaterialInfo();
        _allItem   = new String[_thingInfo.length];
        _allItemInfo = new String[_thingInfo.length];
        _ItemDescription = new String[_thingInfo.length];
        for (int i = 0;i < _thingInfo.length;i++)
        {
            _allItem[i]     = _db.getMaterialData(_thingInfo[i][0]).getName();
            _allItemInfo[i] =Integer.toString( _thingInfo[i][1]);
            _ItemDescription[i] = _db.getMaterialData(_thingInfo[i][0]).getDescription();
        }
        
		_itemNum = _thingInfo.length;
	}
	
	/**
	 * Same as the first tab, but ids are looked up in the equipment table.
	 */
	public void initEquipData() 
    {
		_thingInfo = _teamData.getEquipInfo();
        _allItem   = new String[_thingInfo.length];
        _allItemInfo = new String[_thingInfo.length];
        _ItemDescription = new String[_thingInfo.length];
    
        for (int i = 0;i < _thingInfo.length;i++)
        {
            _allItem[i]     = _db.getEquipData(_thingInfo[i][0]).getName();
            _allItemInfo[i] = Integer.toString(_thingInfo[i][1]);
            _ItemDescription[i] = _db.getEquipData(_thingInfo[i][0]).getDescription();
        }
           
		_itemNum = _thingInfo.length;
	}
    
    /**
     * Mission items are one id per byte with no count, so each row shows a fixed "1". The
     * description comes from getMissionThingAccount().
     */
    public void initMissionThingData()
    {
        byte[] missionThing = _teamData.getMissionThing();
        _allItem   = new String[missionThing.length];
        _allItemInfo = new String[missionThing.length];
        _ItemDescription = new String[missionThing.length];
        
        for (int i = 0; i < missionThing.length; i++)
        {
           _allItem[i] = _db.getDataMissionThing(missionThing[i]).getName();    
           _allItemInfo[i] ="1";
           _ItemDescription[i] =  _db.getDataMissionThing(missionThing[i]).getMissionThingAccount(); 
        } 
        
        _itemNum = missionThing.length;
    }
    
	/**
	 * Paints the background with the page text, then the tab title, then either the empty notice
	 * or both list columns. After that come the selected item's description, the overlay for the
	 * current state, any open message box and the soft-key labels.
	 */
	public final void draw(Graphics g,int width, int height) 
    {
        g.setClip(0, 0, 320, 240);
		Function.drawBK(g, true,true,false,"",_showPage);
		
        Function.drawTitle(g, _curTitleIndex,_titles);
        
        g.setClip(0, 0, 320, 240);
		
        // Empty tab: show the notice and soft keys only, because the page and description arrays
        // have nothing to index.
        if (_itemNum <= 0)           //若为空包
		{
            g.setClip(0, 0, 320, 240);
            g.setColor( 0x000000);
            Function.drawString(g, GameParameter.NOTHING, 160, 120, Graphics.HCENTER | Graphics.BOTTOM);
            Function.drawSoftItem(g, 21);
            return;
		}
        
        Function.drawItem(g, _startX, _startY, _curPageItem, 
		  _itemSpaceY, _curItemIndexInPage, Graphics.LEFT | Graphics.TOP);
          
        Function.drawItem(g, 320 - _startX, _startY, _curPageItemInfo, 
          _itemSpaceY, _curItemIndexInPage, Graphics.RIGHT | Graphics.TOP);
        
        // The description is indexed by the absolute item index, not by the row in the page.
        Function.drawRollStrings(g, _ItemDescription[_curItemIndex], _descriptionX,
        _descriptionY, _itemSpaceY, _descriptionH, Function.C_WORD_W, 0);
        
        // Use and stay both draw the role panel; the stay state keeps it on screen while the
        // rising number finishes.
        switch(_state)
        {
            case C_STATE_BROWSE:
                break;
            case C_STATE_USE:
                paintUse(g);
                break;
            case C_STATE_STAY:
                paintUse(g);
                break;
            // update() has no case for this state, so the cancel key is checked here while
            // drawing, and it leads back to use mode.
            case NOCAN_USE:
                Animation.getAnimation(111).draw(g, 160, 160, 6, 0, 0);
                g.setColor( 0x000000);
                g.setClip(0, 0, 240, 320);
                g.drawString("不在迷宫无法使用", 160, 150, Graphics.HCENTER | Graphics.TOP);
                if(GameMainLogic.getInstance().isPressCancelKey())
                {
                    _state = C_STATE_USE;
                }
                break;
        }
        
        if(_message!=null)
		{
            _message.draw(g);
		}
        
        // Label set 2 appears only on the first tab with no message open; everything else shows
        // set 21.
        if(_curTitleIndex == 0 && _message==null)
        {
        	Function.drawSoftItem(g,2);
        }
        else
        {
        	Function.drawSoftItem(g, 21);
        }
	}

	/**
	 * Goes back to the first tab, reloads the team and its role data, rebuilds the list and starts
	 * in browse mode.
	 */
	public final void reset()
	{
        _curTitleIndex=0;
        _teamData = RoleTeamData.getInstance();
        _roleData = _teamData.getRoleData();
        initChangeTitleBar();
        initChangePage();
        
        _itemNum = _allItem.length; 
        _maxPage = _itemNum / _maxItemNumPerPage;
        
        
        _state = C_STATE_BROWSE; 
	}

	/**
	 * In the stay state _time drops once per call and browse returns when it goes below zero;
	 * starting from 15 that takes 16 calls.
	 */
	public final void update() 
	{
        switch(_state)
        {
            case C_STATE_BROWSE:
                keyRespondForBrowse();
                break;
            case C_STATE_USE:
                keyRespondForUse();
                break;
            case C_STATE_STAY:
                if(--_time < 0)
                {
                    _state = C_STATE_BROWSE;
                    _time = 0;
                }
                break;
        }
	}
    /**
     * Only use mode on the first tab does anything. The item is applied to the chosen member, the
     * list is reloaded, and the cursor is clamped because the item may have run out and left the
     * list. If the cursor was on item 4 of 5 and that item is gone, it moves to 3.
     */
    private void resultHandle(int selectItem)
    {
        switch(_state)
        {
            case C_STATE_BROWSE:
                break;
            case C_STATE_USE:
                switch(_curTitleIndex)
                {
                    case C_TITLE_RELIFE:
                        useCurRole(selectItem);    //对role使用
                        initRelifeThingData();
                        _curItemIndex = Math.min(_curItemIndex ,_itemNum - 1);
                        _curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
                        initChangePage();
                        break;
                    case C_TITLE_METERIAL:
                        break;
                    case C_TITLE_EQUIP:
                        break;   
                    case C_TITLE_OTHER:
                        break;   
                }
                break;
        }
    }

    public void shortcutKeyHandle(int shortcutKeyNum)
    {
        
    }

    /**
     * Called when the message box is cancelled, and again from use mode's cancel; both lead back
     * to browse.
     */
    public void cancelHandle() 
    {
       changeToBrowse();
    }

    /**
     * Checks confirm, cancel, previous page and next page in that order. Each handled key is
     * cleared before returning, so one press acts once. Any other key is read as a direction.
     */
    private final void keyRespondForBrowse()
	{
		GameMainLogic gml = GameMainLogic.getInstance();
		
        if(gml.isPressConfirmKey())     //按下确认键
		{
            if (_itemNum <= 0) //若为空包	
                return;
              
            useCurThing();      //调用使用道具方法
            gml.resetCurKey(); 
            
            return ; 
		}
        
   		if(gml.isPressCancelKey())   //左软件，退出界面
		{
			exitHandle();
			gml.resetCurKey();
			return ;
		}
    	
		// Jumps back one page of rows. Going below 0 wraps to the last item, not the last page: 10
		// items, 7 per page, cursor 3 gives -4 and then 9.
		if(gml.isPressPrePageKey())       //上页   循环
		{
			_curItemIndex -= _maxItemNumPerPage;
			if(_curItemIndex < 0)
			{
				_curItemIndex = _itemNum-1 ;
			}
			_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
        	initChangePage();
            Function.resetDrawStringsY();
			gml.resetCurKey();
			return ;	
		}
		
		if(gml.isPressNextPageKey())    	   //下页
		{	
			// Jumps forward one page of rows; going past the last item wraps to item 0.
			_curItemIndex +=_maxItemNumPerPage;
			if(_curItemIndex > _itemNum-1)
			{
				_curItemIndex = 0 ;
			}
			_curItemIndexInPage = _curItemIndex % _maxItemNumPerPage;
			initChangePage();
            Function.resetDrawStringsY();
			gml.resetCurKey();
			return ;
		}
		
        int direction = gml.getCurKey();
        gml.resetCurKey();
        
		switch(direction)
		{
			case GameMainLogic.KEY_UP:		//向上
                // Up and down do nothing on an empty tab.
                if (_itemNum <= 0) //若为空包		
                    return ;
                
				previousIndex();
                
            	initChangePage();
                Function.resetDrawStringsY();
				break;
				
			case GameMainLogic.KEY_DOWN:      //向下	
                if (_itemNum <= 0)        //若为空包	
                    return ;
                
				nextIndex();
				initChangePage();
                Function.resetDrawStringsY();
				break;
				
			// Left and right cycle through the tabs; initChangeTitleBar() puts the cursor on the
			// new tab's first item.
			case GameMainLogic.KEY_LEFT:    //向左
				previousPage();
                Function.resetDrawStringsY();
                initChangeTitleBar();
                initChangePage();
				break;
				
			case GameMainLogic.KEY_RIGHT:    //向右
				nextPage();
                Function.resetDrawStringsY();
                initChangeTitleBar();
                initChangePage();
				break;
		}
	}
    
	/**
	 * Confirm applies the item to the highlighted member and then initSubPage() rebuilds the panel
	 * from the new values, so the number pairs and the rising number's position match the change.
	 * Up and down move the member cursor.
	 */
	private final void keyRespondForUse()
	{
		GameMainLogic gml = GameMainLogic.getInstance();
        
		if(gml.isPressConfirmKey())
		{
            resultHandle(_curRoleIndex);
            initSubPage();
            gml.resetCurKey();
            return ;
		}
        
		if(gml.isPressCancelKey())
		{
			changeToBrowse();
            cancelHandle();
            gml.resetCurKey();
            return ;
		}
        int direction = gml.getCurKey();
        gml.resetCurKey();
		switch(direction)
		{
			case GameMainLogic.KEY_UP:      //向上
                previousRoleIndex();
				break;
			case GameMainLogic.KEY_DOWN:      //向下
                nextRoleIndex();
				break;
		}
	}

    
	private final void changeToBrowse()
	{
		_state = C_STATE_BROWSE;
	}
    
    
	//===========================pageEvent=================================
	private final void previousPage()
	{
		_curTitleIndex--;
		if(_curTitleIndex < 0)
		{
			_curTitleIndex = _titles.length-1;
		}
	}
	
	/**
	 * Cycles the tab index forward, wrapping from the last title to 0.
	 */
	private final void nextPage()
	{
		_curTitleIndex++;
		if(_curTitleIndex > _titles.length-1)
		{
			_curTitleIndex = 0;
		}
	}
	
	/**
	 * Leaves this screen through the GameInfo menu.
	 */
	private final void exitHandle()
	{
        _gameInfo.changeToMenu();
	}
	
	/**
	 * Draws the role panel, but only on the first tab. The frame drawn depends on whether more
	 * than one member is active. Items with target 2 mark both rows with arrows; other items mark
	 * only the selected row. Each active member's actor is drawn and advanced one step, followed
	 * by current/max pairs for HP, MP and SP.
	 */
	private void paintUse(Graphics g)
	{
        g.setClip(0,0,320,240);
		switch(_curTitleIndex)
		{
			case C_TITLE_RELIFE:
                if(_curRoleNum>1)
                {
                    Function._ani_111.draw(g, 160, 120, 22,0,0);
                }
                else
                {
                    Function._ani_111.draw(g, 160, 82, 23,0,0);
                }
                {
                  
                  g.setClip(0,0,320,240);
                  if(_db.getThingData(_thingInfo[_curItemIndex][0]).getTarget() == 2)
                  {
                    Function.PANEL.draw(g, _arrowStartX, _arrowStartY, 11);
                    Function.PANEL.draw(g, _arrowStartX, _arrowStartY+_roleAniSpace, 11);
                  }
                  else
                  {
                    Function.PANEL.draw(g, _arrowStartX, _arrowStartY+_curRoleIndex *_roleAniSpace, 11);
                  }
                  for(int i = 0;i < _curRoles.length;i++)
                  {
                      if(_curRoles[i])
                      {
                         _roleActors[i].draw(g, 0, 0, 0);
                         _roleActors[i].step();
                         Function.paintNumber(g,_rolePropertyStartX,_rolePropertyStartY+i*_roleAniSpace,_roleProperty[i][0],_roleProperty[i][3],0,31,2);
                         Function.paintNumber(g,_rolePropertyStartX,_rolePropertyStartY+i*_roleAniSpace+_rolePropertySpace,_roleProperty[i][1],_roleProperty[i][4],0,31,0);
                         Function.paintNumber(g,_rolePropertyStartX,_rolePropertyStartY+i*_roleAniSpace+_rolePropertySpace*2,_roleProperty[i][2],_roleProperty[i][5],10,31,0);
                      }
                  }
                  // The number climbs INCREMNETY pixels for each frame counted off _time, and
                  // _addIncrementY adds up those offsets. After 0, 4, 8, 12 and 16 the total
                  // reaches 40, which is over 30, so the number is drawn five times and rises at
                  // most 16 pixels.
                  if(_addNum > 0 &&_addIncrementY <= 30 )
                  {
                   Function.paintNumber(g,_addStartX,_addStartY-INCREMNETY*(TIME-_time),-1,_addNum,_addStartSptId,31,_addPalNo);
                   _addIncrementY += INCREMNETY*(TIME-_time);
                  }
                }
                break;
		}
	}
    
    /**
     * Keeps the GameInfo used to leave to the menu; format() sets only the layout, and reset()
     * loads the data.
     */
    public ThingInterface(GameInfo gi)
    {
        _gameInfo = gi;
        format();
    }
    
    /**
     * On the first tab, item id 47 also switches to the GAME_LOAD interface, and items with target
     * 0 cannot be used. Any other item records the active party slots in _tempRoleIndex, enters
     * use mode, builds the panel and clears _addNum so no old number shows. On the last tab, only
     * the mission item with that fixed name acts, and only while RoleTeamData.yinLuFeng is set.
     */
    public void useCurThing()
    {
        switch (_curTitleIndex)
        {
            case C_TITLE_RELIFE:
                
               if(_thingInfo[_curItemIndex][0] == 47)
               {
                  GameMainLogic.getInstance().changeToInterface(GameInterface.GAME_LOAD);
                  _isUseSaveThing = true;
               }
                
                if(_db.getThingData(_thingInfo[_curItemIndex][0]).getTarget() == 0)
                {
                    return;           //不能使用
                }
                //初始化方法，列出人物面板
                int k = 0;
                _curRoles        = _teamData.getBattleInfo();
                for(int j = 0;j < 2;j++)
                {
                    _tempRoleIndex[j] = -1;
                }
                _maxRoleNumber = 0;
                for(int j = 0;j < _roleData.length;j++)
                {
                    if(_curRoles[j])
                    {
                        _tempRoleIndex[_maxRoleNumber] = j;
                        _maxRoleNumber++;
                    }
                }
                
                String[] names = new String[_maxRoleNumber];
                
                for(int j =0;j < _roleData.length;j ++)
                {
                   if(_curRoles[j]) {
                        names[k] = _roleData[j].getRoleName();
                        k++;
                    }
                }
                _state = C_STATE_USE;
                initSubPage();
                _addNum = 0;
                break;
                
            case C_TITLE_METERIAL:
               break;
            
            case C_TITLE_EQUIP:
                break;
                
            case C_TITLE_OTHER:
                if(RoleTeamData.yinLuFeng && _curPageItem[_curItemIndexInPage].compareTo("引路蜂")==0)
                {
                    passMg();
                }
                
                break;
        }
      
    }
    
    /**
     * Moves the member cursor up, wrapping within 0 to _maxRoleNumber - 1.
     */
    public void previousRoleIndex() 
    {
        _curRoleIndex--;
        if(_curRoleIndex < 0)
        {
            _curRoleIndex=_maxRoleNumber-1;
        }
        
    }

    /**
     * Moves the member cursor down, wrapping back to 0 after the last active member.
     */
    public void nextRoleIndex()
    {
        _curRoleIndex++;
        if(_curRoleIndex > _maxRoleNumber-1)
        {
            _curRoleIndex=0;
        }
    }
    
    /**
     * Does nothing when the tab holds no items. On the first tab it applies the item and reloads
     * the list. If a rising number was started (_time above zero), it enters the stay state so
     * input waits while the number plays.
     */
    public void useCurRole(int selectIndex)
    {
        if(_thingInfo == null || _thingInfo.length == 0)
        {
            return;     
        }
        switch (_curTitleIndex)
	    {
            case C_TITLE_RELIFE:
                upDataForUse();
                initRelifeThingData();
                if(_time > 0)
                {
                    _state = C_STATE_STAY;
                }
            
            case C_TITLE_METERIAL:
            
                break;
        
            case C_TITLE_EQUIP:
                break;
	    }
    }  

    /**
     * Reads the item's target and its three effect values. Values up to 10 count as tenths of the
     * maximum and larger values as flat amounts: effect 3 on a max HP of 250 adds 75, while effect
     * 50 adds 50. One item is used up only if some stat actually changed or the item was id 48.
     */
    public void upDataForUse()
    { 
        boolean ifUse = false;
        int use = _db.getThingData(_thingInfo[_curItemIndex][0]).getTarget();
        
        // Item 48 opens a scrolling message and sets the team's _stopGhost to 600; this counts as
        // a use even if no stat changes.
        if(_thingInfo[_curItemIndex][0] == 48)
         {
            _message=MessageBox.getInstance(this);
        	_message.initSingleScrollStyle(GameParameter.SHIYONGQUMOXIANG);
            ifUse = true;
            
            _teamData._stopGhost = 600;
         }
        
        int tempValue1 = _db.getThingData(_thingInfo[_curItemIndex][0]).getEffectHP();
		int tempValue2 = _db.getThingData(_thingInfo[_curItemIndex][0]).getEffectMP();
		int tempValue3 = _db.getThingData(_thingInfo[_curItemIndex][0]).getEffectSP();
        
		for(int i = 0;i< _roleData.length;i++)
 		{
            // Target 2 applies the item to every role; otherwise only the party slot mapped from
            // the selected panel row is changed.
            if(use == 2 || i == _tempRoleIndex[_curRoleIndex])   //全体或当前角色
            {   
                int maxHP = _roleData[i].getCurrentInfo()[4];    //最大HP
                
                int maxMP = _roleData[i].getCurrentInfo()[6];      //最大MP
                int maxSP = 100;                                                             //最大SP
                  
                int numHP = _roleData[i].getHP();
                int numMP = _roleData[i].getMP();
                int numSP = _roleData[i].getSP();
                // 效果值不大于10时按最大值的十分之几计算
                int addHP = tempValue1 > 10 ?tempValue1 : maxHP * tempValue1 / 10;
                int addMP = tempValue2 > 10 ?tempValue2 : maxMP * tempValue2 / 10;
                int addSP = tempValue3 > 10 ?tempValue3 : maxSP * tempValue3 / 10;
                
                // Full or unaffected stats are skipped. The shown amount is the real gain: 220 of
                // 250 HP plus 75 sets 250 and shows 30.
                if (numHP != maxHP && addHP != 0)                                                    
                {
                   
                   _roleData[i].setHP(Math.min( maxHP, numHP + addHP));
                   ifUse = true;
                   
                   // Each call replaces the previous number, so when several stats change only the
                   // last one (SP, then MP, then HP) is shown, with its own palette and bar row.
                   initDrawRelife(Math.min(maxHP - numHP,addHP),2,0,0);
                }
            
                if (numMP != maxMP && addMP != 0)
                {
                   _roleData[i].setMP(Math.min( maxMP, numMP + addMP));                
                   ifUse = true;
                   initDrawRelife(Math.min(maxMP - numMP,addMP),0,0,1);
                }
            
                if (numSP != maxSP && addSP != 0)
                {
                   _roleData[i].setSP(Math.min( maxSP, numSP + addSP));              
                   ifUse = true;
                   initDrawRelife(Math.min(maxSP - numSP,addSP),2,10,2);
                }           
            }     
		}
        
        if(ifUse)
        {
           _teamData.decreaseThing(_thingInfo[_curItemIndex][0], 1);
        }
    }
    
    /**
     * A _nextSceneId from 39 to 51 moves to scene 52, and one from 34 to 37 moves to scene 38,
     * each with its own fixed arguments. Any other scene, 38 included, switches to NOCAN_USE,
     * which draws the notice.
     */
    private void passMg()
    {
        int nowSceneId = 0;
        int buxi = 0;
        int gps = 0;
        
        if(RoleTeamData.getInstance()._nextSceneId > 38 && RoleTeamData.getInstance()._nextSceneId < 52)
        {
            nowSceneId = 52;
            buxi = 4;
            gps = 57;
            RoleTeamData.getInstance()._nextSceneId = nowSceneId;
            GameMainLogic.getInstance();
            GameMainLogic.getScene().passLevel(RoleTeamData.getInstance()._nextSceneId,buxi,gps);
            return;
        }
        else if(RoleTeamData.getInstance()._nextSceneId >= 34 && RoleTeamData.getInstance()._nextSceneId < 38)
        {
            nowSceneId = 38;
            buxi = 4;
            gps = 14;
            RoleTeamData.getInstance()._nextSceneId = nowSceneId;
            GameMainLogic.getInstance();
            GameMainLogic.getScene().passLevel(RoleTeamData.getInstance()._nextSceneId,buxi,gps);
            return;
        }
         _state = NOCAN_USE;
    }
    
    /**
     * Makes an actor for every party slot and loads its animation when getAnimation() has none
     * cached. It then sets the fixed panel layout, clamps the member cursor and copies each active
     * member's stats. Active members are placed 65 pixels apart in order, so an inactive slot
     * leaves no gap.
     */
    private void initSubPage()
    {
        _curRoleNum = 0;
        _curRoleIndex = Math.min(_curRoleIndex,_maxRoleNumber-1);
        int len = _curRoles.length;
        _roleActors              = new Actor[len];
        _rolesAni               = new Animation[len];
        for(int i = 0;i < len;i++)
        {
            
            _rolesAni[i]        = Animation.getAnimation(i);
        
            if(_rolesAni[i] == null)
            {
                _rolesAni[i] = Animation.load(i, 2);
            }
            
            _roleActors[i]      = new Actor(i, _rolesAni[i]);  
        }
        _roleAniStartX = 120;            //初始化角色位置
        _roleAniStartY =100;
        _arrowStartX = _roleAniStartX - 40;
        _arrowStartY = _roleAniStartY - 30;
        int tempY = _roleAniStartY;
        _roleAniSpace = 65;               //每个角色间的Y间隔
        _rolePropertySpace =18;          //角色血的条状间隔
        _rolePropertyStartX = _roleAniStartX + 90;
        _rolePropertyStartY = 52;
        _addStartX = _rolePropertyStartX + 30;
        // The rising number starts in the second member's area when the cursor is past the first
        // row, then drops one bar space per _addRow. For cursor 1 and an SP change that gives 52 +
        // 65 + 2 * 18 = 153.
        if(_curRoleIndex > 0)
        {
            _addStartY = _rolePropertyStartY + _roleAniSpace;
        }
        else
        {
            _addStartY = _rolePropertyStartY ;
        }
        _addStartY += _addRow * _rolePropertySpace;
        _addIncrementY = 0;
        _roleProperty = new int[len][6];
        for(int i = 0;i < _curRoles.length;i++)
        {
            if(_curRoles[i])
            {
                GameRoleData cur = _teamData.getRoleData(i);
                _roleProperty[i][0] = cur.getHP();
                _roleProperty[i][1] = cur.getMP();
                _roleProperty[i][2] = cur.getSP();
                _roleProperty[i][3] = cur._info[4];
                _roleProperty[i][4] = cur._info[6];
                _roleProperty[i][5] = 100;
                // Shifting left by 10 passes the coordinates as fixed-point values scaled by 1024.
                _roleActors[i].init(_roleAniStartX<<10, tempY<<10, -2147483640);
                _roleActors[i]._loopAction = true;
                tempY += _roleAniSpace;
                _curRoleNum++;
            }
        }
        // With Function._curScenario above 50, the second actor uses palette 1.
        if(_roleActors[1] !=null && Function._curScenario>50)
        {
            _roleActors[1]._palNo = 1;
        }
    }
    
    /**
     * Starts the rising number: resets the countdown to TIME and stores the amount, palette, first
     * sprite id and bar row; the row is turned into a y position by the next initSubPage().
     */
    private void initDrawRelife(int num,int palNo,int startSId,int IncementY)
    {
        _time = TIME;
        _addNum = num;
        _addPalNo = palNo;
        _addStartSptId = startSId;
        // IncementY moves the number down by whole bar rows: 0 for HP, 1 for MP, 2 for SP.
        _addRow = IncementY;
    }

    /**
     * Drops the finished message box, so draw() stops painting it and the first tab's soft keys
     * come back.
     */
    public void finishHandle(int type) 
    {
        if(_message!=null)
        {
            _message=null;
        }
    }
}
