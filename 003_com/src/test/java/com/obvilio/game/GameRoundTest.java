package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Host;

/** Character choice behind the activation gate, the level map and a round. */
public class GameRoundTest extends HostTest {
    Object purchase() {
        return Host.get(canvas, "PurchaseScreenCanvas");
    }

    /** Start menu, "start", the story mode: character choice. */
    void toCharacterSelect() {
        toStartMenu();
        h.press(Host.FIRE);
        h.press(Host.FIRE);
        assertEquals(47, state());
    }

    /** The activation SMS answered paid, by test code alone: the stand-in itself never pays. */
    void payActivation() {
        for (int sms = 0; sms < 2; sms++) {
            h.press(Host.FIRE);
            assertEquals(70, state());
            Host.call(purchase(), "onSuccess", 0, "");
            h.run(300);
        }
        assertEquals((byte) 2, Host.get(menu(), "activeFlag"));
        assertEquals(47, state());
    }

    @Test
    public void characterChoiceAsksForActivationAndTheRefusedSmsKeepsTheGate() {
        toCharacterSelect();
        h.press(Host.FIRE);
        assertEquals(70, state());
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> (Integer) Host.get(purchase(), "phase") == 2, 3000));
        h.press(Host.RSK);
        assertEquals(47, state());
        assertEquals((byte) 0, Host.get(menu(), "activeFlag"));
    }

    Object map() {
        return Host.get(canvas, "LevelMapCanvas");
    }

    Object table() {
        return Host.get(canvas, "table");
    }

    int seat() {
        return (Integer) Host.get(Host.get(canvas, "currentPlayer"), "index");
    }

    /** Paid activation, a new story game: the level map. */
    void toMap() {
        toCharacterSelect();
        payActivation();
        h.press(Host.FIRE);
        assertEquals(68, state());
        h.press(Host.FIRE);
        assertEquals(11, state());
    }

    /**
     * From the map: the level's pages up to the pause menu that opens the round, a fixed seed for
     * the deal and the bids, back to the game: the human bids 3 and leads.
     */
    void toPlayAsLandlord() {
        toMap();
        for (int i = 0; i < 20 && state() != 59; i++) {
            h.press(Host.FIRE);
        }
        assertEquals(59, state());
        Host.set(Host.get(table(), "random"), "rng", new java.util.Random(Long.getLong("seed", 1)));
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> state() == 51, 8000));
        h.run(300);
        while ((Integer) Host.get(canvas, "bidCursor") < (Integer) Host.get(canvas, "bidOptions") - 2) {
            h.press(Host.RIGHT);
        }
        h.press(Host.FIRE);
        assertEquals(3, ((int[]) Host.get(table(), "bids"))[0]);
        assertTrue(h.waitFor(() -> state() == 2 && seat() == 0, 15000));
        assertEquals(0, Host.get(table(), "currentPlayer"));
    }

    @Test
    public void levelMapShowsTheLockedNoticeAndTheResetConfirm() {
        toMap();
        h.press(Host.LEFT);
        assertEquals((byte) 1, Host.get(map(), "selected"));
        h.press(Host.FIRE);
        assertEquals(32, state());
        assertTrue(h.waitFor(() -> state() == 11, 4000));
        Host.set(map(), "maxSelectable", (byte) 1);
        h.press(Host.FIRE);
        assertEquals(69, state());
        h.press(Host.RSK);
        assertEquals(11, state());
        h.press(Host.FIRE);
        h.press(Host.FIRE);
        assertEquals(48, state());
    }

    @Test
    public void roundDealsBidsAndPlaysWithTheCursor() {
        toPlayAsLandlord();
        int[] hand = ((int[][]) Host.get(table(), "cards"))[0];
        int held = 0;
        for (int card : hand) {
            held += card != 0 ? 1 : 0;
        }
        assertEquals(20, held);
        int lowest = hand[0];
        h.press(Host.UP);
        h.press(Host.FIRE);
        Object human = ((Object[]) h.getStatic("com.obvilio.game.Table", "players"))[0];
        assertEquals(1, Host.get(human, "playCount"));
        assertEquals(lowest, ((int[]) Host.get(human, "displayCards"))[0]);
        // the computer seats answer or pass, and the turn comes back
        assertTrue(h.waitFor(() -> state() == 2 && seat() == 0, 20000));
        if ((Integer) Host.get(table(), "suitIndex") == 0) {
            h.press(Host.FIRE); // leading: nothing chosen is no play
            assertEquals(0, seat());
        } else {
            h.press(Host.FIRE); // answering: nothing chosen passes
            assertEquals(true, Host.get(canvas, "showPlayerPass"));
        }
    }

    @Test
    public void pauseMenuRefusesBuyingGoldBySms() {
        toPlayAsLandlord();
        h.press(Host.RSK);
        assertEquals(59, state());
        int gold = (Integer) Host.get(Host.get(canvas, "ItemPanelCanvas"), "gold");
        h.press(Host.UP);
        assertEquals(5, Host.get(canvas, "pauseIndex"));
        h.press(Host.FIRE);
        assertEquals(70, state());
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> (Integer) Host.get(purchase(), "phase") == 2, 3000));
        h.press(Host.RSK);
        assertEquals(59, state());
        assertEquals(gold, Host.get(Host.get(canvas, "ItemPanelCanvas"), "gold"));
        h.press(Host.DOWN);
        h.press(Host.FIRE);
        assertEquals(2, state());
    }

    @Test
    public void skillsAndItemsOpenFromPlay() {
        toPlayAsLandlord();
        h.press('*');
        assertEquals(5, state());
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> state() == 2, 2000));
        h.press('#');
        assertEquals(56, state());
    }

    @Test
    public void zeroAtCharacterChoiceShowsTheStory() {
        toCharacterSelect();
        h.press('0');
        assertEquals(57, state());
        h.press(Host.RSK);
        assertEquals(47, state());
    }

    @Test
    public void shopSellsAnItemForGold() {
        toPlayAsLandlord();
        Object items = Host.get(canvas, "ItemPanelCanvas");
        h.press(Host.RSK);
        h.press(Host.DOWN);
        h.press(Host.FIRE);
        assertEquals(55, state());
        int gold = (Integer) Host.get(items, "gold");
        int cost = ((int[]) Host.get(items, "costs"))[0];
        h.press(Host.FIRE);
        assertEquals(62, state());
        h.press(Host.FIRE);
        assertEquals(55, state());
        assertEquals(gold - cost, Host.get(items, "gold"));
        assertEquals((byte) 1, ((byte[]) h.getStatic("com.obvilio.game.GameCanvas", "itemCounts"))[0]);
    }

    /** The result screen's story branches: no gold is lost, a beaten level opens the next, the last unlocks a character. */
    @Test
    public void storyResultLosesAdvancesOrUnlocks() {
        toMap();
        Object items = Host.get(canvas, "ItemPanelCanvas");
        Host.set(items, "gold", 0);
        Host.set(canvas, "state", 9);
        h.press(Host.FIRE);
        assertEquals(36, state());
        Host.set(items, "gold", 100);
        Host.set(canvas, "playerGold", new int[] { 100, 0, 100 });
        Host.set(canvas, "state", 9);
        h.press(Host.FIRE);
        assertEquals(61, state());
        assertEquals((byte) 1, Host.get(map(), "selected"));
        assertEquals((byte) 1, ((byte[]) Host.get(map(), "slots"))[1]);
        Host.set(map(), "selected", (byte) 9);
        Host.set(canvas, "playerGold", new int[] { 100, 100, 0 });
        Host.set(canvas, "state", 9);
        h.press(Host.FIRE);
        assertEquals(37, state());
        assertEquals((byte) 1, ((byte[]) Host.get(canvas, "unlockedCharacters"))[1]);
    }
}
