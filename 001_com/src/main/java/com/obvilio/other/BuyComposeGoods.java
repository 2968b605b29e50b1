/*
 * Lists the compose scrolls that can be bought and sells them. initGoodsInfo keeps the ids of
 * scrolls that have a nonzero buy price, and every other method maps a shop slot index to one of
 * those ids. Names, prices and descriptions are read from the game database on each call, while
 * money and scroll counts come from the RoleTeamData singleton. initGoodsInfo must run first,
 * because the id array is null until then. getGoodsInfo and getDealInfo both fill and return the
 * same inherited _info array, so each call overwrites the previous result.
 */
package com.obvilio.other;

import com.obvilio.db.DataCompose;
import com.obvilio.db.GameDB;
import com.obvilio.game.GameParameter;
import com.obvilio.game.RoleTeamData;
import com.obvilio.util.Function;

/**
 * 购买合成卷
 *
 */
public class BuyComposeGoods extends Goods {
	private int[] _composeId;
	private int index;
	
	public int getGoodsNum() {
		return _composeId.length;
	}

	
	public String getDescription(int id) {
		return GameDB.getGameDataBase().getDataComposeScroll(_composeId[id]).getDescription();
	}
	
	private final int getPrice(int id){
		return GameDB.getGameDataBase().getDataComposeScroll(_composeId[id]).getPriceBuy();
	}

	public int getDealMinNum(int id) {
		return 0;
	}

	//合成卷最大购买数量：受金钱和剩余空间限制，价格为0时按1计算
	public int getDealMaxNum(int id) {
		// Example: 250 money at a price of 60 allows 4 by money, and with 3 free scroll slots the
		// result is 3. A price of 0 is treated as 1, so the money limit then equals the money
		// itself.
		int price = getPrice(id);
		RoleTeamData rt = RoleTeamData.getInstance();
        int myMoney = rt.getMoney();
        if(price == 0)
        	price = 1;
        int moneyNum = myMoney / price;
        
        int holdSpace = rt.getRemainComposeScrollSpace(_composeId[id]);
        if(holdSpace < 1 )
        	holdSpace = 0;
		return Math.min(moneyNum, holdSpace);
	}

	public String validateDeal(int id, int num) {
		if(num == 0){
			return null;
		}
		// This charges num times the buy price. Money and space are not checked here, so num
		// should stay within getDealMaxNum.
		int total = num * getPrice(id);
		RoleTeamData rt = RoleTeamData.getInstance();
		rt.decreaseMoney(total);
		rt.increaseComposeScroll(_composeId[id]);
		return GameParameter.C_GOODS_INFO[8];
	}
	
	public String[] getGoodsInfo(int id) {
		DataCompose scroll = GameDB.getGameDataBase().getDataComposeScroll(_composeId[id]);
		_info[0] = scroll.getName();
		_info[1] = String.valueOf(scroll.getPriceBuy());
		return _info;
	}
	
	private final int getHoldNum(int id){
		return RoleTeamData.getInstance().getHoldMaterialNum(_composeId[id]);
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
		
		int[] temp = new int[db.getDataComposeScrollNum()];
		//创建商品id数组
		index = 0;
		// Ids are scanned upward from 70. Kept ids are packed at the front of temp, and index ends
		// as their count, which sizes the exact array built below.
		for(int i = 70; i <= 70+db.getDataComposeScrollNum(); ++i){
			DataCompose compose = db.getDataComposeScroll(i);
			if(compose != null && compose.getPriceBuy() != 0 ){
				temp[index++] = i; /** 将不可以交易的合成卷去除 */
			}
		}
		_composeId = new int[index];
		for(int i = 0; i < index; ++i){
			_composeId[i] = temp[i];
		}
	}
}
