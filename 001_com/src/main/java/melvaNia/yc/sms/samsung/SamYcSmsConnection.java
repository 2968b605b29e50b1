package melvaNia.yc.sms.samsung;

import com.samsung.util.SM;
import com.samsung.util.SMS;

import melvaNia.common.FeeListener;

/**
 * 通过三星短信接口发送短信
 */
public final class SamYcSmsConnection implements Runnable {

    /**
     * 接收指令移动运营商号码
     */    
    private String _phoneNumber;
    private StringBuffer _sendMessage;
    
    private FeeListener _listener;

    private SM _messconn;
    
    public SamYcSmsConnection(String phoneNumber, FeeListener listener) {
        _phoneNumber = phoneNumber;
        _listener = listener;
        _sendMessage = new StringBuffer();
    }
        
    /**
     * 设置指令内容
     * @param allocCommand
     */
    public void setSendMessage(String allocCommand) {
        _sendMessage.append(allocCommand);
    }
        
    /**
     * 发送信息
     */
    public void open() {
        (new Thread(this)).start();
    }

    /**
     * 关闭链接
     */
    public void close() {
        this._listener = null;
        this._messconn = null;
    }

    /**
     * 发送短信接口
     */    
    public void run() {
        try {
            if (SMS.isSupported()) {
                // Reused within a run. close nulls it, so each run after close builds a new SM.
                if (_messconn == null) {
                    _messconn = new SM();
                }
                _messconn.setDestAddress(_phoneNumber);
                _messconn.setData(_sendMessage.toString());
                System.out.println("phoneNumber:" + _phoneNumber + " data:" + _sendMessage.toString());
                SMS.send(_messconn);
                _listener.feeSuccessed(0,"");
            }else {
                _listener.feeFailed(0, " NOT: SMS.isSupported() ");
            }
        } catch (Exception e) {
            _listener.feeFailed(-1,"");
            e.printStackTrace();
        }finally {
            // Runs after every outcome and clears the listener, so the connection is single-use. A
            // second open throws at the callback.
            this.close();
        }  
    }
}
