/*
 * Extends Z with three named callback status codes: 0 success, 10 parameter error, 20 send error.
 */
package melvaNia.sina.sms.v12;

import cn.com.galvevio.sms.Z;

public interface SinaSMSFeeListenerV12 
	extends Z
{
    public static final int C_CALLBACK_STATUS_SUCCESSED = 0;

    public static final int C_CALLBACK_STATUS_PARAMERR = 10;

    public static final int C_CALLBACK_STATUS_SENDERR = 20;
    
}
