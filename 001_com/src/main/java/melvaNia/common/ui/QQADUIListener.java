/*
 * Callbacks and constants that QQADUI relies on: getKeyStatus returns one of the C_BUTTON codes,
 * which paint acts on before calling clearKeyStatus, and getPlatformType is compared with
 * C_PLATFORM_NOKIA_S40 to decide whether to exit after a download.
 */
package melvaNia.common.ui;

import javax.microedition.lcdui.Graphics;

public interface QQADUIListener {
	public static final int C_BUTTON_YES =0;
	public static final int C_BUTTON_NO =1;
	public static final int C_BUTTON_UP =2;
	public static final int C_BUTTON_DOWN =3;
	public static final int C_BUTTON_LEFT =4;
	public static final int C_BUTTON_RIGHT =5;
	
	public static final int C_PLATFORM_NOKIA_S40=0;
	public static final int C_PLATFORM_NOKIA_S60=1;
	
	public void drawBackGround(Graphics g);
	/** 处理“退出”操作。 */
	public void pressedExitButton();
	/**
	 * @return 返回按下按钮。
	 */
	public int getKeyStatus();
	/** 清除按钮状态。 */
	public void clearKeyStatus();
	public int getPlatformType();
}
