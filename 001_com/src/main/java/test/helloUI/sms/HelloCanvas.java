/*
 * Shows a test screen and, on the * key, a FeeInfoUI for an SMS charge. Pressing * builds a fresh
 * UI sized to the whole canvas, fills in its four texts and sets the status to SMS, so paint
 * delegates to it. The Yes button starts the SMS fee through SinaSmsFeeManagerV10 with this canvas
 * as the FeeListener. feeSuccessed and feeFailed pass the outcome to the UI's success or fail
 * face. The No button and the Continue button both return to EXEC.
 */
package test.helloUI.sms;

import melvaNia.common.FeeListener;
import melvaNia.common.ui.FeeInfoUI;
import melvaNia.common.ui.FeeInfoUIListener;
import melvaNia.sina.sms.v10.SinaSmsFeeManagerV10;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Test canvas that opens the SMS fee UI.
 */
public class HelloCanvas extends Canvas implements FeeInfoUIListener,FeeListener {
	public static final int C_STATUS_INIT = 0;
	public static final int C_STATUS_EXEC = 1;
	public static final int C_STATUS_SMS  = 2;
	
	private boolean _paintable;
	private MIDlet _main;
    private int _CAMERA_W;
    private int _CAMERA_H;

	private int _status;	
	private FeeInfoUI _smsui;
	private int _curKey;
    private Font _font;	
	
	public HelloCanvas(MIDlet main) {
		super();
        this.setFullScreenMode(true);
		// The dimensions are read once here, and nothing in this class updates them later.
		_CAMERA_W = this.getWidth();
		_CAMERA_H = this.getHeight();
		_font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		_main = main;
		_paintable = false;
		
	}

	/**
	 * Draws the test screen or the fee UI, depending on the current status.
	 * 
	 * @param g
	 *            the Graphics object to be used for rendering
	 */
	public void paint(Graphics g) {
        g.setClip(0,0,_CAMERA_W, _CAMERA_H);
        g.setColor(0xffffff);
        g.fillRect(0,0,_CAMERA_W, _CAMERA_H);
        g.setFont(_font);
        switch(_status){
	    	case C_STATUS_INIT :
	    		// The first paint only clears the area and moves to EXEC. The text appears on the
	    		// next repaint.
	    		_status = C_STATUS_EXEC;
	    		break;
	    	case C_STATUS_EXEC :
	    		g.setColor(0);
				g.drawString("测试通用界面",_CAMERA_W/2, _CAMERA_H/2, Graphics.TOP| Graphics.HCENTER);
				g.drawString("(*)测试", 1, _CAMERA_H-1, Graphics.BOTTOM| Graphics.LEFT);
		    	g.drawString("退出", _CAMERA_W-1, _CAMERA_H-1, Graphics.BOTTOM| Graphics.RIGHT);
	    		break;
	    	case C_STATUS_SMS :
	    		_smsui.paint(g);
	    		break;
        }
    }

	protected void keyPressed(int keyCode){
		_curKey = keyCode;
		switch(keyCode){
			case Canvas.KEY_STAR :
				// A new UI replaces any earlier one on each press, so a previous run's state is
				// dropped.
				_smsui = new FeeInfoUI(this, _font);
				_smsui.setUIRect(0, 0, _CAMERA_W, _CAMERA_H, 5,5);
				_smsui.setUIText("三国动作游戏巨作，点击继续激活游戏（一次付费,终身使用，激活付费８元）。激活后您将会体验到多种华丽的组合技能和强大的无双技能，百人斩万人敌。给您一个空前绝后的战斗史记！快快开始吧！","发送中...","游戏激活成功，afa 活成功活成功活成功活成功活成功活成功活成功活成功","游戏激活失败，bmm活成功活成功活成功活成功活成功");				
				_status = C_STATUS_SMS;
				break;				
			case -7 :
				// Key -7 ends the MIDlet only outside the SMS state. Inside it, the key is still
				// stored, and getKeyStatus maps it to 1.
				if (_status != C_STATUS_SMS) {
					_main.notifyDestroyed();
				}
				break;
		}
	}

	protected void keyReleased(int keyCode) {
		_curKey = -10;
	}
	
	public void pressedYesButton() {
		// All the arguments are passed through unchanged.
		SinaSmsFeeManagerV10.openSMSFee(HelloMidlet.getMIDlet(),
                                               "1060000000",
                                               "MFABC",
                                               "1",
                                               "0091",
                                               "", "50", this);
	}
	public void pressedNoButton() {
		_status = C_STATUS_EXEC;
	}
	public void pressedContinueButton(boolean successed) {
		// Both outcomes return to EXEC. Only a failure also calls reset on the UI.
		if (successed) {
			_status = C_STATUS_EXEC;
		} else {
			_status = C_STATUS_EXEC;
			_smsui.reset();
		}
	}
	// Maps the soft keys and up/down keys to the key code expected by FeeInfoUI.
	public int getKeyStatus() {
		// For example, -6 yields 0 and -2 yields 3. Any other code yields -10.
		int key = -10;
		switch(_curKey){
			case -7 :
				key = 1;
				break;
			case -6 :
				key = 0;
				break;
			case -2 :
				key = 3;
				break;
			case -1 :
				key = 2;
				break;
			default:break;
		}
		return key;
	}

	public void clearKeyStatus() {
		_curKey = -10;
	}

	public void feeSuccessed(int flag, String info) {
		StringBuffer message = new StringBuffer();
		// Flag 1 puts a fixed charge text in front of info. With any other flag, info is shown
		// alone.
		if (flag == 1) {
			message.append("本次消费8元.");
		}
		message.append(info);
		_smsui.requestDisplaySuccessFace(message.toString());
	}

	public void feeFailed(int errId, String info) {
		// errId is ignored, and only info reaches the fail face.
		_smsui.requestDisplayFailFace(info);		
	}

	public void receivedContent(int status, String content) {
	}

	public boolean paintable() {
		// This returns true as long as _paintable keeps the false value the constructor gives it.
		return !_paintable;
	}

}
