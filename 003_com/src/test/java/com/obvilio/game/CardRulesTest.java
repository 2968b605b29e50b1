package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

    /** Seat 1 alone holds the cards and leads them all out: its plays' types and sizes, sorted. */
    String leadOut(int... cards) {
        int[][] rows = (int[][]) Host.get(table, "cards");
        for (int[] row : rows) {
            java.util.Arrays.fill(row, 0);
        }
        System.arraycopy(cards, 0, rows[1], 0, cards.length);
        Object ai = ((Object[]) h.getStatic("com.obvilio.game.Table", "players"))[1];
        Host.set(ai, "landlord", false);
        Host.set(table, "lastPlayer", 1);
        Host.call(ai, "reset", 1);
        java.util.List<String> plays = new java.util.ArrayList<>();
        while ((Integer) Host.call(ai, "countCards", 1) > 0) {
            Object play = Host.call(ai, "selectPlay", (Object) null);
            for (int slot : (int[]) Host.get(play, "cards")) {
                rows[1][slot] = 0;
            }
            plays.add(type(play) + Host.get(play, "size"));
        }
        java.util.Collections.sort(plays);
        return plays.toString();
    }

    /** Pairs and triples up to the 2s form no chain: a seat left with them leads them one by one. */
    @Test(timeout = 10000)
    public void aComputerSeatChainsNoTwos() {
        assertEquals("[\u5BF9\u724C2, \u5BF9\u724C2, \u5BF9\u724C2]", leadOut(113, 213, 11, 21, 12, 22));
        assertEquals("[\u4e09\u5f20\u724c3, \u4e09\u5f20\u724c3]", leadOut(11, 21, 31, 12, 22, 32));
    }

    /** Each pattern a computer seat builds or merges is one the rules name. */
    @Test(timeout = 10000)
    public void aComputerSeatLeadsEachPatternItBuilds() {
        assertEquals("[\u706b\u7bad2]", leadOut(1, 2));
        assertEquals("[\u70b8\u5f394]", leadOut(13, 23, 33, 43));
        assertEquals("[\u4e09\u5E26\u4E004]", leadOut(13, 23, 33, 15));
        assertEquals("[\u98de\u673a\u5e26\u7fc5\u81808]", leadOut(13, 23, 33, 14, 24, 34, 15, 16));
        // Two and three equal straights beside a third merge into a pair and a triple chain.
        assertEquals("[\u5355\u987A5, \u53CC\u987A10]",
                leadOut(13, 23, 14, 24, 15, 25, 16, 26, 17, 27, 19, 110, 111, 112, 113));
        assertEquals("[\u4e09\u987a15, \u5355\u987A5]", leadOut(13, 23, 33, 14, 24, 34, 15, 25, 35, 16, 26,
                36, 17, 27, 37, 19, 110, 111, 112, 113));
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
        Host.set(table, "lastCards", new int[] { 13 });
        Host.set(table, "lastPlayer", 1);
        Host.call(players[2], "takeRandomCard", 1);
        Host.call(players[1], "removeFromTable", Host.get(table, "lastHand"), 1);
        assertEquals(10, Host.call(players[1], "countCards", 1));
    }

    /** Clears every row and gives each seat its cards; seat 0 is the landlord. */
    Object[] seats(int[]... rows) {
        int[][] cards = (int[][]) Host.get(table, "cards");
        Object[] players = (Object[]) h.getStatic("com.obvilio.game.Table", "players");
        for (int i = 0; i < 3; i++) {
            java.util.Arrays.fill(cards[i], 0);
            System.arraycopy(rows[i], 0, cards[i], 0, rows[i].length);
            Host.set(players[i], "landlord", i == 0);
        }
        Host.call(players[1], "reset", 1);
        Host.call(players[2], "reset", 2);
        return players;
    }

    /** The landlord leads a 4 and holds one card more: the computer seat after it blocks with its 9. */
    @Test
    public void aComputerSeatBlocksALandlordWithOneCardLeft() {
        Object[] players = seats(new int[] { 15 }, new int[] { 16, 19 }, new int[] { 17, 18 });
        Host.set(table, "lastPlayer", 0);
        Object play = Host.call(players[1], "selectPlay", Host.call(players[0], "buildPattern", new int[] { 14 }, 0));
        assertNotNull("the seat passed", play);
        assertEquals(19, ((int[][]) Host.get(table, "cards"))[1][((int[]) Host.get(play, "cards"))[0]]);
    }

    /** A computer seat forces its 3 on seat 2, then leads its lowest card left, the 6. */
    @Test
    public void aComputerSeatLeadsNoCardItGaveAway() {
        Object[] players = seats(new int[] { 15, 25, 35 }, new int[] { 13, 16, 19 }, new int[] { 17, 18, 110 });
        Host.set(table, "lastPlayer", 1);
        Host.call(players[1], "transferCardTo", 2);
        int[][] cards = (int[][]) Host.get(table, "cards");
        assertEquals(0, Host.call(players[2], "indexOfCard", 13, 2));
        Object play = Host.call(players[1], "selectPlay", (Object) null);
        assertEquals(16, cards[1][((int[]) Host.get(play, "cards"))[0]]);
    }

    /** The landlord leads 3 to 7; the computer seat's 8 to K is no five-card chain, so it breaks it and plays 9 to K. */
    @Test
    public void aComputerSeatBreaksALongerChainToBeatAChain() {
        Object[] players = seats(new int[] { 15 }, new int[] { 18, 29, 110, 211, 112, 213 }, new int[] { 17 });
        Host.set(table, "lastPlayer", 0);
        Object play = Host.call(players[1], "selectPlay", Host.call(players[0], "buildPattern", new int[] { 13, 24, 15, 26, 17 }, 0));
        assertNotNull("the seat passed", play);
        assertEquals(5, ((int[]) Host.get(play, "cards")).length);
    }

    @Test
    public void sortingPutsEmptySlotsLastAndTwosAboveAces() {
        int[] row = { 0, 12, 11, 0, 413, 2, 13 };
        h.callStatic("com.obvilio.game.CardPattern", "sortCards", (Object) row);
        assertEquals("[13, 413, 11, 12, 2, 0, 0]", java.util.Arrays.toString(row));
    }

    @Test
    public void onlyAHigherPatternOfTheSameKindOrABombTakesOver() {
        Host.set(table, "lastPlayer", 1);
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
            Host.set(players[i], "gold", 100);
            Host.set(players[i], "landlord", i == 1);
        }
        Host.set(table, "stake", 3);
        Host.set(table, "multiplier", 1);
        Host.set(table, "hasWon", true);
        Host.set(table, "currentPlayer", 1);
        Host.set(table, "settledThisRound", true);
        for (int i = 0; i < 3; i++) {
            Host.call(table, "settleScore", players[i]);
        }
        assertEquals(70, Host.get(players[0], "gold"));
        assertEquals(160, Host.get(players[1], "gold"));
        assertEquals(70, Host.get(players[2], "gold"));
    }
}
