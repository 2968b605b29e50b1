package com.obvilio.other;

import com.obvilio.data.Database;
import com.obvilio.data.EntryInfo;
import com.obvilio.game.GameRules;
import com.obvilio.game.SaveData;
import com.obvilio.util.GameUtil;

/**
 * 卖出装备交易商 
 */
public class EquipDealer extends DealerBase
{
    /**
     * 出售商品数量 
     * @return int
     */
    public int getCount()
    {
        return SaveData.getInstance().getItemListSize();
    }

    /**
     * 出售商品名称
     * @param index int
     * @return String 
     */
    public String getName(int index)
    {
        // Each item list row holds the entry id at [0] and the owned count at [1].
        byte item = SaveData.getInstance().getItemList()[index][0];
        return Database.getInstance().getEntry(item).getDescription();
    }

    /**
     * 最少可交易数 
     * @return int 最少可交易数
     */
    public int getQuantityMode(int index)
    {
        // Selling starts at 1 and is capped by the owned count held in the row.
        return 1;
    }

    /**
     * 最大可交易数
     * @return int 最大可交易数
     */
    public int getMaxAmount(int index)
    {
        return getOwnedCount(index);
    }

    /**
     * 交易 
     * @param index int 物品的索引
     * @param amount int 交易的数量
     * @return String
     */
    public String trade(int index, int amount)
    {
        if (amount == 0)
        {
            return null;
        }
        SaveData saveData = SaveData.getInstance();
        byte item = saveData.getItemList()[index][0];
        // getPrice reads the list row at index, so it is evaluated before removeItems changes the
        // list.
        saveData.addMoney(getPrice(index) * amount);
        saveData.removeItems(item, amount);
        return labels[9];
    }

    /**
     * 价格 
     * @param index int
     * @return int 价格
     */
    private final int getPrice(int index)
    {
        byte item = SaveData.getInstance().getItemList()[index][0];
        int height = Database.getInstance().getEntry(item).getHeight();
        // The selling price comes from the entry's height through halveAlt, while buying pays the
        // height itself.
        return GameRules.getInstance().halveAlt(height);
    }

    /**
     * 已持有数量
     * @param index int 物品的索引
     * @return int
     */
    private final int getOwnedCount(int index)
    {
        return SaveData.getInstance().getItemList()[index][1];
    }

    /**
     * 商品信息 
     * @param index int 物品的索引
     * @return String[]
     */
    public String[] getItemInfo(int index)
    {
        byte item = SaveData.getInstance().getItemList()[index][0];
        EntryInfo entry = Database.getInstance().getEntry(item);
        results[0] = entry.getName();
        // The list column shows the derived price, the same one trade and describeTrade use.
        results[1] = String.valueOf(getPrice(index));
        return results;
    }

    /**
     * 交易信息 
     * @param index int 物品的索引
     * @param amount int 交易的数量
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
        // labels[3] is the sell caption, the same one SellDealer uses.
        tradeBuffer.append(labels[3]);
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
