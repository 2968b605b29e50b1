/*
 * Same single integer-status callback as the other listener, in a separate package.
 */
package cn.com.galvevio.sms.samsung;

public interface SamsungSmsListener {
	public void onStatus(int resultCode);
}
