package com.obvilio.other;

/**
 * 交易商 
 */
public abstract class DealerBase
{
    /**
     * 标识 
     */
    protected static int tradeFlag = 4;

    /**
     * 文本常量 
     */
    protected static String[] labels = {
        "持有:", 
        "价格:", 
        "买入:", 
        "卖出:", 
        "< ",
        " >",
        " <", 
        "> ", 
        "购买成功！", 
        "出售成功！"};

    /**
     * 显示商品信息 
     */
    public static String[] results = new String[3];

    /**
     * 出售商品数量 
     * @return int
     */
    public abstract int getCount();

    /**
     * 出售商品名称
     * @param index int
     * @return String 
     */
    public abstract String getName(int index);

    /**
     * 最少可交易数
     */
    public abstract int getQuantityMode(int index);

    /**
     * 最大可交易数
     * @return int 最大可交易数
     */
    public abstract int getMaxAmount(int index);

    /**
     * 交易
     * @param index int
     * @param amount int
     * @return String 交易结果消息，数量为0时为null
     */
    public abstract String trade(int index, int amount);

    /**
     * 商品信息 
     * @param index int
     * @return String[]
     */
    public abstract String[] getItemInfo(int index);

    /**
     * 交易信息
     * @param index int
     * @param amount int
     * @return String []
     */
    public abstract String[] describeTrade(int index, int amount);
}
