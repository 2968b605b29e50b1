package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testkit.Host;

/**
 * Play behind the licence check (BehindTheCheck starts where a passed check hands over): each job
 * reached by keys from the main menu on the shipped data.
 */
public class PlayTest {
    private Host h;
    private Object screen;

    @Before
    public void start() {
        h = Host.start("com.obvilio.engine.BehindTheCheck", 176, 208);
        assertTrue(h.waitFor(() -> (screen = h.getStatic("com.obvilio.game.MainCanvas", "instance")) != null, 10000));
        assertTrue("main menu", h.waitFor(() -> menuState() == 2, 20000));
    }

    @After
    public void stop() {
        h.close();
    }

    int menuState() {
        return (Integer) Host.get(h.getStatic("com.obvilio.game.MainCanvas", "gameLogic"), "screenState");
    }

    int state() {
        return (Integer) Host.get(screen, "state");
    }

    Object data() {
        return h.callStatic("com.obvilio.game.GameData", "getInstance");
    }

    int gold() {
        return (Integer) Host.call(data(), "getGold");
    }

    Object scene() {
        return h.getStatic("com.obvilio.game.GameScene", "activeScene");
    }

    Object hero() {
        return Host.get(scene(), "view");
    }

    int heroX() {
        return (Integer) Host.get(hero(), "posX") >> 10;
    }

    int heroY() {
        return (Integer) Host.get(hero(), "posY") >> 10;
    }

    /** Main menu, first entry: a new game, up to the map. */
    void newGame() {
        h.press(Host.FIRE);
        assertTrue("map", h.waitFor(() -> state() == 1 && hero() != null, 20000));
        h.run(500);
    }

    /** Walks the hero with the arrows until it stands near (x, y), is stopped, or the map is left. */
    void walkTo(int x, int y) {
        int stuck = 0;
        for (int i = 0; i < 60 && state() == 1 && stuck < 3; i++) {
            int dx = x - heroX(), dy = y - heroY();
            if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4) return;
            boolean across = Math.abs(dx) > 4;
            int key = across ? (dx > 0 ? Host.RIGHT : Host.LEFT) : (dy > 0 ? Host.DOWN : Host.UP);
            int before = across ? heroX() : heroY();
            h.hold(key, Math.min(Math.max(Math.abs(across ? dx : dy) * 20, 80), 400));
            stuck = (across ? heroX() : heroY()) == before ? stuck + 1 : 0;
        }
    }

    /** The dice the game rolls: every roll gives the same number, so a fight goes the same way each run. */
    void dice(int value) {
        h.setStatic("com.obvilio.util.GraphicsUtil", "random", new Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    /** Walks into the chasing enemy until the battle opens, with the dice set to value. */
    Object battle(int value) {
        dice(value);
        java.util.Hashtable objects = (java.util.Hashtable) Host.get(scene(), "objects");
        Object enemy = null;
        for (Object o : objects.values()) {
            if (o.getClass().getSimpleName().equals("EnemyScene")) enemy = o;
        }
        for (int i = 0; i < 10 && state() == 1; i++) {
            walkTo((Integer) Host.get(enemy, "posX") >> 10, (Integer) Host.get(enemy, "posY") >> 10);
        }
        assertTrue("the battle", h.waitFor(() -> state() == 2, 5000));
        Object battle = h.getStatic("com.obvilio.game.MainCanvas", "battle");
        assertTrue("the player's turn", h.waitFor(() -> (Integer) Host.get(battle, "gameState") == 0, 15000));
        return battle;
    }

    /** One slime, no blocks: attacks (fire) until the battle is over. */
    void winTheSlimeBattle() {
        battle(80);
        pressUntil(Host.FIRE, () -> state() != 2, 60);
    }

    int exp() {
        return (Integer) Host.call(Host.call(data(), "getMember", 0), "getExp");
    }

    boolean pressUntil(int key, java.util.function.BooleanSupplier done, int times) {
        // done is watched during each press too: a timed message can come and go within one press
        java.util.concurrent.atomic.AtomicBoolean seen = new java.util.concurrent.atomic.AtomicBoolean(done.getAsBoolean());
        Thread watch = new Thread(() -> {
            while (!seen.get() && !Thread.currentThread().isInterrupted()) {
                seen.set(done.getAsBoolean());
                h.run(10);
            }
        });
        watch.start();
        for (int i = 0; i < times && !seen.get(); i++) {
            h.press(key);
        }
        watch.interrupt();
        return seen.get();
    }

    @Test
    public void newGameWalksTheHeroToTheTreasure() {
        newGame();
        int x = heroX();
        h.press(Host.LEFT);
        assertTrue("the hero walks", heroX() < x);
        walkTo(40, 76);
        assertTrue("treasure gold", h.waitFor(() -> gold() == 100, 3000));
    }

    @Test
    public void aPersonTalksAndThePartnerJoinsAndWalksIntoTheHero() {
        newGame();
        walkToThePerson();
        for (int talk = 0; talk < 2; talk++) { // the second talk plays the same
            assertTrue("the message", pressUntil(Host.FIRE, () -> Host.get(scene(), "helper") != null, 5));
            assertTrue("the partner joins", h.waitFor(() -> ((boolean[]) Host.call(data(), "getPartyFlags"))[1], 3000));
            Object partner = partner();
            assertTrue("and steps out", partner != null);
            assertEquals(9, Host.call(partner, "getTileX"));
            assertTrue("the message closes on its own, and the partner walks into the hero", h.waitFor(() -> partner() == null, 5000));
            assertEquals(Host.call(hero(), "getTileX"), Host.call(partner, "getTileX"));
            assertEquals(Host.call(hero(), "getTileY"), Host.call(partner, "getTileY"));
            assertTrue("the script ends", h.waitFor(() -> !(Boolean) Host.call(h.callStatic("com.obvilio.game.Controller", "getInstance"), "isRunning"), 3000));
        }
        assertEquals("the save scroll", 2, Host.call(data(), "getOwned", 31));
    }

    /** A paid trade shows its result over the list; Return closes it. */
    void closeTheTradesResult() {
        assertTrue("the trade's result", h.waitFor(() -> (Integer) Host.get(Host.get(screen, "overlay"), "state") == 2, 3000));
        h.press(Host.FIRE);
        assertTrue("the list again", h.waitFor(() -> (Integer) Host.get(Host.get(screen, "overlay"), "state") == 0, 3000));
    }

    /** The bomb shop: opens it, asks for count bombs, confirms, and leaves it. */
    void buyBombs(int count, boolean paid) {
        walkTo(40, 176);
        pressUntil(Host.FIRE, () -> Host.get(scene(), "helper") != null, 5);
        h.press(Host.FIRE); // the first option: the item shop
        assertTrue("the shop", h.waitFor(() -> state() == 4, 3000));
        h.press(Host.FIRE);
        for (int i = 0; i < count; i++) h.press(Host.RIGHT);
        h.press(Host.FIRE);
        if (paid) closeTheTradesResult();
        h.press(Host.RSK);
        h.press(Host.RSK);
        assertTrue("back on the map", h.waitFor(() -> state() == 1, 3000));
    }

    @Test
    public void theShopSellsABombForGoldAndNotWithout() {
        newGame();
        buyBombs(1, false);
        assertEquals("no gold, no bomb", 0, ((Object[]) Host.call(data(), "getBagItems")).length);
        walkTo(40, 76);
        assertTrue(h.waitFor(() -> gold() == 100, 3000));
        buyBombs(2, true);
        assertEquals("two bombs for 40", 60, gold());
        assertEquals(2, Host.call(data(), "getOwnedCount", 0));
    }

    @Test
    public void aWonBattleAddsExperienceAndGold() {
        newGame();
        walkTo(40, 76);
        assertTrue(h.waitFor(() -> gold() == 100, 3000));
        winTheSlimeBattle();
        assertEquals("back on the map", 1, state());
        assertEquals("the slime's gold added", 200, gold());
        assertEquals("the slime's experience", 20, exp());
    }

    @Test
    public void aLostBattleEndsTheGame() {
        newGame();
        battle(0); // three slimes, every hit a strong one
        pressUntil(Host.FIRE, () -> state() != 2, 60);
        assertEquals("the game is over", 0, state());
        assertEquals(0, exp());
    }

    @Test
    public void theHeroFleesABattle() {
        newGame();
        battle(80);
        h.press(Host.RIGHT);
        h.press(Host.FIRE);
        pressUntil(Host.FIRE, () -> state() != 2, 10);
        assertEquals("back on the map", 1, state());
        assertEquals(0, exp());
    }

    /** From the map through the tab menu's option screen to the main menu. */
    void toMainMenu() {
        h.press(Host.LSK);
        for (int i = 0; i < 4; i++) h.press(Host.RIGHT);
        h.press(Host.FIRE);
        Object options = ((Object[]) Host.get(h.getStatic("com.obvilio.other.ScreenManager", "instance"), "screens"))[5];
        pressUntil(Host.DOWN, () -> (Integer) Host.get(options, "optionIndex") == 3, 5); // the menu entry
        h.press(Host.FIRE);
        assertTrue("main menu", h.waitFor(() -> state() == 0 && menuState() == 2, 5000));
    }

    @Test
    public void theSaveScrollSavesAndTheMainMenuLoadsIt() {
        newGame();
        walkTo(40, 76);
        walkTo(130, 78);
        pressUntil(Host.FIRE, () -> Host.get(scene(), "helper") != null, 5);
        h.run(2000);
        h.press(Host.LSK); // the tab menu, then the bag
        h.press(Host.RIGHT);
        h.press(Host.FIRE);
        h.press(Host.FIRE); // the save scroll opens the save page
        assertTrue("save page", h.waitFor(() -> menuState() == 25, 3000));
        h.press(Host.FIRE);
        h.press(Host.FIRE);
        assertTrue("saved", (Boolean) h.callStatic("com.obvilio.util.GraphicsUtil", "hasSave", 0));
        h.press(Host.RSK);
        assertTrue("back to the map", h.waitFor(() -> state() == 1, 3000));
        toMainMenu();
        h.press(Host.FIRE); // a new game asks first: back starts it
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> state() == 1 && gold() == 0, 20000));
        toMainMenu();
        h.press(Host.DOWN);
        h.press(Host.FIRE);
        h.press(Host.FIRE);
        h.press(Host.FIRE);
        assertTrue("the saved game", h.waitFor(() -> state() == 1 && gold() == 100, 20000));
        assertTrue(((boolean[]) Host.call(data(), "getPartyFlags"))[1]);
        assertEquals("the partner is placed with the hero", Host.get(hero(), "posX"), Host.get(partner(), "posX"));
    }

    Object partner() {
        for (Object o : ((java.util.Hashtable) Host.get(scene(), "objects")).values()) {
            if (o != hero() && o.getClass().getSimpleName().equals("HomingSprite")) return o;
        }
        return null;
    }

    int gameState(Object battle) {
        return (Integer) Host.get(battle, "gameState");
    }

    /** The battle's first actor of the named class: ItemCard for the hero, Unit for the slime. */
    Object actor(Object battle, String kind) {
        for (Object a : (Object[]) Host.get(battle, "actors")) {
            if (a != null && a.getClass().getSimpleName().equals(kind)) return a;
        }
        return null;
    }

    int hp(Object actor) {
        return (Integer) Host.get(actor, "hp");
    }

    @Test
    public void fireAndTheBombHurtTheSlimeAndTheWonBattlePays() {
        newGame();
        walkTo(20, 126); // the second treasure teaches Fire
        assertTrue("skill learned", h.waitFor(() -> ((Object[]) Host.call(data(), "getUnits")).length == 1, 3000));
        walkTo(40, 76);
        buyBombs(1, true);
        Object battle = battle(80);
        Object hero = actor(battle, "ItemCard"), slime = actor(battle, "Unit");
        h.press(Host.LEFT);
        h.press(Host.FIRE);
        assertTrue("Fire burns the slime", h.waitFor(() -> hp(slime) < 30, 10000));
        assertTrue(h.waitFor(() -> gameState(battle) != 0, 5000));
        assertTrue("the next round", h.waitFor(() -> gameState(battle) == 0, 15000));
        assertEquals("a cast takes its MP once", 45, Host.get(hero, "mp"));
        int burnt = hp(slime);
        pressUntil(Host.DOWN, () -> (Integer) h.getStatic("com.obvilio.game.ItemCard", "selection") == 2, 5);
        h.press(Host.FIRE);
        assertTrue("the bomb hurts the slime", h.waitFor(() -> hp(slime) < burnt, 10000));
        assertEquals("and is used up", 0, ((Object[]) Host.call(data(), "getBagItems")).length);
        pressUntil(Host.FIRE, () -> state() != 2, 20);
        assertEquals("won", 1, state());
        assertEquals("the slime's gold", 180, gold());
        assertEquals("the slime's experience", 20, exp());
    }

    /** Up first, clear of the slime's ground (where the chasing slime would open a battle), then up to the person. */
    void walkToThePerson() {
        walkTo(88, 96);
        walkTo(130, 96);
        walkTo(130, 78);
    }

    /** Up to the person: the partner joins, and once the message has closed on its own, walks into the hero. */
    void thePartnerJoins() {
        walkToThePerson();
        pressUntil(Host.FIRE, () -> Host.get(scene(), "helper") != null, 5);
        assertTrue("the partner joins", h.waitFor(() -> ((boolean[]) Host.call(data(), "getPartyFlags"))[1], 3000));
        assertTrue(h.waitFor(() -> partner() == null
                && !(Boolean) Host.call(h.callStatic("com.obvilio.game.Controller", "getInstance"), "isRunning"), 5000));
    }

    @Test
    public void aBattleWithThePartnerRunsRoundAfterRoundToAWin() {
        newGame();
        thePartnerJoins();
        walkTo(88, 120);
        Object battle = battle(80);
        Object slime = actor(battle, "Unit");
        java.util.Set<Integer> seen = new java.util.TreeSet<>();
        h.press(Host.FIRE); // the hero attacks
        h.press(Host.FIRE); // the partner attacks
        assertTrue(h.waitFor(() -> gameState(battle) != 0, 5000));
        assertTrue("the next round", h.waitFor(() -> {
            seen.add(hp(slime));
            return gameState(battle) == 0;
        }, 15000));
        assertEquals("both hit the slime: " + seen, 3, seen.size());
        pressUntil(Host.FIRE, () -> state() != 2, 30);
        assertEquals("won", 1, state());
        assertEquals("the slime's experience, shared", 10, exp());
        assertEquals(10, Host.call(Host.call(data(), "getMember", 1), "getExp"));
    }

    /** On a member's turn: points at the command (key, selection) and confirms it, until the turn passes on. */
    void command(Object battle, int key, int selection) {
        int member = (Integer) Host.get(battle, "actorIndex");
        pressUntil(key, () -> (Integer) h.getStatic("com.obvilio.game.ItemCard", "selection") == selection, 5);
        pressUntil(Host.FIRE, () -> (Integer) Host.get(battle, "actorIndex") != member || gameState(battle) != 0, 5);
    }

    @Test
    public void eachCommandAimsAtItsOwnSideWhateverTheMembersLastOneAimedAt() {
        newGame();
        thePartnerJoins();
        walkTo(88, 120);
        walkTo(65, 184); // Heal
        assertTrue("Heal learned", h.waitFor(() -> ((Object[]) Host.call(data(), "getUnits")).length == 1, 3000));
        Object battle = battle(80);
        Object hero = actor(battle, "ItemCard"), slime = actor(battle, "Unit");
        command(battle, Host.UP, 0); // the hero attacks
        command(battle, Host.LEFT, 1); // the partner heals
        assertTrue("the next round", h.waitFor(() -> gameState(battle) == 0, 15000));
        int hurt = hp(hero), slimeHp = hp(slime);
        assertTrue("the slime hit the hero", hurt < 100);
        java.util.TreeSet<Integer> heroSeen = new java.util.TreeSet<>(), slimeSeen = new java.util.TreeSet<>();
        command(battle, Host.LEFT, 1); // the hero, after an attack, heals
        command(battle, Host.UP, 0); // the partner, after a Heal, attacks
        assertTrue("the next round", h.waitFor(() -> {
            heroSeen.add(hp(hero));
            slimeSeen.add(hp(slime));
            return gameState(battle) == 0 || state() != 2;
        }, 15000));
        assertTrue("the hero is healed: " + heroSeen, heroSeen.last() > hurt);
        assertTrue("the slime is hurt: " + slimeSeen, slimeSeen.first() < slimeHp);
    }

    @Test
    public void theBattleItemKeepersSecondOptionSellsLevelsOfTheLearnedSkills() {
        newGame();
        walkTo(40, 76);
        assertTrue(h.waitFor(() -> gold() == 100, 3000));
        walkTo(20, 126); // Fire
        walkTo(65, 184); // Heal
        assertTrue("both learned", h.waitFor(() -> ((Object[]) Host.call(data(), "getUnits")).length == 2, 3000));
        walkTo(40, 176);
        pressUntil(Host.FIRE, () -> Host.get(scene(), "helper") != null, 5);
        h.press(Host.DOWN);
        h.press(Host.FIRE); // the second option
        assertTrue("the skill shop", h.waitFor(() -> state() == 4, 3000));
        assertEquals("Heal", ((String[]) Host.get(Host.get(screen, "overlay"), "allNames"))[1]);
        h.press(Host.FIRE); // Fire: one level
        h.press(Host.FIRE);
        assertTrue("for its price", h.waitFor(() -> gold() == 70, 3000));
        closeTheTradesResult();
        assertEquals("Fire's second level", 2, ((byte[][]) Host.call(data(), "getUnits"))[0][1]);
        h.press(Host.RSK);
        h.press(Host.RSK);
        assertTrue("back on the map", h.waitFor(() -> state() == 1, 3000));
    }

    @Test
    public void theSkillScreenHealsTheHeroForMp() {
        newGame();
        winTheSlimeBattle();
        Object hero = Host.call(data(), "getMember", 0);
        int hp = (Integer) Host.call(hero, "getHp"), mp = (Integer) Host.call(hero, "getMp");
        assertTrue("hurt in the battle", hp < ((int[]) Host.call(hero, "getStats"))[4]);
        walkTo(65, 184); // the third treasure teaches Heal
        assertTrue("Heal learned", h.waitFor(() -> ((Object[]) Host.call(data(), "getUnits")).length == 1, 3000));
        h.press(Host.LSK);
        for (int i = 0; i < 3; i++) h.press(Host.RIGHT);
        h.press(Host.FIRE); // the skill screen
        h.press(Host.FIRE); // Heal: the target picker
        h.press(Host.FIRE); // the hero
        assertTrue("healed", (Integer) Host.call(hero, "getHp") > hp);
        assertEquals("for its MP", mp - 5, Host.call(hero, "getMp"));
    }

    /** A new game: the first treasure's gold, (the partner,) then the second shopkeeper's item shop. */
    void buyWithTheTreasuresGold(boolean thePartner) {
        newGame();
        walkTo(40, 76);
        assertTrue(h.waitFor(() -> gold() == 100, 3000));
        if (thePartner) thePartnerJoins();
        walkTo(88, 40);
        walkTo(150, 40);
        pressUntil(Host.FIRE, () -> Host.get(scene(), "helper") != null, 5);
        h.press(Host.FIRE);
        assertTrue("the item shop", h.waitFor(() -> state() == 4, 3000));
    }

    @Test
    public void theBagsHerbHealsTheHero() {
        buyWithTheTreasuresGold(false);
        h.press(Host.FIRE); // a herb
        h.press(Host.RIGHT);
        h.press(Host.FIRE);
        closeTheTradesResult();
        h.press(Host.RSK);
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> state() == 1, 3000));
        walkTo(88, 120); // back to the start, where the other battles begin (from the shop the slime was at times not met)
        winTheSlimeBattle();
        Object hero = Host.call(data(), "getMember", 0);
        int hp = (Integer) Host.call(hero, "getHp");
        h.press(Host.LSK);
        h.press(Host.RIGHT);
        h.press(Host.FIRE); // the bag
        h.press(Host.FIRE); // the herb: the target picker
        h.press(Host.FIRE); // the hero
        assertEquals("healed by the herb", hp + 30, Host.call(hero, "getHp"));
        assertEquals("used up", 0, Host.call(data(), "getOwned", 0));
    }

    /** In the item shop: the sword, bought for 50; out of the shop and into the tab menu's equipment screen. */
    void buyTheSwordAndOpenTheEquipmentScreen() {
        h.press(Host.DOWN); // the sword
        h.press(Host.FIRE);
        h.press(Host.RIGHT);
        h.press(Host.FIRE);
        assertEquals("a sword for 50", 50, gold());
        closeTheTradesResult();
        h.press(Host.RSK);
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> state() == 1, 3000));
        h.press(Host.LSK);
        h.press(Host.RIGHT);
        h.press(Host.RIGHT);
        h.press(Host.FIRE); // the equipment screen
    }

    /** The weapon row, buy (wear) the sword, or (wear false) sell (take off) the worn one. */
    void wearOrTakeOffTheSword(boolean wear) {
        h.press(Host.DOWN);
        h.press(Host.FIRE);
        if (wear) h.press(Host.FIRE);
        else h.press(Host.DOWN);
        h.press(Host.FIRE);
        if (wear) h.press(Host.FIRE);
    }

    @Test
    public void theHeroBuysASwordAndWearsIt() {
        buyWithTheTreasuresGold(false);
        buyTheSwordAndOpenTheEquipmentScreen();
        wearOrTakeOffTheSword(true);
        Object hero = Host.call(data(), "getMember", 0);
        assertEquals("the sword is worn", 1, ((int[]) Host.call(hero, "getItemIds"))[1]);
        assertEquals("and adds its power", 15, ((int[]) Host.call(hero, "getStats"))[1]);
        int[][] panel = (int[][]) Host.get(((Object[]) Host.get(h.getStatic("com.obvilio.other.ScreenManager", "instance"), "screens"))[3], "costs");
        assertEquals("the comparison showed it", "10 -> 15", panel[0][0] + " -> " + panel[1][0]);
        wearOrTakeOffTheSword(false);
        assertEquals("taken off", -1, ((int[]) Host.call(hero, "getItemIds"))[1]);
    }

    @Test
    public void theEquipmentScreenOpenedAgainTakesOffTheShownMembersSword() {
        buyWithTheTreasuresGold(true);
        buyTheSwordAndOpenTheEquipmentScreen();
        Object manager = h.getStatic("com.obvilio.other.ScreenManager", "instance");
        h.press(Host.RIGHT);
        assertEquals("the partner's tab", 1, Host.get(((Object[]) Host.get(manager, "screens"))[3], "selectedTab"));
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> (Integer) Host.get(manager, "currentIndex") == 0, 3000));
        h.press(Host.FIRE); // opened again, on the hero's tab
        wearOrTakeOffTheSword(true);
        Object hero = Host.call(data(), "getMember", 0);
        assertEquals("the sword is worn", 1, ((int[]) Host.call(hero, "getItemIds"))[1]);
        wearOrTakeOffTheSword(false);
        assertEquals("the hero's sword, not the partner's slot", -1, ((int[]) Host.call(hero, "getItemIds"))[1]);
    }

    Object message() {
        return Host.get(h.getStatic("com.obvilio.gameUtil.TextMenuScreen", "instance"), "caption");
    }

    @Test
    public void theNotEnoughMpMessageClosesWithReturnAndTheSoftKeyAndThePartnersMpHeals() {
        newGame();
        walkTo(65, 184); // Heal
        assertTrue("Heal learned", h.waitFor(() -> ((Object[]) Host.call(data(), "getUnits")).length == 1, 3000));
        Object battle = battle(80);
        Object hero = actor(battle, "ItemCard");
        while ((Integer) Host.get(hero, "mp") > 0) { // Heal until the MP is spent
            int before = hp(hero);
            h.press(Host.LEFT);
            h.press(Host.FIRE);
            assertTrue(h.waitFor(() -> gameState(battle) != 0, 5000));
            assertTrue("the next round", h.waitFor(() -> gameState(battle) == 0, 15000));
            assertTrue("Heal makes up for the slime's hit", before == 100 || hp(hero) >= before);
        }
        pressUntil(Host.RIGHT, () -> (Integer) h.getStatic("com.obvilio.game.ItemCard", "selection") == 3, 5); // flee
        pressUntil(Host.FIRE, () -> state() != 2, 10);
        assertEquals("fled", 1, state());
        thePartnerJoins();
        h.press(Host.LSK);
        for (int i = 0; i < 3; i++) h.press(Host.RIGHT);
        h.press(Host.FIRE); // the skill screen
        for (int key : new int[] { Host.FIRE, Host.LSK }) {
            h.press(Host.FIRE); // Heal
            assertTrue("not enough MP", h.waitFor(() -> message() != null, 3000));
            h.press(key);
            assertEquals("closed", null, message());
        }
        Object member = Host.call(data(), "getMember", 0), partner = Host.call(data(), "getMember", 1);
        int hp = (Integer) Host.call(member, "getHp");
        h.press(Host.RIGHT); // the partner's page
        h.press(Host.FIRE); // Heal: the target picker
        h.press(Host.FIRE); // the hero
        assertTrue("healed", (Integer) Host.call(member, "getHp") > hp);
        assertEquals("for the partner's MP", 45, Host.call(partner, "getMp"));
    }

    boolean sound() {
        return (Boolean) h.callStatic("com.obvilio.util.GraphicsUtil", "isEnabled");
    }

    @Test
    public void theMainMenuTogglesSoundShowsAboutAndHelpAndExits() {
        for (int i = 0; i < 3; i++) h.press(Host.DOWN);
        h.press(Host.FIRE);
        assertTrue("sound", h.waitFor(() -> menuState() == 24, 3000));
        boolean on = sound();
        h.press(Host.LEFT);
        assertTrue("toggled", sound() != on);
        h.press(Host.RSK);
        assertTrue(h.waitFor(() -> menuState() == 2, 3000));
        for (int page : new int[] { 10, 11 }) { // about, help
            h.press(Host.DOWN);
            h.press(Host.FIRE);
            assertTrue("page " + page, h.waitFor(() -> menuState() == page, 3000));
            h.press(Host.RSK);
            assertTrue(h.waitFor(() -> menuState() == 2, 3000));
        }
        h.press(Host.DOWN);
        h.press(Host.FIRE);
        assertTrue("exit asks", h.waitFor(() -> menuState() == 17, 3000));
        h.press(Host.FIRE);
        h.press(Host.RSK);
        assertTrue("the MIDlet ends", h.waitFor(() -> h.current() == null, 5000));
    }

    @Test
    public void theTabMenuOpensEachScreen() {
        newGame();
        walkTo(20, 126); // the second treasure teaches a skill
        h.press(Host.LSK);
        assertTrue("tab menu", h.waitFor(() -> state() == 3, 3000));
        Object manager = h.getStatic("com.obvilio.other.ScreenManager", "instance");
        String[] screens = { "StatusScreen", "ItemBagScreen", "ShopScreen", "ItemUseScreen", "OptionScreen", "InfoScreen" };
        for (int n = 0; n < screens.length; n++) {
            final int i = n;
            h.press(Host.FIRE);
            Object shown = ((Object[]) Host.get(manager, "screens"))[(Integer) Host.get(manager, "currentIndex")];
            assertEquals(screens[i], shown.getClass().getSimpleName());
            if (i == 3) assertEquals("the learned skill", "Fire", ((String[]) Host.get(shown, "pageNames"))[0]);
            h.run(500);
            assertEquals("drawn without an error", 3, state());
            h.press(Host.RSK);
            assertTrue("back to the tabs, from the last to the map",
                    h.waitFor(() -> i < 5 ? (Integer) Host.get(manager, "currentIndex") == 0 : state() == 1, 3000));
            h.press(Host.RIGHT);
        }
    }

    @Test
    public void aSlotPreviewLeavesTheGameBeingPlayedAlone() throws Exception {
        Object data = data();
        Host.call(data, "addGold", 300);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        Host.call(data, "save", new java.io.DataOutputStream(bytes));
        Host.call(data, "reset");
        Host.call(data, "addGold", 7);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()));
        for (String part : new String[] { "readHeader", "readBody", "readTail" }) Host.call(data, part, in);
        assertEquals("the preview", 300, h.getStatic("com.obvilio.util.GraphicsUtil", "index"));
        assertEquals("the game", 7, gold());
    }
}
