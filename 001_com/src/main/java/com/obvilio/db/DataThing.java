/*
 * Item record filled once by the package-private factory from a binary stream and read through
 * getters. Field order in the stream is fixed: two strings, seven single bytes, three shorts, one
 * byte, then two price shorts.
 */
package com.obvilio.db;

import java.io.DataInputStream;

/**
 * <p>
 * 可以在战斗和非战斗中使用
 * </p>
 *
 */
public class DataThing {
	private String _name;
	private String _description;
	private int _target;
	/**
	 * <p>
	 * 定义用法的种类：0：野外使用 1：战斗使用 2：野外和战斗皆可使用
	 * </p>
	 */
	private int _usageKind;
	private int _usageProperty;
	private int _usageEffect;
	private int _affectBout;
	private int _effectAni;
	/**
	 * <p>
	 * HP伤害值
	 * </p>
	 */
	private int _injure;
	/**
	 * <p>
	 * 对方的HP恢复
	 * </p>
	 */
	private int _effectHP;
	/**
	 * <p>
	 * 对方的MP恢复
	 * </p>
	 */
	private int _effectMP;
	/**
	 * <p>
	 * 对方的SP恢复
	 * </p>
	 */
	private int _effectSP;
	private int _priceBuy;
	private int _priceSell;
	private int _hitRate;
	
	private DataThing(){
		super();
	}
	
	public final String getName(){
		return _name;
	}
	
	public final String getDescription(){
		return _description;
	}
	
	public final int getTarget(){
		return _target;
	}
	
	public final int getUsageKind(){
		return _usageKind;
	}
	
	/**
	 * Returns the usage property field, even though the getter name differs from the field name.
	 */
	public final int getProperty(){
		return _usageProperty;
	}
	
	public final int getUsageEffect(){
		return _usageEffect;
	}
	
	public final int getAffectBout(){
		return _affectBout;
	}
	
	public final int getEffectAni(){
		return _effectAni;
	}
	
	public final int getInjure(){
		return _injure;
	}
	
	public final int getHitRate(){
		return _hitRate;
	}
	
	public final int getEffectHP(){
		return _effectHP;
	}
	
	public final int getEffectMP(){
		return _effectMP;
	}
	
	public final int getEffectSP(){
		return _effectSP;
	}
	
	public final int getPriceBuy(){
		return _priceBuy;
	}
	
	public final int getPriceSell(){
		return _priceSell;
	}
	
	static final DataThing produceThingData(DataInputStream dis){
		DataThing dt = new DataThing();
		try {
			dt._name = dis.readUTF();
			dt._description = dis.readUTF();
			
			dt._usageKind = dis.readByte();
			dt._usageProperty = dis.readByte();
			
			dt._target  = dis.readByte();
			dt._usageEffect = dis.readByte();
			dt._hitRate = dis.readByte();
			dt._affectBout = dis.readByte();
			dt._effectAni = dis.readByte();
			
			dt._injure = dis.readShort();
			dt._effectHP = dis.readShort();
			dt._effectMP = dis.readShort();
			// SP is a single signed byte, unlike the HP and MP shorts, so its range is -128 to
			// 127; reading it as a short would shift every later field.
			dt._effectSP = dis.readByte();
			
			dt._priceBuy = dis.readShort();
			dt._priceSell = dis.readShort();
		}catch(Exception e){
			// A read failure is printed, and the partly filled item is returned with its remaining
			// fields zero or null.
			e.printStackTrace();
		}
		return dt;
	}
}
