package melvaNia.common.ui;

/** FeeInfoUI事件监听器
 * 
 * 用于FeeInfoUI事件驱动
 */
public interface FeeInfoUIListener {
	/**
	 * These are the values getKeyStatus returns. FeeInfoUI ignores any other value.
	 */
	public static final int C_BUTTON_YES  = 0;
	public static final int C_BUTTON_NO   = 1;
	public static final int C_BUTTON_UP   = 2;
	public static final int C_BUTTON_DOWN = 3;
	
	/** 处理“是”操作。 */
	public void pressedYesButton();
	
	/** 处理“否”操作。 */
	public void pressedNoButton();
	
	/** 处理“继续”操作。 
	 * 
	 * @param success 支付成功或失败
	 */
	public void pressedContinueButton(boolean success);
	
	/**
	 * @return 返回按下按钮。
	 */
	public int getKeyStatus();
	
	/** 清除按钮状态。 */
	public void clearKeyStatus();
}
