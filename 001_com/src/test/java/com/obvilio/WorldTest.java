package com.obvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testkit.Host;

/** New game into scene 0 and what a player does there. */
public class WorldTest {
    static final String LOGIC = "com.obvilio.game.GameMainLogic";
    Host h;

    @Before
    public void newGame() {
        h = Host.start("com.obvilio.engine.GameMIDlet", 320, 240);
        assertTrue(h.waitFor(() -> (Integer) Host.get(h.getStatic(LOGIC, "_interface"), "_state") == 14, 15000));
        h.press(Host.RSK);
        h.press(Host.RSK);
        h.press(Host.FIRE); // New game: no save yet, straight to the level loading screen
        assertEquals(4, Host.get(h.getStatic(LOGIC, "_interface"), "_state"));
        assertTrue(h.waitFor(() -> state() == 1, 10000)); // the world scene
    }

    @After
    public void close() {
        h.close();
    }

    Object logic() {
        return h.getStatic(LOGIC, "_inst");
    }

    int state() {
        return (Integer) Host.get(logic(), "_state");
    }

    Object hero() {
        return Host.get(h.getStatic(LOGIC, "_worldScene"), "_mainActor");
    }

    int heroX() {
        return (Integer) Host.get(hero(), "_x") >> 10;
    }

    int heroY() {
        return (Integer) Host.get(hero(), "_y") >> 10;
    }

    @Test
    public void heroWalksAndStopsAtTheWall() {
        int x = heroX(), y = heroY();
        h.hold(Host.RIGHT, 600);
        assertTrue(heroX() > x);
        assertEquals(y, heroY());
        h.hold(Host.RIGHT, 5000); // the border tiles are solid
        assertTrue(heroX() <= 464);
        int wall = heroX();
        h.hold(Host.RIGHT, 500);
        assertEquals(wall, heroX());
        h.hold(Host.UP, 600);
        assertTrue(heroY() < y);
    }

    @Test
    public void smsShopPurchasesAreRefused() {
        h.press(Host.RSK);
        assertEquals(444, state());
        Object sms = Host.get(logic(), "_smsui");
        Object team = h.callStatic("com.obvilio.game.RoleTeamData", "getInstance");
        Object money = Host.get(team, "_money");
        for (int item = 0; item < 3; item++) {
            assertEquals(item, Host.get(sms, "indexShop"));
            h.press(Host.FIRE);
            assertEquals(333, state());
            Object ui = Host.get(sms, "_smsUi");
            h.press(Host.LSK); // yes: SmsUi -> QQSmsFeeManager -> WMA, which the host refuses
            assertTrue(h.waitFor(() -> (Integer) Host.get(ui, "_status") == 4, 3000)); // the fail text
            h.press(Host.LSK); // continue: the question again
            assertEquals(1, Host.get(ui, "_status"));
            h.press(Host.RSK); // no: back in the shop
            assertEquals(444, state());
            h.press(Host.DOWN);
        }
        byte[] bought = (byte[]) h.getStatic("com.obvilio.game.SmsUi", "_isBuy");
        assertEquals(1, bought[0]); // double exp not bought (2 would be)
        assertEquals(0, bought[2]); // no flight
        assertEquals(1, ((Number) h.getStatic("com.obvilio.db.DataEnemy", "beishu")).intValue());
        assertEquals(money, Host.get(team, "_money")); // no 5000
    }

    @Test
    public void inGameMenuSystemTab() {
        h.press(Host.LSK);
        assertEquals(3, state()); // the info panel
        Object info = h.getStatic("com.obvilio.other.GameInfo", "_inst");
        for (int i = 0; i < 5; i++) {
            h.press(Host.RIGHT);
        }
        h.press(Host.FIRE);
        assertEquals(6, Host.get(info, "_currentInterface")); // system: OptionInterface
        h.press(Host.DOWN);
        h.press(Host.FIRE); // help
        assertEquals(0, state());
        assertEquals(10, Host.get(h.getStatic(LOGIC, "_interface"), "_state"));
        h.press(Host.RSK);
        assertEquals(3, state());
        for (int i = 0; i < 3; i++) {
            h.press(Host.DOWN);
        }
        h.press(Host.FIRE); // main menu, after a confirm
        assertEquals(27, Host.get(h.getStatic(LOGIC, "_interface"), "_state"));
        h.press(Host.FIRE);
        assertEquals(2, Host.get(h.getStatic(LOGIC, "_interface"), "_state"));
        assertEquals(0, state());
    }

    int uiState() {
        return (Integer) Host.get(h.getStatic(LOGIC, "_interface"), "_state");
    }

    @Test
    public void saveAtTheSavePointAndLoadFromTheMainMenu() {
        while (heroX() < 196) {
            h.hold(Host.RIGHT, 100);
        }
        int savedX = heroX();
        h.press(Host.FIRE); // the save point (actor type 122) opens the save page
        assertEquals(25, uiState());
        h.press(Host.FIRE); // slot 1
        h.press(Host.FIRE); // yes
        assertTrue((Boolean) h.callStatic("com.obvilio.util.Function", "isExistRecord"));
        h.press(Host.RSK);
        assertEquals(1, state());
        h.hold(Host.LEFT, 1500);
        assertTrue(heroX() < savedX - 20);
        h.press(Host.LSK); // system tab, main menu, yes
        for (int i = 0; i < 5; i++) {
            h.press(Host.RIGHT);
        }
        h.press(Host.FIRE);
        for (int i = 0; i < 4; i++) {
            h.press(Host.DOWN);
        }
        h.press(Host.FIRE);
        h.press(Host.FIRE);
        assertEquals(2, uiState());
        h.press(Host.DOWN); // Continue: the load page
        h.press(Host.FIRE);
        h.press(Host.FIRE); // slot 1
        h.press(Host.FIRE); // yes
        assertTrue(h.waitFor(() -> state() == 1, 10000));
        assertEquals(savedX, heroX());
    }

    @Test
    public void talkToTheVillager() {
        Object scene = h.getStatic(LOGIC, "_worldScene");
        h.hold(Host.UP, 1500); // up against the NPC, whose box stops the hero
        h.press(Host.FIRE); // beside the NPC: its script runs actor speaker and waits for the box
        Object box = Host.get(scene, "_messageBox");
        assertEquals("村民", Host.get(box, "_name"));
        h.run(1000); // the line is shown whole
        h.press(Host.FIRE); // closes the box, and no new one opens
        assertTrue(h.waitFor(() -> Host.get(scene, "_messageBox") == null, 2000));
        h.run(500);
        assertEquals(null, Host.get(scene, "_messageBox"));
        int y = heroY();
        h.hold(Host.DOWN, 500);
        assertTrue(heroY() > y);
    }

    @Test
    public void openTheChest() {
        Object team = h.callStatic("com.obvilio.game.RoleTeamData", "getInstance");
        int money = (Integer) Host.get(team, "_money");
        h.hold(Host.LEFT, 1500); // up against the chest
        h.press(Host.FIRE); // the chest (type 118) opens and grants its goods: kind 9, 5 x 100 money
        assertEquals(money + 500, Host.get(team, "_money"));
        assertTrue(Host.get(h.getStatic(LOGIC, "_worldScene"), "_messageBox") != null);
        h.run(1000);
        h.press(Host.FIRE);
        assertEquals(money + 500, Host.get(team, "_money")); // once only
    }

    @Test
    public void captorChangesTheSceneTheCityMenuJumpsAndTheGameIsWon() {
        h.hold(Host.DOWN, 2500);
        h.hold(Host.RIGHT, 4000); // into captor 5 in the lower right corner: its script passes to scene 1
        assertTrue(h.waitFor(() -> state() == 1 && (Integer) Host.get(h.getStatic(LOGIC, "_worldScene"), "_id") == 1, 10000));
        assertEquals(5 * 16 + 8, heroX()); // at the tile the script names
        assertEquals(10 * 16 + 8, heroY());
        h.hold(Host.RIGHT, 1500); // captor 2: exit 90, the city screen of Yuhang
        assertTrue(h.waitFor(() -> (Integer) Host.get(h.getStatic(LOGIC, "_interface"), "_state") == 21, 3000));
        Object ui = h.getStatic(LOGIC, "_interface");
        assertTrue(h.waitFor(() -> (Integer) Host.get(ui, "cityProcess") == 2, 15000)); // the pan, then the menu
        h.press(Host.DOWN);
        h.press(Host.DOWN);
        h.press(Host.FIRE); // the outskirts
        h.press(Host.DOWN);
        h.press(Host.FIRE); // the south outskirts: scene 11 at tile (17, 2)
        assertTrue(h.waitFor(() -> state() == 1 && (Integer) Host.get(h.getStatic(LOGIC, "_worldScene"), "_id") == 11, 10000));
        assertEquals(17 * 16 + 8, heroX());
        h.hold(Host.RIGHT, 1500); // captor 2: scenario value 91, the game is won
        assertEquals(9, Host.get(ui, "_state"));
        h.press(Host.RSK);
        assertEquals(2, Host.get(ui, "_state"));
    }

    @Test
    public void pauseOnHideAndResumeWithRsk() {
        Host.call(h.midlet(), "pauseApp"); // the host pauses the MIDlet: hideNotify
        assertEquals(6, state()); // STOPGAME
        h.press(Host.FIRE);
        assertEquals(6, state());
        h.press(Host.RSK);
        assertEquals(1, state());
    }

    @Test
    public void storyUnlockIsRefusedAndTheGameReturnsToTheMainMenu() {
        h.hold(Host.DOWN, 2500);
        h.hold(Host.RIGHT, 4000); // captor 5: scenario 15, scene 1
        assertTrue(h.waitFor(() -> state() == 1 && (Integer) Host.get(h.getStatic(LOGIC, "_worldScene"), "_id") == 1, 10000));
        h.hold(Host.DOWN, 2000); // captor kind 20: the 4 yuan story unlock
        assertEquals(333, state());
        Object sms = Host.get(logic(), "_smsui");
        assertEquals(205, Host.get(sms, "_curSend"));
        Object ui = Host.get(sms, "_smsUi");
        h.press(Host.LSK); // yes: refused by the host
        assertTrue(h.waitFor(() -> (Integer) Host.get(ui, "_status") == 4, 3000));
        h.press(Host.LSK);
        h.press(Host.RSK); // no: to the main menu
        assertEquals(2, Host.get(h.getStatic(LOGIC, "_interface"), "_state"));
        assertEquals(0, ((byte[]) h.getStatic("com.obvilio.game.SmsUi", "_isBuy"))[5]);
        assertEquals(10, h.getStatic(LOGIC, "drawType")); // the fee UI is left, though no battle was fought
    }

    /** Fire (attack, the first target) until the battle ends or leaves for another state: three enemies
     *  may take more than 60 presses. */
    void fight(Object battle, int until) {
        for (int i = 0; i < 120 && state() == 2 && (Integer) Host.get(battle, "_state") != until; i++) {
            h.press(Host.FIRE);
        }
    }

    /** Past the NPC, up to the wall and right into the ghost's square (x 350-450, y 10-110), where it
     *  chases and touches the hero; by position, as a timed walk may end past x 450, out of the chase. */
    void meetTheGhost() {
        for (int i = 0; i < 20 && heroX() < 204; i++) {
            h.hold(Host.RIGHT, 200);
        }
        for (int i = 0; i < 20 && heroY() > 40; i++) {
            h.hold(Host.UP, 500);
        }
        for (int i = 0; i < 30 && state() == 1 && heroX() < 400; i++) {
            h.hold(Host.RIGHT, 300);
        }
        assertTrue(h.waitFor(() -> state() == 2, 10000));
    }

    @Test
    public void ghostEncounterWonGivesMoney() {
        Object team = h.callStatic("com.obvilio.game.RoleTeamData", "getInstance");
        meetTheGhost(); // the battle, against scene 0's enemies
        Object battle = h.getStatic(LOGIC, "_battleScene");
        fight(battle, 2);
        assertEquals(2, Host.get(battle, "_state")); // victory: experience, things, money
        int money = (Integer) Host.get(team, "_money");
        assertTrue(money > 0 && money % 20 == 0); // 20 an enemy
        h.press(Host.LSK);
        assertTrue(h.waitFor(() -> state() == 1, 3000)); // back in the world
    }

    @Test
    public void lostBattleOffersTheReviveWhichIsRefused() {
        h.hold(Host.DOWN, 2500);
        h.hold(Host.RIGHT, 4000); // captor 5: scene 1
        assertTrue(h.waitFor(() -> state() == 1 && (Integer) Host.get(h.getStatic(LOGIC, "_worldScene"), "_id") == 1, 10000));
        h.hold(Host.UP, 800); // into the square of scene 1's ghost, which chases: its enemy is too strong
        assertTrue(h.waitFor(() -> state() == 2, 10000));
        fight(h.getStatic(LOGIC, "_battleScene"), -1);
        assertEquals(333, state()); // lost: the 1 yuan revive is offered
        Object sms = Host.get(logic(), "_smsui");
        assertEquals(206, Host.get(sms, "_curSend"));
        Object ui = Host.get(sms, "_smsUi");
        h.run(1000);
        if ((Integer) Host.get(ui, "_status") != 4) { // the fight's last fire may already have said yes
            h.press(Host.LSK); // yes: refused
        }
        assertTrue(h.waitFor(() -> (Integer) Host.get(ui, "_status") == 4, 3000));
        h.press(Host.LSK);
        h.press(Host.RSK); // no: the battle ends in the game over screen, then the main menu
        assertEquals(8, uiState());
        assertEquals(0, state());
        assertTrue(h.waitFor(() -> uiState() == 2, 20000));
    }

    @Test
    public void shopkeeperBuysAndSellsThings() {
        Object team = h.callStatic("com.obvilio.game.RoleTeamData", "getInstance");
        h.hold(Host.LEFT, 1500);
        h.press(Host.FIRE); // the chest's 500
        h.run(3000);
        h.hold(Host.UP, 1500);
        h.press(Host.FIRE); // the shopkeeper's script opens shop kind 0: buy or sell?
        h.press(Host.FIRE); // buy
        assertEquals(4, state());
        h.press(Host.FIRE); // the herb, at 10
        h.press(Host.RIGHT); // one
        h.press(Host.FIRE);
        assertEquals(490, Host.get(team, "_money"));
        assertEquals(4, Host.call(team, "getHoldThingNum", 1)); // and the chest's 3
        h.run(1000);
        assertEquals(2, Host.get(h.getStatic(LOGIC, "_shop"), "_state")); // the deal's tip stays up
        h.press(Host.FIRE); // until fire closes it
        h.press(Host.RSK); // out of the shop, asked again
        h.press(Host.DOWN);
        h.press(Host.FIRE); // sell
        assertEquals(4, state());
        h.press(Host.FIRE); // the herb, one at least
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> (Integer) Host.get(team, "_money") == 495, 1000));
        assertEquals(3, Host.call(team, "getHoldThingNum", 1));
    }

    /** The chest's script grants herbs, item 47, a weapon, materials and a scroll. */
    Object openChestForGoods() {
        Object team = h.callStatic("com.obvilio.game.RoleTeamData", "getInstance");
        h.hold(Host.LEFT, 1500);
        h.press(Host.FIRE);
        h.run(1500);
        h.press(Host.FIRE);
        assertEquals(3, Host.call(team, "getHoldThingNum", 1));
        return team;
    }

    void closeMenu() {
        for (int i = 0; i < 4 && state() != 1; i++) {
            h.press(Host.RSK);
            h.run(500);
        }
        assertEquals(1, state());
    }

    /** In-game menu: the tab'th page of the panel. */
    Object openTab(int tab) {
        h.press(Host.LSK);
        for (int i = 0; i < tab; i++) {
            h.press(Host.RIGHT);
        }
        h.press(Host.FIRE);
        Object info = h.getStatic("com.obvilio.other.GameInfo", "_inst");
        assertEquals(tab + 1, Host.get(info, "_currentInterface"));
        return info;
    }

    @Test
    public void scriptBattleWonAfterSkillItemDefendAndARefusedEscape() {
        Object team = openChestForGoods();
        while (heroY() < 240) {
            h.hold(Host.DOWN, 100);
        }
        h.hold(Host.LEFT, 3000); // captor 8's script springs a battle against enemy 2
        assertTrue(h.waitFor(() -> state() == 2, 5000));
        Object battle = h.getStatic(LOGIC, "_battleScene");
        Object hero = ((Object[]) Host.get(battle, "_roleFighter"))[0];
        int mp = (Integer) Host.get(hero, "_currentMp");
        int[][] commands = {{Host.LEFT, Host.FIRE, Host.FIRE, Host.FIRE}, // skill 1, its target
            {Host.RIGHT, Host.FIRE, Host.FIRE, Host.FIRE}, // item: the herb, on the hero
            {Host.DOWN, Host.FIRE, Host.FIRE}}; // other: defend
        for (int[] keys : commands) {
            assertTrue(h.waitFor(() -> (Integer) Host.get(battle, "_state") == 0, 8000));
            for (int k : keys) {
                h.press(k);
            }
        }
        assertEquals(mp - 5, Host.get(hero, "_currentMp"));
        assertEquals(2, Host.call(team, "getHoldThingNum", 1));
        assertTrue(h.waitFor(() -> (Integer) Host.get(battle, "_state") == 0, 8000));
        for (int k : new int[] {Host.DOWN, Host.FIRE, Host.DOWN, Host.FIRE}) {
            h.press(k); // other: escape, which a script battle refuses
        }
        assertTrue(h.waitFor(() -> (Boolean) Host.get(battle, "_escapeFail"), 3000));
        assertEquals(2, state());
        assertTrue(h.waitFor(() -> (Integer) Host.get(battle, "_state") == 0, 8000));
        h.press(Host.UP); // attack again
        fight(battle, 2);
        assertEquals(2, Host.get(battle, "_state")); // victory
        for (int i = 0; i < 12 && state() == 2; i++) {
            h.press(Host.LSK);
        }
        assertTrue(h.waitFor(() -> state() == 1 && (Integer) Host.get(h.getStatic(LOGIC, "_worldScene"), "_state") == 0, 5000));
        assertEquals(104, heroX()); // where the captor's script set the hero, off the captor
        assertEquals(248, heroY());
        h.hold(Host.RIGHT, 3000); // the world moves on, the camera with the hero
        assertTrue(heroX() > 200);
        assertTrue((Integer) Host.get(h.getStatic(LOGIC, "_worldScene"), "_camx") > 0);
    }

    /** Walks along one axis to about the given position, by held keys. */
    void walkX(int x) {
        for (int i = 0; i < 60 && Math.abs(heroX() - x) > 10 && state() == 1; i++) {
            h.hold(x > heroX() ? Host.RIGHT : Host.LEFT, Math.max(80, Math.min(2000, Math.abs(x - heroX()) * 12)));
        }
    }

    void walkY(int y) {
        for (int i = 0; i < 60 && Math.abs(heroY() - y) > 10 && state() == 1; i++) {
            h.hold(y > heroY() ? Host.DOWN : Host.UP, Math.max(80, Math.min(2000, Math.abs(y - heroY()) * 12)));
        }
    }

    @Test
    public void shopsForClothesArmsMaterialsAndScrollsBuyAndSell() {
        Object team = openChestForGoods(); // 500 money, the sword, 2 of material 50
        int money = 500;
        int[][] deals = {{50, 25}, {50, 25}, {10, 5}, {10, 5}}; // buy and sell prices, kinds 1 to 4
        String[] goods = {"BuyClothGoods", "BuyEquipGoods", "BuyMaterialGoods", "BuyComposeGoods"};
        for (int k = 0; k < 4; k++) {
            walkY(200);
            walkX(250 + 40 * k);
            h.hold(Host.DOWN, 600); // up against shopkeeper k
            h.press(Host.FIRE);
            h.press(Host.FIRE); // buy
            assertEquals(4, state());
            assertEquals(goods[k], Host.get(h.getStatic(LOGIC, "_shop"), "_goods").getClass().getSimpleName());
            h.press(Host.FIRE); // the first goods
            h.press(Host.RIGHT); // one
            h.press(Host.FIRE);
            money -= deals[k][0];
            assertEquals(money, Host.get(team, "_money"));
            h.press(Host.FIRE); // closes the deal's tip
            h.press(Host.RSK); // out of the shop, asked again
            h.press(Host.DOWN);
            h.press(Host.FIRE); // sell: equipment (kinds 1, 2) or materials (3, 4)
            assertEquals(4, state());
            h.press(Host.FIRE);
            h.press(Host.FIRE); // one
            money += deals[k][1];
            final int sold = money;
            assertTrue(h.waitFor(() -> (Integer) Host.get(team, "_money") == sold, 1000));
            h.press(Host.FIRE); // closes the deal's tip
            Object scene = h.getStatic(LOGIC, "_worldScene");
            for (int i = 0; i < 4 && !(state() == 1 && (Integer) Host.get(scene, "_state") == 0); i++) {
                h.press(Host.RSK); // out of the shop, then leave
            }
            assertEquals(0, Host.get(scene, "_state"));
        }
        assertEquals(1, Host.call(team, "getHoldEquipNum", 2)); // the clothes bought
        assertEquals(0, Host.call(team, "getRemainComposeScrollSpace", 71)); // the scroll bought
    }

    @Test
    public void chapterOneBattleGivesExperienceAndTwoLevels() {
        h.hold(Host.DOWN, 2500);
        h.hold(Host.RIGHT, 4000); // captor 5: scene 1, chapter 1, which both roles start at level 1
        assertTrue(h.waitFor(() -> state() == 1 && (Integer) Host.get(h.getStatic(LOGIC, "_worldScene"), "_id") == 1, 10000));
        Object hero = Host.call(h.callStatic("com.obvilio.game.RoleTeamData", "getInstance"), "getRoleData", 0);
        assertEquals(1, Host.get(hero, "_level"));
        h.hold(Host.LEFT, 1500); // captor 5 of scene 1: a script battle with the dog
        assertTrue(h.waitFor(() -> state() == 2, 5000));
        Object battle = h.getStatic(LOGIC, "_battleScene");
        fight(battle, 2);
        assertEquals(2, Host.get(battle, "_state")); // victory: 500 exp, level 2 at 100, level 3 at 400 more
        for (int i = 0; i < 12 && state() == 2; i++) {
            h.press(Host.LSK); // the victory page, then the level-up pages
        }
        assertTrue(h.waitFor(() -> state() == 1, 5000));
        assertEquals(3, Host.get(hero, "_level"));
        assertEquals(0, Host.get(hero, "_experience"));
    }

    @Test
    public void ghostEncounterEscaped() {
        meetTheGhost(); // its battle may be left
        Object battle = h.getStatic(LOGIC, "_battleScene");
        for (int i = 0; i < 30 && state() == 2; i++) { // escape succeeds one time in five
            h.waitFor(() -> state() != 2 || (Integer) Host.get(battle, "_state") == 0, 8000);
            h.press(Host.DOWN); // other: its menu keeps the last item chosen
            h.press(Host.FIRE);
            Object menu = h.getStatic("com.obvilio.game.RoleFighter", "_menu");
            if (menu != null && (Integer) Host.get(menu, "_itemIndex") == 0) {
                h.press(Host.DOWN);
            }
            h.press(Host.FIRE);
        }
        assertTrue(h.waitFor(() -> state() == 1, 5000));
    }

    @Test
    public void itemsTabUsesTheHerbAndItem47Saves() {
        Object team = openChestForGoods();
        openTab(1);
        h.press(Host.DOWN);
        h.press(Host.FIRE); // item 47: the save page
        assertEquals(25, uiState());
        h.press(Host.FIRE);
        h.press(Host.FIRE);
        assertTrue((Boolean) h.callStatic("com.obvilio.util.Function", "isExistRecord"));
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> state() == 1, 2000));
        openTab(1);
        h.press(Host.FIRE); // the herb: choose the hero
        h.press(Host.FIRE); // its SP rises
        assertEquals(2, Host.call(team, "getHoldThingNum", 1));
    }

    @Test
    public void equipSkillsAndCraftingTabs() {
        Object team = openChestForGoods();
        openTab(2);
        for (int i = 0; i < 4; i++) {
            h.press(Host.FIRE); // the weapon slot, the sword, yes
        }
        assertEquals(1, ((int[]) Host.get(Host.call(team, "getRoleData", 0), "_equipInx"))[0]);
        closeMenu();
        openTab(3); // skills: role 0's skill 1
        closeMenu();
        openTab(4); // crafting: scroll 1 turns 2 of material 1 into a herb
        h.press(Host.FIRE);
        h.press(Host.FIRE);
        assertEquals(0, Host.call(team, "getHoldMaterialNum", 50));
        assertEquals(4, Host.call(team, "getHoldThingNum", 1));
    }

    @Test
    public void mazeEnteredAndTheGuideBeeLeadsOut() {
        h.hold(Host.DOWN, 2500);
        h.hold(Host.LEFT, 3000); // captor 9: the maze of scenes 39 to 51, entered at scene 50
        assertTrue(h.waitFor(() -> state() == 1 && (Integer) Host.get(h.getStatic(LOGIC, "_worldScene"), "_id") == 50, 15000));
        Object maze = h.getStatic(LOGIC, "_worldScene");
        assertEquals(168 * 16 + 8, heroX());
        h.hold(Host.UP, 1500);
        h.hold(Host.RIGHT, 1500);
        assertTrue(heroY() > 16 && heroX() < 9 * 320 - 16); // the maze's outer walls, top and right
        assertEquals(50, Host.get(Host.call(maze, "getCurScene", heroX(), heroY()), "_id"));
        // behind the gate: the guide bee as its purchase grants it (SmsUi.feeSuccessed, 203), which the shop never offers
        h.setStatic("com.obvilio.game.RoleTeamData", "yinLuFeng", true);
        Host.call(h.callStatic("com.obvilio.game.RoleTeamData", "getInstance"), "addYinLuFeng");
        openTab(1);
        h.press(Host.LEFT); // the mission things' page
        h.press(Host.FIRE); // the guide bee: out of the maze to scene 52, tile (4, 57)
        assertTrue(h.waitFor(() -> state() == 1 && (Integer) Host.get(h.getStatic(LOGIC, "_worldScene"), "_id") == 52, 10000));
        assertEquals(57 * 16 + 8, heroY());
    }

    @Test
    public void mazeWalkedThroughToItsExit() {
        h.hold(Host.DOWN, 2500);
        h.hold(Host.LEFT, 3000); // captor 9: into the maze at scene 50, the top right piece
        assertTrue(h.waitFor(() -> state() == 1 && (Integer) Host.get(h.getStatic(LOGIC, "_worldScene"), "_id") == 50, 15000));
        // piece by piece (320x240 each, in a grid of 9 x 6) along the corridors to piece 51, the bottom right one
        int[][] route = {{2080, 0}, {840, 1}, {1760, 0}, {360, 1}, {1440, 0}, {1080, 1}, {1760, 0}, {1320, 1}, {2900, 0}};
        for (int[] leg : route) {
            if (leg[1] == 0) {
                walkX(leg[0]);
            } else {
                walkY(leg[0]);
            }
        }
        // the exit's captor leads out to scene 52, tile (4, 57)
        assertTrue(h.waitFor(() -> state() == 1 && (Integer) Host.get(h.getStatic(LOGIC, "_worldScene"), "_id") == 52, 10000));
        assertEquals(57 * 16 + 8, heroY());
    }
}
