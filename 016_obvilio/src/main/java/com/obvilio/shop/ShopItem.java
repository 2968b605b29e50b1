/*
 * Holds one shop item's fields, read from a resource table row, together with its position in the
 * shop list.
 */
package com.obvilio.shop;

import com.obvilio.data.DataRow;
import com.obvilio.data.ResourceCache;

/**
 * Shop item data loaded from a resource row.
 */
public final class ShopItem {
    private int index;
    private String name;
    private int cost;
    private int unitPrice;
    private int iconFrame;
    private int priceStep;

    public ShopItem(int i) {
        // Item i is read from row i + 1 of table 0.
        DataRow row = ResourceCache.getInstance().getRow(0, i + 1);
        // Column 0 is read but its value is discarded.
        row.getString(0);
        this.name = row.getString(1);
        this.cost = row.getInt(2);
        this.unitPrice = row.getInt(3);
        this.iconFrame = row.getInt(4);
        this.priceStep = row.getInt(5);
        this.index = i;
    }

    public final int getIndex() { return index; }
    public final int getIconFrame() { return iconFrame; }
    public final String getName() { return name; }
    public final int getUnitPrice() { return unitPrice; }
    public final int getCost() { return cost; }
    public final int getPriceStep() { return priceStep; }
}
