/*
 * Presents the units recorded in GameData as a shop list, looking each one up through getRecord
 * rather than getItem. A page is a row of getUnits: column 0 is the record id and column 1 the
 * value priceAt returns. Rows are fetched afresh on each call, so reload stays empty and size
 * follows getUnitCount.
 */
package com.obvilio.other;

import com.obvilio.db.GameDatabase;
import com.obvilio.db.ItemRecord;
import com.obvilio.game.GameConfig;
import com.obvilio.game.GameData;
import com.obvilio.util.GraphicsUtil;

public class SkillShopList extends ItemSource {

    public int size() {
        return GameData.getInstance().getUnitCount();
    }

    public String nameAt(int page) {
        byte _id= GameData.getInstance().getUnits()[page][0];
        return GameDatabase.getInstance().getRecord(_id).getDescription();
    }

    public int countAt(int page) { return 1; }

    public int priceAt(int page) {
        return (currentLevel(page));
    }

    private final int unitPrice(int page) {
        byte _id= GameData.getInstance().getUnits()[page][0];
        return GameDatabase.getInstance().getRecord(_id).getCost();
    }

    private final int currentLevel(int page) {
        return (GameData.getInstance().getUnits()[page][1]);
    }

    /**
     * Charges getCost times number with deductGold, then adds that many units and returns message
     * 9. A number of 0 returns null before any state changes.
     */
    public String detailAt(int page, int number) {
        if(number == 0)
            return null;

        GameData _gd = GameData.getInstance();
        byte _id= _gd.getUnits()[page][0];

        int _p = unitPrice(page);

        _gd.deductGold(_p * number);
        _gd.addUnit(_id, number);

        return GameConfig.messages[9];
    }

    /**
     * Writes the name and cost into the inherited labels array and returns it; the next call
     * reuses the same array.
     */
    public String[] fieldsAt(int page) {
        ItemRecord _p;
        byte _id= GameData.getInstance().getUnits()[page][0];
        _p = GameDatabase.getInstance().getRecord(_id);
        labels[0] = _p.getName();
        labels[1] = String.valueOf(_p.getCost());
        return labels;
    }

    public String[] pageAt(int page, int number) {
        StringBuffer s = GraphicsUtil.getTextBuffer();
        int _gold = number * unitPrice(page);
        s.append(GameConfig.messages[1]);
        s.append(_gold);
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
