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
     * handed to speaker 1 (item pick and its result) before the duel line.
     */
    void takeRewards() {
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
        h.press('5');
        assertEquals(19, storyState());
        h.press('5');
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
        newGame();
        takeRewards();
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
        deal();
        // three tiles left: winds that each seat throws, then the wall is empty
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
        assertEquals(15, storyState());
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

    @Test
    public void hideNotifyInStoryOpensInGameMenu() {
        newGame();
        Host.call(canvas, "hideNotify");
        assertEquals(3, screen());
        h.press('5');
        assertEquals(5, screen());
    }

    /** After the duel of event 0 the match result picks the next event: its dialog ends the game. */
    void afterDuel(int roundCount, int endScreen) {
        newGame();
        takeRewards();
        Host.set(seat(0), "roundCount", roundCount);
        Host.set(story(), "state", 15);
        assertTrue(h.waitFor(() -> storyState() == 4, 3000));
        h.press('5');
        assertTrue(h.waitFor(() -> screen() == endScreen, 3000));
        h.press('5');
        assertEquals(2, screen());
    }

    @Test
    public void wonMatchLeadsToVictoryScreen() {
        afterDuel(1, 9);
    }

    @Test
    public void lostMatchLeadsToDefeatScreen() {
        afterDuel(0, 8);
    }

    @Test
    public void townLocationsCheckTheirRequirements() {
        newGame();
        ((int[]) Host.get(Host.get(story(), "playerData"), "completed"))[0] = 1;
        Host.set(story(), "state", 15);
        Object town = Host.get(story(), "renderer");
        assertEquals(3, Host.get(town, "menuIndex"));
        h.press(Host.LEFT);
        h.press('5');
        assertEquals(7, Host.get(town, "mode"));
        h.press('5');
        h.press(Host.RIGHT);
        h.press('5');
        assertEquals(0, Host.get(town, "mode"));
        assertEquals(16, Host.get(town, "locationId"));
    }

    @Test
    public void townBookTeachesSkillAndTaskShows() {
        newGame();
        int[] completed = (int[]) Host.get(Host.get(story(), "playerData"), "completed");
        completed[0] = 1;
        completed[1] = 1;
        ((int[]) Host.get(seat(0), "tileHistory"))[12] = 1;
        Host.set(story(), "state", 15);
        Object town = Host.get(story(), "renderer");
        assertTrue(h.waitFor(() -> (Integer) Host.get(town, "mode") == 1, 3000));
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
        assertEquals(1, Host.get(town, "mode"));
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
    public void humanWinIsScoredLevelsUpAndTheFifthRoundEndsTheMatch() {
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
        // as if three more rounds were played: the next win ends the match, won against seat 2
        Host.set(battle(), "retryCount", 1);
        winRound();
        for (int i = 0; i < 3 && battleState() != 0; i++) {
            h.press('5');
        }
        // the duel is left for the story, which picks its next event by the result
        assertEquals(0, battleState());
        assertEquals(1, Host.get(me, "roundCount"));
        assertEquals(5, Host.get(battle(), "retryCount"));
        assertEquals(4, storyState());
    }

    @Test
    public void bookInDuelTeachesSkillThatDealsTheHand() {
        toTable();
        h.press(Host.RIGHT);
        h.press('5');
        assertEquals(13, battleState());
        assertEquals(12, Host.get(seat(0), "pongTarget"));
        h.press('5');
        assertEquals(1, ((int[]) Host.get(seat(0), "discardOrder"))[0]);
        assertTrue(h.waitFor(() -> battleState() == 13, 3000));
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
