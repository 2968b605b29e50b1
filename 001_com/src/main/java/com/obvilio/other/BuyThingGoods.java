/*
 * Lists the important items that can be bought and sells them. initGoodsInfo keeps the ids of
 * items that have a nonzero buy price, and every other method maps a shop slot index to one of
 * those ids. Item names, prices and descriptions are read from the game database on each call,
 * while money and held counts come from RoleTeamData. initGoodsInfo must run before the rest,
 * because the id array is null until then. getGoodsInfo and getDealInfo both write into the
 * inherited _info array.
 */
package com.obvilio.other;

import com.obvilio.db.DataThing;
import com.obvilio.db.GameDB;
import com.obvilio.game.GameParameter;
import com.obvilio.game.RoleTeamData;
import com.obvilio.util.Function;

/**
 * 购买重要道具
 *
 */
public class BuyThingGoods extends Goods {
	private int[] _ThingId;
	private int index;
	
	private final int getPrice(int id){
		return GameDB.getGameDataBase().getThingData(_ThingId[id]).getPriceBuy();
	}

	public int getGoodsNum() {
		return _ThingId.length;
	}

	
	public String getDescription(int id) {
		return GameDB.getGameDataBase().getThingData(_ThingId[id]).getDescription();
	}

	public int getDealMinNum(int id) {
		return 0;
	}

	//购买重要道具，最多持有99个，价格为0时按1计算
	public int getDealMaxNum(int id) {
		int price = getPrice(id);
		RoleTeamData rt = RoleTeamData.getInstance();
        int myMoney = rt.getMoney();
        if(price == 0)
        	price = 1;
        int moneyNum = myMoney / price;
        
        // Only the bag count is subtracted from 99. Example: with 40 held this leaves 59, and 1000
        // money at a price of 20 allows 50 by money, so the result is 50.
        int holdSpace = 99 - rt.getHoldThingNum(_ThingId[id]);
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
		rt.increaseThing(_ThingId[id],num);
		return GameParameter.C_GOODS_INFO[8];
	}
	
	public String[] getGoodsInfo(int id) {
		DataThing thing = GameDB.getGameDataBase().getThingData(_ThingId[id]);
		_info[0] = thing.getName();
		_info[1] = String.valueOf(thing.getPriceBuy());
		return _info;
	}
	
	private final int getHoldNum(int id){
		return RoleTeamData.getInstance().getHoldThingNum(_ThingId[id]);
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
		
		int[] temp = new int[GameDB.getGameDataBase().getThingData().size()];
		//创建商品id数组
		index = 0;
		// Every id from 0 through getThingNum is tried, and missing records are skipped by the
		// null check.
		for(int i = 0; i <= db.getThingNum(); ++i){
			DataThing thing = db.getThingData(i);
			if(thing != null && thing.getPriceBuy() != 0){
				temp[index++] = i; /** 将不可以交易的道具去除 */
			}
		}
		_ThingId = new int[index];
		for(int i = 0; i < index; ++i){
			_ThingId[i] = temp[i];
		}
	}
}
