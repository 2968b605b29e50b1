package com.obvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

import testkit.Host;

/** New game, the town, the dialog into a mahjong duel, the duel's end, and the in-game menu. */
public class StoryTest extends GameTestBase {
    static final String TABLE = "com.obvilio.game.MahjongTable";

    Object story() {
        return Host.get(canvas, "story");
    }

    int storyState() {
        return (Integer) Host.get(story(), "state");
    }

    Object battle() {
        return Host.get(canvas, "gameData");
    }

    int battleState() {
        return (Integer) Host.get(battle(), "state");
    }

    Object seat(int i) {
        return Array.get(h.getStatic(TABLE, "seats"), i);
    }

    /** New game: the progress bar, the town, and the first event's dialog. */
    void newGame() {
        toMenu();
        open(0);
        assertEquals(16, screen());
        assertTrue(h.waitFor(() -> screen() == 5 && storyState() == 4, 10000));
    }

    /**
     * The first line opens two choices; the second gives money, a book, exp, a title and affinity and
     * shows the reward popup; the next lines give a gift and show the affinity list, then the gift is
     * handed to speaker 1 (item pick and its result) before the duel line, or kept (RSK at the pick).
     */
    void takeRewards() {
        takeRewards(true);
    }

    void takeRewards(boolean give) {
        h.press('5');
        assertEquals(3, storyState());
        h.press(Host.DOWN);
        h.press('5');
        assertEquals(23, storyState());
        h.press('5');
        h.press('5');
        assertEquals(21, storyState());
        h.press('5');
        h.press('5');
        assertEquals(18, storyState());
        if (give) {
            h.press('5');
            assertEquals(19, storyState());
            h.press('5');
        } else {
            h.press(Host.RSK);
        }
        h.press('5');
        h.press('5');
    }

    @Test
    public void dialogChoiceGivesRewardsOrSaysNoMoney() {
        newGame();
        h.press('5');
        h.press('5');
        assertEquals(20, storyState());
        assertTrue(h.waitFor(() -> storyState() == 4, 3000));
        int money = (Integer) Host.get(seat(0), "score");
        int exp = (Integer) Host.get(seat(0), "levelProgress");
        takeRewards();
        assertEquals(money + 100, Host.get(seat(0), "score"));
        assertEquals(exp + 10, Host.get(seat(0), "levelProgress"));
        int[] items = (int[]) Host.get(seat(0), "tileHistory");
        assertEquals(1, items[12]);
        assertEquals(0, items[63]);
        assertEquals(1, Host.get(seat(0), "rank"));
        // affinity 5 from the reward, then 2 for the gift of item 63 to speaker 1
        assertEquals(7, ((int[]) Host.get(Host.get(story(), "playerData"), "counters"))[0]);
        assertEquals(16, storyState());
    }

    /** The dialog's last line starts the duel; the intro ends on the skill/item bar, RSK deals. */
    void toTable() {
        toTable(true);
    }

    void toTable(boolean give) {
        newGame();
        takeRewards(give);
        assertEquals(16, storyState());
        assertTrue(h.waitFor(() -> battleState() == 12, 8000));
    }

    void toDuel() {
        toTable();
        h.press(Host.RSK);
    }

    @Test
    public void duelDealsAndAiSeatsPlay() {
        toDuel();
        assertTrue(h.waitFor(() -> battleState() == 3, 25000));
        int[] hand = (int[]) Host.get(seat(0), "handCounts");
        int tiles = 0;
        for (int n : hand) tiles += n;
        assertTrue(tiles >= 13);
        int wall = (Integer) h.getStatic(TABLE, "wallPos");
        // the AI seats draw and discard until the human is asked
        assertTrue(h.waitFor(() -> (Integer) h.getStatic(TABLE, "wallPos") > wall + 1, 20000));
    }

    @Test
    public void drawnRoundThenQuitReturnsToTown() {
        toTable();
        drawAndQuit();
        assertEquals(15, storyState());
    }

    /** Plays a round to a draw (three tiles left, winds that each seat throws) and quits the table. */
    void drawAndQuit() {
        deal();
        h.setStatic(TABLE, "wallPos", 89);
        rigDealt(new int[][] { { 0, 2, 4, 6, 8, 9, 11, 13, 15, 17, 19, 21, 23 }, AI, AI, AI });
        for (int i = 0; i < 20 && battleState() != 7; i++) {
            if (battleState() == 3 && Host.get(battle(), "activePlayer") == seat(0) && stage() == 0) h.press('5'); else h.run(200);
        }
        assertEquals(7, battleState());
        h.press('5');
        assertEquals(8, battleState());
        h.press(Host.DOWN);
        h.press('5');
    }

    @Test
    public void inGameMenuSavesAndLoads() {
        newGame();
        h.press('5');
        Host.set(story(), "state", 15);
        assertTrue(h.waitFor(() -> storyState() == 15, 2000));
        h.press(Host.RSK);
        assertEquals(3, screen());
        h.press(Host.RIGHT);
        h.press('5');
        assertEquals(13, screen());
        h.press('5');
        assertTrue(h.waitFor(() -> screen() == 3, 5000));
        Object save = Host.get(canvas, "saveStore");
        Host.set(seat(0), "score", 7);
        h.press(Host.RIGHT);
        h.press('5');
        assertTrue(h.waitFor(() -> screen() == 5, 10000));
        assertEquals(1000, Host.get(seat(0), "score"));
        assertEquals(save, Host.get(canvas, "saveStore"));
    }

    /** From the table through the in-game menu to the main menu: a new game starts without the old affinity. */
    @Test
    public void newGameClearsTheOldAffinity() {
        toTable();
        int[] affinity = (int[]) Host.get(Host.get(story(), "playerData"), "counters");
        assertEquals(7, affinity[0]);
        deal();
        assertTrue(h.waitFor(() -> battleState() == 3, 25000));
        h.press(Host.RSK);
        assertEquals(3, screen());
        h.press(Host.RSK);
        assertEquals(13, screen());
        h.press(Host.DOWN);
        h.press('5');
        assertEquals(2, screen());
        open(0);
        assertTrue(h.waitFor(() -> screen() == 5 && storyState() == 4, 10000));
        assertEquals(0, affinity[0]);
    }

    @Test
    public void hideNotifyInStoryOpensInGameMenu() {
        newGame();
        Host.call(canvas, "hideNotify");
        assertEquals(3, screen());
        h.press('5');
        assertEquals(5, screen());
    }

    Object town() {
        return Host.get(story(), "renderer");
    }

    int townMode() {
        return (Integer) Host.get(town(), "mode");
    }

    /** Presses '5' through the round's end screens until the story shows a dialog (state 4) again. */
    void toNextDialog() {
        for (int i = 0; i < 6 && !h.waitFor(() -> battleState() == 0 && storyState() == 4, 1500); i++) {
            h.press('5');
        }
        assertEquals(4, storyState());
    }

    /** A won match (as if four rounds were played) and its event's dialog lead into the town. */
    void toTown() {
        toTable();
        Host.set(battle(), "retryCount", 1);
        winRound();
        toNextDialog();
        h.press('5');
        assertTrue(h.waitFor(() -> storyState() == 15 && townMode() == 1, 3000));
    }

    /** Moves the town cursor right to entry i (across the page jumps) and enters it. */
    void enter(int menuIndex) {
        for (int i = 0; i < 8 && (Integer) Host.get(town(), "menuIndex") != menuIndex; i++) {
            h.press(Host.RIGHT);
        }
        h.press('5');
    }

    @Test
    public void townLocationsCheckTheirRequirementsAndAVisitReturns() {
        toTown();
        assertEquals(3, Host.get(town(), "menuIndex"));
        h.press(Host.LEFT);
        h.press('5');
        assertEquals(7, townMode());
        h.press('5');
        enter(3);
        // location 16's event: its line returns to the town
        assertTrue(h.waitFor(() -> storyState() == 4, 3000));
        assertEquals(0, townMode());
        assertEquals(16, Host.get(town(), "locationId"));
        h.press('5');
        assertTrue(h.waitFor(() -> storyState() == 15 && townMode() == 1, 3000));
        h.press(Host.RSK);
        assertEquals(3, screen());
    }

    @Test
    public void hallOpensAFreeDuelThatQuitsToTheTown() {
        toTown();
        for (int i = 0; i < 3; i++) {
            h.press(Host.LEFT);
        }
        h.press('5');
        // location 23: its line opens a duel at the hall's stake, then each round asks to go on
        assertTrue(h.waitFor(() -> storyState() == 4, 3000));
        h.press('5');
        assertTrue(h.waitFor(() -> battleState() == 12, 8000));
        assertEquals(22, storyState());
        assertEquals(50, Host.get(Host.get(battle(), "table"), "scoreUnit"));
        drawAndQuit();
        assertTrue(h.waitFor(() -> storyState() == 15 && townMode() == 1, 3000));
        assertEquals(0, Host.get(town(), "menuIndex"));
    }

    @Test
    public void fortDuelWonLeadsToVictoryScreen() {
        toTown();
        enter(4);
        enter(10);
        enter(14);
        assertTrue(h.waitFor(() -> storyState() == 4, 3000));
        assertEquals(27, Host.get(town(), "locationId"));
        h.press('5');
        // speaker 19's duel ends after one round, counted as won: event 15 ends the game
        assertTrue(h.waitFor(() -> battleState() == 12, 8000));
        winRound();
        toNextDialog();
        h.press('5');
        assertTrue(h.waitFor(() -> screen() == 9, 3000));
        h.press('5');
        assertEquals(2, screen());
    }

    @Test
    public void aiWinOnTheHumansDiscardLosesTheMatch() {
        toTable();
        Host.set(battle(), "retryCount", 1);
        // seat 1 waits on 23 or 26 (a drawn wind goes out); the human draws a 26 and throws it
        rig(new int[][] { AI, { 0, 1, 2, 3, 4, 5, 10, 11, 12, 24, 25, 7, 7 }, AI, AI }, 26);
        int score = (Integer) Host.get(seat(0), "score");
        human(0);
        h.press('5');
        assertTrue(h.waitFor(() -> battleState() == 4, 10000));
        int[] flags = (int[]) Host.get(Host.get(battle(), "table"), "fanFlags");
        int fan = (Integer) h.getStatic(TABLE, "fanTotal");
        assertEquals(0, flags[24] + flags[25] + flags[26]);
        // only the discarder pays
        assertEquals(score - fan * (Integer) Host.get(Host.get(battle(), "table"), "scoreUnit"), Host.get(seat(0), "score"));
        assertEquals(1000, Host.get(seat(2), "score"));
        toNextDialog();
        h.press('5');
        assertTrue(h.waitFor(() -> screen() == 8, 3000));
        h.press('5');
        assertEquals(2, screen());
    }

    @Test
    public void townBookTeachesSkillAndTaskShows() {
        toTown();
        Object town = town();
        h.press(Host.LSK);
        h.press(Host.RIGHT);
        h.press('5');
        assertEquals(4, Host.get(town, "mode"));
        h.press('5');
        assertEquals(1, ((int[]) Host.get(seat(0), "discardOrder"))[0]);
        assertEquals(0, ((int[]) Host.get(seat(0), "tileHistory"))[12]);
        assertTrue(h.waitFor(() -> (Integer) Host.get(town, "mode") == 4, 3000));
        h.press(Host.RSK);
        h.press(Host.LSK);
        h.press(Host.LEFT);
        h.press('5');
        assertEquals(3, Host.get(town, "mode"));
        assertEquals(0, Host.get(town, "selectedBook"));
        h.press(Host.RSK);
        h.press(Host.LSK);
        h.press(Host.RIGHT);
        h.press(Host.RIGHT);
        h.press('5');
        assertEquals(6, Host.get(town, "mode"));
        assertEquals("step 1", ((String[]) Host.get(town, "taskTexts"))[1]);
        h.press(Host.RSK);
        assertEquals(2, Host.get(town, "mode"));
    }

    int stage() {
        return (Integer) Host.get(seat(0), "stage");
    }

    /** Moves the human's claim cursor to column col (0 chow, 1 pong, 2 kong, 4 win, 5 pass) and confirms. */
    void pick(int col) {
        for (int i = 0; i < 6 && (Integer) Host.get(seat(0), "sequenceCount") != col; i++) {
            h.press(Host.RIGHT);
        }
        h.press('5');
    }

    /** Waits for the human's claim row, checks that column col is offered, and takes it. */
    void claim(int col) {
        human(10);
        assertEquals(1, ((int[]) Host.get(seat(0), "handSlots"))[col]);
        pick(col);
    }

    /** Waits until it is the human's turn in the given stage (0 discard, 10 claim row). */
    void human(int stage) {
        assertTrue(h.waitFor(() -> battleState() == 3 && Host.get(battle(), "activePlayer") == seat(0) && stage() == stage, 30000));
    }

    /**
     * Deals by the table's own code, then, while the deal is animated, gives each seat its hand
     * and stacks the wall: a wind (28) for each AI seat that draws before the human's first turn,
     * then the given tiles, then winds (the dealt flowers go with the dealt hands). Seat 2 makes no
     * skill attacks, so the AI plays by its rules.
     */
    void rig(int[][] hands, int... tiles) {
        deal();
        rigDealt(hands, tiles);
    }

    void deal() {
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> battleState() == 17 || battleState() == 18, 25000));
        Host.set(seat(2), "nAttackTime", 0);
    }

    void rigDealt(int[][] hands, int... tiles) {
        for (int s = 0; s < 4; s++) {
            int[] counts = (int[]) Host.get(seat(s), "handCounts");
            java.util.Arrays.fill(counts, 0);
            for (int t : hands[s]) counts[t]++;
            Host.call(seat(s), "rebuildMeldSlots");
            Host.set(seat(s), "flowerStat", 0);
        }
        int[] wall = (int[]) h.getStatic(TABLE, "wall");
        java.util.Arrays.fill(wall, (Integer) h.getStatic(TABLE, "wallPos"), wall.length, 28);
        int at = (Integer) h.getStatic(TABLE, "wallPos") + (4 - (Integer) Host.get(Host.get(battle(), "activePlayer"), "seatIndex")) % 4;
        System.arraycopy(tiles, 0, wall, at, tiles.length);
        // the dice and the deal end on the next frame
        Host.set(battle(), "animStep", 20);
        Host.set(battle(), "effectTicks", 85);
    }

    /** Six two-tile runs and a single: no pair, no honour, far from ready; a drawn wind goes straight out. */
    static final int[] AI = { 1, 2, 5, 6, 10, 11, 14, 15, 19, 20, 22, 23, 18 };

    int count(Object seat, String field) {
        return (Integer) Host.get(seat, field);
    }

    @Test
    public void humanConcealedKongPongUpgradedKongAndChow() {
        toTable();
        Object me = seat(0);
        rig(new int[][] { { 0, 0, 0, 27, 27, 24, 25, 31, 32, 4, 9, 13, 17 }, AI, AI, AI },
                0, 33, 27, 30, 29, 28, 27, 33, 30, 29, 26);
        // the fourth 0 drawn: kong of four from the hand, then a replacement to throw
        claim(2);
        human(0);
        assertEquals(1, count(me, "concealedKongCount"));
        h.press('5');
        // seat 1 throws the drawn 27: the human pongs it and throws the highest tile
        claim(1);
        human(0);
        assertEquals(1, count(me, "pongCount"));
        h.press('5');
        // the fourth 27 drawn: the pong becomes a kong
        claim(2);
        human(0);
        assertEquals(1, count(me, "kongCount"));
        assertEquals(-1, ((int[]) Host.get(me, "pongTiles"))[0]);
        assertEquals(27, ((int[]) Host.get(me, "kongTiles"))[0]);
        assertEquals(4, ((int[]) Host.get(me, "exposedCounts"))[27]);
        h.press('5');
        // seat 3, the seat before the human, throws 26: 24 25 26 is a chow
        claim(0);
        human(0);
        assertEquals(1, count(me, "chowCount"));
        assertEquals(24, ((int[]) Host.get(me, "chowTiles"))[0]);
    }

    @Test
    public void aiPongBeatsChowAndTheNextSeatChows() {
        toTable();
        // seat 1 could chow a 5 with 3 4 or 6 7, seat 2 holds two 5s, seat 3 holds 24 25
        rig(new int[][] { { 0, 2, 4, 6, 8, 9, 11, 13, 15, 17, 19, 21, 23 },
                { 3, 4, 6, 7, 0, 1, 9, 10, 12, 13, 15, 16, 18 },
                { 5, 5, 26, 0, 1, 9, 10, 12, 13, 15, 16, 18, 19 },
                { 0, 1, 3, 4, 6, 7, 9, 10, 12, 13, 24, 25, 18 } },
                33, 32, 31, 30, 5);
        human(0);
        h.press('5');
        human(0);
        assertEquals(5, Host.get(seat(0), "drawnTile"));
        h.press('5');
        // the human's 5: seat 2's pong goes before seat 1's chow; seat 2 then throws 26 to seat 3
        assertTrue(h.waitFor(() -> count(seat(3), "chowCount") == 1, 20000));
        assertEquals(1, count(seat(2), "pongCount"));
        assertEquals(5, ((int[]) Host.get(seat(2), "pongTiles"))[0]);
        assertEquals(0, count(seat(1), "chowCount"));
        assertEquals(24, ((int[]) Host.get(seat(3), "chowTiles"))[0]);
    }

    /** Plays a round that the human wins on the first draw, to the fan table. */
    void winRound() {
        rig(new int[][] { { 0, 1, 2, 3, 4, 5, 10, 11, 12, 24, 25, 26, 7 }, AI, AI, AI }, 7);
        claim(4);
        assertTrue(h.waitFor(() -> battleState() == 4, 5000));
        assertTrue((Integer) h.getStatic(TABLE, "fanTotal") > 0);
    }

    @Test
    public void humanWinIsScoredAndLevelsUp() {
        toTable();
        Object me = seat(0);
        int score = (Integer) Host.get(me, "score");
        winRound();
        h.press('5');
        assertEquals(22, battleState());
        h.press('5');
        assertEquals(23, battleState());
        assertEquals(2, Host.get(me, "level"));
        assertTrue((Integer) Host.get(me, "score") > score);
        h.press('5');
        // the round counts toward the five of the match; the next waits on the skill/item bar
        assertEquals(4, Host.get(battle(), "retryCount"));
        assertTrue(h.waitFor(() -> battleState() == 12, 3000));
    }

    /**
     * The fan checks see the winning hand, held tiles and melds: a pure straight held and a pong
     * of 27 taken from seat 1. The human throws the drawn 33, pongs, throws the 17, and draws the
     * 9 that pairs. The fan list draws a row for each fan.
     */
    @Test
    public void winScoresTheWholeHandAndListsItsFans() {
        toTable();
        rig(new int[][] { { 27, 27, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 17 }, AI, AI, AI }, 33, 27, 28, 28, 28, 9);
        human(0);
        h.press('5');
        claim(1);
        // throwing the 17 makes the hand ready: the human passes on declaring it
        human(10);
        pick(5);
        human(0);
        h.press('5');
        claim(4);
        assertTrue(h.waitFor(() -> battleState() == 4, 5000));
        int[] flags = (int[]) Host.get(Host.get(battle(), "table"), "fanFlags");
        // 16 for the straight, 1 each for six small fans, the pung of 27 among them
        assertEquals(1, flags[27]);
        assertEquals(1, flags[72]);
        assertEquals(0, flags[24] + flags[25] + flags[26]);
        assertEquals(22, h.getStatic(TABLE, "fanTotal"));
        // the first row of the list, "fan27 16番", is drawn over the panel
        assertTrue(h.waitFor(() -> {
            java.awt.image.BufferedImage shot = h.screen();
            for (int x = 40; x < 80; x++) {
                for (int y = 88; y < 100; y++) {
                    if (shot.getRGB(x, y) != shot.getRGB(30, 94)) return true;
                }
            }
            return false;
        }, 3000));
    }

    @Test
    public void bookInDuelTeachesSkillThatDealsTheHand() {
        toTable(false);
        h.press(Host.RIGHT);
        h.press('5');
        assertEquals(13, battleState());
        assertEquals(12, Host.get(seat(0), "pongTarget"));
        h.press('5');
        assertEquals(1, ((int[]) Host.get(seat(0), "discardOrder"))[0]);
        assertTrue(h.waitFor(() -> battleState() == 13, 3000));
        // the kept gift is the next item listed
        assertEquals(63, Host.get(seat(0), "pongTarget"));
        h.press(Host.RSK);
        assertEquals(12, battleState());
        h.press('5');
        assertEquals(2, battleState());
        h.press('5');
        assertEquals(70, Host.get(seat(0), "coins"));
        assertTrue(h.waitFor(() -> battleState() == 3, 25000));
        int[] hand = (int[]) Host.get(seat(0), "handCounts");
        assertTrue(hand[27] + hand[28] + hand[29] + hand[30] >= 7);
    }
}
