/*
 * Sells equipment from the team's own inventory in the shop. Each curItemIndex selects a row of
 * RoleTeamData.getEquipInfo(), where column 0 is the equipment id and column 1 is the count held.
 * The unit price is the id's sell price from GameDB, and a deal may sell from 1 up to the held
 * count. validateDeal pays price × num into the team's money and removes that many items.
 */
package com.obvilio.other;

import com.obvilio.db.DataEquip;
import com.obvilio.db.GameDB;
import com.obvilio.game.GameParameter;
import com.obvilio.game.RoleTeamData;
import com.obvilio.util.Function;

public class SellEquipGoods extends Goods
{
	public void initGoodsInfo()
	{
	}
	

	public int getGoodsNum()
	{
		return RoleTeamData.getInstance().getEquipNum();
	}
	
	public String getDescription( int curItemIndex )
	{
		byte id = RoleTeamData.getInstance().getEquipInfo()[curItemIndex][0];
		return (GameDB.getGameDataBase().getEquipData(id)).getDescription();
	}

	public int getDealMinNum( int curItemIndex )
	{
		return 1;
	}

	public int getDealMaxNum( int curItemIndex )
	{
		return getHoldNum( curItemIndex );
	}
	
	/**
	 * A quantity of 0 changes nothing and returns null instead of the confirmation text. Example:
	 * a sell price of 30 and num 4 add 120 money.
	 */
	public String validateDeal( int curItemIndex, int num )
	{
		if( num == 0 )
		{
			return null;
		}
		// Money is added before the decrease, so getPrice still reads this item's row at
		// curItemIndex.
		RoleTeamData teamData = RoleTeamData.getInstance();
		byte id = teamData.getEquipInfo()[curItemIndex][0];
		//加钱
		teamData.increaseMoney( getPrice( curItemIndex ) * num );
		//减去该装备
		teamData.decreaseEquip( id, num );
		//返回提示
		return GameParameter.C_GOODS_INFO[9];
	}


	//得到当前物品的单价
	private final int getPrice( int curItemIndex )
	{
		byte id = RoleTeamData.getInstance().getEquipInfo()[curItemIndex][0];
		return (GameDB.getGameDataBase().getEquipData(id)).getPriceSell();
	}
	//得到当前物品的持有量
	private final int getHoldNum( int curItemIndex )
	{
		return RoleTeamData.getInstance().getEquipInfo()[curItemIndex][1];
	}


	/**
	 * Fills and returns the shared _info array, so a later call to this or to getDealInfo
	 * overwrites what an earlier caller received.
	 */
	public String[] getGoodsInfo( int curItemIndex )
	{
		byte id = RoleTeamData.getInstance().getEquipInfo()[curItemIndex][0];
		DataEquip curInfo = GameDB.getGameDataBase().getEquipData(id);
		//商品名称
		_info[0] = curInfo.getName();		
		//价格
		_info[1] = String.valueOf( curInfo.getPriceSell() );		
		return _info;
	}
	

	/**
	 * _info[0] is the total sale value, _info[1] a fixed prompt and _info[2] the quantity as text.
	 */
	public String[] getDealInfo( int curItemIndex, int num )
	{
		//提示信息
		StringBuffer tempBuffer = Function.getInfoBuffer();
		tempBuffer.append( GameParameter.C_GOODS_INFO[1] );
		tempBuffer.append( num * getPrice( curItemIndex ) );
		_info[0] = tempBuffer.toString();
		//接下来的其他交易信息
		tempBuffer = Function.getInfoBuffer();
		tempBuffer.append( GameParameter.C_GOODS_INFO[3] );
		_info[1] = tempBuffer.toString();
		
		tempBuffer = Function.getInfoBuffer();
		tempBuffer.append( num );
		_info[2] = tempBuffer.toString();
		return _info;
	}

	
}
