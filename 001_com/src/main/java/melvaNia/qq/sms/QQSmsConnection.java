package melvaNia.qq.sms;

import melvaNia.common.FeeListener;
import melvaNia.common.MD5;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class QQSmsConnection implements Runnable
{
	private MessageConnection _messconn;
	private String _port;
	private String _phoneNumber;
	private String _command;
	private StringBuffer _sendMessage;
	private FeeListener _listener;
	
	/**
	 * Field separator between message tokens; despite its name it is a single space.
	 */
	private static final String comma = " " ;
    
	public QQSmsConnection( String phoneNumber, String command, String port, FeeListener listener )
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
		// The payload is the command, a fixed token, the game id, the channel id, the three
		// channel fields, term, qq, fee point type and fee point index, and the channel id again,
		// all joined by spaces; a null argument is appended as the text null by StringBuffer.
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
		// The tail has the form "115 gameid qq score XXYY#channelid", where XXYY is the first two
		// and last two characters of the MD5 string of the first four fields; a digest starting
		// "ab" and ending "9f" adds " ab9f".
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
		// Sending happens off the calling thread, so open returns before the listener is called.
		new Thread( this ).start() ;
	}
	
	public void close()
    {
		try
        {
            // Errors while closing are printed and ignored so the references below are still
            // cleared.
            if( _messconn != null )
            { 
                _messconn.close() ;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

		_listener = null;
		_messconn = null;
	}
	
	public void run()
    {
		try
		{
			if( _messconn == null )
			{
				StringBuffer address = new StringBuffer( "sms://" );
				address.append( _phoneNumber );
				if( _port != null && _port.length() > 0 )
				{
					address.append( ':' );
					address.append( _port );
				}
				_messconn = (MessageConnection) Connector.open( address.toString() );
			}
			
			TextMessage message = (TextMessage) _messconn.newMessage( MessageConnection.TEXT_MESSAGE );
			message.setPayloadText( _sendMessage.toString() );
			// send message
			_messconn.send( message );
			// Success is reported once send returns; any exception from opening, building or
			// sending reports failure with code -1 instead.
			_listener.feeSuccessed( 0 , "" ) ;
		}catch( Exception e )
		{
			_listener.feeFailed( -1 , "" ) ;
			e.printStackTrace();
		}finally
		{
			// Runs after either callback, so the listener is invoked before it is nulled.
			close();
		}
	}
}
