/*
 * Loads drop tables from a binary resource and rolls item drops from them. getInstance creates an
 * instance on first call and runs load, which fills dropRows with three signed bytes per row: a
 * drop value, a roll weight and a tier. hasDrop, rollDrops and rollDropList take the table index
 * from schedule, or from getDropTableIndex(actorKind) when schedule is -1; that lookup also reads
 * GameMain.levelIndex. The roll methods group consecutive rows of equal tier into sections and
 * pick at most one row per section from a ResourceReader.nextBounded(100) roll. getLevelLength,
 * getSpawnLimit and getGapSize are fixed per-type lookups that give 0 for types they do not list.
 */
package com.obvilio.game;

import com.obvilio.util.ResourceReader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DropTable {

    /**
     * Indexed [table][row][column]. Column 0 is the value handed back as a drop, column 1 the roll
     * weight, and column 2 the tier that the level arguments are compared against.
     */
    private int dropRows[][][];
    private static DropTable instance;

    /**
     * The first call builds and loads the instance. Later calls return that same object, even if
     * loading stopped part way.
     */
    public static final DropTable getInstance() {
        if (instance == null) {
            instance = new DropTable();
            instance.load();
        }
        return instance;
    }

    private void load() {
        InputStream i = ResourceReader.openEntry("/res/drop.bin", 0);
        DataInputStream dis = new DataInputStream(i);
        try {
            // Every field is a single signed byte, so every count and stored value lies in
            // -128..127.
            byte tableCount = dis.readByte();
            dropRows = new int[tableCount][][];
            for (int t = 0; t < tableCount; t++) {
                byte col0 = dis.readByte();
                byte col1 = dis.readByte();
                // col1 is the row count of this table, and each row takes three more bytes.
                dropRows[t] = new int[col1][3];
                for (int r = 0; r < col1; r++) {
                    dropRows[t][r][0] = dis.readByte();
                    dropRows[t][r][1] = dis.readByte();
                    dropRows[t][r][2] = dis.readByte();
                }
            }
        } catch (Exception e) {
            // A short or broken file is only printed. Tables read before the failure stay filled,
            // and later entries of dropRows stay null.
            e.printStackTrace();
        }
        // The close runs in its own try, so the stream is closed even after a read failure.
        try {
            i.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when any row of the chosen table has a tier between levelLoops and coins inclusive. For
     * example, tiers {0,2,5} with levelLoops 1 and coins 3 give true through the tier-2 row.
     */
    public final boolean hasDrop(int actorKind, int levelLoops, int coins, int schedule) {
        int rowTable = 0;
        if (schedule == -1) {
            rowTable = getDropTableIndex(actorKind);
        } else {
            rowTable = schedule;
        }
        for (int i = 0; i < dropRows[rowTable].length; i++) {
            if (dropRows[rowTable][i][2] >= levelLoops && dropRows[rowTable][i][2] <= coins) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rolls one pick per tier group, for tiers from levelLoops up to coins. Rows must be sorted by
     * ascending tier, because the scan stops at the first row whose tier exceeds coins. A group
     * whose weights add up to no more than the roll yields nothing, and its slot stays 0 at the
     * end of the result.
     */
    public final int[] rollDrops(int actorKind, int levelLoops, int coins, int schedule) {
        int rowTable = 0;
        if (schedule == -1) {
            rowTable = getDropTableIndex(actorKind);
        } else {
            rowTable = schedule;
        }
        int length = dropRows[rowTable].length;
        int dropCount = 0;
        int mark = 0;
        int previousProb = 0;
        int bossDrops = 0;
        int bossDropsCount = dropRows[rowTable].length;
        // Holds the start row of each group plus one end marker, so at most nine groups fit.
        int[] indexStart = new int[10];
        for (int i = 0; i < length; i++) {
            if (levelLoops <= dropRows[rowTable][i][2]) {
                if (coins < dropRows[rowTable][i][2]) {
                    bossDropsCount = i;
                    break;
                }
                // A new group starts whenever the tier changes. A tier-0 run writes its start but
                // does not advance mark, so the next nonzero group overwrites that start.
                if (previousProb != dropRows[rowTable][i][2]) {
                    previousProb = dropRows[rowTable][i][2];
                    indexStart[mark] = i;
                    if (previousProb != 0) {
                        mark++;
                    }
                }
            }
        }
        // The closing marker is the row where the scan stopped, or the table length. Example:
        // tiers {1,1,2} with levelLoops 1 and coins 2 give indexStart {0,2,3} and two sections,
        // rows 0-1 and row 2.
        indexStart[mark] = bossDropsCount;
        int[] result = new int[mark];
        int[][][] sections = new int[mark][][];
        for (int i = 0; i < sections.length; i++) {
            int sectionLength = 0;
            sectionLength = indexStart[i + 1] - indexStart[i];
            sections[i] = new int[sectionLength][];
            for (int n = 0; n < sections[i].length; n++) {
                sections[i][n] = dropRows[rowTable][indexStart[i] + n];
            }
        }
        int prob = 0;
        // Each section gets its own roll, and its rows take consecutive bands [prob, prob+weight).
        // With weights 30 and 70, a roll of 45 misses row 0 (45 ≥ 30), then lands in row 1's band
        // [30,100).
        for (int i = 0; i < sections.length; i++) {
            prob = 0;
            int randomProb = ResourceReader.nextBounded(100);
            for (int n = 0; n < sections[i].length; n++) {
                if (n == 0) {
                    if (randomProb < (prob + sections[i][n][1])) {
                        result[dropCount++] = sections[i][n][0];
                        break;
                    }
                } else if (prob <= randomProb && randomProb < (prob + sections[i][n][1])) {
                    result[dropCount++] = sections[i][n][0];
                    break;
                }
                prob += sections[i][n][1];
            }
        }
        System.out.println(0);
        return result;
    }

    /**
     * Returns the guaranteed tier-0 drops, followed by one rolled pick per nonzero tier group up
     * to levelLoops; a levelLoops of 0 is raised to 1. Guaranteed values are written at their own
     * row index, so tier-0 rows must come first in the table. A tier-0 row whose index reaches the
     * result length stops the fill with a console message.
     */
    public final int[] rollDropList(int actorKind, int levelLoops, int schedule) {
        if (levelLoops == 0) {
            levelLoops = 1;
        }
        int rowTable = 0;
        if (schedule == -1) {
            rowTable = getDropTableIndex(actorKind);
        } else {
            rowTable = schedule;
        }
        int length = dropRows[rowTable].length;
        int dropCount = 0;
        int mark = 0;
        int previousProb = 0;
        int sureDropCount = 0;
        int dropsCount = dropRows[rowTable].length;
        int[] indexStart = new int[10];
        for (int i = 0; i < length; i++) {
            // Only tier-0 rows met before the scan stops are counted.
            if (dropRows[rowTable][i][2] == 0) {
                sureDropCount++;
            }
            // Unlike rollDrops, there is no lower bound here: every group with tier ≤ levelLoops
            // is rolled.
            if (levelLoops < dropRows[rowTable][i][2]) {
                dropsCount = i;
                break;
            }
            if (previousProb != dropRows[rowTable][i][2]) {
                previousProb = dropRows[rowTable][i][2];
                indexStart[mark] = i;
                if (previousProb != 0) {
                    mark++;
                }
            }
        }
        indexStart[mark] = dropsCount;
        int[] result = new int[mark];
        int[][][] sections = new int[mark][][];
        for (int i = 0; i < sections.length; i++) {
            int sectionLength = 0;
            sectionLength = indexStart[i + 1] - indexStart[i];
            sections[i] = new int[sectionLength][];
            for (int n = 0; n < sections[i].length; n++) {
                sections[i][n] = dropRows[rowTable][indexStart[i] + n];
            }
        }
        int prob = 0;
        for (int i = 0; i < sections.length; i++) {
            prob = 0;
            int randomProb = ResourceReader.nextBounded(100);
            for (int n = 0; n < sections[i].length; n++) {
                if (n == 10) {
                    if (randomProb < (prob + sections[i][n][1])) {
                        result[dropCount++] = sections[i][n][0];
                        break;
                    }
                } else if (prob <= randomProb && randomProb < (prob + sections[i][n][1])) {
                    result[dropCount++] = sections[i][n][0];
                    break;
                }
                prob += sections[i][n][1];
            }
        }
        // Layout: sureDropCount guaranteed slots first, then the rolled slots copied behind them.
        int[] x = new int[sureDropCount + mark];
        System.arraycopy(result, 0, x, sureDropCount, mark);
        for (int i = 0; i < length; i++) {
            if (dropRows[rowTable][i][2] == 0) {
                if (i >= x.length) {
                    System.out.println("第" + schedule + "个掉落列表错了！");
                    break;
                }
                // A drop value of -1 stores its weight column as 65536 | weight. For example,
                // weight 25 gives 65561, which keeps the amount in the low 16 bits.
                if (dropRows[rowTable][i][0] == -1) {
                    x[i] = 65536 | dropRows[rowTable][i][1];
                } else if (dropRows[rowTable][i][0] == -3) {
                    int rand = ResourceReader.nextBounded(100);
                    if (rand < 15) {
                        x[i] = 65536 | dropRows[rowTable][i][1];
                    } else {
                        x[i] = -2;
                    }
                } else {
                    x[i] = dropRows[rowTable][i][0];
                }
            }
        }
        return x;
    }

    /**
     * Maps an actor kind to a table index. Kinds 32, 33, 36 and 40 also depend on
     * GameMain.levelIndex, so the result can differ between levels. Example: kind 40 gives 10 on
     * level 3 but 8 on level 5, and unlisted kinds give 0.
     */
    private int getDropTableIndex(int actorKind) {
        switch (actorKind) {
            case 37: {
                return 23;
            }
            case 32: {
                switch (GameMain.levelIndex) {
                    // Level 2 falls through to the level 3 case, so it also gets table 4.
                    case 2: {
                    }
                    case 3: {
                        return 4;
                    }

                    case 13: {
                        return 4;
                    }

                    case 18: {
                        return 4;
                    }
                    case 19: {
                        return 4;
                    }

                    default: {
                        return 12;
                    }
                }
            }
            case 47: {
                return 14;
            }
            case 48: {
                return 6;
            }
            case 40: {
                switch (GameMain.levelIndex) {
                    case 1:
                    case 2:
                    case 3:
                    case 13: {
                        return 10;
                    }
                    case 18:
                    case 19: {
                        return 10;
                    }
                    default: {
                        return 8;
                    }
                }
            }

            case 30: {
                return 1;
            }

            case 38: {
                return 19;
            }

            case 39: {
                return 22;
            }
            case 44: {
                return 17;
            }
            case 33: {
                switch (GameMain.levelIndex) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 13: {
                        return 0;
                    }
                    case 18:
                    case 19: {
                        return 0;
                    }
                    default: {
                        return 7;
                    }
                }
            }

            case 45: {
                return 18;
            }

            case 36: {
                switch (GameMain.levelIndex) {
                    case 2:
                    case 3: {
                        return 5;
                    }
                    default: {
                        return 24;
                    }
                }
            }

            case 21: {
                return 20;
            }

            case 22: {
                return 21;
            }
            case 31: {
                return 16;
            }
            case 34: {
                return 15;
            }
            case 35: {
                return 11;
            }
            case 41: {
                return 9;
            }
            case 49: {
                return 14;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Gives a fixed value per type. Only type 48 varies, giving 90 on level 2 and 360 otherwise;
     * unlisted types, and most listed ones, give 0.
     */
    public final int getLevelLength(int levelType) {
        switch (levelType) {
            case 21: {
                return 250;
            }
            case 22: {
                return 423;
            }
            case 39: {
                return 830;
            }
            case 30: {
                return 556;
            }
            case 38: {
                return 421;
            }
            case 36: {
                return 0;
            }

            case 32: {
                return 0;
            }

            case 40: {
                return 0;
            }
            case 33: {
                return 0;
            }
            case 45: {
                return 0;
            }
            case 44: {
                return 0;
            }
            case 35: {
                return 0;
            }
            case 47: {
                return 0;
            }
            case 34: {
                return 0;
            }
            case 31: {
                return 0;
            }
            case 41: {
                return 0;
            }
            case 49: {
                return 0;
            }
            case 37: {
                return 0;
            }
            case 48: {
                if (GameMain.levelIndex == 2) {
                    return 90;
                } else {
                    return 360;
                }
            }
        }
        return 0;
    }

    /**
     * Nonzero only for types 41, 32, 40 and 33.
     */
    public final int getSpawnLimit(int levelType) {
        switch (levelType) {
            case 41: {
                return 25;
            }
            case 32: {
                return 20;
            }
            case 40: {
                return 15;
            }
            case 33: {
                return 5;
            }
        }
        return 0;
    }

    /**
     * Nonzero only for types 41, 40, 32 and 36; type 33 is listed but gives 0.
     */
    public final int getGapSize(int levelType) {
        switch (levelType) {
            case 41: {
                return 25;
            }
            case 40: {
                return 13;
            }
            case 32: {
                return 20;
            }
            case 36: {
                return 12;
            }
            case 33: {
                return 0;
            }

        }
        return 0;
    }
}
