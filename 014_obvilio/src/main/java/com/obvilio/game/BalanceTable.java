/*
 * Holds fixed balance constants and the picked unit ids for a battle behind one lazily created
 * shared instance. The scale methods multiply a value by an entry of a small factor table. The
 * roll methods compare a GraphicsUtil.randomInt(100, true) draw with a threshold. The static kind
 * tests sort integer kinds into classes, and selectLayout returns a spawn row {x, y, order} for a
 * side and slot. setPicked must run before loadDataForIndex, which turns a picked slot into a
 * GameRecord through the GameDatabase.
 */
package com.obvilio.game;

import com.obvilio.db.GameRecord;
import com.obvilio.util.GraphicsUtil;

public class BalanceTable {
    private static BalanceTable instance;
    /**
     * The five factor tables have two entries, so their scale methods accept index 0 or 1 only;
     * the chance, drop, reward and penalty tables have three.
     */
    private static final int[] statFactorA = new int[]{12, 8};
    private static final int[] statFactorB = new int[]{23, 18};
    private static final int[] statFactorC = new int[]{9, 10};
    private static final int[] statFactorD = new int[]{120, 150};
    private static final int[] statFactorE = new int[]{25, 20};
    private static final int[] chanceTable = new int[]{95, 80, 90};
    private static final int[] dropTable = new int[]{5, 3, 5};
    private static final int[] rewardTable = new int[]{3, 0, 0};
    private static final int[] penaltyTable = new int[]{2, 0, 0};

    /**
     * Shared output of buildStatsA and buildStatsB: each call overwrites it, so a caller that
     * keeps a position must copy it before the next build.
     */
    private int[] resultBuffer = new int[3];
    private int pickedCount;
    private int[] pickedIds = new int[3];

    public static final int[][] growthTable = new int[][]{{10, 17, 19, 18, 16, 13, 10, 11, 12, 10, 15, 22}, {10, 13, 15, 14, 12, 17, 10, 10, 11, 10, 16, 0}, {0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0}, {0, 0, 0, 0, 0, 1, 0, 0, 2, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 0, 0}, {1, 1, 0, 1, 1, 3, 1, 1, 2, 1, 1, 1}};


    public static final BalanceTable getInstance() {
        if (instance == null) {
            instance = new BalanceTable();
        }
        return instance;
    }

    private BalanceTable() {
    }

    public final int scaleByFactorA(int index, int value) {
        return value * statFactorA[index];
    }

    public final int scaleByFactorB(int index, int value) {
        // Factor B is in tenths, with integer truncation: scaleByFactorB(0, 50) = 50 * 23 / 10 =
        // 115.
        return value * statFactorB[index] / 10;
    }

    public final int scaleByFactorC(int index, int value) {
        return value * statFactorC[index];
    }

    public final int scaleByFactorD(int index, int value) {
        // Factor D is a percentage: scaleByFactorD(1, 40) = 150 * 40 / 100 = 60. The product is
        // formed before dividing, so very large values overflow int.
        return statFactorD[index] * value / 100;
    }

    public final int scaleByFactorE(int index, int value) {
        return value * statFactorE[index] / 10;
    }

    public final int getChance(int index) {
        return chanceTable[index];
    }

    public final int getChanceComplement(int index) {
        return 100 - chanceTable[index];
    }

    public final int getDrop(int index) {
        return dropTable[index];
    }

    public final int getReward(int index) {
        return rewardTable[index];
    }

    public final int getPenalty(int index) {
        return penaltyTable[index];
    }

    public final boolean rollBelow(int threshold, boolean flag) {
        int roll = GraphicsUtil.randomInt(100, true);
        // True when the draw is greater than threshold; rollAbove and rollUnder below are true
        // only when it is less, and a draw equal to threshold gives false in all three.
        return roll > threshold;
    }

    public final boolean rollAbove(int threshold, boolean flag) {
        int roll = GraphicsUtil.randomInt(100, true);
        return roll < threshold;
    }

    public final boolean rollUnder(int threshold, boolean flag) {
        int roll = GraphicsUtil.randomInt(100, true);
        return roll < threshold;
    }

    public final boolean noneRolled(int[] kinds) {
        for (int index = 0; index < kinds.length; ++index) {
            // An empty array holds no special kind, so the result is true.
            if (isSpecialKind(kinds[index])) {
                return false;
            }
        }

        return true;
    }

    public static final boolean isSpecialKind(int kind) {
        return kind > 65 && kind < 73;
    }

    public final int scaleByOneAndHalf(int value) {
        return value * 150 / 100;
    }

    public final int[] buildStatsA(int slot, int mode) {
        int[] layout = selectLayout(true, slot, mode);
        System.arraycopy(layout, 0, this.resultBuffer, 0, this.resultBuffer.length);
        return this.resultBuffer;
    }

    public final int[] buildStatsB(int slot, int mode) {
        int[] layout = selectLayout(false, slot, mode);
        System.arraycopy(layout, 0, this.resultBuffer, 0, this.resultBuffer.length);
        return this.resultBuffer;
    }

    // each row is {x, y, order}
    public final int[] selectLayout(boolean playerSide, int slot, int mode) {
        int spareX = 0;
        int spareY = 0;
        // The player side starts from base (132, 140) and the other side from (33, 90);
        // layoutDefault and layoutAlt add fixed offsets to that base, layoutFixed ignores it.
        int baseX = playerSide ? 132 : 33;
        int baseY = playerSide ? 140 : 90;
        int[][] layout;
        if (playerSide) {
            if (mode == 3) {
                layout = layoutFixed(baseX, baseY);
            } else {
                // layoutAlt has only two rows, so on this path slot must be 0 or 1; the other
                // layouts accept 0 to 2.
                layout = layoutAlt(baseX, baseY);
            }
        } else {
            layout = layoutDefault(baseX, baseY);
        }

        return layout[slot];
    }


    public int[][] layoutDefault(int x, int y) {
        // With base (33, 90) the rows are {33, 90, 2}, {77, 80, 1} and {22, 120, 0}.
        return new int[][]{{x, y, 2}, {x + 44, y - 10, 1}, {x - 11, y + 30, 0}};
    }

    public int[][] layoutAlt(int x, int y) {
        return new int[][]{{x - 11, y + 20, 0}, {x + 22, y, 1}};
    }

    public int[][] layoutFixed(int x, int y) {
        return new int[][]{{143, 160, 2}, {154, 130, 1}, {121, 170, 0}};
    }

    public final GameRecord loadDataForIndex(int index) {
        int id = this.pickedIds[index];
        return com.obvilio.db.GameDatabase.getInstance().loadRecord(id);
    }

    public final void setPicked(int[] ids) {
        int length = ids.length;
        // Ids equal to -1 are skipped and the rest packed from slot 0: {7, -1, 9} gives pickedIds
        // 7, 9 and count 2. pickedIds holds three ids, so at most three can be kept.
        this.pickedCount = 0;

        for (int index = 0; index < length; ++index) {
            if (ids[index] != -1) {
                this.pickedIds[this.pickedCount++] = ids[index];
            }
        }

    }

    public final int getPickedCount() {
        return this.pickedCount;
    }

    public static final int classifyKind(int kind) {
        // Kinds 1 and below are returned unchanged; above 1, 66 to 72 give 5, 57 gives 3, 51 and
        // 52 give 4, and any other kind gives 2.
        if (kind > 1) {
            if (isSpecialKind(kind)) {
                return 5;
            } else if (isSingleKind(kind)) {
                return 3;
            } else {
                return isRangeKind(kind) ? 4 : 2;
            }
        } else {
            return kind;
        }
    }

    public static final boolean isNotBasic(int kind) {
        switch (kind) {
            case 66:
                return false;
            default:
                return true;
        }
    }

    public static final boolean isRangeKind(int kind) {
        switch (kind) {
            case 51:
            case 52:
                return true;
            default:
                return false;
        }
    }

    public static final boolean isSingleKind(int kind) {
        switch (kind) {
            case 57:
                return true;
            default:
                return false;
        }
    }

}
