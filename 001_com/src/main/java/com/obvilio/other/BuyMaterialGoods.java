/*
 * Lists the materials that can be bought and sells them. initGoodsInfo keeps the ids of materials
 * that have a nonzero buy price, and every other method maps a shop slot index to one of those
 * ids. Names, prices and descriptions are read from the game database on each call, while money
 * and free material space come from RoleTeamData. initGoodsInfo must be called before the other
 * methods, because the id array is null until it runs. getGoodsInfo and getDealInfo return the
 * same shared _info array.
 */
package com.obvilio.other;

import com.obvilio.db.DataMaterial;
import com.obvilio.db.GameDB;
import com.obvilio.game.GameParameter;
import com.obvilio.game.RoleTeamData;
import com.obvilio.util.Function;

/**
 * 购买材料
 *
 */
public class BuyMaterialGoods extends Goods {
	private int[] _materialId;
	private int index;
	
	public int getGoodsNum() {
		return _materialId.length;
	}

	
	public String getDescription(int id) {
		return GameDB.getGameDataBase().getMaterialData(_materialId[id]).getDescription();
	}
	
	private final int getPrice(int id){
		return GameDB.getGameDataBase().getMaterialData(_materialId[id]).getPriceBuy();
	}

	public int getDealMinNum(int id) {
		return 0;
	}

	//购买材料数量：受金钱和剩余空间限制，价格为0时按1计算
	public int getDealMaxNum(int id) {
		int price = getPrice(id);
		RoleTeamData rt = RoleTeamData.getInstance();
        int myMoney = rt.getMoney();
        if(price == 0)
        	price = 1;
        int moneyNum = myMoney / price;
        
        // RoleTeamData reports the free space directly. Example: 500 money at a price of 0 counts
        // as a price of 1, giving 500, and that is then capped by the space.
        int holdSpace = rt.getRemainMaterialSpace(_materialId[id]);
        if(holdSpace < 1 )
        	holdSpace = 0;
		return Math.min(moneyNum, holdSpace);
	}

	public String validateDeal(int id, int num) {
		if(num == 0){
			return null;
		}
		// This charges num times the price and adds num of the material. Neither money nor space
		// is checked here, so num should stay within getDealMaxNum.
		int total = num * getPrice(id);
		RoleTeamData rt = RoleTeamData.getInstance();
		rt.decreaseMoney(total);
		rt.increaseMaterial(_materialId[id],num);
		return GameParameter.C_GOODS_INFO[8];
	}
	
	public String[] getGoodsInfo(int id) {
		DataMaterial material = GameDB.getGameDataBase().getMaterialData(_materialId[id]);
		_info[0] = material.getName();
		_info[1] = String.valueOf(material.getPriceBuy());
		return _info;
	}
	
	private final int getHoldNum(int id){
		return RoleTeamData.getInstance().getHoldMaterialNum(_materialId[id]);
	}
	
	public String[] getDealInfo(int id,int selected) {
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
		int[] temp = new int[db.getMeterialNum()];
		index = 0;
		// Ids are tried from 50 through 50 plus the material count. Kept ids are packed into temp
		// and then copied into an array of exactly index entries.
		for(int i = 50; i <= 50+db.getMeterialNum(); ++i){
			DataMaterial material = db.getMaterialData(i);
			if(material != null && material.getPriceBuy() != 0){
				temp[index++] = i;//将不可以交易的材料去除 
			}
		}
		_materialId = new int[index];
		for(int i = 0; i < index; ++i){
			_materialId[i] = temp[i];
		}
	}
}
