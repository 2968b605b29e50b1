/*
 * Keeps the player's progress in one lazily created instance: per-role stats with unlock and clear
 * tables, coins, per-id level and star counts, per-id level data, flags, a map position and three
 * extra values. Changes to the level, star and flag tables clear a validity flag. The matching
 * getters rebuild compact [id, count] or index arrays only while that flag is false. save and load
 * stream every field in one fixed order into the arrays sized by init, and reset returns them to a
 * starting state.
 */
package com.obvilio.game;

import com.obvilio.db.BuffInfo;
import com.obvilio.db.GameData;
import com.obvilio.util.GameUiUtil;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class GameProgress {

	/**
	 * 游戏进度相关的数据,本类由单例模式加载.
	 */
	private static GameProgress instance;

	/**
	 * One RoleStats per role, indexed the same way as unlocked and cleared; findStageIndex maps a
	 * role's rank to this index.
	 */
	private RoleStats[] items;

	/**游戏币*/
	private int coins;

	/** 以 BUFF id 为索引的等级计数 */
	private byte[] levelCounts;
	
	/** levelCounts 中非零项的 [id, 等级] 对 */
	private byte[][] levelPairs;

	/** levelPairs 是否与 levelCounts 一致 */
	private boolean levelPairsValid;

	/** 以 BUFF id 为索引的附加数据 */
	private byte[][] levelData;

	/**
	 * 标识数组
	 */
	public boolean[] flags;

	/** flags 中为 true 的索引 */
	private byte[] flagIndices;

	/**
	 * False whenever flags may differ from flagIndices; setFlag, clearFlag, load and reset clear
	 * it, but a direct write to the public flags array does not.
	 */
	private boolean flagIndicesValid;

	/**
	 * Per-id counts capped at 99 by incrementStar; decrementStar has no floor, and entries at or
	 * below zero are left out of starPairs.
	 */
	private byte[] starCounts;

	/**
	 * Cached [id, count] rows rebuilt by refreshStarPairs while starPairsValid is false.
	 */
	private byte[][] starPairs;

	private boolean starPairsValid;

	/**
	 * 各角色是否解锁
	 */
	private boolean[] unlocked;

	private int selectedIndex;

	private int stageId;

	/**
	 * mapX and mapY of -1 mean no recorded position; reset sets both, while a fresh instance
	 * starts at 0, 0.
	 */
	private int mapX;

	private int mapY;

	/**
	 * Restored from the saved player state by load and applied by applyToScene only when asked.
	 */
	private int extraValue;

	private boolean[] cleared;

	/**
	 * Three values compared by Condition.checkAll, row i against extras[i]; saved and loaded as
	 * ints.
	 */
	private int[] extras = new int[3];

	private Vector history;

	/**
	 * 得到该实例对象
	 */
	public static GameProgress getInstance() {
		// init reads GameData once, so the role count is fixed when the instance is first built.
		if (instance == null) {
			instance = new GameProgress();
			//初始化数据
			instance.init();
		}

		return instance;
	}
 
	/**
	 * 根据 GameData 初始化各数组
	 */
	private final void init() {
		// Per-role arrays share the role count so index i means the same role in items, unlocked
		// and cleared. The id tables are fixed at 130 entries and flags at 20, so larger ids throw
		// ArrayIndexOutOfBoundsException.
		GameData data = GameData.getInstance();
		int count = data.getRoles().size();
		items = new RoleStats[count];
		for (int i = 0; i < items.length; i++) {
			items[i] = RoleStats.create(i);
		}
		unlocked = new boolean[count];
		cleared = new boolean[count];
		data.getItemCount();
		starCounts = new byte[130];
		data.getBuffCount();
		levelCounts = new byte[130];
		levelData = new byte[130][];
		flags = new boolean[20];
	}

	private GameProgress() {
		history = new Vector();
	}

	public final RoleStats getItem(int index) {
		return items[index];
	}

	public final RoleStats[] getItems() {
		return items;
	}

	/**
	 * 统计所有角色的 getEquipBonus 中等于 index 的个数
	 */
	public final int countItemsWithFlag(int index) {
		int count = 0;
		// Every matching entry counts, so a role whose equip bonus list holds index twice adds 2.
		for (int i = 0; i < this.items.length; i++) {
			for (int j = 0; j < this.items[i].getEquipBonus().length; j++) {
				if (this.items[i].getEquipBonus()[j] == index) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * 得到游戏币
	 */
	public final int getCoins() {
		return coins;
	}

	/**
	 * 增加游戏币,总数超过 999999 时不增加,负数按 0 计
	 */
	public final void addCoins(int toCoins) {
		// An addition that would pass 999999 is dropped whole, not clamped: with 999990 coins,
		// adding 20 leaves 999990. A negative amount adds 0.
		if (coins + toCoins > 999999) {
			return;
		}
		coins += (toCoins < 0 ? 0 : toCoins);
	}

	/**
	 * 花游戏币
	 */
	public final void spendCoins(int coins) {
		this.coins -= coins;
	}

	private final int countNonZero(byte[] a) {
		int c = 0;
		for (byte b : a) {
			// Only strictly positive bytes count, matching the > 0 test used when filling pair
			// arrays so their sizes agree.
			if (b > 0) {
				c++;
			}
		}
		return c;
	}

	private final int countTrue(boolean[] a) {
		int c = 0;
		for (boolean b : a) {
			if (b) {
				c++;
			}
		}
		return c;
	}

	/**
	 * 递增 BUFF 的 等级,上限 99
	 */
	public final void incrementLevel(int id) {
		// At the cap the call changes nothing and keeps the cache valid.
		if (levelCounts[id] < 99) {
			levelCounts[id]++;
			levelPairsValid = false;
		}
	}

	/**
	 * 递增 BUFF 的 等级
	 *
	 * @param id     BUFF 的 id
	 * @param amount 递增的数量
	 */
	public final void incrementLevelBy(int id, int amount) {
		// Each step goes through the cap, so incrementing 97 by 5 stops at 99; zero or negative
		// amounts do nothing.
		for (int i = 0; i < amount; i++) {
			incrementLevel(id);
		}
	}

	/**
	 * 递减 BUFF 的 等级
	 *
	 * @param id     BUFF 的 id
	 * @param amount 递减的数量
	 */
	public final void decrementLevelBy(int id, int amount) {
		for (int i = 0; i < amount; i++) {
			decrementLevel(id);
		}
	}

	/**
	 * 递减 BUFF 的 等级
	 */
	public final void decrementLevel(int id) {
		// No floor: a level of 0 becomes -1, and that id then drops out of getLevelPairs.
		levelCounts[id]--;
		levelPairsValid = false;
	}

	/**
	 * 获取 BUFF 的 等级
	 */
	public final int getLevel(int id) {
		return levelCounts[id];
	}

	/**
	 * 获取等级不为 0 的 BUFF 的 [id, 等级] 对
	 */
	public final byte[][] getLevelPairs() {
		// Returns the cached array itself, rebuilt only after a change, so callers share it.
		refreshLevelPairs();
		return levelPairs;
	}

	public final int getLevelPairCount() {
		refreshLevelPairs();
		return levelPairs.length;
	}

	/**
	 * 重新整理等级不为 0 的 BUFF,并为尚无数据的 BUFF 分配数据空间
	 */
	private final void refreshLevelPairs() {
		if (levelPairsValid) {
			return;
		}

		levelPairsValid = true;

		int count = countNonZero(levelCounts) ;

		// The array is reused when the count is unchanged, and rows are filled in ascending id
		// order; levels 2 at id 3 and 1 at id 7 give {{3,2},{7,1}}.
		if (levelPairs == null || levelPairs.length != count) {
			levelPairs = null;
			levelPairs = new byte[count][2];
		}
		byte[] numbers = levelCounts;
		byte[][] pairs = levelPairs;

		int index = 0;
		for (int i = 0, len = numbers.length; i < len; i++) {
			if (numbers[i] > 0) {
				pairs[index][0] = (byte) i;
				pairs[index++][1] = numbers[i];

				// An id reaching a positive level gets a data array sized by its BuffInfo slot
				// count, once. A failed lookup is printed and leaves the entry null, so
				// setLevelData then ignores it.
				if (levelData[i] == null) {
					try {
						BuffInfo info = GameData.getInstance().getBuff(i);
						if (info != null) {
							levelData[i] = new byte[info.getSlot()];
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 设置 BUFF 数据中指定位置的值,数据不存在或位置越界时忽略
	 */
	public final void setLevelData(int id, int slot, int state) {
		if (levelData[id] == null || slot >= levelData[id].length) {
			return;
		}
		levelData[id][slot] = (byte) state;
	}

	/**
	 * 为 BUFF 分配数据空间,已存在时不处理
	 * @param id
	 * @param slots
	 */
	public final void allocateLevelData(int id, int slots) {
		// The first allocation wins; a later call with another size keeps the old array and its
		// contents.
		if (levelData[id] != null) {
			return;
		}
		levelData[id] = new byte[slots];
	}

	/**
	 * 得到 BUFF 数据
	 */
	public final byte[] getLevelData(int id) {
		return levelData[id];
	}

	/**
	 * 设置标志
	 */
	public final void setFlag(int id) {
		flags[id] = true;
		flagIndicesValid = false;
	}

	/**
	 * 清除标志
	 */
	public final void clearFlag(int id) {
		flags[id] = false;
		flagIndicesValid = false;
	}

	/**
	 * 获取标志的索引
	 */
	public final byte[] getFlagIndices() {
		refreshFlagIndices();
		return flagIndices;
	}

	/**
	 * 重新整理为 true 的标志索引
	 */
	public final void refreshFlagIndices() {
		if (flagIndicesValid) {
			return;
		}

		flagIndicesValid = true;

		int count = countTrue(flags);
		// Indices come out ascending; flags 2 and 5 set give {2, 5}.
		if (flagIndices == null || flagIndices.length != count) {
			flagIndices = null;
			flagIndices = new byte[count];
		}

		int index = 0;
		for (int i = 0, len = flags.length; i < len; i++) {
			if (flags[i]) {
				flagIndices[index++] = (byte) i;
			}
		}
	}

	/** 递增指定 id 的数量,上限 99 */
	public final void incrementStar(int id) {
		// Ids rejected by GameUiUtil.isValidSlot are ignored here, while decrementStar does no
		// such check.
		if (!GameUiUtil.isValidSlot(id)) {
			return;
		}
		if (starCounts[id] < 99) {

			starCounts[id]++;

			starPairsValid = false;
		}
	}

	/** 多次递增指定 id 的数量 */
	public final void incrementStarBy(int id, int addStars) {
		for (int i = 0; i < addStars; i++) {
			incrementStar(id);
		}
	}


	public final void decrementStar(int id) {
		starCounts[id]--;
		starPairsValid = false;
	}

	public final void decrementStarBy(int id, int minusStars) {
		for (int i = 0; i < minusStars; i++) {
			decrementStar(id);
		}
	}

	/** 获取距上限 99 的剩余数量 */
	public final int getRemainingStars(int id) {
		// For example, 97 stars leaves 2.
		return 99 - getStars(id);
	}

	/** 获取指定 id 的数量 */
	public final int getStars(int id) {
		return starCounts[id];
	}

	/** 获取数量不为 0 的 [id, 数量] 对 */
	public final byte[][] getStarPairs() {
		refreshStarPairs();
		return starPairs;
	}

	public final int getStarPairCount() {
		refreshStarPairs();
		return starPairs.length;
	}

	/** 统计 getDuration 不为 0 的项数 */
	public final int countPlayedStarLevels() {
		// Counts pairs whose GameData item has slot 0 and returns the rest, so 5 pairs with 2
		// zero-slot items give 3.
		int count = 0;
		refreshStarPairs();
		for (int i = 0, len = starPairs.length; i < len; i++)
			if (GameData.getInstance().getItem(starPairs[i][0]).getSlot() == 0) {
				count++;
			}
		return starPairs.length - count;
	}

	/** 重新整理数量不为 0 的项 */
	private final void refreshStarPairs() {
		if (starPairsValid) {
			return;
		}
		starPairsValid = true;

		int count = countNonZero(starCounts);
		if (starPairs == null || starPairs.length != count) {
			starPairs = null;
			starPairs = new byte[count][2];
		}

		byte[] numbers = starCounts;
		byte[][] pairs = starPairs;

		int index = 0;
		for (int i = 0, len = numbers.length; i < len; i++) {
			if (numbers[i] > 0) {
				pairs[index][0] = (byte) i;
				pairs[index++][1] = numbers[i];
			}
		}
	}

	/** 是否记录了地图坐标 */
	public final boolean hasMapPosition() {
		return mapX != -1 && mapY != -1;
	}

	public final void setStage(int id, int x, int y) {
		stageId = id;
		mapX = x;
		mapY = y;
	}

	public final int getStageId() {
		return stageId;
	}

	/**
	 * 将记录的坐标与状态应用到当前场景的主角
	 *
	 * @param restoreItemF 是否同时恢复状态
	 */
	public final void applyToScene(boolean restoreItemF) {
		GameCanvas.getInstance();
		GameScene scene = GameCanvas.getWorld();
		PlayerSprite stage = scene.getStage();

		// Tile, optional state and activation are applied only with a recorded position. onDamage
		// runs in every case with the selected role's rank, so selectedIndex must index items.
		if (hasMapPosition()) {
			stage.setTile(mapX, mapY);

			if (restoreItemF) {
				stage.setState(extraValue);
			}

			stage.isActive = true;
		}

		stage.onDamage(items[selectedIndex].getRank());
	}

	public int getMapX() {
		return mapX;
	}

	public int getMapY() {
		return mapY;
	}

	/**
	 * 统计 cleared 中为 true 的个数
	 */
	public final int countCleared() {
		int c = 0;
		for (int i = 0, len = cleared.length; i < len; i++) {
			if (cleared[i]) {
				c++;
			}
		}
		return c;
	}

	public final boolean[] getCleared() {
		return cleared;
	}

	public final void toggleCleared(int id) {
		cleared[id] = !cleared[id];
	}

	public final void setExtra(int index, int v) {
		extras[index] = v;
	}

	public final int[] getExtras() {
		return extras;
	}

	private final int findStageIndex(int id) {
		// Returns the first role whose rank equals id, or -1 when none matches.
		for (int i = 0, len = items.length; i < len; i++) {
			RoleStats stats = items[i];
			if (stats.getRank() == id) {
				return i;
			}
		}
		return -1;
	}

	public final void unlockStage(int id) {
		int index = findStageIndex(id);
		// id must match a role's rank; an unmatched id gives index -1 and the write throws.
		unlocked[index] = true;
		cleared[index] = true;
	}

	public final void lockStage(int id) {
		int index = findStageIndex(id);
		unlocked[index] = false;
		cleared[index] = false;
		unlockFirstLocked();
	}

	private final void unlockFirstLocked() {
		// Acts only when no role remains cleared, then marks the first unlocked role cleared.
		// Locking the last cleared role thus moves the mark to another unlocked role if one
		// exists.
		if (countCleared() == 0) {
			for (int i = 0, len = unlocked.length; i < len; i++) {
				if (unlocked[i]) {
					cleared[i] = true;
					break;
				}
			}
		}
	}

	public final boolean[] getUnlocked() {
		return unlocked;
	}

	public final int getStageIdAt(int index) {
		return items[index].getRank();
	}

	public final void setSelectedStage(int stageId) {
		// Stores -1 when no role has that rank.
		selectedIndex = findStageIndex(stageId);
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final void setSelectedIndex(int v) {
		selectedIndex = v;
	}

	/**
	 * 保存游戏进度
	 */
	public final void save(DataOutputStream out) {
		// Any exception ends the write silently, leaving a partial record in out.
		try {
			GameCanvas canvas = GameCanvas.getInstance();
			GameScene world = GameCanvas.getWorld();

			RecordMap items = GameCanvas.dataStore;

			// Fields go out in the exact order load reads them, so a field added to one method
			// must be added at the same place in the other. The order is play time, extras, unlock
			// and clear tables, selection, coins, star and level counts, length-prefixed level
			// data, flags, position and state, the record map, each role, then the clock.
			out.writeByte(canvas.getPlayTimeBytes()[0]);
			out.writeByte(canvas.getPlayTimeBytes()[1]);

			for (int i = 0, len = extras.length; i < len; i++) {
				out.writeInt(extras[i]);
			}

			for (int i = 0, len = unlocked.length; i < len; i++) {
				out.writeBoolean(unlocked[i]);
			}
			for (int i = 0, len = cleared.length; i < len; i++) {
				out.writeBoolean(cleared[i]);
			}

			out.writeInt(selectedIndex);

			//存储游戏币
			out.writeInt(coins);

			for (int i = 0, len = starCounts.length; i < len; i++) {
				out.writeByte(starCounts[i]);
			}
			for (int i = 0, len = levelCounts.length; i < len; i++) {
				out.writeByte(levelCounts[i]);
			}

			// 每项先写长度,无数据时写 0
			for (int i = 0, len = levelData.length; i < len; i++) {
				if (levelData[i] != null) {
					int olen = levelData[i].length;
					out.writeByte(olen);
					for (int j = 0; j < olen; j++) {
						out.writeByte(levelData[i][j]);
					}
					continue;
				}

				out.writeByte(0);
			}

			for (int i = 0, len = flags.length; i < len; i++) {
				out.writeBoolean(flags[i]);
			}

			// Written from the live scene, not from stageId and mapX/mapY; load reads these four
			// ints back into stageId, mapX, mapY and extraValue.
			out.writeInt(world.getLevelId());
			PlayerSprite stage = world.getStage();
			out.writeInt(stage.getTileX());
			out.writeInt(stage.getTileY());
			out.writeInt(stage.state);

			items.saveTo(out);

			for (int i = 0, len = this.items.length; i < len; i++) {
				this.items[i].save(out);
			}

			// 存储游戏时钟
			out.writeByte(GameCanvas.clock.getHours());
			out.writeByte(GameCanvas.clock.getMinutes());
			// A marker byte of 1 precedes three countdown bytes; 0 means no countdown follows.
			if (GameCanvas.clock.isCountingDown()) {
				out.writeByte(1);
				out.writeByte(GameCanvas.clock.getCountdownHours());
				out.writeByte(GameCanvas.clock.getCountdownMinutes());
				out.writeByte(GameCanvas.clock.getCountdownSeconds());
			} else {
				out.writeByte(0);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 读取存档头部
	 */
	public final void loadHeader(DataInputStream in) {
		try {
			// Reads two bytes into GameCanvas statics; save does not write them.
			GameCanvas.hintCount = in.readByte();
			GameCanvas.lastSavedSlot = in.readByte();
		} catch (Exception e) {
		}
	}

	/**
	 * 读取游戏进度,顺序与 save 一致
	 */
	public final void load(DataInputStream in) {
		// Arrays are filled in place, so their lengths from init decide how many entries are read.
		// An exception stops reading silently and keeps everything read before it.
		try {
			GameCanvas canvas = GameCanvas.getInstance();
			RecordMap items = GameCanvas.dataStore;

			int[] time = new int[2];
			time[0] = in.readByte();
			time[1] = in.readByte();
			canvas.setPlayTime(time);

			for (int i = 0, len = extras.length; i < len; i++) {
				extras[i] = in.readInt();
			}

			for (int i = 0, len = unlocked.length; i < len; i++) {
				unlocked[i] = in.readBoolean();
			}

			for (int i = 0, len = cleared.length; i < len; i++) {
				cleared[i] = in.readBoolean();
			}

			selectedIndex = in.readInt();
			coins = in.readInt();

			for (int i = 0, len = starCounts.length; i < len; i++) {
				starCounts[i] = in.readByte();
			}
			for (int i = 0, len = levelCounts.length; i < len; i++) {
				levelCounts[i] = in.readByte();
			}
			for (int i = 0, len = levelData.length; i < len; i++) {
				byte clen = in.readByte();
				// A zero length leaves levelData[i] empty.
				levelData[i] = null;
				if (clen != 0) {
					levelData[i] = new byte[clen];
					for (int j = 0; j < clen; j++) {
						levelData[i][j] = in.readByte();
					}
				}
			}

			for (int i = 0, len = flags.length; i < len; i++) {
				flags[i] = in.readBoolean();
			}
			// The flags array was overwritten in place, so the index cache is marked stale; the
			// star and level caches are marked stale further down.
			flagIndicesValid = false;

			stageId = in.readInt();
			canvas.mapId = stageId;
			mapX = in.readInt();
			mapY = in.readInt();
			extraValue = in.readInt();

			items.loadFrom(in);

			starPairsValid = false;
			levelPairsValid = false;

			for (int i = 0, len = this.items.length; i < len; i++) {
				this.items[i].load(in);
			}
			// 游戏时钟
			byte hours = in.readByte();
			byte minutes = in.readByte();

			// Saved hours and minutes are applied only when no clock exists yet; an existing clock
			// keeps its time, though a saved countdown is still started on it.
			if (GameCanvas.clock == null) {
				GameCanvas.clock = new GameClock(canvas);
				GameCanvas.clock.setTime(hours, minutes);
			}

			if (in.readByte() > 0) {
				byte left = in.readByte();
				byte x = in.readByte();
				byte offset = in.readByte();
				GameCanvas.clock.startCountdown(left, x, offset);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * 将游戏进度恢复到初始状态
	 */
	public final void reset() {
		// Clears every progress table and the cached arrays and sets the position to none. It also
		// resets each role and replaces the clock with a new one at 0:00.
		GameCanvas canvas = GameCanvas.getInstance();
		RecordMap items = GameCanvas.dataStore;

		// Extras
		for (int i = 0, len = extras.length; i < len; i++) {
			extras[i] = 0;
		}

		// Unlocks
		for (int i = 0, len = unlocked.length; i < len; i++) {
			unlocked[i] = false;
		}

		// Cleared
		for (int i = 0, len = cleared.length; i < len; i++) {
			cleared[i] = false;
		}

		selectedIndex = 0;

		// coins
		coins = 0;

		// stars
		for (int i = 0, len = starCounts.length; i < len; i++) {
			starCounts[i] = 0;
		}

		// levels
		for (int i = 0, len = levelCounts.length; i < len; i++) {
			levelCounts[i] = 0;
		}

		// levelData
		for (int i = 0, len = levelData.length; i < len; i++) {
			levelData[i] = null;
		}

		// flags
		for (int i = 0, len = flags.length; i < len; i++) {
			flags[i] = false;
		}
		flagIndicesValid = false;
		starPairsValid = false;
		levelPairsValid = false;

		stageId = 0;
		mapX = -1;
		mapY = -1;

		// Items
		for (int i = 0, len = this.items.length; i < len; i++) {
			this.items[i].reset();
		}

		// 游戏时钟
		GameCanvas.clock = new GameClock(canvas);
		GameCanvas.clock.setTime(0, 0);
	}
}
