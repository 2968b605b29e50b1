/*
 * Lazily built singleton mapping record id to DataTable for each of seven record kinds.
 * getGameDataBase creates it and loads /res/0.xdb to /res/6.xdb. Each file is a count byte, then
 * records made of an id byte and fields laid out by that kind's DATA_TYPE row.
 */
package com.obvilio.database;

import com.obvilio.customise.R;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class GameDB {//数据存储空间
	private Hashtable[] _db;	//存储所有数据库文件对应的数据
	
	/**
	 * Field codes per kind are 0 byte, 1 short, 2 int, 3 string and 4 short list. Entry 0 is the
	 * key slot, which produceData skips.
	 */
	public final static byte[][] DATA_TYPE = {
		{0, 0, 4, 4},//ITEM
		{0, 3, 1, 2, 1, 1, 4, 4, 1, 0, 4, 4, 4, 0, 4, 0, 4},//LEVEL
		{0, 3, 3, 0, 0, 1, 1, 0, 0, 0},//MONSTER
		{0, 3, 3, 0, 0, 0, 1, 0, 0, 0},//NPC
		{0, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0},//SKELL
		{0, 3, 3, 0, 0, 0, 0, 1, 0, 0},//BOSS
		{0, 3, 3, 3, 0, 4, 4, 4, 0}//SHOP
	};

	private static GameDB _dataBase;//存储所有的数据信息

	/**
	 * Every branch returns DATA_TYPE[type], so a type outside 0 to 6 throws.
	 */
	public static byte[] getType(int type){//返回某种类型的数据类型表

		switch(type){
		case 0:			//读取ITEM类型的数据
			return DATA_TYPE[0];

		case 1:		//读取LEVEL类型的数据
			return DATA_TYPE[1];

		case 2:	//读取MONSTER类型的数据
			return DATA_TYPE[2];

		case 3:		//NPC类型的数据
			return DATA_TYPE[3];

		case 4:		//SKeLL类型的数据
			return DATA_TYPE[4];

		case 5:
			return DATA_TYPE[5];

		case 6:
			return DATA_TYPE[6];

		default:
			return DATA_TYPE[type];
		}
	}
	
	public DataTable getData(int type, int id){
		return (DataTable)_db[type].get(new Integer(id));
	}
	
	public int getDataNum(int type){
		return _db[type].size();
	}
	
	public static GameDB getGameDataBase(){//获取数据存储空间的唯一实例
		if(_dataBase != null){
			return _dataBase;
		}else{
			//加载数据库
			_dataBase = new GameDB();
			GameDB.loadDataBase(7);
			
			return _dataBase;
		}
	}
	
	/**
	 * Needs _dataBase to be set first; a second call returns without reloading.
	 */
	public static void loadDataBase(int n){
		if(_dataBase._db != null){
			return ;
		}else{
			_dataBase._db = new Hashtable[n];

			for(int i = 0; i < n; ++i){
				_dataBase.loadData(i);
			}
		}
	}
	
	public void loadData(int fileIndex){
		try {
			InputStream raf = R.openDataInputStream("/res/" + fileIndex + ".xdb", -1);
			
			DataInputStream dis = new DataInputStream(raf);

			byte dataNum = dis.readByte();

			Hashtable dt = new Hashtable();
			for(int i = 0; i < dataNum; ++i){
				DataTable data = new DataTable();
				byte id = dis.readByte();
				dt.put(new Integer(id), data.produceData(dis, fileIndex));
			}

			if(raf != null)
				raf.close();
			 // Stored only after a full read; if loading fails the slot stays null and lookups of
			 // that kind throw.
			 _db[fileIndex] = dt;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
