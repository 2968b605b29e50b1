/*
 * Reads AppID and ChannelID from the JAR properties, passes them with fixed fields to the
 * SM/SMS-based connection, and starts its send thread.
 */
package melvaNia.sina.sms.v10.samsung;

import melvaNia.common.FeeListener;
import melvaNia.common.Utils;

import javax.microedition.midlet.MIDlet;

public final class SamSinaSmsFeeManagerV10 
{
	private SamSinaSmsFeeManagerV10(){};
	
	public static boolean openSMSFee(MIDlet main, 
			String phoneNumber, String command, String money
			,String downloadContent, String sinaReserve
			,String uploadContent, FeeListener listener)
	{
		String _appId = Utils.getJarPropertyValue(main, "AppID");
		String _chanelId = Utils.getJarPropertyValue(main, "ChannelID");
		
		SamSinaSmsConnection wmaConnection = new SamSinaSmsConnection(phoneNumber, command, null, listener);
		wmaConnection.setSendMessage(money,"56",_appId,_chanelId,downloadContent,sinaReserve,uploadContent,"3","C");
		wmaConnection.open();
		// Returns true once the thread is started; whether the SMS went out is reported only to
		// the listener.
		return true;
	}
}
