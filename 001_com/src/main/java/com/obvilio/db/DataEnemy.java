/*
 * Describes one enemy record loaded from a binary data stream. The package-private factory reads
 * every field in a fixed order and returns the record, which is then read through getters. The
 * experience value is scaled at load time by the shared static multiplier. isExistIn checks the
 * loaded region list to decide whether the record applies to a given region index.
 */
package com.obvilio.db;

import java.io.DataInputStream;

public class DataEnemy {
	private String _name;
	private int _experience;
	private short _PropertyInx;
	private int _level;
	private int _aniIndex;
	private int _skillIndex;
	private int _hp;
	private int _defence;
	private int _attackForce;
	private int _escapeRate;
	private int _mony;
	private int _interForce;//敌人内力，影响怪包含技能的清空内力
	private int _skillInjure;
	/**
	 * These three 20-slot arrays are placeholders; the factory replaces each one with an array
	 * sized by the count byte it reads from the stream.
	 */
	private int[] _thing = new int[20];
	private int[] _pilferThing = new int[20];
	private int[] _pilferPercent = new int[20];
	private int[] _regionalExistInx;
	private int[] _behaveIndex;
	private int[] _behavePercent;
	private int _colorIndex;
	private int _palNoIndex;
	
	/**
	 * Applied to experience only while a record is being parsed, so changing it later leaves
	 * records already produced unchanged.
	 */
	public static byte beishu = 1;
	
	/**
	 * Private so that records come only from the factory.
	 */
	private DataEnemy()
	{
		super();
	}
	
	public final int getExperience(){
		return _experience;
	}
	
	public final String getName(){
		return _name;
	}
	
	
	final public int getAnimationIndex(){
		return _aniIndex;
	}
	
	final public short getEnemyPropertyInx(){
		return _PropertyInx;
	}
	
	final public int getLevel(){
		return _level;
	}
	
	final public int getSkillIndex(){
		return _skillIndex;
	}
	
	final public int[] getThing(){
		return _thing;
	}
	
	final public int[] getPilferThing(){
		return _pilferThing;
	}
	
	final public int[] getPilferPercent(){
		return _pilferPercent;
	}
	
	final public int[] getBehaveTrend(){
		return _behaveIndex;
	}
	
	final public int[] getBehavePercent(){
		return _behavePercent;
	}
	

	public int getAniIndex() {
		return _aniIndex;
	}

	

	public int getAttackForce() {
		return _attackForce;
	}

	

	public int getDefence() {
		return _defence;
	}

	

	public int getEscapeRate() {
		return _escapeRate;
	}

	

	public int getHp() {
		return _hp;
	}

	

	public int getInterForce() {
		return _interForce;
	}

	

	public int getMony() {
		return _mony;
	}

	

	public short getPropertyInx() {
		return _PropertyInx;
	}

	

	public int[] getRegionalExistInx() {
		return _regionalExistInx;
	}

	

	public int getSkillInjure() {
		return _skillInjure;
	}

	

	public int[] getThings() {
		return _thing;
	}
	
	public int getColorIndex(){
		return _colorIndex;
	}
	
	public int getPalNoIndex(){
		return _palNoIndex;
	}

	/**
	 * Returns false for any index of zero or below without scanning; otherwise it does a linear
	 * search of the region list read from the stream. For example, the list {3,7} gives true for 7
	 * and false for 5.
	 */
	public boolean isExistIn(int regionInx){
		if(regionInx <=0) return false;
		for(int i =0;i < _regionalExistInx.length;i++)
			if(_regionalExistInx[i] == regionInx)
				return true;
		return false;
	}
	
	static final DataEnemy produceEnemyData(DataInputStream dis) {
		DataEnemy de = new DataEnemy();
		try{
			de._name = dis.readUTF();
			
			// The byte multiplier and the short value are multiplied as ints, so a multiplier of 2
			// and a stored 150 give 300.
			de._experience = beishu * dis.readShort();
			
			de._PropertyInx = dis.readByte();
			de._hp = dis.readInt();
			de._attackForce = dis.readShort();
			de._defence = dis.readShort();
			de._interForce = dis.readByte();
			de._skillInjure = dis.readShort();
			// Each list is a signed count byte followed by that many shorts, and it is allocated
			// fresh so its length matches the data.
			int length = dis.readByte();
			de._thing = new int[length];
			for(int i =0;i < length;i++)
				de._thing[i] = dis.readShort();
			length = dis.readByte();
			de._pilferThing = new int[length];
			for(int i =0;i < length;i++)
				de._pilferThing[i] = dis.readShort();
			length = dis.readByte();
			de._pilferPercent = new int[length];
			for(int i =0;i < length;i++)
				de._pilferPercent[i] = dis.readShort();
			length = dis.readByte();
			de._regionalExistInx = new int[length];
			for(int i =0;i < length;i++)
				de._regionalExistInx[i] = dis.readShort();
			de._escapeRate = dis.readByte();
			de._mony = dis.readShort();
			length = dis.readByte();
			de._behaveIndex = new int[length];
			for(int i =0;i < length;i++)
				de._behaveIndex[i] = dis.readShort();
			length = dis.readByte();
			de._behavePercent = new int[length];
			for(int i =0;i < length;i++)
				de._behavePercent[i] = dis.readShort();
			de._aniIndex = dis.readByte();
			de._palNoIndex = dis.readByte();
		}catch(Exception e){
		}
		
		// A failed read is swallowed silently, so a truncated stream yields a record whose later
		// fields stay zero and whose arrays may still be the 20-slot defaults or null.
		return de;
	}
}
