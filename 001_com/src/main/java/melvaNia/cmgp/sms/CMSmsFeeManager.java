/*
 * Sends a billing command as one SMS on a background thread and reports the result through a
 * FeeListener. openSMSFee reads the JAR attribute Sender for the number, fills a new instance and
 * starts it. run then opens a WMA connection, sends the command as a text message and reports back
 * once.
 */
package melvaNia.cmgp.sms;

import melvaNia.common.FeeListener;
import melvaNia.common.Utils;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 移动短信计费：把指令作为短信发到 JAR 属性 Sender 的号码。
 */
public final class CMSmsFeeManager implements Runnable
{
	private String _phoneNumber;
	private String _command;
	private FeeListener _listener;

	/**
	 * Returns true once the sending thread is started; the outcome arrives through the listener.
	 */
	public static boolean openSMSFee(MIDlet main, String command, FeeListener listener)
	{
		CMSmsFeeManager sms = new CMSmsFeeManager();
		sms._phoneNumber = Utils.getJarPropertyValue(main, "Sender");
		sms._command = command;
		sms._listener = listener;
		// The send happens off the caller's thread, so the true returned next says nothing about
		// whether the message went out.
		new Thread(sms).start();
		return true;
	}

	public void run()
	{
		MessageConnection conn = null;
		try
		{
			conn = (MessageConnection) Connector.open("sms://" + _phoneNumber);
			TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(_command);
			conn.send(message);
			// The listener hears of success only after send returns without throwing.
			_listener.feeSuccessed(0, "");
		}
		catch (Exception e)
		{
			_listener.feeFailed(-1, e.toString());
		}
		finally
		{
			// A failed close is swallowed, so it can't add a second report after the one already
			// given.
			try
			{
				if (conn != null)
				{
					conn.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	private CMSmsFeeManager() {}
}
