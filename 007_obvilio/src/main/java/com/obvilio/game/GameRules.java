package com.obvilio.game;

import com.obvilio.util.GameUtil;

/**
 * The battle and growth rules: chances out of 100, damage and price formulas, the enemy ids chosen
 * for the next battle and the battle positions.
 */
public class GameRules {
    /**
     * Turns a status lasts, by status index.
     */
    public static int[] damageTable = { 3, 3, 3, 3, 3, 3 };
    /**
     * {x, y, side}: party slots 0 to 2 on the left (they step forward to the right and flee to the
     * left), enemy slots 3 to 5 on the right.
     */
    private static final int[][] positions = { { 60, 130, 0 }, { 40, 180, 1 }, { 60, 230, 2 },
            { 180, 130, 3 }, { 200, 180, 4 }, { 180, 230, 5 } };
    /**
     * Animations a unit can be turned into for a while.
     */
    private static final int[] transformIds = { 27, 28, 29, 34 };
    private static GameRules instance;
    private int[] chosenIds = new int[3];
    private int count;

    private GameRules() {
    }

    public static final GameRules getInstance() {
        if (instance == null) {
            instance = new GameRules();
        }
        return instance;
    }

    public final int getCount() {
        return count;
    }

    public final int getChosenId(int index) {
        return chosenIds[index];
    }

    /**
     * One to three enemies, each a random id from first to last.
     */
    public final void chooseRandomIds(int first, int last) {
        count = GameUtil.randomBelow(3) + 1;
        for (int i = 0; i < count; i++) {
            chosenIds[i] = first + GameUtil.randomBelow(last - first + 1);
        }
    }

    /**
     * Takes the ids of a scripted battle, skipping -1.
     */
    public final void copyChosen(int[] ids) {
        count = 0;
        for (int i = 0; i < ids.length && count < 3; i++) {
            if (ids[i] != -1) {
                chosenIds[count++] = ids[i];
            }
        }
    }

    public final int quarter(int value) {
        return value / 4;
    }

    public final int halve(int value) {
        return value / 2;
    }

    public final int halveAlt(int value) {
        return value >> 1;
    }

    public final int negateTriple(int value) {
        return -3 * value;
    }

    public final int constantEighty() {
        return 80;
    }

    public final int randomActionId() {
        return transformIds[GameUtil.randomBelow(transformIds.length)];
    }

    /**
     * The value give or take a tenth, keeping its sign.
     */
    public final int growWithRandom(int value) {
        return value + GameUtil.randomInt(value / 10 + (value < 0 ? -1 : 1));
    }

    /**
     * A hit chance of 80 is dodged when the roll falls below 20.
     */
    public final boolean rollBelow(int chance) {
        return GameUtil.randomBelow(100) < 100 - chance;
    }

    public final boolean rollUnder(int chance) {
        return GameUtil.randomBelow(100) < chance;
    }

    public final boolean rollUnderNinety() {
        return rollUnder(90);
    }

    public final boolean coinFlipRule() {
        return GameUtil.randomBelow(2) == 0;
    }

    public final boolean checkChance(int chance) {
        return rollUnder(chance);
    }

    /**
     * The portrait frame and experience row of a character kind.
     */
    public final int levelToIdLookup(int kind) {
        return kind;
    }

    public final int[] copyPosition(int slot) {
        int[] p = new int[3];
        System.arraycopy(positions[slot], 0, p, 0, 3);
        return p;
    }

    public final int toTen(int value) {
        return value * 10;
    }

    public final int toTenAlt(int value) {
        return value * 10;
    }

    /**
     * PlayerState negates it into the attack value, which is a change of hp.
     */
    public final int toDouble(int value) {
        return value * 2;
    }
}
