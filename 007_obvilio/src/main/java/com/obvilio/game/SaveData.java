/*
 * Holds the single progress record for a run: money, per-item and per-skill counts capped at 99,
 * stage cleared and unlocked flags, the three party ids, position, notes and one PlayerState per
 * stage. getInstance builds it lazily and sizes every array from Database, so save and load move
 * fixed counts that match only while the content tables keep those sizes. The sorted item and
 * skill lists are caches that are rebuilt on demand after any count change. save and load walk the
 * fields in one shared order, and reset produces the new-game state that load falls back to.
 */
package com.obvilio.game;

import com.obvilio.data.Database;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class SaveData {
	private static SaveData instance;

	private PlayerState[] stages;
	private int money;
	private byte[] itemCounts;
	private byte[][] itemList;
	/**
	 * True means itemList matches itemCounts; every count change sets it false so the next getter
	 * rebuilds the list.
	 */
	private boolean itemListDirty;
	private byte[] skillCounts;
	private byte[][] skillList;
	/**
	 * Same meaning as itemListDirty, for skillList and skillCounts.
	 */
	private boolean skillListDirty;
	private boolean[] stageCleared;
	private int playTime;
	private int sceneId;
	private int tileX;
	private int tileY;
	private boolean[] stageUnlocked;
	/**
	 * Three party slot ids; StageRule.check compares each slot against its rule values.
	 */
	private int[] partyIds = new int[3];

	/**
	 * Note names as strings; save writes each through Integer.parseInt, so only decimal integer
	 * strings survive a save.
	 */
	private Vector notes = new Vector();

	public static SaveData getInstance() {
		if (instance == null) {
			instance = new SaveData();
			// The loop in loadStages writes through the static instance field, so it must run
			// after instance is assigned here.
			instance.loadStages();
		}
		return instance;
	}

	private final void loadStages() {
		Database content = Database.getInstance();
		// The equip table length decides how many stages exist, and the cleared and unlocked flag
		// arrays share that length.
		int totalCount = content.getEquips().length;
		stages = new PlayerState[totalCount];
		for (int i = 0; i < totalCount; i++) {
			instance.stages[i] = PlayerState.create(i);
		}
		stageCleared = new boolean[totalCount];
		stageUnlocked = new boolean[totalCount];
		skillCounts = new byte[content.getSkillCount()];
		itemCounts = new byte[content.getEntryCount()];
	}

	private SaveData() {
	}

	public final PlayerState getStage(int stage) {
		return stages[stage];
	}

	public final PlayerState[] getStages() {
		return stages;
	}

	public final int getMoney() {
		return money;
	}

	public final void addMoney(int money) {
		this.money += money;
	}

	public final void spendMoney(int money) {
		this.money -= money;
	}

	private final int countPositive(byte[] list) {
		int count = 0;
		for (byte count_ : list)
			if (count_ > 0)
				count++;
		return count;
	}

	public final void addItem(int itemId) {
		// Counts stop at 99: with 98 held, addItems(id, 5) ends at 99, and the last four calls
		// change nothing.
		if (itemCounts[itemId] < 99) {
			itemCounts[itemId]++;
			itemListDirty = false;
		}
	}

	public final void addItems(int itemId, int count) {
		for (int i = 0; i < count; i++)
			addItem(itemId);
	}

	public final void removeItems(int itemId, int count) {
		for (int i = 0; i < count; i++)
			removeItem(itemId);
	}

	public final void removeItem(int itemId) {
		itemCounts[itemId]--;
		itemListDirty = false;
	}

	/**
	 * Room left under the 99 cap, e.g. 99 - 40 = 59.
	 */
	public final int getItemSpace(int itemId) {
		return 99 - getItemCount(itemId);
	}

	public final int getItemCount(int itemId) {
		return itemCounts[itemId];
	}

	public final byte[][] getItemList() {
		rebuildItemList();
		return itemList;
	}

	public final int getItemListSize() {
		rebuildItemList();
		return itemList.length;
	}

	/**
	 * Builds one [id, count] row for each item with a positive count, in ascending id order;
	 * counts {0, 3, 0, 5} give {{1, 3}, {3, 5}}.
	 */
	private final void rebuildItemList() {
		if (itemListDirty)
			return;
		itemListDirty = true;
		int count = countPositive(itemCounts);
		// The array is reallocated only when the row count changes; otherwise rows are overwritten
		// in place, so a caller holding an earlier result sees it change.
		if (itemList == null || itemList.length != count) {
			itemList = null;
			itemList = new byte[count][2];
		}
		byte[] itemCounts = this.itemCounts;
		byte[][] list = itemList;
		int len = itemCounts.length;
		int index = 0;
		for (int i = 0; i < len; i++) {
			byte itemCount = itemCounts[i];
			if (itemCount > 0) {
				list[index][0] = (byte) i;
				list[index++][1] = itemCount;
			}
		}
	}

	public final void addSkill(int skillId) {
		if (skillCounts[skillId] < 99) {
			skillCounts[skillId]++;
			skillListDirty = false;
		}
	}

	public final void addSkills(int skillId, int count) {
		for (int i = 0; i < count; i++)
			addSkill(skillId);
	}

	public final void removeSkill(int skillId) {
		skillCounts[skillId]--;
		skillListDirty = false;
	}

	public final void removeSkills(int skillId, int count) {
		for (int i = 0; i < count; i++)
			removeSkill(skillId);
	}

	public final int getSkillSpace(int skillId) {
		return 99 - getSkillCount(skillId);
	}

	public final int getSkillCount(int skillId) {
		return skillCounts[skillId];
	}

	public final byte[][] getSkillList() {
		rebuildSkillList();
		return skillList;
	}

	public final int getSkillListSize() {
		rebuildSkillList();
		return skillList.length;
	}

	/**
	 * Same row layout and reuse rules as rebuildItemList, applied to skill counts.
	 */
	private final void rebuildSkillList() {
		if (skillListDirty)
			return;
		skillListDirty = true;
		int count = countPositive(skillCounts);
		if (skillList == null || skillList.length != count) {
			skillList = null;
			skillList = new byte[count][2];
		}
		byte[] skillCounts = this.skillCounts;
		byte[][] list = skillList;
		int len = skillCounts.length;
		int index = 0;
		for (int i = 0; i < len; i++) {
			byte skillCount = skillCounts[i];
			if (skillCount > 0) {
				list[index][0] = (byte) i;
				list[index++][1] = skillCount;
			}
		}
	}

	/**
	 * reset sets -1 in both tileX and tileY, so no tile position is applied until one is set or
	 * loaded.
	 */
	private final boolean isFull() {
		return tileX != -1 && tileY != -1;
	}

	public final void setPosition(int sceneId, int tileX, int tileY) {
		this.sceneId = sceneId;
		this.tileX = tileX;
		this.tileY = tileY;
	}

	public final int getSceneId() {
		return sceneId;
	}

	/**
	 * Puts the field player on the stored tile only when both coordinates are set, then sets its
	 * map from the stage at index playTime.
	 */
	public final void saveStageState() {
		TileSprite controller = GameCanvas.getInstance()
				.getFieldScene().getPlayer();
		if (isFull()) {
			controller.placeAtTile(tileX, tileY);
		}
		controller.setMapId(stages[playTime].getLevelBase());
	}

	/**
	 * A stage id with no matching stage gives index -1, and the array write throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final void unlockStage(int stage) {
		int index = indexOfStage(stage);
		stageCleared[index] = true;
		stageUnlocked[index] = true;
	}

	/**
	 * Linear search by level base; the first match wins, and -1 means no match.
	 */
	private final int indexOfStage(int stage) {
		int count = stages.length;
		for (int i = 0; i < count; i++) {
			if (stages[i].getLevelBase() == stage)
				return i;
		}
		return -1;
	}

	public final void lockStage(int stage) {
		int index = indexOfStage(stage);
		stageCleared[index] = false;
		stageUnlocked[index] = false;
		// Locking may leave no stage unlocked; refreshUnlocks then falls back to a cleared one.
		refreshUnlocks();
	}

	/**
	 * Acts only when no stage is unlocked, and then unlocks the lowest-index cleared stage. With
	 * cleared {false, true, true}, index 1 becomes unlocked; if nothing is cleared, nothing
	 * changes.
	 */
	private final void refreshUnlocks() {
		if (countUnlocked() == 0) {
			boolean[] stageCleared = this.stageCleared;
			int len = stageCleared.length;
			for (int i = 0; i < len; i++) {
				if (stageCleared[i]) {
					stageUnlocked[i] = true;
					break;
				}
			}
		}

	}

	private final int countUnlocked() {
		boolean[] stageUnlocked = this.stageUnlocked;
		int count = 0;
		for (boolean stageUnlocked_ : stageUnlocked)
			if (stageUnlocked_)
				count++;
		return count;
	}

	public final boolean[] getClearedFlags() {
		return stageCleared;
	}

	public final int countClearedStages() {
		boolean[] stageCleared = this.stageCleared;
		int count = 0;
		for (boolean stageCleared_ : stageCleared)
			if (stageCleared_)
				count++;
		return count;
	}

	public final int getPlayTime() {
		return playTime;
	}

	public final int getStageId(int index) {
		return stages[index].getLevelBase();
	}

	public final boolean[] getUnlockedFlags() {
		return stageUnlocked;
	}

	/**
	 * Flips one flag without the fallback in refreshUnlocks, so it can leave no stage unlocked.
	 */
	public final void toggleUnlocked(int component) {
		stageUnlocked[component] = !stageUnlocked[component];
	}

	public final void setPartyMember(int index, int playerIndex) {
		partyIds[index] = playerIndex;
	}

	public final int[] getPartyIds() {
		return partyIds;
	}

	public final void addNote(String name) {
		notes.addElement(name);
	}

	public final boolean isNoteMissing(String name) {
		// Vector.contains compares with equals, so "7" and "07" count as different notes.
		return !notes.contains(name);
	}

	/**
	 * Write order must match load exactly: party ids, cleared flags, unlocked flags, play time,
	 * money, skill counts, item counts, scene id, tile x and y, note count and notes, then each
	 * stage's own data. Any exception ends writing silently and leaves a partly written stream.
	 */
	public final void save(DataOutputStream stream) {
		try {
			int i;

			for (i = 0; i < partyIds.length; i++) {
				stream.writeInt(partyIds[i]);
			}

			for (i = 0; i < stageCleared.length; i++) {
				stream.writeBoolean(stageCleared[i]);
			}

			for (i = 0; i < stageUnlocked.length; i++) {
				stream.writeBoolean(stageUnlocked[i]);
			}

			stream.writeInt(playTime);
			stream.writeInt(money);
			for (i = 0; i < skillCounts.length; i++) {
				stream.writeByte(skillCounts[i]);
			}

			for (i = 0; i < itemCounts.length; i++) {
				stream.writeByte(itemCounts[i]);
			}

			// The scene id and player tile written here are read back into sceneId, tileX and tileY.
			GameScene scene = GameCanvas.getInstance().getFieldScene();
			stream.writeInt(scene.getSceneId());
			GameObject player = scene.getPlayer();
			stream.writeInt(player.getTileX());
			stream.writeInt(player.getTileY());
			int len = notes.size();
			stream.writeInt(len);
			for (i = 0; i < len; i++) {
				// A note that is not a decimal integer throws here, which drops the remaining
				// notes and all stage data from the stream.
				stream.writeInt(Integer.parseInt((String) notes.elementAt(i)));
			}
			
			for (i = 0; i < stages.length; i++) {
				stages[i].save(stream);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * A failure partway resets all fields to the new game state, so no mix of old and new data remains.
	 */
	public final void load(DataInputStream stream) {
		try {
			int i;

			// Array lengths come from the current Database sizes, not from the stream, so data
			// written with other table sizes shifts every later field.
			for (i = 0; i < partyIds.length; i++) {
				partyIds[i] = stream.readInt();
			}

			for (i = 0; i < stageCleared.length; i++) {
				stageCleared[i] = stream.readBoolean();
			}

			for (i = 0; i < stageUnlocked.length; i++) {
				stageUnlocked[i] = stream.readBoolean();
			}

			playTime = stream.readInt();
			money = stream.readInt();
			for (i = 0; i < skillCounts.length; i++) {
				skillCounts[i] = stream.readByte();
			}

			for (i = 0; i < itemCounts.length; i++) {
				itemCounts[i] = stream.readByte();
			}

			sceneId = stream.readInt();
			tileX = stream.readInt();
			tileY = stream.readInt();
			notes.removeAllElements();
			int len = stream.readInt();
			for (i = 0; i < len; i++) {
				// Notes come back as decimal strings, so "12" round-trips and "012" returns as
				// "12".
				addNote(String.valueOf(stream.readInt()));
			}
			// The counts were replaced wholesale, so both cached lists must be rebuilt on next
			// use.
			skillListDirty = false;
			itemListDirty = false;

			for (i = 0; i < stages.length; i++) {
				stages[i].load(stream);
			}

		} catch (Exception e) {
			reset();
		}
	}

	public final void reset() {
		int i;

		for (i = 0; i < partyIds.length; i++) {
			partyIds[i] = 0;
		}

		for (i = 0; i < stageCleared.length; i++) {
			stageCleared[i] = false;
		}

		// A new game starts with the first stage both cleared and unlocked.
		stageCleared[0] = true;
		for (i = 0; i < stageUnlocked.length; i++) {
			stageUnlocked[i] = false;
		}

		stageUnlocked[0] = true;

		playTime = 0;
		money = 0;
		for (i = 0; i < skillCounts.length; i++) {
			skillCounts[i] = 0;
		}

		for (i = 0; i < itemCounts.length; i++) {
			itemCounts[i] = 0;
		}
		sceneId = 24;
		tileX = -1;
		tileY = -1;
		notes.removeAllElements();
		skillListDirty = false;
		itemListDirty = false;

		for (i = 0; i < stages.length; i++) {
			stages[i].reset();
		}

	}
}
