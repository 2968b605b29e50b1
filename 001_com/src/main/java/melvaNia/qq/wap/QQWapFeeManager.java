/*
 * Performs a WAP check for a game. It builds a URL from fixed parameters plus the GameID and
 * ChannelID properties, queues one POST with an empty body on a new Communicator, and treats the
 * reply text success as the only positive outcome. Every callback first forwards the reply or
 * error text to receivedContent with the current status. success or failed then aborts the
 * communicator and calls the listener once before dropping it.
 */
package melvaNia.qq.wap;

import melvaNia.common.CallBack;
import melvaNia.common.FeeListener;
import melvaNia.common.Utils;

import javax.microedition.midlet.MIDlet;

/**
 * 联网计费管理
 * 
 */
public class QQWapFeeManager implements CallBack {
	/**
	 * Status passed to receivedContent while the request is pending; success switches it to
	 * STATUS_IDLE.
	 */
	private static final int REQUEST_SEND_PAGE = 0;	
	private static final int STATUS_IDLE = 1;
	private static String HOMEURL = "http://waprelay.qq.com/r/reverse_3004?pb=3004&ps=minigame&cuk=minigame&"; 
	private FeeListener m_listener;
	private Communicator m_comm;
	private int m_status;
	private CommInfo m_commInfo;
	private String   m_url;
	
	/**
	 * WAP连网认证,MIDlet调用该函数发起WAP请求
	 * 
	 * @param main
	 *            MIDlet对象
	 * @param listener
	 *            认证流程监听器
	 */
	public static void openWAPFee(MIDlet main, FeeListener listener)
	{
		//游戏gameid
		String gameId = Utils.getJarPropertyValue(main, "GameID");
		
		//获取WAP渠道
		String channelId = Utils.getJarPropertyValue(main, "ChannelID");
		
		// The constructor only builds the URL; openComm starts the worker and queues the request.
		QQWapFeeManager wap = new QQWapFeeManager(main, gameId, channelId, listener);
		
		wap.openComm();
	}
	
	private QQWapFeeManager(MIDlet main, String gameid, String channelId, FeeListener listener)
	{
		this.m_listener = listener;
		
		//初始化请求的URL地址
		StringBuffer url = new StringBuffer();
		url.append( HOMEURL );
		url.append("cp=");
		url.append("50");
		url.append("&game=");
		url.append(gameid);
		url.append("&channel=");
		url.append(channelId);
		
		this.m_url = url.toString();	
	}
	
	private void openComm() {
		m_status = REQUEST_SEND_PAGE;//初始默认发送结果页面
		
		m_comm = new Communicator();
		// Empty parameters and method 1 give a POST with Content-Length 0; this object is the
		// callback.
		m_commInfo = new CommInfo(m_url,
				"",this,1);
		
		// false means no extra accept headers are added.
		m_comm.addRequest(m_commInfo,false);
	}
	
	private void closeComm() {
		m_comm.abort();
		m_comm = null;
	}
	
	public void callBack(Object obj) {// 成功:byte[]  失败：Exception
		try {
			if (obj instanceof byte[]) {
				// The listener sees the raw reply before it is judged.
				m_listener.receivedContent(m_status, new String((byte[]) obj));
				handleData((byte[])obj);	
			}else {
				m_listener.receivedContent(m_status, obj.toString());
				handleException(obj);	
			}
		}catch (Exception e) {
			handleException(e);			
		}
	}
	
	private void handleData(byte[] data)
	{	
		String ret =  new String((byte[])data);

        // An exact match is required; "success\n" or "SUCCESS" is treated as failure.
        if(ret.equals("success")==true)
		{
			success(0,ret);
		}else
		{
			failed("联网返回参数不正确");
		}
	}
	
	private void handleException(Object object)
	{
		// The exception detail is not passed on; the listener gets a fixed message.
		failed("联网失败，网络出现异常!");
	}
	
	private void success(int id ,String info) {
		// abort ends the worker loop and the reference is dropped.
		closeComm();
		
		if(m_listener != null) {
			StringBuffer result = new StringBuffer( " 状态:" );
			result.append( info );
			m_listener.feeSuccessed(id, result.toString());
			// Cleared so a later callback cannot notify the listener again.
			m_listener = null;
		}
		
		m_status = STATUS_IDLE;
	}
	
	/**
	 * Unlike success, this method leaves m_status unchanged.
	 */
	private void failed(String info) {
		closeComm();
		
		if(m_listener != null) {
			StringBuffer result = new StringBuffer( " 状态:" );
			result.append( info );
			m_listener.feeFailed(-1, result.toString());
			m_listener = null;
		}
		
	}
}
