/*
 * Sell page for materials: each row is one [id, quantity] pair from the player's star pairs, so
 * list indices follow that table and reset has nothing to build. The unit sale value is the item's
 * getLimit value, and the sell limit is the whole owned quantity. getText credits coins and
 * removes the materials, while getEntries and getLines fill the shared slots array for display.
 */
package com.obvilio.other;

import com.obvilio.db.GameData;
import com.obvilio.db.ItemInfo;
import com.obvilio.game.GameProgress;
import com.obvilio.util.GameUiUtil;

/**
 * 商店材料出售页
 */
public class ShopMaterialMenu extends TradeScreenBase {

    /** 持有的材料种类数 */
    public int getCount() {
        return GameProgress.getInstance().getStarPairCount();
    }

    /** 材料描述 */
    public String getLabel(int idx) {
        byte id = GameProgress.getInstance().getStarPairs()[idx][0];
        return GameData.getInstance().getItem(id).getDescription();
    }

    public int getPrice(int idx) { return 1; }

    public int getLimit(int idx) {
        return this.getOwnedQuantity(idx);
    }

    private final int getMaterialValue(int idx) {
        byte id = GameProgress.getInstance().getStarPairs()[idx][0];
        return GameData.getInstance().getItem(id).getLimit();
    }

    private final int getOwnedQuantity(int idx) {
        return GameProgress.getInstance().getStarPairs()[idx][1];
    }

    /** 售卖结算：扣去材料数增加现金 */
    public String getText(int idx, int qty) {
        if (qty == 0) {
            return null;
        }
        GameProgress progress = GameProgress.getInstance();
        byte id = progress.getStarPairs()[idx][0];
        // The id and unit value are read through idx before decrementStarBy runs, so both refer to
        // the chosen row even if that call changes the pair table. Example: value 30 and qty 4 add
        // 120 coins.
        progress.addCoins(this.getMaterialValue(idx) * qty);
        progress.decrementStarBy(id, qty);
        return labels[9];
    }

    /** 材料名称与单价 */
    public String[] getEntries(int idx) {
        byte id = GameProgress.getInstance().getStarPairs()[idx][0];
        ItemInfo data = GameData.getInstance().getItem(id);
        slots[0] = data.getName();
        slots[1] = String.valueOf(data.getLimit());
        return slots;
    }

    public String[] getLines(int idx, int qty) {
        StringBuffer buffer = GameUiUtil.getTextBuffer();
        buffer.append(labels[0]);
        buffer.append(this.getOwnedQuantity(idx));
        slots[0] = buffer.toString();
        buffer = GameUiUtil.getTextBuffer();
        int value = qty * this.getMaterialValue(idx);
        buffer.append(labels[1]);
        buffer.append(value);
        slots[1] = buffer.toString();
        buffer = GameUiUtil.getTextBuffer();
        buffer.append(labels[3]);
        // Same blinking quantity line as the buy page, with labels[3] as the sell prefix.
        if (GameUiUtil.isBlinkPhase(spacing)) {
            buffer.append(labels[4]);
            buffer.append(qty);
            buffer.append(labels[5]);
        } else {
            buffer.append(labels[6]);
            buffer.append(qty);
            buffer.append(labels[7]);
        }
        slots[2] = buffer.toString();
        return slots;
    }

    public void reset() {
    }
}
