/*
 * Holds one playable role. Its name and id come from the static names and ids tables at the index
 * the loader passes, and read fills one row per level from the stream, each with an int power
 * value and three stats. getStats and getPower take a 1-based level and treat 0 as level 1.
 */
package com.obvilio.db;

import java.io.DataInputStream;

public class RoleInfo
{
    private String name;
    private int id;
    private int[][] stats;
    private int[] slots;
    private int[] counts;
    /**
     * Three entries each, so the roleId passed to read must be 0..2.
     */
    public static String[] names;
    public static int[] ids;
    
    static {
        names = new String[] { "\u5c0f\u77f3\u7334", "\u5c0f\u6c99", "\u5510\u5510" };
        ids = new int[] { 0, 1, 2 };
    }

    private RoleInfo() {
    }

    /**
     * Level n returns row n-1, and both 0 and 1 return row 0. A level above the row count throws.
     */
    public final int[] getStats(final int stats) {
        if (stats == 0) {
            return this.stats[0];
        }
        return this.stats[stats - 1];
    }

    public final String getName() {
        return this.name;
    }

    public final int getId() {
        return this.id;
    }

    public final int getPower(final int level) {
        if (level == 0) {
            return this.counts[0];
        }
        return this.counts[level - 1];
    }

    static final RoleInfo read(final DataInputStream inData, final int roleId) {
        final RoleInfo dlObjs = new RoleInfo();
        try {
            dlObjs.slots = new int[] { 31 };
            dlObjs.name = RoleInfo.names[roleId];
            dlObjs.id = RoleInfo.ids[roleId];
            // Each level record is one ignored byte, an int for counts, then two shorts and a byte
            // for stat slots 0..2. Slots 3..16 of every row stay 0.
            final int count = inData.readByte();
            dlObjs.counts = new int[count];
            dlObjs.stats = new int[count][17];
            for (int index = 0; index < count; ++index) {
                inData.readByte();
                dlObjs.counts[index] = inData.readInt();
                dlObjs.stats[index][0] = inData.readShort();
                dlObjs.stats[index][1] = inData.readShort();
                dlObjs.stats[index][2] = inData.readByte();
            }
        }
        catch (final Exception ex) {
            throw new IllegalStateException("Role record could not be read", ex);
        }
        return dlObjs;
    }
}
