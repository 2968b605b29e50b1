package melvaNia.sina.wap;

import melvaNia.common.CallBack;
import melvaNia.common.FeeListener;
import melvaNia.common.Utils;

import javax.microedition.midlet.MIDlet;

/**
 * 新浪联网计费管理：一次 GET 请求，服务器返回 "success" 即计费成功。
 */
public class SinaWapFeeManager implements CallBack
{
	private static final String HOMEURL = "http://billing.example/sina/wapfee";

	private FeeListener m_listener;
	private Communicator m_comm;

	/**
	 * WAP计费，MIDlet调用该函数发起请求
	 * @param main   MIDlet对象
	 * @param money  计费金额，单位元
	 */
	public static void openWAPFee(MIDlet main, int money, FeeListener listener)
	{
		String para = "appId=" + Utils.getJarPropertyValue(main, "AppID")
				+ "&channel=" + Utils.getJarPropertyValue(main, "ChannelID")
				+ "&money=" + money;
		openRequest(HOMEURL, para, listener);
	}

	/**
	 * Sends one GET request through a new Communicator; the answer goes to the listener.
	 */
	public static void openRequest(String url, String para, FeeListener listener)
	{
		SinaWapFeeManager wap = new SinaWapFeeManager();
		wap.m_listener = listener;
		wap.m_comm = new Communicator();
		wap.m_comm.addRequest(new CommInfo(url, para, wap, 0), true);
	}

	public void callBack(Object obj) // 成功:byte[]  失败：Exception
	{
		m_comm.abort();
		if (obj instanceof byte[])
		{
			String ret = new String((byte[]) obj);
			m_listener.receivedContent(0, ret);
			if (ret.equals("success"))
			{
				m_listener.feeSuccessed(0, ret);
				return;
			}
		}
		m_listener.feeFailed(-1, "联网失败: " + obj);
	}

	private SinaWapFeeManager() {}
}
