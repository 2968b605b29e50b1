/*
 * Uses the same message format and check suffix as the WMA variant, but sends through the
 * com.samsung.util SM and SMS API on a background thread. setSendMessage() must be called once
 * before open(), since each call appends another record. Every run ends in close(), which clears
 * the listener and the message object.
 */
package melvaNia.sina.sms.v10.samsung;

import com.samsung.util.SM;
import com.samsung.util.SMS;

import melvaNia.common.FeeListener;
import melvaNia.common.MD5;

public final class SamSinaSmsConnection 
	implements Runnable
{
	private static final String comma = ",";
	
	private String _phoneNumber;
	private String _command;
	private String _port;
	private StringBuffer _sendMessage;
	private FeeListener _listener;
	private SM _messconn;
	
	public SamSinaSmsConnection(String phoneNumber, String command, String port, FeeListener listener)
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
		
		// The two-plus-two check characters come from the digest of the fields before the suffix;
		// a digest beginning 9a and ending 3f appends ,9a3f.
		String md5Msg = new MD5().calcMD5(_sendMessage.toString());
		
		String checkA = md5Msg.substring(0, 2);
		String checkB = md5Msg.substring(md5Msg.length() - 2, md5Msg.length());
		
		_sendMessage.append(comma).append(checkA).append(checkB);
	}
	
	public void open()
	{
		Thread th = new Thread(this);
		th.start();
	}
	
	public void close()
	{
		_listener = null;
		_messconn = null;
	}
	
	public void run()
	{
		try 
		{
			// Without SMS support nothing is sent, and the listener gets code 0 with a reason text
			// rather than -1.
			if (SMS.isSupported()) 
			{
			   // _messconn is null on the first run, so a new SM is made here.
			   if (_messconn == null) 
			   {
				   _messconn = new SM();
			   }
			   _messconn.setDestAddress(_phoneNumber);
			   _messconn.setData(_sendMessage.toString());
			   System.out.println("phoneNumber:" + _phoneNumber + " data:" + _sendMessage.toString());
			   SMS.send(_messconn);
			   _listener.feeSuccessed(0, "");
		   }
		   else 
			   _listener.feeFailed(0, " NOT: SMS.isSupported() ");
		}
		catch (Exception ex)
		{
			// Exceptions from building or sending the message report -1.
			_listener.feeFailed(-1, "");
			ex.printStackTrace();
		}
		finally 
		{
			close();	
		}
	}
}
