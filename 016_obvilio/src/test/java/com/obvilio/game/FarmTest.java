/*
 * Plays the farm game end to end through the testkit Host: each test starts the MIDlet on a 360 by
 * 640 screen, presses keys and waits, then reads or sets fields and calls methods on game objects
 * by name. The current screen is found through AppRoot's static current, and its simple class name
 * is how each step knows where it is. Helpers build on one another, from title menu to new farm,
 * sowing, ripening and harvest, so later tests replay the whole path. The host in h is shared per
 * test and closed afterwards.
 */
package com.obvilio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import testkit.Host;

/** The farm game, played from its MIDlet as a player does. */
public class FarmTest {
    /**
     * AppRoot.current is the one screen the canvas paints and feeds keys to, so its class shows
     * where play has got to.
     */
    private static final String ROOT = "framework.core.app.AppRoot";
    private Host h;

    /**
     * Empty string rather than null while no screen is set yet, so the name comparisons in reach
     * and home never throw.
     */
    private String current() {
        Object s = h.getStatic(ROOT, "current");
        return s == null ? "" : s.getClass().getSimpleName();
    }

    /**
     * Polls up to ms milliseconds; the failure message names the screen actually reached.
     */
    private void reach(String screen, int ms) {
        assertTrue("screen " + screen + ", at " + current(), h.waitFor(() -> current().equals(screen), ms));
    }

    /** Start: portrait notice, logo, loading, then the title menu once its intro is done. */
    private Object toMainMenu() {
        h = Host.start("com.obvilio.game.GMidlet", 360, 640);
        reach("MainMenu", 20000);
        Object menu = h.getStatic(ROOT, "current");
        // The menu must also reach state 1 before keys are pressed, the intro being still running
        // before that.
        assertTrue(h.waitFor(() -> (Integer) Host.get(menu, "state") == 1, 20000));
        return menu;
    }

    @After
    public void tearDown() {
        if (h != null) {
            h.close();
        }
    }

    @Test
    public void startReachesTitleMenu() {
        Object menu = toMainMenu();
        assertEquals(0, Host.get(menu, "selectedIndex"));
        // RIGHT moves the title selection from entry 0 to 1.
        h.press(Host.RIGHT);
        assertEquals(1, Host.get(menu, "selectedIndex"));
    }

    private Object game() {
        // FarmGame is a singleton read through its static getInstance; ledger and crop lookups all
        // go through it.
        return h.callStatic("com.obvilio.game.FarmGame", "getInstance");
    }

    private int money() {
        return (Integer) Host.call(Host.call(game(), "getLedger"), "getMoney");
    }

    /** New game from the title menu; no answers the tutorial question. */
    private void toFarm() {
        toMainMenu();
        // FIRE on entry 0 starts a new game, which asks the tutorial question; the right soft key
        // answers no, the left one yes.
        h.press(Host.FIRE);
        reach("ConfirmPanel", 10000);
        h.press(Host.RSK);
        reach("FarmGame", 5000);
    }

    @Test
    public void newGameWithoutTutorialGivesStartMoney() {
        toFarm();
        // Without the tutorial a new farm starts with 450.
        assertEquals(450, money());
        assertEquals(false, h.getStatic("com.obvilio.game.FarmGame", "tutorialActive"));
    }

    @Test
    public void newGameWithTutorialStartsTeaching() {
        toMainMenu();
        h.press(Host.FIRE);
        reach("ConfirmPanel", 10000);
        h.press(Host.LSK);
        reach("FarmGame", 5000);
        assertEquals(true, h.getStatic("com.obvilio.game.FarmGame", "tutorialActive"));
        // With the tutorial it starts with 250, 200 less than without.
        assertEquals(250, money());
        farmReady();
        h.press(Host.DOWN);
        // One DOWN moves the tutorial to step 1 and puts a dialog up on the farm.
        assertEquals(1, h.getStatic(GAME, "tutorialStep"));
        assertTrue(Host.get(game(), "dialog") != null);
        // The lesson by keys, shop to harvest; on the neighbour picker it opens, the right soft
        // key keeps the player there, and picking a neighbour goes on to step 13.
        open(7);
        amount("ShopPage", 1);
        sowPlot0();
        ripenPlot0();
        act(5);
        assertTrue(h.waitFor(() -> crop(0) == null, 10000));
        home();
        h.press(Host.DOWN);
        open(0);
        reach("NeighbourPicker", 10000);
        Object picker = h.getStatic(ROOT, "current");
        assertTrue(h.waitFor(() -> Host.get(picker, "dialog") == null, 10000));
        h.press(Host.RSK);
        h.press(Host.FIRE);
        reach("FarmScreen", 5000);
        assertEquals(13, h.getStatic(GAME, "tutorialStep"));
    }

    private static final String GAME = "com.obvilio.game.FarmGame";

    private Object ledger() {
        return Host.call(game(), "getLedger");
    }

    private Object crop(int slot) {
        return Host.call(ledger(), "getCrop", slot);
    }

    /** Waits until the farm takes keys: no fade, wipe or dialog, the side menu at rest. */
    private void farmReady() {
        reach("FarmGame", 10000);
        // All four must hold together: any pending dialog, overlay or scrolling would take or drop
        // the next key.
        assertTrue(h.waitFor(() -> !(Boolean) h.getStatic(GAME, "dialogPending")
                && !(Boolean) h.getStatic(GAME, "overlayPending")
                && (Integer) h.getStatic(GAME, "panVelocity") == 0
                && Host.get(game(), "dialog") == null, 10000));
    }

    /** Picks side entry i (from 0) on the farm screen and opens it. */
    private void open(int entry) {
        farmReady();
        // Steps down until the side menu points at entry; an entry that never comes up keeps this
        // loop going until the test times out.
        while ((Integer) Host.get(game(), "selectedIndex") != entry) {
            h.press(Host.DOWN);
        }
        h.press(Host.FIRE);
    }

    /** Right soft key until the farm screen is back. */
    private void home() {
        // At most four presses, enough to back out of nested pages; farmReady then asserts the
        // farm was reached.
        for (int i = 0; i < 4 && !current().equals("FarmGame"); i++) {
            h.press(Host.RSK);
        }
        farmReady();
    }

    /** Opens side entry 2..5 and acts on plot 0 with FIRE. */
    private void act(int entry) {
        open(entry);
        reach("PlotActionScreen", 5000);
        h.press(Host.FIRE);
    }

    private int need() {
        return (Integer) Host.get(crop(0), "need");
    }

    /** New game without tutorial, the first seed sown on plot 0 from the seed menu. */
    private void sow() {
        toFarm();
        sowPlot0();
    }

    private void sowPlot0() {
        open(1);
        reach("SeedMenu", 10000);
        h.press(Host.FIRE);
        reach("PlotActionScreen", 5000);
        h.press(Host.FIRE);
        // The plot screen opened on plot 0, so a crop there proves the sowing.
        assertTrue(h.waitFor(() -> crop(0) != null, 10000));
        home();
    }

    /** The crop asks for water, then fertiliser, and ripens. */
    private void ripen() {
        sow();
        ripenPlot0();
    }

    private void ripenPlot0() {
        // The need field cycles: 1 asks for water (side entry 3), 2 for fertiliser (entry 4), 0
        // means nothing is needed.
        assertTrue(h.waitFor(() -> need() == 1, 20000));
        act(3);
        assertTrue(h.waitFor(() -> need() == 0, 10000));
        home();
        assertTrue(h.waitFor(() -> need() == 2, 20000));
        act(4);
        assertTrue(h.waitFor(() -> need() == 0, 10000));
        home();
        // Ripening is awaited only after both needs were met.
        assertTrue(h.waitFor(() -> (Boolean) Host.call(crop(0), "isRipe"), 20000));
    }

    /** A ripe crop harvested. */
    private void growAndHarvest() {
        ripen();
        act(5);
        assertTrue(h.waitFor(() -> crop(0) == null, 10000));
        home();
    }

    @Test
    public void waterFertiliseAndHarvestIntoWarehouse() {
        growAndHarvest();
        // Crop id 1 is what plot 0 holds after sowing the first seed; its harvest stores between 2
        // and 4.
        int stored = (Integer) ((java.util.Hashtable) Host.call(ledger(), "getStored")).get(1);
        assertTrue(stored >= 2 && stored <= 4);
    }

    @Test
    public void warehouseSellsHarvest() {
        growAndHarvest();
        int before = money();
        open(6);
        reach("ShopScreen", 10000);
        h.press(Host.FIRE);
        reach("BuyQuantityPage", 5000);
        h.press(Host.RIGHT);
        h.press(Host.FIRE);
        reach("ShopScreen", 5000);
        // One RIGHT on the amount page and FIRE must raise money by exactly 3300.
        assertEquals(before + 3300, money());
    }

    @Test
    public void farmScrollsWithinBackground() {
        toFarm();
        farmReady();
        // Holding RIGHT for three seconds scrolls the farm view.
        h.hold(Host.RIGHT, 3000);
        int offset = (Integer) h.getStatic(GAME, "scrollOffset");
        // The background is 720 wide and the screen 360, so the offset stays within 0 to 360.
        assertTrue(offset > 0 && offset <= 720 - 360);
        // Six seconds of LEFT, twice the time to the right, must bring it back to exactly 0.
        h.hold(Host.LEFT, 6000);
        assertEquals(0, h.getStatic(GAME, "scrollOffset"));
    }

    @Test
    public void shovelAsksThenClearsPlot() {
        sow();
        act(2);
        reach("ConfirmPanel", 5000);
        h.press(Host.LSK);
        // Side entry 2 is the shovel; yes on its confirm clears plot 0.
        assertTrue(h.waitFor(() -> crop(0) == null, 10000));
    }

    private void toShop() {
        toFarm();
        open(7);
        reach("ShopPage", 10000);
    }

    @Test
    public void shopSellsSeedsByQuantity() {
        toShop();
        h.press(Host.FIRE);
        reach("BuyQuantityPage", 5000);
        h.press(Host.RIGHT);
        h.press(Host.RIGHT);
        h.press(Host.FIRE);
        reach("ShopPage", 5000);
        // Two RIGHT presses buy two seeds at 100 each: 450 - 200 = 250 left.
        assertEquals(450 - 2 * 100, money());
        assertEquals(2, ((java.util.Hashtable) Host.call(ledger(), "getSeeds")).get(0));
    }

    /** Buys shop item 16..19 through its confirm page; returns what it cost. */
    private int buy(int item) {
        Object shop = h.getStatic(ROOT, "current");
        // Moves by DOWN while more than three short of item, then by RIGHT one at a time;
        // overshooting the index would loop until the test times out.
        while ((Integer) Host.get(shop, "selectedIndex") != item) {
            h.press((Integer) Host.get(shop, "selectedIndex") < item - 3 ? Host.DOWN : Host.RIGHT);
        }
        int before = money();
        h.press(Host.FIRE);
        reach("ConfirmPurchasePage", 5000);
        h.press(Host.LSK);
        reach("ShopPage", 5000);
        return before - money();
    }

    @Test
    public void shopLandHousePetAgilityRiseInPrice() {
        toShop();
        // Item 16 costs 50 and then 60 the second time, so each purchase raises its price.
        assertEquals(50, buy(16));
        assertEquals(60, buy(16));
        assertEquals(60, buy(17));
        assertEquals(70, buy(18));
        // Item 18 gives the pet; after items 16 and 17 the ledger shows two unlocked and house
        // level 1.
        assertEquals(true, Host.call(ledger(), "hasPet"));
        assertEquals(90, buy(19));
        assertEquals(2, Host.call(ledger(), "getUnlockedCount"));
        assertEquals(1, Host.call(ledger(), "getHouseLevel"));
    }

    /** Title menu entry i, chosen with RIGHT and FIRE. */
    private Object menuItem(int i) {
        Object menu = toMainMenu();
        // Title entries go by RIGHT only, unlike the in-game menu, which moves by DOWN.
        while ((Integer) Host.get(menu, "selectedIndex") != i) {
            h.press(Host.RIGHT);
        }
        h.press(Host.FIRE);
        return menu;
    }

    @Test
    public void continueWithoutSaveOffersNewGame() {
        menuItem(1);
        reach("ConfirmPanel", 5000);
        h.press(Host.LSK);
        reach("FarmGame", 5000);
        reach("ConfirmPanel", 10000);
        // Continue without a save falls back to a new game, which again asks the tutorial
        // question.
        assertEquals("\u662f\u5426\u8fdb\u5165\u6559\u5b66\uff1f", Host.get(h.getStatic(ROOT, "current"), "message"));
    }

    @Test
    public void moreGamesAsksThenReturnsToMenu() {
        menuItem(2);
        reach("ConfirmPanel", 5000);
        h.press(Host.LSK);
        reach("MainMenu", 5000);
    }

    @Test
    public void soundTogglesOffAndOn() {
        String util = "com.obvilio.ui.GraphicsUtil";
        menuItem(3);
        // The sound entry shows the flipped value first; a second FIRE must set soundOn to it.
        boolean on = !(Boolean) h.getStatic(util, "soundOn");
        h.press(Host.FIRE);
        assertEquals(on, h.getStatic(util, "soundOn"));
    }

    @Test
    public void helpAndAboutShowTextAndGoBack() {
        Object menu = menuItem(4);
        reach("InfoScreen", 5000);
        // Entry 4 opens the info screen with the help text; back on the menu, one RIGHT and FIRE
        // opens the same screen with the about text.
        assertEquals("\u5e2e\u52a9", Host.get(h.getStatic(ROOT, "current"), "helpText"));
        assertTrue("the title shows on the only page", h.waitFor(() -> {
            java.awt.image.BufferedImage shot = h.screen();
            // (100, 240) lies in the dark panel; the title row above it holds light text.
            if ((shot.getRGB(100, 240) >> 16 & 0xFF) > 0x80) {
                return false;
            }
            for (int y = 220; y < 250; y++) {
                for (int x = 130; x < 230; x++) {
                    if ((shot.getRGB(x, y) >> 16 & 0xFF) > 0x80) {
                        return true;
                    }
                }
            }
            return false;
        }, 5000));
        h.press(Host.RSK);
        reach("MainMenu", 5000);
        h.press(Host.RIGHT);
        h.press(Host.FIRE);
        reach("InfoScreen", 5000);
        assertEquals("\u5173\u4e8e", Host.get(h.getStatic(ROOT, "current"), "helpText"));
    }

    @Test
    public void exitAsksShowsLogoPageAndQuits() {
        // Entry 6 is exit; after yes the logo page shows, and its right soft key ends the MIDlet.
        menuItem(6);
        reach("ConfirmPanel", 5000);
        h.press(Host.LSK);
        reach("LogoScreen", 5000);
        h.press(Host.RSK);
        // No current screen on the host means the MIDlet has quit.
        assertTrue(h.waitFor(() -> h.current() == null, 5000));
    }

    /** Left soft key on the farm: the in-game menu, entry i chosen with DOWN and FIRE. */
    private Object gameMenu(int i) {
        farmReady();
        h.press(Host.LSK);
        reach("MainMenuScreen", 5000);
        Object menu = h.getStatic(ROOT, "current");
        while ((Integer) Host.get(menu, "selectedIndex") != i) {
            h.press(Host.DOWN);
        }
        h.press(Host.FIRE);
        return menu;
    }

    @Test
    public void saveOverwriteAndContinueLoads() {
        toFarm();
        Object menu = gameMenu(2);
        // In-game entry 2 saves to slot 0, which shows a dialog; the next FIRE clears it and the
        // one after asks to overwrite.
        assertTrue(h.waitFor(() -> Host.get(menu, "dialog") != null, 5000));
        assertEquals(true, h.callStatic("com.obvilio.ui.SaveManager", "hasSave", 0));
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> Host.get(menu, "dialog") == null, 5000));
        h.press(Host.FIRE);
        reach("ConfirmPanel", 5000);
        h.press(Host.LSK);
        reach("MainMenuScreen", 5000);
        h.press(Host.FIRE);
        // Money and plot 0 are changed after the save, so loading it must undo both.
        Host.call(ledger(), "spendMoney", 100);
        h.press(Host.UP);
        h.press(Host.UP);
        h.press(Host.FIRE);
        sowPlot0();
        gameMenu(4);
        reach("ConfirmPanel", 5000);
        h.press(Host.LSK);
        reach("MainMenu", 5000);
        h.press(Host.RIGHT);
        h.press(Host.FIRE);
        farmReady();
        // Continue from the title restores the saved 450 and the empty plot.
        assertEquals(450, money());
        assertEquals("plot 0 was empty in the save", null, crop(0));
    }

    @Test
    public void gameMenuHelpContinueAndExit() {
        toFarm();
        gameMenu(3);
        reach("InfoScreen", 5000);
        h.press(Host.RSK);
        reach("MainMenuScreen", 5000);
        h.press(Host.UP);
        h.press(Host.UP);
        h.press(Host.UP);
        h.press(Host.FIRE);
        gameMenu(5);
        reach("ConfirmPanel", 5000);
        h.press(Host.LSK);
        reach("LogoScreen", 5000);
    }

    @Test
    public void pauseShowsPauseScreenUntilBack() {
        toFarm();
        farmReady();
        // pauseApp is called straight on the MIDlet object, as the platform would on an
        // interruption.
        Host.call(h.midlet(), "pauseApp");
        reach("PauseScreen", 5000);
        h.press(Host.RSK);
        reach("FarmGame", 5000);
    }

    /** After a first sowing (neighbours grow from then on), visits neighbour 1 and opens the steal
     *  view once its plot 0 is ripe; returns that board. */
    private Object visitRipeNeighbour() {
        sow();
        // Extra money is added so the visit that follows is not held up by cost.
        Host.call(ledger(), "addMoney", 300);
        // Slot 1 is the neighbour the picker's first FIRE visits.
        Object neighbour = Host.call(game(), "getSlot", 1);
        open(0);
        reach("NeighbourPicker", 10000);
        h.press(Host.FIRE);
        reach("FarmScreen", 5000);
        // FarmScreen is busy while loading or moving; keys are sent only after it settles.
        assertTrue(h.waitFor(() -> !(Boolean) h.getStatic("com.obvilio.game.FarmScreen", "busy"), 10000));
        // Neighbours only grow after the first sowing, so the wait for a ripe crop there can take
        // up to 30 seconds.
        assertTrue(h.waitFor(() -> Host.call(neighbour, "getCrop", 0) != null
                && (Boolean) Host.call(Host.call(neighbour, "getCrop", 0), "isRipe"), 30000));
        h.press(Host.FIRE);
        reach("PlotActionScreen", 5000);
        return neighbour;
    }

    @Test
    public void stealRipeNeighbourCropAndGoHome() {
        Object neighbour = visitRipeNeighbour();
        Object crop = Host.call(neighbour, "getCrop", 0);
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> (Boolean) Host.call(crop, "isStolen"), 10000));
        int id = (Integer) Host.call(crop, "getId");
        assertTrue(((java.util.Hashtable) Host.call(ledger(), "getStored")).containsKey(id));
        h.press(Host.RSK);
        reach("FarmScreen", 5000);
        h.press(Host.DOWN);
        h.press(Host.DOWN);
        h.press(Host.FIRE);
        farmReady();
    }

    @Test
    public void neighbourPetCatchesThiefForFiveHundred() {
        Object neighbour = visitRipeNeighbour();
        // With petLevel 13 the pet catches the thief: money drops by 500 and the crop stays
        // unstolen.
        Host.set(neighbour, "petLevel", 13);
        int before = money();
        h.press(Host.FIRE);
        assertTrue(h.waitFor(() -> money() == before - 500, 10000));
        assertEquals(false, Host.call(Host.call(neighbour, "getCrop", 0), "isStolen"));
    }

    /** Lets the farm clock run up to a pest event at tick t and answers yes to defend. */
    private Object defendAt(int t, String screen) {
        toFarm();
        farmReady();
        // Only the tick 3000 event is the first one, so the flag is true for the moles and false
        // for the locusts.
        Host.set(game(), "firstAttackPending", t == 3000);
        // One tick short of t, so the next farm tick raises the event.
        h.setStatic(GAME, "dayTicks", t - 1);
        reach("ConfirmPanel", 5000);
        h.press(Host.LSK);
        reach(screen, 5000);
        Object play = h.getStatic(ROOT, "current");
        // Play starts in state 2 for the mole game and 3 for the fruit game.
        assertTrue(h.waitFor(() -> (Integer) Host.get(play, "state") == (screen.equals("WhackScreen") ? 2 : 3), 30000));
        return play;
    }

    /** The mole game: the key on the mole's hole scores; at the end FIRE pays 10 a hit. */
    @Test
    public void molesAttackAtTick3000AndWhackingPays() {
        Object whack = defendAt(3000, "WhackScreen");
        // Indexed by targetIndex; digits 2, 4, 5, 6 and 8 appear as direction keys since
        // Engine.toBits turns those key codes into the direction bits, while 1, 3, 7 and 9 keep
        // their digit codes.
        int[] keys = {'1', Host.UP, '3', Host.LEFT, Host.FIRE, Host.RIGHT, '7', Host.DOWN, '9'};
        // At most 20 rounds, stopping at the first hit; each press waits for phase 1, when a mole
        // is up.
        for (int i = 0; i < 20 && (Integer) Host.get(whack, "score") == 0; i++) {
            h.waitFor(() -> (Integer) Host.get(whack, "phase") == 1, 3000);
            h.press(keys[(Integer) Host.get(whack, "targetIndex")]);
        }
        int score = (Integer) Host.get(whack, "score");
        assertTrue(score > 0);
        // Zeroing the time ends the round at once; state 3 is its result page.
        Host.set(whack, "timeLeft", 0);
        assertTrue(h.waitFor(() -> (Integer) Host.get(whack, "state") == 3, 5000));
        h.press(Host.FIRE);
        reach("FarmGame", 5000);
        // Each hit pays 10: three hits on 450 end at 480.
        assertEquals(450 + 10 * score, money());
    }

    /** After the moles, locusts come at tick 6000: the car catches fruit, the score is paid. */
    @Test
    public void locustsAttackAtTick6000AndCatchingScores() {
        Object play = defendAt(6000, "GameScreen");
        // The car must catch at least one fruit on its own within a minute.
        assertTrue(h.waitFor(() -> (Integer) Host.get(play, "score") != 0, 60000));
        Host.set(play, "timeLeft", 0);
        assertTrue(h.waitFor(() -> (Integer) Host.get(play, "state") == 4, 5000));
        int score = (Integer) Host.get(play, "score");
        h.press(Host.FIRE);
        reach("FarmGame", 5000);
        // Here the score is paid one to one, not times ten.
        assertEquals(450 + score, money());
    }

    /** A ripe crop without a pet to guard it is picked by a neighbour. */
    @Test
    public void raidPicksUnguardedRipeCrop() {
        ripen();
        Object crop = crop(0);
        // Ageing the ripe crop to 190 ticks brings the raid without waiting for it in real time.
        Host.set(crop, "ticks", 190);
        assertTrue(h.waitFor(() -> (Boolean) Host.call(crop, "isStolen"), 10000));
        // RaidEvents records that a thief picked.
        assertEquals(true, h.getStatic("com.obvilio.game.RaidEvents", "thiefPicked"));
    }

    /** On plots 0..3 of the open plot screen: FIRE on each once it is ready, then done; LEFT moves the cursor on. */
    private void onPlots(java.util.function.IntPredicate ready, java.util.function.IntPredicate done) {
        reach("PlotActionScreen", 10000);
        for (int slot = 0; slot < 4; slot++) {
            // The lambdas need an effectively final copy of the loop index.
            final int s = slot;
            // Waits on the ledger's isIdleAnim as well, both before and after FIRE, so each press
            // lands between animations.
            assertTrue(h.waitFor(() -> ready.test(s) && (Boolean) Host.call(ledger(), "isIdleAnim"), 30000));
            h.press(Host.FIRE);
            assertTrue(h.waitFor(() -> done.test(s) && (Boolean) Host.call(ledger(), "isIdleAnim"), 10000));
            // LEFT moves the cursor to the next plot, as laid out here; four presses cover plots 0
            // to 3.
            h.press(Host.LEFT);
        }
        home();
    }

    private int need(int slot) {
        Object crop = crop(slot);
        // -1 for an empty plot, so it never matches a need of 0, 1 or 2.
        return crop == null ? -1 : (Integer) Host.get(crop, "need");
    }

    /** Sows the first seed on plots 0..3, waters, fertilises and harvests each, sells the harvest. */
    private void farmFourPlots() {
        open(1);
        reach("SeedMenu", 10000);
        h.press(Host.FIRE);
        // Sowing is ready at once and done when a crop appears.
        onPlots(s -> true, s -> crop(s) != null);
        open(3);
        onPlots(s -> need(s) == 1, s -> need(s) == 0);
        open(4);
        onPlots(s -> need(s) == 2, s -> need(s) == 0);
        open(5);
        // Harvest waits for ripeness and is done when the plot empties.
        onPlots(s -> crop(s) != null && (Boolean) Host.call(crop(s), "isRipe"), s -> crop(s) == null);
        open(6);
        // Entry 6 is the warehouse; sixteen RIGHT presses pick the amount to sell.
        amount("ShopScreen", 16);
    }

    /** In the open shop or warehouse: FIRE on the pick, RIGHT n times on the amount page, FIRE, home. */
    private void amount(String shop, int rights) {
        reach(shop, 10000);
        h.press(Host.FIRE);
        reach("BuyQuantityPage", 5000);
        // Each RIGHT raises the amount by one on the quantity page.
        for (int i = 0; i < rights; i++) {
            h.press(Host.RIGHT);
        }
        h.press(Host.FIRE);
        reach(shop, 5000);
        home();
    }

    /** Two harvests of four plots earn the first rank at 50 000; each rank is given once. */
    @Test
    public void farmingEarnsThePromotions() {
        toFarm();
        farmFourPlots();
        open(7);
        reach("ShopPage", 10000);
        // RIGHT moves the shop's pick from item 0 to item 1, and four of it are bought before the
        // second round.
        h.press(Host.RIGHT);
        amount("ShopPage", 4);
        farmFourPlots();
        // Two rounds of four harvests bring the ledger's rank to 2; FIRE then dismisses its
        // notice.
        assertTrue(h.waitFor(() -> (Integer) Host.get(ledger(), "rank") == 2, 5000));
        h.press(Host.FIRE);
        // 250 000 more lifts the rank to 3.
        Host.call(ledger(), "addMoney", 250000);
        assertTrue(h.waitFor(() -> (Integer) Host.get(ledger(), "rank") == 3, 10000));
        // Two more seconds of play leave the rank at 3, so no rank is given twice.
        h.run(2000);
        assertEquals(3, Host.get(ledger(), "rank"));
    }
}
