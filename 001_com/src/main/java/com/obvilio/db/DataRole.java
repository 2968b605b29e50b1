/*
 * Per-level stat table for one role. The name and animation index come from the GameParameter
 * tables at the given position, and the per-level experience and stats come from the stream.
 */
package com.obvilio.db;

import com.obvilio.game.GameParameter;

import java.io.DataInputStream;

public class DataRole {
	private String _name;
	private int _aniIndex;
	private int[][] _attribute;
	private int [] _experience;
	
	
	
	private DataRole(){
	
	}
	
	/**
	 * Levels are 1-based, so row 0 stays all zero, and a level above the stored count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final int[] getAttribute(int level){
		return _attribute[level];
	}
	
	public final String getName(){
		return _name;
	}
	
	public final int getAnimationIndex(){
		return _aniIndex;
	}
	
	public final int getExperence(int level){
		return _experience[level];
	}
	
	
	
	static final DataRole produceRoleData(DataInputStream dis,int index) {
		DataRole dr = new DataRole();
		try{
			 dr._name = GameParameter.ROLE_NAME[index];
			 dr._aniIndex = GameParameter.ROLE_ANI_INDEX[index];
			 int length = dis.readByte();
			 dr._experience = new int[length+1];
			 // Sized count+1 so that the array index equals the level; each row has 17 slots, but
			 // only the first three are filled here.
			 dr._attribute = new int[length+1][17];
			 for(int i = 1;i <= length;i++){
				 // stored level number, not used
				 dis.readByte();
				 dr._experience[i]  = dis.readInt();
				 //hp
				 dr._attribute[i][0] = dis.readShort();
				 //mp
				 dr._attribute[i][1] = dis.readShort();
				 //有待验证:也许应该是byte
				 dr._attribute[i][2] = dis.readByte();
			 }
		}catch(Exception e) {}
		return dr;
	}
}
