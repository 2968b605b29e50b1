/*
 * Lists the equipment that can be bought and sells it. initGoodsInfo keeps the ids of equipment
 * that has a nonzero buy price and whose kind isClothId rejects. Every other method maps a shop
 * slot index to one of those ids. Names, prices and descriptions are read from the game database
 * on each call, and money and held counts come from RoleTeamData. initGoodsInfo must run first,
 * because the id array is null before it. getGoodsInfo and getDealInfo share and overwrite the
 * inherited _info array.
 */
package com.obvilio.other;

import com.obvilio.db.DataEquip;
import com.obvilio.db.GameDB;
import com.obvilio.game.GameParameter;
import com.obvilio.game.RoleTeamData;
import com.obvilio.util.Function;

/**
 * 购买装备
 *
 */
public class BuyEquipGoods extends Goods {
	
	private int[] _equipId;
	private int index;

	public int getGoodsNum() {
		return _equipId.length;
	}

	
	public String getDescription(int id) {
		return GameDB.getGameDataBase().getEquipData(_equipId[id]).getDescription();
	}
	
	private final int getPrice(int id){
		return GameDB.getGameDataBase().getEquipData(_equipId[id]).getPriceBuy();
	}

	public int getDealMinNum(int id) {
		return 0;
	}

	//购买装备数量，最多持有99个，价格为0时按1计算
	public int getDealMaxNum(int id) {
		int price = getPrice(id);
		RoleTeamData rt = RoleTeamData.getInstance();
        int myMoney = rt.getMoney();
        if(price == 0)
        	price = 1;
        int moneyNum = myMoney / price;
        
        // Items held in the bag and items held by roles both count toward the cap of 99. For
        // example, 90 plus 5 leaves 4. Any result below 1 becomes 0.
        int holdSpace = 99 - rt.getHoldEquipNum(_equipId[id]) - rt.getRoleHoldEquipNum(_equipId[id]);
        if(holdSpace < 1)
        	holdSpace = 0;
		return Math.min(moneyNum, holdSpace);
	}

	public String validateDeal(int id, int num) {
		if(num == 0){
			return null;
		}
		// This charges num times the price and adds num of the item. Money and the 99 cap are not
		// checked here, so num should stay within getDealMaxNum.
		int total = num * getPrice(id);
		RoleTeamData rt = RoleTeamData.getInstance();
		rt.decreaseMoney(total);
		rt.increaseEquip(_equipId[id],num);
		return GameParameter.C_GOODS_INFO[8];
	}
	
	public String[] getGoodsInfo(int id) {
		DataEquip equip = GameDB.getGameDataBase().getEquipData(_equipId[id]);
		_info[0] = equip.getName();
		_info[1] = String.valueOf(equip.getPriceBuy());
		return _info;
	}
	
	private final int getHoldNum(int id){
		return RoleTeamData.getInstance().getHoldEquipNum(_equipId[id]);
	}
	
	public String[] getDealInfo(int id,int selected) {
		// _info[0] gets the C_GOODS_INFO[1] label plus the total cost, _info[1] gets the
		// C_GOODS_INFO[2] label, and _info[2] gets the selected count. The buffer is fetched again
		// from Function.getInfoBuffer before each entry.
		StringBuffer buf = Function.getInfoBuffer();
		int total = (selected) * getPrice(id);
		buf.append(GameParameter.C_GOODS_INFO[1]);
		buf.append(total);
		_info[0] = buf.toString();
		buf = Function.getInfoBuffer();
		buf.append(GameParameter.C_GOODS_INFO[2]);
		_info[1] = buf.toString();
		buf = Function.getInfoBuffer();
		buf.append(selected);
		_info[2] = buf.toString();
		return _info;
	}

	//将数据库中的商品数据取出来
	public void initGoodsInfo() {
		GameDB db = GameDB.getGameDataBase();
		
		int[] temp = new int[GameDB.getGameDataBase().getEquipData().size()];
		//创建商品id数组
		index = 0;
		// Every id from 0 through getEquipNum is tried, and ids with no record are skipped by the
		// null check.
		for(int i = 0; i <= db.getEquipNum(); ++i){
			DataEquip equip = db.getEquipData(i);
			if(equip != null && equip.getPriceBuy() != 0 && !isClothId(equip.getKind())){
				temp[index++] = i; /** 将不可以交易的装备和服装去除 */
			}
		}
		_equipId= new int[index];
		for(int i = 0; i < index; ++i){
			_equipId[i] = temp[i];
		}
	}
}
