/*
 * Holds one item record read from a DataInputStream. read fills the text and numeric fields in a
 * fixed stream order, the getters expose them, and getColor turns a colour code into one of five
 * fixed ints. GameData.loadItems reads one record per item id.
 */
package com.obvilio.db;

import java.io.DataInputStream;

public class ItemInfo
{
    private String name;
    private String description;
    private int price;
    private int colorType;
    private int count;
    private int limit;
    private int slot;
    private int level;
    private int rank;
    private int weight;
    private int value;
    private int tier;
    private int slotCount;
    private int[] attributes;

    private ItemInfo() {
        this.attributes = new int[20];
    }

    public final int getValue() {
        return this.value;
    }

    public final int getTier() {
        return this.tier;
    }

    /**
     * Uses the same five codes and colours as BuffInfo.getColor; any other code gives 0.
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

    public final String getName() {
        return this.name;
    }

    public final String getDescription() {
        return this.description;
    }

    public final int getPrice() {
        return this.price;
    }

    public final int getLimit() {
        return this.limit;
    }

    public final int getSlot() {
        return this.slot;
    }

    public final int getCount() {
        return this.count;
    }

    public final int getWeight() {
        return this.weight;
    }

    public final int getLevel() {
        return this.level;
    }

    public final int getRank() {
        return this.rank;
    }

    /**
     * The order of reads must match the stream exactly. Records carry no length prefix, so one
     * misplaced field shifts every item after it. On a read error, an unchecked exception is
     * thrown instead of returning a partly filled item.
     */
    static final ItemInfo read(final DataInputStream inData) {
        final ItemInfo dlObjs = new ItemInfo();
        try {
            dlObjs.name = inData.readUTF();
            dlObjs.description = inData.readUTF();
            // Byte fields are signed, so stored values above 127 come back negative; the short
            // fields range from -32768 to 32767.
            dlObjs.slot = inData.readByte();
            dlObjs.weight = inData.readByte();
            dlObjs.value = inData.readShort();
            dlObjs.tier = inData.readShort();
            dlObjs.rank = inData.readByte();
            dlObjs.level = inData.readByte();
            // slotCount has no getter, but it must still be read so that the fields after it stay
            // aligned with the stream.
            dlObjs.slotCount = inData.readByte();
            dlObjs.count = inData.readByte();
            dlObjs.price = inData.readShort();
            dlObjs.limit = inData.readShort();
            // Read last, so a record ends right after this byte and the next item id follows.
            dlObjs.colorType = inData.readByte();
        }
        catch (final Exception ex) {
            throw new IllegalStateException("Item record could not be read", ex);
        }
        return dlObjs;
    }
}
