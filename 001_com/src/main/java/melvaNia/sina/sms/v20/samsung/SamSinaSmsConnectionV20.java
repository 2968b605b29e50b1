/*
 * Builds a space-separated text message from billing fields or from score fields, then sends it to
 * the given number on a background thread and reports the result to a FeeListener. A caller
 * constructs it, calls one of the set methods to fill the shared buffer, then calls open. run
 * reads that buffer, so the setter must finish before open is called. The finally step in run
 * calls close, which clears the listener, so each instance serves a single send.
 */
package melvaNia.sina.sms.v20.samsung;

import com.samsung.util.SM;
import com.samsung.util.SMS;

import melvaNia.common.FeeListener;
import melvaNia.common.MD5;

public final class SamSinaSmsConnectionV20 implements Runnable
{
	private String _phoneNumber;
	private String _command;
	private String _port;
	/**
	 * Both setters only append to this buffer and never clear it, so a second setter call adds a
	 * second message after the first.
	 */
	private StringBuffer _sendMessage;
	private FeeListener _listener;
	/**
	 * The field separator is a single space, not a comma.
	 */
	private static final String comma = " "; //分隔符
	/**
	 * Created on first use in run and cleared by close.
	 */
	private SM _messconn;
	
	public SamSinaSmsConnectionV20(String phoneNumber,String command,String port,FeeListener listener)
	{
		_phoneNumber = phoneNumber;
		_command = command;
		_port = port;
		_sendMessage = new StringBuffer();
		_listener = listener;
	}
	
	//-------------------------------------------------------
	//交易数据设置
	//-------------------------------------------------------
	/**
	 * 设置基本支付消息
	 */
	public void setSendMessage(String gameid,String channelId,String firstChannel,String secondChannel,String interChannel,String term,String qq,String feePointType,String feePointIndex)
	{
		// Fields go in a fixed order: command, the literal "56", gameid, channelId and the other
		// arguments, with channelId repeated at the end. A null argument is appended as the text
		// "null".
		_sendMessage.append(_command);
		_sendMessage.append(comma); 
		_sendMessage.append("56");
		_sendMessage.append(comma);
		_sendMessage.append(gameid);
		_sendMessage.append(comma);
		_sendMessage.append(channelId);
		_sendMessage.append(comma);
		_sendMessage.append(firstChannel);
		_sendMessage.append(comma);
		_sendMessage.append(secondChannel);
		_sendMessage.append(comma);
		_sendMessage.append(interChannel);
		_sendMessage.append(comma);
		_sendMessage.append(term);
		_sendMessage.append(comma);
		_sendMessage.append(qq);
		_sendMessage.append(comma);
		_sendMessage.append(feePointType);//扣费点类型
		_sendMessage.append(comma);
		_sendMessage.append(feePointIndex);//扣费点索引
		_sendMessage.append(comma);
		_sendMessage.append(channelId);
	}	
	
	/**
	 * 设置上传积分消息
	 */
	public void setSendUploadScore(String gameid,String qq,int score,String channelid)
	{
	    _sendMessage.append(_command);
		_sendMessage.append(comma);
		 
		// The checksum covers only "56 gameid qq score", not the command or the channel id.
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("56");
		strBuffer.append(comma);
		strBuffer.append(gameid);
		strBuffer.append(comma);
		strBuffer.append(qq);
		strBuffer.append(comma);  
		strBuffer.append(score);
	
		// 校验码：MD5 的前两位加后两位
		String coding = new MD5().calcMD5(strBuffer.toString());
		// The check code is the first two and the last two characters of the calcMD5 result; for a
		// result "ab…yz" the appended code is "abyz".
		String s1 = coding.substring(0,2);
		String s2 = coding.substring(coding.length() - 2, coding.length());
		
		strBuffer.append(comma);
		strBuffer.append(s1);
		strBuffer.append(s2);
		
		_sendMessage.append(strBuffer.toString());
		// '#' separates the checksummed part from the channel id, which falls outside the
		// checksum.
		_sendMessage.append("#");
		_sendMessage.append(channelid );
	}	
	
	/**
	 * 打开连接
	 */
	public void open()
	{
		// open returns at once, and the result arrives later through listener calls made on the
		// new thread.
		new Thread(this).start();
	}
	
	/**
	 * 关闭连接
	 */
	public void close()
	{
		// Once the listener is cleared, the instance should not be opened again.
		_listener = null;
		_messconn = null;
	}
	
	/**
	 * 开启短信费点
	 */
	public void run()
	{
		try
		{
			if(SMS.isSupported())
			{
				if(_messconn == null)
				{
					_messconn = new SM();
				}
				_messconn.setDestAddress(_phoneNumber);
				_messconn.setData(_sendMessage.toString());
				System.out.println("phoneNumber:" +  _phoneNumber+ " data:" + _sendMessage.toString());
				SMS.send(_messconn);
				// Success is reported as code 0 as soon as SMS.send returns without throwing.
				_listener.feeSuccessed(0,"");
			}
			else
			{
				// No SMS support is reported as code 0 with a reason text, while an exception is
				// reported as -1, so the listener can tell the two apart.
				_listener.feeFailed(0," NOT: SMS.isSupported() ");
			}
		}
		catch (Exception e)
		{
			_listener.feeFailed(-1,"");
			e.printStackTrace();
		}
		finally
		{
			// Runs after both success and failure.
			close();
		}
	}
}
