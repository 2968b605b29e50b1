package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import testkit.Host;

/** The tank artillery RPG, played from its MIDlet as a player does. */
public class GameTest {
    private static final String UI = "com.obvilio.game.GameInterface";
    private Host h;

    private int uiState() {
        return ((Number) Host.get(ui(), "_state")).intValue();
    }

    private void reach(int state, int ms) {
        assertTrue("state " + state + ", at " + uiState(), h.waitFor(() -> uiState() == state, ms));
    }

    /** Logo, global load, 4: main menu. */
    private void toMainMenu() {
        h = Host.start("com.obvilio.engine.GameMIDlet", 240, 320);
        reach(4, 15000);
    }

    private Object ui() {
        return h.getStatic(UI, "_instance");
    }

    /** Presses key until the menu cursor field shows item, then fire. */
    private void select(String cursor, int key, int item) {
        while ((Integer) Host.get(ui(), cursor) != item) {
            h.press(key);
        }
        h.press(Host.FIRE);
    }

    /** Main menu item 0 new game .. 6 exit. */
    private void choose(int item) {
        select("_menuItem", Host.RIGHT, item);
    }

    /** In-game menu (state 18) item 2 continue .. 6 exit. */
    private void inMenu(int item) {
        select("_curItemIndex", Host.DOWN, item);
    }

    @After
    public void close() {
        if (h != null) {
            h.close();
        }
    }

    @Test
    public void startReachesMainMenu() {
        toMainMenu();
    }

    @Test
    public void volumeStepsBetweenZeroAndFive() {
        toMainMenu();
        choose(3);
        reach(6, 3000);
        for (int i = 0; i < 5; i++) {
            h.press(Host.RIGHT);
        }
        assertEquals(5, h.getStatic(UI, "_soundSize"));
        for (int i = 0; i < 7; i++) {
            h.press(Host.LEFT);
        }
        assertEquals(0, h.getStatic(UI, "_soundSize"));
        h.press(Host.RSK);
        reach(4, 3000);
    }

    @Test
    public void helpPagesAndAbout() {
        toMainMenu();
        choose(4);
        reach(7, 3000);
        assertTrue(((String) Host.get(ui(), "_text")).startsWith("Tr"));
        h.press(Host.RIGHT);
        assertEquals(6, Host.get(ui(), "_next"));
        h.press(Host.RIGHT);
        assertEquals(6, Host.get(ui(), "_next"));
        h.press(Host.RSK);
        reach(4, 3000);
        choose(5);
        reach(8, 3000);
        assertEquals("obvilio\r\n1.0", Host.get(ui(), "_text"));
    }

    @Test
    public void exitConfirmsThenOtherGamesScreenQuits() {
        toMainMenu();
        choose(6);
        reach(9, 3000);
        h.press(Host.RSK);
        reach(4, 3000);
        choose(6);
        reach(9, 3000);
        h.press(Host.LSK);
        reach(16, 3000);
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> h.current() == null, 3000));
    }

    @Test
    public void moreGamesOpensTheLinkAndQuits() {
        toMainMenu();
        choose(2);
        assertTrue(h.waitFor(() -> h.current() == null, 5000));
        h.run(2000); // the game sleeps 1.5 s in paint, then quits once more

    }

    @Test
    public void loadScreenCyclesThreeEmptySlots() {
        toMainMenu();
        choose(1);
        reach(10, 3000);
        h.press(Host.UP);
        assertEquals(2, Host.get(ui(), "_curRmsIndex"));
        h.press(Host.DOWN);
        assertEquals(0, Host.get(ui(), "_curRmsIndex"));
        h.press(Host.FIRE);
        reach(10, 1000);
        h.press(Host.RSK);
        reach(4, 3000);
    }

    /** Fire until the menu's message box is closed. */
    private void closeTip(Object menu) {
        for (int i = 0; i < 8 && (Boolean) Host.get(menu, "_callMessage"); i++) {
            h.press(Host.FIRE);
        }
    }

    /** In the shop's buy or sell page: the first item, one piece, confirmed; then the tip. */
    private void shopDeal(Object shop) {
        for (int key : new int[] {Host.DOWN, Host.FIRE, Host.UP, Host.LSK}) {
            h.press(key);
        }
        closeTip(shop);
    }

    private int logicState() {
        return ((Number) h.getStatic("com.obvilio.game.GameMainLogic", "_state")).intValue();
    }

    /** Cleared mask bytes of the terrain: bombs carve the ground. */
    private int carved() {
        int n = 0;
        for (byte[] m : (byte[][]) Host.get(Host.get(h.getStatic("com.obvilio.game.Scene", "_instance"), "_bk"), "tileMask")) {
            for (byte b : m) {
                n += b != -1 ? 1 : 0;
            }
        }
        return n;
    }

    private int level() {
        return ((Number) Host.get(h.callStatic("com.obvilio.game.GameMainLogic", "getInstance"), "_level")).intValue();
    }

    private int focusX() {
        return (Integer) Host.get(h.getStatic("com.obvilio.game.Scene", "_focus"), "_x") >> 10;
    }

    private int money() {
        return (Integer) Host.get(h.callStatic("com.obvilio.game.RoleTeamData", "getInstance"), "_money");
    }

    /** New game: loading, then the town (level 2) runs. */
    private void toTown() {
        toMainMenu();
        choose(0);
        assertTrue(h.waitFor(() -> logicState() == 1, 10000));
        Object scene = h.getStatic("com.obvilio.game.Scene", "_instance");
        assertTrue(h.waitFor(() -> !(Boolean) Host.get(scene, "_isChangetoNewScene"), 5000));
    }

    /** Walks along the town until the tank stands within 6 px of x. */
    private void walkTo(int x) {
        for (int i = 0; i < 40 && Math.abs(focusX() - x) > 6; i++) {
            h.hold(focusX() < x ? Host.RIGHT : Host.LEFT, Math.max(80, Math.min(1500, Math.abs(focusX() - x) * 8)));
        }
        assertTrue("at " + focusX(), Math.abs(focusX() - x) <= 6);
    }

    /** The first townsman greets and gives 500. */
    private void talkForMoney() {
        int before = money();
        walkTo(120);
        h.press(Host.FIRE);
        h.run(1000);
        for (int i = 0; i < 5 && money() == before; i++) {
            h.press(Host.FIRE);
        }
        assertEquals(before + 500, money());
    }

    @Test
    public void townWalkTalkAndShop() {
        toTown();
        int x = focusX();
        h.hold(Host.RIGHT, 600);
        assertTrue(x + " " + focusX(), focusX() > x);
        talkForMoney();

        walkTo(200); // the shop keeper: buy tool 0 (10 each), then sell it back at half price
        h.press(Host.FIRE);
        reach(19, 3000);
        Object shop = Host.get(ui(), "_gameui");
        assertEquals(2, Host.get(shop, "_state"));
        shopDeal(shop);
        int[] tools = (int[]) Host.get(h.callStatic("com.obvilio.game.RoleTeamData", "getInstance"), "_toolPackage");
        int bought = tools[0];
        assertTrue(bought > 0);
        assertEquals(500 - 10 * bought, money());
        assertTrue((Boolean) Host.get(shop, "_selShopRootMenu")); // the tip's close reopens the shop
        h.press(Host.RIGHT);
        shopDeal(shop);
        assertTrue(tools[0] < bought);
        assertEquals(500 - 10 * bought + 5 * (bought - tools[0]), money());
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> logicState() == 1, 3000));
    }

    @Test
    public void townQuestAndSavePoint() {
        toTown();
        walkTo(280); // the quest giver offers task 0
        h.press(Host.FIRE);
        reach(19, 3000);
        Object menu = Host.get(ui(), "_gameui");
        assertEquals(1, Host.get(menu, "_state"));
        h.press(Host.FIRE);
        h.press(Host.LSK);
        assertTrue(h.waitFor(() -> logicState() == 1, 3000));
        Object team = h.callStatic("com.obvilio.game.RoleTeamData", "getInstance");
        assertTrue(((boolean[]) Host.get(team, "_taskExist"))[0]);
        assertEquals(0, h.getStatic("com.obvilio.game.GameMainLogic", "_gameTaskIndex"));

        walkTo(360); // the save point: save into slot 0
        h.press(Host.FIRE);
        reach(10, 3000);
        h.press(Host.FIRE);
        h.press(Host.LSK);
        assertTrue((Boolean) h.callStatic("com.obvilio.customise.RMSRecord", "isExistRecord", 0));
        h.press(Host.RSK); // back to the town: earn money, then load slot 0 from the main menu
        assertTrue(h.waitFor(() -> logicState() == 1, 3000));
        talkForMoney();
        h.press(Host.LSK);
        reach(18, 3000);
        inMenu(5);
        h.press(Host.LSK);
        reach(4, 3000);
        choose(1);
        reach(10, 3000);
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> logicState() == 1 && level() == 2, 10000));
        assertEquals(0, money());
    }

    @Test
    public void teleportToWorldMapAndOnToTheNextTown() {
        toTown();
        walkTo(440);
        h.press(Host.FIRE);
        reach(20, 3000);
        h.press(Host.FIRE); // point 0 is the only one open: level 3
        assertTrue(h.waitFor(() -> logicState() == 1 && level() == 3, 10000));
        assertEquals(16 * 32 + 16, focusX()); // the map's entry point for level 3
    }

    /** The town's second teleport leads to level 6, a battle with one enemy tank. */
    private void toBattle() {
        toTown();
        enterBattle();
    }

    private void enterBattle() {
        walkTo(560);
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> logicState() == 1 && level() == 6, 10000));
        h.run(3000);
    }

    private Object focus() {
        return h.getStatic("com.obvilio.game.Scene", "_focus");
    }

    private int info(int i) {
        return ((int[]) Host.get(focus(), "_mainActorInfo"))[i];
    }

    private int sceneState() {
        return ((Number) h.getStatic("com.obvilio.game.Scene", "_state")).intValue();
    }

    @Test
    public void battleMoveAimJumpToolBarShootCarveAndWin() {
        toBattle();
        int x = focusX();
        h.hold(Host.RIGHT, 500);
        assertTrue(focusX() > x);
        int angle = info(2);
        h.press(Host.UP);
        assertTrue(info(2) > angle);
        int fuel = info(5);
        h.press('1'); // jump left: 25 fuel
        assertEquals(fuel - 25, info(5));
        assertTrue(h.waitFor(() -> ((Number) Host.get(focus(), "_state")).intValue() == 0, 5000));
        Object ui = h.callStatic("com.obvilio.game.SceneUI", "getInstance");
        h.press('0');
        assertTrue((Boolean) Host.call(ui, "isOpen"));
        h.press('0');
        assertTrue(h.waitFor(() -> !(Boolean) Host.call(ui, "isOpen"), 3000));
        walkTo(126);
        h.hold(Host.FIRE, 1200); // charged shot onto the enemy next door
        assertTrue(h.waitFor(() -> (Integer) Host.get(focus(), "_type") == 61, 3000));
        assertTrue(h.waitFor(() -> carved() > 0, 5000));
        assertTrue(h.waitFor(() -> sceneState() == 1, 8000)); // won
        h.press(Host.DOWN);
        h.press(Host.FIRE); // back to town
        assertTrue(h.waitFor(() -> logicState() == 1 && level() == 3, 10000));
    }

    @Test
    public void battleWinLeadsOnThenDefeatOffersLoadOrMenu() {
        toBattle();
        h.hold(Host.RIGHT, 500);
        h.hold(Host.FIRE, 1200);
        assertTrue(h.waitFor(() -> sceneState() == 1, 10000));
        h.press(Host.FIRE); // next level: 7, a stronger enemy
        assertTrue(h.waitFor(() -> logicState() == 1 && level() == 7, 10000));
        h.run(3000);
        for (int i = 0; i < 160 && sceneState() != 2; i++) { // short throws until the enemy wins
            if ((Integer) Host.get(focus(), "_type") == 0 && ((Number) Host.get(focus(), "_state")).intValue() == 0) {
                h.hold('7', 300);
                assertTrue(h.waitFor(() -> (Integer) Host.get(focus(), "_type") != 0, 5000));
            }
            h.run(500);
        }
        assertEquals(2, sceneState()); // defeated
        h.press(Host.LSK);
        reach(10, 3000);
        h.press(Host.RSK);
        reach(4, 3000);
    }

    /** An enemy that picks its tool (the dice fixed at 0) boosts its attack by 30, fires and ends its turn. */
    @Test
    public void enemyToolTurnBoostsThenFiresAndHandsTheTurnOn() {
        toBattle();
        walkTo(48);
        h.setStatic("com.obvilio.customise.Function", "rand", new java.util.Random() {
            public int nextInt() {
                return 0;
            }
        });
        h.hold('7', 300); // a short throw, far from the enemy
        assertTrue(h.waitFor(() -> (Integer) Host.get(focus(), "_type") == 30, 8000));
        Object enemy = focus();
        assertTrue(h.waitFor(() -> (Integer) Host.get(focus(), "_type") == 0 || sceneState() == 2, 15000));
        assertEquals(30, ((int[]) Host.get(enemy, "_mainActorInfo"))[16]);
    }

    @Test
    public void inSceneMenuContinueMusicHelpMainMenu() {
        toTown();
        h.press(Host.LSK);
        reach(18, 3000);
        inMenu(2);
        assertTrue(h.waitFor(() -> logicState() == 1, 3000));
        h.press(Host.LSK);
        reach(18, 3000);
        inMenu(3);
        reach(6, 3000);
        h.press(Host.RIGHT);
        assertEquals(3, h.getStatic(UI, "_soundSize"));
        h.press(Host.RSK);
        reach(18, 3000);
        inMenu(4);
        reach(7, 3000);
        h.press(Host.RSK);
        reach(18, 3000);
        inMenu(6);
        reach(9, 3000);
        h.press(Host.RSK);
        reach(18, 3000);
        inMenu(5);
        h.press(Host.LSK);
        reach(4, 3000);
    }

    @Test
    public void functionMenuShowsItsSixPages() {
        toTown();
        h.press(Host.RSK);
        reach(19, 3000);
        Object menu = Host.get(ui(), "_gameui");
        assertEquals(0, Host.get(menu, "_state"));
        for (int page = 1; page < 6; page++) {
            h.press(Host.RIGHT);
            assertEquals(page, Host.get(menu, "_frame"));
        }
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> logicState() == 1, 3000));
    }

    /** Function menu: back to the root, then along it to a page, and down into the page. */
    private void page(Object menu, int page) {
        for (int i = 0; i < 8 && !(Boolean) Host.get(menu, "_selRootMenu"); i++) {
            h.press(Host.UP);
        }
        step(menu, "_frame", page, Host.RIGHT, Host.LEFT);
        h.press(Host.DOWN);
    }

    /** In a grid page, the cell at row, column, then the keys, then the tip closed. */
    private void cell(Object menu, int page, int row, int col, int... keys) {
        page(menu, page);
        step(menu, "_curGridRow", row, Host.DOWN, Host.UP);
        step(menu, "_curGridItem", col, Host.RIGHT, Host.LEFT);
        for (int key : keys) {
            h.press(key);
        }
        closeTip(menu);
    }

    /** Presses up or down until the menu's field holds value. */
    private void step(Object menu, String field, int value, int up, int down) {
        for (int i = 0; i < 12 && (Integer) Host.get(menu, field) != value; i++) {
            h.press((Integer) Host.get(menu, field) < value ? up : down);
        }
        assertEquals(value, Host.get(menu, field));
    }

    @Test
    public void functionMenuQuickBuyEquipAndToolUse() {
        toTown();
        talkForMoney();
        h.press(Host.RSK);
        reach(19, 3000);
        Object menu = Host.get(ui(), "_gameui");
        Object team = h.callStatic("com.obvilio.game.RoleTeamData", "getInstance");
        int[] tools = (int[]) Host.get(team, "_toolPackage");
        int[] weapons = (int[]) Host.get(team, "_weaponPackage");
        // quick-buy: cell 0 is tool 0, cell 31 weapon 1 (4 tools, 26 bombs, then weapons), 10 each
        cell(menu, 5, 0, 0, Host.FIRE, Host.UP, Host.LSK);
        cell(menu, 5, 5, 1, Host.FIRE, Host.UP, Host.LSK);
        assertEquals(1, tools[0]);
        assertEquals(1, weapons[1]);
        assertEquals(480, money());
        page(menu, 1); // the weapons page holds the gun, so it takes the focus
        assertEquals(false, Host.get(menu, "_selRootMenu"));
        page(menu, 0); // team page: role, its slots, slot 4 (row 1: the gun), its list, confirm
        for (int key : new int[] {Host.DOWN, Host.DOWN, Host.FIRE, Host.FIRE, Host.LSK}) {
            h.press(key);
        }
        Object role = Host.call(team, "getRoleData", 0);
        assertEquals(1, ((int[]) Host.get(role, "_equipInfo"))[4]);
        assertEquals(0, weapons[1]);
        assertEquals(1, weapons[0]); // the old gun back in the package
        h.press(Host.RSK); // to the slots, then the root
        h.press(Host.RSK);
        // tools page: use tool 0 on the one member; the menu closes
        cell(menu, 2, 0, 0, Host.FIRE, Host.LSK, Host.LSK);
        assertEquals(0, tools[0]);
        assertTrue(h.waitFor(() -> logicState() == 1, 3000));
    }

    /** In the in-game menu: down (clears the key ring), then left, mark, right, mark. */
    private void cheat(int mark) {
        h.press(Host.LSK);
        reach(18, 3000);
        for (int key : new int[] {Host.DOWN, Host.LEFT, mark, Host.RIGHT, mark}) {
            h.press(key);
        }
    }

    @Test
    public void moneyCheatAndPause() {
        toTown();
        cheat('#');
        assertEquals(10000, money());
        assertEquals(1, logicState());
        Host.call(h.midlet(), "pauseApp");
        assertEquals(2, logicState());
        h.press(Host.RSK);
        assertEquals(1, logicState());
    }

    @Test
    public void instantKillCheatWinsTheBattle() {
        toBattle();
        cheat('*');
        assertTrue(h.waitFor(() -> sceneState() == 1, 15000));
    }

    @Test
    public void toolBarRageToolThenRageSkill() {
        toTown();
        talkForMoney();
        walkTo(200); // buy tool 0, a rage potion
        h.press(Host.FIRE);
        reach(19, 3000);
        shopDeal(Host.get(ui(), "_gameui"));
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> logicState() == 1, 3000));
        enterBattle();
        h.press('0');
        h.press(Host.FIRE);
        h.press(Host.LSK);
        assertTrue(h.waitFor(() -> info(14) == 100, 5000));
        assertTrue(h.waitFor(() -> ((Number) Host.get(focus(), "_state")).intValue() == 0, 5000));
        h.hold('9', 600);
        assertTrue(h.waitFor(() -> info(14) == 0, 5000)); // the rage skill spends it all
    }
}
