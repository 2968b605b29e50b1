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

    /** The first line opens two choices; the second gives money, an item, exp, a title, affinity. */
    void takeRewards() {
        h.press('5');
        assertEquals(3, storyState());
        h.press(Host.DOWN);
        h.press('5');
        assertEquals(4, storyState());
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
        h.press('5');
        h.press(Host.DOWN);
        h.press('5');
        assertEquals(money + 100, Host.get(seat(0), "score"));
        assertEquals(exp + 10, Host.get(seat(0), "levelProgress"));
        assertEquals(1, ((int[]) Host.get(seat(0), "tileHistory"))[0]);
        assertEquals(1, Host.get(seat(0), "rank"));
        assertEquals(5, ((int[]) Host.get(Host.get(story(), "playerData"), "counters"))[0]);
    }

    /** The dialog's last line starts the duel; the intro ends on the skill/item bar, RSK deals. */
    void toDuel() {
        newGame();
        takeRewards();
        assertEquals(16, storyState());
        assertTrue(h.waitFor(() -> battleState() == 12, 8000));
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
}
