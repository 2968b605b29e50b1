/*
 * Holds one record that the static factory reads once from a binary stream and then exposes
 * through getters. The factory reads fields in a fixed order that must match the data file: two
 * UTF strings, two counted lists of shorts, then kind, index and buy price.
 */
package com.obvilio.db;

import java.io.DataInputStream;

public class DataCompose {
	private String _name;
	private String _description;
	/**
	 * Both arrays have two slots, so each count byte in the stream must be at most two.
	 */
	private int [] _composeElementIndex = new int[2];
	private int [] _composeElementNumber = new int[2];
	private int _kind;
	private int _index;
	private int _minLevel;
	private int _priceBuy;
	
	public String getName(){
		return _name;
	}
	public String getDescription(){
		return _description;
	}
	public int[] getComposeElementIndex(){
		return _composeElementIndex;
	}
	public int[] getComposeElementNumber(){
		return _composeElementNumber;
	}
	public int getKind(){
		return _kind;
	}
	public int getIndex(){
		return _index;
	}
	
	public final int getPriceBuy(){
		return _priceBuy;
	}
	
	public static DataCompose produceDataCompose(DataInputStream dis) {
		DataCompose dc = new DataCompose();
		try {
			dc._name = dis.readUTF();
			dc._description = dis.readUTF();
			int length = dis.readByte();
			for(int i =0;i < length;i++)
				dc._composeElementIndex[i] = dis.readShort();
			length = dis.readByte();
			for(int i =0;i < length;i++)
				dc._composeElementNumber[i] = dis.readShort();
			dc._kind = dis.readByte();
			dc._index = dis.readByte();
			dc._priceBuy = dis.readShort();
		}catch(Exception e){
			// Any read failure is printed and the partly filled record is still returned, with
			// unread fields left at zero or null.
			e.printStackTrace();
		}
		return dc;
	}
}
