/*
 * Defines touch button codes and keeps a single TouchScreen instance in ts, created by
 * getTouchScreen on its first call. The private constructor makes getTouchScreen the only way to
 * get one.
 */
package com.obvilio.engine;

public class TouchScreen {
	/**
	 * BTN_NONE is 255, apart from the other codes, which run from 1 to 10.
	 */
	public static final int BTN_NONE = 0xff;
	public static final int BTN_1 = 1;
	public static final int BTN_3 = 3;
	public static final int BTN_7 = 7;
	public static final int BTN_9 = 9;
	public static final int BTN_STAR = 10;
	
	private static TouchScreen ts;
	
	private int _curBtn;
	
	private TouchScreen() {}
	public static final TouchScreen getTouchScreen() {
		if(ts==null) {
			ts = new TouchScreen();
			return null;
		}
		return ts;
	}
	
	public void addBtn(int x, int y, int w, int h, int btncode) {}
	public final void clearAllBtn() {};
	/**
	 * 获取当前按钮
	 * @return
	 */
	public final int getCurBtn() {
		return 0;
	};
	
	/**
	 * 清除按钮状态
	 */
	public final void resetCurBtn() {};
	
	public final void pointerPressed(int x, int y){};
	
	public final void pointerReleased(int x, int y){};
	
	public final void pointerDragged(int x, int y){};
	
	private void addPointer(int x, int y){};
	
	public final int[] getXY0() {return null;};
	public final int[] getConsumeXY() {return null;};
	public final int[] getLastXY() {return null;};
	
	private final void cleanPointer() {};
	
}
