/*
 * Sells catalogue entries to the player: every database entry is listed, its price is the entry's
 * height value, and a purchase takes money from the save data and adds that many items. The
 * largest purchase is the smaller of what the money covers and the free item space. The smallest
 * is zero, and a zero-amount trade returns null so the caller can skip the result message.
 * getItemInfo and describeTrade fill and return the results array shared through DealerBase, so a
 * caller must read it before the next such call.
 */
package com.obvilio.other;

import com.obvilio.data.Database;
import com.obvilio.data.EntryInfo;
import com.obvilio.game.SaveData;
import com.obvilio.util.GameUtil;

/**
 * 买入交易商
 */
public class BuyDealer extends DealerBase
{
    /**
     * 销售商品数量
     * @return int
     */
    public int getCount()
    {
        return Database.getInstance().getEntryCount();
    }

    /**
     * 销售商品名称
     * @param index int
     * @return String 
     */
    public String getName(int index)
    {
        return Database.getInstance().getEntry(index).getDescription();
    }

    /**
     * 价格
     * @param index int
     * @return int 价格
     */
    private final int getPrice(int index)
    {
        // The unit price is the entry's height value used unchanged, whereas the selling dealers
        // pass their base value through halveAlt.
        return Database.getInstance().getEntry(index).getHeight();
    }

    /**
     * 最少可交易数
     * @return int 最少可交易数
     */
    public int getQuantityMode(int index)
    {
        // Zero lets the quantity dialog start at nothing; trade then turns an amount of zero into
        // a null result with no money or items changed.
        return 0;
    }

    /**
     * 最大可交易数
     * @param index int
     * @return int 最大可交易数
     */
    public int getMaxAmount(int index)
    {
        int price = getPrice(index);
        SaveData save = SaveData.getInstance();
        int money = save.getMoney();
        // A zero price is raised to one so the division cannot fail. With money 250 and price 30
        // the affordable count is 8, and with item space 5 the result is min(8, 5) = 5.
        if (price == 0)
        {
            price = 1;
        }
        return Math.min(money / price, save.getItemSpace(index));
    }

    /**
     * 交易
     * @param index int
     * @param amount int
     * @return String 交易结果消息，数量为0时为null
     */
    public String trade(int index, int amount)
    {
        if (amount == 0)
        {
            return null;
        }
        // The total is computed once and then spent before the items are added.
        int total = amount * getPrice(index);
        SaveData saveData = SaveData.getInstance();
        saveData.spendMoney(total);
        saveData.addItems(index, amount);
        return labels[8];
    }

    /**
     * 商品信息
     * @param index int
     * @return String[]
     */
    public String[] getItemInfo(int index)
    {
        EntryInfo entry = Database.getInstance().getEntry(index);
        // results is the shared static array, so row data must be used before the next getItemInfo
        // or describeTrade call on any dealer.
        results[0] = entry.getName();
        results[1] = String.valueOf(entry.getHeight());
        return results;
    }

    /**
     * 已持有数量
     * @param index int
     * @return int
     */
    private final int getOwnedCount(int index)
    {
        return SaveData.getInstance().getItemCount(index);
    }

    /**
     * 商品信息
     * @param index int
     * @param amount int
     * @return String[]
     */
    public String[] describeTrade(int index, int amount)
    {
        StringBuffer countBuffer = GameUtil.getTextBuffer();
        countBuffer.append(labels[0]);
        countBuffer.append(getOwnedCount(index));
        results[0] = countBuffer.toString();

        StringBuffer totalBuffer = GameUtil.getTextBuffer();
        int total = amount * getPrice(index);
        totalBuffer.append(labels[1]);
        totalBuffer.append(total);
        results[1] = totalBuffer.toString();

        StringBuffer tradeBuffer = GameUtil.getTextBuffer();
        tradeBuffer.append(labels[2]);

        // Depending on GameUtil.isBlinkOn(tradeFlag), the amount is wrapped in "< "…" >" or "
        // <"…"> ", two bracket pairs that differ only in spacing.
        if (GameUtil.isBlinkOn(tradeFlag))
        {
            tradeBuffer.append(labels[4]);
            tradeBuffer.append(amount);
            tradeBuffer.append(labels[5]);
        }
        else
        {
            tradeBuffer.append(labels[6]);
            tradeBuffer.append(amount);
            tradeBuffer.append(labels[7]);
        }
        results[2] = tradeBuffer.toString();
        return results;
    }
}
