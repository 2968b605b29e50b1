/*
 * Holds the player party's state as one lazily created instance: per-role data, which roles have
 * joined and which fight, the leader, money, five inventories, scenario choices, the next start
 * position and a list of spent chest keys. Each counted inventory is a per-kind array indexed by
 * kind number and capped at 99. Each inventory also has a compact list of held kinds, rebuilt only
 * when its dirty flag says it is stale. save and load handle the same fields in matching order, so
 * a change to one must be mirrored in the other. Record slot 2 holds bonus counters that loadGood
 * and loadGood1 apply on top of the inventory.
 */
package com.obvilio.game;

import com.obvilio.db.GameDB;
import com.obvilio.util.Function;
import com.obvilio.util.RMSRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 角色队伍数据（玩家队伍）
 * 该数据中记录着每个角色的数据，角色列表，队长编号，金钱，物品，行囊，任务物品
 */

public class RoleTeamData	{
	/**
	 * The single instance. getInstance creates it and runs init once, so the arrays below exist
	 * only after the first getInstance call.
	 */
	private static RoleTeamData _instance;
	
	/**
	 * 队伍所有成员数据表
	 */
	private GameRoleData[] _roleData;
	
	/**
	 * 装备
	 */
	private byte[] _equipPackage;
	/**
	 * Compact list built from _equipPackage with one row per held kind. Column C_EQUIP_INFO_KIND
	 * holds the kind and column C_EQUIP_INFO_NUM holds its count.
	 */
	private byte[][] _equipInfo;

	/**
	 * 材料
	 */
	private byte[] _materialPackage;
	private byte[][] _materialInfo;

	/**
	 * 装备与材料的缓存信息
	 */
	private boolean _isMaterialInfoValid;
	/**
	 * Column layout of the rows in _equipInfo, and also in _materialInfo, which reuses these
	 * constants.
	 */
	public static final int C_EQUIP_INFO_SIZE = 2;
	public static final int C_EQUIP_INFO_KIND = 0;
	public static final int C_EQUIP_INFO_NUM = 1;
	private boolean _isEquipInfoValid;
	
	/**
	 * 银两
	 */
	private int _money;
	
	/**
	 * One entry per kind, true when that mission item is held. A mission item has no count, only
	 * held or not held.
	 */
	public boolean[] _missionThingPackage;  //任务道具
	private byte[] _missionThingInfo;
	private boolean _isMissionThingInfoValid;
	
	/**
	 * 剧情
	 */
	private static final int C_MAX_SCENARIO_NUM = 3;
	/**
	 * Indexed by script number 0 to 2; setScenario with any other index throws.
	 */
	public int[] _scenario = new int[C_MAX_SCENARIO_NUM];
	
	/**
	 * 合成卷轴
	 */
	public boolean[] _composeScrollPackage; // 合成卷轴只可以拥有一个
	private byte[] _composeScrollInfo;
	private boolean _isComposeScrollInfoValid;
	
	/**
	 * 道具
	 */
	private byte[] _thingPackage;
	private byte[][] _thingInfo;
	/**
	 * The same two-column row layout as the equipment constants, used for _thingInfo.
	 */
	public static final int C_THING_INFO_SIZE = 2;
	public static final int C_THING_INFO_KIND = 0;
	public static final int C_THING_INFO_NUM = 1;
	private boolean _isThingInfoValid;
	
	/**
	 * 角色存在信息表, 若为false, 该角色没有加入队伍
	 */
	private boolean[] _existFlag;
	
	/**
	 * 队长编号
	 */
	private int _leaderInx;
	
	/**
	 * 下一场景
	 */
	public int _nextSceneId;
	
	/**
	 * 阻止重显的幽灵ID
	 */
	public int _stopGhost;
	
	/**
	 * 场景位置及主角动作状态
	 */
	private int _col;
	private int _row;
	private int _roleAction;

	/**
	 * 上场作战的角色信息
	 * true: 上场pk, false: 登场, 但未上战场.
	 */
	private boolean[] _battleFlag;
	
	// 已登记的无效宝箱信息
	private Vector _chestInfo = new Vector(); 
	
	/** 记载INI信息 */
	public static byte moneyNum = 0;
	public static byte levelNum = 0;
	public static byte equipNum = 0;
	
	public static boolean yinLuFeng = false;
	
	/**
	 * Record store wrapper used by saveGood, loadGood and loadGood1, all on record number 2.
	 */
	private static RMSRecord _rms = new RMSRecord();
	
	//-------------------------------------------
	// 单例对象创建,生成
	//-------------------------------------------
	public static RoleTeamData getInstance()	{
		// Creation and init are separate steps because init reads GameDB, so the database must be
		// ready before the first call.
		if (_instance == null)	{
			_instance = new RoleTeamData();
			_instance.init();
		}
		return _instance;
	}
	
	//-------------------------------------------
	// 初始化
	//-------------------------------------------
	
	private final void init()	{
		
		/*
		 * 角色数据初始化
		 */
		GameDB gdb = GameDB.getGameDataBase();
		// The role count in the database fixes the length of _roleData, _existFlag and
		// _battleFlag, so index i means the same role in all three.
		int num = gdb.getRoleData().size();

		_roleData = new GameRoleData[num];
		for (int i = 0; i < num; i++)	{
			_roleData[i] = GameRoleData.produceRoleData(i);
		}
		
		_existFlag = new boolean[num];
		_battleFlag = new boolean[num];
		
		// Each package gets one slot more than the database count, so every kind number from 0 up
		// to that count is a valid index.
		_thingPackage = new byte[gdb.getThingNum() + 1];
		_equipPackage = new byte[gdb.getEquipNum() + 1];
		_missionThingPackage = new boolean[gdb.getDataMissionThingNum() + 1];
		
		// These lengths also fix how many entries save writes and load reads for each package, so
		// changing them changes the save layout.
		_materialPackage = new byte[gdb.getMeterialNum() + 1 + 49];
		_composeScrollPackage = new boolean[gdb.getDataComposeScrollNum() + 1 + 69];
	}
	
	//-------------------------------------------
	// 私有构造函数
	//-------------------------------------------
	
	private RoleTeamData()	{
		// do nothing
	}
		
	/**
	 * 取得角色的数据对象
	 * @param inx 某个角色在数据库中的索引
	 * @return 角色数据对象引用
	 */
	public final GameRoleData getRoleData(int inx)	{

		// Position 3 is served by role 1's data object, so anything changed through getRoleData(3)
		// changes role 1.
		if(inx == 3) // 四号位都用角色1代替显示
		{
			return _roleData[1];
		}
		
		return _roleData[inx];
	}
	
	/**
	 * 角色的总个数
	 * @return 角色总个数
	 */
	public final int getRoleNumber()	{
		return _roleData.length;
	}
	
	/**
	 * 更新并返回全部角色的数据
	 * @return 角色数据对象数组
	 */
	public final GameRoleData[] getRoleData()	{

		// 更新数据
		for (int i = 0; i < _roleData.length; i++)	{
			// Every role is refreshed before the array is returned. The caller gets the field
			// itself, so changes made through it reach this object.
			_roleData[i].updateInfo();
		}

		return _roleData;
	}
	
	/**
	 * 返回该装备被角色持有的个数
	 * @param kind 装备类型
	 * @return 特定装备的个数
	 */
	public final int getRoleHoldEquipNum(int kind)	{
		int num = 0;
		// Counts matching slots in every role's equipment, whether or not that role is in the
		// team. Counts in _equipPackage are not included.
		for (int i = 0; i < _roleData.length; i++)	{
			for (int j = 0; j < _roleData[i].getEquipInx().length; j++)	{
				if (_roleData[i].getEquipInx()[j] == kind)	{
					num++;
				}
			}
		}		
		return num;
	}

	/**
	 * 银两
	 */
	public final int getMoney()	{
		return _money;
	}
	
	public final boolean isEnoughMoney(int money)	{
		return (_money >= money) ? true : false;
	}
	public final void increaseMoney(int money)	{
		
		// An addition that would pass 999999 is dropped whole rather than clamped: with 999000
		// held, adding 2000 would give 1001000, so money stays at 999000.
		if((_money + money) > 999999)
		{
			return;
		}
		else
		{
		// A negative amount adds nothing here, so money can only be lowered through decreaseMoney.
		_money += ( money < 0 ) ? 0 : money;
		}
	}
	public final void decreaseMoney(int money)	{
		// Subtracts the amount as given; isEnoughMoney is the check available before calling this.
		_money -= money;
	}

	/**
	 * 返回已拥有的道具种类数
	 * @param pack 特定的道具包裹
	 */
	private final int getHoldNum(byte[] pack)	{
		int num = 0;
		byte[] p = pack;
		// Counts kinds with a positive count, not total items: counts [0,3,0,5] give 2. This is
		// the row count of the compact lists.
		for (int i = 0, len = p.length; i < len; i++)	{
			if (p[i] > 0)	{
				num++;
			}
		}
		return num;
	}

	/**
	 * 返回已拥有的道具(卷轴)种类数
	 * @param pack 特定的道具包裹
	 */
	private final int getHoldNum(boolean[] pack)	{
		int num = 0;
		boolean[] p = pack;
		for (int i = 0, len = p.length; i < len; i++)	{
			if (p[i])	{
				num++;
			}
		}
		return num;
	}

	
	/**
	 * 道具 : 装备
	 * @param kind 装备种类
	 */
	public final void increaseEquip(int kind)	{
		// Per-kind cap of 99. Once it is reached, further adds are ignored silently.
		if (_equipPackage[kind] >= 99)	{
			return;
		}
		_equipPackage[kind]++;
		_isEquipInfoValid = false;
	}
	/**
	 * Adds one unit at a time so the cap applies to each unit: 97 held plus 5 leaves 99.
	 */
	public final void increaseEquip(int kind, int num)	{
		for (int i = 0; i < num; i++)	{
			increaseEquip(kind);
		}
	}
	
	/**
	 * 装备
	 * @param kind 装备种类
	 */
	public final void decreaseEquip(int kind, int num)	{
		// Each single removal stops at zero, so removing 5 from 3 leaves 0.
		for (int i = 0; i < num; i++)	{
			decreaseEquip(kind);
		}
	}
	
	public final void decreaseEquip(int kind)	{
		if (_equipPackage[kind] <= 0)	{
			return;
		}
		_equipPackage[kind]--;
		_isEquipInfoValid = false;
	}

	
	public final int getRemainEquipSpace(int kind)	{
		// Free room under the 99 cap; for example, 40 held gives 59.
		return 99 - getHoldEquipNum(kind);
	}
	public final int getHoldEquipNum(int kind)	{
		return _equipPackage[kind];
	}
	
	
	public final byte[][] getEquipInfo()	{
		updateEquipInfo();
		return _equipInfo;
	}
	public final int getEquipNum()	{
		updateEquipInfo();
		return _equipInfo.length;
	}
	
	private final void updateEquipInfo()	{
		
		// The flag is set before the rebuild, so later calls reuse the list until an increase or
		// decrease clears the flag.
		if (_isEquipInfoValid)
			return;
		else {
			_isEquipInfoValid = true;
		}
		
		int num = getHoldNum(_equipPackage);
		// The array is reallocated only when the number of held kinds changes. Otherwise rows are
		// overwritten in place, so a caller still holding the old array sees the new contents.
		if (_equipInfo == null || _equipInfo.length != num)	{
			_equipInfo = null;
			_equipInfo = new byte[num][C_EQUIP_INFO_SIZE];
		}
		
		byte[] p = _equipPackage;
		byte[][] pi = _equipInfo;
		// Walks the kinds in ascending order and packs the held ones into consecutive rows: counts
		// [0,3,0,5] give rows {1,3} and {3,5}.
		for (int i = 0, inx = 0, len = p.length; i < len; i++)	{
			if (p[i] > 0)	{
				pi[inx][C_EQUIP_INFO_KIND] = (byte)i;
				pi[inx++][C_EQUIP_INFO_NUM] = p[i];
			}
		}
		
		return;
	}
	
	/**
	 * 材料
	 * @param kind 材料种类
	 */
	public final void increaseMaterial(int kind)	{
		if (_materialPackage[kind] >= 99)	{
			return;
		}
		_materialPackage[kind]++;
		_isMaterialInfoValid = false;
		// Unlike equipment and things, the material list is rebuilt right after every single
		// change, so adding num units rebuilds it num times.
		updateMaterialInfo();
	}
	public final void increaseMaterial(int kind, int num)	{
		for (int i = 0; i < num; i++)	{
			increaseMaterial(kind);
		}
	}
	public final void decreaseMaterial(int kind, int num)	{
		for (int i = 0; i < num; i++)	{
			decreaseMaterial(kind);
		}
	}
	public final void decreaseMaterial(int kind)	{
		if (_materialPackage[kind] <= 0)	{
			return;
		}
		_materialPackage[kind]--;
		_isMaterialInfoValid = false;
		updateMaterialInfo();
	}
	
	public final int getRemainMaterialSpace(int kind)	{
		return 99 - getHoldMaterialNum(kind);
	}
	
	public final int getHoldMaterialNum(int kind)	{
		return _materialPackage[kind];
	}
	
	public final byte[][] getMaterialInfo()	{
		updateMaterialInfo();
		return _materialInfo;
	}
	public final int getMaterialNum()	{
		updateMaterialInfo();
		return _materialInfo.length;
	}
	
	private final void updateMaterialInfo()	{
		if (_isMaterialInfoValid)
			return;
		else
			_isMaterialInfoValid = true;
		
		int num = getHoldNum(_materialPackage);
		if (_materialInfo == null || _materialInfo.length != num)	{
			_materialInfo = null;
			_materialInfo = new byte[num][C_EQUIP_INFO_SIZE];
		}

		byte[] p = _materialPackage;
		byte[][] pi = _materialInfo;
		for (int i = 0, inx = 0, len = p.length; i < len; i++)	{
			if (p[i] > 0)	{
				pi[inx][C_EQUIP_INFO_KIND] = (byte)i;
				pi[inx++][C_EQUIP_INFO_NUM] = p[i];
			}
		}
		
		return;
	}
	/**
	 * 任务道具
	 */
	public final void increaseMissionThing(int kind)	{
		// Setting a kind that is already held, or clearing one that is not, changes nothing but
		// the cache flag.
		_missionThingPackage[kind] = true;
		_isMissionThingInfoValid = false;
	}
	public final void decreaseMissionThing(int kind)	{
		_missionThingPackage[kind] = false;
		_isMissionThingInfoValid = false;
	}
	public final byte[] getMissionThing()	{
		updateMissionThing();
		return _missionThingInfo;
	}
	public final void updateMissionThing()	{
		if (_isMissionThingInfoValid)
			return;
		else
			_isMissionThingInfoValid = true;
		
		// This list holds only kind numbers, one byte each, in ascending order.
		int num = getHoldNum(_missionThingPackage);
		if (_missionThingInfo == null || _missionThingInfo.length != num)	{
			_missionThingInfo = null;
			_missionThingInfo = new byte[num];
		}
		
		boolean[] p = _missionThingPackage;
		byte[] pi = _missionThingInfo;
		for (int i = 0, inx = 0, len = p.length; i < len; i++)	{
			if (p[i])	{
				pi[inx++] = (byte)i;
			}
		}
		return;
	}
	
	/**
	 * 合成卷轴(每个只有一个)
	 */
	public final boolean isHoldComposeScroll(int kind)	{
		// 卷轴是否已有.
		return _composeScrollPackage[kind];
	}
	
	public final int getRemainComposeScrollSpace(int kind)	{
		// Gives 1 when the scroll is absent and 0 when it is held, since each scroll kind is held
		// at most once.
		return 1 - (_composeScrollPackage[kind] ? 1 : 0);
	}
	
	public final void increaseComposeScroll(int kind)	{
		_composeScrollPackage[kind] = true;
		_isComposeScrollInfoValid = false;
	}
	
	public final void decreaseComposeScroll(int kind)	{
		_composeScrollPackage[kind] = false;
		_isComposeScrollInfoValid = false;
	}
	
	public final byte[] getComposeScroll()	{
		updateComposeScroll();
		return _composeScrollInfo;
	}
	
	public final void updateComposeScroll()	{
		if (_isComposeScrollInfoValid)
			return;
		else
			_isComposeScrollInfoValid = true;
		
		int num = getHoldNum(_composeScrollPackage);
		if (_composeScrollInfo == null || _composeScrollInfo.length != num)	{
			// 数量变化时重新创建数组
			_composeScrollInfo = null;
			_composeScrollInfo = new byte[num];
		}
		
		boolean[] p = _composeScrollPackage;
		byte[] pi = _composeScrollInfo;
		// The loop starts at index 1, so kind 0 is never written to the list.
		for (int i = 1, len = p.length, inx = 0; i < len; i++)	{
			if (p[i])	{
				pi[inx++] = (byte)i;
			}
		}
	}
	/**
	 * 道具: 一般道具
	 * @param kind 道具种类
	 */
	public final void increaseThing(int kind)	{
		// Same 99 cap and silent ignore as for equipment.
		if (_thingPackage[kind] >= 99)	{
			return;
		}
		_thingPackage[kind]++;
		_isThingInfoValid = false;
	}
	public final void increaseThing(int kind, int num)	{
		for (int i = 0; i < num; i++)	{
			increaseThing(kind);
		}
	}
	
	public final void decreaseThing(int kind)	{
		if (_thingPackage[kind] <= 0)	{
			return;
		}
		_thingPackage[kind]--;
		_isThingInfoValid = false;
	}
	public final void decreaseThing(int kind, int num)	{
		for (int i = 0; i < num; i++)	{
			decreaseThing(kind);
		}
	}
	
	public final int getRemainThingSpace(int kind)	{
		return 99 - getHoldThingNum(kind);
	}
	
	public final int getHoldThingNum(int kind)	{
		return _thingPackage[kind];
	}
	
	public final byte[][] getThingInfo()	{
		updateThingInfo();
		return _thingInfo;
	}
	
	public final int getThingNum()	{
		updateThingInfo();
		return _thingInfo.length;
	}
	
	/**
	 * 有作用目标的道具种类数(目标为0的道具不计)
	 */
	public final int getEffectThingNum(){
		updateThingInfo();
		int noTargetNum = 0;
		
		for(int i = 0; i < _thingInfo.length; i++)
		{
			// Looks up each held kind's target in the database. With three kinds held and one of
			// them having target 0, the result is 2.
			if(GameDB.getGameDataBase().getThingData(_thingInfo[i][0]).getTarget() == 0)
			noTargetNum++;
		}
		
		return (_thingInfo.length - noTargetNum);
	}
	
	private final void updateThingInfo()	{
		if (_isThingInfoValid)
			return;
		else
			_isThingInfoValid = true;
		
		int num = getHoldNum(_thingPackage);
		if (_thingInfo == null || _thingInfo.length != num)	{
			_thingInfo = null;
			_thingInfo = new byte[num][C_THING_INFO_SIZE];
		}
		
		byte[] p = _thingPackage;
		byte[][] pi = _thingInfo;
		for (int i = 0, inx = 0, len = p.length; i < len; i++)	{

			if (p[i] > 0)	{
				pi[inx][C_THING_INFO_KIND] = (byte)i;
				pi[inx++][C_THING_INFO_NUM] = p[i];
			}
		}
		
		return;
	}
	
	/**
	 * 地图信息是否合法
	 * @return 判断是否有效的合法信息
	 */
	public final boolean isValidPosInfo()	{
		// A -1 in either column or row, as set by reset and resetPos, marks that no start position
		// is stored.
		return (_col != -1 && _row != -1) ? true : false;
	}
	
	/**
	 * 设定下一场景的地图信息
	 * @param nextScene 下一场景编号
	 * @param col 位置信息,列
	 * @param row 位置信息,行
	 */
	public final void setNextSceneInfo(int nextScene, int col, int row)	{
		// Only stores the values; startUp reads _col and _row later, after the new scene exists.
		_nextSceneId = nextScene;
		_col = col;
		_row = row;
	}
	
	/**
	 * 取得下一个场景的数据编号
	 * @return 下一个场景流程数据编号
	 */
	public final int getNextSceneId()	{
		return _nextSceneId;
	}
	
	/**
	 * 设定主角的人物动作状态
	 * @param action 人物动作状态
	 */
	public final void setRoleAction(int action)	{
		_roleAction = action;
	}
	
	/**
	 * 根据存储的信息配置主角
	 * -- 当配置有效的动作信息时,允许载入,并配置完毕
	 * -- 当配置无效的动作信息时,无法载入
	 */
	public final void startUp()	{
		RoleActor mainRole = GameMainLogic.getInstance().getScene().getMainActor();
		
		// Position and action are applied only when a position is stored; after reset or resetPos
		// the actor's position is left as it is.
		if (isValidPosInfo())	{
			mainRole.setPosByTile(_col, _row);
			mainRole.changeAction(_roleAction);
			mainRole._mainFlag = true;	// 每次更改场景都需要控制点存在
		}
		
		// The leader's animation is applied on every startUp, whether or not a position was
		// stored.
		if (mainRole != null)	{
			mainRole.changeAnimation(_roleData[_leaderInx].getAnimationIndex());
		}
		
		
	}
	
	public int getCol(){
		return _col;
	}
	public int getRow(){
		return _row;
	}
	
	/**
	 * 设定主角队伍中入队标志
	 * @param animationInx 传入角色的动画编号
	 */
	public final void addMember(int animationInx)	{
		// getRoleDataInxByAni returns -1 for an animation index that no role uses, and the array
		// access then throws. Joining also puts the role into battle.
		int index = getRoleDataInxByAni(animationInx);
		_existFlag[index] = true;
		_battleFlag[index] = true;
	}
	
	private final int getRoleDataInxByAni(int animationInx)	{
		int l = _roleData.length;
		for (int i = 0; i < l; i++)	{
			if (_roleData[i].getAnimationIndex() == animationInx)	{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * 设定主角队伍中出队标志
	 * @param animationInx 传入角色的动画编号
	 */
	public final void delMember(int animationInx)	{
		int index = getRoleDataInxByAni(animationInx);
		_existFlag[index] = false;
		_battleFlag[index] = false;
		// Removing the last fighter would leave nobody to fight, so checkBattleInfo puts the first
		// remaining member back into battle.
		checkBattleInfo();
	}

	/**
	 * 确定在游戏过程中当辅助角色全部出队之后
	 * 保证主角可以上场
	 */
	private final void checkBattleInfo()	{
		// Acts only when no role fights. If roles 0 and 2 exist and neither fights, role 0 is set
		// to fight. If no role exists, nothing changes.
		if (getBattleNum() == 0)	{
			for (int i = 0, len = _existFlag.length; i < len; i++)	{
				if (_existFlag[i])	{
					_battleFlag[i] = true;
					break;
				}
			}
		}
	}
	
	/**
	 * 剩下角色的数量
	 * @return 在队伍中剩下的作战人员
	 */
	public final int getBattleNum()	{
		int num = 0;
		for (int i = 0, len = _battleFlag.length; i < len; i++)	{
			if (_battleFlag[i])	{
				num++;
			}
		}
		return num;
	}
	
	/**
	 * 设定队长
	 * @param animationInx 传入角色的动画编号
	 */
	public final void changeTeamLeader(int animationInx)	{
		// Stores the index of the role with that animation index, or -1 when none matches.
		_leaderInx = getRoleDataInxByAni(animationInx);
	}
	
	/**
	 * 取得角色在队伍中的存在信息
	 * @return 整个存在信息表
	 */
	public final boolean[] getExistFlag()	{
		return _existFlag;
	}
	
	/**
	 * 取得存在角色的个数
	 * @return 累计存在角色数量
	 */
	public final int getExistRoleNum()	{
		int count = 0;
		for (int i = 0, len = _existFlag.length; i < len; i++)	{
			if (_existFlag[i])	{
				count++;
			}
		}
		return count;
	}
	
	/**
	 * 取得队长的角色编号
	 * @return 队长编号
	 */
	public final int getLeaderInx()	{
		return _leaderInx;
	}
	
	/**
	 * 直接设定队长编号
	 * @param inx _leaderInx 的定义值
	 */
	public final void setLeaderInx(int inx)	{
		_leaderInx = inx;
	}
	
	/**
	 * 获得动画图编号
	 * @param roleInx ALL索引中的角色编号
	 * @return 角色动作的动画编号
	 */
	public final int getMemberAnimationInx(int roleInx)	{
		return _roleData[roleInx].getAnimationIndex();
	}
	
	/**
	 * 取得角色带上战场的情况
	 * @return 出动人员情况
	 */
	public final boolean[] getBattleInfo()	{
		return _battleFlag;
	}
	
	/**
	 * 改变出动人员能力
	 * 带上(false -> true), 带下(true -> false)
	 * @param roleInx 角色编号
	 */
	public final void changeBattleFlag(int roleInx)	{
		// Unlike delMember, this does not run checkBattleInfo, so the fighting count can reach
		// zero here.
		_battleFlag[roleInx] = !_battleFlag[roleInx];
	}
	
	/**
	 * 代表涉及到马的关卡,是否选择了前面出现的奖赏
	 * @param dattyIndex 剧本索引
	 * @param lv 给予选择值 (0, 1, 2 ...)
	 */
	public final void setScenario(int dattyIndex, int lv)	{
		_scenario[dattyIndex] = lv;
	}
		
	/**
	 * 代表涉及到马的关卡,是否选择了前面出现的奖赏
	 * @return 选择后的保存选择矩阵信息
	 */
	public final int[] getScenario()	{
		return _scenario;
	}
	
	public final void registInvalid(String info)	{
		// Vector.contains compares keys with equals, so equal strings mark the same chest, and
		// adding a key twice is allowed. The list is held only in memory: save and load do not
		// handle it, and reset empties it.
		_chestInfo.addElement(info);
	}
	public final boolean isValid(String info)	{
		return !_chestInfo.contains(info);
	}
	
	/**
	 * 数据打包工程
	 * 包括地图数据,资源池数据
	 */
	public final void save(DataOutputStream dos)	{
		try	{
			
			GameMainLogic gml = GameMainLogic.getInstance();
			Scene scene = gml.getScene();
			SceneInfo si = GameMainLogic._sceneInfo;
			
			// The first two bytes are the play time. loadTime and load read them back from the
			// same place.
			byte[] time = gml.returnTimeArray();
			dos.writeByte(time[0]);
			dos.writeByte(time[1]);
			
			// 战场角色信息
			for (int i = 0, len = _battleFlag.length; i < len; i++)	{
				dos.writeBoolean(_battleFlag[i]);
			}
			
			// 故事情节的剧本动画时间控制
			for (int i = 0, len = _scenario.length; i < len; i++)	{
				dos.writeInt(_scenario[i]);
			}
			
			// 配置存在角色
			for (int i = 0, len = _existFlag.length; i < len; i++)	{
				dos.writeBoolean(_existFlag[i]);
			}
			
			// 配置当前队长
			dos.writeInt(_leaderInx);
			
			// 配置拥有银两
			dos.writeInt(_money);
			
			// 普通物品
			for (int i = 0, len = _thingPackage.length; i < len; i++)	{
				dos.writeByte(_thingPackage[i]);
			}
			
			// 装备
			for (int i = 0, len = _equipPackage.length; i < len; i++)	{
				dos.writeByte(_equipPackage[i]);
			}

			// 物品任务情况
			for (int i = 0, len = _missionThingPackage.length; i < len; i++)	{
				dos.writeBoolean(_missionThingPackage[i]);
			}
			
			// 材料
			for (int i = 0, len = _materialPackage.length; i < len; i++)	{
				dos.writeByte(_materialPackage[i]);
			}
			
			// 卷轴
			for (int i = 0, len = _composeScrollPackage.length; i < len; i++)	{
				dos.writeBoolean(_composeScrollPackage[i]);
			}

			// 地图 ID
			dos.writeInt(scene.getID());
			
			// The scene ID, the actor's position and the actor's action follow. load reads these
			// four ints into _nextSceneId, _col, _row and _roleAction so that startUp can restore
			// them.
			Actor actor = scene.getMainActor();
			dos.writeInt(actor.getPosXX());
			dos.writeInt(actor.getPosYY());
			dos.writeInt(actor._curAction);
			
			// 场景信息
			si.save(dos);
			
			// 角色数据
			for (int i = 0, len = _roleData.length; i < len; i++)	{
				// Each role writes its own block last, in role order, and load reads the blocks in
				// that same order. An exception anywhere in the try ends the write with only the
				// earlier fields in the stream.
				_roleData[i].save(dos);
			}
			
		} catch (Exception e)	{

		}
	}
	
	public final void loadTime(DataInputStream dis)	{
		
		try	{
			// Reads only the two leading time bytes of a save stream into Function, without
			// touching the party.
			Function._rmsGameTimeHour = dis.readByte();
			Function._rmsGameTimeMinut = dis.readByte();
		} catch (Exception e)	{

		}
		
	}
	
	public final void loadRmsBattleFlag(DataInputStream dis)	{
		
		// Always reads exactly two booleans, whatever the role count is. A failed read leaves that
		// entry false.
		Function._rmsBattleFlag = new boolean[2];
		
		for (int i = 0, len = Function._rmsBattleFlag.length; i < len; i++)	{
			try	{
				Function._rmsBattleFlag[i] = dis.readBoolean();
			} catch (IOException e)	{

			}
		}
	}
	
	public final void loadCurScenario(DataInputStream dis)	{
		
		try {
			// A read error leaves the previous value in place.
			Function._curScenario = dis.readInt();
		} catch (IOException e) {
		}
	}
	
	/**
	 * 数据解包工程
	 */
	public final void load(DataInputStream dis)	{
		try	{
			
			GameMainLogic gml = GameMainLogic.getInstance();
			SceneInfo si = GameMainLogic._sceneInfo;
			
			// Array elements are evaluated left to right, so the first byte read becomes the first
			// element, matching the order save writes them.
			gml.setContinueGameTime(new int[] {dis.readByte(),
			dis.readByte()});
	
			// 战场角色信息
			for (int i = 0, len = _battleFlag.length; i < len; i++)	{
				_battleFlag[i] = dis.readBoolean();
			}
			
			// 故事情节的剧本动画时间控制
			for (int i = 0, len = _scenario.length; i < len; i++)	{
				_scenario[i] = dis.readInt();
			}
			
			// 配置存在角色
			for (int i = 0, len = _existFlag.length; i < len; i++)	{
				_existFlag[i] = dis.readBoolean();
			}
			
			// 配置当前队长
			_leaderInx = dis.readInt();
			
			// 配置拥有银两
			_money = dis.readInt();
			
			// 普通物品
			for (int i = 0, len = _thingPackage.length; i < len; i++)	{
				_thingPackage[i] = dis.readByte();
			}
			
			// 装备
			for (int i = 0, len = _equipPackage.length; i < len; i++)	{
				_equipPackage[i] = dis.readByte();
			}

			// 物品任务情况
			for (int i = 0, len = _missionThingPackage.length; i < len; i++)	{
				_missionThingPackage[i] = dis.readBoolean();
				
				// When the bonus flag is on, mission kind 6 is forced to held right after its
				// stored value is read, whatever the save said.
				if(i == 6 && yinLuFeng)
					increaseMissionThing(6);
				
			}
			
			// 材料
			for (int i = 0, len = _materialPackage.length; i < len; i++)	{
				_materialPackage[i] = dis.readByte();
			}
			
			// 卷轴
			for (int i = 0, len = _composeScrollPackage.length; i < len; i++)	{
				_composeScrollPackage[i] = dis.readBoolean();
			}
			
			// 地图启动信息
			_nextSceneId = dis.readInt();
			// Column, row and action come from the actor fields written by save, which gives
			// startUp a stored position after load.
			_col = dis.readInt();
			_row = dis.readInt();
			_roleAction = dis.readInt();
			
			// 场景信息
			si.load(dis);
			
			// All cached inventory lists are marked stale here.
			_isThingInfoValid = false;
			_isEquipInfoValid = false;
			_isMaterialInfoValid = false;
			_isMissionThingInfoValid = false;
			_isComposeScrollInfoValid = false;
			
			// 角色数据
			for (int i = 0, len = _roleData.length; i < len; i++)	{
				_roleData[i].load(dis);
			}
			
			// Reapplies the equipment counts and mission item from record 2 after the whole save
			// is read, so those values replace the loaded ones.
			loadGood1();
			
		} catch (Exception e)	{

		}
		
		return;
	}
	
	public final void reset()	{
		
		for (int i = 0, len = _scenario.length; i < len; i++)	{
			_scenario[i] = 0;
		}
		
		for (int i = 0, len = _existFlag.length; i < len; i++)	{
			_existFlag[i] = false;
		}

		for (int i = 0, len = _battleFlag.length; i < len; i++)	{
			_battleFlag[i] = false;
		}
		
		_leaderInx = 0;
		_money = 0;
		
		for (int i = 0, len = _thingPackage.length; i < len; i++)	{
			_thingPackage[i] = 0;
		}
		
		for (int i = 0, len = _equipPackage.length; i < len; i++)	{
			_equipPackage[i] = 0;
		}
		
		for (int i = 0, len = _missionThingPackage.length; i < len; i++)	{
			_missionThingPackage[i] = false;
		}
		
		for (int i = 0, len = _materialPackage.length; i < len; i++)	{
			_materialPackage[i] = 0;
		}
		
		for (int i = 0, len = _composeScrollPackage.length; i < len; i++)	{
			_composeScrollPackage[i] = false;
		}
		
		_stopGhost = -1;
		_nextSceneId = 0;
		// -1 makes isValidPosInfo false until setNextSceneInfo or load stores a position.
		// _roleAction keeps its old value.
		_col = -1;
		_row = -1;
		
		// Clearing the cache flags is needed because the packages were zeroed directly, without
		// going through the increase and decrease methods.
		_chestInfo.removeAllElements();
		_isThingInfoValid = false;
		_isEquipInfoValid = false;
		_isMaterialInfoValid = false;
		_isMissionThingInfoValid = false;
		_isComposeScrollInfoValid = false;
		
		for(int i = 0;i < _roleData.length;i++)
		{
			
			// 清空角色信息
			_roleData[i].reset();
		}
	}
	
	public final void resetPos()	{
		_col=-1;
		_row=-1;
		
	}
	
	public void saveGood(){
		 // Record 2 has three fields: money bonus byte, equipment bonus byte and a boolean.
		 // loadGood and loadGood1 read them in this same order, and levelNum is not written.
		 ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
		  DataOutputStream dos = new DataOutputStream(baos) ;
		  try {
		    dos.writeByte(moneyNum);
		    dos.writeByte(equipNum);
		      dos.writeBoolean(yinLuFeng);
		    } catch (IOException ioe) {
		    }
		    // The record is saved even after a write error, with whatever bytes were written.
		    _rms.saveData(baos.toByteArray(), 2);
	}
	
	public void loadGood(){
		  // A missing record leaves everything unchanged. The record is loaded twice, once to test
		  // for it and once to read it.
		  if (_rms.loadData(2) == null) return ;
		  
		    ByteArrayInputStream bais = new ByteArrayInputStream(_rms.loadData(2)) ;
		    DataInputStream dis = new DataInputStream(bais) ;
		    try {
		      moneyNum= dis.readByte();
		      equipNum= dis.readByte();
		      yinLuFeng = dis.readBoolean();
		        
		         // Money is replaced, not added to: moneyNum 2 gives 10000. The listed thing and
		         // equipment slots are also set to the bonus counts, replacing whatever count was
		         // held.
		         _money = moneyNum * 5000;
		         
		         // 金锭
		         _thingPackage[4] = (byte)moneyNum;
		         
		         // 金元宝
		         _thingPackage[8] = (byte)moneyNum;
		         
		         // 青铜宝匣
		         _thingPackage[46] = (byte)moneyNum;
		         
		         // 精铁护心镜
		         _equipPackage[44] = (byte)equipNum;
		         
		         // 精铁梨花槍
		         _equipPackage[52] = (byte)equipNum;

		         // 精铁梅花针
		         _equipPackage[59] = (byte)equipNum;
		         
		         // 精铁天琊刃
		         _equipPackage[66] = (byte)equipNum;

		         if(yinLuFeng){
		         	increaseMissionThing(6);
		         }

		    } catch (IOException ioe) {
		    }
	}
	
	public void loadGood1(){
		  // Same read as loadGood, but money and things are left alone; only the four equipment
		  // slots and mission kind 6 are set.
		  if (_rms.loadData(2) == null) return ;
		  
		    ByteArrayInputStream bais = new ByteArrayInputStream(_rms.loadData(2)) ;
		    DataInputStream dis = new DataInputStream(bais) ;
		    try {
		      moneyNum= dis.readByte();
		      equipNum= dis.readByte();
		      yinLuFeng = dis.readBoolean();

		         // 精铁护心镜
		         _equipPackage[44] = (byte)equipNum;
		         
		         // 精铁梨花槍
		         _equipPackage[52] = (byte)equipNum;

		         // 精铁梅花针
		         _equipPackage[59] = (byte)equipNum;
		         
		         // 精铁天琊刃
		         _equipPackage[66] = (byte)equipNum;

		         if(yinLuFeng){
		         	increaseMissionThing(6);
		         }

		    } catch (IOException ioe) {
		    }
	}
	
	public void addYinLuFeng(){
		// Goes through increaseMissionThing, so the mission list cache is marked stale too.
		increaseMissionThing(6);
	}
}
