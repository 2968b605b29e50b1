/*
 * Drives a paged, key-driven points account UI on an MIDP Graphics canvas, one screen per status
 * value. Each call to paint bumps a tick counter and dispatches on _status. The screen's method
 * draws itself and then polls the listener for one key, which may change _status. Actions that
 * need the server switch to the connection screen and call the shared CMPointFeeManager. The
 * manager reports back through the CMPointFeeListener callbacks at the end. Each callback lays out
 * the result screen, reusing the shared string vectors, menu vector and scroll fields, then
 * switches status.
 */
package melvaNia.common.ui;

import melvaNia.cmgp.point.CMPointFeeListener;
import melvaNia.cmgp.point.CMPointFeeManager;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Acts as the listener of the static points manager, so results of the requests it opens come back
 * into the same status machine that issued them.
 */
public class CMGPPointUI implements CMPointFeeListener{
	
	/**
	 * Values of _status and _nextstatus; paint maps each one to a single draw-and-poll method, and
	 * unknown values draw nothing.
	 */
	protected static final int POINT_ZOOE_INIT = 0;
	protected static final int POINT_ZOOE_MENU = 1;
	protected static final int POINT_ZOOE_CHARGE_INPUT = 2;
	protected static final int POINT_ZOOE_CHARGE_RESULT = 3;
	protected static final int POINT_ZOOE_QUERY_RESULT = 4;
	protected static final int POINT_ZOOE_DETAIL_QUERY_MENU = 5;
	protected static final int POINT_ZOOE_DETAIL_QUERY_DATE = 6;
	protected static final int POINT_ZOOE_DETAIL_QUERY_RESULT = 7;
	
	protected static final int POINT_ZOOE_HELP = 8;
	protected static final int POINT_ZOOE_BOUGHT_RESULT = 9;						//购买结果
	protected static final int POINT_ZOOE_CONNECTION = 10;							//连接通信中
	
	protected static final int POINT_ZOOE_DETAIL_INPUT_DATE = 11;					//输入日期
	
	/**
	 * Incremented on every paint and read modulo 8 by the blinking underline, frame and cursor
	 * code, giving four ticks on and four ticks off.
	 */
	protected int _ticks;
	protected int _status;															//当前状态
	protected int _prestatus;														//前一个状态
	/**
	 * Only -1 or POINT_ZOOE_DETAIL_QUERY_MENU is stored here; the balance-query callbacks read it
	 * to decide whether a balance result becomes the balance screen or the detail-query menu.
	 */
	protected int _nextstatus; 														//下一个状态
	
	/**
	 * True when the detail flow is for charge records and false for consume records; it selects
	 * the title, the row of DETAIL_TYPE/DETAIL_TYPE_ID and which manager request is sent.
	 */
	protected boolean _detailQueryCharge;
	
	/**
	 * All layout is derived from these, so setUIRect must run before the first layout, which
	 * happens on the first paint in the init state or on reset.
	 */
	protected int _cx,_cy,_cw,_ch;													//主区域位置
	protected int _tx,_ty;															//留白区域大小
	
	protected int _buttonTextColor;													//按钮颜色
	protected int _displayTextColor;												//默认文字颜色
	protected int _backgroundColor;													//默认背景颜色
	protected int _textboxColor;													//文字框边框颜色
	protected int _arrowColor;														//菜单箭头颜色
	protected int _menuItemSelectColor;												//菜单项选择颜色
	protected int _menuItemColor;													//菜单项颜色	
	
	protected CMGPPointUIListener _listener;										//监听接口

	/**
	 * Wrapped text lines of the current screen; every init method rebuilds _strs1, and only the
	 * charge input screen also fills _strs2 for its second block.
	 */
	protected Vector _strs1 = new Vector(30, 1);									//字符串列表
	protected Vector _strs2 = new Vector(30, 1);	
	/**
	 * Items of whichever menu screen is active; each menu init clears and refills it before
	 * initMenuList sizes the visible window.
	 */
	protected Vector _menus = new Vector(10, 1);									//菜单类	
	
	protected Font _font;
	
	/**
	 * Navigation keeps _menuStartLine <= _menuCurItem < _menuStartLine + _menuPageLines, so the
	 * selected item is always inside the drawn window.
	 */
	protected int _menuCurItem;														//当前菜单项
	protected int _menuStartLine;													//菜单起始行
	protected int _menuPageLines;													//菜单显示行数
	protected int _menuCx,_menuCy,_menuCw,_menuCh;									//菜单在主区域的位置
	protected int _menuFontIh;														//菜单字符之间行间距
	protected static final int MENU_TRIANGLE_WH = 5;
	protected static final int DEFAULT_FONT_IH = 2;									//默认字体行间距
	
	/**
	 * Amount typed on the charge screen, kept within 0..100 by the digit handling; the charge
	 * result multiplies it by 100 for the points message.
	 */
	protected int _chargeInputPoint;												//充值金额
	
	/**
	 * Stored by openBuyThings and read only when the purchase result text is built.
	 */
	protected String _consumeCode;
	protected String _consumeThingName;
	protected int _consumeNum;
	protected int _consumePoint;
	
	protected int _multiLineCx,_multiLineCy,_multiLineCw,_multiLineCh;				//多行字符串显示区域
	/**
	 * _multiLineTopYPos is the y of the first text line and is clamped between _multiLineTop
	 * (content scrolled fully up) and _multiLineBottom (content at its start); each scroll key
	 * moves it by _multiLineRollH.
	 */
	protected int _multiLineTopYPos,_multiLineRollH;								//多行字符串当前位置及滚动步长
	protected int _multiLineTop,_multiLineBottom;									//多行字符串上下界						
	
	/**
	 * Indexes into DETAIL_RANGE and the selected DETAIL_TYPE row; _detailQueryTop is 0 when the
	 * range row has focus and 1 when the type row has focus.
	 */
	protected int _detailQueryRangeId;												//查询日期标志
	protected int _detailQueryTypeId;												//查询类型标志
	protected int _detailQueryTop;													//查询选择当前状态
	
	/**
	 * Horizontal marquee offset and direction (1 forward, 0 back) for a selected item too wide for
	 * its box; reset whenever focus or selection changes.
	 */
	protected int _textboxcx;														//文本框水平坐标		
	protected int _texttboxdir;														//文本框滚动方向
	
	/**
	 * Balance shown on the detail menu, kept so the back key can rebuild that menu without a new
	 * query.
	 */
	protected int _curPoint;														//当前点数
	
	/**
	 * 0 means the year is being edited, 1 the month; left and right toggle it.
	 */
	protected int _inputDateSelIndex;												//日期选择游标
	protected int _inputDateYear;													//日期年标志
	protected int _inputDateMonth;													//日期月标志
	
	
	
	//菜单字符串
	protected static final String[] MENU_STR =    {"帐户充值","查询余额","明细查询","点数帮助","继续充值","点数专区","点数充值记录","点数消费记录","[ 查询 ]","确定","返回","[ 下一页 ]","返回点数专区","返回游戏","[确定]"};
	/**
	 * Indexes used: 0 and 1 on charge input, 2 on the connection screen, 3 and 4 as row labels, 5
	 * and 6 as detail titles, 7 as the failure prefix and 8 as the date prompt.
	 */
	protected static final String[] TIP_STR =	  {"请输入“1-100元”任意整数金额","[提示：1元钱可充值100点点数，每月充值上限为10000点]","连接中，请等待。","查询时间：","查询类型：","点数充值历史记录：","点数消费历史记录：","对不起，连接失败，请尝试重新连接或联系客服！","请选择查询年月："};
	protected static final String[] DETAIL_RANGE=  {"当天","指定月","最近10天"};						//查询日期范围
	/**
	 * Parallel to DETAIL_RANGE; the id "2" (index 1) is the one that sends the user to the
	 * year/month input before querying.
	 */
	protected static final String[] DETAIL_RANGE_ID = {"1","2","3"};											//查询日标志
	protected static final String[][] DETAIL_TYPE = { {"查询所有充值记录"},  {"查询当前游戏的消费","查询所有游戏的消费"} };					//查询类型范围
	/**
	 * Row 0 pairs with charge queries and row 1 with consume queries, parallel to DETAIL_TYPE; the
	 * row length bounds _detailQueryTypeId.
	 */
	protected static final String[][] DETAIL_TYPE_ID = { {"7"},  {"13","3"} };		//查询类型标志
	
	//帮助信息
	protected static final String STR_HELP1 = "游戏点数：游戏点数是移动梦网游戏频道的为用户提供的一种游戏支付方式，用户可以使用账户中的点数来购买游戏或消费游戏道具。";
	protected static final String STR_HELP2 = "点数充值：每个用户在移动梦网游戏频道都有自己的账户，用户可以通过话费购买点数的方式给自己的账户充值，1元话费可购买100点点数，每月最多可以购买100元即10000点点数。";
	protected static final String STR_HELP3 = "点数账户：每个用户的手机号码在移动梦网游戏频道都有一个固定的点数账户，用户可以使用账户内的点数购买游戏和在不同的游戏中购买道具，点数账户并不是用户在某款游戏中的游戏账户。";
	
	/**
	 * Static, so every instance shares one manager.
	 */
	protected static CMPointFeeManager _pointManager;
	
	/**
	 * Starts in the init state, so layout waits until the first paint; the default palette applies
	 * until setPalette is called.
	 */
	public CMGPPointUI(MIDlet mid,CMGPPointUIListener listener,Font font){
		this._listener = listener;
		this._font = font;
		_status = POINT_ZOOE_INIT;
		this.setDefaultPalette();
		// Only the first instance creates the manager, passing its MIDlet and itself as listener;
		// later instances reuse that manager as it is.
		if(_pointManager == null)
			_pointManager = new CMPointFeeManager(mid,this);
	}
	
	/**
	 * Lays out the main menu at once and jumps to it, dropping whatever screen was active.
	 */
	public void reset(){
		pointInit();
	}
	
	/**
	 * Stores the drawing area; tx and ty are the horizontal and vertical margins used to inset
	 * text and menus.
	 */
	public void setUIRect(int cx,int cy,int cw,int ch,int tx,int ty){
		_cx = cx;
		_cy = cy;
		_cw = cw;
		_ch = ch;
		_tx = tx;
		_ty = ty;
	}
	
	public void setPalette(int buttonTextColor,int displayTextColor,int backgroundColor,int textboxColor,int arrowColor,int menuItemSelectColor,int menuItemColor){
		_buttonTextColor = buttonTextColor;
		_displayTextColor = displayTextColor;
		_backgroundColor = backgroundColor;
		_textboxColor = textboxColor;
		_arrowColor = arrowColor;
		_menuItemSelectColor = menuItemSelectColor;
		_menuItemColor = menuItemColor;
	}
	
	/**
	 * Entry point for a purchase: the item details are kept for the result message, and the
	 * request code goes to the manager.
	 */
	public void openBuyThings(String consumeCode,int consumePoint,String consumeThingName,int consumeNum){
		this._consumeCode = consumeCode;
		this._consumePoint = consumePoint;
		this._consumeThingName = consumeThingName;
		this._consumeNum = consumeNum;
		// The status switches before the request is opened, so the connection screen is already
		// current if the manager calls back quickly.
		switchStatus(POINT_ZOOE_CONNECTION,-1);
		_pointManager.openBuyComm(_consumeCode);
	}
	
	/**
	 * One frame: each branch both draws and handles at most one polled key, so key handling
	 * happens only while paint is being called.
	 */
	public void paint(Graphics g){
		_ticks ++;
		switch(_status){
		
			case POINT_ZOOE_INIT:

				// Lays out the menu and switches to it; nothing is drawn in this frame.
				pointInit();
				break;
				
			case POINT_ZOOE_MENU:  					//点数专区菜单
			
				pointZooeMenu(g);
				break;											
				
			case POINT_ZOOE_CHARGE_INPUT:  			//点数充值菜单
				pointZooeChargeInput(g);
				break;
												
			case POINT_ZOOE_CHARGE_RESULT: 			//充值结果
				pointZooeChargeResult(g);
				break;

			case POINT_ZOOE_QUERY_RESULT:  			//余额查询
				pointZooeQueryResult(g);
				break;
				
			case POINT_ZOOE_DETAIL_QUERY_MENU:   	//明细查询分类
				pointZooeDetailQueryMenu(g);
				break;	

			case POINT_ZOOE_DETAIL_QUERY_DATE:  	//选择时间范围
				// The date status shows the range/type form, not the year/month input, which has
				// its own status.
				pointZooeDetailQueryType(g);
				break;

			case POINT_ZOOE_DETAIL_QUERY_RESULT:    //明细查询结果
				pointZooeDetailQueryResult(g);
				break;

			case POINT_ZOOE_HELP: 					//点数帮助
				pointZooeHelp(g);
				break;
			
			case POINT_ZOOE_BOUGHT_RESULT:			//购买结果
				pointZooeBoughtResult(g);
				break;
			
			case POINT_ZOOE_CONNECTION:				//连接中
				pointZooeConnection(g);
				break;
				
			case POINT_ZOOE_DETAIL_INPUT_DATE:		//输入查询年月
				 drawPointZooeDetailInputDate(g);
				break;
			default:
				break;
		}
	}
	
	/**
	 * The key state is cleared so a key still pending from the game is not taken as a menu choice.
	 */
	protected void pointInit(){
		initPointZooeMenu(_cx,_cy,_cw,_ch);
		_listener.clearKeyStatus();
		_status = POINT_ZOOE_MENU;
	}
	
	/**
	 * Builds the four-item main menu from MENU_STR 0 to 3, resetting the selection to the first
	 * item.
	 */
	protected void initPointZooeMenu(int cx,int cy,int cw,int ch){

											/*在以半场为单位的位置 menu在中间位置*/
		_menus.removeAllElements();
		_menus.addElement(MENU_STR[0]);
		_menus.addElement(MENU_STR[1]);
		_menus.addElement(MENU_STR[2]);		
		_menus.addElement(MENU_STR[3]);
		
		// One font height is taken off the bottom so the menu does not overlap the button text
		// drawn on the last row.
		initMenuList(cx,cy,cw,ch - fontHeight(),DEFAULT_FONT_IH);
	}
	
	/**
	 * Main menu: draws the list and the back label, then handles confirm, back and up/down moves.
	 */
	protected void pointZooeMenu(Graphics g){
		
		drawBackground(g);								  //背景
		
	
		drawMenuList(g,_menus,_menuCx,_menuCy,_menuFontIh,_menuCurItem,_menuStartLine,_menuPageLines);
		drawButton(g,null,MENU_STR[10]);	
		
		// Key codes as handled here: 0 confirm, 1 back, 2 up, 3 down; other values are ignored.
		int key = _listener.getKeyStatus();
		switch(key){
			case 0:															//确定
				switch(_menuCurItem){
					case 0:													//帐户充值
						initPointZooeChargeInput();
						switchStatus(POINT_ZOOE_CHARGE_INPUT,-1);
						break;
					case 1:													//查询余额
						switchStatus(POINT_ZOOE_CONNECTION,-1);
						_pointManager.openQueryComm();
						break;
					case 2:													//明细查询
						// Both balance and detail use the same query request; the second argument
						// makes the balance callback open the detail menu instead of the balance
						// screen.
						switchStatus(POINT_ZOOE_CONNECTION,POINT_ZOOE_DETAIL_QUERY_MENU);
						_pointManager.openQueryComm();
						break;
					case 3:													//点数帮助
						initPointZooeHelp();
						switchStatus(POINT_ZOOE_HELP,-1);
						break;
				}
				break;
				
			case 1:															//返回上一级
				// The status stays on the menu, so if the listener keeps painting this object the
				// menu is shown again.
				_listener.backToGame();
				_listener.clearKeyStatus();
				
				break;
				
			case 2:															//向上选择
				// Moving above the window's first line scrolls the window up one line, keeping the
				// selected item visible.
				if(_menuCurItem > 0)
					_menuCurItem --;
				if(_menuCurItem < _menuStartLine)
					_menuStartLine --;
				_listener.clearKeyStatus();

				break;
				
			case 3:															//向下选择
				if(_menuCurItem < _menus.size()-1)
					_menuCurItem ++;
				// When the selection passes the last visible line the window advances one line;
				// e.g. with 4 items and 3 page lines, selecting item 3 sets _menuStartLine to 1.
				if(_menuCurItem >= _menuStartLine + _menuPageLines)
					_menuStartLine ++;
				_listener.clearKeyStatus();
				break;
		}
	}

	
	/**
	 * Lays out the charge input screen: two wrapped tip blocks with the input box and confirm
	 * label between them, in one scrollable area.
	 */
	protected void initPointZooeChargeInput(){
		splitString(TIP_STR[0],_cw-_tx*2,_strs1,true);
		splitString(TIP_STR[1],_cw-_tx*2,_strs2,true);
		int fh = fontHeight();
		
		// The content height matches the drawing in pointZooeChargeInput: the blocks' lines, plus
		// fh+12 and fh+10, which together equal the 4+(fh+4)+4+fh+10 drawn for the box and label.
		int cirh = 0;
		cirh += _strs1.size() * (fh + DEFAULT_FONT_IH);
		cirh += _strs2.size() * (fh + DEFAULT_FONT_IH);
		cirh += (fh + 12);
		cirh += fh + 10;
		
		_multiLineCx = _cx + _tx;
		_multiLineCy = _cy + _ty + 10;
		_multiLineCw = _cw - _tx*2;
		// The view is inset by both margins, 10 px at the top for the up arrow, a font height for
		// the button row and a further 10 px.
		_multiLineCh = _ch - _ty*2 - fh - 20;
		
		_multiLineTopYPos = _multiLineCy;
		_multiLineRollH = fh;
		// Lowest allowed scroll position, where the content's end meets the view's bottom; e.g. Cy
		// 30, height 150 and content 200 give -20, so the text can scroll up 50 px. Content
		// shorter than the view gives a value above Cy, so no scrolling or arrows.
		_multiLineTop = _multiLineCy - cirh + _multiLineCh;
		_multiLineBottom = _multiLineCy;
		_chargeInputPoint = 0;
	
	}
	
	/**
	 * Charge input: the drawing follows the current scroll offset, then a digit key edits the
	 * amount or another key confirms, backs out, scrolls or clears.
	 */
	protected void pointZooeChargeInput(Graphics g){
		drawBackground(g);
		drawButton(g,null,MENU_STR[10]);
		// The arrows are drawn before the clip is narrowed to the view, because they sit just
		// outside it.
		if(_multiLineTopYPos < _multiLineBottom){
			drawTriangle(g,0,_multiLineCx + _multiLineCw/2,_multiLineCy - 10);
		}
		
		if(_multiLineTopYPos > _multiLineTop){
			drawTriangle(g,1,_multiLineCx + _multiLineCw/2,_multiLineCy + _multiLineCh + 5);
		}	
		
		g.setClip(_multiLineCx,_multiLineCy,_multiLineCw,_multiLineCh);
		int top = drawMutiLinesString(g,_strs1,_multiLineCx,_multiLineTopYPos,DEFAULT_FONT_IH);

		// The box is 80 px wide and centred; its return value is the y below the box, which
		// positions the confirm label.
		top = drawTextBox(g,_multiLineCx+_multiLineCw/2,top+4,80,fontHeight()+4,String.valueOf(_chargeInputPoint));
		g.setColor(_buttonTextColor);
		g.drawString(MENU_STR[14],_multiLineCx+_multiLineCw/2,top+4,Graphics.HCENTER | Graphics.TOP);
		top += 4 + fontHeight() + 10;
		top = drawMutiLinesString(g,_strs2,_multiLineCx,top,DEFAULT_FONT_IH);
		
		// A negative value means no digit was pressed, so only then are the other keys checked.
		int numKey = _listener.getNumericKey();
		if(numKey >= 0){														//数字键输入
			// Digits are appended in decimal and capped at 100: typing 1 then 2 gives 12, a
			// further 5 gives 125 and then 100, and any digit typed at 100 starts again from 0.
			if(_chargeInputPoint < 100){
				_chargeInputPoint *=10;											//移位重新赋值
				_chargeInputPoint += numKey;
				if(_chargeInputPoint > 100)
					_chargeInputPoint = 100;	
			}
			else{
				_chargeInputPoint = 0;
			}
			_listener.clearKeyStatus();
		}else{
			int key = _listener.getKeyStatus();
			switch(key){
				case 0:														//确定充值
					switchStatus(POINT_ZOOE_CONNECTION,-1);
					// The typed amount is sent as is, including 0.
					_pointManager.openChargeComm(_chargeInputPoint);
					break;
				case 1:														//返回上一级
					initPointZooeMenu(_cx,_cy,_cw,_ch);;
					switchStatus(POINT_ZOOE_MENU,-1);
					break;
					
				case 2:														//向上选择
					// Scrolling up raises the text by one font height and stops at
					// _multiLineBottom; scrolling down mirrors this against _multiLineTop.
					if(_multiLineTopYPos < _multiLineBottom){
						_multiLineTopYPos += _multiLineRollH;				//滚动步长，每次移动一行
						if(_multiLineTopYPos > _multiLineBottom)	
							_multiLineTopYPos = _multiLineBottom;
					}
					_listener.clearKeyStatus();
					break;
					
				case 3:														//向下选择
					if(_multiLineTopYPos > _multiLineTop){
						_multiLineTopYPos -= _multiLineRollH;
						if(_multiLineTopYPos < _multiLineTop)
							_multiLineTopYPos = _multiLineTop;	
					}
					_listener.clearKeyStatus();
					break;	
					
				case 5:														//清空输入
					this._chargeInputPoint = 0;
					break;						
			}
		}
		
	}

	/**
	 * Builds the charge result text, from the typed amount and the returned balance on success or
	 * from the failure prefix plus info, and a four-item menu placed in the space under the text.
	 */
	protected void initPointZooeChargeResult(boolean chargeSuccessed,int curPoint,String info){
		StringBuffer sb = new StringBuffer();
		if(chargeSuccessed){
			sb.append("恭喜您，充值");
			sb.append(_chargeInputPoint);
			sb.append("元成功，您已获得");
			// The points gained come from the local amount, 100 points per unit, not from the
			// server reply.
			sb.append(_chargeInputPoint*100);
			sb.append("点点数！您目前的点数余额为");
			sb.append(curPoint);
			sb.append("点！");
		}else{
			sb.append(TIP_STR[7]);
			sb.append(info);
		}

		splitString(sb.toString(),_cw-_tx*2,_strs1,true);
		int fh = fontHeight();		
		int cirh = 0;
		cirh += _strs1.size() *(fh + DEFAULT_FONT_IH);
		cirh += fh;
		// remain is the height left after the margins and button row; mrh is what stays for the
		// menu after the text and one line of gap.
		int remain = _ch - _ty*2 - fh;
		int mrh = remain - cirh;
		// If the menu space holds no whole line, the gap line is given back; e.g. fh 12, remain 98
		// and 4 text lines give mrh 30, (30-20)/14 is 0, so cirh drops to 56 and mrh rises to 42,
		// which fits one line.
		if((mrh-20)/(fh + DEFAULT_FONT_IH) == 0){
			cirh -= fh;
			remain = _ch - _ty*2 - fh;
			mrh = remain - cirh;			
		}
	
		
		_menus.removeAllElements();
		_menus.addElement(MENU_STR[4]);
		_menus.addElement(MENU_STR[1]);
		_menus.addElement(MENU_STR[2]);	
		_menus.addElement(MENU_STR[5]);
		// The menu starts just below the text block, cirh pixels under the top margin.
		initMenuList(_cx,_cy + _ty + cirh,_cw,mrh,DEFAULT_FONT_IH);
		
	}
	
	/**
	 * Charge result screen: static text, then a menu to charge again, query the balance, open the
	 * detail query or return to the main menu.
	 */
	protected void pointZooeChargeResult(Graphics g)
	{
		
		drawBackground(g);
		drawButton(g,null,MENU_STR[10]);
		drawMutiLinesString(g,_strs1,_cx + _tx,_cy + _ty,DEFAULT_FONT_IH);
		drawMenuList(g,_menus,_menuCx,_menuCy,_menuFontIh,_menuCurItem,_menuStartLine,_menuPageLines);
		
		int key = _listener.getKeyStatus();
		switch(key){
			case 0:															//确定
				switch(_menuCurItem){
					case 0:													//继续充值
						initPointZooeChargeInput();
						switchStatus(POINT_ZOOE_CHARGE_INPUT,-1);
						break;
					case 1:													//查询余额
						switchStatus(POINT_ZOOE_CONNECTION,-1);
						_pointManager.openQueryComm();
						break;
					case 2:													//明细查询
						switchStatus(POINT_ZOOE_CONNECTION,POINT_ZOOE_DETAIL_QUERY_MENU);
						_pointManager.openQueryComm();
						break;
					case 3:													//点数专区
						initPointZooeMenu(_cx,_cy,_cw,_ch);
						switchStatus(POINT_ZOOE_MENU,-1);
						break;
				}
				break;
				
			case 1:															//返回上一级
				initPointZooeMenu(_cx,_cy,_cw,_ch);
				switchStatus(POINT_ZOOE_MENU,-1);
				break;
				
			case 2:															//向上选择
				if(_menuCurItem > 0)
					_menuCurItem --;
				if(_menuCurItem < _menuStartLine)
					_menuStartLine --;
				_listener.clearKeyStatus();
				break;
				
			case 3:															//向下选择
				if(_menuCurItem < _menus.size()-1)
					_menuCurItem ++;
				if(_menuCurItem >= _menuStartLine + _menuPageLines)
					_menuStartLine ++;
				_listener.clearKeyStatus();
				break;
		}		
	}
	
	/**
	 * Builds the balance result: one line with the balance or the failure text, then a three-item
	 * menu fitted below it as in the charge result, without the fallback that reclaims the gap
	 * line.
	 */
	protected void initPointZooeQueryResult(boolean querySuccessed,int curPoint,String info){
		StringBuffer sb = new StringBuffer();
		if(querySuccessed){
			sb.append("您当前的点数余额为");
			sb.append(curPoint);
			sb.append("点！");
		}else{
			sb.append(TIP_STR[7]);
			sb.append(info);
		}
		int fh = fontHeight();		

		splitString(sb.toString(),_cw-_tx*2,_strs1,true);
		
		int cirh = 0;
		cirh += _strs1.size() *(fh + DEFAULT_FONT_IH);
		cirh += fh;
		int remain = _ch - _ty*2 - fh;
		int mrh = remain - cirh;
	
		_menus.removeAllElements();
		_menus.addElement(MENU_STR[0]);
		_menus.addElement(MENU_STR[2]);
		_menus.addElement(MENU_STR[5]);

		initMenuList(_cx,_cy + _ty + cirh,_cw,mrh,DEFAULT_FONT_IH);
	}
	
	/**
	 * Menu indexes here map to charge, detail query and main menu; the confirm branches return at
	 * once after switching.
	 */
	protected void pointZooeQueryResult(Graphics g){
		drawBackground(g);
		drawButton(g,null,MENU_STR[10]);
		drawMutiLinesString(g,_strs1,_cx + _tx,_cy + _ty,DEFAULT_FONT_IH);
		drawMenuList(g,_menus,_menuCx,_menuCy,_menuFontIh,_menuCurItem,_menuStartLine,_menuPageLines);
		int key = _listener.getKeyStatus();
		switch(key){
			case 0:															//确定
				switch(_menuCurItem){
					case 0:													//帐户充值
						initPointZooeChargeInput();
						switchStatus(POINT_ZOOE_CHARGE_INPUT,-1);
						return;
					case 1:													//明细查询
						switchStatus(POINT_ZOOE_CONNECTION,POINT_ZOOE_DETAIL_QUERY_MENU);
						_pointManager.openQueryComm();
						return;
					case 2:													//点数专区
						initPointZooeMenu(_cx,_cy,_cw,_ch);
						switchStatus(POINT_ZOOE_MENU,-1);
						return;
				}
				break;
				
			case 1:															//返回上一级
				initPointZooeMenu(_cx,_cy,_cw,_ch);
				switchStatus(POINT_ZOOE_MENU,-1);
				break;
				
			case 2:															//向上选择
				if(_menuCurItem > 0)
					_menuCurItem --;
				if(_menuCurItem < _menuStartLine)
					_menuStartLine --;
				_listener.clearKeyStatus();
				break;
				
			case 3:															//向下选择
				if(_menuCurItem < _menus.size()-1)
					_menuCurItem ++;
				if(_menuCurItem >= _menuStartLine + _menuPageLines)
					_menuStartLine ++;
				_listener.clearKeyStatus();
				break;
		}	
	}
	
	/**
	 * Builds the detail query menu headed by the balance line or the failure text, with two items:
	 * charge records and consume records.
	 */
	protected void initPointZooeDetailQueryMenu(boolean querySuccessed,int curPoint,String info){
		// Stored even on failure, when the callbacks pass -1.
		_curPoint = curPoint;								//当前点数
		StringBuffer sb = new StringBuffer();		
		
		if(querySuccessed){
			sb.append("您当前的点数余额为");
			sb.append(curPoint);
			sb.append("点！");
		}else{
			sb.append(TIP_STR[7]);
			sb.append(info);
		}
		int fh = fontHeight();		
		
		splitString(sb.toString(),_cw-_tx*2,_strs1,true);
		
		int cirh = 0;
		cirh += _strs1.size() *(fh + DEFAULT_FONT_IH);
		cirh += fh;
		int remain = _ch - _ty*2 - fh;
		int mrh = remain - cirh;
	
		_menus.removeAllElements();
		_menus.addElement(MENU_STR[6]);
		_menus.addElement(MENU_STR[7]);
		initMenuList(_cx,_cy + _ty + cirh,_cw,mrh,DEFAULT_FONT_IH);
	}	
	
	/**
	 * Choosing an item sets the charge/consume flag before the form is laid out, since the layout
	 * picks its title from that flag.
	 */
	protected void pointZooeDetailQueryMenu(Graphics g){
		drawBackground(g);
		drawButton(g,null,MENU_STR[10]);
		drawMutiLinesString(g,_strs1,_cx + _tx,_cy + _ty,DEFAULT_FONT_IH);
		drawMenuList(g,_menus,_menuCx,_menuCy,_menuFontIh,_menuCurItem,_menuStartLine,_menuPageLines);
		int key = _listener.getKeyStatus();
		switch(key){
			case 0:															//确定
				switch(_menuCurItem){
					case 0:													//点数充值记录
						_detailQueryCharge = true;
						initPointZooeDetailQueryType();
						switchStatus(POINT_ZOOE_DETAIL_QUERY_DATE,-1);
					break;
					case 1:													//点数消费记录
						_detailQueryCharge = false;
						initPointZooeDetailQueryType(); 
						switchStatus(POINT_ZOOE_DETAIL_QUERY_DATE,-1);
						break;
				}
				// The form always opens with the first range, the first type and focus on the
				// range row.
				_detailQueryRangeId = 0;
				_detailQueryTypeId = 0;
				_detailQueryTop = 0;
				break;
				
			case 1:															//返回上一级
				initPointZooeMenu(_cx,_cy,_cw,_ch);
				switchStatus(POINT_ZOOE_MENU,-1);
				break;
				
			case 2:															//向上选择
				if(_menuCurItem > 0)
					_menuCurItem --;
				if(_menuCurItem < _menuStartLine)
					_menuStartLine --;
				_listener.clearKeyStatus();
				break;
				
			case 3:															//向下选择
				if(_menuCurItem < _menus.size()-1)
					_menuCurItem ++;
				if(_menuCurItem >= _menuStartLine + _menuPageLines)
					_menuStartLine ++;
				_listener.clearKeyStatus();
				break;
		}	
	}
	
	/**
	 * Lays out the range/type form: a title by record kind, then room for two rows and the query
	 * label inside the scrollable view.
	 */
	protected void initPointZooeDetailQueryType(){
		
		StringBuffer sb = new StringBuffer();

		if(_detailQueryCharge)
			sb.append(TIP_STR[5]);
		else
			sb.append(TIP_STR[6]);
		splitString(sb.toString(),_cw-_tx*2,_strs1,true);
		int fh = fontHeight();		
		int cirh = 0;
		cirh += _strs1.size() *(fh + DEFAULT_FONT_IH);
		cirh += fh;
		// Fixed allowance of six font heights for the two rows and the query label with their
		// gaps.
		cirh += fh * 4;
		cirh += fh * 2;
		_multiLineCx = _cx + _tx;
		_multiLineCy = _cy + _ty + 10;
		_multiLineCw = _cw - _tx*2;
		_multiLineCh = _ch - _ty*2 - fh - 20;
		
		_multiLineTopYPos = _multiLineCy;
		_multiLineRollH = fh;
		_multiLineTop = _multiLineCy - cirh + _multiLineCh;
		_multiLineBottom = _multiLineCy;
	}	
	//表单
	protected void pointZooeDetailQueryType(Graphics g){
		// Range/type form: draws the title, two selector rows and the query label, then handles
		// confirm, back, up/down focus and left/right selection.
		drawBackground(g);
		drawButton(g,null,MENU_STR[10]);
		if(_multiLineTopYPos < _multiLineBottom){
			drawTriangle(g,0,_multiLineCx + _multiLineCw/2,_multiLineCy - 10);
		}
		if(_multiLineTopYPos > _multiLineTop){
			drawTriangle(g,1,_multiLineCx + _multiLineCw/2,_multiLineCy + _multiLineCh + 5);
		}
		g.setClip(_multiLineCx,_multiLineCy,_multiLineCw,_multiLineCh);
		
		int top = drawMutiLinesString(g,_strs1,_multiLineCx,_multiLineTopYPos,DEFAULT_FONT_IH);
		
		// Row 0 is the range row and row 1 the type row; each flag says whether an arrow is drawn
		// on that side.
		boolean canMoveLeft1 = canMoveLeftItem(0);
		boolean canMoveRight1 = canMoveRightItem(0);
		boolean canMoveLeft2 = canMoveLeftItem(1);
		boolean canMoveRight2 = canMoveRightItem(1);
		// Both rows take their left edge from the type row's layout, so the two boxes line up.
		int minLeftBound;															//最小左下标
		if(_detailQueryCharge){
			minLeftBound = calcuDrawDateBoxLeftBound(_multiLineCx,_multiLineCw,TIP_STR[4],DETAIL_TYPE[0]);
			// Row spacing: one and a half font heights after the title, then one font height
			// between rows.
			top = drawDateBox(g,_multiLineCx,_multiLineCw,top + fontHeight()*3/2,TIP_STR[3],DETAIL_RANGE,_detailQueryRangeId,_detailQueryTop == 0,canMoveLeft1,canMoveRight1,minLeftBound);
			top = drawDateBox(g,_multiLineCx,_multiLineCw,top + fontHeight(),TIP_STR[4],DETAIL_TYPE[0],_detailQueryTypeId,_detailQueryTop == 1,canMoveLeft2,canMoveRight2,minLeftBound);
		}else{
			minLeftBound = calcuDrawDateBoxLeftBound(_multiLineCx,_multiLineCw,TIP_STR[4],DETAIL_TYPE[1]);
			top = drawDateBox(g,_multiLineCx,_multiLineCw,top + fontHeight()*3/2,TIP_STR[3],DETAIL_RANGE,_detailQueryRangeId,_detailQueryTop == 0,canMoveLeft1,canMoveRight1,minLeftBound);
			top = drawDateBox(g,_multiLineCx,_multiLineCw,top + fontHeight(),TIP_STR[4],DETAIL_TYPE[1],_detailQueryTypeId,_detailQueryTop == 1,canMoveLeft2,canMoveRight2,minLeftBound);
		}
		g.setClip(_multiLineCx,_multiLineCy,_multiLineCw,_multiLineCh);
		g.setColor(_buttonTextColor);
		g.drawString(MENU_STR[8],_multiLineCx + _multiLineCw/2,top + fontHeight(),Graphics.HCENTER | Graphics.TOP); 
		
		int key = _listener.getKeyStatus();
		switch(key){
			case 0:																		//查询明细记录，指定月时先输入年月
				// Only the specified-month range asks for a year and month first; the other ranges
				// query at once with the current system month.
				int range = Integer.parseInt(DETAIL_RANGE_ID[_detailQueryRangeId]);	
				if(range == 2){
					initPointZooeDetailInputDate();
					switchStatus(POINT_ZOOE_DETAIL_INPUT_DATE,-1);
				}
				else{
					switchStatus(POINT_ZOOE_CONNECTION,-1);				
					if(_detailQueryCharge)
						_pointManager.openDetailChargeComm(DETAIL_RANGE_ID[_detailQueryRangeId],DETAIL_TYPE_ID[0][_detailQueryTypeId],CMGPPointUI.this.getSystemYYYYMM());
					else
						_pointManager.openDetailConsumeComm(DETAIL_RANGE_ID[_detailQueryRangeId],DETAIL_TYPE_ID[1][_detailQueryTypeId],CMGPPointUI.this.getSystemYYYYMM());
				}
				break;
			case 1:															//返回上一级
				// Back rebuilds the detail menu as a success with the stored balance, without
				// contacting the server.
				initPointZooeDetailQueryMenu(true,_curPoint,null);
				switchStatus(POINT_ZOOE_DETAIL_QUERY_MENU,-1);
				break;
				
			case 2:															//向上选择
				if(_multiLineTopYPos < _multiLineBottom){
					_multiLineTopYPos += _multiLineRollH;					//滚动步长，每次移动一行
					if(_multiLineTopYPos > _multiLineBottom)	
						_multiLineTopYPos = _multiLineBottom;
				}
				// Up and down both scroll the view and move focus between the two rows, clamped to
				// rows 0 and 1.
				_detailQueryTop --;
				if(_detailQueryTop < 0)
					_detailQueryTop = 0;
				else{
					// A real focus change restarts the blink phase and the marquee, so the new row
					// starts steady with its text at offset 0.
					_ticks = 0;								//滚动时候光标闪烁计数复位
					_textboxcx = 0;
					_texttboxdir = 1;		
				}
				_listener.clearKeyStatus();
				break;
				
			case 3:															//向下选择
				if(_multiLineTopYPos > _multiLineTop){
					_multiLineTopYPos -= _multiLineRollH;
					if(_multiLineTopYPos < _multiLineTop)
						_multiLineTopYPos = _multiLineTop;	
				}
				_detailQueryTop ++;
				if(_detailQueryTop > 1)	
					_detailQueryTop = 1;
				else{
					_ticks = 0;								//滚动时候光标闪烁计数复位
					_textboxcx = 0;
					_texttboxdir = 1;		
				}
				_listener.clearKeyStatus();
				break;	
				
			// Left lowers the focused row's index, stopping at 0; the marquee resets only when the
			// index actually changed.
			case 4:															//向左选择
				if(_detailQueryTop == 0){
					_detailQueryRangeId --;
					if(_detailQueryRangeId < 0)
						_detailQueryRangeId = 0;
					else{
						_textboxcx = 0;
						_texttboxdir = 1;		
					}
				}
				else{
					_detailQueryTypeId --;
					int qt = _detailQueryCharge ? 0 : 1;
					if(_detailQueryTypeId < 0)
						_detailQueryTypeId = 0;
					else{
						_textboxcx = 0;
						_texttboxdir = 1;		
					}
				}
				_listener.clearKeyStatus();
				break;	
				
			// Right raises the index up to the last entry of DETAIL_RANGE or of the selected
			// DETAIL_TYPE row.
			case 5:															//向右选择
				if(_detailQueryTop == 0){
					_detailQueryRangeId ++;
					if(_detailQueryRangeId >= DETAIL_RANGE.length)
						_detailQueryRangeId = DETAIL_RANGE.length - 1;
					else{
						_textboxcx = 0;
						_texttboxdir = 1;		
					}
				}
				else{
					_detailQueryTypeId ++;
					int qt = _detailQueryCharge ? 0 : 1;
					if(_detailQueryTypeId >= DETAIL_TYPE[qt].length)
						_detailQueryTypeId = DETAIL_TYPE[qt].length - 1;
					else{
						_textboxcx = 0;
						_texttboxdir = 1;		
					}
				}
				_listener.clearKeyStatus();
				break;	
			
		}
	}	
	//-----------------------------------
	protected void initPointZooeDetailInputDate(){
		// Lays out the year/month input with the prompt in the view and starts from the current
		// year and month with the year selected.
		splitString(TIP_STR[8],_cw-_tx*2,_strs1,true);
		int fh = fontHeight();		
		int cirh = 0;
		cirh += _strs1.size() *(fh + DEFAULT_FONT_IH);
	
		_multiLineCx = _cx + _tx;
		_multiLineCy = _cy + _ty + 10;
		_multiLineCw = _cw - _tx*2;
		_multiLineCh = _ch - _ty*2 - fh - 20;
		
		_multiLineTopYPos = _multiLineCy;
		_multiLineRollH = fh;
		_multiLineTop = _multiLineCy - cirh + _multiLineCh;
		_multiLineBottom = _multiLineCy;
		
		// Calendar.MONTH is zero-based, hence the +1 to get 1..12.
		Calendar cal = Calendar.getInstance();
		int year = cal.get(cal.YEAR);
		int mouth = cal.get(cal.MONTH) + 1;
		_inputDateSelIndex =0;
		_inputDateYear = year;
		_inputDateMonth = mouth;
	}	
	
	/**
	 * Year/month input: confirm sends the detail query with the entered month; up and down change
	 * the selected field; left and right switch fields.
	 */
	protected void drawPointZooeDetailInputDate(Graphics g){
		drawBackground(g);
		drawButton(g,MENU_STR[9],MENU_STR[10]);
		
		g.setClip(_multiLineCx,_multiLineCy,_multiLineCw,_multiLineCh);
		drawMutiLinesString(g,_strs1,_multiLineCx,_multiLineTopYPos,DEFAULT_FONT_IH);
		drawInputDate(g,_multiLineCx + _multiLineCw/2,_multiLineCy + _multiLineCh/2,_inputDateYear,_inputDateMonth,_inputDateSelIndex);
		
		int key = _listener.getKeyStatus();
		switch(key){
			case 0:															//确定
				// The query month comes from the entered values via calcuYYYYMM, padded to two
				// digits.
				switchStatus(POINT_ZOOE_CONNECTION,-1);
				if(_detailQueryCharge)
					_pointManager.openDetailChargeComm(DETAIL_RANGE_ID[_detailQueryRangeId],DETAIL_TYPE_ID[0][_detailQueryTypeId],calcuYYYYMM(_inputDateYear,_inputDateMonth));
				else
					_pointManager.openDetailConsumeComm(DETAIL_RANGE_ID[_detailQueryRangeId],DETAIL_TYPE_ID[1][_detailQueryTypeId],calcuYYYYMM(_inputDateYear,_inputDateMonth));
				break;
			case 1:															//返回上一级
				// Back returns to the range/type form and lays it out again, so its scroll
				// position resets while the chosen range and type are kept.
				switchStatus(POINT_ZOOE_DETAIL_QUERY_DATE,-1);
				initPointZooeDetailQueryType();
				_listener.clearKeyStatus();
				break;
				
			case 2:															//向上选择
				// Month changes carry into the year: down from month 12 gives month 1 of the next
				// year, up from month 1 gives month 12 of the previous year; the year field has no
				// bounds.
				if(_inputDateSelIndex == 0){
					_inputDateYear --;
				}
				else {
					_inputDateMonth --;
					if(_inputDateMonth < 1){
						_inputDateYear --;
						_inputDateMonth = 12;
					}
				}
				_listener.clearKeyStatus();
				break;
				
			case 3:															//向下选择
				if(_inputDateSelIndex == 0){
					_inputDateYear ++;
				}
				else {
					_inputDateMonth ++;
					if(_inputDateMonth > 12){
						_inputDateYear ++;
						_inputDateMonth = 1;
					}
				}
				_listener.clearKeyStatus();
				break;	
			case 4:															//左右切换年月
			case 5:										
				// Adding one modulo 2 toggles between year and month, so both left and right act
				// the same.
				_inputDateSelIndex ++;
				_inputDateSelIndex %= 2;
				_listener.clearKeyStatus();
				break;									
		}
	}
	//-------------------------------------------------------
	
	protected void initPointZooeDetailQueryResult(boolean successed,Vector list,String info){
		// Builds the detail result text: a title, an empty separator line, then each returned
		// record wrapped and appended in order, or the failure text.
		if(_detailQueryCharge){
			splitString(TIP_STR[5],_cw-_tx*2,_strs1,true);
		}
		else{
			splitString(TIP_STR[6],_cw-_tx*2,_strs1,true);
		}
		_strs1.addElement("");
		if(successed){
			int size = list.size();
			for(int j = 0; j < size; j ++){
				String str = (String)list.elementAt(j);
				// Each record keeps its own line breaks after wrapping, because splitString
				// appends without clearing.
				splitString(str,_cw-_tx*2,_strs1,false);
			}
		}else{
			StringBuffer sb = new StringBuffer();
			sb.append(TIP_STR[7]);
			sb.append(info);	
			splitString(sb.toString(),_cw-_tx*2,_strs1,false);
		}

		int fh = fontHeight();		
		int cirh = 0;
		cirh += _strs1.size() *(fh + DEFAULT_FONT_IH);

		_multiLineCx = _cx + _tx;
		_multiLineCy = _cy + _ty + 10;
		_multiLineCw = _cw - _tx*2;
		_multiLineCh = _ch - _ty*2 - fh - 20;
		
		_multiLineTopYPos = _multiLineCy;
		_multiLineRollH = fh;
		_multiLineTop = _multiLineCy - cirh + _multiLineCh;
		_multiLineBottom = _multiLineCy;		
	}
	
	/**
	 * Detail result: a scroll-only view; back rebuilds the detail menu from the stored balance and
	 * other keys are ignored.
	 */
	protected void pointZooeDetailQueryResult(Graphics g){
		drawBackground(g);
		drawButton(g,null,MENU_STR[10]);
		if(_multiLineTopYPos < _multiLineBottom){
			drawTriangle(g,0,_multiLineCx + _multiLineCw/2,_multiLineCy - 10);
		}
		
		if(_multiLineTopYPos > _multiLineTop){
			drawTriangle(g,1,_multiLineCx + _multiLineCw/2,_multiLineCy + _multiLineCh + 5);
		}	
		
		g.setClip(_multiLineCx,_multiLineCy,_multiLineCw,_multiLineCh);
		
		drawMutiLinesString(g,_strs1,_multiLineCx,_multiLineTopYPos,DEFAULT_FONT_IH);
		
		int key = _listener.getKeyStatus();
		switch(key){
			case 1:															//返回上一级
				initPointZooeDetailQueryMenu(true,_curPoint,null);
				switchStatus(POINT_ZOOE_DETAIL_QUERY_MENU,-1);
				break;
				
			case 2:															//向上选择
				if(_multiLineTopYPos < _multiLineBottom){
					_multiLineTopYPos += _multiLineRollH;					//滚动步长，每次移动一行
					if(_multiLineTopYPos > _multiLineBottom)	
						_multiLineTopYPos = _multiLineBottom;
				}
				_listener.clearKeyStatus();
				break;
				
			case 3:															//向下选择
				if(_multiLineTopYPos > _multiLineTop){
					_multiLineTopYPos -= _multiLineRollH;
					if(_multiLineTopYPos < _multiLineTop)
						_multiLineTopYPos = _multiLineTop;	
				}
				_listener.clearKeyStatus();
				break;	
		}
	}
	
	/**
	 * Help text: three paragraphs wrapped and separated by empty lines; the content height
	 * includes one extra font height of slack below them.
	 */
	protected void initPointZooeHelp(){

		splitString(STR_HELP1,_cw-_tx*2,_strs1,true);
		_strs1.addElement("");
		splitString(STR_HELP2,_cw-_tx*2,_strs1,false);
		_strs1.addElement("");
		splitString(STR_HELP3,_cw-_tx*2,_strs1,false);

		int fh = fontHeight();		
		int h = 0;
		h = _strs1.size() *(fh + DEFAULT_FONT_IH);
		int cirh = h + fh;
		_multiLineCx = _cx + _tx;
		_multiLineCy = _cy + _ty + 10;
		_multiLineCw = _cw - _tx*2;
		_multiLineCh = _ch - _ty*2 - fh - 20;
		
		_multiLineTopYPos = _multiLineCy;
		_multiLineRollH = fh;
		_multiLineTop = _multiLineCy - cirh + _multiLineCh;
		_multiLineBottom = _multiLineCy;
		// The typed charge amount is cleared here as well, so the next charge input starts from 0.
		_chargeInputPoint = 0;
	}
		
	protected void pointZooeHelp(Graphics g){
		drawBackground(g);
		drawButton(g,null,MENU_STR[10]);
		if(_multiLineTopYPos < _multiLineBottom){
			drawTriangle(g,0,_multiLineCx + _multiLineCw/2,_multiLineCy - 10);
		}
		
		if(_multiLineTopYPos > _multiLineTop){
			drawTriangle(g,1,_multiLineCx + _multiLineCw/2,_multiLineCy + _multiLineCh + 5);
		}
		
		g.setClip(_multiLineCx,_multiLineCy,_multiLineCw,_multiLineCh);
		
		drawMutiLinesString(g,_strs1,_multiLineCx,_multiLineTopYPos,DEFAULT_FONT_IH);
		
		int key = _listener.getKeyStatus();
		switch(key){
			case 1:															//返回上一级
				initPointZooeMenu(_cx,_cy,_cw,_ch);
				switchStatus(POINT_ZOOE_MENU,-1);
				break;
				
			case 2:															//向上选择
				if(_multiLineTopYPos < _multiLineBottom){
					_multiLineTopYPos += _multiLineRollH;					//滚动步长，每次移动一行
					if(_multiLineTopYPos > _multiLineBottom)	
						_multiLineTopYPos = _multiLineBottom;
				}
				_listener.clearKeyStatus();
				break;
				
			case 3:															//向下选择
				if(_multiLineTopYPos > _multiLineTop){
					_multiLineTopYPos -= _multiLineRollH;
					if(_multiLineTopYPos < _multiLineTop)
						_multiLineTopYPos = _multiLineTop;	
				}
				_listener.clearKeyStatus();
				break;
				
		}
	}
	
	/**
	 * Builds the purchase result from the stored item name, count and cost plus the returned
	 * balance, with a menu to return to the main menu or to the game.
	 */
	protected void initPointZooeBoughtResult(boolean boughtSuccessed,int curPoint,String info){
		StringBuffer sb = new StringBuffer();
		if(boughtSuccessed){
			sb.append("恭喜您！您已成功购买");
			sb.append(_consumeThingName);
			sb.append("道具");
			sb.append(_consumeNum);
			sb.append("个，您消费了");
			sb.append(_consumePoint);
			sb.append("点点数，您当前的点数余额为");
			sb.append(curPoint);
			sb.append("点！");
		}else{
			sb.append(TIP_STR[7]);
			sb.append(info);
		}

		splitString(sb.toString(),_cw-_tx*2,_strs1,true);
		int fh = fontHeight();		
		int cirh = 0;
		cirh += _strs1.size() *(fh + DEFAULT_FONT_IH);
		cirh += fh;
		int remain = _ch - _ty*2 - fh;
		int mrh = remain - cirh;
	
		_menus.removeAllElements();
		_menus.addElement(MENU_STR[12]);
		_menus.addElement(MENU_STR[13]);

		initMenuList(_cx,_cy + _ty + cirh,_cw,mrh,DEFAULT_FONT_IH);	
	}
	
	/**
	 * Purchase result: only confirm and up/down are handled; the back key and other keys do
	 * nothing here.
	 */
	protected void pointZooeBoughtResult(Graphics g){
		drawBackground(g);
		drawMutiLinesString(g,_strs1,_cx + _tx,_cy + _ty,DEFAULT_FONT_IH);
		drawMenuList(g,_menus,_menuCx,_menuCy,_menuFontIh,_menuCurItem,_menuStartLine,_menuPageLines);
		int key = _listener.getKeyStatus();
		switch(key){
			case 0:															//确定
				switch(_menuCurItem){
					case 0:													//返回点数专区
						initPointZooeMenu(_cx,_cy,_cw,_ch);
						switchStatus(POINT_ZOOE_MENU,-1);
						return;
					case 1:													//返回游戏
						_listener.backToGame();
						_listener.clearKeyStatus();
						return;
				}
				break;
				
			case 2:															//向上选择
				if(_menuCurItem > 0)
					_menuCurItem --;
				if(_menuCurItem < _menuStartLine)
					_menuStartLine --;
				_listener.clearKeyStatus();
				break;
				
			case 3:															//向下选择
				if(_menuCurItem < _menus.size()-1)
					_menuCurItem ++;
				if(_menuCurItem >= _menuStartLine + _menuPageLines)
					_menuStartLine ++;
				_listener.clearKeyStatus();
				break;
		}	
	}
	
	/**
	 * Shown while a request is pending; it reads no keys, so only a manager callback moves the UI
	 * on.
	 */
	protected void pointZooeConnection(Graphics g){
		drawBackground(g);
		g.setColor(_displayTextColor);
		g.drawString(TIP_STR[2],_cx + _cw/2,_cy + _ch/2,Graphics.HCENTER | Graphics.BOTTOM);
	}	
	
	/**
	 * Central status change; it records where the user came from and what a pending query should
	 * open next.
	 */
	protected void switchStatus(int status,int nextstatus){
		// Leaving the connection screen does not overwrite _prestatus, so it keeps the screen
		// shown before the request.
		if(this._status != POINT_ZOOE_CONNECTION)
			_prestatus = _status;
		_status = status;
		_nextstatus = nextstatus;
		// Clears the key that caused the switch so the next screen does not act on it in its first
		// frame.
		_listener.clearKeyStatus();
	}
	
	/**
	 * Also resets the clip to the whole area, undoing any narrower clip left by the previous
	 * frame's scroll view.
	 */
	protected void drawBackground(Graphics g){
		g.setColor(_backgroundColor);
		g.setClip(_cx,_cy,_cw,_ch);
		g.fillRect(_cx,_cy,_cw,_ch);															//画背景
	}
	
	/**
	 * Fits the current _menus into the given box and restarts selection at the top.
	 */
	protected void initMenuList(int cx,int cy,int cw,int ch,int ih){
		_menuCurItem = 0;
		_menuStartLine = 0;
		_menuCx = cx + cw/2;
	
		// 20 px is kept for the arrows; e.g. ch 200, font 12 and ih 2 give 180/14 = 12 lines,
		// capped to 4 items, and the block is centred at cy + 100 - 28.
		int pageLines = (ch - 20)/(fontHeight() + ih);										//计算页面最多的行数
		if(pageLines > _menus.size())
			pageLines = _menus.size();
		_menuCy = cy + ch/2 - (pageLines * (fontHeight() + ih))/2;							//计算偏移居中移动
		_menuCw = cw;
		_menuCh = pageLines * (fontHeight() + ih);
		_menuPageLines =pageLines;
		_menuFontIh = ih;
	}
	
	/**
	 * Draws pageLines items from startLine centred at centx, highlighting the selected one, and
	 * arrows when items lie above or below the window.
	 */
	protected void drawMenuList(Graphics g,Vector menus,int centx,int y,int ih,int curItem,int startLine,int pageLines){
		for(int j = 0; j < pageLines; j ++){			
			g.setColor((j+startLine == curItem) ? _menuItemSelectColor : _menuItemColor);
			g.drawString((String)menus.elementAt(startLine + j),centx,y + (fontHeight() + ih ) * j,Graphics.HCENTER | Graphics.TOP);
		}
		if(canMoveUpMenuItem()){
			drawTriangle(g,0,centx,y - 10);
		}
		if(canMoveDownMenuItem()){
			drawTriangle(g,1,centx,y + ( fontHeight() + ih ) * pageLines + 5);
		}	
	}
	
	/**
	 * Left and right soft-key labels sit 2 px inside the bottom corners; a null label is skipped.
	 */
	protected void drawButton(Graphics g,String left,String right){
		g.setColor(_buttonTextColor);
		if(left != null){
			g.drawString(left,_cx + 2,_cy + _ch -2 ,Graphics.LEFT | Graphics.BOTTOM);
		}
		if(right != null){
			g.drawString(right,_cx + _cw - 2,_cy + _ch -2 ,Graphics.RIGHT | Graphics.BOTTOM);
		}
	}
	
	/**
	 * Draws a 5-row arrow apexed at (x, y): shape 0 up, 1 down, 2 left, 3 right, each row one
	 * line.
	 */
	protected void drawTriangle(Graphics g,int shape,int x,int y){
		g.setColor(_arrowColor);
		switch(shape){
			case 0:		//向上箭头
				// Row j spans x-j to x+j, so the up arrow widens to 9 px at its base; the down
				// arrow runs the same rows in reverse.
				for(int j = 0; j < MENU_TRIANGLE_WH ; j ++)
					g.drawLine(x - j ,y + j,x + j,y + j);
				break;
			case 1:		//向下箭头
				for(int j = 0; j < MENU_TRIANGLE_WH ; j ++)
					g.drawLine(x - (MENU_TRIANGLE_WH-1 - j),y + j,x + (MENU_TRIANGLE_WH-1 - j),y + j);
				break;
			case 2:		//向左箭头
				for(int j = 0; j < MENU_TRIANGLE_WH ; j ++)
					g.drawLine(x + j ,y - j,x + j,y + j);
				break;
			case 3:		//向右箭头
				for(int j = 0; j < MENU_TRIANGLE_WH ; j ++)
					g.drawLine(x + j,y - (MENU_TRIANGLE_WH-1 - j) ,x + j,y + (MENU_TRIANGLE_WH-1 - j));
				break;
		}
	}
	
	/**
	 * Draws the lines top-down with spacing fontHeight+ih and returns the y just below the last
	 * line, so callers can stack content after it.
	 */
	protected int drawMutiLinesString(Graphics g,Vector vec,int cx,int cy,int ih){
		int lines = vec.size();
		g.setColor(_displayTextColor);
		for(int j = 0; j < lines; j ++){
			g.drawString((String)vec.elementAt(j),cx,cy + (fontHeight() + ih)*j,Graphics.LEFT | Graphics.TOP);
		}
		return cy + (fontHeight() + ih)*lines;
	}
	
	/**
	 * Draws the value right-aligned 2 px inside a box; the return is the y below the box.
	 */
	protected int drawTextBox(Graphics g,int centx,int y,int w,int h,String str){
		g.setColor(_textboxColor);
		g.drawRect(centx - w/2,y,w,h);
		g.setColor(_menuItemColor);
		g.drawString(str,centx + w/2 - 2,y + h/2 - fontHeight()/2,Graphics.RIGHT | Graphics.TOP);
		g.setColor(_textboxColor);
		
		// The underline under the text shows when _ticks % 8 is 4 to 7, giving a blinking cursor.
		if(_ticks % 8 > 3){
			int r = centx + w/2 - 2;
			int l = r - stringWidth(str);
			int t = y + h/2 + fontHeight()/2;
			g.drawLine(l,t,r,t);
		}
		
		return y+h;
	}
	
	/**
	 * Draws "year 年 month 月" around centx: the year ends just left of the year mark, the month
	 * starts at centx, and a blinking underline marks the selected field.
	 */
	protected void drawInputDate(Graphics g,int centx,int y,int inputDateYear,int inputDateMonth,int inputDateCurSel){
		
		String strYear = String.valueOf(inputDateYear);
		StringBuffer sb = new StringBuffer();
		// Months below 10 get a leading zero, e.g. 3 becomes "03".
		if(inputDateMonth <= 9)
			sb.append(0);
		sb.append(inputDateMonth);	
		String strMonth = sb.toString();
		int yearw = stringWidth(strYear);
		int monthw = stringWidth(strMonth);
		int yearfwidth = stringWidth("年");
		
		g.setColor(_displayTextColor);
		g.drawString(strYear,centx - yearw - yearfwidth,y,Graphics.LEFT | Graphics.TOP);
		g.setColor(_textboxColor);
		g.drawString("年",centx - yearfwidth,y,Graphics.LEFT | Graphics.TOP);
		g.setColor(_displayTextColor);
		g.drawString(strMonth,centx,y,Graphics.LEFT | Graphics.TOP);
		g.setColor(_textboxColor);
		g.drawString("月",centx + monthw,y,Graphics.LEFT | Graphics.TOP);
		if(_ticks % 8 > 3){
			g.setColor(_displayTextColor);
			if(inputDateCurSel == 0){
				g.drawLine(centx - yearw - yearfwidth,y + fontHeight() + 2,centx - yearfwidth,y + fontHeight() + 2);
			}
			else{
				g.drawLine(centx,y + fontHeight() + 2,centx + monthw,y + fontHeight() + 2);
			}
		}
	}
	
	/**
	 * Gives the left x of a row made of the label, a 15 px gap and the widest item, centred in cw;
	 * if it is too wide the item width shrinks so the row exactly fills cw.
	 */
	protected int calcuDrawDateBoxLeftBound(int cx,int cw,String label,String[] itemStr){
		int wal = 0;
		int war = 0;
		int w1 = stringWidth(label);
		int j = 0;
		for(j = 0; j < itemStr.length; j ++){
			wal = stringWidth(itemStr[j]);
			if(wal > war)
				war = wal;
		}
		int w2 = war;
		int w = w1 + w2 + 15;
		if(w > cw)
			w2 = cw - w1 - 15;
		w = w1 + w2 + 15;
		int cx1 = cx + (cw - w)/2;
		return cx1;
	}
	
	/**
	 * Draws one selector row: label, a framed box for the selected item, side arrows, and the item
	 * text, scrolling as a marquee when it is too wide. Returns the y below the row.
	 */
	protected int drawDateBox(Graphics g,int cx,int cw,int y,String label,String[] itemStr,int sel,boolean underLine,boolean left,boolean right,int minLeftBound){
		int wal = 0;
		int war = 0;
		g.setClip(_multiLineCx,_multiLineCy,_multiLineCw,_multiLineCh);
		int w1 = stringWidth(label);
		int j = 0;
		for(j = 0; j < itemStr.length; j ++){
			wal = stringWidth(itemStr[j]);
			if(wal > war)
				war = wal;
		}
		int w2 = war + 2;
		int w = w1 + w2 + 15;
		if(w > cw)
			w2 = cw - w1 - 15;
		w = w1 + w2 + 15;
		int cx1 = cx + (cw - w)/2;
		// The box starts 7 px after the label, leaving room for the left arrow drawn at cx2-7.
		int cx2 = cx1 + w1 + 7;
		// Rows that would start right of minLeftBound are moved left to it, so every row's label
		// begins at the same x.
		if(cx1 > minLeftBound){
			int c = cx1-minLeftBound;
			cx1 -= c;
			cx2 -= c;
		}
		int ih = fontHeight() + 2;
		g.drawString(label,cx1,y,Graphics.LEFT | Graphics.TOP);
		// On the focused row the frame blinks (drawn when _ticks % 8 is below 4); on other rows it
		// is always drawn.
		if((!underLine) || _ticks % 8 < 4){
			g.setColor(_textboxColor);
			g.drawRect(cx2,y,w2,ih);
		}
		if(left){
			drawTriangle(g,2,cx2 - 7,y + ih/2 -MENU_TRIANGLE_WH/2 +2);
		}
		
		if(right){
			drawTriangle(g,3,cx2 + w2 + 2 + 1,y + ih/2 -MENU_TRIANGLE_WH/2 +2);
		}
		
		g.setColor(_displayTextColor);
		int wh = stringWidth(itemStr[sel]);
		// The text is clipped to the box interior intersected with the current clip;
		// Graphics.setClip replaces the clip, so the intersection is done by hand.
		if(wh > w2){
			int clx = g.getClipX();
			int cly = g.getClipY();
			int clw = g.getClipWidth();
			int clh = g.getClipHeight();
			int rlx = cx2 + 2;
			int rly = y;
			int rlw = w2 - 4;
			int rlh = ih;
			if(rlx < clx)
				rlx = clx;
			if(rlx > clx + clw)
				rlx = clx + clw;
			if(rly <cly)
				rly = cly;
			if(rly > cly + clh)
				rly = cly + clh;
			if(rlx + rlw > clx +clw)
				rlw = clx + clw - rlx;
			if(rly + rlh > cly + clh)
				rlh = cly + clh - rly;
			
			g.setClip(rlx,rly,rlw,rlh);
			g.drawString(itemStr[sel],cx2+1 - _textboxcx,y+ih/2 - fontHeight()/2 + 1,Graphics.LEFT | Graphics.TOP);	
			// Only the focused row scrolls: the offset grows by 1 per frame until it passes wh -
			// w2, then falls back until below 0, bouncing the text inside the box.
			if(underLine){
				if(_texttboxdir == 1){
					if(_textboxcx >  wh - w2){
						_texttboxdir = 0;
					}
					else
						_textboxcx ++;
				}
				else{
					if(_textboxcx < 0){
						_texttboxdir = 1;
					}
					else{
						_textboxcx --;
					}
				}
			}
		}
		else{
			// Text that fits is right-aligned 1 px inside the box.
			g.drawString(itemStr[sel],cx2+w2-1,y+ih/2 - fontHeight()/2 + 1,Graphics.RIGHT | Graphics.TOP);	
		}
		
		return y+ih;
	}
	
	/**
	 * True while items remain below the visible window.
	 */
	private boolean canMoveDownMenuItem(){
		return _menuStartLine + _menuPageLines < _menus.size();
	}
	
	private boolean canMoveUpMenuItem(){
		return _menuStartLine > 0;
	}
	
	/**
	 * Left/right availability for row 0 (range) or any other row (type), used for the arrows only;
	 * the key handler clamps separately.
	 */
	private boolean canMoveLeftItem(int top){
		if(top == 0)
			return _detailQueryRangeId > 0;
		else
			return _detailQueryTypeId > 0;
	}
	
	private boolean canMoveRightItem(int top){
		if(top == 0)
			return _detailQueryRangeId < DETAIL_RANGE.length - 1;
		else{
			int qt = _detailQueryCharge ? 0 : 1;
			return _detailQueryTypeId < DETAIL_TYPE[qt].length -1;
		}
	}
	
	/**
	 * Wraps text greedily by measured width, one character at a time; emptyList chooses between
	 * replacing the vector's lines and appending to them.
	 */
	private void splitString(String text,int width,Vector vec,boolean emptyList){
		if(emptyList)
			vec.removeAllElements();

		int len = text.length();
		
		int j = 1;
		int last = 0;
		// Each prefix from last to j is measured; when it exceeds width, the part without the last
		// character is emitted and the next line starts at that character. E.g. width 20 and 6 px
		// chars turn "abcdefg" into "abc", "def", "g".
		while(j <= len){
			int r = stringWidth(text.substring(last,j));
			if(r > width){
				vec.addElement(text.substring(last,j-1));
				last = j-1;
			}
			j++;
		}
		
		// After the loop j is len+1, so the remainder from last, possibly empty, is always added
		// as the final line.
		if(j >last)
			vec.addElement(text.substring(last));
	}
	
	/**
	 * 0xRRGGBB colours used until setPalette replaces them.
	 */
	protected void setDefaultPalette(){
		_buttonTextColor = 0xCEB31A;
		_displayTextColor = 0xE5FFFF;
		_backgroundColor = 0x0062B5;
		_textboxColor = 0x00C7FF;
		_arrowColor = 0xFFFF00;
		_menuItemSelectColor = 0xF2C900;
		_menuItemColor = 0xFFFFB3;
	}
	
	protected int fontHeight(){
		return _font.getHeight();
	}
	
	protected int stringWidth(String sub){
		return _font.stringWidth(sub);
	}
	/**
	 * Formats the year followed by a two-digit month, e.g. month 7 gives the year then "07".
	 */
	private String calcuYYYYMM(int year,int month){
		StringBuffer sb = new StringBuffer();
		sb.append(year);
		if(month <= 9)
			sb.append(0);
		sb.append(month);	
		
		return sb.toString();
	}
	/**
	 * Same format from the system clock, adding 1 because Calendar.MONTH counts from 0.
	 */
	private String getSystemYYYYMM(){
		Calendar cal = Calendar.getInstance();
		int syear = cal.get(cal.YEAR);
		int smonth = cal.get(cal.MONTH);	
		
		StringBuffer sb = new StringBuffer();
		sb.append(syear);
		if(smonth + 1 <= 9)
			sb.append(0);
		sb.append(smonth+1);	
		
		return sb.toString();
	}


	/*
		处理后台返回
	*/
	public void pointFeeChargeSuccessed(int pointNumber) {
		// Charge results replace the screen with the result layout whether or not the UI is still
		// on the connection screen.
		this.initPointZooeChargeResult(true,pointNumber,null);
		switchStatus(POINT_ZOOE_CHARGE_RESULT,-1);
	}
	public void pointFeeChargeFailed(int status, String info) {
		this.initPointZooeChargeResult(false,-1,info);
		switchStatus(POINT_ZOOE_CHARGE_RESULT,-1);
	}
	
	/**
	 * With _nextstatus -1 the balance goes to the balance screen; with the detail menu value it
	 * heads that menu; any other value leaves the UI as it is.
	 */
	public void pointFeeQuerySuccessed(int pointNumber) {
		if(this._nextstatus == -1){
			this.initPointZooeQueryResult(true,pointNumber,null);
			switchStatus(POINT_ZOOE_QUERY_RESULT,-1);
		}
		else if(this._nextstatus == POINT_ZOOE_DETAIL_QUERY_MENU){
			this.initPointZooeDetailQueryMenu(true,pointNumber,null);
			switchStatus(POINT_ZOOE_DETAIL_QUERY_MENU,-1);
		}
	}
	public void pointFeeQueryFailed(int status, String info) {
		// Failures follow the same routing, passing -1 as the balance.
		if(this._nextstatus == -1){
			this.initPointZooeQueryResult(false,-1,info);
			switchStatus(POINT_ZOOE_QUERY_RESULT,-1);
		}
		else if(this._nextstatus == POINT_ZOOE_DETAIL_QUERY_MENU){
			this.initPointZooeDetailQueryMenu(false,-1,info);
			switchStatus(POINT_ZOOE_DETAIL_QUERY_MENU,-1);
		}
	}
	public void pointFeeBuySuccessed(int pointNumber) {
		// The game listener is told the purchase outcome before the result screen is built.
		_listener.boughtThingSuccessed();
		this.initPointZooeBoughtResult(true,pointNumber,null);
		switchStatus(POINT_ZOOE_BOUGHT_RESULT,-1);
	}
	public void pointFeeBuyFailed(int status, String info) {
		_listener.boughtThingFailed();
		this.initPointZooeBoughtResult(false,-1,info);
		switchStatus(POINT_ZOOE_BOUGHT_RESULT,-1);
	}
	
	public void pointFeeQueryDetailChargeSuccessed(Vector list) {
		// Charge and consume detail callbacks share one layout; the title comes from
		// _detailQueryCharge, which the form set before the request.
		this.initPointZooeDetailQueryResult(true,list,null);
		switchStatus(POINT_ZOOE_DETAIL_QUERY_RESULT,-1);
	}
	public void pointFeeQueryDetailChargeFailed(int status, String info) {
		this.initPointZooeDetailQueryResult(false,null,info);
		switchStatus(POINT_ZOOE_DETAIL_QUERY_RESULT,-1);
	}	
	
	public void pointFeeQueryDetailConsumeSuccessed(Vector list) {
		this.initPointZooeDetailQueryResult(true,list,null);
		switchStatus(POINT_ZOOE_DETAIL_QUERY_RESULT,-1);
	}
	public void pointFeeQueryDetailConsumeFailed(int status, String info) {
		this.initPointZooeDetailQueryResult(false,null,info);
		switchStatus(POINT_ZOOE_DETAIL_QUERY_RESULT,-1);
	}	
	
	public void pointFeeReceiveContent(int status, String info) {
		// Only logs the status and info to standard output; the UI state does not change.
		System.out.println("status: " + status + " info: " + info);
	}
	
}
