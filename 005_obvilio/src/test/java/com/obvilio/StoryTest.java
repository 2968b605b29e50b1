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
        toDuel();
        assertTrue(h.waitFor(() -> battleState() == 3, 25000));
        h.setStatic(TABLE, "wallPos", 89);
        for (int i = 0; i < 150 && battleState() != 8 && battleState() != 9; i++) {
            h.press('5');
        }
        h.press(Host.DOWN);
        h.press('5');
        assertEquals(15, storyState());
    }

    @Test
    public void lastRoundOfMatchSettlesAndReturnsToTown() {
        toDuel();
        Host.set(battle(), "retryCount", 1);
        Host.set(seat(0), "score", 5000);
        Host.call(battle(), "settleRoundScores");
        assertEquals(1, Host.get(seat(0), "roundCount"));
        assertEquals(5, Host.get(battle(), "retryCount"));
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

    /** Moves the human's claim cursor to column col (4 win, 5 pass) and confirms. */
    void pick(int col) {
        for (int i = 0; i < 6 && (Integer) Host.get(seat(0), "sequenceCount") != col; i++) {
            h.press(Host.RIGHT);
        }
        h.press('5');
    }

    /** Passes every claim until the human has drawn and must discard. */
    Object toHumanDiscard() {
        Object me = seat(0);
        for (int i = 0; i < 150 && !(battleState() == 3 && Host.get(battle(), "activePlayer") == me && stage() == 0); i++) {
            if (stage() == 10) pick(5); else h.run(300);
        }
        assertEquals(0, stage());
        return me;
    }

    /** Gives the human 14 tiles: three each of tiles 0 to 3, then a and b; the cursor is on b. */
    void rigHand(Object me, int a, int b) {
        int[] hand = (int[]) Host.get(me, "handCounts");
        java.util.Arrays.fill(hand, 0);
        hand[0] = hand[1] = hand[2] = hand[3] = 3;
        hand[a]++;
        hand[b]++;
        Host.call(me, "rebuildMeldSlots");
        Host.set(me, "slotIndex", 13);
        Host.set(me, "currentTile", b);
    }

    void fillWall(int tile) {
        int[] wall = (int[]) h.getStatic(TABLE, "wall");
        java.util.Arrays.fill(wall, (Integer) h.getStatic(TABLE, "wallPos"), wall.length, tile);
    }

    @Test
    public void humanWinIsScoredThenLevelsUp() {
        toDuel();
        Object me = toHumanDiscard();
        // a hand waiting on tile 4, a wind to throw, and a wall of 4s
        rigHand(me, 4, 30);
        fillWall(4);
        int score = (Integer) Host.get(me, "score");
        h.press('5');
        assertTrue(h.waitFor(() -> stage() == 10 && ((int[]) Host.get(me, "handSlots"))[4] == 1, 30000));
        pick(4);
        assertTrue(h.waitFor(() -> battleState() == 4, 5000));
        assertTrue((Integer) h.getStatic(TABLE, "fanTotal") > 0);
        h.press('5');
        assertEquals(22, battleState());
        h.press('5');
        assertEquals(23, battleState());
        assertEquals(2, Host.get(me, "level"));
        assertTrue((Integer) Host.get(me, "score") > score);
        h.press('5');
        // the round counts toward the five of the match
        assertEquals(4, Host.get(battle(), "retryCount"));
    }

    @Test
    public void kongOfFourTiles() {
        toDuel();
        Object me = toHumanDiscard();
        rigHand(me, 0, 30);
        fillWall(31);
        h.press('5');
        assertTrue(h.waitFor(() -> stage() == 10 && ((int[]) Host.get(me, "handSlots"))[2] == 1, 30000));
        pick(2);
        assertTrue(h.waitFor(() -> (Integer) Host.get(me, "kongCount") + (Integer) Host.get(me, "concealedKongCount") == 1, 5000));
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
