/*
 * Abstract base for lists of tradeable goods. Subclasses report the item count, descriptions,
 * per-item deal limits, deal validation and info rows. All subclasses share one static
 * three-string buffer indexed by the `C_INFO_*` constants.
 */
package com.obvilio.other;

/**
 * 物资的抽象类，比如说：
 * 游戏道具、战利品等
 * 出售、购买、合成等
 */
public abstract class Goods {
	/**
	 * 用于统一每个行为的切换两张画面的时间间隔
	 */
	protected static int C_INTERVAL_TIME = 4;

	/**
	 * 展现可以交换的信息
	 */
	public static final int C_INFO_SIZE = 3;
	public static final int C_INFO_NAME = 0;
	public static final int C_INFO_PRICE = 1;
	/**
	 * 展现交换指定信息
	 */
	public static final int C_INFO_DEAL_HOLD = C_INFO_NAME;
	public static final int C_INFO_DEAL_PRICE = C_INFO_PRICE;
	/**
	 * Slots 0 and 1 alias name and price, so the deal count takes slot 2, the last of
	 * `C_INFO_SIZE`.
	 */
	public static final int C_INFO_DEAL_NUM = C_INFO_PRICE + 1;

	/**
	 * Static, so every subclass writes into the same buffer.
	 */
	public static String[] _info = new String[C_INFO_SIZE];

	public abstract int getGoodsNum();

	public abstract String getDescription(int itemIndex);

	/**
	 * 获取指定商品下可以交换的最少数量
	 */
	public abstract int getDealMinNum(int itemIndex);

	/**
	 * 获取指定商品下可以交换的最多数量
	 */
	public abstract int getDealMaxNum(int itemIndex);

	/**
	 * 验证指定商品下数量是否符合交换的规则
	 * @return null表示正确，否则就返回错误的描述信息
	 */
	public abstract String validateDeal(int itemIndex, int dealNum);

	public abstract String[] getGoodsInfo(int itemIndex);

	/**
	 * 显示当前选择的个数情况下所有的交易信息，数量在变化
	 * 按照固定顺序展现，如下：交换信息顺序
	 * {玩家拥有的，交换价值，交换个数}={Holdxxx，priceXXX，NumXXX}
	 * @param itemIndex指定物品信息
	 */
	public abstract String[] getDealInfo(int itemIndex, int dealNum);

	/**
	 * 初始化物品信息
	 */
	public abstract void initGoodsInfo();

	/**
	 * Returns false for ids 0 and 4 and true for every other id.
	 */
	public boolean isClothId(int paraId) {
		if(	   paraId == 0
			|| paraId == 4
			) {
			return false;
		}
		return true;
	}
}
