/*
 * Builds one billing order request from application properties, sends it as a POST through a new
 * Communicator, and reports the outcome to a FeeListener. openCMPFFee creates the manager and
 * starts the request. The Communicator thread later calls callBack, which passes the raw reply to
 * receivedContent and then parses it in handleData. success and failed both stop the connection
 * and clear m_listener after notifying, so later results reach no listener.
 */
package melvaNia.cmgp.once;

import melvaNia.common.CallBack;
import melvaNia.common.FeeListener;
import melvaNia.common.Utils;

import javax.microedition.midlet.MIDlet;

/**
 * 移动MP法计费管理类。
 */

public class CMOnceFeeManager implements CallBack {
	private static final String HOMEURL = "http://gmp.i139.cn/bizcontrol/OrderSingleGame?";

	
	// 状态描述
	// 空闲
	private static final int STATUS_IDLE = 1;

	// 首页请求
	private static final int REQUEST_SEND_PAGE = 0;

	/**
	 * 生成计费HTTP请求，发送请求到服务器。
	 */
	public static void openCMPFFee(MIDlet main, 
			FeeListener im_listener) {
		String cpId = "YOUR_CP_ID";
		// The remaining three values are looked up by property name through Utils.
		String cpServiceId = Utils.getJarPropertyValue(main, "CpServiceID");
		String packageId = Utils.getJarPropertyValue(main, "PackageID");
		String channelId = Utils.getJarPropertyValue(main, "ChannelID");
		CMOnceFeeManager cmpf = new CMOnceFeeManager(main, cpId,
				cpServiceId, packageId, channelId, im_listener);

		cmpf.openComm();
	}

	/**
	 * 构造函数
	 * 
	 * @param cpid
	 *            渠道号
	 * @param cpServiceId
	 *            cp用户编码
	 */
	private CMOnceFeeManager(final MIDlet main, final String cpid,
			final String cpServiceId, final String packageId, final String channelId,
			final FeeListener listener) {
		// The query carries sender, cpId, cpServiceId, optional packageId and channelId; packageId
		// is left out when null or empty.
		m_listener = listener;
		StringBuffer url = new StringBuffer();
		url.append(HOMEURL);
		url.append("sender=");
		url.append("202");
		url.append("&cpId=");
		url.append(cpid);
		url.append("&cpServiceId=");
		url.append(cpServiceId);
		if (packageId != null && packageId.length() > 0) {
			url.append("&packageId=");
			url.append(packageId);
		}
		url.append("&channelId=");
		url.append(channelId);

		m_url = url.toString();
		System.out.println(m_url);
	}

	/**
	 * 打开联网通信。
	 */
	private void openComm() {
		// m_status is the code handed to receivedContent with the reply; 0 marks this order
		// request.
		m_status = REQUEST_SEND_PAGE;
		// Creating the Communicator starts its worker thread, and the request then joins its queue
		// with the default accept headers. The body is empty, so the POST is sent with
		// Content-Length 0.
		m_comm = new Communicator();
		// 1 表示 POST 方式
		m_commInfo = new CommInfo(m_url, "", this, 1);
		m_comm.addRequest(m_commInfo, true);
	}

	/**
	 * 关闭通信。
	 */
	private void closeComm() {
		// This runs on the network thread itself when reached from callBack, so abort only flags
		// that thread's loop to stop once the current request returns; clearing m_comm makes
		// repeat calls do nothing.
		if (m_comm != null) {
			m_comm.abort();
			m_comm = null;
		}
	}

	/**
	 * 联网回调接口
	 * 
	 * @param obj
	 *            联网返回数据
	 */
	public void callBack(final Object obj) {
		// A null obj fails the instanceof test and throws at obj.toString(). The catch turns that
		// into a failure report, as it does for any exception from the listener or the parser.
		try {
			if (obj instanceof byte[]) {
				m_listener.receivedContent(m_status, new String(
						(byte[]) (byte[]) obj));
				handleData((byte[])(byte[]) obj);
			} else {
				m_listener.receivedContent(m_status, obj.toString());
				handleException(obj);
			}
		} catch (Exception e) {
			handleException(e);
		}
	}

	/**
	 * 处理联网返回数据
	 * 
	 * @param data
	 *            联网返回数据
	 */
	private void handleData(byte[] data) {
		String ret = new String(data);
		
String hRetFlag = "hRet=";
String statusFlag = "status=";
// Only one character after hRet= and four after status= are read. A reply with hRet=0 and
// status=1300 gives iRet 0 and iStatus 1300, which reports success with id 1. A reply too short
// after a marker, or with non-digits there, throws out to callBack, which reports failure.
int h1 = ret.indexOf(hRetFlag, 0);
int h2 = ret.indexOf(statusFlag, 0);
if(h1 >= 0 && h2 >=0)
{
String hRet = ret.substring(h1 + hRetFlag.length(), h1 + hRetFlag.length()+1);
String status = ret.substring(h2 + statusFlag.length(), h2 + statusFlag.length()+4);
int iRet=Integer.parseInt(hRet);
int iStatus=Integer.parseInt(status);
 // Whatever getStatusCodeInfo returns becomes the text passed to the listener.
 ret=OnceStatusCode.getStatusCodeInfo(iRet, iStatus);
if(iRet==0)
{
if(iStatus==1300)
{
success(1,ret);
}else
{
success(0,ret);
}
}else if(iRet==1)
{//失败
failed(ret);
}else
{
	failed("\u8054\u7f51\u8fd4\u56de\u53c2\u6570\u4e0d\u6b63\u786e");		
} 
} else 
{
	failed("\u8054\u7f51\u8fd4\u56de\u53c2\u6570\u4e0d\u6b63\u786e");
}
		

	}

	/**
	 * 联网异常。
	 * 
	 * @param object
	 *            异常对象
	 */
	private void handleException(Object object) {
		failed("\u8054\u7f51\u5931\u8d25\uff0c\u7f51\u7edc\u51fa\u73b0\u5f02\u5e38!");
	}

	/**
	 * 完成。
	 */
	private void success(int id, String info) {
		// After a success, m_status goes back to STATUS_IDLE (1).
		closeComm();
		if (m_listener != null) {
			StringBuffer result = new StringBuffer(" \u72b6\u6001:");
			result.append(info);
			m_listener.feeSuccessed(id, result.toString());
			m_listener = null;
		}
		m_status = STATUS_IDLE;
	}

	/**
	 * 失败的情况。
	 */
	private void failed(String info) {
		closeComm();
		if (m_listener != null) {
			StringBuffer result = new StringBuffer(" \u72b6\u6001:");
			result.append(info);
			m_listener.feeFailed(-1, result.toString());
			m_listener = null;
		}
	}

	/**
	 * 网络连接对象。
	 */
	private Communicator m_comm;

	/**
	 * 请求对象。
	 */
	private CommInfo m_commInfo;

	/**
	 * 当前的状态。
	 */
	private int m_status;

	/**
	 * 回调接口对象。
	 */
	private FeeListener m_listener;

	/**
	 * url链接地址
	 */
	private String m_url;

}
