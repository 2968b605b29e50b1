package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Host;

/** The card rules the round rests on: patterns, who may take over, the settlement. */
public class CardRulesTest {
    static Host h;
    static Object canvas;
    static Object table;
    static Object seat;

    @BeforeClass
    public static void start() {
        h = Host.start("com.obvilio.engine.GameMIDlet", 240, 320);
        canvas = Host.get(h.midlet(), "canvas");
        h.waitFor(() -> Host.get(canvas, "table") != null, 5000);
        table = Host.get(canvas, "table");
        seat = ((Object[]) h.getStatic("com.obvilio.game.Table", "players"))[0];
    }

    @AfterClass
    public static void close() {
        h.close();
    }

    /** The pattern the cards form, from seat 0's row. */
    Object pattern(int... cards) {
        int[] row = ((int[][]) Host.get(table, "cards"))[0];
        java.util.Arrays.fill(row, 0);
        System.arraycopy(cards, 0, row, 0, cards.length);
        return Host.call(seat, "buildPattern", cards.clone(), 0);
    }

    String type(Object hand) {
        return (String) Host.get(hand, "type");
    }

    @Test
    public void patternsAreNamedWithTheirMainCard() {
        assertEquals("\u5355\u5F20", type(pattern(13)));
        Object pair = pattern(15, 35);
        assertEquals("\u5BF9\u724C", type(pair));
        assertEquals(3, Host.get(pair, "rank"));
        assertEquals(1, ((int[]) Host.get(pair, "cards"))[1]);
        Object triple = pattern(14, 24, 34, 17);
        assertEquals("\u4e09\u5E26\u4E00", type(triple));
        assertEquals(2, Host.get(triple, "rank"));
        assertEquals("\u5355\u987A", type(pattern(13, 14, 15, 16, 17)));
        assertEquals("\u53CC\u987A", type(pattern(13, 23, 14, 24, 15, 25)));
        Object bomb = pattern(19, 29, 39, 49);
        assertEquals(2, Host.get(bomb, "priority"));
        Object rocket = pattern(1, 2);
        assertEquals(3, Host.get(rocket, "priority"));
    }

    @Test
    public void brokenSetsFormNoPattern() {
        assertNull(pattern(13, 14));
        assertNull(pattern(13, 14, 15, 16, 12)); // a 2 does not run in a straight
        assertNull(pattern(13, 23, 34));
    }

    /** A computer seat left with both jokers to lead plays them as a rocket. */
    @Test(timeout = 10000)
    public void aComputerSeatLeadsItsLastJokersAsARocket() {
        Object ai = ((Object[]) h.getStatic("com.obvilio.game.Table", "players"))[1];
        int[] row = ((int[][]) Host.get(table, "cards"))[1];
        java.util.Arrays.fill(row, 0);
        row[0] = 1;
        row[1] = 2;
        Host.set(table, "suitIndex", 1);
        Host.call(ai, "reset", 1);
        assertEquals(3, Host.get(Host.call(ai, "selectPlay", (Object) null), "priority"));
    }

    /**
     * Seat 1 leads a 3; seat 2's skill takes a card of its row, which then is sorted; the play that
     * covers the 3 takes no other card of seat 1 off.
     */
    @Test
    public void aCoveredPlayLeavesTheRowItWasSortedIn() {
        Object[] players = (Object[]) h.getStatic("com.obvilio.game.Table", "players");
        int[] row = ((int[][]) Host.get(table, "cards"))[1];
        java.util.Arrays.fill(row, 0);
        System.arraycopy(new int[] { 13, 14, 15, 16, 17, 18, 19, 23, 24, 25, 26, 27 }, 0, row, 0, 12);
        Host.set(table, "lastHand", Host.call(players[1], "buildPattern", new int[] { 13 }, 1));
        Host.set(table, "excludedCards", new int[] { 13 });
        Host.set(table, "suitIndex", 1);
        Host.call(players[2], "takeRandomCard", 1);
        Host.call(players[1], "removeFromTable", Host.get(table, "lastHand"), 1);
        assertEquals(10, Host.call(players[1], "countCards", 1));
    }

    @Test
    public void sortingPutsEmptySlotsLastAndTwosAboveAces() {
        int[] row = { 0, 12, 11, 0, 413, 2, 13 };
        h.callStatic("com.obvilio.game.CardPattern", "sortCards", (Object) row);
        assertEquals("[13, 413, 11, 12, 2, 0, 0]", java.util.Arrays.toString(row));
    }

    @Test
    public void onlyAHigherPatternOfTheSameKindOrABombTakesOver() {
        Host.set(table, "suitIndex", 1);
        Host.set(table, "lastHand", pattern(15, 35));
        Host.set(Host.get(canvas, "currentPlayer"), "index", 0);
        assertEquals(true, Host.call(table, "shouldTakeOver", pattern(16, 26)));
        assertEquals(false, Host.call(table, "shouldTakeOver", pattern(14, 24)));
        assertEquals(false, Host.call(table, "shouldTakeOver", pattern(16)));
        assertEquals(true, Host.call(table, "shouldTakeOver", pattern(19, 29, 39, 49)));
    }

    @Test
    public void settlementMovesStakeTimesMultiplierTimesTenOrTwentyForTheLandlord() {
        Object[] players = (Object[]) h.getStatic("com.obvilio.game.Table", "players");
        for (int i = 0; i < 3; i++) {
            Host.set(players[i], "total", 100);
            Host.set(players[i], "flag", i == 1);
        }
        Host.set(table, "stake", 3);
        Host.set(table, "multiplier", 1);
        Host.set(table, "hasWon", true);
        Host.set(table, "currentPlayer", 1);
        Host.set(table, "settledThisRound", true);
        for (int i = 0; i < 3; i++) {
            Host.call(table, "settleScore", players[i]);
        }
        assertEquals(70, Host.get(players[0], "total"));
        assertEquals(160, Host.get(players[1], "total"));
        assertEquals(70, Host.get(players[2], "total"));
    }
}
