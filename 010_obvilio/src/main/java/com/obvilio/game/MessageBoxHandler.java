/*
 * Callbacks that GameMessageBox calls once when a box closes.
 */
package com.obvilio.game;

interface MessageBoxHandler {
	public void finishHandle();
	public void resultHandle(int index);
	public void shopResultHandle(int num);
	public void cancelHandle();
}
