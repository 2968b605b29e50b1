/*
 * Joins fee fields with commas, adds a four-character check, and sends the result as one SMS on
 * its own thread, reporting to a FeeListener. Call setSendMessage() once before open(), because
 * each call appends a full record. run() always ends in close(), which drops the connection and
 * the listener, so one instance serves one send.
 */
package melvaNia.sina.sms.v10;

import melvaNia.common.FeeListener;
import melvaNia.common.MD5;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Builds a comma-separated message with a check suffix. open() starts a thread whose run() sends
 * it as an SMS through WMA, as the Samsung twin does through SM/SMS.
 */
public final class SinaSmsConnection 
	implements Runnable
{
	private static final String comma = ",";
	
	private String _phoneNumber;
	private String _command;
	private String _port;
	private StringBuffer _sendMessage;
	private FeeListener _listener;
	private MessageConnection _messconn;
	
	public SinaSmsConnection(String phoneNumber, String command, String port, FeeListener listener)
	{
		_phoneNumber = phoneNumber;
		_command = command;
		_port = port;
		_sendMessage = new StringBuffer();
		_listener = listener;
	}
	
	public void setSendMessage(String _money, String _company,String _appId,String _chanelId,String _downloadContent
			,String _sinaReserve,String _type,String _param,String _cpReserve)
	{
		_sendMessage.append(_command).append(comma);
		_sendMessage.append(_money).append(comma);
		_sendMessage.append(_company).append(comma);
		_sendMessage.append(_appId).append(comma);
		_sendMessage.append(_chanelId).append(comma);
		_sendMessage.append(_downloadContent).append(comma);
		_sendMessage.append(_sinaReserve).append(comma);
		_sendMessage.append(_type).append(comma);
		_sendMessage.append(_param).append(comma);
		_sendMessage.append(_cpReserve);
		
		// The check comes from the digest of the nine joined fields, taken before the suffix is
		// added.
		String md5Msg = new MD5().calcMD5(_sendMessage.toString());
		
		String checkA = md5Msg.substring(0, 2);
		String checkB = md5Msg.substring(md5Msg.length() - 2, md5Msg.length());
		
		// Example: a digest starting 9a and ending 3f makes the message end with ,9a3f.
		_sendMessage.append(comma).append(checkA).append(checkB);
	}
	
	public void open()
	{
		Thread th = new Thread(this);
		th.start();
	}
	
	public void close()
	{
		try 
		{
			if (_messconn != null)
				_messconn.close();	
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		_listener = null;
		_messconn = null;
	}
	
	public void run()
	{
		try
		{
			_messconn = (MessageConnection) Connector.open("sms://" + _phoneNumber
					+ (_port != null && _port.length() > 0 ? ":" + _port : ""));
			TextMessage message = (TextMessage) _messconn.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(_sendMessage.toString());
			_messconn.send(message);
			_listener.feeSuccessed(0, "");
		}
		catch (Exception e)
		{
			// Any exception, from opening the connection through sending, reports -1 instead of
			// the success code 0.
			_listener.feeFailed(-1, "");
		}
		finally
		{
			close();
		}
	}
}
