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
}
