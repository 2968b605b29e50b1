package com.obvilio.other;

import com.obvilio.data.Database;
import com.obvilio.data.SkillRecord;
import com.obvilio.game.SaveData;
import com.obvilio.util.GameUtil;

/**
 * 技能商店交易面板：用于购买技能并写入存档技能栏。
 *
 */
public class TradeMenu extends DealerBase
{

	/**
	 * 查询技能单价。
	 *
	 * @param index 技能索引
	 * @return 技能价格
	 */
	private final int getPrice(int index)
	{
		// The unit price is the skill record's getPower() value.
		return Database.getInstance().getSkill(index).getPower();
	}

	/**
	 * 获取商品总数。
	 *
	 * @return 商品数量
	 */
	public int getCount()
	{
		return Database.getInstance().getSkillCount();
	}

	/**
	 * 获取商品名称。
	 *
	 * @param index 商品索引
	 * @return 商品名称
	 */
	public String getName(int index)
	{
		return Database.getInstance().getSkill(index).getDescription();
	}

	/**
	 * 获取数量输入模式。
	 *
	 * @param index 商品索引
	 * @return 固定为 0
	 */
	public int getQuantityMode(int index)
	{
		// Same mode for every skill.
		return 0;
	}

	/**
	 * 计算最大可买数量：同时受金钱与剩余空位约束。
	 *
	 * @param index 商品索引
	 * @return 最大可买数量
	 */
	public int getMaxAmount(int index)
	{
		int price = getPrice(index);
		SaveData sd = SaveData.getInstance();
		int money = sd.getMoney();
		// A zero price is treated as 1 so the division cannot fail. Free skills are then bounded
		// by money and space.
		if (price == 0)
		{
			price = 1;
		}
		// Example: 250 money at price 60 allows 4, and 3 free spaces lower that to 3.
		return Math.min(money / price, sd.getSkillSpace(index));
	}

	/**
	 * 执行购买技能。
	 *
	 * @param index 商品索引
	 * @param count 数量
	 * @return 成功时返回提示文本，数量为 0 时返回 null
	 */
	public String trade(int index, int count)
	{
		if (count == 0)
		{
			return null;
		}
		// The total is count times the unit price, e.g. 3 × 60 = 180. Money is spent before the
		// skills are added.
		int price = count * getPrice(index);
		SaveData sd = SaveData.getInstance();
		sd.spendMoney(price);
		sd.addSkills(index, count);
		return labels[8];
	}

	/**
	 * 构建技能信息行。
	 *
	 * @param index 商品索引
	 * @return 名称、威力
	 */
	public String[] getItemInfo(int index)
	{
		SkillRecord ei = Database.getInstance().getSkill(index);
		// The shared results array is overwritten and returned on each call, so an earlier result
		// changes too.
		results[0] = ei.getName();
		results[1] = String.valueOf(ei.getPower());

		return results;
	}

	/**
	 * 获取技能当前持有数量。
	 *
	 * @param index 商品索引
	 * @return 已拥有数量
	 */
	private final int getOwnedCount(int index)
	{
		return SaveData.getInstance().getSkillCount(index);
	}

	/**
	 * 生成数量选择阶段的描述信息。
	 *
	 * @param index 商品索引
	 * @param count 当前数量
	 * @return 持有量、合计与数量提示
	 */
	public String[] describeTrade(int index, int count)
	{
		StringBuffer sb = GameUtil.getTextBuffer();
		sb.append(labels[0]);
		sb.append(getOwnedCount(index));
		results[0] = sb.toString();
		sb = GameUtil.getTextBuffer();
		int price = count * getPrice(index);
		sb.append(labels[1]);
		sb.append(price);
		results[1] = sb.toString();
		sb = GameUtil.getTextBuffer();
		sb.append(labels[2]);
		// The count is framed by one of two label pairs, alternating with
		// GameUtil.isBlinkOn(tradeFlag).
		if (GameUtil.isBlinkOn(tradeFlag))
		{
			sb.append(labels[4]);
			sb.append(count);
			sb.append(labels[5]);
		}
		else
		{
			sb.append(labels[6]);
			sb.append(count);
			sb.append(labels[7]);
		}
		results[2] = sb.toString();
		return results;
	}
}
