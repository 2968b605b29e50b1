package com.obvilio;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;

import org.junit.Test;

import testkit.Host;

/** The fan table: each pattern of the winning hand is scored under its own fan, in the order the fan flags follow. */
public class FanTableTest extends GameTestBase {
    int[] fanFlagsFor(int[] counts) {
        Object table = Host.get(Host.get(canvas, "gameData"), "table");
        Object seat = Array.get(h.getStatic("com.obvilio.game.MahjongTable", "seats"), 0);
        System.arraycopy(counts, 0, (int[]) Host.get(seat, "exposedCounts"), 0, counts.length);
        java.util.Arrays.fill((int[]) Host.get(table, "fanFlags"), 0);
        Host.call(table, "computeFan", seat);
        return (int[]) Host.get(table, "fanFlags");
    }

    @Test
    public void bigHandsScoreUnderTheirOwnFans() {
        toMenu();
        int[] winds = new int[42];
        winds[27] = winds[28] = winds[29] = winds[30] = 3;
        winds[0] = 2;
        int[] flags = fanFlagsFor(winds);
        assertEquals(1, flags[0]);   // four wind pungs
        assertEquals(0, flags[26]);  // not "only 1 to 3"
        int[] low = new int[42];
        low[0] = low[1] = low[2] = 3;
        low[9] = low[10] = low[11] = 1;
        low[18] = 2;
        flags = fanFlagsFor(low);
        assertEquals(1, flags[26]);  // only 1 to 3
        assertEquals(0, flags[0]);
    }

    /** Patterns that span the suits read each suit at its own place. */
    @Test
    public void suitPatternsReadEachSuitAtItsOwnPlace() {
        toMenu();
        // knitted 2-5-8, 1-4-7, 3-6-9
        int[] knitted = new int[42];
        for (int t : new int[] { 1, 4, 7, 9, 12, 15, 20, 23, 26 }) knitted[t] = 1;
        knitted[27] = 3;
        knitted[31] = 2;
        assertEquals(1, fanFlagsFor(knitted)[34]);
        // chows stepped up from the third suit: 1-3 of suit 3, 2-4 of suit 1, 3-5 of suit 2
        int[] stepped = new int[42];
        for (int t : new int[] { 18, 19, 20, 1, 2, 3, 11, 12, 13 }) stepped[t] = 1;
        stepped[27] = 3;
        stepped[31] = 2;
        assertEquals(1, fanFlagsFor(stepped)[49]);
        // 4-5-6 twice in the second and the third suit
        int[] middle = new int[42];
        for (int t : new int[] { 12, 13, 14, 21, 22, 23 }) middle[t] = 2;
        assertEquals(1, fanFlagsFor(middle)[30]);
    }
}
