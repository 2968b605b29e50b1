/*
 * Receives the index that MessageBox reports when a box closes.
 */
package com.obvilio.gameUtil;

public interface SelectListener {
	public abstract void onSelect(int result);
}
