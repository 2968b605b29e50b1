package melvaNia.cmgp.sms.samsung;

import melvaNia.common.FeeListener;
import melvaNia.common.Utils;
import melvaNia.yc.sms.samsung.SamYcSmsConnection;

import javax.microedition.midlet.MIDlet;

/**
 * 移动短信计费（三星接口）：把指令作为短信发到 JAR 属性 Sender 的号码。
 */
public final class SamCMSmsFeeManager
{
	/**
	 * Returns true once the sending thread is started; the outcome arrives through the listener.
	 */
	public static boolean openSMSFee(MIDlet main, String command, FeeListener listener)
	{
		SamYcSmsConnection conn = new SamYcSmsConnection(Utils.getJarPropertyValue(main, "Sender"), listener);
		conn.setSendMessage(command);
		conn.open();
		return true;
	}

	private SamCMSmsFeeManager() {}
}
