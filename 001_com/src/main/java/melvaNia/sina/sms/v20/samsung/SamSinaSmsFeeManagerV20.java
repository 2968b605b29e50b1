/*
 * Starts either an SMS payment or a score upload. Each path reads values with
 * Utils.getJarPropertyValue, asks SINASMS for a command and a destination number, and builds a
 * SamSinaSmsConnectionV20 from them. It then opens that connection on its own thread. The boolean
 * result only says whether a send was started; the real outcome reaches the FeeListener later.
 */
package melvaNia.sina.sms.v20.samsung;

import cn.com.galvevio.sms.SINASMS;

import melvaNia.common.FeeListener;
import melvaNia.common.Utils;

import javax.microedition.midlet.MIDlet;

public final class SamSinaSmsFeeManagerV20 
{	
	/**
	 * 开启短信小额支付
	 * @param main
	 * @param price 支付价格
	 * @param feePointType 费点类型
	 * @param feePointIndex 费点索引
	 * @param listener
	 * @return 是否已发起支付
	 */
	public static boolean openSMSFee(MIDlet main,int price,String feePointType,String feePointIndex,FeeListener listener)
	{
		// Values are read under the keys "GameID" and "Term".
		String gameId    = Utils.getJarPropertyValue(main,"GameID");
		String term      = Utils.getJarPropertyValue(main,"Term");

		SINASMS mSinaSms = new SINASMS(main);
		// As used below, element 0 is the command and element 1 is the destination number.
		String[] sms = mSinaSms.requestSMS(price);
		if(sms.length>0 && sms[0] != null & sms[1] != null)
		{
			// If either value is missing or empty, the method prints an error and returns false
			// without calling the listener.
			if (sms[0].length()>0 &&sms[1].length()>0)
			{
				String phoneNumber = sms[1];
				String command      =sms[0];
				String firstChannel  =mSinaSms.getChannelFirst();      
				String secondChannel =mSinaSms.getChannelSecond();       
				String interChannel  =mSinaSms.getInterChannel();;       
				String reserve       =mSinaSms.getSINA();            
				
				// The port is passed as null, and the fixed channel id "Z600" is passed in the
				// channelId slot.
				SamSinaSmsConnectionV20 wmaConnection = new SamSinaSmsConnectionV20(phoneNumber,command,null,listener);
				wmaConnection.setSendMessage(gameId,"Z600",firstChannel,secondChannel,interChannel,term,reserve,feePointType,feePointIndex);
				wmaConnection.open();
				
				return true;
			}
		}
		System.out.println("错误：MENIFEST文件参数错误！！");
		return false;
	}
	
	/**
	 * 通过短信上传积分
	 * @param main
	 * @param score 积分
	 * @param qq
	 * @param listener
	 * @return 总是 true
	 */
	public static boolean openSMSUploadScore(MIDlet main, int score, String qq, FeeListener listener)
	{
		//得到游戏GameId
		String gameId     = Utils.getJarPropertyValue(main,"GameID");
		
		//得到免费通道
		SINASMS mSinaSms = new SINASMS(main);
		// Unlike openSMSFee, the returned array is not checked here, and the method returns true
		// whenever no exception is thrown.
		String[] sms = mSinaSms.getFreeCode();
		
		String phoneNumber = sms[1]; 
		String command     = sms[0];
		
		SamSinaSmsConnectionV20 wmaConnection = new SamSinaSmsConnectionV20(phoneNumber,command,null,listener);
		wmaConnection.setSendUploadScore(gameId,qq,score,"Z600");
		wmaConnection.open();
		
		return true;
	}
	
	/**
	 * A private constructor, because the class offers only static methods.
	 */
	private SamSinaSmsFeeManagerV20()
	{
	}
}
