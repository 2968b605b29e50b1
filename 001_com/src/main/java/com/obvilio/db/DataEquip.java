/*
 * Record parsed from a binary stream by the package-private factory. The factory reads text, two
 * parallel lists of attribute slot numbers and values, then kind, minimum level and prices. After
 * reading, it expands the parallel lists into the fixed offset array, so callers can look up any
 * attribute adjustment by slot.
 */
package com.obvilio.db;

import java.io.DataInputStream;

public class DataEquip {
	private String _name;
	private String _description;
	private int _kind;
	private int _priceBuy;
	private int _priceSell;
	private int _minLevel;
	
	private int [] _attributeInx;
	private int [] _attributeValue;
	/**
	 * <p>
	 * 调整数组
	 * </p>
	 * _offSetAttribute[0]:最大HP
	 * _offSetAttribute[1]:最大MP
	 * _offSetAttribute[2]:HP情况
	 * _offSetAttribute[3]:MP情况
	 * _offSetAttribute[4]:攻击力情况
	 * _offSetAttribute[5]:防御力情况
	 * _offSetAttribute[6]:内力情况
	 * _offSetAttribute[7]:命中情况
	 * _offSetAttribute[8]:回避情况
	 * _offSetAttribute[9]:致命情况
	 * _offSetAttribute[10]:抵抗情况
	 * _offSetAttribute[11]:物法省略
	 * _offSetAttribute[12]:风属性调整
	 * _offSetAttribute[13]:土属性调整
	 * _offSetAttribute[14]:水属性调整
	 * _offSetAttribute[15]:火属性调整
	 * </p>
	 */
	private int[] _offSetAttribute = new int[17];
	
	private DataEquip(){
		super();
	}

	public final int[] getOffSetAttribute(){
		return _offSetAttribute;
	}
	
	public final String getName(){
		return _name;
	}
	
	public final String getDescription(){
		return _description;
	}
	
	public final int getKind(){
		return _kind;
	}
	
	public int getMinLevel(){
		return _minLevel;
	}
	
	public final int getPriceBuy(){
		return _priceBuy;
	}
	
	public int getPriceSell(){
		return _priceSell;
	}
	
	/**
	 * Writes each value into the slot its paired index names; slots that are not listed stay zero.
	 * For example, indices {0,4} with values {50,10} set offsets[0]=50 and offsets[4]=10. Running
	 * it again rewrites the same values.
	 */
	public void addjustAtrribute(){
		for(int i = 0; i<_attributeInx.length; i++){
			_offSetAttribute[_attributeInx[i]] = _attributeValue[i];
		}
	}
	
	static final DataEquip produceEquipData(DataInputStream dis){
		
		DataEquip de = new DataEquip();
		try{
			de._name = dis.readUTF();
			de._description = dis.readUTF();
			int length = dis.readByte();
			de._attributeInx = new int [length];
			for(int i = 0; i<length; i++)
				de._attributeInx[i] = dis.readShort();
			length = dis.readByte();
			de._attributeValue = new int[length];
			for(int i = 0; i<de._attributeInx.length; i++)
				de._attributeValue[i] = dis.readShort();
			de._kind = dis.readByte();
			de._minLevel = dis.readByte();
			de._priceBuy = dis.readShort();
			de._priceSell = dis.readShort();
			// Must run after both lists are read, since it indexes the value list by the positions
			// of the index list.
			de.addjustAtrribute();
		}catch(Exception e){}
		return de;
	}
}
