/*
 * Buy page of the shop: it lists each buff whose max-stacks value is nonzero and charges that
 * value as the unit price. reset must run before the other methods, since they index the itemIds
 * array it builds with a list index. getLimit caps the quantity, getEntries and getLines fill the
 * shared slots array for display, and getText carries out the purchase.
 */
package com.obvilio.other;

import com.obvilio.db.BuffInfo;
import com.obvilio.db.GameData;
import com.obvilio.game.GameProgress;
import com.obvilio.util.GameUiUtil;

/**
 * 商店道具购买页
 */
public class ShopItemMenu extends TradeScreenBase {

    private int[] itemIds;
    private int itemCount;

    public int getCount() {
        return this.itemIds.length;
    }

    public String getLabel(int index) {
        return GameData.getInstance().getBuff(this.itemIds[index]).getDescription();
    }

    /** 单个道具的价格 */
    private final int getItemCost(int index) {
        return GameData.getInstance().getBuff(this.itemIds[index]).getMaxStacks();
    }

    public int getPrice(int index) {
        return 0;
    }

    public int getLimit(int index) {
        int price = this.getItemCost(index);
        GameProgress progress = GameProgress.getInstance();
        int gold = progress.getCoins();
        if (price == 0) {
            price = 1;
        }
        // Affordable count: 250 coins at price 100 gives 2. A price of 0 was raised to 1 above, so
        // this never divides by zero.
        int skillId = gold / price;
        // At most one of each item can be held: with none owned and none counted by
        // countItemsWithFlag this is 1, otherwise it clamps to 0. The limit is the smaller of the
        // two, so the example above yields 1.
        int available = 1 - progress.getLevel(this.itemIds[index]) - progress.countItemsWithFlag(this.itemIds[index]);
        if (available < 1) {
            available = 0;
        }
        return Math.min(skillId, available);
    }

    public String getText(int skillId, int quantity) {
        if (quantity == 0) {
            return null;
        }
        // Total charge is quantity times unit cost; a zero quantity returned above without
        // touching coins or levels.
        int skillId2 = quantity * this.getItemCost(skillId);
        GameProgress progress = GameProgress.getInstance();
        progress.spendCoins(skillId2);
        progress.incrementLevelBy(this.itemIds[skillId], quantity);
        return labels[8];
    }

    public String[] getEntries(int skillId) {
        BuffInfo item = GameData.getInstance().getBuff(this.itemIds[skillId]);
        // slots is shared, so the returned array is overwritten by the next getEntries or getLines
        // call.
        slots[0] = item.getName();
        slots[1] = String.valueOf(item.getMaxStacks());
        return slots;
    }

    private final int getOwnedCount(int bag) {
        return GameProgress.getInstance().getLevel(this.itemIds[bag]);
    }

    public String[] getLines(int bag, int quantity) {
        StringBuffer buffer = GameUiUtil.getTextBuffer();
        buffer.append(labels[0]);
        buffer.append(this.getOwnedCount(bag));
        slots[0] = buffer.toString();
        buffer = GameUiUtil.getTextBuffer();
        int cost = quantity * this.getItemCost(bag);
        buffer.append(labels[1]);
        buffer.append(cost);
        slots[1] = buffer.toString();
        buffer = GameUiUtil.getTextBuffer();
        buffer.append(labels[2]);
        // The quantity line alternates between two label pairs with the blink phase; labels[2] is
        // the buy prefix where the sell pages use labels[3].
        if (GameUiUtil.isBlinkPhase(spacing)) {
            buffer.append(labels[4]);
            buffer.append(quantity);
            buffer.append(labels[5]);
        } else {
            buffer.append(labels[6]);
            buffer.append(quantity);
            buffer.append(labels[7]);
        }
        slots[2] = buffer.toString();
        return slots;
    }

    public void reset() {
        GameData manager = GameData.getInstance();
        int[] temp = new int[GameData.getInstance().getBuffs().size()];
        this.itemCount = 0;
        // Only buff ids 0 to 129 are scanned, whatever the size of the buff list.
        int limit = 130;
        for (int i = 0; i < limit; i++) {
            BuffInfo entry = manager.getBuff(i);
            if (entry != null && entry.getMaxStacks() != 0) {
                temp[this.itemCount++] = i;
            }
        }
        this.itemIds = new int[this.itemCount];
        for (int i = 0; i < this.itemCount; i++) {
            this.itemIds[i] = temp[i];
        }
    }
}
