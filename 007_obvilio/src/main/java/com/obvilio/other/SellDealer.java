package com.obvilio.other;

import com.obvilio.data.Database;
import com.obvilio.data.SkillRecord;
import com.obvilio.game.GameRules;
import com.obvilio.game.SaveData;
import com.obvilio.util.GameUtil;

/**
 * 卖出交易商 
 */
public class SellDealer extends DealerBase
{
    /**
     * 出售商品数量 
     * @return int
     */
    public int getCount()
    {
        return SaveData.getInstance().getSkillListSize();
    }

    /**
     * 出售商品名称
     * @param index int
     * @return String 
     */
    public String getName(int index)
    {
        // Each skill list row holds the skill id at [0] and the owned count at [1].
        byte skill = SaveData.getInstance().getSkillList()[index][0];
        return Database.getInstance().getSkill(skill).getDescription();
    }

    /**
     * 最少可交易数 
     * @return int 最少可交易数
     */
    public int getQuantityMode(int index)
    {
        // Selling starts at 1 and is capped by the owned count, so a trade sells between one unit
        // and everything held.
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
     * 价格 
     * @param index int
     * @return int 价格 
     */
    private final int getPrice(int index)
    {
        byte skill = SaveData.getInstance().getSkillList()[index][0];
        int power = Database.getInstance().getSkill(skill).getPower();
        // The selling price comes from the skill's power through halveAlt, not from power
        // directly.
        return GameRules.getInstance().halveAlt(power);
    }

    /**
     * 已持有数量
     * @param index int
     * @return int
     */
    private final int getOwnedCount(int index)
    {
        return SaveData.getInstance().getSkillList()[index][1];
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
        byte skill = saveData.getSkillList()[index][0];
        // getPrice reads the list row at index, so it is evaluated before removeSkills changes the
        // list.
        saveData.addMoney(getPrice(index) * amount);
        saveData.removeSkills(skill, amount);
        return labels[9];
    }

    /**
     * 商品信息
     * @param index int 物品的索引
     * @return String[] 名称与价格
     */
    public String[] getItemInfo(int index)
    {
        byte skill = SaveData.getInstance().getSkillList()[index][0];
        SkillRecord record = Database.getInstance().getSkill(skill);
        results[0] = record.getName();
        // The list column shows the same derived price that trade and describeTrade use.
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
        // labels[3] is the sell caption, the same one EquipDealer uses.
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
