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

    /** The character chosen down the list; one above 0 is opened first as a cleared story opens it. */
    int role;

    /** Start menu, "start", the story mode: character choice. */
    void toCharacterSelect() {
        toStartMenu();
        h.press(Host.FIRE);
        h.press(Host.FIRE);
        assertEquals(47, state());
        ((byte[]) Host.get(canvas, "unlockedCharacters"))[role] = 1;
        for (int i = 0; i < role; i++) {
            h.press(Host.DOWN);
        }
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

    /** The level's pages up to the pause menu that opens its round. */
    void toPauseMenu() {
        for (int i = 0; i < 20 && state() != 59; i++) {
            h.press(Host.FIRE);
        }
        assertEquals(59, state());
    }

    /**
     * From the map: the level's pages up to the pause menu that opens the round, a fixed seed for
     * the deal and the bids, back to the game: the human bids 3 and leads.
     */
    void toPlayAsLandlord() {
        toMap();
        toPauseMenu();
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
        if ((Integer) Host.get(table(), "lastPlayer") == 0) {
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

    int cardsHeld() {
        int held = 0;
        for (int card : ((int[][]) Host.get(table(), "cards"))[0]) {
            held += card != 0 ? 1 : 0;
        }
        return held;
    }

    /** Character 3 holds the skill that discards a card; with full energy '*' and FIRE use it. */
    @Test
    public void aSkillIsUsedFromPlay() {
        role = 3;
        toPlayAsLandlord();
        assertEquals(1, ((int[]) Host.get(Host.get(canvas, "ItemPanelCanvas"), "heldItems"))[2]);
        ((int[]) Host.get(table(), "energy"))[0] = 4;
        int held = cardsHeld();
        h.press('*');
        assertEquals(5, state());
        assertEquals(2, Host.get(canvas, "selection"));
        h.press(Host.FIRE);
        assertEquals(held - 1, cardsHeld());
        assertEquals(0, ((int[]) Host.get(table(), "energy"))[0]);
        assertEquals(30, state());
    }

    @Test
    public void zeroAtCharacterChoiceShowsTheStory() {
        toCharacterSelect();
        h.press('0');
        assertEquals(57, state());
        h.press(Host.RSK);
        assertEquals(47, state());
    }

    /** The shop sells an item for gold; '#' in play lists it, and using it spares this round's loss. */
    @Test
    public void shopSellsAnItemThatIsUsedInPlay() {
        toPlayAsLandlord();
        Object items = Host.get(canvas, "ItemPanelCanvas");
        h.press(Host.RSK);
        h.press(Host.DOWN);
        h.press(Host.FIRE);
        assertEquals(55, state());
        int gold = (Integer) Host.get(items, "gold");
        int cost = ((int[]) Host.get(items, "costs"))[1];
        h.press(Host.RIGHT);
        h.press(Host.FIRE);
        assertEquals(62, state());
        h.press(Host.FIRE);
        assertEquals(55, state());
        assertEquals(gold - cost, Host.get(items, "gold"));
        assertEquals((byte) 1, ((byte[]) h.getStatic("com.obvilio.game.GameCanvas", "itemCounts"))[1]);
        h.press(Host.RSK);
        h.press(Host.UP);
        h.press(Host.FIRE);
        assertEquals(2, state());
        h.press('#');
        assertEquals(56, state());
        h.press(Host.FIRE);
        assertEquals(63, state());
        h.press(Host.FIRE);
        assertEquals(64, state());
        assertEquals((byte) 0, ((byte[]) h.getStatic("com.obvilio.game.GameCanvas", "itemCounts"))[1]);
        assertEquals(1, Host.get(table(), "noLoss"));
    }

    boolean spoke;

    /**
     * Pixels of the speech bubbles' fill colour on the last frame: a seat's line fills a bubble of
     * half the screen's width, far more than a bid's or a pass's bubble.
     */
    int bubblePixels() {
        java.awt.image.BufferedImage frame = h.screen();
        int count = 0;
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                count += (frame.getRGB(x, y) & 0xFFFFFF) == 15923699 ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * Plays the round out: passes every bid and every answer, leads its lowest card, up to the
     * result screen. Returns the round's table; notes whether a seat's line showed in its bubble.
     */
    Object playToResult() {
        Object round = table();
        long end = System.currentTimeMillis() + 150000;
        while (state() != 9 && !(Boolean) Host.get(round, "finished") && System.currentTimeMillis() < end) {
            spoke |= bubblePixels() > 2000;
            if (state() == 51) {
                h.run(300);
                while ((Integer) Host.get(canvas, "bidCursor") < (Integer) Host.get(canvas, "bidOptions") - 1) {
                    h.press(Host.RIGHT);
                }
                h.press(Host.FIRE);
            } else if (state() == 2 && seat() == 0 && !(Boolean) Host.get(canvas, "roundOver")) {
                if ((Integer) Host.get(round, "lastPlayer") == 0) {
                    h.press(Host.UP);
                }
                h.press(Host.FIRE);
            } else {
                h.run(100);
            }
        }
        // a key pressed while the last play pauses may already have closed the result screen
        assertTrue("state " + state() + ", seat " + seat() + ", lead " + Host.get(round, "lastPlayer"),
                h.waitFor(() -> (Boolean) Host.get(round, "finished"), 3000));
        return round;
    }

    /** Closes the result screen unless a key held over the round's end already did. */
    void closeResult() {
        if (state() == 9) {
            h.press(Host.FIRE);
        }
    }

    int gold() {
        return (Integer) Host.get(Host.get(canvas, "ItemPanelCanvas"), "gold");
    }

    /**
     * A story round played out: gold moves by stake x multiplier x 10; the level goes on in the
     * pause menu while both opponents hold gold, the next place opens when one has none.
     */
    @Test
    public void aStoryRoundPlaysToTheResultAndGoesOnInThePauseMenu() {
        toMap();
        toPauseMenu();
        h.press(Host.FIRE);
        int gold = gold();
        Object round = playToResult();
        int won = 10 * (Integer) Host.get(round, "stake") * (Integer) Host.get(round, "multiplier");
        assertEquals(won, Math.abs(gold() - gold));
        assertTrue(spoke);
        assertTrue(((String[]) Host.get(canvas, "leftLines"))[1].length() > 0);
        int[] opponents = (int[]) Host.get(canvas, "playerGold");
        int next = gold() <= 0 ? 36 : opponents[1] > 0 && opponents[2] > 0 ? 59 : 61;
        closeResult();
        assertEquals(next, state());
    }

    /** Moves the pause menu's cursor to item i and confirms. */
    void pauseItem(int i) {
        for (int n = 0; n < 8 && (Integer) Host.get(canvas, "pauseIndex") != i; n++) {
            h.press(Host.DOWN);
        }
        h.press(Host.FIRE);
    }

    /** From the pause menu before a round: the shop sells the item, and the item list uses it. */
    void buyAndUse(int item) {
        pauseItem(1);
        assertEquals(55, state());
        while ((Integer) Host.get(canvas, "selection") != item) {
            h.press(Host.RIGHT);
        }
        h.press(Host.FIRE);
        h.press(Host.FIRE);
        h.press(Host.RSK);
        pauseItem(2);
        while (((int[]) Host.get(canvas, "ownedItems"))[(Integer) Host.get(canvas, "itemCursor")] != item) {
            h.press(Host.RIGHT);
        }
        h.press(Host.FIRE);
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> state() == 56, 5000));
        h.press(Host.RSK);
        assertEquals(59, state());
    }

    /** Up to the pause menu before the first round, then the item bought and used. */
    void toRoundWith(int item) {
        toMap();
        toPauseMenu();
        buyAndUse(item);
    }

    /**
     * Item 6 makes the player the landlord at stake 3 with all the gold spent on it; left idle, an
     * opponent speaks in a bubble; leading single cards and passing loses the round and the game.
     */
    @Test
    public void losingAllGoldEndsTheStory() {
        toRoundWith(6);
        assertEquals(0, gold());
        pauseItem(0);
        assertTrue(h.waitFor(() -> state() == 2 && seat() == 0, 15000));
        assertEquals(3, Host.get(table(), "stake"));
        assertTrue(h.waitFor(() -> bubblePixels() > 2000, 15000));
        playToResult();
        assertTrue(gold() <= -60);
        closeResult();
        assertEquals(36, state());
        h.press(Host.FIRE);
        assertEquals(47, state());
    }

    /**
     * With the multiplier doubled by item 7 and a fixed seed for the deal and the bids, the
     * computer landlord loses all its gold to the peasants: the next place opens, and its level
     * follows with its own opponents.
     */
    @Test
    public void aWonRoundOpensTheNextPlace() {
        toRoundWith(7);
        Host.set(Host.get(table(), "random"), "rng", new java.util.Random(5));
        pauseItem(0);
        playToResult();
        assertTrue(gold() > 0);
        closeResult();
        assertEquals(61, state());
        assertEquals((byte) 1, Host.get(map(), "selected"));
        assertEquals((byte) 1, ((byte[]) Host.get(map(), "slots"))[1]);
        h.press(Host.FIRE);
        toPauseMenu();
        assertEquals(200, ((int[]) Host.get(canvas, "playerGold"))[1]);
    }

    /**
     * The same won round at the tenth place (the test starts it there): the character is cleared
     * and the next characters unlock.
     */
    @Test
    public void aWonRoundAtTheTenthPlaceUnlocksACharacter() {
        toRoundWith(7);
        Host.set(Host.get(table(), "random"), "rng", new java.util.Random(5));
        Host.set(map(), "selected", (byte) 9);
        int locked = lockedCharacters();
        pauseItem(0);
        playToResult();
        closeResult();
        assertTrue(h.waitFor(() -> state() == 37, 3000));
        int character = (Integer) Host.get(canvas, "character");
        assertEquals((byte) 1, ((byte[]) Host.get(canvas, "clearedCharacters"))[character]);
        assertEquals(locked - 2, lockedCharacters());
    }

    int lockedCharacters() {
        int n = 0;
        for (byte b : (byte[]) Host.get(canvas, "unlockedCharacters")) {
            n += b == 0 ? 1 : 0;
        }
        return n;
    }

    /** A record round played out: the result leads to the exit menu, whose first item deals again. */
    @Test
    public void aRecordRoundEndsInTheExitMenu() {
        toStartMenu();
        h.press(Host.FIRE);
        h.press(Host.RIGHT);
        assertTrue(h.waitFor(() -> (Integer) Host.get(menu(), "animStep") >= 10, 5000));
        h.press(Host.FIRE);
        payActivation();
        for (int i = 0; i < 10 && state() != 13; i++) {
            h.press(Host.FIRE);
        }
        playToResult();
        closeResult();
        assertEquals(60, state());
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> state() == 13, 3000));
    }
}
