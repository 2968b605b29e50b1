/*
 * Draws a test screen on a fixed 176x208 area and switches to a CMGPPointUI when the user asks.
 * The status field decides what paint does. The first paint turns INIT into EXEC and draws only
 * the white background. EXEC draws the test text, and POINT hands drawing to the point UI. Key 0
 * or * puts the canvas into POINT, and key 0 also starts a purchase. Key # ends the MIDlet. The
 * last pressed key is kept in _curKey for the getKeyStatus and getNumericKey queries, and -10
 * means no key.
 */
package test.helloUI.point;

import melvaNia.common.ui.CMGPPointUI;
import melvaNia.common.ui.CMGPPointUIListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Test canvas that opens the CMGP point purchase UI.
 */
public class HelloCanvas extends Canvas implements CMGPPointUIListener {
	/**
	 * paint switches on these values. This class never assigns C_STATUS_SMS.
	 */
	public static final int C_STATUS_INIT = 0;
	public static final int C_STATUS_EXEC = 1;
	public static final int C_STATUS_SMS  = 2;
	public static final int C_STATUS_POINT = 3;
	
	/**
	 * Only the constructor assigns this field, setting it to false, and paintable() returns its
	 * negation.
	 */
	private boolean _paintable;
	private MIDlet _main;
    private int _CAMERA_W;
    private int _CAMERA_H;

	private int _status;	
	private CMGPPointUI _pointui;
	private int _curKey;
    private Font _font;	
	
	public HelloCanvas(MIDlet main) {
		super();
        this.setFullScreenMode(true);
		// These are fixed sizes, not the canvas size. paint clips to this rectangle and clears it.
		_CAMERA_W = 176;
		_CAMERA_H = 208;
		_font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		_main = main;
		_paintable = false;
		
	}

	/**
	 * Draws the test screen or the point UI, depending on the current status.
	 * 
	 * @param g
	 *            the Graphics object to be used for rendering
	 */
	public void paint(Graphics g) {
        // The whole area is refilled with white on each paint, so nothing from the previous frame
        // stays visible in any state.
        g.setClip(0,0,_CAMERA_W, _CAMERA_H);
        g.setColor(0xffffff);
        g.fillRect(0,0,_CAMERA_W, _CAMERA_H);
        g.setFont(_font);
        switch(_status){
	    	case C_STATUS_INIT :
	    		// This case draws nothing beyond the background. The next repaint shows the EXEC
	    		// text.
	    		_status = C_STATUS_EXEC;
	    		break;
	    	case C_STATUS_EXEC :
	    		g.setColor(0);
				g.drawString("测试点数专区界面",_CAMERA_W/2, _CAMERA_H/2, Graphics.TOP| Graphics.HCENTER);
				g.drawString("(*)测试", 1, _CAMERA_H-1, Graphics.BOTTOM| Graphics.LEFT);
		    	g.drawString("退出", _CAMERA_W-1, _CAMERA_H-1, Graphics.BOTTOM| Graphics.RIGHT);
	    		break;
	    	case C_STATUS_POINT :
	    		_pointui.paint(g);
	    		break;
        }
    }

	protected void keyPressed(int keyCode){
		_curKey = keyCode;
		switch(keyCode){
			case Canvas.KEY_POUND : 
				_main.notifyDestroyed();
				break;
			case Canvas.KEY_NUM0 :
				// The point UI is built on the first press of 0 or * and reused after that.
				if (_pointui == null) {
					_pointui = new CMGPPointUI(HelloMidlet.getMIDlet(), this, _font);
				}
				// A 128x160 UI rectangle at the origin leaves the rest of the 176x208 area white.
				_pointui.setUIRect(0, 0, 128, 160, 2, 2);
				_status = C_STATUS_POINT;
				// The item code, 200, label and 1 are passed through unchanged.
				_pointui.openBuyThings("YOUR_ITEM_CODE", 200, "升级上限", 1);					
				break;
			case Canvas.KEY_STAR :
				if (_pointui == null) {
					_pointui = new CMGPPointUI(HelloMidlet.getMIDlet(), this, _font);
				}
				_pointui.setUIRect(0, 0, 128, 160, 2, 2);
				_status = C_STATUS_POINT;				
				break;
		}
	}

	protected void keyReleased(int keyCode) {
		// Releasing any key clears the stored key, so the queries below report a key only while it
		// is held.
		_curKey = -10;
	}
	
	// Maps the pressed key to the key code expected by CMGPPointUI.
	public int getKeyStatus() {
		// For example, KEY_NUM6 yields 5 and KEY_NUM1 or KEY_NUM5 yields 0. Any unlisted code,
		// such as KEY_NUM9, yields -10.
		int key = -10;
		switch(_curKey){
			case -1 :
			case Canvas.KEY_NUM2 :
				key = 2;
				break;
			case -3 :
			case Canvas.KEY_NUM4 :
				key = 4;
				break;
			case -4 :
			case Canvas.KEY_NUM6 :
				key = 5;
				break;
			case -2 :
			case Canvas.KEY_NUM8 :
				key = 3;
				break;
			case Canvas.KEY_NUM1 :
			case Canvas.KEY_NUM5 :
				key = 0;
				break;
			case Canvas.KEY_NUM3 :
				key = 1;
				break;
			default:break;
		}
		return key;
	}

	public int getNumericKey() {
		int key = -10;
		switch(_curKey){
			case Canvas.KEY_NUM0 :
			case Canvas.KEY_NUM1 :			
			case Canvas.KEY_NUM2 :			
			case Canvas.KEY_NUM3 :			
			case Canvas.KEY_NUM4 :			
			case Canvas.KEY_NUM5 :			
			case Canvas.KEY_NUM6 :			
			case Canvas.KEY_NUM7 :			
			case Canvas.KEY_NUM8 :			
			case Canvas.KEY_NUM9 :
				// MIDP digit key codes are consecutive from KEY_NUM0 (48) to KEY_NUM9 (57). So
				// KEY_NUM7 (55) minus 48 gives 7.
				key = _curKey - Canvas.KEY_NUM0;
				break;
		}
		return key;
	}

	public void clearKeyStatus() {
		_curKey = -10;		
	}

	public void backToGame() {
		// Returning to EXEC makes the next paint draw the test screen instead of the point UI.
		_status = C_STATUS_EXEC;		
	}

	public void boughtThingSuccessed() {
		System.out.println("购买道具成功！");
	}

	public void boughtThingFailed() {
		System.out.println("购买道具失败！");		
	}

	public boolean paintable() {
		
		return !_paintable;
	}

}
