/*
 * Plays the game end to end through testkit.Host: each test starts the MIDlet on a 240 x 320
 * screen, presses keys as a player would, and checks state read by name from the game's static and
 * instance fields. The helpers build on each other: toMenu starts the host, toField goes on to a
 * new game, toBattle and act drive a fight, and choose, tradeFirst and sellFirstAtShownPrice drive
 * the shops. The one host h is shared by the helpers and the running test, and close releases it
 * after each test. Waits poll a condition with a time limit and fail with a named message when it
 * runs out.
 */
package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import testkit.Host;

/** The RPG's jobs, each from the MIDlet's start, keys as a player presses them. */
public class GameTest {
    /**
     * The class whose statics the helpers read: gameScreen, instance, fieldScene, battleScene,
     * otherScreen, overlayScreen and miniGameScreen.
     */
    private static final String CANVAS = "com.obvilio.game.GameCanvas";
    /**
     * Set in toMenu; it stays null if a test fails before Host.start, which close allows for.
     */
    private Host h;

    @After
    public void close() {
        if (h != null) {
            h.close();
        }
    }

    private Object screen() {
        return h.getStatic(CANVAS, "gameScreen");
    }

    /**
     * Menu states as the tests use them: 14 is the sound question, 2 the main menu, 5 the question
     * whether to clear the save, 10 help and 11 about.
     */
    private int menuState() {
        return (Integer) Host.get(screen(), "state");
    }

    /**
     * Canvas states as the tests use them: 0 menus, 1 the field, 2 a battle, 3 the character
     * pages, 4 a shop and 5 the mini-game.
     */
    private int canvasState() {
        return (Integer) Host.get(h.getStatic(CANVAS, "instance"), "state");
    }

    /**
     * Scene states as the tests use them: 0 play, 3 a question, 4 the in-game menu, 5 help, 6
     * about, and 8 or above the ending.
     */
    private int sceneState() {
        return (Integer) h.getStatic("com.obvilio.game.GameScene", "sceneState");
    }

    private Object scene() {
        return h.getStatic(CANVAS, "fieldScene");
    }

    private Object battle() {
        return h.getStatic(CANVAS, "battleScene");
    }

    private Object save() {
        // Looked up again on each call; tests that keep the result in a local use that one object
        // across a trade.
        return h.callStatic("com.obvilio.game.SaveData", "getInstance");
    }

    private Object hero() {
        return Host.call(save(), "getStage", 0);
    }

    private int money() {
        return (Integer) Host.call(save(), "getMoney");
    }

    /** Polled through fields: a method called many times by reflection fails in the MIDlet's loader. */
    private boolean scriptRunning() {
        return Host.get(h.getStatic("com.obvilio.game.ScriptManager", "instance"), "player") != null;
    }

    /**
     * A timeout fails the test with the label what.
     */
    private void waitFor(String what, java.util.function.BooleanSupplier cond, int ms) {
        assertTrue(what, h.waitFor(cond, ms));
    }

    private void waitMenuState(int state, int ms) {
        waitFor("menu state " + state, () -> menuState() == state, ms);
    }

    /** Logos, the sound question ('5': on), the title drop, the main menu. */
    private void toMenu() {
        // The first wait allows 15 seconds for the logos to reach the sound question.
        h = Host.start("com.obvilio.engine.GameMIDlet", 240, 320);
        waitMenuState(14, 15000);
        // Answers the sound question with on, which startReachesMainMenu checks.
        h.press('5');
        waitMenuState(2, 8000);
    }

    /** A new game from the main menu: the town with the player. */
    private void toField() {
        toMenu();
        // The cursor rests on the first entry, new game.
        h.press('5');
        // All three must hold: the field canvas, a loaded scene, and play mode rather than a
        // dialog or menu.
        waitFor("field", () -> canvasState() == 1 && scene() != null && sceneState() == 0, 15000);
    }

    /**
     * Puts the player just below the person at (x, y), as walking up to them does, and presses '5';
     * then steps back out of their reach.
     */
    private void talkTo(int x, int y) {
        Object p = Host.call(scene(), "getPlayer");
        // Positions are pixels shifted left by 10, and y + 8 << 10 parses as (y + 8) << 10.
        // Example: y 80 gives 88 << 10 = 90112, the same point walkAndTalk stops at by walking.
        Host.set(p, "posX", x << 10);
        Host.set(p, "posY", y + 8 << 10);
        h.press('5');
        waitFor("script", this::scriptRunning, 3000);
        Host.set(p, "posY", y + 30 << 10);
    }

    /** Walks down into the encounter zone and to and fro until a battle starts. */
    private void toBattle() {
        // Holding '8' for a second walks into the zone; then left and right holds of 700 ms
        // alternate, up to 30 of them, until the canvas leaves state 1.
        h.hold('8', 1000);
        for (int k = 0; k < 30 && canvasState() == 1; k++) {
            h.hold(k % 2 == 0 ? '4' : '6', 700);
        }
        // Battle state 0 is the phase in which party members get their turn menus.
        waitFor("battle", () -> canvasState() == 2 && (Integer) Host.get(battle(), "state") == 0, 10000);
    }

    /** The party member whose turn menu shows, or null. */
    private Object turnOf() {
        // A runner's menu field is non-null only while its turn menu is showing.
        for (Object runner : (Object[]) Host.get(battle(), "runners")) {
            if (Host.get(runner, "menu") != null) {
                return runner;
            }
        }
        return null;
    }

    /** On a party member's turn: a direction picks attack (up), technique (left), item (right) or flee (down); '5' confirms the choice, the first entry and the first target. */
    private void act(char direction) {
        // Any of the three means the next key will be handled: the battle is over, a turn menu
        // shows, or a message is open.
        waitFor("turn", () -> canvasState() != 2 || turnOf() != null || Host.get(battle(), "dialog") != null, 15000);
        Object runner = turnOf();
        // With no turn menu, the only thing left to do is close the message.
        if (canvasState() != 2 || runner == null) {
            h.press('5'); // the battle's messages
            return;
        }
        h.press(direction);
        // The loop stops once paused clears, so a step that needs fewer confirmations gets fewer
        // presses; the cap of four keeps it from running on.
        for (int k = 0; k < 4 && Boolean.TRUE.equals(Host.get(runner, "paused")); k++) {
            h.press('5');
        }
    }

    private void fightToEnd() {
        // At most 40 turns; the loop ends as soon as the canvas leaves state 2, whether the battle
        // was won, lost or fled.
        for (int k = 0; k < 40 && canvasState() == 2; k++) {
            act('2');
        }
    }

    @Test
    public void startReachesMainMenu() {
        toMenu();
        // Sound is on because toMenu answered the question with '5'.
        assertEquals(Boolean.TRUE, h.getStatic("com.obvilio.util.GameUtil", "soundEnabled"));
        assertEquals(0, Host.get(screen(), "selectedIndex"));
    }

    @Test
    public void mainMenuSoundHelpAboutExit() {
        toMenu();
        // The main menu reads new game, load, sound, help, about, exit; two downs reach sound.
        h.press('8');
        h.press('8');
        h.press('5');
        assertEquals(Boolean.FALSE, h.getStatic("com.obvilio.util.GameUtil", "soundEnabled"));
        h.press('8');
        h.press('5');
        waitMenuState(10, 2000); // help
        h.press(Host.RSK);
        waitMenuState(2, 2000);
        h.press('8');
        h.press('5');
        waitMenuState(11, 2000); // about
        h.press(Host.RSK);
        waitMenuState(2, 2000);
        h.press('8');
        h.press('5');
        // Exit counts as done once the host shows no current screen.
        waitFor("exit", () -> h.current() == null, 3000);
    }

    @Test
    public void saveLoadAndNewGameAsksToClear() {
        toField();
        // 50 is added before saving and 7 after, so a correct load shows 50, not 57.
        Host.call(save(), "addMoney", 50);
        h.press(Host.LSK);
        // The in-game menu opens on the same press, so no wait is needed.
        assertEquals(4, sceneState());
        // The in-game menu reads return, save, sound, help, about, main menu; one down reaches
        // save.
        h.press('8');
        h.press('5'); // save
        assertEquals(Boolean.TRUE, h.callStatic("com.obvilio.util.GameUtil", "hasSave"));
        h.press('5');
        waitFor("back to play", () -> sceneState() == 0, 2000);
        Host.call(save(), "addMoney", 7);
        h.press(Host.LSK);
        // Five downs reach the main-menu entry, the sixth.
        for (int i = 0; i < 5; i++) {
            h.press('8');
        }
        h.press('5'); // main menu
        waitMenuState(2, 5000);
        h.press('8');
        h.press('5'); // load
        waitFor("field", () -> canvasState() == 1 && sceneState() == 0, 15000);
        // 50 and not 57 shows the load restored the saved game.
        assertEquals(50, money());
        h.press(Host.LSK);
        for (int i = 0; i < 5; i++) {
            h.press('8');
        }
        h.press('5');
        waitMenuState(2, 5000);
        // Up from load back to new game; with a save present it asks first, in menu state 5.
        h.press('2');
        h.press('5'); // new game
        waitMenuState(5, 2000); // clear the save?
        h.press('5');
        waitFor("new field", () -> canvasState() == 1 && sceneState() == 0, 15000);
        // Money back at 0 shows the save was cleared and a fresh game started.
        assertEquals(0, money());
    }

    @Test
    public void inGameMenuSoundHelpAboutReturn() {
        toField();
        h.press(Host.LSK);
        h.press('8');
        h.press('8');
        h.press('5'); // sound
        assertEquals(Boolean.FALSE, h.getStatic("com.obvilio.util.GameUtil", "soundEnabled"));
        h.press('8');
        h.press('5');
        assertEquals(5, sceneState()); // help
        h.press(Host.RSK);
        assertEquals(4, sceneState());
        h.press('8');
        h.press('5');
        assertEquals(6, sceneState()); // about
        h.press(Host.RSK);
        // Four ups from about, the fifth entry, back to return.
        for (int i = 0; i < 4; i++) {
            h.press('2');
        }
        h.press('5'); // back to the game
        assertEquals(0, sceneState());
    }

    @Test
    public void walkAndTalk() {
        toField();
        Object p = Host.call(scene(), "getPlayer");
        int y = (Integer) Host.get(p, "posY");
        // '2' walks up; the person at y 80 stops the player 8 pixels below them.
        h.hold('2', 3000);
        // Stopped by the person at (120, 80), touching them.
        assertEquals(88 << 10, Host.get(p, "posY"));
        assertTrue(y > 88 << 10);
        h.press('5');
        waitFor("speech", this::scriptRunning, 2000);
        assertNotNull(Host.get(scene(), "dialog"));
        Host.set(p, "posY", 120 << 10); // a step back
        h.press('5');
        waitFor("script done", () -> !scriptRunning(), 2000);
        assertEquals(1, ((int[]) Host.call(save(), "getPartyIds"))[0]); // the task it gives
    }

    @Test
    public void encounterAttackAndWin() {
        toField();
        toBattle();
        // Experience is read before the fight so the reward can be compared after it.
        int exp = (Integer) Host.call(hero(), "getExp");
        fightToEnd();
        waitFor("back on the field", () -> canvasState() == 1, 10000);
        assertTrue(money() > 0);
        assertTrue((Integer) Host.call(hero(), "getExp") > exp);
    }

    @Test
    public void techniqueItemAndFlee() {
        toField();
        // One of skill 0 is given so the item step has something to use up.
        Host.call(save(), "addSkill", 0);
        toBattle();
        act('4'); // technique
        // Energy falling below 30 is taken as the technique having been used.
        waitFor("technique", () -> (Integer) Host.get(((Object[]) Host.get(battle(), "runners"))[0], "energy") < 30, 8000);
        act('6'); // item
        Object save = save();
        waitFor("item used", () -> ((byte[]) Host.get(save, "skillCounts"))[0] == 0, 8000);
        // Fleeing is retried, up to 20 times, until the field shows again.
        for (int k = 0; k < 20 && canvasState() == 2; k++) {
            act('8'); // flee
        }
        waitFor("fled", () -> canvasState() == 1, 10000);
    }

    @Test
    public void defeatGoesToMainMenu() {
        toField();
        toBattle();
        Object[] runners = (Object[]) Host.get(battle(), "runners");
        // With the first runner at 1 hp the fight is expected to be lost, which must end at the
        // main menu.
        Host.set(runners[0], "hp", 1);
        fightToEnd();
        waitFor("main menu", () -> canvasState() == 0 && menuState() == 2, 20000);
    }

    @Test
    public void characterPages() {
        toField();
        // Item 0 gives the sword the equipment page needs, and party member 1 in slot 0 gives the
        // task page its first task.
        Host.call(save(), "addItem", 0);
        Host.call(save(), "setPartyMember", 0, 1); // the first task
        h.press(Host.RSK);
        assertEquals(3, canvasState());
        Object pages = h.getStatic(CANVAS, "otherScreen");
        // Each pass opens page `page` from the list at index 0, checks it, backs out and moves
        // down one row.
        for (int page = 1; page <= 5; page++) {
            h.press('5');
            // Gives the page change 700 ms to finish before pageIndex is read.
            h.run(700);
            assertEquals(page, Host.get(pages, "pageIndex"));
            if (page == 3) { // the hero, his first slot, the sword
                h.press('5');
                h.press('5');
                h.press('8');
                h.press('5');
                // Equipment slot 0 holding item 0 shows the sword was equipped.
                assertEquals(0, ((int[]) Host.call(hero(), "getEquipment"))[0]);
                h.press(Host.RSK);
            }
            h.press(Host.RSK);
            h.run(700);
            assertEquals(0, Host.get(pages, "pageIndex"));
            h.press('8');
        }
        // Page 5 is the task page; its text is the first task's.
        Object tasks = ((Object[]) Host.get(pages, "pages"))[5];
        assertEquals("和佟湘玉说话", Host.get(tasks, "text"));
    }

    /** The shop's question buy / sell / leave: down moves, '5' picks. */
    private Object choose(int choice) {
        waitFor("question", () -> canvasState() == 1 && sceneState() == 3, 3000);
        for (int i = 0; i < choice; i++) {
            h.press('8');
        }
        h.press('5');
        // Leave opens no shop, so the wait is for the script to end instead.
        if (choice == 2) {
            waitFor("left", () -> !scriptRunning(), 3000);
            return null;
        }
        waitFor("shop", () -> canvasState() == 4, 3000);
        // The dealer's class name tells which shop opened.
        return Host.get(h.getStatic(CANVAS, "overlayScreen"), "dealer");
    }

    /** In a shop: '5' on the first entry, '6' one more, '5' trades, '5' closes the note, back leaves. */
    private void tradeFirst() {
        h.press('5');
        h.press('6');
        h.press('5');
        h.press('5');
        h.press(Host.RSK);
    }

    /** In a sell list: trades the first row and checks that it paid the price its row shows for each one sold. */
    private void sellFirstAtShownPrice(Object dealer, String counts) {
        Object save = save();
        // Column 1 of row 0 is the price shown as text.
        int shown = Integer.parseInt(((String[]) Host.call(dealer, "getItemInfo", 0))[1]); // the row's price column
        int held = ((byte[]) Host.get(save, counts))[0];
        int money = money();
        tradeFirst();
        // Pay must equal price times the number actually sold. Example: price 5 with 3 held and 1
        // left gives 10.
        assertEquals(shown * (held - ((byte[]) Host.get(save, counts))[0]), money() - money);
    }

    @Test
    public void shopsBuyAndSell() {
        toField();
        Host.call(save(), "addMoney", 100);
        Object save = save();
        // The person at (40, 80) keeps the skill shop: buying opens a TradeMenu and selling a
        // SellDealer over skillCounts.
        talkTo(40, 80);
        assertTrue(choose(0).getClass().getName().endsWith("TradeMenu"));
        tradeFirst();
        assertTrue(((byte[]) Host.get(save, "skillCounts"))[0] > 0);
        int money = money();
        // Money started at 100 here, so less shows the purchase was paid for.
        assertTrue(money < 100);
        Object sell = choose(1);
        assertTrue(sell.getClass().getName().endsWith("SellDealer"));
        sellFirstAtShownPrice(sell, "skillCounts");
        assertTrue(money() > money);
        choose(2);
        money = money();
        // The person at (200, 80) keeps the equipment shop: a BuyDealer and an EquipDealer over
        // itemCounts.
        talkTo(200, 80);
        assertTrue(choose(0).getClass().getName().endsWith("BuyDealer"));
        tradeFirst();
        assertTrue(((byte[]) Host.get(save, "itemCounts"))[0] > 0);
        assertTrue(money() < money);
        money = money();
        sell = choose(1);
        assertTrue(sell.getClass().getName().endsWith("EquipDealer"));
        sellFirstAtShownPrice(sell, "itemCounts");
        assertTrue(money() > money);
        choose(2);
    }

    @Test
    public void innRestsTheParty() {
        toField();
        // hp 1 makes the inn's effect visible: resting brings the hero back to 90.
        Host.call(hero(), "setHp", 1);
        talkTo(40, 150);
        h.press('5');
        waitFor("rested", () -> !scriptRunning() && sceneState() == 0, 10000);
        assertEquals(90, Host.call(hero(), "getHp"));
    }

    @Test
    public void mapChange() {
        toField();
        Object p = Host.call(scene(), "getPlayer");
        // Placed near the top edge, so holding '2' walks up off the map into scene 25.
        Host.set(p, "posY", 40 << 10);
        h.hold('2', 1000);
        waitFor("street", () -> (Integer) h.getStatic("com.obvilio.game.GameScene", "sceneId") == 25
                && canvasState() == 1 && sceneState() == 0, 15000);
    }

    /** 郭芙蓉 joins: she walks in on the hero, follows him west, fights the scripted battle, stands in the party page; talking again is only her other line. */
    @Test
    public void joinWalkInScriptedBattleWithDropAndLevelUp() {
        toField();
        Object p = Host.call(scene(), "getPlayer");
        // Steps right in 100 ms holds until x reaches 200, at most 40 steps.
        for (int k = 0; k < 40 && (Integer) Host.get(p, "posX") < 200 << 10; k++) {
            h.hold('6', 100);
        }
        h.hold('8', 2000); // stopped by her at (200, 280)
        h.press('5');
        waitFor("speech", this::scriptRunning, 3000);
        h.press('5');
        // Object 1041 exists in the scene once her walk-in has started.
        waitFor("walk-in", () -> Host.call(scene(), "getObjectById", 1041) != null, 5000);
        Object her = Host.call(scene(), "getObjectById", 1041);
        // She walks in onto the hero's column.
        assertEquals(Host.get(p, "posX"), Host.get(her, "posX"));
        for (int k = 0; k < 40 && !scriptRunning(); k++) {
            h.hold('4', 100); // west, into the zone where she follows
        }
        Object tileX = Host.call(p, "getTileX");
        waitFor("battle", () -> canvasState() == 2, 15000);
        // She has followed west, from her start at 200 to below 190.
        assertTrue((Integer) Host.get(her, "posX") < 190 << 10);
        assertEquals(tileX, Host.call(her, "getTileX"));
        // The wait ends when the battle reports four actors, taken here as her having joined.
        waitFor("her in the battle", () -> (Integer) Host.get(battle(), "actorCount") == 4, 10000);
        // Runner 1 is her, and her stage must be the one held in party slot 1 of the save.
        assertEquals(Host.call(save(), "getStage", 1), Host.get(((Object[]) Host.get(battle(), "runners"))[1], "stage"));
        fightToEnd();
        waitFor("field", () -> canvasState() == 1 && !scriptRunning(), 20000);
        // 40 is exactly the scripted battle's reward, since a new game starts with no money.
        assertEquals(40, money());
        assertTrue((Integer) Host.call(hero(), "getStage") > 0);
        assertTrue(((byte[]) Host.get(save(), "skillCounts"))[0] > 0);
        h.press(Host.RSK);
        h.press('8');
        h.press('5'); // 队伍调整
        Object pages = h.getStatic(CANVAS, "otherScreen");
        waitFor("party page", () -> (Integer) Host.get(pages, "pageIndex") == 2, 3000);
        // Two selected members on the party page: the hero and her.
        assertEquals(2, Host.get(((Object[]) Host.get(pages, "pages"))[2], "selectedCount"));
        // Backs out one screen per press, at most six, until the field shows.
        for (int k = 0; k < 6 && canvasState() != 1; k++) {
            h.press(Host.RSK);
            h.run(500);
        }
        for (int k = 0; k < 40 && (Integer) Host.get(p, "posX") < 200 << 10; k++) {
            h.hold('6', 100);
        }
        h.press('5'); // her other line: no second walk-in, the field goes on painting
        waitFor("speech again", () -> Host.get(scene(), "dialog") != null, 3000);
        h.press('5');
        waitFor("talk ends", () -> !scriptRunning() && Host.get(scene(), "dialog") == null, 3000);
        assertEquals(1, canvasState());
    }

    @Test
    public void moleMiniGame() {
        toField();
        talkTo(200, 150);
        waitFor("mini-game", () -> canvasState() == 5, 5000);
        Object game = h.getStatic(CANVAS, "miniGameScreen");
        // timeLeft starts at 300 and drops once play begins, so '5' is pressed until it does.
        for (int k = 0; k < 10 && (Integer) Host.get(game, "timeLeft") == 300; k++) {
            h.press('5');
        }
        assertTrue((Integer) Host.get(game, "timeLeft") < 300);
        Host.set(game, "timeLeft", 5); // the last half second of the 30
        for (int k = 0; k < 10 && canvasState() == 5; k++) {
            h.press('5');
        }
        waitFor("field", () -> canvasState() == 1, 5000);
    }

    @Test
    public void endingCredits() {
        toField();
        talkTo(40, 280);
        h.press('5');
        // Ending states start at 8.
        waitFor("ending", () -> sceneState() >= 8, 5000);
        // Each '5' moves the ending on, at most 30 presses, until the canvas leaves the field
        // state.
        for (int k = 0; k < 30 && canvasState() == 1; k++) {
            h.press('5');
        }
        waitFor("main menu", () -> canvasState() == 0 && menuState() == 2, 30000);
    }
}
