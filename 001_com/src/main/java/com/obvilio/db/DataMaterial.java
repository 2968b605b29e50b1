/*
 * Record of a name, a description and buy and sell prices, filled only by the static factory,
 * which reads two UTF strings and then two shorts from the stream.
 */
package com.obvilio.db;

import java.io.DataInputStream;

/**
 * <p>
 * 戰鬥中不可以使用的物品
 * </p>
 *
 */
public class DataMaterial {
	private String _name;
	private String _description;
	private int _priceBuy;
	private int _priceSell;
	
	public final String getName(){
		return _name;
	}
	public final String getDescription(){
		return _description;
	}
	public final int getPriceBuy(){
		return _priceBuy;
	}
	public final int getPriceSell(){
		return _priceSell;
	}
	
	public static final DataMaterial produceDataMaterial(DataInputStream dis){
		DataMaterial dm = new DataMaterial();
		try {
			dm._name = dis.readUTF();
			dm._description = dis.readUTF();
			dm._priceBuy = dis.readShort();
			dm._priceSell = dis.readShort();
		}catch(Exception e){
			// On failure the error is printed and the partly read record is still returned.
			e.printStackTrace();
			System.out.println("DataMissionThing::produceMissionThing() error is: " + e);
		}
		return dm;
	}
}
