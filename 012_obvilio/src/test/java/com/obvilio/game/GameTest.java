package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import testkit.Host;

/** The town RPG with card duels, played from its MIDlet as a player does. */
public class GameTest {
    private Host h;
    private Object screen;

    private int state() {
        return (Integer) Host.get(screen, "gameState");
    }

    private Object field(String path) {
        Object o = screen;
        for (String f : path.split("\\.")) {
            o = Host.get(o, f);
        }
        return o;
    }

    private int num(String path) {
        return (Integer) field(path);
    }

    /** The player's turn to lead or answer (no hand is on the table before the first play). */
    private boolean playerLeads() {
        return field("currentHand") != null && num("currentHand.seatIndex") == 0 && (state() == 5 || state() == 2);
    }

    private void reach(int state, int ms) {
        assertTrue("state " + state + ", at " + state(), h.waitFor(() -> state() == state, ms));
    }

    private void press(int key, int state) {
        h.press(key);
        reach(state, 3000);
    }

    /** Splash, loading, volume (fire), "press 5" (fire): the title menu. */
    private void toTitle() {
        h = Host.start("com.obvilio.engine.GameMIDlet", 240, 320);
        screen = Host.get(h.midlet(), "gameCanvas");
        reach(19, 20000);
        press(Host.FIRE, 27);
        press(Host.FIRE, 20);
        assertTrue("reveal " + field("menu.revealCount") + " state " + state(), h.waitFor(() -> (Boolean) field("menu.fullyShown"), 10000));
    }

    /** Title: the first column (开始) starts a new game in the town. */
    private void toTown() {
        toTitle();
        press(Host.FIRE, 11);
        assertEquals(1000, num("profile.money"));
    }

    /** Town: fire at the inn (selected first) plays its event: the greeting, then the choices. */
    private void toInnChoices() {
        toTown();
        press(Host.FIRE, 10);
        assertEquals(16, num("mapScreen.sceneId"));
        assertEquals(4, num("dialog.state"));
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> num("dialog.state") == 3, 3000));
    }

    private void chooseLine(int row) {
        for (int i = 0; i < row; i++) {
            h.press(Host.DOWN);
        }
        h.press(Host.FIRE);
    }

    @After
    public void tearDown() {
        if (h != null) {
            h.setStatic("com.obvilio.util.ResourceLoader", "random", new java.util.Random()); // the static outlives this start
            h.close();
        }
    }

    @Test
    public void startReachesTitleMenu() {
        toTitle();
        assertEquals(1, num("menu.selection"));
    }

    @Test
    public void titleMenuPagesAndExit() {
        toTitle();
        // 读取 without a record, 设置 (volume), 帮助, 关于: each goes back to the title
        int[][] pages = {{42, Host.FIRE}, {19, Host.FIRE}, {25, Host.RSK}, {26, Host.RSK}};
        for (int[] page : pages) {
            press(Host.RIGHT, 20);
            press(Host.FIRE, page[0]);
            press(page[1], 20);
        }
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> h.current() == null, 3000));
    }

    @Test
    public void townEntryRequirementAndSceneImage() {
        toTown();
        int[] keys = {Host.RIGHT, Host.FIRE, Host.RIGHT, Host.RIGHT, Host.RIGHT, Host.RIGHT, Host.FIRE, Host.RIGHT, Host.RIGHT};
        for (int k : keys) {
            h.press(k);
        }
        assertEquals(14, num("mapScreen.selectedIndex"));
        press(Host.FIRE, 32);
        press(Host.FIRE, 11);
        h.press(Host.LEFT);
        press(Host.FIRE, 10);
        assertEquals(18, num("mapScreen.sceneId"));
        assertNotNull(field("mapScreen.mapImage"));
        press(Host.DOWN, 11);
    }

    /** Town: back into the inn, 送礼, and the first gift held is given. */
    private void giveHeldGift() {
        press(Host.FIRE, 10);
        h.press(Host.FIRE);
        chooseLine(0);
        assertTrue(h.waitFor(() -> num("dialog.state") == 18, 3000));
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> num("dialog.state") == 19, 3000));
    }

    @Test
    public void innEventStatsNoMoneyAndGift() {
        toInnChoices();
        Host.set(field("dialog"), "random", new java.util.Random(1)); // no character event on the two farewells
        chooseLine(1);
        assertTrue(h.waitFor(() -> num("dialog.state") == 21, 3000));
        h.press(Host.FIRE);
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> num("dialog.state") == 3, 3000));
        // the treasure is refused: back to the greeting, which gives no gift
        chooseLine(3);
        assertTrue(h.waitFor(() -> num("dialog.state") == 20, 3000));
        assertTrue(h.waitFor(() -> num("dialog.state") == 4, 3000));
        assertEquals(1000, num("profile.money"));
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> num("dialog.state") == 3, 3000));
        assertEquals(0, ((int[]) field("profile.skillCounts"))[45]);
        // each farewell gives the gift, added to those held, and the next visit gives one to her
        chooseLine(4);
        press(Host.FIRE, 11);
        assertEquals(1, ((int[]) field("profile.skillCounts"))[45]);
        press(Host.FIRE, 10);
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> num("dialog.state") == 3, 3000));
        chooseLine(4);
        press(Host.FIRE, 11);
        assertEquals(2, ((int[]) field("profile.skillCounts"))[45]);
        int affection = ((int[]) field("dialog.model.stats"))[0];
        giveHeldGift();
        assertEquals(1, ((int[]) field("profile.skillCounts"))[45]);
        assertTrue(((int[]) field("dialog.model.stats"))[0] > affection);
    }

    @Test
    public void giftAboveTheTopBandStillShowsItsText() {
        toInnChoices();
        Host.set(field("dialog"), "random", new java.util.Random(1));
        chooseLine(4);
        press(Host.FIRE, 11);
        int[] stats = (int[]) field("dialog.model.stats");
        stats[0] = 90; // past the last band: the gift adds nothing
        giveHeldGift();
        h.run(300);
        // the panel's line, at 10, 242: light text on the dark green (whose blue is 25)
        java.awt.image.BufferedImage shot = h.screen();
        int text = 0;
        for (int x = 10; x < 230; x++) {
            for (int y = 242; y < 262; y++) {
                text += (shot.getRGB(x, y) & 0xFF) > 100 ? 1 : 0;
            }
        }
        assertTrue(text > 0);
        assertEquals(90, stats[0]);
    }

    @Test
    public void innTreasureBoughtAndShown() {
        toInnChoices();
        Host.set(field("profile"), "money", 6000);
        chooseLine(3);
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> num("dialog.state") == 23, 3000));
        // the reward box names the item of the entry before the current one
        int shown = num("dialog.currentIndex") - 1;
        assertEquals(0, ((int[]) field("dialog.goldRewards"))[shown]);
        String[] names = (String[]) field("dialog.itemNames");
        assertEquals("玉佩", names[((int[][]) field("dialog.statChanges"))[shown][0]]);
        assertEquals(1000, num("profile.money"));
        assertEquals(1, ((int[]) field("profile.skillCounts"))[46]);
    }

    /** Bidding until the table is in play; the player bids 3 when asked. */
    private void bidAndPlay() {
        assertTrue(h.waitFor(() -> state() == 13 && num("bidSeat") == 0 || state() == 5 || state() == 2, 10000));
        if (state() == 13) {
            h.press('3');
        }
        assertTrue(h.waitFor(() -> state() == 5 || state() == 2, 3000));
    }

    @Test
    public void storyDuelBidPlayWinAndLevelUp() {
        toInnChoices();
        Host.set(field("cardGame"), "random", new java.util.Random(1)); // a deal where the player bids first
        chooseLine(2);
        bidAndPlay();
        Object me = ((Object[]) field("players"))[0];
        assertTrue((Boolean) Host.get(me, "locked"));
        assertEquals(20, Host.call(me, "size"));
        // the landlord plays the two jokers at once: a rocket that nobody beats, and the hand is empty
        int[] hand = new int[20];
        hand[0] = 1;
        hand[1] = 2;
        Host.set(me, "hand", hand);
        Host.set(me, "cursor", 0);
        h.press(Host.UP);
        h.press(Host.LEFT);
        h.press(Host.UP);
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> state() == 8, 5000));
        reach(9, 5000);
        // the rocket and the spring (the farmers played nothing) double the stake twice: 3 x 4 x 2 x 10
        assertEquals(240, ((int[]) field("roundScores"))[0]);
        assertEquals(-120, ((int[]) field("roundScores"))[1]);
        assertEquals(1240, num("profile.money"));
        assertEquals(2, num("profile.level"));
        press(Host.FIRE, 10);
        assertEquals(4, num("dialog.state"));
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> num("dialog.state") == 23, 3000));
        assertEquals(1340, num("profile.money"));
    }

    /** Town: the gambling hall (right, fire to the next street, right), whose table menu opens on fire. */
    private void toTableMenu() {
        toTown();
        h.press(Host.RIGHT);
        h.press(Host.FIRE);
        h.press(Host.RIGHT);
        assertEquals(8, num("mapScreen.selectedIndex"));
        press(Host.FIRE, 10);
        assertEquals(25, num("mapScreen.sceneId"));
        press(Host.FIRE, 4);
    }

    @Test
    public void gamblingHallDuelMenuAndLeave() {
        toTableMenu();
        h.press(Host.FIRE);
        bidAndPlay();
        Object[] players = (Object[]) field("players");
        int landlords = 0;
        for (Object p : players) {
            landlords += (Boolean) Host.get(p, "locked") ? 1 : 0;
        }
        assertEquals(1, landlords);
        // the computer seats play until the player is asked
        assertTrue(h.waitFor(() -> playerLeads(), 10000));
        press(Host.RSK, 4);
        h.press(Host.DOWN);
        h.press(Host.DOWN);
        press(Host.FIRE, 11);
    }

    /** Seat 1 bears the name of the story duel's challenger, and at the hall's table its own. */
    @Test
    public void seatOneIsNamedForEachDuel() {
        toTown();
        for (int i = 0; i < 3; i++) {
            h.press(Host.LEFT);
        }
        press(Host.FIRE, 10); // the teahouse, where 李大娘 challenges the player
        h.press(Host.FIRE);
        bidAndPlay();
        Object seat = ((Object[]) field("players"))[1];
        assertEquals("李大娘", Host.get(seat, "displayName"));
        assertTrue(h.waitFor(() -> playerLeads(), 10000));
        press(Host.RSK, 4);
        h.press(Host.DOWN);
        h.press(Host.DOWN);
        press(Host.FIRE, 11); // leaving loses the duel; on to the gambling hall in the next street
        for (int i = 0; i < 4; i++) {
            h.press(Host.RIGHT);
        }
        h.press(Host.FIRE);
        h.press(Host.RIGHT);
        press(Host.FIRE, 10);
        press(Host.FIRE, 4);
        assertEquals("路人乙", Host.get(seat, "displayName"));
    }

    /** Town: 主菜单 (the right soft key, down twice), 存储, 是: the main menu again. */
    private void saveGame() {
        press(Host.RSK, 12);
        h.press(Host.DOWN);
        h.press(Host.DOWN);
        press(Host.FIRE, 21);
        assertEquals(1, num("menu.selection"));
        press(Host.FIRE, 23);
        h.press(Host.UP);
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> state() == 7 || state() == 21, 3000));
        reach(21, 5000);
    }

    @Test
    public void saveAndLoadFromTheMainMenu() {
        toTown();
        saveGame();
        Host.set(field("profile"), "money", 5);
        press(Host.RIGHT, 21);
        press(Host.FIRE, 24);
        reach(11, 10000);
        assertEquals(1000, num("profile.money"));
    }

    /** A save loaded from the title of the next start, with no new game in it, plays the bank's challenge. */
    @Test
    public void loadFromTheTitleOfAFreshStartPlaysTheStory() {
        toTown();
        saveGame();
        byte[] record = (byte[]) field("menu.recordStore.data");
        h.close();
        toTitle();
        Object store = field("menu.recordStore");
        Host.set(store, "data", record);
        Host.call(store, "save");
        press(Host.RIGHT, 20);
        press(Host.FIRE, 24);
        reach(11, 10000);
        // the next street (right, fire), then right twice: the bank, where 赛貂婵 challenges the player
        h.press(Host.RIGHT);
        h.press(Host.FIRE);
        h.press(Host.RIGHT);
        h.press(Host.RIGHT);
        press(Host.FIRE, 10);
        assertEquals(26, num("mapScreen.sceneId"));
        h.press(Host.FIRE);
        bidAndPlay();
        assertEquals("赛貂婵", Host.get(((Object[]) field("players"))[1], "displayName"));
    }

    @Test
    public void profilePagesAndItemUse() {
        toTown();
        press(Host.RSK, 12);
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> (Boolean) field("menuBusy"), 3000));
        press(Host.FIRE, 7);
        reach(12, 5000);
        assertTrue((Boolean) field("battleOnlyHintShown"));
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> !(Boolean) field("menuBusy"), 3000));
        ((int[]) field("profile.skillCounts"))[0] = 1;
        Host.set(field("profile"), "stamina", 50);
        h.press(Host.DOWN);
        h.press(Host.FIRE);
        assertEquals(2, num("menuPage"));
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> num("profile.stamina") == 70, 3000));
        assertEquals(0, ((int[]) field("profile.skillCounts"))[0]);
    }

    @Test
    public void randomEventOnLeavingAPlace() {
        toTown();
        Object dialog = field("dialog");
        h.press(Host.LEFT);
        for (int i = 0; i < 20 && state() != 39 && state() != 16; i++) {
            press(Host.FIRE, 10);
            Host.set(dialog, "ready", false);
            Host.set(dialog, "eventTriggered", false);
            Host.set(dialog, "countdown", 1);
            h.press(Host.DOWN);
            h.waitFor(() -> state() == 39 || state() == 16, 1500);
        }
        assertTrue("state " + state(), state() == 39 || state() == 16);
        if (state() == 16) {
            h.press(Host.FIRE);
        } else {
            h.press(Host.FIRE);
        }
        reach(11, 3000);
    }

    private Object group(Object seat, int... cards) {
        return Host.call(seat, "createGroup", (Object) cards);
    }

    @Test
    public void trickTakingAndSettlingALostRound() {
        toTitle();
        Object game = field("cardGame");
        Object[] p = (Object[]) field("players");
        Host.set(screen, "currentHand", p[1]);
        Host.set(game, "leader", 0);
        Host.set(game, "currentTrick", group(p[0], 15, 25));
        assertTrue((Boolean) Host.call(game, "shouldTake", group(p[1], 17, 27)));
        assertTrue(!(Boolean) Host.call(game, "shouldTake", group(p[1], 14, 24)));
        assertTrue(!(Boolean) Host.call(game, "shouldTake", group(p[1], 19)));
        assertTrue((Boolean) Host.call(game, "shouldTake", group(p[1], 13, 23, 33, 43)));
        // the landlord (seat 0, bid 2) lost: he pays both farmers
        Host.set(p[0], "winner", true);
        Host.set(game, "winnerIndex", 0);
        Host.set(game, "winnerRank", 2);
        Host.set(game, "bonus", false);
        for (Object seat : p) {
            Host.set(seat, "points", 1000);
            Host.call(game, "settleBet", seat);
        }
        assertEquals(960, Host.get(p[0], "points"));
        assertEquals(1020, Host.get(p[1], "points"));
        assertEquals(1020, Host.get(p[2], "points"));
    }

    @Test
    public void opponentSkillFiresInAStoryDuel() {
        toTown();
        // left to the teahouse, where 李大娘 (16) challenges the player
        for (int i = 0; i < 3; i++) {
            h.press(Host.LEFT);
        }
        press(Host.FIRE, 10);
        assertEquals(23, num("mapScreen.sceneId"));
        assertEquals(16, ((int[]) field("dialog.textIndexes"))[0]);
        // she has won three rounds; seat 1 is asked to bid first, bids 3 and leads, and her
        // skill's roll succeeds
        Object[] p = (Object[]) field("players");
        Host.set(p[1], "wins", 3);
        Host.set(field("cardGame"), "random", new java.util.Random(2));
        h.setStatic("com.obvilio.util.ResourceLoader", "random", new java.util.Random() {
            @Override
            public int nextInt() {
                return 3;
            }
        });
        h.press(Host.FIRE);
        // she leads her 20 cards; the skill needs her hand under 20, so the player passes (fire)
        // until she leads again, and her skill stuns both other seats for six turns instead of a play
        for (int i = 0; i < 10 && ((int[]) field("stunTurns"))[2] == 0; i++) {
            assertTrue(h.waitFor(() -> ((int[]) field("stunTurns"))[2] > 0
                    || playerLeads(), 10000));
            if (((int[]) field("stunTurns"))[2] == 0) {
                h.press(Host.FIRE);
            }
        }
        assertTrue(((int[]) field("stunTurns"))[2] > 0);
        assertEquals(0, ((int[]) field("stunTurns"))[1]);
        assertTrue((Boolean) Host.get(p[1], "passed"));
        // the trick is open, so the player leads (a single: up, fire); then 李大娘's stun makes the
        // third seat pass by itself
        assertTrue(h.waitFor(() -> playerLeads(), 10000));
        h.press(Host.UP);
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> ((int[]) field("stunTurns"))[2] == 5, 10000));
        assertEquals(1, ((int[]) field("playCounts"))[0]);
        assertEquals(0, ((int[]) field("lastPlays"))[2]);
    }

    private static int[] hand(int... cards) {
        int[] hand = new int[20];
        System.arraycopy(cards, 0, hand, 0, cards.length);
        return hand;
    }

    @Test
    public void eachChallengerSkillDoesItsOwn() {
        toTitle();
        Object[] p = (Object[]) field("players");
        int[] slots = (int[]) Host.get(p[1], "skillSlots");
        // character, then the player's and seat 1's cards and the player's stun after the skill:
        // 郭芙蓉 gives her lowest single, 姬无命 drops it, 杨蕙兰 stuns the player, 赛貂婵 takes his card
        int[][] cases = {{4, 3, 2, 0}, {9, 2, 2, 0}, {12, 2, 3, 6}, {14, 1, 4, 0}};
        for (int[] c : cases) {
            Host.set(screen, "stunTurns", new int[3]);
            Host.set(p[0], "hand", hand(13, 24));
            Host.set(p[1], "hand", hand(15, 27, 38));
            Host.call(p[1], "reorganize");
            Host.call(p[1], "applyAction", slots[c[0]]);
            assertEquals("character " + c[0], c[1], Host.call(p[0], "size"));
            assertEquals("character " + c[0], c[2], Host.call(p[1], "size"));
            assertEquals("character " + c[0], c[3], ((int[]) field("stunTurns"))[0]);
        }
    }

    /** Picks n cards from the cursor on (up takes a card, left steps on) and plays them; the seats answer. */
    private void playCards(int n, int plays) {
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                h.press(Host.LEFT);
            }
            h.press(Host.UP);
        }
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> ((int[]) field("playCounts"))[0] == plays, 3000));
        assertEquals(n, ((int[]) field("lastPlays"))[0]);
        assertTrue(h.waitFor(() -> playerLeads(), 10000));
    }

    @Test
    public void playerPlaysPairBombTripleAndPlane() {
        toTableMenu();
        Host.set(field("cardGame"), "random", new java.util.Random(1)); // a deal where the player bids first
        h.press(Host.FIRE);
        bidAndPlay();
        Object[] p = (Object[]) field("players");
        assertTrue((Boolean) Host.get(p[0], "locked"));
        // the deal is random, so the hands are arranged: the player holds 33, 4444, 555, a plane
        // 999 10 10 10 J Q and a K; seat 2 a pair of aces and singles, seat 1 singles
        Host.set(p[0], "hand", hand(13, 23, 14, 24, 34, 44, 15, 25, 35, 19, 29, 39, 110, 210, 310, 111, 112, 113));
        Host.set(p[2], "hand", hand(11, 21, 16, 18, 213));
        Host.set(p[1], "hand", hand(26, 28, 313));
        Host.set(p[0], "cursor", 0);
        playCards(2, 1);
        // seat 2 beats the pair with its aces, seat 1 passes, and the player bombs the aces
        Object trick = field("cardGame.currentTrick");
        assertEquals("对牌", Host.get(trick, "type"));
        assertEquals(12, Host.get(trick, "value"));
        h.press(Host.LEFT);
        playCards(4, 2);
        assertEquals(2, num("cardGame.multiplier"));
        // nobody beats the bomb: the player leads the triple, then the plane, and both seats pass
        h.press(Host.LEFT);
        playCards(3, 3);
        h.press(Host.LEFT);
        playCards(8, 4);
        assertEquals(1, Host.call(p[0], "size"));
        assertEquals(3, Host.call(p[2], "size"));
        assertEquals(3, Host.call(p[1], "size"));
    }
}
