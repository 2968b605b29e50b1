/*
 * Holds one item record parsed field by field from the data stream. getStats and getBonuses return
 * the record's own three-element arrays rather than copies.
 */
package com.obvilio.data;

import java.io.InputStream;
import com.obvilio.util.ResourceLoader;

public class ItemRecord {

    private ItemRecord() {
    }

    public final String getName() {
        return this.name;
    }

    public final boolean isStackable() {
        return this.stackable;
    }

    public final int getCost() {
        return this.cost;
    }

    public final int getRank() {
        return this.rank;
    }

    public final int getKind() {
        return this.kind;
    }

    public final int getSlot() {
        return this.slot;
    }

    public final int[] getStats() {
        return this.stats;
    }

    public final int[] getBonuses() {
        return this.bonuses;
    }

    private String name;
    private int cost;
    private boolean stackable;
    private int kind;
    private int rank;
    private int slot;
    private int[] stats = new int[3];
    private int[] bonuses = new int[3];

    /**
     * The stream layout is name, rank, a boolean, kind, cost and slot, then three stat bytes and
     * three bonus bytes. Cost comes from a single readByte like the other numbers.
     */
    final static ItemRecord read(InputStream stream) {
        ItemRecord item = new ItemRecord();

        try {
            item.name = ResourceLoader.readString(stream);
            item.rank = ResourceLoader.readByte(stream);
            item.stackable = ResourceLoader.readBoolean(stream);
            item.kind = ResourceLoader.readByte(stream);
            item.cost = ResourceLoader.readByte(stream);
            item.slot = ResourceLoader.readByte(stream);
            // All stats are read before any bonus, so the six bytes are not interleaved.
            for (int i = 0; i < 3; ++i) {
                item.stats[i] = ResourceLoader.readByte(stream);
            }

            for (int i = 0; i < 3; ++i) {
                item.bonuses[i] = ResourceLoader.readByte(stream);
            }
        } catch (Exception e) {
        }

        // If a read throws, the record is returned with the fields read so far and zeros, false or
        // null for the rest.
        return item;
    }
}
