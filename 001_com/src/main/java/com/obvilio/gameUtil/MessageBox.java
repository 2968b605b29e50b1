/*
 * Drives one reusable message box on a 320x240 screen. An init method picks a style: dialog,
 * question, buy menu, paged or single-line text, timed banners, level-up or victory summaries,
 * poems, or a two-value table. It lays out that style's text and, for most styles, clears the
 * pending key. The caller then invokes draw once per frame to paint the style; most styles then
 * read and clear GameMainLogic's current key, while victory and level-up close themselves after a
 * frame count. Every close goes through finishShowHandler, which disposes the text and passes the
 * answer index to the MessageBoxHandler bound by getInstance.
 */
package com.obvilio.gameUtil;

import com.obvilio.effect.FireFly;
import com.obvilio.engine.Animation;
import com.obvilio.engine.SptSet;
import com.obvilio.game.GameMainLogic;
import com.obvilio.game.GameParameter;
import com.obvilio.other.EquipInterface;
import com.obvilio.util.Function;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Only one instance exists; the private constructor precomputes the dialog, single-page and
 * level-up layouts once, and each style's init overwrites only the fields that style reads.
 */
public class MessageBox {

    /**
     * Receiver of the close callback; rebound on every getInstance call and set to null by
     * dispose.
     */
    private MessageBoxHandler _handler;

    /**
     * Selects both the painter and the key handler used by draw; it is not reset by dispose.
     */
    private int _style;
    public static final int C_STYLE_DIALOG = 0;
    public static final int C_STYLE_MULTIROW = 1;
    public static final int C_STYLE_SINGLE_PAGE = 2;
    public static final int C_STYLE_QUESTION = 3;
    public static final int C_STYLE_SUCCEED = 4;
    public static final int C_STYLE_BUY = 5;
    public static final int C_STYLE_SINGLE_SCROLL = 6;
    public static final int C_STYLE_VICTORY = 7;
    public static final int C_STYLE_LEVEL_UP = 9;  //升级讯息
    public static final int C_STYLE_NEW_MULTIROW = 10;

    
    /**
     * menu box's background
     */
    private int _menuBKX;
    private int _menuBKY;

    /**
     * answer
     */
    private int _answerInx;
    /**
     * The question and buy styles copy their entries into a fixed array, so more than five entries
     * would overflow it.
     */
    private static final int C_MAX_QUESTION_NUM = 5;
    private String[] _question = new String[C_MAX_QUESTION_NUM];
    /**
     * Number of wrapped screen lines each question entry needs, filled by formatQuestion and used
     * for both text and cursor placement.
     */
    private int[] _questionLineNum = new int[C_MAX_QUESTION_NUM];
    /**
     * Exclusive upper bound for the cursor: question style uses entries minus one (entry 0 is the
     * prompt), buy style uses the full entry count.
     */
    private int _answerNum;
    private int _questionValidNum;

    /**
     * question
     */
    private int _questionFrameX;
    private int _questionFrameY;
    private int _questionFrameW;
    private int _questionFrameH;
    private int _questionContentX;
    private int _questionContentY;
    private int _questionLineSpace;
    private int _questionWordNumInLine;

    public static final int C_QUESTION_POSITION_TOP = 0;
    public static final int C_QUESTION_POSITION_MIDDLE = 1;
    public static final int C_QUESTION_POSITION_BOTTOM = 2;
    
    /**
     * single page
     */
    private String _singlePageContext;
    private int _singlePageFrameX;
    private int _singlePageFrameY;
    private int _singlePageFrameW;
    private int _singlePageFrameH;
    private int _singlePageInfoX;
    private int _singlePageInfoY;
    private int _singleBKX;
    private int _singleBKY;
    private int _singlePageWordNumInLine;
    private int _singlePageLineNum;
    /**
     * Frames left before a timed single-scroll message closes; only counts down when
     * _isPressKeyDis is false.
     */
    private int _stayTime=0;
    
    /**
     * True when the single-scroll message waits for the confirm key instead of a timer.
     */
    private boolean _isPressKeyDis=false;

    /**
     * victory
     */
    private int _time1;
    private int _time2;
    private int _time3;
    private int _time4;
    private int _time5;
    
    private static final int TIME=15;
    private static final int TIMESPACE=3;
    /**
     * Per-entry victory countdown; an entry is drawn while this stays above zero after its delay
     * has passed.
     */
    private int []_time;
    /**
     * Per-entry frame counter that delays each victory entry by its on-screen index times
     * TIMESPACE.
     */
    private int []_timeSpace;
    /**
     * Frame count after which the victory or level-up style closes itself; compared against
     * _breakPoint.
     */
    private int _breakTime;
    private int _breakPoint;
    /**
     * Frames elapsed on the first victory page; once it passes _nextPageTime the second page
     * replaces the first.
     */
    private int _nextPagePoint;
    private int _nextPageTime;
    /**
     * Index of the first victory entry on the second page, or 0 when there is only one page.
     */
    private int _nextPageIndex;
    /**
     * Animation action drawn behind each victory entry, one per entry.
     */
    private int _action[];
    
    private int _tempTime;
    private String _money;
    private String _exp;
    private String[] _thing;
    private String[] _levelUpInfo;
    private int _paintVictoryState;
    private int _index;
    
    private int _singleScrollAction;
    /**
     * multi row
     */
    private static final int C_MAX_MULTI_ROW_NUM = 30;
    /**
     * Holds wrapped rows, not original strings; all input lines together may produce at most 30
     * rows.
     */
    private String[] _multiRowContext = new String[C_MAX_MULTI_ROW_NUM];
    private int _multiRowNum;
    private int _multiRowPage;
    private int _multiRowPageNum;
    private int _multiRowFrameX;
    private int _multiRowFrameY;
    private int _multiRowFrameW;
    private int _multiRowFrameH;
    private int _multiRowWordNumInLine;
    private int _multiRowNumInPage;
    private int _multiRowSpace;
    private int _multiRowStartY;
    private boolean _isHaveTitle;

    
    //升级人物讯息

    private String[] _roleLevelUpOldInfo = new String[4];
    private String[] _roleLevelUpNewInfo = new String[4];

    private String _roleLevelUpName;
    private String _roleLevelUpNewSkill;

    /**
     * the item inx of role name and new skill in level up info
     */
    private static final int LEVEL_UP_ROLE_NAME = 0;
    private static final int LEVEL_UP_NEW_SKILL = 9;

    private int _levelUpRoleNameX;
    private int _levelUpRoleNameY;
    private int _levelUpItemNameStartX;
    private int _levelUpOldItemStartX;
    private int _levelUpNewItemStartX;
    private int _levelUpItemSeparatorStartX;

    private int _levelUpItemStartY;
    private int _levelUpItemSpace;
    private int _equipColor[];
    private int _multiInfoStartX;

    /**
     * dialog
     */
    private int _dialogHeadInx;
    private int _expression;
    
    private static final int C_MAX_DIALOG_PAGE_NUM = 20;
    /**
     * Dialog text split into pages of at most _dialogWordNumInLine times _dialogLineNum
     * characters, up to 20 pages.
     */
    private String[] _dialogContext = new String[C_MAX_DIALOG_PAGE_NUM];
    private int _dialogPageNum;
    private int _dialogPage;
    /**
     * Number of characters revealed so far on the current page; grows by one per frame and faster
     * while confirm is pressed.
     */
    private int _dialogWordOffset;

    //合并显示速度/加速按键
    private static final int C_DIALOG_SHOW_WORD_SPEED = 1;
    private static final int C_DIALOG_SHOW_WORD_ACC_SPEED = 5;

    /**
     * Set from the return value of the last content draw, so page turning depends on the painter
     * running before the key handler in the same frame.
     */
    private boolean _isCurrentPageFinish;

    private int _dialogFrameX;
    private int _dialogFrameY;
    private int _dialogFrameW;
    private int _dialogFrameH;
    private int _dialogWordNumInLine;
    private int _dialogX;
    private int _dialogY;
    private int _headX;
    private int _dialogLineNum;
    /**
     * Speaker layout: 2 puts the head on the left and the name left-aligned, 4 puts the head on
     * the right and the name right-aligned.
     */
    private int dialog_frame_index;

    private String _name;
    private int _dialogNameX;
    private int _dialogNameY;
    private int _dialogNameW;
    private int _dialogNameH;

    private int _keyFlag;

    private boolean _sheltKeyFlag; //屏蔽按键标志

    private static MessageBox _instance;

    public static final int C_STYLE_POEMS = 8;

    private int[][] _poemIds;
    private String[] _poems;
    private boolean _isPoemsFinish;
    /**
     * Frame counter for the column-by-column poem reveal; each column takes 35 frames.
     */
    private int _PoemsCount;
    private int _startX;
    private int _startY;
    /**
     * 0 for text poems split from a string, 1 for poems given as sprite id arrays.
     */
    private int _wordStyle;

    private FireFly _fireFly;

    private int[] _newMultRowItem1Info;
    private int[] _newMultRowItem2Info;
    private int _newMultRowItemSeparatorStartX;
    private int _newMultRowItemStartY;
    private int _newMultRowItemNameStartX;
    private int _newMultRowItem1StartX;
    private int _newMultRowItem2StartX;
    private int _newMultRowItemSpace;
    private String[] _newMultRowItemNameInfo;

    private int[] _color;
    
    public final int getStyle() {
        return _style;
    }

    //重要！
    public final void draw(Graphics g) {

        switch (_style) {
        case C_STYLE_DIALOG:
            paintForDialogStyle(g);
            keyRespondForDialogStyle();
            break;
        case C_STYLE_MULTIROW:
            paintForMultiRowStyle(g);
            keyRespondForMultiRowStyle();
            
            break;
        case C_STYLE_NEW_MULTIROW:
            paintNewMultRowInfo(g);
            keyRespondForNewMultiRowStyle();
            break;	
        case C_STYLE_SINGLE_SCROLL:
            paintForSingleScrollStyle(g);
            keyRespondForSingleScrollStyle();
            break;
        case C_STYLE_SINGLE_PAGE:
            paintForSinglePageStyle(g);
            keyRespondForSinglePageStyle();
            break;
        case C_STYLE_QUESTION:
            paintForQuestionStyle(g);
            keyRespondForQuestionStyle();
            break;
        case C_STYLE_SUCCEED:
            paintForSucceedStyle(g);
            keyRespondForSinglePageStyle();
            break;
        case C_STYLE_BUY:
            paintForBuyStyle(g);
            keyRespondForBuyStyle();
            break;
        case C_STYLE_VICTORY:
            paintForVictoryStyle(g);
            break;
        case C_STYLE_POEMS:
                paintForPoemsStyle(g);
                keyRespondForPoemsStyle();
            break;
        case C_STYLE_LEVEL_UP:
            paintLevelUpInfoInfo(g);
            break;

        }
       
    }

    /**
     * The handler is copied before dispose because dispose sets _handler to null; the callback
     * then receives _answerInx, which dispose does not reset.
     */
    private final void finishShowHandler() {
        MessageBoxHandler handler_tmp = _handler;
        dispose();
        handler_tmp.finishHandle(_answerInx);
    }

    /**
     * Drops text references so the singleton does not keep old strings alive; layout fields,
     * _style and _answerInx remain until the next init.
     */
    public final void dispose() {
        _handler = null;
        _singlePageContext = null;
        _poemIds=null;
        _poems=null;
        int i;
        for (i = 0; i < C_MAX_DIALOG_PAGE_NUM; i++) {
            _dialogContext[i] = null;
        }

        for (i = 0; i < C_MAX_MULTI_ROW_NUM; i++) {
            _multiRowContext[i] = null;
        }

        for (i = 0; i < C_MAX_QUESTION_NUM; i++) {
            _question[i] = null;
        }
    }

    /**
     * Resets the clip to the full screen and sets a default text color before styles that draw
     * several layers.
     */
    private final void setEnvironment(Graphics g) {
        g.setColor(16645629);
        g.setClip(0, 0, 320, 240);
    }

    //重要！清除按键
    private final void clearKey() {
        GameMainLogic.getInstance().resetCurKey();
    }

    public final void initQuestionStyle(String[] question, int questionPos) {
        initQusetion(question, questionPos);
    }

    public final void initQuestionStyle(String[] question) {
        initQusetion(question, C_QUESTION_POSITION_BOTTOM);
    }

    /**
     * Entry 0 is the prompt and the rest are answers, so with four entries the cursor can select
     * answers 0 to 2. The caller's array is copied into the fixed five-slot buffer.
     */
    private final void initQusetion(String[] question, int questionPos) {
        _style = C_STYLE_QUESTION;
        _answerInx = 0;
        _questionValidNum = question.length;
        _answerNum = _questionValidNum - 1;
        System.arraycopy(question, 0, _question, 0, question.length);
        formatQuestion(questionPos);
        Function.initAlphaArray(3550053, 64);
        clearKey();
    }


    /**
     * Each entry is wrapped to (320 - 24) / C_WORD_W characters per line and its line count is
     * rounded up. For example, a width of 23 and a 50-character entry give 50/23 = 2 plus a
     * remainder, so 3 lines. The frame height is all lines times the line spacing plus twice the
     * frame thickness, and the content starts one thickness below the frame top.
     */
    private final void formatQuestion(int position) {
        _questionWordNumInLine = (320 - (12 << 1)) /
            Function.C_WORD_W;   //每行字数
        _questionContentX = 25;  //起始X坐标
        _questionLineSpace = Function.C_WORD_H;   //行距

        int i;
        for (i = 0; i < _questionValidNum; i++) { //每句话的行数

        		_questionLineNum[i] = _question[i].length() /
            		_questionWordNumInLine;
       
        	if (_question[i].length() % _questionWordNumInLine != 0) {
        		_questionLineNum[i]++;
        	}
        }

        int lineNum = 0;
        for (i = 0; i < _questionValidNum; i++) {
            lineNum += _questionLineNum[i];
        }

        int frameH = lineNum * _questionLineSpace;  //实际行数*行距

        _questionFrameX = 0;  //弹出框X坐标
        _questionFrameW = 320; //弹出框宽度(整个画面)
        _questionFrameH = frameH + (Function.getFrameThickness() << 1);//弹出框高度
        _questionFrameY = getFrameY(position, _questionFrameH);  //弹出框Y坐标

        _questionContentY = _questionFrameY + Function.getFrameThickness(); //有效讯息通过文字框Y坐标
    }

    /**
     * Top places the frame at y 0, middle centers it, and bottom puts its lower edge at 240; an
     * unknown position falls back to the top.
     */
    private final int getFrameY(int position, int frameH) {
        switch (position) {
        case C_QUESTION_POSITION_TOP:
            return 0;
        case C_QUESTION_POSITION_MIDDLE:
            return (240 - frameH) >> 1;
        case C_QUESTION_POSITION_BOTTOM:
            return 240 - frameH;
        }
        return 0;
    }

    private final void paintForQuestionStyle(Graphics g) {
    	/*
    	 * 背景框
    	 */
    	this.drawFrame(g);

        int startY = _questionContentY;  //有效讯息通过文字框Y坐标
        int lineNum;
        int i;
        for (i = 0; i < _questionValidNum; i++) {
        	Function.drawWordLines(g, _questionContentX, startY, Function.C_WORD_W,
		    					   _questionLineSpace,
		    					   _question[i], (byte) 0,
		    					   _questionWordNumInLine, _questionLineNum[i],
		    					   16645629); //文字
        	lineNum = _questionLineNum[i];
     
            startY += lineNum * _questionLineSpace;
        }

        // Sums the lines of entries 0 through _answerInx, which is the offset of the first line of
        // answer _answerInx, because answers begin after the prompt in entry 0.
        int len = 0;
        for (i = 0; i < _answerInx + 1; i++) { //层级
            len += _questionLineNum[i];
        }

        // Adding half a line spacing puts the cursor at the vertical middle of that answer's first
        // line.
        Function.paintCursor(g, _questionContentX,
                       _questionContentY + len * _questionLineSpace +
                       (_questionLineSpace >> 1)); //特殊字符位置

    }

    private final void keyRespondForQuestionStyle() {
        int key = GameMainLogic.getInstance().getCurKey();
        clearKey(); //重要
        switch (key) {
            case GameMainLogic.KEY_UP:  //向上键
                // Pre-decrement then clamp keeps the index at 0 when UP is pressed on the first
                // answer.
                _answerInx = Math.max(0, --_answerInx);
                break;
            case GameMainLogic.KEY_DOWN: //向下键
                _answerInx = Math.min( (_answerNum - 1), ++_answerInx);
                break;
            case GameMainLogic.KEY_A: //确认键
                finishShowHandler();
                break;
        }
    }
    
    
    
    
    /**
     * The cancel key selects the last entry before closing, so the handler can tell a cancel from
     * the confirm soft key, which keeps the current selection.
     */
    private final void keyRespondForBuyStyle() {
       GameMainLogic game=GameMainLogic.getInstance();
       if(game.isPressCancelKey())
       {
       	_answerInx=_answerNum-1;
       	finishShowHandler();
       }
    	else if(game.isPressConfirmSoftKey())
        {
        	finishShowHandler();
        } 
        int key = game.getCurKey();
        clearKey(); //重要
        switch (key) {
            case GameMainLogic.KEY_UP:  //向上键
                _answerInx = Math.max(0, --_answerInx);
                break;
            case GameMainLogic.KEY_DOWN: //向下键
                // Unlike question style, _answerNum here is the full entry count, so every entry,
                // including the first, can be selected.
                _answerInx = Math.min( (_answerNum - 1), ++_answerInx);
                break;
            case GameMainLogic.KEY_A: //确认键
                finishShowHandler();
                break;
        }
    }

    /**
     * The words-per-line value must be set before formatSinglePage divides by it.
     */
    public final void initSinglePageStyle(String txt) {
        _style = C_STYLE_SINGLE_PAGE;
        calculateSinglePage();
        formatSinglePage(txt);
        clearKey();
    }

    /**
     * 滚动讯息，按确认键关闭
     * @param txt
     */
    public final void initSingleScrollStyle(String txt)
    {
    	_stayTime=0;
    	_isPressKeyDis=true;
    	_style=C_STYLE_SINGLE_SCROLL;
    	formatSingleScroll(txt);
    	clearKey();
    }
    /**
     * 滚动讯息，停留time时间后关闭
     * @param txt
     * @param time
     */
    
    public final void initSingleScrollStyle(String txt,int time)
    {
    	_stayTime=time;
    	_isPressKeyDis=false;
    	_style=C_STYLE_SINGLE_SCROLL;
    	formatSingleScroll(txt);
    	clearKey();
    }
    
    /**
     * This variant only stores the text and resets the five timers; it does not fill the per-entry
     * arrays used by paintForVictoryStyle.
     */
    public final void initVictoryStyle(String[] exp_money,String[] thing)
    {
    	_style=C_STYLE_VICTORY;
		 _tempTime=0;
		 _time1=15;
		 _time2=_time1;
		 _time3=_time1;
		 _time4=_time1;
		 _time5=_time1;
		 _money=exp_money[1];
		 _exp=exp_money[0];
		 _thing=thing;
		 _paintVictoryState=0;

	} 

    /**
     * The first len entries form page one and the rest form page two. _breakTime is derived from
     * the first null entry or from the last entry scanned. For example, with len 0 and three
     * non-null entries, the values go 20, 15, 18, so the box closes after 18 frames. When len is
     * above zero, actions for indexes 0 to 4 are written directly, so the array needs at least
     * five entries.
     */
    public final void initVictoryStyle(String[] levelUpInfo,int len)
    {
    	_style=C_STYLE_VICTORY;
		_tempTime=0;
		_time=new int[levelUpInfo.length];
		_timeSpace=new int[levelUpInfo.length];
		_action=new int[levelUpInfo.length];
		for(int k=0;k<_time.length;k++)
		{
			_time[k]=TIME;
			_timeSpace[k]=0;
			 if(len>0)
			 {
				_action[0]=5;
				_action[1]=6;
				_action[2]=7;
				_action[3]=5;
				_action[4]=5;
				if(levelUpInfo[k]==null)
				{
					if(k==0)
					{
						_breakTime=0;
						break;
					}
					else if(k<4&&k>0)
					{
						_breakTime=TIME+(k-1)*TIMESPACE;
						break;
					}else{
						_breakTime=TIME*2+(k-1)*TIMESPACE;
						break;
					}
				}
			}else{
				_action[k]=6;
				if(levelUpInfo[k]==null)
				{
					if(k==0)
					{
						_breakTime=0;
						break;
					}else{
						_breakTime=TIME+(k-1)*TIMESPACE;
						break;
					}
				}else{
					if(k==0)
					{
						_breakTime =TIME+5;
					}
					else{
						_breakTime =TIME+(k-1)*TIMESPACE;
					}
				}
			}
		}
		_nextPagePoint=0;
		_breakPoint=0;
		// The first page lasts one full entry time plus the stagger for len entries; with len 2
		// the second page starts after frame 21.
		_nextPageTime=_time[0]+len*TIMESPACE;
		_time1=TIME;
 		_time2=_time1;
 		_time3=_time1;
 		_time4=_time1;
 		_time5=_time1;
 		_levelUpInfo=levelUpInfo;
 		_paintVictoryState=2;
 		_index=0;
 		_nextPageIndex=len;
	}
    
    /**
     * Draws page one until _nextPagePoint passes _nextPageTime, then page two, placing entries 53
     * pixels apart from y 80 by their position within the page. A null first entry closes at once;
     * a later null ends the page. The whole style closes when _breakPoint passes _breakTime.
     */
    private void paintForVictoryStyle(Graphics g)
    {
    	int begin=0;
    	int end=_nextPageIndex;
    	int index=0;
    	if (_nextPageIndex>0) 
    	{
    		if(++_nextPagePoint>_nextPageTime)
    		{
    			begin=_nextPageIndex;
    			end=_time.length;
    		}
		}
    	else
    	{
    		end=_time.length;
    	}
    	for(int i=begin;i<end;i++)
    	{
    		if(_levelUpInfo[i]!=null)
        	{
        		index=begin>0?(i-begin):i;
        		// The && short-circuits, so an entry's countdown starts only after its delay.
        		// Index 0 is skipped on its first frame (0 > 0 is false) and then drawn for 14
        		// frames as _time falls from 14 to 1.
        		if(_timeSpace[i]++>index*TIMESPACE&&--_time[i]>0)
        		{
            		Function._ani_111.draw(g, 160,80+index*53, _action[i], 0, 0);
            		g.setClip(0,0,320,240);
            		Function.drawString(g, _levelUpInfo[i], 160, 70+index*53, Graphics.TOP
            				| Graphics.HCENTER);
        		}
        	}
        	else 
        	{
        		if(i==0)
        		{
        			finishShowHandler();
        			return;
        		}
				break;
			}
    	}
    	
        if(++_breakPoint>_breakTime)
        {
        	finishShowHandler();
        }
        
    }
    
    private final void paintForSinglePageStyle(Graphics g) {

    	Function.drawWordLines(g, _singlePageInfoX, _singlePageInfoY,
				   Function.C_WORD_W,
				   Function.C_WORD_H, _singlePageContext,
				   (byte) 0, _singlePageWordNumInLine, _singlePageLineNum,
				   16645629);
	}

	/**
	 * Closes only on KEY_A; any other key is consumed and ignored.
	 */
	private final void keyRespondForSinglePageStyle() {
		int key = GameMainLogic.getInstance().getCurKey();
		clearKey();
		if (key == GameMainLogic.KEY_A) {
			finishShowHandler();
		}
	}
	
	private final void paintForSingleScrollStyle(Graphics g)
	{
		Function._ani_111.draw(g, _singleBKX, _singleBKY, this._singleScrollAction, 0, 0); 
		g.setClip(0,0,320,240);
		g.setColor(0);
		Function.drawString(g, _singlePageContext, _singlePageInfoX,
                _singlePageInfoY, Graphics.TOP
                | Graphics.HCENTER); 	
	}
	
	/**
	 * The cancel soft key closes either variant. Otherwise the confirm key closes key-dismissed
	 * messages, and each frame without it counts down the timed ones.
	 */
	private final void keyRespondForSingleScrollStyle()
	{
		 GameMainLogic game=GameMainLogic.getInstance();
	       if(game.isPressCancelSoftKey())
	       {
	       	finishShowHandler();
	       }
	    
	    	int key = game.getCurKey();
	        clearKey(); //重要
	        if (_isPressKeyDis)
	        {
	        	if(key==GameMainLogic.KEY_A)
	        	{
	        		finishShowHandler();
	        	}
	        }else{
	        	if(--_stayTime<0)
	        	{
	        		_stayTime=0;
	        		finishShowHandler();
	        	}
	        }
		        
	}

	private final void formatSinglePage(String text) {
		_singlePageContext = text;
		// Ceiling division: with 8 characters per line, 20 characters need (20 + 7) / 8 = 3 lines.
		_singlePageLineNum = (text.length() + _singlePageWordNumInLine - 1) / _singlePageWordNumInLine;

		_singleBKX=160;
		_singleBKY=80;
		_singlePageInfoX = 160;
		_singlePageInfoY = _singleBKY-9;
	}
	/**
	 * The background action grows with the text: up to 5 characters uses 5, 6 to 8 uses 6, and 9
	 * or more uses 7.
	 */
	private void formatSingleScroll(String text)
	{
		_singlePageContext=text;
		String temp=text;  
		if(temp.length()>5&&temp.length()<=8)
		{
			_singleScrollAction=6;
		}else if(temp.length()>8)
		{
			_singleScrollAction=7;
		}else{
			_singleScrollAction=5;
		}
		_singleBKX=160;
		_singleBKY=80;  
		_singlePageInfoX = 160;
		_singlePageInfoY = _singleBKY-9;
		
	}

	private final void calculateSinglePage() {
		_singlePageWordNumInLine = 8;
		int tmp = Function.C_WORD_W / 2;
	}

	/**
	 * Layout is computed before formatMultiContext because splitting needs the words per line and
	 * paging needs the rows per page.
	 */
	public final void initMultiRowStyle(String[] content, int validNum,
			boolean isHaveTitle) {
		_style = C_STYLE_MULTIROW;
		_multiRowPage = 0;
		calculateMultiRowFormat();
		_isHaveTitle = isHaveTitle;
		formatMultiContext(content, validNum);
		clearKey();
	}

	public final void initMultiRowStyle(String[] content, int[] color,
			int validNum, boolean isHaveTitle) {
		_style = C_STYLE_MULTIROW;
		_equipColor=new int[color.length];
		_equipColor = color;
		_multiRowPage = 0;
		calculateMultiRowFormat();
		_isHaveTitle = isHaveTitle;
		formatMultiContext(content, validNum);
		clearKey();
	}

	private final void paintForMultiRowStyle(Graphics g) {
		paintMultiRowInfo(g);

	}

	/**
	 * Rows are drawn centered at x 160, one line spacing apart, starting from the centered start
	 * y. On the title page the start moves down by half a word height (minus 5, then plus 5).
	 */
	private final void paintMultiRowInfo(Graphics g) {

		setEnvironment(g);
		String[] context = _multiRowContext;
		int x = _multiRowFrameX + (_multiRowFrameW) / 10;
		int y = _multiRowStartY;
		int space = _multiRowSpace;
		int end = _multiRowNumInPage;
		if (_multiRowPage == 0 && _isHaveTitle) {
			end = (_multiRowFrameH - 12) / _multiRowSpace;
		}
		// Pages are fixed-size slices of the wrapped rows; page 1 starts at row end, so the title
		// page does not change the slicing.
		int startInx = _multiRowPage * end;
		int stopInx = Math.min(startInx + end, _multiRowNum);

		if (_multiRowPage == 0 && _isHaveTitle) {
			x = 160;
			y -= 5;
			y += Function.C_WORD_H / 2 + 5;
		}
		Function._ani_111.draw(g, 160,160, 4, 0, 0);
		g.setClip(0,0,320,240);
		g.setColor(0);

		for (int i = startInx; i != stopInx; i++) {
			// 实际上是一句话一句话的化显示出来
			Function.drawString(g, context[i],160,y, Graphics.TOP
                    | Graphics.HCENTER);
			y += space;

		}

	}

	/**
	 * Each KEY_A shows the next page, and the box closes when the page index reaches the page
	 * count.
	 */
	private final void keyRespondForMultiRowStyle() {
		int key = GameMainLogic.getInstance().getCurKey();
		clearKey();
		switch (key) {
		case GameMainLogic.KEY_A:
			if (++_multiRowPage == _multiRowPageNum) {
				finishShowHandler();
			}
			break;
		}
	}

	/**
	 * The frame is 213 wide and centered, so x = (320 - 213) / 2 = 53. The usable height is the
	 * frame height minus 12, giving floor(usable / C_WORD_H) rows per page, and the leftover
	 * height is split evenly above and below. Words per line leave a tenth of the width (21
	 * pixels) on each side, so 171 / C_WORD_W.
	 */
	private final void calculateMultiRowFormat() {
		_multiRowFrameW = 213;
		_multiRowFrameH = 144
				- Function.C_WORD_H;
		_multiRowFrameX = (320 - _multiRowFrameW) / 2;
		_multiRowFrameY = (240 - _multiRowFrameH) / 2;
		
	     _multiInfoStartX=_multiRowFrameX+_multiRowFrameW/10;

		int validH = _multiRowFrameH - 12;
		_multiRowSpace = Function.C_WORD_H;
		_multiRowNumInPage = validH / _multiRowSpace;
		_multiRowStartY = (_multiRowFrameH - _multiRowNumInPage * _multiRowSpace) / 2
				+ _multiRowFrameY;
		_multiRowWordNumInLine = (_multiRowFrameW
				- _multiRowFrameW / 10 * 2) / Function.C_WORD_W;

	}

	/**
	 * The page count is rounded up, so 7 rows with 3 per page give 3 pages.
	 */
	private final void formatMultiContext(String[] content, int validNum) {
		_multiRowNum = 0;

			for (int i = 0; i < validNum; i++) {
				addMultiRowContext(content[i]);
			}

		_multiRowPageNum = _multiRowNum / _multiRowNumInPage;
		if (_multiRowNum % _multiRowNumInPage != 0) {
			_multiRowPageNum += 1;
		}
	}

	/**
	 * Cuts a string into full chunks of _multiRowWordNumInLine characters plus any shorter tail.
	 * With a width of 10, 25 characters give rows of 10, 10 and 5, and 20 characters give two rows
	 * with no tail. An empty string adds no row.
	 */
	private final void addMultiRowContext(String content) {
		int len = content.length();
		int ctxStart = len - _multiRowWordNumInLine;
		int start = 0;
		int end = 0;
		for (start = 0; start <= ctxStart; start = end) {
			end = start + _multiRowWordNumInLine;
			_multiRowContext[_multiRowNum++] = content.substring(start, end);
		}

		if (start < len) {
			_multiRowContext[_multiRowNum++] = content.substring(start, len);
		}

	}

	/**
	 * Only _singlePageContext and _singlePageInfoY are read by the painter; the text is centered
	 * horizontally, half a word height above the screen's middle row.
	 */
	public final void initSucceedStyle(String content) {
		_style = C_STYLE_SUCCEED;

		_singlePageFrameW = 160;
		_singlePageFrameX = (320 - _singlePageFrameW) /
			2;

		int wasteW = (_singlePageFrameW -
					  _singlePageWordNumInLine * Function.C_WORD_W) / 2;

		_singlePageInfoX = _singlePageFrameX + wasteW;

		_singlePageFrameH = Function.C_WORD_H * 3;
		_singlePageInfoY = 120 - Function.C_WORD_H / 2;
		_singlePageFrameY = (240 - _singlePageFrameH) >>
			1;

		_singlePageContext = content;

		clearKey();
	}

	/**
	 * Positions 1 and 2 put the speaker on the left, and 3 and 4 on the right; any other value
	 * keeps the previous side. The head animation is loaded here so drawing can reuse it, and key
	 * blocking is always switched off for a new dialog.
	 */
	public final void initDialogStyle(int dialogHeadInx, String roleName,
									  String dialogTxt, int expression,
									  int position) {
		_style = C_STYLE_DIALOG;
		_dialogHeadInx = dialogHeadInx;
		_name = roleName.trim();
		_expression = expression;
		switch (position) {
		//左边显示头像
		case 1:
		case 2:
			dialog_frame_index = 2;
            break;
		//右边显示头像
        case 3:
        case 4:
            dialog_frame_index = 4;
            break;

		}
		Animation.load(_dialogHeadInx, 2); //动画人物资料
		
		deivideDialog(dialogTxt); //待显示讯息
		startupDialog();
		clearKey();
		setsheltKeys(false);
	}

	/**
	 * Starts at -1 so nextPage moves to page 0 and resets the reveal state.
	 */
	private final void startupDialog() {
		_dialogPage = -1;
		nextPage();
	}

	/**
	 * Used only after the current page has fully shown, to decide between turning the page and
	 * closing.
	 */
	private final boolean isExistNextPage() {
		return _dialogPage < _dialogPageNum - 1;
	}

	private final void nextPage() {
		_dialogPage++;
		_dialogWordOffset = 0;
		_isCurrentPageFinish = false;
	}

	/**
	 * 将讯息分页
	 * @param txt
	 */
	private final void deivideDialog(String txt) {

		String dialogTxt = Function.initWordOffset(txt);
		int len = 0;
		int start = 0;
		int end = 0;
		int pageWordNum = 0;

		_dialogPageNum = 0;
		len = dialogTxt.length();
		pageWordNum = _dialogWordNumInLine * _dialogLineNum;  //每页讯息显示数目
		do {
			end = Math.min(start + pageWordNum, len);
			_dialogContext[_dialogPageNum++] = dialogTxt.substring(start, end);
			start = end;
		} while (start < len);
	}

	/**
	 * The frame is 3 word heights plus 15 pixels tall and sits on the bottom edge. Text lines are
	 * the frame height minus the name row and 4 pixels, divided by the word height; with a
	 * 12-pixel word that is (51 - 15 - 4) / 12 = 2 lines. Words per line use the text inset on
	 * both sides: (320 - 2*(C_WORD_W + 5)) / C_WORD_W.
	 */
	private final void calculateFormatForDialog() {
		
		int expand = 2;
		int lineNum = 3;
		int gap_width = 6;
		int frameH = Function.C_WORD_H * lineNum + gap_width + expand * 2 +
			5; /* dialog frame's height */
		int frameFlag = 0;
		_dialogFrameH = frameH;
		_dialogFrameY = 240 - _dialogFrameH;
		_dialogFrameW = 320 - (frameFlag << 1);
		_dialogFrameX = frameFlag;
		_dialogNameH = 3 + Function.C_WORD_H;
		_dialogNameX = _dialogFrameX + Function.C_WORD_W;
		_dialogNameY = _dialogFrameY + expand;
		_dialogLineNum = (_dialogFrameH - _dialogNameH -
						  4) /
			Function.C_WORD_H;
		_dialogY = _dialogFrameY + _dialogNameH + expand;
		_dialogX = _dialogNameX + 5;
		_dialogWordNumInLine = (320 - (_dialogX << 1))
			/ Function.C_WORD_W;
	}

	/**
	 * 主要的绘制向导
	 * @param g
	 */
	private final void paintForDialogStyle(Graphics g) {
		drawFrame(g); //画框
		drawSpeakerInfo(g); 
		drawDialogContent(g);
	}

	/**
	 * saving succeed
	 * @param g
	 */
	private void paintForSucceedStyle(Graphics g) {

        g.setClip(0,0,320,240);
		g.setColor(0);                    //字体变颜色
		Function.drawString(g, _singlePageContext, 160, _singlePageInfoY,
                Graphics.TOP | Graphics.HCENTER);
	}
	
	/**
	 * Buy information
	 * @param g
	 */
	private void paintForBuyStyle(Graphics g){
		Function._ani_111.draw(g, _menuBKX, _menuBKY, 15, 0, 0);
		g.setClip(0,0,320,240);

		int y = _questionContentY;
		for (int i = 0; i < _questionValidNum; i++) {
			if (_answerInx == i) {
				Function.draw3DString(g, _question[i], 160, y, Graphics.TOP
	                    | Graphics.HCENTER, 16740864,
	                    16777215);
			} else {
				g.setColor(0);
			    Function.drawString(g, _question[i], 160, y, Graphics.TOP
		                    | Graphics.HCENTER);
			    
			}
			y += _questionLineSpace;
		}
	}
	
	
	
	/**
	 * Fills the dialog area with the prepared translucent color, draws six one-pixel rules just
	 * above it and one on the bottom row, and places sprite corners from set 125 on both sides.
	 * The layout uses the dialog frame even when called by question style.
	 */
	private final void drawFrame(Graphics g) {

		Function.drawAlpha(g, 0, _dialogFrameY, 320, _dialogFrameH);
		g.setClip(0, 0, 320,
				240);

		int defaultX=0xc;//12
		int defaultY=0x6;//6
		
		g.setColor(0x132636);
		g.drawLine(defaultX, _dialogFrameY-1, 320-defaultX, _dialogFrameY-1);
	    g.setColor(0xa8deff);
	    g.drawLine(defaultX, _dialogFrameY-2, 320-defaultX, _dialogFrameY-2);
	    g.setColor(0x132636);
	    g.drawLine(defaultX, _dialogFrameY-3, 320-defaultX, _dialogFrameY-3);
	    g.setColor(0x4279da);
	    g.drawLine(defaultX, _dialogFrameY-4, 320-defaultX, _dialogFrameY-4);
	    g.setColor(0xa8deff);
	    g.drawLine(defaultX, _dialogFrameY-5, 320-defaultX, _dialogFrameY-5);
	    g.setColor(0x132636);
	    g.drawLine(defaultX, _dialogFrameY-6, 320-defaultX, _dialogFrameY-6);
	    
	    g.setColor(0xa8deff);
	    g.drawLine(defaultX, 240-1, 320-defaultX, 240-1);

	    
	    SptSet sptLR = SptSet.load(125,2);

	    sptLR.draw(g, sptLR.getSptWidth(4),_dialogFrameY-defaultY,0x80000000|4) ; //左1
	
	    sptLR.draw(g, sptLR.getSptWidth(4),_dialogFrameY+sptLR.getSptHeight(4)-defaultY,0x80000000|5) ; //左2
	   
	    sptLR.draw(g, sptLR.getSptWidth(4),244,0xC0000000|4) ;//左3
	   
	    sptLR.draw(g, 320-sptLR.getSptWidth(4),_dialogFrameY-defaultY,4) ;//右1
	    
	    sptLR.draw(g, 320-sptLR.getSptWidth(4),_dialogFrameY-defaultY+sptLR.getSptHeight(4),5) ;//右2
	    
	    sptLR.draw(g, 320-sptLR.getSptWidth(4),244,0x40000000|4) ;//右3
     }

	/**
	 * The head is drawn 5 pixels above the frame on the side chosen by dialog_frame_index, and the
	 * right side passes the expression with its top bit set. Index -1 means no head. The name
	 * mirrors the side: left-aligned at _dialogNameX, or right-aligned at the same distance from
	 * the right edge.
	 */
	private final void drawSpeakerInfo(Graphics g) {

		g.setClip(0, 0, 320,240);
		if (_dialogHeadInx != -1) {
			Animation ani = Animation.load(_dialogHeadInx,
					2);
			switch(dialog_frame_index)
			{
				case 2:
					ani.draw(g, 3, _dialogFrameY-5, _expression, 0, 0 );
					break;
				case 4:
					ani.draw(g, 320, _dialogFrameY-5, _expression|0x80000000, 0, 0 );
					break;
			}
			
		}

		switch (dialog_frame_index) {
		case 2:
			g.setClip(0, 0, 320,240);
			g.setColor(16550916);
			Function.drawString(g, _name, _dialogNameX, _dialogNameY,
					 Graphics.LEFT | Graphics.TOP);
			break;
		case 4:
			g.setClip(0, 0, 320,240);
			g.setColor(16550916);
			Function.drawString(g, _name, 320
					- _dialogNameX, _dialogNameY, Graphics.RIGHT
                    | Graphics.TOP);
		break;

		}
	}

	/**
	 * Only the case matching dialog_frame_index runs; drawWordOffset reveals _dialogWordOffset
	 * characters of the current page and reports whether the page is complete.
	 */
	private final void drawDialogContent(Graphics g) {

		int startX = _dialogX;
		switch (dialog_frame_index) {

		case 1:
			_isCurrentPageFinish = Function.drawWordOffset(g, startX,
					80-(240 - _dialogY), Function.C_WORD_W, Function.C_WORD_H,
					_dialogContext[_dialogPage], _dialogWordOffset,
					_dialogWordNumInLine, 16645629, _dialogPage );
			break;

		case 2:
			_isCurrentPageFinish = Function.drawWordOffset(g, startX,
					_dialogY, Function.C_WORD_W, Function.C_WORD_H,
					_dialogContext[_dialogPage], _dialogWordOffset,
					_dialogWordNumInLine, 16645629, _dialogPage );
			break;

		case 3:
			_isCurrentPageFinish = Function.drawWordOffset(g, startX,
					80-(240 - _dialogY), Function.C_WORD_W, Function.C_WORD_H,
					_dialogContext[_dialogPage], _dialogWordOffset,
					_dialogWordNumInLine, 16645629, _dialogPage );

			break;

		case 4:
			_isCurrentPageFinish = Function.drawWordOffset(g, startX,
					_dialogY, Function.C_WORD_W, Function.C_WORD_H,
					_dialogContext[_dialogPage], _dialogWordOffset,
					_dialogWordNumInLine, 16645629, _dialogPage );
			break;
		}

	}

	/**
	 * The reveal advances by one character each frame even while keys are blocked. While blocked,
	 * the key is neither read nor cleared, so a press made during blocking is still pending when
	 * blocking ends.
	 */
	private final void keyRespondForDialogStyle() {
		_dialogWordOffset ++; //每次多显示一个字符

		if(_sheltKeyFlag) return;//如果有针对按键的屏蔽
		int key = GameMainLogic.getInstance().getCurKey();
		clearKey(); //重要

		switch (key) {
		case GameMainLogic.KEY_A:
			// KEY_A both speeds up the reveal by five characters and, once the page is complete,
			// turns to the next page or closes on the last one.
			_dialogWordOffset +=C_DIALOG_SHOW_WORD_ACC_SPEED; //quick
			if (_isCurrentPageFinish ) {
				if (isExistNextPage()) {
					nextPage();
				} else {
					finishShowHandler();
					break;
				}

			}
			break;

		default:
			break;
		}

	}
    public final void setsheltKeys (boolean flag) {
    	_sheltKeyFlag =flag;
    }
	/**
	 * Creates the box on first use, and every call rebinds the handler, so a new caller replaces
	 * the previous one.
	 */
	public static final MessageBox getInstance(MessageBoxHandler handler) {
		if (_instance == null) {
			_instance = new MessageBox();
		}
		_instance.init(handler);
		return _instance;
	}

	private final void init(MessageBoxHandler handler) {
		_handler = handler;
	}

	/**
	 * Places the entries centered at x 160 from y 78 over a background animation at (160, 48); the
	 * selection starts at the first entry.
	 */
	public final void initBuyStyle(String[] question,int itemInx)
	{
		_style = C_STYLE_BUY;
        _answerInx = 0;
        _questionValidNum = question.length;
        _answerNum=_questionValidNum;
        System.arraycopy(question, 0, _question, 0, question.length);
		int x = 12;
		_questionContentX = 160;
		_questionLineSpace = Function.C_WORD_SPACE_Y;
        _questionContentY=78;
        _menuBKX=160;
        _menuBKY=48;
        clearKey();
	}
	/**
	 * Expects the name at index 0, four old values at 1 to 4 and four new values at 5 to 8; an
	 * index 9 entry, when present, is the new skill line. The box closes after 18 frames.
	 */
	public final void initLevelUpInfoStyle(String[] infoS)
    {
        _style = C_STYLE_LEVEL_UP;
        _roleLevelUpNewSkill=null;
        _breakPoint   =0;
        _breakTime=18;
        _roleLevelUpName = infoS[LEVEL_UP_ROLE_NAME];
        for (int i = 0; i < _roleLevelUpOldInfo.length; i++)
        {
            _roleLevelUpOldInfo[i] = infoS[i + 1];
        }
        for (int i = 0; i < _roleLevelUpNewInfo.length; i++)
        {
            _roleLevelUpNewInfo[i] = infoS[i + 1 + _roleLevelUpOldInfo.length];
        }

        if (infoS.length > LEVEL_UP_NEW_SKILL)
        {
            _roleLevelUpNewSkill = infoS[LEVEL_UP_NEW_SKILL];
        }
        clearKey();
    }
	/**
	 * Draws one row per level-up item name, each with label, old value, separator and new value.
	 * The lower background action depends on whether a new skill is shown. The frame counter
	 * closes the box once it passes _breakTime.
	 */
	private final void paintLevelUpInfoInfo(Graphics g)
    {
        setEnvironment(g);
        int startY = _levelUpItemStartY;
        Function._ani_111.draw(g,160, _levelUpRoleNameY+8, 5, 0, 0);
        if(_roleLevelUpNewSkill!=null)
        {
        	Function._ani_111.draw(g,160, _levelUpItemStartY+38, 4, 0, 0);
        }else{
        	Function._ani_111.draw(g,160, _levelUpItemStartY+38, 25, 0, 0);
        }
        
		g.setClip(0,0,320,240);

		g.setColor(0);
		Function.drawString(g, _roleLevelUpName, _levelUpRoleNameX, _levelUpRoleNameY, Graphics.TOP|Graphics.HCENTER);
		int j;
        for (j = 0; j < GameParameter.LEVLE_UP_ITEM_NAME.length; j++)
        {
        	Function.PANEL.draw(g,_levelUpItemSeparatorStartX , startY, 11, Graphics.TOP | Graphics.LEFT);
        	Function.draw3DString(g, GameParameter.LEVLE_UP_ITEM_NAME[j],
                    _levelUpItemNameStartX,
                    startY
                    ,Graphics.TOP|
                    Graphics.LEFT
                   , 0
                   , 16777215);

        	g.setClip(0,0,320,240);
        	g.setColor(0);

		    Function.drawString(g, _roleLevelUpOldInfo[j], _levelUpOldItemStartX, startY, Graphics.TOP | Graphics.LEFT);
             Function.drawString(g, _roleLevelUpNewInfo[j], _levelUpNewItemStartX, startY, Graphics.TOP | Graphics.LEFT);
            startY += _levelUpItemSpace;
         }

		
	    if(_roleLevelUpNewSkill!=null)
	    {
	    	Function.drawString(g, _roleLevelUpNewSkill, _levelUpItemNameStartX, startY, Graphics.TOP | Graphics.LEFT);
	    }

        if(++_breakPoint>_breakTime)
        {
        	finishShowHandler();
        }
    }

    /**
     * Columns are fixed offsets from x 100: old value at 140, separator at 175 and new value at
     * 205; rows start 50 pixels below the name, at y 98.
     */
    private void calculateLevelUpInfoStyle()
    {
        _levelUpRoleNameX = 160;
        _levelUpRoleNameY = 48;

        _levelUpItemNameStartX = 100;
        _levelUpOldItemStartX = _levelUpItemNameStartX +
            40;
        _levelUpItemSeparatorStartX = _levelUpItemNameStartX +
            75;
        _levelUpNewItemStartX = _levelUpItemNameStartX +
            105;

        _levelUpItemStartY = _levelUpRoleNameY + 50;
        _levelUpItemSpace = Function.C_WORD_SPACE_Y;
    }
    
    private MessageBox() {
        calculateFormatForDialog();
        calculateSinglePage();
        calculateLevelUpInfoStyle();
    }
    
    /**
     * Splits on commas. A comma at position 0 stops the split, because indexOf must return more
     * than 0, so "a,,b" gives "a" and ",b", while "a,b,c" gives three entries.
     */
    public String[] devidePoems(String poems)
    {
    	Vector vector=new Vector();
    	String pattern=",";
    	String temp="";
    	String temp1="";
    	while(poems.indexOf(pattern)>0)
    	{
    		temp=poems.substring(0,poems.indexOf(pattern));
    		temp1=poems.substring(temp.length()+1, poems.length());
    		vector.addElement(temp);
    		poems=temp1;
    	}
    	vector.addElement(poems);
    	String arr[]=new String[vector.size()];
    	vector.copyInto(arr);
    	return arr;
    }
    /**
     * The first column starts off-screen to the left, two word widths per line back, so the text
     * can scroll in from the left.
     */
    public final void initPoemsStyle(String poems)
    {
    	_PoemsCount=0;
    	_style = C_STYLE_POEMS;
    	_isPoemsFinish=false;
    	_poems=devidePoems(poems);   	
    	_startX=-_poems.length*Function.C_WORD_W*2;
    	_startY=30;
    	_wordStyle=0;
    	_fireFly=FireFly.getFireFly(320, 240, 0, 0);
    	Function.initAlphaArray(3550053, 85);
    }
	/**
	 * Sprite poems start at x 240 and build columns leftward; the fields for text poems are left
	 * as they are.
	 */
	public final void initPoemsStyle(int poemsId[][])
	{
		_PoemsCount=0;
    	_style = C_STYLE_POEMS;
    	_isPoemsFinish=false;
    	_wordStyle=1;
    	_poemIds=poemsId;
		_startX=240;
    	_startY=21;
	}
	
	public final void paintForPoemsStyle(Graphics g)
	{
		if(_fireFly!=null) 
		{
			Function.drawAlpha(g, 0, 0, 320, 240);
			_fireFly.paint(g);
			_fireFly.update(0, 0);
			}
		// Text poems with more than six lines scroll horizontally. Sprite poems (null _poems) and
		// shorter text poems are revealed column by column, 35 frames per column.
		if (_poems == null||_poems.length>6 )
		{ 	
			if(_wordStyle!=1)
			{  	
				// The columns are drawn at the position before this frame's move; once it passes
				// 320 the poem is marked finished and the position wraps back off-screen.
				int tempX=_startX;
				int tempYUnit=Function.C_WORD_W;
				if(_startX>320)
				{ 
					_isPoemsFinish=true;
					_startX=-_poems.length*Function.C_WORD_W*2;
				}
				else
				{ 					
					_startX+=2;
				}
				// The last line is drawn first, so it ends up leftmost and the first line
				// rightmost, with columns two word widths apart.
				for(int i=_poems.length-1;i>=0;i--)
				{  	
					Function.drawVertical(g, _poems[i].toCharArray(), tempX+tempYUnit, 30);
					tempYUnit+=Function.C_WORD_W*2;
				}
			}
			else
			{	int tempX=_startX;
				if(!_isPoemsFinish)
				{
					// Every column except the current one is drawn complete, and the current one
					// shows _PoemsCount % 35 steps; each later column is two sprite-127 widths
					// further left.
					if(++_PoemsCount/35>_poemIds.length-1)
					_isPoemsFinish=true;
				}
				for(int i=0;i<_PoemsCount/35;i++)
				{	
					Function.drawStepSpts(g, _poemIds[i], tempX, _startY,(byte)(Graphics.TOP | Graphics.RIGHT)
                        , 35);
					
					tempX -= (SptSet.getSpt(127).getSptWidth(0)*2);
					
				}
				if(!_isPoemsFinish)
					Function.drawStepSpts(g, _poemIds[_PoemsCount/35], tempX, _startY,(byte)(Graphics.TOP | Graphics.RIGHT)
		                    , _PoemsCount%35);		
					
			}
		}
		else
		{
			int tempX=300;		
			if(!_isPoemsFinish)
			{
				// With three lines the poem is marked finished once the counter reaches 105, since
				// 105 / 35 = 3 is greater than 2.
				if(++_PoemsCount/35>_poems.length-1)
				_isPoemsFinish=true;
			}
			
			for(int i=0;i<_PoemsCount/35;i++)
			{
				Function.drawVertical(g, _poems[i].toCharArray(), tempX, _startY, 35);
				tempX-=Function.C_WORD_W*2;
			}
			if(!_isPoemsFinish)
			{
				Function.drawVertical(g, _poems[_PoemsCount/35].toCharArray(), tempX, _startY, _PoemsCount%35);
			}
			
		}
		g.setClip(0,0,320,240);
		Function.draw3DString(g, GameParameter.PASS, 320, 240,
                Graphics.BOTTOM | Graphics.RIGHT, 16777215,
                255);
	}
	
	/**
	 * The right soft key closes any poem. Text poems also close when finished, while sprite poems
	 * (style 1) wait for that key.
	 */
	private final void keyRespondForPoemsStyle()
	{
		int key=GameMainLogic.getInstance().getCurKey();
		switch(key)
		{
		case GameMainLogic.KEY_SOFT_RIGHT:
			finishShowHandler();
			clearKey();
			break;
		}
		// Text poems close in the same frame that paint sets the finished flag, because draw
		// paints before handling keys.
		if(_isPoemsFinish&& _wordStyle!=1)
			finishShowHandler();
		
	}
	
	
	
	/**
	 * 多行的不同色字
	 */
	public void initNewMultRow(String[] name,int[] info1,int[] info2,int[] color)
	{
		 _style = C_STYLE_NEW_MULTIROW;
		  _newMultRowItemNameStartX=90;
		  _newMultRowItem1StartX=_newMultRowItemNameStartX+40;
		  _newMultRowItem2StartX=_newMultRowItemNameStartX+120;
		  _newMultRowItemStartY= 50;
	      _newMultRowItemSpace = Function.C_WORD_SPACE_Y;
	      _newMultRowItemNameInfo=name;
	      _newMultRowItem1Info=info1;
	      _newMultRowItem2Info=info2;
	      _newMultRowItemSeparatorStartX=_newMultRowItemNameStartX+80;
	      _color=color;
	}
	/**
	 * Row count comes only from the name array; the second value switches the drawing color per
	 * row, so the color array supplies one color per row.
	 */
	private final void paintNewMultRowInfo(Graphics g)
	{
		
		setEnvironment(g);
    	int startY=_newMultRowItemStartY;
        	Function._ani_111.draw(g,160, _newMultRowItemStartY+90, 24, 0, 0);
       
		g.setClip(0,0,320,240);

		
		for(int i=0;i<_newMultRowItemNameInfo.length;i++)
		{ 
			Function.PANEL.draw(g,_newMultRowItemSeparatorStartX , startY, 11, Graphics.TOP | Graphics.LEFT);
			Function.draw3DString(g, _newMultRowItemNameInfo[i]
			                      ,_newMultRowItemNameStartX
			                      ,startY
			                      ,Graphics.TOP | Graphics.LEFT
			                      , 0
			                      , 16777215);
				
		    g.setColor(0);
			Function.drawString(g, (""+_newMultRowItem1Info[i]), _newMultRowItem1StartX, startY, Graphics.TOP|Graphics.LEFT);
			
			g.setColor(_color[i]);
			Function.drawString(g, (""+_newMultRowItem2Info[i]), _newMultRowItem2StartX, startY, Graphics.TOP|Graphics.LEFT);
			startY+=_newMultRowItemSpace;
		}
	}
	/**
	 * KEY_A closes the table; the key is cleared before either check, so one press is handled only
	 * once.
	 */
	private final void keyRespondForNewMultiRowStyle()
	{
		int key = GameMainLogic.getInstance().getCurKey();
		clearKey();
        switch (key)
        {
            case GameMainLogic.KEY_A:
                finishShowHandler();
                break;
        }
        
        // The right soft key switches EquipInterface to browse without closing the box.
        if(key==GameMainLogic.KEY_SOFT_RIGHT)
        {
        	EquipInterface.changeStateToBrowse();
        }
	}
}
