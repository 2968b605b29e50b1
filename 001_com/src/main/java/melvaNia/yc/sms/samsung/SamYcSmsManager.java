package melvaNia.yc.sms.samsung;

import melvaNia.common.FeeListener;

import java.io.InputStream;

public class SamYcSmsManager{
    
    protected static SamYcSmsConnection ycSmsConn;
    
    /**
     * 读取资源文件的UTF-8内容,最多512字节
     */
    public static String read_UTF(String name){
        String strReturn = null;
        InputStream in = null;
        byte[] word_utf = new byte[512];         
        try {
        	in = name.getClass().getResourceAsStream(name);
        	int len = in.read(word_utf);
        	in.close();
    		strReturn = new String(word_utf, 0, len, "UTF-8");
        	in = null;
        } catch (Exception e) {  
        	System.out.println("readUTF Error:" + e.toString());
        	in = null;
        } finally {
        	in = null;
        }
        // Drops the first character from the log only; the returned string keeps it. A null result
        // from a failed read throws NullPointerException here instead of returning.
        System.out.println(strReturn.substring(1, strReturn.length()));
        return strReturn;
    }

    static String _command = null; 
    static String _phoneNumber = null;

    /**
     * 按"指令|号码"格式拆分
     */
    static void processStr(String str) {
        // Later '|' characters overwrite earlier matches, so the split is at the last one. Without
        // a '|', both fields keep their previous values.
        for(int i = 0; i < str.length(); i++) {
            if(str.charAt(i)== '|') {
                _command = str.substring(0, i);
                _phoneNumber = str.substring(i + 1, str.length());
            }
        }
    }

    /**
     * The command goes in as the message body through setSendMessage, and the number as the
     * destination. Returns true before the send happens.
     */
    public static boolean openSMSFee(FeeListener listener) {
        processStr(read_UTF("/yicha.txt")); //获取指令和号码
        ycSmsConn = new SamYcSmsConnection(_phoneNumber, listener);
        ycSmsConn.setSendMessage(_command);
        ycSmsConn.open();
        return true;
    }
}
