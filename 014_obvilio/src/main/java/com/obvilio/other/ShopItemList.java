/*
 * Lists every database item with a nonzero cost for a shop-style ItemSource view. reload() builds
 * the itemIds array that all the other methods index, so it must run before them. Each accessor
 * maps a list position to an item id and asks GameDatabase for that record. priceAt and detailAt
 * also read and change the player's money and holdings through GameData.
 */
package com.obvilio.other;

import com.obvilio.db.GameDatabase;
import com.obvilio.db.ItemRecord;
import com.obvilio.game.GameConfig;
import com.obvilio.game.GameData;
import com.obvilio.util.GraphicsUtil;

public class ShopItemList extends ItemSource {
    private int[] itemIds;
    private int itemCount;

    /**
     * Cost of the record at a list position, shared by the quantity cap, the purchase and the page
     * text.
     */
    private final int recordValue(int index) {
        return (GameDatabase.getInstance().getItemRecord(itemIds[index]).getCost());
    }

    @Override
    public int size() {
        return itemIds.length;
    }

    @Override
    public String nameAt(int index) {
        return (GameDatabase.getInstance().getItemRecord(itemIds[index])
                .getDescription());
    }

    /**
     * Shop rows show no stock count, so every position reports zero.
     */
    @Override
    public int countAt(int index) {
        return 0;
    }

    /**
     * Returns the largest quantity the player can take, not a unit price: money divided by unit
     * cost, capped so holdings stay at 99. Example: 250 money, cost 30 and 95 owned give min(8, 4)
     * = 4.
     */
    @Override
    public int priceAt(int index) {
        int unit = recordValue(index);
        GameData game = GameData.getInstance();
        int availableMoney = game.getMoney();
        // A zero cost is treated as 1 so the division cannot throw.
        if (unit == 0) {
            unit = 1;
        }
        return Math.min(availableMoney / unit, 99 - game.getOwnedCount(itemIds[index]));
    }

    @Override
    public String detailAt(int index, int amount) {
        // A zero amount buys nothing and yields null instead of the confirmation message.
        if (amount == 0) {
            return null;
        }
        // Money is spent before the items are added, and no balance check happens here; the
        // quantity bound comes from priceAt.
        int totalCost = amount * recordValue(index);
        GameData game = GameData.getInstance();
        game.spendMoney(totalCost);
        game.addItems(itemIds[index], amount);
        return GameConfig.messages[8];
    }

    @Override
    public String[] fieldsAt(int index) {
        // Fills the shared labels array with name and cost and returns it, so each call overwrites
        // the previous result.
        ItemRecord record = GameDatabase.getInstance().getItemRecord(itemIds[index]);
        labels[0] = record.getName();
        labels[1] = String.valueOf(record.getCost());
        return labels;
    }

    @Override
    public String[] pageAt(int index, int amount) {
        StringBuffer buffer = GraphicsUtil.getTextBuffer();
        int totalCost = amount * recordValue(index);
        buffer.append(GameConfig.messages[1]);
        buffer.append(totalCost);
        labels[0] = buffer.toString();
        buffer = GraphicsUtil.getTextBuffer();
        buffer.append(GameConfig.messages[2]);
        labels[1] = buffer.toString();
        buffer = GraphicsUtil.getTextBuffer();
        buffer.append(amount);
        labels[2] = buffer.toString();
        return labels;
    }

    @Override
    public void reload() {
        GameDatabase db = GameDatabase.getInstance();
        // Sized to the full item count as an upper bound on matches; ids run from 0 through
        // getMaxId inclusive, and missing ids and cost-zero items are skipped.
        int[] tempIds = new int[GameDatabase.getInstance().getItems().size()];
        itemCount = 0;
        for (int i = 0; i <= db.getMaxId(); i++) {
            ItemRecord record = db.getItemRecord(i);
            if (record == null) {
                continue;
            } else if (record.getCost() == 0) {
                continue;
            } else {
                tempIds[itemCount++] = i;
            }
        }
        // Trimmed to the matches found, so size() is exactly the number of listed items.
        itemIds = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            itemIds[i] = tempIds[i];
        }

    }
}
