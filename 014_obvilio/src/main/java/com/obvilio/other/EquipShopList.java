/*
 * Lists the shop's buyable items and carries out purchases against the GameData singleton. reload
 * fills itemIds, which every per-page method indexes, so it must run before them. fieldsAt and
 * pageAt fill the inherited labels array for display, and detailAt charges gold and adds the
 * items.
 */
package com.obvilio.other;

import com.obvilio.db.GameDatabase;
import com.obvilio.db.ItemInfo;
import com.obvilio.game.GameConfig;
import com.obvilio.game.GameData;
import com.obvilio.util.GraphicsUtil;

public class EquipShopList extends ItemSource {
    private int[] itemIds;
    private int itemCount;

    public int size() {
        return itemIds.length;
    }

    public String nameAt(int page) {
        return GameDatabase.getInstance().getItem(itemIds[page]).getDescription();
    }

    private final int itemPrice(int page) {
        return GameDatabase.getInstance().getItem(itemIds[page]).getPrice();
    }

    public int countAt(int page) { return 0; }

    /**
     * Returns a buyable count, not a price: gold divided by the unit price (a price of 0 counts as
     * 1), capped so that owned plus reserved stays within 99. Example: 250 gold at price 60 gives
     * 4, but with 97 owned the cap of 2 wins.
     */
    public int priceAt(int page) {
        int _cost = itemPrice(page);
        GameData _gd = GameData.getInstance();
        int _gold = _gd.getGold();
        int _i = 0;
        if(_cost == 0) _cost = 1;
        _i = _gold / _cost;
        int _quota = 99 - _gd.getOwned(itemIds[page]) - _gd.getReserved(itemIds[page]);
        if(_quota < 1) _quota = 0;
        return Math.min(_i, _quota);
    }

    public String detailAt(int page, int number) {
        if(number == 0)
            return null;

        int _p = number * itemPrice(page);
        GameData _gd = GameData.getInstance();
        _gd.payGold(_p);
        _gd.addItem(itemIds[page], number);
        return GameConfig.messages[8];
    }

    public String[] fieldsAt(int page) {
        ItemInfo _item;
        _item = GameDatabase.getInstance().getItem(itemIds[page]);
        labels[0] = _item.getName();
        labels[1] = String.valueOf(_item.getPrice());
        return labels;
    }

    public String[] pageAt(int page, int number) {
        StringBuffer s = GraphicsUtil.getTextBuffer();
        int _gold = number * itemPrice(page);
        s.append(GameConfig.messages[1]);
        s.append(_gold);
        labels[0] = s.toString();

        s = GraphicsUtil.getTextBuffer();
        s.append(GameConfig.messages[2]);
        labels[1] = s.toString();

        s = GraphicsUtil.getTextBuffer();
        s.append(number);
        labels[2] = s.toString();
        return labels;
    }

    public void reload() {
        GameDatabase _db = GameDatabase.getInstance();
        int[] _ids = new int[GameDatabase.getInstance().getItemList().size()];
        itemCount = 0;
        // Scans every id up to getMaxId and keeps priced items whose type isSelectable rejects.
        // Matches are packed at the front of _ids, then copied into an exact-length array.
        for(int i = 0; i <= _db.getMaxId(); i++) {
            ItemInfo _p = _db.getItem(i);
            if(_p == null || _p.getPrice() == 0 || isSelectable(_p.getType())) continue;
            _ids[itemCount++] = i;
        }
        itemIds = new int[itemCount];
        for(int i = 0; i < itemCount; i++)
            itemIds[i] = _ids[i];
    }
}
