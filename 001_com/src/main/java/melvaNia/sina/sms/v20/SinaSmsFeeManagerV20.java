/*
 * Asks SINASMS for a command and a number, builds a space-separated message through
 * SinaSmsConnectionV20, and starts its thread. openSMSFee gets the pair from requestSMS(price) and
 * passes channel values from SINASMS. openSMSUploadScore gets the pair from getFreeCode() and
 * builds a score message instead. Element 0 is used as the command and element 1 as the
 * destination number.
 */
package melvaNia.sina.sms.v20;

import cn.com.galvevio.sms.SINASMS;

import melvaNia.common.FeeListener;
import melvaNia.common.Utils;

import javax.microedition.midlet.MIDlet;

public final class SinaSmsFeeManagerV20 
{
	private SinaSmsFeeManagerV20(){}
	
	public static boolean openSMSFee(MIDlet main, int price
			, String feePointType, String feePointIndex
			, FeeListener listener)
	{
		String gameId = Utils.getJarPropertyValue(main, "GameID");
		String term = Utils.getJarPropertyValue(main, "Term");
		SINASMS mSinaSms = new SINASMS(main);
		String[] sms = mSinaSms.requestSMS(price);
        
        // Both the command and the number must be non-empty; otherwise a manifest-parameter error
        // is printed and false is returned without sending.
        if (sms.length > 0 
        		&& sms[0] != null & sms[1] != null 
        		&& (sms[0].length() > 0 && sms[1].length() > 0))
		{
            String phoneNumber = sms[1];
            String command = sms[0];
			String firstChannel = mSinaSms.getChannelFirst();
			String secondChannel = mSinaSms.getChannelSecond();
			String interChannel = mSinaSms.getInterChannel();
			// The getSINA() value fills the qq slot of the message.
			String reserve = mSinaSms.getSINA();
			SinaSmsConnectionV20 wmaConnection = new SinaSmsConnectionV20(phoneNumber, command, null, listener);
			wmaConnection.setSendMessage(gameId,"Z600", firstChannel
					, secondChannel, interChannel, term
					, reserve, feePointType, feePointIndex);
			wmaConnection.open();
			return true;
		}
        else
        {
        	System.out.println("错误：MENIFEST文件参数错误！！");
        }
        return false;
	}
	
    public static boolean openSMSUploadScore(
    		MIDlet main
    		, int score, String qq
    		, FeeListener listener)
    {
    	String gameId = Utils.getJarPropertyValue(main, "GameID");
		SINASMS mSinaSms = new SINASMS(main);
		String[] sms = mSinaSms.getFreeCode();    		
        String phoneNumber = sms[1];
        String command = sms[0];
		SinaSmsConnectionV20 wmaConnection = new SinaSmsConnectionV20(phoneNumber, command, null, listener);
		wmaConnection.setSendUploadScore(gameId, qq, score, "Z600");
		wmaConnection.open();
		return true;
    }
}
