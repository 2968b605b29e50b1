package com.obvilio.gameUtil;

/**
 * 该接口是菜单事件处理的接口。
 * 
 * 
 */
public interface MenuHandler {
	
	/**
	 * 该函数用于处理菜单返回的结果。
	 * 
	 * @param result
	 */
	void resultHandle(int result);
	
	/**
	 * 当取消选择后，处理的方法。
	 * 
	 */
	void cancelHandle();
	
	/**
	 * 快捷键处理方法
	 * 
	 * @param key
	 */
	void shortcutKeyHandle(int key);
}
