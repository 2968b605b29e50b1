/*
 * Builds the same messages as the WMA-based sender but sends them through the com.samsung.util SMS
 * classes on a background thread. A caller sets the number and command in the constructor, appends
 * one payload with setSendMessage or setSendUploadScore, then calls open. run checks
 * SMS.isSupported, fills an SM with the destination and text, sends, reports to the FeeListener
 * and finally calls close.
 */
package melvaNia.qq.sms.samsung;

import com.samsung.util.SM;
import com.samsung.util.SMS;

import melvaNia.common.FeeListener;
import melvaNia.common.MD5;

public final class SamQQSmsConnection implements Runnable
{
	private SM _messconn;
	private String _port;
	private String _phoneNumber;
	private String _command;
	private StringBuffer _sendMessage;
	private FeeListener _listener;
	
	/**
	 * Single space used as the token separator.
	 */
	private static final String comma = " " ;
    
	public SamQQSmsConnection( String phoneNumber, String command, String port, FeeListener listener )
    {
		_phoneNumber = phoneNumber;
		_command = command;
		_port = port;
		_sendMessage = new StringBuffer();
		_listener = listener;			
    }
	
	/**
	 * 设置发送的短信
	 * @param gameid 游戏的ID
	 * @param channelId 
	 * @param interChannel 
	 * @param term 
	 * @param qq 
	 */
	public void setSendMessage( String gameid, String channelId, 
								String firstChannel, String secondChannel, String interChannel, // 渠道信息
								String term, String qq, //  付费点的信息
								String feePointType, String feePointIndex)
	{
		// Token order: command, fixed token, game id, channel id, first, second and inter channel,
		// term, qq, fee point type, fee point index and the channel id again, all space-separated.
		_sendMessage.append( _command ) ;
		_sendMessage.append( comma );
		_sendMessage.append( "115" ) ;
		_sendMessage.append( comma );
		_sendMessage.append( gameid ) ;
		_sendMessage.append( comma );
		_sendMessage.append( channelId ) ;
		_sendMessage.append( comma );
		_sendMessage.append( firstChannel ) ;
		_sendMessage.append( comma );
		_sendMessage.append( secondChannel ) ;
		_sendMessage.append( comma );
		_sendMessage.append( interChannel ) ;
		_sendMessage.append( comma );
		_sendMessage.append( term ) ;
		_sendMessage.append( comma );
		_sendMessage.append( qq ) ;
		_sendMessage.append( comma );
		_sendMessage.append( feePointType );
		_sendMessage.append( comma );
		_sendMessage.append( feePointIndex );
		_sendMessage.append( comma );
		_sendMessage.append( channelId ) ;
	}
	
	
	/**
	 * 上传分数
	 * @param qq qq号
	 * @param score 提交的分数
	 * @param channelid cp渠道的ID
	 */
	public void setSendUploadScore( String gameid, String qq, int score, String channelid )
	{
		// The result is the command and a space, then "115 gameid qq score", a space, the first
		// two and last two characters of the MD5 of that four-field string, then "#" and
		// channelid.
		_sendMessage.append( _command ) ;
		_sendMessage.append( comma );
		// 生成md5
		StringBuffer strBuffer = new StringBuffer() ;
		strBuffer.append("115");
		strBuffer.append(comma);
		strBuffer.append(gameid);
		strBuffer.append(comma);
		strBuffer.append( qq );
		strBuffer.append(comma);
		strBuffer.append( score );
		String coding = new MD5().calcMD5( strBuffer.toString() ) ;
		
		String s1 = coding.substring(0,2);
		String s2 = coding.substring( coding.length() - 2 , coding.length() );
		strBuffer.append(comma);
		strBuffer.append( s1 ) ;
		strBuffer.append( s2 );
		
		_sendMessage.append( strBuffer.toString() ) ;
        _sendMessage.append( "#" );
        _sendMessage.append( channelid );
	}
	
	public void open()
	{
		// open returns at once; the listener hears the result from the new thread.
		new Thread( this ).start() ;
	}
	
	public void close()
    {
		// There is no connection to close here; clearing both references lets a finished instance
		// release its listener.
		_listener = null;
		_messconn = null;
	}
	
	public void run()
    {
		try
		{
			// When the platform reports no SMS support, failure code 0 with an explanatory text is
			// sent instead of -1, so the two cases differ in their code.
			if( SMS.isSupported() )
			{
				if( _messconn == null )
				{
					_messconn = new SM();
				}
		
				_messconn.setDestAddress( _phoneNumber );
				_messconn.setData( _sendMessage.toString() );
				// send message
				System.out.println("phoneNumber:"+_phoneNumber+" data:"+_sendMessage.toString());
				SMS.send( _messconn );
				_listener.feeSuccessed( 0 , "" ) ;
			}
			else
			{
				_listener.feeFailed( 0 , " NOT: SMS.isSupported() " ) ;
			}
		}catch( Exception e )
		{
			// Any exception, including one from the SM setters or SMS.send, is reported as code
			// -1.
			_listener.feeFailed( -1 , "" ) ;
			e.printStackTrace();
		}finally
		{
			close();
		}
	}
}
