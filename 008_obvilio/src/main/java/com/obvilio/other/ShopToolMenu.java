/*
 * Sell page for buff items: each row is one [id, quantity] pair from the player's level pairs, so
 * list indices follow that table and reset has nothing to build. The unit sale value is the buff's
 * getCooldown value, and the sell limit is the owned quantity. getText pays out and removes the
 * items, while getEntries and getLines fill the shared slots array for display.
 */
package com.obvilio.other;

import com.obvilio.db.BuffInfo;
import com.obvilio.db.GameData;
import com.obvilio.game.GameProgress;
import com.obvilio.util.GameUiUtil;

/**
 * 商店道具出售页
 */
public class ShopToolMenu extends TradeScreenBase {

    /** 持有的道具种类数 */
    public int getCount() {
        return GameProgress.getInstance().getLevelPairCount();
    }

    /** 道具描述 */
    public String getLabel(int idx) {
        byte id = GameProgress.getInstance().getLevelPairs()[idx][0];
        return GameData.getInstance().getBuff(id).getDescription();
    }

    public int getPrice(int idx) { return 1; }

    public int getLimit(int idx) {
        return this.getOwnedQuantity(idx);
    }

    /** 售卖结算：扣去道具数增加现金 */
    public String getText(int idx, int qty) {
        if (qty == 0) {
            return null;
        }
        GameProgress progress = GameProgress.getInstance();
        byte id = progress.getLevelPairs()[idx][0];
        // Coins are credited from the unit value read through idx before decrementLevelBy runs, so
        // both reads use the chosen row. Example: value 15 and qty 3 add 45 coins.
        progress.addCoins(this.getToolValue(idx) * qty);
        progress.decrementLevelBy(id, qty);
        return labels[9];
    }

    private final int getToolValue(int idx) {
        byte id = GameProgress.getInstance().getLevelPairs()[idx][0];
        return GameData.getInstance().getBuff(id).getCooldown();
    }

    private final int getOwnedQuantity(int idx) {
        return GameProgress.getInstance().getLevelPairs()[idx][1];
    }

    /** 道具名称与单价 */
    public String[] getEntries(int idx) {
        byte id = GameProgress.getInstance().getLevelPairs()[idx][0];
        BuffInfo data = GameData.getInstance().getBuff(id);
        slots[0] = data.getName();
        // Returns the shared slots array; its contents change on the next getEntries or getLines
        // call.
        slots[1] = String.valueOf(data.getCooldown());
        return slots;
    }

    public String[] getLines(int idx, int qty) {
        StringBuffer buffer = GameUiUtil.getTextBuffer();
        buffer.append(labels[0]);
        buffer.append(this.getOwnedQuantity(idx));
        slots[0] = buffer.toString();
        buffer = GameUiUtil.getTextBuffer();
        int value = qty * this.getToolValue(idx);
        buffer.append(labels[1]);
        buffer.append(value);
        slots[1] = buffer.toString();
        buffer = GameUiUtil.getTextBuffer();
        buffer.append(labels[3]);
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
