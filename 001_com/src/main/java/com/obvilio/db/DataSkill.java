/*
 * Holds one skill's static definition, read by the package-private factory in a fixed field order
 * that differs from the declaration order, so the two must not be confused when editing. Getters
 * return stored values, except two that derive percentages from the effect value.
 */
package com.obvilio.db;

import java.io.DataInputStream;

public class DataSkill {
	private String _name;
	private int    _roleInx;
	private int    _levelGet;
	
	private int    _property;
	
	private int    _kind;
	private int    _effectKind;
	
	private String _description;
	private int    _effectBout;
	
	private int _target;
	
	private int _expendMP;
	private int _expendSP;
	private int _expendMoney;
	
	private int _effectValue;
	
	private int _elementAniInx;
	private int _elementActionInx;
	
	/**
	 * <p>
	 * 定义0为直线范围，非0为圆形范围。值对应为大小
	 * </p>
	 */
	private int _path;
	
	private int _hitRate;
	
	private int _index;
	
	private DataSkill() {
		super();
	}
	
	public final String getName(){
		return _name;
	}
	
	public final int getRoleInx(){
		return _roleInx;
	}
	
	public int getLevelGet(){
		return _levelGet;
	}
	
	public final int getProperty(){
		return _property;
	}
	
	public final int getKind(){
		return _kind;
	}
	
	public int getEffectKind(){
		return _effectKind;
	}
	
	public final String getDescription(){
		return _description;
	}
	
	public final int getEffectBout(){
		return _effectBout;
	}
	
	public final int getTarget(){
		return _target;
	}
	
	public final int getExpendMP(){
		return _expendMP;
	}
	
	public final int getExpendSP(){
		return _expendSP;
	}
	
	public final int getExpendMoney(){
		return _expendMoney;
	}
	
	public final int getEffectValue(){
		return _effectValue;
	}
	
	/**
	 * Scales the effect value by ten, capping at 100 once it exceeds 10: 7 gives 70, and 15 gives
	 * 100.
	 */
	public final int getEffectRate(){
		if(_effectValue > 10)
			return 100;
		else 
		    return _effectValue * 10;
	}
	
	/**
	 * Maps values up to 20 onto (value - 10) × 10, so 15 gives 50 and 20 gives 100. Values above
	 * 20 give 0, and values under 10 come out negative; for example, 5 gives -50.
	 */
	public final int getEffectValuePer(){
		if(_effectValue <= 20)
			return (_effectValue - 10) * 10;
		return 0;
	}
	
	public final int getElementAniInx(){
		return _elementAniInx;
	}
	
	public final int getElementActionInx(){
		return _elementActionInx;
	}
	
	public final int getIndex(){
		return _index;
	}
	
	public final int getPathInx(){
		return _path;
	}
	
	public final int getHitRate(){
		return _hitRate;
	}
	static final DataSkill produceSkillData(DataInputStream dis){
		DataSkill ds = new DataSkill();
		try {
			ds._name = dis.readUTF();
			ds._roleInx = dis.readByte();
			ds._levelGet = dis.readByte();
			// Kind precedes property in the stream even though it is declared after it.
			ds._kind = dis.readByte();
			ds._property =dis.readByte();
			ds._effectKind = dis.readByte();
			ds._description = dis.readUTF(); 
			ds._effectBout = dis.readByte(); 
			ds._hitRate = dis.readByte();
			ds._target = dis.readByte(); 
			// SP cost is read before MP cost, the reverse of the getter order; swapping them would
			// mismatch the data.
			ds._expendSP = dis.readShort();
			ds._expendMP = dis.readShort(); 
			ds._expendMoney = dis.readShort();
			ds._effectValue = dis.readShort(); 
			ds._elementAniInx  = dis.readByte(); 
			ds._elementActionInx = dis.readByte(); 
			ds._path = dis.readByte();
		}catch(Exception e){
			e.printStackTrace();
		}
		return ds;
	}
}
