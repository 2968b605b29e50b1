package com.obvilio.game;

import com.obvilio.db.GameDatabase;
import com.obvilio.db.ItemInfo;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A member of the party: HP, MP, rage gauge, experience and level, base stats and the stats with
 * the equipment worn (index 1 attack, 2 defense, 4 max HP, 6 max MP, 7 item-use bonus; the
 * equipment screen compares 1, 2 and 3), and one equipped item a slot.
 * An item adds its primary value to the stat of its kind.
 */
public class Effect {
    public int[] baseStats = new int[10];
    public int[] stats = new int[10];
    private int characterId;
    private int hp;
    private int mp;
    private int gauge;
    private int exp;
    private int level;
    private int rank;
    private int target;
    private int[] itemIds = { -1, -1, -1, -1, -1 };
    /** The turn's points and the costs added to it, when the member leads a side of a scripted duel. */
    private int points;
    private int[] costs = new int[5];

    public Effect(int characterId) {
        this.characterId = characterId;
        for (int i = 0; i < baseStats.length; ++i) {
            baseStats[i] = 10;
        }
        baseStats[4] = 100;
        baseStats[6] = 50;
        baseStats[7] = 0;
        refresh();
        recover();
    }

    public int getCharacterId() { return characterId; }
    public int getHp() { return hp; }
    public int getMp() { return mp; }
    public int getGauge() { return gauge; }
    public int getExp() { return exp; }
    public int getMaxExp() { return (level + 1) * 100; }
    public int getLevel() { return level; }

    /** A copy: the equipment screen reads the stats with an item tried on, then takes it off. */
    public int[] getStats() {
        int[] copy = new int[stats.length];
        System.arraycopy(stats, 0, copy, 0, stats.length);
        return copy;
    }

    public int[] getItemIds() { return itemIds; }
    public void setHp(int hp) { this.hp = hp; }
    public void setMp(int mp) { this.mp = mp; }
    public void setLevel(int level) {
        this.level = level;
        refresh();
    }

    /** Adds experience; each full getMaxExp raises the level by one. */
    public void addExperience(int amount) {
        exp += amount;
        while (exp >= getMaxExp()) {
            exp -= getMaxExp();
            setLevel(level + 1);
        }
    }

    public void setRank(int rank) { this.rank = rank; }
    public void setTarget(int target) { this.target = target; }

    /** The party's gold, which each member spends from. */
    public int getMoney() { return GameData.getInstance().getGold(); }

    public int countAlive() { return hp > 0 ? 1 : 0; }

    /** The member joins the party, at least at the rank set by setRank. */
    public void applyResult() {
        GameData.getInstance().addMember(characterId);
        if (rank > level) {
            level = rank;
            refresh();
        }
    }

    public void setItem(int slot, int id) {
        itemIds[slot] = id;
        refresh();
    }

    /** Computes the stats from the base stats, the level and the items worn. */
    public void refresh() {
        for (int i = 0; i < stats.length; ++i) {
            stats[i] = baseStats[i] + baseStats[i] * level / 10;
        }
        for (int i = 0; i < itemIds.length; ++i) {
            ItemInfo item = itemIds[i] < 0 ? null : GameDatabase.getInstance().getItem(itemIds[i]);
            if (item != null) {
                stats[item.getKind() % stats.length] += item.getPrimaryValue();
            }
        }
    }

    public int getPoints() { return points; }
    public void setPoints(int points) { this.points = points; }
    public void addCost(int i, int value) { costs[i] += value; }

    /** What stat i yields for ref points: a tenth of the stat a point. */
    public int probe(int ref, int i) {
        return stats[i % stats.length] * ref / 10;
    }

    public void resetTurn() { points = 0; }

    public void endPhase() {
        for (int i = 0; i < costs.length; ++i) {
            costs[i] = 0;
        }
    }

    public void clearSlot(int slot) {
        setItem(slot, -1);
    }

    public void clearStatus() {
        gauge = 0;
    }

    public void recover() {
        hp = stats[4];
        mp = stats[6];
    }

    void write(DataOutputStream out) throws IOException {
        out.writeInt(hp);
        out.writeInt(mp);
        out.writeInt(gauge);
        out.writeInt(exp);
        out.writeInt(level);
        for (int i = 0; i < itemIds.length; ++i) {
            out.writeInt(itemIds[i]);
        }
    }

    void read(DataInputStream in) throws IOException {
        hp = in.readInt();
        mp = in.readInt();
        gauge = in.readInt();
        exp = in.readInt();
        level = in.readInt();
        for (int i = 0; i < itemIds.length; ++i) {
            itemIds[i] = in.readInt();
        }
        refresh();
    }
}
