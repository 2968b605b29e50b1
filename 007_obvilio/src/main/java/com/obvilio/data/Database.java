/*
 * Loads one shared set of game data tables from a single binary resource and hands out records by
 * index. load() creates the instance, then reads seven sections in turn from one stream. Each
 * section starts with a one-byte count, followed by that many records parsed by the record class's
 * own read method. The last section is a list of ints. getInstance() triggers loading on first
 * use.
 */
package com.obvilio.data;

import java.io.InputStream;
import com.obvilio.util.ResourceLoader;

public class Database {

    /**
     * The index is not checked here, so an out-of-range index throws
     * ArrayIndexOutOfBoundsException. The array is null if its section failed on first load.
     */
    public final ItemRecord getItem(int index) {
        return this.items[index];
    }

    /**
     * Returns the internal array itself, so a caller's changes are seen by every other user of the
     * database.
     */
    public final ItemRecord[] getItems() {
        return this.items;
    }

    public final int getItemCount() {
        return this.items.length;
    }

    public final EntryInfo getEntry(int index) {
        return this.entries[index];
    }

    public final int getEntryCount() {
        return this.entries.length;
    }

    public final EquipRecord getEquip(int index) {
        return this.equips[index];
    }

    public final EquipRecord[] getEquips() {
        return this.equips;
    }

    public final int getEquipCount() {
        return this.equips.length;
    }

    public final StatusRecord getStatus(int index) {
        return this.statuses[index];
    }

    public final SkillRecord getSkill(int index) {
        return this.skills[index];
    }

    public final int getSkillCount() {
        return this.skills.length;
    }

    public final LevelGrowth getGrowth(int index) {
        return this.growths[index];
    }

    /**
     * Also the internal array; its length equals the count byte read in readTable.
     */
    public final int[] getTable() {
        return this.table;
    }
    
    /**
     * The instance is stored before any section is read. A failure partway therefore leaves a
     * partly filled instance, and later calls return early without reading again.
     */
    public static final void load() {
        if (instance != null) {
            return;
        }

        instance = new Database();

        try {
            // sections are stored in this fixed order
            InputStream stream = ResourceLoader.open("/res/db.bin", 0);
            // Each reader advances the shared stream. Swapping two calls would make every later
            // section parse another section's bytes.
            instance.readEntries(stream);
            instance.readSkills(stream);
            instance.readGrowths(stream);
            instance.readStatuses(stream);
            instance.readEquips(stream);
            instance.readItems(stream);
            instance.readTable(stream);

            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Loads on the first call; later calls return the same object.
     */
    public static final Database getInstance() {
        if (instance == null) {
            load();
        }

        return instance;
    }

    private Database() {
    }

    /**
     * Reads a one-byte count, then that many records. The field is assigned only after the loop
     * ends, so if any read throws, the exception is dropped and the field keeps its earlier value
     * (null on first load).
     */
    private void readEquips(InputStream stream) {
        try {
            byte count = ResourceLoader.readByte(stream);
            EquipRecord[] records = new EquipRecord[count];

            for (int i = 0; i < count; ++i) {
                records[i] = EquipRecord.read(stream);
            }

            this.equips = records;
        } catch (Exception e) {
        }

    }

    private void readItems(InputStream stream) {
        try {
            byte count = ResourceLoader.readByte(stream);
            ItemRecord[] records = new ItemRecord[count];

            for (int i = 0; i < count; ++i) {
                records[i] = ItemRecord.read(stream);
            }

            this.items = records;
        } catch (Exception e) {
        }

    }

    private void readEntries(InputStream stream) {
        try {
            byte count = ResourceLoader.readByte(stream);
            EntryInfo[] records = new EntryInfo[count];

            for (int i = 0; i < count; ++i) {
                records[i] = EntryInfo.read(stream);
            }

            this.entries = records;
        } catch (Exception e) {
        }

    }

    private void readStatuses(InputStream stream) {
        try {
            byte count = ResourceLoader.readByte(stream);
            StatusRecord[] records = new StatusRecord[count];

            for (int i = 0; i < count; ++i) {
                records[i] = StatusRecord.read(stream);
            }

            this.statuses = records;
        } catch (Exception e) {
        }

    }

    private void readSkills(InputStream stream) {
        try {
            byte count = ResourceLoader.readByte(stream);
            SkillRecord[] records = new SkillRecord[count];

            for (int i = 0; i < count; ++i) {
                records[i] = SkillRecord.read(stream);
            }

            this.skills = records;
        } catch (Exception e) {
        }

    }

    private void readGrowths(InputStream stream) {
        try {
            byte count = ResourceLoader.readByte(stream);
            LevelGrowth[] records = new LevelGrowth[count];

            for (int i = 0; i < count; ++i) {
                records[i] = LevelGrowth.read(stream);
            }

            this.growths = records;
        } catch (Exception e) {
        }

    }

    private void readTable(InputStream stream) {
        try {
            // Sizes the array from one count byte, which is also kept in tableSize, then reads
            // that many full ints.
            int[] values = new int[this.tableSize = ResourceLoader.readByte(stream)];

            for (int i = 0; i < this.tableSize; ++i) {
                values[i] = ResourceLoader.readInt(stream);
            }

            this.table = values;
        } catch (Exception e) {
        }

    }
    
    private ItemRecord[] items;
    private EntryInfo[] entries;
    private EquipRecord[] equips;
    private StatusRecord[] statuses;
    private SkillRecord[] skills;
    private LevelGrowth[] growths;
    private int[] table;
    private int tableSize;
    /**
     * Set once by load() and never cleared.
     */
    private static Database instance;
}
