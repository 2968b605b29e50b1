/*
 * Builds space-separated message text in one of two layouts and, after open(), calls the
 * listener's feeSuccessed(0, "") on a new thread. Use only one of the two setters per instance,
 * since both append to the same buffer.
 */
package melvaNia.sina.sms.v20;

import melvaNia.common.FeeListener;
import melvaNia.common.MD5;

import javax.wireless.messaging.MessageConnection;

public final class SinaSmsConnectionV20 
	implements Runnable
{
	/**
	 * Despite its name, the separator is a single space.
	 */
	private static final String comma = " ";
	
	private String _phoneNumber;
	private String _command;
	private String _port;
	private StringBuffer _sendMessage;
	private FeeListener _listener;
	private MessageConnection _messconn;
	public SinaSmsConnectionV20(String phoneNumber, String command, String port, FeeListener listener)
	{
		_phoneNumber = phoneNumber;
		_command = command;
		_port = port;
		_sendMessage = new StringBuffer();
		_listener = listener;
	}
	
	public void setSendMessage(String gameid, String channelId,
			String firstChannel, String secondChannel,
			String interChannel, String term, String qq, String feePointType
			, String feePointIndex)
	{
		// Layout: command, 56, gameid, channelId, the three channels, term, qq, feePointType,
		// feePointIndex, then channelId again; no check suffix is added here.
		_sendMessage.append(_command)
			.append(comma).append("56")
			.append(comma).append(gameid)
			.append(comma).append(channelId)
			.append(comma).append(firstChannel)
			.append(comma).append(secondChannel)
			.append(comma).append(interChannel)
			.append(comma).append(term)
			.append(comma).append(qq)
			.append(comma).append(feePointType)
			.append(comma).append(feePointIndex)
			.append(comma).append(channelId);
	}
	
	public void setSendUploadScore(String gameid, String qq, int score, String channelid)
	{
		_sendMessage.append(_command)
			.append(comma);
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("56").append(comma).append(gameid)
			.append(comma).append(qq).append(comma).append(score);
		// The digest covers only '56 gameid qq score', not the command. For gameid G, qq Q and
		// score 120 the text becomes 'cmd 56 G Q 120 xxxx#channelid', where xxxx is the digest's
		// first two and last two characters.
		String md5Msg = new MD5().calcMD5(strBuffer.toString());
		
		String checkA = md5Msg.substring(0, 2);
		String checkB = md5Msg.substring(md5Msg.length() - 2, md5Msg.length());
		strBuffer.append(comma).append(checkA).append(checkB);
		_sendMessage.append(strBuffer.toString()).append("#").append(channelid);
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
		_listener.feeSuccessed(0, "");
	}
}
