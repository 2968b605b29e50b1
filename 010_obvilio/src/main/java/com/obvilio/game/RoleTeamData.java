/*
 * Holds the party's state as one process-wide instance: three role slots with presence flags,
 * counts with presence flags for equipment, weapons, bombs and tools, mission flags, kill
 * counters, money and scenario. produceInstance creates the instance if needed and then always
 * runs initTeam, which sizes each item array from the GameDB counts, clears everything, fills two
 * bomb slots and adds member 0. The consume methods change counts and keep each presence flag
 * equal to count > 0. save and load stream the whole state in one fixed order, so load needs
 * initTeam to have run first.
 */
package com.obvilio.game;

import com.obvilio.database.GameDB;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class RoleTeamData {
	
	/**
	 * Role index for each slot, passed to GameRoleData.basicSet by addMember; slot i uses entry i,
	 * so only slots 0 to 2 are valid.
	 */
	private final static int C_INDEX[] = {0, 1, 2};
	/**
	 * Default level for each slot, used by the one-argument addMember: slot 0 starts at 1, slots 1
	 * and 2 at 5.
	 */
	private final static int C_LEVEL[] = {1, 5, 5};
	/**
	 * Passed whole to basicSet for every member. Entries 5 and 6 (10 and 0) are also the bomb
	 * indices that resetPackager fills, so changing them moves those slots.
	 */
	private final static int C_EQUIP[] = {21, 0, 7, 14, 0, 10, 0};
	
	/**
	 * Stays null until produceInstance runs, so getInstance returns null before that.
	 */
	static private RoleTeamData _instance;	
	static public RoleTeamData getInstance() {
		return _instance;
	}	
	static public void produceInstance() {
		if (_instance == null)
			_instance = new RoleTeamData();
		
		// Runs on every call, not only on creation, so a second produceInstance call wipes the
		// team, the packages and the money back to the starting state.
		_instance.initTeam();
	}
	private RoleTeamData() {
	}
	
	/**
	 * The three slots are always allocated, so _existFlag, not nullness, tells whether a slot is
	 * in the party.
	 */
	private GameRoleData[] _roleData;
	private boolean[] _existFlag;	
	private int[] _equipPackage;
	private boolean[] _equipExist;
	private int[] _bombPackage;
	private boolean[] _bombExist;
	private int[] _weaponPackage;
	private boolean[] _weaponExist;
	private int[] _toolPackage;
	private boolean[] _toolExist;
	private boolean[] _taskOpen;
	private boolean[] _taskExist;
	private int[] _killNumber; 
	private int[] _killTarget;
	private int _money;	
	private int _scenario;
	private int _leaderInx;
	
	/**
	 * Must run before any other instance method, because every array is allocated here. Each item
	 * array takes its length from GameDB, which fixes the valid index range for the matching
	 * consume method.
	 */
	protected final void initTeam() {
		GameDB gameDataBase = GameDB.getGameDataBase();
		
		_roleData = new GameRoleData[3];
		_existFlag = new boolean[3];
		
		for (int i = 0; i < 3; i++) {
			_roleData[i] = new GameRoleData();
			_existFlag[i] = false;
		}

		// node type 5: equipment
		int packageMaxNumber = gameDataBase.getDataNum(5);
		_equipExist = new boolean[packageMaxNumber];
		_equipPackage = new int[packageMaxNumber];
		for (int i = 0; i < _equipPackage.length; i++) {
			_equipExist[i] = false;
			_equipPackage[i] = 0;
		}
		
		// node type 4: bombs
		int bombMaxNumber = gameDataBase.getDataNum(4);
		_bombExist = new boolean[bombMaxNumber];
		_bombPackage = new int[bombMaxNumber];
		for (int i = 0; i < _bombPackage.length; i++) {
			_bombExist[i] = false;
			_bombPackage[i] = 0;
		}		

		// node type 3: weapons
		int weaponMaxNumber = gameDataBase.getDataNum(3);
		_weaponExist = new boolean[weaponMaxNumber];
		_weaponPackage = new int[weaponMaxNumber];
		for (int i = 0; i < _weaponPackage.length; i++) {
			_weaponExist[i] = false;
			_weaponPackage[i] = 0;
		}

		// node type 2: tools
		int toolMaxNumber = gameDataBase.getDataNum(2);
		_toolExist = new boolean[toolMaxNumber];
		_toolPackage = new int[toolMaxNumber];
		for (int i = 0; i < _toolPackage.length; i++) {
			_toolExist[i] = false;
			_toolPackage[i] = 0;
		}
		
		// node type 6: missions
		int missionMaxNumber = gameDataBase.getDataNum(6);
		_taskExist = new boolean [missionMaxNumber];
		_taskOpen = new boolean [missionMaxNumber];
		for (int i = 0; i < _taskOpen.length; i++) {
			_taskExist[i] = false;
			_taskOpen[i] = false;
		}
		
		// node type 1: kill counters
		int killerMaxNumber = gameDataBase.getDataNum(1);
		_killNumber = new int [killerMaxNumber];		
		_killTarget = new int [killerMaxNumber];
		for (int i = 0; i < _killNumber.length; i++) {
			_killNumber[i] = 0;
			_killTarget[i] = 0;
		}
		
		_money = 0;	
		_scenario = 0;
		
		// Needs the bomb array to have more than 10 entries, since resetPackager touches indices
		// 10 and 0.
		resetPackager();		

		// After init, slot 0 is the only member present, at level 1.
		addMember(0);
	}
	
	/**
	 * Adding 99999 lifts each slot to at least 99999. From then on every consume call on it adds
	 * 0, so those bombs never run out. Example: a count of 3 becomes 100002, and a later
	 * consumeBomb(10, -1) leaves it unchanged.
	 */
	public final void resetPackager() {
		consumeBomb(C_EQUIP[5], 99999);
		consumeBomb(C_EQUIP[6], 99999);
	}
	
	public final void addMember(int index) {
		_existFlag[index] = true;
		// basicSet overwrites the slot's role, so adding a member again resets it rather than
		// restoring its earlier state.
		_roleData[index].basicSet(C_INDEX[index], C_LEVEL[index], C_EQUIP);
	}	
	public final void addMember(int index, int level) {
		_existFlag[index] = true;
		_roleData[index].basicSet(C_INDEX[index], level, C_EQUIP);
	}
	/**
	 * Only clears the flag; the role data stays and is still written by save.
	 */
	public final void delMember(int index) {
		_existFlag[index] = false;
	}
	
	public final GameRoleData getRoleData(int roleIndex) {
		return _roleData[roleIndex];
	}
	public final boolean getExistFlag(int roleIndex) {
		return _existFlag[roleIndex];
	}
	
	/**
	 * Returns the live arrays, so a caller that writes into them skips the clamping and flag
	 * updates done by the consume methods. Type 4 has no count array here, so it and any unlisted
	 * type give null.
	 */
	public final int[] getPackageInfo(int packageType) {
		switch (packageType) {
		case 0:
			return _equipPackage;
			
		case 1:
			return _weaponPackage;
			
		case 2:
			return _bombPackage;
			
		case 3: 
			return _toolPackage;
			
		case 5:
			return _killNumber;
			
		case 6:
			return _killTarget;
		}
		
		return null;
	}
	
	/**
	 * Types 5 and 6 have no flag array here and return null. Type 4 gives the mission exist flags;
	 * the open flags have no getter.
	 */
	public final boolean[] getPackageExist(int packageType) {
		switch (packageType) {
		case 0:
			return _equipExist;
			
		case 1:
			return _weaponExist;
			
		case 2:
			return _bombExist;
			
		case 3: 
			return _toolExist;
			
		case 4:
			return _taskExist;
		}
		
		return null;
	}	
	
	/**
	 * The same pattern serves all four item types: a positive number adds, a negative one removes,
	 * the count is clamped at 0 and the flag mirrors count > 0. A count at 99999 or more ignores
	 * the change. Example: a count of 2 with number -5 gives -3, which is clamped to 0, and the
	 * flag becomes false.
	 */
	public final void consumeTool(int equipIndex, int number) {
		number = _toolPackage[equipIndex] >= 99999 ? 0 : number; 
		_toolPackage[equipIndex] = _toolPackage[equipIndex] + number;
		_toolPackage[equipIndex] = _toolPackage[equipIndex] < 0 ? 0 : _toolPackage[equipIndex];
		
		_toolExist[equipIndex] = _toolPackage[equipIndex] > 0 ? true : false;		
	}
	
	public final void consumeEquip(int equipIndex, int number) {
		number = _equipPackage[equipIndex] >= 99999 ? 0 : number; 
		_equipPackage[equipIndex] = _equipPackage[equipIndex] + number;
		_equipPackage[equipIndex] = _equipPackage[equipIndex] < 0 ? 0 : _equipPackage[equipIndex];
		
		_equipExist[equipIndex] = _equipPackage[equipIndex] > 0 ? true : false;		
	}
	
	public final void consumeWeapon(int weaponIndex, int number) {
		number = _weaponPackage[weaponIndex] >= 99999 ? 0 : number; 
		_weaponPackage[weaponIndex] = _weaponPackage[weaponIndex] + number;
		_weaponPackage[weaponIndex] = _weaponPackage[weaponIndex] < 0 ? 0 : _weaponPackage[weaponIndex];
		
		_weaponExist[weaponIndex] = _weaponPackage[weaponIndex] > 0 ? true : false;		
	}
	
	public final void consumeBomb(int bombIndex, int number) {
		number = _bombPackage[bombIndex] >= 99999 ? 0 : number;
		_bombPackage[bombIndex] = _bombPackage[bombIndex] + number;		
		_bombPackage[bombIndex] = _bombPackage[bombIndex] < 0 ? 0 : _bombPackage[bombIndex];
		
		_bombExist[bombIndex] = _bombPackage[bombIndex] > 0 ? true : false;
	}	
	
	/**
	 * The sum is clamped to 0..999999. Example: 999990 plus 20 gives 999999, and 5 minus 8 gives
	 * 0.
	 */
	public final void consumeMoney(int number) {
		_money = _money + number;
		_money = _money < 0 ? 0 : _money;
		_money = _money > 999999 ? 999999 : _money;
	}
	public final int getMoney() {
		return _money;
	}
	
	/**
	 * A negative number marks the mission open, and nothing here closes it again. The exist flag
	 * is true only for a positive number, so 0 or a negative number clears it. Example:
	 * consumeTask(i, -1) leaves open true and exist false.
	 */
	public final void consumeTask(int missionIndex, int number) {
		_taskOpen[missionIndex] = number < 0 ? true : _taskOpen[missionIndex];
		
		_taskExist[missionIndex] = number > 0 ? true : false;
	}
	
	/**
	 * killNumber shifts _killTarget, which is clamped at 0. The counter is zeroed whenever
	 * _killTarget is 0. Otherwise it is lowered by killNumber when that is negative and the
	 * counter is positive, and raised by targetNumber in every other case. Example: from 0/0,
	 * consumeKill(i, 3, 1) gives target 1 and counter 3; with target 2 and counter 5,
	 * consumeKill(i, 0, -1) gives target 1 and counter 4.
	 */
	public final void consumeKill (int killerIndex, int targetNumber, int killNumber) {		
		_killTarget[killerIndex] = _killTarget[killerIndex] + killNumber;
		_killTarget[killerIndex] = _killTarget[killerIndex] < 0 ? 0 : _killTarget[killerIndex];
		
		_killNumber[killerIndex] = _killTarget[killerIndex] > 0 ? _killNumber[killerIndex] : 0 ;
		_killNumber[killerIndex] =  _killNumber[killerIndex] > 0 && killNumber < 0 ? (_killNumber[killerIndex] + killNumber) : (_killNumber[killerIndex] + targetNumber);
		_killNumber[killerIndex] = _killNumber[killerIndex] < 0 ? 0 : _killNumber[killerIndex];
		_killNumber[killerIndex] = _killTarget[killerIndex] > 0 ? _killNumber[killerIndex] : 0 ;
	}
	
    /**
     * Array lengths are not written, so load only lines up while the GameDB counts are unchanged.
     * Errors are rethrown as unchecked exceptions.
     */
    public final void save(DataOutputStream dos) {
        try {
            for (int i = 0, len = _toolPackage.length; i < len; ++i) {
                dos.writeBoolean(this._toolExist[i]);
                dos.writeInt(this._toolPackage[i]);
            }
  
            for (int i = 0, len = _equipPackage.length; i < len; ++i) {
                dos.writeBoolean(this._equipExist[i]);
                dos.writeInt(this._equipPackage[i]);
            }

            for (int i = 0, len = _weaponPackage.length; i < len; ++i) {
                dos.writeBoolean(this._weaponExist[i]);
                dos.writeInt(this._weaponPackage[i]);
            }

            for (int i = 0, len = _bombPackage.length; i < len; ++i) {
                dos.writeBoolean(this._bombExist[i]);
                dos.writeInt(this._bombPackage[i]);
            }

            for (int i = 0, len = _taskOpen.length; i < len; ++i) {
                dos.writeBoolean(this._taskExist[i]);                
                dos.writeBoolean(this._taskOpen[i]);
            }
            
            for (int i = 0, len = _killNumber.length; i < len; ++i) {              
                dos.writeInt(this._killTarget[i]);
                dos.writeInt(this._killNumber[i]);                
            }
                        
            // The three single ints come after all the per-type blocks, and load reads them back
            // in this same order.
            dos.writeInt(this._leaderInx);
            dos.writeInt(this._scenario);
            dos.writeInt(this._money);
            
            for (int i = 0, len = _roleData.length; i < len; ++i) {
                dos.writeBoolean(this._existFlag[i]);                
                // Every slot writes its flag and then its role record, absent slots included, so
                // the stream always holds three role records.
                this._roleData[i].save(dos);
            }
                       
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Fields are read in exactly the order save writes them. Errors are rethrown as unchecked
     * exceptions; fields read before the error keep their new values.
     */
    public final void load(DataInputStream dis) {
        try {

            // The loop bounds come from the current arrays, so initTeam must already have run with
            // the same GameDB counts that were used when saving.
            for (int i = 0, len = _toolPackage.length; i < len; ++i) {
                 this._toolExist[i] = dis.readBoolean();
                 this._toolPackage[i] = dis.readInt();
            }
  
            for (int i = 0, len = _equipPackage.length; i < len; ++i) {
                this._equipExist[i] = dis.readBoolean();
                this._equipPackage[i] = dis.readInt();
            }

            for (int i = 0, len = _weaponPackage.length; i < len; ++i) {
                this._weaponExist[i] = dis.readBoolean();
                this._weaponPackage[i] = dis.readInt();
            }

            for (int i = 0, len = _bombPackage.length; i < len; ++i) {
                this._bombExist[i] = dis.readBoolean();
                this._bombPackage[i] = dis.readInt();
            }

            for (int i = 0, len = _taskOpen.length; i < len; ++i) {
                this._taskExist[i] = dis.readBoolean();                
                this._taskOpen[i] = dis.readBoolean();
            }
            
            for (int i = 0, len = _killNumber.length; i < len; ++i) {              
                this._killTarget[i] = dis.readInt();
                this._killNumber[i] = dis.readInt();                
            }
            
            // Loaded values are not clamped or checked, so money, counts and flags take whatever
            // the stream holds, even when a flag disagrees with its count.
            this._leaderInx = dis.readInt();
            this._scenario = dis.readInt();
            this._money = dis.readInt();
            
            for (int i = 0, len = _roleData.length; i < len; ++i) {
                this._existFlag[i] = dis.readBoolean();                
                this._roleData[i].load(dis);
            }

        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }

    }
}
