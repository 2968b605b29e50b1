/*
 * Loads the game's data tables from one resource file on first use and serves their rows by id
 * through a single shared instance. Each table is read whole the first time any getter touches it.
 * It then stays cached until close drops the instance, after which the next getInstance starts
 * empty and reads again. Each getter picks a table, finds the row by a linear id search and casts
 * it to that table's row class; an unknown id gives null.
 */
package com.obvilio.db;

import com.obvilio.util.ResourceLoader;
import java.io.InputStream;
import java.util.Vector;

/**
 * The game's tables, read from /res/db.bin: entry t holds a short row count and the rows
 * (see ItemInfo). Tables: 0 items and materials, 1 skills, 2 battle items, 3 enemies, 4 cards.
 * A row is found by its id; an id without a row gives null.
 */
public class GameDatabase {
    private static GameDatabase instance;
    /**
     * One slot per table index 0 to 4; null means the table has not been read yet.
     */
    private ItemInfo[][] tables = new ItemInfo[5][];

    public static GameDatabase getInstance() {
        if (instance == null) {
            instance = new GameDatabase();
        }
        return instance;
    }

    public static void close() {
        instance = null;
    }

    private ItemInfo[] table(int t) {
        if (tables[t] == null) {
            InputStream in = null;
            try {
                in = ResourceLoader.openEntry("/res/db.bin", t);
                int count = ResourceLoader.readShort(in);
                ItemInfo[] rows = new ItemInfo[count];
                for (int i = 0; i < count; ++i) {
                    // The row class follows the table: 1 skills, 2 battle items, 3 enemies, and
                    // tables 0 and 4 plain rows, so the casts in the getters hold.
                    rows[i] = t == 1 ? new SkillInfo() : t == 2 ? new ItemRecord() : t == 3 ? new GameRecord() : new ItemInfo();
                    rows[i].read(in);
                }
                tables[t] = rows;
            } catch (Exception e) {
                // A failed read, even part way through, leaves an empty table that stays cached,
                // so its lookups give null until close.
                tables[t] = new ItemInfo[0];
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return tables[t];
    }

    private ItemInfo find(int t, int id) {
        ItemInfo[] rows = table(t);
        for (int i = 0; i < rows.length; ++i) {
            if (rows[i].id == id) {
                return rows[i];
            }
        }
        return null;
    }

    public int getMaxId() {
        int max = -1;
        // t takes 0 then 2, so only items and battle items count; e.g. highest ids 40 and 55 give
        // 55, and two empty tables give -1.
        for (int t = 0; t < 3; t += 2) {
            ItemInfo[] rows = table(t);
            for (int i = 0; i < rows.length; ++i) {
                max = Math.max(max, rows[i].id);
            }
        }
        return max;
    }

    private Vector rows(int t) {
        Vector list = new Vector();
        ItemInfo[] rows = table(t);
        for (int i = 0; i < rows.length; ++i) {
            list.addElement(rows[i]);
        }
        return list;
    }

    public Vector getItemList() { return rows(0); }
    public Vector getItems() { return rows(2); }

    /** The ids of the enemies met in the level. */
    public Vector getEnemyIds(int level) {
        Vector ids = new Vector();
        ItemInfo[] rows = table(3);
        for (int i = 0; i < rows.length; ++i) {
            if (((GameRecord) rows[i]).getLevel() == level) {
                ids.addElement(new Integer(rows[i].id));
            }
        }
        return ids;
    }

    public ItemInfo getItem(int id) { return find(0, id); }
    /**
     * The byte overloads read table 0, while getItemInfo with an int argument resolves to the
     * skill lookup below.
     */
    public ItemInfo getItemInfo(byte id) { return find(0, id); }
    public ItemInfo getBagItem(byte id) { return find(0, id); }
    public ItemInfo getMaterial(byte id) { return find(0, id); }
    public ItemInfo getCardInfo(int id) { return find(4, id); }
    public SkillInfo getItemInfo(int id) { return (SkillInfo) find(1, id); }
    public SkillInfo getSkillInfo(int id) { return (SkillInfo) find(1, id); }
    public SkillInfo getStatusEntry(int id) { return (SkillInfo) find(1, id); }
    public ItemRecord getItemRecord(int id) { return (ItemRecord) find(2, id); }
    /** A learned skill's row: the skill shop sells its levels. */
    public ItemRecord getRecord(int id) { return (ItemRecord) find(1, id); }
    public ItemRecord findRecord(int id) { return (ItemRecord) find(2, id); }
    public GameRecord loadRecord(int id) { return (GameRecord) find(3, id); }
}
