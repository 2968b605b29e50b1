/*
 * Presents the pets recorded in GameData as a shop list and buys more of them. Each page is a row
 * of getPets, with the item id in column 0 and a second value in column 1, which priceAt returns
 * directly. Rows are read live on every call, so reload has nothing to rebuild.
 */
package com.obvilio.other;

import com.obvilio.db.GameDatabase;
import com.obvilio.db.ItemInfo;
import com.obvilio.game.GameConfig;
import com.obvilio.game.GameData;
import com.obvilio.util.GraphicsUtil;

public class PetShopList extends ItemSource {

    public int size() {
        return GameData.getInstance().getPetCount();
    }

    public String nameAt(int page) {
        byte _id = GameData.getInstance().getPets()[page][0];
        return GameDatabase.getInstance().getItem(_id).getDescription();
    }

    public int countAt(int page) { return 1; }

    public int priceAt(int page) {
        return (currentLevel(page));
    }

    /**
     * Deducts the item's cost times number, adds that many of the pet and returns message 9. A
     * number of 0 returns null without touching gold.
     */
    public String detailAt(int page, int number) {
        if(number == 0)
            return null;

        GameData _gd = GameData.getInstance();
        byte _id = _gd.getPets()[page][0];

        int _p = unitPrice(page);

        _gd.deductGold(_p * number);
        _gd.addPet(_id, number);

        return GameConfig.messages[9];
    }

    private final int unitPrice(int page) {
        byte _id= GameData.getInstance().getPets()[page][0];
        return GameDatabase.getInstance().getItem(_id).getCost();
    }

    private final int currentLevel(int page) {
        return (GameData.getInstance().getPets()[page][1]);
    }

    public String[] fieldsAt(int page) {
        ItemInfo _p;
        byte _id= GameData.getInstance().getPets()[page][0];
        _p = GameDatabase.getInstance().getItem(_id);
        labels[0] = _p.getName();
        labels[1] = String.valueOf(_p.getCost());
        return labels;
    }

    /**
     * Shows the total cost (number times getCost) after message 1, then message 3, then the count,
     * all in labels.
     */
    public String[] pageAt(int page, int number) {
        StringBuffer s = GraphicsUtil.getTextBuffer();
        int gold = number * unitPrice(page);
        s.append(GameConfig.messages[1]);
        s.append(gold);
        labels[0] = s.toString();

        s = GraphicsUtil.getTextBuffer();
        s.append(GameConfig.messages[3]);
        labels[1] = s.toString();

        s = GraphicsUtil.getTextBuffer();
        s.append(number);
        labels[2] = s.toString();
        return labels;
    }

    public void reload() {}
}
