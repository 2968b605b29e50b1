package melvaNia.yc.sms;

import melvaNia.common.FeeListener;

import javax.wireless.messaging.MessageConnection;

/**
 * Never sends anything. run only reports success to the listener, so the number and message are
 * stored but not read here.
 */
public class YcSmsConnection implements Runnable {

    private String _phoneNumber;
    private StringBuffer _sendMessage;
    
    private FeeListener _listener;
    
    private MessageConnection _messconn;

    public YcSmsConnection(String phoneNumber, String command, FeeListener listener) {
        _phoneNumber = phoneNumber;
        _sendMessage = new StringBuffer();
	    _sendMessage.append(command);
        _listener = listener;
    }

    /**
     * Appends rather than replaces, so the text follows the command given to the constructor.
     */
    public void setSendMessage(String allocCommand) {
	    _sendMessage.append(allocCommand);
    }   
    
    /**
     * 直接回调成功,不发送短信
     */
    public void run() {
	    _listener.feeSuccessed(0,"");
    }

    public void open() {
	    (new Thread(this)).start();
    }

    /**
     * Clears the listener, so a run that starts after close throws at the callback.
     */
    public void close() {
	    try {
	        if (_messconn != null) {
		        _messconn.close();
		    }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
        this._listener = null;
        this._messconn = null;
    }
}
