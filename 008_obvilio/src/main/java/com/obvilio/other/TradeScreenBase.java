/*
 * Abstract base for trade screens. It holds a shared spacing value, label strings for holdings,
 * totals, buying, selling, arrows and success messages, and a shared three-slot array. Subclasses
 * supply counts, labels, prices, limits, text lines and reset.
 */
package com.obvilio.other;

public abstract class TradeScreenBase {
    protected static int spacing = 4;
    protected static String[] labels = { "持有:", "合计:", "买入:", "卖出:", "< ", " >",
            " <", "> ", "购买成功！", "出售成功！" };
    public static String[] slots = new String[3];

    public TradeScreenBase() {
    }

    public abstract int getCount();

    public abstract String getLabel(int rowId);

    public abstract int getPrice(int dex);

    public abstract int getLimit(int i);

    public abstract String getText(int id, int price);

    public abstract String[] getEntries(int id);

    public abstract String[] getLines(int ItemId, int price);

    public abstract void reset();
}
