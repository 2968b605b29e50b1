/*
 * Holds the game state behind a single shared instance and writes it to, or reads it from, a data
 * stream. Items, battle items, pets and skills are all lists of two-byte {id, count} rows, which
 * the private add and find helpers grow, cap and shrink. A save is three sections written in a
 * fixed order (header, body, tail), and load reads them back in the same order. readHeader,
 * readBody and readTail load a slot into a separate preview object and copy some of its values
 * into GraphicsUtil's static fields; readHeader must run first because it creates that preview.
 */
package com.obvilio.game;

import com.obvilio.util.GraphicsUtil;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * What a save holds: the stage, gold, the two party members and who is in the party, items
 * ({id, count} rows, equipment among them), battle items, materials, pets and skills
 * ({id, level} rows), story flags and counters, and where the leader stands.
 */
public class GameData {
    private static GameData instance;
    /** Steps left before map enemies move again. */
    public int remaining;
    private int gold;
    private int stageId;
    private int mode;
    private int side;
    private int leader;
    private Effect[] members;
    private boolean[] partyFlags;
    private byte[][] items;
    private byte[][] bagItems;
    private byte[] materials;
    private byte[][] pets;
    private byte[][] units;
    private int[] flags;
    private int[] counts;
    private int[] stats;
    private boolean[] seen;
    /** Role id, facing, touched id, x and y of the last touch. */
    private int[] roleInfo;
    private int[] frameTable = { 0 };
    private GameData preview;

    /**
     * The first call builds the instance and calls reset at once, because the member, row and flag
     * arrays stay null until reset fills them.
     */
    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
            instance.reset();
        }
        return instance;
    }

    public static GameData getWallet() {
        return getInstance();
    }

    /** A new game: stage 0, no gold, the hero alone. */
    public void reset() {
        gold = 0;
        stageId = 0;
        mode = side = leader = remaining = 0;
        // Effect 0 is the hero and Effect 1 the partner, and partyFlags runs parallel to members,
        // so only the hero starts in the party.
        members = new Effect[] { new Effect(0), new Effect(1) };
        partyFlags = new boolean[] { true, false };
        items = new byte[0][];
        bagItems = new byte[0][];
        materials = new byte[0];
        pets = new byte[0][];
        units = new byte[0][];
        // These sizes fix the save layout: the tail always holds 64 flag ints and 8 count ints, so
        // a save written with other sizes would read back misaligned.
        flags = new int[64];
        counts = new int[8];
        stats = new int[8];
        seen = new boolean[256];
        roleInfo = new int[5];
    }

    /** A scene was entered: map enemies move at once. */
    public void resetProgress() {
        remaining = 0;
    }

    public int getStageId() { return stageId; }
    public void setLevel(int stage) { stageId = stage; }
    public void setMode(int mode) { this.mode = mode; }
    public void setSide(int side) { this.side = side; }
    public void selectSide(int side) { this.side = side; }
    /**
     * The modulo wraps the index into the array, so setFlag(70, v) writes flags[6]; a negative
     * index leaves a negative remainder and throws ArrayIndexOutOfBoundsException.
     */
    public void setSlot(int index, int value) { counts[index % counts.length] = value; }
    public void setFlag(int index, int value) { flags[index % flags.length] = value; }
    public int[] getCounts() { return counts; }
    public void addCount(int amount, int index) { counts[index % counts.length] += amount; }
    public int[] getStats() { return stats; }
    public void addStat(int amount, int index) { stats[index % stats.length] += amount; }
    public int[] getRoleInfo() { return roleInfo; }
    public int[] getFrameTable() { return frameTable; }
    /**
     * Masking with 0xff keeps the index in 0 to 255, the size of seen, so markSeen(-1) marks entry
     * 255.
     */
    public void markSeen(int id) { seen[id & 0xff] = true; }

    public void setViewRole(int role) { roleInfo[0] = role; }
    public void setActiveRole(int role) { roleInfo[0] = role; }
    public void setActiveFacing(int facing) { roleInfo[1] = facing; }

    public void setTouchPoint(int id, int x, int y) {
        roleInfo[2] = id;
        roleInfo[3] = x;
        roleInfo[4] = y;
    }

    public int getGold() { return gold; }
    public int getMoney() { return gold; }
    /** A battle's gold is added to the purse. */
    public void setGold(int amount) { gold += amount; }
    public void setMoney(int gold) { this.gold = gold; }
    public void addGold(int amount) { gold += amount; }
    /**
     * Gold never drops below zero: with 30 gold, spend(50) leaves 0.
     */
    public void spend(int amount) { gold = Math.max(0, gold - amount); }
    public void payGold(int amount) { spend(amount); }
    public void deductGold(int amount) { spend(amount); }
    public void spendMoney(int amount) { spend(amount); }

    public Effect[] getMembers() { return members; }
    public Effect[] getEffects() { return members; }
    public Effect getMember(int i) { return members[i]; }
    public Effect getEffect(int i) { return members[i]; }
    public Effect getRole(int i) { return members[i]; }
    public int getMemberCount() { return members.length; }
    public boolean[] getPartyFlags() { return partyFlags; }
    public boolean[] getMemberFlags() { return partyFlags; }
    public boolean[] getActiveFlags() { return partyFlags; }
    public boolean[] getEnabled() { return partyFlags; }
    public boolean[] getSelected() { return partyFlags; }
    public boolean[] getFlags() { return partyFlags; }
    public boolean[] getSlotFlags() { return partyFlags; }
    public void addMember(int i) { partyFlags[i] = true; }
    public void removeMember(int i) { partyFlags[i] = false; }
    public int getLeaderIndex() { return leader; }
    /** The map sprite type of member i (0 the hero, 1 the partner). */
    public int getSpriteId(int i) { return i; }

    public byte[][] getItems() { return items; }
    public byte[][] getRecords() { return items; }
    public byte[][] getBagItems() { return bagItems; }
    public byte[] getMaterials() { return materials; }
    public byte[][] getPets() { return pets; }
    public byte[][] getUnits() { return units; }
    public int getPetCount() { return pets.length; }
    public int getUnitCount() { return units.length; }

    /**
     * Only the first byte of each row is compared, against id cast to byte, so id 300 matches a
     * row holding 44; the first match wins and -1 means no row.
     */
    private static int find(byte[][] rows, int id) {
        for (int i = 0; i < rows.length; ++i) {
            if (rows[i][0] == (byte) id) {
                return i;
            }
        }
        return -1;
    }

    /** Adds count to the row of id (a new row when there is none); a row at 0 or less is dropped. */
    private static byte[][] add(byte[][] rows, int id, int count) {
        int i = find(rows, id);
        if (i < 0) {
            byte[][] grown = new byte[rows.length + 1][];
            System.arraycopy(rows, 0, grown, 0, rows.length);
            // A new row starts at count 0, so the count change below applies to it the same way as
            // to an existing row.
            grown[rows.length] = new byte[] { (byte) id, 0 };
            rows = grown;
            i = rows.length - 1;
        }
        // The sum is capped at 99 before the byte cast: a count of 98 plus 5 stores 99.
        rows[i][1] = (byte) Math.min(99, rows[i][1] + count);
        // A count at or below zero removes the row: a count of 3 with -5 added gives -2, and the
        // row is cut out. Removing an id that has no row adds the row and drops it again, so the
        // contents stay the same.
        if (rows[i][1] <= 0) {
            byte[][] shrunk = new byte[rows.length - 1][];
            System.arraycopy(rows, 0, shrunk, 0, i);
            System.arraycopy(rows, i + 1, shrunk, i, rows.length - i - 1);
            rows = shrunk;
        }
        return rows;
    }

    public void addItem(int id, int count) { items = add(items, id, count); }
    /**
     * Removal reuses add with a negated count, so the cap and the row dropping in add apply here
     * too.
     */
    public void removeItem(byte id, int count) { items = add(items, id, -count); }
    public void addItems(int id, int count) { bagItems = add(bagItems, id, count); }
    public void addPet(byte id, int count) { pets = add(pets, id, count); }
    public void addUnit(byte id, int count) { units = add(units, id, count); }
    /**
     * A skill is a units row whose count goes up by one on each call.
     */
    public void addSkill(int id) { addUnit((byte) id, 1); }

    public void addCard(int id, int count) {
        // Materials is a flat byte list, one entry per call, so a repeated id is stored again
        // rather than counted.
        byte[] grown = new byte[materials.length + 1];
        System.arraycopy(materials, 0, grown, 0, materials.length);
        grown[materials.length] = (byte) id;
        materials = grown;
    }

    public int getOwned(int id) {
        int i = find(items, id);
        return i < 0 ? 0 : items[i][1];
    }

    public int getOwnedCount(int id) {
        int i = find(bagItems, id);
        return i < 0 ? 0 : bagItems[i][1];
    }

    /** How many of item id the members wear. */
    public int getReserved(int id) {
        // Every equipped slot of both members is checked, so an item worn by both counts twice.
        int n = 0;
        for (int m = 0; m < members.length; ++m) {
            int[] worn = members[m].getItemIds();
            for (int i = 0; i < worn.length; ++i) {
                if (worn[i] == id) {
                    ++n;
                }
            }
        }
        return n;
    }

    public void save(DataOutputStream out) throws IOException {
        // Sections must stay in this order, because load reads them in the same order with no
        // markers between them.
        writeHeader(out);
        writeBody(out);
        writeTail(out);
    }

    public void load(DataInputStream in) throws IOException {
        loadHeader(in);
        loadBody(in);
        loadTail(in);
    }

    private void writeHeader(DataOutputStream out) throws IOException {
        // The header is always eight ints (stage, gold, leader and the five roleInfo values), so a
        // slot preview can read it without the rest.
        out.writeInt(stageId);
        out.writeInt(gold);
        out.writeInt(leader);
        for (int i = 0; i < roleInfo.length; ++i) {
            out.writeInt(roleInfo[i]);
        }
    }

    private void loadHeader(DataInputStream in) throws IOException {
        stageId = in.readInt();
        gold = in.readInt();
        leader = in.readInt();
        for (int i = 0; i < roleInfo.length; ++i) {
            roleInfo[i] = in.readInt();
        }
    }

    /** readHeader, readBody and readTail read a slot's preview apart from the game being played. */
    public void readHeader(DataInputStream in) throws IOException {
        // The preview is reset so its arrays exist before readBody and readTail fill them; until
        // this runs, preview is null and those two methods throw NullPointerException.
        preview = new GameData();
        preview.reset();
        preview.loadHeader(in);
        // The slot list reads the preview's stage and gold from these static fields.
        GraphicsUtil.count = preview.stageId;
        GraphicsUtil.index = preview.gold;
    }

    private void writeBody(DataOutputStream out) throws IOException {
        // The member count is fixed at two, so no length is written: each member's party flag
        // comes right before that member's own fields.
        for (int i = 0; i < members.length; ++i) {
            out.writeBoolean(partyFlags[i]);
            members[i].write(out);
        }
    }

    private void loadBody(DataInputStream in) throws IOException {
        for (int i = 0; i < members.length; ++i) {
            partyFlags[i] = in.readBoolean();
            members[i].read(in);
        }
    }

    public void readBody(DataInputStream in) throws IOException {
        preview.loadBody(in);
        GraphicsUtil.flags = preview.partyFlags;
        // The preview's partner level, members[1], goes to GraphicsUtil.position.
        GraphicsUtil.position = preview.members[1].getLevel();
    }

    private static void writeRows(DataOutputStream out, byte[][] rows) throws IOException {
        // The row count is written as one byte and read back unsigned, so up to 255 rows survive a
        // round trip; each row then takes exactly two bytes.
        out.writeByte(rows.length);
        for (int i = 0; i < rows.length; ++i) {
            out.write(rows[i], 0, 2);
        }
    }

    private static byte[][] readRows(DataInputStream in) throws IOException {
        // Every row is allocated at two bytes and filled by readFully, which throws EOFException
        // if the stream ends early.
        byte[][] rows = new byte[in.readUnsignedByte()][2];
        for (int i = 0; i < rows.length; ++i) {
            in.readFully(rows[i]);
        }
        return rows;
    }

    private void writeTail(DataOutputStream out) throws IOException {
        writeRows(out, items);
        writeRows(out, bagItems);
        writeRows(out, pets);
        writeRows(out, units);
        // Materials have a one-byte length prefix followed by the raw ids, in the same form as the
        // row lists but one byte per entry.
        out.writeByte(materials.length);
        out.write(materials);
        for (int i = 0; i < flags.length; ++i) {
            out.writeInt(flags[i]);
        }
        for (int i = 0; i < counts.length; ++i) {
            out.writeInt(counts[i]);
        }
    }

    public void readTail(DataInputStream in) throws IOException {
        preview.loadTail(in);
    }

    private void loadTail(DataInputStream in) throws IOException {
        // Loading replaces the row arrays outright, so rows held before the load are dropped, not
        // merged.
        items = readRows(in);
        bagItems = readRows(in);
        pets = readRows(in);
        units = readRows(in);
        materials = new byte[in.readUnsignedByte()];
        in.readFully(materials);
        for (int i = 0; i < flags.length; ++i) {
            flags[i] = in.readInt();
        }
        for (int i = 0; i < counts.length; ++i) {
            counts[i] = in.readInt();
        }
    }
}
