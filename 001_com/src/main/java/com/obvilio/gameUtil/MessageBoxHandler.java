package com.obvilio.gameUtil;

/**
 * 该接口是信息框事件处理的接口。
 * 
 * 
 */
public interface MessageBoxHandler {
	/**
	 * 该函数用于处理按下确定键后的事件。
	 * 
	 * @param result the index of option in the menu
	 */
	void finishHandle(int result);
}
