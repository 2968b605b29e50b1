/*
 * Reads numeric AppID and FID from the JAR properties and hands them, with the caller's values, to
 * an Agent that it then starts. Results come back through the listener passed to Agent. The two
 * methods differ only in the values they give Agent.
 */
package melvaNia.sina.sms.v12;

import cn.com.galvevio.sms.Agent;

import melvaNia.common.Utils;

import javax.microedition.midlet.MIDlet;

public final class SinaSmsFeeManagerV12 
{
	private SinaSmsFeeManagerV12(){};
	
	public static void openSMSFee(MIDlet main, 
			int money, int feePoint, int downloadContent
			, SinaSMSFeeListenerV12 listener)
	{
		String strAppId = Utils.getJarPropertyValue(main, "AppID");
		System.out.println("read AppID:"+strAppId);
		// Integer.parseInt throws NumberFormatException if the property is missing or not a whole
		// number, so no Agent is created.
		int appId = Integer.parseInt(strAppId);
		String strFid = Utils.getJarPropertyValue(main, "FID");
		System.out.println("read FID:"+strFid);
		int fid = Integer.parseInt(strFid);
		
		Agent agent = new Agent(main,listener,money,56,appId,fid
				, feePoint, 0, 0, downloadContent);
		agent.start();
	}
	
	public static void uploadScroeOrPoint( 
			MIDlet main, 
			int feePoint, int score, int point
			,SinaSMSFeeListenerV12 listener)
	{
		String strAppId = Utils.getJarPropertyValue(main, "AppID");
		System.out.println("read AppID:"+strAppId);
		int appId = Integer.parseInt(strAppId);
		String strFid = Utils.getJarPropertyValue(main, "FID");
		System.out.println("read FID:"+strFid);
		int fid = Integer.parseInt(strFid);
		
		Agent agent = new Agent(main,listener,1,56,appId,fid
				, feePoint, score, point, 95);
		agent.start();
	}
}
