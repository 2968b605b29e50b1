/*
 * Holds one character's stats in an int array of 10 and its equipment indices in an int array of
 * 7. Derived stats (max HP, attack, defence and experience needed) are rebuilt from the level and
 * the GameDB role and equipment tables whenever the level or equipment changes. Experience gains
 * raise the level up to a cap of 20. save and load write and read both arrays as raw ints in a
 * fixed order.
 */
package com.obvilio.game;

import com.obvilio.database.Data;
import com.obvilio.database.GameDB;
import com.obvilio.engine.ResourceManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class GameRoleData {
	//角色信息：
	/*_roleInfo:
	#0 角色 编号
	#1 级数
	#2 当前HP
	#3 最大HP
	#4 攻击力
	#7 当前经验
	#8 升级经验
	#9 可行动步骤
	 */
	private int[] _roleInfo;
	/**
	 * One item index per slot, with -1 for unset. Slots 0-3 add HP and defence from table 5, slot
	 * 4 adds attack from table 3, and slots 5 and 6 add to indices 4 and 5 from table 4.
	 */
	private int[] _equipInfo;

	public GameRoleData() {
		init();
	}


	//初始化
	public final void init() {
		_roleInfo = new int[10];
		_equipInfo = new int[7];
		for (int i = 0; i < _roleInfo.length; i++) {
			_roleInfo[i] = 0;
		}
		for (int i = 0, len = _equipInfo.length; i < len; i++) {
			_equipInfo[i] = -1;
		}
	}

	//基础数据：角色	等级

	public final void basicSet(int roleindex, int level, int[] weapens) {
		_roleInfo[0] = roleindex;
		_roleInfo[1] = level;
		// weapens is copied to the start of the equipment array, so it may hold at most 7 entries.
		// The remaining slots keep their previous values.
		System.arraycopy(weapens, 0, _equipInfo, 0, weapens.length);
		updateRoleInfo();
		resetHp(_roleInfo[3]);
	}

	//更新角色:
	//录入 历史HP:
	public final void setCurHp(int hp) {
		_roleInfo[2] = hp;
	}

	//录入 可行动步骤:
	public final void setCurMove(int move) {
		_roleInfo[9] = move;
	}

	/**
	 * Rebuilds indices 3-6 and 8 from the base data. Current HP is only lowered if it exceeds the
	 * new maximum, never raised.
	 */
	private final void updateRoleInfo() {
		GameDB gb = GameDB.getGameDataBase();
		int roleinx = _roleInfo[0];
		Data roleData = gb.getData(1, roleinx);
		//MAX HP
		_roleInfo[3] = countHp(roleData.getIntItem(3), _roleInfo[1]);
		//0基础攻击 ATTACK
		_roleInfo[4] = countHp(roleData.getIntItem(4), _roleInfo[1]);
		// Index 5 begins as a copy of base attack and then receives only slot 6's bonus, while
		// index 4 gets slots 4 and 5.
		_roleInfo[5] = _roleInfo[4];
		//1基础防御 DEFEND
		_roleInfo[6] = countHp(roleData.getIntItem(5), _roleInfo[1]);
		//2计算经验
		_roleInfo[8] = countExp(_roleInfo[1]);
		//3追加装备
		equipAppend();
	}

	//调整 角色属性
	private final void resetHp(int max) {
		_roleInfo[2] = max;
		_roleInfo[2] = Math.min(_roleInfo[2], _roleInfo[3]);
	}

	//计算HP：每级增长13%
	private final int countHp(int basehp, int level) {
		if(level <= 1){
			return basehp;
		}
		int hp = countHp(basehp,level-1);
		int add = (hp<<10)*13/100>>10;
		return hp+add;
	}

	//计算 经验
	private final int countExp(int level) {
		// Level 1 needs 13 experience, level 2 needs 38.
		return level * level * 6 + 7 * level;
	}

	//追加 武器:
	private final void equipAppend() {
		GameDB gb = GameDB.getGameDataBase();
		//0~3刀剑盾
		int lastindex = -1;
		for (int i = 0; i < 4; i++) {
			lastindex = _equipInfo[i];
			Data data = gb.getData(5, lastindex);
			_roleInfo[3] += data.getIntItem(3);
			_roleInfo[6] += data.getIntItem(4);
		}
		_roleInfo[2] = Math.min(_roleInfo[2], _roleInfo[3]);

		Data data = gb.getData(3, _equipInfo[4]);
		_roleInfo[4] += data.getIntItem(5);
		data = gb.getData(4, _equipInfo[5]);
		_roleInfo[4] += data.getIntItem(7);

		data = gb.getData(4, _equipInfo[6]);
		_roleInfo[5] += data.getIntItem(7);

	}

	//装备 一般用在 道具加成:
	public final int getIntoEquip(int poskind, int inx) {
		// Returns the index that was in the slot before. Only slot 4 also changes the avatar's
		// model part.
		int lastinx = _equipInfo[poskind];
		_equipInfo[poskind] = inx;
		updateRoleInfo();
		avatarChanger(poskind);
		return lastinx;
	}

	public final void avatarChanger(int equipPos) {
		GameDB gb = GameDB.getGameDataBase();
		int roleinx = _roleInfo[0];
		Data roleData = gb.getData(1, roleinx);
		int avatinx = roleData.getIntItem(13);
		switch (equipPos) {
			case 4: {
				//access
				Data eqdata = gb.getData(3, _equipInfo[equipPos]);
				int mouldPos = eqdata.getIntItem(8);
				ResourceManager._avats[avatinx].setCurMouldPart(1, mouldPos);
			}
			break;
		}

	}

	public final int[] getEquipInx() {
		// Returns the live array, so changes made by callers change this object directly.
		return _equipInfo;
	}

	public final int[] getRoleInx() {
		return _roleInfo;
	}

	//经验值：获得 ,如果升级了返回true
	public final boolean obtainExperience(int exp) {
		// Experience is only gained below level 20. The loop can pass several levels at once: from
		// level 1 with 0, a gain of 60 spends 13, then 38, and stops at level 3 with 9 left
		// against 75 needed.
		if (_roleInfo[1] < 20) {
			_roleInfo[7] += exp;
		}

		boolean b = false;
		while (_roleInfo[1] < 20 && _roleInfo[7] >= _roleInfo[8]) {
			_roleInfo[7] -= _roleInfo[8];
			obtainLevel();
			b = true;
		}
		return b;
	}

	public final void obtainLevel() {
		_roleInfo[1] ++;
		_roleInfo[1] = Math.min(_roleInfo[1], 20);

		updateRoleInfo();
		// A level-up fully restores HP to the new maximum.
		_roleInfo[2] = _roleInfo[3];
		if (_roleInfo[1] >= 20) {
			// At the cap, experience is pinned to the requirement, so the bar shows full.
			_roleInfo[7] = _roleInfo[8];
		}
	}


	//读写存储：
	public final void save(DataOutputStream dos) {
		// The write order must match load(): 10 role ints, then 7 equipment ints. Errors are
		// passed to the caller as a RuntimeException; a failed load keeps the old values.
		try {
			int len = _roleInfo.length;
			for (int i = 0; i < len; i++) {
				dos.writeInt(_roleInfo[i]);
			}
			len = _equipInfo.length;
			for (int i = 0; i < len; i++) {
				dos.writeInt(_equipInfo[i]);
			}
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}

	public final void load(DataInputStream dis) {
		try {
			int[] role = new int[_roleInfo.length];
			int[] equip = new int[_equipInfo.length];
			int len = _roleInfo.length;
			for (int i = 0; i < len; i++) {
				role[i] = dis.readInt();
			}
			len = _equipInfo.length;
			for (int i = 0; i < len; i++) {
				equip[i] = dis.readInt();
			}
			// Only the raw values are restored and derived stats are not recomputed, so they come
			// from the stream as written.
			System.arraycopy(role, 0, _roleInfo, 0, role.length);
			System.arraycopy(equip, 0, _equipInfo, 0, equip.length);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}
}
