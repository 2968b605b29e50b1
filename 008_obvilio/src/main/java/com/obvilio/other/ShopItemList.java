/*
 * Supplies the shop's rows to TradeScreen. reset() lists every item id below 130 that has a
 * non-zero price, and each row shows the item's name and price. The quantity popup runs from 0 up
 * to what both the coins and the remaining star count allow. getText is where a purchase happens:
 * it deducts the cost and adds the quantity to the item's star count.
 */
package com.obvilio.other;

import com.obvilio.db.GameData;
import com.obvilio.db.ItemInfo;
import com.obvilio.game.GameProgress;
import com.obvilio.util.GameUiUtil;

public class ShopItemList extends TradeScreenBase {
    /**
     * Returns the unit price of the item at list position index.
     */
    private final int getOwnedCount(int index) {
        return GameData.getInstance().getItem((itemIds[index])).getPrice();
    }

    public int getCount() {
        return itemIds.length;
    }

    public int getLimit(int index) {
        int unitPrice = getOwnedCount(index);
        GameProgress progress = GameProgress.getInstance();
        int coins = progress.getCoins();
        // A zero price is treated as 1 so the division cannot fail. For example, 250 coins at
        // price 30 allow 8, which the remaining star count can cap further.
        if (unitPrice == 0) {
            unitPrice = 1;
        }
        return Math.min(coins / unitPrice, progress.getRemainingStars(itemIds[index]));
    }

    public String getLabel(int index) {
        return GameData.getInstance().getItem(itemIds[index]).getDescription();
    }

    public String getText(int index, int quantity) {
        // Zero quantity buys nothing and returns null, which sends TradeScreen back to the list
        // without a message.
        if (quantity == 0) {
            return null;
        }
        int total = quantity * getOwnedCount(index);
        GameProgress progress = GameProgress.getInstance();
        progress.spendCoins(total);
        progress.incrementStarBy(itemIds[index], quantity);
        return labels[8];
    }
    
    public int getPrice(int index) {
        // TradeScreen uses this as the minimum quantity, so the popup starts at 0.
        return 0;
    }

    public String[] getEntries(int index) {
        ItemInfo item = GameData.getInstance().getItem(itemIds[index]);
        // Rows reuse the shared slots array, so a caller must read it before the next getEntries
        // or getLines call.
        slots[0] = (item.getName());
        slots[1] = String.valueOf(item.getPrice());
        return slots;
    }

    private final int getStock(int index) {
        return GameProgress.getInstance().getStars(itemIds[index]);
    }

    public String[] getLines(int index, int quantity) {
        // Builds three popup lines: current stars, total cost and the quantity. For example,
        // quantity 3 at price 20 gives a total of 60. The quantity is wrapped in one of two label
        // pairs that alternate by blink phase, and each buffer becomes a string before the next is
        // requested.
        StringBuffer buffer = GameUiUtil.getTextBuffer();
        buffer.append(labels[0]);
        buffer.append(getStock(index));
        slots[0] = buffer.toString();
        StringBuffer totalBuffer = GameUiUtil.getTextBuffer();
        int total = quantity * getOwnedCount(index);
        totalBuffer.append(labels[1]);
        totalBuffer.append(total);
        slots[1] = totalBuffer.toString();
        StringBuffer stateBuffer = GameUiUtil.getTextBuffer();
        stateBuffer.append(labels[2]);
        if (GameUiUtil.isBlinkPhase(spacing)) {
            stateBuffer.append(labels[4]);
            stateBuffer.append(quantity);
            stateBuffer.append(labels[5]);
        } else {
            stateBuffer.append(labels[6]);
            stateBuffer.append(quantity);
            stateBuffer.append(labels[7]);
        }
        slots[2] = stateBuffer.toString();
        return slots;
    }

    public void reset() {
        GameData data = GameData.getInstance();
        // Scratch array as large as the whole item table. Priced ids are packed to the front, then
        // copied into an exactly sized itemIds. If ids 3, 7 and 12 are priced, itemIds becomes {3,
        // 7, 12}.
        int[] indices = new int[GameData.getInstance().getItems().size()];
        itemCount = 0;
        for (int i = 0; i < 130; i++) {// 0x82
            ItemInfo item = data.getItem(i);
            if (item != null && item.getPrice() != 0) {
                indices[itemCount++] = i;
            }
        }
        itemIds = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            itemIds[i] = indices[i];
        }
    }

    private int[] itemIds;
    private int itemCount;
}
