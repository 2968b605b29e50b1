package com.obvilio.db;

/**
 * An enemy: a row of table 3 of GameDatabase. Values: 0 status code, 1 kind, 2 max HP, 3 attack,
 * 4 defense, 5 knockback, 6 dodge chance, 7 gold it yields, 8 experience it yields, 9 level it is met in, 10 draw offset; lists: 0 combo ids,
 * 1 combo chances, 2 skills.
 */
public class GameRecord extends ItemInfo {
    public int getStatusCode() { return value(0); }
    public int getKind() { return value(1); }
    public int getMaxHp() { return value(2); }
    public int getAttackPower() { return value(3); }
    public int getDefense() { return value(4); }
    public int getKnockback() { return value(5); }
    public int getDodgeChance() { return value(6); }
    public int getRecoverValue() { return value(7); }
    public int getExtraStat() { return value(8); }
    public int getLevel() { return value(9); }
    public int getDrawOffset() { return value(10); }

    /** The animation set of its kind. */
    public com.obvilio.engine.EngineContext getSprite() { return com.obvilio.engine.EngineContext.get(getKind()); }

    public int[] getComboIds() { return list(0); }
    public int[] getComboChances() { return list(1); }
    public int[] getSkillList() { return list(2); }
}
