/*
 * Supplies a shop's clothing stock to the Goods screen. initGoodsInfo selects the buyable ids, and
 * the other methods turn a list position into name, price, description, purchase limits and the
 * result of a purchase. Each string method fills the shared _info array, so the contents change
 * with the next call.
 */
package com.obvilio.other;

import com.obvilio.db.DataEquip;
import com.obvilio.db.GameDB;
import com.obvilio.game.GameParameter;
import com.obvilio.game.RoleTeamData;
import com.obvilio.util.Function;

public class BuyClothGoods extends Goods{
	private int[] _equipId;
	private int index;
	
	public int getGoodsNum(){
		return _equipId.length;
	}

	public String getDescription(int i){
		return GameDB.getGameDataBase().getEquipData(_equipId[i]).getDescription();
	}

	private final int getPrice(int index){
		return GameDB.getGameDataBase().getEquipData(_equipId[index]).getPriceBuy();
	}
	
	public int getDealMinNum(int i)
	{
		return 0;
	}
	/**
	 * The limit is the smaller of what the money buys and the room left under 99 copies held in
	 * the bag and on roles. For example, 250 money at price 60 gives 4, and with 97 already held
	 * there is room for 2, so 2 is returned. A price of 0 counts as 1 to avoid division by zero.
	 */
	public int getDealMaxNum(int i){
		int v = getPrice(i);
		RoleTeamData roles = RoleTeamData.getInstance();
		int hasNum = roles.getMoney();
		if(v == 0) v = 1;
		int maxNum = hasNum/v;
		//背包最大99个
		hasNum =99 - roles.getHoldEquipNum(_equipId[i]) - roles.getRoleHoldEquipNum(_equipId[i]);
		if(hasNum < 1) hasNum = 0;
		return  Math.min(maxNum,hasNum);
	}
	
	//购买
	public String validateDeal(int index,int count){
		// A zero count returns null without touching money or stock.
		if( count ==	0)	return null;
		int total = count*getPrice(index);
		RoleTeamData roles = RoleTeamData.getInstance();
		roles.decreaseMoney(total);
		roles.increaseEquip(_equipId[index],count);
		
		return GameParameter.C_GOODS_INFO[8];
	}
	public String[] getGoodsInfo(int index){
		DataEquip data = GameDB.getGameDataBase().getEquipData(_equipId[index]);
		_info[0] = data.getName();
		_info[1] = String.valueOf(data.getPriceBuy());
		return _info;
	}

	//得到玩家所拥有物品的数量,仅用于显示
	private final int getHoldNum(int index){
		return RoleTeamData.getInstance().getHoldEquipNum(_equipId[index]);
	}
	
	//调用getPrice计算总价，生成交易信息
	public String[] getDealInfo(int i,int count)
	{
		StringBuffer buf = Function.getInfoBuffer();
		int total = count*getPrice(i);
		buf.append(GameParameter.C_GOODS_INFO[1]);
		buf.append(total);
		_info[0] = buf.toString();
		buf = Function.getInfoBuffer();
		buf.append(GameParameter.C_GOODS_INFO[2]);
		_info[1] = buf.toString();
		buf = Function.getInfoBuffer();
		buf.append(count);
		_info[2] = buf.toString();
		return _info;
	}

	public void initGoodsInfo(){
		GameDB db = GameDB.getGameDataBase();
		//先放所有物品,再截取可购买的服装类物品
		int[] temp = new int[GameDB.getGameDataBase().getEquipData().size()];
		index = 0;
		DataEquip data;
		// Scans ids 0 through getEquipNum inclusive, keeping those with a nonzero buy price whose
		// kind passes isClothId, then trims the result to the count found.
		for(int i = 0; i <= db.getEquipNum(); i++){
			data = db.getEquipData(i);
			if( data != null && data.getPriceBuy() != 0 &&  isClothId(data.getKind()) ) {
				temp[index++] = i;
			}
		}
		_equipId = new int[index];
		for(int i = 0; i < index; i++){
			_equipId[i] = temp[i];
		}
	}

}
