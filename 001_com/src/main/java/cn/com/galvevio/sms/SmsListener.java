/*
 * Callback contract through which an integer SMS status result code is delivered.
 */
package cn.com.galvevio.sms;

public interface SmsListener {
	public void onStatus(int resultCode);
}
