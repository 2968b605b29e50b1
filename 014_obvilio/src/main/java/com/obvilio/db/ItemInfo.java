package com.obvilio.db;

import com.obvilio.util.ResourceLoader;
import java.io.InputStream;

/**
 * A row of a GameDatabase table: short id, name and description (short byte count, UTF-16LE),
 * u8 value count and that many shorts, u8 list count and per list a u8 length and that many
 * shorts. Values: 0 type/category, 1 price/cost, 2 kind, 3 base value, 4 primary value/power,
 * 5 secondary value/threshold, 6 ratio/duration, 7 MP cost, 8 rage cost, 9 money cost,
 * 10 target kind/type, 11 HP amount, 12 MP amount.
 */
public class ItemInfo {
    protected int id;
    protected String name;
    protected String description;
    protected int[] values;
    protected int[][] lists;

    void read(InputStream in) throws java.io.IOException {
        id = ResourceLoader.readShort(in);
        name = ResourceLoader.readString(in);
        description = ResourceLoader.readString(in);
        values = new int[in.read()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = ResourceLoader.readShort(in);
        }
        lists = new int[in.read()][];
        for (int l = 0; l < lists.length; ++l) {
            lists[l] = new int[in.read()];
            for (int i = 0; i < lists[l].length; ++i) {
                lists[l][i] = ResourceLoader.readShort(in);
            }
        }
    }

    protected int value(int i) {
        return i < values.length ? values[i] : 0;
    }

    protected int[] list(int i) {
        return i < lists.length ? lists[i] : new int[0];
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getTitle() { return name; }
    public String getDescription() { return description; }
    public int getType() { return value(0); }
    public int getCategory() { return value(0); }
    public int getPrice() { return value(1); }
    public int getCost() { return value(1); }
    public int getKind() { return value(2); }
    public int getBase() { return value(3); }
    public int getBaseValue() { return value(3); }
    public int getValue() { return value(3); }
    public int getPrimaryValue() { return value(4); }
    public int getPower() { return value(4); }
    public int getSecondaryValue() { return value(5); }
    public int getThreshold() { return value(5); }
    public int getRatio() { return value(6); }
    public int getDuration() { return value(6); }
    public int getMpCost() { return value(7); }
    public int getRageCost() { return value(8); }
    public int getMoneyCost() { return value(9); }
    public int getTargetKind() { return value(10); }
    public int getTargetType() { return value(10); }
    public int getHpAmount() { return value(11); }
    public int getMpAmount() { return value(12); }
    public int getAmount() { return value(4); }
}
