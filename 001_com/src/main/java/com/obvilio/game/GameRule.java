/*
 * Holds the combat rules and the shared battle and scene state as one lazily created instance plus
 * static helpers. Stat formulas scale a stat by a per-level rate table, and chance checks compare
 * a random roll with a percent. The layout methods build {x, y, flag} rows for role and enemy
 * slots and copy one row into a shared buffer. setEnemyBattleTeam must run before any enemy lookup
 * by order. getInx and ACTION_INX map an actor type and animation action to a frame index, and two
 * static tables cache maze scenes and backgrounds by id.
 */
package com.obvilio.game;

import com.obvilio.db.DataEnemy;
import com.obvilio.db.GameDB;
import com.obvilio.engine.MazeBk;
import com.obvilio.util.Function;

import java.util.Hashtable;

public class GameRule {
	private static GameRule _instance;

	/**
	 * Created on the first call and returned by every later call, so the enemy team and the shared
	 * order buffer below act as global state.
	 */
	public static final GameRule getInstance() {
		if (_instance == null)
			_instance = new GameRule();
		return _instance;
	}

	private GameRule() {
	}

	/**
	 * Level indexes the rate tables, which have two entries each, so level must be 0 or 1; e.g.
	 * level 0 with strength 10 gives 10*12 = 120 HP.
	 */
	public final int getHPBaseStrength(int level, int strength) {
		return strength * C_STRENGTH_TO_HP_RATE[level];
	}

	/**
	 * Multiplies before dividing by 10 so integer division loses less: level 0 with strength 10
	 * gives 10*23/10 = 23.
	 */
	public final int getAttackInjureBaseStrength(int level, int strength) {
		return strength * C_STRENGTH_TO_ATTACK_RATE[level] / 10;
	}

	public final int getSPBaseIntelligence(int level, int intelligence) {
		return intelligence * C_INTELLIGENCE_TO_SP_RATE[level];
	}

	/**
	 * Percent rate: level 1 with intelligence 10 gives 150*10/100 = 15, and any remainder is
	 * truncated.
	 */
	public final int getSPAttackBaseIntelligence(int level, int intelligence) {
		return C_INTELLIGENCE_TO_SP_ATTACK_RATE[level] * intelligence / 100;
	}

	public final int getDefenceBaseIntelforce(int level, int intelforce) {
		return intelforce * C_INTELFORCE_TO_DEFENCE_RATE[level] / 10;
	}

	/**
	 * rateType is RATE_ROLE, RATE_ENEMY or RATE_BOSS and indexes the three-entry tables; e.g.
	 * RATE_ENEMY gives a hit rate of 80 and a miss rate of 20.
	 */
	public final int getHitRate(int rateType) {
		return C_HIT_RATE[rateType];
	}

	public final int getMissRate(int rateType) {
		return 100 - C_HIT_RATE[rateType];
	}

	public final int getBangRate(int rateType) {
		return C_INTELFORCE_TO_BANG_RATE[rateType];
	}

	public final int getParryRate(int rateType) {
		return C_INTELFORCE_TO_PARRY_RATE[rateType];
	}

	public final int getMissAttackRate(int rateType) {
		return C_INTELFORCE_TO_MISSATTACK_RATE[rateType];
	}

	/**
	 * Each check rolls Function.Random(100, true) once per call and compares the roll with a
	 * percent; here the roll must exceed missRate, while the checks below need it to be below
	 * their rate. isPose takes no part in the result.
	 */
	public final boolean canMiss(int missRate, boolean isPose) {
		return Function.Random(100, true) > missRate;
	}

	public final boolean canParry(int parryRate, boolean isPose) {
		return Function.Random(100, true) < parryRate;
	}

	public final boolean isEffectedHarmStateForDefault() {
		return Function.Random(100, true) < C_EFFECTED_HARM_DEFAULT_RATE;
	}

	public final boolean isEffectedHarmStateForBoss() {
		return Function.Random(100, true) < C_EFFECTED_HARM_BOSS_RATE;
	}

	public final boolean isBang(int bangRate, boolean isPose) {
		return Function.Random(100, true) < bangRate;
	}

	public final boolean isStealSuccess(int stealRate) {
		return Function.Random(100, true) < stealRate;
	}

	/**
	 * Escape is refused if any id in the list is a boss; an empty list allows escape.
	 */
	public final boolean canEscape(int enemyId[]) {
		for (int i = 0; i < enemyId.length; i++) {
			if (isBoss(enemyId[i]))
				return false;
		}
		return true;
	}

	private static final int C_STRENGTH_TO_HP_RATE[] = { 12, 8 },
			C_STRENGTH_TO_ATTACK_RATE[] = { 23, 18 },
			C_INTELLIGENCE_TO_SP_RATE[] = { 9, 10 },
			C_INTELLIGENCE_TO_SP_ATTACK_RATE[] = { 120, 150 },
			C_INTELFORCE_TO_DEFENCE_RATE[] = { 25, 20 },
			C_HIT_RATE[] = { 95, 80, 90 }, C_INTELFORCE_TO_BANG_RATE[] = { 5, 3, 5 },
			C_INTELFORCE_TO_PARRY_RATE[] = { 3, 0, 0 },
			C_INTELFORCE_TO_MISSATTACK_RATE[] = { 2, 0, 0 };
	public static final int RATE_ROLE = 0, RATE_ENEMY = 1, RATE_BOSS = 2;
	private static final int C_EFFECTED_HARM_DEFAULT_RATE = 90,
			C_EFFECTED_HARM_BOSS_RATE = 1;

	// boss ids lie strictly between 65 and 73
	public static final boolean isBoss(int enemyType) {
		return enemyType > 65
				&& enemyType < 73;
	}

	/**
	 * Bang damage is 1.5 times the harm, truncated: 100 gives 150 and 7 gives 10.
	 */
	public final int adjustForBang(int harm) {
		return harm * 150 / 100;
	}

	// ================================GUI==================================================
	private static final int C_POSITION_FLAG_RIGHT = 1, C_POSITION_FLAG_MIDDLE = 2,
			C_POSITION_FLAG_LEFT = 0;
	private static final int C_ORDER_INFO_NUM = 3;
	public static final int MAX_FIGHTER_NUM_FOR_EACH = 3,
			MAX_FIGHTER_NUM = 2 * MAX_FIGHTER_NUM_FOR_EACH,
			C_ORDER_INFO_POS_X = 0, C_ORDER_INFO_POS_Y = 1, C_ORDER_INFO_FALG = 2;

	/**
	 * Copies the row into the single _orderInfo buffer and returns that buffer, so the next
	 * getRoleOrderInfo or getEnemyOrderInfo call overwrites it; copy the values before calling
	 * again.
	 */
	public final int[] getRoleOrderInfo(int order, int combatType) {
		System.arraycopy(getOrderInfoByInx(true, order, combatType), 0, _orderInfo, 0,
				_orderInfo.length);
		return _orderInfo;
	}

	/**
	 * Rows are read through C_ORDER_INFO_POS_X, C_ORDER_INFO_POS_Y and C_ORDER_INFO_FALG. Roles
	 * anchor at (252,168) and enemies at (84,108), and combat type 3 switches roles to the fixed
	 * three-row effect layout. The normal role layout has only two rows, so index 2 is valid there
	 * only with combat type 3.
	 */
	public final int[] getOrderInfoByInx(boolean isRole, int index, int combatType) {
		int sx = isRole ? 252 : 84, sy = isRole ? 168 : 108;
		int[][] orderInfo = isRole ? (combatType == 3 ? getEffectInfo(
				sx, sy)
				: getRoleInxInfo(sx, sy))
				: getEnemyInxInfo(sx, sy);
		return orderInfo[index];
	}

	/**
	 * Slots are placed relative to the anchor: with (84,108) they are (84,108) middle, (168,96)
	 * right and (63,144) left.
	 */
	public int[][] getEnemyInxInfo(int x, int y) {
		int[][] info = { { x, y, C_POSITION_FLAG_MIDDLE },
				{ x + 84, y - 12, C_POSITION_FLAG_RIGHT },
				{ x - 21, y + 36, C_POSITION_FLAG_LEFT }, };
		return info;
	}

	public int[][] getRoleInxInfo(int x, int y) {
		int[][] info = { { x - 21, y + 24, C_POSITION_FLAG_LEFT },
				{ x + 42, y, C_POSITION_FLAG_RIGHT }, };
		return info;
	}

	/**
	 * Ignores x and y and returns fixed positions.
	 */
	public int[][] getEffectInfo(int x, int y) {
		int[][] info = { { 273, 192, C_POSITION_FLAG_MIDDLE },
				{ 294, 156, C_POSITION_FLAG_RIGHT },
				{ 231, 204, C_POSITION_FLAG_LEFT }, };
		return info;
	}

	private int[] _orderInfo = new int[C_ORDER_INFO_NUM];
	public static final int C_ATTACKED_Y_OFFSET = 25600,
			C_ATTACKED_X_OFFSET = 25600, C_ESCAPE_X_OFFSET = 10240,
			C_FORE_X_OFFSET = 40960, C_POSITION_SPACE_Y = 12,
			C_POSITION_SPACE_X = 21;
	/**
	 * Filled by setEnemyBattleTeam; only the first _enemyBattleMemberNum entries belong to the
	 * current team, and later ones may still hold an earlier team.
	 */
	private int _enemyBattleMemberNum, _enemyIndexInOrder[] = new int[MAX_FIGHTER_NUM_FOR_EACH];

	public final int[] getEnemyOrderInfo(int order, int combatType) {
		System.arraycopy(getOrderInfoByInx(false, order, combatType), 0, _orderInfo, 0,
				_orderInfo.length);
		return _orderInfo;
	}

	public final int getEnemyBattleMemberNum() {
		return _enemyBattleMemberNum;
	}

	/**
	 * index must be below getEnemyBattleMemberNum(); the stored id is then looked up in GameDB.
	 */
	public final DataEnemy getEnemyDataByIndexInOrder(int index) {
		int eid = _enemyIndexInOrder[index];
		return GameDB.getGameDataBase().getEnemyData(eid);
	}

	/**
	 * Compacts the team by dropping -1 slots: {5, -1, 7} stores 5 and 7 with a count of 2. More
	 * than MAX_FIGHTER_NUM_FOR_EACH non-empty entries overflow the fixed array.
	 */
	public final void setEnemyBattleTeam(int team[]) {
		int len = team.length;
		_enemyBattleMemberNum = 0;
		for (int i = 0; i < len; i++) {
			if (team[i] != -1) {
				_enemyIndexInOrder[_enemyBattleMemberNum++] = team[i];
			}
		}
	}

	public static final int ANIMATION_ACTION_WAIT = 0,
			ANIMATION_ACTION_HURT = 1, ANIMATION_ACTION_DEATH = 2,
			ANIMATION_ACTION_EXTRMITY_DEATH = 3, ANIMATION_ACTION_DEFENCE = 4,
			ANIMATION_ACTION_USE_SKILL = 5, ANIMATION_ACTION_READY = 6,
			ANIMATION_ACTION_MOVE = 7, ANIMATION_ACTION_ACTIONING = 8,
			ANIMATION_ACTION_END = 9, ANIMATION_ACTION_MISS = 10,
			ANIMATION_ACTION_STEAL = 11;
	/**
	 * Rows are chosen by getInx and columns by the ANIMATION_ACTION_* constants.
	 */
	public static final int[][] ACTION_INX = {
			{ 10, 17, 19, 18, 16, 13, 10, 11, 12, 10, 15, 22 },
			{ 10, 13, 15, 14, 12, 17, 10, 10, 11, 10, 16, 0 },
			{ 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0 }, { 0, 0, 0, 0, 0, 1, 0, 0, 2, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 0, 0 }, { 1, 1, 0, 1, 1, 3, 1, 1, 2, 1, 1, 1 }, };

	/**
	 * Types 0 and 1 map to themselves. Above 1, bosses give row 5, type 57 gives row 3, types 51
	 * and 52 give row 4, and every other type gives row 2; e.g. 68 gives 5, 52 gives 4 and 30
	 * gives 2.
	 */
	public static final int getInx(int actionType) {
		return actionType > 1 ? (isBoss(actionType) ? 5
				: (canUseSkillAction(actionType) ? 3 : (canJump(actionType) ? 4 : 2)))
				: (actionType);
	}

	public static final boolean canMove(int actionType) {
		switch (actionType) {
		case 1:
			return false;
		case 66:
			return false;
		default:
			return true;
		}
	}

	public static final boolean canJump(int actionType) {
		switch (actionType) {
		case 51:
			return true;
		case 52:
			return true;
		default:
			return false;
		}
	}

	public static final boolean canUseSkillAction(int actionType) {
		switch (actionType) {
		case 57:
			return true;
		default:
			return false;
		}
	}

	// 1 ~ 10
	private static int C_HEAD_INDEX[][] = { { 1, 150 }, { 2, 151 }, { 3, 152 }, { 4, 153 },
			{ 5, 154 }, { 6, 155 }, { 7, 156 }, { 8, 157 }, { 9, 158 }, { 10, 159 } };

	/**
	 * Searches the first column in order and returns the paired sprite index, e.g. 3 gives 152, or
	 * -1 when the type is absent.
	 */
	public final int getHeadSptInx(int type) {
		int len = C_HEAD_INDEX.length;
		for (int i = 0; i < len; i++) {
			if (C_HEAD_INDEX[i][0] == type) {
				return C_HEAD_INDEX[i][1];
			}
		}
		return -1;
	}

	private static int C_BODY_INDEX[][] = { { 1, 150 }, { 2, 151 }, { 3, 152 }, { 4, 153 },
			{ 5, 154 }, { 6, 155 }, { 7, 156 }, { 8, 157 }, { 9, 158 }, { 10, 159 } };

	public final int getBodySptInx(int type) {
		int len = C_BODY_INDEX.length;
		for (int i = 0; i < len; i++) {
			if (C_BODY_INDEX[i][0] == type) {
				return C_BODY_INDEX[i][1];
			}
		}
		return -1;
	}

	/**
	 * Both tables are keyed by Integer ids and shared through static access; getMs and getMk hand
	 * out the live tables, not copies.
	 */
	public static Hashtable _mazeScene = new Hashtable();

	public static Hashtable _mazeBk = new Hashtable();

	public static final MazeScene getMazeScene(int id) {
		return (MazeScene) _mazeScene.get(new Integer(id));
	}

	public static final Object getMScene(int id) {
		return _mazeScene.get(new Integer(id));
	}

	public static final MazeBk getMazeBk(int id) {
		return (MazeBk) _mazeBk.get(new Integer(id));
	}

	public static Hashtable getMs() {
		return _mazeScene;
	}

	public static void removeMs(int id) {
		_mazeScene.remove((new Integer(id)));
	}

	public static void removeMk(int id) {
		_mazeBk.remove((new Integer(id)));
	}

	public static Hashtable getMk() {
		return _mazeBk;
	}

	public static boolean produceMazeScene(GameMainLogic m, int id) {
		return MazeScene.produceMazeScene(m, id);
	}
}
