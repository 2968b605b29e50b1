/*
 * Turns raw MIDP key codes into single-bit game key constants and keeps the latest key in static
 * state. keyPressed translates the code through the table for the compile-time PLATFORM and stores
 * it in _curKey and cur_Touch_key. It also writes the key into a four-slot ring buffer that
 * callers read by position. keyReleased clears the current key. The static isPress… helpers test
 * _curKey against fire and soft keys, and for several platforms they swap which soft key confirms
 * and which cancels.
 */
package com.obvilio.engine;

public class KeyCode {

	///按键捕捉处理基类
	/**
	 * @函数说明: 构造函数
	 * @param: canvas
	 */
	public KeyCode( javax.microedition.lcdui.Canvas canvas ) {
		// _canvas is static, so every constructor call overwrites it for all instances.
		_canvas = canvas;
	}
	
	/**
	 * @函数说明:实例捕捉类
	 * @param canvas
	 * @return
	 */
	public static KeyCode instance( javax.microedition.lcdui.Canvas canvas ) {
		
		// Only the first call creates the instance, so the canvas passed on later calls is
		// ignored.
		if( null == _instance ) {
			_instance = new KeyCode(canvas);
		}
		return _instance;
	}
	
	/**
	 * @说明: 重置键盘输入数组
	 */
	public final static void resetKeyBuff() {
		// Zeroes all four slots and restarts writing at slot 0.
		_keyRear = 0;
		int i=0;
		while( i<4 ) {
			_keyBuff[i] = 0;
			i++;
		}		
	}
	
	
	/**
	 * @函数说明: 将按键写入环形缓冲
	 * @param key
	 */
	private final void produceKey( int key) {
		// _keyRear wraps from 3 back to 0, so a fifth key overwrites the first. Untranslated
		// presses write 0 into a slot.
		_keyBuff[ _keyRear++ ] = key;
		if( _keyRear >= 4 ) {
			_keyRear = 0;
		}
	}
	
	/**
	 * Reads the slot at pos directly, where pos must be 0 to 3. It neither advances nor clears the
	 * buffer.
	 */
	public final static int consumeKey( int pos) {
		return _keyBuff[pos];
	}	
	
	/**
	 * Codes with no mapping give 0, so they clear the current key instead of setting one.
	 */
	public final void keyPressed(int keyCode) {
		///转换为统一按键码并记录
		_curKey = getTranslateKeyCode(keyCode);
		
		cur_Touch_key = _curKey;
		
		produceKey(_curKey);	
	}
	
	/**
	 * Any release clears the current key, even when another key is still held.
	 */
	public final void keyReleased(int keyCode) {
		///重置当前按键位
		_curKey = 0;
		cur_Touch_key = _curKey;		
	}
	public final static int getCurKey() {
		return _curKey;
	}
	public final static void resetCurKey() {
		_curKey = 0;
	}
	
	
	/**
	 * @说明: 对应按键转义（手机按键电位各不相同，需要标准统一）
	 * @param: int
	 * @返回: int
	 */
	private final int getTranslateKeyCode( int key ) {
		// PLATFORM 0, 2 and 3 use the Nokia table, 1 and 5 the Motorola table, 4 the Sony Ericsson
		// table and 6 the E62 table. Any other value yields 0.
		int _key = 0;
		
		switch( PLATFORM ) {
		
			case 3: {
				_key = translateKeyCodeForNokia(key);
				break;
			}
			case 1: 
			case 5: {
				_key = translateKeyCodeForMoto(key);
				break;
			}				
			case 4: {
				_key = translateKeyCodeForE2(key);
				break;
			}
			case 6:{
				 _key = 	translateKeyCodeForE62(key);
				 break;
			}
			case 0:
			case 2: {
				 _key = translateKeyCodeForNokia(key);
				break;
			}
			default: ;
		}
		
		return _key;
	}
	
	/**
	 * @说明: 对应按键转义（NOKIA）
	 * @param: int
	 * @返回: int
	 */
	private final int translateKeyCodeForNokia( int key ) {
		
		int _key = 0;
		
		switch( key ) 
    	{
    		// Each direction accepts a negative key code, a small positive code and a digit
    		// character code. For example, 53 ('5') maps to KEY_FIRE (0x10) and -2 maps to
    		// KEY_LEFT.
    		case -2:
    		case 6:
    		case 56: {	
    			_key = KEY_LEFT;     	
    	    	break;
    		}
    		case -5:
    		case 53:
    		{
    			_key = KEY_FIRE;
    			break;
    		}
    		case -4: 
    		case 5:
    		case 54:
    		{
    			_key = KEY_RIGHT;
    			break;
    		}	
    		case -1:
    		case 1:
    		case 50:
    		{
    			_key = KEY_UP;
    			break;
    		}
    		case -3:
    		case 2:
    		case 52:
    		{
    			_key = KEY_DOWN;
    			break;
    		}
    		case -6:
    		{
    			_key = KEY_SOFT_C;
    			break;
    		}
    		case -7:
    		{
    			_key = KEY_SOFT_CC;
    			break;
    		}   		
    		// Symbol and digit character codes map to KEY_1 through KEY_7, as each inline note
    		// shows.
    		case 35: //#
    		{
    			_key = KEY_1;
    			break;
    		}
    		case 42: //*
    		{
    			_key = KEY_2;
    			break;
    		}
    		case 48: //0
    		{
    			_key = KEY_3;
    			break;
    		}
    		case 49: //1
    		{
    			_key = KEY_4;
    			break;
    		}
    		case 51: //3
    		{
    			_key = KEY_5;
    			break;
    		}
    		case 55: //7
    		{
    			_key = KEY_6;
    			break;
    		}
    		case 57: //9
    		{
    			_key = KEY_7;
    			break;
    		}	
    		default: ;
    	}		
						
		return _key;
	}
	
	
	/**
	 * @说明: 对应按键转义（MOTOROLA）
	 * @param: int
	 * @返回: int
	 */
	private final int translateKeyCodeForMoto( int key ) {
	
		int _key = 0;
		
		switch( key ) 
    	{
    		// Differs from the Nokia table: left is -6, fire is -20/20, and the soft keys are ±21
    		// and ±22.
    		case -6:
    		case 6:
    		case 56: {	
    			_key = KEY_LEFT;     	
    	    	break;
    		}
    		case -20:
    		case 20:
    		case 53:
    		{
    			_key = KEY_FIRE;
    			break;
    		}
    		case -5:
    		case 5:
    		case 54:
    		{
    			_key = KEY_RIGHT;
    			break;
    		}	
    		case -1:
    		case 1:
    		case 50:
    		{
    			_key = KEY_UP;
    			break;
    		}
    		case -2:
    		case 2:
    		case 52:
    		{
    			_key = KEY_DOWN;
    			break;
    		}
    		case -21:
    		case 21:
    		{
    			_key = KEY_SOFT_C;
    			break;
    		}
    		case -22:
    		case 22:
    		{
    			_key = KEY_SOFT_CC;
    			break;
    		}
    		case 35: //#
    		{
    			_key = KEY_1;
    			break;
    		}
    		case 42: //*
    		{
    			_key = KEY_2;
    			break;
    		}
    		case 48: //0
    		{
    			_key = KEY_3;
    			break;
    		}
    		case 49: //1
    		{
    			_key = KEY_4;
    			break;
    		}
    		case 51: //3
    		{
    			_key = KEY_5;
    			break;
    		}
    		case 55: //7
    		{
    			_key = KEY_6;
    			break;
    		}
    		case 57: //9
    		{
    			_key = KEY_7;
    			break;
    		}	
    		default: ;
    	}		
						
		return _key;
	}
	
	
	/**
	 * @说明: 对应按键转义（SONYERICSSON）
	 * @param: int
	 * @返回: int
	 */
	private final int translateKeyCodeForE2( int key ) {
	
		int _key = 0;
		
		switch( key ) 
    	{
    		
    		case -5:
    		case 20:
    		case 53:
    		{
    			_key = KEY_FIRE;
    			break;
    		}
    		case -2:
    		case 6:
    		case 56:
    		{
    			_key = KEY_LEFT;     	
    	    	break;
    		}
    		case -4: 
    		case 5:
    		case 54:
    		{
    			_key = KEY_RIGHT;
    			break;
    		}	
    		case -3:
    		case 2:
    		case 52:
    		{
    			_key = KEY_DOWN;
    			break;
    		}
    		case -1:
    		case 1:
    		case 50:
    		{
    			_key = KEY_UP;
    			break;
    		}
    		// Four codes map to the right soft key and three to the left soft key.
    		case -22:
    		case -8:
    		case -7:
    		case 22:
    		{
    			_key = KEY_SOFT_CC;
    			break;
    		}
    		case -21:
    		case -6: 
    		case 21:
    		{
    			_key = KEY_SOFT_C;
    			break;
    		}	
    		case 35: //#
    		{
    			_key = KEY_1;
    			break;
    		}
    		case 42: //*
    		{
    			_key = KEY_2;
    			break;
    		}
    		case 48: //0
    		{
    			_key = KEY_3;
    			break;
    		}
    		case 49: //1
    		{
    			_key = KEY_4;
    			break;
    		}
    		case 51: //3
    		{
    			_key = KEY_5;
    			break;
    		}
    		case 55: //7
    		{
    			_key = KEY_6;
    			break;
    		}
    		case 57: //9
    		{
    			_key = KEY_7;
    			break;
    		}	
    		default: ;
    	}		
						
		return _key;
	}
	
	private final int translateKeyCodeForE62( int key ) {
		
		int _key = 0;
		
		switch( key ) 
    	{
			// Arrows, fire and soft keys use the usual negative codes. The other keys use positive
			// codes of 98 and above.
			case -1:
			case 116:
			{
				_key = KEY_UP;
				break;
			}
			case 98:
			case -2:
			{
				_key = KEY_LEFT;     	
				break;
			}
			case -3:
			case 102:
			{
				_key = KEY_DOWN;
				break;
			}
			case 104:
			case -4: 
			{
				_key = KEY_RIGHT;
				break;
			}	
			case 110:
			{
				_key = KEY_7;
				break;
			}
			case -5:
			case 103:
			{
				_key = KEY_FIRE;
				break;
			}
			case -6:
			{
				_key = KEY_SOFT_C;
				break;
			}	
			case -7:
			{
				_key = KEY_SOFT_CC;
				break;
			}
			case 109:
			{
				_key = KEY_3;
				break;
			}
			case 118:
			{
				_key = KEY_6;
				break;
			}	
			case 114:
			{
				_key = KEY_4;
				break;
			}
			case 121:
			{
				_key = KEY_5;
				break;
			}
			case 117:
			case 128: 
			{
				_key = KEY_2;
				break;
			}
			case 106:
			case 256: 
			{
				_key = KEY_1;
				break;
			}
			default: ;
    	}	
		return _key;
	}
	/**
	 *@函数说明: 判断确认键触发
	 * @return
	 */
	public static final boolean isPressConfirmKey() {
		// True for the fire key or the platform's confirm soft key.
		return isPressFireKey() || isPressConfirmSoftKey();
	}
	
	/**
	 * Each branch calls isPressCancelSoftKey, so for any PLATFORM the result equals that call.
	 */
	public static final boolean isPressCancelKey() {
		if( PLATFORM == 1 ) 
			return isPressCancelSoftKey();
		
		if( PLATFORM == 0 || PLATFORM == 2 || PLATFORM == 3 || PLATFORM == 4 ||PLATFORM == 5 || PLATFORM == 6) 
			return isPressCancelSoftKey();		
			
		return isPressCancelSoftKey();		
	}	
	
	/**
	 * PLATFORM 1 cancels with KEY_SOFT_C, platforms 0 and 2 to 6 cancel with KEY_SOFT_CC, and any
	 * other value returns false.
	 */
	public static boolean isPressCancelSoftKey() {
		
	  	if( PLATFORM == 1 ) 
			return _curKey == KEY_SOFT_C;
		
		if( PLATFORM == 0 || PLATFORM == 2 || PLATFORM == 3 || PLATFORM == 4 ||PLATFORM == 5 || PLATFORM == 6) 
			return _curKey == KEY_SOFT_CC;
		
		return false;
	}
	
	/**
	 * Same as isPressCancelSoftKey, except that platform 2 also cancels with KEY_SOFT_C.
	 */
	public static boolean isPressSystemCancelSoftKey() {
		
		if( PLATFORM == 2 ) 
			return _curKey == KEY_SOFT_C;
		
		if( PLATFORM == 1 ) 
			return _curKey == KEY_SOFT_C;
		
		if( PLATFORM == 0 || PLATFORM == 3 || PLATFORM == 4 ||PLATFORM == 5 || PLATFORM == 6) 
			return _curKey == KEY_SOFT_CC;
		
		return false;
	}
	
	public static final boolean isPressFireKey() {
		return _curKey == KEY_FIRE;
	}
	
	/**
	 * The mirror of isPressCancelSoftKey: PLATFORM 1 confirms with KEY_SOFT_CC and platforms 0 and
	 * 2 to 6 confirm with KEY_SOFT_C.
	 */
	public static final boolean isPressConfirmSoftKey() {
		
		if( PLATFORM == 1 ) 
			return _curKey == KEY_SOFT_CC;
		
		if( PLATFORM == 0 || PLATFORM == 2 || PLATFORM == 3 || PLATFORM == 4 ||PLATFORM == 5 || PLATFORM == 6) 
			return _curKey == KEY_SOFT_C;
		
		return false;
	}
	
	/**
	 * Platforms 1 and 2 confirm with KEY_SOFT_CC, the rest with KEY_SOFT_C, matching
	 * isPressSystemCancelSoftKey.
	 */
	public static final boolean isPressSystemConfirmSoftKey() {
	
		if( PLATFORM == 2) 
			return _curKey == KEY_SOFT_CC;
		
		if( PLATFORM == 1 ) 
			return _curKey == KEY_SOFT_CC;
		
		if( PLATFORM == 0 || PLATFORM == 3 || PLATFORM == 4 ||PLATFORM == 5 || PLATFORM == 6) 
			return _curKey == KEY_SOFT_C;
		
		return false;
	}
	
	/**
	 * Returns 1 only for PLATFORM 1, which matches the platform whose confirm soft key is
	 * KEY_SOFT_CC.
	 */
	public static final int getConfirmPos() {
		
		if( PLATFORM == 1 ) 
			return 1;
		
		if( PLATFORM == 0  || PLATFORM == 2 || PLATFORM == 3 || PLATFORM == 4 ||PLATFORM == 5 || PLATFORM == 6) 
			return 0;
		
		return 0;		
		}
	
	/**
	 * False only for PLATFORM 1, the platform with swapped soft keys in isPressConfirmSoftKey.
	 */
	public static final boolean standardKeyCode() {
		
		 if( PLATFORM == 1 ) 
			return false;
		
		if( PLATFORM == 0  || PLATFORM == 2 || PLATFORM == 3 || PLATFORM == 4 ||PLATFORM == 5 || PLATFORM == 6) 
			return true;
		
		return true;
	}
	
	
	/**
	 * False for platforms 1 and 2, the platforms swapped by the System variants.
	 */
	public static final boolean standardSystemKeyCode() {
		
		if( PLATFORM == 2 ) 
			return false;
		
		if( PLATFORM == 1 ) 
			return false;
		
		if( PLATFORM == 0  || PLATFORM == 3 || PLATFORM == 4 ||PLATFORM == 5 || PLATFORM == 6) 
			return true;
		
		return true;
	}	
	
	///机型平台编号（0 为 NOKIA）
	private static final int PLATFORM = 0;
	
	private static KeyCode _instance;
	private static javax.microedition.lcdui.Canvas _canvas;
	
	/**
	 * Shared by all instances; the static isPress… helpers read this value.
	 */
	private static int _curKey = 0; ///最近操作记录
	
	/**
	 * Ring buffer written by produceKey and read by consumeKey.
	 */
	private static int[] _keyBuff = new int [4];
	private static int _keyRear=0;
	
	
	///////////////按键捕捉///////////////
	protected static final int		KEY_1 			= 0x100;	/*1<<8 # */
	protected static final int		KEY_2 			= 0x80;		/*1<<7 * */
	
	protected static final int		KEY_3 			= 0x200;	/*1<<9 0 */	
	protected static final int		KEY_4 			= 0x400;	/*1<<10 1 */
	protected static final int		KEY_5 			= 0x1000;	/*1<<12 3 */
	protected static final int		KEY_6 			= 0x8000;	/*1<<15 7 */
	protected static final int		KEY_7 			= 0x20000;	/*1<<17 9 */
		
	protected static final int 		KEY_FIRE 		= 0x10; 	/*1<<4*/
	protected static final int 		KEY_SOFT_C 		= 0x40000; 	/*1<<18*/
	protected static final int 		KEY_SOFT_CC 	= 0x80000; 	/*1<<19*/
	
	protected static final int 		KEY_UP			= 0x4;		/*1<<2*/
	protected static final int 		KEY_RIGHT 		= 0x2;		/*1<<1*/
	protected static final int 		KEY_DOWN  		= 0x1;		/*1<<0*/
	protected static final int 		KEY_LEFT  		= 0x8;		/*1<<3*/

    /**
     * Follows _curKey on every press and release.
     */
    public static int cur_Touch_key = 0;
    
    //N97 触屏分区
    public final void initTouchScreen(){
        
    }
    /**
     * Each row holds x, y, width, height and a key constant. It lays out four rows of three 76 by
     * 25 cells at x 0, 82 and 164, plus two soft key cells at y 295.
     */
    private static final int[][] N97_TOUCH_DATA = {
        //X,Y,WIDTH,HEIGHT,KEY_CODE
    	
        {0,320,76,25,KEY_4},
        {82, 320, 76,25,KEY_UP},
        {164,320,76,25,KEY_5},
       
        {0,347,76,25,KEY_DOWN},
        {82, 347,76,25,KEY_FIRE},
        {164, 347,76,25,KEY_RIGHT},
       
        {0,374,76,25,KEY_6},
        {82, 374, 76,25,KEY_LEFT},
        {164, 374,76,25,KEY_7},
       
        {0, 401, 76,25,KEY_2},
        {82, 401, 76,25,KEY_3},
        {164, 401,76,25,KEY_1},
       
        {0,295, 76, 25, KEY_SOFT_C},
        {164, 295, 76, 25, KEY_SOFT_CC},
       
    };
     ///功能操作键对应
    private static final int[][] N97_TOUCH_ACTION = {
			{ 0, 12},
			{ 1, 13},
			{ 2, 14},
			{ 3, 15},
			{ 4, 16},
			{ 5, 17},
			{ 6, 18},
			{ 7, 19},
			{ 8, 20},
			{ 9, 21},
			{ 10, 22},
			{ 11, 23},
    }; 
    
 
    public void pointerPressed(int x, int y)
    {
    
    }    
    
    public void pointerReleased ( int x, int y )
    {

    }    
    
}
