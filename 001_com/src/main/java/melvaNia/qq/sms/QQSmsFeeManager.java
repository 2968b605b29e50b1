/*
 * Static entry points that gather billing data from the QQSMS helper and the GameID application
 * property, then start a QQSmsConnection send. openSMSFee takes the number and command from
 * requestSMS, or from a price-based default, and builds a fee message. openSMSUploadScore uses
 * getFreeCode and builds a score message. Both return true as soon as the sending thread starts,
 * so the outcome arrives only through the FeeListener.
 */
package melvaNia.qq.sms;

import com.qq.sms.QQSMS;

import melvaNia.common.FeeListener;
import melvaNia.common.Utils;

import javax.microedition.midlet.MIDlet;

public final class QQSmsFeeManager
{
	/**
	 * Fallback pairs, command first and number second, used when requestSMS gives no usable pair.
	 */
	protected static final String[] defaultOneYuan = new String[]{"63", "106662269"};
	protected static final String[] defaultTwoYuan = new String[]{"JG", "1066170073"};

	/**
	 * 发起短信计费
	 * @param main           MIDlet对象
	 * @param price          计费点金额，单位元
	 * @param feePointType   计费点类型
	 * @param feePointIndex  计费点序号
	 * @param listener       计费流程监听器
	 */
	public static boolean openSMSFee(MIDlet main, int price, String feePointType, String feePointIndex, FeeListener listener)
	{
		//gameid
		String gameId = Utils.getJarPropertyValue(main, "GameID");
		
		//对于获取dx资
		QQSMS mQQSms = new QQSMS(main);
		String[] sms = mQQSms.requestSMS(price);
		String phoneNumber, command;
		// Entry 0 is the command and entry 1 the number; both must be non-null and non-empty to be
		// used.
		if(sms.length > 0 && sms[0] != null & sms[1] != null && sms[0].length() > 0 && sms[1].length() > 0)
		{
			phoneNumber = sms[1];
			command = sms[0];
		}
		else
		{
			// Only a price of exactly 1 uses the first default; any other price, such as 0 or 5,
			// uses the second.
			if(price == 1)
			{
				phoneNumber = defaultOneYuan[1];
				command = defaultOneYuan[0];
			}
			else
			{
				phoneNumber = defaultTwoYuan[1];
				command = defaultTwoYuan[0];
			}
		}
		
		// 首先获取渠道信息
		String firstChannel = mQQSms.getChannelFirst();
		String secondChannel = mQQSms.getChannelSecond();
		String interChannel = mQQSms.getInterChannel();
		String term = mQQSms.getTerm();
		String qq = mQQSms.getQQ();
		
		//生成连接并传递计费参数
		QQSmsConnection wmaConnection = new QQSmsConnection(phoneNumber, command, null, listener);
		wmaConnection.setSendMessage(gameId, "Z600", 
				firstChannel, secondChannel, interChannel, 
				term, qq, 
				feePointType, feePointIndex );
		
		//开始计费
		wmaConnection.open();
		
		//调用成功
		return true;
	}
	
	/**
	 * 发送积分上传的短信
	 * @param score  分数
	 * @param qq     QQ号
	 */
	public static boolean openSMSUploadScore(MIDlet main, int score, String qq, FeeListener listener)
	{
		//gameid
		String gameId = Utils.getJarPropertyValue(main, "GameID");
		
		//对于获取dx资
		QQSMS mQQSms = new QQSMS(main);
		
		String[] sms = mQQSms.getFreeCode();
		// The pair is taken as is; unlike the fee path, there is no default fallback.
		String  phoneNumber = sms[1], command = sms[0];
		
		//生成连接并传递上传参数
		QQSmsConnection wmaConnection = new QQSmsConnection(phoneNumber, command, null, listener);
		wmaConnection.setSendUploadScore(gameId, qq, score, "Z600");
		
		//开始发送
		wmaConnection.open();
		
		//调用成功
		return true;
	}

	private QQSmsFeeManager()  {}

}
