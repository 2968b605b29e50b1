/*
 * Holds one buff record. read pulls a name, a description, a sparse list of keys with matching
 * values, and several small numbers from the stream. applyValues then spreads the values into the
 * 17-slot effectValues array that getValues returns, and getColor maps a colour code to a fixed
 * int.
 */
package com.obvilio.db;

import java.io.DataInputStream;

public class BuffInfo
{
    private String name;
    private String description;
    private int duration;
    private int colorType;
    private int[] effectValues;
    private int cooldown;
    private int maxStacks;
    private int[] keys;
    private int[] values;
    private int tier;
    private int slot;
    private int value;

    private BuffInfo() {
        // Seventeen slots, so every key from the stream must fall in 0..16 or applyValues throws.
        this.effectValues = new int[17];
    }

    public final int[] getValues()
    {
        return this.effectValues;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * Codes 1 to 5 map to fixed colour ints; any other code, including 0, returns 0.
     */
    public int getColor() {
        int color = 0;
        switch (this.colorType) {
            case 1:
                color = 7631735;
                break;
            case 2:
                color = 1292330;
                break;
            case 3:
                color = 2909436;
                break;
            case 4:
                color = 12866812;
                break;
            case 5:
                color = 16552964;
                break;
        }
        return color;
    }

    public final String getDescription() {
        return this.description;
    }

    public final int getDuration() {
        return this.duration;
    }

    public final int getMaxStacks() {
        return this.maxStacks;
    }

    public final int getValue() {
        return this.value;
    }

    public int getTier() {
        return this.tier;
    }

    public int getCooldown() {
        return this.cooldown;
    }

    public final int getSlot() {
        return this.slot;
    }

    /**
     * Writes values[i] into slot keys[i], and a repeated key keeps the later value. keys and
     * values must already be set, so this only works after read has filled them.
     */
    public void applyValues() {
        for (int index = 0; index < this.keys.length; ++index) {
            this.effectValues[this.keys[index]] = this.values[index];
        }
    }

    /**
     * Fields are read in stream order. On a read error, an unchecked exception is thrown instead
     * of returning a partly filled buff.
     */
    static final BuffInfo read(final DataInputStream inData) {
        final BuffInfo dlObjs = new BuffInfo();
        try {
            dlObjs.name = inData.readUTF();
            dlObjs.description = inData.readUTF();
            // The key count is a signed byte and also bounds the value loop below. The stored
            // value count must therefore be at least the key count, or read fails with
            // IllegalStateException.
            final int count = inData.readByte();
            dlObjs.keys = new int[count];
            for (int index = 0; index < count; ++index) {
                dlObjs.keys[index] = inData.readShort();
            }
            dlObjs.values = new int[inData.readByte()];
            for (int index = 0; index < count; ++index) {
                dlObjs.values[index] = inData.readShort();
            }
            dlObjs.duration = inData.readByte();
            dlObjs.slot = inData.readByte();
            dlObjs.tier = inData.readByte();
            dlObjs.value = inData.readByte();
            dlObjs.maxStacks = inData.readShort();
            dlObjs.cooldown = inData.readShort();
            // Runs before colorType is read, which is fine because it only needs keys and values,
            // both set above.
            dlObjs.applyValues();
            dlObjs.colorType = inData.readByte();
        }
        catch (final Exception ex) {
            throw new IllegalStateException("Buff record could not be read", ex);
        }
        return dlObjs;
    }
}
