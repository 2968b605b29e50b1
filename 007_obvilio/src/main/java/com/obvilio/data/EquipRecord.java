/*
 * Holds one equipment record whose three raw slot values are read from the stream, then packed so
 * that getSlots returns only the entries other than -1, in their original order.
 */
package com.obvilio.data;

import java.io.InputStream;
import com.obvilio.util.ResourceLoader;

public class EquipRecord {

    private EquipRecord() {
    }

    public final String getName() {
        return this.name;
    }

    public final int getLevel() {
        return this.level;
    }

    public final int getKind() {
        return this.kind;
    }

    public final int[] getSlots() {
        return this.slots;
    }

    // drops the -1 entries from the slot list
    private void compact() {
        // When all three slots are valid the array is kept as is; e.g. {4,-1,7} counts 2 and
        // becomes {4,7}, while {-1,-1,-1} becomes an empty array.
        int count = this.countValid();
        if (count != 3) {
            int[] oldSlots = this.slots;
            this.slots = new int[count];
            int next = 0;

            for(int i = 0; i < 3; ++i) {
                if (oldSlots[i] != -1) {
                    this.slots[next++] = oldSlots[i];
                }
            }

        }
    }



    private String name;
    private int level;
    private int kind;
    private int[] slots = new int[3];

    final static EquipRecord read(InputStream stream) {
        EquipRecord equip = new EquipRecord();

        try {
            equip.name = ResourceLoader.readString(stream);
            // Kind is read before level, matching the stream, even though the fields are declared
            // the other way round.
            equip.kind = ResourceLoader.readByte(stream);
            equip.level = ResourceLoader.readByte(stream);
            for (int i = 0; i < 3; ++i) {
                equip.slots[i] = ResourceLoader.readByte(stream);
            }

            // Runs only if all three slot bytes were read; an exception skips it and leaves the
            // raw three-slot array.
            equip.compact();
        } catch (Exception e) {
        }

        return equip;
    }

    private int countValid() {
        int count = 0;
        int length = this.slots.length;
        for(int i = 0; i < length; ++i) {
            if (this.slots[i] != -1) {
                ++count;
            }
        }
        return count;
    }

}
