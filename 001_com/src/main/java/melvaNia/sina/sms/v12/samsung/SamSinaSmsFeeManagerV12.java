/*
 * Mirrors the other V12 manager but builds the Agent from cn.com.galvevio.sms.samsung. AppID and
 * FID are read from the JAR properties, parsed as ints, and passed with the caller's values to a
 * new Agent, which is started.
 */
package melvaNia.sina.sms.v12.samsung;

import cn.com.galvevio.sms.samsung.Agent;

import melvaNia.common.Utils;

import javax.microedition.midlet.MIDlet;

public final class SamSinaSmsFeeManagerV12 
{
	private SamSinaSmsFeeManagerV12(){};
	
	public static void openSMSFee(MIDlet main, 
			int money, int feePoint, int downloadContent
			, SamSinaSMSFeeListenerV12 listener)
	{
		String strAppId = Utils.getJarPropertyValue(main, "AppID");
		System.out.println("read AppID:"+strAppId);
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
			,SamSinaSMSFeeListenerV12 listener)
	{
		String strAppId = Utils.getJarPropertyValue(main, "AppID");
		System.out.println("read AppID:"+strAppId);
		int appId = Integer.parseInt(strAppId);
		String strFid = Utils.getJarPropertyValue(main, "FID");
		System.out.println("read FID:"+strFid);
		int fid = Integer.parseInt(strFid);
		
		// Score upload passes 1 in place of money and 95 in place of downloadContent, together
		// with the given score and point.
		Agent agent = new Agent(main,listener,1,56,appId,fid
				, feePoint, score, point, 95);
		agent.start();
	}
}
