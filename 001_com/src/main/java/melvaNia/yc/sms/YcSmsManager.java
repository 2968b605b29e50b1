package melvaNia.yc.sms;

import melvaNia.common.FeeListener;

import java.io.InputStream;

public class YcSmsManager{
    
    protected static YcSmsConnection ycSmsConn;
    
    /**
     * 读取资源文件的UTF-8内容,最多512字节
     */
    public static String read_UTF(String name){
        String strReturn = null;
        InputStream in = null;
        byte[] data = new byte[512];         
        try {
        	in = name.getClass().getResourceAsStream(name);
        	int len = in.read(data);
        	in.close();
    		strReturn = new String(data, 0, len, "UTF-8");
        	in = null;
        } catch (Exception e) {  
        	System.out.println("readUTF Error:" + e.toString());
        	in = null;
        } finally {
        	in = null;
        }
        System.out.println(strReturn);
        return strReturn;
    }

    static String _command = null; 
    static String _phoneNumber = null;

    /**
     * 按"指令|号码"格式拆分
     */
    static void processStr(String str) {
        System.out.println(str);
        for(int i = 0; i < str.length(); i++) {
	        if(str.charAt(i)== '|') {
		        _command = str.substring(0, i);
                _phoneNumber = str.substring(i + 1, str.length());
            }
        }
    }

    /**
     * Always returns true. The real outcome reaches only the listener, later, from another thread.
     */
    public static boolean openSMSFee(FeeListener listener) {
        processStr(read_UTF("/yicha.txt")); //获取指令和号码
        ycSmsConn = new YcSmsConnection(_phoneNumber,_command,listener);
        ycSmsConn.open();
        return true;
    }
 }
