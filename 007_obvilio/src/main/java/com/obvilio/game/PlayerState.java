/*
 * Holds one party member's progress: the stage, experience, current hp and mp, and three equipment
 * slots, on top of a fixed record that create fetches from Database. Derived stats are cached and
 * rebuilt lazily by getStats once they are marked stale. The rebuild uses the stage growth plus
 * each equipped item's offsets, passed through GameRules. Levelling up and reset refill hp and mp
 * to the new maxima, while equip, unequip and load only mark the cache stale. save and load handle
 * the same seven ints in the same order.
 */
package com.obvilio.game;

import com.obvilio.data.Database;
import com.obvilio.data.EquipRecord;
import com.obvilio.data.SkillRecord;
import com.obvilio.util.GameUtil;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class PlayerState {
    private static final String[] levelUpText = {
            "升级！"
    };
    /**
     * Slot 0 is the hp maximum and slot 1 the mp maximum, read by applyStats, useItem and
     * clampStats; getStats returns this same array, not a copy.
     */
    private int[] stats;
    private boolean statsComputed;
    private int hp;
    private int mp;
    private int stage;
    private int exp;
    /**
     * Item id per slot, with -1 for empty.
     */
    private int[] equipment;
    private EquipRecord data;

    /**
     * The name and this value come from the record's kind field, and this value is also passed to
     * GameRules to look up the experience requirement.
     */
    public final int getLevelBase() {
        return data.getKind();
    }

    public final int getExpRequired() {
        return GameRules.getInstance().levelToIdLookup(getLevelBase());
    }

    public final String getName() {
        return data.getName();
    }

    public final int[] getBaseStats() {
        return data.getSlots();
    }

    public final int getBaseBonus() {
        return data.getLevel();
    }

    /**
     * Sums getFrames over the equipped entries; empty slots add nothing, so with no equipment the
     * result is 0.
     */
    public final int getEquipmentValue() {
        Database database = Database.getInstance();
        int total = 0;
        int length = this.equipment.length;
        for (int i = 0; i < length; i++) {
            if (this.equipment[i] != -1) {
                total += database.getEntry(this.equipment[i]).getFrames();
            }
        }
        return total;
    }

    /**
     * The stats must be rebuilt before applyStats reads them, so hp and mp are refilled to the new
     * maxima.
     */
    private final void refreshStats() {
        markStatsDirty();
        applyStats();
    }

    public final void applyStats() {
        int[] current = getStats();
        this.hp = current[0];
        this.mp = current[1];
    }

    private final void markStatsDirty() {
        this.statsComputed = false;
    }

    /**
     * base starts at zero and receives the stage growth and the equipment offsets. Then base[3]
     * maps to slot 0, base[2] to slot 1, the negated base[0] to slot 2, and base[1] is copied into
     * slot 3.
     */
    private final void computeStats() {
        if (this.statsComputed) {
            return;
        }
        this.statsComputed = true;
        int[] base = new int[4];
        addBaseStats(base);
        GameRules roster = GameRules.getInstance();
        this.stats[0] = roster.toTen(base[3]);
        this.stats[1] = roster.toTenAlt(base[2]);
        this.stats[2] = -roster.toDouble(base[0]);
        this.stats[3] = base[1];
    }

    public final int[] getStats() {
        computeStats();
        return this.stats;
    }

    /**
     * The chance out of 100 of a double attack: the agility stat.
     */
    public final int getEscapeRate() {
        return getStats()[3];
    }

    public final int getHp() {
        return this.hp;
    }

    public final void setHp(int value) {
        // hp never drops below 1 here, even for zero or negative input, and there is no upper cap.
        this.hp = Math.max(value, 1);
    }

    public final int getMp() {
        return this.mp;
    }

    public final void setMp(int value) {
        // mp is floored at 0 and has no upper cap.
        this.mp = Math.max(value, 0);
    }

    public final int getStage() {
        return this.stage;
    }

    public final int getNextStage() {
        return this.stage + 1;
    }

    public final int getExp() {
        return this.exp;
    }

    public final int getStageExpThreshold() {
        // The threshold for the current stage; at the last stage this is the final table entry.
        return Database.getInstance().getTable()[this.stage];
    }

    /**
     * Experience is a running total compared with table[stage], and at the last table index it is
     * not added at all. At most one level is gained per call. With table {100, 250, 400}, stage 0
     * and exp 90, adding 200 gives exp 290 and stage 1; the 250 threshold is checked only on the
     * next call.
     */
    public final String addExp(int amount) {
        int[] table = Database.getInstance().getTable();
        int last = table.length - 1;
        if (this.stage == last) {
            return null;
        }
        this.exp += amount;
        if (this.exp >= table[this.stage]) {
            this.stage++;
            refreshStats();
            return buildLevelUpMessage();
        }
        return null;
    }

    private final String buildLevelUpMessage() {
        StringBuffer buffer = GameUtil.getTextBuffer();
        buffer.append(getName());
        buffer.append(levelUpText[0]);
        return buffer.toString();
    }

    public final int[] getEquipment() {
        return this.equipment;
    }

    /**
     * Adds into target instead of overwriting it, so the caller must pass a zeroed array, as
     * computeStats does.
     */
    public final void addBaseStats(int[] target) {
        int bonus = getBaseBonus();
        Database.getInstance().getGrowth(bonus).applyGrowth(this.stage, target);
        addEquipmentStats(target);
    }

    private final void addEquipmentStats(int[] target) {
        Database database = Database.getInstance();
        for (int i = 0; i < 3; i++) {
            if (this.equipment[i] != -1) {
                database.getEntry(this.equipment[i]).applyOffsets(target);
            }
        }
    }

    /**
     * Any removed item goes back to the inventory. hp and mp are not clamped here; only the stats
     * are marked stale.
     */
    public final void unequip(int slot) {
        int previous = this.equipment[slot];
        this.equipment[slot] = -1;
        if (previous != -1) {
            SaveData.getInstance().addItem(previous);
        }
        markStatsDirty();
    }

    /**
     * The new item is taken from the inventory, and any previous item is returned to it.
     */
    public final void equip(int slot, int equipId) {
        int previous = this.equipment[slot];
        this.equipment[slot] = equipId;
        SaveData saveData = SaveData.getInstance();
        saveData.removeItem(equipId);
        if (previous != -1) {
            saveData.addItem(previous);
        }
        markStatsDirty();
    }

    /**
     * Restores hp by the skill's range and mp by its cooldown, each capped at the current maximum,
     * and then consumes the skill.
     */
    public final void useItem(int skillId) {
        SkillRecord skill = Database.getInstance().getSkill(skillId);
        int[] current = getStats();
        this.hp = Math.min(current[0], this.hp + skill.getRange());
        this.mp = Math.min(current[1], this.mp + skill.getCooldown());
        SaveData.getInstance().removeSkill(skillId);
    }

    /**
     * Caps hp and mp at the current maxima, for example after a change of equipment has lowered
     * them.
     */
    public final void clampStats() {
        int[] current = getStats();
        this.hp = Math.min(current[0], this.hp);
        this.mp = Math.min(current[1], this.mp);
    }

    /**
     * The argument selects the Database record; the stage field stays 0 until load or reset sets
     * it.
     */
    public static final PlayerState create(int stage) {
        PlayerState state = new PlayerState();
        state.init(stage);
        return state;
    }

    private final void init(int stage) {
        this.data = Database.getInstance().getEquip(stage);
        // The slots start at 0, not -1, until reset or load fills them.
        this.equipment = new int[3];
    }

    private PlayerState() {
        this.stats = new int[4];
    }

    /**
     * Writes stage, hp, mp, exp and the three slots as 4-byte ints, 28 bytes in all, and swallows
     * any write error.
     */
    public final void save(DataOutputStream stream) {
        try {
            stream.writeInt(this.stage);
            stream.writeInt(this.hp);
            stream.writeInt(this.mp);
            stream.writeInt(this.exp);
            int length = this.equipment.length;
            for (int i = 0; i < length; i++) {
                stream.writeInt(this.equipment[i]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stats are only marked dirty after every field has been read. A failure partway is passed on
     * to SaveData.load, which then resets the whole save to a new game.
     */
    public final void load(DataInputStream stream) throws java.io.IOException {
        this.stage = stream.readInt();
        this.hp = stream.readInt();
        this.mp = stream.readInt();
        this.exp = stream.readInt();
        int length = this.equipment.length;
        for (int i = 0; i < length; i++) {
            this.equipment[i] = stream.readInt();
        }
        markStatsDirty();
    }

    /**
     * Empties the slots without returning their items to the inventory, then refills hp and mp to
     * the stage-0 maxima.
     */
    public final void reset() {
        this.stage = 0;
        this.exp = 0;
        int length = this.equipment.length;
        for (int i = 0; i < length; i++) {
            this.equipment[i] = -1;
        }
        refreshStats();
    }
}
