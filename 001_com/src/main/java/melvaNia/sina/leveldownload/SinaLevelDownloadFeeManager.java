/*
 * Requests level content from the server by reusing SinaWapFeeManager.openRequest. The listener
 * gets the body through receivedContent and counts it as a success only when the reply is
 * "success".
 */
package melvaNia.sina.leveldownload;

import melvaNia.common.FeeListener;
import melvaNia.common.Utils;
import melvaNia.sina.wap.SinaWapFeeManager;

import javax.microedition.midlet.MIDlet;

/**
 * 新浪关卡下载计费：联网请求关卡内容，内容经 receivedContent 返回。
 */
public final class SinaLevelDownloadFeeManager
{
	private static final String HOMEURL = "http://billing.example/sina/leveldownload";

	/**
	 * @param company 公司代码（新浪为 56）
	 * @param appId   游戏ID
	 * @param level   要下载的关卡
	 */
	public static void openLevelDownloadFee(MIDlet main, FeeListener listener, int company, int appId, int level)
	{
		// For company 56, appId 7 and level 3, this gives "company=56&appId=7&channel=…&level=3",
		// where the channel is the ChannelID attribute.
		String para = "company=" + company + "&appId=" + appId
				+ "&channel=" + Utils.getJarPropertyValue(main, "ChannelID") + "&level=" + level;
		SinaWapFeeManager.openRequest(HOMEURL, para, listener);
	}

	private SinaLevelDownloadFeeManager() {}
}
